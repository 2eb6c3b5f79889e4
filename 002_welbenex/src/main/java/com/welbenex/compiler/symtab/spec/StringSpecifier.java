package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

/**
 * The CHARACTER attribute with its length (-1 when none is given) and VARYING.
 */
public class StringSpecifier extends SymbolTypeSpecifier {
	private final int length;
	private final boolean varying;

	public StringSpecifier(int length, boolean varying) {
		this.length = length;
		this.varying = varying;
	}

	@Override
	public boolean isString() {
		return true;
	}

	public int getLength() {
		return length;
	}

	public boolean isVarying() {
		return varying;
	}
}
