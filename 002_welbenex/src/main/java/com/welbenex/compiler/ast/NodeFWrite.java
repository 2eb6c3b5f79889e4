/*
 * Holds no operands in fields of its own, only Node's span, token and child list; accept passes it
 * to the Generator.visit overload for NodeFWrite.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * WRITE FILE(f) FROM(x).
 */
public class NodeFWrite extends Node {

	private NodeFWrite(Position start, Position stop, Token token) {
		super(start, stop, token);
	}

	public static NodeFWrite create(Position start, Position stop, Token token) {
		return new NodeFWrite(start, stop, token);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}
}
