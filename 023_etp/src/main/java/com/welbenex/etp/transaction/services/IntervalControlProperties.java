package com.welbenex.etp.transaction.services;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

/**
 * The queue settings one START uses: the system it goes to, the JMS objects and credentials
 * found for it, and whether the provider speaks JMS 1.0.2 only and the session is transacted.
 */
public class IntervalControlProperties
{
	/**
	 * Each setting stays null or false until set; nothing here checks them.
	 */
	private String sysid;
	private ConnectionFactory connectionFactory;
	private Destination destination;
	/**
	 * user and pass are the credentials found for the queue.
	 */
	private String user;
	private String pass;
	/**
	 * True when the provider speaks JMS 1.0.2 only; the accessors keep the field's lower-case j.
	 */
	private boolean jMS102;
	/**
	 * In a transacted JMS session, a sent message is delivered only when the session commits.
	 */
	private boolean transacted;

	public String getSysid() { return sysid; }

	public void setSysid(String sysid) { this.sysid = sysid; }

	public ConnectionFactory getConnectionFactory() { return connectionFactory; }

	public void setConnectionFactory(ConnectionFactory connectionFactory) { this.connectionFactory = connectionFactory; }

	public Destination getDestination() { return destination; }

	public void setDestination(Destination destination) { this.destination = destination; }

	public String getUser() { return user; }

	public void setUser(String user) { this.user = user; }

	public String getPass() { return pass; }

	public void setPass(String pass) { this.pass = pass; }

	public boolean isjMS102() { return jMS102; }

	public void setjMS102(boolean jMS102) { this.jMS102 = jMS102; }

	public boolean isTransacted() { return transacted; }

	public void setTransacted(boolean transacted) { this.transacted = transacted; }
}
