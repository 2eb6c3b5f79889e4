package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionService;

/**
 * A queue of the transaction environment (temporary storage or transient data), as a protocol's
 * factory gives it: records numbered from 1 in the order written.  A method that finds no record
 * gives null, and the caller raises its own condition.
 */
public interface TransactionQueue extends TransactionService
{
	/** Adds a record at the end and gives its item number. */
	public int write(byte[] record);

	/** Replaces the record of item number item; false when there is none. */
	public boolean rewrite(int item, byte[] record);

	/** The record of item number item, which is then the last one read. */
	public byte[] read(int item);

	/** The record after the last one read, which is then the last one read. */
	public byte[] next();

	/** Takes the first record off the queue. */
	public byte[] remove();

	/** The number of records. */
	public int size();

	/** Drops every record. */
	public void clear();
}
