/*
 * Creates a new COBOL project with two pages: a project creation page that gathers source folders,
 * dependencies and the build output folder, and a Java capability page for the Java side. The Java
 * page is refilled from the first page each time it is shown, or filled once at finish if it never
 * was. Finishing runs the first page's runnable and then the Java page's, and updates the
 * perspective from the stored configuration element. It then adds the COBOL nature if it is absent
 * and reveals the project, all inside one workspace operation.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.util.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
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
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * This wizard handles the creation of a new cobol project.
 */
@SuppressWarnings("deprecation") // org.eclipse.jdt.internal.ui.preferences.NewJavaProjectPreferencePage
public class CreateProjectWizard extends NewElementWizard implements IExecutableExtension {

	private static final String PGM = "CreateProjectWizard";  //$NON-NLS-1$
	private static final String PREFIX = "CreateProjectWizard"; //$NON-NLS-1$
	private static final String TITLE = ".title"; //$NON-NLS-1$
	private static final String DESCRIPTION = ".description"; //$NON-NLS-1$
	private static final String MESSAGE = ".message"; //$NON-NLS-1$

	private static final String WIZARD_TITLE = PREFIX + TITLE;

	/**
	 * Joined with TITLE or MESSAGE in performFinish to give CreateProjectWizard.op_error.title and
	 * CreateProjectWizard.op_error.message.
	 */
	private static final String PREFIX_OP_ERROR = PREFIX + ".op_error"; //$NON-NLS-1$

	/**
	 * Resource keys are PREFIX plus a suffix, so WZ_TITLE is CreateProjectWizard.MainPage.title.
	 */
	private static final String WZ_TITLE =              PREFIX + ".MainPage"  + TITLE; //$NON-NLS-1$
	private static final String WZ_DESC =               PREFIX + ".MainPage"  + DESCRIPTION; //$NON-NLS-1$
	private static final String INITIALIZING_PROJECT_SETTINGS =      PREFIX + ".initializing_project_settings"; //$NON-NLS-1$

	private WizardNewProjectCreationPage fMainPage;
	/**
	 * Set to the same object as fMainPage in addPages; both names refer to one page.
	 */
	private WizardNewProjectCreationPage fCobolPage;
	private JavaCapabilityConfigurationPage fJavaPage;

	/**
	 * Received from the extension registry and passed to updatePerspective on finish.
	 */
	private IConfigurationElement fConfigElement;

	/**
	 * Records whether setupJavaPage has run, so performFinish fills the Java page when the user
	 * never opened it.
	 */
	private boolean userWentToJavaPage = false;

	/**
	 * Creates a wizard for creating a new COBOL project resource in the workspace.
	 */
	public CreateProjectWizard() {
		super();
		setDefaultPageImageDescriptor(CobolPluginImages.DESC_NEWCBLPRJ_WIZ);
		setDialogSettings(CobolPlugin.getDefault().getDialogSettings());
		setWindowTitle(CobolPlugin.getResourceString(WIZARD_TITLE));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	@Override
	public void addPages() {
		super.addPages();
		fMainPage = new WizardNewProjectCreationPage("id"); //$NON-NLS-1$
		fMainPage.setTitle(CobolPlugin.getResourceString(WZ_TITLE));  //$NON-NLS-1$
		fMainPage.setDescription(CobolPlugin.getResourceString(WZ_DESC)); //$NON-NLS-1$
		addPage(fMainPage);

		fCobolPage = fMainPage;

		// add a page for Java setup
		fJavaPage = new JavaCapabilityConfigurationPage() {
			@Override
			public void setVisible(boolean visible) {
				if (visible) {
					setupJavaPage();
				}
				super.setVisible(visible);
			}
		};
		addPage(fJavaPage);
	}

	private void setupJavaPage() {
		final String WHERE = ".setupJavaPage(): ";  //$NON-NLS-1$
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + WHERE);
		}
		userWentToJavaPage = true;

		IJavaProject jproject = JavaCore.create(fMainPage.getProjectHandle());
		IClasspathEntry[] classpathEntries = null;
		IPath[] folderClasspathEntries = fCobolPage.getFolderClasspathEntries();
		IPath[] dependenciesPath = fCobolPage.getDependenciesPath();

		int cnt = 0;
		if (folderClasspathEntries != null) {
			cnt = folderClasspathEntries.length;
		}

		int deps = 0;
		if (dependenciesPath != null) {
			deps = dependenciesPath.length;
		}

		// Classpath is source entries first, then one variable entry per dependency under
		// ELASTIC_COBOL_CORE, then the default JRE entries. With 2 folders and 1 dependency, total
		// is 3: slots 0 and 1 get source entries, slot 2 the variable entry, and JRE entries
		// follow from index 3. With neither list, classpathEntries stays null.
		int total = cnt + deps;
		if (total > 0) {
			IClasspathEntry[] sourceFolderEntry = new IClasspathEntry[total];
			for (int i = 0; i < cnt; i++) {
				sourceFolderEntry[i] = JavaCore.newSourceEntry(folderClasspathEntries[i]);
			}
			for (int i = cnt; i < total; i++) {
				IPath ppath = dependenciesPath[i - cnt];
				sourceFolderEntry[i] =
						JavaCore.newVariableEntry(
								new Path("ELASTIC_COBOL_CORE/").append(ppath),   //$NON-NLS-1$
								null,
								null);
			}

			IClasspathEntry[] jreEntries = NewJavaProjectPreferencePage.getDefaultJRELibrary();
			classpathEntries = new IClasspathEntry[sourceFolderEntry.length + jreEntries.length];
			System.arraycopy(sourceFolderEntry, 0, classpathEntries, 0, sourceFolderEntry.length);
			System.arraycopy(jreEntries, 0, classpathEntries, sourceFolderEntry.length, jreEntries.length);
		}
		IPath outputLocation = fCobolPage.getBuildOutputFolderPath();
		fJavaPage.init(jproject, outputLocation, classpathEntries, false);
	}

	/**
	 * Add nature on the project.
	 * 
	 * @param project
	 *            Project.
	 * @param nature
	 *            Nature.
	 * @param monitor
	 *            Progress Monitor
	 * @throws CoreException
	 *             Exception.
	 */
	private void addNatureToProject(IProject project, String nature, IProgressMonitor monitor) throws CoreException {
		// The new nature is placed first, ahead of the existing ones: [a, b] becomes [nature, a,
		// b]. No duplicate check is made here, so the caller tests hasNature first.
		IProjectDescription description = project.getDescription();
		String[] prevNatures = description.getNatureIds();
		int len = 0;
		if (prevNatures != null)
			len = prevNatures.length;
		String[] newNatures = new String[len + 1];
		if (len > 0)
			System.arraycopy(prevNatures, 0, newNatures, 1, len);
		newNatures[0] = nature;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
	}

	private void finish() throws InvocationTargetException, InterruptedException {
		IRunnableWithProgress op = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(CobolPlugin.getResourceString(INITIALIZING_PROJECT_SETTINGS), IProgressMonitor.UNKNOWN);

				// getNewCobolProject is read only after the first page's runnable has run.
				fCobolPage.getRunnable().run(new SubProgressMonitor(monitor, -1));
				ICobolProject cproject = fCobolPage.getNewCobolProject();

				fJavaPage.getRunnable().run(new SubProgressMonitor(monitor, -1));

				BasicNewProjectResourceWizard.updatePerspective(fConfigElement);

				IProject project = cproject.getProject();
				// Failure to add the nature is only logged; the wizard still completes.
				try {
					if (!project.hasNature("com.welbenex.ecd.core.cobolnature")) { //$NON-NLS-1$
						addNatureToProject(project, "com.welbenex.ecd.core.cobolnature", null); //$NON-NLS-1$
					}
				} catch (CoreException e) {
					CobolPlugin.log(e);
				}

				monitor.done();
				selectAndReveal(project);
			}
		};

		// Wrapped so the whole run is one workspace modification; the container runs it on the UI
		// thread (fork false) and allows cancel.
		WorkspaceModifyDelegatingOperation operation = new WorkspaceModifyDelegatingOperation(op);
		getContainer().run(false, true, operation);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		if (!userWentToJavaPage) {
			setupJavaPage();
		}
		try {
			finish();
		} catch (InvocationTargetException e) {
			String title = CobolPlugin.getResourceString(PREFIX_OP_ERROR + TITLE);
			String message = CobolPlugin.getResourceString(PREFIX_OP_ERROR + MESSAGE);
			ExceptionHandler.handleException(e, getShell(), title, message);
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/**
	 * @see IExecutableExtension#setInitializationData(IConfigurationElement, String, Object)
	 */
	@Override
	public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) {
		fConfigElement = cfig;
	}

}
