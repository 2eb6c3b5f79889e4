package com.welbenex.ecs.exception;

/**
 * EC-PROGRAM-PTR-NULL: a CALL through a null program or procedure pointer, or of no program.
 */
public class EcProgramPtrNull extends EcAll {
    static final long serialVersionUID = 1L;

    public EcProgramPtrNull() {
        // Every instance carries the same fixed message, the condition name.
        super("EC-PROGRAM-PTR-NULL");
    }
}
