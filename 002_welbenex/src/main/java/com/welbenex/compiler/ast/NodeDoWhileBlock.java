/*
 * One node kind serves both DO WHILE and DO UNTIL, told apart only by the token given to create;
 * the loop condition is set afterwards through setExpression and is null until then.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * DO WHILE (Token.WHILE) or DO UNTIL (Token.UNTIL).
 */
public class NodeDoWhileBlock extends Node {
	private NodeExpression expression;

	private NodeDoWhileBlock(Position start, Position stop, Token token) {
		super(start, stop, token);
	}

	public static NodeDoWhileBlock create(Position start, Position stop, Token token) {
		return new NodeDoWhileBlock(start, stop, token);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public NodeExpression getExpression() {
		return expression;
	}

	public void setExpression(NodeExpression expression) {
		this.expression = expression;
	}
}
