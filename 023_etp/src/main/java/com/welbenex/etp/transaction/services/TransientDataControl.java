package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

/**
 * Transient data queues, through the environment's transaction queues (those of the default
 * protocol are held in memory for the region, every task of this JVM), by their QUEUE name:
 * WRITEQ TD adds a record at the end, READQ TD takes the first one off, DELETEQ TD drops them
 * all.  A queue never written raises QIDERR (44), an empty one QZERO (23), an INTO shorter than
 * the record LENGERR (22).  An output operand that is no data item is replaced in the operands by
 * its value.
 */
public class TransientDataControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TransientDataControl
{
	private static TransactionQueue queue(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		String name = TemporaryStorageControl.name(tags, operands, "TD:");
		// Only reading and deleting check that the queue exists; WRITEQ TD goes straight to
		// obtainTransactionQueue.
		if (!environment.exists(name)) throw new TransactionException("Queue " + name + " not found", 44);
		return environment.obtainTransactionQueue(name);
	}

	/** WRITEQ TD QUEUE FROM [LENGTH] */
	public void writeQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		String name = TemporaryStorageControl.name(tags, operands, "TD:");
		// The "TD:" kind keeps this queue apart from a TS queue of the same name.
		environment.obtainTransactionQueue(name).write(TemporaryStorageControl.from(tags, operands));
	}

	/** READQ TD QUEUE INTO|SET [LENGTH] */
	public void readQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		byte[] data = queue(environment, tags, operands).remove();
		// No record to take off means an empty queue, QZERO (23).
		if (data == null) throw new TransactionException(23);
		// The record is already off the queue when LENGERR is raised; it is not put back.
		if (TemporaryStorageControl.receive(tags, operands, data)) throw new TransactionException(22);
	}

	/** DELETEQ TD QUEUE */
	public void deleteQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		queue(environment, tags, operands).clear();
	}
}
