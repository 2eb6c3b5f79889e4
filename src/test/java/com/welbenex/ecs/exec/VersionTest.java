/*
 * Runs the Version main in a child JVM and expects the product name and version on standard
 * output, then a license error on standard error.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.welbenex.testutil.ChildJava;

class VersionTest {
	@Test
	void mainPrintsTheVersionThenReportsTheRefusedLicence() throws Exception {
		ChildJava run = ChildJava.run(new File("."), "com.welbenex.ecs.exec.Version");
		assertTrue(run.out.startsWith(Version.getProduct() + " V19.8.21"), run.out);
		assertTrue(run.err.contains("License error"), run.err);
	}
}
