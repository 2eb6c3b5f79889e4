package com.welbenex.epli.pli;

/**
 * Phase 2 of the compile: the generator chain GenerationA..G writing the Java classes into the
 * output directory and package directory that EPLICompiler.Compile hands in.
 */
public class EPLIPhase2 extends GenerationG {

	/**
	 * The directories are set after super(), so the generator constructors run before they are
	 * known.
	 */
	public EPLIPhase2(String outputDirectory, String packageDirectory) {
		super();
		this.outputDirectory = outputDirectory;
		this.packageDirectory = packageDirectory;
	}
}
