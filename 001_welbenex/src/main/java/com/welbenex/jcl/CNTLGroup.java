/*
 * Holds a CNTL group: the label of its CNTL statement and the raw lines up to ENDCNTL. generate
 * writes them back between a rebuilt CNTL card and an ENDCNTL card.
 */
package com.welbenex.jcl;

import java.io.PrintStream;
import java.util.LinkedList;

/**
 * The statements between CNTL and ENDCNTL, which a DD refers to with CNTL=*.label.
 */
public class CNTLGroup extends Statement {

	public String cntlLabel;
	public LinkedList<String> cntlCards = new LinkedList<String>();

	public CNTLGroup(IfThenElseCard in, String label) {
		super(in);
		cntlLabel = label;
	}

	public CNTLGroup(CNTLGroup cpy) {
		super(cpy);
		cntlLabel = cpy.cntlLabel;
		// A new list, so adding or removing cards in the copy leaves the source's list as it was.
		cntlCards = new LinkedList<String>(cpy.cntlCards);
	}

	@Override
	public void generate(PrintStream ps, boolean asJCL) {
		ps.println("//" + cntlLabel + " CNTL");
		for (String card : cntlCards) {
			ps.println(card);
		}
		ps.println("//         ENDCNTL");
	}
}
