package com.welbenex.compiler.symtab.decl;

import com.welbenex.compiler.symtab.SymbolType;

import java.util.ArrayList;
import java.util.List;

/**
 * The dimensions of an array: the lower and upper bound of each (the lower bound is 1 where the
 * declaration gives none).
 */
public class ArrayDeclarator extends SymbolType {
	/**
	 * Parallel lists: index i holds the lower and upper bound of dimension i.
	 */
	private final List<Integer> lowerBounds = new ArrayList<>();
	private final List<Integer> dimensions = new ArrayList<>();

	@Override
	public boolean isArray() {
		return true;
	}

	/**
	 * bound is stored as the upper bound of the new dimension.
	 */
	public void addDimension(int lowerBound, int bound) {
		lowerBounds.add(lowerBound);
		dimensions.add(bound);
	}

	public List<Integer> getLowerBounds() {
		return lowerBounds;
	}

	public List<Integer> getDimensions() {
		return dimensions;
	}
}
