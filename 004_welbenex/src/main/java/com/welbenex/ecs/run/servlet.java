package com.welbenex.ecs.run;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ICobolProgram;
import com.welbenex.ecs.exec.ServletContext;
import com.welbenex.ecs.exec.Version;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the servlet used to run the Elastic COBOL application.
 * Deploy this under servlet="com.welbenex.ecs.run.servlet"
 * and insert the servlet init parameter named "ecobol-servlet", "ecobol-program", "servlet", or "program"
 * with the value of the Java Elastic COBOL class running under the servlet environment, such as
 * "myscreens" to specify the main application.
 */
public class servlet extends HttpServlet {

static
	{
	initializeServletLogging();
	}

private static boolean servletLogging;

/**
 * Name, class and (optionally) template instance of the Elastic COBOL program.
 */
private String programName;
private Class<?> programClass;
private Object cachedProgram;

private static void initializeServletLogging()
	{
	try
		{
		// Use ecobol.servlet.logging or servlet.logging
		String s = System.getProperty("ecobol.servlet.logging");
		if (s==null) s = System.getProperty("servlet.logging");
		if (s!=null)
			{
			s = s.trim().toUpperCase();
			if (s.length()>0)
			    {
			    char c = s.charAt(0);
			    if (c=='1' || c=='Y' || c=='T')
				    {
				    servletLogging = true;
				    }
			    }
			}
		}
	catch(Exception e)
		{
		// Do not use logServlet, incomplete initialization.
		}
	}

private static void logServlet(String message)
	{
	if (!servletLogging) return;
	System.out.println("ServletLog: "+message);
	}
	
private static void logServlet(Throwable se)
	{
	if (!servletLogging) return;
	se.printStackTrace(System.out);
	}

public servlet()
	{
	if (servletLogging) logServlet("servlet() constructor");
	}

public servlet(String program)
	{
	if (servletLogging) logServlet("servlet(String '"+program+"') constructor: The name is the name for Class.forName()");
	try
		{
		/**
		 * setup the class
		 */
		programName = program;
		setupProgram(program);
		}
	catch(Throwable t)
		{
		if (servletLogging)
			{
			logServlet("servlet() constructor: "+t);
			logServlet(t);
			}
		}
	}

public servlet(Class<?> program)
	{
	if (servletLogging) logServlet("servlet(Class '"+program+"') constructor: The Class is the Class template");
	try
	    {
	    /**
	     * setup the class
	     */
	    setupProgram(program);
	    }
	catch(Throwable t)
		{
		if (servletLogging)
			{
			logServlet("servlet() constructor: "+t);
			logServlet(t);
			}
		}
	}

public servlet(Object program)
	{
	if (servletLogging) logServlet("servlet(Object '"+program+"') constructor: the object is the program template");
	try
		{
		// The saved program object is basically always used as a template Class,
		// that is, setup the programClass, or find the various called methods,
		// and to accomplish this, simply pass its class.
		// When the time comes to actually invoke a servlet method,
		// cachedProgram will not be null, and that will be the object used
		// for such invocation.  Otherwise (when no program has been yet created)
		// a new instance of the class will be created from the programClass.
		cachedProgram = program;

		/**
		 * setup the class
		 */
		setupProgram(program.getClass());
		}
	catch(Throwable t)
		{
		if (servletLogging)
			{
			logServlet("servlet() constructor: "+t);
			logServlet(t);
			}
		}
	}

/**
 * servlet_delete is called if DELETE occurs.
 */
private Method servlet_delete;

/**
 * servlet_options is called if OPTIONS occurs.
 */
private Method servlet_options;

/**
 * servlet_trace is called if TRACE occurs.
 */
private Method servlet_trace;

/**
 * servlet_put is called if PUT occurs.
 * 
 * These methods will be explicitly invoked with servlet context
 * for both user specified (preferred) and method name of "servlet"
 */
private Method servlet_put;
private Method servlet_post;
private Method servlet_get;

/**
 * servlet_last_modified is called when the last modification time is requested.
 */
private Method servlet_last_modified;

/**
 * servlet_init and servlet_destroy are called from init and destroy.
 * setup and call take the Context of the current request.
 */
private Method servlet_init;
private Method servlet_destroy;
private Method servlet_setup;
private Method servlet_call;

/**
 * setupProgram(String) establishes the program name and loads its class.
 */
public void setupProgram(String program) throws ServletException
	{
	if (program==null)
		{
		// The message() methods dont use logging
		message("");
		message("com.welbenex.ecs.run.servlet:");
		message("");
		message("Cannot initialize Elastic COBOL servlet; no name specified.");
		message("");
		message("Program name must be specified as a servlet init parameter in servlet.properties");
		message("or equivalent such as web.xml or weblogic.properties.");
		message("");
		message("ecobol-servlet=name_of_program");
		message("");
		// In EJB 2.0, there may be parent/child classloaders, where this loading class is
		// in the parent and cannot see the child servlet application specified.
		// Such may occur when deploying an ear with jars and wars each containing the
		// Elastic COBOL runtime.  Exclude this class (exclude servlets) from the EJB jar,
		// that does not need it, and then this class will be found in the child class loader
		// context where it may find the servlet application.
		message("In EJB 2.0, there may be parent/child classloaders, where this loading class is");
		message("in the parent and cannot see the child servlet application specified.");
		message("Such may occur when deploying an ear with jars and wars each containing the");
		message("Elastic COBOL runtime.  Exclude this class (exclude servlets) from the EJB jar,");
		message("that does not need it, and then this class will be found in the child class loader");
		message("context where it may find the servlet application.");
		message("");

		if (servletLogging)
			{
			logServlet("Cannot setupProgram(null);");
			}
		throw new ServletException("Elastic COBOL servlet cannot initialize; no ecobol-servlet init parameter specified.");
		}

	program = massage(program);
	if (servletLogging) logServlet("Massaged setupProgram('"+program+"')");

	programClass = null;
	try
		{
		programClass = Class.forName(program);
		}
	catch (Throwable e)
		{
		if (servletLogging)
			{
			logServlet("Class.forName('"+program+"') failed: "+e);
			logServlet(e);
			}

		message("");
		message("com.welbenex.ecs.run.servlet:");
		message("");
		message("Cannot initialize Elastic COBOL servlet '"+program+"'; no such class: "+e);
		message("");
		message("Servlet application class must be in classpath available to servlet environment.");
		message("");
		message("Suggestion:");
		message("If deployed within an EAR in an EJB 2.0+ environment, there may be a hierarchy of");
		message("classloaders.  The classloader that loads the com.welbenex.ecs.run.servlet class");
		message("must also be the one to load the COBOL servlet as well.  Deploy only the servlet");
		message("environment in the .war files, and anything but the servlet environment in the");
		message("EJB .jar files.  This will help ensure that the proper classloader is used at");
		message("all times.");
		message("");
		message(e);
		throw new ServletException("Elastic COBOL servlet cannot initialize; cannot load class '"+program+"'");
		}

	setupProgram(programClass);
	}

private boolean specialServletMethods;

public void setupProgram(Class<?> c)
	{
	if (c==null)
		{
		return;
		}

	if (programName==null)
		{
		programName = c.getName();
		}

	programClass = c;
	
	if (servletLogging) logServlet("setupProgram(Class '"+c+"', programName='"+programName+"')");

	/**
	 * Look for specific methods in the users Elastic COBOL servlet class,
	 * that get called by the servlet runtime.
	 */

	Class<?>[] params = new Class[]{};
	Method m;
	
    try	{ servlet_delete = programClass.getMethod("servlet_delete",params); specialServletMethods=true; } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_delete="+servlet_delete);
	
    try	{ servlet_options = programClass.getMethod("servlet_options",params); specialServletMethods=true; } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_options="+servlet_options);
	
    try	{ servlet_trace = programClass.getMethod("servlet_trace",params); specialServletMethods=true; } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_trace="+servlet_trace);
	
    try	{ servlet_put = programClass.getMethod("servlet_put",params); specialServletMethods=true; } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_put="+servlet_put);
	    
    try	{ servlet_get = programClass.getMethod("servlet_get",params); specialServletMethods=true; } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_get="+servlet_get);
	    
    try	{ servlet_post = programClass.getMethod("servlet_post",params); specialServletMethods=true; } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_post="+servlet_post);
	    
    try
	    	{
	    	// The "servlet" method is to be used as default for get/post.
	    	// Ones explicitly named get/post will be used instead of "servlet" method.
	    	Method servlet_servlet = programClass.getMethod("servlet",params);
	    	if (servlet_get==null) servlet_get = servlet_servlet;
	    	if (servlet_post==null) servlet_post = servlet_servlet;
		    if (servletLogging) logServlet("servlet_servlet, for get or post="+servlet_servlet);
		    // No special methods implies even just the default servlet method is considered special.
	    	specialServletMethods=true;
	    	}
    catch(Exception e) {}
	    
    try	{ servlet_last_modified = programClass.getMethod("servlet_last_modified",params); specialServletMethods=true; } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_last_modified="+servlet_last_modified);

	/**
	 * These methods do not cause specialServletMethods=true
	 */
    try	{ servlet_init = programClass.getMethod("servlet_init",params); } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_init="+servlet_init);

    try	{ servlet_destroy = programClass.getMethod("servlet_destroy",params); } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_destroy="+servlet_destroy);

    try	{ servlet_setup = programClass.getMethod("setup", new Class[] { Context.class }); } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_setup="+servlet_setup);

    try	{ servlet_call = programClass.getMethod("call", new Class[] { Context.class }); } catch(Exception e) {}
	if (servletLogging) logServlet("servlet_call="+servlet_call);

	if (specialServletMethods) return;

	if (servletLogging) logServlet("no special servlet methods, so check in sections");

	// Check if servlet methods exist.
	// These can be named in sections so that section methods can call them, and these can also
	// be used if there is no whole program paragraph with a PROCEDURE DIVISION servlet.
	// Check for any method that starts with "servlet".
	
	Method[] section_methods = programClass.getMethods();
	if (section_methods!=null)
		{
		int methodsLength = section_methods.length;
		m = null;
		String methodName = null;
		for (int i=0; i<methodsLength; i++)
			{
			m = section_methods[i];
			methodName = m.getName();
			if (methodName.startsWith("servlet"))
				{
				// Cobol sections start with servlet_
			    if (methodName.startsWith("servlet_delete"))
			    	{
			    	if (servlet_delete==null)
			    		servlet_delete = m;
			    	}
			    else if (methodName.startsWith("servlet_options"))
			    	{
			    	if (servlet_options==null)
			    		servlet_options = m;
			    	}
			    else if (methodName.startsWith("servlet_trace"))
			    	{
			    	if (servlet_trace==null)
			    		servlet_trace = m;
			    	}
			    else if (methodName.startsWith("servlet_put"))
			    	{
			    	if (servlet_put==null)
			    		servlet_put = m;
			    	}
			    else if (methodName.startsWith("servlet_get"))
			    	{
			    	if (servlet_get==null)
			    		servlet_get = m;
			    	}
			    else if (methodName.startsWith("servlet_post"))
			    	{
			    	if (servlet_post==null)
			    		servlet_post = m;
			    	}
			    else if (methodName.startsWith("servlet_last_modified"))
			    	{
			    	if (servlet_last_modified==null)
			    		servlet_last_modified = m;
			    	}
			    else if (methodName.startsWith("servlet_init"))
			    	{
			    	if (servlet_init==null)
			    		servlet_init = m;
			    	}
			    else if (methodName.startsWith("servlet_destroy"))
			    	{
			    	if (servlet_destroy==null)
			    		servlet_destroy = m;
			    	}
			    else
			    	{
			    	// Sections of the program other than specifically named, are servlet for the get or post.
			        if (servlet_get==null)
			            servlet_get = m;
			        if (servlet_post==null)
			            servlet_post = m;
			        }
			    
		    	// Since we found a specific servlet method, we can avoid prompting the user for the program.
			    specialServletMethods=true;
				}
			}
		}

	if (servletLogging)
		{
		logServlet("servlet_delete="+servlet_delete);
		logServlet("servlet_options="+servlet_options);
		logServlet("servlet_trace="+servlet_trace);
		logServlet("servlet_put="+servlet_put);
		logServlet("servlet_get="+servlet_get);
		logServlet("servlet_post="+servlet_post);
		logServlet("servlet_last_modified="+servlet_last_modified);
		logServlet("servlet_init="+servlet_init);
		logServlet("servlet_destroy="+servlet_destroy);
		logServlet("servlet_call="+servlet_call);
		}
	}

/**
 * Determine whether the servlet init parameter is set.
 * This should be a servlet property with a value such as "true", "yes" or "1", of a
 * length of one or more characters.
 */

private boolean isInitParameter(ServletConfig config, String name)
    {
	String option = null;
	
	option = config.getInitParameter(name);
	if (option==null || option.length()==0) return false;
    switch(option.charAt(0))
	    {
	    case '1':  // "1"
	    case 't':  // "true"
	    case 'T':  // "TRUE", "True"
	    case 'y':  // "yes"
	    case 'Y':  // "YES", "Yes"
			return true;
	    default:
	    	return false;
	    }
    }

/**
 * Whether responses are gzip compressed; set from the "gzip" init parameter.
 */
    
private boolean gzip = false;

@Override
public void init(ServletConfig config) throws ServletException
	{
	super.init(config);

    try
	    {
		// Use ecobol.servlet.logging or servlet.logging
		String s = config.getInitParameter("ecobol.servlet.logging");
		if (s==null) s = config.getInitParameter("servlet.logging");
		if (s!=null)
			{
			s = s.trim().toUpperCase();
			if (s.length()>0)
			    {
			    char c = s.charAt(0);
			    servletLogging = (c=='1' || c=='Y' || c=='T');
			    if (servletLogging) logServlet("servlet.init(ServletConfig): Set logging from init parameter");
			    }
			}
	    }
    catch(Exception e) {}

	if (servletLogging) logServlet("servlet.init(ServletConfig)");

	if (isInitParameter(config,"version"))
		{
		Version.outputVersion();
		}
	
	gzip = isInitParameter(config,"gzip");
	
    if (programClass==null)
	    {
	    /**
	     * If the program class is not specified by a constructor,
	     * look at various init parameter names to obtain the value.
	     * Any one variation is sufficient that would make sense
	     * in the context of Elastic COBOL servlet porting.
	     */
	    programName = config.getInitParameter("ecobol-servlet");
	    if (programName==null) programName = config.getInitParameter("ecobol-program");
	    if (programName==null) programName = config.getInitParameter("servlet");
	    if (programName==null) programName = config.getInitParameter("program");

	    if (programName==null)
	    	{
	    	/**
	    	 * No program configured; the user is prompted for one on the first GET or POST.
	    	 */
	        return;
			}
		
	    setupProgram(programName);
	    }
	
	/**
	 * Run the program's servlet_init, if any, without a request or response.
	 */
	
	call(servlet_init,null,null);
	}

/**
 * call invokes the Elastic COBOL methods via reflection, creating
 * a new ServletContext for the given request and response.
 */
private void call(Method m, HttpServletRequest request, HttpServletResponse response)
	{
	/**
	 * If special methods exist, it is the servlet_* specific methods that are called.
	 * Otherwise, if no exist, then invoke the standard call method and
	 * pass the effective parms as input.
	 */
	if (specialServletMethods)
		{
		if (servletLogging) logServlet("call: servlet: method="+m);
		
		if (m==null)
			{
			if (servletLogging) logServlet("call: servlet: no method, return");
			return;
			}
		
		try {
	 
			Object program = cachedProgram;
			if (servletLogging) logServlet("call: servlet: cachedProgram="+program);
			if (program==null)
			    {
			    program = programClass.newInstance();
				if (servletLogging) logServlet("call: servlet: program new instance="+program);
				}
			// When not the default servlet, servlets can supply request and/or response
			// to get fresh servlet context.
			// In the initial invocation, the request and response will both be null
			// since we're really just doing init.
			
			if (servletLogging) logServlet("call: servlet: Create new ServletContext using this, request="+request+", response="+response+", gzip="+gzip);
	    	ServletContext context = new ServletContext(this,request,response,gzip,servletLogging);
			if (servletLogging) logServlet("call: servlet: Setup using new ServletContext");
	    	servlet_setup.invoke(program,new Object[]{context});
	    	
			if (servletLogging) logServlet("call: servlet: Invoke "+m+" on "+program);
			m.invoke(program,(Object[]) null);
			if (servletLogging) logServlet("call: servlet: Invocation successful.");
			 
			} 
		catch (Throwable e)
		    {
			// Errors raised by the program are logged (System.out is the response here).
			failed(m,response,e);
		    }
		}
	else
		{
		if (servletLogging) logServlet("call: non-servlet: method="+m);
		
		if (request==null && response==null)
			{
			if (servletLogging) logServlet("call: non-servlet: no request, no response, return");
			return;
			}
		
	    try {
	 
				Object program = cachedProgram;
				if (servletLogging) logServlet("call: non-servlet: cachedProgram="+program);
				if (program==null)
				    {
				    program = programClass.newInstance();
					if (servletLogging) logServlet("call: non-servlet: program new instance="+program);
					}
		    	
				if (servletLogging) logServlet("call: non-servlet: Create new ServletContext using this, request="+request+", response="+response+", gzip="+gzip);
		    	ServletContext context = new ServletContext(this,request,response,gzip,servletLogging);

		    	if (m==null)
			    	{
			    	// Whole program call to call(Context)
			    	if (servletLogging) logServlet("call: non-servlet: whole program call to "+servlet_call);
			    	servlet_call.invoke(program,new Object[]{context});
			    	}
		    	else
			    	{
			    	if (servletLogging) logServlet("call: non-servlet: setup using "+servlet_setup);
			    	servlet_setup.invoke(program,new Object[]{context});
			    	if (servletLogging) logServlet("call: non-servlet: whole program call to "+m);
			    	m.invoke(program,(Object[])null);
			    	}
			    
		        } 
			catch (Throwable e)
			    {
				failed(m,response,e);
			    }
			}
	// What the program displayed is all in the response now.
	ServletContext.endRequest();
	}

@Override
public void destroy()
	{
	if (servletLogging) logServlet("servlet.destroy(): "+servlet_destroy);
	call(servlet_destroy,null,null);
	}

@Override
public String getServletInfo()
	{
	if (servletLogging) logServlet("servlet.getServletInfo()");
	return "Elastic COBOL Servlet Runner Copyright (C) 2010-2017 Acme Software)";
	}

@Override
protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	if (servletLogging) logServlet("servlet.doGet(): "+servlet_get);
	
	if (programClass==null)
		{
		if (!promptUserForProgram(req,res)) return;
		}

	call(servlet_get,req,res);

	/**
	 * Explicitly flush the response buffer at this point,
	 * irregardless of autoflush (or autoflush setting),
	 * so that output written by the program is sent to the client.
	 */
	if (servlet_get!=null || !specialServletMethods)
		{
		try {
			if (servletLogging) logServlet("response flushBuffer");
			res.flushBuffer();
		    } 
		catch(Throwable e) 
		    { 
			if (servletLogging)
				{
				logServlet("response flushBuffer error");
				logServlet(e);
				}
		    }
		}
	
	}

@Override
protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	if (servletLogging) logServlet("servlet.doPost(): "+servlet_post);
	
	if (programClass==null)
		{
		if (!promptUserForProgram(req,res)) return;
		}

	call(servlet_post,req,res);
	
	/**
	 * Explicitly flush the response buffer at this point,
	 * irregardless of autoflush (or autoflush setting),
	 * so that output written by the program is sent to the client.
	 */
	if (servlet_post!=null || !specialServletMethods)
		{
		try {
			if (servletLogging) logServlet("response flushBuffer");
			res.flushBuffer();
		    } 
		catch(Throwable e) 
		    { 
			if (servletLogging)
				{
				logServlet("response flushBuffer error");
				logServlet(e);
				}
		    }
		}
	}

@Override
protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	if (servletLogging) logServlet("servlet.doPut(): "+servlet_put);
	
	if (servlet_put!=null)
		{
		call(servlet_put,req,res);
		}
	}

@Override
protected void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	if (servletLogging) logServlet("servlet.doDelete(): "+servlet_delete);

	if (servlet_delete!=null)
		{
		call(servlet_delete,req,res);
		}
	}

@Override
protected void doOptions(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	if (servletLogging) logServlet("servlet.doOptions(): "+servlet_options);

	if (servlet_options!=null)
		{
		call(servlet_options,req,res);
		}
	}

@Override
protected void doTrace(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	if (servletLogging) logServlet("servlet.doTrace(): "+servlet_trace);

	if (servlet_trace!=null)
		{
		call(servlet_trace,req,res);
		}
	}

@Override
protected long getLastModified(HttpServletRequest req)
	{
	if (servletLogging) logServlet("servlet.getLastModified(): "+servlet_last_modified);

	if (servlet_last_modified!=null)
		{
		call(servlet_last_modified,req,null);
		}
	return -1;
	}

/**
 * PUBLIC METHODS FOR OVERRIDE
 */

public        void    message(String s)		{ try { System.out.println(s);    } catch(Throwable e) {}}
public        void    message(Throwable e)	{ try { e.printStackTrace(System.out); } catch(Throwable e2) {} }

private void failed(Method m, HttpServletResponse response, Throwable e)
	{
	try { log("call: "+(m!=null ? m : servlet_call)+" failed",e); } catch(Throwable e2) {}
	if (response!=null && !response.isCommitted())
		{
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

protected     String  massage(String program)
	{
	String programCompare;

	//
	// If the program ends with .class, trim it.
	//

	programCompare = program.toUpperCase();
	if (programCompare.endsWith(".CLASS"))
		{
	    program = program.substring(0,program.length()-6);
		}

	// On the off chance that a filename is provided,
	// convert / and \ to .
	program = program.replace('/','.');
	program = program.replace('\\','.');
	return program;
	}

protected     void    option(String option)
	{
	try	{
			if (option.equalsIgnoreCase("sysout=syserr"))	System.setOut(System.err);
			else if (option.equalsIgnoreCase("syserr=sysout"))	System.setErr(System.out);
			else if (option.equalsIgnoreCase("nosysout"))	System.setOut(null);
			else if (option.equalsIgnoreCase("nosyserr"))	System.setErr(null);
			else if (option.equals("version"))		Version.outputVersion();
		}
	catch (Throwable e)	{}
	}

protected     void    begin()	{	}

protected     void    end()	{ }

/**
 * Private Methods
 */

/**
 * Escape text for inclusion in HTML output.
 */
private static String escapeHtml(String text)
	{
	if (text==null) return "null";
	StringBuilder sb = new StringBuilder(text.length());
	for (int i=0; i<text.length(); i++)
		{
		char c = text.charAt(i);
		switch (c)
			{
			case '<':  sb.append("&lt;"); break;
			case '>':  sb.append("&gt;"); break;
			case '&':  sb.append("&amp;"); break;
			case '"':  sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default:   sb.append(c);
			}
		}
	return sb.toString();
	}

private boolean promptUserForProgram(HttpServletRequest req, HttpServletResponse res)
	{
	String additionalMessage=null;
	
	if (res==null) return false;
	
	if (programClass==null)
		{
		if (req!=null)
			{
			String request = req.getParameter("servlet");

			try {
				if (request!=null) setupProgram(Class.forName(massage(request), false, servlet.class.getClassLoader()).asSubclass(ICobolProgram.class));
				if (programClass!=null) return true;
				}
			catch(Throwable e)
				{
				// If an exception occurs such as class not found, then prompt for program and show an additional message.
				additionalMessage = "<b>Invalid program '"+escapeHtml(request)+"'</b><p>";
				}
			}
		}
	
	/**
	 * Either no "servlet" parameter was given, so we have to prompt the user
	 * before anything else can happen,
	 * OR
	 * parm "servlet" contained value of program that is not valid (could not find class, or not a COBOL program).
	 * So prompt user.
	 */
	try {
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<head><title>Elastic COBOL Servlet Runner</title></head>");
		out.println("<body><h1>Elastic COBOL Servlet Runner</h1><p>");
		if (additionalMessage!=null)
			{
			out.println(additionalMessage);
			}
		out.println("Enter program name to execute:<br>");
		
		String action = req.getRequestURI(); // returns the request URI
		out.println("<form method=\"get\" action=\""+escapeHtml(action)+"\">");
		out.println("<input type=\"text\" name=\"servlet\" size=\"40\"></input>");
		out.println("<input type=\"submit\" value=\"Execute\"></input>");
		out.println("</form>");
		out.println("<p>");
		out.println("By passing a parameter named 'servlet' with the value equal to the program name, this screen may be avoided.<p>");
		out.println("</html>"); 
		}
	catch(Throwable e)
		{
		
		}
	return false;
	}

private static void help(String msg)
	{
	try	{ System.out.println(msg); }
	catch(Throwable e)
		{ }
	}

public static void main(String args[])
	{
	help("com.welbenex.ecs.run.servlet");
	help("");
	help("This class sets up the Elastic COBOL environment to run under the servlet");
	help("environment.  It should be the main program for a servlet, with");
	help("the Elastic COBOL program specified in the 'servlet' init parameter");
	help("for the main servlet.");
	help("");
	}

}
