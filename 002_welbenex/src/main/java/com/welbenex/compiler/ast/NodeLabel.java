/*
 * A statement label kept by name; LabelParser creates one per label prefix, with both start and
 * stop at the prefix's first token and with token IDENTIFIER, and NodeProcedure keeps a list of
 * them.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A statement label.
 */
public class NodeLabel extends Node {
	private String name;

	private NodeLabel(Position start, Position stop, Token token, String name) {
		super(start, stop, token);
		this.name = name;
	}

	public static NodeLabel create(Position start, Position stop, Token token, String name) {
		return new NodeLabel(start, stop, token, name);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public String getName() {
		return name;
	}
}
