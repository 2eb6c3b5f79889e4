package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Indexed files in each on-disk format idxFile picks by protocol (the default format, MF, ACU)
 * and through the stand-in connectors (ISAM, ACON, AS400): primary and alternate keys with
 * duplicates, read by key, START, READ NEXT/PREVIOUS, REWRITE, DELETE and reopen.
 */
class IndexedFileTest {
	@TempDir
	Path dir;

	private final Memory m = new Memory(100, "WS");
	private final Variable rec = new Variable(), primary = new Variable(), alternate = new Variable(),
			status = new Variable();

	IndexedFileTest() {
		rec.declare(m, 0, 20, "REC", null, null, null, null, null, 0);
		primary.declare(m, 0, 5, "K1", null, null, rec, null, null, 0);
		alternate.declare(m, 5, 5, "K2", null, null, rec, null, primary, 0);
		status.declare(m, 30, 2, "ST", null, "00", null, null, null, 0);
	}

	private idxFile declare(String name) {
		idxFile f = RecordFile.getIdxFile((Context) null);
		f.declare(false, name, 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, 20, 20, null);
		f.alternateKey(alternate, FileConstants.DUPLICATES);
		f.endDeclare();
		return f;
	}

	private String readAll(idxFile f, boolean forward) {
		StringBuilder s = new StringBuilder();
		while (!(forward ? f.readNext(rec) : f.readPrevious(rec)) && f.isOK())
			s.append(rec.toString().substring(0, 5)).append(',');
		return s.toString();
	}

	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:", "ISAM:", "ACON:", "AS400:" })
	void keysStartReadRewriteDeleteAndReopen(String protocol) {
		String name = protocol + dir.resolve("idx.dat");
		idxFile f = declare(name);
		assertTrue(f.open(FileConstants.WRITE));
		String[] rows = { "00003BBBBBthird", "00001AAAAAfirst", "00002BBBBBsecond", "00004CCCCCfourth" };
		String[] statuses = { "00", "00", "02", "00" };
		for (int i = 0; i < rows.length; i++) {
			rec.move(rows[i]);
			assertFalse(f.write(rec), rows[i]);
			assertEquals(statuses[i], status.toString(), rows[i]);
		}
		rec.move("00002XXXXXagain");
		assertTrue(f.write(rec));
		assertEquals("22", status.toString());
		f.close();

		f = declare(name);
		assertTrue(f.open(FileConstants.IO_2));
		primary.move("00002");
		assertFalse(f.read(rec));
		assertEquals("00002BBBBBsecond", rec.toString().trim());
		primary.move("00009");
		assertTrue(f.read(rec));
		assertEquals("23", status.toString());

		primary.move("00002");
		assertFalse(f.start(FileConstants.GE, primary));
		assertEquals("00002,00003,00004,", readAll(f, true));
		assertEquals("10", status.toString());
		// Past the end, READ PREVIOUS returns the last record.
		assertFalse(f.readPrevious(rec));
		assertEquals("00004", rec.toString().substring(0, 5));

		alternate.move("BBBBB");
		assertFalse(f.start(FileConstants.EQ, alternate));
		assertEquals("00003,00002,00004,", readAll(f, true));

		primary.move("00003");
		f.read(rec);
		rec.move("00003ZZZZZrewritten");
		assertFalse(f.rewrite(rec));
		primary.move("00001");
		f.read(rec);
		assertFalse(f.delete());
		f.close();

		f = declare(name);
		f.open(FileConstants.READ);
		primary.move("00000");
		f.start(FileConstants.GE, primary);
		assertEquals("00002,00003,00004,", readAll(f, true));
		primary.move("00003");
		f.read(rec);
		assertEquals("00003ZZZZZrewritten", rec.toString().trim());
		f.close();
	}

	/**
	 * Enough records to split and merge the trees of the default, MF and ACU formats; in ACU the
	 * alternate key's runs of equal keys span several nodes.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void manyRecordsStayInKeyOrder(String protocol) {
		String name = protocol + dir.resolve("many.dat");
		idxFile f = declare(name);
		f.open(FileConstants.WRITE);
		List<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < 300; i++)
			keys.add(i);
		Collections.shuffle(keys, new Random(7));
		for (int k : keys) {
			rec.move(String.format("%05dG%dXXXd%d", k, k % 7, k));
			assertFalse(f.write(rec));
		}
		f.close();
		f = declare(name);
		f.open(FileConstants.IO_2);
		for (int k = 0; k < 300; k += 2) {
			primary.move(String.format("%05d", k));
			f.read(rec);
			assertFalse(f.delete(), "delete " + k);
		}
		primary.move("00000");
		f.start(FileConstants.GE, primary);
		String[] left = readAll(f, true).split(",");
		assertEquals(150, left.length);
		for (int i = 0; i < left.length; i++)
			assertEquals(String.format("%05d", 2 * i + 1), left[i]);
		alternate.move("G3XXX");
		f.start(FileConstants.EQ, alternate);
		int g3 = 0;
		while (!f.readNext(rec) && f.isOK() && rec.toString().startsWith("G3", 5))
			g3++;
		assertEquals(22, g3);
		f.close();
	}

	/** A WRITE refused for a twin primary key leaves the position of a browse either way. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void refusedWriteLeavesTheBrowsePosition(String protocol) {
		idxFile f = declare(protocol + dir.resolve("twin.dat"));
		f.open(FileConstants.WRITE);
		for (String r : new String[] { "00010ADMXXann", "00020HRSXXdave", "00030ENGXXbob", "00040ENGXXcarol" }) {
			rec.move(r);
			f.write(rec);
		}
		f.close();
		f.open(FileConstants.IO_2);
		primary.move("00000");
		f.start(FileConstants.GE, primary);
		f.readNext(rec);
		rec.move("00030ENGXXtwin");
		assertTrue(f.write(rec));
		assertEquals("00020,00030,00040,", readAll(f, true));
		primary.move("00040");
		f.start(FileConstants.LE, primary);
		f.readPrevious(rec);
		rec.move("00010ADMXXtwin");
		assertTrue(f.write(rec));
		assertEquals("00030,00020,00010,", readAll(f, false));
		f.close();
	}

	/** A file declared without a record size holds records as long as its record description. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void withoutRecordSizeTheRecordLengthHolds(String protocol) {
		idxFile f = RecordFile.getIdxFile((Context) null);
		f.declare(false, protocol + dir.resolve("nosize.dat"), 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, -1, -1, null);
		f.endDeclare();
		five(f);
		primary.move("00020");
		assertFalse(f.read(rec));
		assertEquals("00020HRSXXdave", rec.toString().trim());
		f.close();
	}

	/** So does a ZOS: data set declared without a record size. */
	@org.junit.jupiter.api.Test
	void zosWithoutRecordSizeTheRecordLengthHolds() {
		System.setProperty("ZOSTESTDD", dir.resolve("nosize").toString());
		try {
			idxFile f = RecordFile.getIdxFile((Context) null, "ZOS:zostestdd");
			f.declare(false, "zostestdd", 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, -1, -1, null);
			f.endDeclare();
			five(f);
			primary.move("00020");
			assertFalse(f.read(rec));
			assertEquals("00020HRSXXdave", rec.toString().trim());
			f.close();
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}

	/** The mainframe record API stand-in behind zOSIndexedFile ("ZOS:" names a DD). */
	@org.junit.jupiter.api.Test
	void zosDataSetThroughDdName() {
		System.setProperty("ZOSTESTDD", dir.resolve("ksds").toString());
		try {
			for (int round = 0; round < 2; round++) {
				idxFile f = RecordFile.getIdxFile((Context) null, "ZOS:zostestdd");
				f.declare(false, "zostestdd", 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, 20, 20, null);
				f.alternateKey(alternate, FileConstants.DUPLICATES);
				f.endDeclare();
				if (round == 0) {
					assertTrue(f.open(FileConstants.WRITE));
					for (String r : new String[] { "00002BBBBBtwo", "00001AAAAAone", "00003AAAAAthree" }) {
						rec.move(r);
						assertFalse(f.write(rec));
					}
					// a key-sequenced data set refuses a second record with the same primary key
					rec.move("00002CCCCCagain");
					assertTrue(f.write(rec));
					assertEquals("22", status.toString());
				} else {
					assertTrue(f.open(FileConstants.READ));
					primary.move("00002");
					assertFalse(f.read(rec));
					assertEquals("00002BBBBBtwo", rec.toString().trim());
					primary.move("00009");
					assertTrue(f.read(rec));
					assertEquals("23", status.toString());
					primary.move("00001");
					assertFalse(f.start(FileConstants.GE, primary));
					assertEquals("00001,00002,00003,", readAll(f, true));
					assertEquals("10", status.toString());
					// a READ after the end-of-file status, and every READ after that
					assertTrue(f.readNext(rec));
					assertEquals("46", status.toString());
					assertTrue(f.readNext(rec));
					assertEquals("46", status.toString());
					primary.move("00002");
					assertFalse(f.start(FileConstants.LE, primary));
					assertEquals("00002,00001,", readAll(f, false));
					assertEquals("10", status.toString());
					// by the alternate key: START and READ NEXT in its order, READ by its value
					alternate.move("AAAAA");
					assertFalse(f.start(FileConstants.GE, alternate));
					assertEquals("00001,00003,00002,", readAll(f, true));
					alternate.move("BBBBB");
					assertFalse(f.read(rec, alternate));
					assertEquals("00002BBBBBtwo", rec.toString().trim());
					// 02: the next record has the same alternate key, and READ NEXT reads it
					alternate.move("AAAAA");
					assertFalse(f.read(rec, alternate));
					assertEquals("02", status.toString());
					assertFalse(f.readNext(rec));
					assertEquals("00003AAAAAthree", rec.toString().trim());
				}
				f.close();
				// a READ on the closed file
				assertTrue(f.readNext(rec));
				assertEquals("47", status.toString());
			}
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}

	/** In dynamic access a ZOS: DELETE or REWRITE acts on the primary key in the record, and leaves a browse. */
	@org.junit.jupiter.api.Test
	void zosDeleteAndRewriteByKey() {
		System.setProperty("ZOSTESTDD", dir.resolve("bykey").toString());
		try {
			idxFile f = RecordFile.getIdxFile((Context) null, "ZOS:zostestdd");
			f.declare(false, "zostestdd", 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, 20, 20, null);
			f.endDeclare();
			f.open(FileConstants.WRITE);
			for (String r : new String[] { "00010ADMXXann", "00020HRSXXdave", "00030ENGXXbob", "00040ENGXXcarol" }) {
				rec.move(r);
				f.write(rec);
			}
			f.close();
			f.open(FileConstants.IO_2);
			primary.move("00020");
			f.read(rec);
			primary.move("00010");
			assertFalse(f.delete());
			f.readNext(rec);
			assertEquals("00030ENGXXbob", rec.toString().trim());
			rec.move("00040ENGXXcarol2");
			assertFalse(f.rewrite(rec));
			primary.move("00010");
			assertTrue(f.delete());
			assertEquals("23", status.toString());
			primary.move("00000");
			f.start(FileConstants.GE, primary);
			assertEquals("00020,00030,00040,", readAll(f, true));
			primary.move("00040");
			f.read(rec);
			assertEquals("00040ENGXXcarol2", rec.toString().trim());
			f.close();
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}

	/** A WRITE to a ZOS: data set, written or refused, leaves the position and direction of a browse. */
	@org.junit.jupiter.api.Test
	void zosWriteLeavesTheBrowsePosition() {
		System.setProperty("ZOSTESTDD", dir.resolve("browse").toString());
		try {
			idxFile f = RecordFile.getIdxFile((Context) null, "ZOS:zostestdd");
			f.declare(false, "zostestdd", 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, 20, 20, null);
			f.alternateKey(alternate, FileConstants.DUPLICATES);
			f.endDeclare();
			f.open(FileConstants.WRITE);
			for (String r : new String[] { "00010ADMXXann", "00020HRSXXdave", "00030ENGXXbob", "00040ENGXXcarol", "00050ENGXXerin" }) {
				rec.move(r);
				f.write(rec);
			}
			f.close();
			assertTrue(f.open(FileConstants.IO_2));
			alternate.move("ENGXX");
			f.start(FileConstants.GE, alternate);
			f.readNext(rec);
			rec.move("00060ADMXXfrank");
			assertFalse(f.write(rec));
			assertEquals("00040,00050,00020,", readAll(f, true));
			primary.move("00040");
			f.start(FileConstants.LE, primary);
			f.readPrevious(rec);
			assertTrue(f.write(rec));
			assertEquals("00030,00020,00010,", readAll(f, false));
			f.close();
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}

	/** Backwards, a record written to a ZOS: data set just below the record last read is read next. */
	@org.junit.jupiter.api.Test
	void zosWriteBelowTheRecordReadBackwards() {
		System.setProperty("ZOSTESTDD", dir.resolve("below").toString());
		try {
			idxFile f = RecordFile.getIdxFile((Context) null, "ZOS:zostestdd");
			f.declare(false, "zostestdd", 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, 20, 20, null);
			f.endDeclare();
			f.open(FileConstants.WRITE);
			for (String r : new String[] { "00030ENGXXbob", "00040ENGXXcarol", "00050ENGXXerin" }) {
				rec.move(r);
				f.write(rec);
			}
			f.close();
			f.open(FileConstants.IO_2);
			primary.move("00099");
			f.start(FileConstants.LE, primary);
			f.readPrevious(rec);
			rec.move("00045ENGXXnew");
			assertFalse(f.write(rec));
			assertEquals("00045,00040,00030,", readAll(f, false));
			f.close();
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}
	/** A ZOS: data set in dynamic access holding five records, open I-O under the DD name ZOSTESTDD. */
	private idxFile zosFive(String name) {
		System.setProperty("ZOSTESTDD", dir.resolve(name).toString());
		idxFile f = RecordFile.getIdxFile((Context) null, "ZOS:zostestdd");
		f.declare(false, "zostestdd", 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, 20, 20, null);
		f.alternateKey(alternate, FileConstants.DUPLICATES);
		f.endDeclare();
		return five(f);
	}

	/** Writes five records to the declared file and opens it I-O. */
	private idxFile five(idxFile f) {
		f.open(FileConstants.WRITE);
		for (String r : new String[] { "00010ADMXXann", "00020HRSXXdave", "00030ENGXXbob", "00040ENGXXcarol", "00050ENGXXerin" }) {
			rec.move(r);
			f.write(rec);
		}
		f.close();
		f.open(FileConstants.IO_2);
		return f;
	}

	/** A ZOS: REWRITE that moves the record to another alternate key leaves a browse by that key on the next record. */
	@org.junit.jupiter.api.Test
	void zosRewriteOfTheAlternateKeyInItsBrowse() {
		try {
			idxFile f = zosFive("transfer");
			alternate.move("ENGXX");
			f.start(FileConstants.EQ, alternate);
			StringBuilder moved = new StringBuilder();
			while (!f.readNext(rec) && f.isOK() && alternate.toString().equals("ENGXX")) {
				moved.append(primary).append(',');
				alternate.move("OPSXX");
				assertFalse(f.rewrite(rec));
			}
			assertEquals("00030,00040,00050,", moved.toString());
			f.close();
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}

	/** An EXTERNAL ZOS: data set opened by one program is read and closed by another that declares it. */
	@org.junit.jupiter.api.Test
	void zosExternalFileOpenedByAnotherProgram() {
		try {
			Context context = new Context();
			idxFile first = zosFive("external");
			first.settingExternalFile(context, "ZOS-EXTERNAL-TEST");
			idxFile second = RecordFile.getIdxFile((Context) null, "ZOS:zostestdd");
			second.declare(false, "zostestdd", 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, 20, 20, null);
			second.endDeclare();
			second.settingExternalFile(context, "ZOS-EXTERNAL-TEST");
			primary.move("00020");
			assertFalse(second.read(rec));
			assertEquals("00020HRSXXdave", rec.toString().trim());
			assertFalse(second.close());
			assertTrue(first.readNext(rec));
			assertEquals("47", status.toString());
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}
	/** A browse by an alternate key goes on from the record read across its DELETE or a REWRITE that moves it. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void browseByAlternateKeyAcrossDeleteAndRewrite(String protocol) {
		idxFile f = five(declare(protocol + dir.resolve("purge.dat")));
		alternate.move("ENGXX");
		f.start(FileConstants.GE, alternate);
		StringBuilder seen = new StringBuilder();
		while (!f.readNext(rec) && f.isOK() && alternate.toString().equals("ENGXX")) {
			seen.append(primary).append(',');
			alternate.move("OPSXX");
			assertFalse(primary.toString().equals("00040") ? f.delete() : f.rewrite(rec));
		}
		assertEquals("00030,00040,00050,", seen.toString());
		f.close();
	}
	/** A DELETE of the first record in key order, or a REWRITE that moves it away on the alternate key, leaves the record after it to be read next. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:", "ZOS:" })
	void deleteOrRewriteOfTheFirstRecord(String protocol) {
		try {
			idxFile f = protocol.equals("ZOS:") ? zosFive("purge") : five(declare(protocol + dir.resolve("purge.dat")));
			primary.move("00000");
			f.start(FileConstants.GE, primary);
			StringBuilder seen = new StringBuilder();
			while (!f.readNext(rec) && f.isOK()) {
				seen.append(primary).append(',');
				if (!alternate.toString().startsWith("ENG"))
					assertFalse(f.delete());
			}
			assertEquals("00010,00020,00030,00040,00050,", seen.toString());
			primary.move("00000");
			f.start(FileConstants.GE, primary);
			assertEquals("00030,00040,00050,", readAll(f, true));
			f.close();
			f = protocol.equals("ZOS:") ? zosFive("first") : five(declare(protocol + dir.resolve("first.dat")));
			alternate.move("AAAXX");
			f.start(FileConstants.GE, alternate);
			f.readNext(rec);
			rec.move("00010ZZZXXann");
			assertFalse(f.rewrite(rec));
			assertEquals("00030,00040,00050,00020,00010,", readAll(f, true));
			f.close();
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}
	/** After the first record in key order is deleted or moved away, READ PREVIOUS finds no record, also past a second change. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void readPreviousAfterTheFirstRecordIsGone(String protocol) {
		String[] scripts = { "S00000 N D P", "SAAAXX N R00010ZZZXXann P", "N D D00030 P", "N D W00025ENGXXnew P", "S00010 D D00020 P" };
		for (int i = 0; i < scripts.length; i++)
			assertEquals(scripts[i].startsWith("S00010") ? "10," : "00010,10,", steps(protocol + dir.resolve("p" + i + ".dat"), scripts[i]), scripts[i]);
	}
	/** After the first record in key order is deleted, a DELETE, WRITE or REWRITE before READ NEXT leaves the browse on the record after it. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void secondChangeAfterTheFirstRecordIsDeleted(String protocol) {
		String[][] cases = { { "S00010 D D00050 N N N N", "00020,00030,00040,10," }, { "N D W00060ADMXXann N N", "00010,00020,00030," },
				{ "N D R00020HRSXXdave N", "00010,00020," } };
		for (int i = 0; i < cases.length; i++)
			assertEquals(cases[i][1], steps(protocol + dir.resolve("n" + i + ".dat"), cases[i][0]), cases[i][0]);
	}

	/**
	 * Runs steps on the five records: S START NOT < a key, N READ NEXT, P READ PREVIOUS, D DELETE (of
	 * a key given), W WRITE, R REWRITE; gives the key of each record read, or the read's status.
	 */
	private String steps(String name, String script) {
		idxFile f = five(declare(name));
		StringBuilder s = new StringBuilder();
		for (String op : script.split(" ")) {
			String arg = op.substring(1);
			Variable key = arg.startsWith("0") ? primary : alternate;
			switch (op.charAt(0)) {
			case 'S': key.move(arg); f.start(FileConstants.GE, key); break;
			case 'N': case 'P':
				if (op.equals("N")) f.readNext(rec); else f.readPrevious(rec);
				s.append(status.toString().startsWith("0") ? primary.toString() : status.toString()).append(',');
				break;
			case 'D': if (!arg.isEmpty()) primary.move(arg); assertFalse(f.delete(), op); break;
			case 'W': rec.move(arg); assertFalse(f.write(rec), op); break;
			default: rec.move(arg); assertFalse(f.rewrite(rec), op);
			}
		}
		f.close();
		return s.toString();
	}
	/** Backwards, the record below one deleted in the browse is read next. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void deleteInABackwardBrowse(String protocol) {
		idxFile f = five(declare(protocol + dir.resolve("back.dat")));
		primary.move("00040");
		f.start(FileConstants.LE, primary);
		f.readPrevious(rec);
		assertFalse(f.delete());
		assertEquals("00030,00020,00010,", readAll(f, false));
		assertEquals("10", status.toString());
		f.close();
	}
	/** A WRITE between START and the first READ leaves the record START found to be read first. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:", "ZOS:" })
	void writeRightAfterStart(String protocol) {
		try {
			idxFile f = protocol.equals("ZOS:") ? zosFive("start") : five(declare(protocol + dir.resolve("start.dat")));
			primary.move("00030");
			f.start(FileConstants.GE, primary);
			rec.move("00025ENGXXnew");
			assertFalse(f.write(rec));
			assertEquals("00030,00040,00050,", readAll(f, true));
			f.close();
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}
	/** A ZOS: REWRITE by key that moves the record a browse reads next leaves the browse on the record after it, either way. */
	@org.junit.jupiter.api.Test
	void zosRewriteOfTheRecordReadNext() {
		try {
			idxFile f = zosFive("next");
			alternate.move("ENGXX");
			f.start(FileConstants.EQ, alternate);
			f.readNext(rec);
			rec.move("00040AAAXXcarol");
			assertFalse(f.rewrite(rec));
			assertEquals("00050,00020,", readAll(f, true));
			f.close();
			f = zosFive("previous");
			alternate.move("FINXX");
			f.start(FileConstants.LE, alternate);
			f.readPrevious(rec);
			rec.move("00040ZZZXXcarol");
			assertFalse(f.rewrite(rec));
			assertEquals("00030,00010,", readAll(f, false));
			f.close();
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}
	/** A DELETE or REWRITE by key between START and the first READ leaves the record START found to be read first, or the next where it is deleted. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:", "ZOS:" })
	void deleteOrRewriteRightAfterStart(String protocol) {
		// START NOT < (1) or NOT > (-1) a key, a DELETE (D) or REWRITE (R) by key, then the records read
		String[][] cases = { { "1", "00030", "R00010", "00030,00040,00050," }, { "-1", "00040", "R00010", "00040,00030,00020,00010," },
				{ "1", "00030", "D00010", "00030,00040,00050," }, { "-1", "00040", "D00010", "00040,00030,00020," },
				{ "-1", "00040", "D00040", "00030,00020,00010," } };
		try {
			for (int i = 0; i < cases.length; i++) {
				String[] c = cases[i];
				idxFile f = protocol.equals("ZOS:") ? zosFive("s" + i) : five(declare(protocol + dir.resolve("s" + i + ".dat")));
				int mode = Integer.parseInt(c[0]);
				primary.move(c[1]);
				f.start(mode, primary);
				rec.move(c[2].substring(1) + "ADMXXnew");
				assertFalse(c[2].startsWith("D") ? f.delete() : f.rewrite(rec), c[2]);
				assertEquals(c[3], readAll(f, mode > 0), c[2]);
				f.close();
			}
		} finally {
			System.clearProperty("ZOSTESTDD");
		}
	}
	/** Where a DELETE or REWRITE takes away the record START found, a first READ the other way than the START's relation reads the record next to it that way. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void firstReadTheOtherWayAfterStartLostItsRecord(String protocol) {
		// START NOT > (-1) or NOT < (1) a key, a DELETE (D) or REWRITE (R) by key, then the records read NEXT (-1) or PREVIOUS (1)
		String[][] cases = { { "-1", "00040", "D00040ENGXX", "00050," }, { "-1", "FINXX", "D00050ENGXX", "00020," },
				{ "-1", "FINXX", "R00050AAAXX", "00020," }, { "1", "00030", "D00030ENGXX", "00020,00010," } };
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			idxFile f = five(declare(protocol + dir.resolve("o" + i + ".dat")));
			int mode = Integer.parseInt(c[0]);
			Variable key = c[1].startsWith("0") ? primary : alternate;
			key.move(c[1]);
			f.start(mode, key);
			rec.move(c[2].substring(1) + "erin");
			assertFalse(c[2].startsWith("D") ? f.delete() : f.rewrite(rec), c[2]);
			assertEquals(c[3], readAll(f, mode < 0), c[2]);
			f.close();
		}
	}
	/** In MF8 one file holds data and index: a record freed by a DELETE is used again once, and the WRITEs after it leave every record as written. */
	@org.junit.jupiter.api.Test
	void mf8WritesAfterADeleteKeepEveryRecord() {
		String name = "MF8:" + dir.resolve("free.dat");
		idxFile f = declare(name);
		f.open(FileConstants.WRITE);
		for (String r : new String[] { "00001AAAAAone", "00002AAAAAtwo", "00003BBBBBthree" }) {
			rec.move(r);
			assertFalse(f.write(rec));
		}
		f.close();
		f = declare(name);
		f.open(FileConstants.IO_2);
		primary.move("00002");
		f.read(rec);
		assertFalse(f.delete());
		for (String r : new String[] { "00004CCCCCfour", "00005CCCCCfive", "00006CCCCCsix" }) {
			rec.move(r);
			assertFalse(f.write(rec));
		}
		f.close();
		f = declare(name);
		f.open(FileConstants.READ);
		primary.move("00000");
		f.start(FileConstants.GE, primary);
		StringBuilder seen = new StringBuilder();
		while (!f.readNext(rec) && f.isOK())
			seen.append(rec.toString().trim()).append(',');
		assertEquals("00001AAAAAone,00003BBBBBthree,00004CCCCCfour,00005CCCCCfive,00006CCCCCsix,", seen.toString());
		f.close();
	}
	/** With automatic record locking, a WRITE or REWRITE that gives an alternate key a value already there still returns 02. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void duplicateStatusWithAutomaticLocking(String protocol) {
		String name = protocol + dir.resolve("locked.dat");
		idxFile f = declare(name);
		f.open(FileConstants.WRITE);
		f.close();
		f = declare(name);
		assertTrue(f.open(FileConstants.IO_2 | FileConstants.OPEN_AUTOMATIC));
		String[] rows = { "00001AAAAAone", "00002AAAAAtwo", "00003BBBBBthree" };
		String[] statuses = { "00", "02", "00" };
		for (int i = 0; i < rows.length; i++) {
			rec.move(rows[i]);
			assertFalse(f.write(rec), rows[i]);
			assertEquals(statuses[i], status.toString(), rows[i]);
		}
		primary.move("00003");
		f.read(rec);
		rec.move("00003AAAAAthree");
		assertFalse(f.rewrite(rec));
		assertEquals("02", status.toString());
		f.close();
	}
	/** Exception handling other than INVALID KEY is entered on an error, not after a successful WRITE or an INVALID KEY. */
	@org.junit.jupiter.api.Test
	void exceptionHandlingOnlyOnErrors() {
		idxFile f = declare(dir.resolve("use.dat").toString());
		f.open(FileConstants.WRITE);
		rec.move("00001AAAAAone");
		assertFalse(f.write(rec));
		assertFalse(f.useExceptionNotInvalid());
		assertTrue(f.write(rec));
		assertEquals("22", status.toString());
		assertFalse(f.useExceptionNotInvalid());
		f.close();
		assertTrue(f.readNext(rec));
		assertEquals("47", status.toString());
		assertTrue(f.useExceptionNotInvalid());
	}
	/** With automatic record locking, a READ NEXT after the end (46) leaves the file free for another program's WRITE. */
	@ParameterizedTest
	@ValueSource(strings = { "", "MF:", "ACU:" })
	void readAfterTheEndLeavesTheFileToOthers(String protocol) {
		String name = protocol + dir.resolve("shared.dat");
		idxFile f = declare(name);
		f.open(FileConstants.WRITE);
		rec.move("00001AAAAAone");
		assertFalse(f.write(rec));
		f.close();
		f = declare(name);
		assertTrue(f.open(FileConstants.IO_2 | FileConstants.OPEN_AUTOMATIC));
		Memory m2 = new Memory(100, "WS2");
		Variable rec2 = new Variable(), primary2 = new Variable(), alternate2 = new Variable(), status2 = new Variable();
		rec2.declare(m2, 0, 20, "REC", null, null, null, null, null, 0);
		primary2.declare(m2, 0, 5, "K1", null, null, rec2, null, null, 0);
		alternate2.declare(m2, 5, 5, "K2", null, null, rec2, null, primary2, 0);
		status2.declare(m2, 30, 2, "ST", null, "00", null, null, null, 0);
		idxFile other = RecordFile.getIdxFile((Context) null);
		other.declare(false, name, 0, status2, FileConstants.DYNAMIC, primary2, 0, 0, false, 20, 20, null);
		other.alternateKey(alternate2, FileConstants.DUPLICATES);
		other.endDeclare();
		assertTrue(other.open(FileConstants.IO_2 | FileConstants.OPEN_AUTOMATIC));
		primary.move("00000");
		f.start(FileConstants.GE, primary);
		assertEquals("00001,", readAll(f, true));
		f.readNext(rec);
		assertEquals("46", status.toString());
		rec2.move("00002BBBBBtwo");
		assertFalse(assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> other.write(rec2)));
		assertEquals("00", status2.toString());
		other.close();
		f.close();
	}
	/** An MF index of 4-byte pointers grown past 2^31 bytes (a sparse file) still finds every node and record. */
	@org.junit.jupiter.api.Test
	void mfIndexPast2GiB() throws Exception {
		String name = "MF:" + dir.resolve("big.dat");
		idxFile f = declare(name);
		f.open(FileConstants.WRITE);
		f.close();
		try (java.io.RandomAccessFile idx = new java.io.RandomAccessFile(dir.resolve("big.idx").toFile(), "rw")) {
			// the end of the key records, at byte 120 of the index header
			idx.seek(120);
			idx.writeLong(1L << 31);
			idx.setLength(1L << 31);
		}
		f = declare(name);
		f.open(FileConstants.IO_2);
		for (int k = 0; k < 200; k++) {
			rec.move(String.format("%05dB%04d", k, k % 3));
			assertFalse(f.write(rec));
		}
		f.close();
		f = declare(name);
		f.open(FileConstants.READ);
		for (int k = 0; k < 200; k++) {
			primary.move(String.format("%05d", k));
			assertFalse(f.read(rec), "read " + k);
			assertEquals("00", status.toString(), "read " + k);
		}
		f.close();
	}
	/** 6-byte MF pointers beyond 2^31 and 2^32 read back and order by their whole value. */
	@org.junit.jupiter.api.Test
	void mfSixBytePointersPast32Bits() {
		MFFilePointer high = new MFFilePointer((1L << 32) + 5, true), low = new MFFilePointer(5, true);
		MFFilePointer read = new MFFilePointer(0, true);
		read.fromByteArray(high.toByteArray());
		assertEquals((1L << 32) + 5, read.getRecordKey());
		read.fromByteArray(new MFFilePointer(1L << 31, true).toByteArray());
		assertEquals(1L << 31, read.getRecordKey());
		assertEquals(1, high.compare(low));
		assertEquals(-1, low.compare(high));
		assertEquals(0, high.compare(high.copy()));
	}
	/** An ACON file declared with no minimum record size opens again after it is made. */
	@org.junit.jupiter.api.Test
	void aconFileWithoutMinimumOpensAgain() {
		String name = "ACON:" + dir.resolve("nomin.dat");
		for (int mode : new int[] { FileConstants.WRITE, FileConstants.IO_2 }) {
			idxFile f = RecordFile.getIdxFile((Context) null);
			f.declare(false, name, 0, status, FileConstants.DYNAMIC, primary, 0, 0, false, 0, 20, null);
			f.endDeclare();
			assertTrue(f.open(mode), "open " + mode);
			f.close();
		}
	}
}
