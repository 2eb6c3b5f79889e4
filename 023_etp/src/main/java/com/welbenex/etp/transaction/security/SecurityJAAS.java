package com.welbenex.etp.transaction.security;

import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Properties;

/**
 * The facility's security manager over the access control of the ecc logon: the class named by
 * the environment's parameter "security.rac", set up with the environment's "security.*"
 * parameters. Without that parameter, or a working access control, no user is signed on.
 */
public class SecurityJAAS implements SecurityInterface
{
	private IRAC rac;

	public SecurityJAAS(TransactionEnvironment environment)
	{
		String racClass = environment == null ? null : environment.getParameter("security.rac");
		// Without security.rac no access control is set up and queryAttribute always gives null.
		if (racClass == null) return;
		Properties config = new Properties();
		// The 9-character "security." prefix is stripped, e.g. security.host is passed as host.
		if (environment.getEnvironment() != null && environment.getEnvironment() != null)
			for (Object key : environment.getEnvironment().keySet())
				if (key.toString().startsWith("security."))
					config.put(key.toString().substring(9), String.valueOf(environment.getEnvironment().get(key)));
		try {
			rac = RACFactory.getRAC(racClass, config);
		} catch (RuntimeException e) {
			rac = null;
		}
	}

	public byte[] getACEE()
	{
		return null;
	}

	public String queryAttribute(String attribute, String userId)
	{
		// No user, no access control, or one not on: null.
		if (rac == null || userId == null || !rac.IsRACon()) return null;
		return rac.Attribute(userId, attribute);
	}
}
