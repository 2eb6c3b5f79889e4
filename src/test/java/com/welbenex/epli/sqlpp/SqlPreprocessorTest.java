package com.welbenex.epli.sqlpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.EPLICompilerTest;
import com.welbenex.epli.ErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SQL preprocessor stage as EPLICompiler.Compile runs it (behind its licence check):
 * PLSQLT/PLSQL and EPLSQLActions, on PL/I sources of the test's own.
 */
public class SqlPreprocessorTest {

	@TempDir
	Path dir;

	private static final String PROGRAM =
			"DCL 1 EMP,\n" +
			"      2 EMPNO FIXED BIN(31),\n" +
			"      2 SALARY FIXED DEC(9,2),\n" +
			"      2 ENAME CHAR(20) VARYING;\n" +
			"DCL (NUM, CNT) FIXED BIN(15);\n" +
			"EXEC SQL INCLUDE SQLCA;\n" +
			"EXEC SQL DECLARE C1 CURSOR FOR SELECT EMPNO, SALARY, ENAME FROM EMPLOYEE WHERE EMPNO > :CNT;\n" +
			"EXEC SQL OPEN C1;\n" +
			"EXEC SQL FETCH C1 INTO :EMP.EMPNO, :SALARY, :ENAME;\n" +
			"EXEC SQL CLOSE C1;\n" +
			"EXEC SQL SELECT COUNT(*) INTO :CNT FROM EMPLOYEE;\n" +
			"EXEC SQL INSERT INTO EMPLOYEE (EMPNO, ENAME) VALUES (:EMPNO, :ENAME);\n" +
			"EXEC SQL UPDATE EMPLOYEE SET ENAME = :ENAME WHERE EMPNO = :EMPNO;\n" +
			"EXEC SQL DELETE FROM EMPLOYEE WHERE EMPNO = 1;\n" +
			"EXEC SQL COMMIT;\n" +
			"EXEC SQL ROLLBACK;\n" +
			"PUT LIST(CNT);\n";

	/** The .sqlpp text the stage writes for source (a file in dir). */
	private String preprocess(String name, String source) throws Exception {
		Path file = dir.resolve(name);
		Files.write(file, source.getBytes(StandardCharsets.UTF_8));
		ErrorHandler.StatsReset();
		EPLICompiler.SetRC(-2);
		EPLICompiler.CompUnitPush(file.toString());
		PLSQLT lexer = new PLSQLT(CharStreams.fromPath(file));
		lexer.removeErrorListeners();
		lexer.addErrorListener(ErrorHandler.INSTANCE);
		PLSQL parser = new PLSQL(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(ErrorHandler.INSTANCE);
		ParseTree tree = parser.compilationUnit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		new EPLSQLActions(ps).visit(tree);
		ps.flush();
		return out.toString("UTF-8");
	}

	@Test
	public void turnsExecSqlIntoSqlContextCalls() throws Exception {
		String out = preprocess("emp.pli", PROGRAM);
		// the PL/I text stays, SQLCA comes in from the packaged member, each statement is an EXEC JAVA block
		assertTrue(out.startsWith("DCL 1 EMP,\n      2 EMPNO FIXED BIN(31),"), out);
		assertTrue(out.contains("%LINE (1, '/include/sqlca.inc');\n/* SQL communication area"), out);
		// after the member the lines count on from the INCLUDE's own line (6)
		assertTrue(out.matches("(?s).*%LINE \\(6, '[^']*emp.pli'\\);\n\nEXEC JAVA.*"), out);
		assertTrue(out.contains("getCursors().allocateOpen(\"C1\",false);"), out);
		assertTrue(out.contains("\"  WHERE  EMPNO >  ? \","), out);
		assertTrue(out.contains("_sqlCursor.open();"), out);
		assertTrue(out.contains("getCursors().close(\"C1\");"), out);
		assertTrue(out.contains("\"INSERT INTO EMPLOYEE ( EMPNO \" +"), out);
		assertTrue(out.contains("\"UPDATE EMPLOYEE SET ENAME = \" +\n\"?  WHERE  EMPNO =  ? \""), out);
		assertTrue(out.contains("\"DELETE FROM EMPLOYEE  WHERE  EMPNO =  ? \""), out);
		assertTrue(out.contains("SqlContext.getInstance().commit();"), out);
		assertTrue(out.contains("SqlContext.getInstance().rollback();"), out);
		assertTrue(out.trim().endsWith("PUT LIST(CNT);"), out);
		assertEquals(10, out.split("EXEC JAVA").length - 1);
	}

	@Test
	public void resolvesHostVariablesThroughTheirDeclarations() throws Exception {
		String out = preprocess("host.pli", PROGRAM);
		// a qualified, a partly qualified, a plain and a factored (CNT) reference, each with its declared type
		assertTrue(out.contains(":EMP.EMPNO = _resultSet.getInt(1);"), out);
		assertTrue(out.contains(":SALARY = (java.math.BigDecimal)_resultSet.getBigDecimal(2);"), out);
		assertTrue(out.contains(":ENAME = _resultSet.getString(3);"), out);
		assertTrue(out.contains(":CNT = _resultSet.getShort(1);"), out);
		assertTrue(out.contains("_sqlPreparedStatement.setInt(1, :EMPNO);"), out);
		assertTrue(out.contains("_sqlPreparedStatement.setString(2, :ENAME);"), out);
		// without a database a constant is bound by its own type
		assertTrue(out.contains("_sqlPreparedStatement.setInt(1, 1);"), out);
	}

	/** A constant in an UPDATE's SET stays in the SQL text, a comma between it and the next assignment. */
	@Test
	public void updateKeepsSetConstantsInTheSqlText() throws Exception {
		String out = preprocess("set.pli", "DCL SAL FIXED BIN(31);\n"
				+ "EXEC SQL UPDATE STAFF SET NAME = 'X', SALARY = :SAL WHERE ID = 1;\n"
				+ "EXEC SQL UPDATE STAFF SET SALARY = :SAL, NAME = 'X' WHERE ID = 1;\n"
				+ "EXEC SQL UPDATE STAFF SET SALARY = 100 WHERE ID = 1;\n");
		assertTrue(out.contains("\"UPDATE STAFF SET NAME = 'X',SALARY = \" +\n\"?  WHERE  ID =  ? \""), out);
		assertTrue(out.contains("\"UPDATE STAFF SET SALARY = \" +\n\"?,NAME = 'X'  WHERE  ID =  ? \""), out);
		assertTrue(out.contains("\"UPDATE STAFF SET SALARY = 100  WHERE  ID =  ? \""), out);
	}

	/** An expression in SET stays in the SQL text, its host variables bound in order. */
	@Test
	public void updateKeepsSetExpressionsAndBindsTheirHostVariables() throws Exception {
		String out = preprocess("expr.pli", "DCL N CHAR(10) VARYING;\nDCL R FIXED DEC(9,2);\n"
				+ "EXEC SQL UPDATE STAFF SET SALARY = SALARY * 1.1 WHERE ID = 1;\n"
				+ "EXEC SQL UPDATE STAFF SET SALARY = SALARY + 100, NAME = :N WHERE ID = 1;\n"
				+ "EXEC SQL UPDATE STAFF SET SALARY = :R * SALARY WHERE ID = 2;\n");
		assertTrue(out.contains("\"UPDATE STAFF SET SALARY = SALARY * 1.1 \" +\n\"  WHERE  ID =  ? \""), out);
		assertTrue(out.contains("\"UPDATE STAFF SET SALARY = SALARY + 100 \" +\n\",NAME = \" +\n\"?  WHERE  ID =  ? \""), out);
		assertTrue(out.contains("_sqlPreparedStatement.setString(1, :N);\n_sqlPreparedStatement.setInt(2, 1);"), out);
		assertTrue(out.contains("\"UPDATE STAFF SET SALARY = ? * SALARY \" +"), out);
		assertTrue(out.contains("_sqlPreparedStatement.setBigDecimal(1, :R);\n_sqlPreparedStatement.setInt(2, 2);"), out);
	}

	/** A column may lead || in SET as it leads + - * /: the concatenation stays in the SQL text. */
	@Test
	public void updateKeepsAConcatenationLedByAColumn() throws Exception {
		String out = preprocess("cat.pli", "EXEC SQL UPDATE STAFF SET NAME = NAME || 'X' WHERE ID = 1;\n");
		assertTrue(out.contains("\"UPDATE STAFF SET NAME = NAME || 'X' \" +\n\"  WHERE  ID =  ? \""), out);
	}

	/** Constants in INSERT VALUES stay in the SQL text, as in SET; the host variables among them are bound to their columns. */
	@Test
	public void insertKeepsValuesConstantsInTheSqlText() throws Exception {
		String out = preprocess("ins.pli", "DCL K FIXED BIN(31);\nEXEC SQL INSERT INTO STAFF (ID, NAME, SALARY) VALUES (6, 'FAY', 10.50);\n"
				+ "EXEC SQL INSERT INTO STAFF (NAME, ID) VALUES ('O''K', :K);\n");
		assertTrue(out.contains("\") VALUES (6,'FAY',10.50)\"\n);\nObject _sqlObject=null;\nint _rowCount"), out);
		assertTrue(out.contains("\") VALUES ('O''K'," + "\" +\n\"?)\"\n);\nObject _sqlObject=null;\n_sqlPreparedStatement.setInt(1, :K);"), out);
	}

	/** NULL as an INSERT value and as a SET value stays in the SQL text. */
	@Test
	public void nullIsAValueInInsertAndSet() throws Exception {
		String out = preprocess("nul.pli", "DCL N CHAR(10) VARYING;\nEXEC SQL INSERT INTO STAFF (ID, NAME, SALARY) VALUES (8, :N, NULL);\n"
				+ "EXEC SQL UPDATE STAFF SET SALARY = NULL WHERE ID = 1;\n");
		assertTrue(out.contains("\") VALUES (8,\" +\n\"?,NULL)\"\n);\nObject _sqlObject=null;\n_sqlPreparedStatement.setString(1, :N);\nint _rowCount"), out);
		assertTrue(out.contains("\"UPDATE STAFF SET SALARY = NULL  WHERE  ID =  ? \""), out);
	}

	/** After THEN the statement is the IF's unit and an ELSE follows it; the Java javac takes. */
	@Test
	public void aStatementAfterThenIsTheUnitAndElseFollows() throws Exception {
		String out = preprocess("ite.pli", " ITE: PROC;\n   DCL K FIXED BIN(31);\n   EXEC SQL INCLUDE SQLCA;\n"
				+ "   IF K > 1 THEN EXEC SQL DELETE FROM STAFF WHERE ID = :K;\n   ELSE K = 0;\n END ITE;\n");
		assertEquals(0, EPLICompilerTest.compile(dir, false, out));
		String java = EPLICompilerTest.generated(dir);
		assertTrue(java.matches("(?s).*\\} // of EXEC JAVA\\s+\\} else \\{\\s+k = Integer\\.valueOf\\(\\(int\\)0\\);.*"), java);
		assertEquals("", EPLICompilerTest.javac(dir));
	}

	/** After WHEN (...) or OTHERWISE the statement is the unit too: the SELECT group compiles and javac takes it. */
	@Test
	public void aStatementAfterWhenOrOtherwiseIsTheUnit() throws Exception {
		String out = preprocess("sel.pli", " SEL: PROC;\n   DCL K FIXED BIN(31);\n   EXEC SQL INCLUDE SQLCA;\n   SELECT (K);\n"
				+ "     WHEN (1) EXEC SQL DELETE FROM STAFF WHERE ID = 1;\n     OTHERWISE EXEC SQL DELETE FROM STAFF WHERE ID = :K;\n   END;\n END SEL;\n");
		assertEquals(0, EPLICompilerTest.compile(dir, false, out));
		assertEquals("", EPLICompilerTest.javac(dir));
	}

	/** After an EXEC SQL over several lines the lines count on from its last: a message on the next line names that line. */
	@Test
	public void linesCountOnFromTheLastLineOfAStatement() throws Exception {
		String out = preprocess("lines.pli", " LINES: PROC;\n   DCL K FIXED BIN(31);\n   EXEC SQL INCLUDE SQLCA;\n   K = 2;\n"
				+ "   EXEC SQL UPDATE TBL\n        SET NAME = 'OTH'\n        WHERE ID = :K;\n   K = = 1;\n END LINES;\n");
		Path result = dir.resolve("result.txt");
		ErrorHandler.EclipseOutput(result.toFile());
		assertEquals(8, EPLICompilerTest.compile(dir, false, out));
		assertTrue(Files.readString(result).matches("(?s).*!\\S+lines\\.pli 8: \\(Col 8\\) 0200E.*"), Files.readString(result));
	}

	/** UPDATE and DELETE without WHERE take every row. */
	@Test
	public void updateAndDeleteWithoutWhereTakeEveryRow() throws Exception {
		String out = preprocess("all.pli", "DCL SAL FIXED BIN(31);\nEXEC SQL UPDATE STAFF SET SALARY = :SAL;\nEXEC SQL DELETE FROM STAFF;\n");
		assertTrue(out.contains("\"UPDATE STAFF SET SALARY = \" +\n\"? \"\n);"), out);
		assertTrue(out.contains("_sqlPreparedStatement.setInt(1, :SAL);"), out);
		assertTrue(out.contains("\"DELETE FROM STAFF \"\n);"), out);
	}

	/** A decimal, a long and a negative constant in WHERE are each bound as a Java literal of their own type. */
	@Test
	public void bindsDecimalLongAndNegativeConstantsByTheirType() throws Exception {
		String out = preprocess("whr.pli", "EXEC SQL DELETE FROM STAFF WHERE SALARY > 1000.50;\n"
				+ "EXEC SQL DELETE FROM STAFF WHERE ID = 12345678901;\nEXEC SQL DELETE FROM STAFF WHERE ID = -1;\n");
		assertTrue(out.contains("_sqlPreparedStatement.setBigDecimal(1, new java.math.BigDecimal(\"1000.50\"));"), out);
		assertTrue(out.contains("_sqlPreparedStatement.setLong(1, 12345678901L);"), out);
		assertTrue(out.contains("_sqlPreparedStatement.setInt(1, -1);"), out);
	}

	/** Every parameter of a WHERE (BETWEEN, IN) is bound in order, in UPDATE and DELETE; IS NULL needs none. */
	@Test
	public void bindsEveryWhereParameterInOrder() throws Exception {
		String out = preprocess("prm.pli", "DCL (LO, HI) FIXED BIN(31);\nEXEC SQL DELETE FROM STAFF WHERE ID BETWEEN :LO AND :HI;\n"
				+ "EXEC SQL UPDATE STAFF SET NAME = 'X' WHERE ID IN (2, 3) AND SALARY >= 0.5;\nEXEC SQL DELETE FROM STAFF WHERE NAME IS NULL;\n");
		assertTrue(out.contains("_sqlPreparedStatement.setInt(1, :LO );\n_sqlPreparedStatement.setInt(2, :HI );"), out);
		assertTrue(out.contains("_sqlPreparedStatement.setInt(2, 3);\n_sqlPreparedStatement.setBigDecimal(3, new java.math.BigDecimal(\"0.5\"));"), out);
		assertTrue(out.contains("\"DELETE FROM STAFF  WHERE  NAME IS NULL \"\n);\nObject _sqlObject=null;\nint _rowCount"), out);
	}

	/** A singleton SELECT * or one with fewer items than INTO variables reads each column by its place, typed by its host variable. */
	@Test
	public void selectIntoMoreVariablesThanNamedColumns() throws Exception {
		String out = preprocess("star.pli", "DCL (A, B) FIXED BIN(31);\nDCL N CHAR(10) VARYING;\nEXEC SQL SELECT * INTO :A, :N FROM STAFF WHERE ID = 1;\n"
				+ "EXEC SQL SELECT ID INTO :B, :N FROM STAFF WHERE ID = 2;\n");
		assertTrue(out.contains(":A = _resultSet.getInt(1);\n:N = _resultSet.getString(2);"), out);
		assertTrue(out.contains(":B = _resultSet.getInt(1);\n:N = _resultSet.getString(2);"), out);
	}

	/** CONNECT TO passes a literal's text once quoted, a host variable with its colon for EXEC JAVA to resolve. */
	@Test
	public void connectToPassesLiteralsAndHostVariables() throws Exception {
		String out = preprocess("con.pli", "EXEC SQL CONNECT TO 'jdbc:postgresql://127.0.0.1/db' USER 'u' USING 'p' DRIVER 'org.postgresql.Driver';\n"
				+ "EXEC SQL CONNECT TO :URL USER :USR USING :PW DRIVER :DRV;\n");
		assertTrue(out.contains("final String locDriver = \"org.postgresql.Driver\";\n"
				+ "final String locUrl = \"jdbc:postgresql://127.0.0.1/db\";\nfinal String locUser = \"u\";\nfinal String locPass = \"p\";"), out);
		assertTrue(out.contains("final String locDriver = :DRV;\nfinal String locUrl = :URL;"), out);
	}

	/** The stage includes SQLCA from its own classes: so from epli.jar, which the README's start and the IDE builder run. */
	@Test
	public void theCompilerJarHoldsTheSqlcaMember() throws Exception {
		java.io.File jar = new java.io.File("target/elastic_pli/epli.jar");
		try (java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
			Class<?> stage = Class.forName(EPLSQLActions.class.getName(), false, loader);
			assertEquals(loader, stage.getClassLoader());
			assertTrue(stage.getResource("/include/sqlca.inc") != null, "no include/sqlca.inc in " + jar);
		}
	}

	@Test
	public void takesColumnTypesFromTheDatabase() throws Exception {
		String url = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(url, "welbenex", "welbenex");
				java.sql.Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS sqlpp_employee");
			st.execute("CREATE TABLE sqlpp_employee (empno INTEGER, ename VARCHAR(20))");
			System.setProperty("sql.default.url", url);
			System.setProperty("sql.default.user", "welbenex");
			System.setProperty("sql.default.password", "welbenex");
			try {
				String out = preprocess("db.pli", "DCL X CHAR(8);\nDCL K FIXED BIN(31);\nEXEC SQL DELETE FROM SQLPP_EMPLOYEE WHERE EMPNO = 1;\n"
						+ "EXEC SQL SELECT ENAME INTO :X FROM SQLPP_EMPLOYEE WHERE EMPNO = 2;\n"
						+ "EXEC SQL INSERT INTO SQLPP_EMPLOYEE VALUES (:K, :X);\n");
				// EMPNO is an INTEGER column, ENAME a VARCHAR one
				assertTrue(out.contains("_sqlPreparedStatement.setInt(1, 1);"), out);
				assertTrue(out.contains(":X = _resultSet.getString(1);"), out);
				// values without a column list: each bound by its host variable's type
				assertTrue(out.contains("_sqlPreparedStatement.setInt(1, :K);\n_sqlPreparedStatement.setString(2, :X);"), out);
			} finally {
				System.clearProperty("sql.default.url");
				System.clearProperty("sql.default.user");
				System.clearProperty("sql.default.password");
				st.execute("DROP TABLE sqlpp_employee");
			}
		}
	}

	/** After an UPDATE, SQLCA.SQLERRD(3) holds the number of rows it changed: the compiled program run on the database. */
	@Test
	public void sqlerrd3CountsTheRowsOfAnUpdate() throws Exception {
		String url = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(url, "welbenex", "welbenex");
				java.sql.Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS sqlerrd_i42; CREATE TABLE sqlerrd_i42 (id INTEGER); INSERT INTO sqlerrd_i42 VALUES (1), (2), (3)");
			String out = preprocess("rows.pli", " ROWS: PROC RETURNS(FIXED BIN(31));\n   EXEC SQL INCLUDE SQLCA;\n"
					+ "   EXEC SQL UPDATE SQLERRD_I42 SET ID = ID + 10 WHERE ID > 1;\n   RETURN(SQLCA.SQLERRD(3));\n END ROWS;\n");
			assertEquals(0, EPLICompilerTest.compile(dir, false, out));
			assertEquals("", EPLICompilerTest.javac(dir));
			System.setProperty("sql.default.url", url);
			System.setProperty("sql.default.user", "welbenex");
			System.setProperty("sql.default.password", "welbenex");
			try (java.net.URLClassLoader l = new java.net.URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
				Class<?> rows = l.loadClass("Rows");
				assertEquals(2, rows.getMethod("rows").invoke(rows.getDeclaredConstructor().newInstance()));
			} finally {
				System.clearProperty("sql.default.url");
				System.clearProperty("sql.default.user");
				System.clearProperty("sql.default.password");
				com.welbenex.epli.runtime.SqlContext.getInstance().disconnectAll();
				st.execute("DROP TABLE sqlerrd_i42");
			}
		}
	}

	/** A NULL column sets the indicator that follows its variable negative, in a SELECT and a FETCH: the compiled program run on the database. */
	@Test
	public void aNullColumnSetsItsIndicatorNegative() throws Exception {
		String url = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(url, "welbenex", "welbenex");
				java.sql.Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS ind_i79; CREATE TABLE ind_i79 (id INTEGER, name VARCHAR(20)); INSERT INTO ind_i79 VALUES (1, NULL)");
			String out = preprocess("ind.pli", " IND: PROC RETURNS(FIXED BIN(31));\n   DCL K FIXED BIN(31);\n   DCL N CHAR(20) VARYING;\n"
					+ "   DCL (NI, NJ) FIXED BIN(15);\n   EXEC SQL INCLUDE SQLCA;\n   NI = 5;\n   NJ = 5;\n"
					+ "   EXEC SQL SELECT ID, NAME INTO :K, :N :NI FROM IND_I79 WHERE ID = 1;\n"
					+ "   EXEC SQL DECLARE C1 CURSOR FOR SELECT ID, NAME FROM IND_I79;\n   EXEC SQL OPEN C1;\n"
					+ "   EXEC SQL FETCH C1 INTO :K, :N INDICATOR :NJ;\n   EXEC SQL CLOSE C1;\n   RETURN(K * 100 + NI * 10 + NJ);\n END IND;\n");
			assertEquals(0, EPLICompilerTest.compile(dir, false, out));
			assertEquals("", EPLICompilerTest.javac(dir));
			System.setProperty("sql.default.url", url);
			System.setProperty("sql.default.user", "welbenex");
			System.setProperty("sql.default.password", "welbenex");
			try (java.net.URLClassLoader l = new java.net.URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
				Class<?> ind = l.loadClass("Ind");
				assertEquals(100 - 10 - 1, ind.getMethod("ind").invoke(ind.getDeclaredConstructor().newInstance()));
			} finally {
				System.clearProperty("sql.default.url");
				System.clearProperty("sql.default.user");
				System.clearProperty("sql.default.password");
				com.welbenex.epli.runtime.SqlContext.getInstance().disconnectAll();
				st.execute("DROP TABLE ind_i79");
			}
		}
	}

	/** FIXED BIN(16) to (31) host variables are read as int, FIXED BIN(32) to (63) as long: the compiled program run on the database. */
	@Test
	public void binaryHostVariablesAreReadAtTheirWidth() throws Exception {
		String url = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(url, "welbenex", "welbenex");
				java.sql.Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS wide_i81; CREATE TABLE wide_i81 (k INTEGER, l BIGINT); INSERT INTO wide_i81 VALUES (70000, 5000000000)");
			String out = preprocess("wide.pli", " WIDE: PROC RETURNS(CHAR(40) VAR);\n   DCL K FIXED BIN(20);\n   DCL L FIXED BIN(63);\n"
					+ "   EXEC SQL INCLUDE SQLCA;\n   EXEC SQL SELECT K, L INTO :K, :L FROM WIDE_I81;\n   RETURN(K || ' ' || L);\n END WIDE;\n");
			assertEquals(0, EPLICompilerTest.compile(dir, false, out));
			assertEquals("", EPLICompilerTest.javac(dir));
			System.setProperty("sql.default.url", url);
			System.setProperty("sql.default.user", "welbenex");
			System.setProperty("sql.default.password", "welbenex");
			try (java.net.URLClassLoader l = new java.net.URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
				Class<?> wide = l.loadClass("Wide");
				assertEquals("70000 5000000000", ((String) wide.getMethod("wide").invoke(wide.getDeclaredConstructor().newInstance())).trim().replaceAll(" +", " "));
			} finally {
				System.clearProperty("sql.default.url");
				System.clearProperty("sql.default.user");
				System.clearProperty("sql.default.password");
				com.welbenex.epli.runtime.SqlContext.getInstance().disconnectAll();
				st.execute("DROP TABLE wide_i81");
			}
		}
	}

	/** A statement that succeeds after one that failed leaves SQLSTATE 00000 and no SQLERRM: the compiled program run on the database. */
	@Test
	public void sqlstateIsClearedByAStatementThatSucceeds() throws Exception {
		String url = "jdbc:postgresql://127.0.0.1:5432/welbenex";
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(url, "welbenex", "welbenex");
				java.sql.Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS sqlstate_i50; CREATE TABLE sqlstate_i50 (id INTEGER, salary NUMERIC(9,2)); INSERT INTO sqlstate_i50 VALUES (1, 1)");
			String out = preprocess("st.pli", " ST: PROC RETURNS(CHAR(100) VAR);\n   EXEC SQL INCLUDE SQLCA;\n"
					+ "   EXEC SQL UPDATE SQLSTATE_I50 SET SALARY = 12345678.99 WHERE ID = 1;\n"
					+ "   EXEC SQL UPDATE SQLSTATE_I50 SET SALARY = 2 WHERE ID = 1;\n   RETURN(SQLCA.SQLEXT.SQLSTATE || SQLCA.SQLERRM);\n END ST;\n");
			assertEquals(0, EPLICompilerTest.compile(dir, false, out));
			assertEquals("", EPLICompilerTest.javac(dir));
			System.setProperty("sql.default.url", url);
			System.setProperty("sql.default.user", "welbenex");
			System.setProperty("sql.default.password", "welbenex");
			System.setProperty("sql.default.autocommit", "true");
			try (java.net.URLClassLoader l = new java.net.URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
				Class<?> st1 = l.loadClass("St");
				assertEquals("00000", st1.getMethod("st").invoke(st1.getDeclaredConstructor().newInstance()));
			} finally {
				System.clearProperty("sql.default.url");
				System.clearProperty("sql.default.user");
				System.clearProperty("sql.default.password");
				System.clearProperty("sql.default.autocommit");
				com.welbenex.epli.runtime.SqlContext.getInstance().disconnectAll();
				st.execute("DROP TABLE sqlstate_i50");
			}
		}
	}

	@Test
	public void reportsBadSqlStatements() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			preprocess("badsql.pli", "X = 1;\nEXEC SQL SELEKT A FROM T;\nEXEC SQL INCLUDE NOSUCH;\n");
		} finally {
			System.setErr(err);
		}
		String messages = captured.toString("UTF-8");
		assertTrue(messages.contains("badsql.pli 2: (Col 10) 0200E Syntax error"), messages);
		assertTrue(messages.contains("0802E"), messages);
	}
}
