/*
 * Holds an OUTPUT statement's name and its attributes as a linked NameValue list. The copy
 * constructor duplicates that list so a copy's attributes change independently, and generate
 * writes the statement on one line.
 */
package com.welbenex.jcl;

import java.io.PrintStream;

/**
 * An OUTPUT statement: a name and the attributes of the SYSOUT datasets that refer to it.
 */
public class OutputCard extends Statement {

	public String outputName;
	private NameValue attributes;
	private DDCard containedIn;

	public OutputCard(IfThenElseCard in, String name) {
		super(in);
		outputName = name;
	}

	public OutputCard(OutputCard cpy) {
		super(cpy);
		outputName = cpy.outputName;
		attributes = cpy.attributes == null ? null : cpy.attributes.duplicate();
	}

	public void add(NameValue attribute) {
		attributes = attributes == null ? attribute : attributes.append(attribute);
	}

	public String getName() {
		return outputName;
	}

	public NameValue getAttributes() {
		return attributes;
	}

	public void setContainedIn(DDCard dd) {
		containedIn = dd;
	}

	@Override
	public void generate(PrintStream ps, boolean asJCL) {
		ps.print("//" + outputName + " OUTPUT ");
		String comma = "";
		if (attributes != null) {
			for (NameValue nv : attributes) {
				// Values are evaluated without context, so symbols in them are printed unresolved;
				// with no attributes the line ends after "OUTPUT ".
				ps.print(comma + nv.name + "=" + nv.evaluate(null));
				comma = ",";
			}
		}
		ps.println();
	}
}
