/*
 * Extends the JDT arguments tab so that a new configuration's working directory defaults to the
 * EPLI project's working folder. setDefaults reads the project name another tab already stored,
 * then getDefaultWorkingDir resolves it to the folder's workspace-relative path.
 */
package com.welbenex.epli.launch;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public class JavaArgumentsTab extends org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab {
	/**
	 * Set only in setDefaults; while it is empty, getCurrentProject returns null and no default
	 * working directory is given.
	 */
	private String projectName = "";


	protected String getDefaultWorkingDir() {
		IProject proj = getCurrentProject();

		try {
			// A null result, meaning no default directory, is used for a missing project or one
			// without the EPLI nature.
			if ((proj == null) || (!proj.hasNature(EPLICore.NATURE_ID))) {
				return null;
			}
			IResource workingDir = getWorkspaceRoot().findMember(EPLICore.getWorkingDirFolder(proj));
			if (workingDir == null)
				return null;
			// makeRelative drops the leading separator, so a folder at "/proj/work" is returned as
			// "proj/work".
			String fullWorkingDir = workingDir.getFullPath().makeRelative().toString();
			if (fullWorkingDir == null)
				return null;
			return fullWorkingDir;
		} catch (CoreException e) {
			EPLIPlugin.log(e);
		}
		return null;
	}

	private IProject getCurrentProject() {
		if ((this.projectName == null) || (this.projectName.length() < 1))
			return null;
		try {
			return getWorkspaceRoot().getProject(this.projectName);
		} catch (Exception e1) {
		}
		return null;
	}
	
	private IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		super.setDefaults(config);
		try {
			this.projectName = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");

			config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, getDefaultWorkingDir());
		} catch (CoreException ce) {
			EPLIPlugin.log(ce);
		}
	}
}
