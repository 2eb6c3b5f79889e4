package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A display file through the transaction file, on the curses console of a child JVM whose input
 * is a file of keys: ENTER with a zero amount (indicator 30 comes on), then a name and an amount
 * and ENTER, then F3 (CA03, indicator 03, no data).
 */
class AS400TransactionFileTest {

	@Test
	void writeThenReadGivesTheTypedFieldsAndTheKey() throws Exception {
		File dir = Files.createTempDirectory("dds").toFile();
		File keys = new File(dir, "keys");
		Files.write(keys.toPath(), "\rAnn Lee     \t01250.00\r\033OR".getBytes(StandardCharsets.ISO_8859_1));
		File out = new File(dir, "out");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DUSECURSES=true",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"com.welbenex.examples.screens.DisplayFileDemo");
		pb.environment().put("TERM", "xterm");
		pb.directory(dir).redirectInput(keys).redirectOutput(out).redirectErrorStream(true);
		Process p = pb.start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String screen = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		assertEquals(0, p.exitValue(), screen);
		assertTrue(screen.contains("Amount must not be zero"), screen);
		assertTrue(screen.contains("key=00 name=Jane Doe amount=0000000 in03=0\n"
				+ "key=00 name=Ann Lee amount=0125000 in03=0\n"
				+ "key=03 name=Ann Lee amount=0125000 in03=1\n"), screen);
	}

	/** A READ of a record format the display file lacks gives status 12, and the program's error handling sees it. */
	@Test
	void readOfAMissingFormatIsAnError() throws Exception {
		File dir = Files.createTempDirectory("dds").toFile();
		Files.write(new File(dir, "CUSTDSP.dds").toPath(),
				"     A          R CUSTOMER\n     A            NAME          20A  B  3 14\n".getBytes(StandardCharsets.ISO_8859_1));
		AS400TransactionFile file = new AS400TransactionFile();
		Variable status = new Variable("  ");
		file.declare(false, "WORKSTATION-" + new File(dir, "CUSTDSP"), 0, status, 0, null, 0, 0, false, 20, 20, null, 0,
				new Variable(" ".repeat(22)));
		assertTrue(file.open(3));
		file.read(false, null, null, "ORDERS", new Variable(" ".repeat(20)));
		assertEquals("12", status.toString());
		assertFalse(file.isOK());
		assertTrue(file.useException());
		file.close();
		file.drop("Console");
	}
}
