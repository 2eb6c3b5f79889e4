/*
 * Splits EPLI source into string, comment, EXEC and compiler-option partitions using predicate
 * rules built once in the constructor. Each rule returns a token whose data is a partition name
 * from IEPLIPartitions, and text that matches no rule gets no EPLI partition.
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

public class EPLIFastPartitionScanner extends RuleBasedPartitionScanner implements IEPLIPartitions{

    public EPLIFastPartitionScanner(IColorManager col) {
        initRules(col);
    }

    public void initRules(IColorManager col) {

        List<IPredicateRule> list = new ArrayList<IPredicateRule>();
        
        // Rules are tried in list order, so at a given offset the earlier rule wins.
        list.add(new SingleLineRule("\'","\'", new Token(EPLI_SINGLE_QUOTE_STRING)));
        list.add(new SingleLineRule("\"","\"",new Token(EPLI_DOUBLE_QUOTE_STRING)));
        list.add(new EndOfLineRule("//", new Token(EPLI_SINGLE_LINE_COMMENT)));
        list.add(new MultiLineRule("/*","*/",new Token(EPLI_MULTI_LINE_COMMENT)));
        // EXEC and process blocks may span several lines and end at the first semicolon; the
        // trailing space is part of each start sequence.
        list.add(new MultiLineRule("EXEC ",";",new Token(EPLI_EXEC_CICS)));
        list.add(new MultiLineRule("%process ",";", new Token(EPLI_COMPILER_OPTIONS)));
        list.add(new MultiLineRule("*process ",";", new Token(EPLI_COMPILER_OPTIONS)));
        
        IPredicateRule[] result = new IPredicateRule[list.size()];
        list.toArray(result);
        setPredicateRules(result);
    }

}
