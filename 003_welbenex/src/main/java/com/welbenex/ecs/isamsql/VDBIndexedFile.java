package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.IndexedFile;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableList;
import com.welbenex.ecs.exec.idxFile;

import java.sql.Connection;

/**
 * The Class VDBIndexedFile.
 */
public class VDBIndexedFile extends idxFile {

	/** Encapsulates a VDB (SQL database) with an Indexed File. */
	private VDB vdb = null;
	
	private VDBIndexedFile     externalFile       = null;
	private IndexedFile        file               = null;

	
	
	/**
	 * Instantiates a new VDB indexed file.
	 */
	public VDBIndexedFile() {
		super();
		this.vdb = new VDB("VDBIndexedFile");
	}
	
	/**
	 * A copy constructor
	 * @param cpy The VDBIndexedFile object to be copied
	 */
	public VDBIndexedFile(VDBIndexedFile cpy) {
		super();
		this.vdb = new VDB(cpy.vdb);
		this.externalFile = cpy.externalFile;
		this.file         = cpy.file;
	}

	/**
	 * Clone.
	 **
	 * @return the VDBIndexedFile  A copy of this VDB
	 */
	public VDBIndexedFile clone() {
		return new VDBIndexedFile(this);
	}

	/**
	 * Returns a String that represents the value of this object.
	 * 
	 * @return a string representation of this object.
	 */
	public String toString() {
		try {
		String linesep = System.getProperty("line.separator");
		if (linesep == null) linesep = "\n";
		StringBuffer result = new StringBuffer();
        result.append("VDBIndexedFile instance").append(linesep);
		result.append("PROTOCOL IS VDB (KSDS)").append(linesep);
		result.append("ORGANIZATION IS INDEXED").append(linesep);
		result.append(vdb.toDesc()).append(linesep);
        if (this.file != null) {
		result.append("ASSIGN TO \"").append(getFilename()).append("\"").append(linesep);
        }
        result.append((externalFile != null ? "" : "NOT-") + "EXTERNAL").append(linesep);
		return result.toString();
		} catch (RuntimeException t) {
			// Any runtime error while building the description, for example from vdb.toDesc(),
			// falls back to this fixed text.
			return "INDEXED FILE";
		}
	}

	public synchronized int getFileMarkerKeyOffset() {
      // -1 means no backing file is attached.
      if (this.file == null) return -1;
      return this.file.getFileMarkerKeyOffset();
	}
	
	/**
	 * Sets the idx format. Zero (0) for alpha primary keys,
	 * one (1) for numeric primary keys.
	 *
	 * @param idxFormat Zero for String Primary Key, 1 for Numeric Primary Key to
	 *                  the SQL Database
	 * @return This object ("this")
	 */
	@Override
	public idxFile setIdxFormat(int idxFormat) {
		vdb.idxFormat = idxFormat;
		return this;
	}
	
	/**
	 * Declare using a filename Variable.
	 * 
	 * @param optional        boolean true if optional file.
	 * @param filenameVariable Variable containing filename to attach to.
	 * @param reserve         int RESERVE clause value.
	 * @param fileStatus      Variable to set the file status on.
	 * @param accessMode      int enumerations of ACCESS SEQUENTIAL/RANDOM/DYNAMIC
	 * @param recordKey       Variable to use as record key.
	 * @param blockFrom       int value representing lower limit of block records.
	 * @param blockTo         int value representing upper limit of block records.
	 * @param isRecords       boolean true if block term is "record".
	 * @param recordFrom      int value representing lower limit of records each block.
	 * @param recordTo        int value representing upper limit of nuumber of records each block.
	 * @param dependingOn     Variable to provide number of records currently in record area.
	 * @param newModes        ignored.
	 * @return the vB indexed file
	 */
	public synchronized idxFile declare(boolean optional, Variable filenameVariable,
			int reserve, Variable fileStatus, int accessMode, Variable recordKey,
			int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, Variable dependingOn, int newModes) {
		
		return declare(optional, filenameVariable, reserve, fileStatus, accessMode, recordKey, 
            blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
	}
	
	@Override
	public synchronized idxFile declare(boolean optional, Variable filenameVariable,
			int reserve, Variable fileStatus, int accessMode, Variable recordKey,
			int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, Variable dependingOn) {
		
		vdb.filenameVariable = filenameVariable;
		
		String assignTo = filenameVariable.toString();

		return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey,
				blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
	}

	/**
	 * Declare using an Assignment.
	 *
	 * @param optional        boolean true if optional file.
	 * @param assignTo        String assignment giving the Environment setting to
	 *                        expand into a filename e.g. ASSIGN TO AFILE.
	 * @param reserve         int RESERVE clause value.
	 * @param fileStatus      Variable to set the file status on.
	 * @param accessMode      int enumerations of ACCESS SEQUENTIAL/RANDOM/DYNAMIC
	 * @param recordKey       Variable to use as record key.
	 * @param blockFrom       int value representing lower limit of block records.
	 * @param blockTo         int value representing upper limit of block records.
	 * @param isRecords       boolean true if block term is "record".
	 * @param recordFrom      int value representing lower limit of records each block.
	 * @param recordTo        int value representing upper limit of nuumber of records each block.
	 * @param dependingOn     Variable to provide number of records currently in record area.
	 * @param newModes        ignored.
	 * @return the vB indexed file
	 */
	public synchronized idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn, int newModes) {
			return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom,
					blockTo, isRecords, recordFrom, recordTo, dependingOn);
	}


	// -------- Declare - but this is the one used to set up the
	// assignTo/aixPathName
	/**
	 * Declare using an Assignment.
	 *
	 * @param optional        boolean True if optional file.
	 * @param assignTo        String assignment Setting assignment filename in the previously supplied environment: e.g. AFILE.
	 * @param reserve         int RESERVE clause value.
	 * @param fileStatus      Variable to set the file status on.
	 * @param accessMode      int enumerations of ACCESS SEQUENTIAL/RANDOM/DYNAMIC
	 * @param recordKey       Variable to use as record key.
	 * @param blockFrom       int value representing lower limit of block records.
	 * @param blockTo         int value representing upper limit of block records.
	 * @param isRecords       boolean true if block term is "record".
	 * @param recordFrom      int value representing lower limit of records each block.
	 * @param recordTo        int value representing upper limit of nuumber of records each block.
	 * @param dependingOn     Variable to provide number of records currently in record area.
	 * @return the vB indexed file
	 */
	public synchronized idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus,
			int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn) {
		final String func = ".declare()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": Assign To "
					+ assignTo + ". ");
		}
		vdb.fileType = VDB.FILETYPE.INDEXED;
		vdb.optional = optional;
		
		// Construct an alias name for this file
		if (assignTo != null && (vdb.assignTo == null || this.assignTo == null)) {
			//This can get called multiple times in a program
			//or multiple times in a file.
			//So avoid having duplicates like "DDS-ASSIGN-DDS"
			this.assignTo = vdb.assignTo = this.aliasFilename(assignTo, true);
		}
		
		vdb.fileStatus = fileStatus;

		// Compute the access mode.
		if (accessMode == FileConstants.SEQUENTIAL) {
			vdb.accessMode = VDB.ACCESSMODE.SEQUENTIAL;
		} else if (accessMode == FileConstants.RANDOM) {
			vdb.accessMode = VDB.ACCESSMODE.RANDOM;
		} else if (accessMode == FileConstants.DYNAMIC) {
			vdb.accessMode = VDB.ACCESSMODE.DYNAMIC;
		} else {
			vdb.accessMode = VDB.ACCESSMODE.UNKNOWN;
		}

		vdb.primaryKeyColumn = vdb.getIdxName(recordKey);
		vdb.isKeyDuplicates[0] = false; //primary key cannot be duplicates.
		vdb.blockFrom = blockFrom;
		vdb.blockTo = blockTo;
		vdb.isRecords = isRecords;
		vdb.recordFrom = recordFrom;
		vdb.recordTo = recordTo;
		vdb.dependingOn = dependingOn;
		
		//Supply a hidden dependingOn in the file so it can used if programs
		//forget to declare it in their alternateKey() statements.
		this.dependingOn = dependingOn;

		// A primary key counts only when non-null and either a VariableList or of positive size;
		// otherwise the file is declared with zero keys and alternateKey() starts filling slot 0.
		if (recordKey != null && (recordKey instanceof VariableList || recordKey.getSize() > 0)) {
			vdb.keyArray[0] = recordKey;
			vdb.numberOfKeys = 1;
			vdb.keyNameArray[0] = vdb.getIdxName(recordKey);
		} else {
			vdb.numberOfKeys = 0; // Backdoor declare() - set number of keys to zero.
		}

		return this;  //For method chaining
	}

	/**
	 * Alternate key.
	 *
	 * @param alternateKey Variable to use as alternate key.
	 * @param duplicates   whether or not duplicates can exist between all
	 *                     alternate keys.
	 * @return the vB indexed file
	 */
	public synchronized idxFile alternateKey(Variable alternateKey, int duplicates) {
		// Slots are filled in call order starting at numberOfKeys, so alternate keys must be added
		// after declare(); no bound is checked against the array length.
		vdb.keyArray[vdb.numberOfKeys] = alternateKey;
		vdb.keyNameArray[vdb.numberOfKeys] = vdb.getIdxName(alternateKey);
		// Only the value 512 marks the key as allowing duplicates; any other value means unique.
		vdb.isKeyDuplicates[vdb.numberOfKeys] = (duplicates == 512);
		vdb.numberOfKeys++;

		return this;  //For method chaining
	}

	/**
	 * Ends declare operation: sorts the keys and initializes the file.
	 *
	 * @return the vB indexed file
	 */
	public synchronized idxFile endDeclare() {

		// Sort the declared keys.
		vdb.sortKeys();

		// Change name
		vdb.filteredFilename = vdb.getFilteredFilename();

		// On failure the backing file is cleared, and status -92 is set only when a FILE STATUS
		// variable was declared; without one the failure is silent.
		if (!vdb.initFile()) { // Initialize
			this.file = null;
			if (vdb.fileStatus != null) {
				this.warning("VDBIndexedFile.endDeclare",
						"VDB not supported in this version");
				vdb.fileStatus.move(-92);
			}
		}

		return this;  //For method chaining
	}

	/**
	 * Returns true if ready for operations.
	 *
	 * @return true, if is ok
	 */
	public synchronized boolean isOK() {
		// Codes strictly between -10 and 10 count as OK, so minor statuses such as "key not found"
		// do not block further operations.
		int    priorErrorCode      = vdb.getPriorError();
		//allow some minor errors like "key not found" to pass through
		return priorErrorCode > -10 && priorErrorCode < 10;
 	}

	public void swap(Variable older, Variable newer) {
		vdb.swap(older, newer);
	}
	
	/**
	 * Sets the SQL java.sql.Connection.
	 * @param sqlConnection The preexisting java.sql.Connection.
	 */
	public void setConnection(Connection sqlConnection) {
		final String func = ".setConnection()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.fine(VDB.PGM + func
					+ ": Setting existing " + VDB.toString(sqlConnection));
		}
		vdb.conn = sqlConnection;
		// A non-null connection marks it as supplied from outside; null clears that flag.
		vdb.ETPcontrolledConnection = (sqlConnection != null);
	}
	
	/**
	 * Sets the AIX (or Path)  pathName.
	 * @param aixOrPathName
	 */
	public void setAixOrPathName(String aixOrPathName) {
		final String func = ".setAixPathName()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.fine(VDB.PGM + func
					+ ": Setting AIX or PATH name " + aixOrPathName);
		}
		//Strip off any prefix
		if (aixOrPathName.startsWith("VDB:") || aixOrPathName.startsWith("vdb:")) {
			aixOrPathName = aixOrPathName.substring(4);
		}

		//Strip off any suffix
		if (aixOrPathName.endsWith(".idx") || aixOrPathName.startsWith(".idx")) {
			aixOrPathName = aixOrPathName.substring(0, aixOrPathName.length() - ".idx".length());
		}

		//Replace any "." with "_"
		if (aixOrPathName.indexOf('.') >= 0) {
			aixOrPathName = aixOrPathName.replace('.', '_'); //FILENAME.IDX -> FILENAME_IDX
		}
		
		// Stored lowercase, so names differing only in case map to the same value.
		vdb.aixOrPathName = aixOrPathName.toLowerCase();
	}

    /**
	 * Open common routine.
	 *
	 * @param mode the mode
	 * @return true, if successful
	 * @exception RuntimeException the runtime exception
	 */
	public synchronized boolean open(int mode) throws RuntimeException {
		final String func = ".open()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		
		return vdb.open(mode);
	}

	public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) {
		final String func = ".openTimeoutSeconds()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		
		return vdb.openTimeoutSeconds(mode, timeout);
	}

	public synchronized boolean openTimeoutRetries(int mode, Numeric maxRetries) {
		final String func = ".openTimeoutRetries()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		
		return vdb.openTimeoutRetries(mode, maxRetries);
	}

	public synchronized boolean openTimeoutRetries(int mode) {
		final String func = ".openTimeoutRetries()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		
		return vdb.openTimeoutRetries(mode);
	}

	/**
	 * Close (with No special options).
	 *
	 * @return true, if successful
	 */
	public synchronized boolean close() {
		return this.close(0);
	}

	@Override
	public synchronized boolean close(int mode) {
		final String func = ".close()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}

		return vdb.close(mode);
	}

	/**
	 * Delete file.
	 *
	 * @return true, if successful
	 */
	public boolean deleteFile() {
		final String func = ".deleteFile()";
		
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
	
		return vdb.deleteFile();
	}
	
	//------------------------------------- Start ------------------------------------------------

	public synchronized boolean start(String unused1, Variable unused2, int mode, int keyOffset, byte[] replacementData) {
		return this.start(mode, keyOffset, replacementData);
	}

	public synchronized boolean start(String unused1, Variable unused2, int mode, int keyOffset) {
		return this.start(mode, keyOffset);
	}
	

	public synchronized boolean start(String unused1, Variable unused2, int mode, Variable netKey) {
		return this.start(mode, netKey);
	}

	/**
	 * Start.
	 *
	 * @param mode   int ordinal constants Cobol.KEY(default)|EQ,GT,LT,GE,LE,
	 *               LENGTH
	 * @param netKey Variable containing Key to be positioned at.
	 * @return true on failure
	 */
	public synchronized boolean start(int mode, Variable netKey) {
		final String func = ".start()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		// Make sure this is a legitimate call.
		if (vdb.accessMode != VDB.ACCESSMODE.SEQUENTIAL && vdb.accessMode != VDB.ACCESSMODE.DYNAMIC) {
			this.setIOStatus(-90);
			vdb.readState = VDB.READSTATE.ERROR;
			VDB.Logit("file status=" + (vdb.fileStatus == null ? "ERROR_OTHER" : vdb.fileStatus.toText()) +" ERROR! ACCESS MODE must be SEQUENTIAL or DYNAMIC.", ".start()");
			return true; // operation failure.
		}

		// Any open browse is closed first so START builds a fresh result set. If the file is not
		// open for input or I-O this sets status -47, but START carries on.
		end(); // close any open result set.

		int fileStatus = vdb.startNextPrev(netKey, mode);
		// Start did not return an error. Advance to the row.
		if (fileStatus > -10) {
			fileStatus = vdb.advanceAndRetrieveData(true);
			// 0 and -23 are kept as the status; any other non-error result is reset to 0 so START
			// itself reports success.
			if (fileStatus == 0 || fileStatus == -23) {
				// have a saved status code.
			} else if (fileStatus > -10) {
				fileStatus = 0;
				vdb.setIOStatus(fileStatus);
			}
		}

		// Returns true on failure: only statuses of -10 or below count as errors, so positioning
		// succeeds for anything greater.
		boolean rc = fileStatus <= -10; // error
		if (!rc) {
			vdb.browsing = true;
		}

		return rc;
	}

	public synchronized boolean end() {
		final String func = ".end()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}

		// Ending a browse needs INPUT or I-O; otherwise status -47 and true (failure) is returned.
		if (vdb != null && (vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO)) ) {
			vdb.browsing = false;
			vdb.closeResultSet();
			vdb.readState = VDB.READSTATE.OPEN;
		} else {
			vdb.setIOStatus(-47);
			vdb.readState = VDB.READSTATE.ERROR;
			this.warning("VDBIndexedFile.end", "invalid operation, file not open for input");
			return true; // operation failure.
		}
		return false; // OK
	}


	public synchronized boolean start(String unused1, Variable unused2, int mode) {
		return this.start(mode);
	}
	
	public synchronized boolean start(String unused1, Variable unused2, Variable netKey) {
		return this.start(netKey);
	}

	public synchronized boolean start(Variable netKey) {
		try {
			// Mode 0 is the default key relation; any throwable goes to the runtime error handler
			// and false is returned.
			return this.start(0, netKey);
		} catch (Throwable t) {
		    CobolException.runtimeError("Error in indexed file START.", t);
		    return false;
		}
	}

	//------------------------------------ Read ------------------------------------------------

	public synchronized byte[] readNetwork(boolean seqOverride, int keyOffset, byte[] keyData, int mode, double timeout)  {
		return readNetwork(seqOverride, keyOffset, keyData, mode, timeout, 1);
	}
	
	public synchronized boolean read(String unused1, Variable unused2, Variable unused3, Variable netVar, Variable keyVar, int mode, Numeric secondsVar) {
		return read(netVar, keyVar, mode, secondsVar);
	}

	/**
	 * Read with specified Key and (optional) timeout. Without a key this
	 * reads the next record, except in "RANDOM" mode.
	 *
	 * @param netVar  Variable representation of Contiguous Memory Object (e.g. Group
	 *                Item) to return the record into.
	 * @param key     Variable representing key Variable at which to start the
	 *                search.
	 * @param mode    Cobol.KEY(default)|EQ,GT,GE,LT,LE,LENGTH
	 * @param seconds the seconds
	 * @return true on failure
	 */
	public boolean read(Variable netVar, Variable key, int mode, Numeric seconds) {
		final String func = ".read()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		if (vdb != null && (vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			// Without a key, RANDOM access fails; SEQUENTIAL and DYNAMIC fall back to a sequential
			// READ NEXT.
			if (key == null) {
				if (vdb.accessMode == VDB.ACCESSMODE.RANDOM) {
					vdb.readState = VDB.READSTATE.ERROR;
					vdb.setIOStatus(-47);
					this.warning("VDBIndexedFile.read",
							"invalid operation, file not open for input");
					VDB.LogAndThrowException(VDB.PGM + func + ": READ KEY required for Random Access mode.", false);
					return true; //Random Access mode requires a key
				} else {
					return this.readNext(netVar, mode, seconds);
				}
			} else {

				// The high byte(s) of mode carry a read mode kept on vdb; only the low 8 bits are
				// the key relation. A read mode of 4 keeps the result set open after this read.
				vdb.readMode = mode >> 8;
				mode = mode & 0xFF;

				// After masking with 0xFF mode is at most 255, so this test can only match if the
				// masking above is moved or removed.
				if (mode == 2097152) {
					mode = 0;
				}

				int fileStatus = vdb.startNextPrev(key, mode);

				// Saved status code allowed. Advance to the row.
				if (fileStatus > -10) {
					fileStatus = vdb.advanceAndRetrieveData(true);
				}
				// Returns true (failure) before touching netVar, so the record area keeps its
				// prior contents on error.
				if (fileStatus <= -10) { // error
					return true;
				}
				vdb.updateIntoVarAndLen(netVar);
				vdb.updateDeclaredKeys(key);

				vdb.readState = VDB.READSTATE.READRAND;
				
				// Read mode 4 leaves the result set open so a following sequential read can
				// continue from this key.
				if (vdb.readMode != 4) {
					vdb.closeResultSet();
				}

			}
			return false; // OK
		} else {
			vdb.setIOStatus(-47);
			vdb.readState = VDB.READSTATE.ERROR;
			this.warning("VDBIndexedFile.read", "invalid operation, file not open for input");
			return true;
		}
	}

	public synchronized boolean read(String unused1, Variable unused2, Variable unused3, Variable netVar, Variable keyVar) {
		return this.read(netVar, keyVar);
	}

	/**
	 * Read with specified Key.

	 * @param netVar  Variable representation of Contiguous Memory Object (e.g. Group
	 *                Item) to return the record into.
	 * @param key     Variable representing key Variable at which to start the
	 *                search
	 * @return true on failure
	 */
	public synchronized boolean read(Variable netVar, Variable key) {
		return this.read(netVar, key, 0, null);
	}

	public synchronized boolean read(String unused1, Variable unused2, Variable unused3, Variable netVar, int mode, Numeric secondsEt) {
		//DYNAMIC reads use the specified mode
		if (vdb.accessMode == VDB.ACCESSMODE.SEQUENTIAL) {
			return this.readNext(netVar, mode, secondsEt);
		} else {
			return this.read(netVar, mode, secondsEt);
		}
	}

	/**
	 * Read with (optional) timeout.
	 *
	 * @param netVar
	 *            the netvar
	 * @param mode
	 *            int ordinal constants Cobol.KEY(default)|EQ,GT,LT,GE,LE
	 * @param secondsEt
	 *            the seconds
	 * @return true on failure
	 */
	public synchronized boolean read(Variable netVar, int mode, Numeric secondsEt) {
		if (vdb.accessMode == VDB.ACCESSMODE.SEQUENTIAL) {
			return this.readNext(netVar, mode, secondsEt);
		}
		// Slot 0 holds the primary key only when declare() received a usable record key; otherwise
		// it holds the first alternate key or null, and null leads to the no-key path.
		Variable key = vdb.keyArray[0]; // Primary key
		return this.read(netVar, key, mode, secondsEt);
	}

	/**
	 * Read.
	 *
	 * @param netVar
	 *            the netvar
	 * @return true on failure
	 */
	public synchronized boolean read(Variable netVar) {
		return this.read(netVar, 0, null);
	}

	public synchronized boolean readFirst(String unused1, Variable unused2, Variable unused3, Variable netVar, int mode, Numeric seconds) {
		return this.readFirst(netVar, mode, seconds);
	}

	public synchronized boolean readFirst(String unused1, Variable unused2, Variable unused3, Variable netVar) {
		return this.readFirst(netVar);
	}

	public synchronized boolean readFirst(Variable netVar) {
		return this.readFirst(netVar, 0, null);
	}
	
	public synchronized boolean readLast(String unused1, Variable unused2, Variable unused3, Variable netVar, int mode, Numeric seconds) {
		return this.readLast(netVar, mode, seconds);
	}

	public synchronized boolean readLast(String unused1, Variable unused2, Variable unused3, Variable netVar) {
		return this.readLast(netVar);
	}

	public synchronized boolean readLast(Variable intoVar) {
		return this.readLast(intoVar, 0, null);
	}

	public synchronized boolean readNext(String unused1, Variable unused2, Variable unused3, Variable netVar, int mode, Numeric seconds) {
		return this.readNext(netVar, mode, seconds);
	}

	public synchronized boolean readNext(Variable netVar, int mode, Numeric secondsEt) {
		final String func = ".readNext()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}

		if (vdb != null && (vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {

			// Split mode: bits above the low byte become vdb.readMode, the low byte is the key
			// relation.
			vdb.readMode = mode >> 8;
			mode = mode & 0xFF;
			// Browsing is set before the read, so the result set stays open for the next READ NEXT
			// or READ PREVIOUS unless something clears browsing meanwhile.
			vdb.browsing = true;

			// After masking with 0xFF mode is at most 255, so this test can only match if the
			// masking above is moved or removed.
			if (mode == 2097152) {
				mode = 0;
			}

			int fileStatus = vdb.advanceAndRetrieveData(true);
			if (fileStatus <= -10) { // error
				return true;
			}
			vdb.updateIntoVarAndLen(netVar);
			vdb.updateDeclaredKeys(null);
			
			// Closes the result set only when not in read mode 4 and browsing was cleared during
			// the read.
			if (vdb.readMode != 4 && ! vdb.browsing) {
				vdb.closeResultSet();
			}
			return false; // OK
		} else {
			vdb.setIOStatus(-47);
			this.warning("VDBIndexedFile.readNext", "invalid operation, file not open for input");
			vdb.readState = VDB.READSTATE.ERROR;
			VDB.Logit("file status=" + (vdb.fileStatus == null ? "ERROR_LOGIC_READ_NOT_INPUT": vdb.fileStatus.toText()) + "ERROR! READ NEXT requires file be OPENed as INPUT or IO.", ".readNext()");
			return true; // operation failure.
		}
	}

	public synchronized boolean readNext(String unused1, Variable unused2, Variable unused3, Variable netVar) {
		return this.readNext(netVar);
	}

	/**
	 * Read next.
	 *
	 * @param netVar
	 *            the netvar
	 * @return true on failure
	 */
	public synchronized boolean readNext(Variable netVar) {
		return readNext(netVar, 0, null);
	}

	public synchronized boolean readPrevious(String unused1, Variable unused2, Variable unused3, Variable netVar, int mode, Numeric seconds) {
		return this.readPrevious(netVar, mode, seconds);
	}

	public synchronized boolean readPrevious(String unused1, Variable unused2, Variable unused3, Variable netVar) {
		return this.readPrevious(netVar);
	}

	public synchronized boolean readPrevious(Variable netVar) {
		return this.readPrevious(netVar, 0, null);
	}

	/**
	 * Read previous.
	 *
	 * @param netVar
	 *            the netvar
	 * @return true on failure
	 */
	public synchronized boolean readPrevious(Variable netVar, int mode, Numeric secondsEt) {
		final String func = ".readPrevious()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}

		if (vdb != null && (vdb.isOpen(VDB.OPENMODE.OPEN_INPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {

			// Same split as in readNext: upper bits are the read mode, low byte the relation.
			vdb.readMode = mode >> 8;
			mode = mode & 0xFF;
			vdb.browsing = true;

			// After masking with 0xFF mode is at most 255, so this test can only match if the
			// masking above is moved or removed.
			if (mode == 2097152) {
				mode = 0;
			}

			// false steps backward through the result set; readNext passes true.
			int fileStatus = vdb.advanceAndRetrieveData(false);
			if (fileStatus <= -10) { // error
				return true;
			}
			vdb.updateIntoVarAndLen(netVar);
			vdb.updateDeclaredKeys(null);

			if (vdb.readMode != 4 && !vdb.browsing) {
				vdb.closeResultSet();
			}
			return false; // OK
		} else {
			vdb.setIOStatus(-47);
			this.warning("VDBIndexedFile.readPrevious", "invalid operation, file not open for input");
			vdb.readState = VDB.READSTATE.ERROR;
			VDB.Logit("file status=" + (vdb.fileStatus == null ? "ERROR_LOGIC_READ_NOT_INPUT": vdb.fileStatus.toText()) + "ERROR! READ NEXT requires file be OPENed as INPUT or IO.", ".readPrevious()");
			return true; // operation failure.
		}
	}

	public boolean write(String unused1, Variable unused2, Variable unused3, Variable fromVar, int unused4, Numeric seconds) {
		return this.write(fromVar);
	}

	public boolean write(Variable fromVar, int unused1, Numeric seconds) {
		return this.write(fromVar); //SQL/ETP ignores any locking here
	}

	public synchronized boolean write(String unused1, Variable unused2, Variable unused3, Variable fromVar) {
		return this.write(fromVar);
	}

	/**
	 * Insert a record.
	 *
	 * @param fromVar
	 *            the netvar
	 * @return true on failure
	 */
	public synchronized boolean write(Variable fromVar) {
		final String func = ".write()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}

		// WRITE needs OUTPUT or I-O; otherwise status -48.
		if (vdb != null && (vdb.isOpen(VDB.OPENMODE.OPEN_OUTPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			return vdb.insert(fromVar);
		} else {
			this.warning("VDBIndexedFile.write", "invalid operation, file not open for output");
			vdb.setIOStatus(-48);
			return true; // operation failure.
		}
	}

	public synchronized boolean writeNext(String unused1, Variable unused2, Variable unused3, Variable sourceVar) {
		return writeNext(sourceVar);
	}

	public boolean rewrite(String unused1, Variable unused2, Variable unused3, Variable fromVar, int unused4, Numeric unused5) {
		return rewrite(fromVar);
	}

	public synchronized boolean rewrite(String unused1, Variable unused2, Variable unused3, Variable fromVar) {
		return rewrite(fromVar);
	}

	/**
	 * Update.
	 *
	 * @param fromVar
	 *            the netvar
	 * @return true on failure
	 */
	public boolean rewrite(Variable fromVar) {
		final String func = ".rewrite()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}

		// REWRITE needs I-O only; otherwise status -49.
		if (vdb != null && vdb.isOpen(VDB.OPENMODE.OPEN_IO)) {
			return vdb.update(fromVar);
		} else {
			this.warning("VDBIndexedFile.rewrite", "invalid operation, file not open for I-O");
			vdb.setIOStatus(-49);
			return true; // operation failure.
		}
	}

	public boolean delete(String unused1, Variable unused2, int mode, Numeric timeout) {
		return delete(mode, timeout);
	}

	public synchronized boolean delete(String unused1, Variable unused2) {
		return delete();
	}

	/**
	 * Delete (the current known) record.
	 *
	 * @return true on failure
	 */
	public synchronized boolean delete() {
		final String func = ".delete()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		// DELETE is allowed when the file is open for OUTPUT as well as I-O; otherwise status -49.
		if (vdb != null &&  (vdb.isOpen(VDB.OPENMODE.OPEN_OUTPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			return vdb.delete();
		} else {
			vdb.setIOStatus(-49);
			this.warning("VDBIndexedFile.delete", "invalid operation, file not open for I-O");
			VDB.Logit("file status=" + (vdb.fileStatus == null ? "ERROR_LOGIC_DELETE_NOT_I_O" : vdb.fileStatus.toText()) + ". Record cannot be deleted. File must be OPENed for I-O.", ".delete()");
			return true; // operation failure.
		}
	}

	public synchronized boolean delete(String ignoreFormat, Variable keyVar, byte[] keyBuffer, int mode, double ignoreTimeout) {
		final String func = ".delete(with key)";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		if (vdb != null && (vdb.isOpen(VDB.OPENMODE.OPEN_OUTPUT) || vdb.isOpen(VDB.OPENMODE.OPEN_IO))) {
			return vdb.delete(keyVar, keyBuffer, mode);
		} else {
			this.warning("VDBIndexedFile.delete", "invalid operation, file not open for I-O");
			vdb.setIOStatus(-49);
			VDB.Logit("file status=" + (vdb.fileStatus == null ? "ERROR_LOGIC_DELETE_NOT_I_O" : vdb.fileStatus.toText()) + ". Record cannot be deleted. File must be OPENed for I-O.", ".delete(with key)");
			return true; // operation failure.
		}
	}

	/**
	 * Initializes the underlying file, if any.
	 */
	public synchronized void init() {
		try {
			// Runtime errors from the backing file are swallowed; with no backing file nothing is
			// done.
			if (this.file != null) this.file.init();
		} catch (RuntimeException e) {
			//Ignore
		}
	}
	
	@Override
	public boolean useExceptionNotInvalid() {
		int rc = vdb.getPriorError();
		//allow some minor errors like "key not found" to pass through
		if (rc < 0) {
			rc = -rc;
		}
		// Magnitudes 10 and above count as exceptions, except 22, 23 and 24, which are left to
		// INVALID KEY handling. Example: -23 becomes 23 and returns false; -30 returns true.
		return rc >= 10 && rc != 22 && rc != 23 && rc != 24;
	}

  	/**
  	 * Use exception.
  	 *
  	 * @return true, if successful
  	 */
  	public synchronized boolean useException() {
		int    priorErrorCode      = vdb.getPriorError();
		if (priorErrorCode < 0) {
			priorErrorCode = -priorErrorCode;
		}
		// Sign is ignored: both -30 and 30 count as exceptions.
		return priorErrorCode >= 10;
	}

  	public synchronized int useException(int exception, int input, int output,
			int io, int extend) {
    	if (useException()) {
    		// A non-negative explicit exception code wins; otherwise the code for the current open
    		// mode is returned. -1 means no handler applies.
    		if (exception >= 0) {
    			return exception;
    		} else if (isInput()) {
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
  	
  	public synchronized int useException(int exception) {
    	if (useException()) {
    		return exception;
    	} 
    	return -1;
    }
  	
  	public synchronized int useExceptionNotInvalid(int exception, int input, int output,
			int io, int extend) {
    	if (useExceptionNotInvalid()) {
    		if (exception >= 0) {
    			return exception;
    		} else if (isInput()) {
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
  	
  	public synchronized int useExceptionNotInvalid(int exception) {
    	if (useExceptionNotInvalid()) {
    		return exception;
    	} 
    	return -1;
    }
  	
  	public synchronized boolean useAtEnd() {
		int priorErrorCode = this.vdb.getPriorError();
		// Only 10 or 14, in either sign, count as AT END.
		return priorErrorCode == -10 || priorErrorCode == 10
                || priorErrorCode == 14 || priorErrorCode == -14;
 	}

  	public synchronized int useAtEnd(int exception, int input, int output,
			int io, int extend) {
      	if (useAtEnd()) {
    		if (exception >= 0) {
    			return exception;
    		} else if (isInput()) {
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
  	
  	public synchronized int useAtEnd(int exception) {
    	// Unlike the five-argument form, a negative exception code always yields -1 here.
    	if (useAtEnd() && exception >= 0) {
    		return exception;
    	} 
    	return -1;
    }
  	
  	public synchronized Numeric getLinageCounter() {
		return new Numeric(1);
	}
	
	public Object getObject() {
		return null;
	}

    public void finalize() throws Throwable {
    	// init() ignores runtime errors from the backing file, so finalization continues to the
    	// superclass.
    	init();
    	super.finalize();
    }

	//------------------------------------- ExternalReset Support ------------------------------------------------
    public idxFile settingExternalFile(Context theContext, String filename) {
		// The context may return another shared instance for an EXTERNAL file; only a different
		// VDBIndexedFile is adopted, and only its backing file is shared, not its vdb.
		Object copy = theContext.getExternalFile(this, filename);
    	if (copy == null) {
    		return this; //no action
    	}
    	if (!(copy instanceof VDBIndexedFile)) {
    		return this; //no action
    	}
    	if (copy == this) {
    		return this; //unchanged copy
    	}
    	this.externalFile = (VDBIndexedFile) copy;
    	this.file         = this.externalFile.file;
    	return this;
    }

  //-------------------------------------Transaction Support ------------------------------------------------

    public idxFile setPassword(Variable theValue) {
		//Not supported yet
		return this;
	}

	public boolean supportsTransactions() {
        if (this.file != null) {
		  return this.file.supportsTransactions();
        }
        return false;
	}

	public boolean begin() {
		// With a backing file that supports transactions, its result is returned; otherwise vdb
		// handles it and false (success) is always returned.
		if (this.supportsTransactions()) {
			return this.file.begin();
		} else {
	        vdb.begin();
		}
		return false;
	}

	public boolean commit() {
		if (this.supportsTransactions()) {
			return this.file.commit();
		} else {
	        vdb.commit();
		}
		return false;
	}

	public boolean rollback() {
		if (this.supportsTransactions()) {
			return this.file.rollback();
		} else {
	        vdb.rollback();
		}
		return false;
	}

	public boolean recover() {
		if (this.supportsTransactions()) {
			return this.file.recover();
		} else {
	        vdb.recover();
		}
		return false;
	}

	/**
	 * Delegates to VDB.ThrowExceptions.
	 * @param pleaseDo
	 * @return the result of VDB.ThrowExceptions
	 */
	public static boolean ThrowExceptions(Boolean pleaseDo) {
        return VDB.ThrowExceptions(pleaseDo);
	}

}
