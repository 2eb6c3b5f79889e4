package com.welbenex.ecc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Hands out the security back end (an IRAC) that RACLogon and the batch processor use.
 */
public class RACFactory
{
	/**
	 * @param racClass the IRAC implementation's class name; null for the LDAP back end
	 * @param config the back end's settings; null to read them from the file named by the
	 *        system property "rac.properties" (default "rac.properties" in the working folder)
	 * @return the back end, set up, or null when its class cannot be loaded
	 */
	public static IRAC getRAC(String racClass, Properties config)
	{
		if (config == null)
		{
			config = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("rac.properties", "rac.properties")))
			{
				config.load(in);
			}
			catch (IOException e)
			{
				// no settings: the back end stays off
			}
		}
		IRAC rac;
		try
		{
			// A null class name picks RACLDAP. The class needs an accessible no-argument
			// constructor, or null is returned.
			rac = (IRAC)Class.forName(racClass == null ? RACLDAP.class.getName() : racClass).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			// Any failure to load or build the class gives null, not an exception.
			return null;
		}
		// The back end is returned whether or not Setup reports success.
		rac.Setup(config);
		return rac;
	}
}
