package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Base of the transaction services: keeps the environment it is bound to and takes part in
 * the unit of work doing nothing; a service overrides what it has to do.
 */
public class DefaultTransactionService implements TransactionService
{
	/** The environment this service is bound to. */
	protected TransactionEnvironment transactionEnvironment;

	public void initialize(TransactionEnvironment environment)
	{
		// Each call replaces the bound environment.
		this.transactionEnvironment = environment;
	}

	public TransactionEnvironment getTransactionEnvironment()
	{
		return transactionEnvironment;
	}

	/**
	 * The unit-of-work steps do nothing here; a service with work to commit or undo overrides
	 * them.
	 */
	public void prepare() throws TransactionException {}

	public void abort() throws TransactionException {}

	public void commit() throws TransactionException {}

	public void rollback() throws TransactionException {}

	public void end() throws TransactionException {}

	public void abend() throws TransactionException {}

	/** Writes the command's options and operands to the environment's trace. */
	public void dump(TransactionEnvironment environment, TransactionTags tags, Object[] operands) throws TransactionException
	{
		// The entry is named by the service's simple class name, e.g. DateTime.
		environment.traceEntry(getClass().getSimpleName(), tags, operands);
	}
}
