package com.welbenex.pgm.sort;

/**
 * One comparison of an INCLUDE/OMIT COND=: the field (1-based start, length, format), the
 * operator and the value it is compared with, the operator joining it to the next comparison,
 * and whether a parenthesis opens before it or closes after it.
 */
public class ComplexExpression {
    public int fieldStart;
    public int fieldLength;
    public String format;
    public ComparissonOperator comparrisonOP;
    /**
     * Already decoded: C'AB' is held as AB, and a number as written.
     */
    public String comparisonValue;
    /**
     * Null on the last comparison, which joins nothing.
     */
    public ConditionOperators conditionOP;
    public boolean openingBracket;
    public boolean closingBracket;
}
