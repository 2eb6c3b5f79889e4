package com.welbenex.ecs.exec;

/**
 * An abnormal end of a program: a message, a longer description, the exception that caused it,
 * the abend code and whether a registered abend handler is to be passed over.
 */
public class AbendException extends RuntimeException {
    static final long serialVersionUID = 1L;

    private final String longMessage;
    private final Throwable abendException;
    private final String abcode;
    private final boolean ignoreHandler;
    /**
     * A dump is requested unless setDump(false) is called.
     */
    private boolean dump = true;
    private boolean presented;
    private String programName;

    public AbendException(String message, String longMessage, Throwable exception, String abcode,
            boolean ignoreHandler) {
        // The cause also goes to super, so getCause returns the same object as getAbendException.
        super(message, exception);
        this.longMessage = longMessage;
        this.abendException = exception;
        this.abcode = abcode;
        this.ignoreHandler = ignoreHandler;
    }

    public String getLongMessage() {
        return longMessage;
    }

    /** The exception that caused the abend, or null. */
    public Throwable getAbendException() {
        return abendException;
    }

    public String getAbcode() {
        return abcode;
    }

    public boolean isIgnoreHandler() {
        return ignoreHandler;
    }

    public boolean hasDump() {
        return dump;
    }

    public void setDump(boolean dump) {
        this.dump = dump;
    }

    /** Whether the abend has already been shown to the operator. */
    public boolean hasBeenPresented() {
        return presented;
    }

    public void setPresented(boolean presented) {
        this.presented = presented;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * What CobolException.abend does without asking: -1, as no abend carries a behaviour of its
     * own, so the operator is asked.
     */
    public int getDefaultBehavior() {
        // This returns -1 for every instance.
        return -1;
    }

    /** The text a COBOL dump shows for this abend. */
    public String getDumpMessage() {
        // Parts that are null are left out. For example, abcode "X001", program "P1", message "m"
        // and long message "l" give "ABEND X001 in P1: m (l)". With all four null the result is
        // just "ABEND".
        StringBuilder text = new StringBuilder("ABEND");
        if (abcode != null)
            text.append(' ').append(abcode);
        if (programName != null)
            text.append(" in ").append(programName);
        if (getMessage() != null)
            text.append(": ").append(getMessage());
        if (longMessage != null)
            text.append(" (").append(longMessage).append(')');
        return text.toString();
    }
}
