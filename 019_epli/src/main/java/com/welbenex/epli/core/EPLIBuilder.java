package com.welbenex.epli.core;

import com.welbenex.epli.elements.EPLIProjectInfo;
import com.welbenex.epli.elements.IProblem;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileState;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;

/**
 * The builder for EPLI files. 
 */
public class EPLIBuilder extends IncrementalProjectBuilder
{
	private final static String BUILD_MONITOR_PREFIX = "BuildMonitor"; //$NON-NLS-1$
	private final static String BUILD_MONITOR_READING_RESOURCE_CHANGE = BUILD_MONITOR_PREFIX + ".readingResourceChange"; //$NON-NLS-1$
	private final static String BUILD_MONITOR_BUILDING_PROJECT = BUILD_MONITOR_PREFIX + ".buildingProject"; //$NON-NLS-1$
	private final static String BUILD_MONITOR_BUILD_COMPLETED = BUILD_MONITOR_PREFIX + ".buildCompleted"; //$NON-NLS-1$
	private final static String BUILD_MONITOR_BUILDING_PLI_FILE = BUILD_MONITOR_PREFIX + ".buildingEpliFile"; //$NON-NLS-1$
	private final static String SEVERE_ERROR_IN_BUILD = BUILD_MONITOR_PREFIX + ".severeError"; //$NON-NLS-1$
	
	// Global id for problem markers:
	public static final String ProblemMarkerTag = "com.welbenex.epli.ui.problem";

	private IPath destPath ;	// Used in clearBuildIntermediateFolder()
	private IPath listPath;		// Used in refreshListingDirectory()
	private Vector<IResource> copyfileList;	// Vector<IResource> - PL/I resource (source or resource file) list that contain an include file
	private EPLIProjectInfo projectInfo;
	private ClasspathVariableInitializer cpvInit = null;
		
	// Stores the list of PL/I files that are to be built on demand.
	public static Vector<IResource> buildOnDemandList = new Vector<IResource>();

	/**
	 * @param resource
	 */
	public static void addToBuildOnDemand(IResource resource) {
		buildOnDemandList.add(resource);
	}

	/**
	 * @param project
	 * @return true if a resource of the project is waiting to be built on demand
	 */
	public static boolean isBuildOnDemand(IProject project) {
		for (IResource resource : buildOnDemandList) {
			if (resource.getProject() == project)
				return true;
		}
		return false;
	}

	/**
	 * Always returns an empty array, so this builder never asks for deltas of other projects.
	 * Per-build state (destPath, listPath, projectInfo) is set at the start and cleared at the
	 * end.
	 */
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException 
	{
		IProject project = getProject();
		if (project == null || !project.exists() || !project.isOpen())
			return new IProject[0];

		checkFolders();
		EPLICompiler compiler = new EPLICompiler(project);
		destPath = compiler.getDestPath();
		listPath = new Path(EPLICore.getEPLIFolder(project, "list_path"));	
		
		projectInfo = EPLICore.getProjectInfo(project);
		if (projectInfo == null) 
		{
			// Without project info the include-file and target tables cannot be read or updated,
			// so the build stops here rather than compiling with no dependency tracking.
			EPLIPlugin.log("Internal error: PL/I project info is null. xxxxxxxxxxxxxxxxxxxxxx");
			return new IProject[0];
		}

		if (kind == FULL_BUILD)
			fullBuild(compiler, monitor);
		else 
		{
			// Queued on-demand resources take priority over the workspace delta; when any are
			// queued for this project, the delta is not examined for this build.
			if (EPLIBuilder.isBuildOnDemand(project)) 
			{
				for (Iterator<IResource> iterator = buildOnDemandList.iterator(); iterator.hasNext();) 
				{
					IResource resource = (IResource) iterator.next();
					if (resource.getProject() == project) 
					{
						buildEPLIFile(compiler, resource, monitor);
						// Removing through the iterator drops only this project's entries from the
						// shared static list; entries for other projects stay queued for their own
						// builds.
						iterator.remove();
					}
				}
				buildCopyfileResourcesIfNecessary(compiler, monitor);
			} 
			else 
			{
				Hashtable<IProject, IResourceDelta> deltaTable = checkIncrementalBuild(monitor);
				if (deltaTable == null)
					fullBuild(compiler, monitor);  // Cannot build incrementally, so compile everything.
				else
					incrementalBuild(compiler, deltaTable, monitor);
			}
		}

		refreshListingDirectory(project, monitor);
		
		// Release the destPath.
		destPath = null;
		listPath = null;
		projectInfo = null;

		return new IProject[0];
	}

	protected void incrementalBuild(	EPLICompiler compiler, 
										Hashtable<IProject, IResourceDelta> deltaTable, 
										IProgressMonitor monitor			) throws CoreException 
	{
		IProject project = getProject();	// The main build project.
		if (monitor != null)
			monitor.beginTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILDING_PROJECT) + ": " + project.getName(), -1); //$NON-NLS-1$

		try {
			Enumeration<IResourceDelta> deltas = deltaTable.elements();
			while (deltas.hasMoreElements())
			{
				IResourceDelta delta = deltas.nextElement();
				buildDelta(compiler, delta, monitor);
			}
			buildCopyfileResourcesIfNecessary(compiler, monitor);
		} catch (OperationCanceledException e) {
			// Rethrown as a fresh exception so cancellation reaches the platform; the finally
			// block still closes the monitor.
			throw new OperationCanceledException();
		} finally {
			if (monitor != null) {
				monitor.subTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILD_COMPLETED));
				monitor.done();
			}
		}		
	}

	/**
	 * Rebuilds the host sources of every include file recorded during delta processing, then
	 * empties the list. A null or empty list means no include file changed.
	 */
	protected void buildCopyfileResourcesIfNecessary(	EPLICompiler compiler, 
															IProgressMonitor monitor			) 
	{
		// Case when a copyfile is not found from the available set of PL/I files.
		if (copyfileList == null)	return;
		int length = copyfileList.size();
		if (length == 0)	return; // No copyfile resource is found.
		
		for (int ii=0; ii < length; ii++ ) 
		{
			IResource resource = copyfileList.elementAt(ii); // Case when a copyfile is changed
			try {
				// The cast assumes every queued resource is a file; buildDelta only queues
				// resources of type FILE.
				IFileState [] states = ((IFile)resource).getHistory(monitor);	// The first in the list has the most recent timestamp
				if (states == null || states.length == 0)	continue;

				// The local timestamp of the include file is the time of its latest change.
				long refTimestamp = resource.getLocalTimeStamp();	// The time that the copyfile being changed;
				
				IResource [] parts = getIncludefileSources(resource);
				if (parts == null)	continue;
				
				for (IResource part : parts) 
				{
					if (part == null) continue;
					// host has the invalid old timestamp, then need to build it.
					if (!hasBeenBuilt(refTimestamp, part, monitor)) 
					{
						// The copyfile has been changed, but the host PL/I resource has the old timestamp.
						buildEPLIFile(compiler, part, monitor);
					}
				}
				
			} catch (Exception e) {
				EPLIPlugin.log(e);
				// One failing include file stops processing of the rest of the list, but the list
				// is still cleared below.
				break;
			} 
			EPLICore._fireBuildCompletionEvent(this, resource);
		}
		
		if (copyfileList != null)
			copyfileList.removeAllElements();
	}

	/**
	 * True only when the host's first intermediate target exists, has local history, and its
	 * newest state is no older than refTimestamp. Missing tables, targets, history or any
	 * exception all count as not built, forcing a compile.
	 */
	protected boolean hasBeenBuilt(long refTimestamp, IResource part, IProgressMonitor monitor) 
	{
		if (part == null || projectInfo == null) return false;

		try {
			String[] intermediateFileNames = projectInfo.getSourceTargets(part);
			if (intermediateFileNames == null || intermediateFileNames.length == 0)
				return false;  // Something went wrong.  Need to compile it first.

			IResource f = projectInfo.getResource(intermediateFileNames[0]);
			if (f == null || !f.exists()) return false;
			
			IFileState [] states = ((IFile)f).getHistory(monitor);	// The most recent to the oldest.
			if (states == null || states.length == 0) 
				return false;
			
			long part_timestamp = states[0].getModificationTime();
			
			// Equal timestamps count as built, e.g. refTimestamp 1000 and part_timestamp 1000
			// returns true.
			if (part_timestamp < refTimestamp)
				return false;  // have the old build file.  // Case when a copyfile has been changed.
			
			return true;
		} catch (Exception e) { }
		
		return false;
	}

	/**
	 * Walks the delta tree recursively. Removed EPLI files are not compiled; changed files count
	 * only when their content flag is set, so marker or property changes alone do not trigger a
	 * build.
	 */
	protected void buildDelta(EPLICompiler compiler, IResourceDelta delta, IProgressMonitor monitor) 
	{
		if (delta == null)
			return;

		int changeType = delta.getKind();
		boolean added = changeType == IResourceDelta.ADDED;
		boolean removed = changeType == IResourceDelta.REMOVED;
		boolean changed = changeType == IResourceDelta.CHANGED;
		boolean modified = false;
		int changeFlags = delta.getFlags();
		if (changed && ((changeFlags & IResourceDelta.CONTENT) != 0))
			modified = true;

		IResource resource = delta.getResource();
		boolean isFile = (resource.getType() & IResource.FILE) == IResource.FILE;

		if (isFile && (added || removed || modified)) 
		{
			if (isEPLIFileAndInBuildPath(resource)) 
			{
				if (!removed)
					buildEPLIFile(compiler, resource, monitor);
			}
			else if (isIncludefile(resource)) 
			{
				// Include files are only collected here and compiled after the whole delta has
				// been walked, so a host that includes several changed files can be checked once
				// per file in one pass.
				addIncludefileToBuildList(resource);
			}			
		}

		IResourceDelta [] affectedChildren = delta.getAffectedChildren();
		for (int ii=0; ii<affectedChildren.length; ii++)
			buildDelta(compiler, affectedChildren[ii], monitor);
	}

	protected void addIncludefileToBuildList(IResource resource) 
	{
		if (copyfileList == null)
			copyfileList = new Vector<IResource>();

		copyfileList.addElement(resource);
	}

	/**
	 * A resource is an include file when the project info records at least one host source for it.
	 */
	protected boolean isIncludefile(IResource resource) 
	{
		IResource [] parts = getIncludefileSources(resource);
		return (parts == null) ? false : true;
	}

	protected IResource [] getIncludefileSources(IResource resource) 
	{
		if (resource == null || projectInfo == null) return null;
		return projectInfo.getIncludefileSources(resource);
	}

	/**
	 * Returns null when the platform has no delta, which the caller treats as a request for a full
	 * build.
	 */
	protected Hashtable<IProject, IResourceDelta> checkIncrementalBuild(IProgressMonitor monitor) throws CoreException 
	{
		Hashtable<IProject, IResourceDelta> deltaTable = new Hashtable<IProject, IResourceDelta>(11);
		IProject project = getProject();
		if (monitor != null)
			monitor.subTask(EPLIPlugin.getResourceString(BUILD_MONITOR_READING_RESOURCE_CHANGE) + ": " + project.getName()); //$NON-NLS-1$

		IResourceDelta deltaProject = getDelta(project);
		// If there is no delta returned by Eclipse, we need to do a full build.
		if (deltaProject == null) {
			if (monitor != null)
				monitor.subTask(""); //$NON-NLS-1$
			return null;
		}
		deltaTable.put(project, deltaProject);

		if (monitor != null)
			monitor.subTask(""); //$NON-NLS-1$

		return deltaTable;
	}

	protected void fullBuild(final EPLICompiler compiler, final IProgressMonitor monitor) throws CoreException 
	{
		IProject project = getProject();
		if (monitor != null)
			monitor.beginTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILDING_PROJECT) + ": " + project.getName(), -1); //$NON-NLS-1$

		// The classpath variables are updated only on this builder's first full build; later full
		// builds reuse cpvInit.
		if (cpvInit == null) {
			cpvInit = new ClasspathVariableInitializer();
			cpvInit.updateClasspathVariables((monitor != null) ? monitor : new NullProgressMonitor());
		}
		
		// Always perform a clean (deleting the contents of the destination directory) every time before a full build
		clearBuildIntermediateFolder(project, monitor);

		if (projectInfo != null) {
			projectInfo.clearTables();
		}
		
		CompilationResult.deleteAllEPLIMarkers(project);	// Delete all the markers, as they might have the old ones.
		
		try {
			project.accept(new IResourceVisitor() 
			{
				public boolean visit(IResource resource) {
					// Only files are built; keep descending into containers.
					boolean isFile = (resource.getType() & IResource.FILE) == IResource.FILE;
					if (!isFile)	return true;

					if (isEPLIFileAndInBuildPath(resource))
						buildEPLIFile(compiler, resource, monitor);
					
					return true;
				}
			});
		} catch (OperationCanceledException e) 
		{
			throw new OperationCanceledException();
		} finally {
			// Tables are saved in finally, so entries gathered before a cancel or error are still
			// persisted.
			if (projectInfo != null)
				projectInfo.saveTables();
			if (monitor != null) 
			{
				monitor.subTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILD_COMPLETED));
				monitor.done();
			}
		}
	}

	/**
	 * Cancellation is checked before each file, so a cancel takes effect between files, never in
	 * the middle of a compile.
	 */
	protected void buildEPLIFile(EPLICompiler compiler, IResource resource, IProgressMonitor monitor) 
	{
		if (monitor != null) 
		{
			if (monitor.isCanceled())
				throw new OperationCanceledException();
			monitor.subTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILDING_PLI_FILE) + ": " + resource.getName()); //$NON-NLS-1$
		}

		// Compile the resource.  The compiler options are obtained in the compile method.
		CompilationResult result = compiler.compile(resource);
		// The completion event is fired even when the compile returned null.
		EPLICore._fireBuildCompletionEvent(this, resource);

		// A null result means the native compile failed.
		if (result == null) {
			try {
				String message = EPLIPlugin.getResourceString(SEVERE_ERROR_IN_BUILD);
				// A null result gets one marker on the file, with no line or offsets (-1), so the
				// failure shows in the problems view.
				IProblem problem =  compiler.getProblemFactory().createProblem(URIUtil.toPath(resource.getLocationURI()).toOSString(), 
																			   -1, message, 
																			   3, 
																			   -1, -1, 
																			   IStatus.OK);
				CompilationResult.createMarkerFromProblem(resource, problem);
			} catch (Exception e) {
				EPLIPlugin.log(e);
			}
			return;
		}
			
		result.refreshMarkers();
	}

	/** 
	 * @param resource
	 * @return true if the resource is an EPLI file inside the project's PL/I source folder
	 */
	private boolean isEPLIFileAndInBuildPath(IResource resource) {
		if (resource == null || !resource.exists() || !EPLICore.isEPLIFile(resource))
			return false;

		try {
			IProject project = resource.getProject();
			if (!project.exists()) return false;
			String buildFolderPath = EPLICore.getEPLIFolder(project, "pli_src_path");
			IResource buildPath =  EPLICore.getFolderResource(project, buildFolderPath);
			if (buildPath == null) return false;
			// Prefix match on workspace paths, so files in any subfolder of the source folder are
			// built too.
			return buildPath.getFullPath().isPrefixOf(resource.getFullPath());
		} catch (Exception e) {
			EPLIPlugin.log(e);
		} 
		 
		return false;
	}

	public static void removeProblemsFor(IResource resource) {
		try {
			if (resource != null && resource.exists()) 
			{
				resource.deleteMarkers(ProblemMarkerTag, false, IResource.DEPTH_INFINITE);
			}
		} catch (CoreException e) {
		}
	}

	private boolean clearBuildIntermediateFolder(IProject project, IProgressMonitor monitor)
	{
		IWorkspaceRoot root = project.getWorkspace().getRoot();
		IResource resource = root.findMember(destPath);
		// Refuses to clear a missing target or the project root, since every member of the folder
		// is deleted below.
		if (resource == null || resource instanceof IProject) {
			EPLIPlugin.log("ERROR: intermediate folder cannot be null or the project folder, folder=" + resource); //$NON-NLS-1$
			return false;
		}
		if (!(resource instanceof IFolder)) {
			EPLIPlugin.log("ERROR: The build intermediate folder is not a folder, resource=" + resource); //$NON-NLS-1$
			return false;
		}
		
		IFolder folder = (IFolder) resource;
		if (folder == null || !folder.exists()) {
			EPLIPlugin.log("ERROR: The build intermediate folder is null or does not exist, folder=" + folder); //$NON-NLS-1$
			return false;
		}

		try {
			IResource[] list = folder.members();  
			if (list != null) 
			{
				for (IResource resource2 : list) 
				{
					// The force flag deletes members even when they are out of sync with the file
					// system.
					resource2.delete(true, null);  // Always force
				}
			}		
			return true;
		} catch (Exception e) {
			EPLIPlugin.log(e);
			return false;
		}
	}
	
	/**
	 * Refreshes the listing directory if it exists.
	 * 
	 * @param project
	 * @param monitor
	 * @return true if directory exists and has been refreshed
	 */
	protected boolean refreshListingDirectory(IProject project, IProgressMonitor monitor) 
	{
		// A null listPath counts as success so the caller needs no special case.
		if (listPath == null) return true;	// If the listing is not required, return true by default.
		
		try {
			IWorkspaceRoot root = project.getWorkspace().getRoot();
			IContainer resource = (IContainer)root.findMember(listPath);
			if (resource == null || !resource.exists()) return false;
			
			// Depth one refreshes only the direct children of the listing folder, where the
			// compiler writes its files.
			resource.refreshLocal(IResource.DEPTH_ONE, monitor);
			return true;
		} catch (CoreException e) {
			EPLIPlugin.log(e);
			return false;
		}
	}

	/**
	 * Creates the standard project folders that are missing.
	 */
	private void checkFolders() 
	{
		checkFolderExistence("pli_source", "pli_src_path");
		
		checkFolderExistence("include", "include_path");
		
		checkFolderExistence("intermediate_java_code", "intermediate_path");
		
		checkFolderExistence(".executable", "output_path");
		
		// Check to see if the resources folder exists
		checkFolderExistence("resources", "resources_path");
		
		checkFolderExistence("listing", "list_path"); //$NON-NLS-1$
		
		// Check to see if the workdir folder exists
		checkFolderExistence("workdir", "workdir_path");
	}

	/**
	 * @param folderName
	 * @param projectPropertyTag
	 */
	private void checkFolderExistence(String folderName, String projectPropertyTag) 
	{ 
		// Only a missing folder is created and its property written; an existing folder keeps its
		// stored property value.
		if (getProject().findMember(folderName) == null)
		{
			try {
				getProject().getFolder(folderName).create(false, true, null);
				// Reset the props that may have just been initialized
				EPLICore.setEPLIFolder(getProject(), projectPropertyTag, (getProject().getFolder(folderName)).getFullPath().toOSString());
			
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
}
