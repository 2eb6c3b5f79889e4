package com.welbenex.epli.mpp;

import com.welbenex.epli.Symbol;

import java.io.PrintStream;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Macro preprocessor, second pass: runs the preprocessor statements and writes the expanded
 * source to the output stream. The labels come from EPLPPhase1.
 */
public class EPLPPhase2 extends EPLPPhase2B {

	@SuppressWarnings("unchecked")
	public EPLPPhase2(Object labels, PrintStream outputStream) {
		// the preprocessor variables of a compile unit start from an empty table
		Symbol.Reset();
		statementLabels = (Map<String, ParserRuleContext>) labels;
		ppOut = outputStream;
	}
}
