/*
 * Gives every java.sql.ResultSet method a body that throws a new SQLException with reason text
 * "Unimplemented", SQLState "UNKN" and vendor code -20000, so a concrete result set can extend
 * this class and override only the members it supports. No state is kept: there are no fields and
 * no method calls another, so call order never matters and each call fails the same way on its
 * own. A method left without an override reaches its caller as this checked exception, never as a
 * default value such as 0 from a getter or false from a cursor move. Callers can tell this case
 * apart by checking getErrorCode() for -20000 together with getSQLState() for "UNKN".
 */
package com.welbenex.epli.runtime;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Declared abstract although it has no abstract methods, so it cannot be instantiated directly and
 * only a subclass object reaches these bodies. Because every interface method already has a body
 * here, a subclass compiles even if it overrides just one method, so a maintainer must check by
 * hand which methods a given subclass replaces.
 */
public abstract class AbstractResultSet implements ResultSet {
	/**
	 * Throws even for an iface the object plainly implements, such as ResultSet.class, so code
	 * that probes with isWrapperFor before calling unwrap gets the exception at the probe instead
	 * of a true or false answer.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * No cast to iface is tried; the throw is the only statement, so the call fails for any Class
	 * argument, null included.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * In the ResultSet contract row 1 is the first row, -1 the last, and 0 places the cursor
	 * before the first row; the argument is never read here, so all three values give the same
	 * exception.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Together with beforeFirst, first and last, this positioning call throws, so a caller wanting
	 * a second pass over the rows cannot rewind through these bodies.
	 */
	@Override
	public void afterLast() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void beforeFirst() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The row-editing calls, cancelRowUpdates, deleteRow, insertRow, updateRow and every updateXxx
	 * setter, all throw here, so a subclass that only reads rows still hands an exception to any
	 * attempt to change them unless it overrides that whole group.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Pairs with getWarnings further down; both throw, so a caller that clears and then reads
	 * warnings fails on the first of the two calls.
	 */
	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Because close throws, a try-with-resources block over an object using this body ends with
	 * this SQLException; if the block's own body has already thrown, this close failure is
	 * attached to that first exception as a suppressed one instead of replacing it.
	 */
	@Override
	public void close() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void deleteRow() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * No label-taking getter or updater here maps its label through findColumn: each String
	 * overload throws on its own without looking the label up, so overriding findColumn alone
	 * leaves all of them failing.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public boolean first() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Column getters come in pairs, one by 1-based column index and one by label, and the two
	 * overloads are independent bodies: overriding getArray(int) does not make getArray(String)
	 * work, and the same holds for every getter pair below.
	 */
	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Stream getters would hand the caller an InputStream or Reader tied to the current row; here
	 * no stream is ever created, so the caller has nothing to close after catching the exception.
	 */
	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The scale argument is never read, so a call with scale 2 fails exactly like one with a
	 * negative scale; no range check happens at this level.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * In the contract a primitive getter returns false or 0 for SQL NULL and leaves the difference
	 * to wasNull; this body throws before returning, so no such value ever reaches the caller.
	 */
	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * No array is allocated, so a caller cannot mistake a failed read for an empty byte[] of
	 * length 0.
	 */
	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The queries about the cursor itself, getConcurrency, getType, getHoldability,
	 * getFetchDirection and getFetchSize, all throw, so a caller cannot learn from this object
	 * whether it is scrollable or updatable except by calling a method and catching the exception.
	 */
	@Override
	public int getConcurrency() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Each date and time getter has a second form taking a Calendar; the pairs are separate
	 * bodies, so supporting one form does not supply the other.
	 */
	@Override
	public Date getDate(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The Calendar is neither read nor changed, so the caller's Calendar keeps its time zone and
	 * fields after the failure, and a null Calendar gives the same exception as a real one.
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public int getFetchSize() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}
	/**
	 * The index and label forms of getInt are separate bodies; a caller reading one column both
	 * ways, as getInt(1) and getInt("ID"), hits this exception twice unless both are overridden.
	 */
	@Override
	public int getInt(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Generic code that builds a column list from getMetaData, for instance by reading
	 * getColumnCount, fails at this call before it ever reaches a column getter.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The N-prefixed getters, getNCharacterStream, getNClob and getNString, throw like their plain
	 * counterparts; nothing routes them to getCharacterStream, getClob or getString, so overriding
	 * the plain form leaves the N form failing.
	 */
	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The four getObject variants stand alone: neither the Map form nor the Class form delegates
	 * to the plain getObject, so overriding getObject(int) does not serve getObject(int,
	 * String.class) or a call with a type map.
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The type map is not read, so an empty map, a filled one and null all give the same
	 * exception.
	 */
	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The contract returns 0 when there is no current row; here no row number is tracked or
	 * computed, so a caller cannot use getRow to count the rows read so far.
	 */
	@Override
	public int getRow() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * A caller cannot reach the producing Statement through this object, so code like
	 * rs.getStatement().close() fails at the first call, before close is reached.
	 */
	@Override
	public Statement getStatement() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * No conversion to text is attempted for any column type, so a numeric column holding 42 does
	 * not come back as "42"; the label form below behaves the same.
	 */
	@Override
	public String getString(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public int getType() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The contract returns null when no warnings exist; this body never returns at all, so a
	 * caller's null check after the call is never reached.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void insertRow() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The position tests isAfterLast, isBeforeFirst, isFirst and isLast throw instead of
	 * answering, so a caller cannot use them to detect an empty result: for zero rows the contract
	 * would give false from isBeforeFirst, but here the call never returns.
	 */
	@Override
	public boolean isAfterLast() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * isClosed throws rather than reporting true or false, so a guard such as if (!rs.isClosed())
	 * rs.close() fails at the test; close throws as well, so the guard would not get past it
	 * either way.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public boolean isFirst() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public boolean isLast() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public boolean last() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * moveToInsertRow, insertRow and moveToCurrentRow make up the insert-row sequence; all three
	 * throw, so the sequence fails at its first step and no insert row is ever entered.
	 */
	@Override
	public void moveToCurrentRow() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * A loop such as while (rs.next()) throws on its first test, before any row or column is
	 * touched, so plain iteration through a subclass depends on it overriding next along with the
	 * getters it reads.
	 */
	@Override
	public boolean next() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public boolean previous() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void refreshRow() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * previous and relative move the cursor backward or by an offset, for example relative(-2)
	 * from row 5 to row 3 in the contract; the offset is never read here, so zero, negative and
	 * large values all give the same exception.
	 */
	@Override
	public boolean relative(int rows) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * rowDeleted, rowInserted and rowUpdated throw instead of returning false, so a caller cannot
	 * read the absence of an answer as "no change" on the current row.
	 */
	@Override
	public boolean rowDeleted() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public boolean rowInserted() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Fetch hints are rejected rather than ignored: setFetchDirection and setFetchSize throw even
	 * for ResultSet.FETCH_FORWARD or a size of 0, which the contract treats as advice, so a caller
	 * that sets hints unconditionally fails before reading anything.
	 */
	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The updateXxx setters keep the index and label pairing of the getters and, like them, share
	 * no code; the value argument, null included, is never read, so nothing about the current row
	 * changes on any of these calls.
	 */
	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Stream updaters come in three forms per target: no length, an int length and a long length.
	 * The stream passed in is not read, closed or kept, so the caller still owns it after the
	 * exception and remains responsible for closing it.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * As with updateAsciiStream, the int-length and long-length forms are separate bodies; a
	 * length of 4096 passed as an int and as a long reaches two different methods, so supporting
	 * one does not cover the other.
	 */
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x,
			int length) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x,
			long length) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * updateBlob takes either a Blob or an InputStream with an optional long length; none of the
	 * six overloads reads its argument, so the Blob or stream handed in stays untouched and
	 * remains the caller's to free or close.
	 */
	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * The Reader argument is neither consumed nor closed here, so a caller that opened it keeps
	 * the duty to close it after catching the exception.
	 */
	@Override
	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader,
			int length) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Unlike their getters, updateDate, updateTime and updateTimestamp have no Calendar forms in
	 * the interface, so each exists only as an index and label pair.
	 */
	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNString(String columnLabel, String nString)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * updateNull is the route for writing SQL NULL into a primitive column, since updateInt and
	 * the like take primitives that cannot hold null; here that route throws as well.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * Nothing inspects the runtime type of x, so no conversion such as Integer to an integer
	 * column is chosen, and a null x fails exactly like a non-null one.
	 */
	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * In the contract scaleOrLength is a decimal scale for a BigDecimal value and a length for a
	 * stream or Reader value; it is not read here, so 0, 2 and -1 all give the same exception.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * updateRow would write the pending updateXxx values to the underlying row; since every
	 * updateXxx throws, nothing is ever pending when this is reached, and the call throws
	 * regardless.
	 */
	@Override
	public void updateRow() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

	/**
	 * wasNull answers for the most recent getter call on the same object, so supporting it needs
	 * per-object state set by each getter that returns; here no such state exists, and since every
	 * getter throws before returning there is never a last read for it to describe.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		throw new SQLException("Unimplemented", "UNKN",-20000);
	}

}
