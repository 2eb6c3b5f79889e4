package com.welbenex.etp.transaction.link;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * A named channel: the containers a program hands on with LINK, XCTL or RETURN CHANNEL.
 */
public class CommChannel extends LinkedHashMap<String, byte[]> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * Containers keep the order they were put in, keyed by container name.
	 */
	public CommChannel(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
