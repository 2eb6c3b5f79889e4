/*
 * Toggles a COBOL line breakpoint on the ruler line last clicked in the active editor. It takes
 * the editor's resource and vertical ruler, turns the ruler's 0-based line into a 1-based one, and
 * looks among this debug model's breakpoints for a COBOL line breakpoint on the same resource and
 * line. One found is removed together with its Java breakpoint; otherwise a new one is created,
 * handed to the plug-in to attach its Java breakpoint, and added to the breakpoint manager.
 */
package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;

/**
 * Command <code>com.welbenex.ecd.debug.ui.commands.ManageBreakpoint</code> (double click on the
 * COBOL editor's ruler): removes the COBOL line breakpoint of the ruler's line, or sets one
 * there together with its Java breakpoint.
 */
public class ManageBreakpointHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor == null)
			return null;
		IResource resource = editor.getEditorInput().getAdapter(IResource.class);
		IVerticalRulerInfo ruler = editor.getAdapter(IVerticalRulerInfo.class);
		// A negative ruler line means there was no mouse activity on a line, so nothing is
		// toggled.
		if (resource == null || ruler == null || ruler.getLineOfLastMouseButtonActivity() < 0)
			return null;
		int line = ruler.getLineOfLastMouseButtonActivity() + 1;
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		try {
			for (IBreakpoint bp : manager.getBreakpoints(CDIDebugModel.getPluginIdentifier())) {
				if (bp instanceof CobolLineBreakpoint && resource.equals(bp.getMarker().getResource())
						&& ((CobolLineBreakpoint) bp).getLineNumber() == line) {
					// The Java breakpoint set with it, when there is one, is deleted as well.
					if (((CobolLineBreakpoint) bp).getJavaLineBreakpoint() != null)
						((CobolLineBreakpoint) bp).getJavaLineBreakpoint().delete();
					// True also deletes the breakpoint's marker.
					manager.removeBreakpoint(bp, true);
					return null;
				}
			}
			CobolLineBreakpoint bp = new CobolLineBreakpoint(resource, line);
			// The result is not checked: the breakpoint is added whether or not a generated class
			// maps the line.
			CDIDebugUIPlugin.getDefault().addLineBreakpoint(resource, line, bp);
			manager.addBreakpoint(bp);
		} catch (CoreException | BadLocationException e) {
			// Workspace and text location errors reach the command framework as its own exception
			// type.
			throw new ExecutionException(e.getMessage(), e);
		}
		return null;
	}
}
