/*
 * Checks the stream-file runtime. A file named through its DD_ property is written as text through
 * printStream and read back item by item with getData until ENDFILE. A file opened with the DELETE
 * option is removed when it is closed.
 */
package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.epli.runtime.IPLIFile.Attr;

/** Job 3: a stream file named by its DD setting, PUT, then GET DATA from it up to ENDFILE. */
class PLIStreamTest {

	@Test
	void putThenGetDataFromADdNamedFile(@TempDir File dir) throws Exception {
		File data = new File(dir, "data.txt");
		System.setProperty("DD_STRMTST", data.getPath());
		try {
			IPLIFile out = PLIFile.New("STRMTST", EnumSet.of(Attr.STREAM));
			out = PLIFile.Open(out, EnumSet.of(Attr.OUTPUT, Attr.PRINT));
			// Spaces(2) puts exactly two blanks between items, as the file content checked below
			// shows.
			out.printStream().print("A=12, B='it''s'" + PLIStream.Spaces(2) + "C='101'B;");
			out.close();
			assertEquals("A=12, B='it''s'  C='101'B;", Files.readString(data.toPath()));

			// A new declaration of the same name is opened for input after the output file has
			// been closed.
			IPLIFile in = PLIFile.Open(PLIFile.New("STRMTST", EnumSet.of(Attr.STREAM)), EnumSet.of(Attr.INPUT));
			// The second argument gives the target type: an int or String value is returned, while
			// a BitN is filled in place and null is returned.
			assertEquals(12, in.getData("A", 0));
			assertEquals("it's", in.getData("B", ""));
			BitN c = new BitN(3);
			assertNull(in.getData("C", c));
			assertEquals("'101'B", c.toString());
			// After endData no item is left, so the next getData raises ENDFILE.
			in.endData();
			Condition end = assertThrows(Condition.class, () -> in.getData("A", 0));
			assertEquals(Condition.CONDITION.ENDFILE, end.conditiion());
			in.close();
		} finally {
			System.clearProperty("DD_STRMTST");
			PLIFile.Free("STRMTST");
		}
	}

	@Test
	void closingAFileOpenedWithDeleteRemovesIt(@TempDir File dir) throws Exception {
		File data = new File(dir, "scratch.txt");
		try {
			// The title is used as the path, and DELETE makes close remove the file, which exists
			// while it is open.
			IPLIFile out = PLIFile.Open(PLIFile.New("STRMDEL", EnumSet.of(Attr.STREAM)), EnumSet.of(Attr.OUTPUT), data.getPath(), "DELETE");
			out.printStream().print("work");
			assertTrue(data.exists());
			out.close();
			assertFalse(data.exists());
		} finally {
			PLIFile.Free("STRMDEL");
		}
	}
}
