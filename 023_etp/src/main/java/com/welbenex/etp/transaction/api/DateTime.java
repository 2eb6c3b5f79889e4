package com.welbenex.etp.transaction.api;

/**
 * Date and time: ASKTIME and FORMATTIME, as obtainServiceDateTime gives it to a program.  Each
 * verb takes the environment, the command's option names and their operands.
 */
public interface DateTime extends TransactionService
{
	/**
	 * Operands pair with tags by index; options the command omits are not in tags.
	 */
	public void askTime(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void formatTime(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}
