package com.welbenex.epli.runtime;

import com.welbenex.ecs.exec.SqlConnectionFactory;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

public class SqlContext {

	public static final int CAN_STORE_OK = 0;
	public static final int CAN_STORE_WARNING_SPACES = 0x1;
	public static final int CAN_STORE_WARNING_TRUNCATION = 0x2;
	public static final int CAN_STORE_ERROR_NUMERIC_DECIMAL = 0x4;
	public static final int CAN_STORE_ERROR_NUMERIC_WHOLE = 0x8;
	public static final int CAN_STORE_ERROR_STRING = 0x10;

	public static final int CAN_STORE_WARNING = 0x2;
	public static final int CAN_STORE_ERROR = 0x4;

	// Maps SQLSTATE values to the SQL codes returned by mapSqlCode
	private static final Object[][] SQLCODESTATE = 
			// 501 - an attempt was made to fetch from a closed cursor
			{{ new Integer(501), "24501" },
			// 502 - attempting to open an already open cursor
			{ new Integer(502), "24502" },
			// 803 - unique index duplicate
			{ new Integer(803), "23505" }, 
			// 911 - DB2: The current unit of work has been rolled back
			// due to deadlock or timeout
			{ new Integer(911), "40001" }, 
			// 913 - DB2: Deadlock or timeout
			{ new Integer(913), "57033" } 
			};


	public static final int CAN_STORE_WARNING_MASK = 0x3;
	public static final int CAN_STORE_ERROR_MASK = 0x4 | 0x8 | 0x10;

	public static String CURRENT_SQL_CONNECTION_NAME = "default";
	public static final String DEFAULT_SQL_CONNECTION_NAME = "default";

	/**
	 * Specifies whether pending work is committed when a connection without
	 * auto commit is disconnected.
	 */
	private boolean sqlImplicitTransaction = true;

	/**
	 * Whether logging of non-error SQL warnings is desired. Set through
	 * {@link #setLogMode(int)}; a value of 2 or more turns logging on.
	 */
	private boolean sqlLoggingMode;


	/**
	 * The current logging or trace stream, directed to {@link System#out}.
	 */
	private static PrintWriter logStream = new PrintWriter(System.out);

	private static SqlContext INSTANCE;

	/**
	 * Loads the "deploy_settings" resource from the class path and copies every entry into the
	 * system properties. getConnection(String, boolean) reads its sql.<name>.* settings from
	 * there. Any failure, including a missing resource, is swallowed, so construction never fails.
	 */
	private SqlContext() {
		String filename = "deploy_settings";
		Properties props = new Properties();
		try {
			props.load(getClass().getClassLoader().getResourceAsStream(
					filename));
			Enumeration<Object> e = props.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				System.setProperty(key, props.getProperty(key));
			}
		} catch (Exception e) {
		}
		
	}


	/**
	 * Returns the single shared instance and creates it on first use. The class-level lock is only
	 * taken while no instance exists yet, and the second null check stops two threads that race
	 * past the first check from each building one.
	 */
	public static SqlContext getInstance() {
		if (INSTANCE == null) {
			synchronized (SqlContext.class) {
				if (INSTANCE == null) {
					INSTANCE = new SqlContext();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Set the current log mode.
	 * 
	 * @param mode
	 *            a mode value of 2 or more turns on logging of the cursors;
	 *            lower values turn it off.
	 */
	public void setLogMode(int mode) {
		// Values of 2 or more turn logging on; 0, 1 and negative values turn it off. The result is
		// passed on to the cursor registry so both share one setting.
		sqlLoggingMode = mode >= 2;
		sqlCursors.setLogMode(sqlLoggingMode);
	}	
	
	public void setDriverLogMode(int mode) {
		try {
			// Values of 1 or more send JDBC driver logging to the shared log stream; anything
			// lower passes null, which turns driver logging off. A SecurityException is ignored,
			// so the call never fails.
			DriverManager.setLogWriter( (mode >= 1) ? logStream : null );	// Only turn on for mode 1 and above.
		}  catch (SecurityException ignore) {
			// ignore
		}
	}


	private final SqlCursors sqlCursors = new SqlCursors();

	public SqlCursors getCursors() {
		return sqlCursors;
	}


	private final Hashtable<String, Object> sqlPStatements = new Hashtable<String, Object>();

	public Object putPreparedStatement(String aDynamicStatementName,
			Object prepStatement) {
		// A later put under the same name replaces the earlier statement. Names are used exactly
		// as given and are not trimmed or lower-cased.
		sqlPStatements.put(aDynamicStatementName, prepStatement);
		return prepStatement;
	}

	public Object getPreparedStatementObject(Object aDynamicStatementName) {
		return sqlPStatements.get(aDynamicStatementName);
	}

	/**
	 * Retrieve a prepared statement based on its name. The statement name is
	 * the name used of a <code>PREPARE</code> statement without quotes.
	 * 
	 * @param aDynamicStatementName
	 * @return the trimmed text of the statement, or an empty string if none
	 *         is known under that name.
	 * @see #getPreparedStatementObject(java.lang.Object)
	 */
	public String getPreparedStatement(Object aDynamicStatementName) {
		Object result = sqlPStatements.get(aDynamicStatementName);
		if (result == null)
			return "";
		// Returns the stored object's string form. A statement object therefore yields whatever
		// its toString produces, not necessarily SQL text.
		String resultString = String.valueOf(result);
		if (resultString == null)
			return "";
		return resultString.trim();
	}

	public Object removePreparedStatement(Object aDynamicStatementName) {
		sqlPStatements.remove(aDynamicStatementName);
		// Returns the name that was passed in, not the removed statement. An unknown name is not
		// an error.
		return aDynamicStatementName;
	}

	/**
	 * Specifies whether transactions are implicit. Implicit transactions are
	 * the default.
	 */
	public static boolean implicitTransactions = true;

	private static boolean DisconnectConnectionsUponExit = true;

	/**
	 * The connection currently in use.
	 */
	private Connection currentSqlConnection;


	private final Hashtable<String, Connection> sqlConnections = new Hashtable<String, Connection>();

	private static final void beginTransaction(Connection con)
			throws SQLException {
		// Runs only when implicit transactions are on and a connection exists. A null connection
		// makes this a no-op.
		if ((con != null) && (isImplicitTransactions())) {
			Statement beginTransaction = con.createStatement();
			beginTransaction.execute("BEGIN TRANSACTION");
			beginTransaction.close();
		}
	}

	public final void beginTransaction() throws SQLException {
		beginTransaction(currentSqlConnection);
	}

	/**
	 * Disconnect from the current single default connection.
	 * 
	 * @throws SQLException
	 */
	public final void disconnect() throws SQLException {

		if (currentSqlConnection != null) {

			// With auto commit off and implicit transaction handling on, pending work is committed
			// before the close. A failed commit is thrown, as by commit(), and the connection stays.
			if ((!currentSqlConnection.getAutoCommit()) && sqlImplicitTransaction) {
				currentSqlConnection.commit();
			}

			// When setReconnectConnections(false) has been called, the connection stays open and
			// remains current, but a commit may still have been issued above.
			if (DisconnectConnectionsUponExit) {
				currentSqlConnection.close();
				currentSqlConnection = null;
			}
		}

	}

	/**
	 * Disconnect from a named connection object.
	 * 
	 * @param connectionRef
	 * 
	 * @throws SQLException
	 */
	public final void disconnect(Object connectionRef) throws SQLException {

		// A null reference means the current connection. It is an error only when no connection is
		// current.
		if (connectionRef == null) {
			if (currentSqlConnection == null) {
				throw new java.sql.SQLException(
						"Elastic COBOL SQL: 08002.R7: Cannot disconnect from null object. Connection="
								+ String.valueOf(connectionRef) + ".");
			}

			if ((!currentSqlConnection.getAutoCommit()) && sqlImplicitTransaction) {
				currentSqlConnection.commit();
			}

			if (DisconnectConnectionsUponExit) {
				currentSqlConnection.close();
				currentSqlConnection = null;
			}
			return;
		}

		// A Connection that is passed in is closed directly and is not looked up or removed from
		// the name table.
		if (DisconnectConnectionsUponExit
				&& (connectionRef instanceof Connection)) {
			((Connection) connectionRef).close();
			return;
		}

		// Otherwise the reference names the connection to close.
		if (DisconnectConnectionsUponExit) {
			// The name is trimmed and lower-cased the same way as in connect. getConnection may
			// create the connection if it does not exist yet, only for it to be closed straight
			// away.
			String connectionName = connectionName(String.valueOf(connectionRef));
			getConnection(connectionName).close();
			sqlConnections.remove(connectionName);
		}
	}

	/**
	 * Disconnect from ALL connections.
	 * 
	 * @throws SQLException
	 */
	public final void disconnectAll() throws SQLException {
		try {
			// Each connection is handled on its own, so a failure on one does not stop the others
			// from being committed and closed.
			Enumeration<Connection> e = sqlConnections.elements();

			while (e.hasMoreElements()) {
				try {
					Connection next = e.nextElement();

					if ((!next.getAutoCommit()) && sqlImplicitTransaction) {
						try {
							next.commit();
						} catch (Exception ignore) {
						}
					}

					if (DisconnectConnectionsUponExit) {
						next.close();
						// Clears the current-connection field when that connection is the one
						// closed, so it does not point at a closed connection.
						if (next == currentSqlConnection) {
							currentSqlConnection = null;
						}
					}
				} catch (Exception ignore) { }
			}

		} catch (Exception f) {
		}

		// The name table is emptied only when connections were actually closed. Otherwise they
		// stay registered for reuse.
		if (DisconnectConnectionsUponExit) {
			sqlConnections.clear();
		}
	}

	/**
	 * Shutdown hook for the package. It never throws.
	 */
	final void exit() {
		try {
			disconnectAll();
		} catch (Exception ignore) { }
	}

	/**
	 * Null and blank names resolve to the current connection name, which is returned as is,
	 * without lower-casing. Any other name is trimmed and lower-cased, so "  Db1 " becomes "db1".
	 */
	private final String connectionName(String name) {
		if (name == null) {
			return SqlContext.CURRENT_SQL_CONNECTION_NAME;
		}
		name = name.trim();
		if (name.length() == 0) {
			return SqlContext.CURRENT_SQL_CONNECTION_NAME;
		}
		return name.toLowerCase();
	}

	/**
	 * Obtain a connection, creating it if it does not exist yet.
	 * 
	 * @return Connection that represents the database connection that is to
	 *         be used by the currently executing COBOL program.
	 * @throws SQLException
	 *             a SQLException is thrown if no connection is available.
	 */

	public final Connection getConnection() throws SQLException {
		return getConnection(Boolean.valueOf(true));
	}

	/**
	 * Get a connection using the named connection and indicate whether an
	 * attempt should be made to create a new connection if one does not already
	 * exist.
	 * 
	 * @param lookFor
	 *            the name of the connection to search for
	 * @param create
	 *            turn true to attempt to create new (other than mere retrieval
	 *            of a known connection)
	 * @return the requested connection if found or created
	 * @throws SQLException
	 *             may be thrown if an established connection cannot be found
	 */
	public final Connection getConnection(String lookFor, boolean create)
			throws SQLException {
		// Always replaces the current connection with the lookup result, even when nothing is
		// found and create is false. The lookup name is used as given and is not normalised.
		currentSqlConnection = sqlConnections.get(lookFor);
		if (create) {
			try {
				if (currentSqlConnection == null) {
					// Reads system properties named sql.<name>.url, sql.<name>.driver,
					// sql.<name>.user and sql.<name>.password. For example, "default" reads
					// sql.default.url.
					String url = System.getProperty("sql." + lookFor + ".url");
					String driverName = System.getProperty("sql." + lookFor
							+ ".driver");
					String username = System.getProperty("sql." + lookFor
							+ ".user");
					String password = System.getProperty("sql." + lookFor
							+ ".password");
					currentSqlConnection = SqlConnectionFactory.create(url,
							driverName, username, password);

					String autocommit = System.getProperty("sql." + lookFor
							+ ".autocommit");
					String isolation = System.getProperty("sql." + lookFor
							+ ".isolation");
					String implicit = System.getProperty("sql." + lookFor
							+ ".implicit");

					if (currentSqlConnection != null) {
						// Auto commit is on only for "true", "on", "yes" (all case-insensitive) or
						// "1". A missing property turns it off.
						currentSqlConnection
								.setAutoCommit("true".equalsIgnoreCase(autocommit)
										|| ("on".equalsIgnoreCase(autocommit)|| "yes".equalsIgnoreCase(autocommit) 
										|| "1".equals(autocommit)));
						// Unlike auto commit, a missing implicit setting counts as on. Note that
						// this sets a single field shared by all connections.
						sqlImplicitTransaction = (implicit == null) || 
								"true".equalsIgnoreCase(implicit) || 
								"on".equalsIgnoreCase(implicit) ||
								"yes".equalsIgnoreCase(implicit) ||
								"1".equals(implicit);
						// Repeatable read is the default. The order of the checks matters:
						// "uncommitted" must be tested before "committed", because it contains
						// that word. Any text that matches none of the checks keeps repeatable
						// read.
						int level = Connection.TRANSACTION_REPEATABLE_READ;
						if ((isolation != null) && (isolation.length() > 0)) 
						{
						    if ( isolation.toLowerCase().contains("uncommitted") )
						    	level = Connection.TRANSACTION_READ_UNCOMMITTED;
						    else if ( isolation.toLowerCase().contains("committed") )
						    	level = Connection.TRANSACTION_READ_COMMITTED;
						    else if ( isolation.toLowerCase().contains("repeat") )
						    	level = Connection.TRANSACTION_REPEATABLE_READ;
						    else if ( isolation.toLowerCase().contains("serial") )
						    	level = Connection.TRANSACTION_SERIALIZABLE;
						}
						currentSqlConnection.setTransactionIsolation(level);
						
					}
				}
			} catch (NoClassDefFoundError ignore) {}	
			
			// A null result, for example after a missing driver class, is not stored.
			if (currentSqlConnection != null)
				sqlConnections.put(lookFor, currentSqlConnection);
		}

		if (currentSqlConnection == null) {
			throw new SQLException(
					"Elastic COBOL SQL: 08003.R9: Connection does not exist",
					"08003");
		}
		return currentSqlConnection;
	}

	public final Connection getConnection(Object connectionName)	throws SQLException {
		// A null name means the current connection, which is created if it does not exist yet.
		if (connectionName == null) {
			return getConnection(CURRENT_SQL_CONNECTION_NAME, true);
		}
		if (connectionName instanceof Connection) {
			return (Connection) connectionName;
		}
		// First looks up the normalised name. If that fails, it falls back to the raw string form,
		// which is used without trimming or lower-casing.
		Connection connection = sqlConnections.get(connectionName(String.valueOf(connectionName)));
		if (connection == null) {
			connection = getConnection(String.valueOf(connectionName), true);
			if (connection == null)
				throw new SQLException(
						"Elastic COBOL SQL: 08003.R5: Connection does not exist.",
						"08003");
		}
		return connection;
	}

	public final Connection getConnection(Object transEnv, String connectionName) throws SQLException {
		if (transEnv instanceof TransactionEnvironmentLean) {
			// Delegates to the transaction environment. For any other object it returns null and
			// does not throw.
			return ((TransactionEnvironmentLean)transEnv).getSqlConnection(connectionName);
		} else {
			return null;
		}
	}

	/**
	 * Reference connection as current active connection.
	 * 
	 * @param connectionRef
	 *            of the Object to be converted to the connection as defined by
	 *            the value of the identifier at the time of issuing the
	 *            identifier. If the null value is set, then the current
	 *            connection becomes null and a future connection request would
	 *            result in a new connection or an attempt to create a new
	 *            connection.
	 * @return the connection represented by the <code>connectionRef</code>
	 * @throws SQLException
	 */
	public final Connection setConnection(Object connectionRef)	throws SQLException {
		if (connectionRef == null) {
			// Both null and a Connection are registered under the default name. Null only clears
			// the current connection.
			return setConnection(DEFAULT_SQL_CONNECTION_NAME, connectionRef);
		}

		if (connectionRef instanceof Connection) {
			return setConnection(DEFAULT_SQL_CONNECTION_NAME, connectionRef);
		}

		// A name is normalised and then resolved, creating the connection if needed, before it
		// becomes current.
		String holdName = this.connectionName(connectionRef.toString());
		return setConnection(holdName, getConnection(holdName));
	}

	/**
	 * Set the current connection to the named connection.
	 * 
	 * @param connectionName
	 *            is the name to set
	 * @param connectionRef
	 *            of the Object to be converted to the connection. If the null
	 *            value is set, then the current connection becomes null and a
	 *            future connection request would result in a new connection or
	 *            an attempt to create a new connection.
	 * @return the connection represented by the <code>connectionRef</code>
	 * @throws SQLException
	 */
	public final Connection setConnection(String connectionName,
			Object connectionRef) throws SQLException {
		// Changes the shared static current name even when connectionRef is neither null nor a
		// Connection.
		CURRENT_SQL_CONNECTION_NAME = connectionName;
		if (connectionRef == null) {
			currentSqlConnection = null;
		} else if (connectionRef instanceof Connection) {
			Connection con = (Connection) connectionRef;
			currentSqlConnection = con;
			sqlConnections.put(
					(connectionName == null) ? DEFAULT_SQL_CONNECTION_NAME
							: connectionName, con);
		}
		return currentSqlConnection;
	}

	/**
	 * Connect under the given name, either with a given Connection or by
	 * creating one from a URL, optionally through a naming context.
	 * 
	 * @param connectionName
	 * @param connectionRef
	 *            a Connection, or the URL to connect to
	 * @param driverName
	 * @param username
	 * @param password
	 * @param namingContext
	 * @return the new connection, or null if none could be made
	 * @throws SQLException
	 */
	public Connection connect(String connectionName, Object connectionRef,
			String driverName, Object username, Object password,
			Object namingContext) throws SQLException {

		Connection connection = null;
		boolean connectionAllowed = false;
		// The name is normalised first, so lookups and registration use the same key.
		connectionName = connectionName(connectionName);

		if (connectionRef instanceof Connection) {
			connectionAllowed = true;
			connection = (Connection) connectionRef;

		} else {
			// Any non-Connection reference is treated as a URL through its string form, so null
			// becomes "null".
			// A CHAR(n) host variable comes padded with blanks: they are no part of the URL, the
			// driver, the user or the password.
			String url = String.valueOf(connectionRef).stripTrailing();
			driverName = driverName == null ? null : driverName.stripTrailing();
			username = username instanceof String ? ((String) username).stripTrailing() : username;
			password = password instanceof String ? ((String) password).stripTrailing() : password;

			// if namingContext is not null then obtain the Connection from the
			// naming context.
			if (namingContext != null) {
				// A naming context is tried first. If it yields nothing, or a class is missing,
				// the connection is created directly from the URL.
				try {
					connection = SqlConnectionFactory.create(url, driverName,
							username, password, (Context) namingContext);
				} catch (NoClassDefFoundError ignore) {
				}
			}

			// Otherwise create the Connection directly.
			try {
				if (connection == null) {
					connection = SqlConnectionFactory.create(url, driverName,
							username, password);
				}
			} catch (NoClassDefFoundError ignore) {
			}

			// As a connection from the settings: auto commit from sql.<name>.autocommit, off when missing.
			if (connection != null) {
				String autocommit = System.getProperty("sql." + connectionName + ".autocommit");
				connection.setAutoCommit("true".equalsIgnoreCase(autocommit) || "on".equalsIgnoreCase(autocommit)
						|| "yes".equalsIgnoreCase(autocommit) || "1".equals(autocommit));
			}
		}

		Connection currentConnection = sqlConnections.get(connectionName);
		
		// Must be able to re-associate a name-modified Connection
		// without disconnecting from the database.
		if (currentConnection != null && connection != null && 
			currentConnection == connection) {
			
			currentSqlConnection = connection;
			return connection;
		}
		
		// A name that is in use by an open connection is refused unless the caller supplied a
		// Connection object. The existing connection still becomes current before the exception is
		// thrown.
		if (!connectionAllowed && currentConnection != null	&& !currentConnection.isClosed()) {
			currentSqlConnection = currentConnection;
			throw new java.sql.SQLException("Elastic COBOL SQL: 08002.R4: Connection name in use", "08002");
		}

		if (connection != null) {
			setConnection(connectionName, connection);
			// Runs when explicit transactions are in effect and passes the connection found under
			// this name before connecting, which may be null.
			if (!implicitTransactions) {
				beginTransaction(currentConnection);
			}
		}
		return connection;
	}

	/**
	 * Specifies to the runtime system that transactions are explicit. It will
	 * undo a previous call to {@link #setImplicitTransactions()}.
	 */
	public static final void setExplicitTransactions() {
		SqlContext.implicitTransactions = false;
	}

	/**
	 * Specifies to the runtime system that transactions should be implicitly
	 * started. See {@link #isImplicitTransactions() } for details. It will
	 * undo a previous call to {@link #setExplicitTransactions()}
	 */
	public static final void setImplicitTransactions() {
		SqlContext.implicitTransactions = true;
	}

	/**
	 * Reports the current transaction mode of operation.
	 * 
	 * @return true if implicit transactions are in effect.
	 * @see #setExplicitTransactions()
	 * @see #setImplicitTransactions()
	 */
	public static final boolean isImplicitTransactions() {
		return SqlContext.implicitTransactions;
	}

	/**
	 * Commits the current connection, closing all cursors that are not held.
	 */
	public final void commit() throws SQLException {
		commit(true);
	}

	/**
	 * Commits the current connection, if there is one.
	 * 
	 * @param closeCursors
	 *            is set to true to close all cursors that are not held.
	 * @throws SQLException
	 * @see #commit()
	 */

	public final void commit(boolean closeCursors) throws SQLException {
		if (closeCursors) {
			// Non-held cursors are closed before the commit, even when there is no current
			// connection.
			getCursors().closeAllNotHeld();
		}
		if (currentSqlConnection != null) {
			currentSqlConnection.commit();
		}
	}

	/**
	 * Rolls back the current connection, closing all cursors that are not
	 * held.
	 */
	public final void rollback() throws SQLException {
		rollback(true);
	}

	/**
	 * Rolls back the current connection, if there is one.
	 * 
	 * @param closeCursors
	 *            is set to true to close all cursors that are not held.
	 * @throws SQLException
	 * @see #rollback()
	 */
	public final void rollback(boolean closeCursors) throws SQLException {
		if (closeCursors) {
			// Non-held cursors are closed before the rollback, even when there is no current
			// connection.
			getCursors().closeAllNotHeld();
		}
		if (currentSqlConnection != null) {
			currentSqlConnection.rollback();
		}
	}

	public static final void log(String msg) {
		logStream.println("[SQL] " + msg);
	}

	public static final void log(Throwable t) {
		if (t instanceof java.sql.SQLException) {
			log((SQLException) t);
		} else {
			log("EXCEPTION: '" + t + "'");
			log("CLASS    : " + t.getClass());
			log("MESSAGE  : '" + t.getMessage() + "'");
			// The stack trace goes to the same log stream as the [SQL] lines.
			t.printStackTrace(logStream);
		}
	}

	public static final void log(java.sql.SQLException e) {
		log("EXCEPTION : '" + e + "'");
		log("CLASS     : " + e.getClass());
		log("MESSAGE   : '" + e.getMessage() + "'");
		log("ERROR CODE: " + e.getErrorCode());
		log("SQLSTATE  : " + obtainSqlState(e));
	}


	/**
	 * Obtain the SQLSTATE string as a 5-byte error string based on the given
	 * SQLException. The SQLSTATE of the exception or of up to ten chained
	 * exceptions is used if present; otherwise the error code of the given
	 * exception is mapped to a SQLSTATE.
	 * @param e
	 *            the exception with sqlstate priority or error code
	 * @return the currently assessed SQLState given a SQLException. For an
	 *         unmapped SQLWarning, "00000"
	 */
	public static final String obtainSqlState(SQLException e) {
		if (e != null) {
			SQLException originalException = e;
			// Follows at most ten exceptions in the next-exception chain, which guards against an
			// endless chain. Any state of two or more characters is accepted.
			for (int recursionChecker = 0; recursionChecker < 10; recursionChecker++) {
				String result = e.getSQLState();
				if ((result != null) && (result.length() >= 2))
					return result;

				SQLException nextException = null;
				nextException = e.getNextException();

				if (nextException == null) {
					break;
				} else {
					e = nextException;
				}
			}

			// No SQL state - best identify the SQL error from its code
			int errorCode = originalException.getErrorCode();
			switch (errorCode) {
			case 0:
				return "00000";
			case 1:
				return "23000";
			case 1024:
			case 1488:
				return "22023";
			case 1001:
			case 1002:
			case 1003:
			case 1410:
			case 2114:
			case 2117:
			case 2118:
			case 2122:
				return "24000";
			case 1095:
			case 1403:
				return "02000";
			case 22:
			case 251:
			case 1031:
			case 1490:
			case 1491:
			case 1492:
			case 1493:
				return "42000";
			case 1401:
			case 1406:
				return "22001";
			case 1402:
				return "44000";
			case 1405:
			case 2124:
				return "22002";
			case 1411:
				return "22022";
			case 1427:
			case 2112:
				return "21000";
			case 1424:
				return "22025";
			case 1479:
			case 1480:
				return "22024";
			case 1476:
				return "22012";
			case 1426:
			case 1438:
			case 1455:
			case 1457:
				return "22003";
			case 1425:
			case 911:
				return "22019";
			case 2091:
			case 2092:
				return "40000";
			case 2100:
				return "82100";
			case 2101:
				return "82101";
			case 2102:
				return "82102";
			case 2103:
				return "82103";
			case 2104:
				return "82104";
			case 2105:
				return "82105";
			case 2106:
				return "82106";
			case 2107:
				return "82107";
			case 2108:
				return "82108";
			case 2109:
				return "82109";
			case 2110:
				return "82110";
			case 2111:
				return "82111";
			case 2113:
				return "82112";
			case 2115:
				return "82113";
			case 2116:
				return "82114";
			case 2119:
				return "82115";
			case 2120:
				return "82116";
			case 2121:
				return "08003";
			case 2123:
				return "82118";
			case 2125:
				return "82119";
			case 2126:
				return "07008";
			case 2127:
				return "81120";
			case 2129:
				return "82121";
			case 2130:
				return "82122";
			// The ranges are checked in order and the first match wins. They do not overlap the
			// explicit cases above.
			default: // Evaluate by error code ranges
				if ((errorCode >= 3000) && (errorCode <= 3099))
					return "0A000";
				if ((errorCode >= 1800) && (errorCode <= 1899))
					return "22008";
				if ((errorCode >= 4000) && (errorCode <= 4019))
					return "22023";
				if ((errorCode >= 2290) && (errorCode <= 2299))
					return "23000";
				if ((errorCode >= 900) && (errorCode <= 999))
					return "42000";
				if ((errorCode >= 1700) && (errorCode <= 1799))
					return "42000";
				if ((errorCode >= 1900) && (errorCode <= 2099))
					return "42000";
				if ((errorCode >= 2140) && (errorCode <= 2289))
					return "42000";
				if ((errorCode >= 2420) && (errorCode <= 2424))
					return "42000";
				if ((errorCode >= 2450) && (errorCode <= 2499))
					return "42000";
				if ((errorCode >= 3276) && (errorCode <= 3299))
					return "42000";
				if ((errorCode >= 4040) && (errorCode <= 4059))
					return "42000";
				if ((errorCode >= 4070) && (errorCode <= 4099))
					return "42000";
				if ((errorCode >= 370) && (errorCode <= 429))
					return "60000";
				if ((errorCode >= 600) && (errorCode <= 899))
					return "60000";
				if ((errorCode >= 6430) && (errorCode <= 6449))
					return "60000";
				if ((errorCode >= 7200) && (errorCode <= 7999))
					return "60000";
				if ((errorCode >= 9700) && (errorCode <= 9999))
					return "60000";
				if ((errorCode >= 18) && (errorCode <= 35))
					return "61000";
				if ((errorCode >= 50) && (errorCode <= 68))
					return "61000";
				if ((errorCode >= 2376) && (errorCode <= 2399))
					return "61000";
				if ((errorCode >= 4020) && (errorCode <= 4039))
					return "61000";
				if ((errorCode >= 100) && (errorCode <= 120))
					return "62000";
				if ((errorCode >= 440) && (errorCode <= 569))
					return "62000";
				if ((errorCode >= 150) && (errorCode <= 159))
					return "63000";
				if (errorCode == 2128)
					return "63000";
				if ((errorCode >= 2700) && (errorCode <= 2899))
					return "63000";
				if ((errorCode >= 3100) && (errorCode <= 3199))
					return "63000";
				if ((errorCode >= 6200) && (errorCode <= 6249))
					return "63000";
				if ((errorCode >= 200) && (errorCode <= 369))
					return "64000";
				if ((errorCode >= 1100) && (errorCode <= 1250))
					return "64000";
				if ((errorCode >= 6500) && (errorCode <= 6599))
					return "65000";
				if ((errorCode >= 6000) && (errorCode <= 6149))
					return "66000";
				if ((errorCode >= 6250) && (errorCode <= 6429))
					return "66000";
				if ((errorCode >= 6600) && (errorCode <= 6999))
					return "66000";
				if ((errorCode >= 12100) && (errorCode <= 12299))
					return "66000";
				if ((errorCode >= 12500) && (errorCode <= 12599))
					return "66000";
				if ((errorCode >= 430) && (errorCode <= 439))
					return "67000";
				if ((errorCode >= 570) && (errorCode <= 599))
					return "69000";
				if ((errorCode >= 7000) && (errorCode <= 7199))
					return "69000";
				if ((errorCode >= 1000) && (errorCode <= 1099))
					return "72000";
				if ((errorCode >= 1400) && (errorCode <= 1489))
					return "72000";
				if ((errorCode >= 1495) && (errorCode <= 1499))
					return "72000";
				if ((errorCode >= 1500) && (errorCode <= 1699))
					return "72000";
				if ((errorCode >= 2400) && (errorCode <= 2419))
					return "72000";
				if ((errorCode >= 2425) && (errorCode <= 2449))
					return "72000";
				if ((errorCode >= 4060) && (errorCode <= 4069))
					return "72000";
				if ((errorCode >= 8000) && (errorCode <= 8190))
					return "72000";
				if ((errorCode >= 12000) && (errorCode <= 12019))
					return "72000";
				if ((errorCode >= 12300) && (errorCode <= 12499))
					return "72000";
				if ((errorCode >= 12700) && (errorCode <= 21999))
					return "72000";
				if ((errorCode >= 10000) && (errorCode <= 10999))
					return "90000";
				// An unmapped warning yields "00000"; an unmapped error yields "99999".
				if (originalException instanceof SQLWarning)
					return "00000";
				return "99999";
			}
		} else {
			if (e instanceof SQLWarning)
				return "00000";
			return "99999";
		}
	}
		
	public static final int mapSqlCode(SQLException e )	{
		String sqlState = null;
		if ( e != null ) sqlState = e.getSQLState();
		// With no state, the driver's error code is returned unchanged.
		if ( sqlState == null ) return e.getErrorCode();
		for ( int i = 0; i < SQLCODESTATE.length; i++ ) {
			// Matching ignores case. For example, state "23505" gives 803, and any unlisted state
			// falls back to the error code.
			if ( sqlState.equalsIgnoreCase((String)SQLCODESTATE[i][1]) ) {
				return ((Integer)SQLCODESTATE[i][0]).intValue();
			}
		}
		return e.getErrorCode();
	}

	
	public SQLWarning executeImmediate(Connection connection, String sqlSource, Object [] immediateArgs) throws SQLException {

		if ( sqlSource == null ) return null;
		
		if ( connection == null ) {
			connection = getConnection(null);
			if ( connection == null ) {
				throw new SQLException("Elastic COBOL SQL: 08003.R9: Connection does not exist", "08003");
			}
		}
		
		sqlSource = sqlSource.trim();
		String uppercase = sqlSource.toUpperCase();

		// Statements are always prepared and closed here, so parameters can be bound.
		PreparedStatement preparedStatement = connection.prepareStatement(sqlSource);
		try {

		if ( immediateArgs != null && immediateArgs.length > 0 ) {
			for ( int i = 0; i < immediateArgs.length; i++ ) {
				Object param = immediateArgs[i];
				if ( param == null ) {
					// Every argument is bound as a string at position i+1, because JDBC positions
					// start at 1. A null argument binds SQL NULL.
					preparedStatement.setString(i+1, null);
				} else {
					preparedStatement.setString(i+1, param.toString());
				}
			}
		}

		// Only statements that begin with UPDATE, INSERT or DELETE (after trimming, in any case)
		// are counted. Zero affected rows is reported as state 02000 and the statement is still
		// closed.
		if ( uppercase.startsWith("UPDATE") ||
				uppercase.startsWith("INSERT") || 
				uppercase.startsWith("DELETE") ) {
			int count = preparedStatement.executeUpdate();
			if (count == 0) {
				throw new SQLException("Elastic COBOL SQL: 02000.C8: No rows affected", "02000");
			}
		} else {
			preparedStatement.execute();
		}
		
		// Warnings are read before the close, because closing a statement releases its warnings.
		return preparedStatement.getWarnings();
		} finally {
			preparedStatement.close();
		}

	}
	
	
	public SQLWarning executeImmediate(Connection connection, String sqlSource, Object [] immediateArgs, int resultSetType, int resultSetConcurrency) throws SQLException {

		if ( sqlSource == null ) return null;
		
		if ( connection == null ) {
			connection = getConnection(null);
			if ( connection == null ) {
				throw new SQLException("Elastic COBOL SQL: 08003.R9: Connection does not exist", "08003");
			}
		}
		
		sqlSource = sqlSource.trim();
		String uppercase = sqlSource.toUpperCase();

		// Same as the method above, except that it passes the result set type and concurrency
		// through to prepareStatement.
		PreparedStatement preparedStatement = connection.prepareStatement(sqlSource, resultSetType, resultSetConcurrency);
		try {

		if ( immediateArgs != null && immediateArgs.length > 0 ) {
			for ( int i = 0; i < immediateArgs.length; i++ ) {
				Object param = immediateArgs[i];
				if ( param == null ) {
					preparedStatement.setString(i+1, null);
				} else {
					preparedStatement.setString(i+1, param.toString());
				}
			}
		}

		if ( uppercase.startsWith("UPDATE") ||
				uppercase.startsWith("INSERT") || 
				uppercase.startsWith("DELETE") ) {
			int count = preparedStatement.executeUpdate();
			// As above, zero affected rows throws state 02000.
			if (count == 0) {
				throw new SQLException("Elastic COBOL SQL: 02000.C8: No rows affected", "02000");
			}
		} else {
			preparedStatement.execute();
		}
		
		return preparedStatement.getWarnings();
		} finally {
			preparedStatement.close();
		}

	}
	
	public static void setReconnectConnections(boolean disconnectReconnectConnections) {
		// Passing false keeps connections open through disconnect, disconnectAll and exit, so
		// later requests can reuse them.
		DisconnectConnectionsUponExit = disconnectReconnectConnections;
	}
}
