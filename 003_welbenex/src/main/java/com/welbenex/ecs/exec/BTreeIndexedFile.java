/*
 * Implements indexed-file operations (open, start, sequential and random read, write, rewrite,
 * delete, record and file locking) on one B-tree per key, while subclasses supply the storage
 * through the abstract file_ methods. Each tree maps key values to data locations, and
 * keyStartLocation carries each tree's root between the trees and the file header. A start or read
 * leaves fileMarkerKeyOffset on the key being browsed, and later sequential reads, rewrites and
 * deletes work from that tree's cursor, which is saved and restored around calls that move it.
 * With locking on, operations take read or write locks on a header slot and one slot per key in
 * idxLockRecord, reload header or tree state when a lock reports a change, lock data records
 * through dataLockRecord, and release the index locks in reverse order.
 */
package com.welbenex.ecs.exec;

/**
 * BTree based indexed file handlers must extend this class,
 * providing implementations of the abstract methods.
 */
@SuppressWarnings("unchecked")
public abstract class BTreeIndexedFile extends IndexedFile
{
    /**
     * Null until the first idx_init, then fixed for every instance because the field is static:
     * true when the RECORDLOCKING global parameter is absent, otherwise decided by the parameter's
     * first character.
     */
    private static Boolean LockingEnabled = null;
    protected static final boolean debug = false;
    protected static final boolean sanityCheck = false;
    /**
     * Writes the text to standard output, prefixed with the class name.
     */
    public static void debug(String text)
    {
        System.out.println("BTreeIndexedFile: " + text);
    }
    
    /**
     * BTree object for each key
     */
    protected BTreeHandler[] keyBTree = null;
    /**
     * Root locations for each key
     */
    protected Object[] keyStartLocation = new Object[256];
    /**
     * Locking for the data area
     */
    protected LockRecord dataLockRecord = LockRecord.create();
    /**
     * Locking for the index (primary, and each secondary)
     */
    protected LockRecord idxLockRecord = LockRecord.create();
    /**
     * For an inserted key, contains the duplicate count for each key
     */
    protected long[] keyDupCount = null;
    /**
     * Set where a DELETE or REWRITE took away the record a START found: the direction the browse
     * position was then kept for. A first READ that way reads on from the position, one the other
     * way reads the record the position is on, as after a START.
     */
    private int startLostDirection = 0;

    
    /**
     * Resolves the locking switch once, then sizes keyDupCount to the key count and lets the
     * subclass set up the file; numberOfKeys must already be set. Example of the switch: "yes"
     * upper-cases to "YES" and enables locking, while "no" or an empty value disables it.
     */
    boolean idx_init()
    {
        if (LockingEnabled == null)
        {
            String globalLocking = RuntimeEnvironment.getGlobalParameter("RECORDLOCKING");
            if (globalLocking == null)
            {
                LockingEnabled = true;
            }
            else
            {
                globalLocking = globalLocking.toUpperCase();
                LockingEnabled =    globalLocking.length() > 0 &&
                                    (   globalLocking.charAt(0) == 'Y' ||
                                        globalLocking.charAt(0) == '1' ||
                                        globalLocking.charAt(0) == 'T');
            }
        }
        keyDupCount = new long[numberOfKeys];
        return file_init(filename);
    }
    
    // if root locations are multiples of 1K, required for the current BTreeHandler implementation,
    // this will return without complaint, otherwise it will throw a RuntimeException.
    public Object checkSanityX1K(Object num)
    {
        // Only six-byte comparableByteArray locations are checked; any other object, or any other
        // byte length, is returned unchanged.
        if (num instanceof comparableByteArray)
        {
            comparableByteArray cba = (comparableByteArray)num;
            byte[] bytes = cba.toByteArray();
            if (bytes.length == 6)
            {
                // Builds a big-endian 48-bit value, masking each byte so it is not sign-extended:
                // bytes 00 00 00 00 04 00 give 1024 and pass, bytes 00 00 00 00 04 01 give 1025
                // and throw.
                long lnum =  (((long)(bytes[0] & 0xff)) << (5*8)) |
                             (((long)(bytes[1] & 0xff)) << (4*8)) |
                             (((long)(bytes[2] & 0xff)) << (3*8)) |
                             (((long)(bytes[3] & 0xff)) << (2*8)) |
                             (((long)(bytes[4] & 0xff)) << (1*8)) |
                             (((long)(bytes[5] & 0xff)) << (0*8));
                if ((lnum % 1024) != 0)
                    throw new RuntimeException("*** Heirloom Computing internal error BTreeIndexedFile: root locations must be multiples of 1K but is  " + lnum);
            }
        }
        return num;
    }
    
    boolean idx_setFilename(String filename)
    {
        return file_setFilename(filename);
    }
    
    /**
     * Reloads cached state from disk. With locking, read locks are held on the header slot and
     * every key slot with disallowReset true, so taking the locks does not also trigger a reload.
     * The header is re-read, and each tree is pointed at its stored root. Returns false only when
     * those locks cannot be taken.
     */
    boolean idx_resetCache()
    {
        if (LockingEnabled)
        if (locking())
            if (!idxReadLockAll(true))
                return false;
        file_reset();
        file_getHeaderInformation();
        // update any keys that are present
        if (keyBTree != null)
        for (int i=0 ; i<numberOfKeys ; i++)
        {
            // Each tree takes its root from keyStartLocation and goes back to the position it last
            // saved, so a browse carries on across the reload.
            keyBTree[i].updateRootLocation(keyStartLocation[i]);
            keyBTree[i].restoreCurrentLocation();
        }
        if (LockingEnabled)
        if (locking())
            idxReadUnlockAll();
        return true;
    }
    
    /**
     * Writes everything out under write locks on every slot: each tree saves its position and
     * flushes its cache before the header and then the file cache are written, so the header is
     * written after the trees.
     */
    boolean idx_flushCache()
    {
        if (LockingEnabled)
        if (locking())
            if (!idxWriteLockAll())
                return false;
        // update any keys that are present
        if (keyBTree != null)
        for (int i=0 ; i<numberOfKeys ; i++)
        {
            keyBTree[i].saveCurrentLocation();
            keyBTree[i].flushCache();
        }
        file_setHeaderInformation();
        file_flushCache();
        if (LockingEnabled)
        if (locking())
            idxWriteUnlockAll();
        return true;
    }
    
    boolean idx_open(int mode)
    {
        // Locking here needs both the global switch and locking() for this file.
        boolean locking = LockingEnabled;
        if (locking)
            locking = locking();
        
        // Forcing readOnlyCaching makes insert, delete and rewrite write the header and flush the
        // file cache right after each change.
        if (locking)
            readOnlyCaching = true;
        
        int returnCode = file_open(mode);
        setIOStatus(returnCode);
        // Codes at or below -10 fail the open; higher codes, including 0, let it continue with
        // that status already set.
        if (returnCode <= -10)
            return false;
        if (isNewFile())
        {
            // A new file is built under write locks with disallowReset true, so taking the locks
            // does not reload a header while the trees are being created.
            if (locking)
                if (!idxWriteLockAll(true))
                {
                    file_close();
                    warning("BTreeIndexedFile.idx_open", "file locked");
                    setIOStatus(-93);
                    return false;
                }
            keyBTree = new BTreeHandler[numberOfKeys];
            for (int count=0 ; count<numberOfKeys ; count++)
            {
                // Each key gets its own handler from the subclass, initialised empty with the key
                // variable, its length and whether duplicates are allowed; the new root is kept
                // for the header.
                keyBTree[count] = file_getBTreeHandler();
                returnCode = keyBTree[count].init(keyArray[count], keyArray[count].length(), keyDuplicates[count], readOnlyCaching);
                if (returnCode != 0)
                {
                    if (locking)
                        idxWriteUnlockAll();
                    file_close();
                    setIOStatus(returnCode);
                    return false;
                }
                keyStartLocation[count] = keyBTree[count].getRootLocation();
            }
            // The header is written once every root is known; a failure here unlocks and closes
            // just like a failed tree init.
            returnCode = file_setHeaderInformation();
            if (returnCode != 0)
            {
                if (locking)
                    idxWriteUnlockAll();
                file_close();
                setIOStatus(returnCode);
                return false;
            }
            if (readOnlyCaching)
                file_flushCache();
            if (locking)
            {
                // Saving tree 0's position before unlocking lets a later lock-and-reload restore
                // it.
                keyBTree[0].saveCurrentLocation();
                idxWriteUnlockAll();
            }
        }
        else
        {
            if (locking)     // for existing file, need to lock it so that locking works correctly across all processes
                if (!idxReadLockAll(true))
                {
                    returnCode = getPriorError();
                    file_close();
                    setIOStatus(returnCode);
                    warning("BTreeIndexedFile.idx_open", "could not lock");
                    return false;
                }
            // A false result means the stored attributes differ from this open's, and the open
            // fails with -39 after unlocking and closing.
            boolean matches = file_getHeaderInformation();
            if (!matches)
            {
                if (locking)
                    idxReadUnlockAll();
                file_close();
                setIOStatus(-39);
                warning("BTreeIndexedFile.idx_open", "open attributes do not match file header");
                return false;
            }
            
            keyBTree = new BTreeHandler[numberOfKeys];
            for (int count=0 ; count<numberOfKeys ; count++)
            {
                keyBTree[count] = file_getBTreeHandler();
                // Existing trees open at the roots the header supplied, unlike the new-file init,
                // which is given no root.
                returnCode = keyBTree[count].init(keyArray[count], keyArray[count].length(), keyStartLocation[count], keyDuplicates[count], readOnlyCaching);
                if (returnCode != 0)
                {
                    if (locking)
                        idxReadUnlockAll();
                    file_close();
                    setIOStatus(returnCode);
                    return false;
                }
            }
            // In extend mode the primary tree is moved to its end before the locks are released.
            if (isExtend())
            {
                returnCode = keyBTree[0].seekToEnd();
                if (returnCode != 0)
                {
                    if (locking)
                        idxReadUnlockAll();
                    file_close();
                    setIOStatus(returnCode);
                    return false;
                }
            }
            if (locking)
            {
                keyBTree[0].saveCurrentLocation();  // allows partial unlocking
                idxReadUnlockAll();
            }
        }
        // After any successful open, browsing is on the primary key.
        fileMarkerKeyOffset = 0;
        return true;
    }
    
    boolean close(int mode)
    {
        return super.close(mode);
    }
    
    /**
     * After a clean close the subclass is initialised again for the same filename so this object
     * can be reopened; a failed re-init reports -30 even though the close itself worked. Returns
     * true only when the close returned 0.
     */
    boolean idx_close(int mode)
    {
        int returnCode = file_close(mode);
        setIOStatus(returnCode);
        if (isOK())
        {
            // re-init file so we can re-open it again
            boolean flag = file_init(filename);
            if (!flag)
            {
                warning("BTreeIndexedFile.idx_close", "could not close");
                setIOStatus(-30);
                return false;
            }
        }
        return returnCode == 0;
    }

    /**
     * Positions the key that matches currentKey with seek(mode, key) and prepares the next
     * sequential read. When findKeyOffset finds no key, it gives -23 without locking. Returns
     * false on success and the isInvalidKey value of the code on failure. Every failure sets
     * fileMarkerKeyOffset to -1, leaving no browse key.
     */
    boolean idx_start(int mode, Variable currentKey)
    {
        int keyOffset = findKeyOffset(currentKey);
        if (keyOffset < 0)     // can't find the key
        {
            fileMarkerKeyOffset = -1;
            int returnCode = -23;
            setIOStatus(returnCode);
            warning("BTreeIndexedFile.idx_start", "invalid key, random record missing");
            return isInvalidKey(returnCode);
        }
        boolean locking = LockingEnabled;
        if (locking)
            locking = locking();
        // idxReadLock(keyOffset+1) locks the header slot and slot keyOffset+2; for the primary key
        // (offset 0) that is slots 1 and 2.
        if (locking)
            if (!idxReadLock(keyOffset+1))
            {
                fileMarkerKeyOffset = -1;
                return false;
            }
        int returnCode = keyBTree[keyOffset].seek(mode, currentKey);
        if (returnCode != 0)
        {
            if (locking)
                idxReadUnlock(keyOffset+1);
            setIOStatus(returnCode);
            fileMarkerKeyOffset = -1;
            return isInvalidKey(returnCode);
        }
        // The next sequential read uses this flag to step back (or forward) once, so the record
        // found by start is read first; the way of the browse is known only at that read.
        lastWasAStart = true;
        // A new start clears any direction kept from an earlier lost record, so the next read
        // takes its one step back or forward as usual.
        startLostDirection = 0;
        fileMarkerKeyOffset = keyOffset;
        lastAccessError = 0;
        if (locking)
        {
            keyBTree[keyOffset].saveCurrentLocation();  // allows partial unlocking
            idxReadUnlock(keyOffset+1);
        }
        return false;
    }
    
    // inner data read with no locking, assumes keyBTree position is proper and locked
    protected int inner_readData(Variable keyIs, byte[] bytes)
    {
        // Copies the record under the browse key's cursor; callers must have set
        // fileMarkerKeyOffset and positioned that tree first.
        byte[] data = keyBTree[fileMarkerKeyOffset].getCurrentData();
        if (data == null)      // can't find the data record, fatal error
        {
            fileMarkerKeyOffset = -1;
            int returnCode = -23;
            setIOStatus(returnCode);
            readDataResult = isInvalidKey(returnCode);
            warning("BTreeIndexedFile.inner_readData", "invalid key, random record missing");
            return 0;
        }
        // A record longer than maximum is cut to maximum with status -4; one shorter than minimum
        // keeps its length but still gets -4. Example: with maximum 80, a 100-byte record copies
        // 80 bytes and returns 80, so the buffer must hold maximum bytes.
        int length = data.length;
        if (length > maximum)
        {
            int returnCode = -4;
            setIOStatus(returnCode);
            warning("BTreeIndexedFile.inner_readData", "data record length " + length + " greater than file attribute maximum " + maximum);
            length = maximum;
        }
        if (length < minimum)
        {
            int returnCode = -4;
            setIOStatus(returnCode);
            warning("BTreeIndexedFile.inner_readData", "data record length " + length + " less than file attribute minimum " + minimum);
        }
        lastAccessError = 0;
        lastWasARead = true;
        // The actual record length is moved into the depending-on variable.
        if (dependingOn != null)
        {
            dependingOn.move(length);
        }
        // When the key allows duplicates and the next entry has the same key, the status becomes
        // -2, replacing a -4 set above.
        if (keyDuplicates[fileMarkerKeyOffset])
            if (keyBTree[fileMarkerKeyOffset].isNextKeyDuplicate())
        {
            setIOStatus(-2);
        }
        System.arraycopy(data, 0, bytes, 0, length);
        // readDataResult false marks a good read; the return value is the number of bytes copied.
        readDataResult = false;
        return length;
    }
    
    /**
     * Reads one record through key keyOffset. Sequential mode moves that tree one entry in
     * seqDirection, and random mode looks up keyIs; the record is then copied, with or without a
     * record lock. Returns the byte count, or 0 on failure or end of file, with readDataResult and
     * the status telling which.
     */
    protected int idx_readData(Variable keyIs, int keyOffset, byte[] bytes, int mode, double timeout)
    {
        int returnCode = getPriorError();
        // Locking applies under automatic locking with the 0x400000 mode bit clear, or under
        // manual locking with the 0x1000000 bit set; the manual case does not consult
        // LockingEnabled. Example: automatic locking with mode 0x400000 reads without any locks.
        boolean locking =   (LockingEnabled && lockingAutomatic() && ((mode & 0x400000) == 0)) ||
                            (lockingManual() && ((mode & 0x1000000) != 0));
        if (locking)
            if (!idxReadLock(keyOffset+1))
            {
                lastWasAStart = false;
                fileMarkerKeyOffset = -1;
                readDataResult = false;
                return 0;
            }
        boolean isSeq = isSequential();
        BTreeHandler tree = keyBTree[keyOffset];
        // get current location in in all steps for seq and rand
        if (locking)
            tree.saveCurrentLocation();
        // Sequential reads step by seqDirection: zero or positive goes forward, negative goes
        // backward.
        if (isSeq)
            if (seqDirection >= 0)
            {
                // After a start, stepping back once makes the seekNext below land on the started
                // record instead of the one after it. A positive startLostDirection means that
                // record was deleted or rewritten away and the cursor already sits where reading
                // goes on, so no step back is taken.
                if (lastWasAStart && startLostDirection <= 0)
                {
                    // need to make sure we start at the right record by examining the prior one if there was a start
                    tree.seekPrevious();
                    lastWasAStart = false;
                }
                // Reading past end without a new start returns -46, after releasing the index lock
                // taken above.
                if (tree.isAtEnd())
                {
                    if (locking)
                        idxReadUnlock(keyOffset+1);
                    lastWasARead = false;
                    lastAccessError = 0;
                    returnCode = -46;
                    setIOStatus(returnCode);
                    readDataResult = isInvalidKey(returnCode);
                    warning("BTreeIndexedFile.idx_readData", "can't read, prior error status ignored");
                    return 0;
                }
                // seekNext returning false gives -23 and drops the browse key. Landing on the end
                // marker gives -10 with readDataResult true and keeps the browse key, so a second
                // read after that fails the -46 check above.
                boolean flag = tree.seekNext();
                lastWasAStart = false;
                if (!flag)      // no more records
                {
                    if (locking)
                        idxReadUnlock(keyOffset+1);
                    fileMarkerKeyOffset = -1;
                    returnCode = -23;
                    setIOStatus(returnCode);
                    readDataResult = isInvalidKey(returnCode);
                    warning("BTreeIndexedFile.idx_readData", "invalid key, random record missing");
                    return 0;
                }
                if (tree.isAtEnd())        // no more records
                {
                    lastAccessError = 0;
                    lastWasARead = true;
                    lastWasAStart = false;
                    if (locking)
                        idxReadUnlock(keyOffset+1);
                    returnCode = -10;
                    setIOStatus(returnCode);
                    readDataResult = true;
                    return 0;
                }
            }
            else
            {
                // Mirror of the forward case: after a start the cursor steps forward once so
                // seekPrevious lands on the started record, unless startLostDirection is negative.
                if (lastWasAStart && startLostDirection >= 0)
                {
                    // need to make sure we start at the right record by examining the next one if there was a start
                    tree.seekNext();
                    lastWasAStart = false;
                }
                // The index lock is also released on this -46 path.
                if (tree.isAtBeginning())
                {
                    if (locking)
                        idxReadUnlock(keyOffset+1);
                    lastWasARead = false;
                    lastAccessError = 0;
                    returnCode = -46;
                    setIOStatus(returnCode);
                    readDataResult = isInvalidKey(returnCode);
                    warning("BTreeIndexedFile.idx_readData", "can't read, prior error status ignored");
                    return 0;
                }
                boolean flag = tree.seekPrevious();
                if (!flag)      // no more records
                {
                }
                // Reaching the beginning marker is the backward end condition, -10 with
                // readDataResult true, as at the forward end.
                if (tree.isAtBeginning())        // no more records
                {
                    lastAccessError = 0;
                    lastWasARead = true;
                    lastWasAStart = false;
                    if (locking)
                        idxReadUnlock(keyOffset+1);
                    returnCode = -10;
                    setIOStatus(returnCode);
                    readDataResult = true;
                    return 0;
                }
            }
        // The chosen key becomes the browse key in both modes; random reads still have to find
        // keyIs in it.
        fileMarkerKeyOffset = keyOffset;
        boolean flag = true;
        if (!isSeq)
        {
            flag = tree.findKey(keyIs);
        }
        if (!flag)      // invalid key
        {
            lastWasAStart = false;
            if (locking)
                idxReadUnlock(keyOffset+1);
            fileMarkerKeyOffset = -1;
            returnCode = -23;
            setIOStatus(returnCode);
            readDataResult = isInvalidKey(returnCode);
            warning("BTreeIndexedFile.idx_readData", "invalid key, random record missing");
            return 0;
        }
        // Without locking, the record is copied straight from the cursor and the start flag is
        // cleared.
        if (!locking)
        {
            int len =  inner_readData(keyIs, bytes);
            lastWasAStart = false;
            return len;
        }
        int retries = 0;
        long currentTime = 0;
        long finalTime = 0;
        // With seconds timing and a non-zero timeout, finalTime is a deadline in milliseconds: a
        // timeout of 2.5 gives now plus 2500. A zero timeout leaves finalTime at 0, so the seconds
        // branch below never retries.
        if ((mode & FileConstants.TIMEOUT_SECONDS) != 0)
        {
            if (timeout != 0)
            {
                double seconds = timeout;
                currentTime = System.currentTimeMillis();
                finalTime = currentTime + (long)(seconds * 1000.0);
            }
        }
        boolean retry = false;
        // The data location under the cursor is read once and locked on each attempt.
        Object lockObject = tree.getCurrentLocation();
        do
        if (dataLock(lockObject))
        {
            lastWasAStart = false;
            // allows partial unlocking
            tree.saveCurrentLocation();
            int len = inner_readData(keyIs, bytes);
            // In input mode the record lock is not kept: both locks are dropped as soon as the
            // data is copied.
            if (isInput())
            {
                dataUnlock(lockObject);
                idxReadUnlock(keyOffset+1);
                return len;
            }
            // In single-lock mode the record lock stays held and only the index lock is released.
            if (lockingSingle())       // unconditional release
            {
                idxReadUnlock(keyOffset+1);
                return len;
            }
            if (isOK())    // normal completion, release sometimes on check for 14D retained lock
            {
                // The record lock is dropped when the 0x200000 bit is set, or under manual locking
                // without the 0x1000000 bit; otherwise it stays held after the read.
                if ((mode & 0x200000) != 0)
                    dataUnlock(lockObject);
                else if (LockingEnabled && lockingManual() && ((mode & 0x1000000) == 0))
                    dataUnlock(lockObject);
                idxReadUnlock(keyOffset+1);
                return len;
            }
            if ((mode & 0x200000) != 0)  // illegal retained lock, release and return
            {
                idxReadUnlock(keyOffset+1);
                return len;
            }
            // illegal 14D retained lock, release
            dataUnlock(lockObject);
            idxReadUnlock(keyOffset+1);
            return len;
        }
        else   // record lock error, check for wait N or Y
        {
            retry = false;
            // TIMEOUT_RETRIES counts attempts: a timeout of 3 allows three tries, with a
            // RETRY_DELAY sleep after each of the first two failures, and a timeout of 0 retries
            // with no limit.
            if ((mode & FileConstants.TIMEOUT_RETRIES) != 0)   // always wait
            {
                retries++;
                if (timeout == 0  || (retries < timeout))
                {
                    try { Thread.sleep(FileConstants.RETRY_DELAY); } catch (Exception e) { }
                    retry = true;
                }
            }
            else if ((mode & FileConstants.TIMEOUT_SECONDS) != 0)   // wait at least N seconds
            {
                // The clock is checked again after the sleep, so no try starts after the deadline.
                if (System.currentTimeMillis() < finalTime)
                {
                    try { Thread.sleep(FileConstants.RETRY_DELAY); } catch (Exception e) { }
                    if (System.currentTimeMillis() < finalTime)
                        retry = true;
                }
            }
        }
        while (retry);
        // Giving up puts the cursor back where it was before this read; a sequential browse keeps
        // its key and a random read drops it.
        tree.restoreCurrentLocation();
        if (isSequential())
        {
            lastAccessError = 0;
            lastWasARead = true;
        }
        else
        {
            fileMarkerKeyOffset = -1;
            lastWasAStart = false;
        }
        idxReadUnlock(keyOffset+1);
        // The status follows the data lock record: -99 when it was rejected without errors, 54
        // when there are too many locks, otherwise -95.
        if (dataLockRecord.isStatusRejectedNoErrors())
            setIOStatus(-99);
        else if (dataLockRecord.isStatusTooMany())
            setIOStatus(54);
        else
            setIOStatus(-95);      
        readDataResult = false;
        return 0;
    }
    
    /**
     * Adds a record from fromVar. Insertion moves the cursor of every tree, so the browse key's
     * position is saved before and restored after, letting a sequential browse go on. Returns
     * false on success, otherwise the isInvalidKey value of the code.
     */
    boolean idx_write(Variable fromVar, int mode, double timeout)
    {
        if (fileMarkerKeyOffset >= 0)
            keyBTree[fileMarkerKeyOffset].saveCurrentLocation();
        int returnCode = bTree_insert(fromVar, mode, timeout);
        if (fileMarkerKeyOffset >= 0)
            keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
        if (returnCode != 0)
        {
            setIOStatus(returnCode);
            // A code that still leaves the status OK clears lastAccessError, as success does.
            if (isOK())
                lastAccessError = 0;
            return isInvalidKey(returnCode);
        }
        lastAccessError = 0;
        return false;
    }

    /**
     * Replaces the record at the browse position in sequential mode, or the one with keyArray's
     * primary key in random mode. With locking, bTree_rewrite is run again while it returns -99,
     * under the same retry rules as a locked read. Any other failure restores the saved position
     * and returns.
     */
    boolean idx_rewrite(Variable fromVar, int mode, double timeout)
    {
        // Saving with the direction lets restoreCurrentLocation(seqDirection) later decide where
        // the browse goes on if this record moves away.
        if (fileMarkerKeyOffset >= 0)
            keyBTree[fileMarkerKeyOffset].saveCurrentLocation(seqDirection);
        boolean locking =   (LockingEnabled && lockingAutomatic() && ((mode & 0x400000) == 0)) ||
                            (lockingManual() && ((mode & 0x1000000) != 0));
        int returnCode;
        if (locking)
        {
            int retries = 0;
            long currentTime = 0;
            long finalTime = 0;
            if ((mode & FileConstants.TIMEOUT_SECONDS) != 0)
            {
                if (timeout != 0)
                {
                    double seconds = timeout;
                    currentTime = System.currentTimeMillis();
                    finalTime = currentTime + (long)(seconds * 1000.0);
                }
            }
            boolean retry = false;
            while (true)
            {
                // Only -99 is retried; 0 leaves the loop, and any other code ends the rewrite.
                returnCode = bTree_rewrite(fromVar, mode, timeout);
                if (returnCode != -99)
                {
                    if (returnCode != 0)
                    {
                        lastWasARead = false;
                        lastWasAStart = false;
                        if (fileMarkerKeyOffset >= 0)
                            keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
                        setIOStatus(returnCode);
                        return isInvalidKey(returnCode);
                    }
                    break;
                }
                retry = false;
                if ((mode & FileConstants.TIMEOUT_RETRIES) != 0)   // always wait
                {
                    retries++;
                    if (timeout == 0  || (retries < timeout))
                    {
                        try { Thread.sleep(FileConstants.RETRY_DELAY); } catch (Exception e) { }
                        retry = true;
                    }
                }
                else if ((mode & FileConstants.TIMEOUT_SECONDS) != 0)   // wait at least N seconds
                {
                    if (System.currentTimeMillis() < finalTime)
                    {
                        try { Thread.sleep(FileConstants.RETRY_DELAY); } catch (Exception e) { }
                        if (System.currentTimeMillis() < finalTime)
                            retry = true;
                    }
                }
                // reset recordLocation to previous value, otherwise findKey fails when trying
                // to delete a duplicate record
                if (retry)
                if (fileMarkerKeyOffset >= 0)
                    keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
                if (retry)
                    continue;
                if (fileMarkerKeyOffset >= 0)
                    keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
                // Out of retries: the position is restored, and neither the last read nor a start
                // carries over to the next statement.
                lastWasARead = false;
                lastWasAStart = false;
                setIOStatus(-99);
                return isInvalidKey(-99);
            }
        }
        else
        {
            returnCode = bTree_rewrite(fromVar, mode, timeout);
            if (returnCode != 0)
            {
                setIOStatus(returnCode);
                lastWasARead = false;
                lastWasAStart = false;
                if (fileMarkerKeyOffset >= 0)
                    keyBTree[fileMarkerKeyOffset].restoreCurrentLocation();
                return isInvalidKey(returnCode);
            }
        }
        // A record moved away from the browse position, or from the record a start found, leaves
        // the browse on the entry after it.
        restoreBrowsePosition();
        lastWasARead = false;
        if (returnCode != 0)
        {
            setIOStatus(returnCode);
            if (isOK())
                lastAccessError = 0;
            return isInvalidKey(returnCode);
        }
        lastAccessError = 0;
        return false;
    }
    
    /**
     * Restores the browse position after a DELETE or REWRITE. Where the record read, or found by a
     * start, is gone, the position is kept for the way of the browse; left before the first entry,
     * it is read as after a start, so a READ PREVIOUS there finds no record.
     */
    private void restoreBrowsePosition()
    {
        // restoreCurrentLocation returning false means the saved entry is gone. The browse
        // direction is then kept, and a cursor before the first entry is treated as after a start.
        // Example: if a start on a forward browse (seqDirection 1) is followed by a delete of that
        // record, startLostDirection becomes 1 and the next forward read skips its step back.
        if (fileMarkerKeyOffset >= 0 && !keyBTree[fileMarkerKeyOffset].restoreCurrentLocation(seqDirection))
        {
            startLostDirection = seqDirection;
            lastWasAStart |= keyBTree[fileMarkerKeyOffset].isAtBeginning();
        }
    }
    
    /**
     * Deletes the record at the browse position, or the one with keyArray's primary key, then
     * restores the browse position. With locking, bTree_delete is repeated on -99 under the same
     * retry rules as a locked read. Returns false on success, otherwise the isInvalidKey value of
     * the code.
     */
    boolean idx_delete(int mode, double timeout)
    {
        boolean locking =   (LockingEnabled && lockingAutomatic() && ((mode & 0x400000) == 0)) ||
                            (lockingManual() && ((mode & 0x1000000) != 0));
        int returnCode;
        if (!locking)
        {
            if (fileMarkerKeyOffset >= 0)
                keyBTree[fileMarkerKeyOffset].saveCurrentLocation(seqDirection);
            // The save and restore around the call keep the sequential position, because
            // bTree_delete moves the cursors; where the record read, or found by a start, is
            // deleted, the browse goes on from the entry after it.
            returnCode = bTree_delete(mode, timeout);
            restoreBrowsePosition();
            if (returnCode != 0)
            {
                setIOStatus(returnCode);
                if (isOK())
                    lastAccessError = 0;
                return isInvalidKey(returnCode);
            }
            lastAccessError = 0;
            return false;
        }
        int retries = 0;
        long currentTime = 0;
        long finalTime = 0;
        if ((mode & FileConstants.TIMEOUT_SECONDS) != 0)
        {
            if (timeout != 0)
            {
                double seconds = timeout;
                currentTime = System.currentTimeMillis();
                finalTime = currentTime + (long)(seconds * 1000.0);
            }
        }
        boolean retry = false;
        while (true)
        {
            // Each attempt saves and restores the position itself, so a failed try leaves the
            // cursor where the browse had it.
            retry = false;
            if (fileMarkerKeyOffset >= 0)
                keyBTree[fileMarkerKeyOffset].saveCurrentLocation(seqDirection);
            returnCode = bTree_delete(mode, timeout);
            restoreBrowsePosition();
            if (returnCode != -99)
                break;
            if ((mode & FileConstants.TIMEOUT_RETRIES) != 0)   // always wait
            {
                retries++;
                if (timeout == 0  || (retries < timeout))
                {
                    try { Thread.sleep(FileConstants.RETRY_DELAY); } catch (Exception e) { }
                    retry = true;
                }
            }
            else if ((mode & FileConstants.TIMEOUT_SECONDS) != 0)   // wait at least N seconds
            {
                if (System.currentTimeMillis() < finalTime)
                {
                    try { Thread.sleep(FileConstants.RETRY_DELAY); } catch (Exception e) { }
                    if (System.currentTimeMillis() < finalTime)
                        retry = true;
                }
            }
            if (retry)
                continue;
            // No retry is left, so the status is -99.
            setIOStatus(-99);
            return isInvalidKey(-99);
        }
        if (returnCode != 0)
        {
            setIOStatus(returnCode);
            if (isOK())
                lastAccessError = 0;
            return isInvalidKey(returnCode);
        }
        lastAccessError = 0;
        return false;
    }
    
    void idx_unlock()
    {
        dataLockRecord.unlockAll();
        setIOStatus(0);
    }
    
    /**
     * Waits for exclusive use of the data lock record with no timeout, sleeping RETRY_DELAY
     * between tries; the status reads -93 while waiting and 0 once exclusive use is granted.
     */
    void idx_exclusive()
    {
        while (true)
        {
            if (dataLockRecord.exclusive())
                break;
            setIOStatus(-93);    // simulate 93
            try
            {
                Thread.sleep(FileConstants.RETRY_DELAY);
            }
            catch (Exception e)
            {
            }
        }
        setIOStatus(0);
    }

    /**
     * A single try: the status is 0 when exclusive use is granted and -93 when it is not.
     */
    void idx_exclusiveConditionally()
    {
        if (dataLockRecord.exclusive())
            setIOStatus(0);
        else
            setIOStatus(-93);    // simulate 93
    }

    void idx_unexclusive()
    {
        dataLockRecord.unexclusive();
        setIOStatus(0);
    }

    /**
     * Adds fromVar's bytes as a new data record plus one entry per key, in two passes. First every
     * key is looked up, so a rejected key changes nothing. Then the data is added and each key is
     * inserted at the cursor its lookup left. Returns 0, a negative code, or getPriorError when a
     * lock fails.
     */
    private final int bTree_insert(Variable fromVar, int mode, double timeout)
    {
        boolean locking =   (LockingEnabled && lockingAutomatic() && ((mode & 0x400000) == 0)) ||
                            (lockingManual() && ((mode & 0x1000000) != 0));
        if (isSequential())
        {
            if (locking)     // for sequential, need to only lock primary and check there
                if (!idxReadLock(1))
                    return getPriorError();
            // In sequential mode the primary key must lie past the last entry; otherwise -21 is
            // returned before anything changes.
            if (!keyBTree[0].isAtEnd(keyArray[0]))
            {
                if (locking)
                    idxReadUnlock(1);
                return -21;
            }
            if (locking)
                idxReadUnlock(1);
        }
        // The write locks on the header slot and every key slot are held across both passes.
        if (locking)
            if (!idxWriteLockAll())
                return getPriorError();
        // process primary key (ID) and then secondary keys
        // note that the cursor in the BTree has been positioned to the new location
        // if the key does not exist in the tree
        boolean alreadySet = false;
        for (int count=0 ; count<numberOfKeys ; count++)
        {
            if (keyBTree[count].findKey(keyArray[count]))   // key exists
            {
                if (keyDuplicates[count])
                {
                    // set to the spot after the last matching key, otherwise set to end
                    long result = keyBTree[count].seekToNextNonDuplicateKey(keyArray[count]);
                    // The count stored is one more than a positive result, otherwise 1: a result
                    // of 2 stores 3 and a result of 0 stores 1. A key that is not yet present
                    // stores 0.
                    if (result > 0)
                        keyDupCount[count] = result + 1;
                    else
                        keyDupCount[count] = 1;                     
                    // Only the first duplicate key sets -2; later keys do not set it again.
                    if (!alreadySet)
                    {
                        setIOStatus(-2);
                        alreadySet = true;
                    }
                }
                else
                {
                    if (locking)
                        idxWriteUnlockAll();
                    return -22;
                }
            }
            else  // key is empty, and cursor is at desired position
                keyDupCount[count] = 0;                     
        }
        int i;
        // The length is the depending-on value when there is one, otherwise the variable's length,
        // clamped to minimum..maximum. With minimum 10 and maximum 80, a length of 100 writes 80
        // bytes and a length of 4 writes 10.
        if (dependingOn != null)
            i = dependingOn.toInt();
        else
            i = fromVar.length();
        if (i > maximum)
            i = maximum;
        else if (i < minimum)
            i = minimum;
        // A null location means no data was added; the trees are untouched and -30 is returned.
        Object location = file_addData(fromVar.getMemory().getBytes(fromVar.getAddress(), i), 0, i);
        if (location == null)
        {
            if (locking)
                idxWriteUnlockAll();
            return -30;
        }
        if (locking)
            if (!dataLock(location))
            {
                idxWriteUnlockAll();
                if (dataLockRecord.isStatusRejectedNoErrors())
                    setIOStatus(-99);
                else if (dataLockRecord.isStatusTooMany())
                    setIOStatus(54);
                else
                    setIOStatus(-96);
                return getPriorError();
            }
        // The record lock clears the status, so the duplicate-key warning is set again.
        if (locking && alreadySet)
            setIOStatus(-2);
        for (int count=0 ; count<numberOfKeys ; count++)
        {
            Variable tempKey = keyArray[count];
            int returnCode = keyBTree[count].insertKeyAtCursor(tempKey, location, keyDupCount[count]);
            if (returnCode != 0)
            {
                if (locking)
                {
                    if (!lockingSingle())
                    if ((mode & 0x1000000) == 0)  // lock not retained, release
                        dataUnlock(location);
                    idxWriteUnlockAll();
                }
                return returnCode;
            }
            // The root is re-read after each insert, so the header written later holds each tree's
            // current root.
            keyStartLocation[count] = keyBTree[count].getRootLocation();
            // Each tree saves its position while locked, so a later lock-and-reload restores it.
            if (locking)
                keyBTree[count].saveCurrentLocation();
        }
        // With readOnlyCaching, the header and file cache are written right after the change.
        if (readOnlyCaching)
        {
            file_setHeaderInformation();
            file_flushCache();
        }
        if (locking)
        {
            // The data lock is kept in single-lock mode or when the 0x1000000 bit is set;
            // otherwise it is released along with the index locks.
            if (!lockingSingle())
            if ((mode & 0x1000000) == 0)  // lock not retained, release
                dataUnlock(location);
            idxWriteUnlockAll();
        }
        return 0;
    }
    
    /**
     * Removes the current record (sequential) or the primary-keyed record (random). The data is
     * locked and read back so each key value can be taken from the stored bytes; then each tree's
     * entry for that value and location is deleted, and the data space is freed. Returns
     * file_removeData's code, or a negative code or getPriorError on failure.
     */
    private final int bTree_delete(int mode, double timeout)
    {
        boolean locking =   (LockingEnabled && lockingAutomatic() && ((mode & 0x400000) == 0)) ||
                            (lockingManual() && ((mode & 0x1000000) != 0));
        if (locking)
            if (!idxWriteLockAll())
                return getPriorError();
        // remove current record for sequntial, random user specified key for random        
        Object location;
        byte[] tempBytes;
        if (isSequential())
        {
            // Sequential deletes use the browse key's cursor, so a start or read must have set
            // fileMarkerKeyOffset first.
            location = keyBTree[fileMarkerKeyOffset].getCurrentLocation();
            if (location == null)        // can't find the data record, fatal error
            {
                if (locking)
                    idxWriteUnlockAll();
                warning("BTreeIndexedFile.bTree_delete", "invalid key, random record missing");
                return -23;
            }
            if (locking)
                if (!dataLock(location))
                {
                    idxWriteUnlockAll();
                    return getPriorError();
                }
            tempBytes = keyBTree[fileMarkerKeyOffset].getCurrentData();
            if (tempBytes == null)        // can't find the data record, fatal error
            {
                if (locking)
                {
                    dataUnlock(location);
                    idxWriteUnlockAll();
                }
                warning("BTreeIndexedFile.bTree_delete", "invalid key, random record missing");
                return -23;
            }
        }
        else
        {
            // Random deletes find the record through the primary key value in keyArray[0].
            if (!keyBTree[0].findKey(keyArray[0]))
            {
                if (locking)
                    idxWriteUnlockAll();
                warning("BTreeIndexedFile.bTree_delete", "invalid key, random record missing");
                return -23;
            }
            location = keyBTree[0].getCurrentLocation();
            if (location == null)        // can't find the data record, fatal error
            {
                if (locking)
                    idxWriteUnlockAll();
                warning("BTreeIndexedFile.bTree_delete", "invalid key, random record missing");
                return -23;
            }
            if (locking)
                if (!dataLock(location))
                {
                    idxWriteUnlockAll();
                    return getPriorError();
                }
            tempBytes = keyBTree[0].getCurrentData();
            if (tempBytes == null)        // can't find the data record, fatal error
            {
                if (locking)
                {
                    dataUnlock(location);
                    idxWriteUnlockAll();
                }
                warning("BTreeIndexedFile.bTree_delete", "invalid key, random record missing");
                return -23;
            }
        }
        // get keys
        Variable[] tempKey = new Variable[numberOfKeys];
        for (int count=0 ; count<numberOfKeys ; count++)
        {
            // Key values come from the stored record, not from keyArray, and the data location is
            // passed with each one.
            tempKey[count] = getKeyFromBytes(count, tempBytes);
            int returnCode = keyBTree[count].deleteKey(tempKey[count], location);
            if (returnCode != 0)
            {
                if (locking)
                {
                    dataUnlock(location);
                    idxWriteUnlockAll();
                }
                return returnCode;
            }
            keyStartLocation[count] = keyBTree[count].getRootLocation();
        }
        // The data space is freed only after every key entry is gone, and its code becomes the
        // method's result.
        int result = file_removeData(location);
        if (readOnlyCaching)
        {
            file_setHeaderInformation();
            file_flushCache();
        }
        if (locking)
        {
            dataUnlock(location);
            idxWriteUnlockAll();
        }
        return result;
    }
    
    /**
     * Replaces a record. It is found as in bTree_delete, its old key values are compared with
     * those in keyArray, changed secondary keys are moved in their trees, and the old data is
     * freed and the new data added. Every key entry is then pointed at the new location. A changed
     * primary key is refused with -22.
     */
    private final int bTree_rewrite(Variable fromVar, int mode, double timeout)
    {
        boolean locking =   (LockingEnabled && lockingAutomatic() && ((mode & 0x400000) == 0)) ||
                            (lockingManual() && ((mode & 0x1000000) != 0));
        if (locking)
            if (!idxWriteLockAll())
                return getPriorError();
        // remove current record for sequntial, random user specified key for random        
        Object location;
        byte[] tempBytes;
        if (isSequential())
        {
            location = keyBTree[fileMarkerKeyOffset].getCurrentLocation();
            if (location == null)        // can't find the data record, fatal error
            {
                if (locking)
                    idxWriteUnlockAll();
                warning("BTreeIndexedFile.bTree_rewrite", "invalid key, random record missing");
                return -23;
            }
            if (locking)
                if (!dataLock(location))
                {
                    idxWriteUnlockAll();
                    return getPriorError();
                }
            tempBytes = keyBTree[fileMarkerKeyOffset].getCurrentData();
            if (tempBytes == null)        // can't find the data record, fatal error
            {
                if (locking)
                {
                    dataUnlock(location);
                    idxWriteUnlockAll();
                }
                warning("BTreeIndexedFile.bTree_rewrite", "invalid key, random record missing");
                return -23;
            }
        }
        else
        {
            if (!keyBTree[0].findKey(keyArray[0]))
            {
                if (locking)
                    idxWriteUnlockAll();
                warning("BTreeIndexedFile.bTree_rewrite", "invalid key, random record missing");
                return -23;
            }
            location = keyBTree[0].getCurrentLocation();
            if (location == null)        // can't find the data record, fatal error
            {
                if (locking)
                    idxWriteUnlockAll();
                warning("BTreeIndexedFile.bTree_rewrite", "invalid key, random record missing");
                return -23;
            }
            if (locking)
                if (!dataLock(location))
                {
                    idxWriteUnlockAll();
                    return getPriorError();
                }
            tempBytes = keyBTree[0].getCurrentData();
            if (tempBytes == null)        // can't find the data record, fatal error
            {
                if (locking)
                {
                    dataUnlock(location);
                    idxWriteUnlockAll();
                }
                warning("BTreeIndexedFile.bTree_rewrite", "invalid key, random record missing");
                return -23;
            }
        }
        // get keys and check for duplicates of new keys
        Variable[] tempKey = new Variable[numberOfKeys];
        boolean[] notSame = new boolean[numberOfKeys];
        boolean duplicate = false;
        int count;
        // Every key is checked here before the next loop changes any tree, so a refused rewrite
        // leaves the index as it was.
        for (count=0 ; count<numberOfKeys ; count++)
        {
            Variable myKey = keyArray[count];
            tempKey[count] = getKeyFromBytes(count, tempBytes);
            // A non-zero compare marks a key whose value this rewrite changes.
            boolean areNotIdentical = tempKey[count].compare(myKey, true) != 0;
            if (areNotIdentical)
            {
                if (count == 0) // primary key
                {
                    if (locking)
                    {
                        dataUnlock(location);
                        idxWriteUnlockAll();
                    }
                    warning("BTreeIndexedFile.bTree_rewrite", "duplicate primary key");
                    return -22;
                }
                // A changed secondary key that already exists in its tree is allowed with -2 when
                // the key allows duplicates, otherwise refused with -22.
                notSame[count] = true;
                if (keyBTree[count].findKey(myKey))
                {
                    if (keyDuplicates[count])
                    {
                        // ok, continue
                        setIOStatus(-2);
                        duplicate = true;
                    }
                    else
                    {
                        if (locking)
                        {
                            dataUnlock(location);
                            idxWriteUnlockAll();
                        }
                        warning("BTreeIndexedFile.bTree_rewrite", "duplicate primary key");
                        return -22;
                    }
                }
            }
        }
        // replace changed keys
        for (count=0 ; count<numberOfKeys ; count++)
        {
            Variable myKey = keyArray[count];
            // Only changed keys move: the old entry for this location is removed, the new value is
            // inserted for the same location, and the root is re-read for the header.
            if (notSame[count])
            {
                // remove prior
                int returnCode = keyBTree[count].deleteKey(tempKey[count], location);
                if (returnCode != 0)
                {
                    if (locking)
                    {
                        dataUnlock(location);
                        idxWriteUnlockAll();
                    }
                    return returnCode;
                }
                // insert new
                returnCode = keyBTree[count].insertKey(myKey, location);
                if (returnCode != 0)
                {
                    if (locking)
                    {
                        dataUnlock(location);
                        idxWriteUnlockAll();
                    }
                    return returnCode;
                }
                keyStartLocation[count] = keyBTree[count].getRootLocation();
            }
        }
        int result = file_removeData(location);  // mark as free, subsequent re-insert can re-use
        if (result != 0)
        {
            if (locking)
            {
                dataUnlock(location);
                idxWriteUnlockAll();
            }
            return result;
        }
        // The new length is worked out and clamped exactly as in bTree_insert.
        int i;
        if (dependingOn != null)
        {
            i = dependingOn.toInt();
        }
        else
            i = fromVar.length();
        if (i > maximum)
            i = maximum;
        else if (i < minimum)
            i = minimum;
        Object prevLocation = location;
        // The data may come back at another location; prevLocation keeps the old one for unlocking
        // and for repointing the keys.
        location = file_addData(fromVar.getMemory().getBytes(fromVar.getAddress(), i), 0, i);
        if (location == null)
        {
            if (locking)
            {
                dataUnlock(prevLocation);
                idxWriteUnlockAll();
            }
            warning("BTreeIndexedFile.bTree_rewrite", "internal error");
            return -30;
        }
        if (locking)
        {
            if (!dataLock(location))
            {
                dataUnlock(prevLocation);
                idxWriteUnlockAll();
                if (dataLockRecord.isStatusRejectedNoErrors())
                    setIOStatus(-99);
                else if (dataLockRecord.isStatusTooMany())
                    setIOStatus(54);
                else
                    setIOStatus(-96);      
                warning("BTreeIndexedFile.bTree_rewrite", "record lock error");
                return getPriorError();
            }
            // When the location changed, the lock on the old one is dropped, so only the new
            // record stays locked.
            if (!location.equals(prevLocation))
            {
                // unlock any prior position
                dataUnlock(prevLocation);
            }
            // The record lock clears the status, so the duplicate-key warning is set again.
            if (duplicate)
                setIOStatus(-2);
        }
        for (count=0 ; count<numberOfKeys ; count++)
        {
            Variable myKey = keyArray[count];
            // Every key, changed or not, has its entry moved from prevLocation to the new
            // location.
            int returnCode = keyBTree[count].setDataForKey(myKey, prevLocation, location);
            if (returnCode != 0)
            {
                if (locking)
                {
                    if (!lockingSingle())
                    if ((mode & 0x1000000) == 0)
                        dataUnlock(location);
                    idxWriteUnlockAll();
                }
                return returnCode;
            }
        }
        if (readOnlyCaching)
        {
            file_setHeaderInformation();
            file_flushCache();
        }
        if (locking)
        {
            // As in bTree_insert, the data lock is kept in single-lock mode or when the 0x1000000
            // bit is set.
            if (!lockingSingle())
            if ((mode & 0x1000000) == 0)
                dataUnlock(location);
            idxWriteUnlockAll();
        }
        return 0;
    }
    
    /**
     * These state queries, down to idx_deleteFile, pass straight through to the subclass's file_
     * methods.
     */
    boolean idx_isOpen()
    {
        return file_isOpen();
    }
    
    boolean idx_isInput()
    {
        return file_isInput();
    }
    
    boolean idx_isOutput()
    {
        return file_isOutput();
    }

    boolean idx_isIO()
    {
        return file_isIO();
    }
    
    boolean idx_isExtend()
    {
        return file_isExtend();
    }
    
    boolean idx_isWritable()
    {
        return file_isWritable();
    }
    
    boolean idx_isReadable()
    {
        return file_isReadable();
    }
    
    boolean idx_isNewFile()
    {
        return file_isNewFile();
    }
    
    boolean idx_deleteFile()
    {
        return file_deleteFile();
    }
    
    // higher values are a subset of lower values, 0 for data area
    protected void resetInformation(int val)
    {
        // Slot 0 resets the file and re-reads the header. Slot n refreshes tree n-1 from its
        // stored root and returns it to its saved position, so slot 2 refreshes the first
        // secondary key. Slots outside the tree range, or a call before the trees exist, do
        // nothing.
        if (val == 0)
        {
            file_reset();
            file_getHeaderInformation();
            return;
        }
        val--;
        if (keyBTree != null)
        if (val >= 0 && val < keyBTree.length)
        {
            keyBTree[val].updateRootLocation(keyStartLocation[val]);
            keyBTree[val].restoreCurrentLocation();
        }
    }
    
    // higher values are a subset of lower values
    protected boolean idxReadLock(int val)
    {
        // Takes the header slot 1 first and then slot val+1, so idxReadLock(1) holds slots 1 and
        // 2, the primary key. After each grant that reports a change, the matching cached state is
        // reloaded; a failure on the second slot releases the first. Failures set -99, 54 or -95.
        if (!idxLockRecord.blockingReadLock(1))
        {
            if (idxLockRecord.isStatusRejectedNoErrors())
                setIOStatus(-99);
            else if (idxLockRecord.isStatusTooMany())
                setIOStatus(54);
            else
                setIOStatus(-95);      
            warning("BTreeIndexedFile.idxReadLock", "record lock error");
            return false;
        }
        // if we don't reset at this level, nothing will ever get locked correctly
        if (idxLockRecord.isStatusRecordChanged())
            resetInformation(0);
        // With val 0 only the header slot is locked.
        if (val == 0)
            return true;
        // val set to 1 for primary, 2 for primary and 1st secondary, etc.
        if (!idxLockRecord.blockingReadLock(val+1))
        {
            if (idxLockRecord.isStatusRejectedNoErrors())
                setIOStatus(-99);
            else if (idxLockRecord.isStatusTooMany())
                setIOStatus(54);
            else
                setIOStatus(-95);      
            idxLockRecord.readUnlock(1);
            warning("BTreeIndexedFile.idxReadLock", "record lock error");
            return false;
        }
        if (idxLockRecord.isStatusRecordChanged())
            resetInformation(val);
        return true;
    }
    
    // higher values are a subset of lower values, no need to do the same as a check             
    protected boolean idxReadUnlock(int val)
    {
        // Releases in the reverse order of idxReadLock: slot val+1 first, then slot 1 unless val
        // is 0.
        idxLockRecord.readUnlock(val+1);
        if (val != 0)
            idxLockRecord.readUnlock(1);
        return true;
    }
    
    protected boolean idxReadLockAll()
    {
        return idxReadLockAll(false);
    }

    // higher values are a superset of lower values
    protected boolean idxReadLockAll(boolean disallowReset)
    {
        // Locks slot 1 and then slots 2 to numberOfKeys+1 in ascending order; with three keys that
        // is slots 1, 2, 3 and 4. A rejection here reports -93 rather than -99.
        if (!idxLockRecord.blockingReadLock(1))
        {
            if (idxLockRecord.isStatusRejectedNoErrors())
                setIOStatus(-93);        // simulate 93
            else if (idxLockRecord.isStatusTooMany())
                setIOStatus(54);
            else
                setIOStatus(-95);      
            warning("BTreeIndexedFile.idxReadLockAll", "record lock error");
            return false;
        }
        // if we don't reset at this level, nothing will ever get locked correctly
        if (!disallowReset)
        if (idxLockRecord.isStatusRecordChanged())
            resetInformation(0);
        // 0 offset is data record
        // 1 offset is primary key
        // 2 offset is 1st secondary key, etc
        for (int i=1 ; i<=numberOfKeys ; i++)
        {
            if (!idxLockRecord.blockingReadLock(i+1))
            {
                if (idxLockRecord.isStatusRejectedNoErrors())
                    setIOStatus(-93);        // simulate 93
                else if (idxLockRecord.isStatusTooMany())
                    setIOStatus(54);
                else
                    setIOStatus(-95);      
                // A failure on slot i+1 releases the slots already granted, i down to 2, and then
                // slot 1.
                for (int j=i ; j>1 ; j--)
                    idxLockRecord.readUnlock(j);
                idxLockRecord.readUnlock(1);
                warning("BTreeIndexedFile.idxReadLockAll", "record lock error");
                return false;
            }
            if (!disallowReset)
            if (idxLockRecord.isStatusRecordChanged())
                resetInformation(i);
        }
        return true;
    }
    
    // higher values are a superset of lower values             
    protected boolean idxReadUnlockAll()
    {
        // Releases from the highest key slot down to 2, then slot 1, the reverse of
        // idxReadLockAll.
        for (int i=numberOfKeys ; i>0 ; i--)
            idxLockRecord.readUnlock(i+1);
        idxLockRecord.readUnlock(1);
        return true;
    }
    
    // higher values are a subset of lower values
    protected boolean idxWriteLock(int val)
    {
        // Same slot scheme as idxReadLock but with write locks; failures report -96 in place of
        // -95.
        if (!idxLockRecord.blockingWriteLock(1))
        {
            if (idxLockRecord.isStatusRejectedNoErrors())
                setIOStatus(-99);
            else if (idxLockRecord.isStatusTooMany())
                setIOStatus(54);
            else
                setIOStatus(-96);      
            warning("BTreeIndexedFile.idxWriteLock", "record lock error");
            return false;
        }
        // if we don't reset at this level, nothing will ever get locked correctly
        if (idxLockRecord.isStatusRecordChanged())
            resetInformation(0);
        if (val == 0)
            return true;
        // val set to 1 for primary, 2 for primary and 1st secondary, etc.
        if (!idxLockRecord.blockingWriteLock(val+1))
        {
            if (idxLockRecord.isStatusRejectedNoErrors())
                setIOStatus(-99);
            else if (idxLockRecord.isStatusTooMany())
                setIOStatus(54);
            else
                setIOStatus(-96);      
            idxLockRecord.writeUnlock(1);
            warning("BTreeIndexedFile.idxWriteLock", "record lock error");
            return false;
        }
        if (idxLockRecord.isStatusRecordChanged())
            resetInformation(val);
        return true;
    }
    
    // higher values are a subset of lower values, no need to do the same as a check             
    protected boolean idxWriteUnlock(int val)
    {
        // Releases in the reverse order of idxWriteLock.
        idxLockRecord.writeUnlock(val+1);
        if (val != 0)
            idxLockRecord.writeUnlock(1);
        return true;
    }
    
    // valid for both add and rewrite
    protected boolean idxWriteLockAll()
    {
        return idxWriteLockAll(false);
    }

    // valid for both add and rewrite
    protected boolean idxWriteLockAll(boolean disallowReset)
    {
        // Write form of idxReadLockAll with the same slot order and release on failure; a
        // rejection reports -99 and other failures -96.
        if (!idxLockRecord.blockingWriteLock(1))
        {
            if (idxLockRecord.isStatusRejectedNoErrors())
                setIOStatus(-99);
            else if (idxLockRecord.isStatusTooMany())
                setIOStatus(54);
            else
                setIOStatus(-96);      
            warning("BTreeIndexedFile.idxWriteLockAll", "record lock error");
            return false;
        }
        if (!disallowReset)
        if (idxLockRecord.isStatusRecordChanged())
            resetInformation(0);
        // 0 offset is data record
        // 1 offset is primary key
        // 2 offset is 1st secondary key, etc
        for (int i=1 ; i<=numberOfKeys ; i++)
        {
            if (!idxLockRecord.blockingWriteLock(i+1))
            {
                if (idxLockRecord.isStatusRejectedNoErrors())
                    setIOStatus(-99);
                else if (idxLockRecord.isStatusTooMany())
                    setIOStatus(54);
                else
                    setIOStatus(-96);      
                for (int j=i ; j>1 ; j--)
                    idxLockRecord.writeUnlock(j);
                idxLockRecord.writeUnlock(1);
                warning("BTreeIndexedFile.idxWriteLockAll", "record lock error");
                return false;
            }
            if (!disallowReset)
            if (idxLockRecord.isStatusRecordChanged())
                resetInformation(i);
        }
        return true;
    }
    
    // higher values are a superset of lower values             
    protected boolean idxWriteUnlockAll()
    {
        // 0 offset is data record
        // 1 offset is primary key
        // 2 offset is 1st secondary key, etc
        for (int i=numberOfKeys ; i>0 ; i--)
            idxLockRecord.writeUnlock(i+1);
        idxLockRecord.writeUnlock(1);
        return true;
    }
    
    /**
     * Locks one data location through the subclass. Success sets the status to 0, wiping any
     * earlier warning; failure maps the data lock record's state to -99, 54 or -96.
     */
    protected boolean dataLock(Object val)
    {
        boolean flag = file_dataLock(val);
        if (!flag)
        {
            if (dataLockRecord.isStatusRejectedNoErrors())
                setIOStatus(-99);
            else if (dataLockRecord.isStatusTooMany())
                setIOStatus(54);
            else
                setIOStatus(-96);      
            warning("BTreeIndexedFile.dataLock", "record lock error");
        }
        else
            setIOStatus(0);
        return flag;
    }
    
    protected boolean dataUnlock(Object val)
    {
        return file_dataUnlock(val);
    }
    
    protected int idx_mapStatusCode(int code)
    {
        return file_mapStatusCode(code);
    }
    
    /**
     * Storage primitives each subclass provides; data locations are opaque objects that the trees
     * store and that the add, remove, lock and unlock primitives accept.
     */
    abstract boolean file_init(String filename);
    abstract boolean file_setFilename(String filename);
    abstract int file_open(int mode);
    abstract int file_close(int mode);
    abstract int file_close();
    abstract boolean file_getHeaderInformation();
    abstract int file_setHeaderInformation();
    abstract BTreeHandler file_getBTreeHandler();
    abstract Object file_addData(byte[] data);
    /**
     * Callers treat a null result as a failed add and return -30.
     */
    abstract Object file_addData(byte[] data, int offset, int len);
    abstract int file_removeData(Object val);
    abstract boolean file_isOpen();
    abstract boolean file_isInput();
    abstract boolean file_isOutput();
    abstract boolean file_isIO();
    abstract boolean file_isExtend();
    abstract boolean file_isWritable();
    abstract boolean file_isReadable();
    abstract boolean file_isNewFile();
    abstract void file_flushCache();
    abstract void file_reset();
    abstract boolean file_dataLock(Object val);
    abstract boolean file_dataUnlock(Object val);
    abstract boolean file_deleteFile();
    abstract int file_mapStatusCode(int code);
}
