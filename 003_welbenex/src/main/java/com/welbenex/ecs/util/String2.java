package com.welbenex.ecs.util;

/**
 * Text helpers for logs and debugger displays.
 */
public final class String2 {

    private String2() {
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
            if (c < 0x20 || (c >= 0x7f && c <= 0x9f)) sb.append(String.format("\\x%02X", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }
}
