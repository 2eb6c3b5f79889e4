package com.welbenex.ecs.mqi.jms.module;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds JMS objects (connection factories, queues and topics) by name in the JNDI context the
 * JVM is set up with (java.naming.factory.initial and the jndi.properties it reads).
 */
public class StandardJMSModule
{
	private Context namingContext;

	public void initNamingContext() throws NamingException
	{
		namingContext = new InitialContext();
	}

	public Object lookupConnectionFactoryFromContext(String name) throws NamingException
	{
		return namingContext.lookup(name);
	}

	public Object lookupDestinationFromContext(String name) throws NamingException
	{
		return namingContext.lookup(name);
	}
}
