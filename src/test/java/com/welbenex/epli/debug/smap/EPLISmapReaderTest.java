package com.welbenex.epli.debug.smap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Java lines of a generated class map to PL/I lines and back through the .java.smap the compiler
 * writes beside the Java source (JSR-45 layout with the PLI stratum).
 */
class EPLISmapReaderTest {

	private static final String SMAP =
			  "SMAP\n"
			+ "HELLO.java\n"
			+ "PLI\n"
			+ "*S PLI\n"
			+ "*F\n"
			+ "+ 1 hello.pli\n"
			+ "/ws/p/pli_source/hello.pli\n"
			+ "2 inc.inc\n"
			+ "*L\n"
			+ "1#1:20,1,1\n"
			+ "3:25,3,1\n"
			+ "4,2:30,2,1\n"
			+ "7#2:40,1,2\n"
			+ "*E\n";

	private static String write(Path dir, String text) throws IOException {
		Path smap = dir.resolve("HELLO.java.smap");
		Files.writeString(smap, text);
		return smap.toString();
	}

	@Test
	void javaLinesMapToPliLinesAndBack(@TempDir Path dir) throws Exception {
		String path = write(dir, SMAP);
		EPLISmapReader reader = EPLISmapUtils.getSMAPReader(path);
		assertEquals("hello.pli", EPLISmapUtils.getSourceFileName(path));
		assertEquals(1, reader.getFileId("PLI", "hello.pli"));
		// PL/I line 3 starts at Java line 25 and spans three Java lines
		int[] forward = reader.getMappedLine("PLI", 1, 3);
		assertEquals(1, forward[0]);
		assertEquals(3, forward[1]);
		assertEquals(25, forward[3]);
		assertEquals(3, forward[4]);
		// Java line 26 lies in the code of PL/I line 3
		int[] back = reader.getReverseMappedLine("PLI", 26);
		assertArrayEquals(new int[] {1, 3}, new int[] {back[0], back[1]});
		// PL/I line 5 is the second line of the "4,2" entry: Java line 30 + 1 * 2
		int[] repeated = reader.getMappedLine("PLI", 1, 5);
		assertEquals(4, repeated[1]);
		assertEquals(32, repeated[3] + (5 - repeated[1]) * repeated[4]);
		// the include's line 7 is file 2
		assertEquals(2, reader.getReverseMappedLine("PLI", 40)[0]);
	}

	/** A file without line entries has none, and so has every file of a stratum without a line section. */
	@Test
	void lineEntriesAreThoseOfTheFileAsked(@TempDir Path dir) throws Exception {
		EPLISmapReader reader = new EPLISmapReader(write(dir, SMAP.replace("*L\n", "3 none.inc\n*L\n").replace("*E\n", "*S DBG\n*F\n1 hello.pli\n*E\n")));
		assertTrue(reader.hasSmapLinesEntries("PLI", 2));
		assertFalse(reader.hasSmapLinesEntries("PLI", 3));
		assertFalse(reader.hasSmapLinesEntries("DBG", 1));
		assertNull(reader.getMappedLine("DBG", 1, 1));
	}

	@Test
	void unmappedLinesAndBrokenFiles(@TempDir Path dir) throws Exception {
		EPLISmapReader reader = new EPLISmapReader(write(dir, SMAP));
		assertNull(reader.getMappedLine("PLI", 1, 2));
		assertThrows(IOException.class, () -> new EPLISmapReader(write(dir, "SMAP\nHELLO.java\nPLI\n*S PLI\n*L\n1:20,1,1\n")));
		assertThrows(IOException.class, () -> new EPLISmapReader(write(dir, "JAVA\nHELLO.java\n")));
	}
}
