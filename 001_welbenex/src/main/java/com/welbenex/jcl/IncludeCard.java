/*
 * Holds the member name of an INCLUDE statement, keeps it in copies, and writes it back as a
 * single INCLUDE MEMBER= card.
 */
package com.welbenex.jcl;

import java.io.PrintStream;

/**
 * An INCLUDE MEMBER= statement.
 */
public class IncludeCard extends Statement {

	public String member;

	public IncludeCard(IfThenElseCard in, String member) {
		super(in);
		this.member = member;
	}

	public IncludeCard(IncludeCard cpy) {
		super(cpy);
		member = cpy.member;
	}

	@Override
	public void generate(PrintStream ps, boolean asJCL) {
		ps.println("//         INCLUDE MEMBER=" + member);
	}
}
