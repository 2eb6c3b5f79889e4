/*
 * Uses COBOLFile in two ways against PostgreSQL. Its self-test main runs in a child JVM whose
 * working folder holds a deploy.properties with the default connection. Its API runs over a
 * connection that the test opened and keeps. The API test writes, reads, rewrites and deletes
 * records by a 4-byte key at offset 0, then checks the stored bytes and the key column directly
 * through JDBC.
 */
package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.testutil.ChildJava;
import com.welbenex.testutil.PostgreSQL;

/** Job 2: COBOLFile's self-test on an SQL-table file, and COBOLFile as an API over a JDBC connection. */
class COBOLFileTest {
	@TempDir
	File dir;

	@Test
	void selfTestPassesForAnIndexedFileInPostgreSQL() throws Exception {
		// the connection comes from deploy.properties in the working folder (SqlConnections)
		Files.writeString(new File(dir, "deploy.properties").toPath(), "sql.default.url=" + PostgreSQL.URL
				+ "\nsql.default.driver=" + PostgreSQL.DRIVER + "\nsql.default.user=" + PostgreSQL.USER
				+ "\nsql.default.password=" + PostgreSQL.PASSWORD + "\n");
		ChildJava run = ChildJava.run(dir, "com.welbenex.ecs.isamsql.COBOLFile", "-i", "-v", "VDB:vdbt_selftest");
		// The self-test's table is dropped before the assertions, so a failing run still leaves no
		// table behind.
		try (Connection c = PostgreSQL.connect(); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS vdbt_selftest");
		}
		assertEquals(4, run.out.split("PASS", -1).length - 1, run.out + run.err);
		assertFalse(run.out.contains("FAIL"), run.out);
	}

	@Test
	void apiOverAGivenConnectionKeepsItAndMapsKeyColumns() throws Exception {
		try (Connection c = PostgreSQL.connect()) {
			COBOLFile f = new COBOLFile(DCB.Orientation.INDEXED, DCB.RecordFormat.V, "VDB", "vdbt_api", 1, 12,
					new Integer[] { 0 }, new Integer[] { 4 });
			f.setConnection(c);
			assertTrue(f.open(COBOLFile.Mode.WRITE));
			assertTrue(f.write("0002SECOND".getBytes()));
			assertTrue(f.write("0001FIRST".getBytes()));
			// Here true means the write succeeded; a second record with key 0001 is refused with
			// status 22.
			assertFalse(f.write("0001AGAIN".getBytes()));
			assertEquals("22", f.getStatus());
			f.close();
			// Closing the file leaves the caller's connection open, so the file can be reopened
			// and the table queried below.
			assertFalse(c.isClosed());

			assertTrue(f.open(COBOLFile.Mode.READWRITE));
			assertArrayEquals("0002SECOND".getBytes(), f.read("0002".getBytes()));
			assertTrue(f.rewrite("0002CHANGED".getBytes()));
			assertTrue(f.deleteByPrimary("0001".getBytes()));
			assertNull(f.read("0001".getBytes()));
			assertEquals("23", f.getStatus());
			f.close();
			try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT vdb_record FROM vdbt_api")) {
				assertTrue(rs.next());
				assertArrayEquals("0002CHANGED".getBytes(), rs.getBytes(1));
				assertFalse(rs.next());
			}

			// the key column's name gives its place in the record back (SqlColumn)
			Vector<SqlColumn> columns = SqlColumn.getColumns("vdbt_api", c);
			// The key column is named idx0_4 for offset 0 and length 4, matching the Integer
			// arrays given to the constructor.
			assertEquals("idx0_4", columns.get(0).getName());
			assertEquals(0, columns.get(0).getOffset());
			assertEquals(4, columns.get(0).getLength());
			// deleteFile, like close, leaves the given connection open.
			assertTrue(f.deleteFile());
			assertFalse(c.isClosed());
		}
	}
}
