/*
 * Principal for a logged-in user, identified only by its login name; it equals another RACUser or
 * a String with that name and hashes on the name.
 */
package com.welbenex.ecc;

import java.security.Principal;

/**
 * This is a service-specific representation of RAC users.
 * Implements the standard Java Principal interface.
 *  
 */
public class RACUser implements Principal
{
	String loginName;

	public RACUser(String name)
	{
		loginName = name;
	}

	@Override
	public String getName()
	{
		return loginName;
	}

	public String toString()
	{
		String result = "RACUser(";
		// A null name gives RACUser(), and name u gives RACUser(u).
		if (loginName != null)
			result += loginName;
		result += ")";
		return result;
	}

	public boolean equals(Object o)
	{
		return (o instanceof RACUser && loginName.equals(((RACUser)o).getName()))
				|| (o instanceof String && loginName.equals(o));
	}

	@Override
	public int hashCode()
	{
		return loginName == null ? 0 : loginName.hashCode();
	}

}
