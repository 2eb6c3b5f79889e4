/*
 * Declares the contract that EPLI breakpoints add on top of the platform IBreakpoint. It covers
 * access to the backing Java breakpoint, a trigger-point flag, installed state and the type name.
 * It also covers the hit count, the suspend policy and per-target thread filters that use EPLI
 * threads. The marker attribute keys declared here are prefixed with the plugin's unique
 * identifier.
 */
package com.welbenex.epli.debug.breakpoints;

import com.welbenex.epli.debug.core.IEPLIDebugTarget;
import com.welbenex.epli.debug.core.IEPLIThread;
import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;

public interface IEPLIBreakpoint extends IBreakpoint {

	/**
	 * Both keys are built when the interface initializes, so EPLIPlugin must be loadable by then.
	 */
	public static final String ATTR_EPLI = EPLIPlugin.getUniqueIdentifier() + ".EPLI";
	
	public static final String ATTR_RUN_TO_LINE = EPLIPlugin.getUniqueIdentifier() + ".RUN_TO_LINE";

	boolean isTriggerPoint() throws CoreException;
	void setTriggerPoint(boolean val) throws CoreException;

	IJavaBreakpoint getJavaBreakpoint()	throws CoreException;

	boolean isInstalled() throws CoreException;

	String getTypeName() throws CoreException;

	int getHitCount() throws CoreException;
	void setHitCount(int count) throws CoreException;
	
	void setSuspendPolicy(int policy) throws CoreException;
	int getSuspendPolicy() throws CoreException;
	
	// Thread filtering at the EPLI level, using EPLI threads rather than Java threads.
	void setThreadFilter(IEPLIThread thread) throws CoreException;
	/**
	 * Filters are keyed by debug target, so each target holds at most one filter thread.
	 */
	void removeThreadFilter(IEPLIDebugTarget target) throws CoreException;
	IEPLIThread getThreadFilter(IEPLIDebugTarget target) throws CoreException;
	IEPLIThread[] getThreadFilters() throws CoreException;

}
