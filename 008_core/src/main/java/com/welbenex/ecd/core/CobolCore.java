/*
 * Acts as the plug-in activator, and its static members serve the rest of the plug-in. They keep
 * per-project folder paths as persistent properties and check the COBOL nature and file
 * extensions. They also run background incremental builds that notify build-completion listeners,
 * and find generated Java units. They offer compiler directives for content assist and cache fold
 * regions and collapsed annotations per file in memory. Files queued with addToCobolBuildList
 * reach the listeners only after the next build started by addToIncrBuildList succeeds.
 */
package com.welbenex.ecd.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;

/**
 * The activator of the <code>com.welbenex.ecd.core</code> plug-in: project folders, the COBOL
 * nature, build notifications and the caches the editor keeps between sessions.
 */
public class CobolCore extends Plugin {

	public static final String PLUGIN_ID = "com.welbenex.ecd.core";
	/**
	 * Resolves to "com.welbenex.ecd.core.cobolnature".
	 */
	public static final String NATURE_ID = PLUGIN_ID + ".cobolnature";

	/**
	 * These are the keys of the folder properties, qualified by the plug-in id in setFolder and
	 * getFolder.
	 */
	public static final String COBOL_SOURCE_PATH = "cobol_src_path";
	public static final String JAVA_SOURCE_PATH = "java_src_path";
	public static final String INTERMEDIATE_PATH = "intermediate_path";
	public static final String COPYLIB_PATH = "copylib_path";
	public static final String RESOURCES_PATH = "resources_path";
	public static final String LIST_PATH = "list_path";
	public static final String OUTPUT_PATH = "output_path";
	public static final String WORKDIR_PATH = "workdir_path";

	/** Set with -Dcobol.ide.debug=true; traces go to standard output. */
	public static boolean debugMode = Boolean.getBoolean("cobol.ide.debug");

	/** Extensions of COBOL sources and copy files. */
	public static List<String> fileTypeExts = new ArrayList<String>(Arrays.asList("cbl", "cob", "cobol", "cpy",
			"CBL", "COB", "COBOL", "CPY"));

	/** Extensions of the files the build makes, never shown as COBOL sources. */
	public static List<String> systemFileExt = new ArrayList<String>(Arrays.asList("java", "class", "smap", "omap",
			"lst", "jar", "properties"));

	/**
	 * Set by the constructor; while it is null, getPluginId and log fall back to PLUGIN_ID and
	 * standard error.
	 */
	private static CobolCore plugin;
	private static ResourceBundle resourceBundle;
	private static final List<CobolBuildCompletionListener> listeners = new ArrayList<CobolBuildCompletionListener>();
	/**
	 * Saved files waiting for a build, each held once; the build job drains the list.
	 */
	private static final List<IFile> cobolBuildList = new ArrayList<IFile>();
	/**
	 * File key maps to {Long time key, SortedMap of offset to length}.
	 */
	private static final HashMap<String, Object[]> projectionInfo = new HashMap<String, Object[]>();
	private static final HashMap<String, ArrayList<Integer>> collapsedAnnots = new HashMap<String, ArrayList<Integer>>();
	/**
	 * A value of -1 means not yet computed; 0 means no and 1 means yes.
	 */
	private static int spacesAllowed = -1;

	public CobolCore() {
		plugin = this;
	}

	public static Plugin getPlugin() {
		return plugin;
	}

	public static String getPluginId() {
		return plugin != null && plugin.getBundle() != null ? plugin.getBundle().getSymbolicName() : PLUGIN_ID;
	}

	public static void debug(String msg) {
		if (debugMode)
			System.out.println(msg);
	}

	public static void log(String msg) {
		if (plugin != null)
			plugin.getLog().log(new Status(IStatus.INFO, getPluginId(), msg));
		else
			System.err.println(msg);
	}

	public static String getResourceString(String key) {
		try {
			// The bundle is loaded on first use. A missing bundle or key returns the key itself,
			// so "x.title" yields "x.title".
			if (resourceBundle == null)
				resourceBundle = ResourceBundle.getBundle("com.welbenex.ecd.core.CobolCoreResources");
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static synchronized void addBuildCompletionListener(CobolBuildCompletionListener listener) {
		listeners.add(listener);
	}

	public static synchronized void removeBuildCompletionListener(CobolBuildCompletionListener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners that a resource has been built (called by the builder). */
	public static synchronized void fireBuildComplete(Object source, IResource resource) {
		CobolBuildCompleteEvent e = new CobolBuildCompleteEvent(source, resource);
		// Iterates a copy, so a listener can add or remove listeners during notification without a
		// ConcurrentModificationException.
		for (CobolBuildCompletionListener l : new ArrayList<CobolBuildCompletionListener>(listeners))
			l.buildComplete(e);
	}

	/** Queues a saved COBOL file for the next build. */
	public static synchronized void addToCobolBuildList(IFile file) {
		// A file saved twice before a build is queued only once.
		if (!cobolBuildList.contains(file))
			cobolBuildList.add(file);
	}

	/** Runs an incremental build of the project in the background, then notifies the listeners. */
	public static void addToIncrBuildList(final IProject project) {
		Job job = new Job("Build " + project.getName()) {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
					List<IFile> built;
					// Copying and clearing under the class lock means a file queued by another
					// thread is not lost between the two steps.
					synchronized (CobolCore.class) {
						built = new ArrayList<IFile>(cobolBuildList);
						cobolBuildList.clear();
					}
					for (IFile f : built)
						fireBuildComplete(project, f);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					// On a failed build the queued files are not announced and stay queued for the
					// next build.
					return e.getStatus();
				}
			}
		};
		// The workspace build rule keeps this job from running at the same time as other jobs that
		// hold that rule.
		job.setRule(project.getWorkspace().getRuleFactory().buildRule());
		job.schedule();
	}

	public static ICobolProject create(IProject project) {
		return getProjectInfo(project);
	}

	public static boolean isCobolProject(IProject project) {
		// Missing or closed projects give false before hasNature is called.
		if (project == null || !project.exists() || !project.isOpen())
			return false;
		try {
			return project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}

	public static CobolProjectInfo getProjectInfo(IProject project) {
		try {
			if (!isCobolProject(project))
				return null;
			// A nature object that is not a CobolProjectInfo causes a ClassCastException, which
			// ends as null.
			return (CobolProjectInfo) project.getNature(NATURE_ID);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isCobolFile(IResource resource) {
		// The comparison is case-sensitive against the listed forms: "a.cbl" and "a.CBL" match,
		// but "a.Cbl" does not.
		return resource instanceof IFile && resource.getFileExtension() != null
				&& fileTypeExts.contains(resource.getFileExtension());
	}

	private static void setFolder(IProject project, String property, String folder) {
		try {
			// A failure to store the property is only logged.
			project.setPersistentProperty(new QualifiedName(getPluginId(), property), folder);
		} catch (CoreException e) {
			log(e.toString());
		}
	}

	/** The workspace path of a project folder; the project itself when none is set. */
	private static String getFolder(IProject project, String property) {
		try {
			String path = project.getPersistentProperty(new QualifiedName(getPluginId(), property));
			if (path != null)
				return path;
		} catch (CoreException e) {
		}
		// With no property set, or if reading fails, the answer is the project's own path, such as
		// "/P1".
		return project.getFullPath().toString();
	}

	public static void setCobolSourceFolder(IProject p, String f) { setFolder(p, COBOL_SOURCE_PATH, f); }
	public static void setJavaSourceFolder(IProject p, String f) { setFolder(p, JAVA_SOURCE_PATH, f); }
	public static void setBuildIntermediateFolder(IProject p, String f) { setFolder(p, INTERMEDIATE_PATH, f); }
	public static void setCopylibFolder(IProject p, String f) { setFolder(p, COPYLIB_PATH, f); }
	public static void setResourcesFolder(IProject p, String f) { setFolder(p, RESOURCES_PATH, f); }
	public static void setListingFolder(IProject p, String f) { setFolder(p, LIST_PATH, f); }
	public static void setBuildOutputFolder(IProject p, String f) { setFolder(p, OUTPUT_PATH, f); }
	public static void setWorkingDirFolder(IProject p, String f) { setFolder(p, WORKDIR_PATH, f); }

	public static String getCobolSourceFolder(IProject p) { return getFolder(p, COBOL_SOURCE_PATH); }
	public static String getJavaSourceFolder(IProject p) { return getFolder(p, JAVA_SOURCE_PATH); }
	public static String getBuildIntermediateFolder(IProject p) { return getFolder(p, INTERMEDIATE_PATH); }
	public static String getCopylibFolder(IProject p) { return getFolder(p, COPYLIB_PATH); }
	public static String getResourcesFolder(IProject p) { return getFolder(p, RESOURCES_PATH); }
	public static String getListingFolder(IProject p) { return getFolder(p, LIST_PATH); }
	public static String getWorkingDirFolder(IProject p) { return getFolder(p, WORKDIR_PATH); }

	/** The workspace resource of a folder path, or null. */
	public static IResource getFolderResource(IProject project, String folder) {
		if (folder == null)
			return null;
		try {
			// Trims the path; findMember gives null when no such resource exists.
			return project.getWorkspace().getRoot().findMember(new Path(folder.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The compilation units generated from a COBOL resource: the unit of the same name in the
	 * Java source folder (all units of the folder when <code>includeAllJavaFiles</code> and
	 * none matches), or null.
	 */
	public static ICompilationUnit[] getJavaElements(IResource resource, boolean includeAllJavaFiles) {
		if (resource == null || resource.getProject() == null)
			return null;
		try {
			IProject project = resource.getProject();
			IJavaProject jp = JavaCore.create(project);
			IResource src = getFolderResource(project, getJavaSourceFolder(project));
			if (jp == null || src == null)
				return null;
			IPackageFragmentRoot root = jp.getPackageFragmentRoot(src);
			String base = resource.getName();
			// The base name runs up to the first dot: "PAYROLL.cbl" gives "PAYROLL". A name
			// starting with a dot is kept whole.
			if (base.indexOf('.') > 0)
				base = base.substring(0, base.indexOf('.'));
			List<ICompilationUnit> all = new ArrayList<ICompilationUnit>();
			List<ICompilationUnit> same = new ArrayList<ICompilationUnit>();
			for (IJavaElement pkg : root.getChildren()) {
				if (pkg instanceof org.eclipse.jdt.core.IPackageFragment) {
					for (ICompilationUnit cu : ((org.eclipse.jdt.core.IPackageFragment) pkg).getCompilationUnits()) {
						all.add(cu);
						String n = cu.getElementName();
						// Unit names compare without case, so "Payroll.java" matches the base
						// "PAYROLL".
						if (n.substring(0, n.indexOf('.')).equalsIgnoreCase(base))
							same.add(cu);
					}
				}
			}
			// All units are used only when no unit matches and the caller asks for them.
			List<ICompilationUnit> res = same.isEmpty() && includeAllJavaFiles ? all : same;
			// No units gives null, not an empty array.
			return res.isEmpty() ? null : res.toArray(new ICompilationUnit[res.size()]);
		} catch (Exception e) {
			return null;
		}
	}

	/** The type with a main method generated from the COBOL resource, or null. */
	public static IType getMainTypeFromCobolFile(IResource resource) {
		// Only the units whose name matches the resource are searched.
		ICompilationUnit[] cus = getJavaElements(resource, false);
		if (cus == null)
			return null;
		try {
			// Returns the first type with a main method, in unit and type order.
			for (ICompilationUnit cu : cus)
				for (IType t : cu.getTypes())
					for (IMethod m : t.getMethods())
						if (m.isMainMethod())
							return t;
		} catch (Exception e) {
		}
		return null;
	}

	/** The compiler's directives ("-category:option") offered by content assist, or null. */
	public static String[] getCompilerDirectives() {
		CompilerOptions co = CompilerOptions.getDefault();
		List<String> l = new ArrayList<String>();
		// Every option of every category becomes one entry, so category "c" with option "o" gives
		// "-c:o".
		for (String c : co.getCategories())
			for (String o : co.getOptions(c))
				l.add("-" + c + ":" + o);
		// Null when there are none; the directives popup then shows an empty list.
		return l.isEmpty() ? null : l.toArray(new String[l.size()]);
	}

	/** The folding regions (offset to length) kept for a file, if the file is unchanged since. */
	@SuppressWarnings("unchecked")
	public static SortedMap<Integer, Integer> loadProjectionInfo(String fileKey, long timeKey) {
		Object[] o = projectionInfo.get(fileKey);
		// A time key that differs from the stored one, such as a newer modification time, gives
		// null, so the regions must be rebuilt.
		if (o == null || ((Long) o[0]).longValue() != timeKey)
			return null;
		// Returns a copy, so callers can change it without touching the cache.
		return new TreeMap<Integer, Integer>((SortedMap<Integer, Integer>) o[1]);
	}

	public static void saveProjectionInfo(String fileKey, SortedMap<Integer, Integer> map, long timeKey) {
		if (fileKey != null && map != null)
			projectionInfo.put(fileKey, new Object[] { Long.valueOf(timeKey), new TreeMap<Integer, Integer>(map) });
	}

	public static ArrayList<Integer> getCollapsedAnnots(String fileKey) {
		// Returns the stored list itself, or null when nothing is stored for the key.
		return collapsedAnnots.get(fileKey);
	}

	public static void saveCollapsedAnnots(String fileKey, ArrayList<Integer> offsets) {
		// The list is stored as given, not copied.
		if (fileKey != null)
			collapsedAnnots.put(fileKey, offsets);
	}

	/**
	 * Whether file paths given to the compiler may hold spaces: always on Windows, else as
	 * <code>cobol.quote</code> says, else when the working folder, Java home or class path
	 * holds one.
	 */
	public static boolean spacesAllowedInPath() {
		// Computed once and cached for later calls.
		if (spacesAllowed < 0) {
			// A backslash separator means Windows.
			if ("\\".equals(File.separator)) {
				spacesAllowed = 1;
			} else {
				String opt = System.getProperty("cobol.quote");
				if (opt != null && opt.length() > 0) {
					// Only the first character counts: "yes", "true" or "1" allow spaces, and "no"
					// or "0" do not.
					spacesAllowed = "1yYtT".indexOf(opt.charAt(0)) >= 0 ? 1 : 0;
				} else {
					spacesAllowed = 0;
					// A space in any of these three properties allows spaces.
					for (String p : new String[] { "user.dir", "java.home", "java.class.path" })
						if (System.getProperty(p, "").indexOf(' ') >= 0)
							spacesAllowed = 1;
				}
			}
		}
		return spacesAllowed == 1;
	}
}
