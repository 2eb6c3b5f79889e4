package com.welbenex.ecs.exec;

/**
 * A paragraph of a program in its context: what a PERFORM, an error or abend handler, an XML
 * PARSE processing procedure or a screen event runs.
 */
public class ProcedurePointer {

    private final Object program;
    private final Context context;
    private final int paragraph;

    public ProcedurePointer(Object program, Context context, int paragraph) {
        this.program = program;
        this.context = context;
        this.paragraph = paragraph;
    }

    public ProcedurePointer(ProcedurePointer other) {
        this(other.program, other.context, other.paragraph);
    }

    public Object getProgramObject() {
        return program;
    }

    public Context getContext() {
        return context;
    }

    public int getParagraph() {
        return paragraph;
    }

    /** The name of the program that holds the paragraph. */
    public String getName() {
        if (context != null && context.programName != null)
            return context.programName;
        return program == null ? null : program.getClass().getName();
    }

    public String getIdentifier() {
        return String.valueOf(paragraph);
    }

    public String getString() {
        return getName() + '.' + paragraph;
    }

    public String toDebugString2() {
        return " program=" + getName() + " paragraph=" + paragraph;
    }

    /** PERFORM the paragraph: run it alone and come back. */
    public void perform() {
        try {
            if (program instanceof ICobolProgram)
                ((ICobolProgram) program).perform(paragraph, paragraph);
            else if (program instanceof Runnable)
                ((Runnable) program).run();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IPCException(t, "Cannot perform " + getString());
        }
    }

    /** Run the program from the paragraph on (as a GO TO to it). */
    public void run() {
        try {
            if (program instanceof ICobolProgram)
                ((ICobolProgram) program).run(paragraph, -1);
            else if (program instanceof Runnable)
                ((Runnable) program).run();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IPCException(t, "Cannot run " + getString());
        }
    }
}
