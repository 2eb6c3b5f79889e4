package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.welbenex.testutil.ChildJava;

/**
 * Jobs 2, 4 (builtins), 8 (version): every start that loads EPLI runs its licence check, which
 * refuses here and ends the program with 16.
 */
class EPLIGateTest {

	@Test
	void versionMainPrintsTheVersionThenStopsAtTheLicenceCheck() throws Exception {
		ChildJava run = ChildJava.run(new File("."), "com.welbenex.epli.runtime.EPLIVersion");
		assertTrue(run.out.startsWith(EPLIVersion.ProductVersionAndCopyright()), run.out);
		assertTrue(run.err.contains("Elastic PL/I Runtime License Check"), run.err);
		assertEquals(16, run.exitCode);
	}

	@Test
	void builtinsAndTheRuntimeMainStopAtTheLicenceCheck() throws Exception {
		// Both entry points get the same checks, with the class name added to each failure message
		// to show which main failed.
		for (String main : new String[] { "com.welbenex.epli.runtime.EPLI", "com.welbenex.epli.runtime.Builtin" }) {
			ChildJava run = ChildJava.run(new File("."), main);
			assertTrue(run.err.contains("Elastic PL/I Runtime License Check"), main + ": " + run.err);
			assertEquals(16, run.exitCode, main);
		}
	}
}
