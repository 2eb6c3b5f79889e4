package com.welbenex.epli.runtime;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Provides an in-memory result set that holds all rows
 * read from the supplied result set.
 *
 */
public class InMemoryResultSet extends AbstractResultSet {
	/**
	 * Becomes false on close() or once next() runs past the last row, and the row data is dropped
	 * then.
	 */
	boolean open; //if closed or there are no more rows open=false
	/**
	 * Zero-based index into data; -1 until the first next(), so getRow() reports 0 before it.
	 */
	int row; //current row
	int rows; //total rows
	int columns; //total columns
	/**
	 * Every row of the source is copied here in the constructor; null after close or exhaustion.
	 */
	ArrayList<Object[]> data;
	/**
	 * Gets one entry per column per row, so after 3 rows of 2 columns it holds 6 sizes.
	 */
	ArrayList<Integer> colSizes;
	ResultSetMetaData metaData;
	
	public InMemoryResultSet(ResultSet rs) throws SQLException {
		// Rows are copied eagerly, so the source must still be open; it is not closed here.
		if(rs.isClosed())
			throw new SQLException("ResultSet is not Open", "UNKN", -20000);
		this.metaData=rs.getMetaData();
		this.columns=this.metaData.getColumnCount();
		colSizes=new ArrayList<Integer>(this.columns);
		this.open=true;
		this.rows=0;
		data=new ArrayList<Object[]>();
		while(rs.next()) {
			Object[] tuple=new Object[this.columns];
			for(int i=0; i<this.columns; i++) {
				tuple[i]=rs.getObject(i+1);
				colSizes.add(rs.getMetaData().getColumnDisplaySize(i+1));//the columns here start at 1
			}
			data.add(tuple);
			this.rows++;
		}	
		// Leaves the cursor before the first row, as JDBC expects; a getter before next() closes
		// the set.
		this.row=-1;
	}
	
	//returns true if it successfullly moves to the next row
	//this is very biased to one direction
	@Override
	public boolean next()  throws SQLException {
		//for the last row it will still perform the next and then close
		if(this.row > this.rows)
			throw new SQLException("No Next Row", "UNKN", -20000);
		// The step past the last row returns false and also frees the data, so no getter works
		// afterwards.
		this.row++;
		//if last row
		if(this.row>=this.rows) {
			this.open=false;
			this.data=null;
		} 
		return this.open;
	}
	
	//reset the class
	//if already closed does nothing
	@Override
	public void close()  throws SQLException {
		this.data=null;
		this.open=false;
	}
	
	
	//retutns opposite of open
	@Override
	public boolean isClosed()  throws SQLException {
		return !this.open;
	}
	
	@Override
	public int getRow() throws SQLException {
		return this.row+1; //returns a 1 based row (ie, first row=1)
	}
	
	//colIdx starts at 1
	@Override
	public Object getObject(int columnIdx)  throws SQLException {
		if(!this.open)
			throw new SQLException("ResultSet is not Open", "UNKN", -20000);
		// Reading before the first next() closes the set as well as throwing.
		if(this.row < 0) {
			this.close();
			throw new SQLException("Must start with a next()", "UNKN", -20000);
		}
		// Only the upper bound is checked; an index of 0 or less fails inside the array access.
		if(columnIdx > this.columns)
			throw new SQLException("Not that many columns", "UNKN", -20000);	
		//zero based columns
		return this.data.get(row)[columnIdx-1];
	}
	
	//colIdx starts at 1
	@Override
	public String getString(int columnIdx)  throws SQLException {
		if(!this.open)
			throw new SQLException("ResultSet is not Open", "UNKN", -20000);
		if(this.row < 0) {
			this.close();
			throw new SQLException("Must start with a next()", "UNKN", -20000);
		}
		if(columnIdx > this.columns)
			throw new SQLException("Not that many columns", "UNKN", -20000);	
		//zero based columns
		Object obj=this.data.get(row)[columnIdx-1];
		return obj==null ? null : obj.toString();
	}
	
	@Override
	public short getShort(int columnIdx) throws SQLException {
		if(!this.open)
			throw new SQLException("ResultSet is not Open", "UNKN", -20000);
		if(this.row < 0) {
			this.close();
			throw new SQLException("Must start with a next()", "UNKN", -20000);
		}
		if(columnIdx > this.columns)
			throw new SQLException("Not that many columns", "UNKN", -20000);	
		//zero based columns
		Object obj=this.data.get(row)[columnIdx-1];
		if(obj instanceof Short)
			return (Short)obj;
		// Numeric text is parsed as a BigInteger and narrowed, so values out of range wrap rather
		// than fail.
		if(obj instanceof String)
			return (new BigInteger((String)obj)).shortValue();
		if(obj==null)
			return 0;
		if(obj instanceof Number)
			return ((Number)obj).shortValue();
		// Any other type fails here with a ClassCastException, not an SQLException.
		return (Short)this.data.get(row)[columnIdx-1];
	}
	
	@Override
	public int getInt(int columnIdx) throws SQLException {
		if(!this.open)
			throw new SQLException("ResultSet is not Open", "UNKN", -20000);
		if(this.row < 0) {
			this.close();
			throw new SQLException("Must start with a next()", "UNKN", -20000);
		}
		if(columnIdx > this.columns)
			throw new SQLException("Not that many columns", "UNKN", -20000);	
		//zero based columns
		Object obj=this.data.get(row)[columnIdx-1];
		if(obj instanceof Integer)
			return (Integer)obj;
		// Numeric text is parsed as a BigInteger and narrowed, so values out of range wrap rather
		// than fail.
		if(obj instanceof String)
			return (new BigInteger((String)obj)).intValue();
		if(obj==null)
			return 0;
		if(obj instanceof Number)
			return ((Number)obj).intValue();
		return (Integer)this.data.get(row)[columnIdx-1];
	}
	
	
	@Override
	public byte[] getBytes(int columnIdx) throws SQLException {
		if(!this.open)
			throw new SQLException("ResultSet is not Open", "UNKN", -20000);
		if(this.row < 0) {
			this.close();
			throw new SQLException("Must start with a next()", "UNKN", -20000);
		}
		if(columnIdx > this.columns)
			throw new SQLException("Not that many columns", "UNKN", -20000);	
		//zero based columns
		Object obj=this.data.get(row)[columnIdx-1];
		if(obj instanceof byte[])
			return (byte[])obj;
		if(obj==null)
			return null;
		// Bytes of toString() in the platform default charset.
		return obj.toString().getBytes();
	}
	
	
	@Override
	public ResultSetMetaData getMetaData() {
		return this.metaData;
	}

}
