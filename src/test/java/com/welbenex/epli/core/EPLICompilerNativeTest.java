package com.welbenex.epli.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.epli.elements.DefaultProblemFactory;
import com.welbenex.epli.elements.IProblem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The builder's compile step: the compiler jar of the plug-in folder runs as its own process with
 * -eclipse, and its result lines become dependencies, problems, Java outputs and the main name.
 * The plug-in folder is found through the ELASTIC_DEV property (a folder holding com.welbenex.epli.ui_*).
 */
class EPLICompilerNativeTest {

	private static File pluginDir;
	private static File work;

	@BeforeAll
	static void pluginFolder() throws Exception {
		// The folder name must match com.welbenex.epli.ui_*, and the compile step looks for
		// elastic_pli/epli.jar inside it.
		File dev = Files.createTempDirectory("epli-dev").toFile();
		pluginDir = new File(dev, "com.welbenex.epli.ui_1.0.0");
		new File(pluginDir, "elastic_pli").mkdirs();
		work = Files.createTempDirectory("epli-src").toFile();
		// This is a system-wide property, set once for the class; every test reuses this folder
		// and overwrites epli.jar in it.
		System.setProperty("ELASTIC_DEV", dev.getPath());
	}

	/** Writes the plug-in's epli.jar: a manifest that starts mainClass on the test class path. */
	private static void compilerJar(String mainClass) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.put(Attributes.Name.MAIN_CLASS, mainClass);
		// When the jar is started with -jar, the JVM runs TempHome.agentmain before the main
		// class, so each compiler run gets its own user.home.
		attributes.put(new Attributes.Name("Launcher-Agent-Class"), TempHome.class.getName());
		StringBuilder classPath = new StringBuilder();
		// File URLs, because Class-Path entries are space-separated URLs: a space in a path
		// becomes %20, and an existing folder gets the trailing slash that marks it as a folder.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			classPath.append(new File(entry).toURI().toURL()).append(' ');
		attributes.put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
		// The jar holds only the manifest; every class comes from the Class-Path entries.
		new JarOutputStream(new FileOutputStream(new File(pluginDir, "elastic_pli/epli.jar")), manifest).close();
	}

	/** Runs in the compiler's JVM before its main class: a fresh temporary home folder, as ChildJava gives. */
	public static class TempHome {
		public static void agentmain(String args) throws Exception {
			System.setProperty("user.home", Files.createTempDirectory("child-home").toString());
		}
	}

	/** Stands for the compiler in the result-line test: writes the source's lines as its result file. */
	public static class ResultWriter {
		public static void main(String[] args) throws Exception {
			// As the compile step calls it, args[1] is taken as the result file and the last
			// argument as the source.
			String text = Files.readString(Path.of(args[args.length - 1]));
			// "!nofile" ends the run with exit code 0 but no result file.
			if (!text.contains("!nofile"))
				Files.writeString(Path.of(args[1]), text);
			// A nonzero exit code makes compile return null, as failedCompilerRunGivesNoResult
			// expects.
			System.exit(text.contains("!fail") ? 8 : 0);
		}
	}

	/** Job 1: the project's compiler runs behind its licence check; its refusal becomes an error problem. */
	@Test
	void compilerRunShowsTheLicenceRefusal() throws Exception {
		compilerJar("com.welbenex.epli.EPLI");
		File src = new File(work, "hello.pli");
		Files.writeString(src.toPath(), "HELLO: PROC OPTIONS(MAIN);\n  PUT LIST('HI');\nEND HELLO;\n");
		File out = Files.createTempDirectory(work.toPath(), "out").toFile();
		String[][] result = EPLICompilerNative.compile(src.getPath(), "-out:dir " + out.getPath(), null);
		assertNotNull(result);
		// After the licence refusal there are no Java outputs, only the '!' lines.
		assertNull(result[EPLICompilerNative.INDEX_OUTPUT]);
		// As the builder's EPLICompiler does: the '!' lines become problems through DefaultProblemFactory.
		IProblem[] problems = new DefaultProblemFactory().createProblemArray(result[EPLICompilerNative.INDEX_ERROR]);
		boolean refused = false;
		// The factory can return null, and entries are null for lines that are not problems.
		for (IProblem p : problems == null ? new IProblem[0] : problems)
			refused |= p != null && p.getID() == 901 && p.isError() && src.getPath().equals(p.getOriginatingFilename());
		assertTrue(refused, Arrays.toString(result[EPLICompilerNative.INDEX_ERROR]));
	}

	@Test
	void resultLinesAreSortedByTheirMark() throws Exception {
		compilerJar(ResultWriter.class.getName());
		File src = new File(work, "main.pli");
		// The source's own '<' line is dropped, repeated dependencies are kept once, only the
		// .java output is kept, a bare '!' and unmarked lines give nothing, and '*' gives the main
		// name.
		Files.writeString(src.toPath(), "<" + src.getPath() + "\n<inc/a.inc\n<inc/a.inc\n<inc/b.inc\n"
				+ ">out/MAIN.java\n>out/MAIN.class\n!main.pli 3: (Col 1) 0212E Undeclared\n*MAIN\nnoise\n!\n");
		String[][] result = EPLICompilerNative.compile(src.getPath(), null, null);
		assertArrayEquals(new String[] {"inc/a.inc", "inc/b.inc"}, result[EPLICompilerNative.INDEX_DEPENDENCY]);
		assertArrayEquals(new String[] {"out/MAIN.java"}, result[EPLICompilerNative.INDEX_OUTPUT]);
		assertArrayEquals(new String[] {"main.pli 3: (Col 1) 0212E Undeclared"}, result[EPLICompilerNative.INDEX_ERROR]);
		assertArrayEquals(new String[] {"MAIN"}, result[EPLICompilerNative.INDEX_MAIN]);
	}

	@Test
	void failedCompilerRunGivesNoResult() throws Exception {
		compilerJar(ResultWriter.class.getName());
		File src = new File(work, "bad.pli");
		Files.writeString(src.toPath(), "!fail\n");
		assertNull(EPLICompilerNative.compile(src.getPath(), "", null));
		// A null source gives null, as a failed run does.
		assertNull(EPLICompilerNative.compile(null, "", null));
		// the compiler ends without writing its results file
		Files.writeString(src.toPath(), "!nofile\n");
		assertNull(EPLICompilerNative.compile(src.getPath(), "", null));
	}

	/** As the builder passes it: a source path holding a space comes quoted and reaches the compiler whole. */
	@Test
	void quotedSourcePathWithASpace() throws Exception {
		compilerJar(ResultWriter.class.getName());
		File src = new File(work, "my src/main.pli");
		src.getParentFile().mkdirs();
		Files.writeString(src.toPath(), "*MAIN\n");
		// The quotes are stripped before the path reaches the compiler; otherwise the source would
		// not be found and no '*MAIN' line would come back.
		String[][] result = EPLICompilerNative.compile("\"" + src.getPath() + "\"", null, null);
		assertNotNull(result);
		assertArrayEquals(new String[] {"MAIN"}, result[EPLICompilerNative.INDEX_MAIN]);
	}
}
