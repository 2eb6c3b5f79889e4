package com.welbenex.ecs.exec;

/**
 * A generated program: it sets up its context from its caller's, and runs or performs the
 * paragraphs from start to stop.
 */
public interface ICobolProgram extends ICallable, ICallableProgramGiving, Runnable {

    Context setup(Context context);

    void run(int start, int stop) throws Throwable;

    void perform(int start, int stop) throws Throwable;
}
