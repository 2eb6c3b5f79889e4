/*
 * Batch-registers DCB records for indexed data files. main asks for a folder and whether to
 * recurse, then scanFolder walks it and skips .vix, .idx and .dcb files. For each remaining file,
 * readFileAndLoadDCB tries the MF header parser and then the ACU one, and on success writes a DCB
 * with the parsed key layout. The parsers and the DCB writer share results only through static
 * fields (protocol, orientation, recFormat, record lengths, primary and alternate key lists), so
 * each file must be fully parsed and saved before the next begins. All outcomes go to the log
 * writer bfw, which main opens before scanning and closes afterwards.
 */
package com.welbenex.ecs.util;

import com.welbenex.ecs.isamsql.DCB;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Vector;

/**
 * This utility allows for the automatic (or batch mode) generation of DCB
 * (ISAMSQL) information for Index files exported from Micro Focus
 * or ACUCOBOL applications. 
 *
 */
public class AutoLoadDCBInfo {
	
	/**
	 * Every generated DCB gets this charset; no header byte is read to choose it.
	 */
	static String ASCII_CHARSET = "ISO-8859-1";
	/**
	 * Log writer opened in main; every scan and load method writes to it, so they may run only
	 * while it is open.
	 */
	static BufferedWriter bfw;
	static String dsnPath, dsnName, protocol, orientation, recFormat;
	/**
	 * Alternate-key segments, one entry per segment in each of the four parallel lists, so index k
	 * in every list describes the same segment; the primary key is moved out to
	 * dcbKeyOff/dcbKeylen before these lists reach the DCB.
	 */
	static ArrayList<Integer> keyOffs = new ArrayList<Integer>();
	static ArrayList<Integer> keyLens = new ArrayList<Integer>();
	static ArrayList<Boolean> keyDups = new ArrayList<Boolean>();
	/**
	 * Group number shared by the segments of one multi-segment alternate key, or -1 for a key that
	 * is in no group.
	 */
	static ArrayList<Integer> keyGroups = new ArrayList<Integer>();
	/**
	 * Minimum and maximum record lengths read from the current file's header.
	 */
	static int minLen = 0;
	static int dcbLrecl = 0;
	/**
	 * Primary key segment offsets and lengths; null until key 0 of the current file has been
	 * decoded.
	 */
	static Integer[] dcbKeyOff = null;
	static Integer[]  dcbKeylen = null;
	static int passCntr=0, failCntr=0;

	static boolean recursive = false;

	/**
	 * Each run names its log from the current millisecond time, e.g. LoadLog_1700000000000.txt, in
	 * the working directory.
	 */
	public static void main(String[] args) {
		System.out.println("\n\n[2********Auto DCB Loader*********]");
		Scanner in = new Scanner(System.in);
		System.out.println("Enter directory location for files to be converted:");
		String inputDir = in.nextLine();
		System.out.println("Scan subdirectories?:[y/n]");
		String choice = in.nextLine();
		// Any answer other than y or Y turns recursion off.
		if (choice.toLowerCase().equals("y"))
			recursive = true;
		else
			recursive = false;
		// Closing the Scanner also closes System.in, so no more console input can be read after
		// this.
		in.close();
		String logName;
		try {
			long time = System.currentTimeMillis(); 
			logName = "LoadLog_"+time+".txt";
			bfw= new BufferedWriter(new FileWriter(logName));
			scanFolder(inputDir);
			bfw.close();
		} catch (IOException e) {
			System.out.println("[********Auto DCB Loader**IO**Err*****]");
			e.printStackTrace();
			return;
		}

		System.out.println("\nSuccesfully loaded DCB info for "+passCntr+" files.");
		if(failCntr>0)
			System.out.println("Load failed for "+failCntr+" files.");
		System.out.println("\nLog information written to "+logName);
	}

	/**
	 * Walks the folder depth-first and enters subfolders only when recursive is set. listFiles
	 * returns null for an unreadable path or a non-directory; that is logged as FAIL without
	 * counting a file failure.
	 */
	private static void scanFolder(String inputDir) throws IOException {
		File inputfolder = new File(inputDir);
		File[] listOfFiles = inputfolder.listFiles(); 
		if (listOfFiles == null) {
			bfw.newLine();
			bfw.write("FAIL:Cannot read directory: " + inputDir);
			return;
		}
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) { //print loaded file
				dsnPath = listOfFiles[i].getAbsolutePath();
			
				// Index and DCB companions are skipped by extension, case-insensitively; the
				// probes find each data file's index later from the data file's own name.
				String fnameLower = dsnPath.toLowerCase();
				if(fnameLower.endsWith(".vix") || fnameLower.endsWith(".idx") ||  fnameLower.endsWith(".dcb"))
					continue;
				System.out.print(".");
				bfw.newLine();
				bfw.write("Loading: "+ dsnPath);
				// dsnPath is the only channel to readFileAndLoadDCB, so it must be set just before
				// this call.
				readFileAndLoadDCB();

			} else if (listOfFiles[i].isDirectory() &&  recursive) {
				scanFolder(listOfFiles[i].getAbsolutePath());
			}
		}
	}

	/**
	 * Derives dsnName as the upper-cased name after the last separator, e.g. /data/cust.dat gives
	 * CUST.DAT, then parses the header. On success it fills and saves a DCB. Each PASS or FAIL
	 * adds one to the matching counter.
	 */
	private static void readFileAndLoadDCB() throws IOException {
		dsnName = dsnPath.substring(dsnPath.lastIndexOf(File.separatorChar) + 1).toUpperCase();
		if (readFileHeader()) {
			DCB newDCB = new DCB(dsnName, dsnPath, true);
			try {
				// protocol, orientation and recFormat are left in static fields by the parser; a
				// value the DCB rejects fails only this file, and the scan goes on.
				newDCB.addProtocol(protocol);
				newDCB.setOrientation(orientation);
				newDCB.setRecordFormat(recFormat);
			} catch (DCB.InvalidDCBException e) {
				++failCntr;
				bfw.newLine();
				bfw.write("FAIL:=>[InvalidDCBException:] "+e.getMessage());
				return;
			}
			//default is ASCII_CHARSET for now
			newDCB.setCharset(ASCII_CHARSET);
			newDCB.setKeyOffset(dcbKeyOff);
			newDCB.setKeyLength(dcbKeylen);

			// These lists hold only keys after key 0, because both parsers move the primary key
			// out and clear them.
			newDCB.setAltKeyOffsets(keyOffs.toArray (new Integer[0]));
			newDCB.setAltKeyLengths(keyLens.toArray (new Integer[0]));
			newDCB.setAltKeyDuplicates(keyDups.toArray (new Boolean[0]));
			newDCB.setAltKeyGroups(keyGroups.toArray (new Integer[0]));
			
			newDCB.setRecordMinimum(minLen);
			newDCB.setRecordMaximum(dcbLrecl);

			newDCB.saveDCB();
			newDCB.unlockDCB();
			bfw.newLine();
			bfw.write("PASS");
			++passCntr;
		}
		else {
			bfw.newLine();
			bfw.write("FAIL:File header load failed");
			++failCntr;
		}
	}

	static boolean dcbIsFixed=false;
	static boolean dcbIsIndexed=false;
	static boolean dcbIsNumbered=false;
	static boolean dcbIsIbm1047=false;

	/**
	 * The single open RandomAccessFile that seekFilePos and readFileBytes work on; the running
	 * probe points it at an index or data file, and readFileHeader closes it after each file.
	 */
	static  java.io.RandomAccessFile editorFile = null;
	static  int MFFILE_HEADER_LEN = 256;
	static  byte[]  fileHeader;
	/**
	 * Cursor of getKeyBlock: the last key found, its byte offset and the key-info record holding
	 * it, so ascending key lookups resume instead of restarting; -1 forces a restart.
	 */
	static  int keyBlockCurIndex     = -1;
	static  int keyBlockOffset       = -1;
	static  int keyBlockContinuationRecordNumber = -1;
	/**
	 * Bytes before the length word of each MF key-info record: 0 for formats other than 8, and 2
	 * or 4 for format 8.
	 */
	static  int idxHeaderSize;
	/**
	 * Width of pointers in MF key-info records, 4 or 6 bytes; getFilePointerFromBytes returns -1
	 * for any other width.
	 */
	static  int filePointerSize   = 4;
	static int idxFormat = 0;
	/**
	 * Chain of MF key-info records, each nodeSize bytes, in the order they were linked.
	 */
	static  Vector<byte[]> keyInfoRecords = null;
	/**
	 * Segment slots per ACU key entry; entries take room for this many segments whether used or
	 * not.
	 */
	static int MAX_SEGS = 16;

	/**
	 * Path actually opened as the MF header, later checked for a .idx extension.
	 */
	static String mfHeaderFile;
	static String acuIdxFileName =null;
	static String acuDatFileName=null;

	/**
	 * Runs the format probes and closes editorFile afterwards, whichever probe left it open, so
	 * the next file starts with nothing open; a close error only adds a WARN and keeps the result.
	 */
	private static boolean readFileHeader() throws IOException {

		dcbIsIndexed = false;
		dcbIsNumbered = false;
		dcbIsFixed = false;
		dcbIsIbm1047 = false;

		// select and valid input datafile
		// select and valid index file
		// check the system(mf,acu, etc.)
		// load the information
		boolean result = loadFileHeader();
		if (editorFile != null) {
			try {
				editorFile.close();
			} catch (IOException e) {
				bfw.newLine();
				bfw.write("WARN:Load success however failure to close datafile");
			}
			editorFile = null;
		}
		return result;
	}

	// Tries the Micro Focus format first, then ACUCOBOL.
	private static boolean loadFileHeader() throws IOException {

		// A file that fails the MF test in any way, including an unsupported MF version, is
		// retried as ACU.
		if (checkForMFSystem())
			return true;

		if (checkForACUSystem())
			return true;

		return false;
	}

	/**
	 * Reads 256 header bytes and checks the organisation nibble and the indexed flag. It then
	 * loads the chain of key-info records and decodes each key's segments into the key lists. Any
	 * read failure or unsupported layout returns false, possibly with the static outputs
	 * half-filled.
	 */
	private static boolean checkForMFSystem() throws IOException {

		if (!selectMFFileHeader())
			return false;

		if (!seekFilePos(0))
			return false;

		fileHeader = new byte[MFFILE_HEADER_LEN];

		if (!readFileBytes(fileHeader, 0, MFFILE_HEADER_LEN))
			return false;

		// check file org
		if (( ((int) fileHeader[0]) >> 4) != 3 )
			return false;

		// check if we have an idx file
		if (fileHeader[39] == 0x02) {
			dcbIsIndexed = true;
			orientation = "INDEXED";
		} else
			dcbIsIndexed = false;

		if (dcbIsIndexed) {

			// Byte 43 selects the index format; only 0, 3, 4 and 8 are accepted.
			idxFormat = fileHeader[43];

			if(!(idxFormat == 0 || idxFormat == 3
					|| idxFormat == 4 || idxFormat == 8)){
				bfw.newLine();
				bfw.write("UnSupported version of MicroFocus Index Files: " + idxFormat);
				return false;
			} else {
				// Outside format 8 the header must come from a .idx file, so a data file with no
				// .IDX sibling is rejected here.
				if(idxFormat != 8)
					if ( !mfHeaderFile.regionMatches(true, mfHeaderFile.lastIndexOf( '.'), ".idx", 0, 4))
						return false;
			}   

			// Byte 48 is the record format: 0 maps to F and 1 to V.
			if(fileHeader[48]!=0 && fileHeader[48]!=1 ) {
				bfw.newLine();
				bfw.write("UnSupported Record Format of MicroFocus Index file");
				return false;
			}
			recFormat = fileHeader[48]==0? "F":"V";                         

			// Header values are big-endian; the key-info record size is the 4-byte value at 172
			// plus 2.
			int nodeSize = (int) (getIntFromBytes(fileHeader, 172) + 2);
			dcbLrecl     = (int) getIntFromBytes(fileHeader, 54);
			minLen       = (int) getIntFromBytes(fileHeader, 58);

			if (idxFormat == 8) {
				// The choice depends on maximum record length: 4096 gives 4, 4095 gives 2.
				idxHeaderSize = dcbLrecl > 4095 ? 4 : 2;
				filePointerSize = 6;
			} else {
				idxHeaderSize = 0;
				filePointerSize = 4;
			}

			int     numberOfKeys          = getShortFromBytes(fileHeader, 140);
			long    startOfKeyInfoRecords = getLongFromBytes(fileHeader,  144);

			// seekFilePos fails for a pointer at or past end of file, which rejects the file.
			if (!seekFilePos(startOfKeyInfoRecords))
				return false;

			keyInfoRecords = new Vector<byte[]>();
			byte[]  bytes  = null;
			long    next;

			// read the chain of key information records
			for (int i = 0;;) {
				// Each pass reads one nodeSize record and follows its next pointer at
				// idxHeaderSize + 2; a pointer of 0 or less ends the chain. A buffer is added for
				// each record, and i grows only when a link is followed.
				if (i >= keyInfoRecords.size()) {
					bytes = new byte[nodeSize];
					keyInfoRecords.addElement(bytes);
				} else
					bytes = keyInfoRecords.elementAt(i);

				if (!readFileBytes(bytes, 0, nodeSize))
					return false;

				next = getFilePointerFromBytes(bytes, idxHeaderSize + 2);
				if (next > 0) {
					if (!seekFilePos(next))
						return false;
					++i;
					continue;
				}
				break;
			}

			keyBlockCurIndex = -1;
			keyBlockOffset   = -1;
			keyBlockContinuationRecordNumber = -1;             
                                   
			// The lists are static and still hold the previous file's keys, so they are cleared
			// before decoding.
			keyOffs.clear(); keyLens.clear(); keyDups.clear(); keyGroups.clear();
			dcbKeyOff = null;
		    dcbKeylen = null; 
		    int grpCntr = 0;
			// Key 0 is the primary key: its segments go into dcbKeyOff/dcbKeylen and the lists are
			// cleared, leaving only alternate keys.
			for (int i = 0; i < numberOfKeys; i++) {

				byte[] keyBytes = getKeyBlock(i);
				if (keyBytes == null) 
					return false;

				// Each key block begins with its own length, so blockLen is the first byte past
				// the block; segment entries start 24 (format 8) or 7 bytes in and are 8 or 5
				// bytes each.
				int blockLen    = keyBlockOffset + getShortFromBytes(keyBytes, keyBlockOffset);
				int offset      = keyBlockOffset + (idxFormat == 8 ? 24 : 7);
				// Have to grab the dups flag before updated a segment key at offset = 1
				boolean dupsAllowed =  ( keyBytes[ offset - 1] & 0x40)==0 ? false:true;                               

				// A nonzero compression byte, at 22 or 6 into the block, rejects the whole file.
				if( keyBytes[keyBlockOffset+ (idxFormat == 8 ? 22 : 6)]!=0) {
					bfw.newLine();
					bfw.write("Key Compression detected for MF Indexed file! Currently UnSupported");
					return false;
				}

				// When more than one entry fits before blockLen, every entry is read and tagged
				// with the current group; e.g. format 0 with offset 7 and blockLen 17 reads the
				// entries at 7 and 12.
				if (offset + (idxFormat == 8 ? 8 : 5) < blockLen) { //todo test for dups, etc.
					int j = 0;
					while (offset < blockLen) {

						// Outside format 8 the first entry's top bit carries the dups flag, which
						// is why the length is masked with 0x7FFF.
						if(idxFormat!=8)
							if (j == 0)
								dupsAllowed = (keyBytes[offset] & 0x80) != 0;
						keyLens.add(getShortFromBytes(keyBytes, offset) & 0x7FFF);
						keyOffs.add(getShortFromBytes(keyBytes, offset + (idxFormat == 8 ? 4 : 2)));
						keyDups.add(dupsAllowed);
						keyGroups.add(grpCntr); 
						offset += (idxFormat == 8 ? 8:5);
						++j;
					}
					// grpCntr advances only after an alternate multi-segment key, so the first
					// such key is group 0.
					if (i == 0) { 
						dcbKeyOff = keyOffs.toArray (new Integer[0]);
						dcbKeylen = keyLens.toArray (new Integer[0]);
						keyOffs.clear(); keyLens.clear(); keyDups.clear(); keyGroups.clear();
					} else 
						grpCntr++;
				}
				else {
					// A single-segment key gets group -1; here the 0x7FFF mask applies only
					// outside format 8.
					if(idxFormat!=8)
						dupsAllowed = (keyBytes[offset] & 0x80) != 0;

					int     len = getShortFromBytes(keyBytes, offset);
					if(idxFormat!=8) len &= 0x7FFF;
					keyLens.add(len);
					keyOffs.add(getShortFromBytes(keyBytes, offset + (idxFormat == 8 ?  4 : 2)));
					keyDups.add(dupsAllowed);
					keyGroups.add(-1); 
					if(i==0) { 
						dcbKeyOff = keyOffs.toArray (new Integer[0]);
						dcbKeylen = keyLens.toArray (new Integer[0]);
						keyOffs.clear(); keyLens.clear(); keyDups.clear(); keyGroups.clear();
					}
					offset += (idxFormat == 8 ? 8 : 5);
				}
			}
			// Formats 0 and 4 both map to MF.
			if(idxFormat == 8)
				protocol = "MF8";
			else if(idxFormat == 3)
				protocol = "MF3";
			else
				protocol = "MF";

			return true;
		}
		return false;
	}

	/**
	 * Looks in the data file's folder for a case-insensitive sibling named base + .IDX, e.g.
	 * /d/cust.dat finds CUST.IDX, or name + .IDX when there is no extension. If none is found, the
	 * data file itself is used. The chosen path becomes mfHeaderFile and is opened read-only as
	 * editorFile.
	 */
	private static boolean selectMFFileHeader() {
		String filename = dsnPath;

		// look for a matching .IDX file in the same folder
		if ( filename.lastIndexOf( '.') > filename.lastIndexOf( File.separator)) {
			String ext = filename.substring( filename.lastIndexOf( '.') + 1);
			// A file already named .idx is opened as it is.
			if ( !ext.equalsIgnoreCase( "idx")) {
				if ( filename.lastIndexOf( File.separator) != -1) {
					File    folder  = new File( filename.substring( 0, filename.lastIndexOf( File.separator)));
					String  idxName = filename.substring( filename.lastIndexOf( File.separator) + 1, filename.lastIndexOf( '.')) + ".IDX";
					if ( folder.exists() && folder.isDirectory()) {
						File[] files = folder.listFiles();
						for ( File file : files) {
							if ( file.getName().equalsIgnoreCase( idxName)) {
								filename = file.getAbsolutePath();
								break;
							}
						}
					}
				}
			}
		} else {
			File    folder  = new File( filename.substring( 0, filename.lastIndexOf( File.separator)));
			String  idxName = filename.substring( filename.lastIndexOf( File.separator) + 1) + ".IDX";
			if ( folder.exists() && folder.isDirectory()) {
				File[] files = folder.listFiles();
				for ( File file : files) {
					if ( file.getName().equalsIgnoreCase( idxName)) {
						filename = file.getAbsolutePath();
						break;
					}
				}
			}
		}

		// right now this just assumes the selected file is the
		// correct one and returns true
		try {
			// Any handle left from an earlier probe is closed before reopening.
			if (editorFile != null) {
				editorFile.close();
				editorFile = null;
			}
			// assume selected file is correct 
			mfHeaderFile=filename;
			editorFile = new java.io.RandomAccessFile (new java.io.File(filename), "r");
		}
		catch (java.io.FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			return  (false);
		}
		catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			return (false);
		}
		return true;
	}

	/**
	 * Records the data path and looks for a .VIX sibling: base + .VIX when there is an extension
	 * (cust.dat finds CUST.VIX), else the whole path + .VIX. Returns false while acuIdxFileName is
	 * null. Opens nothing; checkForACUSystem does.
	 */
	private static boolean selectACUFileHeader() {
		String filename = dsnPath;
		// look for a matching .VIX file in the same folder
		if ( filename.lastIndexOf( '.') > filename.lastIndexOf( File.separator) && filename.lastIndexOf( File.separator) != -1){
			acuDatFileName=filename;
			File    folder  = new File( filename.substring( 0, filename.lastIndexOf( File.separator)));
			String  idxName = filename.substring( filename.lastIndexOf( File.separator) + 1, filename.lastIndexOf( '.')) + ".VIX";
			if ( folder.exists() && folder.isDirectory()) {
				File[] files = folder.listFiles();
				for ( File file : files) {
					if ( file.getName().equalsIgnoreCase( idxName)) {
						filename = file.getAbsolutePath();
						acuIdxFileName=file.getAbsolutePath();
						break;
					}
				}
			}
			if(acuIdxFileName== null || acuDatFileName == null)
				return false;
		} else {
			acuDatFileName=filename;
			//For now we expect the index file in the same folder as the data
			File    folder  = new File( filename.substring( 0, filename.lastIndexOf( File.separator)));
			String  idxName = filename + ".VIX";
			if ( folder.exists() && folder.isDirectory()) {
				File[] files = folder.listFiles();
				for ( File file : files) {
					// This branch compares whole absolute paths, while the other compares file
					// names only.
					if ( file.getAbsolutePath().equalsIgnoreCase( idxName)) {
						filename = file.getAbsolutePath();
						acuIdxFileName = file.getAbsolutePath();
						break;
					}
				}
			}
			if(acuIdxFileName== null || acuDatFileName == null)
				return false;
		}
		return true;
	}

	/**
	 * Checks the signature and version 4 of the .VIX index and closes it. Next it reads the data
	 * file header for record lengths, node size and key count. Finally it rereads the header at
	 * full size to decode the key table. Each accepted file is stored as INDEXED, ACU, F.
	 */
	private static boolean checkForACUSystem() throws IOException {

		if (!selectACUFileHeader())
			return false;
		// right now this just assumes the selected file is the
		// correct one and returns true
		try {
			editorFile = new java.io.RandomAccessFile (new java.io.File( acuIdxFileName), "r");
		}
		catch (java.io.FileNotFoundException fnfe) {
			return  (false);
		}

		if (!seekFilePos(0))
			return false;

		// The first six bytes are a four-byte signature followed by a big-endian version, which
		// must be 4.
		fileHeader = new byte[6];

		if (!readFileBytes(fileHeader, 0, 6))
			return false;
		// check file org
		if (fileHeader[0] != (byte)0x10  ||  fileHeader[1] != (byte)0x12  ||  fileHeader[2] != (byte)0x14  ||  fileHeader[3] != (byte)0x18)
			return false;

		if (getShortFromBytes(fileHeader, 4) != 4) {
			bfw.newLine();
			bfw.write("UnSupported version of ACU Vision Index IDX File: " + getShortFromBytes(fileHeader, 4));
			return false;
		}

		// Close idx file as it is not required
		try {
			editorFile.close();
			editorFile = null;
		} catch (IOException ioe) {
			bfw.newLine();
			bfw.write("Check for ACU File:"+ ioe.getMessage());
			return false;
		}

		// Open the data file
		try {
			editorFile = new java.io.RandomAccessFile (new java.io.File(acuDatFileName), "r");
		}
		catch (java.io.FileNotFoundException fnfe) {
			return  (false);
		}

		if (!seekFilePos(0))
			return false;

		fileHeader = new byte[256];

		if (!readFileBytes(fileHeader, 0, fileHeader.length))
			return false;

		// The data file signature differs from the index signature only in its fourth byte.
		if (fileHeader[0] != (byte)0x10  ||  fileHeader[1] != (byte)0x12  ||  fileHeader[2] != (byte)0x14  ||  fileHeader[3] != (byte)0x19)
			return false;

		if (getShortFromBytes(fileHeader, 4) != 4) {
			bfw.newLine();
			bfw.write("UnSupported version of ACU Vision Index DAT File: " + getShortFromBytes(fileHeader, 4));
			return false;
		}

		// A nonzero byte 121 means compression, which rejects the file.
		if ((fileHeader[121] & 0xFF) != 0) {
			bfw.newLine();
			bfw.write("Compression not supported for ACU Vision Index File: ");
			return false;
		}

		dcbLrecl = getShortFromBytes(fileHeader, 116);
		minLen   = getShortFromBytes(fileHeader, 118);
		int nodeSize; 
		// Node size is 512 when byte 104 is 0xFA, otherwise 1024.
		if((fileHeader[104] & 0xFF)==0xFA)
			nodeSize = 0x0200;
		else 
			nodeSize = 0x0400;
		int numKeys = (fileHeader[120] & 0xFF);
		dcbIsIndexed = true;
		orientation = "INDEXED";
		protocol = "ACU";
		recFormat = "F";

		// The key table starts at 0xA0, and each key entry takes 14 bytes plus 3 for each of 15
		// further segment slots, i.e. 59 bytes; the total is rounded up to whole nodes. E.g. 3
		// keys with 512-byte nodes: 160 + 177 = 337, rounded to 512.
		int dfhSize = 0xA0 + ((14 + (3 * (MAX_SEGS - 1))) * numKeys);

		dfhSize = nodeSize * ((int)Math.ceil((double)dfhSize / nodeSize));

		fileHeader = new byte[dfhSize];

		if (!seekFilePos(0))
			return false;

		if (!readFileBytes(fileHeader, 0, dfhSize))
			return false;
		
		keyOffs.clear(); keyLens.clear(); keyDups.clear(); keyGroups.clear();                 
		dcbKeyOff = null;
		dcbKeylen = null;
		// Starting at -1 makes the first alternate multi-segment key group 0.
		int grpCntr=-1;                
		int offset = 0xA0;
		for (int i = 0; i < numKeys; i++) {

			// The sixth and later keys are read from 0x200 instead of directly after the fifth.
			if (i == 5)
				offset = 0x0200;

			// Entry layout: segment count at +7, dups flag at +8, first segment length at +10 and
			// offset at +12, then 3-byte slots of a one-byte length and a two-byte offset for the
			// other segments.
			int numSegments = (fileHeader[offset + 7] & 0xFF);
			boolean dups = (fileHeader[offset + 8] & 0xFF) != 0;

			keyLens.add(getShortFromBytes(fileHeader, offset + 10));
			keyOffs.add(getShortFromBytes(fileHeader, offset + 12));
			keyDups.add(dups);
			// Key 0 and single-segment keys get -1; otherwise the first segment takes the new
			// group number, and the loop below gives the same number to the rest.
			if(i==0 || numSegments<=1)
				keyGroups.add(-1); // that is not part of  groups
			else { 
				grpCntr++;
				keyGroups.add(grpCntr);
			}

			offset += 14;
			
			for (int j = 1; j < numSegments; j++) {

				keyLens.add(fileHeader[offset] & 0xFF);
				keyOffs.add(getShortFromBytes(fileHeader, offset + 1));
				keyDups.add(dups);
				keyGroups.add(grpCntr);

				offset += 3;
			}
			
			// Skip to next part of KEY_Entry
			offset += (3 * (MAX_SEGS - numSegments));
			// The primary key is moved out, as in the MF path.
			if (i == 0) {
				dcbKeyOff = keyOffs.toArray (new Integer[0]);
				dcbKeylen = keyLens.toArray (new Integer[0]);
				keyOffs.clear(); keyLens.clear(); keyDups.clear(); keyGroups.clear();
			}   
		}
		return true;
	}

	/**
	 * Returns false instead of seeking at or past end of file; e.g. seeking 0 in an empty file
	 * fails.
	 */
	private static boolean seekFilePos(long pos) {
		try {
			if (pos >= editorFile.length())
				return (false);
			else
				editorFile.seek(pos);
		} catch (java.io.IOException ioe) {
			return (false);
		}
		return (true);
	}

	/**
	 * Reports false only when the read throws.
	 */
	private static boolean readFileBytes(byte[] byteArray, int off, int len) {
		try {
			editorFile.read(byteArray, off, len);
		} catch (java.io.IOException ioe) {
			return (false);
		}
		return (true);
	}

	/**
	 * Big-endian 8-byte value; the byte at offset is the most significant.
	 */
	private static long getLongFromBytes(byte[] bytes, int offset) {
		return (((long) (bytes[offset]     & 0xFF)) << 56 |
				((long) (bytes[offset + 1] & 0xFF)) << 48 |
				((long) (bytes[offset + 2] & 0xFF)) << 40 | 
				((long) (bytes[offset + 3] & 0xFF)) << 32 |
				((long) (bytes[offset + 4] & 0xFF)) << 24 |
				((long) (bytes[offset + 5] & 0xFF)) << 16 |
				((long) (bytes[offset + 6] & 0xFF)) <<  8 |
				((long) (bytes[offset + 7] & 0xFF)));
	}

	/**
	 * Four bytes big-endian, widened to long so values above 0x7FFFFFFF stay positive; e.g. FF 00
	 * 00 01 gives 4278190081.
	 */
	private static long getIntFromBytes(byte[] bytes, int offset) {
		return (((long) (bytes[offset]     & 0xFF)) << 24 |
				((long) (bytes[offset + 1] & 0xFF)) << 16 |
				((long) (bytes[offset + 2] & 0xFF)) <<  8 |
				((long) (bytes[offset + 3] & 0xFF)));
	}

	/**
	 * Unsigned 16-bit big-endian, 0 to 65535; e.g. 01 02 gives 258.
	 */
	private static int getShortFromBytes(byte[] bytes, int offset) {
		return (((bytes[offset] & 0xFF) << 8) |
				(bytes[offset + 1]& 0xFF));
	}

	/**
	 * Reads a big-endian pointer of filePointerSize bytes, which must be set for the current
	 * format first.
	 */
	private static long getFilePointerFromBytes(byte[] bytes, int offset) {
		if (filePointerSize == 4)
			return ((((long) bytes[offset] & 0xFF) << 24) |
					(((long) bytes[offset + 1] & 0xFF) << 16) |
					(((long) bytes[offset + 2] & 0xFF) <<  8) |
					(((long) bytes[offset + 3] & 0xFF)));

		if (filePointerSize == 6)
			return ((((long) bytes[offset] & 0xFF) << 40) |
					(((long) bytes[offset + 1] & 0xFF) << 32) |
					(((long) bytes[offset + 2] & 0xFF) << 24) |
					(((long) bytes[offset + 3] & 0xFF) << 16) |
					(((long) bytes[offset + 4] & 0xFF) <<  8) |
					((long) bytes[offset + 5] & 0xFF));
		return -1;
	}

	/**
	 * Returns the key-info record holding key keyIndex and leaves keyBlockOffset at that key's
	 * block. A first call, or a request for an earlier key, restarts at record 0 just past the
	 * length word and next pointer, e.g. offset 6 for format 0. Any exception, such as running off
	 * the chain, yields null and fails the file.
	 */
	private static byte[] getKeyBlock(int keyIndex) {
		try {
			if (keyBlockCurIndex > keyIndex  ||  keyBlockCurIndex < 0) { 
				keyBlockCurIndex												 = 0;
				keyBlockOffset	 = idxHeaderSize + 2 +  filePointerSize;
				keyBlockContinuationRecordNumber= 0;

			}
			return getKeyBlock(keyBlockContinuationRecordNumber, keyBlockCurIndex, keyBlockOffset, keyIndex);
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * Skips whole key blocks by their length words until keyIndex is reached or the record's used
	 * length, the low 15 bits at idxHeaderSize, runs out. It then recurses into the next record
	 * from offset 17 (format 8) or 6. The position found is saved as the cursor.
	 */
	private static byte[] getKeyBlock(int continuationRecordNumber, int curIndex, int offset, int keyIndex) {
		byte[] bytes = null;

		bytes = keyInfoRecords.elementAt(continuationRecordNumber);

		int end = getShortFromBytes(bytes, idxHeaderSize) & 0x7FFF;
		while (curIndex < keyIndex  &&  offset < end) {
			offset += getShortFromBytes(bytes, offset);
			++curIndex;
		}

		if (curIndex < keyIndex)
			return getKeyBlock(continuationRecordNumber + 1, curIndex, idxFormat == 8 ? 17 : 6, keyIndex);

		keyBlockCurIndex                 = curIndex;
		keyBlockOffset                   = offset;
		keyBlockContinuationRecordNumber = continuationRecordNumber;

		return bytes;
	}

}
