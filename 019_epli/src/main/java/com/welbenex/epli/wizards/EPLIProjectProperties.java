/*
 * Finds project templates on disk, lists them in a category tree with a description pane, and
 * later builds the chosen template into a workspace project. The constructor scans the plugin's
 * template directory once and loads each template's properties into parallel arrays that share one
 * sorted order. createControl builds the tab UI, and selecting a template in the tree sets
 * currentTemplate. init must supply the project before the runnable from getRunnable runs. That
 * runnable creates the project folders, records their paths on the project, copies the chosen
 * template's folders in, and applies its compile and execution settings as persistent resource
 * properties.
 */
package com.welbenex.epli.wizards;

import com.welbenex.epli.core.CompilerOptions;
import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.core.ExecutionOptions;
import com.welbenex.epli.ui.EPLIPlugin;
import com.welbenex.epli.ui.EPLIPluginImages;
import com.welbenex.epli.utils.TabFolderLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/*****************************************************************************
 * This class deals with part of the new EPLI project wizard.
 *****************************************************************************/

public class EPLIProjectProperties
{
	private final static String PAGE_NAME                  = "EPLIProjectProperties";
	/**
	 * Resource keys passed to EPLIPlugin.getResourceString for the tab title, the detail group
	 * title and the progress monitor messages.
	 */
	private final static String TEMPLATE_PAGE_TITLE        = "EPLIProjectProperties.template_page_title";
	private final static String OP_DESC                    = "EPLIProjectProperties.op_desc";
	private final static String DETAIL_TITLE               = "EPLIProjectProperties.detail_title";
	private final static String CREATING_TEMPLATE_FILE_MSG = "EPLIProjectProperties.creating_template_file_msg";
	private final static String CREATING_FROM_TEMPLATE_MSG = "EPLIProjectProperties.creating_from_template_msg";
	private final static String INITIALIZING_DFT_COMPILE_SETTINGS_MSG = "EPLIProjectProperties.initializing_dft_compile_settings_msg";
	private final static String INITIALIZING_DFT_EXEC_SETTINGS_MSG    = "EPLIProjectProperties.initializing_dft_exec_settings_msg";
	private final static String CREATING_PROJECT_FOLDERS_MSG          = "EPLIProjectProperties.creating_project_folders_msg";

	/**
	 * Templates are the subdirectories of <pluginDir>/project_templates that hold
	 * template*.properties files.
	 */
	private final static String TEMPLATE_DIR               = "project_templates";
	private final static String TEMPLATE_PROPERTIES        = "template";

	/**
	 * Template property keys that are recognised. Keys are matched after being lower-cased, so
	 * "Name" or "NAME" in a file count as well.
	 */
	private final static String NAME_PROPERTY         = "name";
	private final static String CATEGORY_PROPERTY     = "category";
	private final static String ICON_PROPERTY         = "icon";
	private final static String SHORT_DESC_PROPERTY   = "description.short";
	private final static String LONG_DESC_PROPERTY    = "description.long";
	private final static String DEPENDENCY_PATH_PROPERTY    = "dependency_path";
	private final static String ORDER_PROPERTY        = "order";
	
	/**
	 * A top-level template folder with this name is copied into the project root rather than into
	 * a subfolder.
	 */
	private final static String PROJECT_DIR_FOLDER = "project";

	/**
	 * Height hint, in pixels, for the template tree.
	 */
	private final static int    TREE_VIEWER_HEIGHT  = 100;

	/**
	 * Returned by the tree content provider for nodes without children, so the viewer gets an
	 * empty array rather than null.
	 */
	private final static Object[] EMPTY_ARRAY = new Object[0];

	private boolean isNewProject; // true if creating new project

	/**
	 * Project the runnable fills in. It is set by init and is the root of every folder path, so
	 * init has to be called before the runnable runs.
	 */
	private IProject myProject;

	/**
	 * Count of usable templates. Every template array below runs from 0 to numTemplates-1 in
	 * sorted order, and one index names the same template in all of them.
	 */
	private int numTemplates = 0;
	private String pluginDir;
	private String templatePath;
	private File[] templateDirArray;
	private String[] templateName;
	private String[] templateCategory;
	private String[] templateIconPath;
	private String[] templateShortDesc;
	private String[] templateLongDesc;
	private String[] templateDependencyPath;
	private Image[]  templateImage;

	private Text detailLabel;

	/**
	 * Separator written in place of each '\n' in long descriptions.
	 */
	private String lineSep;

	/**
	 * For each template, the lower-cased compile option keys, with their values at the same
	 * positions in the paired vector. An entry stays null when the template defines no such keys.
	 */
	private Vector<String>[] compileSettingsPropertyNames;
	private Vector<String>[] compileSettingsPropertyValues;

	/**
	 * Same pairing of keys and values, for execution option keys.
	 */
	private Vector<String>[] execSettingsPropertyNames;
	private Vector<String>[] execSettingsPropertyValues;

	/**
	 * Index of the template chosen in the tree. executeTemplate and getDependenciesPath both read
	 * it.
	 */
	private int currentTemplate;

	// the location of various items of the project
	private boolean useDefaultDirs = true;

	/**
	 * Folder name fields. When the runnable starts, their trimmed text is copied into the
	 * *FieldText strings, which the path getters use only while useDefaultDirs is false.
	 */
	private Text pliSourceFolderField;
	private Text includeFolderField;
	private Text listingFolderField;
	private Text resourcesFolderField;
	private Text intermediateFolderField;
	private Text buildOutputFolderField;
	private Text workingDirFolderField;

	// variables inserted to keep the folder names until the runnable is called
	private String pliSourceFieldText;
	private String includeFieldText;
	private String listingFieldText;
	private String resourcesFieldText;
	private String intermediateFieldText;
	private String buildOutputFieldText;
	private String workingDirFieldText;


	/**
	 * Templates are scanned here, so template data is fixed for the life of this object.
	 */
	public EPLIProjectProperties(boolean isNew)
	{
		isNewProject = isNew;
		myProject = null;

		// get line separator
		try
		{
			// getProperty can throw a SecurityException. In that case, or when the property is
			// absent, "\n" is used instead.
			lineSep = System.getProperty("line.separator");
		}
        catch (Exception e) { }
        if (lineSep == null)
            lineSep = "\n";

		pluginDir = EPLIPlugin.getPluginDir();

		initTemplateSettings();
	}

	/**
	 * Switches to the given project unless it is the project already held and no reset is forced.
	 * No other state is cleared.
	 */
	public void init(IProject project, boolean forceReset)
	{
		// reset, if necessary
		if (project.equals(myProject) && !forceReset)
			return;

		myProject = project;
	}


	// returns null if templates are not available
	private String getTemplateLocation()
	{
		// Without a plugin directory there is no template location to report.
		if (pluginDir == null)
			return null;

		// For example, pluginDir "/opt/p" gives "/opt/p/project_templates" on Unix.
		return (pluginDir + File.separator + TEMPLATE_DIR);
	}

	// returns unsorted collection of properties for the template
	private Properties getTemplateProperties(File templateDir)
	{
		// get the locale settings
		String language = System.getProperty("user.language");
		String region = System.getProperty("user.region");

		Properties props = null;
		
		// load in the properties file of the template from lowest to highest
		// precedence
		File propertiesFile = new File(templateDir, TEMPLATE_PROPERTIES + ".properties");
		if (propertiesFile.exists())
			props = loadTemplateProperties(props, propertiesFile);
		propertiesFile = new File(templateDir, TEMPLATE_PROPERTIES + "_" + language + ".properties");
		if (propertiesFile.exists())
			props = loadTemplateProperties(props, propertiesFile);
		propertiesFile = new File(templateDir, TEMPLATE_PROPERTIES + "_" + language + "_" + region + ".properties");
		if (propertiesFile.exists())
			props = loadTemplateProperties(props, propertiesFile);
		
		return props;
	}

	/**
	 * The Properties object is created only once a stream opens. A read error is logged and
	 * whatever was loaded so far is returned, so a damaged file does not drop keys from the files
	 * before it.
	 */
	private Properties loadTemplateProperties(Properties props, File propertiesFile) {
		FileInputStream templateFis = null;

		// load the template properties file
		try 
		{
			templateFis = new FileInputStream(propertiesFile);
			if (props == null)
				props = new Properties();
			props.load(templateFis);
		}
		catch (Exception e)
		{
			// assume the template properties may have been changed to something invalid
			EPLIPlugin.log(e);
			
		}
		finally
		{
			// Close failures are ignored so they cannot mask the loaded result.
			try { if (templateFis != null) templateFis.close(); } catch (IOException e) { }
		}
		
		return props;
	}

	/**
	 * Replaces each '\n' with lineSep, so a long description shows platform line breaks in the
	 * multi-line text control.
	 */
	private String convertNewLines(String s)
	{
		if (s == null)
			return null;

		int i = 0;

		int j = 0;

		while (true)
		{
			j = s.indexOf('\n', i);
			if (j < 0)
				break;

			// A '\n' at the very end is replaced and the loop stops, because nothing is left to
			// scan.
			if ((j+1) == s.length())
			{
				s = s.substring(0,j) + lineSep;
				break;
			}

			s = s.substring(0,j) + lineSep + s.substring(j+1);

			// Scanning resumes after the inserted separator rather than at j+1, so a separator
			// that itself contains '\n', such as "\r\n", is not found again. For example, "a\nb"
			// becomes "a\r\nb" and i moves to 3.
			i = j + lineSep.length();
		}

		return s;
	}


	/**
	 * Turns each "//" into File.separator. For example, "lib//x.jar" becomes "lib/x.jar" on Unix
	 * and "lib\x.jar" on Windows.
	 */
	private String convertFileSeparators(String s)
	{
		if (s == null)
			return null;

		int i = 0;

		int j = 0;

		String fileSep = File.separator;

		while (true)
		{
			j = s.indexOf("//", i);
			if (j < 0)
				break;

			if ((j+2) == s.length())
			{
				s = s.substring(0,j) + fileSep;
				break;
			}

			s = s.substring(0,j) + fileSep + s.substring(j+2);

			i = j + 2;
		}

		return s;
	}


	/**
	 * Turns each "::" into File.pathSeparator. For example, "a.jar::b.jar" becomes "a.jar:b.jar"
	 * on Unix and "a.jar;b.jar" on Windows.
	 */
	private String convertPathSeparators(String s)
	{
		if (s == null)
			return null;

		int i = 0;

		int j = 0;

		String pathSep = File.pathSeparator;

		while (true)
		{
			j = s.indexOf("::", i);
			if (j < 0)
				break;

			if ((j+2) == s.length())
			{
				s = s.substring(0,j) + pathSep;
				break;
			}

			s = s.substring(0,j) + pathSep + s.substring(j+2);

			i = j + 2;
		}

		return s;
	}


	/**
	 * Bubble sort, ascending by order value, with equal values put in directory-name order. Each
	 * swap is applied to all three arrays, so index i still pairs a directory with its order and
	 * properties. For example, orders [2,0,0] on directories b,c,a end as a,c,b with orders
	 * [0,0,2].
	 */
	private final static void sortByOrder(int numTemplates,
	                                      int[] templateOrder,
	                                      File[] templateDirArray,
	                                      Properties[] templateProperties)
	{
		if (templateOrder == null)
			return;

		int i = 0;

		int j = 0;

		int tmpOrder = 0;

		File tmpFile1 = null;
		File tmpFile2 = null;

		Properties tmpProps = null;

		// Each pass over 0..i moves the largest remaining order to position i, so the inner range
		// shrinks by one each time.
		for (i = numTemplates-1; i >= 0; i--)
		{
			for (j = 0; j < i; j++)
			{
				if (templateOrder[j] > templateOrder[j+1])
				{
					tmpOrder = templateOrder[j];
					templateOrder[j] = templateOrder[j+1];
					templateOrder[j+1] = tmpOrder;

					tmpFile1 = templateDirArray[j];
					templateDirArray[j] = templateDirArray[j+1];
					templateDirArray[j+1] = tmpFile1;

					tmpProps = templateProperties[j];
					templateProperties[j] = templateProperties[j+1];
					templateProperties[j+1] = tmpProps;
				}
				else if (templateOrder[j] == templateOrder[j+1])
				{
					tmpFile1 = templateDirArray[j];
					tmpFile2 = templateDirArray[j+1];

					if (tmpFile1 != null && tmpFile2 != null &&
					    tmpFile1.getName() != null      &&
					    tmpFile2.getName() != null      &&
					    tmpFile1.getName().compareTo(tmpFile2.getName()) > 0)
					{
						tmpOrder = templateOrder[j];
						templateOrder[j] = templateOrder[j+1];
						templateOrder[j+1] = tmpOrder;

						templateDirArray[j] = tmpFile2;
						templateDirArray[j+1] = tmpFile1;

						tmpProps = templateProperties[j];
						templateProperties[j] = templateProperties[j+1];
						templateProperties[j+1] = tmpProps;

						tmpFile1 = null;
						tmpFile2 = null;
					}
				}
			}
		}
	}

	/**
	 * initialize the member variables for this page
	 */
	private void initTemplateSettings()
	{
		templatePath = getTemplateLocation();

		// If the location is not a directory or has no entries, numTemplates stays 0 and the
		// template arrays stay null.
		File f = new File(templatePath);
		if (!f.isDirectory())
			return;

		String[] subDirs = f.list();
		if (subDirs == null)
			return;

		int numSubDirs = subDirs.length;
		if (numSubDirs == 0)
			return;

		Vector v = new Vector();

		int i = 0;

		numTemplates = 0;

		for (i = 0; i < numSubDirs; i++)
		{
			File g = new File(f, subDirs[i]);
			// Only subdirectories with at least one readable template properties file count as
			// templates. Plain files are skipped, and so are directories without such a file.
			if (g.isDirectory())
			{
				if (getTemplateProperties(g) != null)
				{
					v.addElement(g);
					numTemplates++;
				}
			}
		}

		templateDirArray = new File[numTemplates];

		v.copyInto(templateDirArray);

		int[] templateOrder = new int[numTemplates];

		Properties[] templateProperties = new Properties[numTemplates];
		Properties props = null;

		String orderStr = null;

		for (i = 0; i < numTemplates; i++)
		{
			// Properties are read again here. If a template can no longer be read, the count is
			// cut to the templates before it.
			props = getTemplateProperties(templateDirArray[i]);
			if (props == null)
			{
				numTemplates = i;
				break;
			}
			// A missing or non-numeric order counts as 0, so such templates sort by directory name
			// among the other 0-order templates.
			orderStr = props.getProperty(ORDER_PROPERTY);
			if (orderStr == null)
				templateOrder[i] = 0;
			else
			{
				try { templateOrder[i] = Integer.parseInt(orderStr); }
				catch (Exception e) { templateOrder[i] = 0; }
			}
			templateProperties[i] = props;
		}

		// Sorting comes before the per-template arrays are filled, so all of those arrays follow
		// the sorted order.
		sortByOrder(numTemplates, templateOrder, templateDirArray, templateProperties);

		templateIconPath = new String[numTemplates];

		templateName = new String[numTemplates];

		templateCategory = new String[numTemplates];

		templateImage = new Image[numTemplates];

		templateShortDesc = new String[numTemplates];

		templateLongDesc = new String[numTemplates];
		
		templateDependencyPath = new String[numTemplates];

		compileSettingsPropertyNames = new Vector[numTemplates];

		compileSettingsPropertyValues = new Vector[numTemplates];

		execSettingsPropertyNames = new Vector[numTemplates];

		execSettingsPropertyValues = new Vector[numTemplates];

		// Keys beginning with the compiler or execution resource option type are project-wide
		// settings. Keys beginning with "local_" plus that type are per-file settings. The compile
		// prefixes are tested first in the chain below, so a key matching both counts as a compile
		// setting.
		String ccOptionType = CompilerOptions.getDefault().getResourceOptionType();
		String localccOptionType = "local_" + ccOptionType;

		String execOptionType = ExecutionOptions.getDefault().getResourceOptionType();
		String localexecOptionType = "local_" + execOptionType;

		Enumeration names = null;

		String key = null;

		String val = null;

		for (i = 0; i < numTemplates; i++)
		{
			props = templateProperties[i];
			if (props != null)
			{
				names = props.propertyNames();
				while (names.hasMoreElements())
				{
					key = (String)names.nextElement();
					val = props.getProperty(key);
					// Each key is stored again under its lower-case form, so the comparisons below
					// and the later getProperty calls work whatever case the file used.
					key = key.toLowerCase();
					props.setProperty(key, val);

					if (NAME_PROPERTY.equals(key))
					{
						val = props.getProperty(key);
						templateName[i] = val;
					}
					else if (CATEGORY_PROPERTY.equals(key))
					{
						val = props.getProperty(key);
						templateCategory[i] = val;
					}
					else if (ICON_PROPERTY.equals(key))
					{
						val = props.getProperty(key);
						templateIconPath[i] = val;
					}
					else if (SHORT_DESC_PROPERTY.equals(key))
					{
						val = props.getProperty(key);
						templateShortDesc[i] = val;
					}
					else if (LONG_DESC_PROPERTY.equals(key))
					{
						val = props.getProperty(key);
						templateLongDesc[i] = convertNewLines(val);
					}
					else if (DEPENDENCY_PATH_PROPERTY.equals(key))
					{
						val = props.getProperty(key);
						templateDependencyPath[i] = val;
					}						
					else if (key.startsWith(ccOptionType) ||
					         key.startsWith(localccOptionType))
					{
						if (compileSettingsPropertyNames[i] == null)
						{
							compileSettingsPropertyNames[i] = new Vector();
							compileSettingsPropertyValues[i] = new Vector();
						}
						compileSettingsPropertyNames[i].addElement(key);
						val = props.getProperty(key);
						compileSettingsPropertyValues[i].addElement(val);
					}
					else if (key.startsWith(execOptionType) ||
					         key.startsWith(localexecOptionType))
					{
						if (execSettingsPropertyNames[i] == null)
						{
							execSettingsPropertyNames[i] = new Vector();
							execSettingsPropertyValues[i] = new Vector();
						}
						execSettingsPropertyNames[i].addElement(key);
						val = props.getProperty(key);
						execSettingsPropertyValues[i].addElement(val);
					}
				}
			}
		}

	}


	/** Called when the selected tab changes; does nothing. */
	private void tabChanged(Object item) { }


	/** Return the number of templates. */
	private int getNumberOfTemplates() { return numTemplates; }

	/** Return the name of the specified template. */
	private String getNameForTemplate(int i) { return templateName[i]; }

	/** Return the category of the specified template. */
	private String getCategoryForTemplate(int i) { return templateCategory[i]; }

	/**
	 * Looks a template up by name. If two templates share a name, the first in sorted order wins.
	 * An unknown name gives null, just as an uncategorized template does.
	 */
	private String getCategoryForTemplate(String templateName)
	{
		if (templateName == null)
			return null;

		int numTemplates = getNumberOfTemplates();

		int i = 0;

		for (i = 0; i < numTemplates; i++)
		{
			if (templateName.equals(getNameForTemplate(i)))
				return getCategoryForTemplate(i);
		}

		return null; // default is uncategorized
	}

	/** Return the short description of the specified template. */
	private String getShortDescForTemplate(int i) { return templateShortDesc[i]; }

	/** Return the long description of the specified template. */
	private String getLongDescForTemplate(int i) { return (templateLongDesc[i] == null) ? "" : templateLongDesc[i]; }


	/** Return the image to display for the specified template. */
	private Image getImageForTemplate(Device device, int i)
	{
		// Any image already created for this slot is disposed first, so repeated calls keep at
		// most one live image per template.
		Image templateImg = templateImage[i];
		if (templateImg != null)
			templateImg.dispose();

		String iconPath = templateIconPath[i];

		File templateDir = templateDirArray[i];

		// The icon path is tried first as a file relative to the template directory. Otherwise it
		// is handed to EPLIPluginImages to build the image.
		File templateFile = new File(templateDir, iconPath);

		if (templateFile.exists())
			templateImg = new Image(device, templateFile.getAbsolutePath());
		else
			templateImg = EPLIPluginImages.create(null, iconPath).createImage();

		templateImage[i] = templateImg;

		return templateImg;
	}


	/**
	 * Return an array of all categories defined for the templates.
	 * If no categories exist, null is returned.
	 */
	public String[] getAllCategories()
	{
		ArrayList<String> categories = new ArrayList<String>();

		int numTemplates = getNumberOfTemplates();

		int i = 0;

		String category = null;

		for (i = 0; i < numTemplates; i++)
		{
			category = getCategoryForTemplate(i);
			if (category != null)
			{
				// Categories keep the order they are first seen in, and duplicates are dropped.
				if (!categories.contains(category))
					categories.add(category);
			}
		}

		int numCategories = categories.size();
		if (numCategories == 0)
			return null;

		String[] categoryArray = new String[numCategories];

		categories.toArray(categoryArray);

		return categoryArray;
	}

	/**
	 * Return an array of all categories defined for the templates plus
	 * all names of the templates that has no category.
	 */
	private String[] getAllCategoriesAndTemplatesHavingNoCategories()
	{
		// These are the tree's top-level nodes. For example, templates A (category X), B (no
		// category) and C (category X) give [X, B].
		ArrayList<String> categories = new ArrayList<String>();

		int numTemplates = getNumberOfTemplates();

		int i = 0;

		String category = null;
		String template = null;

		for (i = 0; i < numTemplates; i++)
		{
			category = getCategoryForTemplate(i);
			if (category != null)
			{
				if (!categories.contains(category))
					categories.add(category);
			}
			else
			{
				template = getNameForTemplate(i);
				if (!categories.contains(template))
					categories.add(template);
			}
		}

		int numCategories = categories.size();
		if (numCategories == 0)
			return null;

		String[] categoryArray = new String[numCategories];

		categories.toArray(categoryArray);

		return categoryArray;
	}

	/**
	 * Return the index of the named template, or -1 if there is no such template.
	 */
	private int getIndexOfTemplate(String templateName)
	{
		if (templateName == null)
			return -1;

		int numTemplates = getNumberOfTemplates();

		int i = 0;

		for (i = 0; i < numTemplates; i++)
		{
			if (templateName.equals(getNameForTemplate(i)))
				return i;
		}

		return -1;
	}

	/**
	 * Return an array of the names of the templates belonging to the specified category.
	 * If no templates are associated with the specified category, null is returned.
	 */
	private String[] getTemplateNamesForCategory(String categoryName)
	{
		// A null category name selects the templates that have no category.
		Vector v = new Vector();

		int numTemplates = getNumberOfTemplates();

		int i = 0;

		String category = null;

		for (i = 0; i < numTemplates; i++)
		{
			category = getCategoryForTemplate(i);
			if (categoryName == null)
			{
				if (category == null)
					v.addElement(getNameForTemplate(i));
			}
			else if (categoryName.equals(category))
					v.addElement(getNameForTemplate(i));
		}

		int numTemplateNames = v.size();
		if (numTemplateNames == 0)
			return null;

		String[] templateNamesArray = new String[numTemplateNames];

		v.copyInto(templateNamesArray);

		return templateNamesArray;
	}

	/**
	 * Frees every image made by getImageForTemplate and clears its slot. It runs when the template
	 * composite is disposed.
	 */
	private void disposeOfImages()
	{
		int numTemplates = getNumberOfTemplates();

		int i = 0;

		Image image = null;

		for (i = 0; i < numTemplates; i++)
		{
			image = templateImage[i];
			if (image != null)
			{
				image.dispose();
				templateImage[i] = null;
			}
		}
	}


	/**
	 * Create the top control of this page.
	 */
	private Composite createTemplateControl(Composite parent)
	{
		Composite templateComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 5;
		layout.marginHeight = 1;
		layout.verticalSpacing = 1;
		templateComposite.setLayout(layout);

		int numTemplates = getNumberOfTemplates();

		// Single-selection tree with scroll bars, showing categories and template names.
		Tree tree = new Tree(templateComposite, (SWT.BORDER   |
		                                         SWT.SINGLE   |
		                                         SWT.V_SCROLL |
		                                         SWT.H_SCROLL));

		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = false;
		data.verticalAlignment = GridData.CENTER;
		data.horizontalAlignment = GridData.FILL;
		data.widthHint = templateComposite.getSize().x;
		data.heightHint = TREE_VIEWER_HEIGHT;
		tree.setLayoutData(data);

		// The viewer's input is the string "__root__", used as a marker. Every other node is a
		// category or template name, and the content provider tells them apart only by these
		// strings.
		final TreeViewer treeViewer = new TreeViewer(tree);
		treeViewer.setContentProvider(new ITreeContentProvider()
		{
			public Object[] getElements(Object object)
			{
				return getChildren(object);
			}

			// For the root, the children are all categories plus the names of uncategorized
			// templates. For any other string, the children are the templates whose category
			// equals it, so a template name normally has none and shows as a leaf.
			public Object[] getChildren(Object object)
			{
				String tc = null;

				if (object instanceof String)
					tc = (String)object;

				String[] templateNames = null;

				if (tc != null && tc.equals("__root__"))
				{
					templateNames = getAllCategoriesAndTemplatesHavingNoCategories();
				}
				else
				{
					templateNames = getTemplateNamesForCategory(tc);
				}

				if (templateNames == null || templateNames.length == 0)
					return EMPTY_ARRAY;
				else
					return templateNames;
			}

			// A template's parent is its category, or the root when it has none. A category name
			// matches no template name, so a category also maps to the root.
			public Object getParent(Object object)
			{
				String parent = null;

				if (object instanceof String)
				{
					String str = (String)object;

					if (str.equals("__root__"))
						return null;

					parent = getCategoryForTemplate(str);

					if (parent == null)
						return "__root__";
				}

				return parent;
			}

			public boolean hasChildren(Object object)
			{
				return (getChildren(object).length > 0);
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

			public void dispose() { }

		});
		treeViewer.setLabelProvider(new LabelProvider());
		treeViewer.setInput("__root__");

		Group detailGroup = new Group(templateComposite, SWT.NONE);
		detailGroup.setText(EPLIPlugin.getResourceString(DETAIL_TITLE));
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		data.widthHint = templateComposite.getSize().x;
		detailGroup.setLayoutData(data);
		layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		detailGroup.setLayout(layout);

		detailLabel = new Text(detailGroup, SWT.MULTI      |
		                                    SWT.READ_ONLY  |
		                                    SWT.WRAP       |
		                                    SWT.V_SCROLL   |
		                                    SWT.BORDER);
		// Focus that lands on the read-only text is passed on to the next control in tab order.
		detailLabel.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				// try to make the tab navigation available
				detailLabel.traverse(SWT.TRAVERSE_TAB_NEXT);
			}
		});
		detailLabel.setEditable(false);
		// Shows the first template's description before any selection event arrives.
		if (numTemplates > 0)
		{
			detailLabel.setText(getLongDescForTemplate(0));
			int topIndex = 0;
			detailLabel.setTopIndex(topIndex);
		}
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		detailLabel.setLayoutData(data);

		// Selecting a template updates the description and currentTemplate. Selecting the root or
		// a category returns early and leaves the previous template chosen.
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				if (event.getSelection().isEmpty())
					return;
				if (event.getSelection() instanceof IStructuredSelection)
				{
					IStructuredSelection selection = (IStructuredSelection)event.getSelection();
					for (Iterator it = selection.iterator(); it.hasNext();)
					{
						String str = (String)it.next();
						if ("__root__".equals(str))
						{
							return;
						}
						int index = getIndexOfTemplate(str);
						if (index < 0)
							return;

						String desc = getLongDescForTemplate(index);
						detailLabel.setText(desc);
						detailLabel.setTopIndex(0);
						currentTemplate = index;
					}
				}
			}

		});
		// Defaults to the first template. The selection set below also passes through the listener
		// above, which moves the tree highlight onto that template.
		currentTemplate = 0;
		// The first template is selected only when at least one template exists.
		if (numTemplates > 0)
			treeViewer.setSelection(new StructuredSelection(getNameForTemplate(0)), true);

		// Template images live only as long as the composite that shows them.
		templateComposite.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent event)
			{
				disposeOfImages();
			}

		});

		return templateComposite;
	}

	/**
	 * Create the top level control for this wizard page and return it.
	 */
	public Control createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 1;
		layout.numColumns = 1;
		composite.setLayout(layout);

		TabFolder props = new TabFolder(composite, SWT.NONE);
		props.setLayout(new TabFolderLayout());

		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessVerticalSpace = true;
		props.setLayoutData(data);
		props.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				tabChanged(event.item);
			}

		});

		// The template tab is added only for new projects. For an existing project the tab folder
		// holds no tabs.
		if (isNewProject)
		{
			Composite templateControl = createTemplateControl(props);
			TabItem templateTab = new TabItem(props, SWT.NONE);
			templateTab.setText(EPLIPlugin.getResourceString(TEMPLATE_PAGE_TITLE));
			templateTab.setControl(templateControl);
		}

		return composite;
	}


	/**
	 * Copies the file or directory tree at dirFile to the destination path parentFile, skipping
	 * CVS directories. The monitor shows each destination name as it goes.
	 */
	private void recursiveCopy(File dirFile, File parentFile, boolean replaceIfExists, IProgressMonitor monitor)
	{
		if (!dirFile.exists())
			return;

		if (monitor != null)
			monitor.subTask(EPLIPlugin.getResourceString(CREATING_TEMPLATE_FILE_MSG) + ": " + parentFile.getName());

		if (dirFile.isDirectory())
		{
			String subDirName = dirFile.getName();
			if ("CVS".equalsIgnoreCase(subDirName))
				return;

			String[] fileNames = dirFile.list();
			if (fileNames != null)
			{
				int i = 0;
				for (i = 0; i < fileNames.length; i++)
				{
					// The destination directory is created only when the source holds at least one
					// entry, so an empty source directory produces nothing. A failed mkdirs is
					// retried once, and an existing destination that is not a directory stops the
					// copy of that directory.
					if (!parentFile.exists())
					{
						if (!parentFile.mkdirs())
						{
							if (!parentFile.mkdirs())
								return;
						}
					}
					else if (!parentFile.isDirectory())
						return;

					recursiveCopy(new File(dirFile, fileNames[i]),
					              new File(parentFile, fileNames[i]),
					              replaceIfExists, monitor);
				}
			}
		}
		else
		{
			// A file never replaces an existing destination directory. An existing destination
			// file is overwritten only when replaceIfExists is true.
			if (parentFile.exists())
			{
				if (parentFile.isDirectory())
					return;

				if (!replaceIfExists)
					return;
			}

			FileOutputStream fos = null;
			BufferedInputStream bis = null;
			try
			{
				fos = new FileOutputStream(parentFile);

				// Copies in 32 KB chunks until read returns no bytes. I/O errors are swallowed,
				// and both streams are then closed separately.
				byte[] buffer = new byte[32768];

				bis = new BufferedInputStream(new FileInputStream(dirFile),
				                                                  buffer.length);
				int numberOfBytesRead = 0;

				while (true)
				{
					numberOfBytesRead = bis.read(buffer, 0, buffer.length);
					if (numberOfBytesRead <= 0)
						break;
					fos.write(buffer, 0, numberOfBytesRead);
				}
			}
			catch (Exception e) { }
			try { if (bis != null) bis.close(); } catch (Exception e) { }
			try { if (fos != null) fos.close(); } catch (Exception e) { }
		}
	}

	/**
	 * A null parent targets the project itself. Otherwise parent is a file path relative to the
	 * EPLI source folder; for example, "sub/a.pli" with the default folders of project "Demo"
	 * resolves to "/Demo/pli_source/sub/a.pli". That file first gets "<compile option
	 * type>.use_global" set to "false", then the setting itself. A resource that does not exist
	 * gets nothing, and values have "::" and "//" turned into platform separators.
	 */
	private void setCompileProperty(String parent, String setting,
	                                String value)
	{
		IResource iResource = null;
		if (parent == null)
			iResource = myProject;
		else
		{
			IWorkspaceRoot wsroot = myProject.getWorkspace().getRoot();
			IPath childPath = getEPLISourceFolderPath().append('/' + parent);
			iResource = wsroot.getFile(childPath);

			if (iResource.exists())
			{
				String overrideSetting = CompilerOptions.getDefault().getResourceOptionType();
				overrideSetting += "." + "use_global";
				try
				{
					iResource.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(),
							                            overrideSetting), "false");
				}
				catch (CoreException e)
				{
					EPLIPlugin.log(e);
				}
			}
		}
		try
		{
			if (iResource.exists())
			{
				iResource.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(),
						                        setting), convertFileSeparators(convertPathSeparators(value)));
			}
		}
		catch (CoreException e)
		{
			EPLIPlugin.log(e);
		}
	}

	/**
	 * Works like setCompileProperty, except that the use_global flag is named after the execution
	 * option type.
	 */
	private void setExecProperty(String parent, String setting,
	                             String value)
	{
		IResource iResource = null;
		if (parent == null)
			iResource = myProject;
		else
		{
			IWorkspaceRoot wsroot = myProject.getWorkspace().getRoot();
			IPath childPath = getEPLISourceFolderPath().append('/' + parent);
			iResource = wsroot.getFile(childPath);

			if (iResource.exists())
			{
				String overrideSetting = ExecutionOptions.getDefault().getResourceOptionType();
				overrideSetting += "." + "use_global";
				try
				{
					iResource.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(),
							                            overrideSetting), "false");
				}
				catch (CoreException e)
				{
					EPLIPlugin.log(e);
				}
			}
		}
		try
		{
			if (iResource.exists())
			{
				iResource.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(),
					                                setting), convertFileSeparators(convertPathSeparators(value)));
			}
		}
		catch (CoreException e)
		{
			EPLIPlugin.log(e);
		}
	}

	/**
	 * Copies the template's top-level folders into the project, refreshing the project after each
	 * one, then applies the template's compile settings and then its execution settings. Top-level
	 * plain files in the template directory are not copied.
	 */
	private void executeTemplate(int templateIndex, IProgressMonitor monitor)
		throws CoreException
	{
		if (monitor != null)
		{
			monitor.subTask(EPLIPlugin.getResourceString(CREATING_FROM_TEMPLATE_MSG));
		}

		int i = 0;

		File templateDir = templateDirArray[templateIndex];
		String[] fileNames = templateDir.list();
		if (fileNames != null && fileNames.length > 0)
		{
			int numFiles = fileNames.length;
			IWorkspaceRoot wsroot = myProject.getWorkspace().getRoot();
			File fileLoc = null;
			String fileName = null;
			File parentDir = null;

			for (i = 0; i < numFiles; i++)
			{
				fileName = fileNames[i];

				fileLoc = new File(templateDir, fileName);

				if (fileLoc.isDirectory())
				{
					if ("CVS".equalsIgnoreCase(fileLoc.getName()))
						continue;

					// Known folder names map to the configured project folders, looked up with
					// findMember, so those folders must already exist; the runnable creates them
					// first. "project" maps to the project root, and any other name maps to a
					// project folder of the same name.
					if ("pli_source".equals(fileName))
					{
						URI pathLoc = wsroot.findMember(getEPLISourceFolderPath()).getLocationURI();
						
						parentDir = URIUtil.toPath(pathLoc).toFile();
					}
					else if ("include".equals(fileName))
					{
						URI pathLoc = wsroot.findMember(getIncludeFolderPath()).getLocationURI();
						
						parentDir = URIUtil.toPath(pathLoc).toFile();
					}
					else if ("resources".equals(fileName))
					{
						URI pathLoc = wsroot.findMember(getResourcesFolderPath()).getLocationURI();
						
						parentDir = URIUtil.toPath(pathLoc).toFile();
					}
					else if ("workdir".equals(fileName))
					{
						URI pathLoc = wsroot.findMember(getWorkingDirFolderPath()).getLocationURI();
						
						parentDir = URIUtil.toPath(pathLoc).toFile();
					}
					else if (PROJECT_DIR_FOLDER.equals(fileName))
					{
						URI pathLoc =  myProject.getLocationURI();
		                                        
		                parentDir = URIUtil.toPath(pathLoc).toFile();
					}
					else
					{
						URI pathLoc = wsroot.getFolder(getProjectPathWithFolder(fileName)).getLocationURI();
						
						parentDir = URIUtil.toPath(pathLoc).toFile();
					}
					
					recursiveCopy(fileLoc, parentDir, true /*replaceIfExists*/, monitor);
				
					// The refresh makes the copied files known to the workspace, which the exists
					// checks in setCompileProperty and setExecProperty depend on.
					myProject.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				}
			}
		}

		if (monitor != null)
		{
			monitor.subTask(EPLIPlugin.getResourceString(INITIALIZING_DFT_COMPILE_SETTINGS_MSG));
		}

		Vector compileSettingsNamesVector = compileSettingsPropertyNames[templateIndex];
		if (compileSettingsNamesVector != null)
		{
			int numSettings = compileSettingsNamesVector.size();
			Vector compileSettingsValuesVector = compileSettingsPropertyValues[templateIndex];

			String settingName = null;

			String settingValue = null;

			String settingSubResourceFileName = null;

			int j, k;

			for (i = 0; i < numSettings; i++)
			{
				// Each setting is wrapped in its own try, so a failing entry, such as one missing
				// its value, is skipped without stopping the rest.
				try
				{
					settingName = (String)compileSettingsNamesVector.elementAt(i);
					k = settingName.indexOf('.');
					if (k < 0 || (k + 1) == settingName.length())
						continue;
					settingValue = (String)compileSettingsValuesVector.elementAt(i);
					// "local_" is 6 characters, so substring(6) strips it. For example, key
					// "local_t.opt" with value "\"sub//a.pli\"-x" becomes setting "t.opt" on file
					// "sub/a.pli" (after separator conversion) with value "-x". A value without a
					// pair of quotes sets nothing.
					if (settingName.startsWith("local"))
					{
						// for resource-specific options, the property value has the form
						// "resource"value
						// where "resource" represents the resource
						k = 6;
						settingName = settingName.substring(k);
						j = settingValue.indexOf('\"');
						if (j >= 0)
						{
							k = settingValue.indexOf('\"', j + 1);
							if (k >= 0)
							{
								settingSubResourceFileName = settingValue.substring(j + 1, k);
								setCompileProperty(convertFileSeparators(settingSubResourceFileName),
			                           settingName, settingValue.substring(k + 1));
							}
						}
					}
					else
						setCompileProperty(null, settingName, settingValue);
				}
				catch (Exception e) { }
			}
		}

		if (monitor != null)
		{
			monitor.subTask(EPLIPlugin.getResourceString(INITIALIZING_DFT_EXEC_SETTINGS_MSG));
		}

		// Execution settings follow the same rules: a name needs a '.' with text after it, and
		// "local_" keys carry a quoted file path at the start of their value.
		Vector execSettingsNamesVector = execSettingsPropertyNames[templateIndex];
		if (execSettingsNamesVector != null)
		{
			int numSettings = execSettingsNamesVector.size();
			Vector execSettingsValuesVector = execSettingsPropertyValues[templateIndex];

			String settingName = null;

			String settingValue = null;

			String settingSubResourceFileName = null;

			int j, k;

			for (i = 0; i < numSettings; i++)
			{
				try
				{
					settingName = (String)execSettingsNamesVector.elementAt(i);
					k = settingName.indexOf('.');
					if (k < 0 || (k + 1) == settingName.length())
						continue;
					settingValue = (String)execSettingsValuesVector.elementAt(i);
					if (settingName.startsWith("local"))
					{
						// for resource-specific options, the property value has the form
						// "resource"value
						// where "resource" represents the resource
						k = 6;
						settingName = settingName.substring(k);
						j = settingValue.indexOf('\"');
						if (j >= 0)
						{
							k = settingValue.indexOf('\"', j + 1);
							if (k >= 0)
							{
								settingSubResourceFileName = settingValue.substring(j + 1, k);
								setExecProperty(convertFileSeparators(settingSubResourceFileName),
			                           settingName, settingValue.substring(k + 1));
							}
						}
					}
					else
						setExecProperty(null, settingName, settingValue);
				}
				catch (Exception e) { }
			}
		}
	}
	
	/**
	 * Returns null when Path rejects the string.
	 */
	private IPath getIPath(String p)
	{
		try
		{
			return new Path(p);
		}
		catch (Exception e) { }

		return null;
	}

	/**
	 * Splits on File.pathSeparator, and a trailing separator adds no empty element. On Unix, "a:b"
	 * gives [a, b] and "a:" gives [a]. Null comes back only for null input.
	 */
	private IPath[] getSeparatePaths(String path)
	{
		if (path == null)
			return null;

		Vector v = new Vector();

		int i = 0;
		while (true)
		{
			i = path.indexOf(File.pathSeparator, 0);
			if (i < 0)
			{
				v.addElement(getIPath(path));
				break;
			}
			v.addElement(getIPath(path.substring(0,i)));
			if (i == (path.length()-1))
				break;
			path = path.substring(i+1);
		}

		int numPaths = v.size();
		if (numPaths == 0)
			return null;

		IPath[] paths = new IPath[numPaths];

		v.copyInto(paths);

		return paths;
	}

	/**
	 * The runnable first copies the folder field text into the *FieldText strings. If a read
	 * fails, for example on an unset field, the earlier string is kept. It then builds the project
	 * in the order: create folders, record their paths, apply the template.
	 */
	public IRunnableWithProgress getRunnable() {
		return new IRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor) throws InvocationTargetException
			{
				if (monitor == null)
					monitor = new NullProgressMonitor();

				// Total work is fixed at 12 units for the progress monitor.
				monitor.beginTask(EPLIPlugin.getResourceString(OP_DESC), 12);
				try
				{
					try { pliSourceFieldText = pliSourceFolderField.getText().trim(); }
					catch (Exception e) { }
					try { includeFieldText = includeFolderField.getText().trim(); }
					catch (Exception e) { }
					try { listingFieldText = listingFolderField.getText().trim(); }
					catch (Exception e) { }
					try { resourcesFieldText = resourcesFolderField.getText().trim(); }
					catch (Exception e) { }
					try { intermediateFieldText = intermediateFolderField.getText().trim(); }
					catch (Exception e) { }
					try { buildOutputFieldText = buildOutputFolderField.getText().trim(); }
					catch (Exception e) { }
					try { workingDirFieldText = workingDirFolderField.getText().trim(); }
					catch (Exception e) { }

					IPath path = null;

					// Folders are created only for new projects, but their paths are recorded on
					// every run. For a new project with templates, executeTemplate runs last
					// because it resolves these folders with findMember.
					if (isNewProject)
					{
						monitor.subTask(EPLIPlugin.getResourceString(CREATING_PROJECT_FOLDERS_MSG));

						// create the pli source folder
						path = getEPLISourceFolderPath();
						createProjectFolder(path);

						// create the build intermediate folder
						path = getBuildIntermediateFolderPath();
						createProjectFolder(path);

						// create the include source folder
						path = getIncludeFolderPath();
						createProjectFolder(path);

						// create the resources folder
						path = getResourcesFolderPath();
						createProjectFolder(path);

						// create the list folder
						path = getListFolderPath();
						createProjectFolder(path);

						// create the build output folder
						path = getBuildOutputFolderPath();
						createProjectFolder(path);
						
						// create the work dir folder
						path = getWorkingDirFolderPath();
						createProjectFolder(path);
						
					}

					// set the persistent property
					path = getEPLISourceFolderPath();
					// Each folder's full path, for example "/Demo/pli_source", is stored on the
					// project under a fixed key.
					EPLICore.setEPLIFolder(myProject,
					                       "pli_src_path",
					                       path.toString());
					path = getBuildIntermediateFolderPath();
					EPLICore.setEPLIFolder(myProject,
					                       "intermediate_path",
					                       path.toString());
					path = getIncludeFolderPath();
					EPLICore.setEPLIFolder(myProject,
					                       "include_path",
					                       path.toString());
					path = getResourcesFolderPath();
					EPLICore.setEPLIFolder(myProject,
					                       "resources_path",
					                       path.toString());
					path = getListFolderPath();
					EPLICore.setEPLIFolder(myProject,
					                       "list_path",
					                       path.toString());

					path = getBuildOutputFolderPath();
					EPLICore.setEPLIFolder(myProject,
					                       "output_path",
					                       path.toString());
					
					path = getWorkingDirFolderPath();
					EPLICore.setEPLIFolder(myProject,
						                       "workdir_path",
						                       path.toString());

					// execute the file portion of the template
					if (isNewProject && numTemplates > 0)
						executeTemplate(currentTemplate, monitor);
				}
				catch (CoreException e)
				{
					// Core failures are wrapped as InvocationTargetException, the only checked
					// exception run may throw, and the finally block calls done() in every case.
					throw new InvocationTargetException(e);
				}
				finally
				{
					monitor.done();
				}
			}
		};
	}

	/**
	 * Walks every segment after the first, which in a full path is the project name, creating each
	 * nested folder in turn. Creation errors, such as a folder that already exists, are ignored.
	 * For example, "/Demo/a/b" creates a and then a/b, returning the IFolder for a/b. A path that
	 * is only the project returns null.
	 */
	private final IFolder createProjectFolder(IPath folderPath)
		throws CoreException
	{
		if (myProject == null)
			return null;

		String[] segments = folderPath.segments();
		if (segments == null)
			return null;

		int numSegments = segments.length;

		int i = 0;

		IFolder folder = null;

		for (i = 1; i < numSegments; i++)
		{
			if (folder == null)
				folder = myProject.getFolder(segments[i]);
			else
				folder = folder.getFolder(segments[i]);
			try { folder.create(false, true, null); }
			catch (CoreException core) { }
		}

		return folder;
	}

	// returns null if myProject is not there
	private IPath getProjectPathWithFolder(String folderName)
	{
		// Appends to the project's full path. For example, "pli_source" in project "Demo" gives
		// "/Demo/pli_source".
		if (myProject == null)
			return null;

		IPath path = myProject.getFullPath();

		return path.append('/' + folderName);
	}

	public IPath getEPLISourceFolderPath()
	{
		// While useDefaultDirs is true, each getter uses a fixed folder name. Otherwise it uses
		// the text captured by the runnable, which is null until run has started.
		if (useDefaultDirs)
			return getProjectPathWithFolder("pli_source");
		else
			return getProjectPathWithFolder(pliSourceFieldText);
	}

	public IPath getBuildIntermediateFolderPath()
	{
		if (useDefaultDirs)
			return getProjectPathWithFolder("intermediate_java_code");
		else
			return getProjectPathWithFolder(intermediateFieldText);
	}

	public IPath getIncludeFolderPath()
	{
		if (useDefaultDirs)
			return getProjectPathWithFolder("include");
		else
			return getProjectPathWithFolder(includeFieldText);
	}

	public IPath getResourcesFolderPath()
	{
		if (useDefaultDirs)
			return getProjectPathWithFolder("resources");
		else
			return getProjectPathWithFolder(resourcesFieldText);
	}

	public IPath getListFolderPath()
	{
		if (useDefaultDirs)
			return getProjectPathWithFolder("listing");
		else
			return getProjectPathWithFolder(listingFieldText);
	}

	public IPath getBuildOutputFolderPath()
	{
		if (useDefaultDirs)
			return getProjectPathWithFolder(".executable");
		else
			return getProjectPathWithFolder(buildOutputFieldText);
	}
	
	public IPath getWorkingDirFolderPath()
	{
		if (useDefaultDirs)
			return getProjectPathWithFolder("workdir");
		else
			return getProjectPathWithFolder(workingDirFieldText);
	}

	/**
	 * Reads the chosen template's dependency_path, turns "::" and "//" into platform separators,
	 * and splits the result into paths. A blank or absent value gives null, and so does any
	 * exception, such as when no templates were loaded.
	 */
	public IPath[] getDependenciesPath() {
		IPath[] path = null;
		try
		{	
			String dependencyPath = templateDependencyPath[currentTemplate];
			if(dependencyPath != null && dependencyPath.trim().length() > 0)
				path = getSeparatePaths(convertFileSeparators(convertPathSeparators(dependencyPath)));
		} 
		catch (Exception e)
		{
		}
		return path;
	}
}
