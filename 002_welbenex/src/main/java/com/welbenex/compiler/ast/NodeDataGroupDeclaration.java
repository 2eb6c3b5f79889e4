/*
 * Describes a structure declaration whose fields are child nodes; it may be based on an
 * expression, and it may be an array as its symbol says. Two flags, both starting true, let the
 * generator visit the node twice and do each step, declaring the class and instantiating it, once
 * only. Each flag is switched off when its step is done.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;
import com.welbenex.compiler.symtab.Symbol;

/**
 * The declaration of a structure, its fields as child nodes. The generator visits it twice:
 * first to declare the class, then to instantiate it.
 */
public class NodeDataGroupDeclaration extends NodeDataDeclaration {
	private NodeExpression based;
	/**
	 * Stays true until declarationCompleted is called, and nothing sets it back to true;
	 * instantiationRequired behaves the same way.
	 */
	private boolean declarationRequired = true;
	private boolean instantiationRequired = true;

	private NodeDataGroupDeclaration(Position start, Position stop, Token token, Symbol symbol) {
		super(start, stop, token, symbol);
	}

	public static NodeDataGroupDeclaration create(Position start, Position stop, Token token, Symbol symbol) {
		return new NodeDataGroupDeclaration(start, stop, token, symbol);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public NodeExpression getBased() {
		return based;
	}

	public void setBased(NodeExpression based) {
		this.based = based;
	}

	public boolean isBased() {
		return based != null;
	}

	public boolean isArray() {
		return getSymbol().isArray();
	}

	public boolean isDeclarationRequired() {
		return declarationRequired;
	}

	public void declarationCompleted() {
		declarationRequired = false;
	}

	public boolean isInstantiationRequired() {
		return instantiationRequired;
	}

	public void instantiationCompleted() {
		instantiationRequired = false;
	}
}
