package com.welbenex.ecs.exec;

/**
 * SmartMemory that is cleared to spaces, as storage without VALUE clauses starts.
 */
public class SmartSpaceClearedMemory extends SmartMemory {
    public SmartSpaceClearedMemory(byte[] data) {
        super(data);
    }
}
