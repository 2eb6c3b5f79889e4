package com.welbenex.jcl;

import java.io.PrintStream;

/**
 * An IF (relational-expression) THEN statement, or the ELSE branch of one; the statements of a branch
 * are embedded in it.
 */
public class IfThenElseCard extends Statement {

	public String ifLabel;
	public Expression ifExpression;
	public IfThenElseCard elseOf;

	public IfThenElseCard(IfThenElseCard in, String label, Expression expression) {
		super(in);
		ifLabel = label;
		ifExpression = expression;
	}

	/**
	 * The ELSE branch of ifCard.
	 */
	public IfThenElseCard(IfThenElseCard ifCard) {
		// An ELSE is embedded where its IF is, not inside the IF.
		super(ifCard.EmbeddedIn());
		ifLabel = ifCard.ifLabel;
		ifExpression = ifCard.ifExpression;
		elseOf = ifCard;
	}

	/**
	 * True when the enclosing branches are taken and the expression is true (false for an ELSE).
	 */
	public boolean isTaken(NameValue symbols) {
		if (!isExecutable(symbols)) {
			return false;
		}
		// An ELSE shares the IF's expression and is taken when that expression is false.
		return ifExpression.evaluate(symbols) != (elseOf != null);
	}

	@Override
	public void generate(PrintStream ps, boolean asJCL) {
		// An ELSE card shows only its label, not the expression.
		ps.println("//" + (ifLabel == null ? "" : ifLabel) + (elseOf == null ? " IF " + ifExpression + " THEN" : " ELSE"));
	}
}
