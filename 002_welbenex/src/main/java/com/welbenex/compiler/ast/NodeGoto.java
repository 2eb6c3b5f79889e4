/*
 * A GOTO statement whose target is held as a Symbol rather than as a NodeLabel or a name string;
 * create sets it once, and the generator reads it with getLabel.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import com.welbenex.compiler.symtab.Symbol;

/**
 * GOTO label.
 */
public class NodeGoto extends Node {
	private Symbol label;

	private NodeGoto(Position start, Position stop, Token token, Symbol label) {
		super(start, stop, token);
		this.label = label;
	}

	public static NodeGoto create(Position start, Position stop, Token token, Symbol label) {
		return new NodeGoto(start, stop, token, label);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public Symbol getLabel() {
		return label;
	}
}
