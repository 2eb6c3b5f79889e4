/*
 * Runs a JCL-driven sort step: after a license check it reads the job's JCL cards and SYSIN
 * control statements, strips options and DD statements it does not handle, writes cleaned copies
 * to sysin.dat and sort.jcl, and builds mapfile.dat, which maps each DD name to its path and
 * record attributes. It then parses sysin.dat into sort keys, record length and INCLUDE/OMIT,
 * INREC, OUTREC and SUM settings, kept in static fields. The bigsorter library then sorts the
 * input files once for each output file. A second pass applies per-OUTFIL conditions and OUTREC
 * layouts to each output file. main must fill the static state before invokeBigSorter reads it,
 * and the process exit code is utilRC.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.ebp.EBP;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTSysInParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static and main ends with System.exit, so the class handles one sort run per
 * process.
 */
public class HSORT {

    /**
     * Holds return code value - set to 0 under normal operation conditions.
     */
    public static int utilRC = 0;
    private static final String name = "HSORT";
    /**
     * Matches "//", a word, optional blanks and "DD" anywhere in a line; a match marks the first
     * card of a DD statement, as opposed to its continuation cards.
     */
    private static final Pattern DDName = Pattern.compile("\\/\\/(\\w)+\\s*DD");
    /**
     * Group 1 captures everything after the INPFIL keyword; checkIfSYSIPTasINPUT trims it before
     * comparing.
     */
    private static final Pattern INPFIL_PATTERN = Pattern.compile("^\\s*INPFIL\\s+(.*?)$");
    /**
     * main sets this to true; it is cleared only briefly so that the SYSIPT data records are not
     * echoed to the log.
     */
    private static boolean debug = false;

    /**
     * Returns the value after "keyword=": the card must split into exactly two parts on that text.
     * The first comma-delimited piece is kept, then every parenthesis and single quote in it is
     * removed. Example: "//   DSN=SYSIPT.txt, " with DSN gives "SYSIPT.txt, ", then "SYSIPT.txt".
     * A card without the keyword, or ending right after "=", yields null because split drops
     * trailing empty strings.
     */
    private static String tokenize(String aCard, String keyword) {
        String[] splits = null;
        String token = null;
        splits = aCard.split(keyword+"=");
        if (splits.length == 2) {
            String[] commaSeparated = splits[1].split(",");
            if (commaSeparated.length == 0) {
                String[] blankSeparated = splits[1].split(" ");
                if (blankSeparated.length == 0) {
                    // neither spaces nor commas
                    token = splits[1];
                } else token = blankSeparated[0];
            } else token = commaSeparated[0];
        }
        // The replacements remove these characters anywhere in the token, not only at its ends, so
        // "(A.B)" becomes "A.B".
        if (token != null) {
            // wrapped by parentheses?
            token = token.replace("(","");
            token = token.replace(")","");
            // wrapped by single quotes?
            token = token.replace("'","");
        }
        return token;
    }

    /**
     * Read from ebp.properties; used for the comparator and for decoding records during OUTREC
     * rewriting.
     */
    private static Charset charset;
    private static SortUtils sortUtils;
    /**
     * Both lists are filled by getInputOutputFiles from the entries in mapfile.dat.
     */
    private static List<File> inputFiles;
    private static List<File> outputFiles;
    private static List<UtilsParser.SortFieldSpec> sortFieldSpecs;
    /**
     * Fixed record size the sorter's serializer uses for every input record.
     */
    private static int recordLength;
    /**
     * Per-OUTFIL data: this list, parsedOutRecFields and the isInclude and containsOutRec lists in
     * main share one index, filled from the last OUTFIL block to the first.
     */
    private static List<List<IncludeCondition>> includeConditions;
    private static List<List<String>> parsedOutRecFields;
    /**
     * The common fields come from the SYSIN lines before the first "OUTFIL FILES=" line and apply
     * to every output file.
     */
    private static List<String> commonParsedInRecFields;
    private static List<String> commonParsedSumFields;
    private static List<IncludeCondition> commonIncludeConditions;
    private static List<String> commonParsedOutRecFields;
    private static final SORTSysInParser sortSysInParser = new SORTSysInParser();

    /**
     * Application entry point
     * @param argv command line arguments
     */
    public static void main(String[] argv) {
        // A non-empty result is treated as the error message and thrown, so nothing else runs
        // without a license.
        final String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-srt-rts", 1, false);
        if (licenseCheckResult.compareTo("") != 0) {
            // no valid license found
            throw new RuntimeException(licenseCheckResult);
        }

        Utils.parseArgs(argv);
        // The charset must exist before SortUtils is built, because the constructor receives it.
        charset = getFileToSortCharset();
        sortUtils = new SortUtils(charset);

        // debug logging is always enabled
        debug = true;
        Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);

        Utils.welcome(name);

        // Initialize return code to success until we detect otherwise
        utilRC = 0;

        // SORT.JCL -> sort.jcl
        String[] jclCards = null;
        // A missing DD map sets code 8. The sort only runs while utilRC stays 0, and the map file
        // is written only when both the cards and the DD map exist.
        HashMap<String, String> dds = Utils.getDDNames();

        if (dds == null) {
            Utils.log(false, "HCI259E");
            utilRC = 8;
        }

        jclCards = Utils.getJCLCards();
        if (jclCards == null) {
            Utils.log(false, "HCI250E", "SORT.JCL");
            utilRC = 16;
        }

        try {
            // The SYSIPT check must come before filterUnsupportedSortOptions, because that filter
            // deletes INPFIL lines entirely.
            List<String> fileData = readFileData(new File("sort.jcl"));
            boolean sysiptAsInput = checkIfSYSIPTasINPUT(fileData);
            fileData = filterUnsupportedSortOptions(fileData);
            fileData = filterUnsupportedDDNames(fileData);
            fileData = removeIncludeStatements(fileData);
            // SYSIN control statements arrive on standard input.
            List<String> sysinfileData = readSysinData();
            // With INPFIL SYSIPT, the stdin text after the END line is the data to sort. It is
            // written to sysipt.txt, mapped as SORTIN, given its own SORTIN DD in the JCL, and
            // SYSIN is cut back to the lines up to END.
            if (sysiptAsInput) {
                List<String> sysipTData = getSYSIPTdata(sysinfileData);
                boolean tmpdebug = debug;
                debug = false;
                storeToFile(sysipTData, new File("sysipt.txt"));
                debug = tmpdebug;
                dds.put("SORTIN", "sysipt.txt");
                fileData = addSYSIPTSortinDD(fileData);
                sysinfileData = getSortOptionsLines(sysinfileData);
            }
            // Filtering runs after the split, so the options filter only touches control
            // statements and never SYSIPT data records.
            sysinfileData = filterUnsupportedSortOptions(sysinfileData);
            storeToFile(sysinfileData, new File("sysin.dat"));
            // The original sort.jcl is replaced by the filtered card list.
            new File("sort.jcl").delete();
            storeToFile(fileData, new File("sort.jcl"));

            if (jclCards != null && dds != null) {
                createMapFile(new File("mapfile.dat"), jclCards, dds);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Utils.log(false, "HCI258E");
            utilRC = 16;
        }

        // Filled only when SYSIN has more than one OUTFIL block; these lists share indices with
        // includeConditions and parsedOutRecFields.
        List<Boolean> isInclude = new ArrayList<>();
        List<Boolean> containsOutRec = new ArrayList<>();
        includeConditions = new ArrayList<>();
        parsedOutRecFields = new ArrayList<>();

        // Common statements default to include semantics and no summing; OMIT and SUM switch
        // these.
        boolean isCommonInclude = true;
        boolean isCommonSum = false;

        if (utilRC == 0) {
            try {
                inputFiles = new ArrayList<>();
                outputFiles = new ArrayList<>();
                
                File sysIn = new File("sysin.dat");
                List<String> sysInRead = readFileData(sysIn);

                List<List<String>> dividedByOutFilSysIn = getOutFilDivisionSysIn(sysInRead);
                // support for fields without any condition to follow the fields section
                if (dividedByOutFilSysIn.isEmpty()) {
                    dividedByOutFilSysIn.add(sysInRead);
                }

                sortSysInParser.getInputOutputFiles(readFileData(new File("mapfile.dat")), inputFiles, outputFiles);            
                recordLength = sortSysInParser.getRecordLength(readFileData(sysIn));
                sortFieldSpecs = sortUtils.getSortFieldSpecs(sortSysInParser.getSortExpressions(sysInRead));

                // The lines before the first "OUTFIL FILES=" line, or all lines if there is none.
                List<String> commonSysInRead = getCommonSysInRead(sysInRead);
                
                commonIncludeConditions = sortSysInParser.parseIncludeCondition(commonSysInRead);
                // isConditionFound matches substrings on any line, so a non-null condition list
                // plus an OMIT keyword anywhere in these lines turns the conditions into
                // exclusions.
                if (commonIncludeConditions != null && isConditionFound(commonSysInRead, "OMIT")) {
                    isCommonInclude = false;
                }
                if (isConditionFound(commonSysInRead, "OUTREC")) {
                    commonParsedOutRecFields = sortSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
                }
                if (isConditionFound(commonSysInRead, "INREC")){
                    commonParsedInRecFields = sortSysInParser.getFieldsFor(commonSysInRead, "INREC");
                }
                if (isConditionFound(commonSysInRead, "SUM")){
                    isCommonSum = true;
                    commonParsedSumFields = sortSysInParser.getFieldsFor(commonSysInRead, "SUM");
                }

                // Blocks are walked from last to first, so index 0 of the four per-OUTFIL lists
                // describes the last OUTFIL block; invokeBigSorter pairs index i with
                // outputFiles.get(i).
                if (dividedByOutFilSysIn.size() > 1) {
                    for (int i = dividedByOutFilSysIn.size() - 1; i >= 0; i--) {
                        List<String> outFilSysIn = dividedByOutFilSysIn.get(i);
                        boolean isIncludeCurrent = true;
                        boolean containsOutRecCurrent = false;
                        List<IncludeCondition> includeCondition = sortSysInParser.parseIncludeCondition(outFilSysIn);
                        if (includeCondition != null && isConditionFound(outFilSysIn, "OMIT")) {
                            isIncludeCurrent = false;
                        }
                        includeConditions.add(includeCondition);
                        isInclude.add(isIncludeCurrent);
                        if (isConditionFound(outFilSysIn, "OUTREC")) {
                            containsOutRecCurrent = true;
                            List<String> parsedOutRecField = sortSysInParser.getFieldsFor(outFilSysIn, "OUTREC");
                            parsedOutRecFields.add(parsedOutRecField);
                        } else {
                            // A null placeholder keeps parsedOutRecFields aligned with the other
                            // per-OUTFIL lists.
                            parsedOutRecFields.add(null);
                        }
                        containsOutRec.add(containsOutRecCurrent);
                    }
                }
            } catch (IOException e) {
                Utils.log(false,"HCI250E","MAPFILE");
                utilRC = 8;
            }

            // Sorting only starts when parsing and reading the map file set no error code.
            if (utilRC == 0) {
                try {
                    invokeBigSorter(isCommonInclude,isCommonSum,isInclude,containsOutRec);
                }
                catch (IOException e) {
                    Utils.log(false,"HCI250E", "OUTPUTFILE");
                    utilRC = 8;
                }
            }
        }

        // The run ends by logging the final code and exiting with it as the process status.
        Utils.log(false, "HCI257I", name, utilRC);
        Utils.goodBye(name, utilRC);

        System.exit(utilRC);
    }

    /**
     * Stops at the first line containing "OUTFIL FILES="; that line and everything after it are
     * excluded.
     */
    private static List<String> getCommonSysInRead(List<String> sysInRead) {
        List<String> lines = new ArrayList<>();
        for (String line : sysInRead) {
            if (line.contains("OUTFIL FILES=")) {
                break;
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    // Getting datasets codepage for Sort
    public static Charset getFileToSortCharset() {
        // The ebppropdir environment variable takes precedence; EBP.getHome() supplies the
        // directory only when the variable is unset.
        String ebpPropDir = System.getenv("ebppropdir");

        if (ebpPropDir == null) {
            // Env var not set. Get path using api
            ebpPropDir = EBP.getHome();
        }

        String propertiesFileName = ebpPropDir + File.separator + "ebp.properties";
        Properties properties = new Properties();
        
        try (InputStream inputStream = new FileInputStream(propertiesFileName)) {
            properties.load(inputStream);
        } catch (IOException e) {
            Utils.log(false, "HCI250E", "ebp.properties");
            return StandardCharsets.ISO_8859_1;  // defaulting to latin1 
        }

        String charsetName = properties.getProperty("ebp.fileforsort.charset");
        // A missing or empty ebp.fileforsort.charset property also means ISO-8859-1; an unknown
        // name makes Charset.forName throw.
        if (charsetName == null || charsetName.isEmpty()) {
            return StandardCharsets.ISO_8859_1;
        }
        return Charset.forName(charsetName);
    }

    /**
     * Builds one list per "OUTFIL FILES=" line. Example: "  OUTFIL
     * FILES=1,INCLUDE=(1,3,CH,EQ,C'ABC')" starts a block with " INCLUDE=(1,3,CH,EQ,C'ABC')". The
     * following lines with INCLUDE, OMIT, INREC, OUTREC or SUM are appended until a line lacks
     * these keywords or contains OUTFIL.
     */
    private static List<List<String>> getOutFilDivisionSysIn(List<String> sysInRead) {
        List<List<String>> outFilDivision = new ArrayList<>();
        for (int i = 0; i < sysInRead.size(); i++) {
            if (sysInRead.get(i).contains("OUTFIL FILES=")) {
                List<String> outFilLines = new ArrayList<>();

                String outFilLine = sysInRead.get(i).substring(sysInRead.get(i).indexOf(',') + 1);
                // Without a comma, indexOf is -1 and substring(0) would be the whole line, so that
                // text is not added.
                if (sysInRead.get(i).indexOf(',') != -1) {
                    if (!outFilLine.isEmpty()) {
                        outFilLines.add(" " + outFilLine);
                    }
                }

                i++; // Move to the next line after "OUTFIL FILES="

                while (i < sysInRead.size() && !sysInRead.get(i).contains("OUTFIL")) {
                    if (sysInRead.get(i).contains("INCLUDE") || sysInRead.get(i).contains("OMIT")
                            || sysInRead.get(i).contains("INREC") || sysInRead.get(i).contains("OUTREC")
                            || sysInRead.get(i).contains("SUM")) {

                        outFilLines.add(sysInRead.get(i));
                        i++;
                    } else {
                        break;
                    }
                }

                outFilDivision.add(outFilLines);
                // Steps back one line so that the outer loop's increment lands on the line that
                // ended the block, letting a following OUTFIL line start the next block.
                i--;
            }
        }
        return outFilDivision;
    }

    private static void invokeBigSorter(boolean isCommonInclude, boolean isCommonSum, List<Boolean> isInclude, List<Boolean> containsOutRec) throws IOException {
        // One-element arrays act as mutable holders that the lambdas may capture and
        // manipulateRecord can write a new length into; both start at the SYSIN record length.
        int[] inRecLength = new int[1];
        int[] outRecLength = new int[1];

        inRecLength[0] = recordLength;
        outRecLength[0] = recordLength;

        // For every output file the complete input set is sorted again. Common INCLUDE/OMIT
        // filters the records, common INREC reshapes them, and the result is written to that file,
        // so all outputs start with the same commonly processed records.
        for (int i = 0; i < outputFiles.size(); i++) {
            Sorter.serializer(Serializer.fixedSizeRecord(recordLength)).comparator(new HSortComparator(sortFieldSpecs, charset))
            .input(inputFiles)
            .filter(record -> {
                return sortUtils.isConditionApplied(record, commonIncludeConditions, isCommonInclude);
            })
            .map(record ->{
                return sortUtils.manipulateRecord(record, commonParsedInRecFields, inRecLength);})
            .output(outputFiles.get(i)).sort();

            // SUM reads the sorted file back, merges records using the post-INREC length and the
            // sort keys, and overwrites the file with the merged records.
            if(isCommonSum){
                List<byte[]> summedRecords = sortUtils.getSummedRecords(outputFiles.get(i), inRecLength, commonParsedSumFields, sortFieldSpecs);
                copyToOutputFile(summedRecords, outputFiles.get(i));
            }

            // Common OUTREC rewrites the file in place, reading records of the post-INREC length
            // and storing the new length in outRecLength.
            if(commonParsedOutRecFields!= null && !commonParsedOutRecFields.isEmpty()){
                manipulateOutputFileWithOUTRECFields(outputFiles.get(i), commonParsedOutRecFields, inRecLength[0],outRecLength);
            }
        }

        // The second pass reads records of the post-INREC length, or of the post-OUTREC length
        // when a common OUTREC exists.
        int length = inRecLength[0];
        
        if (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) {
            length = outRecLength[0];
        }
        // The per-OUTFIL pass runs only with several output files and per-OUTFIL blocks. Each file
        // is sorted again with its own condition and include/omit flag, the output replacing the
        // file, then reshaped by its own OUTREC if it has one.
        if(outputFiles.size()> 1 && !includeConditions.isEmpty()){
            for (int i = 0; i < outputFiles.size(); i++) {
                // The lambda needs an effectively final copy of the loop index.
                int currentOutputFileIndex = i;
                Sorter.serializer(Serializer.fixedSizeRecord(length)).comparator(new HSortComparator(sortFieldSpecs, charset))
                .input(new File[]{outputFiles.get(currentOutputFileIndex)})
                .filter(record -> {
                return sortUtils.isConditionApplied(record, includeConditions.get(currentOutputFileIndex), isInclude.get(currentOutputFileIndex));
                })
                .output(outputFiles.get(currentOutputFileIndex)).sort();
                
                if (containsOutRec.get(currentOutputFileIndex)) {
                    manipulateOutputFileWithOUTRECFields(outputFiles.get(currentOutputFileIndex), parsedOutRecFields.get(currentOutputFileIndex), length, outRecLength);
                }
            }
        }

    }

    /**
     * Reads the file in chunks of oldRecordLength bytes, decodes and re-encodes each with the sort
     * charset, and applies the OUTREC fields. All results are kept in memory because the input
     * stream is closed before copyToOutputFile truncates and rewrites the same file.
     */
    private static void manipulateOutputFileWithOUTRECFields(File outputFile, List<String> parsedOutRecFields, int oldRecordLength,int[] newRecordLength) throws IOException {
        List<byte[]> outRecResult = new ArrayList<>();
        
        try (InputStream inputStream = new FileInputStream(outputFile)) {            
            byte[] currentRecord = new byte[oldRecordLength];
            while (inputStream.read(currentRecord) != -1) {
                String record = new String(currentRecord, charset);
                byte[] newRecord = sortUtils.manipulateRecord(record.getBytes(charset), parsedOutRecFields, newRecordLength);
                outRecResult.add(newRecord);
            }
        }
        
        copyToOutputFile(outRecResult, outputFile);
    }

    /**
     * Opening the stream truncates the file; records are written back to back with no separators,
     * as fixed-length records.
     */
    private static void copyToOutputFile(List<byte[]> result, File output) throws IOException{
        try (OutputStream outputStream = new FileOutputStream(output)) {
            for (byte[] record : result) {
                outputStream.write(record);
            }
            outputStream.flush();
        }
    }

    /**
     * Case-sensitive substring test over all lines; e.g. "SUM" is found in any line that contains
     * those letters anywhere.
     */
    private static boolean isConditionFound(List<String> sysInRead, String condition) {
        for (String line : sysInRead) {
            if (line.contains(condition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes key=value lines: first SYSIN_DSN=sysin.dat, then for each DD other than SORTLIB a
     * _DSN entry plus either _RECFM=LN or the LRECL, BLKSIZE and RECFM entries. Attributes are
     * loaded from the DD's path and overridden by DSN, LRECL, BLKSIZE and RECFM on the DD's JCL
     * cards. HashMap iteration gives the DD entries no fixed order.
     */
    private static void createMapFile(File mapFile, String[] jclCards, HashMap<String, String> dds) throws IOException {
        try (PrintStream ps = new PrintStream(mapFile)) {
            ps.println("SYSIN_DSN=sysin.dat");
            if (debug)
                Utils.log(false, "HCI001I", "MAP FILE  : SYSIN_DSN=sysin.dat");
           
            Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> pairs = iter.next(); 
                String ddName = pairs.getKey();
                String path = pairs.getValue();
                
                if (getBlacklistedDDS().contains(ddName))
                    continue;

                // path should be the actual file to open
                // remove a known protocol prefix if present
                if (ddName.toLowerCase().startsWith("sortin")) {
                    // The prefix is stripped only when the text up to and including the first
                    // colon is a listed protocol: "MF:/data/in.dat" becomes "/data/in.dat", while
                    // "C:\x" is kept because "C:" is not listed.
                    int idx = path.indexOf(':');
                    if (idx != -1) {
                        String prot = path.substring(0, idx+1);
                        ArrayList<String> protValues = new ArrayList<String>(Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:","EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
                        if (protValues.contains(prot))
                            path = path.substring(idx+1);
                    }
                }
                if (ddName.toLowerCase().startsWith("sortout") || ddName.toLowerCase().startsWith("sortof")) {
                    int idx = path.indexOf(':');
                    if (idx != -1) {
                        String prot = path.substring(0, idx+1);
                        ArrayList<String> protValues = new ArrayList<String>(Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:","EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
                        if (protValues.contains(prot))
                            path = path.substring(idx+1);
                    }
                }

                DCB dcb = new DCB();
                DCB overrideDcb = new DCB();
                // datasetNamePath contains full path to load real DCB target file
                dcb.setDatasetNamePath(path);
                dcb.loadDCB(false);

                // Existing output files are deleted before sorting. This test is case-sensitive,
                // so only a DD named exactly "sortout", or starting with lowercase "sortof",
                // matches here.
                if (ddName.equals("sortout") || ddName.startsWith("sortof")) {
                    File f = new File(path);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                
                // The scan starts at the card beginning with "//" plus the upper-case DD name and
                // a blank. It continues only through cards beginning with "// ", and the first
                // other card ends it.
                boolean lookAtIt = false;
                boolean skipCard = false;
                boolean dcbChanged = false;
                for (String aCard : jclCards) {
                    skipCard = false;
                    if (aCard.startsWith("//"+ddName.toUpperCase()+" ")) {
                        lookAtIt = true;
                    }
                    else {
                        if (lookAtIt) {
                            if (!aCard.startsWith("// "))
                                skipCard = true;
                        }
                    }
                    if (skipCard)
                        break;
                    
                    String token = null;
                    if (lookAtIt) 
                        token = tokenize(aCard, "DSN");
                     // A DSN containing "&" is replaced by the last component of the resolved
                     // path, e.g. "/work/tmp/T1" gives "T1".
                     if (token != null) {
                        if (token.contains("&")) {
                            // check for &&TEMP
                            String [] splitPath = path.split("\\"+File.separator);
                            if (splitPath.length > 0)
                                token = splitPath[splitPath.length-1];
                        }
                        // Setting the dataset name and reloading lets the named dataset's stored
                        // attributes replace those loaded from the path.
                        dcb.setDatasetName(token);
                        dcb.loadDCB(false);
                    }

                    if (lookAtIt) {
                        token = tokenize(aCard, "LRECL");
                        if (token != null) {
                            // A non-numeric LRECL is ignored and leaves the loaded value
                            // unchanged.
                            try {
                                overrideDcb.setLrecl(Integer.parseInt(token));
                                dcbChanged = true;
                            }
                            catch (NumberFormatException nfe) {
                                // ignore
                            }
                        }

                        token = tokenize(aCard, "BLKSIZE");
                        if (token != null) {
                            try {
                                overrideDcb.setBlksize(Integer.parseInt(token));
                                dcbChanged = true;
                            }
                            catch (NumberFormatException nfe) {
                                // ignore
                            }
                        }

                        token = tokenize(aCard, "RECFM");
                        if (token != null) {
                            // LSEQ or LN first selects line-sequential orientation. If
                            // setRecordFormat then accepts the token, the orientation becomes
                            // NONINDEXED; only when it throws does LINESEQUENTIAL remain.
                            if ("LSEQ".equals(token) || "LN".equals(token)) {
                                overrideDcb.setOrientation(DCB.Orientation.LINESEQUENTIAL);
                                dcbChanged = true;
                            }
                              try {
                                overrideDcb.setRecordFormat(token);
                                overrideDcb.setOrientation(DCB.Orientation.NONINDEXED);
                                dcbChanged = true;
                            }
                            catch (DCB.InvalidDCBException iex) {
                                // we don't have a record format override - continue - leaving it unaltered
                            }
                        }
                    }
                }
                // if a DSN was located, write the map entries and
                // save the DCB when an override was applied
                if (dcb.getDatasetName() != null) {
                    // Overrides from the cards are merged in, and entries are written only when a
                    // dataset name was resolved.
                    dcb.merge(overrideDcb);
                    
                    String ddUC = ddName.toUpperCase();
                    ps.println(ddUC + "_DSN=" + path);
                    if (debug)
                        Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_DSN=" + path);
                    
                    // A line-sequential dataset gets only RECFM=LN, with no LRECL or BLKSIZE
                    // entries.
                    if (dcb.getOrientation() != null && dcb.getOrientation() == DCB.Orientation.LINESEQUENTIAL) {
                        ps.println(ddUC + "_RECFM=LN");
                        if (debug) 
                            Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_RECFM=LN");
                    }
                    else {
                        if (dcb.getLrecl() != null) {
                            ps.println(ddUC + "_LRECL=" + dcb.getLrecl());
                            if (debug) 
                                Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_LRECL=" + dcb.getLrecl());
                        }
                        if (dcb.getBlksize() != null) {
                            ps.println(ddUC + "_BLKSIZE=" + dcb.getBlksize());
                            if (debug)
                                Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_BLKSIZE=" + dcb.getBlksize());
                        }
                        if (dcb.getRecordFormat() != null) {
                            String prot = dcb.toString(dcb.getRecordFormat());
                            if (ddUC.startsWith("SORTIN") || ddUC.startsWith("SORTOUT") || ddUC.startsWith("SORTOF")) {
                                if (dcb.getProtocol() != null && !dcb.getProtocol().isEmpty()) {
                                    // An IBMV or IBMVB protocol on a SORTIN, SORTOUT or SORTOF DD
                                    // is written as record format MV.
                                    if (dcb.hasProtocol(DCB.Protocol.IBMV) || dcb.hasProtocol(DCB.Protocol.IBMVB)) {
                                        prot = "MV";
                                    }
                                }
                            }
                            ps.println(ddUC + "_RECFM=" + prot);
                            if (debug) 
                                Utils.log(false, "HCI001I", "MAP FILE  : " + ddUC + "_RECFM=" + dcb.toString(dcb.getRecordFormat()));
                        }
                    }
                    // The DCB is saved only when a card overrode an attribute. A GDG also saves a
                    // DCB named after the path's last component, merged with this one. Otherwise
                    // the DCB is only unlocked.
                    if (dcbChanged) {
                        dcb.saveDCB();
                        if (dcb.isOrganization(DCB.Organization.GDG)) {
                            String dsNamePath = dcb.getDatasetNamePath();
                            DCB gdgDCB = new DCB(dsNamePath.substring(dsNamePath.lastIndexOf(File.separator)+1), dsNamePath, false);
                            gdgDCB.mergeGDG(dcb);
                            gdgDCB.saveDCB();
                        }
                        dcbChanged = false;
                    }
                    else
                        dcb.unlockDCB();
                }
            }
        }
    }

    private static List<String> readSysinData() throws IOException {
        List<String> result = new ArrayList<>();
        
        // Reads stdin to end of input; closing the reader also closes System.in, so this can run
        // only once per process.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) { // stdin
            String line = null;
            while ((line = br.readLine()) != null) {
                result.add(line);
            }
        }
        
        return result;
    }

    private static List<String> readFileData(File input) throws IOException {
        List<String> result = new ArrayList<>();
        
        // FileReader decodes with the platform default charset, not the sort charset; returned
        // lines have no terminators.
        try (BufferedReader br = new BufferedReader(new FileReader(input))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                result.add(line);
            }
        }
        
        return result;
    }

    /**
     * JCL cards starting with "//" pass unchanged; other lines are filtered, and a null result
     * drops the line.
     */
    private static List<String> filterUnsupportedSortOptions(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());

        for (String line : lines) {
            if (!line.startsWith("//")) {
                line = filterUnsupportedSortOptions(line);
            }
            if (line != null) {
                result.add(line);
            }
        }

        return result;
    }

    private static void storeToFile(List<String> lines, File outFile) throws IOException {
        // Every line is logged while debug is on, except for sort.jcl, whose lines are not echoed.
        boolean usefulLog = !outFile.getName().equals("sort.jcl");
        
        try (PrintWriter pw = new PrintWriter(new FileOutputStream(outFile))) {
            for (String line : lines) {
                if (debug && usefulLog)
                    Utils.log(false, "HCI001I", outFile.getName()+": "+line);
                // Overwrites the file and ends each line with the platform line separator.
                pw.write(line + System.lineSeparator());
            }
        }
    }

    private static List<String> removeIncludeStatements(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());

        for (String line : lines) {
            // Lines starting with "+INC" are dropped from the JCL.
            if (!line.startsWith("+INC")) {
                result.add(line);
            }
        }

        return result;
    }

    private static List<String> filterUnsupportedDDNames(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        boolean skipLine = false;

        for (String line : lines) {
            Matcher DDNameMatcher = DDName.matcher(line);
            if(DDNameMatcher.find()){
                // skipLine is recomputed only on DD statement cards. Continuation cards after
                // "//SORTWK01 DD ..." are therefore also dropped, up to the next DD card.
                skipLine = line.startsWith("//SORTLIB") || line.startsWith("//SORTWRK") || line.startsWith("//SORTWK");
            }
            if (skipLine)
                continue;
            result.add(line);
        }

        return result;
    }

    private static boolean checkIfSYSIPTasINPUT(List<String> lines) {
        for (String line : lines) {
            Matcher inpfilMatcher = INPFIL_PATTERN.matcher(line);
            // Example: "  INPFIL SYSIPT " yields "SYSIPT " in group 1; after trimming it matches
            // regardless of case, while the INPFIL keyword itself must be upper case.
            if (inpfilMatcher.matches()) {
                String inpfilArgument = inpfilMatcher.group(1).trim();
                if ("SYSIPT".equalsIgnoreCase(inpfilArgument))
                    return true;
            }
        }
        return false;
    }

    /**
     * Inserts three cards after the first card at indices 1 to 3, changing and returning the same
     * list; the list must hold at least one card.
     */
    private static List<String> addSYSIPTSortinDD(List<String> lines) {
        String line1 = "//SORTIN  DD DISP=(SHR,KEEP,KEEP),";
        String line2 = "//   DSN=SYSIPT.txt, ";
        String line3 = "//   DCB=(RECFM=F,LRECL=80) ";
        lines.add(1, line1);
        lines.add(2, line2);
        lines.add(3, line3);
        return lines;
    }

    /**
     * Keeps lines up to and including the first line that trims to END in any case, or every line
     * if there is none.
     */
    private static List<String> getSortOptionsLines(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());

        for (String line : lines) {
            result.add(line);
            if ("END".equalsIgnoreCase(line.trim())) { 
                break;
            }
        }

        return result;
    }

    /**
     * Keeps only the lines after the first END line, so it returns nothing when END is absent;
     * this complements getSortOptionsLines.
     */
    private static List<String> getSYSIPTdata(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        boolean skip = true;

        for (String line : lines) {
            if (!skip) {
                result.add(line);
            }
            if ("END".equalsIgnoreCase(line.trim())) { 
                skip = false;
            }
        }

        return result;
    }

    private static List<String> getBlacklistedDDS() {
        // Both spellings are listed because contains compares the DD map key case-sensitively.
        return Arrays.asList("SORTLIB", "sortlib");
    }

    /**
     * Patterns are applied in order. When a pattern has a "remove" group, only that part is cut;
     * otherwise the whole match is removed. Example: "  OUTFIL FILES=1,LRECL=80" loses "LRECL=80",
     * and the trailing-comma pattern then gives "  OUTFIL FILES=1".
     */
    private static final Pattern[] inputPatternsToIgnore = {
        Pattern.compile("^\\s*OPTION PRINT.*?$"), // any mention of OPTION PRINT
        Pattern.compile(",?\\s*WORK=.*?$"),  // any mention of WORK parameter

        Pattern.compile("^\\s*INPFIL .*?$"),   // INPFIL is not supported at all
        Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),     // MERGE/SORT contains ORDER=xxx

        // unsupported parameters for OUTFIL
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)"),
        // when an OUTFIL parameter is removed, we may leave a trailing comma at the end of the line
        // the following pattern accounts for this and removes it if this happens
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
        Pattern.compile("^\\s*OUTFIL\\s*$")    // OUTFIL possibly all by itself
    };

    /**
     * Keeps only the first 72 characters. After every removal the line is matched again from the
     * start with the same pattern, so all occurrences go. A line left blank returns null so the
     * caller drops it; e.g. "  INPFIL SYSIPT" is removed entirely.
     */
    protected static String filterUnsupportedSortOptions(String line) {
        if (line.length() > ACCEPTED_SYSIN_LINE_LENGTH)
            line = line.substring(0,ACCEPTED_SYSIN_LINE_LENGTH);
        for (Pattern p: inputPatternsToIgnore) {
            Matcher m = p.matcher(line);
            while (m.find()) {
                String removeGroup = null;
                // Patterns without a "remove" group make group("remove") throw
                // IllegalArgumentException, which leaves removeGroup null and removes the whole
                // match.
                try {removeGroup = m.group("remove");}
                catch (IllegalArgumentException iae) {}
                
                if (removeGroup != null && !"".equals(removeGroup))
                    line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
                else 
                    line = line.substring(0, m.start()) + line.substring(m.end(), line.length());
                
                if (line.trim().isEmpty()) {
                    return null;
                }
                m = p.matcher(line);
            }
        }
        return line;
    }
    /**
     * Maximum SYSIN line length kept; any characters beyond this column are discarded before the
     * patterns run.
     */
    private static final int ACCEPTED_SYSIN_LINE_LENGTH=72;
}
