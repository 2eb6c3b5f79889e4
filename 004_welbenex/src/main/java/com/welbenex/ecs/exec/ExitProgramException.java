package com.welbenex.ecs.exec;

/**
 * Leaves the running program (EXIT PROGRAM / GOBACK) back to its caller.
 */
public class ExitProgramException extends RuntimeException {
    /**
     * This exception has no message or cause; only its type matters.
     */
    static final long serialVersionUID = 1L;
}
