package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

/**
 * CALL "DBNTRY" from a program against an embedded SQLite database (its ROWID pseudo-column),
 * pointed at by sql.dbntry.url, with the EMP table of dbntry.properties.
 */
class DBNTRYTest {
	@TempDir
	static File dir;
	static String url;

	@BeforeAll
	static void database() throws Exception {
		url = "jdbc:sqlite:" + new File(dir, "dbntry.db").getPath();
		System.setProperty("sql.dbntry.url", url);
		System.setProperty("sql.dbntry.driver", "org.sqlite.JDBC");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE EMP (EMPNO CHAR(5), ENAME CHAR(10))");
			s.execute("INSERT INTO EMP VALUES ('00001', 'ANN'), ('00002', 'BOB')");
		}
	}

	@AfterAll
	static void settings() {
		System.clearProperty("sql.dbntry.url");
		System.clearProperty("sql.dbntry.driver");
	}

	/** The request area: command, table, key name, prior command, record id and key value at their offsets. */
	private static Variable request(String command, String table, String key, String prior, String recordId, String keyValue) {
		char[] area = new char[76 + 180 + 180];
		Arrays.fill(area, ' ');
		command.getChars(0, command.length(), area, 0);
		table.getChars(0, table.length(), area, 5);
		key.getChars(0, key.length(), area, 8);
		recordId.getChars(0, recordId.length(), area, 18);
		prior.getChars(0, prior.length(), area, 55);
		keyValue.getChars(0, keyValue.length(), area, 76);
		return new Variable(new String(area));
	}

	private static String call(Variable request, Variable work) throws Throwable {
		return call(request, work, "ENAMEU"); // element ENAME and its security byte
	}

	private static String call(Variable request, Variable work, String elements) throws Throwable {
		parameterList params = new parameterList();
		params.add(new Variable("USER"));
		params.add(request);
		params.add(work);
		params.add(new Variable(elements));
		new Context().call("DBNTRY", 0, null, params);
		return new String(request.toByteArray(), 13, 2);
	}

	@Test
	void readsARowByKeyAndUpdatesIt() throws Throwable {
		Variable work = new Variable("          ");
		Variable read = request("REDKY", "EMP", "EMPNO", "", "", "00002");
		assertEquals("  ", call(read, work));
		assertEquals("BOB       ", work.toText());
		String recordId = new String(read.toByteArray(), 18, 18);

		// SQLite has no SELECT ... FOR UPDATE (the RDU... reads), so the program names the read for
		// update as the prior command of UPDAT itself
		Variable update = request("UPDAT", "EMP", "EMPNO", "RDUKY", recordId, "00002");
		assertEquals("  ", call(update, new Variable("ROBERT    ")));
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT ENAME FROM EMP WHERE EMPNO = '00002'")) {
			rs.next();
			assertEquals("ROBERT    ", rs.getString(1));
		}
	}

	/** The calls share one connection: twenty more calls leave no connection (an open database file) each behind. */
	@Test
	void callsShareOneConnection() throws Throwable {
		com.sun.management.UnixOperatingSystemMXBean os = (com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		Variable work = new Variable("          ");
		call(request("REDKY", "EMP", "EMPNO", "", "", "00001"), work);
		long open = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++)
			assertEquals("  ", call(request("REDKY", "EMP", "EMPNO", "", "", "00001"), work));
		assertTrue(os.getOpenFileDescriptorCount() < open + 10);
	}

	/** COMIT and RELES answer good on a connection that commits each statement itself. */
	@Test
	void commitAndReleaseOnAnAutoCommitConnection() throws Throwable {
		Variable work = new Variable("          ");
		assertEquals("  ", call(request("COMIT", "", "", "", "", ""), work));
		assertEquals("  ", call(request("RELES", "EMP", "", "", "", ""), work));
	}

	/** The browse and key reads that find a row answer blanks and themselves as the prior command; past the last row, 14. */
	@Test
	void browseAndKeyReadsThatFindARowAnswerGood() throws Throwable {
		Variable work = new Variable("          ");
		for (String command : new String[] {"REDBR", "REDKL", "REDKR", "LOCKR"}) {
			Variable read = request(command, "EMP", "EMPNO", "", "", String.format("%-180s%s", "00001", "00009"));
			assertEquals("  ", call(read, work), command);
			assertEquals(command, new String(read.toByteArray(), 55, 5));
		}
		Variable first = request("REDKY", "EMP", "EMPNO", "", "", "00001");
		assertEquals("  ", call(first, work));
		String recordId = new String(first.toByteArray(), 18, 18);
		assertEquals("  ", call(request("REDKG", "EMP", "EMPNO", "REDKY", recordId, "00002"), work));
		assertEquals("  ", call(request("REDNK", "EMP", "EMPNO", "REDKY", recordId, "00001"), work));
		assertEquals("14", call(request("REDNR", "EMP", "EMPNO", "REDKY", recordId, "00001"), work));
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("INSERT INTO EMP VALUES ('00003', 'CY'), ('00003', 'DI')");
		}
		first = request("REDKY", "EMP", "EMPNO", "", "", "00003");
		call(first, work);
		assertEquals("  ", call(request("REDNR", "EMP", "EMPNO", "REDKY", new String(first.toByteArray(), 18, 18), "00003"), work));
		assertEquals("DI        ", work.toText());
	}

	@Test
	void statusBytesTellNotFoundBadTableBadPriorCommandAndSqlError() throws Throwable {
		Variable work = new Variable("          ");
		assertEquals("14", call(request("REDKY", "EMP", "EMPNO", "", "", "00009"), work));
		assertEquals("02", call(request("REDKY", "XYZ", "EMPNO", "", "", "00001"), work));
		assertEquals("09", call(request("UPDAT", "EMP", "EMPNO", "REDKY", "1", "00001"), new Variable("X         ")));
		// the read for update ends in an SQL error here (SQLite error code 1)
		assertEquals("10", call(request("RDUKY", "EMP", "EMPNO", "", "", "00001"), work));
	}

	/** LOCKI locates the first row past the key. */
	@Test
	void lockiLocatesTheNextKey() throws Throwable {
		Variable read = request("LOCKI", "EMP", "EMPNO", "", "", "00001");
		assertEquals("  ", call(read, new Variable("          ")));
		assertEquals("LOCKI", new String(read.toByteArray(), 55, 5));
	}

	/** REDKR and LOCKR read within the caller's key range: none of the rows lies from 00000 through 00000. */
	@Test
	void rangeReadsKeepTheCallersThroughKey() throws Throwable {
		for (String command : new String[] {"REDKR", "LOCKR"})
			assertEquals("14", call(request(command, "EMP", "EMPNO", "", "", String.format("%-180s%s", "00000", "00000")), new Variable("          ")), command);
	}

	/** An element of components with a filler between them keeps the filler's positions in the work area. */
	@Test
	void elementWithAFillerPadsTheGap() throws Throwable {
		DBNTRY.tables.put("EMP.NAMES", "&EMPNO&(2)&ENAME");
		DBNTRY.tables.put("EMP.NAMES.EMPNO.length", "5");
		DBNTRY.tables.put("EMP.NAMES.ENAME.length", "10");
		Variable work = new Variable("                 ");
		assertEquals("  ", call(request("REDKY", "EMP", "EMPNO", "", "", "00001"), work, "NAMESU"));
		assertEquals("00001  ANN       ", work.toText());
	}

	/** ADDIT takes each column from its own positions of the work area, an apostrophe in the first column moving none. */
	@Test
	void additWithAnApostropheKeepsTheLaterColumns() throws Throwable {
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE ADR (NAME CHAR(10), TOWN CHAR(10))");
		}
		DBNTRY.tables.put("ADR", "ADR");
		DBNTRY.tables.put("ADR.WHOLE", "&NAME&TOWN");
		DBNTRY.tables.put("ADR.WHOLE.NAME.length", "10");
		DBNTRY.tables.put("ADR.WHOLE.TOWN.length", "10");
		assertEquals("  ", call(request("ADDIT", "ADR", "", "", "", ""), new Variable("O'BRIEN   DUBLIN    "), "WHOLEU"));
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT NAME, TOWN FROM ADR")) {
			rs.next();
			assertEquals("O'BRIEN   ", rs.getString(1));
			assertEquals("DUBLIN    ", rs.getString(2));
		}
	}

	/** Reading the same row twice hands back the same record id. */
	@Test
	void readingARowAgainKeepsItsRecordId() throws Throwable {
		Variable first = request("REDKY", "EMP", "EMPNO", "", "", "00001");
		Variable again = request("REDKY", "EMP", "EMPNO", "", "", "00001");
		assertEquals("  ", call(first, new Variable("          ")));
		assertEquals("  ", call(again, new Variable("          ")));
		assertEquals(new String(first.toByteArray(), 18, 18), new String(again.toByteArray(), 18, 18));
	}
}
