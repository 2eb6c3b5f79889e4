/*
 * Holds the named settings for a program run and answers lookups for them. Values come from
 * command-line arguments, config files, a deploy.properties file and JVM system properties, each
 * passed through setParameter, which stores the value under an upper-cased, dash-separated name
 * and, for certain names, also configures other runtime classes. getParameter looks in system
 * properties, then environment variables, then this table, then a parent environment. A lazily
 * created global instance backs every static helper, and because each source overwrites the table,
 * the loading order in initializeApplication decides which stored value wins.
 */
package com.welbenex.ecs.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Implements IEnvironment so that one instance can act as another's parent, since getParameter
 * falls back to parent.getParameter for names it cannot resolve itself.
 */
public class RuntimeEnvironment implements IEnvironment
{
public static boolean outTrace = true;		// trace switch
public static void setTraceSwitch( boolean trace) {
	outTrace = trace;
}
/**
 * Shared instance behind the static helpers; it is created on first use with the no-argument
 * constructor, so it holds only the constructor defaults until one of the
 * setGlobalRuntimeEnvironment overloads loads sources into it.
 */
static RuntimeEnvironment globalRuntimeEnvironment;
static boolean retExcepToIDE = false;
static String IDEComponentDesc;				// description of the IDE component applied to

public static RuntimeEnvironment getGlobalRuntimeEnvironment()
{
	if( globalRuntimeEnvironment == null ) {
		globalRuntimeEnvironment = new RuntimeEnvironment();
	}
	return globalRuntimeEnvironment;
}

/**
 * Mode and description are always set together, so a later call replaces both.
 */
public static void setReturnExcepToIDE(boolean mode, String desc) {
	retExcepToIDE = mode;
	IDEComponentDesc = desc;
}
public static boolean returnExcepToIDE() {
	return retExcepToIDE;
}
public static String getIDEComponentDesc() {
	return IDEComponentDesc;
}

/**
 * Makes the given environment the global instance's parent; names missing locally are then fetched
 * from it and cached in the global table.
 */
public static void setGlobalRuntimeEnvironment(IEnvironment environment)
{
	getGlobalRuntimeEnvironment().setParent(environment);
}

/**
 * Loads arguments, the first config file found, deploy.properties, the program-specific files for
 * the program's class name and finally system properties into the global instance.
 */
public static void setGlobalRuntimeEnvironment(Object program, String[] args)
{
	getGlobalRuntimeEnvironment().initializeApplication(program,args);
}	

/**
 * Program-only variant: reads the class-name .ini and .properties files and system properties, but
 * no arguments or config files.
 */
public static void setGlobalRuntimeEnvironment(Object program)
{
	getGlobalRuntimeEnvironment().initializeProgram(program);
}	

public static String getGlobalParameter(String name)
{
	return getGlobalRuntimeEnvironment().getParameter(name);
}

public static void setGlobalParameter(String name, String value)
{
	getGlobalRuntimeEnvironment().setParameter(name, value);
}

//----------------------------------------------------------------------------------
//	Function:  isGlobalParameter
//	Description:  Checks for the existence of a parameter as either a java property
//	              or in a config file and whether it is set to a value of true, yes,
//	              1, or the first letter of the word true or yes
//----------------------------------------------------------------------------------
public static boolean isGlobalParameter(String name) {
	// An unset or blank parameter yields false, and a value of on or off is decided by its second
	// letter in isParameterValue.
	return getGlobalRuntimeEnvironment().isParameter(name);
}
//----------------------------------------------------------------------------------
//	Function:  getArchitecture
//	Description: get the environment parameter for the underlying architecture
//----------------------------------------------------------------------------------
public static int getArchitecture() {
	// Only the text 64, trimmed and compared without case, selects 64; any other value, such as 32
	// or x64, leaves the default.
	int arch = 32;	// default
	String s = getGlobalParameter("pointerArchitecture");
	if( s != null && s.trim().equalsIgnoreCase("64") ) {
		arch = 64;
	}
	return arch;
}
//----------------------------------------------------------------------------------
//	Function:  canJVMExit
//	Description: get the environment parameter that determines if the JVM can exit
//            on errors in EBP environment
//----------------------------------------------------------------------------------
public static boolean canJVMExit() {
	boolean canExit = false;		// default
	String param = getGlobalParameter("JVM-ERROR-EXIT");
	// No trimming is done and the pattern must match from the first character, so yes or 1 gives
	// true while no or 0 keeps false; an unset parameter also gives true.
	if( param == null || param.toLowerCase().matches("[1ty].*") ) {	// 1, true, y, yes, T, Y
		canExit = true;
	}
	
	return canExit;
}
//----------------------------------------------------------------------------------
//	Function:  isEBPenv
//	Description: get the environment parameter that determines if running in the
//            EBP environment (default is true)
//----------------------------------------------------------------------------------
public static boolean isEBPEnv() {
	boolean isEnv = true;		// default
	String param = getGlobalParameter("EBP-ENVIRONMENT");
	// An unset parameter or a value starting with 0, f or n after lower-casing gives false, e.g.
	// No or false; other values such as yes keep true.
	if( param == null || param.toLowerCase().matches("[0fn].*") ) {	// 0, false, f, n, no
		isEnv = false;
	}
	
	return isEnv;
}

/**
 * The default applies when the parameter is unset, blank or starts with an unrecognised character.
 */
public static boolean isGlobalParameter(String name, boolean defaultValue)
{
	return getGlobalRuntimeEnvironment().isParameter(name, defaultValue);
}

public static final boolean isParameterValue(String result)
{
	return isParameterValue(result, false);
}	// isParameterValue

/**
 * Decides on the first character after trimming, e.g. Yes gives true, 0 gives false and maybe
 * gives defaultValue; a leading o is settled by the second character, so on gives true while off,
 * a lone o or ox give false.
 */
public static final boolean isParameterValue(String result, boolean defaultValue)
{
	if( result == null ) return defaultValue;
	result = result.trim();
	if( result.length() == 0 ) return defaultValue;
	switch( result.charAt(0) )
	{
		case 't':	// true
		case 'T':
		case 'y':	// yes
		case 'Y':
		case '1':
			return true;

		case 'f':	// false
		case 'F':
		case 'N':	// no
		case 'n':
		case '0':
			return false;

		case 'o':
		case 'O':   // on or off
		  if( result.length() > 1) {
		    switch( result.charAt(1) ) {
		    case 'f':
		    case 'F':
		      return false;
		    case 'n':
		    case 'N':
		      return true;
		    default:
		      return false;
		    }
		  }
		  return false;

		default:
			return defaultValue;
	}
}	// isParameterValue

///////////////////////////////////////////////////////////////


/**
Construct the RuntimeEnvironment
**/

public RuntimeEnvironment(Object program)
{
	// Uses the runtime class's fully qualified name, so the files searched follow the object's
	// actual class.
	this(program.getClass().getName());
}

/**
 * Seeds the defaults first, then loads the files named after name and the system properties, so
 * those sources overwrite the defaults in the table.
 */
public RuntimeEnvironment(String name)
{
	this();
	initializeProgram(name);
}

public RuntimeEnvironment()
{
  // Defaults are stored under keys already in normalised form, upper case with dashes, so
  // getParameter finds them without further mapping.
  programProperties.put("ELASTIC-COBOL-VERSION", "" + Version.getMajor() + "." + 
        Version.getMinor() + "." + Version.getSubMinor() );		// default
  
  // Korean defaults
  programProperties.put("CONSOLE-FONT-KO", "바탕체");
  // Language-specific console font defaults; getParameter returns these only when no system
  // property or environment variable of the same name exists.
  programProperties.put("CONSOLE-FONT-SIZE-KO", "16");

}

/**
Set my parent to a specified environment
**/

public void setParent(IEnvironment environment)
{
	parent = environment;
}

private void initialize()
{
	// System properties are parsed after the config files, so a same-named JVM property overwrites
	// a file value in the table.
	parseSystemProperties();
}

private void initializeProgram(String name)
{
	// For a name a.b.Prog the files read are a.b.Prog.ini, Prog.ini, a.b.Prog.properties and
	// Prog.properties in that order, each later file overwriting shared keys; a file that cannot
	// be opened gives null, which parseConfigFile ignores.
	int index = name.lastIndexOf('.');
	
	parseConfigFile(getInputStream(name + ".ini"));
	if( index >= 0 ) parseConfigFile(getInputStream(name.substring(index + 1) + ".ini"));

	parseConfigFile(getInputStream(name + ".properties"));
	if( index >= 0 ) parseConfigFile(getInputStream(name.substring(index + 1) + ".properties"));

	initialize();
}

private void initializeProgram(Object program)
{
	String name = program.getClass().getName();
	initializeProgram(name);
}

/**
*  Look for a "deploy.properties" file and read in and set any properties found in the file
**/
public static boolean G_firstTime = true;
public static void readDeployProperties(Object caller) {
    Properties props;

    try {
      if (G_firstTime) {
        // The flag is cleared before the search, so the search runs once per JVM even if that
        // attempt finds nothing or fails.
        G_firstTime = false;
        File propFile = new File("deploy.properties");
        // Search order is the working directory, then the classpath root, then WEB-INF, then
        // WEB-INF/classes; new File(URI) accepts only file: URIs, so a resource packed in a jar
        // makes it throw and the outer catch ends the search without loading anything.
        if( !propFile.exists() || !propFile.canRead()) {
          URL resource = caller.getClass().getResource( "/deploy.properties" );
          if (resource != null) {
            propFile = new File(resource.toURI());
          } else {
            // in case deploy.properties is in WEB-INF...
            resource = caller.getClass().getResource( "/WEB-INF/deploy.properties" );
            if (resource != null) {
              propFile = new File(resource.toURI());
            } else {
              resource = caller.getClass().getResource( "/WEB-INF/classes/deploy.properties" );
              if (resource != null) {
                propFile = new File(resource.toURI());
              } else {
                propFile =null;
              }
            }
          }
        }
        if (propFile != null && propFile.exists() && propFile.canRead()) {
          try {
            props = new Properties();
            props.load(new FileInputStream(propFile));
            for (String key : props.stringPropertyNames()) {
              // only property names containing a dash are accepted
              if( key.indexOf('-')  > 0) {
                String propValue = props.getProperty(key);
                // The value becomes a JVM system property, which getParameter checks before the
                // table, so it outranks config-file values of the same name.
                System.setProperty(key, propValue);
              }
            }
          } catch (Exception e) {
            ;   // ignore
          }
        }
      }
    } catch (Exception e) {
    	; 
    }
}

private void initializeApplication(String name, String[] args)
{
	// Arguments are stored first, so a config-file or program-file entry with the same normalised
	// name later overwrites the table value, while the numbered parameter entries and switches
	// stay as set.
	parseArguments(args);
	setCommandLine(args);

	try {
		// The CBLCONFIG system property can name the config file explicitly; it is tried before
		// the fixed names.
		String result = System.getProperty("CBLCONFIG");

		InputStream fin = null;
		// Holds the name without its final letter so that the next lines can try the /etc name
		// with a trailing g and then without it.
		String etcfilename = File.separator + "etc" + File.separator + "cblconfi";
		// The chain stops at the first name for which a stream opens, so at most one of these
		// files is parsed.
		if( fin == null && result != null ) fin = getInputStream(result);
		if( fin == null ) fin = getInputStream("cblconfig");
		if( fin == null ) fin = getInputStream("cblconfi");
		if( fin == null ) fin = getInputStream("cobopt.cfg");
		if( fin == null ) fin = getInputStream(etcfilename + "g");
		if( fin == null ) fin = getInputStream(etcfilename);
		if( fin != null ) { parseConfigFile(fin); }

		// Passing this makes the classpath lookups resolve relative to this class's loader.
		readDeployProperties(this);
	}
	catch( Exception e )  { 
	};

	// Program-specific files and then system properties are loaded last and so overwrite earlier
	// table entries of the same name.
	initializeProgram(name);
}

private void initializeApplication(Object program, String[] args)
{
	initializeApplication(program.getClass().getName(), args);
}

private InputStream getInputStream(String name)
{
	// The fallback chains above depend on a null result for a name that cannot be opened.
	return Utilities.getInputStream(name);
}

private IEnvironment parent;
/**
 * Keys are the normalised names made by setParameter, upper case with dashes in place of dots and
 * underscores.
 */
private Hashtable<String, String> programProperties = new Hashtable<String, String>();
/**
 * Guards config-file references so that a file named while another is being parsed through such a
 * reference is stored but not opened.
 */
private boolean parsingConfigFile;
/**
 * Once an explicit endian setting is seen, the OS-ARCH and SUN-IO-UNICODE-ENCODING hints no longer
 * change LITTLE_ENDIAN.
 */
private boolean endianSet;
/**
 * Offset added to each argument's index when naming its parameter entry; it is not assigned in
 * this class, so it stays 0 and the first argument becomes parameter00.
 */
private int ARGUMENT_BASE;
/**
 * Set after a failed system property or environment read so that later lookups skip both sources
 * and go straight to the table.
 */
private boolean systemPropertiesDisallowed;
private int argumentCount;
private String cmdLine = "";
/**
 * Starts false, so the runtime reports big-endian until a setting or hint marks it little-endian.
 */
private boolean LITTLE_ENDIAN;

/**
 * Reads the global instance's flag, not that of any other instance.
 */
public static boolean isLittleEndian() {
	return getGlobalRuntimeEnvironment().LITTLE_ENDIAN;
}

public static boolean isBigEndian() {
	return ! isLittleEndian();
}

/**
 * Cached result of checkOS; 0 means not yet determined.
 */
private static int CHECKOS = 0;		// 0: not checked, 1: Windows, 2: AS400, 3: MAC, 4: IBM z/Linux, 5: IBM/OS Series, 6: Linux, 7: UNIX
private static Date jobDate = null;
static {
	jobDate = new Date();
}

private static int checkOS() {
	// A name that matches none of the patterns leaves the cache at 0, so the matching is repeated
	// on every call.
	if( CHECKOS == 0 ) {
		// Goes through getParameter, which checks the os.name system property first, so the JVM's
		// value is normally used.
		String OS = getGlobalParameter("os.name").toLowerCase();

    if( OS != null ) {
  		// Tests run in order and the first match wins: a name containing zlinux is classed 4 even
  		// though it also contains linux, because zlinux is tested earlier.
  		if( OS.contains("win") ) {
  			CHECKOS = 1;
  		} else if( OS.contains("as400") || OS.contains("os400") || OS.contains("os/400") ) {
  			CHECKOS = 2;
  		} else if( OS.contains("mac") ) {
  			CHECKOS = 3;
  		} else if( OS.contains("zlinux") ) {
  			CHECKOS = 4;
  		} else if( OS.contains("zos") || OS.contains("uss") ) {		// IBM/OS Series in USS
  			CHECKOS = 5;
  		} else if( OS.contains("linux") || OS.contains("ubuntu") || OS.contains("centos")  
                 || OS.contains("suse") || OS.contains("rhel" ) ) {		//many Linux versions
  			CHECKOS = 6;
  		} else if( OS.contains("nix") || OS.contains("aix") || OS.contains("sunos")  
                 || OS.contains("solaris" ) ) {		// various UNIX
        CHECKOS = 7;
      }
    }
	}
	return CHECKOS;
}

public static boolean isWindows() {
	return checkOS() == 1;
}

public static boolean isAS400() {
	return checkOS() == 2;
}

public static boolean isMac() {
	return checkOS() == 3;
}

public static boolean isZLinux() {
	return checkOS() == 4;
}

public static boolean isZOS() {
	return checkOS() == 5;
}

public static boolean isLinux() {
	return checkOS() == 6;
}

public static boolean isUNIX() {
  return checkOS() == 7;
}


/**
 * Returns the live table itself, so changes made through it affect later lookups and dumps.
 */
public Hashtable<String, String> getProperties()
{
	return programProperties;
}

/**
 * Every non-null value is stored before the name-specific handling, so the intercepted names are
 * also readable through getParameter; a null name is ignored, a null value removes the entry, and
 * exceptions from the handlers are swallowed.
 */
public final void setParameter(String name, String value)
{
  if( LogSetup.IS_LOGGING )
    LogSetup.LOGGER.finer("name=" + name + ". value=" + value + ". ");

  try {
    if( name == null ) return;
		// Normalises the name, e.g. os.arch becomes OS-ARCH and file_name becomes FILE-NAME,
		// matching how getParameter builds its table key.
		name = name.toUpperCase().replace('_','-').replace('.','-');

		if( value != null )
		{
			programProperties.put(name, value);

			// The value names a config file that is parsed at once; an argument such as -c=app.cfg
			// reaches this branch because -c normalises to -C.
			if( name.equals("A-CONFIG") || name.equals("ECOBOL-CONFIG") || name.equals("-C") || name.equals("COBCONFIG") )
			{
				if( parsingConfigFile )
				{
					// nested config file references are not followed while parsing a config file
				}
				else
				{
					parsingConfigFile = true;
					parseConfigFile(getInputStream(value));
					parsingConfigFile = false;
				}
				return;
			}

			if( name.equals("DUMP-CONFIG") )
			{
				// The result is discarded; the lookup is made so that a value found only in the
				// parent is copied into the table before the dump.
				getParameter("CONFIG-DUMP-LOAD-PARAMS");
				dumpConfig(value);
				return;
			}
			if( name.equals("DUMP-CONFIG-EXIT") ) 
			{
				getParameter("CONFIG-DUMP-LOAD-PARAMS");
				dumpConfig(value);
				// Ends the process after the dump, so the return below is reached only if the exit
				// call returns.
				Shutdown.System_exit(0);  // normal exit
				return;
			}

			if( name.equals("KEYSTROKE") )
			{
				KeyStroke.setKeyStroke(value);
				return;
			}

			if( name.equals("MENU-ITEM") )
			{
				KeyStroke.setMenuItem(value);
				return;
			}

			if( name.equals("KEYBOARD") )
			{
				KeyStroke.setKeyboard(value);
				return;
			}

			if( name.equals("ECOBOL-CPU-ENDIAN") )
			{
        // Any value containing little in any case, such as LittleEndian, gives true and anything
        // else, such as big, gives false; endianSet then blocks the later hints.
        LITTLE_ENDIAN = value.toUpperCase().indexOf("LITTLE") >= 0;
				endianSet = true;
				return;
			}

			if( name.equals("SUN-CPU-ENDIAN") )
			{
        LITTLE_ENDIAN = value.toUpperCase().indexOf("LITTLE") >= 0;
				endianSet = true;
				return;
			}

			if( name.equals("APPICON") )
			{
				Utilities.setIconImage(value);
				return;
			}

			if( name.equals("BELL") )
			{
				Beep.setBeepEnabled(isParameterValue(value));
				return;
			}

			if( name.equals("BACKGROUND-INTENSITY") )
			{
				value = value.trim();
				if( value.length() > 0 )
				{
					// A first character of 0 or 2 passes true and 1 passes false; any other value
					// changes nothing.
					switch( value.charAt(0) )
					{
						case '0':
						case '2':
							Utilities.setBackgroundIntensity(true);
							return;

						case '1':
							Utilities.setBackgroundIntensity(false);
							return;
					}
				}
				return;
			}

			if( name.equals("TEXT") )
			{
				// Expects number=text; the config line TEXT=12=Ready arrives as value 12=Ready and
				// passes 12 and Ready, while a value without an equals sign is ignored.
				int index = value.indexOf('=');
				if( index >= 0 )
				{
					String left = value.substring(0,index);
					String right = value.substring(index + 1);
					int leftValue = ConvertData.parseInt(left);
					ResourceManager.setConfigurationText(leftValue, right.trim());
				}
				return;
			}

			if( name.equals("BE") )			// Byte Encoding
			{
				Variable.setByteEncoding(value);
				return;
			}

			if( name.equals("IE") )			// International Encoding
			{
				Variable.setInternationalEncoding(value);
				return;
			}

			if( name.equals("NUMPROC") )			// Signed Numeric Field Processing
			{
				Variable.setPackedSignEncoding(value);
				return;
			}

			if( name.equals("CHECKINDEX") )		// INDEX Bounds Checking
			{
				// Only TRUE, ON or 1, ignoring case, enable the check; any other value, even yes,
				// disables it.
				if( value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("ON") || value.equalsIgnoreCase("1") )
				{
					Variable.setBoundsCheck(true);
				}
				else
				{
					Variable.setBoundsCheck(false);
				}
				return;
			}
			if( name.equals("EXTERNALS") )
			{
				// Unrecognised values leave the setting unchanged and only print the usage
				// message.
				if( value.equalsIgnoreCase("SESSIONSAFE") || value.equalsIgnoreCase("ON") || value.equalsIgnoreCase("1") )
				{
					Context.setSessionSafe(true);
				}
				else if( value.equalsIgnoreCase("GLOBAL") || value.equalsIgnoreCase("OFF") || value.equalsIgnoreCase("0") )
				{
					Context.setSessionSafe(false);
				}
				else
				{
					System.err.println("Elastic COBOL runtime configuration error:  -DEXTERNALS=SESSIONSAFE|ON|1|GLOBAL|OFF|0");
				}
				return;
			}
			if( name.equals("GARBAGE") )		// Invalid Subscript Handling
			{
				// VERBOSE passes mode 1 and QUIET mode 2; any other value makes no call.
				if( value.equalsIgnoreCase("VERBOSE") )
				{
					ArrayIndexOutOfBoundsVariable.setQuietMode(1);
				}
				else
				if( value.equalsIgnoreCase("QUIET") )
				{
					ArrayIndexOutOfBoundsVariable.setQuietMode(2);
				}
				return;
			}
			if( name.equals("TRUNC") )		// Truncate extra digits
			{
				// BINARY or BIN and STD have their own calls; every other value, such as OPT,
				// falls through to setTruncateOpt.
				if( value.equalsIgnoreCase("BINARY") || value.equalsIgnoreCase("BIN") )
				{
					Variable.setRoundOverflow();
				}
				else
				if( value.equalsIgnoreCase("STD") )
				{
					Variable.setTruncateStandard();
				}
				else
				{
					Variable.setTruncateOpt();
				}
				return;
			}
			if( name.equals("BUFFER-OVERRUN") )		// Buffer Overrun
			{
				Variable.setBufferOverrun(value.toString());
				return;
			}

      // Endianness hints apply only before an explicit setting: an OS-ARCH such as x86 or i386
      // containing 86 marks little-endian, while amd64 leaves the flag unchanged.
      if( ! endianSet )
			{
				if( name.equals("OS-ARCH") )
				{
					if( value.indexOf("86") >= 0 ||
						value.toUpperCase().indexOf("PENTIUM") >= 0 ||
						value.toUpperCase().indexOf("IA32") >= 0 ||
						value.toUpperCase().indexOf("IA-32") >= 0  )
					{
						LITTLE_ENDIAN = true;
	          endianSet = true;
						return;
					}
				}

				if( name.equals("SUN-IO-UNICODE-ENCODING") )
				{
					// A value containing little, such as UnicodeLittle, marks little-endian; other
					// values leave the flag as it was.
					if( value.toUpperCase().indexOf("LITTLE") >= 0 )
					{
						LITTLE_ENDIAN = true;
	          endianSet = true;
						return;
					}
				}
			}
		}
		else
		{
			programProperties.remove(name);
			return;
		}
  } catch(Exception e) {}
}

public final boolean isParameter(String param)
{
	return isParameterValue(getParameter(param));
}	// isParameter

public final boolean isParameter(String param, boolean defaultValue)
{
	return isParameterValue(getParameter(param), defaultValue);
}	// isParameter

/**
 * The number is formatted to two digits, so 3 looks up parameter03, matching the keys that
 * parseArguments stores.
 */
public final String getParameter(int number)
{
	return getParameter("parameter" + format(number,2));
}	// getParameter

@Override
public final String getParameter(String param) {
  if( LogSetup.IS_LOGGING )
    LogSetup.LOGGER.finer("param=" + param + ". ");

  // empty or null parameter: just return null
  if( param == null || param.isEmpty() ) {
    return null;
  }

	String result = null;

	if( systemPropertiesDisallowed == false ) {
		// if parameter matches a system property or an environment var, return it from there first
		try {
    	result = System.getProperty(param);
      if( result != null ) {
        return result;
      } else {
				result = System.getProperty(param.toUpperCase());
				if( result != null ) {
		      return result;
	      }
			}
        
    } catch(Exception t ) {
      // Reading can fail under a restrictive security policy; the environment is still tried on
      // this call, but later calls skip both sources.
      systemPropertiesDisallowed = true;          // don't try again
    } 

		// check environment variable if not found in system properties; the case of the
		//  name is ignored since environment variables may differ in case in different
		//  environments.
			try {
				result = getEnvarIgnoreCase( param );
				if( result != null ) {
					// Environment values are trimmed, whereas system property values are returned
					// as stored.
					return result.trim();
				}
        
    } catch(Exception t ) {
      systemPropertiesDisallowed = true;          // don't try again
      } 


	} // end if systemPropertiesDisallowed is false
	
	try {
  	param = param.trim();
		String uparam = param.toUpperCase();
		String uparamdash = uparam.replace('_','-').replace('.','-');
		// Uses the same normalisation as setParameter, so os.name, OS_NAME and OS-NAME all reach
		// one entry.
		result = programProperties.get(uparamdash);
    if( result != null ) {
      return result;
  	}

  	if( parent != null )
  	{
  		// The parent is tried with the name as given, then upper case, then lower case, stopping
  		// at the first non-null result.
  		result = parent.getParameter(param);
  		if (result == null)
  				result = parent.getParameter(uparam);
  		if (result == null)
  				result = parent.getParameter(param.toLowerCase());
  		if( result != null )
  		{
  			// Caches the parent's value so the next lookup hits the table; this runs
  			// setParameter's handlers too, so a name such as KEYBOARD also reconfigures its target
  			// class.
  			setParameter(uparamdash, result);
  		}
  	}	
  } catch(Exception e) {}
	
	return result;
}	// getParameter

/**
 * Scans every variable and returns the first whose name matches without case; if two names differ
 * only in case, which one wins depends on the map's iteration order.
 */
public final String getEnvarIgnoreCase(String param) {
	String result = null;
	Map<String,String>envars = System.getenv();
	for (Map.Entry<String,String> entry : envars.entrySet() ) {
		if( entry.getKey().equalsIgnoreCase(param) ) {
			result = entry.getValue();
			break;
		}
	}
	return result;
}

/**
 * Each JVM property goes through setParameter, so names are normalised, e.g. java.version becomes
 * JAVA-VERSION, and special names such as os.arch set endianness.
 */
public void parseSystemProperties()
{
  try {
  	Properties systemProperties = System.getProperties();

  	String propertyName = null;
  	String currentProperty = null;
  	for(
  		Enumeration<?> e = systemProperties.propertyNames();
  		e.hasMoreElements();
  	)
  	{
  		propertyName = (String)e.nextElement();
      currentProperty = System.getProperty(propertyName);
  		setParameter(propertyName, currentProperty);
  	}
  }
  catch( Exception systemException )
  {
    // Fallback used when the full property set cannot be enumerated; each entry goes through
    // setSystemParameter so one failure does not stop the rest.
    try {
    	setSystemParameter("JAVA.VERSION",        "java.version"		);
    	setSystemParameter("JAVA.VENDOR",         "java.vendor"    	);
    	setSystemParameter("JAVA.VENDOR.URL",     "java.vendor.url"	);
    	setSystemParameter("JAVA.CLASS.VERSION",  "java.class.version");
    	setSystemParameter("OS.NAME",             "os.name"			);
    	setSystemParameter("OS.ARCH",             "os.arch"			);
    	setSystemParameter("OS.VERSION",          "os.version"		);
    	setSystemParameter("FILE.SEPARATOR",      "file.separator"	);
    	setSystemParameter("PATH.SEPARATOR",      "path.separator"  );
    	setSystemParameter("LINE.SEPARATOR",      "line.separator"  );
    } catch(Exception e) {};
  }
}

private void setSystemParameter(String paramName, String propName) {
  try {
    setParameter(paramName, propName);
  } catch( Exception e ) {
    ;   // ignore
  }
}	// setSystemParameter

/**
 * Each line is trimmed, a leading set or setenv prefix is dropped, and lines starting with # or [
 * are skipped; the keyword ends at the first space, tab, colon or equals sign, so DUMP-CONFIG:
 * out.txt sets DUMP-CONFIG to out.txt, while a line with no separator sets nothing.
 */
public void parseConfigFile(InputStream fin)
{
  if( fin == null ) return;

  try {
  	BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
  	String line = null, keyword = null, value = null;
  	int length = 0, i;
  	char c = 0;
  	boolean stripping = false;
  	int stripped = 0;
  	try {
      do
      {
          // A null line ends the loop after the body has run once more, and the null checks below
          // keep that final pass from doing anything.
          line = reader.readLine();
          if( line != null ) {
            line = line.trim();
          
            // accept "set name=value" as well as "name=value" in config file
            if( line.startsWith("set ") ) {
              try {
                line = line.substring(4);
                line = line.trim();
              } catch(Exception recover) {};
            }    
            // accept "setenv name=value" as well as "name=value" in config file
            else if( line.startsWith("setenv ") ) {
                try {
                 line = line.substring(7);
                 line = line.trim();
                } catch(Exception recover) {};
            }    
            
          }

      	if( line != null && ! line.startsWith("#") && ! line.startsWith("[") )
      	{
      		try {
        		length= line.length();
        		stripping = true;
        		stripped = 0;
        		for( i=0; i<length; ++i )
        		{
        			c = line.charAt(i);
        			if( c == ' ' || c == '\t' || c == ':' || c == '=' )
        			{
        				// Separators before the keyword are skipped by moving its start, so a line
        				// beginning =X=1 yields keyword X and value 1.
        				if( stripping )
        				{
        					stripped = i + 1;
        				}
        				else
        				{
        					keyword = line.substring(stripped,i);
        					value = line.substring(i + 1).trim();
        					// Only the first separator splits the line; the value keeps the rest,
        					// with tabs turned into spaces.
        					value = value.replace('\t',' ');
        					setParameter(keyword, value);
        					break;
        				}
        			}
        			else
        			{
        				stripping = false;
        			}
        		}	// for i
      		} catch(Exception rndEatLine) {};
      	}	// if not a comment line

      } while (line != null);
  	} catch(Exception recovery) {};

  	// Close reader and fin inputStream, done with file
  	try 
  	{
  		// Closes the caller's stream as well, so a stream passed in must not be used afterwards.
  		reader.close();
  		fin.close();
  	} catch(Exception recover) {};
  } catch(Exception initial) {};
}	// parseConfigFile

/**
 * Each non-null argument is stored as a numbered parameter; a two-character -x or /x sets a
 * switch, a three-character --x clears one, and name=value arguments are also stored by name. For
 * the arguments -b, --3 and mode=fast, parameter00 to parameter02 hold them, switch 2 is set,
 * switch 3 is cleared, MODE becomes fast and parameters becomes 3.
 */
public void parseArguments (String[] args)
{
  try {
  	setCommandLine(args);

  	if( args == null )
  	{
  		setArgumentCount(0);
  		return;
  	}

  	setArgumentCount(args.length);
  	String argumentName = null, argumentValue = null;
  	int i, index;
  	for(i = 0; i < args.length; i++)
  	{
  		if( args[i] == null )
  		{
  			continue;
  		}
  
  		setParameter("parameter" + format(i + ARGUMENT_BASE, 2), args[i]);
  
  		// -a sets switch 1, -b to 2, -c to 3, -d to 4, -e to 5, etc.
  		if( args[i].length() == 2 && (args[i].charAt(0) == '/' || args[i].charAt(0) == '-') )
  		{
  			char switchChar = args[i].charAt(1);
  			int switchNumber = -1;
  			// Letters map to 1 to 26 in either case and digits 1 to 9 to themselves; other
  			// characters such as 0 set no switch.
  			if( switchChar >= 'a' && switchChar <= 'z')
  			{
  				switchNumber = switchChar - 'a' + 1;
  			}
  			else if( switchChar >= 'A' && switchChar <= 'Z')
  			{
  				switchNumber = switchChar - 'A' + 1;
  			}
  			else if ( switchChar >= '1' && switchChar <= '9')
  			{
  				switchNumber = switchChar - '1' + 1;
  			}
  			if( switchNumber >= 1 )
  			{
  				Switch.setSwitch(switchNumber, true);
  			}
  		}
  		
      // --a clears switch 1, --b clears 2, --c clears 3, etc.
      else if( args[i].length() == 3 && (args[i].charAt(0) == '/' || args[i].charAt(0) == '-')
               && args[i].charAt(1) == '-' )      {
        char switchChar = args[i].charAt(2);
        int switchNumber = -1;
        if( switchChar >= 'a' && switchChar <= 'z')
        {
          switchNumber = switchChar - 'a' + 1;
        }
        else if( switchChar >= 'A' && switchChar <= 'Z')
        {
          switchNumber = switchChar - 'A' + 1;
        }
        else if ( switchChar >= '1' && switchChar <= '9')
        {
          switchNumber = switchChar - '1' + 1;
        }
        if( switchNumber >= 1 )
        {
          Switch.setSwitch(switchNumber, false);
        }
      }
  
  

  		// Runs for every argument, including those handled as switches above, and splits at the
  		// first equals sign, so a=b=c stores a with value b=c.
  		index = args[i].indexOf('=');
  		if( index >= 0 )
  		{
  			argumentName = "";
  			argumentValue = "";
  			try
  			{
  				argumentName = args[i].substring(0,index);
  			}
  			catch( Exception e ) {argumentName = "";}
  			try
  			{
  				argumentValue = args[i].substring(index + 1);
  			}
  			catch( Exception e ) {argumentValue = "";}
  			setParameter(argumentName, argumentValue);
  		}
  	}	// for i
  } catch(Exception e) {};
}	// parseArguments

/**
 * Joins the non-null arguments with single spaces, quoting any that contain a space, so run and my
 * file give run "my file"; a null entry still adds its separator, so a, null and b give a followed
 * by two spaces and b.
 */
public void setCommandLine(String[] args)
{
  try {
  	if( args == null ) return;
  
  	int i, length = 0;
  	for( i=0; i<args.length; ++i )
  	{
  		if( args[i] == null ) continue;
  		// Only a capacity estimate that ignores quotes; the buffer grows as needed.
  		length += args[i].length() + 1;
  	}

  {
  	StringBuffer result = new StringBuffer(length);

  	i = 0;
	 	while (i < args.length)
	 	{
	 		if( i != 0 ) result.append(' ');
  		if( args[i] != null )
  		{
  			if( args[i].indexOf(' ') >= 0 )
  			{
  				result.append('"').append(args[i]).append('"');
  			}
  			else
  			{
  				result.append(args[i]);
  			}
  		}
 			i++;
		}	// while not at end of args
  	
  	setCommandLine(result.toString());
  }
  } catch(Exception e) {};
}

public void setCommandLine(String passCmdLine)
{
	// A null leaves the previous command line in place.
	if( passCmdLine != null )
	{
		cmdLine = passCmdLine;
	}
}

public String getCommandLine()
{
	return cmdLine;
}

/**
 * SYSOUT or STDOUT and SYSERR or STDERR select the console streams, and any other value is a file
 * path that is created or overwritten; only table entries are written, one name=value line each,
 * in the table's enumeration order and the platform's default charset, and any failure is
 * swallowed.
 */
public void dumpConfig(String value)
{
  try {
  	FileOutputStream fout = null;
  	OutputStream out = null;
	
  	if( value.equalsIgnoreCase("SYSOUT") || value.equalsIgnoreCase("STDOUT") )
  	{
  		out = System.out;
  	}
  	else
  	if( value.equalsIgnoreCase("SYSERR") || value.equalsIgnoreCase("STDERR") )
  	{
  		out = System.err;
  	}
  	else
  	{
  		fout = new FileOutputStream(value);
  		out = fout;
	  }
  
  	Enumeration<String> keys = programProperties.keys();
  	String key = null;                                                          
  	while( keys.hasMoreElements() )
  	{
  		key = keys.nextElement();                                                 
  		if( value != null )
  		{
  			value = programProperties.get(key);                       
  			out.write((key + "=" + value + "\n").getBytes());                                
  		}
  	}
  	// Only the file stream is closed; the console streams stay open.
  	if( fout != null ) { fout.close(); }
  }
  catch (Exception e)
  {}
}	// dumpConfig

public void setArgumentCount(int n)
{
	argumentCount = n;
	// Also stores the count as the PARAMETERS entry so that it can be read like any other
	// parameter.
	setParameter("parameters", String.valueOf(argumentCount));
}

public int getArgumentCount()
{
	return argumentCount;
}

/**
 * Pads with leading zeros to the given width and cuts longer numbers to their leading digits: 7
 * gives 07, 123 gives 12 and -5 stays -5, while a width of 0 or less gives an empty string.
 */
private final String format(int n, int digits)
{
	if( digits <= 0 ) return "";
	String result = String.valueOf(n);
	if( result.length() == digits ) return result;
	if( result.length() > digits ) return result.substring(0,digits);
	
	int deficitDigits = digits - result.length();
	char[] deficit = new char[deficitDigits];
	for( int i=0; i<deficitDigits; ++i )
	{
		deficit[i] = '0';
	}
	
	return new StringBuffer(digits).append(deficit).append(result).toString();
}	// format

public static Date getJobDate()
{
	// Returns the single Date fixed when the class was initialised, so every caller sees the same
	// object and the same time.
	return RuntimeEnvironment.jobDate;
}

}	// class RuntimeEnvironment
