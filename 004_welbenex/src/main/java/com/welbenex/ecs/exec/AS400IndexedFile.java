/*
 * Implements the IndexedFile record operations on top of an AS400Connect object, turning open,
 * start, read, write, rewrite, delete and transaction requests into its i_ calls. After every
 * native call getErrno() is checked, and a nonzero error number is stored as the status -errno -
 * 80000, which idx_mapStatusCode later turns into a file status through mapStatusTable. init must
 * create the connection first. idx_init then builds three comma-separated parameter strings and
 * the tempRecord buffer, which idx_open and every record method rely on. Two position flags stop
 * sequential reads at either end of the data.
 */
package com.welbenex.ecs.exec;

public class AS400IndexedFile extends IndexedFile {

   private static final boolean debugMode = false;

   public static final void debug(String text) {
      System.out.println("AS400IndexedFile: " + text);
   }

   // Maps native error numbers 1..19 to file status values (negated on use)
   private static final int[] mapStatusTable = { 
      0,          //  0
      30,         //  1
      39,         //  2
      94,         //  3
      48,         //  4
      99,         //  5
      98,         //  6
      22,         //  7
      23,         //  8
      0,          //  9
      24,         // 10
      93,         // 11
      44,         // 12
      0,          // 13
      30,         // 14
      35,         // 15 - file missing
      37,         // 16
      30,         // 17
      54,         // 18
      30,         // 19
   };

   /**
    * Stays null when the AS400Connect constructor in init throws; the idx_ methods that call it
    * check for that first and set status -90 instead.
    */
   protected AS400Connect file = null;
   /**
    * Handle returned by i_open; null until an open succeeds and again after idx_close, and passed
    * to each record and transaction call.
    */
   protected AS400Connect.IFilePtr fileHandle = null;

   /**
    * Holds the name the underlying file has now: set on the first idx_setFilename call and
    * replaced only after a rename succeeds.
    */
   protected String oldFilename = null;    // used to test for renames

   /**
    * Built by initPhysicalParams as block size, two zeros, compression and encryption flag; passed
    * only to i_make when a file is created.
    */
   protected String physical_params = null;
   /**
    * Built by initLogicalParams as maximum, minimum and key count; passed to i_make and i_open,
    * and compared by checkLogicalParams with the header of an existing file.
    */
   protected String logical_params = null;
   /**
    * Built by initKeyParams: for each key a segment count, a duplicates flag, then one
    * length/offset pair per segment.
    */
   protected String key_params = null;

   /**
    * True only when idx_open had to create the file, false when an existing file was opened.
    */
   protected boolean isNewFile = false;
   /**
    * Set from the open mode in idx_open: bit 1 readable, bit 2 writable, bit 4 extend.
    */
   protected boolean readable = false;
   protected boolean writable = false;
   protected boolean extend = false;
   protected boolean isOpen = false;

   /**
    * Set when a backward sequential read reaches the end of the data; the next backward read then
    * fails with -46 without calling the connection.
    */
   protected boolean isAtBeginningOfFile = false;
   /**
    * The same for forward reads; start, open, rewrite, delete and every sequential read attempt
    * clear both flags.
    */
   protected boolean isAtEndOfFile = false;


   /**
    * Scratch record of maximum bytes, allocated in idx_init; reads land here before being copied
    * out, and writes and rewrites stage the record here, so it holds the last record transferred.
    */
   private byte[] tempRecord;

   private void initPhysicalParams() {
      physical_params = "";

      int blockSize = 0;
      // A block size is used only when it is larger than one record. With isRecords it is blockTo
      // records of maximum bytes; otherwise it is blockTo bytes. For example, blockTo 4 with
      // isRecords and maximum 100 gives 400, while blockTo 50 bytes with maximum 100 gives 0.
      if (blockTo > 0) {
         if (isRecords == true) {
            if (blockTo * maximum > maximum) {
               blockSize = blockTo * maximum;
            }
         }
         else {
            if (blockTo > maximum) {
               blockSize = blockTo;
            }
         }
      }
      if (blockSize > 0) {
         physical_params += String.valueOf(blockSize) + ", 0, 0, ";
      }
      else {
         physical_params += String.valueOf(0) + ", 0, 0, ";
      }

      int compressionFactor = dataCompression;
      try {
         // When the COMPRESS_FACTOR global parameter is set, it overrides dataCompression; a value
         // that fails to parse is ignored and the declared value stays.
         String compressFactorString = RuntimeEnvironment.getGlobalParameter("COMPRESS_FACTOR");
         if (compressFactorString != null) {
            compressionFactor = Integer.valueOf(compressFactorString);
         }
      }
      catch (Throwable t) {
      }

      // Encryption is written as 1 or 0, so block size 400 with compression 3 and no encryption
      // gives "400, 0, 0, 3, 0".
      physical_params += "" + compressionFactor + ", "  + (dataEncryption ? 1 : 0);

   }

   private void initLogicalParams() {
      logical_params = "";
      // Record sizes that are zero or negative are written as 1. For example, maximum 100, minimum
      // 0 and two keys give "100, 1, 2".
      if (maximum > 0) {
         logical_params += String.valueOf(maximum)+ ", ";
      }
      else {
         logical_params += String.valueOf(1)+ ", ";
      }
      if (minimum > 0) {
         logical_params += String.valueOf(minimum) + ", ";
      }
      else {
         logical_params += String.valueOf(1) + ", ";
      }

      // Number of keys
      logical_params += String.valueOf(numberOfKeys);

   }

   private void initKeyParams() {

      key_params = "";
      // Segment offsets are written relative to the start of the master record, taken from each
      // segment variable's address.
      int masterRecordAddress = masterRecord.getAddress();

      // Example: key 0 is a single 8-byte key at offset 0 without duplicates; key 1 allows
      // duplicates and has segments of 4 bytes at 10 and 6 bytes at 20. The result is "1, 0, 8, 0,
      // 2, 1, 4, 10, 6, 20".
      for (int i = 0; i < numberOfKeys; i++) {

         int numSegments = 1;
         Variable[] list = null;
         Variable v = keyArray[i];
         // A VariableList key is split into its member variables as segments. Any other key has
         // one segment and uses keyLength and keyOffsets.
         if (v instanceof VariableList) {
            list = ((VariableList)v).getList();
            numSegments = list.length;
         }

         key_params += String.valueOf(numSegments) + ", ";

         // key duplicates
         if (keyDuplicates[i] == true) {
            key_params += "1, ";
         }
         else {
            key_params += "0, ";
         }

         if (list == null) {
            key_params += String.valueOf(keyLength[i]) + ", " + String.valueOf(keyOffsets[i]);
         }
         else {
            // One length/offset pair per key segment
            for (int j = 0; j < numSegments; j++) {

               if (list != null) {
                  v = list[j];
               }
               key_params += String.valueOf(v.length()) + ", " + String.valueOf(v.getAddress() - masterRecordAddress);

               // Separator between segments
               if (j < (numSegments - 1)) {
                  key_params += ", ";
               }
            }
         }

         // Separator between keys
         if (i < (numberOfKeys - 1)) {
            key_params += ", ";
         }
      }
   }


   //****************************************  
   // Returns false when the connection cannot be created,
   // otherwise the result of the superclass initialization.
   @Override
   public boolean init(boolean remote, String site, int port, String filename, int numberOfKeys,
            Variable[] keyArray, boolean[] keyDuplicates,
            boolean optional, int reserve, Variable fileStatus, int accessMode, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo,
            Variable dependingOn, int newModes, int keyCompression, int dataCompression, int idxFormat, boolean dataEncryption)
   {
      // Just do this up front, no need to even call the super class to fail.
      try {
         // Creating the connection is the only step done before super.init. If it throws, init
         // returns false without running the superclass setup, and file stays null.
         file = new AS400Connect(context);
      }
      catch (Throwable t) {
         return false;
      }

      return super.init(remote, site, port, filename, numberOfKeys, keyArray, keyDuplicates,
            optional, reserve, fileStatus, accessMode, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn,
            newModes, keyCompression, dataCompression, idxFormat, dataEncryption);
   }


   @Override
   boolean idx_init() {      
      if (file == null) {
         setIOStatus(-90);      
         return false;
      }

      setIsAtEndOfFile(false);
      setIsAtBeginningOfFile(false);

      // The first call only records the name; a later call with a different name renames the file.
      idx_setFilename(filename);

      initPhysicalParams();
      initLogicalParams();
      initKeyParams();

      // The buffer must exist before any read, write or rewrite. Its size, maximum, is also the
      // buffer length passed to the connection.
      tempRecord = new byte[maximum];
      int result = file.i_init(masterRecord, keyArray, keyLength, keyDuplicates, numberOfKeys);
      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
      }
      getPriorError();
      // A zero result from i_init means failure; by then any errno has already been encoded into
      // the status.
      if (result == 0) return false;
      return true;
   }   

   /* Remembers the first filename; renames the underlying file
    * when the filename changes afterwards.
    */
   @Override
   boolean idx_setFilename(String filename) {
      if (file == null) return false;
      if (oldFilename == null) {
         oldFilename = filename;
      }
      else if (!oldFilename.equals(filename)) {
         // Only do this if the name has changed
         int result = file.i_rename(oldFilename, filename);
         int errno = file.getErrno();
         if (errno != 0) {
            setIOStatus(-errno - 80000);
         }
         getPriorError();
         if (result == 0) return false;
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

   @Override
   boolean idx_flushCache() {
      if (file == null) {
         setIOStatus(-90);      
         return true;
      }
      // Calls i_sync with argument 1. The method returns true even when the sync fails or the
      // connection is missing, so errors show only in the status.
      file.i_sync(1);

      int errno = file.getErrno();
      if (errno != 0) setIOStatus(-errno - 80000);  
      getPriorError();
      return true;
   }   

   @Override
   int idx_mapStatusCode(int status) {
      // Values at or below -80000 carry a native error number. For example, errno 15 is stored as
      // -80015, which gives newStatus 15 and maps to -35 through the table. Numbers 1 to 19 use
      // mapStatusTable, 100 maps to 0, 101 maps to -2, and every other number becomes -30.
      // Statuses above -80000 pass through unchanged.
      if (status <= -80000) {
         int newStatus = -status - 80000;
         if (newStatus == 0) {
            return newStatus;
         }
         if ((newStatus > 0) && (newStatus < 20)) {
            newStatus = -mapStatusTable[newStatus];
            return newStatus;
         }
         if (newStatus == 100) {
            return 0;
         }
         if (newStatus == 101) {
            return -2;
         }

         // Return some kind of permanent error
         status=-30;
      }

      return status;
   }


   private int mapOpenMode(int mode) {

      // Mode 0 passes through. Otherwise the low three bits are remapped: 1 to 0, 2 to 1, 3 to 2,
      // and any value with bit 4 set to 3. So mode 3 gives 2, and low bits of 0 give 0.
      if (mode == 0) return mode;

      int aMode = 0;

      // 1st, adjust the first 3
      int openMode = mode & 0x07;

      if (openMode == 3) {
         aMode = 2;
      }
      else if (openMode == 1) {
         aMode = 0;
      }
      else if (openMode == 2) {
         aMode = 1;
      }

      if ((openMode & 4) == 4) {
         aMode = 3;
      }

      // The extra flags are added only when bit 0x80000 or bit 0x20000 of mode is set.
      if ((mode & 0xa0000) != 0) {
         if ((mode & 0x40000) == 0x40000) {
            aMode |= 0x200;
         }
         else  if ((mode & 0x80000) == 0x80000) {
            aMode |= 0x100;
         }

         if ((mode & 0x8000) == 0x8000) {
            aMode |= 0x600;
         }

         // R/W sharing-mode
         if (lockingMultiple()) {
            aMode |= 0x10;
         }

         if ((mode & 0x8000000) == 0x8000000) {
            aMode |= 0x4000;
         }
      }
      return aMode;
   }


   private int mapStartMode(int mode) {

      // Start modes 0, 1 and 2 keep their value, -2 becomes 3 and -1 becomes 4; any other value
      // passes through unchanged.
      if (mode == 0) return 0;
      if (mode == 1) return 1;
      if (mode == 2) return 2;
      if (mode == -2) return 3;
      if (mode == -1) return 4;
      return mode;
   }

   private boolean checkLogicalParams(String text) {
      if (text == null) return false;

      // Trailing characters below space are stripped before the text is split at its commas.
      int len = text.length();
      while (len > 0) {
         if (text.charAt(len-1) < ' ') {
            len--;
         }
         else break;
      }
      if (len > 0) text = text.substring(0, len);

      // Parse "maximum, minimum, numberOfKeys" and compare with this file's definition
      int max = 0;
      int min = 0;
      int numKeys = 0;
      // A field that fails to parse stays 0, so it matches only when the definition value is also
      // 0. For example, header "100, 20, 2" matches maximum 100, minimum 20 and two keys.
      int index = text.indexOf(',');
      try {
         max = Integer.valueOf(text.substring(0, index));
      }
      catch (Exception e) {
      }
      // Returns false at the first field that differs, so later fields are not parsed after a
      // mismatch.
      if (max != maximum) return false;
      try {
         text = text.substring(index+1).trim();
      }
      catch (Exception e) {
         return false;
      }
      index = text.indexOf(',');
      try {
         min = Integer.valueOf(text.substring(0, index));
      }
      catch (Exception e) {
      }
      if (min != minimum) return false;
      try {
         text = text.substring(index+1).trim();
      }
      catch (Exception e) {
         return false;
      }
      try {
         numKeys = Integer.valueOf(text);
      }
      catch (Exception e) {
      }
      if (numKeys != numberOfKeys) return false;
      return true;
   }

   private boolean checkHeaderInformation() {
      if (file == null) {
         setIOStatus(-90);      
         return false;
      }
      StringBuffer buf = new StringBuffer();
      // Fetches info text for the open handle into buf, passing -1. A zero result fails before any
      // comparison; otherwise the text is checked against this file's definition.
      int result = file.i_info(fileHandle, -1,  buf);
      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
      }
      getPriorError();
      if (result == 0) return false;

      String text = buf.toString();

      return checkLogicalParams(text);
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

   private boolean idx_create() {

      if (file == null) {
         setIOStatus(-90);      
         return false;
      }
      // Creates the file from the three parameter strings, so idx_init must have run first. On
      // success the position is marked at the beginning.
      int result = file.i_make(filename, "Elastic COBOL", physical_params, logical_params, key_params, ""); 
      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
      }
      getPriorError();
      if (result == 0) {
         return false;
      }
      setIsAtBeginningOfFile(true);
      return true;
   }

   @Override
   boolean idx_open(int mode) {

      if (file == null) {
         setIOStatus(-90);      
         return false;
      }

      int returnCode = 0;
      int errno = 0;

      // Mode bits: 1 read, 2 write, 4 extend, 8 optional. The whole mode is also converted by
      // mapOpenMode for the connection.
      writable = ((mode & 2) != 0);
      readable = ((mode & 1) != 0);
      extend =   ((mode & 4) != 0);
      boolean optional = ((mode & 8) != 0);

      //
      // Logic to determine create
      //

      boolean shouldAlwaysCreate = !readable && writable && !extend;
      // shouldAlwaysCreate holds only for output without extend. That case skips the open attempt
      // and always creates the file.
      boolean optionalIsMissing = false;
      boolean fileIsMissing = false;
      int aMode = mapOpenMode(mode);

      if (!shouldAlwaysCreate) {

         //
         // Try to open an existing file
         //

         for (int i = 0; i < 3; i++) {
            // Up to three attempts are made. Another attempt follows only while no handle comes
            // back and the prior error is -93, which errno 11 yields through the table.
            fileHandle = file.i_open(filename, aMode, logical_params);
            errno = file.getErrno();
            if (errno != 0) {
               setIOStatus(-errno - 80000);
            }
            returnCode = getPriorError();
            if (fileHandle != null || returnCode != -93) break;
         }
         if (fileHandle != null) {
            // An existing file whose header does not match maximum, minimum and key count makes
            // the open fail.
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
         // Only errno 15 leads on to creation. Any other failure returns false with the encoded
         // status already set.
         if (errno != 15) {
            return false;
         }
         fileIsMissing = true;
         // In this branch the mode is never output-only, so a missing non-optional file always
         // fails with -35 here, while an optional one goes on to be created.
         if (!optional) {
            if (!writable || readable || extend) {
               setIOStatus(-35);
               return false;
            }
         }
         else {
            optionalIsMissing = true;
         }
      }

      //
      // Logic to Create
      //

      setIOStatus(0);
      // A create failure is final in output-only mode, and for any prior error other than -93.
      // With -93 the code waits 100 ms and still tries to open the file.
      if (!idx_create()) {
         returnCode = getPriorError();
         if (shouldAlwaysCreate == true || returnCode != -93) return false;
         // wait a moment, then attempt to open
         try {
            Thread.sleep(100);
         }
         catch (Throwable t) {
         }
      }

      // Now try to open the file
      fileHandle = file.i_open(filename, aMode, logical_params);
      errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
      }
      returnCode = getPriorError();
      // If no handle comes back after creation, the open fails with the status encoded from
      // i_open.
      if (fileHandle == null) {
         return false;
      }

      isNewFile = true;
      isOpen = true;
      setIsAtEndOfFile(false);
      setIsAtBeginningOfFile(false);

      // Determine if we had to create the file
      if (optionalIsMissing) {
         // An optional file that was missing and has been created is reported with status -5.
         setIOStatus(-5);
      }
      else if (fileIsMissing) {
         setIOStatus(-8);
      }
      return true;
   }   

   @Override
   boolean idx_close(int mode) {
      if (file == null) {
         setIOStatus(-90);      
         return false;
      }
      int result = file.i_close(fileHandle);
      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
      }
      getPriorError();
      // When i_close fails, fileHandle and isOpen keep their values.
      if (result == 0) return false;
      isOpen = false;
      fileHandle = null;
      return true;
   }   

   @Override
   boolean idx_start(int mode, Variable currentKey) {

      if (file == null) {
         setIOStatus(-90);      
         return false;
      }

      // A key that findKeyOffset cannot place fails with -23 without calling the connection; the
      // result comes from isInvalidKey.
      int keyOffset = findKeyOffset(currentKey);
      if (keyOffset < 0) {
         fileMarkerKeyOffset = -1;
         int returnCode = -23;
         setIOStatus(-23);
         return isInvalidKey(returnCode);
      }

      int aMode = mapStartMode(mode);

      // The whole master record, including the current key value, is flushed and sent along with
      // the key's offset and length.
      masterRecord.flushToMemory();
      int result = file.i_start(fileHandle, masterRecord.getMemory().getBytes(masterRecord.getAddress(), masterRecord.length()), 0, masterRecord.length(), keyOffset, currentKey.length(), aMode);
      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
      }
      int returnCode = getPriorError();
      if (result == 0) {
         fileMarkerKeyOffset = -1;
         return isInvalidKey(returnCode);
      }
      // Success clears the position flags, remembers the key in fileMarkerKeyOffset and returns
      // false, which means no invalid-key condition.
      lastWasAStart = true;
      setIsAtEndOfFile(false);
      setIsAtBeginningOfFile(false);
      fileMarkerKeyOffset = keyOffset;
      lastAccessError = 0;
      return false;
   }

   @Override
   int idx_readData(Variable keyIs, int keyOffset, byte[] bytes, int mode, double timeout) {

      if (file == null) {
         setIOStatus(-90);      
         return 0;
      }

      int length = 0;

      // Locking applies under automatic locking unless bit 0x400000 is set, or under manual
      // locking when bit 0x1000000 is set. F_NO_LOCK is set to -1 only when locking applies and
      // bit 0x200000 is also set; otherwise it is reset to 0 for this call.
      boolean locking = ((lockingAutomatic() && (mode & 0x400000) == 0) ||
            (lockingManual() && (mode & 0x1000000) != 0));
      boolean withNoLock = ((mode & 0x200000) != 0);

      if (locking && withNoLock) {
         file.setF_NO_LOCK(-1);
      }
      else {
         file.setF_NO_LOCK(0);
      }

      // A seqDirection of 0 or more reads forward with i_next, and a negative one reads backward
      // with i_previous. Non-sequential reads use i_read with the given key offset.
      if (isSequential()) {
         // perform sequential read
         if (seqDirection >= 0) {
            // Reading forwards
            if (isAtEndOfFile()) {
               lastWasARead = false;
               lastAccessError = 0;
               int returnCode = -46;
               setIOStatus(-46);
               readDataResult = isInvalidKey(returnCode);
               return 0;
            }
            masterRecord.flushToMemory();
            // The current master record is copied into tempRecord before each call, so the buffer
            // handed to the connection starts with the record's present contents.
            masterRecord.getMemory().copy(masterRecord.getAddress(), tempRecord, 0, masterRecord.length());
            length = file.i_next(fileHandle, tempRecord, 0, tempRecord.length);
         }
         else {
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
      }
      else {
         masterRecord.flushToMemory();
         masterRecord.getMemory().copy(masterRecord.getAddress(), tempRecord, 0, masterRecord.length());
         length = file.i_read(fileHandle, tempRecord, 0, tempRecord.length, keyOffset);
      }
      // Every sequential read attempt clears both end flags before the result is examined; the
      // end-of-data branch below sets one of them again.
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
         // During a sequential read, errno 8 means end of data. The flag for the current direction
         // is set, the status becomes -10 and readDataResult is true, so the next read in that
         // direction fails with -46.
         if ((errno == 8) && (isSequential())) {
            // end of file
            lastAccessError = 0;
            lastWasARead = true;
            lastWasAStart = false;
            if (seqDirection >= 0) setIsAtEndOfFile(true);
            else setIsAtBeginningOfFile(true);
            setIOStatus(-10);
            readDataResult = true;
            return 0;
         }
         else if (errno == 9) {
            // errno 9 gives -46 for sequential reads and -23 for random reads.
            if (isSequential()) {
               lastWasARead = false;
               lastAccessError = 0;
               returnCode = -46;
               setIOStatus(-46);
               readDataResult = isInvalidKey(returnCode);
               return 0;
            }
            else {
               setIOStatus(-23);
               readDataResult = true;
               return 0;
            }
         }
         else {
            // A real error
            fileMarkerKeyOffset = -1;
            // The encoded native status stays in place, and the invalid-key decision is left to
            // isInvalidKey.
            readDataResult = isInvalidKey(returnCode);
            return 0;
         }

      }
      fileMarkerKeyOffset = keyOffset;
      lastWasAStart = false;

      // Check for length error
      if (length > maximum) {
         // A record longer than maximum is cut to maximum with status -4, and a record shorter
         // than minimum keeps its length but also gets -4. With minimum 20 and maximum 100, a
         // 120-byte read returns 100 bytes and a 10-byte read returns 10.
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
      if (dependingOn != null) {
         // The actual length is moved into dependingOn before the bytes are copied to the caller's
         // array.
         dependingOn.move(length);
      }
      System.arraycopy(tempRecord, 0, bytes, 0, length);
      readDataResult = false;
      return length;
   }

   @Override
   boolean idx_write(Variable fromVar, int mode, double timeout) {

      if (file == null) {
         setIOStatus(-90);      
         return false;
      }

      boolean locking = ((lockingAutomatic() && ((mode & 0x400000) == 0)) ||
            (lockingManual() && ((mode & 0x1000000) != 0)));
      boolean withNoLock = ((mode & 0x200000) != 0);

      if (locking && withNoLock) {
         file.setF_NO_LOCK(-1);
      }
      else {
         file.setF_NO_LOCK(0);
      }

      int length;
      // The length comes from dependingOn when it is present, otherwise from the variable, and is
      // clamped to minimum..maximum. With minimum 20 and maximum 100, 150 becomes 100 and 10
      // becomes 20.
      if (dependingOn != null) {
         length = dependingOn.toInt();
      }
      else {
         length = fromVar.length();
      }
      if (length > maximum) {
         length = maximum;
      }
      else if (length < minimum) {
         length = minimum;
      }

      fromVar.flushToMemory();
      fromVar.getMemory().copy(fromVar.getAddress(), tempRecord, 0, length);
      // The full tempRecord length is passed as the buffer size, and length as the record size.
      int result = file.i_write(fileHandle, tempRecord, 0, tempRecord.length, length);

      int errno = file.getErrno();
      if (errno != 0) {
         // On a sequential write, errno 7 yields -21 directly. Outside sequential mode it is
         // stored as -80007, which idx_mapStatusCode maps to -22.
         if (errno == 7 && isSequential()) {
            int returnCode = -21;
            setIOStatus(-21);
            return isInvalidKey(returnCode);
         }
         setIOStatus(-errno - 80000);
      }
      int returnCode = getPriorError();
      // Only writes outside sequential mode clear the position flags.
      if (!isSequential()) {
         setIsAtEndOfFile(false);
         setIsAtBeginningOfFile(false);
      }
      if (result == 0) {
         // On failure, lastAccessError is reset only when isOK() is true; the return value comes
         // from isInvalidKey.
         if (isOK()) lastAccessError = 0;
         return isInvalidKey(returnCode);
      }
      lastAccessError = 0;
      return false;
   }

   @Override
   boolean idx_rewrite(Variable fromVar, int mode, double timeout) {

      if (file == null) {
         setIOStatus(-90);      
         return false;
      }

      boolean locking = ((lockingAutomatic() && ((mode & 0x400000) == 0)) ||
            (lockingManual() && ((mode & 0x1000000) != 0)));
      boolean withNoLock = ((mode & 0x200000) != 0);

      if (locking && withNoLock) {
         file.setF_NO_LOCK(-1);
      }
      else {
         file.setF_NO_LOCK(0);
      }

      // In sequential mode the primary key in keyArray[0] must equal the key held in tempRecord,
      // the last record read or written. A different key fails with -22 before anything is sent.
      if (isSequential()) {
         Variable myKey = keyArray[0];

         Variable tempKey = getKeyFromBytes(0, tempRecord);
         if (tempKey != null && 
               tempKey.compare(myKey, true) != 0) {
            lastWasARead = false;
            lastWasAStart = false;
            int returnCode = -22;
            setIOStatus(-22);
            return isInvalidKey(returnCode);
         }
      }

      int length;
      if (dependingOn != null) {
         length = dependingOn.toInt();
      }
      else {
         length = fromVar.length();
      }
      if (length > maximum) {
         length = maximum;
      }
      else if (length < minimum) {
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
      // Rewrite clears the position flags and the last-read and last-start markers whether or not
      // it succeeds.
      setIsAtEndOfFile(false);
      setIsAtBeginningOfFile(false);
      lastWasARead = false;
      lastWasAStart = false;
      if (result == 0) {
         if (isOK()) lastAccessError = 0;
         return isInvalidKey(returnCode);
      }
      lastAccessError = 0;
      return false;
   }

   @Override
   boolean idx_delete(int mode, double timeout) {
      if (file == null) {
         setIOStatus(-90);      
         return false;
      }

      boolean locking = ((lockingAutomatic() && ((mode & 0x400000) == 0)) ||
            (lockingManual() && ((mode & 0x1000000) != 0)));
      boolean withNoLock = ((mode & 0x200000) != 0);

      if (locking && withNoLock) {
         file.setF_NO_LOCK(-1);
      }
      else {
         file.setF_NO_LOCK(0);
      }

      // Only the handle is passed; no record bytes or key are sent.
      int result = file.i_delete(fileHandle);
      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
      }
      int returnCode = getPriorError();
      setIsAtEndOfFile(false);
      setIsAtBeginningOfFile(false);
      if (result == 0) {
         if (isOK()) lastAccessError = 0;
         return isInvalidKey(returnCode);
      }
      lastAccessError = 0;
      return false;
   }

   @Override
   void idx_unlock() {
      if (file == null) {
         setIOStatus(-90);      
         return;
      }
      // Errors only change the status, since nothing is returned.
      file.i_unlock(fileHandle);
      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
      }
   }

   /**
    * Exclusive-lock requests are accepted and ignored, as are the conditional and release forms
    * below.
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

   @Override
   boolean idx_isInput() {
      // Input means readable but not writable. idx_isOutput and idx_isIO cover the other two
      // combinations, and extend is reported separately.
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
      if (file == null) {
         setIOStatus(-90);      
         return false;
      }
      // Removes the file by name, not by handle, so the file does not have to be open. A zero
      // result encodes the connection's errno.
      int result = file.i_remove(filename);
      if (result == 0) {
         setIOStatus(-file.getErrno() - 80000);
         return false;
      }
      return true;
   }


   // Transaction support
   @Override
   public boolean supportsTransactions() {
      return true;
   }

   @Override
   public boolean begin() {
      // Each transaction call requires an open file. After the call a nonzero errno is encoded
      // into the status and isOK() decides the result; without an error the call returns true.
      if (!isOpen()) {
         return false;
      }
      file.i_begin(fileHandle);

      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
         return isOK();
      }

      return true;
   }

   @Override
   public boolean recover() {
      if (!isOpen()) {
         return false;
      }
      // Unlike the other transaction calls, i_recover takes no handle.
      file.i_recover();


      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
         return isOK();
      }

      return true;
   }

   @Override
   public boolean rollback() {
      if (!isOpen()) {
         return false;
      }

      // The second argument, 0, is passed unchanged, as in commit.
      file.i_rollback(fileHandle, 0);

      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
         return isOK();
      }

      return true;
   }

   @Override
   public boolean commit() {
      if (!isOpen()) {
         return false;
      }

      file.i_commit(fileHandle, 0);

      int errno = file.getErrno();
      if (errno != 0) {
         setIOStatus(-errno - 80000);
         return isOK();
      }

      return true;
   }


   @Override
   protected void finalize() throws Throwable {
      try {
         // An open file is closed before i_exit. Any exception is swallowed so that super.finalize
         // still runs.
         if (file != null) {
            if (isOpen == true) {
               idx_close(0);
            }
            file.i_exit();
         }
      }
      catch (Throwable t) {
      }
      super.finalize();
   }

}
