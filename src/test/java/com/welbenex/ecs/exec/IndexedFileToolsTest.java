/*
 * Runs two command-line tools and checks what they produce. The record compression main runs in
 * this JVM with System.out captured. The DCB loader runs as a child JVM over one MF and one ACU
 * indexed file, both created here with the same key layout. It must write a .dcb properties file
 * into the data folder whose entries repeat the declared layout.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MF record compression main and the DCB loader main over MF and ACU indexed files. */
class IndexedFileToolsTest {
	@TempDir
	Path dir;

	@Test
	void compressionRoundTripMain() {
		// System.out is put back in finally, so a main that throws cannot leave later tests
		// writing into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			MFFile.CBLDC001.main(new String[] { "AAAAAAAAAAAAbbbb    12345", "" });
		} finally {
			System.setOut(old);
		}
		String out = buffer.toString();
		// split with limit -1 keeps trailing empty pieces, so a match at the very end still
		// counts: two matches give three pieces, and three minus one is two.
		assertEquals(2, out.split("test equals: true", -1).length - 1, out);
		assertFalse(out.contains("test equals: false"), out);
	}

	@Test
	void dcbLoaderReadsMfAndAcuHeaders() throws Exception {
		Path data = Files.createDirectories(dir.resolve("data"));
		Memory m = new Memory(100, "WS");
		Variable rec = new Variable(), key = new Variable(), alt = new Variable(), status = new Variable();
		// The key sits at offset 2 for 6 bytes and the alternate key at offset 10, inside a
		// 30-byte record; these are the keyoff, keylen, altkeyoffs and lrecl values checked below.
		rec.declare(m, 0, 30, "REC", null, null, null, null, null, 0);
		key.declare(m, 2, 6, "K", null, null, rec, null, null, 0);
		alt.declare(m, 10, 4, "A", null, null, rec, null, key, 0);
		status.declare(m, 40, 2, "ST", null, "00", null, null, null, 0);
		for (String protocol : new String[] { "MF:", "ACU:" }) {
			idxFile f = RecordFile.getIdxFile((Context) null);
			// Cutting the trailing colon off the protocol names the file, so MF: gives MF.dat,
			// while the .dcb keys checked below are in upper case.
			f.declare(false, protocol + data.resolve(protocol.substring(0, protocol.length() - 1) + ".dat"), 0, status,
					FileConstants.DYNAMIC, key, 0, 0, false, 30, 30, null);
			f.alternateKey(alt, FileConstants.DUPLICATES);
			f.endDeclare();
			assertTrue(f.open(FileConstants.WRITE));
			f.close();
		}
		String[] cmd = { System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), "com.welbenex.ecs.util.AutoLoadDCBInfo" };
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		p.getOutputStream().write((data + "\nn\n").getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		// All output is read before waitFor, so the child cannot block on a full pipe while the
		// test waits for it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out.contains("loaded DCB info for 2 files"), out);
		Properties dcb = new Properties();
		try (java.io.InputStream in = Files.newInputStream(data.resolve(".dcb"))) {
			dcb.load(in);
		}
		for (String name : new String[] { "MF.DAT", "ACU.DAT" }) {
			assertEquals("2", dcb.getProperty(name + "-keyoff"), name);
			assertEquals("6", dcb.getProperty(name + "-keylen"), name);
			assertEquals("10", dcb.getProperty(name + "-altkeyoffs"), name);
			assertEquals("true", dcb.getProperty(name + "-altkeydups"), name);
			assertEquals("30", dcb.getProperty(name + "-lrecl"), name);
		}
		assertTrue(dcb.getProperty("ACU.DAT-proto").startsWith("ACU"));
		assertTrue(dcb.getProperty("MF.DAT-proto").startsWith("MF"));
	}
}
