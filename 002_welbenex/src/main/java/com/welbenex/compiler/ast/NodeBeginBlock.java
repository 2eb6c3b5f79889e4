/*
 * Carries nothing beyond Node's span, token and child list; accept passes it to the
 * Generator.visit overload for NodeBeginBlock.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A BEGIN block.
 */
public class NodeBeginBlock extends Node {

	private NodeBeginBlock(Position start, Position stop, Token token) {
		super(start, stop, token);
	}

	public static NodeBeginBlock create(Position start, Position stop, Token token) {
		return new NodeBeginBlock(start, stop, token);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}
}
