/*
 * Stores a numeric field as packed decimal: two digit nibbles per byte, with 12 as the plus sign,
 * 13 as minus, 15 marking an unsigned field and 14 as filler. flushToMemoryNow turns the Bignum
 * value into nibbles at pointerAddress, and fillFromMemoryNow reads them back into a character
 * buffer that becomes the Bignum. Both rely on the earlier digit of each byte sitting in its low
 * nibble. signPosition picks the layout: 0 is unsigned, 2 or 4 is a leading sign, and 3 or 5 is a
 * trailing sign.
 */
package com.welbenex.ecs.exec;

public final class PackedDecimalP extends BignumType implements
		Cloneable, comparableByteArray
{
	private static final long serialVersionUID = 1l;

	public String getClassName()
	{
		return "com.welbenex.ecs.exec.PackedDecimalP";
	}

	public String getUsage()
	{
		return "PackedDecimalP";
	}

	public int getStorageClass()
	{
		return 3;
	}

	protected boolean usePadding = false;

	private static boolean displayInternal = false;

	static {
		String displaytype = RuntimeEnvironment.getGlobalParameter("display.3");
		if (displaytype != null && displaytype.length() > 0) {
			switch (displaytype.charAt(0)) {
			case 'I':
			case 'i':
				displayInternal = true;
				break;
			default:
				break;
			}
		}
	}

	public final comparableByteArray copy()
	{
		PackedDecimalP copy = (PackedDecimalP) super.copy();
		// The copy then allocates its own scratch buffer on its next fill rather than reusing this
		// one's.
		copy.fillArray = null;
		return copy;
	}

	public final Numeric odoNumeric()
	{
		Variable odo = findOdo();
		if (odo != null) {
			// The size grows by the change at each level. Example: odo itemSize 3 occurring 4
			// times gives 12; a parent that was 20 changes by -8, and a grandparent with maxIndex
			// 2 changes by -16.
			int newSize = odo.itemSize * odo.occurs();
			Variable v = odo.getParent();
			int difference = newSize - v.itemSize;
			v.itemSize = newSize;
			for (v = v.getParent(); v != null; v = v.getParent()) {
				difference *= v.maxIndex;
				v.itemSize += difference;
			}
		}
		return this;
	}

	public int getUsageNumber()
	{
		return 4;
	}

	protected void calcPadding()
	{
		// A spare filler nibble exists when digits plus sign nibble are odd. Example: picLength 4,
		// signed, makes 5 nibbles in 3 bytes.
		if ((picLength & 1) == 1) {
			if (signPosition == 0) {
				usePadding = true;
			}
		} else {
			if (signPosition != 0) {
				usePadding = true;
			}
		}
	}

	/**
	 * Given a Bignum, fill the memory with the packed decimal values.
	 */

	public void flushToMemoryNow()
	{
		try {
			byte bufferPlace = place;
			Bignum storeValue = value;
			int store = 0;
			// With a place, the point is shifted out of the value and place is lowered only for
			// this call; it is put back from bufferPlace at the end.
			if (scale > 0) {
				if (place > 0) {
					storeValue = value.movePointRight(scale);
					place -= scale;
				} else
					storeValue = value.movePointLeft(scale);
			}
			boolean negative = false;
			String absbuffer = storeValue.toString();
			int length = absbuffer.length();
			// Drops the leading zero of "0.5" so the point sits at index 0, and fractional digits
			// line up with the picture.
			if (length > 2 && absbuffer.startsWith("0.")) {
				absbuffer = absbuffer.substring(1);
				length--;
			} else if (length > 1 && absbuffer.charAt(0) == '-') {
				negative = true;
				if (length > 3 && absbuffer.startsWith("-0.")) {
					absbuffer = absbuffer.substring(2);
					length -= 2;
				} else {
					absbuffer = absbuffer.substring(1);
					length--;
				}
			}
			boolean storingNibble = false; // Flipflops of nibbles
			byte byteLow = 14;
			byte byteHigh = 14;
			int decimal = absbuffer.indexOf('.');
			if (decimal < 0)
				decimal = length;
			int rightMost = picLength;
			rightMost -= place;
			// A negative load pads leading zeros. Example: -12 with picLength 3, place 0 and
			// signPosition 3 gives "12", load -1 and nibbles 0,1,2. These are stored as byte 0x10,
			// then 0xD2 once the trailing sign 13 fills the high nibble.
			int load = decimal - rightMost; // Load is the i value - any
											// sign/decimal compensation
			boolean leading = signPosition == 2 || signPosition == 4;
			boolean trailing = signPosition == 3 || signPosition == 5;
			if (leading) {
				byteLow = charToNibble((negative ? '-' : '+'));
				storingNibble = true;
			}
			for (int i = 0; i < picLength; i++) {
				char c;
				if (load >= 0) {
					// Steps over the '.' in the string so only digits are stored; positions past
					// the string become trailing zeros.
					if (load == decimal)
						load++;
					if (load >= length)
						c = '0';
					else
						c = absbuffer.charAt(load);
				}
				else
				{
					c = '0';
				}
				if (!storingNibble) {
					byteLow = charToNibble(c);
				} else {
					byteHigh = charToNibble(c);
					// Store the byte into the memory at the appropriate offset
					pointerMemory.setByte(pointerAddress + store, (byte) (byteHigh << 4
							| byteLow));
					store++;
				}
				storingNibble = !storingNibble;
				load++;
			}
			if (storingNibble) {
				// We're not finished storing the nibble.
				// If requested, we store the last nibble.
				if (trailing) {
					byteHigh = (negative) ? charToNibble('-') : charToNibble('+');
				} else {
					// An odd leftover nibble gets 15 when unsigned and filler 14 otherwise.
					byteHigh = (signPosition == 0) ? (byte) 15 : (byte) 14;
				}
				// Store the byte into the memory at the appropriate offset
				pointerMemory.setByte(pointerAddress + store, (byte) (byteHigh << 4
						| byteLow));
			} else if (signPosition == 3 || signPosition == 5) {
				// Apparently, there was exactly enough room for the magnitude.
				// We still need to store the sign.
				byteLow = (negative) ? charToNibble('-') : charToNibble('+');
				// The sign sits in the low nibble of an extra byte, with filler 14 above it.
				byteHigh = 14;
				pointerMemory.setByte(pointerAddress + store, (byte) (byteLow | byteHigh << 4));
			}
			place = bufferPlace;
		} catch (Exception e) {
			CobolException
					.runtimeError("Error in PACKED-DECIMAL-P storage of "
							+ getQualifiedCobolName(), e);
		}
	}

	private final byte charToNibble(char c)
	{
		byte b;
		switch (c) {
		case '0':
			b = 0;
			break;
		case '1':
			b = 1;
			break;
		case '2':
			b = 2;
			break;
		case '3':
			b = 3;
			break;
		case '4':
			b = 4;
			break;
		case '5':
			b = 5;
			break;
		case '6':
			b = 6;
			break;
		case '7':
			b = 7;
			break;
		case '8':
			b = 8;
			break;
		case '9':
			b = 9;
			break;
		case '+':
			b = 12;
			break;
		case '-':
			b = 13;
			break;
		default:
			// Any character other than a digit or sign becomes filler 14.
			b = 14;
			break;
		}
		return b;
	}

	protected transient char[] fillArray;

	/**
	 * Given a region in memory, store the characters as a Bignum.
	 */

	public void fillFromMemoryNow()
	{
		try {
			byte temporaryPlace = place;
			if (scale > 0 && place > 0) {
				temporaryPlace -= scale;
			}
			// Every byte yields two nibbles. The buffer keeps four extra slots for the leading
			// sign slot, the point and slack.
			int itemSizeTimes2 = length() * 2;
			boolean negative = false; // We start optimistically...
			boolean decimalFound = false;
			boolean digitFound = false;
			int load = 0;
			byte b1 = 0;
			// decimal is how many digits precede the point; the '.' is inserted once that many
			// digits have been written.
			int decimal = picLength - temporaryPlace;
			int resultCounter = 0;
			if (fillArray == null || fillArray.length != itemSizeTimes2 + 4)
				fillArray = new char[itemSizeTimes2 + 4];
			fillArray[resultCounter++] = '0'; // Prime the array.
			byte b;
			for (int i = 0; i < itemSizeTimes2; i++) {
				if ((i & 1) == 0) {
					b = pointerMemory.getByte(pointerAddress + load);
					load++;
					if (numericValdityChecking)
						if (i == 0
								&& (signPosition == 2 || signPosition == 4)) {
							if (DisplayP.getZonedDescription()
									.getPackedSigns().indexOf(b) < 0)
								CobolException
										.runtimeError("Data Exception: COMP-3 element '"
												+ getQualifiedCobolName()
														.toUpperCase()
												+ "' does not have a valid leading sign: "
												+ toHexString());
						} else if (i == itemSizeTimes2 - 2
								&& (signPosition == 3 || signPosition == 5)) {
							if (DisplayP.getZonedDescription()
									.getPackedSigns().indexOf(b) < 0)
								CobolException
										.runtimeError("Data Exception: COMP-3 element '"
												+ getQualifiedCobolName()
														.toUpperCase()
												+ "' does not have a valid trailing sign: "
												+ toHexString());
						}
					// Splits the byte: the low nibble is handled now and the high nibble on the
					// next pass.
					b1 = (byte) ((b >> 4) & 0xf);
					b = (byte) (b & 0xf);
				} else {
					b = b1;
				}
				if (isSignNegative(b))
					negative = true;
				else if (b == 14) {
					if (!decimalFound && usePadding)
						decimal++;
					/*
					 * else there should be nothing to the right of the decimal
					 * point, but we'll let the Bignum parser handle that one.
					 */
				}
				if (resultCounter - 1 == decimal) {
					decimalFound = true;
					fillArray[resultCounter++] = '.';
				}
				if (b >= 0 && b <= 9) {
					fillArray[resultCounter++] = (char) (b + 48);
					digitFound = true;
				}
			}
			if (!decimalFound)
				fillArray[resultCounter++] = '.'; // Point is off to the right
			// of the screen.
			if (negative)
				fillArray[0] = '-';
			// With no digit nibbles the value is marked not numeric instead of being parsed.
			if (!digitFound) {
				value = new Bignum();
				value.setiAmNotNumeric(true);
				dirty = false;
			} else
				value = new Bignum(fillArray, resultCounter);
			numericString = null;

			if (scale <= 0) {
				// Without a scale, the value is cut to storeSize digits and made unsigned when the
				// field has no sign.
				value.truncate(storeSize, place);
				if (signPosition == 0)
					value.makeUnsigned();
			}
			if (scale > 0)
				value.movingPoint(scale, temporaryPlace);
		} catch (Exception e) {
			CobolException
					.runtimeError("Error in PACKED-DECIMAL-P retrieval of "
							+ getQualifiedCobolName(), e);
		}
	}

	public final String toNumericString()
	{
		if (!dirty)
			updateFromMemory(false);
		if (numericString != null)
			return numericString;
		else if (alwaysFlush)
			return value.toString();
		else
			return numericString = value.toString();
	}

	public final boolean isAlphabetic()
	{
		return false;
	}

	public final boolean isAlphabeticUpper()
	{
		return false;
	}

	public final boolean isAlphabeticLower()
	{
		return false;
	}

	public boolean isNumeric(ZonedDescription zonedDescription)
	{
		int l = length(), i;
		char c;
		boolean signLeading = false, signTrailing = false;
		// Flushes first so the bytes tested reflect the current value.
		flushToMemory();
		switch (signPosition) {
		case 2:
		case 4:
			signLeading = true;
			break;
		case 3:
		case 5:
			signTrailing = true;
			break;
		default:
			break;
		}
		;
		for (i = 0; i < l; i++) {
			c = pointerMemory.getChar(pointerAddress + i);
			if (signLeading && i == 0) {
				if (!isSignValid(c))
					return false; /*
								 * If you're testing the sign of the result of
								 * the next line, you are testing too much.
								 */
				else
					c &= 0xf0;
			} else if (i == l - 1) {
				if (signTrailing) {
					// The trailing sign is in the high nibble of the last byte.
					if(!isSignValid(c >>4))
						return false; /* Remember, I did not mask with 0xf0 */
					return true;
				} else if (!signLeading) {
					// An unsigned last byte may carry a sign value in its high nibble; padding is
					// masked off before the digit test.
					if ((c & 0xf0) >= 0xa0 && !isSignValid(c >>4))
						return false;
					if (usePadding)
						c &= 0x0f;
					if (i != 0)
						return true;
				} else if (usePadding && (c & 0xf0) == 0xe0) {
					c &= 0x0f;
				}
			}
			// Every remaining byte must hold two decimal nibbles.
			if ((c & 0xf0) > 0x90 || (c & 0xf) > 9)
				return false;
		}
		return true;
	}

	public final String toDisplayString()
	{
		if (displayInternal) {
			return toString();
		} else
			return super.toDisplayString();
	}

	public final String toInspectString()
	{
		return toDisplayString();
	}

	public final int getAcceptSize()
	{
		// Two nibbles per byte, so a 3-byte field accepts 6 characters.
		return length() * 2;
	}

	/**
	 * Computes the size of the packed decimal field.
	 */

	public final void calcStoreSize()
	{
		storeSize = picLength;
	}

	public int getArgumentType()
	{
		return (signPosition == 0) ? 8 : 9;
	}

	public String getCompactPicture()
	{
		int digits = length() * 2;
		if (usePadding)
			digits--;
		digits -= place;
		// Example: 3 bytes, signed, padded, place 2 gives 6-1-2-1 = 2, "S9(2)V9(2)".
		if (signPosition == 0)
			return (place > 0) ? "9(" + digits + ")V9(" + place + ")" : "9("
					+ digits + ")";
		else {
			digits--;
			return (place > 0) ? "S9(" + digits + ")V9(" + place + ")"
					: "S9(" + digits + ")";
		}
	}

	public int getType()
	{
		return getBasicType(80);
	}

	public void initData()
	{
		// After the base init, this writes the sign nibble: 12 in the high nibble of the last byte
		// for a trailing sign, 12 in the low nibble of the first byte for a leading sign, and 15
		// in the high nibble of the last byte for unsigned.
		int e = pointerAddress + length();
		super.initData();
		if (signPosition == 3 || signPosition == 5) {
			pointerMemory.setByte(e - 1, (byte) 192);
		} else if (signPosition == 2 || signPosition == 4) {
			pointerMemory.setByte(pointerAddress, (byte) 12);
		} else if (signPosition == 0) {
			pointerMemory.setByte(e - 1, (byte) 240);
		}
	}
}
