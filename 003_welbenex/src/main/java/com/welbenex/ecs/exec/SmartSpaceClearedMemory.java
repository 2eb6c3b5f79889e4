package com.welbenex.ecs.exec;

/**
 * SmartMemory of storage that starts as spaces (no VALUE clauses).
 */
public class SmartSpaceClearedMemory extends SmartMemory {
    /**
     * Passes data straight on; the type alone marks storage that starts as spaces.
     */
    public SmartSpaceClearedMemory(byte[] data) {
        super(data);
    }
}
