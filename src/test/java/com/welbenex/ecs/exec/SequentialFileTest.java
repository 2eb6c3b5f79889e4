/*
 * Exercises sequential files built through RecordFile.getSeqFile, plus one raw smartFile. Every
 * file declared here reports into the same status field and moves data through the same 10-byte
 * record field. The tests cover output, extend and input opens with their status codes, forced
 * extend, line-sequential output, a LINAGE page, missing and optional files, a name taken from a
 * data item, a CODE-SET table, ZOS: routing and SSLSERVER: sockets.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sequential, line-sequential and print files through seqFile and smartFile. */
class SequentialFileTest {
	@TempDir
	Path dir;

	/**
	 * Each file declared by the helper stores its two-character status here, starting from "00".
	 */
	private final Variable status = new Variable("X(2)", "00");
	private final Variable rec = new Variable("X(10)", "");

	/**
	 * With a positive linage, two further arguments become 1 instead of -1; the print test expects
	 * one-line bottom and top margins from exactly this helper.
	 */
	private seqFile declare(String name, boolean optional, int linage) {
		seqFile f = RecordFile.getSeqFile((Context) null);
		f.declare(optional, dir.resolve(name).toString(), 0, null, ' ', status, 0, 0, false, 1, 10, null, false,
				null, linage, null, -1, null, linage > 0 ? 1 : -1, null, linage > 0 ? 1 : -1, null);
		return f;
	}

	@Test
	void writeExtendAndReadToEnd() {
		seqFile f = declare("seq.dat", false, -1);
		assertTrue(f.open(FileConstants.WRITE));
		assertEquals("00", status.toString());
		for (String s : new String[] { "alpha", "beta" }) {
			rec.move(s);
			// The boolean result of write is ignored here; the status item alone is checked after
			// each record.
			f.write(rec);
			assertEquals("00", status.toString());
		}
		assertTrue(f.close());
		// EXTEND appends after the existing records, so the read back gives alpha, beta, gamma in
		// that order.
		assertTrue(f.open(FileConstants.EXTEND));
		rec.move("gamma");
		f.write(rec);
		assertEquals("00", status.toString());
		f.close();

		assertTrue(f.open(FileConstants.READ));
		StringBuilder read = new StringBuilder();
		while (!f.read(rec))
			read.append(rec.toString().trim()).append(',');
		assertEquals("alpha,beta,gamma,", read.toString());
		assertEquals("10", status.toString());
		// a READ after the end-of-file status, and every READ after that
		f.read(rec);
		// Status 46 follows a read past the end-of-file status and stays 46 on the next read.
		assertEquals("46", status.toString());
		f.read(rec);
		assertEquals("46", status.toString());
		f.close();
		// Closing and reopening resets the position, so the first read succeeds again with status
		// 00.
		assertTrue(f.open(FileConstants.READ));
		assertFalse(f.read(rec));
		assertEquals("00", status.toString());
		f.close();
	}

	/** A file forced to extend (DISP=MOD): an OUTPUT open keeps the records already there. */
	@Test
	void forcedExtendKeepsRecordsOnOutput() {
		seqFile f = declare("mod.dat", false, -1);
		f.open(FileConstants.WRITE);
		rec.move("old");
		f.write(rec);
		f.close();
		// The flag is set between opens, so only the second OUTPUT open appends after "old".
		f.forceExtend = true;
		assertTrue(f.open(FileConstants.WRITE));
		rec.move("new");
		f.write(rec);
		f.close();
		f.open(FileConstants.READ);
		StringBuilder read = new StringBuilder();
		while (!f.read(rec))
			read.append(rec.toString().trim()).append(',');
		f.close();
		assertEquals("old,new,", read.toString());
	}

	@Test
	void lineSequentialRecordsAreLines() throws Exception {
		seqFile f = declare("lines.txt", false, -1);
		f.setLineSequential(true);
		f.open(FileConstants.WRITE);
		rec.move("one");
		f.write(rec);
		rec.move("two");
		f.write(rec);
		f.close();
		// The expected text uses smartFile's own separator and holds "one", not a 10-character
		// padded record, so trailing spaces are not written.
		String sep = new String(smartFile.lineSeparatorBytes);
		assertEquals("one" + sep + "two" + sep, Files.readString(dir.resolve("lines.txt")));
		f.open(FileConstants.READ);
		assertFalse(f.read(rec));
		assertEquals("one", rec.toString().trim());
		f.close();
	}

	@Test
	void printFileEndsPageAfterLinage() throws Exception {
		seqFile f = declare("print.txt", false, 3);
		f.setLineSequential(true);
		f.open(FileConstants.WRITE);
		boolean[] endOfPage = new boolean[4];
		for (int i = 0; i < 4; i++) {
			rec.move("L" + i);
			// The two-argument write reports end of page. With linage 3, only the third line, L2
			// at index 2, returns true, and L3 starts the next page.
			endOfPage[i] = f.write(rec, true);
		}
		f.close();
		assertArrayEquals(new boolean[] { false, false, true, false }, endOfPage);
		// After L2 come the empty bottom-margin line and the empty top-margin line, then L3.
		String sep = new String(smartFile.lineSeparatorBytes);
		// bottom and top margins of one line each after the three-line page body
		assertEquals("L0" + sep + "L1" + sep + "L2" + sep + sep + sep + "L3" + sep,
				Files.readString(dir.resolve("print.txt")));
	}

	@Test
	void statusCodesOfOpenAndWrongModes() {
		seqFile missing = declare("missing.dat", false, -1);
		// A missing file that is not optional fails to open with status 35, and is not created, as
		// the last assertion checks.
		assertFalse(missing.open(FileConstants.READ));
		assertEquals("35", status.toString());

		seqFile optional = declare("optional.dat", true, -1);
		// A missing optional file opens with status 05, and its first read ends at once with
		// status 10.
		assertTrue(optional.open(FileConstants.READ));
		assertEquals("05", status.toString());
		assertTrue(optional.read(rec));
		assertEquals("10", status.toString());
		optional.close();

		seqFile f = declare("input.dat", false, -1);
		f.open(FileConstants.WRITE);
		f.close();
		f.open(FileConstants.READ);
		rec.move("x");
		// A WRITE on a file opened for input gives status 48.
		f.write(rec);
		assertEquals("48", status.toString());
		f.close();
		assertFalse(new File(dir.toFile(), "missing.dat").exists());
	}

	/** ASSIGN TO a data item: the name it holds at OPEN is used, its format prefix taken off. */
	@Test
	void nameHeldInAnItemKeepsItsPrefixOutOfThePath() {
		Variable name = new Variable("X(200)", "");
		seqFile f = RecordFile.getSeqFile((Context) null);
		f.declare(false, name, 0, null, ' ', status, 0, 0, false, 1, 10, null, false, null, -1, null, -1, null, -1,
				null, -1, null);
		// The name is moved in after declare and is read at OPEN; the "ec:" prefix is dropped, so
		// named.dat itself is created.
		name.move("ec:" + dir.resolve("named.dat"));
		assertTrue(f.open(FileConstants.WRITE));
		rec.move("named");
		f.write(rec);
		f.close();
		assertEquals("00", status.toString());
		assertTrue(new File(dir.toFile(), "named.dat").exists());
	}

	/** CODE-SET: bytes on disk are the positions of the characters in the table, high ones too. */
	@Test
	void codeSetTranslatesHighBytesBothWays() throws Exception {
		StringBuilder table = new StringBuilder();
		// Character c sits at position 255 - c, so 'a' (97) is written as byte 158, above 127, and
		// read back as 'a'.
		for (int i = 0; i < 256; i++)
			table.append((char) (255 - i));
		seqFile f = RecordFile.getSeqFile((Context) null);
		f.declare(false, dir.resolve("codeset.dat").toString(), 0, null, ' ', status, 0, 0, false, 10, 10, null, false,
				null, -1, null, -1, null, -1, null, -1, table.toString());
		f.open(FileConstants.WRITE);
		rec.move("alpha");
		f.write(rec);
		f.close();
		byte[] disk = Files.readAllBytes(dir.resolve("codeset.dat"));
		assertEquals((byte) (255 - 'a'), disk[0]);
		f.open(FileConstants.READ);
		assertFalse(f.read(rec));
		assertEquals("alpha", rec.toString().trim());
		f.close();
	}

	/** A ZOS: name is routed to the zOS sequential file, which keeps the DD's file. */
	@Test
	void zosNameIsRoutedToTheDdFile() {
		// The property is the upper-case form of the name after ZOS:, and the finally block clears
		// it again.
		System.setProperty("SEQTESTDD", dir.resolve("dd.dat").toString());
		try {
			seqFile f = RecordFile.getSeqFile((Context) null, "ZOS:seqtestdd");
			assertEquals("com.welbenex.ecs.zos.zOSSequentialFile", f.getClass().getName());
			// No filename is passed, since the file comes from the property.
			f.declare(false, (String) null, 0, null, ' ', status, 0, 0, false, 1, 10, null, false, null, -1, null, -1,
					null, -1, null, -1, null);
			assertTrue(f.open(FileConstants.WRITE));
			rec.move("zos");
			f.write(rec);
			f.close();
		} finally {
			System.clearProperty("SEQTESTDD");
		}
		assertTrue(new File(dir.toFile(), "dd.dat").exists());
	}

	/** A second file named SSLSERVER: listens on its own socket as the first does (port 0: any free one). */
	@Test
	void eachSslServerFileListens() throws Exception {
		// Both passes must get a ServerSocket on port 0, that is, on any free port. Each socket is
		// closed so that it releases its port.
		for (int i = 0; i < 2; i++) {
			smartFile f = new smartFile();
			f.setFilename("SSLSERVER:0");
			assertNotNull(f.getObject(), "file " + i);
			((java.net.ServerSocket) f.getObject()).close();
		}
	}
}
