package com.welbenex.ecs.exec;

public abstract class BTreeIndexedFile extends IndexedFile {
    
    // Tree locking enabled.
    private static Boolean LockingEnabled = null;

    // Debugging
    public static final boolean debug = false;
    public static void debug (String text) {
        System.out.println ("BTreeIndexedFile: " + text);
    }

    // BTree handlers - One for each key.
    protected BTreeHandler keyBTree[] = null;
    
    // B-Tree root node locations.
    protected Object keyStartLocation[] = new Object[256];
    
    // Lock records.
    protected LockRecord dataLockRecord = LockRecord.create();
    protected LockRecord idxLockRecord = LockRecord.create();

    // Contains an array of a count per key for duplicates.
    protected long keyDupCount[] = null;
    
    /**
      ** INTERFACE: Initialize the handler.
      **
      ** @return true when successful
    **/                                                        
    boolean idx_init () {
        // LockingEnabled is static and read only once per JVM, on the first init, from
        // RECORDLOCKING. Unset means enabled. An empty value means disabled. Otherwise a first
        // letter of Y, 1 or T (any case) enables it, and anything else disables it. Later changes
        // to the parameter are not seen.
        if (LockingEnabled == null) {
            String recordLocking = RuntimeEnvironment.getGlobalParameter ("RECORDLOCKING");
            if (recordLocking == null) {
                LockingEnabled = true;
            } else {
                recordLocking = recordLocking.toUpperCase();
                LockingEnabled = (recordLocking.length() > 0 &&
                                   (recordLocking.charAt (0)=='Y' || 
                                    recordLocking.charAt (0)=='1' || 
                                    recordLocking.charAt (0)=='T'));
            }
        }
        
        // One duplicate counter per key, sized by numberOfKeys from the parent. Re-initialising
        // (for example on close) discards the counts.
        keyDupCount = new long [numberOfKeys];
        return file_init (filename);
    }

    /**
      ** INTERFACE: Change the file name being serviced.
      **
      ** @param name is the name of the file being serviced.
      **
      ** @return true when successful.
    **/
    boolean idx_setFilename (String name) {
        return file_setFilename (name);
    }

    /**
      ** INTERFACE: Reset the internal cache (when read-only the file)
      **
      ** @return true when successful.
    **/
    boolean idx_resetCache () {
        // The read lock keeps writers out while the header and roots are reloaded. Without reset,
        // the method reloads everything itself.
        if (LockingEnabled && locking()) {
            // Prevent reset of updated file information
            if (!idxReadLockAll(true)) {
                return false;
            }
        }
        
        file_reset ();
        file_getHeaderInformation ();

        if (keyBTree != null) {
            for (int count = 0; count < numberOfKeys; count++) {
                // Each tree is repointed to the root just read from the header, and then its saved
                // cursor is restored.
                keyBTree[count].updateRootLocation (keyStartLocation[count]);
                keyBTree[count].restoreCurrentLocation();
            } 
        }

        if (LockingEnabled && locking()) {
            idxReadUnlockAll();
        }
        return true;
    }

    /**
      ** INTERFACE: Flush any changes to the file.
      **
      ** @return true when successful.
    **/
    boolean idx_flushCache () {
        if (LockingEnabled && locking()) {
            // Write-locking all trees keeps readers out while the nodes and the header are
            // written.
            if (!idxWriteLockAll()) {
                return false;
            }
        }

        if (keyBTree != null) {
            // Flush Each key BTREE.
            for (int count = 0; count < numberOfKeys; count++) {
                // The cursor is saved before flushing so a later reset can restore this position.
                keyBTree[count].saveCurrentLocation();
                keyBTree[count].flushCache ();
            } 
        }
        
        // The header is written after the trees so it records their current roots.
        file_setHeaderInformation ();
        file_flushCache ();
        
        if (LockingEnabled && locking()) {
            idxWriteUnlockAll();
        }  
        return true;
    }

    /**
     * INTERFACE: Open the file
     *
     * @param mode is the open mode
     * @return true when successful
    **/
    boolean idx_open (int mode) {
        // Under locking, readOnlyCaching forces the header and cache to be written after every
        // insert, rewrite and delete, so other processes see the change once they detect it
        // through the lock status.
        boolean locking = (LockingEnabled && locking());
        int returnCode;

        if (locking) {
            // Locking forces readOnlyCaching on, and it stays on for the rest of this handler's
            // use.
            readOnlyCaching = true;
        }
        
        returnCode = file_open (mode);
        setIOStatus (returnCode);
        // Codes from -1 to -9 and non-negative codes are kept as status but still let the open
        // continue. Only -10 or lower aborts.
        if (returnCode <= -10) {
            if (debug) debug ("idx_open: file_open() returned = " + returnCode);
            return false;
        }
        
        if (isNewFile()) {
            if (locking) {
                // A new file is write-locked without reset, because no header exists yet to reload
                // from.
                if (!idxWriteLockAll (true)) {
                    if (debug) debug ("idx_open: new file idxWriteLockAll() failed.");

                    // On failure the file is closed, and -93 reports the lock conflict.
                    file_close ();
                    setIOStatus (-93);
                    return false;
                }
            }
            
            // Create one or more BTree handlers (based on the number of keys).
            keyBTree = new BTreeHandler[numberOfKeys];
            for (int count = 0; count < numberOfKeys; count++) {
                keyBTree[count] = file_getBTreeHandler ();
                // The new-file init takes no start location. The tree creates its own root, which
                // is then recorded for the header below.
                returnCode = keyBTree[count].init (keyArray[count], keyArray[count].length(), keyDuplicates[count], readOnlyCaching);
                if (returnCode == 0) {
                    keyStartLocation[count] = keyBTree[count].getRootLocation();
                } else {
                    // Error initializing B-Tree handler.
                    if (debug) debug ("idx_open: BTree handler init() failed for key index = " + count + ", return = " + returnCode);

                    if (locking) {
                        idxWriteUnlockAll();
                    }
                    
                    file_close ();
                    setIOStatus (returnCode);
                    return false;
                }
            }

            // The header must be written after all roots are known, since it carries
            // keyStartLocation for the next open.
            returnCode = file_setHeaderInformation();
            if (returnCode != 0) {
                if (debug) debug ("idx_open: file_setHeaderInfo() for empty file failed, return = " + returnCode);
                
                if (locking) {
                    idxWriteUnlockAll();
                }

                file_close ();
                
                setIOStatus (returnCode);
                return false;
            }

            if (readOnlyCaching) {
                file_flushCache ();
            }
            
            // New file so save the current location based on root node.
            if (locking) {
                // Only the primary tree's cursor is saved here. The other trees are saved when
                // first used under their own lock.
                keyBTree[0].saveCurrentLocation();
                idxWriteUnlockAll();
            }
        } else {
            // Read existing header record.
            if (locking) {
                // Reading the header without reset. file_getHeaderInformation below loads it
                // explicitly.
                if (!idxReadLockAll (true)) {
                    if (debug) debug ("idx_open: read lock for existing file failed.");
                    
                    // The status set by the failed lock is reused as the close status.
                    returnCode = getPriorError();
                    file_close ();
                    setIOStatus (returnCode);
                    return false;
                }
            }
            // false means the key layout stored in the file differs from this program's
            // definition, and the open is refused with -39.
            boolean matches = file_getHeaderInformation();

            if (!matches) {
                // Key configuration for record does not match.
                if (debug) debug ("idx_open: getHeaderInformation() for existing file failed.");
                
                if (locking) {
                    idxReadUnlockAll();
                } 

                file_close ();
                // -39 reports that the file's key layout does not match this program's definition.
                setIOStatus (-39);
                return false;
            }

            // Create one or more BTree handlers (based on the number of keys).
            keyBTree = new BTreeHandler[numberOfKeys];
            for (int count = 0; count < numberOfKeys; count++) {
                keyBTree[count] = file_getBTreeHandler();
                returnCode = keyBTree[count].init (keyArray[count],
                                                   keyArray[count].length(),
                                                   keyStartLocation[count],
                                                   keyDuplicates[count],
                                                   readOnlyCaching);
                if (returnCode != 0) {
                    // Error initializing B-Tree handler.
                    if (debug) debug ("idx_open: BTree handler init() for existing file failed for key index = " + count + ", return = " + returnCode);
                    
                    if (locking) {
                        idxReadUnlockAll();
                    }

                    file_close ();
                    setIOStatus (returnCode);
                    return false;
                }
            }
            
            if (isExtend()) {
                // Extend mode positions the primary tree after its last entry, so sequential
                // writes append.
                returnCode = keyBTree[0].seekToEnd ();
                if (returnCode != 0) {
                    if (debug) debug ("idx_open: BTree handler seek to end for existing file failed for key 0, return = " + returnCode);

                    if (locking) {
                        idxReadUnlockAll();
                    }

                    file_close ();
                    setIOStatus (returnCode);
                    return false;
                }
            }

            // Existing file so save the current location for the first key.
            if (locking) {
                keyBTree[0].saveCurrentLocation();
                idxReadUnlockAll();
            }
        }

        // Key 0 becomes the current key of reference after every successful open.
        fileMarkerKeyOffset = 0;

        return true;
    }

    /**
     * INTERFACE (overload): Close the file.
     *
     * @return true on successful close.
    **/
    boolean close (int restart) {
        return super.close (restart);
    }
    
    /**
      ** INTERFACE: Close the file.
      **
      ** @return true on successful close.
    **/
    boolean idx_close (int restart) {
        // Close file
        int returnCode = file_close (restart);
        setIOStatus (returnCode);
        
        if (returnCode != 0) {
            if (debug) debug ("idx_close: file_close() returned = " + returnCode);
        }
        
        // isOK reflects the status just set from file_close. Only a clean close resets the handler
        // for reuse under the same filename.
        if (isOK()) {
            // Reset internal state
            boolean flag = file_init (filename);
            if (!flag) {
                if (debug) debug ("idx_close: file_init() failed.");
                setIOStatus (-30);
                return false;
            }            
        }

        // The result depends only on the close code, so a file_init failure above is reported
        // through the status and the false return.
        return (returnCode == 0 ? true : false);
    }

    /**
     * Start the file.
     *
     * @param condition is the condition
     * @param key is the key used for the search.
     *
     * @return true when an error occurred
    **/
    boolean idx_start (int condition, Variable key) {
        // findKeyOffset returns the key's offset, or a negative value if key does not belong to
        // any key of this file.
        int match = findKeyOffset (key);
        int returnCode = 0;
        boolean locking;

        if (match < 0) {
            // Key not found.
            if (debug) debug ("idx_start: findKeyOffset() couldn't find matching key, return = " + match);

            // -1 marks that no key of reference is current. Sequential reads and deletes index
            // keyBTree with this value, so callers must start or read first.
            fileMarkerKeyOffset = -1;
            returnCode = -23;
            setIOStatus (returnCode);
            
            // Methods returning boolean here return true on an error only when isInvalidKey says
            // the code counts as an invalid key condition; other failures are reported through the
            // status alone.
            return isInvalidKey(returnCode);
        }  
        
        // Lock index
        locking = (LockingEnabled && locking());
        if (locking) {
            // match + 1 selects lock slot match + 2 (see idxReadLock).
            if (!idxReadLock (match+1)) {
                fileMarkerKeyOffset = -1;

                if (debug) debug ("idx_start: idxReadLock() failed, returning locked.");
                return false;
            }
        } 
        
        // Perform "seek" on B-Tree
        returnCode = keyBTree[match].seek (condition, key);
        if (returnCode != 0) {
            // Error positioning to item
            if (locking) {
                idxReadUnlock (match+1);
            }
            setIOStatus (returnCode);
            
            if (debug) debug ("idx_start: BTreeHand.seek() returned = " + returnCode);
            
            fileMarkerKeyOffset = -1;
            return isInvalidKey(returnCode);
        }

        // lastWasAStart tells the next sequential read that the cursor already sits on the wanted
        // entry.
        lastWasAStart = true;
        fileMarkerKeyOffset = match;
        lastAccessError = 0;

        if (locking) {
            // Saving under the lock lets another process's later reset restore this position.
            keyBTree[match].saveCurrentLocation();
            idxReadUnlock (match+1);
        }
         
        return false;
    }
    
    // Handler for inner read data
    protected int inner_readData (Variable key, byte data[]) {
        // Uses fileMarkerKeyOffset, so it must be set to a valid key offset before the call.
        byte dataArray[] = keyBTree[fileMarkerKeyOffset].getCurrentData();

        if (dataArray == null) {
            // Data was not found.
            if (debug) debug ("idx_readData: getCurrentData() No data found.");

            fileMarkerKeyOffset = -1;
            int returnCode = -23;
            setIOStatus (returnCode);
            
            readDataResult = isInvalidKey(returnCode);
            return 0;
        }

        // Got data.
        if (debug) debug ("idx_readData: returning length = " + dataArray.length);
        
        int len = dataArray.length;
        // A record longer than maximum is truncated to maximum with status -4. For example, a
        // 120-byte record with maximum 100 copies 100 bytes.
        if (len > maximum) {
            // Record too long
            int returnCode = -4;
            setIOStatus (returnCode);
            len = maximum;
        } 

        // A short record still sets -4 but is copied at its real length; it is not padded.
        if (len < minimum) {
            // Record too short
            int returnCode = -4;
            setIOStatus (returnCode);
        }

        lastAccessError = 0;
        lastWasARead = true;

        // Return depending on
        if (dependingOn != null) {
            // The depending-on variable receives the copied length, after truncation.
            dependingOn.move (len);
        }

        // -2 tells the caller that another entry with the same key follows.
        if (keyDuplicates[fileMarkerKeyOffset] == true &&
            keyBTree[fileMarkerKeyOffset].isNextKeyDuplicate() == true) {
            setIOStatus (-2);
        }

        // data must hold at least len bytes, up to maximum.
        System.arraycopy (dataArray, 0, data, 0, len);
        readDataResult = false;

        // The return value 0 means no data, and readDataResult carries the boolean error result.
        return (len);
    }
    
    /**
      ** INTERFACE: Read data into variable.
      **
      ** @param key is the key to read the data
      ** @param lockMode is the lock mode to use while reading the data
      ** @param data is where the data will be returned
      **
      ** @return the number of bytes read
      **
      *  Note: timeout is the record lock wait time in seconds, or the retry count
    **/
    protected int idx_readData (Variable key, int keyOffset, byte data[], int lockMode, double timeout) {
        int returnCode;
        boolean locking;
        
        if (debug) debug ("idx_readData: starting for " + filename);

        // Check for previous B-Tree failure.
        returnCode = getPriorError();
        
        // Determine whether record locking applies to this read.
        locking = (LockingEnabled && lockingAutomatic() && ((lockMode & 0x400000) == 0)) || 
                  (lockingManual() && ((lockMode & 0x1000000) != 0));
        
        if (locking) {
            // keyOffset + 1 selects lock slot keyOffset + 2.
            if (!idxReadLock (keyOffset+1)) {
                if (debug) debug ("idx_readData: idxReadLock() read lock failed.");
                
                lastWasAStart = false;
                fileMarkerKeyOffset = -1;

                readDataResult = false;
                return 0;
            }
        }
        
        // Perform sequential access processing based on previous access
        boolean isSeq = isSequential();
        BTreeHandler tree = keyBTree[keyOffset];

        if (locking) {
            // Saved so that a reset caused by another process can bring the cursor back here.
            tree.saveCurrentLocation();
        }

        if (isSeq) {
            // Perform sequential movement based on previous access
            // This is done this way for faster performance while not
            // reading extra data to perform movement.
            if (seqDirection >= 0) {
                // After a start, the cursor is on the target entry. Stepping back once lets the
                // seekNext below land on it again instead of skipping it.
                if (lastWasAStart) {
                    tree.seekPrevious();
                    lastWasAStart = false;
                }
                // Checked before moving, so reading past the last entry gives -46 and leaves the
                // cursor in place.
                if (tree.isAtEnd() == true) {
                    // End of file.
                    lastWasARead = false;
                    lastAccessError = 0;
                    
                    if (locking) {
                        // Restore previous index lock status.
                        idxReadUnlock (keyOffset+1);
                    }
                    returnCode = -46;
                    setIOStatus (returnCode);
                    
                    readDataResult = isInvalidKey (returnCode);
                    return 0;
                }
                if (!tree.seekNext()) {
                    // Seek failure.
                    lastWasAStart = false;

                    if (locking) {
                        // Restore previous index lock status.
                        idxReadUnlock (keyOffset+1);
                    }
                    fileMarkerKeyOffset = -1;

                    returnCode = -23;
                    setIOStatus (returnCode);
                    
                    if (debug) debug ("idx_readData: Sequential read seekNext() failed.");
                    
                    readDataResult = isInvalidKey(returnCode);
                    return 0;
                } else if (tree.isAtEnd() == true) {
                    // Start a start for the last record.
                    // Then an end of file error status should be set.
                    lastAccessError = 0;
                    lastWasARead = true;
                    lastWasAStart = false;

                    if (locking) {
                        // Restore previous index lock status.
                        idxReadUnlock (keyOffset+1);
                    }
                    returnCode = -10;
                    setIOStatus (returnCode);
                    
                    readDataResult = true;
                    return 0;
                }
            } else {
                // Mirror of the forward case: stepping forward once makes the seekPrevious below
                // land on the started entry.
                if (lastWasAStart) {
                    tree.seekNext();
                    lastWasAStart = false;
                }
                if (tree.isAtBeginning() == true) {
                    // Beginning of file.
                    lastWasARead = false;
                    lastAccessError = 0;
                    
                    if (locking) {
                        // Restore previous index lock status.
                        idxReadUnlock (keyOffset+1);
                    }
                    returnCode = -46;
                    setIOStatus (returnCode);
                    
                    readDataResult = isInvalidKey (returnCode);
                    return 0;
                }
                // A failed seek is detected by the beginning check below.
                tree.seekPrevious();
                if (tree.isAtBeginning() == true) {
                    // Start a start for the last record.
                    // Then an beginning of file error status should be set.
                    lastAccessError = 0;
                    lastWasARead = true;
                    lastWasAStart = false;

                    if (locking) {
                        // Restore previous index lock status.
                        idxReadUnlock (keyOffset+1);
                    }
                    
                    returnCode = -10;
                    setIOStatus (returnCode);
                    
                    readDataResult = true;
                    return 0;
                }                
            }
        } 

        // Set the selected key accessed
        fileMarkerKeyOffset = keyOffset;
        
        // Find key in the appropriate B-Tree
        if (!isSeq) {
            if (!tree.findKey (key)) {
                // Not found.
                if (debug) debug ("idx_readData: Keyed read findKey() failed.");

                lastWasAStart = false;

                if (locking) {
                    // Restore previous index lock status.
                    idxReadUnlock (keyOffset+1);
                }
                fileMarkerKeyOffset = -1;
                
                returnCode = -23;
                setIOStatus (returnCode);
                
                readDataResult = isInvalidKey(returnCode);
                return 0;
            }
        }
        
        // Time to get the record.
        if (!locking) {
            // Did not lock so return data and do not unlock.
            int len = inner_readData (key, data);
            lastWasAStart = false;
            return len;
        }
        
        int retries = 0;
        long startTime=0, doneTime=0;
        
        // The timeout wait uses seconds. For example, timeout 2.5 gives a deadline 2500 ms after
        // start. With timeout 0 no deadline is set and bit 0x100000 alone gives no retry.
        if ((lockMode & 0x100000) != 0 && timeout != 0) {
            // Wait specified timeout
            double waitTime = timeout;

            // Set the time for a record lock timeout. 
            startTime = System.currentTimeMillis();
            doneTime = startTime + (long)(waitTime*1000);
        } 

        boolean retry = false;

        // Get the current location (used for lock).
        Object currentLocation = tree.getCurrentLocation();

        do {
            if (debug) debug ("idx_readData: Attempting to lock data.");
            
            if (dataLock (currentLocation)) {
                if (debug) debug ("idx_readData: File data locked successfully");
                
                lastWasAStart = false;

                // Save current data locations.
                tree.saveCurrentLocation();
                
                // Read the data.
                int len = inner_readData (key, data);
                
                // Input-only opens never keep a record lock after the read.
                if (isInput()) {
                    // Unlock the data.
                    dataUnlock (currentLocation);
                    // Unlock index lock.
                    idxReadUnlock (keyOffset+1);

                    if (debug) debug ("idx_readData: read locali (input only), returning locked and updated.");
                    return len;
                }

                // In single locking mode, the data lock stays held until the next lock or an
                // explicit unlock.
                if (lockingSingle()) {
                    // Unlock index lock.
                    idxReadUnlock (keyOffset + 1);
                    return len;
                }

                if (isOK()) {
                    // Bit 0x200000 asks for no lock to be kept. Under manual locking, the lock is
                    // also dropped unless bit 0x1000000 requested it.
                    if ((lockMode & 0x200000) != 0) {
                        dataUnlock (currentLocation);
                    } else if (LockingEnabled && lockingManual() && (lockMode & 0x1000000) == 0) {
                        dataUnlock (currentLocation);
                    }
                    // Unlock index lock.
                    idxReadUnlock (keyOffset+1);

                    if (debug) debug ("idx_readData: success = returning locked and updated.");
                    return len;
                }

                // On a non-OK status with 0x200000, the data lock is kept and only the index is
                // released.
                if ((lockMode & 0x200000) != 0) {
                    // Keep the data lock, unlock index lock.
                    idxReadUnlock (keyOffset+1);
                    return len;
                }

                // Unlock the data.
                dataUnlock (currentLocation);
                // Unlock index lock.
                idxReadUnlock (keyOffset+1);

                if (debug) debug ("idx_readData: locking error seen, returning locked.");
                return len;
            }
            
            // Check for a wait and a time to wait for.
            retry = false;
            // Under simple retry, timeout is a count. retries is raised after each failure, so
            // timeout 3 gives 3 attempts with 2 sleeps of 500 ms. Timeout 0 retries without end.
            if ((lockMode & 0x2000000) != 0) {
                // Simple retry.
                retries++;
                if (timeout == 0 || retries < timeout) {
                    // Wait a half second and retry the read.
                    try {
                        Thread.sleep (500);
                    } catch (Exception e) {
                    }
                    retry = true;
                }
            } else if ((lockMode & 0x100000) != 0) {
                // Timeout wait.
                // See if its time to wait.
                if (System.currentTimeMillis() < doneTime) {
                    // Wait a bit and retry.
                    try {
                        Thread.sleep (500);
                    } catch (Exception e1) {}

                    // After waiting for wait, see if its time to wait.  If its not
                    // time to wait, fall through and return error after read unlock.
                    if (System.currentTimeMillis() < doneTime) {
                        // Retry reading the data.
                        retry = true;
                    }
                }
            }
        } while (retry);

        // The lock was never obtained, so the cursor goes back to where it was before this read.
        tree.restoreCurrentLocation();
        
        // A sequential read keeps its key of reference so the next read can try the same record
        // again. A keyed read drops it.
        if (isSequential()) {
            lastAccessError = 0;
            lastWasARead = true;
        } else {
            fileMarkerKeyOffset = -1;
            lastWasAStart = false;
        }

        // Unlock the index.
        idxReadUnlock (keyOffset+1);
        
        if (debug) debug ("idx_readData: Can't lock record.  returning locked.");
        // Maps the lock failure: rejected gives -99, too many locks gives 54, anything else gives
        // -95.
        if (dataLockRecord.isStatusRejectedNoErrors()) {
            setIOStatus (-99);
        } else if (dataLockRecord.isStatusTooMany()) {
            setIOStatus (54);
        } else {
            setIOStatus (-95);
        }
        readDataResult = false;
        return 0;
    }
    
    /**
      ** INTERFACE: Write data to file.
      **
      ** @param data is the data to write
      **
      ** @return true when an error occurred
    **/
    boolean idx_write (Variable data, int lockMode, double timeout) {
        // Insert key into B-tree
        if (fileMarkerKeyOffset >= 0) {
            // Insertion moves the cursor of the tree it uses. Saving here lets a successful write
            // leave the caller's read position unchanged.
            keyBTree[fileMarkerKeyOffset].saveCurrentLocation();
        }
        
        int returnCode = bTree_insert (data, lockMode, timeout);
        
        if (returnCode != 0) {
            // Some error occurred
            if (debug) debug ("idx_write: BTree_insert() returned: " + returnCode);

            setIOStatus (returnCode);
            // A failure code that still maps to a successful status, such as a duplicate warning,
            // clears lastAccessError.
            if (isOK()) {
                lastAccessError = 0;
            }

            return isInvalidKey(returnCode);
        }
        
        // Restore the previous file location
        if (fileMarkerKeyOffset >= 0) {
            keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
        }
        
        lastAccessError = 0;
        
        return false;
    }

    /**
      ** INTERFACE: Rewrite data.
      **
      ** @param data is the data to write
      **
      ** @return true when an error occurred
    **/
    boolean idx_rewrite (Variable data, int lockMode, double timeout) {
        // Rewrite key into B-tree
        if (fileMarkerKeyOffset >= 0) {
            keyBTree[fileMarkerKeyOffset].saveCurrentLocation();
        }
        
        // Same locking test as idx_readData.
        boolean locking = (LockingEnabled && lockingAutomatic() && ((lockMode & 0x400000) == 0)) ||
                          (lockingManual() && ((lockMode & 0x1000000) != 0));
        int returnCode;
        
        if (locking) {
            int retries = 0;
            long startTime=0, doneTime=0;

            if ((lockMode & 0x100000) != 0 && timeout != 0) {
                // Wait specified timeout
                double waitTime = timeout;

                // Set the time for a record lock timeout.  
                startTime = System.currentTimeMillis();
                doneTime = startTime + (long)(waitTime*1000);
            }

            boolean retry = false;

            // This loop ends only by break or return. Success sets retry to true, purely to skip
            // the timeout branch at the bottom.
            while (true) {
                returnCode = bTree_rewrite (data, lockMode, timeout) ;

                // -99 is the lock-rejected code from bTree_rewrite, and only that code is retried.
                // The cursor is restored before each retry because the failed attempt may have
                // moved it.
                if (returnCode == -99) {
                    // Check for a wait and a time to wait for.
                    retry = false;

                    if ((lockMode & 0x2000000) != 0) {
                        // Simple retry.
                        retries++;
                        // Same count semantics as in idx_readData: timeout 0 retries without end.
                        if (timeout == 0 || retries < timeout) {
                            // Wait a half second and retry
                            if (debug) debug ("idx_rewrite: file locked, attempting retry.");

                            try {
                                Thread.sleep (500);
                            } catch (Exception e) {
                            }

                            retry = true;
                        }
                    } else if ((lockMode & 0x100000) != 0) {
                        // Timeout wait.
                        // See if its time to wait.
                        if (System.currentTimeMillis() < doneTime) {
                            // Wait a bit and retry.
                            if (debug) debug ("idx_rewrite: file locked, attempting timeout retry.");

                            try {
                                Thread.sleep (500);
                            } catch (Exception e1) {}

                            // After waiting for wait, see if its time to wait.  If its not
                            // time to wait, fall through and return error after read unlock.
                            if (System.currentTimeMillis() < doneTime) {
                                // Retry reading the data.
                                retry = true;
                            }
                        }
                    }

                    if (retry) {
                        // Restore the previous file location
                        if (fileMarkerKeyOffset >= 0) {
                            keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
                        }
                        continue;
                    }
                } else if (returnCode != 0) {
                    // Some error occurred
                    if (debug) debug ("idx_rewrite: BTree_rewrite() returned: " + returnCode);

                    lastWasARead = false;
                    lastWasAStart = false;
                    
                    // Restore the previous file location
                    if (fileMarkerKeyOffset >= 0) {
                        keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
                    }
                    setIOStatus (returnCode);
                    return isInvalidKey(returnCode);
                } else {
                    retry = true;
                }

                if (!retry) {
                    // Some error occurred
                    if (debug) debug ("idx_rewrite: attempts timeout attempts, returning locked.");
                    
                    // Restore the previous file location
                    if (fileMarkerKeyOffset >= 0) {
                        keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
                    }
                    lastWasARead = false;
                    lastWasAStart = false;
                    
                    // The retries or the deadline are used up, so the lock rejection is reported.
                    setIOStatus (-99);
                    return isInvalidKey(-99);
                }
                break;
            }
        } else {
            returnCode = bTree_rewrite (data, lockMode, timeout);
            if (returnCode != 0) {
                // Some error occurred
                if (debug) debug ("idx_rewrite: BTree_rewrite() returned: " + returnCode);

                setIOStatus (returnCode);
                
                lastWasARead = false;
                lastWasAStart = false;
                
                // Restore the previous file location
                if (fileMarkerKeyOffset >= 0) {
                    keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
                }
                return isInvalidKey(returnCode);
            }
        }
        
        // Restore the previous file location
        if (fileMarkerKeyOffset >= 0) {
            keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
        }
        
        lastWasARead = false;
        lastWasAStart = false;
        
        // Check error status
        if (returnCode != 0) {
            setIOStatus (returnCode);
            if (isOK()) {
                lastAccessError = 0;
            }
            return isInvalidKey(returnCode);
        }
        
        lastAccessError = 0;
        return false;
    }

    /**
      ** INTERFACE: Delete data.
      **
      ** @return true when an error occurred
    **/
    boolean idx_delete (int lockMode, double timeout) {
        boolean locking = (LockingEnabled && lockingAutomatic() && ((lockMode & 0x400000) == 0)) ||
                          (lockingManual() && ((lockMode & 0x1000000) != 0));
        int returnCode;

        // Without locking, the delete is run once and no retry applies.
        if (!locking) {
            // Delete key from B-tree
            if (fileMarkerKeyOffset >= 0) {
                keyBTree[fileMarkerKeyOffset].saveCurrentLocation();
            }

            returnCode = bTree_delete (lockMode, timeout);
            
            // Restore the previous file location
            if (fileMarkerKeyOffset >= 0) {
                keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
            }

            if (returnCode != 0) {
                if (debug) debug ("idx_delete: BTree_delete() returned: " + returnCode);

                setIOStatus (returnCode);
                if (isOK()) {
                    lastAccessError = 0;
                }
                return isInvalidKey(returnCode);
            }
            
            lastAccessError = 0;
        } else {
            int retries = 0;
            long startTime=0, doneTime=0;

            if ((lockMode & 0x100000) != 0 && timeout != 0) {
                // Wait specified timeout
                double waitTime = timeout;

                // Set the time for a record lock timeout.  
                startTime = System.currentTimeMillis();
                doneTime = startTime + (long)(waitTime*1000);
            }

            boolean retry = false;

            while (true) {
                retry = false;

                // Delete key from B-tree
                if (fileMarkerKeyOffset >= 0) {
                    keyBTree[fileMarkerKeyOffset].saveCurrentLocation();
                }
                // Perform operation
                returnCode = bTree_delete (lockMode, timeout);

                // Restore the previous file location
                if (fileMarkerKeyOffset >= 0) {
                    keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
                }
                
                // Only a lock rejection (-99) is retried; any other code, including 0, leaves the
                // loop.
                if (returnCode != -99) {
                    break;
                }

                // Check for a wait and a time to wait for.
                if ((lockMode & 0x2000000) != 0) {
                    // Simple retry.
                    retries++;
                    // Same retry count rule as idx_readData: timeout 0 means unlimited attempts.
                    if (timeout == 0 || retries < timeout) {
                        // Wait a half second and retry
                        if (debug) debug ("idx_delete: file locked, attempting retry.");

                        try {
                            Thread.sleep (500);
                        } catch (Exception e) {
                        }

                        retry = true;
                    }
                } else if ((lockMode & 0x100000) != 0) {
                    // Timeout wait.
                    // See if its time to wait.
                    if (System.currentTimeMillis() < doneTime) {
                        // Wait a bit and retry.
                        if (debug) debug ("idx_delete: file locked, attempting timeout retry.");

                        try {
                            Thread.sleep (500);
                        } catch (Exception e1) {}

                        // After waiting for wait, see if its time to wait.  If its not
                        // time to wait, fall through and return error.
                        if (System.currentTimeMillis() < doneTime) {
                            // Retry the delete.
                            retry = true;
                        }
                    }
                }
                
                if (!retry) {
                    // Lock timeout
                    if (debug) debug ("idx_delete: BTree_delete() to lock timeout: " + (-99));

                    setIOStatus (-99);
                    return isInvalidKey(-99);
                }
            }
            
            // Check for delete error
            if (returnCode != 0) {
                if (debug) debug ("idx_delete: BTree_delete() error code: " + returnCode);

                setIOStatus (returnCode);
                if (isOK()) {
                    lastAccessError = 0;
                }
                return isInvalidKey(returnCode);
            }
            
            lastAccessError = 0;
        }
        return false;
    }
    
    /**
      ** INTERFACE: Unlock file record lock.
    **/
    void idx_unlock () {
        // Releases every record lock this file holds, not only the current one.
        dataLockRecord.unlockAll();
        setIOStatus (0);
    }
    
    /**
      ** INTERFACE: Get exclusive control of this file (all processes).
    **/                          
    void idx_exclusive () {
        // Blocks until exclusive control is granted, retrying every 500 ms. Status -93 is visible
        // between tries and 0 once obtained.
        while (true) {
            if (dataLockRecord.exclusive()) {
                break;
            }
            // Wait and retry until exclusive control is obtained
            setIOStatus (-93); // Record lock conflict
            try {
                Thread.sleep (500);
            } catch (Exception e) {
            }
        }
        setIOStatus (0);
    }
    
    /**
      ** INTERFACE: Get exclusive control of this file (all processes).
    **/
    void idx_exclusiveConditionally () {
        // A single attempt that never waits.
        if (dataLockRecord.exclusive()) {
            setIOStatus (0);
        } else {
            setIOStatus (-93); // Record lock conflict
        }
    }
    
    /**
      ** INTERFACE: Give up exclusive control of the file.
    **/
    void idx_unexclusive () {
        dataLockRecord.unexclusive();
        setIOStatus (0);
    }

    /********************************************************************
     *
     * B-Tree operations (when non-sequential)
     *
    ********************************************************************/
    
    /**
      ** Insert the given data into the B-Tree.
      **
      ** @param data is the data to be added
      **
      ** @return a status (B-Tree) code.
    **/
    private final int bTree_insert (Variable data, int lockMode, double timeout) {
        int returnCode;

        if (debug) debug ("bTree_insert: starting operation.");
        
        // Same locking test as idx_readData, so insert, rewrite and delete follow the read's
        // locking rules.
        boolean locking = (LockingEnabled && lockingAutomatic() && ((lockMode & 0x400000) == 0)) ||
                          (lockingManual() && ((lockMode & 0x1000000) != 0));

        // In sequential mode, a write must carry a primary key above every existing one. Otherwise
        // -21 is returned and nothing is written.
        if (isSequential()) {
            // Sequential Access Mode: Key must be higher than last one
            if (locking) {
                if (!idxReadLock (1)) {
                    if (debug) debug ("bTree_insert: Sequential write access lock of index failed.");
                    // Returns the status set by the failed index lock.
                    return getPriorError();
                }
            }

            if (!keyBTree[0].isAtEnd (keyArray[0])) {
                if (debug) debug ("bTree_insert: Sequential write access check at end of file failed.");
                if (locking) {
                    idxReadUnlock (1);
                }
                // The index lock is released before returning.
                return -21;
            }

            if (locking) {
                idxReadUnlock (1);
            }
        }

        if (debug) debug ("bTree_insert: Lock all indexes for write.");

        // All trees are write-locked before the duplicate checks, so no other process can add the
        // same key between the check and the insert below.
        if (locking) {
            if (!idxWriteLockAll()) {
                if (debug) debug ("bTree_insert: index write lock failed.");
                return getPriorError();
            }
        }
        
        // Perform match error and duplicate checking.
        boolean foundStatus = false;
        // Every key is checked before any data is written. A rejected duplicate leaves the file
        // unchanged.
        for (int count = 0; count < numberOfKeys; count++) {
            if (keyBTree[count].findKey (keyArray[count])) {
                // A non-duplicate key found again rejects the whole record with -22.
                if (keyDuplicates[count] == false) {
                    // Key not duplicate.
                    if (debug) debug ("bTree_insert: duplicate key and not allowed.");
                    
                    if (locking) {
                        idxWriteUnlockAll();
                    }
                    
                    return (-22);
                }
                
                // Found key and a duplicate.
                // Set dupKey to last dup + 1
                long dupKey = keyBTree[count].seekToNextNonDuplicateKey (keyArray[count]);
                if (dupKey > 0) {
                    keyDupCount[count] = dupKey + 1;
                } else {
                    keyDupCount[count] = 1;
                }
                
                // Status -2 is set only once, even if several keys have duplicates. A later
                // failure overwrites it.
                if (foundStatus == false) {
                    // Set status, so if a write failure does not occur, a status of 02 will be returned
                    setIOStatus (-2);
                    foundStatus = true;
                }
            } else {
                // Key was not found
                keyDupCount[count] = 0;
            }
	}
        
        int reclen;

        // Add data to data file.
        if (dependingOn != null) {
            reclen = dependingOn.toInt();
        } else {
            reclen = data.length();
        }

	// Clamped into [minimum, maximum]. With minimum 20 and maximum 100, 5 becomes 20 and 150
	// becomes 100. Bytes read past a shorter depending-on value come from the record's memory
	// beyond it.
	if (reclen > maximum) {
            reclen = maximum;
	} else if (reclen < minimum) {
            reclen = minimum;
	} 
        
        // Data is written before any key is inserted. A key insertion failure below leaves this
        // data in the file without a key pointing to it.
        Object location = file_addData (data.getMemory().getBytes (data.getAddress(), reclen), 0, reclen);
        if (location == null) {
            // Error trying to add data
            if (debug) debug ("bTree_insert: file_addData failed.");
            
            if (locking) {
                idxWriteUnlockAll();
            }
            
            return (-30);
        }
        
	if (debug) {
            debug ("bTree_insert: Add Data Location for record " + filename);
            debug ("bTree_insert: Adr  = " + data.getAddress());
            debug ("bTree_insert: Mem  = " + (data.getMemory().getBytes (data.getAddress(), reclen)));
            debug ("bTree_insert: reclen = " + reclen);
        }

        // Lock the data record.
        if (locking) {
            // The new record is locked before its keys become visible to others through the index.
            if (!dataLock (location)) {
                // Unable to lock and no-error on locking.
                idxWriteUnlockAll();
                if (dataLockRecord.isStatusRejectedNoErrors()) {
                    setIOStatus (-99);
                } else if (dataLockRecord.isStatusTooMany()) {
                    setIOStatus (54);
                } else {
                    setIOStatus (-96);
                }
                
                return getPriorError();
            }
        }
        
        if (locking && foundStatus) {
            setIOStatus (-2);
        }
        
        // Add the key to the B+Tree Indexes.
        for (int count = 0; count < numberOfKeys; count++) {
            // Perform insertion of keys.
            Variable newKey = keyArray[count];
            
            if (debug) debug ("bTree_insert: B-Tree insert, key index = " + count + ", length = " + newKey.length());
            
            // Relies on each tree's cursor as left by findKey and seekToNextNonDuplicateKey in the
            // loop above, so no tree may move between the two loops.
            returnCode = keyBTree[count].insertKeyAtCursor (newKey, location, keyDupCount[count]);
	    if (returnCode != 0) {
		// Error adding key!
		if (debug) debug ("bTree_insert: B-Tree insert at cursor failed, key index = " + count + ", return = " + returnCode);

		if (locking) {
                    // The data lock is kept under single locking or when bit 0x1000000 requests
                    // it. Otherwise it is dropped.
                    if (!lockingSingle() && (lockMode & 0x1000000) == 0) {
                        dataUnlock (location);
                    }
                    idxWriteUnlockAll();
		}
                
		return (returnCode);
            }

            // Update root location (if changed)
            keyStartLocation[count] = keyBTree[count].getRootLocation();
            if (locking) {
                // Save the current insertion location.
                keyBTree[count].saveCurrentLocation();
            }
        }

        // Under locking, readOnlyCaching is set, so the change reaches the file before the index
        // locks are released.
        if (readOnlyCaching) {
            file_setHeaderInformation();
            file_flushCache();
        }

        if (locking) {
            if (!lockingSingle() && (lockMode & 0x1000000) == 0) {
                if (debug) debug ("bTree_insert: auto unlock of data.");
                dataUnlock (location);
            }
            idxWriteUnlockAll();
        }
        
        return (0);
    }
    
    /**
     * Delete the given key from the B-Tree
     *
     * @return a status (B-Tree) code.
    **/
    private final int bTree_delete (int lockMode, double timeout) {
        Object location;
        byte tempData[];
        boolean locking = (LockingEnabled && lockingAutomatic() && ((lockMode & 0x400000) == 0)) ||
                          (lockingManual() && ((lockMode & 0x1000000) != 0));
        
	// All indexes are write-locked first, and the record is locked second. Every writer follows
	// this order.
	if (locking) {
            if (!idxWriteLockAll()) {            
                if (debug) debug ("bTree_delete: Index write lock failed.");
                return getPriorError();
            }
        } 

        if (debug) debug ("bTree_delete: for file '" + filename + "'");

        // It's sequential, just delete current location
        if (isSequential()) {
            // Locate to current B-Tree location (don't seek)
            location = keyBTree[fileMarkerKeyOffset].getCurrentLocation ();

            if (location == null) {
                if (debug) debug ("bTree_delete: Sequential, no getCurrentLocation()");
                if (locking) {
                    idxWriteUnlockAll();
                }
		return (-23);
            }
            
            if (locking) {
                if (!dataLock (location)) {
                    idxWriteUnlockAll();
                    return getPriorError();
                }
            }

            // Locate current data (search)
            tempData = keyBTree[fileMarkerKeyOffset].getCurrentData ();
            
            // Current data was not found
            if (tempData == null) {
                if (debug) debug ("bTree_delete: Keyed, no getCurrentData()");
                if (locking) {
                    dataUnlock (location);
                    idxWriteUnlockAll();
                }
		return (-23);
            }
        } else {
            // Non-sequential
            // Search for key
            if (keyBTree[0].findKey (keyArray[0]) == false) {
                if (debug) debug ("bTree_delete: Not sequential, key/findKey() fail.");
                if (locking) {
                    idxWriteUnlockAll();
                }
                return (-23);
            }
            
            location = keyBTree[0].getCurrentLocation (); 
            if (location == null) {
                if (debug) debug ("bTree_delete: Key/findKey() fail, no getCurrentLocation()");
                if (locking) {
                    idxWriteUnlockAll();
                }
                return (-23);
            }

            if (locking) {
                if (!dataLock (location)) {
                    idxWriteUnlockAll();                   
                    if (debug) debug ("bTree_delete: dataLock() failed.");
                    return getPriorError();
                }
            }
            
            // Locate current data (search)
            tempData = keyBTree[0].getCurrentData ();

            if (tempData == null) {
                if (debug) debug ("bTree_delete: Key/findKey() fail, no getCurrentData()");
                if (locking) {
                    dataUnlock (location);
                    idxWriteUnlockAll();
                }
                return (-23);
            }
        }
        
        // Remove each key...
        int returnCode;
        Variable tempKey[] = new Variable [numberOfKeys];
        
        for (int count = 0; count < numberOfKeys; count++) {
            // Obtain the data from the record buffer.
            tempKey[count] = getKeyFromBytes (count, tempData);
            // A failure after some keys were removed leaves the earlier trees without this record.
            returnCode = keyBTree[count].deleteKey (tempKey[count], location);
            
            if (returnCode != 0) {
                // An error occurred during key removal
                if (debug) debug ("bTree_delete: sequential delete, keyBTree[" + count + "].deleteKey() return = " + returnCode);
                
                if (locking) {
                    dataUnlock (location);
                    idxWriteUnlockAll();
                }
                return (returnCode);
            }
            
            // Update root location (if changed)
            keyStartLocation[count] = keyBTree[count].getRootLocation();
        }
        
        // The data is removed only after every key entry is gone.
        returnCode = file_removeData (location);

        if (readOnlyCaching) {
            file_setHeaderInformation();
            file_flushCache();
        }
        
        if (locking) {
            dataUnlock (location);
            idxWriteUnlockAll();
        }
        
        return (returnCode);
    }
    
    /**
     * Update the given data in the B-Tree
     *
     * @return a status (B-Tree) code.
    **/
    private final int bTree_rewrite (Variable data, int lockMode, double timeout) {
        Object location;
        byte tempData[];
        
        boolean locking = (LockingEnabled && lockingAutomatic() && ((lockMode & 0x400000) == 0)) ||
                          (lockingManual() && ((lockMode & 0x1000000) != 0));
	if (locking) {
            if (!idxWriteLockAll()) {
                return getPriorError();
            }
        } 

        // Locates the stored record the same way bTree_delete does: current cursor in sequential
        // mode, primary key lookup otherwise.
        if (isSequential()) {
            // Sequential, just use current location
            // Seek to current B-Tree location
            location = keyBTree[fileMarkerKeyOffset].getCurrentLocation();
            if (location == null) {
                // Was not found!
                if (debug) debug ("bTree_rewrite: Sequential, Current location is empty.");
                if (locking) {
                    idxWriteUnlockAll();
                }
		return (-23);
            }
            
            if (locking) {
                if (!dataLock (location)) {
                    if (debug) debug ("bTree_rewrite: Sequential, dataLock() failed.");

                    idxWriteUnlockAll();
                    return getPriorError();
                }
            }

            // Perform search to find data
            tempData = keyBTree[fileMarkerKeyOffset].getCurrentData ();
            if (tempData == null) {
                // Current data was not found
                if (debug) debug ("bTree_rewrite: Sequential, Current data is empty.");

                if (locking) {
                    dataUnlock (location);
                    idxWriteUnlockAll();
                }
		return (-23);
            }
        } else {
            // Random, use offset location
            if (keyBTree[0].findKey (keyArray[0]) == false) {
                if (debug) debug ("bTree_rewrite: Random, key/findKey() fail.");

                if (locking) {
                    idxWriteUnlockAll();
                }
                return (-23);
            }
            
            location = keyBTree[0].getCurrentLocation ();
            if (location == null) {
                if (debug) debug ("bTree_rewrite: Random, Current location is empty.");

                if (locking) {
                    idxWriteUnlockAll();
                }
		return (-23);
            }
            
            if (locking) {
                if (!dataLock (location)) {
                    idxWriteUnlockAll();
                    if (debug) debug ("bTree_rewrite: Random, dataLock() failed.");
                    return getPriorError();
                }
            }

            // Get the current data.
            tempData = keyBTree[0].getCurrentData ();
            
            if (tempData == null) {
                if (debug) debug ("bTree_rewrite: Random, Current data is empty.");

                if (locking) {
                    dataUnlock (location);
                    idxWriteUnlockAll();
                }
                return (-23);
            }
        }
        
        Variable tempKey[] = new Variable [numberOfKeys];
        boolean findKeysSame[] = new boolean [numberOfKeys];
        boolean foundStatus = false;
        
        // Find and compare keys
        for (int count = 0; count < numberOfKeys; count++) {
            Variable newKey = keyArray[count];
            
            // Obtain the data from the record buffer.
            tempKey[count] = getKeyFromBytes (count, tempData);
            
            // Key comparison
            findKeysSame[count] = ((tempKey[count].compare (newKey, true)) == 0);
            if (!findKeysSame[count]) {
                // The primary key may never change on a rewrite; that is reported as -22.
                if (count == 0) {
                    // Primary keys are not the same, this is not allowed
                    if (debug) debug ("bTree_rewrite: Key Same Test, primary key mismach.");
                    if (locking) {
                        dataUnlock (location);
                        idxWriteUnlockAll();
                    }
                    return (-22);
                }
                
                // Secondary or Alternate key is different
                if (keyBTree[count].findKey (newKey)) {
                    if (keyDuplicates[count] == false) {
                        // Duplicates are not allowed
                        if (debug) debug ("bTree_rewrite: coundNewKey for non-duplicate = true.");

                        if (locking) {
                            dataUnlock (location);
                            idxWriteUnlockAll();
                        }
                        return (-22);
                    }
                    setIOStatus (-2);
                    foundStatus = true;
                }
            }
        }
        
        // for updating secondary or alternate key
        int returnCode;
        
        // Remove first, then update...
        // A delete is performed and the new key added
        
        for (int count = 0; count < numberOfKeys; count++) {
            Variable newKey = keyArray[count];
            
            // Each changed key is removed under its old value and inserted under its new value,
            // still pointing at the old location. The location is switched to the new one further
            // below.
            if (findKeysSame[count] == false) {
                returnCode = keyBTree[count].deleteKey (tempKey[count], location);
                if (returnCode != 0) {
                    // Error updating tree
                    if (debug) debug ("bTree_rewrite: deleteKey() for dup keys return = " + returnCode);

                    if (locking) {
                        dataUnlock (location);
                        idxWriteUnlockAll();
                    }
                    return (returnCode);
                }
                
                // Insert new key into tree
                if (debug) debug ("bTree_rewrite: insert location = " + location);

                returnCode = keyBTree[count].insertKey (newKey, location);
                if (returnCode != 0) {
                    // Error updating the tree
                    if (debug) debug ("bTree_rewrite: insertKey for dup keys return = " + returnCode);
                    
                    if (locking) {
                        dataUnlock (location);
                        idxWriteUnlockAll();
                    }
                    return (returnCode);
                }

                // Update root location (if changed)
                keyStartLocation[count] = keyBTree[count].getRootLocation();
            }
        }
        
        // Remove from data file.
        returnCode = file_removeData (location);
        if (returnCode != 0) {
            if (locking) {
                dataUnlock (location);
                idxWriteUnlockAll();
            }
            return (returnCode);
        }

        int reclen;

        // Add data to data file.
        if (dependingOn != null) {
            reclen = dependingOn.toInt();
        } else {
            reclen = data.length();
        }
	// Same clamp to [minimum, maximum] as in bTree_insert.
	if (reclen > maximum) {
            reclen = maximum;
	} else if (reclen < minimum) {
            reclen = minimum;
	} 

        Object oldLocation = location;
        location = file_addData (data.getMemory().getBytes (data.getAddress(), reclen), 0, reclen);
        if (location == null) {
            // Error trying to add data
            if (debug) debug ("bTree_rewrite: file_addData failed.");
            
            if (locking) {
                dataUnlock (oldLocation);
                idxWriteUnlockAll();
            }
            
            // The old data is already gone at this point, so the keys still point to a removed
            // location.
            return (-30);
        }

        // File indexed locking, attempt to lock record.
        if (locking) {
            if (!dataLock (location)) {
                // Unable to lock and no-error on locking.
                dataUnlock (oldLocation);
  
                idxWriteUnlockAll();
                if (dataLockRecord.isStatusRejectedNoErrors()) {
                    setIOStatus (-99);
                } else if (dataLockRecord.isStatusTooMany()) {
                    setIOStatus (54);
                } else {
                    setIOStatus (-96);
                }
                return getPriorError();
            } else if (location.equals(oldLocation)) {
                // Old and new locks are the same, do not unlock.
            } else {
                // Locks are different, unlock old lock
                dataUnlock (oldLocation);
            }
            if (foundStatus) {
                setIOStatus (-2);
            }
        }

        // Update data in tree
        for (int count = 0; count < numberOfKeys; count++) {
            Variable newKey = keyArray[count];
            
            // Every key, changed or not, is repointed from oldLocation to the new location.
            returnCode = keyBTree[count].setDataForKey (newKey, oldLocation, location);
            if (returnCode != 0) {
                // Error updating tree
                if (debug) debug ("bTree_rewrite: setDataForKey return = " + returnCode);

                if (locking) {
                    // Same lock-keeping rule as bTree_insert.
                    if (!lockingSingle() && (lockMode & 0x1000000) == 0) {
                        dataUnlock (location);
                    }
                    idxWriteUnlockAll();
                }
                return (returnCode);
            }
        }

        if (readOnlyCaching) {
            file_setHeaderInformation();
            file_flushCache();
        }  

        if (locking) {
            if (!lockingSingle() && (lockMode & 0x1000000) == 0) {
                dataUnlock (location);
            }
            idxWriteUnlockAll();
        }

        return (0);
    }   

    /********************************************************************
     *
     * Handler specific interface methods
     *
    ********************************************************************/

    /**
     * Test to see if is file is open
     *
     * @return true when the file is open.
    **/
    boolean idx_isOpen () {
        return file_isOpen();
    }

    /**
      ** INTERFACE: Test if file is open for input.
      **
      ** @return true when the file is open for input.
    **/
    boolean idx_isInput () {
        return file_isInput();
    }

    /**
      ** INTERFACE: Test if file is open for output
      **
      ** @return true when the file is open for output
    **/
    boolean idx_isOutput () {
        return file_isOutput();
    }

    /**
      ** INTERFACE: Test if file is open for input/output.
      **
      ** @return true when the file is open for I/O.
    **/
    boolean idx_isIO () {
        return file_isIO();
    }

    /**
      ** INTERFACE: Test if file is open for extend.
      **
      ** @return true when the file is open for extend.
    **/
    boolean idx_isExtend () {
        return file_isExtend();
    }

    /**
      ** INTERFACE: Test if file is open and can be written to.
      **
      ** @return true if file is open for writing
    **/
    boolean idx_isWritable () {
        return file_isWritable();
    }

    /**
      ** INTERFACE: Test if file is open and can be read.
      **
      ** @return true if file is open for reading.
    **/
    boolean idx_isReadable () {
        return file_isReadable();
    }

    /**
      ** INTERFACE: Test to see if file is a new file.  This status
      ** is only known after open.
      **
      ** @return true when it's a new file.
    **/
    boolean idx_isNewFile () {
        return file_isNewFile();
    }

    /**
      ** INTERFACE: Delete the file.
    **/
    boolean idx_deleteFile () {
        return file_deleteFile ();
    }

    /**
     ** Resets the information for a lock/unlock
     *
     ** @param val is zero for the file header, else the key offset plus one
    **/
    protected void resetInformation(int val)
    {
        // 0 reloads the header, which also refreshes keyStartLocation. Any other value is key
        // offset + 1. An out-of-range value, or no trees yet (before open), is silently ignored.
        if (val == 0) {
            file_reset();
            file_getHeaderInformation();
        } else {
            --val;
            if (keyBTree != null && val >= 0 && val < keyBTree.length) {
                // The root may have moved, for example after a split by another process. The tree
                // is repointed to the root from the header before its saved cursor is restored.
                keyBTree[val].updateRootLocation(keyStartLocation[val]);
                keyBTree[val].restoreCurrentLocation();
            }
        }
    }

    /**
     ** Locks a B-tree cache for read.
     *
     ** @param val is zero for the file header only, else the key offset plus one
     **
     ** @return true if locked, else a read error is returned and an updated cache is not locked.
    **/
    protected boolean idxReadLock (int val) {
        // Lock slot 1 always guards the file header and is taken before any key slot. A caller
        // passing val = key offset + 1 gets slot val + 1. For example, with 3 keys, key offset 2
        // passes val 3 and locks slot 4. Key slots therefore run from 2 to numberOfKeys + 1, the
        // same range that idxReadLockAll takes.
        if (!idxLockRecord.blockingReadLock (1)) {
            // Unable to lock and no-error on locking.
            if (idxLockRecord.isStatusRejectedNoErrors()) {
                setIOStatus (-99);
            } else if (idxLockRecord.isStatusTooMany()) {
                setIOStatus (54);
            } else {
                setIOStatus (-95);
            }

            return false;
        }

        // A changed status means another process updated the file since this cache was loaded. The
        // header is reloaded before any key tree is touched.
        if (idxLockRecord.isStatusRecordChanged()) {
            // File has been updated since the last cache update, reset.
            resetInformation(0);
        }

        if (val == 0) {
            return true;
        }

        // The key slot is only tried once the header slot is held. On failure the header slot is
        // released again, so the caller never keeps a half-taken lock.
        if (!idxLockRecord.blockingReadLock (val+1)) {
            // Unable to lock and no-error on locking.
            if (idxLockRecord.isStatusRejectedNoErrors()) {
                setIOStatus (-99);
            } else if (idxLockRecord.isStatusTooMany()) {
                setIOStatus (54);
            } else {
                setIOStatus (-95);
            }

            idxLockRecord.readUnlock (1);
            return false;
        }
            
        // val is still key offset + 1 here, and resetInformation subtracts one again to reach the
        // matching tree.
        if (idxLockRecord.isStatusRecordChanged()) {
            // File has been updated since the last cache update, reset.
            resetInformation(val);
        }

        return true;
    }

    /**
     ** Unlocks a B-tree cache for read.
    *
    ** @param val is zero for the file header only, else the key offset plus one
    **
    ** @return true
    **/
    protected boolean idxReadUnlock (int val) {
        // Releases the key slot first and then the header slot, the reverse of the order
        // idxReadLock takes them. Passing 0 releases only slot 1.
        idxLockRecord.readUnlock (val+1);
        if (val != 0) {
            idxLockRecord.readUnlock (1);
        }
        return true;
    }

    /**
    ** Locks all B-tree caches for read.
    *
    ** @return true if locked
    **/
    protected boolean idxReadLockAll () {
        return idxReadLockAll (false);
    }

    /**
    ** Locks all B-tree caches for read.
    *
    ** @param disallowReset will not allow a cache reset. 
    **
    ** @return true if locked
    **/
    protected boolean idxReadLockAll (boolean disallowReset) {
        if (!idxLockRecord.blockingReadLock (1)) {
            // Unable to lock and no-error on locking.
            if (idxLockRecord.isStatusRejectedNoErrors()) {
                // A rejected lock maps to -93 here, while the single-key and write variants map it
                // to -99. Callers relying on the status must keep that difference in mind.
                setIOStatus (-93);
            } else if (idxLockRecord.isStatusTooMany()) {
                setIOStatus (54);
            } else {
                setIOStatus (-95);
            }
            return false;
        } else {
            // disallowReset keeps the in-memory state while the caller is about to reload it
            // itself (reset) or to create it (new file open).
            if (!disallowReset && idxLockRecord.isStatusRecordChanged()) {
                resetInformation(0);
            }
        }

        // count runs from 1 to numberOfKeys, so slots 2 to numberOfKeys + 1 are taken in ascending
        // order. Every caller must keep this order, or two processes locking all keys could wait
        // on each other.
        for (int count = 1; count <= numberOfKeys; count++) {
            if (!idxLockRecord.blockingReadLock (count+1)) {
                // Unable to lock and no-error on locking.
                if (idxLockRecord.isStatusRejectedNoErrors()) {
                    setIOStatus (-93);
                } else if (idxLockRecord.isStatusTooMany()) {
                    setIOStatus (54);
                } else {
                    setIOStatus (-95);
                }

                // Unlock previous keys.
                for (int key = count; key > 1; key--) {
                    idxLockRecord.readUnlock (key);
                }
                idxLockRecord.readUnlock (1);

                // Failed so return false.
                return false;
            } else {
                if (!disallowReset && idxLockRecord.isStatusRecordChanged()) {
                    // count is key offset + 1 here, matching resetInformation's convention.
                    resetInformation(count);
                }
            }
        }

        // Locked.
        return true;
    }

    /**
    ** Unlocks a B-tree cache for read, if read locked.
    **
    ** @return true if unlocked
    **/
    protected boolean idxReadUnlockAll () {
        // Releases in descending slot order and leaves the header for last, mirroring the lock
        // order.
        for (int count = numberOfKeys; count > 0; count--) {
            idxLockRecord.readUnlock (count+1);
        }
        idxLockRecord.readUnlock (1);
        return true;
    }

    /**
 ** Locks a B-tree cache for write.
 *
 ** @param val is zero for the file header only, else the key offset plus one
 **
 ** @return true if locked, else a write error is returned and an updated cache is not locked.
    **/
    protected boolean idxWriteLock (int val) {
        // Same slot scheme as idxReadLock: slot 1 for the header, then val + 1 for the key.
        if (!idxLockRecord.blockingWriteLock (1)) {
            // Unable to lock and no-error on locking.
            if (idxLockRecord.isStatusRejectedNoErrors()) {
                setIOStatus (-99);
            } else if (idxLockRecord.isStatusTooMany()) {
                setIOStatus (54);
            } else {
                setIOStatus (-96);
            }
            return false;
        }
            
        if (idxLockRecord.isStatusRecordChanged()) {
            // File has been updated since the last cache update, reset.
            resetInformation(0);
        }

        if (val == 0) {
            return true;
        }

        if (!idxLockRecord.blockingWriteLock (val+1)) {
            // Unable to lock and no-error on locking.
            if (idxLockRecord.isStatusRejectedNoErrors()) {
                setIOStatus (-99);
            } else if (idxLockRecord.isStatusTooMany()) {
                setIOStatus (54);
            } else {
                setIOStatus (-96);
            }

            // Releases the header write lock so the failure leaves nothing held.
            idxLockRecord.writeUnlock (1);
            return false;
        }
            
        if (idxLockRecord.isStatusRecordChanged()) {
            // File has been updated since the last cache update, reset.
            resetInformation(val);
        }

        return true;
    }

    /**
     ** Unlocks a B-tree cache for write.
    *
    ** @param val is zero for the file header only, else the key offset plus one
    **
    ** @return true
    **/
    protected boolean idxWriteUnlock (int val) {
        idxLockRecord.writeUnlock (val+1);
        if (val != 0) {
            idxLockRecord.writeUnlock (1);
        }
        return true;
    }

    /**
    ** Locks all B-tree caches for write.
    *
    ** @return true if locked
    **/
    protected boolean idxWriteLockAll () {
        return idxWriteLockAll (false);
    }

    /**
    ** Locks all B-tree caches for write.
    *
    ** @param disallowReset will not allow a cache reset. 
    **
    ** @return true if locked
    **/
    protected boolean idxWriteLockAll (boolean disallowReset) {
        if (!idxLockRecord.blockingWriteLock (1)) {
            // Unable to lock and no-error on locking.
            if (idxLockRecord.isStatusRejectedNoErrors()) {
                setIOStatus (-99);
            } else if (idxLockRecord.isStatusTooMany()) {
                setIOStatus (54);
            } else {
                setIOStatus (-96);
            }
            return false;
        } else {
            if (!disallowReset && idxLockRecord.isStatusRecordChanged()) {
                resetInformation(0);
            }
        }

        // Same slot layout and ordering as idxReadLockAll, but with write locks, so every writer
        // excludes all readers of every tree and of the header.
        for (int count = 1; count <= numberOfKeys; count++) {
            if (!idxLockRecord.blockingWriteLock (count+1)) {
                // Unable to lock and no-error on locking.
                if (idxLockRecord.isStatusRejectedNoErrors()) {
                    setIOStatus (-99);
                } else if (idxLockRecord.isStatusTooMany()) {
                    setIOStatus (54);
                } else {
                    setIOStatus (-96);
                }

                // Unlock previous keys.
                for (int key = count; key > 1; key--) {
                    idxLockRecord.writeUnlock (key);
                }
                idxLockRecord.writeUnlock (1);

                // Failed so return false.
                return false;
            } else {
                if (!disallowReset && idxLockRecord.isStatusRecordChanged()) {
                    resetInformation(count);
                }
            }
        }

        // Locked.
        return true;
    }

    /**
    ** Unlocks a B-tree cache for write, if write locked.
    **
    ** @return true if unlocked
    **/
    protected boolean idxWriteUnlockAll () {
        for (int count = numberOfKeys; count > 0; count--) {
            idxLockRecord.writeUnlock (count+1);
        }
        idxLockRecord.writeUnlock (1);
        return true;
    }

    /**
     ** Locks a data record.
     *
     ** @param lock is for the lock object
     ** 
     ** @return true if locked successfully
    **/
    protected boolean dataLock (Object lock) {
        // Every failed data lock sets a status: rejected gives -99, too many gives 54, and
        // anything else gives -96. Success resets the status to 0, which wipes out earlier
        // warnings such as -2.
        boolean locked = file_dataLock(lock);
        if (!locked) {
            // Unable to lock and no-error on locking.
            if (dataLockRecord.isStatusRejectedNoErrors()) {
                setIOStatus (-99);
            } else if (dataLockRecord.isStatusTooMany()) {
                setIOStatus (54);
            } else {
                setIOStatus (-96);
            }
        } else {
            setIOStatus (0);
        }
        return locked;
    }

    /**
     ** Unlocks a data record.
     *
     ** @param lock is for the lock object
     ** 
     ** @return true if unlocked successfully
    **/
    protected boolean dataUnlock (Object lock) {
        return file_dataUnlock(lock);
    }

    /** 
      ** Map handler status codes to general status codes.
     *
      ** @param statusCode is the handler specific status code.
      **
      ** @return is the translated general status code.
    **/
    protected int idx_mapStatusCode (int statusCode) {
        return file_mapStatusCode (statusCode);
    }

    /*************************************************************************************
     *
     * Methods that must be overridden by subclasses.
     *
     ************************************************************************************/
    
    /**
      ** INTERFACE: Initialize the file system handler.
      **
      ** @return true when successful
    **/
    abstract boolean file_init (String filename);
        
    /**
     * INTERFACE: Change the file name so some other file can be serviced 
     *
     * @param filename is the new file name to be serviced.
     *
     * @return true when successful.
    **/
    abstract boolean file_setFilename (String filename);

    /**
     * INTEFACE: Open the file
     *
     * @param mode is the open mode
     * 
     * @return 0 on successful open, else a BTree or IO status code.
    **/
    abstract int file_open (int mode);
        
    /**
     * INTERFACE: Close the file.
     *
     * @param restart is the close mode.
     *
     * @return 0 on successful close, else a BTree or IO status code.
    **/
    abstract int file_close (int restart);
        
    /**
     * Close the B-Tree file.
     *
     * @return 0 on successful close, else a BTree or IO status code.
    **/
    abstract int file_close ();

    /**
     * INTERFACE: Load file header information.
     *
     * @return true when the header matches the key configuration.
    **/
    abstract boolean file_getHeaderInformation ();
        
    /**
     * INTERFACE: Update the B-Tree header information.
     *
     * @return 0 on successful update.
    **/
    abstract int file_setHeaderInformation ();
        
    /**
     * INTERFACE: Get a B-Tree handler.
     *
     * @return a B-Tree handler for the ISAM file.
    **/
    abstract BTreeHandler file_getBTreeHandler ();
        
    /**
     * INTERFACE: Add data to file and return an offset.
     *
     * @param data is the data to be added into the data file.
     *
     * @return a location object reference.
    **/
    abstract Object file_addData (byte data[]);

    /**
     * INTERFACE: Add data to file and return an offset.
     *
     * @param data is the data to be added into the data file.
     *
     * @return a location object reference.
    **/
    abstract Object file_addData (byte data[], int offset, int length);
        
    /**
     * INTERFACE: Remove the record at the given location
     *
     * @param location is the location of the data to remove.
     *
     * @return 0 when successful
    **/
    abstract int file_removeData (Object location);
        
    /**
     * INTERFACE: Test to see if file is open
     *
     * @return true when file is open
    **/
    abstract boolean file_isOpen ();
        
    /**
     * INTERFACE: Test to see if a file is open for input.
     *
     * @return true when the file is open for input.
    **/
    abstract boolean file_isInput ();

    /**
     * INTERFACE: Test to see if a file is open for Output.
     *
     * @return true when the file is open for output.
    **/
    abstract boolean file_isOutput ();

    /**
     * INTERFACE: Test to see if a file is open for I/O
     *
     * @return true when the file is open for I/O
    **/
    abstract boolean file_isIO ();

    /**
     * INTERFACE: Test to see if a file is open for extend
     *
     * @return true when the file is open for extend
    **/
    abstract boolean file_isExtend ();

    /**
     * INTERFACE: Test to see if a file is writable
     *
     * @return true when the file is writable.
    **/
    abstract boolean file_isWritable ();

    /**
     * INTERFACE: Test to see if a file is readable
     *
     * @return true when the file is readable.
    **/
    abstract boolean file_isReadable();

    /**
     * INTERFACE: Test to see if file is a new one 
     *
     * @return true when the file is new
    **/
    abstract boolean file_isNewFile();

    /**
     * INTERFACE: Flush the B-Tree nodes to the file such that any
     * cached data (not yet output) is sent.
    **/
    abstract void file_flushCache();

    /**
     * INTERFACE: Reset the B-Tree cache contents.
    **/
    abstract void file_reset();

    /**
     ** Locks a data record.
     *
     ** @param lock is for the lock object
     ** 
     ** @return true if locked successfully
    **/
    abstract boolean file_dataLock (Object lock);

    /**
     ** Unlocks a data record.
     *
     ** @param lock is for the lock object
     ** 
     ** @return true if unlocked successfully
    **/
    abstract boolean file_dataUnlock (Object lock);

    /** 
     * INTERFACE: Delete the file.
    **/
    abstract boolean file_deleteFile();

    /** 
     ** Maps B-Tree status codes to general status codes.
     *
      ** @param statusCode is the B-Tree specific status code.
      **
      ** @return is the translated general status code.
    **/
    abstract int file_mapStatusCode (int statusCode);
    
}
