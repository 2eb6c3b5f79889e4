package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.services.DefaultTransactionService;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The factory of the default queue protocol, SESSION: one queue a name for the region (every
 * task of this JVM), made when it is first obtained.
 */
public class TransactionQueueFactorySESSION extends DefaultTransactionService implements TransactionQueueFactory
{
	/**
	 * Static, so queues outlive any one factory or task; names are matched exactly, case included.
	 */
	private static final ConcurrentHashMap<String, TransactionQueueSESSION> queues = new ConcurrentHashMap<String, TransactionQueueSESSION>();

	public TransactionQueue obtainTransactionQueue(String name, TransactionEnvironment environment)
	{
		// computeIfAbsent is atomic, so tasks asking at once get the same queue.
		return queues.computeIfAbsent(name, key -> new TransactionQueueSESSION());
	}

	public boolean exists(String name, TransactionEnvironment environment)
	{
		// False until the queue is first obtained; clearing a queue leaves it here.
		return queues.containsKey(name);
	}
}
