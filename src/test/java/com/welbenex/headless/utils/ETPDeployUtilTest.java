package com.welbenex.headless.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.testutil.ChildJava;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The headless deploy application (job 7), hosted by the example in a child JVM: the archive holds
 * the project's files, its deploy settings and the licence file, stored without compression for
 * compress 0; a licence folder without elasticcobol.properties stops the run before anything is
 * written.
 */
class ETPDeployUtilTest
{
	@TempDir
	File dir;

	@Test
	void writesTheDeployArchive() throws Exception
	{
		File licence = new File(dir, "licence");
		licence.mkdirs();
		File archive = new File(dir, "demo.war");
		ChildJava run = ChildJava.run(dir, "com.welbenex.examples.headless.ETPDeploy", new File(dir, "ws").getPath(), "demo", archive.getPath(), "0",
				licence.getPath());
		// With no elasticcobol.properties in the licence folder the run stops with this message
		// before the archive is created, so demo.war must not exist yet.
		assertTrue(run.out.contains("elasticcobol.properties, not found"), run.out + run.err);
		assertFalse(archive.exists());

		// Any content will do, but the archive must carry exactly these bytes under
		// WEB-INF/classes.
		Files.writeString(new File(licence, "elasticcobol.properties").toPath(), "licence=1\n");
		run = ChildJava.run(dir, "com.welbenex.examples.headless.ETPDeploy", new File(dir, "ws").getPath(), "demo", archive.getPath(), "0",
				licence.getPath());
		List<String> names = new ArrayList<String>();
		try (JarFile jar = new JarFile(archive)) {
			for (JarEntry entry : java.util.Collections.list(jar.entries())) {
				names.add(entry.getName());
				// Compress "0" must leave every entry stored rather than deflated, the manifest
				// included.
				assertEquals(ZipEntry.STORED, entry.getMethod(), entry.getName());
			}
			assertEquals("licence=1\n", new String(jar.getInputStream(jar.getEntry("WEB-INF/classes/elasticcobol.properties")).readAllBytes()));
		}
		// This is the archive's own entry order. The test never creates the ws folder, so only the
		// deploy files and the licence appear.
		assertEquals(List.of("META-INF/MANIFEST.MF", "classes/etp-programs.properties", "deploy.properties",
				"WEB-INF/classes/deploy.properties", "WEB-INF/classes/elasticcobol.properties"), names, run.out + run.err);
	}
}
