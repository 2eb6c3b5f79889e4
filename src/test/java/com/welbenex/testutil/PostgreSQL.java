package com.welbenex.testutil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The PostgreSQL server that .ci/run starts on this machine, and the settings the code reads for it.
 */
public final class PostgreSQL {
	public static final String URL = "jdbc:postgresql://127.0.0.1:5432/welbenex";
	public static final String DRIVER = "org.postgresql.Driver";
	public static final String USER = "welbenex";
	public static final String PASSWORD = "welbenex";

	private PostgreSQL() {
	}

	public static Connection connect() throws SQLException {
		// DriverManager finds the PostgreSQL driver only if it is on the class path.
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	/** Sets sql.&lt;name&gt;.url/driver/user/password as system properties. */
	public static void setSqlProperties(String name) {
		// System properties are JVM-wide and stay set for later tests until they are cleared.
		System.setProperty("sql." + name + ".url", URL);
		System.setProperty("sql." + name + ".driver", DRIVER);
		System.setProperty("sql." + name + ".user", USER);
		System.setProperty("sql." + name + ".password", PASSWORD);
	}
}
