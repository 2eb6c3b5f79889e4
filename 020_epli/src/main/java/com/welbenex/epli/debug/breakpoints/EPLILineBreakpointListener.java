/*
 * Listens for JDT Java breakpoint events and asks to suspend on every hit, whether or not the
 * breakpoint is a line breakpoint. The other notifications do nothing, and installingBreakpoint
 * gives back 0. If anything in breakpointHit throws, the stack trace is printed and 0 is returned
 * instead.
 */
package com.welbenex.epli.debug.breakpoints;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.core.dom.Message;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;

public class EPLILineBreakpointListener implements IJavaBreakpointListener {
	public EPLILineBreakpointListener() {
	}

	public int breakpointHit(IJavaThread thread, IJavaBreakpoint breakpoint) {
		try {
			String info = "";
			if (breakpoint instanceof IJavaLineBreakpoint) {
				// Line breakpoints and all other kinds get the same SUSPEND vote.
				return IJavaBreakpointListener.SUSPEND;
			}
			return IJavaBreakpointListener.SUSPEND;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public void addingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
	}

	public int installingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint, IJavaType type) {
		return 0;
	}

	public void breakpointInstalled(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
	}

	public void breakpointRemoved(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
	}

	public void breakpointHasCompilationErrors(IJavaLineBreakpoint breakpoint, Message[] errors) {
	}

	public void breakpointHasRuntimeException(IJavaLineBreakpoint breakpoint, DebugException exception) {
	}
}
