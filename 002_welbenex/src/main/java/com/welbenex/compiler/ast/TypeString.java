package com.welbenex.compiler.ast;

/**
 * java.lang.String (CHARACTER and string constants).
 */
public class TypeString extends TypeEvaluated {

	@Override
	protected String from(TypeEvaluated other, String expression) {
		// Every other type goes through String.valueOf, so a BigDecimal uses its toString form.
		return "String.valueOf(" + expression + ")";
	}
}
