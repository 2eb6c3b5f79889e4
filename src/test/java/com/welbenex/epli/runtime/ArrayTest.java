/*
 * Exercises the runtime Array directly, as generated code builds it: per-dimension lower and upper
 * bounds, subscript checks that raise Conditions, copying, fill, byte round trips, initial lists
 * that repeat, cross-sections and text output. Each test builds arrays from bounds, the owning
 * class and instance, an initial value and a name, then checks the results through get, set and
 * the static toString.
 */
package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Arrays as the generator declares them: bounds, subscript checks, initial values and storage. */
class ArrayTest {

	@Test
	void elementsAreAddressedRowMajorWithinTheirBounds() {
		// Bounds 0..2 and -1..1 give 3 by 3 elements, all set to 7; getSize's 36 equals 9 elements
		// times 4 bytes.
		Array<Integer> a = new Array<Integer>(new int[] { 0, -1 }, new int[] { 2, 1 }, ArrayTest.class, this, 7, "A");
		assertEquals(7, a.get(2, 1));
		// set takes the value first and then the subscripts.
		a.set(5, 1, -1);
		a.set(6, 1, 0);
		assertEquals(5, a.get(1, -1));
		assertEquals(6, a.get(1, 0));
		assertEquals(-1, a.getLBound(2));
		assertEquals(2, a.getHBound(1));
		assertEquals(36, a.getSize());
		// Changing the copy to 9 at (1,-1) leaves a at 5, so the copy does not share elements.
		Array<Integer> copy = new Array<Integer>(a);
		copy.set(9, 1, -1);
		assertEquals(5, a.get(1, -1));
	}

	@Test
	void subscriptsOutOfRangeRaiseSubscriptrange() {
		Array<Integer> a = new Array<Integer>(3, ArrayTest.class, this, 0, "A");
		// A single bound of 3 gives 1..3, so subscript 4 is out of range and the message names
		// both bounds.
		Condition c = assertThrows(Condition.class, () -> a.get(4));
		assertEquals(Condition.CONDITION.SUBSCRIPTRANGE, c.conditiion());
		assertTrue(c.getCodeAndMessage().contains("value '4' is not between '1'and '3'"), c.getCodeAndMessage());
		assertEquals(Condition.CONDITION.SUBSCRIPTRANGE,
				assertThrows(Condition.class, () -> a.set(1, 1, 1)).conditiion());
		// Asking for the bound of dimension 2 of a one-dimensional array raises ERROR, and so does
		// a lower bound of 3 above an upper bound of 1.
		assertEquals(Condition.CONDITION.ERROR, assertThrows(Condition.class, () -> a.getHBound(2)).conditiion());
		assertEquals(Condition.CONDITION.ERROR,
				assertThrows(Condition.class, () -> new Array<Integer>(3, 1, ArrayTest.class, this, 0, "B")).conditiion());
	}

	@Test
	void storageRoundTripsAndFillGivesEachElementItsOwnValue() {
		Array<Short> a = new Array<Short>(1, 3, ArrayTest.class, this, (short) 0, "S");
		// fill answers true while elements remain to be filled: with three elements, the third
		// call answers false, and the values go in as 1, 2, 3.
		assertTrue(a.fill((short) 1));
		assertTrue(a.fill((short) 2));
		assertTrue(!a.fill((short) 3));
		byte[] bytes = a.toBytes();
		// 6 bytes are 3 shorts of 2 bytes each; b reads them back in the same element order.
		assertEquals(6, bytes.length);
		Array<Short> b = new Array<Short>(1, 3, ArrayTest.class, this, (short) 0, "S");
		b.fromBytes(bytes);
		assertEquals((short) 3, b.get(3));
		assertEquals((short) 1, b.get(1));
	}

	@Test
	void initialListsArrayAssignmentAndPutText() {
		// Four elements take three initial values, and the list starts over, so (2,2) gets 1
		// again; getAbsolute(2) is the third element in row-major order, counting from 0.
		Array<Integer> a = new Array<Integer>(new int[] { 2, 2 }, ArrayTest.class, this, new Integer[] { 1, 2, 3 }, "A");
		assertEquals(2, a.get(1, 2));
		assertEquals(3, a.get(2, 1));
		assertEquals(1, a.get(2, 2));
		assertEquals(3, a.getAbsolute(2));
		// PUT DATA names each element by its subscripts, PUT LIST writes the values
		assertEquals("A(1,1)=1 A(1,2)=2 A(2,1)=3 A(2,2)=1", Array.toString(a, "A", 0));
		assertEquals("1 2 3 1", Array.toString(a, null, 0));
		// cross-sections: A(2) is the row A(2,*), A(*,2) the column
		assertEquals("3 1", Array.toString(a.getSlice(2), null, 0));
		assertEquals("S(1)=2 S(2)=1", Array.toString(a.getSlice(null, 2), "S", 0));
		Array<String> c = new Array<String>(0, 1, ArrayTest.class, this, new String[] { "O'K", "B" }, "C");
		// With 1 as the last argument, the strings come out quoted with the inner quote doubled;
		// with 2, a boolean comes out as '1'B; with 0, plain values come out.
		assertEquals("C(0)='O''K' C(1)='B'", Array.toString(c, "C", 1));
		assertEquals("O'K B", Array.toString(c, null, 0));
		assertEquals("F(1)='1'B", Array.toString(new Array<Boolean>(1, ArrayTest.class, this, true, "F"), "F", 2));
		// a scalar converted to a one-element array sets every element; equal counts copy in order
		a.assign(new Array<Integer>(1, 1, null, null, 9, ""));
		assertEquals("9 9 9 9", Array.toString(a, null, 0));
		a.assign(new Array<Integer>(4, null, null, new Integer[] { 4, 3, 2, 1 }, ""));
		assertEquals("4 3 2 1", Array.toString(a, null, 0));
		assertEquals(Condition.CONDITION.ERROR,
				assertThrows(Condition.class, () -> a.assign(new Array<Integer>(3, null, null, 0, ""))).conditiion());
	}
}
