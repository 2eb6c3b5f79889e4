/*
 * Runs AppletChild in a child JVM with a runner kind ("applet" or "japplet") and program
 * parameters, then checks what it prints. Each test loops over both kinds, so the two runners must
 * behave the same.
 */
package com.welbenex.ecs.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.welbenex.testutil.ChildJava;

/** The applet runners in a frame (under Xvfb), with the browser's part done by the example AppletHost. */
class AppletTest {

	private static String run(String... args) throws Exception {
		ChildJava child = ChildJava.run(new File("."), AppletChild.class.getName(), args);
		// A nonzero exit fails the test, and both output streams go into the failure message.
		assertEquals(0, child.exitCode, child.out + child.err);
		return child.out;
	}

	@Test
	void appletAndSwingAppletRunTheProgramsSectionsThenTheProgram() throws Exception {
		for (String kind : new String[] {"applet", "japplet"}) {
			String out = run(kind, "program=com.welbenex.examples.hosts.APPLETDEMO", "program.name=Demo");
			// The init and start markers must come before the program's own line, so the program
			// runs only after both.
			assertTrue(out.startsWith("APPLET-INIT\nAPPLET-START\nRUN AFTER INIT START\n"), kind + ": " + out);
		}
	}

	@Test
	void programIsPickedFromTheListOrReportedWhenUnknown() throws Exception {
		for (String kind : new String[] {"applet", "japplet"}) {
			// program.N: the list shows the names; the one picked runs
			String out = run("choose=1", kind, "program.1=com.welbenex.examples.hosts.APPLETDEMO",
					"program.2=com.welbenex.examples.call.CALLMAIN", "program.name.2=Call demo");
			assertTrue(out.contains("COUNT=0042 NAME=MAIN     RETURN-CODE=00007"), kind + ": " + out);
			// The entry that was picked is CALLMAIN, so APPLETDEMO's init marker must not appear.
			assertTrue(!out.contains("APPLET-INIT"), kind + ": " + out);

			// The name is given as a slash path with ".class". The next check shows it turned into
			// the dotted class name.
			out = run(kind, "program=com/welbenex/NO_SUCH_PGM.class");
			assertTrue(out.contains("Check the name of the the class 'com.welbenex.NO_SUCH_PGM'"), kind + ": " + out);
			assertTrue(out.contains("ClassNotFoundException: com.welbenex.NO_SUCH_PGM"), kind + ": " + out);
		}
	}

	@Test
	void stopAndDestroyEndAStartThatAsksForTheProgram() throws Exception {
		for (String kind : new String[] {"applet", "japplet"})
			assertTrue(run("stop", kind).contains("STOPPED"), kind);
	}
}
