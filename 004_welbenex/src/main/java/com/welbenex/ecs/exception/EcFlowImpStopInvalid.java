package com.welbenex.ecs.exception;

/**
 * EC-FLOW-IMP-STOP-INVALID: a STOP RUN where the program may not end the run unit (inside a
 * transaction environment).
 */
public class EcFlowImpStopInvalid extends EcAll {
    static final long serialVersionUID = 1L;

    public EcFlowImpStopInvalid() {
        // Every instance carries the same fixed message, the condition name.
        super("EC-FLOW-IMP-STOP-INVALID");
    }
}
