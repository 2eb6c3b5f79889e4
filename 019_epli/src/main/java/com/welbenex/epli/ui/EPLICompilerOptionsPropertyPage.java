/*
 * Shows compiler options for the selected project or resource in the properties dialog and, when
 * they are saved, writes them inside a workspace operation and offers a rebuild. createContents
 * builds one of three bodies from the element's project: a closed-project notice, a not-PLI
 * notice, or an EPLICompilerProperties control. Only the last leaves compilerProperties set, and
 * defaults, OK and Apply do nothing without it. performOk re-initialises that control, runs its
 * runnable under a progress dialog, then asks whether to build just the edited resource or the
 * whole project.
 */
package com.welbenex.epli.ui;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.elements.IEPLIProject;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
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
 * The Compiler Options property page
 */
public class EPLICompilerOptionsPropertyPage extends PropertyPage implements
		IStatusChangeListener {

	/**
	 * Keys for EPLIPlugin.getResourceString, each being PREFIX plus a suffix; for example
	 * PROJECT_CLOSED becomes "EPLICompilerOptionsPropertyPage.project_closed".
	 */
	private static final String PREFIX = "EPLICompilerOptionsPropertyPage"; //$NON-NLS-1$
	private static final String PROJECT_CLOSED = PREFIX + ".project_closed"; //$NON-NLS-1$
	private static final String PROJECT_NOT_PLI = PREFIX + ".project_not_pli"; //$NON-NLS-1$
	private static final String PROJECT_ERROR = PREFIX + ".project_error"; //$NON-NLS-1$
	private static final String BUILD_ERROR_TITLE = PREFIX + ".build_error.title"; //$NON-NLS-1$
	private static final String BUILD_ERROR_MSG = PREFIX + ".build_error.msg"; //$NON-NLS-1$
	private static final String NEEDS_BUILD_TITLE = PREFIX	+ ".needs_build.title"; //$NON-NLS-1$
	private static final String NEEDS_FULL_BUILD_TITLE = PREFIX + ".needs_full_build.title"; //$NON-NLS-1$
	private static final String NEEDS_BUILD_MSG = PREFIX + ".needs_build.msg"; //$NON-NLS-1$
	private static final String NEEDS_FULL_BUILD_MSG = PREFIX + ".needs_full_build.msg"; //$NON-NLS-1$

	/**
	 * the properties control
	 */
	private EPLICompilerProperties compilerProperties;

	/**
	 * Creates and returns the page contents.
	 * 
	 * @param composite -
	 *            the parent composite
	 */
	@Override
	protected Control createContents(Composite composite) {
		// FillLayout lets the single child, either a notice label or the options control, take the
		// whole page area.
		Composite comp = new Composite(composite, SWT.NONE);
		comp.setLayout(new FillLayout());
		IProject project = getProject();
		// The open check must come first, because IProject.hasNature throws CoreException for a
		// project that is not open.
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
		// Clearing the field makes performOk and performDefaults skip the options work, and
		// setValid(true) keeps OK usable on a page that only shows a notice.
		compilerProperties = null;
		setValid(true);
	}

	/**
	 * creates compiler properties for a PLI project
	 * @param composite -
	 *            the parent composite
	 */
	private void createWithEPLI(Composite composite) {
		compilerProperties = new EPLICompilerProperties();
		// The resource passed here is null when the element is an IEPLIProject that is not itself
		// a resource.
		compilerProperties.init(getProject(), getResource(), false);
		compilerProperties.createControl(composite);
	}

	/**
	 * creates properties page for not a PLI project, compiler option is disabled
	 * @param composite -
	 *            the parent composite
	 */
	private void createWithoutEPLI(Composite composite) {
		Label label = new Label(composite, SWT.LEFT);
		label.setText(EPLIPlugin.getResourceString(PROJECT_NOT_PLI));
		label.setFont(composite.getFont());
		compilerProperties = null;
		setValid(true);
	}

	/**
	 * @return Returns the resource.
	 */
	private IResource getResource() {
		// Yields the element only when it is itself a resource; a project counts, since IProject
		// extends IResource, while any other adaptable yields null.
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
		// A project maps to itself, an IEPLIProject to its project and any other resource to its
		// owning project; anything else gives null.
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
			// A failed nature query is shown in an error dialog and then treated as not PLI, so
			// the page shows the not-PLI notice.
			ErrorDialog
					.openError(
							getControl().getShell(),
							EPLIPlugin
									.getResourceString(PROJECT_ERROR),
							null, e
									.getStatus());
		}
		return false;
	}

	/*
	 * @see PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		super.performDefaults();
		if (compilerProperties != null) {
			compilerProperties.performDefaults();
		}
	}

	/*
	 * @see PreferencePage#performApply()
	 */
	@Override
	public void performApply() {
		// Apply goes through the same save path as OK, so it can also prompt for a rebuild.
		performOk();
	}

	/*
	 * @see PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		if (compilerProperties != null) {
			
			// The control is re-initialised from the current element before its runnable is taken,
			// so the save targets that element.
			compilerProperties.init(getProject(), getResource(), false);

			IRunnableWithProgress runnable = compilerProperties.getRunnable();
			WorkspaceModifyDelegatingOperation operation = new WorkspaceModifyDelegatingOperation(
					runnable);
			Shell shell = getControl().getShell();
			try {
				// fork false runs the save in the UI thread and cancelable true allows cancel; the
				// delegating operation groups its resource changes into one workspace operation.
				new ProgressMonitorDialog(shell).run(false, true, operation);
			} catch (InvocationTargetException e) {
				MessageDialog.openError(shell, EPLIPlugin
						.getResourceString(PROJECT_ERROR), e.getMessage());
				return false;
			} catch (InterruptedException e) {
				return false;
			}
			IResource res = getResource();
			IProject proj = getProject();
			
			if (compilerProperties.isChanged()) {
				// Example: on a source file, res is the file and differs from proj, so the user is
				// offered a build of that file alone; on the project, res equals proj, and on an
				// IEPLIProject element res is null, so both ask for a full build.
				if (res != null && proj != res && !(res instanceof IProject)) {
					String title = EPLIPlugin
							.getResourceString(NEEDS_BUILD_TITLE);
					String message = EPLIPlugin
							.getResourceString(NEEDS_BUILD_MSG);
					if (MessageDialog.openQuestion(getShell(), title, message)) {
						doBuild(true);
						// The changed flag is cleared only when the user agrees to build;
						// declining leaves it set.
						compilerProperties.setChanged(false);
					}
				} else {
					String title = EPLIPlugin
						.getResourceString(NEEDS_FULL_BUILD_TITLE);
					String message = EPLIPlugin
							.getResourceString(NEEDS_FULL_BUILD_MSG);
					if (MessageDialog.openQuestion(getShell(), title, message)) {
						doBuild(false);
						compilerProperties.setChanged(false);
					}
				}
			}
		}
		// True lets the dialog close, including when the page has no options control.
		return true;
	}

	/**
	 * performs build after changing the settings
	 */
	private void doBuild(final boolean incremental) {
		ProgressMonitorDialog pmd = new ProgressMonitorDialog(getControl().getShell());
		try {
			pmd.run(false, true, new IRunnableWithProgress() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
				 */
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException {
					try {
						// Touching marks the single resource as changed so the builder picks it
						// up, while the other branch runs the project's builders from scratch.
						if (incremental) {
							// touch the resource to force a partial build
							getResource().touch(monitor);
						} else {
							getProject().build(IncrementalProjectBuilder.FULL_BUILD, monitor);
						}
					} catch (CoreException e) {
						// The error is logged and rethrown wrapped, so run reports it through the
						// InvocationTargetException handler below.
						EPLIPlugin.log(e);
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			// The wrapped build failure is reported with the build-error title and message.
			String title = EPLIPlugin
					.getResourceString(BUILD_ERROR_TITLE);
			String message = EPLIPlugin
					.getResourceString(BUILD_ERROR_MSG);
			ExceptionHandler.handleException(e, getShell(), title, message);
		}
	}

	/*
	 * @see IStatusChangeListener#statusChanged(IStatus)
	 */
	public void statusChanged(IStatus status) {
		// Only an error severity invalidates the page, so warnings and infos keep OK enabled; the
		// status text is shown in the page's message line either way.
		setValid(!status.matches(IStatus.ERROR));
		StatusUtil.applyToStatusLine(this, status);
	}
}
