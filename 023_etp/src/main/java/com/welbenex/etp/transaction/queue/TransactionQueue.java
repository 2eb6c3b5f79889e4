package com.welbenex.etp.transaction.queue;

/**
 * A queue of the transaction environment (temporary storage or transient data), as a protocol's
 * factory gives it.
 */
public interface TransactionQueue
{
}
