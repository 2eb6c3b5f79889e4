/*
 * Builds the EPLI application launch dialog from the EPLI main and arguments tabs together with
 * standard JDT and debug tabs, shown in array order; the mode is ignored, so every launch mode
 * gets the same tabs.
 */
package com.welbenex.epli.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;

public class LocalEPLIApplicationTabGroup extends AbstractLaunchConfigurationTabGroup {
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// EPLIMainTab precedes JavaArgumentsTab, whose setDefaults reads the project name that the
		// main tab's setDefaults writes.
		ILaunchConfigurationTab[] tabs = { new EPLIMainTab(),
                                           new JavaArgumentsTab(),
                                           new JavaJRETab(),
                                           new JavaClasspathTab(),
                                           new SourceLookupTab(),
                                           new EPLIEnvTab(),
                                           new CommonTab()	};

		setTabs(tabs);
	}
}
