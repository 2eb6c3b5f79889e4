package com.welbenex.epli.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;

import com.welbenex.epli.runtime.Condition.CONDITION;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;

/**
 * Conversions between the PL/I value types of the runtime: Byte, Short, Integer, Long (FIXED BIN
 * 7/15/31/63), BigInteger, FixedBin, BigDecimal (FIXED DEC), Float, Double, Picture, String,
 * Boolean (BIT(1)), BitN, Complex, and their storage bytes.
 * <ul>
 * <li>Text that is not a number, or not a bit string, raises CONVERSION with the text as ONSOURCE
 * and its first character that is no part of a number as ONCHAR; the result is then 0, or, where a
 * unit set ONSOURCE to other text or ONCHAR to another character, a number is read from that.
 * <li>A value that does not fit FIXED BIN(63) raises FIXEDOVERFLOW; one that does not fit a
 * shorter FIXED BIN raises SIZE (disabled unless enabled); the value is then cut to the target.
 * <li>Arithmetic to integer truncates toward zero. A bit string converts to and from numbers as
 * an unsigned binary integer (bit 0 the lowest); bit strings and text assign left to right,
 * padded with zeros or cut on the right.
 * </ul>
 */
public class EPLIConversion {

	private static final BigDecimal LONGMIN = BigDecimal.valueOf(Long.MIN_VALUE);
	private static final BigDecimal LONGMAX = BigDecimal.valueOf(Long.MAX_VALUE);

	/**
	 * Any value as a decimal number. CONVERSION for text that is not a number and for types
	 * that have no arithmetic value.
	 */
	private static BigDecimal decimal(Object x) {
		if (x == null) {
			return BigDecimal.ZERO;
		} else if (x instanceof BigDecimal) {
			return (BigDecimal) x;
		} else if (x instanceof BigInteger) {
			return new BigDecimal((BigInteger) x);
		} else if (x instanceof Long || x instanceof Integer || x instanceof Short || x instanceof Byte) {
			return BigDecimal.valueOf(((Number) x).longValue());
		} else if (x instanceof Double || x instanceof Float || x instanceof Complex) {
			double d = CheckSize(((Number) x).doubleValue());
			return Double.isNaN(d) || Double.isInfinite(d) ? BigDecimal.ZERO : new BigDecimal(d);
		} else if (x instanceof FixedBin) {
			FixedBin f = (FixedBin) x;
			return f.scale() == 0 ? new BigDecimal(f.bigIntegerValue()) : new BigDecimal(f.doubleValue());
		} else if (x instanceof Picture) {
			Picture p = (Picture) x;
			return p.isString() ? decimal(p.toString()) : p.bigDecimalValue();
		} else if (x instanceof Boolean) {
			return ((Boolean) x) ? BigDecimal.ONE : BigDecimal.ZERO;
		} else if (x instanceof BitN) {
			return new BigDecimal(new BigInteger(1, bigEndian((BitN) x)));
		} else if (x instanceof String) {
			String s = ((String) x).trim();
			if (s.isEmpty()) {
				return BigDecimal.ZERO;
			}
			try {
				return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
			} catch (NumberFormatException e) {
				String t = (String) x;
				// the character in error: past leading blanks, one sign, digits and one point
				int at = 0;
				while (at < t.length() - 1 && t.charAt(at) == ' ')
					at++;
				if (at < t.length() - 1 && "+-".indexOf(t.charAt(at)) >= 0)
					at++;
				boolean point = false;
				while (at < t.length() - 1 && ("0123456789".indexOf(t.charAt(at)) >= 0 || t.charAt(at) == '.' && !point)) {
					point |= t.charAt(at) == '.';
					at++;
				}
				Builtin.ONSOURCE(t);
				Builtin.ONCHAR(t.substring(at, at + 1));
				Condition.RetrySource = null;
				Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.NUMBERFORMAT, (String) null, "arithmetic", x, "");
				// a unit that set ONSOURCE to other text, or ONCHAR to another character in its place,
				// has the conversion retried with it
				String retry = Condition.RetrySource;
				if (t.equals(retry))
					retry = t.substring(0, at) + Builtin.ONCHAR() + t.substring(at + 1);
				return retry != null && !retry.equals(x) ? decimal(retry) : BigDecimal.ZERO;
			}
		}
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (String) null, x.getClass().getName());
		return BigDecimal.ZERO;
	}

	/** The bits of a bit string as an unsigned big-endian number. */
	private static byte[] bigEndian(BitN bits) {
		byte[] little = java.util.BitSet.valueOf(bits.toLongArray()).toByteArray();
		byte[] big = new byte[little.length];
		for (int i = 0; i < little.length; i++) {
			big[i] = little[little.length - 1 - i];
		}
		return big;
	}

	/** A value that must fit FIXED BIN(63); FIXEDOVERFLOW when it does not. */
	private static long fixed(Object x) {
		if (x instanceof Long || x instanceof Integer || x instanceof Short || x instanceof Byte) {
			return ((Number) x).longValue();
		}
		BigDecimal d = decimal(x);
		if (d.compareTo(LONGMIN) < 0 || d.compareTo(LONGMAX) > 0) {
			Condition.RaiseCondition(CONDITION.FIXEDOVERFLOW, MessagesAndCodes.VALUETOOLARGE, (String) null, "Long");
		}
		return d.toBigInteger().longValue();
	}

	/** A FIXED BIN value cut to bits binary digits and sign; SIZE when that changes it. */
	private static long size(long v, int bits, String type) {
		long max = (1L << (bits - 1)) - 1;
		if (v > max) {
			Condition.RaiseCondition(CONDITION.SIZE, MessagesAndCodes.VALUETOOLARGE, (String) null, type);
		} else if (v < -max - 1) {
			Condition.RaiseCondition(CONDITION.SIZE, MessagesAndCodes.VALUETOOSMALL, (String) null, type);
		}
		return v;
	}

	public static Long toLong(Object x) {
		return fixed(x);
	}

	public static Integer toInteger(Object x) {
		return (int) size(fixed(x), 32, "Integer");
	}

	public static Short toShort(Object x) {
		return (short) size(fixed(x), 16, "Short");
	}

	public static short toshort(Integer x) {
		return toShort(x);
	}

	public static Byte toByte(Object x) {
		return (byte) size(fixed(x), 8, "Byte");
	}

	public static BigInteger toBigInteger(Object x) {
		return x instanceof BigInteger ? (BigInteger) x : decimal(x).toBigInteger();
	}

	public static BigDecimal toBigDecimal(Object x) {
		return decimal(x);
	}

	public static Double toDouble(Object x) {
		if (x instanceof Double || x instanceof Float) {
			return ((Number) x).doubleValue();
		}
		return CheckSize(decimal(x).doubleValue());
	}

	public static Float toFloat(Object x) {
		double d = x instanceof Double || x instanceof Float ? ((Number) x).doubleValue() : decimal(x).doubleValue();
		return (float) CheckSize((float) d);
	}

	public static FixedBin toFixedBin(Object x) {
		if (x instanceof FixedBin || x instanceof BigDecimal || x instanceof BigInteger || x instanceof Long
				|| x instanceof Integer || x instanceof Short || x instanceof Byte || x instanceof Double
				|| x instanceof Float) {
			return FixedBin.valueOf(x);
		}
		return FixedBin.valueOf(decimal(x));
	}

	public static Picture toPicture(Object x) {
		if (x instanceof Picture) {
			return (Picture) x;
		}
		return new Picture(x instanceof String ? x : decimal(x));
	}

	public static Picture toPicture(Object x, String pic) {
		if (x instanceof Picture) {
			return new Picture(pic, ((Picture) x).getObject());
		}
		return new Picture(pic, x instanceof String ? x : decimal(x));
	}

	public static Complex toComplex(Object x) {
		if (x instanceof Complex) {
			return (Complex) x;
		} else if (x instanceof String) {
			try {
				return Complex.valueOf((String) x);
			} catch (NumberFormatException e) {
				Builtin.ONSOURCE((String) x);
				Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.NUMBERFORMAT, (String) null, "Complex", x, "");
				return Complex.valueOf(0.0, 0.0);
			}
		}
		return Complex.valueOf(toDouble(x), 0.0);
	}

	/**
	 * The text of a value: numbers as Java writes them (decimals without exponent), bit strings
	 * as their 0 and 1 digits, bytes in the default charset.
	 */
	public static String toString(Object x) {
		if (x == null) {
			return "";
		} else if (x instanceof String) {
			return (String) x;
		} else if (x instanceof BigDecimal) {
			return ((BigDecimal) x).toPlainString();
		} else if (x instanceof Boolean) {
			return ((Boolean) x) ? "1" : "0";
		} else if (x instanceof BitN) {
			String s = x.toString();
			return s.substring(1, s.length() - 2);
		} else if (x instanceof byte[]) {
			return new String((byte[]) x);
		}
		return x.toString();
	}

	/**
	 * The text of a value as CHARACTER(n), or for n &lt; 0 as CHARACTER(-n) VARYING: the form
	 * the generated assignments to host variables (:x = value;) take.
	 */
	public static String toString(Object x, int n) {
		return n < 0 ? toVarChar(toString(x), -n) : toFixedChar(toString(x), n);
	}

	/** A FIXED BIN(15) function code (EIBFN) as its two bytes of text. */
	public static String toString2(int code) {
		return new String(new char[] { (char) ((code >> 8) & 0xff), (char) (code & 0xff) });
	}

	/**
	 * BIT(1): the leftmost bit of a bit string or of bit text; for numbers, not zero.
	 */
	public static Boolean toBoolean(Object x) {
		if (x instanceof Boolean) {
			return (Boolean) x;
		} else if (x instanceof BitN) {
			BitN b = (BitN) x;
			return b.length() > 0 && b.get(b.length() - 1);
		} else if (x instanceof String) {
			BitN b = toBitN(x);
			return b.length() > 0 && b.get(b.length() - 1);
		}
		return decimal(x).signum() != 0;
	}

	/** BIT(1) from text read by GET LIST, such as '1'B. */
	public static Boolean toBit1(String x) {
		return toBoolean(x);
	}

	/**
	 * A bit string of its own length: text of 0 and 1 digits (optionally '...'B), a copy of a
	 * bit string, BIT(1) for a Boolean, and for numbers their unsigned binary value in as many
	 * bits as the type holds (8, 16, 32 or 64, else the bits needed).
	 */
	public static BitN toBitN(Object x) {
		if (x instanceof BitN) {
			return (BitN) ((BitN) x).clone();
		} else if (x instanceof Boolean) {
			BitN b = new BitN(1);
			b.set(0, (Boolean) x);
			return b;
		} else if (x instanceof String) {
			try {
				return new BitN((String) x, 0);
			} catch (NumberFormatException e) {
				Builtin.ONSOURCE((String) x);
				Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.BITFORMAT, (String) null, x);
				return new BitN(0);
			}
		}
		int bits = x instanceof Byte ? 8 : x instanceof Short ? 16 : x instanceof Integer ? 32 : 64;
		BigInteger v = decimal(x).toBigInteger().abs();
		BitN b = new BitN(Math.max(bits, v.bitLength()));
		for (int i = 0; i < v.bitLength(); i++) {
			if (v.testBit(i)) {
				b.set(i);
			}
		}
		return b;
	}

	/**
	 * A bit string of n bits (n = 0: its own length). Bit strings and text are cut or padded with
	 * zeros on the right; numbers keep their low n bits.
	 */
	public static BitN toBitN(Object x, int n) {
		BitN from = toBitN(x);
		if (n == 0) {
			return from;
		}
		BitN ret = new BitN(n);
		int l = from.length();
		boolean number = !(x instanceof BitN || x instanceof String || x instanceof Boolean);
		for (int i = from.nextSetBit(0); i >= 0; i = from.nextSetBit(i + 1)) {
			int to = number ? i : i - l + n;
			if (to >= 0 && to < n) {
				ret.set(to);
			}
		}
		return ret;
	}

	/** The concatenation a || b of two bit strings. */
	public static BitN cat(BitN a, BitN b) {
		int lb = b.length();
		BitN ret = new BitN(a.length() + lb);
		for (int i = b.nextSetBit(0); i >= 0; i = b.nextSetBit(i + 1)) {
			ret.set(i);
		}
		for (int i = a.nextSetBit(0); i >= 0; i = a.nextSetBit(i + 1)) {
			ret.set(i + lb);
		}
		return ret;
	}

	/** CHARACTER(n): cut to n characters or padded with blanks. STRINGSIZE when characters are cut. */
	public static String toFixedChar(String s, int n) {
		if (s.length() > n) {
			Condition.RaiseCondition(CONDITION.STRINGSIZE, MessagesAndCodes.STRINGRANGE, (String) null, s);
			return s.substring(0, n);
		}
		StringBuilder ret = new StringBuilder(n).append(s);
		while (ret.length() < n) {
			ret.append(' ');
		}
		return ret.toString();
	}

	/** CHARACTER(n) VARYING: cut to at most n characters (n = 0: no limit). STRINGSIZE when cut. */
	public static String toVarChar(String s, int n) {
		if (n > 0 && s.length() > n) {
			Condition.RaiseCondition(CONDITION.STRINGSIZE, MessagesAndCodes.STRINGRANGE, (String) null, s);
			return s.substring(0, n);
		}
		return s;
	}

	/** A BIT(n) string as CHARACTER: one '0' or '1' per bit, left to right (n = 0: no limit). */
	public static String toVarChar(BitN b, int n) {
		return toVarChar(toString(b), n);
	}

	/** A BIT VARYING string as CHARACTER: one '0' or '1' per bit. */
	public static String toVarChar(BitN b) {
		return toString(b);
	}

	/** A CHARACTER(n) VARYING value as PUT DATA writes it between quotes: quotes doubled. */
	public static String toVarData(String s, int n) {
		return toVarChar(s, n).replace("'", "''");
	}

	public static byte byteValue(String s) {
		return toByte(s);
	}

	public static short shortValue(String s) {
		return toShort(s);
	}

	public static int intValue(String s) {
		return toInteger(s);
	}

	public static long longValue(String s) {
		return toLong(s);
	}

	public static float floatValue(String s) {
		return toFloat(s);
	}

	public static double doubleValue(String s) {
		return toDouble(s);
	}

	/**
	 * A FLOAT result checked: OVERFLOW for an infinite value, INVALIDOP for not-a-number.
	 */
	public static double CheckSize(double d) {
		if (Double.isNaN(d)) {
			Condition.RaiseCondition(CONDITION.INVALIDOP, MessagesAndCodes.NAN);
		} else if (d == Double.POSITIVE_INFINITY) {
			Condition.RaiseCondition(CONDITION.OVERFLOW, MessagesAndCodes.POSITIVEINFINITY);
		} else if (d == Double.NEGATIVE_INFINITY) {
			Condition.RaiseCondition(CONDITION.OVERFLOW, MessagesAndCodes.NEGATIVEINFINITY);
		}
		return d;
	}

	/** A divisor checked: ZERODIVIDE when it is zero; 1 once its unit returns normally, so the division (its result undefined) is made. */
	public static long CheckZeroDivide(long d) {
		if (d == 0) {
			Condition.RaiseCondition(CONDITION.ZERODIVIDE, MessagesAndCodes.DIVIDEBYZERO);
			return 1;
		}
		return d;
	}

	public static int CheckZeroDivide(int d) {
		return (int) CheckZeroDivide((long) d);
	}

	public static double CheckZeroDivide(double d) {
		if (d == 0.0) {
			Condition.RaiseCondition(CONDITION.ZERODIVIDE, MessagesAndCodes.DIVIDEBYZERO);
		}
		return d;
	}

	/**
	 * A FIXED DEC, FIXED BIN, picture or complex divisor checked: ZERODIVIDE when it is zero; once its unit returns
	 * normally, 1 of the divisor's type (a floating or complex one stays, as in the double form).
	 */
	public static <T extends Number> T CheckZeroDivide(T d) {
		if (d instanceof Complex ? ((Complex) d).doubleValue() == 0.0 && ((Complex) d).imag() == 0.0 : decimal(d).signum() == 0) {
			Condition.RaiseCondition(CONDITION.ZERODIVIDE, MessagesAndCodes.DIVIDEBYZERO);
			if (d instanceof BigDecimal) return (T) BigDecimal.ONE;
			if (d instanceof FixedBin) return (T) FixedBin.valueOf(1);
			if (d instanceof Picture) return (T) toPicture(1, ((Picture) d).getPicture());
			if (d instanceof BigInteger) return (T) BigInteger.ONE;
			if (d instanceof Long) return (T) toLong(1);
			if (d instanceof Integer) return (T) toInteger(1);
			if (d instanceof Short) return (T) toShort(1);
			if (d instanceof Byte) return (T) toByte(1);
		}
		return d;
	}

	/**
	 * A value at precision p and scale q. FIXED DEC (BigDecimal): digits after q are cut (toward
	 * zero); FIXED BIN(p,q) (FixedBin) is rebuilt at p and q; binary integers must fit p bits and a
	 * sign. SIZE is raised when the integer part does not fit; the value is then cut to its low
	 * digits (BigDecimal) or kept. Floating values are returned as they are.
	 */
	public static Object Precision(Object x, int p, int q) {
		if (x instanceof FixedBin) {
			return new FixedBin((FixedBin) x, p, q);
		} else if (x instanceof BigDecimal) {
			BigDecimal d = ((BigDecimal) x).setScale(q, java.math.RoundingMode.DOWN);
			BigDecimal limit = BigDecimal.TEN.pow(Math.max(p - q, 0));
			if (d.abs().compareTo(limit) >= 0) {
				Condition.RaiseCondition(CONDITION.SIZE, MessagesAndCodes.VALUETOOLARGE, (String) null, "FIXED DEC(" + p + "," + q + ")");
				d = d.remainder(limit);
			}
			return d;
		} else if (x instanceof BigInteger) {
			if (((BigInteger) x).bitLength() > p) {
				Condition.RaiseCondition(CONDITION.SIZE, MessagesAndCodes.VALUETOOLARGE, (String) null, "FIXED BIN(" + p + ")");
			}
			return x;
		} else if (x instanceof Long || x instanceof Integer || x instanceof Short || x instanceof Byte) {
			size(((Number) x).longValue(), Math.min(p + 1, 64), "FIXED BIN(" + p + ")");
			return x;
		}
		return x;
	}

	/** The storage bytes of a value. */
	public static byte[] toBytes(Object x) {
		if (x == null) {
			return new byte[0];
		} else if (x instanceof byte[]) {
			return (byte[]) x;
		} else if (x instanceof BitN) {
			return ((BitN) x).toByteArray();
		} else if (x instanceof Union) {
			return ((Union<?>) x).toBytes();
		}
		ByteBuilder bb = new ByteBuilder();
		bb.append(x);
		return bb.toBytes();
	}

	/**
	 * A value of the model's type made from storage bytes. Structures, arrays, areas, pointers,
	 * unions and FIXED BIN(p,q) values are set in place and returned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromBytes(T model, byte[] bytes) {
		ByteBuilder bb = new ByteBuilder(bytes);
		Object ret;
		if (model instanceof Group) {
			((Group) model).fromBytes(bytes);
			ret = model;
		} else if (model instanceof Array) {
			((Array<?>) model).fromBytes(bytes);
			ret = model;
		} else if (model instanceof Area) {
			((Area) model).fromBytes(bytes);
			ret = model;
		} else if (model instanceof Pointer) {
			ret = ((Pointer<?>) model).fromBytes(bytes);
		} else if (model instanceof Union) {
			ret = ((Union<?>) model).fromBytes(bytes);
		} else if (model instanceof FixedBin) {
			((FixedBin) model).fromBytes(bytes);
			ret = model;
		} else if (model instanceof Long) {
			ret = bb.nextLong();
		} else if (model instanceof Integer) {
			ret = bb.nextInteger();
		} else if (model instanceof Short) {
			ret = bb.nextShort();
		} else if (model instanceof Byte) {
			ret = bb.nextByte();
		} else if (model instanceof Double) {
			ret = bb.nextDouble();
		} else if (model instanceof Float) {
			ret = bb.nextFloat();
		} else if (model instanceof Boolean) {
			ret = bb.nextBoolean();
		} else if (model instanceof String) {
			ret = bb.nextString(bytes.length);
		} else if (model instanceof BigInteger) {
			ret = bb.nextBigInteger(bytes.length);
		} else if (model instanceof BigDecimal) {
			ret = bb.nextBigDecimal().setScale(((BigDecimal) model).scale(), java.math.RoundingMode.DOWN);
		} else if (model instanceof Picture) {
			ret = bb.nextPicture(((Picture) model).getPicture());
		} else if (model instanceof Complex) {
			ret = Complex.valueOf(bytes);
		} else if (model instanceof BitN) {
			ret = new BitN(bytes, ((BitN) model).length());
		} else if (model instanceof byte[]) {
			ret = bytes;
		} else {
			Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (String) null,
					model == null ? "null" : model.getClass().getName());
			ret = model;
		}
		return (T) ret;
	}

	/*
	 * A record read INTO an elementary variable (READ FILE(f) INTO(x)): the record is the
	 * variable's storage, read as fromBytes reads it.
	 */
	public static Integer toInteger(byte[] record) {
		return fromBytes(0, record);
	}

	public static Short toShort(byte[] record) {
		return fromBytes((short) 0, record);
	}

	public static Long toLong(byte[] record) {
		return fromBytes(0L, record);
	}

	public static Double toDouble(byte[] record) {
		return fromBytes(0.0, record);
	}

	public static Float toFloat(byte[] record) {
		return fromBytes(0.0f, record);
	}

	public static Boolean toBoolean(byte[] record) {
		return fromBytes(Boolean.FALSE, record);
	}

	public static BitN toBitN(byte[] record) {
		return BitN.valueOf(record);
	}

	public static FixedBin toFixedBin(byte[] record) {
		return FixedBin.valueOf(record);
	}

	public static Complex toComplex(byte[] record) {
		return Complex.valueOf(record);
	}

	/** A value of the model's type from the next bytes of a buffer (as many as the model holds). */
	public static <T> T fromBytes(T model, ByteBuilder buffer) {
		return fromBytes(model, buffer.nextBytes(EPLITYPES.sizeof(model)));
	}

	/**
	 * The storage of from, at offset, seen as a value of the model's type (a BASED overlay).
	 * Storage that ends before the model does reads as zeros.
	 */
	public static <T> T redefine(T model, Object from, int offset) {
		byte[] base = toBytes(from);
		byte[] bytes = new byte[EPLITYPES.sizeof(model)];
		if (offset < base.length) {
			System.arraycopy(base, offset, bytes, 0, Math.min(bytes.length, base.length - offset));
		}
		return fromBytes(model, bytes);
	}

	/**
	 * The base value with the storage of source written into it at offset (assignment through a
	 * BASED overlay); storage past the end of the base is dropped.
	 */
	public static <T> Object derefine(Object base, T source, int offset) {
		byte[] bytes = toBytes(base).clone();
		byte[] src = toBytes(source);
		if (offset < bytes.length) {
			System.arraycopy(src, 0, bytes, offset, Math.min(src.length, bytes.length - offset));
		}
		return fromBytes(base, bytes);
	}
}
