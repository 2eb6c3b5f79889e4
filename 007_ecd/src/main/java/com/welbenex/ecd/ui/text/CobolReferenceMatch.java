/*
 * Defines a line-unit search match that keeps its own start and length, which the result page uses
 * to shade the matched text.
 */
package com.welbenex.ecd.ui.text;

import org.eclipse.search.ui.text.Match;

public class CobolReferenceMatch extends Match
{
	int start;
	int length;
	
	public CobolReferenceMatch(Object element, int offset, int start,  int length) {
		super(element, Match.UNIT_LINE, offset, start);
		this.start = start;
		this.length = length;
	}
}
