/*
 * A constant in an expression whose value is kept as a string; the token, such as INTEGER, DECIMAL
 * or STRING, tells its kind, and the generator reads the text with getValue.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A constant, kept as Java source text.
 */
public class NodeLiteral extends NodeExpression {
	private String value;

	private NodeLiteral(Position start, Position stop, Token token, String value) {
		super(start, stop, token);
		this.value = value;
	}

	public static NodeLiteral create(Position start, Position stop, Token token, String value) {
		return new NodeLiteral(start, stop, token, value);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public String getValue() {
		return value;
	}
}
