package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * A service of the transaction environment.  It is bound to the environment by initialize
 * and takes part in the unit of work through prepare, commit, rollback, abort and end.
 */
public interface TransactionService
{
	/**
	 * initialize binds the service to its environment before any of the unit-of-work calls.
	 */
	public void initialize(TransactionEnvironment environment);

	public void prepare() throws TransactionException;

	public void abort() throws TransactionException;

	public void commit() throws TransactionException;

	public void rollback() throws TransactionException;

	public void end() throws TransactionException;

	public void abend() throws TransactionException;

	/**
	 * dump is a command verb: it takes the environment, tags and operands the way the commands do.
	 */
	public void dump(TransactionEnvironment environment, TransactionTags tags, Object[] operands) throws TransactionException;
}
