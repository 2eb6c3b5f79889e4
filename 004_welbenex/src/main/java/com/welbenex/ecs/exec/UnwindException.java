package com.welbenex.ecs.exec;

/**
 * Unwinds the Java stack of the programs in between to a handler registered in a calling program
 * (a procedure pointer), or, with RETURN, out of the program that catches it.
 */
public class UnwindException extends RuntimeException {
    static final long serialVersionUID = 1L;

    /** Unwind out of the catching program back to its caller. */
    public static final int RETURN = 0;

    private final transient ProcedurePointer target;

    /**
     * Whatever the kind, an unwind made here has no target, so unwind() treats it as RETURN.
     */
    public UnwindException(int kind) {
        super("UNWIND RETURN");
        target = null;
    }

    public UnwindException(ProcedurePointer target) {
        super("UNWIND TO " + target.getName());
        this.target = target;
    }

    /**
     * Called where a program catches the unwind: with RETURN the program just returns; when the
     * handler belongs to this program (or context) it is run here; else the unwind goes on to
     * the caller.
     */
    public void unwind(Context context, Object program) {
        if (target == null)
            return;
        // Either the same context or the same program object is enough to run the handler here.
        if (target.getContext() == context || target.getProgramObject() == program) {
            target.run();
            return;
        }
        // The same object is rethrown, so the target travels on to the next catching program up
        // the stack.
        throw this;
    }
}
