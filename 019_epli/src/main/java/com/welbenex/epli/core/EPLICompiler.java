package com.welbenex.epli.core;

import com.welbenex.epli.elements.DefaultProblemFactory;
import com.welbenex.epli.elements.EPLIModelManager;
import com.welbenex.epli.elements.EPLIProjectInfo;
import com.welbenex.epli.elements.IProblem;
import com.welbenex.epli.elements.IProblemFactory;
import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Primary class invoked by the builder to compile EPLI files.
 */
public class EPLICompiler
{
	private long startTime;
	private long endTime;
	private IProject myProject;
	private IPath destPath;		// The model folder path for the intermediate directory.
	private IPath fullDestPath;
	
	private static final DefaultProblemFactory problemFactory = new DefaultProblemFactory();
	
	public EPLICompiler(IProject p) throws CoreException
	{
		myProject = p;
		
		// This initialization can fail when the intermediate folder is not ready yet.
		IWorkspaceRoot root = null;
		IResource resource = null;
		try {
			// destPath is a workspace path; fullDestPath is the file-system location passed to the
			// native compiler.
			destPath = new Path(EPLICore.getEPLIFolder(myProject, "intermediate_path")); // Model path
			root = myProject.getWorkspace().getRoot();
			resource = root.findMember(destPath);
			// When the intermediate folder is not in the workspace yet, output falls back to the
			// project's own location.
			if (resource == null)	fullDestPath = URIUtil.toPath(myProject.getLocationURI());
			else 					fullDestPath = URIUtil.toPath(resource.getLocationURI());	
		} catch (Exception e) {		
			throw new CoreException(new Status(	
							IStatus.ERROR, 
							EPLIPlugin.getPluginId(), 
							1, 
							"Problem initializing compiler, project=" + p +  						//$NON-NLS-1$
							  				 ", root=" + root + ", resource=" + resource +			//$NON-NLS-1$ //$NON-NLS-2$
							  		 ", destPath=" + destPath + ", fullDestPath=" + fullDestPath, 	//$NON-NLS-1$ //$NON-NLS-2$
							e));
		}
	}
 
	/**
	 * The compiler will pick up the project specific options based on the parameter resource.
	 * @param resource The file to be compiled.
	 */
	public CompilationResult compile(IResource resource) 
	{
		// Start and end times bracket each compile; they are overwritten on every call.
		startTime = System.currentTimeMillis();
		
		CompilationResult result = compile(resource, 1, 1); // No sequence numbers tracking. Keep the default 1.

		endTime = System.currentTimeMillis();
		
		return result;
	}
	
	/**
	 * Does the actual compile function after attempting to parse and set the compiler options.  Called when a
	 * actual PL/I file is being compiled so that it has a sequence number of 1 (one), or
	 * when a linked file is being compiled (ie. sequence number greater than 1).
	 * @param resource The file to be compiled.
	 * @param sequence number where: 1 = EPLI (main) file, 2,3,4,...= linked file from 1, 
	 * i.e. copyfiles, copybooks.
	 */
	private CompilationResult compile(IResource resource, 
									  int sequence, 
									  int prcesdSameSource) 
	{
		CompilationResult cresult = new CompilationResult(resource, sequence, prcesdSameSource);
		
		// Options are read before the old tables are removed, and the old entries are removed
		// before the native compile so a failed compile leaves no stale targets or markers.
		String options = getCompilerOptions(resource);
		
		removeSourceEntryFromTables(resource);

		// The elements are: the included files, the problem messages, the intermediate file names
		// and the main program names.
		String [][] result = nativeCompile(URIUtil.toPath(resource.getLocationURI()), options);
		
		if (result == null) 
		{
			EPLIPlugin.log("PL/I Compiler failed! " + resource.getName()); //$NON-NLS-1$
			// On failure the old table entries are already gone and nothing new is recorded, so
			// the file has no targets until a later successful compile.
			return null;
		}
		
		String [] files = result[0];
		String [] problems = result[1];
		String [] intermediateFileNames = result[2];

		String [] pgm4PrcList = result[3];
		String pgm4Exec = null;
		// Only the first reported main program is stored as the executable; later names are
		// ignored.
		if (pgm4PrcList != null && pgm4PrcList.length > 0) pgm4Exec = pgm4PrcList[0];	// Take the first one for now.
		
		addSourceEntryToTables(resource, files, intermediateFileNames);
		setMainProgramExecutable(resource, pgm4Exec);		

		// The list of main + files the main include:
		if (files != null) 		cresult.setFileDependencies(files);       	// list of files that make up the PL/I source
		
		IProblem [] problemArray = problemFactory.createProblemArray(problems);

		// Problems are recorded on the main PL/I file.
		if (problemArray != null) cresult.record(problemArray);		// list of problems generated by the compilation, if any

		if (intermediateFileNames != null)
		{
			// An empty target array skips recording and refreshing; a null array also skips them
			// but still returns the result.
			if (intermediateFileNames.length == 0) return cresult;
			
			cresult.record(intermediateFileNames);

			// Refresh the intermediate files (and their .smap files) in case they were modified or created by the compile.
			int length = intermediateFileNames.length;
			 
			IWorkspaceRoot root = myProject.getWorkspace().getRoot();
			for (int ii=0; ii < length; ii++) 
			{
				String intermediateFileName = intermediateFileNames[ii];
				
				try {
					// The compiler writes targets outside the workspace API, so each file and its
					// .smap companion is refreshed to make the workspace see them.
					// getFileForLocation returns null for paths outside the workspace, which are
					// skipped.
					IFile iFile = root.getFileForLocation(new Path(intermediateFileName));
					if (iFile != null) 
						iFile.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e) {
					EPLIPlugin.log(e);
				}
				try {
					IFile iFile = root.getFileForLocation(new Path(intermediateFileName + ".smap")); //$NON-NLS-1$
					if (iFile != null) 
						iFile.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e) { }
			}
		}
		return cresult;
	}
	
	private void setMainProgramExecutable(IResource resource, String pgmName4Exec) 
	{
		try {
			ExecutionOptions exeOptions = ExecutionOptions.getDefault();
			ExecutionOptions.setPersistentProperty(	resource, 
													exeOptions.getResourceOptionType() + "." + "main_prg",  //$NON-NLS-1$
													pgmName4Exec	);			
		} catch (CoreException e) {
			EPLIPlugin.log(e);
		}
	}
	
	/**
	 * @param pli
	 * @param options
	 * @return The compile result. Detail design see EPLICompilerNative.compile.
	 */
	private String[][] nativeCompile(IPath pli, String options) 
	{
		String pliFileName0 = pli.toOSString();
		if (pliFileName0 == null) return null;
		// Paths holding a space are quoted unless already quoted, e.g. C:\my src\a.pli becomes
		// "C:\my src\a.pli", because the path is passed inside one option string.
		if (pliFileName0 != null 
			 && pliFileName0.length() > 0 
			 && pliFileName0.charAt(0) != '"' 
			 && pliFileName0.indexOf(' ') >= 0) 
				pliFileName0 = "\"" + pliFileName0 + "\"";
		
		options = options != null ? options : "";
		
		String destPathString = fullDestPath.toOSString();
		if (destPathString != null && destPathString.indexOf(' ') >= 0) 
			destPathString = "\"" + destPathString + "\"";
		
		// The output directory is always appended last, after the trimmed user options.
		options = options.trim() + " -out:dir " + destPathString;

		String [][] result = com.welbenex.epli.core.EPLICompilerNative.compile( pliFileName0, 
																  options, 
																  ResourceOptions.getEclipseEnv(myProject)	);
		if (result == null) 
		{
			EPLIPlugin.log("PL/I Compiler returned NULL. pli=" + pli); //$NON-NLS-1$
			return null;
		}
		
		return result;
	}
	
	/*
	 * Create a reference mapping between the source file, its targets and its included files.
	 * 
	 * Not every include file from a PL/I file is necessarily included. They might be referred to, 
	 * but not actually used. (minor nuance)
	 */
	private void addSourceEntryToTables(IResource currentSourceFile, 
									   String [] allSourcesIncludedByCurrentSourceFile, 
									   String [] targetNamesRootingFromCurrentSourceFile) 
	{
		EPLIProjectInfo projectInfo = EPLICore.getProjectInfo(myProject);
		if (projectInfo == null) return;
		
		// Set this current source file to have a list of included PL/I files with targets formed from it.
		projectInfo.setSourceIncludefiles(currentSourceFile, allSourcesIncludedByCurrentSourceFile);
		// Forward links map the host to its includes and targets; the loop below adds the reverse
		// include-to-host links used by getIncludefileSources.
		projectInfo.setSourceTargets(currentSourceFile, targetNamesRootingFromCurrentSourceFile); // Host -> target

		// For files included from the current source, add the current source as their host.
		if (allSourcesIncludedByCurrentSourceFile != null) 
		{
			int length = allSourcesIncludedByCurrentSourceFile.length;
			for (int ii=0; ii < length; ii++) 
			{
				String includedFilename = allSourcesIncludedByCurrentSourceFile[ii];
				projectInfo.addIncludefileSource(includedFilename, currentSourceFile); // included -> host
			}
		}
	}

	/*
	 * Removes the markers, intermediate sources and table entries of a source file.
	 * @param sourceFile
	 */
	private void removeSourceEntryFromTables(IResource sourceFile) 
	{
		if (sourceFile == null) return;
		CompilationResult.deleteMarkers(sourceFile);

		EPLIProjectInfo projectInfo = EPLICore.getProjectInfo(myProject); 
		if (projectInfo == null) return;
		
		String [] targetList = projectInfo.getSourceTargets(sourceFile);
		if (targetList != null) 
		{
			// Intermediate sources from the previous compile are removed before the table entry is
			// dropped, since the entry holds their names.
			EPLIModelManager.removeJavaIntermediateSource(sourceFile, targetList);
		}
		
		projectInfo.removeFromTables(sourceFile);
	}

	/**
	 * @param resource
	 * @return String
	 */
	private String getCompilerOptions(IResource resource) 
	{
		return CompilerOptions.getDefault().getParameters(myProject, resource);
	}
	
	/**
	 * @return the intermediate folder path
	 */
	public IPath getDestPath() {
		return destPath;
	}

	/**
	 * getProblemFactory is used to convert the messages from the native compile task into PL/I problems. 
	 * @return the problem factory
	 */
	public IProblemFactory getProblemFactory() {
		return problemFactory;
	}

}
