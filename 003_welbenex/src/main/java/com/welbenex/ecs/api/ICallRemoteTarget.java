package com.welbenex.ecs.api;

import java.io.Serializable;
import java.rmi.Remote;

/**
 * A program that can be called over RMI.
 */
public interface ICallRemoteTarget extends Remote {

    /**
     * Parameters and result must be Serializable to pass over RMI.
     */
    Serializable call(Serializable[] parameters) throws Exception;
}
