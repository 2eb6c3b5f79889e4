package com.welbenex.compiler.symtab.spec;

import com.welbenex.compiler.symtab.SymbolTypeSpecifier;

/**
 * The BIT attribute with its length (-1 when none is given) and VARYING.
 */
public class BitSpecifier extends SymbolTypeSpecifier {
	/**
	 * -1 when the declaration gives no length.
	 */
	private final int length;
	private final boolean varying;

	public BitSpecifier(int length, boolean varying) {
		this.length = length;
		this.varying = varying;
	}

	@Override
	public boolean isBit() {
		return true;
	}

	public int getLength() {
		return length;
	}
}
