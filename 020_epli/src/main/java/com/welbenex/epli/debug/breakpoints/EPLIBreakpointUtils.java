package com.welbenex.epli.debug.breakpoints;

import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Helpers for PL/I line breakpoints and the Java line breakpoints behind them.
 */
public class EPLIBreakpointUtils {

	/**
	 * The PL/I line breakpoint whose Java line breakpoint is the given one, or null.
	 */
	public static IEPLILineBreakpoint getExistingEPLIBreakpoint(IJavaLineBreakpoint javaBreakpoint) {
		// Only breakpoints of the PL/I model are searched.
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(EPLIPlugin.getUniqueIdentifier());
		for (int i = 0; i < breakpoints.length; i++) {
			if (!(breakpoints[i] instanceof IEPLILineBreakpoint))
				continue;
			try {
				IJavaLineBreakpoint candidate = ((IEPLILineBreakpoint) breakpoints[i]).getJavaLineBreakpoint();
				// equals with a null candidate is false, so unlinked breakpoints are skipped.
				if (javaBreakpoint.equals(candidate))
					return (IEPLILineBreakpoint) breakpoints[i];
			} catch (CoreException e) {
				// A breakpoint whose link cannot be read is logged and skipped.
				EPLIPlugin.log(e);
			}
		}
		return null;
	}

	/**
	 * The first line at or after the given 0-based line of a generated Java source that holds
	 * code (not blank, not only a comment), as a 1-based line number; -1 when there is none.
	 */
	public static int getValidBreakpointLocation(IDocument document, int line) {
		boolean inComment = false;
		try {
			for (int i = 0; i < document.getNumberOfLines(); i++) {
				IRegion region = document.getLineInformation(i);
				String text = document.get(region.getOffset(), region.getLength()).trim();
				boolean code = false;
				while (text.length() > 0) {
					if (inComment) {
						int end = text.indexOf("*/");
						// The comment runs on past this line.
						if (end < 0)
							break;
						inComment = false;
						text = text.substring(end + 2).trim();
					} else if (text.startsWith("/*")) {
						inComment = true;
						// Only the opener is removed, and the rest of the line is searched for the
						// close.
						text = text.substring(2);
					} else if (text.startsWith("//")) {
						break;
					} else {
						code = true;
						inComment = text.lastIndexOf("/*") > text.lastIndexOf("*/");
						break;
					}
				}
				if (code && i >= line)
					return i + 1;
			}
		} catch (BadLocationException e) {
		}
		// A bad location also ends the scan with -1.
		return -1;
	}
}
