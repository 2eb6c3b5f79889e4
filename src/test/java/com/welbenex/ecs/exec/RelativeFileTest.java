/*
 * Drives one relative file through a whole life cycle in a temporary directory. A single key item
 * carries the relative record number into WRITE, READ, START and DELETE, and readNext writes each
 * record's number back into it. The two-byte status item reports every outcome. Calls follow the
 * order declare, endDeclare, then open. Note that open returns true on success, while write, read,
 * start, readNext, rewrite and delete return false on success.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Relative files: write by relative key, random and sequential reads, START, REWRITE, DELETE. */
class RelativeFileTest {
	@TempDir
	Path dir;

	@Test
	void relativeKeyOperations() {
		// The 100-byte area holds the 10-byte record at offset 0 and the status at offset 20, so
		// the two never overlap.
		Memory m = new Memory(100, "WS");
		Variable rec = new Variable(), status = new Variable(), key = new Variable("9(4)", "0");
		rec.declare(m, 0, 10, "REC", null, null, null, null, null, 0);
		status.declare(m, 20, 2, "ST", null, "00", null, null, null, 0);
		relFile f = RecordFile.getRelFile((Context) null);
		f.declare(false, dir.resolve("rel.dat").toString(), 0, status, FileConstants.DYNAMIC, key, 0, 0, false, 10,
				10, null);
		f.endDeclare();

		assertTrue(f.open(FileConstants.WRITE));
		// Keys are written out of order; the record for key k holds "RECk".
		for (int k : new int[] { 3, 1, 7 }) {
			key.move(k);
			rec.move("REC" + k);
			assertFalse(f.write(rec));
		}
		key.move(3);
		// Key 3 already exists, so this WRITE fails with status 22.
		assertTrue(f.write(rec));
		assertEquals("22", status.toString());
		f.close();

		assertTrue(f.open(FileConstants.IO_2));
		key.move(7);
		assertFalse(f.read(rec));
		assertEquals("REC7", rec.toString().trim());
		key.move(5);
		// Slot 5 was never written, so the random read fails with status 23.
		assertTrue(f.read(rec));
		assertEquals("23", status.toString());

		key.move(2);
		// Key 1 is below 2, so START GE 2 positions on 3 and readNext yields 3, then 7.
		assertFalse(f.start(FileConstants.GE, key));
		StringBuilder seen = new StringBuilder();
		while (!f.readNext(rec))
			seen.append(rec.toString().trim()).append('@').append(key.toInt()).append(',');
		assertEquals("REC3@3,REC7@7,", seen.toString());
		assertEquals("10", status.toString());
		// a READ after the end-of-file status, and every READ after that
		assertTrue(f.readNext(rec));
		assertEquals("46", status.toString());
		assertTrue(f.readNext(rec));
		assertEquals("46", status.toString());

		key.move(3);
		f.read(rec);
		rec.move("NEW3");
		assertFalse(f.rewrite(rec));
		key.move(1);
		// DELETE takes the record number from the key item, 1 here, and has no record argument.
		assertFalse(f.delete());
		assertTrue(f.read(rec));
		assertEquals("23", status.toString());
		f.close();

		f.open(FileConstants.READ);
		key.move(3);
		f.read(rec);
		assertEquals("NEW3", rec.toString().trim());
		f.close();
	}

	/** RECORD VARYING DEPENDING ON: a short record reads back with its own length. */
	@Test
	void shortRecordKeepsItsLength() {
		Memory m = new Memory(100, "WS");
		Variable rec = new Variable(), status = new Variable(), key = new Variable("9(4)", "0"),
				length = new Variable("9(4)", "0");
		rec.declare(m, 0, 10, "REC", null, null, null, null, null, 0);
		status.declare(m, 20, 2, "ST", null, "00", null, null, null, 0);
		relFile f = RecordFile.getRelFile((Context) null);
		f.declare(false, dir.resolve("var.dat").toString(), 0, status, FileConstants.RANDOM, key, 0, 0, false, 1,
				10, length);
		f.endDeclare();
		assertTrue(f.open(FileConstants.WRITE));
		key.move(1);
		rec.move("ABCD");
		length.move(4);
		assertFalse(f.write(rec));
		f.close();

		f.open(FileConstants.READ);
		// The length item is cleared so that the read itself must set it back to 4.
		length.move(0);
		assertFalse(f.read(rec));
		assertEquals(4, length.toInt());
		assertEquals("ABCD", rec.toString().trim());
		f.close();
	}
}
