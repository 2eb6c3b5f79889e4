/*
 * Declares the recovery service's two verbs, each taking the environment, the command's option
 * names and their operands.
 */
package com.welbenex.etp.transaction.api;

/**
 * Recovery: SYNCPOINT and SYNCPOINT ROLLBACK.
 */
public interface Recovery extends TransactionService
{
	public void syncpoint(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void syncpointRollback(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}
