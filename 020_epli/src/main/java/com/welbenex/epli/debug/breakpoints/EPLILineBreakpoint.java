/*
 * Keeps an EPLI line breakpoint as a workspace marker linked to a JDT Java line breakpoint. The
 * constructor creates the marker, links the Java breakpoint and registers this breakpoint only if
 * the Java one is registered. Linking maps the Java line back to an EPLI line and writes both
 * lines, the type name and the hit count onto the marker. The getters read marker attributes with
 * fallback defaults. Changing the marker drops the link, and initJavaBreakpoint finds it again by
 * type name and Java line. Conditions go onto the marker and are also passed to the linked Java
 * breakpoint.
 */
package com.welbenex.epli.debug.breakpoints;

import com.welbenex.epli.debug.smap.EPLISmapUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;

public class EPLILineBreakpoint extends EPLIBreakpoint implements IEPLILineBreakpoint {

	private static final String EPLI_LINE_BREAKPOINT = "com.welbenex.epli.ui.epliLineBreakpointMarker";

	@Override
	public int getHitCount() throws CoreException {
		// Falls back to -1 when the attribute is missing. Linking only writes a hit count above
		// zero, so a Java breakpoint with count 0 reads back as -1 until setHitCount runs.
		return Integer.valueOf(ensureMarker().getAttribute("com.welbenex.epli.debug.breakpoints.hitCount", -1));
	}
	
	@Override
	public void setHitCount(int count) throws CoreException {
		// Both stores are written, but getHitCount reads only the marker key.
		super.setHitCount(count);
		setAttribute("com.welbenex.epli.debug.breakpoints.hitCount", count);
		
	}
	
	@Override
	public void setSuspendPolicy(int policy) throws CoreException {
		super.setSuspendPolicy(policy);
		setAttribute("com.welbenex.epli.debug.breakpoints.suspendPolicy", policy);
	}
	
	@Override
	public int getSuspendPolicy() throws CoreException {
		// A breakpoint whose policy was never set reads as SUSPEND_THREAD.
		return Integer.valueOf(ensureMarker().getAttribute("com.welbenex.epli.debug.breakpoints.suspendPolicy", IJavaBreakpoint.SUSPEND_THREAD));
	}
	
	
	/**
	 * Leaves the marker and link unset, so a marker must be supplied before any getter, since they
	 * all go through ensureMarker.
	 */
	public EPLILineBreakpoint() {}

	public EPLILineBreakpoint(IResource resource, IJavaLineBreakpoint javaLineBreakpoint) throws DebugException {
		this(resource, javaLineBreakpoint, EPLI_LINE_BREAKPOINT);
	}
	
	protected EPLILineBreakpoint(IResource res, IJavaLineBreakpoint javaLineBreakpoint, String markerType) throws DebugException {
		// Final copies so the anonymous runnable can capture the arguments.
		final IResource epliFile = res;
		final IJavaLineBreakpoint javaLineBreakpointParam = javaLineBreakpoint;
		final String markerTypeParam = markerType;
		IWorkspaceRunnable wr = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				// The marker must come first: setMarker clears the Java link, and
				// setJavaLineBreakpoint writes its attributes through ensureMarker.
				setMarker(epliFile.createMarker(markerTypeParam));
				setJavaLineBreakpoint(javaLineBreakpointParam);
				register(javaLineBreakpointParam.isRegistered());
			}
		};
		run(wr);		
	}
	
	/**
	 * With a null resource it returns at once. The lookup runs only when both lines are known, so
	 * a marker with no Java line (-1) keeps its current link.
	 */
	protected void initJavaBreakpoint(IResource res) throws CoreException {
		if (res == null) {
			return;
		}
		int lineNumber = getLineNumber();
		int javaLineNumber = getJavaLineNumber();
		if (lineNumber >= 0 && javaLineNumber >= 0) {
			// Stores the existing Java breakpoint for this type and line, or null if JDT has none.
			setJavaBreakpoint(JDIDebugModel.lineBreakpointExists(getTypeName(), javaLineNumber));
		}
	}

	@Override
	public IJavaLineBreakpoint getJavaLineBreakpoint() throws CoreException {
		// A linked Java breakpoint that is not a line breakpoint also gives null here.
		IJavaBreakpoint breakpoint = super.getJavaBreakpoint();
		if (breakpoint instanceof IJavaLineBreakpoint) {
			return (IJavaLineBreakpoint) breakpoint;
		} else {
			// Also null when nothing is linked. setCondition and setConditionEnabled then only
			// update the marker.
			return null;
		}
	}

	@Override
	public void setJavaLineBreakpoint(IJavaLineBreakpoint breakpoint) throws CoreException {
		// The argument must be non-null, because its line and marker are read next.
		setJavaBreakpoint(breakpoint);
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		int origLineNumber = breakpoint.getLineNumber();
		IResource res = breakpoint.getMarker().getResource();
		int epliLineNumber = -1;
		int mappedInfo[] = EPLISmapUtils.getReverseMappedLine(res, origLineNumber); 
        if (mappedInfo != null) {
        	epliLineNumber = mappedInfo[1]; 
        }		
		// Always enabled, with character range -1/-1, so the breakpoint is placed by line only.
		addLineBreakpointAttributes(attributes, getModelIdentifier(), true, epliLineNumber, -1, -1);
		addTypeNameAndHitCount(attributes, breakpoint.getTypeName(), breakpoint.getHitCount());
		addJavaLineNumber(attributes, origLineNumber);
		ensureMarker().setAttributes(attributes);

		// Clears the marker's message text.
		setAttribute("message", "");
	}

	@Override
	public void setMarker(IMarker marker) throws CoreException {
		super.setMarker(marker);
		//When marker is set (or changed), update the underlying Java breakpoint lazily.
		setJavaBreakpoint(null);
	}

	@Override
	public int getLineNumber() throws CoreException {
		// -1 when the marker carries no EPLI line, including after an unmapped link.
		return ensureMarker().getAttribute("lineNumber", -1);		
	}

	public int getCharStart() throws CoreException {
		return ensureMarker().getAttribute("charStart", -1);		
	}

	public int getCharEnd() throws CoreException {
		return ensureMarker().getAttribute("charEnd", -1);		
	}

	@Override
	public int getJavaLineNumber() throws CoreException {
		return ensureMarker().getAttribute("com.welbenex.epli.debug.breakpoints.javaLineNumber", -1);		
	}

	
	@Override
	public boolean supportsCondition() {
		return true;
	}
	
	@Override
	public String getCondition() throws CoreException {
		// null until a condition has been stored.
		return ensureMarker().getAttribute("com.welbenex.epli.debug.breakpoints.condition", null);
	}
	
	@Override
	public void setCondition(String condition) throws CoreException {
		// The condition is stored on the EPLI marker first, then copied to the linked Java
		// breakpoint, if any, that actually evaluates it.
		setAttribute("com.welbenex.epli.debug.breakpoints.condition", condition);
		IJavaLineBreakpoint javaBreakpoint = getJavaLineBreakpoint();
		if (javaBreakpoint != null) {
			javaBreakpoint.setCondition(condition);
		}
	}
	
	@Override
	public boolean isConditionEnabled() throws CoreException {
		// Conditions are off until enabled explicitly.
		return ensureMarker().getAttribute("com.welbenex.epli.debug.breakpoints.conditionEnabled", false);
	}
	
	@Override
	public void setConditionEnabled(boolean enabled) throws CoreException {
		String[] names = {"com.welbenex.epli.debug.breakpoints.conditionEnabled"};
		Object[] values = {Boolean.valueOf(enabled)};
		setAttributes(names, values);
		IJavaLineBreakpoint javaBreakpoint = getJavaLineBreakpoint();
		if (javaBreakpoint != null) {
			javaBreakpoint.setConditionEnabled(enabled);
		}
	}
	
	public static String getMarkerType() {
		return EPLI_LINE_BREAKPOINT;
	}

	/**
	 * Fills the standard debug-core id and enabled keys plus the marker line and character keys.
	 * It only puts values and never clears other entries.
	 */
	public void addLineBreakpointAttributes(Map<String, Object> attributes, String modelIdentifier, boolean enabled, int lineNumber, int charStart, int charEnd) {
		attributes.put("org.eclipse.debug.core.id", modelIdentifier);
		attributes.put("org.eclipse.debug.core.enabled", Boolean.valueOf(enabled));
		attributes.put("lineNumber", new Integer(lineNumber));
		attributes.put("charStart", new Integer(charStart));
		attributes.put("charEnd", new Integer(charEnd));
	}
	
	public void addTypeNameAndHitCount(Map<String, Object> attributes, String typeName, int hitCount) {
		attributes.put("com.welbenex.epli.debug.breakpoints.typeName", typeName);
		// Zero or negative counts are left out, so an existing marker value is not overwritten by
		// them.
		if (hitCount > 0) {
			attributes.put("com.welbenex.epli.debug.breakpoints.hitCount", new Integer(hitCount));
		}
	}
	
	public void addJavaLineNumber(Map<String, Object> attributes, int lineNumber) {
		attributes.put("com.welbenex.epli.debug.breakpoints.javaLineNumber", new Integer(lineNumber));		
	}	


}
