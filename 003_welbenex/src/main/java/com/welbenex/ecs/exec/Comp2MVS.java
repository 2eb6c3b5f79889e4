/*
 * Moves doubleValue between the item's bytes at pointerAddress and Java: fillFromMemoryNow reads
 * them in, and flushToMemoryNow writes them back.
 */
package com.welbenex.ecs.exec;

/**
 * COMP-2 in the 370 long hexadecimal floating point format.
 */
public class Comp2MVS extends Comp2 {
    static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.Comp2MVS";
    }

    @Override
    public void fillFromMemoryNow() {
        // Decodes the 370 long hexadecimal form at pointerAddress into the Java double.
        doubleValue = pointerMemory.getDouble370(pointerAddress);
    }

    @Override
    public void flushToMemoryNow() {
        pointerMemory.setDouble370(pointerAddress, doubleValue);
    }
}
