/*
 * Declares the remote operations of the link dispatcher: two link calls that take an environment
 * name, a program name and a CommArea (one also a CommChannel) and return a CommArea, and six
 * lifecycle calls that may throw EJBException.
 */
package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;

import javax.ejb.EJBException;

/**
 * Remote view of the link dispatcher: runs a program of a named transaction environment.
 */
public interface LinkDispatcherRemote
{
	public CommArea link(String etpEnvName, String programName, CommArea commArea,
			CommChannel commChannel, boolean newTransaction);

	public CommArea link(String etpEnvName, String programName, CommArea commArea, boolean newTransaction);

	public void prepare() throws EJBException;

	public void abort() throws EJBException;

	public void commit() throws EJBException;

	public void end() throws EJBException;

	public void rollback() throws EJBException;

	public void abend() throws EJBException;
}
