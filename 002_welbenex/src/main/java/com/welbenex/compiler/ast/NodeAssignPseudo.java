/*
 * Assigns an expression to a pseudovariable named by a plain string rather than by a
 * NodeIdentifier, so no symbol is attached; name and expression are both set once by create.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * An assignment to a pseudovariable.
 */
public class NodeAssignPseudo extends Node {
	private String name;
	private NodeExpression expression;

	private NodeAssignPseudo(Position start, Position stop, Token token, String name, NodeExpression expression) {
		super(start, stop, token);
		this.name = name;
		this.expression = expression;
	}

	public static NodeAssignPseudo create(Position start, Position stop, Token token, String name, NodeExpression expression) {
		return new NodeAssignPseudo(start, stop, token, name, expression);
	}

	/**
	 * The override matters because Java picks the visit overload by the static type of this, which
	 * here is NodeAssignPseudo.
	 */
	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public String getName() {
		return name;
	}

	public NodeExpression getExpression() {
		return expression;
	}
}
