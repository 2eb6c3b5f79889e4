package com.welbenex.epli.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The compiler's problem lines ('!' lines of its -eclipse result file) become problems.
 */
class DefaultProblemFactoryTest {

	private final DefaultProblemFactory factory = new DefaultProblemFactory();

	@Test
	void problemLineGivesFileLineIdSeverityAndText() {
		// The file name may contain spaces. "0212E" gives ID 212 and severity 2, which counts as
		// an error but not a severe one. No source offset is known, so getSourceStart gives -1.
		IProblem p = factory.createProblem("/ws/p/pli_source/my prog.pli 12: (Col 5) 0212E Undeclared name: X");
		assertEquals("/ws/p/pli_source/my prog.pli", p.getOriginatingFilename());
		assertEquals(12, p.getSourceLineNumber());
		assertEquals(212, p.getID());
		assertEquals(2, p.getSeverity());
		assertTrue(p.isError());
		assertFalse(p.isSevereError());
		assertEquals("Undeclared name: X", p.getMessage());
		assertEquals(-1, p.getSourceStart());
	}

	@Test
	void severityLettersAndTheCompilationItself() {
		assertEquals(0, factory.createProblem("a.pli 1: (Col 1) 0011I note").getSeverity());
		IProblem warning = factory.createProblem("a.pli 1: (Col 1) 0105W warn");
		assertTrue(warning.isWarning());
		assertFalse(warning.isError());
		// A message about the whole compilation has "-" as its file, which gives a null file name.
		// Its letter S marks it as severe.
		IProblem refusal = factory.createProblem("- 0: (Col 0) 0901S licence refused");
		assertNull(refusal.getOriginatingFilename());
		assertEquals(901, refusal.getID());
		assertTrue(refusal.isSevereError());
		assertEquals("licence refused", refusal.getMessage());
	}

	@Test
	void linesThatAreNoProblemsGiveNullEntries() {
		IProblem[] problems = factory.createProblemArray(new String[] {"Compiling a.pli", "a.pli x: (Col 1) 0300E bad line number", "a.pli: (Col"});
		assertNull(problems[0]);
		assertEquals(0, problems[1].getSourceLineNumber());
		assertNull(problems[2]);
		assertNull(factory.createProblemArray(null));
	}
}
