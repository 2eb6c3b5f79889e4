package com.welbenex.etp.transaction.web;

import com.welbenex.ecs.mqi.jms.module.StandardJMSModule;
import com.welbenex.etp.transaction.link.Environment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.jms.Connection;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * Starts the transaction front end: an embedded Jetty on 127.0.0.1 serving the terminals
 * (TransactionServlet) at /.
 * <pre>
 * java com.welbenex.etp.transaction.web.TransactionServer [settings.properties]
 * </pre>
 * The settings are the transaction environment's parameters (applid, sysid, etp.programs, sql.*,
 * trace.*, ...) and "port" (8080; 0 takes a free one).  Without a JNDI provider set, Jetty's
 * in-memory one is used.  With jms.default.factory set, the started transactions that interval
 * control sends to the queue etpsysq (both found by those names in JNDI) are consumed here.
 */
public class TransactionServer
{
	public static Server start(Properties settings) throws Exception
	{
		// A provider given on the command line is kept; the property must be set before
		// namingContext() builds the InitialContext.
		if (System.getProperty("java.naming.factory.initial") == null)
			System.setProperty("java.naming.factory.initial", "org.eclipse.jetty.jndi.InitialContextFactory");
		Environment environment = new Environment();
		// Every setting, "port" included, becomes an environment parameter.
		environment.putAll(settings);
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Bound to loopback only, so other hosts cannot reach the terminals.
		connector.setHost("127.0.0.1");
		// A port that is not a number ends start with NumberFormatException; 0 lets the OS choose,
		// as getPort then reports.
		connector.setPort(Integer.parseInt(settings.getProperty("port", "8080")));
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new TransactionServlet(environment, namingContext())), "/*");
		server.setHandler(context);
		server.start();
		String factory = settings.getProperty("jms.default.factory");
		if (factory != null) {
			StandardJMSModule module = new StandardJMSModule();
			module.initNamingContext();
			final Connection consumer = module.consumeStarts(factory, "etpsysq", environment);
			// Stopping the server closes the JMS connection; a failure to close is printed, not
			// rethrown, so the stop still completes.
			server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
				@Override
				public void lifeCycleStopped(LifeCycle event)
				{
					try {
						consumer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		return server;
	}

	private static InitialContext namingContext() throws NamingException
	{
		return new InitialContext();
	}

	public static int getPort(Server server)
	{
		// The connector added in start is the only one; getLocalPort gives the port actually
		// bound, also when 0 was asked for.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		if (args.length > 0)
			try (InputStream in = new FileInputStream(args[0])) {
				settings.load(in);
			} catch (IOException e) {
				System.err.println("Settings " + args[0] + " can't be read: " + e.getMessage());
				// An unreadable settings file ends the process with status 1 instead of starting
				// with defaults.
				System.exit(1);
			}
		Server server = start(settings);
		System.out.println("Transaction front end on http://127.0.0.1:" + getPort(server) + "/");
		// Keeps main waiting until the server stops.
		server.join();
	}
}
