package com.welbenex.etp.transaction.api;

/**
 * Storage control: GETMAIN and FREEMAIN, as obtainServiceStorageControl gives it to a program.
 * Each verb takes the environment, the command's option names and their operands.
 */
public interface StorageControl extends TransactionService
{
	/**
	 * operands[i] is the operand of tags.getTag(i) for both verbs.
	 */
	public void getmain(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void freemain(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}
