package com.welbenex.epli.runtime;

import java.nio.ByteBuffer;

/**
 * A PL/I COMPLEX FLOAT value: a real and an imaginary double. Its storage is 16 bytes, the real
 * part then the imaginary part, each an IEEE double.
 */
public class Complex extends Number implements Comparable<Complex> {

	private static final long serialVersionUID = 1L;

	private final double re;
	private final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	/** 0, the value of a COMPLEX declared without INIT. */
	public Complex() {
		this(0.0, 0.0);
	}

	public static Complex valueOf(double re, double im) {
		return new Complex(re, im);
	}

	/** A complex with no imaginary part. */
	public static Complex valueOf(double re) {
		return new Complex(re, 0.0);
	}

	/** A real value (FIXED BIN(p,q), FIXED DEC...) with no imaginary part. */
	public static Complex valueOf(Number re) {
		return new Complex(re.doubleValue(), 0.0);
	}

	/**
	 * A complex constant as PL/I writes it: 3, 2I, 3+2I, 1.5E1-4I (I or J).
	 */
	public static Complex valueOf(String text) {
		// Upper case makes i, j and e the same as I, J and E.
		String s = text.trim().toUpperCase().replace(" ", "");
		if (s.endsWith("I") || s.endsWith("J")) {
			String body = s.substring(0, s.length() - 1);
			// the sign that starts the imaginary part is the last + or - not after an E
			int split = -1;
			// Stopping before index 0 keeps a leading sign with its part: -2I has no split and
			// reads as imaginary -2, while in 1.5E1-4I the split is at the minus before 4.
			for (int i = body.length() - 1; i > 0; i--) {
				char c = body.charAt(i);
				if ((c == '+' || c == '-') && body.charAt(i - 1) != 'E') {
					split = i;
					break;
				}
			}
			if (split < 0) {
				return new Complex(0.0, imag(body));
			}
			return new Complex(Double.parseDouble(body.substring(0, split)), imag(body.substring(split)));
		}
		return new Complex(Double.parseDouble(s), 0.0);
	}

	private static double imag(String s) {
		if (s.isEmpty() || s.equals("+")) {
			return 1.0;
		}
		if (s.equals("-")) {
			return -1.0;
		}
		return Double.parseDouble(s);
	}

	/** From its 16-byte storage form. */
	public static Complex valueOf(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// ByteBuffer reads big-endian and arguments are evaluated left to right, so the first
		// eight bytes are the real part.
		return new Complex(bb.getDouble(), bb.getDouble());
	}

	public Double real() {
		return re;
	}

	public Double imag() {
		return im;
	}

	public double realValue() {
		return re;
	}

	public Complex negate() {
		return new Complex(-re, -im);
	}

	public Complex add(Complex x) {
		return new Complex(re + x.re, im + x.im);
	}

	public Complex subtract(Complex x) {
		return new Complex(re - x.re, im - x.im);
	}

	public Complex multiply(Complex x) {
		return new Complex(re * x.re - im * x.im, re * x.im + im * x.re);
	}

	public Complex divide(Complex x) {
		double d = x.re * x.re + x.im * x.im;
		if (d == 0.0) {
			Condition.RaiseCondition(Condition.CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		}
		// (a+bi)/(c+di) = ((ac+bd) + (bc-ad)i) / (c*c+d*d): (1+2i)/(3+4i) gives 0.44+0.08i.
		return new Complex((re * x.re + im * x.im) / d, (im * x.re - re * x.im) / d);
	}

	/** The 16-byte storage form. */
	public byte[] toBytes() {
		return ByteBuffer.allocate(16).putDouble(re).putDouble(im).array();
	}

	/** The real part, as PL/I converts a complex to a real value. */
	@Override
	public double doubleValue() {
		return re;
	}

	@Override
	public float floatValue() {
		return (float) re;
	}

	@Override
	public long longValue() {
		return (long) re;
	}

	@Override
	public int intValue() {
		return (int) re;
	}

	/** Complex values only compare for equality: 0 when equal, otherwise by real then imaginary part. */
	@Override
	public int compareTo(Complex o) {
		// Double.compare puts -0.0 below 0.0 and makes NaN equal to itself, which keeps equals in
		// step with hashCode.
		int c = Double.compare(re, o.re);
		return c != 0 ? c : Double.compare(im, o.im);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Complex && compareTo((Complex) o) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(re) * 31 + Double.hashCode(im);
	}

	@Override
	public String toString() {
		// A negative im, or -0.0, writes its own minus sign; any other im gets a +, so (3,-2)
		// writes 3.0-2.0I.
		return re + (im < 0 || (im == 0.0 && 1 / im < 0) ? "" : "+") + im + "I";
	}
}
