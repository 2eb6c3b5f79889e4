package com.welbenex.ecs.exec;

/**
 * DisplayH is a zoned decimal numeric variable.  Signed values carry the sign either
 * overpunched on a digit ({ABCDEFGHI positive, }JKLMNOPQR negative) or as a
 * separate leading or trailing '+' / '-' byte.
 */
public final class DisplayH extends BignumType implements Cloneable, comparableByteArray {

	private static final long serialVersionUID = 1L;

	@Override
	public final String getClassName() { return "com.welbenex.ecs.exec.DisplayH"; }

	@Override
	public final String getUsage() { return "DisplayH"; }

	/**
	 * Whether data is displayed in internal format or in external format, as set by
	 * the "display.0" global parameter.  The default is internal format.
	 */
	private static Boolean displayInternal = null;

	private static boolean displayInternal() {

		if (displayInternal != null)
			return displayInternal;

		String displaytype = RuntimeEnvironment.getGlobalParameter ("display.0");
		if (displaytype != null) {
			if (displaytype.length() > 0)
				switch (displaytype.charAt(0)) {
				case 'I': case 'i': displayInternal = true; break;
				case 'E': case 'e': displayInternal = false; break;
				default: displayInternal = true; break;
				} 
			else
				displayInternal = true;
		}
		else
			displayInternal = true;

		return displayInternal;
	}

	public static final String positiveDigits = "{ABCDEFGHI";
	public static final String unsignedDigits = "0123456789";
	public static final String negativeDigits = "}JKLMNOPQR";
	public static final String packedSigns = "";   // none
	public static final char positiveChar = '+';
	public static final char negativeChar = '-';
	public static final char decimalChar = '.';
	public static final byte positiveByte = (byte)positiveChar;
	public static final byte negativeByte = (byte)negativeChar;
	public static final byte decimalByte = (byte)decimalChar;

	public static final char[] positiveArray = new char[10];
	public static final char[] unsignedArray = new char[10];
	public static final char[] negativeArray = new char[10];
	public static final byte[] positiveByteArray = new byte[10];
	public static final byte[] unsignedByteArray = new byte[10];
	public static final byte[] negativeByteArray = new byte[10];

	private static final char[] indexPositive = new char[256];
	private static final char[] indexNegative = new char[256];

	private static ZonedDescription zonedDescription;

	static {
		setDatatype();
	}

	/**
	 * Fill the digit lookup tables above from the digit strings.
	 */
	private static void setDatatype () {
		int length;
		int i;

		length = positiveDigits.length();
		for (i = 0; i < length; i++)
			indexPositive[positiveDigits.charAt(i)] = (char)(i + '0');
		length = positiveDigits.length();
		for (i = 0; i < length; i++) {
			positiveArray[i] = positiveDigits.charAt(i);
			positiveByteArray[i] = (byte)positiveDigits.charAt(i);
		}

		length = unsignedDigits.length();
		for (i = 0; i < length; i++)
			indexPositive[unsignedDigits.charAt(i)] = (char)(i + '0');
		length = unsignedDigits.length();
		for (i = 0; i < length; i++) {
			unsignedArray[i] = unsignedDigits.charAt(i);
			unsignedByteArray[i] = (byte)unsignedDigits.charAt(i);
		}

		length = negativeDigits.length();
		for (i = 0; i < length; i++)
			indexNegative[negativeDigits.charAt(i)] = (char)(i + '0');
		length = negativeDigits.length();
		for (i = 0; i < length; i++) {
			negativeArray[i] = negativeDigits.charAt(i);
			negativeByteArray[i] = (byte)negativeDigits.charAt(i);
		}
	}

	/**
	 * Return an object that describes how specific digits and characters are represented
	 */
	public static final ZonedDescription getZonedDescription () {
		if (zonedDescription != null)
			return zonedDescription;
		zonedDescription = new ZonedDescription () {
			public String getPositiveDigits () { return positiveDigits; }
			public String getUnsignedDigits () { return unsignedDigits; }
			public String getNegativeDigits () { return negativeDigits; }
			public String getPackedSigns () { return packedSigns; }
			public char getPositiveChar () { return positiveChar; }
			public char getNegativeChar () { return negativeChar; }
			public char getDecimalChar () { return decimalChar; }
		};
		return zonedDescription;
	}
	
	@Override
	public ZonedDescription getZonedDescriptionInstance () { return getZonedDescription(); }

	/**
	 * Adjust the item sizes of the group containing the OCCURS DEPENDING ON item
	 * and of all groups enclosing it.
	 */
	@Override
	public final Numeric odoNumeric() {
		int newSize;
		int difference;

		Variable odo = findOdo();
		if (odo != null) {
			newSize = odo.itemSize * odo.occurs();
			Variable v = odo.parent;
			difference = newSize - v.itemSize;
			v.itemSize = newSize;
			v = v.parent;
			while (v != null) {
				difference *= v.maxIndex;
				v.itemSize += difference;
				v = v.parent;
			}
		}
		return this;
	}

	public DisplayH () {}

	public DisplayH (String setPic, String setValue) {
		super(setPic, setValue);
		calcStoreSize();
	}

	/**
	 * Create a DisplayH of the required size, place, scale, and signPosition.
	 */
	public DisplayH (int itemSize, byte place, byte scale, byte signPosition) {
		this.itemSize = itemSize;
		this.place = place;
		this.scale = scale;
		this.picLength = itemSize;
		this.signPosition = signPosition;
		this.pointerMemory = new Memory(itemSize);
		this.pointerAddress = 0;
		calcStoreSize();
	}

	/**
	 * Create a DisplayH of the default size and place from an int value.
	 *
	 * @param initial The value to initialize this variable to.
	 */
	public DisplayH (int initial) {
		this((long)initial);
	}

	public DisplayH (long initial) {
		this.itemSize = 18;
		this.place = 0;
		this.maxIndex = 1;
		this.pointerMemory = new Memory(itemSize);
		this.pointerAddress = 0;
		this.signPosition = 3;
		this.picLength = itemSize;

		calcStoreSize();
		move(initial);
	}

	/**
	 * Create a DisplayH of the standard internal size and place from an String value.
	 *
	 * @param text The value to initialize this variable to.  A '.' in it is replaced
	 *             by the decimal character in use.
	 */
	public DisplayH (String text) {
		this.itemSize = 18;
		this.place = 9;
		this.maxIndex = 1;
		this.pointerMemory = new Memory(itemSize);
		this.pointerAddress = 0;
		this.signPosition = 3;
		this.picLength = itemSize;

		char decimal = getDecimal();
		if (decimal != decimalChar) {
			int dotPos = text.indexOf(decimalChar);
			if (dotPos >= 0)
				if (dotPos == 0)
					text = decimal + text.substring(1);
				else if (dotPos == text.length() -1)
					text = text.substring(0, text.length() - 1) + decimal;
				else
					text = text.substring(0, dotPos) + decimal + text.substring(dotPos + 1);
		}

		calcStoreSize();
		move(text);
	}

	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.Variable#getUsageNumber()
	 */
	@Override
	public int getUsageNumber() { return 0; }

	/**
	 * Load the Bignum value from the memory of this variable.
	 */
	@Override
	public final void fillFromMemoryNow () {
		try {
			numericString = null;
			int address = pointerAddress;
			value = new Bignum(pointerMemory, address, length(), place, scale, Bignum.InternalRep.DisplayH);
			if (value.isiAmNotNumeric())
				dirty = false;
		}
		catch (Exception e) {
			CobolException.runtimeError("Error in DISPLAY-H retrieval of " + getQualifiedCobolName(), e);
		}
	}

	/**
	 * Write the Bignum value into the memory of this variable.
	 */
	@Override
	public final void flushToMemoryNow () {
		try {
			int beginAddress;
			int endAddress;
			int bignumPlace;
			if (value.fitsInLong()) {
				long result;
				if (scale > 0 && place == 0)
					bignumPlace = scale;
				else
					bignumPlace = place;
				result = value.getLong(bignumPlace);
				boolean negative = false;
				beginAddress = pointerAddress;
				endAddress = beginAddress + length(pointerMemory.getTopOfMemory() - beginAddress);
				if (result < 0) {
					negative = true;
					result = -result;
				}
				switch (signPosition) {
				case 0:
					while (endAddress > beginAddress) {
						pointerMemory.setByte(--endAddress, (byte)('0' + (int)(result % 10)));
						result /= 10;
					}
					break;
				case 2:
					beginAddress++;
					while (endAddress > beginAddress) {
						pointerMemory.setByte(--endAddress, (byte)('0' + (int)(result % 10)));
						result /= 10;
					}
					pointerMemory.setByte(--beginAddress, negative ? negativeByteArray[(int)(result % 10)] : positiveByteArray[(int)(result % 10)]);
					break;
				case 3:
					pointerMemory.setByte(--endAddress, negative ? negativeByteArray[(int)(result % 10)] : positiveByteArray[(int)(result % 10)]);
					result /= 10;
					while (endAddress > beginAddress) {
						pointerMemory.setByte(--endAddress, (byte)('0' + (int)(result % 10)));
						result /= 10;
					}
					break;
				case 4:
					pointerMemory.setByte(beginAddress++, negative ? (byte)'-' : (byte)'+');
					while (endAddress > beginAddress) {
						pointerMemory.setByte(--endAddress, (byte)('0' + (int)(result % 10)));
						result /= 10;
					}
					break;
				case 5:
					pointerMemory.setByte(--endAddress, negative ? (byte)'-' : (byte)'+');
					while (endAddress > beginAddress) {
						pointerMemory.setByte(--endAddress, (byte)('0' + (int)(result % 10)));
						result /= 10;
					}
					break;
				default:
					break;
				}
			}
			else {
				String digits;
				int len;
				boolean negative;
				int dotIndex;
				beginAddress = pointerAddress;
				digits = value.toString();
				negative = digits.charAt(0) == '-';
				if (negative)
					digits = digits.substring(1);
				len = digits.length();
				// scan for decimal point and eliminate it
				for (dotIndex = len - 1; dotIndex >= 0 ; dotIndex--)
					if (digits.charAt(dotIndex) == decimalChar)
						break;
				if (dotIndex > 0) {
					digits = digits.substring(0, dotIndex) + digits.substring(dotIndex + 1);
					len--;
				}
				else if (dotIndex == 0) {
					digits = digits.substring(1);
					len--;
				}
				endAddress = beginAddress + length(pointerMemory.getTopOfMemory() - beginAddress);
				switch (signPosition) {
				case 0:
					while (endAddress > beginAddress) {
						pointerMemory.setChar(--endAddress,
							(len > 0)
							? digits.charAt(--len)
							: '0');
					}
					break;
				case 2:
					beginAddress++;
					while (endAddress > beginAddress) {
						pointerMemory.setChar(--endAddress,
							(len > 0)
							? digits.charAt(--len)
							: '0');
					}
					pointerMemory.setByte(--beginAddress, negative ? negativeByteArray[(len > 0) ? digits.charAt(--len) - '0' : 0] : positiveByteArray[(len > 0) ? digits.charAt(--len) - '0' : 0]);
					break;
				case 3:
					pointerMemory.setByte(--endAddress, negative ? negativeByteArray[(len > 0) ? digits.charAt(--len) - '0' : 0] : positiveByteArray[(len > 0) ? digits.charAt(--len) - '0' : 0]);
					while (endAddress > beginAddress) {
						pointerMemory.setChar(--endAddress,
							(len > 0)
							? digits.charAt(--len)
							: '0');
					}
					break;
				case 4:
					pointerMemory.setByte(beginAddress++, negative ? (byte)'-' : (byte)'+');
					while (endAddress > beginAddress) {
						pointerMemory.setChar(--endAddress,
							(len > 0)
							? digits.charAt(--len)
							: '0');
					}
					break;
				case 5:
					pointerMemory.setByte(--endAddress, negative ? (byte)'-' : (byte)'+');
					while (endAddress > beginAddress) {
						pointerMemory.setChar(--endAddress,
							(len > 0)
							? digits.charAt(--len)
							: '0');
					}
					break;
				default:
					break;
				}
			}
		}
		catch (Exception e) {
			CobolException.runtimeError("Error in DISPLAY-H retrieval of " + getQualifiedCobolName(), e);
		}
	}
	
	/**
	 * This is the way that the numeric value can be obtained.  Its main purpose is to convert
	 * the value in the Bignum to a string of digits padded with leading zeros to the
	 * digit length of this variable.
	 */
	@Override
	public final String toNumericString () {
		int expectedDigitLength;
		int length;
		String result;
		if (! dirty)
			updateFromMemory(false);
		if (numericString != null)
			return numericString;
		expectedDigitLength = length();
		if (signPosition == 4 || signPosition == 5)
			expectedDigitLength--;
		result = value.toString();
		int resultLength;
		if (result.charAt(0) == '-') {
			expectedDigitLength++;
			length = expectedDigitLength - result.length();
			if (length > 0) {
				resultLength = result.length();
				char[] resultBuffer = new char[expectedDigitLength];
				resultBuffer[0] = '-';
				for (int i = 1; i <= length; i++)
					resultBuffer[i] = '0';
				result.getChars(1, resultLength, resultBuffer, length + 1);
				if (alwaysFlush)
					return new String(resultBuffer);
				else
					return numericString = new String(resultBuffer);
			}
		}
		else {
			length = expectedDigitLength - result.length();
			if (length > 0) {
				resultLength = result.length();
				char[] resultBuffer = new char[expectedDigitLength];
				for (int i = 0; i < length; i++)
					resultBuffer[i] = '0';
				result.getChars(0, resultLength - 0, resultBuffer, length);
				if (alwaysFlush)
					return new String(resultBuffer);
				else
					return numericString = new String(resultBuffer);
			}
		}
		numericString = result;
		return result;
	}

	/**
	 * Convert this object into a string like the way it should be represented on the screen.
	 */
	@Override
	public final String toDisplayString () {
		if (displayInternal())
			return toString();
		if (place > 0 || (signPosition != 0 && signPosition != 4 && signPosition != 5))
			return super.toDisplayString();
		else
			return toString();
	}
	
	/**
	 * Get the value as a plain numeric string for inspection.
	 */
	@Override
	public final String toInspectString () {
		if (!dirty)
			updateFromMemory(false);
		return value.toString();
	}

	/**
	 * Get the amount of space needed to accept the character representation,
	 * including room for a sign and a decimal point where needed.
	 */
	@Override
	public final int getAcceptSize () {
		int result = length();
		if (signPosition == 2 || signPosition == 3)
			result++;
		if (place > 0)
			result++;
		return result;
	}

	@Override
	public final void calcStoreSize () {
		if (signPosition == 4 || signPosition == 5)
			storeSize = length() - 1;
		else
			storeSize = length();
	}

	/**
	 * Get the argument type code that corresponds to the sign position of this variable.
	 */
	@Override
	public int getArgumentType () {
		switch (signPosition) {
		case 0:
			return 1;
		case 2:
			return 5;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 2;
		default:
			return 3;
		}
	}

	/**
	 * Get the length of this variable when used as a relative key.
	 */
	@Override
	public int relativeKeyLength () {
		return length();
	}

	/**
	* Get the type of this variable as the basic type plus the options specified.
	*/
	@Override
	public int getType () {
		return getBasicType(400);
	}

	@Override
	public void initData () {
		for (int i = 0; i < length(); i++)
			setChar(i, '0');
	}
}
