/*
 * Command-line tool that copies the records of one dataset into a new output dataset, converting
 * bytes between two character sets when the input and output charsets differ. main merges
 * key:value arguments with a .prof profile, with arguments taking precedence, and validates and
 * parses each value into static fields as it arrives. createOutDCB then writes the output
 * description, setupTranslateTables builds the 256-entry byte tables, and beginTransformation
 * copies the records. An optional record structure, read from an RFS file or from the tail of the
 * profile, fills XFDTree with XML-described layouts whose columns decide which byte ranges are
 * translated and how sign bytes are handled. All state lives in static fields, so a run is one
 * pass through main and the order of these calls matters.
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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * All configuration and run state is held in static fields and nothing is instantiated, so
 * counters and flags are not reset between calls to main in the same JVM.
 */
public class Transform {

	/**
	 * Raw SQLCONN-ATTRIBS text; setupSqlConn turns it into system properties, and a non-empty
	 * value makes the profile's own line for this key be skipped.
	 */
	static String sqlConnAttribs = "";
	/**
	 * The dataset name is the last path component of INFILE-DSNPATH in upper case, and the input
	 * DCB is looked up with it.
	 */
	static String inDsnName = "";
	static String inDsnPath = "";

	/**
	 * Raw CONVERTCOUNT and CONVERTRANGE texts; their parsed numbers land in recFrom and recTo.
	 */
	static String convert = "";
	static String convertRange = "";

	static String outDsnName = "";
	static String outDsnPath = "";

	/**
	 * Orientation and record format, upper-cased and checked against fixed word lists by
	 * validateOrient and validateFormat.
	 */
	static String outOrient = "";
	static String outFormat = "";

	/**
	 * Each key parameter is kept twice: as the text given, with its brackets stripped once
	 * validated, and as the parsed array that createOutDCB passes on. A null array means the key
	 * was never given, and its DCB setter is then not called.
	 */
	static String outPrimaryOffsets = "";
	static Integer[] _outPrimaryOffsets;

	static String outPrimaryLengths = "";
	static Integer[] _outPrimaryLengths;

	/**
	 * The relative key length goes into a one-element array so createOutDCB can hand it to the
	 * same setKeyLength used for primary lengths.
	 */
	static String outRelKeyLength = "";
	static Integer[] _outRelKeyLength;

	static String outAltOffsets = "";
	static Integer[] _outAltOffsets;

	static String outAltLengths = "";
	static Integer[] _outAltLengths;

	/**
	 * Parsed with Boolean.valueOf, so any element other than true, in any case, becomes false.
	 */
	static String outAltDups = "";
	static Boolean[] _outAltDups;

	/**
	 * Split-key group numbers, one per alternate key; -1 marks a key that is not split, as the
	 * help text shows.
	 */
	static String outAltGroups = "";
	static Integer[] _outAltGroups;

	/**
	 * -1 means not given; createOutDCB then falls back to recMax for the minimum of F formats and
	 * for the average.
	 */
	static String outRecMin = "";
	static int recMin = -1;
	static String outRecMax = "";
	static int recMax = -1;
	static String outRecAvg = "";
	static int recAvg = -1;

	static String outProtocol = "";
	static String outCharset = "";

	/**
	 * Maps a VDB index name, the text after the VDB-IDXINFO- prefix, to a two-element Object array
	 * {Integer[] offsets, Integer[] lengths}; createOutDCB makes one related DCB per entry.
	 */
	static Map<String, Object> outVDBIdxInfo = new HashMap<String, Object>(0);
	/**
	 * Path of an RFS file given on the command line; when set, an INFILE-RFS line in the profile
	 * no longer loads the profile's tail.
	 */
	static String rfsLoc = "";

	/**
	 * Data key under which a tree item keeps its condition array {column working copy, arg1, arg2,
	 * operator phrase, variable name}.
	 */
	static String XFD_WHEN = "COND";
	/**
	 * Element names containing REDEFINES_TXT redefine the element loaded just before them;
	 * REDEFINED is the data key of the list of items that redefine an item.
	 */
	static String REDEFINES_TXT = " redefines ";
	static String REDEFINED = "REDEFINED";

	/**
	 * Path of the profile, taken from the arguments ending in .prof; when there are several, the
	 * last one is used.
	 */
	static String profFileLoc = "";
	/**
	 * Java charset name tested on both DCBs to decide whether and in which direction bytes are
	 * converted.
	 */
	static String CHARSET_IBM1047 = "Cp1047";
	static String ASCII_CHARSET ="ISO-8859-1";
	
	/**
	 * Open modes passed to COBOLFile.open for the input and output files.
	 */
	static String READ = "READ";
	static String WRITE = "WRITE";
	static String EXTEND = "EXTEND";

	/**
	 * Operator phrases in a fixed order: checkXFDCondition matches them by index 0 to 11, and
	 * validateConditions produces these same strings from short codes, so entries must not be
	 * reordered or reworded.
	 */
	static String[] CONDITIONS = { "IS < OR = TO", "IS < THAN", "IS = TO", "IS > OR = TO", "IS > THAN", "IS BETWEEN",
			"NOT < OR = TO", "NOT < THAN", "NOT = TO", "NOT > OR = TO", "NOT > THAN", "NOT BETWEEN" };

	/**
	 * With both at 0 every record is copied; otherwise beginTransformation uses recFrom as a
	 * record count, after turning a range into a number of records to skip and a count.
	 */
	static int recFrom = 0;
	static int recTo = 0;
	/**
	 * Byte length of the layout being loaded, computed by recursiveLoadElements and stored under
	 * LEN on the layout item.
	 */
	static int layoutLength;

	static int inDcbLrecl;

	/**
	 * readCnt counts records read before end of file, writeCnt counts writes ending with status 00
	 * or 02, and dupCnt counts the 02 ones.
	 */
	static int readCnt = 0;
	static int dupCnt = 0;
	static int writeCnt = 0;

	/**
	 * Current record buffer; translation changes it in place before it is written.
	 */
	static byte[] inbytes = null;

	static boolean useDefaultRedef = false;
	static boolean inDcbIsIbm1047;
	static boolean outDCBIsNumbered = false;
	static boolean outDcbIsIbm1047;

	/**
	 * Layout flags, reset and set in beginTransformation from the number of layouts in XFDTree.
	 */
	static boolean hasMultipleLayouts = false;
	static boolean hasSingleLayout = false;
	static boolean hasNoLayouts = false;
	static boolean xfdAvail = false;

	/**
	 * noConv stays true when both DCBs give the same result for the Cp1047 test; asc2ebc then
	 * picks the direction when they differ.
	 */
	static boolean noConv = true;
	static boolean asc2ebc = false;

	// @formatter:off
	static byte[][] signedAscToEbcMap = { { 0x30, (byte) 0xC0 }, { 0x31, (byte) 0xC1 }, { 0x32, (byte) 0xC2 },
			{ 0x33, (byte) 0xC3 }, { 0x34, (byte) 0xC4 }, { 0x35, (byte) 0xC5 }, { 0x36, (byte) 0xC6 },
			{ 0x37, (byte) 0xC7 }, { 0x38, (byte) 0xC8 }, { 0x39, (byte) 0xC9 }, { 0x70, (byte) 0xD0 },
			{ 0x71, (byte) 0xD1 }, { 0x72, (byte) 0xD2 }, { 0x73, (byte) 0xD3 }, { 0x74, (byte) 0xD4 },
			{ 0x75, (byte) 0xD5 }, { 0x76, (byte) 0xD6 }, { 0x77, (byte) 0xD7 }, { 0x78, (byte) 0xD8 },
			{ 0x79, (byte) 0xD9 } };
	// @formatter:on

	static byte[] asc2ebcByte = new byte[256];
	/**
	 * Both tables are indexed by the unsigned value of a byte, 0 to 255, and filled by
	 * setupTranslateTables. translateSigned searches the sign pair table above: it matches column
	 * 0 and writes column 1 when asc2ebc is true, and does the reverse otherwise.
	 */
	static byte[] ebc2ascByte = new byte[256];

	/**
	 * Root of the record structure: its items are layouts, and their children are columns or
	 * groups. Items use text column 0 for the name, column 1 for the picture string or RFS text,
	 * and column 2 for the condition description.
	 */
	static BatchTree XFDTree = new BatchTree(3);
	static COBOLFile inCobolFile;
	static COBOLFile outCobolFile;

	static DCB inDcb;
	static DCB outDcb;

	/**
	 * Items of the layout being loaded that carry an XMLATTR condition text; the list is cleared
	 * per layout because validateConditions reads it for that layout only.
	 */
	private static ArrayList<BatchTreeItem> whenConds = new ArrayList<BatchTreeItem>();

	/**
	 * xfdRowLayout is the column list used for the current record, and xfdMap holds one column
	 * vector per layout in tree order. xfdCondMap maps a layout vector to its columns' conditions
	 * {operand1, operand2, operator, variable name}, and only for layouts that have any.
	 */
	static Vector<Object> xfdRowLayout;
	static HashMap<Vector<Object>, HashMap<Object, Object[]>> xfdCondMap =  new HashMap<Vector<Object>, HashMap<Object, Object[]>>();
	static Vector<Vector<Object>> xfdMap = new Vector<Vector<Object>>();

	/**
	 * Prints the usage information: a profile(prof) file and optional key:value
	 * params that override those specified in the .prof file.
	 */
	private static void help() {

		System.out.println("");
		System.out.println("");

		System.out.println(
				"java -cp [/path/to/ecoboljar;/path/to/sqldrivers] com.welbenex.ecs.util.Transform ");
		System.out.println("     [help] [key:value] myfile.prof");
		System.out.println("");
		System.out.println("     help        - Display help Information");
		System.out.println("");
		System.out.println("     key:value   - Override key:value specified in .prof file");
		System.out.println("                   For e.g. OUTFILE-ALTKEY-OFFSETS:\"[3, 2]\" ");
		System.out.println(
				"                   Note: Value for Key:Value pairs that contains spaces should be enclosed within quotes");
		System.out.println(
				"                   The following are the Key:Value pairs that may be specified");
		System.out.println("");
		System.out.println(
				"                   SQLCONN-ATTRIBS:\"attrib-values\" (sql connection attributes)");
		System.out.println(
				"                                   attrib-values are positional separated by ','. Specify multiple sets separated by ';'");
		System.out.println(
				"                                   attribs are: name,user,password,url,driver,autocommit,isolation,catalog,readonly");
		System.out.println(
				"                                   e.g.: \"P001,usr1,pwd1,jdbc:xx....,sqlDriver,,,,;P002,usr2,pwd,jdbc:xx....,sqlDriver,,,,\"");
		System.out.println("                   INFILE-DSNPATH:\"path/to/input/dataset\"");
		System.out
				.println("                   CONVERTCOUNT:n   (n is the number of records to be converted)");
		System.out
				.println("                   CONVERTRANGE:n-m (n-m is the range of records to be converted)");
		System.out.println("                   OUTFILE-DSNPATH:\"path/to/output/dataset\"");
		System.out.println(
				"                   OUTFILE-ORIENT:INDEXED|NONINDEXED|LINEAR|NUMBERED|LINESEQUENTIAL   (file orientation)");
		System.out.println("                   OUTFILE-FORMAT:F|V|U|FB|VB|FBS|VBS|FBA|VBA      (file format) ");
		System.out
				.println("                   OUTFILE-PRIMARY-OFFSETS:\"[n, m, ....]\" (primary key offsets)");
		System.out
				.println("                   OUTFILE-PRIMARY-LENGTHS:\"[n, m, ....]\" (primary key lengths)");
		System.out.println("                   OUTFILE-RELKEY-LENGTH:n              (relative key length)");
		System.out.println(
				"                   OUTFILE-ALTKEY-OFFSETS:\"[n, m, ....]\" (alternate key offsets)");
		System.out.println(
				"                   OUTFILE-ALTKEY-LENGTHS:\"[n, m, ....]\" (alternate key lengths)");
		System.out.println(
				"                   OUTFILE-ALTKEY-DUPS:\"[true, false, ....]\" (alternate key duplicates allowed)");
		System.out.println("");
		System.out.println(
				"                   OUTFILE-ALTKEY-GROUPS:\"[n, m, ....]\" (alternate key groups)");
		System.out.println(
				"                          OUTFILE-ALTKEY-GROUPS are used to identify split key groups. Non Split keys will have a");
		System.out.println(
				"                          indicator value of -1. For e.g.:- [0,0,-1,2,2,2,-1,3,3] represents the following keys:");
		System.out.println(
				"                          two field split key(0,0) , non split key(-1), 3 field split key(2,2,2) ,a non split key(-1)");
		System.out.println("                          and a two field split key(3,3)");
		System.out.println("");
		System.out.println("                   OUTFILE-REC-MINIMUM:n    (record minimum length)");
		System.out.println("                   OUTFILE-REC-MAXIMUM:n    (record maximum length)");
		System.out.println("                   OUTFILE-REC-AVG:n        (record average length)");
		System.out.println(
				"                   OUTFILE-PROTOCOL:EC|MF|MF3|MF8|CISAM|DISAM|EISAM|AS400|ACU|IBM|IBMV|IBMVB|SYNC|VSQL|VDB  (file protocol)");
		System.out.println("                   OUTFILE-CHARSET:Cp1047|ISO-8859-1 (Charset)");
		System.out.println("");
		System.out.println("                   VDB-IDXINFO-idxname:\"[n, m, ....][n1, m1, ....]\"");
		System.out.println(
				"                           For each alternate key in a VDB output, an attrib 'VDB-IDXINFO-idxname' is created,");
		System.out.println("                           where idxname is replaced by the idx name that is specified");
		System.out.println(
				"                           The value contains a combination of offset values[n, m, ....] and lengths[n1, m1, ....]");
		System.out.println("");
		System.out.println("                   INFILE-RFS:\"path/to/rfs\" (record structure file)");
		System.out.println("");
		System.out.println("     myfile.prof - Profile file for transformation");
		System.out.println("");
	}

	/**
	 * Builds asc2ebcByte and ebc2ascByte from two 512-character hex strings read in step. Pair i
	 * of the first string and pair i of the second are recorded as a mapping in each direction.
	 */
	private static void setupTranslateTables() {

		String hex2ascTable = "000102030405060708090A0B0C0D0E0F" + "101112131415161718191A1B1C1D1E1F"
				+ "202122232425262728292A2B2C2D2E2F" + "303132333435363738393A3B3C3D3E3F"
				+ "404142434445464748494A4B4C4D4E4F" + "505152535455565758595A5B5C5D5E5F"
				+ "606162636465666768696A6B6C6D6E6F" + "707172737475767778797A7B7C7D7E7F"
				+ "808182838485868788898A8B8C8D8E8F" + "909192939495969798999A9B9C9D9E9F"
				+ "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF" + "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF"
				+ "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF" + "D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF"
				+ "E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF" + "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";
		String asc2hexTable = "000102039C09867F978D8E0B0C0D0E0F" + "101112139D8508871819928F1C1D1E1F"
				+ "80818283840A171B88898A8B8C050607" + "909116939495960498999A9B14159E1A"
				+ "20A0E2E4E0E1E3E5E7F1A22E3C282B7C" + "26E9EAEBE8EDEEEFECDF21242A293BAC"
				+ "2D2FC2C4C0C1C3C5C7D1A62C255F3E3F" + "F8C9CACBC8CDCECFCC603A2340273D22"
				+ "D8616263646566676869ABBBF0FDFEB1" + "B06A6B6C6D6E6F707172AABAE6B8C6A4"
				+ "B57E737475767778797AA1BFD0DDDEAE" + "5EA3A5B7A9A7B6BCBDBE5B5DAFA8B4D7"
				+ "7B414243444546474849ADF4F6F2F3F5" + "7D4A4B4C4D4E4F505152B9FBFCF9FAFF"
				+ "5CF7535455565758595AB2D4D6D2D3D5" + "30313233343536373839B3DBDCD9DAFF";

		SortedMap<Integer, Integer> asc2ebcDecimal = new TreeMap<Integer, Integer>();
		SortedMap<Integer, Integer> ebc2ascDecimal = new TreeMap<Integer, Integer>();

		int ebcDecimal;
		int ascDecimal;

		// Each byte takes two hex characters, so i advances by 2, and both strings must keep the
		// same length.
		for (int i = 0; i < hex2ascTable.length(); i += 2) {
			ebcDecimal = Integer.decode("0x" + hex2ascTable.substring(i, i + 2));
			ascDecimal = Integer.decode("0x" + asc2hexTable.substring(i, i + 2));
			// If a byte appears twice in one column, the later pair overwrites the earlier one in
			// that map, which is then left with fewer than 256 keys.
			asc2ebcDecimal.put(ascDecimal, ebcDecimal);
			ebc2ascDecimal.put(ebcDecimal, ascDecimal);
		}
		// Walks the keys in ascending order, with j as the array slot; when a key is missing, j
		// advances one extra step so the next value is stored one slot further on.
		int j = 0;
		for (Map.Entry<Integer, Integer> i : asc2ebcDecimal.entrySet()) {
			if (i.getKey() != j) {
				j++;
			}
			asc2ebcByte[j] = (byte) i.getValue().intValue();
			j++;
		}
		j = 0;
		for (Map.Entry<Integer, Integer> i : ebc2ascDecimal.entrySet()) {
			if (i.getKey() != j) {
				j++;
			}
			ebc2ascByte[j] = (byte) i.getValue().intValue();
			j++;
		}
	}

	/**
	 * Accepts text such as "[3, 2]": the brackets are checked and removed, and the rest is split
	 * at each comma with any following spaces and parsed, giving {3, 2}. Wrong brackets or a
	 * non-number print the usage line and end the JVM with status 0.
	 */
	static void validatePrimaryOffsets() {
		// validate
		if (outPrimaryOffsets.charAt(0) != '[' || outPrimaryOffsets.charAt(outPrimaryOffsets.length() - 1) != ']') {
			System.out.println("Param OUTFILE-PRIMARY-OFFSETS format Error:" + outPrimaryOffsets);
			System.out.println("OUTFILE-PRIMARY-OFFSETS:[n, m, ....] (primary key offsets)");
			System.exit(0);
		}
		// The stripped text replaces the field, so the field stays non-empty and still blocks the
		// profile's line for the same key.
		outPrimaryOffsets = outPrimaryOffsets.substring(1, outPrimaryOffsets.length() - 1);
		// Spaces before a comma are kept, so "[3 ,2]" fails in parseInt; "[]" leaves one empty
		// string and fails the same way.
		String[] vals = outPrimaryOffsets.split(",\\s*");
		_outPrimaryOffsets = new Integer[vals.length];
		try {
			for (int i = 0; i < _outPrimaryOffsets.length; i++) {
				_outPrimaryOffsets[i] = Integer.parseInt(vals[i]);
			}
		} catch (NumberFormatException err) {
			System.out.println("Param OUTFILE-PRIMARY-OFFSETS format Error:" + outPrimaryOffsets);
			System.out.println("OUTFILE-PRIMARY-OFFSETS:[n, m, ....] (primary key offsets)");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Sets only recFrom; recTo stays 0, so beginTransformation treats the value as a count of
	 * records from the start. A count of 0 with recTo at 0 means all records.
	 */
	static void validateConvertCount() {
		try {
			recFrom = Integer.parseInt(convert);
		} catch (NumberFormatException err) {
			System.out.println("Param CONVERTCOUNT Error:" + convert);
			System.out.println("CONVERTCOUNT:n   (n is the number of records to be converted)");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Example: "5-8" gives recFrom 5 and recTo 8, with spaces around each number trimmed. "5-" or
	 * "-3-5" do not split into exactly two parts and are rejected.
	 */
	static void validateConvertRange() {

		String[] nums = convertRange.split("-");
		if (nums.length != 2) {
			System.out.println("Param CONVERTRANGE Error:" + convertRange);
			System.out.println("CONVERTRANGE:n-m (n-m is the range of records to be converted)");
			System.exit(0);
		}
		try {
			recFrom = Integer.parseInt(nums[0].trim());
			recTo = Integer.parseInt(nums[1].trim());
		} catch (NumberFormatException err) {
			System.out.println("Param CONVERTRANGE Error:" + convertRange);
			err.printStackTrace();
			System.out.println("CONVERTRANGE:n-m (n-m is the range of records to be converted)");
			System.exit(0);
		}
	}

	/**
	 * Normalises before the check, so the stored value is the upper-case, trimmed word the DCB
	 * receives; the profile path passes the value untrimmed and relies on this trim.
	 */
	static void validateOrient() {
		outOrient = outOrient.trim().toUpperCase();
		if (outOrient.equals("INDEXED") || outOrient.equals("NONINDEXED") || outOrient.equals("LINEAR")
				|| outOrient.equals("NUMBERED") || outOrient.equals("LINESEQUENTIAL")) {
			// ok
		} else {
			System.out.println("Param OUTFILE-ORIENT Error:" + outOrient);
			System.out.println("OUTFILE-ORIENT:INDEXED|NONINDEXED|LINEAR|NUMBERED|LINESEQUENTIAL   (file orientation)");
			System.exit(0);
		}
	}

	/**
	 * Same normalisation as validateOrient; for example "fb " is stored as "FB".
	 */
	static void validateFormat() {
		outFormat = outFormat.trim().toUpperCase();
		if (outFormat.equals("F") || outFormat.equals("V") || outFormat.equals("U") || outFormat.equals("FB")
				|| outFormat.equals("VB") || outFormat.equals("FBS") || outFormat.equals("VBS") || outFormat.equals("FBA")
				|| outFormat.equals("VBA")) {
			// ok
		} else {
			System.out.println("Param OUTFILE-FORMAT Error:" + outFormat);
			System.out.println("OUTFILE-FORMAT:F|V|U|FB|VB|FBS|VBS|FBA|VBA      (file format) ");
			System.exit(0);
		}
	}

	/**
	 * Same parsing as validatePrimaryOffsets; whether there are as many lengths as offsets is not
	 * checked here.
	 */
	static void validatePrimaryLengths() {
		// validate
		if (outPrimaryLengths.charAt(0) != '[' || outPrimaryLengths.charAt(outPrimaryLengths.length() - 1) != ']') {
			System.out.println("Param OUTFILE-PRIMARY-LENGTHS format Error:" + outPrimaryLengths);
			System.out.println("OUTFILE-PRIMARY-LENGTHS:[n, m, ....] (primary key lengths)");
			System.exit(0);
		}
		outPrimaryLengths = outPrimaryLengths.substring(1, outPrimaryLengths.length() - 1);
		String[] vals = outPrimaryLengths.split(",\\s*");
		_outPrimaryLengths = new Integer[vals.length];
		try {
			for (int i = 0; i < _outPrimaryLengths.length; i++) {
				_outPrimaryLengths[i] = Integer.parseInt(vals[i]);
			}
		} catch (NumberFormatException err) {
			System.out.println("Param OUTFILE-PRIMARY-LENGTHS format Error:" + outPrimaryLengths);
			System.out.println("OUTFILE-PRIMARY-LENGTHS:[n, m, ....] (primary key lengths)");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Takes a single number without brackets, for example "4", and wraps it in a one-element
	 * array.
	 */
	static void validateRelKeyLength() {

		_outRelKeyLength = new Integer[1];
		try {
			_outRelKeyLength[0] = Integer.parseInt(outRelKeyLength);
		} catch (NumberFormatException err) {
			System.out.println("Param OUTFILE-RELKEY-LENGTH format Error:" + outRelKeyLength);
			System.out.println("OUTFILE-RELKEY-LENGTH:n              (relative key length)");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Same bracket-and-comma parsing as the primary offsets, giving one entry per alternate key.
	 */
	static void validateAltKeyOffsets() {
		// validate
		if (outAltOffsets.charAt(0) != '[' || outAltOffsets.charAt(outAltOffsets.length() - 1) != ']') {
			System.out.println("Param OUTFILE-ALTKEY-OFFSETS format Error:" + outAltOffsets);
			System.out.println("OUTFILE-ALTKEY-OFFSETS:[n, m, ....] (alternate key offsets)");
			System.exit(0);
		}
		outAltOffsets = outAltOffsets.substring(1, outAltOffsets.length() - 1);
		String[] vals = outAltOffsets.split(",\\s*");
		_outAltOffsets = new Integer[vals.length];
		try {
			for (int i = 0; i < _outAltOffsets.length; i++) {
				_outAltOffsets[i] = Integer.parseInt(vals[i]);
			}
		} catch (NumberFormatException err) {
			System.out.println("Param OUTFILE-ALTKEY-OFFSETS format Error:" + outAltOffsets);
			System.out.println("OUTFILE-ALTKEY-OFFSETS:[n, m, ....] (alternate key offsets)");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Same parsing again, for the alternate key lengths.
	 */
	static void validateAltKeyLengths() {
		// validate
		if (outAltLengths.charAt(0) != '[' || outAltLengths.charAt(outAltLengths.length() - 1) != ']') {
			System.out.println("Param OUTFILE-ALTKEY-LENGTHS format Error:" + outAltLengths);
			System.out.println("OUTFILE-ALTKEY-LENGTHS:[n, m, ....] (alternate key lengths)");
			System.exit(0);
		}
		outAltLengths = outAltLengths.substring(1, outAltLengths.length() - 1);
		String[] vals = outAltLengths.split(",\\s*");
		_outAltLengths = new Integer[vals.length];
		try {
			for (int i = 0; i < _outAltLengths.length; i++) {
				_outAltLengths[i] = Integer.parseInt(vals[i]);
			}
		} catch (NumberFormatException err) {
			System.out.println("Param OUTFILE-ALTKEY-LENGTHS format Error:" + outAltLengths);
			System.out.println("OUTFILE-ALTKEY-LENGTHS:[n, m, ....] (alternate key lengths)");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * No parse error can occur: each element becomes true only when it reads true ignoring case,
	 * so "[true, yes]" gives {true, false}.
	 */
	static void validateAltKeyDups() {

		if (outAltDups.charAt(0) != '[' || outAltDups.charAt(outAltDups.length() - 1) != ']') {
			System.out.println("Param OUTFILE-ALTKEY-DUPS format Error:" + outAltDups);
			System.out.println("OUTFILE-ALTKEY-DUPS:[true, false, ....] (alternate key duplicates allowed)");
			System.exit(0);
		}
		outAltDups = outAltDups.substring(1, outAltDups.length() - 1);
		String[] vals = outAltDups.split(",\\s*");
		_outAltDups = new Boolean[vals.length];
		for (int i = 0; i < _outAltDups.length; i++) {
			_outAltDups[i] = Boolean.valueOf(vals[i]);
		}
	}

	/**
	 * Same parsing, for the alternate key group numbers; negative numbers such as -1 parse
	 * normally.
	 */
	static void validateAltKeyGroups() {
		// validate
		if (outAltGroups.charAt(0) != '[' || outAltGroups.charAt(outAltGroups.length() - 1) != ']') {
			System.out.println("Param OUTFILE-ALTKEY-GROUPS format Error:" + outAltGroups);
			System.out.println("OUTFILE-ALTKEY-GROUPS:[n, m, ....] (alternate key groups)");
			System.exit(0);
		}
		outAltGroups = outAltGroups.substring(1, outAltGroups.length() - 1);
		String[] vals = outAltGroups.split(",\\s*");
		_outAltGroups = new Integer[vals.length];
		try {
			for (int i = 0; i < _outAltGroups.length; i++) {
				_outAltGroups[i] = Integer.parseInt(vals[i]);
			}
		} catch (NumberFormatException err) {
			System.out.println("Param OUTFILE-ALTKEY-GROUPS format Error:" + outAltGroups);
			System.out.println("OUTFILE-ALTKEY-GROUPS:[n, m, ....] (alternate key groups)");
			err.printStackTrace();
			System.exit(0);
		}

	}

	/**
	 * A non-number ends the run; a valid value replaces the -1 default that createOutDCB checks
	 * for.
	 */
	static void validateRecMin() {
		try {
			recMin = Integer.parseInt(outRecMin);
		} catch (NumberFormatException err) {
			System.out.println("Param OUTFILE-REC-MINIMUM Error:" + outRecMin);
			System.out.println("OUTFILE-REC-MINIMUM:n    (record minimum length)");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * recMax also serves as the fallback minimum for F formats and as the fallback average in
	 * createOutDCB.
	 */
	static void validateRecMax() {
		try {
			recMax = Integer.parseInt(outRecMax);
		} catch (NumberFormatException err) {
			System.out.println("Param OUTFILE-REC-MAXIMUM Error:" + outRecMax);
			System.out.println("OUTFILE-REC-MAXIMUM:n    (record maximum length)");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Replaces the -1 default; without it, createOutDCB uses recMax as the average.
	 */
	static void validateRecAvg() {
		try {
			recAvg = Integer.parseInt(outRecAvg);
		} catch (NumberFormatException err) {
			System.out.println("Param OUTFILE-REC-AVG Error:" + outRecAvg);
			System.out.println("OUTFILE-REC-AVG:n    (record average length)");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Upper-cases before the comparison, so protocol words are case-insensitive on input and
	 * stored in upper case; createOutDCB later compares the value with "VDB" exactly.
	 */
	static void validateProtocol() {
		outProtocol = outProtocol.trim().toUpperCase();
		if (outProtocol.equals("EC") || outProtocol.equals("MF") || outProtocol.equals("MF3")
				|| outProtocol.equals("MF8") || outProtocol.equals("CISAM") || outProtocol.equals("DISAM")
				|| outProtocol.equals("EISAM") || outProtocol.equals("AS400") || outProtocol.equals("ACU")
				|| outProtocol.equals("IBM") || outProtocol.equals("IBMV") || outProtocol.equals("IBMVB")
				|| outProtocol.equals("SYNC") || outProtocol.equals("VSQL") || outProtocol.equals("VDB")) {
			// ok
		} else {
			System.out.println("Param OUTFILE-PROTOCOL Error:" + outProtocol);
			System.out.println(
					"OUTFILE-PROTOCOL:EC|MF|MF3|MF8|CISAM|DISAM|EISAM|AS400|ACU|IBM|IBMV|IBMVB|SYNC|VSQL|VDB  (file protocol)");
			System.exit(0);
		}
	}
	
	/**
	 * The value is upper-cased first, which is why the Cp1047 test uses equalsIgnoreCase while
	 * ISO-8859-1, already upper case, matches with equals. The upper-cased form is what setCharset
	 * receives.
	 */
	static void validateCharset() {
		outCharset = outCharset.trim().toUpperCase();
		if (outCharset.equals("IBM-1047") || outCharset.equals("IBM1047") || outCharset.equalsIgnoreCase(CHARSET_IBM1047)
				|| outCharset.equals(ASCII_CHARSET)) {
			// ok
		} else {
			System.out.println("Param OUTFILE-CHARSET Error:" + outCharset);
			System.out.println(
					"OUTFILE-CHARSET:Cp1047|ISO-8859-1 (Charset)");
			System.exit(0);
		}
	}	

	/**
	 * Command-line pairs are applied before the profile is read, and every profile branch skips a
	 * key whose field is already set, so a command-line value wins over the profile. With no
	 * arguments the help text is printed.
	 */
	public static void main(String[] args) {

		if (args == null || args.length == 0) {
			args = new String[] { "help" };
		}

		String arg = null;
		for (int i = 0; i < args.length; i++) {
			arg = args[i];
			// help or ? anywhere in the arguments prints the usage and exits, even after earlier
			// arguments were applied.
			if (arg.equalsIgnoreCase("help") || arg.equalsIgnoreCase("?")) {
				help();
				System.exit(0);
			} else if (arg.endsWith(".prof")) {
				profFileLoc = arg;
				continue;
			}
			// Splits at the first colon only, so values with their own colons, such as JDBC URLs,
			// keep them.
			String[] keyval = arg.split(":", 2);
			if (keyval.length != 2) {
				System.out.println("Parameter Error:" + arg);
				System.exit(0);
			}
			// Keys are matched in any case, but the VDB-IDXINFO- prefix test below uses the
			// original text, so that prefix must be upper case and the index name keeps its case.
			String key = keyval[0].toUpperCase();
			String val = keyval[1].trim();

			switch (key) {
			case "SQLCONN-ATTRIBS":
				sqlConnAttribs = val;
				setupSqlConn();
				break;
			case "INFILE-DSNPATH":
				inDsnPath = val;
				// The dataset name is the text after the last platform separator, upper-cased;
				// with no separator the whole value is used.
				inDsnName = val.substring(val.lastIndexOf(File.separatorChar) + 1).toUpperCase();
				break;
			case "CONVERTCOUNT":
				convert = val;
				validateConvertCount();
				break;
			case "CONVERTRANGE":
				convertRange = val;
				validateConvertRange();
				break;
			case "OUTFILE-DSNPATH":
				outDsnPath = val;
				outDsnName = val.substring(val.lastIndexOf(File.separatorChar) + 1).toUpperCase();
				break;
			case "OUTFILE-ORIENT":
				outOrient = val;
				validateOrient();
				break;
			case "OUTFILE-FORMAT":
				outFormat = val;
				validateFormat();
				break;
			case "OUTFILE-PRIMARY-OFFSETS":
				outPrimaryOffsets = val;
				validatePrimaryOffsets();
				break;
			case "OUTFILE-PRIMARY-LENGTHS":
				outPrimaryLengths = val;
				validatePrimaryLengths();
				break;
			case "OUTFILE-RELKEY-LENGTH":
				outRelKeyLength = val;
				validateRelKeyLength();
				break;
			case "OUTFILE-ALTKEY-OFFSETS":
				outAltOffsets = val;
				validateAltKeyOffsets();
				break;
			case "OUTFILE-ALTKEY-LENGTHS":
				outAltLengths = val;
				validateAltKeyLengths();
				break;
			case "OUTFILE-ALTKEY-DUPS":
				outAltDups = val;
				validateAltKeyDups();
				break;
			case "OUTFILE-ALTKEY-GROUPS":
				outAltGroups = val;
				validateAltKeyGroups();
				break;
			case "OUTFILE-REC-MINIMUM":
				outRecMin = val;
				validateRecMin();
				break;
			case "OUTFILE-REC-MAXIMUM":
				outRecMax = val;
				validateRecMax();
				break;
			case "OUTFILE-REC-AVG":
				outRecAvg = val;
				validateRecAvg();
				break;
			case "OUTFILE-PROTOCOL":
				outProtocol = val;
				validateProtocol();
				break;
			case "OUTFILE-CHARSET":
				outCharset = val;
				validateCharset();
				break;
			case "INFILE-RFS":
				rfsLoc = val;
				BufferedReader reader;
				try {
					// The RFS file is read at once, so its layouts are in XFDTree before the
					// profile is read. Any exception while reading it, not only a missing file, is
					// reported with this message.
					reader = new BufferedReader(new FileReader(rfsLoc));
					loadRecordFileStructure(reader);
					reader.close();
				} catch (Exception err) {
					System.out.println("RFS file specified in Params not found:" + rfsLoc);
					System.exit(0);
				}
				break;
			default:
				if (keyval[0].startsWith("VDB-IDXINFO-")) {
					// Example: "[0, 4][2, 6]" splits at "][" into "[0, 4" and "2, 6]"; the outer
					// bracket is cut from each, giving offsets {0, 4} and lengths {2, 6}.
					String[] numGroups = val.split("\\]\\s*\\[");
					if (numGroups.length != 2) {
						System.out.println("Params Error:" + val);
						System.out.println("   VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....]");
						System.exit(0);
					}
					numGroups[0] = numGroups[0].substring(1);
					String[] offVals = numGroups[0].split(",\\s*");
					Integer[] offs = new Integer[offVals.length];
					numGroups[1] = numGroups[1].substring(0, numGroups[1].length() - 1);
					String[] lenVals = numGroups[1].split(",\\s*");
					Integer[] lens = new Integer[lenVals.length];
					try {

						// Both lists are read with the same index j, so they are expected to have
						// the same number of entries.
						for (int j = 0; j < offVals.length; j++) {
							offs[j] = Integer.parseInt(offVals[j]);
							lens[j] = Integer.parseInt(lenVals[j]);
						}
					} catch (NumberFormatException err) {
						System.out.println("Params Error:" + val);
						System.out.println("   VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....]");
						System.exit(0);
					}
					// The index name is everything after the 12-character VDB-IDXINFO- prefix.
					outVDBIdxInfo.put(keyval[0].substring(12), new Object[] { offs, lens });
				} else {
					System.out.println("Unknown param :" + keyval[0]);
					System.exit(0);
				}
			} // switch
		} // for

		String inline;
		BufferedReader profFile = null;
		try {
			// If no .prof argument was given, profFileLoc is empty, opening it throws
			// FileNotFoundException, and the run ends.
			profFile = new BufferedReader(new FileReader(profFileLoc));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(0);
		}

		try {
			// Lines that match no key, blank lines included, are ignored.
			while ((inline = profFile.readLine()) != null) {
				if (inline.startsWith("SQLCONN-ATTRIBS:")) {
					if (!sqlConnAttribs.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					sqlConnAttribs = inline.substring(inline.indexOf(':') + 1).trim();
					setupSqlConn();
				} else if (inline.startsWith("INFILE-DSNPATH:")) {
					if (!inDsnPath.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					inDsnPath = inline.substring(inline.indexOf(':') + 1).trim();
					inDsnName = inDsnPath.substring(inDsnPath.lastIndexOf(File.separatorChar) + 1).toUpperCase();
				} else if (inline.startsWith("CONVERTCOUNT:")) {
					if (!convert.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					convert = inline.substring(inline.indexOf(':') + 1).trim();
					validateConvertCount();
				} else if (inline.startsWith("CONVERTRANGE:")) {
					if (!convertRange.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					convertRange = inline.substring(inline.indexOf(':') + 1).trim();
					validateConvertRange();
				} else if (inline.startsWith("OUTFILE-DSNPATH:")) {
					if (!outDsnPath.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outDsnPath = inline.substring(inline.indexOf(':') + 1).trim();
					outDsnName = outDsnPath.substring(outDsnPath.lastIndexOf(File.separatorChar) + 1).toUpperCase();
				} else if (inline.startsWith("OUTFILE-ORIENT:")) {
					if (!outOrient.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					// This value and those for OUTFILE-FORMAT, OUTFILE-PROTOCOL and
					// OUTFILE-CHARSET are not trimmed here; their validate methods trim them.
					outOrient = inline.substring(inline.indexOf(':') + 1);
					validateOrient();
				} else if (inline.startsWith("OUTFILE-FORMAT:")) {
					if (!outFormat.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outFormat = inline.substring(inline.indexOf(':') + 1);
					validateFormat();
				} else if (inline.startsWith("OUTFILE-PRIMARY-OFFSETS:")) {
					if (!outPrimaryOffsets.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outPrimaryOffsets = inline.substring(inline.indexOf(':') + 1).trim();
					validatePrimaryOffsets();
				} else if (inline.startsWith("OUTFILE-PRIMARY-LENGTHS:")) {
					if (!outPrimaryLengths.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outPrimaryLengths = inline.substring(inline.indexOf(':') + 1).trim();
					validatePrimaryLengths();
				} else if (inline.startsWith("OUTFILE-RELKEY-LENGTH:")) {
					if (!outRelKeyLength.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outRelKeyLength = inline.substring(inline.indexOf(':') + 1).trim();
					validateRelKeyLength();
				} else if (inline.startsWith("OUTFILE-ALTKEY-OFFSETS:")) {
					if (!outAltOffsets.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outAltOffsets = inline.substring(inline.indexOf(':') + 1).trim();
					validateAltKeyOffsets();
				} else if (inline.startsWith("OUTFILE-ALTKEY-LENGTHS:")) {
					if (!outAltLengths.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outAltLengths = inline.substring(inline.indexOf(':') + 1).trim();
					validateAltKeyLengths();
				} else if (inline.startsWith("OUTFILE-ALTKEY-DUPS:")) {
					if (!outAltDups.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outAltDups = inline.substring(inline.indexOf(':') + 1).trim();
					validateAltKeyDups();
				} else if (inline.startsWith("OUTFILE-ALTKEY-GROUPS:")) {
					if (!outAltGroups.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outAltGroups = inline.substring(inline.indexOf(':') + 1).trim();
					validateAltKeyGroups();
				} else if (inline.startsWith("OUTFILE-REC-MINIMUM:")) {
					if (!outRecMin.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outRecMin = inline.substring(inline.indexOf(':') + 1).trim();
					validateRecMin();
				} else if (inline.startsWith("OUTFILE-REC-MAXIMUM:")) {
					if (!outRecMax.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outRecMax = inline.substring(inline.indexOf(':') + 1).trim();
					validateRecMax();
				} else if (inline.startsWith("OUTFILE-REC-AVG:")) {
					if (!outRecAvg.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outRecAvg = inline.substring(inline.indexOf(':') + 1).trim();
					validateRecAvg();
				} else if (inline.startsWith("OUTFILE-PROTOCOL:")) {
					if (!outProtocol.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outProtocol = inline.substring(inline.indexOf(':') + 1);
					validateProtocol();
				} else if (inline.startsWith("OUTFILE-CHARSET:")) {
					if (!outCharset.isEmpty()) {
						// cmd line param specified already
						continue;
					}
					outCharset = inline.substring(inline.indexOf(':') + 1);
					validateCharset();
				}else if (inline.startsWith("VDB-IDXINFO-")) {
					// Splits at every colon, so a value containing a colon fails the length check;
					// the bracket parsing below matches the command-line branch.
					String[] vals = inline.split(":");
					if (vals.length != 2) {
						System.out.println("Param VDB-IDXINFO-idxname Error:" + inline);
						System.out.println("VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....]");
						System.exit(0);
					}
					String idxName = vals[0].substring(12);
					// An index already given on the command line keeps those values.
					if (outVDBIdxInfo.containsKey(idxName)) {
						// cmd line param specified already
						continue;
					}
					String[] numGroups = vals[1].split("\\]\\s*\\[");
					if (numGroups.length != 2) {
						System.out.println("Params Error:" + vals[1]);
						System.out.println("   VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....]");
						System.exit(0);
					}
					numGroups[0] = numGroups[0].substring(1);
					String[] offVals = numGroups[0].split(",\\s*");
					Integer[] offs = new Integer[offVals.length];
					numGroups[1] = numGroups[1].substring(0, numGroups[1].length() - 1);
					String[] lenVals = numGroups[1].split(",\\s*");
					Integer[] lens = new Integer[lenVals.length];
					try {

						for (int j = 0; j < offVals.length; j++) {
							offs[j] = Integer.parseInt(offVals[j]);
							lens[j] = Integer.parseInt(lenVals[j]);
						}
					} catch (NumberFormatException err) {
						System.out.println("Params Error:" + vals[1]);
						System.out.println("   VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....]");
						System.exit(0);
					}
					outVDBIdxInfo.put(idxName, new Object[] { offs, lens });
				} else if (inline.startsWith("INFILE-RFS:")) {
					// the record file structure takes up the rest of the profile
					if (rfsLoc.isEmpty()) {
						// The same reader continues from the line after INFILE-RFS, so keys placed
						// after it in the profile are never read as parameters; when an RFS file
						// was given instead, the tail is skipped and the loop still ends.
						loadRecordFileStructure(profFile);
					}
					break;
				}
			}
			profFile.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		}

		// Order matters: the output DCB must be saved before beginTransformation reopens it by
		// name, and the tables must be filled before the first record is translated.
		createOutDCB();
		setupTranslateTables();
		beginTransformation();
	}

	/**
	 * Writes the output dataset description from the parsed parameters and, for VDB output, one
	 * related description per VDB-IDXINFO entry. Setters for arrays that stayed null are not
	 * called.
	 */
	private static void createOutDCB() {

		outDcb = new DCB(outDsnName, outDsnPath, true);
		try {
			outDcb.setOrientation(outOrient);
			outDcb.setRecordFormat(outFormat);
			if (_outPrimaryOffsets != null) {
				outDcb.setKeyOffset(_outPrimaryOffsets);
			}
			if (_outPrimaryLengths != null) {
				outDcb.setKeyLength(_outPrimaryLengths);
			}
			// When a relative key length is given as well, setKeyLength is called again after the
			// primary lengths.
			if (_outRelKeyLength != null) {
				outDcb.setKeyLength(_outRelKeyLength);
			}
			if (_outAltOffsets != null) {
				outDcb.setAltKeyOffsets(_outAltOffsets);
			}
			if (_outAltLengths != null) {
				outDcb.setAltKeyLengths(_outAltLengths);
			}
			if (_outAltDups != null) {
				outDcb.setAltKeyDuplicates(_outAltDups);
			}
			if (_outAltGroups != null) {
				outDcb.setAltKeyGroups(_outAltGroups);
			}
			// Example: format FB with only OUTFILE-REC-MAXIMUM 80 gives minimum 80 and average 80;
			// with no maximum either, -1 is passed for both. For formats not starting with F, the
			// minimum is left unset.
			if (recMin != -1) {
				outDcb.setRecordMinimum(recMin);
			} else {
				if (outFormat.startsWith("F")) {
					outDcb.setRecordMinimum(recMax);
				}
			}
			if (recMax != -1) {
				outDcb.setRecordMaximum(recMax);
			}
			if (recAvg != -1) {
				outDcb.setRecordAverage(recAvg);
			} else {
				outDcb.setRecordAverage(recMax);
			}
			outDcb.setProtocol(outProtocol);
			outDcb.setCharset(outCharset);
			// setReuse(false) is applied to VDB output only, here and on each index DCB below.
			if (outProtocol.equals("VDB")) {
				outDcb.setReuse(false);
			}
			outDcb.saveDCB();
			outDcb.unlockDCB();

			if (outProtocol.equals("VDB")) {
				for (Map.Entry<String, Object> es : outVDBIdxInfo.entrySet()) {
					// Each index DCB goes in the output directory under the index name and is
					// linked to the base dataset through setRelate(outDsnName). With no separator
					// in outDsnPath, idx is -1 and the bare index name is used as the path.
					int idx = outDsnPath.lastIndexOf(File.separatorChar);
					// outDcb is reused for each index DCB, so after the loop it refers to the last
					// one; beginTransformation opens the base dataset again by name.
					outDcb = new DCB(es.getKey(), outDsnPath.substring(0, idx + 1) + es.getKey(), true);
					outDcb.setOrientation(outOrient);
					outDcb.setRecordFormat(outFormat);

					Object[] objArray = (Object[]) es.getValue();

					outDcb.setKeyOffset((Integer[]) objArray[0]);
					outDcb.setKeyLength((Integer[]) objArray[1]);

					if (recMin != -1) {
						outDcb.setRecordMinimum(recMin);
					} else {
						if (outFormat.startsWith("F")) {
							outDcb.setRecordMinimum(recMax);
						}
					}
					if (recMax != -1) {
						outDcb.setRecordMaximum(recMax);
					}
					if (recAvg != -1) {
						outDcb.setRecordAverage(recAvg);
					} else {
						outDcb.setRecordAverage(recMax);
					}
					outDcb.setProtocol(outProtocol);
					outDcb.setCharset(outCharset);
					outDcb.setReuse(false);
					outDcb.setRelate(outDsnName);

					outDcb.saveDCB();
					outDcb.unlockDCB();

				}
			}
		} catch (DCB.InvalidDCBException e) {
			System.out.println("Error creating output DCB");
			e.printStackTrace();
			System.exit(0);
		}

		// Unlocks whichever DCB outDcb refers to last; each one was already unlocked after
		// saveDCB.
		outDcb.unlockDCB();

	}

	/**
	 * Called once for each SQLCONN-ATTRIBS value that is applied. Positions after index 8 are
	 * ignored, and an isolation text other than the four listed words sets nothing.
	 */
	private static void setupSqlConn() {

		if (!sqlConnAttribs.isEmpty()) {
			// Each ';' group is one connection. Position i of its ',' list becomes system property
			// sql.<name>.<attribute>, and empty positions set nothing. A ';' or ',' after an odd
			// number of backslashes is part of the value; the backslashes before it or at the
			// value's end are halved (the connection dialog writes them so).
			String[] conns = sqlConnAttribs.split("(?<=(?<!\\\\)(?:\\\\\\\\){0,99});");
			for (String connValues : conns) {
				String base = "";
				String[] connVal = connValues.split("(?<=(?<!\\\\)(?:\\\\\\\\){0,99}),");
				for (int i = 0; i < connVal.length; i++) {
					connVal[i] = connVal[i].replaceAll("(?<!\\\\)(\\\\*)\\1\\\\?(?=[,;]|$)", "$1");
					if (i == 0) {
						base = "sql." + connVal[i] + ".";
					} else if (i == 1) {
						if (!connVal[i].isEmpty()) {
							System.setProperty(base + "user", connVal[i]);
						}
					} else if (i == 2) {
						if (!connVal[i].isEmpty()) {
							System.setProperty(base + "password", connVal[i]);
						}
					} else if (i == 3) {
						if (!connVal[i].isEmpty()) {
							System.setProperty(base + "url", connVal[i]);
						}
					} else if (i == 4) {
						if (!connVal[i].isEmpty()) {
							System.setProperty(base + "driver", connVal[i]);
						}
					} else if (i == 5) {
						if (!connVal[i].isEmpty()) {
							System.setProperty(base + "autocommit", connVal[i]);
						}
					} else if (i == 6) {
						if (!connVal[i].isEmpty()) {
							// Isolation words must match exactly, including case and the single
							// spaces.
							if (connVal[i].equals("Repeatable Read"))
								System.setProperty(base + "isolation", "repeatable");
							if (connVal[i].equals("Read Uncommitted"))
								System.setProperty(base + "isolation", "uncommitted");
							if (connVal[i].equals("Read Committed"))
								System.setProperty(base + "isolation", "committed");
							if (connVal[i].equals("Serializable"))
								System.setProperty(base + "isolation", "serializable");
						}
					} else if (i == 7) {
						if (!connVal[i].isEmpty()) {
							System.setProperty(base + "catalog", connVal[i]);
						}
					} else if (i == 8) {
						if (!connVal[i].isEmpty()) {
							System.setProperty(base + "readonly", connVal[i]);
						}
					}
				}
			}

		}
	}

	/**
	 * Reads record-structure lines until the end of the input, dispatching on the prefix before
	 * '#': 1 loads layouts from an XML file, 2 sets texts on an item chosen by an underscore index
	 * path, 3 attaches a condition to that same item, and 4 unchecks items. Lines with any other
	 * prefix are ignored.
	 */
	private static void loadRecordFileStructure(BufferedReader reader) throws NumberFormatException, IOException {

		// currItem carries over between lines, so a 3# line must follow the 2# line for its item;
		// before any 2# line it is null.
		BatchTreeItem currItem = null;
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("1#")) {
				populateXFDTree(line.substring(2), false);
			} else if (line.startsWith("2#")) {
				// Limit -1 keeps trailing empty fields, so "2#0_1#text#" still yields splitvals[3]
				// as an empty string.
				String[] splitvals = line.split("#", -1);
				currItem = getTreeItemforIndex(splitvals[1]);
				currItem.setText(1, splitvals[2]);
				currItem.setText(2, splitvals[3]);
			} else if (line.startsWith("3#")) {
				Object[] cond = null;
				// For an item that redefines another, field 4 names the tested column, which is
				// looked up in the item's layout; for other items the item's own column is tested
				// and no name is stored.
				if (currItem.getText().contains(REDEFINES_TXT)) {
					String[] splitvals = line.split("#");
					BatchTreeItem varItem = getItemInLayout(splitvals[4], currItem);
					// Field 1 is the operator and fields 2 and 3 are the hex arguments; an empty
					// field 3 means there is no second argument.
					cond = new Object[] { ((SqlColumn) varItem.getData()).createWorkingCopy(),
							getByteVal(splitvals[2]), splitvals[3].isEmpty() ? null : getByteVal(splitvals[3]),
							splitvals[1], splitvals[4] };

				} else {
					// Without a limit, split drops trailing empty fields, hence the length check
					// before field 3 is read.
					String[] splitvals = line.split("#");
					cond = new Object[] { ((SqlColumn) currItem.getData()).createWorkingCopy(),
							getByteVal(splitvals[2]),
							splitvals.length >= 4 ? (splitvals[3].isEmpty() ? null : getByteVal(splitvals[3])) : null,
							splitvals[1], null };
				}
				currItem.setData(XFD_WHEN, cond);
			} else if (line.startsWith("4#")) {
				String[] splitvals = line.split("#");
				if (splitvals.length > 1) {
					// Example: "4#0_2[1,3]" unchecks children 1 and 3 of child 2 of layout 0.
					// Several groups can follow one another, and "[5]", with an empty parent,
					// unchecks layout 5 itself.
					for (String str : splitvals[1].split("\\]")) {
						String[] str2 = str.split("\\[");
						String parentIdx = str2[0];
						String childIdxs = str2[1];
						BatchTreeItem idxItem;
						BatchTreeItem parentItem = null;
						if (!parentIdx.isEmpty()) {
							String[] idxs = parentIdx.split("_");
							int[] idx = new int[idxs.length];
							for (int i = 0; i < idxs.length; i++) {
								idx[i] = Integer.parseInt(idxs[i]);
							}
							idxItem = XFDTree.getItem(idx[0]);
							for (int i = 1; i < idx.length; i++) {
								idxItem = idxItem.getItem(idx[i]);
							}
							parentItem = idxItem;
						}

						String[] cidxs = childIdxs.split(",");
						int[] idx = new int[cidxs.length];
						for (int i = 0; i < cidxs.length; i++) {
							idx[i] = Integer.parseInt(cidxs[i]);

							try {
								if (parentItem == null) {
									XFDTree.getItem(idx[i]).setChecked(false);
								} else {
									parentItem.getItem(idx[i]).setChecked(false);
								}
							} catch (IllegalArgumentException illErr) {
								System.out.println("Error extracting rfs checked values. Possible corruption:" + line + "\n");
								illErr.printStackTrace();
								// The reader is closed before the JVM exits, so the RFS file or
								// profile is not left open.
								reader.close();
								System.exit(0);
								return;
							}							
						}
					}
				}
			}
		}
	}

	/**
	 * Searches the whole layout that holds currItem, not only its siblings: it climbs to the
	 * top-level item and checks leaf columns one and two levels down, skipping redefining entries.
	 * A match needs the text before '[' to equal vname exactly, so "AMT" does not match
	 * "AMT2[0:4]". Returns null when nothing matches.
	 */
	private static BatchTreeItem getItemInLayout(String vname, BatchTreeItem currItem) {

		while (currItem.getParentItem() != null) {
			currItem = currItem.getParentItem();
		}

		for (BatchTreeItem itm2 : currItem.getItems()) {
			if (itm2.getItemCount() == 0 && !itm2.getText().contains(REDEFINES_TXT)) {
				if (itm2.getText().startsWith(vname)) {
					if (itm2.getText().substring(0, itm2.getText().indexOf('[')).equals(vname)) {
						return itm2;
					}
				}
			} else if (itm2.getItemCount() > 0 && !itm2.getText().contains(REDEFINES_TXT)) {
				for (BatchTreeItem itm3 : itm2.getItems()) {
					if (itm3.getItemCount() == 0 && !itm3.getText().contains(REDEFINES_TXT)) {
						if (itm3.getText().startsWith(vname)) {
							if (itm3.getText().substring(0, itm3.getText().indexOf('[')).equals(vname)) {
								return itm3;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Example: "2_0_5" selects layout 2, then its child 0, then that item's child 5.
	 */
	private static BatchTreeItem getTreeItemforIndex(String idxStr) {
		String[] idxs = idxStr.split("_");
		int[] idx = new int[idxs.length];
		for (int i = 0; i < idxs.length; i++) {
			idx[i] = Integer.parseInt(idxs[i]);
		}
		BatchTreeItem currItem = XFDTree.getItem(idx[0]);
		for (int i = 1; i < idx.length; i++) {
			currItem = currItem.getItem(idx[i]);
		}
		return currItem;
	}

	/**
	 * Decodes two hex characters per byte, for example "0A1B" to {0x0A, 0x1B}. An odd trailing
	 * character is ignored, and a non-hex pair throws NumberFormatException.
	 */
	private static byte[] getByteVal(String hexValues) {
		byte[] b = new byte[hexValues.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.decode("0x" + hexValues.substring(index, index + 2));
			b[i] = (byte) v;
		}
		return b;
	}

	/**
	 * Loads the layouts of one XML structure file as top-level tree items. A layout whose name is
	 * already in the tree is skipped, so the first file to supply a name wins. Each new layout is
	 * checked and gets its byte length under LEN and its source file under FILE.
	 */
	private static void populateXFDTree(String filename, boolean validateXFDWhen) {

		try {
			LinkedHashMap<String, LinkedHashMap<String, Object>> layoutsMap = XmlDatasetLoader
					.XmlToFileTableExt(filename);

			Set<Map.Entry<String, LinkedHashMap<String, Object>>> layoutsEntrySet = layoutsMap.entrySet();
			Iterator<Map.Entry<String, LinkedHashMap<String, Object>>> layoutsIter = layoutsEntrySet.iterator();

			BatchTreeItem layoutItem;

			boolean ignore = false;
			while (layoutsIter.hasNext()) {
				Map.Entry<String, LinkedHashMap<String, Object>> elementsMap = layoutsIter.next();
				ignore = false;
				for (BatchTreeItem itm : XFDTree.getItems()) {
					if (itm.getText().equals(elementsMap.getKey())) {
						ignore = true;
					}
				}
				if (!ignore) {
					layoutItem = new BatchTreeItem(XFDTree);
					layoutItem.setText(elementsMap.getKey());
					// layoutLength and whenConds are shared statics, reset per layout so lengths
					// and conditions do not carry across layouts.
					layoutLength = 0;
					whenConds.clear();
					layoutLength = recursiveLoadElements(elementsMap.getValue(), layoutItem, false);
					if (validateXFDWhen) {
						validateConditions(layoutItem);
					}
					layoutItem.setChecked(true);
					layoutItem.setData("LEN", layoutLength);
					layoutItem.setData("FILE", filename);
				}
			}
		} catch (Exception err) {
			// Any failure, including one from the XML loader, ends the run.
			System.out.println("populateXFDTree:-");
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Recursively iterate through XML record file structure and populate it in
	 * the tree.
	 * 
	 * @param elementsMap - The map representation of the XML record file structure
	 * @param currItem    - The current TreeItem to which the iterated elements are
	 *                    added as children
	 * @param isredef    - Flag whether the iterated element is a REDEFINES
	 * @return Int The length of currItem
	 */
	private static int recursiveLoadElements(LinkedHashMap<String, Object> elementsMap, BatchTreeItem currItem,
			boolean isredef) {

		// groupLen is the running length; maxGrpLen is the length of the latest non-redefining
		// element, which a redefining element can only extend. Example: A of 4 bytes gives 4; B
		// redefining A with 6 bytes adds 2, giving 6; C of 3 bytes then gives 9.
		int maxGrpLen = 0;
		int groupLen = 0;
		int fieldLen = 0;
		Set<Map.Entry<String, Object>> elementsEntrySet = elementsMap.entrySet();
		Iterator<Map.Entry<String, Object>> elementsIter = elementsEntrySet.iterator();
		BatchTreeItem newItem, sqlColItem;
		int currGrpLen;
		String[] vals;
		BatchTreeItem lastItem = null;
		Object data;
		while (elementsIter.hasNext()) {
			Map.Entry<String, Object> elementsES = elementsIter.next();
			// A key may carry extra XML attribute text after a char 29 separator; vals[0] is the
			// name part, and vals[1], when present, is the condition text.
			vals = elementsES.getKey().split(String.valueOf((char) 29), 2);
			if (elementsES.getValue() instanceof SqlColumn) {
				sqlColItem = new BatchTreeItem(currItem);
				sqlColItem.setChecked(true);
				sqlColItem.setData(elementsES.getValue());
				try {
					fieldLen = ((SqlColumn) elementsES.getValue()).getLength();
					sqlColItem.setText(1, ((SqlColumn) elementsES.getValue()).getPicString());
					// A redefining column is listed under REDEFINED on the last non-redefining
					// element; when no such element came before it in the group, nothing records
					// it.
					if (elementsES.getKey().contains(REDEFINES_TXT)) {
						if (lastItem != null) {
							data = lastItem.getData(REDEFINED);
							if (data == null) {
								data = new ArrayList<BatchTreeItem>();
							}
							((ArrayList<BatchTreeItem>) data).add(sqlColItem);
							lastItem.setData(REDEFINED, data);
						}
						sqlColItem.setText(vals[0]);
						if (fieldLen > maxGrpLen) {
							groupLen += fieldLen - maxGrpLen;
							maxGrpLen = fieldLen;
						}
					} else {
						// Plain columns are shown as NAME[offset:length], the form that
						// getItemInLayout and validateConditions read by cutting at '['.
						sqlColItem.setText(((SqlColumn) elementsES.getValue()).getName().toUpperCase() + "["
								+ ((SqlColumn) elementsES.getValue()).getOffset() + ":"
								+ ((SqlColumn) elementsES.getValue()).getLength() + "]");
						lastItem = sqlColItem;
						groupLen += fieldLen;
						maxGrpLen = fieldLen;
					}
					// Any column with attribute text is queued for validateConditions.
					if (vals.length == 2) {
						sqlColItem.setData("XMLATTR", vals[1]);
						whenConds.add(sqlColItem);
					}
				} catch (Exception err) {
					System.out.println("recursiveLoadElements:-");
					err.printStackTrace();
					System.exit(0);
					return 0;
				}
			} else {
				newItem = new BatchTreeItem(currItem);
				// A redefining group always reads vals[1], so its key must carry the separator and
				// attribute text.
				if (elementsES.getKey().contains(REDEFINES_TXT)) {
					newItem.setText(vals[0]);
					newItem.setData("XMLATTR", vals[1]);
					whenConds.add(newItem);
					if (lastItem != null) {
						data = lastItem.getData(REDEFINED);
						if (data == null) {
							data = new ArrayList<BatchTreeItem>();
						}
						((ArrayList<BatchTreeItem>) data).add(newItem);
						lastItem.setData(REDEFINED, data);
					}
				} else {
					newItem.setText(elementsES.getKey());
					lastItem = newItem;
					// Resetting maxGrpLen to 0 makes the group's full length count below.
					maxGrpLen = 0;
				}
				newItem.setChecked(true);
				currGrpLen = recursiveLoadElements((LinkedHashMap<String, Object>) elementsES.getValue(), newItem,
						elementsES.getKey().contains(REDEFINES_TXT));
				// A redefining group adds only the part that is longer than the element it
				// redefines.
				if (currGrpLen > maxGrpLen) {
					groupLen += currGrpLen - maxGrpLen;
					maxGrpLen = currGrpLen;
				}
			}
		}
		return groupLen;
	}

	/**
	 * Turns each queued attribute text into a condition stored under XFD_WHEN. attrs[0] is a short
	 * operator code mapped to a CONDITIONS phrase, and attrs[1] and attrs[2] are the arguments;
	 * for redefining items, attrs[3] names the tested column among the layout's direct leaf
	 * columns. A code not in the list is kept as given, and checkXFDCondition treats such a phrase
	 * as true.
	 */
	private static void validateConditions(BatchTreeItem layoutItem) {
		BatchTreeItem varItem;
		String varname;
		String whenattr;
		Object sqlvar;
		Object workSql;
		String oper;
		for (BatchTreeItem whenItm : whenConds) {

			whenattr = (String) whenItm.getData("XMLATTR");
			String[] attrs = whenattr.split(String.valueOf((char) 29));
			varItem = null;
			String desc = "";
			varname = null;
			if (whenItm.getText().contains(REDEFINES_TXT)) {
				varname = attrs[3].toUpperCase();
				String[] choice = new String[layoutItem.getItemCount()];
				int i = 0;
				for (BatchTreeItem itm2 : layoutItem.getItems()) {
					if (itm2.getItemCount() == 0 && !itm2.getText().contains(REDEFINES_TXT)) {
						if (itm2.getText().startsWith(varname)) {
							if (itm2.getText().substring(0, itm2.getText().indexOf('[')).equals(varname)) {
								varItem = itm2;
								break;
							}
						}
						choice[i] = itm2.getText().substring(0, itm2.getText().indexOf('['));
						i++;
					}
				}
				// An unmapped variable is reported, the item gets no condition, and the loop
				// carries on.
				if (varItem == null) {
					System.out.println("$XFD WHEN [varname]  operator arg1 [arg2]");
					System.out.println("Unable to map <varname>:" + varname);
					continue;
				} else {
					desc += varname;
				}
				sqlvar = varItem.getData();
			} else {
				sqlvar = whenItm.getData();
			}
			try {
				// Arguments are encoded through a working copy of the column, so they take the
				// column's own length and format; arg2 is built only for the two BETWEEN phrases.
				workSql = ((SqlColumn) sqlvar).createWorkingCopy();
				oper = attrs[0];
				if (oper.equalsIgnoreCase("LTEQ")) {
					oper = "IS < OR = TO";
				} else if (oper.equalsIgnoreCase("LT")) {
					oper = "IS < THAN";
				} else if (oper.equalsIgnoreCase("EQ")) {
					oper = "IS = TO";
				} else if (oper.equalsIgnoreCase("GTEQ")) {
					oper = "IS > OR = TO";
				} else if (oper.equalsIgnoreCase("GT")) {
					oper = "IS > THAN";
				} else if (oper.equalsIgnoreCase("BET")) {
					oper = "IS BETWEEN";
				} else if (oper.equalsIgnoreCase("!LTEQ")) {
					oper = "NOT < OR = TO";
				} else if (oper.equalsIgnoreCase("!LT")) {
					oper = "NOT < THAN";
				} else if (oper.equalsIgnoreCase("!EQ")) {
					oper = "NOT = TO";
				} else if (oper.equalsIgnoreCase("!GTEQ")) {
					oper = "NOT > OR = TO";
				} else if (oper.equalsIgnoreCase("!GT")) {
					oper = "NOT > THAN";
				} else if (oper.equalsIgnoreCase("!BET")) {
					oper = "NOT BETWEEN";
				}
				int sqlLen = ((SqlColumn) workSql).getLength();

				byte[] arg1Buf = new byte[sqlLen];
				((SqlColumn) workSql).updateColumn(arg1Buf, 0, attrs[1]);
				desc += " " + oper + "  [" + attrs[1] + "] ";

				byte[] arg2Buf = null;
				if (oper.contains("BETWEEN")) {
					arg2Buf = new byte[sqlLen];
					((SqlColumn) workSql).updateColumn(arg2Buf, 0, attrs[2]);
					desc += " AND [" + attrs[2] + "] ";
				}
				// Text column 2 shows the readable condition, for example "CODE IS = TO  [A] ".
				whenItm.setText(2, desc);
				whenItm.setData(XFD_WHEN, new Object[] { workSql, arg1Buf, arg2Buf, oper, varname });
			} catch (Exception err) {
				System.out.println("validateConditions:-");
				err.printStackTrace();
				System.exit(0);
				return;
			}
		}
	}

	/**
	 * Opens input and output by dataset name and picks the conversion direction from their
	 * charsets. It then turns the tree into per-layout column vectors and condition maps, reads,
	 * translates and writes records one at a time, and prints counts at the end.
	 */
	private static void beginTransformation() {

		// Both DCBs are loaded by name and path; the output one is the description that
		// createOutDCB saved.
		inDcb = new DCB(inDsnName, inDsnPath, true);
		inDcb.unlockDCB();
		inDcbLrecl = inDcb.getLrecl();
		inDcbIsIbm1047 = inDcb.isCharset(CHARSET_IBM1047);

		outDcb = new DCB(outDsnName, outDsnPath, true);
		outDcb.unlockDCB();
		outDCBIsNumbered = outDcb.isNumbered();
		outDcbIsIbm1047 = outDcb.isCharset(CHARSET_IBM1047);

		// Global parameter DT is set from the output charset before Variable.redoInitialization is
		// called.
		if (outDcbIsIbm1047) {
			RuntimeEnvironment.setGlobalParameter("DT", "3");
		} else {
			RuntimeEnvironment.setGlobalParameter("DT", "1");
		}
		Variable.redoInitialization();

		// Conversion happens only when exactly one of the two DCBs is Cp1047: through asc2ebcByte
		// when the output is, otherwise through ebc2ascByte.
		if (inDcbIsIbm1047 != outDcbIsIbm1047) {
			noConv = false;
			if (outDcbIsIbm1047) {
				asc2ebc = true;
			}
		}

		xfdRowLayout = null;
		xfdMap.clear();
		xfdCondMap.clear();
		hasMultipleLayouts = false;
		hasSingleLayout = false;
		hasNoLayouts = true;
		xfdAvail = false;
		// Vectors hash and compare by their contents, so these maps depend on each stored vector
		// staying unchanged after it is put.
		Map<Vector<Object>, Boolean> layoutRedefMap = new HashMap<Vector<Object>, Boolean>(5);
		if (XFDTree.getItemCount() > 0) {
			hasNoLayouts = false;
			Vector<Object> xfdCols;
			boolean hasRedef;
			for (BatchTreeItem item : XFDTree.getItems()) {
				xfdCols = new Vector<Object>();
				hasRedef = false;

				HashMap<Object, Object[]> condMap = new HashMap<Object, Object[]>();

				for (BatchTreeItem subItem : item.getItems()) {
					// Redefining items are skipped here and reached only through the REDEFINED
					// list of the item they redefine. An item with such a list is stored as the
					// tree item itself, to be resolved for each record by extractRedefines; other
					// checked items contribute their column.
					if (!subItem.getText(0).contains(REDEFINES_TXT)) {
						if (subItem.getData(REDEFINED) != null) {
							hasRedef = true;
							xfdCols.add(subItem);
						} else {
							if (subItem.getChecked()) {
								xfdCols.add(subItem.getData());
							}
							// Conditions are keyed by the column object, and their operands are
							// converted to typed values once here.
							if (subItem.getData(XFD_WHEN) != null && !subItem.getText(0).contains(REDEFINES_TXT)) {
								Object[] condParams = (Object[]) subItem.getData(XFD_WHEN);
								condMap.put(subItem.getData(), new Object[] {
										extractDataType(condParams[1], condParams[0]),
										extractDataType(condParams[2], condParams[0]), condParams[3],
										condParams[4] });
							}
						}
					}
				}
				// Only layouts with at least one condition can be matched by determineRowLayout;
				// the others are reached only as its fallback, the first layout.
				if (condMap.size() > 0) {
					xfdCondMap.put(xfdCols, condMap);
				}
				xfdMap.add(xfdCols);
				if (hasRedef) {
					layoutRedefMap.put(xfdCols, true);
				} else {
					layoutRedefMap.put(xfdCols, false);
				}
			}
			hasMultipleLayouts = true;
			xfdAvail = true;
		}

		// An open failure prints the file status and ends the run before any record is read.
		inCobolFile = new COBOLFile(inDcb);
		if (!inCobolFile.open(READ, false)) {
			System.out.println("Input file Open failed: File Status:" + inCobolFile.getStatus());
			System.exit(0);
		}
		outCobolFile = new COBOLFile(outDcb);
		if (!outCobolFile.open(WRITE, null)) {
			System.out.println("Output file Open failed: File Status:" + outCobolFile.getStatus());
			System.exit(0);
		}

		try {
			String infileStatus = inCobolFile.getStatus();
			int recCntr = 0;
			int recordId = 0;
			boolean doAll = false;
			// Worked example for CONVERTRANGE 5-8: recFrom becomes 4, four records are read and
			// discarded, then recFrom becomes 8 - 4 = 4 and records 5 to 8 are converted. For
			// CONVERTCOUNT 10, recTo is 0 and the first 10 records are processed.
			if (recFrom == recTo && recTo == 0) {
				doAll = true;
			}
			if (recTo != 0) {
				recFrom--;
				for (int i = 0; i < recFrom && !infileStatus.equals("10"); i++) {
					inCobolFile.read();
					recordId++;
					infileStatus = inCobolFile.getStatus();
				}
				recFrom = recTo - recFrom;
				recTo = 0;
			}
			String outfileStatus = "00";
			Vector<Object> layout;
			int dtype;
			Object datatype;
			Integer[] convInfo;
			Map<Object, Integer[]> sqlTranslateMap = new HashMap<Object, Integer[]>(50);
			while (!infileStatus.equals("10") && (doAll || recCntr != recFrom)) {
				inbytes = inCobolFile.read();
				// recordId also counts skipped records, so messages give the record's position in
				// the input file.
				recordId++;

				infileStatus = inCobolFile.getStatus();
				recCntr++;
				if (infileStatus.equals("10")) {
					// EOF set
				} else {
					readCnt++;
					if (!noConv) {
						if (xfdAvail) {
							// With one layout no condition is tested; with more,
							// determineRowLayout picks one from the record's bytes.
							if (xfdMap.size() == 1) {
								layout = xfdMap.get(0);
							} else {
								layout = determineRowLayout(inbytes);
							}
							if (layout == null) {
								System.out.println("Unable to map layout to record #" + recordId);
								continue;
							}
							// Layouts with redefinitions are resolved against this record, so two
							// records can use different column lists.
							if (layoutRedefMap.get(layout)) {
								xfdRowLayout = extractRedefines(layout, inbytes, false);
							} else {
								xfdRowLayout = layout;
							}
							// xfd exists
							convInfo = null;
							for (Object col : xfdRowLayout) {
								if (!sqlTranslateMap.containsKey(col)) {
									// Code 1 marks an alphanumeric column and code 4 another
									// display-type column, and both are translated byte for byte;
									// codes 2 and 3 are translated around a sign byte. A column
									// whose type is none of the listed Display classes, or whose
									// argument type is 0, is copied unchanged.
									if (((SqlColumn) col).getSqlType().equals("A")) {
										convInfo = new Integer[3];
										convInfo[0] = 1;
										convInfo[1] = ((SqlColumn) col).getOffset();
										convInfo[2] = ((SqlColumn) col).getLength();
									} else {
										datatype = ((SqlColumn) col).getIDataTypeColumn();
										dtype = 0;
										if (datatype instanceof DisplayP) {
											dtype = ((DisplayP) datatype).getArgumentType();
										} else if (datatype instanceof Display) {
											dtype = ((Display) datatype).getArgumentType();
										} else if (datatype instanceof DisplayA) {
											dtype = ((DisplayA) datatype).getArgumentType();
										} else if (datatype instanceof DisplayH) {
											dtype = ((DisplayH) datatype).getArgumentType();
										} else if (datatype instanceof DisplayMVS) {
											dtype = ((DisplayMVS) datatype).getArgumentType();
										}
										if (dtype != 0) {
											convInfo = new Integer[3];
											// argument types 5 and 3 carry a lead (2) or trail (3) sign
											if (dtype == 5 || dtype == 3) {
												convInfo[0] = dtype == 5 ? 2 : 3;
											} else {
												convInfo[0] = 4;
											}
											convInfo[1] = ((SqlColumn) col).getOffset();
											convInfo[2] = ((SqlColumn) col).getLength();
										} else {
											convInfo = null;
										}
									}
								} else {
									convInfo = sqlTranslateMap.get(col);
								}
								if (convInfo != null) {
									if (convInfo[0] == 1 || convInfo[0] == 4) {
										translateCharset(inbytes, convInfo[1], convInfo[2], asc2ebc);
									} else if (convInfo[0] == 2 || convInfo[0] == 3) {
										translateSigned(inbytes, convInfo[0] == 2, convInfo[1], convInfo[2], asc2ebc);
									}
								}
							}// for
						} else {
							// no xfd. convert the whole record
							translateCharset(inbytes, 0, inbytes.length, asc2ebc);
						}
					} // if (!noConv)
					// write conv
					if (outDCBIsNumbered) {
						// For numbered output, writeCnt, the number of records written so far, is
						// passed as the second argument.
						outCobolFile.write(inbytes, writeCnt);
					} else {
						outCobolFile.write(inbytes);
					}
					// check for duplicate keys
					outfileStatus = outCobolFile.getStatus();
					// Status 02 counts as a write and as a duplicate; any status other than 00 or
					// 02 reports the record and moves on, leaving it out of both counts.
					if (outfileStatus.equals("02")) {
						// write successful
						dupCnt++;
						writeCnt++;
					} else if (outfileStatus.equals("00")) {
						writeCnt++;
					} else {
						System.out.println("Write error record #" + recordId + "  :" + outfileStatus);
					}
				}
			} // while
			// readCnt excludes the end-of-file read; readCnt minus writeCnt is the number of
			// records reported as unmapped or as write errors.
			System.out.println("Conversion Completed:");
			System.out.println("Records read:" + readCnt);
			System.out.println("Records written:" + writeCnt);
			System.out.println("Duplicates :" + dupCnt);

			if (inCobolFile != null && inCobolFile.isOpen()) {
				inCobolFile.close();
			}
			if (outCobolFile != null && outCobolFile.isOpen()) {
				outCobolFile.close();
			}
			sqlTranslateMap.clear();
			layoutRedefMap.clear();
		} catch (Exception e) {
			// Any exception ends the run after printing the read and write counts reached so far.
			e.printStackTrace();
			System.out.println("Records read:" + readCnt);
			System.out.println("Records written:" + writeCnt);
			System.exit(0);
		}

	}

	/**
	 * Translates len bytes from off in place through one of the two tables. Negative Java bytes
	 * are shifted by 256, so byte -127 uses slot 129; the loop also stops at the end of the array,
	 * so an over-long len is cut short.
	 */
	private static void translateCharset(byte[] inBytes, int off, int len, boolean toEbcidic) {
		if (toEbcidic) {
			for (int i = off; i < inBytes.length && i < off + len; i++) {
				inBytes[i] = (inBytes[i] < 0) ? asc2ebcByte[256 + inBytes[i]] : asc2ebcByte[inBytes[i]];
			}
		} else {
			for (int i = off; i < inBytes.length && i < off + len; i++) {
				inBytes[i] = (inBytes[i] < 0) ? ebc2ascByte[256 + inBytes[i]] : ebc2ascByte[inBytes[i]];
			}
		}
	}

	/**
	 * translate a lead/trail sign byte between ascii / ebcdic char sets
	 * 
	 * @param inBytes  - byte array
	 * @param islead   - flag indicating whether its a lead/trail signed number
	 * @param off      - offset in byte array where sign indicator is located
	 * @param len      - length of the field including the sign char
	 * @param isAsc2Ebc - flag indicating translation (true: ascii->ebcdic, false:
	 *                 ebcdic->ascii)
	 */
	public static void translateSigned(byte[] inBytes, boolean islead, int off, int len, boolean isAsc2Ebc) {

		// Example with a trailing sign, off 10 and len 5: the byte at 14 is mapped through the
		// pair table and bytes 10 to 13 through the full table. With a leading sign, the byte at
		// 10 is the sign and bytes 11 to 14 are translated.
		byte bb;
		if (islead) {
			bb = inBytes[off];
		} else {
			bb = inBytes[off + len - 1];
		}

		// Only the 20 sign bytes listed in the pair table are mapped. Any other byte in the sign
		// position is left as is towards EBCDIC, and goes through the full table towards ASCII.
		if (isAsc2Ebc) {
			for (int i = 0; i < 20; i++) {
				if (bb == signedAscToEbcMap[i][0]) {
					bb = signedAscToEbcMap[i][1];
					break;
				}
			}
		} else {
			byte orig = bb;
			for (int i = 0; i < 20; i++) {
				if (bb == signedAscToEbcMap[i][1]) {
					bb = signedAscToEbcMap[i][0];
					break;
				}
			}
			if (bb == orig) {
				// bb & 0xFF gives the unsigned index, the same slot that translateCharset computes
				// as 256 + b for negative bytes.
				bb = ebc2ascByte[bb & 0xFF];
			}
		}

		if (islead) {
			inBytes[off] = bb;
			translateCharset(inBytes, off + 1, len - 1, isAsc2Ebc);
		} else {
			inBytes[off + len - 1] = bb;
			translateCharset(inBytes, off, len - 1, isAsc2Ebc);
		}
	}

	/**
	 * Loads the raw argument bytes into a fresh working copy of the column and returns the
	 * column's typed value, the form that compareOperands takes. A null argument, such as a
	 * missing second BETWEEN bound, stays null.
	 */
	private static Object extractDataType(Object obj1, Object sqlObj) {
		if (obj1 == null) {
			return null;
		}
		try {
			Object sqlWork = ((SqlColumn) sqlObj).createWorkingCopy();
			((SqlColumn) sqlWork).updateColumn((byte[]) obj1, 0, (byte[]) obj1);
			return ((SqlColumn) sqlWork).getIDataTypeColumn();
		} catch (Exception err) {
			System.out.println("extractDataType:-");
			err.printStackTrace();
			System.exit(0);
		}
		return null;
	}

	/**
	 * Appends the columns that one branch contributes to newlayout: a checked leaf adds itself;
	 * otherwise its checked direct leaves are added in order, redefined child groups are resolved
	 * through processRedefines, redefining children are skipped, and other child groups add
	 * nothing.
	 */
	private static void extractRedefines(BatchTreeItem Item, Vector<Object> newlayout, byte[] buf, boolean prompt) {

		if (Item.getItemCount() == 0 && Item.getChecked()) {
			newlayout.add(Item.getData());
		} else {
			for (BatchTreeItem itm : Item.getItems()) {
				if (!itm.getText(0).contains(REDEFINES_TXT)) {
					if (itm.getItemCount() == 0 && itm.getChecked()) {
						newlayout.add(itm.getData());
					}
					if (itm.getItemCount() > 0 && itm.getData(REDEFINED) != null) {
						processRedefines(itm, newlayout, buf, prompt);
					}
				} // getText().contains(REDEFINES_TXT)
			}
		}
	}

	/**
	 * Chooses which variant of a redefined item applies to buf: each redefining item's condition
	 * is tested, in list order, against the column it names, and the first that holds supplies the
	 * columns. When none holds, the redefined item itself is used. Each redefining item must carry
	 * an XFD_WHEN condition with a column name, as 3# lines for redefining items provide.
	 */
	private static void processRedefines(BatchTreeItem redefinedItem, Vector<Object> newlayout, byte[] buf,
			boolean prompt) {

		Object data = redefinedItem.getData(REDEFINED);
		if (data != null) {
			ArrayList<BatchTreeItem> redefines = (ArrayList<BatchTreeItem>) data;

			// prompt true always takes the base item without testing conditions;
			// beginTransformation passes false.
			if (prompt) {
				extractRedefines(redefinedItem, newlayout, buf, prompt);
			} else {

				Object[] condParams;

				for (int i = 0; i < redefines.size(); i++) {
					condParams = (Object[]) redefines.get(i).getData(XFD_WHEN);

					BatchTreeItem condItem = getItemInLayout((String) condParams[4], redefines.get(i));
					// Operands are rebuilt from their bytes on every call, so once per record and
					// per variant tried.
					if (checkXFDCondition(buf, condItem.getData(), extractDataType(condParams[1], condParams[0]),
							extractDataType(condParams[2], condParams[0]), condParams[3])) {
						extractRedefines(redefines.get(i), newlayout, buf, prompt);
						return;
					}
				}
				extractRedefines(redefinedItem, newlayout, buf, prompt);
			}
		}
	}

	/**
	 * Extract the active record layout when a record layout contains XFD
	 * 
	 * @param layout - The record layout containing a combination of redefined and
	 *               non redefined columns
	 * @param buf    - The input byte[], oper1, oper2 and cond type determine which
	 *               redefined layout should be extracted
	 * @param prompt - Flag indicating whether layout is extracted by prompting the
	 *               user or by using $XFD WHEN clause conditions
	 * @return Vector[Object] The extracted record layout.
	 */
	private static Vector<Object> extractRedefines(Vector<Object> layout, byte[] buf, boolean prompt) {

		// Plain columns are copied in order, and each tree-item placeholder is replaced by the
		// columns of the variant chosen for this buffer.
		useDefaultRedef = false;
		Vector<Object> newLayout = new Vector<Object>(layout.size());

		Iterator<Object> iter = layout.iterator();
		Object obj;
		while (iter.hasNext()) {
			obj = iter.next();
			if (obj instanceof BatchTreeItem) {
				// redefined item
				processRedefines((BatchTreeItem)obj, newLayout, buf, prompt);
			} else {
				// normal sql column
				newLayout.addElement(obj);
			}
		}
		return newLayout;
	}

	/**
	 * 
	 * @param buf     - The input byte[], oper1, oper2 and cond type determine which
	 *                redefined layout should be extracted
	 * @param keyval  - The column and its condition operands
	 * @return Whether the condition holds for the input buffer
	 */
	private static boolean checkXFDCondition(byte[] buf, Map.Entry<Object, Object[]> keyval) {

		// Unpacks an xfdCondMap entry; element 3, the variable name, is not needed because the key
		// is already the tested column.
		Object sqlObject = keyval.getKey();
		Object[] objArray = keyval.getValue();

		Object operand1 = objArray[0];
		Object operand2 = objArray[1];
		String cond = (String) objArray[2];

		return checkXFDCondition(buf, sqlObject, operand1, operand2, cond);
	}

	/**
	 * Loads the column's value from buf, then compares it with operand1, and with operand2 for
	 * BETWEEN. BETWEEN includes both ends, so 5 BETWEEN 5 AND 9 holds, while NOT BETWEEN holds
	 * only outside that range. An operator phrase not in CONDITIONS makes the condition true.
	 */
	private static boolean checkXFDCondition(byte[] buf, Object sqlObject, Object operand1, Object operand2, Object cond) {
		try {
			((SqlColumn) sqlObject).snagValue(buf, 0);
			int compare1, compare2;
			Object operand0 = ((SqlColumn) sqlObject).getIDataTypeColumn();
			compare1 = compareOperands(operand0, operand1);
			// Each NOT phrase is the complement of the IS phrase six positions earlier; for
			// example, NOT < THAN holds when compare1 >= 0.
			if (cond.equals(CONDITIONS[0])) {
				if (compare1 <= 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[1])) {
				if (compare1 < 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[2])) {
				if (compare1 == 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[3])) {
				if (compare1 >= 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[4])) {
				if (compare1 > 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[5])) {
				compare2 = compareOperands(operand0, operand2);
				if (compare1 >= 0 && compare2 <= 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[6])) {
				if (compare1 > 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[7])) {
				if (compare1 >= 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[8])) {
				if (compare1 != 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[9])) {
				if (compare1 < 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[10])) {
				if (compare1 <= 0) {
					return true;
				}
			} else if (cond.equals(CONDITIONS[11])) {
				compare2 = compareOperands(operand0, operand2);
				if (compare1 < 0 || compare2 > 0) {
					return true;
				}
			} else {
				return true;
			}
		} catch (Exception err) {
			System.out.println("checkXFDCondition:");
			err.printStackTrace();
			System.exit(0);
		}
		return false;
	}

	/**
	 * When op0 is a Variable, its compare method handles op1; otherwise the type of op1 picks the
	 * cast applied to both. A pair that matches none of these returns 0, which callers read as
	 * equal, and a mismatched cast throws ClassCastException and ends the run.
	 */
	private static int compareOperands(Object op0, Object op1) {
		try {
			if (op0 instanceof Variable) {
				// NORMAL VARIABLES
				return ((Variable) op0).compare((Variable) op1);
			} else if (op1 instanceof BignumType) {
				return ((BignumType) op0).compare((BignumType) op1);
			} else if (op1 instanceof Comp1) {
				return ((Comp1) op0).compare((Comp1) op1);
			} else if (op1 instanceof Comp2) {
				return ((Comp2) op0).compare((Comp2) op1);
			} else if (op1 instanceof Numeric) {
				return ((Numeric) op0).compare((Numeric) op1);
			} else {
				new Exception("Unknown dataType encountered during comparison:" + op0.toString());
			}
		} catch (Exception err) {
			System.out.println("compareOperands:");
			err.printStackTrace();
			System.exit(0);
		}
		return 0;
	}

	/**
	 * Determine the record layout(if xfd exists) based on content of the input byte
	 * array
	 * 
	 * @param buf The input record buffer
	 * @return The layout whose conditions all hold for the input buffer, or the
	 *         first layout if none matches
	 */
	private static Vector<Object> determineRowLayout(byte[] buf) {

		// Layouts are tested in the HashMap's iteration order, not tree order, so when several
		// layouts match, their order in the file does not decide which one is chosen. Every
		// condition of a layout must hold for it to be chosen.
		Iterator<Map.Entry<Vector<Object>, HashMap<Object, Object[]>>> it = xfdCondMap.entrySet().iterator();
		boolean found = false;
		while (it.hasNext()) {
			Map.Entry<Vector<Object>, HashMap<Object, Object[]>> keyvalue = it.next();

			HashMap<Object, Object[]> condMap = keyvalue.getValue();

			Iterator<Map.Entry<Object, Object[]>> condIt = condMap.entrySet().iterator();

			found = true;
			while (condIt.hasNext()) {
				Map.Entry<Object, Object[]> keyval = condIt.next();
				if (!checkXFDCondition(buf, keyval)) {
					found = false;
					break;
				}
			}
			if (found) {
				return (keyvalue.getKey());
			}
		}
		return xfdMap.get(0);
	}// determineRowLayout
}// class
