/*
 * Marks a symbol declared ENTRY; only isEntry answers true for it.
 */
package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

/**
 * The ENTRY attribute.
 */
public class EntrySpecifier extends SymbolTypeSpecifier {

	@Override
	public boolean isEntry() {
		return true;
	}
}
