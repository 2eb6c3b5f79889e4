package com.welbenex.pgm;

import com.welbenex.ecs.api.DatatypeGenerator;
import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.PackedDecimalI;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Compares two fields of one sort format: CH as text, BI as unsigned binary, ZD as zoned
 * decimal and PD as packed decimal numbers.
 */
public enum FieldComparator {
    CH {
        @Override
        public int compareFields(byte[] left, byte[] right, Charset charset) {
            // Compares the decoded text by UTF-16 code units, not the raw bytes. The order
            // therefore follows the charset's characters.
            return new String(left, charset).compareTo(new String(right, charset));
        }
    },
    BI {
        @Override
        public int compareFields(byte[] left, byte[] right, Charset charset) {
            // Unsigned order, so byte 0x80 sorts above 0x7F. When one array is a prefix of the
            // other, the shorter one sorts first.
            return Arrays.compareUnsigned(left, right);
        }
    },
    ZD {
        @Override
        public int compareFields(byte[] left, byte[] right, Charset charset) {
            // Each side gets a fresh data item, so the two values share no state.
            return toBigDecimal(new DisplayH(), left).compareTo(toBigDecimal(new DisplayH(), right));
        }
    },
    PD {
        @Override
        public int compareFields(byte[] left, byte[] right, Charset charset) {
            return toBigDecimal(new PackedDecimalI(), left).compareTo(toBigDecimal(new PackedDecimalI(), right));
        }
    };

    public abstract int compareFields(byte[] left, byte[] right, Charset charset);

    /**
     * The value of the field bytes read as the given data item: a signed big-endian binary, a
     * zoned decimal with a trailing sign, or a packed decimal.
     */
    public static BigDecimal toBigDecimal(BignumType typeOfNumber, byte[] value) {
        int type = DatatypeGenerator.TYPE_NUMERIC;
        if (typeOfNumber instanceof Binary) {
            type |= DatatypeGenerator.TYPE_CLASS_BINARY | DatatypeGenerator.TYPE_SIGN_LEAD;
        } else if (typeOfNumber instanceof PackedDecimalI) {
            type |= DatatypeGenerator.TYPE_CLASS_PACKED_DECIMAL | DatatypeGenerator.TYPE_VARIANT_3 | DatatypeGenerator.TYPE_SIGN_TRAIL;
        } else {
            type |= DatatypeGenerator.TYPE_CLASS_ZONED | DatatypeGenerator.TYPE_VARIANT_3 | DatatypeGenerator.TYPE_SIGN_TRAIL;
        }
        // The item covers the whole array, from offset 0 for value.length bytes.
        typeOfNumber.dynamicType(type, value, 0, value.length, 0, 0, 0);
        return typeOfNumber.toBigDecimal();
    }
}
