package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.PropertiesUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class SqlConnections {
	private HashMap<String, SqlConnectionInfo> connections = null;
	private static String connectionErrors;
	private static int numberOfConnectionErrors = 0;

	/**
	 * Name value pairs are stored in the properties file which has a name
	 * value pair.  The name consists of "sql." followed by the name of the datasource,
	 * which is followed by "." and then the term (driver, url, user, password, dataSource,
	 * autocommit, isolation, readonly).  An example name value pair is: 
	 * sql.zdemo.user=ecs.
	 * 
	 * The name value pairs are collected into a SqlConnectionInfo for each data source
	 * name; they are used by the java database calls to locate the database, userID, and
	 * password for the connection.
	 * 
	 */
	public void storeConnectionInfo()  {
		String filename = "deploy_settings";
		SqlConnectionInfo conInfo = null;
		Properties props = null;
		try {
			props = PropertiesUtil.loadProperties(filename);
		} catch (IllegalArgumentException e) {
			props = new Properties();
			try {
				FileInputStream fis = new FileInputStream(filename);
				props.load(fis);
			} catch (FileNotFoundException e1) {
			} catch (IOException e1) {
			}

		}
		// An empty result, whether from a missing file or one with no entries, falls back to the
		// JVM system properties, so the same "sql.<name>.<term>" keys can be given with -D
		// options.
		if (props.isEmpty()) {
			props = System.getProperties();
		}
		if (LogSetup.IS_LOGGING) {
			// mask password values before dumping the properties
			Properties shown = new Properties();
			// Masking works on a copy so the real passwords in props stay intact for the loop
			// below. Any key ending in ".password" in any case is masked.
			shown.putAll(props);
			for (Object k : props.keySet()) {
				if (k.toString().toLowerCase().endsWith(".password")) {
					shown.put(k, "****");
				}
			}
			LogSetup.LOGGER.fine(" displays properties file: ");
			shown.list(System.out);
			LogSetup.LOGGER.fine(shown.toString() + "\n");
		}
		// convert the properties into SqlConnectionInfo objects
		connections = new HashMap<String, SqlConnectionInfo>();
		String conname;
		Enumeration<Object> e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.startsWith("sql.")) {
				// Searching for the second dot starts after "sql.", so "sql.zdemo.user" gives a
				// name of "zdemo" and a term of "user". With "sql.a.b.user" the name is "a" and
				// the term "b.user", which matches no setter below.
				int idxOfDot2 = key.indexOf('.', "sql.".length());
				conname = key.substring(4, idxOfDot2);
				// The first key seen for a name creates its entry; later keys for that name fill
				// in the same object, so key order in the file does not matter.
				if (!connections.containsKey(conname))  {
					conInfo = new SqlConnectionInfo();
					conInfo.setName(conname);
					connections.put(conname, conInfo);
				}

				conInfo = connections.get(conname);
				// Terms are matched case-insensitively; unknown terms still leave an entry for the
				// name, holding only that name.
				String s = key.substring(idxOfDot2 + 1);
				if ("user".equalsIgnoreCase(s)) {
					conInfo.setUser(props.getProperty(key));
				}  else if ("password".equalsIgnoreCase(s)) {
					conInfo.setPassword(props.getProperty(key));
				}  else if ("dataSource".equalsIgnoreCase(s)) {
					conInfo.setDataSource(props.getProperty(key));
				}  else if ("driver".equalsIgnoreCase(s)) {
					conInfo.setDriver(props.getProperty(key));
				}  else if ("url".equalsIgnoreCase(s)) {
					conInfo.setUrl(props.getProperty(key));
				}  else if ("autocommit".equalsIgnoreCase(s)) {
					conInfo.setAutoCommit(props.getProperty(key));
				}  else if ("isolation".equalsIgnoreCase(s)) {
					conInfo.setIsolation(props.getProperty(key));
				}  else if ("readonly".equalsIgnoreCase(s)) {
					conInfo.setReadOnly(props.getProperty(key));
				}
				connections.put(conname, conInfo);
			}
		}
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.fine("connections are: \n"  + connections.toString());
		}

	}

	/**
	 * @return the connections that hold the name value pairs for each database
	 */
	public HashMap<String, SqlConnectionInfo> getConnections() {
		return connections;
	}

	/**
	 * @param connections the connections to set that hold the name value pairs 
	 * for each database
	 */
	public void setConnections(HashMap<String, SqlConnectionInfo> connections) {
		this.connections = connections;
	}
	/** Utility to return human readable short description for the connection
	 * @param aConn  Connection instance you want descriptive string for.
	 * @return descriptive string
	 */
	public static String toString(Connection aConn) {
		if (aConn != null)
		{
			try
			{
				// If any metadata call fails, the fixed placeholder text is returned instead of a
				// partial description.
				return  "DB Connection for product='" + aConn.getMetaData().getDatabaseProductName()
				+ "', version='" + aConn.getMetaData().getDatabaseProductVersion()
				+ "', driver='" + aConn.getMetaData().getDriverName()
				+ "', version='" + aConn.getMetaData().getDriverVersion()
				+ "', URL='" + aConn.getMetaData().getURL()
				+ "', user='" + aConn.getMetaData().getUserName() + "' ";
			}
			catch (SQLException e)
			{
				return "[DB Connection info unavailable]";
			}
		}
		return "[DB Connection is null]";
	}

	/**
	 *
	 * @param conInfos map containing SqlConnectionInfo structs with name, driver, url, etc.
	 * @return conns An array of Connections to the databases listed in conInfos
	 */
	public static ArrayList<Connection> openConnections(TreeMap<String,SqlConnectionInfo> conInfos)  {
		ArrayList<Connection> conns = new ArrayList<Connection>();
		Connection conn = null;
		// The error text is cleared on every call, but the counter is static and never reset, so
		// the numbers in the text keep rising across calls.
		connectionErrors="";
		
		// TreeMap values come back sorted by name, so the returned list follows that order.
		// Skipped entries leave no gap, so list positions do not line up with names.
		Collection<SqlConnectionInfo> c = conInfos.values();
		Iterator<SqlConnectionInfo> it = c.iterator();
		SqlConnectionInfo conInfo;
		String tmp;
		while (it.hasNext()) {
			conInfo = it.next();
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.fine("conInfo is: \n" + conInfo);
			}
			// An entry counts as usable with name, user, password and url all set, or with
			// dataSource alone. Otherwise it is recorded as an error and gets no connection.
			if (!conInfo.isSqlConnectionInfoValid()) {
				connectionErrors =
						connectionErrors + "   (" + ++numberOfConnectionErrors + ") " + conInfo.getName() +
						" connection information '" + (conInfo.toString()) + "' invalid or missing.";
				continue;
			}
			String driver = conInfo.getDriver();
			if (driver != null) {
				// A driver that fails to load is only recorded. The connection is still attempted,
				// and DriverManager may find a suitable driver some other way.
				System.setProperty("jdbc.drivers", driver );
				try {
					Class.forName(driver);
				} catch (ClassNotFoundException e1) {
					connectionErrors = 
							connectionErrors + "\n   (" + ++numberOfConnectionErrors + ") " + conInfo.getName()
							+ " driver '" + driver + "' not found on classpath or could not be loaded";
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.warning("Could not find database driver, skipping: \n" + conInfo);
					}
				}

			}
			try {
				if (conInfo.getUrl() == null) {
					DataSource ds = (DataSource) new InitialContext().lookup(conInfo.getDataSource());
					conn = conInfo.getUser() != null ? ds.getConnection(conInfo.getUser(), conInfo.getPassword()) : ds.getConnection();
				} else {
					conn = DriverManager.getConnection( conInfo.getUrl(), conInfo.getUser(), conInfo.getPassword());
				}
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.fine("Opening " + toString(conn));
				}
				tmp = conInfo.getAutoCommit();
				// Only "true", "yes", "on" (any case) or exactly "1" enable autocommit. Any other
				// value, such as "false" or "Y", disables it. A missing value leaves the driver
				// default.
				if (tmp != null)
					conn.setAutoCommit("true".equalsIgnoreCase(tmp) || "yes".equalsIgnoreCase(tmp) || "on".equalsIgnoreCase(tmp) ||  "1".equals(tmp));

				tmp = conInfo.getIsolation();
				if (tmp != null) {
					// Short codes and words both map to JDBC levels: UR/UNCOMMITTED, CR/COMMITTED,
					// RR/REPEATABLE, CC/SERIALIZABLE. Any other value requests TRANSACTION_NONE.
					if ("UR".equalsIgnoreCase(tmp) || "UNCOMMITTED".equalsIgnoreCase(tmp))
						conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
					else if ("CR".equalsIgnoreCase(tmp) || "COMMITTED".equalsIgnoreCase(tmp))
						conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
					else if ("RR".equalsIgnoreCase(tmp) || "REPEATABLE".equalsIgnoreCase(tmp))
						conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_REPEATABLE_READ);
					else if ("CC".equalsIgnoreCase(tmp) || "SERIALIZABLE".equalsIgnoreCase(tmp))
						conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE);
					else conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_NONE);

				}

				conns.add(conn);
			} catch (Exception e) {
				connectionErrors = 
						connectionErrors + "\n   (" + ++numberOfConnectionErrors + ") " + conInfo.getName() + 
						" could not connect to database: '" + e.getMessage() + "'";
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.warning("Could not connect to database (" + e.getMessage() + "), skipping: \n" + conInfo);
				}
				continue;
			}
		}
		return conns;
	}

	/**
	 * @return the connectionErrors encountered as errors while reading connection properties or trying to create connections to the databases.
	 */
	public static String getConnectionErrors() {
		return connectionErrors;
	}

	/**
	 * The class is not static, so each instance is tied to an enclosing SqlConnections object,
	 * which is how storeConnectionInfo creates them.
	 */
	public class SqlConnectionInfo {

		private String name = null;
		private String user = null;
		private String password = null;
		private String driver = null;
		private String url = null;
		private String dataSource = null;
		private String autoCommit = null;
		private String isolation = null;
		private String readOnly = null;

		public SqlConnectionInfo() {}

		public SqlConnectionInfo(String name, String user, String password,
				String driver, String url, String dataSource) {
			super();
			this.name = name;
			this.user = user;
			this.password = password;
			this.driver = driver;
			this.url = url;
			this.dataSource = dataSource;
			this.isolation = null;
			this.autoCommit = null; 
			this.readOnly = null; 
		}

		/**
		 * The password itself never appears, only "****" when one is set. Isolation, autocommit
		 * and readonly are not shown.
		 */
		@Override
		public String toString() {
			return " [ name="+ name + ". user=" + user + ". pword="
			+ (password != null ? "****" : null) + ". driver=" + driver + ". url=" + url
			+ ". dataSource=" + dataSource + " ]\n";
		}

		private boolean isSqlConnectionInfoValid() {
			return (name != null && user != null && password != null && url != null) || (dataSource != null);
		}

		/**
		 * @return the dataSource
		 */
		public String getDataSource() {
			return dataSource;
		}

		/**
		 * @param dataSource the dataSource to set
		 */
		public void setDataSource(String dataSource) {
			this.dataSource = dataSource;
		}

		/**
		 * @return the driver
		 */
		public String getDriver() {
			return driver;
		}

		/**
		 * @param driver the driver to set
		 */
		public void setDriver(String driver) {
			this.driver = driver;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the password
		 */
		public String getPassword() {
			return password;
		}

		/**
		 * @param password the password to set
		 */
		public void setPassword(String password) {
			this.password = password;
		}

		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * @param url the url to set
		 */
		public void setUrl(String url) {
			this.url = url;
		}

		/**
		 * @return the user
		 */
		public String getUser() {
			return user;
		}

		/**
		 * @param user the user to set
		 */
		public void setUser(String user) {
			this.user = user;
		}

		/**
		 * @return the isolation
		 */
		public String getIsolation() {
			return isolation;
		}

		/**
		 * @param property the isolation to set
		 */
		public void setIsolation(String property) {
			this.isolation = property;
		}

		/**
		 * @return the autoCommit
		 */
		public String getAutoCommit() {
			return autoCommit;
		}

		/**
		 * @param property the autoCommit to set
		 */
		public void setAutoCommit(String property) {
			this.autoCommit = property;
		}

		/**
		 * @return the readOnly
		 */
		public String getReadOnly() {
			return readOnly;
		}

		/**
		 * @param property the readOnly to set
		 */
		public void setReadOnly(String property) {
			this.readOnly = property;
		}

	}


}
