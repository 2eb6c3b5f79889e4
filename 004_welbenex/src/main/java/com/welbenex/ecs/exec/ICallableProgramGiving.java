package com.welbenex.ecs.exec;

/**
 * A callable program that gives back a value (CALL ... GIVING / RETURNING).
 */
public interface ICallableProgramGiving extends ICallableProgram {

    Object callGiving() throws Throwable;

    Object callGiving(parameterList params) throws Throwable;
}
