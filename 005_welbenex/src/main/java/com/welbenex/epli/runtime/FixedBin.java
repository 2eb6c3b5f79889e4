package com.welbenex.epli.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Random;

/**
 * FIXED BIN data type. The value is held either in a long or, when it does not
 * fit, in a BigInteger, together with its number of binary digits and its
 * binary scale (places to the right of the binary point).
 */

public class FixedBin extends Number implements Comparable<FixedBin> {
	private static final long serialVersionUID = 1L;

	/** Conventional zero value. */
	public static final FixedBin ZERO = new FixedBin(0, FixedBin.SHORTDIGITS, 0);
	/** Conventional one value. */
	public static final FixedBin ONE = new FixedBin(1, FixedBin.SHORTDIGITS, 0);
	/** Conventional ten value. */
	public static final FixedBin TEN = new FixedBin(10, FixedBin.SHORTDIGITS, 0);

	/**
	 * Bit counts exclude the sign bit. A value whose bitLength is at most 63 therefore fits a
	 * long, and INTDIGITS, SHORTDIGITS and BYTEDIGITS play the same role for int, short and byte.
	 */
	private final static int LONGDIGITS = 63;
	private final static int INTDIGITS = 31;
	private final static int SHORTDIGITS = 15;
	private final static int BYTEDIGITS = 7;

	/**
	 * The stored integer is the number times 2^scale, so 2.875 at scale 3 is held as 23. When big
	 * is true, bigValue holds that integer and value is 0. Otherwise value holds it and bigValue
	 * is null. Every method branches on big, so only one of the two fields may carry the number.
	 */
	private final BigInteger bigValue;
	private final long value;
	private final boolean big;
	private final int digits;
	private final int	scale;

	/**
	 * Translate a two's complement integer, which is the maximum length of Java's
	 * BigInteger, to a FIXED BIN datum. <tt>byte[] val</tt> is entered MSB (leftmost)
	 * first.
	 * Per BigInteger rules, the sign is in the high-order bit of the first (leftmost)
	 * byte. The number of digits is the bit length of the resulting BigInteger.
	 * There is no digit (precision) specification. Only integers are allowed.
	 * 
	 * @param val A single dimension byte array of the binary representation
	 * of the integer.
	 */
	public FixedBin(final byte[] val) {
		// bitLength excludes the sign, so -128 (the single byte 0x80) has 7 digits. Any result of
		// at most 63 bits is kept as a long, and scale is always 0 here.
		final BigInteger bigValue = new BigInteger(val);
		this.digits = bigValue.bitLength();
		this.big = (this.digits > LONGDIGITS);
		this.scale = 0;
		if (this.big) {
			this.value = 0;
			this.bigValue = bigValue;
		} else {
			this.value = bigValue.longValue();
			this.bigValue = null;
		}
	}

	/**
	 * Translate a two's complement integer, MSB (leftmost) entered first,
	 * <tt>val</tt>, to a FIXED BIN datum. Negative numbers are sign-extended.
	 * 
	 * @param val
	 *            A single dimension byte array of the binary representation of
	 *            the integer.
	 * @param digits
	 *            The length (in binary digits) of <tt>val</tt>.
	 * @param scale
	 *            The number of places in <tt>val</tt> to the right of the
	 *            "binary point".
	 */
	public FixedBin(final byte[] val, final int digits, final int scale) {
		// More than 8 bytes cannot fit a long. Shorter arrays are packed big-endian into the low
		// bytes of lvalue.
		if (val.length > 8) {
			this.big = true;
			this.bigValue = new BigInteger(val);
			this.value = 0;
			this.digits = digits;
			this.scale = scale;
		} else {
			this.big = false;
			long lvalue = 0;
			int i;
			for (i = 0; i < val.length; i++) {
				lvalue <<= 8;
				lvalue |= (long) (val[i] & 0xff);
			}
			// When the first byte is negative, the unfilled high bytes are set to 0xFF, so {0x80}
			// reads as -128, not 128.
			if (val[0] < 0) { // sign-extend the sign bit of long 'lvalue' (out
								// to 'long')
				for (int j = i; j < 8; j++)
					lvalue |= (0xffL << (j * 8));
			}
			this.value = lvalue;
			this.bigValue = null;
			this.digits = digits;
			this.scale = scale;
		}
	}

	/**
	 * Translate a sign-magnitude integer, which is the maximum length of Java's
	 * BigInteger, to a FIXED BIN datum. <tt>byte[] val</tt> is the magnitude,
	 * entered MSB (leftmost) first. The number of digits is the bit length of
	 * the resulting BigInteger. There is no digit (precision) specification.
	 * Only integers are allowed.
	 * 
	 * @param signum
	 *            The integer indicating the sign -1: negative; 1: positive; 0:
	 *            zero.
	 * @param val
	 *            A single dimension byte array of the binary representation of
	 *            the magnitude.
	 */
	public FixedBin(final int signum, final byte[] val) {
		// signum must be -1, 0 or 1 and agree with the magnitude; otherwise BigInteger throws
		// NumberFormatException.
		final BigInteger bigValue = new BigInteger(signum, val);
		this.digits = bigValue.bitLength();
		this.big = (this.digits > LONGDIGITS);
		this.scale = 0;
		if (this.big) {
			this.value = 0;
			this.bigValue = bigValue;
		} else {
			this.value = bigValue.longValue();
			this.bigValue = null;
		}
	}

	/**
	 * Translate a random probable prime of <tt>bitLength</tt> bits to a FIXED
	 * BIN datum. Only integers are allowed.
	 * 
	 * @param bitLength
	 *            the bit length of the value to be returned.
	 * @param certainty
	 *            the certainty that the value is prime, as for BigInteger.
	 * @param rnd
	 *            the random number instance.
	 */
	public FixedBin(final int bitLength, final int certainty, final Random rnd) {
		// BigInteger returns a value of exactly bitLength bits here, so digits equals bitLength.
		final BigInteger bigValue = new BigInteger(bitLength, certainty, rnd);
		this.digits = bigValue.bitLength();
		this.big = (this.digits > LONGDIGITS);
		this.scale = 0;
		if (this.big) {
			this.value = 0;
			this.bigValue = bigValue;
		} else {
			this.value = bigValue.longValue();
			this.bigValue = null;
		}
	}

	/**
	 * Leave random number functionality to BigInteger and Random. Translate a
	 * random integer of up to <tt>int numBits</tt> long to a FIXED BIN datum.
	 * Per the Java API doc, the naturals are uniformly distrubuted between 0
	 * and (2**n)-1, inclusive (Note the -1 and inclusive endpoints). Only
	 * integers are provided.
	 * 
	 * @param numBits
	 *            the maximum bit-length to be returned
	 * @param rnd
	 *            the random number instance.
	 */
	public FixedBin(final int numBits, final Random rnd) {
		// BigInteger picks uniformly from 0 to 2^numBits - 1, so the value is never negative and
		// digits may be less than numBits.
		final BigInteger bigValue = new BigInteger(numBits, rnd);
		this.digits = bigValue.bitLength();
		this.big = (this.digits > LONGDIGITS);
		this.scale = 0;
		if (this.big) {
			this.value = 0;
			this.bigValue = bigValue;
		} else {
			this.value = bigValue.longValue();
			this.bigValue = null;
		}
	}

	/**
	 * Determine the radix from the last character of the supplied string:
	 * a decimal digit means base 10, 'B' base 2, 'O' base 8 and 'X' or 'H'
	 * base 16.
	 * 
	 * @param val
	 *            The supplied string with radix modifier.
	 * @return The radix.
	 */

	private int discoverRadix(String val) {
		int radix = 10;
		// The last character alone picks the radix, so a hex value must end in X or H; a trailing
		// B or O always means binary or octal. If the condition on an unknown suffix returns, the
		// radix stays 10.
		switch(val.charAt(val.length()-1)) {
		case '0': case '1': case '2' : case '3': case '4': case '5': case '6': case '7': case '8': case '9':
		radix = 10;
		break;
		case 'B': case 'b':
			radix = 2;
			// This reassigns only the local parameter; callers strip the suffix themselves.
			val = val.substring(0,val.length()-1);
			break;
		case 'O': case 'o':
			radix = 8;
			val = val.substring(0,val.length()-1);
			break;
		case 'X': case 'x': case 'H': case 'h':
			radix = 16;
			val = val.substring(0,val.length()-1);
			break;
		default:
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
					Condition.MessagesAndCodes.NUMBERFORMAT, (String) null,
					"FIXED BIN", val,
					"must end in B, X or a decimal number");
			break;
		}
		return radix;
	}


	/**
	 * This constructor accepts binary ("1010B"), octal ("36O") and hex
	 * ("A12DX", "ABCDH") strings as well as decimal. Values with a decimal
	 * point are supported for binary ("101.001B") and decimal only.
	 * 
	 * @param val
	 *            The String to be converted to FIXED BIN
	 */
	public FixedBin(final String val) {
		// Null or empty input yields zero with 0 digits and scale 0, without raising a condition.
		if ((val == null) || val.isEmpty()) {
			this.bigValue = null;
			this.value = 0;
			this.big = false;
			this.scale = 0;
			this.digits = 0;
			return;
		}
		final int radix = discoverRadix(val);
		// discoverRadix cannot change the caller's string, so the radix suffix is stripped here.
		// Decimal strings carry no suffix.
		final String str = (radix == 10 ? val : val.substring(0,val.length()-1));
		final int pt = str.indexOf('.');
		final int len = str.length();
		if (pt >= 0) { // real has a decimal point
			if (radix == 2) { // note complete conversion only supported for BINARY
				// The point is not a digit. Example: "10.111" has length 6 and its point at index
				// 2, giving 5 digits and scale 3.
				this.digits = len-1;
				this.scale = (len-pt-1);
				if (this.digits < LONGDIGITS) {
					long longPart = 0;
					double fracPart = 0.0;
					boolean bdp = true; // flag to signify side of dp
					int rdp = 1; // right-decimal-point place weight
					// Left of the point, bits are shifted into longPart; right of it, each 1 adds
					// 2^-rdp. "10.111" gives 2 + 0.5 + 0.25 + 0.125 = 2.875.
					for (int i=0; i<str.length(); i++) {
						if (str.charAt(i)=='.')
							bdp = false;
						else {
							if (bdp)
								longPart = (longPart<<1) + (str.charAt(i) - '0');
							else {
								if (str.charAt(i)=='1')
									fracPart += ((double)1)/(1<<rdp);
								rdp++;
							}
						}
					}
					// valueOf multiplies by 2^scale and truncates, so 2.875 at scale 3 is stored
					// as 23. Digits and scale keep the values computed above.
					FixedBin fb = valueOf(((double)longPart+fracPart), digits, scale);
					this.value = fb.value;
					this.bigValue = fb.bigValue;
					this.big = fb.big;
				} else {
					this.value = 0;
					this.bigValue = null;
					this.big = false;
					EPLI.Assert(false,"conv error long bits to FixedBin");
				}
			}
			else if (radix == 10) {
				// 3.32 approximates log2(10), the number of bits per decimal digit. For "12.5"
				// this passes ceil(4 * 3.32) = 14 digits and scale 1.
				FixedBin fb = valueOf(new BigDecimal(str), (int)Math.ceil((len*3.32)), len - pt - 1);
				this.value = fb.value;
				this.bigValue = fb.bigValue;
				this.digits = fb.digits;
				this.scale = fb.scale;
				this.big = fb.big;
			}
			else { // unknown
				// Only radix 2 and 10 accept a point; any other radix leaves the result at zero.
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.NUMBERFORMAT, (String) null,
						"FIXED BIN", str,
						"only radix 2, 10 supported");
				this.bigValue = null;
				this.value = 0;
				this.big = false;
				this.scale = 0;
				this.digits = 0;
			}
		} else { // plain integers -- no decimal point -- for binary, octal, hex, decimal
			// Without a point, any of the four radixes parses as an integer at scale 0, with
			// digits equal to its bit length.
			final BigInteger bigValue = new BigInteger(str, radix);
			this.scale = 0;
			this.digits = bigValue.bitLength();
			this.big = (this.digits > LONGDIGITS);
			if (this.big) {
				this.value = 0;
				this.bigValue = bigValue;
			} else {
				this.value = bigValue.longValue();
				this.bigValue = null;
			}
		}
	}

	/**
	 * Conversion to a FIXED BIN with the given binary digits and scale. The
	 * <tt>radix</tt> is identified in the string. So a hex representation,
	 * e.g. "1234X", is perfectly good.
	 * 
	 * @param val
	 *            String to be converted.
	 * @param digits
	 *            Significant binary digits.
	 * @param scale
	 *            Binary digits right of the "binary point".
	 */
	public FixedBin(final String val, final int digits, final int scale) {
		FixedBin fb;
		int radix = discoverRadix(val);
		if (radix == 10) {
			try {
				fb = valueOf(new BigDecimal(val), digits, scale);
			} catch (final NumberFormatException e) {
				Condition.RaiseCondition(
						Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
						(Condition) null, "FIXED BIN(p,q)");
				fb = new FixedBin(0, digits, scale);
			}
		} else {
			fb = new FixedBin(val);
		}
		// A decimal string is parsed by valueOf at the requested scale, so it arrives here with
		// equal scales. A binary, octal or hex string keeps the scale implied by its point and is
		// rescaled below.
		if (fb.scale == scale) {
			this.bigValue = fb.bigValue;
			this.value = fb.value;
			this.big = fb.big;
		} else if (scale > fb.scale) {
			if (fb.big) {
				this.bigValue = fb.bigValue.multiply(BigInteger.valueOf((long) Math.pow(2, scale - fb.scale)));
				this.value = 0;
				this.big = true;
			} else {
				// A negative long has no leading zeros and counts as 64 bits, so a negative value
				// always takes the BigInteger path here.
				long bitLength = 64 - Long.numberOfLeadingZeros(fb.value);
				if (bitLength + (scale - fb.scale) > LONGDIGITS) {
					BigInteger bi = BigInteger.valueOf(fb.value);
					this.bigValue = bi.multiply(BigInteger.valueOf((long) Math.pow(2, scale - fb.scale)));
					this.value = 0;
					this.big = true;
				} else {
					this.bigValue = null;
					// Example: "10.111B" parses to 23 at scale 3. Asked for scale 5, it becomes 23
					// << 2 = 92.
					this.value = fb.value << (scale - fb.scale);
					this.big = false;
				}
			}
		} else {
			// Reducing scale truncates. BigInteger.divide rounds toward zero, while >> rounds
			// toward negative infinity. The two forms therefore differ for negative values that
			// drop bits: -3 becomes -1 by divide but -2 by shift.
			if (fb.big) {
				if ((fb.digits - (fb.scale - scale)) > LONGDIGITS) {
					this.bigValue = fb.bigValue.divide(BigInteger.valueOf(
							(long) Math.pow(2, fb.scale - scale)));
					this.value = 0;
					this.big = true;
				} else {
					this.value = fb.bigValue.divide(
							BigInteger.valueOf((long) Math.pow(2, fb.scale
									- scale))).longValue();
					this.bigValue = null;
					this.big = false;
				}
			} else {
				this.bigValue = null;
				this.value = fb.value >> (fb.scale - scale);
				this.big = false;
			}
		}
		// digits is always taken from the argument, whatever bit length the value has.
		this.scale = scale;
		this.digits = digits;
	}

	/**
	 * Convert a string in the given radix, optionally with a point, to a
	 * FIXED BIN. The scale is estimated from the number of digits right of
	 * the point.
	 * 
	 * @param val
	 *            The String representation of the value to be converted
	 * @param radix
	 *            The radix of the supplied string.
	 */
	public FixedBin(final String val, final int radix) {
		if ((val == null) || val.isEmpty()) {
			this.bigValue = null;
			this.value = 0;
			this.big = false;
			this.scale = 0;
			this.digits = 0;
			return;
		}
		// sanity check
		if ((val.charAt(0) < '0') || (val.charAt(0) < '0'))
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
					Condition.MessagesAndCodes.NUMBERFORMAT, (String) null,
					"FIXED BIN", val,
					"use FixedBin(String) for binary, octal, hex string constants");
		// parse
		final int pt = val.indexOf('.'); // locate a 'point' (in the calling Base)
		final int len = val.length();
		final BigInteger bigValue;
		float decimalDigits = len - pt - 1;
		if (pt >= 0) { // real has a decimal point
			// The point is dropped and the digits are parsed as one integer, so "12.5" in radix 10
			// yields 125. The scale is the count of digits after the point times 3.32, truncated,
			// here 3. decimalDigits is used only on this branch.
			bigValue = new BigInteger(val.substring(0, pt) + val.substring(pt + 1), radix);
			this.scale = (int)((decimalDigits) * 3.32);
		} else { // plain integers
			bigValue = new BigInteger(val, radix);
			this.scale = 0;
		}
		this.digits = bigValue.bitLength();
		this.big = (this.digits > LONGDIGITS);
		if (this.big) {
			this.value = 0;
			this.bigValue = bigValue;
		} else {
			this.value = bigValue.longValue();
			this.bigValue = null;
		}
	}

	/**
	 * Copy constructor, with limited coercion. Scales and digits, but not sign,
	 * as well as representation (long or BigInteger) may be modified. Copy
	 * constructors without coercion are the simple assignment N=M.
	 * 
	 * @param val
	 *            The FixedBin to be converted (copied).
	 * @param digits
	 *            Significant binary digits.
	 * @param scale
	 *            Binary digits right of the "binary point".
	 */
	public FixedBin(final FixedBin val, final int digits, final int scale) {
		// A positive scaleChange drops fraction bits with an arithmetic right shift (floor). A
		// negative one appends zero bits on the right.
		final int scaleChange = val.scale - scale;
		// With the scale unchanged, digits are copied from val, not taken from the argument.
		if (scaleChange == 0) { // never any change
			this.bigValue = val.bigValue;
			this.value = val.value;
			this.big = val.big;
			this.digits = val.digits;
		} else { // scale change with/out LONGDIGITS -> BIGDIGITS
			long asLong;
			if (val.big) {
				try {
					// A BigInteger value must fit a long before the shift. If it does not,
					// OVERFLOW is raised and 0 is used.
					asLong = val.bigValue.longValueExact();
				} catch (final ArithmeticException e) {
					Condition.RaiseCondition(Condition.CONDITION.OVERFLOW,
							Condition.MessagesAndCodes.VALUETOOLARGE,
							(String) null, "FIXED BIN: " + e.getMessage());
					asLong = 0;
				}
			} else
				asLong = val.value;
			if (scaleChange > 0)
				asLong >>= scaleChange;
			else
				asLong <<= (-scaleChange);
			final BigInteger bigValue = BigInteger.valueOf(asLong);
			// digits become the bit length of the shifted value; the digits argument only feeds
			// the check below.
			this.digits = bigValue.bitLength();
			this.big = (this.digits > LONGDIGITS);
			if (this.big) {
				this.value = 0;
				this.bigValue = bigValue;
			} else {
				this.value = bigValue.longValue();
				this.bigValue = null;
			}
		}
		this.scale = scale;
		// Example: 2.125 squared is 289 at scale 6. Moved to scale 3 it is 289 >> 3 = 36, which
		// needs 6 bits. That is more than 5, so UNDERFLOW is raised.
		if (digits < this.digits)
			Condition.RaiseCondition(Condition.CONDITION.UNDERFLOW,
					Condition.MessagesAndCodes.VALUETOOSMALL,
					(String) null,
					"FIXED BIN(" + digits + "," + scale + ")");
	}


	/**
	 * Copy constructor, e.g. for when a number needs to be defensively copied.
	 * 
	 * @param cpy
	 *            The FixedBin to be copied.
	 */
	public FixedBin(final FixedBin cpy) {
		// The BigInteger is shared, not copied; BigInteger is immutable.
		this.bigValue = cpy.bigValue;
		this.big = cpy.big;
		this.value = cpy.value;
		this.scale = cpy.scale;
		this.digits = cpy.digits;
	}

	/**
	 * Constructor holding the value as a BigInteger.
	 * 
	 * @param cpyv
	 *            the value (unknown scale interpretation) to be processed
	 * @param cpyd
	 *            the number of binary digits the results should be expressed in
	 * @param cpys
	 *            the scale, which is treated as a pure binary fraction, not
	 *            decimal-ized
	 */
	public FixedBin(final BigInteger cpyv, final int cpyd, final int cpys) {
		// The integer is taken as already scaled, and the form is always BigInteger, even for
		// small values. Digits and scale are stored as given.
		this.bigValue = cpyv;
		this.value = 0;
		this.scale = cpys;
		this.digits = cpyd;
		this.big = true;
	}

	/**
	 * Constructor holding the value as a long.
	 * 
	 * @param cpyv
	 *            the value (unknown scale interpretation) to be processed
	 * @param cpyd
	 *            the number of binary digits the results should be expressed in
	 * @param cpys
	 *            the scale, which is treated as a pure binary fraction, not
	 *            decimal-ized
	 */
	public FixedBin(final long cpyv, final int cpyd, final int cpys) {
		// The condition is raised when the digits exceed a long, but the fields are still set from
		// the arguments.
		if (cpyd > LONGDIGITS)
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
					Condition.MessagesAndCodes.VALUETOOLARGE, (String) null,
					"FIXED BIN: number of digits '" + cpyd + "' greater than long can handle");
		this.bigValue = null;
		this.value = cpyv;
		this.scale = cpys;
		this.digits = cpyd;
		this.big = false;
	}

	/**
	 * The result is always in BigInteger form, with digits equal to the bit length: 53 gives 6.
	 */
	public static FixedBin valueOf(final long val) {
		final BigInteger bi = BigInteger.valueOf(val);
		return new FixedBin(bi, bi.bitLength(), 0);
	}

	public static FixedBin valueOf(final int val) {
		final BigInteger bi = BigInteger.valueOf(val);
		return new FixedBin(bi, bi.bitLength(), 0);
	}
	
	public static FixedBin valueOf(final short val) {
		final BigInteger bi = BigInteger.valueOf(val);
		return new FixedBin(bi, bi.bitLength(), 0);
	}

	public static FixedBin valueOf(final byte val) {
		final BigInteger bi = BigInteger.valueOf(val);
		return new FixedBin(bi, bi.bitLength(), 0);
	}

	public static FixedBin valueOf(final long val, final int digits, final int scaling) {
		// The stored integer is val * 2^scaling. Example: valueOf(1234, 15, 5) stores 39488.
		final BigInteger bi = BigInteger.valueOf(val).multiply(BigInteger.valueOf((long)Math.pow(2, scaling)));
		return new FixedBin(bi, digits, scaling);
	}

	public static FixedBin valueOf(final int val, final int digits, final int scaling) {
		final BigInteger bi = BigInteger.valueOf(val).multiply(BigInteger.valueOf((long)Math.pow(2, scaling)));
		return new FixedBin(bi, digits, scaling);
	}
	
	public static FixedBin valueOf(final short val, final int digits, final int scaling) {
		final BigInteger bi = BigInteger.valueOf(val).multiply(BigInteger.valueOf((long)Math.pow(2, scaling)));
		return new FixedBin(bi, digits, scaling);
	}

	public static FixedBin valueOf(final byte val, final int digits, final int scaling) {
		final BigInteger bi = BigInteger.valueOf(val).multiply(BigInteger.valueOf((long)Math.pow(2, scaling)));
		return new FixedBin(bi, digits, scaling);
	}

	public static FixedBin valueOf(final double val) {
		final BigDecimal bd = BigDecimal.valueOf(val);
		final double dscale = (double) bd.scale();
		final double dprec = (double) bd.precision();
		// Decimal places and precision are converted to bits by the factor 3.32 and truncated.
		// Example: 123.45 has scale 2 and precision 5, giving 6 and 16. It is stored as
		// (int)(123.45 * 64) = 7900, which is 123.4375.
		int bscale = (int)(dscale * 3.32);
		int bprec = (int) (dprec * 3.32);
		return valueOf(bd, bprec, bscale);
	}

	public static FixedBin valueOf(final float val) {
		// The float is widened to double before BigDecimal.valueOf, so the decimal digits are
		// those of the double: 123.45f becomes 123.44999694824219.
		final BigDecimal bd = BigDecimal.valueOf(val);
		final double dscale = (double) bd.scale();
		final double dprec = (double) bd.precision();
		int bscale = (int) (dscale * 3.32);
		int bprec = (int) (dprec * 3.32);
		return valueOf(bd, bprec, bscale);
	}

	public static FixedBin valueOf(final double val, final int digits, int scale) {
		BigDecimal bd = BigDecimal.valueOf(val); // BigDecimal handles scale &
													// digits
		bd = bd.multiply(BigDecimal.valueOf(Math.pow(2, scale)));
		// toBigInteger truncates toward zero, so 2.875 at scale 3 becomes 23. No bits above digits
		// are removed here.
		final BigInteger bi = bd.toBigInteger();
		return new FixedBin(bi, digits, scale);
	}

	public static FixedBin valueOf(final float val, final int digits, final int scale) {
		BigDecimal bd = BigDecimal.valueOf(val); // BigDecimal handles scale &
													// digits
		bd = bd.multiply(BigDecimal.valueOf(Math.pow(2, scale)));
		final BigInteger bi = bd.toBigInteger();
		return new FixedBin(bi, digits, scale);
	}

	public static FixedBin valueOf(final BigDecimal val) {
		// Example: 12.5 has precision 3 and scale 1, giving 9 digits and scale 3, and is stored as
		// 100.
		return valueOf(val, (int)(val.precision()*3.32), (int)(val.scale()*3.32));
	}

	public static FixedBin valueOf(final BigDecimal val, final int digits, final int scale) {
		BigInteger bi = val.multiply(BigDecimal.valueOf(Math.pow(2, scale))).toBigInteger();
		// keep only the low-order 'digits' bits
		final BigInteger shiftedBI = bi.shiftRight(digits).shiftLeft(digits);
		// For a non-negative value, bi minus shiftedBI is bi mod 2^digits, so bits above digits
		// are dropped. With 4 digits, 25 (11001) becomes 9 (1001).
		if (bi.compareTo(BigInteger.ZERO)>=0)
			return new FixedBin(bi.subtract(shiftedBI), digits, scale);
		else
			return new FixedBin(bi.negate().shiftRight(digits).shiftLeft(digits).add(bi), digits, scale);
	}

	public static FixedBin valueOf(final byte[] val) {
		final BigInteger bi = new BigInteger(val);
		// digits here is the full byte width, 8 per byte, unlike the byte[] constructor, which
		// uses the bit length.
		return new FixedBin(bi, val.length*8, 0);
	}

	public static FixedBin valueOf(final byte[] val, final int digits, final int scale) {
		final BigInteger bi = new BigInteger(val);
		return new FixedBin(bi, digits, scale);
	}

	public static FixedBin valueOf(final String val, final int digits, final int scale) {
		return new FixedBin(val, digits, scale);
	}

	public static FixedBin valueOf(final String val) {
		int scale = 0;
		BigInteger bi = BigInteger.valueOf(0);
		BigInteger lodbi = BigInteger.ZERO; // left-of-decimal point big integer
		boolean negative = false;
		// Strings of up to 9 characters go through Long.parseLong, so they must be plain integers
		// with no point. Longer strings are scanned character by character.
		if (val.length() <= 9)
			try {
				bi = BigInteger.valueOf(Long.parseLong(val));
			} catch (final NumberFormatException e) {
				Condition.RaiseCondition(
						Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.NUMBERFORMAT, (String) null,
						"FIXED BIN", val, e.getMessage());
			}
		else {
			boolean leftOfDecimal = true;
			for (int i = 0; i < val.length(); i++) {
				final char ch = val.charAt(i);
				switch (ch) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					// The scanned digits build one decimal integer. Digits after the point count
					// into scale, which is used directly as the binary scale.
					bi = (bi.multiply(BigInteger.TEN)).add(BigInteger.valueOf(ch - '0'));
					if (!leftOfDecimal)
						scale++;
					break;
				case '-':
					if (i == 0)
						negative = true;
					else
						i = val.length(); // break out of for loop
					break;
				case '+':
					if (i == 0) {
						// leading plus sign is ignored
					} else
						i = val.length(); // break out of for loop
					break;
				case '.':
					leftOfDecimal = false;
					lodbi = bi;
					break;
				default:
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
							Condition.MessagesAndCodes.NUMBERFORMAT,
							(String) null, "FIXED BIN",
							val, "invalid char '" + ch + "'");
				}
			}
		}
		if (negative)
			bi = bi.negate();
		if (scale > 0)
			bi = bi.shiftLeft(scale).divide(BigInteger.TEN.pow(scale));
		// Digits are the bit length of the part left of the point plus scale. Example:
		// "123456.789" gives scale 3 and is stored as 987654, with 17 + 3 = 20 digits.
		return new FixedBin(bi, (lodbi == BigInteger.ZERO ? scale : (lodbi
				.bitLength() + scale)), scale);
	}

	/**
	 * pq holds digits and then scale, and a missing scale defaults to 0. A FixedBin with no pq is
	 * returned as the same instance. An unknown type raises CANTCONVERTTOTYPE and, if the
	 * condition returns, yields null.
	 */
	public static FixedBin valueOf(final Object val, final int ... pq) {
		if (val instanceof FixedBin)
			if (pq.length == 0)
				return (FixedBin) val;
			else
				return new FixedBin((FixedBin)val, pq[0], pq.length>1 ? pq[1] : 0);
				
		else if (val instanceof BigDecimal)
			if (pq.length == 0)
				return valueOf((BigDecimal)val);
			else
				return valueOf((BigDecimal)val, pq[0], pq.length>1 ? pq[1] : 0);
		else if (val instanceof BigInteger)
			if (pq.length == 0)
				return new FixedBin((BigInteger)val, ((BigInteger)val).bitCount(), 0 );
			else
				return new FixedBin((BigInteger)val, (pq[0]), (pq.length>1 ? pq[1] : 0)); 
		else if (val instanceof Integer)
			if (pq.length == 0)
				return FixedBin.valueOf(((Integer)val).intValue());
			else
				return FixedBin.valueOf(((Integer)val).intValue(), pq[0], pq.length>1 ? pq[1] : 0);
		else if (val instanceof Long)
			if (pq.length == 0)
				return FixedBin.valueOf(((Long)val).longValue());
			else
				return FixedBin.valueOf(((Long)val).longValue(), pq[0], pq.length>1 ? pq[1] : 0);
		else if (val instanceof Short)
			if (pq.length == 0)
				return FixedBin.valueOf(((Short)val).shortValue());
			else
				return FixedBin.valueOf(((Short)val).shortValue(), pq[0], pq.length>1 ? pq[1] : 0);
		else if (val instanceof Byte)
			if (pq.length == 0)
				return FixedBin.valueOf(((Byte)val).byteValue());
			else
				return FixedBin.valueOf(((Byte)val).byteValue(), pq[0], pq.length>1 ? pq[1] : 0);
		else if (val instanceof Double)
			if (pq.length == 0)
				return FixedBin.valueOf(((Double)val).doubleValue());
			else
				return FixedBin.valueOf(((Double)val).doubleValue(), pq[0], pq.length>1 ? pq[1] : 0);
		else if (val instanceof Float)
			if (pq.length == 0)
				return FixedBin.valueOf(((Float)val).floatValue());
			else
				return FixedBin.valueOf(((Float)val).floatValue(), pq[0], pq.length>1 ? pq[1] : 0);
		else if (val instanceof BitN)
			if (pq.length == 0)
				return FixedBin.valueOf(((BitN)val).toLongArray()[0]);
			else
				return FixedBin.valueOf(((BitN)val).toLongArray()[0], pq[0], pq.length>1 ? pq[1] : 0);
		else if (val instanceof byte[])
			if (pq.length == 0)
				return FixedBin.valueOf((byte[])val);
			else
				return FixedBin.valueOf((byte[])val, pq[0], pq.length>1 ? pq[1] : 0);
		else {
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
					Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String) null,
					"FixedBin");
			return null;
		}
	}

	/**
	 * Value arithmetic scaling precision (also arithmetic precision for
	 * scratch/working values). This is the number of binary digits in this
	 * value.
	 * 
	 * @return Number of binary digits in this implementation of the value.
	 */
	public int digits() {
		return this.digits;
	}

	/**
	 * Value arithmetic scaling precision (also arithmetic precision for
	 * scratch/working values). This is the number of binary digits in this
	 * value.
	 * 
	 * @return Number of binary digits in this implementation of the value.
	 */
	public int precision() {
		return this.digits;
	}

	/**
	 * The number of fractional digits in a fixed point number when expressed in
	 * its exponential form.
	 * 
	 * @return The number of places to the right of the so-called binary point.
	 */
	public int scale() {
		return this.scale;
	}

	/**
	 * Number is treated as an integer and truncated if necessary.
	 * 
	 * @return Integral value of this.
	 */
	@Override
	public long longValue() {
		// BigInteger.divide truncates toward zero, while the long path's >> rounds toward negative
		// infinity.
		if (this.big) {
			final BigInteger bi = this.bigValue.divide(BigInteger.valueOf((long)Math.pow(2, this.scale)));
			return bi.longValue();
		} else
			if (this.scale>0)
				return this.value >> this.scale;
			else if (this.scale<0)
				return this.value << -this.scale;
			else
				return this.value;
	}

	/**
	 * Number is treated as an integer and truncated if necessary. Any fraction
	 * is truncated.
	 * @return truncated value
	 */
	public long longValueExact() {
		if (this.big) {
			BigInteger bi = this.bigValue.divide(BigInteger.valueOf((long)Math.pow(2, this.scale)));
			try {
				return bi.longValueExact();
			} catch (ArithmeticException e) {
				Condition.RaiseCondition(Condition.CONDITION.OVERFLOW,
						Condition.MessagesAndCodes.VALUETOOLARGE, (String) null,
						"FIXED BIN(" + LONGDIGITS + ")");
			}
			return bi.longValue();
		} else if (this.scale>0)
			return this.value >> this.scale;
			else if (this.scale<0) {
				if (this.digits + this.scale > LONGDIGITS)
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
							Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String) null,
							"FIXED BIN(" + LONGDIGITS + ")");
				return this.value << -this.scale;
			} else
				return this.value;
	}

	/**
	 * Number is treated as an integer and truncated if necessary.
	 * 
	 * @return Integral value of this.
	 */
	@Override
	public int intValue() {
		if (this.big) {
			final BigInteger bi = this.bigValue.divide(BigInteger.valueOf((long)Math.pow(2, this.scale)));
			return bi.intValue();
		} else { 
			long tmp;
			// Masking to the low 32 bits and casting to int keeps the sign: -4 masks to 0xFFFFFFFC
			// and casts back to -4.
			if (this.scale>0)
				tmp = (this.value >> this.scale) & 0xffffffffL;
			else if (this.scale<0)
				tmp = (this.value << -this.scale) & 0xffffffffL;
			else
				tmp = this.value;
			return (int) tmp;
		}			
	}

	/**
	 * Number is treated as an integer and truncated if necessary. Any fraction
	 * is truncated.
	 * @return Integral value of this.
	 */
	public int intValueExact() {
		if (this.big) {
			BigInteger bi = this.bigValue.divide(BigInteger.valueOf((long)Math.pow(2, this.scale)));
			try {
				return bi.intValueExact();
			} catch (ArithmeticException e) {
				Condition.RaiseCondition(Condition.CONDITION.OVERFLOW,
						Condition.MessagesAndCodes.VALUETOOLARGE, (String) null,
						"FIXED BIN(" + INTDIGITS + ")");
			}
			return bi.intValue();
		} else { 
			long tmp;
			if (this.scale>0)
				tmp = this.value >> this.scale;
			else if (this.scale<0) {
				if (this.digits + this.scale > INTDIGITS)
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
							Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String) null,
							"FIXED BIN(" + INTDIGITS + ")");
				tmp = this.value << -this.scale;
			} else
				tmp = this.value;
			// The shifted value must fit an int. Otherwise CONVERSION is raised, and the cast
			// keeps the low 32 bits.
			if (tmp>Integer.MAX_VALUE || tmp <Integer.MIN_VALUE)
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String) null,
						"FIXED BIN(" + INTDIGITS + ")");
			return (int) tmp;
		}			
	}

	/**
	 * Number is treated as an integer and truncated if necessary.
	 * @return Integral value of this.
	 */
	@Override
	public short shortValue() {
		if (this.big) {
			final BigInteger bi = this.bigValue.divide(BigInteger.valueOf((long)Math.pow(2, this.scale)));
			return bi.shortValue();
		} else {
			long tmp;
			if (this.scale>0)
				tmp = (this.value >> this.scale) & (long)0xffff;
			else if (this.scale<0)
				tmp = (this.value << -this.scale) & (long)0xffff;
			else
				tmp = this.value;
			return (short) tmp;
		}
	}

	/**
	 * Number is treated as an integer and truncated if necessary. Any fraction
	 * is truncated.
	 * @return Integral value of this.
	 */
	public short shortValueExact() {
		if (this.big) {
			BigInteger bi = this.bigValue.divide(BigInteger.valueOf((long)Math.pow(2, this.scale)));
			try {
				return bi.shortValueExact();
			} catch (ArithmeticException e) {
				Condition.RaiseCondition(Condition.CONDITION.OVERFLOW,
						Condition.MessagesAndCodes.VALUETOOLARGE, (String) null,
						"FIXED BIN(" + SHORTDIGITS + ")");
			}
			return bi.shortValue();
		} else {
			long tmp;
			if (this.scale>0)
				tmp = this.value >> this.scale;
			else if (this.scale<0) {
				if (this.digits + this.scale > SHORTDIGITS)
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
							Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String) null,
							"FIXED BIN(" + SHORTDIGITS + ")");
				tmp = this.value << -this.scale;
			} else
				tmp = this.value;
			if (tmp>Short.MAX_VALUE || tmp <Short.MIN_VALUE)
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String) null,
						"FIXED BIN(" + SHORTDIGITS + ")");
			return (short) tmp;
		}
	}

	/**
	 * Number is treated as an integer and truncated if necessary.
	 * @return Integral value of this.
	 */
	@Override
	public byte byteValue() {
		if (this.big) {
			final BigInteger bi = this.bigValue.divide(BigInteger.valueOf((long)Math.pow(2, this.scale)));
			return bi.byteValue();
		} else {
			long tmp;
			if (this.scale>0)
				tmp = (this.value >> this.scale) & 0xffL;
			else if (this.scale<0)
				tmp = (this.value << -this.scale) & 0xffL;
			else
				tmp = this.value;
			return (byte) tmp;
		}
	}

	/**
	 * Number is treated as an integer and truncated if necessary.
	 * @return Integral value of this.
	 */
	public byte byteValueExact() {
		if (this.big) {
			BigInteger bi = this.bigValue.divide(BigInteger.valueOf((long)Math.pow(2, this.scale)));
			try {
				return bi.byteValueExact();
			} catch (ArithmeticException e) {
				Condition.RaiseCondition(Condition.CONDITION.OVERFLOW,
						Condition.MessagesAndCodes.VALUETOOLARGE, (String) null,
						"FIXED BIN(" + BYTEDIGITS + ")");
			}
			return bi.byteValue();
		} else {
			long tmp;
			if (this.scale>0)
				tmp = this.value >> this.scale;
			else if (this.scale<0) {
				if (this.digits + this.scale > BYTEDIGITS)
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
							Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String) null,
							"FIXED BIN(" + BYTEDIGITS + ")");
				tmp = this.value << -this.scale;
			} else
				tmp = this.value;
			if (tmp>Byte.MAX_VALUE || tmp < Byte.MIN_VALUE)
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String) null,
						"FIXED BIN(" + BYTEDIGITS + ")");
			return (byte) tmp;
		}
	}

	/**
	 * Number is transformed to an equivalent Java BigInteger. Attempt will not
	 * lose precision.
	 * 
	 * @return BigInteger version of this object
	 */
	public BigInteger bigIntegerValue() {
		// This is the stored integer, still multiplied by 2^scale: 2.875 at scale 3 returns 23.
		if (this.big)
			return this.bigValue;
		else
			return BigInteger.valueOf(this.value);
	}

	/**
	 * Number is formatted as arbitrary precision float.
	 * 
	 * @return This object represented as double
	 */
	@Override
	public double doubleValue() {
		if (this.big) {
			if (this.scale == 0) {
				return Double.valueOf(this.bigValue.doubleValue());
			} else if (this.scale > 0) {
				return Double.valueOf(this.bigValue.doubleValue()/Math.pow(2,this.scale));
			} else {
				return Double.valueOf(this.bigValue.doubleValue() * Math.pow(2,this.scale));
			}
		} else {
			if (this.scale == 0)
				return Double.valueOf(this.value);
			else if (this.scale > 0) {
				// The integer part comes from a floor shift and the fraction from the masked low
				// bits, which are never negative. The sum therefore also holds for negatives:
				// stored -1 at scale 1 gives -1 + 0.5 = -0.5. Example: 23 at scale 3 gives 2 +
				// 0.875.
				double dleft = (double) (this.value>>this.scale);
				long right = this.value & ((long)Math.pow(2,this.scale)-1);
				double dright = (double)0;
				for (int i=this.scale-1; i>=0; i--)
					if ((right & (long)Math.pow(2,i)) != 0)
						dright += (1/Math.pow(2,this.scale-i));
				return Double.valueOf(dleft+dright);
			} else {
				double dleft = (double) this.value;
				return Double.valueOf(dleft*Math.pow(2,this.scale));
			}
		}
	}

	/**
	 * Number is formatted as arbitrary precision float. No overflow detection
	 * for large FIXED BIN or loss of float precision (losing small values
	 * entirely) is done.
	 * 
	 * @return This object represented as a float.
	 */
	@Override
	public float floatValue() {
		if (this.big) {
			if (this.scale == 0) {
				return Float.valueOf(this.bigValue.floatValue());
			} else if (this.scale > 0) {
				return Float.valueOf((float)(this.bigValue.doubleValue()/Math.pow(2,this.scale)));
			} else {
				return Float.valueOf((float)(this.bigValue.doubleValue() * Math.pow(2,this.scale)));
			}
		} else {
			if (this.scale == 0)
				return Float.valueOf(this.value);
			else if (this.scale > 0) {
				double dleft = (double) (this.value>>this.scale);
				long right = this.value & ((long)Math.pow(2,this.scale)-1);
				double dright = (double)0;
				for (int i=this.scale-1; i>=0; i--)
					if ((right & (long)Math.pow(2,i)) != 0)
						dright += (1/Math.pow(2,this.scale-i));
				return (float) Float.valueOf((float)(dleft+dright));
			} else {
				double dleft = (double) this.value;
				return Float.valueOf((float)(dleft*Math.pow(2,this.scale)));
			}
		}
	}

	/**
	 * Number is formatted as a boolean. No overflow detection or fraction
	 * truncation is done.
	 * 
	 * @return This object represented as a boolean.
	 */
	public boolean booleanValue() {
		if (this.big)
			return (this.bigValue.signum() != 0); 
		else
			return (this.value != 0); 
	}

	/**
	 * Number is formatted for human readable output (probably just for
	 * debugging).
	 * 
	 * @return This object represented as a (human readable) string
	 */
	@Override
	public String toString() {
		if (this.big) {
			BigInteger left = this.bigValue.divide(BigInteger.valueOf((long)Math.pow(2,this.scale)));
			final BigInteger right = this.bigValue.remainder(BigInteger.valueOf((long)Math.pow(2,this.scale))).abs();
			double d = (double)0;
			for (int i=this.scale-1; i>=0; i--)
				if (right.and(BigInteger.valueOf((long)Math.pow(2,i))).compareTo(BigInteger.ZERO) != 0)
					d += 1/Math.pow(2,this.scale-i);
			// d is a sum of 2^-k with k at most scale, each exact in scale decimal places, so the
			// format never rounds it up to 1. substring(1) drops the leading 0, so 23 at scale 3
			// gives "2" + ".875". With scale 0 the fraction part is empty.
			return (this.bigValue.signum() < 0 && left.signum() == 0 ? "-" : "") + left.toString()+String.format("%1$."+this.scale+"f",d).substring(1);
		} else {
			if (this.scale > 0) {
				// the magnitude's bits are split, as in the BigInteger form above
				final long magnitude = Math.abs(this.value);
				long left = magnitude >> this.scale;
				final long right = magnitude & ((long)Math.pow(2,this.scale)-1);
				double d = (double)0;
				for (int i=this.scale-1; i>=0; i--)
					if ((right & (long)Math.pow(2,i)) != 0)
						d += 1/Math.pow(2,this.scale-i);
				return (this.value < 0 ? "-" : "") + left+String.format("%1$."+this.scale+"f",d).substring(1);
			} else if (this.scale < 0) {
				long left = this.value << -this.scale;
				return ""+left;
			} else
				return ""+this.value;
		}
	}

	/**
	 * Number is formatted for human readable output (probably just for
	 * debugging) and with a supplied radix. Binary output places the binary
	 * point; octal and hex output append the scale as '{n}'.
	 * 
	 * @param radix
	 *            2, 8, 10 or 16
	 * @return This object represented as a (human readable) string
	 */
	public String toString(final int radix) {
		final BigInteger bi;
		if (this.big)
			bi = this.bigValue;
		else
			bi = BigInteger.valueOf(value);
		String str = bi.toString(radix);
		BigDecimal bd;
		final int len = str.length();
		switch (radix) {
		case 10:
			bd = new BigDecimal(bi);
			// Dividing by a power of two always terminates in decimal, so BigDecimal.divide
			// without a MathContext does not throw: 23 at scale 3 gives 2.875.
			bd = bd.divide(BigDecimal.valueOf((long) Math.pow(2, scale))); // shifting
															// right
			return bd.toString();
		case 2:
			// The point is inserted scale digits from the right, so 10111 at scale 3 becomes
			// "10.111B".
			if (this.scale == 0)
				str += "B";
			else if ((this.scale > 0) && (this.scale < len))
				str = str.substring(0, len - this.scale) + "."
						+ str.substring(len - this.scale) + "B";
			else if (this.scale < 0)
				str = String.format("%1$s%2$0" + (-this.scale) + "dB", str, 0);
			else
				str = "0." + String.format("%" + this.scale + "s", str).replace(' ', '0') + "B";
			break;
		case 8:
			// Octal and hex print the stored integer and append the scale in braces. 23 at scale 3
			// gives "27{3}O" and "17{3}X".
			str += "{" + this.scale + "}O";
			break;
		case 16:
			str += "{" + this.scale + "}X";
			break;
		default:
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
					Condition.MessagesAndCodes.NUMBERFORMAT, (String) null,
					"FIXED BIN", "" + radix, "Unknown radix; 2, 8, 10, 16 allowed");
			return null;
		}
		return str;
	}

	private boolean isLongable(final int newScale) {
		return (((this.digits + (newScale - this.scale)) <= LONGDIGITS) ? true
				: false);
	}

	private long scaleToLong(final int newScale) {
		// FIXEDOVERFLOW is raised when digits plus (newScale - scale) exceed 63.
		if (!isLongable(newScale))
			Condition.RaiseCondition(Condition.CONDITION.FIXEDOVERFLOW,
					Condition.MessagesAndCodes.VALUETOOLARGE, (String) null,
					"FIXED BIN(" + digits + "," + newScale + ")");
		if (this.big) {
			if (newScale == this.scale)
				return this.bigValue.longValue();
			else if (newScale > this.scale)
				return this.bigValue.multiply(
						BigInteger.valueOf((long) Math.pow(2, newScale - this.scale))).longValue();
			else
				return this.bigValue.divide(
						BigInteger.valueOf((long) Math.pow(2, this.scale - newScale))).longValue();
		} else {
			if (newScale == this.scale)
				return this.value;
			else if (newScale > this.scale)
				return this.value << (newScale - this.scale);
			else
				return this.value >> (this.scale - newScale);
		}
	}

	/**
	 * An equal scale takes the divide branch with divisor 2^0 = 1, leaving the value unchanged.
	 * Reducing scale truncates toward zero.
	 */
	private BigInteger scaleToBigInteger(final int newScale) {
		if (newScale > this.scale)
			if (this.big)
				return this.bigValue.multiply(
						BigInteger.valueOf((long) Math.pow(2, newScale - this.scale)));
			else
				return BigInteger.valueOf(this.value).multiply(
						BigInteger.valueOf((long) Math.pow(2, newScale - this.scale)));
		else if (this.big)
			return this.bigValue.divide(
					BigInteger.valueOf((long) Math.pow(2, this.scale - newScale)));
		else
			return BigInteger.valueOf(this.value).divide(
					BigInteger.valueOf((long) Math.pow(2, this.scale - newScale)));
	}

	/**
	 * Unary minus
	 * 
	 * @return the minus of the number
	 */
	public FixedBin negate() {
		// With the new scale equal to the current one, isLongable reduces to digits being at most
		// 63.
		if (isLongable(this.scale)) {
			final long xlong = scaleToLong(this.scale);
			final long zlong = -1L * xlong;
			return new FixedBin(zlong, 64-Long.numberOfLeadingZeros(zlong < 0 ? ~zlong : zlong), this.scale);
		} else {
			final BigInteger xbi = scaleToBigInteger(this.scale);
			final BigInteger zbi = xbi.negate();
			return new FixedBin(zbi, zbi.bitLength(), this.scale);
		}
	}

	/**
	 * Simple add of two FixedBin numbers
	 * 
	 * @param x
	 *            Right side to be added
	 * @return This + x; (Note assignment to this on the left is not supported
	 *         by this constructor paradigm)
	 */
	public FixedBin add(final FixedBin x) {
		// Operands are brought to the larger scale so their stored integers line up bit for bit.
		// Example: 4.25 at scale 2 (17) plus 2.125 at scale 3 (17) becomes 34 + 17 = 51 at scale
		// 3, which is 6.375.
		final int newScale = Math.max(this.scale, x.scale);
		if (isLongable(newScale) && x.isLongable(newScale)) {
			final long xlong = x.scaleToLong(newScale);
			final long ylong = scaleToLong(newScale);
			final long zlong = ylong + xlong;
			// For a non-negative sum, 64 minus the leading zeros is its bit length, so 51 gives 6.
			return new FixedBin(zlong, 64-Long.numberOfLeadingZeros(zlong < 0 ? ~zlong : zlong), newScale);
		} else {
			final BigInteger xbi = x.scaleToBigInteger(newScale);
			final BigInteger ybi = scaleToBigInteger(newScale);
			final BigInteger zbi = ybi.add(xbi);
			return new FixedBin(zbi, zbi.bitLength(), newScale);
		}
	}

	/**
	 * Simple subtract of two FixedBin numbers
	 * 
	 * @param x
	 *            Right side to be substracted
	 * @return This - x; (Note assignment to this on the left is not supported
	 *         by this constructor paradigm)
	 */
	public FixedBin subtract(FixedBin x) {
		final int newScale = Math.max(this.scale, x.scale);
		if (isLongable(newScale) && x.isLongable(newScale)) {
			final long xlong = x.scaleToLong(newScale);
			final long ylong = scaleToLong(newScale);
			final long zlong = ylong - xlong;
			return new FixedBin(zlong, 64-Long.numberOfLeadingZeros(zlong < 0 ? ~zlong : zlong), newScale);
		} else {
			final BigInteger xbi = x.scaleToBigInteger(newScale);
			final BigInteger ybi = scaleToBigInteger(newScale);
			final BigInteger zbi = ybi.subtract(xbi);
			return new FixedBin(zbi, zbi.bitLength(), newScale);
		}
	}

	/**
	 * Simple multiply of two FIXED BIN numbers. Both operands are brought to
	 * the larger of the two scales; the product's scale is twice that scale.
	 * This multiply does not normalize.
	 * 
	 * @param x
	 *            Right side to be multiplied
	 * @return This * x; (Note assignment to this on the left is not supported
	 *         by this constructor paradigm)
	 */
	public FixedBin multiply(final FixedBin x) {
		// Both operands are aligned to adjScale, so the product carries 2*adjScale fraction bits.
		// Example: 10.111B at scales 3 and 5 is stored as 23 and 92. At scale 5 both are 92, and
		// 92*92 = 8464 at scale 10, which is 8.265625.
		final int adjScale = Math.max(this.scale, x.scale);
		final int newScale = adjScale * 2;
		if (isLongable(adjScale) && x.isLongable(adjScale)) {
			final long xlong = x.scaleToLong(adjScale);
			final long ylong = scaleToLong(adjScale);
			final long zlong = ylong * xlong;
			return new FixedBin(zlong, 64-Long.numberOfLeadingZeros(zlong < 0 ? ~zlong : zlong), newScale);
		} else {
			final BigInteger xbi = x.scaleToBigInteger(adjScale);
			final BigInteger ybi = scaleToBigInteger(adjScale);
			final BigInteger zbi = ybi.multiply(xbi);
			return new FixedBin(zbi, zbi.bitLength(), newScale);
		}
	}

	/**
	 * Simple divide of two FIXED BIN numbers. Both operands are brought to the
	 * larger of the two scales, which is also the quotient's scale. The
	 * quotient is truncated to an integer before being scaled.
	 * 
	 * @param x
	 *            Right side to be divideed
	 * @return This / x; (Note assignment to this on the left is not supported
	 *         by this constructor paradigm)
	 */
	public FixedBin divide(final FixedBin x) {
		final int newScale = Math.max(this.scale, x.scale);
		if (isLongable(newScale) && x.isLongable(newScale)) {
			final long xlong = x.scaleToLong(newScale);
			final long ylong = scaleToLong(newScale);
			// The aligned integers are divided with truncation toward zero, then shifted left by
			// newScale, so the quotient never has fraction bits. Example: 6.375 / 2.125 at scale 3
			// is 51 / 17 = 3, stored as 24. A zero divisor throws ArithmeticException here and in
			// BigInteger.divide.
			final long zlong = (ylong / xlong) << newScale;
			return new FixedBin(zlong, 64-Long.numberOfLeadingZeros(zlong < 0 ? ~zlong : zlong), newScale);
		} else {
			final BigInteger xbi = x.scaleToBigInteger(newScale);
			final BigInteger ybi = scaleToBigInteger(newScale);
			final BigInteger zbi = ybi.divide(xbi).multiply(BigInteger.valueOf((long)Math.pow(2, newScale)));
			return new FixedBin(zbi, zbi.bitLength(), newScale);
		}
	}

	/**
	 * Comparing two FIXED BIN numbers for natural sorting and matching order.
	 * Both numbers are brought to the larger of the two scales before being
	 * compared.
	 * 
	 * @param y
	 *            Right side to be compared to this
	 * @return 0 if equal; negative if this num lower than y num;
	 *         positive case otherwise
	 */
	public int compareTo(final FixedBin y) {
		// Aligning first makes equal values compare equal however they are stored: 1 at scale 0
		// and 8 at scale 3 compare as 0.
		final int adjScale = Math.max(this.scale, y.scale);
		if (isLongable(adjScale) && y.isLongable(adjScale)) {
			final long xlong = scaleToLong(adjScale);
			final long ylong = y.scaleToLong(adjScale);
			if (xlong == ylong)
				return 0;
			else if (xlong < ylong)
				return -1;
			else
				return 1;
		} else {
			final BigInteger xbi = scaleToBigInteger(adjScale);
			final BigInteger ybi = y.scaleToBigInteger(adjScale);
			return xbi.compareTo(ybi);
		}
	}

	/**
	 * Static method comparing two FIXED BIN numbers for natural sorting and
	 * matching order.
	 * 
	 * @param x
	 *            Left side to be compared
	 * @param y
	 *            Right side to be compared
	 * @return negative if x&lt;y; positive if x&gt;y; else 0
	 */
	public static int compare(final FixedBin x, final FixedBin y) {
		return x.compareTo(y);
	}

	/**
	 * The equals method. This overrides Object.equals().
	 * 
	 * @param y
	 *            Right side of equal to be compared to this
	 * @return This == y: T/F
	 */
	@Override
	public boolean equals(final Object y) {
		// Equality follows compareTo, so digits, scale and the long or BigInteger form are
		// ignored.
		if ((y == null) || (!(y instanceof FixedBin)))
			return false;
		else
			return (compareTo((FixedBin) y) == 0);
	}

	/**
	 * Hash code consistent with equals: trailing zero bits are removed so that equal values
	 * held at different scales hash alike.
	 * 
	 * @return hash code of the value
	 */
	@Override
	public int hashCode() {
		final BigInteger bi = bigIntegerValue();
		if (bi.signum() == 0)
			return 0;
		final int tz = bi.getLowestSetBit();
		return 31 * bi.shiftRight(tz).hashCode() + (this.scale - tz);
	}

	/**
	 * Returns the size (in bytes) of this FixedBin.
	 * 
	 * @return number of bytes required to store this FixedBin
	 */
	public int size() {
		// The long form always reports 8 bytes; the BigInteger form reports its minimal two's
		// complement length.
		if (this.big)
			return this.bigValue.toByteArray().length;
		else
			return 8;
	}

	/**
	 * Convert this number to a 2's complement (MSB left-most) byte array,
	 * regardless of <tt>scale</tt> -- just like the big-endian
	 * order of Java binary primitives.
	 * 
	 * @return A byte array representing this number, in 2's complement.
	 */
	public byte[] toBytes() {
		if (this.big)
			return this.bigValue.toByteArray();
		else {
			long val = this.value;
			final byte[] ba = new byte[8];
			// trimUpToBytNotIncluding ends as the lowest index holding a byte other than 0x00 or
			// 0xFF, less one when that byte's high bit disagrees with the sign, and the bytes
			// before it are dropped. Example: 8464 (0x2110) returns {0x21,
			// 0x10}.
			int trimUpToBytNotIncluding = 1;
			for (int i = 7; i >= 0; i--) {
				ba[i] = (byte) (val & 0xff);
				val >>= 8;
				if ((ba[i] != (byte) 0x00) && (ba[i] != (byte) 0xff))
					trimUpToBytNotIncluding = i;
			}
			if ((trimUpToBytNotIncluding > 0) && ((ba[trimUpToBytNotIncluding] < 0) != (this.value < 0)))
				trimUpToBytNotIncluding--;
			if (trimUpToBytNotIncluding != 0) {
				final byte[] ret = new byte[8 - trimUpToBytNotIncluding];
				System.arraycopy(ba, trimUpToBytNotIncluding, ret, 0,
						8 - trimUpToBytNotIncluding);
				return ret;
			} else
				return ba;
		}
	}

	/**
	 * Convert this number to a 2's complement (MSB left-most) byte array, regardless of
	 * scale -- just like the big-endian order of Java binary primitives.
	 * @return A byte array representing this number, in 2's complement.
	 */
	public byte[] toByteArray() {
		return toBytes();
	}

	/**
	 * Length of the toBytes() representation.
	 * @return Number of bytes representing this number.
	 */
	public int getSize() {
		return toBytes().length;
	}

	/**
	 * Set this number's fields from a 2's complement (MSB left-most) byte array
	 * by reflection.
	 * @param bytes A byte array representing a number, in 2's complement.
	 */
	public void fromBytes(byte[] bytes) {
		// The bytes hold the stored integer, as toBytes writes it, so tmp keeps this number's
		// digits and scale.
		FixedBin tmp = new FixedBin(bytes, this.digits, this.scale);
		Field[] thisFields = this.getClass().getDeclaredFields();
		for  (int i=0; i<thisFields.length; i++) {
			Field workingField = thisFields[i];
			workingField.setAccessible(true);
			if (workingField.isSynthetic() || (workingField.getModifiers() & Modifier.STATIC) == Modifier.STATIC)// skip synthetic and static fields
				continue;
			try {
				// setAccessible lets the final instance fields be set.
				switch(workingField.getName()) {
				case "big":
					workingField.set(this,tmp.big);
					break;
				case "bigValue":
					workingField.set(this,tmp.bigValue);
					break;
				case "value":
					workingField.set(this,tmp.value);
					break;
				case "scale":
					workingField.set(this,tmp.scale);
					break;
				case "digits":
					workingField.set(this,tmp.digits);
					break;
				default:
					break;
				}
			} catch (final IllegalArgumentException e) {
				Condition.RaiseCondition(
						Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.GRPMISMATCH,
						(String) null, e.toString());
			} catch (final IllegalAccessException e) {
				Condition.RaiseCondition(
						Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.GRPMISMATCH,
						(String) null, e.toString());
			}
				
		}
	}

	/**
	 * FixedBin self-test program.
	 */
	public static void main(final String[] args) {
		System.out.println("FixedBin unit tests");
		System.out.println("new FixedBin(java.math.BigInteger.valueOf((long)160), 15, 3)...");
		long l = 20;
		l <<= 3;
		// 20 << 3 = 160 at scale 3 stands for 20.0.
		FixedBin fb = new FixedBin(BigInteger.valueOf(l), 15, 3);
		System.out.println("   .toString()=" + fb.toString());
		System.out.println("FixedBin.valueOf((long)53)...");
		fb = FixedBin.valueOf(53L);
		System.out.println("   .toString()=" + fb.toString());
		System.out.println("   .toString(radix 2)=" + fb.toString(2));
		System.out.println("   .longValue()=" + fb.longValue());
		System.out.println("   .intValue()=" + fb.intValue());
		System.out.println("   .shortValue()=" + fb.shortValue());
		System.out.println("   .byteValue()=" + fb.byteValue());
		System.out.println("   .floatValue()=" + fb.floatValue());
		System.out.println("   .doubleValue()=" + fb.doubleValue());
		System.out.println();
		System.out.println("new FixedBin(\"10.111B\")...");
		fb = new FixedBin("10.111B",5,3);
		System.out.println("   .toString()=" + fb.toString());
		System.out.println("   .toString(radix 2)=" + fb.toString(2));
		System.out.println("   .longValue()=" + fb.longValue());
		System.out.println("   .intValue()=" + fb.intValue());
		System.out.println("   .shortValue()=" + fb.shortValue());
		System.out.println("   .byteValue()=" + fb.byteValue());
		System.out.println("   .floatValue()=" + fb.floatValue());
		System.out.println("   .doubleValue()=" + fb.doubleValue());
		System.out.println();
		System.out.println("FixedBin.valueOf(1234,15,5)...");
		// This stores 39488. Its integral value 1234 exceeds a byte, so byteValueExact raises.
		fb = FixedBin.valueOf(1234,15,5);
		System.out.println("   .toString()=" + fb.toString());
		System.out.println("   .toString(radix 2)=" + fb.toString(2));
		System.out.println("   .longValueExact()=" + fb.longValueExact());
		System.out.println("   .intValueExact()=" + fb.intValueExact());
		System.out.println("   .shortValueExact()=" + fb.shortValueExact());
		try {
			System.out.println("   .byteValueExact()=" + fb.byteValueExact());
		} catch (Condition e) {
			System.out.println("   .byteValueExact() threw exception:"+e);
		}
		System.out.println("   .floatValue()=" + fb.floatValue());
		System.out.println("   .doubleValue()=" + fb.doubleValue());
		System.out.println();
		System.out.println("tests complete");
		double db = 123.45;
		System.out.println("FixedBin.valueOf((double)"+db+")...");
		fb = FixedBin.valueOf(db);
		System.out.println("   .toString()=" + fb.toString());
		System.out.println("   .toString(radix 2)=" + fb.toString(2));
		System.out.println("   .longValueExact()=" + fb.longValueExact());
		System.out.println("   .intValueExact()=" + fb.intValueExact());
		System.out.println("   .shortValueExact()=" + fb.shortValueExact());
		try {
			System.out.println("   .byteValueExact()=" + fb.byteValueExact());
		} catch (Condition e) {
			System.out.println("   .byteValueExact() threw exception:"+e);
		}
		System.out.println("   .floatValue()=" + fb.floatValue());
		System.out.println("   .doubleValue()=" + fb.doubleValue());
		System.out.println();
		db = 2.875;
		System.out.println("fb = FixedBin.valueOf("+db+"5,3)...");
		fb = FixedBin.valueOf(db,5,3);
		System.out.println("   .toString()=" + fb.toString());
		System.out.println("   .toString(radix 2)=" + fb.toString(2));
		System.out.println("   .longValue()=" + fb.longValue());
		System.out.println("   .intValue()=" + fb.intValue());
		System.out.println("   .shortValue()=" + fb.shortValue());
		System.out.println("   .byteValue()=" + fb.byteValue());
		System.out.println("   .floatValue()=" + fb.floatValue());
		System.out.println("   .doubleValue()=" + fb.doubleValue());
		System.out.println();
		float fl = (float)123.45;
		System.out.println("FixedBin.valueOf((float)"+fl+",15,5)...");
		// 123.45f widened to double and multiplied by 32 truncates to 3950, which is 123.4375.
		fb = FixedBin.valueOf(fl,15,5);
		System.out.println("   .toString()=" + fb.toString());
		System.out.println("   .toString(radix 2)=" + fb.toString(2));
		System.out.println("   .longValueExact()=" + fb.longValueExact());
		System.out.println("   .intValueExact()=" + fb.intValueExact());
		System.out.println("   .shortValueExact()=" + fb.shortValueExact());
		try {
			System.out.println("   .byteValueExact()=" + fb.byteValueExact());
		} catch (Condition e) {
			System.out.println("   .byteValueExact() threw exception:"+e);
		}
		System.out.println("   .floatValue()=" + fb.floatValue());
		System.out.println("   .doubleValue()=" + fb.doubleValue());
		System.out.println();
		System.out.println("A=new FixedBin(\"10.001B\",5,3);B=new FixedBin(\"10.001B\"5,3)...");
		FixedBin A = new FixedBin("10.001B",5,3);
		FixedBin B = new FixedBin("10.001B",5,3);
		System.out.println("   (A.add(B)).toString()"+A.add(B).toString());
		System.out.println("   (A.add(B)).toString(radix 2)=" + A.add(B).toString(2));
		System.out.println("   (A.subtract(B)).toString()=" + A.subtract(B).toString());
		System.out.println("   (A.subtract(B)).toString(radix 2)()=" + A.subtract(B).toString(2));
		System.out.println("   (A.multiply(B)).toString()=" + A.multiply(B).toString());
		System.out.println("   (A.multiply(B)).toString(radix 2)()=" + A.multiply(B).toString(2));
		System.out.println("   (A.divide(B)).toString()=" + A.divide(B).toString());
		System.out.println("   (A.divide(B)).toString(radix 2)()=" + A.divide(B).toString(2));
		System.out.println();
		System.out.println("A=new FixedBin(\"100.01B\",5,2);B=new FixedBin(\"10.001B\"5,3)...");
		A = new FixedBin("100.01B",5,2);
		B = new FixedBin("10.001B",5,3);
		System.out.println("   (A.add(B)).toString()"+A.add(B).toString());
		System.out.println("   (A.add(B)).toString(radix 2)=" + A.add(B).toString(2));
		System.out.println("   (A.subtract(B)).toString()=" + A.subtract(B).toString());
		System.out.println("   (A.subtract(B)).toString(radix 2)()=" + A.subtract(B).toString(2));
		System.out.println("   (A.multiply(B)).toString()=" + A.multiply(B).toString());
		System.out.println("   (A.multiply(B)).toString(radix 2)()=" + A.multiply(B).toString(2));
		System.out.println("   (A.divide(B)).toString()=" + A.divide(B).toString());
		System.out.println("   (A.divide(B)).toString(radix 2)()=" + A.divide(B).toString(2));
		System.out.println();
		System.out.println("A=new FixedBin(\"10.111B\",5,3);");
		A = new FixedBin("10.111B",5,3);
		System.out.println("B=new FixedBin(\"10.111B\",15,5);");
		B = new FixedBin("10.111B",15,5);
		System.out.println("FixedBin C = A.multiply(B);");
		FixedBin C = A.multiply(B);
		System.out.println("   C.toString()=" + C.toString());
		System.out.println("   C.toString(2)=" + C.toString(2));
		System.out.println("   C.doubleValue()=" + C.doubleValue());
		System.out.println("   C.digits()=" + C.digits());
		System.out.println("   C.scale()=" + C.scale());
		final byte[] ba = C.toBytes();
		String bastr = "X'";
		for (int i=0; i<ba.length;i++) {
			int n1 = (ba[i] >> 4) & 0xf;
			int n2 = (ba[i] >> 0) & 0xf;
			// 0x41 and 0x30 are ASCII 'A' and '0', so each nibble prints as one hex digit.
			if (n1 >= 0xa)
				bastr+=(char)(0x41+(n1-0xa));
			else
				bastr+=(char)(0x30+n1);
			if (n2 >= 0xa)
				bastr+=(char)(0x41+(n2-0xa));
			else
				bastr+=(char)(0x30+n2);
			bastr+=" ";
		}
		bastr = bastr.substring(0,bastr.length()-1)+"'";
		System.out.println("   C.toBytes()="+bastr);
		System.out.println("   (new FixedBin(C.toBytes(), C.digits(), C.scale())).doubleValue()="
				+new FixedBin(ba, C.digits(), C.scale()).doubleValue());
		FixedBin D = new FixedBin(C.toBytes(), C.digits(), C.scale());
		System.out.println();
		System.out.println("E=new FixedBin(\"10.001B\",5,3);");
		FixedBin E = new FixedBin("10.001B", 5, 3);
		System.out.println("F=new FixedBin(\"10.001B\",5,3);");
		FixedBin F = new FixedBin("10.001B", 5, 3);
		System.out.println("   (new FixedBin(A.multiply(B), 5, 3));");
		FixedBin G = null;
		try {
			// 2.125 squared is 289 at scale 6. At scale 3 it is 36, which needs 6 bits, more than
			// the 5 allowed, so a Condition is expected.
			G = new FixedBin(E.multiply(F), 5 , 3);
			System.out.println("   FAIL - should have raised Condtion");
			G = ONE;
		} catch (Condition e) {
			System.out.println("   raised Condition: "+e.toString());
			G = ZERO;
		}
		// D was rebuilt from the bytes {0x21, 0x10}: 8464 / 2^10 = 8.265625. G is compared by
		// identity with ZERO, which is assigned only in the catch block.
		if (D.doubleValue() == 8.2656250 && G==ZERO)
			System.out.println("Tests Complete -- PASS");
		else
			System.out.println("Tests Complete -- FAIL");
		System.out.println("FixedBin H=new FixedBin(\"110111011101.111B\",15,3);");
		// The binary string is 3549.875, stored as 28399 at scale 3.
		FixedBin H = new FixedBin("110111011101.111B",15,3);
	    FixedBin L = H;
		System.out.println("   H.toString(2)=" + H.toString(2));
		System.out.println("   H.toString()=" + H.toString());
		System.out.println("   H.intValue()=" + H.intValue());
		System.out.println("   H.shortValue()=" + H.shortValue());
		System.out.println("   H.longValue()=" + H.longValue());
		System.out.println("   H.floatValue()=" + H.floatValue());
		System.out.println("   H.doubleValue()=" + H.doubleValue());
		System.out.println("H=FixedBin.valueOf(H.doubleValue(),15,3);");
		H = FixedBin.valueOf(H.doubleValue(),15,3);
		if (H.compareTo(L)== 0)
			System.out.println("PASS FixedBin double conversion");
		else
			System.out.println("FAIL FixedBin double conversion");
		System.out.println("   H.toString(2)=" + H.toString(2));
		System.out.println("   H.toString()=" + H.toString());
		System.out.println("   H.intValue()=" + H.intValue());
		System.out.println("   H.shortValue()=" + H.shortValue());
		System.out.println("   H.longValue(=)" + H.longValue());
		System.out.println("   H.floatValue()=" + H.floatValue());
		System.out.println("   H.doubleValue()=" + H.doubleValue());
		System.out.println("H=FixedBin.valueOf(H.toString(),15,3);");
		// toString gives "3549.875". Its last character is a decimal digit, so it parses as
		// decimal at scale 3 back to 28399.
		H = FixedBin.valueOf(H.toString(),15,3);
		if (H.compareTo(L)== 0)
			System.out.println("PASS FixedBin string conversion");
		else
			System.out.println("FAIL FixedBin string conversion");
		System.out.println("   H.toString(2)=" + H.toString(2));
		System.out.println("   H.toString()=" + H.toString());
		System.out.println("   H.intValue()=" + H.intValue());
		System.out.println("   H.shortValue()=" + H.shortValue());
		System.out.println("   H.longValue(=)" + H.longValue());
		System.out.println("   H.floatValue()=" + H.floatValue());
		System.out.println("   H.doubleValue()=" + H.doubleValue());
	}
}
