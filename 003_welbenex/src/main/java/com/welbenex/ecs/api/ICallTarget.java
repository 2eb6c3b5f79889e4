package com.welbenex.ecs.api;

/**
 * A program that can be called from Java: each parameter comes with whether it is passed by
 * reference. The result is the program's return value.
 */
public interface ICallTarget {

    /**
     * byRef[i] says whether params[i] is passed by reference.
     */
    Object call(boolean[] byRef, Object[] params) throws Throwable;
}
