package com.welbenex.pgm.sort;

/**
 * Relational operator of an INCLUDE/OMIT condition.
 */
public enum ComparissonOperator {
    /**
     * Parsing uppercases the card's word and looks it up with valueOf.
     */
    EQ, NE, GT, GE, LT, LE
}
