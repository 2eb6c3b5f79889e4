package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;

/**
 * SYNCPOINT commits the task's unit of work so far (its SQL connections and services);
 * SYNCPOINT ROLLBACK backs it out.
 */
public class Recovery extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Recovery
{
	public void syncpoint(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		// The tags and operands are not read; the commit covers the whole environment.
		environment.commit();
	}

	public void syncpointRollback(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		// Backs out the whole environment's work since the last commit; no operand is read.
		environment.rollback();
	}
}
