package com.welbenex.examples.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.welbenex.testutil.ChildJava;

class CallExampleTest {
	@Test
	void mainCallsBothWaysAndEndsWithTheCalledProgramsReturnCode() throws Exception {
		File dir = Files.createTempDirectory("callmain").toFile();
		ChildJava run = ChildJava.run(dir, "com.welbenex.examples.call.CALLMAIN");
		// BY REFERENCE comes back changed, BY CONTENT does not; STOP RUN ends with RETURN-CODE.
		assertTrue(run.out.contains("COUNT=0042 NAME=MAIN     RETURN-CODE=00007"), run.out + run.err);
		// The child JVM's exit status carries the same RETURN-CODE, 7, that the program printed
		// before STOP RUN.
		assertEquals(7, run.exitCode, run.err);
	}
}
