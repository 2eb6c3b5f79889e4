package com.welbenex.term;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The console terminal on the system's ncurses (jcurses over JNA), in a child JVM whose input is
 * a file of keys: a field typed and ended by F3 (ESC O R), then a key.
 */
class CursesHandlerTest {

	@Test
	void consoleFieldIsReadThroughCurses() throws Exception {
		File keys = File.createTempFile("keys", ".txt");
		// Input is a file, so the child sees end of input after these bytes rather than waiting on
		// a terminal.
		Files.write(keys.toPath(), "Ann\033ORx".getBytes(StandardCharsets.ISO_8859_1));
		File out = File.createTempFile("curses", ".out");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DUSECURSES=true",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"com.welbenex.examples.screens.TermDemo");
		// TERM picks the terminfo entry used for the key sequences and colour escapes checked
		// below.
		pb.environment().put("TERM", "xterm");
		pb.redirectInput(keys).redirectOutput(out).redirectErrorStream(true);
		Process p = pb.start();
		// Bounded, so a curses read that keeps waiting fails the test instead of hanging it.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String screen = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		// The captured screen is the failure message, so a failed run shows what was drawn.
		assertEquals(0, p.exitValue(), screen);
		assertTrue(screen.contains("name=Ann key=114"), screen);
		// the field is drawn underlined in yellow (palette 14, curses colour 3)
		assertTrue(screen.contains("\033[33m"), screen);
		assertTrue(screen.contains("Typed [Ann], ended by F3."), screen);
	}
}
