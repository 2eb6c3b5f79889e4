/*
 * Marks a symbol declared BUILTIN; among the SymbolType questions, only isBuiltin answers true.
 */
package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

/**
 * The BUILTIN attribute.
 */
public class BuiltinSpecifier extends SymbolTypeSpecifier {

	@Override
	public boolean isBuiltin() {
		return true;
	}
}
