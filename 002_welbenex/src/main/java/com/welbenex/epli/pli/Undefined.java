package com.welbenex.epli.pli;

import com.welbenex.epli.Symbol;

import java.util.List;

/**
 * A name used in a declaration (a BASED locator, an array bound) before it is declared. Phase 1
 * records the symbols that depend on it in {@link #associated} and resolves them once the name
 * is known.
 */
public class Undefined {
	/**
	 * This is null until a dependent symbol is added; resolveUndefined then skips it.
	 */
	public List<Symbol> associated;
}
