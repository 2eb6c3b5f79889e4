package com.welbenex.ecs.exec;

/**
 * Conversions between text, native byte order and the hexadecimal floating point of the 370.
 */
public final class ConvertData {

    private ConvertData() {
    }

    /**
     * Parses a decimal integer, ignoring surrounding blanks and a leading '+'; text that is not a
     * number gives 0.
     */
    public static int parseInt(String s) {
        // Null gives 0, like text that is not a number.
        if (s == null) return 0;
        s = s.trim();
        if (s.startsWith("+")) s = s.substring(1);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Native byte order of the machine running the program: little-endian on x86 and Arm. */
    private static final boolean LITTLE = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN;

    public static byte[] nativeIntToBytes(int v) {
        return nativeLongToGivenBytes(v, 4);
    }

    public static byte[] nativeLongToBytes(long v) {
        return nativeLongToGivenBytes(v, 8);
    }

    /** The low len bytes of v in native order. */
    public static byte[] nativeLongToGivenBytes(long v, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Byte i is bits 8i to 8i+7 of v. 0x01020304 in 4 bytes is 04 03 02 01 little-endian
            // and 01 02 03 04 big-endian.
            byte x = (byte) (v >> (8 * i));
            b[LITTLE ? i : len - 1 - i] = x;
        }
        return b;
    }

    public static int nativeBytesToInt(byte[] b) {
        return (int) nativeBytesToLong(b);
    }

    /** Reads all bytes of b in native order, sign-extending from the top byte. */
    public static long nativeBytesToLong(byte[] b) {
        long v = 0;
        int len = b.length;
        for (int i = len - 1; i >= 0; i--) {
            // Bytes are taken from the most significant down, so each shift makes room for the
            // next lower byte.
            v = (v << 8) | (b[LITTLE ? i : len - 1 - i] & 0xff);
        }
        // Sign-extends short inputs: FF FF gives -1 in either order. An empty array gives 0.
        if (len < 8 && len > 0 && (b[LITTLE ? len - 1 : 0] < 0)) v |= -1L << (8 * len);
        return v;
    }

    /**
     * IEEE single bits to 370 short hexadecimal float bits: sign, 7-bit excess-64 exponent of 16,
     * 24-bit fraction.
     */
    public static int fIEEEto370(int bits) {
        // The short form is the high word of the long form. Its low 32 fraction bits are dropped,
        // not rounded.
        return (int) (dIEEEto370(Double.doubleToLongBits(Float.intBitsToFloat(bits))) >>> 32);
    }

    public static int f370toIEEE(int bits) {
        // The short value goes in the high word, with zero low fraction bits.
        return Float.floatToIntBits((float) Double.longBitsToDouble(d370toIEEE(((long) bits) << 32)));
    }

    /** IEEE double bits to 370 long hexadecimal float bits (56-bit fraction). */
    public static long dIEEEto370(long bits) {
        double d = Double.longBitsToDouble(bits);
        long sign = (bits < 0) ? 0x8000000000000000L : 0;
        d = Math.abs(d);
        // Zero and NaN both become a zero carrying the sign.
        if (d == 0 || Double.isNaN(d)) return sign;
        // Infinity becomes the largest magnitude with the sign.
        if (Double.isInfinite(d)) return sign | 0x7fffffffffffffffL;
        int exp = 64;
        // Scales d into [1/16, 1) so the leading hex digit is not zero. 1.0 becomes 1/16 with
        // exponent 65, giving 0x4110000000000000.
        while (d >= 1.0) {
            d /= 16.0;
            exp++;
        }
        while (d < 0.0625) {
            d *= 16.0;
            exp--;
        }
        // Exponents past 127 give the largest magnitude, and those below 0 give a signed zero.
        if (exp > 127) return sign | 0x7fffffffffffffffL;
        if (exp < 0) return sign;
        long fraction = (long) (d * 72057594037927936.0); // 2^56
        if (fraction > 0x00ffffffffffffffL) fraction = 0x00ffffffffffffffL;
        return sign | ((long) exp << 56) | fraction;
    }

    public static long d370toIEEE(long bits) {
        boolean negative = bits < 0;
        // Excess-64: an exponent byte of 0x41 is 16 to the power 1.
        int exp = (int) ((bits >>> 56) & 0x7f) - 64;
        long fraction = bits & 0x00ffffffffffffffL;
        // 0x4110000000000000 gives (2^52 / 2^56) * 16 = 1.0. The sign bit alone gives -0.0.
        double d = fraction / 72057594037927936.0 * Math.pow(16.0, exp);
        return Double.doubleToLongBits(negative ? -d : d);
    }
}
