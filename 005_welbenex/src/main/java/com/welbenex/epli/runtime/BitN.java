package com.welbenex.epli.runtime;

import java.util.BitSet;

/**
 * A PL/I BIT(n) string. Bit 0 is the rightmost bit of the string (as toVarChar writes it), so
 * '0101'B holds bits 0 and 2 and reads as the number 5. length() and size() give the declared
 * length n, or the highest set bit plus one if that is greater.
 */
public class BitN extends BitSet implements Comparable<BitN> {

	private static final long serialVersionUID = 1L;

	/** The declared number of bits. */
	private int nbits;

	/**
	 * A string of nbits bits, all off.
	 */
	public BitN(int nbits) {
		super(nbits);
		this.nbits = nbits;
	}

	/**
	 * A string of nbits bits from their storage form: the leftmost bit of the string is the top
	 * bit of bytes[0]. With nbits 0 every bit of the bytes is taken.
	 */
	public BitN(byte[] bytes, int nbits) {
		this(nbits == 0 ? bytes.length * 8 : nbits);
		for (int p = 0; p < this.nbits && p / 8 < bytes.length; p++) {
			if (((bytes[p / 8] >> (7 - p % 8)) & 1) != 0) {
				set(this.nbits - 1 - p);
			}
		}
	}

	/**
	 * A string from its text, '0101'B or 0101. With nbits 0 the length is that of the text;
	 * otherwise the text is cut or padded with zeros on the right to nbits.
	 */
	public BitN(String bits, int nbits) {
		this(nbits == 0 ? digits(bits).length() : nbits);
		String s = digits(bits);
		for (int p = 0; p < this.nbits && p < s.length(); p++) {
			if (s.charAt(p) == '1') {
				set(this.nbits - 1 - p);
			} else if (s.charAt(p) != '0') {
				throw new NumberFormatException("not a bit string: " + bits);
			}
		}
	}

	private static String digits(String bits) {
		String s = bits.trim();
		if (s.length() > 1 && (s.endsWith("B") || s.endsWith("b")) && s.charAt(s.length() - 2) == '\'') {
			s = s.substring(0, s.length() - 1);
		}
		if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
			s = s.substring(1, s.length() - 1);
		}
		return s;
	}

	/** A string of bytes.length * 8 bits from their storage form, as toByteArray writes it. */
	public static BitN valueOf(byte[] bytes) {
		return new BitN(bytes, bytes.length * 8);
	}

	/** A string of longs.length * 64 bits, bit 0 being the low bit of longs[0]. */
	public static BitN valueOf(long[] longs) {
		BitN ret = new BitN(longs.length * 64);
		ret.or(BitSet.valueOf(longs));
		return ret;
	}

	/** The bits of an arithmetic value given as text (a numeric picture), as EPLIConversion.toBitN makes them. */
	public static BitN valueOf(String number) {
		return EPLIConversion.toBitN(EPLIConversion.toBigDecimal(number));
	}

	/** A copy of a bit string (a dummy argument). */
	public static BitN valueOf(BitN bits) {
		return EPLIConversion.toBitN(bits);
	}

	/** The bits of the integer part of a FLOAT value. */
	public static BitN valueOf(double number) {
		return EPLIConversion.toBitN(number);
	}

	@Override
	public int length() {
		return Math.max(nbits, super.length());
	}

	@Override
	public int size() {
		return length();
	}

	/** The storage of the string: (length() + 7) / 8 bytes, the leftmost bit the top bit of the first byte. */
	@Override
	public byte[] toByteArray() {
		byte[] ret = new byte[(length() + 7) / 8];
		for (int i = nextSetBit(0); i >= 0; i = nextSetBit(i + 1)) {
			ret[(length() - 1 - i) / 8] |= (byte) (0x80 >> ((length() - 1 - i) % 8));
		}
		return ret;
	}

	/** The string as (length() + 63) / 64 longs, bit 0 the low bit of the first long. */
	@Override
	public long[] toLongArray() {
		return java.util.Arrays.copyOf(super.toLongArray(), (length() + 63) / 64);
	}

	/**
	 * PL/I comparison of bit strings: left to right, the shorter one padded with zeros on the
	 * right.
	 */
	@Override
	public int compareTo(BitN other) {
		int l1 = length();
		int l2 = other.length();
		for (int p = 0; p < Math.max(l1, l2); p++) {
			boolean b1 = p < l1 && get(l1 - 1 - p);
			boolean b2 = p < l2 && other.get(l2 - 1 - p);
			if (b1 != b2) {
				return b1 ? 1 : -1;
			}
		}
		return 0;
	}

	/** The bit string as PL/I writes it, e.g. '0101'B. */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder("'");
		for (int i = length() - 1; i >= 0; i--) {
			ret.append(get(i) ? '1' : '0');
		}
		return ret.append("'B").toString();
	}
}
