/*
 * Drives SqlContext against a local PostgreSQL the way generated code does. Display items are
 * bound as host values to placeholders, and a named cursor is allocated, declared with a prepared
 * statement, bound and opened. Commit, rollback and disconnectAll end the work. Each test creates
 * and drops its own table, and disconnectAll runs in finally so a failing assertion leaves no
 * connection open.
 */
package com.welbenex.ecs.exec;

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

import com.welbenex.epli.runtime.SqlCursor;
import com.welbenex.testutil.PostgreSQL;

/**
 * COBOL EXEC SQL: SqlContext called as a generated program calls it, with COBOL items as host
 * values, against PostgreSQL on 127.0.0.1:5432 (text host values typed by the server:
 * stringtype=unspecified).
 */
class SqlContextTest {

	@Test
	void decimalHostItemsAreStoredAndSelectedByValue() throws Exception {
		PostgreSQL.setSqlProperties("cobsqltest");
		// Replaces the URL stored under cobsqltest with one carrying the stringtype option.
		System.setProperty("sql.cobsqltest.url", PostgreSQL.URL + "?stringtype=unspecified");
		SqlContext sql = new SqlContext();
		Connection c = sql.getConnection("cobsqltest", true);
		try {
			sql.executeImmediate(c, "DROP TABLE IF EXISTS cob_sql_amt", null);
			sql.executeImmediate(c, "CREATE TABLE cob_sql_amt (id INT, amount NUMERIC(7,2))", null);
			Display id = new Display("9(4)", "0");
			// Picture 9(5)V99 keeps two decimal places, so the inserted 10.50, 25.00 and 25.25
			// must sum to 60.75 in the NUMERIC column.
			Display amount = new Display("9(5)V99", "0");
			String[] amounts = { "10.50", "25.00", "25.25" };
			for (int i = 0; i < amounts.length; i++) {
				id.move(i + 1);
				amount.move(amounts[i]);
				sql.executeImmediate(c, "INSERT INTO cob_sql_amt VALUES (?, ?)", new Object[] { id, amount });
			}
			sql.commit();
			try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT sum(amount) FROM cob_sql_amt")) {
				assertTrue(rs.next());
				assertEquals(new BigDecimal("60.75"), rs.getBigDecimal(1));
			}

			// With 20.00 bound, only rows 2 (25.00) and 3 (25.25) pass amount > ?, and ORDER BY id
			// fixes their order.
			amount.move("20.00");
			SqlCursor cursor = sql.getCursors().allocateOpen("CAMT", false);
			cursor.declare(c.prepareStatement("SELECT id FROM cob_sql_amt WHERE amount > ? ORDER BY id"));
			cursor = sql.getCursors().getCursor("CAMT");
			cursor.setObject(amount);
			cursor.open();
			ResultSet rs = cursor.getResultSet();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			assertFalse(rs.next());
			sql.getCursors().close("CAMT");
			sql.executeImmediate(c, "DROP TABLE cob_sql_amt", null);
			sql.commit();
		} finally {
			sql.disconnectAll();
		}
	}

	@Test
	void connectToCommitsAndRollsBack() throws Exception {
		SqlContext sql = new SqlContext();
		try (Connection check = PostgreSQL.connect(); Statement s = check.createStatement()) {
			s.execute("DROP TABLE IF EXISTS cob_sql_tx");
			s.execute("CREATE TABLE cob_sql_tx (id INT)");
			try {
				// The separate check connection confirms that only the committed first row
				// survives the rollback of the second.
				Connection c = sql.connect("cobsqltx", PostgreSQL.URL, PostgreSQL.DRIVER, PostgreSQL.USER, PostgreSQL.PASSWORD, null);
				sql.executeImmediate(c, "INSERT INTO cob_sql_tx VALUES (1)", null);
				sql.commit();
				sql.executeImmediate(c, "INSERT INTO cob_sql_tx VALUES (2)", null);
				sql.rollback();
			} finally {
				sql.disconnectAll();
				// CURRENT_SQL_CONNECTION_NAME is static, so it is set back to the default to keep
				// this test's connection name out of later tests.
				SqlContext.CURRENT_SQL_CONNECTION_NAME = SqlContext.DEFAULT_SQL_CONNECTION_NAME;
			}
			try (ResultSet rs = s.executeQuery("SELECT id FROM cob_sql_tx")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
				assertFalse(rs.next());
			}
			s.execute("DROP TABLE cob_sql_tx");
		}
	}

	@Test
	void aConnectionWithNoSettingsIsReportedAsMissing() {
		SqlContext sql = new SqlContext();
		SQLException missing = assertThrows(SQLException.class, () -> sql.getConnection("cobsqlnone", true));
		// 08003 is the standard SQLSTATE for a connection that does not exist.
		assertEquals("08003", missing.getSQLState());
	}
}
