package com.welbenex.dds;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One record format of a display file: its fields and constants with their places on the screen,
 * the function keys it enables, and the indicators it reads (option indicators, which condition
 * what is shown) and sets (response indicators, set by function keys).
 */
public class DisplayRecordObject {

	/** A field or constant of a record format. */
	public static class Field {
		String name;
		/** The text of a constant; null for a field. */
		String constant;
		int length;
		/** 'A' character, 'S' zoned numeric (also 'Y', 'P' read as zoned). */
		char type = 'A';
		int decimals;
		/** 'O' output, 'I' input, 'B' both, 'H' hidden. */
		char usage = 'O';
		int line;
		int column;
		/** Offset in the record area (after the indicators). */
		int offset;
		String condition;
		/** Display attributes: HI, RI, UL, ND, PR, BL. */
		List<String> attributes = new ArrayList<String>();
		String attributeCondition;
		int color = -1;

		boolean isNumeric() {
			return type != 'A';
		}

		boolean isInput() {
			return usage == 'I' || usage == 'B';
		}

		boolean isShown() {
			return usage != 'H';
		}
	}

	final String name;
	final List<Field> fields = new ArrayList<Field>();
	/** Enabled keys: function key number 1-24 to its response indicator (0 for none). */
	final java.util.Map<Integer, Integer> keys = new java.util.TreeMap<Integer, Integer>();
	/** Keys (CA) that return no data. */
	final java.util.Set<Integer> keysWithoutData = new java.util.HashSet<Integer>();
	/**
	 * The indicators named in conditions, without N, with no duplicates and never 00.
	 */
	final Vector<Integer> optionIndicators = new Vector<Integer>();
	/**
	 * From CA/CF keywords, including file-level ones, in first-seen order with no duplicates.
	 */
	final Vector<Integer> responseIndicators = new Vector<Integer>();
	boolean overlay;
	boolean initializeRecord;
	boolean subfile;
	String subfileOf;
	/**
	 * The sum of the named fields' lengths. Constants add nothing.
	 */
	int length;

	DisplayRecordObject(String name) {
		this.name = name;
	}

	public Vector<Integer> getOptionIndicators() {
		return optionIndicators;
	}

	public Vector<Integer> getResponseIndicators() {
		return responseIndicators;
	}

	/** INZRCD: a READ of the format before any WRITE shows it first. */
	public boolean getInitializeRecord() {
		return initializeRecord;
	}

	/** The record area's length after the indicators. */
	public int getLength() {
		return length;
	}

	public List<Field> getFields() {
		return fields;
	}
}
