/*
 * Wraps a record key held as a long and converts it to and from a big-endian byte form of 4 or 6
 * bytes, chosen by the idx8 flag. Pointers compare and test equal by key value only, so two
 * pointers of different widths with the same key are equal.
 */
package com.welbenex.ecs.exec;

public class MFFilePointer implements comparableByteArray {

	private long recordKey;
	public int length;
	
	public MFFilePointer(long recordKey, boolean idx8) {
		length = idx8 ? 6 : 4;
		this.recordKey = recordKey;
	}

	/**
	 * length must be set first because getFilePointerFromBytes reads 4 or 6 bytes depending on it.
	 */
	public MFFilePointer(byte[] buf, int offset, boolean idx8) {
		length = idx8 ? 6 : 4;
		recordKey = getFilePointerFromBytes(buf, offset);

	}
	public final int length() {
		return length;
	}
	/**
	 * Uses the low 32 bits of the key, so keys differing only above bit 31 collide.
	 */
	public int hashCode() {
		return (int) recordKey;
	}
	public final void setPointer(long p) {
		recordKey = p;
	}
	
	public final void setRecordKey(long key) {
		recordKey = key;
	}
	public final long getRecordKey() {
		return recordKey;
	}

	public final int compare(comparableByteArray b, boolean rightIso8859) {
		return compare(b);
	}
	/**
	 * The argument must be an MFFilePointer, or the cast throws. The result is -1, 0 or 1 by
	 * numeric key order.
	 */
	public final int compare(comparableByteArray b) {
		MFFilePointer bb = (MFFilePointer)b;
		if((recordKey) == bb.getRecordKey()) {
			return 0;
		}
		else if((recordKey) > bb.getRecordKey()) {
			return 1;
		}
		else return -1;
	}
	
	public final byte[] toByteArray() {
		return getBytesFromFilePointer(recordKey);
	}
	public final void fromByteArray(byte[] tempBytes) {
		recordKey = getFilePointerFromBytes(tempBytes, 0);
	}
    public final String toString() {
        return "{ " + recordKey + " }";
    }
	public final comparableByteArray copy() {
		return (comparableByteArray)new MFFilePointer(recordKey, length == 6);
	}
	/**
	 * A non-MFFilePointer object is compared only by hash code, so any object whose hashCode
	 * equals the low 32 key bits counts as equal.
	 */
	public final boolean equals(Object o) {
		if (o instanceof MFFilePointer)
			return o != null && ((MFFilePointer) o).getRecordKey() == getRecordKey();
		else
			return o != null && o.hashCode() == hashCode();
	}
	public final boolean equals(MFFilePointer p) {
		return p.recordKey == recordKey;
	}
	/**
	 * Reads the bytes at keyOffset as an unsigned big-endian number. Each byte is masked, and the
	 * top byte is widened to long before shifting, so no sign extension occurs. Bytes 01 02 03 04
	 * give 16909060.
	 */
	private long getFilePointerFromBytes(byte[] keyVal, int keyOffset) {
		if (length == 4)
			return	(((long)(keyVal[keyOffset + 0] & 0xFF)) << 24) |
					((keyVal[keyOffset + 1] & 0xFF) << 16) |
					((keyVal[keyOffset + 2] & 0xFF) << 8) |
					(keyVal[keyOffset + 3] & 0xFF);
		else
			return(((long)(keyVal[keyOffset + 0] & 0xFF)) << 40) |
					(((long)(keyVal[keyOffset + 1] & 0xFF)) << 32) |
					(((long)(keyVal[keyOffset + 2] & 0xFF)) << 24) |
					((keyVal[keyOffset + 3] & 0xFF) << 16) |
					((keyVal[keyOffset + 4] & 0xFF) << 8) |
					(keyVal[keyOffset + 5] & 0xFF);
	}

	public void writeBytes(byte[] keyAccessor, int keyOffset) {
		setBytesFromFilePointer(keyAccessor, keyOffset, recordKey);
	}
	
	private byte[] getBytesFromFilePointer(long key) {
		byte[] keyVal = new byte[length];
		setBytesFromFilePointer(keyVal, 0, key);
		return keyVal;
	}
	/**
	 * Writes the low 4 or 6 bytes of key, most significant first, so higher bits are dropped.
	 */
	private void setBytesFromFilePointer(byte[] keyVal, int keyOffset, long key) {
		if (length == 4) {
			keyVal[keyOffset + 0] = (byte)((key >> 24) & 0xFF);
			keyVal[keyOffset + 1] = (byte)((key >> 16) & 0xFF);
			keyVal[keyOffset + 2] = (byte)((key >> 8) & 0xFF);
			keyVal[keyOffset + 3] = (byte)(key & 0xFF);
		}
		else {
			keyVal[keyOffset + 0] = (byte)((key >> 40) & 0xFF);
			keyVal[keyOffset + 1] = (byte)((key >> 32) & 0xFF);
			keyVal[keyOffset + 2] = (byte)((key >> 24) & 0xFF);
			keyVal[keyOffset + 3] = (byte)((key >> 16) & 0xFF);
			keyVal[keyOffset + 4] = (byte)((key >> 8) & 0xFF);
			keyVal[keyOffset + 5] = (byte)(key & 0xFF);
		}
	}
	/**
	 * Byte-level comparison is not supported, and compareBytes always returns 0.
	 */
	public boolean supportsCompareBytes() {
		return false;
	}
	public int compareBytes(byte[] bytes, int offset, int truncateLength,
			boolean trailingSpacesOK) {
		return 0;
	}
}
