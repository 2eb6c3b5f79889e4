/*
 * Answers the debug views' detail pane queries for PL/I line breakpoints. The type and
 * default-pane queries test whether the selection is exactly one IEPLILineBreakpoint. The create,
 * name and description queries recognise only EPLILineBreakpointDetailPane.ID and return null for
 * any other id.
 */
package com.welbenex.epli.debug.core;

import com.welbenex.epli.debug.breakpoints.IEPLILineBreakpoint;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.debug.ui.IDetailPaneFactory;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Offers the PL/I line breakpoint detail pane when one PL/I line breakpoint is selected.
 */
public class EPLIDetailPaneFactory implements IDetailPaneFactory
{
	public Set<String> getDetailPaneTypes(IStructuredSelection selection)
	{
		// For a selection of zero elements, several elements or a non-PL/I element, this returns
		// an empty set rather than null.
		Set<String> types = new HashSet<String>();
		if (selection.size() == 1 && selection.getFirstElement() instanceof IEPLILineBreakpoint)
			types.add(EPLILineBreakpointDetailPane.ID);
		return types;
	}

	public String getDefaultDetailPane(IStructuredSelection selection)
	{
		if (selection.size() == 1 && selection.getFirstElement() instanceof IEPLILineBreakpoint)
			return EPLILineBreakpointDetailPane.ID;
		// With null, this factory proposes no default pane for the selection.
		return null;
	}

	public IDetailPane createDetailPane(String paneID)
	{
		return EPLILineBreakpointDetailPane.ID.equals(paneID) ? new EPLILineBreakpointDetailPane() : null;
	}

	public String getDetailPaneName(String paneID)
	{
		return EPLILineBreakpointDetailPane.ID.equals(paneID) ? EPLILineBreakpointDetailPane.NAME : null;
	}

	public String getDetailPaneDescription(String paneID)
	{
		// The description reuses the display name, so it is also null for an unknown id.
		return getDetailPaneName(paneID);
	}
}
