package com.welbenex.pgm.sort;

/**
 * One condition of an INCLUDE or OMIT statement.
 */
public class IncludeCondition {
    /**
     * Starts with an empty expression that the parser fills in.
     */
    public ComplexExpression expression = new ComplexExpression();
}
