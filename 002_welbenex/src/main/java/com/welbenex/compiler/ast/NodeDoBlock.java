/*
 * For a counted loop with Token.FOR, the variable and the start and stop expressions are set after
 * creation through setters; for a plain DO group they stay null because nothing sets them.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A DO group, or with Token.FOR a counted loop over variable from start to stop.
 */
public class NodeDoBlock extends Node {
	/**
	 * The loop variable is kept as a plain name, not a Symbol or NodeIdentifier, so the generator
	 * gets only its text.
	 */
	private String variable;
	private NodeExpression startExpression;
	/**
	 * This is separate from getStop, which is the source Position inherited from Node.
	 */
	private NodeExpression stopExpression;

	private NodeDoBlock(Position start, Position stop, Token token) {
		super(start, stop, token);
	}

	public static NodeDoBlock create(Position start, Position stop, Token token) {
		return new NodeDoBlock(start, stop, token);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public NodeExpression getStartExpression() {
		return startExpression;
	}

	public void setStartExpression(NodeExpression startExpression) {
		this.startExpression = startExpression;
	}

	public NodeExpression getStopExpression() {
		return stopExpression;
	}

	public void setStopExpression(NodeExpression stopExpression) {
		this.stopExpression = stopExpression;
	}
}
