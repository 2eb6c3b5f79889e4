/*
 * Keeps the DEFINED base reference given at construction and an optional POSITION parse tree that
 * stays null until setPosition is called. Of the SymbolType questions, only isDefined answers
 * true.
 */
package com.welbenex.compiler.symtab.decl;

import com.welbenex.compiler.symtab.SymbolType;
import com.welbenex.epli.pli.PLII.ExpressionContext;

/**
 * DEFINED base [POSITION(expression)].
 */
public class DefinedDeclarator extends SymbolType {
	private final String reference;
	private ExpressionContext position;

	public DefinedDeclarator(String reference) {
		this.reference = reference;
	}

	@Override
	public boolean isDefined() {
		return true;
	}

	public void setPosition(ExpressionContext position) {
		this.position = position;
	}
}
