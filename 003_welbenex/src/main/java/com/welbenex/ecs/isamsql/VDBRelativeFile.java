package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.relFile;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * RELATIVE (RRDS) file organization kept in a SQL table through a VDB object.
 * 
 * The relative record number is the single key of the file, kept in the
 * "rel" column. All file verbs are passed on to the VDB object.
 */
public class VDBRelativeFile extends relFile {
	// the VDB object for this instance of the file
	VDB vdb = null;

	// non-null if this is an EXTERNAL file
	private VDBRelativeFile externalFile = null;

	/** Creates a new instance of VDBRelativeFile */
	public VDBRelativeFile() {
		super();
		vdb = new VDB("VDBRelativeFile");
	}

	/**
	 * Copy constructor due to the clone
	 */
	public VDBRelativeFile(VDBRelativeFile cpy) {
		// The VDB is copied, while the external file and file references are shared with the
		// source.
		vdb = new VDB(cpy.vdb);
		externalFile = cpy.externalFile;
		file = cpy.file;
	}

	@Override
	public VDBRelativeFile clone() {
		return new VDBRelativeFile(this);
	}

	/**
	 * String output that shows the file's setup and all its fields.
	 */
	@Override
	public String toString() {
		try {
			String linesep = System.getProperty("line.separator");
			if (linesep == null) {
				linesep = "\n";
			}
			StringBuffer result = new StringBuffer();
			result.append("VDBRelativeFile instance").append(linesep);
			result.append("PROTOCOL IS VDB (RRDS)").append(linesep);
			result.append("ORGANIZATION IS RELATIVE").append(linesep);
			result.append(vdb.toString());
			if (file != null) {
				result.append("ASSIGN TO \"").append(getFilename()).append("\"").append(linesep);
			}
			result.append((externalFile != null ? "" : "NOT-") + "EXTERNAL").append(linesep);
			return result.toString();
		} catch (RuntimeException t) {
			return "NUMBERED FILE";
		}
	}

	/**
	 * The extra modes argument is ignored.
	 */
	@Override
	public synchronized relFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn, int newModes) {
		return declare(optional, filenameVariable, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo,
				isRecords, recordFrom, recordTo, dependingOn);
	}

	/**
	 * Keeps the filename Variable in the VDB, then declares the file with the
	 * Variable's String value.
	 */
	@Override
	public synchronized relFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn) {
		// The Variable is kept so the VDB can see the name it holds, not just the String captured
		// here.
		vdb.filenameVariable = filenameVariable;
		String assignTo = filenameVariable.toString();
		return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords,
				recordFrom, recordTo, dependingOn);
	}

	/**
	 * The extra modes argument is ignored.
	 */
	@Override
	public synchronized relFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn, int newModes) {
		return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords,
				recordFrom, recordTo, dependingOn);
	}

	@Override
	public synchronized relFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(": Assign To:" + assignTo);
		}
		vdb.fileType = VDB.FILETYPE.RELATIVE;
		vdb.optional = optional;
		//
		// 1-time processing of the file's ASSIGN TO
		//
		if (assignTo != null && vdb.assignTo == null) {
			vdb.assignTo = aliasFilename(assignTo, true);
		}
		// Both vdb and this file keep the file status.
		vdb.fileStatus = fileStatus;
		this.fileStatus = fileStatus;

		// The access mode codes are 1 SEQUENTIAL, 2 RANDOM and 4 DYNAMIC; any other value becomes
		// UNKNOWN, and START later rejects it with -90.
		if (accessMode == FileConstants.SEQUENTIAL) {
			vdb.accessMode = VDB.ACCESSMODE.SEQUENTIAL;
		} else if (accessMode == FileConstants.RANDOM) {
			vdb.accessMode = VDB.ACCESSMODE.RANDOM;
		} else if (accessMode == FileConstants.DYNAMIC) {
			vdb.accessMode = VDB.ACCESSMODE.DYNAMIC;
		} else {
			vdb.accessMode = VDB.ACCESSMODE.UNKNOWN;
		}

		vdb.primaryKeyColumn = "rel";
		// A relative file has one key, the record number in column "rel", and it is always unique.
		vdb.isKeyDuplicates[0] = false; // key does not allow duplicates for
										// RelativeFiles
		vdb.blockFrom = blockFrom;
		vdb.blockTo = blockTo;
		vdb.isRecords = isRecords; // determined by BLOCK or RECORD clause
									// in program
		vdb.recordFrom = recordFrom;
		vdb.recordTo = recordTo;
		vdb.dependingOn = dependingOn;

		// the RELATIVE KEY, if one with a size was given
		if (recordKey != null && recordKey.getSize() > 0) {
			vdb.keyArray[0] = recordKey;
		} else {
			vdb.keyArray[0] = null;
		}
		vdb.numberOfKeys = 1;
		vdb.keyNameArray[0] = "rel";
		return this;
	}

	/**
	 * Set until open() has run endDeclare() for this file.
	 */
	public boolean forgottenEndDeclare = true; // Must call endDeclare at least
												// once.

	/**
	 * Must be invoked after declare(...) and before any I-O. Sets the file
	 * status to -92 if the VDB file cannot be initialized.
	 * 
	 * @return this file
	 */
	@Override
	public synchronized relFile endDeclare() {
		// Keys are sorted and the filtered filename is worked out before initFile(), which relies
		// on both.
		vdb.sortKeys();
		vdb.filteredFilename = vdb.getFilteredFilename();
		// On a failed init the file reference is dropped and the status gets -92, so callers see
		// the error through the status rather than an exception.
		if (!vdb.initFile()) {
			file = null;
			if (vdb.fileStatus != null) {
				vdb.fileStatus.move(-92);
			}
		}
		return this;
	}

	/**
	 * Last file I/O status. Usually follows an I/O verb. Determines whether or
	 * not file I/O succeeded.
	 * 
	 * @return true if the prior error code lies between -10 and 10, exclusive
	 */
	@Override
	public synchronized boolean isOK() {
		int priorErrorCode = vdb.getPriorError();
		// Codes from -9 to 9 count as success; for example 10 or -10 (at end) is not OK.
		return priorErrorCode > -10 && priorErrorCode < 10;
	}

	/**
	 * If an outside entity, such as a transaction processing monitor, wants to
	 * explicitly specify and control a database connection, it can use this
	 * method to hand it to the VDB.
	 * 
	 * @param sqlConnection
	 *            is the outside supplied connection; a non-null value marks
	 *            the connection as controlled from outside.
	 */
	public void setConnection(Connection sqlConnection) {
		String func = ".setConnection()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.fine(VDB.PGM + func + ": Setting existing " + VDB.toString(sqlConnection));
		}
		// A null connection clears the outside control flag, so the VDB manages its own connection
		// again.
		vdb.conn = sqlConnection;
		vdb.ETPcontrolledConnection = (sqlConnection != null);
	}

	/**
	 * Passes the swap of the older Variable for the newer one on to the VDB.
	 */
	public void swap(Variable older, Variable newer) {
		vdb.swap(older, newer);
	}

	/**
	 * Opens the VDB RRDS.
	 * 
	 */
	@Override
	public synchronized boolean open(int mode) {
		// endDeclare() runs at most once, on the first open, even if the caller never called it;
		// the flag is cleared before the call, so a failed init is not retried.
		if (forgottenEndDeclare) { // should have been called in the declare
									// process
			forgottenEndDeclare = false;
			endDeclare();
		}
		String func = ".open()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		return vdb.open(mode);
	}

	/**
	 * Opens the file with a timeout in seconds.
	 * 
	 * @param mode
	 *            defines the type of file OPEN requested.
	 * @param timeout
	 *            is seconds to wait.
	 * @return whatever the VDB open returns
	 */
	@Override
	public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) {
		String func = ".openTimeoutSeconds()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		return vdb.openTimeoutSeconds(mode, timeout);
	}

	/**
	 * Opens the file with a timeout measured in retries.
	 * 
	 * @param mode
	 *            defines the type of file OPEN requested.
	 * @param timeout
	 *            is how many times to retry on a timeout error
	 * @return whatever the VDB open returns
	 */
	@Override
	public synchronized boolean openTimeoutRetries(int mode, Numeric timeout) {
		String func = ".openTimeoutRetries()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		return vdb.openTimeoutRetries(mode, timeout);
	}

	/**
	 * Opens the file with the VDB's retry handling.
	 * 
	 * @param mode
	 *            defines the type of file OPEN requested.
	 * @return whatever the VDB open returns
	 */
	@Override
	public synchronized boolean openTimeoutRetries(int mode) {
		String func = ".openTimeoutRetries()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		return vdb.openTimeoutRetries(mode);
	}

	/**
	 * close the file with mode 0
	 */
	@Override
	public synchronized boolean close() {
		return close(0);
	}

	/**
	 * Closes the file through the VDB with the given mode.
	 */
	@Override
	public synchronized boolean close(int mode) {
		String func = ".close()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		return vdb.close(mode);
	}

	/**
	 * Deletes the file through the VDB.
	 * 
	 * @return whatever the VDB delete returns
	 */
	@Override
	public boolean deleteFile() {
		String func = ".deleteFile()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		return vdb.deleteFile();
	}

	/**
	 * format and null key map are ignored
	 */
	@Override
	public synchronized boolean start(String format, Variable nullKeyMap, int mode, int keyOffset) {
		return start(mode, keyOffset);
	}

	/**
	 * format and null key map are ignored
	 */
	@Override
	public synchronized boolean start(String format, Variable nullKeyMap, int mode, Variable currentKey) {
		return start(mode, currentKey);
	}

	/**
	 * START on the RELATIVE KEY; a relative file has that one key, so the key number is not used.
	 */
	public synchronized boolean start(int mode, int keyOffset) {
		return start(mode, vdb.keyArray[0]);
	}

	/**
	 * START on the RELATIVE KEY.
	 */
	public synchronized boolean start(int mode) {
		return start(mode, vdb.keyArray[0]);
	}

	@Override
	public synchronized boolean start(int mode, Variable currentKey) {
		String func = ".start()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		// START needs OPEN INPUT or I-O; otherwise status -47, error read state and true for
		// error.
		if (vdb != null
				&& (vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			// allowed
		} else {
			vdb.setIOStatus(-47);
			vdb.readState = VDB.READSTATE.ERROR;
			return true;
		}
		if (vdb.accessMode == VDB.ACCESSMODE.SEQUENTIAL
				|| vdb.accessMode == VDB.ACCESSMODE.DYNAMIC) {
			// allowed
		} else {
			vdb.setIOStatus(-90);
			VDB.Logit("file status=" + (vdb.fileStatus == null ? "ERROR_OTHER"
					: vdb.fileStatus.toText()) + ": ERROR! ACCESS MODE must be SEQUENTIAL or DYNAMIC.",
					".start()");
			vdb.readState = VDB.READSTATE.ERROR;
			return true;
		}
		// Any browse still open is ended first so its result set is released before a new one is
		// positioned.
		end();
		// Returns below -10 or less are errors; anything above -10 goes on to fetch the first
		// record so the browse is positioned on it.
		int rc = vdb.startNextPrev(currentKey, mode);
		if (rc > -10) {
			rc = vdb.advanceAndRetrieveData(true);
			// Only 0 and -23 (record not found) pass through; any other non-error status from the
			// fetch is replaced by 0 and stored as the file status.
			if (rc != 0 && rc != -23 && rc > -10) { // any other non-error status counts as success
										// for START
				rc = 0;
				vdb.setIOStatus(rc);
			}
		}
		// status of the vdb fileIO.
		boolean b = rc <= -10;
		// Browsing is set only when START succeeded, so later reads keep the result set open
		// instead of closing it after one record.
		if (!b) {
			vdb.browsing = true;
		}
		return b;
	}

	@Override
	public synchronized boolean start(String format, Variable nullKeyMap, int mode) {
		return start(mode);
	}

	/**
	 * format and null key map are ignored
	 */
	@Override
	public synchronized boolean start(String format, Variable nullKeyMap, Variable currentKey) {
		return start(currentKey);
	}

	/**
	 * Finds and positions the record pointer.
	 */
	@Override
	public synchronized boolean start(Variable currentKey) {
		try {
			// This START uses mode 0; any Throwable becomes a COBOL runtime error and the call
			// reports failure.
			return start(0, currentKey);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file START.", t);
			return true;
		}
	}

	/**
	 * Ends a browse begun by start() and closes its result set.
	 */
	public synchronized boolean end() {
		String func = ".end()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		// With the file not open for reading, end() reports -47 and true instead of just clearing
		// the browse.
		if (vdb != null
				&& (vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			// fine
		} else {
			vdb.setIOStatus(-47);
			vdb.readState = VDB.READSTATE.ERROR;
			return true;
		}
		vdb.browsing = false;
		vdb.closeResultSet(); // sooner than later to release resources
		return false;
	}

	@Override
	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar,
			Variable keyIs, int mode, Numeric timeout) {
		return read(intoVar, keyIs, mode, timeout);
	}

	/**
	 * READ of the record with the given key; without a key it reads the next
	 * record, unless access is RANDOM.
	 * 
	 * @param intoVar
	 *            data
	 * @param keyIs
	 *            the relative key to read
	 * @param mode
	 *            read mode in the bits above the low byte
	 * @param timeout
	 * @return true on error
	 */
	private boolean read(Variable intoVar, Variable keyIs, int mode, Numeric timeout) {
		String func = ".read()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		if (vdb != null
				&& (vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			// fine
		} else {
			vdb.setIOStatus(-47);
			vdb.readState = VDB.READSTATE.ERROR;
			return true;
		}
		// With no key the READ becomes READ NEXT, which is not allowed when access is RANDOM; that
		// case sets status -47 and returns true for error.
		if (keyIs == null) {
			if (vdb.accessMode == VDB.ACCESSMODE.RANDOM) {
				vdb.readState = VDB.READSTATE.ERROR;
				vdb.setIOStatus(-47);
				VDB.LogAndThrowException(VDB.PGM + func + ": READ KEY required for Random Access mode.", false);
				return true;
			}
			return readNext(intoVar, mode, null);
		}
		// The bits above the low byte carry the read mode; for example mode 0x0301 gives readMode
		// 3 and leaves 1 in the low byte.
		vdb.readMode = mode >> 8;
		mode &= 0x00FF; // get rid of read mode
		// After masking with 0x00FF the mode can never equal 2097152, and both branches set 0, so
		// the key read always goes to startNextPrev with mode 0.
		if (mode == 2097152) {
			mode = 0;
		} else {
			mode = 0;
		}
		int rc = vdb.startNextPrev(keyIs, mode);
		if (rc > -10) {
			rc = vdb.advanceAndRetrieveData(true);
		}
		if (rc <= -10) {
			return true;
		}
		vdb.updateIntoVarAndLen(intoVar);
		vdb.updateDeclaredKeys(keyIs);
		vdb.readState = VDB.READSTATE.READRAND;
		// The result set stays open for read mode 3 or while a browse is active; otherwise it is
		// closed after the single keyed read.
		if (vdb.readMode != 3 && !vdb.browsing) {
			vdb.closeResultSet();
		}
		return false;
	}

	/**
	 * relative files read(...) works differently depending on access mode
	 */
	@Override
	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode,
			Numeric timeout) {
		// SEQUENTIAL access always reads the next record; RANDOM and DYNAMIC read by the declared
		// key.
		if (vdb.accessMode == VDB.ACCESSMODE.SEQUENTIAL) {
			return readNext(intoVar, mode, timeout);
		} else {
			// random or dynamic.
			return read(intoVar, mode, timeout);
		}
	}

	/**
	 * random or dynamic read with the declared relative key
	 * 
	 * @param intoVar
	 *            data
	 * @param mode
	 * @param timeout
	 * @return true on error
	 */
	@Override
	public synchronized boolean read(Variable intoVar, int mode, Numeric timeout) {
		// The declared RELATIVE KEY; declare() leaves it null when the key was missing or had size
		// 0, so the read then falls back to READ NEXT.
		Variable key = vdb.keyArray[0];
		return read(intoVar, key, mode, timeout);
	}

	@Override
	public synchronized boolean read(Variable intoVar) {
		return read(intoVar, 0, null);
	}

	@Override
	public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar,
			int mode, Numeric timeout) {
		return readNext(intoVar, mode, timeout);
	}

	/**
	 * Just move to the NEXT record and read it.
	 * 
	 * @param intoVar
	 *            data
	 * @param mode
	 * @param timeout
	 * @return true on error
	 */
	@Override
	public synchronized boolean readNext(Variable intoVar, int mode, Numeric timeout) {
		String func = ".readNext()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		if (vdb != null
				&& (vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			// fine
		} else {
			vdb.setIOStatus(-47);
			vdb.readState = VDB.READSTATE.ERROR;
			VDB.Logit("file status=" + (vdb.fileStatus == null ? "ERROR_LOGIC_READ_NOT_INPUT"
					: vdb.fileStatus.toText()) + "ERROR! READ NEXT requires file be OPENed as INPUT or IO.",
					".readNext()");
			return true;
		}
		vdb.readMode = mode >> 8;
		mode &= 0x00FF; // get rid of read mode
		// Browsing is set before the read, so the result set is kept open for the following READ
		// NEXT or READ PREVIOUS.
		vdb.browsing = true; // keep it open for N/P
		// After the mask this test can never be true; mode is not used again in this method.
		if (mode == 2097152) {
			mode = 0;
		}
		int rc = vdb.advanceAndRetrieveData(true);
		if (rc <= -10) {
			return true;
		}
		vdb.updateIntoVarAndLen(intoVar);
		vdb.updateDeclaredKeys(null);
		// Browsing was set just above, so this close never runs here.
		if (vdb.readMode != 3 && !vdb.browsing) {
			vdb.closeResultSet();
		}
		return false;
	}

	@Override
	public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar) {
		return readNext(intoVar);
	}

	@Override
	public synchronized boolean readNext(Variable intoVar) {
		return readNext(intoVar, 0, null);
	}

	@Override
	public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar,
			int mode, Numeric timeout) {
		return readPrevious(intoVar, mode, timeout);
	}

	@Override
	public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar) {
		return readPrevious(intoVar);
	}

	@Override
	public synchronized boolean readPrevious(Variable intoVar) {
		return readPrevious(intoVar, 0, null);
	}

	@Override
	public synchronized boolean readPrevious(Variable intoVar, int mode, Numeric timeout) {
		String func = ".readPrevious()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		if (vdb != null
				&& (vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			// fine
		} else {
			vdb.setIOStatus(-47);
			vdb.readState = VDB.READSTATE.ERROR;
			VDB.Logit("file status=" + (vdb.fileStatus == null ? "ERROR_LOGIC_READ_NOT_INPUT"
					: vdb.fileStatus.toText()) + "ERROR! READ NEXT requires file be OPENed as INPUT or IO.",
					".readPrevious()");
			return true;
		}
		vdb.readMode = mode >> 8;
		mode &= 0x00FF; // get rid of read mode
		vdb.browsing = true; // keep it open for N/P
		if (mode == 2097152) {
			mode = 0;
		}
		// false makes the VDB step backward instead of forward; everything else matches
		// readNext().
		int rc = vdb.advanceAndRetrieveData(false);
		if (rc <= -10) {
			return true;
		}
		vdb.updateIntoVarAndLen(intoVar);
		vdb.updateDeclaredKeys(null);
		if (vdb.readMode != 3 && !vdb.browsing) {
			vdb.closeResultSet();
		}
		return false;
	}

	@Override
	public boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode,
			Numeric timeout) {
		return write(fromVar);
	}

	/**
	 * mode and timeout are ignored; same as write(Variable).
	 * 
	 * @param fromVar
	 * @param mode
	 * @param timeout
	 * @return true on error
	 */
	@Override
	public boolean write(Variable fromVar, int mode, Numeric timeout) {
		return write(fromVar);
	}

	@Override
	public synchronized boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar) {
		return write(fromVar);
	}

	@Override
	public synchronized boolean write(Variable fromVar) {
		String func = VDB.PGM + ".write()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		// WRITE needs OPEN OUTPUT or I-O; otherwise status -48 and no insert.
		if (vdb != null
				&& (vdb.isOpen(VDB.OPENMODE.OPEN_OUTPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			// fine
		} else {
			vdb.setIOStatus(-48);
			return true;
		}
		return vdb.insert(fromVar);
	}

	@Override
	public boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode,
			Numeric timeout) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("mode=" + mode + ".");
		}
		return rewrite(fromVar);
	}

	/**
	 * format and null maps are ignored; same as rewrite(Variable).
	 * 
	 * @param fromVar
	 * @return true on error
	 */
	@Override
	public synchronized boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar) {
		return rewrite(fromVar);
	}

	/**
	 * REWRITE is an UPDATE of the record; the file must be OPENed for I-O.
	 * 
	 * @param fromVar
	 * @return true on error
	 */
	@Override
	public boolean rewrite(Variable fromVar) {
		String func = ".rewrite()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		// REWRITE needs OPEN I-O only; any other state gets status -49.
		if (vdb != null && vdb.isOpen(VDB.OPENMODE.OPEN_IO)) {
			return vdb.update(fromVar);
		}
		vdb.setIOStatus(-49);
		return true;
	}

	@Override
	public boolean delete(String format, Variable nullKeyMap, int mode, Numeric timeout) {
		return delete(mode, timeout);
	}

	/**
	 * mode and timeout are ignored; same as delete().
	 */
	public boolean delete(int mode, Numeric timeout) {
		return delete();
	}

	@Override
	public synchronized boolean delete(String format, Variable nullKeyMap) {
		return delete();
	}

	/**
	 * DELETE of the current record.
	 * 
	 * @return true on error
	 */
	@Override
	public synchronized boolean delete() {
		String func = ".delete()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		// DELETE is allowed when OPEN OUTPUT or I-O; otherwise status -49 and true for error.
		if (vdb != null
				&& (vdb.isOpen(VDB.OPENMODE.OPEN_OUTPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			// fine
		} else {
			vdb.setIOStatus(-49);
			VDB.Logit("file status=" + (vdb.fileStatus == null ? "ERROR_LOGIC_DELETE_NOT_I_O"
					: vdb.fileStatus.toText()) + ". Record cannot be deleted. File must be OPENed for I-O.",
					".delete()");
			return true;
		}
		return vdb.delete();
	}

	/**
	 * Returns true if the prior error code, taken as absolute value, is 10 or
	 * more.
	 */
	@Override
	public synchronized boolean useException() {
		// The sign is dropped, so -23 and 23 both count as exceptions; only codes from -9 to 9 do
		// not.
		int priorErrorCode = vdb.getPriorError();
		if (priorErrorCode < 0) {
			priorErrorCode = -priorErrorCode;
		}
		return priorErrorCode >= 10;
	}

	/**
	 * On an exception condition returns the specific value if it is not
	 * negative, otherwise the value for the current open mode; -1 if there is
	 * no exception condition.
	 * 
	 * @param specific
	 * @return the chosen value or -1
	 */
	@Override
	public synchronized int useException(int specific, int input, int output, int io, int extend) {
		if (useException()) {
			// customer hardcoded condition for all
			// INPUT/OUTPUT/EXTEND/IO modes
			if (specific >= 0) {
				return specific;
			}
			if (isInput()) {
				return input;
			} else if (isOutput()) {
				return output;
			} else if (isIO()) {
				return io;
			} else if (isExtend()) {
				return extend;
			}
		}
		return -1;
	}

	/**
	 * Returns true if the prior error code is an AT END condition.
	 */
	@Override
	public synchronized boolean useAtEnd() {
		int priorErrorCode = vdb.getPriorError();
		// Both signs of 10 and 14 count as AT END.
		return priorErrorCode == -10
				|| priorErrorCode == 10
				|| priorErrorCode == 14
				|| priorErrorCode == -14;
	}

	/**
	 * On an AT END condition returns the specific value if it is not negative,
	 * otherwise the value for the current open mode; -1 if there is no AT END
	 * condition.
	 * 
	 * @param specific
	 * @return the chosen value or -1
	 */
	@Override
	public synchronized int useAtEnd(int specific, int input, int output, int io, int extend) {
		if (useAtEnd()) {
			// customer hardcoded condition for all
			// INPUT/OUTPUT/EXTEND/IO modes
			if (specific >= 0) {
				return specific;
			}
			if (isInput()) {
				return input;
			} else if (isOutput()) {
				return output;
			} else if (isIO()) {
				return io;
			} else if (isExtend()) {
				return extend;
			}
		}
		return -1;
	}

	/**
	 * @param specific
	 * @return specific if at-end is true and specific is not negative, else -1
	 */
	@Override
	public synchronized int useAtEnd(int specific) {
		if (useAtEnd() && specific >= 0) {
			return specific;
		}
		return -1;
	}

	/**
	 * A relative file has no linage; the counter is always 1.
	 */
	@Override
	public synchronized Numeric getLinageCounter() {
		return new Numeric(1);
	}

	/**
	 * @return always null
	 */
	@Override
	public Object getObject() {
		return null;
	}

	/**
	 * The password is ignored.
	 * 
	 * @param identifier
	 *            the dataset password
	 * @return this file
	 */
	@Override
	public relFile setPassword(Variable identifier) {
		return this;
	}

	/**
	 * tells caller if the connection is in transaction (non auto-commit) mode
	 * 
	 * @return false without a connection or on a database error
	 */
	public boolean supportsTransactions() {
		boolean b = false;
		if (vdb.conn != null) {
			try {
				// A connection with auto-commit off is the one that takes part in transactions.
				b = !vdb.conn.getAutoCommit();
			} catch (SQLException sqlE) {
				b = false;
			}
		}
		return b;
	}
}
