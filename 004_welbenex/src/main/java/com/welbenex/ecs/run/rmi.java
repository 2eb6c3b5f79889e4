/*
 * Starts a remote-call server that instantiates each program class named on the command line and
 * exports it under a registry name, so clients reach it only through call. main parses the
 * arguments, builds one rmi object per program and rebinds it, repeating the whole pass until at
 * least one binding succeeds. Between failed passes it can start a registry, either in-process or
 * through another class's main. The constructor picks the target method once by reflection, and
 * call later uses the flags it set to shape the arguments. registryServer and serverAttempted are
 * static state shared by main and attemptServerConnection.
 */
package com.welbenex.ecs.run;

import com.welbenex.ecs.api.ICallRemoteTarget;
import com.welbenex.ecs.exec.Dialog;
import com.welbenex.ecs.exec.parameterList;

import java.awt.Toolkit;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

//
// RMI listener class.
//
// Only the call method of each bound program is exposed remotely.
//
public class rmi extends UnicastRemoteObject implements ICallRemoteTarget {

	/**
	 * Class name that attemptServerConnection treats as a request to create the registry in this
	 * JVM rather than to run a main method.
	 */
	public static final String DEFAULT_REGISTRY_SERVER = "sun.rmi.registry.RegistryImpl";

	public static String registryServer = DEFAULT_REGISTRY_SERVER;

	/**
	 * Pause after launching a registry's main on its own thread; 2000 gives the message "Waiting
	 * 2.0 seconds".
	 */
	public static int WAIT_SERVER_MILLISECONDS = 2000;

	//
	// Start up a list of programs as RMI services; retries until at least one is bound.
	//
	public static void main(String[] args) {

		if (args == null || args.length == 0 || (args.length == 1 && "-?".equals(args[0]))) {

			usage();

		} else {

			Toolkit.getDefaultToolkit();

			int count;

			// Each pass retries every argument; the loop ends only once a pass binds at least one
			// service, or the user quits.
			do {

			count = 0;

			System.out.println("Attempting to bind server listeners:");
			for (int i = 0; i < args.length; i++) {
				try {
					// Arguments starting with "-" are skipped and are not counted as services.
					if (args[i] != null && !args[i].startsWith("-")) {

						args[i] = args[i].trim();

						String services = args[i];
						String bindName = null;
						String method = null;

						// The first colon splits off the method text, then '=' splits the bind
						// name: "svc=com.x.Prog:run:(I)" gives bind "svc", class "com.x.Prog" and
						// method "run:(I)". Without '=', the class text is also the bind name.
						int idx = services.indexOf(':');

						if (idx >= 0) {
							method = services.substring(idx + 1);
							services = services.substring(0, idx);
						}

						if ((idx = services.indexOf('=')) >= 0) {
							bindName = services.substring(0, idx);
							services = services.substring(idx + 1);
						} else {
							bindName = services;
						}

						System.out.println("Creating reference to '" + args[i] + "'...");
						rmi p = new rmi(bindName, services, method);

						System.out.println("Binding '" + bindName + "'...");
						// rebind replaces any existing binding with the same name, so rerunning
						// does not fail on names that are already bound.
						Naming.rebind(bindName, p);
						System.out.println("Bound.");
						count++;
					}
				} catch (Throwable t) {
					System.out.println("ERROR: " + t);
				}
			}
			System.out.println("");
			if (count == 1) {
				System.out.println(count + " Service Started.");
			} else {
				System.out.println(count + " Services Started.");
			}
			System.out.println("");

			if (count == 0) {

				// Because the static block sets serverAttempted to true, this returns false until
				// the user's "run" reply clears the flag.
				if (!attemptServerConnection()) {
					String cmd = System.getProperty("java.home");
					if (cmd != null) {
						if (!cmd.endsWith(File.separator)) {
							cmd = cmd + File.separator;
						}
						cmd = cmd + "bin" + File.separator + "rmiregistry";
					}
					if (cmd == null) {
						cmd = "<jdk>" + File.separator + "bin" + File.separator + "rmiregistry";
					}
					System.out.println("Check that the rmiregistry is started using " + cmd);
					System.out.println("then try again.  The rmiregistry must have percobo.jar in its CLASSPATH.");
					System.out.println("");
					String line = Dialog.singleLineOfTextInput("Press Enter to continue, 'run class' for registry server, or Q to Quit: ");
					if (line != null) {
						line = line.trim();
						if (line.startsWith("q") || line.startsWith("Q")) {
							System.exit(0);
						}
						// "run <class>" records the registry class and clears the flag, so exactly
						// one more start attempt is made before the next binding pass.
						if (line.startsWith("run ")) {
							line = line.substring(4).trim();
							registryServer = line;
							serverAttempted = false;
							attemptServerConnection();
							line = DEFAULT_REGISTRY_SERVER;
						}
					}
				}
			}
			} while (count == 0);
		}
	}

	/**
	 * Holds the boolean[] class, which the constructor uses to look up call(boolean[], Object[]).
	 */
	private static Class booleanArrayClass;

	private static boolean serverAttempted;

	private static void usage() {
		System.out.println("com.welbenex.ecs.run.rmi Copyright (C) 2010-2017 Example Software.  All Rights Reserved.");
		System.out.println("");
		System.out.println("Usage:");
		System.out.println("");
		System.out.println("<java> com.welbenex.ecs.run.rmi [bind=]program_id[:method[:signature]] ...");
		System.out.println("");
		System.out.println("program_id: The program_id or class_name is the program to run.");
		System.out.println("bind      : The externally bound name");
		System.out.println("method    : Alternative method name to invoke");
		System.out.println("signature : Signature of method using the following codes:");
		System.out.println("            B=byte, C=char, D=double, F=float, I=int, J=long,");
		System.out.println("            S=short, Z=boolean, Lclassname;");
		System.out.println("");
		System.out.println("Note: The rmiregistry service must be running before running this.");
		System.out.println("");
	}

	static {
		try {
			booleanArrayClass = Class.forName("[Z");				// $NON-NLS-1$
		} catch (Throwable t) {
			// Ignore.
		}
		serverAttempted = true;
	}

	/**
	 * Returns true once a registry start has been launched; it returns false if an attempt was
	 * already made or if any step throws, for example when createRegistry finds the port in use.
	 */
	private static boolean attemptServerConnection() {
		if (!serverAttempted) {

			serverAttempted = true;

			try {
				if (DEFAULT_REGISTRY_SERVER.equals(registryServer)) {
					// The JDK's registry class is closed to reflection since Java 9: start it through its API.
					System.out.println("Starting rmi registry on port " + Registry.REGISTRY_PORT + ".");
					// Registry.REGISTRY_PORT is the standard port 1099.
					LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
					return true;
				}

				final Class cls = Class.forName(registryServer);

				final Method it = cls.getMethod("main", new Class[] { String[].class });

				if (it == null) {
					return false;
				}
				// main runs on its own thread because a registry's main may not return; the fixed
				// sleep below stands in for waiting until it is ready.
				new Thread() {
					public void run() {
						try {
							System.out.println("Invoking main rmiregistry...");

							it.invoke(null, new Object[] { new String[0] });

							System.out.println("Invoked.");
						} catch (Throwable t) {
							t.printStackTrace(System.out);
						}
					}
				}.start();
				try {
					System.out.println("Waiting " + (WAIT_SERVER_MILLISECONDS / 1000.0) + " seconds for rmi registry server to start.");
					Thread.sleep(WAIT_SERVER_MILLISECONDS);
					System.out.println("Wait complete.");
					System.out.println("");
				} catch (Throwable t) {
				}

				return true;

			} catch (Throwable t) {
			}
		}
		
		return false;
	}

	private String bindName;

	private Object program;

	private Class programClass;

	private Method invocationMethod;

	private boolean parameterListCall;

	private boolean callableCall;

	public rmi(String bindName, String name, String method) throws Throwable {
		super();
		// Path-style names become class names: "com/x/Prog.class" gives "com.x.Prog".
		name = name.replace('/', '.');
		name = name.replace(File.separatorChar, '.');
		if (name.endsWith(".class")) {
			name = name.substring(0, name.length() - 6);
		}
		this.bindName = bindName;
		programClass = Class.forName(name);
		// Needs an accessible no-argument constructor; this single instance serves every call to
		// this binding.
		program = programClass.newInstance();
		// Without an explicit method, callGiving(parameterList) is preferred, then call(boolean[],
		// Object[]). getMethod throws when a method is absent, so the catch moves on to the next
		// choice, and if neither exists invocationMethod stays null.
		if (method == null) {
			try {
				invocationMethod = programClass.getMethod("callGiving", new Class[] { parameterList.class });
				if (invocationMethod != null) {
					parameterListCall = true;
				}
			} catch (Throwable t) {
			}
			if (invocationMethod == null) {
				try {

					invocationMethod = programClass.getMethod("call", new Class[] { booleanArrayClass, Object[].class });

					if (invocationMethod != null) {
						callableCall = true;
					}
				} catch (Throwable t) {
				}
			}
		} else {
			int idx = method.indexOf(':');
			if (idx >= 0) {
				String signature = method.substring(idx + 1);
				method = method.substring(0, idx);
				signature = signature.trim();
				method = method.trim();

				// Only the text between "(" and ")" is kept, so "(ILjava.lang.String;)V" becomes
				// "ILjava.lang.String;".
				if (signature.startsWith("(")) {
					idx = signature.indexOf(')');
					if (idx >= 0) {
						signature = signature.substring(1, idx);
					} else {
						signature = signature.substring(1);
					}
				}

				// The first pass only counts parameters to size the array. An L with no closing
				// ';' ends the scan without being counted, and unknown codes are ignored.
				int count = 0;

				int l = signature.length();

				for (int i = 0; i < l; i++) {
					switch (signature.charAt(i)) {
						case 'B':
						case 'C':
						case 'D':
						case 'F':
						case 'I':
						case 'J':
						case 'S':
						case 'Z':
							count++;
							break;

						case 'L':
							i = signature.indexOf(';', i + 1);
							if (i < 0) {
								i = l;
							} else {
								count++;
							}
							break;

						default:
							// Bad.
							break;
					}
				}
				Class[] args = new Class[count];
				count = 0;

				// The second pass fills the array. For "ILjava.lang.String;" it yields {int,
				// String}, and i jumps to the ';' so the class name is not read as codes.
				for (int i = 0; i < l; i++) {
					switch (signature.charAt(i)) {
						case 'B':
							args[count++] = Byte.TYPE;
							break;
						case 'C':
							args[count++] = Character.TYPE;
							break;
						case 'D':
							args[count++] = Double.TYPE;
							break;
						case 'F':
							args[count++] = Float.TYPE;
							break;
						case 'I':
							args[count++] = Integer.TYPE;
							break;
						case 'J':
							args[count++] = Long.TYPE;
							break;
						case 'S':
							args[count++] = Short.TYPE;
							break;
						case 'Z':
							args[count++] = Boolean.TYPE;
							break;
						case 'L': {
							int j = signature.indexOf(';', i + 1);
							if (j >= 0) {
								String className = signature.substring(i + 1, j);
								args[count++] = Class.forName(className);
								i = j;
							} else {
								i = l;
							}
						}
							break;

						default:
							// Bad.
							break;
					}
				}
				invocationMethod = programClass.getMethod(method, args);
			} else {
				// With no signature, the method is matched by name only; if overloads share it,
				// the last one in getMethods order wins.
				Method[] m = programClass.getMethods();
				for (int i = 0, imax = m.length; i < imax; i++) {
					if (m[i].getName().equals(method)) {
						invocationMethod = m[i];
					}
				}
			}
		}

	}

	/**
	 * synchronized makes concurrent remote clients take turns on the one shared program instance.
	 */
	public synchronized Serializable call(Serializable[] parameters) throws Exception {

		if (invocationMethod != null) {
			
			System.out.println("Invoking bound service '" + bindName + "'");
			
			Object r = null;

			if (parameterListCall) {

				r = invocationMethod.invoke(program, new Object[] { new parameterList(parameters) });

			} else if (callableCall) {

				// The boolean[] argument is passed as null; the caller's parameters become the
				// Object[] argument.
				r = invocationMethod.invoke(program, new Object[] { null, parameters });

			} else {

				// The parameters are used directly as the reflective argument list, so their count
				// and types must match the chosen method, or invoke throws back to the caller.
				r = invocationMethod.invoke(program, (Object[]) parameters);

			}
			// A result that is not Serializable fails the cast and is caught, so the client
			// receives null.
			try {
				return (Serializable) r;
			} catch (Throwable t) {
			}
			return null;
		} else {
			System.out.println("ERROR: Cannot invoke service '" + bindName + "'" + ": no such method");
		}
		return null;
	}

}
