package com.welbenex.epli.launch;

import com.welbenex.epli.ui.EPLIExecutionProperties;
import com.welbenex.epli.ui.EPLIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Launch tab with the PL/I execution options of the configuration (the -D settings the launch
 * delegate passes to the program); new configurations start from the project's settings.
 */
public class EPLIEnvTab extends AbstractLaunchConfigurationTab {

	private static final String NAME = "EPLIEnvTab.name"; //$NON-NLS-1$

	private EPLIExecutionProperties properties = new EPLIExecutionProperties();
	private Composite container;

	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout());
		properties.createControl(container);
		setControl(container);
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// getProject returns a handle even for a missing project, so the project is checked to
		// exist first.
		IProject project = getProject(configuration);
		if (project != null && project.exists())
			properties.copySettings(project, configuration);
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		// A fresh page per configuration, so no pending edits of another one carry over; it reads
		// its values when its controls are made
		properties = new EPLIExecutionProperties();
		properties.init(configuration, true);
		// The old controls are disposed before the new page is built in the same container. The
		// container is then laid out again so the new controls show.
		Control[] children = container.getChildren();
		for (int i = 0; i < children.length; i++)
			children[i].dispose();
		properties.createControl(container);
		container.layout(true, true);
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// The page is pointed at this working copy before its runnable runs. The runnable gets no
		// progress monitor.
		properties.init(configuration, true);
		try {
			properties.getRunnable().run(null);
		} catch (InvocationTargetException e) {
			// A failing runnable is logged and the tab stays as it is. An interrupt is dropped.
			EPLIPlugin.log(e);
		} catch (InterruptedException e) {
		}
	}

	public String getName() {
		return EPLIPlugin.getResourceString(NAME);
	}

	private static IProject getProject(ILaunchConfiguration configuration) {
		try {
			String name = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			// A blank name gives no project, and a failed lookup is logged and also gives null.
			if (name.trim().length() > 0)
				return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		} catch (CoreException e) {
			EPLIPlugin.log(e);
		}
		return null;
	}
}
