package com.welbenex.etp.transaction.api;

/**
 * The FileControl transaction service, as obtainServiceFileControl gives it to a program: the
 * file commands READ, WRITE, REWRITE, DELETE, UNLOCK and the browse STARTBR, READNEXT, READPREV,
 * ENDBR.  Each verb takes the environment, the command's option names and their operands.
 */
public interface FileControl extends TransactionService
{
	/**
	 * operands[i] belongs to tags.getTag(i); options not written on the command are absent.
	 */
	public void read(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void write(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void rewrite(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void delete(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void unlock(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	/**
	 * STARTBR opens the browse that READNEXT and READPREV step through and that ENDBR closes.
	 */
	public void startBrowse(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void readNext(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void readPrev(TransactionEnvironment environment, TransactionTags tags, Object[] operands);

	public void endBrowse(TransactionEnvironment environment, TransactionTags tags, Object[] operands);
}
