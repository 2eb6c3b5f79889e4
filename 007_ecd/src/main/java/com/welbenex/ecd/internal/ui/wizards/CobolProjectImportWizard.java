/*
 * Imports existing projects through the standard Eclipse project import page, then carries each
 * imported COBOL project's compiler and execution option values over from a settings directory
 * chosen on a second page. On finish, the settings page is checked first, then the import page
 * creates the projects, and then copyProjectSettings walks the settings page's map of project name
 * to source directory. For each project it briefly swaps the imported properties index into the
 * workspace metadata and reads the option values. It then restores the original index and writes
 * those values back as persistent properties. Projects that received settings can then be rebuilt
 * one after another.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.ui.wizards.CobolProjectSettingsPage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage;

public class CobolProjectImportWizard extends Wizard implements IImportWizard {

	// import wizard section (i.e. where wizard specific settings go).
	private static final String EXTERNAL_PROJECT_SECTION = "ExternalProjectImportWizard"; //$NON-NLS-1$

	/**
	 * Set by init before addPages, which hands it to the import page as the starting selection.
	 */
	private IStructuredSelection currentSelection = null;
	
	private WizardProjectsImportPage mainPage;

	/**
	 * Optional starting directory for the import page; null when the no-argument constructor is
	 * used.
	 */
	private String initialPath = null;
	
	/**
	 * Supplies the map of project name to settings directory and the workspace check used in
	 * performFinish.
	 */
	CobolProjectSettingsPage settingsPage;

	/**
	 * Creates a wizard to import existing projects
	 */
	public CobolProjectImportWizard() {
		this(null);
	}

	/**
	 * Creates a wizard to import existing projects
	 * 
	 * @param pathName
	 *            an optional default directory.
	 */
	public CobolProjectImportWizard(String pathName) {
		this.initialPath = pathName;
		this.setNeedsProgressMonitor(true);
		// Settings live in a section of the IDE plugin's dialog settings, created on first use so
		// later runs reuse what the import page stored.
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings section = workbenchSettings.getSection(EXTERNAL_PROJECT_SECTION);
		if (section == null) {
			section = workbenchSettings.addNewSection(EXTERNAL_PROJECT_SECTION);
		}
		setDialogSettings(section);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	@Override
	public void addPages() {
		super.addPages();
		mainPage = new WizardProjectsImportPage("wizardExternalProjectsPage", this.initialPath, //$NON-NLS-1$
				this.currentSelection);
		addPage(mainPage);
		
		mainPage.getProjectRecords();
		
		// Added after the import page, so it is the wizard's second page.
		settingsPage = new CobolProjectSettingsPage("CobolProjectSettingsPage");
		addPage(settingsPage);

	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		setWindowTitle(DataTransferMessages.DataTransfer_importTitle);
		setDefaultPageImageDescriptor(IDEWorkbenchPlugin.getIDEImageDescriptor("wizban/importproj_wiz.png"));//$NON-NLS-1$
		// Eclipse calls init before addPages, so the selection is in place when the import page is
		// built.
		this.currentSelection = currentSelection;
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performCancel()
	 */
	@Override
	public boolean performCancel() {
		// Lets the import page stop its own work; cancelling is never refused.
		mainPage.performCancel();
		return true;
	}

	/**
	 * Must run after the import page has created the projects, since each project is looked up by
	 * name and handled only if it has the COBOL nature, exists and is open. An error on one
	 * project is shown in a dialog and the loop moves on to the next.
	 */
	void copyProjectSettings() {
		String optionTypeComp = CompilerOptions.getDefault().getResourceOptionType();
		String optionTypeExec = ExecutionOptions.getDefault().getResourceOptionType();
		String separator = "."; //$NON-NLS-1$
		String wkspMetaData = ".metadata"; //$NON-NLS-1$
		String plugins = ".plugins"; //$NON-NLS-1$
		String resources = "org.eclipse.core.resources"; //$NON-NLS-1$
		String indexes = "properties.index"; //$NON-NLS-1$
		String hold = "_hold"; //$NON-NLS-1$
		String dotIndexes = ".indexes"; //$NON-NLS-1$
		String f9 = "f9"; //$NON-NLS-1$
		String dotProjects = ".projects"; //$NON-NLS-1$
		String wkspLocation = URIUtil.toPath(ResourcesPlugin.getWorkspace().getRoot().getLocationURI()).toOSString();
		// Resolves to <workspace>/.metadata/.plugins/org.eclipse.core.resources/.projects/, under
		// which each project keeps its .indexes directory.
		String currentProject = wkspLocation + File.separatorChar + wkspMetaData + File.separatorChar + plugins + File.separatorChar + resources + File.separatorChar
				+ dotProjects + File.separatorChar;
		
		HashMap<String, String> compilerSettings = new HashMap<String, String>();
		HashMap<String, String> executionSettings = new HashMap<String, String>();
		// Reused across projects and cleared for each one. fileSettings keys are new String arrays
		// pairing property and value; arrays compare by identity, so every put adds its own entry.
		HashMap<String[], IResource> fileSettings = new HashMap<String[], IResource>();
		ArrayList<IProject> importedProjectsList = new ArrayList<IProject>();

		
		// Key is the project name; value is the directory holding that project's imported
		// properties.index and, optionally, f9/properties.index.
		Map<String, String> projectSettingsMap = settingsPage.getProjectSettingsMap();
		
		for (Map.Entry<String, String> mapEntry : projectSettingsMap.entrySet()) {
			String projectName = mapEntry.getKey();
			IProject importedProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			try {
				if (importedProject.hasNature("com.welbenex.ecd.core.cobolnature") && importedProject.exists() && importedProject.isOpen()) { //$NON-NLS-1$
					String modelPath = currentProject + projectName + File.separatorChar + dotIndexes;
					File indexFile = new File(modelPath + File.separatorChar + indexes);
					File indexFileHold = new File(modelPath + File.separatorChar + hold);
					File indexFileFromImport = new File(mapEntry.getValue() + File.separatorChar + indexes);
					File indexFileF9 = new File(modelPath + File.separatorChar + f9 + File.separatorChar + indexes);
					File indexFileF9Hold = new File(modelPath + File.separatorChar + f9 + File.separatorChar + hold);
					File indexFileF9FromImport = new File(mapEntry.getValue() + File.separatorChar + f9 + File.separatorChar + indexes);
					compilerSettings.clear();
					executionSettings.clear();
					fileSettings.clear();
					int wait = 0;
					// Polls every half second until the workspace index exists and, when the
					// import source has an f9 index, the local f9 index too. wait counts sleeps:
					// after the 11th (about 5.5 seconds) the user is asked; Yes resets the count
					// for another round, No sets wait to -1 and leaves the loop.
					while (!indexFile.exists() || (indexFileF9FromImport.exists() && !indexFileF9.exists())) {
						wait++;
						Thread.sleep(500); // 1/2 second delay
						if (wait <= 10) {
							continue;
						}
						if (!MessageDialog.openQuestion(null, "Copy Project Compiler/Runtime Settings", "The process is waiting on internal project files to be created.\n"
								+ "Click [Yes] to continue waiting or [No] to abandon the attempt to copy Compiler/Runtime Settings for project -" + projectName)) {
							wait = -1; // no.. quit trying
							break;
						}
						wait = 0; // yes.. keep trying
					}
					// Only the No answer sets wait to -1.
					if (wait < 0) {
						continue; // responded no.. skip this project
					}

					// Only the imported index can be missing here, because the loop ends with wait
					// of 0 or more only once the local index exists.
					if (!indexFile.exists() || !indexFileFromImport.exists()) {
						String message = "Missing settings file for imported project:" + projectName;
						MessageDialog.openInformation(null, "Copy Project Settings:", message);
						continue;
					}

					// Syncs the project with the disk so the members() calls below see the files
					// actually present.
					importedProject.refreshLocal(IResource.DEPTH_INFINITE, null);
					boolean hasF9Files = false;
					IFolder sourceFolder = null;

					// Per-file settings are handled only when both the local and imported f9
					// indexes exist; they are then read from files directly inside cobol_source.
					if (indexFileF9.exists() && indexFileF9FromImport.exists()) {
						hasF9Files = true;
						sourceFolder = importedProject.getFolder("cobol_source"); //$NON-NLS-1$
					}
					try {
						// The workspace's own index is moved aside to _hold before the imported
						// one is copied in; if the f9 move fails, the first move is undone so both
						// files are left as they were.
						if (!indexFile.renameTo(indexFileHold)) {
							MessageDialog.openInformation(null, "Copy Project Settings:", "Unable to move settings file for project:" + projectName);
							continue; // the rename failed.. best to skip this project
						}
						if (hasF9Files && !indexFileF9.renameTo(indexFileF9Hold)) {
							indexFileHold.renameTo(indexFile); // put the original file back
							MessageDialog.openInformation(null, "Copy Project Settings:", "Unable to move settings file for project:" + projectName);
							continue; // the rename failed.. best to skip this project
						}
					} catch (SecurityException e2) {
						ECErrorDialog.openError("Copy Project Settings:", projectName, e2);
						continue; // the rename failed.. best to skip this project
					}

					try { // attempt to copy the settings
						// Files.copy without options throws an IOException if the target exists,
						// which the rename above prevents.
						Files.copy(indexFileFromImport.toPath(), indexFile.toPath());

						if (hasF9Files) {
							Files.copy(indexFileF9FromImport.toPath(), indexFileF9.toPath());
						}

						for (String category : ExecutionOptions.getDefault().getCategories()) {

							for (String optionName : ExecutionOptions.getDefault().getOptions(category)) {
								// Execution properties are named type.category.option.value; for
								// type T, category C and option O this gives T.C.O.value. Only
								// options that have a stored value are kept.
								String property = optionTypeExec + separator + category + separator + optionName + separator + "value"; //$NON-NLS-1$

								String rawValue = ResourceOptions.getPersistentProperty(importedProject, property);
								if (rawValue != null) {
									executionSettings.put(property, rawValue);
								}
							}
						}
						for (String category : CompilerOptions.getDefault().getCategories()) {

							for (String optionName : CompilerOptions.getDefault().getOptions(category)) {
								String property = optionTypeComp + separator + category + separator + optionName + separator + "value"; //$NON-NLS-1$
								String rawValue = ResourceOptions.getPersistentProperty(importedProject, property);
								if (rawValue != null) {
									compilerSettings.put(property, rawValue);
								}
								// For each compiler option, every file directly in cobol_source is
								// checked for its own value; folders are skipped.
								if (hasF9Files) {
									String value = null;
									for (IResource ires : sourceFolder.members()) {
										if (ires instanceof IFile) {// skip directories
											value = ResourceOptions.getPersistentProperty(ires, property);
											if (value != null) {
												fileSettings.put(new String[] { property, value }, ires);
											}
										}
									}
								}
							}
						}
						// The free-form additional settings sit under type.additional, outside the
						// category scheme.
						String key = optionTypeComp + separator + "additional"; //$NON-NLS-1$

						String rawValue = ResourceOptions.getPersistentProperty(importedProject, key);
						if (rawValue != null) {
							compilerSettings.put(key, rawValue);
						}
						key = optionTypeExec + separator + "additional"; //$NON-NLS-1$
						rawValue = ResourceOptions.getPersistentProperty(importedProject, key);
						if (rawValue != null) {
							executionSettings.put(key, rawValue);
						}

						String value;
						// Per-file additional and use_global values are collected the same way,
						// from the same files.
						if (hasF9Files) {
							for (IResource ires : sourceFolder.members()) {
								if (ires instanceof IFile) {// skip directories
									key = optionTypeComp + separator + "additional"; //$NON-NLS-1$
									value = ResourceOptions.getPersistentProperty(ires, key);
									if (value != null) {
										fileSettings.put(new String[] { key, value }, ires);
									}
									key = optionTypeComp + separator + "use_global"; //$NON-NLS-1$
									value = ResourceOptions.getPersistentProperty(ires, key);
									if (value != null) {
										fileSettings.put(new String[] { key, value }, ires);
									}
								}
							}
						}
						// With the values read, the imported copies are removed and the held
						// originals renamed back before anything is written. The project then
						// keeps its own index, and the collected values are applied as persistent
						// properties.
						indexFile.delete(); // now that settings are copied delete new file
						if (hasF9Files) {
							indexFileF9.delete();
						} // now that settings are copied delete new F9 file

						try {
							// key only feeds the error dialog; when a CoreException stops the
							// writes, it holds the last property and value tried.
							key = ""; //$NON-NLS-1$
							indexFileHold.renameTo(indexFile); // put the old file back
							if (hasF9Files) {
								indexFileF9Hold.renameTo(indexFileF9);
							} // put the old F9 file back
							for (Map.Entry<String, String> entry : compilerSettings.entrySet()) {

								key = entry.getKey() + ":" + entry.getValue(); //$NON-NLS-1$
								ResourceOptions.setPersistentProperty(importedProject, entry.getKey(), entry.getValue());

							}
							for (Map.Entry<String[], IResource> entry : fileSettings.entrySet()) {
								key = entry.getKey() + ":" + entry.getValue(); //$NON-NLS-1$
								ResourceOptions.setPersistentProperty(entry.getValue(), entry.getKey()[0], entry.getKey()[1]);
							}
							for (Map.Entry<String, String> entry : executionSettings.entrySet()) {

								key = entry.getKey() + ":" + entry.getValue(); //$NON-NLS-1$
								ResourceOptions.setPersistentProperty(importedProject, entry.getKey(), entry.getValue());

							}
							// Only projects whose writes all went through are offered for rebuild.
							importedProjectsList.add(importedProject);
						} catch (SecurityException e1) {
							ECErrorDialog.openError("Copy Project Settings:", projectName, e1);
							continue; // skip further processing for this project
						} catch (CoreException e1) {
							ECErrorDialog.openError("Write Project Settings:" + projectName, key, e1);
							continue; // skip further processing for this project
						}

					} catch (IOException | CoreException e1) {
						// On a failed copy or read, the partial imported files are deleted and the
						// originals restored, then the project is refreshed so the workspace
						// matches the disk.
						ECErrorDialog.openError("Copy Project Settings", projectName, e1);
						indexFile.delete(); // don't keep the failed attempt
						if (hasF9Files) {
							indexFileF9.delete(); // don't keep the failed attempt
						}

						try {
							indexFileHold.renameTo(indexFile); // put the original file back
							if (hasF9Files) {
								indexFileF9Hold.renameTo(indexFileF9);
							} // put the original file back
						} catch (SecurityException e3) {
							ECErrorDialog.openError("Copy Project Settings:", projectName, e3);
						} // the rename failed
						importedProject.refreshLocal(IResource.DEPTH_INFINITE, null);
						continue; // abandon further effort for this project
					}

				}
			} catch (CoreException e3) {
				// A CoreException from hasNature or refreshLocal, or an interrupted sleep, ends
				// work on the current project only.
				ECErrorDialog.openError("Copy Project Settings", "Copy Settings", e3);
			} catch (InterruptedException e) {
				ECErrorDialog.openError("Copy Project Settings", "Copy Settings", e);
			}

		}

		// The rebuild question is asked once for all projects, and the builds then run one after
		// another.
		if (importedProjectsList.size() > 0) {
			if (MessageDialog.openQuestion(null, "Imported Project/s Build", "Rebuild project/s with imported compiler settings?")) {
				for (IProject proj : importedProjectsList) {
					this.doBuild(proj);
				}
			}
		}
	}
	
	/**
	 * Runs a full build in a modal progress dialog on the calling thread (fork false) and allows
	 * cancel. Display.getCurrent() is non-null only on the UI thread, so this must be called from
	 * there.
	 */
	private void doBuild(IProject proj) { 
		ProgressMonitorDialog dlg = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
		try {
			dlg.run(false, true, new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor) throws InvocationTargetException { 
					try { 
						proj.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
					} catch (CoreException e) { 
						// The failure is logged and wrapped so the dialog's run call rethrows it
						// to the error dialog below; a cancel arrives as InterruptedException and
						// is dropped.
						CobolPlugin.log(e); 
						throw new InvocationTargetException(e); 
					} 
					return;
				} 
			});
		} catch (InterruptedException e) { 
		} catch (InvocationTargetException e) { 
			ECErrorDialog.openError("Build Project:", proj.toString(), e); 
		} 
	}

	/*
	 * @see IWizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		
		// A failed workspace check keeps the wizard open before any project is created.
		if (!settingsPage.verifyWkSp2Proj()) {
			return false;
		}
		
		boolean retval = mainPage.createProjects();
		
		// Runs even when createProjects returns false, since projects that were not created fail
		// the existence check and are skipped. The wizard's result reflects project creation only.
		copyProjectSettings();
		
		return retval;
	}

}
