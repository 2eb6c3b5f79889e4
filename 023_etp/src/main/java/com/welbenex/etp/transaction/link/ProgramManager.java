package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;
import javax.transaction.UserTransaction;

/**
 * Finds transactions and programs in the program definitions, a properties file:
 * <pre>
 * transaction.&lt;TRANSID&gt;=&lt;PROGRAM&gt;
 * program.&lt;PROGRAM&gt;=&lt;class implementing Linkable&gt;
 * </pre>
 * read from the file the environment parameter (or system property) "etp.programs" names, else
 * from the class path resource etp-programs.properties.
 */
public class ProgramManager
{
	public static final String PROGRAMS = "etp.programs";

	private static Properties load(String path)
	{
		Properties definitions = new Properties();
		// With no path the class path resource is read; a missing resource gives empty
		// definitions, so every lookup then fails.
		try (InputStream in = path != null ? new FileInputStream(path)
				: ProgramManager.class.getClassLoader().getResourceAsStream("etp-programs.properties")) {
			if (in != null) definitions.load(in);
		} catch (IOException e) {
			// Raised as IOERR (17); a missing file is an IOException too.
			throw new TransactionException(e, "Program definitions " + path + " can't be read", 17);
		}
		return definitions;
	}

	private static Properties definitions(Environment environment)
	{
		// The environment's parameter wins over the system property; the definitions are read
		// again on every call.
		Object path = environment == null ? null : environment.get(PROGRAMS);
		return load(path != null ? path.toString() : System.getProperty(PROGRAMS));
	}

	private static Program program(Properties definitions, String name, TransactionEnvironment environment, boolean task)
	{
		if (name == null) return null;
		// Names are trimmed and upper-cased, e.g. "payr " finds program.PAYR.
		String className = definitions.getProperty("program." + name.trim().toUpperCase());
		if (className == null) return null;
		try {
			Class<?> programClass = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
			return new Program(name.trim().toUpperCase(), programClass, environment, task);
		} catch (ClassNotFoundException e) {
			// An unloadable class counts as undefined: null, which the callers turn into PGMIDERR.
			return null;
		}
	}

	/** The program of the environment's own task, null when it is not defined (PGMIDERR). */
	public Program getProgram(String sysid, String name, TransactionEnvironment environment)
	{
		return program(definitions(environment.getEnvironment()), name, environment, false);
	}

	/**
	 * The first program of a transaction, as a new task: a transaction environment is made for it
	 * over the facility.  TRANSIDERR (28) when the transaction is not defined.
	 */
	public Program getTransaction(String transactionId, Environment environment, BridgeFacility facility,
			Context namingContext, UserTransaction userTransaction)
	{
		Properties definitions = definitions(environment);
		// Checked first, so an undefined transaction raises TRANSIDERR before any environment is
		// made.
		String programName = programName(definitions, transactionId);
		com.welbenex.etp.transaction.services.TransactionEnvironment transactionEnvironment =
				new com.welbenex.etp.transaction.services.TransactionEnvironment(facility, environment, namingContext, userTransaction);
		// Trimmed, but kept in the case it was given.
		transactionEnvironment.setTransactionId(transactionId.trim());
		// The facility is bound to the new environment before the program is looked up.
		facility.initialize(transactionEnvironment);
		Program program = program(definitions, programName, transactionEnvironment, true);
		// 27 is PGMIDERR.
		if (program == null) throw new TransactionException("Program " + programName + " not found", 27);
		return program;
	}

	/** Checks that the transaction is defined: TRANSIDERR (28) when it is not. */
	public String getTransaction(String transactionId, TransactionEnvironment environment)
	{
		return programName(definitions(environment.getEnvironment()), transactionId);
	}

	private static String programName(Properties definitions, String transactionId)
	{
		// A null id gives TRANSIDERR as well.
		String programName = transactionId == null ? null
				: definitions.getProperty("transaction." + transactionId.trim().toUpperCase());
		if (programName == null) throw new TransactionException("Transaction " + transactionId + " not defined", 28);
		// Trimmed only; program() upper-cases it for the lookup.
		return programName.trim();
	}
}
