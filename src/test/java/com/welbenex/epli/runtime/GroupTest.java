/*
 * Checks Group subclasses whose fields carry storage annotations. The tests cover converting to
 * and from bytes, comparison, copying by name and by field, packed decimal layout, Union overlays,
 * and FixedBin set from bytes.
 */
package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Job 1: structures as the generator declares them (extends Group, fields annotated). */
class GroupTest {

	/**
	 * The storage is 4 bytes for CHAR(4), 4 for the Integer and 2 for the Short, which gives the
	 * 10 bytes asserted below.
	 */
	static class Rec extends Group {
		@CHAR(4) String name = "    ";
		Integer count = 0;
		Short code = 0;
	}

	static class Other extends Group {
		@CHAR(6) String name = "      ";
		Long count = 0L;
		Short other = 0;
	}

	static class Amount extends Group {
		@DECIMAL(precision = 3, scale = 0) BigDecimal amt = BigDecimal.ZERO;
	}

	static class Price extends Group {
		@DECIMAL(precision = 5, scale = 2) BigDecimal amt = BigDecimal.ZERO;
	}

	@Test
	void structuresGoToAndFromStorageAndAssignByName() {
		Rec r = new Rec();
		r.name = "AB  ";
		r.count = 258;
		r.code = -1;
		byte[] bytes = r.toBytes();
		assertEquals(10, bytes.length);
		// The count 258 is 0x00000102, stored most significant byte first at offsets 4 to 7, so
		// offsets 6 and 7 hold 1 and 2.
		assertEquals(1, bytes[6]);
		assertEquals(2, bytes[7]);
		Rec back = new Rec();
		back.fromBytes(bytes);
		assertEquals("AB  ", back.name);
		assertEquals(258, back.count);
		assertEquals((short) -1, back.code);
		assertEquals(0, back.compareTo(r));
		back.count = 259;
		assertTrue(back.compareTo(r) != 0);

		Other o = new Other();
		o.assignByName(back);
		assertEquals(259L, o.count);
		assertEquals((short) -1, o.other);
	}

	@Test
	void groupsWithTheSameFieldNullCompareEqual() {
		Rec a = new Rec();
		Rec b = new Rec();
		a.name = b.name = null;
		assertEquals(0, a.compareTo(b));
		assertTrue(a.equals(a));
	}

	@Test
	void aPackedFieldKeepsItsLowDigitsWhenTheValueIsTooLong() {
		Amount a = new Amount();
		a.amt = new BigDecimal(12345);
		// Only 3 digits fit, so 12345 keeps 345. Its nibbles 3, 4 and 5 are followed by the sign
		// nibble C.
		assertArrayEquals(new byte[] { 0x34, 0x5C }, a.toBytes());
	}

	@Test
	void aUnionBufferIsWrittenThroughItsOverlaysAndReadFromBytes() {
		Union<String> rec = new Union<String>("          ");
		// The overlay starts at offset 2 and is 3 long, so setting "ABCD" writes only "ABC" into
		// positions 2 to 4 of the buffer.
		Union<String> code = new Union<String>(rec, 2, 3);
		code.set("ABCD");
		assertEquals("  ABC     ", rec.get());
		rec.fromBytes("0123456789".getBytes());
		assertEquals("0123456789", rec.get());
	}

	@Test
	void aPackedFieldWithAScaleKeepsItsFraction() {
		Price p = new Price();
		p.amt = new BigDecimal("123.45");
		// At scale 2, the value 123.45 is stored as the digits 12345 followed by the sign C, which
		// takes 3 bytes.
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x5C }, p.toBytes());
	}

	@Test
	void assigningFromTooFewBytesRaisesTheCondition() {
		Rec r = new Rec();
		// "ABCDEF" is 6 bytes, fewer than the 10 that Rec needs.
		assertThrows(Condition.class, () -> r.assign("ABCDEF"));
	}

	@Test
	void assigningGroupsWithANullFieldCopiesTheRest() {
		Rec from = new Rec();
		from.count = 7;
		Rec to = new Rec();
		to.name = null;
		// Copying by field replaces the null name with the source's blanks. In the by-name copy
		// below, a null source name is copied as null.
		to.assignByField(from);
		assertEquals("    ", to.name);
		assertEquals(7, to.count);
		from.count = 8;
		from.name = null;
		to.assignByName(from);
		assertEquals(null, to.name);
		assertEquals(8, to.count);
	}

	@Test
	void aGroupMadeFromAValueHasTheLengthOfItsBytes() {
		assertEquals(3, Group.valueOf("ABC").length());
	}

	@Test
	void aFixedBinIsSetFromBytes() {
		FixedBin f = FixedBin.valueOf(5);
		f.fromBytes(new byte[] { 1, 2 });
		// The bytes {1, 2} read as 0x0102, which is 258.
		assertEquals(258, f.longValue());
	}

	@Test
	void aScaledFixedBinKeepsItsScaleWhenSetFromBytes() {
		// With 3 binary places, 20 stands for 20 / 8 = 2.5. Setting from the bytes of 28 gives 28
		// / 8 = 3.5.
		FixedBin f = new FixedBin(java.math.BigInteger.valueOf(20), 15, 3);
		f.fromBytes(new FixedBin(java.math.BigInteger.valueOf(28), 15, 3).toBytes());
		assertEquals(3.5, f.doubleValue());
	}
}
