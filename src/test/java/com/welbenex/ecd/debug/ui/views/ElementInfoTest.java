/*
 * Checks that ElementInfo.serialize and deserialize round-trip an indexed COBOL variable, and that
 * a record with the wrong number of fields is turned away with an empty key.
 */
package com.welbenex.ecd.debug.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ElementInfoTest {

	@Test
	void monitorEntryRoundTrips() {
		ElementInfo e = new ElementInfo();
		e.isCobol = true;
		e.isVariable = true;
		e.isIndexed = true;
		e.name = "WS-TABLE.WS-ITEM";
		e.dim = 2;
		e.start = 3;
		e.end = 9;
		e.fileName = "HELLO.cbl";
		e.occursVal = 5;
		e.idxVal.addAll(Arrays.asList(2, 5));
		// The index values close the record after ::, separated by commas.
		String s = e.serialize("ws_item");
		assertEquals(true, s.endsWith("::2,5"));

		ElementInfo back = new ElementInfo();
		// deserialize returns the key given to serialize and restores the fields, so serializing
		// again gives the same string.
		assertEquals("ws_item", back.deserialize(s));
		assertEquals(s, back.serialize("ws_item"));
		assertEquals(Arrays.asList(2, 5), back.idxVal);
	}

	@Test
	void recordWithWrongFieldCountIsRejected() {
		// With too few fields, the key comes back empty.
		assertEquals("", new ElementInfo().deserialize("true,false,WS,A::1"));
	}
}
