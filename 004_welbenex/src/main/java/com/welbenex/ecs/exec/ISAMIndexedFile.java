/*
 * Adapts the abstract indexed-file operations of IndexedFile to an ISAMConnect backend. idx_init
 * builds three comma-separated parameter strings (physical, logical, key) from the record sizes,
 * blocking and key layout; idx_open then either creates the file from them or opens an existing
 * one and checks its header against the logical parameters. Reads, writes and rewrites copy the
 * record through the shared tempRecord buffer before calling the backend. After each backend call
 * a nonzero errno is stored in the I/O status as -errno-80000, which idx_mapStatusCode later turns
 * into a negated file status. Sequential reads keep beginning/end-of-file flags so that reading
 * past either end reports a status without another backend call.
 */
package com.welbenex.ecs.exec;

import static com.welbenex.ecs.exec.LogSetup.IS_LOGGING;
import static com.welbenex.ecs.exec.LogSetup.LOGGER;

public class ISAMIndexedFile extends IndexedFile {
	/**
	 * Prefixes each message with the class name and logs it at FINER; callers guard every call
	 * with IS_LOGGING so the string is not built when logging is off.
	 */
	public static final void debug(String text) {
		LOGGER.finer("ISAMIndexedFile: " + text);
	}
	// ISAM errno (index) to COBOL file status, negated by idx_mapStatusCode
	private static final int mapStatusTable[] = {
		0, 30, 39, 94, 48, 99, 98, 22, 23, 0,
		24, 93, 44, 0, 30, 35, 37, 30, 54, 30
	};

	/**
	 * Backend connection created in init; every idx_ method calls through it and reads getErrno()
	 * right after the call.
	 */
	protected ISAMConnect file = null;	

	/**
	 * Null until idx_open gets a handle, and set back to null only by a successful idx_close.
	 */
	protected ISAMConnect.IFilePtr fileHandle = null;
	/**
	 * Name last passed to idx_setFilename; the first call only records it, and a later, different
	 * name triggers a rename from it.
	 */
	protected String oldFilename = null;

	/**
	 * Built by idx_init and passed to i_make when the file is created; logical_params is also
	 * passed to every i_open.
	 */
	protected String physical_params = null;
	protected String logical_params = null;
	protected String key_params = null;

	/**
	 * True only when idx_open had to create the file, false when an existing file was opened.
	 */
	protected boolean isNewFile = false;

	/**
	 * Decoded from open-mode bits 1, 2 and 4 in idx_open and reported by the idx_is... queries.
	 */
	protected boolean readable = false;
	protected boolean writable = false;
	protected boolean extend = false;	
	protected boolean isOpen = false;

	/**
	 * Set when a sequential read hits errno 8, so the next read in the same direction reports -46
	 * without calling the backend; cleared by starts, rewrites, deletes, random writes and every
	 * sequential read call.
	 */
	protected boolean isAtBeginningOfFile = false;
	protected boolean isAtEndOfFile = false;
	
	/**
	 * Build the physical parameters of the file
	 */
	private void initPhysicalParams() {
		// The result has the form "blockSize, 0, 0, compression, encryption", with blockSize 0
		// when no block size qualifies.
		if (IS_LOGGING) debug("Called initPhysicalParams()");
		physical_params = "";
		int blockSize = 0;
		if (blockTo > 0) {
			if (isRecords) {
				// Blocking in records: with blockTo 4 and maximum 100 the product 400 exceeds 100,
				// so 400 is used; with blockTo 1 the product equals maximum and blockSize stays 0.
				if (blockTo * maximum > maximum) {
					// only set as build info blockSize if 
					// product is larger than maxRecSize
					blockSize = blockTo * maximum;
				}
			} else {
				// Blocking in characters: blockTo 512 with maximum 100 gives 512, while blockTo 80
				// leaves blockSize at 0.
				if (blockTo > maximum) {
					// if greater than maxRecSize, set block size
					blockSize = blockTo;
				}
			}
		}
		if (blockSize > 0) {
			physical_params += String.valueOf(blockSize) + ", 0, 0, ";
		}
		else physical_params += String.valueOf(0) + ", 0, 0, ";
		
		// A global COMPRESS_FACTOR parameter overrides the declared dataCompression; a value that
		// does not parse throws, is swallowed, and leaves the declared factor in place.
		int compressionFactor = dataCompression;
		try {
			String compressFactorString = RuntimeEnvironment.getGlobalParameter("COMPRESS_FACTOR");
			if (compressFactorString != null) {
				compressionFactor = Integer.valueOf(compressFactorString);
			}
		} catch (Throwable th) {
		}
		// Example: block size 400, compression 0 and encryption on give "400, 0, 0, 0, 1".
		physical_params += "" + compressionFactor + ", " + (dataEncryption ? "1" : "0");
		
		if (IS_LOGGING) debug("physical_params=" + physical_params);
	}

	private void initLogicalParams() {
		if (IS_LOGGING) debug("Called initLogicalParams()");
		// The result is "max, min, numberOfKeys", with a nonpositive max or min written as 1; for
		// example maximum 100, minimum 0 and 2 keys give "100, 1, 2". checkLogicalParams parses
		// this same layout back from an existing file's header.
		logical_params = "";
		if (maximum > 0) {
			logical_params += String.valueOf(maximum) + ", ";
		}
		else {
			logical_params += String.valueOf(1) + ", ";
		}
		if (minimum > 0) {
			logical_params += String.valueOf(minimum) + ", ";
		}
		else {
			logical_params += String.valueOf(1) + ", ";
		}
		logical_params += String.valueOf(numberOfKeys);
		if (IS_LOGGING) debug("logical_params=" + logical_params);
	}

	/**
	 * Set the keys as attributes of the file
	 */
	private void initKeyParams() {
		if (IS_LOGGING) debug("Called initKeyParams()");
		// Each key contributes its segment count, a duplicates flag (1 or 0), then a length and
		// offset per segment, and keys are joined by ", ". A plain 8-byte key at offset 0 without
		// duplicates gives "1, 0, 8, 0"; a two-part key of 4 bytes at offset 10 and 2 bytes at
		// offset 20 with duplicates gives "2, 1, 4, 10, 2, 20".
		key_params = "";
		// Segment offsets are made relative to the record by subtracting this base address from
		// each part's address.
		int masterRecordAddress = masterRecord.getAddress();
		for (int i=0;i<numberOfKeys;i++) {
			int numSegments = 1;
			Variable list[] = null;
			Variable v = keyArray[i];
			if (v instanceof VariableList) {
				list = ((VariableList)v).getList();
				numSegments = list.length;
			}
			key_params += String.valueOf(numSegments) + ", ";
			if (keyDuplicates[i]) key_params += "1, ";
			else key_params += "0, ";

			// A key that is not a VariableList is one segment, described by the precomputed
			// keyLength and keyOffsets entries.
			if (list == null) {
				key_params += String.valueOf(keyLength[i]) + ", " + String.valueOf(keyOffsets[i]);
			}
			else {
				for (int j=0;j<numSegments;j++) {
					if (list != null) v = list[j];
					key_params += String.valueOf(v.length()) + ", " 
						+ String.valueOf(v.getAddress() - masterRecordAddress);
					if (j < numSegments-1) key_params += ", ";
				}
			}
			if (i < numberOfKeys-1) key_params += ", ";
		}
		if (IS_LOGGING) debug("key_params=" + key_params);
	}

	/**
	 * Initialize method
	 */
	@Override
	public boolean init(boolean remote, String site, int port, String filename, int nkeys, Variable keys[],
			boolean keyDupes[], boolean opt, int initSize, Variable statusField, int modes, int blockFrom, int blockTo, boolean isRcds, int recFrom,
			int recTo, Variable dependingVar, int newModes, int keyCompress,
			int dataCompress, int idxFormat, boolean dataEncrypt) {
		// Creates the backend connection, then hands every argument unchanged to IndexedFile.init
		// and returns its result.
		file = new ISAMConnect();
		return super.init(remote, site, port, filename, nkeys, keys, keyDupes, opt, initSize, statusField,
				modes, blockFrom, blockTo, isRcds, recFrom, recTo,
				dependingVar, newModes, keyCompress, dataCompress, idxFormat,
				dataEncrypt);
	}

	/**
	 * Do a physical initialization of the file
	 */
	@Override
	boolean idx_init() {
		if (IS_LOGGING) debug("Called idx_init()");
		// Order matters: the filename is recorded and all three parameter strings are built before
		// i_init and before any create or open uses them.
		setIsAtEndOfFile(false);
		setIsAtBeginningOfFile(false);

		idx_setFilename(filename);
		initPhysicalParams();
		initLogicalParams();
		initKeyParams();

		// Scratch buffer shared by reads, writes and rewrites; its size of maximum bounds every
		// record copied through it.
		tempRecord = new byte[maximum];

		int result = file.i_init(masterRecord,keyArray,keyLength,keyDuplicates,keyOffsets,numberOfKeys);
		int errno = file.getErrno();
		if (errno != 0) {
			// Encodes the backend errno so idx_mapStatusCode can recognise it: errno 15 becomes
			// -80015.
			setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		if (IS_LOGGING) debug("After i_init, errno=" + errno + ", returnCode=" + returnCode);
		// A zero result from the backend means failure; the errno, if any, is already in the I/O
		// status.
		if (result == 0) return false;
		return true;
	}

	@Override
	boolean idx_setFilename(java.lang.String filename) {
		if (IS_LOGGING) debug("Called idx_setFilename(" + filename + ")");
		// Returns false before any backend call when no connection exists.
		if (file == null) return false;
		// The first name is only recorded; a later, different name renames the file on disk, and
		// oldFilename is updated only if that rename succeeds, so a failed rename keeps the old
		// name for the next attempt. The same name again does nothing.
		if (oldFilename == null) {
			oldFilename = filename;
			return true;
		}
		else if (!oldFilename.equals(filename)) {
			int result = file.i_rename(oldFilename,filename);
			int errno = file.getErrno();
			if (errno != 0) {
				setIOStatus(-errno-80000);
			}
			int returnCode = getPriorError();
			if (IS_LOGGING) debug("After i_rename, errno=" + errno + ", returnCode=" + returnCode);
			if (result == 0) return false;
			oldFilename = filename;
			return true;
		}
		return true;
	}

	@Override
	boolean idx_resetCache() {
		if (IS_LOGGING) debug("Called idx_resetCache()");
		// NOP
		return true;
	}
	
	@Override
	boolean idx_flushCache() {
		if (IS_LOGGING) debug("Called idx_flushCache()");
		// The result of i_sync is not examined; this method returns true and any failure shows
		// only in the I/O status.
		file.i_sync(1);
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		if (IS_LOGGING) debug("After i_sync, errno=" + errno + ", returnCode=" + returnCode);
		return true;
	}

	@Override
	int idx_mapStatusCode(int status) {
		// Only values at or below -80000 carry a backend errno; all other statuses pass through
		// unchanged. Examples: -80000 gives 0, -80007 gives -22 through the table, -80100 gives 0,
		// -80101 gives -2, and -80050 falls through to -30.
		if (status <= -80000) {
			status = -status - 80000;
			if (status == 0) return status;
			else if (status > 0 && status < 20) {
				return -mapStatusTable[status];
			}
			else if (status == 100) {
				return 0; 
			}
			else if (status == 101) { // DUP
				return -2; 
			}
			status = -30;
		}
		return status;
	}

	private int mapOpenMode(int mode) {
		// A mode of 0 passes through unchanged as the close value.
		if (mode == 0) return mode;	// close

		int aMode = 0;
		// The low three bits pick the direction: 3 becomes 0x2, 1 becomes 0x0, 2 becomes 0x1; the
		// 0x4 bit then overrides to 0x3, so mode 0x6 maps to 0x3.
		int openMode = mode&0x7;
		if (openMode == 0x3) aMode = 0x2;	// i-o
		else if (openMode == 0x1) aMode = 0x0;	// read
		else if (openMode == 0x2) aMode = 0x1;	// output
		if ((openMode&0x4) == 0x4) aMode = 0x3;	// extend

		// Lock options are looked at only when bit 0x20000 or 0x80000 is set; inside that, 0x40000
		// wins over 0x80000, and the remaining flags are OR-ed on top.
		if ((mode&0xa0000) != 0) {
			if ((mode&0x40000) == 0x40000) aMode |= 0x200;	// i_lock
			else if ((mode&0x80000) == 0x80000) aMode |= 0x100;	// i_protect
			
			if ((mode&0x8000) == 0x8000) aMode |= 0x600;	// no wait
			if (lockingMultiple()) aMode |= 0x10;	// manual multiple lock
			
			if ((mode&0x8000000) == 0x8000000) aMode |= 0x4000;	// delete flagged
		}

		return aMode;
	}

	private int mapStartMode(int mode) {
		// Maps start conditions 0, 1, 2, -2 and -1 to backend codes 0 to 4; any other value is
		// passed through unchanged.
		if (mode == 0) return 0;
		else if (mode == 1) return 1;
		else if (mode == 2) return 2;
		else if (mode == -2) return 3;
		else if (mode == -1) return 4;

		return mode;
	}

	private boolean checkLogicalParams(String text) {
		// Requires the header text to name the same maximum, minimum and key count as this file.
		// Example: "100, 10, 2" followed by a newline matches maximum 100, minimum 10 and 2 keys.
		// A field that fails to parse stays 0, so it matches only an expected 0.
		if (text == null) return false;
		if (IS_LOGGING) debug("text='" + text + "', max=" + maximum + ", min=" + minimum + ", numKeys=" + numberOfKeys);
		// remove cntl chars
		int len = text.length();
		while (len>0 && text.charAt(len-1) < ' ') len--;
		// Trailing characters below a space, such as a line end, are dropped so the last number
		// parses.
		if (len > 0) text = text.substring(0,len);
		// look at params
		int max = 0;
		int min = 0;
		int numKeys = 0;
		// With no comma the index is -1, substring throws, the exception is caught and max stays
		// 0.
		int index = text.indexOf(',');
		try {
			max = Integer.valueOf(text.substring(0,index));
		}
		catch (Exception e) {}
		if (IS_LOGGING) debug("max=" + max);
		if (max != maximum) return false;
		try {
			text = text.substring(index+1).trim();
		} catch (Exception e) {
			return false;
		}
		index = text.indexOf(',');
		if (IS_LOGGING) debug("text=" + text + ", index=" + index);
		try {
			min = Integer.valueOf(text.substring(0,index));
		}
		catch (Exception e) {}
		if (IS_LOGGING) debug("min=" + min);
		if (min != minimum) return false;
		try {
			text = text.substring(index+1).trim();
		} catch (Exception e) {
			return false;
		}
		try {
			numKeys = Integer.valueOf(text);
		}
		catch (Exception e) {}
		if (IS_LOGGING) debug("numKeys=" + numKeys);
		if (numKeys != numberOfKeys) return false;
		return true;
	}

	private boolean checkHeaderInformation() {
		if (IS_LOGGING) debug("Called checkHeaderInformation()");
		StringBuffer buf = new StringBuffer();
		// The header text from i_info is written into buf; a failing call returns false before any
		// comparison.
		int result = file.i_info(fileHandle,-1,buf);
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		if (IS_LOGGING) debug("errno=" + errno + ", returnCode=" + returnCode);
		if (result == 0) return false;
		String text = buf.toString();
		boolean flag = checkLogicalParams(text);
		if (IS_LOGGING) debug("checkLogicalParams(" + text + ") returned: " + flag + ", checkHeaderInformation returning...");
		return flag;
	}
	
	
	private boolean isAtEndOfFile() {
		return isAtEndOfFile;
	}
	
	private void setIsAtEndOfFile(boolean flag) {
		isAtEndOfFile = flag;
	}
	
	private boolean isAtBeginningOfFile() {
		return isAtBeginningOfFile;
	}
	
	private void setIsAtBeginningOfFile(boolean flag) {
		isAtBeginningOfFile = flag;
	}
	
	/**
	 * Create a new file
	 */
	private boolean idx_create() { 
		if (IS_LOGGING) debug("Called idx_create()");
		// Must run after idx_init, since it sends the three parameter strings built there.
		int result = file.i_make(filename,"Elastic COBOL",physical_params,logical_params,key_params,"");
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		if (IS_LOGGING) debug("errno=" + errno + ", returnCode=" + returnCode);
		if (result == 0) return false;
		// A freshly made file starts with the beginning-of-file flag set.
		setIsAtBeginningOfFile(true);
		if (IS_LOGGING) debug("Returning successful");
		return true;
	}

	/**
	 * Open the file
	 */
	@Override
	boolean idx_open(int mode) { // returns true if file is opened
		if (IS_LOGGING) debug("Called idx_open(" + mode + ")");
		int returnCode = 0;
		int errno = 0;

		// Open-mode bits: 1 read, 2 write, 4 extend, 8 optional.
		writable = (mode & 2) != 0;
		readable = (mode & 1) != 0;
		extend = (mode & 4) != 0;
		boolean optional = (mode & 8) != 0;

		if (IS_LOGGING) debug("isWritable? " + writable);
		if (IS_LOGGING) debug("isReadable? " + readable);
		if (IS_LOGGING) debug("isExtend? " + extend);
		if (IS_LOGGING) debug("isOptional? " + optional);
		// A write-only, non-extend open skips the existence check and goes straight to creating
		// the file.
		boolean shouldAlwaysCreate = !readable && writable && !extend;
		boolean optionalIsMissing = false;
		boolean fileIsMissing = false;
		if (IS_LOGGING) debug("Do we overwrite file no matter what? " + shouldAlwaysCreate);
		int aMode = mapOpenMode(mode);
		if (!shouldAlwaysCreate) {
			// Retries the open up to three times, with no delay, only while it fails with prior
			// error -93; a handle or any other error ends the loop.
			for (int i=0;i<3;i++) {
				if (IS_LOGGING) debug("Checking if file exists...");
				fileHandle = file.i_open(filename,aMode,logical_params);
				errno = file.getErrno();
				if (errno != 0) {
					setIOStatus(-errno-80000);
				}
				returnCode = getPriorError();
				if (fileHandle != null || (returnCode != -93)) break;
				if (IS_LOGGING) debug("File exists, but is locked.  Attempt #" + (i+1) + "/3, trying again...");
			}
			if (IS_LOGGING) debug("fileHandle=" + fileHandle + ", errno=" + errno + ", returnCode=" + returnCode);
			if (fileHandle != null) { 
				if (IS_LOGGING) debug("File exists, checking header info...");
				// An existing file whose header does not match this file's sizes or key count
				// makes the open fail.
				if (!checkHeaderInformation()) {
					if (IS_LOGGING) debug("Header does not match!");
					return false;
				}
				if (IS_LOGGING) debug("Header matches, existing file opened successfully.");
				isNewFile = false;
				isOpen = true;
				setIsAtEndOfFile(false);
				setIsAtBeginningOfFile(false);
				setIOStatus(0);
				return true;
			} else if (errno != 15) {
				return false; // must have another file error
			}
			fileIsMissing = true;
			if (IS_LOGGING) debug("File is missing, should we create it? ");
			if (!optional) {
				// Within this branch that condition always holds, so a missing file that is not
				// optional always fails with status -35.
				if (!writable || readable || extend) {
					if (IS_LOGGING) debug("No we should not, returning unsuccessfully...");
					setIOStatus(-35);
					return false; // file is missing and not optional
				}
			}
			else {
				optionalIsMissing = true;
			}
			if (IS_LOGGING) debug("Yes we should...");
		}

		if (IS_LOGGING) debug("Attempting to create file...");
		// Clears the status left by the failed open so it does not survive a successful create.
		setIOStatus(0);
		if (!idx_create()) {
			if (IS_LOGGING) debug("Could not create file");
			returnCode = getPriorError();
			// When the open was not write-only and creation fails with -93, the code waits 100 ms
			// and tries to open the file anyway; any other create failure ends the open.
			if (!shouldAlwaysCreate && returnCode == -93) {
				// locked, the file was probably just created by someone else
				try {Thread.sleep(100);} catch (Throwable t) {}
			}
			else {
				return false; // file could not be created
			}
		}
		if (IS_LOGGING) debug("Opening file...");
		fileHandle = file.i_open(filename,aMode,logical_params);
		errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
		returnCode = getPriorError();
		if (IS_LOGGING) debug("fileHandle=" + fileHandle + ", errno=" + errno + ", returnCode=" + returnCode);
		if (fileHandle == null) {
			if (IS_LOGGING) debug("Problem opening file!");
			return false; // could not get file handle
		}
		if (IS_LOGGING) debug("New file created and opened successfully.");
		isNewFile = true;
		isOpen = true;
		setIsAtEndOfFile(false);
		setIsAtBeginningOfFile(false);
		// An optional file that was missing and has just been created reports status -5.
		if (optionalIsMissing) {
			setIOStatus(-5);
		}
		else if (fileIsMissing) {
			setIOStatus(-8);
		}
		return true;
	}
	
	@Override
	boolean idx_close(int mode) {
		if (IS_LOGGING) debug("Called idx_close(" + mode + ")");
		// On failure the handle and isOpen are kept, so the file still counts as open. The mode
		// argument is not used.
		int result = file.i_close(fileHandle);
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		if (IS_LOGGING) debug("errno=" + errno + ", returnCode=" + returnCode);
		if (result == 0) return false;
		isOpen = false;
		fileHandle = null;
		if (IS_LOGGING) debug("file closed...");
		return true;
	}

	@Override
	boolean idx_start(int startCondition, Variable keyIs) {
		if (IS_LOGGING) debug("Called idx_start(" + startCondition + ", " + keyIs + ")");
		// A key with no known offset fails at once with status -23 and clears the file position
		// key.
		int keyOffset = findKeyOffset(keyIs);
		if (keyOffset < 0) {
			if (IS_LOGGING) debug("Could not find key offset!");
			fileMarkerKeyOffset = -1;
			int returnCode = -23;
			setIOStatus(-23);
			return isInvalidKey(returnCode);
		}
		int aMode = mapStartMode(startCondition);
		if (IS_LOGGING) debug("aMode=" + aMode);
		// Flushes the record so the key value placed in it by the program is in memory before its
		// bytes are sent.
		masterRecord.flushToMemory();
		// The whole record is sent; the backend uses keyIs.length() bytes at keyOffset as the key.
		int result = file.i_start(fileHandle,
			masterRecord.getMemory().getBytes(
				masterRecord.getAddress(),
				masterRecord.length()),
			0,
			masterRecord.length(),
			keyOffset,
			keyIs.length(),
			aMode);
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		if (IS_LOGGING) debug("errno=" + errno + ", returnCode=" + returnCode);
		// Returns false on success; on failure it returns what isInvalidKey reports for the
		// status.
		if (result == 0) {
			if (IS_LOGGING) debug("start unsuccessful...");
			fileMarkerKeyOffset = -1;
			return isInvalidKey(returnCode);
		} else {
			if (IS_LOGGING) debug("start successful...");
			lastWasAStart = true;
			setIsAtEndOfFile(false);
			setIsAtBeginningOfFile(false);
			fileMarkerKeyOffset = keyOffset;
			lastAccessError = 0;
			return false;
		}
	}
	
	private byte[] tempRecord;
	
	@Override
	int idx_readData(Variable keyIs, int keyOffset, byte[] buffer, int mode, double waitSeconds) {		
		if (IS_LOGGING) debug("Called idx_readData(" + keyIs + ", " + keyOffset + ", " + mode + ", " + waitSeconds + ")");
		// records are read into tempRecord and then copied into the buffer
		int length = 0;
		// Locking applies under automatic locking unless bit 0x400000 is set, or under manual
		// locking when bit 0x1000000 is set. F_NO_LOCK is set to -1 only when locking applies and
		// bit 0x200000 is set, and is reset to 0 otherwise so an earlier setting does not carry
		// over.
		boolean locking = (lockingAutomatic() && (((mode&0x400000) == 0)))
				|| (lockingManual() && ((mode&0x1000000) != 0));
		boolean withNoLock = (mode&0x200000) != 0;
		if (locking && (withNoLock)) {
			file.setF_NO_LOCK(-1);
		}
		else file.setF_NO_LOCK(0);
		if (isSequential()) {
			if (seqDirection >= 0) {
				// must check for EOF first
				if (isAtEndOfFile()) {
					lastWasARead = false;
					lastAccessError = 0;
					int returnCode = -46;
					setIOStatus(-46);
					readDataResult = isInvalidKey(returnCode);
					return 0;
				}
				if (IS_LOGGING) debug("Calling readNext...");
				// The current record is copied into tempRecord before the call, so the backend
				// gets its present contents along with room for the result.
				masterRecord.flushToMemory();
				masterRecord.getMemory().copy(
					masterRecord.getAddress(),
					tempRecord,0,masterRecord.length());
				length = file.i_next(fileHandle,tempRecord,0,tempRecord.length);
			}
			else {
				// must check for BOF
				if (isAtBeginningOfFile()) {
					lastWasARead = false;
					lastAccessError = 0;
					int returnCode = -46;
					setIOStatus(-46);
					readDataResult = isInvalidKey(returnCode);
					return 0;
				}
				if (IS_LOGGING) debug("Calling readPrevious...");
				masterRecord.flushToMemory();
				masterRecord.getMemory().copy(
					masterRecord.getAddress(),
					tempRecord,0,masterRecord.length());
				length = file.i_previous(fileHandle,tempRecord,0,tempRecord.length);
			}
		}
		else {
			if (IS_LOGGING) debug("Calling read...");
			masterRecord.flushToMemory();
			masterRecord.getMemory().copy(
				masterRecord.getAddress(),
				tempRecord,0,masterRecord.length());
			length = file.i_read(fileHandle,tempRecord,0,tempRecord.length,keyOffset);
		}
		// Any sequential read clears both flags; the errno 8 branch below sets one again.
		if (isSequential()) {
			setIsAtEndOfFile(false);
			setIsAtBeginningOfFile(false);
		}
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		if (IS_LOGGING) debug("errno=" + errno + ", returnCode=" + returnCode + ", length read=" + length);
		if (length <= 0) {
			if (IS_LOGGING) debug("length read was less than or equal to zero!");
			// Errno 8 in sequential mode is end of file: status -10, the flag for the read
			// direction is set, readDataResult is true and 0 bytes are returned.
			if (errno == 8 && isSequential()) {
				if (IS_LOGGING) debug("returning EOF status, lastAccessError=" + lastAccessError + ", lastWasARead=" + lastWasARead);
				lastAccessError = 0;
				lastWasARead = true;
				lastWasAStart = false;
				if (seqDirection >= 0) {
					setIsAtEndOfFile(true);
				}
				else {
					setIsAtBeginningOfFile(true);
				}
				setIOStatus(-10);
				readDataResult = true;
				return 0; // EOF
			} else if (errno == 9) {
				if (isSequential()) {
					lastWasARead = false;
					lastAccessError = 0;
					returnCode = -46;
					setIOStatus(-46);
					readDataResult = isInvalidKey(returnCode);
					return 0;
				}
				else {
					if (IS_LOGGING) debug("returning Invalid Key status");
					setIOStatus(-23); // 23 not found
					readDataResult = true;
					return 0;
				}
			} else {
				fileMarkerKeyOffset = -1;
				readDataResult = isInvalidKey(returnCode);
				if (IS_LOGGING) debug("Returning, isInvalidKey=" + readDataResult);
				return 0;
			}
		}
		fileMarkerKeyOffset = keyOffset;
		lastWasAStart = false;
		// Example with minimum 20 and maximum 100: a 120-byte record gives status -4 and is cut to
		// 100 bytes before copying, while a 10-byte record gives -4 but all 10 bytes are kept.
		if (length > maximum) {
			if (IS_LOGGING) debug("Length > maximum, setting OK_LEN_MISMATCH status");
			returnCode = -4;
			setIOStatus(-4);
			length = maximum;
		}
		if (length < minimum) {
			if (IS_LOGGING) debug("Length < minimum, setting OK_LEN_MISMATCH status");
			returnCode = -4;
			setIOStatus(-4);
		}
		lastAccessError = 0;
		lastWasARead = true;
		//copy data to buffer, setting dependingOn
		if (dependingOn != null) dependingOn.move(length);
		System.arraycopy(tempRecord,0,buffer,0,length);
		readDataResult = false;
		return length;
	}

	@Override
	boolean idx_write(Variable writeRecord, int mode, double waitSeconds) {
		if (IS_LOGGING) debug("Called idx_write(" + writeRecord + ", " + mode + ", " + waitSeconds + ")");
		boolean locking = (lockingAutomatic() && (((mode&0x400000) == 0)))
				|| (lockingManual() && ((mode&0x1000000) != 0));
		boolean withNoLock = (mode&0x200000) != 0;
		if (locking && (withNoLock)) {
			file.setF_NO_LOCK(-1);
		}
		else file.setF_NO_LOCK(0);
		int length = 0;
		// The length comes from the DEPENDING ON item if there is one and is clamped to
		// minimum..maximum: with minimum 20 and maximum 100, 150 becomes 100 and 5 becomes 20.
		if (dependingOn != null) length = dependingOn.toInt();
		else length = writeRecord.length();
		if (length > maximum) length = maximum;
		else if (length < minimum) length = minimum;
		writeRecord.flushToMemory();
		writeRecord.getMemory().copy(writeRecord.getAddress(), tempRecord, 0, length);
		int result = file.i_write(fileHandle,tempRecord,0,tempRecord.length,length);
		int errno = file.getErrno();
		if (errno != 0) {
			// Errno 7 during sequential access returns status -21 at once.
			if (errno == 7 && isSequential()) {
				int returnCode = -21;
				setIOStatus(-21);
				return isInvalidKey(returnCode);
			}
			else setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		if (IS_LOGGING) debug("errno=" + errno + ", returnCode=" + returnCode);
		// Only random-access writes clear the position flags; sequential writes leave them.
		if (!isSequential()) {
			setIsAtEndOfFile(false);
			setIsAtBeginningOfFile(false);
		}
		if (result == 0) {
			// On failure lastAccessError is cleared only when the status still counts as OK.
			if (isOK()) {
				lastAccessError = 0;
			}
			return isInvalidKey(returnCode);
		}
		else {
			if (IS_LOGGING) debug("Returning successfully from write...");
			// clear the lastAccessError
			lastAccessError = 0;
			return false;
		}
	}

	@Override
	boolean idx_rewrite(Variable rewriteRecord, int mode, double waitSeconds) {
		if (IS_LOGGING) debug("Called idx_rewrite(" + rewriteRecord + ", " + mode + ", " + waitSeconds + ")");
		boolean locking = (lockingAutomatic() && (((mode&0x400000) == 0)))
				|| (lockingManual() && ((mode&0x1000000) != 0));
		boolean withNoLock = (mode&0x200000) != 0;
		if (locking && (withNoLock)) {
			file.setF_NO_LOCK(-1);
		}
		else file.setF_NO_LOCK(0);
		// In sequential mode the primary key held in tempRecord from the last read must equal the
		// current primary key; on a mismatch -22 is returned without calling the backend.
		if (isSequential()) { // look for duplicates
			Variable myKey = keyArray[0]; // primary key is always first key
			Variable tempKey = getKeyFromBytes(0,tempRecord);
			if (tempKey != null && (tempKey.compare(myKey,true) != 0)) {
				// duplicate found, return invalid key status
				lastWasARead = false;
				lastWasAStart = false;
				if (IS_LOGGING) debug("Found invalid write duplicate for primary key, returning error status");
				int returnCode = -22;
				setIOStatus(-22);
				return isInvalidKey(returnCode);
			}
		}
		int length = 0;
		// Same length rule as idx_write: the DEPENDING ON value or record length, clamped to
		// minimum..maximum.
		if (dependingOn != null) length = dependingOn.toInt();
		else length = rewriteRecord.length();
		if (length > maximum) length = maximum;
		else if (length < minimum) length = minimum;
		rewriteRecord.flushToMemory();
		rewriteRecord.getMemory().copy(rewriteRecord.getAddress(), tempRecord, 0, length);
		int result = file.i_rewrite(fileHandle,tempRecord,0,tempRecord.length,length);
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		if (IS_LOGGING) debug("errno=" + errno + ", returnCode=" + returnCode);
		if (IS_LOGGING) debug("isAtEndOfFile? " + isAtEndOfFile());
		// Position flags and the last-read and last-start markers are cleared whether or not the
		// rewrite succeeded.
		setIsAtEndOfFile(false);
		setIsAtBeginningOfFile(false);
		lastWasARead = false;
		lastWasAStart = false;
		if (result == 0) {
			if (isOK()) {
				lastAccessError = 0;
			}
			return isInvalidKey(returnCode);
		}
		else {
			if (IS_LOGGING) debug("Returning successfully from rewrite...");
			// cancel the lastAccessError in case there
			// was a bad WRITE prior to this REWRITE
			lastAccessError = 0;
			return false;
		}
	}

	@Override
	boolean idx_delete(int mode, double waitSeconds) {
		if (IS_LOGGING) debug("Called idx_delete(" + mode + ", " + waitSeconds + ")");
		boolean locking = (lockingAutomatic() && (((mode&0x400000) == 0)))
				|| (lockingManual() && ((mode&0x1000000) != 0));
		boolean withNoLock = (mode&0x200000) != 0;
		if (locking && (withNoLock)) {
			file.setF_NO_LOCK(-1);
		}
		else file.setF_NO_LOCK(0);
		masterRecord.flushToMemory();
		// Sends the current master record bytes to the backend as the record to delete.
		int result = file.i_delete(fileHandle,
			masterRecord.getMemory().getBytes(
				masterRecord.getAddress(),
				masterRecord.length()),
			0,
			masterRecord.length());
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
		int returnCode = getPriorError();
		setIsAtEndOfFile(false);
		setIsAtBeginningOfFile(false);
		if (IS_LOGGING) debug("errno=" + errno + ", returnCode=" + returnCode);
		if (result == 0) {
			if (isOK()) {
				lastAccessError = 0;
			}
			return isInvalidKey(returnCode);
		}
		else if (IS_LOGGING) debug("Returning successfully from delete...");
		// clear the lastAccessError
		lastAccessError = 0;
		return false;
	}

	@Override
	void idx_unlock() {
		// Any failure shows only in the I/O status, since nothing is returned.
		file.i_unlock(fileHandle);
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
		}
	}
	
	@Override
	void idx_exclusive() {
		// NOP
	}

	@Override
	void idx_exclusiveConditionally() {
		// NOP
	}
	
	@Override
	void idx_unexclusive() {
		// NOP
	}	
	
	@Override
	boolean idx_isOpen() {
		return isOpen;
	}
	
	@Override
	boolean idx_isInput() {
		// Each query reads the flags recorded by the last idx_open; extend is kept apart, so an
		// extend open is neither input nor output here.
		return readable && !writable;
	}

	@Override
	boolean idx_isOutput() {
		return writable && !readable;
	}

	@Override
	boolean idx_isIO() {
		return readable && writable;
	}

	@Override
	boolean idx_isExtend() {
		return extend;
	}

	@Override
	boolean idx_isWritable() {
		return writable;
	}

	@Override
	boolean idx_isReadable() {
		return readable;
	}

	@Override
	boolean idx_isNewFile() {
		return isNewFile;
	}
	
	@Override
	boolean idx_deleteFile() {
		// Removes the file by name; on failure the errno is encoded into the status as elsewhere.
		int result = file.i_remove(filename);
		if (result == 0) {
			setIOStatus(-file.getErrno()-80000);
			return false;
		}
		return true;
	}
	
	@Override
	public boolean supportsTransactions() {
		return true;
	}
		
	@Override
	public boolean begin() {
		// Fails when the file is not open; on a backend error it returns isOK() for the encoded
		// status instead of a plain false.
		if (!isOpen()) {
			return false;
		}
		file.i_begin(fileHandle);
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
			return isOK();
		}
		return true;
	}
	
	@Override
	public boolean recover() {
		if (!isOpen()) {
			return false;
		}
		// Unlike the other transaction calls, i_recover takes no file handle.
		file.i_recover();
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
			return isOK();
		}
		return true;
	}
	
	@Override
	public boolean rollback() {
		if (!isOpen()) {
			return false;
		}
		file.i_rollback(fileHandle,0);
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
			return isOK();
		}
		return true;
	}
	
	@Override
	public boolean commit() {
		if (!isOpen()) {
			return false;
		}
		file.i_commit(fileHandle,0);
		int errno = file.getErrno();
		if (errno != 0) {
			setIOStatus(-errno-80000);
			return isOK();
		}
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the file if still open, then shuts the connection down; every throwable is
		// swallowed so super.finalize always runs.
		try {
			if (file != null) {
				if (isOpen) {
					idx_close(0);
				}
				file.i_exit();
			}
		} catch (Throwable th) {} // just in case
		super.finalize();
	}
	
}
