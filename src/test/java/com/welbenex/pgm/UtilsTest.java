/*
 * Sets up a step the way the job interpreter would, with system properties naming each DD's path:
 * a '+'-joined concatenation for utilin and a MOD disposition for utilout. It then drives Utils
 * through Init, parseArgs, reading the input DD, appending to the output DD and reading control
 * cards from SYSIN.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A batch utility's view of its step: the DDs the job interpreter passes as -D&lt;dd&gt;=path (with
 * .disp), concatenations joined by '+', its arguments, and its control cards.
 */
class UtilsTest {
	@TempDir
	File dir;

	@Test
	void ddsArgumentsAndControlCardsAsAStepHandsThemOver() throws Exception {
		File a = new File(dir, "a.dat");
		File b = new File(dir, "b.dat");
		File out = new File(dir, "out.dat");
		Files.write(a.toPath(), "AAA\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(b.toPath(), "BBB\n".getBytes(StandardCharsets.ISO_8859_1));
		// OLD is already in the file so that the MOD disposition shows as an append in the final
		// check.
		Files.write(out.toPath(), "OLD\n".getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty("utilin", a + "+" + b);
		System.setProperty("utilout", out.getPath());
		System.setProperty("utilout.disp", "mod");
		try {
			Utils.Init();
			Utils.parseArgs(new String[] { "ONE", "TWO" });
			assertEquals(Arrays.asList("ONE", "TWO"), Utils.UtilArgs);
			assertEquals(Utils.Disp.MOD, Utils.getDisp("UTILOUT"));
			// The cast picks the InputStream overload of setupDD, and the two files come back as
			// one stream, a before b.
			try (InputStream in = Utils.setupDD("utilin", (InputStream) null)) {
				assertEquals("AAA\nBBB\n", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
			try (OutputStream os = Utils.setupDD("utilout", (OutputStream) null)) {
				os.write("NEW\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			assertEquals("OLD\nNEW\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1));
			Utils.SYSIN = new ByteArrayInputStream("00000010  sort fields=(1,2,ch,a)\n".getBytes(StandardCharsets.ISO_8859_1));
			Utils.readControlCards();
			// the sequence number (columns 1-8) and column 9 are dropped, the rest of the 80 columns kept
			assertEquals(String.format("%-71s", " SORT FIELDS=(1,2,CH,A)"), Utils.ControlCards.get(0));
		} finally {
			// System properties outlive the test in the same JVM, so the DD settings are cleared
			// even when an assertion fails.
			System.clearProperty("utilin");
			System.clearProperty("utilout");
			System.clearProperty("utilout.disp");
		}
	}
}
