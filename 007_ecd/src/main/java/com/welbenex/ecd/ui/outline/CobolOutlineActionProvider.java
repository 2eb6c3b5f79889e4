/*
 * Registers as a common navigator action provider for the outline tree and holds an action field.
 * init checks whether the view site is a workbench site, and the context menu and action bar
 * callbacks add no entries.
 */
package com.welbenex.ecd.ui.outline;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

public class CobolOutlineActionProvider extends CommonActionProvider {

	IAction openAction;

	public void init(ICommonActionExtensionSite site) {
		if (site.getViewSite() instanceof ICommonViewerWorkbenchSite)
		{
		}
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
	}

}
