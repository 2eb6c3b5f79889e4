/*
 * Once startup has registered it, this listener watches debug events for newly created Java debug
 * targets. A target is wrapped in a CDIDebugTarget when its launch configuration names a project
 * that CobolCore reports as COBOL. shutdown removes the listener.
 */
package com.welbenex.ecd.internal.debug.core.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

/**
 * Puts a COBOL debug target over each Java debug target launched from a COBOL project, so the
 * debug views show COBOL frames and lines.
 */
public class CDIDebugEventHandler implements IDebugEventSetListener {

	public void startup() {
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	public void shutdown() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}

	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			// Skipping CDIDebugTarget sources stops a COBOL target's own creation event from being
			// wrapped a second time.
			if (event.getKind() != DebugEvent.CREATE || !(event.getSource() instanceof IJavaDebugTarget)
					|| event.getSource() instanceof CDIDebugTarget)
				continue;
			IJavaDebugTarget target = (IJavaDebugTarget) event.getSource();
			try {
				// A launch with no configuration, or a configuration without a project name, is
				// left as a plain Java target.
				ILaunchConfiguration config = target.getLaunch().getLaunchConfiguration();
				String name = config == null ? null
						: config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
				if (name == null)
					continue;
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
				if (CobolCore.isCobolProject(project))
					new CDIDebugTarget(target, target.canTerminate(), target.canDisconnect());
			} catch (Exception e) {
				// A failure is logged and the loop goes on, so one bad target does not stop the
				// remaining events from being handled.
				CDIDebugPlugin.log(e);
			}
		}
	}
}
