package com.welbenex.ecs.exec;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Weird stuff for Properties
 *
 */
public class PropertiesUtil
{
	private static final String PGM = "PropertiesUtil";

	/**
	 * With this on, an exception while reading a classloader resource prints a trace and exits the
	 * JVM with status 1, so the file fallbacks are never reached.
	 */
	private static final boolean THROW_ON_LOAD_FAILURE = true;
	private static final boolean IS_DEBUG = false;

	/** Constructor */
	private PropertiesUtil()
	{
	}

	/**
	 * Load a properties with the given name.
	 * <p>
	 * The name is first tried as a classloader resource, then as a file at
	 * one of the following places:
	 * </p>
	 * <ul>
	 * <li>The absolute path or the path relative to the current working
	 * directory.</li>
	 * <li>The path relative to the workdir directory.</li>
	 * <li>The path relative to the resources directory.</li>
	 * <li>The path relative to the ../resources directory.</li>
	 * </ul>
	 *
	 * @param filename
	 *            A String - the filename of the file that should be loaded as a
	 *            root resource.
	 * @param loader
	 *            A ClassLoader to be used to load the resource (may be null).
	 *            <p>
	 *            If the given ClassLoader is null then it's replaced with the
	 *            result of a call to ClassLoader.getSystemClassLoader().
	 *            </p>
	 *
	 * @return - A Properties; if it cannot be loaded, an
	 *         IllegalArgumentException is thrown.
	 *
	 */
	public static Properties loadProperties(String filename, ClassLoader loader)
	{
		if(filename == null)
			throw new IllegalArgumentException("null input: name");
		Properties result = null;
		InputStream in = null;
		try
		{
			if(loader == null)
				loader = ClassLoader.getSystemClassLoader();
			in = loader.getResourceAsStream(filename);
			// A missing resource is not an error: in stays null and the file search below runs.
			if(in != null)
			{
				result = new Properties();
				result.load(in);
			}
		}
		catch(Exception e)
		{
			if (THROW_ON_LOAD_FAILURE)
			{
				System.out.println("Error in program "+PGM+"\n");
				e.printStackTrace();
				System.exit(1);
			}
		}
		finally
		{
			if(in != null)
				try
				{
					in.close();
				}
				catch(Throwable ignore)
				{
				}
		}
		// Try to load the filename as a plain old fashioned file.
		if(result == null)
		{
			// Each location is tried in turn, with a new Properties per attempt, so a partial load
			// from a failed attempt is discarded.
			try
			{
				in = new FileInputStream(new File(filename));
				result = new Properties();
				result.load(in);
				in.close();
			}
			catch(Exception e)
			{
				try
				{
					in = new FileInputStream(new File("workdir" + File.separator
					        + filename));
					result = new Properties();
					result.load(in);
					in.close();
				}
				catch(Exception f)
				{
					try
					{
						in = new FileInputStream(new File("resources"
						        + File.separator + filename));
						result = new Properties();
						result.load(in);
						in.close();
					}
					catch(Exception g)
					{
						try
						{
							in = new FileInputStream(new File(".."
							        + File.separator + "resources"
							        + File.separator + filename));
							result = new Properties();
							result.load(in);
							in.close();
						}
						catch(Exception h)
						{
							result = null;
						}
					}
				}
			}
		}
		// Reached only when the resource and all four file locations failed.
		if(result == null)
			throw new IllegalArgumentException("could not load [" + filename
			        + "] as a classloader resource");
		return result;
	}
	
	/**
	 * Load a properties with the given name, using the context classloader.
	 * <p>
	 * The name is first tried as a classloader resource, then as a file at
	 * one of the following places:
	 * </p>
	 * <ul>
	 * <li>The absolute path or the path relative to the current working
	 * directory.</li>
	 * <li>The path relative to the workdir directory.</li>
	 * <li>The path relative to the resources directory.</li>
	 * <li>The path relative to the ../resources directory.</li>
	 * </ul>
	 *
	 * @param name A String - a resource file to be loaded as a properties.
	 *
	 * @return - A Properties; if it cannot be loaded, an
	 *         IllegalArgumentException is thrown.
	 *
	 */
	public static Properties loadProperties(final String name)
	{
		// If the context classloader is null, the system classloader is used instead.
		return loadProperties(name,Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Returns the remainder of each value whose key and value start with the given prefixes,
	 * compared case-insensitively. Example: key "db.url", value "jdbc:x", prefixes "DB." and
	 * "JDBC:" give "x". Order follows Properties iteration, not file order. Prefixes must be
	 * non-null; an empty prefix matches everything.
	 */
	public static ArrayList<String> listValues(Properties prop,String keyStart, String valueStart)
	{
		final String func = ".listValues(P,S,S)";
		final int keyLength = keyStart.length();
		final int valueLength = valueStart.length();
		ArrayList<String> list = new ArrayList<String>();
		//Now, attempt to convert to key-value pairs.
		// Get an iterator
        Set<Map.Entry<Object, Object>> set = prop.entrySet();
        Iterator<Map.Entry<Object,Object>> its = set.iterator();
        String key, value;
        while(its.hasNext()){
            Map.Entry<Object,Object> ele = its.next();
            // Non-String keys or values would throw ClassCastException here.
            key = (String)ele.getKey();
            if(key.length() >= keyLength && keyStart.equalsIgnoreCase(key.substring(0,keyLength)))
            	{
            	value = (String)ele.getValue();
            	if(value.length() >= valueLength && valueStart.equalsIgnoreCase(value.substring(0,valueLength)))
            		list.add(value.substring(valueLength));
            	}
            }
        return list;
	}
	/**
	 * Same matching as listValues, but returns the key remainder: the example there yields "url".
	 */
	public static ArrayList<String> listKeys(Properties prop,String keyStart, String valueStart)
	{
		final String func = ".listKeys(P,S,S)";
		final int keyLength = keyStart.length();
		final int valueLength = valueStart.length();
		ArrayList<String> list = new ArrayList<String>();
		//Now, attempt to convert to key-value pairs.
		// Get an iterator
        Set<Map.Entry<Object, Object>> set = prop.entrySet();
        Iterator<Map.Entry<Object,Object>> its = set.iterator();
        String key, value;
        while(its.hasNext()){
            Map.Entry<Object,Object> ele = its.next();
            key = (String)ele.getKey();
            if(key.length() >= keyLength && keyStart.equalsIgnoreCase(key.substring(0,keyLength)))
            	{
            	value = (String)ele.getValue();
            	if(value.length() >= valueLength && valueStart.equalsIgnoreCase(value.substring(0,valueLength)))
            		list.add(key.substring(keyLength));
            	}
            }
        return list;
	}
}
