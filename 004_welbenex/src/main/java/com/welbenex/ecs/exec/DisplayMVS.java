/*
 * Holds a numeric display field with one byte per digit in a memory area, and a sign that is
 * either folded into the first or last digit byte or kept in its own byte, as chosen by
 * signPosition. Three digit-byte tables and their reverse indexes are built at class load and
 * drive every conversion. fillFromMemoryNow decodes the bytes into a Bignum value, and
 * flushToMemoryNow writes that value back from right to left. toNumericString pads the value with
 * zeros to the field width and caches the result in numericString, which fillFromMemoryNow clears.
 * The store, accept and key sizes are all derived from length() and signPosition.
 */
package com.welbenex.ecs.exec;

public final class DisplayMVS extends BignumType implements Cloneable,
		comparableByteArray {
		private static final long serialVersionUID = 1L;
	public final String getClassName() {
		return "com.welbenex.ecs.exec.DisplayMVS";
	}
	public final String getUsage() {
		return "DisplayMVS";
	}

    /**
     * Caches the answer of displayInternal(); null means the global parameter has not been read
     * yet.
     */
    private static Boolean displayInternal = null;
    /**
     * Reads the global parameter "display.0" once and returns true only when its first character
     * is 'i' or 'I'. A null value, an empty value, 'e'/'E' or any other first character gives
     * false. The result is stored in displayInternal, so later changes to the parameter have no
     * effect.
     */
    private static boolean displayInternal() {
        if(displayInternal != null) return displayInternal.booleanValue();
        String displaytype = RuntimeEnvironment.getGlobalParameter("display.0");
        if(displaytype != null) {
            if(displaytype.length() > 0) {
                switch(displaytype.charAt(0)) {
                case 'i':
                case 'I':
                    displayInternal = Boolean.TRUE;
                    break;
                case 'e':
                case 'E':
                    displayInternal = Boolean.FALSE;
                    break;
                default:
                    displayInternal = Boolean.FALSE;
                    break;
                }
            } else {
                displayInternal = Boolean.FALSE;
            }
        } else {
            displayInternal = Boolean.FALSE;
        }
        return displayInternal.booleanValue();
    }

    /**
     * Digit bytes for the positive set: index n holds the byte for digit n. The unsigned and
     * negative sets below follow the same layout.
     */
    public final static byte EP0 = (byte)(0xc0);
    public final static byte EP1 = (byte)(0xc1);
    public final static byte EP2 = (byte)(0xc2);
    public final static byte EP3 = (byte)(0xc3);
    public final static byte EP4 = (byte)(0xc4);
    public final static byte EP5 = (byte)(0xc5);
    public final static byte EP6 = (byte)(0xc6);
    public final static byte EP7 = (byte)(0xc7);
    public final static byte EP8 = (byte)(0xc8);
    public final static byte EP9 = (byte)(0xc9);
    public final static byte EU0 = (byte)(0xf0);
    public final static byte EU1 = (byte)(0xf1);
    public final static byte EU2 = (byte)(0xf2);
    public final static byte EU3 = (byte)(0xf3);
    public final static byte EU4 = (byte)(0xf4);
    public final static byte EU5 = (byte)(0xf5);
    public final static byte EU6 = (byte)(0xf6);
    public final static byte EU7 = (byte)(0xf7);
    public final static byte EU8 = (byte)(0xf8);
    public final static byte EU9 = (byte)(0xf9);
    public final static byte EN0 = (byte)(0xd0);
    public final static byte EN1 = (byte)(0xd1);
    public final static byte EN2 = (byte)(0xd2);
    public final static byte EN3 = (byte)(0xd3);
    public final static byte EN4 = (byte)(0xd4);
    public final static byte EN5 = (byte)(0xd5);
    public final static byte EN6 = (byte)(0xd6);
    public final static byte EN7 = (byte)(0xd7);
    public final static byte EN8 = (byte)(0xd8);
    public final static byte EN9 = (byte)(0xd9);

    /**
     * Each string holds that set's ten bytes as chars in digit order, so charAt(n) is the byte for
     * digit n and each char fits in 0..255.
     */
    public static final String positiveDigits =
        new StringBuffer(10).
        append((char)(EP0 & 0xFF)).
        append((char)(EP1 & 0xFF)).
        append((char)(EP2 & 0xFF)).
        append((char)(EP3 & 0xFF)).
        append((char)(EP4 & 0xFF)).
        append((char)(EP5 & 0xFF)).
        append((char)(EP6 & 0xFF)).
        append((char)(EP7 & 0xFF)).
        append((char)(EP8 & 0xFF)).
        append((char)(EP9 & 0xFF)).
        toString();
    public static final String unsignedDigits =
        new StringBuffer(10).
        append((char)(EU0 & 0xFF)).
        append((char)(EU1 & 0xFF)).
        append((char)(EU2 & 0xFF)).
        append((char)(EU3 & 0xFF)).
        append((char)(EU4 & 0xFF)).
        append((char)(EU5 & 0xFF)).
        append((char)(EU6 & 0xFF)).
        append((char)(EU7 & 0xFF)).
        append((char)(EU8 & 0xFF)).
        append((char)(EU9 & 0xFF)).
        toString();
    public static final String negativeDigits =
        new StringBuffer(10).
        append((char)(EN0 & 0xFF)).
        append((char)(EN1 & 0xFF)).
        append((char)(EN2 & 0xFF)).
        append((char)(EN3 & 0xFF)).
        append((char)(EN4 & 0xFF)).
        append((char)(EN5 & 0xFF)).
        append((char)(EN6 & 0xFF)).
        append((char)(EN7 & 0xFF)).
        append((char)(EN8 & 0xFF)).
        append((char)(EN9 & 0xFF)).
        toString();
    public static final String packedSigns =
        "";

    /**
     * Bytes written as a separate sign in sign positions 4 and 5. decimalChar is returned as the
     * decimal character by the zoned description.
     */
    public static final char positiveChar  = 'N';
    public static final char negativeChar  = '`';
    public static final char decimalChar = 'K';
    public static final byte  positiveByte  = (byte)positiveChar;
    public static final byte  negativeByte  = (byte)negativeChar;
    public static final byte  decimalByte = (byte)decimalChar;

    /**
     * Digit-to-byte lookup arrays indexed by digit value 0..9, filled by setDatatype.
     * flushToMemoryNow uses the byte arrays to emit each digit.
     */
    public static final char[] positiveArray = new char[10];
    public static final char[] unsignedArray = new char[10];
    public static final char[] negativeArray = new char[10];
    public static final byte[] positiveByteArray = new byte[10];
    public static final byte[] unsignedByteArray = new byte[10];
    public static final byte[] negativeByteArray = new byte[10];

    /**
     * Reverse lookup from a digit byte (0..255) to the character '0'..'9'. Positive and unsigned
     * bytes share indexPositive, and negative bytes use indexNegative.
     */
    private static final char[] indexPositive = new char[256];
    private static final char[] indexNegative = new char[256];


    /**
     * Fills both reverse indexes and the six forward arrays from the three digit strings. For
     * example, the byte at positiveDigits.charAt(7) maps back to '7' in indexPositive, and
     * positiveByteArray[7] holds that byte.
     */
    private static final void setDatatype() {
        int i;
        int length = positiveDigits.length();
        for(i=0; i<length; i++) {
            indexPositive[positiveDigits.charAt(i)] = (char)(i + '0');
            positiveArray[i] = positiveDigits.charAt(i);
            positiveByteArray[i] = (byte)positiveDigits.charAt(i);
        }
        length = unsignedDigits.length();
        for(i=0; i<length; i++) {
            indexPositive[unsignedDigits.charAt(i)] = (char)(i + '0');
            unsignedArray[i] = unsignedDigits.charAt(i);
            unsignedByteArray[i] = (byte)unsignedDigits.charAt(i);
        }
        length = negativeDigits.length();
        for(i=0; i<length; i++) {
            indexNegative[negativeDigits.charAt(i)] = (char)(i + '0');
            negativeArray[i] = negativeDigits.charAt(i);
            negativeByteArray[i] = (byte)negativeDigits.charAt(i);
        }
    }
    static {
        // Runs at class load, so the lookup arrays are filled before any instance encodes or
        // decodes digits.
        setDatatype();
    }

    private static ZonedDescription zonedDescription = null;
    /**
     * Creates the shared description on first call and returns the same instance afterwards. It
     * simply exposes this class's static digit strings and sign and decimal characters.
     */
    public static final ZonedDescription getZonedDescription() {
        if(zonedDescription != null) return zonedDescription;
        zonedDescription = new ZonedDescription() {
                public String getPositiveDigits() {
                    return positiveDigits;
                }
                public String getUnsignedDigits() {
                    return unsignedDigits;
                }
                public String getNegativeDigits() {
                    return negativeDigits;
                }
                public String getPackedSigns() {
                    return packedSigns;
                }
                public char getPositiveChar() {
                    return positiveChar;
                }
                public char getNegativeChar() {
                    return negativeChar;
                }
                public char getDecimalChar() {
                    return decimalChar;
                }
            };
        return zonedDescription;
    }
    public ZonedDescription getZonedDescriptionInstance() {
        return getZonedDescription();
    }
    /**
     * Resizes the enclosing group after the variable found by findOdo. Its parent's size becomes
     * itemSize * occurs(), and the change in size, multiplied by each higher ancestor's maxIndex,
     * is added to that ancestor. Example: item size 4 and occurs 3 give 12. A parent of 40 becomes
     * 12 with a difference of -28, and a grandparent with maxIndex 2 shrinks by 56. When findOdo
     * returns null, no sizes change.
     */
    public final Numeric odoNumeric() {
        Variable v = findOdo();
        if(v != null) {
            int newSize = v.itemSize * v.occurs();
            v = v.parent;
            int difference = newSize - v.itemSize;
            v.itemSize = newSize;
            v = v.parent;
            while(v != null) {
                difference *= v.maxIndex;
                v.itemSize += difference;
                v = v.parent;
            }
        }
        return this;
    }
    public DisplayMVS() {}
    public DisplayMVS(String setPic, String setValue) {
        super(setPic, setValue);
        calcStoreSize();
    }
    /**
     * Gives the field its own fresh Memory starting at address 0, with the picture length equal to
     * the item size.
     */
    public DisplayMVS(int itemSize, byte place, byte scale,
                      byte signPosition) {
        this.itemSize = itemSize;
        this.place = place;
        this.scale = scale;
		this.picLength = itemSize;
        this.signPosition = signPosition;
        pointerMemory = new Memory(itemSize);
        pointerAddress = 0;
        calcStoreSize();
    }
    public DisplayMVS(int number) {
        this((long)number);
    }
    /**
     * Builds an 18-digit integer field with a trailing sign in fresh memory, then stores the
     * number. calcStoreSize must run before move so the store size is set.
     */
    public DisplayMVS(long number) {
        this.itemSize = 18;
        this.place = 0;
        this.maxIndex = 1;
        pointerMemory = new Memory(itemSize);
        pointerAddress = 0;
        this.signPosition = 3;
		this.picLength = itemSize;
        calcStoreSize();
        move(number);
    }
    /**
     * Builds an 18-digit field with 9 decimal places and a trailing sign. When the current decimal
     * character is not '.', the first '.' in s is swapped for it before the move, so "1.5" becomes
     * "1,5" when the decimal character is ','.
     */
    public DisplayMVS(String s) {
        this.itemSize = 18;
        this.place = 9;
        pointerMemory = new Memory(itemSize);
        pointerAddress = 0;
        this.signPosition = 3;
		this.picLength = itemSize;
        char c = getDecimal();
        if(c != '.') {
            int x = s.indexOf('.');
            if(x >= 0) {
                if(x == 0) {
                    s = c + s.substring(1);
                } else if(x == s.length() - 1) {
                    s = s.substring(0, s.length() - 1) + c;
                } else {
                    s = s.substring(0, x) + c + s.substring(x + 1);
                }
            }
        }
        calcStoreSize();
        move(s);
    }
	public int getUsageNumber() {
		return 0;
	}
    /**
     * Clears the cached numeric string, then decodes length() bytes from pointerAddress into a
     * Bignum using this field's place, scale and sign position. dirty is set to false only when
     * the bytes are not numeric. Any exception is reported as a runtime error naming the field.
     */
    public final void fillFromMemoryNow() {
        try {
            numericString = null;
            int address = pointerAddress;
            value = new Bignum(pointerMemory,
                                  address,
                                  length(),
                                  place,
                                  scale,
                                  Bignum.InternalRep.DisplayMVS,
                                  signPosition);
            if(value.isiAmNotNumeric()) dirty = false;
        }
        catch (Exception e) {
            CobolException.runtimeError("Error in DISPLAY-MVS retrieval of " +
                                        getQualifiedCobolName(),
                                        e);
        }
    }
    /**
     * Encodes value back into memory from the rightmost byte leftward. Values that fit in a long
     * use arithmetic, and others use the decimal string. When the field is too short, high-order
     * digits are dropped, and unused high-order bytes become zero digits. A signPosition outside
     * 0, 2, 3, 4 and 5 writes nothing.
     */
    public final void flushToMemoryNow() {
        try {
            if(value.fitsInLong()) {
                int bignumPlace;
                // When place is 0 and scale is positive, scale is passed to getLong instead of
                // place.
                if(scale > 0 && place == 0) {
                    bignumPlace = scale;
                } else {
                    bignumPlace = place;
                }
                long v = value.getLong(bignumPlace);
                
                int startAddr = pointerAddress;
                // endAddr is exclusive; it is startAddr plus length() given the room left up to
                // the top of memory.
                int endAddr = startAddr + length(pointerMemory.getTopOfMemory() - startAddr);
                boolean negative = false;
                // Digits are produced from the absolute value, and the sign is applied only
                // through the byte set or sign byte chosen.
                if(v < 0) {
                    negative = true;
                    v = -v;
                }
                switch(signPosition) {
                case 0:          // No trailing or leading sign, unsigned
                    while(endAddr > startAddr) {
                        
                        pointerMemory.setByte(--endAddr, unsignedByteArray[(int)(v%10L)]);
                        v /= 10L;
                    }
                    break;
                case 3:          // Trailing sign, default
                    // The units digit carries the sign. For example, -123 in a 5-byte field writes
                    // unsigned 0, 0, 1, 2 and then the negative byte for 3.
                    pointerMemory.setByte(--endAddr, (negative) ? negativeByteArray[(int)(v%10L)] : positiveByteArray[(int)(v%10L)]);
                    v /= 10L;
                    while(endAddr > startAddr) {
                        pointerMemory.setByte(--endAddr, unsignedByteArray[(int)(v%10L)]);
                        v /= 10L;
                    }
                    break;
                case 2:          // Leading sign
                    // Reserves the first byte, fills the others with unsigned digits, and then
                    // writes the most significant kept digit into the first byte using the signed
                    // set.
                    ++startAddr;
                    while(endAddr > startAddr) {
                        pointerMemory.setByte(--endAddr, unsignedByteArray[(int)(v%10L)]);
                        v /= 10L;
                    }
                    pointerMemory.setByte(--startAddr, (negative) ? negativeByteArray[(int)(v%10L)] : positiveByteArray[(int)(v%10L)]);
                    break;
                case 4:          // Separate leading sign
                    // The sign takes its own byte, so only length()-1 bytes hold digits.
                    pointerMemory.setByte(startAddr++, (negative) ? negativeByte : positiveByte);
                    while(endAddr > startAddr) {
                        pointerMemory.setByte(--endAddr, unsignedByteArray[(int)(v%10L)]);
                        v /= 10L;
                    }
                    break;
                case 5:          // Separate trailing sign
                    pointerMemory.setByte(--endAddr, (negative) ? negativeByte : positiveByte);
                    while(endAddr > startAddr) {
                        pointerMemory.setByte(--endAddr, unsignedByteArray[(int)(v%10L)]);
                        v /= 10L;
                    }
                    break;
                }
            } else {
                // The string path puts all digits in s by dropping any '-' and removing the last
                // '.' found. i then counts the digits still to write from the right, and 0 is used
                // once they run out.
                int startAddr = pointerAddress;
                String s = value.toString();
                boolean negative = s.charAt(0) == '-';
                if(negative) {
                    s = s.substring(1);
                }
                int i = s.length();
                for(i = i - 1; i >= 0; --i) {
                    if(s.charAt(i) == '.') break;
                }
                if(i > 0) {
                    s = s.substring(0, i) + s.substring(i + 1);
                } else if(i == 0) {
                    s = s.substring(1);
                }
                i = s.length();
                int endAddr = startAddr + length(pointerMemory.getTopOfMemory() - startAddr);
                switch(signPosition) {
                case 0:          // No trailing or leading sign, unsigned
                    while(endAddr > startAddr) {
                        pointerMemory.setByte(--endAddr, unsignedByteArray[i-- > 0 ? s.charAt(i) - '0' : 0]);
                    }
                    break;
                case 3:          // Trailing sign, default
                    pointerMemory.setByte(--endAddr, ((negative) ? negativeByteArray[i-- > 0 ? s.charAt(i) - '0' : 0] : positiveByteArray[i-- > 0 ? s.charAt(i) - '0' : 0]));
                    while(endAddr > startAddr) {
                        pointerMemory.setByte(--endAddr, unsignedByteArray[i-- > 0 ? s.charAt(i) - '0' : 0]);
                    }
                    break;
                case 2:          // Leading sign
                    ++startAddr;
                    while(endAddr > startAddr) {
                        pointerMemory.setByte(--endAddr, unsignedByteArray[i-- > 0 ? s.charAt(i) - '0' : 0]);
                    }
                    pointerMemory.setByte(--startAddr, (negative) ? negativeByteArray[i-- > 0 ? s.charAt(i) - '0' : 0] : positiveByteArray[i-- > 0 ? s.charAt(i) - '0' : 0]);
                    break;
                case 4:          // Separate leading sign
                    pointerMemory.setByte(startAddr++, (negative) ? negativeByte : positiveByte);
                    while(endAddr > startAddr) {
                        pointerMemory.setByte(--endAddr, unsignedByteArray[i-- > 0 ? s.charAt(i) - '0' : 0]);
                    }
                    break;
                case 5:          // Separate trailing sign
                    pointerMemory.setByte(--endAddr, (negative) ? negativeByte : positiveByte);
                    while(endAddr > startAddr) {
                        pointerMemory.setByte(--endAddr, unsignedByteArray[i-- > 0 ? s.charAt(i) - '0' : 0]);
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            CobolException.runtimeError("Error in DISPLAY-MVS retrieval of " +
                                        getQualifiedCobolName(),
                                        e);
        }
    }
	/**
	 * Returns the value as digits with a leading '-' when negative, zero-padded to the digit
	 * width; a separate sign byte is not counted in that width. Example: length 5 and value -42
	 * give "-00042". The result is cached in numericString unless alwaysFlush is set. A string
	 * already at or above the width is returned and cached as it is.
	 */
	public final String toNumericString() {
		if(!dirty) {
			updateFromMemory(false);
		}
        if(numericString != null) return numericString;
        int desiredLength = length();
        if(signPosition == 4 || 
           signPosition == 5) {
            --desiredLength;
        }
        String s = value.toString();
        if(s.charAt(0) == '-') {
            ++desiredLength;
            int i = desiredLength - s.length();
            if(i > 0) {
                char[] ca = new char[desiredLength];
                ca[0] = '-';
                int len = s.length();
                for(int j=1; j<=i; j++) ca[j] = '0';
                s.getChars(1, len, ca, i+1);
                if(alwaysFlush) {
                    return new String(ca);
                } else {
                    return numericString = new String(ca);
                }
            }
        } else {
            int i = desiredLength - s.length();
            if(i > 0) {
                int len = s.length();
                char[] ca = new char[desiredLength];
                for(int j=0; j<i; j++) ca[j] = '0';
                s.getChars(0, len, ca, i);
                if(alwaysFlush) {
                    return new String(ca);
                } else {
                    return numericString = new String(ca);
                }
            }
        }
        return numericString = s;
	}
	/**
	 * An internal display setting, or an integer field that is unsigned or has a separate sign,
	 * uses toString. Every other case defers to the superclass.
	 */
	public final String toDisplayString() {
        if(displayInternal()) return toString();
        if(place <= 0 &&
           ((signPosition == 0) ||
            (signPosition == 4) ||
            (signPosition == 5))) {
            return toString();
        }
        return super.toDisplayString();
    }
	public final String toInspectString() {
        if(!dirty) {
			updateFromMemory(false);
		}
		return value.toString();
	}
	/**
	 * Adds one position for a sign folded into a digit byte (positions 2 and 3) and one for a
	 * decimal point when place is positive. Example: length 5, trailing sign and place 2 give 7.
	 */
	public final int getAcceptSize() {
		int result = length();
        if(signPosition == 2 ||
           signPosition == 3) {
            ++result;
        }
        if(place > 0) ++result;
		return result;
	}
	/**
	 * A separate sign byte (positions 4 and 5) is not counted in storeSize.
	 */
	public final void calcStoreSize() {
		if(signPosition == 4 ||
		   signPosition == 5) {
			storeSize = length() - 1;
		} else {
			storeSize = length();
		}
	}
    /**
     * Maps the sign position to an argument type code, and any unlisted position maps to 3 like
     * the trailing-sign default.
     */
    public int getArgumentType() {
        switch(signPosition) {
        case 0:
            return 1;
        case 2:
            return 5;
        case 3:
        default:
            return 3;
        case 4:
            return 4;
        case 5:
            return 2;
        }
    }
	public int relativeKeyLength() {
		return length();
	}
    public int getType() { return getBasicType(784);}
    /**
     * Stores the character '0' in every one of the length() positions.
     */
    public void initData() {
		for(int i = 0; i < length(); ++i)
			setChar(i,'0');
	}

}
