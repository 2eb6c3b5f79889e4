package com.welbenex.epli.runtime;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.Scanner;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.seqFile;

/**
 * A PL/I RECORD file over the COBOL file runtime. The DD name, TITLE and ENVIRONMENT are resolved
 * to a data set as for a STREAM file; the records are read and written through a COBOL
 * sequential file of variable-length records. KEYED and DIRECT access are not available through
 * this file: opening one raises UNDEFINEDFILE.
 */
public class PLIRecord implements IPLIFile {

	/** The largest record read when neither the OPEN nor the ENV LRECL gives a length. */
	private static final int MAXRECORD = 32760;

	/** Resolves names and attributes as a STREAM file declared the same way would. */
	private final PLIStream names;
	private EnumSet<Attr> openFileAttributes;
	private seqFile file;
	private int recordLength = MAXRECORD;
	private byte[] lastRecord;

	public PLIRecord(String ddName, EnumSet<Attr> declareFileAttributes, String title, String environment,
			int lineSize, int pageSize) {
		names = new PLIStream(ddName, declareFileAttributes, title, environment, lineSize, pageSize);
	}

	public PLIRecord(IPLIFile dclFile, String title, String environment, int lineSize, int pageSize) {
		names = new PLIStream(dclFile, title, environment, lineSize, pageSize);
	}

	private boolean is(Attr attr) {
		EnumSet<Attr> dcl = getDeclareFileAttributes();
		return (openFileAttributes != null && openFileAttributes.contains(attr)) || (dcl != null && dcl.contains(attr));
	}

	@Override
	public boolean isStream() {
		return false;
	}

	private <T> T notStream() {
		Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NOTSTREAM, this, getDDName());
		return null;
	}

	@Override
	public PrintStream printStream() {
		return notStream();
	}

	@Override
	public InputStream inputStream() {
		return notStream();
	}

	@Override
	public Scanner scanner() {
		return notStream();
	}

	@Override
	public OutputStream outputStream() {
		return notStream();
	}

	@Override
	public Object getData(String ddName, Object defaultValue) {
		notStream();
		return defaultValue;
	}

	@Override
	public void endData() {
		notStream();
	}

	@Override
	public String getDDName() {
		return names.getDDName();
	}

	@Override
	public String getDSName() {
		return names.getDSName();
	}

	@Override
	public String getEnvironment() {
		return names.getEnvironment();
	}

	@Override
	public String getTitle() {
		return names.getTitle();
	}

	@Override
	public EnumSet<Attr> getDeclareFileAttributes() {
		return names.getDeclareFileAttributes();
	}

	@Override
	public EnumSet<Attr> getOpenFileAttributes() {
		return openFileAttributes;
	}

	/**
	 * Opens the data set for INPUT, OUTPUT (APPEND or MOD: extend) or UPDATE. UNDEFINEDFILE when
	 * there is no data set, the file is KEYED or DIRECT, or the COBOL file cannot open it.
	 */
	@Override
	public boolean open(EnumSet<Attr> attributes, String title, String environment, int recordLength, int bufferSize) {
		openFileAttributes = attributes == null ? EnumSet.noneOf(Attr.class) : EnumSet.copyOf(attributes);
		// ENV and TITLE keywords, such as APPEND, as a STREAM file reads them; KEYWORD(N) is off
		for (String options : new String[] { environment, title }) {
			for (String option : options == null ? new String[0] : options.toUpperCase().split("[, ;]")) {
				for (Attr attr : EnvAttrs) {
					if (option.startsWith(attr.name()) && !option.substring(attr.name().length()).equals("(N)")) {
						openFileAttributes.add(attr);
					}
				}
			}
		}
		if (recordLength > 0) {
			this.recordLength = recordLength;
		}
		if (is(Attr.KEYED) || is(Attr.DIRECT)) {
			Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.OPENNOTSUPPORTED, this, getDDName());
			return false;
		}
		String dsn = getDSName();
		if (dsn == null) {
			Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOPATHSPEC, this, getDDName());
			return false;
		}
		int mode;
		if (is(Attr.UPDATE)) {
			mode = FileConstants.IO_2;
		} else if (is(Attr.OUTPUT)) {
			mode = (is(Attr.APPEND) || is(Attr.MOD)) ? FileConstants.EXTEND : FileConstants.WRITE;
		} else {
			mode = FileConstants.READ;
		}
		file = new seqFile();
		// declared as a generated program declares its file: records of 1 to recordLength bytes
		file.declare(false, dsn, 0, null, ' ', null, 0, 0, false, 1, this.recordLength, null, false, null, 0, null, 0, null, 0, null, 0, null);
		file.setVariable();
		if (!file.open(mode)) {
			file = null;
			Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEMISSING, this, getDDName());
			return false;
		}
		return true;
	}

	private boolean opened() {
		if (file == null) {
			Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.ALREADYCLOSED, this, getDDName());
			return false;
		}
		return true;
	}

	/** LOCATE: the buffer is written as the next record. */
	@Override
	public boolean locate(byte[] keyArg) {
		return write(keyArg);
	}

	/** READ KEY: not available on a sequential file, KEY is raised. */
	@Override
	public byte[] read(byte[] key) {
		Condition.RaiseCondition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.NOTRECORD, this, getDDName());
		return null;
	}

	/** The next record, or null after ENDFILE. */
	@Override
	public byte[] read() {
		if (!opened()) {
			return null;
		}
		byte[] buffer = new byte[recordLength];
		// seqFile.read answers a negative status at the end; the record's length is its read size
		int len = file.read(buffer) < 0 ? -1 : file.getReadSize();
		if (len < 0) {
			Condition.RaiseCondition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, this, getDDName());
			return null;
		}
		lastRecord = java.util.Arrays.copyOf(buffer, len);
		return lastRecord;
	}

	@Override
	public byte[] readPrev() {
		Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.OPENNOTSUPPORTED, this, getDDName());
		return null;
	}

	/** KEYTO: a sequential file has no keys, KEY is raised. */
	@Override
	public byte[] keyto() {
		Condition.RaiseCondition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.NOTRECORD, this, getDDName());
		return null;
	}

	@Override
	public boolean write(byte[] buffer, long position) {
		return write(buffer);
	}

	/** Writes the buffer as the next record; TRANSMIT when the COBOL file refuses it. */
	@Override
	public boolean write(byte[] buffer) {
		if (!opened()) {
			return false;
		}
		// seqFile.write answers whether a page ended; the outcome is in the file status (0x: done)
		file.write(buffer, 0, buffer.length);
		if (file.getFileStatus().charAt(0) != '0') {
			Condition.RaiseCondition(Condition.CONDITION.TRANSMIT, Condition.MessagesAndCodes.NOTOPENOUTPUT, this, getDDName());
			return false;
		}
		return true;
	}

	@Override
	public boolean write(byte[] buffer, byte[] keyStr) {
		return keyed();
	}

	private boolean keyed() {
		Condition.RaiseCondition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.NOTRECORD, this, getDDName());
		return false;
	}

	@Override
	public boolean rewrite(byte[] buffer) {
		return keyed();
	}

	@Override
	public boolean rewrite(byte[] buffer, byte[] keyStr) {
		return keyed();
	}

	@Override
	public boolean deleteByPrimary(byte[] keyStr) {
		return keyed();
	}

	@Override
	public boolean delete(byte[] keyStr) {
		return keyed();
	}

	@Override
	public boolean isOpen() {
		return file != null;
	}

	@Override
	public boolean delete() {
		return keyed();
	}

	@Override
	public void close() {
		if (file != null) {
			file.close();
			file = null;
		}
	}

	@Override
	public boolean deleteFile() {
		close();
		String dsn = getDSName();
		return dsn != null && new java.io.File(dsn).delete();
	}
}
