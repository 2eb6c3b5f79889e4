package com.welbenex.ecs.exec;

/**
 * A program that the runtime calls with the caller's context, with or without parameters.
 */
public interface ICallable {

    Object call(Context context) throws Throwable;

    Object call(Context context, parameterList params) throws Throwable;
}
