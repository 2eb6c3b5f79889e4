package com.welbenex.ecs.exec;

/**
 * Thrown where a program hosted in an applet tries to end the JVM.
 */
public class AppletExitException extends RuntimeException {
    static final long serialVersionUID = 1L;

    public AppletExitException(String message) {
        super(message);
    }
}
