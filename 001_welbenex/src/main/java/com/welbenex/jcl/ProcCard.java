package com.welbenex.jcl;

import java.io.PrintStream;
import java.util.LinkedList;

/**
 * A procedure (in-stream PROC ... PEND, or a member of a JCL library) or an INCLUDE member: its
 * symbolic parameters with their defaults, its SET statements and its steps.
 */
public class ProcCard extends Statement {

	public String procLabel;
	public NameValue procSymbols;
	public LinkedList<SetCard> procSets;
	public LinkedList<StepCard> procSteps = new LinkedList<StepCard>();
	public LinkedList<IncludeCard> procIncludes;

	public ProcCard(IfThenElseCard in, String label) {
		super(in);
		procLabel = label;
	}

	public void add(NameValue formal) {
		// The formal is appended together with any symbols linked after it.
		procSymbols = procSymbols == null ? formal : procSymbols.append(formal);
	}

	public void add(SetCard set) {
		if (procSets == null) {
			procSets = new LinkedList<SetCard>();
		}
		procSets.add(set);
	}

	public void add(IncludeCard ic) {
		if (procIncludes == null) {
			procIncludes = new LinkedList<IncludeCard>();
		}
		procIncludes.add(ic);
	}

	public StepCard findStep(String name) {
		for (StepCard sc : procSteps) {
			if (sc.stepName.equalsIgnoreCase(name)) {
				return sc;
			}
		}
		return null;
	}

	/**
	 * Carries out the procedure's SET statements.
	 * @return the symbols they set (a list that holds no symbol when there are none)
	 */
	public NameValue execute(NameValue symbols) {
		// Each SET sees the symbols set by earlier SETs ahead of the caller's symbols. Newer
		// values go in front, and trim keeps the first of each name. Example: SET A=1 then SET A=2
		// gives A=2. The placeholder stays at the end.
		NameValue out = new NameValue("$$UNDEFINED$$");
		if (procSets != null) {
			for (SetCard set : procSets) {
				if (set.isExecutable(symbols)) {
					NameValue values = set.execute(new NameValue(out, symbols));
					out = values.append(out);
				}
			}
		}
		return out.trim();
	}

	@Override
	public void generate(PrintStream ps, boolean asJCL) {
		ps.print("//" + procLabel + " PROC");
		if (procSymbols != null) {
			String sep = " ";
			for (NameValue nv : procSymbols) {
				// A parameter without a value is written as NAME= with nothing after it.
				ps.print(sep + nv.name + "=" + (nv.hasValue() ? "'" + nv.evaluate(null) + "'" : ""));
				sep = ",";
			}
		}
		ps.println();
		for (StepCard sc : procSteps) {
			sc.generate(ps, asJCL);
			for (DDCard dd : sc.stepDDs) {
				dd.generate(ps, asJCL);
			}
		}
		// PEND is written after every step and its DDs.
		ps.println("//         PEND");
	}
}
