/*
 * Holds an IF with a condition, a then node and an optional else node, plus an ordered list of
 * NodeIfBlock else-if arms filled through the live list that getElseIf returns.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import java.util.ArrayList;
import java.util.List;

/**
 * IF condition THEN ... ELSE ...; a SELECT without subject adds its later WHENs as else-ifs.
 */
public class NodeIfBlock extends Node {
	private NodeExpression condition;
	private Node then;
	/**
	 * Named _else because else is a Java keyword; it stays null when there is no ELSE branch.
	 */
	private Node _else;
	private final List<NodeIfBlock> elseIf = new ArrayList<>();

	private NodeIfBlock(Position start, Position stop, Token token, NodeExpression condition) {
		super(start, stop, token);
		this.condition = condition;
	}

	public static NodeIfBlock create(Position start, Position stop, Token token, NodeExpression condition) {
		return new NodeIfBlock(start, stop, token, condition);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public NodeExpression getCondition() {
		return condition;
	}

	/**
	 * The condition is given to create but can still be replaced afterwards through this setter.
	 */
	public void setCondition(NodeExpression condition) {
		this.condition = condition;
	}

	public Node getThen() {
		return then;
	}

	public void setThen(Node then) {
		this.then = then;
	}

	public List<NodeIfBlock> getElseIf() {
		return elseIf;
	}

	public Node getElse() {
		return _else;
	}

	public void setElse(Node _else) {
		this._else = _else;
	}
}
