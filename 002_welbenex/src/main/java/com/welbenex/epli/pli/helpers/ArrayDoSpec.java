/*
 * Generates the Java loops for an implied DO over one array in a GET or PUT, with one spec per
 * dimension. The second constructor wraps an existing spec as its nest and makes itself that
 * spec's parent, so a chain is built from the innermost dimension outward and generation starts at
 * the outermost spec. genArrayDoSpec writes one inclusive for loop per spec and recurses into
 * nest. Only the innermost spec, and only for PUT, writes the print of one element, naming its own
 * loop variable first and then each enclosing one. consistencyError checks every spec's range
 * against the array's constant bounds, down the chain.
 */
package com.welbenex.epli.pli.helpers;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLITYPES;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import com.welbenex.epli.pli.GenerationA;
import com.welbenex.epli.runtime.BitN;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * One dimension of an implied DO over an array in GET/PUT, nested for each further dimension.
 */
public class ArrayDoSpec {
	private GenerationA generationA;
	public boolean isPut;
	public Symbol array;
	public String reference;
	public int dimension, from, to;
	public ArrayDoSpec nest, parent;
	public ArrayDoSpec(GenerationA generationA, boolean isPut, Symbol array, int dimension, String reference, int from, int to) {
		this.generationA = generationA;
		this.isPut = isPut;
		this.array = array;
		this.dimension = dimension;
		this.from = from;
		this.to = to;
		this.reference = Utils.CamelBack(reference.toLowerCase());
		this.nest = null;
		this.parent = null;
	}
	public ArrayDoSpec(GenerationA generationA, boolean isPut, ArrayDoSpec doSpec, int dimension, String reference, int from, int to) {
		this.generationA = generationA;
		this.isPut = isPut;
		this.array = doSpec.array;
		this.dimension = dimension;
		this.from = from;
		this.to = to;
		this.reference = Utils.CamelBack(reference.toLowerCase());
		this.nest = doSpec;
		// Links back so that the innermost spec can later collect the loop variables of every
		// enclosing spec.
		doSpec.parent = this;
	}
	public void genArrayDoSpec(String PutGetItemInfoStream) {
		// The upper bound is inclusive, so a spec from 1 to 3 runs its body three times; the loop
		// is closed at the end of the method, after any nested loops.
		generationA.generate("%nfor (int %1$s=%2$s; %1$s<=%3$s; %1$s++) {", reference, from, to);
		if (nest != null) {
			nest.genArrayDoSpec(PutGetItemInfoStream);
		} else {
			if (isPut) {
				StringBuilder format = new StringBuilder("String.format(\"");
				StringBuilder buffer = new StringBuilder();
				format.append(this.array.getName());
				format.append("(%d");
				buffer.append(reference);
				{
					// The innermost index comes first, then each parent's outward. With inner
					// variable i and outer j, the print reads like A(%d,%d)= %s, with arguments
					// i,j and the element got by i,j.
					ArrayDoSpec ascend = parent;
					while (ascend != null) {
						format.append(",%d");
						buffer.append(",");
						buffer.append(ascend.reference);
						ascend = ascend.parent;
					}
				}
				// indices is taken before the element access is appended, so the same index list
				// serves both the format arguments and the get call.
				String indices = buffer.toString(); buffer.append(",").append(array.referencedName()).append(".get(").append(indices).append(")");
				if (this.array.getAttributes().isString()) {
					format.append(")= \'%s\' \"");
					// Each quote in the value is doubled, and the final parenthesis closes
					// String.format.
					buffer.append(".replace(\"\'\",\"\'\'\"))"); // Simply output the string quoted
				} else
				if (this.array.getAttributes().isBit()) {
					format.append(")= \'%s\'B \"");
					buffer.append(")");
				} else {
					format.append(")= %s \"");
					buffer.append(")"); // do not output the string quoted
				}
				generationA.generate("%n%1$s.print(%2$s);", PutGetItemInfoStream, format.append(", ").append(buffer).toString());
			}
		}
		generationA.generate("%n}");
	}
	/**
	 * Returns true when the spec does not fit: the symbol is not an array, the dimension lies
	 * beyond the declared ones, a bound is not an integer constant, or the range falls outside the
	 * bounds; dimension counts from 1.
	 */
	public boolean consistencyError() {
		if (!array.getAttributes().isArray()) return true;
		if (dimension > array.getAttributes().getDimensions()) return true;
		int bound;
		try {
			bound=Integer.parseInt(array.getAttributes().getLBound(dimension-1));
		} catch (NumberFormatException e) {
			return true;
		}
		if (from < bound) return true;
		try {
			bound=Integer.parseInt(array.getAttributes().getHBound(dimension-1));
		} catch (NumberFormatException e) {
			return true;
		}
		if (to > bound) return true;
		// Each nested spec is checked the same way, so one misfit anywhere in the chain fails the
		// whole DO.
		if (nest != null) return nest.consistencyError();
		return false;
	}
	public String toString() {
		return "ArrayDoSpec: ["+(isPut ? "PUT " : "GET ")+(array != null ? array.referencedName() : String.format("%-"+dimension*4+"s",""))+", DIM "+dimension+", (DO "+reference+"="+from+", "+to+")"+(nest != null ? "\n\t["+nest.toString() : "")+"]"; }
}
