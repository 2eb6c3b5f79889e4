package com.welbenex.pgm.sort;

/**
 * Logical operator that joins an INCLUDE/OMIT condition to the next one.
 */
public enum ConditionOperators {
    /**
     * & is read as AND, and | as OR.
     */
    AND, OR
}
