/*
 * Builds named SQL connection descriptions from a properties file plus JVM system properties, and
 * opens JDBC connections from them. storeConnectionInfo reads keys of the form
 * sql.<name>.<attribute> into one SqlConnectionInfo per name, kept in the instance's connections
 * map. addConnection and removeConnection edit that map afterward. The static openConnections
 * takes such descriptions, loads each driver, gets a connection from a JNDI DataSource or from
 * DriverManager, and applies the autocommit and isolation settings. It returns the open
 * connections by name and records each skipped entry in static error text that all instances
 * share, which getConnectionErrors returns. closeConnections closes a list of connections and
 * empties it.
 */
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

/**
 * Contains the SQL databases connections
 */

public class SqlConnections {
	/**
	 * Keyed by the connection name, the middle segment of sql.<name>.<attribute>. It is null until
	 * storeConnectionInfo or addConnection creates it.
	 */
	private HashMap<String, SqlConnectionInfo> connections = null;
	/**
	 * Static, so all instances share it. Each openConnections call resets it to empty and then
	 * appends one entry per skipped connection.
	 */
	private static String connectionErrors;
	/**
	 * Numbers each error entry. openConnections does not reset it, so numbering continues across
	 * calls.
	 */
	private static int numberOfConnectionErrors=0; 

	/**
	 * stores information necessary to connect to sql databases
	 * Does not actually connect until requested
	 */
	public void storeConnectionInfo() {
		String filename = "deploy.properties";
		SqlConnectionInfo conInfo = null;
		Properties props = null;
		// Sources are tried in order: deploy.properties and then deploy_settings through
		// PropertiesUtil, then the same two names read directly from the working directory. If
		// none loads, props stays empty and no connections are built.
		try {
			props = PropertiesUtil.loadProperties(filename);
		} catch (IllegalArgumentException err) {
			/*
			 * 	if no file with the defined extension is found - error will be thrown , look for deploy_settings
			 */
			filename = "deploy_settings";
			try {
				props = PropertiesUtil.loadProperties(filename);
			} catch (IllegalArgumentException ex) {
				/* 
				 * neither name could be loaded, fall back to reading the files directly
				 */
				props = new Properties();
				// looking at the local directory
				try {
					filename = "deploy.properties";
					FileInputStream fis = new FileInputStream(filename);
					props.load(fis);
				} catch (FileNotFoundException e2) {
					filename = "deploy_settings"; // No file with default name
					try {
						FileInputStream fis = new FileInputStream(filename);
						props.load(fis);
					} catch (FileNotFoundException e) {
						// Ignore, never mind
					} catch (IOException e) {
						// Ignore, never mind
					}
				} catch (IOException e) {
					// Ignore, never mind
				}
			}
		}
		// The log line appears only when something was loaded. filename then holds the last source
		// name tried.
		if (!props.isEmpty() && LogSetup.IS_LOGGING){
			LogSetup.LOGGER.info("Loaded properties file:"+filename);
		}
		// System properties starting with "sql." fill only keys the file lacks, so file values
		// win. For example, -Dsql.db1.user is used only if the file has no sql.db1.user.
		Enumeration<Object> e = System.getProperties().keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.startsWith("sql.")) {
				if(props.getProperty(key) == null){
					props.setProperty(key, System.getProperty(key));
				}
			}
		}
		
		if (LogSetup.IS_LOGGING){
			// mask passwords before dumping the properties
			Properties shown = new Properties();
			shown.putAll(props);
			for (String key : props.stringPropertyNames()) {
				// Keys ending in ".password", in any case, are masked only in the copy being
				// logged. props keeps the real values for building connections.
				if (key.toLowerCase().endsWith(".password")) {
					shown.setProperty(key, "****");
				}
			}
			LogSetup.LOGGER.fine(" displays properties file: ");
			shown.list(System.out);
			LogSetup.LOGGER.fine(shown.toString()+"\n");
		}
		/* now compile and store the required information for each set of connection properties */
		connections = new HashMap<String,SqlConnectionInfo>();
		e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.startsWith("sql.")) {
				// The name is the text between "sql." and the next dot. For sql.db1.url, idxOfDot2
				// is 7, conname is "db1" and the attribute is "url".
				int idxOfDot2 = key.indexOf('.',4);
				String conname = key.substring(4, idxOfDot2);
				conInfo = connections.get(conname);
				// The first key seen for a name creates its entry. Later keys for that name fill
				// fields of the same object, so key order does not matter.
				if (conInfo == null) {
					conInfo = this.new SqlConnectionInfo();
					conInfo.setName(conname);
					connections.put(conname, conInfo);
				}
				String s = key.substring(idxOfDot2+1);
				// Attribute names match in any case, and unrecognised attributes are ignored. If
				// one attribute appears with different casings, whichever is enumerated last wins.
				if ("user".equalsIgnoreCase(s)) {
					conInfo.setUser(props.getProperty(key));
				} else if ("password".equalsIgnoreCase(s)) {
					conInfo.setPassword(props.getProperty(key));
				} else if ("dataSource".equalsIgnoreCase(s)) {
					conInfo.setDataSource(props.getProperty(key));
				} else if ("driver".equalsIgnoreCase(s)) {
					conInfo.setDriver(props.getProperty(key));
				} else if ("url".equalsIgnoreCase(s)) {
					conInfo.setUrl(props.getProperty(key));
				} else if ("autocommit".equalsIgnoreCase(s)) {
					conInfo.setAutoCommit(props.getProperty(key));
				} else if ("isolation".equalsIgnoreCase(s)) {
					conInfo.setIsolation(props.getProperty(key));
				} else if ("readonly".equalsIgnoreCase(s)) {
					conInfo.setReadOnly(props.getProperty(key));
				}
			}
		}
		if (LogSetup.IS_LOGGING){
			LogSetup.LOGGER.fine("connections are: \n" + connections.toString());		
		}
	}

	public HashMap<String, SqlConnectionInfo> getConnections() {
		return connections;
	}

	/**
	 * Replaces the map outright. Later addConnection and removeConnection calls act on the map
	 * given here.
	 */
	public void setConnections(HashMap<String, SqlConnectionInfo> connections) {
		this.connections = connections;
	}

	/**
	 * Describes the connection using its metadata. A null connection gives "[DB Connection is
	 * null]". An SQLException while reading metadata gives the "info unavailable" text.
	 */
	public static String toString(Connection aConn) {
		try {
			if(aConn!=null){
				return "DB Connection for product='" + aConn.getMetaData().getDatabaseProductName() + "', version='" + aConn.getMetaData().getDatabaseProductVersion() + "', driver='" + aConn.getMetaData().getDriverName() + "', version='" + aConn.getMetaData().getDriverVersion() + "', URL='" + aConn.getMetaData().getURL() + "', user='" + aConn.getMetaData().getUserName() + "' ";
			}else {
				return "[DB Connection is null]";
			}
		} catch (SQLException e) {
		}
		return "[DB Connection info unavailable]";
	}
	/**
	 * Iterates the descriptions in the TreeMap's key order. The result is keyed by each
	 * description's own name, not by the key in conInfos.
	 */
	public static TreeMap<String, Connection> openConnections(TreeMap<String, SqlConnectionInfo> conInfos) {
		TreeMap<String, Connection> conns = new TreeMap<String, Connection>();
		Connection conn = null;
		// Cleared on each call, so getConnectionErrors reports only this call's failures.
		connectionErrors="";
		Collection<SqlConnectionInfo> c = conInfos.values();
		Iterator<SqlConnectionInfo> it = c.iterator();
		while (it.hasNext()) {
			SqlConnectionInfo conInfo = it.next();
			if (LogSetup.IS_LOGGING){
				LogSetup.LOGGER.fine("conInfo is: \n" + conInfo);
			}
			if (conInfo.isSqlConnectionInfoValid()) {
				String driver = conInfo.getDriver();
				if (driver != null) {
					// Setting jdbc.drivers and loading the class lets the driver register with
					// DriverManager. If the class cannot be found, the error is recorded and the
					// connect attempt below still runs.
					System.setProperty("jdbc.drivers", driver);
					try {							
						Class.forName(driver);						
					} catch (ClassNotFoundException e) {
						connectionErrors+="\n"+"   ("+ ++numberOfConnectionErrors+") "+conInfo.name +" driver '"+driver+"' not found on classpath or could not be loaded";
						if (LogSetup.IS_LOGGING){
							LogSetup.LOGGER.warning("Could not find database driver, skipping: \n" + conInfo);
						}
					}
				}
				try {
					// With no url, the dataSource name is looked up through JNDI. Credentials are
					// passed only when a user is set, otherwise the DataSource's defaults apply.
					// With a url, DriverManager connects using url, user and password.
					if (conInfo.getUrl() == null) {
						DataSource ds = (DataSource) new InitialContext().lookup(conInfo.getDataSource());
						conn = conInfo.getUser() != null ? ds.getConnection(conInfo.getUser(), conInfo.getPassword()) : ds.getConnection();
					} else {
						conn = DriverManager.getConnection(conInfo.getUrl(), conInfo.getUser(), conInfo.getPassword());
					}
					if (LogSetup.IS_LOGGING){
						LogSetup.LOGGER.fine("Opening " + toString(conn));
					}
					String tmp = conInfo.getAutoCommit();
					if (tmp != null) {
						// "true", "yes" or "on" in any case, or exactly "1", turn autocommit on.
						// Any other non-null value turns it off, and null leaves the driver
						// default.
						conn.setAutoCommit("true".equalsIgnoreCase(tmp) || "yes".equalsIgnoreCase(tmp) || "on".equalsIgnoreCase(tmp) || "1".equals(tmp));
					}
					tmp = conInfo.getIsolation();
					if (tmp != null) {
						// Accepted codes are UR/UNCOMMITTED, CR/COMMITTED, RR/REPEATABLE and
						// CC/SERIALIZABLE, in any case. Any other non-null value requests
						// TRANSACTION_NONE.
						if ("UR".equalsIgnoreCase(tmp) || "UNCOMMITTED".equalsIgnoreCase(tmp)) {
							conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
						} else if ("CR".equalsIgnoreCase(tmp) || "COMMITTED".equalsIgnoreCase(tmp)) {
							conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
						} else if ("RR".equalsIgnoreCase(tmp) || "REPEATABLE".equalsIgnoreCase(tmp)) {
							conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_REPEATABLE_READ);
						} else if ("CC".equalsIgnoreCase(tmp) || "SERIALIZABLE".equalsIgnoreCase(tmp)) {
							conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE);
						} else {
							conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_NONE);
						}
					}
					// A connection is returned only if every step above succeeded. Any exception
					// from the lookup, the connect or the settings goes to the catch, and the name
					// is left out of the result.
					conns.put(conInfo.getName(), conn);
				} catch (Exception e) {
					// The pre-increment numbers entries from the running count, so the first error
					// ever gives "(1)".
					connectionErrors+="\n"+"   ("+ ++numberOfConnectionErrors+") "+conInfo.name +" could not connect to database: '"+e.getMessage()+"'";
					if (LogSetup.IS_LOGGING){
						LogSetup.LOGGER.warning("Could not connect to database (" + e.getMessage() + "), skipping: \n" + conInfo);
					}
				}
			} else {
				connectionErrors+="   ("+ ++numberOfConnectionErrors+") "+conInfo.name +" connection information '"+conInfo.toString()+"' invalid or missing.";
				if (LogSetup.IS_LOGGING){
					LogSetup.LOGGER.warning("Missing connection information, skipping: \n" + conInfo);
				}
			}
		}
		return conns;
	}

	/**
	 * Closes each connection that is still open and ignores close errors. Afterward the caller's
	 * list is empty.
	 */
	public static void closeConnections(ArrayList<Connection> conns) {
		for (Connection conn : conns) {
			try {
				if (!conn.isClosed()) {
					conn.close();
				}				
			} catch (SQLException e) {
				// ignore
			}
		}
		while (conns.size() > 0) {
			conns.remove(0);
		}
	}

	@SuppressWarnings("unused")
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

		public SqlConnectionInfo() {
		}

		/**
		 * Leaves autocommit, isolation and readOnly null. addConnection sets them right after
		 * construction.
		 */
		public SqlConnectionInfo(String name, String user, String password, String driver, String url, String dataSource) {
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
		public String toString(){
		// The password appears as **** when set and as null otherwise, so log output never shows
		// its value.
		return " [ name="+name +". user="+user +". pword="+(password == null ? null : "****") +". driver="+driver +". url="+url +". dataSource="+dataSource +". isolation="+isolation +". autoCommit="+autoCommit +". readOnly="+readOnly + "]\n";
		}
		private boolean isSqlConnectionInfoValid(){
			// A description is usable when name, user, password and url are all set, or whenever a
			// dataSource is set. Otherwise openConnections records it as invalid and skips it.
			return ((name!=null && user!=null && password !=null && url!=null) || (dataSource!=null));
		}

		public String getDataSource() {
			return dataSource;
		}

		public void setDataSource(String dataSource) {
			this.dataSource = dataSource;
		}

		public String getDriver() {
			return driver;
		}

		public void setDriver(String driver) {
			this.driver = driver;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getIsolation() {
			return isolation;
		}

		public void setIsolation(String property) {
			this.isolation = property;
		}

		public String getAutoCommit() {
			return autoCommit;
		}

		public void setAutoCommit(String property) {
			this.autoCommit = property;
		}

		public String getReadOnly() {
			return readOnly;
		}

		public void setReadOnly(String property) {
			this.readOnly = property;
		}
	}

	/**
	 * Needs the map to exist already. Removing a name that is not present changes nothing.
	 */
	public void removeConnection(String aConnName){
		connections.remove(aConnName);
	}
	
	public void addConnection(String name, String user, String password, String driver, String url, String dataSource, String autocommit, String isolation, String readonly){
		// Creates the map on first use. Otherwise any existing entry with the same name is dropped
		// before the new one is stored.
		if(connections==null){
			connections = new HashMap<String,SqlConnectionInfo>();
		}else{
			connections.remove(name);
		}
		SqlConnectionInfo connInfo = new SqlConnectionInfo(name, user, password, driver, url, dataSource);
		connInfo.setAutoCommit(autocommit);
		connInfo.setIsolation(isolation);
		connInfo.setReadOnly(readonly);
		connections.put(name,connInfo);
	}


	/**
	 * Returns the text from the most recent openConnections call. It is null before any call.
	 */
	public static String getConnectionErrors() {
		return connectionErrors;
	}

}
