package com.welbenex.ecs.exec;

/**
 * A program that can be CALLed and CANCELed. redirectCall names a class that stands in for this
 * one, or is null.
 */
public interface ICallableProgram {

    void call() throws Throwable;

    void call(parameterList params) throws Throwable;

    void cancel();

    String redirectCall();
}
