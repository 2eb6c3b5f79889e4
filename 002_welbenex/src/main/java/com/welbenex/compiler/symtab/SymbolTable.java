package com.welbenex.compiler.symtab;

import com.welbenex.compiler.ExpressionParser;
import com.welbenex.compiler.symtab.decl.InitDeclarator;
import com.welbenex.compiler.symtab.spec.GroupSpecifier;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The scopes of a program, one per procedure, nested as the procedures are.
 */
public class SymbolTable {
	private final Map<String, Scope> scopes = new LinkedHashMap<>();
	private Scope currentScope;

	/**
	 * Opens the scope of a procedure inside the current one.
	 */
	public Scope enterScope(int line, String name) {
		// Must run before add, which defines into currentScope.
		currentScope = new Scope(name, currentScope);
		// A second procedure of the same name replaces the earlier one here, though nested scopes
		// still reach it through their parent links.
		scopes.put(name.toUpperCase(), currentScope);
		return currentScope;
	}

	/**
	 * Goes back to the enclosing scope; the outermost scope stays current once it is left.
	 */
	public void exitScope(int line, Scope scope) {
		// The scope passed in decides where to return, not currentScope.
		currentScope = scope.getParent() != null ? scope.getParent() : scope;
	}

	public Scope getCurrentScope() {
		return currentScope;
	}

	public Scope getScope(String name) {
		return scopes.get(name.toUpperCase());
	}

	/**
	 * Every scope, in the order the procedures appear.
	 */
	public Collection<Scope> getScopes() {
		return scopes.values();
	}

	/**
	 * Defines a symbol (a label) in the current scope.
	 */
	public void add(Symbol symbol) {
		currentScope.define(symbol);
	}

	/**
	 * Finds a name from the current scope outwards.
	 */
	public Symbol resolve(String name) {
		// Null before any scope has been entered.
		return currentScope == null ? null : currentScope.resolve(name);
	}

	/**
	 * Completes the table once every declaration is in: the INITIAL values become expressions,
	 * evaluated in the scope that declares the symbol.
	 */
	public void resolve() {
		// Call only after every declaration is in, as initializers may refer to later names.
		ExpressionParser parser = new ExpressionParser(this);
		for (Scope scope : scopes.values()) {
			for (Symbol symbol : scope.getSymbols()) {
				resolveInitializers(parser, scope, symbol);
			}
		}
	}

	private void resolveInitializers(ExpressionParser parser, Scope scope, Symbol symbol) {
		InitDeclarator init = (InitDeclarator) symbol.getInitDeclarator();
		if (init != null) {
			// The scope name makes names in INITIAL resolve from the declaring procedure outwards.
			init.resolve(parser, scope.getName());
		}
		GroupSpecifier group = (GroupSpecifier) symbol.getGroupSpecifier();
		if (group != null) {
			// Fields are not in the scope map themselves, so they are reached through their
			// structure.
			for (Symbol field : group.getFields()) {
				resolveInitializers(parser, scope, field);
			}
		}
	}
}
