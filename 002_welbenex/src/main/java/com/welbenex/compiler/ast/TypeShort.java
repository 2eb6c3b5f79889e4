/*
 * Converts an expression of another evaluated type into Java short source text. A BigDecimal goes
 * through shortValue, a string is parsed after trimming, and anything else is cast.
 */
package com.welbenex.compiler.ast;

/**
 * Java short (FIXED BINARY up to 15 bits).
 */
public class TypeShort extends TypeEvaluated {

	@Override
	protected String from(TypeEvaluated other, String expression) {
		if (other instanceof TypeBigDecimal)
			return "(" + expression + ").shortValue()";
		if (other instanceof TypeString)
			return "Short.parseShort((" + expression + ").trim())";
		return "(short)(" + expression + ")";
	}
}
