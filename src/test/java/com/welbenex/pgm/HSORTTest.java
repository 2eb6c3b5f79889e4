/*
 * Tests the HSORT sort program in two ways. Its main is run once and must stop at the licence
 * refusal. The other tests call the parser, SortUtils, the comparators and the BigSorter pipeline
 * directly, in the order main uses them. They work on fixed-length ISO-8859-1 records, SYSIN
 * control cards and "NAME_DSN=path" map lines.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTSysInParser;
import com.welbenex.testutil.ChildJava;

/**
 * HSORT's licence check refuses here, so its main ends there; the sort itself is driven through the
 * calls main makes after the check, on records and control cards of the test.
 */
class HSORTTest {
	@TempDir
	File dir;

	@Test
	void mainStopsAtTheLicenceRefusal() throws Exception {
		// The run's exit code and error text are read back from the finished run, with the temp
		// directory handed to it.
		ChildJava run = ChildJava.run(dir, "com.welbenex.pgm.HSORT");
		assertNotEquals(0, run.exitCode);
		assertTrue(run.err.contains("License"), run.err);
		// No sysin.dat may appear, so the refusal comes before any SYSIN is written to the
		// directory.
		assertFalse(new File(dir, "sysin.dat").exists());
	}

	/**
	 * Records are concatenated with no separator, so each string must be exactly one record long.
	 * ISO-8859-1 gives one byte per character, so a card's 1-based column equals the character's
	 * position.
	 */
	private static byte[] records(String... records) {
		return String.join("", records).getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void sortIncludeAndSumAsMainDrivesThem() throws Exception {
		File in = new File(dir, "in.dat");
		File out = new File(dir, "out.dat");
		// Each 10-byte record holds a key in columns 1-5, a zoned amount in 6-8 and a flag in
		// 9-10.
		Files.write(in.toPath(), records("BETA 005OK", "ALPHA010OK", "BETA 007OK", "ALPHA100NO", "ALPHA001OK"));
		List<String> sysIn = Arrays.asList(" SORT FIELDS=(1,5,CH,A)", " INCLUDE COND=(9,2,CH,EQ,C'OK')", " SUM FIELDS=(6,3,ZD)");
		// The map puts in.dat into the inputs and out.dat into the outputs that
		// getInputOutputFiles fills.
		List<String> map = Arrays.asList("SYSIN_DSN=sysin.dat", "SORTIN_DSN=" + in, "SORTIN_LRECL=10", "SORTOUT_DSN=" + out);

		SORTSysInParser parser = new SORTSysInParser();
		SortUtils sortUtils = new SortUtils(StandardCharsets.ISO_8859_1);
		List<File> inputs = new ArrayList<>();
		List<File> outputs = new ArrayList<>();
		parser.getInputOutputFiles(map, inputs, outputs);
		int recordLength = parser.getRecordLength(sysIn);
		List<UtilsParser.SortFieldSpec> specs = sortUtils.getSortFieldSpecs(parser.getSortExpressions(sysIn));
		List<IncludeCondition> include = parser.parseIncludeCondition(sysIn);
		List<String> sum = parser.getFieldsFor(sysIn, "SUM");
		// The length sits in a one-element array so the same holder can be captured by the map
		// lambda and also passed to getSummedRecords.
		int[] length = { recordLength };
		// The filter passes true, meaning INCLUDE: records failing the condition are dropped
		// before the sort. The comparator orders the rest by the parsed SORT keys.
		Sorter.serializer(Serializer.fixedSizeRecord(recordLength))
				.comparator(new HSortComparator(specs, StandardCharsets.ISO_8859_1))
				.input(inputs)
				.filter(record -> sortUtils.isConditionApplied(record, include, true))
				.map(record -> sortUtils.manipulateRecord(record, null, length))
				.output(outputs.get(0)).sort();
		// Records with equal keys collapse into one, with their ZD fields added. ALPHA100NO fails
		// INCLUDE, so ALPHA gives 010+001=11 and BETA gives 005+007=12.
		List<byte[]> summed = sortUtils.getSummedRecords(outputs.get(0), length, sum, specs);

		assertEquals(10, recordLength);
		// getFieldsFor returns the SUM operands as separate strings: position, length, format.
		assertEquals(Arrays.asList("6", "3", "ZD"), sum);
		// a ZD sum is written signed, its sign overpunched on the last digit ('A' is +1, 'B' +2)
		assertEquals(Arrays.asList("ALPHA01AOK", "BETA 01BOK"),
				Arrays.asList(new String(summed.get(0), StandardCharsets.ISO_8859_1), new String(summed.get(1), StandardCharsets.ISO_8859_1)));
	}

	@Test
	void sumOfAnEmptySortGivesNoRecord() throws Exception {
		File empty = new File(dir, "empty.dat");
		empty.createNewFile();
		// An empty sorted file yields an empty list, not a record holding a zero total.
		assertTrue(new SortUtils().getSummedRecords(empty, new int[] { 10 }, Arrays.asList("6", "3", "ZD"), new ArrayList<>()).isEmpty());
	}

	@Test
	void twoSortoutsWithoutOutfilBothGetTheSort() throws Exception {
		File in = new File(dir, "in.dat");
		Files.write(in.toPath(), records("B1", "A2"));
		List<File> out = Arrays.asList(new File(dir, "a.dat"), new File(dir, "b.dat"));
		// These are name/value pairs for HSORT's static fields, which invokeBigSorter reads. The
		// fields hold a 2-byte ascending CH key, two SORTOUT files and no INCLUDE conditions.
		Object[] statics = { "charset", StandardCharsets.ISO_8859_1, "sortUtils", new SortUtils(StandardCharsets.ISO_8859_1),
				"inputFiles", Arrays.asList(in), "outputFiles", out, "recordLength", 2, "includeConditions", new ArrayList<>(),
				"sortFieldSpecs", new SortUtils().getSortFieldSpecs(new SORTSysInParser().getSortExpressions(Arrays.asList(" SORT FIELDS=(1,2,CH,A)"))) };
		// The loop steps by two to take each name with its value. set(null, ...) works only
		// because the fields are static.
		for (int i = 0; i < statics.length; i += 2) {
			Field f = HSORT.class.getDeclaredField((String) statics[i]);
			f.setAccessible(true);
			f.set(null, statics[i + 1]);
		}
		// what main calls after the licence check, the OUTFIL lists empty
		Method sort = HSORT.class.getDeclaredMethod("invokeBigSorter", boolean.class, boolean.class, List.class, List.class);
		sort.setAccessible(true);
		sort.invoke(null, true, false, new ArrayList<>(), new ArrayList<>());
		// Only the second file is checked, showing the sorted "A2" then "B1" reaches every
		// SORTOUT, not just the first.
		assertEquals("A2B1", new String(Files.readAllBytes(out.get(1).toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	void bracketsAndOperatorsGroupTheConditions() {
		SORTSysInParser parser = new SORTSysInParser();
		SortUtils sortUtils = new SortUtils();
		// The condition spans two cards, and the continuation line is joined into the same list of
		// three conditions.
		List<IncludeCondition> cond = parser.parseIncludeCondition(Arrays.asList(
				" INCLUDE COND=((1,1,CH,EQ,C'A',OR,1,1,CH,EQ,C'B'),",
				"   AND,3,2,ZD,GT,10)"));
		assertEquals(3, cond.size());
		assertTrue(cond.get(0).expression.openingBracket);
		assertTrue(cond.get(1).expression.closingBracket);
		// The first record keeps: A matches inside the brackets and 11 > 10. The second record,
		// Bx50, keeps by the same two tests.
		assertTrue(sortUtils.isConditionApplied(records("Ax11"), cond, true));
		assertTrue(sortUtils.isConditionApplied(records("Bx50"), cond, true));
		// Bx09 fails because 9 is not > 10. Cx50 fails because the bracketed OR is false for C.
		assertFalse(sortUtils.isConditionApplied(records("Bx09"), cond, true));
		assertFalse(sortUtils.isConditionApplied(records("Cx50"), cond, true));
		// OMIT keeps what INCLUDE would drop
		assertTrue(sortUtils.isConditionApplied(records("Cx50"), cond, false));
	}

	@Test
	void andBindsBeforeOrInAndOutOfBrackets() {
		SORTSysInParser parser = new SORTSysInParser();
		SortUtils sortUtils = new SortUtils();
		List<IncludeCondition> cond = parser.parseIncludeCondition(Arrays.asList(
				" INCLUDE COND=(1,1,CH,EQ,C'B',AND,2,1,CH,EQ,C'Y',OR,1,1,CH,EQ,C'C')"));
		// group nests the same test in brackets and ANDs it with column 3 equal to '1'.
		List<IncludeCondition> group = parser.parseIncludeCondition(Arrays.asList(
				" INCLUDE COND=((1,1,CH,EQ,C'B',AND,2,1,CH,EQ,C'Y',OR,1,1,CH,EQ,C'C'),AND,3,1,CH,EQ,C'1')"));
		// (B AND Y) OR C: a C record is kept although its B test fails; a B without Y is not
		assertTrue(sortUtils.isConditionApplied(records("CX1"), cond, true));
		assertFalse(sortUtils.isConditionApplied(records("BX1"), cond, true));
		// CX1 passes the bracket through C and has '1' in column 3. BX1 fails the bracket because
		// X is not Y.
		assertTrue(sortUtils.isConditionApplied(records("CX1"), group, true));
		assertFalse(sortUtils.isConditionApplied(records("BX1"), group, true));
	}

	@Test
	void keysCompareByTheirFormatAndOrder() {
		SORTSysInParser parser = new SORTSysInParser();
		SortUtils sortUtils = new SortUtils();
		// FORMAT=ZD gives both keys their format: columns 1-2 descending, then 3-4 ascending.
		List<UtilsParser.SortFieldSpec> specs = sortUtils.getSortFieldSpecs(parser.getSortExpressions(
				Arrays.asList(" SORT FIELDS=(1,2,D,3,2,A),FORMAT=ZD")));
		HSortComparator comparator = new HSortComparator(specs, StandardCharsets.ISO_8859_1);
		// zoned decimal: 9 < 10 as numbers although "09" > "1" as text; first key descending
		assertTrue(comparator.compare(records("1001"), records("0999")) < 0);
		// The first keys are both 10, so the ascending second key decides: 01 < 02.
		assertTrue(comparator.compare(records("1001"), records("1002")) < 0);
		// -123 in 3 bytes is the digits 0,0,1,2,3 plus sign nibble D, packed two per byte.
		byte[] packed = sortUtils.toPackedDecimalByteArray("-123", 3);
		assertEquals("00123D", String.format("%02X%02X%02X", packed[0], packed[1], packed[2]));
		// As packed decimals, -123 orders before +5.
		assertTrue(FieldComparator.PD.compareFields(packed, sortUtils.toPackedDecimalByteArray("5", 3), StandardCharsets.ISO_8859_1) < 0);
		// BI is unsigned; a CH key descending; ZD reads the overpunched sign ("01J" is -11)
		HSortComparator binary = new HSortComparator(sortUtils.getSortFieldSpecs(parser.getSortExpressions(
				Arrays.asList(" SORT FIELDS=(1,2,BI,A,3,1,CH,D)"))), StandardCharsets.ISO_8859_1);
		// The key is unsigned: 0x00FF = 255 sorts before 0x0100 = 256.
		assertTrue(binary.compare(new byte[] { 0, (byte) 0xFF, 'A' }, new byte[] { 1, 0, 'A' }) < 0);
		// 0x8000 = 32768 is greater than 256, which holds only because the bytes are not read as
		// signed.
		assertTrue(binary.compare(new byte[] { (byte) 0x80, 0, 'A' }, new byte[] { 1, 0, 'A' }) > 0);
		// With equal BI keys, the descending CH key puts 'A' after 'B'.
		assertTrue(binary.compare(new byte[] { 1, 0, 'A' }, new byte[] { 1, 0, 'B' }) > 0);
		// "01A" is +11, which is below 12.
		assertTrue(FieldComparator.ZD.compareFields(records("01A"), records("012"), StandardCharsets.ISO_8859_1) < 0);
		assertTrue(FieldComparator.ZD.compareFields(records("01J"), records("000"), StandardCharsets.ISO_8859_1) < 0);
	}

	@Test
	void outfilOutputsComeInTheOrderTheBlocksAreWalked() {
		List<File> inputs = new ArrayList<>();
		List<File> outputs = new ArrayList<>();
		new SORTSysInParser().getInputOutputFiles(Arrays.asList("SORTOF01_DSN=a", "SORTIN_DSN=i", "SORTOF02_DSN=b", "SORTIN01_DSN=j"), inputs, outputs);
		// Inputs keep the map order. The two SORTOFnn outputs come back with the later one first.
		assertEquals(Arrays.asList(new File("i"), new File("j")), inputs);
		assertEquals(Arrays.asList(new File("b"), new File("a")), outputs);
	}
}
