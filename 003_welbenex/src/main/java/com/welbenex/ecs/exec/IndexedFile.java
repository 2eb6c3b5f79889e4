/*
 * Provides an abstract indexed record file that checks each file operation, keeps the file status
 * and then either forwards the request over a socket to a server or hands it to the idx_ methods a
 * subclass implements. init must run first: it stores the file description, normalizes record and
 * block sizes, finds the top-level master record and each key's offset and length, sizes the
 * scratch record and starts the engine and, when remote, the connection. Each verb calls
 * synchronizeKeys, then either writes a one-byte command with its arguments and reads a status
 * back, or validates state locally and calls the matching idx_ method. Every outcome passes
 * through setIOStatus, and fileMarkerKeyOffset, lastAccessError and lastWasARead carry position
 * and history from one call to the next. The overloads that take byte arrays serve the server side
 * and pack a read result as a flag byte followed by the record bytes.
 */
package com.welbenex.ecs.exec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public abstract class IndexedFile {

    private static final boolean debugMode = false;

    // last access operation
    static final int NOTHING             = 0;
    /**
     * These values are stored in lastAccessError to record which verb ran last; READING also makes
     * isInvalidKey count only the at-end status -10 for sequential files.
     */
    static final int READING             = 1;
    static final int WRITING             = 2;
    static final int REWRITING           = 3;
    static final int STARTING            = 4;
    static final int DELETING            = 5;

    /**
     * Prints to standard output on every call, whatever debugMode holds.
     */
    public static void debug(String s) {
	System.out.println("IndexedFile: " + s);
    }

    /**
     * Stays null until setCharsetName is called; getCharsetName hands it back unchanged.
     */
    private String dataCharsetName = null;


    // client/server communication
    protected boolean remote           = false;
    /**
     * activateRemote sets server, in and out together and deactivateRemote resets all three to
     * null; the remote_ methods use in and out directly, so they need a connection opened first.
     */
    protected Socket server            = null;
    protected String site;
    protected int port;
    protected DataInputStream in       = null; // from server
    protected DataOutputStream out     = null; // to server


    protected String  filename;      // assigned file name
    protected boolean optional;
    protected String  assignTo;
    protected int     reserve;
    protected Variable  fileStatus;
    protected int     accessMode;    // RANDOM, SEQUENTIAL, DYNAMIC
    protected int     blockFrom;     // block contains clause
    protected int     blockTo;       // block contains clause
    protected boolean isRecords;     // belong to record clause
    protected int     recordFrom;    // record contains clause
    protected int     recordTo;      // record contains clause
    protected Variable  dependingOn;

    // extra IDX parms
    protected int     newModes       = 0;
    protected int     keyCompression = 0;
    protected int     dataCompression= 0;
    protected boolean dataEncryption = false;
    protected int     idxFormat      = 3;

    // areas
    protected int     minimum        = -1; // copied from recordFrom
    /**
     * init normalizes these from the record clause; maximum sizes tempRecord and is the upper
     * bound rewrite checks, and isFixed holds when the two are equal.
     */
    protected int     maximum        = -1; // copied from recordTo
    protected int     numberOfKeys   = 0;
    /**
     * Topmost parent of the first key, found in init; key offsets are measured from its address,
     * and the server-side write, rewrite and delete replace it with the incoming bytes.
     */
    protected Variable  masterRecord   = null; // top level record of the first key
    protected Variable[] keyArray      = null;
    /**
     * keyLength and keyOffsets have room for 256 keys and splitKeyList for 255, so numberOfKeys
     * must stay within those sizes.
     */
    protected int[]   keyLength      = new int [256];
    protected boolean[] keyDuplicates= null;
    /**
     * Holds the status as a positive number after setIOStatus; getPriorError hands it back
     * negated.
     */
    protected int     priorErrorCode = 0;
    protected int     lastAccessError= 0;
    protected boolean lastWasARead   = false; // used for rewrite and delete
    protected boolean lastWasAStart  = false; // used for sequential start
    protected boolean isRewrite      = false;

    // key offset of the current file position
    protected int fileMarkerKeyOffset= 0;
    protected boolean readOnlyCaching = true;

    protected int[] keyOffsets       = new int [256];

    /**
     * Filled in init with the keyArray indexes of composite keys, so synchronizeKeys can refresh
     * only those.
     */
    protected int[] splitKeyList  = null; // indices of key that contains at
                                          // least 1 VarList
    protected int   numberOfSplitKeys = 0;

    /**
     * readNext sets 1 and readPrevious sets -1; readData treats any value of 0 or more as a
     * forward read when an optional file is missing.
     */
    protected int   seqDirection   = 1;   // next
    protected int   openMode       = 0;   // any IDZ/IDX mode to include locking
    protected boolean locking      = false;

    /**
     * Scratch buffer of maximum bytes, allocated in init, that readData fills and the read methods
     * copy out of.
     */
    private byte tempRecord[];

    /**
     * Incremented after each open that succeeds and each read, write, rewrite or delete whose
     * error flag comes back false.
     */
    private long totalTransactions = 0;

    // warning messages
    protected void warning(String x, String y) {
	// Logs only while LogSetup.IS_LOGGING is set, prefixing the calling method's name so the
	// source of a status can be traced.
	if (LogSetup.IS_LOGGING)
	    LogSetup.LOGGER.warning("IndexedFile." + x + ": " + y);
    }

    public void setContext(Context ctx) {
	context = ctx;
    }
    protected Context context;

    // ---------------------------------------------------------------------
    // read binary record from remote or local client
    protected final byte[] readBytes(DataInputStream in) {
	// Reads an int length and then that many bytes; a negative length or any stream failure gives
	// null, so callers cannot tell a refused read from a broken connection.
	try {
	    int len = in.readInt();
	    if (len < 0)
		return null;
	    // grow with the data actually received rather than the announced length
	    int chunkSize = min(len, 8192);
	    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
	    byte chunk[] = new byte[chunkSize];
	    int remaining = len;
	    // For a length of 20000 the loop reads 8192, 8192 and 3616 bytes; a length of 0 skips the
	    // loop and returns an empty array.
	    while (remaining > 0) {
		int n = min(remaining, chunkSize);
		// readFully blocks until n bytes arrive or throws at end of stream, which falls through to
		// the null return.
		in.readFully(chunk, 0, n);
		buf.write(chunk, 0, n);
		remaining -= n;
	    }
	    return buf.toByteArray();
	} catch (Exception ex) {
	    // null signals a failed read
	}
	return null;
    }

    // ---------------------------------------------------------------------
    // write blob to remote or local server
    protected final boolean writeBytes(DataOutputStream out, byte[] b) {
	// Sends the same int length prefix that readBytes expects, then the bytes; nothing is flushed
	// here, so the caller must flush once the whole request is written.
	if (b == null || out == null)
	    return false;
	try {
	    int len = b.length;
	    out.writeInt(len);
	    out.write(b, 0, len);
	    return true;
	} catch (Exception ex) {
	}
	return false;
    }

    // ---------------------------------------------------------------------
    // send a string argument to remote server: length followed by the chars
    protected final boolean writeString(DataOutputStream out, String data) {
	if (data == null || out == null)
	    return false;
	try {
	    // The count is in chars, and writeChar sends each as two bytes, so "abc" takes 4 + 6 = 10
	    // bytes on the wire.
	    out.writeInt(data.length());
	    for (int i = 0; i < data.length(); i++)
		out.writeChar (data.charAt(i));
	    return true;
	} catch (Exception ex) {
	}
	return false;
    }

    // ---------------------------------------------------------------------
    // remote: deactivate/close server connection
    protected void deactivateRemote() {
	// Each stream is closed in its own try so a failure on one still lets the others close; out is
	// flushed first so buffered request bytes are not dropped.
	try {
	    if (in != null)
		in.close();
	}
	catch (Exception ex) {
	}
	try {
	    if (out != null) {
		out.flush();
		out.close();
	    }
	} catch (Exception ex) {
	}
	try {
	    if (server != null) {
		server.close();
	    }
	} catch (Exception ex) {
	}
	// Nulling the fields lets activateRemote call this on a fresh object and lets a second call do
	// nothing.
	server = null;
	in = null;
	out = null;
    }

    // ---------------------------------------------------------------------
    // remote: open new server connection and initialize input and output
    protected boolean activateRemote() {
	// if already open, close it
	deactivateRemote();
	try {
	    // Both streams are buffered, so every request written to out has to end with flush or the
	    // server never sees it.
	    server = new Socket(site, port);
	    in = new DataInputStream(new BufferedInputStream
				     (server.getInputStream()));
	    out = new DataOutputStream(new BufferedOutputStream
				       (server.getOutputStream()));
	    return true;
	} catch (Exception ex) {
	    // Closes whatever part of the connection was opened before the failure.
	    deactivateRemote();
	    return false;
	}
    }

    /**
     * Each composite key is refreshed with fillFromMemory so it matches the record bytes before a
     * verb uses it; before init has run splitKeyList is null and nothing happens.
     */
    protected void synchronizeKeys() {
	// transfer data from arrays to composites if required
	if (splitKeyList == null) return;
	for (int i = 0; i < numberOfSplitKeys; i++) {
	    ((VariableList) keyArray[splitKeyList[i]]).fillFromMemory();
	}
    }

    protected Variable getKeyFromBytes(int k, byte[] tempBytes) {
        return keyArray[k].createKeyFromBytes(tempBytes, masterRecord.getAddress());
    }

    // what is the key numbr that this key reference points to?
    protected int findKeyOffset(Variable key) {
        // Returns the index of the first key at the same address whose kind matches: both plain or
        // both composite.
        int addr = key.getAddress();
        for (int i = 0; i < numberOfKeys; i++)
            if (addr == keyArray[i].getAddress()
				 && !(key instanceof VariableList
				      ^ keyArray[i] instanceof VariableList) ){
		if (key instanceof VariableList
		    && keyArray[i] instanceof VariableList) {
		    // Two composites at the same address match only if their member addresses also agree;
		    // otherwise the search goes on.
		    if (((VariableList) key).hasSameAddresses
			((VariableList) keyArray[i]))
			return i;
                } else {
        	    return i;
        	}
            }
        // -1 means no declared key matches; readData, start and remote_read all treat it as a
        // missing record.
        return -1;
    }

    // used by both subclasses
    protected boolean remote_init() {
	// Opens a fresh connection and sends the whole file description; it runs at the end of init,
	// after keyLength is filled, because those lengths go out here.
	if (!activateRemote()) return false;
	try {
	    // The '@' section carries the file clauses; the server reads them in this order, so fields
	    // cannot be reordered on one side only.
	    out.writeByte ('@');
	    out.writeBoolean (optional);
	    writeString (out, filename);
	    out.writeInt (reserve);
	    out.writeInt (accessMode);
	    out.writeInt (blockFrom);
	    out.writeInt (blockTo);
	    out.writeBoolean (isRecords);
	    out.writeInt (recordFrom);
	    out.writeInt (recordTo);
	    out.writeBoolean (dependingOn != null);

	    out.writeInt (newModes);
	    out.writeInt (keyCompression);
	    out.writeInt (dataCompression);
	    out.writeInt (idxFormat);

	    // The 'A' section sends the master record address, the key count and, for each key, its
	    // class name, duplicates flag, length and index byte form.
	    out.writeByte ('A');
	    out.writeInt (masterRecord.getAddress());
	    out.writeInt (numberOfKeys);
	    for (int i = 0; i < numberOfKeys; i++) {
		writeString (out, keyArray[i].getClassName());
		out.writeBoolean (keyDuplicates[i]);
		out.writeInt (keyLength[i]);
		writeBytes (out, keyArray[i].toIdxByteArray());
	    }
	    // One flush sends the whole description; no reply is read here, so the server's answer to
	    // it arrives with the first later reply.
	    out.flush();
	    return true;
	} catch (Exception ex) {
	}
	return false;
    }

    protected boolean remote_resetCache() {
	try {
	    // Like most commands, 'V' is answered with an int status followed by a boolean result; the
	    // status is applied before the boolean is returned.
	    out.writeByte ('V');
	    out.flush();
	    int returnStatus = in.readInt();
	    boolean booleanStatus = in.readBoolean();
	    setIOStatus (returnStatus);
	    return booleanStatus;
	} catch (Exception ex) {
	}
	return false;
    }

    protected boolean remote_flushCache() {
	try {
	    // 'U' follows the same status-then-boolean reply as 'V'.
	    out.writeByte ('U');
	    out.flush();
	    int returnStatus = in.readInt();
	    boolean booleanStatus = in.readBoolean();
	    setIOStatus (returnStatus);
	    return booleanStatus;
	} catch (Exception ex) {
	}
	return false;
    }

    protected boolean remote_open(int mode) {
	try {
	    // Position starts on key 0 after an open, so a first sequential read uses the primary key.
	    fileMarkerKeyOffset = 0;
	    out.writeByte ('B');
	    out.writeInt (mode);
	    out.flush();
	    int returnStatus = in.readInt();
	    boolean booleanStatus = in.readBoolean();
	    setIOStatus (returnStatus);
	    return booleanStatus;
	} catch (Exception ex) {
	    // the server closes the connection when it refuses the file
	    setIOStatus (-37);
	}
	return false;
    }

    protected boolean remote_close(int mode) {
	try {
	    // 'C' carries the close mode and is answered with a status and a boolean.
	    out.writeByte ('C');
	    out.writeInt (mode);
	    out.flush();
	    int returnStatus = in.readInt();
	    boolean booleanStatus = in.readBoolean();
	    setIOStatus (returnStatus);
	    return booleanStatus;
	} catch (Exception ex) {
	}
	return false;
    }

    protected boolean remote_start(int mode, Variable key) {
	// k stays 0 if the lookup throws, but that case ends in the catch block.
	int k = 0;
        try {
	    // check to see which key is referenced
	    k = findKeyOffset(key);
	    // a transient key at a key's address is sent as -2 - offset
	    if (k >= 0 && keyArray[k] != key)
		k = -2 - k;
	    out.writeByte ('D');
	    out.writeInt (mode);
	    out.writeInt (k);
	    writeBytes (out, key.toByteArray());
	    out.flush();
	    // The reply is the status, the new key offset for the file position and the boolean
	    // result.
	    int returnStatus = in.readInt();

	    // get key offset for getInValidKey on status read
	    fileMarkerKeyOffset = in.readInt();
	    boolean returnBoolean = in.readBoolean();
	    setIOStatus (returnStatus);
	    return returnBoolean;
	} catch (Exception ex) {
	    setIOStatus (-30);
	}
	// After a failure the status is -30 and true is returned, which callers read as an error flag.
	return true;
    }

    protected static final int min(int i, int j){
	if (i < j) return i;
	return j;
    }

    /**
     * readData returns only a byte count, so its boolean outcome is left here and read hands it
     * back as its own result.
     */
    protected boolean readDataResult = false;

    // called by subclasses
    protected int readData(Variable key, int keyNumber, byte tempRecord[],
			   int lockMode, double waitSeconds) {
        // Returns the number of record bytes placed in tempRecord, 0 on every rejection, and
        // leaves the outcome in readDataResult.
        boolean isOpen       = isOpen();
        boolean isSequential = isSequential();

	if (!isOpen && isOptional()){
	    lastAccessError = READING;
	    lastWasARead = false;
	    lastWasAStart = false;
	    // A missing optional file read sequentially forward reports -10, at end, with result true;
	    // a random or backward read reports -23 and the result comes from isInvalidKey.
	    if (isSequential && seqDirection >= 0) {
		int ret = -10;
		setIOStatus (ret);
		readDataResult = true; // at end
	    } else {
		int ret = -23;
		setIOStatus (ret);
		readDataResult = isInvalidKey (ret);
		warning ("readData", "invalid key, random record missing");
	    }
	    return 0;
	}
	else if (!isOpen || !isReadable()) {
	    lastAccessError = READING;
	    lastWasARead = false;
	    lastWasAStart = false;
	    warning ("readData",
		     "operation on file not open for input");
	    int ret = -47;
	    setIOStatus (ret);
	    readDataResult = true;
	    return 0;
	}
        else if (isSequential && (lastAccessError == READING)) {
            lastWasARead     = false;
            lastWasAStart    = false;
            int ret = -46;
	    setIOStatus(ret);
	    readDataResult = isInvalidKey (ret);
            warning ("readData",
		     "can't read, prior error file status ignored");
	    return 0;
        }
        else {
	    // The status is cleared before the key lookup so a later failure status is the only one
	    // left.
	    int ret = 0;
	    setIOStatus(ret);
	    lastAccessError = READING;
	    lastWasARead    = false;
	    // check to see which key is referenced
	    keyNumber = findKeyOffset(key);
	    if (keyNumber < 0) {
		lastWasAStart = false; // we lose the file position
		fileMarkerKeyOffset = -1;
		ret = -23;
		setIOStatus(ret);
		readDataResult = isInvalidKey(ret);
		warning ("readData",
			 "invalid key, random record missing");
		return 0;
	    }
	    else {
		// All checks passed, so the engine's byte count and status stand as they are.
		return idx_readData(key, keyNumber, tempRecord,
				    lockMode, waitSeconds);
	    }
	}
    }

    // called by subclass
    protected boolean remote_read(Variable next, Variable key,
		int lockMode, double waitSeconds) {
	try {
	    // The 'E' request carries lock mode, wait time, the key index (-1 when unmatched) and the
	    // key bytes.
	    out.writeByte ('E');
	    out.writeInt (lockMode);
	    out.writeDouble (waitSeconds);

	    int keyNumber = findKeyOffset (key);
	    out.writeInt (keyNumber);

	    byte b[] = key.toByteArray();
	    writeBytes (out, b);
	    out.flush();

	    // The reply is the status, the new position key offset and a blob built like the
	    // server-side read result.
	    int returnStatus = in.readInt();
	    fileMarkerKeyOffset = in.readInt();
	    b = readBytes (in);
	    // The blob's first byte is the error flag and the rest is the record: a 101-byte blob
	    // writes 100 bytes into next and moves 100 into dependingOn.
	    boolean paramErr = b[0] != 0;
	    int addr = b.length - 1;
	    if (addr > 0) {
		next.writeBytesToMemory(b, 1, addr); // get result
		// dependingOn receives the length of the record actually returned, so a variable-length
		// record reports its true size.
		if (dependingOn != null)
		    dependingOn.move(addr);
	    }

	    setIOStatus (returnStatus);
	    return paramErr;
	} catch (Exception ex) {
	    setIOStatus (-30);
	}
	return true;
    }

    // called by subclasses
    protected boolean remote_readNext(Variable next,
				      int lockMode, double waitSeconds) {
	try {
	    // 'F' sends the current position key offset and that key's bytes so the server continues
	    // from the same position.
	    out.writeByte ('F');
	    out.writeInt (lockMode);
	    out.writeDouble (waitSeconds);

	    out.writeInt (fileMarkerKeyOffset);
	    int idx = fileMarkerKeyOffset;
	    if (idx < 0)
		idx = 0; // provide a valid key for decoding
	    writeBytes (out, keyArray[idx].toByteArray());
	    out.flush();

	    int returnStatus = in.readInt();
	    fileMarkerKeyOffset = in.readInt();
	    byte b[] = readBytes (in);
	    boolean paramErr = b[0] != 0;
	    int addr = b.length - 1;
	    if (addr > 0) {
		next.writeBytesToMemory(b, 1, addr); // get result
		if (dependingOn != null)
		    dependingOn.move(addr);
	    }

	    setIOStatus (returnStatus);
	    return paramErr;
	} catch (Exception ex) {
	    setIOStatus (-30);
	}
	return true;
    }

    protected boolean remote_readPrevious(Variable next,
				      int lockMode, double waitSeconds) {
	try {
	    // '[' uses the same layout as 'F' but asks for the previous record.
	    out.writeByte ('[');
	    out.writeInt (lockMode);
	    out.writeDouble (waitSeconds);

	    out.writeInt (fileMarkerKeyOffset);
	    int idx = fileMarkerKeyOffset;
	    if (idx < 0)
		idx = 0; // provide a valid key for decoding
	    writeBytes (out, keyArray[idx].toByteArray());
	    out.flush();

	    int returnStatus = in.readInt();
	    fileMarkerKeyOffset = in.readInt();
	    byte b[] = readBytes (in);
	    boolean paramErr = b[0] != 0;
	    int addr = b.length - 1;
	    if (addr > 0) {
		next.writeBytesToMemory(b, 1, addr); // get result
		if (dependingOn != null)
		    dependingOn.move(addr);
	    }

	    setIOStatus (returnStatus);
	    return paramErr;
	} catch (Exception ex) {
	    setIOStatus (-30);
	}
	return true;
    }

    protected boolean remote_write(Variable next,
				       int lockMode, double waitSeconds) {
	try {
	    out.writeByte ('G');
	    out.writeInt (lockMode);
	    out.writeDouble (waitSeconds);
	    // The false flag tells the server this is a plain WRITE; writeNext sends true in the same
	    // place.
	    out.writeBoolean (false);
	    // The dependingOn length goes with the record, or -1 when the file has no such field.
	    if (dependingOn != null)
		out.writeInt (dependingOn.toInt());
	    else
		out.writeInt (-1);
	    writeBytes (out, next.toByteArray());
	    out.flush();

	    int returnStatus = in.readInt();
	    fileMarkerKeyOffset = in.readInt();
	    boolean booleanStatus = in.readBoolean(); // paramErr
	    setIOStatus (returnStatus);
	    return booleanStatus;
	} catch (Exception ex) {
	    setIOStatus (-30);
	}
	return true;
    }

    // called by subclasses
    protected boolean remote_writeNext(Variable next) {
	try {
	    // 'H' has no lock mode or wait time; the true flag marks a write-next.
	    out.writeByte ('H');
	    out.writeBoolean (true);
	    if (dependingOn != null)
		out.writeInt (dependingOn.toInt());
	    else
		out.writeInt (-1);
	    writeBytes (out, next.toByteArray());
	    out.flush();

	    int returnStatus = in.readInt();
	    fileMarkerKeyOffset = in.readInt();
	    boolean booleanStatus = in.readBoolean(); // paramErr
	    setIOStatus (returnStatus);
	    return booleanStatus;
	} catch (Exception ex) {
	    setIOStatus (-30);
	}
	return true;
    }

    // called by subclasses
    protected boolean remote_rewrite(Variable next,
				     int lockMode, double waitSeconds) {
	try {
	    // 'I' mirrors 'G' without the flag byte.
	    out.writeByte ('I');
	    out.writeInt (lockMode);
	    out.writeDouble (waitSeconds);

	    if (dependingOn != null)
		out.writeInt (dependingOn.toInt());
	    else
		out.writeInt (-1);
	    writeBytes (out, next.toByteArray());
	    out.flush();

	    int returnStatus = in.readInt();
	    fileMarkerKeyOffset = in.readInt();
	    boolean booleanStatus = in.readBoolean(); // paramErr
	    setIOStatus (returnStatus);
	    return booleanStatus;
	} catch (Exception ex) {
	    setIOStatus (-30);
	}
	return true;
    }

    // called by subclasses
    protected boolean remote_delete(int lockMode, double waitSeconds) {
	try {
	    // The whole master record is sent, and the server-side delete(byte[]) reloads every key
	    // from those bytes.
	    out.writeByte ('J');
	    out.writeInt (lockMode);
	    out.writeDouble (waitSeconds);
	    writeBytes (out, masterRecord.toByteArray());
	    out.flush();

	    int returnStatus = in.readInt();
	    fileMarkerKeyOffset = in.readInt();
	    boolean booleanStatus = in.readBoolean(); // paramErr
	    setIOStatus (returnStatus);
	    return booleanStatus;
	} catch (Exception ex) {
	    setIOStatus (-30);
	}
	return true;
    }

    // called by subclasses
    protected void remote_unlock() {
	try {
	    // Each of the lock commands 'W', 'X', 'Y' and 'Z' gets only a status back; a failed
	    // exchange leaves the previous status in place.
	    out.writeByte ('W');
	    out.flush();
	    int returnStatus = in.readInt();
	    setIOStatus (returnStatus);
	} catch (Exception ex) {
	}
    }

    // called by subclasses
    protected void remote_exclusive() {
	try {
	    out.writeByte ('X');
	    out.flush();
	    int returnStatus = in.readInt();
	    setIOStatus (returnStatus);
	} catch (Exception ex) {
	}
    }

    // called by subclasses
    protected void remote_exclusiveConditionally() {
	try {
	    out.writeByte ('Y');
	    out.flush();
	    int returnStatus = in.readInt();
	    setIOStatus (returnStatus);
	} catch (Exception ex) {
	}
    }

    // called by subclasses
    protected void remote_unexclusive() {
	try {
	    out.writeByte ('Z');
	    out.flush();
	    int returnStatus = in.readInt();
	    setIOStatus (returnStatus);
	} catch (Exception ex) {
	}
    }

    // Track the IO calls
    public void setTotalNumberOfTransactions(long x) {
	this.totalTransactions = x;
    }

    public long getTotalNumberOfTransactions() {
	return totalTransactions;
    }
    
    // transaction support methods
    public boolean supportsTransactions() { return false; }
    public boolean begin() { return false; }
    public boolean commit() { return false; }
    public boolean rollback() { return false; }
    public boolean recover() { return false; }

    public int getFileMarkerKeyOffset() { return fileMarkerKeyOffset; }

    // ---------------------------------------------------------------------
    boolean init (boolean remote, String site, int port,
		  String filename, int numberOfKeys, Variable[] keyArray,
		  boolean[] keyDuplicates, boolean optional, int reserve,
		  Variable fileStatus, int accessMode,
		  int blockFrom, int blockTo,
		  boolean isRecords, int recordFrom, int recordTo,
		  Variable dependingOn) {
	// The shorter overloads pass 0 for the missing options and, through the longest one, false for
	// dataEncryption.
	return init (remote, site, port, filename, numberOfKeys,
		     keyArray, keyDuplicates, optional, reserve,
		     fileStatus, accessMode, blockFrom, blockTo,
		     isRecords, recordFrom, recordTo, dependingOn,
		     0, 0, 0, 0);
    }

    // ---------------------------------------------------------------------
    boolean init (boolean remote, String site, int port,
		  String filename, int numberOfKeys, Variable[] keyArray,
		  boolean[] keyDuplicates, boolean optional, int reserve,
		  Variable fileStatus, int accessMode,
		  int blockFrom, int blockTo,
		  boolean isRecords, int recordFrom, int recordTo,
		  Variable dependingOn, int newModes) {
	return init (remote, site, port, filename, numberOfKeys,
		     keyArray, keyDuplicates, optional, reserve,
		     fileStatus, accessMode, blockFrom, blockTo,
		     isRecords, recordFrom, recordTo, dependingOn,
		     newModes, 0, 0, 0);
    }

    // ---------------------------------------------------------------------
    boolean init (boolean remote, String site, int port,
		  String filename, int numberOfKeys, Variable[] keyArray,
		  boolean[] keyDuplicates, boolean optional, int reserve,
		  Variable fileStatus, int accessMode,
		  int blockFrom, int blockTo,
		  boolean isRecords, int recordFrom, int recordTo,
		  Variable dependingOn, int newModes, int keyCompression,
		  int dataCompression, int idxFormat) {
	return init (remote, site, port, filename, numberOfKeys,
		     keyArray, keyDuplicates, optional, reserve,
		     fileStatus, accessMode, blockFrom, blockTo,
		     isRecords, recordFrom, recordTo, dependingOn,
		     newModes, keyCompression, dataCompression, idxFormat,
		     false);
    }

    // ---------------------------------------------------------------------
    public boolean init (boolean remote, String site, int port,
		  String filename, int numberOfKeys, Variable[] keyArray,
		  boolean[] keyDuplicates, boolean optional, int reserve,
		  Variable fileStatus, int accessMode,
		  int blockFrom, int blockTo,
		  boolean isRecords, int recordFrom, int recordTo,
		  Variable dependingOn, int newModes, int keyCompression,
			 int dataCompression, int idxFormat, boolean dataEncryption) {

        // Rejects a missing key array before any field is changed.
        if (keyArray == null)
	    return false;

	this.remote = remote;
	this.site   = site;
	this.port   = port;

	this.filename       = filename;
	this.numberOfKeys   = numberOfKeys;
	this.keyArray       = keyArray;
	this.keyDuplicates  = keyDuplicates;
	this.optional       = optional;
	this.reserve        = reserve;
	this.fileStatus     = fileStatus;
	this.accessMode     = accessMode;
	this.blockFrom      = blockFrom;
	this.blockTo        = blockTo;
	this.isRecords      = isRecords;
	this.recordFrom     = recordFrom;
	this.recordTo       = recordTo;
	this.dependingOn    = dependingOn;

	this.newModes       = newModes;
	this.keyCompression = keyCompression;
	this.dataCompression= dataCompression;
	this.dataEncryption = dataEncryption;
	this.idxFormat      = idxFormat;

	// Sizes are normalized: recordFrom 10 with recordTo -5 gives 10..10, and recordFrom 50 with
	// recordTo 20 gives 50..50; only when both are negative does maximum stay -1.
	minimum = recordFrom;
	maximum = recordTo;

	// basic cleanup
	if (maximum < 0)
	    maximum = -1;
	if (minimum < 0)
	    minimum = -1;
	if (minimum < 0 && maximum >= 0)
	    minimum = maximum;
	if (maximum < 0 && minimum >= 0)
	    maximum = minimum;
	if (minimum > maximum)
	    maximum = minimum;
	// Block sizes follow the same rules, so blockFrom never exceeds blockTo and one side fills in
	// for the other.
	if (this.blockFrom < 0)
	    this.blockFrom = -1;
	if (this.blockTo < 0)
	    this.blockTo = -1;
	if (this.blockFrom > this.blockTo)
	    this.blockTo = this.blockFrom;
	if (this.blockFrom < 0 && this.blockTo >= 0)
	    this.blockFrom = this.blockTo;

	// identify split keys and their number
	splitKeyList = new int[255];
	numberOfSplitKeys = 0;
	for (int i = 0; i < numberOfKeys; i++) {
	    if (keyArray[i] instanceof VariableList) {
		splitKeyList[numberOfSplitKeys++] = i;
	    }
	}

	// transfer data of split keys to shared array buffers
	synchronizeKeys();

	// get the first key and its address
	masterRecord = keyArray[0];
	// A null first key fails init before the record, buffers or connection are set up.
	if (masterRecord == null) return false;

        // if first key is at a different address, find master
	if (masterRecord instanceof VariableList)
	    masterRecord = ((VariableList)masterRecord).getList()[0];
	// Climbing through getParent ends at the topmost record that holds every key.
	while (masterRecord.getParent() != null)
	    masterRecord = masterRecord.getParent();

	int masterRecordAddr = masterRecord.getAddress();

	// Lengths and offsets are recorded for every key; a null key keeps its previous length.
	for (int i = 0; i < numberOfKeys; i++) {

	    if (keyArray[i] != null) {
		keyLength[i] = keyArray[i].length();
	    }

	    // VARIABLE_LISTS have same address as parent
 	    // but multidimensional arries with two keys Variable is clonned
	    if (keyArray[i] instanceof VariableList) {
		// Composite keys get offset 0 because they share the parent's address.
		keyOffsets[i] = 0;
	    } else {
		// The offset is relative to the master record: a record at address 1000 with a key at 1012
		// gives 12.
		keyOffsets[i] = keyArray[i].getAddress() - masterRecordAddr;
	    }
	}

	// without a record size clause the record is as long as its description
	if (maximum < 0)
	    minimum = maximum = this.recordFrom = this.recordTo = masterRecord.length();

	// transient memory for fileoperations
	tempRecord = new byte [maximum];

	// initialize IO engine (local or remote)
	boolean r = idx_init();
	// The engine must start before the connection, and a failed engine start ends init without
	// contacting the server.
	if (!r) return false;

	// remote_init sends keyLength and keyDuplicates, which are ready at this point.
	if (remote)
		r = remote_init();
	return r;
    }

    // only needed if keys change (FIELDLISTS)
    void resetKeyInfo() {
	// Reuses splitKeyList and masterRecord from init, so it must follow a successful init; the
	// master record itself is not recomputed.
	numberOfSplitKeys = 0;
	for (int i = 0; i < numberOfKeys; i++) {
	    if (keyArray[i] instanceof VariableList) {
		splitKeyList[numberOfSplitKeys++] = i;
	    }
	}
	// transfer data of split keys to shared array buffers
	synchronizeKeys();

	int masterRecordAddr = masterRecord.getAddress();
	for (int i = 0; i < numberOfKeys; i++) {
	    if (keyArray[i] != null) {
		keyLength[i] = keyArray[i].length();
	    }

	    // VARIABLE_LISTS have same address as parent
 	    // but multidimensional arries with two keys Variable is clonned
	    if (keyArray[i] instanceof VariableList) {
		keyOffsets[i] = 0;
	    } else {
		keyOffsets[i] = keyArray[i].getAddress() - masterRecordAddr;
	    }
	}
    }

    boolean setFilename(String filename) {
	// The new name is stored and given to the engine; nothing is sent to a remote server.
	this.filename = filename;
	return idx_setFilename(filename);
    }

    boolean resetCache() {
	if (remote)
		return remote_resetCache();
	else
		return idx_resetCache();
    }

    boolean flushCache() {
	if (remote)
		return remote_flushCache();
	else
		return idx_flushCache();
    }

    boolean open(int mode) {
        // Keys are synchronized before the open so composite keys match the record bytes.
        synchronizeKeys();

	if (remote) {
	    boolean booleanStatus = remote_open (mode);
	    // Only successful opens count as transactions.
	    if (booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
	else {

	    // The open mode and locking flag are recorded even if the open is then refused.
	    setOpenMode(mode);
	    lastAccessError = NOTHING;
	    lastWasARead = false;
	    lastWasAStart = false;
	    if (isOpen()) {
		setIOStatus (-41);
		warning ("open", "operation not valid, file already open");
		return false;
	    }

	    // try open for extend fast fail
	    if ((mode & 4) != 0 && !isSequential()) {
		setIOStatus (-37);
		warning ("open", "open extend on non-sequential not supported");
		return false;
	    }
	    if (optional) {
		// Bit 8 is added for optional files before the mode reaches idx_open.
		mode |= 8;
	    }
	    // read only caching by default
	    readOnlyCaching = true;
	    // The IDXCACHEMODE global parameter chooses caching; "READWRITE" or "RW" turns read-only
	    // caching off and skips the block below.
	    String mystr = RuntimeEnvironment.getGlobalParameter("IDXCACHEMODE");
	    if (mystr != null) {
		mystr = mystr.trim();
		if (mystr.equalsIgnoreCase("READWRITE")
		    || mystr.equalsIgnoreCase("RW"))
		    readOnlyCaching = false; // caching for read-write files
	    }
	    // writeable opens drop read only caching unless
	    // READONLY/RO is requested explicitly
	    if (readOnlyCaching) { // in RO mode
		// Trace: with no parameter, a mode with bit 0x8000 clears readOnlyCaching; with "RO" the
		// same mode clears it and the override sets it back.
		if ((mode & 0x8000) != 0) {
		    readOnlyCaching = false; // finally only for R modes
		}
		// allow explicit mode override
		if (!readOnlyCaching && mystr != null
		    && (mystr.equalsIgnoreCase("READONLY")
			|| mystr.equalsIgnoreCase("RO")))
		    readOnlyCaching = true;
	    }

	    setIOStatus(0);
	    // The status was cleared just before, so any status seen after the call comes from the
	    // engine.
	    boolean booleanStatus = idx_open (mode);
	    if (booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
    }

    boolean close(int mode) {
        // Remote closes skip the local open check and state reset and use the server's status.
        synchronizeKeys();
	if (remote) {
	    return remote_close (mode);
        }
	else {
	    lastAccessError = NOTHING;
	    lastWasARead = false;
	    lastWasAStart = false;
	    if (!isOpen()) {
		setIOStatus (-42);
		warning ("close", "already closed");
		return false;
	    }
	    // Cached data is flushed before the engine closes, and the flush result is ignored.
	    flushCache();
	    setIOStatus(0);
	    return idx_close (mode);
	}
    }

    // start on the first key
    boolean start (int lockMode) {
	// Uses the primary key as it stands in the record.
	return start (lockMode, keyArray[0]);
    }

    boolean start (int lockMode, int k, byte keyBytes[]) {
	// A key index of 0 or more loads the received bytes into that key before starting.
	if (k >= 0) {
	    keyArray[k].writeBytesToMemory(keyBytes, 0, keyBytes.length);
	}
	else if (k < -1) {
	    //transient
	    k = (-2) - k; // decode
	    // A transient key is a new Variable over the key's memory at its address, so the declared
	    // key object is left as it was.
	    Variable na = new Variable(keyBytes,
	        keyArray[k].getMemory(), keyArray[k].getAddress());
	    return start (lockMode, na);
	}
	// A k of -1 reaches start(int, int), which rejects it with -23.
	return start (lockMode, k); // -1 will fail on all layers
    }

    boolean start (int lockMode, int keyNumber) {
	// A negative key number fails with -23 and clears the position.
	if (keyNumber < 0) {
	    lastAccessError = STARTING;
	    lastWasARead = false;
	    lastWasAStart = false;
	    fileMarkerKeyOffset = -1;
	    int ret = -23;
	    setIOStatus (ret);
	    warning ("start", "invalid key, random record missing");
	    return isInvalidKey (ret);
	}
	else
	    return start (lockMode, keyArray[keyNumber]);
    }

    boolean start (int lockMode, Variable key) {
        // Local starts check state first: a missing optional file gives -23, a file closed or not
        // readable gives -47, and only otherwise does idx_start run.
        synchronizeKeys();
	if (remote)
	    return remote_start(lockMode, key);
	else {
	    lastAccessError = STARTING;
	    lastWasARead = false;
	    lastWasAStart = false;
	    if  (!isOpen() && isOptional()) {
		fileMarkerKeyOffset = -1;
		int ret = -23;
		setIOStatus (ret);
		warning ("start", "invalid key, random record missing");
		return isInvalidKey (ret);
	    }
	    else if (!isOpen() || !isReadable()) {
		fileMarkerKeyOffset = -1;
		int ret = -47;
		setIOStatus (ret);
		warning ("start", "operation invalid, file not open for input");
		return isInvalidKey (ret);
	    }
	    else {
		setIOStatus(0);
		return idx_start (lockMode, key);
	    }
	}
    }

    // remote on server side for local file/tdb file
    byte[] read (boolean isSequential, int keyNumber, byte keyBytes[], int lockmode, 
		                  double waitSeconds, int seqDirection) {

	// save access mode now
	int savedAccessMode = accessMode;

	// The caller's flag is overridden by the file's own access mode: random forces keyed reads,
	// sequential forces sequential ones.
	if (isRandom())
	    isSequential = false;
	if (isSequential())
	    isSequential = true;

	// sequential read check is required.
	if (isSequential) {
	    // A sequential read needs a known position; without one the result is a single flag byte
	    // after -23.
	    if (fileMarkerKeyOffset < 0) {
		lastAccessError = READING;
		lastWasARead = false;
		lastWasAStart = false;
		int ret = -23;
		setIOStatus (ret);
		warning ("read", "invalid key, random record missing");
		boolean invalidKey = isInvalidKey (ret);
		byte[] c = new byte[1];
		c[0] = (invalidKey? (byte) 1 : 0);
		return c;
	    }
	    // Each return path below puts the saved access mode back.
	    accessMode = FileConstants.SEQUENTIAL; // if random replace
	}

	this.seqDirection = seqDirection;
	// Unknown key numbers produce the same one-byte flag answer with -23.
	if (keyNumber < 0) {
	    fileMarkerKeyOffset = -1;
	    int ret = -23;
	    setIOStatus (ret);
	    warning ("start", "invalid key, random record missing");
	    boolean invalidKey = isInvalidKey (ret);
	    byte[] c = new byte[1];
	    c[0] = (invalidKey? (byte) 1 : 0);
	    if (isSequential)
		accessMode = savedAccessMode;
	    return c;
	}

	// At most the key's own length is copied, so longer received key bytes are cut short.
	keyArray[keyNumber].writeBytesToMemory(keyBytes, 0, min(keyBytes.length, keyArray[keyNumber].length()) );

	int size = readData(keyArray[keyNumber], keyNumber, tempRecord, lockmode, waitSeconds);
	// The answer is one flag byte plus size record bytes; a failed read answers with the flag
	// alone.
	byte c[] = new byte[1 + size];
	// copy data into result
	if (size > 0)
	    System.arraycopy(tempRecord, 0, c, 1, size);
	// now save the return value
	c[0] = (readDataResult? (byte) 1 : 0);

	// set previous access modeback
	if (isSequential)
	    accessMode = savedAccessMode;

	// and fill all the keys after the data
	if (c.length > 1) {
	    // Keys are refilled from the returned record; the +1 skips the flag byte, and a key that
	    // falls outside the data is left unchanged.
	    int nak = numberOfKeys; // keys not compressed
	    for (int i = 0; i < nak; i++) {
		try {
		    keyArray[i].writeBytesToMemory(c, keyArray[i].getAddress() + 1, keyArray[i].length());
		} catch (Exception ex) {
		    // error intentionally suppressed
		}
	    }
	}
	return c;
    }

    boolean read (Variable next, Variable key, int lockmode,
			     double waitSeconds) {
        synchronizeKeys();
	if (remote) {
	    // Here true means an error or invalid key, so only a false result counts as a transaction.
	    boolean booleanStatus = remote_read (next, key, lockmode, waitSeconds);
	    if (!booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
	else {
	    // readData repeats this lookup itself; keyNumber is passed through only to satisfy its
	    // signature.
	    int keyNumber = findKeyOffset(key);
	    int size = readData (key, keyNumber, tempRecord, lockmode,
				 waitSeconds);
	    // Nothing is copied into next when the read returned no bytes.
	    if (size > 0)
		next.writeBytesToMemory(tempRecord, 0, size);
	    if (!readDataResult)
		totalTransactions++;
	    return readDataResult;
	}
    }

    boolean read (Variable next, int lockMode, double waitSeconds) {
	// Without a key, sequential files read the next record and others read by the primary key.
	if (isSequential())
	    return readNext (next, lockMode, waitSeconds);
	else
	    return read (next, keyArray[0], lockMode, waitSeconds);
    }

    boolean readFirst(Variable next,
			    int lockMode, double waitSeconds) {
	// Needs a current key; reading the first record positions on that key's low values and then
	// reads forward.
	if (fileMarkerKeyOffset < 0) {
	    lastAccessError = READING;
	    lastWasARead = false;
	    lastWasAStart = false;
	    int ret = -23;
	    setIOStatus (ret);
	    warning ("readFirst", "invalid key, random record missing");
	    return isInvalidKey (ret);
	}
	Variable key = keyArray[fileMarkerKeyOffset];
	// The key field is saved so its contents can be restored once the start has set the position.
	Variable save = (Variable) key.copy();

	key.move(new Variable().low_values()); // move low values to key field
	// Lock mode -1 is passed to the start on low values, and the position is moved onto the
	// current key.
	boolean r = start (-1, fileMarkerKeyOffset); // position at low values

	// A -23 from the start, no record at that key, still lets the read go on; other errors return
	// the start's result.
	if (!isOK() && getPriorError() != -23) {
	    warning ("readFirst", "invalid key, random record missing");
	    return r;
	}
	key.move(save); // get original key field back

	// readNext reads forward from the position the start set.
	return readNext( next, lockMode, waitSeconds);
    } 

    boolean readLast(Variable next,
			   int lockMode, double waitSeconds) {
	if (fileMarkerKeyOffset < 0) {
	    lastAccessError = READING;
	    lastWasARead = false;
	    lastWasAStart = false;
	    int ret = -23;
	    setIOStatus (ret);
	    warning ("readLast", "invalid key, random record missing");
	    return isInvalidKey (ret);
	}
	Variable key = keyArray[fileMarkerKeyOffset];
	Variable save = (Variable) key.copy();

	// Unlike readFirst, this start passes lock mode 1, and readPrevious then reads backward from
	// that position.
	key.move((byte)0x4); // move b00000100 to key field

	boolean r = start (1, fileMarkerKeyOffset); // position on the key field

	if (!isOK() && getPriorError() != -23) {
	    warning ("readLast", "invalid key, random record missing");
	    return r;
	}
	key.move(save); // get original key field back

	return readPrevious (next, lockMode, waitSeconds);
    }

    boolean readNext(Variable next, int lockMode, double waitSeconds) {
        synchronizeKeys();

	// Random files have no position, so the call becomes a keyed read on the primary key.
	if (isRandom())
	    return read(next, lockMode, waitSeconds);
	else if (remote) {
	    boolean booleanStatus = remote_readNext (next, lockMode, waitSeconds);
	    if (!booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
	else {
	    int savedAccessMode = accessMode;

	    if (fileMarkerKeyOffset < 0) {
		lastAccessError = READING;
		lastWasARead = false;
		lastWasAStart = false;
		int ret = -23;
		setIOStatus (ret);
		warning ("readNext", "invalid key, random record missing");
		return isInvalidKey (ret);
	    }
	    // The read runs as sequential and forward using the key that defines the position, and the
	    // access mode is restored afterwards.
	    accessMode = FileConstants.SEQUENTIAL; // if random replace
	    seqDirection = 1;
	    boolean returnCode =
	    read(next, keyArray[fileMarkerKeyOffset], lockMode, waitSeconds);
	    // set previous access mode back
	    accessMode = savedAccessMode;
	    return returnCode;
	}
    }

    boolean readPrevious(Variable next, int lockMode, double waitSeconds) {
        synchronizeKeys();

	if (isRandom())
	    return read(next, lockMode, waitSeconds);
	else if (remote){
	    boolean booleanStatus = remote_readPrevious (next, lockMode, waitSeconds);
	    if (!booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
	else {
	    int savedAccessMode = accessMode;
	    if (fileMarkerKeyOffset < 0) {
		lastAccessError = READING;
		lastWasARead = false;
		lastWasAStart = false;
		int ret = -23;
		setIOStatus (ret);
		warning ("readPrefious", "invalid key, random record missing");
		return isInvalidKey (ret);
	    }
	    // Same as readNext but with direction -1, which readData and the engine see through
	    // seqDirection.
	    accessMode = FileConstants.SEQUENTIAL; // if random replace
	    seqDirection = -1;
	    boolean returnCode =
	    read(next, keyArray[fileMarkerKeyOffset], lockMode, waitSeconds);
	    // set previous access modeback
	    accessMode = savedAccessMode;
	    return returnCode;
	}
    }

    // called by server for write if sequential
    boolean write (boolean isSequential, int dependingOnLength,
			  byte newData[], int lockMode, double waitSeconds) {
	// Server-side write: a random file never writes sequentially, whatever the client asked for.
	if (isRandom()) {
	    isSequential = false;
	}
	int savedAccessMode = accessMode;
	if (isSequential) {
	    accessMode = FileConstants.SEQUENTIAL;
	}
	if (dependingOn != null)
	    dependingOn.move(dependingOnLength); // commit bits value to area
	// masterRecord is replaced by a Variable over the received bytes, and every key is loaded from
	// those bytes at its own address.
	masterRecord = new Variable(newData);
	// synchronize keys before write so that indexes are set properly
	for (int i = 0; i < numberOfKeys; i++) {
	    keyArray[i].writeBytesToMemory(newData, keyArray[i].getAddress(), keyArray[i].length());
	}

	boolean b = write(masterRecord, lockMode, waitSeconds);

	// The access mode changed above is put back after the write.
	if (isSequential) 
	    accessMode = savedAccessMode;

	return b;
    }

    boolean write (Variable next, int lockMode, double waitSeconds) {
        synchronizeKeys();
	// The record is flushed to memory first so the bytes sent or written match its current value.
	next.flushToMemory();
        if (remote) {
	    boolean booleanStatus = remote_write (next, lockMode, waitSeconds);
	    if (!booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
	else {
	    // The status is reset and WRITING recorded before the open check so a refusal is reported
	    // for this verb.
	    setIOStatus(0);
	    lastAccessError = WRITING;
	    lastWasARead = false;
	    // a START stays in force, so the record it found is read first
	    if (!isOpen() || !isWritable()) {
		// Writing needs an open, writable file; otherwise the status is -48.
		int ret = -48;
		setIOStatus(ret);
		warning ("write", "invalid operation, file not open for output");
		return isInvalidKey(ret);
	    }
	    else {
		boolean booleanStatus = idx_write (next, lockMode, waitSeconds);
		if (!booleanStatus)
		    totalTransactions++;
		return booleanStatus;
	    }
	}
    }

    /**
     * Write-next uses lock mode 0 and no wait; non-random files are switched to sequential for the
     * write.
     */
    boolean writeNext(Variable next) {
	synchronizeKeys();

	if (remote) {
	    boolean booleanStatus = remote_writeNext (next);
	    if (!booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
	else {
	    // save
	    int savedAccessMode = accessMode;
	    boolean r;
	    if (isRandom())
		return write(next, 0, 0.0);
	    else{
		accessMode = FileConstants.SEQUENTIAL;
		r = write(next, 0, 0.0);
		// restore
		accessMode = savedAccessMode;
		return r;
	    }
	}
    }

    // used by server REWRITE
    boolean rewrite(int dependingOnLength,
			   byte newData[], int lockMode, double waitSeconds) {
	// Server-side rewrite: dependingOn is set before the record is rebuilt so the engine sees the
	// new length.
	if (dependingOn != null) {
	    dependingOn.move(dependingOnLength);
	}
	masterRecord = new Variable(newData);
	for (int i = 0; i < numberOfKeys; i++) {
	    keyArray[i].writeBytesToMemory(newData, keyArray[i].getAddress(), keyArray[i].length());
	}
	return rewrite(masterRecord, lockMode, waitSeconds);
    }

    boolean rewrite(Variable next, int lockMode, double waitSeconds) {
        synchronizeKeys();
	next.flushToMemory();
	if (remote) {
	    boolean booleanStatus = remote_rewrite (next, lockMode, waitSeconds);
	    if (!booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
	else {
	    setIOStatus(0);
	    // Rewrite needs a file open for I-O; otherwise the status is -49.
	    if (!isOpen() || !isIO()) {
		lastAccessError = REWRITING;
		lastWasARead = false;
		lastWasAStart = false;
		int ret = -49;
		setIOStatus(ret);
		warning ("rewrite", "invalid operation, file not open for I-O");
		return isInvalidKey(ret);
	    }
	    else if (isSequential()) {
		// A sequential rewrite must follow a successful read: -43 when the last verb failed as a
		// read or no read came before, -23 when the position is lost.
		if (lastAccessError == READING || !lastWasARead) {
		    lastAccessError = REWRITING;
		    lastWasARead = false;
		    lastWasAStart = false;
		    warning ("rewrite", "invalid operation, rewrite not after read");
		    int ret = -43;
		    setIOStatus(ret);
		    return isInvalidKey(ret);
		}
		else if (fileMarkerKeyOffset < 0) {
		    lastAccessError = REWRITING;
		    lastWasARead = false;
		    lastWasAStart = false;
		    warning ("rewrite", "invalid key, random record missing");
		    int ret = -23;
		    setIOStatus(ret);
		    return isInvalidKey(ret);
		}
	    }
	    // The length is checked against maximum from init: with maximum 80 a 100-byte record, or
	    // an empty one, gets -44.
	    int actualSize = next.length();
	    if (actualSize > maximum || actualSize <= 0) {
		lastAccessError = REWRITING;
		lastWasARead = false;
		lastWasAStart = false;
		warning ("rewrite", "data record length out of bounds "
			 + "(between 0 and maximum " + maximum + ")");
		int ret = -44;
		setIOStatus(ret);
		return isInvalidKey(ret);
	    }
	    else {
		// REWRITING is recorded before the engine call so a following rewrite or delete can check
		// for the read that must come first.
		lastAccessError = REWRITING;
		boolean booleanStatus = idx_rewrite (next, lockMode, waitSeconds);
		if (!booleanStatus)
		    totalTransactions++;
		return booleanStatus;
	    }
	}
    }

    boolean delete(byte newData[], int lockMode, double waitSeconds) {
	// Server-side delete: keys are loaded from the received record before deleting, just as for
	// rewrite.
	masterRecord = new Variable(newData);
	for (int i = 0; i < numberOfKeys; i++) {
	    keyArray[i].writeBytesToMemory(newData, keyArray[i].getAddress(), keyArray[i].length());
	}
	return delete (lockMode, waitSeconds);
    }

    boolean delete(int lockMode, double waitSeconds) {
        synchronizeKeys();
	if (remote) {
	    boolean booleanStatus = remote_delete (lockMode, waitSeconds);
	    if (!booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
	else {
	    setIOStatus(0);

	    // Delete uses the same open-for-I-O and read-first checks as rewrite, without the length
	    // check.
	    if (!isOpen() || !isIO()) {
		lastAccessError = DELETING;
		lastWasARead = false;
		lastWasAStart = false;
		int ret = -49;
		setIOStatus(ret);
		warning ("delete", "invalid operation, file not open for I-O");
		return isInvalidKey(ret);
	    }
	    else if (isSequential()) {
		if (lastAccessError == READING || !lastWasARead) {
		    lastAccessError = DELETING;
		    lastWasARead = false;
		    lastWasAStart = false;
		    int ret = -43;
		    setIOStatus(ret);
		    warning ("delete", "invalid operation, delete not after read");
		    return isInvalidKey(ret);
		}
		else if (fileMarkerKeyOffset < 0) {
		    lastAccessError = DELETING;
		    lastWasARead = false;
		    lastWasAStart = false;
		    int ret = -23;
		    setIOStatus(ret);
		    warning ("delete", "invalid key, random record missing");
		    return isInvalidKey(ret);
		}
	    }
	    lastAccessError = DELETING;
	    lastWasARead = false;
	    // a START stays in force, so the record it found is read first
	    boolean booleanStatus = idx_delete (lockMode, waitSeconds);
	    if (!booleanStatus)
		totalTransactions++;
	    return booleanStatus;
	}
    }

    void unlock() {
	// Each lock call goes to the server or to the engine and gives no result; any outcome is left
	// in the file status.
	if (remote)
	    remote_unlock();
	else
	    idx_unlock();
    }

    void exclusive() {
	if (remote)
	    remote_exclusive();
	else
	    idx_exclusive();
    }

    void exclusiveConditionally() {
	if (remote)
	    remote_exclusiveConditionally();
	else
	    idx_exclusiveConditionally();
    }

    void unexclusive() {
	if (remote)
	    remote_unexclusive();
	else
	    idx_unexclusive();
    }

    // helper programs, no remote
    final int getSize() {
	// Returns the normalized maximum record length, or -1 when init has not run.
	return maximum;
    }

    final boolean isAtEnd(int returnCode) {
	return (returnCode == -10);
    }

    /**
     * For example -23 and 21 are invalid keys and -47 is not; during a sequential read only -10
     * counts.
     */
    final boolean isInvalidKey(int returnCode) {
	// special case for sequential at end. ignoreAtEnd not used
	if (isSequential() && lastAccessError == READING)
	    return isAtEnd (returnCode);
	if (returnCode < 0)
	    returnCode = -returnCode;
	return (returnCode >= 20 && returnCode <= 29);
    }

    final boolean isOptional() {
	return optional;
    }

    final boolean isRandom() {
	return (accessMode == FileConstants.RANDOM);
    }

    final boolean isDynamic() {
	return (accessMode == FileConstants.DYNAMIC);
    }

    final boolean isSequential() {
	return (accessMode == FileConstants.SEQUENTIAL);
    }

    boolean isFixed() {
        return (minimum == maximum);
    }

    boolean isVariable() {
        return (minimum != maximum);
    }

    final boolean ignoreAtEnd() {
	return isRandom();
    }

    /**
     * Statuses 0 to 9 count as success, since getPriorError then lies between -9 and 0; 10 and
     * above fail.
     */
    final boolean isOK() {
	return getPriorError() > -10;
    }

    /**
     * setIOStatus stores a positive status, so this returns it as a negative number or 0.
     */
    final int getPriorError() {

	if (priorErrorCode > 0)
	    return -priorErrorCode;
	return priorErrorCode;
    }

    final void setPriorError(int priorError) {
	priorErrorCode = priorError;
    }

    /**
     * Reused buffer whose first char stays '0', so single-digit statuses are written as two
     * characters.
     */
    private final char smallChar[]  = { '0', '0' };

    /**
     * The subclass maps the code first; a negative result becomes its absolute value and anything
     * else becomes 0, and 9 is also reported as 0. For example -23 stores 23 and moves 23 into
     * fileStatus, while -5 moves "05".
     */
    final int setIOStatus(int returnCode) {
	returnCode = idx_mapStatusCode(returnCode);
	if (returnCode < 0) {
	    returnCode = -returnCode;
	}
	else
	    returnCode = 0;
	if (returnCode == 9) {
	    returnCode = 0; // optional not found
	}
	setPriorError(returnCode);
	if (fileStatus != null) {
	    if (returnCode == 0)
		fileStatus.moveZeroes();
	    else if (returnCode < 10) {
		smallChar[1] = (char) (returnCode + 0x30);
		fileStatus.move(smallChar);
	    }
	    else
		fileStatus.move(returnCode);
	}
	return returnCode;
    }

    final int setIOStatus(String code) {
	int x = 0;
	try {
	    // Integer.decode accepts hex and leading-zero octal, so "0x17" stands for 23 and "010" for
	    // 8; text that cannot be parsed counts as 0.
	    x = Integer.decode(code).intValue();
   	} catch (Exception ex) {
   	    x = 0;
   	}
	return setIOStatus(-x);
   }

    // called by CLOSE verb to indicate the next open should take place
    // closes both sides if in remote mode
    public void init() {
	// A remote file sends 'K' and takes back only a status; a local file is closed with mode 0 if
	// it is open.
	if (remote) {
	    try {
		out.writeByte ('K');
		out.flush();
		int returnStatus = in.readInt();
		setIOStatus (returnStatus);
	    } catch (Exception ex) {
	    }
	}
	else if (isOpen()) {
	    close (0);
	}
    }

    /**
     * isOpen and isReadable always ask the local engine, even for a remote file.
     */
    final boolean isOpen() {
	return idx_isOpen();
    }

    final boolean isInput() {
	// Each status query sends one byte ('L' to 'P') and reads a boolean back; a failed exchange
	// answers false.
	if (remote) {
	    try {
		out.writeByte ('L');
		out.flush();
		return in.readBoolean();
	    } catch (Exception ex) {
		return false;
	    }
	}
        return idx_isInput();
    }

    final boolean isOutput() {
	if (remote) {
	    try {
		out.writeByte ('M');
		out.flush();
		return in.readBoolean();
	    } catch (Exception ex) {
		return false;
	    }
	}
        return idx_isOutput();
    }

    final boolean isIO() {
	if (remote) {
	    try {
		out.writeByte ('N');
		out.flush();
		return in.readBoolean();
	    } catch (Exception ex) {
		return false;
	    }
	}
        return idx_isIO();
    }

    final boolean isExtend() {
	if (remote) {
	    try {
		out.writeByte ('O');
		out.flush();
		return in.readBoolean();
	    } catch (Exception ex) {
		return false;
	    }
	}
        return idx_isExtend();
    }

    final boolean isWritable() {
	if (remote) {
	    try {
		out.writeByte ('P');
		out.flush();
		return in.readBoolean();
	    } catch (Exception ex) {
		return false;
	    }
	}
        return idx_isWritable();
    }

    final boolean isReadable() {
        return idx_isReadable();
    }

    final boolean isNewFile() {
        return idx_isNewFile();
    }

    boolean deleteFile() {
        return idx_deleteFile();
    }

    /**
     * The locking flag is worked out from the mode once here, while the other locking questions
     * ask basicFile again each time.
     */
    void setOpenMode(int openMode) {
	this.openMode = openMode;
	locking = basicFile.locking(openMode);
    }

    int getOpenMode() { return openMode; }

    protected boolean locking() { return locking; }

    protected boolean lockingAutomatic() {
	return basicFile.lockingAutomatic(openMode);
    }

    protected boolean lockingManual() {
	return basicFile.lockingManual(openMode);
    }

    protected boolean lockingMultiple() {
	return basicFile.lockingMultiple(openMode);
    }

    protected boolean lockingSingle() {
	return basicFile.lockingSingle(openMode);
    }

    // set the character set
    public final void setCharsetName(String charsetName) {
        dataCharsetName = charsetName;
    }

    // returns null if not set
    public final String getCharsetName() {
        return dataCharsetName;
    }

    // subclass methods
    abstract boolean idx_init();
    abstract boolean idx_setFilename(String filename);
    abstract boolean idx_resetCache();
    abstract boolean idx_flushCache();
    abstract boolean idx_open(int openMode);
    abstract boolean idx_close(int lockMode);
    abstract boolean idx_start(int lockMode, Variable key);
    abstract int     idx_readData(Variable key, int keyNumber,
			  byte tempRecord[],
                          int lockMode, double waitSeconds);
    abstract boolean idx_write(Variable next,
				 int lockMode, double waitSeconds);
    abstract boolean idx_rewrite(Variable next,
				   int lockMode, double waitSeconds);
    abstract boolean idx_delete(int lockMode, double waitSeconds);
    abstract void idx_unlock();
    abstract void idx_exclusive();
    abstract void idx_exclusiveConditionally();
    abstract void idx_unexclusive();

    abstract boolean idx_isOpen();
    abstract boolean idx_isInput();
    abstract boolean idx_isOutput();
    abstract boolean idx_isIO();
    abstract boolean idx_isExtend();
    abstract boolean idx_isWritable();
    abstract boolean idx_isReadable();
    abstract boolean idx_isNewFile();
    abstract boolean idx_deleteFile();
    abstract int     idx_mapStatusCode(int returnCode);
}
