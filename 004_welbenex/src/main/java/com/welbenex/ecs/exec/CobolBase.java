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

	public static String $X$_exceptionInfo;

	public static int _debug_getException() {
		// Throws NumberFormatException when the info is null or not an integer.
		return Integer.parseInt($X$_exceptionInfo);
	}


	static Map<String, String> _debug_constantsMap = null;
	static StringBuilder _debug_sbConstants = null;
	private static Class<?> _debug_constantsOwner = null;

	protected void _debug_buildConstantsInfo() {
		// Built once per program class, since the map is static; later calls from the same class
		// return at once.
		if (_debug_constantsMap == null || _debug_constantsOwner != this.getClass()) {
			_debug_constantsMap = new HashMap<String, String>();
			_debug_constantsOwner = this.getClass();
			_debug_sbConstants = null;
			Class<?> mainPgm = this.getClass();
			// Constants are static fields of the outermost class, so a nested program class walks
			// out to it first.
			while (mainPgm.getEnclosingClass() != null) {
				mainPgm = mainPgm.getEnclosingClass();
			}

			Field[] fields = null;
			try {
				fields = mainPgm.getFields();
				for (int i = 0; i < fields.length; i++) {
					// The "$X$" prefix marks constants and is cut off for the map key; the
					// exception info field shares the prefix and is left out.
					if (fields[i].getName().startsWith("$X$") && !fields[i].getName().equals("$X$_exceptionInfo")) {
						if (fields[i].get(null) instanceof Variable) {
							_debug_constantsMap.put(fields[i].getName().substring(3), ((Variable) fields[i].get(null)).toDisplayString());
						} else if (fields[i].get(null) instanceof byte[]) {
							_debug_constantsMap.put(fields[i].getName().substring(3), new String((byte[]) (byte[]) fields[i].get(null)));
						} else if (fields[i].get(null) instanceof char[]) {
							_debug_constantsMap.put(fields[i].getName().substring(3), new String((char[]) (char[]) fields[i].get(null)));
						} else {
							// A null static value throws here, and the catch stops the loop, so
							// later constants are not added.
							_debug_constantsMap.put(fields[i].getName().substring(3), fields[i].get(null).toString());
						}
					}
				}

			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}


	public String _debug_getConstantsInfo() {
		_debug_buildConstantsInfo();
		// The string is built once and cached, so constants added later never show up in it. Each
		// entry ends with a comma, including the last.
		if (_debug_sbConstants == null) {
			_debug_sbConstants = new StringBuilder(5000);
			for (Map.Entry<String, String> entry : _debug_constantsMap.entrySet()) {
				_debug_sbConstants.append(entry.getKey());
				_debug_sbConstants.append(":");
				_debug_sbConstants.append(entry.getValue());
				_debug_sbConstants.append(",");
			}
			return _debug_sbConstants.toString();

		} else {
			return _debug_sbConstants.toString();
		}
	}

	public String _debug_getConstantInfo(String key) {
		_debug_buildConstantsInfo();
		if (_debug_constantsMap.containsKey(key)) {
			return _debug_constantsMap.get(key);
		} else {
			return null;
		}
	}

	TreeMap<String, Object> _debug_Cobol2JavaMap = null;
	TreeMap<String, Object> Section01s;

	// returns the section (Wrk,Fil,Lnk,Lcl,Scr,Shr) for the given Cobol
	// variable name
	String _debug_getCobolSection(String cobolVar) {
		Object cobolObject = _debug_Cobol2JavaMap.get(cobolVar);
		for (Map.Entry<String, Object> es : Section01s.entrySet()) {
			if (es.getValue() == cobolObject) {
				// Section01s keys start with the three letter section name, so the first three
				// characters give the section. Returns "" when the object is not a 01 item.
				return es.getKey().substring(0, 3);
			}
		}
		return "";
	}

	// This function returns an Object[] that contains a) the Cobol 01 names for
	// the
	// given Cobol section and b) the Java data objects that correspond to those
	// 01s.
	// The parameter "section" is the name of the Cobol section.
	// The parameter type specifies whether we want the Cobol names or the Java
	// data objects (0 for names, any other value for the data objects).
	// The returned array is "section name" sorted by the cobol name.
	Object[] _debug_getCobolSection01s(String section, int type) {
		_debug_buildCobol2JavaMap(); // unlike the other functions in this
		// section, this method requires that we
		// have the Section01s loaded.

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

		// Keys are "Sec$name"; "~" sorts after letters, digits, "$" and "_", so this range holds
		// every key of one section. An unknown section name leaves _secName null, and subMap then
		// throws.
		SortedMap<String, Object> sub = Section01s.subMap(_secName, _secName + "~");
		if (type == 0) { // return the unique names
			return sub.keySet().toArray();
		} else { // return the data objects
			return sub.values().toArray();
		}
	}

	// This function probes _debug_Cobol2JavaMap for the key given by the
	// parameter highKey.
	// The returned array contains all keys found in _debug_Cobol2JavaMap
	// that are greater than or equal to highKey.
	Object[] _debug_getCobolNames(String highKey) {
		_debug_buildCobol2JavaMap();
		return _debug_Cobol2JavaMap.tailMap(highKey).keySet().toArray();
	}

	void _debug_buildCobol2JavaMap() {
		// Built once per instance; if building failed partway, the partial maps are kept and not
		// rebuilt.
		if (_debug_Cobol2JavaMap != null)
			return;

		Field[] fields = null;
		try {
			_debug_Cobol2JavaMap = new TreeMap<String, Object>();
			Section01s = new TreeMap<String, Object>();

			// For each section (Wrk, Fil, Lnk, Lcl, Scr, Shr), walk the fields
			// (the 01 level variables)
			Field[] progFields = this.getClass().getFields();
			for (int x = 0; x < progFields.length; x++) {
				// Only public fields whose type has one of these six simple names are read as
				// section holders; their own public fields are the data items.
				String _secName = progFields[x].getType().getSimpleName();
				if (_secName.equals("Wrk") || _secName.equals("Shr") || _secName.equals("Lnk") || _secName.equals("Fil") || _secName.equals("Scr") || _secName.equals("Lcl")) {

					Object _object = progFields[x].get(this);

					// Now, walk the subsections (05 and lower fields-
					fields = _object.getClass().getFields();
					for (int i = 0; i < fields.length; i++) {
						if (fields[i].get(_object) instanceof Variable) {
							// A RENAMES item whose field name does not contain its own name is
							// keyed by the Java field name, because its qualified name would not
							// find it.
							if (((Variable) fields[i].get(_object)).isRenames == 1 && !fields[i].getName().contains(((Variable) fields[i].get(_object)).getName())) {
								_debug_Cobol2JavaMap.put(fields[i].getName(), (Object) fields[i].get(_object));
								Section01s.put(_secName + "$" + fields[i].getName(), (Object) fields[i].get(_object));

							} else {
								_debug_Cobol2JavaMap.put(((Variable) fields[i].get(_object)).getQualifiedName(), (Object) fields[i].get(_object));
								// Only items with no parent are 01 levels, so only these are
								// listed in Section01s.
								if (((Variable) fields[i].get(_object)).getParent() == null) {
									if (_secName.equalsIgnoreCase("Fil")) {
										// File section entries take the text after the last "_OF_"
										// in the field name as a second key part, so 01 records
										// sort under their file.
										Section01s.put(_secName + "$" + fields[i].getName().substring(fields[i].getName().lastIndexOf("_OF_") + 4) + "$" + ((Variable) fields[i].get(_object)).getQualifiedName(), (Object) fields[i].get(_object));
									} else {
										Section01s.put(_secName + "$" + ((Variable) fields[i].get(_object)).getQualifiedName(), (Object) fields[i].get(_object));
									}
								}

							}
						}

						else if (fields[i].get(_object) instanceof Level88) {
							_debug_Cobol2JavaMap.put(((Level88) fields[i].get(_object)).getName(), (Object) fields[i].get(_object));
						} else {
							_debug_Cobol2JavaMap.put(fields[i].getName(), (Object) fields[i].get(_object));
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object _debug_getFileObject(String key) {
		// Returns null until _debug_buildCobol2JavaMap has run, and throws if the map was never
		// built.
		return _debug_Cobol2JavaMap.get(key);
	}

	public Object _debug_getCobolHoverVariable(String name, String qualifier) {
		_debug_buildCobol2JavaMap();
		Object result = _debug_Cobol2JavaMap.get(name);
		if (result == null) {
			// POTENTIALLY AMBIGUOUS FIELD
			NavigableMap<String, Object> submap = _debug_Cobol2JavaMap.subMap(name, true, name + "__", true);
			if (submap.size() > 0) {

				String hoverword = "";

				// The compare with != checks identity, so a qualifier equal to name but not the
				// same object is still appended.
				if (qualifier != null && !qualifier.isEmpty() && qualifier != name) {
					hoverword = name + "_OF_" + qualifier;
				} else {
					hoverword = name;
				}
				if (hoverword.indexOf("_OF_") != -1) {
					// Each "_OF_" becomes "_OF_.*" so a partial qualifier still matches keys with
					// more levels between the name and the given qualifier.
					hoverword = hoverword.replaceAll("_OF_", "_OF_.*");
				}
				// Allows any number of trailing "_OF_" levels after the last given part, so an
				// unqualified name matches every qualified form of itself.
				hoverword = hoverword + "(_OF_.*)*";
				String matchkey = "";

				for (String key : submap.keySet()) {

					// Keys are visited in sorted order, so a later match that extends the first
					// match with "__" is a nested form of the same item and is skipped, not
					// counted as a second match.
					if (key.matches(hoverword)) {
						if (!matchkey.isEmpty()) {
							// MORE THAN ONE MATCH
							if (!key.contains(matchkey + "__")) {
								// MORE THAN ONE MATCH AT SAME LEVEL, NEED QUALIFIER
								return "Ambiguous data reference. Select a valid pre-qualifier.";
							} else {
								continue;
							}
						}
						matchkey = key;
					} else if (!matchkey.isEmpty()) {
						// RETURN MATCH
						return _debug_Cobol2JavaMap.get(matchkey);
					}
				}
				if (!matchkey.isEmpty()) {
					// RETURN MATCH
					return _debug_Cobol2JavaMap.get(matchkey);
				}
			}
		}
		if (result == null) {
			result = _debug_getConstantInfo(name);
		}

		return result;
	}

	int _debug_compare(String expr1, String expr2) {

		Object leftHover = _debug_getCobolHoverVariable(expr1, "");
		Variable leftExprObj = leftHover instanceof Variable ? (Variable) leftHover : null;
		Variable rightExprObj = null;
		try {
			// Only whole numbers that fit in an int become Numeric literals; anything else is
			// looked up as a data name.
			Integer.parseInt(expr2);
			rightExprObj = new Numeric(expr2);
		} catch (NumberFormatException nfe) {
			Object rightHover = _debug_getCobolHoverVariable(expr2, "");
			if (rightHover != null && !(rightHover instanceof Variable)) {
				return 0;
			}
			rightExprObj = (Variable) rightHover;
		}
		if (leftExprObj instanceof DataPointer) {
			if (rightExprObj instanceof DataPointer) {
				return ((DataPointer) leftExprObj).compare((DataPointer) rightExprObj);
			} else {
				return ((DataPointer) leftExprObj).compare(rightExprObj);
			}
		} else if (leftExprObj instanceof Numeric) {
			// A non-numeric right side is compared as Numeric.compare(Variable) does it.
			return ((Numeric) leftExprObj).compare(rightExprObj);
		} else {
			return 0;
		}
	}

	Object _debug_getWatchpointSet() {
		return DataWatchPoint.getWatchpointSet();
	}

	protected void _debug_loadWatchpoints(String pgmName) {
		ArrayList<String> watchSet = DataWatchPoint.getWatchpoints(pgmName);
		for (int i = 0; i < watchSet.size(); i++) {
			// Each entry is split into at most five parts: name, index, one unused part, a number,
			// and the rest, which may hold ':'.
			String[] watchElements = watchSet.get(i).split(":", 5);
			Object element = _debug_getCobolHoverVariable(watchElements[0], "");
			if (element != null) {
				if (!watchElements[1].isEmpty()) {
					element = ((Variable) element).idx(watchElements[1]);
				}

				((Variable) element).setWatchpointBreak(Integer.parseInt(watchElements[3]), watchElements[4]);
			}

		}

	}

	public void returnCobolExcepToIDE(boolean exitOk, String desc) {
		RuntimeEnvironment.setReturnExcepToIDE(exitOk, desc);
	}

	public void setTraceSwitch(boolean trace) {
		RuntimeEnvironment.setTraceSwitch(trace);
	}

	public void _debug_SQL_break() {
	}
}
