/*
 * Models a SELECT statement: the subject expression fixed at creation with no setter, the WHEN
 * branches in the order they are added to the live list from getWhens, and an optional OTHERWISE
 * node. accept sends the node to the generator's matching visit overload.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT (subject) with its WHENs and OTHERWISE.
 */
public class NodeSelect extends Node {
	private NodeExpression expression;
	private final List<NodeSelectWhen> whens = new ArrayList<>();
	private Node otherwise;

	private NodeSelect(Position start, Position stop, Token token, NodeExpression expression) {
		super(start, stop, token);
		this.expression = expression;
	}

	public static NodeSelect create(Position start, Position stop, Token token, NodeExpression expression) {
		return new NodeSelect(start, stop, token, expression);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public NodeExpression getExpression() {
		return expression;
	}

	public List<NodeSelectWhen> getWhens() {
		return whens;
	}

	public Node getOtherwise() {
		return otherwise;
	}

	public void setOtherwise(Node otherwise) {
		this.otherwise = otherwise;
	}

	/**
	 * Answers false until setOtherwise is given a non-null node.
	 */
	public boolean hasOtherwise() {
		return otherwise != null;
	}
}
