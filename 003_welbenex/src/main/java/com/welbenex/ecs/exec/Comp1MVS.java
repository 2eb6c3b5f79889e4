/*
 * Moves floatValue between the item's bytes at pointerAddress in pointerMemory and Java:
 * fillFromMemoryNow reads them in, and flushToMemoryNow writes them back.
 */
package com.welbenex.ecs.exec;

/**
 * COMP-1 in the 370 short hexadecimal floating point format.
 */
public class Comp1MVS extends Comp1 {
    static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.Comp1MVS";
    }

    @Override
    public void fillFromMemoryNow() {
        // Decodes the 370 hexadecimal form at pointerAddress into the Java float.
        floatValue = pointerMemory.getFloat370(pointerAddress);
    }

    @Override
    public void flushToMemoryNow() {
        pointerMemory.setFloat370(pointerAddress, floatValue);
    }
}
