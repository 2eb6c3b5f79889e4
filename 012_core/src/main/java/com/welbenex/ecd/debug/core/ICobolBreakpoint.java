package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.model.IBreakpoint;

/**
 * A COBOL breakpoint. The attributes mark the Java breakpoints the COBOL debugger sets for its
 * own purposes (watchpoints, SQL, exception pause, stop in main) and those set on COBOL lines.
 */
public interface ICobolBreakpoint extends IBreakpoint {
	/**
	 * Keys are qualified with the package name so they do not clash with other plug-ins'
	 * attributes.
	 */
	String ATTR_COBOL = "com.welbenex.ecd.debug.core.cobol";
	String ATTR_WATCHPOINT_BREAK = "com.welbenex.ecd.debug.core.watchpointBreak";
	String ATTR_SQL_BREAK = "com.welbenex.ecd.debug.core.sqlBreak";
	String ATTR_EXCEP_PAUSE = "com.welbenex.ecd.debug.core.exceptionPause";
	String ATTR_STOP_IN_MAIN = "com.welbenex.ecd.debug.core.stopInMain";
}
