/*
 * Implements a keyed record file on top of an AConnect connection by turning each idx_ operation
 * of the base class into AConnect i_ calls. idx_init must run first: it gets the connection,
 * builds the physical, logical and key parameter strings, and allocates tempRecord, which the
 * open, create, read, write and rewrite methods all rely on. After most native calls the code
 * reads the connection's errno and stores it as the IO status -errno - 80000. idx_mapStatusCode
 * later turns such values into file statuses, using mapStatusTable for errno 1 to 19. Reads,
 * writes and rewrites pass records through tempRecord. The flags isOpen, isAtBeginningOfFile and
 * isAtEndOfFile carry the open and cursor state from one call to the next.
 */
package com.welbenex.ecs.exec;

/**
 * Class to connect indexed files through the AConnect layer.
 */
public class AConnectIndexedFile extends IndexedFile {

    private static final boolean debugMode = false;
    /**
     * Writes text through Utilities.debugOutput with the class name as a prefix, so these messages
     * can be told apart from other output.
     */
    public static final void debug(String text) {
        Utilities.debugOutput("AConnectIndexedFile: " + text);
    }

    /**
     * Maps a native errno from 1 to 19 to a positive value that idx_mapStatusCode negates; entry 0
     * is never looked up, because errno 0 returns early. For example, errno 3 yields -94.
     */
    private static final int mapStatusTable[] = new int[] {
            0, 
            30, 
            39, 
            94, 
            48, 
            99, 
            98, 
            22, 
            23, 
            0, 
            24, 
            93, 
            44, 
            0, 
            30, 
            35, 
            37, 
            30, 
            54, 
            30, 
        };

    /**
     * Connection obtained in idx_init; the other idx_ methods dereference it, so none of them may
     * run before idx_init.
     */
    protected AConnect file = null;
    /**
     * Handle of the open file; it is null until idx_open succeeds and is set back to null only by
     * a successful idx_close.
     */
    protected AConnect.IFilePtr fileHandle = null;
    /**
     * Name the connection currently knows the file by; idx_setFilename compares against it to
     * decide whether a rename is needed.
     */
    protected String oldFilename = null;
    /**
     * Parameter strings are built once in idx_init; i_make receives all three, while i_open
     * receives only logical_params.
     */
    protected String physical_params = null;
    protected String logical_params = null;
    protected String key_params = null;
    /**
     * True only when idx_open had to create the file rather than open an existing one.
     */
    protected boolean isNewFile = false;
    protected boolean readable = false;
    protected boolean writable = false;
    protected boolean extend = false;
    protected boolean isOpen = false;
    /**
     * Cursor flags for sequential reads: one is set when a forward or backward read reaches the
     * end, and the next read in that direction then fails with -46 without calling the connection.
     */
    protected boolean isAtBeginningOfFile = false;
    protected boolean isAtEndOfFile = false;

    /**
     * Staging buffer of maximum bytes, allocated in idx_init; after a read it still holds that
     * record, and idx_rewrite relies on this to compare primary keys.
     */
    private byte[] tempRecord;

    private void initPhysicalParams() {
        physical_params = "";
        int blockSize = 0;
        // blockTo is multiplied by maximum when isRecords is set and used as a byte count
        // otherwise. For example, blockTo 4 with maximum 100 gives 400, while a byte blocking of
        // 50 with maximum 100 is not larger than maximum and writes 0.
        if (blockTo > 0) {
            if (isRecords) {
                if ((blockTo * maximum) > maximum)
                    blockSize = blockTo * maximum;
            } else if (blockTo > maximum) {
                blockSize = blockTo;
            }
        }
        if (blockSize > 0) {
            physical_params += String.valueOf(blockSize) + ", 0, 0, ";
        } else {
            physical_params += String.valueOf(0) + ", 0, 0, ";
        }
        // A COMPRESS_FACTOR global parameter overrides dataCompression; if it is absent or not a
        // number, the catch leaves dataCompression in place. A typical result is "400, 0, 0, 5,
        // 1", where the last field comes from dataEncryption.
        int compressionFactor = dataCompression;
        try {
            String compressFactorString = RuntimeEnvironment.getGlobalParameter("COMPRESS_FACTOR");
            if (compressFactorString != null) {
                compressionFactor = Integer.valueOf(compressFactorString);
            }
        } catch (Throwable t) {
        }
        physical_params += (compressionFactor + ", " + (dataEncryption ? "1" : "0"));
    }

    /**
     * Produces "max, min, numKeys", with zero or negative sizes written as 1. checkLogicalParams
     * later compares a header against the raw maximum and the substituted minimum.
     */
    private void initLogicalParams() {
        logical_params = "";
        if (maximum > 0) {
            logical_params += String.valueOf(maximum) + ", ";
        } else {
            logical_params += String.valueOf(1) + ", ";
        }
        if (minimum > 0) {
            logical_params += String.valueOf(minimum) + ", ";
        } else {
            logical_params += String.valueOf(1) + ", ";
        }
        logical_params += String.valueOf(numberOfKeys);
    }

    /**
     * Describes each key as its segment count, a duplicates flag (1 or 0), then a length and an
     * offset for each segment, with keys joined by ", ". A single 8-byte key at offset 0 without
     * duplicates gives "1, 0, 8, 0". A VariableList key with duplicates and parts of 4 bytes at
     * offset 10 and 6 bytes at offset 2 gives "2, 1, 4, 10, 6, 2".
     */
    private void initKeyParams() {
        key_params = "";
        // Segment offsets of list keys are computed from their addresses relative to the master
        // record, while single keys use the keyOffsets entry.
        int masterRecordAddress = masterRecord.getAddress();
        for (int i = 0; i < numberOfKeys; i++) {
            int numSegments = 1;
            Variable[] list = null;
            Variable v = keyArray[i];
            if (v instanceof VariableList) {
                list = ((VariableList) v).getList();
                numSegments = list.length;
            }
            key_params += String.valueOf(numSegments) + ", ";
            if (keyDuplicates[i]) {
                key_params += "1, ";
            } else {
                key_params += "0, ";
            }
            if (list == null) {
                key_params += String.valueOf(keyLength[i]) + ", " + String.valueOf(keyOffsets[i]);
            } else {
                for (int j = 0; j < numSegments; j++) {
                    if (list != null) {
                        v = list[j];
                    }
                    key_params += String.valueOf(v.length()) + ", " + String.valueOf(v.getAddress() - masterRecordAddress);
                    if (j < numSegments - 1) {
                        key_params += ", ";
                    }
                }
            }
            if (i < numberOfKeys - 1) {
                key_params += ", ";
            }
        }
    }

    /**
     * Must run before any other idx_ method. The connection is looked up first because
     * idx_setFilename returns false while file is null; here that call only records the name. The
     * parameter strings and tempRecord are then built for later create, open and read calls, and
     * i_init is issued, with a result of 0 treated as failure.
     */
    @Override
    boolean idx_init() {
        setIsAtEndOfFile(false);
        setIsAtBeginningOfFile(false);

        file = AConnect.getConnectionUsingFilename(context, filename);

        idx_setFilename(filename);
        initPhysicalParams();
        initLogicalParams();
        initKeyParams();

        tempRecord = new byte[maximum];

        int result = file.i_init();

        int errno = file.getErrno();
        if (errno != 0) {
            // Native errors are stored offset by -80000, so errno 3 becomes -80003;
            // idx_mapStatusCode can then tell them apart from ordinary statuses and translate
            // them.
            setIOStatus(-errno - 80000);
        }

        getPriorError();
        if (result == 0) {
            // idx_init failed
            return false;
        }

        return true;
    }

    /**
     * Renames the file on the connection when the requested name differs from the recorded one;
     * the first call after idx_init only records the name. oldFilename changes only when i_rename
     * returns nonzero, so a failed rename leaves the old name in effect.
     */
    @Override
    boolean idx_setFilename(String filename) {
        if (file == null) {
            // idx_init has not been called yet, or it failed
            return false;
        }

        if (oldFilename == null) {
            oldFilename = filename;
            // First call to this method
            return true;
        }
        if (!oldFilename.equals(filename)) {
            int result = file.i_rename(oldFilename, filename);

            int errno = file.getErrno();
            if (errno != 0) {
                setIOStatus(-errno - 80000);
            }

            getPriorError();
            if (result == 0) {
                // Couldn't execute rename call
                return false;
            }
            oldFilename = filename;
            return true;
        }
        return true;
    }

    @Override
    boolean idx_resetCache() {
        // Nothing to reset
        return true;
    }

    /**
     * Issues i_sync(1) and records any errno as the IO status; the method returns true either way,
     * so a failure shows only in the status.
     */
    @Override
    boolean idx_flushCache() {
        file.i_sync(1);

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }

        getPriorError();
        return true;
    }

    /**
     * Only values at or below -80000 are treated as native errors; any other value is returned
     * unchanged. For example, -80003 gives -mapStatusTable[3], which is -94; -80100 gives 0;
     * -80101 gives -2; -80000 gives 0; and any other native code, such as -80050, becomes -30.
     */
    @Override
    int idx_mapStatusCode(int status) {
        if (status <= -80000) {
            status = -status - 80000;
            if (status == 0)
                return status;
            if ((status > 0) && (status < 20)) {
                return -mapStatusTable[status];
            }
            if (status == 100)
                return 0;
            if (status == 101)
                return -2;
            status = -30;
        }
        return status;
    }

    /**
     * Turns the open mode bits into the connection's mode value. The low three bits choose the
     * base: 0x03 gives 2, 0x01 gives 0, 0x02 gives 1, and any value with 0x04 set gives 3. The
     * extra flags are added only when bit 0x20000 or 0x80000 is present. For example, 0x80003
     * yields 0x102 when lockingMultiple is false. A mode of 0 returns 0 at once.
     */
    private int mapOpenMode(int mode) {
        if (mode == 0)
            return mode;
        int aMode = 0;
        int openMode = mode & 0x7;
        if (openMode == (0x01 | 0x02)) {
            aMode = 2;
        } else if (openMode == 0x01) {
            aMode = 0;
        } else if (openMode == 0x02) {
            aMode = 1;
        }
        if ((openMode & 0x04) == 0x04) {
            aMode = 3;
        }
        if ((mode & 0xa0000) != 0) {
            // 0x40000 is tested before 0x80000, so when both are set only 0x200 is added.
            if ((mode & 0x40000) == 0x40000) {
                aMode |= 0x200;
            } else if ((mode & 0x80000) == 0x80000) {
                aMode |= 0x100;
            }
            if ((mode & 0x8000) == 0x8000) {

                aMode |= 0x600;
            }
            if (lockingMultiple()) {
                aMode |= 0x10;
            }
            if ((mode & 0x8000000) == 0x8000000) {
                aMode |= 0x4000;
            }
        }
        return aMode;
    }

    /**
     * Modes 0, 1 and 2 pass through, -2 becomes 3 and -1 becomes 4, so the connection receives
     * non-negative values for these five modes.
     */
    private int mapStartMode(int mode) {
        if (mode == 0) {
            return 0;
        }
        if (mode == 1) {
            return 1;
        }
        if (mode == 2) {
            return 2;
        }
        if (mode == -2) {
            return 3;
        }
        if (mode == -1) {
            return 4;
        }

        // Any other mode is passed through unchanged
        return mode;
    }

    /**
     * Parses a "max, min, numKeys" header and accepts it only if all three fields match this
     * file's settings. Trailing characters below a space are stripped first, so "100, 1, 2\n" is
     * read as 100, 1 and 2. A field that fails to parse, including one with no comma before it,
     * keeps the value 0, which fails unless 0 was expected.
     */
    private boolean checkLogicalParams(String text) {
        if (text == null) {
            return false;
        }
        int len = text.length();
        while ((len > 0) && (text.charAt(len - 1) < ' ')) {
            len--;
        }
        if (len > 0) {
            text = text.substring(0, len);
        }

        int max = 0;
        int min = 0;
        int numKeys = 0;
        int index = text.indexOf(',');
        try {
            max = Integer.valueOf(text.substring(0, index));
        } catch (Exception e) {
        }
        if (max != maximum) {
            return false;
        }
        try {
            text = text.substring(index + 1).trim();
        } catch (Exception e) {
            return false;
        }
        index = text.indexOf(',');
        try {
            min = Integer.valueOf(text.substring(0, index));
        } catch (Exception e) {
        }
        // The expected minimum uses the same substitution of 1 for non-positive sizes as
        // initLogicalParams.
        if (min != ((minimum > 0) ? minimum : 1)) {
            return false;
        }
        try {
            text = text.substring(index + 1).trim();
        } catch (Exception e) {
            return false;
        }
        try {
            numKeys = Integer.valueOf(text);
        } catch (Exception e) {
        }
        if (numKeys != numberOfKeys) {
            return false;
        }
        return true;
    }

    /**
     * Fetches the open file's header through i_info with -1 into a buffer and validates it with
     * checkLogicalParams; a failed call or a mismatched header makes idx_open fail.
     */
    private boolean checkHeaderInformation() {
        StringBuffer buf = new StringBuffer();
        int result = file.i_info(fileHandle, -1, buf);
        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }
        getPriorError();
        if (result == 0) {
            // Couldn't execute i_info
            return false;
        }
        String text = buf.toString();
        return checkLogicalParams(text);
    }

    private boolean isAtEndOfFile() {
        return isAtEndOfFile;
    }

    private void setIsAtEndOfFile(boolean flag) {
        // Set the at end of file flag
        isAtEndOfFile = flag;
    }

    private boolean isAtBeginningOfFile() {
        return isAtBeginningOfFile;
    }

    private void setIsAtBeginningOfFile(boolean flag) {
        // Set the at beginning of file flag
        isAtBeginningOfFile = flag;
    }

    /**
     * Creates or truncates the file with the three parameter strings from idx_init, so it must
     * follow idx_init. The beginning flag set here is cleared again by idx_open after it reopens
     * the file.
     */
    private boolean idx_create() {
        int result = file.i_make(filename, "Elastic COBOL", physical_params, logical_params, key_params, "");

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }
        getPriorError();

        // A result of 0 means making the file failed
        if (result == 0) {
            return false;
        }

        // If the file was created successfully, set the beginning of file flag
        setIsAtBeginningOfFile(true);

        return true;
    }

    /**
     * Opens the file in up to three stages: open an existing file, create it when that is allowed,
     * then reopen the created file. Mode bits 0x01, 0x02, 0x04 and 0x08 set readable, writable,
     * extend and optional. A write-only open without extend skips the first stage and always
     * creates the file, which truncates an existing one.
     */
    @Override
    boolean idx_open(int mode) {
        // Open an indexed file

        int returnCode = 0;
        int errno = 0;

        // Determine the type of open being done
        writable = (mode & 0x02) != 0;
        readable = (mode & 0x01) != 0;
        extend = (mode & 0x04) != 0;
        boolean optional = (mode & 0x08) != 0;
        boolean shouldAlwaysCreate = !readable && writable && !extend;

        boolean optionalIsMissing = false;
        boolean fileIsMissing = false;

        int aMode = mapOpenMode(mode);

        if (!shouldAlwaysCreate) {
            // If the file is not write only, then 
            // try to open it (retry several times if it is locked)
            int i = 0;
            // Up to three attempts are made while the open returns no handle and the return code
            // is -93; any other failure stops the retries at once.
            while (i < 3) {
                fileHandle = file.i_open(filename, aMode, logical_params);

                errno = file.getErrno();
                if (errno != 0)
                    setIOStatus(-errno - 80000);

                returnCode = getPriorError();
                if ((fileHandle != null) || (returnCode != -93))
                    break;
                i++;
            }

            // If the file could be opened, cleanup and move on
            if (fileHandle != null) {
                // An opened file is accepted only if its header matches maximum, minimum and
                // numberOfKeys; otherwise the method returns false with fileHandle still set.
                if (!checkHeaderInformation()) {
                    return false;
                }
                isNewFile = false;
                isOpen = true;

                setIsAtEndOfFile(false);
                setIsAtBeginningOfFile(false);

                setIOStatus(0);
                return true;
            }

            // Only errno 15 continues to the create path, where it is treated as a missing file;
            // for every other failure the IO status has already been recorded.
            if (errno != 15) {
                // File was not opened, some general problem
                // IO status is already set to correct value
                return false;
            }

            // if the file does not exist and is "optional", then
            // we merely create the file
            fileIsMissing = true;
            // This point is reached only when the open was not write-only, so a missing
            // non-optional file is reported with status -35.
            if (!optional) {
                if (writable && !readable && !extend) {
                    // File was opened for output only, so just create it
                } else {
                    // File did not exist for non-optional file and open was
                    // not just for output, so return error
                    setIOStatus(-35);
                    return false;
                }
            } else {
                optionalIsMissing = true;
            }
        }

        // Build the file (it will create it if it does not
        // exist and truncate it if it does exist)
        setIOStatus(0);

        // If creation fails with -93 after an open attempt, the code waits 100 ms and then reopens
        // the file anyway. A write-only open, or any other error, returns false.
        if (!idx_create()) {
            // Then the file create failed, if this was not due to locking,
            // then we cannot continue, so just return
            returnCode = getPriorError();
            if (shouldAlwaysCreate || (returnCode != -93)) {
                return false;
            }
            // We got a locked status, so sleep a little before opening
            try {
                Thread.sleep(100);
            } catch (Throwable t) {
                // Ignore all errors in sleep
            }
        }

        // reopen the file normally
        fileHandle = file.i_open(filename, aMode, logical_params);

        errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }
        returnCode = getPriorError();

        if (fileHandle == null) {
            return false;
        }

        // Since file did not exist, it is a new file
        isNewFile = true;
        isOpen = true;
        setIsAtEndOfFile(false);
        setIsAtBeginningOfFile(false);

        // Note that the file was missing and has been created
        if (optionalIsMissing)
            setIOStatus(-5);
        else if (fileIsMissing)
            setIOStatus(-8);
        return true;
    }

    /**
     * When i_close fails, isOpen and fileHandle are left unchanged, so the file still counts as
     * open.
     */
    @Override
    boolean idx_close(int mode) {
        int result = file.i_close(fileHandle);

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }


        getPriorError();
        if (result == 0) {
            // Couldn't close the file
            return false;
        }
        // When the call is successful, return success and set file's status
        isOpen = false;
        fileHandle = null;
        return true;
    }

    /**
     * Positions the file on the key found by findKeyOffset; a key that is not one of this file's
     * keys fails with -23 before any native call. The whole master record is sent with the key's
     * offset and length, so the key value must already be in the record. Success returns false and
     * records the offset in fileMarkerKeyOffset; failure clears it and returns isInvalidKey's
     * result.
     */
    @Override
    boolean idx_start(int mode, Variable currentKey) {
        int keyOffset = findKeyOffset(currentKey);
        if (keyOffset < 0) {
            fileMarkerKeyOffset = -1;
            int returnCode = -23;
            setIOStatus(-23);
            return isInvalidKey(returnCode);
        }

        int aMode = mapStartMode(mode);
        masterRecord.flushToMemory();
        int result = file.i_start(fileHandle, masterRecord.getMemory().getBytes(masterRecord.getAddress(), masterRecord.length()), 0,
                masterRecord.length(), keyOffset, currentKey.length(), aMode);

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }

        int returnCode = getPriorError();
        if (result == 0) {
            // Couldn't perform i_start
            fileMarkerKeyOffset = -1;
            return isInvalidKey(returnCode);
        }

        lastWasAStart = true;
        setIsAtEndOfFile(false);
        setIsAtBeginningOfFile(false);
        fileMarkerKeyOffset = keyOffset;
        lastAccessError = 0;
        return false;
    }

    /**
     * Read data from isam file
     * 
     * @param keyIs
     *            the key variable that is defined
     * @param keyOffset
     *            the keys offset from first byte of record
     * @param bytes
     *            the byte array to store the read data in
     * @param mode
     *            the mode to use for reading the file
     * @param timeout
     *            the timeout
     * @return the number of bytes read
     * 
     */
    @Override
    int idx_readData(Variable keyIs, int keyOffset, byte[] bytes, int mode, double timeout) {
        int length = 0;
        // Locking applies when automatic locking is on and bit 0x400000 is clear, or when manual
        // locking is on and bit 0x1000000 is set. F_NO_LOCK is -1 only when locking applies and
        // bit 0x200000 is set, and it is reset to 0 otherwise, so no setting carries over from an
        // earlier call. The write, rewrite and delete methods use the same rule.
        boolean locking = ((lockingAutomatic() && ((mode & 0x400000) == 0)) || (lockingManual() && ((mode & 0x1000000) != 0)));
        boolean withNoLock = ((mode & 0x200000) != 0);

        if ((locking) && withNoLock) {
            file.setF_NO_LOCK(-1);
        } else {
            file.setF_NO_LOCK(0);
        }

        if (isSequential()) {
            if (seqDirection >= 0) {
                // A read past a recorded end fails with -46 without calling the connection.
                if (isAtEndOfFile()) {
                    lastWasARead = false;
                    lastAccessError = 0;
                    int returnCode = -46;
                    setIOStatus(-46);
                    readDataResult = isInvalidKey(returnCode);
                    return 0;
                }
                // The current master record is copied into tempRecord before each read, so the
                // connection receives the current key values in the buffer it fills.
                masterRecord.flushToMemory();
                masterRecord.getMemory().copy(masterRecord.getAddress(), tempRecord, 0, masterRecord.length());
                length = file.i_next(fileHandle, tempRecord, 0, tempRecord.length);
            } else {
                if (isAtBeginningOfFile()) {
                    lastWasARead = false;
                    lastAccessError = 0;
                    int returnCode = -46;
                    setIOStatus(-46);
                    readDataResult = isInvalidKey(returnCode);
                    return 0;
                }
                masterRecord.flushToMemory();
                masterRecord.getMemory().copy(masterRecord.getAddress(), tempRecord, 0, masterRecord.length());
                length = file.i_previous(fileHandle, tempRecord, 0, tempRecord.length);
            }
        } else {
            masterRecord.flushToMemory();
            masterRecord.getMemory().copy(masterRecord.getAddress(), tempRecord, 0, masterRecord.length());
            length = file.i_read(fileHandle, tempRecord, 0, tempRecord.length, keyOffset);
        }

        // Sequential cursor flags are cleared before the result is checked; only the errno 8
        // branch below sets one again, chosen by direction.
        if (isSequential()) {
            setIsAtEndOfFile(false);
            setIsAtBeginningOfFile(false);
        }

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }

        int returnCode = getPriorError();
        if (length <= 0) {

            // errno 8 during a sequential read marks the end in the current direction, sets status
            // -10 and readDataResult true; the next read in that direction then gets -46.
            if ((errno == 8) && isSequential()) {
                // Record not found, must be end of data
                lastAccessError = 0;
                lastWasARead = true;
                lastWasAStart = false;
                if (seqDirection >= 0) {
                    setIsAtEndOfFile(true);
                } else {
                    setIsAtBeginningOfFile(true);
                }
                int retVal = -10;
                setIOStatus(retVal);
                readDataResult = true;
                return 0;
            } else if (errno == 9) {
                if (isSequential()) {
                    lastWasARead = false;
                    lastAccessError = 0;

                    returnCode = -46;
                    setIOStatus(-46);
                    readDataResult = isInvalidKey(returnCode);
                    return 0;
                } else {
                    setIOStatus(-23);
                    readDataResult = true;
                    return 0;
                }
            } else {
                fileMarkerKeyOffset = -1;
                readDataResult = isInvalidKey(returnCode);
                return 0;
            }
        }

        fileMarkerKeyOffset = keyOffset;
        lastWasAStart = false;

        // Clip the length to the record's maximum and flag records
        // that are outside the record size limits
        if (length > maximum) {
            // With maximum 80, a 120-byte result is cut to 80 bytes; a record shorter than minimum
            // keeps its length but is still flagged -4.
            returnCode = -4;
            setIOStatus(-4);
            length = maximum;
        }
        if (length < minimum) {
            returnCode = -4;
            setIOStatus(-4);
        }

        lastAccessError = 0;
        lastWasARead = true;
        // dependingOn receives the actual length, so variable-length handling sees the size of the
        // record just read.
        if (dependingOn != null) {
            dependingOn.move(length);
        }

        // bytes must hold at least length bytes; only that many bytes of tempRecord are copied.
        System.arraycopy(tempRecord, 0, bytes, 0, length);

        readDataResult = false;
        return length;
    }

    /**
     * Adds one record from fromVar and returns false on success. The length comes from dependingOn
     * when present, else from fromVar's length, and is clamped to the range minimum..maximum. For
     * example, with minimum 20, maximum 80 and dependingOn 10, a 20-byte record is written.
     */
    @Override
    boolean idx_write(Variable fromVar, int mode, double timeout) {
        boolean locking = ((lockingAutomatic() && ((mode & 0x400000) == 0)) || (lockingManual() && ((mode & 0x1000000) != 0)));
        boolean withNoLock = ((mode & 0x200000) != 0);

        if ((locking) && withNoLock) {
            file.setF_NO_LOCK(-1);
        } else {
            file.setF_NO_LOCK(0);
        }

        int length;
        if (dependingOn != null) {
            length = dependingOn.toInt();
        } else {
            length = fromVar.length();
        }
        if (length > maximum) {
            length = maximum;
        } else if (length < minimum) {
            length = minimum;
        }

        fromVar.flushToMemory();
        fromVar.getMemory().copy(fromVar.getAddress(), tempRecord, 0, length);

        int result = file.i_write(fileHandle, tempRecord, 0, tempRecord.length, length);

        int errno = file.getErrno();
        if (errno != 0) {
            // errno 7 on a sequential write is reported directly as -21 instead of through the
            // -80000 encoding.
            if ((errno == 7) && isSequential()) {
                int returnCode = -21;
                setIOStatus(-21);
                return isInvalidKey(returnCode);
            }
            setIOStatus(-errno - 80000);
        }

        int returnCode = getPriorError();
        // Only keyed writes clear the cursor flags; a sequential write leaves them as the last
        // read set them.
        if (!isSequential()) {
            setIsAtEndOfFile(false);
            setIsAtBeginningOfFile(false);
        }

        if (result == 0) {
            // On failure, lastAccessError is reset only when the recorded status still counts as
            // OK.
            if (isOK())
                lastAccessError = 0;
            return isInvalidKey(returnCode);
        } else {
            lastAccessError = 0;
        }

        return false;
    }

    /**
     * Replaces the current record. In sequential access, the primary key in tempRecord, which
     * holds the last record read, must equal keyArray[0]; a mismatch fails with -22 before any
     * native call. The length is worked out and clamped as in idx_write.
     */
    @Override
    boolean idx_rewrite(Variable fromVar, int mode, double timeout) {
        boolean locking = ((lockingAutomatic() && ((mode & 0x400000) == 0)) || (lockingManual() && ((mode & 0x1000000) != 0)));
        boolean withNoLock = ((mode & 0x200000) != 0);

        if ((locking) && withNoLock) {
            file.setF_NO_LOCK(-1);
        } else {
            file.setF_NO_LOCK(0);
        }

        if (isSequential()) {
            Variable myKey = keyArray[0];
            // If getKeyFromBytes returns null, the key comparison is skipped.
            Variable tempKey = getKeyFromBytes(0, tempRecord);
            if (tempKey != null) {
                if (tempKey.compare(myKey, true) != 0) {
                    lastWasARead = false;
                    lastWasAStart = false;
                    int returnCode = -22;
                    setIOStatus(-22);
                    return isInvalidKey(returnCode);
                }
            }
        }

        int length;
        if (dependingOn != null) {
            length = dependingOn.toInt();
        } else {
            length = fromVar.length();
        }
        if (length > maximum) {
            length = maximum;
        } else if (length < minimum) {
            length = minimum;
        }

        fromVar.flushToMemory();
        fromVar.getMemory().copy(fromVar.getAddress(), tempRecord, 0, length);

        int result = file.i_rewrite(fileHandle, tempRecord, 0, tempRecord.length, length);

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }
        int returnCode = getPriorError();

        setIsAtEndOfFile(false);
        setIsAtBeginningOfFile(false);

        lastWasARead = false;
        lastWasAStart = false;

        if (result == 0) {
            if (isOK())
                lastAccessError = 0;
            return isInvalidKey(returnCode);
        } else
            lastAccessError = 0;

        return false;
    }

    /**
     * Deletes the record identified by the current master record contents, sending the whole
     * record as idx_start does. The cursor flags are cleared whatever the result, and false means
     * success.
     */
    @Override
    boolean idx_delete(int mode, double timeout) {
        boolean locking = ((lockingAutomatic() && ((mode & 0x400000) == 0)) || (lockingManual() && ((mode & 0x1000000) != 0)));
        boolean withNoLock = ((mode & 0x200000) != 0);

        if ((locking) && withNoLock) {
            file.setF_NO_LOCK(-1);
        } else {
            file.setF_NO_LOCK(0);
        }

        masterRecord.flushToMemory();
        int result = file.i_delete(fileHandle, masterRecord.getMemory().getBytes(masterRecord.getAddress(), masterRecord.length()), 0,
                masterRecord.length());

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }

        int returnCode = getPriorError();

        setIsAtEndOfFile(false);
        setIsAtBeginningOfFile(false);

        if (result == 0) {
            if (isOK())
                lastAccessError = 0;
            return isInvalidKey(returnCode);
        } else
            lastAccessError = 0;

        return false;
    }

    /**
     * Releases locks on the handle; unlike most calls here, it records errno without calling
     * getPriorError.
     */
    @Override
    void idx_unlock() {
        file.i_unlock(fileHandle);

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        }
    }

    /**
     * The three exclusive-mode hooks do nothing for this connection type.
     */
    @Override
    void idx_exclusive() {
    }

    @Override
    void idx_exclusiveConditionally() {
    }

    @Override
    void idx_unexclusive() {
    }
    
    @Override
    boolean idx_isOpen() {
        return isOpen;
    }

    /**
     * Input, output and I-O are derived from the readable and writable flags set by idx_open;
     * extend is reported separately.
     */
    @Override
    boolean idx_isInput() {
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

    /**
     * Removes the file by name through the connection, so no open handle is needed; the errno is
     * turned into a status only when the result is zero.
     */
    @Override
    boolean idx_deleteFile() {
        int result = file.i_remove(filename);
        if (result == 0) {
            setIOStatus(-file.getErrno() - 80000);
            return false;
        }
        return true;
    }

    @Override
    public boolean supportsTransactions() {
        return true;
    }

    /**
     * Each transaction call needs an open file. It returns true when the connection reports no
     * errno; otherwise it records the errno as the status and returns isOK().
     */
    @Override
    public boolean begin() {
        if (!isOpen()) {
            return false;
        }
        file.i_begin();

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        } else {
            return true;
        }

        return isOK();
    }

    @Override
    public boolean recover() {
        if (!isOpen()) {
            return false;
        }
        file.i_recover();

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        } else {
            return true;
        }

        return isOK();
    }

    @Override
    public boolean rollback() {
        if (!isOpen()) {
            return false;
        }
        file.i_rollback(0);

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        } else {
            return true;
        }

        return isOK();
    }

    @Override
    public boolean commit() {
        if (!isOpen()) {
            return false;
        }
        file.i_commit(0);

        int errno = file.getErrno();
        if (errno != 0) {
            setIOStatus(-errno - 80000);
        } else {
            return true;
        }

        return isOK();
    }

    /**
     * When the object is collected, closes a file left open and ends the connection session with
     * i_exit; any throwable is swallowed so that super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (file != null) {
                if (isOpen) {
                    idx_close(0);
                }
                file.i_exit();
            }
        } catch (Throwable t) {
        }
        super.finalize();
    }
}
