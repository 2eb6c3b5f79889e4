package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.epli.runtime.IPLIFile.Attr;

/** Job 4: a RECORD file written, extended and read back through the COBOL sequential file. */
class PLIRecordTest {

	@Test
	void recordsAreWrittenAndReadBackUntilEndfile(@TempDir File dir) {
		File data = new File(dir, "rec.dat");
		System.setProperty("DD_RECTST", data.getPath());
		try {
			IPLIFile dcl = PLIFile.New("RECTST", EnumSet.of(Attr.RECORD, Attr.SEQUENTIAL));
			IPLIFile out = PLIFile.Open(dcl, EnumSet.of(Attr.OUTPUT));
			assertTrue(out instanceof PLIRecord);
			assertTrue(out.write(EPLIConversion.toBytes(1)));
			out.close();
			IPLIFile more = PLIFile.Open(dcl, EnumSet.of(Attr.OUTPUT), "", "APPEND");
			assertTrue(more.locate("ABC".getBytes()));
			more.close();

			IPLIFile in = PLIFile.Open(dcl, EnumSet.of(Attr.INPUT));
			assertEquals(1, EPLIConversion.fromBytes(0, in.read()));
			assertArrayEquals("ABC".getBytes(), in.read());
			Condition end = assertThrows(Condition.class, in::read);
			assertEquals(Condition.CONDITION.ENDFILE, end.conditiion());
			assertEquals(Condition.CONDITION.KEY, assertThrows(Condition.class, in::keyto).conditiion());
			in.close();
		} finally {
			System.clearProperty("DD_RECTST");
			PLIFile.Free("RECTST");
		}
	}

	@Test
	void aRecordLongerThanTheRecordLengthRaisesTransmit(@TempDir File dir) {
		System.setProperty("DD_RECTST", new File(dir, "short.dat").getPath());
		try {
			IPLIFile dcl = PLIFile.New("RECTST", EnumSet.of(Attr.RECORD, Attr.SEQUENTIAL));
			IPLIFile out = PLIFile.Open(dcl, EnumSet.of(Attr.OUTPUT), null, null, 3, 0);
			assertTrue(out.write("ABC".getBytes()));
			assertEquals(Condition.CONDITION.TRANSMIT, assertThrows(Condition.class, () -> out.write("ABCD".getBytes())).conditiion());
			out.close();
		} finally {
			System.clearProperty("DD_RECTST");
			PLIFile.Free("RECTST");
		}
	}
}
