/*
 * An OPEN statement naming one or more files; files is a live list that callers fill through
 * getFiles, since the class has no adder, and its order is the order of insertion.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import java.util.ArrayList;
import java.util.List;

/**
 * OPEN of one or more files.
 */
public class NodeFOpen extends Node {
	private final List<NodeExpression> files = new ArrayList<>();

	private NodeFOpen(Position start, Position stop, Token token) {
		super(start, stop, token);
	}

	public static NodeFOpen create(Position start, Position stop, Token token) {
		return new NodeFOpen(start, stop, token);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public List<NodeExpression> getFiles() {
		return files;
	}
}
