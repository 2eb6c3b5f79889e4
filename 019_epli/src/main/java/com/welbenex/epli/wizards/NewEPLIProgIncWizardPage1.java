/*
 * Drives a wizard page that creates either a PL/I program from a chosen template directory or an
 * include file in a workspace folder. The constructor scans template subdirectories under the
 * plugin directory, loads their locale-layered properties and sorts them by an order key. The
 * results go into parallel arrays indexed by template number, from which createControl builds the
 * folder, file name, template list and details widgets. init must receive the selection before
 * createControl so the folder field can be prefilled. The runnable from getRunnable writes the
 * file on disk from the selected template, refreshes its folder and copies the template's compile
 * and execution options onto the new file as persistent properties.
 */
package com.welbenex.epli.wizards;

import com.welbenex.epli.core.CompilerOptions;
import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.core.ExecutionOptions;
import com.welbenex.epli.ui.EPLIPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

public class NewEPLIProgIncWizardPage1 extends NewElementWizardPage {
	/**
	 * Keys looked up through EPLIPlugin.getResourceString, not display text; the include pair
	 * below replaces this title and description when isIncludefile is set.
	 */
	private static final String TITLE = "NewEPLIProgramWizardPage1.title";
	private static final String DESCRIPTION = "NewEPLIProgramWizardPage1.description";

	private static final String INCLUDE_TITLE = "NewEPLIProgramWizardPage1.include_title";
	private static final String INCLUDE_DESCRIPTION = "NewEPLIProgramWizardPage1.include_description";

	private static final String FOLDER_LABEL = "NewEPLIProgramWizardPage1.folder_label";
	private static final String FOLDER_BUTTON = "NewEPLIProgramWizardPage1.folder_button";
	private static final String FILE_LABEL = "NewEPLIProgramWizardPage1.file_label";
	private static final String DETAIL_TITLE = "NewEPLIProgramWizardPage1.detail_title";
	private static final String TYPE_TITLE = "NewEPLIProgramWizardPage1.type_title";
	private static final String CHOOSE_SRC_DIALOG_MSG = "NewEPLIProgramWizardPage1.choose_src_dialog_msg";
	private static final String CHOOSE_INCLUDE_DIALOG_MSG = "NewEPLIProgramWizardPage1.choose_include_dialog_msg";
	private static final String TEMPLATE_ERR_MSG = "NewEPLIProgramWizardPage1.template_err_message";
	private static final String FOLDER_ERR_MSG = "NewEPLIProgramWizardPage1.dest_folder_message";

	/**
	 * Each subdirectory of pluginDir/program_templates with at least one template properties file
	 * counts as a template, and its source.pli is the text copied into new programs.
	 */
	private static final String TEMPLATE_DIR = "program_templates";
	private static final String TEMPLATE_SRC = "source.pli";
	private static final String TEMPLATE_PROPERTIES = "template";
	/**
	 * Keys read from a template's properties, compared after lowercasing; order sorts templates
	 * ascending, with ties broken by directory name.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String ICON_PROPERTY = "icon";
	private static final String SHORT_DESC_PROPERTY = "description.short";
	private static final String LONG_DESC_PROPERTY = "description.long";
	private static final String ORDER_PROPERTY = "order";

	private String pluginDir;

	// Actual templates data
	private int numTemplates = 0;
	private String templatePath;
	/**
	 * Index into the sorted template arrays, set from the list selection and read by the runnable;
	 * reset to 0 when the controls are built.
	 */
	private int currentTemplate;

	/**
	 * Parallel arrays of length numTemplates, all indexed by the same position after sortByOrder,
	 * which is also the item's position in typeList.
	 */
	private File[] templateDirArray;
	private String[] templateName;
	private String[] templateIconPath;
	private String[] templateShortDesc;
	private String[] templateLongDesc;

	/**
	 * Platform line separator used by convertNewLines, falling back to a bare newline when it
	 * can't be read.
	 */
	private String lineSep;

	/**
	 * Per-template option names (lowercased) and values at matching positions; an entry stays null
	 * when the template defines no option with that prefix.
	 */
	private Vector<String>[] compileSettingsPropertyNames;
	private Vector<String>[] compileSettingsPropertyValues;

	private Vector<String>[] execSettingsPropertyNames;
	private Vector<String>[] execSettingsPropertyValues;

	/**
	 * Workspace file handle set by createResource after the file is written; null until the
	 * runnable has run.
	 */
	private IResource createdResource;

	/**
	 * Container used to prefill the folder field: the selected resource, or its parent when a file
	 * was selected, possibly replaced by the project's configured folder.
	 */
	private IResource curSelection;

	private Text folderField;
	private Text detailsText;
	private Text fileText;

	private List typeList;

	/**
	 * Switches between include-file mode (no template list, fixed content, .inc extension) and
	 * program mode.
	 */
	private boolean isIncludefile = false;

	public NewEPLIProgIncWizardPage1(IWorkspaceRoot root) {
		this(root, false);
	}

	/**
	 * Templates are scanned here, before any control exists, so createControl can fill the list
	 * straight from the arrays.
	 */
	public NewEPLIProgIncWizardPage1(IWorkspaceRoot root, boolean incl) {
		super("NewEPLIProgramWizardPage1");

		this.isIncludefile = incl;

		if (isIncludefile) {
			this.setTitle(EPLIPlugin.getResourceString(INCLUDE_TITLE));
			this.setDescription(EPLIPlugin.getResourceString(INCLUDE_DESCRIPTION));
		} else {
			this.setTitle(EPLIPlugin.getResourceString(TITLE));
			this.setDescription(EPLIPlugin.getResourceString(DESCRIPTION));
		}

		// Reading a system property can throw under a security manager; either that failure or a
		// missing value falls back to a newline.
		try {
			this.lineSep = System.getProperty("line.separator");
		} catch (Exception e) {
		}
		;
		if (this.lineSep == null)
			this.lineSep = "\n";

		this.pluginDir = EPLIPlugin.getPluginDir();
		this.initTemplateSettings();
	}

	/**
	 * Prefills the folder field from curSelection, preferring the project's configured folder when
	 * the selection lies outside it; any failure reading that setting leaves the field empty.
	 */
	private void initFolderField() {
		this.folderField.setText("");
		if (this.curSelection == null)
			return;
		IProject selectedProject = curSelection.getProject();
		if (selectedProject == null)
			return;
		IPath defaultPath = null;
		try {
			// The setting key depends on mode; a null result means the project has no such folder
			// configured.
			String epliCodePath = (isIncludefile ? EPLICore.getEPLIFolder(selectedProject, "include_path") : EPLICore.getEPLIFolder(selectedProject, "pli_src_path"));
			if (epliCodePath == null)
				return;
			defaultPath = new Path(epliCodePath);
		} catch (Exception e) {
			return;
		}

		IWorkspaceRoot curWorkspace = selectedProject.getWorkspace().getRoot();

		IPath curSelectionPath = this.curSelection.getFullPath();

		// With default /proj/src (2 segments), a selection /proj/doc matches only 1 segment, so
		// the field shows /proj/src; /proj/src/sub matches 2 and is kept as is.
		if (curSelectionPath.matchingFirstSegments(defaultPath) < defaultPath.segmentCount()) {
			this.folderField.setText(defaultPath.toString());
			try {
				// curSelection follows the default folder too; if the lookup throws, the previous
				// selection stays.
				this.curSelection = (IContainer) curWorkspace.findMember(defaultPath);
			} catch (Exception e) {
			}
		} else
			this.folderField.setText(curSelectionPath.toString());
	}

	/**
	 * Lays out a three-column grid: folder label, field and browse button; file label, field and a
	 * filler; a full-width spacer; then, in program mode only, the template list; and last the
	 * read-only details box.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		composite.setLayout(gridLayout);
		Label label = new Label(composite, SWT.NONE);
		label.setText(EPLIPlugin.getResourceString(FOLDER_LABEL));

		// Shared by both text fields: the page is complete only while folder and file name are
		// both non-empty; no other validation happens here.
		ModifyListener ml = new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (folderField.getText().isEmpty() || fileText.getText().isEmpty()) {
					setPageComplete(false);
				} else {
					setPageComplete(true);
				}

			}
		};

		this.folderField = new Text(composite, SWT.BORDER);
		GridData folderFieldLayout = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		this.folderField.setLayoutData(folderFieldLayout);
		// Filled before the modify listener is attached, so the initial text does not change page
		// completeness.
		this.initFolderField();

		Button button = new Button(composite, SWT.NONE);
		// Browse: preselects the container named in the folder field, opens the container dialog
		// and writes back the chosen container's full path; any exception leaves the field
		// unchanged.
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IContainer curCont = null;
				IWorkspaceRoot curSpace = EPLIPlugin.getWorkspace().getRoot();

				try {
					String folderBuff = NewEPLIProgIncWizardPage1.this.folderField.getText();
					if (folderBuff != null) {
						try {
							curCont = (IContainer) curSpace.findMember(new Path(folderBuff));
						} catch (Exception ie) {
						}
					}
					Object selectedContainer = null;

					selectedContainer = chooseSourceContainer(Display.getDefault().getActiveShell(),
							curCont);
					if (selectedContainer != null) {
						// The dialog result is a workspace path; resolving it again lets only
						// existing containers reach the field.
						IContainer selectedCont = (IContainer) curSpace.findMember((IPath) selectedContainer);
						if (selectedCont != null) {
							NewEPLIProgIncWizardPage1.this.folderField.setText(selectedCont.getFullPath().toString());
						}
					}
				} catch (Exception ee) {
				}
			}
		});
		button.setText(EPLIPlugin.getResourceString(FOLDER_BUTTON));
		{
			Label label2 = new Label(composite, SWT.NONE);
			GridData label2Layout = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
			label2.setLayoutData(label2Layout);
			label2.setText(EPLIPlugin.getResourceString(FILE_LABEL));
			this.fileText = new Text(composite, SWT.BORDER);
			GridData fileFieldLayout = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
			fileFieldLayout.widthHint = 141;
			this.fileText.setLayoutData(fileFieldLayout);
			this.fileText.addModifyListener(ml);
		}
		this.folderField.addModifyListener(ml);

		// Fillers: dumLabel takes the third cell of the file row and dum2 spans a whole row as
		// spacing, so the groups below start on a fresh row.
		Label dumLabel = new Label(composite, SWT.NONE);
		Label dum2 = new Label(composite, SWT.NONE);
		GridData dum2Layout = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		dum2.setLayoutData(dum2Layout);

		if (!isIncludefile) {
			Group group1 = new Group(composite, SWT.NONE);
			group1.setLayout(new GridLayout(1, false));
			GridData group1Layout = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
			group1.setLayoutData(group1Layout);
			group1.setText(EPLIPlugin.getResourceString(TYPE_TITLE));
			{
				this.typeList = new List(group1, SWT.BORDER | SWT.V_SCROLL);
				// List positions equal template indices because items are added in array order, so
				// one selection index picks both the long description and currentTemplate.
				this.typeList.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if (NewEPLIProgIncWizardPage1.this.typeList.getSelectionIndex() != -1) {
							NewEPLIProgIncWizardPage1.this.detailsText.setText(NewEPLIProgIncWizardPage1.this.templateLongDesc[NewEPLIProgIncWizardPage1.this.typeList
									.getSelectionIndex()]);
							NewEPLIProgIncWizardPage1.this.currentTemplate = NewEPLIProgIncWizardPage1.this.typeList
									.getSelectionIndex();
						}
					}
				});
				GridData typeListLayout = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
				typeListLayout.heightHint = 100;
				this.typeList.setLayoutData(typeListLayout);
				for (int i = 0; i < this.numTemplates; i++) {
					this.typeList.add(this.templateName[i] + " - " + this.templateShortDesc[i],
							this.typeList.getItemCount());
				}
				// Selecting the first item matches the first long description shown below and
				// currentTemplate reset to 0.
				this.typeList.setSelection(0);
			}
		}

		Group group2 = new Group(composite, SWT.NONE);
		group2.setLayout(new GridLayout(1, false));
		GridData group2Layout = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		group2Layout.heightHint = 100;
		group2.setLayoutData(group2Layout);
		group2.setText(EPLIPlugin.getResourceString(DETAIL_TITLE));
		this.detailsText = new Text(group2, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		this.detailsText.setEditable(false);
		GridData detailsTextLayout = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		this.detailsText.setLayoutData(detailsTextLayout);
		this.setControl(composite);

		// Include mode has no template list, so the details box just repeats the include
		// description.
		if (isIncludefile)
			this.detailsText.setText(EPLIPlugin.getResourceString(INCLUDE_DESCRIPTION));
		else if (this.templateLongDesc != null && this.templateLongDesc.length > 0)
			this.detailsText.setText(this.templateLongDesc[0]);
		this.currentTemplate = 0;

		this.fileText.setFocus();
		// Starts incomplete because the file name field is still empty at this point.
		setPageComplete(false);
	}

	/**
	 * Opens the modal container dialog rooted at currentFolder and returns its first result, or
	 * null when it was cancelled or returned nothing; the caller treats the result as an IPath.
	 */
	private Object chooseSourceContainer(Shell active, IContainer currentFolder) {
		String choose_msg = null;

		if (isIncludefile)
			choose_msg = EPLIPlugin.getResourceString(CHOOSE_INCLUDE_DIALOG_MSG);
		else
			choose_msg = EPLIPlugin.getResourceString(CHOOSE_SRC_DIALOG_MSG);

		ContainerSelectionDialog dialog = new ContainerSelectionDialog(active, currentFolder, false, choose_msg);
		dialog.open();
		Object[] result = dialog.getResult();
		if (result == null || result.length == 0)
			return null;
		else
			try {
				return result[0];
			} catch (Exception e) {
				return null;
			}
	}

	public IResource getCreatedResource() {
		return this.createdResource;
	}

	/**
	 * Resolves the container for new files from the first selected element adapted to IResource,
	 * or failing that from the active editor's input. A selected file is replaced by its parent;
	 * an exception while doing so, including a null adapter result, clears the selection.
	 */
	public void init(IStructuredSelection selection) {
		if (selection != null && !selection.isEmpty()) {
			Object selElement = selection.getFirstElement();
			if (selElement instanceof IAdaptable) {
				IResource curResource = ((IAdaptable) selElement).getAdapter(IResource.class);
				if (curResource != null) {
					this.curSelection = curResource;
					try {
						if (!(this.curSelection instanceof IContainer)) {
							this.curSelection = this.curSelection.getParent();
						}
					} catch (Exception e) {
						this.curSelection = null;
					}
				}
			}
		}
		if (this.curSelection == null) {
			IWorkbenchPage activePage = EPLIPlugin.getActivePage();
			if (activePage != null) {
				IEditorPart activeEditor = activePage.getActiveEditor();
				if (activeEditor != null) {
					IEditorInput inputEditor = activeEditor.getEditorInput();
					if (inputEditor != null) {
						this.curSelection = inputEditor.getAdapter(IResource.class);
						try {
							if (!(this.curSelection instanceof IContainer)) {
								this.curSelection = this.curSelection.getParent();
							}
						} catch (Exception e) {
							this.curSelection = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Null when the plugin directory is unknown; otherwise pluginDir joined with
	 * program_templates.
	 */
	private String getTemplateLocation() {
		if (this.pluginDir == null)
			return null;
		else
			return this.pluginDir + File.separator + NewEPLIProgIncWizardPage1.TEMPLATE_DIR;
	}

	/**
	 * Layers up to three properties files into one Properties object, from generic to specific, so
	 * later files override earlier keys: for language de and region CH it reads
	 * template.properties, then template_de.properties, then template_de_CH.properties. Returns
	 * null when none exists, which is how a directory is rejected as a template.
	 */
	private Properties getTemplateProperties(File dir) {
		String lang = System.getProperty("user.language");
		String region = System.getProperty("user.region");

		Properties properties = null;

		File propsFile = new File(dir, TEMPLATE_PROPERTIES + ".properties");
		if (propsFile.exists()) {
			properties = loadTemplateProperties(properties, propsFile);
		}

		propsFile = new File(dir, TEMPLATE_PROPERTIES + "_" + lang + ".properties");
		if (propsFile.exists()) {
			properties = loadTemplateProperties(properties, propsFile);
		}

		propsFile = new File(dir, TEMPLATE_PROPERTIES + "_" + lang + "_" + region + ".properties");
		if (propsFile.exists()) {
			properties = loadTemplateProperties(properties, propsFile);
		}

		return properties;
	}

	/**
	 * Loads propertiesFile into source, creating a new Properties only once the file has opened;
	 * load failures are logged and the previous object, possibly null, is returned, and the stream
	 * is closed in every case.
	 */
	private Properties loadTemplateProperties(Properties source, File propertiesFile) {
		Properties properties = source;
		FileInputStream f = null;

		try {
			f = new FileInputStream(propertiesFile);
			if (properties == null) {
				properties = new Properties();
			}
			properties.load(f);
		} catch (Exception e) {
			EPLIPlugin.log(e);
		} finally {
			try {
				if (f != null) {
					f.close();
				}
			} catch (IOException ee) {
			}
		}

		return properties;
	}

	/**
	 * Replaces '\n' with lineSep, resuming the search after the inserted separator so it is not
	 * matched again: with lineSep \r\n, a\nb becomes a\r\nb and the next search starts past it. A
	 * trailing '\n' is replaced and ends the loop.
	 */
	private String convertNewLines(String strToConv) {
		if (strToConv == null)
			return null;
		int curPos = 0;
		while (true) {
			curPos = strToConv.indexOf('\n', curPos);
			if (curPos < 0)
				return strToConv;
			if (curPos + 1 == strToConv.length()) {
				strToConv = strToConv.substring(0, curPos) + this.lineSep;
				return strToConv;
			} else {
				strToConv = strToConv.substring(0, curPos) + this.lineSep
						+ strToConv.substring(curPos + 1);
				curPos += this.lineSep.length();
			}
		}
	}

	/**
	 * Replaces the marker // in template option values with File.separator so templates can write
	 * platform-neutral paths: on Windows, lib//x becomes lib\x.
	 */
	private String convertFileSeparators(String strToConv) {
		if (strToConv == null)
			return null;
		int curPos = 0;

		while (true) {
			curPos = strToConv.indexOf("//", curPos);
			if (curPos < 0)
				return strToConv;

			if (curPos + 2 == strToConv.length()) {
				strToConv = strToConv.substring(0, curPos) + File.separator;
				return strToConv;
			} else {
				strToConv = strToConv.substring(0, curPos) + File.separator
						+ strToConv.substring(curPos + 2);
				curPos += 2;
			}
		}
	}

	/**
	 * Same scheme for ::, replaced by File.pathSeparator: a::b becomes a;b on Windows and a:b
	 * elsewhere. Option values pass through convertFileSeparators first, then this.
	 */
	private String convertPathSeparators(String strToConv) {
		if (strToConv == null)
			return null;
		int curPos = 0;

		while (true) {
			curPos = strToConv.indexOf("::", curPos);
			if (curPos < 0)
				return strToConv;
			if (curPos + 2 == strToConv.length()) {
				strToConv = strToConv.substring(0, curPos) + File.pathSeparator;
				return strToConv;
			} else {
				strToConv = strToConv.substring(0, curPos) + File.pathSeparator
						+ strToConv.substring(curPos + 2);
				curPos += 2;
			}
		}
	}

	/**
	 * Bubble sort over the first size entries, ascending by order, with equal orders sorted by
	 * directory name; every swap moves order, fileList and propsList together so the three stay
	 * aligned. Example: orders 2,0,0 for dirs c,b,a end as a,b,c with orders 0,0,2.
	 */
	private static final void sortByOrder(int size, int[] order, File[] fileList,
		Properties[] propsList) {
		if (order == null) {
			return;
		}
			
		int x;
		int y;
		int currOrder;
		int nextOrder;
		
		File currFile = null;
		File nextFile = null;

		Properties currProps = null;
		Properties nextProps = null;
		
		// After each outer pass the largest remaining entry sits at index x, so the inner loop can
		// stop short of it.
		for (x = (size - 1); x >= 0; x--) {
			for (y = 0; y < x; y++) {
				currOrder = order[y];
				nextOrder = order[y+1];
				if (currOrder > nextOrder) {
					// Swap files
					order[y] = nextOrder;
					order[y+1] = currOrder;
					currFile = fileList[y];
					fileList[y] = fileList[y+1];
					fileList[y+1] = currFile;
					currProps = propsList[y];
					propsList[y] = propsList[y+1];
					propsList[y+1] = currProps;
				} else
					if (currOrder == nextOrder) {
						currFile = fileList[y];
						nextFile = fileList[y+1];
						if (currFile != null && nextFile != null) {
							String currFileName = currFile.getName();
							String nextFileName = nextFile.getName();
							if ((currFileName != null) && (nextFileName != null)) {
								if (currFileName.compareTo(nextFileName) > 0) {
									// Swap files
									order[y] = nextOrder;
									order[y+1] = currOrder;
									fileList[y] = nextFile;
									fileList[y+1] = currFile;
									currProps = propsList[y];
									propsList[y] = propsList[y+1];
									propsList[y+1] = currProps;
								}
							}
						}
					}
			}
		}		
	}
	
	/**
	 * Builds all template arrays. A first pass keeps subdirectories for which
	 * getTemplateProperties finds any file; a second pass reloads them and reads order, defaulting
	 * to 0 when absent or not an integer. After sorting, each key is lowercased and routed to
	 * name, icon, short or long description, or the compile or execution option lists by prefix.
	 */
	private void initTemplateSettings() {
		this.templatePath = this.getTemplateLocation();
		File mainDir = new File(this.templatePath);

		// With no template directory, or an empty one, numTemplates stays 0 and the arrays stay
		// null.
		if (!mainDir.isDirectory())
			return;
		String[] templateDirList = mainDir.list();
		if (templateDirList == null)
			return;
		int size = templateDirList.length;
		if (size == 0)
			return;
		Vector v = new Vector();
		this.numTemplates = 0;

		for (int i = 0; i < size; i++) {
			File currDir = new File(mainDir, templateDirList[i]);
			if (currDir.isDirectory())
				if (this.getTemplateProperties(currDir) == null)
					continue;
				else {
					v.addElement(currDir);
					this.numTemplates++;
				}
		}
		this.templateDirArray = new File[this.numTemplates];

		v.copyInto(this.templateDirArray);
		
		int props_order[] = new int[this.numTemplates];
		Properties currProps[] = new Properties[this.numTemplates];
		for (int i = 0; i < this.numTemplates; i++) {
			Properties buffProps = this.getTemplateProperties(this.templateDirArray[i]);
			// A directory whose files vanished since the first pass cuts the list off at i.
			if (buffProps == null) {
				this.numTemplates = i;
				break;
			}
			String orderString = buffProps.getProperty(NewEPLIProgIncWizardPage1.ORDER_PROPERTY);

			if (orderString == null) {
				props_order[i] = 0;
			} else {
				try {
					props_order[i] = Integer.parseInt(orderString);
				} catch (Exception e) {
					props_order[i] = 0;
				}
			}
			currProps[i] = buffProps;
		}
		NewEPLIProgIncWizardPage1.sortByOrder(this.numTemplates, props_order, this.templateDirArray, currProps);

		this.templateIconPath = new String[this.numTemplates];
		this.templateName = new String[this.numTemplates];
		this.templateShortDesc = new String[this.numTemplates];
		this.templateLongDesc = new String[this.numTemplates];
		// Empty default so the details box never receives null for a template without
		// description.long.
		Arrays.fill(this.templateLongDesc, "");

		this.compileSettingsPropertyNames = new Vector[this.numTemplates];
		this.compileSettingsPropertyValues = new Vector[this.numTemplates];
		this.execSettingsPropertyNames = new Vector[this.numTemplates];
		this.execSettingsPropertyValues = new Vector[this.numTemplates];

		for (int i = 0; i < this.numTemplates; i++) {
			Properties buffProps = currProps[i];
			if (buffProps != null) {
				for (Enumeration en = buffProps.propertyNames(); en.hasMoreElements();) {
					String currPropName = (String) en.nextElement();
					String currPropValue = buffProps.getProperty(currPropName);
					// Lowercased so keys match case-insensitively, e.g. Name or NAME both set
					// templateName; the lowercased key is also stored so the getProperty calls
					// below find it.
					currPropName = currPropName.toLowerCase();
					buffProps.setProperty(currPropName, currPropValue);
					if (NewEPLIProgIncWizardPage1.NAME_PROPERTY.equals(currPropName)) {
						String buff = buffProps.getProperty(currPropName);
						this.templateName[i] = buff;
					} else
						if (NewEPLIProgIncWizardPage1.ICON_PROPERTY.equals(currPropName)) {
							String buff = buffProps.getProperty(currPropName);
							this.templateIconPath[i] = buff;
						} else
							if (NewEPLIProgIncWizardPage1.SHORT_DESC_PROPERTY.equals(currPropName)) {
								String buff = buffProps.getProperty(currPropName);
								this.templateShortDesc[i] = buff;
							} else
								if (NewEPLIProgIncWizardPage1.LONG_DESC_PROPERTY.equals(currPropName)) {
									String buff = buffProps.getProperty(currPropName);
									this.templateLongDesc[i] = this.convertNewLines(buff);
								} else
									if (currPropName.startsWith(CompilerOptions.getDefault().getResourceOptionType())) {
										if (this.compileSettingsPropertyNames[i] == null) {
											this.compileSettingsPropertyNames[i] = new Vector();
											this.compileSettingsPropertyValues[i] = new Vector();
										}
										this.compileSettingsPropertyNames[i].addElement(currPropName);
										this.compileSettingsPropertyValues[i].addElement(buffProps
												.getProperty(currPropName));
									} else
										if (currPropName.startsWith(ExecutionOptions.getDefault()
												.getResourceOptionType())) {
											if (this.execSettingsPropertyNames[i] == null) {
												this.execSettingsPropertyNames[i] = new Vector();
												this.execSettingsPropertyValues[i] = new Vector();
											}
											this.execSettingsPropertyNames[i].addElement(currPropName);
											this.execSettingsPropertyValues[i].addElement(buffProps
													.getProperty(currPropName));
										}
				}
			}
		}
	}

	/**
	 * Builds the file for the template selected when run executes, not when this is called.
	 * CoreException from createResource is wrapped in InvocationTargetException as
	 * IRunnableWithProgress requires, and a null monitor is replaced so refreshLocal always gets
	 * one.
	 */
	public IRunnableWithProgress getRunnable() {
		return new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException,
				InterruptedException {
				try {
					if (monitor == null) {
						monitor = new NullProgressMonitor();
					}
					createResource(currentTemplate, monitor);
				} catch (CoreException ee) {
					throw new InvocationTargetException(ee);
				}
			}
		};
	}

	/**
	 * Writes destination from fileToCopy, replacing %file% with textToReplace line by line and
	 * ending lines with the platform separator; in include mode the template is not read and one
	 * comment line is written. Returns false only when destination is a directory, or exists while
	 * confirmNameOverwrite is false; with true, an existing file is overwritten.
	 */
	private boolean copyContents(File fileToCopy, File destination, String textToReplace,
		boolean confirmNameOverwrite) {
		if (destination.exists() && (destination.isDirectory() || !confirmNameOverwrite))
			return false;
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destination)));

			if (!isIncludefile) {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(fileToCopy)));
				String strLine;
				while ((strLine = in.readLine()) != null) {
					// Example: with textToReplace prog, the line x = '%file%'; becomes x =
					// 'prog';.
					strLine = strLine.replace("%file%", textToReplace);
					out.write(strLine);
					out.newLine();
				}
			} else {
				out.write("/*Sample PL/I include file*/");
				out.newLine();
			}
		} catch (Exception e) {
			// don't do anything
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				// don't do anything
			}
			;
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// don't do anything
			}
			;
		}
		return true;
	}

	/**
	 * Fails with a localized CoreException unless the template has a source.pli and the folder
	 * field names an existing workspace container; the source check applies in include mode too.
	 * It then derives the file name, writes the file through java.io, refreshes the folder and
	 * attaches the template options.
	 */
	private void createResource(int templateNum, IProgressMonitor monitor) throws CoreException {
		File currTemplate = this.templateDirArray[templateNum];
		File sourceFile = new File(currTemplate, NewEPLIProgIncWizardPage1.TEMPLATE_SRC);
		if (!sourceFile.exists() || sourceFile.isDirectory()) {
			Status st = new Status(IStatus.ERROR, EPLIPlugin.getDefault().getBundle().getSymbolicName(), 0, EPLIPlugin
					.getResourceString(NewEPLIProgIncWizardPage1.TEMPLATE_ERR_MSG), null);
			throw new CoreException(st);
		}

		IWorkspaceRoot curSpace = EPLIPlugin.getWorkspace().getRoot();
		String curFolderName = this.folderField.getText();
		// findMember returns null for an unknown path, so an empty or mistyped folder ends in the
		// folder error.
		IContainer targetCont = (IContainer) curSpace.findMember(new Path(curFolderName));
		if (targetCont == null) {
			Status st = new Status(IStatus.ERROR, EPLIPlugin.getDefault().getBundle().getSymbolicName(), 0, EPLIPlugin
					.getResourceString(NewEPLIProgIncWizardPage1.FOLDER_ERR_MSG), null);
			throw new CoreException(st);
		}

		// Only the first space-separated word of the trimmed field is used as the name.
		String programName = fileText.getText().trim().split(" ")[0];

		// fileName is the part before the first dot and replaces %file%. Program mode keeps a pli
		// or pl1 extension in its typed case and replaces any other: prog.PL1 stays prog.PL1,
		// prog.txt becomes prog.pli; include mode always yields .inc, so x.h becomes x.inc.
		String fileName = programName;
		if (programName.indexOf('.') != -1) {
			String[] arrstr = programName.split("\\.");
			fileName = programName.split("\\.")[0];
			if (isIncludefile)
				programName = fileName + ".inc";
			else if (arrstr[1].equalsIgnoreCase("pli") || arrstr[1].equalsIgnoreCase(("pl1")))
				programName = fileName + "." + arrstr[1];
			else
				programName = fileName + ".pli";
		} else {
			if (isIncludefile)
				programName = fileName + ".inc";
			else
				programName = fileName + ".pli";
		}

		// The file is written directly on disk under the container's location, outside the
		// workspace API.
		File destDir = URIUtil.toPath(targetCont.getLocationURI()).toFile();
		File destFile = new File(destDir, programName);
		boolean isSuccess = this.copyContents(sourceFile, destFile, fileName, true);
		if (!isSuccess) {
			Status st = new Status(IStatus.ERROR, EPLIPlugin.getDefault().getBundle().getSymbolicName(), 0, EPLIPlugin
					.getResourceString(NewEPLIProgIncWizardPage1.TEMPLATE_ERR_MSG), null);
			throw new CoreException(st);
		}
		IContainer destination = targetCont;
		// Without this refresh the workspace would not know the new file, and setCompileProperty
		// and setExecProperty would skip it because they act only on existing resources.
		destination.refreshLocal(IResource.DEPTH_ONE, monitor);
		this.createdResource = targetCont.getFile(new Path(programName));
		// Include files carry no template options.
		if (isIncludefile)
			return;
		Vector curNames = this.compileSettingsPropertyNames[templateNum];
		if (curNames != null) {
			int curSize = curNames.size();
			Vector curValues = this.compileSettingsPropertyValues[templateNum];
			boolean isSet = false;

			for (int i = 0; i < curSize; i++) {
				try {
					String currName = (String) curNames.elementAt(i);
					// Only names with a dot that is not the last character are applied: x.level
					// qualifies while x or x. does not; each is stored under the plugin id with
					// its full lowercased name.
					int dotIndex = currName.indexOf('.');
					if ((dotIndex >= 0) && (dotIndex + 1 != currName.length())) {
						String currValue = (String) curValues.elementAt(i);
						this.setCompileProperty(currName, currValue);
						isSet = true;
					}
				} catch (Exception eee) {
				}
			}
			// When at least one option was applied, the file gets the prefix's use_global property
			// set to false; a failure to set it is ignored.
			if (isSet) {
				String qualName = CompilerOptions.getDefault().getResourceOptionType() + "."
						+ "use_global";
				try {
					this.createdResource.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), qualName),
							"false");
				} catch (CoreException eee1) {
				}
			}
		}

		// Same steps for execution options, with their own prefix and use_global flag.
		curNames = this.execSettingsPropertyNames[templateNum];
		if (curNames != null) {
			int curSize = curNames.size();
			Vector curValues = this.execSettingsPropertyValues[templateNum];
			boolean isSet = false;

			for (int i = 0; i < curSize; i++) {
				try {
					String currName = (String) curNames.elementAt(i);
					int dotIndex = currName.indexOf('.');
					if ((dotIndex >= 0) && (dotIndex + 1 != currName.length())) {
						String currValue = (String) curValues.elementAt(i);
						this.setExecProperty(currName, currValue);
						isSet = true;
					}
				} catch (Exception eee) {
				}
			}
			if (isSet) {
				String qualName = ExecutionOptions.getDefault().getResourceOptionType() + "."
						+ "use_global";
				try {
					this.createdResource.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), qualName),
							"false");
				} catch (CoreException eee1) {
				}
			}
		}
	}

	/**
	 * Converts // and :: markers to platform separators, then stores the value as a persistent
	 * property keyed by the plugin id and name; a CoreException leaves the property unset.
	 */
	private void setCompileProperty(String name, String valNotConv) {
		try {
			if (this.createdResource != null && this.createdResource.exists()) {
				String val = this.convertPathSeparators(this.convertFileSeparators(valNotConv));
				this.createdResource.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), name), val);
			}
		} catch (CoreException eee1) {
		}
	}

	/**
	 * Same conversion and storage as setCompileProperty, used for execution options.
	 */
	private void setExecProperty(String name, String valNotConv) {
		try {
			if (this.createdResource != null && this.createdResource.exists()) {
				String val = this.convertPathSeparators(this.convertFileSeparators(valNotConv));
				this.createdResource.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), name), val);
			}
		} catch (CoreException eee1) {
		}
	}
}
