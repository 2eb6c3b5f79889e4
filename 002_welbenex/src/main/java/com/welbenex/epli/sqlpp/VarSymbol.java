package com.welbenex.epli.sqlpp;

import java.util.ArrayList;
import java.util.List;

/**
 * The host variables the SQL preprocessor has seen declared: each as "name=attributes", the
 * name qualified child first (C.B.A for member C of B of structure A).
 */
public class VarSymbol {

	private List<String> symbols = new ArrayList<String>();

	public void addSymbol(String name, String attributes) {
		// a factored declaration, DCL (A, B) FIXED, gives each of its names the attributes
		int close = name.indexOf(')');
		// A "(" with no ")" after it is not factored and is stored as written. Example: "(X, Y).S"
		// with attributes FIXED gives "X.S=FIXED" and "Y.S=FIXED".
		if (name.startsWith("(") && close > 0) {
			for (String n : name.substring(1, close).split(","))
				symbols.add(n.trim() + name.substring(close + 1) + "=" + attributes);
		} else
			symbols.add(name + "=" + attributes);
	}

	/**
	 * The declarations that a reference (child first, as addSymbol takes them) names: those whose
	 * name is the reference itself or the reference completed by further parents; when there are
	 * none, those whose name begins with the reference text.
	 */
	public List<String> getBestCandidatesList(String name) {
		List<String> best = new ArrayList<String>();
		List<String> partial = new ArrayList<String>();
		for (String s : symbols) {
			// Every entry holds an "=", since addSymbol always adds one, and the name ends at the
			// first "=".
			String symName = s.substring(0, s.indexOf('='));
			// The "." keeps reference "A" from matching "AB" here; "AB" goes to the partial list
			// instead.
			if (symName.equalsIgnoreCase(name) || symName.toUpperCase().startsWith(name.toUpperCase() + "."))
				best.add(s);
			else if (symName.toUpperCase().startsWith(name.toUpperCase()))
				partial.add(s);
		}
		return best.isEmpty() ? partial : best;
	}
}
