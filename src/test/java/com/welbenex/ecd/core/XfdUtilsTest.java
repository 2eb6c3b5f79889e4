/*
 * Runs XfdUtils on small XFD XML files written to a temporary directory and checks the SQL it
 * writes by executing it on a PostgreSQL database reached through the PostgreSQL test helper. One
 * test reads the created table's column types back through JDBC metadata. The other builds a bytea
 * table, runs the generated view over it and reads the scaled value. Each test drops any objects
 * left by an earlier run before starting, and drops the ones it made at the end.
 */
package com.welbenex.ecd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.testutil.PostgreSQL;

class XfdUtilsTest {
	/**
	 * A fresh directory for each test, holding the XFD input and the generated SQL.
	 */
	@TempDir
	File dir;

	@Test
	void mainWritesCreateTableThatPostgreSQLAccepts() throws Exception {
		File xfd = new File(dir, "customer.xml");
		File ddl = new File(dir, "customer.sql");
		Files.writeString(xfd.toPath(), "<?xml version=\"1.0\"?>\n<dataset name=\"xfd_customer\">\n"
				+ " <column name=\"cust_id\" sqltype=\"NZ\" piclen=\"6\"/>\n"
				+ " <column name=\"cust_name\" sqltype=\"A\" piclen=\"20\"/>\n"
				+ " <column name=\"balance\" sqltype=\"NP\" piclen=\"7\" place=\"2\"/>\n"
				+ " <column name=\"visits\" sqltype=\"B\" piclen=\"4\"/>\n</dataset>\n");
		// Takes the XFD path and the output path, in that order.
		XfdUtils.main(new String[] { xfd.getPath(), ddl.getPath() });

		Map<String, String> columns = new LinkedHashMap<>();
		try (Connection c = PostgreSQL.connect(); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS xfd_customer");
			// Semicolons are stripped so the DDL runs as a single statement through execute.
			s.execute(Files.readString(ddl.toPath()).replace(";", ""));
			// The table is looked up as xfd_customer in lower case, the form in which PostgreSQL
			// stores unquoted names.
			try (ResultSet rs = c.getMetaData().getColumns(null, null, "xfd_customer", null)) {
				while (rs.next()) {
					columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE") + "/" + rs.getInt("COLUMN_SIZE") + "/" + rs.getInt("DECIMAL_DIGITS"));
				}
			}
			s.execute("DROP TABLE xfd_customer");
		}
		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("cust_id", Types.NUMERIC + "/6/0");
		expected.put("cust_name", Types.CHAR + "/20/0");
		expected.put("balance", Types.NUMERIC + "/7/2");
		// B with piclen 4 becomes INTEGER, which the metadata reports here with column size 10.
		expected.put("visits", Types.INTEGER + "/10/0");
		assertEquals(expected, columns);
	}

	@Test
	void postgresViewScalesZonedColumnByPlace() throws Exception {
		File xfd = new File(dir, "pay.xml");
		File sql = new File(dir, "pay_view.sql");
		Files.writeString(xfd.toPath(), "<?xml version=\"1.0\"?>\n<dataset name=\"xfd_pay\">\n"
				+ " <column name=\"amount\" sqltype=\"NZ\" piclen=\"5\" place=\"2\" offset=\"0\" length=\"5\"/>\n</dataset>\n");
		XfdUtils.generatePostgresView(xfd.getPath(), sql.getPath(), false);

		try (Connection c = PostgreSQL.connect(); Statement s = c.createStatement()) {
			s.execute("DROP VIEW IF EXISTS xfd_pay_view");
			s.execute("DROP TABLE IF EXISTS xfd_pay");
			s.execute("CREATE TABLE xfd_pay (data bytea)");
			// The row's data is the five digit bytes 12345, the whole of amount at offset 0,
			// length 5.
			s.execute("INSERT INTO xfd_pay VALUES ('12345'::bytea)");
			s.execute(Files.readString(sql.toPath()));
			try (ResultSet rs = s.executeQuery("SELECT amount FROM xfd_pay_view")) {
				assertTrue(rs.next());
				// With place 2 the view reads 12345 as 123.45; compareTo ignores the scale the
				// view returns.
				assertEquals(0, new BigDecimal("123.45").compareTo(rs.getBigDecimal(1)));
			} finally {
				s.execute("DROP VIEW xfd_pay_view");
				s.execute("DROP TABLE xfd_pay");
			}
		}
	}
}
