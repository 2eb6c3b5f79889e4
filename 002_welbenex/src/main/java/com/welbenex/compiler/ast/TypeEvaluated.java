package com.welbenex.compiler.ast;

/**
 * The Java type an expression evaluates to, and the conversions between these types in the
 * generated source.
 */
public abstract class TypeEvaluated {

	/**
	 * True when the other type is the same kind.
	 */
	public boolean is(TypeEvaluated other) {
		// Exact class match: two distinct subclasses never count as the same kind.
		return other != null && other.getClass() == getClass();
	}

	/**
	 * The expression as a value of this type (a literal of this type where it needs one).
	 */
	public String asString(String expression) {
		return expression;
	}

	/**
	 * The expression of type from converted to type to. Unknown types leave it as it is.
	 */
	public static String promote(TypeEvaluated from, TypeEvaluated to, String expression) {
		// A missing type on either side, or the same type, leaves the expression untouched.
		if (from == null || to == null || from.is(to) || expression == null) {
			return expression;
		}
		return to.from(from, expression);
	}

	/**
	 * The Java statement that assigns the expression to the target.
	 */
	public static String assign(String target, TypeEvaluated targetType, TypeEvaluated rightType, String expression) {
		return target + " = " + promote(rightType, targetType, expression) + ";";
	}

	/**
	 * The expression, of the other type, as a value of this type.
	 */
	protected abstract String from(TypeEvaluated other, String expression);
}
