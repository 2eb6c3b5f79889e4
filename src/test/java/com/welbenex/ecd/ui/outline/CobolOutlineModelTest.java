/*
 * Builds a CobolOutlineModel tree from an .omap written to a temp directory and compares it with
 * the string tree makes. Each omap line is TYPE#NAME#LINE, with a path after CP. Per the
 * expectation, a PID opens a nested program that the matching EP closes. A second createModel for
 * the same files returns the same root, and getModelFile maps it back to the source file.
 */
package com.welbenex.ecd.ui.outline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program tree read from an .omap of the compiler's form. */
class CobolOutlineModelTest {

	@TempDir
	File dir;

	/**
	 * Renders an element as TYPE:name@line followed by its children in parentheses, separated by
	 * spaces; setLength drops the space after the last child.
	 */
	private static String tree(CobolOutlineElement e) {
		StringBuilder sb = new StringBuilder(e.getType() + ":" + e.getName() + "@" + e.getLine());
		if (e.hasChildren()) {
			sb.append('(');
			for (CobolOutlineElement c : e.getChildren())
				sb.append(tree(c)).append(' ');
			sb.setLength(sb.length() - 1);
			sb.append(')');
		}
		return sb.toString();
	}

	@Test
	void omapBecomesProgramTree() throws Exception {
		// HELLO.cbl is never created; only the omap is written.
		File cbl = new File(dir, "HELLO.cbl");
		File omap = new File(dir, "HELLO.cbl.omap");
		Files.writeString(omap.toPath(), String.join("\n", "PID#HELLO#2", "ID#IDENTIFICATION#1", "DD#DATA#5",
				"CP#CUST#7#/src/CUST.cpy", "PD#PROCEDURE#10", "PID#SUB#20", "PD#PROCEDURE#22", "EP#SUB#30",
				"PARA#MAIN-END#31", "EP#HELLO#40", "bad line", ""));
		CobolOutlineElement root = CobolOutlineModel.createModel(cbl, omap);
		// After EP#SUB, MAIN-END goes back under HELLO; the final EP and the malformed line add
		// nothing.
		assertEquals("FILE:HELLO.cbl@0(PID:HELLO@2(ID:IDENTIFICATION@1 DD:DATA@5 CP:CUST@7 PD:PROCEDURE@10 "
				+ "PID:SUB@20(PD:PROCEDURE@22) PARA:MAIN-END@31))", tree(root));
		// Child 2 of HELLO is the CP entry, which keeps the path as extra info.
		assertEquals("/src/CUST.cpy", root.getChildren()[0].getChildren()[2].getExtraInfo());
		assertSame(root, CobolOutlineModel.createModel(cbl, omap));
		assertEquals(cbl, CobolOutlineModel.getModelFile(root));
	}
}
