package com.welbenex.etp.transaction.api;

/**
 * The BatchDataInterchange transaction service, as obtainServiceBatchDataInterchange gives it to a program.
 */
public interface BatchDataInterchange extends TransactionService
{
	/**
	 * Unlike the verbs, this takes no environment, tags or operands.
	 */
	public String getDestinationId();
}
