package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.welbenex.epli.runtime.Condition.CONDITION;

/** Job 1: the value types and the conversion rules between them. */
class EPLIConversionTest {

	private static CONDITION raised(Runnable r) {
		return assertThrows(Condition.class, r::run).conditiion();
	}

	@Test
	void arithmeticAndTextConvertAsPliAssigns() {
		assertEquals(42, EPLIConversion.toInteger("  42 "));
		assertEquals(-7, EPLIConversion.toInteger(-7.9));
		assertEquals((short) 1, EPLIConversion.toShort(Boolean.TRUE));
		assertEquals(new BigDecimal("12.50"), EPLIConversion.toBigDecimal("12.50"));
		assertEquals("12.50", EPLIConversion.toString(new BigDecimal("12.50")));
		assertEquals(BigInteger.valueOf(123), EPLIConversion.toBigInteger(new BigDecimal("123.99")));
		assertEquals(5L, EPLIConversion.toLong(EPLIConversion.toBitN("'0101'B")));
		assertEquals(3.0, EPLIConversion.toComplex("3-2I").doubleValue());
		assertEquals("AB   ", EPLIConversion.toFixedChar("AB", 5));
		assertEquals("ABC", EPLIConversion.toVarChar("ABC", 0));
	}

	@Test
	void conversionSizeOverflowAndZerodivideAreRaisedWhereTheRulesSay() {
		assertEquals(CONDITION.CONVERSION, raised(() -> EPLIConversion.toInteger("12x")));
		assertEquals(CONDITION.FIXEDOVERFLOW, raised(() -> EPLIConversion.toLong(new BigDecimal("1E30"))));
		assertEquals(CONDITION.ZERODIVIDE, raised(() -> EPLIConversion.CheckZeroDivide(0L)));
		// the divisors of generated FIXED DEC, FIXED BIN(p,q) and COMPLEX divisions
		assertEquals(CONDITION.ZERODIVIDE, raised(() -> EPLIConversion.CheckZeroDivide(new BigDecimal("0.00"))));
		assertEquals(CONDITION.ZERODIVIDE, raised(() -> EPLIConversion.CheckZeroDivide(Complex.valueOf(0, 0))));
		assertEquals(new BigDecimal("0.01"), EPLIConversion.CheckZeroDivide(new BigDecimal("0.01")));
		assertEquals(Complex.valueOf(0, 1), EPLIConversion.CheckZeroDivide(Complex.valueOf(0, 1)));
		assertEquals(CONDITION.OVERFLOW, raised(() -> EPLIConversion.CheckSize(Double.POSITIVE_INFINITY)));
		// SIZE starts disabled: the value is cut to the target silently
		assertEquals((byte) 44, EPLIConversion.toByte(300));
		Condition.Push(CONDITION.SIZE);
		try {
			Condition.Enable(CONDITION.SIZE);
			assertEquals(CONDITION.SIZE, raised(() -> EPLIConversion.toShort(40000)));
			assertEquals(CONDITION.SIZE, raised(() -> EPLIConversion.toByte(-129)));
			assertEquals((short) -32768, EPLIConversion.toShort(-32768));
		} finally {
			Condition.Pop(CONDITION.SIZE);
		}
		// an ON-unit that returns lets the conversion go on with 0
		OnUnit onConversion = new OnUnit(CONDITION.CONVERSION) {
			@Override
			public void handler(Condition c) {
			}
		}.onStatement(false);
		try {
			assertEquals(0, EPLIConversion.toInteger("none"));
		} finally {
			onConversion.revertStatement();
			Condition.Pop(CONDITION.CONVERSION);
			Condition.Pop(CONDITION.CONVERSION);
		}
	}

	@Test
	void precisionCutsTheScaleTowardZeroAndRaisesSizeForLostDigits() {
		assertEquals(new BigDecimal("123.45"), EPLIConversion.Precision(new BigDecimal("123.456"), 5, 2));
		assertEquals(new BigDecimal("-1.9"), EPLIConversion.Precision(new BigDecimal("-1.99"), 3, 1));
		assertEquals(new BigDecimal("234.5"), EPLIConversion.Precision(new BigDecimal("1234.5"), 4, 1));
		assertEquals(200, EPLIConversion.Precision(200, 7, 0));
		Condition.Push(CONDITION.SIZE);
		try {
			Condition.Enable(CONDITION.SIZE);
			assertEquals(CONDITION.SIZE, raised(() -> EPLIConversion.Precision(new BigDecimal("1234.5"), 4, 1)));
			assertEquals(CONDITION.SIZE, raised(() -> EPLIConversion.Precision(200, 7, 0)));
			assertEquals(-128, EPLIConversion.Precision(-128, 7, 0));
		} finally {
			Condition.Pop(CONDITION.SIZE);
		}
	}

	@Test
	void bitStringsAlignLeftAndNumbersKeepTheirLowBits() {
		BitN b = EPLIConversion.toBitN("'0101'B");
		assertEquals(4, b.length());
		assertEquals("'0101'B", b.toString());
		assertEquals("'01010000'B", EPLIConversion.toBitN("0101", 8).toString());
		assertEquals("'01'B", EPLIConversion.toBitN(b, 2).toString());
		assertEquals("'00000101'B", EPLIConversion.toBitN(5, 8).toString());
		assertEquals("'11011'B", EPLIConversion.cat(new BitN("11", 0), new BitN("011", 0)).toString());
		assertEquals("0101", EPLIConversion.toString(b));
		assertFalse(EPLIConversion.toBoolean(b));
		assertTrue(EPLIConversion.toBoolean("1000"));
		assertEquals(0, new BitN("01", 0).compareTo(new BitN("0100", 0)));
		assertTrue(new BitN("1", 0).compareTo(new BitN("0111", 0)) > 0);
		// the storage form the compiler emits: 12 bits from {0x01, 0xA0}
		assertEquals("'000000011010'B", new BitN(new byte[] { 1, (byte) 0xA0 }, 12).toString());
		assertEquals(CONDITION.CONVERSION, raised(() -> EPLIConversion.toBitN("0120")));
		// BIT to CHARACTER gives the digits; a number (FLOAT, numeric picture text) gives the bits of its integer part
		assertEquals("0101", EPLIConversion.toVarChar(b, 4));
		assertEquals(12L, EPLIConversion.toLong(BitN.valueOf("12.70")));
		assertEquals(12L, EPLIConversion.toLong(BitN.valueOf(12.7)));
		assertEquals(CONDITION.CONVERSION, raised(() -> BitN.valueOf("1A")));
	}

	@Test
	void valuesRoundTripThroughTheirStorageBytes() {
		BitN bits = new BitN("000000000001", 0);
		BitN back = EPLIConversion.fromBytes(new BitN(12), EPLIConversion.toBytes(bits));
		assertEquals(bits.toString(), back.toString());
		assertEquals(-5, EPLIConversion.fromBytes(0, EPLIConversion.toBytes(-5)));
		// READ INTO an elementary variable: the record is its storage
		assertEquals(-5, EPLIConversion.toInteger(EPLIConversion.toBytes(-5)));
		assertEquals(2.5, EPLIConversion.toDouble(EPLIConversion.toBytes(2.5)));
		// the record's 16 bits hold the 12 left-aligned: '0000000000010000'B
		assertEquals(16L, EPLIConversion.toLong(EPLIConversion.toBitN(EPLIConversion.toBytes(bits))));
		Complex c = Complex.valueOf(1.5, -2.0);
		assertEquals(c, EPLIConversion.fromBytes(Complex.valueOf(0, 0), EPLIConversion.toBytes(c)));
		// a BASED overlay reads and writes the base's storage at an offset
		assertEquals((short) 0x0102, EPLIConversion.redefine((short) 0, 0x00000102, 2));
		assertEquals(0x00070102, EPLIConversion.derefine(0x00000102, (short) 7, 0));
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, EPLIConversion.toBytes(0));
	}

	/** V is the assumed point and takes no position; '.' is an insertion character. */
	@Test
	void pictureVTakesNoPositionBesideAnInsertedPoint() {
		assertEquals(" 12.50", Picture.valueOf("ZZ9V.99", 12.5).toString());
		assertEquals("  $7.50", Picture.valueOf("$$$9V.99", 7.5).toString());
		assertEquals("012.50", Picture.valueOf("999V.99", 12.5).toString());
		assertEquals("01250", Picture.valueOf("999V99", 12.5).toString());
		// and the stored form reads back
		assertEquals(new BigDecimal("12.50"), new Picture("999V99", "01250".getBytes()).bigDecimalValue());
	}

	@Test
	void pictureSignCharactersPrintTheSignStaticDriftingOrTrailing() {
		assertEquals("-005", Picture.valueOf("S999", -5).toString());
		assertEquals("  -5", Picture.valueOf("SSS9", -5).toString());
		assertEquals("005-", Picture.valueOf("999S", -5).toString());
	}

	/** + and - are static or drifting signs, CR and DB show for negatives only, * fills, ',' is a position: a value is as wide as its picture. */
	@Test
	void pictureSignCreditFillAndInsertionCharacters() {
		assertEquals(" 005", Picture.valueOf("+999", -5).toString());
		assertEquals(" +12", Picture.valueOf("+++9", 12).toString());
		assertEquals("  12", Picture.valueOf("+++9", -12).toString());
		assertEquals("005 ", Picture.valueOf("999+", -5).toString());
		assertEquals("005-", Picture.valueOf("999-", -5).toString());
		assertEquals("  5.00  ", Picture.valueOf("ZZ9V.99CR", 5).toString());
		assertEquals("  5.00CR", Picture.valueOf("ZZ9V.99CR", -5).toString());
		assertEquals("  5.00DB", Picture.valueOf("ZZ9V.99DB", -5).toString());
		assertEquals(" 12CR", Picture.valueOf("ZZ9CR", -12.5).toString());
		assertEquals("**5.00", Picture.valueOf("**9V.99", 5).toString());
		assertEquals("123.00", Picture.valueOf("**9V.99", 123).toString());
		assertEquals("   12", Picture.valueOf("Z,ZZ9", 12).toString());
		assertEquals("$1,234.50", Picture.valueOf("$$,$$9V.99", 1234.5).toString());
	}

	/** A zero in a picture without a 9 has no digit to show: all blanks, or all '*' with a '*' fill. */
	@Test
	void pictureZeroWithoutANineIsAllFill() {
		assertEquals("   ", Picture.valueOf("ZZZ", 0).toString());
		assertEquals("***", Picture.valueOf("***", 0).toString());
		assertEquals("      ", Picture.valueOf("ZZZV.ZZ", 0).toString());
	}

	/** A record read back into its picture: CR, DB and the blank of a '+' give the sign, as '-' and S do. */
	@Test
	void pictureStorageReadBackKeepsTheSign() {
		for (String pic : new String[] { "ZZ9V.99CR", "ZZ9V.99DB", "+999", "999-", "S999" })
			assertEquals(-5, new Picture(pic, Picture.valueOf(pic, -5).toBytes()).intValue(), pic);
	}

	/** A record read back into drifting and zero-suppressed insertion pictures: the blanks their editing writes are taken. */
	@Test
	void pictureDriftingAndInsertionReadBack() {
		for (String pic : new String[] { "---9", "Z,ZZ9", "+++9", "$$$9" })
			assertEquals(12, new Picture(pic, Picture.valueOf(pic, 12).toBytes()).intValue(), pic);
	}

	/** A ',' among '*' fill reads back: the '*' that stands in its place is taken, so ****12 under **,**9 is 12; without '*' fill such a '*' is bad data. */
	@Test
	void pictureInsertionAmongStarFillReadBack() {
		for (String pic : new String[] { "**,**9", "*,**9" })
			assertEquals(12, new Picture(pic, Picture.valueOf(pic, 12).toBytes()).intValue(), pic);
		assertEquals(new BigDecimal("12.50"), new Picture("**,**9V.99", Picture.valueOf("**,**9V.99", 12.5).toBytes()).bigDecimalValue());
		assertThrows(RuntimeException.class, () -> new Picture("99,999", "12*345".getBytes()).intValue());
	}

	/** Bad data in a picture raises CONVERSION once; after its unit returns the picture holds 0, as CHARACTER to FIXED DEC gives. */
	@Test
	void pictureBadDataHoldsZeroAfterItsConversionUnit() {
		int[] conv = { 0 };
		OnUnit onConversion = new OnUnit(CONDITION.CONVERSION) {
			@Override
			public void handler(Condition c) {
				conv[0]++;
			}
		}.onStatement(false);
		try {
			assertEquals("0", new Picture("---9", " 1X2".getBytes()).toRawString());
			assertEquals(1, conv[0]);
			assertEquals("   0", new Picture("---9", "0").valueOf("A.B").toString());
			assertEquals("0", new Picture("99T", "12X".getBytes()).toRawString(), "an overpunch position");
		} finally {
			onConversion.revertStatement();
		}
	}

	/** A value assigned to a picture is cut to the picture's scale, as any assignment is, not rounded. */
	@Test
	void aValueAssignedToAPictureIsCutNotRounded() {
		assertEquals("  2.5", new Picture("ZZ9V.9", "0.0").valueOf("2.57").toString());
		assertEquals("    ", new Picture("ZZZZ", new BigDecimal("0.40")).toString());
		assertEquals(new BigDecimal("13"), Picture.valueOf("9999", 13.5).bigDecimalValue());
	}

	@Test
	void complexArithmeticRaisesZerodivide() {
		Complex z = Complex.valueOf("3+2I");
		assertEquals(Complex.valueOf(5, 12), z.multiply(z));
		assertEquals(Complex.valueOf(3, 2), z.multiply(z).divide(z));
		assertEquals(CONDITION.ZERODIVIDE, raised(() -> z.divide(Complex.valueOf(0, 0))));
	}

	/** Decimal text with a point converts to FIXED BIN at its value, cut to the binary places its fraction gets. */
	@Test
	void decimalTextWithAPointConvertsToFixedBinAtItsValue() {
		assertEquals("123456.750", FixedBin.valueOf("123456.789").toString());
		assertEquals("-123456.750", FixedBin.valueOf("-123456.789").toString());
		assertEquals("123456.5", new FixedBin("123456.5").toString());
	}

	/** A picture with an exponent (E) reads the exponent's digits and scales the value by that power of ten. */
	@Test
	void pictureExponentScalesTheValue() {
		assertEquals(0, new BigDecimal("125").compareTo(
				assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new Picture("9V99E99", "1.25E02").bigDecimalValue())));
	}
}
