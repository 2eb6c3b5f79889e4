/*
 * Runs the Eclipse build for a project that holds PL/I sources. Each build first makes sure the
 * project folders exist, then creates a compiler and loads the project info. It then picks one of
 * three paths: a full build that visits every eligible source, a pass over the static
 * build-on-demand queue, or a walk of the resource delta. The delta walk compiles changed sources
 * and queues changed include files. Sources that use a queued include file are rebuilt later,
 * unless their first target is newer than the change. destPath, listPath and projectInfo are set
 * at the start of build and cleared at its end, and the helpers read them, so they are only
 * meaningful inside a build.
 */
package com.welbenex.epli.core;

import com.welbenex.epli.elements.EPLIProjectInfo;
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
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;

public class EPLIBuilder
    extends IncrementalProjectBuilder
{
	/**
	 * Workspace path of the compiler's destination folder; clearBuildIntermediateFolder reads it,
	 * so it must be set before fullBuild runs.
	 */
	private IPath destPath;
	/**
	 * Workspace path of the listing folder, refreshed after every build; while null,
	 * refreshListingDirectory does nothing and returns true.
	 */
	private IPath listPath;
	/**
	 * Include files reported by the delta walk, created lazily; the same file can appear twice
	 * because addIncludefileToBuildList does not check for duplicates.
	 */
	private Vector<IResource> copyfileList;
	/**
	 * Per-project tables of targets and include relations; while null, hasBeenBuilt returns false
	 * and getIncludefileSources returns null.
	 */
	private EPLIProjectInfo projectInfo;

	/**
	 * Keys passed to EPLIPlugin.getResourceString to get the progress and error texts.
	 */
	private static final String BUILD_MONITOR_PREFIX = "BuildMonitor" ; //$NON-NLS-1$
	private static final String BUILD_MONITOR_READING_RESOURCE_CHANGE = BUILD_MONITOR_PREFIX + ".readingResourceChange" ; //$NON-NLS-1$
	private static final String BUILD_MONITOR_BUILDING_PROJECT = BUILD_MONITOR_PREFIX + ".buildingProject" ; //$NON-NLS-1$
	private static final String BUILD_MONITOR_BUILD_COMPLETED = BUILD_MONITOR_PREFIX + ".buildCompleted" ; //$NON-NLS-1$
	private static final String BUILD_MONITOR_BUILDING_PLI_FILE = BUILD_MONITOR_PREFIX + ".buildingEpliFile" ; //$NON-NLS-1$
	private static final String SEVERE_ERROR_IN_BUILD = BUILD_MONITOR_PREFIX + ".severeError" ; //$NON-NLS-1$

	/**
	 * Marker type removed by removeProblemsFor.
	 */
	public static final String ProblemMarkerTag = "com.welbenex.epli.ui.problem";
	/**
	 * Static queue shared by every builder instance; a build takes out only the entries of its own
	 * project, so entries for other projects wait for their own build.
	 */
	public static Vector<IResource> buildOnDemandList = new Vector<IResource>();
	/**
	 * Value -1 means no override; while it equals INCREMENTAL_BUILD, a FULL_BUILD request goes
	 * down the non-full branch, which resets it to -1.
	 */
	public static int epliBuildKind = -1;
    /**
     * Created at the first full build of this builder instance, so the classpath variables are
     * updated only once per instance.
     */
    private ClasspathVariableInitializer cpvInit;

	public static void setBuildKind(int buildKind)
	{
		epliBuildKind = buildKind;
	}

	public static void addToBuildOnDemand(IResource pliFile)
	{
		buildOnDemandList.add(pliFile);
	}

	/**
	 * Linear scan that compares projects by reference, not by equals.
	 */
	public static boolean isBuildOnDemand(IProject prj)
	{
		Iterator i = buildOnDemandList.iterator();
		while( i.hasNext() )
		{
			IResource r = (IResource) i.next();
			if( r.getProject() == prj )
				return true;
		}
		return false;
	}

	//----------------------------------------------------------------------------
	protected IProject[] build( int kind, Map<String, String> args, IProgressMonitor monitor )
		throws CoreException
	//----------------------------------------------------------------------------
	{
		// Every exit returns an empty array, so no deltas of other projects are requested for the
		// next build.
		IProject currentProject = getProject();
		if (currentProject == null || !currentProject.exists() || !currentProject.isOpen()) {
			return new IProject[0];
		}

		// Ensure that build directories exist
		checkFolders();

		// Reset per-build
		EPLICompiler compiler = new EPLICompiler(currentProject) ;
		// Must be set before fullBuild, because clearing the intermediate folder looks up
		// destPath.
		destPath = compiler.getDestPath() ;
		listPath     = new Path(EPLICore.getEPLIFolder(currentProject, "list_path")) ;
		projectInfo  = EPLICore.getProjectInfo(currentProject) ;
		// Without project info the build stops before anything is compiled, and the listing folder
		// is not refreshed.
		if (projectInfo == null)
		{
			EPLIPlugin.log("Internal error: PL/I project info is null. xxxxxxxxxxxxxxxxxxxxxx");
			return new IProject[0] ;
		}

		// Example: kind FULL_BUILD with epliBuildKind INCREMENTAL_BUILD takes the else branch, so
		// the full request runs as an on-demand or delta build.
		if (kind == FULL_BUILD && epliBuildKind != INCREMENTAL_BUILD) {
			// Do a full build
			fullBuild(compiler, monitor) ;
		} else {
			// Reset here so the override affects only one build.
			epliBuildKind = -1;

			// Do a single-target build
			// Check if a build on demand request has been made
			if( isBuildOnDemand(currentProject) )
			{
				// Get pli files and their associated includefiles
				// from the build on demand list and build them
				Iterator i = buildOnDemandList.iterator();
				// The iterator's remove deletes each entry once it is built; entries for other
				// projects are left in place.
				while (i.hasNext()) {
					IResource buildFile = (IResource) i.next();
					if (buildFile.getProject() == currentProject) {
						buildEPLIFile(compiler, buildFile, monitor) ;
						i.remove();
					}
				}
				// Rebuilds the users of any include files still held in copyfileList.
				buildCopyfileResourcesIfNecessary(compiler, monitor);
			} else {
				// Do a traditional incremental build
				// If delta is null, do a full build.
				Hashtable<IProject, IResourceDelta> deltaTable = checkIncrementalBuild(monitor) ;
				// A null delta means there is no earlier build state to compare with, so
				// everything is rebuilt.
				if (deltaTable == null)
					fullBuild(compiler, monitor) ;
				else
					incrementalBuild(compiler, deltaTable, monitor) ;
			}
		}

		// Runs after each of the three build paths, so new listing files become visible in the
		// workspace.
		refreshListingDirectory(currentProject, monitor) ;

		// Free resources
		destPath = null ;
		listPath = null ;
		projectInfo = null ;
		return new IProject[0] ;
	}

	//----------------------------------------------------------------------------
	protected void incrementalBuild(
		final EPLICompiler compiler,
		final Hashtable<IProject, IResourceDelta> deltaTable,
		IProgressMonitor monitor)
		throws CoreException
	//----------------------------------------------------------------------------
	{
		IProject currentProject = getProject();
		if( monitor != null )
			monitor.beginTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILDING_PROJECT) + ": " + currentProject.getName(), IProgressMonitor.UNKNOWN);

		try {
			// The table holds at most the current project's delta, so this loop runs at most once.
			Enumeration<IResourceDelta> keys = deltaTable.elements();
			while (keys.hasMoreElements())
				buildDelta(compiler, keys.nextElement(), monitor);
			// Runs after the whole delta tree is walked, so every changed include file is gathered
			// first; sources already compiled in the walk are then skipped by hasBeenBuilt.
			buildCopyfileResourcesIfNecessary(compiler, monitor);
		} catch (OperationCanceledException oce) {
			// Throws a fresh cancel exception; the finally block still ends the monitor task.
			throw new OperationCanceledException() ;
		}
		finally
		{
			if( monitor != null )
			{
				monitor.subTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILD_COMPLETED));
				monitor.done();
			}
		}
	}

	//----------------------------------------------------------------------------
	//If there are files in the copyfileList, build any programs that reference them
	//----------------------------------------------------------------------------
	protected void buildCopyfileResourcesIfNecessary(EPLICompiler compiler, IProgressMonitor monitor)
	//----------------------------------------------------------------------------
	{
		// See if anything needs to be done
		if (copyfileList == null)
			return;
		int n = copyfileList.size();
		if (n == 0)
			return;

		// Look for targets affected by each copyfile [in] and rebuild them
		for (int i = 0; i < n; i++)
		{
			IResource incRes = copyfileList.elementAt(i);
			try
			{
				// The include file's local time stamp is its change time; with no history the
				// file is skipped and its sources are not rebuilt.
				IFileState[] history = ((IFile)incRes).getHistory(monitor) ;
				if (history == null || history.length == 0)
					continue ;
				// The local timestamp of the include file is later compared with the target's
				// history time in hasBeenBuilt.
				long incLastModified = incRes.getLocalTimeStamp() ;

				// Get list of pli/cpy files with includefile [in] and rebuild them
				IResource[] incSources = getIncludefileSources(incRes) ;
				if (incSources == null)
					continue ;
				for (int srci = 0; srci < incSources.length; srci++)
				{
					IResource srcRes = incSources[srci] ;
					// Lookup may have failed
					if (srcRes == null)
					{
						continue ;
					}
					// Only build src resources that have NOT built since the change
					if (!hasBeenBuilt(incLastModified, srcRes, monitor))
					{
						// Example: include changed at 1000 and target history time 900 gives
						// false, so the source is rebuilt; with a target time of 1200 it is
						// skipped.
						buildEPLIFile(compiler, srcRes, monitor) ;
					}
				}
			}
			catch (OperationCanceledException oce)
			{
				// A cancel skips the clearing below, so the queued include files stay for the next
				// build.
				throw oce;
			}
			catch (Exception e)
			{
				EPLIPlugin.log(e);
				// The first failure stops all remaining include files and skips the completion
				// event for this one; the list is still cleared below.
				break;
			}

			// Notify any build completion listeners
			EPLICore._fireBuildCompletionEvent(this, incRes);
		}
		// Cleared so the same include files are not processed again by the next build.
		if (copyfileList != null)
			copyfileList.removeAllElements();
	}

	//----------------------------------------------------------------------------
	//Returns true if the first target of the source file was rebuilt since the
	//last change to the included file, so that only stale pli/cpy files get built.
	//----------------------------------------------------------------------------
	protected boolean hasBeenBuilt(long incFileLastModified, IResource srcFile, IProgressMonitor monitor)
	//----------------------------------------------------------------------------
	{
		// Returning false tells the caller to rebuild, so every uncertain case leads to a rebuild.
		if (srcFile == null || projectInfo == null)
			return false ;

		try
		{
			String[] targets = projectInfo.getSourceTargets(srcFile) ;
			if (targets == null || targets.length == 0)
				return false ; // Target has never been built
			// Only the first target is checked, even when the source has several.
			IResource trgRes = projectInfo.getResource(targets[0]) ;
			if (trgRes == null || !trgRes.exists())
				return false ; // Target no longer exists

			IFileState[] history = ((IFile)trgRes).getHistory(monitor) ;
			if (history == null || history.length == 0)
				return false ; // History not available
			// The first history entry is used as the target's latest build time.
			IFileState fileState = history[0] ;
			long trgRebuilt = fileState.getModificationTime() ;
			// Equal times count as built, for example 1000 >= 1000.
			return (trgRebuilt >= incFileLastModified) ;
		}
		catch (Exception e)
		{
		}
		return false ;
	}

	//----------------------------------------------------------------------------
	protected void buildDelta(EPLICompiler compiler, IResourceDelta delta, IProgressMonitor monitor)
	//----------------------------------------------------------------------------
	{
		if (delta == null)
			return ;
		int resKind = delta.getKind();
		boolean resAdded = (resKind == IResourceDelta.ADDED) ;
		boolean resRemoved = (resKind == IResourceDelta.REMOVED) ;
		boolean resChanged = (resKind == IResourceDelta.CHANGED) ;
		int resFlags = delta.getFlags();
		// Content changes count only for CHANGED deltas; other changes, such as marker changes,
		// trigger nothing.
		boolean resContentChanged = (resChanged && (resFlags & IResourceDelta.CONTENT) != 0) ;

		// Handle added, removed or content-changed files
		IResource srcRes = delta.getResource() ;
		// Bit test against the FILE type constant; folders and projects only pass their children
		// on.
		boolean resIsFile = ((srcRes.getType() & IResource.FILE) == IResource.FILE) ;
		if (resIsFile)
		{
			if (resAdded || resRemoved || resContentChanged)
			{
				// The source check comes first, so a file that is both a source in the build path
				// and an include file is compiled, not queued.
				if (isEPLIFileAndInBuildPath(srcRes))
				{
					// A removed source is not compiled; its earlier outputs and markers are not
					// touched here.
					if (!resRemoved)	// don't build if removed
						buildEPLIFile(compiler, srcRes, monitor) ;
				}
				else if (isIncludefile(srcRes))
				{
					// Handle change of resource used by target(s)
					addIncludefileToBuildList(srcRes) ;
				}
			}
		}

		// Handle descendents recursively
		IResourceDelta[] children = delta.getAffectedChildren();
		// Recurses over the whole delta tree, depth first.
		for (int i = 0; i < children.length; i++)
			buildDelta(compiler, children[i], monitor);
	}

	//----------------------------------------------------------------------------
	//We add changed includefiles to the copyfileList if they are reported
	//by getIncludefileSources()
	//----------------------------------------------------------------------------
	protected void addIncludefileToBuildList(IResource res)
	//----------------------------------------------------------------------------
	{
		if (copyfileList == null)
			copyfileList = new Vector<IResource>() ;
		// Appends without checking for duplicates; a second entry is usually skipped by
		// hasBeenBuilt once its sources have been rebuilt.
		copyfileList.addElement(res) ;
	}
	//----------------------------------------------------------------------------
	protected boolean isIncludefile(IResource res)
	//----------------------------------------------------------------------------
	{
		// Any resource for which the project info returns a non-null array counts as an include
		// file, even when the array is empty.
		return (getIncludefileSources(res) != null);
	}
	//----------------------------------------------------------------------------
	protected IResource[] getIncludefileSources(IResource res)
	//----------------------------------------------------------------------------
	{
		if (res == null || projectInfo == null)
			return null ;
		return projectInfo.getIncludefileSources(res) ;
	}

	//----------------------------------------------------------------------------
	// Returns null if there is no delta for the current project
	//----------------------------------------------------------------------------
	protected Hashtable<IProject, IResourceDelta> checkIncrementalBuild(IProgressMonitor monitor) throws CoreException {
		// Initial capacity only; at most one entry is ever stored.
		Hashtable<IProject, IResourceDelta> deltaTable = new Hashtable<IProject, IResourceDelta>(11);
		IProject currentProject = getProject();
		if( monitor != null )
			monitor.subTask(EPLIPlugin.getResourceString(BUILD_MONITOR_READING_RESOURCE_CHANGE) + ": " + currentProject.getName());

		IResourceDelta delta = getDelta(currentProject);

		if (delta == null) {
			if( monitor != null )
				monitor.subTask("");
			return null ;
		}
		deltaTable.put(currentProject, delta) ;
		if( monitor != null )
			monitor.subTask("");

		return deltaTable ;
	}

	//----------------------------------------------------------------------------
	protected void fullBuild(final EPLICompiler compiler, IProgressMonitor monitor) throws CoreException
	//----------------------------------------------------------------------------
	{
		final IProject currentProject = getProject();
		if( monitor != null )
			monitor.beginTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILDING_PROJECT) + ": " + currentProject.getName(), IProgressMonitor.UNKNOWN);

        if(cpvInit == null)
        {
        	cpvInit = new ClasspathVariableInitializer();
        	// Falls back to a NullProgressMonitor because the update needs a non-null monitor.
        	cpvInit.updateClasspathVariables(monitor != null ? monitor : new NullProgressMonitor());
        }

		// Reset intermediate/output folders
		clearBuildIntermediateFolder(currentProject, monitor) ;

		// Reset project info tables
		if (projectInfo != null)
			projectInfo.clearTables();

		// Delete all error markers in single pass
		CompilationResult.deleteAllEPLIMarkers(currentProject) ;

		try
		{
			// The visitor returns true for every resource, so the whole project tree is visited.
			currentProject.accept(new IResourceVisitor()
			{
				public boolean visit(IResource res)
				{
					// Skip anything that is not a file
					if ((res.getType() & IResource.FILE) != IResource.FILE)
						return true;
					if (isEPLIFileAndInBuildPath(res))
						buildEPLIFile(compiler, res, monitor) ;
					return true;
				}
			});
		} catch (OperationCanceledException oce) {
			throw new OperationCanceledException() ;
		} finally
		{
			// Save project info tables after a full build
			if( projectInfo != null )
			projectInfo.saveTables();

			if( monitor != null )
			{
				monitor.subTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILD_COMPLETED));
				monitor.done();
			}
		}
	}
	//----------------------------------------------------------------------------
	protected void buildEPLIFile(final EPLICompiler compiler, final IResource res, final IProgressMonitor monitor)
	//----------------------------------------------------------------------------
	{
		if( monitor != null )
		{
			// Checked once per file; this is how a cancel reaches every build path.
			if( monitor.isCanceled() ) throw new OperationCanceledException() ;
			monitor.subTask(EPLIPlugin.getResourceString(BUILD_MONITOR_BUILDING_PLI_FILE) + ": " + res.getName());
		}

		// Compile file and notify listeners
		CompilationResult result = compiler.compile(res) ;
		// Listeners are notified before the result is checked, so a failed compile also fires the
		// event.
		EPLICore._fireBuildCompletionEvent(this, res) ;

		if (result == null)
		{
			try
			{
				// Severe problems--add a top-level error marker
			    String severeError = EPLIPlugin.getResourceString(SEVERE_ERROR_IN_BUILD) ;
			    // The problem uses the file-system path of the resource's location URI as its file
			    // name.
			    CompilationResult.createMarkerFromProblem(res, compiler.getProblemFactory().createProblem(URIUtil.toPath(res.getLocationURI()).toOSString(), -1, severeError, 3, -1, -1, 0));
			}
			catch (Exception e)
			{
				EPLIPlugin.log(e);
			}
			return ;
		}
		// A non-null result updates the file's markers from the compile result.
		result.refreshMarkers() ;
	}
	//----------------------------------------------------------------------------
	private boolean isEPLIFileAndInBuildPath(IResource res)
	//----------------------------------------------------------------------------
	{
		if (res != null && res.exists() && EPLICore.isEPLIFile(res))
		{
			try
			{
				IProject prj = res.getProject();
				if (!prj.exists())
					return false ;
				String src = EPLICore.getEPLIFolder(prj, "pli_src_path") ;
				IResource srcRes = EPLICore.getFolderResource(prj, src) ;
				if (srcRes == null)
					return false ;
				// Example: source folder /P/pli_source gives true for /P/pli_source/a/b.pli and
				// false for /P/other/x.pli.
				return srcRes.getFullPath().isPrefixOf(res.getFullPath()) ;
			}
			catch (Exception e)
			{
				EPLIPlugin.log(e);
			}
		}
		return false ;
	}
	//----------------------------------------------------------------------------
	// For now only deletes the error markers associated with the res (not task markers etc).
	//----------------------------------------------------------------------------
	public static void removeProblemsFor(IResource res)
	//----------------------------------------------------------------------------
	{
	    try
	    {
	        // Removes markers of exactly this type, not subtypes, on the resource and all its
	        // descendants.
	        if (res != null && res.exists()) // If res is marked for delete, this will be false
	            res.deleteMarkers(ProblemMarkerTag, false, IResource.DEPTH_INFINITE) ;
	    }
	    catch (CoreException ce)
	    {
	    }
	}

	//----------------------------------------------------------------------------
	// Helper function to clear a project build intermedate folder in preparation for a full build
	// Returns true if folder exists / gets deleted; false otherwise
	//----------------------------------------------------------------------------
	private boolean clearBuildIntermediateFolder(IProject prj, IProgressMonitor monitor)
	//----------------------------------------------------------------------------
	{
		IWorkspace ws = prj.getWorkspace();
		IWorkspaceRoot root = ws.getRoot() ;

		IResource intermediateResource = root.findMember(destPath) ;
		// Refuses the project root so that a full build cannot empty the whole project.
		if (intermediateResource == null || intermediateResource instanceof IProject)
		{
			EPLIPlugin.log("ERROR: intermediate folder cannot be null or the project folder, folder="+intermediateResource);
			return false ;
		}
		if (!(intermediateResource instanceof IFolder))
		{
			EPLIPlugin.log("ERROR: The build intermediate folder is not a folder, resource="+intermediateResource);
			return false ;
		}
		IFolder dir = (IFolder)intermediateResource;
		if (dir == null || !dir.exists())
		{
			EPLIPlugin.log("ERROR: The build intermediate folder is null or does not exist, folder="+dir);
			return false ;
		}

		// Delete everything in the folder
		try
		{
			IResource[] list = dir.members() ;
			if( list != null )
			{
				for (int i = 0; i < list.length; i++)
					list[i].delete(true, null) ;
			}
		}
		catch (Exception e)
		{
			EPLIPlugin.log(e);
			// The first failing delete stops the loop and leaves the remaining members in place.
			return false ;
		}

		return true ;
	}

	//----------------------------------------------------------------------------
	protected boolean refreshListingDirectory(IProject project, IProgressMonitor monitor)
	//----------------------------------------------------------------------------
	{
		if (listPath == null)
			return true ;

		try
		{
			IContainer container = (IContainer) project.getWorkspace().getRoot().findMember(listPath);
			if (container == null || !container.exists())
				return false;
			// Depth one refreshes only the direct children of the listing folder.
			container.refreshLocal(IResource.DEPTH_ONE, monitor);
		}
		catch (CoreException e)
		{
			EPLIPlugin.log(e);
			return false ;
		}
		return true ;
	}

	//----------------------------------------------------------------------------
	private void checkFolders()
	//----------------------------------------------------------------------------
	{
		// The first argument is a folder name under the project root; the second is the key the
		// folder's path is saved under.
		checkFolderExistence("pli_source", "pli_src_path");
		checkFolderExistence("include", "include_path");
		checkFolderExistence("intermediate_java_code", "intermediate_path");
		checkFolderExistence(".executable", "output_path");
		checkFolderExistence("resources", "resources_path");
		checkFolderExistence("listing", "list_path");
		checkFolderExistence("workdir", "workdir_path");
	}
	
	//----------------------------------------------------------------------------
	private void checkFolderExistence(String folderName, String fullPath) {
		// Any existing resource with that name, even a file, stops creation; the path setting is
		// stored only for folders created here.
		if (getProject().findMember(folderName) == null) {
			try {
				getProject().getFolder(folderName).create(false, true, null);
				EPLICore.setEPLIFolder(getProject(), fullPath, getProject().getFolder(folderName).getFullPath().toOSString());
			} catch (CoreException e) {
				// On failure the stack trace is printed and no path setting is stored.
				e.printStackTrace();
			}
		}
	}
}
