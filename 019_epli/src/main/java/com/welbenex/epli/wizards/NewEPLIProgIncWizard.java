/*
 * Creates a new PL/I program or include file. The extension data given to setInitializationData
 * chooses the mode before addPages builds the single page that uses it. performFinish runs the
 * page's creation runnable as a workspace operation and then opens the created file in an editor.
 */
package com.welbenex.epli.wizards;

import com.welbenex.epli.ui.EPLIErrorDialog;
import com.welbenex.epli.ui.EPLIPlugin;
import com.welbenex.epli.ui.EPLIPluginImages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.ide.IDE;

/**
 * New PL/I program wizard; registered with the data "include" (class="...NewEPLIProgIncWizard:include")
 * it makes include files instead. The file is made from a program template and opened.
 */
public class NewEPLIProgIncWizard extends Wizard implements INewWizard, IExecutableExtension {

	/**
	 * Program mode unless the extension data turns on include mode.
	 */
	private boolean include = false;
	private NewEPLIProgIncWizardPage1 page;
	private IWorkbench workbench;
	private IStructuredSelection selection;

	public NewEPLIProgIncWizard() {
		setNeedsProgressMonitor(true);
	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		// Only the exact string "include" selects include mode; null or any other data means
		// program mode.
		include = "include".equals(data);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	public void addPages() {
		// The page is built here rather than in the constructor so it sees the include flag set by
		// setInitializationData.
		page = new NewEPLIProgIncWizardPage1(ResourcesPlugin.getWorkspace().getRoot(), include);
		setWindowTitle(page.getTitle());
		setDefaultPageImageDescriptor(include ? EPLIPluginImages.NEWPLIINC_WIZ : EPLIPluginImages.NEWPLIPRG_WIZ);
		// The page must be given the selection that init stored before it is added.
		page.init(selection);
		addPage(page);
	}

	public boolean performFinish() {
		try {
			// Runs in the UI thread and can be cancelled; the delegating operation runs the page's
			// runnable as one workspace modification.
			getContainer().run(false, true, new WorkspaceModifyDelegatingOperation(page.getRunnable()));
		} catch (InvocationTargetException e) {
			// Returning false keeps the wizard open after the error dialog closes.
			EPLIErrorDialog.openError(page.getTitle(), e.getMessage(), e);
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		IResource created = page.getCreatedResource();
		// Opens an editor only when a file was created and init supplied a workbench; other
		// created resources are left unopened.
		if (created instanceof IFile && workbench != null) {
			try {
				IDE.openEditor(workbench.getActiveWorkbenchWindow().getActivePage(), (IFile) created);
			} catch (PartInitException e) {
				// The file already exists at this point, so an editor failure is only logged and
				// the wizard still finishes.
				EPLIPlugin.log(e);
			}
		}
		return true;
	}
}
