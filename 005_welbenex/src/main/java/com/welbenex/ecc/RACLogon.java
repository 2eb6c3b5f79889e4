/*
 * Implements a JAAS LoginModule. login() asks the callback handler for a name and password, passes
 * them to the IRAC object's Authenticate, and keeps the returned group names. commit() then adds a
 * RACUser to the Subject, plus one RACRole per group and a "Roles" role holding all of them.
 * logout() removes them again. State passes between these calls through instance fields, so commit
 * relies on a successful login first, and login relies on initialize for the handler. The most
 * recently constructed instance is also kept in a static field.
 */
package com.welbenex.ecc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This implements the JAAS authentication launcher class.
 * This looks like a plugin but it is actually a standard Java
 * callback that makes the authentication info available.
 * Does not provide authorization even though it looks like it.
 *
 */
public class RACLogon implements LoginModule
{
	/**
	 * Overwritten by every constructor call, so getGlobalRACLogon returns the latest instance
	 * created, or null before any exists.
	 */
	private static RACLogon globalRACLogon;

	private Subject subject;
	private CallbackHandler handler;
	private List<RACRole> rolesLogon;
	private String login;
	private RACUser userLogon;
	private List<String> userGroups;
	private IRAC ourRAC;

	public RACLogon()
	{
		globalRACLogon = this;
		
		ourRAC = RACFactory.getRAC(null,null);
	}
	
	public static RACLogon getGlobalRACLogon()
	{
		return globalRACLogon;
	}

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String,?> sharedState, Map<String,?> options)
	{
		handler = callbackHandler;
		this.subject = subject;
		// Created here rather than in the constructor, so toString reports unknown roles until
		// initialize has run.
		rolesLogon = new ArrayList<RACRole>();
	}

	public boolean login() throws LoginException
	{
		// Checked before prompting, so the handler is never asked for credentials when the server
		// is unavailable; TearDown runs before the failure is thrown.
		if (!ourRAC.IsRACon())
		{
			ourRAC.TearDown();
		
			throw new LoginException("Authentication failed - security server not available");
		}

		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback("login");
		// echoOn is true, so the handler may display the typed password.
		callbacks[1] = new PasswordCallback("password", true);

		try
		{
			handler.handle(callbacks);
			String theUser = ((NameCallback)callbacks[0]).getName();
			String thePassword = String.valueOf(((PasswordCallback)callbacks[1]).getPassword());
			
			// A null result marks wrong credentials. A non-null list, even an empty one, counts as
			// success and supplies the groups that commit turns into roles.
			userGroups = ourRAC.Authenticate(theUser,thePassword);
			if (userGroups == null) 
				throw new LoginException("Authentication failed - user/password does not match");
			// Set only after authentication succeeds; commit builds the user principal from it.
			login = theUser;
			return true;
		}
		catch (IOException ioe)
		{
			// Handler failures are rethrown as LoginException, keeping only the message.
			throw new LoginException(ioe.getMessage());
		}
		catch (UnsupportedCallbackException uce)
		{
			throw new LoginException(uce.getMessage());
		}
	}

	public boolean commit() throws LoginException
	{
		userLogon = new RACUser(login);
		subject.getPrincipals().add(userLogon);
		// With no groups, only the user principal is added and no "Roles" role is created.
		if (userGroups != null && userGroups.size() > 0)
		{
			for (String groupName : userGroups)
			{
				RACRole group = new RACRole(groupName);
				rolesLogon.add(group);
				subject.getPrincipals().add(group);
			}
			
			// construct a "pseudo" group to contain all roles
			RACRole allRoles = new RACRole("Roles");
			// Example: groups a and b give principals RACRole(a), RACRole(b) and Roles, whose
			// members are those two.
			for (RACRole role : rolesLogon)
				allRoles.addMember(role);
				
			subject.getPrincipals().add(allRoles);
		}
		return true;
	}

	public boolean abort() throws LoginException
	{
		// this is here because we never performed any of the acquisition, so
		// there's nothing to backout.
		return false;
	}

	public boolean logout() throws LoginException
	{
		subject.getPrincipals().remove(userLogon);
		for (RACRole priv : rolesLogon)
			subject.getPrincipals().remove(priv);
			
		subject.getPrincipals().remove("Roles");

		userLogon = null;
		// Emptied so toString and any later logout see no roles from this login.
		rolesLogon.clear();

		return true;
	}
	
	/**
	 *  Get a representational string.
	 * @return the user and roles of this logon
	 */
	public String toString()
	{
		// Example: user u with roles a and b gives RACLogon(RACUser(u),
		// {RACRole(a):{},RACRole(b):{}}).
		String result = "RACLogon(";
		
		if (userLogon != null)
			result += userLogon.toString();
		else
			result += "<unknown user>";
		if (rolesLogon != null)
		{
			result += ", {";
			for (Iterator<RACRole>iter = rolesLogon.iterator();iter.hasNext();)
			{
				RACRole role = iter.next();
				if (role != null)
					result += role.toString();
				if (iter.hasNext())
					result += ",";
			}
			result += "}";
		}
		else
			result += "<unknown roles>";
			
		result += ")";
		
		return result;
	}
}
