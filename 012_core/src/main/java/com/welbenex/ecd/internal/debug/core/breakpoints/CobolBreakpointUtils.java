package com.welbenex.ecd.internal.debug.core.breakpoints;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;

/**
 * Temporary Java breakpoints the COBOL stepping sets in the generated code. They are kept in
 * the COBOL target's run-to-line list, which deletes them at the next breakpoint stop.
 */
public class CobolBreakpointUtils {

	/**
	 * Sets a temporary breakpoint on the Java line of a COBOL line of the generated class (its
	 * first mapped line for line 0).
	 * 
	 * @return the breakpoint, or null when the line does not map or it cannot be made
	 */
	public static IJavaLineBreakpoint stopAtJavaLine(ILaunchConfiguration config, String typeName,
			IJavaDebugTarget target, int cobolLine) {
		// The SMAP path is looked up per call from the configuration and the generated type name.
		String smap = CDIDebugModel.getSMAPPath(config, typeName);
		// A negative result means the COBOL line has no Java line, and the caller gets null.
		int javaLine = CDIDebugModel.getMappedJavaLine(smap, -1, cobolLine);
		if (javaLine < 0)
			return null;
		try {
			Map<String, Object> attrs = new HashMap<String, Object>();
			// The COBOL attribute, stored as the string "true", marks the Java breakpoint as one
			// the COBOL stepping set.
			attrs.put(ICobolBreakpoint.ATTR_COBOL, Boolean.TRUE.toString());
			// The breakpoint is made on the workspace root with no character range and no hit
			// count. It is registered with the breakpoint manager so running targets install it.
			IJavaLineBreakpoint bp = JDIDebugModel.createLineBreakpoint(ResourcesPlugin.getWorkspace().getRoot(),
					typeName, javaLine, -1, -1, 0, true, attrs);
			// Each COBOL target over this Java target gets the breakpoint in its run-to-line list.
			for (IDebugTarget t : DebugPlugin.getDefault().getLaunchManager().getDebugTargets())
				if (t instanceof CDIDebugTarget && ((CDIDebugTarget) t).getJavaDebugTarget() == target)
					((CDIDebugTarget) t).runToLine.add(bp);
			return bp;
		} catch (Exception e) {
			// A failure is logged and given back as null, the same as an unmapped line.
			CDIDebugPlugin.log(e);
			return null;
		}
	}

	/** Stops at the first COBOL line of a called program. */
	public static IJavaLineBreakpoint stopInCallMain(ILaunchConfiguration config, String typeName, String sourceName,
			IJavaDebugTarget target) {
		return stopAtJavaLine(config, typeName, target, 0);
	}

	/** Stops at the first COBOL line of a called program, found through the target's launch. */
	public static IJavaLineBreakpoint stopInCallMain_A(String typeName, IJavaDebugTarget target) {
		return stopAtJavaLine(target.getLaunch().getLaunchConfiguration(), typeName, target, 0);
	}
}
