package com.welbenex.ecs.exec;

/**
 * Memory of storage that starts as spaces (no VALUE clauses).
 */
public class SpaceClearedMemory extends Memory {
    /**
     * Passes data straight to Memory; the type alone marks storage that starts as spaces.
     */
    public SpaceClearedMemory(byte[] data) {
        super(data);
    }
}
