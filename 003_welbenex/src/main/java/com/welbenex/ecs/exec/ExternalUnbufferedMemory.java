package com.welbenex.ecs.exec;

/**
 * EXTERNAL storage shared between programs: its items never cache values.
 */
public class ExternalUnbufferedMemory extends Memory {
    public ExternalUnbufferedMemory(byte[] data) {
        super(data);
        // Set on every instance, so no item over this memory keeps a cached value.
        alwaysFlush = true;
    }
}
