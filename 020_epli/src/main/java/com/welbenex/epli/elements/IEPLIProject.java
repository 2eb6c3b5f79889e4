package com.welbenex.epli.elements;

import org.eclipse.core.resources.IProject;

/**
 * A project with the PL/I nature.
 */
public interface IEPLIProject {

	IProject getProject();

	/**
	 * EPLIProject creates these tables on the first call.
	 */
	EPLIProjectInfo getProjectInfo();
}
