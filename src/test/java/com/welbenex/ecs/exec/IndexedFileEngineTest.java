package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The B-tree engine shared by the default, MF and ACU formats, with an alternate key whose few
 * values each have many duplicates, so that runs of equal keys span nodes at every level.
 */
class IndexedFileEngineTest {
	@TempDir
	Path dir;

	private final Memory m = new Memory(100, "WS");
	private final Variable rec = new Variable(), primary = new Variable(), alternate = new Variable(),
			status = new Variable();

	/** Writes 1000 records, keys 00000 to 00999, alternate keys prefix + 0 to prefix + 6, and reopens. */
	private idxFile writeAndReopen(String protocol, int alternateLength, String prefix) {
		// A 60-byte record; the status sits at 80, outside it.
		rec.declare(m, 0, 60, "REC", null, null, null, null, null, 0);
		primary.declare(m, 0, 5, "K1", null, null, rec, null, null, 0);
		alternate.declare(m, 5, alternateLength, "K2", null, null, rec, null, primary, 0);
		status.declare(m, 80, 2, "ST", null, "00", null, null, null, 0);
		String name = protocol + dir.resolve("del.dat");
		idxFile f = declare(name);
		f.open(FileConstants.WRITE);
		for (int k = 0; k < 1000; k++) {
			// The key, then prefix + k % 7 padded to 40: with G000 and k = 9 the alternate key is
			// "G0002" plus blanks, so 7 values of about 143 records each.
			rec.move(String.format("%05d%-40sd%d", k, prefix + k % 7, k));
			assertFalse(f.write(rec));
		}
		f.close();
		f = declare(name);
		// Reopened for input and output so the records are read back and deleted through a fresh
		// open.
		f.open(FileConstants.IO_2);
		return f;
	}

	private idxFile declare(String name) {
		idxFile f = RecordFile.getIdxFile((Context) null);
		f.declare(false, name, 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, 60, 60, null);
		f.alternateKey(alternate, FileConstants.DUPLICATES);
		f.endDeclare();
		return f;
	}

	private void readAndDelete(idxFile f, int k) {
		primary.move(String.format("%05d", k));
		assertFalse(f.read(rec), "read " + k);
		assertFalse(f.delete(), "delete " + k);
	}

	/**
	 * A node full of equal keys is split where the new duplicate goes, after the others, and its
	 * parent takes the new node's key beside the old one, so duplicates read back in write order.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void duplicatesReadBackInWriteOrder(String protocol) {
		idxFile f = writeAndReopen(protocol, 10, "G000");
		// Blanks sort before every key, so START GE begins at the first record.
		alternate.move(" ");
		f.start(FileConstants.GE, alternate);
		// Set so that the first key expected for remainder i is i itself.
		int[] last = { -7, -6, -5, -4, -3, -2, -1 };
		int read = 0;
		// readNext returns false on success; the loop ends at end of file or on an error.
		while (!f.readNext(rec) && f.isOK()) {
			int k = Integer.parseInt(rec.toString().substring(0, 5));
			// Within one alternate value, keys must rise by 7, the order they were written.
			assertEquals(last[k % 7] + 7, k, "after " + last[k % 7]);
			last[k % 7] = k;
			read++;
		}
		assertEquals(1000, read);
		f.close();
	}

	/**
	 * Deleting in primary key order empties the nodes of each run of equal alternate keys from its
	 * front, so they are merged with their left neighbours at every level of the alternate index;
	 * every record left must still be found through it. The key is long enough that the index has
	 * three levels in the format's node size. Short values padded to 40 bytes nearly fill ACU inner
	 * nodes, whose keys are stored as differences from their predecessors, so a delete there must
	 * not need more room than the node has.
	 */
	@ParameterizedTest
	@CsvSource({ "'', 10, G000", "MF:, 40, G000", "ACU:, 10, G000", "ACU:, 40, G" })
	void deletesInKeyOrderKeepTheAlternateIndex(String protocol, int alternateLength, String prefix) {
		idxFile f = writeAndReopen(protocol, alternateLength, prefix);
		// Keys 0 to 599 are deleted in primary key order; 400 remain.
		for (int k = 0; k < 600; k++)
			readAndDelete(f, k);
		alternate.move(" ");
		f.start(FileConstants.GE, alternate);
		int[] perValue = new int[7];
		String last = "";
		while (!f.readNext(rec) && f.isOK()) {
			String value = rec.toString().substring(5, 10);
			assertTrue(value.compareTo(last) >= 0, value + " after " + last);
			last = value;
			int k = Integer.parseInt(rec.toString().substring(0, 5));
			assertTrue(k >= 600, "deleted " + k);
			perValue[k % 7]++;
		}
		// 600 to 999 is 57 × 7 + 1 keys; 600 % 7 = 5, so remainder 5 gets the extra one.
		assertArrayEquals(new int[] { 57, 57, 57, 57, 57, 58, 57 }, perValue);
		f.close();
	}

	/**
	 * An ACU node fills by bytes, so two nodes judged small enough to merge may not fit in one;
	 * the merge is then given up and no key is lost.
	 */
	@Test
	void acuDeletesInRandomOrderFindEveryRecord() {
		idxFile f = writeAndReopen("ACU:", 10, "G000");
		List<Integer> keys = new ArrayList<Integer>();
		for (int k = 0; k < 1000; k++)
			keys.add(k);
		// A fixed seed gives the same delete order on every run.
		Collections.shuffle(keys, new Random(1));
		for (int k : keys)
			readAndDelete(f, k);
		primary.move("00000");
		// With every record gone, START finds none, sets status 23 and returns true.
		assertTrue(f.start(FileConstants.GE, primary));
		assertEquals("23", status.toString());
		f.close();
	}
}
