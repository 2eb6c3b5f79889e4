/*
 * Shows execution options for the selected project or resource in the properties dialog and saves
 * them inside a workspace operation. createContents picks a closed-project notice, a not-EPLI
 * notice, or an EPLIExecutionProperties control; only the last sets execProperties, which gates
 * the defaults and save steps. Unlike the compiler page, saving offers no rebuild, and the save
 * runs in a forked progress dialog.
 */
package com.welbenex.epli.ui;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.elements.IEPLIProject;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.internal.ui.dialogs.StatusUtil;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The Execution Options property page
 */
public class EPLIExecutionOptionsPropertyPage extends PropertyPage implements
		IStatusChangeListener {

	/**
	 * Resource-string keys are built as PREFIX plus a suffix, for example
	 * "EPLIExecutionOptionsPropertyPage.project_error".
	 */
	private static final String PREFIX = "EPLIExecutionOptionsPropertyPage"; //$NON-NLS-1$
	
	private static final String PROJECT_CLOSED = PREFIX + ".project_closed"; //$NON-NLS-1$
	private static final String PROJECT_NOT_EPLI = PREFIX + ".project_not_epli"; //$NON-NLS-1$
	private static final String PROJECT_ERROR = PREFIX + ".project_error"; //$NON-NLS-1$

	/**
	 * the properties control
	 */
	private EPLIExecutionProperties execProperties;

	/**
	 * Creates and returns the page contents.
	 * 
	 * @param composite -
	 *            the parent composite
	 */
	@Override protected Control createContents(Composite composite) {
		Composite comp = new Composite(composite, SWT.NONE);
		comp.setLayout(new FillLayout());
		IProject project = getProject();
		// Closed projects are checked first because IProject.hasNature throws CoreException when
		// the project is not open.
		if (!project.isOpen()) {
			createForClosedProject(comp);
		} else if (!isEPLIProject(project)) {
			createWithoutEPLI(comp);
		} else {
			createWithEPLI(comp);
		}
		return comp;
	}

	/**
	 * creates properties page for a closed project
	 * 
	 * @param composite -
	 *            the parent composite
	 */
	private void createForClosedProject(Composite composite) {
		Label label = new Label(composite, SWT.LEFT);
		label.setText(EPLIPlugin.getResourceString(PROJECT_CLOSED));
		label.setFont(composite.getFont());
		// A null control makes performDefaults and performOk skip the options work, and
		// setValid(true) keeps OK enabled on a notice-only page.
		execProperties = null;
		setValid(true);
	}

	/**
	 * creates execution properties for a EPLI project
	 * @param composite -
	 *            the parent composite
	 */
	private void createWithEPLI(Composite composite) {
		execProperties = new EPLIExecutionProperties();
		// The resource is null when the element is an IEPLIProject that is not itself a resource.
		execProperties.init(getProject(),getResource(),false);
		execProperties.createControl(composite);
	}

	/**
	 * creates properties page for not a PLI project, execution option is disabled
	 * 
	 * @param composite -
	 *            the parent composite
	 */
	private void createWithoutEPLI(Composite composite) {
		Label label = new Label(composite, SWT.LEFT);
		label.setText(EPLIPlugin.getResourceString(PROJECT_NOT_EPLI));
		label.setFont(composite.getFont());
		execProperties = null;
		setValid(true);
	}

	/**
	 * @return Returns the resource.
	 */
	private IResource getResource() {
		// Only a resource element, a project included, is returned; other adaptables give null.
		IAdaptable element = getElement();
		if (element instanceof IResource) {
			return (IResource) element;
		}
		return null;
	}

	/**
	 * @return Returns the project.
	 */
	private IProject getProject() {
		// The element is resolved in order: a project itself, an IEPLIProject's project, then a
		// resource's owning project, else null.
		IAdaptable element = getElement();
		if (element instanceof IProject) {
			return (IProject) element;
		} else if (element instanceof IEPLIProject) {
			return ((IEPLIProject) element).getProject();
		} else if (element instanceof IResource) {
			return ((IResource) element).getProject();
		}
		return null;
	}

	/**
	 * @param project
	 * @return <code>true</code> if the given project is a PLI project.
	 */
	private boolean isEPLIProject(IProject project) {
		try {
			return project.hasNature(EPLICore.NATURE_ID);
		} catch (CoreException e) {
		 	// The error is shown, and falling through to false sends the page to the not-EPLI
		 	// notice.
		 	ErrorDialog.openError(getControl().getShell(), EPLIPlugin.getResourceString(PROJECT_ERROR), null, e.getStatus());
		}
		return false;
	}

	/*
	 * @see PreferencePage#performDefaults()
	 */
	@Override protected void performDefaults() {
		super.performDefaults();
		// Only a page that built the options control passes the reset on to it.
		if (execProperties != null) {
			execProperties.performDefaults();
		}
	}

	/*
	 * @see PreferencePage#performApply()
	 */
	public void performApply() {
		// Apply reuses the OK path, so both save the same way.
		performOk();
	}

	/*
	 * @see PreferencePage#performOk()
	 */
	@Override public boolean performOk() {
		if (execProperties != null) {			
			// The control is re-initialised from the current element so the runnable saves for
			// that element.
			execProperties.init(getProject(),getResource(),false);
			IRunnableWithProgress runnable = execProperties.getRunnable();
			WorkspaceModifyDelegatingOperation operation = new WorkspaceModifyDelegatingOperation(runnable);
			Shell shell = getControl().getShell();
			try {
				// fork true runs the save off the UI thread while the progress dialog stays
				// responsive, and cancelable true lets the user stop it.
				new ProgressMonitorDialog(shell).run(true, true, operation);
			} catch (InvocationTargetException e) {
				// A failure in the runnable is shown, and returning false, as on cancel, keeps the
				// dialog open.
				MessageDialog.openError(shell, EPLIPlugin.getResourceString(PROJECT_ERROR), e.getMessage());
				return false;
			} catch (InterruptedException e) {
				return false;
			}			
		}
		// True lets the dialog close, including on pages without an options control.
		return true;
	}

	/*
	 * @see IStatusChangeListener#statusChanged(IStatus)
	 */
	public void statusChanged(IStatus status) {
		// An error-severity status disables the page, while lower severities keep it valid; the
		// status is shown in the message line either way.
		setValid(!status.matches(IStatus.ERROR));
		StatusUtil.applyToStatusLine(this, status);
	}

}
