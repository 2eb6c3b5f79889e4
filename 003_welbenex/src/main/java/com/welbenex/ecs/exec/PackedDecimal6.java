/*
 * Reads and writes an unsigned packed number of itemSize bytes, each byte holding two decimal
 * digits with no sign nibble. The scaling rules come from PackedDecimalI's toStoredDigits and
 * fromStoredDigits.
 */
package com.welbenex.ecs.exec;

import java.math.BigInteger;

/**
 * COMP-6: unsigned packed decimal, two digits a byte with no sign nibble.
 */
public class PackedDecimal6 extends PackedDecimalI {
    static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.PackedDecimal6";
    }

    @Override
    public String getUsage() {
        return "PackedDecimal6";
    }

    @Override
    public int getType() {
        return getBasicType(720);
    }

    @Override
    public void calcStoreSize() {
        // A signPosition of 0 marks the item unsigned, so getAcceptSize adds no sign position.
        signPosition = 0;
        // The digit count is capped at two per byte; for example, itemSize 3 allows at most 6
        // digits.
        if (picLength <= 0 || picLength > itemSize * 2) picLength = itemSize * 2;
        storeSize = picLength;
    }

    @Override
    public void fillFromMemoryNow() {
        StringBuilder digits = new StringBuilder(itemSize * 2);
        for (int i = 0; i < itemSize; i++) {
            int b = pointerMemory.getByte(pointerAddress + i) & 0xff;
            // A nibble above 9 reads as 9, so byte 0x3A gives "39".
            digits.append((char) ('0' + Math.min(9, b >> 4))).append((char) ('0' + Math.min(9, b & 0xf)));
        }
        numericString = null;
        // The value is never negative, since there is no sign to read.
        value = fromStoredDigits(this, new BigInteger(digits.toString()), false);
    }

    @Override
    public void flushToMemoryNow() {
        String digits = toStoredDigits(this).abs().toString();
        int nibbles = itemSize * 2;
        // Only the low-order digits are kept: 1234567 written into 3 bytes keeps "234567".
        if (digits.length() > nibbles) digits = digits.substring(digits.length() - nibbles);
        digits = all('0', nibbles - digits.length()) + digits;
        for (int i = 0; i < itemSize; i++) {
            // Digit 2i goes in the high nibble and digit 2i+1 in the low nibble.
            pointerMemory.setByte(pointerAddress + i, (byte) (((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0')));
        }
    }
}
