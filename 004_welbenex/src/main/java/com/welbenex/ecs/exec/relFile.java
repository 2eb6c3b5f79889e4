package com.welbenex.ecs.exec;

/**
 * Relative file (ORGANIZATION RELATIVE): record n is kept in slot n of the file, each slot the
 * maximum record length followed by one marker byte, 0x0A for a record and 0x00 for an empty or
 * deleted slot; with DEPENDING ON, each slot starts with the record's length (4 bytes,
 * big-endian). Sequential, random and dynamic access, START, REWRITE, DELETE and record locks
 * (through {@link LockRecord}, keyed by the record number) as in the other file classes. The
 * FILE STATUS gets the two-digit result of each operation; like the other file classes, START,
 * READ, WRITE, REWRITE and DELETE return true when the operation failed (AT END, INVALID KEY or
 * another error) and false when it succeeded.
 */
public class relFile extends basicFile {
	private static final byte PRESENT = 0x0A, EMPTY = 0x00;

	/** The byte stream behind the file, or null when it cannot be used. */
	protected smartFile file = new smartFile();
	protected String assignTo;
	protected Variable filenameVariable;
	protected Variable fileStatus;
	protected Variable relativeKey;
	protected Variable dependingOn;
	protected int accessMode = FileConstants.SEQUENTIAL;
	protected boolean optional;
	protected int minimum = -1, maximum = -1;
	protected int priorErrorCode;
	protected LockRecord lockRecord = LockRecord.create(file);

	private boolean isOpen, readable, writable, extend;
	/** The record number last read, started or written (0: before the first). */
	private long current;
	/** Whether the last operation left a record to rewrite or delete (sequential access). */
	private boolean readDone;
	/** Whether a START or a random READ positions the next sequential READ on current itself. */
	private boolean positioned;
	private final char[] smallChar = { '0', '0' };

	//------------------------------------------------------------------------------------------------
	// D E C L A R A T I O N
	//------------------------------------------------------------------------------------------------

	public synchronized relFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn, int newModes) {
		return declare(optional, filenameVariable, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo,
				isRecords, recordFrom, recordTo, dependingOn);
	}

	public synchronized relFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn) {
		declare(optional, (String) null, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords,
				recordFrom, recordTo, dependingOn);
		this.filenameVariable = filenameVariable;
		return this;
	}

	public synchronized relFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn, int newModes) {
		return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords,
				recordFrom, recordTo, dependingOn);
	}

	public synchronized relFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn) {
		this.optional = optional;
		if (assignTo != null && this.assignTo == null)
			setFilename(aliasFilename(assignTo));
		this.fileStatus = fileStatus;
		this.accessMode = accessMode;
		this.relativeKey = recordKey;
		this.minimum = recordFrom;
		this.maximum = Math.max(recordFrom, recordTo);
		this.dependingOn = dependingOn;
		return this;
	}

	/** Ends the declaration; the file can be opened afterwards. */
	public synchronized relFile endDeclare() {
		return this;
	}

	/** Sets the file name (a DD name's data set). */
	public void setFilename(String filename) {
		assignTo = filename;
	}

	/** Passwords are not kept for relative files. */
	public relFile setPassword(Variable identifier) {
		return this;
	}

	@Override
	public String getFilename() {
		if (filenameVariable != null)
			return aliasFilename(filenameVariable.toString().replaceAll("\"", "").trim());
		if (assignTo == null && ddName != null)
			return aliasFilename(ddName);
		return assignTo;
	}

	//------------------------------------------------------------------------------------------------
	// S T A T U S
	//------------------------------------------------------------------------------------------------

	/** Records the result of an operation: 0 or more is success, else the negated status. */
	public synchronized int iostatus(int status) {
		// a READ after the end-of-file status answers 46, and so does every READ after that
		if (status == FileConstants.ERROR_EOF && (priorErrorCode == -FileConstants.ERROR_EOF || priorErrorCode == -FileConstants.ERROR_LOGIC_READ_ALREADY_ERRORED))
			status = FileConstants.ERROR_LOGIC_READ_ALREADY_ERRORED;
		status = (status < 0) ? -status : 0;
		if (status == 9)
			status = 0;
		priorErrorCode = status;
		try {
			if (fileStatus != null) {
				if (status == 0)
					fileStatus.moveZeroes();
				else if (status < 10) {
					smallChar[1] = (char) (status + '0');
					fileStatus.move(smallChar);
				} else
					fileStatus.move(status);
			}
		} catch (RuntimeException e) {
		}
		return status;
	}

	@Override
	public synchronized int priorError() {
		return priorErrorCode;
	}

	/** Whether the last operation succeeded (status below 10). */
	public synchronized boolean isOK() {
		return priorErrorCode < 10;
	}

	public synchronized boolean useException() {
		return priorErrorCode >= 10;
	}

	public synchronized int useException(int specific, int input, int output, int io, int extend) {
		return useException() ? rule(specific, input, output, io, extend) : -1;
	}

	/** Whether the last operation ended at the end of the file (status 10 or 14). */
	public synchronized boolean useAtEnd() {
		return priorErrorCode == 10 || priorErrorCode == 14;
	}

	public synchronized int useAtEnd(int specific, int input, int output, int io, int extend) {
		return useAtEnd() ? rule(specific, input, output, io, extend) : -1;
	}

	public synchronized int useAtEnd(int specific) {
		return (useAtEnd() && specific >= 0) ? specific : -1;
	}

	private int rule(int specific, int input, int output, int io, int extend) {
		if (specific >= 0)
			return specific;
		if (isInput())
			return input;
		if (isOutput())
			return output;
		if (isIO())
			return io;
		if (isExtend())
			return extend;
		return -1;
	}

	public synchronized boolean isInput() {
		return isOpen && readable && !writable;
	}

	public synchronized boolean isOutput() {
		return isOpen && writable && !readable && !extend;
	}

	public synchronized boolean isIO() {
		return isOpen && readable && writable;
	}

	public synchronized boolean isExtend() {
		return isOpen && extend;
	}

	private boolean isSequential() {
		return (accessMode & (FileConstants.RANDOM | FileConstants.DYNAMIC)) == 0;
	}

	//------------------------------------------------------------------------------------------------
	// O P E N   A N D   C L O S E
	//------------------------------------------------------------------------------------------------

	@Override
	public synchronized boolean open(int mode) {
		if (isOpen) {
			iostatus(FileConstants.ERROR_LOGIC_ALREADY_OPEN);
			return false;
		}
		if (file == null || maximum <= 0) {
			iostatus(FileConstants.ERROR_PERM);
			return false;
		}
		mode = setOpenMode(LockFile.transformOpenMode(mode));
		String name = getFilename();
		if (name == null) {
			iostatus(FileConstants.ERROR_PERM_NON_OPT_MISSING);
			return false;
		}
		readable = (mode & FileConstants.READ) != 0;
		writable = (mode & (FileConstants.WRITE | FileConstants.EXTEND)) != 0;
		extend = (mode & FileConstants.EXTEND) != 0;
		if (extend)
			readable = false;
		int options = mode & ~FileConstants.OPEN_MODES;
		options |= (readable ? FileConstants.READ : 0) | (writable ? FileConstants.WRITE : 0) | (extend ? FileConstants.EXTEND : 0);
		if (optional)
			options |= FileConstants.OPTIONAL;
		file.setFilename(name, false);
		int ok = file.open(options);
		if (ok == FileConstants.ERROR_OK_NEWFILE)
			ok = 0;
		if (ok > 0)
			ok = -ok;
		if (ok < -9 || !file.isOpen() && ok != -5) {
			iostatus(ok < -9 ? ok : FileConstants.ERROR_PERM_NON_OPT_MISSING);
			return false;
		}
		isOpen = true;
		current = extend ? recordCount() : 0;
		readDone = false;
		positioned = false;
		if (file.isOpen())
			lockRecord.open(file.getFilename(), mode & RecordServer.OPEN_RECORD_MODES);
		if ((mode & FileConstants.OPEN_EXCLUSIVE) != 0 && !lockRecord.exclusive()) {
			lockRecord.close();
			file.close();
			isOpen = false;
			iostatus(FileConstants.ERROR_FILE_LOCKED);
			return false;
		}
		iostatus(ok);
		return true;
	}

	public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) {
		long end = System.currentTimeMillis() + (long) ((timeout == null ? 0 : timeout.toDouble()) * 1000);
		while (!open(mode)) {
			if (priorErrorCode != 93 || System.currentTimeMillis() >= end)
				return false;
			pause();
		}
		return true;
	}

	public synchronized boolean openTimeoutRetries(int mode, Numeric timeout) {
		int retries = (timeout == null) ? Integer.MAX_VALUE : timeout.toInt();
		while (!open(mode)) {
			if (priorErrorCode != 93 || --retries <= 0)
				return false;
			pause();
		}
		return true;
	}

	public synchronized boolean openTimeoutRetries(int mode) {
		return openTimeoutRetries(mode, null);
	}

	private static void pause() {
		try {
			Thread.sleep(FileConstants.RETRY_DELAY);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public synchronized boolean close() {
		return close(0);
	}

	public synchronized boolean close(int mode) {
		if (!isOpen) {
			iostatus(FileConstants.ERROR_LOGIC_ALREADY_CLOSED);
			return false;
		}
		lockRecord.close();
		int ok = file.isOpen() ? file.close(mode) : 0;
		isOpen = false;
		iostatus(ok);
		return ok >= 0;
	}

	/** Deletes the file on disk (status 05 when there is none). */
	public boolean deleteFile() {
		String name = getFilename();
		boolean deleted = name != null && new java.io.File(name).delete();
		iostatus(deleted ? 0 : FileConstants.ERROR_FILE_NOT_DELETED);
		return deleted;
	}

	@Override
	public synchronized void init() {
		if (isOpen)
			close();
		readDone = false;
	}

	@Override
	public synchronized void unlock() {
		lockRecord.unlockAll();
	}

	//------------------------------------------------------------------------------------------------
	// S L O T S
	//------------------------------------------------------------------------------------------------

	/** The bytes before a slot's data: the record length, kept when the file has DEPENDING ON. */
	private int header() {
		return dependingOn != null ? 4 : 0;
	}

	private int slotSize() {
		return header() + maximum + 1;
	}

	/** The number of slots in the file. */
	private long recordCount() {
		return file.isOpen() ? file.length() / slotSize() : 0;
	}

	/** Whether record n holds a record. */
	private boolean exists(long n) {
		if (n <= 0 || n > recordCount())
			return false;
		byte[] marker = new byte[1];
		return file.seek(n * slotSize() - 1) >= 0 && file.read(marker, 0, 1) == 1 && marker[0] == PRESENT;
	}

	private byte[] readSlot(long n) {
		byte[] data = new byte[header() + maximum];
		file.seek((n - 1) * slotSize());
		file.read(data, 0, data.length);
		if (header() == 0)
			return data;
		int length = Math.min(java.nio.ByteBuffer.wrap(data).getInt(), maximum);
		return java.util.Arrays.copyOfRange(data, 4, 4 + length);
	}

	private int writeSlot(long n, byte[] data, byte marker) {
		long count = recordCount();
		byte[] slot = new byte[slotSize()];
		if (count < n - 1) {
			// fill the gap with empty slots
			file.seek(count * slotSize());
			for (long i = count; i < n - 1; i++) {
				int ok = file.write(slot, 0, slot.length);
				if (ok < 0)
					return ok;
			}
		}
		java.util.Arrays.fill(slot, header(), header() + maximum, Variable.SPACE_BYTE);
		if (data != null)
			System.arraycopy(data, 0, slot, header(), Math.min(data.length, maximum));
		if (data != null && header() > 0)
			java.nio.ByteBuffer.wrap(slot).putInt(Math.min(data.length, maximum));
		slot[slot.length - 1] = marker;
		file.seek((n - 1) * slotSize());
		return file.write(slot, 0, slot.length);
	}

	private long keyValue() {
		return relativeKey == null ? 0 : relativeKey.toLong();
	}

	private void setKey(long n) {
		if (relativeKey != null)
			relativeKey.move(n);
	}

	private byte[] recordBytes(Variable record) {
		record.flushToMemory();
		int length = (dependingOn != null) ? dependingOn.toInt() : record.length();
		return record.getMemory().getBytes(record.getAddress(), Math.min(length, record.length()));
	}

	private void toRecord(byte[] data, Variable record) {
		int length = Math.min(record.length(), data.length);
		record.getMemory().copy(data, 0, record.getAddress(), length);
		if (dependingOn != null)
			dependingOn.move(length);
	}

	/** Locks record n when the open mode asks for record locks; false (status 99) when refused. */
	private boolean lockFor(long n, int mode) {
		if (!isIO() || (!lockingAutomatic() && !(lockingManual() && (mode & FileConstants.WITH_LOCK) != 0)))
			return true;
		if ((mode & (FileConstants.WITH_NO_LOCK | FileConstants.IGNORING_LOCK)) != 0)
			return true;
		if (lockRecord.lock(n))
			return true;
		iostatus(FileConstants.ERROR_RECORD_LOCKED);
		return false;
	}

	/** Whether another file holds a lock on record n (a write or delete of it is refused). */
	private boolean heldByOther(long n) {
		if (!locking())
			return false;
		if (!lockRecord.lock(n)) {
			iostatus(FileConstants.ERROR_RECORD_LOCKED);
			return true;
		}
		if (!lockingMultiple() && !lockingManual())
			lockRecord.unlock(n);
		return false;
	}

	//------------------------------------------------------------------------------------------------
	// S T A R T
	//------------------------------------------------------------------------------------------------

	/** Positions the next sequential READ at the first record whose number meets the relation. */
	public synchronized boolean start(int mode, Variable currentKey) {
		if (!isOpen || !readable) {
			iostatus(FileConstants.ERROR_LOGIC_START_NOT_INPUT);
			return true;
		}
		long key = (currentKey != null) ? currentKey.toLong() : keyValue();
		long count = recordCount();
		long found = -1;
		switch (mode) {
		case FileConstants.EQ:
			found = exists(key) ? key : -1;
			break;
		case FileConstants.GE:
		case FileConstants.GT:
			for (long n = Math.max(1, mode == FileConstants.GT ? key + 1 : key); n <= count && found < 0; n++)
				if (exists(n))
					found = n;
			break;
		case FileConstants.LE:
		case FileConstants.LT:
			for (long n = Math.min(count, mode == FileConstants.LT ? key - 1 : key); n >= 1 && found < 0; n--)
				if (exists(n))
					found = n;
			break;
		default:
			break;
		}
		readDone = false;
		if (found < 0) {
			iostatus(FileConstants.ERROR_INVALID_KEY_RANDOM_RECORD_MISSING);
			return true;
		}
		current = found;
		positioned = true;
		setKey(found);
		iostatus(0);
		return false;
	}

	public synchronized boolean start(String format, Variable nullKeyMap, int mode, int keyOffset) {
		return start(mode, relativeKey);
	}

	public synchronized boolean start(String format, Variable nullKeyMap, int mode, Variable currentKey) {
		return start(mode, currentKey);
	}

	public synchronized boolean start(String format, Variable nullKeyMap, int mode) {
		return start(mode, relativeKey);
	}

	public synchronized boolean start(String format, Variable nullKeyMap, Variable currentKey) {
		return start(FileConstants.EQ, currentKey);
	}

	public synchronized boolean start(Variable currentKey) {
		return start(FileConstants.EQ, currentKey);
	}

	//------------------------------------------------------------------------------------------------
	// R E A D
	//------------------------------------------------------------------------------------------------

	/** READ: the next record under sequential access, else the record named by the RELATIVE KEY. */
	public synchronized boolean read(Variable intoVar, int mode, Numeric timeout) {
		if (isSequential())
			return readNext(intoVar, mode, timeout);
		if (!isOpen || !readable) {
			iostatus(FileConstants.ERROR_LOGIC_READ_NOT_INPUT);
			return true;
		}
		long n = keyValue();
		readDone = false;
		if (!exists(n)) {
			iostatus(FileConstants.ERROR_INVALID_KEY_RANDOM_RECORD_MISSING);
			return true;
		}
		if (!lockFor(n, mode))
			return true;
		toRecord(readSlot(n), intoVar);
		current = n;
		positioned = false;
		readDone = true;
		iostatus(0);
		return false;
	}

	@Override
	public synchronized boolean read(Variable intoVar) {
		return read(intoVar, 0, null);
	}

	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar,
			Variable keyIs, int mode, Numeric timeout) {
		return read(intoVar, mode, timeout);
	}

	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar,
			int mode, Numeric timeout) {
		return read(intoVar, mode, timeout);
	}

	/** READ NEXT: the next record after the last one read (or the one a START found). */
	public synchronized boolean readNext(Variable intoVar, int mode, Numeric timeout) {
		return readStep(intoVar, mode, 1);
	}

	public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar,
			int mode, Numeric timeout) {
		return readNext(intoVar, mode, timeout);
	}

	public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar) {
		return readNext(intoVar, 0, null);
	}

	public synchronized boolean readNext(Variable intoVar) {
		return readNext(intoVar, 0, null);
	}

	/** READ PREVIOUS: the record before the last one read. */
	public synchronized boolean readPrevious(Variable intoVar, int mode, Numeric timeout) {
		return readStep(intoVar, mode, -1);
	}

	public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar,
			int mode, Numeric timeout) {
		return readPrevious(intoVar, mode, timeout);
	}

	public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar) {
		return readPrevious(intoVar, 0, null);
	}

	public synchronized boolean readPrevious(Variable intoVar) {
		return readPrevious(intoVar, 0, null);
	}

	private boolean readStep(Variable intoVar, int mode, int direction) {
		if (!isOpen || !readable) {
			iostatus(FileConstants.ERROR_LOGIC_READ_NOT_INPUT);
			return true;
		}
		long count = recordCount();
		long n = positioned ? current : current + direction;
		if (direction < 0 && !positioned && current == 0)
			n = count;
		while (n >= 1 && n <= count && !exists(n))
			n += direction;
		positioned = false;
		readDone = false;
		if (n < 1 || n > count) {
			iostatus(FileConstants.ERROR_EOF);
			return true;
		}
		if (!lockFor(n, mode))
			return true;
		toRecord(readSlot(n), intoVar);
		current = n;
		setKey(n);
		readDone = true;
		iostatus(0);
		return false;
	}

	//------------------------------------------------------------------------------------------------
	// W R I T E ,   R E W R I T E ,   D E L E T E
	//------------------------------------------------------------------------------------------------

	/** WRITE: at the next slot under sequential access, else at the RELATIVE KEY (22 if taken). */
	public boolean write(Variable fromVar, int mode, Numeric timeout) {
		synchronized (this) {
			if (!isOpen || !writable || (readable && isSequential())) {
				iostatus(FileConstants.ERROR_LOGIC_WRITE_NOT_OUTPUT);
				return true;
			}
			byte[] data = recordBytes(fromVar);
			if (data.length > maximum || data.length < minimum && dependingOn != null) {
				iostatus(FileConstants.ERROR_LOGIC_BOUNDARY);
				return true;
			}
			long n = isSequential() ? current + 1 : keyValue();
			if (n <= 0) {
				iostatus(FileConstants.ERROR_INVALID_KEY_WRITE_BEYOND_BOUNDARY);
				return true;
			}
			if (exists(n)) {
				iostatus(FileConstants.ERROR_INVALID_KEY_WRITE_DUPLICATE);
				return true;
			}
			if (heldByOther(n))
				return true;
			int ok = writeSlot(n, data, PRESENT);
			if (ok < 0) {
				iostatus(ok);
				return true;
			}
			if (isSequential()) {
				current = n;
				setKey(n);
			}
			readDone = false;
			iostatus(0);
			return false;
		}
	}

	@Override
	public synchronized boolean write(Variable fromVar) {
		return write(fromVar, 0, null);
	}

	public boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode,
			Numeric timeout) {
		return write(fromVar, mode, timeout);
	}

	public synchronized boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar) {
		return write(fromVar, 0, null);
	}

	/** The record a REWRITE or DELETE works on: the last one read (sequential), else the RELATIVE KEY. */
	private long target(boolean rewrite) {
		if (!isOpen || !isIO()) {
			iostatus(FileConstants.ERROR_LOGIC_REWRITE_NOT_I_O);
			return -1;
		}
		if (isSequential()) {
			if (!readDone) {
				iostatus(FileConstants.ERROR_LOGIC_REWRITE_NOT_AFTER_READ);
				return -1;
			}
			return current;
		}
		long n = keyValue();
		if (!exists(n)) {
			iostatus(FileConstants.ERROR_INVALID_KEY_RANDOM_RECORD_MISSING);
			return -1;
		}
		return n;
	}

	public boolean rewrite(Variable fromVar, int mode, Numeric timeout) {
		synchronized (this) {
			long n = target(true);
			if (n < 0)
				return true;
			byte[] data = recordBytes(fromVar);
			if (data.length > maximum || data.length < minimum && dependingOn != null) {
				iostatus(FileConstants.ERROR_LOGIC_BOUNDARY);
				return true;
			}
			if (heldByOther(n))
				return true;
			int ok = writeSlot(n, data, PRESENT);
			readDone = false;
			iostatus(ok);
			return ok < 0;
		}
	}

	public boolean rewrite(Variable fromVar) {
		return rewrite(fromVar, 0, null);
	}

	public boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode,
			Numeric timeout) {
		return rewrite(fromVar, mode, timeout);
	}

	public synchronized boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar) {
		return rewrite(fromVar, 0, null);
	}

	public boolean delete(String format, Variable nullKeyMap, int mode, Numeric timeout) {
		synchronized (this) {
			long n = target(false);
			if (n < 0)
				return true;
			if (heldByOther(n))
				return true;
			int ok = writeSlot(n, null, EMPTY);
			readDone = false;
			iostatus(ok);
			return ok < 0;
		}
	}

	public synchronized boolean delete(String format, Variable nullKeyMap) {
		return delete(format, nullKeyMap, 0, null);
	}

	public synchronized boolean delete() {
		return delete(null, null, 0, null);
	}

	//------------------------------------------------------------------------------------------------
	// M I S C E L L A N E O U S
	//------------------------------------------------------------------------------------------------

	/** Relative files have no LINAGE. */
	@Override
	public synchronized Numeric getLinageCounter() {
		return null;
	}

	@Override
	public Object getObject() {
		return file == null ? null : file.getObject();
	}

	@Override
	public relFile clone() {
		throw new RuntimeException("Multi browser sessions not supported by this file type.");
	}

	@Override
	public String toString() {
		return "relFile[" + getFilename() + ", record " + maximum + ", access " + accessMode + "]";
	}
}
