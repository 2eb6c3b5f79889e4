package com.welbenex.epli.elements;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.ui.EPLIPlugin;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Keeps the PL/I model of the workspace: hands out the PL/I project of a project, saves the
 * project tables when the workspace is saved or a project closes, and removes old generated
 * Java sources.
 */
public class EPLIModelManager implements IResourceChangeListener, ISaveParticipant {

	private static EPLIModelManager manager;

	/**
	 * A single shared instance, created on first call.
	 */
	public static synchronized EPLIModelManager getEPLIModelManager() {
		if (manager == null)
			manager = new EPLIModelManager();
		return manager;
	}

	/**
	 * The workspace argument is ignored; this always returns the same manager.
	 */
	public static EPLIModelManager getEPLIModel(IWorkspace workspace) {
		return getEPLIModelManager();
	}

	/**
	 * The nature object when the project has the PL/I nature, else a PL/I project over it
	 * (a project that is being created gets its nature later).
	 */
	public IEPLIProject getEPLIProject(IProject project) {
		// A closed project, or a nature lookup that fails, falls through to a new EPLIProject
		// built on each call, so its tables are not shared between callers.
		try {
			if (project.isOpen()) {
				IProjectNature nature = project.getNature(EPLICore.NATURE_ID);
				if (nature instanceof IEPLIProject)
					return (IEPLIProject) nature;
			}
		} catch (CoreException e) {
		}
		EPLIProject epliProject = new EPLIProject();
		epliProject.setProject(project);
		return epliProject;
	}

	/**
	 * Deletes the generated Java files (absolute paths) of a source file and their .smap files.
	 */
	public static void removeJavaIntermediateSource(IResource source, String[] targets) {
		IWorkspaceRoot root = source.getWorkspace().getRoot();
		for (int i = 0; i < targets.length; i++) {
			// Each target is removed along with its SMAP file, e.g. /w/p/A.java and
			// /w/p/A.java.smap.
			String[] names = {targets[i], targets[i] + ".smap"};
			for (int j = 0; j < names.length; j++) {
				try {
					// Files inside the workspace are deleted through the resources API so the
					// workspace tree stays in step; other files are deleted directly on disk,
					// where a failure goes unreported.
					IFile file = root.getFileForLocation(new Path(names[j]));
					if (file != null && file.exists())
						file.delete(true, null);
					else
						new File(names[j]).delete();
				} catch (CoreException e) {
					// A failed delete is logged, and the remaining files are still tried.
					EPLIPlugin.log(e);
				}
			}
		}
	}

	private static void saveProjectInfo(IProject project) {
		// Nothing is saved when no project info is returned.
		EPLIProjectInfo info = EPLICore.getProjectInfo(project);
		if (info != null)
			info.saveTables();
	}

	public void resourceChanged(IResourceChangeEvent event) {
		// PRE_CLOSE fires while the project is still open, so its tables can still be written.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE && event.getResource() instanceof IProject)
			saveProjectInfo((IProject) event.getResource());
	}

	public void shutdown(IWorkspace workspace) {
		IProject[] projects = workspace.getRoot().getProjects();
		for (int i = 0; i < projects.length; i++)
			saveProjectInfo(projects[i]);
	}

	public void saving(ISaveContext context) throws CoreException {
		// A project save writes only that project's tables; any other save kind writes the tables
		// of every project.
		if (context.getKind() == ISaveContext.PROJECT_SAVE)
			saveProjectInfo(context.getProject());
		else
			shutdown(EPLIPlugin.getWorkspace());
	}

	/**
	 * There is nothing to prepare, confirm or roll back beyond saving().
	 */
	public void prepareToSave(ISaveContext context) throws CoreException {
	}

	public void doneSaving(ISaveContext context) {
	}

	public void rollback(ISaveContext context) {
	}
}
