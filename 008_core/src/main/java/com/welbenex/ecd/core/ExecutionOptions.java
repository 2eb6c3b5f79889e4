/*
 * Gives one shared runtime option set, whose values are saved under persistent-property keys
 * starting with elastic_cobol_runtime_setting.
 */
package com.welbenex.ecd.core;

/**
 * The COBOL runtime options (execution_options.properties of the core plug-in).
 */
public class ExecutionOptions extends ResourceOptions {

	private static ExecutionOptions executionOptions;

	private ExecutionOptions() {
		super("execution_options.properties");
	}

	public String getResourceOptionType() {
		return "elastic_cobol_runtime_setting";
	}

	/**
	 * Made on the first call and reused afterwards, so the properties file is read only once.
	 */
	public static ExecutionOptions getDefault() {
		if (executionOptions == null)
			executionOptions = new ExecutionOptions();
		return executionOptions;
	}
}
