/*
 * A named Principal that holds a set of member principals. Equality and hash use only the name,
 * and a role also equals a String of the same name. RACLogon creates one role per group and a
 * "Roles" role whose members are the others.
 */
package com.welbenex.ecc;

import java.security.Principal;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This is a RAC role or group (generically, a group includes roles).
 *
 */
public class RACRole implements Principal
{
	String roleName;
	Set<Principal> members;

	public RACRole(String name)
	{
		roleName = name;
		// A HashSet, so a member equal to one already present is stored once and addMember returns
		// false.
		members = new HashSet<Principal>();
	}

	@Override
	public String getName()
	{
		return roleName;
	}

	public String toString()
	{
		String result = "RACRole(";
		if (roleName != null)
			result += roleName;

		result += "):{";
		// Members are listed by name in HashSet iteration order, which is not fixed.
		for (Iterator<Principal> iter = members.iterator();iter.hasNext();)
		{
			Principal priv = iter.next();
			result += priv.getName();
			if (iter.hasNext())
				result += ",";
		}
		
		result += "}";

		return result;
	}
	
	public boolean equals(Object o)
	{
		return (o instanceof RACRole && roleName.equals(((RACRole)o).getName()))
			|| (o instanceof String && roleName.equals(o));
	}

	public int hashCode()
	{
		return roleName == null ? 0 : roleName.hashCode();
	}

	public boolean addMember(Principal user)
	{
		return members.add(user);
	}

	public boolean isMember(Principal member)
	{
		return members.contains(member);
	}

	public Enumeration<? extends Principal> members()
	{
		// The Vector copies the set, so the Enumeration is a snapshot that later add or remove
		// calls don't change.
		Vector<Principal> vec = new Vector<Principal>(members);
		return vec.elements();
	}

	public boolean removeMember(Principal user)
	{
		return members.remove(user);
	}

}
