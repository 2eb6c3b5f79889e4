package com.welbenex.etp.transaction.api;

/**
 * Transient data: WRITEQ TD, READQ TD and DELETEQ TD, as obtainServiceTransientDataControl gives
 * it to a program.  Each verb takes the environment, the command's option names and their
 * operands.
 */
public interface TransientDataControl extends TransactionService
{
	/**
	 * All three verbs share one signature, so a caller can pass any of them the same environment,
	 * tags and operands.
	 */
	public void writeQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void readQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void deleteQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}
