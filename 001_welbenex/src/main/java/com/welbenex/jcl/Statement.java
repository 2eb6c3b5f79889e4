package com.welbenex.jcl;

import java.io.PrintStream;

/**
 * A JCL statement: its card number in the job's listing and the IF/THEN/ELSE branch it stands in.
 */
public abstract class Statement {

	private int cardNumber;
	private IfThenElseCard embeddedIn;

	public Statement(IfThenElseCard in) {
		embeddedIn = in;
	}

	/**
	 * The copy refers to the same IF card, not a copy of it.
	 */
	public Statement(Statement cpy) {
		cardNumber = cpy.cardNumber;
		embeddedIn = cpy.embeddedIn;
	}

	/**
	 * This stays 0 until a number is set.
	 */
	public int cardNumber() {
		return cardNumber;
	}

	public void cardNumber(int number) {
		cardNumber = number;
	}

	public boolean isEmbedded() {
		return embeddedIn != null;
	}

	public IfThenElseCard EmbeddedIn() {
		return embeddedIn;
	}

	public void setEmbeddedIn(IfThenElseCard in) {
		embeddedIn = in;
	}

	/**
	 * A statement outside any IF runs; inside one it runs when its branch is taken.
	 */
	public boolean isExecutable(NameValue symbols) {
		return embeddedIn == null || embeddedIn.isTaken(symbols);
	}

	public abstract void generate(PrintStream ps, boolean asJCL);
}
