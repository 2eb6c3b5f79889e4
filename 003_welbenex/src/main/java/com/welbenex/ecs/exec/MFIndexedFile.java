/*
 * Adapts the generic indexed-file hooks to an MFFile. file_init sizes index nodes from the longest
 * key, builds the MFFile from the inherited key and record settings, then sets the file name. Data
 * added through file_addData comes back as an MFFilePointer wrapping the record key. Removal and
 * locking accept only such pointers and unwrap the key again. B-tree handlers are numbered from a
 * counter that restarts on init and on each successful close. Most state queries answer false
 * instead of failing while no MFFile has been built.
 */
package com.welbenex.ecs.exec;

//***************************************************************************
//****                                                                   ****
//**                  MFIndexedFile Class (MF indexed file)                **
//****                                                                   ****
//***************************************************************************

/**
 * MFIndexedFile implements methods specific to storing keys and their
 * associated data in an MF indexed file.  It is a sub-class of
 * BTreeIndexedFile.
 *
 */
public class MFIndexedFile extends BTreeIndexedFile {

        private static final boolean debugMode = false;

        public static void debug (String text) {
                Utilities.debugOutput ("MFIndexedFile: " + text);
        }

        // file object -- this is our high-level interface to the physical file
        private MFFile file = null;

        // index node size (in bytes)
        private int nodeSize = -1;

        // btree count -- this is our BTree counter used to generate a tree
        // handler
        private int bTreeIndex = 0;

        //************************************************************************
        //****                  BTreeIndexedFile methods                      ****
        //************************************************************************

        @Override
        boolean file_init (String filename) {

                // Fields are cleared first so a second init on the same object starts over, with
                // handler numbering back at zero.
                file = null;
                nodeSize = -1;
                bTreeIndex = 0;

                // first, determine the max key length.  This determines our
                // index node size:
                int maxKeyLth = -1;
                for (int i = 0; i < numberOfKeys; i++) {
                        if (keyLength[i] > maxKeyLth) {
                                maxKeyLth = keyLength[i];
                        }
                }
                // The longest key picks the node size. For key lengths 10 and 250, the maximum is
                // 250, so nodes are 4096 bytes; with every key at 238 or less they are 1024. With
                // no keys the maximum stays -1, which gives 1024.
                if (maxKeyLth > 238) {
                        nodeSize = 4096;
                }
                else {
                        nodeSize = 1024;
                }

                // now, create the file object:
                file = new MFFile (
                                    nodeSize,
                                    numberOfKeys,
                                    recordFrom,
                                    recordTo,
                                    dependingOn,
                                    keyCompression,
                                    dataCompression,
                                    idxFormat,
                                    keyLength,
                                    keyDuplicates,
                                    keyStartLocation,
                                    keyOffsets,
                                    keyArray,
                                    masterRecord,
                                    newModes,
                                    dataLockRecord,
                                    idxLockRecord
                            );

                // Init succeeds only if the new MFFile also accepts the file name, so a rejected
                // name fails the whole init.
                return file_setFilename (filename);

        }

        @Override
        boolean file_setFilename (String filename) {

                // make sure the file object exists:
                if (file == null) {
                        return false;
                }

                // now set the file name:
                int status = file.setFilename (filename);
                // The raw MFFile status is kept as the I/O status before it is reduced to a
                // boolean; zero is the only success value.
                setIOStatus (status);
                return status == 0;

        }

        @Override
        int file_open (int mode) {
                return file.open (mode);
        }

        @Override
        int file_close (int mode) {
                int status = file.close (mode);
                if (status == 0) {
                        // The handler counter is reset only when the close succeeds, so handlers
                        // fetched after a reopen are numbered from 0 again. After a failed close
                        // the count carries on.
                        bTreeIndex = 0;
                }
                return status;
        }

        @Override
        int file_close () {
                int status = file.close ();
                if(status == 0) {
                        bTreeIndex = 0;
                }
                return status;
        }

        @Override
        int file_setHeaderInformation () {

                // determine the height of the first bTree so we can put it in the
                // file header:
                int height = 0;
                // Only the first tree's height goes into the header; it is 0 when no tree array or
                // no first tree exists.
                if (keyBTree != null && keyBTree[0] != null) {
                        height = (int)keyBTree[0].getTreeHeight ();
                }

                // now, let the file object update the header information:
                return file.updateHeaderInformation (keyStartLocation, height);

        }

        @Override
        boolean file_getHeaderInformation () {

                // When the header check fails, keyStartLocation is left as it was and nothing is
                // read from the file.
                boolean flag = file.checkHeaderInformation ();
                if (!flag) {
                        return false;
                }

                // get the key start locations:
                for (int i = 0; i < numberOfKeys; i++) {
                        // Each key's start location is copied back from the header so the
                        // inherited array matches the opened file.
                        keyStartLocation[i] = file.getKeyStartLocation (i);
                }

                // now return our result:
                return true;

        }

        @Override
        BTreeHandler file_getBTreeHandler () {
                // The post-increment gives the first handler index 0, the next 1, and so on,
                // counting calls since init or the last successful close.
                return new MFBTreeHandler (file, bTreeIndex++);
        }

        @Override
        Object file_addData (byte[] data) {
                // The whole array is passed, from offset 0 over its full length.
                return file_addData (data, 0, data.length);
        }

        @Override
        Object file_addData (byte[] data, int offset, int length) {

                long recordKey = file.addDataRecord (data, offset, length);
                // A negative record key from MFFile means the add failed and becomes null.
                // Otherwise the pointer carries the file's IDX8 flag so it matches the pointers
                // the tree nodes use.
                if (recordKey < 0) {
                        return null;
                }
                return new MFFilePointer (recordKey, file.isIdx8 ());

        }

        @Override
        int file_removeData (Object location) {

                // Only a pointer from file_addData is accepted; anything else, including null
                // since instanceof is false for null, logs a warning and returns -30.
                if (!(location instanceof MFFilePointer)) {
                        warning ("MFIndexedFile.file_removeData", "internal error");
                        return -30;
                }

                MFFilePointer p = (MFFilePointer)location;
                long recordKey = p.getRecordKey ();

                return file.deleteDataRecord (recordKey);

        }

        @Override
        final boolean file_isOpen () {

                // Before file_init has built the MFFile, the query answers false instead of
                // throwing.
                if (file == null) {
                        return false;
                }
                return file.fileIsOpen ();

        }

        @Override
        final boolean file_isInput () {

                if (file == null) {
                        return false;
                }
                return file.isInput ();

        }

        @Override
        final boolean file_isOutput () {

                if (file == null) {
                        return false;
                }
                return file.isOutput ();

        }

        @Override
        final boolean file_isIO () {

                if (file == null) {
                        return false;
                }
                return file.isIO ();

        }

        @Override
        final boolean file_isExtend () {

                if (file == null) {
                        return false;
                }
                return file.isExtend ();

        }

        @Override
        final boolean file_isWritable () {

                if (file == null) {
                        return false;
                }
                return file.isWritable ();

        }

        @Override
        final boolean file_isReadable () {

                if (file == null) {
                        return false;
                }
                return file.isReadable ();

        }

        @Override
        final boolean file_isNewFile () {

                if (file == null) {
                        return false;
                }
                return file.isNewFile ();

        }

        @Override
        void file_flushCache () {

                // Flush and reset quietly do nothing while no MFFile exists.
                if (file != null) {
                        file.flushCache ();
                }

        }

        @Override
        void file_reset () {
                // reset the object for another iteration
                if (file != null) {
                        file.reset ();
                }

        }

        @Override
        boolean file_deleteFile () {

                // Deleting with no MFFile built reports failure rather than success.
                if (file != null) {
                        return file.deleteFile ();
                }
                return false;

        }

        /**
         * Lock the data record referenced by a file pointer.
         *
         * @param lockObject
         * @return
         */
        @Override
        boolean file_dataLock (Object lockObject) {

                if (!(lockObject instanceof MFFilePointer)) {
                        return false;
                }

                MFFilePointer p = (MFFilePointer)lockObject;
                // The lock id is the record key plus one, so record key 0 locks id 1.
                // file_dataUnlock applies the same offset so the two calls address the same id.
                return dataLockRecord.lock (p.getRecordKey () + 1);

        }

        /**
         * Unlock the data record referenced by a file pointer.
         *
         * @param lockObject
         * @return
         */
        @Override
        boolean file_dataUnlock (Object lockObject) {

                if (!(lockObject instanceof MFFilePointer)) {
                        return false;
                }

                MFFilePointer p = (MFFilePointer)lockObject;

                // The unlock result is not checked, so true comes back whenever the location is an
                // MFFilePointer.
                dataLockRecord.unlock (p.getRecordKey () + 1);

                return true;

        }

        @Override
        final int file_mapStatusCode (int status) {

                // Status codes pass through unchanged, so callers see MFFile's own codes.
                return status;

        }

        //********************************************************
        //* Internal Methods                                    **
        //********************************************************

        /**
         * File is fixed length if the fixed switch is present, or if it is
         * not variable length.
         * @return isFixed
         */
        @Override
        final boolean isFixed () {

                // Bit 0x0001 forces fixed length even when a variable bit is also set. With
                // newModes 0x0003, both isFixed and isVariable return true.
                boolean override_fixed = ((newModes & 0x0001) != 0);
                if (override_fixed) {
                        return true;
                }
                return isVariable () ? false : true;

        }

        /**
         * File is variable length if the variable or varying switch is
         * present, or if a depending-on item is given.
         * @return isVariable
         */
        @Override
        final boolean isVariable () {

                // Bits 0x0002 and 0x0004 each force variable length; with neither set, the file is
                // variable only when a depending-on item exists.
                boolean override_variable = ((newModes & 0x0002) != 0);
                boolean override_varying  = ((newModes & 0x0004) != 0);

                if (override_variable || override_varying) {
                        return true;
                }

                return (dependingOn != null);

        }




}
