package com.welbenex.ecs.exec;

/**
 * This class contains methods to handle accesses to Indexed files.
 */
public class ACUIndexedFile extends BTreeIndexedFile {

    private static final boolean debugMode = false;

    public static void debug(String text) {
        Utilities.debugOutput("ACUIndexedFile: " + text);
    }

    // The links in the chain to the actual physical file (linked from this object to the one at the very base, the file
    // system).
    private ACUFile file = null;

    // The block size for the B-trees in one physical file.
    private int nodeSize = -1;

    // Index of the next B-tree handler to be handed out.
    private int bTreeIndex = 0;

    /**
     * Initialize the indexed file attributes.
     *
     * @return {@code true} after successful completion, {@code false} otherwise.
     */
    @Override
    boolean file_init(String filename) {
        // Initialization.
        file = null;
        // Resetting the fields first means a failed or repeated initialisation does not keep an
        // old file or handler count.
        nodeSize = -1;
        bTreeIndex = 0;

        // Determine the block size used for the B-trees.
        int maxKeyLth = -1;
        for (int i = 0; i < numberOfKeys; i++) {
            if (keyLength[i] > maxKeyLth) {
                maxKeyLth = keyLength[i];
            }
        }
        // Estimate the length of the keys and use either one or two disk blocks.
        if (maxKeyLth > 125) nodeSize = 1024;
        else nodeSize = 512;

        // This value could be larger than 2*512
        int blockSize = 512;
        // The record-based block size is used only when both maximum and blockTo are positive.
        if ((maximum > 0) && (blockTo > 0))
            if (isRecords) {
                // With record blocking, the block size is records per block times the maximum
                // record length. For example, 4 records of 200 bytes give 800.
                blockSize = blockTo * maximum;
            } else {
                // Without record blocking, blockTo is taken as a byte count and used only if it
                // exceeds the maximum record length.
                if (blockTo > maximum) {
                    blockSize = blockTo;
                }
            }

        if (blockSize > nodeSize) nodeSize = blockSize;

        // The node size is always rounded to exactly 512 or 1024. A computed 800 becomes 1024, and
        // a block size of 4096 also becomes 1024.
        if (nodeSize > 512) nodeSize = 1024;
        else nodeSize = 512;

        // Create the file entry.
        file = new ACUFile(nodeSize, numberOfKeys, recordFrom, recordTo, dependingOn, keyCompression, dataCompression, idxFormat,
                keyLength, keyDuplicates, keyStartLocation, keyOffsets, keyArray, masterRecord, newModes,
                dataLockRecord, idxLockRecord);

        // Check if the filename is correct.
        return file_setFilename(filename);
    }

    /**
     * Set the filename in a file entry.
     *
     * @return {@code true} when the file entry has been initialized, or {@code false} when the
     * file name could not successfully be set.
     */
    @Override
    boolean file_setFilename(String filename) {
        // Before file_init has created the file entry this returns false without setting any I/O
        // status.
        if (file == null) {
            return false;
        }
        int status = file.setFilename(filename);
        // The status is recorded on the indexed file as well as returned as a boolean.
        setIOStatus(status);
        return (status == 0);
    }

    /**
     * Open a file entry.
     *
     * @return a run time library error code.
     */
    @Override
    int file_open(int mode) {
        return file.open(mode);
    }

    /**
     * Close a file entry.
     *
     * @return a run time library error code.
     */
    @Override
    int file_close(int mode) {
        int status = file.close(mode);
        // The handler counter is reset only after a successful close, so the next open hands out
        // B-tree indexes from 0 again.
        if (status == 0) bTreeIndex = 0;
        return status;
    }

    /**
     * Close a file entry.
     *
     * @return a run time library error code.
     */
    @Override
    int file_close() {
        int status = file.close();
        if (status == 0) bTreeIndex = 0;
        return status;
    }

    /**
     * Update the header information of the file only if it was opened as a writable file. The statistics about the
     * data records and indexes that were changed in memory by earlier operations are passed on to the file.
     *
     * @return a run time library error code.
     */
    @Override
    int file_setHeaderInformation() {
        // Files that are not writable skip the header update and report success.
        if (!file_isWritable()) return 0;

        long numberOfTransactions = getTotalNumberOfTransactions();

        // Update in memory.
        long numberOfSplitsAndRedistributes = 0L;
        int[] heights = null;
        // When no B-trees exist, heights stays null and a split count of 0 is passed on.
        if (keyBTree != null) {
            heights = new int[keyBTree.length];
            for (int i = 0; i < keyBTree.length; i++) {
                // The tree height is narrowed from the value getTreeHeight returns to an int for
                // the header.
                heights[i] = (int) keyBTree[i].getTreeHeight();
                numberOfSplitsAndRedistributes += keyBTree[i].getNumberOfSplits() + keyBTree[i].getNumberOfRedistributes();
            }
        }

        return file.updateHeaderInformation(keyStartLocation, heights, numberOfTransactions, numberOfSplitsAndRedistributes);
    }

    /**
     * Check the header information and set the key start locations (in memory) from it.
     *
     * @return {@code true}, if the reading of the header information succeeds.
     */
    @Override
    boolean file_getHeaderInformation() {
        // Key start locations are copied only when the header check succeeds, so on failure the
        // in-memory locations are left unchanged.
        boolean flag = file.checkHeaderInformation();
        if (!flag) {
            return false;
        }
        for (int i = 0; i < numberOfKeys; i++) {
            keyStartLocation[i] = file.getKeyStartLocation(i);
        }
        return true;
    }

    /**
     * Add a B-tree to the current Indexed file. Each index needs to code to interface to the logical
     * file system for the B-tree. This is used during the initialization of the file.
     */
    @Override
    BTreeHandler file_getBTreeHandler() {
        // Each call uses the current index and then advances it, so handlers must be requested in
        // key order, starting from 0 after init or close.
        return new ACUBTreeHandler(file, bTreeIndex++);
    }

    /**
     * Add a data record to this file.
     */
    @Override
    Object file_addData(byte[] data) {
        return file_addData(data, 0, data.length);
    }

    /**
     * Add a data record to this file.
     */
    @Override
    Object file_addData(byte[] data, int offset, int length) {
        long recordKey = file.addDataRecord(data, offset, length);
        // A negative record key means the add failed; the record ID counter is advanced only on
        // success.
        if (recordKey < 0) {
            return null;
        }
        file.increaseCurrentRecordID();
        return new ACUFilePointer(recordKey);
    }

    /**
     * Deletes the data record referenced by {@code location}. All keys
     * that refered to this deleted data must also be removed, however, this need not be done
     * by this method.
     */
    @Override
    int file_removeData(Object location) {
        // Only ACUFilePointer locations are accepted; anything else logs a warning and returns
        // status -30.
        if (!(location instanceof ACUFilePointer)) {
            warning("ACUIndexedFile.file_removeData", "internal error");
            return -30;
        }
        ACUFilePointer p = (ACUFilePointer) location;
        long recordKey = p.getRecordKey();
        return file.deleteDataRecord(recordKey);
    }

    /**
     * Is this file open?
     *
     * @return {@code true}, if this file was opened successfully.
     */
    @Override
    final boolean file_isOpen() {
        if (file == null) return false;
        return file.fileIsOpen();
    }

    /**
     * Is this file an input file?
     *
     * @return {@code true}, if this file was opened in the input mode.
     */
    @Override
    final boolean file_isInput() {
        if (file == null) return false;
        return file.isInput();
    }

    /**
     * Is this file an output file?
     *
     * @return {@code true}, if this file was opened in the output mode.
     */
    @Override
    final boolean file_isOutput() {
        if (file == null) return false;
        return file.isOutput();
    }

    /**
     * Is this file an I-O file?
     *
     * @return {@code true}, if this file was opened in the I-O mode.
     */
    @Override
    final boolean file_isIO() {
        if (file == null) return false;
        return file.isIO();
    }

    /**
     * Is this file an extendable file?
     *
     * @return {@code true}, if this file was opened in the extend mode.
     */
    @Override
    final boolean file_isExtend() {
        if (file == null) return false;
        return file.isExtend();
    }

    /**
     * Is this file writable?
     *
     * @return {@code true}, if this file was opened in one of the I-O or output modes.
     */
    @Override
    final boolean file_isWritable() {
        if (file == null) return false;
        return file.isWritable();
    }

    /**
     * Is this file readable?
     *
     * @return {@code true}, if this file was opened in one of the I-O or input modes.
     */
    @Override
    final boolean file_isReadable() {
        if (file == null) return false;
        return file.isReadable();
    }

    /**
     * Is this a new file?
     *
     * @return {@code true}, if this file was just created.
     */
    @Override
    final boolean file_isNewFile() {
        if (file == null) return false;
        return file.isNewFile();
    }

    /**
     * This function flushes any pending data to the file that were stored in caches for efficiency.
     */
    @Override
    void file_flushCache() {
        if (file != null) file.flushCache();
    }

    /**
     * This function will reset all the transient and persistent attributes so that the file is
     * considered as a freshly opened file.
     */
    @Override
    void file_reset() {
        if (file != null) file.reset();
    }

    /**
     * This function will delete this file, but the current status for the file is not changed.
     *
     * @return {@code true} after successful completion, {@code false} otherwise.
     */
    @Override
    boolean file_deleteFile() {
        if (file != null) return file.deleteFile();
        else return false;
    }

    /**
     * This function will lock the data record (or reader-writer lock)
     *
     * @return {@code true} after successful completion or {@code false} when the record is
     * already locked.
     */
    @Override
    boolean file_dataLock(Object lockObject) {
        // A location that is not an ACUFilePointer is reported as a failed lock and nothing is
        // locked.
        if (!(lockObject instanceof ACUFilePointer)) {
            return false;
        }
        ACUFilePointer p = (ACUFilePointer) lockObject;
        // The lock key is the record key plus one, so record key 0 locks as 1. file_dataUnlock
        // applies the same offset so that lock and unlock match.
        return dataLockRecord.lock(p.getRecordKey() + 1);
    }

    /**
     * This function will unlock the data record (or reader-writer lock)
     *
     * @return {@code true} after successful completion.
     */
    @Override
    boolean file_dataUnlock(Object lockObject) {
        if (!(lockObject instanceof ACUFilePointer)) {
            return false;
        }
        ACUFilePointer p = (ACUFilePointer) lockObject;
        dataLockRecord.unlock(p.getRecordKey() + 1);
        return true;
    }

    /*
     * ACU files do not need any status code mapping.
     */
    @Override
    final int file_mapStatusCode(int status) {
        // Status codes are returned unchanged.
        return status;
    }

}
