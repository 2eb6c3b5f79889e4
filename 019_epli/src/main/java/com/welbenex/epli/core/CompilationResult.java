/*
 * Holds one compiled resource's output: the generated file names, the dependency names and the
 * problems the compiler reported, with count, error and warning queries over them. Problems are
 * appended to a growable array whose filled length is problemCount, and getProblems trims the
 * array to that length. refreshMarkers turns each problem into an Eclipse marker. The marker goes
 * on the compilation unit or, when the problem came from another file, on that file or on the
 * workspace root, tagged with the unit's path. deleteMarkers later uses that tag to clear such
 * markers from the unit's include files. The static helpers clear markers across the project's
 * source and include folders.
 */
package com.welbenex.epli.core;

import com.welbenex.epli.elements.EPLIProjectInfo;
import com.welbenex.epli.elements.IProblem;
import com.welbenex.epli.ui.EPLIPlugin;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * A CompilationResult collects output from the compiler and 
 * records it in forms that can be easily used by the builder.
 */
public class CompilationResult {

	/**
	 * Marker attribute key that records the full OS path of the compilation unit whose compile
	 * placed a marker on another resource; deleteMarkers matches on it.
	 */
	private static final String MARKER_SOURCE_ATTR = EPLIPlugin.getPluginId() + ".other_resource";

	private String fileName;
	private String[] fileDependencies;
	private Vector<String> compiledTypes;
	private IResource compilationUnit;
	/**
	 * Only the first problemCount slots of problems are filled, and problems stays null until the
	 * first problem is recorded.
	 */
	private int problemCount;
	private IProblem[] problems;
	private int unitIndex;
	private int totalUnitsKnown;

	public CompilationResult(IResource resource, int unitIndex, int totalUnitsKnown) {
		this.compiledTypes = new Vector<String>();
		this.fileName = resource.getName();
		this.compilationUnit = resource;
		this.unitIndex = unitIndex;
		this.totalUnitsKnown = totalUnitsKnown;
	}
	public IResource getCompilationUnit() {
		return this.compilationUnit;
	}
	public void setFileDependencies(String[] libraryIncludeNames) {
		this.fileDependencies = libraryIncludeNames;
	}
	public String[] getFileDependencies() {
		return this.fileDependencies;
	}
	/**
	 * Returns null rather than an empty array when nothing was recorded; otherwise returns a new
	 * array in recording order.
	 */
	public String[] getJavaFiles() {
		int count = this.compiledTypes.size();
		if (count == 0)
			return null;
			
		String[] java = new String[count];
		this.compiledTypes.copyInto(java);
		return java;
	}
	public String getFileName() {
		return this.fileName;
	}
	public IProblem[] getProblems() {
		// Keeps the trimmed array, so 3 problems in a 5-slot array come back as a length-3 array;
		// returns null if no problem was ever recorded.
		if ((this.problems != null) && this.problemCount != this.problems.length) {
			IProblem[] resized = new IProblem[this.problemCount];
			System.arraycopy(this.problems, 0, resized, 0, this.problemCount);
			this.problems = resized;
		}
		return this.problems;
	}
	/**
	 * Like hasErrors, getErrorCount and hasWarnings, this scans only the first problemCount slots,
	 * because later slots are empty.
	 */
	public boolean hasSevereErrors() {
		if (problems != null)
			for (int i = 0; i < this.problemCount; i++)
				if (this.problems[i].isSevereError())
					return true;
		return false;
	}
	public boolean hasErrors() {
		if (problems != null)
			for (int i = 0; i < this.problemCount; i++)
				if (this.problems[i].isError())
					return true;
		return false;
	}
	public int getErrorCount() {
		int count = 0;
		if (problems != null)
			for (int i = 0; i < this.problemCount; i++)
				if (this.problems[i].isError())
					count++;
		return count;
	}
	public int getProblemCount() {
		return this.problemCount;
	}
	public boolean hasProblems() {
		return this.problemCount != 0;
	}
	public boolean hasWarnings() {
		if (problems != null)
			for (int i = 0; i < this.problemCount; i++)
				if (this.problems[i].isWarning())
					return true;
		return false;
	}
	public void record(String[] fileNames) {
		if (fileNames == null) return;
		// A null array is ignored; each name is appended, and duplicates are kept.
		for (int i = 0, m = fileNames.length; i < m; i++) {
			record(fileNames[i]);
		}
	}
	public void record(String fileName) {
		this.compiledTypes.addElement(fileName);
	}
	public void record(IProblem newProblem) {
		if (newProblem == null)
			return;
		// The first problem allocates 5 slots, and a full array doubles. For example, the 6th
		// problem copies 5 entries into a 10-slot array. After getProblems trims the array, the
		// next record doubles it again.
		if (this.problemCount == 0) {
			this.problems = new IProblem[5];
		} else if (this.problemCount == problems.length) {
			// resize
			IProblem[] old = this.problems;
			System.arraycopy(old, 0, this.problems = new IProblem[this.problemCount * 2], 0, this.problemCount);
		}
		this.problems[this.problemCount++] = newProblem;
	}
	public void record(IProblem[] newProblems) {
		if (newProblems == null)
			return;
		// Null elements are skipped by record(IProblem).
		for (int i = 0, max = newProblems.length; i < max; i++)
			record(newProblems[i]);
	}
	/** 
	 * Sort the problems in increasing order of their starting position.
	 */
	private static void quicksort(IProblem[] problems, int left, int right) {

		if (right <= left)
			return;
		// The middle entry is moved to left and used as pivot. Entries that sort before it are
		// gathered into left+1..last, then the pivot is placed at last and each side is sorted
		// recursively.
		swap(problems, left, (left + right) / 2);
		int last = left;
		IProblem pivotProblem = problems[left];
		int pivot = pivotProblem.getSourceStart();
		int pivotLine = pivotProblem.getSourceLineNumber();

		for (int i = left + 1; i <= right; i++) {
			IProblem current = problems[i];
			int currentStart = current.getSourceStart();
			// Problems tied on a negative start, meaning no position, are ordered by line number
			// instead.
			if (currentStart < pivot
				|| (currentStart == pivot 
					&& currentStart < 0 // without a position, order by line number
					&& current.getSourceLineNumber() < pivotLine)) {
				swap(problems, ++last, i);
			}
		}
		swap(problems, left, last);
		quicksort(problems, left, last - 1);
		quicksort(problems, last + 1, right);
	}
	/*
	 * Swap two entries in a problem table.
	 */
	private static void swap(IProblem[] problems, int left, int right) {
		IProblem tmp = problems[left];
		problems[left] = problems[right];
		problems[right] = tmp;
	}
	/*
	 * Create a marker for the given problem.
	 */
	public static IMarker createMarkerFromProblem(IResource resource, IProblem problem) throws CoreException {
		IMarker marker = resource.createMarker("com.welbenex.epli.ui.problem");
		marker.setAttribute(IMarker.MESSAGE, problem.getMessage());
		int severity;
		// Severity 0 maps to info and 1 to warning; any other value becomes an error.
		switch (problem.getSeverity()) {
			case 0 :
				severity = IMarker.SEVERITY_INFO;
				break;
			case 1 :
				severity = IMarker.SEVERITY_WARNING;
				break;
			default :
				severity = IMarker.SEVERITY_ERROR;
				break;
		}
		marker.setAttribute(IMarker.SEVERITY, severity);
		marker.setAttribute("ID", new Integer(problem.getID()));
		int start = problem.getSourceStart();
		int end = problem.getSourceEnd();
		// The character range is set only when the problem has a position. The marker end is
		// exclusive, so 1 is added, and a negative end gives one character: start 10 with end -1
		// yields 10..11.
		if (start >= 0) {
			marker.setAttribute(IMarker.CHAR_START, new Integer(start));
			marker.setAttribute(IMarker.CHAR_END, new Integer((end < 0 ? start : end) + 1));
		}
		marker.setAttribute(IMarker.LINE_NUMBER, new Integer(problem.getSourceLineNumber()));
		String processName = "line " + problem.getSourceLineNumber();
		if (processName != null) {
			marker.setAttribute(IMarker.LOCATION, processName);
		}
		return marker;
	}
	/**
	 * Returns the resource of the file the problem came from only when that resource differs from
	 * the compilation unit. It returns null when the problem has no originating file, the file is
	 * the unit itself, the resource does not exist, or any exception occurs.
	 */
	private IResource getOtherProblemResource(IProblem problem) {
		if (problem == null) {
			return null;
		}
		
		String errorFileName = problem.getOriginatingFilename();
		if (errorFileName == null) {
			// Not from an external source
			return null;
		}

		try {
			// The canonical path resolves relative segments and links so that it can match a
			// workspace location.
			errorFileName = new File(errorFileName).getCanonicalPath();
			IResource errorResource = compilationUnit.getProject().getWorkspace().getRoot().getFileForLocation(new Path(errorFileName));
			
			if (errorResource == null) {
				
				// It's a Workspace external file :(  - Try to find it anyway
				URI uri = (new File(errorFileName)).toURI();
			
				// Falls back to any workspace file mapped to that location URI, then to the
				// workspace root itself.
				IFile iFiles[] = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri);
				
				if (iFiles != null && iFiles.length > 0) {
					errorResource = iFiles[0];
				} else {
					// Not found in the Workspace: attach to the Workspace Root
					errorResource = ResourcesPlugin.getWorkspace().getRoot();
				}
			}
			
			if (!errorResource.exists()) {
				EPLIPlugin.log("Resource does not exist: " + errorFileName);
				return null;
			}

			// Compared by identity and by equals, so the unit's own problems stay on the unit.
			if (compilationUnit != errorResource && !compilationUnit.equals(errorResource)) {
				return errorResource;
			} else {
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
	}
	/**
	 * Collects the distinct other resources through a HashSet, so order is not kept. Returns null
	 * for a null or empty problem array.
	 */
	private IResource [] getOtherProblemResources(IProblem [] problems) {
		if (problems == null) {
			return null;
		}

		int count = problems.length;
		if (count == 0) {
			return null;
		}
		
		HashSet resources = new HashSet();
		
		for (int i = 0; i < count; ++i) {
			
			IResource resource = getOtherProblemResource(problems[i]);
			if (resource != null) {
				resources.add(resource);
			}
		}
		
		return (IResource []) resources.toArray(new IResource[resources.size()]);
	}
	/** 
	 * Remove all compiler generated error markers in the given container.
	 */
	public static void deleteMarkersFromResourcesInContainer(IContainer container) {
		// Each recursive call catches its own exceptions, so a failure is logged and ends only the
		// walk of that one container.
		try {
			IResource[] resources = container.members();
			if (resources != null) {
				for (int i = 0; i < resources.length; i++) {
					IResource child = resources[i];
					if (child instanceof IContainer) {
						deleteMarkersFromResourcesInContainer((IContainer) child);
					} else {
						EPLIBuilder.removeProblemsFor(child);
					}
				}
			}
		} catch (Exception e) {
			EPLIPlugin.log(e);
		}
	}
	/**
	 * Remove the problems in the source and include folders and on the project itself.
	 * 
	 * @param project the project to clean
	 */
	public static void deleteAllEPLIMarkers(IProject project) {

		// A missing or closed project is left untouched.
		if (project == null || !project.exists() || !project.isOpen()) {
			return;
		}
		
		// Each folder is cleared in its own try, so a failure on the source folder does not skip
		// the include folder or the project.
		try {
			
			IContainer sourceFolder = (IContainer) EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "pli_src_path"));
			if (sourceFolder != null) {
				deleteMarkersFromResourcesInContainer(sourceFolder);
			}
		} catch (Exception ignore) {
			// Ignore it
		}
		
		try {
			
			IContainer includeFolder = (IContainer) EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "include_path"));
			if (includeFolder != null) {
				deleteMarkersFromResourcesInContainer(includeFolder);
			}
		} catch (Exception ignore) {
			// Ignore it
		}
		
		// Now, remove problems from the Project level
		try {
			
			EPLIBuilder.removeProblemsFor(project);
		} catch (Exception ignore) {
			// Ignore it
		}
	}
	public static void deleteMarkers(IResource resource) {

		// Built the same way as the tag written in refreshMarkers, so the string comparison below
		// can match.
		String sourceFilename = resource.getFullPath().toOSString();

		try {
			
			// Remove all problems on this resource and its children
			
			if (resource.exists()) {
			
				// Removes problem markers, including subtypes, on this resource and all of its
				// children.
				resource.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			}
		} catch (CoreException ignore) {
			EPLIPlugin.log(ignore);
		}

		// Without project info or include files, only the resource's own markers are removed.
		EPLIProjectInfo projectInfo = EPLICore.getProjectInfo(resource.getProject());
		
		IResource [] includes = null;
		
		if (projectInfo != null) {
			
			String [] sourceIncludes = projectInfo.getSourceIncludefiles(resource);
			
			includes = projectInfo.getResources(sourceIncludes);
		}
		
		if (includes == null) {
			
			return;
		}
		
		// Now, process all the included files
		
		boolean workspaceRootAlreadyChecked = false;
		
		for (int i = 0, max = includes.length; i < max; ++i) {
			
			IResource otherResource = includes[i];
			
			// A deep search from the workspace root already covers every resource, so repeating it
			// for later root entries would find nothing new.
			if (otherResource instanceof IWorkspaceRoot && workspaceRootAlreadyChecked) {
					
				continue;
			}
			
			try {
				
				// Null entries and resources in closed projects are skipped.
				if (otherResource != null &&
					 (otherResource instanceof IWorkspaceRoot || otherResource.getProject().isOpen())) {
					
					if (otherResource instanceof IWorkspaceRoot) {
						workspaceRootAlreadyChecked = true;
					}
					
					IMarker [] tasks = otherResource.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
					
					if (tasks != null) {
						
						for (int j = 0, tmax = tasks.length; j < tmax; ++j) {
							
							IMarker marker = tasks[j];
							try {
								
								String source = (String) marker.getAttribute(MARKER_SOURCE_ATTR);
								
								// Only markers tagged with this unit's path are deleted, so
								// markers that other units placed on a shared include file
								// survive.
								if (source != null && source.equals(sourceFilename)) {
									try {
										
										marker.delete();
									}
									catch (CoreException ignore) {
										EPLIPlugin.log(ignore);
									}
								}
							}
							catch (Exception ignore) {
								// Guard only
								EPLIPlugin.log(ignore);
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Guard only
				EPLIPlugin.log(e);
			}
		}
	}
	/**
	 * create markers for resources on which problems have been detected.
	 */
	public void refreshMarkers() {
		
		// Written as the source tag on every marker placed on another resource, so deleteMarkers
		// can find that marker again.
		String sourceFilename = compilationUnit.getFullPath().toOSString();
		
		// Calling getProblems trims the array, so the loop visits only recorded problems.
		IProblem [] problems = getProblems();
		if (problems == null) {
			return;
		}
		
		for (int i = 0, max = problems.length; i < max; ++i) {
			
			try {
				
				IProblem problem = problems[i];
				IResource otherResource = getOtherProblemResource(problem);
				IMarker marker = null;
				
				if (otherResource != null) {
					
					marker = createMarkerFromProblem(otherResource, problem);
					if (marker != null) {
						
						marker.setAttribute(MARKER_SOURCE_ATTR, sourceFilename);
						
						if (otherResource instanceof IWorkspaceRoot) {
							
							String location = (String) marker.getAttribute(IMarker.LOCATION);
							String externalLocation = "[WkSp External] "
																+ location
																+ ":" + problem.getOriginatingFilename();
							marker.setAttribute(IMarker.LOCATION, externalLocation);
						}
					}
				} else {
					
					marker = createMarkerFromProblem(compilationUnit, problem);
				}
			}
			catch (CoreException ignore) {
				EPLIPlugin.log(ignore);
			}
		}
	}
}
