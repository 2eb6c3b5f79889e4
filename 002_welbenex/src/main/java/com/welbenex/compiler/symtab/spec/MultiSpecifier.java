package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the several names of one DECLARE (factored or listed); they are defined one by one.
 */
public class MultiSpecifier extends SymbolTypeSpecifier {
	/**
	 * The symbols of one DECLARE in the order they were written.
	 */
	private final List<Symbol> symbols = new ArrayList<>();

	@Override
	public boolean isMulti() {
		return true;
	}

	public List<Symbol> getSymbols() {
		return symbols;
	}
}
