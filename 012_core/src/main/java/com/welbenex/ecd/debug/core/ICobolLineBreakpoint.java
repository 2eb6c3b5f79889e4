package com.welbenex.ecd.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;

/**
 * A breakpoint on a COBOL line, carried out by a Java line breakpoint on the mapped Java line.
 */
public interface ICobolLineBreakpoint extends ICobolBreakpoint, ILineBreakpoint {
	/**
	 * The Java breakpoint on the mapped line; getExistingCobolBreakpoint finds COBOL breakpoints
	 * by matching it.
	 */
	IJavaLineBreakpoint getJavaLineBreakpoint() throws CoreException;

	String getCondition() throws CoreException;

	void setCondition(String condition) throws CoreException;

	boolean isConditionEnabled() throws CoreException;

	void setConditionEnabled(boolean enabled) throws CoreException;

	int getHitCount() throws CoreException;

	void setHitCount(int count) throws CoreException;

	int getSuspendPolicy() throws CoreException;

	void setSuspendPolicy(int policy) throws CoreException;
}
