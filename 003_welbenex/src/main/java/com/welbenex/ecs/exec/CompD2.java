/*
 * Moves the value between Bignum and memory: fillFromMemoryNow reads each byte's low nibble as a
 * digit and the last byte's 0x40 bit as the sign, and passes both to fromStoredDigits;
 * flushToMemoryNow writes toStoredDigits right-aligned with zero fill, then marks a negative sign.
 */
package com.welbenex.ecs.exec;

import java.math.BigInteger;

/**
 * Unpacked decimal with the sign in the last digit byte: a negative value adds 0x40 to it. One
 * digit a byte, each held as its binary value 0 to 9.
 */
public class CompD2 extends CompD {
    static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.CompD2";
    }

    @Override
    public String getUsage() {
        return "CompD2";
    }

    @Override
    public int getType() {
        return getBasicType(912);
    }

    @Override
    public void calcStoreSize() {
        if (picLength <= 0 || picLength > itemSize) picLength = itemSize;
        storeSize = picLength;
    }

    @Override
    public void fillFromMemoryNow() {
        // The leading "0" keeps the text a valid number even when itemSize is 0.
        StringBuilder digits = new StringBuilder("0");
        // Only the low nibble counts, so the 0x40 sign bit drops out: a byte 0x45 reads as 5, and
        // 0x0C is clamped to 9.
        for (int i = 0; i < itemSize; i++) digits.append((char) ('0' + Math.min(9, pointerMemory.getByte(pointerAddress + i) & 0x0f)));
        boolean negative = (pointerMemory.getByte(pointerAddress + itemSize - 1) & 0x40) != 0;
        numericString = null;
        value = fromStoredDigits(this, new BigInteger(digits.toString()), negative);
    }

    @Override
    public void flushToMemoryNow() {
        BigInteger stored = toStoredDigits(this);
        String digits = stored.abs().toString();
        // When there are too many digits, the low-order ones are kept: 12345 in 3 bytes stores 3,
        // 4, 5.
        if (digits.length() > itemSize) digits = digits.substring(digits.length() - itemSize);
        digits = all('0', itemSize - digits.length()) + digits;
        for (int i = 0; i < itemSize; i++) pointerMemory.setByte(pointerAddress + i, (byte) (digits.charAt(i) - '0'));
        // An item with signPosition 0 stores no sign.
        if (stored.signum() < 0 && signPosition != 0) {
            int last = pointerAddress + itemSize - 1;
            pointerMemory.setByte(last, (byte) (pointerMemory.getByte(last) | 0x40));
        }
    }
}
