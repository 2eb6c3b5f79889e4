package com.welbenex.epli.launch;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.ui.EPLIErrorDialog;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Launch shortcut for EPLI applications
 */
public class EPLIApplicationShortcut implements ILaunchShortcut {
    /**
     * All dialog and message keys below share this prefix and are looked up through
     * EPLIPlugin.getResourceString, so renaming it means renaming every key in the resource
     * bundle.
     */
    private static final String PREFIX = "EPLIApplicationShortcut"; //$NON-NLS-1$

    private static final String LAUNCH_FAILED_TITLE = PREFIX + ".launch_failed.title"; //$NON-NLS-1$

    private static final String LAUNCH_FAILED_NO_MAIN_TYPE_FOUND = PREFIX + ".launch_failed.no_main_type_found"; //$NON-NLS-1$

    private static final String CHOOSE_EPLI_FILE_TITLE = PREFIX + ".choose_epli_file.title"; //$NON-NLS-1$

    private static final String CHOOSE_EPLI_FILE_TO_DEBUG = PREFIX + ".choose_epli_file_to_debug"; //$NON-NLS-1$

    private static final String CHOOSE_EPLI_FILE_TO_RUN = PREFIX + ".choose_epli_file_to_run"; //$NON-NLS-1$

    private static final String CHOOSE_LAUNCH_CFG_TITLE = PREFIX + ".choose_launch_config.title"; //$NON-NLS-1$

    private static final String CHOOSE_LAUNCH_CFG_TO_DEBUG = PREFIX + ".choose_launch_config_to_debug"; //$NON-NLS-1$

    private static final String CHOOSE_LAUNCH_CFG_TO_RUN = PREFIX + ".choose_launch_config_to_run"; //$NON-NLS-1$

    /**
     * Launch configuration attribute holding the OS-specific absolute path of the launched file;
     * findLaunchConfiguration matches existing configurations on this value together with the
     * project name.
     */
    public static final String ATTR_PLI_RESOURCE_NAME = "EPLI_MAIN_RESOURCE"; //$NON-NLS-1$

    /**
     * Determine if the given Java file contains a main() method.
     *
     * @param resource java file
     * @return true if file has a main method
     */
    private boolean hasMainType(IResource resource) {
        boolean res = false;

        // Only .java files are checked here; a resource with no extension gives null, which fails
        // the equals call instead of throwing.
        if ("java".equals(resource.getFileExtension())) { //$NON-NLS-1$

            IJavaElement javaElement = JavaCore.create(resource);

            if (javaElement instanceof ICompilationUnit) {
                ICompilationUnit cu = (ICompilationUnit) javaElement;
                res = EPLICore.hasMainMethod(cu);
            }
        }

        return res;
    }

    /**
     * Adds element to the list if the element has a main method.
     *
     * @param list      list of results
     * @param container container to search in
     */
    private void addEPLIFilesToList(final List<IResource> list, final IContainer container) {
        try {
            // A container that cannot be read throws CoreException, and the empty catch then drops
            // that whole subtree, so files found before the failure stay in the list and the rest
            // are silently skipped.
            IResource[] members = container.members();

            if (members != null) {
                for (IResource resource : members) {
                    // if it is a container then search within it
                    if (resource instanceof IContainer) {
                        // Recursion descends into every nested folder, so the depth of the folder
                        // tree bounds the stack depth.
                        addEPLIFilesToList(list, (IContainer) resource);
                    } else {
                        // EPLI files and Java files are tested differently: an EPLI file counts
                        // only when a main type can be derived from it, a Java file only when its
                        // compilation unit has a main method.
                        if (EPLICore.isEPLIFile(resource)) {
                            if (EPLICore.getMainTypeFromEPLIFile(resource, null) != null) {
                                list.add(resource);
                            }
                        } else if (hasMainType(resource)) {
                            list.add(resource);
                        }
                    }
                }
            }
        } catch (CoreException e) {
            // do nothing
        }
    }

    /**
     * Searches for main types.
     *
     * @param objects objects to search in (resources, containers, projects etc.)
     * @param mode    run mode
     */
    public void searchAndLaunch(Object[] objects, String mode) {
        if (objects != null) {
            int length = objects.length;
            List<IResource> list = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                Object object = objects[i];
                // The JavaProject case must come before the IProject case, otherwise a Java
                // project would fall through to the generic branches below; both restrict the
                // search to the folder configured under pli_src_path.
                if (object instanceof JavaProject) {
                    IJavaProject javaProject = (IJavaProject) object;
                    if (EPLICore.isEPLIProject(javaProject.getProject())) {
                        // get only EPLI files from the src folder
                        IContainer srcFolder = (IContainer) EPLICore.getFolderResource(javaProject.getProject(), EPLICore.getEPLIFolder(javaProject.getProject(), "pli_src_path"));
                        if (srcFolder != null) {
                            addEPLIFilesToList(list, srcFolder);
                        }
                    }
                } else if (object instanceof IProject) {
                    IProject project = (IProject) object;
                    if (EPLICore.isEPLIProject(project)) {
                        // get only EPLI files from the src folder
                        IContainer srcFolder = (IContainer) EPLICore.getFolderResource(project, EPLICore.getEPLIFolder(project, "pli_src_path"));
                        if (srcFolder != null) {
                            addEPLIFilesToList(list, srcFolder);
                        }
                    }
                } else if (object instanceof IContainer) {
                    if (EPLICore.isEPLIProject(((IContainer) object).getProject())) {
                        addEPLIFilesToList(list, (IContainer) object);
                    }
                } else if (object instanceof IResource) {
                    IResource resource = (IResource) object;
                    if (EPLICore.isEPLIProject(resource.getProject())) {
                        if (EPLICore.isEPLIFile(resource)) {
                            if (EPLICore.getMainTypeFromEPLIFile(resource, null) != null) {
                                list.add(resource);
                            }
                        } else if (hasMainType(resource)) {
                            list.add(resource);
                        }
                    }
                }
            }
            // An empty result shows an error and launches nothing; several results ask the user;
            // exactly one is launched without a prompt. Duplicates are possible when the selection
            // overlaps, for example a project and one of its folders.
            IResource epliFile = null;
            int size = list.size();
            if (size == 0) {
                MessageDialog.openError(getShell(), EPLIPlugin.getResourceString(LAUNCH_FAILED_TITLE),
                        EPLIPlugin.getResourceString(LAUNCH_FAILED_NO_MAIN_TYPE_FOUND));
            } else if (size > 1) {
                IResource[] main = new IResource[size];
                list.toArray(main);
                epliFile = chooseEPLIFile(main, mode);
            } else {
                epliFile = list.get(0);
            }

            if (epliFile != null) {
                launch(epliFile, mode);
            }
        }
    }

    /**
     * Prompts the user to select a EPLI file.
     *
     * @param mode run mode
     * @return the PLI file to use or null.
     */
    protected IResource chooseEPLIFile(IResource[] epliFiles, String mode) {
        ILabelProvider labelProvider = new LabelProvider() {
            public String getText(Object element) {
                String label = ""; //$NON-NLS-1$
                if (element != null) {
                    IPath p = ((IResource) element).getFullPath();
                    // Label shows the project name in brackets, then the path inside it, for
                    // example /Proj/src/a.pli becomes "[Proj] src/a.pli".
                    label = "[" + p.segment(0) + "] " + p.removeFirstSegments(1).toString(); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return label;
            }
        };

        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
        dialog.setElements(epliFiles);
        dialog.setTitle(EPLIPlugin.getResourceString(CHOOSE_EPLI_FILE_TITLE));
        if (mode.equals(ILaunchManager.DEBUG_MODE)) {
            dialog.setMessage(EPLIPlugin.getResourceString(CHOOSE_EPLI_FILE_TO_DEBUG) + ":"); //$NON-NLS-1$
        } else {
            dialog.setMessage(EPLIPlugin.getResourceString(CHOOSE_EPLI_FILE_TO_RUN) + ":"); //$NON-NLS-1$
        }
        // Single selection means getFirstResult is the only choice; cancelling returns null and
        // the caller then skips the launch.
        dialog.setMultipleSelection(false);
        int result = dialog.open();
        if (result == IDialogConstants.OK_ID) {
            return (IResource) dialog.getFirstResult();
        }

        return null;
    }

    /**
     * Launches the given PLI file with a default configuration.
     *
     * @param epliFile the PLI file to launch.
     */
    protected void launch(IResource epliFile, String mode) {
        try {
            ILaunchConfiguration config = findLaunchConfiguration(epliFile, mode);
            if (config != null) {
                // The third argument asks the launch to build the workspace before launching.
                config.launch(mode, null, true);
            }
        } catch (CoreException e) {
            EPLIErrorDialog.openError("Launch", EPLIPlugin.getResourceString(LAUNCH_FAILED_TITLE), e); //$NON-NLS-1$
        }
    }

    /**
     * Returns a configuration from the given collection of configurations that should
     * be launched, or <code>null</code> to cancel. Default implementation opens a
     * selection dialog that allows the user to choose one of the specified launch
     * configurations. Returns null if the user cancels. A configuration
     * that supports the specified mode is returned.
     * <p>
     * Subclasses may override this method
     * </p>
     *
     * @param configList     the list of configurations to choose from
     * @param mode           launch mode - run or debug
     * @return a configuration to use for launching the given resource,
     * or <code>null</code> to cancel.
     */
    protected ILaunchConfiguration chooseConfiguration(List<ILaunchConfiguration> configList, String mode) {
        IDebugModelPresentation labelProvider = DebugUITools.newDebugModelPresentation();
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
        dialog.setElements(configList.toArray());
        dialog.setTitle(EPLIPlugin.getResourceString(CHOOSE_LAUNCH_CFG_TITLE));
        if (mode.equals(ILaunchManager.DEBUG_MODE)) {
            dialog.setMessage(EPLIPlugin.getResourceString(CHOOSE_LAUNCH_CFG_TO_DEBUG));
        } else {
            dialog.setMessage(EPLIPlugin.getResourceString(CHOOSE_LAUNCH_CFG_TO_RUN));
        }
        dialog.setMultipleSelection(false);
        int result = dialog.open();
        // The presentation is disposed right after the dialog closes, because the label provider
        // is no longer needed once a result has been read.
        labelProvider.dispose();
        if (result == IDialogConstants.OK_ID) {
            return (ILaunchConfiguration) dialog.getFirstResult();
        }
        return null;
    }


    /**
     * Creates a default launch configuration for the given main PLI file.
     *
     * @param epliFile PLI file
     * @return new launch configuration
     */
    protected ILaunchConfiguration createConfiguration(IResource epliFile) {
        ILaunchConfiguration config = null;
        try {
            ILaunchConfigurationType configType = getEPLILaunchConfigType();
            // Passing null as the container stores the configuration locally in the workspace
            // metadata instead of in a project file.
            ILaunchConfigurationWorkingCopy wc = configType.newInstance(null,
                    getLaunchManager().generateLaunchConfigurationName(epliFile.getName()));
            wc.setAttribute(ATTR_PLI_RESOURCE_NAME, URIUtil.toPath(epliFile.getLocationURI()).toOSString());
            // This assumes a main type exists; callers only reach here for resources that passed
            // the main-type check, otherwise getFullyQualifiedName would throw
            // NullPointerException.
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME,
                    EPLICore.getMainTypeFromEPLIFile(epliFile, null).getFullyQualifiedName());
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, epliFile.getProject().getName());
            wc.setAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, "com.welbenex.epli.launch.eplisrclookupdirector"); //$NON-NLS-1$
            String workingDir = getDefaultWorkingDir(epliFile.getProject());
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, workingDir);
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, true);
            // set the default perspective
            DebugUITools.setLaunchPerspective(configType, ILaunchManager.DEBUG_MODE,
                    IDebugUIConstants.PERSPECTIVE_DEFAULT);
            DebugUITools.setLaunchPerspective(configType, ILaunchManager.RUN_MODE,
                    IDebugUIConstants.PERSPECTIVE_DEFAULT);
            // Only the saved copy is returned; if saving or any attribute lookup fails, the error
            // is logged and null comes back, which launch treats as nothing to do.
            config = wc.doSave();
        } catch (CoreException ce) {
            EPLIPlugin.log(ce);
        }
        return config;
    }

    private String getDefaultWorkingDir(IProject epliFileProject) {
        try {
            // Projects without the EPLI nature get no working directory, so the launcher falls
            // back to its default.
            if (epliFileProject == null || !epliFileProject.hasNature(EPLICore.NATURE_ID)) {
                return null;
            }

            IResource workingDirMember = epliFileProject.getWorkspace().getRoot().findMember(EPLICore.getWorkingDirFolder(epliFileProject));
            if (workingDirMember == null) {
                return null;
            }
            // Stored as a workspace-relative path, for example /Proj/work becomes Proj/work.
            String workingDir = workingDirMember.getFullPath().makeRelative().toString();
            if (workingDir == null) {
                return null;
            }
            return workingDir;
        } catch (CoreException e) {
            EPLIPlugin.log(e);
            return null;
        }
    }

    /**
     * Returns a config to launch for a given main resource, possibly with user
     * interaction if there are multiple configuration choices.
     * <p>
     * Subclasses may override this method.
     * </p>
     *
     * @param epliFile PLI file
     * @param mode       launch mode
     * @return PLI configuration to launch/debug
     */
    protected ILaunchConfiguration findLaunchConfiguration(IResource epliFile, String mode) {
        // Find existing configs associated with the PLI file,
        // or create a new one if there are no existing configs
        ILaunchConfigurationType configType = getEPLILaunchConfigType();
        // Starts empty so that a failure listing configurations falls through to creating a new
        // configuration instead of failing outright.
        List<ILaunchConfiguration> candidateConfigs = Collections.emptyList();
        try {
            ILaunchConfiguration[] configs = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(
                    configType);
            candidateConfigs = new ArrayList<>(configs.length);
            for (int i = 0; i < configs.length; i++) {
                ILaunchConfiguration config = configs[i];
                // A configuration matches only if both the file path and the project name are
                // equal; configurations missing either attribute default to "" and never match.
                if (config.getAttribute(ATTR_PLI_RESOURCE_NAME, "").equals(URIUtil.toPath(epliFile.getLocationURI()).toOSString()) //$NON-NLS-1$
                        && config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "").equals( //$NON-NLS-1$
                        epliFile.getProject().getName())) {
                    candidateConfigs.add(config);
                }
            }
        } catch (CoreException e) {
            EPLIPlugin.log(e);
        }

        // If there are no existing configs associated with the PLI file,
        // create one. If there is exactly one config associated with the
        // PLI file, return it. Otherwise, if there is more than one config
        // associated with the PLI file, prompt the user to choose one.
        int candidateCount = candidateConfigs.size();
        if (candidateCount < 1) {
            return createConfiguration(epliFile);
        }
        if (candidateCount == 1) {
            return candidateConfigs.get(0);
        }
        // Prompt the user to choose a config. A null result means the user
        // cancelled the dialog, in which case this method returns null,
        // since cancelling the dialog should also cancel launching
        // anything.
        ILaunchConfiguration config = chooseConfiguration(candidateConfigs, mode);
        if (config != null) {
            return config;
        }

        return null;
    }

    /**
     * Returns the local EPLI application launch configuration
     * type
     *
     * @return the local EPLI application launch configuration
     * type
     */
    protected ILaunchConfigurationType getEPLILaunchConfigType() {
        return getLaunchManager()
                .getLaunchConfigurationType("com.welbenex.epli.launch.localEPLIApplicationLauncher"); //$NON-NLS-1$
    }

    protected ILaunchManager getLaunchManager() {
        return DebugPlugin.getDefault().getLaunchManager();
    }

    /**
     * Returns the shell to use for opening dialogs
     *
     * @return the shell to use for opening dialogs
     */
    protected Shell getShell() {
        return EPLIPlugin.getActiveWorkbenchWindow().getShell();
    }


    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.ILaunchShortcut#launch(org.eclipse.ui.IEditorPart,
     * java.lang.String)
     */
    public void launch(IEditorPart editor, String mode) {
        // Editors whose input cannot adapt to a workspace resource are ignored without any
        // message.
        IResource epliFile = editor.getEditorInput().getAdapter(IResource.class);
        if (epliFile != null) {
            searchAndLaunch(new Object[]{epliFile}, mode);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.ILaunchShortcut#launch(org.eclipse.jface.viewers.ISelection,
     * java.lang.String)
     */
    public void launch(ISelection selection, String mode) {
        if (selection instanceof IStructuredSelection) {
            searchAndLaunch(((IStructuredSelection) selection).toArray(), mode);
        }
    }
}
