package com.welbenex.ecs.exception;

/**
 * Base of the COBOL exception conditions (EC-ALL) that the runtime raises.
 */
public class EcAll extends RuntimeException {
    static final long serialVersionUID = 1L;

    /**
     * Each subclass passes its condition name as the message. The class is unchecked, so no throws
     * clauses are needed.
     */
    public EcAll(String message) {
        super(message);
    }
}
