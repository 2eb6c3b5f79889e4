package com.welbenex.dds;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A device a display file talks to: WRITE shows a record format, READ lets the user fill in its
 * input fields and returns them with the key that ended the input. Keeps the formats on the
 * screen (active records), the subfile records, and the edit symbols of numbers.
 */
public abstract class AS400TransactionDevice {

	/**
	 * These are static, so a setter changes display and parsing on every device.
	 */
	static char groupingSeparator = ',';
	static char decimalSeparator = '.';
	static char zeroCharacter = '0';
	static char currencySymbol = '$';

	protected final String name;
	protected java.util.Date jobDate;
	private boolean invite;
	protected String nameOfLastRecordWritten;
	protected String keyPressed = "00";
	protected boolean lastRecordReadActive;
	protected boolean lastRecordReadChanged;
	/**
	 * -1 makes the first sequential read start from relative record 0.
	 */
	protected long lastSubfileRecordRead = -1;

	/** Formats on the screen, by upper-case name, with the data last written to each. */
	protected final Map<String, Object[]> activeRecords = new LinkedHashMap<String, Object[]>();
	/** Subfile records by format name and relative record number: {data, changed}. */
	protected final Map<String, TreeMap<Long, Object[]>> subfiles = new LinkedHashMap<String, TreeMap<Long, Object[]>>();

	protected AS400TransactionDevice(String name) {
		this.name = name;
	}

	public static void setGroupingSeparator(char c) {
		groupingSeparator = c;
	}

	public static void setDecimalSeparator(char c) {
		decimalSeparator = c;
	}

	public static void setZeroCharacter(char c) {
		zeroCharacter = c;
	}

	public static void setCurrencySymbol(char c) {
		currencySymbol = c;
	}

	public String getName() {
		return name;
	}

	public void setJobDate(java.util.Date date) {
		jobDate = date;
	}

	public boolean getInvite() {
		return invite;
	}

	public void setInvite(boolean state) {
		invite = state;
	}

	public String getNameOfLastRecordWritten() {
		return nameOfLastRecordWritten;
	}

	/** The key that ended the last READ: 00 Enter, 01-24 F1-F24, 90 Page Down, 91 Page Up. */
	public String getKeyPressedString() {
		return keyPressed;
	}

	public boolean getLastRecordReadActive() {
		return lastRecordReadActive;
	}

	public boolean getLastRecordReadChanged() {
		return lastRecordReadChanged;
	}

	public long getLastSubfileRecordRead() {
		return lastSubfileRecordRead;
	}

	/** The format, if it is on the screen. */
	public DisplayRecordObject getActiveRecord(String format) {
		Object[] a = activeRecords.get(format.trim().toUpperCase());
		return a == null ? null : (DisplayRecordObject) a[0];
	}

	public abstract boolean open();

	public abstract void close();

	/** Bring the screen up to date. */
	public abstract void write();

	public abstract boolean scroll(int linesFrom, int linesTo, boolean scrollUp, int lines);

	/**
	 * Show a format: the fields and constants whose conditions hold for the indicators, with the
	 * data (after dataOffset bytes of indicators); a format without OVERLAY clears the screen.
	 */
	public abstract int writeRecord(DDSFile file, DisplayRecordObject record, boolean[] indicators, int line,
			byte[] data, int dataOffset, int minbytes);

	/** Let the user fill in the format's input fields; 0 when done, else an error code. */
	public abstract int readRecord(DDSFile file, String format, boolean[] indicators, byte[] data, int dataOffset,
			int length);

	/** Keep (or replace) the subfile record with the relative record number. */
	public int writeSubfileRecord(DDSFile file, DisplayRecordObject record, DisplayRecordObject control,
			boolean[] indicators, long relativeRecord, byte[] data, int dataOffset, int minbytes) {
		TreeMap<Long, Object[]> sfl = subfiles.get(record.name.toUpperCase());
		if (sfl == null) {
			sfl = new TreeMap<Long, Object[]>();
			subfiles.put(record.name.toUpperCase(), sfl);
		}
		// Bytes the data lacks stay zero here, not blank as in writeRecord.
		byte[] copy = new byte[record.length];
		if (data != null)
			System.arraycopy(data, dataOffset, copy, 0, Math.max(0, Math.min(copy.length, data.length - dataOffset)));
		// A record with the same number is replaced, and it is marked unchanged.
		sfl.put(relativeRecord, new Object[] {copy, Boolean.FALSE});
		return 0;
	}

	public int rewriteSubfileRecord(DDSFile file, DisplayRecordObject record, boolean[] indicators, long relativeRecord,
			byte[] data, int dataOffset, int minbytes) {
		TreeMap<Long, Object[]> sfl = subfiles.get(record.name.toUpperCase());
		// A rewrite needs the record to exist. Otherwise it returns Integer.MIN_VALUE, unlike the
		// -0x7FFFFFFF of readSubfileRecord.
		if (sfl == null || !sfl.containsKey(relativeRecord))
			return Integer.MIN_VALUE;
		return writeSubfileRecord(file, record, null, indicators, relativeRecord, data, dataOffset, minbytes);
	}

	/**
	 * Read a subfile record: the one with the relative record number, or (number 0 or less) the
	 * next changed one; -0x7FFFFFFF when there is none.
	 */
	public int readSubfileRecord(DDSFile file, String format, boolean[] indicators, long relativeRecord, byte[] data,
			int dataOffset, int length, boolean okModified) {
		TreeMap<Long, Object[]> sfl = subfiles.get(format.trim().toUpperCase());
		if (sfl == null)
			return -0x7FFFFFFF;
		Long key = null;
		if (relativeRecord > 0) {
			if (sfl.containsKey(relativeRecord))
				key = relativeRecord;
		} else {
			// Sequential reads go on after the last record read. That position is shared by every
			// subfile of the device. With okModified false, the next record is taken whether
			// changed or not.
			for (Map.Entry<Long, Object[]> e : sfl.tailMap(lastSubfileRecordRead + 1).entrySet())
				if (Boolean.TRUE.equals(e.getValue()[1]) || !okModified) {
					key = e.getKey();
					break;
				}
		}
		if (key == null)
			return -0x7FFFFFFF;
		Object[] rec = sfl.get(key);
		byte[] stored = (byte[]) rec[0];
		if (data != null)
			System.arraycopy(stored, 0, data, dataOffset, Math.max(0, Math.min(stored.length, data.length - dataOffset)));
		lastRecordReadChanged = Boolean.TRUE.equals(rec[1]);
		// Reading a record clears its changed flag.
		rec[1] = Boolean.FALSE;
		lastSubfileRecordRead = key;
		return 0;
	}
}
