/*
 * Gathers every NodeDataGroupDeclaration reachable from a tree's top-level nodes into one list,
 * relying on Walker's descent for all other node classes. Its group overload does not call
 * explore, so groups nested directly inside a group are not collected.
 */
package com.welbenex.compiler.generator;

import com.welbenex.compiler.ast.Node;
import com.welbenex.compiler.ast.NodeDataGroupDeclaration;
import com.welbenex.compiler.ast.SyntaxTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Walk the data declarations pulling out the group declarations.
 * 
 */
public class GroupWalker extends Walker {

	private final ArrayList<Node> results = new ArrayList<Node>();

	@Override
	public int process(String filename) {
		return 0;
	}

	@Override
	public Object visit(NodeDataGroupDeclaration node) {
		results.add(node);
		return null;
	}

	/**
	 * results is an instance field, so a second walk on the same object appends to the list from
	 * the first and returns that same list.
	 */
	public List<Node> walk(SyntaxTree ast) {
		for (Node node : ast.getNodes()) {
			node.accept(this);
		}
		
		return results;
	}
}
