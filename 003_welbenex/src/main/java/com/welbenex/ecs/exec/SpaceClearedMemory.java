package com.welbenex.ecs.exec;

/**
 * Memory that is cleared to spaces, as storage without VALUE clauses starts.
 */
public class SpaceClearedMemory extends Memory {
    public SpaceClearedMemory(byte[] data) {
        super(data);
    }
}
