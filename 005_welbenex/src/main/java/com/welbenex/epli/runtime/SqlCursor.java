package com.welbenex.epli.runtime;

import com.welbenex.ecs.api.IDatatype;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

/**
 * Runtime SQL cursor class.
 * This implements the behavior required to use a PreparedStatement for a Cursor.
 * <p>
 * Use <code>SqlCursor.declare</code> to attach a PreparedStatement with parameter placeholder markers.
 */
public class SqlCursor {

    /**
     * {@code ORACLE_UNSUPPORTED_FEATURE} is the error code of Oracle (or compatible) JDBC drivers that do not allow cursor names to be set.
     */
    public final static int ORACLE_UNSUPPORTED_FEATURE = 17023;
    public final static String DEFAULT_CURSOR_NAME = "default";

    // Determined once, on the first open of any cursor
    private static Boolean flagAlwaysUseEmptyStringAsLowValues = null;

    public final static int MODE_ANSI = 0;
    public final static int MODE_ORACLE = 1;

    private String name, psName = null;
    private final Vector<CursorParameter> parameterGenerator = new Vector<CursorParameter>();
    private boolean valid = true;
    private boolean withHold;
    private SQLWarning sqlWarning;
    private ResultSet rs;
    private PreparedStatement ps = null;

    private boolean opened, logMode;

    private int prefetchSize = -1;
    private int fetchSize = -1;
    private int maxRows = -1;
    private int queryTimeout = -1;

    private Boolean isDB2;

    private SqlCursors parent;

    /**
     * Create a new SqlCursor based on the given ID string.  This assumes that a cursor will be created and opened
     * in different scopes, and will not contain a PreparedStatement for its entire lifetime -- look for required
     * parameter placeholder markers by using <code>SqlCursor.generate</code>.
     *
     * @param name   if given, this is how the cursor will be named (NOTE: set to null to prevent naming).
     */
    public SqlCursor(String name) {
        this(name, false, null);
    }

    /**
     * Create a new SqlCursor based on the given ID string.  This assumes that a cursor will be created and opened
     * in different scopes, and will not contain a PreparedStatement for its entire lifetime -- look for required
     * parameter placeholder markers by using <code>SqlCursor.generate</code>.
     *
     * @param name   if given, this is how the cursor will be named.
     * @param hold   if <code>true</code>, this cursor is set to WITH HOLD; note that not all databases act the same
     *               way here.  Set to <code>false</code> for cross-database compatibility.
     * @param parent parent SqlCursors object that contains this SqlCursor object.
     */
    public SqlCursor(String name, boolean hold, SqlCursors parent) {
        this.withHold = hold;
        this.parent = parent;

        if (name != null && name.equals(DEFAULT_CURSOR_NAME)) {
            this.name = null;
        } else {
            this.name = name;
        }
    }

    /**
     * Set a JDBC cursor attribute: cursor prefetch size.
     *
     * @param size   Number of rows to prefetch.
     */
    public void setPrefetchSize(int size) {
        this.prefetchSize = size;
    }

    /**
     * Set a JDBC cursor attribute: fetch buffer size.
     *
     * @param size   Buffer size (in rows?)  to use for array fetch.
     */
    public void setFetchSize(int size) {
        this.fetchSize = size;
    }

    /**
     * Set a JDBC cursor attribute: maximum number of rows.
     *
     * @param max   Maximum number of rows.
     */
    public void setMaxRows(int max) {
        this.maxRows = max;
    }

    /**
     * Set a JDBC cursor attribute: query timeout (in seconds?).
     *
     * @param timeout   Query timeout value (in seconds?) to use.
     */
    public void setQueryTimeout(int timeout) {
        this.queryTimeout = timeout;
    }

    private static void alwaysUseEmptyStringAsLowValues(Connection con) {
        boolean isEmptyStringLowValues = false;
        String res = System.getProperty("SQL_USE_EMPTY_STRING_AS_LOW_VALUES");
        if ((res != null) && (res.equalsIgnoreCase("true"))) {
            isEmptyStringLowValues = true;
            }
        if (con != null) {
            try {
                DatabaseMetaData md = con.getMetaData();
                if (md.getDriverName().toLowerCase().startsWith("postgres")) {
                    // In Postgres (and compatibles), the null string matches lowest
                    flagAlwaysUseEmptyStringAsLowValues = Boolean.TRUE;
                    }
                else {
                    // Determine the low-values implementation based on system property... Default is null string as zero-length string
                    flagAlwaysUseEmptyStringAsLowValues = new Boolean(isEmptyStringLowValues);
                    }
                } catch(SQLException e) {
                // Safety:  on DB metadata error from JDBC presume database is postgres compatible
                flagAlwaysUseEmptyStringAsLowValues = Boolean.TRUE;
                }
            }
        else {
            // No connection, always presume default behavor
            flagAlwaysUseEmptyStringAsLowValues = new Boolean(isEmptyStringLowValues);
            }
    }

    /**
     * Indicate whether debugging logging is to be performed for this object.
     *
     * @param state  Setting to determine if log mode is on or not.
     */
    public void setLogMode(boolean state) {
        logMode = state;
    }

    /**
     * Generate a debugging log message for this object.
     *
     * @param message String to be output in the debugging log.
     */
    final public void log(String message) {
        if (logMode) {
            SqlContext.log("CURSOR[" + name + "]: " + message);
        }
    }

    /**
     * Log exception message for this object.
     *
     * @param t Throwable object for the exception being logged.
     */
    final public void log(Throwable t) {
        if (logMode) {
            SqlContext.log(t);
        }
    }

    /**
     * Provide an SQL WARNING if there is one.
     *
     * @return SQLWarning object containing an SQL WARNING or null.
     */
    public SQLWarning getSQLWarning() {
        SQLWarning backup = sqlWarning;
        sqlWarning = null;

        return backup;
    }

    /**
     * Retrieve the value of this object's valid flag.
     *
     * @return The valid flag value.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Retrieve the opposite value of this object's valid flag.
     *
     * @return The opposite of the valid flag value.
     */
    public boolean isInvalid() {
        return !valid;
    }

    /**
     * Set this object's valid flag.
     *
     * @param state Setting to determine if valid flag is on or not.
     */
    public void setValid(boolean state) {
        valid = state;
    }

    /**
     * Reset the parameter generator's size back to 0.
     */
    final public void resetParameters() {
        parameterGenerator.setSize(0);
    }

    /**
     * Put this cursor into a state to be re-opened with a different parameter set.
     * The parameter generator size is reset to 0, the statement handles are removed,
     * this cursor is set back to valid, and the withHold flag is set based on the param.
     *
     * @param withHold Flag used to set this object's withHold flag value.
     */
    final public SqlCursor reset(boolean withHold) {
        if (logMode) {
            log("Reset (Hold=" + withHold + ")");
        }
        resetParameters();
        try {
            deallocate();
        }
        catch (SQLException e) {
            if (logMode) {
                log("During reset of cursor, ignorable exception: " + e);
            }
        }
        valid = true;
        this.withHold = withHold;

        return this;
    }

    /**
     * Put this cursor into a state to be re-opened with a different parameter set.
     * The parameter generator size is reset to 0, the statement handles are removed,
     * and this cursor is set back to valid.
     */
    final public SqlCursor reset() {
        return reset(withHold);
    }

    final public boolean isHold() {
        return withHold;
    }

    /**
     * Add an Object to the parameter generator Vector.
     *
     * @param parameter Object to add to the parameter generator Vector.
     * @return This updated SqlCursor object.
     */
    final public SqlCursor setObject(Object parameter) {
        parameterGenerator.addElement(new CursorParameter(parameter, this));

        return this;
    }

    /**
     * Add an Object and IDatatype key value pair to the parameter generator Vector.
     *
     * @param parameter     Object to add, along with the indicator key, to the parameter generator Vector.
     * @param nullIndicator NullIndicator object with value for indicator key.
     * @return This updated SqlCursor object.
     */
    final public SqlCursor setObject(Object parameter, Object nullIndicator) {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype) nullIndicator;
        } catch (ClassCastException cce) {
            // If it isn't a datatype, we don't need an indicator.
        }
        parameterGenerator.addElement(new CursorParameter(parameter, indicator, this));

        return this;
    }

    /**
     * Add an Object and IDatatype key value pair, along with an integer mode value to the parameter generator Vector.
     *
     * @param parameter     Object to add, along with the indicator key, to the parameter generator Vector.
     * @param nullIndicator NullIndicator object with value for indicator key.
     * @param oracleType    Int flag used for Oracle type designation.
     * @return This updated SqlCursor object.
     */
    final public SqlCursor setObject(Object parameter, Object nullIndicator, int oracleType) {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype) nullIndicator;
        } catch (ClassCastException cce) {
            // If it isn't a datatype, we don't need an indicator.
        }
        parameterGenerator.addElement(new CursorParameter(parameter, indicator, oracleType, this));

        return this;
    }

    /**
     * Add an Object and IDatatype key value pair, along with an integer mode value and string date format value to the parameter generator Vector.
     *
     * @param parameter     Object to add, along with the indicator key and date format string, to the parameter generator Vector.
     * @param nullIndicator NullIndicator object with value for indicator key.
     * @param oracleType    Int flag used for Oracle type designation.
     * @param dateFormat    String date format, such as "YYYYMMDD".
     * @return This updated SqlCursor object.
     */
    final public SqlCursor setObject(Object parameter, Object nullIndicator, int oracleType, String dateFormat) {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype) nullIndicator;
        } catch (ClassCastException cce) {
            // If it isn't a datatype, we don't need an indicator.
        }
        parameterGenerator.addElement(new CursorParameter(parameter, indicator, oracleType, dateFormat, this));

        return this;
    }

    private void setObjectCommon(int slot, Object value) throws SQLException {
        if (value == null) {
            getPreparedStatement().setString(slot, null);
        } else if (isDB2 && value instanceof byte[]) {
            getPreparedStatement().setBytes(slot, (byte[]) value);
        } else {
            getPreparedStatement().setObject(slot, value);
        }
    }

    /**
     * Creates a new CursorParameter instance, retrieves the parameter, and assigns it to the given slot.
     *
     * @param slot        Array slot number for the parameter to be assigned to.
     * @param parameter   CursorParameter object containing the parameter to be assigned.
     * @return            This updated SqlCursor object.
     */
    final public SqlCursor setObject(int slot, Object parameter) throws SQLException {
        Object value = new CursorParameter(parameter, this).getObject();
        setObjectCommon(slot, value);

        return this;
    }

    /**
     * Creates a new CursorParameter instance, retrieves the parameter, and assigns it to the given slot.
     *
     * @param slot          Array slot number for the parameter to be assigned to.
     * @param parameter     CursorParameter object containing the parameter to be assigned.
     * @param nullIndicator NullIndicator object with value for indicator key.
     * @return              This updated SqlCursor object.
     */
    final public SqlCursor setObject(int slot, Object parameter, Object nullIndicator) throws SQLException {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype) nullIndicator;
        } catch (ClassCastException cce) {
            // If it isn't a datatype, we don't need an indicator.
        }
        Object value = new CursorParameter(parameter, indicator, this).getObject();
        setObjectCommon(slot, value);

        return this;
    }

    /**
     * Creates a new CursorParameter instance, retrieves the parameter, and assigns it to the given slot.
     *
     * @param slot          Array slot number for the parameter to be assigned to.
     * @param parameter     CursorParameter object containing the parameter to be assigned.
     * @param nullIndicator NullIndicator object with value for indicator key.
     * @param oracleType    Int flag used for Oracle type designation.
     * @return              This updated SqlCursor object.
     */
    final public SqlCursor setObject(int slot, Object parameter, Object nullIndicator, int oracleType) throws SQLException {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype) nullIndicator;
        } catch (ClassCastException cce) {
            // If it isn't a datatype, we don't need an indicator.
        }
        Object value = new CursorParameter(parameter, indicator, oracleType, this).getObject();
        setObjectCommon(slot, value);

        return this;
    }

    /**
     * Creates a new CursorParameter instance, retrieves the parameter, and assigns it to the given slot.
     *
     * @param slot          Array slot number for the parameter to be assigned to.
     * @param parameter     CursorParameter object containing the parameter to be assigned.
     * @param nullIndicator NullIndicator object with value for indicator key.
     * @param oracleType    Int flag used for Oracle type designation.
     * @param dateFormat    String date format, such as "YYYYMMDD".
     * @return              This updated SqlCursor object.
     */
    final public SqlCursor setObject(int slot, Object parameter, Object nullIndicator, int oracleType, String dateFormat) throws SQLException {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype) nullIndicator;
        } catch (ClassCastException cce) {
            // If it isn't a datatype, we don't need an indicator.
        }
        Object value = new CursorParameter(parameter, indicator, oracleType, dateFormat, this).getObject();
        setObjectCommon(slot, value);

        return this;
    }

    /**
     * Assigns a data value to the given cursor slot, choosing the setter from the value's class
     * and the given SQL type code.
     *
     * @param slot      Array slot number for the data value to be assigned to.
     * @param value     Object containing the data value to be assigned, which may be null to signify SQL NULL.
     * @param sqlTypeIs The SQL type code for the data object.
     */
    private void setSpecific(int slot, Object value, int sqlTypeIs) throws SQLException {
        Long valueLng = null;
        Integer valueInt = null;
        Double valueFlt = null;
        String valueStr = null;
        byte[] valueByt = null;

        if (value instanceof Integer) {
            getPreparedStatement().setInt(slot, ((Integer) value).intValue());
        }
        if (value == null ||
                value instanceof String || value instanceof char[] ||
                sqlTypeIs == -1 || sqlTypeIs == 96 || sqlTypeIs == 97) {
            if (value != null) {
                if (value instanceof String) {
                    valueStr = (String) value;
                } else if (value instanceof byte[]) {
                    valueStr = new String((byte[]) value);
                } else if (value instanceof char[]) {
                    valueStr = new String((char[]) value);
                } else {
                    valueStr = value.toString();
                }
            }
            getPreparedStatement().setString(slot, valueStr);
        } else if (value instanceof byte[] && sqlTypeIs == 263) {
            if (value != null) {
                if (value instanceof String) {
                    valueByt = ((String) value).getBytes();
                } else if (value instanceof byte[]) {
                    valueByt = (byte[]) value;
                }
            }
            getPreparedStatement().setBytes(slot, valueByt);
        } else if (value instanceof Integer || value instanceof Short || sqlTypeIs == 3 && !(value instanceof Number)) {
            if (value instanceof Integer) {
                valueInt = ((Integer) value).intValue();
            } else if (value instanceof Integer) {
                valueInt = ((Integer) value).intValue();
            } else if (value instanceof Short) {
                valueInt = ((Short) value).intValue();
            } else if (value instanceof String) {
                try {
                    valueInt = new Integer(Integer.parseInt((String) value));
                } catch (NumberFormatException nfe) {
                    valueInt = null;
                }
            }
            getPreparedStatement().setInt(slot, valueInt);
        } else if (value instanceof Long || sqlTypeIs == 8 && !(value instanceof Number)) {
            if (value instanceof Long) {
                valueLng = ((Long) value).longValue();
            } else if (value instanceof String) {
                try {
                    valueLng = Long.parseLong((String) value);
                } catch (NumberFormatException nfe) {
                    valueLng = null;
                }
            }
            getPreparedStatement().setLong(slot, valueLng);
        } else if (value instanceof Float || value instanceof Double || sqlTypeIs == 4 && !(value instanceof Number)) {
            if (value instanceof Float) {
                valueFlt = ((Float) value).doubleValue();
            } else if (value instanceof Double) {
                valueFlt = (Double) value;
            } else if (value instanceof String) {
                try {
                    valueFlt = Double.parseDouble((String) value);
                } catch (NumberFormatException nfe) {
                    valueFlt = null;
                }
            }
            getPreparedStatement().setDouble(slot, valueFlt);
        } else {
            setObjectCommon(slot, value);
        }
    }

    /**
     * Assign all the cursor parameters defined by incoming EPLI parameter list into
     * the cursor's PreparedStatement.
     *
     * @return This parameterized SqlCursor instance.
     */
    final public SqlCursor generate() throws SQLException {
        int parameterGeneratorSize = parameterGenerator.size();
        CursorParameter cursorParameter = null;
        Object value = null;
        for (int i = 0; i < parameterGeneratorSize; i++) {
            cursorParameter = parameterGenerator.elementAt(i);
            value = cursorParameter.getObject();
            if (logMode) {
                log("Param " + (i + 1) + " set to {" + value + "}");
            }
            if (isDB2) {
                setSpecific(i + 1, // Parameter numbers start at 1
                        value, cursorParameter.getSqlTypeIs());
            }
            else {
                setObjectCommon(i + 1, // Parameter numbers start at 1
                        value);
            }
        }

        return this;
    }

    /**
     * Assigns the name of the PreparedStatement (psName).
     *
     * @param psName   Name of the PreparedStatement.
     */
    final public void setPSName(String psName) {
        this.psName = psName;
    }

    /**
     * Check whether the psName matches this cursor's psName.
     *
     * @param psName   Name of the PreparedStatement.
     */
    final public boolean ofPSName(String psName) {
        if(psName == null) {
            return false;
        }
        return psName.equals(this.psName);
    }

    /**
     * Open a cursor, and if a result set is generated, collect that object
     * in anticipation of using its metadata to perform the follow-up
     * fetch activity (typically, the result set is imported to a host
     * vector by building an array of host variables for each
     * column to retrieve).
     *
     * @return True if the open operation was successful.
     */
    final public boolean open() throws SQLException {
        if (logMode) {
            log("Open");
        }
        int count = 0;
        valid = true;
        sqlWarning = null;
        PreparedStatement ps = getPreparedStatement();

        if (ps == null) {
            throw new SQLException("Elastic COBOL SQL: 34000.R12: Cursor has no declared PreparedStatement", "34000");
        }
        synchronized(this) {
            if (flagAlwaysUseEmptyStringAsLowValues == null) {
                alwaysUseEmptyStringAsLowValues(ps.getConnection());
                }
            generate();
            if (opened && name != null) {
                if (logMode) {
                    log("Cannot open already opened, named cursor");
                }
                return false;
            }

            if (parent != null) {
                openSequence = parent.assignNextOpenSequence();
            }
            boolean isResultSet = false;
            if (prefetchSize >= 0) {
                try {
                    ps.setFetchSize(prefetchSize);
                } catch (Throwable t) {
                    if (logMode) {
                        log(t);
                    }
                }
            }
            if (maxRows >= 0) {
                try {
                    ps.setMaxRows(maxRows);
                } catch (Throwable t) {
                    if (logMode) {
                        log(t);
                    }
                }
            }
            if (queryTimeout >= 0) {
                try {
                    ps.setQueryTimeout(queryTimeout);
                } catch (Throwable t) {
                    if (logMode) {
                        log(t);
                    }
                }
            }
            isResultSet = ps.execute();
            sqlWarning = ps.getWarnings();
            if (!isResultSet) {
                count = ps.getUpdateCount();
                if (count < 0) {
                    if (logMode) {
                        log("No data, no update count");
                    }
                    opened = false;
                    rs = null;
                    throw new SQLException("Elastic COBOL SQL: 24000.R11: Cursor has neither data nor update count", "24000");
                }
            }
            while (!isResultSet) {
                isResultSet = ps.getMoreResults();
                if (isResultSet) {
                    continue;
                }
                count = ps.getUpdateCount();
                if (count < 0) {
                    break;
                }
                if (logMode) {
                    log("Count: " + count);
                }
            }
            if (isResultSet) {
                rs = ps.getResultSet();
                if (sqlWarning == null) {
                    sqlWarning = rs.getWarnings();
                }
            } else {
                rs = null;
            }
            if (rs != null && fetchSize >= 0) {
                try {
                    rs.setFetchSize(fetchSize);
                } catch (Throwable t) {
                    if (logMode) {
                        log(t);
                    }
                }
            }
            opened = true;
        }
        if (logMode) {
            log("Open is successful.");
        }

        return opened;
    }

    /**
     * @return       Whether this SQL cursor is open or not.
     */
    final public boolean isOpen() {
        return opened;
    }


    /**
     * @return       Whether there is a PreparedStatement attached to this SQL cursor.
     */
    final public boolean isPrepared() {
        return this.getPreparedStatement() != null;
    }

    /**
     * Set this cursor to "not open" and close its result set; see deallocate.
     *
     * @return       Whether or not the close was successful.
     */
    final public boolean close() throws SQLException {
        if (logMode) {
            log("Close");
        }
        valid = false;
        synchronized(this) {
            if (!opened) {
                if (logMode) {
                    log("Cannot close unopened cursor");
                }
                return false;
            }
            opened = false;
            if (rs != null) {
                try {
                    if (logMode) {
                        log("Closing ResultSet");
                    }
                    rs.close();
                } finally {
                    rs = null;
                }
            }
        }

        return true;
    }

    /**
     * Release the result set and PreparedStatement associated with this SQL cursor.
     *
     * @return       Whether or not the deallocate operation was successful.
     */
    final public boolean deallocate() throws SQLException {
        if (logMode) {
            log("Deallocate");
        }
        valid = false;
        synchronized(this) {
            opened = false;
            if (rs != null) {
                try {
                    if (logMode) {
                        log("Closing ResultSet");
                    }
                    rs.close();
                } finally {
                    rs = null;
                }
            }
            closePs();
        }

        return true;
    }

    /**
     * Attach a defined PreparedStatement to this cursor handler and
     * set its name (if supplied).
     *
     * @param ps   PreparedStatement that the cursor is associated with.
     */
    final public void declare(PreparedStatement ps) throws SQLException {
        if (logMode) {
            log("Declare statement " + this.getPreparedStatement());
        }
        updatePs(ps);
        if (this.getPreparedStatement() != null) {
            try {
                if (name != null && !emulateNamedCursors()) {
                    this.getPreparedStatement().setCursorName(name);
                }
                determineHighValuesAsBytes(this.getPreparedStatement().getConnection());
            } catch (SQLException e) {
                if (logMode) {
                    log("Error setting cursor name.  Database or JDBC driver may not support setting cursor name");
                }
                if (e.getErrorCode() == ORACLE_UNSUPPORTED_FEATURE) {
                    if (logMode) {
                        log("Oracle or compatible JDBC driver does not support this feature, will not attempt to use named cursors again");
                    }
                    emulateUpdateStatement = true;
                    emulateNamedCursors = true;
                    isDB2 = Boolean.FALSE;
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Provide access to the ResultSet associated with this cursor.
     *
     * @return ResultSet object for the current cursor.
     * @throws SQLException with SQLSTATE 24000 when the cursor is invalid or unopened.
     */
    final public ResultSet getResultSet() throws SQLException {
        if (!valid) {
            if (logMode) {
                log("Invalid cursor, no result set, already fetched to end (24000)");
            }
            throw new SQLException("Elastic COBOL SQL: 24000.R10: Invalid cursors have no result-sets", "24000");
        }
        if (opened) {
            if (logMode) {
                log("Result set: " + rs);
            }
            return rs;
        }
        if (logMode) {
            log("Unopened, no result set (24000)");
        }
        throw new SQLException("Elastic COBOL SQL: 24000.R1: Unopened cursors have no result-sets", "24000");
    }

    public void setResultSet(ResultSet rs) throws SQLException {
        this.rs = rs;
        this.valid = this.opened = !rs.isClosed();
    }

    public final PreparedStatement getPreparedStatement() {
        return ps;
    }

    private static boolean isNumericLiteral(String text) {
        return text.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
    }

    /**
     * Update the current row of the result set returned by this SqlCursor.
     *
     * @param	updateString	SQL fragment that components start with "SET"
     * @param	params			Array of interpolation parameters
     * @param	indics			Indicators corresponding to params, negative for null
     * @return					Number of rows updated
     * @exception				SQLException
     */
    final public int updateWhereCurrent(String updateString, Object[] params, Object[] indics) throws SQLException {
        int length;

        // Loop through indicators to determine if corresponding param needs to be null
        if (indics != null) {
            length = indics.length;
            if (params != null) {
                if (length > params.length) {
                    length = params.length;
                }

                int indicator;

                for (int i = 0; i < length; ++i) {
                    if (indics[i] instanceof IDatatype) {
                        indicator = ((IDatatype)indics[i]).toInt();
                        if (indicator < 0) {
                            params[i] = null;
                        }
                    }
                }
            }
        }

        return updateWhereCurrent(updateString, params);
    }

    /**
     * Update the current row of the result set returned by this SqlCursor.
     *
     * @param	updateString	SQL fragment that components start with "SET"
     * @param	params			Array of interpolation parameters
     * @return					Number of rows updated
     * @exception				SQLException
     */
    final public int updateWhereCurrent(String updateString, Object[] params) throws SQLException {
        if (params == null || params.length == 0 || updateString == null) {
            return updateWhereCurrent(updateString);
        }

        // Replace any instances of ? with given param of the appropriate type
        int param = 0, index = -1;
        String left = null, right = null;

        while (true) {
            index = updateString.indexOf('?', index + 1);
            if (index < 0) {
                return updateWhereCurrent(updateString);
            }

            try {
                left = updateString.substring(0, index);
            } catch (Exception e) {
                left = "";
            }

            try {
                right = updateString.substring(index + 1);
            } catch (Exception e) {
                right = "";
            }

            String value = null;
            if (param < params.length) {
                if (params[param] == null) {
                    value = "NULL";
                }
                else if (params[param] instanceof IDatatype) {
                    IDatatype data = (IDatatype)params[param];
                    String text = data.toText();

                    // Type flag 0x10: emit unquoted, with a trailing sign moved to the front
                    if ((data.getType() & 0x10) == 16) {
                        char sign = text.charAt(text.length() - 1);
                        if (sign == '+') {
                            value = text.substring(0, text.length() - 1);
                        }
                        else if (sign == '-') {
                            value = "-" + text.substring(0, text.length() - 1);
                        }
                        else {
                            value = text;
                        }
                        if (!isNumericLiteral(value)) {
                            value = "'" + value.replace("'", "''") + "'";
                        }
                    }
                    else {
                        value = "'" + text.replace("'", "''") + "'";
                    }
                }
                else {
                    value = "'" + params[param].toString().replace("'", "''") + "'";
                }
                param++;

                updateString = left + value + right;
                index += value.length() - 1; // the next '?' is looked for after the value, not in it

                if (index >= 0)
                    continue;
            }

            return updateWhereCurrent(updateString);
        }
    }

    /**
     * Update the current row of the result set returned by this SqlCursor.
     *
     * @param 	updateString	String containing a fully formed SQL statement
     * @return					Number of rows updated
     * @exception				SQLException
     */
    final public int updateWhereCurrent(String updateString) throws SQLException {
        // if an error occurred earlier with the cursor supporting named cursors then emulate update where current
        if (emulateUpdateStatement) {
            if (logMode) {
                log("Update where current using limited emulation: " + updateString);
                }
            rs.moveToCurrentRow();
            int setIndex = updateString.indexOf("SET ");
            if (setIndex >= 0) {
                updateString = updateString.substring(setIndex + 4);
                int index = -1;
                String part = null;
                do {
                    // the first comma outside quoted values ends the assignment
                    java.util.regex.Matcher comma = java.util.regex.Pattern.compile(",(?=([^']*'[^']*')*[^']*$)").matcher(updateString);
                    index = comma.find() ? comma.start() : -1;
                    if (index >= 0) {
                        part = updateString.substring(0, index).trim();
                        updateString = updateString.substring(index + 1).trim();
                    } else {
                        part = updateString;
                    }
                    int equals = part.indexOf('=');
                    if (equals >= 0) {
                        String column = part.substring(0, equals).trim();
                        String value = part.substring(equals + 1).trim();

                        if (value.equalsIgnoreCase("NULL")) {
                            rs.updateNull(column);
                        } else if ((value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') || (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')) {
                            boolean isDoubleQuote = (value.charAt(0) == '"');
                            value = value.substring(1, value.length() - 1);
                            if (isDoubleQuote) {
                                value = value.replaceAll("\"\"", "\"");
                            } else {
                                value = value.replaceAll("''", "'");
                            }
                            rs.updateString(column, value);
                        } else {
                            // this might be a number, make sure that there are no calls to functions and that it is a number with only one decimal or exponent
                            int length = value.length();
                            boolean decimalFound = false;
                            boolean signFound = false;
                            boolean exponentFound = false;
                            char c = '\0';
                            for (int i = 0; i < length; i++) {
                                c = value.charAt(i);
                                switch (c) {
                                    case '1':
                                    case '2':
                                    case '3':
                                    case '4':
                                    case '5':
                                    case '6':
                                    case '7':
                                    case '8':
                                    case '9':
                                    case '0':
                                        break;
                                    case '.':
                                        if (decimalFound) {
                                            throw new SQLException("Elastic COBOL 08003: This driver requires Elastic COBOL emulate the UPDATE SET clause.  Expressions and DBMS constants are not allowed ('" + column + "=" + value + "')", "08003");
                                        } else {
                                            decimalFound = true;
                                        }
                                        break;
                                    case '+':
                                        if(!signFound && (i == 0 || i == length - 1)) {
                                            if(i == 0) {
                                                value = value.substring(1);
                                                // Keep checking the rest of the now shorter value
                                                length--;
                                                i--;
                                            } else if(i == length - 1) {
                                                value = value.substring(0, length - 1);
                                            }
                                            signFound = true;
                                        } else {
                                            throw new SQLException("Elastic COBOL 08003: This driver requires Elastic COBOL emulate the UPDATE SET clause.  Expressions and DBMS constants are not allowed ('" + column + "=" + value + "')", "08003");
                                        }
                                        break;
                                    case '-':
                                        if (!signFound && (exponentFound || i == 0 || i == length - 1)) {
                                            if(i == length - 1) {
                                                value = value.charAt(length - 1) + value.substring(0, length - 1);
                                            }
                                            signFound = true;
                                        } else {
                                            throw new SQLException("Elastic COBOL 08003: This driver requires Elastic COBOL emulate the UPDATE SET clause.  Expressions and DBMS constants are not allowed ('" + column + "=" + value + "')", "08003");
                                        }
                                        break;
                                    case 'e':
                                    case 'E':
                                        if (!exponentFound) {
                                            exponentFound = true;
                                            signFound = true;
                                        } else {
                                            throw new SQLException("Elastic COBOL 08003: This driver requires Elastic COBOL emulate the UPDATE SET clause.  Expressions and DBMS constants are not allowed ('" + column + "=" + value + "')", "08003");
                                        }
                                        break;
                                    default:
                                        throw new SQLException("Elastic COBOL 08003: This driver requires Elastic COBOL emulate the UPDATE SET clause.  Expressions and DBMS constants are not allowed ('" + column + "=" + value + "')", "08003");
                                }
                            }
                            rs.updateString(column, value);
                        }
                    }
                } while (index >= 0);
            }
            rs.updateRow();
            return 1;
        }

        if (logMode) {
            log("Update where current: " + updateString);
        }
        rs.moveToCurrentRow();

        String cursorName = name;

        try {
            cursorName = rs.getCursorName();
        } catch (SQLException sqlException) {
            // if the driver cannot report the cursor name then use this cursor's own name
            cursorName = name;
        }
        if (cursorName == null && rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
            // the driver names no cursor for a positioned update: update the row through the result set
            emulateUpdateStatement = true;
            return updateWhereCurrent(updateString);
        }
        String command = updateString + " WHERE CURRENT OF " + cursorName;
        if (logMode) {
            log("Update where current, full command: " + command);
        }
        Connection con = null;

        if (this.getPreparedStatement() != null) {
            con = this.getPreparedStatement().getConnection();
            Statement statement = con.createStatement();
            int count = statement.executeUpdate(command);
            sqlWarning = statement.getWarnings();
            statement.close();

            return count;
        } else {
            throw new SQLException("Elastic COBOL 08003", "08003");
        }
    }

    static class CursorParameter {
        private final Object parameter;
        private final IDatatype indicator;
        private final int oracleType; // SQL type code, 0 when not given
        private final String dateFormat;
        private final SqlCursor cursor;

        public CursorParameter(Object parameter, IDatatype indicator, int oracleType, String dateFormat, SqlCursor cursor) {
            this.parameter = parameter;
            this.indicator = indicator;
            this.oracleType = oracleType;
            this.dateFormat = dateFormat;
            this.cursor = cursor;
        }

        public CursorParameter(Object parameter, IDatatype indicator, int oracleType, SqlCursor cursor) {
            this(parameter, indicator, oracleType, null, cursor);
        }

        public CursorParameter(Object parameter, IDatatype indicator, SqlCursor cursor) {
            this(parameter, indicator, MODE_ANSI, null, cursor);
        }

        public CursorParameter(Object parameter, SqlCursor cursor) {
            this(parameter, null, MODE_ANSI, null, cursor);
        }

        /**
         * Return the SQL type code for this CursorParameter object.
         *
         * @return SQL type code.
         */
        public int getSqlTypeIs() {
            return oracleType;
        }

        /**
         * Return the parameter value: null (SQL NULL) when the indicator is negative, a COBOL item
         * as its SQL object, other values unchanged.
         *
         * @return parameter object.
         */
        public Object getObject() {
            if (indicator != null && indicator.toInt() < 0) {
                return null;
            }
            return parameter instanceof com.welbenex.ecs.exec.Variable ? ((com.welbenex.ecs.exec.Variable) parameter).getSqlObject() : parameter;
        }
    }

    /**
     * Set (reset) the associated PreparedStatement.
     *
     * @param ps   Handle object for a PreparedStatement.
     */
    public void setPs(PreparedStatement ps) {
        this.ps = ps;
    }

    private void updatePs(PreparedStatement ps) {
        closePs();
        setPs(ps);
    }

    private void closePs() {
        try {
            if (getPreparedStatement() != null) {
                if (logMode) {
                    log("Closing PreparedStatement");
                }
                getPreparedStatement().close();
            }
        } catch (Exception t) {
            if (logMode) {
                log("Close of PreparedStatement: " + t);
            }
        } finally {
            setPs(null);
        }

    }

    private boolean emulateUpdateStatement = false;
    private Boolean emulateNamedCursors = null;

    /**
     * For the PreparedStatement, returns whether named cursors are emulated.
     *
     * @return Flag for whether PreparedStatement has named cursors or not.
     */
    private boolean emulateNamedCursors() {
        if (emulateNamedCursors == null && this.getPreparedStatement() != null) {
            try {
                String databaseProductName = this.getPreparedStatement().getConnection().getMetaData().getDatabaseProductName();
                emulateNamedCursors = databaseProductName.toLowerCase().contains("db2");
            } catch (SQLException e) {
                emulateNamedCursors = Boolean.FALSE;
            }
        }
        return emulateNamedCursors;
    }

    /**
     * Returns if high values should be sent as bytes when filling host variables to assist with cursor comparisons.
     *
     * @return true if the cursor's connection is to a DB2 database
     */
    public Boolean getHighValuesAsBytes() {
        return isDB2;
    }

    /**
     * Caches whether the connection is a DB2 connection.
     *
     * @param con a connection object used to run a statement on an SQL object
     */
    private void determineHighValuesAsBytes(Connection con) {
        try {
            this.isDB2 = Boolean.valueOf(con.getMetaData().getDatabaseProductName().toLowerCase().contains("db2"));
        } catch (SQLException e) {
            this.isDB2 = Boolean.FALSE;
        }
    }

    private int openSequence;

    public int getOpenSequence() {
        return openSequence;
    }
}
