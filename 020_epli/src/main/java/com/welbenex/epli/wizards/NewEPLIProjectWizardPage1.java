/*
 * The page adds PL/I project settings below the standard name and location fields, and hands
 * project creation to a runnable. That runnable creates and opens the workspace project, then runs
 * the properties runnable for the PL/I parts. The properties object is shared state.
 * getProjectHandle re-initialises it for the current project, so getters that read its folder
 * paths call getProjectHandle first.
 */
package com.welbenex.epli.wizards;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.elements.IEPLIProject;
import com.welbenex.epli.ui.EPLIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * First page of the new PL/I project wizard: project name and location, then the PL/I project
 * template and folders (EPLIProjectProperties).
 */
public class NewEPLIProjectWizardPage1 extends org.eclipse.ui.dialogs.WizardNewProjectCreationPage
{
	private static final String OP_DESC = "NewEPLIProjectWizardPage1.op_desc"; //$NON-NLS-1$
	private static final String PROJECT_ALREADY_EXISTS = "NewEPLIProjectWizardPage1.project_exists"; //$NON-NLS-1$

	private EPLIProjectProperties epliProjectProperties;

	public NewEPLIProjectWizardPage1(String pageName)
	{
		super(pageName);
		epliProjectProperties = new EPLIProjectProperties(true);
	}

	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.verticalSpacing = 5;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The superclass puts its controls into the shared one-column composite, so they sit above
		// the PL/I properties control.
		super.createControl(composite);
		epliProjectProperties.createControl(composite).setLayoutData(new GridData(GridData.FILL_BOTH));
		setControl(composite);
	}

	public IEPLIProject getNewEPLIProject()
	{
		return EPLICore.create(getProjectHandle());
	}

	/**
	 * The project of the name on the page; the PL/I properties follow it.
	 */
	public IProject getProjectHandle()
	{
		IProject project = super.getProjectHandle();
		// Re-initialising on each call keeps the properties in step with the name now on the page.
		if (project != null)
			epliProjectProperties.init(project, false);
		return project;
	}

	/**
	 * Creates and opens the project, then its PL/I folders, settings and template files.
	 */
	public IRunnableWithProgress getRunnable()
	{
		return new IRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
			{
				// A null monitor is replaced so split never works on null; of the 10 units, 1 goes
				// to create, 1 to open and 8 to the properties runnable.
				SubMonitor sub = SubMonitor.convert(monitor == null ? new NullProgressMonitor() : monitor,
						EPLIPlugin.getResourceString(OP_DESC), 10);
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IProject project = getProjectHandle();
				try
				{
					// An existing project becomes a CoreException, which the catch below wraps in
					// InvocationTargetException like any other creation failure.
					if (project.exists())
						throw new CoreException(new Status(IStatus.ERROR,
								EPLIPlugin.getPluginId(), EPLIPlugin.getResourceString(PROJECT_ALREADY_EXISTS)));
					IProjectDescription description = workspace.newProjectDescription(project.getName());
					IPath location = getLocationPath();
					// A location equal to the workspace root is set as null, which the resources
					// API takes as the default location.
					if (Platform.getLocation().equals(location))
						location = null;
					description.setLocation(location);
					project.create(description, sub.split(1));
					if (!project.isOpen())
						project.open(sub.split(1));
				}
				catch (CoreException e)
				{
					throw new InvocationTargetException(e);
				}
				// This runs outside the try and only once the project exists and is open.
				epliProjectProperties.getRunnable().run(sub.split(8));
			}
		};
	}

	/**
	 * Source folders of the Java build path: the generated Java and the resources folders.
	 */
	public IPath[] getFolderClasspathEntries()
	{
		// This is called for its side effect: the properties are initialised for the current
		// project before their paths are read.
		getProjectHandle();
		return new IPath[] { epliProjectProperties.getBuildIntermediateFolderPath(), epliProjectProperties.getResourcesFolderPath() };
	}

	public IPath[] getDependenciesPath()
	{
		return epliProjectProperties.getDependenciesPath();
	}

	public IPath getBuildOutputFolderPath()
	{
		// As above, the call updates the properties before the path is read.
		getProjectHandle();
		return epliProjectProperties.getBuildOutputFolderPath();
	}
}
