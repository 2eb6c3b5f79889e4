package com.welbenex.ecs.exec;

/**
 * The national symbols of the X/Open locale that data items start with.
 */
public final class XOpenInternational {
    /**
     * Static and not final, so changing a symbol here affects every item handled afterwards.
     */
    public static char decimalSymbol = '.';
    public static char groupingSymbol = ',';
    public static char currencySymbol = '$';
    public static char zeroSymbol = '0';
    /** The native collating sequence: null orders bytes by their value. */
    public static String collatingSequence = null;

    private XOpenInternational() {
    }
}
