/*
 * Moves floatValue between the item's bytes at pointerAddress and Java: fillFromMemoryNow reads
 * them in, and flushToMemoryNow writes them back.
 */
package com.welbenex.ecs.exec;

/**
 * COMP-1 stored byte-reversed (little-endian IEEE single).
 */
public class Comp1R extends Comp1 {
    static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.Comp1R";
    }

    @Override
    public void fillFromMemoryNow() {
        // Reads the four bytes in reversed order into the Java float.
        floatValue = pointerMemory.getFloatReverse(pointerAddress);
    }

    @Override
    public void flushToMemoryNow() {
        pointerMemory.setFloatReverse(pointerAddress, floatValue);
    }
}
