package com.welbenex.epli.mpp;

import com.welbenex.epli.Symbol;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A preprocessor DO group: its block number and how it loops (type 1 DO; type 2 DO WHILE/UNTIL;
 * type 3 DO var = start TO/BY/REPEAT; type 4 DO FOREVER; type 5 skipped).
 */
public class PPBlock {
	private int blkno;
	private boolean forever;
	private boolean skip;
	private WhileUntil whileUntil;
	private Symbol loopVariable;
	/**
	 * Null unless the loop-variable constructor was used.
	 */
	private Integer startingValue;
	private ToByRepeat toByRepeat;

	/** DO; */
	public PPBlock(int blkno) {
		this.blkno = blkno;
	}

	/** DO WHILE/UNTIL */
	public PPBlock(int blkno, WhileUntil whileUntil) {
		this.blkno = blkno;
		this.whileUntil = whileUntil;
	}

	/** DO var = start TO/BY/REPEAT [WHILE/UNTIL] */
	public PPBlock(int blkno, Symbol loopVariable, int startingValue, ToByRepeat toByRepeat, WhileUntil whileUntil) {
		this.blkno = blkno;
		this.loopVariable = loopVariable;
		this.startingValue = startingValue;
		this.toByRepeat = toByRepeat;
		this.whileUntil = whileUntil;
	}

	/** true: DO FOREVER; false: a group that is skipped */
	public PPBlock(int blkno, boolean forever) {
		this.blkno = blkno;
		this.forever = forever;
		// Exactly one of forever and skip is true for a block made by this constructor.
		this.skip = !forever;
	}

	public int getBlkno() {
		return blkno;
	}

	public boolean isForever() {
		return forever;
	}

	public boolean isSkip() {
		return skip;
	}

	public boolean isNonLooping() {
		// True for a plain DO, and for a DO var = start with no TO/BY/REPEAT and no WHILE/UNTIL.
		return !forever && !skip && whileUntil == null && toByRepeat == null;
	}

	public Symbol getLoopVariable() {
		return loopVariable;
	}

	public Integer getStartingValue() {
		return startingValue;
	}

	public ParserRuleContext getWhileExpressionContext() {
		// These getters return null when the clause is absent as a whole, as well as when the
		// single expression is absent.
		return whileUntil == null ? null : whileUntil.whilectx;
	}

	public ParserRuleContext getUntilExpressionContext() {
		return whileUntil == null ? null : whileUntil.untilctx;
	}

	public ParserRuleContext getEndingExpressionContext() {
		return toByRepeat == null ? null : toByRepeat.toctx;
	}

	public ParserRuleContext getIncrementExpressionContext() {
		return toByRepeat == null ? null : toByRepeat.byctx;
	}

	public ParserRuleContext getRepeatExpressionContext() {
		return toByRepeat == null ? null : toByRepeat.repeatctx;
	}
}
