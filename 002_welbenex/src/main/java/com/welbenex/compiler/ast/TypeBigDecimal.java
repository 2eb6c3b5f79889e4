package com.welbenex.compiler.ast;

/**
 * java.math.BigDecimal (FIXED DECIMAL and decimal constants).
 */
public class TypeBigDecimal extends TypeEvaluated {

	/**
	 * A numeric literal becomes new BigDecimal("..."); a negated reference becomes its negate().
	 */
	@Override
	public String asString(String expression) {
		// A plain numeric literal, signed or with exponent: "-12.5" gives new BigDecimal("-12.5").
		if (expression.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?"))
			return "new BigDecimal(\"" + expression + "\")";
		// Only non-literals reach here, so "-X" gives (X).negate().
		if (expression.startsWith("-"))
			return "(" + expression.substring(1) + ").negate()";
		return expression;
	}

	@Override
	protected String from(TypeEvaluated other, String expression) {
		// trim() is needed because new BigDecimal(String) throws on leading or trailing blanks.
		if (other instanceof TypeString)
			return "new BigDecimal((" + expression + ").trim())";
		// Literals go through asString; other values, e.g. an int x, become BigDecimal.valueOf(x).
		return expression.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?") ? asString(expression) : "BigDecimal.valueOf(" + expression + ")";
	}
}
