package com.welbenex.ecs.api;

/**
 * A called program that is told when its caller CANCELs it.
 */
public interface ICancelTarget {

    /**
     * Called when the caller CANCELs this program.
     */
    void cancel();
}
