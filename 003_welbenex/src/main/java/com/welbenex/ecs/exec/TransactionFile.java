/*
 * Implements record input and output for transaction (display and subfile) files on top of
 * abstract native hooks that a subclass supplies, and turns their numeric results into file status
 * codes. The public read, readNext, write and rewrite calls check the open mode and may take a
 * record lock through LockRecord under retry or deadline rules. They then hand off to inner_*
 * helpers, which fix the relative record number, work out the record length and call the native
 * read or write. Outcomes are recorded through iostatus, which stores a non-negative prior error
 * (mirrored to a linked external file when there is one) and a two-character status in the
 * declared status variable, and the use* queries choose exception handlers from that value.
 * declare records the attributes that open later applies, and open also acquires the default
 * device in a static device table shared by all instances.
 */
package com.welbenex.ecs.exec;

import java.util.Hashtable;

public abstract class TransactionFile extends basicFile {

    /*
     * Support functions.
     */
    
    public final static boolean debugMode = false;
    public final static boolean debugTransaction = false;

    /**
     * Writes the text to standard output with a class-name prefix, whatever the debug flags hold.
     */
    protected static void debug(String text) {
        System.out.println("TransactionFile: " + text);
    }
    
    /**
     * Device name that open acquires when the shared device table has no entry under it yet.
     */
    public static final String DEFAULT_DEVICE_NAME = "Console";
    
    /**
     * Values compared with getCurrentRecordStatus(). inner_read treats 0 as end of file, treats 2
     * as a present record, and treats 1 or any other value as an unusable record.
     */
    public static final int STATUS_UNINITIALIZED=             0;
    public static final int STATUS_DELETED=                   1;
    public static final int STATUS_VALID=                     2;
    public static final int STATUS_IMPOSSIBLE=                3;
    
    /*
     * Defining characteristics.
     */

    protected String filename;
    /**
     * When set, open reads the file name from this variable again, so the name can change between
     * opens.
     */
    protected Variable filenameVariable;
    /**
     * When set, its value overrides the record sizes: reads store the length just read into it,
     * and writes and rewrites take their length from it.
     */
    protected Variable dependingOn;

    /**
     * Current record size bounds, where -1 means unset. open restores them from the permanent pair
     * captured by declare, and variable() treats unequal bounds as a variable-length record.
     */
    protected int minimum = -1;
    protected int maximum = -1;
    protected int permanentMinimum = -1;
    protected int permanentMaximum = -1;

    /**
     * Shared copy found by settingExternalFile. While it is non-null, the open-mode flags and the
     * prior error are read from it and written to both objects.
     */
    protected TransactionFile externalFile;
    /**
     * Receives the two-character status from each iostatus call. It may be null, in which case
     * only priorErrorCode changes.
     */
    protected Variable fileStatus;
    /**
     * Last status as a non-negative number, for example 10 after iostatus(-10) or 4 for a length
     * mismatch. Negative internal codes are stored negated.
     */
    protected int priorErrorCode;

    /**
     * Highest relative record number that readNext may reach. declare lowers it to the largest
     * value the relative key's digits can hold.
     */
    protected long maxDigitsInKey = 999999999999999999L;
    protected Variable relativeKey;
    /**
     * Relative record number of the current record. readNext increments it before reading, so the
     * first record read after open is number 1.
     */
    protected long readRecord;
    /**
     * Length of the last record read, or -1 when there is no current record. A sequential rewrite
     * refuses to run while it is -1; open, close, write, rewrite, init and reads failing at -10 or
     * below all reset it.
     */
    protected int readSize;
    /**
     * Set by reads when the record status is STATUS_VALID. inner_write consults it to refuse
     * writing over an existing record.
     */
    protected boolean keyAlreadyPresent;
    protected int alignment = 1;

    protected boolean isOpen;

    /**
     * Holds FileConstants.SEQUENTIAL, RANDOM or DYNAMIC once declared. Before declare it is -1,
     * and then none of isSequential, isRandom and isDynamic holds.
     */
    protected int accessMode = -1;
    protected boolean optional;

    /**
     * Open-mode flags that open sets from its mode bits. When a file is linked, the accessors
     * return the external file's flags instead.
     */
    protected boolean readable;
    protected boolean writable;
    protected boolean extend;
    /**
     * At the next open, bit 1 forces fixed records, bit 2 forces variable records and bit 4 sets
     * override_varying. setFixed and setVariable replace the whole value.
     */
    protected int newModes;
    protected boolean override_variable;
    protected boolean override_fixed;
    protected boolean override_varying;
    
    /**
     * Lock manager for this instance. open passes it the file name and locking bits, close
     * releases it, and the locked read, write and rewrite variants take record locks through it.
     */
    protected LockRecord lockRecord = LockRecord.create();

    /**
     * Chooses the record number to lock before an operation. Without a relative key, or in
     * sequential mode, it is readRecord + 1, the record readNext reaches next: with readRecord at
     * 4 the lock is on 5. Otherwise it is the relative key's current value.
     */
    protected int getLockPosition() {
        return ((relativeKey == null || isSequential()) ? (int) (readRecord + 1) : (int) relativeKey.toLong());
    }
    
    protected Variable fileStatus2;
    protected Variable controlArea;

    /*
     * Special internal functions
     */

    protected int inner_readNext(boolean subfile, String terminal, Variable indicators, String format, Variable data) {
        // The expected length comes from the depending-on value or the maximum record size. It
        // falls back to the data area's length when that value is zero or negative, for example
        // for a file declared with no sizes (-1).
        readSize = getCurrentRecordDataSize();
        if (readSize <= 0) {
            readSize = data.length();
        }
        int result = -1;
        long savedReadRecord = readRecord;
        int status = TransactionFile.STATUS_VALID;
        
        keyAlreadyPresent = false;
        readRecord++;
        // Stepping past the largest number the relative key can hold is reported as status 14, and
        // the device is never called.
        if (readRecord > maxDigitsInKey) {
            iostatus(-14);
            return -14;
        }
        try {
            // The final true argument marks this as a sequential read. Any exception from the
            // native layer becomes -30.
            result = readSubfileRecord(terminal, indicators, format, readRecord, data, readSize, true);
        } catch (Throwable t) {
            result = -30;
        }
        
        if (result < 0) {
            // Restores the position held before the increment. The restore is skipped when that
            // position was 0.
            if (savedReadRecord > 0) {
                readRecord = savedReadRecord;
            }
            // isAtEnd accepts -10 and -23, and for sequential access it sets status 10 first. Both
            // results are then reported as -10 with status 12, which replaces that 10.
            if (isAtEnd(result)) {
                result = -10;
                iostatus(1, '2');
            } else {
                // Other negative results go straight to the status; -30, for example, becomes 30.
                iostatus(result);
            }
            updateRelativeKey();
            return result;
        }
        
        if (result >= 0) {
            // The native layer may skip ahead, so the position comes from the record actually read
            // rather than from the incremented number.
            readRecord = getLastSubfileRecordRead();
            status = getCurrentRecordStatus();
            keyAlreadyPresent = status == TransactionFile.STATUS_VALID;
            // An uninitialized slot (status 0) turns the result into -10 with status 12.
            // Processing still continues, and the iostatus(-10) at the end leaves the final status
            // at 10.
            if ((!keyAlreadyPresent) && status == 0) {
                result = -10;
                iostatus(1, '2');
            }
        }

        // The relative key is updated before each return after a read, so the program sees the
        // number of the record just read, or the restored number after a failure.
        updateRelativeKey();
        
        if (variable()) {  // for a VARIABLE record, readSize is the actual size of the data read
            readSize = result;
        }
        int returnCode = result;
        if (dependingOn != null) {
            dependingOn.move(readSize);
        }
        // A positive length that differs from the expected size becomes -4, status 04. With
        // readSize 80 and a 60-byte result the read goes ahead but reports 04, which isOK still
        // accepts because it is below 10. For variable records readSize was just set to the
        // result, so this never fires.
        if (returnCode > 0 && returnCode != readSize) {
            returnCode = -4;
        }

        // The remaining non-negative results are byte counts and collapse to 0, status 00.
        if (returnCode >= 0) {
            returnCode = 0;
        }
        iostatus(returnCode);

        return returnCode;
    }

    /**
     * Reads one record at the current position. For subfiles, position() first loads readRecord
     * from the relative key, or keeps it in sequential mode; stream reads go through readRecord.
     * The result is 0, -4 for a length mismatch, -10 for end of file or an unusable record, or a
     * positioning code.
     */
    protected int inner_read(boolean subfile, String terminal, Variable indicators, String format, Variable data) {
        if (subfile) { // Positioning is not done by stream files
            int returnCode = position();
            if ((returnCode != 0) && (returnCode != -10)) { // This is already an IOStatus value
                iostatus(returnCode);
                return returnCode;
            }
        }

        readSize = getCurrentRecordDataSize();
        if (readSize <= 0) {
            readSize = data.length();
        }

        int result;
        boolean isDeletedErrorTrue = false;

        try {
            if (subfile) {
                result = readSubfileRecord(terminal, indicators, format, readRecord, data, readSize, false);
            } else {
                result = readRecord(terminal, indicators, format, data, readSize);
                // A stream read has no record number, so the position and the relative key are
                // reset to 0.
                readRecord = 0;
                updateRelativeKey();
            }
        } catch (Throwable t) {
            result = -30;
        }
        
        if (result < 0) {
            isDeletedErrorTrue = true;
        } else {
            keyAlreadyPresent = false;
            int status = getCurrentRecordStatus();
            if (status == 0) { // If the key is unknown, treat this as end of file
                iostatus(1, '2');
                return -10;
            }
            // Status 1 and any value other than 0 and 2 are flagged alike. Only 2 (STATUS_VALID)
            // marks the key as present.
            if (status == 1) {
                isDeletedErrorTrue = true;
            } else if (status == 2) {
                keyAlreadyPresent = true;
            } else {
                isDeletedErrorTrue = true;
            }
        }

        // A flagged record is reported as end of file with status 12, unless the prior status is
        // 46. In that case the status is cleared and processing continues, but a negative native
        // result still ends at the next check.
        if (isDeletedErrorTrue) {
            if (priorError() != 46) {
                iostatus(1, '2');
                return -10;
            }
            
            iostatus(0);
        }
        
        if (result < 0) {
            iostatus(1, '2');
            return -10;
        } else if (variable()) {
            readSize = result; // for a VARIABLE record, readSize is the actual size of the data read
            
            if (readSize < 0) {
                int returnCode;
               iostatus(returnCode = readSize);
                readSize = -1;
                return returnCode;
            }
        }
        // Same length check as in inner_readNext: a fixed 80-byte record read as 60 bytes yields
        // -4.
        int returnCode = result;
        if (dependingOn != null) {
            dependingOn.move(readSize);
        }
        if (returnCode > 0 && returnCode != readSize) {
            returnCode = -4;
        }

        if (returnCode >= 0) {
            returnCode = 0;
        }
        iostatus(returnCode);

        return returnCode;
    }

    /**
     * Writes one record and returns the native result or a check code, without setting the status
     * itself; the public write does that. It returns -48 when the file is not writable, and -22
     * when the last read found a record and the backend requires the slot to be empty.
     */
    protected int inner_write(boolean subfile, String terminal, Variable indicators, String format, int startingAtLine, Variable data) {
        if (!isWritable()) {
            return -48;
        }

        if (subfile) { // Positioning is not done by stream files
            // For sequential or keyless files this steps to the next slot, which position() then
            // keeps. With a relative key in random or dynamic mode, position() replaces the
            // incremented value with the key value.
            readRecord++;
            int returnCode = position();
            if ((returnCode != 0) && (returnCode != -10)) { // This is already an IOStatus value
                iostatus(returnCode);
                return returnCode;
            }
        
            // keyAlreadyPresent is left over from the last read and is not recomputed for this
            // position.
            if (keyAlreadyPresent && writeRequiresKeyNotPresent()) {
                return -22;
            }
            updateRelativeKey();
        }

        // Length precedence: the depending-on value wins, then the data area's length, then the
        // declared size when that length is not positive. A 100-byte area with depending-on set to
        // 35 writes 35 bytes.
        int size = data.length();
        if (size <= 0) {
            size = getCurrentRecordDataSize();
        }
        if (dependingOn != null) {
            size = dependingOn.toInt();
        }

        int result = 0;
        try {
            if (subfile) {
                // For subfiles the slot is the one chosen above. startingAtLine is used only by
                // stream writes, and the short overloads pass -1.
                result = writeSubfileRecord(terminal, indicators, format, readRecord, data, size);
            } else {
                result = writeRecord(terminal, indicators, format, startingAtLine, data, size);
            }
        } catch (Throwable t) {
            result = -30;
        }
        return result;
    }

    /**
     * Rewrites the current record. Sequential or keyless files rewrite the record last read (slot
     * -1) and need a prior successful read. Keyed random or dynamic files rewrite the slot named
     * by the relative key.
     */
    protected int inner_rewrite(boolean subfile, String terminal, Variable indicators, String format, Variable data) {
        if (isSequential() || (relativeKey == null)) {
            // readSize is -1 after open, after any write or rewrite, and after any read that fails
            // at -10 or below. Two rewrites in a row with no read between them therefore give -43.
            if (readSize == -1) { // Sequential rewrite requires prior read to position correctly
                return -43;
            }
            if (!isIO()) {
                return -49;
            }

            int size = data.length();
            if (size <= 0) {
                size = getCurrentRecordDataSize();
            }
            if (dependingOn != null) {
                size = dependingOn.toInt();
            }

            int returnCode;
            try {
                if (subfile) {
                    // -1 asks the native layer for the current subfile record rather than a
                    // numbered one.
                    returnCode = rewriteSubfileRecord(terminal, indicators, format, -1, data, size);
                } else {
                    returnCode = rewriteRecord(terminal, indicators, format, data, size);
                }
            } catch (Throwable t) {
                returnCode = -30;
            }
            // Both native refusals reach the caller as the same -49 that the mode checks in this
            // method return.
            if (returnCode == -90) {
                return -49; // Not open I-O
            }
            
            if (returnCode == -48) {
                return -49; // Not open I-O
            }
            return returnCode;
        }

        if (!isIO()) {
            return -49;
        }

        if (subfile) { // Positioning is not done by stream files
            // Here relativeKey is non-null and access is not sequential, so position() replaces
            // this increment with the key value.
            readRecord++;
            int returnCode = position();
            if ((returnCode != 0) && (returnCode != -10)) { // This is already an IOStatus value
                iostatus(returnCode);
                return returnCode;
            }
            updateRelativeKey();
        }
        
        int size = data.length();
        if (size <= 0) {
            size = getCurrentRecordDataSize();
        }
        if (dependingOn != null) {
            size = dependingOn.toInt();
        }

        int result = 0;
        try {
            if (subfile) {
                result = rewriteSubfileRecord(terminal, indicators, format, readRecord, data, size);
            } else {
                result = rewriteRecord(terminal, indicators, format, data, size);
            }
        } catch (Throwable t) {
            result = -30;
        }
        return result;
    }

    /*
     * Open, close and record functions.
     */

    @Override
    public boolean open(int mode) {
        // Resets the position and record sizes from the declaration and sets the mode flags from
        // the mode bits. It then opens the backend, makes sure the default device is acquired and,
        // for extend, moves past the last record. Any exception gives status 30 and false.
        try {
            // From here on, mode is the value returned by setOpenMode, not the one passed in.
            mode = setOpenMode(mode);
            readRecord = 0;
            // Any size change since the last open is discarded in favour of the declared pair.
            maximum = permanentMaximum;
            minimum = permanentMinimum;
            override_variable = false;
            override_fixed = false;
            override_varying = false;
            // The overrides are recomputed from newModes on every open, so setFixed and
            // setVariable take effect only at the next open.
            if ((newModes & 1) != 0) {
                override_fixed = true;
            }
            if ((newModes & 2) != 0) {
                override_variable = true;
            }
            if ((newModes & 4) != 0) {
                override_varying = true;
            }
            // Evaluated on every open, so a file name held in a variable picks up its current
            // value, including an env: prefix.
            if (filenameVariable != null) {
                setFilename(filenameVariable.toString());
            }
            // Only the locking related bits of the mode are passed on
            lockRecord.open(getFilename(), mode & 0x16000);
            readSize = -1;
            // Bit 1 allows reading and bit 2 allows writing. Bit 4 (extend) also makes the file
            // writable and adds bit 1 to the mode passed to the backend, but it leaves the
            // readable flag as bit 1 set it: mode 4 alone gives a writable, extend, non-readable
            // file and the backend receives 5.
            if ((mode & 1) != 0) {
                setReadable(true);
            } else {
                setReadable(false);
            }
            if ((mode & 2) != 0) {
                setWritable(true);
            } else {
                setWritable(false);
            }
            if ((mode & 4) != 0) {
                setWritable(true);
                mode |= 1;
                setExtend(true);
            } else {
                setExtend(false);
            }
            // Optional files add bit 8 to the mode passed to the backend.
            if (optional) {
                mode |= 8;
            }
            int returnCode;
            try {
                returnCode = openTransactionFile(mode);
            } catch (Throwable t) {
                returnCode = -30;
            }
            // isOpen becomes true only for a zero backend code, and the status reflects that code
            // either way.
            iostatus(returnCode);
            isOpen = returnCode == 0;
            if (!isOpen) {
                return false;
            }
            isNewTransactionFile();
            // The device table is static, so the default device is not acquired again once any
            // TransactionFile has registered it. A failed acquire sets status 9H and closes the
            // file.
            if (terminalDevices.get(DEFAULT_DEVICE_NAME) == null && !acquire(DEFAULT_DEVICE_NAME)) {
                iostatus(9, 'H');
                close();
                return false;
            }
            readRecord = 0;
            // Extend moves past the last valid record. A negative answer from the backend is
            // treated as an empty file, at position 0.
            if (isExtend()) {
                readRecord = seekPastLastValidRecord();
                if (readRecord < 0) {
                    readRecord = 0;
                }
                updateRelativeKey();
            }
            return isOpen;
        } catch (Throwable t) {
            iostatus(-30);
            return false;
        }
    }

    /**
     * Calls open repeatedly, sleeping RETRY_DELAY between attempts, until it succeeds or the
     * deadline passes. A timeout of 2.5 gives a 2500 ms window, and because the loop is a do-while
     * there is always at least one attempt, so a timeout of 0 means exactly one. The method is
     * synchronized on this file.
     */
    public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) {
        // These bits are cleared so that open receives the mode without them.
        int timeout_mask = 34603008; // retry and timeout flags
        mode &= ~timeout_mask;
        double seconds = timeout.toDouble();
        boolean success = false;
        long currentTime = System.currentTimeMillis();
        long finalTime = currentTime + (long) (seconds * 1000.0);
        do {
            // The status is cleared before each attempt, so at the end it describes only the last
            // one.
            iostatus(0);
            success = open(mode);
            if (!success && System.currentTimeMillis() < finalTime) {
                try {
                    Thread.sleep(FileConstants.RETRY_DELAY);
                } catch (Exception e) {}
            }
        } while (!success && System.currentTimeMillis() < finalTime);
        return success;
    }

    public synchronized boolean openTimeoutRetries(int mode, Numeric timeout) {
        int timeout_mask = 34603008; // retry and timeout flags
        mode &= ~timeout_mask;
        // A count of n gives n + 1 attempts: 3 means four opens with three sleeps between them. A
        // negative count is treated as 0, which means a single attempt.
        int attempts = timeout.toInt();
        if (attempts < 0) {
            attempts = 0;
        }
        attempts++;
        boolean success = false;
        do {
            iostatus(0);
            success = open(mode);
            attempts--;
            if (!success && attempts > 0) {
                try {
                    Thread.sleep(FileConstants.RETRY_DELAY);
                } catch (Exception e) {}
            }
        } while (!success && attempts > 0);
        return success;
    }

    /**
     * Blocks the calling thread until open succeeds, with no limit on the number of attempts.
     */
    public synchronized boolean openTimeoutRetries(int mode) {
        int timeout_mask = 34603008; // retry and timeout flags
        mode &= ~timeout_mask;
        boolean success = false;
        // Retries until the open succeeds
        do {
            iostatus(0);
            success = open(mode);
            if (!success) {
                try {
                    Thread.sleep(FileConstants.RETRY_DELAY);
                } catch (Exception e) {}
            }
        } while (!success);
        return success;
    }

    @Override
    public boolean close() {
        return close(0);
    }

    /**
     * A file that is not open gives status 42 and false. Locks are released before the backend
     * close, isOpen stays true when the backend returns a non-zero code, and the method returns
     * true only when the file is now closed.
     */
    public boolean close(int mode) {
        if (!isOpen()) {
            setIOStatus(-42);
            return false;
        }
        // Clears the current record, so a rewrite after reopening needs a new read.
        readSize = -1;
        lockRecord.close();
        int returnCode;
        iostatus(returnCode = closeTransactionFile(mode));
        return !(isOpen = returnCode != 0);
    }

    /**
     * Short form that performs a stream (non-subfile) sequential read with no terminal, indicators
     * or format.
     */
    public boolean readNext(Variable data) {
        return readNext(false, null, null, null, data);
    }

    /**
     * Reads the next record without locking and returns true at end of file (-10 or -23). Random
     * access delegates to read, which positions by the relative key.
     */
    public boolean readNext(boolean subfile, String terminal, Variable indicators, String format, Variable data) {
        try {
            // Cleared first so that a status left by an earlier call cannot be mistaken for this
            // read's result.
            iostatus(0);
            if (!isOpen() || !isReadable()) {
                int returnCode = -47;
                setIOStatus(-47);
                // -47 lies outside the invalid-key range -20 to -29, so this sets status 47 and
                // returns false.
                return isInvalidKey(returnCode);
            }
            if (isRandom()) {
                // Only data is passed on, so read runs as a stream read.
                return read(data);
            }
            int returnCode = inner_readNext(subfile, terminal, indicators, format, data);
            // Any failure at -10 or below clears readSize, so a following sequential rewrite fails
            // with -43 instead of rewriting an old record.
            if (returnCode <= -10) {
                readSize = -1;
            }
            return isAtEnd(returnCode);
        } catch (Throwable t) {
            iostatus(-30);
            return false;
        }
    }

    public boolean readNext(Variable data, int mode, Numeric timeout) {
        return readNext(false, null, null, null, data, mode, timeout);
    }

    /**
     * Locking variant of readNext. It decides from the locking style and mode bits whether a
     * record lock applies, locks the record given by getLockPosition, performs the read and then
     * keeps or releases the lock. If the lock cannot be obtained within the retry or time limit,
     * the status is 99 and the method returns false.
     */
    public boolean readNext(boolean subfile, String terminal, Variable indicators, String format, Variable data,
            int mode, Numeric timeout) {
        try {
            if (isOpen() && isReadable()) {
                // Locking applies when lockingAutomatic() holds and bit 0x400000 is clear, or when
                // lockingManual() holds and bit 0x1000000 is set. Otherwise this becomes the plain
                // readNext.
                boolean locking = lockingAutomatic() && (mode & 0x400000) == 0
                        || lockingManual() && (mode & 0x1000000) != 0;
                if (!locking) {
                    return readNext(subfile, terminal, indicators, format, data);
                }
                int retries = 0;
                long currentTime = 0;
                long finalTime = 0;
                // The deadline is set only for TIMEOUT_SECONDS with a timeout. Without a timeout,
                // finalTime stays 0 and no timed retry happens.
                if ((mode & FileConstants.TIMEOUT_SECONDS) != 0 && timeout != null) {
                    double seconds = timeout.toDouble();
                    currentTime = System.currentTimeMillis();
                    finalTime = currentTime + (long) (seconds * 1000.0);
                }
                int lockNumber = 0;
                if (locking) {
                    // Computed once before the loop, from the position as it stood before the
                    // read.
                    lockNumber = getLockPosition();
                    boolean retry = false;
                    do {
                        if (lockRecord.lock(lockNumber)) {
                            boolean status = readNext(subfile, terminal, indicators, format, data);
                            // A file open for input only never keeps a lock after the read.
                            if (isInput()) {
                                lockRecord.unlock(lockNumber);
                                return status;
                            }
                            // After a successful read the lock is kept by default and under
                            // single-record locking. It is released when bit 0x200000 is set, or
                            // when manual locking is in use without bit 0x1000000.
                            if (isOK()) {
                                if (lockingSingle()) {
                                    return status;
                                }
                                if ((mode & 0x200000) != 0) {
                                    lockRecord.unlock(lockNumber);
                                    return status;
                                }
                                if (lockingManual() && (mode & 0x1000000) == 0) {
                                    lockRecord.unlock(lockNumber);
                                    return status;
                                }
                                return status;
                            }
                            // After a failed read the lock stays only under single-record locking
                            // or with bit 0x200000, and is released otherwise.
                            if (lockingSingle()) {
                                return status;
                            }
                            if ((mode & 0x200000) != 0) {
                                return status;
                            }
                            lockRecord.unlock(lockNumber);
                            return status;
                        }
                        retry = false;
                        // The retry count is checked before the seconds deadline, so the count
                        // governs when both flags are set. With a timeout of 3 the lock is tried
                        // three times and stops when retries reaches 3; a null timeout retries
                        // without limit.
                        if ((mode & FileConstants.TIMEOUT_RETRIES) != 0) { // retry a number of times
                            retries++;
                            if (timeout == null || retries < timeout.toInt()) {
                                try {
                                    Thread.sleep(FileConstants.RETRY_DELAY);
                                } catch (Exception e) {}
                                retry = true;
                            }
                        } else if ((mode & FileConstants.TIMEOUT_SECONDS) != 0 && System.currentTimeMillis() < finalTime) { // retry until timeout
                            // Timed retries sleep and then check the deadline again, so no attempt
                            // starts after finalTime. With neither flag set, the lock is tried
                            // only once.
                            try {
                                Thread.sleep(FileConstants.RETRY_DELAY);
                            } catch (Exception e) {}
                            if (System.currentTimeMillis() < finalTime) {
                                retry = true;
                            }
                        }
                    } while (retry);
                    // Reached only when the lock was never obtained, in which case no read took
                    // place.
                    iostatus(-99);
                }
                return false;
            }
            int returnCode = -47;
            setIOStatus(-47);
            return isInvalidKey(returnCode);
        } catch (Throwable t) {
            iostatus(-30);
            return false;
        }
    }

    @Override
    public boolean read(Variable data) {
        return read(false, null, null, null, data);
    }

    /**
     * Reads the record at the current position without locking. It returns true only for a code in
     * the invalid-key range -20 to -29; end of file and other failures return false and show up in
     * the status.
     */
    public boolean read(boolean subfile, String terminal, Variable indicators, String format, Variable data) {
        try {
            iostatus(0);
            if (!isOpen() || !isReadable()) {
                int returnCode = -47;
                setIOStatus(-47);
                return isInvalidKey(returnCode);
            }
            int returnCode = inner_read(subfile, terminal, indicators, format, data);
            if (returnCode <= -10) {
                readSize = -1;
            }
            return isinvalidkey(returnCode);
        } catch (Throwable t) {
            iostatus(-30);
            return false;
        }
    }

    public boolean read(Variable data, int mode, Numeric timeout) {
        return read(false, null, null, null, data, mode, timeout);
    }

    /**
     * Locking variant of read, with the same lock selection, keep-or-release rules and retry
     * limits as the locked readNext.
     */
    public boolean read(boolean subfile, String terminal, Variable indicators, String format, Variable data, int mode,
            Numeric timeout) {
        try {
            if (isOpen() && isReadable()) {
                boolean locking = lockingAutomatic() && (mode & 0x400000) == 0
                        || lockingManual() && (mode & 0x1000000) != 0;
                if (!locking) {
                    return read(subfile, terminal, indicators, format, data);
                }
                int retries = 0;
                long currentTime = 0;
                long finalTime = 0;
                if ((mode & FileConstants.TIMEOUT_SECONDS) != 0 && timeout != null) {
                    double seconds = timeout.toDouble();
                    currentTime = System.currentTimeMillis();
                    finalTime = currentTime + (long) (seconds * 1000.0);
                }
                int lockNumber = 0;
                if (locking) {
                    lockNumber = getLockPosition();
                    boolean retry = false;
                    do {
                        if (lockRecord.lock(lockNumber)) {
                            boolean status = read(subfile, terminal, indicators, format, data);
                            if (isInput()) {
                                lockRecord.unlock(lockNumber);
                                return status;
                            }
                            // Once the read has been done, the lock follows the read's status:
                            // success keeps it unless bit 0x200000 or an unrequested manual lock
                            // applies.
                            if (isOK()) {
                                if (lockingSingle()) {
                                    return status;
                                }
                                if ((mode & 0x200000) != 0) {
                                    lockRecord.unlock(lockNumber);
                                    return status;
                                }
                                if (lockingManual() && (mode & 0x1000000) == 0) {
                                    lockRecord.unlock(lockNumber);
                                    return status;
                                }
                                return status;
                            }
                            if (lockingSingle()) {
                                return status;
                            }
                            if ((mode & 0x200000) != 0) {
                                return status;
                            }
                            lockRecord.unlock(lockNumber);
                            return status;
                        }
                        retry = false;
                        if ((mode & FileConstants.TIMEOUT_RETRIES) != 0) { // retry a number of times
                            retries++;
                            if (timeout == null || retries < timeout.toInt()) {
                                try {
                                    Thread.sleep(FileConstants.RETRY_DELAY);
                                } catch (Exception e) {}
                                retry = true;
                            }
                        } else if ((mode & FileConstants.TIMEOUT_SECONDS) != 0 && System.currentTimeMillis() < finalTime) { // retry until timeout
                            try {
                                Thread.sleep(FileConstants.RETRY_DELAY);
                            } catch (Exception e) {}
                            if (System.currentTimeMillis() < finalTime) {
                                retry = true;
                            }
                        }
                    } while (retry);
                    iostatus(-99);
                }
                return false;
            }
            int returnCode = -47;
            setIOStatus(-47);
            return isInvalidKey(returnCode);
        } catch (Throwable t) {
            iostatus(-30);
            return false;
        }
    }

    public boolean rewrite(Variable data) {
        return rewrite(false, null, null, null, data);
    }

    /**
     * Rewrites without locking. The file must be open for both reading and writing, otherwise the
     * status is 49. The status is then set from the inner result and readSize is cleared, so in
     * sequential mode each rewrite needs a fresh read.
     */
    public boolean rewrite(boolean subfile, String terminal, Variable indicators, String format, Variable data) {
        try {
            if (!isOpen() || !isIO()) {
                int returnCode = -49;
                setIOStatus(-49);
                return isInvalidKey(returnCode);
            }
            // Runs before the status is cleared and before data's length and contents are used by
            // inner_rewrite.
            data.flushToMemory();
            iostatus(0);
            int returnCode = inner_rewrite(subfile, terminal, indicators, format, data);
            // inner_rewrite does not set the status on most paths, so it is set here from the
            // result; -43, for example, becomes 43.
            iostatus(returnCode);
            readSize = -1;
            return isinvalidkey(returnCode);
        } catch (Throwable t) {
            iostatus(-30);
            return false;
        }
    }

    public boolean rewrite(Variable data, int mode, Numeric timeout) {
        return rewrite(false, null, null, null, data, mode, timeout);
    }

    /**
     * Locking variant of rewrite, using the same lock selection and retry limits as the locked
     * reads.
     */
    public boolean rewrite(boolean subfile, String terminal, Variable indicators, String format, Variable data,
            int mode, Numeric timeout) {
        try {
            if (isOpen() && isIO()) {
                boolean locking = lockingAutomatic() && (mode & 0x400000) == 0
                        || lockingManual() && (mode & 0x1000000) != 0;
                if (!locking) {
                    return rewrite(subfile, terminal, indicators, format, data);
                }
                int retries = 0;
                long currentTime = 0;
                long finalTime = 0;
                if ((mode & FileConstants.TIMEOUT_SECONDS) != 0 && timeout != null) {
                    double seconds = timeout.toDouble();
                    currentTime = System.currentTimeMillis();
                    finalTime = currentTime + (long) (seconds * 1000.0);
                }
                int lockNumber = 0;
                if (locking) {
                    lockNumber = getLockPosition();
                    boolean retry = false;
                    do {
                        if (lockRecord.lock(lockNumber)) {
                            boolean status = rewrite(subfile, terminal, indicators, format, data);
                            if (isOK()) {
                                // After a successful rewrite the lock is kept when
                                // lockingMultiple() holds without bit 0x200000, when bit 0x1000000
                                // is set, or under single-record locking; otherwise it is
                                // released. A failed rewrite keeps the lock.
                                if (lockingMultiple() && (mode & 0x200000) == 0 || (mode & 0x1000000) != 0) {
                                    return status;
                                }
                                if (lockingSingle()) {
                                    return status;
                                }
                                lockRecord.unlock(lockNumber);
                                return status;
                            }
                            return status;
                        }
                        retry = false;
                        if ((mode & FileConstants.TIMEOUT_RETRIES) != 0) { // retry a number of times
                            retries++;
                            if (timeout == null || retries < timeout.toInt()) {
                                try {
                                    Thread.sleep(FileConstants.RETRY_DELAY);
                                } catch (Exception e) {}
                                retry = true;
                            }
                        } else if ((mode & FileConstants.TIMEOUT_SECONDS) != 0 && System.currentTimeMillis() < finalTime) { // retry until timeout
                            try {
                                Thread.sleep(FileConstants.RETRY_DELAY);
                            } catch (Exception e) {}
                            if (System.currentTimeMillis() < finalTime) {
                                retry = true;
                            }
                        }
                    } while (retry);
                    iostatus(-99);
                }
                return false;
            }
            int returnCode = -49;
            setIOStatus(-49);
            return isInvalidKey(returnCode);
        } catch (Throwable t) {
            iostatus(-30);
            return false;
        }
    }

    @Override
    public boolean write(Variable data) {
        return write(false, null, null, null, -1, data);
    }

    /**
     * Writes without locking and sets the status from inner_write's result. A -22 from an occupied
     * slot makes this return true as an invalid key, with status 22.
     */
    public boolean write(boolean subfile, String terminal, Variable indicators, String format, int startingAtLine,
            Variable data) {
        if (isOpen() && isWritable()) {
            data.flushToMemory();
            iostatus(0);
            int returnCode = inner_write(subfile, terminal, indicators, format, startingAtLine, data);
            iostatus(returnCode);
            readSize = -1;
            return isinvalidkey(returnCode);
        }
        // A file that is not open or not writable gives status 48 and false.
        int returnCode = -48;
        setIOStatus(-48);
        return isInvalidKey(returnCode);
    }

    public boolean write(Variable data, int mode, Numeric timeout) {
        return write(false, null, null, null, -1, data, mode, timeout);
    }

    /**
     * Locking variant of write, using the same lock selection and retry limits as the locked
     * reads.
     */
    public boolean write(boolean subfile, String terminal, Variable indicators, String format, int startingAtLine,
            Variable data, int mode, Numeric timeout) {
        try {
            if (isOpen() && isWritable()) {
                boolean locking = lockingAutomatic() && (mode & 0x400000) == 0
                        || lockingManual() && (mode & 0x1000000) != 0;
                if (!locking) {
                    return write(subfile, terminal, indicators, format, startingAtLine, data);
                }
                int retries = 0;
                long currentTime = 0;
                long finalTime = 0;
                if ((mode & FileConstants.TIMEOUT_SECONDS) != 0 && timeout != null) {
                    double seconds = timeout.toDouble();
                    currentTime = System.currentTimeMillis();
                    finalTime = currentTime + (long) (seconds * 1000.0);
                }
                int lockNumber = 0;
                if (locking) {
                    lockNumber = getLockPosition();
                    boolean retry = false;
                    do {
                        if (lockRecord.lock(lockNumber)) {
                            boolean status = write(subfile, terminal, indicators, format, startingAtLine, data);
                            // Whether the write succeeded or not, the lock is kept under
                            // single-record locking or with bit 0x1000000, and is released
                            // otherwise.
                            if (lockingSingle()) {
                                return status;
                            }
                            if ((mode & 0x1000000) != 0) {
                                return status;
                            }
                            lockRecord.unlock(lockNumber);
                            return status;
                        }
                        retry = false;
                        if ((mode & FileConstants.TIMEOUT_RETRIES) != 0) { // retry a number of times
                            retries++;
                            if (timeout == null || retries < timeout.toInt()) {
                                try {
                                    Thread.sleep(FileConstants.RETRY_DELAY);
                                } catch (Exception e) {}
                                retry = true;
                            }
                        } else if ((mode & FileConstants.TIMEOUT_SECONDS) != 0 && System.currentTimeMillis() < finalTime) { // retry until timeout
                            try {
                                Thread.sleep(FileConstants.RETRY_DELAY);
                            } catch (Exception e) {}
                            if (System.currentTimeMillis() < finalTime) {
                                retry = true;
                            }
                        }
                    } while (retry);
                    iostatus(-99);
                }
                return false;
            }
            int returnCode = -48;
            setIOStatus(-48);
            return isInvalidKey(returnCode);
        } catch (Throwable t) {
            iostatus(-30);
            return false;
        }
    }

    /**
     * Releases every lock this file holds and sets status 00.
     */
    @Override
    public void unlock() {
        lockRecord.unlockAll();
        iostatus(0);
    }

    /**
     * Blocks until LockRecord grants exclusive access, setting status 93 after each refusal and 00
     * once access is granted.
     */
    public void exclusive() {
        // Waits until exclusive access is granted
        while (!lockRecord.exclusive()) {
            iostatus(-93);
            try {
                Thread.sleep(FileConstants.RETRY_DELAY);
            } catch (Exception e) {}
        }
        iostatus(0);
    }

    /**
     * Makes a single attempt: status 00 when access is granted, 93 when it is refused.
     */
    public void exclusiveConditionally() {
        if (lockRecord.exclusive()) {
            iostatus(0);
        } else {
            iostatus(-93);
        }
    }

    /**
     * Gives up exclusive access and sets status 00.
     */
    public void unexclusive() {
        lockRecord.unexclusive();
        iostatus(0);
    }

    /*
     * Enable/disable and status functions.
     */
    
    private final class ReferenceCount {
        
        /**
         * Entry for one device in terminalDevices. Since only acquire and drop use it, value moves
         * between 0 and 1, and isAcquired is true exactly while the device is acquired.
         */
        public int value = 0;
        public boolean isAcquired = false;
       
        public void increase() {
            value++;
        }
        
        public boolean decrease() {
            // Never goes below zero; it returns false instead.
            if (value == 0) return false;
            value--;
            return true;
        }
    
        public void acquire() {
            isAcquired = true;
        }
        
        public void drop() {
            isAcquired = false;
        }
        
        public boolean isAcquired() {
            return isAcquired;
        }
    }
    
    /**
     * Stores the variable so that open can read the name from it again, then declares with its
     * current text, or with an empty name when the variable is null.
     */
    public TransactionFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus, int accessMode, Variable relativeKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, Variable dependingOn, int newModes, Variable controlArea) {
        String assignTo = "";
        this.filenameVariable = filenameVariable;
        if (filenameVariable != null) {
            assignTo = filenameVariable.toString();
        }
        return this.declare(optional, assignTo, reserve, fileStatus, accessMode, relativeKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn, newModes, controlArea);
    }
    
    /**
     * Records the file's declaration and derives the record sizes and the key limit. Any exception
     * is swallowed, leaving whatever fields were set so far, and the file is returned for
     * chaining.
     */
    public TransactionFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus, int accessMode, Variable relativeKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, Variable dependingOn, int newModes, Variable controlArea) {
        try {
            this.newModes = newModes;
            this.controlArea = controlArea;
            this.optional = optional;
            this.setFilename(assignTo);
            this.fileStatus = fileStatus;
            this.relativeKey = relativeKey;
            this.accessMode = accessMode;
            this.dependingOn = dependingOn;
        
            // The sizes are normalized: negatives become -1, a missing bound copies the other one,
            // and a minimum above the maximum raises the maximum. 0 and 80 stay variable 0..80; -1
            // and 80 become fixed 80; 120 and 80 become fixed 120.
            minimum = recordFrom;
            maximum = recordTo;
            if (maximum < 0) {
                maximum = -1; // variable length
            }
            if (minimum < 0) {
                minimum = -1; // variable length
            }
            if (minimum < 0 && maximum >= 0) {
                minimum = maximum;
            }
            if (maximum < 0 && minimum >= 0) {
                maximum = minimum;
            }
            if (minimum > maximum) {
                maximum = minimum;
            }
            // Saved so that every open restores these bounds.
            permanentMaximum = maximum;
            permanentMinimum = minimum;
            
            if (relativeKey != null) {
                String maxPic = Variable.HIGH_VALUES.special(relativeKey);
                int length = relativeKey.relativeKeyLength();
                // The key limit is a run of nines, one for each digit left after subtracting
                // getPlace() from the key length. Length 6 with place 0 gives 999999, so readNext
                // stops at record 999999.
                maxPic = Variable.all('9', length - relativeKey.getPlace());
                try {
                    // Nineteen or more nines overflow a long, so in that case the limit falls back
                    // to 18 digits.
                    maxDigitsInKey = Long.parseLong(maxPic);
                } catch (Exception e) {
                    maxDigitsInKey = 999999999999999999L; // 18 digits
                }
            } else {
                maxDigitsInKey = 999999999999999999L; // 18 digits   
            }
        } catch(Throwable e) {
        }
                
        return this;
    }
    
    /**
     * Closes the declaration chain without doing any further setup.
     */
    public TransactionFile endDeclare() {
        return this;
    }
    
    public TransactionFile setPassword(Variable identifier) {
        return this; // This is not currently supported
    }

    /**
     * Always throws, so a declaration that asks for duplicate primary keys fails when it is
     * declared.
     */
    public TransactionFile setDuplicatePrimary() {
        throw new RuntimeException("Duplicate Primary is not supported for transaction files.");
    }
    
    public TransactionFile setFileStatus2(Variable v) {
        fileStatus2 = v;
        return this;
    }

    /**
     * Ignores the variable and returns this file.
     */
    public TransactionFile setFileStatus3(Variable v) {
        return this;
    }

    /*
     * Native functions.
     */
    
    protected abstract Object allocateTransactionDevice(String programDeviceName);
    
    /**
     * Releases a handle returned by allocateTransactionDevice. When this returns false, drop keeps
     * the table entry.
     */
    protected abstract boolean deallocateTransactionDevice(Object device);
    
    protected abstract boolean scrollTransactionDevice(int rowTop, int rowBottom, boolean up, int count);
    
    /**
     * open treats only 0 as success and passes any other value to iostatus.
     */
    protected abstract int openTransactionFile(int type);

    protected abstract int closeTransactionFile(int type);
    
    protected abstract boolean isNewTransactionFile();
    
    /**
     * open treats a negative result as position 0.
     */
    protected abstract int seekPastLastValidRecord();

    /**
     * After a successful read, inner_readNext takes the new position from this value.
     */
    protected abstract long getLastSubfileRecordRead();

    /**
     * Returns the number of bytes read or a negative code. reading is true for readNext and false
     * for positioned reads, and the callers turn exceptions into -30.
     */
    protected abstract int readSubfileRecord(String terminal, Variable indicators, String format, long relativeRecord, Variable data, int length, boolean reading);

    protected abstract int readRecord(String terminal, Variable indicators, String format, Variable data, int length);

    /**
     * The write hooks return a code that the public write and rewrite pass to iostatus, where
     * non-negative values become status 00.
     */
    protected abstract int writeSubfileRecord(String terminal, Variable indicators, String format, long relativeRecord, Variable data, int length);

    protected abstract int writeRecord(String terminal, Variable indicators, String format, int startingAtLine, Variable data, int length);

    protected abstract int rewriteSubfileRecord(String terminal, Variable indicators, String format, long relativeRecord, Variable data, int length);
    
    protected abstract int rewriteRecord(String terminal, Variable indicators, String format, Variable data, int length);

    /**
     * Read after each successful read and compared with the STATUS_ constants.
     */
    protected abstract int getCurrentRecordStatus();
    
    protected abstract boolean isCurrentRecordModified();

    /**
     * When this is true, inner_write refuses with -22 if the last read found a valid record.
     */
    protected abstract boolean writeRequiresKeyNotPresent();

    /*
     * Dynamically callable functions.
     */

    public void flushCache() {
    }
    
    /**
     * These compare accessMode with FileConstants, and all three are false before declare sets it.
     */
    protected boolean isRandom() {
        return accessMode == FileConstants.RANDOM;
    }

    protected boolean isDynamic() {
        return accessMode == FileConstants.DYNAMIC;
    }

    protected boolean isSequential() {
        return accessMode == FileConstants.SEQUENTIAL;
    }

    /**
     * Loads readRecord from getPosition and always reports success here, so the callers'
     * positioning checks pass.
     */
    public int position() {
        readRecord = getPosition();
        return 0;
    }
    
    /**
     * The relative key's value in random or dynamic mode with a key, otherwise the current
     * readRecord, narrowed to int in both cases.
     */
    public int getPosition() {
        return ((relativeKey == null || isSequential()) ? (int) readRecord : (int) relativeKey.toLong());
    }
    
    /**
     * Copies readRecord into the relative key so the program sees the current record number.
     */
    protected void updateRelativeKey() {
        if (relativeKey != null) {
            relativeKey.move(readRecord);
        }
    }

    /*
     * Basic stream file functions.
     */
    
    @Override
    public String getFilename() {
        return filename;
    }

    /**
     * A name starting with env: is looked up as a global parameter: env:NAME uses the value of the
     * parameter NAME if it is set, and the literal NAME otherwise. Other names are used as given.
     */
    public void setFilename(String assignTo) {
        if (assignTo.startsWith("env:")) {
            String envname = assignTo.substring(4);
            filename = RuntimeEnvironment.getGlobalParameter(envname);
            if (filename == null) {
                filename = envname;
            }
        } else {
            filename = assignTo;
        }
    }

    /**
     * Clears the current record and closes the file if it is open; finalize runs the same steps.
     */
    @Override
    public void init() {
        readSize = -1;
        if (isOpen) {
            close();
        }
    }

    /**
     * Always returns a new Numeric with value 1.
     */
    @Override
    public Numeric getLinageCounter(){
        return new Numeric(1);
    }

    @Override
    public String toString() {
        return "TRANSACTION FILE";
    }

    @Override
    public Object getObject() {
        return null;
    }

    @Override
    public void finalize() {
        init();
    }
    
    /**
     * The paging calls do nothing and return false.
     */
    @Override
    public boolean advance(int pages){
        return false;
    }

    @Override
    public boolean advance(){
        return false;
    }

    @Override
    public boolean advancePage() {
        return false;
    }

    /* Special stream file functions */
    
    public int getSize() {
        // Maximum record size, or -1 when none was declared.
        return maximum;
    }

    /**
     * The depending-on value when it converts, otherwise the maximum size: with maximum 80 and
     * depending-on 42 this gives 42. A conversion exception falls back to the maximum.
     */
    public int getCurrentRecordDataSize() {
        if (dependingOn != null) {
            try {
                return dependingOn.toInt();
            } catch (Throwable t) {
                
            }
        }
        return getSize();
    }

    public int currentSize() {
        return getCurrentRecordDataSize();
    }

    /**
     * The overrides can make fixed() and variable() both true: with newModes 3, open sets both
     * override flags.
     */
    public boolean fixed() {
        if (override_fixed) {
            return true;
        }
        return !variable();
    }

    /**
     * Without overrides, a record is variable when the bounds differ or a depending-on variable
     * exists, so a fixed 80/80 declaration becomes variable once dependingOn is set.
     */
    public boolean variable() {
        if (override_variable) {
            return true;
        }
        return minimum != maximum || dependingOn != null;
    }

    /**
     * Takes effect at the next open, which reads newModes, and overwrites any other bits.
     */
    public void setFixed(){
        newModes = 1;
    }

    public void setVariable(){
        newModes = 2;
    }
    
    /**
     * Links this file to the copy the context holds under name, when that copy is a different
     * TransactionFile. The current prior error is copied over and later statuses go to both;
     * otherwise nothing changes.
     */
    public final TransactionFile settingExternalFile(Context context, String name) {
        Object copy = context.getExternalFile(this, name);
        if (copy == null) {
            return this;
        }
        
        if (!(copy instanceof TransactionFile)) {
            return this;
        }

        if (copy == this) {
            return this;
        }
 
        externalFile = (TransactionFile) copy;
        priorErrorCode = externalFile.priorErrorCode;
        return this;
    }
    
    /**
     * The open-mode getters prefer the linked file's flags, and the setters update both the linked
     * file and this one so that they agree.
     */
    public boolean isReadable() {
        return externalFile != null ? externalFile.isReadable() : readable;
    }
    
    public boolean isWritable() {
        return externalFile != null ? externalFile.isWritable() : writable;
    }
    
    public boolean isExtend() {
        return externalFile != null ? externalFile.isExtend() : extend;
    }
    
    public void setReadable(boolean state) {
        if (externalFile != null) {
            externalFile.setReadable(state);
        }
        readable = state;
    }
    
    public void setWritable(boolean state) {
        if (externalFile != null) {
            externalFile.setWritable(state);
        }
        writable = state;
    }
    
    public void setExtend(boolean state) {
        if (externalFile != null) {
            externalFile.setExtend(state);
        }
        extend = state;
    }
    
    /**
     * An extend-only open (mode 4) is neither input, output nor I-O, because it is writable and
     * extend but not readable.
     */
    public boolean isInput() {
        return isReadable() && !isWritable();
    }
    
    public boolean isOutput() {
        return isWritable() && !isReadable() && !isExtend();
    }
    
    public boolean isIO() {
        return isReadable() && isWritable();
    }
    
    /**
     * Codes -20 to -29 are invalid-key conditions, and the public read, write and rewrite return
     * this test as their result.
     */
    public boolean isinvalidkey(int returnCode) {
        return returnCode >= -29 && returnCode <= -20;
    }
    
    public boolean isInvalidKey(int returnCode) {
        return isinvalidkey(returnCode);
    }

    /**
     * True when the stored status is 10 or more; statuses 00 to 09, such as 04, do not trigger it.
     */
    public boolean useException() {
        return priorError() >= 10;
    }
    
    public boolean useExceptionNotInvalid() {
        int rc = priorError();
        // The prior error is stored positive, so it is negated here; the check then holds for
        // every stored value of 10 or more, except 22, 23 and 24.
        if (rc > 0) {
            rc = -rc;
        }
        return rc <= -10 && rc != -22 && rc != -23 && rc != -24;
    }
    
    /**
     * Matches a stored status of 10 or 14, or their negatives.
     */
    public boolean useAtEnd() {
        return priorError() == -10 || priorError() == 10 || priorError() == 14 || priorError() == -14;
    }
    
    public boolean isOK() {
        // Stored codes are never negative, so this is true for stored values below 10.
        return priorError() < 10;
    }
    
    /**
     * True for -10 or -23. In sequential mode it also sets status 10 as a side effect, which a
     * later iostatus in the caller may replace.
     */
    public boolean isAtEnd(int returnCode) {
        if (returnCode == -23 || returnCode == -10) {
            if (isSequential()) {
               iostatus(-10);
             }
            return true;
        }
        
        return false;
    }
    
    public boolean isNoData() {
        return false;
    }
    
    /**
     * Picks the handler to run when useException() holds. A non-negative specific wins; otherwise
     * the open mode decides, checking extend first, then input, output and I-O. The result is -1
     * when no exception is pending or no mode matches; a file open for input with status 30 and
     * specific -1 gets input.
     */
    public int useException(int specific, int input, int output, int io, int extend) {
        if (useException()) {
            if (specific >= 0) {
                return specific;
            } else if (isExtend()) {
                return extend;
            } else if (isInput()) {
                return input;
            } else if (isOutput()) {
                return output;
            } else if (isIO()) {
                return io;
            }
        }
        return -1;
    }
    
    /**
     * Synchronized on this file, unlike the five-argument form.
     */
    public final synchronized int useException(int specific) {
        if (useException()) {
            return specific;
        }
        return -1;
    }

    /**
     * The same selection, but gated by useExceptionNotInvalid, so statuses 22, 23 and 24 return
     * -1.
     */
    public int useExceptionNotInvalid(int specific, int input, int output, int io, int extend) {
        
        if (useExceptionNotInvalid()) {
            if (specific >= 0) {
                return specific;
            } else if (isExtend()) {
                return extend;
            } else if (isInput()) {
                return input;
            } else if (isOutput()) {
                return output;
            } else if (isIO()) {
                return io;
            }
        }
        return -1;
    }
    
    public final synchronized int useExceptionNotInvalid(int specific) {
        if (useExceptionNotInvalid()) {
            return specific;
        }
        return -1;
    }

    /**
     * The same selection for end of file, matching only status 10 or -10; statuses 12 and 14 do
     * not match.
     */
    public int useAtEnd(int specific, int input, int output, int io, int extend) {
        if (priorError() == 10 || priorError() == -10) {
            if (specific >= 0) {
                return specific;
            } else if (isExtend()) {
                return extend;
            } else if (isInput()) {
                return input;
            } else if (isOutput()) {
                return output;
            } else if (isIO()) {
                return io;
            }
        }
        return -1;
    }
    
    /**
     * Returns specific only at status 10 and only when it is non-negative; otherwise -1.
     */
    public int useAtEnd(int specific) {
        if (priorError() == 10 || priorError() == -10) {
            if (specific >= 0) {
                return specific;
            }
        }
        return -1;
    }
    
    /**
     * Parses a status text such as 35 and records it as -35, which gives status 35. Surrounding
     * spaces are trimmed, and text that does not parse sets status 00.
     */
    public void iostatus(String x) {
        try {
            iostatus(-Integer.parseInt(x.trim()));
        } catch(Exception e) {
            iostatus(0);
        }
    }

    /**
     * Builds a status from a class digit and a detail character. The stored number combines both
     * when the second character is a digit, while fileStatus receives the two characters as given.
     * A class outside 0 to 9 sets 00 instead.
     */
    public void iostatus(int status1, char status2) {
        if (status1 < 0 || status1 > 9) {
            iostatus(0);
            return;
        }
        int status = status1 * 10;
        if (Character.isDigit(status2)) {
            try {
                status = status + Integer.parseInt("" + status2);
            } catch (Exception e) {
                
            }
        }
        
        // The combined code is already the positive value kept in priorError, so (1,'2') stores
        // 12 there and "12" in fileStatus; a letter adds nothing, so (9,'G') stores 90.
        if (status == 9) {
            // (0,'9') combines to 9, which is stored as 0 just as iostatus(-9) is, although
            // fileStatus still shows 09.
            status = 0;
        }
        
        setPriorError(status);

        if (fileStatus != null) {
            fileStatus.move("" + status1 + status2);
        }
    }

    public void setIOStatus(int status) {
        iostatus(status);
    }
    
    /**
     * Converts an internal code to a stored status: negatives are negated, and anything zero or
     * positive, such as a byte count, becomes 0. -4 is stored as 4 and shown as 04, -30 is shown
     * as 30, and -9 becomes 0.
     */
    public void iostatus(int status) {
        status = status < 0 ? - status : 0;
        if (status == 9) {
            status = 0;
        }

        setPriorError(status);

        if (fileStatus != null) {
            // Single-digit statuses are padded with a leading zero to two characters; 10 and above
            // are moved as the number.
            if (status == 0) {
                fileStatus.move("00");
            } else if (status < 10) {
                fileStatus.move("0" + status);
            } else {
                fileStatus.move(status);
            }
        }
    }

    /**
     * Also writes to the linked external file, so both report the same prior error.
     */
    public void setPriorError(int status) {
        if (externalFile != null) {
            externalFile.setPriorError(status);
        }
        priorErrorCode = status;
    }

    /**
     * Reads the linked file's value when a file is linked, since statuses set through this file
     * are mirrored there.
     */
    @Override
    public int priorError() {
        return externalFile != null ? externalFile.priorError() : priorErrorCode;
    }
    
    /**
     * Always returns false without touching the file.
     */
    public boolean deleteFile() {
        return false;
    }

    public boolean isOpen() {
        return isOpen;
    }

    /*
     * Transaction specific functions.
     */

    protected static final Hashtable<String,Object[]> terminalDevices = new Hashtable<String,Object[]>();
    
    /**
     * Registers a program device in the static table shared by every TransactionFile, keyed by its
     * name cut to 10 characters, with null counting as empty. A new name gets a device from
     * allocateTransactionDevice and a fresh count. A null device, or a name that is already
     * acquired, gives status 9H and false.
     */
    public boolean acquire(String programDeviceName) {
        if (programDeviceName == null) {
            programDeviceName = "";
        }
        // DEVICENAME12 is cut to DEVICENAME, so any names that agree in their first 10 characters
        // share one entry.
        if (programDeviceName.length() > 10) {
            programDeviceName = programDeviceName.substring(0,10);
        }
        Object o[] = terminalDevices.get(programDeviceName);
        if (o == null) {
            // Each entry is a pair made of the native device handle and its ReferenceCount.
            o = new Object[2];
            o[0] = allocateTransactionDevice(programDeviceName);
            if (o[0] == null) {
                iostatus(9,'H');
                return false;
            }
            o[1] = new ReferenceCount();
            terminalDevices.put(programDeviceName, o);
        }
        ReferenceCount rc = (ReferenceCount) o[1];
        if (rc.isAcquired()) {
            iostatus(9,'H');
            return false;
        }
        rc.acquire();
        rc.increase();
        return true;
    }
    
    /**
     * Releases a program device. An unknown name counts as success, and a failed deallocation
     * returns false and leaves the entry in place. Otherwise the count drops and the entry is
     * removed at zero, so the next acquire allocates a new device.
     */
    public boolean drop(String programDeviceName) {
        if (programDeviceName == null) {
            programDeviceName = "";
        }
        if (programDeviceName.length() > 10) {
            programDeviceName = programDeviceName.substring(0,10);
        }
        Object o[] = terminalDevices.get(programDeviceName);
        if (o == null) {
            return true;
        }
        if (!deallocateTransactionDevice(o[0])) {
            return false;
        }
        ReferenceCount rc = (ReferenceCount) o[1];
        rc.decrease();
        rc.drop();
        if (rc.value == 0) {
            terminalDevices.remove(programDeviceName);
        }
        return true;
    }
    
    /**
     * Asks the native layer to scroll rows rowTop to rowBottom by count lines, and always returns
     * false, whatever the scroll reports.
     */
    public boolean rolling(int rowTop, int rowBottom, boolean up, int count) {
        scrollTransactionDevice(rowTop, rowBottom, up, count);
        return false;
    }
    
}
