/*
 * Represents a numeric item stored as a binary integer of one to eight bytes, keeping its decimal
 * value in a Bignum field and moving it to and from a memory buffer. calcStoreSize sets the
 * decimal digit capacity (storeSize) and the storeBinary flag from the byte width, the sign and
 * the picture length. The truncate and round methods fit the value to that capacity, and the SE
 * variants flag a size error and restore safeValue on overflow. The ToMemory variants then either
 * write at once through flushToMemoryNow or mark the item valid and dirty, depending on
 * Cache.standard. fillFromMemoryNow reads the bytes back, and the string methods render the value
 * with zero padding.
 */
package com.welbenex.ecs.exec;

public class Binary
    extends BignumType
    implements Cloneable, comparableByteArray
{
    private static final long serialVersionUID = 1L;

    public String getClassName() { return "com.welbenex.ecs.exec.Binary"; }
    public final String getUsage() { return "Binary"; }

    protected static final Bignum BIGTEN = new Bignum(10);

    /**
     * Set by calcStoreSize once the digit capacity reaches the full count for the byte width. When
     * true, truncation also cuts the value to the binary range of length() bytes, and the SE
     * variants test overflowBinary as well as the decimal digit limit.
     */
    protected boolean storeBinary = false;

    /**
     * Both flags are set only by the static block below, once, when the class loads.
     * displayInternal makes toDisplayString return toString() instead of the zero-padded digits.
     */
    protected static boolean displayInternal = false;
    protected static boolean displayExternal = false;
    static
    {
        String displaytype = RuntimeEnvironment.getGlobalParameter("display.5");

        if (displaytype != null && displaytype.length() > 0)
        {
            switch (displaytype.charAt(0))
            {
                case 'I':
                case 'i':
                    displayInternal = true;
                    break;
                case 'E':
                case 'e':
                    displayExternal = true;
                    break;
            }
        }
    }

    public int getStorageClass() { return 4; }

    public boolean isStoreBinary() { return storeBinary; }

    /**
     * Tests the unscaled value against the table entry for length() bytes, at index length()-1, so
     * the width must be 1 to 8. Unsigned items are checked against the upper bound only, so a
     * negative value is not reported here. Example: a signed 2-byte item holding 40000 exceeds
     * 32767 and returns true.
     */
    private boolean overflowBinary()
    {
        if (0 == signPosition)
            return (value.compareTo(truncateBinaryUnsigned[length()-1]) > 0);
        return (value.compareTo(truncateBinaryPositive[length()-1]) > 0)
            || (value.compareTo(truncateBinaryNegative[length()-1]) < 0);
    }

    /**
     * Entry i is the largest unsigned value in i+1 bytes, 2^(8(i+1))-1. Index 1 gives 65535 for
     * two bytes. The eight-byte limit exceeds a long, so it is built from a string.
     */
    private static final Bignum[] truncateBinaryUnsigned =
        new Bignum[] { new Bignum(255L), new Bignum(65535L),
                       new Bignum(16777215L), new Bignum(4294967295L),
                       new Bignum(1099511627775L), new Bignum(281474976710655L),
                       new Bignum(72057594037927935L), new Bignum("18446744073709551615")
                     };
    /**
     * Entry i is the largest signed value in i+1 bytes, 2^(8(i+1)-1)-1. Index 0 gives 127 for one
     * byte.
     */
    private static final Bignum[] truncateBinaryPositive =
        new Bignum[] { new Bignum(127L), new Bignum(32767L),
                       new Bignum(8388607L), new Bignum(2147483647L),
                       new Bignum(549755813887L), new Bignum(140737488355327L),
                       new Bignum(36028797018963967L), new Bignum(9223372036854775807L)
                     };
    /**
     * Entry i is the smallest signed value in i+1 bytes, -2^(8(i+1)-1). Index 3 gives -2147483648
     * for four bytes.
     */
    private static final Bignum[] truncateBinaryNegative =
        new Bignum[] { new Bignum(-128L), new Bignum(-32768L),
                       new Bignum(-8388608L), new Bignum(-2147483648L),
                       new Bignum(-549755813888L), new Bignum(-140737488355328L),
                       new Bignum(-36028797018963968L), new Bignum(-9223372036854775808L)
                     };
    /**
     * Cuts the value to storeSize digits without any error report. The cached numeric string is
     * cleared first because the value may change.
     */
    protected void truncate()
    {
        numericString = null;

        // With no positive scale, the decimal truncation and, if needed, the binary-range
        // truncation apply to the value as it is.
        if (scale <= 0)
        {
            value.truncate(storeSize, place);
            if (storeBinary)
                value.truncateBinary(length(), signPosition != 0);
        }
        else
        {
            // shift out the scaling, truncate, then shift the point back
            byte bufferPlace = place;

            // When place is positive, the point moves right by scale and the working place drops
            // by the same amount. Example: place 4 and scale 2 give a working place of 2.
            if (place > 0)
            {
                value.movingPointRight(scale);
                bufferPlace -= scale;
            }
            else
                value.movingPointLeft(scale);

            // Truncation uses the shifted place, so the digit limit applies to the stored integer
            // rather than to the scaled value.
            value.truncate(storeSize, bufferPlace);
            if (storeBinary)
                value.truncateBinary(length(), signPosition != 0);
            value.movingPoint(scale, bufferPlace);
        }
    }

    /**
     * Like truncate, but an overflow is reported instead of silently cut. When
     * truncatePreserveOnFalse returns true, the item gets a size error and the value is reset from
     * safeValue.
     */
    protected void truncateSE()
    {
        numericString = null;

        if (scale <= 0)
        {
            if (value.truncatePreserveOnFalse(storeSize, place))
            {
                setSizeError();
                value.make(safeValue);
            }
            else
            {
                // The decimal check passed, so the binary range check follows for items whose
                // capacity covers the full width.
                if (storeBinary)
                    if (overflowBinary())
                    {
                        setSizeError();
                        value.make(safeValue);
                    }
            }
        }
        else
        {
            // Same point shift as in truncate. Here the shift is undone with movingPointLeft or
            // movingPointRight only on the success paths, because on an error safeValue replaces
            // the value.
            byte bufferPlace = place;

            if (bufferPlace > 0)
            {
                value.movingPointRight(scale);
                bufferPlace -= scale;
            }
            else
                value.movingPointLeft(scale);

            if (value.truncatePreserveOnFalse(storeSize, bufferPlace))
            {
                setSizeError();
                value.make(safeValue);
            }
            else
            {
                if (storeBinary)
                    if (overflowBinary())
                    {
                        setSizeError();
                        value.make(safeValue);
                    }
                    else
                        if (bufferPlace > 0)
                            value.movingPointLeft(scale);
                        else
                            value.movingPointRight(scale);
                else
                    if (bufferPlace > 0)
                        value.movingPointLeft(scale);
                    else
                        value.movingPointRight(scale);
            }
        }
    }

    /**
     * Same flow as truncateSE, except that roundPreserve rounds to storeSize digits instead of
     * truncating. A true result is again treated as an overflow and restores safeValue.
     */
    protected void roundSE()
    {
        numericString = null;

        if (scale <= 0)
        {
            if (value.roundPreserve(storeSize, place))
            {
                setSizeError();
                value.make(safeValue);
            }
            else
                if (storeBinary)
                    if (overflowBinary())
                    {
                        setSizeError();
                        value.make(safeValue);
                    }
        }
        else
        {
            byte bufferPlace = place;

            if (bufferPlace > 0)
            {
                value.movingPointRight(scale);
                bufferPlace -= scale;
            }
            else
                value.movingPointLeft(scale);

            // Rounding happens on the shifted value, so the rounding digit is the last one of the
            // stored integer.
            if (value.roundPreserve(storeSize, bufferPlace))
            {
                setSizeError();
                value.make(safeValue);
            }
            else
            {
                if (storeBinary)
                    if (overflowBinary())
                    {
                        setSizeError();
                        value.make(safeValue);
                    }
                    else
                        if (bufferPlace > 0)
                            value.movingPointLeft(scale);
                        else
                            value.movingPointRight(scale);
                else
                    if (bufferPlace > 0)
                        value.movingPointLeft(scale);
                    else
                        value.movingPointRight(scale);
            }
        }
    }

    /**
     * Truncates as truncate does, then makes the result visible in memory. No size error is raised
     * on this path.
     */
    protected void truncateToMemory()
    {
        numericString = null;

        if (scale <= 0)
        {
            value.truncate(storeSize, place);
            if (storeBinary)
                value.truncateBinary(length(), signPosition != 0);
            // An unsigned item cannot hold a sign, so a negative result is replaced by its
            // negation. Example: -5 is stored as 5.
            if (signPosition == 0 && value.signum() < 0)
                value.negating();
            // With Cache.standard the bytes are written now. Otherwise the item is only marked
            // valid and dirty, and cleanAncestors is called so that the write can happen later.
            if (Cache.standard)
                flushToMemoryNow();
            else
            {
                valid = true;
                dirty = true;
                cleanAncestors();
            }
        }
        else
        {
            byte bufferPlace = place;

            if (place > 0)
            {
                value.movingPointRight(scale);
                bufferPlace -= scale;
            }
            else
                value.movingPointLeft(scale);

            value.truncate(storeSize, bufferPlace);
            if (storeBinary)
                value.truncateBinary(length(), signPosition != 0);
            // The point is restored before the sign fix and the flush, so flushToMemoryNow sees
            // the scaled value.
            value.movingPoint(scale, bufferPlace);
            if (signPosition == 0 && value.signum() < 0)
                value.negating();
            if (Cache.standard)
                flushToMemoryNow();
            else
            {
                valid = true;
                dirty = true;
                cleanAncestors();
            }
        }
    }

    /**
     * Combines truncateSE with the memory step of truncateToMemory. In the scale-free branch the
     * memory step also runs after a size error, so safeValue is what gets written.
     */
    protected void truncateSEToMemory()
    {
        numericString = null;

        if (scale <= 0)
        {
            if (value.truncatePreserveOnFalse(storeSize, place))
            {
                setSizeError();
                value.make(safeValue);
            }
            else
            {
                if (storeBinary)
                    if (overflowBinary())
                    {
                        setSizeError();
                        value.make(safeValue);
                    }
            }
            if (signPosition == 0 && value.signum() < 0)
                value.negating();
            if (Cache.standard)
                flushToMemoryNow();
            else
            {
                valid = true;
                dirty = true;
                cleanAncestors();
            }
        }
        else
        {
            // In this branch a size error returns at once. The sign fix, the flush and the valid
            // and dirty marking are then all skipped.
            byte bufferPlace = place;

            if (bufferPlace > 0)
            {
                value.movingPointRight(scale);
                bufferPlace -= scale;
            }
            else
                value.movingPointLeft(scale);

            if (value.truncatePreserveOnFalse(storeSize, bufferPlace))
            {
                setSizeError();
                value.make(safeValue);
                // Returns right after restoring safeValue. The bytes in memory are not rewritten
                // on this path.
                return;
            }
            else
            {
                if (storeBinary)
                    if (overflowBinary())
                    {
                        setSizeError();
                        value.make(safeValue);
                        return;
                    }
                    else
                        if (bufferPlace > 0)
                            value.movingPointLeft(scale);
                        else
                            value.movingPointRight(scale);
                else
                    if (bufferPlace > 0)
                        value.movingPointLeft(scale);
                    else
                        value.movingPointRight(scale);
            }
            if (signPosition == 0 && value.signum() < 0)
                value.negating();
            if (Cache.standard)
                flushToMemoryNow();
            else
            {
                valid = true;
                dirty = true;
                cleanAncestors();
            }
        }
    }

    /**
     * Same memory handling as truncateSEToMemory, with rounding through roundPreserve instead of
     * truncation.
     */
    protected void roundSEToMemory()
    {
        numericString = null;

        if (scale <= 0)
        {
            if (value.roundPreserve(storeSize, place))
            {
                setSizeError();
                value.make(safeValue);
            }
            else
                if (storeBinary)
                    if (overflowBinary())
                    {
                        setSizeError();
                        value.make(safeValue);
                    }
            // Runs after both the success and the size error paths of the scale-free branch, so a
            // restored safeValue is also sign-fixed and written.
            if (signPosition == 0 && value.signum() < 0)
                value.negating();
            if (Cache.standard)
                flushToMemoryNow();
            else
            {
                valid = true;
                dirty = true;
                cleanAncestors();
            }
        }
        else
        {
            byte bufferPlace = place;

            if (bufferPlace > 0)
            {
                value.movingPointRight(scale);
                bufferPlace -= scale;
            }
            else
                value.movingPointLeft(scale);

            if (value.roundPreserve(storeSize, bufferPlace))
            {
                setSizeError();
                value.make(safeValue);
                // A rounding overflow in the scaled branch returns without touching memory, as in
                // truncateSEToMemory.
                return;
            }
            else
            {
                if (storeBinary)
                    if (overflowBinary())
                    {
                        setSizeError();
                        value.make(safeValue);
                        return;
                    }
                    else
                        if (bufferPlace > 0)
                            value.movingPointLeft(scale);
                        else
                            value.movingPointRight(scale);
                else
                    if (bufferPlace > 0)
                        value.movingPointLeft(scale);
                    else
                        value.movingPointRight(scale);
            }
            if (signPosition == 0 && value.signum() < 0)
                value.negating();
            if (Cache.standard)
                flushToMemoryNow();
            else
            {
                valid = true;
                dirty = true;
                cleanAncestors();
            }
        }
    }

    /**
     * Recomputes the byte sizes of the enclosing groups from the current occurrence count of the
     * variable found by findOdo, then returns this item. The found variable must have a parent,
     * because that parent is dereferenced directly.
     */
    public Numeric odoNumeric()
    {
        Variable odo = findOdo();

        if (null != odo)
        {
            // Example: itemSize 4 with 3 occurrences gives a newSize of 12. If the parent held 20,
            // the difference is -8 and the parent becomes 12.
            int newSize = odo.itemSize*odo.occurs();
            odo = odo.getParent();
            int difference = newSize - odo.itemSize;
            odo.itemSize = newSize;
            // Each higher ancestor repeats its child maxIndex times, so the change is multiplied
            // by maxIndex at every level. Example: with maxIndex 5 the -8 becomes -40 for the
            // grandparent.
            for (odo = odo.getParent(); null != odo; odo = odo.getParent())
            {
                difference *= odo.maxIndex;
                odo.itemSize += difference;
            }
        }

        return this;
    }

    public final Binary toBinary() { return this; }

    /**
     * Only the width is set. storeSize and storeBinary stay at their defaults because
     * calcStoreSize is not called here.
     */
    public Binary()
    {
        itemSize = 8;
    }

    /**
     * Builds an eight-byte item from a long and derives its capacity from that width.
     */
    public Binary(long value)
    {
        super(value);
        itemSize = 8;
        calcStoreSize();
    }

    /**
     * A handle-based item takes six bytes. No value or memory buffer is set up here.
     */
    public Binary(Handle handle)
    {
        this.handle = handle;
        itemSize = 6;
        calcStoreSize();
    }

    /**
     * Builds a standalone item with its own zeroed Memory of the given byte count at address 0. A
     * signed item gets signPosition 3 and an unsigned one gets 0. Any negative digit count becomes
     * -1 before being stored in storeSize, and calcStoreSize may then replace it.
     */
    public Binary(long longValue, boolean signed, int bytes, int digits)
    {
        value = new Bignum(longValue);
        valid = true;
        dirty = true;
        signPosition = (byte)(signed ? 3 : 0);
        itemSize = bytes;
        pointerMemory = new Memory(itemSize);
        pointerAddress = 0;
        if (digits < 0)
            digits = -1;
        storeSize = digits;
        calcStoreSize();
    }

    /**
     * A temporary handle item takes the handle number as its value, is unsigned, has 14 digits of
     * capacity and its own six-byte buffer. A non-temporary one only gets the handle and the
     * width.
     */
    public Binary(Handle handle, boolean temporary)
    {
        this.handle = handle;
        itemSize = 6;

        if (temporary)
        {
            value = new Bignum(handle.getHandleNumber());
            valid = true;
            dirty = true;
            signPosition = 0;
            pointerMemory = new Memory(itemSize);
            pointerAddress = 0;
            storeSize = 14;
        }
        calcStoreSize();
    }

    public int getUsageNumber() { return 3; }

    /**
     * Converts the value to the long that is stored and writes it in the item's width. With a
     * positive scale it works on a shifted Bignum, and with a nonzero place it uses toLongAtPlace
     * to get the unscaled integer.
     */
    public void flushToMemoryNow()
    {
        try
        {
            long temp;

            if (scale > 0)
            {
                byte temporaryPlace = place;
                Bignum storeValue;

                if (place > 0)
                {
                    // The shifted copy is built with movePointRight, and its working place is
                    // reduced by scale in the same way as in truncate.
                    storeValue = value.movePointRight(scale);
                    temporaryPlace -= scale;
                }
                else
                    storeValue = value.movePointLeft(scale);

                if (temporaryPlace == 0)
                    temp = storeValue.longValue();
                else
                    temp = storeValue.toLongAtPlace(temporaryPlace);
            }
            else if (place == 0)
                temp = value.longValue();
            else
                temp = value.toLongAtPlace(place);

            // Widths 1, 2, 4 and 8 use typed setters, while 3, 5, 6 and 7 go through setData with
            // the byte count. Narrowing casts keep only the low bits: a temp of 300 in one byte
            // becomes (byte)300, which is 44. Any other width writes nothing.
            switch (length())
            {
            case 1:
                pointerMemory.setByte(pointerAddress, (byte)(int)temp);
                break;
            case 2:
                pointerMemory.setShort(pointerAddress, (short)(int)temp);
                break;
            case 3:
            case 5:
            case 6:
            case 7:
                pointerMemory.setData(pointerAddress, temp, length());
                break;
            case 4:
                pointerMemory.setInt(pointerAddress, (int)temp);
                break;
            case 8:
                pointerMemory.setLong(pointerAddress, temp);
                break;
            default:
            }
        }
        catch (Exception e)
        {
            // Any exception during conversion or storing is passed to runtimeError together with
            // the item's qualified name.
            CobolException.runtimeError("Error in BINARY storage of " + getQualifiedCobolName(), e);
        }
    }

    /**
     * Rebuilds the value from the bytes in memory, which is the reverse of flushToMemoryNow. Both
     * methods use the same width dispatch and the same place adjustment for scale.
     */
    public void fillFromMemoryNow()
    {
        try
        {
            // The value is created at the stored place, which is place minus scale when both are
            // positive. movingPoint later restores the scale.
            byte readPlace = place;
            if (scale > 0 && place > 0)
                readPlace -= scale;

            long memoryValue = 0L;
            switch (length())
            {
            case 1:
                memoryValue = pointerMemory.getByte(pointerAddress);
                break;
            case 2:
                memoryValue = pointerMemory.getShort(pointerAddress);
                break;
            case 3:
            case 5:
            case 6:
            case 7:
                memoryValue = pointerMemory.getData(pointerAddress, length());
                break;
            case 4:
                memoryValue = pointerMemory.getInt(pointerAddress);
                break;
            case 8:
                memoryValue = pointerMemory.getLong(pointerAddress);
                break;
            default:
                // An unsupported width is reported, and memoryValue then stays 0.
                CobolException.runtimeError("Unknown size of BINARY data.", null);
                break;
            }

            // A null value means that the eight-byte unsigned path below has not built the value
            // yet.
            value = null;
            // unsigned items: drop the sign extension of the stored bytes
            if (signPosition == 0 && memoryValue < 0L)
            {
                switch (length())
                {
                case 1:
                    // Masking removes the sign extension of a narrower read. Example: one byte
                    // holding 0xFF is read as -1 and masked to 255.
                    memoryValue &= 0xffL;
                    break;
                case 2:
                    memoryValue &= 0xffffL;
                    break;
                case 3:
                    memoryValue &= 0xffffffL;
                    break;
                case 4:
                    memoryValue &= 0xffffffffL;
                    break;
                case 5:
                    memoryValue &= 0xffffffffffL;
                    break;
                case 6:
                    memoryValue &= 0xffffffffffffL;
                    break;
                case 7:
                    memoryValue &= 0xffffffffffffffL;
                    break;
                case 8:
                    // A long cannot hold values above 2^63-1. The top bit is cleared and then
                    // Long.MIN_VALUE is subtracted, which adds 2^63. Example: all eight bytes 0xFF
                    // are read as -1, masked to 2^63-1, and end as 2^64-1.
                    memoryValue &= 0x7fffffffffffffffL;
                    value = new Bignum(memoryValue, readPlace);
                    value.subtracting(new Bignum(Long.MIN_VALUE, readPlace));
                    break;
                default:
                }
            }
            if (value == null)
                value = new Bignum(memoryValue, readPlace);
            // The cached string is cleared because value was just replaced.
            numericString = null;
            if (scale > 0)
                value.movingPoint(scale, readPlace);
        }
        catch (Exception e)
        {
            CobolException.runtimeError("Error in BINARY retrieval of " + getQualifiedCobolName(), e);
        }
    }

    /**
     * Refreshes from memory, then returns the cached string if there is one. A new string is
     * cached only when alwaysFlush is false.
     */
    public final String toNumericString()
    {
        updateFromMemory(false);
        if (null != numericString)
            return numericString;
        else if (alwaysFlush)
            return value.toString();
        else
            return numericString = value.toString();
    }

    /**
     * Returns the digits fitted to a width: desiredLength, capped at picLength when
     * upToNumPicLength is set. Short values are zero-padded on the left, and long ones lose their
     * high-order characters.
     */
    public final String toNumericString(int desiredLength, boolean upToNumPicLength)
    {
        int numLength;

        if (upToNumPicLength)
            numLength = (desiredLength>picLength) ? picLength : desiredLength;
        else
            numLength = desiredLength;

        updateFromMemory(false);

        // Sign positions 4 and 5 take one character of the width away from the digits.
        if (4 == signPosition || 5 == signPosition)
            --numLength;

        String result = value.toString();
        // For a negative value the minus sign gets an extra position and zeros go after it.
        // Example: -42 at width 4 becomes -0042. When the value is too long, the minus sign and
        // the leading digits are dropped: -12345 at width 3 gives 345.
        if (result.charAt(0) == '-')
        {
            ++numLength;
            int insertLength = numLength - result.length();
            if (insertLength > 0)
            {
                char[] resultBuffer = new char[numLength];
                resultBuffer[0] = '-';
                int length = result.length();
                for (int i = 1; i <= insertLength; ++i)
                    resultBuffer[i] = '0';
                result.getChars(1, length, resultBuffer, insertLength+1);
                if (alwaysFlush)
                    return new String(resultBuffer);
                else
                    return new String(resultBuffer);
            }
            else if (insertLength < 0)
                result = result.substring(1+(-insertLength));
        }
        else
        {
            // Example: 42 at width 5 gives 00042, and 12345 at width 3 keeps its last three
            // digits, 345.
            int insertLength = numLength - result.length();
            if (insertLength > 0)
            {
                int length = result.length();
                char[] resultBuffer = new char[numLength];
                for (int i = 0; i < insertLength; ++i)
                    resultBuffer[i] = '0';
                result.getChars(0, length, resultBuffer, insertLength);
                if (alwaysFlush)
                    return new String(resultBuffer);
                else
                    return new String(resultBuffer);
            }
            else if (insertLength < 0)
                result = result.substring(-insertLength);
        }

        return result;
    }

    public final boolean isAlphabetic() { return false; }
    public final boolean isAlphabeticUpper() { return false; }
    public final boolean isAlphabeticLower() { return false; }
    public boolean isNumeric(ZonedDescription zonedDescription) { return true;  }

    /**
     * Renders the value for display. A redefinition from a DataPointer shows its address, and
     * displayInternal defers to toString(). Otherwise the digits are zero-padded to the largest
     * digit count the byte width can reach, and longer values are returned unchanged.
     */
    public final String toDisplayString()
    {
        if (null != redefinedFrom && ((redefinedFrom instanceof DataPointer)))
            return ((DataPointer)redefinedFrom).getPointerAddressAsString();
        if (displayInternal)
            return toString();

        // The width is the number of decimal digits of 2^(8*length()). Example: two bytes give
        // ceil(log10(65536)), which is 5, and four bytes give 10.
        int numLength = (int)(Math.ceil(Math.log10(Math.pow(2.0, length()*8))));
        updateFromMemory(false);

        if (4 == signPosition || 5 == signPosition)
            --numLength;

        String result = value.toString();
        if (result.charAt(0) == '-')
        {
            ++numLength;
            int insertLength = numLength - result.length();
            if (insertLength > 0)
            {
                char[] resultBuffer = new char[numLength];
                resultBuffer[0] = '-';
                int length = result.length();
                for (int i = 1; i <= insertLength; ++i)
                    resultBuffer[i] = '0';
                result.getChars(1, length, resultBuffer, insertLength+1);
                if (alwaysFlush)
                    return new String(resultBuffer);
                else
                    return new String(resultBuffer);
            }
        }
        else
        {
            int insertLength = numLength - result.length();
            if (insertLength > 0)
            {
                int length = result.length();
                char[] resultBuffer = new char[numLength];
                for (int i = 0; i < insertLength; ++i)
                    resultBuffer[i] = '0';
                result.getChars(0, length, resultBuffer, insertLength);
                if (alwaysFlush)
                    return new String(resultBuffer);
                else
                    return new String(resultBuffer);
            }
        }

        return result;
    }

    public final String toInspectString()
    {
        return toDisplayString();
    }

    /**
     * Boxes the value in the smallest Java wrapper for the width. Three bytes become an Integer
     * and five to seven bytes become a Long, while other widths go to the superclass.
     */
    public Object getObjectParameter()
    {
        switch (length())
        {
        case 1:
            return new Byte(toByte());
        case 2:
            return new Short(toShort());
        case 3:
        case 4:
            return new Integer(toInt());
        case 5:
        case 6:
        case 7:
        case 8:
            return new Long(toLong());
        default:
            return super.getObjectParameter();
        }
    }

    /**
     * Gives the input width: the digit capacity, plus one for a decimal point when place is
     * positive, plus one for a sign. Example: storeSize 5, place 2 and signed give 7.
     */
    public final int getAcceptSize()
    {
        int result = storeSize;
        if (place > 0)
            result += 1;
        if (signPosition != 0)
            result += 1;
        return result;
    }

    public final void calcStoreSize()
    {
        //  storeSize is the number of decimal digits a binary item of
        //  length() bytes can hold; storeBinary marks items whose values
        //  must also be limited to the binary range of that length

        boolean truncBin = RoundOverflow;
        //  adaptation for binary truncated values
        if (0 == signPosition)
            if (picLength > 0)
            {
                // With a picture, storeSize starts at the picture length. If RoundOverflow is set,
                // it is raised to the digit count of the width's unsigned maximum, 2^(8n)-1.
                // storeBinary is set only once that count is reached. Example: PIC 9(4) in two
                // bytes gives 4 without binary limiting, or 5 with it when RoundOverflow is on.
                storeSize = picLength;
                switch (length())
                {
                case 1:
                    if (truncBin && storeSize < 3)
                        storeSize = 3;

                    if (storeSize >= 3)
                        storeBinary = true;
                    break;
                case 2:
                    if (truncBin && storeSize < 5)
                        storeSize = 5;
                    if (storeSize >= 5)
                        storeBinary = true;
                    break;
                case 3:
                    if (truncBin && storeSize < 8)
                        storeSize = 8;
                    if (storeSize >= 8)
                        storeBinary = true;
                    break;
                case 4:
                    if (truncBin && storeSize < 10)
                        storeSize = 10;
                    if (storeSize >= 10)
                        storeBinary = true;
                    break;
                case 5:
                    if (truncBin && storeSize < 13)
                        storeSize = 13;
                    if (storeSize >= 13)
                        storeBinary = true;
                    break;
                case 6:
                    if (truncBin && storeSize < 15)
                        storeSize = 15;
                    if (storeSize >= 15)
                        storeBinary = true;
                    break;
                case 7:
                    if (truncBin && storeSize < 17)
                        storeSize = 17;
                    if (storeSize >= 17)
                        storeBinary = true;
                    break;
                case 8:
                    if (truncBin && storeSize < 20)
                        storeSize = 20;
                    if (storeSize >= 20)
                        storeBinary = true;
                    break;
                default:
                }
            }
            else
            {
                // Without a picture the full digit count of the unsigned maximum is used, and
                // binary limiting always applies. Widths outside 1 to 8 leave storeSize unchanged.
                storeBinary = true;

                switch (length())
                {
                case 1:
                    storeSize = 3;
                    break;
                case 2:
                    storeSize = 5;
                    break;
                case 3:
                    storeSize = 8;
                    break;
                case 4:
                    storeSize = 10;
                    break;
                case 5:
                    storeSize = 13;
                    break;
                case 6:
                    storeSize = 15;
                    break;
                case 7:
                    storeSize = 17;
                    break;
                case 8:
                    storeSize = 20;
                    break;
                default:
                }
            }
        else // signPosition != 0
            if (picLength > 0)
            {
                // Signed items use the digit counts of 2^(8n-1)-1, such as 7 for three bytes
                // (8388607) and 12 for five bytes. Otherwise the rules match the unsigned branch.
                storeSize = picLength;
                switch (length())
                {
                case 1:
                    if (truncBin && storeSize < 3)
                        storeSize = 3;
                    if (storeSize >= 3)
                        storeBinary = true;
                    break;
                case 2:
                    if (truncBin && storeSize < 5)
                        storeSize = 5;
                    if (storeSize >= 5)
                        storeBinary = true;
                    break;
                case 3:
                    if (truncBin && storeSize < 7)
                        storeSize = 7;
                    if (storeSize >= 7)
                        storeBinary = true;
                    break;
                case 4:
                    if (truncBin && storeSize < 10)
                        storeSize = 10;
                    if (storeSize >= 10)
                        storeBinary = true;
                    break;
                case 5:
                    if (truncBin && storeSize < 12)
                        storeSize = 12;
                    if (storeSize >= 12)
                        storeBinary = true;
                    break;
                case 6:
                    if (truncBin && storeSize < 15)
                        storeSize = 15;
                    if (storeSize >= 15)
                        storeBinary = true;
                    break;
                case 7:
                    if (truncBin && storeSize < 17)
                        storeSize = 17;
                    if (storeSize >= 17)
                        storeBinary = true;
                    break;
                case 8:
                    if (truncBin && storeSize < 19)
                        storeSize = 19;
                    if (storeSize >= 19)
                        storeBinary = true;
                    break;
                default:
                }
            }
            else
            {
                // A signed item without a picture always gets binary limiting and the full signed
                // digit count for its width.
                storeBinary = true;

                switch (length())
                {
                case 1:
                    storeSize = 3;
                    break;
                case 2:
                    storeSize = 5;
                    break;
                case 3:
                    storeSize = 7;
                    break;
                case 4:
                    storeSize = 10;
                    break;
                case 5:
                    storeSize = 12;
                    break;
                case 6:
                    storeSize = 15;
                    break;
                case 7:
                    storeSize = 17;
                    break;
                case 8:
                    storeSize = 19; // even though main range is 18 only
                    break;
                default:
                }
            }
    }

  //argument support for native calls
  public int getArgumentType() { return 0 == signPosition ? 12 : 11; } //  12 unsigned, 11 signed binary
  /**
   * Refreshes from memory and converts the longValue of the value into length() bytes in native
   * order. Unlike flushToMemoryNow, no place or scale adjustment is applied.
   */
  public byte[] getArgument()
  {
      updateFromMemory(false);
      return ConvertData.nativeLongToGivenBytes(value.longValue(),length());
  }
  /**
   * Marks the item dirty without filling it from memory first. It then replaces the value with the
   * long decoded from the native bytes and writes it back through updateToMemory.
   */
  public void setArgument(byte[] data)
  {
      setDirtyNoFill();
      value.make(ConvertData.nativeBytesToLong(data));
      updateToMemory();
  }

  public int getType() { return getBasicType(48); }
}
