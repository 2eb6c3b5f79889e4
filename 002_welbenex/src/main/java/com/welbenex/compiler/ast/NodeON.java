/*
 * An ON unit whose condition is held as plain text rather than as an expression node; create sets
 * it once, it is read with getCondition, and nothing here checks it against known condition names.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * An ON unit: the condition and, as child node, its statement.
 */
public class NodeON extends Node {
	private String condition;

	private NodeON(Position start, Position stop, Token token, String condition) {
		super(start, stop, token);
		this.condition = condition;
	}

	public static NodeON create(Position start, Position stop, Token token, String condition) {
		return new NodeON(start, stop, token, condition);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public String getCondition() {
		return condition;
	}
}
