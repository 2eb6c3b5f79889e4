package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The table behind POINTER values. A direct entry is a whole Memory, found by its index; an
 * indirect entry is a Memory with an offset into it. Index 0 is never handed out, so that a
 * packed handle of 0 stays the null pointer.
 */
public final class SmartHeap {
    private static final ArrayList<Memory> direct = new ArrayList<Memory>();
    /**
     * Keys are compared by identity, so two equal Memory objects still get separate indexes.
     */
    private static final IdentityHashMap<Memory, Integer> directIndex = new IdentityHashMap<Memory, Integer>();
    private static final ArrayList<Memory> indirect = new ArrayList<Memory>();
    private static final ArrayList<Integer> indirectAddress = new ArrayList<Integer>();

    static {
        // The null placeholders take index 0 of both tables.
        direct.add(null);
        indirect.add(null);
        indirectAddress.add(-1);
    }

    private SmartHeap() {
    }

    /** The direct index of m, entered on first use. */
    public static synchronized int index(Memory m) {
        // The same Memory always gets the same index until it is freed.
        Integer i = directIndex.get(m);
        if (i == null) {
            i = direct.size();
            direct.add(m);
            directIndex.put(m, i);
        }
        return i;
    }

    /** A new indirect entry for the bytes at address in m. */
    public static synchronized int index(Memory m, int address) {
        // Each call takes a new slot; freed slots are not reused.
        indirect.add(m);
        indirectAddress.add(address);
        return indirect.size() - 1;
    }

    public static synchronized Memory memoryD(int index) {
        return (index > 0 && index < direct.size()) ? direct.get(index) : null;
    }

    public static synchronized Memory memoryI(int index) {
        return (index > 0 && index < indirect.size()) ? indirect.get(index) : null;
    }

    /** The offset of an indirect entry, or -1 when there is none. */
    public static synchronized int addressI(int index) {
        if (index > 0 && index < indirect.size() && indirect.get(index) != null) return indirectAddress.get(index);
        return -1;
    }

    /** Releases the entry behind a pointer handle (see DataPointer's FLAG_ bits). */
    public static synchronized void free(int ptr) {
        if ((ptr & DataPointer.FLAG_INDIRECT) != 0) {
            // An indirect handle is the index with FLAG_INDIRECT set.
            int index = ptr & ~DataPointer.FLAG_INDIRECT;
            if (index > 0 && index < indirect.size()) {
                indirect.set(index, null);
                indirectAddress.set(index, -1);
            }
        } else if ((ptr & DataPointer.FLAG_SHARED) != 0) {
            SharedMemory.getInstance().freeSharedMemory(ptr & ~DataPointer.FLAG_SHARED);
        } else {
            // A direct handle holds the index in its upper 16 bits.
            int index = ptr >> 16;
            if (index > 0 && index < direct.size() && direct.get(index) != null) {
                // Removing the identity entry lets the same Memory get a new index later.
                directIndex.remove(direct.get(index));
                direct.set(index, null);
            }
        }
    }
}
