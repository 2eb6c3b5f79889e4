/*
 * Serves database requests from a calling program as one SQL statement per call over JDBC: call
 * decodes a fixed-layout request area, maps table, key and element names to SQL names through
 * dbntry.properties, runs the statement and writes status, record id, actual key and last command
 * back, with row data going to the work area. Every call shares static state: one lazily opened
 * connection, the loaded mappings, and two maps pairing database row ids with 18-character record
 * ids. Delete, update and next-record reads check the command and record id that a previous
 * successful call returned. Element splits an element into typed columns, and caToString and
 * stringToCa convert values in both directions.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * DBNTRY routes TP database requests to the database via JDBC.
 * Table, element and column mappings are read from dbntry.properties.
 * <p/>
 * Parameters: user information block, request area, optional work area, optional element list.
 * The element list holds 5-byte element names, each followed by a security byte.
 * <p/>
 * Request area offsets used:
 * command code at 0 (5 bytes), table name at 5 (3), key name at 8 (5), status at 13 (2),
 * record id at 18 (18), maximum record count at 50 (2, binary), prior command at 55 (5),
 * key value at 76 (180) followed by the key-through value (180).
 */
public class DBNTRY implements ICallTarget2 {

    /**
     * Width of the record id field at request offset 18. mapRowId pads its counter to this width,
     * and the end of call copies exactly this many characters of the chosen id back into the
     * request area.
     */
    public static final int RECORD_ID_SIZE = 18;

    /**
     * Maps record id to database row id. call looks up the 18 incoming record id characters here,
     * and a record id with no entry is used unchanged as the row id, so the field may also carry a
     * row id directly.
     */
    private static final HashMap<String, String> ROWID = new HashMap<String, String>();

    /**
     * Maps row id to record id, the reverse of ROWID. mapRowId checks it so a revisited row keeps
     * its first id, and the end of call uses it to replace the current row id with the id handed
     * to the caller. No code in this class removes entries from either map.
     */
    private static final HashMap<String, String> RECORDID = new HashMap<String, String>();

    /**
     * Last record id handed out. Each previously unseen row id takes the next value, so ids start
     * at 1, and the counter changes only inside the synchronized mapRowId.
     */
    private static int recordCounter = 0;

    /** The connection every call uses, opened by the first: COMIT and RELES end its transactions across calls. */
    private static Connection sqlConnection = null;

    /**
     * Registers a row id read from a result set so it can cross the call boundary as a short
     * record id. A row id already in RECORDID returns at once and keeps its first id; otherwise
     * both maps receive the new pair, written together under the class lock so each id resolves in
     * both directions.
     */
    private static synchronized void mapRowId(String rowid) {
        if (RECORDID.get(rowid) != null) {
            return;
        }
        recordCounter++;
        // Left-justifies the counter in 18 characters. Appending 18 spaces and cutting at 18 turns
        // counter 41 into "41" plus 16 spaces, which is the exact text the caller later sends back
        // at offset 18 and the key ROWID is stored under.
        String recordCounterString = (String.valueOf(recordCounter) + "                  ").substring(0, RECORD_ID_SIZE);
        ROWID.put(recordCounterString, rowid);
        RECORDID.put(rowid, recordCounterString);
    }

    /**
     * Mappings from dbntry.properties, read by call and by every Element. A bare table name gives
     * the SQL table, "table.element" gives a column or an '&' component list, the ".type" and
     * ".length" suffixes give the conversion type and width, and COMMIT_ADDIT, COMMIT_DELET and
     * COMMIT_UPDAT set to "TRUE" commit right after those writes. Only setupTables loads entries
     * into it.
     */
    static final Properties tables = new Properties();

    /**
     * load tables properties
     */
    static {
        // Runs once when the class is initialized, so the mappings are in place before the first
        // call or the first Element constructor reads them.
        setupTables();
    }


    /**
     * caToString counts the characters 0xc0 to 0xc9 as the digits 0 to 9 of a positive value in
     * type D and N fields; the suffix of each name is the digit it stands for in that conversion.
     */
    public static final char EP0 = 0xc0;
    public static final char EP1 = 0xc1;
    public static final char EP2 = 0xc2;
    public static final char EP3 = 0xc3;
    public static final char EP4 = 0xc4;
    public static final char EP5 = 0xc5;
    public static final char EP6 = 0xc6;
    public static final char EP7 = 0xc7;
    public static final char EP8 = 0xc8;
    public static final char EP9 = 0xc9;

    /**
     * Also read by caToString as the digits 0 to 9 in D and N fields, without setting the negative
     * flag.
     */
    public static final char EU0 = 0xf0;
    public static final char EU1 = 0xf1;
    public static final char EU2 = 0xf2;
    public static final char EU3 = 0xf3;
    public static final char EU4 = 0xf4;
    public static final char EU5 = 0xf5;
    public static final char EU6 = 0xf6;
    public static final char EU7 = 0xf7;
    public static final char EU8 = 0xf8;
    public static final char EU9 = 0xf9;

    /**
     * Read by caToString as the digits 0 to 9 in D and N fields; any one of them anywhere in the
     * field makes the whole converted value negative.
     */
    public static final char EN0 = 0xd0;
    public static final char EN1 = 0xd1;
    public static final char EN2 = 0xd2;
    public static final char EN3 = 0xd3;
    public static final char EN4 = 0xd4;
    public static final char EN5 = 0xd5;
    public static final char EN6 = 0xd6;
    public static final char EN7 = 0xd7;
    public static final char EN8 = 0xd8;
    public static final char EN9 = 0xd9;


    /**
     * reads the dbntry.properties resource from this class's package.
     */
    private static void setupTables() {
        // The resource is looked up relative to this class's package. An IOException is only
        // printed and the class stays usable with whatever entries were read, so absent mappings
        // later show up as BAD_TABLE_NAME or as element names used unchanged for columns.
        try {
            InputStream is = DBNTRY.class.getResourceAsStream("dbntry.properties");
            tables.load(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse out the desired element list, collect the elements and their SQL columns.
     *
     * @return the number of elements found
     */
    private int determineElements(Vector<Object> elements, byte[] elementList, String tableName, StringBuffer columnBuilder) {
        // Slot 0 is a placeholder so element i of the list sits at index i; every caller loops
        // from 1 up to the returned count and reads elementAt(i).
        elements.addElement(new Object()); // elements is 1-base so put a dummy at 0
        int columnCount = 0;
        try {
            // Each entry is 6 bytes, a 5-byte name followed by a security byte. A 12-byte list
            // holding two names yields two Element objects and two column groups in columnBuilder.
            for (int i = 0; i < elementList.length; i += 6) {
                String caElementName = new String(elementList, i, 5).trim();
                // A blank name ends the list, so a list padded with spaces stops at its first
                // empty slot instead of building an element with an empty name.
                if (caElementName.length() == 0) {
                    return columnCount;
                }
                Element element = new Element(tableName, caElementName);
                // Masking with 0xff turns the signed byte into its unsigned value before the char
                // cast, so byte -1 is stored as 255 rather than as a sign-extended char.
                char security = (char) (elementList[i + 5] & 0xff);
                element.setSecurity(security);
                elements.addElement(element);
                // Columns of all elements are joined with commas in list order. The count returned
                // is of elements, not SQL columns: an element mapped to two components adds two
                // names here but only 1 to the count, which is why callers advance their result
                // set column number by getColumnCount.
                if (columnCount != 0) {
                    columnBuilder.append(',');
                }
                columnBuilder.append(element.getColumns());
                columnCount++;
            }
        } catch (Exception elementListException) {
        }
        // Also reached after the swallowed exception: a null list, or a trailing fragment shorter
        // than 6 bytes that pushes new String or the index i + 5 past the end, returns the count
        // of elements already added. With an 11-byte list the second name is read, its security
        // byte lies out of range, and 1 is returned.
        return columnCount;
    }

    /**
     * Main method of DBNTRY.  Processes commands passed via request area parameter.
     *
     * @see: ICallTarget2 for call interface
     */
    @Override
    public Object call(IProgramEnvironment programEnvironment, boolean[] byRef, Object[] value) throws Throwable {
        // Rejects a missing argument array. The loop below casts and prints every entry, so each
        // entry must be an IDatatype and byRef must be at least as long as value for the call to
        // get past logging.
        if (value == null) throw new RuntimeException("value array passed to DBNTRY is null");
        System.out.println("");
        System.out.println("---- DBNTRY starts 5:01 PM----");
        
        for (int i = 0; i < value.length; i++) {
            display("[param " + i + ": by reference=" + byRef[i] + "]{" + ((IDatatype) value[i]).toText() + "}");
        }

        String userInformationBlock = null;
        byte[] requestAreaByteArray = null;
        byte[] workAreaByteArray = null;
        byte[] elementListByteArray = null;

        // Parameters are taken by position. The user information block is kept as text only for
        // error logs; the request area, work area and element list are read as byte arrays, and
        // the request area array is edited in place and handed back through fromByteArray at the
        // end.
        if ((value.length >= 1) && (value[0] != null)) {
            userInformationBlock = ((IDatatype) value[0]).toText();
        }
        if ((value.length >= 2) && (value[1] != null)) {
            requestAreaByteArray = ((IDatatype) value[1]).toByteArray();
        }
        if ((value.length >= 3) && (value[2] != null)) {
            workAreaByteArray = ((IDatatype) value[2]).toByteArray();
        }
        if ((value.length >= 4) && (value[3] != null)) {
            elementListByteArray = ((IDatatype) value[3]).toByteArray();
        }

        String commandCode = null;
        String commandCode3 = null;
        String tableName = null;
        String keyName = null;
        String recordId = null;
        int maximumRecordsToCount = 0;
        String keyValue = null;
        String elementsValueString = null;
        String keyValueThrough = null;
        String rowid = null;
        String elementListString = null;
        Vector<String> elementsArray = new Vector<String>();
        String updateValue = "";
        String queryString = null;
        boolean isForUpdate = false;

        // The prior command comes from bytes 55 to 59, each cast straight to char without a
        // charset. It holds whatever the previous call wrote there, that call's own command code
        // if it succeeded and spaces otherwise, which is how the read-before-update and
        // locate-before-next rules below are enforced.
        boolean isValidPriorCommand = true;
        char[] priorCommandCodeCharArray = new char[5];
        for (int i = 0; i < 5; i++) {
            priorCommandCodeCharArray[i] = (char) requestAreaByteArray[55 + i];
        }
        String priorCommandCode = String.valueOf(priorCommandCodeCharArray);
        String[] goodPriorCommandArray = null;
        display("priorCommandCode=" + priorCommandCode);

        // Stays TO_BE_DETERMINED until the request checks or a command branch decide; the block
        // after the try turns it into the two status bytes at offsets 13 and 14.
        int commandStatus = CommandStatus.TO_BE_DETERMINED;
        boolean gSetL = false;

        try {
            // Builds the 5-character names used by ADDIT and UPDAT. After trimming, each pass
            // takes 5 characters and then drops one separator byte only when at least 5 characters
            // remain. For "AAAAAxBBBBBy" the names are AAAAA and BBBBB, and the trailing "y" is
            // too short to start another name.
            elementListString = new String(elementListByteArray);
            elementListString = elementListString.trim();
            while (elementListString.length() >= 5) {
                elementsArray.addElement(elementListString.substring(0, 5));
                elementListString = elementListString.substring(5);
                if (elementListString.length() >= 5) {
                    elementListString = elementListString.substring(1);
                }
            }
            // The work area is decoded with the platform default charset for the insert and update
            // value builders. A null element list throws above and skips this line, leaving the
            // work area text null.
            elementsValueString = new String(workAreaByteArray);
        } catch (Exception elementListException) {
        }

        try {
            // Command code, table name and key name are decoded with the platform default charset,
            // unlike the prior command above; the table and key names are trimmed, so a table
            // field of "AB " looks up "AB" in the mappings, while the command code keeps all 5
            // characters.
            commandCode = new String(requestAreaByteArray, 0, 5);
            commandCode3 = new String(requestAreaByteArray, 0, 3);
            tableName = new String(requestAreaByteArray, 5, 3).trim();
            keyName = new String(requestAreaByteArray, 8, 5).trim();
            // Presets the status field to the characters '9' and '8'. The final status block
            // rewrites the field for every status except SQL_ERROR, so this value is what the
            // caller sees after an SQL error whose vendor code is not 1, 34 or 904, unless the
            // failing branch had already written the field.
            requestAreaByteArray[13] = 0x39;
            requestAreaByteArray[14] = 0x38;

            // The record id field is translated back to a row id through ROWID; an unknown id,
            // including 18 spaces, is used as it stands, and the row id checks below treat an
            // all-space value as blank after trimming.
            recordId = new String(requestAreaByteArray, 18, RECORD_ID_SIZE);
            rowid = ROWID.get(recordId) != null ? ROWID.get(recordId) : recordId;
            // Bytes 50 and 51 form an unsigned big-endian count: 0x01 and 0x2C give 256 + 44 =
            // 300. Only GETIT uses it, as the JDBC row limit, where 0 means no limit.
            maximumRecordsToCount = ((requestAreaByteArray[50] & 0xff) << 8) | (requestAreaByteArray[51] & 0xff);
            // The key value runs from offset 76 to the end of the area. Past 180 characters the
            // rest becomes the key-through value, capped at 180: a 436-byte area gives keys over
            // bytes 76 to 255 and 256 to 435. An area of 256 bytes or fewer leaves keyValueThrough
            // null, which Element.where then treats as an empty key.
            keyValue = new String(requestAreaByteArray, 76, (requestAreaByteArray.length - 76) + (0));
            if (keyValue.length() > 180) {
                keyValueThrough = keyValue.substring(180);
                keyValue = keyValue.substring(0, 180);
                if (keyValueThrough.length() > 180) {
                    keyValueThrough = keyValueThrough.substring(0, 180);
                }
            }
        } catch (Exception requestParsingException) {
            // A request area shorter than 76 bytes makes the key extraction throw; fields parsed
            // before the failure keep their values and the rest stay null, so the branches below
            // run with a null key.
            System.out.println("Parse request area - requestParsingException=" + requestParsingException.toString());
        }

        // Opened by the first call and then shared through the static field by every later call
        // and thread; no lock guards this null test. Settings come from system properties, with
        // empty user and URL as defaults.
        if (sqlConnection == null) {
            System.out.println("DBNTRY: SQL connection must be created.");

            String username = System.getProperty("sql.dbntry.user", "");
            String password = System.getProperty("sql.dbntry.password", "password");
            String driver_class=System.getProperty("sql.dbntry.driver", "oracle.jdbc.driver.OracleDriver");
			String url = System.getProperty("sql.dbntry.url", "");

            try {
            	// Instantiating the driver class lets it register with DriverManager. Only
            	// ClassNotFoundException is caught, and getConnection sits outside any try, so a
            	// failure leaves sqlConnection null and is thrown from call; the next call then
            	// tries again.
            	Class.forName(driver_class) .newInstance();
            } catch (ClassNotFoundException e) {
                System.out.println("ClassNotFoundException e="+e.toString());
                e.printStackTrace();
            }

            sqlConnection = DriverManager.getConnection(url, username, password);
        }

        String sqlTableName = null;
        // COMIT and TEST skip the table lookup. Every other command looks its table name up in the
        // mappings; an unmapped name sets BAD_TABLE_NAME, which skips all command branches, so the
        // raw name kept as the SQL name is not used in any statement.
        if (!"COMIT".equals(commandCode) && !"TEST".equals(commandCode)) {
            sqlTableName = (String) tables.get(tableName);
            if (sqlTableName == null) {
                commandStatus = CommandStatus.BAD_TABLE_NAME;
                sqlTableName = tableName;
            }
        }
        // Filled by determineElements only in the branches that return element data, together with
        // columnBuilder, so each such branch builds its select list once from the element list
        // parameter.
        Vector<Object> elements = new Vector<Object>();
        StringBuffer columnBuilder = new StringBuffer();
        // The key name goes through the same mapping as elements, so a multi-column key yields a
        // comma list such as "K1,K2", used directly in SELECT and ORDER BY clauses and expanded by
        // where into one condition per column.
        Element sqlKeyElement = new Element(tableName, keyName);
        String sqlKeyName = sqlKeyElement.getColumns();

        boolean isKeyNameRequired = false;
        // Commands listed here need a mapped key; the test below also applies to commands whose
        // first three characters are CNT.
        String commandsRequiringKeyName[] = {"RDUNE", "RDUNX", "REDNE", "REDNX", "GETIT", "GSETL"};
        isKeyNameRequired = isStringInArray(commandCode, commandsRequiringKeyName);

        // sqlKeyName == keyName is an identity test. Element stores the looked-up name after
        // String.replace('-', '_'), which returns the same object when there is no '-', so the
        // test holds when dbntry.properties has no "table.key" entry and the key has no '-'. For a
        // command needing a key this becomes BAD_KEY_NAME and all command branches are skipped.
        if ((commandStatus == CommandStatus.TO_BE_DETERMINED) && (sqlKeyName == null || sqlKeyName == keyName) && (isKeyNameRequired || "CNT".equals(commandCode3) || "".equals(commandCode3))) {
            sqlKeyName = keyName;
            commandStatus = CommandStatus.BAD_KEY_NAME;
        }
        if (commandStatus == CommandStatus.TO_BE_DETERMINED) {
           
            try {System.out.println("======= Command: " + commandCode); 
                // A 'U' in the third byte marks the read-for-update variants: RDUBR, RDUKY and
                // RDUNE have it, REDBR and REDNE do not, and the read branches then append FOR
                // UPDATE to their SELECT.
                isForUpdate = requestAreaByteArray[2] == (byte) 'U';
                // Commands are grouped by their first byte and then matched on the full
                // 5-character code; an unmatched code within a group, or an unknown first byte,
                // ends as BAD_COMMAND.
                switch (requestAreaByteArray[0]) {
                    case 'A':
                        if ("ADDIT".equals(commandCode)) {    // addit
                            // ADDIT inserts one row from only the first element named in the
                            // element list, so that element's components must cover the whole row;
                            // an empty element list makes get(0) throw, which the generic catch
                            // logs.
                            String oneElement = elementsArray.get(0);
                            Element sqlElement = new Element(tableName, oneElement);
                            // The INSERT has no column list, so the values built from the work
                            // area must follow the table's column order and count. insertValues
                            // cuts each component at its offset, pads or cuts it to its configured
                            // length, converts it by type and doubles single quotes.
                            String query = "INSERT INTO " + sqlTableName + " VALUES(" + sqlElement.insertValues("=", elementsValueString) + ")";
                            queryString = query;
                            System.out.println("Query is {" + query + "}");
                            Statement sqlStatement = sqlConnection.createStatement();
                            sqlStatement.setMaxRows(1);
                            int resultCount = 0;
                            resultCount = sqlStatement.executeUpdate(query);
                            // executeUpdate returns the row count: one inserted row gives GOOD and
                            // zero gives NO_RECORD_ADDED. The extra commit runs only when
                            // COMMIT_ADDIT is "TRUE"; otherwise the row waits for COMIT or RELES,
                            // or is committed at once if the connection is in auto-commit mode.
                            if (resultCount > 0) {
                                commandStatus = CommandStatus.GOOD;
                                System.out.println("addit: COMMIT_ADDIT=" + tables.get("COMMIT_ADDIT"));
                                if ("TRUE".equals(tables.get("COMMIT_ADDIT"))) {
                                    sqlConnection.commit();
                                }
                            }
                            if (resultCount == 0) {
                                commandStatus = CommandStatus.NO_RECORD_ADDED;
                            }
                            sqlStatement.close();
                        } else {
                            commandStatus = CommandStatus.BAD_COMMAND;
                        }
                        break;
                    case 'C':
                        /*CNTKR*/
                        if ("".equals(commandCode)) {
                            // Counts all rows and the distinct key values in the inclusive range
                            // keyValue to keyValueThrough, in one result row. A multi-column key
                            // is counted as the concatenation of its columns, so "K1,K2" becomes
                            // K1||K2 inside COUNT(DISTINCT).
                            String query = "SELECT COUNT(ROWID),COUNT(DISTINCT " + sqlKeyElement.concatColumns() + ") FROM " + sqlTableName + " WHERE (" + sqlKeyElement.where(">=", keyValue) + ") AND (" + sqlKeyElement.where("<=", keyValueThrough) + ")";
                            queryString = query;
                            System.out.println("Query is {" + query + "}");
                            int resultCount = 0;
                            int recordCountAll = 0;
                            int recordCountDistinct = 0;
                            Statement sqlStatement = sqlConnection.createStatement();
                            sqlStatement.setMaxRows(1);
                            ResultSet resultSet = sqlStatement.executeQuery(query);

                            if (resultSet.next()) {
                                commandStatus = CommandStatus.GOOD;
                                resultCount++;
                                // Column 1 holds the count of all rows in the range and column 2
                                // the count of distinct keys.
                                recordCountAll = resultSet.getInt(1);
                                recordCountDistinct = resultSet.getInt(2);
                            }

                            resultSet.close();
                            sqlStatement.close();
                            if (resultCount <= 0) {
                                commandStatus = CommandStatus.NO_COUNT;
                                System.out.println("Error in DBNTRY CNTKR : resultCount < 0");
                            } else if (resultCount == 1) {
                                // Each count goes to the work area as 4 big-endian bytes through
                                // stringToCa type 'b': 300 becomes 0, 0, 1, 44. The two counts
                                // make 8 bytes, all rows first and distinct keys second, written
                                // only when a work area parameter is present.
                                String recordCountString = new Integer(recordCountAll).toString();
                                String columnValue = stringToCa(recordCountString, 'b', 4, 0);
                                StringBuffer resultSB = new StringBuffer(columnValue);
                                recordCountString = new Integer(recordCountDistinct).toString();
                                columnValue = stringToCa(recordCountString, 'b', 4, 0);
                                resultSB.append(columnValue);
                                if ((value.length >= 3) && (value[2] != null)) {
                                    ((IDatatype) value[2]).fromText(resultSB.toString());
                                }
                                // A count does not position on a row, so the row id is cleared and
                                // the record id field comes back as 18 spaces.
                                rowid = null;
                            }

                            /*CNTKY*/
                        } else if ("".equals(commandCode)) {
                            // Counts rows whose key equals keyValue; the single count is returned
                            // in the work area as 4 big-endian bytes and the record id comes back
                            // blank.
                            String query = "SELECT COUNT(rowid) FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("=", keyValue);
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            int resultCount = 0;
                            int recordCount = 0;
                            Statement sqlStatement = sqlConnection.createStatement();
                            sqlStatement.setMaxRows(1);
                            ResultSet resultSet = sqlStatement.executeQuery(query);
                            if (resultSet.next()) {
                                commandStatus = CommandStatus.GOOD;
                                resultCount++;
                                recordCount = resultSet.getInt(1);
                            }
                            resultSet.close();
                            sqlStatement.close();
                            if (resultCount <= 0) {
                                commandStatus = CommandStatus.NO_COUNT;
                                System.out.println("Error in DBNTRY CNTKY : resultCount < 0");
                            } else if (resultCount == 1) {
                                String recordCountString = new Integer(recordCount).toString();
                                String columnValue = stringToCa(recordCountString, 'b', 4, 0);
                                if ((value.length >= 3) && (value[2] != null)) {
                                    ((IDatatype) value[2]).fromText(columnValue);
                                }
                                rowid = null;
                            }

                            /*CNTTB*/
                        } else if ("".equals(commandCode)) {
                            // Counts every row of the table regardless of key fields, with the
                            // same 4-byte result layout as the keyed counts.
                            String query = "SELECT COUNT(rowid) FROM " + sqlTableName;
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            int resultCount = 0;
                            int recordCount = 0;
                            Statement sqlStatement = sqlConnection.createStatement();
                            sqlStatement.setMaxRows(1);
                            ResultSet resultSet = sqlStatement.executeQuery(query);
                            if (resultSet.next()) {
                                commandStatus = CommandStatus.GOOD;
                                resultCount++;
                                recordCount = resultSet.getInt(1);
                            }
                            resultSet.close();
                            sqlStatement.close();
                            if (resultCount <= 0) {
                                commandStatus = CommandStatus.NO_COUNT;
                                System.out.println("Error in DBNTRY CNTTB : resultCount < 0");
                            } else if (resultCount == 1) {
                                String recordCountString = new Integer(recordCount).toString();
                                String columnValue = stringToCa(recordCountString, 'b', 4, 0);
                                if ((value.length >= 3) && (value[2] != null)) {
                                    ((IDatatype) value[2]).fromText(columnValue);
                                }
                                rowid = null;
                            }

                        } else if ("COMIT".equals(commandCode)) {    // commit
                            // COMIT ends the open transaction of the shared connection. The commit
                            // is skipped in auto-commit mode, where each statement was already
                            // committed; either way the status is GOOD.
                            if (!sqlConnection.getAutoCommit()) {
                                sqlConnection.commit();
                            }
                            commandStatus = CommandStatus.GOOD;
                        } else {
                            commandStatus = CommandStatus.BAD_COMMAND;
                        }

                        break;
                    case 'D':
                        if ("DELET".equals(commandCode)) {    // delet
                            // DELET must follow a successful read-for-update or selection command;
                            // the test compares the prior command field, which holds the last
                            // successful command code, against this list.
                            goodPriorCommandArray = new String[]{"RDUBR", "RDUID", "", "", "", "", "RDUKY", "RDULE", "RDUNE", "RDUNK", "RDUNR", "RDUNX", "GETIT", "GETPS", "SELFR", "SELNR", "SELSM"};
                            isValidPriorCommand = isStringInArray(priorCommandCode, goodPriorCommandArray);
                            if (!isValidPriorCommand) {
                                System.out.println("DELET: prerequisite command error priorCommandCode=" + priorCommandCode + ".");
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else {
                                // The row id comes from the record id field; an all-blank value
                                // means the caller holds no current row, so nothing is deleted.
                                if (rowid == null || "".equals(rowid.trim())) {
                                    System.out.println("DBNTRY DELET: rowid is null or spaces");
                                    commandStatus = CommandStatus.BAD_ROWID;
                                } else {
                                    // Deletes by row id only, so the key fields play no part.
                                    // Quotes in the row id are doubled so it stays one SQL
                                    // literal.
                                    String query = "DELETE FROM " + sqlTableName + " WHERE ROWID = '" + escapeQuotes(rowid) + "'";
                                    System.out.println("Query is {" + query + "}");
                                    queryString = query;
                                    int resultCount = 0;
                                    Statement sqlStatement = sqlConnection.createStatement();
                                    resultCount = sqlStatement.executeUpdate(query);
                                    // One deleted row gives GOOD, and COMMIT_DELET set to "TRUE"
                                    // commits it at once; zero rows means the row id matched
                                    // nothing and gives NO_RECORD_FOUND.
                                    if (resultCount > 0) {
                                        commandStatus = CommandStatus.GOOD;
                                        System.out.println("delet: COMMIT_DELET=" + tables.get("COMMIT_DELET"));
                                        if ("TRUE".equals(tables.get("COMMIT_DELET"))) {
                                            sqlConnection.commit();
                                        }
                                    }
                                    if (resultCount == 0) {
                                        commandStatus = CommandStatus.NO_RECORD_FOUND;
                                    }
                                    sqlStatement.close();
                                }
                            }
                        } else {
                            commandStatus = CommandStatus.BAD_COMMAND;
                        }
                        break;
                    case 'G':
                        if ("GETIT".equals(commandCode)) {
                            // GETIT returns element data for several rows in one call, selecting
                            // the element columns plus ROWID for rows whose key lies above
                            // keyValue.
                            int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                            String columns = columnBuilder.toString();
                            // The row id text from the record id field is placed unquoted into
                            // ORDER BY, so it must be a bare name or column position: "2" and
                            // "KEY_1" pass, while "KEY 1" and an all-space value fail and give
                            // BAD_PRIOR_COMMAND.
                            if (rowid == null || !isPlainSqlName(rowid.trim())) {
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x39;
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else {
                                String query = "SELECT " + columns + ",ROWID"
                                        + " FROM " + sqlTableName
                                        + " WHERE " + sqlKeyElement.where(">", keyValue)
                                        + " ORDER BY " + rowid.trim();
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                int resultCount = 0;
                                if (sqlConnection != null) {
                                    Statement sqlStatement = sqlConnection.createStatement();
                                    // The 2-byte maximum record count from offsets 50 and 51 caps
                                    // the rows fetched; 0 lets the driver return all of them.
                                    sqlStatement.setMaxRows(maximumRecordsToCount);
                                    ResultSet resultSet = sqlStatement.executeQuery(query);
                                    StringBuffer result = new StringBuffer();
                                    // Each row's element data is appended directly after the
                                    // previous row's, and every row id is registered, so the
                                    // record id returned belongs to the last row read. Status
                                    // bytes set per row are rewritten from commandStatus by the
                                    // final block.
                                    while (resultSet.next()) {
                                        requestAreaByteArray[13] = 32;
                                        requestAreaByteArray[14] = 32;
                                        commandStatus = CommandStatus.GOOD;
                                        resultCount++;
                                        int columnNumber = 1;
                                        // Result set columns are numbered from 1 across all
                                        // elements: with elements of 2 and 1 columns, the first
                                        // reads columns 1 and 2, the second reads column 3, and
                                        // ROWID is column 4.
                                        for (int i = 1; i <= columnCount; i++) {
                                            Element element = (Element) elements.elementAt(i);
                                            String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                            result.append(columnValue);
                                            columnNumber += element.getColumnCount();
                                        }
                                        // After the element loop columnNumber points at ROWID, the
                                        // last selected column.
                                        rowid = resultSet.getString(columnNumber);
                                        mapRowId(rowid);
                                    }
                                    if (resultCount <= 0) {
                                        requestAreaByteArray[13] = 49;
                                        requestAreaByteArray[14] = 52;
                                        commandStatus = CommandStatus.NO_RECORD_FOUND;
                                    }
                                    // The work area receives the concatenated data of all rows;
                                    // with no rows it receives an empty string.
                                    if ((value.length >= 3) && (value[2] != null)) {
                                        ((IDatatype) value[2]).fromText(result.toString());
                                    }
                                    resultSet.close();
                                    sqlStatement.close();
                                } else {
                                    requestAreaByteArray[13] = 0x30;
                                    requestAreaByteArray[14] = 0x35;
                                }
                            }
                        } else if ("GSETL".equals(commandCode)) {
                            if (gSetL == false) {
                                gSetL = true;
                                gSetL = false;
                            }
                            if (sqlConnection == null) {
                                System.out.println("No valid SQL connection.");
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x35;
                            }
                        } else {
                            commandStatus = CommandStatus.BAD_COMMAND;
                        }
                        break;
                    case 'L':
                        if ("LOCBR".equals(commandCode)) {    // locbr
                            // LOCBR needs a current position: the prior command must be one of the
                            // listed locate or read commands and a non-blank row id must come back
                            // in the record id field.
                            goodPriorCommandArray = new String[]{"LOCBR", "LOCKG", "LOCKL", "LOCKX", "LOCKY", "LOCNE", "", "", "REDBR", "REDKG", "REDKL", "REDKX", "REDKY", "REDLE", "REDNE", "REDNK", "REDNX", "RDUBR", "", "", "", "RDUKY", "RDULE", "RDUNE", "RDUNK", "RDUNX"};
                            isValidPriorCommand = isStringInArray(priorCommandCode, goodPriorCommandArray);
                            if (!isValidPriorCommand) {
                                System.out.println("LOCBR: prerequisite command error priorCommandCode=" + priorCommandCode + ".");
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY LOCBR: rowid is null or spaces");
                                commandStatus = CommandStatus.BAD_ROWID;
                            } else {
                                String descsqlKeyName = "";

                                // descending turns "K1,K2" into "K1 DESC, K2 DESC" for the reverse
                                // ordering this branch reads from.
                                descsqlKeyName = descending(sqlKeyName);

                                String query = "SELECT " + sqlKeyName + ",rowid FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("=", keyValue) + "AND ROWID<'" + escapeQuotes(rowid) + "" + sqlKeyElement.where("<", keyValue) + " ORDER BY " + descsqlKeyName + ", rowid DESC";
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                int resultCount = 0;
                                String actualKeyValue = null;
                                rowid = null;
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                int columnNumber = 1;
                                if (resultSet.next()) {
                                    commandStatus = CommandStatus.GOOD;
                                    resultCount++;
                                    // The actual key is rebuilt in the caller's layout from the
                                    // key's columns through resultSetToCa.
                                    actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                    columnNumber += sqlKeyElement.getColumnCount();
                                    // The row id follows the key columns, so its column is 1 plus
                                    // the key's column count, e.g. column 3 for a two-column key.
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                }
                                resultSet.close();
                                sqlStatement.close();
                                if (resultCount <= 0) { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                                if (actualKeyValue == null) {
                                } else {    // Load requestArea with actual key value
                                    // Copies the actual key into the request area from offset 76,
                                    // stopping at the end of the array, so a key longer than the
                                    // area is cut and a shorter key leaves the old bytes after it.
                                    // Each char is narrowed to its low 8 bits; a 10-character key
                                    // overwrites bytes 76 to 85.
                                    int max = actualKeyValue.length();
                                    int counter = 76;
                                    int finalCounter = counter + max;
                                    if (finalCounter > requestAreaByteArray.length) {
                                        finalCounter = requestAreaByteArray.length;
                                    }
                                    int actualKeyCounter = 0;
                                    while (counter < finalCounter) {
                                        requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                    }
                                }
                            }
                        } else if ("LOCKG".equals(commandCode) || "LOCKY".equals(commandCode)) {    // lockg or locky
                            // LOCKG and LOCKY position on the first row whose key is at least
                            // keyValue, ties broken by lowest row id. Only the key and row id are
                            // fetched, so the call returns the actual key and a new record id but
                            // no element data.
                            String query = "SELECT " + sqlKeyName + ", rowid FROM " + sqlTableName + " WHERE " + sqlKeyElement.where(">=", keyValue) + " ORDER BY " + sqlKeyName + ",rowid";
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            int resultCount = 0;
                            String actualKeyValue = null;
                            // The row id is cleared before the query so that a miss returns a
                            // blank record id.
                            rowid = null;
                            Statement sqlStatement = sqlConnection.createStatement();
                            sqlStatement.setMaxRows(1);
                            ResultSet resultSet = sqlStatement.executeQuery(query);
                            int columnNumber = 1;
                            if (resultSet.next()) {
                                commandStatus = CommandStatus.GOOD;
                                resultCount++;
                                actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                columnNumber += sqlKeyElement.getColumnCount();
                                rowid = resultSet.getString(columnNumber);
                                mapRowId(rowid);
                                resultSet.close();
                                sqlStatement.close();
                            }
                            // No row at or above the key gives NO_RECORD_FOUND.
                            if (resultCount <= 0) { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                            if (actualKeyValue == null) {
                            } else {    // Load requestArea with actual key value
                                // Same key write-back as in the other locate commands: the found
                                // key overwrites the request key from offset 76, so the caller
                                // sees the key actually reached.
                                int max = actualKeyValue.length();
                                int counter = 76;
                                int finalCounter = counter + max;
                                if (finalCounter > requestAreaByteArray.length) {
                                    finalCounter = requestAreaByteArray.length;
                                }
                                int actualKeyCounter = 0;
                                while (counter < finalCounter) {
                                    requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                }
                            }

                        } else if ("LOCKI".equals(commandCode)) { // locki

                            // LOCKI reads the first row with a key above keyValue. Its null row id
                            // test fails only when the request area could not be parsed, since an
                            // unknown record id is used as the row id itself.
                            int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                            // check rowid before proceeding
                            if (rowid == null) {
                                System.out.println("invalid recordid (" + recordId + ")/rowid(" + rowid + ") for redle");
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x39;
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else {
                                String query = "SELECT " + sqlKeyName + ",ROWID"
                                        + " FROM " + sqlTableName
                                        + " WHERE " + sqlKeyElement.where(">", keyValue)
                                        + " ORDER BY " + sqlKeyName;
                                System.out.println("Query is {" + query + "}");
                                int resultCount = 0;
                                if (sqlConnection != null) {
                                    Statement sqlStatement = sqlConnection.createStatement();
                                    sqlStatement.setMaxRows(1);
                                    ResultSet resultSet = sqlStatement.executeQuery(query);
                                    StringBuffer result = new StringBuffer();
                                    if (resultSet.next()) {
                                        requestAreaByteArray[13] = 32;
                                        requestAreaByteArray[14] = 32;
                                        commandStatus = CommandStatus.GOOD;
                                        resultCount++;
                                        int columnNumber = 1;
                                        for (int i = 1; i <= columnCount; i++) {
                                            Element element = (Element) elements.elementAt(i);
                                            String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                            result.append(columnValue);
                                            columnNumber += element.getColumnCount();
                                        }
                                        rowid = resultSet.getString(columnNumber);
                                        mapRowId(rowid);
                                        System.out.println("WorkArea result is:" + result);
                                    }
                                    if (resultCount <= 0) {
                                        requestAreaByteArray[13] = 0x31;
                                        requestAreaByteArray[14] = 0x34;
                                        commandStatus = CommandStatus.NO_RECORD_FOUND;
                                    }
                                    resultSet.close();
                                    sqlStatement.close();
                                } else {
                                    System.out.println("No valid SQL connection.");
                                    requestAreaByteArray[13] = 0x30;
                                    requestAreaByteArray[14] = 0x35;
                                }
                            }
                        } else if ("LOCKL".equals(commandCode)) {    // lockl
                            // LOCKL positions on the last row with key at most keyValue: the key
                            // columns and row id are sorted descending and only the first row is
                            // taken.
                            String descsqlKeyName = "";
                            descsqlKeyName = descending(sqlKeyName);

                            String query = "SELECT " + sqlKeyName + ", rowid FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("<=", keyValue) + " ORDER BY " + descsqlKeyName + ", rowid DESC";
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            int resultCount = 0;
                            String actualKeyValue = null;
                            rowid = null;
                            Statement sqlStatement = sqlConnection.createStatement();
                            sqlStatement.setMaxRows(1);
                            ResultSet resultSet = sqlStatement.executeQuery(query);
                            int columnNumber = 1;
                            if (resultSet.next()) {
                                commandStatus = CommandStatus.GOOD;
                                resultCount++;
                                actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                columnNumber += sqlKeyElement.getColumnCount();
                                rowid = resultSet.getString(columnNumber);
                                mapRowId(rowid);
                            }
                            resultSet.close();
                            sqlStatement.close();
                            if (resultCount <= 0) { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                            if (actualKeyValue == null) {
                            } else {    // Load requestArea with actual key value
                                int max = actualKeyValue.length();
                                int counter = 76;
                                int finalCounter = counter + max;
                                if (finalCounter > requestAreaByteArray.length) {
                                    finalCounter = requestAreaByteArray.length;
                                }
                                int actualKeyCounter = 0;
                                while (counter < finalCounter) {
                                    requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                }
                            }
                        } else if ("LOCKR".equals(commandCode)) {// lockr
                            
                            // LOCKR finds the first row whose key lies between keyValue and
                            // keyValueThrough, both bounds included, in key order. With no
                            // key-through value in the request area the upper bound is built from
                            // an empty key.
                            System.out.println("keyValue = " + keyValue);
                            System.out.println("keyValueThrough = " + keyValueThrough);
                            
                            System.out.println("In LOCKR, current recordId = " + recordId);
                            System.out.println("In LOCKR, current rowid = " + rowid);
                            
                            String query = "SELECT " + sqlKeyName + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where(">=", keyValue) + "AND "+sqlKeyElement.where("<=",keyValueThrough)+" ORDER BY " + sqlKeyName;
                            
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            int resultCount = 0;
                            String actualKeyValue = null;
                            rowid = null;
                            if (sqlConnection != null) {
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                int columnNumber = 1;
                                if (resultSet.next()) {
                                    requestAreaByteArray[13] = 32;
                                    requestAreaByteArray[14] = 32;
                                    commandStatus = CommandStatus.GOOD;
                                    resultCount++;
                                    actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                    columnNumber += sqlKeyElement.getColumnCount();
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                }
                                resultSet.close();
                                sqlStatement.close();
                                if (resultCount <= 0) {
                                    requestAreaByteArray[13] = 0x31;
                                    requestAreaByteArray[14] = 0x34;
                                    commandStatus = CommandStatus.NO_RECORD_FOUND;
                                }
                            } else {
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x35;
                            }
                            if (actualKeyValue == null) {
                            } else {    // Load requestArea with actual key value
                                int max = actualKeyValue.length();
                                int counter = 76;
                                int finalCounter = counter + max;
                                if (finalCounter > requestAreaByteArray.length) {
                                    finalCounter = requestAreaByteArray.length;
                                }
                                int actualKeyCounter = 0;
                                while (counter < finalCounter) {
                                    requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                }
                            }
                        } else if ("LOCKX".equals(commandCode)) {
                            // lock x
                            String query = "SELECT " + sqlKeyName + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("=", keyValue) + " ORDER BY " + sqlKeyName + ",rowid";
                            // LOCKX positions on the first row whose key equals keyValue, lowest
                            // row id first; the record id it returns is a valid starting point for
                            // LOCNE, which accepts LOCKX as its prior command.
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            int resultCount = 0;
                            String actualKeyValue = null;
                            rowid = null;
                            Statement sqlStatement = sqlConnection.createStatement();
                            sqlStatement.setMaxRows(1);
                            ResultSet resultSet = sqlStatement.executeQuery(query);
                            int columnNumber = 1;
                            if (resultSet.next()) {
                                commandStatus = CommandStatus.GOOD;
                                resultCount++;
                                actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                columnNumber += sqlKeyElement.getColumnCount();
                                rowid = resultSet.getString(columnNumber);
                                mapRowId(rowid);
                            }
                            resultSet.close();
                            sqlStatement.close();
                            if (resultCount <= 0) { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                            if (actualKeyValue == null) {
                            } else {    // Load requestArea with actual key value
                                int max = actualKeyValue.length();
                                int counter = 76;
                                int finalCounter = counter + max;
                                if (finalCounter > requestAreaByteArray.length) {
                                    finalCounter = requestAreaByteArray.length;
                                }
                                int actualKeyCounter = 0;
                                while (counter < finalCounter) {
                                    requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                }
                            }
                        } else if ("LOCNE".equals(commandCode)) {// locne
                            // LOCNE steps to the next row with the same key. It needs a locate or
                            // read as the prior command and a current row id, which becomes the
                            // lower bound of the search.
                            goodPriorCommandArray = new String[]{"LOCBR", "LOCKG", "LOCKL", "LOCKX", "LOCKY", "LOCNE", "", "", "REDBR", "REDKG", "REDKL", "REDKX", "REDKY", "REDLE", "REDNE", "REDNK", "REDNR", "REDNX", "RDUBR", "", "", "", "RDUKY", "RDULE", "RDUNE", "RDUNK", "RDUNR", "RDUNX"};
                            isValidPriorCommand = isStringInArray(priorCommandCode, goodPriorCommandArray);
                            if (!isValidPriorCommand) {
                                System.out.println("LOCNE: prerequisite command error priorCommandCode=" + priorCommandCode + ".");
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY LOCNE: rowid is null or spaces");
                                commandStatus = CommandStatus.BAD_ROWID;
                            } else {
                                // Rows sharing a key are visited in row id order: the condition
                                // keeps only row ids greater than the current one and the first is
                                // taken. Repeating LOCNE with each returned record id walks all
                                // duplicates until NO_RECORD_FOUND.
                                String query = "SELECT " + sqlKeyName + ",rowid FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("=", keyValue) + "AND ROWID>'" + escapeQuotes(rowid) + "' ORDER BY " + sqlKeyName + ", rowid";
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                int resultCount = 0;
                                String actualKeyValue = null;
                                rowid = null;
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                int columnNumber = 1;
                                if (resultSet.next()) {
                                    commandStatus = CommandStatus.GOOD;
                                    resultCount++;
                                    actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                    columnNumber += sqlKeyElement.getColumnCount();
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                } else { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                                resultSet.close();
                                sqlStatement.close();
                                if (actualKeyValue == null) {
                                } else {    // Load requestArea with actual key value
                                    int max = actualKeyValue.length();
                                    int counter = 76;
                                    int finalCounter = counter + max;
                                    if (finalCounter > requestAreaByteArray.length) {
                                        finalCounter = requestAreaByteArray.length;
                                    }
                                    int actualKeyCounter = 0;
                                    while (counter < finalCounter) {
                                        requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                    }
                                }
                            }

                        } else if ("".equals(commandCode)) {
                            goodPriorCommandArray = new String[]{"LOCBR", "LOCKG", "LOCKL", "LOCKX", "LOCKY", "", "", "REDBR", "REDKL", "REDKX", "REDKY", "REDLE", "REDNE", "REDNK", "REDNX", "RDUBR", "", "", "RDUKY", "RDULE", "RDUNE", "RDUNK", "RDUNX"};
                            isValidPriorCommand = isStringInArray(priorCommandCode, goodPriorCommandArray);
                            if (!isValidPriorCommand) {
                                System.out.println("LOCNE: prerequisite command error priorCommandCode=" + priorCommandCode + ".");
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY DELET: rowid is null or spaces");
                                commandStatus = CommandStatus.BAD_ROWID;
                            } else {
                                String query = "SELECT " + sqlKeyName + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where(">", keyValue) + " ORDER BY " + sqlKeyName + ", rowid";
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                int resultCount = 0;
                                String actualKeyValue = null;
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                int columnNumber = 1;
                                if (resultSet.next()) {
                                    commandStatus = CommandStatus.GOOD;
                                    resultCount++;
                                    actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                    columnNumber += sqlKeyElement.getColumnCount();
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                } else { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                                resultSet.close();
                                sqlStatement.close();
                                if (actualKeyValue == null) {
                                } else {    // Load requestArea with actual key value
                                    int max = actualKeyValue.length();
                                    int counter = 76;
                                    int finalCounter = counter + max;
                                    if (finalCounter > requestAreaByteArray.length) {
                                        finalCounter = requestAreaByteArray.length;
                                    }
                                    int actualKeyCounter = 0;
                                    while (counter < finalCounter) {
                                        requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                    }
                                }
                            }

                        } else if ("".equals(commandCode)) {
                            int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                            String columns = columnBuilder.toString();
                            if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY LOCNR: rowid is null or spaces");
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x39;
                                rowid = null;
                            } else {
                                System.out.println("keyValue = " + keyValue);
                                System.out.println("keyValueThrough = " + keyValueThrough);
                            
                            System.out.println("In LOCNR, current recordId = " + recordId);
                            System.out.println("In LOCNR, current rowid = " + rowid);
                            
                            String query = "SELECT " + columns + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where(">=", keyValue) + " AND "+sqlKeyElement.where("<=",keyValueThrough)+"AND ROWID>'"+escapeQuotes(rowid)+"' ORDER BY "+sqlKeyName;
                                
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                rowid = null;
                                int resultCount = 0;
                                if (sqlConnection != null) {
                                    Statement sqlStatement = sqlConnection.createStatement();
                                    sqlStatement.setMaxRows(1);
                                    ResultSet resultSet = sqlStatement.executeQuery(query);
                                    StringBuffer result = new StringBuffer();
                                    if (resultSet.next()) {
                                        requestAreaByteArray[13] = 32;
                                        requestAreaByteArray[14] = 32;
                                        resultCount++;
                                        int columnNumber = 1;
                                        for (int i = 1; i <= columnCount; i++) {
                                            Element element = (Element) elements.elementAt(i);
                                            String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                            result.append(columnValue);
                                            columnNumber += element.getColumnCount();
                                        }
                                        rowid = resultSet.getString(columnNumber);
                                        mapRowId(rowid);
                                    }
                                    if (resultCount <= 0) {
                                        requestAreaByteArray[13] = 0x31;
                                        requestAreaByteArray[14] = 0x34;
                                    }
                                    if ((value.length >= 3) && (value[2] != null)) {
                                        ((IDatatype) value[2]).fromText(result.toString());
                                    }
                                    resultSet.close();
                                    sqlStatement.close();
                                } else {
                                    requestAreaByteArray[13] = 0x30;
                                    requestAreaByteArray[14] = 0x35;
                                }
                            }

                        } else if ("".equals(commandCode)) {
                            goodPriorCommandArray = new String[]{"LOCBR", "LOCKG", "LOCKL", "LOCKX", "LOCKY", "LOCNE", "", "", "REDBR", "REDKG", "REDKL", "REDKX", "REDKY", "REDLE", "REDNE", "REDNK", "REDNR", "REDNX", "RDUBR", "", "", "", "RDUKY", "RDULE", "RDUNE", "RDUNK", "RDUNR", "RDUNX"};
                            isValidPriorCommand = isStringInArray(priorCommandCode, goodPriorCommandArray);
                            if (!isValidPriorCommand) {
                                System.out.println("LOCNX: prerequisite command error priorCommandCode=" + priorCommandCode + ".");
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY DELET: rowid is null or spaces");
                                commandStatus = CommandStatus.BAD_ROWID;
                            } else {
                                String query = "SELECT " + sqlKeyName + ", rowid FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("=", keyValue) + "AND ROWID>'" + escapeQuotes(rowid) + "" + sqlKeyElement.where(">", keyValue) + "ORDER BY " + sqlKeyName + ", rowid";
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                int resultCount = 0;
                                String actualKeyValue = null;
                                rowid = null;
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                int columnNumber = 1;
                                if (resultSet.next()) {
                                    commandStatus = CommandStatus.GOOD;
                                    resultCount++;
                                    actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                    columnNumber += sqlKeyElement.getColumnCount();
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                }
                                resultSet.close();
                                sqlStatement.close();
                                if (resultCount <= 0) { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                                if (actualKeyValue == null) {
                                } else {    // Load requestArea with actual key value
                                    int max = actualKeyValue.length();
                                    int counter = 76;
                                    int finalCounter = counter + max;
                                    if (finalCounter > requestAreaByteArray.length) {
                                        finalCounter = requestAreaByteArray.length;
                                    }
                                    int actualKeyCounter = 0;
                                    while (counter < finalCounter) {
                                        requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                    }
                                }
                            }
                        } else if ("LOGIT".equals(commandCode)) {    // no database action
                        } else if ("LOGLB".equals(commandCode)) {    // no database action
                        } else if ("".equals(commandCode)) {    // no database action
                        } else {
                            commandStatus = CommandStatus.BAD_COMMAND;
                        }
                        break;
                    case 'R':
                        // REDBR and RDUBR position on the first row with key at least keyValue and
                        // return its actual key and record id; RDUBR's 'U' adds FOR UPDATE.
                        if ("REDBR".equals(commandCode) || "RDUBR".equals(commandCode)) {    // redbr or rdubr
                            System.out.println("key value is {" + keyValue + "}");
                            String query = "SELECT " + sqlKeyName + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where(">=", keyValue) + " ORDER BY " + sqlKeyName;
                                                                
                            // FOR UPDATE makes the database lock the selected rows until the
                            // transaction ends, which COMIT or RELES bring about when auto-commit
                            // is off.
                            if (isForUpdate) {
                                query = query + " FOR UPDATE";
                            }
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            int resultCount = 0;
                            String actualKeyValue = null;
                            rowid = null;
                            if (sqlConnection != null) {
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                int columnNumber = 1;
                                if (resultSet.next()) {
                                    requestAreaByteArray[13] = 32;
                                    requestAreaByteArray[14] = 32;
                                    commandStatus = CommandStatus.GOOD;
                                    resultCount++;
                                    actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                    columnNumber += sqlKeyElement.getColumnCount();
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                }
                                resultSet.close();
                                sqlStatement.close();

                                System.out.println("resultSet=" + resultSet);
                                if (resultCount <= 0) {
                                    requestAreaByteArray[13] = 0x31;
                                    requestAreaByteArray[14] = 0x34;
                                    commandStatus = CommandStatus.NO_RECORD_FOUND;
                                }
                            } else {
                                System.out.println("No valid SQL connection.");
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x35;
                            }
                            if (actualKeyValue == null) {
                            } else {    // Load requestArea with actual key value
                                int max = actualKeyValue.length();
                                int counter = 76;
                                int finalCounter = counter + max;
                                if (finalCounter > requestAreaByteArray.length) {
                                    finalCounter = requestAreaByteArray.length;
                                }
                                int actualKeyCounter = 0;
                                while (counter < finalCounter) {
                                    requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                }
                            }
                        } else if ("REDKG".equals(commandCode) || "".equals(commandCode)) {    // redkg
                            // REDKG returns element data for the last row at or below keyValue,
                            // read in descending key and row id order. It requires a non-blank
                            // record id from an earlier call before running.
                            int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                            String columns = columnBuilder.toString();
                            if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY REDBR: rowid is null or spaces");
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x39;
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                                rowid = null;
                            } else {
                                String descsqlKeyName = "";
                                descsqlKeyName = descending(sqlKeyName);

                                String query = "SELECT " + columns + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("<=", keyValue) + " ORDER BY " + descsqlKeyName + ", ROWID DESC";
                                if (isForUpdate) {
                                    query = query + " FOR UPDATE";
                                }
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                int resultCount = 0;
                                rowid = null;
                                if (sqlConnection != null) {
                                    Statement sqlStatement = sqlConnection.createStatement();
                                    // Up to two rows are fetched but only the first is consumed.
                                    sqlStatement.setMaxRows(2);
                                    ResultSet resultSet = sqlStatement.executeQuery(query);
                                    StringBuffer result = new StringBuffer();
                                    if (resultSet.next()) {
                                        requestAreaByteArray[13] = 32;
                                        requestAreaByteArray[14] = 32;
                                        commandStatus = CommandStatus.GOOD;
                                        resultCount++;
                                        int columnNumber = 1;
                                        for (int i = 1; i <= columnCount; i++) {
                                            Element element = (Element) elements.elementAt(i);
                                            String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                            result.append(columnValue);
                                            columnNumber += element.getColumnCount();
                                        }
                                        rowid = resultSet.getString(columnNumber);
                                        mapRowId(rowid);
                                    }
                                    if (resultCount <= 0) {
                                        requestAreaByteArray[13] = 0x31;
                                        requestAreaByteArray[14] = 0x34;
                                        commandStatus = CommandStatus.NO_RECORD_FOUND;
                                    }
                                    // The element data of the first row goes to the work area;
                                    // with no row it receives an empty string.
                                    if ((value.length >= 3) && (value[2] != null)) {
                                        ((IDatatype) value[2]).fromText(result.toString());
                                    }
                                    resultSet.close();
                                    sqlStatement.close();

                                    // A second query over the same range reads only the key
                                    // columns and row id, and its first row id becomes the current
                                    // row; this command does not copy the actual key back into the
                                    // request area.
                                    query = "SELECT " + sqlKeyName + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("<=", keyValue) + " ORDER BY " + descsqlKeyName + ", ROWID DESC";
                                    System.out.println("Query is {" + query + "}");
                                    queryString = query;
                                    resultCount = 0;
                                    if (sqlConnection != null) {
                                        sqlStatement = sqlConnection.createStatement();
                                        sqlStatement.setMaxRows(2);
                                        resultSet = sqlStatement.executeQuery(query);
                                        int columnNumber = 1;
                                        if (resultSet.next()) {
                                            requestAreaByteArray[13] = 32;
                                            requestAreaByteArray[14] = 32;
                                            commandStatus = CommandStatus.GOOD;
                                            resultCount++;
                                            // Only the column number is moved past the key
                                            // columns; the key itself is not read from this
                                            // result.
                                            columnNumber += sqlKeyElement.getColumnCount();
                                            rowid = resultSet.getString(columnNumber);
                                            mapRowId(rowid);
                                        }
                                        resultSet.close();
                                        sqlStatement.close();

                                        if (resultCount <= 0) {
                                            requestAreaByteArray[13] = 0x31;
                                            requestAreaByteArray[14] = 0x34;
                                            commandStatus = CommandStatus.NO_RECORD_FOUND;
                                        }
                                    }

                                } else {
                                    System.out.println("No valid SQL connection.");
                                    requestAreaByteArray[13] = 0x30;
                                    requestAreaByteArray[14] = 0x35;
                                }
                            }

                        } else if ("REDKL".equals(commandCode) || "".equals(commandCode)) {    // redkl
                            // REDKL takes the first row of a DESC ordering over rows with key at
                            // most keyValue. It returns the actual key and record id, not element
                            // data; RDUKL-style update reads add FOR UPDATE through the 'U' test.
                            String query = "SELECT " + sqlKeyName + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("<=", keyValue) + " ORDER BY " + sqlKeyName + " DESC";
                            if (isForUpdate) {
                                query = query + " FOR UPDATE";
                            }
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            int resultCount = 0;
                            String actualKeyValue = null;
                            rowid = null;
                            if (sqlConnection != null) {
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                int columnNumber = 1;
                                if (resultSet.next()) {
                                    requestAreaByteArray[13] = 32;
                                    requestAreaByteArray[14] = 32;
                                    commandStatus = CommandStatus.GOOD;
                                    resultCount++;
                                    actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                    columnNumber += sqlKeyElement.getColumnCount();
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                }
                                resultSet.close();
                                sqlStatement.close();
                                if (resultCount <= 0) {
                                    requestAreaByteArray[13] = 0x31;
                                    requestAreaByteArray[14] = 0x34;
                                    commandStatus = CommandStatus.NO_RECORD_FOUND;
                                }
                            } else {
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x35;
                            }
                            if (actualKeyValue == null) {
                            } else {    // Load requestArea with actual key value
                                int max = actualKeyValue.length();
                                int counter = 76;
                                int finalCounter = counter + max;
                                if (finalCounter > requestAreaByteArray.length) {
                                    finalCounter = requestAreaByteArray.length;
                                }
                                int actualKeyCounter = 0;
                                while (counter < finalCounter) {
                                    requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                }
                            }
                        } else if ("REDKR".equals(commandCode) || "".equals(commandCode)) {    // redkr
                          
                            requestAreaByteArray[13] = 0x31;
                            requestAreaByteArray[14] = 0x34;
                            
                            
                            System.out.println("keyValue = " + keyValue);
                            System.out.println("keyValueThrough = " + keyValueThrough);
                            System.out.println("In REDKR, current recordId = " + recordId);
                             System.out.println("In REDKR, current rowid = " + rowid);
                            
                            // REDKR reads the first row whose key lies in the inclusive range
                            // keyValue to keyValueThrough, in key order, and returns its actual
                            // key and record id.
                            String query = "SELECT " + sqlKeyName + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where(">=", keyValue) + "AND "+sqlKeyElement.where("<=", keyValueThrough)+" ORDER BY "+ sqlKeyName ;
                            
                            if (isForUpdate) {
                                query = query + " FOR UPDATE";
                            }
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            int resultCount = 0;
                            String actualKeyValue = null;
                            rowid = null;
                            if (sqlConnection != null) {
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                int columnNumber = 1;
                                if (resultSet.next()) {
                                    requestAreaByteArray[13] = 32;
                                    requestAreaByteArray[14] = 32;
                                    commandStatus = CommandStatus.GOOD;
                                    resultCount++;
                                    actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, 1);
                                    columnNumber += sqlKeyElement.getColumnCount();
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                }
                                resultSet.close();
                                sqlStatement.close();
                                
                                if (resultCount <= 0) {
                                    requestAreaByteArray[13] = 0x31;
                                    requestAreaByteArray[14] = 0x34;
                                    commandStatus = CommandStatus.NO_RECORD_FOUND;
                                }
                            } else {
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x35;
                            }
                            if (actualKeyValue == null) {
                            } else {    // Load requestArea with actual key value
                                int max = actualKeyValue.length();
                                int counter = 76;
                                int finalCounter = counter + max;
                                if (finalCounter > requestAreaByteArray.length) {
                                    finalCounter = requestAreaByteArray.length;
                                }
                                int actualKeyCounter = 0;
                                while (counter < finalCounter) {
                                    requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                }
                            }
                        } else if ("REDKX".equals(commandCode) || "".equals(commandCode) || "REDKY".equals(commandCode) || "RDUKY".equals(commandCode)) {    // redkx, redky or rduky
                            // REDKX, REDKY and RDUKY read the element data of the first row whose
                            // key equals keyValue, lowest row id first; RDUKY's 'U' adds FOR
                            // UPDATE.
                            int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                            String columns = columnBuilder.toString();
                            String query = "SELECT " + columns + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("=", keyValue) + " ORDER BY " + sqlKeyName + ",rowid";
                            if (isForUpdate) {
                                query = query + " FOR UPDATE";
                            }
                            System.out.println("Query is {" + query + "}");
                            queryString = query;
                            rowid = null;
                            Statement sqlStatement = sqlConnection.createStatement();
                            sqlStatement.setMaxRows(1);
                            ResultSet resultSet = sqlStatement.executeQuery(query);
                            StringBuffer result = new StringBuffer();
                            if (resultSet.next()) {
                                commandStatus = CommandStatus.GOOD;
                                int columnNumber = 1;
                                for (int i = 1; i <= columnCount; i++) {
                                    Element element = (Element) elements.elementAt(i);
                                    String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                    result.append(columnValue);
                                    columnNumber += element.getColumnCount();
                                }
                                rowid = resultSet.getString(columnNumber);
                                mapRowId(rowid);
                                // The element data is narrowed char by char to bytes, keeping the
                                // low 8 bits, so binary and packed values built by stringToCa
                                // reach the work area as raw bytes rather than as text.
                                byte resultbyte[] = new byte[result.length()];
                                for (int i = 0; i < result.length(); i++) {
                                    resultbyte[i] = (byte) result.charAt(i);
                                }
                                if ((value.length >= 3) && (value[2] != null)) {
                                    ((IDatatype) value[2]).fromByteArray(resultbyte);
                                }
                            } else { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                            resultSet.close();
                            sqlStatement.close();
                        } else if ("REDLE".equals(commandCode) || "RDULE".equals(commandCode) || "REDID".equals(commandCode) || "RDUID".equals(commandCode)) {    // redle, rdule, redid or rduid
                            // REDLE, RDULE, REDID and RDUID re-read the current row by row id and
                            // accept only a locate command as the prior one, so these reads follow
                            // positioning rather than another read.
                            goodPriorCommandArray = new String[]{"LOCBR", "LOCKG", "LOCKL", "LOCKR", "LOCKX", "LOCKY", "LOCNE", "", ""};
                            isValidPriorCommand = isStringInArray(priorCommandCode, goodPriorCommandArray);
                            if (!isValidPriorCommand) {
                                System.out.println("REDLE,RDULE,REDID,RDUID: prerequisite command error priorCommandCode=" + priorCommandCode + ".");
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY REDLE,RDULE,REDID,RDUID: rowid is null or spaces");
                                commandStatus = CommandStatus.BAD_ROWID;
                            } else {
                                int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                                String columns = columnBuilder.toString();
                                // The row id alone selects the row, so the key fields are ignored;
                                // the work area receives that row's element data as raw bytes, or
                                // zero bytes when the row is gone.
                                String query = "SELECT " + columns + ",ROWID FROM " + sqlTableName + " WHERE ROWID='" + escapeQuotes(rowid) + "'";
                                if (isForUpdate) {
                                    query = query + " FOR UPDATE";
                                }
                                System.out.println("Query is {" + query + "}");

                                queryString = query;
                                rowid = null;
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                StringBuffer result = new StringBuffer();
                                if (resultSet.next()) {
                                    commandStatus = CommandStatus.GOOD;
                                    int columnNumber = 1;
                                    for (int i = 1; i <= columnCount; i++) {
                                        Element element = (Element) elements.elementAt(i);
                                        String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                        result.append(columnValue);
                                        columnNumber += element.getColumnCount();
                                    }
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                } else { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                                byte resultbyte[] = new byte[result.length()];
                                for (int i = 0; i < result.length(); i++) {
                                    resultbyte[i] = (byte) result.charAt(i);
                                }
                                if ((value.length >= 3) && (value[2] != null)) {
                                    ((IDatatype) value[2]).fromByteArray(resultbyte);
                                }
                                resultSet.close();
                                sqlStatement.close();
                            }
                        } else if ("REDNE".equals(commandCode) || "RDUNE".equals(commandCode)) {    // redne or rdune

                            // REDNE and RDUNE read the next row with the same key after the
                            // current row id, accepting any locate or read as the prior command.
                            goodPriorCommandArray = new String[]{"LOCBR", "LOCKG", "LOCKL", "LOCKR", "LOCKX", "LOCKY", "LOCNE", "", "", "", "REDBR", "REDKG", "REDKL", "REDKR", "REDKX", "REDKY", "REDLE", "REDNE", "REDNK", "REDNR", "REDNX", "RDUBR", "", "", "", "", "RDUKY", "RDULE", "RDUNE", "RDUNK", "RDUNR", "RDUNX"};
                            isValidPriorCommand = isStringInArray(priorCommandCode, goodPriorCommandArray);
                            if (!isValidPriorCommand) {
                                System.out.println("REDNE,RDUNE: prerequisite command error priorCommandCode=" + priorCommandCode + ".");
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY REDNE,RDUNE: rowid is null or spaces");
                                commandStatus = CommandStatus.BAD_ROWID;
                            } else {
                                int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                                String columns = columnBuilder.toString();
                                // Same duplicate walk as LOCNE, but selecting the element columns
                                // so the work area receives the next duplicate's data.
                                String query = "SELECT " + columns + ",rowid FROM " + sqlTableName
                                        + " WHERE " + sqlKeyElement.where("=", keyValue) + "AND ROWID>'" + escapeQuotes(rowid) + "' ORDER BY " + sqlKeyName + ", rowid";
                                if (isForUpdate) {
                                    query = query + " FOR UPDATE";
                                }
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                int resultCount = 0;
                                rowid = null;
                                Statement sqlStatement = sqlConnection.createStatement();
                                // No row limit is set here; only the first row of the result is
                                // read.
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                StringBuffer result = new StringBuffer();
                                if (resultSet.next()) {
                                    commandStatus = CommandStatus.GOOD;
                                    resultCount++;
                                    int columnNumber = 1;
                                    for (int i = 1; i <= columnCount; i++) {
                                        Element element = (Element) elements.elementAt(i);
                                        String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                        result.append(columnValue);
                                        columnNumber += element.getColumnCount();
                                    }
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                    resultSet.close();
                                    sqlStatement.close();
                                }
                                if ((value.length >= 3) && (value[2] != null)) {
                                    ((IDatatype) value[2]).fromText(result.toString());
                                }
                                resultSet.close();
                                sqlStatement.close();
                                if (resultCount <= 0) { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                            }
                        } else if ("REDNK".equals(commandCode) || "RDUNK".equals(commandCode)) {    // rednk or rdunk
                            // REDNK and RDUNK read forward from keyValue: rows with a key strictly
                            // above it whose row id is also above the current one, in key order.
                            int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                            System.out.println("Within REDNK, recordId = " + recordId);
                            System.out.println("Within REDNK, rowid = " + rowid);
                            if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY REDNK or RDUNK: rowid is null or spaces");
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x39;
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                                rowid = null;
                            } else {
                               String query = "SELECT " + sqlKeyName + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where(">", keyValue) + " AND ROWID>'"+escapeQuotes(rowid)+"'  ORDER BY " + sqlKeyName;        
                                if (isForUpdate) {
                                    query = query + " FOR UPDATE";
                                }
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                int resultCount = 0;
                                rowid = null;
                                if (sqlConnection != null) {
                                    Statement sqlStatement = sqlConnection.createStatement();
                                    sqlStatement.setMaxRows(1);
                                    ResultSet resultSet = sqlStatement.executeQuery(query);
                                    StringBuffer result = new StringBuffer();
                                    if (resultSet.next()) {
                                        requestAreaByteArray[13] = 32;
                                        requestAreaByteArray[14] = 32;
                                        commandStatus = CommandStatus.GOOD;
                                        resultCount++;
                                        int columnNumber = 1;
                                        for (int i = 1; i <= columnCount; i++) {
                                            Element element = (Element) elements.elementAt(i);
                                            String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                            result.append(columnValue);
                                            columnNumber += element.getColumnCount();
                                        }
                                        rowid = resultSet.getString(columnNumber);
                                        mapRowId(rowid);
                                    }
                                    if (resultCount <= 0) {
                                        requestAreaByteArray[13] = 0x31;
                                        requestAreaByteArray[14] = 0x34;
                                        commandStatus = CommandStatus.NO_RECORD_FOUND;
                                    }
                                    if ((value.length >= 3) && (value[2] != null)) {
                                        ((IDatatype) value[2]).fromText(result.toString());
                                    }
                                    resultSet.close();
                                    sqlStatement.close();

                                } else {
                                    requestAreaByteArray[13] = 0x30;
                                    requestAreaByteArray[14] = 0x35;
                                }
                            }
                        } else if ("REDNR".equals(commandCode) || "RDUNR".equals(commandCode)) {    // rednr or rdunr
                            // REDNR and RDUNR read the next row with key equal to keyValue and row
                            // id above the current one, returning its element data; only a null
                            // row id is rejected here.
                            int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                            String columns = columnBuilder.toString();
                            System.out.println("Within REDNE, recordId = " + recordId);
                            System.out.println("Within REDNE, rowid = " + rowid);
                            if (rowid == null) {
                                requestAreaByteArray[13] = 0x30;
                                requestAreaByteArray[14] = 0x39;
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else {
                                String query = "SELECT " + columns + ",ROWID FROM " + sqlTableName + " WHERE " + sqlKeyElement.where("=", keyValue) + " AND ROWID>'" + escapeQuotes(rowid) + "'  ORDER BY " + sqlKeyName;
                                if (isForUpdate) {
                                    query = query + " FOR UPDATE";
                                }
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                int resultCount = 0;
                                rowid = null;
                                if (sqlConnection != null) {
                                    Statement sqlStatement = sqlConnection.createStatement();
                                    sqlStatement.setMaxRows(1);
                                    ResultSet resultSet = sqlStatement.executeQuery(query);
                                    StringBuffer result = new StringBuffer();
                                    if (resultSet.next()) {
                                        requestAreaByteArray[13] = 32;
                                        requestAreaByteArray[14] = 32;
                                        commandStatus = CommandStatus.GOOD;
                                        resultCount++;
                                        int columnNumber = 1;
                                        for (int i = 1; i <= columnCount; i++) {
                                            Element element = (Element) elements.elementAt(i);
                                            String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                            result.append(columnValue);
                                            columnNumber += element.getColumnCount();
                                        }
                                        rowid = resultSet.getString(columnNumber);
                                        mapRowId(rowid);
                                    }
                                
                                    if (resultCount <= 0) {
                                        requestAreaByteArray[13] = 0x31;
                                        requestAreaByteArray[14] = 0x34;
                                        commandStatus = CommandStatus.NO_RECORD_FOUND;
                                    }
                                    if ((value.length >= 3) && (value[2] != null)) {
                                        ((IDatatype) value[2]).fromText(result.toString());
                                    }
                                    resultSet.close();
                                    sqlStatement.close();

                                } else {
                                    requestAreaByteArray[13] = 0x30;
                                    requestAreaByteArray[14] = 0x35;
                                }
                            }

                        } else if ("REDNX".equals(commandCode) || "RDUNX".equals(commandCode)) {    // rednx or rdunx
                            // REDNX and RDUNX accept the same prior commands as REDNE and also
                            // need a non-blank current row id.
                            goodPriorCommandArray = new String[]{"LOCBR", "LOCKG", "LOCKL", "LOCKR", "LOCKX", "LOCKY", "LOCNE", "", "", "", "REDBR", "REDKG", "REDKL", "REDKR", "REDKX", "REDKY", "REDLE", "REDNE", "REDNK", "REDNR", "REDNX", "RDUBR", "", "", "", "", "RDUKY", "RDULE", "RDUNE", "RDUNK", "RDUNR", "RDUNX"};
                            isValidPriorCommand = isStringInArray(priorCommandCode, goodPriorCommandArray);
                            if (!isValidPriorCommand) {
                                System.out.println("REDNX,RDUNX: prerequisite command error priorCommandCode=" + priorCommandCode + ".");
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY REDNx,RDUNX: rowid is null or spaces");
                                commandStatus = CommandStatus.BAD_ROWID;
                            } else {
                                int columnCount = determineElements(elements, elementListByteArray, tableName, columnBuilder);
                                String columns = columnBuilder.toString();
                                String query = "SELECT " + columns + ",rowid," + sqlKeyName + " FROM " + sqlTableName
                                        + " WHERE " + sqlKeyElement.where("=", keyValue)
                                        + "AND ROWID>'" + escapeQuotes(rowid) + ""
                                        + sqlKeyElement.where(">", keyValue)
                                        + "ORDER BY " + sqlKeyName + ",rowid";
                                if (isForUpdate) {
                                    query = query + " FOR UPDATE";
                                }
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                String actualKeyValue = null;
                                rowid = null;
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                ResultSet resultSet = sqlStatement.executeQuery(query);
                                StringBuffer result = new StringBuffer();
                                if (resultSet.next()) {
                                    commandStatus = CommandStatus.GOOD;
                                    int columnNumber = 1;
                                    for (int i = 1; i <= columnCount; i++) {
                                        Element element = (Element) elements.elementAt(i);
                                        String columnValue = element.resultSetToCa(resultSet, columnNumber);
                                        result.append(columnValue);
                                        columnNumber += element.getColumnCount();
                                    }
                                    rowid = resultSet.getString(columnNumber);
                                    mapRowId(rowid);
                                    // The select lists the element columns, then rowid, then the
                                    // key columns, so the actual key begins one column after the
                                    // row id.
                                    actualKeyValue = sqlKeyElement.resultSetToCa(resultSet, columnNumber + 1);
                                    columnNumber += sqlKeyElement.getColumnCount();
                                } else { commandStatus = CommandStatus.NO_RECORD_FOUND; }
                                resultSet.close();
                                sqlStatement.close();
                                if (actualKeyValue == null) {
                                } else {    // Load requestArea with actual key value
                                    int max = actualKeyValue.length();
                                    int counter = 76;
                                    int finalCounter = counter + max;
                                    if (finalCounter > requestAreaByteArray.length) {
                                        finalCounter = requestAreaByteArray.length;
                                    }
                                    int actualKeyCounter = 0;
                                    while (counter < finalCounter) {
                                        requestAreaByteArray[counter++] = (byte) actualKeyValue.charAt(actualKeyCounter++);
                                    }
                                }
                                // The element data goes to the work area after the actual key has
                                // been copied into the request area.
                                if ((value.length >= 3) && (value[2] != null)) {
                                    ((IDatatype) value[2]).fromText(result.toString());
                                }


                            }
                        } else if ("RELES".equals(commandCode) || "RELFL".equals(commandCode)) {
                            // RELES and RELFL end the transaction like COMIT, which also releases
                            // FOR UPDATE locks, and report GOOD; the record id passed in is
                            // returned unchanged.
                            if (!sqlConnection.getAutoCommit()) {
                                sqlConnection.commit();
                            }
                            commandStatus = CommandStatus.GOOD;
                        } else {
                            commandStatus = CommandStatus.BAD_COMMAND;
                        } // end redbr
                        break;
                    case 'U':
                        if ("UPDAT".equals(commandCode)) {    // updat
                            // UPDAT must follow a successful read-for-update or selection command,
                            // the same list DELET uses, and needs a non-blank current row id.
                            goodPriorCommandArray = new String[]{"RDUBR", "RDUID", "", "", "", "", "RDUKY", "RDULE", "RDUNE", "RDUNK", "RDUNR", "RDUNX", "GETIT", "GETPS", "SELFR", "SELNR", "SELSM"};
                            isValidPriorCommand = isStringInArray(priorCommandCode, goodPriorCommandArray);
                            if (!isValidPriorCommand) {
                                System.out.println("UPDAT: prerequisite command error; priorCommandCode=" + priorCommandCode + ".");
                                commandStatus = CommandStatus.BAD_PRIOR_COMMAND;
                            } else if (rowid == null || "".equals(rowid.trim())) {
                                System.out.println("DBNTRY UPDAT: rowid is null or spaces");
                                commandStatus = CommandStatus.BAD_ROWID;
                            } else {
                                // Each element takes its slice of the work area in list order.
                                // With elements of lengths 6 and 3 and work area "ABCDEFXYZ", the
                                // first element's SET entries use "ABCDEF", then the text is cut
                                // by 6 so the second element sees "XYZ" at its offsets.
                                for (int i = 0; i < elementsArray.size(); i++) {
                                    if (i != 0) {
                                        updateValue = updateValue + ",";
                                    }
                                    String oneElement = elementsArray.get(i);
                                    Element sqlElement = new Element(tableName, oneElement);
                                    updateValue = updateValue + sqlElement.updateValues("=", elementsValueString);
                                    // TotalLength adds the configured lengths of the element's
                                    // components, fillers excluded, and the loop uses it to skip
                                    // past this element's data.
                                    int totalLength = sqlElement.TotalLength("=", elementsValueString);
                                    // The remaining work area text is cut after each element; if
                                    // an element's total length exceeds what remains, substring
                                    // throws and the generic catch only logs it.
                                    elementsValueString = elementsValueString.toString().substring(totalLength);
                                }
                                // The row is identified only by its row id; the SET list joins
                                // each element's column='value' pairs with commas.
                                String query = "UPDATE " + sqlTableName + " SET " + updateValue + " WHERE ROWID = '" + escapeQuotes(rowid) + "'";
                                System.out.println("Query is {" + query + "}");
                                queryString = query;
                                Statement sqlStatement = sqlConnection.createStatement();
                                sqlStatement.setMaxRows(1);
                                int resultCount = 0;
                                resultCount = sqlStatement.executeUpdate(query);
                                sqlStatement.close();
                                // One updated row gives GOOD, with an immediate commit when
                                // COMMIT_UPDAT is "TRUE"; zero rows gives NO_RECORD_FOUND.
                                if (resultCount > 0) {
                                    commandStatus = CommandStatus.GOOD;
                                    System.out.println("updat: COMMIT_UPDAT=" + tables.get("COMMIT_UPDAT"));
                                    if ("TRUE".equals(tables.get("COMMIT_UPDAT"))) {
                                        sqlConnection.commit();
                                    }
                                }
                                if (resultCount == 0) {
                                    commandStatus = CommandStatus.NO_RECORD_FOUND;
                                }
                            }

                        } else {
                            commandStatus = CommandStatus.BAD_COMMAND;
                        }
                        break;
                    default:
                        commandStatus = CommandStatus.BAD_COMMAND;
                        break;
                }
            } catch (SQLException sqlEx) {
                // An SQL failure in any branch lands here with SQL_ERROR, which the final block
                // leaves alone, so the caller receives the status bytes written below, or the ones
                // already in the field.
                commandStatus = CommandStatus.SQL_ERROR;
                int errCode = sqlEx.getErrorCode();
                System.out.println("SQLException occured in DBNTRY: Error Code=" + errCode + ".");
                // Vendor codes 1, 34 and 904 map straight to the status pairs '10', '02' and '22';
                // any other code keeps the bytes already in the field and is logged with the user
                // block, command, query, SQL state and stack trace.
                if (errCode == 1) {
                    requestAreaByteArray[13] = 0x31;
                    requestAreaByteArray[14] = 0x30;
                } else if (errCode == 34) {
                    requestAreaByteArray[13] = 0x30;
                    requestAreaByteArray[14] = 0x32;
                } else if (errCode == 904) {
                    requestAreaByteArray[13] = 0x32;
                    requestAreaByteArray[14] = 0x32;
                } else {
                    System.out.println("\nDBNTRY generated exception: userInformationBlock=[" + userInformationBlock + "]");
                    System.out.println("SQLException occured in DBNTRY: commandCode=" + commandCode + ".");
                    System.out.println("queryString is {" + queryString + "}");
                    System.out.println("SQLException occured in DBNTRY: Error Code=" + errCode + ".");
                    System.out.println("SQLState=" + sqlEx.getSQLState() + ".");
                    System.out.println("Message=" + sqlEx.getMessage() + ".");
                    sqlEx.printStackTrace(System.out);
                }

            } catch (Exception e) {
                // Any other exception, such as the RuntimeException caToString throws for an
                // unsupported type, is only logged; commandStatus keeps whatever the branch last
                // set, often TO_BE_DETERMINED, which becomes the internal error status.
                System.out.println("DBNTRY generated exception: userInformationBlock=[" + userInformationBlock + "]");
                e.printStackTrace(System.out);
            }
        }

        // Turns commandStatus into the two status bytes at offsets 13 and 14: GOOD writes two
        // spaces and the others write the two digits named in CommandStatus, e.g. NO_RECORD_FOUND
        // writes '1' and '4'. Bytes a branch wrote earlier are overwritten here unless the status
        // is SQL_ERROR.
        if (commandStatus == CommandStatus.GOOD) {
            requestAreaByteArray[13] = 0x20;
            requestAreaByteArray[14] = 0x20;
        } else if (commandStatus == CommandStatus.NO_RECORD_FOUND) {
            requestAreaByteArray[13] = 0x31;
            requestAreaByteArray[14] = 0x34;
        } else if (commandStatus == CommandStatus.NO_RECORD_ADDED) {
            requestAreaByteArray[13] = 0x31;
            requestAreaByteArray[14] = 0x30;
        } else if (commandStatus == CommandStatus.SQL_ERROR) {
        } else if (commandStatus == CommandStatus.BAD_PRIOR_COMMAND) {
            requestAreaByteArray[13] = 0x30;
            requestAreaByteArray[14] = 0x39;
        } else if (commandStatus == CommandStatus.BAD_ROWID) {
            requestAreaByteArray[13] = 0x30;
            requestAreaByteArray[14] = 0x34;
        } else if (commandStatus == CommandStatus.BAD_COMMAND) {
            requestAreaByteArray[13] = 0x30;
            requestAreaByteArray[14] = 0x31;
        } else if (commandStatus == CommandStatus.BAD_TABLE_NAME) {
            requestAreaByteArray[13] = 0x30;
            requestAreaByteArray[14] = 0x32;
        } else if (commandStatus == CommandStatus.BAD_KEY_NAME) {
            requestAreaByteArray[13] = 0x30;
            requestAreaByteArray[14] = 0x33;
        } else if (commandStatus == CommandStatus.NO_COUNT) {
            // NO_COUNT is set only by the count commands, when their count query returns no row.
            requestAreaByteArray[13] = 0x39;
            requestAreaByteArray[14] = 0x37;
        } else if (commandStatus == CommandStatus.NO_SQL_CONNECTION) {
            requestAreaByteArray[13] = 0x37;
            requestAreaByteArray[14] = 0x36;
        } else if (commandStatus == CommandStatus.TO_BE_DETERMINED) {
            // Reached when no branch set a status, as for a command that matched but took no
            // database action; reported with the same bytes as an unknown status.
            System.out.println("DBNTRY internal error: commandStatus is TO_BE_DETERMINED: " + commandStatus);
            requestAreaByteArray[13] = 0x31;
            requestAreaByteArray[14] = 0x33;
        } else {
            System.out.println("DBNTRY internal error: Must add another test for commandStatus=" + commandStatus);
            requestAreaByteArray[13] = 0x31;
            requestAreaByteArray[14] = 0x33;
        }

        // Only a successful command passes a row on to the next call; any failure blanks the
        // record id.
        if (commandStatus != CommandStatus.GOOD) {
            rowid = null;
        }
        // A known row id is swapped for its record id; an unmapped one, such as a record id passed
        // straight through by RELES, is written as it stands, and 18 spaces stand for no row.
        if (rowid == null) {
            rowid = "                  ";
        } else if (RECORDID.get(rowid) != null) {
            rowid = RECORDID.get(rowid);
        }
        // Exactly 18 characters are copied to offsets 18 to 35, each narrowed to a byte.
        for (int i = 0; i < RECORD_ID_SIZE; i++) {
            requestAreaByteArray[18 + i] = (byte) rowid.charAt(i);
        }

        // The prior command field records this command only when it succeeded, so a failed read
        // cannot be followed by an update, delete or next-record read that checks this field.
        if (commandStatus == CommandStatus.GOOD) {
            for (int i = 0; i < 5; i++) {
                requestAreaByteArray[55 + i] = (byte) commandCode.charAt(i);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                requestAreaByteArray[55 + i] = 0x20;
            } // spaces
        }

        // The edited request area, holding status, record id, prior command and any actual key,
        // goes back to the caller through the same parameter; a failure here is only logged.
        try {
            if ((value.length >= 2) && (value[1] != null)) {
                ((IDatatype) value[1]).fromByteArray(requestAreaByteArray);
            }
        } catch (Exception e) {
            System.out.println("***ABEND AT: if(value.length>=2 && value[1]!=null) ((IDatatype)value[1]).fromByteArray(requestArea)");
        }
        // Results travel only through the IDatatype parameters, so the return value is always
        // null.
        return null;
    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL literal.
     */
    private static String escapeQuotes(String str) {
        // Doubles each single quote, e.g. it's becomes it''s, so the value stays one literal
        // between quotes; null is passed through.
        if (str == null) {
            return null;
        }
        return str.replace("'", "''");
    }

    /**
     * Tells whether the text is a bare column name or column position usable in an ORDER BY clause.
     */
    private static boolean isPlainSqlName(String str) {
        // Accepts one or more ASCII letters, digits and underscores, so "2" and "KEY_1" pass while
        // "", "A B" and "A,B" fail.
        return str != null && str.matches("[A-Za-z0-9_]+");
    }

    /**
     * Exact, case-sensitive match; a null str gives false because equals(null) is false, while a
     * null array entry would throw.
     */
    private boolean isStringInArray(String str, String[] strArray) {
        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i].equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs a line with bytes outside printable ASCII shown as '^'. Java bytes are signed, so
     * values of 128 and above are negative and caught by the test for less than 32.
     */
    private void display(String str) {
        byte[] bytes = str.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] < 32) || (bytes[i] > 126)) {
                bytes[i] = (byte) '^';
            }
        }
        char[] chars = new char[bytes.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) bytes[i];
        }
        System.out.println(chars);
    }

    /**
     * Appends DESC to each comma-separated column for reverse ordering: "K1,K2,K3" becomes "K1
     * DESC, K2 DESC, K3 DESC" and "K1" becomes "K1 DESC". The loop stops at a comma in position 0,
     * so such a comma stays inside the last part.
     */
    public static String descending(String sqlKeyName) {
        String resultString = "";

        while (sqlKeyName.indexOf(",") > 0) {
            resultString += sqlKeyName.substring(0, sqlKeyName.indexOf(","));
            resultString += " DESC, ";
            sqlKeyName = sqlKeyName.substring(sqlKeyName.indexOf(",") + 1);
        }

        resultString += sqlKeyName;
        resultString += " DESC";

        return resultString;
    }

    /**
     * A CA element mapped to one or more SQL columns with their types, lengths and offsets.
     */
    static class Element {

        /**
         * Number of SQL columns this element maps to; add raises it once per component, and
         * callers step result set column numbers by it.
         */
        private int columnCount;
        /**
         * Security byte from the element list entry, stored by determineElements and returned by
         * getSecurity.
         */
        private char security;
        /**
         * Parallel vectors indexed by component number from 0: SQL column name, configured length
         * (-1 when unset), type letter and offset within the element's data.
         */
        private Vector<String> name = new Vector<String>();
        private Vector<Integer> length = new Vector<Integer>();
        private Vector<Character> type = new Vector<Character>();
        private Vector<Integer> offset = new Vector<Integer>();
        /**
         * Comma-separated column names, used in SELECT lists and ORDER BY clauses.
         */
        private String columns;

        /**
         * create a column
         *
         * @return the offset following the column
         */
        private int add(int componentOffset, String sqlColumnName, String caTableName, String caElementName) {
            // Registers one component and returns the offset where the next begins. Type and
            // length come from "table.element.type" and ".length", where the element part may
            // already carry ".component". A missing or blank type gives 'C'; a missing length
            // gives -1, which leaves the offset unchanged so the next component starts at the same
            // place. A non-numeric length throws NumberFormatException.
            columnCount++;
            name.addElement(sqlColumnName);
            String elementType = (String) tables.get(caTableName + "." + caElementName + ".type");
            char elementTypeChar = 'C';
            if (elementType == null || elementType.length() == 0) {
                elementTypeChar = 'C';
            } else {
                elementType = elementType.trim();
                if (elementType.length() > 0) {
                    // Only the first letter of the type counts, so a type value such as "Numeric"
                    // is stored as 'N'.
                    elementTypeChar = elementType.charAt(0);
                } else { elementTypeChar = 'C'; }
            }
            type.addElement(new Character(elementTypeChar));

            String elementLength = (String) tables.get(caTableName + "." + caElementName + ".length");
            int elementLengthInteger = 0;
            if (elementLength == null) {
                elementLengthInteger = -1;
            } else {
                elementLengthInteger = Integer.parseInt(elementLength.trim());
            }
            length.addElement(new Integer(elementLengthInteger));

            offset.addElement(new Integer(componentOffset));
            if (elementLengthInteger > 0) { componentOffset += elementLengthInteger; }
            return componentOffset;
        }

        /**
         * The getters take a 0-based component index into the parallel vectors; an index at or
         * above columnCount throws.
         */
        public int getLength(int component) {
            return length.elementAt(component).intValue();
        }

        public String getName(int component) {
            return name.elementAt(component);
        }

        public int getOffset(int component) {
            return offset.elementAt(component).intValue();
        }

        public char getType(int component) {
            return type.elementAt(component).charValue();
        }

        public char getSecurity() {
            return security;
        }

        public void setSecurity(char security) {
            this.security = security;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public String getColumns() {
            return columns;
        }

        /**
         * Joins the columns with the SQL || operator for use as a single value: "K1,K2" becomes
         * "K1||K2". Each comma is replaced in place and the scan continues over the inserted text.
         */
        public String concatColumns() {
            StringBuffer concat = new StringBuffer(columns);

            for (int i = 0; i < concat.length(); i++) {
                if (concat.charAt(i) == ',') { concat.replace(i, i + 1, "||"); }
            }

            return concat.toString();
        }

        @Override
        public String toString() {
            return columns;
        }

        /**
         * Builds one element's data from consecutive result columns starting at columnNumber. Each
         * value is converted by its component's type and length, using the column's scale from the
         * metadata, then placed at its offset with space fill: with components at offset 0 (length
         * 6) and offset 10, the second value is preceded by 4 spaces.
         */
        public String resultSetToCa(ResultSet resultSet, int columnNumber) throws SQLException {
            StringBuffer result = new StringBuffer();
            
            for (int i = 0; i < columnCount; i++) {
                String sqlColumnValue = resultSet.getString(columnNumber);
                ResultSetMetaData resultSetMD = resultSet.getMetaData();
                // The scale only matters for type N in stringToCa; other types ignore it.
                int scale = resultSetMD.getScale(columnNumber);
                String columnValue = stringToCa(sqlColumnValue, getType(i), getLength(i), scale);
                columnNumber++;
                int componentOffset = getOffset(i);
                // Pads with spaces up to the component's offset; if earlier output already passed
                // the offset, nothing is removed and the value is simply appended.
                for (int deficit = componentOffset - result.length(); deficit > 0; deficit--) { result.append(' '); }
                result.append(columnValue);
            }
            return result.toString();
        }

        /**
         * Builds column, comparison and quoted value terms joined by " , " from a data area, each
         * component cut at its offset and padded or cut to its length; an offset past the end of
         * the data yields a LIKE '%' term instead.
         */
        public String updateElements(String comparison, String updateArea) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < columnCount; i++) {
                if (i != 0) { result.append(" , "); }
                int offset = getOffset(i);
                char typeOfComponent = getType(i);
                int length = getLength(i);
                String name = getName(i);

                String componentValue = updateArea.toString();
                if (componentValue == null) {
                    componentValue = "";
                }

                if (offset > 0) {
                    if (offset >= componentValue.length()) {
                        componentValue = "";
                        result.append(name).append(" LIKE '%'");
                        continue;
                    } else { componentValue = componentValue.substring(offset); }
                }

                int componentValueLength = componentValue.length();
                if (length >= 0) {
                    if (length < componentValueLength) {
                        componentValue = componentValue.substring(0, length);
                    } else if (length > componentValueLength) {
                        int deficit = length - componentValueLength;
                        char[] buffer = new char[deficit];
                        if (typeOfComponent == 'C') {
                            for (int j = 0; j < deficit; j++) {
                                buffer[j] = ' ';
                            }
                        } // else default is zeros...
                        componentValue = componentValue + new String(buffer);
                    }
                }

                String sqlValue = caToString(componentValue, typeOfComponent);
                result.append(name).append(comparison).append('\'');
                result.append(sqlValue);
                result.append('\'');
            }
            return result.toString();
        }

        /**
         * Returns the component column names joined by " , ", in component order.
         */
        public String insertColumns(String comparison, String updateArea) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < columnCount; i++) {
                if (i != 0) { result.append(" , "); }
                int offset = getOffset(i);
                char typeOfComponent = getType(i);
                int length = getLength(i);
                String name = getName(i);

                String componentValue = updateArea.toString();
                if (componentValue == null) {
                    componentValue = "";
                }

                if (offset > 0) {
                    if (offset >= componentValue.length()) {
                        componentValue = "";
                        result.append(name).append(" LIKE '%'");
                        continue;
                    } else { componentValue = componentValue.substring(offset); }
                }

                int componentValueLength = componentValue.length();
                if (length >= 0) {
                    if (length < componentValueLength) {
                        componentValue = componentValue.substring(0, length);
                    } else if (length > componentValueLength) {
                        int deficit = length - componentValueLength;
                        char[] buffer = new char[deficit];
                        if (typeOfComponent == 'C') {
                            for (int j = 0; j < deficit; j++) {
                                buffer[j] = ' ';
                            }
                        } // else default is zeros...
                        componentValue = componentValue + new String(buffer);
                    }
                }

                result.append(name);
            }
            return result.toString();
        }

        /**
         * Returns the component values, each cut from the data area at its offset, fitted to its
         * length, converted with caToString and quoted, joined by " , ".
         */
        public String insertColumnsValue(String comparison, String updateArea) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < columnCount; i++) {
                if (i != 0) { result.append(" , "); }
                int offset = getOffset(i);
                char typeOfComponent = getType(i);
                int length = getLength(i);
                String name = getName(i);

                String componentValue = updateArea.toString();
                if (componentValue == null) {
                    componentValue = "";
                }

                if (offset > 0) {
                    if (offset >= componentValue.length()) {
                        componentValue = "";
                        result.append(name).append(" LIKE '%'");
                        continue;
                    } else { componentValue = componentValue.substring(offset); }
                }

                int componentValueLength = componentValue.length();
                if (length >= 0) {
                    if (length < componentValueLength) {
                        componentValue = componentValue.substring(0, length);
                    } else if (length > componentValueLength) {
                        int deficit = length - componentValueLength;
                        char[] buffer = new char[deficit];
                        if (typeOfComponent == 'C') {
                            for (int j = 0; j < deficit; j++) {
                                buffer[j] = ' ';
                            }
                        } // else default is zeros...
                        componentValue = componentValue + new String(buffer);
                    }
                }
                String sqlValue = caToString(componentValue, typeOfComponent);

                result.append('\'');
                result.append(sqlValue);
                result.append('\'');
            }
            return result.toString();
        }

        /**
         * Builds WHERE text comparing the key columns with a key value in the caller's layout.
         * Each component is cut from caKeyValue at its offset, cut or padded to its length,
         * converted and quote-doubled. With key columns K1 (length 3) and K2 at offset 3,
         * where("=", "ABCXYZ") gives K1='ABC' AND K2='XYZ'.
         */
        public String where(String comparison, String caKeyValue) {
            StringBuffer result = new StringBuffer();
            String[] nameArray = new String[columnCount];
            String[] sqlValueArray = new String[columnCount];

            for (int i = 0; i < columnCount; i++) {
                if (i != 0) { result.append(" AND "); }
                int offset = getOffset(i);
                char typeOfComponent = getType(i);
                int length = getLength(i);
                String name = getName(i);

                // A null key, such as keyValueThrough from a short request area, is treated as
                // empty, so each component becomes padding only.
                String componentValue = caKeyValue;
                if (componentValue == null) {
                    componentValue = "";
                }
                //An offset beyond the passed value is a programming error in the calling code;
                //matching anything keeps from causing jdbc error
                if (offset > 0) {
                    if (offset >= componentValue.length()) {
                        System.out.println("*** BAD OFFSET>LENGTH: " + name + ", offset=" + offset + ", type=" + typeOfComponent + ", length=" + length + ", passed.length=" + componentValue.length());
                        componentValue = "";
                        result.append(name).append(" LIKE '%'");
                        continue;
                    } else { componentValue = componentValue.substring(offset); }
                } else if (offset < 0) {
                    //This is a programming error in the calling code when the "offset" is less than 0
                    System.out.println("*** BAD OFFSET<0: " + name + ", offset=" + offset + ", type=" + typeOfComponent + ", length=" + length + ", passed.length=" + componentValue.length());
                }

                int componentValueLength = componentValue.length();
                // A negative, unset length skips fitting, so the whole rest of the key from the
                // component's offset is compared.
                if (length >= 0) {
                    if (length < componentValueLength) {
                        componentValue = componentValue.substring(0, length);
                    } else if (length > componentValueLength) {
                        int deficit = length - componentValueLength;
                        char[] buffer = new char[deficit];
                        if (typeOfComponent == 'C') {
                            for (int j = 0; j < deficit; j++) {
                                buffer[j] = ' ';
                            }
                        } // else default is zeros...
                        componentValue = componentValue + new String(buffer);
                    }
                }

                // Quotes are doubled after conversion so a key containing ' stays one literal.
                String sqlValue = caToString(componentValue, typeOfComponent);
                String newresultString = "";
                if (sqlValue.indexOf("'") >= 0) {
                    for (int j = 0; j < sqlValue.length(); j++) {
                        if (sqlValue.charAt(j) == '\'') {
                            newresultString += "''";
                        } else { newresultString += sqlValue.charAt(j); }
                    }
                    sqlValue = newresultString;
                }

                result.append(name);
                // In a multi-column key only the last component takes the given comparison;
                // earlier components are matched with '='.
                if (i == columnCount - 1) {
                    result.append(comparison);
                } else if (i < columnCount - 1) {
                    result.append("=");
                } else {
                    System.out.println("WHERE() logic bad: columnCount=" + columnCount + "" + i);
                }
                result.append('\'');
                result.append(sqlValue);
                result.append('\'');
                sqlValueArray[i] = sqlValue;
                nameArray[i] = name;
            }
            if ((columnCount > 1) && (("<".equals(comparison)) || (">".equals(comparison)) || ("<=".equals(comparison)) || (">=".equals(comparison)))) {
                String newComparison = "?";
                if ("<=".equals(comparison)) {
                    newComparison = "<";
                } else if (">=".equals(comparison)) {
                    newComparison = ">";
                } else { newComparison = comparison; }

                for (int i = columnCount - 2; i == 0; i++) {
                    result.append("");
                    for (int j = 0; j == i; j++) {
                        result.append(nameArray[j]);
                        if (j == i) {
                            result.append(newComparison);
                        } else if (j < i) {
                            result.append("=");
                        } else {
                            System.out.println("WHERE() logic bad: columnCount=" + columnCount + "" + i + "" + j);
                        }
                        result.append('\'');
                        result.append(sqlValueArray[i]);
                        result.append('\'');
                    }
                }
            }
            return result.toString();
        }

        /**
         * Builds the VALUES list for ADDIT: one quoted, converted value per component in order,
         * each taken at its offset and fitted to its length. A component whose offset lies beyond
         * the data gets '0' for binary type and a space otherwise.
         */
        private String insertValues(String comparison, String elementsValueStr) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < columnCount; i++) {
                int offset = getOffset(i);
                char typeOfComponent = getType(i);
                int length = getLength(i);
                String name = getName(i);

                String componentValue = elementsValueStr;
                if (componentValue == null) {
                    componentValue = "";
                }
                if (offset > 0) {
                    if (offset >= componentValue.length()) {
                        System.out.println("*** BAD OFFSET>LENGTH: " + name + ", offset=" + offset + ", type=" + typeOfComponent + ", length=" + length + ", passed.length=" + componentValue.length());
                        componentValue = "";
                        if (typeOfComponent == 'B') {
                            result.append(",'0'");
                        } else {
                            result.append(",' '");
                        }
                        continue;
                    } else { componentValue = componentValue.substring(offset); }
                } else if (offset < 0) {
                    //This is a programming error in the calling code when the "offset" is less than 0
                    System.out.println("*** BAD OFFSET<0: " + name + ", offset=" + offset + ", type=" + typeOfComponent + ", length=" + length + ", passed.length=" + componentValue.length());
                }

                int componentValueLength = componentValue.length();
                if (length >= 0) {
                    if (length < componentValueLength) {
                        componentValue = componentValue.substring(0, length);
                    } else if (length > componentValueLength) {
                        int deficit = length - componentValueLength;
                        char[] buffer = new char[deficit];
                        if (typeOfComponent == 'C') {
                            for (int j = 0; j < deficit; j++) {
                                buffer[j] = ' ';
                            }
                        } // else default is zeros...
                        componentValue = componentValue + new String(buffer);
                    }
                }
                // Every value, numeric ones included, is emitted as a quoted literal.
                String sqlValue = escapeQuotes(caToString(componentValue, typeOfComponent));
                if (i != 0) { result.append(","); }

                result.append('\'');
                result.append(sqlValue);
                result.append("'");
            }
            return result.toString();
        }

        /**
         * Builds the SET entries column='value' for one element, joined by ", ", cutting each
         * component from caKeyValue at its offset and fitting it to its length; totalLength sums
         * the same lengths TotalLength returns, which call uses to move to the next element's
         * data.
         */
        public String updateValues(String comparison, String caKeyValue) {
            StringBuffer result = new StringBuffer();
            int totalLength = 0;

            for (int i = 0; i < columnCount; i++) {
                if (i != 0) { result.append(", "); }
                int offset = getOffset(i);
                char typeOfComponent = getType(i);
                int length = getLength(i);
                String name = getName(i);
                totalLength += length;

                String componentValue = caKeyValue;
                if (componentValue == null) {
                    componentValue = "";
                }
                if (offset > 0) {
                    if (offset >= componentValue.length()) {
                        System.out.println("*** BAD OFFSET>LENGTH: " + name + ", offset=" + offset + ", type=" + typeOfComponent + ", length=" + length + ", passed.length=" + componentValue.length());
                        componentValue = "";
                        if (typeOfComponent == 'B') {
                            result.append(",'0'");
                        } else {
                            result.append(",' '");
                        }
                        continue;
                    } else { componentValue = componentValue.substring(offset); }
                } else if (offset < 0) {
                    //This is a programming error in the calling code when the "offset" is less than 0
                    System.out.println("*** BAD OFFSET<0: " + name + ", offset=" + offset + ", type=" + typeOfComponent + ", length=" + length + ", passed.length=" + componentValue.length());
                }

                int componentValueLength = componentValue.length();
                if (length >= 0) {
                    if (length < componentValueLength) {
                        componentValue = componentValue.substring(0, length);
                    } else if (length > componentValueLength) {
                        int deficit = length - componentValueLength;
                        char[] buffer = new char[deficit];
                        if (typeOfComponent == 'C') {
                            for (int j = 0; j < deficit; j++) {
                                buffer[j] = ' ';
                            }
                        } // else default is zeros...
                        componentValue = componentValue + new String(buffer);
                    }
                }
                String sqlValue = caToString(componentValue, typeOfComponent);
                String newresultString = "";
                if (sqlValue.indexOf("'") >= 0) {
                    for (int j = 0; j < sqlValue.length(); j++) {
                        if (sqlValue.charAt(j) == '\'') {
                            newresultString += "''";
                        } else { newresultString += sqlValue.charAt(j); }
                    }
                    sqlValue = newresultString;
                }

                result.append(name).append(comparison).append('\'');
                result.append(sqlValue);
                result.append('\'');
            }
            caKeyValue = caKeyValue.substring(totalLength);
            return result.toString();
        }

        /**
         * Returns the sum of the element's configured component lengths: components of lengths 6
         * and 3 give 9, and a component with an unset length contributes -1.
         */
        public int TotalLength(String comparison, String caKeyValue) {
            StringBuffer result = new StringBuffer();
            int totalLength = 0;

            for (int i = 0; i < columnCount; i++) {
                if (i != 0) { result.append(", "); }
                int offset = getOffset(i);
                char typeOfComponent = getType(i);
                int length = getLength(i);
                String name = getName(i);
                totalLength += length;

                String componentValue = caKeyValue;
                if (componentValue == null) {
                    componentValue = "";
                }
                if (offset > 0) {
                    if (offset >= componentValue.length()) {
                        System.out.println("*** BAD OFFSET>LENGTH: " + name + ", offset=" + offset + ", type=" + typeOfComponent + ", length=" + length + ", passed.length=" + componentValue.length());
                        componentValue = "";
                        if (typeOfComponent == 'B') {
                            result.append(",'0'");
                        } else {
                            result.append(",' '");
                        }
                        continue;
                    } else { componentValue = componentValue.substring(offset); }
                } else if (offset < 0) {
                    //This is a programming error in the calling code when the "offset" is less than 0
                    System.out.println("*** BAD OFFSET<0: " + name + ", offset=" + offset + ", type=" + typeOfComponent + ", length=" + length + ", passed.length=" + componentValue.length());
                }

                int componentValueLength = componentValue.length();
                if (length >= 0) {
                    if (length < componentValueLength) {
                        componentValue = componentValue.substring(0, length);
                    } else if (length > componentValueLength) {
                        int deficit = length - componentValueLength;
                        char[] buffer = new char[deficit];
                        if (typeOfComponent == 'C') {
                            for (int j = 0; j < deficit; j++) {
                                buffer[j] = ' ';
                            }
                        } // else default is zeros...
                        componentValue = componentValue + new String(buffer);
                    }
                }
                String sqlValue = caToString(componentValue, typeOfComponent);
                result.append(name).append(comparison).append('\'');
                result.append(sqlValue);
                result.append('\'');
            }
            caKeyValue = caKeyValue.substring(totalLength);

            return totalLength;
        }

        /**
         * Resolves an element to SQL columns through "table.element" in the mappings, falling back
         * to the element name itself. A mapping starting with '&' lists components; anything else
         * is a single column at offset 0.
         */
        public Element(String caTableName, String caElementName) {
            String sqlColumnName = (String) tables.get(caTableName + "." + caElementName);
            if (sqlColumnName == null) {
                sqlColumnName = caElementName;
            }

            int componentOffset = 0;
            // Walking the '&' list, "&P1&(4)&P2" with P1 of length 6 gives P1 at offset 0, a
            // 4-position gap, and P2 at offset 10; columns becomes "P1,P2" and columnCount 2.
            if (sqlColumnName != null && sqlColumnName.length() > 0 && sqlColumnName.charAt(0) == '&') {
                // a mapping starting with '&' lists the element's components, each introduced by '&':
                //  "&(n)" is a filler of n positions
                //  other components may be renamed via <table>.<element>.<component>
                //  the resulting column names are joined with commas
                StringBuffer columnBuilder = new StringBuffer();
                int index = -1;
                int counter = 0;
                while ((index = sqlColumnName.indexOf('&', index + 1)) >= 0) {
                    String componentName = null;
                    try {
                        componentName = sqlColumnName.substring(index + 1);
                        int nextIndex = componentName.indexOf('&');
                        if (nextIndex >= 0) { componentName = componentName.substring(0, nextIndex); }
                        componentName = componentName.trim();
                    } catch (RuntimeException e) {
                    }
                    if (componentName != null) {
                        if (componentName.startsWith("(")) {
                            // filler

                            int right = componentName.indexOf(')');
                            if (right >= 0) { componentName = componentName.substring(0, right); }
                            componentName = componentName.substring(1).trim();
                            // The text between '(' and ')' must be an integer; otherwise
                            // NumberFormatException escapes the constructor.
                            int fillerSize = Integer.parseInt(componentName);
                            componentOffset += fillerSize;
                        } else {
                            if (componentName != null) {

                                // Each component may be renamed with "table.element.component",
                                // but type and length are still looked up under the component's
                                // own name.
                                String renameComponent = (String) tables.get(caTableName + "." + caElementName + "." + componentName);
                                if (renameComponent == null) {
                                    renameComponent = componentName;

                                }

                                // Hyphens become underscores in every column name, so "PART-NO" is
                                // queried as PART_NO.
                                if (renameComponent != null) { renameComponent = renameComponent.replace('-', '_'); }

                                if (counter > 0) { columnBuilder.append(','); }
                                counter++;

                                columnBuilder.append(renameComponent);


                                componentOffset = add(componentOffset, renameComponent, caTableName, caElementName + "." + componentName);
                            }
                        }
                    }
                }
                columns = columnBuilder.toString();
            } else {
                if (sqlColumnName != null) {
                    sqlColumnName = sqlColumnName.replace('-', '_');
                }
                componentOffset = add(componentOffset, sqlColumnName, caTableName, caElementName);
                columns = sqlColumnName;
            }
        }

    }

    /**
     * Internal outcomes of a call; only the block at the end of call turns them into status bytes,
     * so these numbers never reach the caller.
     */
    static class CommandStatus {
        static final int TO_BE_DETERMINED = 0;   //Unknown - internal error, status 13
        static final int GOOD = 100;                 //status spaces
        static final int BAD_COMMAND = 1;        //status 01
        static final int BAD_TABLE_NAME = 2;   //status 02
        static final int BAD_KEY_NAME = 3;    //status 03
        static final int BAD_ROWID = 4;           //status 04
        static final int NO_SQL_CONNECTION = 5;//status 76
        static final int BAD_PRIOR_COMMAND = 9;//status 09
        static final int NO_RECORD_ADDED = 10;//status 10
        static final int NO_RECORD_FOUND = 14;      //status 14
        static final int ELEMENT_NAME_NOT_FOUND = 22; //(not yet)
        static final int NO_COUNT = 97;    //status 97
        static final int SQL_ERROR = 98;         //(various)
    }

    /**
     * Convert CA character data of the given type to its SQL string form.
     */
    private static String caToString(String caValue, char type) {
        // Converts one component from the caller's layout to SQL text by type letter, in either
        // case: C is returned unchanged, B is read as a big-endian binary number, D and N are read
        // digit by digit with signed digit forms, and a listed unsupported letter or any unknown
        // letter throws.
        long value = 0;
        boolean negative = false;
        switch (type) {
            case '2':
            case '4':
            case '8':
            case 'E':
            case 'G':
            case 'H':
            case 'K':
            case 'L':
            case 'P':
            case 'S':
            case 'T':
            case 'V':
            case 'W':
            case 'Y':
            case 'Z':
            case 'e':
            case 'g':
            case 'h':
            case 'k':
            case 'l':
            case 'p':
            case 's':
            case 't':
            case 'v':
            case 'w':
            case 'y':
            case 'z':
                throw new RuntimeException("Unsupported CA type '" + type + "'");
            case 'C':
            case 'c':
                return caValue;
            case 'B':
            case 'b':
                for (int i = 0; i < caValue.length(); i++) {
                    value <<= 8;
                    value += (long) caValue.charAt(i);
                }
                return String.valueOf(value);
            case 'D':
            case 'd':
                for (int i = 0; i < caValue.length(); i++) {
                    switch (caValue.charAt(i)) {
                        case '0':
                            value *= 10;
                            break;
                        case '1':
                            value *= 10;
                            value += 1;
                            break;
                        case '2':
                            value *= 10;
                            value += 2;
                            break;
                        case '3':
                            value *= 10;
                            value += 3;
                            break;
                        case '4':
                            value *= 10;
                            value += 4;
                            break;
                        case '5':
                            value *= 10;
                            value += 5;
                            break;
                        case '6':
                            value *= 10;
                            value += 6;
                            break;
                        case '7':
                            value *= 10;
                            value += 7;
                            break;
                        case '8':
                            value *= 10;
                            value += 8;
                            break;
                        case '9':
                            value *= 10;
                            value += 9;
                            break;
                        case DBNTRY.EP0:
                            value *= 10;
                            break;
                        case DBNTRY.EP1:
                            value *= 10;
                            value += 1;
                            break;
                        case DBNTRY.EP2:
                            value *= 10;
                            value += 2;
                            break;
                        case DBNTRY.EP3:
                            value *= 10;
                            value += 3;
                            break;
                        case DBNTRY.EP4:
                            value *= 10;
                            value += 4;
                            break;
                        case DBNTRY.EP5:
                            value *= 10;
                            value += 5;
                            break;
                        case DBNTRY.EP6:
                            value *= 10;
                            value += 6;
                            break;
                        case DBNTRY.EP7:
                            value *= 10;
                            value += 7;
                            break;
                        case DBNTRY.EP8:
                            value *= 10;
                            value += 8;
                            break;
                        case DBNTRY.EP9:
                            value *= 10;
                            value += 9;
                            break;
                        case DBNTRY.EN0:
                            value *= 10;
                            negative = true;
                            break;
                        case DBNTRY.EN1:
                            value *= 10;
                            value += 1;
                            negative = true;
                            break;
                        case DBNTRY.EN2:
                            value *= 10;
                            value += 2;
                            negative = true;
                            break;
                        case DBNTRY.EN3:
                            value *= 10;
                            value += 3;
                            negative = true;
                            break;
                        case DBNTRY.EN4:
                            value *= 10;
                            value += 4;
                            negative = true;
                            break;
                        case DBNTRY.EN5:
                            value *= 10;
                            value += 5;
                            negative = true;
                            break;
                        case DBNTRY.EN6:
                            value *= 10;
                            value += 6;
                            negative = true;
                            break;
                        case DBNTRY.EN7:
                            value *= 10;
                            value += 7;
                            negative = true;
                            break;
                        case DBNTRY.EN8:
                            value *= 10;
                            value += 8;
                            negative = true;
                            break;
                        case DBNTRY.EN9:
                            value *= 10;
                            value += 9;
                            negative = true;
                            break;
                        case DBNTRY.EU0:
                            value *= 10;
                            break;
                        case DBNTRY.EU1:
                            value *= 10;
                            value += 1;
                            break;
                        case DBNTRY.EU2:
                            value *= 10;
                            value += 2;
                            break;
                        case DBNTRY.EU3:
                            value *= 10;
                            value += 3;
                            break;
                        case DBNTRY.EU4:
                            value *= 10;
                            value += 4;
                            break;
                        case DBNTRY.EU5:
                            value *= 10;
                            value += 5;
                            break;
                        case DBNTRY.EU6:
                            value *= 10;
                            value += 6;
                            break;
                        case DBNTRY.EU7:
                            value *= 10;
                            value += 7;
                            break;
                        case DBNTRY.EU8:
                            value *= 10;
                            value += 8;
                            break;
                        case DBNTRY.EU9:
                            value *= 10;
                            value += 9;
                            break;
                        case '\u00ff':
                            value *= 10;
                            value += 9;
                            break;
                        case 'p':
                            value *= 10;
                            negative = true;
                            break;
                        case 'q':
                            value *= 10;
                            value += 1;
                            negative = true;
                            break;
                        case 'r':
                            value *= 10;
                            value += 2;
                            negative = true;
                            break;
                        case 's':
                            value *= 10;
                            value += 3;
                            negative = true;
                            break;
                        case 't':
                            value *= 10;
                            value += 4;
                            negative = true;
                            break;
                        case 'u':
                            value *= 10;
                            value += 5;
                            negative = true;
                            break;
                        case 'v':
                            value *= 10;
                            value += 6;
                            negative = true;
                            break;
                        case 'w':
                            value *= 10;
                            value += 7;
                            negative = true;
                            break;
                        case 'x':
                            value *= 10;
                            value += 8;
                            negative = true;
                            break;
                        case 'y':
                            value *= 10;
                            value += 9;
                            negative = true;
                            break;
                    }
                }
                // For "12s", digits 1, 2 and 3 give 123 and 's' marks it negative, so "-123" is
                // returned; a sign character anywhere in the field negates the whole value.
                if (negative) {
                    return String.valueOf(-value);
                } else {
                    return String.valueOf(value);
                }
            case 'N':
            case 'n':
                // Same digit rules as type D, with the signed letters checked first; a field with
                // no digits converts to "0".
                for (int i = 0; i < caValue.length(); i++) {
                    switch (caValue.charAt(i)) {
                        case '0':
                            value *= 10;
                            break;
                        case '1':
                            value *= 10;
                            value += 1;
                            break;
                        case '2':
                            value *= 10;
                            value += 2;
                            break;
                        case '3':
                            value *= 10;
                            value += 3;
                            break;
                        case '4':
                            value *= 10;
                            value += 4;
                            break;
                        case '5':
                            value *= 10;
                            value += 5;
                            break;
                        case '6':
                            value *= 10;
                            value += 6;
                            break;
                        case '7':
                            value *= 10;
                            value += 7;
                            break;
                        case '8':
                            value *= 10;
                            value += 8;
                            break;
                        case '9':
                            value *= 10;
                            value += 9;
                            break;
                        case 'p':
                            value *= 10;
                            negative = true;
                            break;
                        case 'q':
                            value *= 10;
                            value += 1;
                            negative = true;
                            break;
                        case 'r':
                            value *= 10;
                            value += 2;
                            negative = true;
                            break;
                        case 's':
                            value *= 10;
                            value += 3;
                            negative = true;
                            break;
                        case 't':
                            value *= 10;
                            value += 4;
                            negative = true;
                            break;
                        case 'u':
                            value *= 10;
                            value += 5;
                            negative = true;
                            break;
                        case 'v':
                            value *= 10;
                            value += 6;
                            negative = true;
                            break;
                        case 'w':
                            value *= 10;
                            value += 7;
                            negative = true;
                            break;
                        case 'x':
                            value *= 10;
                            value += 8;
                            negative = true;
                            break;
                        case 'y':
                            value *= 10;
                            value += 9;
                            negative = true;
                            break;
                        case DBNTRY.EP0:
                            value *= 10;
                            break;
                        case DBNTRY.EP1:
                            value *= 10;
                            value += 1;
                            break;
                        case DBNTRY.EP2:
                            value *= 10;
                            value += 2;
                            break;
                        case DBNTRY.EP3:
                            value *= 10;
                            value += 3;
                            break;
                        case DBNTRY.EP4:
                            value *= 10;
                            value += 4;
                            break;
                        case DBNTRY.EP5:
                            value *= 10;
                            value += 5;
                            break;
                        case DBNTRY.EP6:
                            value *= 10;
                            value += 6;
                            break;
                        case DBNTRY.EP7:
                            value *= 10;
                            value += 7;
                            break;
                        case DBNTRY.EP8:
                            value *= 10;
                            value += 8;
                            break;
                        case DBNTRY.EP9:
                            value *= 10;
                            value += 9;
                            break;
                        case DBNTRY.EN0:
                            value *= 10;
                            negative = true;
                            break;
                        case DBNTRY.EN1:
                            value *= 10;
                            value += 1;
                            negative = true;
                            break;
                        case DBNTRY.EN2:
                            value *= 10;
                            value += 2;
                            negative = true;
                            break;
                        case DBNTRY.EN3:
                            value *= 10;
                            value += 3;
                            negative = true;
                            break;
                        case DBNTRY.EN4:
                            value *= 10;
                            value += 4;
                            negative = true;
                            break;
                        case DBNTRY.EN5:
                            value *= 10;
                            value += 5;
                            negative = true;
                            break;
                        case DBNTRY.EN6:
                            value *= 10;
                            value += 6;
                            negative = true;
                            break;
                        case DBNTRY.EN7:
                            value *= 10;
                            value += 7;
                            negative = true;
                            break;
                        case DBNTRY.EN8:
                            value *= 10;
                            value += 8;
                            negative = true;
                            break;
                        case DBNTRY.EN9:
                            value *= 10;
                            value += 9;
                            negative = true;
                            break;
                        case DBNTRY.EU0:
                            value *= 10;
                            break;
                        case DBNTRY.EU1:
                            value *= 10;
                            value += 1;
                            break;
                        case DBNTRY.EU2:
                            value *= 10;
                            value += 2;
                            break;
                        case DBNTRY.EU3:
                            value *= 10;
                            value += 3;
                            break;
                        case DBNTRY.EU4:
                            value *= 10;
                            value += 4;
                            break;
                        case DBNTRY.EU5:
                            value *= 10;
                            value += 5;
                            break;
                        case DBNTRY.EU6:
                            value *= 10;
                            value += 6;
                            break;
                        case DBNTRY.EU7:
                            value *= 10;
                            value += 7;
                            break;
                        case DBNTRY.EU8:
                            value *= 10;
                            value += 8;
                            break;
                        case DBNTRY.EU9:
                            value *= 10;
                            value += 9;
                            break;
                        case '\u00ff':
                            value *= 10;
                            value += 9;
                            break;
                    }
                }
                if (negative) {
                    return String.valueOf(-value);
                } else {
                    return String.valueOf(value);
                }
            default:
                // Any letter not listed, such as 'A', is rejected; call's generic catch only logs
                // the exception.
                throw new RuntimeException("Invalid CA type '" + type + "'");
        }
    }


    /**
     * Take a string and convert it to CA character data.
     *
     * @param sqlValue - string from an SQL select
     * @param type		- CA type from db properties
     * @param length	- CA length from db properties; the value's own length when not positive
     * @param scale - scale from the result set; handled for type 'N' only
     * @return CA character data
     */
    private static String stringToCa(String sqlValue, char type, int length, int scale) {
        // Converts an SQL result string to the caller's layout. A null column value becomes empty,
        // and a non-positive length takes the value's own length, so an unset -1 length keeps the
        // data as wide as the database returned it.
        if (sqlValue == null) {
            sqlValue = "";
        }

        if (length <= 0) {
            length = sqlValue.length();
        }

        long value = 0;

        boolean negative = false;
        switch (type) {
            case 'C':
            case 'c':
                // Character data is padded with spaces or cut to the length: "AB" with length 5
                // gives "AB   ", and "ABCDEF" with length 4 gives "ABCD".
                if (sqlValue.length() == length) {
                    return sqlValue;
                } else if (sqlValue.length() < length) {
                    char[] result = new char[length];
                    int sqlValueLength = sqlValue.length();
                    sqlValue.getChars(0, sqlValueLength, result, 0);
                    for (int i = sqlValueLength; i < length; i++) {
                        result[i] = ' ';
                    }
                    sqlValue = new String(result);
                } else { sqlValue = sqlValue.substring(0, length); }
                return sqlValue;
            case 'B':
            case 'b': {
                // Digits are read left to right, a '-' anywhere negates, and any other character
                // is skipped, so "12.5" is read as 125.
                for (int i = 0; i < sqlValue.length(); i++) {
                    switch (sqlValue.charAt(i)) {
                        case '-':
                            negative = true;
                            break;
                        case '0':
                            value *= 10;
                            break;
                        case '1':
                            value *= 10;
                            value += 1;
                            break;
                        case '2':
                            value *= 10;
                            value += 2;
                            break;
                        case '3':
                            value *= 10;
                            value += 3;
                            break;
                        case '4':
                            value *= 10;
                            value += 4;
                            break;
                        case '5':
                            value *= 10;
                            value += 5;
                            break;
                        case '6':
                            value *= 10;
                            value += 6;
                            break;
                        case '7':
                            value *= 10;
                            value += 7;
                            break;
                        case '8':
                            value *= 10;
                            value += 8;
                            break;
                        case '9':
                            value *= 10;
                            value += 9;
                            break;
                    }
                }
                if (negative) {
                    value = -value;
                }

                // The value is stored big-endian in length characters of 8 bits each: 300 with
                // length 4 gives 0, 0, 1, 44. A negative value keeps its two's complement bits, so
                // -1 with length 2 gives 255, 255, and bits beyond length characters are dropped.
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[length - i - 1] = (char) (value & 255L);
                    value >>= 8;
                }
                return new String(result);
            }
            case 'D':
            case 'd': {

                // Always yields 3 characters whatever the length: byte 0 holds hundreds * 16 +
                // tens, byte 1 ones * 16 + tenths, byte 2 the hundredths digit minus 64. For "123"
                // that gives 18, 48, 0; a digit that cannot be parsed is logged and leaves its
                // byte as set so far, and digits above hundreds are ignored.
                StringBuffer result = new StringBuffer(length);
                byte[] sqlbyte = new byte[3];
                int intTenths = 0;
                int intHundreths = 0;
                int intTens = 0;
                int intHundreds = 0;
                sqlbyte[0] = 0;
                sqlbyte[1] = 0;
                sqlbyte[2] = 0;

                if (sqlValue.indexOf('.') >= 0) {
                    try {
                        intTenths = Integer.parseInt(sqlValue.substring(sqlValue.indexOf('.') + 1, sqlValue.indexOf('.') + 2));
                        sqlbyte[1] = (byte) intTenths;
                    } catch (Exception e) {
                        System.out.println("Exception in Tenths: " + e);
                        System.out.println("Exception e=" + e.toString());
                    }
                    try {
                        intHundreths = Integer.parseInt(sqlValue.substring(sqlValue.indexOf('.') + 2, sqlValue.indexOf('.') + 3));
                        intHundreths -= 64;
                        sqlbyte[2] = (byte) intHundreths;
                    } catch (Exception e) {
                        System.out.println("Exception in Hundreths: " + e);
                        System.out.println("Exception e=" + e.toString());
                    }
                    sqlValue = sqlValue.substring(0, sqlValue.indexOf('.'));
                }

                try {
                    int intOnes = Integer.parseInt(sqlValue.substring(sqlValue.length() - 1));
                    intOnes *= 16;
                    sqlbyte[1] = (byte) (intOnes + intTenths);
                    sqlValue = sqlValue.substring(0, sqlValue.length() - 1);
                } catch (Exception e) {
                    System.out.println("Exception in ones: " + e);
                    System.out.println("Exception e=" + e.toString());
                }

                try {
                    intTens = Integer.parseInt(sqlValue.substring(sqlValue.length() - 1));
                    sqlbyte[0] = (byte) intTens;
                    sqlValue = sqlValue.substring(0, sqlValue.length() - 1);
                } catch (Exception e) {
                    System.out.println("Exception in Tens: " + e);
                    System.out.println("Exception e=" + e.toString());
                }

                try {
                    intHundreds = Integer.parseInt(sqlValue.substring(sqlValue.length() - 1)) * 16;
                    sqlbyte[0] = (byte) (intHundreds + intTens);
                } catch (Exception e) {
                    System.out.println("Exception in Hundreds: " + e);
                    System.out.println("Exception e=" + e.toString());
                }

                char[] resultchar = new char[sqlbyte.length];
                for (int i = 0; i < sqlbyte.length; i++) {
                    resultchar[i] = (char) sqlbyte[i];
                }

                for (int i = 0; i < resultchar.length; i++) {
                    result.append(resultchar[i]);
                }
                return result.toString();
            }
            case 'N':
            case 'n': {
                // Produces unsigned digits with the sign folded into the last digit. The value is
                // first padded to scale decimals, so "12.5" with scale 2 becomes "12.50" and "7"
                // becomes "700"; digits are then gathered right to left, skipping '.' and other
                // characters, and zero-filled on the left after the final reverse.
                StringBuffer result = new StringBuffer(length);
                int counter = 0;
                if (scale > 0) {
                    if (sqlValue.indexOf('.') == -1) {
                        for (int j = 0; j < scale; j++) { sqlValue = sqlValue.concat("0"); }
                    } else {
                        int dec = sqlValue.indexOf('.');
                        for (int j = 0; j < scale; j++) {
                            dec++;
                            try { sqlValue.charAt(dec); }
                            catch (Exception e) { sqlValue = sqlValue.concat("0"); }
                        }
                    }
                }


                for (int i = sqlValue.length() - 1; i >= 0; i--) {
                    switch (sqlValue.charAt(i)) {
                        case '-':
                            negative = true;
                            break;
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            result.append(sqlValue.charAt(i));
                            counter++;
                            break;
                    }
                }

                for (; counter < length; counter++) { result.append('0'); }
                // For a negative value the units digit becomes 'p' to 'y' for 0 to 9. Tracing
                // "-12.5" with scale 2 and length 6: reversed digits "0521", zero-filled to
                // "052100", '0' becomes 'p', and the reverse gives "00125p". More digits than
                // length are kept, not cut.
                if (negative && counter > 0) {
                    switch (result.charAt(0)) {
                        case '0':
                            result.setCharAt(0, 'p');
                            break;
                        case '1':
                            result.setCharAt(0, 'q');
                            break;
                        case '2':
                            result.setCharAt(0, 'r');
                            break;
                        case '3':
                            result.setCharAt(0, 's');
                            break;
                        case '4':
                            result.setCharAt(0, 't');
                            break;
                        case '5':
                            result.setCharAt(0, 'u');
                            break;
                        case '6':
                            result.setCharAt(0, 'v');
                            break;
                        case '7':
                            result.setCharAt(0, 'w');
                            break;
                        case '8':
                            result.setCharAt(0, 'x');
                            break;
                        case '9':
                            result.setCharAt(0, 'y');
                            break;
                    }
                }

                result.reverse();
                return result.toString();
            }
            case '2':
            case '4':
            case '8':
            case 'E':
            case 'G':
            case 'H':
            case 'K':
            case 'L':
            case 'P':
            case 'S':
            case 'T':
            case 'V':
            case 'W':
            case 'Y':
            case 'Z':
            case 'e':
            case 'g':
            case 'h':
            case 'k':
            case 'l':
            case 'p':
            case 's':
            case 't':
            case 'v':
            case 'w':
            case 'y':
            case 'z':
                // These letters are recognized types without a conversion; they throw, and call's
                // generic catch logs the exception.
                throw new RuntimeException("Unsupported CA type '" + type + "'");
            default:
                throw new RuntimeException("Invalid CA type '" + type + "'");
        }
    }
}
