/*
 * Builds a RACLookup from the "rac." settings by reflection and passes the user, role,
 * authorization and attribute lookups on to it. Only Setup creates the lookup, so it must run
 * before those calls. Each key's suffix is matched, case ignored, against one-argument public
 * setters, and the text is converted to boolean, int, long or a comma-split String[], or passed as
 * is. A setting that fails is logged and skipped, and init's result becomes the flag that IsRACon
 * reports.
 */
package com.welbenex.ecc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The LDAP security back end: IRAC over RACLookup. Each setting "rac.<name>" sets the RACLookup
 * property of that name (case ignored), e.g. rac.connectionurl, rac.userpattern, rac.rolesearch.
 */
public class RACLDAP implements IRAC
{
	private RACLookup lookup;
	private boolean on;

	public boolean Setup(Properties config)
	{
		lookup = new RACLookup();
		for (String key : config.stringPropertyNames())
		{
			if (!key.startsWith("rac."))
				continue;
			String value = config.getProperty(key);
			for (Method setter : RACLookup.class.getMethods())
			{
				// For rac.connectionurl the suffix gives "setconnectionurl", which matches
				// setConnectionURL; every one-parameter overload of that name is invoked, not just
				// the first.
				if (setter.getParameterCount() != 1 || !setter.getName().equalsIgnoreCase("set" + key.substring(4)))
					continue;
				Class<?> type = setter.getParameterTypes()[0];
				try
				{
					if (type == boolean.class)
						setter.invoke(lookup, Boolean.valueOf(value));
					else if (type == int.class)
						setter.invoke(lookup, Integer.valueOf(value));
					else if (type == long.class)
						setter.invoke(lookup, Long.valueOf(value));
					else if (type == String[].class)
						setter.invoke(lookup, (Object)value.split(","));
					else
						setter.invoke(lookup, value);
				}
				catch (ReflectiveOperationException | NumberFormatException e)
				{
					RACLookup.LOGGER.warning("RAC setting " + key + " not taken: " + e);
				}
			}
		}
		on = lookup.init();
		return on;
	}

	public void TearDown()
	{
		if (lookup != null)
			lookup.finish();
		on = false;
	}

	public boolean IsRACon()
	{
		return on;
	}

	public List<String> GetGroupsForUser(String userName)
	{
		return lookup.getRolesForUser(userName);
	}

	public List<String> Authenticate(String userName, String password)
	{
		RACLookup.AuthenticatedUser user = lookup.authenticate(userName, password);
		if (user == null)
			return null;
		// A user who authenticates but has no roles gets an empty list, so null keeps meaning that
		// authentication failed.
		return user.getRoles() == null ? new ArrayList<String>() : user.getRoles();
	}

	public boolean Authorize(String userName, List<String> groups, int resourceType, String resourceName, String resourceRight)
	{
		return lookup.authorize(userName, groups, resourceType, resourceName, resourceRight) != null;
	}

	public String Attribute(String resourceName, String attributeName)
	{
		return lookup.attribute(resourceName, attributeName);
	}
}
