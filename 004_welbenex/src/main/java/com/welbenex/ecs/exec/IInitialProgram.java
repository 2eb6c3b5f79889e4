package com.welbenex.ecs.exec;

/**
 * Marks an INITIAL program: each CALL gets a fresh context, none is kept in the session.
 */
public interface IInitialProgram {
}
