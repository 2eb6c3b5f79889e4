package com.welbenex.compiler.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * The syntax tree of a compilation unit: its top-level nodes (the procedures).
 */
public class SyntaxTree {
	/**
	 * Procedures in the order added; getNodes returns this live list.
	 */
	private final List<Node> nodes = new ArrayList<>();

	public void addNode(Node node) {
		nodes.add(node);
	}

	public List<Node> getNodes() {
		return nodes;
	}
}
