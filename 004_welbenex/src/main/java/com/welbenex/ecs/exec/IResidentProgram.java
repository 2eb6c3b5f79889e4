package com.welbenex.ecs.exec;

/**
 * Marks a resident program: CANCEL leaves it in place.
 */
public interface IResidentProgram {
}
