/*
 * Types a statement label, so Symbol.isLabel answers true for its symbol.
 */
package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

/**
 * A statement label.
 */
public class LabelSpecifier extends SymbolTypeSpecifier {

	@Override
	public boolean isLabel() {
		return true;
	}
}
