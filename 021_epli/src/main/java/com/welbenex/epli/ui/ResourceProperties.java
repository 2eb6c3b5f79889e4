/*
 * Builds an SWT page for editing the options that a ResourceOptions object describes, for a
 * project, a resource inside it, or a launch configuration. Edits never go straight to storage:
 * each listener writes into the shared currentProperties table, sets the changed flag and
 * refreshes a read-only parameters preview. createControl builds the fixed frame, and
 * refreshCategoryOptionsPanel rebuilds the option widgets for the selected category through
 * addOptionToPanel, which picks a builder by option type. Values are stored only when the runnable
 * from getRunnable runs. An init overload should run before createControl, because isLocal and
 * every value lookup read the target fields it sets.
 */
package com.welbenex.epli.ui;

import com.welbenex.epli.core.ResourceOptions;
import com.welbenex.epli.utils.TabFolderLayout;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Here we manage the user interface for resource properties pages.
 * 
 */

@SuppressWarnings("deprecation")
public abstract class ResourceProperties {

	/**
	 * Fallback prefix for getResourceString when no message exists under the subclass's page id.
	 */
	protected static final String PAGE_NAME = "ResourceProperties";

	/**
	 * Each of these suffixes is appended to getPageId(), or to PAGE_NAME as a fallback, to form a
	 * message key looked up by getResourceString.
	 */
	private static final String OP_DESC = ".op_desc";
	private static final String CATEGORY_LABEL = ".category_label";
	private static final String CATEGORY_GROUP_TITLE = ".category_group_title";
	private static final String ADDITIONAL_PARAMS_LABEL = ".additional_params_label";
	private static final String PARAMETERS_GROUP_TITLE = ".params_group_title";
	private static final String PARAMETERS_TOOLTIP = ".params_tooltip";
	private static final String ADDITIONAL_PARAMETERS_TOOLTIP = ".additional_params_tooltip";

	private static final String BROWSE_BUTTON_LABEL = ".browse_button_label";
	private static final String BROWSE_BUTTON_TOOLTIP = ".browse_button_tooltip";
	private static final String FONT_BUTTON_LABEL = ".font_button_label";
	private static final String FONT_BUTTON_TOOLTIP = ".font_button_tooltip";
	private static final String CHOOSE_FOLDER_DIALOG_MSG = ".choose_folder_dialog_msg";

	private static final String ADD_BUTTON_LABEL = ".add_button_label";
	private static final String ADD_USING_DIALOG_BUTTON_LABEL = ".add_using_dialog_button_label";
	private static final String ADD_BUTTON_TOOLTIP = ".add_button_tooltip";
	private static final String REMOVE_BUTTON_LABEL = ".remove_button_label";
	private static final String REMOVE_BUTTON_TOOLTIP = ".remove_button_tooltip";
	private static final String SHIFT_UP_BUTTON_TOOLTIP = ".shift_up_button_tooltip";
	private static final String SHIFT_DOWN_BUTTON_TOOLTIP = ".shift_down_button_tooltip";

	private static final String NO_GLOBAL_OPTIONS_FOR_CATEGORY_LABEL = ".no_global_options_for_category_label";
	private static final String NO_LOCAL_OPTIONS_FOR_CATEGORY_LABEL = ".no_local_options_for_category_label";

	private static final String USE_GLOBAL_SETTINGS = ".use_global_settings";
	private static final String ESC_RESOURCES_DIR_TEXT = ".esc_resources_dir_text";
	private static final String ESC_INCLUDE_DIR_TEXT = ".esc_include_dir_text";
	private static final String ESC_RESOURCES_DIRS_TEXT = ".esc_resources_dirs_text";
	private static final String ESC_INCLUDE_DIRS_TEXT = ".esc_include_dirs_text";

	/**
	 * Pixel width hints for the category label, the additional-parameters label and the category
	 * combo; option rows use PROPERTY_LABEL_WIDTH for their labels instead.
	 */
	private static final int LABEL_WIDTH = 140;
	private static final int FIELD_WIDTH = 220;
	/**
	 * FIELD_HEIGHT is the height hint of the multi-line parameters preview, and LIST_HEIGHT is
	 * that of the value lists in repeatable and path options.
	 */
	private static final int FIELD_HEIGHT = 45;
	private static final int LIST_HEIGHT = 45;
	/**
	 * Field kind codes passed to the field builders; in the shown builders only FIELD_FONTNAME
	 * changes behaviour, by filling the choice list with font family names when the option has no
	 * value labels.
	 */
	private static final int FIELD_TEXT = 0;
	private static final int FIELD_INTEGER = 1;
	private static final int FIELD_REAL = 2;
	private static final int FIELD_FONTNAME = 3;
	private static final int PROPERTY_LABEL_WIDTH = 220;

	/**
	 * Target of the page, set only by the init overloads. Wherever a configuration and a resource
	 * could both apply, a non-null myConfig wins, and isLocal derives the page scope from these
	 * three fields.
	 */
	private IProject myProject = null;
	private IResource myResource = null;
	private ILaunchConfiguration myConfig = null;

	private Label categoryLabel;
	private Combo categoryCombo;
	private Group categoryOptionsGroup;
	private Composite categoryOptionsPanel;

	private Label additionalParametersLabel;
	private Text additionalParametersField;

	private Group parametersGroup;
	private Text parametersField;
	/**
	 * Most recent titled frame built by getFrame, reused by the next option that names the same
	 * frame, as long as it is not disposed.
	 */
	private Group frameGroup = null;

	/**
	 * Pending edits that are not yet saved. Keys are built from getResourceOptionType() as
	 * "<type>.<category>.<option>.value", "<type>.use_global" or "<type>.additional". The value
	 * "__NULL_VALUE" marks a cleared or default setting and becomes null when getRunnable saves.
	 * The table is created by the first method that writes to it, so readers must allow null.
	 */
	private Hashtable<Object,Object> currentProperties = null; // allocated on demand
	/**
	 * Last trimmed text of the additional-parameters field; getRunnable saves it, and
	 * refreshAdditionalParametersField compares against it to skip redundant setText calls.
	 */
	private String additionalParametersFieldText = ""; // current text in field
	/**
	 * On a local page, true means the option widgets are disabled and getOptionValue reads the
	 * project's values instead of this target's.
	 */
	private boolean useGlobalSettings = false;
	private Button useGlobalButton;
	/**
	 * Set by every edit, by setUseGlobal and by performDefaults; cleared by an init call that
	 * actually switches the target.
	 */
	private boolean changed = false;
 	/**
 	 * Binds the page to a launch configuration and resolves its project by name. A null
 	 * configuration is ignored, and so is one equal to the current one unless force is true. A
 	 * CoreException while reading the name leaves it null, so myProject stays null and isLocal
 	 * then treats the page as global. myResource is cleared, while pending currentProperties are
 	 * left as they are.
 	 */
 	public void init(ILaunchConfiguration myConfig, boolean force){
 		if(myConfig == null){
 			return;
 		}
 		if(myConfig.equals(this.myConfig) == false || force == true){
 			this.myConfig = myConfig;
 			String name = null;
			try {
				// The empty default means a configuration without a project attribute takes the
				// blank-name path below.
				name = this.myConfig.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			} catch (CoreException e) {
			}
 			// A blank project name leaves myProject unset.
 			myProject = null;
 			if(name != null && name.trim().length() > 0){
 				try {
					// Any exception from the workspace lookup is swallowed and leaves myProject
					// null, the same as a blank name.
					myProject = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
				} catch (Exception e){
				}
 			}
 			// With myResource cleared, local values are read from and written to the configuration
 			// only.
 			this.myResource = null;
 			this.changed = false;
 		}
 	}
	
	/**
	 * Binds the page to a project and an optional resource inside it. A null project is ignored.
	 * When the project equals the current one and force is false, nothing changes, not even the
	 * resource. myConfig is not cleared here, so a configuration set earlier still takes
	 * precedence in isLocal and in every value lookup.
	 */
	public void init(IProject project, IResource resource, boolean force) {
		if (project == null){
			return;
		}

 		if(project.equals(myProject) == false || force == true){
			myProject = project;
			myResource = resource;
			this.changed = false;
		}
	}
	
	public boolean isChanged(){
		return this.changed;
	}
	
	public void setChanged(boolean changed){
		this.changed = changed;
	}
	
	public Control createControl(Composite parent){
		Label separator;

		Composite par = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 3;
		layout.marginHeight = 3;
		layout.numColumns = 1;
		layout.verticalSpacing = 4;
		par.setLayout(layout);
		
		// Only a local page offers the use-global checkbox; on a global page useGlobalSettings
		// keeps whatever value it already had.
		if(isLocal() == true){
			useGlobalButton = new Button(par, SWT.CHECK);
			useGlobalButton.setText(getResourceString(USE_GLOBAL_SETTINGS));
			GridData gridData13 = new GridData();
			gridData13.grabExcessHorizontalSpace = true;
			gridData13.grabExcessVerticalSpace = false;
			gridData13.verticalAlignment = GridData.CENTER;
			gridData13.horizontalAlignment = GridData.FILL;
			useGlobalButton.setLayoutData(gridData13);
			
			separator = new Label(par, SWT.SEPARATOR | SWT.HORIZONTAL);
			GridData gridData14 = new GridData();
			gridData14.grabExcessHorizontalSpace = true;
			gridData14.grabExcessVerticalSpace = false;
			gridData14.verticalAlignment = GridData.CENTER;
			gridData14.horizontalAlignment = GridData.FILL;
			separator.setLayoutData(gridData14);

			// The flag is looked up first among pending edits, so a toggle made before the page is
			// rebuilt survives, and only then in the stored properties of the configuration or the
			// resource.
			String key = getResourceOptions().getResourceOptionType() + "." + "use_global";
			String value = null;
			
			if(currentProperties != null){
				value = (String) currentProperties.get(key);
			}
			
			if(value == null){
				if(myConfig != null){
					value = ResourceOptions.getPersistentProperty(myConfig, key);
				} else {
					value = ResourceOptions.getPersistentProperty(myResource, key);
				}
			}
			
			// A missing value or the sentinel selects global settings; any other string goes
			// through Boolean.valueOf, so only "true" in any letter case gives true, and "no" or
			// "0" give false.
			if(value == null){
				useGlobalSettings = true;
			} else if(value == "__NULL_VALUE" || "__NULL_VALUE".equalsIgnoreCase(value)){
				useGlobalSettings = true;
			} else {
				try{
					useGlobalSettings = Boolean.valueOf(value);
				} catch(Exception e){
					useGlobalSettings = true;
				}
			}

			useGlobalButton.setSelection(useGlobalSettings);
			// Toggling the checkbox goes through setUseGlobal, which records the flag, enables or
			// disables the page and rebuilds the options.
			SelectionAdapter useGlobalListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setUseGlobal(useGlobalButton.getSelection());
				}
			};
			useGlobalButton.addSelectionListener(useGlobalListener);
			// Nulling the field on dispose lets performDefaults, which checks for null, skip a
			// checkbox that no longer exists.
			useGlobalButton.addDisposeListener(new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
		        	useGlobalButton.removeSelectionListener(useGlobalListener);
		        	useGlobalButton = null;
		        }
		    });
		}
		Composite categoryPanel = new Composite(par, SWT.NONE);
		GridData categoryPanelgridData = new GridData();
		categoryPanelgridData.grabExcessHorizontalSpace = true;
		categoryPanelgridData.grabExcessVerticalSpace = false;
		categoryPanelgridData.verticalAlignment = GridData.CENTER;
		categoryPanelgridData.horizontalAlignment = GridData.FILL;
		categoryPanel.setLayoutData(categoryPanelgridData);
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 2;
		layout1.marginHeight = 0;
		layout1.marginWidth = 10;
		layout1.verticalSpacing = 2;
		categoryPanel.setLayout(layout1);
		
		categoryLabel = new Label(categoryPanel, SWT.LEFT);
		categoryLabel.setText(getResourceString(CATEGORY_LABEL) + ":");
		// Every top-level widget starts disabled when global settings apply; setUseGlobal changes
		// the same set later.
		if(useGlobalSettings){
			categoryLabel.setEnabled(false);
		}
		GridData gridData1 = new GridData();
		gridData1.grabExcessVerticalSpace = true;
		gridData1.verticalAlignment = GridData.CENTER;
		gridData1.horizontalAlignment = GridData.BEGINNING;
		gridData1.widthHint = LABEL_WIDTH;
		categoryLabel.setLayoutData(gridData1);

		String[] categoryShortDescriptions = getResourceOptions().getCategoryShortDescriptions();

		categoryCombo = new Combo(categoryPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
		if(categoryShortDescriptions != null){
			categoryCombo.setItems (categoryShortDescriptions);
		}
		if(useGlobalSettings){
			categoryCombo.setEnabled(false);
		}
		GridData gridData2 = new GridData();
		gridData2.grabExcessHorizontalSpace = false;
		gridData2.verticalAlignment = GridData.CENTER;
		gridData2.horizontalAlignment = GridData.BEGINNING;
		gridData2.widthHint = FIELD_WIDTH;
		categoryCombo.setLayoutData(gridData2);
		// The first category is always shown first; its long description becomes the combo
		// tooltip, and the selection listener below keeps the tooltip in step with later choices.
		categoryCombo.select(0);
		categoryCombo.setToolTipText(getResourceOptions().getCategoryLongDescription(0));


		categoryOptionsGroup = new Group(par, SWT.NONE);
		if(useGlobalSettings){
			categoryOptionsGroup.setEnabled(false);
		}
		GridLayout layout2 = new GridLayout();
		layout2.marginWidth = 10;
		layout2.marginHeight = 3;
		layout2.numColumns = 1;
		categoryOptionsGroup.setLayout(layout2);
		categoryOptionsGroup.setText(getResourceString(CATEGORY_GROUP_TITLE) + ": ");
		GridData gridData4 = new GridData();
		gridData4.grabExcessHorizontalSpace = true;
		gridData4.grabExcessVerticalSpace = true;
		gridData4.verticalAlignment = GridData.FILL;
		gridData4.horizontalAlignment = GridData.FILL;

		// par has just been created and not laid out, so its size is still 0 by 0; that gives a
		// width hint of 0 and a height hint of 0 + 360 = 360 pixels.
		gridData4.widthHint = par.getSize().x;
		gridData4.heightHint = par.getSize().x + 360;
		categoryOptionsGroup.setLayoutData(gridData4);

		Composite additionalOptionsPanel = new Composite(par, SWT.NONE);
		GridData gridData3 = new GridData();
		gridData3.grabExcessHorizontalSpace = true;
		gridData3.grabExcessVerticalSpace = false;
		gridData3.verticalAlignment = GridData.CENTER;
		gridData3.horizontalAlignment = GridData.FILL;
		additionalOptionsPanel.setLayoutData(gridData3);
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 2;
		layout3.marginHeight = 0;
		layout3.marginWidth = 10;
		additionalOptionsPanel.setLayout(layout3);

		
		additionalParametersLabel = new Label(additionalOptionsPanel, SWT.LEFT);
		additionalParametersLabel.setText(getResourceString(ADDITIONAL_PARAMS_LABEL) + ":");
		if(useGlobalSettings){
			additionalParametersLabel.setEnabled(false);
		}
		GridData gridData5 = new GridData();
		gridData5.grabExcessVerticalSpace = true;
		gridData5.verticalAlignment = GridData.CENTER;
		gridData5.horizontalAlignment = GridData.BEGINNING;
		gridData5.widthHint = LABEL_WIDTH;
		additionalParametersLabel.setLayoutData(gridData5);

		// Free-form extra parameters, saved under "<type>.additional" rather than under any
		// category or option key.
		additionalParametersField = new Text(additionalOptionsPanel, SWT.SINGLE | SWT.BORDER);
		additionalParametersField.setToolTipText(getResourceString(ADDITIONAL_PARAMETERS_TOOLTIP));
		if(useGlobalSettings){
			additionalParametersField.setEnabled(false);
		}
		GridData gridData6 = new GridData();
		gridData6.grabExcessHorizontalSpace = true;
		gridData6.verticalAlignment = GridData.CENTER;
		gridData6.horizontalAlignment = GridData.FILL;
		gridData6.widthHint = FIELD_WIDTH;
		additionalParametersField.setLayoutData(gridData6);

		parametersGroup = new Group(par, SWT.NONE);
		parametersGroup.setText(getResourceString(PARAMETERS_GROUP_TITLE) + ":");
		if(useGlobalSettings){
			parametersGroup.setEnabled(false);
		}
		GridData gridData7 = new GridData();
		gridData7.grabExcessHorizontalSpace = true;
		gridData7.grabExcessVerticalSpace = false;
		gridData7.verticalAlignment = GridData.CENTER;
		gridData7.horizontalAlignment = GridData.FILL;
		gridData7.widthHint = par.getSize().x;
		parametersGroup.setLayoutData(gridData7);
		GridLayout layout4 = new GridLayout();
		layout4.marginWidth = 10;
		layout4.marginHeight = 10;
		layout4.numColumns = 1;
		parametersGroup.setLayout(layout4);

		// Read-only preview whose text refreshCompilerParametersField recomputes after every edit.
		parametersField = new Text(parametersGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL
				| SWT.READ_ONLY | SWT.BORDER);
		parametersField.setToolTipText(getResourceString(PARAMETERS_TOOLTIP));
		GridData gridData8 = new GridData();
		gridData8.grabExcessHorizontalSpace = true;
		gridData8.grabExcessVerticalSpace = true;
		gridData8.verticalAlignment = GridData.FILL;
		gridData8.horizontalAlignment = GridData.FILL;
		gridData8.heightHint = FIELD_HEIGHT;
		parametersField.setLayoutData(gridData8);
		
	    //
	    //   add listeners
	    //
		SelectionAdapter categoryListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionEvent) {
				categoryCombo.setToolTipText(
						getResourceOptions().getCategoryLongDescription(categoryCombo.getSelectionIndex())
				        );
				refreshCategoryOptionsPanel (categoryOptionsGroup);
			}
		};
		
	    // Nulling categoryCombo on dispose makes refreshCategoryOptionsPanel and setUseGlobal skip
	    // it, since both check for null.
	    categoryCombo.addDisposeListener(new DisposeListener() {
	        public void widgetDisposed(DisposeEvent e) {
	        	categoryCombo.removeSelectionListener(categoryListener);
	        	categoryCombo = null;
	        }
	    });
		
        // Records the additional text under "<type>.additional". Example: "  -v -x " is stored as
        // "-v -x", and an empty or blank field stores the sentinel so that saving clears the
        // stored value. The preview refresh then passes currentProperties to getParameters, so it
        // can reflect the new text.
        ModifyListener myModifyListener = new ModifyListener() {
           	public void modifyText(ModifyEvent event) {
           		String key = getResourceOptions().getResourceOptionType()
	             		+ "." + 
	             		"additional";       			
        		additionalParametersFieldText = additionalParametersField.getText();

        		if(currentProperties == null){
					currentProperties = new Hashtable<Object,Object>();
        		}
        		
        		if(additionalParametersFieldText != null){
        			additionalParametersFieldText = additionalParametersFieldText.trim();
        		}

        		if(additionalParametersFieldText == null || additionalParametersFieldText.length() == 0){
					currentProperties.put(key, "__NULL_VALUE");
        		} else {
					currentProperties.put(key, additionalParametersFieldText);
        		}
        		ResourceProperties.this.setChanged(true);
        		refreshCompilerParametersField();
           	}
        };

        // add dispose listener to release resources        
        par.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
        		parametersField =  null;
        		try {
        			additionalParametersField.removeModifyListener(myModifyListener);
        		} catch (Exception ex) {
        		}
        		additionalParametersField =  null;
        		categoryOptionsPanel =  null;
                categoryLabel = null;
                additionalParametersLabel = null;
                categoryOptionsGroup = null;
                parametersGroup = null;
            }
        });
		// The fields are filled before the combo and text listeners are attached, so the setText
		// done by refreshAdditionalParametersField does not count as a user edit or mark the page
		// changed.
		refreshCategoryOptionsPanel (categoryOptionsGroup);
		refreshCompilerParametersField();
		refreshAdditionalParametersField();
		categoryCombo.addSelectionListener (categoryListener);
		additionalParametersField.addModifyListener(myModifyListener);
	    
		return par;
	}
	
	/*
	 * After the category or its options has been changed, refresh current panel 
	 * of options and other visual components. 
	 */
	private void refreshCategoryOptionsPanel(Composite panel) {
		
		// Rebuilds the option widgets for the selected category inside panel, throwing away the
		// previous categoryOptionsPanel. Each option goes through addOptionToPanel, and the group
		// name it returns is passed to the next call, so consecutive options of one group share a
		// Group or tab. Nothing happens once the panel or the combo is gone.
		if(panel == null || panel.isDisposed() || categoryCombo == null){
			return;
		}
		
		// With no selection this is -1, which is handed to ResourceOptions as it is.
		final int categoryIndex = categoryCombo.getSelectionIndex();
		
		if(categoryOptionsPanel != null && !categoryOptionsPanel.isDisposed()){
			categoryOptionsPanel.dispose();
		}

		categoryOptionsPanel = new Composite(panel, SWT.NONE);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;

		categoryOptionsPanel.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 1;
		categoryOptionsPanel.setLayout(layout);

		Composite optionsPanel = new Composite(categoryOptionsPanel,SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 6;
		gridLayout.marginHeight = 8;
		gridLayout.numColumns = 1;
		gridLayout.verticalSpacing = 8;
		optionsPanel.setLayout(gridLayout);
		GridData gridData4a = new GridData();
		gridData4a.grabExcessHorizontalSpace = true;
		gridData4a.grabExcessVerticalSpace = true;
		gridData4a.verticalAlignment = GridData.FILL;
		gridData4a.horizontalAlignment = GridData.FILL;
		optionsPanel.setLayoutData(gridData4a);


		// The three arrays are parallel by option index; a null or shorter description array gives
		// null descriptions instead of an index error.
		String[] optionTypes = getResourceOptions().getOptionTypes(categoryIndex);
		String[] optionShortDescriptions = getResourceOptions().getOptionShortDescriptions(categoryIndex);
		String[] optionLongDescriptions = getResourceOptions().getOptionLongDescriptions(categoryIndex);
		
		String groupName = null;
		int length = 0;
		if(optionTypes != null){
			length = optionTypes.length; 
		}
		
		for(int i = 0;i < length; ++ i){
			String optionType = optionTypes[i];
			String optionShortDescription = null;
			if(optionShortDescriptions != null && i < optionShortDescriptions.length){
				optionShortDescription = optionShortDescriptions[i];
			}
			String optionLongDescription = null;
			if(optionLongDescriptions != null && i < optionLongDescriptions.length){
				optionLongDescription = optionLongDescriptions[i];
			}
			// groupName carries the previous option's group forward; a null return makes the next
			// option start a new group even when it names the same group.
			groupName = addOptionToPanel (optionsPanel, categoryIndex, i, 
					optionType, optionShortDescription, optionLongDescription, groupName,
					useGlobalSettings);
		}

        // When every option was skipped, for example because all have a scope that does not match
        // this page, a label says there are no options, worded for a local or a global page.
        Control[] children = optionsPanel.getChildren();
        if(children == null || children.length == 0){
    		Label label = new Label (optionsPanel, SWT.NONE);
    		if(isLocal() == true){
    			label.setText(getResourceString(NO_LOCAL_OPTIONS_FOR_CATEGORY_LABEL));
    		} else {
    			label.setText(getResourceString(NO_GLOBAL_OPTIONS_FOR_CATEGORY_LABEL));
    		}
    		GridData gridData6 = new GridData();
    		gridData6.grabExcessHorizontalSpace = true;
    		gridData6.grabExcessVerticalSpace = false;
    		gridData6.verticalAlignment = GridData.BEGINNING;
    		gridData6.horizontalAlignment = GridData.FILL;
    		label.setLayoutData(gridData6);
        	
        }
		
		// Lays out the new panel and then every ancestor up to the shell, since the new children
		// change preferred sizes all the way up.
		Composite comp = categoryOptionsPanel; 
		while(comp != null){
			comp.layout();
			comp = comp.getParent();
		}


		// Setting the size one pixel taller makes SWT send a resize event, so the panel recomputes
		// its layout around the new children; each call adds one pixel to the current height.
		Point size = panel.getSize();
		panel.setSize(size.x, size.y + 1);
	}

	/**
	 * Decides whether the page edits a target narrower than the project. With a configuration, the
	 * page is local exactly when a project was resolved. Without one, it is local when a resource
	 * is set and is not the project itself. Example: init(project, someFile, true) gives true;
	 * init(project, null, true) or init(project, project, true) gives false.
	 */
	private boolean isLocal() {
		if(myConfig != null){
			if(myProject != null){
				return true;
			}
			return false;
		}
		if(myResource == null){
			return false;
		}
		if(myResource == myProject || myResource.equals(myProject)){
			return false;
		}
		return true;
	}

	/*
	 * After the category has been changed, add new option to panel of options
	 * (and frame) for the new selected category.
	 */
	private String addOptionToPanel (Composite panel, 
			final int categoryIndex,
			final int optionIndex,
			String optionType,
			String optionShortDescription,
			String optionLongDescription,
			String lastGroup,
			boolean disabled 
		){

		// The prefix flags combine: LIMITED_REPEATABLE sets both flags, REPEATABLE sets only
		// repeatable, and a plain LIMITED prefix is then checked on its own. Limited options get
		// read-only combos; repeatable ones get a list with add, remove and move buttons.
		boolean repeatable = false;
		boolean limited = false;
		if(ResourceOptions.isOptionOfPrefixType(optionType, "LIMITED_REPEATABLE")){
			limited = true;
			repeatable = true;
		} else if(ResourceOptions.isOptionOfPrefixType(optionType, "REPEATABLE")){
			repeatable = true;
		} else {
			limited = false;
		}
		if(limited == false){
			if(ResourceOptions.isOptionOfPrefixType(optionType, "LIMITED")){
				limited = true;
			}
		}
		
		// Options that have a group are placed inside that group's container. A group scope that
		// does not match the page, LOCAL on a global page or GLOBAL on a local one, drops the
		// option and returns null.
		String option_group = getResourceOptions().getOptionGroup(categoryIndex, optionIndex);
		if(option_group != null){
			//
			//    if not the same group as last group, 
			//    then create new group.
			//
			String groupScope = getResourceOptions().getGroupScope(option_group);
			
			if(groupScope != null && ResourceOptions.isOptionOfType (groupScope, "LOCAL")){
				if(isLocal() == false){
					return null;
				}
			} else if(groupScope != null && ResourceOptions.isOptionOfType (groupScope, "GLOBAL")){
				if(isLocal() == true){
					return null;
				}
			}
			
			// equalsIgnoreCase(null) is false, so the first option of the panel, or the first
			// after a null return, always starts a new group.
			boolean sameGroup = option_group.equalsIgnoreCase(lastGroup);			
			String groupType = getResourceOptions().getGroupType(option_group);

			// A PANEL group is a titled Group. A continuing group reuses the panel's last child,
			// and if that child is not a Group the option is dropped with null.
			if(ResourceOptions.isOptionOfType (groupType, "PANEL")){
				Composite newPanel = panel;

				if(sameGroup){
					Control children[] = newPanel.getChildren();
					if(children == null || children.length == 0){
						return null;
					}
					Control c = children[children.length - 1];
					if(c instanceof Group){
						newPanel = (Group)c;
					} else {
						return null;
					}
				} else {
					Group child = new Group (newPanel, SWT.NONE);
					String shortDescription = getResourceOptions().getGroupShortDescription (option_group);
					String longDescription = getResourceOptions().getGroupLongDescription (option_group);
					if(shortDescription != null){
						child.setText (shortDescription);
					} else {
						child.setText ("");
					}
					child.setToolTipText (longDescription);
					GridData gridData00 = new GridData ();
					gridData00.grabExcessHorizontalSpace = true;
					gridData00.grabExcessVerticalSpace = false;
					gridData00.verticalAlignment = GridData.BEGINNING;
					gridData00.horizontalAlignment = GridData.FILL;
					child.setLayoutData (gridData00);
					GridLayout gridLayout = new GridLayout ();
					gridLayout.marginWidth = 12;
					gridLayout.marginHeight = 15;
					gridLayout.numColumns = 1;
					gridLayout.verticalSpacing = 8;
					child.setLayout (gridLayout);
					newPanel = child;
				}
				panel = newPanel;
			} else if(ResourceOptions.isOptionOfType (groupType, "TAB")){
				Composite newPanel = panel;
				if(sameGroup){
					Control children[] = newPanel.getChildren();
					if(children == null || children.length == 0){
						return null;
					}
					Control c = children[children.length - 1];
					if(c instanceof TabFolder){
						TabFolder tabFolder = (TabFolder)c;
						int count = tabFolder.getItemCount();
						if(count == 0){
							return null;
						}
						TabItem tabItem = tabFolder.getItem(count - 1);
						if(tabItem == null){
							return null;
						} else {
							c = tabItem.getControl();
							if(c instanceof Composite){
								newPanel = (Composite)c;
								tabFolder.setSelection(0);
							} else {
								return null;
							}
						}
 					} else {
						return null;
					}
				} else {
					Control child = null;
					Control children[] = newPanel.getChildren();
					if(children != null && children.length != 0){
						child = children[children.length - 1];
					}

					TabFolder tabFolder = null;
					TabItem tabItem = null;

					if(child == null || child instanceof TabFolder == false){
						tabFolder = new TabFolder(newPanel, SWT.NONE);
						tabFolder.setLayout(new TabFolderLayout());
						GridData gridData01 = new GridData();
						gridData01.grabExcessHorizontalSpace = true;
						gridData01.grabExcessVerticalSpace = false;
						gridData01.verticalAlignment = GridData.BEGINNING;
						gridData01.horizontalAlignment = GridData.FILL;
						tabFolder.setLayoutData (gridData01);
					} else {
						tabFolder = (TabFolder)child;
					}

					tabItem = new TabItem(tabFolder, SWT.NONE);
					
					String shortDescription = getResourceOptions().getGroupShortDescription (option_group);
					String longDescription = getResourceOptions().getGroupLongDescription (option_group);
					if(shortDescription != null){
						tabItem.setText (shortDescription);
					} else {
						tabItem.setText ("");
					}
					tabItem.setToolTipText (longDescription);
					newPanel = new Composite (tabFolder, SWT.NONE);
					GridLayout gridLayout = new GridLayout ();
					gridLayout.marginWidth = 12;
					gridLayout.marginHeight = 15;
					gridLayout.numColumns = 1;
					gridLayout.verticalSpacing = 8;
					newPanel.setLayout (gridLayout);
					tabItem.setControl(newPanel);
					tabFolder.setSelection(0);
				}
				// Group types other than PANEL and TAB leave panel unchanged, so the option goes
				// straight into the options panel while its group name is still returned.
				panel = newPanel;
			}
		}
		
		// Disabling happens at container level too, so under global settings a whole group or tab
		// page is inert, not only its fields.
		if(disabled){
			panel.setEnabled(false);
		}
		
		//
		//   add option to panel of group on new line.
		//
		
		String scope = getResourceOptions().getOptionScope(categoryIndex, optionIndex);
		if(scope != null && ResourceOptions.isOptionOfType (scope, "LOCAL")){
			if(isLocal() == false){
				return option_group;
			}
		} else if(scope != null && ResourceOptions.isOptionOfType (scope, "GLOBAL")){
			if(isLocal() == true){
				return option_group;
			}
		}

		// Dispatches on the option type; any unlisted type gets a plain text field. PATH, FONT and
		// DATASETS ignore the repeatable flag, and BOOLEAN ignores both flags.
		if(ResourceOptions.isOptionOfType (optionType, "BOOLEAN")){
			addBooleanOptionToPanel (panel, categoryIndex, optionIndex, 
					optionShortDescription, optionLongDescription, disabled);
		} else if(ResourceOptions.isOptionOfType (optionType, "INTEGER")){
			if(repeatable == false){
				addFieldOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited,
						FIELD_INTEGER, disabled);
			} else {
				addRepeatableFieldOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited,
						FIELD_INTEGER, disabled);
			}

		} else if(ResourceOptions.isOptionOfType (optionType, "REAL")){
			if(repeatable == false){
				addFieldOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited,
						FIELD_REAL, disabled);
			} else {
				addRepeatableFieldOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited,
						FIELD_REAL, disabled);
			}
		} else if(ResourceOptions.isOptionOfType (optionType, "FILENAME")){
			if(repeatable == false){
				addFilenameOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited, false,
						disabled);
			} else {
				addRepeatableFilenameOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited, false,
						disabled);
			}
		} else if(ResourceOptions.isOptionOfType (optionType, "DIRECTORY")){
			if(repeatable == false){
				addFilenameOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited, true,
						disabled);
			} else {
				addRepeatableFilenameOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited, true,
						disabled);
			}
		} else if(ResourceOptions.isOptionOfType (optionType, "PATH")){
			addPathOptionToPanel (panel, categoryIndex, optionIndex, 
					optionShortDescription, optionLongDescription, limited, disabled);
		} else if(ResourceOptions.isOptionOfType (optionType, "FONTNAME")){
			if(repeatable == false){
				addFieldOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited,
						FIELD_FONTNAME, disabled);
			} else {
				addRepeatableFieldOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited,
						FIELD_FONTNAME, disabled);
			}
		} else if(ResourceOptions.isOptionOfType (optionType, "FONT")){
			addFontOptionToPanel (panel, categoryIndex, optionIndex, 
					optionShortDescription, optionLongDescription, limited, disabled);
		} else if(ResourceOptions.isOptionOfType (optionType, "DATASETS")){
			addDDOptionToPanel (panel, categoryIndex, optionIndex, 
					optionShortDescription, optionLongDescription, limited, disabled);
		} else {
			if(repeatable == false){
				addFieldOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited,
						FIELD_TEXT, disabled);
			} else {
				addRepeatableFieldOptionToPanel (panel, categoryIndex, optionIndex, 
						optionShortDescription, optionLongDescription, limited,
						FIELD_TEXT, disabled);
			}
		}
		return option_group;
	}
	
	//===================================================================================
	//   get current option value.
	//===================================================================================
	
	/*
	 *  Get current value of option. First, get from current properties set. 
	 *  If not found in current properties set, get option's value from the 
	 *  stored settings.
	 */
	private String getOptionValue (int categoryIndex, int optionIndex) {
		// Looks up the value shown for an option, in this order. A local page under global
		// settings returns the project's stored value and ignores pending edits. Otherwise a
		// pending edit wins, and the sentinel turns into null, which callers read as "use the
		// default". Otherwise the stored value comes from the configuration or resource on a local
		// page, and on a global page from the configuration only when no project was resolved,
		// else from the project.
		boolean local = isLocal();

		if(local && useGlobalSettings){
			return getResourceOptions().getOptionValue(myProject, categoryIndex, optionIndex);
		}
		
		//  get from current properties set first
		if(currentProperties != null){
			// Example key: with type "t", category "c" and option "o" this is "t.c.o.value", the
			// same form setOptionValue writes.
			String key = 
				getResourceOptions().getResourceOptionType()
				+ "." 
				+ getResourceOptions().getCategory(categoryIndex)
				+ "." 
				+ getResourceOptions().getOption(categoryIndex,optionIndex)  
				+ "." 
				+ "value";
			String value = (String) currentProperties.get(key);
			if(value != null){
				if(value == "__NULL_VALUE" || "__NULL_VALUE".equalsIgnoreCase(value)){
					return null;
				} else {
					return value;
				}
			}
		}
		
		//   if not in current properties set, then get from stored settings
		if(local){
			if(myConfig != null){
				return getResourceOptions().getOptionValue(myConfig, categoryIndex, optionIndex);
			} else {
				return getResourceOptions().getOptionValue(myResource, categoryIndex, optionIndex);
			}
		} else {
			if(myConfig != null && myProject == null){
				return getResourceOptions().getOptionValue(myConfig, categoryIndex, optionIndex);
			} else {
				return getResourceOptions().getOptionValue(myProject, categoryIndex, optionIndex);
			}
		}
	}


	/**
	 * Stores a list as one path-style value. Blank entries and entries equal to the default,
	 * case-insensitively, are dropped, and the rest are trimmed and joined with
	 * File.pathSeparator. Example on a Unix-like system: default "a", list ["a", " b", "c "] gives
	 * "b:c". A null or empty list, or one whose entries are all dropped, ends as the sentinel in
	 * setOptionValue.
	 */
	private void setOptionPathValue(int categoryIndex, int optionIndex, String[] list) {
		String value = null;
		if(list != null && list.length > 0){
			value = "";
			int count = list.length;
			String defaultValue = getResourceOptions().getOptionDefaultValue(categoryIndex, optionIndex);
			// A default made of several path entries is compared element by element; otherwise
			// each entry is compared against the whole default string.
			String[] defaultValueList = ResourceOptions.getPathEntriesFromValue(defaultValue);
			boolean first = true;
			for (int i=0;i < count; ++i){
				String element = list[i];
				if(defaultValueList != null && defaultValueList.length > 0){
					boolean found = false;
					for (String defaultElement: defaultValueList) {
						if(element == null || element.trim().length() == 0 ||
							(defaultElement != null && defaultElement.equalsIgnoreCase(element))){
							found = true;
							break;
						}
					}
					if(found){
						continue;
					}
				} else {
					if(element == null || element.trim().length() == 0 ||
						(defaultValue != null && defaultValue.equalsIgnoreCase(element))){
						continue;
					}
				}

				if(first){
					value = value + element.trim();
					first = false;
				} else {
					value = value + File.pathSeparator + element.trim();
				}
			}
		}
		setOptionValue(categoryIndex, optionIndex, value);
	}


	/**
	 * Same filtering as setOptionPathValue, but the default is split with getStringArrayFromValue
	 * and the kept entries are joined with ", " without trimming. Example: default null and list
	 * ["x", "", "y"] gives "x, y".
	 */
	private void setOptionValue(int categoryIndex, int optionIndex, String[] list) {
		String value = null;
		if(list != null && list.length > 0){
			value = "";
			int count = list.length;
			String defaultValue = getResourceOptions().getOptionDefaultValue(categoryIndex, optionIndex);
			String[] defaultValueList = ResourceOptions.getStringArrayFromValue(defaultValue);
			boolean first = true;
			for (int i=0;i < count; ++i){
				String element = list[i];
				if(defaultValueList != null && defaultValueList.length > 0){
					boolean found = false;
					for (String defaultElement: defaultValueList) {
						if(element == null || element.trim().length() == 0 ||
							(defaultElement != null && defaultElement.equalsIgnoreCase(element))){
							found = true;
							break;
						}
					}
					if(found){
						continue;
					}
				} else {
					if(element == null || element.trim().length() == 0 ||
						(defaultValue != null && defaultValue.equalsIgnoreCase(element))){
						continue;
					}
				}

				if(first){
					value = value + element;
					first = false;
				} else {
					value = value + ", " + element;
				}
			}
		}
		setOptionValue(categoryIndex, optionIndex, value);
	}

	/*
	 *  Set current value of option. Update option's value into current properties set. 
	 */
	@SuppressWarnings("unchecked")
	private void setOptionValue (int categoryIndex, int optionIndex, String value) { 
		if(currentProperties == null){
			currentProperties = new Hashtable();
		}
		String category = getResourceOptions().getCategory(categoryIndex);
		String option = getResourceOptions().getOption(categoryIndex,optionIndex);
		String key = 
			getResourceOptions().getResourceOptionType()
			+ "." 
			+ category
			+ "." 
			+ option 
			+ "." 
			+ "value";
		
		String defaultValue = getResourceOptions().getOptionDefaultValue(categoryIndex, optionIndex);
		if(defaultValue == null){
			if(ResourceOptions.isOptionOfType(getResourceOptions().getOptionType(categoryIndex, optionIndex),"BOOLEAN")){
				defaultValue = "false";
			} else {
				defaultValue = ""; 
			}
		}
		setChanged(true);
		
		if(value == null || value.trim().length() == 0
				|| (defaultValue != null && defaultValue.equalsIgnoreCase(value))
				){
			currentProperties.put(key, "__NULL_VALUE");
		} else {
			currentProperties.put(key, value);
		}
	}
	
	
	//===================================================================================
	//===================================================================================
	
	//   Get default value of boolean option.
	private boolean getBooleanOptionDefaultValue (int categoryIndex, int optionIndex, boolean currentValue) {
		// Boolean.valueOf returns false for null or any text other than "true", so the result is
		// true only when the configured default is "true" in some letter case.
		String defaultValue = getResourceOptions().getOptionDefaultValue(categoryIndex, optionIndex);
		boolean outValue = currentValue;
		
		try{
			outValue = Boolean.valueOf(defaultValue);
		} catch (Exception e) { };		
		return outValue;
	}
	
	//   Get current value of boolean option.
	private boolean getBooleanOptionValue (int categoryIndex, int optionIndex, boolean defaultValue) {
		
		// Only a missing value keeps the given default; any stored text is parsed, so "1" or "yes"
		// gives false.
		String value = getOptionValue(categoryIndex, optionIndex);
		boolean outValue = defaultValue;
		
		try{
			if(value != null){
				outValue = Boolean.valueOf(value);
			}
		} catch (Exception e) { };		
		return outValue;
	}
	
	
	/**
	 * Returns an optional titled frame for the option, or null when ResourceOptions names none, in
	 * which case callers use panel itself. Consecutive options naming the same frame title,
	 * ignoring letter case, share frameGroup; a different title, or a frame disposed by the last
	 * rebuild, creates a new Group under panel.
	 */
	private Composite getFrame(Composite panel, final int categoryIndex, final int optionIndex) {
		
		String frame = getResourceOptions().getOptionFrame(getResourceOptions().getCategory(categoryIndex), getResourceOptions().getOption(categoryIndex,optionIndex));
		if(frame == null){
			return null; 
		}
		
		if(frameGroup != null && frameGroup.isDisposed() == false && frameGroup.getText().equalsIgnoreCase(frame)){
			return frameGroup; 
		}

		frameGroup = new Group(panel,SWT.NULL);
		
		GridData optionGroupgridData = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
		frameGroup.setLayoutData(optionGroupgridData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 6;
		gridLayout.marginHeight = 8;
		gridLayout.numColumns = 1;
		gridLayout.verticalSpacing = 8;
		frameGroup.setLayout(gridLayout);
		frameGroup.setText(frame);

		return frameGroup;
	}

	
	/**
	 * Builds a checkbox for a BOOLEAN option. Its initial state is the pending or stored value,
	 * else the parsed default. The button's data holds {categoryIndex, optionIndex} so that
	 * resetToDefault can find it later.
	 */
	private void addBooleanOptionToPanel(Composite panel, final int categoryIndex, final int optionIndex, String shortDescription, String longDescription, boolean disabled) {
		
		Composite container = getFrame (panel, categoryIndex, optionIndex);
		if(container == null){
			container = panel;
		}
		final Button checkBox = new Button (container, SWT.CHECK);
		checkBox.setData(new int[] {categoryIndex,optionIndex});
		checkBox.setText (shortDescription);
		checkBox.setToolTipText (longDescription);
		if(disabled){
			checkBox.setEnabled(false);
		}

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = false;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.BEGINNING;
		checkBox.setLayoutData(gridData);
		
		checkBox.setSelection(getBooleanOptionValue(categoryIndex, optionIndex, getBooleanOptionDefaultValue(categoryIndex, optionIndex, false)));
		
		final SelectionAdapter selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionEvent) {
				if(checkBox.getSelection()){
					setOptionValue(categoryIndex, optionIndex, "true"); 
					
					// getMutuallyExclusive returns option numbers counted from 1, hence the - 1;
					// example: [3] resets the checkbox of option index 2. The search starts from
					// panel, the container this checkbox was built in.
					int[] other = getResourceOptions().getMutuallyExclusive(categoryIndex,optionIndex);
					if(other != null){
						for (int i = 0; i < other.length; i++) {
							resetToDefault(panel,categoryIndex, other[i] - 1);
						}
					}
				} else {
					// Unchecking stores "false", which setOptionValue turns into the sentinel when
					// the default is false.
					setOptionValue(categoryIndex, optionIndex, "false");
				}
				refreshCompilerParametersField();
			}
		};
		checkBox.addSelectionListener(selectionListener);
		
	    checkBox.addDisposeListener(new DisposeListener() {
	        public void widgetDisposed(DisposeEvent e) {
	        	checkBox.removeSelectionListener(selectionListener);
	        }
	    });
	}



	/**
	 * Depth-first search of panel for checkboxes whose data is an int[] holding optionIndex; only
	 * the option index is compared, not the category. Each match gets its default state, and a
	 * Selection event is then fired by hand, because setSelection does not notify listeners. That
	 * way the checkbox's own listener records the value and refreshes the preview. A default of
	 * true therefore also resets that option's own exclusive partners.
	 */
	private void resetToDefault(Composite panel, final int categoryIndex, final int optionIndex) {
		Control[] children = panel.getChildren();
		for (Control element : children) {
			if(element instanceof Composite){
				resetToDefault((Composite)element,categoryIndex, optionIndex);
			}
			if(element instanceof Button){
				Object data = ((Button)element).getData();
				if(data instanceof int[]){
					if(((int[])data)[1] == optionIndex){
						boolean defaultValue = getBooleanOptionDefaultValue (categoryIndex, optionIndex, false);
						((Button)element).setSelection(defaultValue);
						element.notifyListeners(SWT.Selection,new org.eclipse.swt.widgets.Event());
					}
				}
			}
		}
	}


	/**
	 * Each entry of the option's value list is "label=value"; the labels go into the combo.
	 * Example: "Yes=Y" gives "Yes". Entries without '=' show their own text, and if no entry has
	 * one, null is returned and a plain field is used.
	 */
	private String[] getValueListLabels(final int categoryIndex,final int optionIndex) {
		
		String[] valueList = getResourceOptions().getOptionValueList(categoryIndex,optionIndex);
		if(valueList == null){
			return null;
		}
		
		int length = valueList.length;
		boolean found = false;
		String[] labelList = new String[length];
		
		for(int j = 0; j < length; ++ j){
			String value = valueList[j];
			// labelList runs parallel to valueList, so a label keeps the index of its entry.
			labelList[j] = (value != null) ? value.trim() : "";
			if(value != null){
				int index = value.indexOf('=');
				if( index >= 0 ){
					try{
						value = value.substring(0,index).trim();
						labelList[j] = value;
						found = true;
					} catch(Exception e){
					}
				}
			}
		}
		if(found == false){
			labelList = null;
		}
		
		return labelList;
	}

	/**
	 * Builds a single-valued option as a label plus one field in a two-column row. The current
	 * value falls back to the default when neither a pending nor a stored value exists. A limited
	 * option gets a read-only combo, an option with value labels or a non-blank default gets an
	 * editable combo, and anything else gets a plain text field.
	 */
	private void addFieldOptionToPanel(Composite panel, final int categoryIndex, final int optionIndex, String shortDescription, String longDescription, boolean limited, int fieldType, boolean disabled) {

		String defaultValue = getResourceOptions().getOptionDefaultValue(categoryIndex, optionIndex);
		String currentValue = getOptionValue(categoryIndex, optionIndex);

		if(currentValue == null){
			currentValue = defaultValue;
		}
		
		String[] labelList = getValueListLabels (categoryIndex,optionIndex);
		
		try{
			// A FONTNAME option without value labels lists the three logical Java font names,
			// followed by every family AWT reports; any exception from AWT is ignored.
			if(labelList == null && fieldType == FIELD_FONTNAME){
				String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
				int length = 0;
				if(availableFonts != null){
					length = availableFonts.length;
				}
				labelList = new String[length + 3];
				labelList[0] = "Monospaced";
				labelList[1] = "Serif";
				labelList[2] = "SansSerif";
				System.arraycopy(availableFonts, 0, labelList, 3, length);
			}
		} catch (Exception fontException){
		}
		
		
		boolean comboBox = false;
		boolean editable = true;
		if(limited == true){
			comboBox = true;
			editable = false;
		} else if(labelList != null || (defaultValue != null && defaultValue.trim().length() > 0)){
			comboBox = true;
		}

		//
		//	  add new option in a new group.
		//
		Composite par = getFrame (panel, categoryIndex, optionIndex);
		if(par == null){
			par = panel;
		}
		
		// Each option gets its own two-column composite, so every label keeps PROPERTY_LABEL_WIDTH
		// and the fields line up beneath each other.
		final Composite optionGroup = new Composite(par,SWT.NULL);
		GridData optionGroupgridData = new GridData();
		optionGroupgridData.grabExcessHorizontalSpace = true;
		optionGroupgridData.grabExcessVerticalSpace = false;
		optionGroupgridData.verticalAlignment = GridData.CENTER;
		optionGroupgridData.horizontalAlignment = GridData.FILL;
		optionGroup.setLayoutData(optionGroupgridData);
		
		GridLayout optionGroupLayout = new GridLayout();
		optionGroupLayout.numColumns = 2;
		optionGroupLayout.marginHeight = 0;
		optionGroupLayout.marginWidth = 0;
		optionGroup.setLayout(optionGroupLayout);

		//
		//   'label'
		//
		Label label = new Label (optionGroup, SWT.LEFT);
		if(shortDescription != null){
			label.setText (shortDescription + ":");
		} else {
			label.setText ("<no label>:");
		}
		label.setToolTipText (longDescription);
		if(disabled){
			label.setEnabled(false);
		}

		GridData gridData = new GridData();
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.widthHint = PROPERTY_LABEL_WIDTH;
		label.setLayoutData(gridData);
		
		//
		//    'field'
		//
		if(comboBox){
			Combo fieldCombo= null;
			if(editable){
				fieldCombo = new Combo (optionGroup, SWT.DROP_DOWN);
			} else {
				fieldCombo = new Combo (optionGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
			}

			//
			//    set list of items.
			//
			if(disabled){
				fieldCombo.setEnabled(false);
			}
			try {
				if(labelList != null){
					fieldCombo.setItems (labelList);
				} else if(defaultValue != null){
					fieldCombo.setItems (new String[] {defaultValue});
				}
			} catch(Exception e) {
			}
			GridData fieldComboGridData = new GridData();
			fieldComboGridData.grabExcessHorizontalSpace = true;
			fieldComboGridData.verticalAlignment = GridData.CENTER;
			fieldComboGridData.horizontalAlignment = GridData.FILL;
			fieldCombo.setLayoutData(fieldComboGridData);
			
			//
			//   current value
			//
			if(labelList != null){
				String currentLabel = getResourceOptions().getLabelFromValueList(currentValue, categoryIndex, optionIndex);
				if(currentLabel != null){
					try {
						int index = fieldCombo.indexOf(currentLabel);
						fieldCombo.select(index);
					} catch(Exception e){
					}
				} else if(currentValue != null){
					fieldCombo.setText(currentValue);
				} else {
					fieldCombo.setText("");
				}
			} else if(currentValue != null){
				fieldCombo.setText(currentValue);
			} else {
				fieldCombo.setText("");
			}
			fieldCombo.setToolTipText (longDescription);
			final Combo finalFieldCombo = fieldCombo;
			// Only an editable combo reports typing through Modify; the Selection listener covers
			// picks from the list, including read-only combos. Both map the shown label back to
			// its value, for example a label "Yes" from an entry "Yes=Y" saves as "Y", and keep
			// the typed text when no entry matches.
			if(editable){
		        final ModifyListener modifyListener = new ModifyListener() {
		           	public void modifyText(ModifyEvent event) {
	        			String acutalValue =  finalFieldCombo.getText();
	        			String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
	        			if(newValue != null){
	        				acutalValue = newValue;
	        			}
	        			setOptionValue(categoryIndex, optionIndex, acutalValue);

	        			refreshCompilerParametersField();
		           	}
		        };
		        fieldCombo.addModifyListener (modifyListener);
				
			}
			
			final SelectionAdapter selectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionEvent) {
        			String acutalValue =  finalFieldCombo.getText();
        			String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
        			if(newValue != null){
        				acutalValue = newValue;
        			}
        			setOptionValue(categoryIndex, optionIndex, acutalValue);
					
					refreshCompilerParametersField();
				}
			};
			fieldCombo.addSelectionListener(selectionListener);
			
		    fieldCombo.addDisposeListener(new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
		        	finalFieldCombo.removeSelectionListener(selectionListener);
		        }
		    });

		} else {
			Text field = new Text(optionGroup, SWT.SINGLE | SWT.BORDER);
			//
			//   current value
			//
			if(currentValue != null){
				field.setText(currentValue);
			} else {
				field.setText("");
			}
			field.setToolTipText (longDescription);
			if(disabled){
				field.setEnabled(false);
			}
			GridData fieldGridData = new GridData();
			fieldGridData.grabExcessHorizontalSpace = true;
			fieldGridData.verticalAlignment = GridData.CENTER;
			fieldGridData.horizontalAlignment = GridData.FILL;
			field.setLayoutData(fieldGridData);
			
			final Text finalField = field;
			
	        // Every keystroke records the whole text; a blank text or one equal to the default is
	        // stored as the sentinel by setOptionValue.
	        final ModifyListener myModifyListener = new ModifyListener() {
	           	public void modifyText(ModifyEvent event) {
        			String currentEvent =  finalField.getText();
        			setOptionValue(categoryIndex,optionIndex,currentEvent);
					refreshCompilerParametersField();
	           	}
	        };
	        field.addModifyListener(myModifyListener);
	        
		    field.addDisposeListener(new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
		        	finalField.removeModifyListener(myModifyListener);
		        }
		    });
		}

	}

	/**
	 * Builds a multi-valued option inside a titled Group: an entry combo or text field plus Add on
	 * the first row, and the value list plus a column of Remove, up and down buttons on the
	 * second. The list holds display labels; after each change the whole list is mapped back to
	 * values and rewritten through setOptionValue(int, int, String[]), which joins the values with
	 * ", ".
	 */
	private void addRepeatableFieldOptionToPanel(Composite panel, final int categoryIndex, final int optionIndex, String shortDescription, String longDescription, boolean limited, int fieldType ,boolean disabled) {
		
		final String defaultValue = getResourceOptions().getOptionDefaultValue(categoryIndex, optionIndex);
		String currentValue = getOptionValue(categoryIndex, optionIndex);
		if(currentValue == null){
			currentValue = defaultValue;
		}
		// The current value is split into entries in the comma-separated form that
		// setOptionValue(int, int, String[]) writes.
		String[] currentValues = ResourceOptions.getStringArrayFromValue(currentValue);

		String[] labelList = getValueListLabels (categoryIndex,optionIndex);

		try{
			if(labelList == null && fieldType == FIELD_FONTNAME){
				String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
				int length = 0;
				if(availableFonts != null){
					length = availableFonts.length;
				}
				labelList = new String[length + 3];
				labelList[0] = "Monospaced";
				labelList[1] = "Serif";
				labelList[2] = "SansSerif";
				System.arraycopy(availableFonts, 0, labelList, 3, length);
			}
		} catch (Exception fontException){
		}

		boolean comboBox = false;
		boolean editable = true;
		if(limited == true){
			comboBox = true;
			editable = false;
		} else if(labelList != null || (defaultValue != null && defaultValue.trim().length() > 0)){
			comboBox = true;
		}
		//
		//	  add new repeatable option in a new group.
		//
		final Group optionGroup = new Group(panel,SWT.NULL);
		optionGroup.setText(shortDescription + ":");
		if(disabled){
			optionGroup.setEnabled(false);
		}

		GridData optionGroupgridData = new GridData();
		optionGroupgridData.grabExcessHorizontalSpace = true;
		optionGroupgridData.grabExcessVerticalSpace = false;
		optionGroupgridData.verticalAlignment = GridData.CENTER;
		optionGroupgridData.horizontalAlignment = GridData.FILL;
		optionGroup.setLayoutData(optionGroupgridData);
		GridLayout optionGroupLayout = new GridLayout();
		optionGroupLayout.numColumns = 2;
		optionGroupLayout.marginHeight = 10;
		optionGroupLayout.marginWidth = 12;
		optionGroupLayout.verticalSpacing = 2;
		optionGroupLayout.horizontalSpacing = 4;
		optionGroup.setLayout(optionGroupLayout);
		
		//
		//   'combo box' for values to be added, or 'editable text field' for values to be added
		//
		Text eField = null;
		Combo eCombo = null;
		if(comboBox){
			if(editable){
				eCombo = new Combo (optionGroup, SWT.DROP_DOWN);
			} else {
				eCombo = new Combo (optionGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
			}
			if(disabled){
				eCombo.setEnabled(false);
			}
			
			//
			//    set list of items.
			//
			if(labelList != null){
				// Without value labels, the entry choices are the default's own entries.
				eCombo.setItems (labelList);
			} else {
				String[] items = ResourceOptions.getStringArrayFromValue(defaultValue);
				eCombo.setItems (items);
			}
			GridData fieldComboGridData = new GridData();
			fieldComboGridData.grabExcessHorizontalSpace = true;
			fieldComboGridData.verticalAlignment = GridData.CENTER;
			fieldComboGridData.horizontalAlignment = GridData.FILL;
			eCombo.setLayoutData(fieldComboGridData);
			//
			//   current value
			//
			if(eCombo.getItemCount() > 0){
				// The first choice is preselected only as input for Add; it does not reflect the
				// current value.
				eCombo.select(0);
			}
			eCombo.setToolTipText (longDescription);
		} else {
			eField = new Text(optionGroup, SWT.SINGLE | SWT.BORDER);
			//
			//   current value
			//
			eField.setText("");
			eField.setToolTipText (longDescription);
			if(disabled){
				eField.setEnabled(false);
			}
			GridData fieldGridData = new GridData();
			fieldGridData.grabExcessHorizontalSpace = true;
			fieldGridData.verticalAlignment = GridData.CENTER;
			fieldGridData.horizontalAlignment = GridData.FILL;
			eField.setLayoutData(fieldGridData);
		}
		
		Button addButton = new Button(optionGroup,SWT.PUSH);
		addButton.setText(getResourceString(ADD_BUTTON_LABEL));
		addButton.setToolTipText(getResourceString(ADD_BUTTON_TOOLTIP));
		if(disabled){
			addButton.setEnabled(false);
		}
		
		GridData addButtonData = new GridData();
		addButtonData.grabExcessHorizontalSpace = false;
		addButtonData.grabExcessVerticalSpace = false;
		addButtonData.verticalAlignment = GridData.CENTER;
		addButtonData.horizontalAlignment = GridData.FILL;
		addButton.setLayoutData(addButtonData);
		
		List list = new List (optionGroup, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		if(disabled){
			list.setEnabled(false);
		}
		
		//
		//    add existing option values to list
		//
		if(currentValue != defaultValue){
			if(currentValues != null && currentValues.length > 0){
				if(labelList != null){
					for(String valueString: currentValues){
						String currentLabel = getResourceOptions().getLabelFromValueList(valueString, categoryIndex, optionIndex);
						if(currentLabel != null){
							list.add(currentLabel);
						} else {
							list.add(valueString);
						}
					}
				} else {
					list.setItems(currentValues);
				}
			} else {
				// When splitting yields no entries but the value is not blank, the whole value
				// becomes one list entry.
				if(currentValue != null && currentValue.trim().length() > 0){
					if(labelList != null){
						String currentLabel = getResourceOptions().getLabelFromValueList(currentValue, categoryIndex, optionIndex);
						if(currentLabel != null){
							list.add(currentLabel);
						} else {
							list.add(currentValue);
						}
					} else {
						list.add(currentValue);
					}
				}
			}
		}
		GridData gridData5 = new GridData();
		gridData5.grabExcessHorizontalSpace = true;
		gridData5.grabExcessVerticalSpace = true;
		gridData5.verticalAlignment = GridData.FILL;
		gridData5.horizontalAlignment = GridData.FILL;
		gridData5.heightHint = LIST_HEIGHT;
		list.setLayoutData(gridData5);
		
		final Composite buttonsGroup = new Composite(optionGroup,SWT.NULL);
		
		GridData buttonsGroupGridData = new GridData();
		buttonsGroupGridData.grabExcessHorizontalSpace = false;
		buttonsGroupGridData.grabExcessVerticalSpace = true;
		buttonsGroupGridData.verticalAlignment = GridData.FILL;
		buttonsGroupGridData.horizontalAlignment = GridData.FILL;
		buttonsGroup.setLayoutData(buttonsGroupGridData);
		GridLayout buttonGroupLayout = new GridLayout();
		buttonGroupLayout.numColumns = 1;
		buttonGroupLayout.marginHeight = 0;
		buttonGroupLayout.marginWidth = 0;
		buttonGroupLayout.verticalSpacing = 1;
		buttonsGroup.setLayout(buttonGroupLayout);

		Button removeButton = new Button(buttonsGroup,SWT.PUSH);
		removeButton.setText(getResourceString(REMOVE_BUTTON_LABEL));
		removeButton.setToolTipText(getResourceString(REMOVE_BUTTON_TOOLTIP));
		if(disabled){
			removeButton.setEnabled(false);
		}
		
		GridData removeButtonData = new GridData();
		removeButtonData.grabExcessHorizontalSpace = true;
		removeButtonData.grabExcessVerticalSpace = false;
		removeButtonData.verticalAlignment = GridData.BEGINNING;
		removeButtonData.horizontalAlignment = GridData.FILL;
		removeButton.setLayoutData(removeButtonData);


		Button shiftUpButton = new Button(buttonsGroup,SWT.ARROW | SWT.UP);
		shiftUpButton.setToolTipText(getResourceString(SHIFT_UP_BUTTON_TOOLTIP));
		if(disabled){
			shiftUpButton.setEnabled(false);
		}
		
		GridData shiftUpButtonData = new GridData();
		shiftUpButtonData.grabExcessHorizontalSpace = true;
		shiftUpButtonData.grabExcessVerticalSpace = false;
		shiftUpButtonData.verticalAlignment = GridData.BEGINNING;
		shiftUpButtonData.horizontalAlignment = GridData.FILL;
		shiftUpButton.setLayoutData(shiftUpButtonData);


		Button shiftDownButton = new Button(buttonsGroup,SWT.ARROW | SWT.DOWN);
		shiftDownButton.setToolTipText(getResourceString(SHIFT_DOWN_BUTTON_TOOLTIP));
		if(disabled){
			shiftDownButton.setEnabled(false);
		}
		
		GridData shiftDownButtonData = new GridData();
		shiftDownButtonData.grabExcessHorizontalSpace = true;
		shiftDownButtonData.grabExcessVerticalSpace = false;
		shiftDownButtonData.verticalAlignment = GridData.BEGINNING;
		shiftDownButtonData.horizontalAlignment = GridData.FILL;
		shiftDownButton.setLayoutData(shiftDownButtonData);
			
		final Combo fieldCombo = eCombo;
		final Text field = eField;
		    //
		    //   add listeners
		    //
			SelectionAdapter selectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionEvent) {
					Widget widget = selectionEvent.widget;
					
					if(widget == addButton){
						String addString = null;
						
        				if(fieldCombo != null){
        					addString =  fieldCombo.getText();
        				} else {
        					addString =  field.getText();
        				}
        				if(addString == null || addString.trim().length() == 0){
							return;
        				} 
						// Blank input is ignored, and an exact duplicate is not added again but is
						// selected. Example: adding "b" to ["a", "b"] selects index 1 and rewrites
						// "a, b" unchanged.
						if(list.indexOf(addString) < 0){
							list.add(addString);
						}
						list.select(list.indexOf(addString));
						list.showSelection();
						
						String[] newList = list.getItems();
						if(newList != null && newList.length > 0){
							int count = newList.length;
							String[] newValues = new String[count];
							for (int index = 0; index < count; index++) {
								String newVal = newList[index];
	        					String acutalValue =  newVal;
	        					String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
	        					if(newValue != null){
	        						acutalValue = newValue;
	        					}
								newValues[index] = acutalValue;
							}
							newList = newValues;
						}
	        			setOptionValue(categoryIndex, optionIndex, newList);

						refreshCompilerParametersField();

					} else if(widget == removeButton){
							// After a removal the selection moves to the previous entry, or stays
							// at 0. Removing the last entry leaves an empty array, which becomes
							// null and then the sentinel, so the option is cleared.
							int selection = list.getSelectionIndex();
							if(selection < 0){
								return;
							}
							list.remove(selection);
							if(selection > 0){
								list.select(selection - 1);
							} else {
								list.select(0);
							}
							list.showSelection();

							String[] newList = list.getItems();
							if(newList != null && newList.length > 0){
								int count = newList.length;
								String[] newValues = new String[count];
								for (int index = 0; index < count; index++) {
									String newVal = newList[index];
		        					String acutalValue =  newVal;
		        					String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
		        					if(newValue != null){
		        						acutalValue = newValue;
		        					}
									newValues[index] = acutalValue;
								}
								newList = newValues;
							}
		        			setOptionValue(categoryIndex, optionIndex, newList);
					
							refreshCompilerParametersField();
					} else  if(widget == shiftUpButton){
							// Example: with ["a", "b", "c"] and "c" selected at index 2, the list
							// becomes ["a", "c", "b"] with index 1 selected; the first entry
							// cannot move up.
							int selection = list.getSelectionIndex();
							if(selection <= 0){
								return;
							}
							String items = list.getItem(selection);
							list.remove(selection);
							list.add(items, selection-1);
							list.select (selection-1);
							list.showSelection();

							String[] newList = list.getItems();
							if(newList != null && newList.length > 0){
							int count = newList.length;
							String[] newValues = new String[count];
							for (int index = 0; index < count; index++) {
								String newVal = newList[index];
	        					String acutalValue =  newVal;
	        					String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
	        					if(newValue != null){
	        						acutalValue = newValue;
	        					}
								newValues[index] = acutalValue;
							}
							newList = newValues;
							}
		        			setOptionValue(categoryIndex, optionIndex, newList);

		        			refreshCompilerParametersField();

					} else  if(widget == shiftDownButton){
							// Without a selection, or with the last entry selected, nothing moves
							// and nothing is written.
							int selection = list.getSelectionIndex();
							if(selection < 0 ||
								selection == list.getItemCount() - 1
							){
								return;
							}
							String items = list.getItem(selection);
							list.remove(selection);
							list.add(items, selection + 1);
							list.select (selection + 1);
							list.showSelection();

							String[] newList = list.getItems();
							if(newList != null && newList.length > 0){
								int count = newList.length;
								String[] newValues = new String[count];
								for (int index = 0; index < count; index++) {
									String newVal = newList[index];
		        					String acutalValue =  newVal;
		        					String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
		        					if(newValue != null){
		        						acutalValue = newValue;
		        					}
									newValues[index] = acutalValue;
								}
								newList = newValues;
							}
		        			setOptionValue(categoryIndex, optionIndex, newList);

		        			refreshCompilerParametersField();
					}
				}
			};
			addButton.addSelectionListener (selectionListener);
			removeButton.addSelectionListener (selectionListener);
			shiftUpButton.addSelectionListener (selectionListener);
			shiftDownButton.addSelectionListener (selectionListener);
		    
			
			// Each button removes the shared listener from itself when it is disposed.
			final DisposeListener buttonDisposeListener = new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
					Widget widget = e.widget;
					
					if(widget == addButton){
			        	addButton.removeSelectionListener(selectionListener);
					} else if(widget == removeButton){
			        	removeButton.removeSelectionListener(selectionListener);
					} else  if(widget == shiftUpButton){
			        	shiftUpButton.removeSelectionListener(selectionListener);
					} else  if(widget == shiftDownButton){
			        	shiftDownButton.removeSelectionListener(selectionListener);
					}
		        }
		    };
		    addButton.addDisposeListener(buttonDisposeListener);
		    removeButton.addDisposeListener(buttonDisposeListener);
		    shiftUpButton.addDisposeListener(buttonDisposeListener);
		    shiftDownButton.addDisposeListener(buttonDisposeListener);
	}

	/**
	 * The two-argument form always uses the dialog that offers the variable choices.
	 */
	private String chooseSystemDirectory(Shell shell, IContainer resource) {
			return chooseSystemDirectory (shell, resource, true);
	}

	/**
	 * Returns the chosen directory, or null when the dialog is cancelled or returns blank text.
	 * With arg false a plain SWT DirectoryDialog is shown. Otherwise a DirectoryDialog offering
	 * four label and variable pairs through setDefaultSelections is used; labels and vars are
	 * parallel vectors, and the variables are lowercased before being passed.
	 */
	private String chooseSystemDirectory(Shell shell, IContainer resource, boolean arg) {
		if(arg == false){
			org.eclipse.swt.widgets.DirectoryDialog dialog = new org.eclipse.swt.widgets.DirectoryDialog (shell, SWT.PRIMARY_MODAL);
			dialog.setMessage (getResourceString(CHOOSE_FOLDER_DIALOG_MSG));
			String selectedDirectory = dialog.open();
			if(selectedDirectory == null || selectedDirectory.trim().length() == 0){
				return null;
			}
			return selectedDirectory;
		}
			
		
		DirectoryDialog dialog = new DirectoryDialog (shell, SWT.PRIMARY_MODAL);
		Vector<String> labels = new Vector<String>();
		Vector<String> vars = new Vector<String>();
		labels.addElement(getResourceString(ESC_INCLUDE_DIRS_TEXT));
		vars.addElement("%INCLUDES%".toLowerCase());

		labels.addElement(getResourceString(ESC_RESOURCES_DIRS_TEXT));
		vars.addElement("%RESRCS%".toLowerCase());

		labels.addElement(getResourceString(ESC_INCLUDE_DIR_TEXT));
		vars.addElement("%INCLUDE%".toLowerCase());

		labels.addElement(getResourceString(ESC_RESOURCES_DIR_TEXT));
		vars.addElement("%RESRC%".toLowerCase());
		
		dialog.setDefaultSelections(labels, vars);
		dialog.setText (getResourceString(CHOOSE_FOLDER_DIALOG_MSG));
		String selectedDirectory = dialog.open();
		if(selectedDirectory == null || selectedDirectory.trim().length() == 0){
			return null;
		}
		return selectedDirectory;
	}

	/**
	 * Opens a file chooser preset to the resource's location in the local file system, and returns
	 * the chosen path or null on cancel or blank input.
	 */
	private String chooseSystemFile(Shell shell, IResource resource) {
		FileDialog dialog = new FileDialog (shell, SWT.PRIMARY_MODAL | SWT.OPEN);
		String name =  null;
		if(resource != null){
			IPath fullPath = URIUtil.toPath(resource.getLocationURI());
			name = fullPath.toOSString();
		}
		
		dialog.setFileName(name);
		String selectedFile = dialog.open();
		if(selectedFile == null || selectedFile.trim().length() == 0){
			return null;
		}
		return selectedFile;
	}


	private void addRepeatableFilenameOptionToPanel(Composite panel, final int categoryIndex, final int optionIndex, String shortDescription, String longDescription, boolean limited, boolean directoryType, boolean disabled) {
	}

	@SuppressWarnings("unused")
	private void addFilenameOptionToPanel(Composite panel, final int categoryIndex, final int optionIndex, String shortDescription, String longDescription, boolean limited, final boolean directoryType, boolean disabled) {
		
		final String defaultValue = getResourceOptions().getOptionDefaultValue(categoryIndex, optionIndex);
		String currentValue = getOptionValue(categoryIndex, optionIndex);
		if(currentValue == null){
			currentValue = defaultValue;
		}

		String[] labelList = getValueListLabels (categoryIndex,optionIndex);

		boolean comboBox = false;
		boolean editable = true;
		if(limited == true){
			comboBox = true;
			editable = false;
		} else if(labelList != null || (defaultValue != null && defaultValue.trim().length() > 0)){
			comboBox = true;
		}

		//
		//	  add new option in a new group.
		//
		Composite par = getFrame (panel, categoryIndex, optionIndex);
		if(par == null){
			par = panel;
		}
		
		final Group optionGroup = new Group(par,SWT.NULL);
		if(shortDescription != null){
			optionGroup.setText(shortDescription + ":");
		} else {
			optionGroup.setText("<no label>:>");
		}
		optionGroup.setToolTipText(longDescription);
		if(disabled){
			optionGroup.setEnabled(false);
		}

		GridData ogGridData = new GridData();
		ogGridData.grabExcessHorizontalSpace = true;
		ogGridData.grabExcessVerticalSpace = false;
		ogGridData.verticalAlignment = GridData.CENTER;
		ogGridData.horizontalAlignment = GridData.FILL;
		optionGroup.setLayoutData(ogGridData);
		GridLayout optionGroupLayout = new GridLayout();
		if(editable){
			optionGroupLayout.numColumns = 2;
		} else {
			optionGroupLayout.numColumns = 1;
		}
		optionGroupLayout.marginHeight = 10;
		optionGroupLayout.marginWidth = 12;
		optionGroup.setLayout(optionGroupLayout);
		
		//
		//    'field'
		//
		Text field = null;
		Combo fieldCombo = null;
		if(comboBox){
			if(editable){
				fieldCombo = new Combo (optionGroup, SWT.DROP_DOWN);
			} else {
				fieldCombo = new Combo (optionGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
			}

			//
			//    set list of items.
			//
			if(disabled){
				fieldCombo.setEnabled(false);
			}
			if(labelList != null){
				fieldCombo.setItems (labelList);
			} else {
				// Without value labels, the default is the only item; this branch is reached when
				// the default is not blank, or when the option is limited.
				fieldCombo.setItems (new String[] {defaultValue});
			}
			GridData fieldComboGridData = new GridData();
			fieldComboGridData.grabExcessHorizontalSpace = true;
			fieldComboGridData.verticalAlignment = GridData.CENTER;
			fieldComboGridData.horizontalAlignment = GridData.FILL;
			fieldCombo.setLayoutData(fieldComboGridData);
			
			//
			//   current value
			//
			if(editable){
				if(currentValue != null){
					fieldCombo.setText(currentValue);
				} else {
					fieldCombo.setText("");
				}
			} else {
				try{
					String currentLabel = getResourceOptions().getLabelFromValueList(currentValue, categoryIndex, optionIndex);
					int index = fieldCombo.indexOf(currentLabel);
					fieldCombo.select(index);
				} catch(Exception e){
				}
			}
			fieldCombo.setToolTipText(longDescription);
			final Combo finalFieldCombo = fieldCombo;
			
			if(editable){
		        final ModifyListener modifyListener = new ModifyListener() {
		           	public void modifyText(ModifyEvent event) {
	        			String acutalValue =  finalFieldCombo.getText();
	        			String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
	        			if(newValue != null){
	        				acutalValue = newValue;
	        			}
	        			setOptionValue(categoryIndex, optionIndex, acutalValue);

	        			refreshCompilerParametersField();
		           	}
		        };
		        fieldCombo.addModifyListener (modifyListener);
			}
			
			final SelectionAdapter selectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionEvent) {
        			String acutalValue =  finalFieldCombo.getText();
        			String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
        			if(newValue != null){
        				acutalValue = newValue;
        			}
        			setOptionValue(categoryIndex, optionIndex, acutalValue);
					
					refreshCompilerParametersField();
				}
			};
			fieldCombo.addSelectionListener(selectionListener);
		    fieldCombo.addDisposeListener(new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
		        	finalFieldCombo.removeSelectionListener(selectionListener);
		        }
		    });
			

		} else {
			field = new Text(optionGroup, SWT.SINGLE | SWT.BORDER);
			//
			//   current value
			//
			if(currentValue != null){
				field.setText(currentValue);
			} else {
				field.setText("");
			}
			field.setToolTipText (longDescription);
			if(disabled){
				field.setEnabled(false);
			}
			GridData fieldGridData = new GridData();
			fieldGridData.grabExcessHorizontalSpace = true;
			fieldGridData.verticalAlignment = GridData.CENTER;
			fieldGridData.horizontalAlignment = GridData.FILL;
			field.setLayoutData(fieldGridData);
			
			final Text finalField = field;
	        final ModifyListener myModifyListener = new ModifyListener() {
	           	public void modifyText(ModifyEvent event) {
        			String currentEvent =  finalField.getText();
        			setOptionValue(categoryIndex,optionIndex,currentEvent);
					refreshCompilerParametersField();
	           	}
	        };
	        field.addModifyListener(myModifyListener);

		    field.addDisposeListener(new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
		        	finalField.removeModifyListener(myModifyListener);
		        }
		    });
		}
		//
		//   a 'browse button' for values chosen from a directory (or file) browser
		//
		if(editable){
			Button browseButton = new Button(optionGroup,SWT.PUSH);
			browseButton.setText(getResourceString(BROWSE_BUTTON_LABEL));
			browseButton.setToolTipText(getResourceString(BROWSE_BUTTON_TOOLTIP));
			if(disabled){
				browseButton.setEnabled(false);
			}

			GridData browseGridData = new GridData();
			browseGridData.grabExcessHorizontalSpace = false;
			browseGridData.verticalAlignment = GridData.CENTER;
			browseGridData.horizontalAlignment = GridData.BEGINNING;
			browseButton.setLayoutData(browseGridData);

			final Combo finalFieldCombo = fieldCombo;
			final Text finalField = field;
			final boolean finalComboBox = comboBox;

			// Browsing starts from the project when a configuration is bound or no resource is
			// set, from the resource itself when it is a container, and otherwise from the
			// resource's parent. A file browse instead passes the resource, or the project, to
			// preset the file name. The chosen path is written into the field, whose modify
			// listener then records it.
			SelectionAdapter browseListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionEvent) {
					if(directoryType){
						IResource resource = null;
						if(myConfig != null){
							resource = myProject;
						} else if(myResource == null){
							resource = myProject;
						} else if(myResource instanceof IContainer){
							resource = (IContainer)myResource;
						} else {
							resource = myResource.getParent();
						}
						String newVal = chooseSystemDirectory (browseButton.getShell(),(IContainer)resource);
						if(newVal != null && newVal.trim().length() > 0){
							if(finalComboBox){
								finalFieldCombo.setText(newVal);
							} else {
								finalField.setText(newVal);
							}
						}
					} else {
						IResource resource = null;
						if(myConfig != null){
							resource = myProject;
						} else if(myResource == null){
							resource = myProject;
						} else {
							resource = myResource;
						}
						String newVal = chooseSystemFile (browseButton.getShell(),resource);
						if(newVal != null && newVal.trim().length() > 0){
							if(finalComboBox){
								finalFieldCombo.setText(newVal);
							} else {
								finalField.setText(newVal);
							}
						}
						
					}
				}
			};
			
			browseButton.addSelectionListener (browseListener);
			browseButton.addDisposeListener(new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
		        	browseButton.removeSelectionListener(browseListener);
		        }
		    });
		}
		
	}

	/**
	 * Builds a DATASETS option as a one-column table of rows, each row being a string made by
	 * AddNewDataSet.getStringDsnAttr, with Add, Delete and Delete All buttons beside it. Rows are
	 * loaded by splitting the current value as path entries; unlike the other builders, this value
	 * does not fall back to the default. A double-click edits the clicked row in the dialog. Every
	 * change goes through setDatasetsValue.
	 */
	private void addDDOptionToPanel(final Composite panel, final int categoryIndex, final int optionIndex, String shortDescription, String longDescription, boolean limited, boolean disabled) {
		Group group= new Group(panel, SWT.NONE);
		group.setText("DataSets:-");
		  group.setLayout(new GridLayout(2,false));
			group.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true,1,1));

			  // Two empty labels fill the first row of the two-column grid, so the table and the
			  // button column sit on the second row.
			  new Label(group, SWT.NONE);
			  new Label(group, SWT.NONE);
			  // datasetTable is a single field, so it points at the table of the last DATASETS
			  // option built.
			  datasetTable = new Table(group, SWT.BORDER | SWT.FULL_SELECTION);
	  		  datasetTable.addMouseListener(new MouseAdapter() {

				public void mouseDoubleClick(MouseEvent e) {
					final TableItem item = datasetTable.getItem(new Point(e.x, e.y));
					if (item != null) {
					  // open runs its own event loop and returns only after the dialog closes; a
					  // null result from Cancel or closing the window leaves the row unchanged.
					  AddNewDataSet d=new AddNewDataSet(new Shell(), SWT.NONE);
						Object result = d.open(item.getText());
									
						if (result != null) {
							item.setText((String)result);
							setDatasetsValue(categoryIndex, optionIndex);
						}
					}
				}});
			  datasetTable.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true,1,1));
			  datasetTable.setHeaderVisible(true);
			  datasetTable.setLinesVisible(true);
			  
			  TableColumn tblclmnDataset = new TableColumn(datasetTable, SWT.NONE);
			  // Fixed column width; rows are the strings built by AddNewDataSet.getStringDsnAttr.
			  // Each change of the rows is written back to currentProperties by setDatasetsValue.
			  tblclmnDataset.setWidth(467);
			  tblclmnDataset.setText("DataSets");
			  String[] rows = ResourceOptions.getPathEntriesFromValue(getOptionValue(categoryIndex, optionIndex));
			  if(rows != null)
				  for(String row : rows)
					  new TableItem(datasetTable, SWT.NONE).setText(row);
			  
			  Composite composite2 = new Composite(group, SWT.NONE);
			  composite2.setLayout(new FillLayout(SWT.VERTICAL));
			  GridData gd_composite2 = new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 1);
			  gd_composite2.widthHint = 30;
			  composite2.setLayoutData(gd_composite2);
			  
			  
			  Button btnAdd = new Button(composite2, SWT.NONE);
			  btnAdd.addSelectionListener(new SelectionAdapter() {
			  	@Override
			  	public void widgetSelected(SelectionEvent e) {
			  		 AddNewDataSet dataset=new AddNewDataSet(new Shell(), SWT.NONE);
						// An empty string opens the dialog blank; a row is appended only when OK
						// returns a result.
						Object result = dataset.open("");
									
						if (result != null) {
							final TableItem item = new TableItem(datasetTable, SWT.NONE);
							item.setText((String)result);
							setDatasetsValue(categoryIndex, optionIndex);
						}
			  	}
			  });
			  btnAdd.setToolTipText("Add...");
			  btnAdd.setImage(EPLIPluginImages.ADD9X9_IMG.createImage());
			  
			  Button btnDelete = new Button(composite2, SWT.NONE);
			  btnDelete.addSelectionListener(new SelectionAdapter() {
			  	@Override
			  	public void widgetSelected(SelectionEvent e) {
			  		// getSelectionIndex gives -1 when no row is selected, and then nothing is
			  		// removed or written.
			  		if(datasetTable.getSelectionIndex() !=-1){
			  			datasetTable.remove(datasetTable.getSelectionIndex());
			  			setDatasetsValue(categoryIndex, optionIndex);
			  		}
			  	}
			  });
			  btnDelete.setImage(EPLIPluginImages.DEL9X9_IMG.createImage());
			  btnDelete.setToolTipText("Delete");
			  btnDelete.setText("");
			  
			  Button btnDeleteAll = new Button(composite2, SWT.NONE);
			  btnDeleteAll.addSelectionListener(new SelectionAdapter() {
			  	@Override
			  	public void widgetSelected(SelectionEvent e) {
			  		// An empty table ends as a null value and then the sentinel, which clears the
			  		// option when saved.
			  		datasetTable.removeAll();
			  		setDatasetsValue(categoryIndex, optionIndex);
			  	}
			  });
			  btnDeleteAll.setToolTipText("Delete All");
			  btnDeleteAll.setImage(EPLIPluginImages.DELALL9X9_IMG.createImage());
	}

	/**
	 * Stores the dataset rows as the option's value, joined with the path separator like a path
	 * list, since the rows hold commas.
	 */
	private void setDatasetsValue(int categoryIndex, int optionIndex) {
		TableItem[] items = datasetTable.getItems();
		String[] rows = new String[items.length];
		for (int i = 0; i < items.length; i++)
			rows[i] = items[i].getText();
		// Blank rows and rows equal to the default are dropped by setOptionPathValue.
		setOptionPathValue(categoryIndex, optionIndex, rows);
		refreshCompilerParametersField();
	}
	

	/**
	 * Builds a PATH option: a list of directories with Add, Remove, up and down buttons, but no
	 * entry field; Add always goes through the directory chooser. Entries are split with
	 * getPathEntriesFromValue, and every change rewrites the whole list through
	 * setOptionPathValue, joined with File.pathSeparator.
	 */
	private void addPathOptionToPanel(Composite panel, final int categoryIndex, final int optionIndex, String shortDescription, String longDescription, boolean limited, boolean disabled) {
		
		final String defaultValue = getResourceOptions().getOptionDefaultValue(categoryIndex, optionIndex);
		String currentValue = getOptionValue(categoryIndex, optionIndex);
		if(currentValue == null){
			currentValue = defaultValue;
		}
		String[] currentValues = ResourceOptions.getPathEntriesFromValue(currentValue);
		String[] labelList = getValueListLabels (categoryIndex,optionIndex);

		//
		//	  add new repeatable option in a new group.
		//
		final Group optionGroup = new Group(panel,SWT.NULL);
		optionGroup.setText(shortDescription + ":");
		if(disabled){
			optionGroup.setEnabled(false);
		}

		GridData optionGroupgridData = new GridData();
		optionGroupgridData.grabExcessHorizontalSpace = true;
		optionGroupgridData.grabExcessVerticalSpace = false;
		optionGroupgridData.verticalAlignment = GridData.CENTER;
		optionGroupgridData.horizontalAlignment = GridData.FILL;
		optionGroup.setLayoutData(optionGroupgridData);
		GridLayout optionGroupLayout = new GridLayout();
		optionGroupLayout.numColumns = 2;
		optionGroupLayout.marginHeight = 10;
		optionGroupLayout.marginWidth = 12;
		optionGroupLayout.verticalSpacing = 2;
		optionGroupLayout.horizontalSpacing = 4;
		optionGroup.setLayout(optionGroupLayout);
		
		
		List list = new List (optionGroup, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		list.setToolTipText (longDescription);
		if(disabled){
			list.setEnabled(false);
		}
		
		//
		//    add existing option values to list
		//
		if(currentValue != defaultValue){
			if(currentValues != null && currentValues.length > 0){
				if(labelList != null){
					for(String valueString: currentValues){
						String currentLabel = getResourceOptions().getLabelFromValueList(valueString, categoryIndex, optionIndex);
						if(currentLabel != null){
							list.add(currentLabel);
						} else {
							list.add(valueString);
						}
					}
				} else {
					list.setItems(currentValues);
				}
			} else {
				if(currentValue != null && currentValue.trim().length() > 0){
					if(labelList != null){
						String currentLabel = getResourceOptions().getLabelFromValueList(currentValue, categoryIndex, optionIndex);
						if(currentLabel != null){
							list.add(currentLabel);
						} else {
							list.add(currentValue);
						}
					} else {
						list.add(currentValue);
					}
				}
			}
		}
		GridData gridData5 = new GridData();
		gridData5.grabExcessHorizontalSpace = true;
		gridData5.grabExcessVerticalSpace = true;
		gridData5.verticalAlignment = GridData.FILL;
		gridData5.horizontalAlignment = GridData.FILL;
		gridData5.heightHint = LIST_HEIGHT;
		list.setLayoutData(gridData5);
		
		final Composite panelComposite = new Composite(optionGroup,SWT.NULL);
		GridData postGridData = new GridData();
		postGridData.grabExcessHorizontalSpace = false;
		postGridData.grabExcessVerticalSpace = true;
		postGridData.verticalAlignment = GridData.FILL;
		postGridData.horizontalAlignment = GridData.FILL;
		panelComposite .setLayoutData(postGridData);
		GridLayout postLayout = new GridLayout();
		postLayout.numColumns = 1;
		postLayout.marginHeight = 0;
		postLayout.marginWidth = 0;
		postLayout.verticalSpacing = 1;
		panelComposite .setLayout(postLayout);

		Button addButton = new Button(panelComposite,SWT.PUSH);
		addButton.setText(getResourceString(ADD_USING_DIALOG_BUTTON_LABEL));
		addButton.setToolTipText(getResourceString(ADD_BUTTON_TOOLTIP));
		if(disabled){
			addButton.setEnabled(false);
		}
		
		GridData addButtonData = new GridData();
		addButtonData.grabExcessHorizontalSpace = true;
		addButtonData.grabExcessVerticalSpace = false;
		addButtonData.verticalAlignment = GridData.BEGINNING;
		addButtonData.horizontalAlignment = GridData.FILL;
		addButton.setLayoutData(addButtonData);
		
		Button removeButton = new Button(panelComposite,SWT.PUSH);
		removeButton.setText(getResourceString(REMOVE_BUTTON_LABEL));
		removeButton.setToolTipText(getResourceString(REMOVE_BUTTON_TOOLTIP));
		if(disabled){
			removeButton.setEnabled(false);
		}
		
		GridData removeButtonData = new GridData();
		removeButtonData.grabExcessHorizontalSpace = true;
		removeButtonData.grabExcessVerticalSpace = false;
		removeButtonData.verticalAlignment = GridData.BEGINNING;
		removeButtonData.horizontalAlignment = GridData.FILL;
		removeButton.setLayoutData(removeButtonData);

		Button shiftUpButton = new Button(panelComposite,SWT.ARROW | SWT.UP);
		shiftUpButton.setToolTipText(getResourceString(SHIFT_UP_BUTTON_TOOLTIP));
		if(disabled){
			shiftUpButton.setEnabled(false);
		}
		
		GridData shiftUpButtonData = new GridData();
		shiftUpButtonData.grabExcessHorizontalSpace = true;
		shiftUpButtonData.grabExcessVerticalSpace = false;
		shiftUpButtonData.verticalAlignment = GridData.BEGINNING;
		shiftUpButtonData.horizontalAlignment = GridData.FILL;
		shiftUpButton.setLayoutData(shiftUpButtonData);

		Button shiftDownButton = new Button(panelComposite,SWT.ARROW | SWT.DOWN);
		shiftDownButton.setToolTipText(getResourceString(SHIFT_DOWN_BUTTON_TOOLTIP));
		if(disabled){
			shiftDownButton.setEnabled(false);
		}
		
		GridData shiftDownButtonData = new GridData();
		shiftDownButtonData.grabExcessHorizontalSpace = true;
		shiftDownButtonData.grabExcessVerticalSpace = false;
		shiftDownButtonData.verticalAlignment = GridData.BEGINNING;
		shiftDownButtonData.horizontalAlignment = GridData.FILL;
		shiftDownButton.setLayoutData(shiftDownButtonData);
			
		    //
		    //   add listeners
		    //
			SelectionAdapter selectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionEvent) {
					Widget widget = selectionEvent.widget;
					
					// The chooser starts from the same container choice as the Browse button of
					// addFilenameOptionToPanel. A chosen directory already in the list is selected
					// rather than added twice, and the whole list is then written again.
					if(widget == addButton){
						IResource resource = null;
						if(myConfig != null){
							resource = myProject;
						} else if(myResource == null){
							resource = myProject;
						} else if(myResource instanceof IContainer){
							resource = (IContainer)myResource;
						} else {
							resource = myResource.getParent();
						}
						String newVal = chooseSystemDirectory (addButton.getShell(),(IContainer)resource);
											
						if(newVal == null || newVal.trim().length() == 0){
							return;
						}
						if(list.indexOf(newVal) < 0){
							list.add(newVal);
						}
						list.select(list.indexOf(newVal));
						list.showSelection();
						
						String[] newList = list.getItems();
						if(newList != null && newList.length > 0){
							int count = newList.length;
							String[] newValues = new String[count];
							for (int index = 0; index < count; index++) {
								String newElement = newList[index];
	        					String acutalValue =  newElement;
	        					String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
	        					if(newValue != null){
	        						acutalValue = newValue;
	        					}
								newValues[index] = acutalValue;
							}
							newList = newValues;
						}
	        			setOptionPathValue(categoryIndex, optionIndex, newList);

						refreshCompilerParametersField();

					} else if(widget == removeButton){
						int selection = list.getSelectionIndex();
						if(selection < 0){
							return;
						}
						list.remove(selection);
						if(selection > 0){
							list.select(selection - 1);
						} else {
							list.select(0);
						}
						list.showSelection();

						String[] newList = list.getItems();
						if(newList != null && newList.length > 0){
							int count = newList.length;
							String[] newValues = new String[count];
							for (int index = 0; index < count; index++) {
								String newVal = newList[index];
	        					String acutalValue =  newVal;
	        					String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
	        					if(newValue != null){
	        						acutalValue = newValue;
	        					}
								newValues[index] = acutalValue;
							}
							newList = newValues;
						}
	        			setOptionPathValue(categoryIndex, optionIndex, newList);
				
						refreshCompilerParametersField();
					} else if(widget == shiftUpButton){
						int selection = list.getSelectionIndex();
						if(selection <= 0){
							return;
						}
						String items = list.getItem(selection);
						list.remove(selection);
						list.add(items, selection-1);
						list.select (selection-1);
						list.showSelection();

						String[] newList = list.getItems();
						if(newList != null && newList.length > 0){
						int count = newList.length;
						String[] newValues = new String[count];
						for (int index = 0; index < count; index++) {
							String newVal = newList[index];
        					String acutalValue =  newVal;
        					String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
        					if(newValue != null){
        						acutalValue = newValue;
        					}
							newValues[index] = acutalValue;
						}
						newList = newValues;
						}
	        			setOptionPathValue(categoryIndex, optionIndex, newList);

	        			refreshCompilerParametersField();

					} else if(widget == shiftDownButton){
						int selection = list.getSelectionIndex();
						if(selection < 0 ||
							selection == list.getItemCount() - 1
						){
							return;
						}
						String items = list.getItem(selection);
						list.remove(selection);
						list.add(items, selection + 1);
						list.select (selection + 1);
						list.showSelection();

						String[] newList = list.getItems();
						if(newList != null && newList.length > 0){
							int count = newList.length;
							String[] newValues = new String[count];
							for (int index = 0; index < count; index++) {
								String newVal = newList[index];
	        					String acutalValue =  newVal;
	        					String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
	        					if(newValue != null){
	        						acutalValue = newValue;
	        					}
								newValues[index] = acutalValue;
							}
							newList = newValues;
						}
	        			setOptionPathValue(categoryIndex, optionIndex, newList);

	        			refreshCompilerParametersField();
					}
				}
			};
			addButton.addSelectionListener (selectionListener);
			removeButton.addSelectionListener (selectionListener);
			shiftUpButton.addSelectionListener (selectionListener);
			shiftDownButton.addSelectionListener (selectionListener);
		    
			
			final DisposeListener buttonDisposeListener = new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
					Widget widget = e.widget;
					
					if(widget == addButton){
			        	addButton.removeSelectionListener(selectionListener);
					} else if(widget == removeButton){
			        	removeButton.removeSelectionListener(selectionListener);
					} else if(widget == shiftUpButton){
			        	shiftUpButton.removeSelectionListener(selectionListener);
					} else if(widget == shiftDownButton){
			        	shiftDownButton.removeSelectionListener(selectionListener);
					}
		        }
		    };
		    addButton.addDisposeListener(buttonDisposeListener);
		    removeButton.addDisposeListener(buttonDisposeListener);
		    shiftUpButton.addDisposeListener(buttonDisposeListener);
		    shiftDownButton.addDisposeListener(buttonDisposeListener);
	}
	/**
	 * OK button of the AddNewDataSet dialog that was opened last; the dialog keeps it disabled
	 * until both the name and the record length are filled in.
	 */
	private Button okBttn;
	private Table datasetTable;
	/**
	 * Builds a font option as a label, a combo or text field, and a Font button when editable, so
	 * the row has three columns, or two for a limited option. Combo and text rules are the same as
	 * in addFieldOptionToPanel.
	 */
	private void addFontOptionToPanel(Composite panel, final int categoryIndex, final int optionIndex, String shortDescription, String longDescription, boolean limited, boolean disabled) {
		final String defaultValue = getResourceOptions().getOptionDefaultValue(categoryIndex, optionIndex);
		String currentValue = getOptionValue(categoryIndex, optionIndex);
		if(currentValue == null){
			currentValue = defaultValue;
		}
		String[] labelList = getValueListLabels (categoryIndex,optionIndex);

		boolean comboBox = false;
		boolean editable = true;
		if(limited == true){
			comboBox = true;
			editable = false;
		} else if(labelList != null || (defaultValue != null && defaultValue.trim().length() > 0)){
			comboBox = true;
		}

		//
		//	  add new option in a new group.
		//
		Composite par = getFrame (panel, categoryIndex, optionIndex);
		if(par == null){
			par = panel;
		}
		
		final Composite optionGroup = new Composite(par,SWT.NULL);
		GridData optionGroupgridData = new GridData();
		optionGroupgridData.grabExcessHorizontalSpace = true;
		optionGroupgridData.grabExcessVerticalSpace = false;
		optionGroupgridData.verticalAlignment = GridData.CENTER;
		optionGroupgridData.horizontalAlignment = GridData.FILL;
		optionGroup.setLayoutData(optionGroupgridData);
		
		GridLayout optionGroupLayout = new GridLayout();
		if(editable){
			optionGroupLayout.numColumns = 3;
		} else {
			optionGroupLayout.numColumns = 2;
		}
		optionGroupLayout.marginHeight = 0;
		optionGroupLayout.marginWidth = 0;
		optionGroup.setLayout(optionGroupLayout);

		//
		//   'label'
		//
		Label label = new Label (optionGroup, SWT.NONE);
		if(shortDescription != null){
			label.setText (shortDescription + ":");
		} else {
			label.setText ("<no label>:>");
		}
		label.setToolTipText (longDescription);
		if(disabled){
			label.setEnabled(false);
		}

		GridData gridData = new GridData();
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.BEGINNING;
		// A fixed 110-pixel label width, narrower than PROPERTY_LABEL_WIDTH, leaves room for the
		// third column holding the Font button.
		gridData.widthHint = 110;
		label.setLayoutData(gridData);
		
		//
		//    'field'
		//
		Text field = null;
		Combo fieldCombo = null;
		if(comboBox){
			if(editable){
				fieldCombo = new Combo (optionGroup, SWT.DROP_DOWN);
			} else {
				fieldCombo = new Combo (optionGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
			}
			if(disabled){
				fieldCombo.setEnabled(false);
			}
			
			//
			//    set list of items.
			//
			if(labelList != null){
				fieldCombo.setItems (labelList);
			} else {
				fieldCombo.setItems (new String[] {defaultValue});
			}
			GridData fieldComboGridData = new GridData();
			fieldComboGridData.grabExcessHorizontalSpace = true;
			fieldComboGridData.verticalAlignment = GridData.CENTER;
			fieldComboGridData.horizontalAlignment = GridData.FILL;
			fieldCombo.setLayoutData(fieldComboGridData);
			
			//
			//   current value
			//
			if(editable){
				if(currentValue != null){
					fieldCombo.setText(currentValue);
				} else {
					fieldCombo.setText("");
				}
			} else {
				try{
					String currentLabel = getResourceOptions().getLabelFromValueList(currentValue, categoryIndex, optionIndex);
					int index = fieldCombo.indexOf(currentLabel);
					fieldCombo.select(index);
				} catch(Exception e){
				}
			}
			fieldCombo.setToolTipText(longDescription);
			final Combo finalFieldCombo = fieldCombo;
			
			if(editable){
		        final ModifyListener modifyListener = new ModifyListener() {
		           	public void modifyText(ModifyEvent event) {
	        			String acutalValue =  finalFieldCombo.getText();
	        			String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
	        			if(newValue != null){
	        				acutalValue = newValue;
	        			}
	        			setOptionValue(categoryIndex, optionIndex, acutalValue);

	        			refreshCompilerParametersField();
		           	}
		        };
		        fieldCombo.addModifyListener (modifyListener);
			}
			
			final SelectionAdapter selectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionEvent) {
        			String acutalValue =  finalFieldCombo.getText();
        			String newValue = getResourceOptions().getValueFromValueList(acutalValue, categoryIndex, optionIndex);
        			if(newValue != null){
        				acutalValue = newValue;
        			}
        			setOptionValue(categoryIndex, optionIndex, acutalValue);
					
					refreshCompilerParametersField();
				}
			};
			fieldCombo.addSelectionListener(selectionListener);
		    
			fieldCombo.addDisposeListener(new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
		        	finalFieldCombo.removeSelectionListener(selectionListener);
		        }
		    });

		} else {
			field = new Text(optionGroup, SWT.SINGLE | SWT.BORDER);
			//
			//   current value
			//
			if(currentValue != null){
				field.setText(currentValue);
			} else {
				field.setText("");
			}
			field.setToolTipText (longDescription);
			if(disabled){
				field.setEnabled(false);
			}
			GridData fieldGridData = new GridData();
			fieldGridData.grabExcessHorizontalSpace = true;
			fieldGridData.verticalAlignment = GridData.CENTER;
			fieldGridData.horizontalAlignment = GridData.FILL;
			field.setLayoutData(fieldGridData);
			
			final Text finalField = field;
			
	        final ModifyListener myModifyListener = new ModifyListener() {
	           	public void modifyText(ModifyEvent event) {
        			String currentEvent =  finalField.getText();
        			setOptionValue(categoryIndex,optionIndex,currentEvent);
					refreshCompilerParametersField();
	           	}
	        };
	        field.addModifyListener(myModifyListener);
	        
		    field.addDisposeListener(new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
		        	finalField.removeModifyListener(myModifyListener);
		        }
		    });

		}

		//
		//   a 'font button' for values chosen from a font browser
		//
		if(editable){
			Button fontButton = new Button(optionGroup,SWT.PUSH);
			fontButton.setText(getResourceString(FONT_BUTTON_LABEL));
			fontButton.setToolTipText(getResourceString(FONT_BUTTON_TOOLTIP));
			if(disabled){
				fontButton.setEnabled(false);
			}

			GridData browseGridData = new GridData();
			browseGridData.grabExcessHorizontalSpace = false;
			browseGridData.verticalAlignment = GridData.CENTER;
			browseGridData.horizontalAlignment = GridData.BEGINNING;
			fontButton.setLayoutData(browseGridData);

			final Combo finalFieldCombo = fieldCombo;
			final Text finalField = field;
			final boolean finalComboBox = comboBox;

			SelectionAdapter fontListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionEvent) {
					FontDialog dialog = new FontDialog (fontButton.getShell());
					FontData fontData = dialog.open();
					if(fontData == null){
						return;
					}
					String fontName = fontData.getName();
					if(fontName == null || fontName.trim().length() <= 0){
						return;
					}
					// Encodes the chosen font as name, optional style and height. Example: Arial,
					// bold and italic, height 10 gives "Arial-bolditalic-10", and plain Courier at
					// 12 gives "Courier-12". Writing the value into the field fires its modify
					// listener, which records it.
					int style = fontData.getStyle();
					int height = fontData.getHeight();
					String styleString = null;
					if((style & SWT.BOLD) == SWT.BOLD){
						styleString = "bold";
					}
					if((style & SWT.ITALIC) == SWT.ITALIC){
						if(styleString == null){
							styleString = "italic";
						} else {
							styleString = styleString + "italic";
						}
					}
					if(styleString != null){
						styleString = fontName + "-" + styleString;
					} else {
						styleString = fontName;
					}
					String fontValue = styleString + "-" + height;
					if(fontValue != null && fontValue.trim().length() > 0){
						if(finalComboBox){
							finalFieldCombo.setText(fontValue);
						} else {
							finalField.setText(fontValue);
						}
					}
				}
			};
			
			fontButton.addSelectionListener (fontListener);
			fontButton.addDisposeListener(new DisposeListener() {
		        public void widgetDisposed(DisposeEvent e) {
		        	fontButton.removeSelectionListener(fontListener);
		        }
		    });
		}
		
	}
	//*************************************
	//   abstract methods to be implemented by derived classes
	//*************************************
	
	/*
	 *  Return resource locator ID (string) for derived class.
	 */
	protected abstract String getPageId();
	
	/*
	 *  Return options object for derived class.
	 */
	protected abstract ResourceOptions getResourceOptions();


	/**
	 * Retuns the runnable containing the operation to be run that save 
	 * the property settings from the ResourceProperties object.
	 * 
	 * @return the runnable
	 * @see IRunnableWithProgress
	 */
	public IRunnableWithProgress getRunnable(){
		// Returns the save operation. On a local page the use-global flag is written first as a
		// persistent property and removed from the table, unless it holds the sentinel; in that
		// case it stays and goes through the general loop as null. Every pending key is then
		// passed to setOptionValue with the sentinel turned into null. Finally the additional text
		// is written from additionalParametersFieldText, or null when it is empty. A CoreException
		// is rethrown wrapped in InvocationTargetException, and the monitor is always finished.
		IRunnableWithProgress operation = 
			new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException  {
						if(monitor == null){
							monitor = new NullProgressMonitor();
						}
						monitor.beginTask(getResourceString(OP_DESC), 12);
						try {
							if(currentProperties != null){
								if(isLocal() == true){
									String key = getResourceOptions().getResourceOptionType()
											+ "." 
											+ "use_global";
									String value = (String) currentProperties.get(key);
									if(value == "__NULL_VALUE" || "__NULL_VALUE".equalsIgnoreCase(value)){
										value = null;
									}
									if(value != null){
										if(myConfig != null){
											ResourceOptions.setPersistentProperty(myConfig, key, value);
										} else {
											ResourceOptions.setPersistentProperty(myResource, key, value);
										}
										currentProperties.remove(key);
									}
								}

								// Hashtable enumeration order is unspecified, so keys are saved in
								// no particular order; entries other than the use-global flag
								// remain in the table after saving.
								Enumeration keyIter = currentProperties.keys();
								while(keyIter.hasMoreElements()){
									String key = (String)(keyIter.nextElement());
									String value = (String) currentProperties.get(key);
									if(value == "__NULL_VALUE" || "__NULL_VALUE".equalsIgnoreCase(value)){
										value = null;
									}
									if(myConfig != null){
										getResourceOptions().setOptionValue(myProject, myConfig, key, value);
									} else {
										getResourceOptions().setOptionValue(myProject, myResource, key, value);
									}
								}
							}

							String key = getResourceOptions().getResourceOptionType()
								+ "." 
								+ "additional";

							// The additional key is written again here from the field's remembered
							// text, after any pending entry under the same key went through the
							// loop above.
							if(additionalParametersFieldText != null){
								additionalParametersFieldText = additionalParametersFieldText.trim();
							}
							
							if(additionalParametersFieldText != null && additionalParametersFieldText.length() > 0 ){
								if(myConfig != null){
									getResourceOptions().setOptionValue(myProject, myConfig, key, additionalParametersFieldText);
								} else {
									getResourceOptions().setOptionValue(myProject, myResource, key, additionalParametersFieldText);
								}
							} else {
								if(myConfig != null){
									getResourceOptions().setOptionValue(myProject, myConfig, key, null);
								} else {
									getResourceOptions().setOptionValue(myProject, myResource, key, null);
								}

							}
						} catch (CoreException e){
							throw new InvocationTargetException(e);
						} finally {
							monitor.done();
						}
					}
				};
				return operation;
	}
 

	/**
	 * Records the use-global choice, "false" or the sentinel for true, and enables or disables the
	 * top-level widgets to match. It then rebuilds the options, so that getOptionValue reads the
	 * project's values when the flag is on, and refreshes the preview and the additional field.
	 * Example: checking the box on a file's page shows the project's values, greyed out.
	 */
	private void setUseGlobal(boolean useGlobal){
		setChanged(true);
		useGlobalSettings = useGlobal;

		String key = getResourceOptions().getResourceOptionType()
			+ "." 
			+ "use_global";
		
		if(currentProperties == null){
			currentProperties = new Hashtable<Object,Object>();
		}

		String value = null;
		
		if(useGlobalSettings){
			value = "__NULL_VALUE";
		} else {
			value = "false";
		}
		currentProperties.put(key, value);
		
		if(useGlobalSettings == false){
			if(categoryLabel != null)
				categoryLabel.setEnabled(true);
			if(categoryCombo != null)
				categoryCombo.setEnabled(true);
			if(categoryOptionsGroup != null)
				categoryOptionsGroup.setEnabled(true);
			if(additionalParametersLabel != null)
				additionalParametersLabel.setEnabled(true);
			if(additionalParametersField != null)
				additionalParametersField.setEnabled(true);
			if(parametersGroup != null)
				parametersGroup.setEnabled(true);
		} else {
			if(categoryLabel != null)
				categoryLabel.setEnabled(false);
			if(categoryCombo != null)
				categoryCombo.setEnabled(false);
			if(categoryOptionsGroup != null)
				categoryOptionsGroup.setEnabled(false);
			if(additionalParametersLabel != null)
				additionalParametersLabel.setEnabled(false);
			if(additionalParametersField != null)
				additionalParametersField.setEnabled(false);
			if(parametersGroup != null)
				parametersGroup.setEnabled(false);
		}
		refreshCategoryOptionsPanel(categoryOptionsGroup);
		refreshCompilerParametersField();
		refreshAdditionalParametersField();
	}
	
	/**
 	 * Sets the default values of the page. The reset values are kept in the
 	 * current properties set until they are saved.
	 */
	public void performDefaults() {
		//
		//     reset to defaults any existing custom settings
		//

		setChanged(true);
		// The categories are reset in the pending table first, so that the rebuild and the
		// refreshes right after it show the reset values.
		setAllToDefaults();
		refreshCategoryOptionsPanel (categoryOptionsGroup);
		refreshCompilerParametersField();
		refreshAdditionalParametersField();
		
		if(isLocal() == true){
			// setSelection does not send a selection event, so setUseGlobal is called directly;
			// this rebuilds the page once more with global settings on.
			if(useGlobalButton != null && useGlobalButton.isDisposed() == false){
				useGlobalButton.setSelection(true);
			}
			setUseGlobal(true);
		}
	}
	
	/**
	 * Resets every category counted by the combo items, and does nothing once the combo is gone.
	 */
	private void setAllToDefaults(){		
		if( categoryCombo == null || categoryCombo.isDisposed()) 
	    	return;
		
		int categories = categoryCombo.getItemCount();
		for(int i = 0; i < categories;++ i){
			setToDefault(i);
		}
		// When the modify listener is attached, this setText already stores the sentinel for the
		// additional key and marks the page changed.
		additionalParametersField.setText("");		
		additionalParametersFieldText = "";
		String key = getResourceOptions().getResourceOptionType()
		+ "." 
		+ "additional";

		if(currentProperties != null){
			currentProperties.put(key, "__NULL_VALUE");
		}
	}
	
	/**
	 * Puts each option's initial value from getOptionInitialValue into the pending table, or the
	 * sentinel when it has none. This bypasses setOptionValue, so a value equal to the default is
	 * stored as it is instead of as the sentinel.
	 */
	private void setToDefault(int categoryIndex){
		if(currentProperties == null){
			currentProperties = new Hashtable<Object,Object>();
		}
		String category = getResourceOptions().getCategory(categoryIndex);
		if(category == null){
			return;
		}
		String[] optionNames = getResourceOptions().getOptions(category);
		if(optionNames == null){
			return;
		}
		for(String option : optionNames){
            String value = getResourceOptions().getOptionInitialValue(category,option);
            if(value == null){
            	value = "__NULL_VALUE";
            }
			String key = getResourceOptions().getResourceOptionType()
			+ "." 
			+ category
			+ "." 
			+ option 
			+ "." 
			+ "value";        
            currentProperties.put(key, value); 
		}
	}
	
    /**
     * The preview text comes entirely from getParameters, given the target and the pending table,
     * which may still be null; a null result shows an empty field.
     */
    private void refreshCompilerParametersField(){
    	if(parametersField == null || parametersField.isDisposed()){
    		return;
    	}
    	
		//
		//  refresh current parameters list
		//
    	String optionsList = null;
		if(myConfig != null){
	    	optionsList = getResourceOptions().getParameters(myProject, myConfig, currentProperties,false);
		} else {
	    	optionsList = getResourceOptions().getParameters(myProject, myResource, currentProperties,false);
		}
    	if(optionsList == null){
    		optionsList = "";
    	}

    	parametersField.setText (optionsList);
    }
    
    
    /**
     * Chooses the additional text: a pending value first, else a stored property. A global page,
     * or a local page under global settings, reads from the configuration when no project was
     * resolved and otherwise from the project. A local page with its own settings reads from the
     * configuration or the resource. The sentinel counts as empty.
     */
    private void refreshAdditionalParametersField(){
    	if(additionalParametersField == null || additionalParametersField.isDisposed()){
    		return;
    	}
    	
		//
		//  refresh current additional parameters
		//
		String key = getResourceOptions().getResourceOptionType()
			+ "." 
			+ "additional";
		String value = null;
		
		if(currentProperties != null){
			value = (String) currentProperties.get(key);
		}

		if(value == null){
			if(isLocal() == false){
				if(myConfig != null && myProject == null){
					value = ResourceOptions.getPersistentProperty(myConfig, key);
				} else {
					value = ResourceOptions.getPersistentProperty(myProject, key);
				}
			} else {
				if(useGlobalSettings){
					if(myConfig != null && myProject == null){
						value = ResourceOptions.getPersistentProperty(myConfig, key);
					} else {
						value = ResourceOptions.getPersistentProperty(myProject, key);
					}
				} else {
					if(myConfig != null){
						value = ResourceOptions.getPersistentProperty(myConfig, key);
					} else {
						value = ResourceOptions.getPersistentProperty(myResource, key);
					}
				}
			}
		}

		if(value == "__NULL_VALUE" || "__NULL_VALUE".equalsIgnoreCase(value)){
    		value = null;
		}

		// setText is skipped when both the remembered text and the widget already hold the value,
		// because setText would fire the modify listener and mark the page changed.
		if(value != null && value.length() > 0){
			if(value.equals(additionalParametersFieldText) && value.equals(additionalParametersField.getText())){
				value = null;
			} else {
				additionalParametersField.setText (value);
				additionalParametersFieldText = value;
			}
		} else {
			// An empty result clears the field only when the field or the remembered text still
			// holds something.
			if(additionalParametersFieldText != "" || !"".equals (additionalParametersField.getText())){
				additionalParametersField.setText ("");
				additionalParametersFieldText = "";
			}
		}
    }
    
	/**
	 * Get the resource string based on the key.
	 *
	 * @param key the key
	 *
	 * @return the resource string
	 */
	
	protected String getResourceString(String key) {
		// Example: with the suffix ".op_desc", the key is getPageId() + ".op_desc"; when the
		// lookup returns null or echoes the key back, "ResourceProperties.op_desc" is tried, and
		// that result is returned as it is, even if it also misses.
		String fullKey = getPageId() + key;
		String result = EPLIPlugin.getResourceString(fullKey);
		if ((result == null) || result.equals(fullKey)) {
			//
			//    if not found, try default 
			//
			fullKey = PAGE_NAME + key;
			result = EPLIPlugin.getResourceString(fullKey);
		}
		
		return result;
	}
	
   /**
    * Delegates entirely to the options object; pending edits in currentProperties are not
    * involved.
    */
   public void copySettings(IProject destProject,ILaunchConfigurationWorkingCopy config) {
		ResourceOptions propertyOptions = getResourceOptions();
		propertyOptions.copySettings(destProject, config);
	}
 
   /**
    * Modal dialog that edits one dataset row: name, append flag, charset and record length. open
    * builds and shows the shell, fills it from an existing row, and runs an event loop until the
    * shell is disposed. It returns the text from getStringDsnAttr after OK, and null otherwise.
    */
   public class AddNewDataSet extends Dialog {
	
	   	/**
	   	 * Stays null unless OK is pressed; Cancel sets it back to null, and closing the window
	   	 * leaves it unchanged.
	   	 */
	   	protected Object result;
	   	
	   	protected Shell addShell;
	   	private Text dsnameText;
	   	private Button appendCheck;
	   	private Combo charsetCombo;
	   	private Text lreclText;
	   	
		/**
		 * Vetoes any insertion that contains a non-digit, so pasting "12a" is rejected as a whole;
		 * deletions carry empty text and always pass.
		 */
		Listener numericVerifyListener = new Listener() {
			public void handleEvent(Event ev) {
				String str = ev.text;
				char[] text = new char[str.length()];
				str.getChars(0, text.length, text, 0);
				for (int i = 0; i < text.length; i += 1) {
					if (!('0' <= text[i] && text[i] <= '9')) {
						ev.doit = false;
						return;
					}
				}
			}
		};
		
	   	/**
	   	 * Create the dialog.
	   	 * @param parent
	   	 * @param style
	   	 */
	   	public AddNewDataSet(Shell parent, int style) {
	   		super(parent, style);
	   		// This text is stored on the Dialog, but the shell built in createContents sets its
	   		// own title, "Add".
	   		setText("SWT Dialog");
	   	}
	
	   	/**
	   	 * Open the dialog.
	   	 * @return the result
	   	 */
	   	public Object open(String dataset) {
	   		createContents();
	   		addShell.open();
	   		addShell.layout();
	   		// A null argument would throw on isEmpty, so callers pass "" for a new row; filling
	   		// happens after open, so setText calls reach the modify listener and can enable OK.
	   		if(!dataset.isEmpty()){
	   			initialize(dataset);
	   			
	   		}
	   		
	   		// The nested loop blocks the caller while still dispatching UI events, until OK,
	   		// Cancel or the window close disposes the shell.
	   		Display display = getParent().getDisplay();
	   		while (!addShell.isDisposed()) {
	   			if (!display.readAndDispatch()) {
	   				display.sleep();
	   			}
	   		}
	   		return result;
	   	}
	
	   	/**
	   	 * Create contents of the dialog.
	   	 */
	   	private void createContents() {
	   		addShell = new Shell(getParent(), SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
	   		addShell.setSize(306, 242);
	   		addShell.setText("Add");
	   		addShell.setLayout(new GridLayout(3, false));
	   		
	   		Label lblDatasetName = new Label(addShell, SWT.NONE);
	   		lblDatasetName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	   		lblDatasetName.setText("Dataset Name:");
	   		
	   		dsnameText = new Text(addShell, SWT.BORDER);
	   		GridData gd_text = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
	   		gd_text.widthHint = 116;
	   		dsnameText.setLayoutData(gd_text);
	   		
	   		appendCheck = new Button(addShell, SWT.CHECK);
	   		appendCheck.setText("Append");
	   		
	   		Label lblCharset = new Label(addShell, SWT.NONE);
	   		lblCharset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	   		lblCharset.setText("Charset:");
	   		
	   		charsetCombo = new Combo(addShell, SWT.READ_ONLY);
	   		charsetCombo.setItems(new String[] {"EBCIDIC", "ASCII"});
	   		charsetCombo.setText("ASCII");
	   		// Empty labels fill unused cells of the three-column grid so that each field starts a
	   		// new row.
	   		new Label(addShell, SWT.NONE);
	   		
	   		Label lblLrecl = new Label(addShell, SWT.NONE);
	   		lblLrecl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	   		lblLrecl.setText("LRecL:");
	   		
	   		lreclText = new Text(addShell, SWT.BORDER);
	   		GridData gd_text_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
	   		gd_text_1.widthHint = 76;
	   		lreclText.setLayoutData(gd_text_1);
	   		
	   		// The verify listener is attached before the default "512" is set, so the default is
	   		// checked too; the limit allows at most 8 digits.
	   		lreclText.addListener (SWT.Verify, numericVerifyListener);
	   		lreclText.setText("512");
	   		lreclText.setTextLimit(8);
	   		
	   		new Label(addShell, SWT.NONE);
	   		new Label(addShell, SWT.NONE);
	   		
	   		Button button = new Button(addShell, SWT.NONE);
	   		button.addSelectionListener(new SelectionAdapter() {
	   			@Override
	   			public void widgetSelected(SelectionEvent e) {
	   				result=null;
	   				addShell.close();
	   			}
	   		});
	   		button.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, true, 1, 1));
	   		button.setText("Cancel");
	   		
	   		okBttn = new Button(addShell, SWT.NONE);
	   		okBttn.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1));
	   		okBttn.addSelectionListener(new SelectionAdapter() {
	   			@Override
	   			public void widgetSelected(SelectionEvent e) {
	   				result=getStringDsnAttr();
	   				addShell.close();
	   			}
	   		});
	   		// OK starts disabled, and the modify listener below enables it once both the name and
	   		// the record length are non-empty; the default "512" is set before that listener
	   		// exists.
	   		okBttn.setEnabled(false);
	   		okBttn.setText("OK");
	   		
	   		ModifyListener  lsnr= new ModifyListener() {
	               	public void modifyText(ModifyEvent event) {
               		if(dsnameText.getText().isEmpty() || lreclText.getText().isEmpty())
               			okBttn.setEnabled(false);
               		else
               			okBttn.setEnabled(true);
	               		
	               }
	           };
	        lreclText.addModifyListener(lsnr);
	        dsnameText.addModifyListener(lsnr);
	   	}
	   	
	   	/**
	   	 * Fills the fields from a row in the getStringDsnAttr format, split on commas and then on
	   	 * '='; unknown keys are ignored. Example: "DSNName=A.B,Append=N,Charset=ASCII,Lrecl=80"
	   	 * fills name A.B, leaves Append unchecked, selects ASCII and sets 80. Only "Y" checks
	   	 * Append.
	   	 */
	   	private void initialize(String dataset) {
	   		String[] parts=dataset.split(","); 
	   		for (String part : parts) {
				String[] keyValue = part.split("=");
				if(keyValue[0].equals("DSNName"))
					dsnameText.setText(keyValue[1]);
				else if(keyValue[0].equals("Append"))
					appendCheck.setSelection(keyValue[1].equals("Y")?true:false);
				else if(keyValue[0].equals("Charset"))
					charsetCombo.setText(keyValue[1]);
				else if(keyValue[0].equals("Lrecl"))
					lreclText.setText(keyValue[1]);
			}	
					
		}

		/**
		 * Example output: name A.B, Append checked, ASCII and 512 give
		 * "DSNName=A.B,Append=Y,Charset=ASCII,Lrecl=512"; initialize reads the same form back.
		 */
		public String getStringDsnAttr(){
	   		return "DSNName="+dsnameText.getText()+","+"Append="+(appendCheck.getSelection()?"Y":"N")+","+"Charset="+charsetCombo.getText()+","+"Lrecl="+lreclText.getText();
	   		
	   	}
	   	
	   	
	   }
	  

}
