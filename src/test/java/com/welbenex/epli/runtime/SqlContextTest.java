package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.api.DatatypeGenerator;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.testutil.PostgreSQL;

/**
 * Job 5: a connection from sql.&lt;name&gt;.* settings, a cursor opened with host values, fetched
 * and updated where current, against PostgreSQL on 127.0.0.1:5432 (role, password and database
 * welbenex; the settings pli.test.url/user/password point elsewhere). The runtime binds host
 * values as strings, so the URL lets PostgreSQL type them (stringtype=unspecified).
 */
class SqlContextTest {

	@Test
	void cursorFetchesHostValuesAndUpdatesWhereCurrent() throws Exception {
		System.setProperty("sql.plitest.url", System.getProperty("pli.test.url", "jdbc:postgresql://127.0.0.1:5432/welbenex?stringtype=unspecified"));
		System.setProperty("sql.plitest.user", System.getProperty("pli.test.user", "welbenex"));
		System.setProperty("sql.plitest.password", System.getProperty("pli.test.password", "welbenex"));
		SqlContext sql = SqlContext.getInstance();
		Connection c = sql.getConnection("plitest", true);
		try (Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS pli_emp");
			s.execute("CREATE TABLE pli_emp (id INT PRIMARY KEY, name VARCHAR(10), pay NUMERIC(7,2))");
		}
		sql.executeImmediate(c, "INSERT INTO pli_emp VALUES (?, ?, ?)", new Object[] { 1, "ANN", new BigDecimal("10.50") });
		sql.executeImmediate(c, "INSERT INTO pli_emp VALUES (?, ?, ?)", new Object[] { 2, "BOB", null });
		sql.commit();

		SqlCursor cursor = sql.getCursors().allocateOpen("C1", false);
		cursor.declare(c.prepareStatement("SELECT id, name, pay FROM pli_emp WHERE id >= ? ORDER BY id",
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
		cursor = sql.getCursors().getCursor("C1");
		cursor.setObject(1, 2, null);
		cursor.open();
		ResultSet rs = cursor.getResultSet();
		assertTrue(rs.next());
		assertEquals("BOB", rs.getString(2));
		rs.getBigDecimal(3);
		assertTrue(rs.wasNull());
		assertEquals(1, cursor.updateWhereCurrent("UPDATE pli_emp SET name = ?, pay = ?", new Object[] { "B,O?", new BigDecimal("7.25") }));
		assertFalse(rs.next());
		sql.getCursors().close("C1");
		sql.commit();
		try (Statement s = c.createStatement(); ResultSet check = s.executeQuery("SELECT pay, name FROM pli_emp WHERE id = 2")) {
			assertTrue(check.next());
			assertEquals(new BigDecimal("7.25"), check.getBigDecimal(1));
			assertEquals("B,O?", check.getString(2));
			s.execute("DROP TABLE pli_emp");
		}
		sql.commit();
		sql.disconnectAll();
	}

	/** A cursor made on its own, with no cursor list, opens. */
	@Test
	void aCursorMadeOnItsOwnOpens() throws Exception {
		try (Connection c = PostgreSQL.connect()) {
			SqlCursor cursor = new SqlCursor("C2");
			cursor.declare(c.prepareStatement("SELECT 1"));
			assertTrue(cursor.open());
			assertTrue(cursor.getResultSet().next());
		}
	}

	/** A host value whose indicator is negative is bound as SQL NULL. */
	@Test
	void aNegativeIndicatorBindsNull() throws Exception {
		try (Connection c = PostgreSQL.connect()) {
			SqlCursor cursor = new SqlCursors().allocateOpen("C3", false);
			cursor.declare(c.prepareStatement("SELECT COALESCE(?::text, 'NULL')"));
			IDatatype indicator = DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_BINARY | DatatypeGenerator.TYPE_SIGN_TRAIL, null, 0, 2, 0, 0);
			indicator.fromInt(-1);
			cursor.setObject("ANN", indicator);
			cursor.open();
			ResultSet rs = cursor.getResultSet();
			assertTrue(rs.next());
			assertEquals("NULL", rs.getString(1));
		}
	}

	/** Releasing a prepared statement's cursors leaves a cursor that has no statement name. */
	@Test
	void deallocatePrepareLeavesACursorWithoutAStatementName() throws Exception {
		SqlCursors cursors = new SqlCursors();
		cursors.allocate("C4");
		cursors.findStmtNameOrAllocate("S1", "C5");
		cursors.deallocatePrepare("S1");
		assertTrue(cursors.getCursor("C4") != null);
		assertEquals(null, cursors.getCursor("C5"));
	}

	/** CONNECT TO as the SQL stage generates it, then INSERT, COMMIT, INSERT, ROLLBACK: auto-commit is off unless set. */
	@Test
	void connectToLeavesAutoCommitOffSoCommitAndRollbackAct() throws Exception {
		SqlContext sql = SqlContext.getInstance();
		Connection c = sql.connect((String) null, System.getProperty("pli.test.url", "jdbc:postgresql://127.0.0.1:5432/welbenex"), "org.postgresql.Driver",
				System.getProperty("pli.test.user", "welbenex"), System.getProperty("pli.test.password", "welbenex"), null);
		try (Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS pli_connect");
			s.execute("CREATE TABLE pli_connect (id INT)");
		}
		sql.commit();
		sql.getConnection(null).prepareStatement("INSERT INTO pli_connect VALUES (1)").executeUpdate();
		sql.commit();
		sql.getConnection(null).prepareStatement("INSERT INTO pli_connect VALUES (2)").executeUpdate();
		sql.rollback();
		try (Statement s = c.createStatement(); ResultSet check = s.executeQuery("SELECT id FROM pli_connect")) {
			assertTrue(check.next());
			assertEquals(1, check.getInt(1));
			assertFalse(check.next());
			s.execute("DROP TABLE pli_connect");
		}
		sql.commit();
		sql.disconnectAll();
	}

	/** DISCONNECT whose commit of the pending work fails says so, as COMMIT does, and does not drop the work unseen. */
	@Test
	void disconnectTellsOfACommitThatFails() throws Exception {
		SqlContext sql = SqlContext.getInstance();
		Connection c = sql.connect((String) null, System.getProperty("pli.test.url", "jdbc:postgresql://127.0.0.1:5432/welbenex"), "org.postgresql.Driver",
				System.getProperty("pli.test.user", "welbenex"), System.getProperty("pli.test.password", "welbenex"), null);
		try (Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS pli_defer");
			s.execute("CREATE TABLE pli_defer (id INT UNIQUE DEFERRABLE INITIALLY DEFERRED)");
			sql.commit();
			s.execute("INSERT INTO pli_defer VALUES (1), (1)");
		}
		assertThrows(SQLException.class, () -> sql.disconnect());
		try (Statement s = c.createStatement()) {
			s.execute("DROP TABLE pli_defer");
		}
		sql.commit();
		sql.disconnectAll();
	}

	/** CONNECT TO with CHAR(60) host variables: their padding blanks are dropped. */
	@Test
	void connectToDropsTheBlanksOfCharHostVariables() throws Exception {
		String pad = " ".repeat(30);
		SqlContext sql = SqlContext.getInstance();
		Connection c = sql.connect((String) null, System.getProperty("pli.test.url", "jdbc:postgresql://127.0.0.1:5432/welbenex") + pad,
				"org.postgresql.Driver" + pad, System.getProperty("pli.test.user", "welbenex") + pad,
				System.getProperty("pli.test.password", "welbenex") + pad, null);
		assertFalse(c.isClosed());
		sql.disconnectAll();
	}
}
