/*
 * Creates a new EPLI project through two wizard pages: a project page and the JDT Java capability
 * page. Before the Java page is shown, or at finish if it is not the current page, setupJavaPage
 * builds its classpath from the first page's source folders, its dependency paths and the default
 * JRE. On finish, the first page's runnable runs, then the Java page's, inside one workspace
 * operation. After that, the perspective is updated, the EPLI nature is added if missing and the
 * project is selected in the active window. init and setInitializationData must run before finish,
 * since finish reads the workbench and configuration element they store.
 */
package com.welbenex.epli.wizards;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.elements.IEPLIProject;
import com.welbenex.epli.ui.EPLIErrorDialog;
import com.welbenex.epli.ui.EPLIPlugin;
import com.welbenex.epli.ui.EPLIPluginImages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.preferences.NewJavaProjectPreferencePage;
import org.eclipse.jdt.ui.wizards.JavaCapabilityConfigurationPage;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewEPLIProjectWizard extends Wizard implements INewWizard {

	/**
	 * Resource keys looked up through getResourceString, not the displayed text.
	 */
	private static final String TITLE = "NewEPLIProjectWizard.title"; //$NON-NLS-1$
	private static final String DESCRIPTION = "NewEPLIProjectWizard.description"; //$NON-NLS-1$
	private static final String ERR_MESSAGE = "NewEPLIProjectWizard.errmessage"; //$NON-NLS-1$
	  private static final String INIT_MESSG= "NewEPLIProjectWizard.initializing_project_settings"; //$NON-NLS-1$
	  
	private NewEPLIProjectWizardPage1 fMainPage;
	/**
	 * Same object as fMainPage, set in addPages; the two names are used interchangeably.
	 */
	private NewEPLIProjectWizardPage1 fPLIPage;
	
	private JavaCapabilityConfigurationPage fJavaPage;

	private IConfigurationElement fConfigElement;

	/**
	 * Set by setupJavaPage; tells performFinish whether the Java page was ever initialized.
	 */
	private boolean userWentToJavaPage = false;

	IWorkbench _workbench;

	public NewEPLIProjectWizard() {
	    setNeedsProgressMonitor(true);
	    setDefaultPageImageDescriptor(EPLIPluginImages.NEWPLIPRJ_WIZ);
	    setDialogSettings(EPLIPlugin.getDefault().getDialogSettings());
	    setWindowTitle(EPLIPlugin.getResourceString(TITLE)); //$NON-NLS-1$	
	}
	
    /*
     * @see Wizard#addPages
     */
    public void addPages() {
        super.addPages();
		fMainPage = new NewEPLIProjectWizardPage1("id");
		fMainPage.setTitle(EPLIPlugin.getResourceString(TITLE));
		fMainPage.setDescription(EPLIPlugin.getResourceString(DESCRIPTION));
	    addPage(fMainPage);
	    fPLIPage = fMainPage;
	    // Rebuilds the classpath each time the page becomes visible, so changes made after going
	    // back to the first page are picked up.
	    fJavaPage= new JavaCapabilityConfigurationPage() {
			public void setVisible(boolean visible) {
				if (visible) 
					setupJavaPage();
				super.setVisible(visible);
			}
		}; 
		addPage(fJavaPage);
    }
		
	private void setupJavaPage() {
		userWentToJavaPage = true;
		IJavaProject newProject= JavaCore.create(fMainPage.getProjectHandle());
		IPath[] sourceFolderPaths= fPLIPage.getFolderClasspathEntries();

		IPath[] dependenciesPath = fPLIPage.getDependenciesPath();
		IPath dependencyPath = null;

		// Null arrays count as empty. Entries are laid out as source entries, then one variable
		// entry per dependency, then the default JRE entries. For example, 2 source folders and 1
		// dependency give source at indices 0 and 1, a variable entry at 2, and JRE entries from
		// 3.
		int sLength = sourceFolderPaths == null ? 0 : sourceFolderPaths.length;
		int dLength = dependenciesPath == null ? 0 : dependenciesPath.length;
		int length = sLength + dLength;

		IClasspathEntry[] entries = null;
		// With no source folders and no dependencies, entries stays null and the default JRE is
		// not added.
		if (length > 0) {
			entries = new IClasspathEntry[length];

			for (int i = 0; i < sLength; i++)
				entries[i] = JavaCore.newSourceEntry(sourceFolderPaths[i]);
			
			for (int i = sLength; i < length; i++) {
				dependencyPath = dependenciesPath[i - sLength];

				IPath p;
				// A dependency whose first segment is "elastic_cobol" goes under the
				// ELASTIC_COBOL_CORE variable and any other under ELASTIC_PLI_CORE. For example,
				// elastic_cobol/x.jar becomes ELASTIC_COBOL_CORE/elastic_cobol/x.jar.
				if (dependencyPath.segment(0).equals("elastic_cobol"))
					p = new Path("ELASTIC_COBOL_CORE/").append(dependencyPath);
				else
					p = new Path("ELASTIC_PLI_CORE/").append(dependencyPath);

				entries[i] = JavaCore.newVariableEntry(p, null, null);
			}
			// add default jre
			IClasspathEntry[] defaultJRELibrary = NewJavaProjectPreferencePage.getDefaultJRELibrary();
			IClasspathEntry[] newEntries = new IClasspathEntry[entries.length + defaultJRELibrary.length];
			System.arraycopy(entries, 0, newEntries, 0, entries.length);
			System.arraycopy(defaultJRELibrary, 0, newEntries, entries.length, defaultJRELibrary.length);
			entries = newEntries;
		}

		IPath buildOutputFolderPath = fPLIPage.getBuildOutputFolderPath();
		// false leaves an existing classpath in place rather than replacing it with these
		// defaults.
		fJavaPage.init(newProject, buildOutputFolderPath, entries, false);
	}

	/*
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		_workbench = workbench;
	}

	/*
	 * @see Wizard#performFinish
	 */
	public boolean performFinish() {
	    // Re-initializes the Java page unless the user is on it and it has already been set up, so
	    // finishing from the first page still gets a classpath that matches that page's current
	    // inputs.
	    if (!userWentToJavaPage || getContainer().getCurrentPage() != fJavaPage) 	// the Java page may be uninitialized or stale
	    	setupJavaPage();
	    
		try {
			// Returning false on failure or cancellation keeps the wizard open.
			finish();
		} catch (InvocationTargetException e) {
		return false;
		} catch (InterruptedException e) {
		return false;
		}
		return true;
    }

	/*
	 * Adds a new nature to the project
	 */
	private void addNatureToProject(IProject proj, String natureId, IProgressMonitor monitor) throws CoreException {
	    IProjectDescription description = proj.getDescription();
	    String[] prevNatures= description.getNatureIds();
	    // The new nature goes first and existing ones shift up by one, so [a, b] becomes [id, a,
	    // b]. The only caller checks hasNature first, so no duplicate is added.
	    int prevLength = prevNatures == null ? 0 : prevNatures.length;
	    String[] newNatures= new String[prevLength + 1];
	    if (prevLength > 0)
	    	System.arraycopy(prevNatures, 0, newNatures, 1, prevLength);
	    newNatures[0]= natureId;
	    description.setNatureIds(newNatures);
	    proj.setDescription(description, monitor);
	}	

	    private void finish() throws InvocationTargetException, InterruptedException {
		IRunnableWithProgress op= new IRunnableWithProgress() {
		    public void run(IProgressMonitor monitor) 
		    	throws InvocationTargetException, InterruptedException {
				monitor.beginTask(EPLIPlugin.getResourceString(INIT_MESSG), IProgressMonitor.UNKNOWN);
				// Order matters: the project page's runnable runs before the Java page's, and the
				// EPLI project is read between them.
				fPLIPage.getRunnable().run(new SubProgressMonitor(monitor, -1));
							
				IEPLIProject plp = fPLIPage.getNewEPLIProject();
				fJavaPage.getRunnable().run(new SubProgressMonitor(monitor, -1));
				
		        BasicNewProjectResourceWizard.updatePerspective(fConfigElement);
				IProject proj = plp.getProject();
               // A failure to add the nature is logged but does not fail the wizard.
               try { if (!proj.hasNature(EPLICore.NATURE_ID)) addNatureToProject(proj, EPLICore.NATURE_ID, null); } 
               catch (CoreException cex) { EPLIPlugin.log(cex); }

				monitor.done();
				// Uses the workbench saved by init.
				BasicNewResourceWizard.selectAndReveal(proj, _workbench.getActiveWorkbenchWindow());
			}
		};
		WorkspaceModifyDelegatingOperation op2 = new WorkspaceModifyDelegatingOperation(op);
		// fork=false runs the operation in the UI thread and cancelable=true lets the user cancel;
		// the delegating operation wraps all the workspace changes in a single workspace
		// operation.
		getContainer().run(false, true, op2);
	    }
	    
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) {
		fConfigElement = config;
	}
	    
	/**
	 * Runs a runnable the same way finish does, but shows an error dialog on failure; returns
	 * false on failure or cancellation.
	 */
	public boolean finishPage(IRunnableWithProgress runnable) {
		WorkspaceModifyDelegatingOperation op = new WorkspaceModifyDelegatingOperation(
				runnable);
		try {
			getContainer().run(false, true, op);
		} catch (InvocationTargetException e) {
			EPLIErrorDialog.openError(EPLIPlugin.getResourceString(TITLE),
					EPLIPlugin.getResourceString(ERR_MESSAGE), e);
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

}
