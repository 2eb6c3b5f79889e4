/*
 * Provides the launch dialog's main tab for EPLI programs, where the user picks a project and a
 * Java type that has a main method, plus three search and stop options. A hidden text field
 * carries the filesystem path of the EPLI file behind the chosen type under the
 * "EPLI_MAIN_RESOURCE" attribute. setDefaults seeds a new configuration from the workbench
 * selection or the active editor, and prefers an EPLI file over a plain Java element.
 * initializeFrom copies stored attributes into the widgets and performApply writes them back. The
 * search button runs the JDT main-method search and fills the project, type and EPLI path from the
 * type the user picks.
 */
package com.welbenex.epli.launch;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.ui.EPLIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.debug.ui.IJavaDebugUIConstants;
import org.eclipse.jdt.internal.debug.ui.IJavaDebugHelpContextIds;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.internal.debug.ui.launcher.DebugTypeSelectionDialog;
import org.eclipse.jdt.internal.debug.ui.launcher.LauncherMessages;
import org.eclipse.jdt.internal.debug.ui.launcher.MainMethodSearchEngine;
import org.eclipse.jdt.internal.debug.ui.launcher.SharedJavaMainTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class EPLIMainTab extends SharedJavaMainTab {
	/**
	 * Attribute keys for two of the checkboxes: performApply stores true when a box is checked and
	 * removes the key when it is not, and the update helpers read them back with a default of
	 * false.
	 */
	public static final String ATTR_INCLUDE_EXTERNAL_JARS = IJavaDebugUIConstants.PLUGIN_ID + ".INCLUDE_EXTERNAL_JARS"; //$NON-NLS-1$
	public static final String ATTR_CONSIDER_INHERITED_MAIN = IJavaDebugUIConstants.PLUGIN_ID + ".CONSIDER_INHERITED_MAIN"; //$NON-NLS-1$

	/**
	 * These keys are not attribute names; they are looked up through EPLIPlugin.getResourceString
	 * to get label and message text.
	 */
	private static final String PREFIX = "EPLIMainTab"; //$NON-NLS-1$
	private static final String MAIN_LAUNCH_PRG = PREFIX + ".main_launch_program"; //$NON-NLS-1$
	private static final String MAIN = PREFIX + ".main"; //$NON-NLS-1$
	private static final String EXT_JARS = PREFIX + ".external_jars"; //$NON-NLS-1$
	private static final String MAIN_NOT_SPECIFIED = PREFIX + ".main_type_not_specified"; //$NON-NLS-1$
	private static final String PRJ_NOT_EXIST = PREFIX + ".project_does_not_exist"; //$NON-NLS-1$
	private static final String STOP_IN_MAIN = PREFIX + ".stop_in_main"; //$NON-NLS-1$
	private static final String INC_INHERIT_MAINS = PREFIX + ".include_inherited_mains"; //$NON-NLS-1$

	private Button fSearchExternalJarsCheckButton;
	private Button fConsiderInheritedMainButton;
	private Button fStopInMainCheckButton;

	/**
	 * Never shown; it only holds the OS path of the EPLI file between setDefaults or a search and
	 * performApply, which stores it as "EPLI_MAIN_RESOURCE".
	 */
	private Text fMainTypeResource;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		// A single-column composite that fills both directions; the project editor, a spacer and
		// the main type editor are stacked in it.
		Composite comp = SWTFactory.createComposite(parent, parent.getFont(), 1, 1, GridData.FILL_BOTH);
		((GridLayout) comp.getLayout()).verticalSpacing = 0;
		createProjectEditor(comp);
		createVerticalSpacer(comp, 1);
		createMainTypeEditor(comp, EPLIPlugin.getResourceString(MAIN_LAUNCH_PRG));
		// The field is created on parent rather than on comp and hidden at once, so it takes no
		// part in the tab's visible layout.
		this.fMainTypeResource = SWTFactory.createSingleText(parent, 1);
		this.fMainTypeResource.setVisible(false);
		setControl(comp);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), IJavaDebugHelpContextIds.LAUNCH_CONFIGURATION_DIALOG_MAIN_TAB);
	}

	/**
	 * Adds the three option checkboxes below the main type editor; each reports changes to the
	 * default listener so the dialog can react to edits.
	 */
	protected void createMainTypeExtensions(Composite parent) {
		this.fSearchExternalJarsCheckButton = SWTFactory.createCheckButton(parent, EPLIPlugin.getResourceString(EXT_JARS), null, false, 2);
		this.fSearchExternalJarsCheckButton.addSelectionListener(getDefaultListener());
		this.fConsiderInheritedMainButton = SWTFactory.createCheckButton(parent, EPLIPlugin.getResourceString(INC_INHERIT_MAINS), null, false, 2);
		this.fConsiderInheritedMainButton.addSelectionListener(getDefaultListener());
		this.fStopInMainCheckButton = SWTFactory.createCheckButton(parent, EPLIPlugin.getResourceString(STOP_IN_MAIN), null, false, 1);
		this.fStopInMainCheckButton.addSelectionListener(getDefaultListener());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getImage()
	 */
	public Image getImage() {
		return JavaUI.getSharedImages().getImage("org.eclipse.jdt.ui.class_obj.gif");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		return EPLIPlugin.getResourceString(MAIN);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getId()
	 */
	public String getId() {
		return "com.welbenex.epli.launch.EPLIMainTab";
	}

	/**
	 * Looks only at the first selected element: a Java element ends the search with null, without
	 * checking the editor, while a resource that is not an EPLI file falls through to the active
	 * editor's input.
	 */
	protected IResource getSelectedEPLIProgramIfAny() {
		IWorkbenchPage page = EPLIPlugin.getActivePage();
		if (page != null) {
			ISelection selection = page.getSelection();
			if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
				IStructuredSelection ss = (IStructuredSelection) selection;
				Object obj = ss.getFirstElement();
				if ((obj instanceof IJavaElement))
					return null;
				if ((obj instanceof IResource)) {
					IResource res = (IResource) obj;
					if (EPLICore.isEPLIFile(res))
						return res;
				}
			}
			IEditorPart part = page.getActiveEditor();
			if (part != null) {
				IEditorInput input = part.getEditorInput();
				IResource res = input.getAdapter(IResource.class);
				if ((res != null) && (EPLICore.isEPLIFile(res))) {
					return res;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a selected Java element as is; a selected resource is mapped through JavaCore,
	 * falling back to its project when no Java element exists for it; otherwise the active
	 * editor's input is adapted, which may give null.
	 */
	protected IJavaElement getContext() {
		IWorkbenchPage page = EPLIPlugin.getActivePage();
		if (page != null) {
			ISelection selection = page.getSelection();
			if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
				IStructuredSelection ss = (IStructuredSelection) selection;
				Object obj = ss.getFirstElement();

				if ((obj instanceof IJavaElement))
					return (IJavaElement) obj;
				if ((obj instanceof IResource)) {
					IJavaElement jelem = JavaCore.create((IResource) obj);
					if (jelem == null) {
						IProject proj = ((IResource) obj).getProject();
						jelem = JavaCore.create(proj);
					}
					if (jelem != null)
						return jelem;
				}

			}

			IEditorPart part = page.getActiveEditor();
			if (part != null) {
				IEditorInput input = part.getEditorInput();

				return input.getAdapter(IJavaElement.class);
			}
		}
		return null;
	}

	protected void handleSearchButtonSelected() {
		// Clearing the field first means that if it is still empty afterwards, no type was chosen,
		// whether the dialog was cancelled or the search failed.
		String searchSourceText = this.fMainText.getText();
		this.fMainText.setText("");
		handleSearchButtonSelectedJava();
		// keep the previous main type when the search picked nothing
		String searchTargetText = this.fMainText.getText();
		if ((searchTargetText == null) || (searchTargetText.trim().length() == 0))
			this.fMainText.setText(searchSourceText);
	}

	protected void handleSearchButtonSelectedJava() {
		IJavaProject project = getJavaProject();
		IJavaElement[] elements = null;
		// With no project named, or one that no longer exists, the search covers every Java
		// project in the workspace.
		if ((project == null) || (!project.exists())) {
			IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
			if (model != null)
				try {
					elements = model.getJavaProjects();
				} catch (JavaModelException e) {
					JDIDebugUIPlugin.log(e);
				}
		} else {
			elements = new IJavaElement[] { project };
		}

		// If listing the workspace projects failed, an empty array gives an empty scope rather
		// than a null argument.
		if (elements == null) {
			elements = new IJavaElement[0];
		}

		// Source folders and application libraries are always searched; system libraries are added
		// only when the external-jars box is checked.
		int constraints = IJavaSearchScope.SOURCES | IJavaSearchScope.APPLICATION_LIBRARIES;
		if (this.fSearchExternalJarsCheckButton.getSelection()) {
			constraints |= IJavaSearchScope.SYSTEM_LIBRARIES;
		}
		IJavaSearchScope scope = SearchEngine.createJavaSearchScope(elements, constraints);

		MainMethodSearchEngine engine = new MainMethodSearchEngine();
		IType[] mainTypes = null;
		try {
			// The inherited-mains box decides whether types that only inherit a main method count.
			// If the search fails or is interrupted, the error is shown and the main field stays
			// empty, so the caller restores the old value.
			mainTypes = engine.searchMainMethods(getLaunchConfigurationDialog(), scope, this.fConsiderInheritedMainButton.getSelection());
		} catch (InvocationTargetException e) {
			setErrorMessage(e.getMessage());
			return;
		} catch (InterruptedException e) {
			setErrorMessage(e.getMessage());
			return;
		}

		DebugTypeSelectionDialog dialog = new DebugTypeSelectionDialog(getShell(), mainTypes, LauncherMessages.JavaMainTab_Choose_Main_Type_11);
		int resultCode = dialog.open();
		// A cancelled dialog leaves the fields as they were.
		if (resultCode == Window.CANCEL) {
			return;
		}

		// Only the first selected type is used.
		IType mainType = (IType) dialog.getResult()[0];
		if (mainType != null) {
			this.fMainText.setText(mainType.getFullyQualifiedName());
			this.fProjText.setText(mainType.getJavaProject().getElementName());
			// Maps the chosen type's resource to its EPLI file through the project info and turns
			// that file's location URI into an OS path for the hidden field.
			IPath p = URIUtil.toPath(EPLICore.getProjectInfo(getJavaProject().getProject()).getEPLIFileResource(mainType.getResource()).getLocationURI());
			this.fMainTypeResource.setText(p.toOSString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration config) {
		// The superclass fills the shared fields first; then the main type, each checkbox and the
		// hidden EPLI path are set from the configuration.
		super.initializeFrom(config);
		updateMainTypeFromConfig(config);
		updateStopInMainFromConfig(config);
		updateInheritedMainsFromConfig(config);
		updateExternalJars(config);
		try {
			// An empty default covers configurations that have no EPLI path stored.
			fMainTypeResource.setText(config.getAttribute("EPLI_MAIN_RESOURCE", ""));
		} catch (CoreException ce) {
			JDIDebugUIPlugin.log(ce);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#isValid(org.eclipse.debug.core.ILaunchConfiguration)
	 */

	public boolean isValid(ILaunchConfiguration config) {
		// Messages are cleared first so that earlier errors do not linger. A project name that
		// does not exist fails at once; a blank project with a filled main type fails only after
		// the main type check. When both are blank, the main-type message is shown.
		setErrorMessage(null);
		setMessage(null);

		boolean valid = true;
		String name = fProjText.getText().trim();
		if (name.length() > 0) {
			if (!ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists()) {
				setErrorMessage(EPLIPlugin.getResourceString(PRJ_NOT_EXIST));
				return false;
			}
		} else
			valid = false;
		name = fMainText.getText();
		if (name.trim().length() == 0) {
			setErrorMessage(EPLIPlugin.getResourceString(MAIN_NOT_SPECIFIED));
			return false;
		}
		if (!valid) {
			setErrorMessage(EPLIPlugin.getResourceString(PRJ_NOT_EXIST));
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		// Project and type names are trimmed before they are stored; the hidden path is stored
		// exactly as held.
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, this.fProjText.getText().trim());
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, this.fMainText.getText().trim());
		config.setAttribute("EPLI_MAIN_RESOURCE", this.fMainTypeResource.getText());
		mapResources(config);

		// An unchecked box removes the attribute by setting null, so readers fall back to their
		// default of false.
		if (this.fStopInMainCheckButton.getSelection())
			config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, true);
		else {
			config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, (String) null);
		}

		if (this.fSearchExternalJarsCheckButton.getSelection())
			config.setAttribute(ATTR_INCLUDE_EXTERNAL_JARS, true);
		else {
			config.setAttribute(ATTR_INCLUDE_EXTERNAL_JARS, (String) null);
		}

		if (this.fConsiderInheritedMainButton.getSelection())
			config.setAttribute(ATTR_CONSIDER_INHERITED_MAIN, true);
		else
			config.setAttribute(ATTR_CONSIDER_INHERITED_MAIN, (String) null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// If an EPLI file is selected or open, its compilation units are used, but only when there
		// is exactly one; two or more units, or none, leave javaElement null. In that case the
		// project name is set empty and the main type is initialized with a null element.
		IResource epliFile = getSelectedEPLIProgramIfAny();
		IJavaElement javaElement = null;
		if (epliFile == null) {
			javaElement = getContext();
		} else {
			ICompilationUnit[] cus = EPLICore.getJavaElements(epliFile, true);
			if (cus != null) {
				if (cus.length == 1) {
					javaElement = cus[0];
				}
			}
		}
		if (javaElement != null) {
			initializeJavaProject(javaElement, config);
		} else {
			config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		}
		initializeMainTypeAndName(javaElement, config);
		// The EPLI file's location becomes an OS path; with no EPLI file the attribute is set
		// empty, not left unset.
		if (epliFile != null)
			config.setAttribute("EPLI_MAIN_RESOURCE", URIUtil.toPath(epliFile.getLocationURI()).toOSString());
		else
			config.setAttribute("EPLI_MAIN_RESOURCE", "");
		// New configurations stop in main, even though the checkbox starts unchecked until
		// initializeFrom reads this value.
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, true);
	}
	
	/**
	 * Each update helper reads its flag with a default of false; on a CoreException it logs the
	 * error and leaves the box unchecked.
	 */
	private void updateExternalJars(ILaunchConfiguration config) {
		boolean exjars = false;
		try {
			exjars = config.getAttribute(ATTR_INCLUDE_EXTERNAL_JARS, false);
		} catch (CoreException e) {
			JDIDebugUIPlugin.log(e);
		}
		this.fSearchExternalJarsCheckButton.setSelection(exjars);
	}

	private void updateInheritedMainsFromConfig(ILaunchConfiguration config) {
		boolean considerInherit = false;
		try {
			considerInherit = config.getAttribute(ATTR_CONSIDER_INHERITED_MAIN, false);
		} catch (CoreException e) {
			JDIDebugUIPlugin.log(e);
		}
		this.fConsiderInheritedMainButton.setSelection(considerInherit);
	}

	private void updateStopInMainFromConfig(ILaunchConfiguration config) {
		boolean stop = false;
		try {
			stop = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, false);
		} catch (CoreException e) {
			JDIDebugUIPlugin.log(e);
		}
		this.fStopInMainCheckButton.setSelection(stop);
	}
}
