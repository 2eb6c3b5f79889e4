package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import com.welbenex.compiler.symtab.Symbol;

import java.util.ArrayList;
import java.util.List;

/**
 * A reference to a variable: its subscripts, and as child nodes the members that qualify it.
 */
public class NodeIdentifier extends NodeExpression {
	private Symbol symbol;
	/**
	 * Subscripts are kept apart from the child nodes, so setSide does not reach them; the list
	 * starts empty.
	 */
	private final List<NodeExpression> arrayExpressions = new ArrayList<>();
	/**
	 * False until set.
	 */
	private boolean usedUniqueName;

	private NodeIdentifier(Position start, Position stop, Token token, Symbol symbol) {
		super(start, stop, token);
		this.symbol = symbol;
	}

	public static NodeIdentifier create(Position start, Position stop, Token token, Symbol symbol) {
		return new NodeIdentifier(start, stop, token, symbol);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public List<NodeExpression> getArrayExpressions() {
		return arrayExpressions;
	}

	public boolean isUsedUniqueName() {
		return usedUniqueName;
	}

	public void setUsedUniqueName(boolean usedUniqueName) {
		this.usedUniqueName = usedUniqueName;
	}

	/**
	 * The innermost member of a qualified reference (A.B.C gives C), else this node.
	 */
	public NodeIdentifier getIdentifierNode() {
		NodeIdentifier last = this;
		// Follows every identifier child, so the last one wins: for A with children B and C, the
		// innermost member of C is returned.
		for (Node n : getNodes()) {
			if (n instanceof NodeIdentifier)
				last = ((NodeIdentifier) n).getIdentifierNode();
		}
		return last;
	}
}
