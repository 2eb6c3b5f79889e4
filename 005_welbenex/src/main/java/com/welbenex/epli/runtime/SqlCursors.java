/*
 * Keeps a table of named SQL cursors, creating, reusing, opening, closing and removing them on
 * request. Allocation either resets a cursor already registered under the normalized name or
 * creates one that is given this registry and the current log mode. Result sets passed to
 * saveResultSet are wrapped in InMemoryResultSet and stored by position, and each procedure name
 * records those positions, so a later allocateOpen with a locator can bind a cursor to one of
 * them. The bulk operations walk the table's keys and ignore failures on single cursors.
 */
package com.welbenex.epli.runtime;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class SqlCursors {
	public static final String DEFAULT_CURSOR_NAME = "default";
	/**
	 * Created on first save; a result set's index in this list is the locator value that
	 * allocateOpen(String, Integer) accepts.
	 */
	private ArrayList<ResultSet> SavedResultSets = null;
	/**
	 * Maps a stored procedure name to the indexes, in save order, of its result sets in
	 * SavedResultSets.
	 */
	private HashMap<String, ArrayList<Integer>> SavedStoredProcs = null;
	private final Hashtable<String, SqlCursor> cursors = new Hashtable<String, SqlCursor>();
	private int openSequence = 0;
	private boolean logMode; // applied to cursors when they are allocated.
	
	public void setLogMode(boolean value) {
		this.logMode = value;
	}
	
	/**
	 * Null, or text that is empty after trimming, maps to DEFAULT_CURSOR_NAME; any other object
	 * goes through String.valueOf, then trim and lowercase, so "  Cur1 " and "CUR1" name the same
	 * cursor.
	 */
	private String cursorName(Object name) {
		if (name == null)
			return DEFAULT_CURSOR_NAME;
		String text = String.valueOf(name);
		text = text.trim();
		if (text.length() == 0)
			return DEFAULT_CURSOR_NAME;
		return text.toLowerCase();
	} // cursorName()

	/**
	 * A SqlCursor argument is returned as is without checking the table; anything else is
	 * normalized and looked up, giving null when no cursor has that name.
	 */
	public final SqlCursor getCursor(Object cursorName) {
		if (cursorName instanceof SqlCursor)
			return (SqlCursor)cursorName;
		return cursors.get(cursorName(cursorName));
	} // getCursor()
	
	public final Hashtable<String, SqlCursor> getCursors() {
		return cursors;
	}

	public final SqlCursor allocate(Object cursorName) {
		return allocate(cursorName, false);
	} // allocate()
	
	/**
	 * An existing cursor is reset in place rather than replaced, so references to it held
	 * elsewhere still point at the registered cursor.
	 */
	public final SqlCursor allocate(Object passCursorName, boolean withHold) {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		if (currentCursor != null) { // the Cursor already exists.
			currentCursor.reset(withHold);
		} else // allocate a new Cursor.
			cursors.put(cursorName, currentCursor = new SqlCursor(cursorName, withHold, this));
		currentCursor.setLogMode(this.logMode);
		return currentCursor;
	} // allocate()

	/**
	 * Unlike allocate, an existing cursor that is still open is rejected with SQLSTATE 24000
	 * instead of being reset.
	 */
	public final SqlCursor allocateOpen(Object passCursorName, boolean withHold) 
			throws SQLException {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		if (currentCursor != null) { // Cursor already exists.
			currentCursor.setLogMode(this.logMode);
			if (currentCursor.isOpen())
				throw new SQLException("Elastic COBOL SQL: Invalid Cursor State, Cursor Already Open",
						"24000", 24000);
			currentCursor.reset(withHold);
		} else { // allocate a new Cursor.
			cursors.put(cursorName, currentCursor = new SqlCursor(cursorName, withHold, this));
			currentCursor.setLogMode(this.logMode);
		}
		return currentCursor;
	} // allocateOpen()
	
	/**
	 * Save ResultSet - Not thread-safe
	 */
	public final void saveResultSet(String storedProcName, ResultSet resultSet) throws SQLException {
		if (this.SavedResultSets == null)
			this.SavedResultSets = new ArrayList<ResultSet>(); //the int is the location in array
		if (this.SavedStoredProcs == null)
			this.SavedStoredProcs = new HashMap<String, ArrayList<Integer>>();
		// The add and the size read happen under one lock so the recorded index is the slot just
		// filled; the third saved set, for example, gets index 2.
		synchronized (this.SavedResultSets) {
			this.SavedResultSets.add(new InMemoryResultSet(resultSet));
			Integer number = new Integer(this.SavedResultSets.size() -1);
			if (this.SavedStoredProcs.get(storedProcName) == null)
				this.SavedStoredProcs.put(storedProcName, new ArrayList<Integer>());
			this.SavedStoredProcs.get(storedProcName).add(number);
		}
		
	} // saveResultSet()
	
	/**
	 * Binds a cursor to a saved result set by its locator index; an existing closed cursor is
	 * reused without reset, and a new one is created without hold.
	 */
	public final SqlCursor allocateOpen(String passCursorName, Integer loc) throws SQLException {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		ResultSet previouslySavedResultSet = null;
		if (currentCursor != null) { // Cursor already exists.
			currentCursor.setLogMode(this.logMode);
			if (currentCursor.isOpen())
				throw new SQLException("Elastic COBOL SQL: Invalid Cursor State, Cursor Already Open",
						"24000", 24000);
		} else { // Allocate a new Cursor.
			cursors.put(cursorName, currentCursor = new SqlCursor(cursorName, false, this));
			currentCursor.setLogMode(this.logMode);
		}
		// Only indexes from 0 to size minus 1 are accepted; with nothing saved yet, every locator
		// raises the 24000 error.
		if (this.SavedResultSets != null &&
			loc >= 0 &&
			loc < this.SavedResultSets.size()) {
			previouslySavedResultSet = this.SavedResultSets.get(loc);
			currentCursor.setResultSet(previouslySavedResultSet);
		}
		else {
			String errorString = "Elastic COBOL SQL: Invalid Locator Variable State, Locator not associated with a Stored Procedure";
			throw new SQLException(errorString,
					"24000", 24000);
		}
		return currentCursor;
	} // allocateOpen()

	/**
	 * Returns the first cursor whose ofPSName matches, in the Hashtable's enumeration order;
	 * failing that, it allocates or resets the cursor named crName and tags it with psName.
	 */
	public final SqlCursor findStmtNameOrAllocate(String psName, String crName) throws SQLException {
		try {
			Enumeration<String> e = cursors.keys();
			while (e.hasMoreElements()) {
				String csName = e.nextElement();
				try {
					SqlCursor currentCursor = getCursor(csName);
					if (currentCursor.ofPSName(psName))
						return currentCursor;
				} catch (Exception ignore) {}
			}
		} catch (NoSuchElementException ignore) {}
		// Not found, allocate a new Cursor.
		SqlCursor allocedCursor = allocate(crName);
		allocedCursor.setPSName(psName);
		return allocedCursor;
	} // findStmtNameOrAllocate()
	
	/**
	 * The entry is removed before close runs, so the cursor is gone from the table even if close
	 * throws; the result is close's return value, or false when no cursor has that name.
	 */
	public final boolean deallocate(Object passCursorName) throws SQLException {
		String cursorName = cursorName(passCursorName);
		SqlCursor currentCursor = getCursor(cursorName);
		if (currentCursor != null) {
			cursors.remove(cursorName);
			return currentCursor.close();
		}
		return false;
	} // deallocate()

	/**
	 * Removing during the walk is possible because a Hashtable keys() enumeration is not
	 * fail-fast.
	 */
	public final void deallocateAll() throws SQLException {
		try {
			Enumeration<String> e = cursors.keys();
			while (e.hasMoreElements()) {
				String cursorName = e.nextElement();
				try {
					deallocate(cursorName);
				} catch (Exception ignore) {}
			}
		} catch (NoSuchElementException ignore) {}
	} // deallocateAll()

	public final SqlCursor open(Object cursorName) throws SQLException {
		SqlCursor cursor = getCursor(cursorName);
		if (cursor == null)
			throw new SQLException("Elastic COBOL SQL: 24000.R6: Cannot open non-existant cursor", "24000");
		// open returning false is treated as the cursor being already open.
		if (!cursor.open())
			throw new SQLException("Elastic COBOL SQL: 24000.R6: Cannot open an already opened cursor", "24000");
	  return cursor;
	} // open()

	public final void close(Object cursorName) throws SQLException {
		SqlCursor cursor = getCursor(cursorName);
		if (cursor == null)
			throw new SQLException("Elastic COBOL SQL: 24000.R7: Cannot close non-existant cursor", "24000");
		if (!cursor.close())
			throw new SQLException("Elastic COBOL SQL: 24000.R7: Cannot close an already closed cursor", "24000");
	} // close()

	/**
	 * Each cursor's own deallocate runs first, then the table is emptied whether or not those
	 * calls failed.
	 */
	public final void closeAll() {
		try {
			Enumeration<String> e = cursors.keys();
			while (e.hasMoreElements()) {
				try {
					SqlCursor cursor = cursors.get(e.nextElement());
					cursor.deallocate();
				} catch (Exception ignore) {}
			}
		} catch (NoSuchElementException ignore) {}
		cursors.clear();
	} // closeAll()

	/**
	 * Works in two passes: the first deallocates non-held cursors and the second removes them from
	 * the table, so held cursors keep both their state and their entries.
	 */
	public final void closeAllNotHeld() throws SQLException {
		// Close all non-held cursors.
		try {
			Enumeration<String> e = cursors.keys();
			while (e.hasMoreElements()) {
				try {
					SqlCursor cursor = cursors.get(e.nextElement());
					if (!cursor.isHold())
						cursor.deallocate();
				} catch (Exception ignore) {}
			}
		} catch (NoSuchElementException ignore) {}
		// Deallocate all non-held cursors.
		try {
			Enumeration<String> e = cursors.keys();
			while (e.hasMoreElements()) {
				try {
					String key = e.nextElement();
					SqlCursor cursor = cursors.get(key);
					if (!cursor.isHold())
						cursors.remove(key);
				} catch (Exception ignore) {}
			}
		} catch (NoSuchElementException ignore) {}
	} // closeAllNotHeld()

	public final void deallocatePrepare(Object passPsName)
																throws SQLException {
		// String.valueOf turns a null name into "null", which is then matched like any other
		// statement name.
		String psName = String.valueOf(passPsName);
		try {
			Enumeration<String> e = cursors.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				if (cursors.get(key).ofPSName(psName))
					deallocate(key);
			}
		} catch (NoSuchElementException ignore) {}
	} // deallocatePrepare

	/**
	 * Post-increment returns the value before the increase: the first call gives 0 and the next
	 * gives 1.
	 */
	public int assignNextOpenSequence() {
		return(openSequence++);
	}
}
