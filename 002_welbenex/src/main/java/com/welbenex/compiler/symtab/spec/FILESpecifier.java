package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The FILE attribute with its file attributes (RECORD, INPUT, ...) as written.
 */
public class FILESpecifier extends SymbolTypeSpecifier {
	/**
	 * Attributes as written, in order, filled through the live list.
	 */
	private final List<String> attributes = new ArrayList<>();

	@Override
	public boolean isFILE() {
		return true;
	}

	public List<String> getAttributes() {
		return attributes;
	}
}
