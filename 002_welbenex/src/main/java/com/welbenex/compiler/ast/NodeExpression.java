package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * An expression with the type it evaluates to and the side of an assignment it stands on (LEFT,
 * a target, until it is marked as a value).
 */
public abstract class NodeExpression extends Node {
	private TypeEvaluated evaluatedType;
	/**
	 * Starts as LEFT; only setSide changes it.
	 */
	private Side side = Side.LEFT;

	protected NodeExpression(Position start, Position stop, Token token) {
		super(start, stop, token);
	}

	/**
	 * Fallback overload; subclasses override accept to reach their own visit.
	 */
	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public TypeEvaluated getEvaluatedType() {
		return evaluatedType;
	}

	public void setEvaluatedType(TypeEvaluated evaluatedType) {
		this.evaluatedType = evaluatedType;
	}

	public Side getSide() {
		return side;
	}

	/**
	 * Marks this expression and the expressions inside it.
	 */
	public void setSide(Side side) {
		this.side = side;
		// Recurses through child nodes only; an expression held in a field is not reached.
		for (Node n : getNodes()) {
			if (n instanceof NodeExpression)
				((NodeExpression) n).setSide(side);
		}
	}
}
