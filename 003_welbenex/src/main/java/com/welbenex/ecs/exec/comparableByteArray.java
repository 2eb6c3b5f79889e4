package com.welbenex.ecs.exec;

/**
 * A key that an indexed file can store as bytes and order against other keys.
 */
public interface comparableByteArray {

    /**
     * Orders this key against b; rightIso8859 compares the bytes as ISO-8859-1 characters.
     */
    int compare(comparableByteArray b, boolean rightIso8859);

    /**
     * The one-argument form leaves the byte order to each implementation; the two-argument form
     * can ask for ISO-8859-1.
     */
    int compare(comparableByteArray b);

    byte[] toByteArray();

    void fromByteArray(byte[] bytes);

    comparableByteArray copy();

    int length();

    /** True when compareBytes can order the key against raw bytes without a copy. */
    boolean supportsCompareBytes();

    /**
     * Orders this key against len bytes at offset; with truncate, trailing spaces are ignored.
     */
    int compareBytes(byte[] bytes, int offset, int len, boolean truncate);
}
