package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the syntax tree: its source span, its kind and its child nodes. Each node type
 * hands itself to the matching Generator.visit overload.
 */
public abstract class Node {

	public enum Token {
		ASSIGMENT, BEGIN, CALL, COMMENT, DATADECLARATION, DO, EXECJAVA, FOR, GOTO, IDENTIFIER, IF, INTEGER, DECIMAL,
		STRING, ON, OPEN, PROCEDURE, PSEUDO, PUT, READ, RETURN, SELECT, UNTIL, WHILE, AND, OR, NOT, PLUS, MINUS,
		MULTIPLY, DIVIDE, EQ, NE, LT, LE, GT, GE
	}

	public enum Side {LEFT, RIGHT}

	private final Position start;
	private final Position stop;
	private final Token token;
	/**
	 * Child nodes in the order added; getNodes hands out this live list.
	 */
	private final List<Node> nodes = new ArrayList<>();

	protected Node(Position start, Position stop, Token token) {
		this.start = start;
		this.stop = stop;
		this.token = token;
	}

	/**
	 * Each subclass calls generator.visit(this), so overload resolution picks the visit for its
	 * own type.
	 */
	public abstract Object accept(Generator generator);

	public Position getStart() {
		return start;
	}

	public Position getStop() {
		return stop;
	}

	public Token getToken() {
		return token;
	}

	public List<Node> getNodes() {
		return nodes;
	}

	public void addNode(Node node) {
		nodes.add(node);
	}

	@Override
	public String toString() {
		// Gives e.g. NodeLabel[IDENTIFIER 3:1].
		return getClass().getSimpleName() + "[" + token + " " + start + "]";
	}
}
