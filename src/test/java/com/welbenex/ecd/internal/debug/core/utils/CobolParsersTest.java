/*
 * Calls CobolParsers.parseConditionalBreak with every argument but the condition null, so only
 * comparisons of literals are checked: relational operators, NOT =, AND, OR, parentheses and
 * quoted literals holding spaces.
 */
package com.welbenex.ecd.internal.debug.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Conditions on literals only, which need no target to evaluate. */
class CobolParsersTest {

	private static boolean eval(String condition) {
		return CobolParsers.parseConditionalBreak(null, condition, null, null, null);
	}

	@Test
	void literalConditionsAreEvaluated() {
		assertEquals(true, eval("1 < 2"));
		assertEquals(false, eval("2 < 1"));
		assertEquals(true, eval("4 >= 4"));
		assertEquals(true, eval("'A' NOT = 'B'"));
		assertEquals(false, eval("'A' = 'B'"));
	}

	@Test
	void logicalOperatorsAndParentheses() {
		assertEquals(true, eval("1 = 1 AND 3 > 2"));
		assertEquals(false, eval("1 = 1 AND 3 < 2"));
		assertEquals(true, eval("(1 > 2) OR 5 = 5"));
	}

	@Test
	void quotedLiteralWithSpaceIsOneTerm() {
		// The space inside quotes does not split the literal.
		assertEquals(true, eval("'A B' = 'A B'"));
	}

	@Test
	void falseTermBeforeAndGoesOnToLaterOr() {
		// 1 = 2 is false, yet the whole is true: the false AND pair does not stop the OR that
		// follows, with or without enclosing parentheses.
		assertEquals(true, eval("1 = 2 AND 3 = 3 OR 4 = 4"));
		assertEquals(true, eval("(1 = 2 AND 3 = 3 OR 4 = 4)"));
	}
}
