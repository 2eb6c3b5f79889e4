/*
 * Describes a procedure symbol: its parameters in order, an optional RETURNS symbol and a MAIN
 * flag. Bare parameter symbols are later swapped for their declared symbols through
 * replaceParameter, which keeps their positions.
 */
package com.welbenex.compiler.symtab.decl;

import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.SymbolType;

import java.util.ArrayList;
import java.util.List;

/**
 * A procedure: its parameters in order, RETURNS and OPTIONS(MAIN).
 */
public class ProcedureDeclarator extends SymbolType {
	private final Symbol procedure;
	private final List<Symbol> parameters = new ArrayList<>();
	private Symbol returns;
	private boolean main;

	public ProcedureDeclarator(Symbol procedure) {
		this.procedure = procedure;
	}

	@Override
	public boolean isProcedure() {
		return true;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public Symbol getReturns() {
		return returns;
	}

	public void setReturns(Symbol returns) {
		this.returns = returns;
	}

	public void addParameter(Symbol parameter) {
		parameters.add(parameter);
	}

	public List<Symbol> getParameters() {
		return parameters;
	}

	/**
	 * Matches names without regard to case and returns the first match, or null.
	 */
	public Symbol getParameter(String name) {
		for (Symbol p : parameters) {
			if (p.getName().equalsIgnoreCase(name))
				return p;
		}
		return null;
	}

	/**
	 * Puts the declared symbol in the place of the bare parameter name.
	 */
	public void replaceParameter(Symbol parameter, Symbol declared) {
		// Symbol does not override equals, so indexOf looks for this same object; a parameter that
		// is not in the list gives -1, and set then throws IndexOutOfBoundsException.
		parameters.set(parameters.indexOf(parameter), declared);
	}
}
