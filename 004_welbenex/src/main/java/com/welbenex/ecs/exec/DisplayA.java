/*
 * Stores a number as one character per digit in the memory it points into. The sign either
 * replaces the first or last digit with a character from negativeDigits or positiveDigits, or sits
 * in its own '+' or '-' byte, depending on signPosition. fillFromMemoryNow parses that memory into
 * the Bignum value, and flushToMemoryNow writes value back right-aligned. toNumericString
 * zero-pads value to the field width and caches the text in numericString. When dirty is false,
 * reads reload from memory first.
 */
package com.welbenex.ecs.exec;

public final class DisplayA extends BignumType implements Cloneable, comparableByteArray {

   public @Override final String getClassName() { return "com.welbenex.ecs.exec.DisplayA";}
   public @Override final String getUsage() { return "DisplayA"; }

    private final static long serialVersionUID = 1L;

    // DISPLAY datatype determination

    private static Boolean displayInternal = null;
    public static final String positiveDigits = "0123456789";
    public static final String unsignedDigits = "0123456789";
    /**
     * The character at index i stands for digit i carrying a minus sign, so a trailing-signed -3
     * ends in the character at index 3.
     */
    public static final String negativeDigits = "}JKLMNOPQR";
    public static final String packedSigns = "";
    public static final char positiveChar = '+';
    public static final char negativeChar = '-';
    public static final char decimalChar = '.';
    public static final byte positiveByte = (byte)'+';
    public static final byte negativeByte = (byte)'-';
    public static final byte decimalByte = (byte)'.';

    // determined once per run
    private final static boolean displayInternal() {
	// Only the first character of parameter display.0 matters: 'I' or 'i' gives true; anything
	// else, empty or missing gives false.
	if (displayInternal != null) return displayInternal.booleanValue();
	String displaytype = RuntimeEnvironment.getGlobalParameter("display.0");
	if (displaytype != null) {
	    if (displaytype.length() > 0) {
		switch(displaytype.charAt(0)) {
		case 'E':
		case 'e': displayInternal = Boolean.FALSE; break;
		case 'I':
		case 'i': displayInternal = Boolean.TRUE; break;
		default: displayInternal = Boolean.FALSE; break; // EXTERNAL-FLOATING
		}
	    } else {
		displayInternal = Boolean.FALSE; // EXTERNAL-FLOATING
	    }
	} else {
	    // default/null = EXTERNAL-FLOATING
	    displayInternal = Boolean.FALSE;
	}
	return displayInternal.booleanValue();
    }

    /**
     * Filled by setDatatype from the digit strings; flushToMemoryNow indexes the byte forms by a
     * digit 0 to 9 to get the signed stored byte.
     */
    public final static char positiveArray[] = new char[10];
    public final static char unsignedArray[] = new char[10];
    public final static char negativeArray[] = new char[10];
    public final static byte positiveByteArray[] = new byte[10];
    public final static byte unsignedByteArray[] = new byte[10];
    public final static byte negativeByteArray[] = new byte[10];
    /**
     * Indexed by a stored character's code; gives the plain digit character '0' to '9' it stands
     * for, or zero for characters not in the strings.
     */
    private final static char indexPositive[] = new char[256];
    private final static char indexNegative[] = new char[256];

    static {
	setDatatype();
    }

    private static final void setDatatype() {

	int l = positiveDigits.length();
	for (int i=0; i < l; ++i) {
	    // Entry i becomes '0' + i, so '7' maps to '7' here, while in the negative loop 'P' (index
	    // 7) maps to '7'.
	    indexPositive[(byte)positiveDigits.charAt(i)] = (char)(0x30 + i);
	    positiveArray[i] = positiveDigits.charAt(i);
	    positiveByteArray[i] = (byte) positiveDigits.charAt(i);
	}

	// unsigned digits
	l = unsignedDigits.length();
	for (int i=0; i < l; ++i) {
	    indexPositive[(byte)unsignedDigits.charAt(i)] = (char)(0x30 + i);
	    unsignedArray[i] = unsignedDigits.charAt(i);
	    unsignedByteArray[i] = (byte) unsignedDigits.charAt(i);
	}

	// negative digits
	l = negativeDigits.length();
	for (int i=0; i < l; ++i) {
	    indexNegative[(byte)negativeDigits.charAt(i)] = (char)(0x30 + i);
	    negativeArray[i] = negativeDigits.charAt(i);
	    negativeByteArray[i] = (byte) negativeDigits.charAt(i);
	}
    }

    public static final ZonedDescription getZonedDescription() {
	// Built once on first use and then shared by every instance through
	// getZonedDescriptionInstance.
	if (zonedDescription != null) return zonedDescription;
	return (zonedDescription = new ZonedDescription() {
		    public String getPositiveDigits() {
			return DisplayA.positiveDigits;
		    }
	
		    public String getUnsignedDigits() {
			return DisplayA.unsignedDigits;
		    }
	
		    public String getNegativeDigits() {
			return DisplayA.negativeDigits;
		    }
	
		    public String getPackedSigns() {
			return DisplayA.packedSigns;
		    }
	
		    public char getPositiveChar() {
			return DisplayA.positiveChar;
		    }
	
		    public char getNegativeChar() {
			return DisplayA.negativeChar;
		    }
	
		    public char getDecimalChar() {
			return DisplayA.decimalChar;
		    }
		});
    }

    private static ZonedDescription zonedDescription = null;

    public @Override ZonedDescription getZonedDescriptionInstance() {
	return getZonedDescription();
    }


    public @Override final Numeric odoNumeric() {
	 // findOdo returns the item whose size depends on an occurrence count; its parent must be
	 // non-null, since itemSize is read from it.
	 Variable odo = findOdo();
	 if (odo != null) {
	     int newSize = odo.itemSize * odo.occurs();
	     odo = odo.parent;
	     // m is the size change. Each outer level multiplies it by its own maxIndex before adding
	     // it. Example: item size 5, occurs 3, so newSize 15; parent size 50, so m = -35; a
	     // grandparent with maxIndex 2 then shrinks by 70.
	     int m = newSize - odo.itemSize;
	     odo.itemSize = newSize;
             for (odo = odo.parent; odo != null; odo = odo.parent) {
	         m*= odo.maxIndex;
	         odo.itemSize += m;
             }
	}
	return this;
    }



    public DisplayA() { }

    public DisplayA(String setPic, String setValue) { super(setPic, setValue); calcStoreSize();}

    /**
     * size is the stored byte count, including any separate sign byte; digits becomes place and
     * margin becomes scale.
     */
    public DisplayA(int size, byte digits, byte margin, byte setSignPosition) {
	itemSize = size;
	place = digits;
	scale = margin;
	picLength = size;
	signPosition = setSignPosition;
	pointerMemory = new Memory(size);
	calcStoreSize();
    }

    public DisplayA (int num) {
	this((long)num);
    }

    /**
     * An 18-digit integer field with a trailing embedded sign (signPosition 3).
     */
    public DisplayA(long num) {
	this.itemSize = 18;
	this.place = 0;
	maxIndex = 1;
	pointerMemory = new Memory(itemSize);
	signPosition = 3; // trailing
	picLength = itemSize;

	calcStoreSize();
	this.move(num);
    }


    public DisplayA(String num) {
	this.itemSize = 18;
	// Nine of the 18 digits are decimal places.
	this.place = 9;
	maxIndex = 1;
	pointerMemory = new Memory(itemSize);
	signPosition = 3; // trailing
	picLength = itemSize;

	char decimalPoint = getDecimal();
	// When the run's decimal character is not '.', the '.' in num is replaced so that move parses
	// it. For example, "12.5" becomes "12,5" when getDecimal() returns ','.
	if (decimalPoint != '.') {
	    int decimalAt = num.indexOf('.');
	    if (decimalAt >= 0) {
		if (decimalAt == 0)
		    num = decimalPoint + num.substring(1);
		else if (decimalAt == num.length() - 1)
		    num = num.substring(0,num.length() - 1) + decimalPoint;
		else
		    num = num.substring(0,decimalAt) + decimalPoint + num.substring(decimalAt+1);
	    }
	}

	calcStoreSize();
	this.move(num);
    }

    public @Override int getUsageNumber() {
	return 0;
    }

    public @Override final void fillFromMemoryNow() {
	value = null;
	try {
	    // Clearing the cached text forces toNumericString to rebuild it from the new value.
	    numericString = null;
	    int address = pointerAddress;
	    value = new Bignum(pointerMemory, address, this.length(),
			       this.place, this.scale, Bignum.InternalRep.DisplayA);
	    // Non-numeric memory resets dirty, so the next toNumericString or toInspectString reads
	    // memory again instead of trusting this value.
	    if (value.isiAmNotNumeric()) {
		dirty = false;
	    }
	} catch (Exception ex) {
	    CobolException.runtimeError("Error in DISPLAY-A retrieval of " + getQualifiedCobolName(),ex);
	}
	// After a reported error, value falls back to zero rather than staying null.
	if (value == null)
	    value = new Bignum(0);
    }

    public @Override final void flushToMemoryNow() {

	if (LogSetup.IS_LOGGING) { LogSetup.LOGGER.finest("hello. getName()=" + getName() + ". ");}

	try {

	    if(value.fitsInLong()) {

		// When place is 0 but scale is positive, scale is the count handed to getLong.
		int decimalPlaces = (scale > 0 && place == 0) ? (int)scale : (int)place;

		long v = value.getLong(decimalPlaces);

		int address = pointerAddress;
		// caddress starts one past the last byte; each loop writes the lowest remaining digit and
		// moves left, so digits beyond the field's width are dropped.
		int caddress = address + lengthBO();
		boolean negative = v < 0;

		if (negative) v = -v;

		//make the sign the "preferred sign"
		switch (signPosition) {
		case 0: // unsigned
		    while (caddress > address ) {
			pointerMemory.setByte(--caddress, (byte)(0x30 + (byte)(v % 10)));
			v /= 10;
		    }
		    break;

		case 2: // leading
		    // Reserves the first byte; it receives the digit still left in v once the other bytes
		    // are filled. Example: length 4, v = -123 gives "}123".
		    address++;
		    while (caddress > address ) {
			pointerMemory.setByte(--caddress, (byte)(0x30 + (byte)(v % 10)));
			v /= 10;
		    }
		    pointerMemory.setByte(--address, negative ? negativeByteArray[(int)(v % 10)] : positiveByteArray[(int)(v % 10)]);
		    break;

		case 5: // trailing separate
		    pointerMemory.setByte(--caddress, negative ? negativeByte : positiveByte); // put sign in preferred position
		    while (caddress > address ) {
			pointerMemory.setByte(--caddress, (byte)(0x30 + (byte)(v % 10)));
			v /= 10;
		    }
		    break;

		case 4: // leading separate
		    pointerMemory.setByte(address++, negative ? negativeByte : positiveByte); // put sign in preferred position
		    while (caddress > address ) {
			pointerMemory.setByte(--caddress, (byte)(0x30 + (byte)(v % 10)));
			v /= 10;
		    }
		    break;

		case 3: // trailing
		    // The last digit carries the sign. Example: length 4, v = -123 writes 'L' (index 3),
		    // then '2', '1', '0', giving "012L".
		    pointerMemory.setByte(--caddress, negative ? negativeByteArray[(int)(v % 10)] : positiveByteArray[(int)(v % 10)]);
		    v /= 10;
		    while (caddress > address ) {
			pointerMemory.setByte(--caddress, (byte)(0x30 + (byte)(v % 10)));
			v /= 10;
		    }
		    break;
		}

	    } else {

		int address = pointerAddress;
		String digits = value.toString();
		boolean negative = digits.charAt(0) == '-';
		if (negative) digits = digits.substring(1);

		// Scans from the right, so dPos ends at the last '.', or at -1 when there is none.
		int dPos = digits.length();
		while (--dPos >= 0) if (digits.charAt(dPos) == '.') break;

		// drop the decimal point; all remaining digits are stored
		if (dPos > 0) {
		    digits = digits.substring(0, dPos) + digits.substring(dPos+1);
		} else if (dPos == 0) {
		    digits = digits.substring(1);
		}

		int len = digits.length();

		// Digits are right-aligned from here. Missing leading digits become '0', and extra
		// leftmost digits are not written.
		int caddress = address + length(pointerMemory.getTopOfMemory() - address);

		//make the sign the "preferred sign"
		switch (signPosition) {
		case 0: // unsigned
		    while (caddress > address )
			pointerMemory.setChar(--caddress, len > 0 ? digits.charAt(--len) : '0');
		    break;

		case 2: // leading
		    address++;
		    while (caddress > address )
			pointerMemory.setChar(--caddress, len > 0 ? digits.charAt(--len) : '0');
		    // Only one side of the ternary runs, so len is decremented once; with no digits left,
		    // the sign is stored on digit 0.
		    pointerMemory.setByte(--address, negative ? negativeByteArray[len > 0 ? (digits.charAt(--len) - 0x30) : 0] : positiveByteArray[len > 0 ? (digits.charAt(--len) - 0x30) : 0]);
		    break;

		case 5: // trailing separate

		    pointerMemory.setByte(--caddress, negative ? negativeByte : positiveByte); // put sign in preferred position
		    while (caddress > address )
			pointerMemory.setChar(--caddress, len > 0 ? digits.charAt(--len) : '0');
		    break;

		case 4: // leading separate
		    pointerMemory.setByte(address++, negative ? negativeByte : positiveByte); // put sign in preferred position
		    while (caddress > address )
			pointerMemory.setChar(--caddress, len > 0 ? digits.charAt(--len) : '0');
		    break;

		case 3: // trailing
		    pointerMemory.setByte(--caddress, negative ? negativeByteArray[len > 0 ? (digits.charAt(--len) - 0x30) : 0] : positiveByteArray[len > 0 ? (digits.charAt(--len) - 0x30) : 0]);
		    while (caddress > address )
			pointerMemory.setChar(--caddress, len > 0 ? digits.charAt(--len) : '0');
		    break;

		}
	    }

	} catch (Exception ex) {
	    CobolException.runtimeError("Error in DISPLAY-A retrieval of " + getQualifiedCobolName(),ex);
	}

    }

    public @Override final String toNumericString() {
        String retval;
	if (!dirty) updateFromMemory(false);
	if (numericString != null) {
	    retval = numericString;
	    return retval;
	}
	int reqsize = length();
	// A separate sign byte holds no digit, so it is not counted in the width.
	if (signPosition == 4 || signPosition == 5) reqsize--;
	retval = value.toString();
	if (retval.charAt(0) == '-') {
	    // One more place for the '-'. Zeros go between it and the digits: length 5, trailing sign,
	    // value -42 gives "-00042"; value 42 gives "00042".
	    reqsize++;
	    int toInsert = reqsize - retval.length();
	    if (toInsert > 0) {
		char nn[] = new char[reqsize];
		nn[0] = '-';
		int m = retval.length();
		for (int i=1; i<=toInsert; ++i) nn[i]='0';
		retval.getChars(1, m, nn, toInsert+1);
		// With alwaysFlush set, padded text is rebuilt on each call rather than cached.
		if (alwaysFlush)
		    retval = new String(nn);
		else
		    numericString = retval = new String(nn);
		return retval;
	    }
	} else {
	    int toInsert = reqsize - retval.length();
	    if (toInsert > 0) {
		int m = retval.length();
		char nn[] = new char[reqsize];
		for (int i=0; i<toInsert; ++i) nn[i]='0';
		retval.getChars(0, m, nn, toInsert);
		if (alwaysFlush)
		    retval = new String(nn);
		else
		    numericString = retval = new String(nn);
		return retval;
	    }
	}
	// Text that is already full width, or wider, is cached as is.
	numericString = retval;
	return retval;
    }

    public @Override final String toDisplayString() {
	if (displayInternal()) return toString();
	// Values with decimal places or an embedded sign use the superclass's display format; integers
	// that are unsigned or have a separate sign print as toString().
	if (place > 0 ||
	    (signPosition != 0 &&
	     signPosition != 4 &&
	     signPosition != 5))
	    return super.toDisplayString();
	return toString();
    }

    public @Override final String toInspectString() {
	if (!dirty) updateFromMemory(false);
	return value.toString();
    }

    public @Override final int getAcceptSize() {
	int size = length();
	// An embedded sign takes no byte of its own, so one more character is allowed for it. Example:
	// length 5, trailing sign, place 2 gives 7.
	if (signPosition == 2  || signPosition == 3)
	    size++;
	if (place > 0) size++; // for the '.'
	return size;
    }

    public @Override final void calcStoreSize() {
	// The separate sign byte holds no digit, so it is left out of storeSize.
	if (signPosition == 4 || signPosition == 5) {
	    storeSize = length() - 1;
	} else {
	    storeSize = length();
	}
    }

    public @Override int getArgumentType() {
	switch (signPosition) {
	case 0: // unsigned
	    return 1;
	case 2: // leading
	    return 5;
	// Any other signPosition reports the same type as trailing.
	default:
	case 3:
	    return 3;
	case 4: // separate leading
	    return 4;
	case 5: // separate trailing
	    return 2;
	}
    }

       public @Override int relativeKeyLength() { return length(); }
    public @Override int getType() { return getBasicType(144); }

    /**
    * Initializes the data to zeros.
    */
    @Override
    public void initData() {

    // Every byte becomes '0', including the byte of a separate sign.
    for (int i = 0; i < length(); i++) {
       this.setChar(i, '0');
    }
}

}
