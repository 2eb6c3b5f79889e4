/*
 * Keeps a COBOL line breakpoint as a workspace marker and links it to a Java line breakpoint by
 * that breakpoint's marker id. The constructor creates and fills the marker in one workspace run.
 * setJavaLineBreakpoint then records the link and copies the current hit count and suspend policy
 * across. After that, the hit count, suspend policy and trigger setters write this marker first
 * and then update the Java breakpoint whenever getJavaLineBreakpoint can still find it. The
 * condition and its enabled flag are written to this marker only.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ITriggerPoint;
import org.eclipse.debug.core.model.LineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;

/**
 * A breakpoint on a line of a COBOL source (marker
 * <code>com.welbenex.ecd.debug.cobolLineBreakpointMarker</code>). The Java line breakpoint that
 * carries it out is found by the marker id kept in {@link #JAVA_MARKER}; its condition, hit
 * count and suspend policy are kept on both markers.
 */
public class CobolLineBreakpoint extends LineBreakpoint implements ICobolLineBreakpoint, ITriggerPoint {

	public static final String MARKER_TYPE = "com.welbenex.ecd.debug.cobolLineBreakpointMarker";
	/**
	 * Marker attribute holding the linked Java breakpoint's marker id, written as an int by
	 * setJavaLineBreakpoint; it is absent until a link is made, so the lookup returns null before
	 * then.
	 */
	public static final String JAVA_MARKER = "com.welbenex.ecd.debug.core.javaMarker";
	public static final String CONDITION = "com.welbenex.ecd.debug.core.condition";
	public static final String CONDITION_ENABLED = "com.welbenex.ecd.debug.core.conditionEnabled";
	public static final String HIT_COUNT = "com.welbenex.ecd.debug.core.hitCount";
	public static final String SUSPEND_POLICY = "com.welbenex.ecd.debug.core.suspendPolicy";

	/** For the breakpoint manager, which restores breakpoints from their markers. */
	public CobolLineBreakpoint() {
	}

	public CobolLineBreakpoint(final IResource resource, final int lineNumber) throws CoreException {
		// Creating the marker and setting its attributes inside one runnable, run under the
		// resource's marker rule, makes them a single workspace change.
		IWorkspaceRunnable r = monitor -> {
			IMarker marker = resource.createMarker(MARKER_TYPE);
			setMarker(marker);
			Map<String, Object> attrs = new HashMap<String, Object>();
			attrs.put(IBreakpoint.ENABLED, Boolean.TRUE);
			attrs.put(IMarker.LINE_NUMBER, Integer.valueOf(lineNumber));
			// Stores the model identifier on the marker so the breakpoint belongs to the COBOL
			// debug model rather than the Java one.
			attrs.put(IBreakpoint.ID, getModelIdentifier());
			attrs.put(IMarker.MESSAGE, "COBOL line breakpoint: " + resource.getName() + " [line: " + lineNumber + "]");
			marker.setAttributes(attrs);
		};
		run(getMarkerRule(resource), r);
	}

	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	public IJavaLineBreakpoint getJavaLineBreakpoint() {
		// With no marker, or no JAVA_MARKER attribute yet, the id is -1 and no lookup is made.
		long id = getMarker() == null ? -1 : getMarker().getAttribute(JAVA_MARKER, -1);
		if (id < 0)
			return null;
		// Scans every registered breakpoint on each call and returns the first Java line
		// breakpoint whose marker id matches; if that breakpoint has been removed, the result is
		// null.
		for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints())
			if (bp instanceof IJavaLineBreakpoint && bp.getMarker() != null && bp.getMarker().getId() == id)
				return (IJavaLineBreakpoint) bp;
		return null;
	}

	/** Links the Java line breakpoint that carries this one out. */
	public void setJavaLineBreakpoint(IJavaLineBreakpoint javaBreakpoint) throws CoreException {
		setAttribute(JAVA_MARKER, (int) javaBreakpoint.getMarker().getId());
		// Any count of 0 or below, such as the default -1, is passed as -1, while a count of 3 is
		// passed as 3.
		javaBreakpoint.setHitCount(getHitCount() > 0 ? getHitCount() : -1);
		javaBreakpoint.setSuspendPolicy(getSuspendPolicy());
	}

	public String getCondition() throws CoreException {
		// ensureMarker throws when this breakpoint has no existing marker; each getter otherwise
		// falls back to a default: no condition, disabled, -1 hits or suspend-thread.
		return ensureMarker().getAttribute(CONDITION, (String) null);
	}

	public void setCondition(String condition) throws CoreException {
		setAttribute(CONDITION, condition);
	}

	public boolean isConditionEnabled() throws CoreException {
		return ensureMarker().getAttribute(CONDITION_ENABLED, false);
	}

	public void setConditionEnabled(boolean enabled) throws CoreException {
		setAttribute(CONDITION_ENABLED, enabled);
	}

	public int getHitCount() throws CoreException {
		return ensureMarker().getAttribute(HIT_COUNT, -1);
	}

	public void setHitCount(int count) throws CoreException {
		// Unlike setJavaLineBreakpoint, this forwards the count unchanged, so 0 reaches the Java
		// breakpoint as 0.
		setAttribute(HIT_COUNT, count);
		IJavaLineBreakpoint jbp = getJavaLineBreakpoint();
		if (jbp != null)
			jbp.setHitCount(count);
	}

	public int getSuspendPolicy() throws CoreException {
		return ensureMarker().getAttribute(SUSPEND_POLICY, IJavaBreakpoint.SUSPEND_THREAD);
	}

	public void setSuspendPolicy(int policy) throws CoreException {
		setAttribute(SUSPEND_POLICY, policy);
		IJavaLineBreakpoint jbp = getJavaLineBreakpoint();
		if (jbp != null)
			jbp.setSuspendPolicy(policy);
	}

	public boolean isTriggerPoint() throws CoreException {
		return ensureMarker().getAttribute(TRIGGERPOINT, false);
	}

	public void setTriggerPoint(boolean trigger) throws CoreException {
		setAttribute(TRIGGERPOINT, trigger);
		IJavaLineBreakpoint jbp = getJavaLineBreakpoint();
		// The trigger flag is forwarded only when the Java breakpoint also implements
		// ITriggerPoint; otherwise it stays on this marker alone.
		if (jbp instanceof ITriggerPoint)
			((ITriggerPoint) jbp).setTriggerPoint(trigger);
	}
}
