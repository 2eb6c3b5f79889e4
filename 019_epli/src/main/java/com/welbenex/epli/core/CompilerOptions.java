/*
 * Tells ResourceOptions where the compiler options live: a compiler_options directory under the
 * plugin bundle root, resolved to a local file path, with file name elastic_pli and setting type
 * elastic_pli_setting. getDefault lazily creates one shared instance, and reload replaces it so
 * later calls see a fresh one.
 */
package com.welbenex.epli.core;

import com.welbenex.epli.ui.EPLIPlugin;

import java.io.File;

import org.eclipse.core.runtime.FileLocator;

public class CompilerOptions extends ResourceOptions {

	private static final String OPTIONS_DIR = "compiler_options";
	private static final String OPTIONS_PROPERTIES = "elastic_pli";
	private static final String EPLI_SETTING = "elastic_pli_setting";
	private static CompilerOptions compilerOptions;

	@Override
	protected String getOptionsLocation() {
		final String FILE_SEPARATOR = File.separator;
		String fileName = null;
		try {
			fileName = FileLocator.toFileURL(FileLocator.resolve(EPLIPlugin.getDefault().getBundle().getEntry("/"))).getFile();
		} catch (Exception e) {
		}
		// If resolving the bundle root fails, null is returned instead of a path.
		if (fileName == null) {
			return null;
		}
		return fileName + FILE_SEPARATOR + OPTIONS_DIR;
	}	
	
	@Override
	protected String getOptionsFilename() {
		return OPTIONS_PROPERTIES;
	}
	
	@Override
	public String getResourceOptionType() {
		return EPLI_SETTING;
	}
	
	public static CompilerOptions getDefault() {
		if (compilerOptions == null) {
			compilerOptions = new CompilerOptions();
		}
		return compilerOptions;
	}
	
	public static void reload() {
		compilerOptions = new CompilerOptions();
	}	
	
}
