/*
 * Drives the PL/I compiler's command line end to end and checks what it leaves behind: generated
 * sources, classes, a jar, the preprocessor stage files, the program's own output and the exit
 * code. Each test writes a small PL/I program into a temporary directory and runs CompilerPLI
 * there through ChildJava. It then asserts on the captured out and err text, the exit code, and
 * files under the output directory. The SQL tests first build their tables over JDBC on the local
 * PostgreSQL database. They drop those tables again on the same Statement after the child run, and
 * the child reaches the same database through -Dsql.default.* properties passed with -java.
 */
package com.welbenex.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.testutil.ChildJava;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of CompilerPLI.main, each in a child JVM (main ends with System.exit).
 */
class CompilerPLITest {

	/**
	 * Whatever TAB(4) and TAB(5) hold, COUNT reaches 10. After the IF and the SELECT it is 6 or 7,
	 * and the DO WHILE then counts it up to 10. REC.QTY copies it, so the embedded Java prints
	 * "count=10 qty=10". That Java names the PL/I variables count and rec.qty in lower case, so
	 * the generated class must expose them under those names.
	 */
	static final String PROGRAM = String.join("\n",
			" PAY_CALC: PROCEDURE OPTIONS(MAIN);",
			"   DCL COUNT FIXED BIN(31) INIT(0);",
			"   DCL I FIXED BIN(15);",
			"   DCL TOTAL FIXED DEC(7,2);",
			"   DCL NAME CHAR(10) VARYING;",
			"   DCL AMOUNT PIC '999V99';",
			"   DCL P POINTER;",
			"   DCL TAB(5) FIXED BIN(31) INIT(1, 2, 3);",
			"   DCL INFILE FILE RECORD INPUT;",
			"   DCL 1 REC,",
			"         2 KEY CHAR(4),",
			"         2 QTY FIXED BIN(31);",
			"   DCL LENGTH BUILTIN;",
			"   NAME = 'ABC';",
			"   TOTAL = 12.50;",
			"   DO I = 1 TO 5;",
			"     COUNT = COUNT + TAB(I);",
			"   END;",
			"   IF COUNT > 3 THEN COUNT = COUNT - 1; ELSE COUNT = 0;",
			"   SELECT (COUNT);",
			"     WHEN (5) COUNT = 6;",
			"     OTHERWISE COUNT = 7;",
			"   END;",
			"   DO WHILE (COUNT < 10);",
			"     COUNT = COUNT + 1;",
			"   END;",
			"   REC.QTY = COUNT;",
			"   CALL SHOW(COUNT);",
			"   PUT SKIP LIST('DONE');",
			"   EXEC JAVA { System.out.println(\"count=\" + count + \" qty=\" + rec.qty); } END EXEC;",
			"   RETURN;",
			" SHOW: PROCEDURE(N);",
			"   DCL N FIXED BIN(31);",
			"   PUT SKIP LIST(N);",
			" END SHOW;",
			" END PAY_CALC;", "");

	@Test
	void compilesJarsAndRunsAProgram(@TempDir Path dir) throws Exception {
		// The source sits in the child's working directory and is passed by its bare name.
		// -out:dir sends every generated file to out.
		Files.writeString(dir.resolve("pay_calc.pli"), PROGRAM);
		File out = dir.resolve("out").toFile();
		ChildJava r = ChildJava.run(dir.toFile(), "com.welbenex.compiler.CompilerPLI", "-out:jar", "-out:run",
				"-out:dir", out.getPath(), "-classpath", System.getProperty("java.class.path"), "pay_calc.pli");
		// PAY_CALC becomes the class PayCalc and the structure REC becomes its own class Rec. Both
		// .class files must exist next to the generated source and the jar.
		assertTrue(new File(out, "PayCalc.java").isFile(), r.out + r.err);
		assertTrue(new File(out, "PayCalc.class").isFile(), r.out + r.err);
		assertTrue(new File(out, "Rec.class").isFile(), r.out + r.err);
		assertTrue(new File(out, "PayCalc.jar").isFile(), r.out + r.err);
		// -out:run runs the program after the build, so its println lands in the child's output
		// before the compiler reports exit code 0.
		assertTrue(r.out.contains("count=10 qty=10"), r.out + r.err);
		assertTrue(r.out.contains("Exit Code: 0"), r.out + r.err);
		// the jar runs on its own, as its Main-Class and on a class path
		String java = System.getProperty("java.home") + "/bin/java";
		// The first command relies on the jar's manifest Main-Class and the second names PayCalc
		// on a class path. Both must exit 0 and print the same line without the test class path.
		for (String[] run : new String[][] {{java, "-jar", "PayCalc.jar"}, {java, "-cp", "PayCalc.jar", "PayCalc"}}) {
			// Stderr is merged into stdout so that a failing run's stack trace appears in the
			// assertion message.
			Process p = new ProcessBuilder(run).directory(out).redirectErrorStream(true).start();
			String text = new String(p.getInputStream().readAllBytes());
			assertEquals(0, p.waitFor(), text);
			assertTrue(text.contains("count=10 qty=10"), text);
		}
	}

	@Test
	void preprocessorsRunInTurnBeforeTheCompile(@TempDir Path dir) throws Exception {
		// Each SQL test uses its own table name, so the tests do not see each other's rows.
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_pp; CREATE TABLE cpli_pp(a INT); INSERT INTO cpli_pp VALUES (1), (2), (3)");
			// The macro stage replaces LIMIT with '5', so N = LIMIT assigns 5. The table holds
			// three rows, so COUNT(*) puts 3 into HV, giving "n=5 hv=3".
			Files.writeString(dir.resolve("pp.pli"), String.join("\n",
					" %DCL LIMIT CHAR;",
					" %LIMIT = '5';",
					" PP: PROC OPTIONS(MAIN);",
					"   DCL (N, HV) FIXED BIN(31);",
					"   N = LIMIT;",
					"   EXEC SQL SELECT COUNT(*) INTO :HV FROM CPLI_PP;",
					"   EXEC DLI GU SEGMENT(ROOT);",
					"   EXEC JAVA { System.out.println(\"n=\" + n + \" hv=\" + hv); } END EXEC;",
					" END PP;", ""));
			// The four -pp flags chain macro, SQL, ETP and DLI preprocessing before the compile.
			// -java supplies the command that runs the built program, with the default SQL
			// connection given as system properties.
			ChildJava r = ChildJava.run(dir.toFile(), "com.welbenex.compiler.CompilerPLI", "-pp:macro", "-ppsql", "-ppetp",
					"-ppdli", "-out:run", "-out:dir", "out", "-classpath", System.getProperty("java.class.path"), "-java",
					"java -Dsql.default.url=" + db + " -Dsql.default.driver=org.postgresql.Driver -Dsql.default.user=welbenex"
							+ " -Dsql.default.password=welbenex", "pp.pli");
			assertTrue(r.out.contains("n=5 hv=3"), r.out + r.err);
			// Each stage leaves its output beside the classes as pp.<stage>, one file per
			// preprocessor.
			for (String stage : new String[] {"mpp", "sqlpp", "etppp", "dlipp"}) {
				assertTrue(new File(dir.toFile(), "out/pp." + stage).isFile(), stage);
			}
			// The DLI stage must rewrite the EXEC DLI statement, so its output keeps no EXEC DLI
			// text.
			assertTrue(!Files.readString(dir.resolve("out/pp.dlipp")).contains("EXEC DLI"), "the DLI stage drops EXEC DLI");
			s.execute("DROP TABLE cpli_pp");
		}
	}

	@Test
	void sqlHostVariableInWhereIsBoundAndTheStageKeepsTheFileName(@TempDir Path tmp) throws Exception {
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		// The working directory's own name holds a dot, yet every stage file must still be named
		// sq.<stage> after the source file.
		Path dir = Files.createDirectory(tmp.resolve("tmp.X"));
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_staff; CREATE TABLE cpli_staff(id INT, name VARCHAR(10));"
					+ " INSERT INTO cpli_staff VALUES (1, 'ANN'), (2, 'BOB')");
			// K is 2 when the SELECT runs, so the WHERE binds 2 and fetches BOB.
			Files.writeString(dir.resolve("sq.pli"), String.join("\n",
					" SQ: PROC OPTIONS(MAIN);",
					"   DCL N CHAR(10);",
					"   DCL K FIXED BIN(31);",
					"   K = 2;",
					"   EXEC SQL SELECT NAME INTO :N FROM CPLI_STAFF WHERE ID = :K;",
					"   PUT LIST(N);",
					" END SQ;", ""));
			ChildJava r = ChildJava.run(dir.toFile(), "com.welbenex.compiler.CompilerPLI", "-pp:macro", "-ppsql", "-ppetp", "-ppdli", "-out:run",
					"-out:dir", "out", "-classpath", System.getProperty("java.class.path"), "-java",
					"java -Dsql.default.url=" + db + " -Dsql.default.driver=org.postgresql.Driver -Dsql.default.user=welbenex"
							+ " -Dsql.default.password=welbenex", "sq.pli");
			assertTrue(r.out.contains("BOB"), r.out + r.err);
			// The compiler's exit code reflects the run, so a failed fetch would show here as well
			// as in the missing name.
			assertEquals(0, r.exitCode, r.out + r.err);
			for (String stage : new String[] { "sqlpp", "etppp", "dlipp" })
				assertTrue(new File(dir.toFile(), "out/sq." + stage).isFile(), "each stage's output is named after the file");
			s.execute("DROP TABLE cpli_staff");
		}
	}

	@Test
	void updateDeleteAndInsertChangeTheTableAndCountTheRows(@TempDir Path dir) throws Exception {
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_udi; CREATE TABLE cpli_udi(id INT, name VARCHAR(10));"
					+ " INSERT INTO cpli_udi VALUES (1, 'ANN'), (2, 'BOB'), (3, 'CID')");
			// The UPDATE changes one row, so SQLERRD(3) prints 1. Id 3 and then id 1 are deleted
			// and id 4 is inserted, leaving ids 2 and 4.
			Files.writeString(dir.resolve("udi.pli"), String.join("\n",
					" UDI: PROC OPTIONS(MAIN);",
					"   DCL V CHAR(10);",
					"   DCL K FIXED BIN(31);",
					"   K = 2; V = 'ZED';",
					"   EXEC SQL UPDATE CPLI_UDI SET NAME = :V WHERE ID = :K;",
					"   PUT LIST(SQLCA.SQLERRD(3));",
					"   K = 3;",
					"   EXEC SQL DELETE FROM CPLI_UDI WHERE ID = :K;",
					"   K = 4; V = 'DAN';",
					"   EXEC SQL INSERT INTO CPLI_UDI VALUES (:K, :V);",
					"   EXEC SQL DELETE FROM CPLI_UDI WHERE ID = 1;",
					"   EXEC SQL COMMIT;",
					" END UDI;", ""));
			ChildJava r = runSql(dir, db, "udi.pli");
			// The compiler prints "Executing: <class>" before the program's output, so the first
			// value after that line is the UPDATE's row count.
			assertTrue(r.out.contains("Executing: Udi" + System.lineSeparator() + "1 "), r.out + r.err);
			ResultSet rs = s.executeQuery("SELECT string_agg(id || name, ',' ORDER BY id) FROM cpli_udi");
			rs.next();
			// The program's CHAR(10) values go into the VARCHAR(10) column with their padding.
			// 'ZED' is stored as ZED plus seven blanks, which string_agg shows after each id.
			assertEquals("2ZED       ,4DAN       ", rs.getString(1), "a CHAR(10) host variable holds its pad; " + r.out + r.err);
			s.execute("DROP TABLE cpli_udi");
		}
	}

	@Test
	void sqlcodeIsZeroAfterEachSuccessfulStatement(@TempDir Path dir) throws Exception {
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_sqlcode_i42; CREATE TABLE cpli_sqlcode_i42(id INT, name VARCHAR(10)); INSERT INTO cpli_sqlcode_i42 VALUES (1, 'ANN')");
			// The DELETE finds id 1 and sets SQLCODE 0, which prints DELETED. The SELECT then
			// finds no row, giving 100. The INSERT succeeds, giving 0 again, so the output reads
			// "DELETED 100 0 ".
			Files.writeString(dir.resolve("sqc.pli"), String.join("\n",
					" SQC: PROC OPTIONS(MAIN);",
					"   DCL N CHAR(10);",
					"   DCL K FIXED BIN(31);",
					"   K = 1;",
					"   EXEC SQL DELETE FROM CPLI_SQLCODE_I42 WHERE ID = :K;",
					"   IF SQLCA.SQLCODE = 0 THEN PUT LIST('DELETED');",
					"   EXEC SQL SELECT NAME INTO :N FROM CPLI_SQLCODE_I42 WHERE ID = :K;",
					"   PUT LIST(SQLCA.SQLCODE);",
					"   EXEC SQL INSERT INTO CPLI_SQLCODE_I42 VALUES (:K, 'BOB');",
					"   PUT LIST(SQLCA.SQLCODE);",
					" END SQC;", ""));
			ChildJava r = runSql(dir, db, "sqc.pli");
			assertTrue(r.out.contains("Executing: Sqc" + System.lineSeparator() + "DELETED 100 0 "), r.out + r.err);
			s.execute("DROP TABLE cpli_sqlcode_i42");
		}
	}

	@Test
	void aFixedBin15IndicatorTellsANullColumn(@TempDir Path dir) throws Exception {
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_nul_i79; CREATE TABLE cpli_nul_i79(id INT, name VARCHAR(10)); INSERT INTO cpli_nul_i79 VALUES (1, NULL)");
			// NI starts at 5 so that printing -1 proves the fetch wrote the indicator for the NULL
			// name.
			Files.writeString(dir.resolve("nul.pli"), String.join("\n",
					" NUL: PROC OPTIONS(MAIN);",
					"   DCL N CHAR(10);",
					"   DCL NI FIXED BIN(15);",
					"   NI = 5;",
					"   EXEC SQL SELECT NAME INTO :N :NI FROM CPLI_NUL_I79 WHERE ID = 1;",
					"   PUT LIST(NI);",
					" END NUL;", ""));
			ChildJava r = runSql(dir, db, "nul.pli");
			assertTrue(r.out.contains("Executing: Nul" + System.lineSeparator() + "-1 "), r.out + r.err);
			s.execute("DROP TABLE cpli_nul_i79");
		}
	}

	@Test
	void binaryHostVariablesAreReadAtTheirWidth(@TempDir Path dir) throws Exception {
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_wide_i81; CREATE TABLE cpli_wide_i81(b INT, k INT, l BIGINT); INSERT INTO cpli_wide_i81 VALUES (5, 70000, 5000000000)");
			// Each value needs the width its variable declares. 70000 is above 32767, the largest
			// FIXED BIN(15) value, and 5000000000 is above 2147483647, the largest 32-bit value.
			Files.writeString(dir.resolve("wide.pli"), String.join("\n",
					" WIDE: PROC OPTIONS(MAIN);",
					"   DCL B FIXED BIN(7);",
					"   DCL K FIXED BIN(20);",
					"   DCL L FIXED BIN(63);",
					"   EXEC SQL SELECT B, K, L INTO :B, :K, :L FROM CPLI_WIDE_I81;",
					"   PUT LIST(B, K, L);",
					" END WIDE;", ""));
			ChildJava r = runSql(dir, db, "wide.pli");
			assertTrue(r.out.contains("Executing: Wide" + System.lineSeparator() + "5 70000 5000000000 "), r.out + r.err);
			s.execute("DROP TABLE cpli_wide_i81");
		}
	}

	@Test
	void aCursorTakesItsHostValuesAtOpen(@TempDir Path dir) throws Exception {
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_cur; CREATE TABLE cpli_cur(id INT, name VARCHAR(10));"
					+ " INSERT INTO cpli_cur VALUES (1, 'ANN'), (2, 'BOB'), (3, 'CID')");
			// K is 0 at DECLARE and 1 at OPEN. Binding at OPEN skips ANN and fetches BOB then CID,
			// whereas binding at DECLARE would start with ANN.
			Files.writeString(dir.resolve("cur.pli"), String.join("\n",
					" CUR: PROC OPTIONS(MAIN);",
					"   DCL N CHAR(10);",
					"   DCL K FIXED BIN(31);",
					"   K = 0;",
					"   EXEC SQL DECLARE C1 CURSOR FOR SELECT NAME FROM CPLI_CUR WHERE ID > :K ORDER BY ID;",
					"   K = 1;",
					"   EXEC SQL OPEN C1;",
					"   EXEC SQL FETCH C1 INTO :N;",
					"   PUT LIST(N);",
					"   EXEC SQL FETCH C1 INTO :N;",
					"   PUT LIST(N);",
					" END CUR;", ""));
			ChildJava r = runSql(dir, db, "cur.pli");
			assertTrue(r.out.contains("BOB CID "), r.out + r.err);
			s.execute("DROP TABLE cpli_cur");
		}
	}

	@Test
	void insertUpdateAndDeleteCloseTheirStatements(@TempDir Path dir) throws Exception {
		// from its first run each statement is prepared on the server, where it stays until closed
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_leak; CREATE TABLE cpli_leak(id INT)");
			// Each pass counts the session's server-side prepared statements. K keeps the count
			// after the first pass and N the count after the fifth. Any INSERT, UPDATE or DELETE
			// statement left open would make N - K above 0.
			Files.writeString(dir.resolve("leak.pli"), String.join("\n",
					" LEAK: PROC OPTIONS(MAIN);",
					"   DCL (I, K, N) FIXED BIN(31);",
					"   DO I = 1 TO 5;",
					"     EXEC SQL INSERT INTO CPLI_LEAK VALUES (:I);",
					"     EXEC SQL UPDATE CPLI_LEAK SET ID = 0 WHERE ID = :I;",
					"     EXEC SQL DELETE FROM CPLI_LEAK WHERE ID = 0;",
					"     EXEC SQL SELECT COUNT(*) INTO :N FROM PG_PREPARED_STATEMENTS;",
					"     IF I = 1 THEN K = N;",
					"   END;",
					"   PUT LIST(N - K);",
					" END LEAK;", ""));
			// With prepareThreshold=1 the PostgreSQL driver prepares a statement on the server
			// from its first execution, so each open statement shows in PG_PREPARED_STATEMENTS.
			ChildJava r = runSql(dir, db + "?prepareThreshold=1", "leak.pli");
			assertTrue(r.out.contains("Executing: Leak" + System.lineSeparator() + "0 "), "statements left after the first round; " + r.out + r.err);
			s.execute("DROP TABLE cpli_leak");
		}
	}

	@Test
	void aHostVariableInAJoinConditionIsBound(@TempDir Path dir) throws Exception {
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_jna, cpli_jnb; CREATE TABLE cpli_jna(id INT, name VARCHAR(10)); CREATE TABLE cpli_jnb(id INT, qty INT);"
					+ " INSERT INTO cpli_jna VALUES (1, 'ANN'), (2, 'BOB'), (3, 'CID'); INSERT INTO cpli_jnb VALUES (1, 5), (2, 7), (3, 5)");
			// With Q = 5 the join keeps ids 1 and 3, and ID > 1 leaves only id 3, so N is CID and
			// SQLCODE is 0. The host variable in the ON clause must be bound like the one in
			// WHERE.
			Files.writeString(dir.resolve("jn.pli"), String.join("\n",
					" JN: PROC OPTIONS(MAIN);",
					"   DCL N CHAR(10);",
					"   DCL (Q, K) FIXED BIN(31);",
					"   Q = 5; K = 1;",
					"   EXEC SQL SELECT CPLI_JNA.NAME INTO :N FROM CPLI_JNA JOIN CPLI_JNB ON CPLI_JNB.ID = CPLI_JNA.ID AND CPLI_JNB.QTY = :Q",
					"     WHERE CPLI_JNA.ID > :K;",
					"   PUT LIST(N, SQLCA.SQLCODE);",
					" END JN;", ""));
			ChildJava r = runSql(dir, db, "jn.pli");
			assertTrue(r.out.contains("Executing: Jn" + System.lineSeparator() + "CID 0 "), r.out + r.err);
			s.execute("DROP TABLE cpli_jna, cpli_jnb");
		}
	}

	@Test
	void orderByAColumnNumberSortsTheRows(@TempDir Path dir) throws Exception {
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_ord; CREATE TABLE cpli_ord(id INT); INSERT INTO cpli_ord VALUES (3), (1), (2)");
			// The rows are inserted as 3, 1, 2, so output of 1 2 3 shows the ORDER BY 1 was
			// applied.
			Files.writeString(dir.resolve("ord.pli"), String.join("\n",
					" ORD: PROC OPTIONS(MAIN);",
					"   DCL (K, N) FIXED BIN(31);",
					"   EXEC SQL DECLARE C1 CURSOR FOR SELECT ID FROM CPLI_ORD WHERE ID > 0 ORDER BY 1;",
					"   EXEC SQL OPEN C1;",
					"   DO K = 1 TO 3;",
					"     EXEC SQL FETCH C1 INTO :N;",
					"     PUT LIST(N);",
					"   END;",
					" END ORD;", ""));
			ChildJava r = runSql(dir, db, "ord.pli");
			assertTrue(r.out.contains("Executing: Ord" + System.lineSeparator() + "1 2 3 "), r.out + r.err);
			s.execute("DROP TABLE cpli_ord");
		}
	}

	@Test
	void aUnionOperandWithoutWhereTakesEveryRow(@TempDir Path dir) throws Exception {
		String db = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (Connection c = DriverManager.getConnection(db, "welbenex", "welbenex"); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cpli_una, cpli_unb; CREATE TABLE cpli_una(id INT, name VARCHAR(10)); CREATE TABLE cpli_unb(id INT, name VARCHAR(10));"
					+ " INSERT INTO cpli_una VALUES (1, NULL), (2, 'BOB'); INSERT INTO cpli_unb VALUES (3, 'CID')");
			// Only id 1 has a NULL name in the first table and the second table's SELECT has no
			// WHERE, so the cursor yields 1 and 3. A + B is 4 in either fetch order.
			Files.writeString(dir.resolve("un.pli"), String.join("\n",
					" UN: PROC OPTIONS(MAIN);",
					"   DCL A FIXED BIN(31) INIT(0);",
					"   DCL B FIXED BIN(31) INIT(0);",
					"   EXEC SQL DECLARE C1 CURSOR FOR SELECT ID FROM CPLI_UNA WHERE NAME IS NULL UNION SELECT ID FROM CPLI_UNB;",
					"   EXEC SQL OPEN C1;",
					"   EXEC SQL FETCH C1 INTO :A;",
					"   EXEC SQL FETCH C1 INTO :B;",
					"   PUT LIST(A + B, SQLCA.SQLCODE);",
					" END UN;", ""));
			ChildJava r = runSql(dir, db, "un.pli");
			assertTrue(r.out.contains("Executing: Un" + System.lineSeparator() + "4 0 "), r.out + r.err);
			s.execute("DROP TABLE cpli_una, cpli_unb");
		}
	}

	@Test
	void missingFileGivesMessage105AndUsage(@TempDir Path dir) throws Exception {
		// A source file that does not exist ends the compile with exit code 16, message 0105 and
		// the usage text.
		ChildJava r = ChildJava.run(dir.toFile(), "com.welbenex.compiler.CompilerPLI", "nosuch.pli");
		assertEquals(16, r.exitCode);
		String all = r.out + r.err;
		assertTrue(all.contains("0105"), all);
		assertTrue(all.contains("Usage:"), all);
	}

	@Test
	void syntaxErrorIsReportedWithItsLine(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("bad.pli"), " BAD: PROC OPTIONS(MAIN);\n  DCL X FIXED BIN(31);\n  X = = 3;\n END BAD;\n");
		ChildJava r = ChildJava.run(dir.toFile(), "com.welbenex.compiler.CompilerPLI", "-out:dir", "out", "bad.pli");
		String all = r.out + r.err;
		assertTrue(all.contains("bad.pli 3:") && all.contains("Syntax error"), all);
		assertEquals(8, r.exitCode, all);
		assertTrue(!all.contains("Building:"), "the compile stops at the syntax error");
	}

	@Test
	void aJavacFailureEndsTheCompileWithoutARun(@TempDir Path dir) throws Exception {
		// undefinedName leaves javac with "cannot find symbol". The compiler exits 16 and never
		// reaches "Executing:", although -out:run was given.
		Files.writeString(dir.resolve("badj.pli"), " BADJ: PROC OPTIONS(MAIN);\n  EXEC JAVA { int k = undefinedName; } END EXEC;\n END BADJ;\n");
		ChildJava r = ChildJava.run(dir.toFile(), "com.welbenex.compiler.CompilerPLI", "-out:run", "-out:dir", "out", "-classpath",
				System.getProperty("java.class.path"), "badj.pli");
		String all = r.out + r.err;
		assertTrue(all.contains("cannot find symbol"), all);
		assertEquals(16, r.exitCode, all);
		assertTrue(!all.contains("Executing:"), all);
	}

	@Test
	void aZeroDivisorRaisesZerodivide(@TempDir Path dir) throws Exception {
		// The ON ZERODIVIDE unit prints ZD when A / Z divides by 0. The program then goes on to
		// print AFTER.
		Files.writeString(dir.resolve("zd.pli"), String.join("\n",
				" ZD: PROC OPTIONS(MAIN);",
				"   DCL (A, N, Z) FIXED BIN(31);",
				"   ON ZERODIVIDE PUT LIST('ZD');",
				"   A = 5; Z = 0;",
				"   N = A / Z;",
				"   PUT LIST('AFTER');",
				" END ZD;", ""));
		ChildJava r = ChildJava.run(dir.toFile(), "com.welbenex.compiler.CompilerPLI", "-out:run", "-out:dir", "out", "-classpath",
				System.getProperty("java.class.path"), "zd.pli");
		assertTrue(r.out.contains("Executing: Zd" + System.lineSeparator() + "ZD AFTER "), r.out + r.err);
	}

	/** Compiles the program with the macro and SQL preprocessors and runs it against the database at url. */
	private static ChildJava runSql(Path dir, String url, String source) throws Exception {
		// Unlike the preprocessor test, only the macro and SQL stages run here, with the database
		// URL given by the caller. Query parameters such as prepareThreshold therefore reach the
		// running program.
		return ChildJava.run(dir.toFile(), "com.welbenex.compiler.CompilerPLI", "-pp:macro", "-ppsql", "-out:run",
				"-out:dir", "out", "-classpath", System.getProperty("java.class.path"), "-java",
				"java -Dsql.default.url=" + url + " -Dsql.default.driver=org.postgresql.Driver -Dsql.default.user=welbenex"
						+ " -Dsql.default.password=welbenex", source);
	}
}
