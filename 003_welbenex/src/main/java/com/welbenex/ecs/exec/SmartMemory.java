package com.welbenex.ecs.exec;

/**
 * Memory obtained for a POINTER (SET ADDRESS, ALLOCATE); its items follow the Cache settings.
 */
public class SmartMemory extends Memory {
    /**
     * Passes data straight to Memory; the class only marks the kind of storage.
     */
    public SmartMemory(byte[] data) {
        super(data);
    }
}
