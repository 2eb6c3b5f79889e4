/*
 * Declares a single data item and holds nothing beyond the symbol kept by NodeDataDeclaration;
 * accept routes it to the Generator.visit overload for NodeDataItemDeclaration, apart from the
 * structure case in NodeDataGroupDeclaration.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;
import com.welbenex.compiler.symtab.Symbol;

/**
 * The declaration of one data item (not a structure).
 */
public class NodeDataItemDeclaration extends NodeDataDeclaration {

	private NodeDataItemDeclaration(Position start, Position stop, Token token, Symbol symbol) {
		super(start, stop, token, symbol);
	}

	public static NodeDataItemDeclaration create(Position start, Position stop, Token token, Symbol symbol) {
		return new NodeDataItemDeclaration(start, stop, token, symbol);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}
}
