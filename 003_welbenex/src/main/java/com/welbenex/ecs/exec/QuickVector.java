/*
 * A growable array of Variable whose elements are matched by identity. Callers read elementData
 * directly and must stop at size(), because slots beyond it are null or stale.
 */
package com.welbenex.ecs.exec;

/**
 * A bare growable list of variables, read directly through elementData and size().
 */
public final class QuickVector {
    public Variable[] elementData;
    private int count;

    public QuickVector() {
        elementData = new Variable[4];
    }

    public QuickVector(Variable v) {
        this();
        addElement(v);
    }

    public int size() {
        return count;
    }

    public void addElement(Variable v) {
        // When the array is full its capacity doubles (4, then 8, then 16) before the element is
        // added.
        if (count == elementData.length) {
            Variable[] n = new Variable[count * 2];
            System.arraycopy(elementData, 0, n, 0, count);
            elementData = n;
        }
        elementData[count++] = v;
    }

    public boolean removeElement(Variable v) {
        for (int i = 0; i < count; i++) {
            if (elementData[i] == v) {
                // Only the first identical element is removed; the elements after it slide left
                // one slot.
                System.arraycopy(elementData, i + 1, elementData, i, count - i - 1);
                // The freed last slot is cleared so the array holds no reference to the removed
                // variable.
                elementData[--count] = null;
                return true;
            }
        }
        return false;
    }

    boolean contains(Variable v) {
        for (int i = 0; i < count; i++) {
            if (elementData[i] == v) return true;
        }
        return false;
    }

    /** Writes every pending change of the variables listed, so that memory holds them. */
    public void flushToMemory() {
        for (int i = 0; i < count; i++) {
            // Only variables marked dirty are written; the rest are skipped.
            if (elementData[i].dirty) elementData[i].flushDirtyToMemory();
        }
    }
}
