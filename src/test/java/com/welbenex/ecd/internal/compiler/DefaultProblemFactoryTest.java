/*
 * Feeds compiler lines of the form "path line: (Col n) - NNNNS text" to DefaultProblemFactory. It
 * then compares each IProblem's file, line, id, severity, message and source range, gathered by
 * fields. A line that does not match gives a null slot, so the array keeps one slot per input
 * line.
 */
package com.welbenex.ecd.internal.compiler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DefaultProblemFactoryTest {

	private static Object[] fields(IProblem p) {
		return new Object[] { p.getOriginatingFileName(), p.getSourceLineNumber(), p.getID(), p.getSeverity(),
				p.getMessage(), p.getSourceStart(), p.getSourceEnd() };
	}

	@Test
	void compilerLinesBecomeProblems() {
		IProblem[] problems = new DefaultProblemFactory().createProblemArray(new String[] {
				"/src/HELLO.cbl 12: (Col 8) - 1234E Undefined name WS-X",
				"/src/HELLO.cbl 3: (Col 1) - 0042W Period missing",
				"/src/HELLO.cbl 9: (Col 2) - 0007I Note",
				"/src/HELLO.cbl 4: (Col 2) - 0008X Unknown severity",
				"compiling HELLO.cbl" });
		// E gives severity 2, and the positions stay -1 when the message carries none.
		assertArrayEquals(new Object[] { "/src/HELLO.cbl", 12, 1234, 2, "Undefined name WS-X", -1, -1 }, fields(problems[0]));
		assertEquals(1, problems[1].getSeverity());
		assertEquals(0, problems[2].getSeverity());
		assertEquals(2, problems[3].getSeverity());
		// A line without the pattern gives null.
		assertNull(problems[4]);
	}

	@Test
	void specialIdsCarryPositionsOrNoFile() {
		DefaultProblemFactory f = new DefaultProblemFactory();
		// For id 2684 a trailing :10,20 is cut from the message and used as the start and end.
		assertArrayEquals(new Object[] { "/src/HELLO.cbl", 3, 2684, 1, "Bad reference", 10, 20 },
				fields(f.createProblem("/src/HELLO.cbl 3: (Col 1) - 2684W Bad reference:10,20")));
		// Id 2675, with S as severity 3, comes back with an empty file name.
		assertArrayEquals(new Object[] { "", 7, 2675, 3, "Cannot open file", -1, -1 },
				fields(f.createProblem("X.cbl 7: (Col 1) - 2675S Cannot open file")));
	}

	@Test
	void lineWithoutMessageGivesNoProblem() {
		IProblem[] problems = new DefaultProblemFactory().createProblemArray(new String[] {
				"/src/HELLO.cbl 5: (Col 1)", "/src/HELLO.cbl 3: (Col 1) - 0042W Period missing" });
		assertNull(problems[0]);
		// The id is parsed as a number, so 0042 becomes 42.
		assertEquals(42, problems[1].getID());
	}
}
