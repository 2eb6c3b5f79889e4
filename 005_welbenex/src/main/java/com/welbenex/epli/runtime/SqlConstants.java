/*
 * Gives each SQL or host data type an int code and each supported database a name string, and
 * offers one static check that sorts type codes into those held as strings and all others; all
 * members are static.
 */
package com.welbenex.epli.runtime;

public class SqlConstants {
	/**
	 * Every code below is distinct, so comparing a code with == matches exactly one constant name.
	 */
	public static final int NCHAR = 256;
	public static final int NVARCHAR2 = 257;
	public static final int CLOB = 258;
	public static final int NCLOB = 259;
	public static final int BLOB = 260;
	public static final int BFILE = 261;
	public static final int DB2_VARCHAR2 = 262;
	public static final int BYTEA = 263;
	/**
	 * CHAR is the only negative code.
	 */
	public static final int CHAR = -1;
	public static final int CHARF = 96;
	public static final int CHARZ = 97;
	public static final int DATE = 12;
	public static final int DECIMAL = 7;
	public static final int DISPLAY = 91;
	public static final int DISPLAY_TRAILING = 152;
	public static final int FLOAT = 4;
	public static final int INTEGER = 3;
	public static final int LONG = 8;
	public static final int LONG_RAW = 24;
	public static final int LONG_VARCHAR = 94;
	public static final int LONG_VARRAW = 95;
	public static final int NUMBER = 2;
	public static final int OVERPUNCH_LEADING = 172;
	public static final int OVERPUNCH_TRAILING = 154;
	public static final int RAW = 23;
	public static final int ROWID = 11;
	public static final int STRING = 5;
	public static final int UNSIGNED = 68;
	public static final int UNSIGNED_DISPLAY = 153;
	public static final int VARCHAR = 9;
	public static final int VARCHAR2 = 1;
	public static final int VARNUM = 6;
	public static final int VARRAW = 15;
	/**
	 * The record and file codes take a block of their own, 384 to 388.
	 */
	public static final int TIME_RECORD = 384;
	public static final int DATE_RECORD = 385;
	public static final int TIMESTAMP_RECORD = 386;
	public static final int TIMESTAMP_OFFSET_RECORD = 387;
	public static final int BLOB_FILE = 388;

	/**
	 * These names are plain String constants with no link to the int codes above.
	 */
	public static final String POSTGRESQL = "PostgreSQL";
	public static final String ORACLE = "Oracle";
	
	// True for the SQL types whose values are held as character strings.
	static public boolean STOREDASSTRING(int sqlType) {
		// Only these nine codes give true: NVARCHAR2, CLOB, NCLOB and LONG_VARCHAR are not listed,
		// so STOREDASSTRING(257) returns false while STOREDASSTRING(256) returns true.
		if (sqlType == SqlConstants.CHAR ||
			sqlType == SqlConstants.NCHAR ||
			sqlType == SqlConstants.CHARF ||
			sqlType == SqlConstants.CHARZ ||
			sqlType == SqlConstants.DISPLAY ||
			sqlType == SqlConstants.DISPLAY_TRAILING ||
			sqlType == SqlConstants.VARCHAR ||
			sqlType == SqlConstants.VARCHAR2 ||
			sqlType == SqlConstants.STRING
		)
			return true;
		else
			return false;
	}
}
