package com.welbenex.epli.ui;

import com.welbenex.epli.core.CompilerOptions;
import com.welbenex.epli.core.ResourceOptions;

/**
 * Control to interact with user for compiler options
 */
public class EPLICompilerProperties extends ResourceProperties {

	/**
	 * Page ID 
	 */
	private static final String PAGE_ID = "EPLICompilerProperties"; //$NON-NLS-1$

	/**
	 * Returns the resource options currently being edited by instances of
	 * this class.
	 * @return the resource options
	 */
	@Override protected ResourceOptions getResourceOptions() {
		// Every instance edits the shared default CompilerOptions rather than a per-page copy.
		return CompilerOptions.getDefault();
	}
	
	/**
	 * Returns unique id of the page
	 * 
	 * @return the unique ID
	 */
	@Override protected String getPageId() {
		// Subclasses must return an ID that is unique per page kind; this one identifies the
		// compiler options page.
		return PAGE_ID;
	}
}
