package com.welbenex.ecs.exec;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
    This class provides a wrapper around a pair of files for the data
    and indexes. It provides the low level operations for reading,
    writing and rewriting data and index records, opening in
    input, output, extend and i-o modes, etc.
*/
public class MFFile
{
    private static final int IDX3_FILE_POINTER_SIZE = 4;
    private static final int IDX3_STD_HEADER_SIZE = 0;
    private static final int IDX8_FILE_POINTER_SIZE = 6;
    private static final int IDX8_STD_HEADER_SIZE = 2;
    public static final int STD_FILE_HEADER_TYPE = 1;
    public static final int IDX_KEY_BLOCK_HEADER_TYPE = 2;
    private static final int IDX8_LRG_HEADER_SIZE = 4;
    private static final int IDX8_KEY_COMPRESSION_DUPS = 1;
    private static final int IDX8_KEY_COMPRESSION_LEAD = 2;
    private static final int IDX8_KEY_COMPRESSION_TRAL = 4;
    private static final int IDX8_KEY_COMPRESSION_NULL = 8;
    private static final int IDX8_KEY_COMPRESSION_MASK = 15;
    protected static final boolean debugMode = false;
    protected static final boolean sanityCheck = false;

    /** print debugging message to stdout */
    public static void debug(String msg)
    { 
        System.out.println ("MFFile: " + msg);
    }

    protected void warning(String routine, String err) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.warning("MFFile." + routine + " Open Error (file " + (filename == null?"unknown":filename) + "): " + err);
        }
    }

    protected int nodeSize = 0;
    protected int numberOfKeys = 0;
    protected String filename = null;
    protected seqFile dataFile = null;
    protected smartFile keyFile = null;
    protected boolean dataFileWasDeclared = false;
    protected int recordFrom = -1;
    protected int recordTo = -1;
    protected Variable dependingOn = null;
    protected int newModes = 0;
    protected int[] keyLengths = null;
    protected boolean[] keyDuplicatesAllowed = null;    
    protected Object[] keyStartLocations = null;
    protected int[] keyOffsets = null; 
    protected Variable keyArray[] = null;
    protected Variable masterRecord = null;
    protected boolean isOpen = false;
    protected boolean readable = false;
    protected boolean writable = false;
    protected boolean extend = false;		
    protected boolean fileAlreadyExists = false; 
    private int status = 0;
    protected byte[] keyFileHeader = null;
    protected Vector<byte[]> keyInfoRecords = null; // key information records
    protected long startOfKeyInfoRecords = 0;
    protected long startOfDataFreeSpaceRecords = 0;
    protected long startOfKeyFreeSpaceRecords = 0;
    protected long endOfKeyFileIndex = 0;
    protected long currentKeyFileIndex = 0;
    protected long endOfDataFileIndex = 0;
    protected long currentDataFileIndex = 0;				
    protected int keyCompression = 0;
    protected int dataCompression = 0;
    protected Compression algorithm = null;
    protected int idxFormat = 3;
    protected int filePointerSize = 4;
    protected int idxHeaderSize = 0;
    protected java.util.Date creationTime = null;
    protected int treeHeight = 0;
    protected LockRecord dataLockRecord = null;
    protected LockRecord idxLockRecord = null;

    /**
    Creates an instance of the MFFile class.
    @param nodeSize  size of node as specified in file declaration
    @param numberOfKeys  number of keys in the file
    @param recordFrom  minimum record size
    @param recordTo   maximum record size
    @param dependingOn  variable in case of depending on clause
    @param keyCompression  using supression of leading and/or trailing spaces
    @param dataCompression   using packing of the data records
    @param idxFormat   used for increasing versions of the idx file format
    @param keyLengths  keyIndex lengths
    @param keyDuplicatesAllowed  keyIndex duplicate suppression indicators
    @param keyStartLocations  keyIndex start location indicators
    @param keyOffsets  keyIndex offsets
    @param keyArray  keyIndex variables
    @param masterRecord  master record
    */
    public MFFile(int nodeSize, int numberOfKeys, int recordFrom, int recordTo,
        Variable dependingOn, int keyCompression, int dataCompression,
        int idxFormat, int[] keyLengths, boolean[] keyDuplicatesAllowed,
        Object[] keyStartLocations, int[] keyOffsets, Variable keyArray[],
        Variable masterRecord, int newModes, LockRecord dataLockRecord, LockRecord idxLockRecord)
    {
        // The format decides the file layout: 0, 3 and 4 keep data in a separate sequential file
        // with 4-byte file pointers and no record header; 8 keeps data and index in one file with
        // 6-byte pointers and a 2- or 4-byte header. Any other value leaves dataFile and keyFile
        // null and the pointer size at 4.
        this.idxFormat = idxFormat;
        if (idxFormat == 3 || idxFormat == 0 || idxFormat == 4) {
            this.dataFile = new seqFile();
            this.keyFile = new smartFile();
            this.dataLockRecord = dataLockRecord;
            this.idxLockRecord = idxLockRecord;
            dataLockRecord.setFileObject(dataFile.getSmartFile());
            idxLockRecord.setFileObject(keyFile);
            this.filePointerSize = IDX3_FILE_POINTER_SIZE;
            this.idxHeaderSize = IDX3_STD_HEADER_SIZE;
        } else if (idxFormat == 8) {
            this.dataFile = null;
            this.keyFile = new smartFile();
            this.dataLockRecord = null;
            this.idxLockRecord = idxLockRecord;
            idxLockRecord.setFileObject(keyFile);
            this.filePointerSize = IDX8_FILE_POINTER_SIZE;
            // The header grows to 4 bytes once the maximum record length no longer fits in 12 bits
            // (4095), the same limit getDataRecordHeaderSize uses.
            this.idxHeaderSize = recordTo > 4095 ? IDX8_LRG_HEADER_SIZE : IDX8_STD_HEADER_SIZE;
        }
        this.nodeSize = nodeSize;
        this.numberOfKeys = numberOfKeys;
        this.dataFileWasDeclared = false;
        this.recordFrom = recordFrom;
        this.recordTo = recordTo;
        this.dependingOn = dependingOn;
        this.keyLengths = keyLengths;
        this.keyDuplicatesAllowed = keyDuplicatesAllowed;
        this.keyStartLocations = keyStartLocations;
        this.keyOffsets = keyOffsets;
        this.keyArray = keyArray;
        this.masterRecord = masterRecord;
        this.dataCompression = dataCompression;
        // A compression id with no registered algorithm turns compression off, so later reads and
        // writes never call a null algorithm.
        if (dataCompression != 0) {
            algorithm = GetCompression(dataCompression);
            if (algorithm == null) {
                this.dataCompression = 0; // no valid compression algorithm is defined, disable
            }
        }
        this.newModes = newModes;
    }
    /**
    Deletes a data and/or index file
    */
    boolean deleteFile() {
        String name = filename;
        if (name == null) return false;
        java.io.File f = new java.io.File(name);
        boolean rc = false;
        try {if (f.exists()) rc = f.delete();
            else rc = true; // not existing
        } catch (Throwable e){}
        if (!rc) return false; // failed
        // A failed data file delete returns before this point, so the index file is only removed
        // after the data file is gone.
        if (idxFormat == 3 || idxFormat == 0 || idxFormat == 4) {
            // also delete the corresponding index file if there was one for seq/indexed
            if (name.toLowerCase().endsWith(".dat"))
                name = name.substring(0, name.length() - 4);
            name += ".idx";
            f = new java.io.File(name);
            rc = false;
            try {if (f.exists()) rc = f.delete();
                else rc = true; // not existing
            } catch (Throwable e){}
        }
        return rc;
    }

    /**
    Sets filename.
    @param filename name of file
    */
    int setFilename(String filename) {  
        // An index file name is rejected here, so the data file can never be opened under the name
        // of its own index.
        if (filename.toLowerCase().endsWith(".idx"))
            return -90004;
        this.filename = filename;
        if (idxFormat == 3 || idxFormat == 0 || idxFormat == 4) {
            if (!dataFileWasDeclared) {
                int status = declareDataFile();
                if (status < 0)
                    return status;
            } else dataFile.setFilename("mf"+idxFormat+":"+filename);    	
            // The index name swaps a trailing ".dat" or ".DAT" for an extension of the same case,
            // for example "cust.DAT" gives "cust.IDX"; any other name simply gets ".idx" added.
            String keyFilename = filename;
            if (keyFilename.endsWith(".dat")) {
                keyFilename = keyFilename.substring (0, keyFilename.length()-4);
                keyFilename += ".idx";
            } else if (keyFilename.endsWith(".DAT")) {
                keyFilename = keyFilename.substring (0, keyFilename.length()-4);
                keyFilename += ".IDX";
            } else keyFilename += ".idx";
            keyFile.setFilename(keyFilename);
        } else if (idxFormat == 8) {
            filePointerSize = IDX8_FILE_POINTER_SIZE;
            idxHeaderSize = recordTo > 4095 ? IDX8_LRG_HEADER_SIZE : IDX8_STD_HEADER_SIZE;
            keyFile.setFilename(filename);
        }
        return 0;
    }

    /**
    Declares a sequential data file.
    */
    int declareDataFile() {  
        // The extra mode bit 2 is always added to newModes for the data file.
        dataFile.declare(true, "mf"+idxFormat+":"+filename, -1, null, (char)0, null, -1, -1, false, recordFrom, recordTo, dependingOn, false, null, -1, null, -1, null, -1, null, -1, null, newModes | 2);
        dataFileWasDeclared = true;
        return 0;
    } // declareDataFile

    /**
    Opens the data file. If the file does not exist, it is created.
    If it did exist, read the header and the key information records.
    @param mode mode as follows
    <li>an integer indicating the open mode
    <li>typical data type: integer
    <li>possible values for mode:
    <li>mode &1 indicates input
    <li>mode &2 indicates output
    <li>mode &4 indicates extend
    */
    int open(int mode) {
        // The open mode bits are 1 for input, 2 for output and 4 for extend; extend also makes the
        // file writable and adds bit 8 so writes append.
        iostatus(0);
        int dataMode = mode;
        if ((mode & 1) != 0)
            readable = true;
        else readable = false;
        if ((mode & 2) != 0)
            writable = true;
        else writable = false;
        if ((mode & 4) != 0) {
            writable = true;
            extend = true;
            dataMode |= 8; // on extend, writing is appending 
        } else extend = false;
        int openReturnCode;
        iostatus(openReturnCode = keyFile.open(dataMode));
        // Return codes above -10 count as a successful index open; lower values skip everything
        // below and are returned unchanged.
        if (openReturnCode > -10) {
            // Only the 0x16000 bits of the mode reach the lock records; the index lock also always
            // gets 0x10000.
            if (dataLockRecord != null) dataLockRecord.open(filename, mode & 0x16000);
            if (idxLockRecord != null) idxLockRecord.open(keyFile.getFilename(), mode & 0x16000 | 0x10000);
            fileAlreadyExists = !keyFile.isNewFile();
            // With no index yet and the file open for writing, an old data file is deleted so both
            // files start empty together, and 0x408 is added to the data open mode.
            if (!fileAlreadyExists) {
                // no index file yet, remove a leftover data file and create both
                if (idxFormat != 8 && isWritable()) {
                    String name = filename;
                    java.io.File f = new java.io.File(name);
                    boolean rc = false;
                    try {rc = f.delete();
                    } catch (Throwable e){}
                }
                dataMode |= 0x408;
            } else {
                // readHeaderInformation may overwrite idxFormat with the format stored in the
                // file, so the requested format is saved first to detect a change.
                int requestedIdxFormat = idxFormat;
                int returnCode;
                iostatus(returnCode = readHeaderInformation());
                if (returnCode < 0) {    
                    try {keyFile.close();} catch (Throwable e){};
                    if (dataLockRecord != null) dataLockRecord.close();
                    if (idxLockRecord != null) idxLockRecord.close();
                    return returnCode;
                }
                // the existing file header may specify another format than the requested one
                if (requestedIdxFormat != idxFormat) {
                    // When the stored format differs, setFilename runs again so the index and data
                    // names match the stored format; for a non-8 format the data file is dropped
                    // first.
                    if (requestedIdxFormat == 8) {
                        dataFile = new seqFile();
                        setFilename(filename);
                    } else {
                        dataFile = null;
                        setFilename(filename);
                    }
                }
            }
            if (idxFormat != 8) {
                dataFile.setLowLevel(true); // by-pass file sharing and iostatus handling
                boolean bool = dataFile.open(dataMode);
                if (!bool) {
                    int returnCode;
                    iostatus(returnCode = dataFile.priorError());    
                    try {keyFile.close();} catch (Throwable e){};
                    if (dataLockRecord != null) dataLockRecord.close();
                    if (idxLockRecord != null) idxLockRecord.close();
                    return returnCode;
                }
            } 
            // An index without its data file, or a new index beside an existing data file, gives
            // -90043 so the two files are never used half-paired. Every failure path closes both
            // files and both locks before returning.
            if (fileAlreadyExists) {
                if (idxFormat != 8
                && dataFile.getSmartFile().isNewFile()) {
                    // index exists but the data file is missing
                    try {dataFile.close();} catch (Throwable e){};
                    try {keyFile.close();} catch (Throwable e){};
                    if (dataLockRecord != null) dataLockRecord.close();
                    if (idxLockRecord != null) idxLockRecord.close();
                    return -90043;
                }
            } else {
                // a new file can only be created when opened for writing
                if (!isWritable()) {
                    if (idxFormat != 8) {
                        try {dataFile.close();} catch (Throwable e){};
                    }
                    try {keyFile.close();} catch (Throwable e){};
                    if (dataLockRecord != null) dataLockRecord.close();
                    if (idxLockRecord != null) idxLockRecord.close();
                    return openReturnCode;
                }
                if (idxFormat != 8
                && !dataFile.getSmartFile().isNewFile()) {
                    // index is new but the data file already exists
                    try {dataFile.close();} catch (Throwable e){};
                    try {keyFile.close();} catch (Throwable e){};
                    if (dataLockRecord != null) dataLockRecord.close();
                    if (idxLockRecord != null) idxLockRecord.close();
                    return -90043;
                }
                keyFileHeader = null;
                keyInfoRecords = null;
                // A new file always takes the process-wide current compression, not the value
                // passed to the constructor.
                if (dataCompression != CurrentCompression(-1)) {
                    dataCompression = CurrentCompression(-1);
                    algorithm = GetCompression(dataCompression);
                }
                int returnCode;
                // write an initial header
                iostatus(returnCode = writeHeaderInformation());
                if (returnCode < 0) {
                    if (idxFormat != 8) {
                        try {dataFile.close();} catch (Throwable e){};
                    }
                    try {keyFile.close();} catch (Throwable e){};
                    if (dataLockRecord != null) dataLockRecord.close();
                    if (idxLockRecord != null) idxLockRecord.close();
                    return returnCode;
                }
            }
            isOpen = true;
            if (fileAlreadyExists) {
            } 
        }
        return openReturnCode;
    } // open


    /**
    Closes the data and index file.
    */
    public final int close(int opt) {
        int returnCode = 0;
        // isOpen is cleared first, so the file counts as closed even if closing the data file
        // fails and returns early.
        isOpen = false;
        if (idxFormat == 3 || idxFormat == 0 || idxFormat == 4) {
            // For the separate-file formats a true result from dataFile.close is handled as an
            // error; the index and locks stay open in that case.
            if (dataFile.close(opt)) {
                iostatus(returnCode = dataFile.priorError());
                return returnCode;
            }
        }
        fileAlreadyExists = false;
        iostatus(returnCode = keyFile.close(opt));
        if (dataLockRecord != null) dataLockRecord.close();
        if (idxLockRecord != null) idxLockRecord.close();
        return returnCode;
    }
    public final int close() {
        return close(0);
    }

    // Read the header information and get all the key information records
    private int readHeaderInformation() {  
        int returnCode = 0;
        // The header and the key info buffers are allocated only once and then reused on later
        // reads, for example from reset.
        if (keyFileHeader == null) {
            keyFileHeader = new byte[nodeSize];
            // allocate enough space to store all the key information records
            keyInfoRecords = new Vector<byte[]>();
        }
        iostatus(returnCode = keyFile.seek(0));
        if (returnCode < 0) {
            return returnCode;
        }
        // read the initial node sized header to find the actual header length
        iostatus(returnCode = keyFile.read(keyFileHeader, 0, nodeSize, true));
        if (returnCode < 0) {
            return returnCode;
        }
        // The header length is read from the first node-sized read; if the file's node size
        // differs from the declared one, nodeSize is changed and the header read again. The file's
        // value wins, for example a header length of 1022 makes nodeSize 1024.
        int hSize = (int)getFileHeaderLength();
        if (nodeSize != hSize + 2) {
            // node size differs from the file, read the header again with the file's node size
            nodeSize = hSize + 2;
            keyFileHeader = new byte[nodeSize];
            iostatus(returnCode = keyFile.seek(0));
            if (returnCode < 0) {
                return returnCode;
            }
            iostatus(returnCode = keyFile.read(keyFileHeader, 0, nodeSize, true));
            if (returnCode < 0) {
                return returnCode;
            }
        }
        creationTime = getCreationDateAndTime();
        // The compression byte in the header is used only when a matching algorithm is registered;
        // otherwise compression is turned off.
        algorithm = GetCompression(keyFileHeader[41] & 0xFF);
        if (algorithm != null)
            dataCompression = keyFileHeader[41] & 0xFF;
        else
            dataCompression = 0;
        idxFormat = (int) keyFileHeader[43];
        if (idxFormat == 3 || idxFormat == 0 || idxFormat == 4) {
            filePointerSize = IDX3_FILE_POINTER_SIZE;
            idxHeaderSize = IDX3_STD_HEADER_SIZE;
        } else if (idxFormat == 8) {
            filePointerSize = IDX8_FILE_POINTER_SIZE;
            idxHeaderSize = getMaxRecordLength() > 4095 ? IDX8_LRG_HEADER_SIZE : IDX8_STD_HEADER_SIZE;
        } else { // UNKNOWN FILE HEADER
            returnCode=-90041;
            return returnCode;
        } 
        treeHeight = getTreeHeight();
        endOfKeyFileIndex = getEndOfKeyFileIndex();
        endOfDataFileIndex = getEndOfDataFileIndex();
        startOfKeyInfoRecords = getStartOfKeyInfoRecords();
        startOfDataFreeSpaceRecords = getStartOfDataFreeSpaceRecords();
        startOfKeyFreeSpaceRecords = getStartOfKeyFreeSpaceRecords();
        // position at the start info record location and chain through them
        iostatus(returnCode = keyFile.seek(startOfKeyInfoRecords));
        if (returnCode < 0) {
            return returnCode;
        }
        // The key info records form a chain; each record holds the file pointer of the next one
        // after its 2-byte length field. A value of zero or less ends the chain. Buffers already
        // in keyInfoRecords are reused, and new ones are added when the chain is longer.
        int count = 0;
        while (true) {
            byte[] bytes = null; // key info record
            if (count >= keyInfoRecords.size()) {
                bytes = new byte[nodeSize];
                keyInfoRecords.addElement(bytes);
            } else bytes = keyInfoRecords.elementAt(count);
            iostatus(returnCode = keyFile.read(bytes, 0, nodeSize, true));
            if (returnCode < 0) {
                return returnCode;
            }
            long next = getFilePointerFromBytes(bytes, idxHeaderSize + 2);
            if (next <= 0) {
                break;
            }
            iostatus(returnCode = keyFile.seek(next));
            if (returnCode < 0) {
                return returnCode;
            }
            count++;
        } // while
        return 0;
    }

    // Write the header length and header information
    private int writeHeaderInformation() {
        int returnCode = 0;
        if (!isWritable())
            return 0;
        // Only a newly created file has no header yet; it is built here field by field, and a
        // placeholder node is written first so the key info records that follow start at offset
        // nodeSize.
        if (keyFileHeader == null) {
            // this code is executed only when the file is newly created
            keyFileHeader = new byte[nodeSize];
            // allocate enough space to store all the key information records
            keyInfoRecords = new Vector<byte[]>();
            iostatus(returnCode = keyFile.write(keyFileHeader));
            if (returnCode < 0) {
                return returnCode;
            }
            setRecordHeader(keyFileHeader, STD_FILE_HEADER_TYPE);
            creationTime = new java.util.Date();
            setCreationDateAndTime(creationTime);
            keyFileHeader[36] = (byte) 0;
            keyFileHeader[37] = (byte) 62;
            keyFileHeader[39] = (byte) 2; // file organization is indexed = 2
            keyFileHeader[41] = (byte) dataCompression; // data compression
            if (idxFormat == 8)
                keyFileHeader[42] = (byte) 1;
            keyFileHeader[43] = (byte)idxFormat; // idx format
            byte var = (byte)0x00; // fixed
            if (recordFrom != recordTo) var = (byte)0x01; // variable
            keyFileHeader[48] = var;
            setMaxRecordLength(recordTo);
            setMinRecordLength(recordFrom);
            // pseudo key information
            keyFileHeader[76] = (byte) 2;
            keyFileHeader[77] = (byte) 2;
            keyFileHeader[78] = (byte) 1;
            // set the index reference
            setTreeHeight(treeHeight);
            setVersionInformation();
            // For format 8 data records go in the index file, so both end indexes start at the
            // same position.
            if (idxFormat == 8)
                endOfKeyFileIndex = endOfDataFileIndex = keyFile.getFilePointer();
            else
                endOfDataFileIndex = dataFile.getFilePointer();
            setEndOfDataFileIndex(endOfDataFileIndex);
            // set the pseudo key info record
            if (idxFormat == 8)
                if (recordTo > 4095) keyFileHeader[136] = (byte)6;
                else keyFileHeader[136] = (byte)4;
            else
                keyFileHeader[136] = (byte)2;
            keyFileHeader[137] = (byte) 2;
            keyFileHeader[138] = (byte) 4;
            keyFileHeader[139] = (byte) 4;
            setNumberOfKeys(numberOfKeys);
            // Key compression is always written as zero, so the branches on keyCompression bit 1
            // below never change the entry length.
            keyCompression = 0;
            keyFileHeader[143] = (byte) 2; // entry length 2
            if (idxFormat == 3 || idxFormat == 0) {
                if ((keyCompression & 1) != 0)
                    keyFileHeader[143] = (byte)2;
            }
            else if (idxFormat == 4) {
                keyFileHeader[142] = (byte)1;
                if ((keyCompression & 1) != 0)
                    keyFileHeader[143] = (byte) 4; // entry length 4
            }
            else if (idxFormat == 8) {
                keyFileHeader[142] = (byte)0;
                keyFileHeader[143] = (byte) 4; // entry length 4
            }

            // set the other file information
            startOfKeyInfoRecords = nodeSize;
            setStartOfKeyInfoRecords(startOfKeyInfoRecords);
            startOfDataFreeSpaceRecords = 0;
            setStartOfDataFreeSpaceRecords(startOfDataFreeSpaceRecords);
            startOfKeyFreeSpaceRecords = 0;
            setStartOfKeyFreeSpaceRecords(startOfKeyFreeSpaceRecords);
            // The record length stored here is the node size minus the record header size: 4 for a
            // format 8 file with records over 4095 bytes, 2 otherwise.
            setKeyFileRecordLength(nodeSize - (idxFormat == 8 && recordTo > 4095 ? 4 : 2));
            // and create the key information records
            createKeyInfoRecords(0);
            // update the end of the index file info information
            endOfKeyFileIndex = keyFile.getFilePointer();
            if (idxFormat == 8)
                endOfDataFileIndex = endOfKeyFileIndex;
            setEndOfKeyFileIndex(endOfKeyFileIndex);
        }
        iostatus(returnCode = keyFile.seek(0));
        if (returnCode < 0) {
            return returnCode;
        }
        iostatus(returnCode = keyFile.write(keyFileHeader));
        if (returnCode < 0) {
            return returnCode;
        }
        // position at the first key information record and chain through them
        iostatus(returnCode = keyFile.seek(startOfKeyInfoRecords));
        if (returnCode < 0) {
            return returnCode;
        }
        // Each key info record is written back in chain order. The loop ends once all cached
        // records are written or when a record has no next pointer.
        int count = 0;
        byte[] bytes;
        while (true) {
            bytes = keyInfoRecords.elementAt(count);
            iostatus(returnCode = keyFile.write(bytes));
            if (returnCode < 0) {
                return returnCode;
            }
            count++;
            if (count >= keyInfoRecords.size()) {
                break;
            }
            long next = getFilePointerFromBytes(bytes, idxHeaderSize + 2);
            if (next <= 0) {
                break;
            }
            iostatus(returnCode = keyFile.seek(next));
            if (returnCode < 0) {
                return returnCode;
            }
        } // while
        return 0;
    }

    private int keyBlockCurIndex = -1;
    private int keyBlockOffset = -1;
    private int keyBlockContinuationRecordNumber = -1;

    // Get a key block
    private byte[] getKeyBlock(int keyIndex) {
        try {
          // Key blocks are located by walking forward, so the last position is cached and only
          // reused for keyIndex at or beyond it; any lower index starts again from the first key
          // block.
          if (keyBlockCurIndex <= keyIndex && keyBlockCurIndex >= 0) {
            // the previous block can be used
          } else {
            // restart from the first key block
            keyBlockCurIndex = 0;
            keyBlockOffset = idxHeaderSize + 2 + filePointerSize;
            keyBlockContinuationRecordNumber = 0;
          }
          return getKeyBlock(keyBlockContinuationRecordNumber, keyBlockCurIndex, keyBlockOffset, keyIndex);
        } catch (Exception e) {
          return null;
        }
    }

    private byte[] getKeyBlock(int continuationRecordNumber, int curIndex, int offset, int keyIndex) {
        byte[] bytes = null;
        bytes = keyInfoRecords.elementAt(continuationRecordNumber);
        // The low 12 bits of the record's first short give the end of the used area; key blocks
        // are walked by their own length shorts until keyIndex or that end is reached.
        int end = getShortFromBytes(bytes, idxHeaderSize) & 0x0FFF;
        while (curIndex < keyIndex && offset < end) {
            offset += getShortFromBytes(bytes, offset);
            curIndex++;
        }
        // Past the end of a record, the walk goes on in the next record of the chain at its first
        // key block offset: 17 for format 8, 6 otherwise.
        if (curIndex < keyIndex) {
            // we reached the end of this record, need to process the next
            return getKeyBlock(continuationRecordNumber + 1, curIndex, idxFormat == 8 ? 17 : 6, keyIndex);
        }
        keyBlockCurIndex = curIndex;
        keyBlockOffset = offset;
        keyBlockContinuationRecordNumber = continuationRecordNumber;
        return bytes; // return the key block
    }

    // get key compression information for a particular key
    private int getKeyCompression(int keyIndex) {
        byte[] bytes = getKeyBlock(keyIndex);
        if (bytes == null) {
            return 0;
        } else {
            // The compression byte is 6 bytes into the key block.
            return bytes[keyBlockOffset + 6] & 0x00FF;
        }
    } // getKeyCompression

    /**
    Checks the sanity of a key start location ~ must be multiple of 1K.
    @param num  key start location
    @return num, provided it is a multiple of 1K
    @exception RuntimeException  if num is not a multiple of 1K
    */
    public Object checkSanityX1K(Object num) {
        // Only a 6-byte value, a format 8 file pointer, is checked; any other value is returned
        // unchanged.
        if (num instanceof comparableByteArray) {
        comparableByteArray cba = (comparableByteArray) num;
        byte[] bytes = cba.toByteArray();
        if (bytes.length == 6) {
           long lnum = ((long) (bytes[0] & 0xFF)<<40)
                    |((long) (bytes[1] & 0xFF)<<32)
                    |((long) (bytes[2] & 0xFF)<<24)
                    |((long) (bytes[3] & 0xFF)<<16)
                    |((long) (bytes[4] & 0xFF)<<8)
                    |((long) (bytes[5] & 0xFF));
           if (lnum % 1024L != 0L) {
              throw new RuntimeException("*** Heirloom Computing internal error MFFile: root locations must be multiples of 1K but is  "
            		  +lnum);
           }
        }
        }
        return num;
    } // checkSanityX1K

    public Object checkSanityX1K(long num) {
       if (num % 1024L != 0L) {
          throw new RuntimeException("*** Heirloom Computing internal error MFFile: root locations must be multiples of 1K but is  "
        		  +num);
       }
       return num;
    } // checkSanityX1K

    /**
    Checks the sanity of a buffer offset ~ offset must be within 1K.
    @param num  starting location of buffer
    @return num, provided it is within 1K
    @exception RuntimeException  if num is outside 1K
    */
    public Object checkSanityLT1K(int num) {
       if (num >= 1024) {
          throw new RuntimeException("*** Heirloom Computing internal error MFFile: offset within buffer must be < 1K but is  "
        		 +num);
       }
       return num;
    } // checkSanityLT1K


    /**
    Checks the sanity of an offset in an idx file.
    @param num  offset
    @exception RuntimeException  if num is <0
    */
    private void checkSanityGE0(long num) {
       if (num < 0) {
          throw new RuntimeException("*** Heirloom Computing internal error MFFile:neg seek location "+num );
       }
    } // checkSanityGE0

    /**
    Checks the sanity of an idx file seek position.
    @param num  offset
    @exception RuntimeException  if num is not a multiple of 1k
    */
    private void checkSanity1K(long num) {
       if (num % 1024 != 0) {
          throw new RuntimeException("*** Heirloom Computing internal error MFFile:file position not multiple of 1K "+num);
       }
    } // checkSanity1K

    /**
    Checks the sanity of an idx bTreeNode record type. Throws exception if record type invalid. Optionally checks it is equal to the supplied value(s)
    @param record buffer containing record
    @param i optional value(s) the record type should be equal to
    */
    public void checkSanityRT(byte[] record, int... i) {
    	// The record type is held in the top 4 bits of the first byte. Without expected values
    	// only types 0, 1, 3 and 6 are accepted; with one expected value the type must equal it
    	// exactly.
    	int rt = (record[0]&0xf0) >> 4;
    	if ( !( 	(i!= null && i.length != 0) 
    			|| (rt != 2 
    			&& (rt == 0 || rt == 1 || rt == 3 || rt == 6)) )
    	    ) {
    		throw new RuntimeException("*** Heirloom Computing internal error "
    				+ "bTreeNode: invalid record type  "+rt+(i!= null&&i.length==1?" should be "+i[0]:""));
    		}
    	if (i!= null && i.length == 1 && i[0] != rt ) {
    		throw new RuntimeException("*** Heirloom Computing internal error "
    				+ "bTreeNode: invalid record type  "+rt+(i!= null&&i.length==1?" should be "+i[0]:""));
        }
    }

    // get a particular key start location
    public MFFilePointer getKeyStartLocation(int keyIndex) {
        byte[] bytes = getKeyBlock(keyIndex);
        if (bytes == null) {
            return null;
        } else {
            // For format 8 the root pointer is 12 or 14 bytes into the key block, depending on
            // whether the maximum record length exceeds 4095; for other formats it is 2 bytes in.
            // The same offset is used when the pointer is written back in updateKeyStartLocations.
            MFFilePointer location = new MFFilePointer
              (getFilePointerFromBytes(bytes, idxHeaderSize + keyBlockOffset + (idxFormat == 8 ? (getMaxRecordLength() > 4095 ? 12 : 14) : 2)),
               idxFormat == 8);
            if (keyStartLocations != null) keyStartLocations[keyIndex] = location;
            return location;
        }
    } // getKeyStartLocation

    // update key start location fields
    private void updateKeyStartLocations() {
        int i;
        // keyStartLocations must hold an MFFilePointer for every key; the loop stops quietly when
        // a key block cannot be found.
        for (i = 0; i < numberOfKeys; i++) {
            byte[] bytes = getKeyBlock(i);
            if (bytes == null) {
                return;
            } else {
                MFFilePointer location = (MFFilePointer) keyStartLocations[i];
                setBytesFromFilePointer(bytes, idxHeaderSize + keyBlockOffset + (idxFormat == 8 ? (getMaxRecordLength() > 4095 ? 12 : 14) : 2), location.getRecordKey());
            }
        }
    } // updateKeyStartLocations

    // Create all the key information records
    private int createKeyInfoRecords(int keyIndex) {
        // With no keys, no key info record is written and 0 is returned.
        if (numberOfKeys <= 0) {
            return 0;
        }
        int count = 1;
        int returnCode = 0;
        // create the main key information record
        byte[] bytes = new byte[nodeSize];
        keyInfoRecords.addElement(bytes);
        setRecordHeader(bytes, IDX_KEY_BLOCK_HEADER_TYPE);
        // create the key information records within the main key
        // information record, spilling over to create additional key
        // information records if necessary (with extra keys)
        int index = idxHeaderSize + filePointerSize + 2;
        
        // Key blocks are added until one does not fit; a non-positive length means either no room
        // or a key with no length.
        for (; keyIndex < numberOfKeys; keyIndex++) {
           int len = createKeyBlock(bytes, index, keyIndex);
           if (len <= 0) {
               break;
           }
           index += len;
        }
        // fill in the bytes from the short to store the free space information
        setBytesFromShort(bytes, idxHeaderSize, index);
        // free space marker at the end of the record
        if (idxFormat == 8) {
            bytes[nodeSize -4] = 0;
            bytes[nodeSize -3] = 0;
            bytes[nodeSize -2] = -1;
            bytes[nodeSize -1] = 126;
        } else {
            bytes[nodeSize -4]=(byte)0xFF;
            bytes[nodeSize -3]=(byte)0x7E;
            bytes[nodeSize -2]=0;
            bytes[nodeSize -1]=0;  
        }
        // write out the key information record
        iostatus(returnCode = keyFile.write(bytes));
        if (returnCode < 0) {
            return returnCode;
        }
        if (keyIndex < numberOfKeys) {
           // link to the continuation record for the remaining keys
           setBytesFromFilePointer(bytes, idxFormat == 8 ? 16 : 2, keyFile.getFilePointer());
           count += createKeyInfoRecords(keyIndex);
        }
        return count;
    }

    // Create an individual key block
    private int createKeyBlock(byte[] bytes, int index, int keyIndex) {
        int offset = index;
        Variable[] keyComponentVariables = null;
        int keyComponents = 0;
        // A key is made of several components when its variable is a VariableList; a single key
        // with a length of zero or less cannot be stored.
        if (keyArray[keyIndex] instanceof VariableList) {
            keyComponentVariables = ((VariableList)keyArray[keyIndex]).getList();
            keyComponents = keyComponentVariables.length;
        } else if (keyLengths[keyIndex] <= 0) {
            // signal failure
            return -1; 
        } else keyComponents = 1;
        // if not enough space in this record to store the additional
        // key information record, then return a non-positive value
        if (idxFormat == 8) {
            // The key block must fit before the 4-byte marker at the end of the record: 24 bytes
            // plus 8 per component for format 8, 7 plus 5 per component otherwise. The value
            // returned when it does not fit is zero for the first key, which also stops the
            // caller.
            if (offset + 24 + keyComponents*8 >= (bytes.length - 4)) {
                return -keyIndex;
            }
            bytes[offset+3] = 0x20;
        } else {
            if (offset + 7 + keyComponents*5 >= (bytes.length - 4)) {
                return -keyIndex;
            }
        }
        // check whether there is a new key start location, and
        // reset it
        if (keyStartLocations != null && keyStartLocations[keyIndex] instanceof MFFilePointer) {
            long location = ((MFFilePointer) keyStartLocations[keyIndex]).getRecordKey();
            if (idxFormat == 8) {
               setBytesFromFilePointer(bytes, offset + 16, location);
            } else {
               setBytesFromFilePointer(bytes, offset + 2, location);
            }
        } // set the random key location if necessary
         if (idxFormat == 8) {
            offset += 22;
        } else {
            offset += 6;
        }
        // store information such as compression and duplicate key
        // information
        bytes[offset] = (byte) (keyCompression & 254);
        if (idxFormat == 8) {
            offset++;
            bytes[offset++] = (byte)(keyDuplicatesAllowed[keyIndex] ? 0x40 : 0x10);
        } else {
            if ((keyCompression&1) != 0 && keyDuplicatesAllowed[keyIndex]) {
                 bytes[offset] = (byte) (bytes[offset] | 1);
            }
            ++offset;
        }
        // allocate this key as follows
        if (keyComponentVariables != null) {
            // multi-component key
            int masterRecordAddress = masterRecord.getAddress();
            for (int i = 0; i < keyComponentVariables.length; i++) {
                Variable v = keyComponentVariables[i];
                offset += createKeyComponentBlock(bytes, offset, keyIndex, v.length(), v.getAddress()-masterRecordAddress);
            }
        } else {
            offset += createKeyComponentBlock(bytes, offset, keyIndex, keyLengths[keyIndex], keyOffsets[keyIndex]);
        }

        // get the length of this key block and return it to the
        // calling routine
        int len = offset - index;
        setBytesFromShort(bytes, index, len);
        return len;
    } // createKeyBlock

    // Create an individual key component block, return the length of this key component block
    private int createKeyComponentBlock(byte[] bytes, int offset, int keyIndex,
            int keyLength, int keyOffset) {
        int start = offset;
        // store the key length, offset and duplicates allowed flag
        setBytesFromShort(bytes, offset, keyLength);
        if (idxFormat == 8) {
            offset += 4;
        } else {
            // For the separate-file formats the top bit of the key length short marks duplicates
            // allowed, so lengths must stay under 0x8000; readers mask lengths with 0x0FFF.
            if (keyDuplicatesAllowed[keyIndex])
                // set duplicate indicator
                bytes[offset] |= 0xFFFFFF80;
            else
                bytes[offset] &= 0x7F;
            offset += 2;
        }

        setBytesFromShort(bytes, offset, keyOffset);
        offset += 2;
        if (idxFormat == 8) {
            bytes[offset++] = (byte) 0;
            bytes[offset++] = (byte) 0;
        } else
            bytes[offset++] = (byte) (0);
        return offset - start;
    } // createKeyComponentBlock

    /**
    verify the indexes of an existing .idx and .dat file combination based on
    the current definition of the file header and its key information records
    @return true if header ok
    */
    public boolean checkHeaderInformation() {
        if (keyFileHeader == null) {
            warning("checkHeaderInformation", "index file header missing");
            return false;
        }
        // Header byte 39 holds the organization: 2 means indexed.
        if (keyFileHeader[39] != 2) {
            warning("checkHeaderInformation", "not an index file");
            return false;
        }
        if (idxFormat != 0 && idxFormat != 3 && idxFormat != 8) {
            warning("checkHeaderInformation", "not an index file format 0, 3 or 8");
            return false;
        }
        // A version below 16000 only logs a warning; checking goes on.
        if (getShortFromBytes(keyFileHeader, 110) < 16000) {
            warning("checkHeaderInformation", "unsupported file format version "
             +getShortFromBytes(keyFileHeader, 108)+"- EXTFH version "
              +getShortFromBytes(keyFileHeader, 110)
              +". use MF REBUILD utility to update to EXTFH version 16000 or higher");
        }
        if (numberOfKeys != getNumberOfKeys()) {
            warning("checkHeaderInformation", "number of keys defined in the file"
             +" specification ("+numberOfKeys+") must match the number defined in "
             +"the file header ("+getNumberOfKeys()+")");
            return false;    
        }
        if (!isVariable() && recordFrom != getMinRecordLength()) {
            warning("checkHeaderInformation", "minimum record size in the file"
             +" specification ("+recordFrom+") must match the record size in "
             +"the file header ("+getMinRecordLength()+")");
            return false;    
        }
        if (recordTo != getMaxRecordLength()) {
            warning("checkHeaderInformation", "maximum record size in the file"
             +" specification ("+recordTo+") must match the record size in "
             +"the file header ("+getMaxRecordLength()+")");
            return false;    
        }
        for (int i = 0; i < numberOfKeys; i++) {
            byte[] bytes = getKeyBlock(i);
            if (bytes == null) {
                return false;
            }
            // get the offset of the key component block
            int keyComponentBlockOffset = keyBlockOffset + (idxFormat == 8 ? 24 : 7);
            // check duplicate setting as it is not going to be checked in component block for idx8
            boolean dupsAllowed = (bytes[keyComponentBlockOffset-1] & 0x40) != 0;
            // get the key compression settings
            if ((bytes[keyBlockOffset + (idxFormat == 8 ? 22 : 6)] & 0x0F) != 0) {
                StringBuilder err = new StringBuilder(); int kc = (bytes[keyBlockOffset + (idxFormat == 8 ? 22 : 6)] & 0x0F);
                err.append("["); if ((kc & 0x01) != 0) err.append("duplicate keys, "); if ((kc & 0x02) != 0) err.append("leading character, "); if ((kc & 0x04) != 0) err.append("trailing space, ");
                if ((kc & 0x08) != 0) err.append("trailing null, "); err.append("]");
                warning("checkHeaderInformation", err.toString()
                   +"key compression not supported");
                return false;    
            }
            if (idxFormat == 8) {
                if ((bytes[keyBlockOffset + 22] & 8) != 0) {
                    keyComponentBlockOffset += 2; // 2 nulls after compression indicator
                }
            }
            if (keyArray[i] instanceof VariableList) {
                Variable[] list = ((VariableList)keyArray[i]).getList();
                int masterRecordAddress = masterRecord.getAddress();
                for (int j = 0; j < list.length; j++) {
                    Variable v = list[j];
                    if (idxFormat != 8) {
                        // the duplicates indicator is taken from the first component
                        if (j == 0) dupsAllowed = (bytes[keyComponentBlockOffset] & 0x80) != 0;
                        if (dupsAllowed != keyDuplicatesAllowed[i]) {
                            warning("checkHeaderInformation", "index key duplicates "
                                +"allowed indicator for index #"+i
                                +"in file specification does not match indicator "
                                +"in file header");
                            return false;    
                        }
                    } else if (dupsAllowed != keyDuplicatesAllowed[i]) {
                        warning("checkHeaderInformation", "index key duplicates "
                            +"allowed indicator for index #"+i
                            +"in file specification does not match indicator "
                            +"in file header");
                        return false;    
                    }
                    int len = (getShortFromBytes(bytes, keyComponentBlockOffset) & 0x0FFF);
                    if (len != v.length()) {
                        warning("checkHeaderInformation", "index key length for index #"
                            +i+"in file specification (variable "+v.getName()+" of length "
                            +v.length()+") does not match length in file header ("
                            +len+")");
                        return false;    
                    }
                    int kOffset = getShortFromBytes(bytes, keyComponentBlockOffset +
                        (idxFormat == 8 ? 4 : 2));
                    if (kOffset != v.getAddress() - masterRecordAddress) {
                        warning("checkHeaderInformation", "index key offset for index #"
                            +i+"in file specification (variable "+v.getName()
                            +" at offset within the record"
                            +(v.getAddress() - masterRecordAddress)+") does not match length"
                            +" in file header ("+kOffset+")");
                        return false;    
                    }
                    keyComponentBlockOffset += (idxFormat == 8 ? 8 :5);
                }
            } else {
                Variable v = keyArray[i];
                if (idxFormat != 8) {
                    dupsAllowed = (bytes[keyComponentBlockOffset] & 0x80) != 0;
                    if (dupsAllowed != keyDuplicatesAllowed[i]) {
                        warning("checkHeaderInformation", "index key duplicates "
                            +"allowed indicator for index #"+i
                            +"in file specification does not match indicator "
                            +"in file header");
                        return false;    
                    }
                } else if (dupsAllowed != keyDuplicatesAllowed[i]) {
                        warning("checkHeaderInformation", "index key duplicates "
                            +"allowed indicator for index #"+i
                            +"in file specification does not match indicator "
                            +"in file header");
                        return false;    
                }
                int len = getShortFromBytes(bytes, keyComponentBlockOffset);
                if (idxFormat != 8) len &= 0x0FFF;
                if (len != keyLengths[i]) {
                    warning("checkHeaderInformation", "index key length for index #"
                    +i+"in file specification (variable "+v.getName()+" of length "
                    +v.length()+") does not match length in file header ("
                    +len+")");
                    return false;    
                }
                int kOffset = getShortFromBytes(bytes, keyComponentBlockOffset +
                        (idxFormat == 8 ? 4 : 2));
                if (kOffset != keyOffsets[i]) {
                        warning("checkHeaderInformation", "index key offset for index #"
                            +i+"in file specification (variable "+v.getName()
                            +" at offset within the record "+keyOffsets[i]+") does not match "
                            +"length in file header ("+kOffset+")");
                        return false;    
                }
                keyComponentBlockOffset += (idxFormat == 8 ? 8 :5);
            }
        }
        return true;
    } // checkHeaderInformation

    /** 
    If file is writable, rewrites the header to
    reflect updates such as endOfDataFileIndex, startOfKey.. etc.
    */
    public int updateHeaderInformation(Object[] keyStartLocations, int treeHeight) {
        // With a read-only file or a file with no header this does nothing and also leaves the key
        // start locations and tree height unchanged.
        if (!isWritable() || keyFileHeader == null) return 0;
        this.keyStartLocations = keyStartLocations;
        updateKeyStartLocations();
        this.treeHeight = treeHeight;
        setTreeHeight(treeHeight);
        setEndOfKeyFileIndex(endOfKeyFileIndex);
        setEndOfDataFileIndex(endOfDataFileIndex);
        setStartOfKeyInfoRecords(startOfKeyInfoRecords);
        setStartOfDataFreeSpaceRecords(startOfDataFreeSpaceRecords);
        setStartOfKeyFreeSpaceRecords(startOfKeyFreeSpaceRecords);
        return writeHeaderInformation();
    } // updateHeaderInformation

    /** Seek the key file to a particular key record at a location recordKey */
    public int seekToKeyRecord(long recordKey) {    
        iostatus(0);

        // A position equal to endOfKeyFileIndex is allowed, so the next record can be written at
        // the end; any position past it gives -90.
        if (recordKey < 0 || recordKey > endOfKeyFileIndex) {
            int returnCode;
            warning("seekToKeyRecord", "record key position ("+recordKey+") is is out of bounds "+
                "with file size ("+endOfKeyFileIndex+")");
            iostatus(returnCode = -90);
            return returnCode;
        }

        int returnCode;
        iostatus(returnCode = keyFile.seek(recordKey));
        if (returnCode < 0) {
            return returnCode;
        }

        // set the current file index information
        currentKeyFileIndex = recordKey;
        return 0;
    } // seekToKeyRecord

    /** Get a particular key record at offset recordKey and read its contents into a buffer */
    public final byte[] getKeyRecord(long recordKey) {
        int returnCode;
        iostatus(returnCode = seekToKeyRecord(recordKey));
        if (returnCode < 0) { // iostatus in seek
            return null;
        }

        byte[] bytes = new byte[nodeSize];
        // read the record in
        iostatus(returnCode = keyFile.read(bytes, 0, nodeSize, true));
        if (returnCode < 0) {
            return null;
        }

        // update the current location of the record, and increment the
        // endOfFileIndex information if necessary
        currentKeyFileIndex = recordKey + nodeSize;
        if (currentKeyFileIndex > endOfKeyFileIndex) {
            endOfKeyFileIndex = currentKeyFileIndex;
            if (idxFormat == 8)
                endOfDataFileIndex = endOfKeyFileIndex;
        }

        return bytes;
    } // getKeyRecord

    /** Update an existing key record */
    public final int updateKeyRecord(long recordKey, byte[] bytes) {
        // Only a buffer of exactly one node can be written, so no record can spill into the next
        // one.
        if (bytes == null || bytes.length != nodeSize) {
            warning("updateKeyRecord", "update key record failed");
            return -30;
        }

        if (!isWritable()) {
            warning("updateKeyRecord", "write operation attempted on file not open for output");
            return -48;
        }

        int returnCode;
        // seek to the record key
        iostatus(returnCode = seekToKeyRecord(recordKey));
        if (returnCode < 0) {
            return returnCode; // iostatus in seek
        }

        // write the bytes out
        returnCode = keyFile.write(bytes);
        if (returnCode < 0) {
            return returnCode;
        }

        // update the current location of the record, and increment the
        // endOfFileIndex information if necessary
        currentKeyFileIndex = recordKey + nodeSize;
        if (currentKeyFileIndex > endOfKeyFileIndex) {
            endOfKeyFileIndex = currentKeyFileIndex;
            if (idxFormat == 8)
                endOfDataFileIndex = endOfKeyFileIndex;
        }

        // and return the number of bytes written out
        return returnCode;
    } // updateKeyRecord

    private long allocateKeyRecordFromEndOfFile(byte[] bytes) {
        // for sanity
        if (idxFormat == 8 && endOfKeyFileIndex % nodeSize != 0)
            endOfKeyFileIndex = (endOfKeyFileIndex + nodeSize) / nodeSize * nodeSize;
        // allocate a new record by setting it at the end of the file index
        long recKey = endOfKeyFileIndex;

        // seek to the end of the index file
        int returnCode;
        iostatus(returnCode = keyFile.seek(endOfKeyFileIndex));
        if (returnCode < 0) {
            return -1; // iostatus in seek
        }

        // write the record out to the end of the index file
        returnCode = keyFile.write(bytes);
        if (returnCode < 0) {
            return -1;
        }

        // update the endOfFileIndex information to reflect the new file length
        endOfKeyFileIndex += nodeSize;
        currentKeyFileIndex = endOfKeyFileIndex;
       
        if (idxFormat == 8)
            endOfDataFileIndex = endOfKeyFileIndex;
        // return the record ID of the newly added key record
        return recKey;
    } // allocateKeyRecordFromEndOfFile

    /** Add a new key record */
    public final long addKeyRecord(byte[] bytes) {
        // verify we can write to the file
        int returnCode;
        if (!isWritable()) {
            warning("addKeyRecord", "write operation attempted on file not open for output");
            return -48L;
        }

        // check if there are any key records currently in the free
        // space record list, if not, then allocate from the end of the
        // file
        if (startOfKeyFreeSpaceRecords == 0) {
            return allocateKeyRecordFromEndOfFile(bytes);
        }

        // get the next available key record
        byte[] freeBytes = getKeyRecord(startOfKeyFreeSpaceRecords);
        if (freeBytes == null) {
            return -1; // iostatus happened in getKeyRecord
        }

        int val = getShortFromBytes(freeBytes, 0);
        int security = val & 0x8000;
        // Bit 0x8000 of the length short is kept through every update; only the low 12 bits hold
        // the used length.
        int end = (val & 0x0FFF);

        // if the next free space record has space available for a key,
        // then we can remove one key and use it
        if (end < 10) {
            // case where we run out of keys in the free space record, and we
            // need to remove this free space record entry itself
            long cont = getFilePointerFromBytes(freeBytes, 2);
            if (cont != 0) {
                long recKey = startOfKeyFreeSpaceRecords;
                startOfKeyFreeSpaceRecords = cont;
                returnCode = updateKeyRecord(recKey, bytes);
                if (returnCode < 0) {
                    return -1;
                }
                return recKey;
            }
            return allocateKeyRecordFromEndOfFile(bytes);
        } else {
            // The last pointer is taken from the record, and the length shrinks by one pointer
            // size.
            end -= filePointerSize;
            long recKey = getFilePointerFromBytes(freeBytes, end);
            setBytesFromShort(freeBytes, 0, end | security);
            // update the key free space record
            returnCode = updateKeyRecord(startOfKeyFreeSpaceRecords, freeBytes);
            if (returnCode < 0) {
                return -1;
            }
            // update the current record with the new data
            returnCode = updateKeyRecord(recKey, bytes);
            if (returnCode < 0) {
                return -1;
            }
            return recKey;
        }
    } // addKeyRecord

    /** Delete a particular key record at offset recordKey */
    public final int deleteKeyRecord(long recordKey) {
        int returnCode;

        byte[] freeBytes = null;
        // With no free list yet, a new free space record is created. The deleted node goes in the
        // second slot, after the empty first slot used for the continuation. The last byte, 127,
        // marks the record as a free space record.
        if (startOfKeyFreeSpaceRecords == 0) {
            // create a free space record with two record keys that can
            // be the starting point for further free space management
            // and store the key in the second record slot
            freeBytes = new byte[nodeSize];
            int end = 2 + 2 * filePointerSize;
            setBytesFromShort(freeBytes, 0, end);
            setBytesFromFilePointer(freeBytes, end - filePointerSize, recordKey);
            // free space record marker
            freeBytes[nodeSize - 1] = 127;
            // add this key to the free space list
            long recKey = addKeyRecord(freeBytes);
            if (recKey < 0) {
                return status;
            }
            startOfKeyFreeSpaceRecords = recKey;
        } else {
            // get the free space record pointed to by the free space
            // list
            freeBytes = getKeyRecord(startOfKeyFreeSpaceRecords);
            if (freeBytes == null) {
                return status;
                }

            int val = getShortFromBytes(freeBytes, 0);
            int security = val & 0x8000;
            int end = val & 0x0FFF;
            // When the head record has no room left, the deleted node itself becomes the new head,
            // pointing back to the old head; it holds no free node pointers yet.
            if (end + filePointerSize + 1 >= nodeSize) {
                // unable to store any more record keys in this key-free
                // space record, so the deleted record becomes the new
                // key-free space record chained to the previous one
                freeBytes = new byte[nodeSize];
                end = 2 + filePointerSize;
                setBytesFromShort(freeBytes, 0, end);
                // free space record marker
                freeBytes[nodeSize - 1] = 127;

                setBytesFromFilePointer(freeBytes, 2, startOfKeyFreeSpaceRecords);
                startOfKeyFreeSpaceRecords = recordKey;
                returnCode = updateKeyRecord(startOfKeyFreeSpaceRecords, freeBytes);
                return returnCode;
            }
            // store this key in the current key-free space record
            setBytesFromFilePointer(freeBytes, end, recordKey);
            end += filePointerSize;
            setBytesFromShort(freeBytes, 0, (end | security));
            // update the key free space record
            returnCode = updateKeyRecord(startOfKeyFreeSpaceRecords, freeBytes);
            return returnCode;
        }

        return 0;
    } // deleteKeyRecord

    /** Seek the data file to a particular data record */
    public int seekToDataRecord(long recordKey) {
        int returnCode;
        // check that the seek location is within the range, signal
        // internal error
        if (recordKey < 0 || recordKey > endOfDataFileIndex) {
            warning("seekToDataRecord", "file position ("+recordKey+") out of range of file "
              +"("+endOfDataFileIndex+")");
            iostatus(returnCode = -90);
            return returnCode;
        }

        // seek to the data record
        if (idxFormat == 8) {
            iostatus(returnCode=  keyFile.seek(recordKey));
        } else {
            iostatus(returnCode = dataFile.seek(recordKey));
        }
        if (returnCode < 0) {
            return returnCode;
        }

        // set the current file index information and return
        currentDataFileIndex = recordKey;
        return 0;
    } // seekToDataRecord


    /** Get a particular data record at offset recordKey and read it */
    public final byte[] getDataRecord(long recordKey) {    
        // verify that the record is within bounds
        int returnCode = seekToDataRecord(recordKey);
        if (returnCode < 0) {    
            iostatus(returnCode);
            return null;
        }
        if (idxFormat == 8) {
            returnCode = readDataRecordHeader();
            if (returnCode < 0) {
                iostatus(returnCode);
                return null;
            }
            // An overlong format 8 record is cut to recordTo and sets status -4, but is still
            // returned.
            if (returnCode > recordTo) {
               warning("getDataRecord", "data record length ("+returnCode+") is larger than what is defined in the file specification ("+recordTo+")");
               iostatus(-4);
               returnCode = recordTo;
            }
            byte[] recordBytes = new byte[returnCode];
            returnCode = keyFile.read(recordBytes, 0, returnCode);
            if (returnCode < 0) {
                iostatus(returnCode);
                return null;
            } else if (dataCompression!=0 && returnCode > 0) {
                recordBytes = algorithm.decompress(recordBytes, 0, returnCode);
            }
            return recordBytes;
        } 
        // create a new record and read the data
        byte[] recordBytes = new byte[recordTo];
        iostatus(returnCode = dataFile.read(recordBytes));
        if (returnCode < 0)
            return null;
        // The buffer is trimmed to the size actually read, so variable records come back at their
        // real length.
        int len = dataFile.getReadSize();
        if (len != recordBytes.length) {
            byte[] tmp = new byte[len];
            System.arraycopy(recordBytes, 0, tmp, 0, len);
            recordBytes = tmp;
        }
        return recordBytes;
    } // getDataRecord

    /** Update a data record at offset recordKey */
    public final int updateDataRecord(long recordKey, byte[] bytes) {
        // A null bytes throws here, before the null check in the overload below.
        return updateDataRecord(recordKey, bytes, 0, bytes.length);
    }
    public final int updateDataRecord(long recordKey, byte[] bytes, int offset, int length) {    
        if (bytes == null) {
            warning("updateDataRecord", "cannot update record");
            return -30;
        }

        if (!isWritable()) {
            warning("updateDataRecord", "write operation attempted on file not open for output");
            return -48;
        }

        int returnCode;
        // seek to the record key
        iostatus(returnCode = seekToDataRecord(recordKey));
        if (returnCode < 0) {    
            return returnCode;
        }

        // For format 8 each record is written with its length header, after compression when it is
        // on. The header records the compressed length, and rewriting in place assumes that the
        // new record fits where the old one was.
        if (idxFormat == 8) {
            if (dataCompression != 0) {
                bytes = algorithm.compress(bytes, offset, length);
                offset = 0;
                length = bytes.length;
            }
            returnCode = writeDataRecordHeader(length);
            iostatus(returnCode = keyFile.write(bytes, offset, length));
            currentDataFileIndex = keyFile.getFilePointer();
        } else {
            dataFile.write(bytes, offset, length);
            iostatus(returnCode = dataFile.priorError());
            currentDataFileIndex = dataFile.getFilePointer();
        }
        if (returnCode < 0) {    
            return returnCode;
        }

        // update the current location of the record, and increment the
        // endOfFileIndex information if necessary
        if (currentDataFileIndex > endOfDataFileIndex) {
            endOfDataFileIndex = currentDataFileIndex;
            if (idxFormat == 8)
                endOfKeyFileIndex = currentDataFileIndex;
        }

        return returnCode;
    } // updateDataRecord

    // Add a data record
    public final long addDataRecord(byte[] bytes) {
        return addDataRecord(bytes, 0, bytes.length);
    }
    public final long addDataRecord(byte[] bytes, int offset, int length) {
        // verify we can write to the file
        if (!isWritable()) {
          warning("addDataRecord", "write operation attempted on file not open for output");
          return -48L;
        }

        // The free space layout differs: fixed records keep a list of pointers in index nodes,
        // while variable records chain through the deleted records themselves.
        if (!isVariable()) {
            return addDataRecordFixed(bytes, offset, length);
        } else
            return addDataRecordVariable(bytes, offset, length);
    } // addDataRecord

    private long allocateDataRecordFromEndOfFile(byte[] bytes) {
        return allocateDataRecordFromEndOfFile(bytes, 0, bytes.length);
    }

    //Allocate from end of .dat or of .idx8
    private long allocateDataRecordFromEndOfFile(byte[] bytes, int offset, int length) {
        // allocate a new record by setting it at the end of the file index
        long recKey = endOfDataFileIndex;

        int returnCode;
        if (idxFormat == 8) {
            if (dataCompression != 0) {
                bytes = algorithm.compress(bytes, offset, length);
                offset = 0;
                length = bytes.length;
            }
            // write the record out to the end of the index file
            iostatus(returnCode = keyFile.seek(endOfDataFileIndex));
            if (returnCode < 0) {    
                return -1;
            }

            returnCode=writeDataRecordHeader(length);
            returnCode = keyFile.write(bytes, offset, length);
            if (returnCode < 0) {
                return -1;
            }
            // For format 8 the new record becomes the shared end of the single file, so both end
            // indexes move together.
            endOfKeyFileIndex = keyFile.getFilePointer();
            endOfDataFileIndex = endOfKeyFileIndex;
        } else {
            // seek to the end of the data file
            iostatus(returnCode = dataFile.seek(endOfDataFileIndex));
            if (returnCode < 0) {
                return -1;
            }

            // write the record out to the end of the data file
            dataFile.write(bytes, offset, length);
            returnCode = dataFile.priorError();
            if (returnCode < 0) {
                return -1;
            }
            // update the endOfFileIndex information to reflect the new file length
            endOfDataFileIndex = dataFile.getFilePointer();
        }

        currentDataFileIndex = endOfDataFileIndex;

        // return the record ID of the newly added data record
        return recKey;
    } // allocateDataRecordFromEndOfFile

    private long addDataRecordFixed(byte[] bytes, int offset, int length) {
        int returnCode;

        // check if there are any data records currently in the free
        // space record list, if not, then allocate from the end of the file
        if (startOfDataFreeSpaceRecords == 0) {
            return allocateDataRecordFromEndOfFile(bytes, offset, length);
        }

        // get the next available free space record
        byte[] freeBytes = getKeyRecord(startOfDataFreeSpaceRecords);
        if (freeBytes == null) {
            return -1; // iostatus happened in getKeyRecord
        }

        int val = getShortFromBytes(freeBytes, 0);
        int security = val & 0x8000;
        int end = val & 0x0FFF;

        // take the last free record key from the free space record
        end -= filePointerSize;
        long recKey = getFilePointerFromBytes(freeBytes, end);

        // When the pointer taken was the last one in the record (the used end drops to the first
        // slot after the continuation), the free space record is itself freed, and the list moves
        // to its continuation.
        if (end <= 2 + filePointerSize) {
            // case where we run out of keys in the free space record, and we
            // need to remove this free space record entry itself
            long cont = getFilePointerFromBytes(freeBytes, 2);
            // delete the free space record itself from the record list
            returnCode = deleteKeyRecord(startOfDataFreeSpaceRecords); 
            if (returnCode < 0)
                return -1;
            startOfDataFreeSpaceRecords = cont;
        } else {
            // update the key free space record
            setBytesFromShort(freeBytes, 0, (end | security));
            returnCode = updateKeyRecord(startOfDataFreeSpaceRecords, freeBytes);
            if (returnCode < 0)
                return -1;
            }
        // update the current record with the new data and potentially
        // update the end of file index
         returnCode = updateDataRecord(recKey, bytes, offset, length);
        if (returnCode < 0) {
            return -1;
        }

        return recKey;
    } // addDataRecordFixed

    private int setDataRecordHeaderType(long recordKey, int info) {
        int returnCode;
        // read record
        int headerSize;
        smartFile file;
        if (idxFormat == 8) {
            file = keyFile;
            headerSize = getDataRecordHeaderSize();
        } else {
            file = dataFile.getSmartFile();
            headerSize = dataFile.MF_prefixSize();
        }
        returnCode = file.seek(recordKey);
        if (returnCode < 0) {    
            return returnCode;
        }
        byte[] header = new byte[headerSize];
        returnCode = file.read(header);
        if (returnCode < 0) {    
            return returnCode;
        }
        // The top 4 bits of the first header byte hold the record type: this code sets 2 for a
        // deleted record and 3 for the free space record.
        header[0] &= 0x0F; // clear bits 4-7
        header[0] |= (info<<4); // set bits 4-7 to requested indicator
        // write again
        returnCode = file.seek(recordKey);
        if (returnCode < 0) {    
            return returnCode;
        }
        return file.write(header);
    }

    private long addDataRecordVariable(byte[] bytes, int offset, int length) {
        if (startOfDataFreeSpaceRecords == 0) {
            return allocateDataRecordFromEndOfFile(bytes, offset, length);
        }
        // getDataRecord can change the depending-on value, so it is saved and restored around the
        // read; only positive values are restored.
        int avertdependingonchange = -1;
        if (dependingOn != null)
            avertdependingonchange = dependingOn.toInt();
        byte[] freeBytes = getDataRecord(startOfDataFreeSpaceRecords);
        if (freeBytes == null)
            return -1; // iostatus happened in getDataRecord
        if (avertdependingonchange > 0)
            dependingOn.move(avertdependingonchange); // keep the Depending On variable value across the read
        // The last pointer-sized field of the free space record holds the head of the chain of
        // deleted records; a record shorter than a pointer counts as an empty chain.
        int chainOff = freeBytes.length - filePointerSize; // 4 or 6
        long recordKey;
        if (chainOff < 0)
            recordKey = 0;
        else
            recordKey = getFilePointerFromBytes(freeBytes, chainOff);
        if (recordKey == 0) {
            return allocateDataRecordFromEndOfFile(bytes, offset, length);
        }
        // read record at offset recordKey, replace by next offset in header
        smartFile file;
        int headerSize;
        if (idxFormat == 8) {
            file = keyFile;
            headerSize = getDataRecordHeaderSize();
        } else {
            file = dataFile.getSmartFile();
            headerSize = dataFile.MF_prefixSize();
        }
        int returnCode = file.seek(recordKey);
        if (returnCode < 0) {    
            return returnCode;
        }
        byte[] header = new byte[headerSize+filePointerSize];
        returnCode = file.read(header);
        if (returnCode < 0) {    
            return returnCode;
        }
        returnCode = file.seek(recordKey);
        if (returnCode < 0) {    
            return returnCode;
        }
        // Each deleted record holds the next deleted record's pointer just after its header, so
        // taking one moves the chain head to that next record.
        long next = getFilePointerFromBytes(header, headerSize);
        setBytesFromFilePointer(freeBytes, chainOff, next);
        // set chain pointer to chain to the next free record
        returnCode=updateDataRecord(startOfDataFreeSpaceRecords, freeBytes);
        if (returnCode < 0)
            return returnCode;
        returnCode=setDataRecordHeaderType(startOfDataFreeSpaceRecords, 3);            
        if (returnCode < 0)
            return returnCode;
        // update the current record with the new data
        returnCode = updateDataRecord(recordKey, bytes, offset, length);
        if (returnCode < 0) {
            return returnCode;
        }
        return recordKey;
    } // addDataRecordVariable

    /** Delete a particular data record */
    public final int deleteDataRecord(long recordKey) {
        if (!isVariable()) {
            return deleteDataRecordFixed(recordKey);
        } else
            return deleteDataRecordVariable(recordKey);
    } // deleteDataRecord

    private int deleteDataRecordFixed(long recordKey) {
        byte[] freeBytes = null;
        if (startOfDataFreeSpaceRecords == 0) {
            // create a free space record with two record keys that can
            // be the starting point for further free space management
            // and store the key in the second record slot
            freeBytes = new byte[nodeSize];
            int end = 2 + 2 * filePointerSize;
            setBytesFromShort(freeBytes, 0, end);
            setBytesFromFilePointer(freeBytes, end - filePointerSize, recordKey);

            // free space record marker
            freeBytes[nodeSize - 1] = 127;

            // add this key to the free space list
            long recKey = addKeyRecord(freeBytes);
            if (recKey < 0) {
                return status;
            }
            startOfDataFreeSpaceRecords = recKey;
            // flag the record as deleted in data file
            int returnCode = updateKeyRecord(startOfDataFreeSpaceRecords, freeBytes);
            if (returnCode < 0) {
                return returnCode; 
            }
            return setDataRecordHeaderType(recordKey, 2);
        } else {
            // get the free space record pointed to by the free space
            // list
            freeBytes = getKeyRecord(startOfDataFreeSpaceRecords);
            if (freeBytes == null) {
                return status;
            }
            int val = getShortFromBytes(freeBytes, 0);
            int security = val & 0x8000;
            int end = val & 0x0FFF;
            // The full limit is two bytes short of the node size. When the record is full, a new
            // one is made with its continuation pointing to the old head and the deleted record in
            // the second slot.
            if (end >= nodeSize - 2) {
                // unable to store any more record keys in this free space record, so
                // need to allocate a new record for data free space
                // create a free space record with two record keys that can be the
                // starting point for further free space management
                // and store the key in the second record slot
                freeBytes = new byte[nodeSize];
                end = 2 + 2 * filePointerSize;
                setBytesFromShort(freeBytes, 0, end);
                setBytesFromFilePointer(freeBytes, 2, startOfDataFreeSpaceRecords);
                setBytesFromFilePointer(freeBytes, end - filePointerSize, recordKey);

                // free space record marker
                freeBytes[nodeSize - 1] = 127;

                // add this key to the free space list
                long recKey = addKeyRecord(freeBytes);
                if (recKey < 0) {
                    return status;
                }
                startOfDataFreeSpaceRecords = recKey;
                // flag the record as deleted in data file
                int returnCode = updateKeyRecord(startOfDataFreeSpaceRecords, freeBytes);
                if (returnCode < 0) {
                    return returnCode; 
                }
                return setDataRecordHeaderType(recordKey, 2);
            }
            // store this key in the current key-free space record, update header and flag
            setBytesFromFilePointer(freeBytes, end, recordKey);
            end += filePointerSize;
            setBytesFromShort(freeBytes, 0, (end | security));
            int returnCode = updateKeyRecord(startOfDataFreeSpaceRecords, freeBytes);
            if (returnCode < 0)
                    return returnCode; 

            return setDataRecordHeaderType(recordKey, 2);
        }
    } // deleteDataRecordFixed

    private int deleteDataRecordVariable(long recordKey) {
        byte[] freeBytes = null;
        if (startOfDataFreeSpaceRecords == 0) {
            // create a free space record for variable records initialized with null bytes - at least filePointerSize
            int minFreeRecSize = recordTo;
            if (minFreeRecSize < filePointerSize)
                minFreeRecSize = filePointerSize;
            freeBytes = new byte[minFreeRecSize];
            long key = allocateDataRecordFromEndOfFile(freeBytes);
            if (key < 0) {
                warning("deleteDataRecordVariable", "internal error allocating data record");
                return -30;
            }
            startOfDataFreeSpaceRecords = key;
        } else freeBytes = getDataRecord(startOfDataFreeSpaceRecords);
        if (freeBytes == null) {
            warning("deleteDataRecordVariable", "internal error allocating data record");
            return -30;
        }
        byte[] bytes = getDataRecord(recordKey);
        if (bytes == null) {
            return -1; // iostatus happened in getDataRecord
        }
        int offset = freeBytes.length - filePointerSize;
        long freeRecordKey;
        if (offset < 0) freeRecordKey = 0;
        else freeRecordKey = getFilePointerFromBytes(freeBytes, offset);
        // add the deleted data record to the chain of delete records
        // set the chain pointer to the current free record
        setBytesFromFilePointer(bytes, 0, freeRecordKey);
        // write the data record with the chain pointer
        int returnCode=updateDataRecord(recordKey, bytes);
        if (returnCode < 0)
            return returnCode;
        returnCode=setDataRecordHeaderType(recordKey, 2);
        if (returnCode < 0)
            return returnCode;
        // let the free space record point to the deleted record
        setBytesFromFilePointer(freeBytes, offset, recordKey);
        returnCode=updateDataRecord(startOfDataFreeSpaceRecords, freeBytes);
        if (returnCode < 0)
            return returnCode;
        returnCode=setDataRecordHeaderType(startOfDataFreeSpaceRecords, 3);            
        return returnCode;
    } // deleteDataRecordVariable

    /** Get the length and creation date/time, variables, from a keyFileHeader */
    private long getFileHeaderLength() {
        // For format 8 files with records over 4095 bytes the header starts with a 4-byte length,
        // so 2 is added to match the 2-byte case. The low 12 bits give the length.
        return (idxFormat == 8 && recordTo > 4095 ? 2L+(getIntFromBytes(keyFileHeader, 0) & 0xFFFL) : (getShortFromBytes(keyFileHeader, 0)&0xFFF));
    }
    private Date getCreationDateAndTime() {
        // The date is stored as ASCII digit pairs: year, month, day, hour, minute, second and then
        // century. A century outside 19 to 20 is taken as 20.
        int year = (((int)keyFileHeader[8] & 0xFF) - '0') * 10 + (((int)keyFileHeader[9] & 0xFF) - '0');
        int month = (((int)keyFileHeader[10] & 0xFF) - '0') * 10 + (((int)keyFileHeader[11] & 0xFF) - '0');
        int day = (((int)keyFileHeader[12] & 0xFF) - '0') * 10 + (((int)keyFileHeader[13] & 0xFF) - '0');
        int hour = (((int)keyFileHeader[14] & 0xFF) - '0') * 10 + (((int)keyFileHeader[15] & 0xFF) - '0');
        int min = (((int)keyFileHeader[16] & 0xFF) - '0') * 10 + (((int)keyFileHeader[17] & 0xFF) - '0');
        int sec = (((int)keyFileHeader[18] & 0xFF) - '0') * 10 + (((int)keyFileHeader[19] & 0xFF) - '0');
        int cen = (((int)keyFileHeader[20] & 0xFF) - '0') * 10 + (((int)keyFileHeader[21] & 0xFF) - '0');
        if (cen < 19 || cen > 20) cen = 20;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, cen * 100 + year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // Calendar.HOUR is the 12-hour field, so the stored hour carries no AM/PM. The same field
        // is used on write, so writing and reading stay consistent with each other.
        cal.set(Calendar.HOUR, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        return cal.getTime();
    }
    private void setCreationDateAndTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int cen = cal.get(Calendar.YEAR) / 100;
        int year = cal.get(Calendar.YEAR) % 100;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        keyFileHeader[8] = (byte) (year / 10 + '0');
        keyFileHeader[9] = (byte) (year % 10 + '0');
        keyFileHeader[10] = (byte) (month / 10 + '0');
        keyFileHeader[11] = (byte) (month % 10 + '0');
        keyFileHeader[12] = (byte) (day / 10 + '0');
        keyFileHeader[13] = (byte) (day % 10 + '0');
        keyFileHeader[14] = (byte) (hour / 10 + '0');
        keyFileHeader[15] = (byte) (hour % 10 + '0');
        keyFileHeader[16] = (byte) (min / 10 + '0');
        keyFileHeader[17] = (byte) (min % 10 + '0');
        keyFileHeader[18] = (byte) (sec / 10 + '0');
        keyFileHeader[19] = (byte) (sec % 10 + '0');
        keyFileHeader[20] = (byte) (cen / 10 + '0');
        keyFileHeader[21] = (byte) (cen % 10 + '0');
        try {
            // The 14 date bytes are copied again at offset 22.
            System.arraycopy(keyFileHeader, 8, keyFileHeader, 22, 14);
        } catch (Exception e) {}
    }

    /** variables in header */
    private int getMaxRecordLength() {
        return (int) getIntFromBytes(keyFileHeader, 54);
    }
    private void setMaxRecordLength(int length) {
        setBytesFromInt(keyFileHeader, 54, length);
    }
    private int getMinRecordLength() {
        return (int) getIntFromBytes(keyFileHeader, 58);
    }
    private void setMinRecordLength(int length) {
        setBytesFromInt(keyFileHeader, 58, length);
    }
    private int getTreeHeight() {
        return (int) getIntFromBytes(keyFileHeader, 104);
    }
    private void setTreeHeight(int height) {
        setBytesFromInt(keyFileHeader, 104, height);
    }

    private void setVersionInformation() {
        keyFileHeader[108] = (byte) 'H';
        keyFileHeader[109] = (byte) 'C';
        keyFileHeader[110] = (byte) 'I';
        keyFileHeader[111] = (byte) '.';

        keyFileHeader[112] = (byte) 'H';
        keyFileHeader[113] = (byte) 'C';
        keyFileHeader[114] = (byte) 'I';
        keyFileHeader[115] = (byte) '.';
    }

    /** end of key file index in header */
    private long getEndOfKeyFileIndex() {
        return getLongFromBytes(keyFileHeader, 120);
    }
    private void setEndOfKeyFileIndex(long endOfKeyFileIndex) {
        setBytesFromLong(keyFileHeader, 120, endOfKeyFileIndex);
    }

    /** end of data file index in header */
    private long getEndOfDataFileIndex() {
        return getLongFromBytes(keyFileHeader, 128);
    }
    private void setEndOfDataFileIndex(long endOfDataFileIndex) {
        setBytesFromLong(keyFileHeader, 128, endOfDataFileIndex);
    }

    /** get number of keys */
    private int getNumberOfKeys() {
        return getShortFromBytes(keyFileHeader, 140);
    }
    private void setNumberOfKeys(int numberOfKeys) {
        setBytesFromShort(keyFileHeader, 140, numberOfKeys);
    }

    /** get start of key information records */
    private long getStartOfKeyInfoRecords() {
        return getLongFromBytes(keyFileHeader, 144);
    }
    private void setStartOfKeyInfoRecords(long startOfKeyInfoRecords) {
        setBytesFromLong(keyFileHeader, 144, startOfKeyInfoRecords);
    }

    /** get start of data free space records */
    private long getStartOfDataFreeSpaceRecords() {
        return getLongFromBytes(keyFileHeader, 152);
    }
    private void setStartOfDataFreeSpaceRecords(long startOfDataFreeSpaceRecords) {
        setBytesFromLong(keyFileHeader, 152, startOfDataFreeSpaceRecords);
    }

    /** get start of key free space records */
    private long getStartOfKeyFreeSpaceRecords() {
        return getLongFromBytes(keyFileHeader, 160);
    }
    private void setStartOfKeyFreeSpaceRecords(long startOfKeyFreeSpaceRecords) {
        setBytesFromLong(keyFileHeader, 160, startOfKeyFreeSpaceRecords);
    }

    private void setKeyFileRecordLength(int length) {
        setBytesFromShort(keyFileHeader, 174, length);
    }

    public void setRecordHeader(byte[] bytes, int type) {
        switch (type) {
        case STD_FILE_HEADER_TYPE:
            // The first short (or int for large format 8 records) holds type 3 in the top bits and
            // the length of the record after that field, for example 0x3000 | 1022 for a 1024-byte
            // node.
            if (idxFormat == 8 && recordTo > 4095)
                setBytesFromInt(bytes, 0,   0x30000000 | nodeSize-4);
            else setBytesFromShort(bytes, 0, 0x3000 | nodeSize-2);
            break;
        // Key block records get a header only for format 8; the missing break falls through to the
        // default case, which does nothing more.
        case IDX_KEY_BLOCK_HEADER_TYPE:
            if (idxFormat == 8) {
                if (recordTo > 4095) setBytesFromInt(bytes, 0,   0x30000000 | nodeSize-4);
                else setBytesFromShort(bytes, 0, 0x3000 | nodeSize-2);
        }
        default:
            break;
        } // switch
    } // setRecordHeader

    /** get a long from a buffer at an offset */
    private long getLongFromBytes(byte[] bytes, int offset) {
        return ((long) (bytes[offset] & 0xFF)<<56)
                | ((long) (bytes[offset+1] & 0xFF)<<48)
                | ((long) (bytes[offset+2] & 0xFF)<<40)
                | ((long) (bytes[offset+3] & 0xFF)<<32)
                | ((long) (bytes[offset+4] & 0xFF)<<24)
                | ((long) (bytes[offset+5] & 0xFF)<<16)
                | ((long) (bytes[offset+6] & 0xFF)<<8)
                | ((long) (bytes[offset+7] & 0xFF));
    }

    /** put a long into a buffer at an offset */
    private void setBytesFromLong(byte[] bytes, int offset, long value) {
        bytes[offset] = (byte) ((value>>56) & 0xFF);
        bytes[offset+1] = (byte) ((value>>48) & 0xFF);
        bytes[offset+2] = (byte) ((value>>40) & 0xFF);
        bytes[offset+3] = (byte) ((value>>32) & 0xFF);
        bytes[offset+4] = (byte) ((value>>24) & 0xFF);
        bytes[offset+5] = (byte) ((value>>16) & 0xFF);
        bytes[offset+6] = (byte) ((value>>8) & 0xFF);
        bytes[offset+7] = (byte) (value & 0xFF);
    }

    /** get an int from a buffer at an offset */
    private long getIntFromBytes(byte[] bytes, int offset) {
        // The int is built in int arithmetic, so a top bit set gives a negative long.
        return (((bytes[offset] & 0xFF)<<24)
                | ((bytes[offset+1] & 0xFF)<<16)
                | ((bytes[offset+2] & 0xFF)<<8)
                | (bytes[offset+3] & 0xFF));
    }

    /** put an int into a buffer at an offset */
    private void setBytesFromInt(byte[] bytes, int offset, long value) {
    	bytes[offset] = (byte) ((value>>24) & 0xFF);
    	bytes[offset+1] = (byte) ((value>>16) & 0xFF);
    	bytes[offset+2] = (byte) ((value>>8) & 0xFF);
    	bytes[offset+3] = (byte) (value & 0xFF);
    }

    /** get a file pointer from a buffer at an offset based on the file pointer size */
    private long getFilePointerFromBytes(byte[] bytes, int offset) {
        if (filePointerSize == 4) {
            return ((long) (bytes[offset] & 0xFF)<<24)
                | ((long) (bytes[offset+1] & 0xFF)<<16)
                | ((long) (bytes[offset+2] & 0xFF)<<8)
                | ((long) (bytes[offset+3] & 0xFF));
        } else if (filePointerSize == 6) {
            return ((long) (bytes[offset] & 0xFF)<<40)
                | ((long) (bytes[offset+1] & 0xFF)<<32)
                | ((long) (bytes[offset+2] & 0xFF)<<24)
                | ((long) (bytes[offset+3] & 0xFF)<<16)
                | ((long) (bytes[offset+4] & 0xFF)<<8)
                | ((long) (bytes[offset+5] & 0xFF));
        }
        // Any other pointer size reads as -1 and writes nothing.
        return -1;
    }

    /** put a file pointer into a buffer at an offset based on the file pointer size */
    private void setBytesFromFilePointer(byte[] bytes, int offset, long value) {
        if (filePointerSize == 4) {
            bytes[offset] = (byte) ((value>>24) & 0xFF);
            bytes[offset+1] = (byte) ((value>>16) & 0xFF);
            bytes[offset+2] = (byte) ((value>>8) & 0xFF);
            bytes[offset+3] = (byte) (value & 0xFF);
        } else if (filePointerSize == 6) {
            bytes[offset] = (byte) ((value>>40) & 0xFF);
            bytes[offset+1] = (byte) ((value>>32) & 0xFF);
            bytes[offset+2] = (byte) ((value>>24) & 0xFF);
            bytes[offset+3] = (byte) ((value>>16) & 0xFF);
            bytes[offset+4] = (byte) ((value>>8) & 0xFF);
            bytes[offset+5] = (byte) (value & 0xFF);
        }
    }

    /** get short record from a buffer at an offset */
    private int getShortFromBytes(byte[] bytes, int offset) {
        return (((bytes[offset] & 0xFF)<<8)
                | (bytes[offset+1] & 0xFF));
    }

    /** put short record into a buffer at an offset */
    private void setBytesFromShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) ((value>>8) & 0xFF);
        bytes[offset+1] = (byte) (value & 0xFF);
    }

    /** flag to indicate if the key compression is using suppress trailing spaces */
    public final boolean getSuppressTrailingSpaces (int bTreeIndex) {
        return ((getKeyCompression(bTreeIndex) & 4) != 0);
    }

    /** flag to indicate if the key compression is using suppress leading null character */
    public final boolean getSuppressLeadingChars (int bTreeIndex) {
        return ((getKeyCompression(bTreeIndex) & 2) != 0);
    }

    /** flag to indicate if the key compression is using suppress duplicate keys */
    public final boolean getSuppressDuplicateKeys (int bTreeIndex) {
        return ((getKeyCompression(bTreeIndex) & 1) != 0);
    }

    /** get the node size */
    public final int getIndexNodeRecordSize () {
        return nodeSize;
    }

    /** get duplicatesAllowed for an index. You may want to try/catch to avoid exceptions too */
    public final boolean getDuplicatesAllowed(int index) {
        if (keyDuplicatesAllowed != null) {
            return keyDuplicatesAllowed[index];
        } else return false;
    }

    /**
        Get isOpen.
    */
    public boolean fileIsOpen(){
        return isOpen;
    }
    
    /**
        Get readable and not writable.
    */
    public boolean isInput() {
        return readable && !writable;

    }
    /**
        Get writable and not readable.
    */
    public boolean isOutput() {
        return writable && !readable;

    }
    /**
        Get readable and writable.
    */
    public boolean isIO() {
        return readable && writable;

    }
    
    /**
        Get extend.
    */
    public boolean isExtend() {
          return extend;	
    }
    
    /**
        Get readable.
    */
    public boolean isReadable() {
        return readable;
    }
    
    /**
        Get writable.
    */
    public boolean isWritable() {
        return writable;
    }
    
    /**
        Get !fileAlreadyExists.
    */
    public boolean isNewFile() {
        return !fileAlreadyExists;
    }

    public void flushCache() {
    }

    // re-read the header information and position at the start of both files
    public void reset() {
        keyFileHeader = null;
        keyInfoRecords = null;
        readHeaderInformation();
        seekToKeyRecord(0);
        seekToDataRecord(0);
    }

    public boolean isVariable() {
        // Bits 2 or 4 of newModes force variable records; otherwise only a depending-on variable
        // makes them variable.
        boolean override_variable = ((newModes & 2) != 0);
        boolean override_varying = ((newModes & 4) != 0);
        if (override_variable)
            return true;
        if (override_varying)
            return true;
        return dependingOn != null;
    }
    /** sets the io status, overriding previous status
       @param status  I/O status
   */
    public final void iostatus(int status) {
    	this.status = status;
    }
    
    /** gets the io status and resets it to zero
        @return I/O status
    */
    public final int getStatus() {
    	int myStatus = status;
    	 status = 0;
        return myStatus;
    }
    /** get the file pointer size */
    public final int getFilePointerSize() {
        return filePointerSize;
    }

    /** get the index header size (0, 2 or 4) */
    public final int getIdxHeaderSize() {
        return idxHeaderSize;
    }

    public final boolean isIdx8() {
        return idxFormat == 8;
    }

    /** get the size of the data record header */
    public final int getDataRecordHeaderSize()  {
        // Records up to 4095 bytes use a 2-byte header and larger ones a 4-byte header; 0x40 is
        // set in the top bits on write, and the length's top 4 bits are dropped on read.
        return recordTo < 4096 ? 2 : 4;
    }

    public final int writeDataRecordHeader(int size) {
        int  writingAlignment =getDataRecordHeaderSize();
        byte[] temporaryStorage = new byte[writingAlignment];
        if (writingAlignment == 2) {
            temporaryStorage[0] = (byte)(((size >> 8)&255L)|0x40);
            temporaryStorage[1] = (byte)(((size)&255L));
        } else {
            temporaryStorage[0] = (byte)(((size >> 24)&255L)|0x40);
            temporaryStorage[1] = (byte)(((size >> 16)&255L));
            temporaryStorage[2] = (byte)(((size>>8)&255L));
            temporaryStorage[3] = (byte)(((size)&255L));
         }
        return keyFile.write(temporaryStorage,0,writingAlignment);
    }
    public final int readDataRecordHeader() {
        int readingAlignment = getDataRecordHeaderSize();
        byte[] temporaryStorage = new byte[readingAlignment];
        int rc = keyFile.read(temporaryStorage,0,readingAlignment);
        if (rc < 0) return rc;
        // Only a full read of 2 or 4 bytes is accepted; a short read gives -30.
        if (rc == 4)
            return
                   ((temporaryStorage[0]&15)<<24)
                |  ((temporaryStorage[1]&255)<<16)
                |  ((temporaryStorage[2]&255)<<8)
                |  ((temporaryStorage[3]&255));
        else if (rc == 2)
            return
                  ((temporaryStorage[0]&15)<<8)
                |  ((temporaryStorage[1]&255));
        else {
            warning("deleteDataRecordVariable", "error reading data record");
            return -30;
        }
    }

    public interface Compression {
        public byte[] decompress(byte[] buf, int offset, int length);
        public byte[] compress(byte[] buf, int offset, int length);
    }
    private static int CurrentCompression = 0;
    private static Compression BuiltinCompression = null;
    private static Compression[] UserCompressions = null;
    private static boolean InittedCompression = false;
    // user compression algorithms can be registered for the ids 0x80 - 0xFF
    public static void InitCompression() {
        InittedCompression = true;
        if (BuiltinCompression == null)
            BuiltinCompression = new CBLDC001();
        String s = RuntimeEnvironment.getGlobalParameter("FILESYSTEMCOMPRESSION");
        if (s != null) for (String t: s.split(";")) {
            String[] u = t.split(":");
            if (u.length == 2) try {
                    SetCompression(Integer.parseInt(u[0]), u[1]);
                    CurrentCompression(Integer.parseInt(u[0]));
            } catch (NumberFormatException e) {}
            else if (u.length == 1) {
                if (u[0].equalsIgnoreCase("on") || u[0].equalsIgnoreCase("yes") || u[0].equalsIgnoreCase("true") || u[0].equals("1"))
                    CurrentCompression(0x01);
                else if (u[0].equalsIgnoreCase("off") || u[0].equalsIgnoreCase("no")|| u[0].equalsIgnoreCase("false") || u[0].equals("0"))
                    CurrentCompression(0x00);
            }

        }
    }
    public static void SetCompression(int dataCompression, Compression algorithm) {
       // Only ids 0x80 to 0xFF can be registered; id 1 is always the builtin algorithm.
       if (dataCompression < 0x80 || dataCompression > 0xff) return;
       if (UserCompressions == null) UserCompressions = new Compression[0x80];
       UserCompressions[dataCompression-0x80] = algorithm;
    }
    public static boolean SetCompression(int dataCompression, String className) {
        if (dataCompression < 0x80 || dataCompression > 0xff) return false;
        Compression userAlgorithm = null;
        try {
            userAlgorithm = Compression.class.cast(Class.forName(className).newInstance());
        } catch (InstantiationException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (ClassNotFoundException e) {
            return false;
        }
        SetCompression(dataCompression, userAlgorithm);
        return true;
    }
    public static Compression GetCompression(int dataCompression) {
       if (!InittedCompression) InitCompression(); // lazy initialization
       if (dataCompression == 1) // builtin algorithm
           return BuiltinCompression;
       else if (dataCompression >= 0x80 && dataCompression <= 0xff && UserCompressions != null)
           return UserCompressions[dataCompression-0x80];
       else return null;
    }
    public static int CurrentCompression(int dataCompression) {
      // An id with no algorithm leaves the current id unchanged, and -1 just reads it back.
      if (GetCompression(dataCompression) == null) return CurrentCompression;
      else CurrentCompression = dataCompression;
      return dataCompression;
    }
    public static class CBLDC001 implements Compression {
        /*  decodes in as from file. Assuming ISO-8859-1, one byte per char */
        @Override
        public final byte[] decompress(byte[] buf, int start, int len) {
            int end = start+len;
            // An empty buffer or a range past its end is returned unchanged.
            if (buf.length == 0 || end > buf.length) return buf;
            int b,j,m,i,tmpidx;
            byte n;
            byte[] tmp = new byte[buf.length];
            tmpidx=0;
            for (i = start; i < end; i++) {
                b = buf[i] & 255;
                // Code bytes mean: below 32, the next byte repeated code+1 times; above 224, the
                // next byte repeated code-223 times; above 192, zeros; above 160, null bytes;
                // above 128, spaces; anything else is a plain byte. Worked example: 0x83 gives 4
                // spaces.
                if (b < 32) {
                    n = buf[i+1];
                    m = b+1;
                    tmp = makeroom(tmp, tmpidx, m);
                    for (j = 0; j < m; j++) {
                        tmp[tmpidx++] = n;
                    }
                    i++;
                } else if (b > 224) {
                    n = buf[i+1];
                    m = b-224+1;
                    tmp = makeroom(tmp, tmpidx, m);
                    for (j = 0; j < m; j++) {
                        tmp[tmpidx++] = n;
                    }
                    i++;
                } else if (b > 192) {
                    m = b-192+1;
                    tmp = makeroom(tmp, tmpidx, m);
                    for (j = 0; j < m; j++) {
                        tmp[tmpidx++] = (byte)'0';
                    }
                } else if (b > 160) {
                    m = b-160+1;
                    tmp = makeroom(tmp, tmpidx, m);
                    for (j = 0; j < m; j++) {
                        tmp[tmpidx++] = (byte)0;
                    }
                } else if (b > 128) {
                    m = b-128+1;
                    tmp = makeroom(tmp, tmpidx, m);
                    for (j = 0; j < m; j++) {
                        tmp[tmpidx++] = (byte)' ';
                    }
                } else {
                    tmp = makeroom(tmp, tmpidx, 1);
                    // plain character
                    tmp[tmpidx++] = buf[i];
                }
            }
            byte[] ret = new byte[tmpidx];
            System.arraycopy(tmp, 0, ret, 0, tmpidx);
            return ret;
        }

        // run length encoding of spaces, nulls, zeros and repeated characters
        @Override
        public byte[] compress(byte[] buf, int start, int len) {
            int end = start+len;
            if (buf.length == 0 || end > buf.length) return buf;
            int i,count=0,tmpidx;
            byte lastbyte;
            byte b;
            byte[] tmp = new byte[buf.length];
            tmpidx = 0;
            // lastbyte starts as a value different from the first byte, so the first byte never
            // counts as a run.
            lastbyte = (byte)(buf[0] == 0 ? 1 : 0);
            for (i = start; i < end; i++) {
                b = buf[i];
                if (b == lastbyte) {
                    count = 1;
                    while (i < end && buf[i] == lastbyte) {
                        count++;
                        i++;
                    }
                    i--;
                } else {
                    count = 0;
                    // output would not be smaller than the input, return it uncompressed
                    if (tmpidx == tmp.length) {
                        System.arraycopy(buf, start, tmp, 0, tmpidx);
                        return tmp;
                    }
                    if (b < (byte)32 || (b > 127)) {
                        tmp[tmpidx++] = 0; // escape control and high characters
                        if (tmpidx == tmp.length) {
                            System.arraycopy(buf, start, tmp, 0, tmpidx);
                            return tmp;
                        }
                        tmp[tmpidx++] = b;
                    } else {
                        tmp[tmpidx++] = b;
                    }
                }
                if (count > 0)
                    tmpidx--;
                while (count > 0) {
                    if (tmpidx == tmp.length) {
                        System.arraycopy(buf, start, tmp, 0, tmpidx);
                        return tmp;
                    }
                    // Runs are written in chunks of at most 32, with one code byte per chunk.
                    // Space, null and '0' runs are a single code byte; other printable runs are
                    // 0xE0 plus the count, followed by the byte.
                    if (lastbyte == (byte)32)
                        tmp[tmpidx++] = (byte)((count >= 32 ? 32 : count)-1+0x80);
                    else if (lastbyte == (byte)0) {
                        tmpidx--;
                        tmp[tmpidx++] = (byte)((count >= 32 ? 32 : count)-1+0xA0);
                    } else if (lastbyte == (byte)'0')
                        tmp[tmpidx++] = (byte)((count >= 32 ? 32 : count)-1+0xC0);
                    else if (lastbyte > 20 && lastbyte <= 127) {
                        tmp[tmpidx++] = (byte)((count >= 32 ? 32 : count)-1+0xE0);
                        if (tmpidx == tmp.length) {
                            System.arraycopy(buf, start, tmp, 0, tmpidx);
                            return tmp;
                        }
                        tmp[tmpidx++] = lastbyte;
                    } else {
                        tmpidx--;
                        count--;
                        tmp[tmpidx++] = (byte)(count % 32);
                        if (tmpidx == tmp.length) {
                            System.arraycopy(buf, start, tmp, 0, tmpidx);
                            return tmp;
                        }
                        tmp[tmpidx++] = lastbyte;
                    }
                    count -= 32;
                }
                lastbyte = b;
                }
                byte[] ret = new byte[tmpidx];
                System.arraycopy(tmp, 0, ret, 0, tmpidx);
                return ret;
        }

        private static byte[] makeroom(byte[] tmp, int current, int count) {
            int need = current+count;
            // The buffer doubles to the needed size when it would be full, so repeated runs grow
            // it rarely.
            if (need >= tmp.length) {
                byte[] ttmp = new byte[need*2];
                System.arraycopy(tmp, 0, ttmp, 0, current);
                tmp = ttmp;
            }
            return tmp;
        }

        private static String dump(byte[] in) {
            String x = "";
            for (int i = 0; i < in.length; i++) {
                x += (in[i]+", ");
            }
            return x;
        }
        // compresses and decompresses each argument and compares the result
        public static void main(String[] args) {
            Compression testComp = new CBLDC001();
            System.out.println("testing default compression algorithm CBLDC001");
            for (String testInput: args) {
                byte[] in = null;

                try {
                    in = testInput.getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
                System.out.println("  test input:        '"+dump(in)+"'");
                byte[] out = testComp.compress(in, 0, in.length);
                System.out.println("  test compressed:   '"+dump(out)+"'");
                byte[] back = testComp.decompress(out, 0, out.length);
                System.out.println("  test decompressed: '"+dump(back)+"'");
                System.out.println("  test equals: "+Arrays.equals(in, back));
                System.out.println();
            }
        }
    }
}// MFFile
