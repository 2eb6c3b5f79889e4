/*
 * Extends the EPLI breakpoint contract with line-specific parts. It adds the link to a Java line
 * breakpoint and the Java line number that goes with the EPLI line from ILineBreakpoint. It also
 * adds condition support.
 */
package com.welbenex.epli.debug.breakpoints;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;

public interface IEPLILineBreakpoint extends IEPLIBreakpoint, ILineBreakpoint {

	IJavaLineBreakpoint getJavaLineBreakpoint() throws CoreException;
	void setJavaLineBreakpoint(IJavaLineBreakpoint javaLineBreakpoint) throws CoreException;

	/**
	 * The generated Java line, separate from getLineNumber, which gives the EPLI line.
	 */
	public int getJavaLineNumber() throws CoreException;
	boolean supportsCondition();
	String getCondition() throws CoreException;
	void setCondition(String condition) throws CoreException;
	boolean isConditionEnabled() throws CoreException;
	void setConditionEnabled(boolean enabled) throws CoreException;

}
