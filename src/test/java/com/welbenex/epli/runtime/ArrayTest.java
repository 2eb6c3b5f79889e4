package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Arrays as the generator declares them: bounds, subscript checks, initial values and storage. */
class ArrayTest {

	@Test
	void elementsAreAddressedRowMajorWithinTheirBounds() {
		Array<Integer> a = new Array<Integer>(new int[] { 0, -1 }, new int[] { 2, 1 }, ArrayTest.class, this, 7, "A");
		assertEquals(7, a.get(2, 1));
		a.set(5, 1, -1);
		a.set(6, 1, 0);
		assertEquals(5, a.get(1, -1));
		assertEquals(6, a.get(1, 0));
		assertEquals(-1, a.getLBound(2));
		assertEquals(2, a.getHBound(1));
		assertEquals(36, a.getSize());
		Array<Integer> copy = new Array<Integer>(a);
		copy.set(9, 1, -1);
		assertEquals(5, a.get(1, -1));
	}

	@Test
	void subscriptsOutOfRangeRaiseSubscriptrange() {
		Array<Integer> a = new Array<Integer>(3, ArrayTest.class, this, 0, "A");
		Condition c = assertThrows(Condition.class, () -> a.get(4));
		assertEquals(Condition.CONDITION.SUBSCRIPTRANGE, c.conditiion());
		assertTrue(c.getCodeAndMessage().contains("value '4' is not between '1'and '3'"), c.getCodeAndMessage());
		assertEquals(Condition.CONDITION.SUBSCRIPTRANGE,
				assertThrows(Condition.class, () -> a.set(1, 1, 1)).conditiion());
		assertEquals(Condition.CONDITION.ERROR, assertThrows(Condition.class, () -> a.getHBound(2)).conditiion());
		assertEquals(Condition.CONDITION.ERROR,
				assertThrows(Condition.class, () -> new Array<Integer>(3, 1, ArrayTest.class, this, 0, "B")).conditiion());
	}

	@Test
	void storageRoundTripsAndFillGivesEachElementItsOwnValue() {
		Array<Short> a = new Array<Short>(1, 3, ArrayTest.class, this, (short) 0, "S");
		assertTrue(a.fill((short) 1));
		assertTrue(a.fill((short) 2));
		assertTrue(!a.fill((short) 3));
		byte[] bytes = a.toBytes();
		assertEquals(6, bytes.length);
		Array<Short> b = new Array<Short>(1, 3, ArrayTest.class, this, (short) 0, "S");
		b.fromBytes(bytes);
		assertEquals((short) 3, b.get(3));
		assertEquals((short) 1, b.get(1));
	}
}
