package com.welbenex.jcl;

import java.io.PrintStream;

/**
 * A SET statement: symbols and their values.
 */
public class SetCard extends Statement {

	public NameValue setSymbols;

	public SetCard(IfThenElseCard in) {
		super(in);
	}

	public void add(NameValue item) {
		setSymbols = setSymbols == null ? item : setSymbols.append(item);
	}

	/**
	 * @return a new list of this SET's symbols, their values' symbols replaced from symbols
	 */
	public NameValue execute(NameValue symbols) {
		// Works on copies, so setSymbols keeps its unreplaced values. An empty SET gives the
		// placeholder symbol.
		NameValue out = null;
		if (setSymbols != null) {
			for (NameValue nv : setSymbols) {
				NameValue copy = new NameValue(nv);
				copy.set(nv.evaluate(symbols));
				out = out == null ? copy : out.append(copy);
			}
		}
		return out == null ? new NameValue("$$UNDEFINED$$") : out;
	}

	@Override
	public void generate(PrintStream ps, boolean asJCL) {
		if (setSymbols != null) {
			for (NameValue nv : setSymbols) {
				// One SET card is written per symbol, with the value unreplaced.
				ps.println("//         SET " + nv.name + "='" + nv.evaluate(null) + "'");
			}
		}
	}
}
