package com.welbenex.compiler.symtab;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The names declared in one procedure. Names are matched without regard to case, as in PL/I.
 */
public class Scope {
	private final String name;
	private final Scope parent;
	/**
	 * Keys are upper-cased names; insertion order keeps declaration order.
	 */
	private final Map<String, Symbol> symbols = new LinkedHashMap<>();

	public Scope(String name, Scope parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public Scope getParent() {
		return parent;
	}

	/**
	 * A later definition of the same name replaces the earlier one.
	 */
	public void define(Symbol symbol) {
		// The original spelling stays in the Symbol; only the key is upper-cased.
		symbols.put(symbol.getName().toUpperCase(), symbol);
	}

	/**
	 * Looks in this scope only.
	 */
	public Symbol inScope(String name) {
		return symbols.get(name.toUpperCase());
	}

	/**
	 * Looks in this scope, then in the enclosing ones.
	 */
	public Symbol resolve(String name) {
		// The innermost definition wins, so an inner name hides an outer one.
		for (Scope s = this; s != null; s = s.parent) {
			Symbol symbol = s.inScope(name);
			if (symbol != null)
				return symbol;
		}
		return null;
	}

	Collection<Symbol> getSymbols() {
		return symbols.values();
	}
}
