package com.welbenex.compiler.symtab.decl;

import com.welbenex.compiler.symtab.SymbolType;

import java.util.ArrayList;
import java.util.List;

/**
 * The dimensions of an array (upper bounds; the lower bound is 1).
 */
public class ArrayDeclarator extends SymbolType {
	private final List<Integer> dimensions = new ArrayList<>();

	@Override
	public boolean isArray() {
		return true;
	}

	public void addDimension(int bound) {
		dimensions.add(bound);
	}

	public List<Integer> getDimensions() {
		return dimensions;
	}
}
