/*
 * Drives the record-file runtime end to end. Each test points a DD_ system property named after
 * the file at a path, sometimes followed by comma-separated options such as KEYLENGTH, KEYLOC and
 * RECSIZE. It then declares the file with PLIFile.New and opens that declaration for OUTPUT, INPUT
 * or UPDATE with PLIFile.Open. It checks what read, write, locate, rewrite, delete and keyto
 * return, or which Condition they raise. The property and the declared name outlive a single Open,
 * so every test clears the property and frees the name in a finally block, which runs even when an
 * assertion fails.
 */
package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.epli.runtime.IPLIFile.Attr;

/** Job 4: a RECORD file written, extended and read back through the COBOL sequential file. */
class PLIRecordTest {

	@Test
	void recordsAreWrittenAndReadBackUntilEndfile(@TempDir File dir) {
		File data = new File(dir, "rec.dat");
		// The runtime finds the data set through the property named DD_ plus the declared name,
		// here DD_RECTST for RECTST, so it is set before the declaration is opened.
		System.setProperty("DD_RECTST", data.getPath());
		try {
			// The one declaration is reused by each Open below, each adding its own opening
			// attributes.
			IPLIFile dcl = PLIFile.New("RECTST", EnumSet.of(Attr.RECORD, Attr.SEQUENTIAL));
			IPLIFile out = PLIFile.Open(dcl, EnumSet.of(Attr.OUTPUT));
			assertTrue(out instanceof PLIRecord);
			// The integer 1 goes out as bytes and comes back through fromBytes at offset 0 in the
			// first read below.
			assertTrue(out.write(EPLIConversion.toBytes(1)));
			out.close();
			// An empty title and APPEND reopen for output without losing the first record: the
			// INPUT open reads 1 and then ABC.
			IPLIFile more = PLIFile.Open(dcl, EnumSet.of(Attr.OUTPUT), "", "APPEND");
			assertTrue(more.locate("ABC".getBytes()));
			more.close();

			IPLIFile in = PLIFile.Open(dcl, EnumSet.of(Attr.INPUT));
			assertEquals(1, EPLIConversion.fromBytes(0, in.read()));
			assertArrayEquals("ABC".getBytes(), in.read());
			// After the two records a further read raises ENDFILE instead of returning data.
			Condition end = assertThrows(Condition.class, in::read);
			assertEquals(Condition.CONDITION.ENDFILE, end.conditiion());
			// The declaration has no KEYED, and keyto on it raises KEY.
			assertEquals(Condition.CONDITION.KEY, assertThrows(Condition.class, in::keyto).conditiion());
			in.close();
		} finally {
			System.clearProperty("DD_RECTST");
			PLIFile.Free("RECTST");
		}
	}

	/**
	 * Runs op, requires it to throw a Condition and returns that condition's code, so a test can
	 * compare it in one assertion.
	 */
	private static Condition.CONDITION raised(org.junit.jupiter.api.function.Executable op) {
		return assertThrows(Condition.class, op).conditiion();
	}

	/** KEYED with KEYLENGTH: an indexed file, the key embedded in the record; KEY for a duplicate or a missing key. */
	@Test
	void indexedFileByKeyInKeyOrderRewriteAndDelete(@TempDir File dir) {
		// KEYLOC counts from 1: the key is the 3 bytes from the second byte on, so "#003three" has
		// key 003.
		System.setProperty("DD_KEYTST", new File(dir, "idx.dat").getPath() + ",KEYLENGTH(3),KEYLOC(2),RECSIZE(10)");
		try {
			IPLIFile dcl = PLIFile.New("KEYTST", EnumSet.of(Attr.RECORD, Attr.KEYED));
			IPLIFile out = PLIFile.Open(dcl, EnumSet.of(Attr.OUTPUT));
			assertTrue(out.write("#003three".getBytes()));
			// The KEYFROM value replaces the embedded key bytes, so "#xxxone" is stored as
			// "#001one", as the INPUT read shows.
			assertTrue(out.write("#xxxone".getBytes(), "001".getBytes()));
			assertArrayEquals("001".getBytes(), out.keyto());
			assertTrue(out.write("#002two".getBytes()));
			// Key 002 is already present, so this write raises KEY.
			assertEquals(Condition.CONDITION.KEY, raised(() -> out.write("#002again".getBytes())));
			out.close();

			IPLIFile in = PLIFile.Open(dcl, EnumSet.of(Attr.INPUT));
			// Sequential reads come back in key order 001, 002, 003, not in write order.
			assertArrayEquals("#001one".getBytes(), in.read());
			assertArrayEquals("#002two".getBytes(), in.read());
			assertArrayEquals("002".getBytes(), in.keyto());
			assertArrayEquals("#003three".getBytes(), in.read());
			assertEquals(Condition.CONDITION.ENDFILE, raised(in::read));
			// A keyed read still works after ENDFILE on the sequential reads.
			assertArrayEquals("#002two".getBytes(), in.read("002".getBytes()));
			assertEquals(Condition.CONDITION.KEY, raised(() -> in.read("009".getBytes())));
			in.close();

			IPLIFile upd = PLIFile.Open(dcl, EnumSet.of(Attr.UPDATE));
			upd.read("003".getBytes());
			// Without a key, rewrite replaces the record just read by key 003.
			assertTrue(upd.rewrite("#003new".getBytes()));
			assertTrue(upd.delete("001".getBytes()));
			assertEquals(Condition.CONDITION.KEY, raised(() -> upd.delete("001".getBytes())));
			upd.read("002".getBytes());
			// Without a key, delete removes the record just read (002), leaving only "#003new".
			assertTrue(upd.delete());
			upd.close();

			IPLIFile again = PLIFile.Open(dcl, EnumSet.of(Attr.INPUT));
			assertArrayEquals("#003new".getBytes(), again.read());
			assertEquals(Condition.CONDITION.ENDFILE, raised(again::read));
			again.close();
		} finally {
			System.clearProperty("DD_KEYTST");
			PLIFile.Free("KEYTST");
		}
	}

	/** KEYED without KEYLENGTH: a relative file, the key a record number as text or binary, KEYTO 8 characters. */
	@Test
	void relativeFileByRecordNumber(@TempDir File dir) {
		// With no KEYLENGTH the file is relative, and RECSIZE(4) matches the 4-byte records
		// written below.
		System.setProperty("DD_RELTST", new File(dir, "rel.dat").getPath() + ",RECSIZE(4)");
		try {
			IPLIFile dcl = PLIFile.New("RELTST", EnumSet.of(Attr.RECORD, Attr.KEYED));
			IPLIFile out = PLIFile.Open(dcl, EnumSet.of(Attr.OUTPUT));
			assertTrue(out.write("ONE ".getBytes()));
			// Text key "5" places FIVE at record 5; the next write without a key goes to 6, which
			// keyto shows right-aligned in 8 characters.
			assertTrue(out.write("FIVE".getBytes(), "5".getBytes()));
			assertTrue(out.write("SIX ".getBytes()));
			assertArrayEquals("       6".getBytes(), out.keyto());
			// A binary key works too: toBytes(3) places THRE at record 3.
			assertTrue(out.write("THRE".getBytes(), EPLIConversion.toBytes(3)));
			// Record 5 is taken, so KEY is raised.
			assertEquals(Condition.CONDITION.KEY, raised(() -> out.write("AGN ".getBytes(), "5".getBytes())));
			out.close();

			IPLIFile upd = PLIFile.Open(dcl, EnumSet.of(Attr.UPDATE));
			assertArrayEquals("ONE ".getBytes(), upd.read());
			assertTrue(upd.delete());
			// Record 2 was never written and record 1 is now deleted, so the next read skips to
			// record 3.
			assertArrayEquals("THRE".getBytes(), upd.read());
			assertArrayEquals("       3".getBytes(), upd.keyto());
			assertTrue(upd.rewrite("3RD ".getBytes()));
			// Record 4 is empty and record 1 was deleted, so both the read and the rewrite raise
			// KEY.
			assertEquals(Condition.CONDITION.KEY, raised(() -> upd.read("4".getBytes())));
			assertEquals(Condition.CONDITION.KEY, raised(() -> upd.rewrite("X   ".getBytes(), "1".getBytes())));
			upd.close();

			IPLIFile in = PLIFile.Open(dcl, EnumSet.of(Attr.INPUT));
			StringBuilder all = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				all.append(new String(in.read()));
			}
			// Records 3, 5 and 6 in number order; the deleted record 1 is gone.
			assertEquals("3RD FIVESIX ", all.toString());
			assertEquals(Condition.CONDITION.ENDFILE, raised(in::read));
			in.close();
		} finally {
			System.clearProperty("DD_RELTST");
			PLIFile.Free("RELTST");
		}
	}

	/** OPEN DIRECT and OPEN SEQUENTIAL of a KEYED file whose DD gives a relative path and options. */
	@Test
	void keyedFileOpensDirectOrSequentialFromARelativePath(@TempDir File dir) {
		// The data set is given relative to the working directory.
		Path rel = Path.of("").toAbsolutePath().relativize(new File(dir, "idx.dat").toPath().toAbsolutePath());
		System.setProperty("DD_KEYREL", rel + ",KEYLENGTH(4)");
		try {
			IPLIFile dcl = PLIFile.New("KEYREL", EnumSet.of(Attr.RECORD, Attr.KEYED));
			IPLIFile out = PLIFile.Open(dcl, EnumSet.of(Attr.OUTPUT));
			assertTrue(out.write("0002two".getBytes()));
			assertTrue(out.write("0001one".getBytes()));
			out.close();
			// The same keyed file can be opened DIRECT and read by key, or SEQUENTIAL and read in
			// key order, where 0001 comes first although it was written second.
			IPLIFile direct = PLIFile.Open(dcl, EnumSet.of(Attr.DIRECT, Attr.INPUT));
			assertArrayEquals("0002two".getBytes(), direct.read("0002".getBytes()));
			direct.close();
			IPLIFile seq = PLIFile.Open(dcl, EnumSet.of(Attr.SEQUENTIAL, Attr.INPUT));
			assertArrayEquals("0001one".getBytes(), seq.read());
			seq.close();
			// attributes that do clash: UNDEFINEDFILE naming the file
			IPLIFile stream = PLIFile.New("STRREL", EnumSet.of(Attr.STREAM));
			// A STREAM declaration opened with RECORD raises a Condition whose message holds
			// UNDEFINEDFILE and the quoted file name.
			Condition c = assertThrows(Condition.class, () -> PLIFile.Open(stream, EnumSet.of(Attr.RECORD)));
			assertTrue(c.getMessage().contains("UNDEFINEDFILE") && c.getMessage().contains("'STRREL'"), c.getMessage());
		} finally {
			System.clearProperty("DD_KEYREL");
			PLIFile.Free("KEYREL");
			PLIFile.Free("STRREL");
		}
	}

	/** DD_KF=keyfile99,KEYLENGTH(4): a plain name before the options is the data set, in the working folder. */
	@Test
	void aPlainNameBeforeOptionsIsTheDataSet() {
		// With no folder the data set lands in the working directory, so the finally block deletes
		// keyfile99 and keyfile99.eix itself.
		System.setProperty("DD_KF", "keyfile99,KEYLENGTH(4)");
		try {
			IPLIFile out = PLIFile.Open(PLIFile.New("KF", EnumSet.of(Attr.RECORD, Attr.KEYED)), EnumSet.of(Attr.OUTPUT));
			assertTrue(out.write("0002two".getBytes()));
			out.close();
			assertTrue(new File("keyfile99").exists());
		} finally {
			System.clearProperty("DD_KF");
			PLIFile.Free("KF");
			new File("keyfile99").delete();
			new File("keyfile99.eix").delete();
		}
	}

	@Test
	void aRecordLongerThanTheRecordLengthRaisesTransmit(@TempDir File dir) {
		System.setProperty("DD_RECTST", new File(dir, "short.dat").getPath());
		try {
			IPLIFile dcl = PLIFile.New("RECTST", EnumSet.of(Attr.RECORD, Attr.SEQUENTIAL));
			// The 3 passed here caps the record length: "ABC" fits, while "ABCD" raises TRANSMIT.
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
