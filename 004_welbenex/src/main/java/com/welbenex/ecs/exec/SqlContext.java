package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.epli.runtime.SqlCursors;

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
import java.util.logging.Level;

// holds the named SQL connections, the current connection, cursors and prepared statements
public class SqlContext {

  public static final int CAN_STORE_OK = 0;
  public static final int CAN_STORE_WARNING_SPACES = 0x1;
  public static final int CAN_STORE_WARNING_TRUNCATION = 0x2;
  public static final int CAN_STORE_ERROR_NUMERIC_DECIMAL = 0x4;
  public static final int CAN_STORE_ERROR_NUMERIC_WHOLE = 0x8;
  public static final int CAN_STORE_ERROR_STRING = 0x10;
  /**
   * CAN_STORE_WARNING shares the 0x2 bit with CAN_STORE_WARNING_TRUNCATION, and CAN_STORE_ERROR
   * shares 0x4 with CAN_STORE_ERROR_NUMERIC_DECIMAL, so a test against these single bits only sees
   * those two flags.
   */
  public static final int CAN_STORE_WARNING = 0x2;
  public static final int CAN_STORE_ERROR = 0x4;

  /**
   * Pairs of numeric SQLCODE and five-character SQLSTATE; mapSqlCode walks these rows in order and
   * returns the code of the first row whose state matches, ignoring case.
   */
  private static final Object[][] SQLCODESTATE = new Object[][] {
      new Object[] {
          501, "24501"
      },
      new Object[] {
          502, "24502"
      },
      new Object[] {
          803, "23505"
      },
      new Object[] {
          911, "40001"
      },
      new Object[] {
          913, "57033"
      }
  };

  /**
   * 0x3 covers the spaces and truncation warning bits; 0x1c (0x4 | 0x8 | 0x10) covers the three
   * error bits, so the two masks never overlap.
   */
  public static final int CAN_STORE_WARNING_MASK = 0x3;
  public static final int CAN_STORE_ERROR_MASK = 0x1c;

  /**
   * Needs to be visible for connect() - initialized to DEFAULT_SQL_CONNECTION_NAME
   * 
   */

  public static String CURRENT_SQL_CONNECTION_NAME = "default";
  /**
   * This is the name that setConnection(Object) always uses for a null reference or a Connection
   * object, whatever CURRENT_SQL_CONNECTION_NAME holds at the time.
   */
  public static final String DEFAULT_SQL_CONNECTION_NAME = "default";

  /**
   * Implicit (on) or Explicit (off) Transaction handling
   */

  private boolean sqlImplicitTransaction = true;
  private boolean sqlLoggingMode;

  private static PrintWriter logStream = new PrintWriter(System.out);

  /**
   * Loads the deploy_settings properties and copies them into the system properties
   */

  public SqlContext() {
    // Each key in this file becomes a system property, so connection settings such as
    // sql.<name>.url can be read later through System.getProperty.
    String filename = "deploy_settings";
    Properties props = null;
    try {
      props = PropertiesUtil.loadProperties(filename);
      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.fine(" displays properties file: ");
        props.list(System.out);
        LogSetup.LOGGER.fine(props.toString() + "\n");
      }
      // The keys are cast to String, so a non-String key throws; that exception, like a missing
      // file, is swallowed and leaves the system properties unchanged.
      for (Enumeration<Object> e = props.keys(); e.hasMoreElements();) {
        String key = (String)e.nextElement();
        System.setProperty(key, props.getProperty(key));
      }
    } catch (Exception E) {
      // ignore
    }
  }

  public void setLogMode(final int value) {
    // Cursor logging is on only at level 2 or higher; the driver log in setDriverLogMode starts at
    // level 1.
    sqlLoggingMode = value >= 2;
    sqlCursors.setLogMode(sqlLoggingMode);
  }

  public void setDriverLogMode(final int value) {
    try {
      // A null writer turns JDBC driver logging off. A security manager may refuse the change, and
      // that refusal is ignored.
      DriverManager.setLogWriter(value >= 1 ? logStream : null);
    } catch (java.lang.SecurityException e) {
      // ignore
    }
  }

  /**
   * Holds the SQL Cursors
   */

  private final SqlCursors sqlCursors = new SqlCursors();

  /**
   * Returns a reference to the SQL Cursors
   * 
   * @return reference to the SQL Cursors
   */

  public SqlCursors getCursors() {
    return sqlCursors;
  }

  /**
   * Holds the SQL Prepared Statements by name
   */

  private final Hashtable<String, Object> sqlPStatements = new Hashtable<String, Object>();

  /**
   * Inserts a PreparedStatement
   * 
   * @param name the Prepared Statement name
   * @param value the PreparedStatement
   * @return the value
   */

  public Object putPreparedStatement(final String name, final Object value) {
    sqlPStatements.put(name, value);
    return value;
  }

  /**
   * Returns PreparedStatement if it exists, null otherwise
   * 
   * @param name the Prepared Statement name
   * @return Prepared Statement (as object). Value may be null if no Prepared Statement exists.
   */

  public Object getPreparedStatementObject(final Object name) {
    return sqlPStatements.get(name);
  }

  /**
   * Returns PreparedStatement if it exists, empty string otherwise
   * 
   * @param name the Prepared Statement name
   * @return Prepared Statement. Empty string if Prepared Statement does not exist or value is null.
   */

  public String getPreparedStatement(final Object name) {
    // Returns "" for an absent entry. Present values are turned into text and trimmed, so a value
    // made only of spaces also comes back as "".
    Object result = sqlPStatements.get(name);
    if (result == null) {
      return "";
    }
    String resultString = String.valueOf(result);
    if (resultString == null) {
      return "";
    }
    return resultString.trim();
  }

  /**
   * Removes PreparedStatement if it exists
   * 
   * @param name the Prepared Statement name
   * @return the name
   */

  public Object removePreparedStatement(final Object name) {
    // Removing a name that is not stored has no effect.
    sqlPStatements.remove(name);
    return name;
  }

  /**
   * Enables/disables implicit transaction behaviour.
   */

  public static boolean implicitTransactions = true;

  /**
   * When this is false, every disconnect path still commits but never closes a connection or
   * removes it from the table.
   */
  private static boolean DisconnectConnectionsUponExit = true;

  /**
   * The current connection.
   */

  private Connection currentSqlConnection;

  /**
   * Holds the named SQL connections
   */

  private final Hashtable<String, Connection> sqlConnections = new Hashtable<String, Connection>();

  /**
   * Common routine to begin implicit transactions.
   * 
   * @param con the connection to perform the transaction on
   * @throws SQLException any SQL issue
   */
  private static final void beginTransaction(final Connection con) throws java.sql.SQLException {
    // BEGIN TRANSACTION is sent only while the static implicit flag is set; a null connection is
    // ignored.
    if (con != null) {
      if (isImplicitTransactions()) {
        final Statement beginTransaction = con.createStatement();
        beginTransaction.execute("BEGIN TRANSACTION");
        beginTransaction.close();
      }
    }
  }

  public final void beginTransaction() throws java.sql.SQLException {
    beginTransaction(currentSqlConnection);
  }

  /**
   * disconnect current
   * 
   * @throws SQLException if there is a disconnect issue
   */

  public final void disconnect() throws SQLException {
    if (currentSqlConnection != null) {
      // Pending work is committed only in manual-commit mode with implicit transactions on. A
      // failed commit is thrown, as by commit(), and the connection stays.
      if (!currentSqlConnection.getAutoCommit() && sqlImplicitTransaction) {
        currentSqlConnection.commit();
      }
      if (DisconnectConnectionsUponExit) {
        currentSqlConnection.close();
        currentSqlConnection = null;
      }
    }
  }

  /**
   * disconnect a specific connection
   * 
   * @param connectionRef a reference to the connection - either the Connection object or the connection name
   * @throws SQLException if there is a disconnect issue
   */

  public final void disconnect(final Object connectionRef) throws java.sql.SQLException {
    if (LogSetup.IS_LOGGING) {
      LogSetup.LOGGER.finer("disconnect(Object): connectionRef=" + String.valueOf(connectionRef) + ".");
    }
    // With no braces, this if covers the whole if/else below. A null reference acts on the current
    // connection and throws only when there is none.
    if (connectionRef == null)
      if (currentSqlConnection == null) {
        throw new SQLException("Elastic COBOL SQL: 08002.R7: Cannot disconnect from null object. Connection=" + String.valueOf(connectionRef) + ".");
      } else {
        if (!currentSqlConnection.getAutoCommit() && sqlImplicitTransaction) {
          currentSqlConnection.commit();
        }
        if (DisconnectConnectionsUponExit) {
          currentSqlConnection.close();
          currentSqlConnection = null;
        }
        return;
      }
    // A Connection object is closed here but its entry in sqlConnections is left in place.
    if (DisconnectConnectionsUponExit && connectionRef instanceof Connection) {
      ((Connection)connectionRef).close();
      return;
    }
    if (DisconnectConnectionsUponExit) {
      // The name is trimmed and lower-cased before lookup. getConnection(Object) may open the
      // connection first if it does not exist, only for it to be closed straight away.
      final String connectionName = connectionName(String.valueOf(connectionRef));
      getConnection(connectionName).close();
      sqlConnections.remove(connectionName);
      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.finer(new StringBuilder().append("Connection closed. Number of open connections = ").append(sqlConnections.size()).append(".").toString());
      }
    }
  }

  /**
   * disconnect all active connections
   * 
   * @throws SQLException if there is a disconnect issue
   */

  public final void disconnectAll() throws java.sql.SQLException {
    try {
      Connection next;
      // Each connection is handled on its own so that one failure does not stop the rest; every
      // exception is swallowed.
      for (Enumeration<Connection> e = sqlConnections.elements(); e.hasMoreElements();) {
        try {
          next = e.nextElement();
          if (!next.getAutoCommit() && sqlImplicitTransaction) {
            try {
              next.commit();
            } catch (Exception E) {
              // ignore
            }
          }
          if (DisconnectConnectionsUponExit) {
            next.close();
            if (next == currentSqlConnection)
              currentSqlConnection = null;
          }
        } catch (Exception E) {
          // ignore
        }
      }
    } catch (Exception E) {
      // ignore
    }
    // The table is cleared only when connections were actually closed; otherwise the open
    // connections stay registered.
    if (DisconnectConnectionsUponExit) {
      sqlConnections.clear();
    }
  }

  /**
   * Runs at shutdown. Any failure is logged as a warning and not rethrown.
   */
  final void exit() {
    try {
      disconnectAll();
    } catch (final Exception e) {
      LogSetup.LOGGER.warning("SqlContext.disconnectAll() has Exception. ");
      if(LogSetup.LOGGER.isLoggable(Level.WARNING)) {
        e.printStackTrace();
      }
    }
  }

  /**
   * trims and ensures non null connection name
   * 
   * @param name the connection name (could be null and will return the current connection name)
   * @return cleaned connection name (lower case)
   */

  private final String connectionName(String name) {
    // A null or blank name falls back to the current connection name, which is not lower-cased.
    // For example, "  Sales " becomes "sales".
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
   * Returns the current connection - establishing it if it does not exist
   * 
   * @return the current connection
   * @throws SQLException if there is a connection issue
   */

  public final Connection getConnection() throws java.sql.SQLException {
    return getConnection(CURRENT_SQL_CONNECTION_NAME, true);
  }

  /**
   * Returns the named connection
   * 
   * @param name the connection name - cannot be null
   * @param create true to establish the connection if it does not exist
   * @return the named connection
   * @throws SQLException if there is a connection issue
   */

  public final Connection getConnection(final String name, final boolean create) throws java.sql.SQLException {

    // These values match the JDBC constants: TRANSACTION_READ_UNCOMMITTED=1, READ_COMMITTED=2,
    // REPEATABLE_READ=4, SERIALIZABLE=8.
    int isolation = 0x04; // REPEATABLE READ default

    // This makes the stored connection current at once, or sets current to null if the name is
    // unknown, even when create is false.
    currentSqlConnection = sqlConnections.get(name);

    if (create) {
      try {
        if (currentSqlConnection == null) {
          final String url = System.getProperty("sql." + name + ".url");
          final String driverName = System.getProperty("sql." + name + ".driver");
          final String username = System.getProperty("sql." + name + ".user");
          final String password = System.getProperty("sql." + name + ".password");

          // Settings are read from the sql.<name>.* system properties. The name is used exactly as
          // given, without the lower-casing done by connectionName.
          currentSqlConnection = SqlConnectionFactory.create(url, driverName, username, password);

          final String autocommit = System.getProperty("sql." + name + ".autocommit");
          final String isolation_string = System.getProperty("sql." + name + ".isolation");
          final String implicit = System.getProperty("sql." + name + ".implicit");

          if (currentSqlConnection != null) {
            // Autocommit is on only for true, on or yes (any case) or exactly "1". A missing
            // property means autocommit off.
            currentSqlConnection.setAutoCommit("true".equalsIgnoreCase(autocommit) || "on".equalsIgnoreCase(autocommit) || "yes".equalsIgnoreCase(autocommit) || "1".equals(autocommit));
            // Unlike autocommit, a missing implicit property defaults to true. This value replaces
            // the instance-wide flag for every connection.
            sqlImplicitTransaction = implicit == null || ("true".equalsIgnoreCase(implicit) || "on".equalsIgnoreCase(implicit) || "yes".equalsIgnoreCase(implicit) || "1".equals(implicit));

            isolation = 0x04; // repeatable read
            if (isolation_string != null && isolation_string.length() > 0) {
              // "uncommitted" must be tested before "committed", because every "uncommitted"
              // string also contains "committed".
              if (isolation_string.toLowerCase().contains("uncommitted")) {
                isolation = 0x01;
              } else if (isolation_string.toLowerCase().contains("committed")) {
                isolation = 0x02;
              } else if (isolation_string.toLowerCase().contains("repeat")) {
                isolation = 0x04;
              } else if (isolation_string.toLowerCase().contains("serial")) {
                isolation = 0x08;
              }
            }

            currentSqlConnection.setTransactionIsolation(isolation);
          }
        }
      } catch (java.lang.NoClassDefFoundError E) {
        // ignore
      }
      // This runs even if creation failed, so a null is skipped here; Hashtable rejects null
      // values.
      if (currentSqlConnection != null) {
        sqlConnections.put(name, currentSqlConnection);
      }

      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.finer("getConnection(boolean): Add an SQL connection.");
      }
    }

    if (currentSqlConnection == null) {
      throw new SQLException("Elastic COBOL SQL: 08003.R9: Connection does not exist", "08003");
    }

    if (LogSetup.IS_LOGGING) {
      LogSetup.LOGGER.finer(new StringBuilder().append("getConnection(boolean): Number of open connections = ").append(sqlConnections.size()).append(".").toString());
    }

    return currentSqlConnection;
  }

  // getter (by name)

  /**
   * Returns the connection
   * 
   * @param connectionName the connection name or Connection object (null uses the current connection name)
   * @return the named connection
   * @throws SQLException if there is a connection issue
   */

  public final Connection getConnection(final Object connectionName) throws java.sql.SQLException {
    if (connectionName == null) {
      return getConnection(CURRENT_SQL_CONNECTION_NAME, true);
    } else if (connectionName instanceof Connection) {
      return (Connection)connectionName;
    } else {
      // The lookup uses the lower-cased name, but the create call below uses the raw text. A
      // mixed-case name can therefore be created under a different key than the one searched.
      Connection connection = sqlConnections.get(connectionName(String.valueOf(connectionName)));

      if (connection == null) {
        connection = getConnection(String.valueOf(connectionName), true);
        if (connection == null) {
          throw new SQLException("Elastic COBOL SQL: 08003.R5: Connection does not exist.", "08003");
        }
      }

      return connection;
    }
  }

  /* SET CONNECTION */

  /**
   * set the current connection from connectionRef
   * 
   * @param connectionRef the connection reference (null or Connection or name of connection)
   * @return result of set connection
   * @throws SQLException if there is an issue getting the connection
   */

  public final Connection setConnection(final Object connectionRef) throws java.sql.SQLException {
    Connection result;
    if (connectionRef == null) {
      // A null or Connection reference is always filed under "default", whatever name was current
      // before.
      result = setConnection(DEFAULT_SQL_CONNECTION_NAME, connectionRef);
    } else if (connectionRef instanceof Connection) {
      result = setConnection(DEFAULT_SQL_CONNECTION_NAME, connectionRef);
    } else {
      final String holdName = connectionName(connectionRef.toString());
      // Resolves the connection, creating it if needed, and then makes the cleaned name current.
      result = setConnection(holdName, getConnection(holdName));
    }
    return result;
  }

  /**
   * set the current connection name and connection
   * 
   * @param name the name of the connection
   * @param connectionRef the connection (null clears the current connection)
   * @return Connection the connection
   * @throws SQLException if there is a SQL issue
   */

  public final Connection setConnection(final String name, final Object connectionRef) throws java.sql.SQLException {
    // The static name is updated even when connectionRef is null or of another type. Such a
    // reference leaves currentSqlConnection unchanged.
    CURRENT_SQL_CONNECTION_NAME = name;
    if (connectionRef == null) {
      currentSqlConnection = null;
    } else if (connectionRef instanceof Connection) {
      final Connection con = (Connection)connectionRef;
      currentSqlConnection = con;
      sqlConnections.put(name != null ? name : DEFAULT_SQL_CONNECTION_NAME, con);
    }
    return currentSqlConnection;
  }

  public Connection connect(String connectionName, final Object connectionRef, final String driverName, final Object username, final Object password, final Object namingContext) throws java.sql.SQLException {
    Connection connection = null;

    boolean connectionAllowed = false;

    connectionName = connectionName(connectionName); // If connectionName is null then set to CURRENT_SQL_CONNECTION_NAME

    // A Connection object passed in is allowed to replace a live connection already stored under
    // this name. A URL is not.
    if (connectionRef instanceof Connection) {
      connectionAllowed = true;
      connection = (Connection)connectionRef;
    } else {
      final String url = String.valueOf(connectionRef);
      // A JNDI lookup is tried first when a naming context is given. If it fails or returns
      // nothing, the plain factory is used.
      if (namingContext != null) {
        try {
          connection = SqlConnectionFactory.create(url, driverName, username, password, (javax.naming.Context)namingContext);
        } catch (NoClassDefFoundError E) {
          // ignore
        }
      }

      // establish a connection
      try {
        if (connection == null) {
          connection = SqlConnectionFactory.create(url, driverName, username, password);
        }
      } catch (NoClassDefFoundError E) {
        // ignore
      }

      // As a connection from the settings: autocommit from sql.<name>.autocommit, off when missing.
      if (connection != null) {
        final String autocommit = System.getProperty("sql." + connectionName + ".autocommit");
        connection.setAutoCommit("true".equalsIgnoreCase(autocommit) || "on".equalsIgnoreCase(autocommit) || "yes".equalsIgnoreCase(autocommit) || "1".equals(autocommit));
      }
    }

    // if the name already holds this same connection
    // then
    // re-use the existing connection

    final Connection currentConnection = sqlConnections.get(connectionName);

    // Reconnecting with the exact same Connection object only makes it current again.
    if (currentConnection != null && connection != null && currentConnection == connection) {
      currentSqlConnection = connection;
      return connection;
    }

    // A URL connect under a name that still has an open connection is refused. The old connection
    // is made current, and the newly created connection is not registered.
    if (!connectionAllowed && currentConnection != null && !currentConnection.isClosed()) {
      currentSqlConnection = currentConnection;
      throw new SQLException("Elastic COBOL SQL: 08002.R4: Connection name in use", "08002");
    }
    if (connection != null) {
      setConnection(connectionName, connection);
      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.finer("getConnection(boolean): Add an SQL connection.");
      }

      // Only in explicit mode, and it is passed the connection previously stored under this name
      // rather than the new one. The static helper returns early when implicit mode is off, so
      // nothing is sent.
      if (!implicitTransactions) {
        beginTransaction(currentConnection);
      }
    }

    if (LogSetup.IS_LOGGING) {
      LogSetup.LOGGER.finer(" Number of open connections = " + sqlConnections.size() + ".");
    }

    return connection;
  }

  /**
   * Sets transaction handling to explicit
   */

  public static final void setExplicitTransactions() {
    implicitTransactions = false;
  }

  /**
   * Sets transaction handling to implicit
   */

  public static final void setImplicitTransactions() {
    implicitTransactions = true;
  }

  /**
   * Gets transaction handling
   * 
   * @return true if implicit is set
   */

  public static final boolean isImplicitTransactions() {
    return implicitTransactions;
  }

  /**
   * Commits all pending changes
   * 
   * @throws SQLException if there is a SQL issue
   */

  public final void commit() throws java.sql.SQLException {
    commit(true);
  }

  /**
   * Commits all pending changes
   * 
   * @param closeCursors true closes all cursors not held
   * @throws SQLException if there is a SQL issue
   */

  public final void commit(final boolean closeCursors) throws java.sql.SQLException {
    // Cursors not marked held are closed before the commit. Without a current connection only the
    // cursors are affected.
    if (closeCursors) {
      this.getCursors().closeAllNotHeld();
    }
    if (currentSqlConnection != null) {
      currentSqlConnection.commit();
    }
  }

  /**
   * Rolls back all pending changes and closes cursors not held
   * 
   * @throws SQLException if there is a SQL issue
   */

  public final void rollback() throws java.sql.SQLException {
    rollback(true);
  }

  /**
   * Rolls back all pending changes
   * 
   * @param closeCursors true closes all cursors not held
   * @throws SQLException if there is a SQL issue
   */

  public final void rollback(final boolean closeCursors) throws java.sql.SQLException {
    if (closeCursors) {
      this.getCursors().closeAllNotHeld();
    }
    if (currentSqlConnection != null) {
      currentSqlConnection.rollback();
    }
  }

  /**
   * Emits an SQL log message (as a String)
   * 
   * @param msg the String to display
   */

  public static final void log(final String msg) {
    logStream.println("[SQL] " + msg);
  }

  /**
   * Emits an SQL log message (as a Throwable)
   * 
   * @param t the Throwable to display
   */

  public static final void log(final Throwable t) {
    // SQL exceptions go to the detailed overload so that the error code and derived SQLSTATE are
    // printed too.
    if (t instanceof SQLException) {
      log((SQLException)t);
    } else {
      log("EXCEPTION: '" + t + "'");
      log("CLASS    : " + t.getClass());
      log("MESSAGE  : '" + t.getMessage() + "'");
      t.printStackTrace(logStream);
    }
  }

  /**
   * Emits an SQL log message (as a SQL Exception)
   * 
   * @param e the SQL Exception to display
   */

  public static final void log(final java.sql.SQLException e) {
    log("EXCEPTION : '" + e + "'");
    log("CLASS     : " + e.getClass());
    log("MESSAGE   : '" + e.getMessage() + "'");
    log("ERROR CODE: " + e.getErrorCode());
    log("SQLSTATE  : " + obtainSqlState(e));
  }

  /**
   * Returns a 5 character SQLSTATE code for this exception
   * 
   * @param e the exception
   * @return the 5 character SQLSTATE for this exception
   * 
   */

  public static final String obtainSqlState(SQLException e) {
    if (e != null) {
      final SQLException originalException = e;

      // search the exception chain for the first SQLSTATE of at least 2 characters
      for (int recursionChecker = 0; recursionChecker < 10; recursionChecker++) {
        final String result = e.getSQLState();
        if (result != null && result.length() >= 2)
          return result;
        SQLException nextException = null;
        nextException = e.getNextException();
        if (nextException == null)
          break;
        else
          e = nextException;
      }

      // map the error code to an SQLSTATE
      final int errorCode = originalException.getErrorCode();

      // Exact codes are checked before the ranges below, so for example 911 gives "22019" even
      // though 900-999 maps to "42000".
      switch (errorCode) {
      case 0:
        return "00000";
      case 1:
        return "23000";
      case 22:
      case 251:
      case 1031:
      case 1490:
      case 1491:
      case 1492:
      case 1493:
        return "42000";
      case 911:
      case 1425:
        return "22019";
      case 1001:
      case 1002:
      case 1003:
      case 1410:
      case 2114:
      case 2117:
      case 2118:
      case 2122:
        return "24000";
      case 1024:
      case 1488:
        return "22023";
      case 1095:
      case 1403:
        return "02000";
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
      case 1424:
        return "22025";
      case 1426:
      case 1438:
      case 1455:
      case 1457:
        return "22003";
      case 1427:
      case 2112:
        return "21000";
      case 1476:
        return "22012";
      case 1479:
      case 1480:
        return "22024";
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
      }

      // Ranges are tested in this order and the first match wins. Codes outside every case and
      // range fall through to the warning/unknown test.
      if (errorCode >= 3000 && errorCode <= 3099)
        return "0A000";

      if (errorCode >= 1800 && errorCode <= 1899)
        return "22008";

      if (errorCode >= 4000 && errorCode <= 4019)
        return "22023";

      if (errorCode >= 2290 && errorCode <= 2299)
        return "23000";

      if (errorCode >= 900 && errorCode <= 999)
        return "42000";
      if (errorCode >= 1700 && errorCode <= 1799)
        return "42000";
      if (errorCode >= 1900 && errorCode <= 2099)
        return "42000";
      if (errorCode >= 2140 && errorCode <= 2289)
        return "42000";
      if (errorCode >= 2420 && errorCode <= 2424)
        return "42000";
      if (errorCode >= 2450 && errorCode <= 2499)
        return "42000";
      if (errorCode >= 3276 && errorCode <= 3299)
        return "42000";
      if (errorCode >= 4040 && errorCode <= 4059)
        return "42000";
      if (errorCode >= 4070 && errorCode <= 4099)
        return "42000";

      if (errorCode >= 370 && errorCode <= 429)
        return "60000";
      if (errorCode >= 600 && errorCode <= 899)
        return "60000";
      if (errorCode >= 6430 && errorCode <= 6449)
        return "60000";
      if (errorCode >= 7200 && errorCode <= 7999)
        return "60000";
      if (errorCode >= 9700 && errorCode <= 9999)
        return "60000";

      if (errorCode >= 18 && errorCode <= 35)
        return "61000";
      if (errorCode >= 50 && errorCode <= 68)
        return "61000";
      if (errorCode >= 2376 && errorCode <= 2399)
        return "61000";
      if (errorCode >= 4020 && errorCode <= 4039)
        return "61000";

      if (errorCode >= 100 && errorCode <= 120)
        return "62000";
      if (errorCode >= 440 && errorCode <= 569)
        return "62000";

      if (errorCode >= 150 && errorCode <= 159)
        return "63000";
      if (errorCode == 2128)
        return "63000";
      if (errorCode >= 2700 && errorCode <= 2899)
        return "63000";
      if (errorCode >= 3100 && errorCode <= 3199)
        return "63000";
      if (errorCode >= 6200 && errorCode <= 6249)
        return "63000";

      if (errorCode >= 200 && errorCode <= 369)
        return "64000";
      if (errorCode >= 1100 && errorCode <= 1250)
        return "64000";

      if (errorCode >= 6500 && errorCode <= 6599)
        return "65000";

      if (errorCode >= 6000 && errorCode <= 6149)
        return "66000";
      if (errorCode >= 6250 && errorCode <= 6429)
        return "66000";
      if (errorCode >= 6600 && errorCode <= 6999)
        return "66000";
      if (errorCode >= 12100 && errorCode <= 12299)
        return "66000";
      if (errorCode >= 12500 && errorCode <= 12599)
        return "66000";

      if (errorCode >= 430 && errorCode <= 439)
        return "67000";

      if (errorCode >= 570 && errorCode <= 599)
        return "69000";
      if (errorCode >= 7000 && errorCode <= 7199)
        return "69000";

      if (errorCode >= 1000 && errorCode <= 1099)
        return "72000";
      if (errorCode >= 1400 && errorCode <= 1489)
        return "72000";
      if (errorCode >= 1495 && errorCode <= 1499)
        return "72000";
      if (errorCode >= 1500 && errorCode <= 1699)
        return "72000";
      if (errorCode >= 2400 && errorCode <= 2419)
        return "72000";
      if (errorCode >= 2425 && errorCode <= 2449)
        return "72000";
      if (errorCode >= 4060 && errorCode <= 4069)
        return "72000";
      if (errorCode >= 8000 && errorCode <= 8190)
        return "72000";
      if (errorCode >= 12000 && errorCode <= 12019)
        return "72000";
      if (errorCode >= 12300 && errorCode <= 12499)
        return "72000";
      if (errorCode >= 12700 && errorCode <= 21999)
        return "72000";

      if (errorCode >= 10000 && errorCode <= 10999)
        return "90000";

      // use exception type to establish SQLSTATE
      if (originalException instanceof SQLWarning)
        return "00000";

      // unknown error code - return 99999
      return "99999";
    } else // null exception
      if (e instanceof SQLWarning)
        return "00000";
      else
        return "99999";
  }

  /**
   * A null e here leads to a NullPointerException at getErrorCode. For example, SQLSTATE "23505"
   * maps to 803; an unlisted state returns the driver error code.
   */
  public static final int mapSqlCode(final SQLException e) {
    String sqlState = null;
    if (e != null) {
      sqlState = e.getSQLState();
    }
    if (sqlState == null) {
      return e.getErrorCode();
    }

    for (int i = 0; i < SQLCODESTATE.length; i++) {
      if (sqlState.equalsIgnoreCase((String)SQLCODESTATE[i][1])) {
        return ((Integer)SQLCODESTATE[i][0]).intValue();
      }
    }
    return e.getErrorCode();
  }

  /**
   * Executes the SQL statement (command - including any parameters) - using current SQL Connection if <CODE>connection</CODE> is null
   * 
   * @param connection the SQL Connection (if null uses current SQL Connection)
   * @param command the SQL statement to execute
   * @param parameters array of any parameters used in the SQL statement
   * @throws SQLException if there is a SQL issue
   * @return any warnings
   * 
   */

  public SQLWarning executeImmediate(Connection connection, final String command, Object[] parameters) throws java.sql.SQLException {
    if (command == null) {
      return null;
    }

    PreparedStatement statement;

    if (connection == null) { // try and obtain current connection
      connection = getConnection(null);
      if (connection == null) {
        throw new SQLException("Elastic COBOL SQL: 08003.R9: Connection does not exist", "08003");
      }
    }

    // The command is trimmed before it is prepared, so leading spaces do not stop the
    // UPDATE/INSERT/DELETE test.
    String commandString = command.trim();
    final String uppercase = commandString.toUpperCase();

    PreparedStatement preparedStatement;

    preparedStatement = connection.prepareStatement(commandString);
    try {
      if (parameters != null && parameters.length > 0) {
        for (int i = 0; i < parameters.length; i++) {
          final Object param = parameters[i];
          // Parameters are numbered from 1 in JDBC. A non-null value that is neither Variable nor
          // IDatatype is never bound.
          if (param == null)
            preparedStatement.setString(i + 1, (String)null);
          else {
            if (param instanceof Variable)
              preparedStatement.setObject(i + 1, ((Variable)param).getSqlObject());
            else
              if (param instanceof IDatatype)
                preparedStatement.setString(i + 1, ((IDatatype)param).toText());
          }

        }
      }
      statement = preparedStatement;

      // updates, inserts and deletes must affect at least one row
      if (uppercase.startsWith("UPDATE") || uppercase.startsWith("INSERT") || uppercase.startsWith("DELETE")) {
        // A change that touches zero rows is reported as SQLSTATE 02000. The statement is still
        // closed on that path.
        final int count = preparedStatement.executeUpdate();
        if (count == 0)
          throw new SQLException("Elastic COBOL SQL: 02000.C8: No rows affected", "02000");
      } else {
        statement.execute();
      }

      // Warnings are read before close, since a closed statement no longer gives access to them.
      return preparedStatement.getWarnings();
    } finally {
      preparedStatement.close();
    }
  }

  public SQLWarning executeImmediate(Connection connection, final IDatatype command, Object[] parameters) throws java.sql.SQLException {
    // The parameters argument is dropped and null is passed on, so no placeholders are bound.
    return executeImmediate(connection, command.toText(), null);
  }

  public SQLWarning executeImmediate(Connection connection, final Object command, Object[] parameters) throws java.sql.SQLException {
    if (command == null) {
      return null;
    }
    if (command instanceof IDatatype) {
      return executeImmediate(connection, (IDatatype)command, null);
    } else {
      return executeImmediate(connection, String.valueOf(command), null);
    }
  }

  public SQLWarning executeImmediate(Connection connection, final String command, Object[] parameters, final int resultSetType, final int resultSetConcurrency) throws java.sql.SQLException {
    if (command == null) {
      return null;
    }

    PreparedStatement statement;

    if (connection == null) { // try and obtain current connection
      connection = getConnection(null);
      if (connection == null) {
        throw new SQLException("Elastic COBOL SQL: 08003.R9: Connection does not exist", "08003");
      }
    }

    String commandString = command.trim();
    final String uppercase = commandString.toUpperCase();

    PreparedStatement preparedStatement;

    preparedStatement = connection.prepareStatement(commandString, resultSetType, resultSetConcurrency);

    try {
      if (parameters != null && parameters.length > 0) {
        for (int i = 0; i < parameters.length; i++) {
          final Object param = parameters[i];
          if (param == null)
            preparedStatement.setString(i + 1, (String)null);
          else {
            if (param instanceof Variable)
              preparedStatement.setObject(i + 1, ((Variable)param).getSqlObject());
            else
              if (param instanceof IDatatype)
                preparedStatement.setString(i + 1, ((IDatatype)param).toText());
          }

        }
      }
      statement = preparedStatement;

      // updates, inserts and deletes must affect at least one row
      if (uppercase.startsWith("UPDATE") || uppercase.startsWith("INSERT") || uppercase.startsWith("DELETE")) {
        final int count = preparedStatement.executeUpdate();
        if (count == 0)
          throw new SQLException("Elastic COBOL SQL: 02000.C8: No rows affected", "02000");
      } else {
        statement.execute();
      }

      return preparedStatement.getWarnings();
    } finally {
      preparedStatement.close();
    }
  }

  public SQLWarning executeImmediate(Connection connection, final IDatatype command, Object[] parameters, final int resultSetType, final int resultSetConcurrency) throws java.sql.SQLException {
    return executeImmediate(connection, command.toText(), null, resultSetType, resultSetConcurrency);
  }

  public SQLWarning executeImmediate(Connection connection, final Object command, Object[] parameters, final int resultSetType, final int resultSetConcurrency) throws java.sql.SQLException {
    if (command == null) {
      return null;
    }
    if (command instanceof IDatatype) {
      // An IDatatype command goes to the overload without resultSetType and resultSetConcurrency,
      // so those two arguments are not used.
      return executeImmediate(connection, (IDatatype)command, null);
    } else {
      return executeImmediate(connection, String.valueOf(command), null, resultSetType, resultSetConcurrency);
    }
  }

  /**
   * Determines whether connections are closed at disconnect (default is true to close connections)
   * 
   * @param disconnectReconnectConnections true to close connections
   */

  public static void setReconnectConnections(final boolean disconnectReconnectConnections) {
    // This affects every SqlContext, since the flag is static.
    DisconnectConnectionsUponExit = disconnectReconnectConnections;
  }

}
