package com.welbenex.pgm;

/**
 * Parsed control-card pieces shared by the utilities.
 */
public class UtilsParser {

    /**
     * One sort key: 1-based start, length, format (CH, BI, ZD, PD) and order.
     */
    public static class SortFieldSpec {
        /**
         * Counted from 1, as on the control cards.
         */
        public int start;
        public int length;
        public String format;
        public boolean ascending;
    }
}
