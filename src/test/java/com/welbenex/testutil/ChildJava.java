package com.welbenex.testutil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a child JVM on the test class path, so that a start that ends the JVM
 * (a refused licence check calls System.exit) can be watched from a test. The child's home
 * folder is a fresh temporary folder, so nothing is written to the real one.
 */
public final class ChildJava {
	public final int exitCode;
	public final String out;
	public final String err;

	private ChildJava(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	public static ChildJava run(File dir, String mainClass, String... args) throws Exception {
		File home = Files.createTempDirectory("child-home").toFile();
		List<String> cmd = new ArrayList<>();
		// Uses the same Java installation as the test's own JVM.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Duser.home=" + home.getAbsolutePath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		for (String a : args) cmd.add(a);
		// Output goes to files rather than pipes, so a child that writes a lot cannot block on a
		// full pipe while the parent waits.
		File out = File.createTempFile("child", ".out");
		File err = File.createTempFile("child", ".err");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err)
				.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
		// After 120 seconds the child is killed and the run fails with an exception.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException(mainClass + " did not end");
		}
		return new ChildJava(p.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8),
				Files.readString(err.toPath(), StandardCharsets.UTF_8));
	}
}
