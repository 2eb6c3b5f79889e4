package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Packed decimal (COMP-3) as the mainframe stores it: two digits a byte, high nibble first, and
 * the sign in the low nibble of the last byte (C positive, D negative, F unsigned). An even digit
 * count leaves a leading zero nibble. storeSize is the digit count (picLength).
 */
public class PackedDecimalI extends BignumType implements Cloneable, comparableByteArray {
    static final long serialVersionUID = 1L;

    /** The sign nibble written for a positive value of a signed item. */
    protected int positiveSign() {
        return 0xC;
    }

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.PackedDecimalI";
    }

    @Override
    public String getUsage() {
        return "PackedDecimalI";
    }

    @Override
    public int getType() {
        return getBasicType(464);
    }

    @Override
    public Numeric odoNumeric() {
        return this;
    }

    @Override
    public String toNumericString() {
        return toBignum().toString();
    }

    @Override
    public String toInspectString() {
        return toDisplayString();
    }

    @Override
    public int getAcceptSize() {
        // The digits, plus one position for a sign and one for a decimal point when there are
        // decimals.
        return picLength + ((signPosition != 0) ? 1 : 0) + ((place > 0) ? 1 : 0);
    }

    @Override
    public void calcStoreSize() {
        // One nibble is the sign, so itemSize 3 holds at most 5 digits.
        if (picLength <= 0 || picLength > itemSize * 2 - 1) picLength = itemSize * 2 - 1;
        storeSize = picLength;
    }

    @Override
    public void fillFromMemoryNow() {
        StringBuilder digits = new StringBuilder(itemSize * 2);
        boolean negative = false;
        for (int i = 0; i < itemSize; i++) {
            int b = pointerMemory.getByte(pointerAddress + i) & 0xff;
            digits.append((char) ('0' + Math.min(9, b >> 4)));
            // The last byte's low nibble is the sign, not a digit.
            if (i < itemSize - 1) digits.append((char) ('0' + Math.min(9, b & 0xf)));
            else negative = isSignNegative((byte) (b & 0xf));
        }
        numericString = null;
        value = fromStoredDigits(this, new BigInteger(digits.toString()), negative);
    }

    @Override
    public void flushToMemoryNow() {
        BigInteger stored = toStoredDigits(this);
        String digits = stored.abs().toString();
        int nibbles = itemSize * 2 - 1;
        // When the value has more digits than fit, only the low-order digits are kept.
        if (digits.length() > nibbles) digits = digits.substring(digits.length() - nibbles);
        digits = all('0', nibbles - digits.length()) + digits;
        // Unsigned items always write F, and zero counts as positive.
        int sign = (signPosition == 0) ? 0xF : ((stored.signum() < 0) ? 0xD : positiveSign());
        // With -123 in 2 bytes, the digits are 123 and the bytes are 12 3D.
        for (int i = 0; i < itemSize; i++) {
            int high = digits.charAt(2 * i) - '0';
            int low = (i < itemSize - 1) ? digits.charAt(2 * i + 1) - '0' : sign;
            pointerMemory.setByte(pointerAddress + i, (byte) ((high << 4) | low));
        }
    }

    /**
     * The digits a numeric item stores for its value: the decimal point moved by the scaling
     * positions (P) and the decimals beyond place dropped.
     */
    static BigInteger toStoredDigits(Numeric n) {
        BigDecimal d = n.value.decimalValue();
        int pl = n.place;
        // Example: place 0, scale 2 and value 12300 store 123; place 4, scale 2 and value 0.001234
        // store 12.
        if (n.scale > 0) {
            if (n.place > 0) {
                d = d.movePointRight(n.scale);
                pl = n.place - n.scale;
            } else {
                d = d.movePointLeft(n.scale);
            }
        }
        // DOWN truncates toward zero, so -1.239 with two places stores -123.
        return d.setScale(Math.max(pl, 0), RoundingMode.DOWN).unscaledValue();
    }

    /** The value of stored digits: the reverse of toStoredDigits. */
    static Bignum fromStoredDigits(Numeric n, BigInteger digits, boolean negative) {
        int pl = n.place;
        if (n.scale > 0 && n.place > 0) pl = n.place - n.scale;
        // Example: digits 123 with place 0 and scale 2 give 12300.
        BigDecimal d = new BigDecimal(negative ? digits.negate() : digits, Math.max(pl, 0));
        if (n.scale > 0) d = (n.place > 0) ? d.movePointLeft(n.scale) : d.movePointRight(n.scale);
        // toPlainString keeps exponents such as 1.23E+4 out of the text.
        return new Bignum(d.toPlainString(), '.');
    }
}
