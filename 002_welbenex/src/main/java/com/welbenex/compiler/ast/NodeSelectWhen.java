/*
 * Models one WHEN branch. Its compared values go into a list that has no adder here and is filled
 * through getConditions, which returns the live list rather than a copy. Values keep the order
 * they are added in, and accept dispatches the node to the generator's visit overload for this
 * type.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import java.util.ArrayList;
import java.util.List;

/**
 * One WHEN of a SELECT: its values and, as child nodes, its statement.
 */
public class NodeSelectWhen extends Node {
	private final List<NodeExpression> conditions = new ArrayList<>();

	private NodeSelectWhen(Position start, Position stop, Token token) {
		super(start, stop, token);
	}

	public static NodeSelectWhen create(Position start, Position stop, Token token) {
		return new NodeSelectWhen(start, stop, token);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public List<NodeExpression> getConditions() {
		return conditions;
	}
}
