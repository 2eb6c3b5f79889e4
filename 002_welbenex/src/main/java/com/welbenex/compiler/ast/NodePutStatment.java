/*
 * Marks a PUT statement with two flags, skip and edit, which start false and are changed only
 * through their setters. The generator reads them after accept dispatches the node to its matching
 * visit overload.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A PUT statement.
 */
public class NodePutStatment extends Node {
	private boolean skip;
	private boolean edit;

	private NodePutStatment(Position start, Position stop, Token token) {
		super(start, stop, token);
	}

	public static NodePutStatment create(Position start, Position stop, Token token) {
		return new NodePutStatment(start, stop, token);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}
}
