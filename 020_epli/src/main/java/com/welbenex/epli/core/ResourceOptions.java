package com.welbenex.epli.core;

import com.welbenex.epli.ui.EPLIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Manage option settings.
 */
public abstract class ResourceOptions
{
	//
	// General type names
	//
	//   NOTE: For accurate comparison the type names returned by the
	//         'getOptionType' methods are always forced to upper case.
	//
	public final static String USE_GLOBAL_SETTING = "use_global";
	public final static String ADDITIONAL_PARAMS = "additional";
	
	//
	// Type prefixes
	//
	public final static String TYPE_PREFIX_LIMITED = "LIMITED";
	public final static String TYPE_PREFIX_REPEATABLE = "REPEATABLE";
	public final static String TYPE_PREFIX_LIMITED_REPEATABLE = "LIMITED_REPEATABLE";
	
	//
	// Types
	//
	public final static String TYPE_BOOLEAN = "BOOLEAN";
	public final static String TYPE_INTEGER = "INTEGER";
	public final static String TYPE_REAL = "REAL";
	public final static String TYPE_TEXT = "TEXT";
	public final static String TYPE_FILENAME = "FILENAME";
	public final static String TYPE_DIRECTORY = "DIRECTORY";
	public final static String TYPE_PATH = "PATH";
	public final static String TYPE_FONTNAME = "FONTNAME";
	public final static String TYPE_FONT = "FONT";
	public final static String TYPE_COMMAND = "COMMAND";
	public final static String TYPE_DATASETS = "DATASETS";

	protected final static String PROPERTY_TYPE = "type";
	protected final static String PROPERTY_SHORT_DESC = "short_desc";
	protected final static String PROPERTY_LONG_DESC = "long_desc";
	protected final static String PROPERTY_DEFAULT_VALUE = "default_value";
	protected final static String PROPERTY_INITIAL_VALUE = "initial_value";
	protected final static String PROPERTY_VALUE_LIST = "value_list";
	protected final static String PROPERTY_MUTEX_LIST = "mutex_list";
	protected final static String PROPERTY_ENABLE = "enable";
	protected final static String PROPERTY_PARAM_DESC = "parameter_desc";
	protected final static String PROPERTY_SCOPE = "scope";
	protected final static String PROPERTY_GROUP = "group";
	protected final static String PROPERTY_ORDER = "order";
	protected final static String PROPERTY_FRAME = "frame";
	protected final static String PROPERTY_MUTUALLY_EXCLUSIVE = "mutualexclusive";
	public final static String PROPERTY_VALUE = "value";

	protected final static String GROUP_TYPE_PREFIX = "MUTEX";
	public final static String GROUP_TYPE_PANEL = "PANEL";
	public final static String GROUP_TYPE_TAB   = "TAB";
	public final static String SCOPE_TYPE_LOCAL = "LOCAL";
	public final static String SCOPE_TYPE_GLOBAL = "GLOBAL";

	//
	// Internal keys, values and escape sequences
	//
	public final static String NULL_VALUE = "__NULL_VALUE";
	
	public final static String ESC_VALUE = "@";
	public final static String ESC_LISTING_DIR = "%LISTDIR%";
	public final static String ESC_INCLUDE_DIR = "%INCLUDE%";
	public final static String ESC_RESOURCES_DIR = "%RESRC%";
	public final static String ESC_PLISRC_DIR = "%PLISRC%";
	public final static String ESC_JAVASRC_DIR = "%JAVASRC%";
	public final static String ESC_INTERMEDIATE_DIR = "%INTR%";
	public final static String ESC_PROJECT_DIR = "%PROJ%";
	public final static String ESC_WORKSPACE_DIR = "%WORKSPACE_LOC%";
	public final static String ESC_WORK_DIR = "%WRKDIR%";
	
	public final static String ESC_QUOTE = "%QUOTE%";
	public final static String ESC_INCLUDE_DIRS = "%INCLUDES%";
	public final static String ESC_RESOURCES_DIRS = "%RESRCS%";
	
	/**
	 * Get the project relative part of a project location.
	 * @param	project The project.
	 * @param	projectLoc The project location including ESC_PROJECT_DIR.
	 * @return	The project location with the escape sequence replaced by
	 * the project path.
	 */
	public static String convertProjectEscapeToProjectLocation(IProject project,
													String projectLoc)
	{
		// A null project gives null. projectLoc must not be null when a project is given.
		if(project == null)
			return null;

		String projectPath = project.getFullPath().toString();

		//  Replace the project path
		if (projectPath == null)
			projectPath = "";
		int repLength = ESC_PROJECT_DIR.length();

		int index;
		while(true)
		{
			// The escape is searched case-insensitively, so "%proj%" and "%PROJ%" both match.
			// Every occurrence is replaced. Example: "%PROJ%/src" for project "/P" gives "/P/src".
			index = projectLoc.toUpperCase().indexOf(ESC_PROJECT_DIR);
			if (index < 0)
				break;
			else if(index == (projectLoc.length()-repLength))
			{
				projectLoc = projectLoc.substring(0, index) + projectPath;
			}
			else
			{
				projectLoc = projectLoc.substring(0, index) + projectPath +
												  projectLoc.substring(index + repLength);
			}		
		}
		
		// The result is passed through Path so that the separators are normalized.
		return (new Path(projectLoc)).toString();
	}

	/**
	 * The system line separator.
	 */
	protected static String lineSep = null;
	
	protected String[]      resourceOptionCategories = null;
	protected String[][]    resourceOptions = null;

	protected Properties properties = null;
	
	protected abstract String 	getOptionsLocation();
	protected abstract String 	getOptionsFilename();
	public abstract String	  getResourceOptionType();

	/**
	 * Constructor
	 */
	public ResourceOptions()
	{
		// The constructor calls the abstract methods getOptionsLocation and getOptionsFilename.
		// Subclass implementations run before the subclass fields are initialized, so they must
		// not depend on those fields.
		super();

		try
		{
			//
			// Get the 'line.separator' property that defines the platform
			// specific line separator character(s) in order to use in the 
			// 'convertNewLines' method:
			//
			//    Windows:    \r\n
			//    UNIX/Linux: \n
			//
			lineSep = System.getProperty("line.separator");
		}
		catch(Exception ex)
		{
			//  Ignore exception -- set default value
		}
		if(lineSep == null)
		{
			// lineSep is static and shared by every instance. Each constructor sets it again.
			lineSep = "\n";
		}

		initOptionSettings();
	}


	/**
	 * Get the 'optionsProperties' table.
	 * @param	optionsRootDir The options root directory.
	 * @return	The 'optionsProperties' table or null for an error.
	 */
	private Properties getOptionsProperties(File optionsRootDir)
	{
		String language = System.getProperty("user.language");
		String country = System.getProperty("user.region");

		Properties optionsProperties = null;
		String optionsBase = getOptionsFilename();

		// The files are loaded in the order base, language, language_country, all into one
		// Properties table. A key in a more specific file overrides the same key from an earlier
		// one. The table stays null when none of the files exist.
		File optionsFile = new File(optionsRootDir, (optionsBase + ".properties"));
		if(optionsFile.exists())
		{
			//  Get/add the global options
			optionsProperties = loadOptionsProperties(optionsProperties, optionsFile);
		}

		optionsFile = new File(optionsRootDir, (optionsBase + "_" + language + ".properties"));
		if(optionsFile.exists())
		{
			//  Get/add the language specific options
			optionsProperties = loadOptionsProperties(optionsProperties, optionsFile);
		}

		optionsFile = new File(optionsRootDir, (optionsBase + "_" + language + 
												   "_" + country + ".properties"));
		if(optionsFile.exists())
		{
			//  Get/add the country specific options
			optionsProperties = loadOptionsProperties(optionsProperties, optionsFile);
		}

		return(optionsProperties);
	}
	
	
	/**
	 * Get the 'optionsProperties' table
	 * @return	The 'optionsProperties' table or null for an error.
	 */
	protected Properties getOptionsProperties()
	{
		return(properties);
	}	
	
	
	/**
	 * Get an options property value.
	 * @param property The property name.
	 * @return The property value or null.
	 */
	private String getOptionsProperty(String property)
	{
		Properties optionsProperties = getOptionsProperties();
		if(optionsProperties == null)   //  could not get the properties
			return(null);
		
		String value = (String)optionsProperties.get(property);
		if (value == null)
			return(null);

		//  Make any path and file separator adjustments
		value = convertPathSeparators(value);
		value = convertFileSeparators(value);
		return ( value);
	}
	
	
	/**
	 * Load the options.
	 * @param optionsProperties The initial options properties or null to create.
	 * @param optionsFile The options properties file.
	 * @return The 'optionsProperties', possibly null if the file could not be opened.
	 */
	private static Properties loadOptionsProperties(Properties optionsProperties, File optionsFile)
	{
		FileInputStream inStream = null;
		try
		{
			inStream = new FileInputStream(optionsFile);
			
			// The table is created only after the stream opens. A missing file leaves a null
			// argument null, while a load failure keeps whatever was read before it.
			if(optionsProperties == null)
				optionsProperties = new Properties();
				
			optionsProperties.load(inStream);
		}
		catch(Exception e)
		{
			EPLIPlugin.log( e);
		}
		finally
		{
			try
			{
			    if(inStream != null)
			        inStream.close();
			}
			catch(IOException ioe)
			{
				//  Ignore the close exception
			}
			inStream = null;
		}
		
		return(optionsProperties);
	}
	
	
	/**
	 * Replace any newline characters with the line separator.
	 * @param	value The source string.
	 * @return	An option string which has newlines converted to '[lineSep]'.
	 */
	public static String convertNewLines(String value)
	{
		if(value == null)
			return(null);

		//
		// Replace any newline sequence.
		//
		int index = 0;
		while(true)
		{
			index = value.indexOf('\n', index);
			if(index < 0)
				break;
			else if((index + 1) == value.length())
			{
				value = value.substring(0, index) + lineSep;
				break;
			}
			else
			{
				value = value.substring(0, index) + lineSep +
											  value.substring(index + 1);
				// The scan skips past the inserted separator so that its own '\n' is not replaced
				// again.
				index += lineSep.length();
			}
		}

		return(value);
	}
	
	
	/**
	 * Replace any '//' character pairs with the file separator.
	 * @param	value The source string.
	 * @return	An option string which has '//' pairs converted to the file separator.
	 */
	public static String convertFileSeparators(String value)
	{
		if(value == null)
			return(null);

		//
		// Replace any file seperator sequence.
		//
		int index = 0;
		while(true)
		{
			index = value.indexOf("//", index);
			if (index < 0)
				break;
			else if ((index + 2) == value.length())
			{
				// A '//' at the very end is replaced and the scan stops.
				value = value.substring(0, index) + File.separator;
				break;
			}
			else
			{
				value = value.substring(0, index) + File.separator +
											  value.substring(index + 2);
				// The scan resumes two characters after the start of the replaced pair.
				index += 2;
			}
		}
		
		return(value);
	}
	
	
	/**
	 * Replace any '::' character pairs with the path separator.
	 * @param	value The source string.
	 * @return	An option string which has '::' pairs converted to the path separator.
	 */
	public static String convertPathSeparators(String value)
	{
		if(value == null)
			return(null);

		//
		// Replace any path seperator sequence.
		//
		int index = 0;
		while(true)
		{
			index = value.indexOf("::", index);
			if(index < 0)
				break;
			else if((index + 2) == value.length())
			{
				value = value.substring(0, index) + File.pathSeparator;
				break;
			}
			else
			{
				value = value.substring(0, index) + File.pathSeparator +
											  value.substring(index + 2);
				// The scan resumes two characters after the start of the replaced pair.
				index += 2;
			}
		}
		
		return(value);
	}
	
	
	/**
	 * Initialize the option settings.
	 */
	private void initOptionSettings()
	{
		// If the options location is not a directory or holds none of the options files, the
		// tables stay null and every category lookup reports nothing.
		String tempResourcesRootDir = getOptionsLocation();
		File resourcesRootDir = new File(tempResourcesRootDir);
		if(!resourcesRootDir.isDirectory())
		{	
			// could not get options file
			return;
		}
		
		//  Get the 'properties' table
		properties = getOptionsProperties(resourcesRootDir);
		if(properties == null)
		{
			// none of the options files is there
			return;
		}

		//  Initialize this object based on the 'properties' table
		initCategoriesAndOptions();
	}
	
	
	/**
	 * Sort the sources using the source order entries.
	 */
	private final void sortByOrder(String [] categories, String [][] options)
	{
		if(categories == null)
			return;

		String order1 = null;
		String order2 = null;
		int    order1int = 0;
		int    order2int = 0;
		String element1 = null;
		String element2 = null;
		String [] stringArr = null;

		// This is a bubble sort. It swaps only when the first order is strictly greater, so
		// entries with equal order keep their relative position.
		for(int i = (categories.length -1); i >= 0; i--)
		{
			for(int j = 0; j < i; j++)
			{
				element1 = categories[j];
				element2 = categories[j + 1];

				order1 = getCategoryOrder(element1);
				order2 = getCategoryOrder(element2);

				try
				{
					// A missing or non-integer order becomes 65535, which sorts the category after
					// every category with a smaller order.
					if (order1 == null)
						order1int = 65535;
					else
						order1int = (Integer.valueOf(order1)).intValue();
				}
				catch(Exception ex)
				{
					order1int = 65535;
				}
				try
				{
					if (order2 == null)
						order2int = 65535;
					else
						order2int = (Integer.valueOf(order2)).intValue();
				}
				catch(Exception ex)
				{
					order2int = 65535;
				}
				
				if(order1int > order2int)
				{   //  Swap the elements in both arrays
					categories[j] = element2;
					categories[j + 1] = element1;
					
					// The option arrays are swapped together with their categories, so index i of
					// both arrays keeps referring to the same category.
					stringArr = options[j];
					options[j] = options[j + 1];
					options[j + 1] = stringArr;
				}
			}
		}
	}
	
	
	/**
	 * Sort the sources using the source order entries.
	 */
	private final String[] sortByOrder(String category, String [] options)
	{
		if(options == null)
			return(null);

		String group = null;
		float  order1float = 0;
		float  order2float = 0;
		String order1 = null;
		String order2 = null;
		String element1 = null;
		String element2 = null;

		for(int i = (options.length -1); i >= 0; i--)
		{
			for(int j = 0; j < i; j++)
			{
				element1 = options[j];
				element2 = options[j + 1];

				if((group = getOptionGroup(category, element1)) == null)
					order1 = getOptionOrder(category, element1);
				else
					order1 = getGroupOrder(group) + '.' + 
							 getOptionOrder(category, element1);

				if((group = getOptionGroup(category, element2)) == null)
					order2 = getOptionOrder(category, element2);
				else
					order2 = getGroupOrder(group) + '.' + 
							 getOptionOrder(category, element2);

				try
				{
					if(order1 == null)
						order1float = 65535;
					else
						order1float = Float.valueOf(order1);
				}
				catch(Exception ex)
				{
					order1float = 65535;
				}
				try
				{
					if(order2 == null)
						order2float = 65535;
					else
						order2float = Float.valueOf(order2);
				}
				catch(Exception ex)
				{
					order2float = 65535;
				}
				
				if(order1float > order2float)
				{   //  Swap the elements
					options[j] = element2;
					options[j + 1] = element1;
				}
			}
		}
		return(options);
	}
	
	
	/**
	 * Sort the strings.
	 */
	private final static String[] sort(String [] stringArray)
	{
		if(stringArray == null)
			return(null);

		String element1 = null;
		String element2 = null;

		for(int i = (stringArray.length -1); i >= 0; i--)
		{
			for(int j = 0; j < i; j++)
			{
				element1 = stringArray[j];
				element2 = stringArray[j + 1];

				// Comparison is case-sensitive and lexicographic. Upper-case entries sort before
				// lower-case ones.
				if(element1.compareTo(element2) > 0)
				{   //  Swap the elements in the array
					stringArray[j] = element2;
					stringArray[j + 1] = element1;
				}
			}
		}
		return(stringArray);
	}
	
	
	/**
	 * Parse the option value into an string array where each
	 * text string in the value is separated by a ',' (comma).
	 * @param	value The option value.
	 * @return	A string array of the parsed string entries or null.
	 */
	public static String[] getStringArrayFromValue(String value)
	{
		return(getStringArrayFromValue(value, false, false));
	}
	
	
	/**
	 * Parse the option value into an string array where each
	 * text string in the value is separated by a ',' (comma).
	 * @param	value The option value.
	 * @param	sort Sort the entries.
	 * @param useUppercase Use only upper case entries.
	 * @return	A string array of the parsed string entries or null.
	 */
	public static String[] getStringArrayFromValue(String value, boolean sort, boolean useUppercase)
	{
		if(value == null)
			return(null);
		
		String val = null;
		Vector valuesVector = new Vector();
		// StringTokenizer skips empty fields: "a,,b" gives {"a","b"}. Fields that contain only
		// blanks become empty strings after trim. Input with no fields gives null.
		StringTokenizer tokenizer = new StringTokenizer(value, ",");
		while(tokenizer.hasMoreTokens())
		{
			val = tokenizer.nextToken().trim();
			if(useUppercase)
				val = val.toUpperCase();
			valuesVector.addElement(val);
		}
		
		int size = valuesVector.size();
		if (size == 0)
			return(null);

		String[] valArry = new String[size];
		valuesVector.copyInto(valArry);
		if (sort)
			valArry = sort(valArry);

		return valArry;
	}
	
	
	/**
	 * Load the option value from the string array with each
	 * text string in the array separated by a ", " sequence.
	 * @param	strArr The string array with a null value if not present.
	 * @return	The option value.
	 */
	public static String getValueFromStringArray(String[] strArr)
	{
		if(strArr == null)
			return(null);
		
		int length = strArr.length;
		StringBuffer strBuf = new StringBuffer();
		for(int i=0; i<length; i++)
		{
			if(i > 0)	
				strBuf.append(", ");
			strBuf.append(strArr[i]);
		}

		return( strBuf.toString());
	}
	
	
	/**
	 * Parse the option value into an string array where each
	 * text string in the value is separated by the path separator
	 * character (ie. ':' for Linux and Unix or a ';' for Windows).
	 * @param	value The option value.
	 * @return	A string array of the parsed string entries or null.
	 */
	public static String[] getPathEntriesFromValue(String value)
	{
		if(value == null)
			return(null);
		
		String val = null;
		Vector valuesVector = new Vector();
		StringTokenizer tokenizer = new StringTokenizer(value, File.pathSeparator);
		while(tokenizer.hasMoreTokens())
		{
			val = tokenizer.nextToken().trim();
			valuesVector.addElement(val);
		}

		int size = valuesVector.size();
		if(size == 0)
			return(null);
		
		String[] valArry = new String[size];
		valuesVector.copyInto(valArry);

		return(valArry);
	}
	
	/**
	 * Version range check; every version range is currently accepted.
	 * @param versionRange Version range FROM-TO.
	 * @return Always true.
	 */
	private static boolean isInVersionRange(String versionRange)
	{
		// Every range is accepted, so any enable value other than "false" enables the item.
		return(true);
	}
	
	
	/**
	 * Initialize the 'resourceOptionCategories' and 'resourceOptions' tables.
	 */
	private void initCategoriesAndOptions()
	{
		//  Populate the 'option' and 'options' arrays
		String category = null;
		String option   = null;

		this.resourceOptionCategories = null;
		this.resourceOptions = null;
		
		//  Initialize 'resourceOptionCategories' and 'resourceOptions'
		Vector resourceOptionCategoriesVect = new Vector();
		Vector resourceOptionsVect = new Vector();
		String shDescKey = '.' + PROPERTY_SHORT_DESC;
		String typeKey   = '.' + PROPERTY_TYPE;
		Enumeration enum1 = properties.propertyNames();
		String key;
		int dotIndex1;
		int dotIndex2;
		int catIndex = -1;
		Vector optionVect = null;
		while(enum1.hasMoreElements())
		{
			key = (String)enum1.nextElement();
			// Keys are lower-cased, so category and option names are stored in lower case. Later
			// lookups depend on the properties keys being written in lower case as well.
			key = key.toLowerCase();
			try
			{   //  Get the index of the first '.'
				dotIndex1 = key.indexOf('.');
				if(dotIndex1 < 0)
					continue;

				//  Get the index of the second '.'
				dotIndex2 = key.indexOf('.', (dotIndex1 + 1));
				if(dotIndex2 < 0)
				{   //  Only one '.'
					// A key with a single dot defines a category only when it is
					// "category.short_desc".
					if((!key.endsWith(shDescKey)))
						continue;

					category = key.substring(0, dotIndex1);

					if(!isCategoryEnabled(category))
						continue;

					if(resourceOptionCategoriesVect.contains(category))
						continue;
					resourceOptionCategoriesVect.addElement(category);
					
					continue;
				}

				if(!key.endsWith(typeKey))
					continue;

				category = key.substring(0, dotIndex1);
				
				// The "group.<name>.type" entries describe groups, not options.
				if(PROPERTY_GROUP.equalsIgnoreCase(category))
				{   //  Ignore 'group' entry
					continue;
				}

				if(!isCategoryEnabled(category))
					continue;

				//  We have a source category -- 'category'
				catIndex = resourceOptionCategoriesVect.indexOf(category);
				if(catIndex < 0)
				{   //  Add the entry
					catIndex = resourceOptionCategoriesVect.size();
					resourceOptionCategoriesVect.addElement(category);
				}

				//  Add the option to the options array
				if(catIndex >= resourceOptionsVect.size())
				{   //  Add entries
					// setSize pads the vector with nulls so that the option list stays at the same
					// index as its category. A category known only from short_desc keeps a null
					// entry.
					resourceOptionsVect.setSize(catIndex +1);
				}

				optionVect = (Vector) resourceOptionsVect.elementAt(catIndex);
				if (optionVect == null)
				{   //  Create the vector
					optionVect = new Vector();
					resourceOptionsVect.setElementAt(optionVect, catIndex);
				}
				// The option name is the text between the first and second dot. In "cat.opt.type"
				// the option is "opt".
				option = key.substring((dotIndex1 + 1), dotIndex2);
				
				if(!isOptionEnabled(category, option))
					continue;
				
				if(isOptionOfType(category, option, TYPE_COMMAND))
				{   //  Ignore 'command options' -- not in project options
					continue;
				}
				
				optionVect.addElement(option);
			}
			catch(Exception ex)
			{
				//  Ignore any exception
			}
		}

		int catCount = resourceOptionCategoriesVect.size();
		if (catCount == 0)
		{    //   No categories
			return;
		}

		this.resourceOptionCategories = new String[catCount];
		resourceOptionCategoriesVect.copyInto(resourceOptionCategories);
		
		this.resourceOptions = new String[catCount][];
		try
		{
			int optCount = 0;
			for(int i = 0; i < catCount; i++)
			{
				optionVect = (Vector) resourceOptionsVect.elementAt(i);
				if(optionVect == null)
					continue;
				if((optCount = optionVect.size()) == 0)
					continue;
				
				this.resourceOptions[i] = new String[optCount];
				optionVect.copyInto(resourceOptions[i]);

				try
				{   //  Sort options by their 'order' value
					resourceOptions[i] = sortByOrder(resourceOptionCategories[i], resourceOptions[i]);
				}
				catch(Exception exS)
				{
					//  Ignore sort error
				}
			}
		}
		catch(Exception ex)
		{
			//  Ignore any exception
		}
		
		//  Sort the sources by their 'order' value
		sortByOrder(resourceOptionCategories, resourceOptions);
	}
	
	
	/**
	 * Get the specified category index.
	 * @param	category The category.
	 * @return	The category index or -1.
	 */
	private int getCategoryIndex(String category)
	{
		String[] categories = getCategories();

		if(category == null || categories == null)
			return(-1);

		int catCount = categories.length;
		for(int i=0; i<catCount; i++)
		{
			if(category.equalsIgnoreCase(categories[i]))
				return(i);
		}
		
		return(-1);
	}
	
	
	/**
	 * Get the specified category at the specified category index.
	 * @param catIndex The category index.
	 * @return The category or null.
	 */
	public String getCategory(int catIndex)
	{
		try
		{
			return(resourceOptionCategories[catIndex]);
		}
		catch(Exception ex)
		{
			return(null);
		}
	}


	/**
	 * Get all the categories.
	 * @return All the categories.
	 */
	public String[] getCategories()
	{
		return(resourceOptionCategories);
	}
	
	
	/**
	 * Get all the category short descriptions.
	 * @return All the category short descriptions.
	 */
	public String[] getCategoryShortDescriptions()
	{
		String[] categories = getCategories();
		int arrLength = 0;
		if(categories != null)
			arrLength = categories.length;

		int i;
		String[] shortDescArr = new String[arrLength];
		for(i=0; i<arrLength; i++)
		{
			shortDescArr[i] = getCategoryShortDescription(categories[i]);
		}

		return(shortDescArr);
	}
	
	
	/**
	 * Get the short description of the specified category.
	 * @param category The option category.
	 * @return The short description of the option category.
	 */
	public String getCategoryShortDescription(String category)
	{
		return(getOptionsProperty(category + '.' + PROPERTY_SHORT_DESC));
	}
	
	
	/**
	 * Get the long description of the specified category index.
	 * @param catIndex The category index.
	 * @return The long description of the option category.
	 */
	public String getCategoryLongDescription(int catIndex)
	{
		return(getCategoryLongDescription(getCategory(catIndex)));
	}
	
	
	/**
	 * Get the long description of the specified category.
	 * @param category The option category.
	 * @return The long description of the option category.
	 */
	public String getCategoryLongDescription(String category)
	{
		return(convertNewLines(getOptionsProperty(category + '.' + PROPERTY_LONG_DESC)));
	}
	
	
	/**
	 * Is the category at the specified index enabled.
	 * @param catIndex The category index.
	 * @return Is this category enabled.
	 */
	public boolean isCategoryEnabled(int catIndex)
	{
		return(isCategoryEnabled(getCategory(catIndex)));
	}
	
	
	/**
	 * Is category enabled.
	 * @param category The option category.
	 * @return Is this category enabled.
	 */
	public boolean isCategoryEnabled(String category)
	{
		String enable = getOptionsProperty(category + '.' +
										   PROPERTY_ENABLE);
		if(enable == null)
			return(true);
		else if("false".equalsIgnoreCase(enable))
			return(false);
		else if("true".equalsIgnoreCase(enable))
			return(true);

		return(isInVersionRange(enable));
	}
	
	
	/**
	 * Get the order of the specified category.
	 * @param category The option category.
	 * @return The order of the option category.
	 */
	public String getCategoryOrder(String category)
	{
		return(getOptionsProperty(category + '.' + PROPERTY_ORDER));
	}
	
	
	/**
	 * Get the options for the specified category index.
	 * @param	index The category index.
	 * @return	The options.
	 */
	public String[] getOptions(int index)
	{
		if(index >= 0 && index < (resourceOptions.length))
			return(resourceOptions[index]);
		else
			return(null);
	}
	
	
	/**
	 * Get the options for the specified category.
	 * @param category The option category.
	 * @return The options.
	 */
	public String[] getOptions(String category)
	{
		int catIndex = getCategoryIndex(category);
		if(catIndex < 0)
			return(null);
		else
			return(resourceOptions[catIndex]);
	}
	
	
	/**
	 * Get the option of the specified category and option index.
	 * @param category The option category.
	 * @param index The option index.
	 * @return The option name at the specified option index.
	 */
	public String getOption(String category, int index)
	{
		String[] options = getOptions(category);
		if(options == null)
			return(null);
		
		if(index >= 0 && index < options.length)
			return(options[index]);
		else
			return(null);
	}
	
	
	/**
	 * Get the option of the specified category index and option index.
	 * @param catIndex The option category index.
	 * @param index The option index.
	 * @return The option name at the specified option index.
	 */
	public String getOption(int catIndex, int index)
	{
		String[] options = getOptions(catIndex);
		if(options == null)
			return(null);
		
		if(index >= 0 && index < options.length)
			return(options[index]);
		else
			return(null);
	}
	
	
	/**
	 * Is the specified option type of the specified type prefix.
	 * @param optionType The option type.
	 * @param typePrefix The option type prefix.
	 * @return Is the specified option type of the specified type prefix.
	 */                  
    public static boolean isOptionOfPrefixType(String optionType, String typePrefix)
	{
		if(optionType == null)
		{
			// Two nulls count as a match.
			return(typePrefix == null);
		}
		else
		{
			// The prefix is the first word of a two-word type, as in "LIMITED TEXT". A one-word
			// type has no prefix and never matches.
			int index = optionType.indexOf(' ');
			if(index < 0)
				return(false);
			else
				return(optionType.substring(0,index).equalsIgnoreCase(typePrefix));		
		}
	}
	
	
	/**
	 * Is the specified option type of the specified type prefix.
	 * @param catIndex The option category index.
	 * @param index  The option index.
	 * @param typePrefix The option type prefix.
	 * @return Is the specified option type of the specified type prefix.
	 */         
    public boolean isOptionOfPrefixType(int catIndex, int index, String typePrefix)
	{
		return(isOptionOfPrefixType(getCategory(catIndex),
									getOption(catIndex, index), typePrefix));
	}
	
	
	/**
	 * Is the specified option type of the specified type prefix.
	 * @param category The option category.
	 * @param index  The option index.
	 * @param typePrefix The option type prefix.
	 * @return Is the specified option type of the specified type prefix.
	 */       
	public boolean isOptionOfPrefixType(String category, int index, String typePrefix)
	{
		return(isOptionOfPrefixType( category,
									 getOption(category, index),
									 typePrefix ));
	}
	
	
	/**
	 * Is the specified option type of the specified type prefix.
	 * @param category The option category.
	 * @param option  The option name.
	 * @param typePrefix The option type prefix.
	 * @return Is the specified option type of the specified type prefix.
	 */                         
   public boolean isOptionOfPrefixType(String category, String option, String typePrefix)
	{
		String optionType = getOptionType(category, option);
		if(optionType == null)
			return(false);

		return(isOptionOfPrefixType( optionType,
									 typePrefix ));
	}
	

	/**
	 * Is the specified option type of the specified option type.
	 * @param optionType The option type.
	 * @param type The option type.
	 * @return Is the specified option type of the specified option type.
	 */
    public static boolean isOptionOfType(String optionType, String type)
	{
		if(optionType == null)
		{
			return(type == null);
		}
		else
		{
			// The base type is the word after the first blank, or the whole string when there is
			// no blank. Both "TEXT" and "LIMITED TEXT" match TYPE_TEXT.
			int index = optionType.indexOf(' ');
			if(index < 0)
				return(optionType.equalsIgnoreCase(type));
			else
				return(optionType.substring(index + 1).equalsIgnoreCase(type));		
		}
	}
	
	
	/**
	 * Is the specified option type of the specified option type.
	 * @param catIndex The option category index.
	 * @param index The option index.
	 * @param type The option type.
	 * @return Is the specified option type of the specified option type.
	 */
    public boolean isOptionOfType(int catIndex, int index, String type)
	{
		return(isOptionOfType( getCategory(catIndex),
							   getOption(catIndex, index),
							   type ));
	}
	
	
	/**
	 * Is the specified option type of the specified option type.
	 * @param category The option category.
	 * @param index The option index.
	 * @param type The option type.
	 * @return Is the specified option type of the specified option type.
	 */
    public boolean isOptionOfType(String category, int index, String type)
	{
		return(isOptionOfType( category,
							   getOption(category, index),
							   type ));
	}
	
	
	/**
	 * Is the specified option type of the specified option type.
	 * @param category The option category.
	 * @param option The option name.
	 * @param type The option type.
	 * @return Is the specified option type of the specified option type.
	 */
    public boolean isOptionOfType(String category, String option, String type)
	{
		String optionType = getOptionType(category, option);
		if(optionType == null)
			return(false);

		return(isOptionOfType( optionType,
							   type ));
	}
	
	
	/**
	 * Get the specified option types.
	 * @param catIndex The option category index of the option.
	 * @return The specified option types.
	 */
	public String[] getOptionTypes(int catIndex)
	{
		String[] options = getOptions(catIndex);
		int arrLength = 0;
		if(options != null)
			arrLength = options.length;
		
		int i;
		String[] optionTypes = new String[arrLength];
		for(i=0; i<arrLength; i++)
		{
			optionTypes[i] = getOptionType(catIndex, i);
		}

		return(optionTypes);
	}
	
	
	/**
	 * Get the specified option types.
	 * @param category The option category of the option.
	 * @return The specified option types.
	 */
	public String[] getOptionTypes(String category)
	{
		String[] options = getOptions(category);
		int arrLength = 0;
		if(options != null)
			arrLength = options.length;
		
		int i;
		String[] optionTypes = new String[arrLength];
		for(i=0; i<arrLength; i++)
		{
			optionTypes[i] = getOptionType(category, i);
		}

		return(optionTypes);
	}
	
	
	/**
	 * Get the specified option type that is forced to be upper case.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The specified option type string that is always upper case.
	 */
	public String getOptionType(int catIndex, int index)
	{
		return(getOptionType( getCategory(catIndex),
							  getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified option type that is forced to be upper case.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return The specified option type string that is always upper case.
	 */
	public String getOptionType(String category, int index)
	{
		return(getOptionType( category,
							  getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified option type that is forced to be upper case.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified option type string that is always upper case.
	 */
	public String getOptionType(String category, String option)
	{
		String optionType = getOptionsProperty(category + '.' +
										   option + '.' +
										   PROPERTY_TYPE);
		if(optionType == null)
			return(null);
		else
			return(optionType.toUpperCase());
	}
	
	
	/**
	 * Get the specified option short descriptions.
	 * @param catIndex The option category index of the option.
	 * @return The specified option short descriptions.
	 */
	public String[] getOptionShortDescriptions(int catIndex)
	{
		String[] options = getOptions(catIndex);
		int arrLength = 0;
		if(options != null)
			arrLength = options.length;
		
		int i;
		String[] optionShortDescs = new String[arrLength];
		for(i=0; i<arrLength; i++)
		{
			optionShortDescs[i] = getOptionShortDescription(catIndex, i);
		}

		return(optionShortDescs);
	}
	
	
	/**
	 * Get the specified option short descriptions.
	 * @param category The option category of the option.
	 * @return The specified option short descriptions.
	 */
	public String[] getOptionShortDescriptions(String category)
	{
		String[] options = getOptions(category);
		int arrLength = 0;
		if(options != null)
			arrLength = options.length;
		
		int i;
		String[] optionShortDescs = new String[arrLength];
		for(i=0; i<arrLength; i++)
		{
			optionShortDescs[i] = getOptionShortDescription(category, i);
		}

		return(optionShortDescs);
	}
	
	
	/**
	 * Get the specified option short description.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The specified option short description string.
	 */
	public String getOptionShortDescription(int catIndex, int index)
	{
		return(getOptionShortDescription( getCategory(catIndex),
							  getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified option short description.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return The specified option short description string.
	 */
	public String getOptionShortDescription(String category, int index)
	{
		return(getOptionShortDescription( category,
							  getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified option short description.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified option short description string.
	 */
	public String getOptionShortDescription(String category, String option)
	{
		return getOptionsProperty(category + '.' +
										   option + '.' +
										   PROPERTY_SHORT_DESC);
	}
	
	
	/**
	 * Get the specified option frame.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified option frame string.
	 */
	public String getOptionFrame(String category, String option)
	{
		return getOptionsProperty(category + '.' +
										   option + '.' +
										   PROPERTY_FRAME);
	}
	
	
	/**
	 * Get the specified option long descriptions.
	 * @param catIndex The option category index of the option.
	 * @return The specified option long descriptions.
	 */
	public String[] getOptionLongDescriptions(int catIndex)
	{
		String[] options = getOptions(catIndex);
		int arrLength = 0;
		if(options != null)
			arrLength = options.length;
		
		int i;
		String[] optionLongDescs = new String[arrLength];
		for(i=0; i<arrLength; i++)
		{
			optionLongDescs[i] = getOptionLongDescription(catIndex, i);
		}

		return(optionLongDescs);
	}
	
	
	/**
	 * Get the specified option long descriptions.
	 * @param category The option category of the option.
	 * @return The specified option long descriptions.
	 */
	public String[] getOptionLongDescriptions(String category)
	{
		String[] options = getOptions(category);
		int arrLength = 0;
		if(options != null)
			arrLength = options.length;
		
		int i;
		String[] optionLongDescs = new String[arrLength];
		for(i=0; i<arrLength; i++)
		{
			optionLongDescs[i] = getOptionLongDescription(category, i);
		}

		return(optionLongDescs);
	}
	
	
	/**
	 * Get the specified option long description.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The specified option long description string.
	 */
	public String getOptionLongDescription(int catIndex, int index)
	{
		return(getOptionLongDescription( getCategory(catIndex),
							  getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified option long description.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return The specified option long description string.
	 */
	public String getOptionLongDescription(String category, int index)
	{
		return(getOptionLongDescription( category,
							  getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified option long description.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified option long description string.
	 */
	public String getOptionLongDescription(String category, String option)
	{
		return( convertNewLines(
					getOptionsProperty(category + '.' + option + '.' + PROPERTY_LONG_DESC) ));
	}

	
	/**
	 * Get the specified option default value.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The specified option default string or null.
	 */
	public String getOptionDefaultValue(int catIndex, int index)
	{
		return(getOptionDefaultValue( getCategory(catIndex),
									  getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified option default value.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return The specified option default string or null.
	 */
	public String getOptionDefaultValue(String category, int index)
	{
		return(getOptionDefaultValue( category,
							  getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified option default value.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified option default string or null.
	 */
	public String getOptionDefaultValue(String category, String option)
	{
		return getOptionsProperty(category + '.' +
										   option + '.' +
										   PROPERTY_DEFAULT_VALUE);
	}
	
	
	/**
	 * Get the specified option initial value.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The specified option initial value string or null.
	 */
	public String getOptionInitialValue(int catIndex, int index)
	{
		return(getOptionInitialValue( getCategory(catIndex),
									  getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified option initial value.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return The specified option initial value string or null.
	 */
	public String getOptionInitialValue(String category, int index)
	{
		return(getOptionInitialValue( category,
							  getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified option initial value.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified option initial value string or null.
	 */
	public String getOptionInitialValue(String category, String option)
	{
		return getOptionsProperty(category + '.' +
										   option + '.' +
										   PROPERTY_INITIAL_VALUE);
	}
	
	
	/**
	 * Get the specified value list for the specified option.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The value list for the specified option or null.
	 */
	public String[] getOptionValueList(int catIndex, int index)
	{
		return(getOptionValueList( getCategory(catIndex),
								   getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified value list for the specified option.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return The value list for the specified option or null.
	 */
	public String[] getOptionValueList(String category, int index)
	{
		return(getOptionValueList( category,
							  getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified value list for the specified option.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The value list for the specified option or null.
	 */
	public String[] getOptionValueList(String category, String option)
	{
		String valueList = getOptionsProperty(category + '.' +
										   option + '.' +
										   PROPERTY_VALUE_LIST);
		if(valueList == null)
			return(null);
		else
			return(getStringArrayFromValue(valueList));
	}
	
	
	/**
	 * Get the specified mutually exclusive option list for the specified option.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return An array of matching mutually exclusive options or null.
	 */
	public String[][] getOptionMutexList(int catIndex, int index)
	{
		return(getOptionMutexList( getCategory(catIndex),
								   getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified mutually exclusive option list for the specified option.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return An array of matching mutually exclusive options or null.
	 */
	public String[][] getOptionMutexList(String category, int index)
	{
		return(getOptionMutexList( category,
							  getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified mutually exclusive option list for the specified option.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return An array of matching mutually exclusive options or null.
	 */
	public String[][] getOptionMutexList(String category, String option)
	{
		String mutexList = getOptionsProperty(category + '.' +
										   option + '.' +
										   PROPERTY_MUTEX_LIST);
		if(mutexList == null)
			return(null);
		String[] optionList = getStringArrayFromValue(mutexList);
		if(optionList == null)
			return(null);
		
		int i;
		String[][] optionArr = new String[2][];
		int size  = optionList.length;
		optionArr[0] = new String[size];   //  Categories
		optionArr[1] = new String[size];   //  Options

		int dotIndex;
		String option2;
		String category2 = category;
		for(i=0; i<size; i++)
		{
			// An entry "cat.opt" refers to another category. A bare "opt" uses the calling
			// option's category. The result holds parallel arrays: [0] is the categories and [1]
			// is the options.
			option = optionList[i];
			
			dotIndex = option.indexOf('.');
			if(dotIndex >= 0)
			{
				category2 = option.substring(0, dotIndex);
				try
				{
					option2 = option.substring(dotIndex + 1);
					if(option2 != null)
						option = option2;
				}
				catch(Exception ex)
				{
					//  Ignore
				}
			}
			else
				category2 = category;
			
			optionArr[0][i] = category2;
			optionArr[1][i] = option;
		}
		
		return(optionArr);
	}
	
	
	/**
	 * Is the specified option for the specified option index enabled.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return Is the specified option for the specified option index enabled.
	 */
	public boolean isOptionEnabled(int catIndex, int index)
	{
		return(isOptionEnabled( getCategory(catIndex),
								getOption(catIndex, index) ));
	}
	
	
	/**
	 * Is the specified option for the specified option index enabled.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return Is the specified option for the specified option index enabled.
	 */
	public boolean isOptionEnabled(String category, int index)
	{
		return(isOptionEnabled( category,
								getOption(category, index) ));
	}
	
	
	/**
	 * Is the specified option for the specified option index enabled.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return Is the specified option for the specified option index enabled.
	 */
	public boolean isOptionEnabled(String category, String option)
	{
		String enable = getOptionsProperty(category + '.' +
										   option + '.' +
										   PROPERTY_ENABLE);
		if(enable == null)
			return(true);
		else if("false".equalsIgnoreCase(enable))
			return(false);
		else if("true".equalsIgnoreCase(enable))
			return(true);

		return(isInVersionRange(enable));
	}
	
	
	/**
	 * Get the specified option parameter description.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The specified option parameter description or null.
	 */
	public String getOptionParameterDescription(int catIndex, int index)
	{
		return(getOptionParameterDescription( getCategory(catIndex),
											  getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified option parameter description.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return The specified option parameter description or null.
	 */
	public String getOptionParameterDescription(String category, int index)
	{
		return(getOptionParameterDescription( category,
											  getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified option parameter description.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified option parameter description or null.
	 */
	public String getOptionParameterDescription(String category, String option)
	{
		return getOptionsProperty(category + '.' +
										   option + '.' +
										   PROPERTY_PARAM_DESC);
	}
	
	
	/**
	 * Get the specified option order.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified option order or null.
	 */
	private String getOptionOrder(String category, String option)
	{
		return getOptionsProperty(category + '.' +
										  option + '.' +
										  PROPERTY_ORDER);
	}
	
	
	/**
	 * Get the specified option mutually exclusive indexes.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The specified mutually exclusive indexes (0 for an invalid entry) or null.
	 */
	public int[] getMutuallyExclusive(int catIndex, int index)
	{
		String category = getCategory(catIndex);
		String option = getOption(catIndex, index);
		
		String mutualexclusive = getOptionsProperty(category + '.' +
						                            option + '.' +
						                            PROPERTY_MUTUALLY_EXCLUSIVE);
		if(mutualexclusive == null)
		{
			return(null);
		}
		
		// Entries are not trimmed, so "1, 2" gives {1, 0}. Any entry that does not parse becomes
		// 0.
		String [] stringArray = mutualexclusive.split(",");

		int [] integerArray = new int[stringArray.length];
		for(int i = 0; i < stringArray.length; i++)
		{
			try
			{
				integerArray[i] = Integer.valueOf(stringArray[i]);
			}
			catch(NumberFormatException NFEx)
			{
				integerArray[i] = 0;
			}
		}

		return integerArray;
	}
	
	
	/**
	 * Get the specified option scope.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The specified option scope or null.
	 */
	public String getOptionScope(int catIndex, int index)
	{
		return(getOptionScope( getCategory(catIndex),
							   getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified option scope.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return The specified option scope or null.
	 */
	public String getOptionScope(String category, int index)
	{
		return(getOptionScope( category,
							   getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified option scope.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified option scope or null.
	 */
	public String getOptionScope(String category, String option)
	{
		return getOptionsProperty(category + '.' +
										  option + '.' +
										  PROPERTY_SCOPE);
	}
	
	
	/**
	 * Get the specified option group.
	 * @param catIndex The option category index of the option.
	 * @param index The option index.
	 * @return The specified option group or null.
	 */
	public String getOptionGroup(int catIndex, int index)
	{
		return(getOptionGroup( getCategory(catIndex),
							   getOption(catIndex, index) ));
	}
	
	
	/**
	 * Get the specified option group.
	 * @param category The option category of the option.
	 * @param index The option index.
	 * @return The specified option group or null.
	 */
	public String getOptionGroup(String category, int index)
	{
		return(getOptionGroup( category,
							   getOption(category, index) ));
	}
	
	
	/**
	 * Get the specified group of the option.
	 * @param category The option category of the option.
	 * @param option The option name.
	 * @return The specified group of the option.
	 */
	public String getOptionGroup(String category, String option)
	{
		return getOptionsProperty(category + '.' +
										  option + '.' +
										  PROPERTY_GROUP);
	}
	
	
	/**
	 * Get the specified group type.
	 * @param group The option group.
	 * @return The specified group type.
	 */
	public String getGroupType(String group)
	{
		return(getOptionsProperty(PROPERTY_GROUP + '.' + group + '.' +
										  PROPERTY_TYPE));
	}
	
	
	/**
	 * Get the specified group short description.
	 * @param group The option group.
	 * @return The specified group short description.
	 */
	public String getGroupShortDescription(String group)
	{
		return getOptionsProperty(PROPERTY_GROUP + '.' +
												   group + '.' +
												   PROPERTY_SHORT_DESC);
	}
	
	
	/**
	 * Get the specified group long description.
	 * @param group The option group.
	 * @return The specified group description.
	 */
	public String getGroupLongDescription(String group)
	{
		return getOptionsProperty(PROPERTY_GROUP + '.' +
										   group + '.' +
										   PROPERTY_LONG_DESC);
	}
	
	
	/**
	 * Get the specified group scope.
	 * @param group The option group.
	 * @return The specified group scope.
	 */
	public String getGroupScope(String group)
	{
		return getOptionsProperty(PROPERTY_GROUP + '.' +
											   group + '.' +
											   PROPERTY_SCOPE);
	}
	
	
	/**
	 * Get the specified group order.
	 * @param group The option group.
	 * @return The specified group order.
	 */
	private String getGroupOrder(String group)
	{
		return getOptionsProperty(PROPERTY_GROUP + '.' +
										   group + '.' +
										   PROPERTY_ORDER);
	}




	/**
	 * Get the persistent property for the specified launch configuration and key.
	 * @param launchConfiguration The launch configuration or null.
	 * @param key The key for the property to get.
	 * @return The persistent property value for the specified launch configuration and key.
	 */
    public static String getPersistentProperty(ILaunchConfiguration launchConfiguration,
												  String key)
	{
		if(launchConfiguration == null)
			return(null);

		try
		{
			// The launch attribute name is the plugin id, then ':', then the key.
			return(launchConfiguration.getAttribute(
										EPLIPlugin.getPluginId() + ':' + key, (String)null));
		}
		catch(CoreException cex)
		{
			// Ignore any error -- return 'null'
		}
		
		return(null);
	}




	/**
	 * Get a persistent property for the specified resource and key.
	 * @param	resource a project resource.
	 * @param	key The key.
	 * @return	A persistent property value.
	 */
	public static String getPersistentProperty(IResource resource, String key)
	{
		if(resource == null)
			return(null);

		try
		{
			return(resource.getPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), key)));
		}
		catch(CoreException cex)
		{
			//  Ignored (returns null)
		}
		
		return(null);
	}
	
	
	/**
	 * Get a persistent property for the specified resource and key.
	 * @param	resourceAlternate a project resource.
	 * @param	resource a project resource.
	 * @param	key The key.
	 * @return	A persistent property value.
	 */
	public String getPersistentProperty(IResource resourceAlternate, IResource resource, String key)
	{
		if(resource == null)
			resource = resourceAlternate;
		// A non-project resource falls back to resourceAlternate unless its use_global flag is
		// explicitly "false". A missing flag counts as true.
		if(!(resource instanceof IProject))
		{
			if(getPersistentBooleanProperty(resource, getResourceOptionType() + '.' +
											USE_GLOBAL_SETTING, true))
				resource = resourceAlternate;
		}
		
		try
		{
			return(resource.getPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), key)));
		}
		catch(CoreException cex)
		{
			//  Ignored (returns null)
		}
		
		return(null);
	}




	/**
	 * Set a persistent property for the specified launch configuration and key.
	 * @param launchConfiguration a launch configuration.
	 * @param key The key.
	 * @param value The value of the property or null.
	 */
    public static void setPersistentProperty(ILaunchConfiguration launchConfiguration,
											    String key, String value) throws CoreException
	{
		// Only a working copy can be written. For any other configuration the write is silently
		// skipped.
		try
		{
			((ILaunchConfigurationWorkingCopy)launchConfiguration).setAttribute(
										EPLIPlugin.getPluginId() + ':' + key, value);
		}
		catch(ClassCastException cex)
		{
			//  Ignore error
		}
	}




	/**
	 * Set a persistent property for the specified resource and key.
	 * @param	resource a project resource.
	 * @param	key The key.
	 * @param	value The value of the property or null.
	 */
	public static void setPersistentProperty(IResource resource, String key, String value) throws CoreException
	{
		resource.setPersistentProperty(new QualifiedName(EPLIPlugin.getPluginId(), key), value);
	}
	
	
	/**
	 * Get the boolean property for the specified project resource and key.
	 * @param	resource a project resource.
	 * @param	key of the property to get.
	 * @return	boolean value of the property or false.
	 */
	public static boolean getPersistentBooleanProperty(IResource resource, String key)
	{
		return(getPersistentBooleanProperty(resource, key, false));
	}
	
	
	/**
	 * Get the boolean property for the specified launch configuration and key.
	 * @param	launchConfiguration The launch configuration.
	 * @param	key of the property to get.
	 * @return	The boolean value of the property or false.
	 */
	public static boolean getPersistentBooleanProperty(
											ILaunchConfiguration launchConfiguration, String key)
	{
		return(getPersistentBooleanProperty(launchConfiguration, key, false));
	}
	
	
	/**
	 * Get a boolean persistent property for the specified resource and key.
	 * @param	resourceAlternate a project resource.
	 * @param	resource a project resource.
	 * @param	key The key.
	 * @param	defaultValue The value to use if the property is not set.
	 * @return	A persistent property value.
	 */
	public boolean getPersistentBooleanProperty(IResource resourceAlternate, IResource resource, String key, boolean defaultValue)
	{
		if(resource == null)
			resource = resourceAlternate;
		if(!(resource instanceof IProject))
		{
			if(getPersistentBooleanProperty(resource, getResourceOptionType() + '.' +
											USE_GLOBAL_SETTING, true))
				resource = resourceAlternate;
		}
		return(getPersistentBooleanProperty(resource, key, defaultValue));
	}
	
	
	/**
	 * Get the boolean property for the specified launch configuration and key.
	 * @param	launchConfiguration The launch configuration.
	 * @param	key of the property to get.
	 * @return	boolean value of the property or the specified default value.
	 */
	public static boolean getPersistentBooleanProperty(
								ILaunchConfiguration launchConfiguration, String key,
								boolean defaultValue)
	{
		String property = getPersistentProperty(launchConfiguration, key);
		if(property == null)
		{   //  Use the specified default value
			return(defaultValue);
		}

		try
		{
			// Boolean.valueOf never throws. Text other than "true" (in any case) gives false, not
			// the default value.
			return(Boolean.valueOf(property));
		}
		catch(Exception ex)
		{
			return(defaultValue);
		}
	}
	
	
	/**
	 * Get the boolean property for the specified project resource and key.
	 * @param	resource a project resource.
	 * @param	key of the property to get.
	 * @return	boolean value of the property or the specified default value.
	 */
	public static boolean getPersistentBooleanProperty(
								IResource resource, String key,
								boolean defaultValue)
	{
		String property = getPersistentProperty(resource, key);
		if(property == null)
		{   //  Use the specified default value
			return(defaultValue);
		}

		try
		{
			return(Boolean.valueOf(property));
		}
		catch(Exception ex)
		{
			return(defaultValue);
		}
	}
	
	
	/**
	 * Set an option value.
	 * @param project The resource which contains the option.
	 * @param launchConfiguration The launch configuration for the option.
	 * @param key The option key.
	 * @param value The value of the option or null.
	 */
	public void setOptionValue(IProject project, ILaunchConfiguration launchConfiguration,
							   String key, String value) throws CoreException
	{
		// Without a launch configuration nothing is written.
		if(launchConfiguration == null)
			return;
		
		if(project == null)
		{
			setPersistentProperty(launchConfiguration, key, value);
			return;
		}
		
		// With a project, the write happens only when the configuration's use_global flag is
		// explicitly "false".
		if(getPersistentBooleanProperty(launchConfiguration,
								getResourceOptionType() + '.' + USE_GLOBAL_SETTING, true))
		{   //  Don't set project specific options
			return;
		}

		//  Set option for launch configuration
		setPersistentProperty(launchConfiguration, key, value);
	}
	
	
	/**
	 * Set an option value.
	 * @param project The project used if no resource is specified.
	 * @param resource The resource which contains the option or null for project only.
	 * @param key The option key.
	 * @param value The value of the option or null.
	 */
	public void setOptionValue(IProject project, IResource resource, String key, String value)
												throws CoreException
	{
		if(resource == null)
			resource = project;
		// Writes on a non-project resource are dropped while it still uses the global (project)
		// settings.
		if(!(resource instanceof IProject))
		{
			if(getPersistentBooleanProperty(resource, getResourceOptionType() + '.' +
											USE_GLOBAL_SETTING, true))
			{   //  Don't set project specific options
				return;
			}
		}

		setPersistentProperty(resource, key, value);
	}
	
	
	/**
	 * Get an option value.
	 * @param launchConfiguration The launch configuration for the option.
	 * @param catIndex The option category index.
	 * @param optionIndex The option index.
	 * @return The specified string value or null.
	 */
	public String getOptionValue(ILaunchConfiguration launchConfiguration, int catIndex, int optionIndex)
	{
		return(getPersistentProperty(launchConfiguration,
									 getResourceOptionType() + '.' +
									 getCategory(catIndex) + '.' +
									 getOption(catIndex, optionIndex) + '.' +
									 PROPERTY_VALUE));
	}
	
	
	/**
	 * Get an option value.
	 * @param resource The resource which contains the option.
	 * @param catIndex The option category index.
	 * @param optionIndex The option index.
	 * @return The specified string value or null.
	 */
	public String getOptionValue(IResource resource, int catIndex, int optionIndex)
	{
		return(getPersistentProperty(resource,
									 getResourceOptionType() + '.' +
									 getCategory(catIndex) + '.' +
									 getOption(catIndex, optionIndex) + '.' +
									 PROPERTY_VALUE));
	}
	
	
	/**
	 * Get an option value.
	 * @param project The resource which contains the option or null for no resource.
	 * @param resource The resource which contains the option or null for project only.
	 * @param catIndex The option category index.
	 * @param optionIndex The option index.
	 * @return The specified string value or null.
	 */
	public String getOptionValue(IProject project, IResource resource, int catIndex, int optionIndex)
	{
		if(project == null)
			return(null);

		if(resource == null)
			resource = project;
		if(!(resource instanceof IProject))
		{
			if(getPersistentBooleanProperty(resource, getResourceOptionType() + '.' +
										    USE_GLOBAL_SETTING, true))
			{   //  Use the project settings
				resource = project;
			}
		}

		return(getOptionValue(resource, catIndex, optionIndex));
	}
	
	
	/**
	 * Set the options of the specified category index to their default values.
	 * @param project The project used if no resource is specified.
	 * @param resource The resource which contains the option or null for project only.
	 * @param catIndex The option category index.
	 */
	public void setOptionsToDefaults(IProject project, IResource resource, int catIndex)
										throws CoreException
	{
		if(resource == null)
			resource = project;
		if(!(resource instanceof IProject))
		{
			//  Clear the global settings flag
			setPersistentProperty(resource, getResourceOptionType() + '.' +
											USE_GLOBAL_SETTING, null);
		}

		String category = getCategory(catIndex);
		if(category == null)
			return;
		
		String[] options = getOptions(category);
		if(options == null)
			return;
		
		int size = options.length;
		for(int i=0; i<size; i++)
		{
			// A null value removes each stored option value, so the defaults apply again.
			setPersistentProperty(resource, getResourceOptionType() + '.' + category + '.' +
											options[i] + '.' + PROPERTY_VALUE, null);
		}
	}
	
	
	/**
	 * Get the specified parameter description but with parameter values replacing
	 * any '@' (escItem) parameters.
	 * @param parameterDesc The parameter description.
	 * @param parameter The parameter value.
	 * @param escItem The escItem to replace with the parameter value.
	 * @return The specified parameter description with the specified parameter
	 * but with parameter values replacing any '@' (escItem) parameters.
	 */
	private static String getParameterDesc(String parameterDesc, String parameter, String escItem)
	{
		if(parameterDesc == null)
			parameterDesc = "";
		
		if(escItem == null)
		{   //  No substitution to be made
			return(parameterDesc);
		}

		String desc = parameterDesc;

		try
		{
			if(parameter == null)
				parameter = "";
			int repLength = escItem.length();

			int index = -1;
			int fromIndex = 0;
			while(true)
			{
				// Matching runs on an upper-cased copy, so escItem must be given in upper case:
				// "%listdir%" in the description matches ESC_LISTING_DIR. The indexes stay valid
				// for the original string because the copy has the same length.
				index = parameterDesc.toUpperCase().indexOf(escItem, fromIndex);
				if (index < 0)
					break;
				else if(index == (parameterDesc.length()-repLength))
				{
					parameterDesc = parameterDesc.substring(0, index) + parameter;
				}
				else
				{
					parameterDesc = parameterDesc.substring(0, index) + parameter +
													  parameterDesc.substring(index + repLength);
				}
				//  Continue after the inserted value
				fromIndex = index + parameter.length();
			}
		}
		catch(Exception ex)
		{
			//  Failure to do replacement -- return original parameter description
			EPLIPlugin.log( ex);
			// On any failure the untouched description is returned, never a half-substituted one.
			parameterDesc = desc;
		}

		return(parameterDesc);
	}
	
	
	/**
	 * Get the Eclipse environment for the specified project.
	 * @param	project The project.
	 * @return	The Eclipse environment for the specified project.
	 */
	public static String[] getEclipseEnv(IProject project)
	{
		IProject alternateProject = null;

		if(project == null)
			return(null);
		else if(!project.exists())
			return(null);
		
		ArrayList envVarArrayList = new ArrayList();
		IResource resource = null;

		resource = EPLICore.getFolderResource(project,
									EPLICore.getEPLIFolder(project, "list_path"));
		if(resource != null)
			envVarArrayList.add(ESC_LISTING_DIR.substring(1,ESC_LISTING_DIR.length()-1) + '=' +
							URIUtil.toPath(resource.getLocationURI()).toOSString());
		resource = EPLICore.getFolderResource(project,
									EPLICore.getEPLIFolder(project, "include_path"));
		if(resource != null)
			envVarArrayList.add(ESC_INCLUDE_DIR.substring(1, ESC_INCLUDE_DIR.length()-1) + '=' +
							URIUtil.toPath(resource.getLocationURI()).toOSString());
		resource = EPLICore.getFolderResource(project,
									EPLICore.getEPLIFolder(project, "resources_path"));
		if(resource != null)
			envVarArrayList.add(ESC_RESOURCES_DIR.substring(1, ESC_RESOURCES_DIR.length()-1) + '=' +
							URIUtil.toPath(resource.getLocationURI()).toOSString());
		resource = EPLICore.getFolderResource(project,
									EPLICore.getEPLIFolder(project, "workdir_path"));
		if(resource != null)
			envVarArrayList.add(ESC_WORK_DIR.substring(1, ESC_WORK_DIR.length()-1) + '=' +
							URIUtil.toPath(resource.getLocationURI()).toOSString());

		if((resource = project) != null)
			envVarArrayList.add(ESC_PROJECT_DIR.substring(1, ESC_PROJECT_DIR.length()-1) + '=' +
							URIUtil.toPath(resource.getLocationURI()).toOSString());

		if(resource != null)
			envVarArrayList.add(ESC_WORKSPACE_DIR.substring(1, ESC_WORKSPACE_DIR.length()-1) +
							'=' +
							URIUtil.toPath(project.getWorkspace().getRoot().getLocationURI()). 
								toOSString());
		
		resource = EPLICore.getFolderResource(project,
									EPLICore.getEPLIFolder(project, "pli_src_path"));
		if(resource != null)
			envVarArrayList.add(ESC_PLISRC_DIR.substring(1, ESC_PLISRC_DIR.length()-1) + '=' +
							URIUtil.toPath(resource.getLocationURI()).toOSString());
		
		resource = EPLICore.getFolderResource(project,
											  EPLICore.getEPLIFolder(project,
													                 "intermediate_path"));
		if(resource != null)
			envVarArrayList.add(ESC_INTERMEDIATE_DIR.substring(1, ESC_INTERMEDIATE_DIR.length()-1) +
							'=' +
							URIUtil.toPath(resource.getLocationURI()).toOSString());
		
		String includeDirs = "";
		IProject[] refProjects = null;
		try
		{
			refProjects = project.getReferencedProjects();
		}
		catch(CoreException cex)
		{
			EPLIPlugin.log(cex);
		}
        // Without referenced projects, INCLUDES holds only the project's own include folder. With
        // referenced projects, it is a path-separator list that starts with that folder.
        if((refProjects == null) || (refProjects.length == 0))
        {
        	resource = EPLICore.getFolderResource(project,
        			EPLICore.getEPLIFolder(project, "include_path"));
        	if(resource != null)
				envVarArrayList.add(ESC_INCLUDE_DIRS.substring(1, ESC_INCLUDE_DIRS.length()-1) + '=' +
    							URIUtil.toPath(resource.getLocationURI()).toOSString());
        }
        else
        {   //  Return all referenced include directories (including own)
        	resource = EPLICore.getFolderResource(project,
                    EPLICore.getEPLIFolder(project, "include_path"));
        	if(resource != null)
        	{
        		includeDirs += URIUtil.toPath(resource.getLocationURI()).toOSString();
				int length = refProjects.length;
				for(int i=0; i<length; i++)
				{
					alternateProject = refProjects[i];
					if((alternateProject != project) && EPLICore.isEPLIProject(alternateProject))
					{
						resource = EPLICore.getFolderResource(alternateProject,
								EPLICore.getEPLIFolder(alternateProject,
										"include_path"));
						if(resource != null)
							includeDirs += File.pathSeparatorChar + URIUtil.toPath(resource.getLocationURI()).toOSString();
					}
				}
        		
				envVarArrayList.add(ESC_INCLUDE_DIRS.substring(1, ESC_INCLUDE_DIRS.length()-1) + '=' +
						includeDirs);
        	}
        }
        
        String resourcesDirs = "";
        if((refProjects == null) || (refProjects.length == 0))
        {
			resource = EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "resources_path"));
			if(resource != null)
				envVarArrayList.add(ESC_RESOURCES_DIRS.substring(1, ESC_RESOURCES_DIRS.length()-1) + '=' +
    							URIUtil.toPath(resource.getLocationURI()).toOSString());
        }
        else
        {   //  Return all referenced resources directories (including own)
			resource = EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "resources_path"));
			if(resource != null)
			{
				resourcesDirs += URIUtil.toPath(resource.getLocationURI()).toOSString();
				int length = refProjects.length;
				for(int i=0; i<length; i++)
				{
					alternateProject = refProjects[i];
					if((alternateProject != project) && EPLICore.isEPLIProject(alternateProject))
					{
						resource = EPLICore.getFolderResource(alternateProject,
						        EPLICore.getEPLIFolder(alternateProject,
						        		"resources_path"));
						if(resource != null)
							resourcesDirs += File.pathSeparatorChar + URIUtil.toPath(resource.getLocationURI()).toOSString();
					}
				}
        		
				envVarArrayList.add(ESC_RESOURCES_DIRS.substring(1, ESC_RESOURCES_DIRS.length()-1) + '=' +
						resourcesDirs);
			}
		}

		// CLASSPATH and PATH are passed through from the current process when they are set.
		if(System.getenv("CLASSPATH") != null)
			envVarArrayList.add("CLASSPATH=" + System.getenv("CLASSPATH"));
		if(System.getenv("PATH") != null)
			envVarArrayList.add("PATH=" + System.getenv("PATH"));

		if(envVarArrayList.isEmpty())
			return(null);
		return((String[])(envVarArrayList.toArray(new String[envVarArrayList.size()])));
	}


	/**
	 * Get the specified parameter description but with parameter values replacing
	 * any '@' (escItem) and Eclipse environment variable references.
	 * 
	 * @param project The parent project.
	 * @param parameterDesc The parameter description.
	 * @param parameter The parameter value.
	 * @param expandPaths Expand the path escape sequences.
	 * @return The specified parameter description with the specified parameter
	 * but with parameter values replacing any '@' (escItem) and Eclipse environment
	 * variable references.
	 */
	private static String getParameter(IProject project, String parameterDesc, String parameter, boolean expandPaths)
	{
		if(parameterDesc == null)
			return(null);
		
		//  Replace the '@' value escape first
		String desc = getParameterDesc(parameterDesc, parameter, ESC_VALUE);
		
		if(expandPaths && (project != null) && project.exists())
		{
			IResource resource = EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "list_path"));
			if(resource != null)
                        	desc = getParameterDesc(desc, URIUtil.toPath(resource.getLocationURI()).toOSString(), ESC_LISTING_DIR);
			resource = EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "include_path"));
			if(resource != null)
                        	desc = getParameterDesc(desc, URIUtil.toPath(resource.getLocationURI()).toOSString(), ESC_INCLUDE_DIR);
			resource = EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "resources_path"));
			if(resource != null)
                        	desc = getParameterDesc(desc, URIUtil.toPath(resource.getLocationURI()).toOSString(), ESC_RESOURCES_DIR);
			resource = EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "workdir_path"));
			if(resource != null)
                        	desc = getParameterDesc(desc, URIUtil.toPath(resource.getLocationURI()).toOSString(), ESC_WORK_DIR);

			if((resource = project) != null)
                        	desc = getParameterDesc(desc, URIUtil.toPath(resource.getLocationURI()).toOSString(), ESC_PROJECT_DIR);
			
			if(resource != null)
                        	desc = getParameterDesc(desc, URIUtil.toPath(project.getWorkspace().getRoot().getLocationURI()).toOSString(),
                        			ESC_WORKSPACE_DIR);

			resource = EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "pli_src_path"));
			if(resource != null)
                        	desc = getParameterDesc(desc, URIUtil.toPath(resource.getLocationURI()).toOSString(), ESC_PLISRC_DIR);
			
			resource = EPLICore.getFolderResource(project,
					EPLICore.getEPLIFolder(project, "intermediate_path"));
			if(resource != null)
				desc = getParameterDesc(desc, URIUtil.toPath(resource.getLocationURI()).toOSString(), ESC_INTERMEDIATE_DIR);
			
			String quote2 = "";
			if(EPLICore.spacesAllowedInPath())
				quote2 = "\"";
			// %QUOTE% becomes a double quote only when spaces are allowed in paths; otherwise it
			// is removed.
			desc = getParameterDesc(desc, quote2, ESC_QUOTE);
			
			String includeDirs = "";
			IProject[] refProjects = null;
			try
			{
				refProjects = project.getReferencedProjects();
			}
			catch(CoreException cex)
			{
				EPLIPlugin.log(cex);
			}
        	if((refProjects == null) || (refProjects.length == 0))
        	{
        		resource = EPLICore.getFolderResource(project,
        				EPLICore.getEPLIFolder(project, "include_path"));
				if(resource != null)
                    desc = getParameterDesc(desc, URIUtil.toPath(resource.getLocationURI()).toOSString(), ESC_INCLUDE_DIRS);
        	}
			else
			{
	        	resource = EPLICore.getFolderResource(project,
						EPLICore.getEPLIFolder(project, "include_path"));
	        	if(resource != null)
	        	{
	        		// The own include folder comes first, followed by the folders of referenced
	        		// EPLI projects, joined by the path separator. Example: "/p/inc" + ':' +
	        		// "/q/inc" on Unix.
	        		includeDirs = URIUtil.toPath(resource.getLocationURI()).toOSString();
	        		
					int length = refProjects.length;
					for(int i=0; i<length; i++) {
						// The project itself and projects that are not EPLI projects are skipped.
						IProject _refProject = refProjects[i];
						if (_refProject != project && EPLICore.isEPLIProject(_refProject)) {
							resource = EPLICore.getFolderResource(_refProject,
									EPLICore.getEPLIFolder(_refProject,
											"include_path"));
							if(resource != null)
								includeDirs += File.pathSeparatorChar + URIUtil.toPath(resource.getLocationURI()).toOSString();
						}
					}
	        		
					desc = getParameterDesc(desc, includeDirs, ESC_INCLUDE_DIRS);
	        	}
			}

			String resourcesDirs = "";
        	if((refProjects == null) || (refProjects.length == 0))
        	{
	        resource = EPLICore.getFolderResource(project,
		               EPLICore.getEPLIFolder(project, "resources_path"));
	        	if(resource != null)
                    desc = getParameterDesc(desc, URIUtil.toPath(resource.getLocationURI()).toOSString(), ESC_RESOURCES_DIRS);
        	}
			else
			{
				resource = EPLICore.getFolderResource(project,
						EPLICore.getEPLIFolder(project, "resources_path"));
				if(resource != null)
				{
					resourcesDirs = URIUtil.toPath(resource.getLocationURI()).toOSString();
        		
					int length = refProjects.length;
					for(int i=0; i<length; i++) {
						IProject _refProject = refProjects[i];
						if (_refProject != project && EPLICore.isEPLIProject(_refProject)) {
							resource = EPLICore.getFolderResource(_refProject,
									EPLICore.getEPLIFolder(_refProject,
											"resources_path"));
							if(resource != null)
								resourcesDirs += File.pathSeparatorChar + URIUtil.toPath(resource.getLocationURI()).toOSString();
						}
					}
        		
					desc = getParameterDesc(desc, resourcesDirs, ESC_RESOURCES_DIRS);
				}
			}
		}
		
		return(desc);
	}




	/**
	 * Get the value field from a value list for the specified key.
	 * @param key The key.
	 * @param catIndex The option category index.
	 * @param index The option index.
	 * @return The value field from a value list for the specified key.
	 */
	public String getValueFromValueList(String key, int catIndex, int index)
	{
		String val = null;
		String[] strArr = getOptionValueList(catIndex, index);
		if(strArr == null)
			return(null);

		int index2 = 0;
		for(String str : strArr)
		{
			if(str == null)
				continue;
			
			index2 = str.indexOf('=');
			if(index2 < 0)
				continue;
			val = null;
			try
			{
				val = str.substring(index2 + 1).trim();
				if(str.substring(0, index2).trim().equalsIgnoreCase(key))
				{
					return(val);
				}
			}
			catch(Exception ex)
			{
				// Ignore error
			}
		}

		return(null);
	}


	/**
	 * Get the label field from a value list for the specified value.
	 * @param value The value.
	 * @param catIndex The option category index.
	 * @param index The option index.
	 * @return The label field from a value list for the specified key.
	 */
	public String getLabelFromValueList(String value, int catIndex, int index)
	{
		String val = null;
		String[] strArr = getOptionValueList(catIndex, index);
		if(strArr == null)
			return(null);

		int index2 = 0;
		for(String str : strArr)
		{
			if(str == null)
				continue;

			index2 = str.indexOf('=');
			if(index2 < 0)
				continue;
			val = null;
			try
			{
				val = str.substring(index2 + 1).trim();
				if(val.equalsIgnoreCase(value))
				{
					return(str.substring(0, index2).trim());
				}
			}
			catch(Exception ex)
			{
				// Ignore error
			}
		}
		
		return(null);
	}




	/**
	 * Set the specified launch configuration to the global settings.
	 * @param project The source project
	 * @param launchConfiguration The destination launch configuration.
	 */
	public void copySettings(IProject project, ILaunchConfigurationWorkingCopy launchConfiguration)
	{
		String[] categories = getCategories();
		if(categories == null)
			return;
		
		String category;
		String[] options;
		String value;
		int catCount = categories.length;
		int optCount;
		
		for(int i=0; i<catCount; i++)
		{
			category = categories[i];

			options = getOptions(i);
			if(options == null)
				continue;

			optCount = options.length;
			for(int j=0; j<optCount; j++)
			{
				if(!isOptionEnabled(category, options[j]))
					continue;
				
				String key = getResourceOptionType() + '.' +
						     category + '.' +
						     options[j] + '.' + PROPERTY_VALUE;
				
				// Both an identity check and a case-insensitive check are made for the null
				// marker. A stored "__NULL_VALUE" becomes null, and setting a null attribute
				// clears the option on the launch configuration.
				if(("__NULL_VALUE" == (value =
					getPersistentProperty(project, key))) ||
					("__NULL_VALUE".equalsIgnoreCase(value)))
				{
					value = null;
				}
				try
				{
					setPersistentProperty(launchConfiguration, key, value);
				}
				catch(CoreException cex)
				{
					EPLIPlugin.log( cex);
				}
			}
		}

		// The additional parameters are copied after the per-option values, with the same
		// null-marker handling.
		String key = getResourceOptionType() + '.' + ADDITIONAL_PARAMS;
		if(("__NULL_VALUE" == (value =
				getPersistentProperty(project, key))) ||
				("__NULL_VALUE".equalsIgnoreCase(value)))
		{
			value = null;
		}
		try
		{
			setPersistentProperty(launchConfiguration, key, value);
		}
		catch(CoreException cex)
		{
			EPLIPlugin.log(cex);
		}	
	}
	
	
	/**
	 * Get the specified parameters for running the options.
	 * @param project The project.
	 * @param launchConfiguration The launch configuration for the parameters.
	 * @param optionsTable The initial option settings in the form of a 'Hashtable'.
	 * @return The specified string value or the default value.
	 */
	public String getParameters(IProject project, ILaunchConfiguration launchConfiguration,
								Hashtable<Object, Object> optionsTable)	
	{
		return(getParameters(launchConfiguration, project, null, optionsTable, true));
	}


	/**
	 * Get the specified parameters for running the options.
	 * @param project          THe project.
	 * @param resource         The resource for the parameters.
	 * @param optionsTable The initial option settings in the form of a 'Hashtable'.
	 * @return             The specified string value or the default value.
	 */
	public String getParameters(IProject project, IResource resource,
								Hashtable<Object, Object> optionsTable)	
	{
		return(getParameters(null, project, resource, optionsTable, true));
	}


	/**
	 * Get the specified parameters for running the options.
	 * @param project The project.
	 * @param launchConfiguration The launch configuration for the parameters.
	 * @param optionsTable The initial option settings in the form of a 'Hashtable'.
	 * @param expandPaths Expand path escape sequences.
	 * @return The specified string value or the default value.
	 */
	public String getParameters(IProject project, ILaunchConfiguration launchConfiguration,
								Hashtable<Object, Object> optionsTable, boolean expandPaths)	
	{
		return(getParameters(launchConfiguration, project, null, optionsTable, expandPaths));
	}


	/**
	 * Get the specified parameters for running the options.
	 * @param project          THe project.
	 * @param resource         The resource for the parameters.
	 * @param optionsTable The initial option settings in the form of a 'Hashtable'.
	 * @param expandPaths  Expand path escape sequences.
	 * @return             The specified string value or the default value.
	 */
	public String getParameters(IProject project, IResource resource,
								Hashtable<Object, Object> optionsTable, boolean expandPaths)	
	{
		return(getParameters(null, project, resource, optionsTable, expandPaths));
	}


	/**
	 * Get the specified parameters for running the options.
	 * @param launchConfiguration The launch configuration for the parameters.
	 * @param project          THe project.
	 * @param resource         The resource for the parameters.
	 * @param optionsTable The initial option settings in the form of a 'Hashtable'.
	 * @param expandPaths  Expand path escape sequences.
	 * @return             The specified string value or the default value.
	 */
	public String getParameters(ILaunchConfiguration launchConfiguration, IProject project,
								IResource resource, Hashtable<Object, Object> optionsTable, boolean expandPaths)	
	{
		// Resolution order for each value: the optionsTable entry first, then the launch
		// configuration, then the resource. When useGlobal is set, the project replaces the
		// resource and the table is dropped.
		boolean useGlobal = false;

		// With neither a launch configuration nor a resource, the project itself is the source.
		if((launchConfiguration == null) && (resource == null))
			resource = project;

		if(!(resource instanceof IProject))
		{
			String key = getResourceOptionType() + '.' + USE_GLOBAL_SETTING;
			String value = null;
			if(optionsTable != null)
				value = (String)optionsTable.get(key);
			if(value == null)
			{
				if(launchConfiguration != null)
				{
					value = getPersistentProperty(launchConfiguration, key);
				}
				else
					value = getPersistentProperty(resource, key);
			}
			
			// A missing use_global flag, or the null marker, means the global (project) settings
			// are used.
			if(value == null)
				useGlobal = true;
			else if((value == "__NULL_VALUE") ||
		       		("__NULL_VALUE".equalsIgnoreCase(value)))
				useGlobal = true;
			else
			{
				try
				{
					// Boolean.valueOf does not throw. Any text other than "true" (in any case)
					// gives false, which means resource-specific settings are used.
					useGlobal = Boolean.valueOf(value);
				}
				catch(Exception ex)
				{
					useGlobal = true;
				}
			}

			if(useGlobal == true)
			{   //  Use global settings (NOTE: Also reset the 'optionsTable' reference)
				resource = project;
				optionsTable = null;
			}
		}
		
		if((resource == null) && (launchConfiguration == null))
			return(null);
		
		String[] categories = getCategories();
		if(categories == null)
			return(null);
		
		String parameters = "";
		String category;
		String[] options;
		String value;
		int catCount = categories.length;
		int optCount;
		
		for(int i=0; i<catCount; i++)
		{
			category = categories[i];

			options = getOptions(i);
			if(options == null)
				continue;

			optCount = options.length;
			for(int j=0; j<optCount; j++)
			{
				if(!isOptionEnabled(category, options[j]))
					continue;
				
				String key = getResourceOptionType() + '.' +
						     category + '.' +
						     options[j] + '.' + PROPERTY_VALUE;
				
				value = null;
				if(optionsTable != null)
				{
					value = (String)optionsTable.get(key);
				}
				if(null == value)
				{
					if((launchConfiguration == null) || useGlobal)
						value = getPersistentProperty(resource, key);
					else
						value = getPersistentProperty(launchConfiguration, key);
				}
				if(value == "__NULL_VALUE" ||
				   	("__NULL_VALUE".equalsIgnoreCase(value)))
				{
					value = null;
				}

				String optionDetaultValue = getOptionDefaultValue(category, options[j]);
				// Blank values, and values equal to the option's default value (compared
				// case-insensitively), add nothing to the command line.
				if((value == null) || (value.trim().length() == 0) ||
				   ((optionDetaultValue != null) && (optionDetaultValue.equalsIgnoreCase(value))))
				{   //  Ignore value if the same as the default value (if any)
					continue;
				}
				String parameterDesc = getOptionParameterDescription(category,
																	 options[j]);
				// An option without a parameter description adds nothing to the command line.
				if(parameterDesc == null)
					continue;
				boolean multipleVals = false;
				String type = getOptionType(category, options[j]);
				// The prefix is the first word of the type. For example, "REPEATABLE TEXT" allows
				// several comma-separated values.
				multipleVals =	isOptionOfPrefixType(type, TYPE_PREFIX_LIMITED_REPEATABLE) ||
								isOptionOfPrefixType(type, TYPE_PREFIX_REPEATABLE) ? true : false;
				
				// A comma at position 0 does not trigger splitting. Otherwise each element is
				// formatted separately: "a, b" with "-I@" gives "-Ia -Ib".
				if(multipleVals && (null != value) && value.indexOf(',') > 0)
				{   //  This can have multiple entries
					String[] stringArr = getStringArrayFromValue(value);
					if(stringArr == null)
						continue;
					int stringArrLength = stringArr.length;
					for(int k=0; k<stringArrLength; k++)
					{
						parameters += getParameter(project, parameterDesc, stringArr[k], expandPaths) + ' ';
					}
				}
				else
					parameters += getParameter(project, parameterDesc, value, expandPaths) + ' ';
			}
		}

		String key = getResourceOptionType() + '.' + ADDITIONAL_PARAMS;
		value = null;
		if(optionsTable != null)
		{
			value = (String)optionsTable.get(key);
		}
		if(value == null)
		{
			if((launchConfiguration == null) || useGlobal)
				value = getPersistentProperty(resource, key);
			else
				value = getPersistentProperty(launchConfiguration, key);
		}
		if(value == "__NULL_VALUE" ||
		   	("__NULL_VALUE".equalsIgnoreCase(value)))
		{
			value = null;
		}
		if(value != null && value.length() > 0)
			parameters += getParameter(project, value, "", expandPaths);
		
		// The trim removes the trailing blank appended after each parameter.
		return(parameters.trim());
	}




	/**
	 * Get the specified parameters for running the options.
	 * @param project The project.
	 * @param launchConfiguration The launch configuration for the parameters.
	 * @return The specified string value or the default value.
	 */
	public String getParameters(IProject project, ILaunchConfiguration launchConfiguration)	
	{
		return(getParameters(project, launchConfiguration, null));
	}


	/**
	 * Get the specified parameters for running the options.
	 * @param project The project.
	 * @param resource The resource for the parameters.
	 * @return The specified string value or the default value.
	 */
	public String getParameters(IProject project, IResource resource)	
	{
		return(getParameters(project,  resource, null));
	}
	
	
	/**
	 * Set the initial values of the options of the specified resource.
	 * @param resource The resource which contains the option values.
	 */
	public void setInitialValues(IResource resource)
	{
		String[] categories = getCategories();
		if(categories == null)
			return;
		
		String category;
		String[] options;
		String value;
		int catCount = categories.length;
		int optCount;
		
		for(int i=0; i<catCount; i++)
		{
			category = categories[i];

			options = getOptions(i);
			if(options == null)
				continue;

			optCount = options.length;
			for(int j=0; j<optCount; j++)
			{
				value = getOptionInitialValue(category, options[j]);
				if(value == null)
					continue;
				
				String key = getResourceOptionType() + '.' +
						     category + '.' +
						     options[j] + '.' + PROPERTY_VALUE;
				
				try
				{
					setPersistentProperty(resource, key, value);
				}
				catch(CoreException cex)
				{
					EPLIPlugin.log( cex);
				}
			}
		}
	}
	
	
	/**
	 * Convert the specified parameter string into an array of string values.
	 * NOTE: 1st. parameter is a command name.
	 * @param	parameterString The parameter string.
	 * @return	A string array of parameters
	 */
	public static String[] getParameterArrayFromParameterString(String parameterString)
	{
		if(parameterString == null)
			return(null);
		
		char element;
		String param;
		boolean quoted = false;
		boolean blankSep = false;
		Vector parameters = new Vector();
		parameterString = parameterString.trim();
		// Delimiters are returned as tokens so that blanks and quotes can be tracked. Quote
		// characters stay in the resulting parameters.
		StringTokenizer tokenizer = new StringTokenizer(parameterString, " \"", true);

		for(param="", quoted=false, blankSep=false ; tokenizer.hasMoreElements() ;)
		{
			String token = (String)tokenizer.nextElement();
			if(token.length() == 1)
			{
				element = token.charAt(0);
				if(element == ' ')
				{
					if(quoted)
					{
						blankSep = false;
						param += element;
					}
					else
					{
						blankSep = true;
						// Each unquoted blank ends a parameter. Two blanks in a row therefore
						// produce an empty entry: "a  b" gives "a", "", "b".
						parameters.addElement(param);
						param = "";
					}
				}
				else if(element == '"')
				{
					if(quoted)
					{
						blankSep = false;
						quoted = false;
						param += element;
					}
					else if(blankSep)
					{
						blankSep = false;
						// A quote opens a quoted section only directly after a blank. A quote at
						// the very start or inside a word is kept as an ordinary character and
						// does not protect the blanks that follow it.
						quoted = true;
						param += element;
					}
					else
					{
						blankSep = false;
						param += element;
					}
				}
				else
				{
					blankSep = false;
					param += token;
				}
			}
			else
			{
				blankSep = false;
				param += token;
			}
		}
		
		// The last parameter is added only if it is not blank. A null is returned when nothing was
		// collected.
		if(param.trim().length() > 0)
			parameters.addElement(param);

		int size = parameters.size();
		if (size == 0)
			return(null);

		String[] paramArr = new String[size];
		parameters.copyInto(paramArr);

		return paramArr;
	}
}
