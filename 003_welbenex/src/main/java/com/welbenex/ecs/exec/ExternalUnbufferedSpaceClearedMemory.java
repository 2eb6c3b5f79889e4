package com.welbenex.ecs.exec;

/**
 * EXTERNAL storage cleared to spaces: its items never cache values.
 */
public class ExternalUnbufferedSpaceClearedMemory extends Memory {
    public ExternalUnbufferedSpaceClearedMemory(byte[] data) {
        super(data);
        // Same as ExternalUnbufferedMemory: items over this memory never keep cached values.
        alwaysFlush = true;
    }
}
