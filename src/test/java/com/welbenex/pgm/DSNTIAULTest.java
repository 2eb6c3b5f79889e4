package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.testutil.ChildJava;

/**
 * A job whose first step unloads a PostgreSQL table with DSNTIAUL and whose second sorts the
 * unload with HSORT, which stops at its licence refusal. The batch processor's home holds the
 * product's classes as WEB-INF/classes, where the interpreter finds its utilities.
 */
class DSNTIAULTest {
	/**
	 * The database must be reachable with user and password welbenex; the helpers connect to it
	 * directly too.
	 */
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/welbenex";

	@TempDir
	File dir;

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The batch processor's home in dir: its utilities' classes, data library and SQL settings. */
	private void home() throws Exception {
		String classes = null;
		// The last class path entry holding DSNTIAUL.class is the one kept.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (new File(entry, "com/welbenex/pgm/DSNTIAUL.class").exists()) {
				classes = entry;
			}
		}
		new File(dir, "WEB-INF").mkdirs();
		Files.createSymbolicLink(new File(dir, "WEB-INF/classes").toPath(), new File(classes).getAbsoluteFile().toPath());
		new File(dir, "data").mkdirs();
		// ebp.systemlib.1 names the utilities' package and the class library is this JVM's whole
		// class path, so the child can load DSNTIAUL.
		write(new File(dir, "ebp.properties"), "ebp.datalib.1=" + dir + "/data\nebp.systemlib.1=com.welbenex.pgm\n"
				+ "ebp.classlib.1=" + System.getProperty("java.class.path") + "\nebp.tempspool=spool\n");
		// DSNTIAUL connects through these sql.default settings, the same URL and account the test
		// uses.
		write(new File(dir, "work/deploy_settings"), "sql.default.url=" + URL + "\nsql.default.driver=org.postgresql.Driver\n"
				+ "sql.default.user=welbenex\nsql.default.password=welbenex\n");
	}

	/** A job of one DSNTIAUL step unloading a table of the given columns, with one row, into MY.T38. */
	private ChildJava unloadOneRow(String table, String columns, Object... row) throws Exception {
		home();
		try (Connection c = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			// Recreated so rows left by an earlier run cannot change the unload.
			s.execute("DROP TABLE IF EXISTS " + table);
			s.execute("CREATE TABLE " + table + " (" + columns + ")");
			// The INSERT has two placeholders, so row must hold exactly two values.
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
				ps.setObject(1, row[0]);
				ps.setObject(2, row[1]);
				ps.executeUpdate();
			}
		}
		File jcl = new File(dir, "one.jcl");
		// A table name and a semicolon on SYSIN unload the whole table into SYSREC00.
		write(jcl, "//ONE      JOB CLASS=A\n//STEP1    EXEC PGM=DSNTIAUL\n//SYSIN    DD *\n" + table + ";\n/*\n"
				+ "//SYSREC00 DD DSN=MY.T38,DISP=(NEW,CATLG)\n//SYSOUT   DD SYSOUT=*\n");
		try {
			return ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		} finally {
			// The drop runs even when the child run throws.
			try (Connection c = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement s = c.createStatement()) {
				s.execute("DROP TABLE IF EXISTS " + table);
			}
		}
	}

	/** A job of one DSNTIAUL step unloading a table of the given columns and rows into MY.VAR of the given DCB. */
	private ChildJava unloadVariable(String table, String columns, String rows, String dcb) throws Exception {
		home();
		try (Connection c = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS " + table);
			s.execute("CREATE TABLE " + table + " (" + columns + ")");
			s.execute("INSERT INTO " + table + " VALUES " + rows);
		}
		File jcl = new File(dir, "var.jcl");
		write(jcl, "//VAR      JOB CLASS=A\n//STEP1    EXEC PGM=DSNTIAUL\n//SYSIN    DD *\n" + table + ";\n/*\n"
				+ "//SYSREC00 DD DSN=MY.VAR,DISP=(NEW,CATLG),DCB=" + dcb + "\n//SYSOUT   DD SYSOUT=*\n");
		try {
			return ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		} finally {
			try (Connection c = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement s = c.createStatement()) {
				s.execute("DROP TABLE IF EXISTS " + table);
			}
		}
	}

	@Test
	void textColumnIsRefusedInAFixedRecord() throws Exception {
		// TEXT has no maximum length, so its fixed-record width exceeds 32767 and the step ends
		// with 8.
		ChildJava run = unloadOneRow("t38_text", "id INTEGER, note TEXT", 1, "hello");
		assertTrue(run.out.contains("STEP STEP1 ENDED CC=8"), run.out + run.err);
		assertTrue(run.out.contains("EXCEEDS 32767"), run.out);
	}

	@Test
	void recordsAreWrittenInTheCataloguedCharset() throws Exception {
		// Ü is one byte, 0xDC, in ISO-8859-1: CHAR(3) gives 3 bytes, then length 0,6 and MÜLLER
		// for VARCHAR(6), 3 + 2 + 6 = 11, the catalogued LRECL.
		ChildJava run = unloadOneRow("t38_latin", "code CHAR(3) NOT NULL, name VARCHAR(6) NOT NULL", "Z\u00dcR", "M\u00dcLLER");
		assertTrue(run.out.contains("STEP STEP1 ENDED CC=0"), run.out + run.err);
		String catalog = new String(Files.readAllBytes(new File(dir, "data/.dcb").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(catalog.contains("MY.T38-lrecl=11") && catalog.contains("MY.T38-charset=ISO-8859-1"), catalog);
		assertArrayEquals(new byte[] { 'Z', (byte) 0xDC, 'R', 0, 6, 'M', (byte) 0xDC, 'L', 'L', 'E', 'R' },
				Files.readAllBytes(new File(dir, "data/MY.T38").toPath()));
	}

	@Test
	void variableRecordHoldsANumericUnpaddedAndRefusesOneOver32767() throws Exception {
		home();
		try (Connection c = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS t46_amt");
			s.execute("CREATE TABLE t46_amt (id INT NOT NULL, amt NUMERIC NOT NULL)");
			s.execute("INSERT INTO t46_amt VALUES (1, 12.5), (2, -3)");
		}
		File jcl = new File(dir, "vb.jcl");
		// The table name goes to SYSREC00 and the SELECT to SYSREC01; REPEAT builds a
		// 40000-character column.
		write(jcl, "//VB       JOB CLASS=A\n//STEP1    EXEC PGM=DSNTIAUL\n//SYSIN    DD *\nT46_AMT;\nSELECT id, REPEAT('x', 40000) FROM t46_amt;\n/*\n"
				+ "//SYSREC00 DD DSN=MY.AMT,DISP=(NEW,CATLG),DCB=(RECFM=VB,LRECL=200)\n"
				+ "//SYSREC01 DD DSN=MY.BIG,DISP=(NEW,CATLG),DCB=(RECFM=VB,LRECL=200)\n//SYSOUT   DD SYSOUT=*\n");
		ChildJava run;
		try {
			run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		} finally {
			try (Connection c = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement s = c.createStatement()) {
				s.execute("DROP TABLE IF EXISTS t46_amt");
			}
		}
		// Record one: block descriptor 16, record descriptor 12 = 4 + id 4 + "12.5"; record two:
		// 14 and 10 for "-3". NUMERIC without precision writes only its digits, and NOT NULL
		// columns get no indicator.
		assertArrayEquals(new byte[] { 0, 0, 0, 16, 0, 12, 0, 0, 0, 0, 0, 1, '1', '2', '.', '5', 0, 0, 0, 14, 0, 10, 0, 0, 0, 0, 0, 2, '-', '3' },
				Files.readAllBytes(new File(dir, "data/MY.AMT").toPath()));
		assertTrue(run.out.contains("STEP STEP1 ENDED CC=8"), run.out + run.err);
		assertTrue(run.out.contains("RECORD LENGTH 40010 OF SYSREC01 EXCEEDS 32767"), run.out);
	}

	@Test
	void variableRecordKeepsAColumnWithAMaximumAtItsWidth() throws Exception {
		// NUMERIC(7,2) keeps 9 bytes even in RECFM=V, "12.50" plus four blanks; RECFM=V writes
		// only a record descriptor, 16 = 4 + 3 + 9.
		ChildJava run = unloadVariable("t54_fixed", "code CHAR(3) NOT NULL, amt NUMERIC(7,2) NOT NULL", "('AB', 12.5)", "(RECFM=V,LRECL=100)");
		assertTrue(run.out.contains("STEP STEP1 ENDED CC=0"), run.out + run.err);
		assertArrayEquals(new byte[] { 0, 16, 0, 0, 'A', 'B', ' ', '1', '2', '.', '5', '0', ' ', ' ', ' ', ' ' },
				Files.readAllBytes(new File(dir, "data/MY.VAR").toPath()));
	}

	@Test
	void variableRecordHoldsANullNumericAsItsIndicatorAlone() throws Exception {
		// The nullable amt is followed by a blank when present and '?' when null, so row 2's
		// record is 9 = 4 + id 4 + '?'.
		ChildJava run = unloadVariable("t54_null", "id INT NOT NULL, amt NUMERIC", "(1, 7.25), (2, NULL), (3, 100)", "(RECFM=VB,LRECL=200)");
		assertTrue(run.out.contains("STEP STEP1 ENDED CC=0"), run.out + run.err);
		assertArrayEquals(new byte[] { 0, 0, 0, 17, 0, 13, 0, 0, 0, 0, 0, 1, '7', '.', '2', '5', ' ', 0, 0, 0, 13, 0, 9, 0, 0, 0, 0, 0, 2, '?',
				0, 0, 0, 16, 0, 12, 0, 0, 0, 0, 0, 3, '1', '0', '0', ' ' }, Files.readAllBytes(new File(dir, "data/MY.VAR").toPath()));
	}

	@Test
	void nullIsBlanksWithAQuestionMarkIndicator() throws Exception {
		// Octal \33 and \27 are 27 and 23: id 4 + 9 blanks + '?' + 4 blanks + '?' = 19, plus 4 for
		// the record descriptor, plus 4 for the block one. 'null' is data with a blank indicator.
		ChildJava run = unloadVariable("nul_i61", "id INT NOT NULL, amt NUMERIC(7,2), code CHAR(4)", "(1, NULL, NULL), (2, 5.5, 'null')", "(RECFM=VB,LRECL=100)");
		assertTrue(run.out.contains("STEP STEP1 ENDED CC=0"), run.out + run.err);
		assertEquals("\0\0\0\33\0\27\0\0\0\0\0\1         ?    ?\0\0\0\33\0\27\0\0\0\0\0\0025.50      null ",
				new String(Files.readAllBytes(new File(dir, "data/MY.VAR").toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	void variableRecordKeepsATimestampAtItsWidth() throws Exception {
		// '(' is 40: descriptor 4 + id 4 + timestamp padded to 29 + "ABC".
		ChildJava run = unloadVariable("ts_i61", "id INT NOT NULL, ts TIMESTAMP NOT NULL, code CHAR(3) NOT NULL", "(1, '2024-01-02 03:04:05.12', 'ABC')", "(RECFM=V,LRECL=100)");
		assertTrue(run.out.contains("STEP STEP1 ENDED CC=0"), run.out + run.err);
		assertEquals("\0(\0\0\0\0\0\0012024-01-02 03:04:05.12       ABC",
				new String(Files.readAllBytes(new File(dir, "data/MY.VAR").toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	void nullDateTimeAndTimestampAreBlanks() throws Exception {
		// LRECL 54 = id 4 + date 10 + time 8 + timestamp 29 + three indicators; a null is blanks
		// and '?'.
		ChildJava run = unloadVariable("dt_i61", "id INT NOT NULL, d DATE, t TIME, ts TIMESTAMP", "(2, NULL, NULL, NULL)", "(RECFM=FB,LRECL=54)");
		assertTrue(run.out.contains("STEP STEP1 ENDED CC=0"), run.out + run.err);
		assertEquals("\0\0\0\2" + " ".repeat(10) + "?" + " ".repeat(8) + "?" + " ".repeat(29) + "?",
				new String(Files.readAllBytes(new File(dir, "data/MY.VAR").toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	void stepsUnloadATableThenStopAtTheSortLicence() throws Exception {
		home();
		try (Connection c = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS jcl_unload");
			s.execute("CREATE TABLE jcl_unload (id INTEGER NOT NULL, code CHAR(3) NOT NULL, name VARCHAR(4) NOT NULL)");
			// 258 makes the big-endian bytes 0,0,1,2 show the byte order.
			s.execute("INSERT INTO jcl_unload VALUES (258, 'AAA', 'X'), (1, 'BBB', 'YZ')");
		}
		File jcl = new File(dir, "unload.jcl");
		// HSORT is to sort MY.UNLOAD on its first 4 bytes, the id.
		write(jcl, "//UNLOAD   JOB CLASS=A\n//STEP1    EXEC PGM=DSNTIAUL\n//SYSIN    DD *\nJCL_UNLOAD;\nSELECT code FROM jcl_unload\n  WHERE id = 1;\n/*\n"
				+ "//SYSREC00 DD DSN=MY.UNLOAD,DISP=(NEW,CATLG)\n//SYSREC01 DD DSN=MY.UNLOAD1,DISP=(NEW,CATLG),DCB=(RECFM=VB,LRECL=7)\n//SYSOUT   DD SYSOUT=*\n"
				+ "//SORT     EXEC PGM=HSORT\n//SORTIN   DD DSN=MY.UNLOAD,DISP=SHR\n"
				+ "//SORTOUT  DD DSN=MY.SORTED,DISP=(NEW,CATLG,DELETE)\n//SYSIN    DD *\n SORT FIELDS=(1,4,BI,A)\n/*\n"
				+ "//SYSOUT   DD SYSOUT=*\n//SYSERR   DD SYSOUT=*\n");
		ChildJava run;
		try {
			run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		} finally {
			try (Connection c = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement s = c.createStatement()) {
				s.execute("DROP TABLE IF EXISTS jcl_unload");
			}
		}
		assertTrue(run.out.contains("STEP STEP1 ENDED CC=0"), run.out + run.err);
		assertTrue(run.out.contains("SUCCESSFUL UNLOAD 2 ROWS"), run.out);
		// the second statement goes to SYSREC01, RECFM=VB: a block and a record descriptor before the record
		assertArrayEquals(new byte[] { 0, 0, 0, 11, 0, 7, 0, 0, 'B', 'B', 'B' }, Files.readAllBytes(new File(dir, "data/MY.UNLOAD1").toPath()));
		// LRECL 13 = id 4 + CHAR(3) + two-byte length + VARCHAR(4).
		byte[] unload = Files.readAllBytes(new File(dir, "data/MY.UNLOAD").toPath());
		// fixed records: the VARCHAR padded to its maximum, and the length recorded is the length written
		assertArrayEquals(new byte[] { 0, 0, 1, 2, 'A', 'A', 'A', 0, 1, 'X', ' ', ' ', ' ', 0, 0, 0, 1, 'B', 'B', 'B', 0, 2, 'Y', 'Z', ' ', ' ' },
				unload, Arrays.toString(unload));
		String catalog = new String(Files.readAllBytes(new File(dir, "data/.dcb").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(catalog.contains("MY.UNLOAD-recfm=FB"), catalog);
		assertTrue(catalog.contains("MY.UNLOAD-lrecl=13"), catalog);
		// The licence refusal ends SORT with 8, which is also the job's exit code.
		assertTrue(run.out.contains("STEP SORT ENDED CC=8"), run.out);
		assertTrue(run.out.contains("License"), run.out);
		// The interpreter writes the sort step's JCL to work/sort.jcl, SORTIN's dataset name
		// included.
		assertTrue(new String(Files.readAllBytes(new File(dir, "work/sort.jcl").toPath()), StandardCharsets.ISO_8859_1)
				.contains("DSN=MY.UNLOAD"));
		assertEquals(8, run.exitCode);
	}
}
