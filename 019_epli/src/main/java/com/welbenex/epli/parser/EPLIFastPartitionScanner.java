/*
 * Divides an EPLI document into partitions for quoted strings, line and block comments, and
 * compiler-option blocks, so that each kind of region can be handled apart from plain code. The
 * rules are built once in initRules and handed to the base scanner.
 */
package com.welbenex.epli.parser;

import com.welbenex.epli.editor.IColorManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class EPLIFastPartitionScanner 
		   extends RuleBasedPartitionScanner 
		   implements IEPLIPartitions {
	
	public EPLIFastPartitionScanner(IColorManager colorManager) 
	{		
		 initRules(colorManager);
	}

	public void initRules(IColorManager colorManager)
	{
		List<IPredicateRule> rules = new ArrayList<IPredicateRule>();

		rules.add(new SingleLineRule("'", "'", new Token(EPLI_SINGLE_QUOTE_STRING) ));
		rules.add(new SingleLineRule("\"", "\"", // may have to make pattern "\"(.)*\"" where "." includes \"
									 new Token(EPLI_DOUBLE_QUOTE_STRING) ));

		rules.add(new EndOfLineRule( "//", new Token(EPLI_SINGLE_LINE_COMMENT) ) );
		rules.add(new MultiLineRule( "/*", "*/", new Token(EPLI_MULTI_LINE_COMMENT) ) );

		// Both forms, each with its trailing space, open a compiler-options partition that may
		// span lines and ends at the first semicolon.
		rules.add(new MultiLineRule( "%process ", ";", new Token(EPLI_COMPILER_OPTIONS) ) );
		rules.add(new MultiLineRule( "*process ", ";", new Token(EPLI_COMPILER_OPTIONS) ) );
		IPredicateRule[] result = new IPredicateRule[rules.size()];
		rules.toArray(result);
		setPredicateRules(result);
	}
}
