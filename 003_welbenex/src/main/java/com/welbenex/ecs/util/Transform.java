/*
 * Converts the records of one dataset into a new or appended dataset, translating bytes from the
 * input file's charset to the output file's charset. main reads command-line flags and key=value
 * pairs, then a .prof properties file; setKeyValues keeps the first value seen for each key, so
 * command-line values take precedence. It then reads the input DCB's charset, loads XFD layout
 * files into XFDTree, and applies WHEN conditions and visibility from the profile. Next
 * createOutDCB writes the output DCB (plus index DCBs for VDB). Last, beginTransformation builds
 * input2outputByteMap and copies each record, translating field by field when layouts exist and
 * the whole record otherwise. Every field is static state shared by these steps, so they must run
 * in this order.
 */
package com.welbenex.ecs.util;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Comp1;
import com.welbenex.ecs.exec.Comp2;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.DisplayA;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.SqlColumn;
import com.welbenex.ecs.isamsql.XmlDatasetLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/*
 *  Transform [OPTION]... PROFILE.prof
 */
public class Transform{

	/**
	 * Directory of the profile file, set in main before the profile's entries are applied.
	 * Relative dataset paths and XFD file names resolve against it. Arguments from the command
	 * line are applied while it is still null, and File treats a null parent as absent, so those
	 * relative paths resolve against the working directory.
	 */
	static String profDirLoc;
	/**
	 * main exits unless the profile's PROF-VERSION property equals this string exactly.
	 */
	static String CURR_PROF_VERSION = "1";
	/**
	 * setKeyValues exits when an RFS-VERSION value differs from this string.
	 */
	static String CURR_RFS_VERSION = "1";
	
	/**
	 * SQL connection settings. Each keeps only the first value given for any connection name, and
	 * that value is also published as a system property under the key's original case.
	 */
	static String sqluser="";
	static String sqlpasswd="";
	static String sqlurl="";
	static String sqldriver="";
	static String sqlautocommit="";
	static String sqlisolation="";
	static String sqlcatalog="";
	static String sqlreadonly="";
	
	/**
	 * Name is the last path segment of inDsnPath, upper-cased; both stay empty unless
	 * INFILE-DSNPATH is supplied.
	 */
	static String inDsnName="";
	static String inDsnPath="";
	/**
	 * Raw CONVERTCOUNT and CONVERTRANGE text; the validators parse them into recFrom and recTo.
	 */
	static String convert="";
	static String convertRange="";

	/**
	 * Output settings as raw strings. Each underscore-prefixed array next to one stays null until
	 * its validator parses the matching string, and createOutDCB applies only the non-null arrays.
	 */
	static String outDsnName="";
	static String outDsnPath="";
	static String outOrient="";
	static String outFormat="";
	static String outPrimaryOffsets="";
	static Integer[] _outPrimaryOffsets;
	static String outPrimaryLengths="";
	static Integer[] _outPrimaryLengths;
	static String outRelKeyLength="";
	static Integer[] _outRelKeyLength;
	static String outAltOffsets="";
	static Integer[] _outAltOffsets;
	static String outAltLengths="";
	static Integer[] _outAltLengths;
	static String outAltDups="";
	static Boolean[] _outAltDups;
	static String outAltGroups="";
	static Integer[] _outAltGroups;
	static String outRecMin="";
	/**
	 * Record sizes parsed from OUTFILE-REC-*; -1 means the key was not supplied, and createOutDCB
	 * then falls back to recMax.
	 */
	static int recMin = -1;
	static String outRecMax="";
	static int recMax = -1;
	static String outRecAvg="";
	static int recAvg = -1;
	static String outProtocol="";
	static String outCharset="";
	/**
	 * Keyed by upper-cased index name; each value is an Object[] of {Integer[] offsets, Integer[]
	 * lengths, String path}, where path is empty when none was given.
	 */
	static Map<String, Object> outVDBIdxInfo =new HashMap<String, Object>(0);
	/**
	 * Names of the index DCBs createOutDCB builds for VDB output; beginTransformation creates an
	 * empty file for each one.
	 */
	static ArrayList<String> outVDBViews =new ArrayList<String>(0);
    static String rfsLoc = "";

	/**
	 * Append mode is used only when this equals TRUE, ignoring case.
	 */
	static String outAppend="";
	
	/**
	 * Data key on a BatchTreeItem whose value is the condition array {working SqlColumn, arg1
	 * bytes, arg2 bytes or null, operator text, variable name or null}.
	 */
	static String XFD_WHEN = "COND";
	/**
	 * Item names containing this text are redefinitions; the loops below skip them or resolve them
	 * per record.
	 */
	static String REDEFINES_TXT = " redefines ";
	/**
	 * Data key holding the ArrayList of items that redefine the item carrying it.
	 */
	static String REDEFINED="REDEFINED";
	
	static String profFileLoc = "";
    /**
     * Open modes passed to COBOLFile.open.
     */
    static String READ="READ";
    static String WRITE="WRITE";
    static String READWRITE="READWRITE";
    static String EXTEND="EXTEND";
    
    /**
     * checkXFDCondition selects its comparison by position in this array, and validateConditions
     * maps short operator codes onto these exact strings, so the order and spelling must stay in
     * step with both.
     */
    static String[] CONDITIONS = { "IS < OR = TO", "IS < THAN", "IS = TO", "IS > OR = TO", "IS > THAN", "IS BETWEEN",
    							   "NOT < OR = TO", "NOT < THAN", "NOT = TO", "NOT > OR = TO", "NOT > THAN", "NOT BETWEEN" };      

    /**
     * Both zero means convert every record. CONVERTCOUNT sets only recFrom, as a count.
     * CONVERTRANGE sets both, and beginTransformation rewrites them into a count before its read
     * loop.
     */
    static int recFrom = 0;
    static int recTo   = 0;
    
	/**
	 * Byte length of the layout being loaded, as computed by recursiveLoadElements; it is stored
	 * on the layout item as LEN.
	 */
	static int layoutLength;
	static int inDcbLrecl;
	/**
	 * Totals printed at the end. dupCnt counts writes that returned status 02, and dupFailCnt
	 * counts writes that returned status 22.
	 */
	static int readCnt=0;
	static int dupCnt=0;
	static int writeCnt =0;
	static int dupFailCnt = 0;

	/**
	 * Holds the current record; it is translated in place and then written unchanged in length.
	 */
	static byte[] inbytes = null;
	static boolean useDefaultRedef = false;
	/**
	 * Copied from the output DCB in beginTransformation. Numbered output is written with an
	 * explicit record number, and indexed or numbered output is appended in READWRITE mode.
	 */
	static boolean outDCBIsNumbered = false;
	static boolean outDCBIsIndexed = false;

	static boolean hasMultipleLayouts = false;
	static boolean hasSingleLayout = false;
	static boolean hasNoLayouts = false;

	/**
	 * True once any layout exists, which turns on per-field translation; otherwise whole records
	 * are translated.
	 */
	static boolean xfdAvail = false;
	/**
	 * Stays true when the two charset names match ignoring case, and records are then written
	 * exactly as read.
	 */
	static boolean noConv = true;
	static boolean asc2ebc = false;
	/**
	 * Prints a running read count, overwritten in place, after every tenth record.
	 */
	static boolean quietMode = false;
	/**
	 * Input charset from the input DCB and output charset from the output DCB;
	 * setupTranslateTables builds its map from these two.
	 */
	static String loadFileCharset = "";
	static String transformFileCharset = "";
	/**
	 * When set, charset mismatches between the data file and the XFD files only print a warning
	 * instead of exiting.
	 */
	static boolean warnxfdcharset = false;
	/**
	 * When set, a record that fails layout checks ends the run instead of being skipped.
	 */
	static boolean badrecordexit = false;
	/**
	 * When set, fields that extend past the end of a record are skipped silently instead of
	 * marking the record bad.
	 */
	static boolean norecvalidate = false;

	/**
	 * Stays null until the first XFD file is parsed; every later XFD file must carry the same
	 * charset attribute.
	 */
	static String xfdXmlCharset = null;

	static boolean isLoadFileEBCIDIC = false; //false = ASCII, true = EBCIDIC
	static boolean isTransformFileEBCIDIC = false; //false = ASCII, true = EBCIDIC

	// Blocks of lines read from codepageconversions.txt, one block per UCS-4 entry
	static ArrayList<ArrayList<String>> blockMaster = new ArrayList<ArrayList<String>>(255);

	// EBCDIC code pages, checked with ebcidicCodeSets.contains(" " + val + ",")
	static String ebcidicCodeSets =
			" 1, 2, 3, 4, 5, 6, 7, 8, 9, 10," // ebc
		+ " 11, 12, 13, 14, 15, 16, 17, 18, 19, 20," // ebc
		+ " 21, 22, 23, 24, 25, 26, 27, 28, 29, 30," // ebc
		+ " 31, 32, 33, 34, 35, 36, 37, 1140, 37-2, 38," // ebc
		+ " 39, 40, 251, 252, 254, 256, 257, 258, 259, 260," // ebc
		+ " 264, 273, 1141, 274, 275, 276, 277, 1142, 278, 1143," // ebc
		+ " 279, 280, 1144, 281, 282, 283, 284, 1145, 285, 1146," // ebc
		+ " 286, 287, 288, 289, 290, 293, 297, 1147, 298, 300," // ebc
		+ " 310, 320, 321, 322, 330, 351, 352, 353, 355, 357," // ebc
		+ " 358, 359, 360, 361, 363, 382, 383, 384, 385, 386," // ebc
		+ " 387, 388, 389, 390, 391, 392, 393, 394, 395, 410," // ebc
		+ " 420, 16804, 421, 423, 424, 8616, 12712, 425, 435, 500," // ebc
		+ " 1148, 803, 829, 833, 834, 835, 836, 837, 838, 838," // ebc
		+ " 839, 870, 1110, 1153, 871, 1149, 875, 4971, 9067, 880," // ebc
		+ " 881, 882, 883, 884, 885, 886, 887, 888, 889, 890," // ebc
		+ " 892, 893, 905, 918, 924, 930, 1390, 931, 933, 1364," // ebc
		+ " 935, 1388, 937, 1371, 939, 1399, 1001, 1002, 1003, 1005," // ebc
		+ " 1007, 1024, 1025, 1154, 1026, 1155, 1027, 1028, 1030, 1031," // ebc
		+ " 1032, 1033, 1037, 1047, 1068, 1069, 1070, 1071, 1073, 1074," // ebc
		+ " 1075, 1076, 1077, 1078, 1079, 1080, 1081, 1082, 1083, 1084," // ebc
		+ " 1085, 1087, 1091, 1097, 1112, 1156, 1113, 1122, 1157, 1123," // ebc
		+ " 1158, 1130, 1164, 1132, 1136, 1137, 1150, 1151, 1152, 1159," // ebc
		+ " 1165, 1166, 1278, 1279, 1303, 1364, 1376, 1377, JEF, KEIS,"; // ebc

    // Sign byte pairs: ASCII value, EBCDIC value
    static byte[][] signedAscToEbcMap = {
    	    {0x30, (byte) 0xC0},  // ASCII '0' -> EBCDIC 0xC0
    	    {0x31, (byte) 0xC1},
    	    {0x32, (byte) 0xC2},
    	    {0x33, (byte) 0xC3},
    	    {0x34, (byte) 0xC4},
    	    {0x35, (byte) 0xC5},
    	    {0x36, (byte) 0xC6},
    	    {0x37, (byte) 0xC7},
    	    {0x38, (byte) 0xC8},
    	    {0x39, (byte) 0xC9},  // ASCII '9' -> EBCDIC 0xC9

    		{0x70, (byte)0xD0},   // p -> EBCDIC 0xD0
        	{0x71, (byte)0xD1},
        	{0x72, (byte)0xD2},
        	{0x73, (byte)0xD3},
        	{0x74, (byte)0xD4},
        	{0x75, (byte)0xD5},
        	{0x76, (byte)0xD6},
        	{0x77, (byte)0xD7},
        	{0x78, (byte)0xD8},
        	{0x79, (byte)0xD9}     //y -> EBCDIC 0xD9

    };

	/**
	 * Indexed by the unsigned value of a load-file byte, giving the output byte. Slots that no
	 * mapping fills keep zero.
	 */
	static byte[] input2outputByteMap = new byte[256];

    /**
     * Each top-level item is one record layout, and its descendants are groups and columns. Text
     * columns 1 and 2 hold a picture string or condition descriptions.
     */
    static BatchTree XFDTree = new BatchTree(3);
    static COBOLFile inCobolFile;
    static COBOLFile outCobolFile;
    static DCB inDcb;
    static DCB outDcb;

    /**
     * Items carrying an XML condition attribute, gathered while one layout loads and cleared
     * before the next layout.
     */
    private static ArrayList<BatchTreeItem> whenConds = new ArrayList<BatchTreeItem>();
    /**
     * Column list used to translate the current record, with redefinitions already resolved for
     * that record.
     */
    static Vector<Object> xfdRowLayout;

	/**
	 * Maps a layout's column vector to its conditions (column to {operand1, operand2, operator,
	 * variable name}). Only layouts that have conditions appear here, so only they can be chosen
	 * by determineRowLayout.
	 */
	static HashMap<Vector<Object>,HashMap<Object,Object[]>> xfdCondMap = new HashMap<Vector<Object>,HashMap<Object,Object[]>>() ;
	/**
	 * One column vector per layout, in tree order; element 0 is the fallback layout.
	 */
	static Vector<Vector<Object>> xfdMap = new Vector<Vector<Object>>();
	/**
	 * Sorted so that, for each XFDn, the -NAME key comes before WHENn-IDXDESC, which comes before
	 * WHENn-INFO, and XFDVISIBILITY comes after all XFD1..XFD9 keys. Ordering is by string, so
	 * XFD10-NAME sorts before XFD2-NAME.
	 */
	static SortedMap<String,String> xfdKeyValArgs = new TreeMap<String,String>();
	/**
	 * Counts every read in the main loop, including the final end-of-input read, and is compared
	 * with recFrom to stop a limited run.
	 */
	static int recCntr = 0;
	/**
	 * Set while a record is being processed when a field or a condition operand lies beyond the
	 * record's end.
	 */
	static boolean badRecord = false;

	//=============================================
	//Display all allowed parameters
	//=============================================
	private static void help() {
		// Prints usage. main calls this and exits when there are no arguments or when an argument
		// is help or ?.
		System.out.println("");
		System.out.println("");
        System.out.println("java -cp [/path/to/ecoboljar;/path/to/sqldrivers] com.welbenex.ecs.util.Transform ");
        System.out.println("     [help] [quietmode] [warnxfdcharset] [norecvalidate] [badrecordexit] [key:value] myfile.prof");
		System.out.println("");
        System.out.println("     help        - Display help Information");
		System.out.println("");
        System.out.println("     quietmode   - Display only final count of records converted");
		System.out.println("");
        System.out.println("     warnxfdcharset - If the XFD Charset does not match the load file charset, issue a warning but do not exit");
        System.out.println("                      Default behavior is to exit");
		System.out.println("");
        System.out.println("     badrecordexit - If record length is shorter than the layout issue a warning and exit");
        System.out.println("                     Default behavior is to issue a warning and continue");
		System.out.println("");
        System.out.println("     norecvalidate - Specifying this option prevents validation of the record length to the various fields in the record layout");
        System.out.println("                     Default behavior is to perform validation");
		System.out.println("");
		System.out.println("     key:value   - Override key:value specified in .prof file");
		System.out.println("                   For e.g. OUTFILE-ALTKEY-OFFSETS:\"[3, 2]\" ");
		System.out.println("                   Note: Value for Key:Value pairs that contains spaces should be enclosed within quotes");
		System.out.println("                   The following are the Key:Value pairs that may be specified");
		System.out.println("");
		System.out.println("                   sql.<conn-name>.user=<active sql connection user name>");
		System.out.println("                   sql.<conn-name>.password=<active sql connection password>");
		System.out.println("                   sql.<conn-name>.url=<active sql connection url>");
		System.out.println("                   sql.<conn-name>.driver=<active sql connection driver location>");
		System.out.println("                   sql.<conn-name>.autocommit=<active sql connection auto commit (true|false)>");
		System.out.println("                   sql.<conn-name>.isolation=<active sql connection isolation (repeatable|uncommitted|committed|serializable)>");
		System.out.println("                   sql.<conn-name>.catalog=<active sql connection catalog>");
		System.out.println("                   sql.<conn-name>.readonly=<active sql connection readonly (true|false)>");
		System.out.println("");
		System.out.println("                   LOGFILE=path/to/logfile  [On Windows use \\\\ as file path separator]");
		System.out.println("                   INFILE-DSNPATH=\"path/to/input/dataset\" [On Windows use \\\\ as file path separator]");
		System.out.println("                   CONVERTCOUNT=n   (n is the number of records to be converted)");
		System.out.println("                   CONVERTRANGE=n-m (n-m is the range of records to be converted)");
		System.out.println("                   OUTFILE-APPEND=TRUE|FALSE   Default behavior is to create new files. Set to TRUE to append.");
		System.out.println("                   OUTFILE-DSNPATH=\"path/to/output/dataset\" [On Windows use \\\\ as file path separator]");
		System.out.println("                   OUTFILE-ORIENT=INDEXED|NONINDEXED|LINEAR|NUMBERED|LINESEQUENTIAL   (file orientation)");
		System.out.println("                   OUTFILE-FORMAT=F|V|U|FB|VB|FBS|VBS|FBA|VBA      (file format) ");
		System.out.println("                   OUTFILE-PRIMARY-OFFSETS=\"[n, m, ....]\" (primary key offsets)");
		System.out.println("                   OUTFILE-PRIMARY-LENGTHS=\"[n, m, ....]\" (primary key lengths)");
		System.out.println("                   OUTFILE-RELKEY-LENGTH=n              (relative key length)");
		System.out.println("                   OUTFILE-ALTKEY-OFFSETS=\"[n, m, ....]\" (alternate key offsets)");
		System.out.println("                   OUTFILE-ALTKEY-LENGTHS=\"[n, m, ....]\" (alternate key lengths)");
		System.out.println("                   OUTFILE-ALTKEY-DUPS=\"[true, false, ....]\" (alternate key duplicates allowed)");
		System.out.println("");
		System.out.println("                   OUTFILE-ALTKEY-GROUPS=\"[n, m, ....]\" (alternate key groups)");
		System.out.println("                          OUTFILE-ALTKEY-GROUPS are used to identify split key groups. Non Split keys will have a");
		System.out.println("                          indicator value of -1. For e.g.:- [0,0,-1,2,2,2,-1,3,3] represents the following keys:");
		System.out.println("                          two field split key(0,0) , non split key(-1), 3 field split key(2,2,2) ,a non split key(-1)");
		System.out.println("                          and a two field split key(3,3)");
		System.out.println("");
		System.out.println("                   OUTFILE-REC-MINIMUM=n    (record minimum length)");
		System.out.println("                   OUTFILE-REC-MAXIMUM=n    (record maximum length)");
		System.out.println("                   OUTFILE-REC-AVG=n        (record average length)");
		System.out.println("                   OUTFILE-PROTOCOL=EC|MF|MF3|MF8|CISAM|DISAM|EISAM|AS400|ACU|IBM|IBMV|IBMVB|SYNC|VSQL|VDB  (file protocol)");
		System.out.println("                   OUTFILE-CHARSET= (Charset/Codepage)");
		System.out.println("");
		System.out.println("                   VDB-IDXINFO-idxname=[n, m, ....][n1, m1, ....][Path]");
		System.out.println("                           For each alternate key in a VDB output, an attrib 'VDB-IDXINFO-idxname' is created,");
		System.out.println("                           where idxname is replaced by the idx name that is specified");
		System.out.println("                           The value contains a combination of offset values[n, m, ....], lengths[n1, m1, ....] and");
		System.out.println("                            AIX Path Name [Path]");
		System.out.println("");
      	System.out.println("                   RFS-VERSION=1                     XFD Record Format Structure");
      	System.out.println("                   XFD[n]-NAME=value                 -name of xfd xml file created during compilation");
      	System.out.println("                     XFD[n]-WHEN[n]-IDXDESC=value  --");
      	System.out.println("                                                     |-WHEN conditional information. These may be repeated multiple times for each xfd xml file");
      	System.out.println("                     XFD[n]-WHEN[n]-INFO=value     --");
      	System.out.println("                   XFDVISIBILITY=value             -XFD field visibility info. Occurs once");
		System.out.println("");
		System.out.println("     myfile.prof - Profile file for transformation");
		System.out.println("");
	}

	/**
	 * Fills input2outputByteMap. For each output byte 00 to FF, it finds the matching load-file
	 * byte in the blocks of codepageconversions.txt, and then inverts those pairs so they can be
	 * indexed by load byte.
	 */
	private static void  setupTranslateTables() {

		// All 256 byte values in ascending order as two hex digits each, so characters i and i+1
		// hold output byte i/2.
		String transformFileCharsetHexMap = "000102030405060708090A0B0C0D0E0F"+ "101112131415161718191A1B1C1D1E1F" + "202122232425262728292A2B2C2D2E2F"
				+ "303132333435363738393A3B3C3D3E3F" + "404142434445464748494A4B4C4D4E4F" + "505152535455565758595A5B5C5D5E5F"
				+ "606162636465666768696A6B6C6D6E6F" + "707172737475767778797A7B7C7D7E7F" + "808182838485868788898A8B8C8D8E8F"
				+ "909192939495969798999A9B9C9D9E9F" + "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF" + "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF"
				+ "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF" + "D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF" + "E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF"
				+ "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";

		// Built to the same layout as the string above, with the load-file byte at the same
		// position as its output byte.
		String loadFileCharsetHexMap = "";

		// Builds input2outputByteMap: for each output byte 00-FF the matching load file byte is looked up
		// in codepageconversions.txt, then the pairs are sorted by input byte.

		String inCharset = loadFileCharset;
		// The charset counts as EBCDIC when its upper-cased name, with the first IBM-, IBM or CP
		// removed, appears in the list followed by a comma. For example, IBM-1047 becomes 1047,
		// and the list is searched for " 1047,".
		boolean isInEBCIDIC = ebcidicCodeSets.contains(" " + inCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)","") + ",");
		if (isInEBCIDIC && inCharset.matches(".*\\d.*")) {
			// EBCDIC names with digits become 5-digit numbers as searched for below, e.g.
			// "IBM-1047" becomes "01047".
			inCharset = String.format("%05d",Integer.parseInt(inCharset.replaceAll("[^\\d.]", "")));
		} else {
			// Non-EBCDIC names, and EBCDIC names without digits, are kept whole and only
			// upper-cased, because the conversion file is searched for them as text.
			inCharset = inCharset.toUpperCase();
		}

		// Same normalisation as above, applied to the output charset.
		String outCharset = transformFileCharset;
		boolean isOutEBCIDIC = ebcidicCodeSets.contains(" " + outCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)","") + ",");
		if (isOutEBCIDIC && outCharset.matches(".*\\d.*")) {
			outCharset = String.format("%05d",Integer.parseInt(outCharset.replaceAll("[^\\d.]", "")));
		} else {
			outCharset = outCharset.toUpperCase();
		}

		try {
			String line = null;
			ArrayList<String> blockInfoBuild = new ArrayList<String>(10);
			StringBuilder loadFileSB = new StringBuilder(256);

			// The conversion file is read only once per run; later calls reuse blockMaster.
			if (blockMaster.size() == 0) {
				InputStream in = Transform.class.getResourceAsStream("codepageconversions.txt");
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
				// Each block starts with a UCS-4 line; lines starting with # are skipped
				while (true) {
					line = bufferedReader.readLine();
					// A UCS-4 line or end of input closes the block being built. The UCS-4 line
					// itself then becomes the first line of the new block, because it is not a
					// comment.
					if ((line==null) || (line.startsWith("UCS-4") ) ){
						if (blockInfoBuild.size() > 0) {
							blockMaster.add(blockInfoBuild);
							blockInfoBuild = new ArrayList<String>(10);
						}
						if (line==null) {
							bufferedReader.close();
							break;
						}
					}
					if ( line.startsWith("#") ) {
						continue;
					}

					blockInfoBuild.add(line.trim());
				};
			}

			// Loop through the 256 characters in the HEX String transformFileCharsetHexMap
			for(int i = 0; i < 512; i += 2) {
				// When exactly one side is EBCDIC, output byte FF is mapped from load byte FF
				// directly, without a lookup.
				if ((isOutEBCIDIC != isInEBCIDIC) && (i == 510) && (transformFileCharsetHexMap.substring(i,i+2).equals("FF"))
						) {
					loadFileSB.append("FF");
				} else {
					//1. Walk the block list and find the block for this output character

					String scan = (isOutEBCIDIC ? "EBCDIC " : "ASCII ") + transformFileCharsetHexMap.substring(i,i+2) + ":";

					// An exact match for the output charset stops the search over all blocks. A
					// block flagged "all" only ends the scan of its own lines, so later blocks may
					// still provide an exact match; if none does, the last "all" block seen is
					// used.
					ArrayList<String> blockAllMatch = null;
					ArrayList<String> blockExactMatch = null;
					for (ArrayList<String> blockInfo: blockMaster) {
						for (String blockStr: blockInfo ) {
							if (!blockStr.startsWith(scan)) {
								continue;
							}
							//Either find the codepage assigned to the outCharset OR assigned to "all"
							if (blockStr.contains(isOutEBCIDIC ? ": all EBCDIC" : ": all ASCII")) {
								blockAllMatch = blockInfo;
								break;
							} else if (blockStr.contains(outCharset + " ") || blockStr.endsWith(outCharset)) {
								blockExactMatch = blockInfo;
								break;
							}
						}
						if (blockExactMatch != null) {
							break;
						}
					}
					// Without any block for this output byte the table cannot be completed, so the
					// run ends.
					if ((blockExactMatch == null) && (blockAllMatch == null)) {
						System.out.println("Codepage match not found:\nOutput Charset:" + outCharset + "\nchar: 0x" + transformFileCharsetHexMap.substring(i,i+2));
						System.exit(0);
					}
					if (blockExactMatch == null) {
						blockExactMatch = blockAllMatch;
					}

					//2. Find the load file hex value in that block
					scan = isInEBCIDIC ? "EBCDIC " : "ASCII ";
					// Now search only the chosen block for a line on the load-file side (ASCII or
					// EBCDIC) that names the input charset or "all".
					boolean matchAll = false;
					boolean matchExact = false;
					String loadCharsetHex = "";

					for (String blockStr: blockExactMatch ) {
						if (!blockStr.startsWith(scan)) {
							continue;
						}
						//Either find the codepage assigned to the inCharset OR assigned to "all"
						if (blockStr.contains(isInEBCIDIC ? ": all EBCDIC" : ": all ASCII") ||
						  blockStr.contains(inCharset + " ") ||
						  blockStr.endsWith(inCharset)) {

							// Lines are split on spaces and colons. For a line starting "ASCII
							// 41:", element 1 is "41", which is the load-file byte taken below.
							String[] blockVals = blockStr.split(" |:");
							if (blockVals.length < 3) {
								System.out.println("Output Data extraction Error\nInput Charset:" + inCharset + "\nchar: 0x" +
										transformFileCharsetHexMap.substring(i,i+2) + "\nOutput Charset:" + outCharset);
								System.exit(0);
								continue;
							}

							// A line naming the input charset is used at once. The first "all"
							// line is kept only as a fallback in case no such line follows.
							if (!blockStr.contains(isInEBCIDIC ? ": all EBCDIC" : ": all ASCII")) {
								matchExact = true;
								loadCharsetHex = blockVals[1];
								break;
							} else {
								matchAll = true;
								if (loadCharsetHex.isEmpty()) {
									loadCharsetHex = blockVals[1];
								}
							}
						}
					}

					if (!(matchAll || matchExact)) {
						System.out.println("No match for data conversion\nInput Charset:" + inCharset + "\nchar: 0x" +
								transformFileCharsetHexMap.substring(i,i+2) + "\nOutput Charset:" + outCharset);
						System.exit(0);
					}

					// Appends exactly two hex digits, so the position of each load byte matches
					// its output byte.
					loadFileSB.append(loadCharsetHex);

					};

				};
			loadFileCharsetHexMap = loadFileSB.toString();

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		}

		// Map each input byte to its output byte
		SortedMap<Integer, Integer> input2outputCharsetIntMap = new TreeMap<Integer, Integer>();

		// Keys are load bytes and values are output bytes. If two output bytes map from the same
		// load byte, the later one replaces the earlier one.
		for (int i=0; i<transformFileCharsetHexMap.length(); i+=2) {
			int inputCharsetIntVal = Integer.decode("0x"+loadFileCharsetHexMap.substring(i,i+2));
			int ouputCharsetIntVal = Integer.decode("0x"+transformFileCharsetHexMap.substring(i,i+2));

			input2outputCharsetIntMap.put(inputCharsetIntVal, ouputCharsetIntVal);
		}

		// Copies the sorted map into input2outputByteMap so translateCharset can index it by load
		// byte. j tracks the expected slot. When a key is ahead of j, the slots in between are
		// skipped and keep their previous content, which is zero on the first call. For example,
		// keys 0x40 then 0x42 leave slot 0x41 untouched and put the 0x42 value at 0x42.
		int j=0;
		for (Map.Entry<Integer, Integer> i : input2outputCharsetIntMap.entrySet()) {
			if (i.getKey() != j) { // Skip slots for missing input bytes
				j = i.getKey();
			}
			input2outputByteMap[j] = (byte)(int)i.getValue();
			j++;
		}

	}

	//==============================================
	//Validate all the input parameters
	//==============================================
    static void validatePrimaryOffsets() {
        // Expects bracketed, comma-separated integers. For example, "[3, 2]" is stripped to "3,
        // 2", split into "3" and "2", and stored as {3, 2}; any non-integer ends the run.
        if(outPrimaryOffsets.charAt(0)!='[' || outPrimaryOffsets.charAt(outPrimaryOffsets.length()-1)!=']') {
            System.out.println("Param OUTFILE-PRIMARY-OFFSETS format Error:"+outPrimaryOffsets);
			System.out.println("OUTFILE-PRIMARY-OFFSETS:[n, m, ....] (primary key offsets)");
        	System.exit(0);
        }
        // Overwrites the raw string with the unbracketed text, so setKeyValues still sees the key
        // as already set.
        outPrimaryOffsets = outPrimaryOffsets.substring(1, outPrimaryOffsets.length()-1);
        String vals[] = outPrimaryOffsets.split(",\\s*");

        _outPrimaryOffsets = new Integer[vals.length];
        try {
            for(int i=0; i<_outPrimaryOffsets.length; i++) {
                _outPrimaryOffsets[i] =  Integer.parseInt(vals[i]);
            }
        } catch(NumberFormatException err) {
            System.out.println("Param OUTFILE-PRIMARY-OFFSETS format Error:"+outPrimaryOffsets);
			System.out.println("OUTFILE-PRIMARY-OFFSETS:[n, m, ....] (primary key offsets)");
			err.printStackTrace();
        	System.exit(0);
        }
    }

    /**
     * Stores the record count in recFrom while recTo stays 0. For example, CONVERTCOUNT=5 makes
     * the main loop stop after five reads.
     */
    static void validateConvertCount() {
		try {
			recFrom = Integer.parseInt(convert);
		} catch (NumberFormatException err) {
        	System.out.println("Param CONVERTCOUNT Error:"+convert);
			System.out.println("CONVERTCOUNT:n   (n is the number of records to be converted)");
			err.printStackTrace();
        	System.exit(0);
		}
    }

    /**
     * Splits on the hyphen. For example, "3-7" sets recFrom 3 and recTo 7; any other number of
     * parts, or a non-integer, ends the run.
     */
    static void validateConvertRange() {
    	String nums[] = convertRange.split("-");
    	if(nums.length != 2) {
        	System.out.println("Param CONVERTRANGE Error:"+convertRange);
			System.out.println("CONVERTRANGE:n-m (n-m is the range of records to be converted)");
        	System.exit(0);
    	}
        try {
    		recFrom = Integer.parseInt(nums[0].trim());
    		recTo = Integer.parseInt(nums[1].trim());
        } catch (NumberFormatException err) {
        	System.out.println("Param CONVERTRANGE Error:"+convertRange);
			err.printStackTrace();
			System.out.println("CONVERTRANGE:n-m (n-m is the range of records to be converted)");
        	System.exit(0);
		}

    }
	/**
	 * Normalises the value in place by trimming and upper-casing it, so createOutDCB receives one
	 * of the five listed names.
	 */
	static void validateOrient() {

                outOrient = outOrient.trim().toUpperCase();
                if(!outOrient.equals("INDEXED")  && !outOrient.equals("NONINDEXED") &&
				!outOrient.equals("LINEAR") && !outOrient.equals("NUMBERED") && !outOrient.equals("LINESEQUENTIAL")) {
                        System.out.println("Param OUTFILE-ORIENT Error:"+outOrient);
			System.out.println("OUTFILE-ORIENT:INDEXED|NONINDEXED|LINEAR|NUMBERED|LINESEQUENTIAL   (file orientation)");
                        System.exit(0);
                }
        }

        /**
         * Normalises the value in place; only the nine listed record formats are accepted.
         */
        static void validateFormat() {

                outFormat = outFormat.trim().toUpperCase();
                if(!outFormat.equals("F") && !outFormat.equals("V") && !outFormat.equals("U") &&
				!outFormat.equals("FB") && !outFormat.equals("VB") && !outFormat.equals("FBS") && !outFormat.equals("VBS")
				&& !outFormat.equals("FBA") && !outFormat.equals("VBA")) {
                        System.out.println("Param OUTFILE-FORMAT Error:"+outFormat);
			System.out.println("OUTFILE-FORMAT:F|V|U|FB|VB|FBS|VBS|FBA|VBA      (file format) ");
                        System.exit(0);
                }
        }

        /**
         * Same bracketed-list parsing as validatePrimaryOffsets, producing _outPrimaryLengths.
         */
        static void validatePrimaryLengths() {
    		if(outPrimaryLengths.charAt(0)!='[' || outPrimaryLengths.charAt(outPrimaryLengths.length()-1)!=']') {
        		System.out.println("Param OUTFILE-PRIMARY-LENGTHS format Error:"+outPrimaryLengths);
	        	System.out.println("OUTFILE-PRIMARY-LENGTHS:[n, m, ....] (primary key lengths)");
        		System.exit(0);
        	}
        	outPrimaryLengths = outPrimaryLengths.substring(1, outPrimaryLengths.length()-1);
        	String vals[] = outPrimaryLengths.split(",\\s*");

        	_outPrimaryLengths = new Integer[vals.length];
        	try {
            	for(int i=0; i<_outPrimaryLengths.length; i++) {
                	_outPrimaryLengths[i] =  Integer.parseInt(vals[i]);
            	}
 	       	} catch(NumberFormatException err) {
        		System.out.println("Param OUTFILE-PRIMARY-LENGTHS format Error:"+outPrimaryLengths);
		        System.out.println("OUTFILE-PRIMARY-LENGTHS:[n, m, ....] (primary key lengths)");
				err.printStackTrace();
       			System.exit(0);
       		}


        }

        /**
         * Stores a single integer as a one-element array. createOutDCB passes it to setKeyLength
         * after the primary lengths, so it replaces them when both keys are given.
         */
        static void validateRelKeyLength() {
		_outRelKeyLength = new Integer[1];
        	try {
            		_outRelKeyLength[0] =  Integer.parseInt(outRelKeyLength);
        	} catch(NumberFormatException err) {
        		System.out.println("Param OUTFILE-RELKEY-LENGTH format Error:"+outRelKeyLength);
            		System.out.println("OUTFILE-RELKEY-LENGTH:n              (relative key length)");
			err.printStackTrace();
            		System.exit(0);
        	}
        }

        /**
         * Same bracketed-list parsing, producing the alternate key offsets.
         */
        static void validateAltKeyOffsets() {
          if(outAltOffsets.charAt(0)!='[' || outAltOffsets.charAt(outAltOffsets.length()-1)!=']') {
        	System.out.println("Param OUTFILE-ALTKEY-OFFSETS format Error:"+outAltOffsets);
		System.out.println("OUTFILE-ALTKEY-OFFSETS:[n, m, ....] (alternate key offsets)");
        	System.exit(0);
          }
          outAltOffsets = outAltOffsets.substring(1, outAltOffsets.length()-1);
          String vals[] = outAltOffsets.split(",\\s*");

          _outAltOffsets = new Integer[vals.length];
          try {
            for(int i=0; i<_outAltOffsets.length; i++) {
                _outAltOffsets[i] =  Integer.parseInt(vals[i]);
            }
          } catch(NumberFormatException err) {
            System.out.println("Param OUTFILE-ALTKEY-OFFSETS format Error:"+outAltOffsets);
            System.out.println("OUTFILE-ALTKEY-OFFSETS:[n, m, ....] (alternate key offsets)");
			err.printStackTrace();
            System.exit(0);
          }
        }

        /**
         * Same bracketed-list parsing, producing the alternate key lengths.
         */
        static void validateAltKeyLengths() {
          if(outAltLengths.charAt(0)!='[' || outAltLengths.charAt(outAltLengths.length()-1)!=']') {
                System.out.println("Param OUTFILE-ALTKEY-LENGTHS format Error:"+outAltLengths);
		System.out.println("OUTFILE-ALTKEY-LENGTHS:[n, m, ....] (alternate key lengths)");
                System.exit(0);
          }
          outAltLengths = outAltLengths.substring(1, outAltLengths.length()-1);
          String vals[] = outAltLengths.split(",\\s*");

          _outAltLengths = new Integer[vals.length];
         try {
            for(int i=0; i<_outAltLengths.length; i++) {
                 _outAltLengths[i] =  Integer.parseInt(vals[i]);
            }
          } catch(NumberFormatException err) {
                 System.out.println("Param OUTFILE-ALTKEY-LENGTHS format Error:"+outAltLengths);
		 System.out.println("OUTFILE-ALTKEY-LENGTHS:[n, m, ....] (alternate key lengths)");
		 err.printStackTrace();
                 System.exit(0);
          }
        }

        /**
         * Boolean.valueOf yields true only for "true" in any case, so any other entry becomes
         * false without an error.
         */
        static void validateAltKeyDups() {
                  if(outAltDups.charAt(0)!='[' || outAltDups.charAt(outAltDups.length()-1)!=']') {
  		        System.out.println("Param OUTFILE-ALTKEY-DUPS format Error:"+outAltDups);
	        	System.out.println("OUTFILE-ALTKEY-DUPS:[true, false, ....] (alternate key duplicates allowed)");
		        System.exit(0);
                }
		outAltDups = outAltDups.substring(1, outAltDups.length()-1);
          	String vals[] = outAltDups.split(",\\s*");

          	_outAltDups = new Boolean[vals.length];
      		for(int i=0; i<_outAltDups.length; i++) {
            		_outAltDups[i] =  Boolean.valueOf(vals[i]);
                }

        }

	/**
	 * Same bracketed-list parsing. Per the help text, equal numbers mark the parts of one split
	 * key and -1 marks a key that is not split.
	 */
	static void validateAltKeyGroups() {
                 if(outAltGroups.charAt(0)!='[' || outAltGroups.charAt(outAltGroups.length()-1)!=']') {
                        System.out.println("Param OUTFILE-ALTKEY-GROUPS format Error:"+outAltGroups);
			System.out.println("OUTFILE-ALTKEY-GROUPS:[n, m, ....] (alternate key groups)");
                        System.exit(0);
                }
                outAltGroups = outAltGroups.substring(1, outAltGroups.length()-1);
                String vals[] = outAltGroups.split(",\\s*");

                _outAltGroups = new Integer[vals.length];
                try {
                	for(int i=0; i<_outAltGroups.length; i++) {
                       		_outAltGroups[i] =  Integer.parseInt(vals[i]);
                	}
                } catch(NumberFormatException err) {
                	System.out.println("Param OUTFILE-ALTKEY-GROUPS format Error:"+outAltGroups);
			System.out.println("OUTFILE-ALTKEY-GROUPS:[n, m, ....] (alternate key groups)");
			err.printStackTrace();
                	System.exit(0);
                }
        }

        /**
         * Any non-integer ends the run; the parsed value replaces the default of -1.
         */
        static void validateRecMin() {
        	try {
			recMin =  Integer.parseInt(outRecMin);
         	} catch(NumberFormatException err) {
        		System.out.println("Param OUTFILE-REC-MINIMUM Error:"+outRecMin);
            		System.out.println("OUTFILE-REC-MINIMUM:n    (record minimum length)");
			err.printStackTrace();
            		System.exit(0);
        	}
        }

        static void validateRecMax() {
        	try {
			recMax =  Integer.parseInt(outRecMax);
         	} catch(NumberFormatException err) {
        		System.out.println("Param OUTFILE-REC-MAXIMUM Error:"+outRecMax);
            		System.out.println("OUTFILE-REC-MAXIMUM:n    (record maximum length)");
			err.printStackTrace();
            		System.exit(0);
        	}
        }

        static void validateRecAvg() {
        	try {
			recAvg =  Integer.parseInt(outRecAvg);
         	} catch(NumberFormatException err) {
        		System.out.println("Param OUTFILE-REC-AVG Error:"+outRecAvg);
            		System.out.println("OUTFILE-REC-AVG:n    (record average length)");
			err.printStackTrace();
            		System.exit(0);
        	}
        }

        /**
         * Normalises the value in place and accepts only the listed protocols; VDB later triggers
         * creation of the index DCBs.
         */
        static void validateProtocol() {

                outProtocol = outProtocol.trim().toUpperCase();
                if(!outProtocol.equals("EC")  && !outProtocol.equals("MF") && !outProtocol.equals("MF3") && !outProtocol.equals("MF8") &&
                        !outProtocol.equals("CISAM") && !outProtocol.equals("DISAM") && !outProtocol.equals("EISAM") && !outProtocol.equals("AS400") &&
                        !outProtocol.equals("ACU") && !outProtocol.equals("IBM") && !outProtocol.equals("IBMV") && !outProtocol.equals("IBMVB") &&
			 !outProtocol.equals("SYNC") && !outProtocol.equals("VSQL") && !outProtocol.equals("VDB")) {
                        System.out.println("Param OUTFILE-PROTOCOL Error:"+outProtocol);
			System.out.println("OUTFILE-PROTOCOL:EC|MF|MF3|MF8|CISAM|DISAM|EISAM|AS400|ACU|IBM|IBMV|IBMVB|SYNC|VSQL|VDB  (file protocol)");
                        System.exit(0);
                }
        }

	/**
	 * Checks that the JVM supports the charset by decoding a fixed sample byte array with it. The
	 * decoded text is discarded; only the exception matters.
	 */
	static void validateCharset() {
		outCharset = outCharset.trim().toUpperCase();
		try {
			new String(new byte[] { 0x42,0x43,0x44,0x45,0x46,0x31,0x32,0x33,0x34}, outCharset);
		} catch (UnsupportedEncodingException e1) {
			System.out.println("UnsupportedEncodingException Exception: " + e1.getMessage() + "\n Java does not support the charset/codepage.");
			System.exit(0);
		}
	}

	/**
	 * Applies one setting. The first value for a key wins, and because command-line pairs are
	 * applied before the profile's, they override the profile. caseKey keeps the original spelling
	 * for system properties.
	 */
	static void setKeyValues(String key, String val) {
		String caseKey = key;
		key = key.toUpperCase();
		if(key.equals("PROF-VERSION")) {
			return;
		}
		else if(key.endsWith(".USER")) {
			if(sqluser.isEmpty()) {
				sqluser = val;
				System.setProperty(caseKey, val);
			}
		}
		else if(key.endsWith(".PASSWORD")) {
			if(sqlpasswd.isEmpty()) {
				sqlpasswd = val;
				System.setProperty(caseKey, val);
			}
		}
		else if(key.endsWith(".URL")) {
			if(sqlurl.isEmpty()) {
				sqlurl = val;
				System.setProperty(caseKey, val);
			}
		}
		else if(key.endsWith(".DRIVER")) {
			if(sqldriver.isEmpty()) {
				sqldriver = val;
				System.setProperty(caseKey, val);
			}
		}
		else if(key.endsWith(".AUTOCOMMIT")) {
			if (sqlautocommit.isEmpty()) {
				// An empty value defaults to FALSE here, to repeatable for isolation, and to FALSE
				// for readonly, before being published.
				if (val.isEmpty()) {
					val = "FALSE";
				}
				sqlautocommit = val;
				System.setProperty(caseKey, val);
			}
		}
		else if(key.endsWith(".ISOLATION")) {
			if (sqlisolation.isEmpty()) {
				if (val.isEmpty()) {
					val = "repeatable";
				}
				sqlisolation = val;
				System.setProperty(caseKey, val);				
			}
		}
		else if(key.endsWith(".CATALOG")) {
			if (sqlcatalog.isEmpty()) {
				sqlcatalog = val;
				System.setProperty(caseKey, val);			
			}
		}
		else if(key.endsWith(".READONLY")) {
			if (sqlreadonly.isEmpty()) {
				if (val.isEmpty()) {
					val = "FALSE";
				}
				sqlreadonly = val;
				System.setProperty(caseKey, val);				
			}
		}
		else if(key.equals("INFILE-DSNPATH")) {
			if(inDsnPath.isEmpty()) {
				// An absolute path is kept as given. A relative one is joined to profDirLoc and
				// made canonical, and any failure to resolve it ends the run.
				File ifile = new File(val);
				if(ifile.isAbsolute()) {
					inDsnPath = val;
				} else {
					File resFile = new File(profDirLoc, val);
					try {
						inDsnPath = resFile.getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
						System.exit(0);
					}
				}
				// For example, a path ending in /in/cust.dat gives inDsnName CUST.DAT.
				inDsnName = inDsnPath.substring(inDsnPath.lastIndexOf(File.separatorChar)+1).toUpperCase();
			}
		}
		else if(key.equals("CONVERTCOUNT")) {
			// The value is checked right away, so a bad count ends the run before the profile is
			// processed further.
			if(convert.isEmpty()) {
				convert = val;
				validateConvertCount();
			}
		}
		else if(key.equals("CONVERTRANGE")) {
			if(convertRange.isEmpty()) {
				convertRange = val;
				validateConvertRange();
			}
		}
		else if(key.equals("OUTFILE-DSNPATH")) {
			if(outDsnPath.isEmpty()) {
				File ifile = new File(val);
				if(ifile.isAbsolute()) {
					outDsnPath = val;
				} else {
					File resFile = new File(profDirLoc, val);
					try {
						outDsnPath = resFile.getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
						System.exit(0);
					}
				}
				// The output name is derived the same way as the input name, from the last path
				// segment, upper-cased.
				outDsnName = outDsnPath.substring(outDsnPath.lastIndexOf(File.separatorChar)+1).toUpperCase();
			}
		}
		else if(key.equals("OUTFILE-ORIENT")) {
			if(outOrient.isEmpty()) {
				outOrient = val;
				validateOrient();
			}
		}
		else if(key.equals("OUTFILE-FORMAT")) {
			if(outFormat.isEmpty()) {
				outFormat = val;
				validateFormat();
			}
		}
		else if(key.equals("OUTFILE-PRIMARY-OFFSETS")) {
			if(outPrimaryOffsets.isEmpty()) {
				outPrimaryOffsets = val;
				validatePrimaryOffsets();
			}
		}
		else if(key.equals("OUTFILE-PRIMARY-LENGTHS")) {
			if(outPrimaryLengths.isEmpty()) {
				outPrimaryLengths = val;
				validatePrimaryLengths();
			}
		}
		else if(key.equals("OUTFILE-RELKEY-LENGTH")) {
			if(outRelKeyLength.isEmpty()) {
				outRelKeyLength = val;
				validateRelKeyLength();
			}
		}
		else if(key.equals("OUTFILE-ALTKEY-OFFSETS")) {
			if(outAltOffsets.isEmpty()) {
				outAltOffsets = val;
				validateAltKeyOffsets();
			}
		}
		else if(key.equals("OUTFILE-ALTKEY-LENGTHS")) {
			if(outAltLengths.isEmpty()) {
				outAltLengths = val;
				validateAltKeyLengths();
			}
		}
		else if(key.equals("OUTFILE-ALTKEY-DUPS")) {
			if(outAltDups.isEmpty()) {
				outAltDups = val;
				validateAltKeyDups();
			}
		}
		else if(key.equals("OUTFILE-ALTKEY-GROUPS")) {
			if(outAltGroups.isEmpty()) {
				outAltGroups = val;
				validateAltKeyGroups();
			}
		}
		else if(key.equals("OUTFILE-REC-MINIMUM")) {
			if(outRecMin.isEmpty()) {
				outRecMin = val;
				validateRecMin();
			}
		}
		else if(key.equals("OUTFILE-REC-MAXIMUM")) {
			if(outRecMax.isEmpty()) {
				outRecMax = val;
				validateRecMax();
			}
		}
		else if(key.equals("OUTFILE-REC-AVG")) {
			if(outRecAvg.isEmpty()) {
				outRecAvg = val;
				validateRecAvg();
			}
		}
		else if(key.equals("OUTFILE-PROTOCOL")) {
			if(outProtocol.isEmpty()) {
				outProtocol = val;
				validateProtocol();
			}
		}
		else if(key.equals("OUTFILE-CHARSET")) {
				if(outCharset.isEmpty()) {
					outCharset = val;
					validateCharset();
				}
		}
		else if(key.equals("OUTFILE-APPEND")) {
			if(outAppend.isEmpty()) {
				outAppend = val;
			}
		}
		else if(key.startsWith("VDB-IDXINFO-")) {
			// Removes the 12-character prefix; the key was upper-cased, so the index name is upper
			// case too.
			String idxName = key.substring(12);
			if(!outVDBIdxInfo.containsKey(idxName)) {
				// Splits between groups. For example, "[0, 4][8, 2][ALTP]" becomes "[0, 4", "8, 2"
				// and "ALTP]", and the stray brackets are trimmed below; the path keeps its
				// original case.
				String[] numGroups = val.split("\\]\\s*\\["); 
    			if(numGroups.length < 2 || numGroups.length > 3) {
            		System.out.println("Params Error:"+val);
					System.out.println("   VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....][Path]");
        			System.exit(0);
    			}
				numGroups[0]=numGroups[0].substring(1);
        		String[] offVals = numGroups[0].split(",\\s*");
        		Integer[] offs = new Integer[offVals.length];
				String path ="";
				if(numGroups.length==2) {
					numGroups[1] = numGroups[1].substring(0, numGroups[1].length()-1); 
				} else {
					if(!numGroups[2].isEmpty())
					path = numGroups[2].substring(0, numGroups[2].length()-1); 
				}
        		String[] lenVals = numGroups[1].split(",\\s*");
        		Integer[] lens = new Integer[lenVals.length];
       			try {    
           			// Offsets and lengths are paired by position, and the offset list sets how
           			// many pairs are read.
           			for(int j=0; j<offVals.length; j++) {
                   		offs[j] =  Integer.parseInt(offVals[j]);
						lens[j] =  Integer.parseInt(lenVals[j]);
           			}
        		} catch(NumberFormatException err) {
        			System.out.println("Params Error:"+val);
					System.out.println("   VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....][Path]");
        			System.exit(0);
        		}
				outVDBIdxInfo.put(idxName, new Object[] {offs, lens, path});
          	}
        }
		else if(key.startsWith("XFD")) {
			if(!xfdKeyValArgs.containsKey(key)) {
          		xfdKeyValArgs.put(key, val);
            }
        }
		else if(!key.equals("LOGFILE")){
			if (key.equals("RFS-VERSION")) {
                if (!val.equals(CURR_RFS_VERSION)) {
                    System.out.println("Older version of XFDXml information found in transformation profile");
                    System.exit(0);
                }
			} else {
            	System.out.println("Unknown param :"+key+"="+val);
			}
		}
	}

	/**
	 * Order of work: flags and key=value arguments, then the profile, then the input DCB and XFD
	 * layouts, then the charset check, the output DCB and the transformation. Any argument that is
	 * not a flag and has no = sign ends the run.
	 */
	public static void main(String args[]){
		if(args==null || args.length==0) {
			args = new String[] { "help" };
		}
		String arg = null;
		for(int i=0; i<args.length; i++) {
			arg = args[i];
			if(arg.equalsIgnoreCase("help") || arg.equalsIgnoreCase("?")) {
				help();
				System.exit(0);
			} else if(arg.equalsIgnoreCase("quietmode")) {
				quietMode = true;
			} else if(arg.equalsIgnoreCase("warnxfdcharset")) {
				warnxfdcharset = true;
			} else if(arg.equalsIgnoreCase("badrecordexit")) {
				badrecordexit = true;
			} else if(arg.equalsIgnoreCase("norecvalidate")) {
				norecvalidate = true;
			} else if(arg.endsWith(".prof")) {
				profFileLoc = arg;
			} else {
				// Splits at the first = only, so a value may itself contain =.
				String keyval[] = arg.split("=", 2);
				if(keyval.length!=2) {
					System.out.println("Parameter Error:"+arg);
					System.exit(0);
				}
				setKeyValues(keyval[0], keyval[1].trim());
			}

		}

        // Without a profile, only the command-line settings are used, and no input DCB or XFD
        // layout is loaded here.
        if(!profFileLoc.isEmpty()) {
            try {
	        	Properties profProp = new Properties();
				String version;
				InputStream inStream = null;
                File profFile = new File(profFileLoc);
                inStream = new FileInputStream(profFile);

				if (inStream != null) {
					String abspath = profFile.getAbsolutePath();
					// Everything before the last separator of the absolute path, which relative
					// paths in the profile are resolved against.
					profDirLoc = abspath.substring(0,abspath.lastIndexOf(File.separatorChar));
					// Properties accepts either key=value or key:value lines in the profile.
					profProp.load(inStream);
					version = profProp.getProperty("PROF-VERSION");
                        			if(version == null || !version.equals(CURR_PROF_VERSION)) {
                                			System.out.println("Invalid version profile file:"+version);
							inStream.close();
                                			System.exit(0);
                                			return;
                        			}
					// Iteration order here does not matter, because each property key occurs once
					// and first-wins only affects keys already given on the command line.
					Iterator<Entry<Object, Object>> itr = profProp.entrySet().iterator();
					while(itr.hasNext()) {
						Entry<Object, Object> keyval = itr.next();
						setKeyValues((String) keyval.getKey(), (String) keyval.getValue());
					}
					inStream.close();
					
					loadFileCharset = "";
					// Open the INPUT DDFILE to get the charset!
					inDcb = new DCB(inDsnName, inDsnPath, true);
					inDcb.unlockDCB();
					inDcbLrecl = inDcb.getLrecl();
					loadFileCharset = inDcb.getCharset();
					if (loadFileCharset == null || loadFileCharset.trim().isEmpty()) {
						System.out.println("Load file DCB missing charset information");
						System.exit(0);
					}
					// Runtime parameters are set differently for EBCDIC and non-EBCDIC input, and
					// Variable.redoInitialization is called after they change.
					isLoadFileEBCIDIC = ebcidicCodeSets.contains(" " + loadFileCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)","") + ",");
					if (isLoadFileEBCIDIC) {
						RuntimeEnvironment.setGlobalParameter("DT","3");
						RuntimeEnvironment.setGlobalParameter("ibm.encoding", loadFileCharset);
					} else {
						RuntimeEnvironment.setGlobalParameter("DT","1");
						RuntimeEnvironment.setGlobalParameter("ibm.encoding", null);
					}
					RuntimeEnvironment.setGlobalParameter("be", loadFileCharset);
					Variable.redoInitialization();
					BatchTreeItem currItem = null;
					// Relies on the sorted key order: each XFD file's layouts are loaded before
					// its WHEN entries, and each IDXDESC sets currItem before the INFO entry that
					// follows it.
					for(Entry<String,String> kv : xfdKeyValArgs.entrySet()) {
						if(kv.getKey().endsWith("-NAME")) {
							populateXFDTree(kv.getValue(), false);
						}
						else if(kv.getKey().endsWith("-IDXDESC")) {
							// The index part is a path of child positions joined by underscores.
							// For example, "0_3" means child 3 of layout 0; the two text parts go
							// into columns 1 and 2.
							String splitvals[] = kv.getValue().split("#");
							//WHEN[n]-IDXDESC=idx#text1#text2
							currItem = getTreeItemforIndex(splitvals[0]);
							currItem.setText(1, splitvals[1]);
							currItem.setText(2, splitvals[2]);
						}
						else if(kv.getKey().endsWith("-INFO")) {
							Object cond[] = null;
							// For a redefinition, the tested column is found by name (field 3)
							// within the layout. Otherwise the item's own column is tested. VAL1
							// and VAL2 are hex strings turned into bytes, and an empty VAL2
							// becomes null.
							if(currItem.getText().contains(REDEFINES_TXT)) {
								//WHEN[n]-INFO=OPER#VAL1#VAL2#VAR_NAME
								String splitvals[] = kv.getValue().split("#");
								BatchTreeItem varItem = getItemInLayout(splitvals[3], currItem);
								cond = new Object[] { ((SqlColumn)varItem.getData()).createWorkingCopy(),
													getByteVal(splitvals[1]), (splitvals[2].isEmpty())?null:getByteVal(splitvals[2]),
													splitvals[0], splitvals[3] } ;
							}
							else {
								//WHEN[n]-INFO=OPER#VAL1#VAL2
								String splitvals[] = kv.getValue().split("#");
								cond = new Object[] { ((SqlColumn)currItem.getData()).createWorkingCopy(),
													getByteVal(splitvals[1]),(splitvals.length>=3 && !splitvals[2].isEmpty())?getByteVal(splitvals[2]):null,
													splitvals[0], null };
							}
							currItem.setData(XFD_WHEN, cond);
						}
						else if(kv.getKey().equals("XFDVISIBILITY")) {
							// The value is a run of parent[children] groups. For example,
							// "0[2,5]0_1[0]" unchecks items 2 and 5 of layout 0 and child 0 of
							// item 0_1, while "[1]" unchecks layout 1 itself.
							if(kv.getValue().isEmpty()) {
								continue;
							}
							for(String str:kv.getValue().split("\\]")) {
								String str2[] = str.split("\\[");
								String parentIdx = str2[0];
								String childIdxs = str2[1];
								BatchTreeItem parentItem = null;
								if(!parentIdx.isEmpty()) {
									String[] idxs = parentIdx.split("_");
									int[] idx = new int[idxs.length];
									for (int i=0; i<idxs.length; i++) {
										idx[i] = Integer.parseInt(idxs[i]);
									}

									BatchTreeItem idxItem = XFDTree.getItem(idx[0]);
									for (int i=1; i<idx.length; i++) {
										idxItem =  idxItem.getItem(idx[i]);
									}
									parentItem = idxItem;
								}
								String cidxs[] = childIdxs.split(",");
								int[] idx = new int[cidxs.length];
								for (int i=0; i<cidxs.length; i++) {
									idx[i] = Integer.parseInt(cidxs[i]);
									try {
										if(parentItem==null) {
											XFDTree.getItem(idx[i]).setChecked(false);
										} else {
											parentItem.getItem(idx[i]).setChecked(false);
										}
									} catch(IllegalArgumentException illErr) {
										System.out.println("Error extracting rfs checked values. Possible corruption:"+kv.getKey()+"="+kv.getValue()+"\n");
										illErr.printStackTrace();
										System.exit(0);
									}
								}
							}
						}
					}
				}
			}
            catch(Exception err) {
                    if(err.getMessage()==null) {
                        System.out.println("Error in transform:"+err.toString());
                    } else {
                        System.out.println("Transform Error:"+ err.getMessage());
                    }
                    err.printStackTrace();
                    System.exit(0);
            }

		}
		// Runs the charset check once more in case no XFD file triggered it, then builds the
		// output DCB and converts the records.
		validateDcbToXfdCharset();
		createOutDCB();
		beginTransformation();
	}

	/**
	 * Writes a DCB for the output dataset from the validated settings, applying only the values
	 * that were supplied. For VDB protocol it also records each index as an associate and creates
	 * one DCB per index name and per path.
	 */
	private static void createOutDCB() {
		outDcb = new DCB(outDsnName, outDsnPath, true);
		try {
                    outDcb.setOrientation(outOrient);
                    outDcb.setRecordFormat(outFormat);
                    if(_outPrimaryOffsets!=null)
                         outDcb.setKeyOffset(_outPrimaryOffsets);
	            if(_outPrimaryLengths!=null)
                         outDcb.setKeyLength(_outPrimaryLengths);
		    if(_outRelKeyLength!=null)
			 outDcb.setKeyLength(_outRelKeyLength);
                    if(_outAltOffsets!=null)
                         outDcb.setAltKeyOffsets(_outAltOffsets);
                    if(_outAltLengths!=null)
                         outDcb.setAltKeyLengths(_outAltLengths);
                    if(_outAltDups!=null)
                         outDcb.setAltKeyDuplicates(_outAltDups);
		    if(_outAltGroups!=null)
			 outDcb.setAltKeyGroups(_outAltGroups);

		    // Without a minimum, fixed formats (F, FB, FBS, FBA) use the maximum as the minimum.
		    // If the maximum was also not given, -1 is passed.
		    if(recMin != -1)	
			outDcb.setRecordMinimum(recMin);
		    else if(outFormat.startsWith("F"))
			outDcb.setRecordMinimum(recMax);

		    if(recMax != -1)
			outDcb.setRecordMaximum(recMax);
		    
		    // Without an average, the maximum is used, which may also be -1.
		    if(recAvg != -1)
			outDcb.setRecordAverage(recAvg);
		    else
			outDcb.setRecordAverage(recMax);
                    outDcb.setProtocol(outProtocol);
		    outDcb.setCharset(outCharset);
		    // For VDB, every index name and every non-empty path is listed as an associate of the
		    // main DCB.
		    if(outProtocol.equals("VDB")) {
					outDcb.setReuse(false);
                    for(Map.Entry<String, Object> es: outVDBIdxInfo.entrySet() ) {
			    		outDcb.addAssociate(es.getKey());
                        //The associates are added to the VDB so all associates can be seen from VDB
                        Object[] objArray = (Object[])(Object[])es.getValue();
						//objects: 0: Integer[] offsets 1: Integer[] lengths 2: path
                        String path ="";
                        if(objArray.length==3) {
                            path = (String)objArray[2];
							if(!path.isEmpty()) {
			    				outDcb.addAssociate(path);
							}
                        }
					}
			}
        	        outDcb.saveDCB();
			outDcb.unlockDCB();
			if(outProtocol.equals("VDB")) {
        	    // Index DCBs are placed beside the output dataset. For example, output /d/out/MAIN
        	    // and index ALT1 give /d/out/ALT1.
        	    int idx = outDsnPath.lastIndexOf(File.separatorChar);
	            for(Map.Entry<String, Object> es: outVDBIdxInfo.entrySet() ) {
					Object[] objArray = (Object[])(Object[])es.getValue();
                    String path ="";
                    if(objArray.length==3) {
                        path = (String)objArray[2];
                    }
            		// createIndexDCB reassigns outDcb, so after this loop it refers to the last
            		// index DCB; beginTransformation opens the output DCB again by name for that
            		// reason.
            		createIndexDCB(true, es.getKey(), outDsnPath.substring(0, idx+1)+ es.getKey(), objArray, path);
					outVDBViews.add(es.getKey());
            		if(objArray.length==3 && !path.isEmpty()) {
                		// The path view is created with the roles swapped: the path is the DCB and
                		// the index name is passed as its related name.
                		createIndexDCB(false, path, outDsnPath.substring(0, idx+1)+ path, objArray, es.getKey());
        			    	outVDBViews.add(path);
            		}
        		}
			}
		} catch(DCB.InvalidDCBException e) {
		      System.out.println("Error creating output DCB");
		      e.printStackTrace();
		      System.exit(0);
	    }
		outDcb.unlockDCB();
	}

    /**
     * Creates one index DCB that shares the output's orientation, format, sizes, protocol and
     * charset, using the index's own offsets and lengths from objArray. The isAIX variant relates
     * to the output and associates the path; the other relates to the output only when an index
     * name is passed.
     */
    private static void createIndexDCB(boolean isAIX, String indexDSN, String indexDSNPath, Object[] objArray, String rel_assocDCB) {
    	try {
        	outDcb = new DCB(indexDSN, indexDSNPath, true);
        	outDcb.setOrientation(outOrient);
       		outDcb.setRecordFormat(outFormat);
        	outDcb.setKeyOffset((Integer[])(Integer[])objArray[0]);
        	outDcb.setKeyLength((Integer[])(Integer[])objArray[1]);
		    if(recMin != -1)	
				outDcb.setRecordMinimum(recMin);
		    else if(outFormat.startsWith("F"))
				outDcb.setRecordMinimum(recMax);

		    if(recMax != -1)
				outDcb.setRecordMaximum(recMax);
		    
		    if(recAvg != -1)
				outDcb.setRecordAverage(recAvg);
		    else
				outDcb.setRecordAverage(recMax);

        	outDcb.setProtocol(outProtocol);
		    outDcb.setCharset(outCharset);		
			outDcb.setReuse(false);

			if(isAIX) {
        		outDcb.setRelate(outDsnName);
				if(!rel_assocDCB.isEmpty()) {
		    		outDcb.addAssociate(rel_assocDCB);
				}
			}

			if(!isAIX && !rel_assocDCB.isEmpty()) {
                outDcb.setRelate(outDsnName);
            }

        	outDcb.saveDCB();
        	outDcb.unlockDCB();
		} catch(DCB.InvalidDCBException e) {
			System.out.println("Error creating Index DCB");
			e.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Climbs to the top item, which is the layout, and then looks only at its direct leaf children
	 * and at the leaf children of its non-redefining groups. It returns the first one whose name
	 * matches, or null if none does.
	 */
	private static BatchTreeItem getItemInLayout(String vname, BatchTreeItem currItem){
		for(;currItem.getParentItem()!=null;) {
			currItem = currItem.getParentItem();
		}
		for(BatchTreeItem itm2: currItem.getItems()) {
			if(itm2.getItemCount()==0 && !itm2.getText().contains(REDEFINES_TXT)) {
				// Leaf text has the form NAME[offset:length], so only the text before [ is
				// compared. For example, CUST matches CUST[0:4] but not CUST-ID[4:6].
				if(itm2.getText().startsWith(vname) && itm2.getText().substring(0, itm2.getText().indexOf('[')).equals(vname)) {
					return itm2;
		 		}
		 	} else if(itm2.getItemCount()>0 && !itm2.getText().contains(REDEFINES_TXT)) {
		 		for(BatchTreeItem itm3: itm2.getItems()) {
			 		if(itm3.getItemCount()==0 && !itm3.getText().contains(REDEFINES_TXT) &&
								itm3.getText().startsWith(vname) &&
								itm3.getText().substring(0, itm3.getText().indexOf('[')).equals(vname)) {
						return itm3;
				 	}
				}
			}
        }
		return null;
	}

    /**
     * For example, "2_0_4" selects layout 2, then its child 0, then that item's child 4.
     */
    private static BatchTreeItem getTreeItemforIndex(String idxStr){
        String[] idxs = idxStr.split("_");
        int[] idx = new int[idxs.length];
        for (int i=0; i<idxs.length; i++) {
            idx[i] = Integer.parseInt(idxs[i]);
        }

        BatchTreeItem currItem = XFDTree.getItem(idx[0]);
        for (int i=1; i<idx.length; i++) {
            currItem =  currItem.getItem(idx[i]);
        }
		return currItem;
	}


	/**
	 * Each pair of hex digits becomes one byte. For example, "F1F2" gives {0xF1, 0xF2}, and a
	 * trailing odd digit is ignored.
	 */
	private static byte[] getByteVal(String hexValues) {
		byte[] b = new byte[hexValues.length()/2];
		for(int i=0; i<b.length; i++) {
			int index = i*2;
			int v = Integer.decode("0x"+hexValues.substring(index, index+2));
			b[i] = (byte)v;
		}
		return b;
	}

	/**
	 * Does nothing until an XFD file has set xfdXmlCharset; after that it compares only whether
	 * each side is EBCDIC, not the exact charsets.
	 */
	private static void validateDcbToXfdCharset() {
		if(xfdXmlCharset == null) {
			return;
		}
		if(isLoadFileEBCIDIC != isXfdXmlEbcidic){
			System.out.println("Data file has a " + ((isLoadFileEBCIDIC)?"":"non-") + "EBCIDIC charset which does not match the charset for the XFD.\nThis may result in incorrect data conversion.");
			if(!warnxfdcharset) {
				System.exit(0);
			}
		}
	}

	 /**
	  * Set only from the first XFD file, and true only for a charset attribute of Cp1047 or
	  * EBCIDIC, ignoring case.
	  */
	 static boolean isXfdXmlEbcidic = false;

	/**
	 * Reads one XFD XML file in two passes. The DOM pass reads only the root charset attribute,
	 * with external entities and DTDs disabled; XmlDatasetLoader then yields layouts that are
	 * added to XFDTree. A layout whose name already exists in the tree is skipped.
	 */
	private static void populateXFDTree(String filename, boolean validateXFDWhen) {
        File fXmlFile = new File(filename);
		if(!fXmlFile.isAbsolute()) {
			fXmlFile = new File(profDirLoc, filename);
		}
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        Document doc;
        try {
            // Do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();
            String charset = doc.getDocumentElement().getAttribute("charset");
            // getAttribute returns an empty string when the attribute is absent, so an XFD without
            // a charset is treated as the empty charset.
            if(charset.isEmpty()) {
                charset = ""; //default charset
            }

			// The first file fixes the charset that every later file must match exactly, ignoring
			// case.
			if(xfdXmlCharset==null) {
				isXfdXmlEbcidic = false;
				xfdXmlCharset = charset;
				if (xfdXmlCharset.equalsIgnoreCase("Cp1047") || xfdXmlCharset.equalsIgnoreCase("EBCIDIC")) {
					isXfdXmlEbcidic = true;
				}
				validateDcbToXfdCharset();
			} else if(!xfdXmlCharset.equalsIgnoreCase(charset)) {
				System.out.println("Error: Input XFDXml files has mixed charset");
				if(!warnxfdcharset) {
					System.exit(0);
				}
			} else {
				validateDcbToXfdCharset();
			}
        } catch (ParserConfigurationException | SAXException | IOException|IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }

        try {
            LinkedHashMap<String, LinkedHashMap<String, Object>> layoutsMap = XmlDatasetLoader.XmlToFileTableExt(fXmlFile.getPath());
            Set<Entry<String, LinkedHashMap<String, Object>>> layoutsEntrySet = layoutsMap.entrySet();
            Iterator<Entry<String, LinkedHashMap<String, Object>>> layoutsIter = layoutsEntrySet.iterator();
            boolean ignore = false;
            while (layoutsIter.hasNext()) {
                Entry<String, LinkedHashMap<String, Object>> elementsMap = (Entry<String, LinkedHashMap<String, Object>>)layoutsIter.next();
				ignore = false;
				for(BatchTreeItem itm: XFDTree.getItems()) {
					if(itm.getText().equals(elementsMap.getKey())) {
						ignore = true;
					}
				}
				if(ignore) {
					continue;
				}
                BatchTreeItem layoutItem = new BatchTreeItem(XFDTree);
                layoutItem.setText(elementsMap.getKey());
                // Reset for each layout; whenConds must be empty before recursiveLoadElements
                // collects this layout's conditional items.
                layoutLength = 0;
				whenConds.clear();
                layoutLength = recursiveLoadElements((LinkedHashMap<String, Object>)elementsMap.getValue(), layoutItem, false);
				// main passes false, so conditions come from the profile's WHEN entries rather
				// than from XML attributes.
				if(validateXFDWhen) {
					validateConditions(layoutItem);
				}
                layoutItem.setChecked(true);
                layoutItem.setData("LEN", layoutLength);
                layoutItem.setData("FILE", filename);
            }

        } catch (Exception err) {
            System.out.println("populateXFDTree:-");
            err.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Adds group and column items under currItem and returns the group's byte length. Ordinary
     * fields add their full length, while a redefinition adds only the amount by which it exceeds
     * the largest item it overlays.
     */
    private static int recursiveLoadElements(LinkedHashMap<String, Object> elementsMap, BatchTreeItem currItem, boolean isredef) {
        int maxGrpLen = 0;
        int groupLen = 0;
		int fieldLen = 0;
        Set<Entry<String, Object>> elementsEntrySet = elementsMap.entrySet();
        Iterator<Entry<String, Object>> elementsIter = elementsEntrySet.iterator();
        BatchTreeItem lastItem=null;
        while (elementsIter.hasNext()) {
            //inner loop elements: either a SubMap of elements OR SQL Column
            Entry<String, Object> elementsES = (Entry<String, Object>)elementsIter.next();
            String vals[]=elementsES.getKey().split(String.valueOf('\u001D'), 2);
            if(elementsES.getValue() instanceof SqlColumn ) {
                BatchTreeItem sqlColItem = new BatchTreeItem(currItem);
			    sqlColItem.setChecked(true);
                sqlColItem.setData(elementsES.getValue());
                try {
					fieldLen = ((SqlColumn)elementsES.getValue()).getLength();
					sqlColItem.setText(1, ((SqlColumn)elementsES.getValue()).getPicString());
					// A redefining column is appended to the REDEFINED list of the nearest
					// preceding ordinary column or group. If there is none, it is only added to
					// the tree.
					if(elementsES.getKey().contains(REDEFINES_TXT)) {
						if(lastItem!=null) {
							Object data = lastItem.getData(REDEFINED);
							if(data==null) {
								data = new ArrayList<BatchTreeItem>();	
							}
							 ((ArrayList<BatchTreeItem>)data).add(sqlColItem);
							 lastItem.setData(REDEFINED, data);
						}
                    	sqlColItem.setText(vals[0]);
						// Example: A(4) then B(6) gives 10; C(10) redefines B, so 4 more bytes are
						// added, giving 14, and the largest size becomes 10.
						if(fieldLen>maxGrpLen) {
							groupLen += (fieldLen-maxGrpLen);
							maxGrpLen = fieldLen;
						}
					} else {
						// This NAME[offset:length] text is the form getItemInLayout and
						// validateConditions parse back into a name.
						sqlColItem.setText(((SqlColumn)elementsES.getValue()).getName().toUpperCase()+"["+
										   ((SqlColumn)elementsES.getValue()).getOffset()+":"+
										   ((SqlColumn)elementsES.getValue()).getLength()+"]");
						lastItem = sqlColItem;
						groupLen += fieldLen;
						maxGrpLen = fieldLen;
					}

					// Only items with an attribute part are collected, for validateConditions.
					if(vals.length==2) {
                        sqlColItem.setData("XMLATTR", vals[1]);
						whenConds.add(sqlColItem);
                    }

				} catch(Exception err) {
                    System.out.println("recursiveLoadElements:-");
                    err.printStackTrace();
                    System.exit(0);
					return 0;
                }
			} else {
                // inner loop elements are submap OR redefines
                BatchTreeItem newItem = new BatchTreeItem(currItem);
				// A redefining group must carry an attribute part, because vals[1] is read
				// unconditionally here.
				if(elementsES.getKey().contains(REDEFINES_TXT)) {
					newItem.setText(vals[0]);
                	newItem.setData("XMLATTR", vals[1]);
					whenConds.add(newItem);
					if(lastItem != null) {
						Object data = lastItem.getData(REDEFINED);
	                    if(data==null) {
    	                    data = new ArrayList<BatchTreeItem>();
        	            }
            	        ((ArrayList<BatchTreeItem>)data).add(newItem);
                	    lastItem.setData(REDEFINED, data);
					}
				} else {
					// An ordinary group resets the largest size to zero, so its whole length is
					// added below; a redefining group leaves it unchanged, so only its excess is
					// added.
					newItem.setText(elementsES.getKey());
					lastItem=newItem;
					maxGrpLen=0;
				}
				newItem.setChecked(true);
                int currGrpLen = recursiveLoadElements((LinkedHashMap<String, Object>)elementsES.getValue(), newItem,
											elementsES.getKey().contains(REDEFINES_TXT));
				if(currGrpLen>maxGrpLen) {
					groupLen+=(currGrpLen-maxGrpLen);
					maxGrpLen = currGrpLen;
				}
            }
        }
	
        return groupLen;
    }

	private static void validateConditions(BatchTreeItem layoutItem) {
		for(BatchTreeItem whenItm:whenConds) {
			String whenattr = (String) whenItm.getData("XMLATTR");
			String attrs[] = whenattr.split(String.valueOf('\u001D'));
			BatchTreeItem varItem=null;
			String desc = "";
			String varname=null;
			Object sqlvar;
			// For a redefinition, the tested variable is a direct leaf of the layout found by
			// name; if no such leaf exists, that condition is reported and skipped.
			if(whenItm.getText().contains(REDEFINES_TXT)) {
				varname = attrs[3].toUpperCase();
				String[] choice = new String[layoutItem.getItemCount()];
				int i=0;
				for(BatchTreeItem itm2: layoutItem.getItems()) {
					if(itm2.getItemCount()==0 && !itm2.getText().contains(REDEFINES_TXT)) {
						if(itm2.getText().startsWith(varname) && itm2.getText().substring(0, itm2.getText().indexOf('[')).equals(varname)) {
                                varItem = itm2;
                                break;
                        }
                        choice[i] = itm2.getText().substring(0, itm2.getText().indexOf('['));
                        i++;
					}
                }
				if(varItem==null) {
               		System.out.println("$XFD WHEN [varname]  operator arg1 [arg2]");
					System.out.println("Unable to map <varname>:"+varname);
					continue;
				}
				desc = desc + varname;
				sqlvar = varItem.getData();
			} else {
				sqlvar = whenItm.getData();
			}
            try {
                Object workSql = ((SqlColumn)sqlvar).createWorkingCopy();
				String oper = attrs[0];
				// Short operator codes become the exact CONDITIONS strings that checkXFDCondition
				// compares against; an unknown code passes through unchanged.
				if(oper.equalsIgnoreCase("LTEQ")) {
					oper = "IS < OR = TO";
				}
				else if(oper.equalsIgnoreCase("LT")) {
					oper = "IS < THAN";
				}
				else if(oper.equalsIgnoreCase("EQ")) {
					oper = "IS = TO";
				}
				else if(oper.equalsIgnoreCase("GTEQ")) {
					oper = "IS > OR = TO";
				}
				else if(oper.equalsIgnoreCase("GT")) {
					oper = "IS > THAN";
				}
				else if(oper.equalsIgnoreCase("BET")) {
					oper = "IS BETWEEN";
				}
				else if(oper.equalsIgnoreCase("!LTEQ")) {
					oper = "NOT < OR = TO";
				}
				else if(oper.equalsIgnoreCase("!LT")) {
					oper = "NOT < THAN";
				}
				else if(oper.equalsIgnoreCase("!EQ")) {
					oper = "NOT = TO";
				}
				else if(oper.equalsIgnoreCase("!GTEQ")) {
					oper = "NOT > OR = TO";
				}
				else if(oper.equalsIgnoreCase("!GT")) {
					oper = "NOT > THAN";
				}
				else if(oper.equalsIgnoreCase("!BET")) {
					oper = "NOT BETWEEN";
				}
                int sqlLen = ((SqlColumn)workSql).getLength();
                // The argument is formatted through a working copy of the column, so arg1Buf has
                // the column's length and encoding.
                byte[] arg1Buf = new byte[sqlLen];
                ((SqlColumn)workSql).updateColumn(arg1Buf, 0, attrs[1]);
				desc = desc + " "+oper+"  [" + attrs[1]+"] ";
				byte[] arg2Buf = null;
				// Only BETWEEN operators read the second argument, and arg2Buf stays null
				// otherwise.
				if(oper.contains("BETWEEN")) {
	                arg2Buf = new byte[sqlLen];
	                ((SqlColumn)workSql).updateColumn(arg2Buf, 0, attrs[2]);
					desc = desc + " AND [" + attrs[2]+"] ";
				}
				whenItm.setText(2, desc);
				whenItm.setData(XFD_WHEN, new Object[] { workSql, arg1Buf, arg2Buf, oper, varname});
			} catch(Exception err) {
				System.out.println("validateConditions:-");
                err.printStackTrace();
                System.exit(0);
			}
        }
	}
	
	/**
	 * Opens both files and copies records one at a time, translating each by the chosen layout or
	 * as a whole, honouring any count or range and append mode. It prints totals at the end, or
	 * after any exception before exiting.
	 */
	private static void beginTransformation() {
		int signedTransform = 0;  // 0=no change  1=EBCDIC->ASCII  2=ASCII->EBCDIC

		// Opens the output DCB again by name, because createOutDCB can leave outDcb pointing at an
		// index DCB.
		outDcb = new DCB(outDsnName, outDsnPath, true);
		outDcb.unlockDCB();
		outDCBIsNumbered = outDcb.isNumbered();
		outDCBIsIndexed = outDcb.isIndexed();
		transformFileCharset = outDcb.getCharset();
		if (transformFileCharset == null || transformFileCharset.trim().isEmpty()) {
			System.out.println("Load file DCB missing charset information");
			System.exit(0);
		}
		isTransformFileEBCIDIC = ebcidicCodeSets.contains(" " + transformFileCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)","") + ",");
		// A sign transform is chosen only when exactly one side is EBCDIC; otherwise sign bytes
		// are translated like any other byte.
		if (isLoadFileEBCIDIC && !isTransformFileEBCIDIC) {
			signedTransform = 1;
		}
		if (!isLoadFileEBCIDIC && isTransformFileEBCIDIC) {
			signedTransform = 2;
		}

		// The table is built even when no conversion follows, so both charsets must be found in
		// codepageconversions.txt.
		setupTranslateTables();

		noConv=true;
		if(!(loadFileCharset.equalsIgnoreCase(transformFileCharset))) {
			noConv = false;
		}
		
		xfdRowLayout = null;
		xfdMap.clear();
		xfdCondMap.clear();
		hasMultipleLayouts = false;
		hasSingleLayout = false;
		hasNoLayouts = true;
		xfdAvail = false;

        Map<Vector<Object>, Boolean> layoutRedefMap = new HashMap<Vector<Object>, Boolean>(5);
		// For each layout, builds the column vector. Redefining children are skipped. A child that
		// others redefine is stored as its tree item, to be resolved per record. Checked columns
		// are stored as SqlColumn data. Conditions are converted into comparable values keyed by
		// column, whether or not the column is checked.
		if(XFDTree.getItemCount() > 0 ) {
			hasNoLayouts = false;
			for(BatchTreeItem item: XFDTree.getItems()) {
				Vector<Object> xfdCols = new Vector<Object>();
                boolean hasRedef = false;
				HashMap<Object, Object[]> condMap = new HashMap<Object, Object[]>();
				for(BatchTreeItem subItem: item.getItems()) {
					if(subItem.getText(0).contains(REDEFINES_TXT)) {
						continue;
					}
                    if(subItem.getData(REDEFINED) != null ) {
                        hasRedef = true;
                        xfdCols.add(subItem);
                        continue;
                    }
					if(subItem.getChecked()) {
						xfdCols.add(subItem.getData());
					}
					if(subItem.getData( XFD_WHEN ) != null && !subItem.getText(0).contains(REDEFINES_TXT)){
					    Object condParams[] = (Object[])subItem.getData( XFD_WHEN );
						condMap.put(subItem.getData(), new Object[] { extractDataType(condParams[1], condParams[0]),
                        				extractDataType(condParams[2], condParams[0]),condParams[3] ,condParams[4]});
					}
				}
				// Only layouts with at least one condition become candidates for
				// determineRowLayout.
				if	(condMap.size() > 0) {
					xfdCondMap.put(xfdCols, condMap);
				}
				xfdMap.add(xfdCols);

				// Records whether this layout needs extractRedefines for each record.
				if(hasRedef) {
                    layoutRedefMap.put(xfdCols, true);
                } else {
                    layoutRedefMap.put(xfdCols, false);
                }
			}
                // Set whenever at least one layout exists, which makes the loop translate field by
                // field.
                hasMultipleLayouts = true;
				xfdAvail = true;
		}

		inCobolFile = new COBOLFile(inDcb);
		if (!inCobolFile.open(READ,false)) {
			System.out.println("Input file Open failed: File Status:"+inCobolFile.getStatus());
			System.exit(0);
		}

		outCobolFile = new COBOLFile(outDcb);
        String mode = WRITE;
        boolean createAIX = true;
		// In append mode, a successful READ open shows the output exists, so the empty view files
		// are not created again. Indexed and numbered files are then opened READWRITE, and others
		// EXTEND.
		if(outAppend.equalsIgnoreCase("TRUE")) {
			
			if(outCobolFile.open(READ, null)) {
				createAIX = false;
				outCobolFile.close();
			}
			mode = (outDCBIsIndexed || outDCBIsNumbered)?READWRITE:EXTEND;
		}

		if(!outCobolFile.open(mode, null)) {
			System.out.println("Output file Open failed: File Status:"+outCobolFile.getStatus());
			System.exit(0);
		}
		// Creates an empty file for each VDB view next to the output by opening it for WRITE and
		// closing it; any failure ends the run.
		if(createAIX) {
			//Create VDB Associates
			String outBasePath = outDcb.getDatasetNamePath();
					outBasePath = outBasePath.substring(0, outBasePath.lastIndexOf(File.separatorChar)+1);
			for(String indexDsn: outVDBViews) {
				DCB aixDCB = new DCB(indexDsn, outBasePath+indexDsn, true);
                aixDCB.addAssociate(indexDsn);
                aixDCB.unlockDCB();

				COBOLFile aixFile = new COBOLFile(aixDCB);
				if(aixFile.open(WRITE,null)) {
                    aixFile.close();
                } else {
                    System.out.println("Failure to create AIX views:"+indexDsn);
                    System.exit(0);
                }
			}
		}
		
		try {
			String infileStatus = inCobolFile.getStatus();
			String outfileStatus = "00";
			int recordId = 0;
			boolean doAll =false;
			if( (recFrom == recTo) && recTo==0) {
				doAll = true;
			}
			// For a range, the records before the start are read and discarded, and recFrom
			// becomes the number to convert. Example "3-7": recFrom drops to 2, two records are
			// skipped, recFrom becomes 7-2=5, so records 3 to 7 are converted.
			if(recTo != 0 ) {
				// Skip the records before the start of the range
				recFrom--;
				for(int i=0; i<recFrom && !(infileStatus.equals("10")); i++) {
		 			inCobolFile.read();
					recordId++;
					infileStatus = inCobolFile.getStatus();
				}
				recFrom = recTo - recFrom;
				recTo = 0;
			}
			// Caches each column's translation as {kind, offset, length}: 1 whole-field text, 2
			// leading sign, 3 trailing sign, 4 other display field. A cached null means the column
			// is left untouched.
			@SuppressWarnings("unchecked")
			Map<Object, Integer[]> sqlTranslateMap = new HashMap(50);

			System.out.println("Transform Started:");
           	// Stops at input status 10, or when recCntr reaches recFrom for a count or a range.
           	while(!(infileStatus.equals("10")) && (doAll || (recCntr != recFrom))) {
           		inbytes = inCobolFile.read();
				badRecord = false;
           		recordId++;
           		infileStatus = inCobolFile.getStatus();
				recCntr++;
           		if(!(infileStatus.equals("10"))) {
		    		readCnt++;
					if((quietMode && (readCnt % 10) == 0)) {
						System.out.print("\r"+readCnt);
					}
   					if(!noConv) {
						// translate column by column using the xfd layout
						if(xfdAvail) {
							// With a single layout no conditions are checked. Otherwise
							// determineRowLayout picks one and may set badRecord.
							Vector<Object> layout = (xfdMap.size()==1)?xfdMap.get(0):determineRowLayout(inbytes);
							if(badRecord) {
								if(badrecordexit) {
									System.exit(0);
								} else {
									continue;
								}
							}
							if(layout == null) {
								System.out.println("Unable to map layout to record #"+recordId);
								continue;
							}
							if(layoutRedefMap.get(layout)) {
								xfdRowLayout = extractRedefines(layout, inbytes, false);
							} else {
								xfdRowLayout = layout;
							}
							Integer[] convInfo = null;
                       		for(Object col: xfdRowLayout) {
                           		if(!sqlTranslateMap.containsKey(col)) {
			           				// SQL types A and B are translated as whole-field text. Other
			           				// columns are translated only when their data type is one of
			           				// the Display kinds with a non-zero argument type; all other
			           				// columns keep their bytes.
			           				if( !( ((SqlColumn)col).getSqlType().equals("A") || ((SqlColumn)col).getSqlType().equals("B") ) ) {
										Object datatype = ((SqlColumn)col).getIDataTypeColumn();
		                            	int dtype = 0;
   	       	       				       	if(datatype instanceof DisplayP) {
           	            		       		dtype = ((DisplayP)datatype).getArgumentType();
                                      	} else if(datatype instanceof Display) {
                                      		dtype = ((Display)datatype).getArgumentType();
                       	            	} else if(datatype instanceof DisplayA) {
                           	            	dtype = ((DisplayA)datatype).getArgumentType();
                               	        }	else if(datatype instanceof DisplayH) {
                                   	        dtype = ((DisplayH)datatype).getArgumentType();
                           	        	}	else if(datatype instanceof DisplayMVS) {
                                   	        dtype = ((DisplayMVS)datatype).getArgumentType();
                               			}
                           		    	if(dtype!=0) {
											convInfo = new Integer[3];
                                          	// Argument type 5 is handled as a leading sign and
                                          	// type 3 as a trailing sign; every other non-zero type
                                          	// is translated as plain text.
                                          	if(dtype==5 || dtype==3) {
                                          		convInfo[0] = (dtype==5)?2:3;
                                   			} else {
                                           		//Any DISPLAY variant w/o signed byte(s) gets translated
                                        		convInfo[0] = 4;
                                        	}
                                      	  	convInfo[1] = ((SqlColumn)col).getOffset();
                                  	    	convInfo[2] = ((SqlColumn)col).getLength();
                                      	} else {
                                          	convInfo = null;
	                                    }
									} else {
										convInfo = new Integer[3];
                              	 		convInfo[0] = 1; //alphanumeric
                              	 		convInfo[1] = ((SqlColumn)col).getOffset();
				                        convInfo[2] = ((SqlColumn)col).getLength();
									}
									sqlTranslateMap.put(col, convInfo);
       	                    	} else {
           	                    	convInfo = sqlTranslateMap.get(col);
                   	        	}
                       			if(convInfo==null) {
                           			continue;
                       			}

								// A field that ends past the record marks it bad and stops
								// translating its fields. For example, offset 10 and length 5 need
								// 15 bytes, so a 12-byte record fails.
								if(!norecvalidate && (convInfo[1] + convInfo[2] > inbytes.length)) {
										System.out.print("Record layout mismatch: Record #"+recCntr+" length="+inbytes.length+" bytes");
										System.out.println(" Field:"+((SqlColumn)col).getName()+" Offset:"+ convInfo[1]+" Length:"+convInfo[2]);
                                   	 	badRecord = true;
					                    break;
								}

               					// With validation off, a field that ends past the record is left
               					// untranslated.
               					if((convInfo[1] + convInfo[2]) > inbytes.length) {
									continue;
								}

                       			// Sign fields go through translateSigned only when the EBCDIC-ness
                       			// differs between the two sides, with direction ASCII to EBCDIC
                       			// when signedTransform is 2. Everything else uses the byte table.
                       			if(convInfo[0] != 1 && convInfo[0] != 4 && signedTransform != 0){
                            		if(convInfo[0] == 2 || (convInfo[0] == 3) ){
                                 		//SignLead || SignTrail
                                 		translateSigned(inbytes, (convInfo[0] == 2), convInfo[1], convInfo[2], (signedTransform) != 1);
                			 		}
								} else {
		     						translateCharset(inbytes, convInfo[1], convInfo[2]);
								}
							}
							// A record marked bad here may already be partly translated; it is
							// skipped without being written, or the run ends.
							if(badRecord) {
								if(badrecordexit) {
									System.exit(0);
								} else {
									continue;
								}
							}
						} else {
							// no layout: translate the whole record
							translateCharset(inbytes, 0, inbytes.length);
					    }
            		}
					// Numbered output passes writeCnt as the record number before it is
					// incremented, so the first record written is numbered 0.
					if (outDCBIsNumbered) {
						outCobolFile.write(inbytes, writeCnt);
					} else {
		    			outCobolFile.write(inbytes);
					}
                	outfileStatus = outCobolFile.getStatus();
					// Status 02 counts as written and as a duplicate, and 22 as a failed
					// duplicate; any other status is printed and the record is not counted.
					if(outfileStatus.equals("02")) {
						dupCnt++;
						writeCnt++;
					}
					else if(outfileStatus.equals("00")) {
			    		writeCnt++;
					}
                	else if(outfileStatus.equals("22")) {
                		dupFailCnt++;
                	}	
					else {
			    		System.out.println("Write error record #"+ recordId + "  :"+outfileStatus);
					}
        		}
        	}
			System.out.println("\rTransform Completed:");
			System.out.println("Records read:"+readCnt);
			System.out.println("Records written:"+writeCnt);
			System.out.println("Duplicates written:"+dupCnt);
			System.out.println("Duplicate writes failed:"+dupFailCnt);
			if (inCobolFile != null && inCobolFile.isOpen()) {
				inCobolFile.close();
			}
			if (outCobolFile != null && outCobolFile.isOpen()) {
				outCobolFile.close();
			}
			sqlTranslateMap.clear();
			layoutRedefMap.clear();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Records read:"+readCnt);
			System.out.println("Records written:"+writeCnt);
			System.out.println("Duplicates written:"+dupCnt);
			System.out.println("Duplicate writes failed:"+dupFailCnt);
			System.exit(0);
		}
	}

    /**
     * Translates bytes in place from off for len bytes, stopping at the end of the array. Java
     * bytes are signed, so 0xC1 arrives as -63 and is looked up at 256-63=193, which is slot 0xC1.
     */
    private static void translateCharset(byte[] inBytes, int off, int len) {
        // The charset translate as bytes iteratively using the input2outputByteMap created eariler
		// Negative bytes are mapped through index 256 + value
        for (int i=off; i<inBytes.length && i<off+len; i++) {
            inBytes[i] = (inBytes[i] < 0) ? input2outputByteMap[256 + inBytes[i]] : input2outputByteMap[inBytes[i]];
        }
    }

    /**
     * Converts the sign byte (first or last byte of the field) through signedAscToEbcMap,
     * searching the ASCII column when going to EBCDIC and the EBCDIC column otherwise, so 0x31
     * becomes 0xC1. A byte not found there is kept as it is. The remaining len-1 bytes go through
     * the charset table.
     */
    public static void translateSigned(byte[] inBytes, boolean islead, int off, int len, boolean isAsc2Ebc) {

    	byte bb;
		if(islead) {
			bb = inBytes[off];
		} else {
			bb = inBytes[off+len-1];
		}

		if(isAsc2Ebc) {
			for(int i=0; i<20; i++) {
				if(bb==signedAscToEbcMap[i][0]) {
					bb = signedAscToEbcMap[i][1];
					break;
				}
			}
		} else {
			for(int i=0; i<20; i++) {
				if(bb==signedAscToEbcMap[i][1]) {
					bb = signedAscToEbcMap[i][0];
					break;
				}
			}
		}

		if(islead) {
			inBytes[off] = bb;
			translateCharset(inBytes, off+1, len-1);
		} else {
			inBytes[off+len-1] = bb;
			translateCharset(inBytes, off, len-1);
		}
	}

    /**
     * Returns null for a missing second operand. Otherwise it loads the raw bytes into a fresh
     * working copy of the column and returns its data-type object, which compareOperands can
     * compare with the record's value.
     */
    private static Object extractDataType(Object obj1, Object sqlObj) {
        if(obj1==null) {
            return null;
        }
        try {
            Object sqlWork = ((SqlColumn)sqlObj).createWorkingCopy();
            ((SqlColumn)sqlWork).updateColumn((byte[])obj1, 0, (byte[])obj1);
            return ((SqlColumn)sqlWork).getIDataTypeColumn();
        } catch (Exception err) {
            System.out.println("extractDataType:-");
            err.printStackTrace();
            System.exit(0);
        }
        return null;
    }

	/**
	 * Adds columns for one item to newlayout: the item itself if it is a checked leaf, or else its
	 * checked leaf children. Redefining children are skipped, and any child group that others
	 * redefine is resolved through processRedefines.
	 */
	private static void extractRedefines(BatchTreeItem Item, Vector<Object> newlayout, byte buf[], boolean prompt) {
		if(Item.getItemCount()==0 && Item.getChecked()) {
			newlayout.add(Item.getData());
        } else {
            for(BatchTreeItem itm: Item.getItems()) {
				if(itm.getText(0).contains(REDEFINES_TXT)) {
					continue;
				}
                if(itm.getItemCount()==0 && itm.getChecked()) {
                    newlayout.add(itm.getData());
                }
                if(itm.getItemCount()>0 && itm.getData(REDEFINED) != null) {
                    processRedefines(itm,newlayout,buf, prompt);
                }
            }
        }
    }

    /**
     * Chooses which item covers the bytes of a redefined item for this record. In prompt mode the
     * base item is always used. Otherwise the redefinitions are tried in order and the first whose
     * condition holds is expanded; if none holds, the base item is expanded.
     */
    private static void processRedefines(BatchTreeItem redefinedItem, Vector<Object> newlayout, byte buf[], boolean prompt) {
		Object data = redefinedItem.getData(REDEFINED);
		if(data==null) {
			return;
		}
		ArrayList<BatchTreeItem> redefines = (ArrayList<BatchTreeItem>)data;
        if(prompt) {
            extractRedefines(redefinedItem,newlayout,buf,prompt);
        } else {
			for(int i=0; i<redefines.size(); i++) {
            	Object[] condParams = (Object[])redefines.get(i).getData( XFD_WHEN );
				// The tested column is found by name within the layout, and its operands are
				// converted again for every record.
				BatchTreeItem condItem = getItemInLayout((String)condParams[4], redefines.get(i));
            	if(checkXFDCondition(buf, condItem.getData(), extractDataType(condParams[1], condParams[0]),
                                                extractDataType(condParams[2], condParams[0]),condParams[3])) {
                	extractRedefines(redefines.get(i),newlayout,buf, prompt);
					return;
            	}
			}
		    //no condition matched: use the redefined item itself
            extractRedefines(redefinedItem,newlayout,buf, prompt);
        }
    }

    /**
     * Builds the column list for one record: plain columns are copied, and each tree item
     * placeholder is replaced by the columns that processRedefines chooses for this buffer.
     */
    private static Vector<Object> extractRedefines(Vector<Object> layout, byte[] buf, boolean prompt) {
		useDefaultRedef = false;
		Vector<Object> newLayout = new Vector<Object>(layout.size());
		Iterator<Object> iter = layout.iterator();
		while(iter.hasNext()) {
            Object obj = iter.next();
            if(obj instanceof BatchTreeItem){
                processRedefines((BatchTreeItem)obj,newLayout,buf, prompt);
            } else {
                newLayout.addElement(obj);
            }
        }
		return newLayout;
	}


    /**
     * Before comparing, checks that every component the column reports lies within the buffer. If
     * one does not, it marks the record bad and returns false, which determineRowLayout treats as
     * a failed condition.
     */
    private static boolean checkXFDCondition(byte[] buf, Entry<Object, Object[]> keyval) {
		//key: sqlObject  value: operand1, operand2, condition, varname
        Object sqlObject = keyval.getKey();

		for(int i=0; i<((SqlColumn)sqlObject).getComponentCount(); i++) {
			if((((SqlColumn)sqlObject).getOffset(i) + ((SqlColumn)sqlObject).getLength(i)) > buf.length) {
			    System.out.print("Record layout XFD Condition byte error: Record #"+recCntr+" length="+inbytes.length+" bytes");
			    System.out.println(" Field:"+((SqlColumn)sqlObject).getName()+" Offset:"+ ((SqlColumn)sqlObject).getOffset(i)+" Length:"+((SqlColumn)sqlObject).getLength(i));
	 			badRecord=true;
				return false;
			}
		}

		Object objArray[] = keyval.getValue();
		Object operand1 = objArray[0];
		Object operand2 = objArray[1];
		String cond = (String)objArray[2];
		return checkXFDCondition(buf, sqlObject, operand1, operand2, cond);
	}
	
	/**
	 * Loads the column's value from buf with snagValue and compares it with operand1, and with
	 * operand2 for BETWEEN. NOT forms are the inverse of the IS forms. BETWEEN is inclusive: 5
	 * between 3 and 7 holds because 5>=3 and 5<=7. An operator string not in CONDITIONS returns
	 * true.
	 */
	private static boolean checkXFDCondition(byte[] buf, Object sqlObject, Object operand1, Object operand2, Object cond) {
		try {
	        ((SqlColumn)sqlObject).snagValue(buf, 0);
		    Object operand0 = ((SqlColumn)sqlObject).getIDataTypeColumn();
	        int compare1 = compareOperands(operand0, operand1);
	        if(cond.equals(CONDITIONS[0])) {
	            if(compare1 <= 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[1])) {
	            if(compare1 < 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[2])) {
	            if(compare1 == 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[3])) {
	            if(compare1 >= 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[4])) {
	            if(compare1 > 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[5])) {
	            int compare2 = compareOperands(operand0, operand2);
	            if(compare1 >= 0 && compare2 <= 0 ) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[6])) {
	            if(compare1 > 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[7])) {
	            if(compare1 >= 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[8])) {
	            if(compare1 != 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[9])) {
	            if(compare1 < 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[10])) {
	            if(compare1 <= 0) {
	                return true;
	            }
	            return false;
	        } else if(cond.equals(CONDITIONS[11])) {
	            int compare2 = compareOperands(operand0, operand2);
	            if(compare1 < 0 || compare2 > 0) {
	                return true;
	            }
	            return false;
	        }
		} catch (Exception err) {
			System.out.println("checkXFDCondition:");
			err.printStackTrace();
			System.exit(0);
		}
        return true;
	}
	
	/**
	 * Returns the comparison sign of op0 against op1. Variable is detected from op0 and the other
	 * types from op1, so both must be the same type. When no type matches, the result is 0, which
	 * counts as equal.
	 */
	private static int compareOperands(Object op0 , Object op1) {
	    //op0 and op1 must be of the same data type
	    try {
    	    if(op0 instanceof Variable) {
	       		return  ((Variable)op0).compare((Variable)op1);
   		    }
        	if(op1 instanceof BignumType) {
	    	   	return ((BignumType)op0).compare((BignumType)op1);
        	}
        	if(op1 instanceof Comp1) {
            	return ((Comp1)op0).compare((Comp1)op1);
        	}
        	if(op1 instanceof Comp2) {
            	return ((Comp2)op0).compare((Comp2)op1);
        	}
        	if(op1 instanceof Numeric) {
            	return ((Numeric)op0).compare((Numeric)op1);
        	}
       		new Exception("Unknown dataType encountered during comparison:"+op0.toString());
	    } catch (Exception err) {
	        System.out.println("compareOperands:");
            err.printStackTrace();
            System.exit(0);
	    }
	    return 0;
	}

	/**
	 * Returns the first layout whose every condition holds for buf. Order comes from HashMap
	 * iteration, which is unspecified, so when several layouts match, which one is chosen is not
	 * fixed. A bounds failure returns layout 0 with badRecord set, and no match also returns
	 * layout 0.
	 */
	private static Vector<Object> determineRowLayout(byte[] buf) {
		Iterator<Entry<Vector<Object>,HashMap<Object,Object[]>>> iter = (xfdCondMap.entrySet()).iterator();
		boolean found = false;
		while(iter.hasNext()) {
			Entry<Vector<Object>,HashMap<Object,Object[]>> keyvalue = iter.next();
			HashMap<Object,Object[]> condMap = keyvalue.getValue();
			Iterator<Entry<Object, Object[]>> condIt= condMap.entrySet().iterator();
				// key: sqlObject  val[0]:operand1, val[1]:operand2, val[2]:condition, val[3]:varname
			found = true;
			while(condIt.hasNext()) {
				Entry<Object,Object[]> keyval = condIt.next(); //iterate through all of the keys
				if(!checkXFDCondition(buf, keyval)) {
					found = false;
					break;
				}
				if(badRecord) {
					return xfdMap.get(0);
				}
			}
			if(badRecord) {
				return xfdMap.get(0);
			}
			if(found) {
				return keyvalue.getKey();
			}
		}
		return xfdMap.get(0);
	}

}
