package com.welbenex.ecs.exec;

/**
 * The values of ACCEPT FROM SYSTEM-INFO, TERMINAL-INFO, EXCEPTION-STATUS and INPUT-STATUS.
 */
public class AcceptSpecial {

    private AcceptSpecial() {
    }

    /** Operating system name and version, and the user name. */
    public static String acceptSystemInfo() {
        // A missing property appears as the text "null".
        return System.getProperty("os.name") + ' ' + System.getProperty("os.version") + ' '
                + System.getProperty("user.name");
    }

    /** The terminal of the current screen I/O, or blank when the program has none. */
    public static String acceptTerminalInfo(Object io) {
        // The text is whatever the I/O object's toString gives.
        return io == null ? "" : io.toString();
    }

    /** "000": no key exception has been raised by an ACCEPT of this runtime. */
    public static String acceptExceptionStatus() {
        // This is a constant; nothing is looked up.
        return "000";
    }

    /** "1" when standard input is not a terminal (redirected), else "0". */
    public static String acceptInputStatus() {
        // System.console() is null whenever the JVM has no interactive console, not only when
        // input is redirected.
        return System.console() == null ? "1" : "0";
    }
}
