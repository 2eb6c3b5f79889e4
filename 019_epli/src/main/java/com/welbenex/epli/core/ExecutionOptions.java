/*
 * Gives ResourceOptions the folder, file name and type key of the PL/I execution options. The
 * folder is found inside the plug-in bundle, resolved to a file URL. A single shared instance is
 * kept.
 */
package com.welbenex.epli.core;

import com.welbenex.epli.ui.EPLIPlugin;

import java.io.File;

import org.eclipse.core.runtime.FileLocator;

/**
 * The execution options of PL/I programs (system properties of the launched program), read from
 * the plug-in's option folder like the compiler options.
 */
public class ExecutionOptions extends ResourceOptions {

	private static final String OPTIONS_DIR = "compiler_options";
	private static final String OPTIONS_PROPERTIES = "elastic_pli_execution";
	private static final String EPLI_EXEC_SETTING = "elastic_pli_exec_setting";
	private static ExecutionOptions executionOptions;

	@Override
	protected String getOptionsLocation() {
		String fileName = null;
		try {
			// Resolves the bundle root to a local file URL; any failure leaves the name null, so
			// no location is returned.
			fileName = FileLocator.toFileURL(FileLocator.resolve(EPLIPlugin.getDefault().getBundle().getEntry("/"))).getFile();
		} catch (Exception e) {
		}
		if (fileName == null) {
			return null;
		}
		// A bundle at /x/plugin/ gives /x/plugin/ + separator + compiler_options.
		return fileName + File.separator + OPTIONS_DIR;
	}

	@Override
	protected String getOptionsFilename() {
		return OPTIONS_PROPERTIES;
	}

	@Override
	public String getResourceOptionType() {
		return EPLI_EXEC_SETTING;
	}

	/**
	 * Created on the first call and the same instance returned afterwards.
	 */
	public static ExecutionOptions getDefault() {
		if (executionOptions == null) {
			executionOptions = new ExecutionOptions();
		}
		return executionOptions;
	}
}
