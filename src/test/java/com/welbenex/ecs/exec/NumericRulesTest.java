/*
 * Checks numeric data items against the rules they rest on. These cover MOVE truncation on both
 * sides of the point, half-away-from-zero rounding against plain truncation, size errors that keep
 * the old value and clear once read, each usage's stored sign form, moves between usages and text
 * items, and the hexadecimal floating-point format. Every item is built by
 * DatatypeGenerator.create from OR-ed type flags, so each test drives only Numeric and Variable
 * methods. One test changes a global truncation option and restores it in a finally block.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.api.DatatypeGenerator;

/** The arithmetic, rounding, size-error, sign and conversion rules the data items rest on. */
class NumericRulesTest {

    private static final int ZONED = DatatypeGenerator.TYPE_CLASS_ZONED;
    private static final int PACKED = DatatypeGenerator.TYPE_CLASS_PACKED_DECIMAL;
    private static final int BINARY = DatatypeGenerator.TYPE_CLASS_BINARY;
    private static final int TRAIL = DatatypeGenerator.TYPE_SIGN_TRAIL;

    /** A numeric item of the given type in its own memory of length bytes. */
    private static Numeric item(int type, int length, int decimals) {
        // The cast holds only for numeric type flags; text items are created directly in the
        // conversion test.
        return (Numeric) DatatypeGenerator.create(type, null, 0, length, decimals, 0);
    }

    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    private static String text(Variable v) {
        // ISO-8859-1 maps each byte to one char, so the string shows the stored bytes one for one.
        return new String(v.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void moveDropsDigitsThatDoNotFitOnBothSidesAndTheSignOfUnsignedItems() {
        Numeric n = item(ZONED, 4, 1);                       // 9(3)V9
        // Three integer digits and one decimal are kept, so 12345.678 loses the leading 12 and the
        // trailing 78, giving 345.6.
        n.move("12345.678");
        assertEquals(dec("345.6"), n.toBigDecimal());
        // The item is unsigned, so -7 is stored as 7.0.
        n.move(-7);
        assertEquals(dec("7.0"), n.toBigDecimal());
        Numeric s = item(ZONED | TRAIL, 4, 1);               // S9(3)V9
        // Digits past the one decimal place are dropped, not rounded, so -7.25 becomes -7.2.
        s.move(new Numeric("-7.25"));
        assertEquals(dec("-7.2"), s.toBigDecimal());
    }

    @Test
    void roundedRoundsHalfAwayFromZeroAndPlainResultsAreTruncated() {
        Numeric r = item(ZONED | TRAIL, 4, 2);               // S99V99
        // 2 / 3 = 0.666…, rounded to two places is 0.67.
        r.divRounded(new Numeric(2), new Numeric(3));
        assertEquals(dec("0.67"), r.toBigDecimal());
        r.divRounded(new Numeric(-2), new Numeric(3));
        assertEquals(dec("-0.67"), r.toBigDecimal());
        // 0.005 + 1.0 = 1.005, a half that rounds away from zero to 1.01; the negative case
        // mirrors it to -1.01.
        r.addRounded(new Numeric("0.005"), new Numeric("1.0"));
        assertEquals(dec("1.01"), r.toBigDecimal());
        r.addRounded(new Numeric("-0.005"), new Numeric("-1.0"));
        assertEquals(dec("-1.01"), r.toBigDecimal());
        // Without rounding, the same quotient is cut to 0.66.
        r.div(new Numeric(2), new Numeric(3));
        assertEquals(dec("0.66"), r.toBigDecimal());
        // 0.125 rounds up to 0.13 because the dropped digit is exactly a half.
        r.mulRounded(new Numeric("0.125"), new Numeric(1));
        assertEquals(dec("0.13"), r.toBigDecimal());
    }

    @Test
    void aPowerKeepsTheDigitsOfItsResult() {
        Numeric n = item(ZONED, 3, 0);                       // 9(3)
        n.move(12);
        // 12 ** 2 = 144 still fits in three digits.
        n.pow(new Numeric(2));                               // COMPUTE N = N ** 2
        assertEquals(dec("144"), n.toBigDecimal());
    }

    @Test
    void sizeErrorKeepsTheOldValueAndIsReportedOnce() {
        Numeric n = item(ZONED, 3, 0);                       // 9(3)
        n.move(998);
        // 998 + 5 = 1003 needs four digits, so the add is refused.
        n.add(new Numeric(5));
        assertTrue(n.isSizeError());
        // Reading the flag clears it, so a second read is false.
        assertFalse(n.isSizeError());
        assertEquals(998, n.toInt());
        n.div(new Numeric(0));                               // division by zero
        assertTrue(n.isSizeError());
        // Division by zero raises the same flag and also keeps 998.
        assertEquals(998, n.toInt());
        n.mul(new Numeric(1));
        // 998 * 1 fits, so a successful operation leaves the flag clear.
        assertFalse(n.isSizeError());
        Numeric p = item(PACKED | DatatypeGenerator.TYPE_VARIANT_3 | TRAIL, 2, 0);   // S999 COMP-3
        p.move(-999);
        // -999 - 1 = -1000 needs four digits.
        p.sub(new Numeric(1));
        assertTrue(p.isSizeError());
        assertEquals(-999, p.toInt());
        Numeric b = item(BINARY | TRAIL, 2, 0);              // S9(4) COMP
        b.move(9999);
        // 10000 fits in two bytes of two's complement but not in four digits, so the picture, not
        // the storage, sets the limit.
        b.addRounded(new Numeric(1));
        assertTrue(b.isSizeError());
        assertEquals(9999, b.toInt());
    }

    @Test
    void truncOptionsDecideWhatAnOverflowingResultStores() {
        Numeric n = item(ZONED, 3, 0);
        try {
            // The option is global, so the finally block restores the standard one for the other
            // tests.
            Variable.setTruncateOpt();
            n.move(999);
            n.add(new Numeric(5));
            assertTrue(n.isSizeError());
            // 999 + 5 = 1004 keeps its low three digits, 004.
            assertEquals(4, n.toInt());
        } finally {
            Variable.setTruncateStandard();
        }
        n.move(999);
        n.add(new Numeric(5));
        assertTrue(n.isSizeError());
        // Under the standard option the overflowing result is discarded and 999 remains.
        assertEquals(999, n.toInt());
    }

    @Test
    void signsAreStoredAsEachUsageWritesThem() {
        Numeric over = item(ZONED | TRAIL, 3, 0);            // S999, sign in the last digit
        over.move(-123);
        // Only the last byte differs from a plain digit, because it carries the sign.
        assertEquals("12s", text(over));
        Numeric lead = item(ZONED | DatatypeGenerator.TYPE_SIGN_LEAD_SEP, 4, 0);
        lead.move(-123);
        // A separate leading sign takes a byte of its own, so three digits need four bytes.
        assertEquals("-123", text(lead));
        Numeric ebcdic = item(ZONED | DatatypeGenerator.TYPE_VARIANT_6 | TRAIL, 3, 0);   // DisplayMVS
        ebcdic.move(-123);
        assertArrayEquals(new byte[] { (byte) 0xF1, (byte) 0xF2, (byte) 0xD3 }, ebcdic.toByteArray());
        ebcdic.move(123);
        assertArrayEquals(new byte[] { (byte) 0xF1, (byte) 0xF2, (byte) 0xC3 }, ebcdic.toByteArray());
        Numeric packed = item(PACKED | DatatypeGenerator.TYPE_VARIANT_3 | TRAIL, 2, 0);
        packed.move(-5);
        // The last half-byte holds the sign, so signed and unsigned packed items differ only
        // there.
        assertArrayEquals(new byte[] { 0x00, 0x5D }, packed.toByteArray());
        Numeric unsignedPacked = item(PACKED | DatatypeGenerator.TYPE_VARIANT_3, 2, 0);
        unsignedPacked.move(-5);
        assertArrayEquals(new byte[] { 0x00, 0x5F }, unsignedPacked.toByteArray());
        Numeric binary = item(BINARY | TRAIL, 2, 0);
        binary.move(-2);
        // Binary items hold two's complement, high byte first.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, binary.toByteArray());
        // Reading raw bytes back decodes the packed digits and sign.
        packed.fromByteArray(new byte[] { 0x12, 0x3D });
        assertEquals(-123, packed.toInt());
    }

    @Test
    void movesConvertBetweenUsagesAndAlphanumericItems() {
        Numeric packed = item(PACKED | DatatypeGenerator.TYPE_VARIANT_3 | TRAIL, 4, 2);
        packed.move("-1234.56");
        Numeric binary = item(BINARY | TRAIL, 4, 0);
        // The binary item has no decimals, so .56 is dropped and -1234 remains.
        binary.move(packed);
        assertEquals(-1234, binary.toInt());
        Numeric dbl = item(DatatypeGenerator.TYPE_CLASS_FLOAT, 8, 0);
        dbl.move(packed);
        assertEquals(-1234.56, dbl.toDouble(), 1e-9);
        Variable alpha = (Variable) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_TEXT, null, 0, 8, 0, 0);
        Numeric signed = item(ZONED | TRAIL, 6, 0);          // S9(6)
        signed.move(binary);
        alpha.move(signed);                                  // the digits, without the sign
        // The unsigned digits are left-aligned in the eight-byte text item and padded with spaces.
        assertEquals("001234  ", alpha.toText());
        alpha.move("  0042");
        Numeric zoned = item(ZONED, 3, 0);
        zoned.move(alpha);
        // The leading spaces of "  0042" do not stop it from reading as 42.
        assertEquals(42, zoned.toInt());
        Variable right = (Variable) DatatypeGenerator.create(DatatypeGenerator.TYPE_JUST_RIGHT, null, 0, 4, 0, 0);
        right.move("ABCDEF");                                // JUSTIFIED RIGHT keeps the right end
        assertEquals("CDEF", right.toText());
        right.move("AB");
        assertEquals("  AB", right.toText());
        // The shorter operand is padded with spaces, so "AB" equals "AB   ", and a space sorts
        // below C.
        assertEquals(0, new Variable("AB").compare(new Variable("AB   ")));
        assertTrue(new Variable("AB").compare(new Variable("AB  C")) < 0);
    }

    @Test
    void floatingPointConvertsToAndFromTheHexadecimalFormat() {
        long one = ConvertData.dIEEEto370(Double.doubleToLongBits(1.0));
        assertEquals(0x4110000000000000L, one);
        assertEquals(-118.625, Double.longBitsToDouble(ConvertData.d370toIEEE(0xC276A00000000000L)), 0.0);
        int f = ConvertData.fIEEEto370(Float.floatToIntBits(0.5f));
        assertEquals(0x40800000, f);
        // Converting to the hexadecimal format and back returns the same float.
        assertEquals(0.5f, Float.intBitsToFloat(ConvertData.f370toIEEE(f)), 0.0f);
        // A value written to two bytes and read back keeps its sign.
        assertEquals(-7, ConvertData.nativeBytesToLong(ConvertData.nativeLongToGivenBytes(-7, 2)));
        assertEquals(12, ConvertData.parseInt(" +12 "));
    }

    @Test
    void anInfiniteValueMovedToAHexadecimalFloatBecomesItsLargestValue() {
        Comp2 ieee = (Comp2) item(DatatypeGenerator.TYPE_CLASS_FLOAT, 8, 0);
        ieee.setPositiveInfinity();
        Numeric hex = item(DatatypeGenerator.TYPE_CLASS_FLOAT | DatatypeGenerator.TYPE_VARIANT_6, 8, 0);
        // The timeout makes the test fail, not hang, if the conversion never finishes.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> hex.move(ieee));
        assertArrayEquals(new byte[] { 0x7F, -1, -1, -1, -1, -1, -1, -1 }, hex.toByteArray());
    }

    @Test
    void aScaledBinaryItemIsStoredAtItsValue() {
        // PICTURE SVPP9 BINARY in 4 bytes: three decimal places, two of them P's, one digit kept
        Numeric b = (Numeric) DatatypeGenerator.create(BINARY | TRAIL, null, 0, 4, 3, 2);
        b.move("0.00123");
        // The stored integer is the value times 10^3, so 0.00123 becomes 1.23 and is truncated to
        // 1.
        assertArrayEquals(new byte[] { 0, 0, 0, 1 }, b.toByteArray());
        assertEquals(dec("0.001"), b.toBigDecimal());
    }

    @Test
    void anUnsignedEightByteBinaryItemReadsItsTopBitAsTwoToTheSixtyThird() {
        byte[] stored = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 1 };
        Numeric b = item(BINARY, 8, 0);                      // 9(18) COMP, unsigned
        b.fromByteArray(stored);
        // The top bit counts as 2^63 = 9223372036854775808, plus the low 1.
        assertEquals(dec("9223372036854775809"), b.toBigDecimal());
        Numeric rev = item(BINARY | DatatypeGenerator.TYPE_VARIANT_1, 8, 0);   // the same, bytes reversed
        rev.fromByteArray(new byte[] { 1, 0, 0, 0, 0, 0, 0, (byte) 0x80 });
        // The reversed-order variant must give the same value from the mirrored bytes.
        assertEquals(dec("9223372036854775809"), rev.toBigDecimal());
    }
}
