package com.welbenex.epli.core;

import com.welbenex.epli.debug.smap.EPLISmapReader;
import com.welbenex.epli.debug.smap.EPLISmapUtils;
import com.welbenex.epli.elements.EPLIModelManager;
import com.welbenex.epli.elements.EPLIProjectInfo;
import com.welbenex.epli.elements.IEPLIProject;
import com.welbenex.epli.ui.EPLIPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/**
 * Utilities for PL/I-specific resources
 */
public class EPLICore {

    public static final int STATUS_INTERNAL_ERROR = 1;
    public static final String CORE_PLUGIN_VARIABLE_NAME = "ELASTIC_PLI_CORE";
    public static final String COBOL_CORE_PLUGIN_VARIABLE_NAME = "ELASTIC_COBOL_CORE";
    public static final String NATURE_ID = EPLIPlugin.getPluginId() + ".eplinature";
    public static final String BUILDER_ID = EPLIPlugin.getPluginId() + ".eplibuilder";
    public static final String PLI_SOURCE_PATH = "pli_src_path";
    public static final String INTERMEDIATE_PATH = "intermediate_path";
    public static final String INCLUDE_PATH = "include_path";
    public static final String RESOURCES_PATH = "resources_path";
    public static final String LIST_PATH = "list_path";
    public static final String OUTPUT_PATH = "output_path";
    public static final String WORKDIR_PATH = "workdir_path";

    public static final String PLI_SOURCE_FOLDER = "pli_source";
    public static final String INCLUDE_FOLDER = "include";
    public static final String RESOURCES_FOLDER = "resources";
    public static final String LISTING_FOLDER = "listing";
    public static final String INTERMEDIATE_FOLDER = "intermediate_java_code";
    public static final String BUILD_OUTPUT_FOLDER = ".executable";
    public static final String WORKING_DIR_FOLDER = "workdir";

    public static final String EXT_PLI = "pli";
    public static final String EXT_PL1 = "pl1";
    public static final String EXT_INC = "inc";
    public static ArrayList<String> systemFileExt = new ArrayList<String>(Arrays.asList("java",
            "xml",
            "properties",
            "jar",
            "class",
            "epli-project",
            "project",
            "settings",
            "prefs",
            "km",
            "ecproperties",
            "lst",
            "list",
            "epli-application",
    "classpath"));

    public final static String DebugView_ID = "org.eclipse.debug.ui.DebugView";
    public final static String JDT_CompilationUnitEditor = "org.eclipse.jdt.ui.CompilationUnitEditor";
    public final static String DebugPersp_ID = "org.eclipse.debug.ui.DebugPerspective";
    public final static String BreakpointView_ID = "org.eclipse.debug.ui.BreakpointView";
    public final static String STRING_SIGNATURE = "Ljava/lang/String;";
    public final static String toString_Sign = "()Ljava/lang/String;";

    private static List<EPLIBuildCompletionListener> _listeners = new ArrayList<EPLIBuildCompletionListener>();

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public static synchronized void addBuildCompletionListener(EPLIBuildCompletionListener listener) {
        _listeners.add(listener);
    }

    public static synchronized void removeBuildCompletionListener(EPLIBuildCompletionListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Set an EPLI Folder.
     * For example: "pli_src_path"
     *
     * @param project
     * @param property
     * @param folderPath
     */
    public static void setEPLIFolder(IProject project, String property, String folderPath) {
        try {

            String projectEscapeString = getProjectEscapeString(project, folderPath);
            project.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), property), projectEscapeString);
        } catch (Exception npe) {
            EPLIPlugin.log(npe);
        }
    }

    public static String getEPLIFolder(IProject project, String property) {
        try {
            // The property is keyed by plugin id plus the given name, so setEPLIFolder and this
            // method must be passed the same property string.
            String path = project.getPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), property));
            // With no stored property, or on any exception, the project's own full path is
            // returned, so callers never get null.
            if (path == null) {
                return project.getFullPath().toString();
            }
            return ResourceOptions.convertProjectEscapeToProjectLocation(project, path);
        } catch (Exception npe) {
            return project.getFullPath().toString();
        }
    }

    /**
     * Get the working dir folder for the build
     *
     * @param project
     * @return
     */
    public static String getWorkingDirFolder(IProject project) {
        try {
            // Same lookup as getEPLIFolder with WORKDIR_PATH, falling back to the project path.
            String path = project.getPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), WORKDIR_PATH));
            if (path == null) {
                return project.getFullPath().toString();
            }

            // Get the full path from the escape string
            return ResourceOptions.convertProjectEscapeToProjectLocation(project, path);
        } catch (Exception npe) {
            return project.getFullPath().toString();
        }
    }

    /**
     * Get the workspace resource for the passed folder path.
     *
     * @param project
     * @param folder
     * @return
     */
    public static IResource getFolderResource(IProject project, String folder) {
        if (folder == null) {
            return null;
        }
        try {
            IWorkspaceRoot wroot = project.getWorkspace().getRoot();
            if (wroot == null) {
                return null;
            }
            // The folder is trimmed and resolved against the workspace root, so it must be a
            // workspace-relative path, not a file system location. Any exception yields null.
            return wroot.findMember(new Path(folder.trim()));
        } catch (Exception npe) {
            return null;
        }
    }

    /**
     * Get the properly formatted escaped string for an EPLI folder
     *
     * @param project - The EC Plug-in project
     * @param folder  - The physical folder location for the project link
     * @return
     */
    private static String getProjectEscapeString(IProject project, String folder) throws CoreException {

        // Get the escape string
        IWorkspace wspace = project.getWorkspace();
        if (wspace == null) {
            throw new CoreException(new Status(IStatus.ERROR, EPLIPlugin.getPluginId(), 9998, "project.getWorkspace() is NULL. ",
                    new Exception(" ")));
        }

        if (wspace.getRoot() == null) {
            throw new CoreException(new Status(IStatus.ERROR, EPLIPlugin.getPluginId(), 9998,
                    "project.getWorkspace().getRoot() is NULL. ", new Exception(" ")));
        }

        // Throws a NullPointerException if folder names no existing workspace member;
        // setEPLIFolder catches it and only logs, so the property stays unchanged.
        IPath fullPath = project.getWorkspace().getRoot().findMember(new Path(folder)).getFullPath();
        // Strips the leading segments shared with the project path, so "/Proj/pli_source" becomes
        // "%PROJ%/pli_source". A folder outside the project shares no segments and keeps its full
        // path after the prefix.
        int segs = project.getFullPath().matchingFirstSegments(fullPath);
        if (segs > 0) {
            fullPath = fullPath.removeFirstSegments(segs);
        }
        return "%PROJ%/" + fullPath.toString();
    }

    /**
     * Returns the EPLI Model element corresponding to the given project. Null if no such a model could be found.
     *
     * @param project the given project
     * @return the EPLI Model element (EPLIProject) corresponding to the given project, or <code>null</code> if no such a model could
     * be found.
     */
    public static IEPLIProject create(IProject project) {
        if (project == null)
            return null;

        return EPLIModelManager.getEPLIModel(project.getWorkspace()).getEPLIProject(project);
    }

    /**
     * Return true if this is an EPLI Project
     */
    public static boolean isEPLIProject(IProject project) {
        if ((project == null) || (!project.exists()) || (!project.isOpen()))
            return false;
        try {
            return project.hasNature(NATURE_ID);
        } catch (CoreException ce) {
            EPLIPlugin.log(ce);
            return false;
        }
    }

    public static boolean isEPLIProject(IResource resource) {
        if (!(resource instanceof IProject))
            return false;
        return isEPLIProject((IProject) resource);
    }

    /**
     * Returns the EPLI "Nature" project info for the given project. Null if no such information could be found.
     *
     * @param project the given project
     * @return the EPLI project info or null
     */
    public static EPLIProjectInfo getProjectInfo(IProject project) {
        try {
            if ((project == null) || (!project.exists()) || (!project.isOpen()))
                return null;
            // The nature object is cast to IEPLIProject. If the cast fails or anything else is
            // thrown, the result is null, never an exception.
            IEPLIProject eplicore = (IEPLIProject) project.getNature(NATURE_ID);
            if (eplicore == null)
                return null;
            return eplicore.getProjectInfo();
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Returns the associated compilation units for the given EPLI resource
     * <p />
     * If the resource is an include file, the compilation units of the sources including it are returned. Otherwise the units of
     * the source targets built from the resource are returned; if there are none, the referencing projects are searched for sources
     * including the resource. Generated Sysprint.java files are skipped.
     *
     * @param resource The given EPLI resource
     * @return compilation units corresponding to the resource or <code>null</code> if there aren't any
     */
    public static ICompilationUnit[] getJavaElements(IResource resource, boolean includeAllJavaFiles) {
        if (resource == null) {
            return null;
        }

        IProject project = resource.getProject();
        if (project == null) {
            return null;
        }

        EPLIProjectInfo gpi = EPLICore.getProjectInfo(project);
        if (gpi == null) {
            return null;
        }

        IResource[] sources;
        // Include files come first: if any source includes this resource, the answer is built from
        // those sources, and the resource's own source targets are not consulted.
        sources = gpi.getIncludefileSources(resource);
        if (sources != null && sources.length > 0) {
            return getJavaElements(resource, sources, includeAllJavaFiles);
        }

        sources = null;
        String[] dliSourceFiles = gpi.getSourceTargets(resource);
        if (dliSourceFiles != null) {
            sources = gpi.getResources(dliSourceFiles);
        }

        // Only when the project records no source targets at all are referencing projects
        // searched. An empty target list still skips this search and comes back as null below.
        if (sources == null) {
            // need to get sources from referencing projects
            IProject[] refProjects = project.getReferencingProjects();
            List<ICompilationUnit> sourceCollection = new ArrayList<ICompilationUnit>();
            // First check for the resource in all referencing projects
            for (int i = 0; i < refProjects.length; i++) {
                if (refProjects[i] == null) {
                    continue;
                }
                gpi = getProjectInfo(refProjects[i]);
                if (gpi == null) {
                    continue;
                }
                // Only include relationships are checked in referencing projects, not their source
                // targets. Results from every referencing project are combined in project order.
                sources = gpi.getIncludefileSources(resource);
                if (sources != null && sources.length > 0) {
                    ICompilationUnit[] refSources = getJavaElements(resource, sources, includeAllJavaFiles);
                    if (refSources != null) {
                        sourceCollection.addAll(Arrays.asList(refSources));
                    }
                }
            }

            if (sourceCollection != null && sourceCollection.size() > 0) {
                return sourceCollection.toArray(new ICompilationUnit[sourceCollection.size()]);
            }

            return null;
        }
        ArrayList<ICompilationUnit> answer = new ArrayList<ICompilationUnit>();

        for (int i = 0, len = sources.length; i < len; i++) {
            IJavaElement ijel = JavaCore.create(sources[i]);

            if ((ijel != null) && ijel.getElementType() == IJavaElement.COMPILATION_UNIT) {

                ICompilationUnit icu = (ICompilationUnit) ijel;

                // Suppress other compiler generated files (Sysprint.java)
                if (icu.getElementName().endsWith("Sysprint.java")) {
                    continue;
                }

                // Get rid of any old compilation units
                try {
                    // Drops any unsaved working-copy buffer contents so callers see the
                    // compilation unit as saved on disk. A failure is printed and the unit is
                    // still returned.
                    icu.restore();
                } catch (JavaModelException e) {
                    e.printStackTrace();
                }

                answer.add(icu);
            }
        }

        int size = answer.size();
        // Null, never an empty array, is returned when nothing matched. Callers rely on checking
        // for null.
        if (size == 0)
            return null;

        ICompilationUnit[] res = new ICompilationUnit[size];
        answer.toArray(res);
        return res;
    }

    /**
     * Recurses through getJavaElements for each source. Skipping a source equal to inResource
     * stops direct self-recursion, but a longer include cycle between two or more resources would
     * still recurse.
     */
    public static ICompilationUnit[] getJavaElements(IResource inResource, IResource[] sources, boolean includeAllJavaFiles) {
        if (sources == null) {
            return null;
        }

        int numSources = sources.length;
        int size = 0;
        Vector<ICompilationUnit[]> allCUs = new Vector<ICompilationUnit[]>();

        for (int i = 0; i < numSources; i++) {
            IResource tmp = sources[i];
            if (tmp == null) {
                continue;
            }
            if (tmp.equals(inResource)) { // prevent re-entrancy
                continue;
            }

            ICompilationUnit[] cus = getJavaElements(tmp, includeAllJavaFiles);
            if (cus != null) {
                // Counts the total first so the combined array can be sized exactly. For example
                // sets of 2 and 3 units give an array of 5 in source order.
                size += cus.length;
                allCUs.addElement(cus);
            }
        }

        if (size == 0) {
            return null;
        }

        ICompilationUnit[] rtnCUs = new ICompilationUnit[size];
        int numCUSets = allCUs.size();

        int pos = 0;
        for (int i = 0; i < numCUSets; i++) {
            ICompilationUnit[] cus = allCUs.elementAt(i);
            if (cus != null) {
                int len = cus.length;
                System.arraycopy(cus, 0, rtnCUs, pos, len);
                pos += len;
            }
        }

        return rtnCUs;
    }

    /**
     * Returns the main type for an EPLI program element.
     *
     * An IType is equivalent to main method type. Since we do not know which one
     * the user wishes to run, we use the following logic for finding an IType to
     * run:
     * <ol>
     * <li> If a main type name is given, match it against the compilation units
     * <li> Otherwise take a guess based upon the EPLI file name
     * <li> Finally match the source file name recorded in the SMAP files
     * </ol>
     *
     * @param resource The PL/I resource for which we seek the name of the main
     *                 element
     * @param mainType The name of the main class
     * @return org.eclipse.jdt.core.IType The main type
     */
    public static IType getMainTypeFromEPLIFile(IResource resource, String mainType) {
        try {
            ICompilationUnit[] cu = getJavaElements(resource, false);
            if (cu == null) {
                return null;
            }
            if (cu.length == 0) {
                return null;
            }
            // If only one, we know what to do
            if (cu.length == 1) {
                return getMainMethodType(cu[0]);
            }
            // If a name is given, then use it to modulate the resultant array
            IType main = null;
            int i;
            // A given mainType is compared case-insensitively with the file name before its first
            // dot, for example "Foo.java" against "foo". If nothing matches, the name-based guess
            // below is skipped and the lookup falls through to the SMAP check.
            if (mainType != null) {
                for (i = 0; i < cu.length; i++) {
                    String elemName = cu[i].getElementName();
                    // Assumes every element name contains a dot. Without one, substring throws and
                    // the outer catch returns null.
                    String prefix = elemName.substring(0, elemName.indexOf('.'));
                    if (prefix.equalsIgnoreCase(mainType)) {
                        IType clazz = getMainMethodType(cu[i]);
                        if (clazz != null) {
                            return clazz;
                        }
                    }
                }
            } else {
                // from here on, we will require some matching of name and file name
                String resName = resource.getName();
                for (i = 0; i < cu.length; i++) {
                    // check if type name matches resource name
                    String elemName = cu[i].getElementName();
                    // The resource name is cut at its first dot, so "pay.roll.pli" compares as
                    // "pay".
                    if (resName.indexOf('.') != -1) {
                        String prefix = elemName.substring(0, elemName.indexOf('.'));
                        String resPre = resName.substring(0, resName.indexOf('.'));
                        if (prefix.equalsIgnoreCase(resPre)) {
                            IType clazz = getMainMethodType(cu[i]);
                            if (clazz != null) {
                                return clazz;
                            }
                        }

                    } else {
                        String prefix = elemName.substring(0, elemName.indexOf('.'));
                        if (prefix.equalsIgnoreCase(resName)) {
                            IType clazz = getMainMethodType(cu[i]);
                            if (clazz != null) {
                                return clazz;
                            }
                        }
                    }
                }
            }
            // now we may require referring to the Smaps
            IProject project = resource.getProject();
            IPath path = new Path(getEPLIFolder(project, INTERMEDIATE_PATH));
            IWorkspace ws = project.getWorkspace();
            IResource intm = ws.getRoot().findMember(path);
            if (intm == null) {
                return null;
            }
            IPath intPath = URIUtil.toPath(intm.getLocationURI());
            if (intPath == null) {
                return null;
            }
            String intDir = intPath.toOSString();
            for (i = 0; i < cu.length; i++) {
                // check if the SMAP source file matches the resource name
                String elemName = cu[i].getElementName();
                String name = elemName.substring(0, elemName.indexOf('.'));
                IType clazz = getMainMethodType(cu[i]);
                if (clazz != null) {
                    EPLISmapReader reader = EPLISmapUtils.getSMAPReader(intDir + File.separatorChar + name + ".java.smap");
                    if (reader != null) {
                        String source = reader.getSourceFileName();
                        if (resource.getName().equals(source)) {
                            return clazz;
                        }
                    }
                }
            }
            return null;

        } catch (Exception ex) {
            return null;
        }
    }

    // Some IType wrapper methods
    public static IType getMainMethodType(IType[] inType) {
        if (inType == null) {
            return null;
        }

        // Returns the first type in array order that has a main method, checking each type's
        // nested types before moving on to the next sibling.
        for (IType element : inType) {
            IType candidate = getMainMethodType(element);
            if (candidate != null)
                return candidate;
        }
        return null;
    }

    public static IType getMainMethodType(IType type) {
        try {
            IMethod mainMethod;
            mainMethod = findMethod("main", //$NON-NLS-1$
                    new String[]{Signature.createArraySignature(Signature.createTypeSignature("String", false), 1)},
                    false, type);

            if (mainMethod != null) {
                int flags = mainMethod.getFlags();
                // Only a public static void main(String[]) counts. Parameter matching compares
                // simple type names, so String[] matches java.lang.String[].
                if (Flags.isStatic(flags) && Flags.isPublic(flags) && "V".equals(mainMethod.getReturnType())) //$NON-NLS-1$
                    return type;
            }
            IType[] types = type.getTypes();
            return getMainMethodType(types);
        } catch (JavaModelException jme) {
            // When the model cannot be read, the type itself is returned as the main type rather
            // than null.
            return type;
        }
    }

    public static IType getMainMethodType(ICompilationUnit inType) {
        try {
            return getMainMethodType(inType.getTypes());
        } catch (JavaModelException jme) {
            return null;
        }
    }

    public static boolean hasMainMethod(ICompilationUnit unit) {
        return getMainMethodType(unit) != null;
    }

    private static IMethod findMethod(String name, String[] paramTypes, boolean isConstructor, IType type) throws JavaModelException {
        return findMethod(name, paramTypes, isConstructor, type.getMethods());
    }

    private static IMethod findMethod(String name, String[] paramTypes, boolean isConstructor, IMethod[] methods)
            throws JavaModelException {
        // Scans from the last method to the first, so with duplicate signatures the last declared
        // one wins.
        int i = methods.length - 1;
        while (i >= 0) {
            if (isSameMethodSignature(name, paramTypes, isConstructor, methods[i])) {
                return methods[i];
            }
            i--;
        }
        return null;
    }

    private static boolean isSameMethodSignature(String name, String[] paramTypes, boolean isConstructor, IMethod curr)
            throws JavaModelException {
        // When isConstructor is true the name is ignored and only the parameter types are
        // compared.
        if (isConstructor || name.equals(curr.getElementName())) { // constructor or same name
            if (isConstructor == curr.isConstructor()) {
                String[] currParamTypes = curr.getParameterTypes();
                if (paramTypes.length == currParamTypes.length) {
                    for (int i = 0; i < paramTypes.length; i++) {
                        String t1 = Signature.getSimpleName(Signature.toString(paramTypes[i]));
                        String t2 = Signature.getSimpleName(Signature.toString(currParamTypes[i]));
                        if (!t1.equals(t2)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the given extension is that of Enterprise PL/I File
     *
     * @param extension for example ("pli", "pl1", inc, etc...)
     */
    public static boolean isEPLIFile(String extension) {
        // Case-insensitive, so "PLI" and "Inc" also match. A null extension, for example a file
        // with no dot, gives false.
        return extension != null && (extension.equalsIgnoreCase(EXT_PLI) || extension.equalsIgnoreCase(EXT_PL1)
                || extension.equalsIgnoreCase(EXT_INC));
    }

    /**
     * Returns true if the given resource is an EPLI file
     */
    public static boolean isEPLIFile(IResource resource) {
        if (resource == null) {
            return false;
        }
        IPath resourcePath = resource.getFullPath();
        String ext = resourcePath.getFileExtension();
        return isEPLIFile(ext);
    }

    /**
     * Prepare a synchronized build completion event for now you must listen on all builder starts
     */
    public static synchronized void _fireBuildCompletionEvent(Object sourceObj, IResource projectResource) {

        EPLIBuildCompleteEvent evt = new EPLIBuildCompleteEvent(sourceObj, projectResource);
        for (Iterator<EPLIBuildCompletionListener> iter = _listeners.iterator(); iter.hasNext(); ) {
            EPLIBuildCompletionListener listener = iter.next();
            listener.buildComplete(evt);
        }
    }

    private static int spacesAllowed = -1;

    /**
     * Caches its answer in spacesAllowed: -1 means not yet computed, 1 means spaces are allowed, 0
     * means not. Only the first call reads system properties; later changes to them are not seen.
     */
    public static boolean spacesAllowedInPath() {
        if (spacesAllowed < 0) {
            // A backslash separator means a Windows-style file system, where the answer is always
            // true and "pli.quote" is not consulted.
            if ("\\".equals(File.separator)) {
                spacesAllowed = 1;
            } else {
                try {
                    String sysOption = System.getProperty("pli.quote");
                    // An explicit "pli.quote" setting wins: a first character of 1, y, Y, t or T
                    // means true, anything else means false. For example "yes" gives true and "no"
                    // or "0" gives false.
                    if ((sysOption != null) && (sysOption.length() > 0)) {
                        switch (sysOption.charAt(0)) {
                            case '1':
                            case 'y':
                            case 'Y':
                            case 't':
                            case 'T':
                                spacesAllowed = 1;
                                return true;
                            default:
                                spacesAllowed = 0;
                        }
                    } else {
                        // With no setting, the answer starts as true and drops to false only if
                        // none of user.dir, java.home and java.class.path contains a space. For
                        // example a working directory of "C:/My Work" keeps it true.
                        spacesAllowed = 1;
                        String workdir = System.getProperty("user.dir");
                        if (workdir == null) {
                            workdir = "";
                        }
                        if (workdir.indexOf(' ') < 0) {
                            String javahome = System.getProperty("java.home");
                            if (javahome == null) {
                                javahome = "";
                            }
                            if (javahome.indexOf(' ') < 0) {
                                String clazzpath = System.getProperty("java.class.path");
                                if (clazzpath == null) {
                                    clazzpath = "";
                                }
                                if (clazzpath.indexOf(' ') < 0) {
                                    spacesAllowed = 0;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading properties, such as a security manager refusing
                    // access, leaves the answer false.
                    spacesAllowed = 0;
                }
            }
        }

        return (spacesAllowed == 1);
    }
}
