package com.welbenex.compiler.symtab.decl;

import com.welbenex.compiler.ExpressionParser;
import com.welbenex.compiler.ast.NodeExpression;
import com.welbenex.compiler.symtab.SymbolType;
import com.welbenex.epli.pli.PLII.ConstantContext;
import com.welbenex.epli.pli.PLII.ExpressionContext;
import com.welbenex.epli.pli.PLII.ReferenceContext;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * The INITIAL values in order; SymbolTable.resolve turns them into expressions once all names
 * are declared.
 */
public class InitDeclarator extends SymbolType {
	/**
	 * INITIAL items of mixed kinds, kept in one list to keep source order.
	 */
	private final List<ParserRuleContext> items = new ArrayList<>();
	private final List<NodeExpression> initializers = new ArrayList<>();

	@Override
	public boolean isInit() {
		return true;
	}

	public void addExpression(ExpressionContext expression) {
		items.add(expression);
	}

	public void addConstant(ConstantContext constant) {
		items.add(constant);
	}

	public void addReference(ReferenceContext reference) {
		items.add(reference);
	}

	/**
	 * Parses the items in the named scope; a second call changes nothing.
	 */
	public void resolve(ExpressionParser parser, String scope) {
		// Items that all parse to null leave this empty, so a later call parses them again.
		if (initializers.isEmpty()) {
			for (ParserRuleContext item : items) {
				NodeExpression e = parser.parseItem(item, scope);
				// Null results are dropped, so an initializer's index need not match its item's
				// index.
				if (e != null)
					initializers.add(e);
			}
		}
	}

	public List<NodeExpression> getInitializers() {
		return initializers;
	}
}
