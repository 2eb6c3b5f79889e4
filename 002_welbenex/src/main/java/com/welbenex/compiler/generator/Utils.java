package com.welbenex.compiler.generator;

import com.welbenex.compiler.ast.TypeBigDecimal;
import com.welbenex.compiler.ast.TypeEvaluated;
import com.welbenex.compiler.ast.TypeInteger;
import com.welbenex.compiler.ast.TypeShort;
import com.welbenex.compiler.ast.TypeString;
import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.spec.ArithmeticSpecifier;

/**
 * Naming and typing helpers of the generator.
 */
public class Utils {

	/**
	 * PAY_RATE gives PayRate (upperFirst) or payRate; null gives an empty string.
	 */
	public static String toCamelCase(String name, boolean upperFirst, char separator) {
		if (name == null)
			return "";
		StringBuilder sb = new StringBuilder();
		boolean upper = upperFirst;
		for (char c : name.toCharArray()) {
			if (c == separator) {
				// A separator at the very start only capitalises when upperFirst is set: "_AB"
				// gives "ab". Runs of separators act as one: "A__B" gives "aB".
				upper = sb.length() > 0 || upperFirst;
			} else {
				// Letters are lowered unless they follow a separator: PAY_RATE with upperFirst
				// false gives payRate.
				sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
				upper = false;
			}
		}
		return sb.toString();
	}

	/**
	 * The text between the first start and the last end marker (matched without regard to case);
	 * without an end marker, the rest of the text less a closing semicolon.
	 */
	public static String subStringBetween(String text, String start, String end) {
		String upper = text.toUpperCase();
		// Without the start marker the search starts at 0.
		int from = upper.indexOf(start.toUpperCase());
		from = from < 0 ? 0 : from + start.length();
		// Example: "call p(a, b);" with "(" and ")" gives from 7, to 11, so "a, b".
		int to = upper.lastIndexOf(end.toUpperCase());
		// Also taken when the end marker only appears before the start marker.
		if (to < from) {
			String rest = text.substring(from).trim();
			return rest.endsWith(";") ? rest.substring(0, rest.length() - 1) : rest;
		}
		return text.substring(from, to);
	}

	/**
	 * The type the generated Java gives the symbol: CHARACTER is String, FIXED DECIMAL is
	 * BigDecimal, FIXED BINARY is short up to 15 bits and int above; null for the others.
	 */
	public static TypeEvaluated getEvaluatedType(Symbol symbol) {
		if (symbol == null)
			return null;
		// String is checked first, so a symbol is typed by its specifier.
		if (symbol.isString())
			return new TypeString();
		if (symbol.isAritmetic()) {
			// The cast holds because isAritmetic is true only for an ArithmeticSpecifier.
			ArithmeticSpecifier a = (ArithmeticSpecifier) symbol.getSpecifier();
			// Any DECIMAL, FIXED or FLOAT, becomes BigDecimal before the base is looked at.
			if (a.getScale() == ArithmeticSpecifier.Scale.DECIMAL)
				return new TypeBigDecimal();
			if (a.getBase() == ArithmeticSpecifier.Base.FIXED)
				return a.getPrecision() <= 15 ? new TypeShort() : new TypeInteger();
		}
		// FLOAT BINARY and every non-arithmetic type have no evaluated type.
		return null;
	}
}
