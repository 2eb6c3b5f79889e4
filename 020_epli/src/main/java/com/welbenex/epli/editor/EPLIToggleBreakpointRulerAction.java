/*
 * Supplies the ruler action for PL/I editors. On run it resolves the editor's file and searches
 * the breakpoints registered under the plugin's id for a PL/I line breakpoint on that file and the
 * clicked line.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.debug.breakpoints.IEPLILineBreakpoint;
import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Ruler double-click of the PL/I editor: removes the PL/I line breakpoint of the clicked line, or
 * adds one (EPLIPlugin.addLineBreakpoint maps it to the generated Java line through the SMAP).
 */
public class EPLIToggleBreakpointRulerAction extends AbstractRulerActionDelegate
{
	protected IAction createAction(final ITextEditor editor, final IVerticalRulerInfo rulerInfo)
	{
		return new Action()
		{
			public void run()
			{
				IResource resource = editor.getEditorInput().getAdapter(IResource.class);
				if (resource == null)
					return;
				// Ruler lines are zero-based and breakpoint lines one-based, so a click on the
				// first line gives 1.
				int line = rulerInfo.getLineOfLastMouseButtonActivity() + 1;
				try
				{
					IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
					IBreakpoint[] breakpoints = manager.getBreakpoints(EPLIPlugin.getUniqueIdentifier());
					for (int i = 0; i < breakpoints.length; i++)
					{
						if (breakpoints[i] instanceof IEPLILineBreakpoint
								&& resource.equals(breakpoints[i].getMarker().getResource())
								&& ((IEPLILineBreakpoint) breakpoints[i]).getLineNumber() == line)
						{
							// Only the first match is removed, and the method returns, so no
							// breakpoint is added on this click.
							manager.removeBreakpoint(breakpoints[i], true);
							return;
						}
					}
					// This is reached only when no PL/I line breakpoint matched the file and line.
					EPLIPlugin.getDefault().addLineBreakpoint(resource, line);
				}
				catch (Exception e)
				{
					// Any failure is logged, and the click has no further effect.
					EPLIPlugin.log(e);
				}
			}
		};
	}
}
