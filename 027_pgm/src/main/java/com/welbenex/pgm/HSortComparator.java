/*
 * Compares two records key by key in list order, slicing each key's bytes out of both records and
 * handing them to the FieldComparator of its format. The first unequal key decides the result,
 * negated for a descending key.
 */
package com.welbenex.pgm;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Orders fixed-length records by the SORT/MERGE keys, first key first.
 */
public class HSortComparator implements Comparator<byte[]> {
    private final List<UtilsParser.SortFieldSpec> sortFieldSpecs;
    private final Charset charset;

    public HSortComparator(List<UtilsParser.SortFieldSpec> sortFieldSpecs, Charset charset) {
        this.sortFieldSpecs = sortFieldSpecs;
        this.charset = charset;
    }

    @Override
    public int compare(byte[] left, byte[] right) {
        for (UtilsParser.SortFieldSpec spec : sortFieldSpecs) {
            // Start is 1-based, so start 5 with length 3 copies bytes 4 to 6; a record too short
            // for the key is padded with zero bytes.
            byte[] a = Arrays.copyOfRange(left, spec.start - 1, spec.start - 1 + spec.length);
            byte[] b = Arrays.copyOfRange(right, spec.start - 1, spec.start - 1 + spec.length);
            // The format must be exactly CH, BI, ZD or PD, or valueOf throws.
            int result = FieldComparator.valueOf(spec.format).compareFields(a, b, charset);
            if (result != 0) {
                return spec.ascending ? result : -result;
            }
        }
        // The records are equal on every key.
        return 0;
    }
}
