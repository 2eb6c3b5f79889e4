package com.welbenex.etp.transaction.security;

/**
 * The external security manager of a facility's user.
 */
public interface SecurityInterface
{
	/** The access control environment element of the signed-on user, null when there is none. */
	public byte[] getACEE();

	/** An attribute (such as opid) of the user, null when unknown. */
	public String queryAttribute(String attribute, String userId);
}
