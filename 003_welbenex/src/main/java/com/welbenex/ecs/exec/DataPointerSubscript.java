package com.welbenex.ecs.exec;

/**
 * A table of POINTER items: the pointer declared in it with the number of elements (dim) and
 * the element size (siz) of each dimension, outermost first.
 */
public class DataPointerSubscript {
    final DataPointer pointer;
    final int[] dim;
    final int[] siz;

    public DataPointerSubscript(DataPointer pointer, int[] dim, int[] siz) {
        // The arrays are stored as given, not copied, so later changes by the caller show here.
        this.pointer = pointer;
        this.dim = dim;
        this.siz = siz;
    }
}
