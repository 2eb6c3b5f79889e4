package com.welbenex.etp.transaction.api;

/**
 * Basic mapping support: SEND and RECEIVE of maps, text and partitions, ROUTE, PURGE MESSAGE.  Each verb takes the environment, the command's option names and their operands.
 */
public interface BasicMappingSupport extends TransactionService
{
	/**
	 * For every verb, operands[i] is the operand of tags.getTag(i); an option the command lacks is
	 * not in tags.
	 */
	public void receivePartn(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void receiveInto(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void receiveSet(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	/**
	 * RECEIVE has one entry per form: PARTN, INTO, SET and MAP.
	 */
	public void receiveMap(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void sendPartnSet(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	/**
	 * SEND has one entry per form: PARTNSET, MAP, TEXT, CONTROL and PAGE.
	 */
	public void sendMap(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void sendText(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void sendControl(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void sendPage(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void purgeMessage(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void route(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}
