package com.welbenex.ecs.exec;

import java.math.BigInteger;

/**
 * A numeric data item, or a numeric temporary (a literal or an intermediate result) that holds
 * its value only in the Bignum value and has no memory. The usages (Display, Binary, packed,
 * float...) extend it and keep value in step with memory; this class does the arithmetic of the
 * temporaries, with no limit on digits.
 * <p>
 * Each operation that cannot store its result sets the size error, read once by isSizeError().
 */
public class Numeric extends Variable {
    static final long serialVersionUID = 1L;

    /** The special register RETURN-CODE. */
    public static final Numeric conditionCode = new Numeric(0L);
    /** The special register TALLY. */
    public static final Numeric tally = new Numeric(0L);

    protected Bignum value = new Bignum();
    /** Cached text of value for toNumericString; null when it must be rebuilt. */
    protected String numericString;
    /** The PICTURE characters, one per position, where the item was declared with one. */
    char[] picture;

    public Numeric() {
    }

    public Numeric(Bignum v) {
        // Copied, so later changes to v do not reach this value.
        value = new Bignum(v);
        temporary();
    }

    public Numeric(int v) {
        this((long) v);
    }

    public Numeric(long v) {
        value = new Bignum(v);
        temporary();
    }

    public Numeric(float v) {
        this((double) v);
    }

    public Numeric(double v) {
        value = new Bignum(v);
        temporary();
    }

    /** A numeric literal: digits with an optional sign and decimal point ('.'). */
    public Numeric(String literal) {
        // The literal always uses '.' as its decimal point.
        value = new Bignum(literal.trim(), '.');
        temporary();
        int point = literal.indexOf('.');
        // Decimal places count from the trimmed text: " 12.340 " gives 3.
        if (point >= 0) place = (byte) (literal.trim().length() - literal.trim().indexOf('.') - 1);
    }

    /**
     * An item of the PICTURE setPic (such as S9(5)V99) in its own memory, starting with the value
     * setValue (a numeric literal, or null for zero).
     */
    public Numeric(String setPic, String setValue) {
        String p = setPic.toUpperCase();
        StringBuilder expanded = new StringBuilder();
        boolean afterPoint = false;
        int digits = 0, decimals = 0;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            int n = 1;
            // A repeat count in parentheses: for "9(3)", n is 3 and i jumps to the ')'.
            if (i + 1 < p.length() && p.charAt(i + 1) == '(') {
                int j = p.indexOf(')', i);
                n = Integer.parseInt(p.substring(i + 2, j));
                i = j;
            }
            for (int k = 0; k < n; k++) expanded.append(c);
            // S, V and P stay in the picture but are not digits. S9(5)V99 expands to S99999V99
            // with 7 digits and 2 decimal places.
            if (c == 'S') signPosition = 3;
            else if (c == 'V') afterPoint = true;
            else if (c == 'P') scale += n;
            else if (c == '9') {
                digits += n;
                if (afterPoint) decimals += n;
            }
        }
        picture = expanded.toString().toCharArray();
        // One byte for each 9, so the memory holds a digit per byte before the usage writes it.
        picLength = itemSize = digits;
        place = (byte) decimals;
        // Memory of its own, with the item at address 0.
        pointerMemory = new Memory(itemSize, new String[0]);
        pointerAddress = 0;
        value = new Bignum((setValue == null) ? "0" : setValue, '.');
        // The usage writes the value into its memory at once, so that memory is the value.
        valid = dirty = true;
        flushToMemoryNow();
        // A subclass then clears both flags, so its value is next read back from the memory just
        // written. A plain Numeric stays a valid, dirty cache.
        if (getClass() != Numeric.class) valid = dirty = false;
    }

    /** A value with no memory: it is always valid and never read from memory. */
    private void temporary() {
        // Valid and dirty, so no read from memory ever replaces value.
        valid = true;
        dirty = true;
        // Digits without sign or point, at least 1: a value printed as -12.5 gets 3.
        itemSize = picLength = Math.max(1, value.toString().replace("-", "").replace(".", "").length());
    }

    /** Decimal digits a binary item of 1 to 8 bytes holds. */
    private static final int[] BINARY_DIGITS = { 0, 2, 4, 6, 9, 11, 14, 16, 18 };

    /**
     * Declares the item over memory (see Variable); without a picture length, the item holds as
     * many digits as its usage allows in length bytes.
     */
    @Override
    public void dynamicType(int type, byte[] memory, int offset, int length, int decimalPositions, int scale, int pictureLength) {
        super.dynamicType(type, memory, offset, length, decimalPositions, scale, pictureLength);
        if (pictureLength <= 0) {
            // Applies only when the declaration gave no picture length.
            switch (type & 112) {
            case 48:
                // Lengths above 8 bytes are capped at 8: 2 bytes give 4 digits, 4 give 9, and 8
                // give 18.
                picLength = BINARY_DIGITS[Math.min(length, 8)];
                break;
            case 80:
                // Two digits a byte, one fewer outside 640: 3 bytes give 6 or 5.
                picLength = ((type & 896) == 640) ? 2 * length : 2 * length - 1;
                break;
            case 16:
                // With signPosition 4 or 5 the sign has a byte of its own, first or last as
                // isNumeric reads it, so one digit fewer fits.
                picLength = (signPosition == 4 || signPosition == 5) ? length - 1 : length;
                break;
            default:
                picLength = length;
            }
        }
        // Runs after picLength is settled, since the store size derives from it.
        calcStoreSize();
    }

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.Numeric";
    }

    @Override
    public String getUsage() {
        return "Numeric";
    }

    @Override
    public boolean isNumericInstance() {
        return true;
    }

    @Override
    public boolean isTypeNumeric() {
        return true;
    }

    public boolean isNumeric() {
        return true;
    }

    /** True when the bytes in memory are valid digits and signs of the zoned description. */
    public boolean isNumeric(ZonedDescription zonedDescription) {
        // Any unsigned, positive or negative digit is accepted in a digit position.
        String digits = zonedDescription.getUnsignedDigits() + zonedDescription.getPositiveDigits() + zonedDescription.getNegativeDigits();
        for (int i = 0; i < itemSize; i++) {
            char c = pointerMemory.getChar(pointerAddress + i);
            // A sign position accepts only the positive or negative sign character, not a digit.
            boolean sign = (i == 0 && (signPosition == 4)) || (i == itemSize - 1 && signPosition == 5);
            if (sign) {
                if (c != zonedDescription.getPositiveChar() && c != zonedDescription.getNegativeChar()) return false;
            } else if (digits.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    public char[] getPictureArray() {
        return picture;
    }

    public int getStoreSize() {
        return picLength;
    }

    /** Digits in the low 8 bits, decimal places above them. */
    public int getNumericInfo() {
        // 7 digits with 2 places give 7 + 2 * 256 = 519. picLength must stay below 256.
        return picLength + (place << 8);
    }

    public void calcStoreSize() {
    }

    public int getAcceptSize() {
        return itemSize;
    }

    /** Resizes the table whose OCCURS DEPENDING ON this item controls. */
    public Numeric odoNumeric() {
        return this;
    }

    public void initData() {
        // Without memory there is nothing to initialise.
        if (pointerMemory != null) pointerMemory.set(pointerAddress, itemSize, (byte) '0');
    }

    /** 0 when the text fits the item, 8 with too many whole digits, 4 with too many decimals. */
    protected int canStore(String s) {
        // A temporary holds any value, so it always reports 0.
        return 0;
    }

    /** A packed sign nibble (A to F). */
    protected boolean isSignValid(int nibble) {
        // The low nibble of a packed sign byte, 10 to 15.
        return nibble >= 10 && nibble <= 15;
    }

    /** The sign nibble in the low half of a packed byte. */
    protected boolean isSignValid(char c) {
        return isSignValid(c & 0xf);
    }

    /** The negative packed signs B and D. */
    protected boolean isSignNegative(byte nibble) {
        return nibble == 11 || nibble == 13;
    }

    /**
     * Prepares text for a floating point parse: the decimal character becomes '.', blanks, '+'
     * and grouping characters go.
     */
    protected String massageFloatString(String s) {
        // Null parses as zero.
        if (s == null) return "0";
        char dp = getDecimal();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The decimal character is tested first. With ',' as decimal, "1.234,5" becomes
            // "1234.5"; text with nothing left gives "0".
            if (c == dp) sb.append('.');
            else if ((c >= '0' && c <= '9') || c == '-' || c == 'E' || c == 'e') sb.append(c);
        }
        String r = sb.toString();
        return r.isEmpty() ? "0" : r;
    }

    // ---------------------------------------------------------------- cache (temporaries)

    @Override
    public void fillFromMemory() {
    }

    @Override
    public void flushToMemory() {
        // No memory to write; only the cached text is dropped.
        numericString = null;
    }

    @Override
    public void flushDirtyToMemory() {
        numericString = null;
    }

    @Override
    public void updateFromMemory(boolean andMarkDirty) {
    }

    // ---------------------------------------------------------------- values

    public Bignum toBignum() {
        // Empty here; usages override it so value follows memory before it is returned.
        updateFromMemory(false);
        // The object held, not a copy: callers that change it must use toModifyBignum.
        return value;
    }

    /** A copy of the value that the caller may change. */
    public Bignum toModifyBignum() {
        return new Bignum(toBignum());
    }

    public BigInteger toBigInteger() {
        return toBignum().bigIntegerValue();
    }

    @Override
    public boolean toBoolean() {
        return !toBignum().isZero();
    }

    @Override
    public byte toByte() {
        // The cast keeps the low bits: 300 becomes 44.
        return (byte) toBignum().intValue();
    }

    @Override
    public char toChar() {
        return (char) toBignum().intValue();
    }

    @Override
    public short toShort() {
        return (short) toBignum().intValue();
    }

    @Override
    public int toInt() {
        return toBignum().intValue();
    }

    @Override
    public long toLong() {
        return toBignum().longValue();
    }

    @Override
    public float toFloat() {
        return toBignum().floatValue();
    }

    @Override
    public double toDouble() {
        return toBignum().doubleValue();
    }

    @Override
    public java.math.BigDecimal toBigDecimal() {
        return toBignum().decimalValue();
    }

    @Override
    public String toString() {
        return toBignum().toString();
    }

    @Override
    public String toNumericString() {
        return toBignum().toString();
    }

    @Override
    public String toDisplayString() {
        return toBignum().toString();
    }

    @Override
    public String toInspectString() {
        return toBignum().toString();
    }

    public String toScalelessString() {
        return toBignum().toString();
    }

    @Override
    protected String toCompareString() {
        return toBignum().toString();
    }

    @Override
    public String toText() {
        return toDisplayString();
    }

    /**
     * The value as a MOVE to an alphanumeric item sends it: the digits as the item shows them,
     * without the sign.
     */
    public String toAlphanumeric() {
        String s = toDisplayString();
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Sign characters go wherever they stand, and the point stays: -12.5 gives 12.5.
            if (c != '-' && c != '+') sb.append(c);
        }
        return sb.toString();
    }

    public boolean isZero() {
        return toBignum().isZero();
    }

    /** -1, 0 or 1 as the value is below, at or above zero. */
    public int compareZero() {
        return toBignum().signum();
    }

    public Numeric negate() {
        // A new temporary; this value is unchanged.
        return new Numeric(toBignum().negate());
    }

    // ---------------------------------------------------------------- compare

    @Override
    public int compare(Numeric param) {
        return toBignum().compareTo(param.toBignum());
    }

    public int compare(int param) {
        return toBignum().compareTo(new Bignum(param));
    }

    public int compare(Numeric param, String alphabet) {
        return compare(param);
    }

    public int compare(Index i) {
        // Compared as longs, so values beyond the int range order correctly.
        long a = toLong(), b = i.toInt();
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    @Override
    public int compare(Variable v) {
        if (v instanceof Numeric) return compare((Numeric) v);
        if (v.isSpecial()) return super.compare(v);
        // A literal that reads as a number compares by value, as MOVE reads it.
        Bignum other = new Bignum(v.toNumericString(), '.');
        // Empty text is not taken as a number. Text that does not read as one compares as
        // characters, in the program's collating sequence.
        if (!other.isiAmNotNumeric() && !v.toNumericString().isEmpty()) return toBignum().compareTo(other);
        return compareText(toAlphanumeric(), v.toCompareString(), getCollatingSequence());
    }

    // ---------------------------------------------------------------- MOVE (temporaries)

    private Variable set(Bignum b) {
        value = b;
        // Every change drops the cached text.
        numericString = null;
        return this;
    }

    public Variable move(Bignum param) {
        // Copied, so later changes to param do not reach this value.
        return set(new Bignum(param));
    }

    @Override
    public Variable move(Numeric param) {
        return set(param.toModifyBignum());
    }

    @Override
    public Variable move(Variable param) {
        if (param instanceof Numeric) return move((Numeric) param);
        // Other variables are read from their numeric text, with '.' as the point.
        return set(new Bignum(param.toNumericString(), '.'));
    }

    @Override
    public Variable move(String param) {
        return set(new Bignum(param, '.'));
    }

    public Variable move(byte param) {
        return set(new Bignum(param));
    }

    public Variable move(short param) {
        return set(new Bignum(param));
    }

    @Override
    public Variable move(int param) {
        return set(new Bignum(param));
    }

    @Override
    public Variable move(long param) {
        return set(new Bignum(param));
    }

    @Override
    public Variable move(char param) {
        return set(new Bignum(param));
    }

    @Override
    public Variable move(float param) {
        return set(new Bignum(param));
    }

    @Override
    public Variable move(double param) {
        return set(new Bignum(param));
    }

    @Override
    public Variable move(char[] param) {
        return move(param, param.length);
    }

    @Override
    public Variable move(char[] param, int length) {
        return set(new Bignum(param, length));
    }

    public Variable move(char[] param, int offset, int length) {
        return set(new Bignum(param, offset, length));
    }

    @Override
    public Variable move(byte[] param) {
        return move(param, param.length);
    }

    public Variable move(byte[] param, int length) {
        return set(new Bignum(param, length));
    }

    public Variable move(byte[] param, int offset, int length) {
        return set(new Bignum(param, offset, length));
    }

    /** MOVE with ON SIZE ERROR: a temporary holds any value. */
    public Variable moveSE(Bignum param) {
        // A temporary has no digit limit, so these are plain moves that never set a size error.
        return move(param);
    }

    public Variable moveSE(Numeric param) {
        return move(param);
    }

    public Variable moveSE(Variable param) {
        return move(param);
    }

    public Variable moveSE(String param) {
        return move(param);
    }

    public Variable moveSE(byte param) {
        return move(param);
    }

    public Variable moveSE(char param) {
        return move(param);
    }

    public Variable moveSE(short param) {
        return move(param);
    }

    public Variable moveSE(int param) {
        return move(param);
    }

    public Variable moveSE(long param) {
        return move(param);
    }

    public Variable moveSE(float param) {
        return move(param);
    }

    public Variable moveSE(double param) {
        return move(param);
    }

    /** MOVE ROUNDED with ON SIZE ERROR. */
    public Variable moveSER(Bignum param) {
        // No rounding is applied here; the ROUNDED forms are plain moves.
        return move(param);
    }

    public Variable moveSER(Numeric param) {
        return move(param);
    }

    public Variable moveSER(Variable param) {
        return move(param);
    }

    public Variable moveSER(String param) {
        return move(param);
    }

    public Variable moveSER(byte param) {
        return move(param);
    }

    public Variable moveSER(char param) {
        return move(param);
    }

    public Variable moveSER(short param) {
        return move(param);
    }

    public Variable moveSER(int param) {
        return move(param);
    }

    public Variable moveSER(long param) {
        return move(param);
    }

    public Variable moveSER(float param) {
        return move(param);
    }

    public Variable moveSER(double param) {
        return move(param);
    }

    // ---------------------------------------------------------------- arithmetic (temporaries)

    private boolean sizeError(Numeric... operands) {
        // Stops at the first operand in error. The caller then returns with its value unchanged.
        for (Numeric n : operands) {
            if (n.isSizeError()) {
                setSizeError();
                return true;
            }
        }
        return false;
    }

    public Numeric add(int param) {
        // The int and Bignum forms check no operand for a size error.
        value = toBignum().add(param);
        return this;
    }

    public Numeric add(Numeric param) {
        if (sizeError(param)) return this;
        value = toBignum().add(param.toBignum());
        return this;
    }

    public Numeric add(Bignum param) {
        value = toBignum().add(param);
        return this;
    }

    public Variable add(Numeric param1, Numeric param2) {
        if (sizeError(param1, param2)) return this;
        value = param1.toBignum().add(param2.toBignum());
        return this;
    }

    public Variable add(Bignum param1, Numeric param2) {
        if (sizeError(param2)) return this;
        value = param1.add(param2.toBignum());
        return this;
    }

    public Variable add(Numeric param1, Bignum param2) {
        if (sizeError(param1)) return this;
        value = param1.toBignum().add(param2);
        return this;
    }

    public Variable add(Bignum param1, Bignum param2) {
        value = param1.add(param2);
        return this;
    }

    public Numeric addRounded(Numeric param) {
        // The ROUNDED forms do the same as the plain ones here.
        return add(param);
    }

    public Numeric addRounded(Bignum param) {
        return add(param);
    }

    public Variable addRounded(Numeric param1, Numeric param2) {
        return add(param1, param2);
    }

    public Variable addRounded(Bignum param1, Numeric param2) {
        return add(param1, param2);
    }

    public Variable addRounded(Numeric param1, Bignum param2) {
        return add(param1, param2);
    }

    public Variable addRounded(Bignum param1, Bignum param2) {
        return add(param1, param2);
    }

    public Numeric sub(Numeric param) {
        if (sizeError(param)) return this;
        value = toBignum().subtract(param.toBignum());
        return this;
    }

    public Numeric sub(Numeric param1, Numeric param2) {
        if (sizeError(param1, param2)) return this;
        value = param1.toBignum().subtract(param2.toBignum());
        return this;
    }

    public Numeric subRounded(Numeric param) {
        return sub(param);
    }

    public Numeric subRounded(Numeric param1, Numeric param2) {
        return sub(param1, param2);
    }

    public Numeric mul(Numeric param) {
        if (sizeError(param)) return this;
        value = toBignum().multiply(param.toBignum());
        return this;
    }

    public Numeric mul(Numeric param1, Numeric param2) {
        if (sizeError(param1, param2)) return this;
        value = param1.toBignum().multiply(param2.toBignum());
        return this;
    }

    public Numeric mulRounded(Numeric param) {
        return mul(param);
    }

    public Numeric mulRounded(Numeric param1, Numeric param2) {
        return mul(param1, param2);
    }

    /** Division by zero is a size error and leaves the value as it was. */
    public Numeric div(Numeric param) {
        // This is the dividend.
        return div(this, param);
    }

    public Numeric div(Numeric param1, Numeric param2) {
        if (sizeError(param1, param2)) return this;
        Bignum divisor = param2.toBignum();
        // A zero divisor sets the size error and keeps the old value; mod and idiv do the same.
        if (divisor.isZero()) {
            setSizeError();
            return this;
        }
        value = param1.toBignum().divide(divisor);
        return this;
    }

    public Numeric divRounded(Numeric param) {
        return div(param);
    }

    public Numeric divRounded(Numeric param1, Numeric param2) {
        return div(param1, param2);
    }

    /** Integer division. */
    public Numeric idiv(Numeric param) {
        return idiv(this, param);
    }

    public Numeric idiv(Numeric param1, Numeric param2) {
        if (sizeError(param1, param2)) return this;
        Bignum divisor = param2.toBignum();
        if (divisor.isZero()) {
            setSizeError();
            return this;
        }
        value = param1.toBignum().integerDivide(divisor)[0];
        return this;
    }

    public Numeric mod(Numeric param) {
        return mod(this, param);
    }

    public Numeric mod(Numeric param1, Numeric param2) {
        if (sizeError(param1, param2)) return this;
        Bignum divisor = param2.toBignum();
        if (divisor.isZero()) {
            setSizeError();
            return this;
        }
        value = param1.toBignum().remainder(divisor);
        return this;
    }

    /** 0 to the power 0 is a size error. */
    public Numeric pow(Numeric param) {
        return pow(this, param);
    }

    public Numeric pow(Numeric param1, Numeric param2) {
        if (sizeError(param1, param2)) return this;
        Bignum base = param1.toBignum(), exponent = param2.toBignum();
        // Only 0 to the power 0 is refused here; every other pair goes to Bignum.pow.
        if (base.isZero() && exponent.isZero()) {
            setSizeError();
            return this;
        }
        value = base.pow(exponent);
        return this;
    }

    public Numeric powRounded(Numeric param) {
        return pow(param);
    }

    public Numeric powRounded(Numeric param1, Numeric param2) {
        return pow(param1, param2);
    }
}
