package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTMessagingService;
import com.welbenex.pgm.sort.SORTSysInParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HSORT {

	public final static String name = "HSORT";

	private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;
	
	private static long MAX_MEMORY_SIZE = 4000000000L; // ~4 GB

	private int utilRC = 0;

		// Record lengths of the input/output file
	private int recordLength; // the input record length of the file
	private int initialRecordLength; // the record length of the file before OUTREC is applied 
	private int outputRecordLength; // the record length of the file with OUTREC applied, otherwise same as recordLength
	private Charset charset; // charset of the system input, output and sysipt file

		// Number of records read/written
	private long recordsRead;
	private long recordsOutput;

	private boolean isCommonInclude;
	private boolean isCommonSum;

	private HashMap<String, String> dds; // all the dds name and dsn/path
	private List<File> inputFiles; // Input files
	private List<File> outputFiles; // Output files
	private List<String> sysIn; // Raw system input

	private List<Boolean> writeToVSAM; // should write to a vsam file system

	private List<UtilsParser.SortFieldSpec> sortFieldSpecs; // all the sort fields spec
	private List<FieldComparator> comparators;
	private List<List<IncludeCondition>> includeConditions; // list of List of include conditions per outfil condition
	private List<List<String>> parsedOutRecFields; // list of OUTREC fields
	private List<String> commonParsedInRecFields; // common INREC fields
	private List<String> commonParsedSumFields; // common SUM fields

	private List<IncludeCondition> commonIncludeConditions; // common INCLUDE/OMIT conditions
	private List<String> commonParsedOutRecFields; // common OUTREC fields
	private List<Boolean> isInclude; // whether an outfil division's condition is an INCLUDE (true) or an OMIT (false)
	private List<Boolean> containsOutRec; // whether an outfil division contains OUTREC condition or not
	private List<DCB> outDCBs;

	private List<HashMap<String, CollationKey>> collationKeys; // The collation keys for each field

	private Utils.Disp disposition; // disposition of the SORTOUT dds
	
	public HSORT(Charset charset, HashMap<String, String> dds, List<String> sysIn) {
		this.charset = charset;
		this.dds = dds;
		this.sysIn = sysIn;
		
		SORTMessagingService.printCharset(charset);
		SORTMessagingService.printCommands(sysIn);
	}

	/**
	 * Collects SORTIN/SORTOUT files and output DCBs. It exits with RC 8 when there is no input or
	 * no SORTOUT path, and adds SYSIPT data from the control statements as a temporary input file.
	 */
	public HSORT setUpParametersForSort() throws IOException {
		// Add the input files from the DD in HashMap with key starting with "SORTIN" to the files
		inputFiles = new ArrayList<File>();
		outputFiles = new ArrayList<File>();

		SortUtils.getInputOutputFiles(dds, inputFiles, outputFiles);

		boolean isSYSIPTasINPUT = SortUtils.checkIfSYSIPTasINPUT(this.sysIn);

		if (isSYSIPTasINPUT) { // Get the PATH of SYSIPTDD, get the file, put it into our inputfiles
			List<String> sysiptData = SortUtils.getSYSIPTdata(sysIn);
			File sysiptTemp = new File("sysipt.txt");
			sysiptTemp.deleteOnExit();
			int recordLength = SORTSysInParser.getRecordLength(sysIn);
			// With a declared record length the SYSIPT data is written as fixed-length records;
			// otherwise it is written as text in the job charset.
			if (recordLength != 0) SortUtils.storeToFixedFile(sysiptData, recordLength, sysiptTemp);
			else SortUtils.writeToFile(sysiptData, sysiptTemp, charset);
			inputFiles.add(sysiptTemp);
		}
		else if (inputFiles.isEmpty()) {
			// Fail if there are no DSNs that start with SORTIN
			utilRC = 8;
			Utils.log(true, "HCI001E", new Object[] { "Error: No DSN path specified for SORTIN." });
			System.exit(utilRC);
		}

		SORTMessagingService.printInputOutput(inputFiles, outputFiles);
		
		List<String> DSNPath = getInputOutputDSNs(dds, "sortout");

		if (DSNPath.isEmpty()) {
			utilRC = 8;
			Utils.log(true, "HCI001E", new Object[] { "Error: No DSN path specified." });
			System.exit(utilRC);
		}
		else {
			this.outDCBs = SortUtils.getInOutDCBs(DSNPath);
		}

		this.writeToVSAM = SortUtils.shouldWriteToVSAM(this.outDCBs);

		this.disposition = Utils.getDisp("sortout");
		
		SORTMessagingService.printWritingToVSAM(this.writeToVSAM.get(0));
		
		if (this.isAnyVSAM()) {
			SORTMessagingService.printDisposition(this.disposition);
		}
		
		return this;
	}

	public HSORT parseSysIn() {
		SORTMessagingService.printToSystemErr("Start parsing system input...");

		this.isInclude = new ArrayList<Boolean>();
		this.containsOutRec = new ArrayList<Boolean>();
		this.includeConditions = new ArrayList<List<IncludeCondition>>();
		this.parsedOutRecFields = new ArrayList<List<String>>();

		this.isCommonInclude = true;
		this.isCommonSum = false;

		try {

			// divide sys input into multiple by string with OUTFIL FILES=x, when found, construe as currentOutfil
			// if more than 1 (means there are OUTFIL FILES conditions), loop in reverse order
			// Get the INCLUDE/OMIT condition for each outfil condition, else null
			List<List<String>> dividedByOutFilSysIn = getOutFilDivisionSysIn(this.sysIn);

			// Without OUTFIL divisions the whole input counts as a single division. The
			// per-division lists are only filled when there is more than one division, so the
			// single-division case uses the common fields alone.
			if (dividedByOutFilSysIn.isEmpty()) dividedByOutFilSysIn.add(this.sysIn);

			this.recordLength = SORTSysInParser.getRecordLength(this.sysIn);
			this.initialRecordLength = this.recordLength;
			this.outputRecordLength = this.recordLength; // Assume by default they are the same

			// The list of sort fields along with their parameters
			this.sortFieldSpecs = SortUtils.getSortFieldSpecs(SORTSysInParser.getSortExpressions(this.sysIn));

			// The comparators used to sort each record
			this.comparators = SortUtils.getSortFieldComparators(sortFieldSpecs, this.charset);

			List<String> commonSysInRead = getCommonSysInRead(this.sysIn);

			// Parse common system input part with the include/omit condition first
			this.commonIncludeConditions = SORTSysInParser.parseIncludeCondition(commonSysInRead);

			// If there is an OMIT condition, set isInclude to false
			if (commonIncludeConditions != null && SortUtils.isConditionFound(commonSysInRead, "OMIT")) {
				this.isCommonInclude = false;
			}

			if (SortUtils.isConditionFound(commonSysInRead, "OUTREC")) {
				this.commonParsedOutRecFields = SORTSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
			}

			if (SortUtils.isConditionFound(commonSysInRead, "INREC")) {
				this.commonParsedInRecFields = SORTSysInParser.getFieldsFor(commonSysInRead, "INREC");
			}

			if (SortUtils.isConditionFound(commonSysInRead, "SUM")) {
				this.isCommonSum = true;
				this.commonParsedSumFields = SORTSysInParser.getFieldsFor(commonSysInRead, "SUM");
			}

			if (dividedByOutFilSysIn.size() > 1) { // size > 1 means there are outfil divisions

				// Divisions are walked from last to first, so index 0 of includeConditions,
				// isInclude, parsedOutRecFields and containsOutRec holds the last OUTFIL division.
				// These lists are later indexed by output file position, so the output files are
				// expected to line up with that reversed order.
				for (int i = dividedByOutFilSysIn.size() - 1; i >=0; i--) {

					List<String> outFilSysIn = dividedByOutFilSysIn.get(i);

					boolean isIncludeCurrent = true;
					boolean containsOutRecCurrent = false;

					List<IncludeCondition> includeCondition = SORTSysInParser.parseIncludeCondition(outFilSysIn);

					// If there is an OMIT condition, set isIncludeCurrent to false
					if (includeCondition != null && SortUtils.isConditionFound(outFilSysIn, "OMIT")) {
						isIncludeCurrent = false;
					}

					// A null entry is kept instead of skipped so that all four per-division lists
					// stay the same length and keep the same index.
					this.includeConditions.add(includeCondition); // no includeconditions will be null
					this.isInclude.add(isIncludeCurrent);

					if (SortUtils.isConditionFound(outFilSysIn, "OUTREC")) {
						containsOutRecCurrent = true;
						List<String> parsedOutRecField = SORTSysInParser.getFieldsFor(outFilSysIn, "OUTREC");
						this.parsedOutRecFields.add(parsedOutRecField);
					}
					else {
						// The null keeps the index aligned; it is only read when containsOutRec at
						// the same index is true.
						this.parsedOutRecFields.add(null);
					}

					this.containsOutRec.add(containsOutRecCurrent);

				}

			}

		} catch (IllegalArgumentException iae) {
			Utils.log(true, "HCI001E", new Object[] { iae.getMessage() });
			SORTMessagingService.printToSystemErr("Error: " + iae.getMessage());
			utilRC = 8;
			System.exit(utilRC);
		}

		SORTMessagingService.printToSystemErr("Finished parsing system input");
		SORTMessagingService.printInputLength(this.recordLength);
		
		return this;
	}

	public HSORT invokeBigSorter() {
		try {
			SORTMessagingService.printToSystemErr("Start sorting...");


			// One-element arrays act as out-parameters: the helpers write the record length
			// produced by INREC or OUTREC into element 0.
			int[] inRecLength = new int[1];
			int[] outRecLength = new int[1];
			inRecLength[0] = outRecLength[0] = this.recordLength;

			for (int i = 0; i < outputFiles.size(); i++) {

				File outputFile = new File(SortUtils.removeVDBPart(outputFiles.get(i)));
				String filePath = outputFiles.get(i).getPath();
				if (filePath.startsWith("VDB")) outputFile.deleteOnExit();

				if (!sortFieldSpecs.isEmpty()) {
					inRecLength[0] = this.initialRecordLength;
					List<File> inputFilesAfterIncludeOmit = SortUtils.getInputFilesAfterIncludeOmit(inputFiles, this.initialRecordLength,
							commonIncludeConditions, isCommonInclude, this.charset);

					List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(inputFilesAfterIncludeOmit, inRecLength,
							commonParsedInRecFields, this.charset);

					// From this point recordLength is the post-INREC length. The next output file
					// runs INCLUDE/OMIT and INREC again on the raw input with the initial length.
					this.recordLength = inRecLength[0]; // update the record length after inrec

					long memoryNeeded = getFilesSummedSize(inputFilesAfterInrec);

					// The 1.5 factor leaves headroom over the raw file size. For example, 3 GB of
					// input needs 4.5 GB, which is above the ~4 GB default, so collation keys are
					// skipped and the comparator receives whatever collationKeys already holds,
					// possibly null.
					if ((memoryNeeded * 1.5) < MAX_MEMORY_SIZE) {
						/* getCollationKeys here on the input already filtered and manipulated by INCLUDE/OMIT and INREC */
						this.collationKeys = SortUtils.getCollationKeysForEachSortField(inputFilesAfterInrec,  this.recordLength, sortFieldSpecs,  this.charset);
					}
					else {
						SORTMessagingService.printToSystemErr("Not enough memory to use collation keys");
					}

					SORTMessagingService.printToSystemErr("Perform actual sort");
					
					Sorter
						.serializer(Serializer.fixedSizeRecord(this.recordLength))
						.comparator(new HSortComparator(sortFieldSpecs, comparators, this.charset, collationKeys))
						.input(inputFilesAfterInrec).output(outputFile).sort();
						
				}
				else { // No sort fields: input files are copied into output applying INREC and the includes/omits
					// In this method inRecLength always has length 1, so the copy applies the
					// common INREC fields; the single-file overload passes an empty array to skip
					// INREC.
					copyToOutputWithOperations(inputFiles, outputFile, this.recordLength, inRecLength, isCommonInclude, commonIncludeConditions);
				}

				if (this.isCommonSum) {
					SORTMessagingService.printToSystemErr("Perform SUM");
					
					// SUM reads back the file that was just sorted or copied and overwrites it in
					// place, so it runs on ordered, INREC-adjusted records.
					List<byte[]> summedRecords = SortUtils.getSummedRecords(
							outputFile, inRecLength, commonParsedSumFields,  this.sortFieldSpecs);
					copyToOutputFile(summedRecords, outputFile);
				}

				if (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) {
					// manipulate output file with the fields given in OUTREC part
					manipulateOutputFileWithOUTRECFields(outputFile, commonParsedOutRecFields, inRecLength[0], outRecLength);
				}

			}

			// The output length is taken after all output files are processed. It is the last
			// INREC length, replaced by the OUTREC length when common OUTREC fields exist.
			this.outputRecordLength = inRecLength[0]; // update the record length after inrec

			if (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) {
				this.outputRecordLength = outRecLength[0];
			}
			
			// With several outputs, every output file already holds the full common result. Each
			// file is then re-filtered and re-sorted in place using its own division's condition
			// and OUTREC, when OUTFIL divisions were parsed.
			if (outputFiles.size() > 1 && !includeConditions.isEmpty()) {

				for (int i = 0; i < outputFiles.size(); i++) {
					int currentOutputFileIndex = i;

					File outputFile = new File(SortUtils.removeVDBPart(outputFiles.get(currentOutputFileIndex)));
					
					String filePath = outputFiles.get(currentOutputFileIndex).getPath();
					if (filePath.startsWith("VDB")) outputFile.deleteOnExit();

					// The same 1.5 memory rule applies, measured on this output file alone.
					long memoryNeeded = outputFile.length();

					if ((memoryNeeded * 1.5) < MAX_MEMORY_SIZE) {
						/* getCollationKeys here on the current output file */
						this.collationKeys = SortUtils.getCollationKeysForEachSortField(outputFile,  this.outputRecordLength, sortFieldSpecs,  this.charset);
					}
					else {
						SORTMessagingService.printToSystemErr("Not enough memory to use collation keys");
					}
					
					if (!sortFieldSpecs.isEmpty()) {
						final int recLen = this.outputRecordLength;
						Sorter
							.serializer(Serializer.fixedSizeRecord(recLen))
							.comparator(new HSortComparator(sortFieldSpecs, comparators, this.charset, collationKeys))
							.input(new File[] { outputFile })
							.filter(
								record -> SortUtils.isConditionApplied(
									record,
									includeConditions.get(currentOutputFileIndex),
									isInclude.get(currentOutputFileIndex),
									this.charset
								)
							)
							.output(outputFile)
							.sort();
					}
					else {
						// The in-place copy passes an empty length array, so INREC is not applied
						// a second time; only this division's INCLUDE/OMIT is used.
						copyToOutputWithOperations(outputFile, this.outputRecordLength, isInclude.get(currentOutputFileIndex),
								includeConditions.get(currentOutputFileIndex));
					}

					// If any of the includes/omit contains an outrec, take the output file and do the manipulations here
					if (containsOutRec.get(currentOutputFileIndex)) {
						// manipulate output file with the fields given in OUTREC part
						manipulateOutputFileWithOUTRECFields(outputFile, parsedOutRecFields.get(currentOutputFileIndex), 
								this.outputRecordLength, outRecLength);
					}
				}

			}

		} catch (IOException| IllegalArgumentException e) {
			Utils.log(false, "HCI250E", new Object[] { e.getMessage() });
			SORTMessagingService.printToSystemErr("Error: " + e.getMessage());
			utilRC = 8;
			System.exit(utilRC);
		}

		SORTMessagingService.printToSystemErr("Finish sorting");

		return this;
	}

	public HSORT printStatistics() {
		if (!isAnyVSAM()) {
			SORTMessagingService.printToSystemErr("Printing statistics..");
			long recordsReadBytes = getFilesSummedSize(inputFiles);
			long recordsOutputBytes = getFilesSummedSize(outputFiles);

			// The test and the division both use initialRecordLength. This count
			// describes input records before INREC, and divides total bytes by record length; for
			// example, 8000 bytes at 80 bytes per record gives 100 records.
			recordsRead = (initialRecordLength > 0)?(recordsReadBytes / initialRecordLength):recordsReadBytes;
			recordsOutput = (outputRecordLength > 0)?(recordsOutputBytes / outputRecordLength):recordsOutputBytes;

			SortUtils.logStatistics(name, recordsReadBytes, recordsRead,
					recordsOutputBytes, recordsOutput, this.initialRecordLength,
					this.outputRecordLength);		
		}
		return this;
	}

	public HSORT writeToVSAMOnCondition() {

		try {
			long recordsReadBytes = getFilesSummedSize(inputFiles);
			// When the length is 0, the byte count is used as the record count.
			recordsRead = (initialRecordLength > 0)?(recordsReadBytes / initialRecordLength):recordsReadBytes;

			// The batch size defaults to 1 when the property is not set. A value that is not
			// numeric throws NumberFormatException, which the catch below does not handle.
			int batchSize = Optional.ofNullable(System.getProperty("sql.file.useBatchInsert.batchSize"))
					.map(Integer::new).orElse(1);
			SortUtils.writeOutputToVSAMFileOnCondition(
					this.outputFiles, this.outputRecordLength, this.outDCBs,
					this.writeToVSAM, this.disposition, this.recordsRead, 
					this.charset, batchSize);
		} catch (IOException | SQLException e) {
			Utils.log(false, "HCI250E", new Object[] { e.getMessage() });
			this.utilRC = 8;
			System.exit(utilRC);
		}

		return this;
	}

	public int writeToDCB() {
		SORTMessagingService.printToSystemErr("Writing to .dcb...");
		for (DCB dcb: this.outDCBs) {
			// Every output DCB is given the final output record length, including the OUTREC
			// length when it applies.
			dcb.setLrecl(this.outputRecordLength);
			dcb.saveDCB();
		}
		return this.utilRC;
	}

	public static void main(String[] argv) throws FileNotFoundException, IOException {
	
		int utilRC = 0;

		String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-srt-rts", 1, false);
		// Any non-empty result from the license check is treated as a failure message and ends the
		// run with RC 16.
		if (licenseCheckResult.compareTo("") != 0) {
			utilRC = 16;
			Utils.log(true, "HCI001E", new Object[] { licenseCheckResult });
			System.exit(utilRC);
		}
	
		Utils.parseArgs(argv);
	
		if (!Utils.loadUtilProperties("deploy", true)) {
			Utils.mergeUtilPropertiesWithSystem();
		}

		// getMax returns -1 when the heap limit is undefined; in that case the ~4 GB default is
		// kept.
		final long xmxValue = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
		
		if (xmxValue != -1) {
			MAX_MEMORY_SIZE = xmxValue;
		}
		
		Utils.log(true, "HCI001I", new Object[] { String.format("HSORT is using a maximum of %f GB of memory", 
				(double) MAX_MEMORY_SIZE / (1024 * 1024 * 1024)) });
		
		Charset charset = EBPConfig.getDefaultJobCharset();
		if (charset == null) {
			charset = StandardCharsets.UTF_8;
		}
	
		// Setup where stdout (with the enhanced log messages such as HCIxxxI) should go.
		Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
	
		Utils.welcome("HSORT");		
	
		// Read all the ddnames; only those starting with SORTIN or SORTOUT are kept
		final HashMap<String, String> dds = Utils.getDDNames();
		if (dds == null) {
			Utils.log(false, "HCI259E", new Object[] { "Error: Cannot get DD names!" });
			utilRC = 8;
			System.exit(utilRC);
		}
		
		final List<String> ddNames = new ArrayList<String>(dds.keySet());

		// The key set is copied first so entries can be removed from dds while iterating.
		for (final String ddNamesKey : ddNames) {

			if (! (ddNamesKey.toUpperCase().startsWith("SORTIN") 
					|| ddNamesKey.toUpperCase().startsWith("SORTOUT")))
				dds.remove(ddNamesKey);
		}
	
		// The system input in the list string format
		List<String> sysinDataList = null;
		boolean noJCLErrors;

		try {
			sysinDataList = SortUtils.readSysinData();
			sysinDataList = filterUnsupportedSortOptions(sysinDataList);
			noJCLErrors = SortUtils.checkForErrors(sysinDataList);
			if (!noJCLErrors){
				utilRC = 8;
				System.exit(utilRC);
			}
		} catch (IOException e) {
			Utils.log(false, "HCI258E", new Object[] { "Error: Cannot read system input!" });
			utilRC = 16;
			System.exit(utilRC);
		}
		
		// This covers a null returned without an exception; readSysinData failing with IOException
		// exits earlier.
		if (sysinDataList == null) {
			Utils.log(false, "HCI258E", new Object[] { "Error: Cannot read system input!" });
			utilRC = 16;
			System.exit(utilRC);
		}

		boolean isInputVSAM = checkIfInputIsVSAM(dds);

		// A VSAM organization on any SORTIN DCB sends the whole job to the database-backed sort
		// instead of the file sort.
		if (isInputVSAM) {
			utilRC = performVSAMSORT(charset, sysinDataList);
		}
		else {
			HSORT hsort = new HSORT(charset, dds, sysinDataList);
			utilRC = hsort
					.setUpParametersForSort()
					.parseSysIn()
					.invokeBigSorter()
					.printStatistics()
					.writeToVSAMOnCondition()
					.writeToDCB();
		}
		
		SORTMessagingService.printRC(utilRC);

		Utils.log(false, "HCI257I", new Object[] { name, utilRC });
		Utils.goodBye("HSORT", utilRC);

		System.exit(utilRC);
	}

	private static boolean checkIfInputIsVSAM(HashMap<String, String> dds) {
		List<String> inputDSNPaths = getInputOutputDSNs(dds, "sortin");

		List<DCB> inDCBs = new ArrayList<DCB>();

		if (inputDSNPaths.isEmpty()) {
			return false;
		}
		else {
			inDCBs = SortUtils.getInOutDCBs(inputDSNPaths);

			for (DCB dcb : inDCBs) {
				if (dcb.isOrganization(DCB.Organization.VS)) {
					return true;
				}
			}

			return false;

		}
	}

	private static String getDatabaseNameFromSortin() {
		String filepath = Utils.getDSNPathStartingWith("sortin");
		// The database name is the SORTIN file name in lower case with dots turned into
		// underscores; for example, "A.B.DAT" becomes "a_b_dat".
		String databasename = Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");

		return databasename;

	}

	private static int performVSAMSORT(Charset charset, List<String> sysIN) {

		String databaseName = getDatabaseNameFromSortin();
		String sortout = Utils.getDSNPath("sortout");
		File fileToWriteResults = new File(sortout); 

		Connection conn = null;
		try {
			conn = SortUtils.getSQLConnection();
		} catch (SQLException e) {
			int utilRC = 8;
			Utils.log(true, "HCI001E", new Object[] {"Error: Cannot establish connection to DB!"}); 
			System.exit(utilRC);
		}

		VSAMSORT vsamsort = new VSAMSORT(charset, sysIN, databaseName, fileToWriteResults, conn);

		int utilRC = vsamsort.setUpDCB()
				.parseSysIn()
				.executePreparedStatement()
				.processResultFromQuery(MAX_MEMORY_SIZE);         

		return utilRC;
	}

	private static List<String> getInputOutputDSNs(HashMap<String, String> dds, String type) {

		Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
		String DSNPath = "";

		List<String> DSNs = new ArrayList<String>();

		while (iter.hasNext()) {
			Map.Entry<String, String> pairs = iter.next();
			String ddName = pairs.getKey();
			String path = pairs.getValue(); // to get the value of this pair
	
			// SORTLIB is matched only in all-upper or all-lower case, while the prefix test below
			// ignores case.
			if (getBlacklistedDDS().contains(ddName)) {
				// ddname found in the blacklist, don't process it..
				continue;
			}
		
			// Anything else is likely to be a datafile...
			if (ddName.toLowerCase().startsWith(type)) {
				DSNPath = getDSNPath(ddName, path);
				DSNs.add(DSNPath);
			}

		}

		return DSNs;
	}

	private static List<String> getBlacklistedDDS()
	{
		return Arrays.asList("SORTLIB", "sortlib");
	}

	/**
	 * Returns the lines before the first OUTFIL FILES= line, which hold the statements that apply
	 * to every output.
	 */
	private List<String> getCommonSysInRead(List<String> sysInRead) {
		List<String> lines = new ArrayList<String>();

		for (String line: sysInRead) {
			if (!line.contains("OUTFIL FILES=")) {
				lines.add(line);
			}
			else {
				break;
			}
		}

		return lines;
	}

	/* For systemInput containing OUTFIL FILES commands, split it into multiple arrays of string with each 
	array containing the conditions for single OUTFIL FILES division */
	private List<List<String>> getOutFilDivisionSysIn(List<String> sysInRead) {

		List<List<String>> outFilDivision = new ArrayList<List<String>>();

		for (int i = 0; i < sysInRead.size(); i++) {

			if (sysInRead.get(i).contains("OUTFIL FILES=")) {
				List<String> outFilLines = new ArrayList<String>();

				// Text after the first comma on the OUTFIL line is kept as the first condition
				// line; the leading space is added back before it. If the line has no comma,
				// indexOf gives -1 and substring(0) would return the whole line, so the check
				// below discards it.
				String outFilLine = sysInRead.get(i).substring(sysInRead.get(i).indexOf(',') + 1);

				if (sysInRead.get(i).indexOf(',') != -1 
						&& !outFilLine.isEmpty()) outFilLines.add(" " + outFilLine);

				// After collecting the condition lines, i points at the first line that was not
				// taken. The decrement at the end cancels the outer loop's increment, so that line
				// is examined again and can open the next division.
				i++;

				// Add all the next lines until another OUTFIL is found, a non-condition line is found, or eof
				while (i < sysInRead.size()
						&& !sysInRead.get(i).contains("OUTFIL")
						&& (sysInRead.get(i).contains("INCLUDE")
								|| sysInRead.get(i).contains("OMIT")
								|| sysInRead.get(i).contains("INREC")
								|| sysInRead.get(i).contains("OUTREC")
								|| sysInRead.get(i).contains("SUM"))) {

					outFilLines.add(sysInRead.get(i));
					i++;
				}

				outFilDivision.add(outFilLines);
				i--;
			}
		}

		return outFilDivision;
	}

	/**
	 * Reads whole records of recLen bytes and keeps every surviving record in memory before
	 * rewriting outFile. This lets outFile be one of the inputs, as the single-file overload does.
	 */
	private void copyToOutputWithOperations(List<File> inputFiles, File outFile, int recLen, int[] inRecLength, 
			boolean isInclude, List<IncludeCondition> includeConditions) throws IOException {
		List<byte[]> records = new ArrayList<byte[]>();

		SORTMessagingService.printToSystemErr("Perform COPY");
		
		// A zero-length buffer never reaches end of file; the sort's fixed-size records refuse
		// a zero length the same way.
		if (recLen == 0) throw new IllegalArgumentException("RECORD LENGTH");

		for (File inputFile: inputFiles) {

			try (InputStream inputStream = new FileInputStream(inputFile);)
			{

				byte[] currentRecord = new byte[recLen];

				// read is not checked for a short count. A short final read reuses bytes left over
				// from the previous record in the same buffer.
				while (inputStream.read(currentRecord) != -1 ) {
					String record = new String(currentRecord, this.charset);

					byte[] newRecord;

					if (inRecLength.length == 1) {
						newRecord = SortUtils.manipulateRecord(record.getBytes(this.charset), 
								this.commonParsedInRecFields, inRecLength, this.charset);
					}
					else {
						newRecord = record.getBytes(this.charset);

					}

					if (SortUtils.isConditionApplied(newRecord, includeConditions, isInclude, this.charset)) {
						records.add(newRecord);
					}
				}
			}
		}

		copyToOutputFile(records, outFile);
	}

	private void copyToOutputWithOperations(File file, int length, boolean isInclude, 
			List<IncludeCondition> includeConditions) throws IOException {
		List<File> inputFiles = new ArrayList<File>();
		inputFiles.add(file);
		copyToOutputWithOperations(inputFiles, file, length, new int[0], isInclude, includeConditions);
	}

	private void manipulateOutputFileWithOUTRECFields(File outputFile, List<String> parsedOutRecFields, 
			int oldRecordLength, int[] newRecordLength) throws IOException {
		SORTMessagingService.printToSystemErr("Perform OUTREC");
		
		List<byte[]> outRecResult = new ArrayList<byte[]>();

		try (InputStream inputStream = new FileInputStream(outputFile);)
		{

			byte[] currentRecord = new byte[oldRecordLength];

			while (inputStream.read(currentRecord) != -1 ) {
				String record = new String(currentRecord, this.charset);

				byte[] newRecord = SortUtils.manipulateRecord(record.getBytes(this.charset), 
						parsedOutRecFields, newRecordLength, this.charset);
				outRecResult.add(newRecord);
			}

		}

		copyToOutputFile(outRecResult, outputFile);
		
		SORTMessagingService.printOutrecLength(newRecordLength[0]);
	}

	/**
	 * The output is truncated and rewritten, so callers must have finished reading it before this
	 * call.
	 */
	private void copyToOutputFile(List<byte[]> result, File output) throws IOException {

		try (OutputStream outputStream = new FileOutputStream(output);) {

			for (byte[] record: result) {
				outputStream.write(record);
			}

			outputStream.flush();

		}

	}

	private long getFilesSummedSize(List<File> files) {
		long size = 0;
		for (File file: files) {
			size += file.length();
		}
		return size;
	}


	/**
	 * Strips a known access-method prefix ending in ':' from the path. Unknown prefixes, such as a
	 * drive letter, are left in place.
	 */
	private static String getDSNPath(String ddName, String path) {
		int idx = path.indexOf(':');
		if (idx != -1) {
			String prot = path.substring(0, idx + 1);
			ArrayList<String> protValues = new ArrayList<String>(
					Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:", "EISAM:", "AS400:", "ACU:",
							"IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
			if (protValues.contains(prot)) {
				path = path.substring(idx + 1);
				return path;
			}
		}
		return path;
	}
	
	private static List<String> filterUnsupportedSortOptions(List<String> lines) {
		List<String> result = new ArrayList<String>(lines.size());
		for (String line : lines) {

			// Lines starting with "//" are passed through unchanged; the option patterns are
			// applied only to the other lines.
			if (!line.startsWith("//")) {
				line = filterUnsupportedSortOptions(line);
			}
			
			if (line != null) {
				result.add(line);
			}
		}
		return result;
	}

	private static final Pattern inputPatternsToIgnore[] = {
		//1 The options of the form:  OPTION PRINT
			Pattern.compile("^\\s*OPTION PRINT.*?$"),
	
		//2 The options of the form:  WORK=
			Pattern.compile(",?\\s*WORK=.*?$"),
	
		//3 INPFIL commands that we ignore.
			Pattern.compile("^\\s*INPFIL .*?$"),
	
		//4 ORDER= on MERGE/SORT
			Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
	
		//5  OUTFIL options with values
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
	
		//6  We just handled numeric, lets handle the rest without values
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)"),
	
		//7  Lets remove trailing commas
			Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
	
		//8  And clear out the empty OUTFIL
			Pattern.compile("^\\s*OUTFIL\\s*$")
		};
		
	protected static String filterUnsupportedSortOptions(String line) {
		// Only the first 72 characters of a control statement are kept, so text beyond that column
		// never reaches the patterns or the parser.
		if (line.length() > ACCEPTED_SYSIN_LINE_LENGTH) {
			line = line.substring(0, ACCEPTED_SYSIN_LINE_LENGTH);
		}

		for (Pattern p : inputPatternsToIgnore) {
			// Each removal rebuilds the line and the matcher restarts on the new text, so a
			// pattern is applied repeatedly until it no longer matches; patterns 5 to 7 strip one
			// OUTFIL option or comma per pass this way.
			for (Matcher m = p.matcher(line); m.find(); m = p.matcher(line)) {

				// Keep INPFIL lines that reference SYSIPT
				if (p.pattern().contains("INPFIL") && line.contains("SYSIPT")) {
					return line;
				}

				String removeGroup = null;

				try {
					// Remove the group if it exists and has a valid name
					removeGroup = m.group("remove");
				} catch (IllegalArgumentException iae) {
					// Group didn't exist so will simply remove the matched text
				}

				// Patterns with a non-empty named group "remove" drop only that group, keeping the
				// rest of the MERGE/SORT or OUTFIL statement; patterns without it drop the whole
				// match.
				if (removeGroup != null && !"".equals(removeGroup)) {
					// Remove only the group contents
					line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
				} else {
					// None removals are just removed completely
					line = line.substring(0, m.start()) + line.substring(m.end(), line.length());
				}

				// If only whitespace remains then this line should be skipped
				if (line.trim().isEmpty()) {
					return null;
				}
			}
		}

		return line;
	}
	
	private boolean isAnyVSAM() {
		for (Boolean isVSAM: this.writeToVSAM) {
			if (isVSAM) return true;	
		}
		return false;
	}
	public long getRecordsRead() {
		return recordsRead;
	}

	public long getRecordsOutput() {
		return recordsOutput;
	}
	
	public int getUtilRC() {
		return utilRC;
	}
	
}
