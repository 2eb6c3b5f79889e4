package com.welbenex.ecs.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text helpers for logs and debugger displays.
 */
public final class String2 {

    /**
     * Charset.forName throws when the JVM has no IBM1047 charset, and then this class cannot be
     * loaded at all.
     */
    private static final Charset EBCDIC = Charset.forName("IBM1047");

    private String2() {
    }

    /** The text as its IBM-1047 (EBCDIC) bytes, one char a byte. */
    public static String asciiToEbcdic(String s) {
        // ISO-8859-1 turns each byte 0-255 into the char of the same value, so every EBCDIC byte
        // survives as one char. Chars with no IBM1047 mapping become the charset's replacement
        // byte.
        return s == null ? null : new String(s.getBytes(EBCDIC), StandardCharsets.ISO_8859_1);
    }

    /** The reverse of asciiToEbcdic: chars that stand for IBM-1047 bytes back to text. */
    public static String ebcdicToAscii(String s) {
        // Only chars up to 0xFF round-trip; higher chars become '?' before the EBCDIC decode.
        return s == null ? null : new String(s.getBytes(StandardCharsets.ISO_8859_1), EBCDIC);
    }

    /**
     * s with each control character (below a blank, DEL and 0x80 to 0x9F) written as \xNN, so
     * that record bytes can be logged.
     */
    public static String makeDisplayable(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // This covers C0 controls, DEL and the C1 range 0x80-0x9F. Every escaped char is below
            // 0xA0, so %02X always gives two digits: char 1 becomes \x01 and 0x9B becomes \x9B.
            if (c < 0x20 || (c >= 0x7f && c <= 0x9f)) sb.append(String.format("\\x%02X", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }
}
