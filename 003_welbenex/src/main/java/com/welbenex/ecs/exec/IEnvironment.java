package com.welbenex.ecs.exec;

/**
 * Where runtime parameters come from: the run-time environment, or the applet host's
 * parameters.
 */
public interface IEnvironment {

    /**
     * Each implementation decides what a name without a value returns.
     */
    String getParameter(String name);
}
