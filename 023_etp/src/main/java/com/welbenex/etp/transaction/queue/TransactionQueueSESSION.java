package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.services.DefaultTransactionService;

import java.util.ArrayList;
import java.util.List;

/**
 * A queue of the default protocol, SESSION: its records in memory, shared by every task of the
 * region (this JVM) that names it.
 */
public class TransactionQueueSESSION extends DefaultTransactionService implements TransactionQueue
{
	/**
	 * Records are kept as the references written; read hands out copies.
	 */
	private final List<byte[]> items = new ArrayList<byte[]>();

	/** The number of the last item read. */
	private int lastRead;

	public synchronized int write(byte[] record)
	{
		items.add(record);
		// The item number is the new size, e.g. the third write gives 3.
		return items.size();
	}

	public synchronized boolean rewrite(int item, byte[] record)
	{
		if (item < 1 || item > items.size()) return false;
		items.set(item - 1, record);
		return true;
	}

	public synchronized byte[] read(int item)
	{
		if (item < 1 || item > items.size()) return null;
		lastRead = item;
		// A copy, so the caller can't change the stored record.
		return items.get(item - 1).clone();
	}

	public synchronized byte[] next()
	{
		// lastRead starts at 0, so the first next() reads item 1; past the end gives null.
		return read(lastRead + 1);
	}

	public synchronized byte[] remove()
	{
		// Later items each move down one number.
		return items.isEmpty() ? null : items.remove(0);
	}

	public synchronized int size()
	{
		return items.size();
	}

	public synchronized void clear()
	{
		items.clear();
		lastRead = 0;
	}
}
