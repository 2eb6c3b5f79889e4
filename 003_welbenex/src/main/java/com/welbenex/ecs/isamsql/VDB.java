package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * The SQL engine behind the VDB (and VSQL) files: one table per COBOL file.
 * <p>
 * An indexed file keeps one column per key, named after the key's place in the record (see
 * getIdxName), holding the key's bytes (the primary key is the table's
 * primary key, a unique alternate key gets a unique index, one with duplicates a plain index) and
 * the whole record in column vdb_record. A relative file keeps the record number in column "rel",
 * a sequential file the write order in column "seq". The table is named after the file's name
 * without protocol prefix and directory, lower case, with every other character than a letter,
 * digit or underscore turned into an underscore ("VDB:/data/CUST.DAT" is table cust_dat).
 * <p>
 * The connection is handed in by the caller (setConnection), else opened from the sql.&lt;name&gt;.*
 * settings (deploy.properties, deploy_settings or system properties, see {@link SqlConnections}):
 * the connection "default", or the first one by name when there is no "default".
 * <p>
 * Status codes are the negated COBOL file status numbers of {@link FileConstants}: 0 OK, -2
 * written with a duplicate alternate key, -5 optional file not present, -10 at end, -22 duplicate
 * key, -23 record not found, -30 SQL error, -35 file not present, -41 already open, -42 not open,
 * -43 no record read, -44 bad record length.
 */
public class VDB {
	public static final String PGM = "VDB";

	/** The column that holds the record. */
	private static final String RECORD_COLUMN = "vdb_record";
	/** The sql.&lt;name&gt;.* connection used when the settings hold one of this name. */
	private static final String DEFAULT_CONNECTION = "default";
	/** How many times openTimeoutRetries(int) tries. */
	private static final int DEFAULT_RETRIES = 3;
	/**
	 * Fixed capacity of the key arrays below; numberOfKeys must stay at or under it.
	 */
	private static final int MAX_KEYS = 256;

	public static enum OPENMODE { CLOSED, OPEN_INPUT, OPEN_OUTPUT, OPEN_IO, OPEN_EXTEND }

	/**
	 * OPEN: no record read yet (the next READ NEXT starts at the first record); POSITIONED: START
	 * found a record, not yet handed out; STARTED: the record START found was handed to the START
	 * itself, the next READ NEXT/PREVIOUS returns it again; READRAND, READNEXT_ASC, READNEXT_DESC:
	 * after a keyed or sequential read; ERROR: after a failed operation.
	 */
	public static enum READSTATE { OPEN, POSITIONED, STARTED, READRAND, READNEXT_ASC, READNEXT_DESC, ERROR }

	public static enum ACCESSMODE { UNKNOWN, SEQUENTIAL, RANDOM, DYNAMIC }

	public static enum FILETYPE { INDEXED, RELATIVE, SEQUENTIAL }

	/**
	 * Static, so ThrowExceptions(true) affects every VDB file in the process.
	 */
	private static boolean throwExceptions = false;

	// ---- declared by the file classes
	public FILETYPE fileType = FILETYPE.INDEXED;
	public ACCESSMODE accessMode = ACCESSMODE.UNKNOWN;
	public boolean optional;
	public String assignTo;
	public Variable filenameVariable;
	public String filteredFilename;
	public String aixOrPathName;
	public Variable fileStatus;
	public Variable dependingOn;
	public String primaryKeyColumn;
	public Variable[] keyArray = new Variable[MAX_KEYS];
	public String[] keyNameArray = new String[MAX_KEYS];
	public boolean[] isKeyDuplicates = new boolean[MAX_KEYS];
	public int numberOfKeys;
	public int blockFrom, blockTo, recordFrom, recordTo;
	public boolean isRecords;
	/** 0 for alphanumeric primary keys, 1 for numeric ones. */
	public int idxFormat;

	// ---- run time state used by the file classes
	public Connection conn;
	/** True when the connection was handed in from outside; VDB then never closes it. */
	public boolean ETPcontrolledConnection;
	public READSTATE readState = READSTATE.OPEN;
	public int readMode;
	public boolean browsing;

	private final String owner;
	private OPENMODE openMode = OPENMODE.CLOSED;
	private int priorError;
	/** The connection was opened here from the settings; closed with the file. */
	private boolean ownConnection;
	/** OPEN INPUT of an OPTIONAL file whose table is missing: every read is at end. */
	private boolean noTable;
	private String table;
	/** The key columns: for an indexed file one per key, else the record number column. */
	private String[] columns;
	/** The declared length of each key. */
	private int[] keyLengths;
	private boolean binaryIsBytea;
	/** The key of reference (index into columns). */
	private int refKey;
	/** The last record fetched and the key values of its row (byte[], or Long for rel/seq). */
	private byte[] record;
	private Object[] rowKeys;
	private Variable lastIntoVar;
	/** The statement READ NEXT/PREVIOUS reuses while browsing on one key and direction. */
	private PreparedStatement browseStatement;
	private String browseSql;

	public VDB(String owner) {
		this.owner = owner;
	}

	/** A copy for a cloned file; the copy shares the connection but never closes it. */
	public VDB(VDB cpy) {
		this.owner = cpy.owner;
		this.fileType = cpy.fileType;
		this.accessMode = cpy.accessMode;
		this.optional = cpy.optional;
		this.assignTo = cpy.assignTo;
		this.filenameVariable = cpy.filenameVariable;
		this.filteredFilename = cpy.filteredFilename;
		this.aixOrPathName = cpy.aixOrPathName;
		this.fileStatus = cpy.fileStatus;
		this.dependingOn = cpy.dependingOn;
		this.primaryKeyColumn = cpy.primaryKeyColumn;
		// Key arrays are cloned so sortKeys or swap on one copy leaves the other untouched; the
		// Variables themselves stay shared.
		this.keyArray = cpy.keyArray.clone();
		this.keyNameArray = cpy.keyNameArray.clone();
		this.isKeyDuplicates = cpy.isKeyDuplicates.clone();
		this.numberOfKeys = cpy.numberOfKeys;
		this.blockFrom = cpy.blockFrom;
		this.blockTo = cpy.blockTo;
		this.recordFrom = cpy.recordFrom;
		this.recordTo = cpy.recordTo;
		this.isRecords = cpy.isRecords;
		this.idxFormat = cpy.idxFormat;
		// ownConnection stays false, so closing the copy never closes the shared connection;
		// browseStatement is not taken over either.
		this.conn = cpy.conn;
		this.ETPcontrolledConnection = cpy.ETPcontrolledConnection;
		this.readState = cpy.readState;
		this.readMode = cpy.readMode;
		this.openMode = cpy.openMode;
		this.priorError = cpy.priorError;
		this.noTable = cpy.noTable;
		this.table = cpy.table;
		this.columns = cpy.columns == null ? null : cpy.columns.clone();
		this.keyLengths = cpy.keyLengths == null ? null : cpy.keyLengths.clone();
		this.binaryIsBytea = cpy.binaryIsBytea;
		this.refKey = cpy.refKey;
		// The record array is shared; fetch always assigns a fresh array and never writes into the
		// old one.
		this.record = cpy.record;
		this.rowKeys = cpy.rowKeys == null ? null : cpy.rowKeys.clone();
	}

	// ------------------------------------------------------------------ logging

	public static void Logit(String msg, String func) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.fine(PGM + func + ": " + msg);
		}
	}

	/** Logs an error; throws it as a RuntimeException when asked to, or when ThrowExceptions(true) was set. */
	public static void LogAndThrowException(String msg, boolean throwIt) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.warning(msg);
		}
		if (throwIt || throwExceptions) {
			throw new RuntimeException(msg);
		}
	}

	/** Sets (unless null) whether VDB errors are also thrown; returns the setting. */
	public static boolean ThrowExceptions(Boolean pleaseDo) {
		if (pleaseDo != null) {
			throwExceptions = pleaseDo.booleanValue();
		}
		return throwExceptions;
	}

	public static String toString(Connection aConn) {
		return SqlConnections.toString(aConn);
	}

	public String toDesc() {
		return owner + " " + fileType + " TABLE " + (table == null ? filteredFilename : table)
				+ " KEYS " + (columns == null ? "[]" : Arrays.toString(columns)) + " " + openMode;
	}

	@Override
	public String toString() {
		String linesep = System.getProperty("line.separator");
		if (linesep == null) {
			linesep = "\n";
		}
		StringBuffer result = new StringBuffer();
		result.append("TABLE IS ").append(table == null ? filteredFilename : table).append(linesep);
		if (aixOrPathName != null) {
			result.append("PATH IS ").append(aixOrPathName).append(linesep);
		}
		result.append("ACCESS MODE IS ").append(accessMode).append(linesep);
		for (int i = 0; i < numberOfKeys; i++) {
			result.append(i == 0 ? "RECORD KEY IS " : "ALTERNATE KEY IS ").append(keyNameArray[i]);
			result.append(isKeyDuplicates[i] ? " WITH DUPLICATES" : "").append(linesep);
		}
		result.append("RECORD CONTAINS ").append(recordFrom).append(" TO ").append(recordTo).append(linesep);
		// priorError is negative, so this prints the positive status.
		result.append(openMode).append(", FILE STATUS ").append(-priorError).append(linesep);
		return result.toString();
	}

	// ------------------------------------------------------------------ status

	public int getPriorError() {
		return priorError;
	}

	/** Keeps the status code and moves its two-digit form into the FILE STATUS item. */
	public int setIOStatus(int x) {
		priorError = x;
		if (fileStatus != null) {
			// Codes are kept negated; -5 becomes "05" and -23 becomes "23".
			int code = Math.abs(x);
			fileStatus.move((code < 10 ? "0" : "") + code);
		}
		return x;
	}

	private int sqlError(SQLException e, String func) {
		setIOStatus(FileConstants.ERROR_PERM);
		readState = READSTATE.ERROR;
		LogAndThrowException(PGM + func + ": " + toDesc() + ": SQLSTATE " + e.getSQLState() + " " + e.getMessage(), false);
		return FileConstants.ERROR_PERM;
	}

	public boolean isOpen(OPENMODE mode) {
		// A check for OUTPUT also accepts EXTEND, since both only write.
		return openMode == mode || (mode == OPENMODE.OPEN_OUTPUT && openMode == OPENMODE.OPEN_EXTEND);
	}

	// ------------------------------------------------------------------ declaration

	/**
	 * The column name of a key: idx&lt;offset&gt;_&lt;length&gt; of the key in the record, for a split key
	 * its parts' offset_length joined by "__" (idx10_4__30_6), as {@link SqlColumn#getColumns}
	 * reads them back.
	 */
	public String getIdxName(Variable key) {
		if (key == null) {
			return "idx";
		}
		Variable[] parts = key instanceof VariableList ? ((VariableList) key).getList() : new Variable[] { key };
		StringBuilder b = new StringBuilder("idx");
		for (int i = 0; i < parts.length; i++) {
			b.append(i == 0 ? "" : "__").append(parts[i].getRecordPosition()).append('_').append(parts[i].getSize());
		}
		return b.toString();
	}

	private static String sqlName(String name) {
		// Only lower-case letters, digits and underscores survive, so q keeps the name exactly as
		// built.
		String n = name.trim().toLowerCase().replaceAll("[^a-z0-9_]", "_");
		// A leading digit or an empty result gets a t_ prefix: "1CUST" becomes t_1cust.
		if (n.isEmpty() || Character.isDigit(n.charAt(0))) {
			n = "t_" + n;
		}
		return n;
	}

	/**
	 * Orders the alternate keys by the address of their (first) field, so the columns do not depend
	 * on the declaration order, and makes the column names unique.
	 */
	public void sortKeys() {
		if (fileType == FILETYPE.INDEXED) {
			// Insertion sort from index 1 only: the primary key at 0 never moves, and the three
			// arrays move together so each key keeps its name and duplicates flag.
			for (int i = 2; i < numberOfKeys; i++) {
				for (int j = i; j > 1 && address(keyArray[j - 1]) > address(keyArray[j]); j--) {
					Variable v = keyArray[j]; keyArray[j] = keyArray[j - 1]; keyArray[j - 1] = v;
					String s = keyNameArray[j]; keyNameArray[j] = keyNameArray[j - 1]; keyNameArray[j - 1] = s;
					boolean d = isKeyDuplicates[j]; isKeyDuplicates[j] = isKeyDuplicates[j - 1]; isKeyDuplicates[j - 1] = d;
				}
			}
		}
		for (int i = 1; i < numberOfKeys; i++) {
			for (int j = 0; j < i; j++) {
				if (keyNameArray[i] != null && keyNameArray[i].equals(keyNameArray[j])) {
					// A clash gets "_" and the key's index appended, then j = -1 restarts the scan
					// because the new name may clash with an earlier one; three keys named A
					// become A, A_1, A_2.
					keyNameArray[i] = keyNameArray[i] + "_" + i;
					j = -1;
				}
			}
		}
	}

	private static int address(Variable v) {
		if (v instanceof VariableList && ((VariableList) v).getList().length > 0) {
			return ((VariableList) v).getList()[0].getAddress();
		}
		// Null keys sort last.
		return v == null ? Integer.MAX_VALUE : v.getAddress();
	}

	/** The table name: the file name without protocol prefixes and directory (see the class comment). */
	public String getFilteredFilename() {
		String name = filenameVariable != null ? filenameVariable.toString() : assignTo;
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		name = name.trim();
		// env: names a global parameter; when it is unset, the text after env: is used as the
		// name.
		if (name.toLowerCase().startsWith("env:")) {
			String value = RuntimeEnvironment.getGlobalParameter(name.substring(4).trim());
			name = value != null ? value.trim() : name.substring(4).trim();
		}
		// protocol prefixes such as VDB: or VSQL: (a one-letter drive name is kept)
		int colon;
		// Requiring the colon past index 1 keeps a one-letter drive name; the loop strips stacked
		// prefixes, so "VSQL:VDB:CUST" leaves "CUST".
		while ((colon = name.indexOf(':')) > 1 && name.substring(0, colon).matches("[A-Za-z0-9]+")) {
			name = name.substring(colon + 1);
		}
		// Drops the directory for either separator, a drive letter with it.
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// A name ending in a separator leaves nothing, so the file gets no table.
		if (name.isEmpty()) {
			return null;
		}
		return sqlName(name);
	}

	/** Works out the table and its key columns; false when the file has no table name or no key. */
	public boolean initFile() {
		if (filteredFilename == null || filteredFilename.isEmpty()) {
			return false;
		}
		table = filteredFilename;
		if (fileType == FILETYPE.INDEXED) {
			if (numberOfKeys < 1 || keyArray[0] == null) {
				return false;
			}
			columns = new String[numberOfKeys];
			keyLengths = new int[numberOfKeys];
			for (int i = 0; i < numberOfKeys; i++) {
				// A declared key name wins over the position-based name.
				columns[i] = keyNameArray[i] != null ? keyNameArray[i] : getIdxName(keyArray[i]);
				keyLengths[i] = keyArray[i] == null ? 0 : keyArray[i].getSize();
			}
		} else {
			columns = new String[] { fileType == FILETYPE.RELATIVE ? "rel" : "seq" };
			keyLengths = new int[] { 0 };
		}
		// A new table or key set invalidates any row held from before.
		rowKeys = null;
		record = null;
		return true;
	}

	/** The names of the variables the file was declared with are replaced when a copy rebinds them. */
	public void swap(Variable older, Variable newer) {
		if (older == null) {
			return;
		}
		if (fileStatus == older) {
			fileStatus = newer;
		}
		if (dependingOn == older) {
			dependingOn = newer;
		}
		if (filenameVariable == older) {
			filenameVariable = newer;
		}
		for (int i = 0; i < keyArray.length; i++) {
			if (keyArray[i] == older) {
				keyArray[i] = newer;
			}
		}
	}

	// ------------------------------------------------------------------ connection and table

	private boolean connect() {
		if (conn != null) {
			return true;
		}
		SqlConnections settings = new SqlConnections();
		settings.storeConnectionInfo();
		TreeMap<String, SqlConnections.SqlConnectionInfo> all =
				new TreeMap<String, SqlConnections.SqlConnectionInfo>(settings.getConnections());
		if (all.isEmpty()) {
			LogAndThrowException(PGM + ".connect(): no sql.<name>.url setting for " + toDesc(), false);
			return false;
		}
		String name = all.containsKey(DEFAULT_CONNECTION) ? DEFAULT_CONNECTION : all.firstKey();
		// Only the chosen connection is opened.
		TreeMap<String, SqlConnections.SqlConnectionInfo> one = new TreeMap<String, SqlConnections.SqlConnectionInfo>();
		one.put(name, all.get(name));
		conn = SqlConnections.openConnections(one).get(name);
		if (conn == null) {
			LogAndThrowException(PGM + ".connect(): " + SqlConnections.getConnectionErrors(), false);
			return false;
		}
		// Marks the connection for closing in disconnect; a handed-in one never gets this flag.
		ownConnection = true;
		ETPcontrolledConnection = false;
		Logit("opened " + toString(conn), ".connect()");
		return true;
	}

	private void disconnect() {
		// Only a connection opened here is committed and closed; a handed-in one stays with the
		// caller.
		if (ownConnection && conn != null) {
			try {
				// Pending work on an own connection is committed, not lost, when the file closes.
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
				conn.close();
			} catch (SQLException e) {
				Logit("close failed: " + e.getMessage(), ".disconnect()");
			}
			conn = null;
			ownConnection = false;
		}
	}

	private boolean tableExists() throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		// Side effect createTable depends on: the binary column type follows the product found
		// here, so this runs before any CREATE.
		binaryIsBytea = md.getDatabaseProductName().startsWith("PostgreSQL");
		// Looks up both cases because databases store unquoted names in different cases.
		for (String name : new String[] { table, table.toUpperCase() }) {
			try (ResultSet rs = md.getTables(null, null, name, new String[] { "TABLE" })) {
				if (rs.next()) {
					return true;
				}
			}
		}
		return false;
	}

	private String binaryType(int length) {
		// Math.max keeps the declared size at least 1 when a key length is 0.
		return binaryIsBytea ? "BYTEA" : "VARBINARY(" + Math.max(length, 1) + ")";
	}

	private static String q(String name) {
		// Quoted so the database keeps the lower-case names exactly as built instead of folding
		// them.
		return "\"" + name + "\"";
	}

	private void createTable() throws SQLException {
		StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(q(table)).append(" (");
		for (int i = 0; i < columns.length; i++) {
			ddl.append(q(columns[i])).append(' ');
			// Relative and sequential files keep a BIGINT record number.
			ddl.append(fileType == FILETYPE.INDEXED ? binaryType(keyLengths[i]) : "BIGINT").append(" NOT NULL, ");
		}
		// Without a declared maximum record length the record column holds up to 32000 bytes.
		ddl.append(q(RECORD_COLUMN)).append(' ').append(binaryType(recordTo > 0 ? recordTo : 32000)).append(" NOT NULL, ");
		ddl.append("PRIMARY KEY (").append(q(columns[0])).append("))");
		try (Statement st = conn.createStatement()) {
			st.executeUpdate(ddl.toString());
			for (int i = 1; i < columns.length; i++) {
				// A duplicates index also covers the primary key, matching the
				// key-then-primary-key order of orderBy.
				st.executeUpdate("CREATE " + (isKeyDuplicates[i] ? "" : "UNIQUE ") + "INDEX " + q(table + "_" + columns[i])
						+ " ON " + q(table) + " (" + q(columns[i]) + (isKeyDuplicates[i] ? ", " + q(columns[0]) : "") + ")");
			}
		}
	}

	// ------------------------------------------------------------------ open and close

	public boolean open(int mode) {
		final String func = ".open()";
		if (openMode != OPENMODE.CLOSED) {
			setIOStatus(FileConstants.ERROR_LOGIC_ALREADY_OPEN);
			return false;
		}
		// The name is worked out again on each OPEN, since the ASSIGN variable may change between
		// opens.
		if (filenameVariable != null) {
			filteredFilename = getFilteredFilename();
		}
		if (!initFile()) {
			setIOStatus(FileConstants.ERROR_INCORRECT_VERSION);
			return false;
		}
		if (!connect()) {
			setIOStatus(FileConstants.ERROR_PERM);
			return false;
		}
		// OPTIONAL may come from the declaration or from the open mode bits.
		boolean optionalOpen = optional || (mode & FileConstants.OPTIONAL) != 0;
		int status = 0;
		OPENMODE newMode;
		noTable = false;
		try {
			boolean exists = tableExists();
			switch (mode & FileConstants.OPEN_MODES) {
			case FileConstants.WRITE:
				newMode = OPENMODE.OPEN_OUTPUT;
				// OUTPUT empties an existing table rather than dropping it, so its definition and
				// indexes stay.
				if (exists) {
					try (Statement st = conn.createStatement()) {
						st.executeUpdate("DELETE FROM " + q(table));
					}
				} else {
					createTable();
				}
				break;
			case FileConstants.IO_2:
			case FileConstants.EXTEND:
			case FileConstants.EXTEND | FileConstants.WRITE:
				newMode = (mode & FileConstants.OPEN_MODES) == FileConstants.IO_2 ? OPENMODE.OPEN_IO : OPENMODE.OPEN_EXTEND;
				if (!exists) {
					if (!optionalOpen) {
						return failOpen(FileConstants.ERROR_PERM_NON_OPT_MISSING);
					}
					// An optional file is created for I-O and EXTEND; the status still reports it
					// was missing.
					createTable();
					status = FileConstants.ERROR_OK_OPT_MISSING;
				}
				break;
			default: // INPUT
				newMode = OPENMODE.OPEN_INPUT;
				if (!exists) {
					if (!optionalOpen) {
						return failOpen(FileConstants.ERROR_PERM_NON_OPT_MISSING);
					}
					// INPUT never creates the table; noTable makes every read report end or not
					// found.
					noTable = true;
					status = FileConstants.ERROR_OK_OPT_MISSING;
				}
				break;
			}
		} catch (SQLException e) {
			sqlError(e, func);
			// openMode is still CLOSED here, so a later OPEN can try again.
			disconnect();
			return false;
		}
		// The file state changes only after every step succeeded.
		openMode = newMode;
		readState = READSTATE.OPEN;
		browsing = false;
		refKey = 0;
		record = null;
		rowKeys = null;
		setIOStatus(status);
		Logit("opened " + toDesc(), func);
		return true;
	}

	private boolean failOpen(int status) {
		disconnect();
		setIOStatus(status);
		return false;
	}

	/** Retries the open every half second until it succeeds or the seconds have passed. */
	public boolean openTimeoutSeconds(int mode, Numeric timeout) {
		// A null timeout gives a deadline of now, so exactly one attempt.
		long end = System.currentTimeMillis() + (long) ((timeout == null ? 0 : timeout.toDouble()) * 1000);
		while (true) {
			if (open(mode)) {
				return true;
			}
			// An already open file cannot succeed on retry, so it stops at once.
			if (priorError == FileConstants.ERROR_LOGIC_ALREADY_OPEN || System.currentTimeMillis() >= end) {
				return false;
			}
			pause();
		}
	}

	/** Tries the open the given number of times (at least once), half a second apart. */
	public boolean openTimeoutRetries(int mode, Numeric retries) {
		// Null means three attempts; zero or a negative count still tries once.
		int n = Math.max(1, retries == null ? DEFAULT_RETRIES : retries.toInt());
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				pause();
			}
			if (open(mode)) {
				return true;
			}
			if (priorError == FileConstants.ERROR_LOGIC_ALREADY_OPEN) {
				return false;
			}
		}
		return false;
	}

	public boolean openTimeoutRetries(int mode) {
		return openTimeoutRetries(mode, null);
	}

	private static void pause() {
		try {
			Thread.sleep(FileConstants.RETRY_DELAY);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can see it; the retry loops themselves
			// keep going.
			Thread.currentThread().interrupt();
		}
	}

	public boolean close(int mode) {
		if (openMode == OPENMODE.CLOSED) {
			setIOStatus(FileConstants.ERROR_LOGIC_ALREADY_CLOSED);
			return false;
		}
		// The browse statement is closed before disconnect can close its connection.
		closeResultSet();
		openMode = OPENMODE.CLOSED;
		browsing = false;
		readState = READSTATE.OPEN;
		disconnect();
		setIOStatus(0);
		return true;
	}

	/** DELETE FILE: drops the table; the file must be closed. True if done. */
	public boolean deleteFile() {
		if (openMode != OPENMODE.CLOSED) {
			setIOStatus(FileConstants.ERROR_LOGIC_ALREADY_OPEN);
			return false;
		}
		if (filenameVariable != null) {
			// Same name and connection steps as open, because DELETE FILE runs on a closed file.
			filteredFilename = getFilteredFilename();
		}
		if (!initFile()) {
			setIOStatus(FileConstants.ERROR_INCORRECT_VERSION);
			return false;
		}
		if (!connect()) {
			setIOStatus(FileConstants.ERROR_PERM);
			return false;
		}
		try {
			if (tableExists()) {
				try (Statement st = conn.createStatement()) {
					st.executeUpdate("DROP TABLE " + q(table));
				}
				setIOStatus(0);
			} else {
				// A missing table gives ERROR_PERM_NON_OPT_MISSING and a false result.
				setIOStatus(FileConstants.ERROR_PERM_NON_OPT_MISSING);
			}
			return priorError == 0;
		} catch (SQLException e) {
			sqlError(e, ".deleteFile()");
			return false;
		} finally {
			// Runs on every path; only a connection opened by connect is closed.
			disconnect();
		}
	}

	/** Releases the statement kept for browsing; the file position stays. */
	public void closeResultSet() {
		if (browseStatement != null) {
			try {
				browseStatement.close();
			} catch (SQLException e) {
				// already gone
			}
			browseStatement = null;
			browseSql = null;
		}
	}

	// ------------------------------------------------------------------ keys and records

	/** The index of the declared key a Variable stands for; the primary key when none matches. */
	private int keyIndexOf(Variable key) {
		if (key == null || fileType != FILETYPE.INDEXED) {
			return 0;
		}
		// Matches first by identity, then by the same storage, address and size, then by column
		// name.
		for (int i = 0; i < numberOfKeys; i++) {
			if (keyArray[i] == key) {
				return i;
			}
		}
		for (int i = 0; i < numberOfKeys; i++) {
			if (keyArray[i] != null && keyArray[i].getMemory() == key.getMemory() && address(keyArray[i]) == address(key)
					&& keyArray[i].getSize() == key.getSize()) {
				return i;
			}
		}
		String name = getIdxName(key);
		for (int i = 0; i < numberOfKeys; i++) {
			if (name.equals(columns[i])) {
				return i;
			}
		}
		// An unknown key falls back to the primary key without an error.
		return 0;
	}

	/** The value a key Variable holds: its bytes, or its number for a relative or sequential file. */
	private Object keyValue(Variable key) {
		if (fileType == FILETYPE.INDEXED) {
			return key.toByteArray();
		}
		return Long.valueOf(key.toLong());
	}

	/** The bytes of key i inside the record bytes rec of fromVar, or the key's own bytes. */
	private byte[] keyBytes(int i, Variable fromVar, byte[] rec) {
		Variable key = keyArray[i];
		Variable[] parts = key instanceof VariableList ? ((VariableList) key).getList() : new Variable[] { key };
		byte[] result = new byte[0];
		for (Variable part : parts) {
			byte[] b = null;
			// The part's offset in the record, used only when both share the same memory.
			int off = part.getAddress() - fromVar.getAddress();
			if (part.getMemory() == fromVar.getMemory() && off >= 0 && off + part.getSize() <= fromVar.getSize()) {
				b = new byte[part.getSize()];
				Arrays.fill(b, Variable.SPACE_BYTE);
				// A record ending before the part leaves spaces: a 4-byte part at offset 10 of a
				// 12-byte record copies 2 bytes and pads 2.
				System.arraycopy(rec, Math.min(off, rec.length), b, 0, Math.max(0, Math.min(b.length, rec.length - off)));
			} else {
				// A key part outside the record area contributes its own current value.
				b = part.toByteArray();
			}
			byte[] n = Arrays.copyOf(result, result.length + b.length);
			System.arraycopy(b, 0, n, result.length, b.length);
			result = n;
		}
		return result;
	}

	/** The record bytes to store: the record's length comes from DEPENDING ON for variable records. */
	private byte[] recordBytes(Variable fromVar) {
		byte[] all = fromVar.toByteArray();
		// The stored length never exceeds recordTo or the record area.
		int max = recordTo > 0 ? Math.min(recordTo, all.length) : all.length;
		int len = max;
		// Only variable records with DEPENDING ON use its value: with RECORD 10 TO 80, 50 stores
		// 50 bytes, 5 returns null, which callers report as ERROR_LOGIC_BOUNDARY.
		if (recordFrom != recordTo && dependingOn != null) {
			len = dependingOn.toInt();
			if (len < Math.max(recordFrom, 1) || len > max) {
				return null;
			}
		}
		return Arrays.copyOf(all, len);
	}

	private static void setParam(PreparedStatement ps, int index, Object value) throws SQLException {
		if (value instanceof Long) {
			ps.setLong(index, ((Long) value).longValue());
		} else {
			ps.setBytes(index, (byte[]) value);
		}
	}

	private String selectList() {
		StringBuilder b = new StringBuilder(q(RECORD_COLUMN));
		for (String c : columns) {
			b.append(", ").append(q(c));
		}
		return b.toString();
	}

	/** Runs a one-row query and keeps the row as the current record; false when no row qualifies. */
	private boolean fetch(PreparedStatement ps, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			setParam(ps, i + 1, params[i]);
		}
		// Only the first row is needed; the ORDER BY decides which one.
		ps.setMaxRows(1);
		try (ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				// With no row the previous record and rowKeys stay, so a read at end leaves the
				// position on the last record.
				return false;
			}
			// Column 1 is the record; the key columns follow in selectList order.
			record = rs.getBytes(1);
			rowKeys = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				rowKeys[i] = fileType == FILETYPE.INDEXED ? (Object) rs.getBytes(i + 2) : (Object) Long.valueOf(rs.getLong(i + 2));
			}
			return true;
		}
	}

	private boolean fetch(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			return fetch(ps, params);
		}
	}

	private String orderBy(int k, boolean ascending) {
		String dir = ascending ? "" : " DESC";
		String order = " ORDER BY " + q(columns[k]) + dir;
		// An alternate key is tie-broken by the primary key in the same direction, so duplicates
		// have a fixed order the browse query depends on.
		if (k != 0) {
			order += ", " + q(columns[0]) + dir;
		}
		return order;
	}

	// ------------------------------------------------------------------ positioning and reading

	/**
	 * START (and the first step of a keyed READ): positions on the first record whose key meets the
	 * relation mode (0 EQ, 1 GE, 2 GT, -1 LE, -2 LT; 255 and 254 stand for -1 and -2) with the
	 * value of key; a key shorter than declared compares only its length. Without a key, positions
	 * before the first record. Returns 0, or -23 when no record qualifies.
	 */
	public int startNextPrev(Variable key, int mode) {
		closeResultSet();
		// The relation may arrive as an unsigned byte: 255 becomes -1, 254 becomes -2.
		if (mode > 127) {
			mode -= 256;
		}
		refKey = keyIndexOf(key);
		// Without a key there is nothing to query; the next READ NEXT starts at the first record
		// in primary key order.
		if (key == null) {
			readState = READSTATE.OPEN;
			return setIOStatus(0);
		}
		Object value = keyValue(key);
		String column = q(columns[refKey]);
		if (value instanceof byte[] && ((byte[]) value).length < keyLengths[refKey]) {
			// A short key compares only its own length: a 3-byte value matches the first 3 bytes
			// of each column value.
			column = "SUBSTRING(" + column + " FROM 1 FOR " + ((byte[]) value).length + ")";
		}
		// Any mode other than 0, 1, 2 and -1 is treated as LT.
		String op = mode == 0 ? " = ?" : mode == 1 ? " >= ?" : mode == 2 ? " > ?" : mode == -1 ? " <= ?" : " < ?";
		boolean found;
		try {
			// Relations below zero search descending, so the nearest record comes first.
			found = !noTable && fetch("SELECT " + selectList() + " FROM " + q(table) + " WHERE " + column + op
					+ orderBy(refKey, mode >= 0), value);
		} catch (SQLException e) {
			return sqlError(e, ".startNextPrev()");
		}
		if (!found) {
			readState = READSTATE.ERROR;
			return setIOStatus(FileConstants.ERROR_INVALID_KEY_RANDOM_RECORD_MISSING);
		}
		readState = READSTATE.POSITIONED;
		return setIOStatus(0);
	}

	/**
	 * Makes the next (forward) or previous record in the key of reference the current record.
	 * After START the first call hands out the record START found, and so does the next one (the
	 * READ NEXT after the START). Returns 0, -10 at end, or -30 on an SQL error.
	 */
	public int advanceAndRetrieveData(boolean forward) {
		final String func = ".advanceAndRetrieveData()";
		if (readState == READSTATE.POSITIONED) {
			// The record START found is handed out without a query; STARTED marks that it was.
			readState = READSTATE.STARTED;
			return setIOStatus(0);
		}
		if (readState == READSTATE.STARTED && record != null) {
			readState = forward ? READSTATE.READNEXT_ASC : READSTATE.READNEXT_DESC;
			return setIOStatus(0);
		}
		boolean found;
		try {
			if (noTable) {
				found = false;
			} else if (readState == READSTATE.OPEN || rowKeys == null) {
				found = fetch("SELECT " + selectList() + " FROM " + q(table) + orderBy(refKey, forward));
			} else {
				String c = q(columns[refKey]);
				String lt = forward ? " > ?" : " < ?";
				String sql = "SELECT " + selectList() + " FROM " + q(table) + " WHERE "
						+ (refKey == 0 ? c + lt : "(" + c + lt + " OR (" + c + " = ? AND " + q(columns[0]) + lt + "))")
						+ orderBy(refKey, forward);
				// The prepared statement is reused only while the SQL text, that is key and
				// direction, stays the same.
				if (browseStatement == null || !sql.equals(browseSql)) {
					closeResultSet();
					browseStatement = conn.prepareStatement(sql);
					browseSql = sql;
				}
				found = refKey == 0 ? fetch(browseStatement, rowKeys[0])
						: fetch(browseStatement, rowKeys[refKey], rowKeys[refKey], rowKeys[0]);
				// Outside a browse the statement is not kept.
				if (!browsing) {
					closeResultSet();
				}
			}
		} catch (SQLException e) {
			return sqlError(e, func);
		}
		if (!found) {
			// At end readState and the current row stay, so reading the other way resumes from the
			// last record.
			return setIOStatus(FileConstants.ERROR_EOF);
		}
		readState = forward ? READSTATE.READNEXT_ASC : READSTATE.READNEXT_DESC;
		return setIOStatus(0);
	}

	/** Moves the current record into the record area (space filled) and its length into DEPENDING ON. */
	public void updateIntoVarAndLen(Variable intoVar) {
		if (record == null || intoVar == null) {
			return;
		}
		// A shorter stored record is space filled; a longer one is cut to the area.
		byte[] area = new byte[intoVar.getLength()];
		Arrays.fill(area, Variable.SPACE_BYTE);
		System.arraycopy(record, 0, area, 0, Math.min(record.length, area.length));
		intoVar.fromByteArray(area);
		if (dependingOn != null) {
			dependingOn.move(record.length);
		}
		lastIntoVar = intoVar;
	}

	/** Sets the RELATIVE KEY to the record number read, and keys outside the record area to their values. */
	public void updateDeclaredKeys(Variable key) {
		if (rowKeys == null) {
			return;
		}
		if (fileType == FILETYPE.RELATIVE) {
			if (keyArray[0] != null) {
				keyArray[0].move(((Long) rowKeys[0]).longValue());
			}
		} else if (fileType == FILETYPE.INDEXED) {
			for (int i = 0; i < numberOfKeys; i++) {
				// Keys inside the record area were already set by updateIntoVarAndLen; only keys
				// in other storage are set here, so that call must come first.
				if (keyArray[i] != null && (lastIntoVar == null || keyArray[i].getMemory() != lastIntoVar.getMemory())) {
					keyArray[i].fromByteArray((byte[]) rowKeys[i]);
				}
			}
		}
	}

	// ------------------------------------------------------------------ writing

	/** The next record number of a relative or sequential file. */
	private long nextNumber() throws SQLException {
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT MAX(" + q(columns[0]) + ") FROM " + q(table))) {
			// On an empty table MAX is SQL NULL, which getLong reads as 0, so numbering starts at
			// 1.
			return rs.next() ? rs.getLong(1) + 1 : 1;
		}
	}

	/** The record number a REWRITE or DELETE of a relative file is for. */
	private Long currentNumber() {
		// With sequential access the relative key is not used; the row last read decides.
		if (keyArray[0] != null && accessMode != ACCESSMODE.SEQUENTIAL) {
			return Long.valueOf(keyArray[0].toLong());
		}
		return rowKeys == null ? null : (Long) rowKeys[0];
	}

	private static boolean isDuplicate(SQLException e) {
		// SQLSTATE class 23 is an integrity constraint violation, taken here as a duplicate key.
		return e.getSQLState() != null && e.getSQLState().startsWith("23");
	}

	/** Runs one update in its own savepoint when a transaction is open; returns the row count. */
	private int execute(String sql, Object... params) throws SQLException {
		// In a transaction each statement gets a savepoint, so a failing one, such as a duplicate
		// key, is undone alone and the transaction stays usable.
		Savepoint sp = conn.getAutoCommit() ? null : conn.setSavepoint();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				setParam(ps, i + 1, params[i]);
			}
			int n = ps.executeUpdate();
			if (sp != null) {
				conn.releaseSavepoint(sp);
			}
			return n;
		} catch (SQLException e) {
			if (sp != null) {
				conn.rollback(sp);
			}
			throw e;
		}
	}

	/** Status -2 when a key allowing duplicates now holds a value another record has. */
	private int duplicateStatus(Object[] keys) throws SQLException {
		for (int i = 1; i < columns.length; i++) {
			if (isKeyDuplicates[i]) {
				try (PreparedStatement ps = conn.prepareStatement(
						"SELECT COUNT(*) FROM " + q(table) + " WHERE " + q(columns[i]) + " = ?")) {
					setParam(ps, 1, keys[i]);
					try (ResultSet rs = ps.executeQuery()) {
						// More than 1 because the row just written counts itself.
						if (rs.next() && rs.getLong(1) > 1) {
							return FileConstants.ERROR_OK_DUP_KEY;
						}
					}
				}
			}
		}
		return 0;
	}

	/** WRITE; true on failure (-22 duplicate key, -24 bad relative key, -44 bad length, -30 SQL error). */
	public boolean insert(Variable fromVar) {
		// A record length outside the DEPENDING ON range is refused before any SQL.
		byte[] rec = recordBytes(fromVar);
		if (rec == null) {
			setIOStatus(FileConstants.ERROR_LOGIC_BOUNDARY);
			return true;
		}
		try {
			Object[] keys = new Object[columns.length];
			if (fileType == FILETYPE.INDEXED) {
				for (int i = 0; i < columns.length; i++) {
					// Keys are cut from the stored record bytes, so a key past the end of a short
					// record is spaces.
					keys[i] = keyBytes(i, fromVar, rec);
				}
			} else if (fileType == FILETYPE.RELATIVE && keyArray[0] != null && accessMode != ACCESSMODE.SEQUENTIAL) {
				keys[0] = Long.valueOf(keyArray[0].toLong());
				if (((Long) keys[0]).longValue() < 0) {
					setIOStatus(FileConstants.ERROR_INVALID_KEY_WRITE_BEYOND_BOUNDARY);
					return true;
				}
			} else {
				keys[0] = Long.valueOf(nextNumber());
				if (keyArray[0] != null) {
					keyArray[0].move(((Long) keys[0]).longValue());
				}
			}
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(q(table)).append(" (");
			for (String c : columns) {
				sql.append(q(c)).append(", ");
			}
			sql.append(q(RECORD_COLUMN)).append(") VALUES (");
			for (int i = 0; i < columns.length; i++) {
				sql.append("?, ");
			}
			sql.append("?)");
			Object[] params = Arrays.copyOf(keys, keys.length + 1);
			params[keys.length] = rec;
			execute(sql.toString(), params);
			// The write succeeded; the status may still be the duplicate-key warning.
			setIOStatus(duplicateStatus(keys));
			return false;
		} catch (SQLException e) {
			if (isDuplicate(e)) {
				setIOStatus(FileConstants.ERROR_INVALID_KEY_WRITE_DUPLICATE);
				return true;
			}
			sqlError(e, ".insert()");
			return true;
		}
	}

	/** REWRITE of the record with the primary key (indexed), the relative key or the record last read; true on failure. */
	public boolean update(Variable fromVar) {
		byte[] rec = recordBytes(fromVar);
		if (rec == null) {
			setIOStatus(FileConstants.ERROR_LOGIC_BOUNDARY);
			return true;
		}
		try {
			Object[] keys = new Object[columns.length];
			StringBuilder sql = new StringBuilder("UPDATE ").append(q(table)).append(" SET ");
			Object[] params;
			if (fileType == FILETYPE.INDEXED) {
				params = new Object[columns.length + 1];
				for (int i = 0; i < columns.length; i++) {
					keys[i] = keyBytes(i, fromVar, rec);
				}
				// The primary key is not in the SET list: it only locates the row, so a changed
				// primary key finds nothing and gives not found.
				for (int i = 1; i < columns.length; i++) {
					sql.append(q(columns[i])).append(" = ?, ");
					params[i - 1] = keys[i];
				}
				// Parameters follow the SQL: alternate keys, record, then primary key; with three
				// keys [k1, k2, record, k0].
				params[columns.length - 1] = rec;
				params[columns.length] = keys[0];
			} else {
				// A sequential file rewrites the row last read.
				Long n = fileType == FILETYPE.RELATIVE ? currentNumber() : (rowKeys == null ? null : (Long) rowKeys[0]);
				if (n == null) {
					setIOStatus(FileConstants.ERROR_LOGIC_REWRITE_NOT_AFTER_READ);
					return true;
				}
				params = new Object[] { rec, n };
			}
			sql.append(q(RECORD_COLUMN)).append(" = ? WHERE ").append(q(columns[0])).append(" = ?");
			if (execute(sql.toString(), params) == 0) {
				// No row changed: a sequential file reports REWRITE without READ, the others
				// record not found.
				setIOStatus(fileType == FILETYPE.SEQUENTIAL ? FileConstants.ERROR_LOGIC_REWRITE_NOT_AFTER_READ
						: FileConstants.ERROR_INVALID_KEY_RANDOM_RECORD_MISSING);
				return true;
			}
			setIOStatus(fileType == FILETYPE.INDEXED ? duplicateStatus(keys) : 0);
			return false;
		} catch (SQLException e) {
			if (isDuplicate(e)) {
				setIOStatus(FileConstants.ERROR_INVALID_KEY_WRITE_DUPLICATE);
				return true;
			}
			sqlError(e, ".update()");
			return true;
		}
	}

	/** DELETE of the record with the primary key (indexed) or the relative key; true on failure. */
	public boolean delete() {
		Object value;
		if (fileType == FILETYPE.INDEXED) {
			// Indexed DELETE uses the current value of the primary key variable.
			value = keyArray[0].toByteArray();
		} else if (fileType == FILETYPE.RELATIVE) {
			value = currentNumber();
		} else {
			// Sequential files have no DELETE.
			setIOStatus(FileConstants.ERROR_PERM_OPEN_MODE_NOT_SUPPORTED);
			return true;
		}
		return deleteWhere(0, value);
	}

	/** DELETE of the (first) record whose key keyVar has the value keyBuffer (else keyVar's value); true on failure. */
	public boolean delete(Variable keyVar, byte[] keyBuffer, int mode) {
		if (fileType != FILETYPE.INDEXED) {
			return delete();
		}
		int k = keyIndexOf(keyVar);
		// A given key buffer overrides the variable's value.
		Object value = keyBuffer != null ? keyBuffer : keyValue(keyVar);
		if (k == 0) {
			return deleteWhere(0, value);
		}
		try {
			// An alternate key finds the first matching record in primary key order, which becomes
			// the current record and is then deleted by its primary key.
			if (!fetch("SELECT " + selectList() + " FROM " + q(table) + " WHERE " + q(columns[k]) + " = ?" + orderBy(k, true), value)) {
				setIOStatus(FileConstants.ERROR_INVALID_KEY_RANDOM_RECORD_MISSING);
				return true;
			}
		} catch (SQLException e) {
			sqlError(e, ".delete()");
			return true;
		}
		return deleteWhere(0, rowKeys[0]);
	}

	private boolean deleteWhere(int k, Object value) {
		// A relative file with no key value and no row read has nothing to delete.
		if (value == null) {
			setIOStatus(FileConstants.ERROR_LOGIC_DELETE_NOT_AFTER_READ);
			return true;
		}
		try {
			if (execute("DELETE FROM " + q(table) + " WHERE " + q(columns[k]) + " = ?", value) == 0) {
				setIOStatus(FileConstants.ERROR_INVALID_KEY_RANDOM_RECORD_MISSING);
				return true;
			}
		} catch (SQLException e) {
			sqlError(e, ".delete()");
			return true;
		}
		setIOStatus(0);
		return false;
	}

	// ------------------------------------------------------------------ transactions

	public void begin() {
		try {
			if (conn != null) {
				// Turning autocommit off starts the transaction; commit and rollback below do
				// nothing while it is on.
				conn.setAutoCommit(false);
			}
		} catch (SQLException e) {
			sqlError(e, ".begin()");
		}
	}

	public void commit() {
		try {
			if (conn != null && !conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			sqlError(e, ".commit()");
		}
	}

	public void rollback() {
		try {
			if (conn != null && !conn.getAutoCommit()) {
				conn.rollback();
			}
		} catch (SQLException e) {
			sqlError(e, ".rollback()");
		}
	}

	/** Recovery after a failure: what is not committed is rolled back. */
	public void recover() {
		rollback();
	}
}
