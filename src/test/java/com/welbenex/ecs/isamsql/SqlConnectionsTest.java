/*
 * Sets three connection names through system properties: one complete, one with a wrong password
 * and one with only a URL. openConnections must return just the complete one, while
 * getConnectionErrors explains the other two. The properties are cleared in finally so later tests
 * do not see them.
 */
package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.welbenex.testutil.PostgreSQL;

/** Job 7: SqlConnections opens every sql.&lt;name&gt;.* connection that is complete and tells why the others are not. */
class SqlConnectionsTest {

	@Test
	void opensCompleteConnectionsAndReportsTheOthers() throws Exception {
		PostgreSQL.setSqlProperties("sctest");
		System.setProperty("sql.sctestbad.url", PostgreSQL.URL);
		System.setProperty("sql.sctestbad.user", PostgreSQL.USER);
		System.setProperty("sql.sctestbad.password", "wrong");
		System.setProperty("sql.sctesthalf.url", PostgreSQL.URL);
		try {
			SqlConnections settings = new SqlConnections();
			// storeConnectionInfo must run first, since the map picked out below comes from the
			// connections it stored.
			settings.storeConnectionInfo();
			TreeMap<String, SqlConnections.SqlConnectionInfo> wanted = new TreeMap<>();
			for (String name : new String[] { "sctest", "sctestbad", "sctesthalf" })
				wanted.put(name, settings.getConnections().get(name));
			TreeMap<String, Connection> open = SqlConnections.openConnections(wanted);
			assertEquals(1, open.size());
			assertTrue(open.get("sctest").isValid(5));
			open.get("sctest").close();
			assertTrue(SqlConnections.getConnectionErrors().contains("sctestbad could not connect"));
			assertTrue(SqlConnections.getConnectionErrors().contains("sctesthalf connection information"));
			// The connection that opened must not appear among the errors.
			assertFalse(SqlConnections.getConnectionErrors().contains("sctest driver"));
		} finally {
			for (String key : new String[] { "url", "driver", "user", "password" }) {
				System.clearProperty("sql.sctest." + key);
				System.clearProperty("sql.sctestbad." + key);
				System.clearProperty("sql.sctesthalf." + key);
			}
		}
	}
}
