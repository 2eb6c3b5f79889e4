/*
 * Writes SMAP files whose *D section lists paragraphs, files, programs and variables, and checks
 * what CobolSmapProgInfo offers for content assist. Names are available at once, while the
 * variable tree may not be. The tests therefore poll getVariableStack up to 100 times at 50 ms, 5
 * seconds in all, before using it. The second test rewrites the file after loading and expects the
 * new names and loading to have ended.
 */
package com.welbenex.ecd.ui.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The names content assist proposes, read from the vendor section of a program's SMAP. */
class CobolSmapProgInfoTest {

	@TempDir
	File dir;

	@Test
	void smapNamesAndVariablesForProposals() throws Exception {
		File smap = new File(dir, "hello.java.smap");
		// MAIN_PARA#END-PARA gives two paragraph names, and VAR-INFO describes program HELLO with
		// WS-REC holding WS-A, X(10), and WS-B, 9(4).
		Files.writeString(smap.toPath(), String.join("\n", "SMAP", "hello.java", "COBOL", "*S COBOL", "*L", "1!0!5:10~",
				"*D", "@PARA", "MAIN_PARA#END-PARA", "@FILE", "CUSTFILE", "@PGM", "Hello", "@VAR-INFO",
				"#HELLO~1[WS-REC:ws_rec::0:0[WS-A:ws_a:X(10):0:0;WS-B:ws_b:9(4):0:1]]*", "*E", ""));
		CobolSmapProgInfo info = new CobolSmapProgInfo(smap.getPath());
		// Underscores become hyphens, and the list comes back sorted.
		assertEquals(List.of("END-PARA", "MAIN-PARA"), info.getParaNames());
		assertEquals(List.of("CUSTFILE"), info.getFileNames());
		assertEquals(List.of("Hello"), info.getPgmNames());
		CobolVariableElement vars = null;
		for (int i = 0; i < 100 && (vars = info.getVariableStack()) == null; i++)
			Thread.sleep(50);
		// The root's first child's first child is the working-storage section node.
		CobolVariableElement section = vars.getChildren()[0].getChildren()[0];
		assertEquals("[Working Storage Section]", new String(section.getName()));
		CobolVariableElement rec = section.getChildren()[0];
		assertEquals("WS-REC", new String(rec.getName()));
		assertEquals("9(4)", new String(rec.getChildren()[1].getPicString()));
		// WS-B, the only entry whose last value is 1, is the one reported unused.
		assertEquals(true, rec.getChildren()[1].isUnused());
	}

	@Test
	void reloadWithoutVariableSectionEndsLoading() throws Exception {
		File smap = new File(dir, "hello.java.smap");
		Files.writeString(smap.toPath(), String.join("\n", "SMAP", "*D", "@PARA", "MAIN_PARA", "@VAR-INFO",
				"#HELLO~1[WS-A:ws_a:X(10):0:0]*", "*E", ""));
		CobolSmapProgInfo info = new CobolSmapProgInfo(smap.getPath());
		// Waits for the first load before rewriting the file.
		for (int i = 0; i < 100 && info.getVariableStack() == null; i++)
			Thread.sleep(50);
		Files.writeString(smap.toPath(), String.join("\n", "SMAP", "*D", "@PARA", "NEXT_PARA", "*E", ""));
		// Moves the file time two seconds on, so the rewrite shows as a change even if both writes
		// fall in the same timestamp tick.
		smap.setLastModified(smap.lastModified() + 2000);
		assertEquals(List.of("NEXT-PARA"), info.getParaNames());
		// The new file has no @VAR-INFO, yet loading does not stay pending.
		assertEquals(false, info.isLoading());
	}
}
