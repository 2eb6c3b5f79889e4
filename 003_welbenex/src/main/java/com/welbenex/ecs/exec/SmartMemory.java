package com.welbenex.ecs.exec;

/**
 * Memory whose items keep their values cached (see Cache), for pointer-based storage.
 */
public class SmartMemory extends Memory {
    public SmartMemory(byte[] data) {
        super(data);
    }
}
