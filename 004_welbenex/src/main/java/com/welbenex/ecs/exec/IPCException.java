package com.welbenex.ecs.exec;

import com.welbenex.ecs.exception.EcAll;

/**
 * A CALL that could not be made: the program was not found, could not be loaded, or a
 * specialised call failed. The failure inside, if any, is kept.
 */
public class IPCException extends EcAll {
    static final long serialVersionUID = 1L;

    private final Throwable ipcException;

    public IPCException(String message) {
        this(null, message);
    }

    public IPCException(Throwable cause, String message) {
        super(message);
        initCause(cause);
        ipcException = cause;
    }

    /** The failure that caused this one, or null. */
    public Throwable getIPCException() {
        return ipcException;
    }
}
