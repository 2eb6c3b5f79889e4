package com.welbenex.etp.transaction.api;

/**
 * Interval control: START, RETRIEVE, DELAY, POST, WAIT EVENT, CANCEL.  Each verb takes the environment, the command's option names and their operands.
 */
public interface IntervalControl extends TransactionService
{
	public void cancel(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void delay(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void post(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void waitEvent(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	/**
	 * RETRIEVE reads the data that a START passed to the task.
	 */
	public void retrieve(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	/**
	 * START has three entries, by the command's form: plain, ATTACH and BREXIT.
	 */
	public void start(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void startAttach(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void startBrExit(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}
