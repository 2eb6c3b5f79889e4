package com.welbenex.ecs.exec;

/**
 * Marks a program object that a context can run.
 */
public interface ICobolInterface {
}
