/*
 * Decides, on each hit of a Java line breakpoint, whether the thread suspends. When the Java
 * breakpoint belongs to a COBOL line breakpoint whose condition is enabled and not blank, it finds
 * the COBOL debug target wrapping the hit thread's Java target, takes that thread's top COBOL
 * stack frame and the value of its top variable, and evaluates the condition there: true suspends,
 * false lets the thread run on. Every other case, and any exception (logged), answers DONT_CARE so
 * the decision is left to others. The remaining listener callbacks do nothing, and
 * installingBreakpoint raises no objection.
 */
package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.core.dom.Message;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.utils.CobolParsers;

/**
 * The Java breakpoint listener "CobolLineBreakpointListener" (extension
 * <code>org.eclipse.jdt.debug.breakpointListeners</code>) that the Java breakpoints of COBOL
 * line breakpoints carry: a hit suspends only when the COBOL breakpoint's enabled condition
 * holds in the program, evaluated by {@link CobolParsers#parseConditionalBreak}.
 */
public class CobolLineBreakpointListener implements IJavaBreakpointListener {

	public int breakpointHit(IJavaThread thread, IJavaBreakpoint breakpoint) {
		// Only line breakpoints can carry a COBOL line breakpoint.
		if (!(breakpoint instanceof IJavaLineBreakpoint))
			return DONT_CARE;
		try {
			ICobolLineBreakpoint clb = CDIDebugModel.getExistingCobolBreakpoint((IJavaLineBreakpoint) breakpoint);
			// No COBOL breakpoint, a disabled condition or a blank one gives no vote.
			if (clb == null || !clb.isConditionEnabled() || clb.getCondition() == null || clb.getCondition().trim().isEmpty())
				return DONT_CARE;
			for (IDebugTarget t : DebugPlugin.getDefault().getLaunchManager().getDebugTargets()) {
				// Targets are matched by identity of their Java debug target, so targets of other
				// launches are skipped.
				if (!(t instanceof CDIDebugTarget) || ((CDIDebugTarget) t).getJavaDebugTarget() != thread.getDebugTarget())
					continue;
				CDIDebugTarget target = (CDIDebugTarget) t;
				CDIThread cdiThread = target.findThread(thread);
				// A thread the COBOL target does not know, or one whose top frame is not a COBOL
				// frame, gives no vote and no further target is tried.
				if (cdiThread == null || !(cdiThread.getTopStackFrame() instanceof CDIStackFrame))
					return DONT_CARE;
				CDIStackFrame frame = (CDIStackFrame) cdiThread.getTopStackFrame();
				ICobolVariable top = frame.getTopVariable();
				// The program object the condition is evaluated against; it is null when the frame
				// has no top variable.
				IJavaObject program = top == null ? null : (IJavaObject) top.getValue();
				// The answer comes from the first matching target.
				return CobolParsers.parseConditionalBreak(target, clb.getCondition(), thread, program, frame) ? SUSPEND
						: DONT_SUSPEND;
			}
		} catch (Exception e) {
			CDIDebugUIPlugin.log(e);
		}
		// Reached when no COBOL target wraps the thread's target, or after an exception.
		return DONT_CARE;
	}

	public void addingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
	}

	public int installingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint, IJavaType type) {
		return DONT_CARE;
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
