/*
 * Builds the tabbed property page for a COBOL project and applies its choices. At construction it
 * scans the plugin's project_templates directory and reads each template's layered template
 * properties. It sorts the templates by their order value and keeps name, category, descriptions,
 * icon, dependency path and compile and execution settings in parallel arrays. createControl shows
 * a template tree with a detail pane for new projects, plus a tab of folder names that are either
 * fixed defaults or user-edited text cached in string fields. init must supply the project before
 * the runnable from getRunnable runs; it creates the folders for new projects, records every
 * folder path through CobolCore, then copies the selected template's files and writes its settings
 * as persistent resource properties.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.util.TabFolderLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * One instance holds both the parsed template data and the widget references; the folder Text
 * fields are set to null when the directory tab is disposed, while the cached folder strings keep
 * their last values.
 */
public class CobolProjectProperties {
    
    private final static String PGM= "CobolProjectProperties"; //$NON-NLS-1$.
	private final static String PAGE_NAME= "CobolProjectProperties"; //$NON-NLS-1$.
    /**
     * Keys resolved through CobolPlugin.getResourceString for tab titles, the detail group title
     * and the progress sub-task messages shown while the runnable works.
     */
    private final static String TEMPLATE_PAGE_TITLE= "CobolProjectProperties.template_page_title"; //$NON-NLS-1$.
    private final static String DIR_PAGE_TITLE= "CobolProjectProperties.dir_page_title"; //$NON-NLS-1$.
    private final static String OP_DESC= "CobolProjectProperties.op_desc"; //$NON-NLS-1$.
    private final static String DETAIL_TITLE= "CobolProjectProperties.detail_title"; //$NON-NLS-1$.
    private final static String CREATING_TEMPLATE_FILE_MSG= "CobolProjectProperties.creating_template_file_msg"; //$NON-NLS-1$.
    private final static String CREATING_FROM_TEMPLATE_MSG= "CobolProjectProperties.creating_from_template_msg"; //$NON-NLS-1$.
    private final static String INITIALIZING_DFT_COMPILE_SETTINGS_MSG= "CobolProjectProperties.initializing_dft_compile_settings_msg"; //$NON-NLS-1$.
    private final static String INITIALIZING_DFT_EXEC_SETTINGS_MSG= "CobolProjectProperties.initializing_dft_exec_settings_msg"; //$NON-NLS-1$.
    private final static String CREATING_PROJECT_FOLDERS_MSG= "CobolProjectProperties.creating_project_folders_msg"; //$NON-NLS-1$.
	
    private final static String USE_DEFAULT_DIR_NAMES= "CobolProjectProperties.use_default_dir_names"; //$NON-NLS-1$.
	private final static String DIR_GROUP_TITLE= "CobolProjectProperties.dir_group_title"; //$NON-NLS-1$.
	private final static String COBOL_SOURCE_FOLDER_LABEL= "CobolProjectProperties.cobol_source_folder_label"; //$NON-NLS-1$.
	private final static String COPYLIB_FOLDER_LABEL= "CobolProjectProperties.copylib_folder_label"; //$NON-NLS-1$.
	private final static String JAVA_SOURCE_FOLDER_LABEL= "CobolProjectProperties.java_source_folder_label"; //$NON-NLS-1$.
	private final static String LISTING_FOLDER_LABEL= "CobolProjectProperties.listing_folder_label"; //$NON-NLS-1$.
	private final static String RESOURCES_FOLDER_LABEL= "CobolProjectProperties.resources_folder_label"; //$NON-NLS-1$.
	private final static String INTERMEDIATE_FOLDER_LABEL= "CobolProjectProperties.intermediate_folder_label"; //$NON-NLS-1$.
	private final static String BUILD_OUTPUT_FOLDER_LABEL= "CobolProjectProperties.build_output_folder_label"; //$NON-NLS-1$.
	private final static String WORKING_DIR_FOLDER_LABEL= "CobolProjectProperties.working_dir_folder_label"; //$NON-NLS-1$.

    /**
     * Template layout on disk: project_templates/<templateDir>/template*.properties, with the
     * property keys below matched after the file's keys are lowercased in initTemplateSettings.
     */
    private final static String TEMPLATE_DIR= "project_templates"; //$NON-NLS-1$.
	private final static String TEMPLATE_PROPERTIES= "template"; //$NON-NLS-1$.
	private final static String NAME_PROPERTY= "name"; //$NON-NLS-1$.
	private final static String CATEGORY_PROPERTY= "category"; //$NON-NLS-1$.
	private final static String ICON_PROPERTY= "icon"; //$NON-NLS-1$.
	private final static String SHORT_DESC_PROPERTY= "description.short"; //$NON-NLS-1$.
	private final static String LONG_DESC_PROPERTY= "description.long"; //$NON-NLS-1$.
	private final static String DEPENDENCY_PATH_PROPERTY= "dependency_path"; //$NON-NLS-1$.
    private final static String ORDER_PROPERTY= "order"; //$NON-NLS-1$.

    /**
     * Default folder names used when useDefaultDirs is true; the same names, plus "project", are
     * the template subfolder names that executeTemplate maps onto the configured project folders.
     */
    private final static String COBOL_SOURCE_FOLDER= "cobol_source"; //$NON-NLS-1$.
    private final static String COPYLIB_FOLDER= "copylib"; //$NON-NLS-1$.
    private final static String JAVA_SOURCE_FOLDER= "java_source"; //$NON-NLS-1$.
    private final static String RESOURCES_FOLDER= "resources"; //$NON-NLS-1$.
    private final static String LISTING_FOLDER= "listing"; //$NON-NLS-1$.
    private final static String INTERMEDIATE_FOLDER= "intermediate_java_code"; //$NON-NLS-1$.
    private final static String BUILD_OUTPUT_FOLDER= ".executable"; //$NON-NLS-1$.
    private final static String WORKING_DIR_FOLDER= "workdir"; //$NON-NLS-1$.
    private final static String PROJECT_DIR_FOLDER= "project"; //$NON-NLS-1$.

    private final static int LABEL_WIDTH= 160;
    private final static int TREE_VIEWER_HEIGHT= 100;
    
    /**
     * Returned by the tree content provider when a node has no children, so the viewer receives an
     * empty array rather than null.
     */
    private final static Object[] EMPTY_ARRAY= new Object[] { };

    /**
     * Decides whether the template tab is built, whether folders are created and whether a
     * template is applied by the runnable.
     */
    private boolean isNewProject;
    private IProject myProject;
    
    private String pluginDir;
    private String templatePath;
    /**
     * templateDirArray and the template* arrays below are parallel and indexed by a template's
     * position after sortByOrder, so index i in every array describes the same template directory.
     */
    private File[] templateDirArray;
    private int numTemplates= 0;
    private String[] templateName;
    private String[] templateCategory;
    private String[] templateIconPath;
    private String[] templateShortDesc;
    private String[] templateLongDesc;
    private String[] templateDependencyPath;
    private Image[] templateImage;
	private Text detailLabel;
    private String lineSep;
	/**
	 * Per template, a names vector and a values vector kept in the same order; an entry stays null
	 * when that template defines no compile (or execution) setting keys.
	 */
	private Vector<String>[]   compileSettingsPropertyNames= null;
    private Vector<String>[]   compileSettingsPropertyValues= null;
    private Vector<String>[]   execSettingsPropertyNames= null;
    private Vector<String>[]   execSettingsPropertyValues= null;

    /**
     * Index of the template last selected in the tree; read by the runnable and by
     * getDependenciesPath, and reset to 0 each time the template control is built.
     */
    private int currentTemplate;
	
	/**
	 * True while the "use default names" check box is selected; the folder path getters then
	 * ignore the text fields and use the constant names.
	 */
	private boolean useDefaultDirs= true;
	private Text cobolSourceFolderField;
	private Text copylibFolderField;
	private Text javaSourceFolderField;
	private Text listingFolderField;
	private Text resourcesFolderField;
	private Text intermediateFolderField;
	private Text buildOutputFolderField;
	private Text workingDirFolderField;
	
	/**
	 * Trimmed copies of the folder text fields, refreshed by the modify listener and again at the
	 * start of the runnable, so the path getters still have values after the widgets are disposed.
	 */
	private String cobolSourceFieldText;
	private String copylibFieldText;
	private String javaSourceFieldText;
	private String listingFieldText;
	private String resourcesFieldText;
	private String intermediateFieldText;
	private String buildOutputFieldText;
	private String workingDirFieldText;
	


	/**
	 * Template data is loaded here, before any control exists, so createControl and the runnable
	 * can rely on numTemplates and the parallel arrays being filled.
	 */
	public CobolProjectProperties(IStatusChangeListener newStatusChangedListener, boolean isNewProject) {

	    super();
	    this.isNewProject= isNewProject;
	    myProject= null;
	    
        // Falls back to "\n" when the property is unavailable, so convertNewLines always has a
        // non-null separator to insert.
        try {
            lineSep= System.getProperty("line.separator"); //$NON-NLS-1$.
        } catch(Exception e) { }
        if (lineSep == null) {
            lineSep= "\n"; //$NON-NLS-1$.
        }

		pluginDir= CobolPlugin.getDefault().getPluginDir();
		initTemplateSettings();
	}

	/**
	 * Method for initializing data.
	 */
	public void init(IProject myProject, boolean forceReinit) {
    
	    // myProject must not be null here, because equals is called on it; the stored project only
	    // changes when a different project arrives or forceReinit is set.
	    if (!myProject.equals(this.myProject) || forceReinit) {
            this.myProject= myProject;
        }
	}

	/**
	 * Returns <pluginDir>/project_templates using the platform file separator, or null when the
	 * plugin directory is unknown.
	 */
	private String getTemplateLocation() {
	    
	    if (pluginDir == null) {
	        return null;
		} else {
			return pluginDir + File.separator + TEMPLATE_DIR;
		}
	}

	/**
	 * Merges up to three files into one Properties object in order: template.properties, then
	 * template_<language>.properties, then template_<language>_<region>.properties, so a more
	 * specific file overrides keys of a less specific one.
	 */
	private Properties getTemplateProperties(File templateDir) {

	    String language= System.getProperty("user.language"); //$NON-NLS-1$
	    String region= System.getProperty("user.region");
	    	    
		Properties properties= null;

		// For example, with language "de" and all three files present, a name key in
		// template_de.properties replaces the one from template.properties, and the regional file
		// can replace both.
		File templatePropertiesFile= new File(templateDir, TEMPLATE_PROPERTIES + ".properties"); //$NON-NLS-1$
		if (templatePropertiesFile.exists()) {
			properties= loadTemplateProperties(properties, templatePropertiesFile);
		}
		
		File templateLanguagePropertiesFile= new File(templateDir, TEMPLATE_PROPERTIES + '_' + language + ".properties"); //$NON-NLS-1$
        if (templateLanguagePropertiesFile.exists()) {
            properties= loadTemplateProperties(properties, templateLanguagePropertiesFile);
        }
		
		File templateRegionPropertiesFile= new File(templateDir, TEMPLATE_PROPERTIES + '_' + language + '_' + region + ".properties"); //$NON-NLS-1$
        if (templateRegionPropertiesFile.exists()) {
            properties= loadTemplateProperties(properties, templateRegionPropertiesFile);
        }

		// Null when none of the three files exists; initTemplateSettings uses that null to decide
		// a directory is not a template.
		return properties;
	}

	/**
	 * Loads one file into existingProperties, creating a new Properties only after the stream has
	 * opened; when opening fails the passed-in object, possibly null, is returned unchanged.
	 */
	private Properties loadTemplateProperties(Properties existingProperties, File templatePropertiesFile) {
		
	    Properties properties= existingProperties;
	    FileInputStream in= null;
		try {
			in= new FileInputStream(templatePropertiesFile);
			if (properties == null) {
				properties= new Properties();
			}
			properties.load(in);
		} catch(Exception e) {
		    CobolPlugin.log(e);
		} finally {
		    try {
		        if (in != null) {
		            in.close();
		        }
			} catch(IOException e2) { }
		}
		return properties;
	}

    /**
     * Replaces every '\n' with the platform line separator. With lineSep "\r\n", "a\nb\n" becomes
     * "a\r\nb\n" and then, because the second '\n' is the last character, "a\r\nb\r\n"; null stays
     * null.
     */
    private String convertNewLines(String newLines) {
        
        if (newLines == null) {
            return null;
        }

        int newLineOffset= 0;
        int relEndOfLine= 0;
        while(true) {
            relEndOfLine= newLines.indexOf('\n', newLineOffset);
            if (relEndOfLine < 0) {
                return newLines;
            }
            // A newline at the very end is handled separately because substring(relEndOfLine + 1)
            // would be the empty tail and the loop can stop at once.
            if (relEndOfLine + 1 == newLines.length()) {
                newLines= newLines.substring(0, relEndOfLine) +
                        lineSep;
                break;
            }
            newLines= newLines.substring(0, relEndOfLine) + lineSep +
                    newLines.substring(relEndOfLine + 1);
            // The search resumes after the inserted separator, so a "\n" inside lineSep itself is
            // not found and replaced again.
            newLineOffset= relEndOfLine + lineSep.length();
        }

        return newLines;
    }

    /**
     * Turns each "//" in a template value into File.separator, for example "lib//x.cpy" becomes
     * "lib\x.cpy" on Windows and "lib/x.cpy" on Unix; null stays null and a string without "//" is
     * returned as is.
     */
    private String convertFileSeparators(String stringWithSeparators) {
        
        if (stringWithSeparators == null) {
            return null;
        }

        int newLineOffset= 0;
        int relEndOfLine= 0;
        while(true) {
            relEndOfLine= stringWithSeparators.indexOf("//", newLineOffset);
            if (relEndOfLine < 0) {
                return stringWithSeparators;
            }
            if (relEndOfLine + 2  == stringWithSeparators.length()) {
                stringWithSeparators= stringWithSeparators.substring(0, relEndOfLine) +
                        File.separator;
                break;
            }
            stringWithSeparators= stringWithSeparators.substring(0, relEndOfLine) +
                    File.separator + stringWithSeparators.substring(relEndOfLine + 2);
            newLineOffset= relEndOfLine + 2;
        }

        return stringWithSeparators;
    }

    /**
     * Turns each "::" into File.pathSeparator, so "a::b" becomes "a;b" on Windows and "a:b" on
     * Unix; setCompileProperty, setExecProperty and getDependenciesPath apply it before
     * convertFileSeparators.
     */
    private String convertPathSeparators(String stringWithSeparators) {
        
        if (stringWithSeparators == null) {
            return null;
        }

        int newLineOffset= 0;
        int relEndOfLine= 0;
        while(true) {
            relEndOfLine= stringWithSeparators.indexOf("::", newLineOffset);
            if (relEndOfLine < 0) {
                return stringWithSeparators;
            }
            if (relEndOfLine + 2 == stringWithSeparators.length()) {
                stringWithSeparators= stringWithSeparators.substring(0, relEndOfLine) +
                        File.pathSeparator;
                break;
            }
            stringWithSeparators= stringWithSeparators.substring(0, relEndOfLine) +
                    File.pathSeparator + stringWithSeparators.substring(relEndOfLine + 2);
            newLineOffset= relEndOfLine + 2;
        }

        return stringWithSeparators;
    }

    /**
     * Bubble sort of the first numElements entries, ascending by order value, that swaps the
     * directory and properties arrays in step so all three stay aligned. For orders [2, 0, 2] on
     * directories b, a, c the result is a(0), b(2), c(2).
     */
    private static final void sortByOrder(int numElements,
                                          int[] orderArray,
                                          File[] templateDirArray,
                                          Properties[] templateProperties) {

        if (orderArray == null) {
            return;
        }
        
        int tempOrder= 0;
        int order2= 0;
        File tempDir= null;
        File dir2= null;
        Properties tempProps= null;
        Properties props2= null;

        for (int i= numElements-1; i >= 0; i--) {
            for (int j= 0; j < i; j++) {
                tempOrder= orderArray[j];
                order2= orderArray[j+1];
                if (tempOrder > order2) {
                    orderArray[j]= order2;
                    orderArray[j+1]= tempOrder;
                    
                    tempDir= templateDirArray[j];
                    templateDirArray[j]= templateDirArray[j+1];
                    templateDirArray[j+1]= tempDir;
                    
                    tempProps= templateProperties[j];
                    templateProperties[j]= templateProperties[j+1];
                    templateProperties[j+1]= tempProps;
                } else if (tempOrder == order2) {
                    tempDir= templateDirArray[j];
                    dir2= templateDirArray[j+1];
                    if ((tempDir != null) && (dir2 != null) &&
                            (tempDir.getName() != null) && (dir2.getName() != null) &&
                            (tempDir.getName().compareTo(dir2.getName()) > 0)) {
                        orderArray[j]= order2;
                        orderArray[j+1]= tempOrder;
                        templateDirArray[j]= dir2;
                        templateDirArray[j+1]= tempDir;
                        tempProps= templateProperties[j];
                        templateProperties[j]= templateProperties[j+1];
                        templateProperties[j+1]= tempProps;
                    }
                }
            }
        }
    }

	/**
	 * Fills the template arrays in three passes: collect subdirectories that have at least one
	 * template properties file, read each one's order and properties and sort them, then copy the
	 * known keys into the parallel arrays. When the location is not a directory, or is empty,
	 * numTemplates stays 0 and the arrays stay null.
	 */
	private void initTemplateSettings() {
	    
	    templatePath= getTemplateLocation();
	    File templateLocationHandle= new File(templatePath);
	    if (!templateLocationHandle.isDirectory()) {
	        return;
	    }
	    
	    String[] cList= templateLocationHandle.list();
	    if (cList == null) {
	        return;
	    }
	    int arrayLen= cList.length;

	    if (arrayLen == 0) {
	        return;
	    }
	    
	    File tempFile= null;
	    Vector v= new Vector();
        numTemplates= 0;
	    for (int i= 0; i < arrayLen; i++) {
	        tempFile= new File(templateLocationHandle, cList[i]);
	        if (tempFile.isDirectory()) {
	            // A subdirectory without any template*.properties file is not counted as a
	            // template.
	            if (getTemplateProperties(tempFile) != null) {
	                v.addElement(tempFile);
	                numTemplates++;
	            }
	        }
	    }
	    
	    templateDirArray= new File[numTemplates];
	    v.copyInto(templateDirArray);
	    
        int[] orderArray= new int[numTemplates];
        Properties[] templatePropertiesArray= new Properties[numTemplates];
	    Properties tempProps= null;
	    for (int i= 0; i < numTemplates; i++) {
	        // The properties are read a second time; if a file vanished since the first pass, the
	        // count is cut to the templates read so far and later passes only look at those.
	        tempProps= getTemplateProperties(templateDirArray[i]);
	        if (tempProps == null) {
	            numTemplates= i;
	            break;
	        }
	        // A missing or non-numeric order value is treated as 0, placing such templates among
	        // the first, sorted by name among themselves.
	        String orderString= tempProps.getProperty(ORDER_PROPERTY);
	        if (orderString == null) {
	            orderArray[i]= 0;
	        } else {
	            try {
        	        orderArray[i]= Integer.parseInt(orderString);
	            } catch(Exception e) {
	                orderArray[i]= 0;
	            }
	        }
	        templatePropertiesArray[i]= tempProps;
	    }
	    // Sorting happens before the name, category and settings arrays are built, so those arrays
	    // follow the sorted order as well.
	    sortByOrder(numTemplates, orderArray, templateDirArray, templatePropertiesArray);
	    
        templateIconPath= new String[numTemplates];
	    templateName= new String[numTemplates];
	    templateCategory= new String[numTemplates];
	    templateImage= new Image[numTemplates];
	    templateShortDesc= new String[numTemplates];
	    templateLongDesc= new String[numTemplates];
        templateDependencyPath= new String[numTemplates];
        compileSettingsPropertyNames= new Vector[numTemplates];
        compileSettingsPropertyValues= new Vector[numTemplates];
        execSettingsPropertyNames= new Vector[numTemplates];
        execSettingsPropertyValues= new Vector[numTemplates];
	    
	    String currentKey= null;
	    // Setting keys are selected by the resource option type reported by CompilerOptions and
	    // ExecutionOptions, either directly or with a "local_" prefix; the local form names a
	    // single file and is decoded in executeTemplate.
	    String compPrefix= CompilerOptions.getDefault().getResourceOptionType();
	    String compLocalPrefix= "local_" + compPrefix; //$NON-NLS-1$
	    String execPrefix= ExecutionOptions.getDefault().getResourceOptionType();
	    String execLocalPrefix= "local_" + execPrefix; //$NON-NLS-1$
	    // Keys not matching a known name or either settings prefix are ignored; a key that fits
	    // both prefixes is stored only as a compile setting because that test comes first.
	    for (int i= 0; i < numTemplates; i++) {
	        tempProps= templatePropertiesArray[i];
	        if (tempProps == null) {
	            continue;
	        }
	        Enumeration propsEnum= tempProps.propertyNames();
	        while (propsEnum.hasMoreElements()) {
	            // Keys are lowercased for matching, and the value is copied under the lowercased
	            // key, so a key written with capitals in the file is found too.
	            String propKey= (String)propsEnum.nextElement();
	            currentKey= propKey.toLowerCase();
	            tempProps.setProperty(currentKey, tempProps.getProperty(propKey));
	            if (NAME_PROPERTY.equals(currentKey)) {
	                String value= tempProps.getProperty(currentKey);
	                templateName[i]= value;
	            } else if (CATEGORY_PROPERTY.equals(currentKey)) {
                    String value= tempProps.getProperty(currentKey);
                    templateCategory[i]= value;
                } else if (ICON_PROPERTY.equals(currentKey)) {
                    String value= tempProps.getProperty(currentKey);
                    templateIconPath[i]= value;
                } else if (SHORT_DESC_PROPERTY.equals(currentKey)) {
                    String value= tempProps.getProperty(currentKey);
                    templateShortDesc[i]= value;
                } else if (LONG_DESC_PROPERTY.equals(currentKey)) {
                    String value= tempProps.getProperty(currentKey);
                    templateLongDesc[i]= convertNewLines(value);
                } else if (DEPENDENCY_PATH_PROPERTY.equals(currentKey)) {
                    String value= tempProps.getProperty(currentKey);
                    templateDependencyPath[i]= value;
                } else if (currentKey.startsWith(compPrefix) || currentKey.startsWith(compLocalPrefix)) {
                    if (compileSettingsPropertyNames[i] == null) {
                        compileSettingsPropertyNames[i]= new Vector();
                        compileSettingsPropertyValues[i]= new Vector();
                    }
                    compileSettingsPropertyNames[i].addElement(currentKey);
                    compileSettingsPropertyValues[i].addElement(tempProps.getProperty(currentKey));
                } else if (currentKey.startsWith(execPrefix) || currentKey.startsWith(execLocalPrefix)) {
                    if (execSettingsPropertyNames[i] == null) {
                        execSettingsPropertyNames[i]= new Vector();
                        execSettingsPropertyValues[i]= new Vector();
                    }
                    execSettingsPropertyNames[i].addElement(currentKey);
                    execSettingsPropertyValues[i].addElement(tempProps.getProperty(currentKey));
                }
	        }
	    }
	}

	private void tabChanged(Object tab) {
	    
	}

	private int getNumberOfTemplates() {
	    
	    return numTemplates;
	}
	

	/**
	 * These index getters assume 0 <= templateIndex < numTemplates and that the arrays were
	 * allocated, which only holds when at least one template was found.
	 */
	private String getNameForTemplate(int templateIndex) {
	    
	    return templateName[templateIndex];
	}

	private String getCategoryForTemplate(int templateIndex) {
	    
	    return templateCategory[templateIndex];
	}

	/**
	 * Finds the first template whose name matches and returns its category; null for a null name,
	 * an unknown name or an uncategorised template. The tree's getParent relies on an unknown
	 * name, such as a category label, giving null.
	 */
	private String getCategoryForTemplate(String templateName) {
	    
	    if (templateName == null) {
	        return null;
	    }
	    
	    int numberOfTemplates= getNumberOfTemplates();
	    for (int i= 0; i < numberOfTemplates; i++) {
	        if (templateName.equals(getNameForTemplate(i))) {
        	    return getCategoryForTemplate(i);
	        }
	    }
	    
	    return null;
	}

	private String getShortDescForTemplate(int templateIndex) {
	    
	    return templateShortDesc[templateIndex];
	}

	private String getLongDescForTemplate(int templateIndex) {
	    
	    return templateLongDesc[templateIndex];
	}

	/**
	 * Creates a fresh image each call, disposing the previously cached one first. The icon path is
	 * tried as a file relative to the template directory; otherwise it is passed to
	 * CobolPluginImages.create with a null first argument. The result is cached so disposeOfImages
	 * can release it, so callers must not dispose it themselves.
	 */
	private Image getImageForTemplate(Device device, int templateIndex) {
	    
	    Image existingImage= templateImage[templateIndex];
	    if (existingImage != null) {
	        existingImage.dispose();
	    }
	    
	    String imagePath= templateIconPath[templateIndex];
	    File templateDir= templateDirArray[templateIndex];
	    File templateIconFile= new File(templateDir, imagePath);
	    Image image= null;
	    
	    if (templateIconFile.exists()) {
	        image= new Image(device, templateIconFile.getAbsolutePath());
	    } else {
	        image= CobolPluginImages.create(null, imagePath).createImage();
	    }
	    
	    templateImage[templateIndex]= image;
	    return image;
	}

	/**
	 * Distinct non-null categories in sorted template order, or null when no template has a
	 * category.
	 */
	public String[] getAllCategories() {
	    
	    ArrayList aList= new ArrayList();
	    String category= null;
	    
	    int numberOfCategories= getNumberOfTemplates();
	    for (int i= 0; i < numberOfCategories; i++) {
	        category= getCategoryForTemplate(i);
	        if ((category != null) &&
	                (!aList.contains(category))) {
	            aList.add(category);
	        }
	    }
	    
	    int numberUniqueCategories= aList.size();
	    if (numberUniqueCategories == 0) {
	        return null;
	    }
	    String[] categoryArray= new String[numberUniqueCategories];
	    aList.toArray(categoryArray);
	    return categoryArray;
	}

	/**
	 * Gets all of the categories and all of the templates which don't have
	 * categories.
	 */
	private String[] getAllCategoriesAndTemplatesHavingNoCategories() {
	    
	    // Builds the top level of the tree: each category once, plus the name of each template
	    // that has no category, all in sorted template order; returns null when the list is empty.
	    ArrayList aList= new ArrayList();
	    String category= null;
	    String templateName= null;
	    
	    int numberOfTemplates= getNumberOfTemplates();
	    for (int i= 0; i < numberOfTemplates; i++) {
	        category= getCategoryForTemplate(i);
	        if (category != null && !aList.contains(category)) {
                aList.add(category);
        	} else if (category == null) {
        	    templateName= getNameForTemplate(i);
        	    if (!aList.contains(templateName)) {
        	        aList.add(templateName);
        	    }
        	}
	    }
	    
	    int numberUniqueAttrValues= aList.size();
	    if (numberUniqueAttrValues == 0) {
	        return null;
	    }
	    String[] templateList= new String[numberUniqueAttrValues];
	    aList.toArray(templateList);
	    return templateList;
	}

	/**
	 * Returns the first index whose name equals templateName, so with duplicate names the later
	 * templates can never be selected; -1 for null or for a category label.
	 */
	private int getIndexOfTemplate(String templateName) {
	    
	    if (templateName == null) {
	        return -1;
	    }

	    int numberOfTemplates= getNumberOfTemplates();
	    for (int i= 0; i < numberOfTemplates; i++) {
	        if (templateName.equals(getNameForTemplate(i))) {
        	    return i;
	        }
	    }

	    return -1;
	}

	/**
	 * A null category selects the uncategorised templates; otherwise the names whose category
	 * equals the given one. The result is null, not an empty array, when nothing matches.
	 */
	private String[] getTemplateNamesForCategory(String category) {
	    
	    Vector v= new Vector();
	    String otherCategory= null;
	    
	    int numberOfTemplates= getNumberOfTemplates();
	    for (int i= 0; i < numberOfTemplates; i++) {
	        otherCategory= getCategoryForTemplate(i);
	        if (category == null) {
	            if (otherCategory == null) {
                    v.addElement(getNameForTemplate(i));
        	    }
	        } else if (category.equals(otherCategory)) {
                v.addElement(getNameForTemplate(i));
        	}
	    }
	    
	    int arrayLen= v.size();
	    if (arrayLen == 0) {
	        return null;
	    }
	    String[] tempArray= new String[arrayLen];
	    v.copyInto(tempArray);
	    return tempArray;
	}

    /**
     * Releases every cached icon image and clears the slot, so a later getImageForTemplate starts
     * from null.
     */
    private void disposeOfImages() {

	    Image currentImage= null;
	    
	    int numberOfTemplates= getNumberOfTemplates();
	    for (int i= 0; i < numberOfTemplates; i++) {
	        currentImage= templateImage[i];
	        if (currentImage != null) {
	            currentImage.dispose();
	            templateImage[i]= null;
	        }
	    }
	}

	/**
	 * Builds the template tab: a single-selection tree fed from the template arrays, and below it
	 * a read-only text showing the chosen template's long description. Selecting a template in the
	 * tree sets currentTemplate, which the runnable later applies.
	 */
	private Composite createTemplateControl(Composite spc) {
	    
	    Composite cpc= new Composite(spc, SWT.NULL);
	    GridLayout gl= new GridLayout();
	    gl.numColumns= 1;
        gl.marginWidth= 5;
        gl.marginHeight= 1;
        gl.verticalSpacing= 1;
	    cpc.setLayout(gl);
	    
	    GridData gd= null;
	    
	    int numberOfTemplates= getNumberOfTemplates();
	    
        Tree detailTagTree= new Tree(cpc, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.grabExcessVerticalSpace= false;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.FILL;
        gd.widthHint= cpc.getSize().x;
        gd.heightHint= TREE_VIEWER_HEIGHT;
        detailTagTree.setLayoutData(gd);
        TreeViewer detailTreeViewer= new TreeViewer(detailTagTree);
        detailTreeViewer.setContentProvider(new ITreeContentProvider() {

		    // Three cases drive the tree: "__root__" yields categories and uncategorised
		    // templates; any other string yields the templates in that category, which for a
		    // template name is normally none, so templates are leaves; a non-string input is
		    // handled as the null category.
		    public Object[] getChildren(Object inputElement) {

			    Object[] objArray= null;
	            
		        String parGroupName= null;
		        if (inputElement instanceof String) {
		            parGroupName= (String)inputElement;
		        }

   		        String[] paramList= null;
		        if ((parGroupName == null) ||
		                (!parGroupName.equals("__root__"))) { //$NON-NLS-1$
		            paramList= getTemplateNamesForCategory(parGroupName);
	    	    } else {
		            paramList= getAllCategoriesAndTemplatesHavingNoCategories();
	    	    }
			
			    if ((paramList == null) ||
		                (paramList.length == 0)) {
			        objArray= EMPTY_ARRAY;
			    } else {
			        objArray=	    paramList;
			    }
	            
		        return objArray;
		    }
		    
		    public Object[] getElements(Object parent) {
		        
			    return getChildren(parent);
		    }
		    
		    public boolean hasChildren(Object ob) {
			    
		        Object[] objArray= getChildren(ob);
			    if (objArray.length > 0) {
			        return true;
			    }
			    
			    return false;
		    }
		    
		    // A template name maps to its category, or to "__root__" when it has none; a category
		    // label matches no template name, so it also maps to "__root__".
		    public Object getParent(Object child) {
		        
			    if (child instanceof String) {
		            String parGroupName= (String)child;
        		    if (parGroupName.equals("__root__")) { //$NON-NLS-1$
        		        return null;
            		}
			        String category= getCategoryForTemplate(parGroupName);
			        if (category == null) {
			            return "__root__"; //$NON-NLS-1$
			        } else {
    			        return category;
			        }
    		    }
			    return null;
		    }
		    
		    public void inputChanged(Viewer inputViewer,
	                		    		 Object oldInput,
			    		 Object newInput) {
		    }
		    public void dispose() {
		    }
        });
        
        detailTreeViewer.setLabelProvider(new LabelProvider());
        // "__root__" is a sentinel input string that only getChildren and getParent interpret; it
        // never appears as a visible node.
        detailTreeViewer.setInput("__root__"); //$NON-NLS-1$

        Group group= new Group(cpc, SWT.NULL);
        group.setText(CobolPlugin.getResourceString(DETAIL_TITLE));
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.FILL;
        gd.horizontalAlignment= GridData.FILL;
        gd.widthHint= cpc.getSize().x;
        group.setLayoutData(gd);
        gl= new GridLayout();
	    gl.numColumns= 1;
        gl.marginWidth= 5;
        gl.marginHeight= 5;
        group.setLayout(gl);
	    detailLabel= new Text(group, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
	    // Moves focus on to the next control whenever the read-only description gains it, so
	    // tabbing through the page skips the text.
	    detailLabel.addFocusListener(new FocusAdapter() {
	        public void focusGained(FocusEvent event) {
	            detailLabel.traverse(SWT.TRAVERSE_TAB_NEXT);
	        }
	    });
	    detailLabel.setEditable(false);
	    
	    if (numberOfTemplates > 0) {
	        String desc= getLongDescForTemplate(0);
	        // Text.setText rejects null, so a missing long description is shown as empty text.
	        detailLabel.setText(desc == null ? "" : desc); //$NON-NLS-1$
	        detailLabel.setTopIndex(0);
	    }
	    
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.FILL;
        gd.horizontalAlignment= GridData.FILL;
		detailLabel.setLayoutData(gd);
        
        // Clicking a category label leaves both the description and currentTemplate unchanged,
        // because getIndexOfTemplate returns -1 for it and the handler returns early.
        detailTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
           public void selectionChanged(SelectionChangedEvent event) {
               if (event.getSelection().isEmpty()) {
                   return;
               }
               if (event.getSelection() instanceof IStructuredSelection) {
                   for (Iterator iterator= ((IStructuredSelection)event.getSelection()).iterator();
                   				iterator.hasNext(); ) {
                           String paramName= (String)iterator.next();
                           if ("__root__".equals(paramName)) { //$NON-NLS-1$
                		       return;
	                       }
                           int paramIndex= getIndexOfTemplate(paramName);
                           if (paramIndex < 0) {
                		       return;
	                       }
                           String longDesc= getLongDescForTemplate(paramIndex);
                           detailLabel.setText(longDesc == null ? "" : longDesc); //$NON-NLS-1$
                           detailLabel.setTopIndex(0);
                           // This is the only place in the tab that changes the chosen template
                           // after construction.
                           currentTemplate= paramIndex;
                   }
               }
			}
		});
        
        // The listener is registered above before this call, so selecting the first template's
        // name runs it and sets currentTemplate to that template's index; reveal expands its
        // category if it has one.
        currentTemplate= 0;
        if (numberOfTemplates > 0) {
            detailTreeViewer.setSelection(new StructuredSelection(getNameForTemplate(0)), true);
        }
      
        // Icons are owned by this instance, so they are released together with the tab's
        // composite.
        cpc.addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent fwe) {
	            
			    disposeOfImages();
            }
        });
        
	    return cpc;
	}

    /**
     * Builds the folder tab: a check box and one label and text pair per project folder, each text
     * pre-filled with its default name. Every pair starts disabled because the check box starts
     * selected.
     */
    private Composite createDirectoryControl(Composite spc) {
        
        Composite cpc= new Composite(spc, SWT.NULL);
        GridLayout gl= new GridLayout();
        gl.numColumns= 1;
        gl.marginWidth= 5;
        gl.marginHeight= 8;
        gl.verticalSpacing= 5;
        cpc.setLayout(gl);
        
        GridData gd= null;
        
        Button useDefaultDirNamesButton= new Button(cpc, SWT.CHECK);
        useDefaultDirNamesButton.setText(CobolPlugin.getResourceString(USE_DEFAULT_DIR_NAMES));
        useDefaultDirNamesButton.setSelection(true);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= false;
        gd.grabExcessVerticalSpace= false;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.BEGINNING;
        useDefaultDirNamesButton.setLayoutData(gd);
        
        final Group dirGroup= new Group(cpc, SWT.NULL);
        dirGroup.setText(CobolPlugin.getResourceString(DIR_GROUP_TITLE));
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.FILL;
        gd.horizontalAlignment= GridData.FILL;
        dirGroup.setLayoutData(gd);
        gl= new GridLayout();
        gl.marginHeight= 5;
        gl.numColumns= 2;
        gl.verticalSpacing= 1;
        dirGroup.setLayout(gl);
        
        final Label cobolSourceFolderLabel= new Label(dirGroup, SWT.LEFT);
        cobolSourceFolderLabel.setText(CobolPlugin.getResourceString(COBOL_SOURCE_FOLDER_LABEL) + ':');
        gd= new GridData();
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.BEGINNING;
        gd.widthHint= LABEL_WIDTH;
        cobolSourceFolderLabel.setLayoutData(gd);
        cobolSourceFolderField= new Text(dirGroup, SWT.BORDER | SWT.SINGLE);
        cobolSourceFolderField.setText(COBOL_SOURCE_FOLDER);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.FILL;
        cobolSourceFolderField.setLayoutData(gd);
        
        
        final Label copylibFolderLabel= new Label(dirGroup, SWT.LEFT);
        copylibFolderLabel.setText(CobolPlugin.getResourceString(COPYLIB_FOLDER_LABEL) + ':');
        gd= new GridData();
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.BEGINNING;
        gd.widthHint= LABEL_WIDTH;
        copylibFolderLabel.setLayoutData(gd);
        copylibFolderField= new Text(dirGroup, SWT.BORDER | SWT.SINGLE);
        copylibFolderField.setText(COPYLIB_FOLDER);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.FILL;
        copylibFolderField.setLayoutData(gd);
        
        final Label javaSourceFolderLabel= new Label(dirGroup, SWT.LEFT);
        javaSourceFolderLabel.setText(CobolPlugin.getResourceString(JAVA_SOURCE_FOLDER_LABEL) + ':');
        gd= new GridData();
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.BEGINNING;
        gd.widthHint= LABEL_WIDTH;
        javaSourceFolderLabel.setLayoutData(gd);
        javaSourceFolderField= new Text(dirGroup, SWT.BORDER | SWT.SINGLE);
        javaSourceFolderField.setText(JAVA_SOURCE_FOLDER);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.FILL;
        javaSourceFolderField.setLayoutData(gd);
        
        final Label listingFolderLabel= new Label(dirGroup, SWT.LEFT);
        listingFolderLabel.setText(CobolPlugin.getResourceString(LISTING_FOLDER_LABEL) + ':');
        gd= new GridData();
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.BEGINNING;
        gd.widthHint= LABEL_WIDTH;
        listingFolderLabel.setLayoutData(gd);
        listingFolderField= new Text(dirGroup, SWT.BORDER | SWT.SINGLE);
        listingFolderField.setText(LISTING_FOLDER);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.FILL;
        listingFolderField.setLayoutData(gd);
        
        final Label resourcesFolderLabel= new Label(dirGroup, SWT.LEFT);
        resourcesFolderLabel.setText(CobolPlugin.getResourceString(RESOURCES_FOLDER_LABEL) + ':');
        gd= new GridData();
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.BEGINNING;
        gd.widthHint= LABEL_WIDTH;
        resourcesFolderLabel.setLayoutData(gd);
        resourcesFolderField= new Text(dirGroup, SWT.BORDER | SWT.SINGLE);
        resourcesFolderField.setText(RESOURCES_FOLDER);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.FILL;
        resourcesFolderField.setLayoutData(gd);
        
        final Label intermediateFolderLabel= new Label(dirGroup, SWT.LEFT);
        intermediateFolderLabel.setText(CobolPlugin.getResourceString(INTERMEDIATE_FOLDER_LABEL) + ':');
        gd= new GridData();
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.BEGINNING;
        gd.widthHint= LABEL_WIDTH;
        intermediateFolderLabel.setLayoutData(gd);
        intermediateFolderField= new Text(dirGroup, SWT.BORDER | SWT.SINGLE);
        intermediateFolderField.setText(INTERMEDIATE_FOLDER);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.FILL;
        intermediateFolderField.setLayoutData(gd);
        
        final Label buildOutputFolderLabel= new Label(dirGroup, SWT.LEFT);
        buildOutputFolderLabel.setText(CobolPlugin.getResourceString(BUILD_OUTPUT_FOLDER_LABEL) + ':');
        gd= new GridData();
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.BEGINNING;
        gd.widthHint= LABEL_WIDTH;
        buildOutputFolderLabel.setLayoutData(gd);
        buildOutputFolderField= new Text(dirGroup, SWT.BORDER | SWT.SINGLE);
        buildOutputFolderField.setText(BUILD_OUTPUT_FOLDER);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.FILL;
        buildOutputFolderField.setLayoutData(gd);
        
        final Label workingDirFolderLabel= new Label(dirGroup, SWT.LEFT);
        workingDirFolderLabel.setText(CobolPlugin.getResourceString(WORKING_DIR_FOLDER_LABEL) + ':');
        gd= new GridData();
        gd.grabExcessVerticalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.BEGINNING;
        gd.widthHint= LABEL_WIDTH;
        workingDirFolderLabel.setLayoutData(gd);
        workingDirFolderField= new Text(dirGroup, SWT.BORDER | SWT.SINGLE);
        workingDirFolderField.setText(WORKING_DIR_FOLDER);
        gd= new GridData();
        gd.grabExcessHorizontalSpace= true;
        gd.verticalAlignment= GridData.CENTER;
        gd.horizontalAlignment= GridData.FILL;
        workingDirFolderField.setLayoutData(gd);

        // The initial enabled state has to match the selected check box; otherwise the fields
        // would look editable while their text is ignored.
        cobolSourceFolderLabel.setEnabled(false);
        cobolSourceFolderField.setEnabled(false);
        copylibFolderLabel.setEnabled(false);
        copylibFolderField.setEnabled(false);
        javaSourceFolderLabel.setEnabled(false);
        javaSourceFolderField.setEnabled(false);
        listingFolderLabel.setEnabled(false);
        listingFolderField.setEnabled(false);
        resourcesFolderLabel.setEnabled(false);
        resourcesFolderField.setEnabled(false);
        intermediateFolderLabel.setEnabled(false);
        intermediateFolderField.setEnabled(false);
        buildOutputFolderLabel.setEnabled(false);
        buildOutputFolderField.setEnabled(false);
        workingDirFolderLabel.setEnabled(false);
        workingDirFolderField.setEnabled(false);

        useDefaultDirs= true;
		
		// Seeds the cached strings from the default text, so the path getters have values even if
		// the user never edits a field.
		try {
        	cobolSourceFieldText= cobolSourceFolderField.getText().trim();
		} catch(Exception e) { }
		try {
        	copylibFieldText= copylibFolderField.getText().trim();
		} catch(Exception e) { }
		try {
        	javaSourceFieldText= javaSourceFolderField.getText().trim();
		} catch(Exception e) { }
		try {
        	listingFieldText= listingFolderField.getText().trim();
		} catch(Exception e) { }
		try {
        	resourcesFieldText= resourcesFolderField.getText().trim();
		} catch(Exception e) { }
		try {
	       	intermediateFieldText= intermediateFolderField.getText().trim();
		} catch(Exception e) { }
		try {
	       	buildOutputFieldText= buildOutputFolderField.getText().trim();
		} catch(Exception e) { }
		try {
	       	workingDirFieldText= workingDirFolderField.getText().trim();
		} catch(Exception e) { }

        // One listener serves all eight fields and tells them apart by widget identity, updating
        // only the matching cached string.
        ModifyListener modifyListener= new ModifyListener() {
            
			public void modifyText(ModifyEvent me) {
			    if (me.widget == cobolSourceFolderField) {
			        try {
                    	cobolSourceFieldText= cobolSourceFolderField.getText().trim();
			        } catch(Exception e) { }
			    } else if (me.widget == copylibFolderField) {
			        try {
	                   	copylibFieldText= copylibFolderField.getText().trim();
			        } catch(Exception e) { }
			    } else if (me.widget == javaSourceFolderField) {
			        try {
	                   	javaSourceFieldText= javaSourceFolderField.getText().trim();
			        } catch(Exception e) { }
			    } else if (me.widget == listingFolderField) {
			        try {
	                   	listingFieldText= listingFolderField.getText().trim();
			        } catch(Exception e) { }
			    } else if (me.widget == resourcesFolderField) {
			        try {
	                   	resourcesFieldText= resourcesFolderField.getText().trim();
			        } catch(Exception e) { }
			    } else if (me.widget == intermediateFolderField) {
			        try {
	                   	intermediateFieldText= intermediateFolderField.getText().trim();
			        } catch(Exception e) { }
			    } else if (me.widget == buildOutputFolderField) {
			        try {
	                   	buildOutputFieldText= buildOutputFolderField.getText().trim();
			        } catch(Exception e) { }
			    } else if (me.widget == workingDirFolderField) {
			        try {
	                   	workingDirFieldText= workingDirFolderField.getText().trim();
			        } catch(Exception e) { }
			    }
			}
            
        };

        cobolSourceFolderField.addModifyListener(modifyListener);
        copylibFolderField.addModifyListener(modifyListener);
        javaSourceFolderField.addModifyListener(modifyListener);
        listingFolderField.addModifyListener(modifyListener);
        resourcesFolderField.addModifyListener(modifyListener);
        intermediateFolderField.addModifyListener(modifyListener);
        buildOutputFolderField.addModifyListener(modifyListener);
        workingDirFolderField.addModifyListener(modifyListener);

        // Unchecking the box switches the path getters to the cached text and enables every pair;
        // checking it again restores the default names without clearing what was typed.
        SelectionAdapter buttonListener= new SelectionAdapter() {
            public void widgetSelected(SelectionEvent se) {
                if (useDefaultDirNamesButton.getSelection()) {
            	    useDefaultDirs= true;
            	    
            	    dirGroup.setEnabled(false);
			        cobolSourceFolderLabel.setEnabled(false);
        	        cobolSourceFolderField.setEnabled(false);
			        copylibFolderLabel.setEnabled(false);
        	        copylibFolderField.setEnabled(false);
			        javaSourceFolderLabel.setEnabled(false);
        	        javaSourceFolderField.setEnabled(false);
			        listingFolderLabel.setEnabled(false);
        	        listingFolderField.setEnabled(false);
			        resourcesFolderLabel.setEnabled(false);
        	        resourcesFolderField.setEnabled(false);
			        intermediateFolderLabel.setEnabled(false);
        	        intermediateFolderField.setEnabled(false);
			        buildOutputFolderLabel.setEnabled(false);
        	        buildOutputFolderField.setEnabled(false);
			        workingDirFolderLabel.setEnabled(false);
        	        workingDirFolderField.setEnabled(false);
                } else {
            	    useDefaultDirs= false;
            	    
            	    dirGroup.setEnabled(true);
			        cobolSourceFolderLabel.setEnabled(true);
        	        cobolSourceFolderField.setEnabled(true);
			        copylibFolderLabel.setEnabled(true);
        	        copylibFolderField.setEnabled(true);
			        javaSourceFolderLabel.setEnabled(true);
        	        javaSourceFolderField.setEnabled(true);
			        listingFolderLabel.setEnabled(true);
        	        listingFolderField.setEnabled(true);
			        resourcesFolderLabel.setEnabled(true);
        	        resourcesFolderField.setEnabled(true);
			        intermediateFolderLabel.setEnabled(true);
        	        intermediateFolderField.setEnabled(true);
			        buildOutputFolderLabel.setEnabled(true);
        	        buildOutputFolderField.setEnabled(true);
			        workingDirFolderLabel.setEnabled(true);
        	        workingDirFolderField.setEnabled(true);
                }
            }
        };
        useDefaultDirNamesButton.addSelectionListener(buttonListener);
        // Detaches the selection listener when the check box goes away, so it is not invoked on a
        // disposed tab.
        useDefaultDirNamesButton.addDisposeListener(new DisposeListener() {
           public void widgetDisposed(DisposeEvent fwe) {
               useDefaultDirNamesButton.removeSelectionListener(buttonListener);
			}
		});

        // After disposal the field references are null; the reads at the start of the runnable
        // then throw and are swallowed, leaving the last cached strings in use.
        cpc.addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent fwe) {
        	    cobolSourceFolderField= null;
        	    copylibFolderField= null;
        	    javaSourceFolderField= null;
        	    listingFolderField= null;
        	    resourcesFolderField= null;
        	    intermediateFolderField= null;
        	    buildOutputFolderField= null;
        	    workingDirFolderField= null;
            }
        });
        
        return cpc;
	}
	
	/**
	 * The template tab is added only for new projects and before the folder tab, so it is the
	 * first tab in that case; the folder tab is always added.
	 */
	public Control createControl(Composite parent) {
		
        Composite cp= new Composite(parent, SWT.NONE);
        GridLayout gl= new GridLayout();
        gl.marginWidth= 0;
        gl.marginHeight= 1;
        gl.numColumns= 1;
        cp.setLayout(gl);

        GridData gd= null;
        
        TabFolder tabFolder= new TabFolder(cp, SWT.NONE);
        tabFolder.setLayout(new TabFolderLayout());
        gd= new GridData();
        gd.horizontalAlignment= GridData.FILL;
        gd.grabExcessHorizontalSpace= true;
        gd.verticalAlignment= GridData.FILL;
        gd.grabExcessVerticalSpace= true;
        tabFolder.setLayoutData(gd);
        // Forwards tab switches to tabChanged, whose body is empty.
        tabFolder.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(org.eclipse.swt.events.SelectionEvent which) {
        	   tabChanged(which.item);
		   }
        });

        if (isNewProject) {
	        Composite templateControl= null;	
            templateControl= createTemplateControl(tabFolder);
            TabItem templateTab= new TabItem(tabFolder, SWT.NONE);
            templateTab.setText(CobolPlugin.getResourceString(TEMPLATE_PAGE_TITLE));
            templateTab.setControl(templateControl);
        }
	    
        Composite directoryControl= null;	
        directoryControl= createDirectoryControl(tabFolder);
        TabItem directoryTab= new TabItem(tabFolder, SWT.NONE);
        directoryTab.setText(CobolPlugin.getResourceString(DIR_PAGE_TITLE));
        directoryTab.setControl(directoryControl);
	    
	    return cp;
	}

    /**
     * Copies src into dest recursively, skipping directories named CVS in any case, and reports
     * each destination name as a progress sub-task. Nothing happens when src does not exist.
     */
    private void recursiveCopy(File src, File dest, boolean overwrite, IProgressMonitor pm) {
        
        if (!src.exists()) {
            return;
        }
        if (pm != null) {
            pm.subTask(CobolPlugin.getResourceString(CREATING_TEMPLATE_FILE_MSG) + ": " +
                    dest.getName());
        }
        if (src.isDirectory()) {
            if ("CVS".equalsIgnoreCase(src.getName())) { //$NON-NLS-1$
                return;
        	}
            String[] fileList= src.list();
            if (fileList != null) {
                int len= fileList.length;
                for (int i= 0; i < len; i++) {
                    // The destination directory is created only once the source directory has at
                    // least one entry, so empty source directories are not reproduced; creation is
                    // tried twice, and a dest that exists as a plain file makes the whole
                    // directory be skipped.
                    if (!dest.exists()) {
                        if (!dest.mkdirs()) {
                            if (!dest.mkdirs()) {
                                return;
                	        }
            	        }
                    } else if (!dest.isDirectory()) {
                        return;
                    }
                    recursiveCopy(new File(src, fileList[i]), new File(dest, fileList[i]), overwrite, pm);
	            }
			}
            return;
        } else if (!dest.exists() || (!dest.isDirectory() && overwrite)) {
            
            // A file is written when dest is missing, or when dest is an existing file and
            // overwrite is set; an existing directory at dest is never replaced. Data moves
            // through a 32768-byte buffer.
            FileOutputStream o= null;
            BufferedInputStream in= null;
            
            try {
               o= new FileOutputStream(dest);
               byte[] data= new byte[32768];
               int rd;
               
               in= new BufferedInputStream(new FileInputStream(src), data.length);
               while ((rd= in.read(data, 0, data.length)) > 0) {
                   o.write(data, 0, rd);
        	   }            
            } catch(Exception e) {}
            // Copy failures are ignored, and each stream is closed in its own try so a failing
            // close of one does not leave the other open.
            try {
                if (in != null) {
                    in.close();
        		}
            } catch(Exception e) {}
            try {
                if (o != null) {
                    o.close();
        		}
            } catch(Exception e) {}
        }
   }

    /**
     * A null fileName targets the project; otherwise the file path is resolved under the COBOL
     * source folder, so "sub/a.cbl" with project "/demo" and default names becomes
     * /demo/cobol_source/sub/a.cbl. Nothing is written for a resource that does not exist.
     */
    private void setCompileProperty(String fileName, String settingName, String value) {
       
        IResource currentResource= null;
        
        if (fileName == null) {
            currentResource= myProject;
        } else {
            currentResource= myProject.getWorkspace().getRoot().getFile(
                        getCobolSourceFolderPath().append('/' + fileName));
            if (currentResource.exists()) {
                // A per-file setting first stores "false" under "<option type>.use_global" on that
                // file, in the same property qualifier as the setting itself.
                String useGlobalSettingsSettingName= CompilerOptions.getDefault().getResourceOptionType()
            											+ "." + "use_global";
                try {
                    currentResource.setPersistentProperty(new QualifiedName("com.welbenex.ecd.core", useGlobalSettingsSettingName),
						        														"false");
                } catch (CoreException ce) {
                    CobolPlugin.log(ce);
                }
            }
        }
        
        try {
            if (currentResource.exists()) {
                // The value is stored after "::" and then "//" are converted, so
                // "lib//a.jar::lib//b.jar" is stored as "lib/a.jar:lib/b.jar" on Unix.
                currentResource.setPersistentProperty(new QualifiedName("com.welbenex.ecd.core", settingName),
                												convertFileSeparators(convertPathSeparators(value)));
            }
        } catch (CoreException ce) {
            CobolPlugin.log(ce);
        }
    }

    /**
     * Same steps as setCompileProperty, but the use_global key is built from the ExecutionOptions
     * option type.
     */
    private void setExecProperty(String fileName, String settingName, String value) {
       
        IResource currentResource= null;
        
        if (fileName == null) {
            currentResource= myProject;
        } else {
            currentResource= myProject.getWorkspace().getRoot().getFile(
                        getCobolSourceFolderPath().append('/' + fileName));
            if (currentResource.exists()) {
                String useGlobalSettingsSettingName= ExecutionOptions.getDefault().getResourceOptionType()
            											+ "." + "use_global";
                try {
                    currentResource.setPersistentProperty(new QualifiedName("com.welbenex.ecd.core", useGlobalSettingsSettingName),
						        														"false");
                } catch (CoreException ce) {
                    CobolPlugin.log(ce);
                }
            }
        }
        
        try {
            if (currentResource.exists()) {
                currentResource.setPersistentProperty(new QualifiedName("com.welbenex.ecd.core", settingName),
                											convertFileSeparators(convertPathSeparators(value)));
            }
        } catch (CoreException ce) {
            CobolPlugin.log(ce);
        }
    }


	/**
	 * Applies template templateIndex to myProject: copies each of its subfolders into the project,
	 * then writes its compile settings and its execution settings. It needs the target folders to
	 * exist already, which the runnable ensures by creating them first for new projects.
	 */
	private void executeTemplate(int templateIndex, IProgressMonitor pm) throws CoreException {
	    
        if (pm != null) {
            pm.subTask(CobolPlugin.getResourceString(CREATING_FROM_TEMPLATE_MSG));
        }

        File projectTemplateDir= templateDirArray[templateIndex];
        String[] folderNames= projectTemplateDir.list();
        int numberOfFolders= 0;
        
        // With no entries in the template directory no files are copied, but the settings below
        // are still applied.
        if ((folderNames == null) || ((numberOfFolders= folderNames.length) == 0)) {
        
        } else {
            String currentFolderName= null;
            File currentSrcFolder= null;
            File currentDestFolder= null;
            
            IWorkspaceRoot wr= myProject.getWorkspace().getRoot();
            
            for (int i= 0; i < numberOfFolders; i++) {
                currentFolderName= folderNames[i];
                currentSrcFolder= new File(projectTemplateDir, currentFolderName);
                if (!currentSrcFolder.isDirectory() || "CVS".equalsIgnoreCase(currentSrcFolder.getName())) { //$NON-NLS-1$
                    continue;
                }
                // Standard subfolders are copied into the folder the user configured, so a
                // template's cobol_source content follows a renamed COBOL source folder; only
                // cobol_source, copylib, java_source, resources and workdir are remapped this way.
                if (COBOL_SOURCE_FOLDER.equals(currentFolderName)) { // $NON-NLS-1$.
                    currentDestFolder= URIUtil.toPath(wr.findMember(getCobolSourceFolderPath()).getLocationURI()).toFile();
                } else if (COPYLIB_FOLDER.equals(currentFolderName)) { // $NON-NLS-1$.
                    currentDestFolder= URIUtil.toPath(wr.findMember(getCopylibFolderPath()).getLocationURI()).toFile();
                } else if (JAVA_SOURCE_FOLDER.equals(currentFolderName)) { // $NON-NLS-1$.
                    currentDestFolder= URIUtil.toPath(wr.findMember(getJavaSourceFolderPath()).getLocationURI()).toFile();
                } else if (RESOURCES_FOLDER.equals(currentFolderName)) { // $NON-NLS-1$.
                    currentDestFolder= URIUtil.toPath(wr.findMember(getResourcesFolderPath()).getLocationURI()).toFile();
                } else if (WORKING_DIR_FOLDER.equals(currentFolderName)) { // $NON-NLS-1$.
                    currentDestFolder= URIUtil.toPath(wr.findMember(getWorkingDirFolderPath()).getLocationURI()).toFile();
                } else if (PROJECT_DIR_FOLDER.equals(currentFolderName)) { // $NON-NLS-1$.
                    // "project" copies into the project root; any other subfolder name, including
                    // listing, intermediate_java_code and .executable, goes to a folder of the
                    // same name directly under the project.
                    currentDestFolder= URIUtil.toPath(myProject.getLocationURI()).toFile();
                } else {
                    currentDestFolder= URIUtil.toPath(wr.getFolder(getProjectPathWithFolder(currentFolderName)).getLocationURI()).toFile();
                }
                recursiveCopy(currentSrcFolder, currentDestFolder, true, pm);
                // Files are written through java.io, so the workspace is refreshed after each copy
                // for the new files to become visible resources.
                myProject.refreshLocal(IResource.DEPTH_INFINITE, pm);
    	    }
        }

        if (pm != null) {
            pm.subTask(CobolPlugin.getResourceString(INITIALIZING_DFT_COMPILE_SETTINGS_MSG));
        }
		Vector settingsNames= compileSettingsPropertyNames[templateIndex];
		if (settingsNames != null) {
		    int numberOfSettings= settingsNames.size();
    	    Vector settingsValues= compileSettingsPropertyValues[templateIndex];
	    
	        for (int i= 0; i < numberOfSettings; i++) {
	            try {
	                String settingName= (String)settingsNames.elementAt(i);

                    // Keys need a dot with at least one character after it; "abc" and "abc." are
                    // skipped.
                    int dotLoc= settingName.indexOf('.');
                    if ((dotLoc < 0) || (dotLoc + 1 == settingName.length())) {
                        continue;
                    }
	                String qualifiedSettingName= settingName;
	                String value= (String)settingsValues.elementAt(i);
	                // For a local key, the first 6 characters ("local_") are dropped and the value
	                // must hold a quoted file name. For key "local_k.opt" with value
	                // "\"sub//a.cbl\" -g", setting "k.opt" is stored as " -g" on sub/a.cbl in the
	                // COBOL source folder; the leading space is kept. A value without two quotes
	                // is skipped.
	                if (settingName.startsWith("local")) { //$NON-NLS-1$
	                    settingName= settingName.substring(6);
	                    int end= -1;
	                    int start3= -1;
	                    if (((start3= value.indexOf('"')) >= 0) &&
	                        ((end= value.indexOf('"', start3+1)) >= 0)) {
	                        setCompileProperty(this.convertFileSeparators(value.substring(start3+1, end)),
                                        settingName, value.substring(end+1));
	                	}
	                } else {
	                    // Project-wide settings keep the full key as the property name.
	                    setCompileProperty(null, qualifiedSettingName, value);
	                }
	            } catch(Exception e) { }
	        }
		}

        if (pm != null) {
            pm.subTask(CobolPlugin.getResourceString(INITIALIZING_DFT_EXEC_SETTINGS_MSG));
        }
		settingsNames= execSettingsPropertyNames[templateIndex];
		if (settingsNames != null) {
		    int numberOfSettings= settingsNames.size();
    	    Vector settingsValues= execSettingsPropertyValues[templateIndex];
	    
	        for (int i= 0; i < numberOfSettings; i++) {
	            try {
	                String settingName= (String)settingsNames.elementAt(i);

                    int dotLoc= settingName.indexOf('.');
                    if ((dotLoc < 0) || (dotLoc + 1 == settingName.length())) {
                        continue;
                    }
	                String qualifiedSettingName= settingName;
	                String value= (String)settingsValues.elementAt(i);
	                if (settingName.startsWith("local")) { //$NON-NLS-1$
	                    settingName= settingName.substring(6);
	                    int end= -1;
	                    int start3= -1;
	                    if (((start3= value.indexOf('"')) >= 0) &&
	                        ((end= value.indexOf('"', start3+1)) >= 0)) {
	                        setExecProperty(this.convertFileSeparators(value.substring(start3+1, end)),
                                        settingName, value.substring(end+1));
	                	}
	                } else {
	                    setExecProperty(null, qualifiedSettingName, value);
	                }
	            } catch(Exception e) { }
	        }
		}
	}

    /**
     * Returns null when Path rejects the string, so callers may receive null entries.
     */
    private IPath getIPath(String pathString) {
        
        IPath iPath= null;
        try {
            iPath= new Path(pathString);
        } catch(Exception e) { }
        return iPath;
    }

    /**
     * Splits on File.pathSeparator into IPath objects, so on Unix "a:b:" yields [a, b]; a trailing
     * separator adds no empty entry, while an empty string yields one empty path.
     */
    private IPath[] getSeparatePaths(String pathList) {
        
        if (pathList == null) {
            return null;
        }
        
        int pathSeparatorLoc= -1;
        Vector v= new Vector();
        while(true) {
            if ((pathSeparatorLoc= pathList.indexOf(File.pathSeparator, 0)) < 0) {
                v.addElement(getIPath(pathList));
                break;
            }
            v.addElement(getIPath(pathList.substring(0, pathSeparatorLoc)));
            // Stops when the separator is the last character, since the remaining text would be
            // empty.
            if (pathSeparatorLoc == pathList.length() - 1) {
                break;
            }
            pathList= pathList.substring(pathSeparatorLoc + 1);
        }
        int arrayLen= v.size();
        if (arrayLen == 0) {
            return null;
        }
        IPath[] pathArray= new IPath[arrayLen];
        v.copyInto(pathArray);
        
        return pathArray;
    }
	
	/**
	 * The returned operation must run after init has set myProject, because every folder path is
	 * resolved against that project. It refreshes the cached folder strings, creates the folders
	 * for a new project, records the folder paths in CobolCore, and applies the selected template
	 * last.
	 */
	public IRunnableWithProgress getRunnable() {

        if (CobolCore.debugMode) {
            StringBuilder sb= new StringBuilder("CobolProjectProperties.getRunnable(): "); //$NON-NLS-1$.
            CobolCore.debug(sb.toString());
        }
	    
		final IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor pm) throws InvocationTargetException {
		        if (pm == null) {
		            pm= new NullProgressMonitor();
		        }
		        
		        pm.beginTask(CobolPlugin.getResourceString(OP_DESC), 12);
		        
			    try {

			        // Re-reads each field in case it changed without a modify event; a disposed
			        // tab leaves null fields, the exception is swallowed, and the cached value is
			        // used.
			        try {
	                   	cobolSourceFieldText= cobolSourceFolderField.getText().trim();
			        } catch(Exception e) { }
			        try {
	                   	copylibFieldText= copylibFolderField.getText().trim();
					} catch(Exception e) { }
			        try {
	                   	javaSourceFieldText= javaSourceFolderField.getText().trim();
					} catch(Exception e) { }
			        try {
	                   	listingFieldText= listingFolderField.getText().trim();
					} catch(Exception e) { }
			        try {
	                   	resourcesFieldText= resourcesFolderField.getText().trim();
					} catch(Exception e) { }
					try {
	                	intermediateFieldText= intermediateFolderField.getText().trim();
					} catch(Exception e) { }
					try {
	                	buildOutputFieldText= buildOutputFolderField.getText().trim();
					} catch(Exception e) { }
					try {
	                	workingDirFieldText= workingDirFolderField.getText().trim();
					} catch(Exception e) { }

			        // Folders are created before the template runs because executeTemplate looks
			        // them up with findMember to find their locations.
			        if (isNewProject) {
		                if (pm != null) {
		                    pm.subTask(CobolPlugin.getResourceString(CREATING_PROJECT_FOLDERS_MSG));
                		}
                		
        		        if (CobolCore.debugMode) {
                		    StringBuilder sb= new StringBuilder("CobolProjectProperties.getRunnable(): To do createProjectFolder(getJavaSourceFolderPath()"); //$NON-NLS-1$.
                		    CobolCore.debug(sb.toString());
                		}

    		            createProjectFolder(getJavaSourceFolderPath());
    		            createProjectFolder(getCobolSourceFolderPath());
    		            createProjectFolder(getBuildIntermediateFolderPath());
    		            createProjectFolder(getCopylibFolderPath());
    		            createProjectFolder(getResourcesFolderPath());
    		            createProjectFolder(getListFolderPath());
    		            createProjectFolder(getBuildOutputFolderPath());
    		            createProjectFolder(getWorkingDirFolderPath());
        		    }

        	        if (CobolCore.debugMode) {
        	            StringBuilder sb= new StringBuilder("CobolProjectProperties.getRunnable(): To do CobolCore.setCobolSourceFolder("); //$NON-NLS-1$.
        	            sb.append("myProject, getCobolSourceFolderPath().toString(). "); //$NON-NLS-1$.
        	            sb.append("getBuildIntermediateFolderPath().toString()="); //$NON-NLS-1$.
        	            sb.append(getBuildIntermediateFolderPath().toString());
        	            sb.append("."); //$NON-NLS-1$.
        	            CobolCore.debug(sb.toString());
        	        }
		            // Paths are recorded as full workspace path strings, such as
		            // "/demo/cobol_source" with default names in project "demo", for both new and
		            // existing projects.
		            CobolCore.setCobolSourceFolder(myProject, getCobolSourceFolderPath().toString());
		            CobolCore.setJavaSourceFolder(myProject, getJavaSourceFolderPath().toString());
		            CobolCore.setBuildIntermediateFolder(myProject, getBuildIntermediateFolderPath().toString());
		            CobolCore.setCopylibFolder(myProject, getCopylibFolderPath().toString());
		            CobolCore.setResourcesFolder(myProject, getResourcesFolderPath().toString());
		            CobolCore.setListingFolder(myProject, getListFolderPath().toString());
		            CobolCore.setBuildOutputFolder(myProject, getBuildOutputFolderPath().toString());
		            CobolCore.setWorkingDirFolder(myProject, getWorkingDirFolderPath().toString());

			        // The template is applied only for new projects with at least one template,
			        // using the index chosen in the tree.
			        if (isNewProject && (getNumberOfTemplates() > 0)) {
		                executeTemplate(currentTemplate, pm);
        		    }

			    } catch (CoreException ce) {
			        // CoreException from folder creation, refresh or template application is
			        // wrapped in InvocationTargetException, and the monitor is closed in finally
			        // on every path.
			        throw new InvocationTargetException(ce);
                } finally {
                    pm.done();
                }
            }
        };

		return op;
	}

    /**
     * Creates every folder in a full workspace path below the project, skipping segment 0, which
     * is the project name. For "/demo/src/cbl" it creates demo/src and then demo/src/cbl and
     * returns the deepest folder; it returns null when myProject is null or the path has only the
     * project segment.
     */
    private final IFolder createProjectFolder(IPath projectPath) throws CoreException {
        
	    if (CobolCore.debugMode) {
            StringBuilder sb= new StringBuilder("CobolProjectProperties.createProjectFolder(IPath): "); //$NON-NLS-1$.
	        sb.append("myProject="); //$NON-NLS-1$.
		    sb.append(myProject.toString());
		    sb.append(". path="); //$NON-NLS-1$.
		    sb.append(projectPath.toString());
		    sb.append(". "); //$NON-NLS-1$.
		    
            CobolCore.debug(sb.toString());
        }

	    
	    if (myProject == null) {
	        return null;
	    }
        String[] segments= projectPath.segments();
        if (segments == null) {
            return null;
        }
        int arrayLen= segments.length;
        IFolder currentFolder= null;
        for (int i= 1; i < arrayLen; i++) {
            if (currentFolder == null) {
                currentFolder= myProject.getFolder(segments[i]);
            } else {
                currentFolder= currentFolder.getFolder(segments[i]);
            }
            // A failed create, for example because the folder already exists, is only noted in
            // debug output, so the loop still goes on to the deeper segments.
            try {
                currentFolder.create(false, true, null);
            } catch(CoreException ce) {
        	    if (CobolCore.debugMode) {
                    StringBuilder sb= new StringBuilder("CobolProjectProperties.createProjectFolder(IPath): "); //$NON-NLS-1$.
            	    sb.append("catch CoreException. Folder probably just already exists. "); //$NON-NLS-1$.
	                CobolCore.debug(sb.toString());
            	}
            }
	    }
        
        return currentFolder;
    }

	/**
	 * Appends the folder text to the project's full path, so "copylib" in project "/demo" gives
	 * "/demo/copylib" and "src/cbl" gives a nested "/demo/src/cbl"; null when no project is set.
	 */
	private IPath getProjectPathWithFolder(String folder) {
	    
	    if (myProject == null) {
	        return null;
	    }
	    return myProject.getFullPath().append('/' + folder);
	}


	/**
	 * All eight folder getters follow one rule: the constant default name while useDefaultDirs is
	 * true, otherwise the cached trimmed field text, resolved through getProjectPathWithFolder.
	 */
	public IPath getJavaSourceFolderPath() {
	    
	    if (useDefaultDirs) {
	        return getProjectPathWithFolder(JAVA_SOURCE_FOLDER);
	    }
	    return getProjectPathWithFolder(javaSourceFieldText);
	}

	public IPath getCobolSourceFolderPath() {
	    
	    if (useDefaultDirs) {
	        return getProjectPathWithFolder(COBOL_SOURCE_FOLDER);
	    }
	    return getProjectPathWithFolder(cobolSourceFieldText);
	}

	/**
	 * Besides the shared rule, logs the flag, the custom text and the default path when debug mode
	 * is on.
	 */
	public IPath getBuildIntermediateFolderPath() {
	    
        if (CobolCore.debugMode) {
            StringBuilder sb= new StringBuilder("CobolProjectProperties.getBuildIntermediateFolderPath(): "); //$NON-NLS-1$.
            sb.append("useDefaultDirs="); //$NON-NLS-1$.
    	   	sb.append(useDefaultDirs);
    	   	sb.append(". "); //$NON-NLS-1$.
    	   	sb.append("intermediateFieldText="); //$NON-NLS-1$.
    	   	sb.append(intermediateFieldText);
    	   	sb.append(". "); //$NON-NLS-1$.
    	   	sb.append("getProjectPathWithFolder(INTERMEDIATE_FOLDER)="); //$NON-NLS-1$.
    	   	sb.append(getProjectPathWithFolder(INTERMEDIATE_FOLDER).toString());
                
            CobolCore.debug(sb.toString());
        }

		if (useDefaultDirs) {
	        return getProjectPathWithFolder(INTERMEDIATE_FOLDER);
	    }
	    return getProjectPathWithFolder(intermediateFieldText);
	}

	/**
	 * Same debug logging as the intermediate getter, for the copylib folder.
	 */
	public IPath getCopylibFolderPath() {
	    
        if (CobolCore.debugMode) {
            StringBuilder sb= new StringBuilder("CobolProjectProperties.getCopylibFolderPath(): "); //$NON-NLS-1$.
            sb.append("useDefaultDirs="); //$NON-NLS-1$.
    	   	sb.append(useDefaultDirs);
    	   	sb.append(". "); //$NON-NLS-1$.
    	   	sb.append("copylibFieldText="); //$NON-NLS-1$.
    	   	sb.append(copylibFieldText);
    	   	sb.append(". "); //$NON-NLS-1$.
    	   	sb.append("getProjectPathWithFolder(COPYLIB_FOLDER)="); //$NON-NLS-1$.
    	   	sb.append(getProjectPathWithFolder(COPYLIB_FOLDER).toString());
                
            CobolCore.debug(sb.toString());
        }
	    
		if (useDefaultDirs) {
	        return getProjectPathWithFolder(COPYLIB_FOLDER);
	    }
	    return getProjectPathWithFolder(copylibFieldText);
	}

	public IPath getResourcesFolderPath() {
	    
	    if (useDefaultDirs) {
	        return getProjectPathWithFolder(RESOURCES_FOLDER);
	    }
	    return getProjectPathWithFolder(resourcesFieldText);
	}

	public IPath getListFolderPath() {
	    
	    if (useDefaultDirs) {
	        return getProjectPathWithFolder(LISTING_FOLDER);
	    }
	    return getProjectPathWithFolder(listingFieldText);
	}

	public IPath getBuildOutputFolderPath() {
	    
	    if (useDefaultDirs) {
	        return getProjectPathWithFolder(BUILD_OUTPUT_FOLDER);
	    }
	    return getProjectPathWithFolder(buildOutputFieldText);
	}

	public IPath getWorkingDirFolderPath() {
	    
	    if (useDefaultDirs) {
	        return getProjectPathWithFolder(WORKING_DIR_FOLDER);
	    }
	    return getProjectPathWithFolder(workingDirFieldText);
	}

    /**
     * Returns the selected template's dependency_path split into paths after "::" and "//" are
     * converted, or null when the value is blank or missing. Any failure, including template
     * arrays that were never allocated because no template directory was found, also yields null.
     */
    public IPath[] getDependenciesPath() {
        
        IPath[] templateDependenciesPath= null;
        
        try {
            String dependencyPath= templateDependencyPath[currentTemplate];
            if ((dependencyPath != null) && (dependencyPath.trim().length() > 0)) {
                templateDependenciesPath= getSeparatePaths(this.convertFileSeparators(this.convertPathSeparators(dependencyPath)));
            }
        } catch(Exception e) { }
        
        return templateDependenciesPath;
    }

}
