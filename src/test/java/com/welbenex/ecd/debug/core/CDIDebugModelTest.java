/*
 * Writes a SMAP before each test and checks CDIDebugModel's static lookups against it. The lookups
 * cover Java line to COBOL line, COBOL line to Java line, file ids and paths, in-line PERFORM
 * ends, and REPLACING text. Every lookup takes the SMAP path kept in smap.
 */
package com.welbenex.ecd.debug.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Java to COBOL line mapping through a SMAP of the compiler's form. */
class CDIDebugModelTest {

	@TempDir
	File dir;
	String smap;

	@BeforeEach
	void writeSmap() throws Exception {
		File f = new File(dir, "hello.java.smap");
		// File 0 is HELLO.cbl with the path /src/HELLO.cbl, and file 1 is CUST.cpy with no path
		// line; *D holds REPLACING text number 2.
		Files.writeString(f.toPath(), String.join("\n", "SMAP", "hello.java", "COBOL", "*S COBOL", "*F",
				"+ 0 HELLO.cbl", "/src/HELLO.cbl", "1 CUST.cpy", "*L",
				"20!300!340#0:45,2~5", // in-line PERFORM, Java 45-46
				"21!341!360:47~", // statement in the PERFORM, Java 47
				"22!361!380:48~4", // END-PERFORM
				"5!10!30#1:60,3~0!2", // copy file line 5, Java 60-62, REPLACING text 2
				"30!400!420#0:70~1", // INITIALIZE
				"*D", "@REPLACE", "2#==A== BY ==B==", "*E", ""));
		smap = f.getPath();
	}

	@Test
	void javaLinesMapToCobolLines() {
		assertArrayEquals(new int[] { 0, 20, 1, 45, 2, 300, 340, 5, 0, 0 }, CDIDebugModel.getReverseMappedLine(smap, 46));
		// Where nothing follows ~, index 7 is 0.
		assertArrayEquals(new int[] { 0, 21, 1, 47, 1, 341, 360, 0, 0, 0 }, CDIDebugModel.getReverseMappedLine(smap, 47));
		int[] copy = CDIDebugModel.getReverseMappedLine(smap, 62);
		assertEquals(1, copy[0]);
		assertEquals(5, copy[1]);
		// Index 9 holds the REPLACING number 2 given after ! in the copy entry.
		assertEquals(2, copy[9]);
		// 63 lies past 60-62 and 10 lies before any mapped Java line, so both give null.
		assertNull(CDIDebugModel.getReverseMappedLine(smap, 63));
		assertNull(CDIDebugModel.getReverseMappedLine(smap, 10));
		// Index 7 of the INITIALIZE entry is the 1 after its ~.
		assertEquals(1, CDIDebugModel.getReverseMappedLine(smap, 70)[7]);
	}

	@Test
	void cobolLinesMapToJavaLines() {
		assertEquals(70, CDIDebugModel.getMappedJavaLine(smap, 0, 30));
		assertEquals(60, CDIDebugModel.getMappedJavaLine(smap, 1, 5));
		assertEquals(-1, CDIDebugModel.getMappedJavaLine(smap, 0, 5));
		assertEquals(45, CDIDebugModel.getMappedJavaLine(smap, -1, 0));
	}

	@Test
	void filesPerformsAndReplacing() {
		assertEquals(0, CDIDebugModel.getFileId(smap, "/src/HELLO.cbl"));
		// CUST.cpy is matched by its name, even though the path differs.
		assertEquals(1, CDIDebugModel.getFileId(smap, "/elsewhere/CUST.cpy"));
		assertEquals("/src/HELLO.cbl", CDIDebugModel.getSourcePath(smap, 0));
		assertEquals(22, CDIDebugModel.getCobolEndInLinePerform(20, smap));
		assertEquals(-1, CDIDebugModel.getCobolEndInLinePerform(21, smap));
		assertEquals("==A== BY ==B==", CDIDebugModel.getCopyReplaceInfo(null, smap, 2));
		// The name comes from hello.java without its extension.
		assertEquals("hello", CDIDebugModel.getSourceFileName(smap));
	}
}
