package com.welbenex.epli.runtime;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.RecordFile;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.basicFile;
import com.welbenex.ecs.exec.idxFile;
import com.welbenex.ecs.exec.relFile;
import com.welbenex.ecs.exec.seqFile;

/**
 * A PL/I RECORD file over the COBOL file runtime. The DD name, TITLE and ENVIRONMENT are resolved
 * to a data set as for a STREAM file; the records are read and written through a COBOL
 * sequential file of variable-length records. A KEYED or DIRECT file is a COBOL indexed file when
 * its ENVIRONMENT gives KEYLENGTH(n) (the key is embedded in the record at KEYLOC(n), 1 by
 * default), else a relative file whose keys are record numbers (REGIONAL(1)); RECSIZE(n) gives
 * its record length.
 */
public class PLIRecord implements IPLIFile {

	/** The largest record read when neither the OPEN nor the ENV LRECL gives a length. */
	private static final int MAXRECORD = 32760;

	/** Resolves names and attributes as a STREAM file declared the same way would. */
	private final PLIStream names;
	/**
	 * Null until the first open; is() then looks only at the declared attributes.
	 */
	private EnumSet<Attr> openFileAttributes;
	private seqFile file;
	/**
	 * MAXRECORD until an OPEN gives a positive length or a keyed ENV gives RECSIZE(n).
	 */
	private int recordLength = MAXRECORD;
	private byte[] lastRecord;
	/** The KEYED file (one of the two), its record area, key, record length item and last key. */
	private idxFile indexed;
	private relFile relative;
	private Variable record, key, length;
	/**
	 * Zero-based, while KEYLOC is one-based: KEYLOC(3) gives offset 2.
	 */
	private int keyOffset;
	/**
	 * Null until a keyed operation succeeds, and cleared on each keyed open; KEYTO raises KEY
	 * while it is null.
	 */
	private byte[] lastKey;

	public PLIRecord(String ddName, EnumSet<Attr> declareFileAttributes, String title, String environment,
			int lineSize, int pageSize) {
		names = new PLIStream(ddName, declareFileAttributes, title, environment, lineSize, pageSize);
	}

	public PLIRecord(IPLIFile dclFile, String title, String environment, int lineSize, int pageSize) {
		names = new PLIStream(dclFile, title, environment, lineSize, pageSize);
	}

	/**
	 * The OPEN attributes add to the declared ones and never remove any.
	 */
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
		// A copy, so the ENV and TITLE attributes added below never change the caller's set.
		openFileAttributes = attributes == null ? EnumSet.noneOf(Attr.class) : EnumSet.copyOf(attributes);
		// ENV and TITLE keywords, such as APPEND, as a STREAM file reads them; KEYWORD(N) is off
		for (String options : new String[] { environment, title }) {
			// Options are split at commas, blanks and semicolons; a null ENV or TITLE adds
			// nothing.
			for (String option : options == null ? new String[0] : options.toUpperCase().split("[, ;]")) {
				for (Attr attr : EnvAttrs) {
					// A prefix match: APPEND and APPEND(Y) add APPEND, but APPEND(N) does not.
					if (option.startsWith(attr.name()) && !option.substring(attr.name().length()).equals("(N)")) {
						openFileAttributes.add(attr);
					}
				}
			}
		}
		// Zero or less keeps the length already set.
		if (recordLength > 0) {
			this.recordLength = recordLength;
		}
		String dsn = getDSName();
		if (dsn == null) {
			Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOPATHSPEC, this, getDDName());
			return false;
		}
		int mode;
		// UPDATE wins over OUTPUT when both are given; with neither, the file is read.
		if (is(Attr.UPDATE)) {
			mode = FileConstants.IO_2;
		} else if (is(Attr.OUTPUT)) {
			mode = (is(Attr.APPEND) || is(Attr.MOD)) ? FileConstants.EXTEND : FileConstants.WRITE;
		} else {
			mode = FileConstants.READ;
		}
		if (is(Attr.KEYED) || is(Attr.DIRECT)) {
			// The OPEN's ENV and TITLE come before the declared ENV, and option() takes the first
			// match, so they win. A null adds the word NULL, which matches no option.
			return openKeyed(dsn, mode, (environment + " " + title + " " + getEnvironment()).toUpperCase());
		}
		file = new seqFile();
		// declared as a generated program declares its file: records of 1 to recordLength bytes
		file.declare(false, dsn, 0, null, ' ', null, 0, 0, false, 1, this.recordLength, null, false, null, 0, null, 0, null, 0, null, 0, null);
		file.setVariable();
		// On failure the field is reset, so isOpen() stays false and later calls raise
		// UNDEFINEDFILE.
		if (!file.open(mode)) {
			file = null;
			Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEMISSING, this, getDDName());
			return false;
		}
		return true;
	}

	/** The number in an ENV option such as KEYLENGTH(8), or otherwise when it is not given. */
	private static int option(String options, String name, int otherwise) {
		// \b keeps a longer name ending in the option name from matching. More digits than an int
		// holds throw NumberFormatException.
		Matcher m = Pattern.compile("\\b" + name + "\\((\\d+)\\)").matcher(options);
		return m.find() ? Integer.parseInt(m.group(1)) : otherwise;
	}

	/** Declares the indexed or relative COBOL file over one record area, as a generated program does, and opens it. */
	private boolean openKeyed(String dsn, int mode, String options) {
		// On a keyed file RECSIZE overrides the OPEN's record length.
		recordLength = option(options, "RECSIZE", recordLength);
		lastKey = null;
		int keyLength = option(options, "KEYLENGTH", 0);
		record = new Variable();
		record.declare(new Memory(recordLength), 0, recordLength, getDDName(), null, null, null, null, null, 0);
		// Five digits hold any length up to MAXRECORD (32760).
		length = new Variable("9(5)", "0");
		if (keyLength > 0) {
			keyOffset = option(options, "KEYLOC", 1) - 1;
			key = new Variable();
			// The key shares the record's memory, so setting the key writes into the record, and a
			// record read brings its key.
			key.declare(record.getMemory(), keyOffset, keyLength, "KEY", null, null, record, null, null, 0);
			indexed = RecordFile.getIdxFile((Context) null);
			indexed.declare(false, dsn, 0, null, FileConstants.DYNAMIC, key, 0, 0, false, 1, recordLength, length);
			indexed.endDeclare();
		} else {
			// On a relative file the key is the record number, of up to nine digits.
			key = new Variable("9(9)", "0");
			relative = RecordFile.getRelFile((Context) null);
			relative.declare(false, dsn, 0, null, FileConstants.DYNAMIC, key, 0, 0, false, 1, recordLength, length);
			relative.endDeclare();
		}
		// On failure both fields are cleared, so opened() no longer takes the file as keyed.
		if (!(indexed != null ? indexed.open(mode) : relative.open(mode))) {
			indexed = null;
			relative = null;
			Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEMISSING, this, getDDName());
			return false;
		}
		return true;
	}

	/** The key as the program gives it: the embedded key padded with blanks, or a record number as text or binary. */
	private void setKey(byte[] keyStr) {
		if (indexed != null) {
			// Padded with blanks or cut to the key length: "AB" under KEYLENGTH(4) becomes "AB  ".
			byte[] k = new byte[key.length()];
			java.util.Arrays.fill(k, Variable.SPACE_BYTE);
			System.arraycopy(keyStr, 0, k, 0, Math.min(k.length, keyStr.length));
			record.getMemory().copy(k, 0, keyOffset, k.length);
		} else {
			// Digits (blanks trimmed) give the number, so " 12 " gives 12. Other bytes are read as
			// a big-endian signed integer, so {0, 1, 0} gives 256.
			String text = new String(keyStr).trim();
			key.move(text.matches("\\d+") ? Long.parseLong(text) : new java.math.BigInteger(keyStr).longValue());
		}
	}

	/** The buffer into the record area, its length into the record length item. */
	private void setRecord(byte[] buffer) {
		// Longer buffers are cut to recordLength. The whole area is padded first, so a shorter
		// record keeps no bytes of the record before it.
		int n = Math.min(buffer.length, recordLength);
		record.getMemory().pad(0, recordLength);
		record.getMemory().copy(buffer, 0, 0, n);
		length.move(n);
	}

	/**
	 * One COBOL operation on the KEYED file: 'N' READ NEXT, 'R' READ (by key), 'W' WRITE, 'U'
	 * REWRITE, 'D' DELETE. True when done; else ENDFILE at the end, KEY for an invalid key (a record
	 * not found, a duplicate) and TRANSMIT for any other file status.
	 */
	private boolean keyed(char op) {
		// read and write are called through the common type; the other operations need the
		// concrete file.
		basicFile f = indexed != null ? indexed : relative;
		boolean failed;
		switch (op) {
		case 'N':
			// The COBOL file calls answer true when they fail.
			failed = indexed != null ? indexed.readNext(record) : relative.readNext(record);
			break;
		case 'R':
			failed = f.read(record);
			break;
		case 'W':
			failed = f.write(record);
			break;
		case 'U':
			failed = indexed != null ? indexed.rewrite(record) : relative.rewrite(record);
			break;
		// Any letter other than N, R, W or U deletes.
		default:
			failed = indexed != null ? indexed.delete() : relative.delete();
			break;
		}
		if (!failed) {
			// A record number is right-aligned in eight characters: 42 gives "      42". Numbers
			// of more than eight digits come out longer.
			lastKey = indexed != null ? record.getMemory().getBytes(keyOffset, key.length()) : String.format("%8d", key.toLong()).getBytes();
			return true;
		}
		String status = f.getFileStatus();
		// "10" gives ENDFILE and 2x gives KEY: "23" (not found) raises KEY, while "30" raises
		// TRANSMIT.
		Condition.CONDITION condition = status.equals("10") ? Condition.CONDITION.ENDFILE
				: status.charAt(0) == '2' ? Condition.CONDITION.KEY : Condition.CONDITION.TRANSMIT;
		// The message is the one whose code equals the status as a number; if none has that code,
		// FILEHANDLERERROR carries the status.
		for (Condition.MessagesAndCodes m : Condition.MessagesAndCodes.values()) {
			if (m.code() == Integer.parseInt(status)) {
				Condition.RaiseCondition(condition, m, this, getDDName());
				return false;
			}
		}
		Condition.RaiseCondition(condition, Condition.MessagesAndCodes.FILEHANDLERERROR, this, status, getDDName());
		return false;
	}

	private boolean opened() {
		// A keyed file counts as open without the sequential file.
		if (indexed != null || relative != null) {
			return true;
		}
		if (file == null) {
			Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.ALREADYCLOSED, this, getDDName());
			return false;
		}
		return true;
	}

	/** LOCATE: the buffer is written as the next record. */
	@Override
	public boolean locate(byte[] keyArg) {
		// LOCATE's argument is written as the record.
		return write(keyArg);
	}

	/** READ KEY: the record stored under the key (KEY when there is none); on a sequential file KEY is raised. */
	@Override
	public byte[] read(byte[] key) {
		// Checked before the key, so a sequential file raises KEY even when the key is empty.
		if (indexed == null && relative == null) {
			Condition.RaiseCondition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.NOTRECORD, this, getDDName());
			return null;
		}
		// An empty key reads the next record.
		if (key == null || key.length == 0) {
			return read();
		}
		setKey(key);
		return keyed('R') ? lastRecord = record.getMemory().getBytes(0, length.toInt()) : null;
	}

	/** The next record, or null after ENDFILE. */
	@Override
	public byte[] read() {
		if (!opened()) {
			return null;
		}
		if (indexed != null || relative != null) {
			// the next record in key (or record number) order
			return keyed('N') ? lastRecord = record.getMemory().getBytes(0, length.toInt()) : null;
		}
		byte[] buffer = new byte[recordLength];
		// seqFile.read answers a negative status at the end; the record's length is its read size
		int len = file.read(buffer) < 0 ? -1 : file.getReadSize();
		if (len < 0) {
			Condition.RaiseCondition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, this, getDDName());
			return null;
		}
		// Cut to the read size, so the caller gets only this record's bytes.
		lastRecord = java.util.Arrays.copyOf(buffer, len);
		return lastRecord;
	}

	@Override
	public byte[] readPrev() {
		// Reading backwards is not supported.
		Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.OPENNOTSUPPORTED, this, getDDName());
		return null;
	}

	/** KEYTO: the key of the record last read or written (a record number as 8 characters); a sequential file has none, KEY is raised. */
	@Override
	public byte[] keyto() {
		// Kept after close; only a keyed reopen clears it.
		if (lastKey != null) {
			return lastKey;
		}
		Condition.RaiseCondition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.NOTRECORD, this, getDDName());
		return null;
	}

	@Override
	public boolean write(byte[] buffer, long position) {
		// The position is ignored.
		return write(buffer);
	}

	/** Writes the buffer as the next record; TRANSMIT when the COBOL file refuses it. */
	@Override
	public boolean write(byte[] buffer) {
		if (!opened()) {
			return false;
		}
		if (indexed != null || relative != null) {
			// the key embedded in the record, or the record number after the last one
			setRecord(buffer);
			// One past the number in the key item. That item starts at 0, so the first WRITE after
			// an open is record 1.
			if (relative != null) {
				key.move(key.toLong() + 1);
			}
			return keyed('W');
		}
		// seqFile.write answers whether a page ended; the outcome is in the file status (0x: done)
		file.write(buffer, 0, buffer.length);
		if (file.getFileStatus().charAt(0) != '0') {
			Condition.RaiseCondition(Condition.CONDITION.TRANSMIT, Condition.MessagesAndCodes.NOTOPENOUTPUT, this, getDDName());
			return false;
		}
		return true;
	}

	/** WRITE KEYFROM: the record stored under the key, KEY when one is there already. */
	@Override
	public boolean write(byte[] buffer, byte[] keyStr) {
		return update('W', buffer, keyStr);
	}

	/**
	 * A keyed WRITE, REWRITE or DELETE: the record (if any) and the key (if any, else that of the
	 * record last read) into the record area, then the COBOL operation. KEY on a sequential file.
	 */
	private boolean update(char op, byte[] buffer, byte[] keyStr) {
		if (indexed == null && relative == null) {
			Condition.RaiseCondition(Condition.CONDITION.KEY, Condition.MessagesAndCodes.NOTRECORD, this, getDDName());
			return false;
		}
		// With no buffer (DELETE), the area keeps the record last read.
		if (buffer != null) {
			setRecord(buffer);
		}
		// The last key is used only when neither a key nor a record is given, as for DELETE
		// without KEY.
		if ((keyStr == null || keyStr.length == 0) && buffer == null) {
			keyStr = lastKey;
		}
		// Without a key, an indexed file uses the key embedded in the record.
		if (keyStr != null && keyStr.length > 0) {
			setKey(keyStr);
		}
		return keyed(op);
	}

	/** REWRITE: replaces the record last read (on an indexed file, the one under the record's key). */
	@Override
	public boolean rewrite(byte[] buffer) {
		// A record number is not in the record, so a relative file rewrites under the last key.
		return update('U', buffer, relative != null ? lastKey : null);
	}

	/** REWRITE KEY: replaces the record stored under the key. */
	@Override
	public boolean rewrite(byte[] buffer, byte[] keyStr) {
		return update('U', buffer, keyStr);
	}

	@Override
	public boolean deleteByPrimary(byte[] keyStr) {
		return delete(keyStr);
	}

	/** DELETE KEY: removes the record stored under the key, KEY when there is none. */
	@Override
	public boolean delete(byte[] keyStr) {
		return update('D', null, keyStr);
	}

	@Override
	public boolean isOpen() {
		return file != null || indexed != null || relative != null;
	}

	/** DELETE without KEY: removes the record last read. */
	@Override
	public boolean delete() {
		return update('D', null, null);
	}

	@Override
	public void close() {
		if (file != null) {
			file.close();
			file = null;
		}
		if (indexed != null || relative != null) {
			(indexed != null ? indexed : relative).close();
			indexed = null;
			relative = null;
		}
	}

	@Override
	public boolean deleteFile() {
		// Closed first, so the data set is not held open while it is deleted.
		close();
		String dsn = getDSName();
		// False when there is no data set or the file cannot be deleted.
		return dsn != null && new java.io.File(dsn).delete();
	}
}
