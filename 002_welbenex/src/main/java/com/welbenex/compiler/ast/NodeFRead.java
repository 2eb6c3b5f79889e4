/*
 * A READ statement: the file expression is fixed at creation, while the optional INTO target is
 * set later and may stay null.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * READ FILE(f) [INTO(x)].
 */
public class NodeFRead extends Node {
	private NodeExpression file;
	private NodeExpression into;

	private NodeFRead(Position start, Position stop, Token token, NodeExpression file) {
		super(start, stop, token);
		this.file = file;
	}

	public static NodeFRead create(Position start, Position stop, Token token, NodeExpression file) {
		return new NodeFRead(start, stop, token, file);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public NodeExpression getFile() {
		return file;
	}

	public NodeExpression getInto() {
		return into;
	}

	public void setInto(NodeExpression into) {
		this.into = into;
	}

	/**
	 * Reports whether setInto was given a non-null target, so a READ without INTO gives false.
	 */
	public boolean hasInto() {
		return into != null;
	}
}
