package com.welbenex.ecs.exec;

/**
 * How data items keep their values between memory and their cached form. In the standard mode a
 * change is written to memory at once; with alwaysFlush nothing is kept cached, so every read comes
 * from memory. The forbid mode keeps changes in the items until they are flushed.
 */
public final class Cache {
    /**
     * Static settings shared by every data item, not set per item.
     */
    public static boolean standard = true;
    public static boolean forbid = false;
    public static boolean alwaysFlush = true;

    private Cache() {
    }
}
