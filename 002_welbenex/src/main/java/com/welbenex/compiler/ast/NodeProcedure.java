/*
 * A procedure node with its name, a main flag and a list of its labels, which callers fill through
 * the live list that getLabels returns; LabelParser produces such a list with the last label
 * first.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import java.util.ArrayList;
import java.util.List;

/**
 * A procedure: its statements as child nodes and the labels inside it.
 */
public class NodeProcedure extends Node {
	private String name;
	/**
	 * create sets main once, and nothing in this class changes it afterwards.
	 */
	private boolean main;
	private final List<NodeLabel> labels = new ArrayList<>();

	private NodeProcedure(Position start, Position stop, Token token, String name, boolean main) {
		super(start, stop, token);
		this.name = name;
		this.main = main;
	}

	public static NodeProcedure create(Position start, Position stop, Token token, String name, boolean main) {
		return new NodeProcedure(start, stop, token, name, main);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public String getName() {
		return name;
	}

	public boolean isMain() {
		return main;
	}

	public List<NodeLabel> getLabels() {
		return labels;
	}
}
