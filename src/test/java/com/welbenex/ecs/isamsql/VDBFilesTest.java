/*
 * Exercises indexed, relative and sequential files whose names carry VDB: or VSQL:, obtained from
 * RecordFile and kept in PostgreSQL. Records are moved into a 20-byte customer record built from
 * Variable items. Each call's result is checked together with its two-character file status.
 * Tables are dropped before and after the class runs, so each test starts with no leftover rows.
 */
package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.RecordFile;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.idxFile;
import com.welbenex.ecs.exec.relFile;
import com.welbenex.ecs.exec.seqFile;
import com.welbenex.testutil.PostgreSQL;

/**
 * Job 1: indexed, relative and sequential files whose names start with VDB: or VSQL: kept in
 * PostgreSQL tables, through the file objects RecordFile hands a program.
 */
class VDBFilesTest {
	/**
	 * Access-mode codes passed to declare.
	 */
	private static final int SEQUENTIAL = 1, RANDOM = 2, DYNAMIC = 4;

	@BeforeAll
	static void server() throws Exception {
		// The files here name no connection, so they take the settings stored under default.
		PostgreSQL.setSqlProperties("default");
		// vdbt_none is dropped as well, because the missing-table test needs that table absent.
		drop("vdbt_cust", "vdbt_rel", "vdbt_seq", "vdbt_none", "vdbt_bad");
	}

	@AfterAll
	static void cleanUp() throws Exception {
		drop("vdbt_cust", "vdbt_rel", "vdbt_seq", "vdbt_bad");
	}

	private static void drop(String... tables) throws Exception {
		try (Connection c = PostgreSQL.connect(); Statement s = c.createStatement()) {
			for (String t : tables)
				s.execute("DROP TABLE IF EXISTS " + t);
		}
	}

	private static Variable item(Memory m, int at, int size, String name, Variable parent, Variable previous) {
		Variable v = new Variable();
		v.declare(m, at, size, name, null, null, parent, null, previous, 0);
		return v;
	}

	/** A customer record: id (the key) at 0, name at 6, city (an alternate key with duplicates) at 13. */
	private final Memory mem = new Memory(20);
	private final Variable rec = item(mem, 0, 20, "CUST-REC", null, null);
	private final Variable id = item(mem, 0, 6, "CUST-ID", rec, null);
	/**
	 * City starts at offset 13 for 7 bytes, so in 000003CAROL  PARIS  the id is 000003 and the
	 * city is PARIS plus two spaces.
	 */
	private final Variable city = item(mem, 13, 7, "CUST-CITY", rec, id);
	private final Variable status = item(new Memory(2), 0, 2, "CUST-STATUS", null, null);

	private idxFile customers() {
		idxFile f = RecordFile.getIdxFile((Context) null, "VDB:vdbt_cust");
		f.declare(false, "VDB:vdbt_cust", 0, status, DYNAMIC, id, 0, 0, false, 20, 20, null);
		f.alternateKey(city, FileConstants.DUPLICATES);
		f.endDeclare();
		return f;
	}

	private boolean write(idxFile f, String record) {
		rec.move(record);
		return f.write(rec);
	}

	@Test
	void indexedFileWriteReadByKeyStartReadNextRewriteDelete() {
		idxFile f = customers();
		assertTrue(f instanceof VDBIndexedFile);
		assertTrue(f.open(FileConstants.WRITE));
		// Read, write, start, rewrite and delete return false on success and true on an error with
		// the status set, while open and close return true on success.
		assertFalse(write(f, "000003CAROL  PARIS  "));
		assertFalse(write(f, "000001ALICE  OSLO   "));
		assertFalse(write(f, "000002BOB    PARIS  "));
		assertEquals("02", status.toText(), "second PARIS: written, duplicate alternate key");
		// A duplicate primary key is refused with status 22.
		assertTrue(write(f, "000001ALICE2 ROME   "));
		assertEquals("22", status.toText(), "duplicate primary key");
		assertTrue(f.close());

		assertTrue(f.open(FileConstants.IO_2));
		id.move("000002");
		assertFalse(f.read(rec, id));
		assertEquals("000002BOB    PARIS  ", rec.toText());
		id.move("000009");
		// Key 000009 was never written, so the read reports an error with status 23.
		assertTrue(f.read(rec, id));
		assertEquals("23", status.toText());

		// START on the alternate key: PARIS records in primary key order, then the end
		city.move("P");
		// P is padded to P plus six spaces, which sorts before PARIS, so the start lands on the
		// first PARIS record in primary key order.
		assertFalse(f.start(FileConstants.GE, city));
		assertFalse(f.readNext(rec));
		assertEquals("000002BOB    PARIS  ", rec.toText());
		assertFalse(f.readNext(rec));
		assertEquals("000003CAROL  PARIS  ", rec.toText());
		assertTrue(f.readNext(rec));
		assertEquals("10", status.toText());
		id.move("000002");
		// Starting GT 000002 on the primary key gives 000003 next, and readPrevious then steps
		// back to 000002.
		assertFalse(f.start(FileConstants.GT, id));
		assertFalse(f.readNext(rec));
		assertEquals("000003CAROL  PARIS  ", rec.toText());
		assertFalse(f.readPrevious(rec));
		assertEquals("000002BOB    PARIS  ", rec.toText());

		rec.move("000002ROBERT LYON   ");
		// The rewrite takes its key, 000002, from the record and moves that customer from PARIS to
		// LYON; the read by city at the end finds it, so the alternate index follows the rewrite.
		assertFalse(f.rewrite(rec));
		id.move("000001");
		assertFalse(f.delete());
		// Deleting key 000001 a second time fails with status 23, and so does rewriting 000007,
		// which was never written.
		assertTrue(f.delete());
		assertEquals("23", status.toText());
		rec.move("000007NOBODY NOWHERE");
		assertTrue(f.rewrite(rec));
		assertEquals("23", status.toText());
		city.move("LYON");
		assertFalse(f.read(rec, city));
		assertEquals("000002ROBERT LYON   ", rec.toText());
		assertTrue(f.close());
	}

	@Test
	void sequentialAccessReadTakesTheRecordsInKeyOrder() throws Exception {
		drop("vdbt_cseq");
		idxFile f = RecordFile.getIdxFile((Context) null, "VDB:vdbt_cseq");
		// With sequential access, read without a key returns records in primary key order, so
		// 000001 comes before 000002 although 000002 was written first.
		f.declare(false, "VDB:vdbt_cseq", 0, status, SEQUENTIAL, id, 0, 0, false, 20, 20, null);
		f.endDeclare();
		assertTrue(f.open(FileConstants.WRITE));
		assertFalse(write(f, "000002BOB    PARIS  "));
		assertFalse(write(f, "000001ALICE  OSLO   "));
		assertTrue(f.close());
		assertTrue(f.open(FileConstants.READ));
		assertFalse(f.read(rec));
		assertEquals("000001ALICE  OSLO   ", rec.toText());
		assertFalse(f.read(rec));
		assertEquals("000002BOB    PARIS  ", rec.toText());
		// After the last record, read reports end of file with status 10.
		assertTrue(f.read(rec));
		assertEquals("10", status.toText());
		assertTrue(f.close());
		drop("vdbt_cseq");
	}

	@Test
	void relativeAndSequentialFilesByVsqlNames() {
		Memory m = new Memory(10);
		Variable r = item(m, 0, 10, "REL-REC", null, null);
		Display relKey = new Display("9(4)", "0");
		relFile rel = RecordFile.getRelFile((Context) null, "VSQL:vdbt_rel");
		assertTrue(rel instanceof VSQLRelativeFile);
		rel.declare(false, "VSQL:vdbt_rel", 0, status, DYNAMIC, relKey, 0, 0, false, 10, 10, null);
		rel.endDeclare();
		assertTrue(rel.open(FileConstants.WRITE));
		// Records are written out of order at relative keys 5, 1 and 3.
		for (int n : new int[] { 5, 1, 3 }) {
			relKey.move(n);
			r.move("RECORD " + n);
			assertFalse(rel.write(r));
		}
		// relKey still holds 3, so this write hits an existing record and gets status 22.
		assertTrue(rel.write(r));
		assertEquals("22", status.toText());
		assertTrue(rel.close());
		assertTrue(rel.open(FileConstants.IO_2));
		relKey.move(2);
		// There is no record at 2, so the next read returns record 3, sets relKey to 3, and pads
		// the text to the 10-byte record.
		assertFalse(rel.start(FileConstants.GE, relKey));
		assertFalse(rel.readNext(r));
		assertEquals("RECORD 3  ", r.toText());
		assertEquals(3, relKey.toInt());
		relKey.move(1);
		assertFalse(rel.delete());
		// After record 1 is deleted, the read that follows finds nothing and sets status 23.
		assertTrue(rel.read(r, 0, null));
		assertEquals("23", status.toText());
		assertTrue(rel.close());

		seqFile seq = RecordFile.getSeqFile((Context) null, "VSQL:vdbt_seq");
		assertTrue(seq instanceof VSQLSequentialFile);
		seq.declare(false, "VSQL:vdbt_seq", 0, null, ' ', status, 0, 0, false, 10, 10, null, false,
				null, 0, null, 0, null, 0, null, 0, null);
		assertTrue(seq.open(FileConstants.WRITE));
		r.move("FIRST");
		assertFalse(seq.write(r));
		r.move("SECOND");
		assertFalse(seq.write(r));
		assertTrue(seq.close());
		// In IO_2 mode rewrite replaces the record just read: FIRST becomes FIRST, NEW, which
		// fills the 10 bytes exactly. Reopening for input below shows that the change was stored.
		assertTrue(seq.open(FileConstants.IO_2));
		assertFalse(seq.read(r));
		r.move("FIRST, NEW");
		assertFalse(seq.rewrite(r));
		assertFalse(seq.read(r));
		assertEquals("SECOND    ", r.toText());
		assertTrue(seq.read(r));
		assertEquals("10", status.toText());
		assertTrue(seq.close());
		assertTrue(seq.open(FileConstants.READ));
		assertFalse(seq.read(r));
		assertEquals("FIRST, NEW", r.toText());
		assertTrue(seq.close());
	}

	@Test
	void missingTableAndSqlErrors() throws Exception {
		idxFile f = RecordFile.getIdxFile((Context) null, "VDB:vdbt_none");
		f.declare(false, "VDB:vdbt_none", 0, status, DYNAMIC, id, 0, 0, false, 20, 20, null);
		f.endDeclare();
		// A missing table gives status 35. OPTIONAL turns it into a successful open with status
		// 05, and the first read then reports end of file.
		assertFalse(f.open(FileConstants.READ));
		assertEquals("35", status.toText());
		assertTrue(f.open(FileConstants.READ | FileConstants.OPTIONAL));
		assertEquals("05", status.toText());
		assertTrue(f.readNext(rec));
		assertEquals("10", status.toText());
		assertTrue(f.close());

		// a table of that name that is not a VDB file: the SELECT fails
		try (Connection c = PostgreSQL.connect(); Statement s = c.createStatement()) {
			// A table with the right name but other columns still opens, and the first read fails
			// with status 30.
			s.execute("CREATE TABLE vdbt_bad (x INT)");
		}
		idxFile bad = RecordFile.getIdxFile((Context) null, "VDB:vdbt_bad");
		bad.declare(false, "VDB:vdbt_bad", 0, status, DYNAMIC, id, 0, 0, false, 20, 20, null);
		bad.endDeclare();
		assertTrue(bad.open(FileConstants.READ));
		assertTrue(bad.readNext(rec));
		assertEquals("30", status.toText());
		assertTrue(bad.close());
	}
}
