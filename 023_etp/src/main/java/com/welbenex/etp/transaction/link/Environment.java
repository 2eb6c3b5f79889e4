package com.welbenex.etp.transaction.link;

import java.util.Hashtable;
import java.util.Map;

/**
 * The parameters a transaction environment is started with (settings such as sql.*,
 * trace.*, applid, sysid), readable and changeable by name.
 */
public class Environment extends Hashtable<Object, Object>
{
	private static final long serialVersionUID = 1L;

	/** All parameters as name=value lines. */
	public String getAllEnvironmentKeyValuePairs()
	{
		// Hashtable order is unspecified, so the lines come in no fixed order; Hashtable holds no
		// null keys or values.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Object, Object> e : entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append(System.lineSeparator());
		return sb.toString();
	}
}
