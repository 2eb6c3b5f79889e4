/*
 * Binds the JDT classpath variable ELASTIC_PLI_CORE to the directory returned by
 * EPLIPlugin.getPluginDir(). initialize sets it when JDT asks for that variable.
 * updateClasspathVariables rewrites it only when it is already defined and its path differs from
 * the current plugin directory.
 */
package com.welbenex.epli.core;

import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;

public class ClasspathVariableInitializer extends org.eclipse.jdt.core.ClasspathVariableInitializer {

	public ClasspathVariableInitializer() {
	}

	/**
	 * Calls for any other variable name are ignored. A failure while setting the variable is
	 * discarded, so the variable stays as it was.
	 */
	public void initialize(String variable) {
		if ("ELASTIC_PLI_CORE".equals(variable)) {
			try {
				JavaCore.setClasspathVariable("ELASTIC_PLI_CORE",
											  new Path(EPLIPlugin.getPluginDir()),
											  new NullProgressMonitor());
			} catch (java.lang.Throwable t) {}
		}
	}

	public void updateClasspathVariables(IProgressMonitor monitor) {
		IPath oldPath;
		IPath newPath = new Path(EPLIPlugin.getPluginDir());

		oldPath = JavaCore.getClasspathVariable("ELASTIC_PLI_CORE");
		// A variable that was never set reads as null and is left alone here, so only initialize
		// creates it.
		if (oldPath != null) {
			boolean areEqual = newPath.equals(oldPath);
			if (!areEqual) {
				try {
					JavaCore.setClasspathVariable("ELASTIC_PLI_CORE",
												  new Path(EPLIPlugin.getPluginDir()),
												  monitor);
				} catch (Throwable e) {
				}
			}
		}
	}
}
