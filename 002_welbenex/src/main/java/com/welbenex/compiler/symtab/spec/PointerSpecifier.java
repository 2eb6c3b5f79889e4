package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

/**
 * The POINTER attribute.
 */
public class PointerSpecifier extends SymbolTypeSpecifier {

	@Override
	public boolean isPointer() {
		return true;
	}
}
