package com.welbenex.ecd.core;

import org.eclipse.core.resources.IProject;

/**
 * A project with the COBOL nature.
 */
public interface ICobolProject {
	/**
	 * The Eclipse project that carries the COBOL nature.
	 */
	IProject getProject();
}
