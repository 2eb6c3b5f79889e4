package com.welbenex.epli.mpp;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * The TO, BY and REPEAT expressions of a preprocessor DO statement (each may be null).
 */
public class ToByRepeat {
	/**
	 * Fields are set directly and any one may stay null.
	 */
	public ParserRuleContext toctx;
	public ParserRuleContext byctx;
	public ParserRuleContext repeatctx;
}
