package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionService;

/**
 * Makes the queues of one protocol; the environment loads the class
 * TransactionQueueFactory&lt;PROTOCOL&gt; of this package.
 */
public interface TransactionQueueFactory extends TransactionService
{
	/**
	 * The queue of the given name for this protocol.
	 */
	public TransactionQueue obtainTransactionQueue(String name, TransactionEnvironment environment);

	/**
	 * Whether a queue of the name is there, without making one.
	 */
	public boolean exists(String name, TransactionEnvironment environment);
}
