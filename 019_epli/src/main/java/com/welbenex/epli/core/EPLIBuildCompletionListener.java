package com.welbenex.epli.core;

/**
 * Defines the interface for an object that listens to builds, i.e.
 * determines when the build is complete.
 */
public interface EPLIBuildCompletionListener {

	/**
	 * Event informing the listener that a compilation and build have completed.
	 * @param event an object indicating a build has completed.
	 */
	public void buildComplete(EPLIBuildCompleteEvent event);
}
