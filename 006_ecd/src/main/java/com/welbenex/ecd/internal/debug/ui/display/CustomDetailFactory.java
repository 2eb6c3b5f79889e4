/*
 * Tells the debug framework which custom detail pane to offer for a selection and builds it on
 * request. getDetailPaneTypes returns the watchpoint pane id or the line breakpoint pane id, and
 * does so only while the active part is the Breakpoints view; createDetailPane maps those ids back
 * to new pane instances.
 */
package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.debug.ui.IDetailPaneFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CustomDetailFactory implements IDetailPaneFactory {

	@Override
	public Set<String> getDetailPaneTypes(IStructuredSelection selection) {
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
		// Stays empty when there is no active page, the active part is another view, or the first
		// element is neither type, so no custom pane is offered.
		Set<String> panes = new HashSet<String>(1);
		if (activePage == null)
			return panes;
		if (activePage.getActivePartReference().getId().equalsIgnoreCase("org.eclipse.debug.ui.BreakpointView")) {
			// Watchpoint is tested first, so an element of both types gets the watchpoint pane.
			if (selection.getFirstElement() instanceof CobolWatchpoint) {
				panes.add(CobolWatchpointDetailPane.ID);
			} else if (selection.getFirstElement() instanceof CobolLineBreakpoint) {
				panes.add(CobolLineBreakpointDetailPane.ID);
			}
		}
		return panes;
	}

	@Override
	public String getDefaultDetailPane(IStructuredSelection selection) {
		return null;
	}

	@Override
	public IDetailPane createDetailPane(String paneID) {
		if (CobolWatchpointDetailPane.ID.equals(paneID)) {
			return new CobolWatchpointDetailPane();
		} else if (CobolLineBreakpointDetailPane.ID.equals(paneID)) {
			return new CobolLineBreakpointDetailPane();
		}

		// Any id other than the two pane ids yields null.
		return null;
	}

	@Override
	public String getDetailPaneName(String paneID) {
		if (CobolWatchpointDetailPane.ID.equals(paneID)) {
			return CobolWatchpointDetailPane.NAME;
		} else {
			// Only the watchpoint id gets a name here; any other id gets "???".
			return "???";
		}

	}

	@Override
	public String getDetailPaneDescription(String paneID) {
		if (CobolWatchpointDetailPane.ID.equals(paneID)) {
			return CobolWatchpointDetailPane.DESCRIPTION;
		} else {
			return "???";
		}
	}
}
