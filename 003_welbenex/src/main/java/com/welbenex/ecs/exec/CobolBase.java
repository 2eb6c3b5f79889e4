/*
 * Gives a generated COBOL program its debugger hooks: it keeps CICS conditional breaks, formats
 * runtime exceptions, and uses reflection to index the program's constants and section variables
 * by COBOL name. Constants come from static "$X$" fields of the outermost program class and sit in
 * static caches tied to the class that built them. Variables come from the public fields of the
 * program's Wrk, Shr, Lnk, Fil, Scr and Lcl section objects and sit in two case-insensitive
 * per-instance maps, built on first use. Hover lookup, comparison and watchpoint loading all read
 * those maps, and _debug_getCobolSection, _debug_isObjectRefVariable and _debug_getFileObject
 * expect them to be built already.
 */
package com.welbenex.ecs.exec;

import com.welbenex.debug.DataWatchPoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class CobolBase {
	/**
	 * Maps an upper-cased condition name to one paragraph label, so adding the same condition
	 * again replaces its label.
	 */
	HashMap<String, String> cicsCondBreaks = new HashMap<String, String>();

	public void _debug_AddCICSConditionalBreak(String cond, String paraLabel) {
		// A null condition, or a null or empty label, is ignored rather than stored.
		if (cond == null || paraLabel == null || paraLabel.isEmpty())
			return;
		cicsCondBreaks.put(cond.toUpperCase(), paraLabel);
	}

	public void _debug_deleteCICSConditionalBreak(String cond) {
		if (cond == null)
			return;
		// Upper-casing matches the key form used when adding, so deletion ignores case.
		cicsCondBreaks.remove(cond.toUpperCase());
	}

	public String _debug_getCICSConditionalBreaks() {
		String retVal = cicsCondBreaks.toString();
		// HashMap.toString gives "{A=P1, B=P2}", and dropping the first and last characters leaves
		// "A=P1, B=P2"; an empty map yields "".
		return retVal.substring(1, retVal.length() - 1);
	}

	public void _debug_SQL_break() {
	}

	/**
	 * Read back by _debug_getException as a decimal integer, so it must hold digits when that is
	 * called.
	 */
	public static String $X$_exceptionInfo;

	public static int _debug_getExceptionLine(Throwable _throw) {
		StackTraceElement[] stacks = _throw.getStackTrace();
		// Returns the line of the first frame whose class lies outside the com.welbenex package,
		// or 0 if every frame is inside it.
		for (StackTraceElement stack : stacks) {
			// first frame outside the runtime classes
			if (!stack.getClassName().startsWith("com.welbenex."))
				return stack.getLineNumber();
		}
		return 0;
	}

	/**
	 * Static, so it is shared by every program; it remembers the last throwable reported, making a
	 * second report of the same object return "".
	 */
	static Throwable currentThrownException = null;

	public static String _debug_getExceptionString(Throwable _throw) {
		if (currentThrownException == _throw) {
			return "";
		}
		currentThrownException = _throw;
		StringBuilder errors = new StringBuilder();
		errors.append("COBOL runtime error exception encountered.[Program execution will be suspended when debugging]\n");
		if (_throw.getCause() != null)
			errors.append(_throw.getMessage());
		if (_throw.getMessage() != null)
			errors.append(_throw.getMessage());
		return errors.toString();
	}

	public static int _debug_getException() {
		// Throws NumberFormatException if the stored text is null or not an int.
		return Integer.parseInt($X$_exceptionInfo);
	}

	/**
	 * These static caches serve one program class at a time; _debug_constantsOwner records which
	 * class filled them, so a call from another class rebuilds them.
	 */
	static TreeMap<String, String> _debug_constantsMap = null;
	static String[] _debug_Constants = null;
	static String objSuffix = "(Object)";
	private static Class<?> _debug_constantsOwner = null;

	protected void _debug_buildConstantsInfo() {
		// Built once per program class from its outermost class, because the map is static.
		if (_debug_constantsMap == null || _debug_constantsOwner != this.getClass()) {
			_debug_constantsMap = new TreeMap<String, String>();
			_debug_constantsOwner = this.getClass();
			_debug_Constants = null;
			// Walks up to the outermost class because that is where the static "$X$" fields are
			// read from, even when this is a nested class.
			Class<?> mainPgm = this.getClass();
			while (mainPgm.getEnclosingClass() != null)
				mainPgm = mainPgm.getEnclosingClass();
			Field[] ff = null;
			// Any exception ends the scan with only the entries added so far, and because the
			// owner is already set, no later call retries it.
			try {
				ff = mainPgm.getFields();

				for (int i = 0; i < ff.length; i++) {
					// The key drops the "$X$" prefix and turns underscores into hyphens, so
					// "$X$MAX_COUNT" becomes "MAX-COUNT"; get(null) reads the static value.
					if (ff[i].getName().startsWith("$X$") && !ff[i].getName().equals("$X$_exceptionInfo")) {
						if (ff[i].get(null) instanceof Variable)
							_debug_constantsMap
									.put(ff[i].getName().substring(3).replaceAll("_", "-"),
											((Variable) ff[i].get(null)).toDisplayString());
						else if (ff[i].get(null) instanceof byte[])
							_debug_constantsMap.put(ff[i].getName().substring(3).replaceAll("_", "-"),
									new String((byte[]) ff[i].get(null)));
						else if (ff[i].get(null) instanceof char[])
							_debug_constantsMap.put(ff[i].getName().substring(3).replaceAll("_", "-"),
									new String((char[]) ff[i].get(null)));
						else
							_debug_constantsMap.put(ff[i].getName().substring(3).replaceAll("_", "-"),
									ff[i].get(null).toString());
					}
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	public String[] _debug_getConstantsInfo() {
		_debug_buildConstantsInfo();
		// The array is reset to null whenever the map is rebuilt, so this fills it once per build
		// with "KEY:value" strings in sorted key order.
		if (_debug_Constants == null) {
			_debug_Constants = new String[_debug_constantsMap.size()];
			int i = 0;
			for (Map.Entry<String, String> entry : _debug_constantsMap.entrySet()) {
				_debug_Constants[i++] = entry.getKey() + ":" + entry.getValue();
			}
			return _debug_Constants;
		} else {
			return _debug_Constants;
		}
	}

	public String _debug_getConstantInfo(String key) {
		_debug_buildConstantsInfo();
		// Unlike the variable maps, this map uses exact-case String ordering, so "max-count" does
		// not find "MAX-COUNT".
		if (_debug_constantsMap.containsKey(key))
			return _debug_constantsMap.get(key);
		else
			return null;
	}

	/**
	 * COBOL name to runtime object; Section01s holds top-level entries keyed "Sec$name", with
	 * "(Object)" appended for plain object fields.
	 */
	TreeMap<String, Object> _debug_Cobol2JavaMap = null;
	TreeMap<String, Object> Section01s;

	public String _debug_getCobolSection(String cobolVar) {
		// Returns the three-letter section prefix of the first entry that is the same object or a
		// file entry keyed "Fil$name$...", or "" if none matches.
		Object cobolObject = _debug_Cobol2JavaMap.get(cobolVar);
		String filName = "Fil$" + cobolVar + "$";
		for (Map.Entry<String, Object> es : Section01s.entrySet()) {
			if (es.getValue() == cobolObject || es.getKey().startsWith(filName))
				return es.getKey().substring(0, 3);
		}
		return "";
	}

	Object[] _debug_getCobolSection01s(String section, int type) {
		_debug_buildCobol2JavaMap();
		String _secName = null;
		if (section.equals("Working-Storage Variables"))
			_secName = "Wrk$";
		if (section.equals("Shared-Storage Variables"))
			_secName = "Shr$";
		if (section.equals("Linkage Variables"))
			_secName = "Lnk$";
		if (section.equals("File Section"))
			_secName = "Fil$";
		if (section.equals("Local Storage Variables"))
			_secName = "Lcl$";
		if (section.equals("Screen Section"))
			_secName = "Scr$";
		// '~' sorts above letters, digits, '-' and '_', so the range from "Wrk$" to "Wrk$~" takes
		// every key with that prefix; type 0 returns the keys, any other type the values.
		SortedMap<String, Object> sub = Section01s.subMap(_secName, _secName + "~");
		if (type == 0)
			return sub.keySet().toArray();
		return sub.values().toArray();
	}

	Object[] _debug_getCobolNames(String highKey) {
		_debug_buildCobol2JavaMap();
		// Returns every name at or after highKey in case-insensitive order, so "CUST" gives
		// "CUST", "CUSTOMER" and all later names.
		return _debug_Cobol2JavaMap.tailMap(highKey).keySet().toArray();
	}

	boolean _debug_isObjectRefVariable(String varName) { // for testing of item type Object
		// Object fields are stored with the "(Object)" suffix, so each of the six section prefixes
		// is tried in turn.
		varName = varName + objSuffix;
		if (Section01s.containsKey("Wrk$" + varName))
			return true;
		if (Section01s.containsKey("Shr$" + varName))
			return true;
		if (Section01s.containsKey("Lnk$" + varName))
			return true;
		if (Section01s.containsKey("Fil$" + varName))
			return true;
		if (Section01s.containsKey("Scr$" + varName))
			return true;
		if (Section01s.containsKey("Lcl$" + varName))
			return true;
		return false;
	}

	void _debug_buildCobol2JavaMap() {
		// Built once per instance; a build that stopped partway on an exception is not retried,
		// because the map is already non-null.
		if (_debug_Cobol2JavaMap != null)
			return;
		Field[] ff = null;
		try {
			_debug_Cobol2JavaMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			Section01s = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			Field[] progFields = getClass().getFields();
			for (int x = 0; x < progFields.length; x++) {
				// Section objects are recognised only by the simple name of the field's declared
				// type.
				String _secName = progFields[x].getType().getSimpleName();
				if (_secName.equals("Wrk") || _secName.equals("Shr") || _secName.equals("Lnk") || _secName.equals("Fil")
						|| _secName.equals("Scr") || _secName.equals("Lcl")) {
					Object _object = progFields[x].get(this);
					ff = _object.getClass().getFields();
					for (int i = 0; i < ff.length; i++) {
						// A null field can't be inspected, so it is recorded as an object
						// reference.
						if (ff[i].get(_object) == null) {
							_debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
							Section01s.put(_secName + "$" + ff[i].getName() + objSuffix, ff[i].get(_object));
						} else {
							// Array-valued fields are skipped and appear in neither map.
							if (!ff[i].get(_object).getClass().isArray()) {
								if (ff[i].get(_object) instanceof Variable) {
									// A renaming item whose field name does not contain its COBOL
									// name is kept under the field name and also listed as a
									// top-level entry.
									if (((Variable) ff[i].get(_object)).isRenames == 1
											&& !ff[i].getName().contains(((Variable) ff[i].get(_object)).getName())) {
										_debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
										Section01s.put(_secName + "$" + ff[i].getName(), ff[i].get(_object));
									} else if (!ff[i].getName().startsWith("_")) {
										if (((Variable) ff[i].get(_object)).isFiller())
											_debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
										else {
											String vname = ((Variable) ff[i].get(_object)).getQualifiedName();
											// A qualified name starting with "com." is replaced by
											// the field name.
											if (vname.startsWith("com."))
												vname = ff[i].getName();
											_debug_Cobol2JavaMap.put(vname, ff[i].get(_object));
										}
										// Only variables without a parent go into Section01s.
										if (((Variable) ff[i].get(_object)).getParent() == null) {
											String vname = ((Variable) ff[i].get(_object)).getQualifiedName();
											if (vname.startsWith("com."))
												vname = ff[i].getName();
											if (_secName.equalsIgnoreCase("Fil")) {
												// File entries take the file name from the text
												// after the last "_OF_", so field "REC_OF_CUST_FILE"
												// gives a key beginning "Fil$CUST-FILE$".
												Section01s.put(_secName + "$"
														+ ff[i].getName()
																.substring(ff[i].getName().lastIndexOf("_OF_") + 4)
																.replaceAll("_", "-") + "$" + vname,
														ff[i].get(_object));
											} else
												Section01s.put(_secName + "$" + vname, ff[i].get(_object));
										}
									}
								} else if (ff[i].get(_object) instanceof Level88) {
									String vname = ((Level88) ff[i].get(_object)).getQualifiedName();
									if (vname.contains("com.welbenex"))
										vname = ff[i].getName();
									_debug_Cobol2JavaMap.put(vname, ff[i].get(_object));
								} else if (ff[i].get(_object) instanceof basicFile) {
									// File objects are keyed by their field name with hyphens,
									// such as "CUST-FILE".
									_debug_Cobol2JavaMap.put(ff[i].getName().replaceAll("_", "-"), ff[i].get(_object));
								} else if (ff[i].getType().getName().startsWith("com.welbenex")) {
									_debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
								} else {
									// Fields of non-runtime types are recorded as objects, tagged
									// with the suffix in Section01s.
									_debug_Cobol2JavaMap.put(ff[i].getName(), ff[i].get(_object));
									Section01s.put(_secName + "$" + ff[i].getName() + objSuffix, ff[i].get(_object));
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object _debug_getFileObject(String key) {
		return _debug_Cobol2JavaMap.get(key);
	}

	public String _debug_getCobolObjectReference(String name, String qualifier) {
		try {
			// The name must read "sectionField.javaField"; "wrk.CUST_NAME" reads public field
			// CUST_NAME of the object held in public field wrk.
			if (name.indexOf('.') == -1) {
				return "!!!Unable to map object reference!!!";
			}
			String[] fieldName = name.split("\\.", 2);
			Field sectionField = this.getClass().getField(fieldName[0]);
			Class<?> sectionClass = sectionField.getType();
			Field javaVar = sectionClass.getField(fieldName[1]);
			Object retObj = javaVar.get(sectionField.get(this));
			if (retObj == null) {
				return "null";
			}
			return retObj.toString();
		} catch (NoSuchFieldException e) {
		} catch (Exception err) {
			return err.toString();
		}
		return "!!!Unable to map object reference!!!";
	}

	public Object _debug_getCobolHoverVariable(String name, String qualifier) {
		_debug_buildCobol2JavaMap();
		Object result = _debug_Cobol2JavaMap.get(name);
		if (result == null) {
			// This range collects the keys that begin with the name, including qualified forms
			// such as "AMT_OF_TOTALS", and the regex then narrows them.
			NavigableMap<String, Object> submap = _debug_Cobol2JavaMap.subMap(name, true, name + "_~", true);
			if (submap.size() > 0) {
				String hoverword = "";
				if (qualifier == null || qualifier.isEmpty() || qualifier == name)
					hoverword = name;
				else
					hoverword = name + "_OF_" + qualifier;
				if (hoverword.indexOf("_OF_") != -1)
					hoverword = hoverword.replaceAll("_OF_", "_OF_.*");
				// Name "AMT" with qualifier "TOTALS" gives "(?i)AMT_OF_.*TOTALS(_OF_.*)*",
				// matching "AMT_OF_TOTALS" and "AMT_OF_X_OF_TOTALS"; with no qualifier,
				// "(?i)AMT(_OF_.*)*".
				hoverword = "(?i)" + hoverword + "(_OF_.*)*";
				String matchkey = "";
				// Keys run in sorted order, so the first match is kept; a later match not
				// containing that key plus "__" returns the ambiguity text, and the first
				// non-matching key after a match ends the search.
				for (String key : submap.keySet()) {
					if (key.matches(hoverword)) {
						if (!matchkey.isEmpty()) {
							if (!key.contains(matchkey + "__"))
								return "Ambiguous data reference. Select a valid pre-qualifier.";
						} else
							matchkey = key;
					} else if (!matchkey.isEmpty())
						return _debug_Cobol2JavaMap.get(matchkey);
				}
				if (!matchkey.isEmpty())
					return _debug_Cobol2JavaMap.get(matchkey);
			}
		}

		if (result == null) {
			// Falls back to the constants, which need an exact-case key.
			result = _debug_getConstantInfo(name);
		}
		return result;
	}

	int _debug_compare(String expr1, String expr2) {
		// Returns 0 both for equality and for operands that can't be compared.
		Object leftObj = _debug_getCobolHoverVariable(expr1, "");
		if (!(leftObj instanceof Variable))
			return 0;
		Variable leftExprObj = (Variable) leftObj;
		Variable rightExprObj = null;
		try {
			// Only text that parses as an int becomes a Numeric literal; "3.5" or larger values
			// are looked up as names, and an unknown name leaves the right side null.
			Integer.parseInt(expr2);
			rightExprObj = new Numeric(expr2);
		} catch (NumberFormatException nfe) {
			Object rightObj = _debug_getCobolHoverVariable(expr2, "");
			if (rightObj != null && !(rightObj instanceof Variable))
				return 0;
			rightExprObj = (Variable) rightObj;
		}
		// Only DataPointer and Numeric left operands are compared; other Variable kinds give 0.
		if (leftExprObj instanceof DataPointer)
			if (rightExprObj instanceof DataPointer)
				return ((DataPointer) leftExprObj).compare((DataPointer) rightExprObj);
			else
				return ((DataPointer) leftExprObj).compare(rightExprObj);
		else if (leftExprObj instanceof Numeric)
			return ((Numeric) leftExprObj).compare(rightExprObj);
		return 0;
	}

	Object _debug_getWatchpointSet() {
		return DataWatchPoint.getWatchpointSet();
	}

	protected void _debug_loadWatchpoints(String pgmName) {
		ArrayList<String> watchSet = DataWatchPoint.getWatchpoints(pgmName);
		for (int i = 0; i < watchSet.size(); i++) {
			// Splitting at most five times lets the last part keep its own colons; part 0 is the
			// name, part 1 an optional index, part 3 an int and part 4 is passed on unchanged.
			String[] watchElements = watchSet.get(i).split(":", 5);
			Object element = _debug_getCobolHoverVariable(watchElements[0], "");
			if (element != null) {
				if (!watchElements[1].isEmpty())
					element = ((Variable) element).idx(watchElements[1]);
				((Variable) element).setWatchpointBreak(Integer.parseInt(watchElements[3]), watchElements[4]);
			}
		}
	}
	
	public void returnCobolExcepToIDE(boolean exitOk, String desc) {
		// These are static calls, so the setting is kept in RuntimeEnvironment, not in this
		// instance.
		RuntimeEnvironment.setReturnExcepToIDE(exitOk, desc);
	}

	public void  setTraceSwitch(boolean trace) {
		RuntimeEnvironment.setTraceSwitch(trace);
    }
	
}
