package com.welbenex.compiler.ast;

/**
 * Java int (FIXED BINARY up to 31 bits, and integer constants).
 */
public class TypeInteger extends TypeEvaluated {

	@Override
	protected String from(TypeEvaluated other, String expression) {
		// intValue() drops the fraction and, on overflow, keeps only the low 32 bits.
		if (other instanceof TypeBigDecimal)
			return "(" + expression + ").intValue()";
		// parseInt throws on blanks, hence the trim.
		if (other instanceof TypeString)
			return "Integer.parseInt((" + expression + ").trim())";
		// The parentheses make the cast cover the whole expression: (int)(a + b), not (int)a + b.
		return "(int)(" + expression + ")";
	}
}
