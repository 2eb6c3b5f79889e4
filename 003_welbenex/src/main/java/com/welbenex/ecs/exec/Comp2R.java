/*
 * Moves doubleValue between the item's bytes at pointerAddress and Java: fillFromMemoryNow reads
 * them in, and flushToMemoryNow writes them back.
 */
package com.welbenex.ecs.exec;

/**
 * COMP-2 stored byte-reversed (little-endian IEEE double).
 */
public class Comp2R extends Comp2 {
    static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.Comp2R";
    }

    @Override
    public void fillFromMemoryNow() {
        // Reads the eight bytes in reversed order into the Java double.
        doubleValue = pointerMemory.getDoubleReverse(pointerAddress);
    }

    @Override
    public void flushToMemoryNow() {
        pointerMemory.setDoubleReverse(pointerAddress, doubleValue);
    }
}
