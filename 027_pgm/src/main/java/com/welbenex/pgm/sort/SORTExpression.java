package com.welbenex.pgm.sort;

/**
 * One key of SORT/MERGE FIELDS=: 1-based start, length, format and order.
 */
public class SORTExpression {
    /**
     * Counted from 1. Ascending is false only for order D.
     */
    public int fieldStart;
    public int fieldLength;
    public String format;
    public boolean ascending;
}
