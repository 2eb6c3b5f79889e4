/*
 * Notified with a CobolBuildCompleteEvent for each built COBOL resource.
 */
package com.welbenex.ecd.core;

public interface CobolBuildCompletionListener {
	void buildComplete(CobolBuildCompleteEvent e);
}
