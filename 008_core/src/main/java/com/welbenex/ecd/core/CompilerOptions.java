/*
 * Gives one shared compiler option set, whose values are saved under persistent-property keys
 * starting with elastic_cobol_setting.
 */
package com.welbenex.ecd.core;

/**
 * The COBOL compiler's options (compiler_options.properties of the core plug-in).
 */
public class CompilerOptions extends ResourceOptions {

	private static CompilerOptions compilerOptions;

	private CompilerOptions() {
		super("compiler_options.properties");
	}

	public String getResourceOptionType() {
		return "elastic_cobol_setting";
	}

	/**
	 * Made on the first call and reused afterwards, so the properties file is read only once.
	 */
	public static CompilerOptions getDefault() {
		if (compilerOptions == null)
			compilerOptions = new CompilerOptions();
		return compilerOptions;
	}
}
