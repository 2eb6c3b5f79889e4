/*
 * Moves an unpacked decimal between memory and value: fillFromMemoryNow reads the digit bytes and
 * the sign byte, and flushToMemoryNow writes them. Both place the digits with digitsStart and
 * digitsCount.
 */
package com.welbenex.ecs.exec;

import java.math.BigInteger;

/**
 * Unpacked decimal: one digit a byte, held as its binary value 0 to 9. A signed item has one
 * more byte for the sign, 0x0D negative or 0x0C positive, at the end (or the front with a leading
 * sign).
 */
public class CompD extends PackedDecimalI {
    static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.CompD";
    }

    @Override
    public String getUsage() {
        return "CompD";
    }

    @Override
    public int getType() {
        return getBasicType(656);
    }

    @Override
    public void calcStoreSize() {
        // A sign byte takes one byte of itemSize, so a signed item of 5 bytes has 4 digits.
        int digits = (signPosition == 0) ? itemSize : itemSize - 1;
        // A missing or too long picture length is cut to the digit count.
        if (picLength <= 0 || picLength > digits) picLength = digits;
        storeSize = picLength;
    }

    /** The first byte of the digits. */
    int digitsStart() {
        // Sign positions 2 and 4 put the sign byte first, so the digits begin one byte in.
        return (signPosition == 2 || signPosition == 4) ? 1 : 0;
    }

    int digitsCount() {
        return (signPosition == 0) ? itemSize : itemSize - 1;
    }

    boolean negativeIn(int signByte) {
        // Only 0x0D reads as negative; any other sign byte counts as positive.
        return signByte == 0x0D;
    }

    @Override
    public void fillFromMemoryNow() {
        int start = pointerAddress + digitsStart();
        StringBuilder digits = new StringBuilder("0");
        // Only the low nibble counts, and values above 9 become 9. The leading "0" keeps the text
        // parseable when there are no digit bytes.
        for (int i = 0; i < digitsCount(); i++) digits.append((char) ('0' + Math.min(9, pointerMemory.getByte(start + i) & 0x0f)));
        boolean negative = false;
        // The sign byte is the first byte when the digits start one byte in, else the last.
        if (signPosition != 0) negative = negativeIn(pointerMemory.getByte(pointerAddress + (digitsStart() == 1 ? 0 : itemSize - 1)) & 0xff);
        numericString = null;
        value = fromStoredDigits(this, new BigInteger(digits.toString()), negative);
    }

    @Override
    public void flushToMemoryNow() {
        BigInteger stored = toStoredDigits(this);
        int n = digitsCount();
        String digits = stored.abs().toString();
        // Keeps the lowest n digits, so 12345 with n 3 becomes 345.
        if (digits.length() > n) digits = digits.substring(digits.length() - n);
        digits = all('0', n - digits.length()) + digits;
        int start = pointerAddress + digitsStart();
        // Stores each digit's binary value 0 to 9, not its character.
        for (int i = 0; i < n; i++) pointerMemory.setByte(start + i, (byte) (digits.charAt(i) - '0'));
        if (signPosition != 0) {
            // Zero and positive values get 0x0C.
            pointerMemory.setByte(pointerAddress + (digitsStart() == 1 ? 0 : itemSize - 1), (byte) ((stored.signum() < 0) ? 0x0D : 0x0C));
        }
    }
}
