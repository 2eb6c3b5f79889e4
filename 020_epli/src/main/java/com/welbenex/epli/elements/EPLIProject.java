/*
 * Project nature that adds the PL/I builder to the build spec on configure, removes it on
 * deconfigure, and creates the project's EPLIProjectInfo lazily. setProject must be called before
 * configure, deconfigure or getProjectInfo, because each of them uses the project field.
 */
package com.welbenex.epli.elements;

import com.welbenex.epli.core.EPLICore;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The PL/I project nature (id EPLICore.NATURE_ID): adds the PL/I builder and keeps the project's
 * include/source/target tables.
 */
public class EPLIProject implements IProjectNature, IEPLIProject {

	private IProject project;
	/**
	 * Created on the first getProjectInfo call and then reused; the synchronized getter keeps
	 * concurrent callers from creating two.
	 */
	private EPLIProjectInfo projectInfo;

	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		// Returning early makes configure repeatable: a project that already has the builder does
		// not get a second entry.
		for (int i = 0; i < commands.length; i++)
			if (EPLICore.BUILDER_ID.equals(commands[i].getBuilderName()))
				return;
		ICommand command = description.newCommand();
		command.setBuilderName(EPLICore.BUILDER_ID);
		ICommand[] newCommands = new ICommand[commands.length + 1];
		System.arraycopy(commands, 0, newCommands, 0, commands.length);
		// The builder is appended last, so it comes after the builders already in the spec.
		newCommands[commands.length] = command;
		description.setBuildSpec(newCommands);
		// The change takes effect only once the edited description is written back to the project.
		project.setDescription(description, null);
	}

	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (int i = 0; i < commands.length; i++) {
			if (EPLICore.BUILDER_ID.equals(commands[i].getBuilderName())) {
				// Only the first entry with the builder id is removed: with spec [A, PLI, B] and i
				// 1, one entry is copied before it and one after, giving [A, B].
				ICommand[] newCommands = new ICommand[commands.length - 1];
				System.arraycopy(commands, 0, newCommands, 0, i);
				System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
				description.setBuildSpec(newCommands);
				project.setDescription(description, null);
				return;
			}
		}
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	public synchronized EPLIProjectInfo getProjectInfo() {
		if (projectInfo == null)
			projectInfo = new EPLIProjectInfo(project);
		return projectInfo;
	}
}
