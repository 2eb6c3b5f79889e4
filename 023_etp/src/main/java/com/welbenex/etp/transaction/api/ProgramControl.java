package com.welbenex.etp.transaction.api;

/**
 * Program control: LINK, XCTL, RETURN and ABEND.  Each verb takes the environment, the command's
 * option names and their operands.
 */
public interface ProgramControl extends TransactionService
{
	public void link(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void xctl(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	/**
	 * It is named returnProgram because return is a Java keyword.
	 */
	public void returnProgram(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	/**
	 * This is the ABEND command, apart from TransactionService.abend(), which takes no arguments.
	 */
	public void abend(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}
