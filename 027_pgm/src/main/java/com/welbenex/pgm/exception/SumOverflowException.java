package com.welbenex.pgm.exception;

/**
 * A SUM total does not fit into its field.
 */
public class SumOverflowException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes through comparator and caller code undeclared.
     */
    public SumOverflowException(String message) {
        super(message);
    }
}
