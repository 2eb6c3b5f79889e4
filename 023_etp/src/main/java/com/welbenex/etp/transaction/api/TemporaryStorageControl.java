package com.welbenex.etp.transaction.api;

/**
 * Temporary storage: WRITEQ TS, READQ TS and DELETEQ TS, as obtainServiceTemporaryStorageControl
 * gives it to a program.  Each verb takes the environment, the command's option names and their
 * operands.
 */
public interface TemporaryStorageControl extends TransactionService
{
	/**
	 * WRITEQ TS, READQ TS and DELETEQ TS map to writeQueue, readQueue and deleteQueue.
	 */
	public void writeQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void readQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void deleteQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}
