package com.welbenex.epli.mpp;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * The WHILE and UNTIL expressions of a preprocessor DO statement (either may be null).
 */
public class WhileUntil {
	/**
	 * Fields are set directly and either may stay null.
	 */
	public ParserRuleContext whilectx;
	public ParserRuleContext untilctx;
}
