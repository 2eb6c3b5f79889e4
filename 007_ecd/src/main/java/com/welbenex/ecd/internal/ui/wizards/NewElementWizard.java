/*
 * Base for new-resource wizards. init keeps the workbench, and selectAndReveal uses its active
 * window to select and show a created resource, doing nothing if init was never called.
 */
package com.welbenex.ecd.internal.ui.wizards;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * A new-wizard that shows the made resource in the workbench when done.
 */
public abstract class NewElementWizard extends Wizard implements INewWizard {

	private IWorkbench workbench;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
	}

	protected void selectAndReveal(IResource resource) {
		if (workbench != null)
			BasicNewResourceWizard.selectAndReveal(resource, workbench.getActiveWorkbenchWindow());
	}
}
