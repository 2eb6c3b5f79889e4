/*
 * Extends the platform's new-project page with a Cobol properties section and creates the project
 * from it. The page and its CobolProjectProperties share state: every getProjectHandle call
 * re-initialises the properties for the current name, and status changes from the properties feed
 * back into updateStatus, which sets completion and the status line. getRunnable creates and opens
 * the workspace project first, then runs the properties' own runnable on the open project, and the
 * folder-path getters read the properties' current values.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.dialogs.StatusInfo;
import com.welbenex.ecd.internal.ui.preferences.CobolProjectProperties;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.internal.ui.dialogs.StatusUtil;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

// ************************************************************************************
/**
 * The "New" wizard page allows setting the container for the new project as
 * well as the project name, together with the Cobol project properties.
 */
public class WizardNewProjectCreationPage extends
		org.eclipse.ui.dialogs.WizardNewProjectCreationPage
{

	/**
	 * Only OP_DESC and PROJECT_ALREADY_EXISTS are looked up through CobolPlugin.getResourceString
	 * in this page; PAGE_NAME is not read here.
	 */
	private static final String PAGE_NAME = "WizardNewProjectCreationPage";
	private static final String OP_DESC = "WizardNewProjectCreationPage.op_desc";
	private static final String PROJECT_ALREADY_EXISTS = "WizardNewProjectCreationPage.project_exists";

	/**
	 * Latest status reported by the properties section, kept so setVisible can apply it again once
	 * the page is shown.
	 */
	private IStatus fCurrStatus;

	/**
	 * Need this flag to pending the visibility to know the wizard current page
	 */
	private boolean fPageVisible;

	private CobolProjectProperties cobolProjectProperties;

	public WizardNewProjectCreationPage(String pageName)
	{
		super(pageName);

		// Routes every status change raised inside the Cobol properties section through
		// updateStatus, so its errors block page completion just like an invalid name or location.
		IStatusChangeListener statusChangeListener = new IStatusChangeListener()
		{
			public void statusChanged(IStatus status)
			{
				updateStatus(status);
			}
		};
		cobolProjectProperties = new CobolProjectProperties(
				statusChangeListener, true);
		// Starts as a fresh StatusInfo, so before any change from the properties the page is
		// judged by validatePage alone.
		fCurrStatus = new StatusInfo();
		// Status-line updates stay off until setVisible finds a non-blank project name.
		fPageVisible = false;
	}

	/**
	 * Add the Cobol project options to Wizard New Project Creation page.
	 * @param parent org.eclipse.swt.widgets.Composite
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent)
	{
		// create a new composite to add project location project nature
		// group
		Composite composite = new Composite(parent, SWT.NONE);
		// Zero margin height keeps the inherited name/location controls and the Cobol group
		// aligned with the wizard's edges; 5 pixels separate them vertically.
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.marginHeight = 0;
		compositeLayout.verticalSpacing = 5;
		composite.setLayout(compositeLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The inherited controls go into the new composite, and setControl below makes that
		// composite the page's control, so both sections are laid out in one column.
		super.createControl(composite);

		Control cobolGroupControl = cobolProjectProperties
				.createControl(composite);
		cobolGroupControl.setLayoutData(new GridData(GridData.FILL_BOTH));

		setControl(composite);
	}

	public ICobolProject getNewCobolProject()
	{
		return CobolCore.create(getProjectHandle());
	}

	/**
	 * @see org.eclipse.ui.dialogs.WizardNewProjectCreationPage#getProjectHandle()
	 */
	public IProject getProjectHandle()
	{
		// The handle can be returned for a name that does not exist yet; when it is non-null the
		// properties section is re-initialised for that project on every call, so callers that
		// only want the handle also refresh the properties.
		IProject projectHandle = super.getProjectHandle();
		if (projectHandle != null)
		{
			cobolProjectProperties.init(projectHandle, false);
		}
		return projectHandle;
	}

	/**
	 * Runnable that does the creation
	 */
	public IRunnableWithProgress getRunnable()
	{
		// Runs the creation with 10 work units: one for create, one for open if the project comes
		// back closed, and whatever is left (8 or 9) goes to the properties runnable.
		return new IRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException
			{
				if (monitor == null)
				{
					monitor = new NullProgressMonitor();
				}
				monitor
						.beginTask(
								CobolPlugin
										.getResourceString(OP_DESC), 10); 

				int remainingWork = 10;
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IProject newProjectHandle = getProjectHandle();
				try
				{
					// The RuntimeException is caught just below and rethrown wrapped in an
					// InvocationTargetException, so the wizard gets the "already exists" message
					// that way.
					if (newProjectHandle.exists())
					{
						throw new RuntimeException(
								CobolPlugin
										.getResourceString(PROJECT_ALREADY_EXISTS)); 
					}

					IProjectDescription description = workspace
							.newProjectDescription(newProjectHandle.getName());
					IPath locationPath = getLocationPath();
					// A location equal to the workspace root is replaced by null, which tells the
					// platform to use the default location inside the workspace.
					if (Platform.getLocation().equals(locationPath))
					{
						locationPath = null;
					}
					description.setLocation(locationPath);
					newProjectHandle.create(description,
							new SubProgressMonitor(monitor, 1));
					--remainingWork;
					if (!newProjectHandle.isOpen())
					{
						newProjectHandle.open(new SubProgressMonitor(monitor,1));
						--remainingWork;
					}
					
				}
				catch (Exception e)
				{
					throw new InvocationTargetException(e);
				}

				// Assumes project is already open
				cobolProjectProperties.getRunnable().run(new SubProgressMonitor(monitor, remainingWork));

				monitor.done();
			}
		};
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);

		if (visible)
		{
			// With a blank name there is no project handle to initialise, so the page stays with
			// status-line updates turned off.
			String projectName = getProjectName();
			if (projectName == null || projectName.trim().length() <= 0)
			{
				return;
			}

			try
			{
				
				// If init throws IllegalArgumentException the catch below drops it, fPageVisible
				// stays false, and the stored status is not applied.
				cobolProjectProperties.init(getProjectHandle(), false);
				// Start listeners after init.
				fPageVisible = visible;
				updateStatus(fCurrStatus);
			}
			catch (IllegalArgumentException iae)
			{
				// nothing to do here...
			}
		}
	}

	/**
	 * Update status line and OK button for wizard's page.
	 */
	private void updateStatus(IStatus status)
	{
		// Stored even while the page is hidden, so setVisible can apply the most recent status
		// later.
		fCurrStatus = status;
		// Any ERROR status blocks finishing; warnings and infos still let the page complete. An
		// invalid project name or location blocks it too, and its message stays shown.
		boolean nameAndLocationValid = validatePage();
		setPageComplete(nameAndLocationValid && !status.matches(IStatus.ERROR));

		// When the name or location is invalid the status from the properties is not shown, so it
		// does not overwrite the message set by validatePage.
		if (fPageVisible && nameAndLocationValid)
		{
			StatusUtil.applyToStatusLine(this, status);
		}
	}

	public IPath[] getFolderClasspathEntries()
	{
		// Returns the Java source, build intermediate and resources folder paths in that order,
		// read after the properties have been initialised for the current project name.
		IProject projectHandle = getProjectHandle();
		cobolProjectProperties.init(projectHandle, false);
		IPath javaSource = getJavaSourceFolderPath();
		IPath buildIntermediate = getBuildIntermediateFolderPath();
		IPath resources = getResourcesFolderPath();
		return new IPath[] { javaSource, buildIntermediate, resources };
	}

	public IPath getJavaSourceFolderPath()
	{
		return cobolProjectProperties.getJavaSourceFolderPath();
	}

	public IPath getCobolSourceFolderPath()
	{
		return cobolProjectProperties.getCobolSourceFolderPath();
	}

	public IPath getBuildIntermediateFolderPath()
	{
		return cobolProjectProperties.getBuildIntermediateFolderPath();
	}

	public IPath getCopylibFolderPath()
	{
		return cobolProjectProperties.getCopylibFolderPath();
	}

	public IPath getResourcesFolderPath()
	{
		return cobolProjectProperties.getResourcesFolderPath();
	}

	public IPath getListFolderPath()
	{
		return cobolProjectProperties.getListFolderPath();
	}

	public IPath getBuildOutputFolderPath()
	{
		return cobolProjectProperties.getBuildOutputFolderPath();
	}

	public IPath[] getDependenciesPath()
	{
		return cobolProjectProperties.getDependenciesPath();
	}
}
