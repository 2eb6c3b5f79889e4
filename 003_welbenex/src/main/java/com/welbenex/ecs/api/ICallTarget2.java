package com.welbenex.ecs.api;

/**
 * A program that can be called from Java and that is handed the environment of its caller.
 */
public interface ICallTarget2 {

    /**
     * Same as ICallTarget, with the caller's environment passed first.
     */
    Object call(IProgramEnvironment programEnvironment, boolean[] byRef, Object[] params) throws Throwable;
}
