/*
 * Carries a note text into the generated code as a comment; create sets the text once, and the
 * generator reads it back with getNotes after accept.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A note carried into the generated code as a comment.
 */
public class NodeComment extends Node {
	private String notes;

	private NodeComment(Position start, Position stop, Token token, String notes) {
		super(start, stop, token);
		this.notes = notes;
	}

	public static NodeComment create(Position start, Position stop, Token token, String notes) {
		return new NodeComment(start, stop, token, notes);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public String getNotes() {
		return notes;
	}
}
