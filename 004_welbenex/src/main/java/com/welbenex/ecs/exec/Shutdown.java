package com.welbenex.ecs.exec;

/**
 * Ends the run unit: STOP RUN and its forms, the application's final return code, and the JVM
 * shutdown hooks of the runtime.
 */
public class Shutdown {

    /** The return code the application ends with on requestExit and userExit. */
    public static int appReturnCode = 0;

    private static boolean exitWhenFinished = true;
    private static boolean hookAdded;

    private Shutdown() {
    }

    /** End the JVM with the code, after flushing the standard streams; an applet ends only its run. */
    public static void System_exit(int code) {
        if (Utilities.isApplet()) {
            throw new AppletExitException("STOP RUN in an applet");
        }
        System.out.flush();
        System.err.flush();
        System.exit(code);
    }

    public static void exit(int code) {
        System_exit(code);
    }

    /** STOP literal: show the literal, then end with the code. */
    public static void exit(String stopLiteral, int code) {
        if (stopLiteral != null)
            System.out.println(stopLiteral);
        System_exit(code);
    }

    public static void exit(Numeric code) {
        System_exit(code.toInt());
    }

    public static void exit(Variable code) {
        System_exit(code.toInt());
    }

    /**
     * Controlled end: ends the JVM with appReturnCode, unless the program asked to go on when it
     * is finished (a window still open), in which case the remaining threads keep running.
     */
    public static void requestExit() {
        if (exitWhenFinished)
            System_exit(appReturnCode);
    }

    /** Whether requestExit ends the JVM. */
    public static void exitWhenFinished(boolean status) {
        exitWhenFinished = status;
    }

    /** The user closed the main window. */
    public static void userExit() {
        System_exit(appReturnCode);
    }

    /** Install the runtime's hook once: it flushes the standard streams when the JVM ends. */
    public static synchronized void addShutdownHook() {
        if (hookAdded)
            return;
        hookAdded = true;
        addShutdownHook(new Thread("ecs-shutdown") {
            @Override
            public void run() {
                System.out.flush();
                System.err.flush();
            }
        });
    }

    public static void addShutdownHook(Thread hook) {
        Runtime.getRuntime().addShutdownHook(hook);
    }

    /**
     * Run the error procedures installed for the run unit; true if one of them took care of the
     * error. This runtime installs none (the CBL_ERROR_PROC library routine is not in it).
     */
    public static boolean performErrorProcedures() {
        return false;
    }
}
