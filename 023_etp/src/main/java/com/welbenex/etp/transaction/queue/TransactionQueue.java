package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionService;

/**
 * A queue of the transaction environment (temporary storage or transient data), as a protocol's
 * factory gives it.
 */
public interface TransactionQueue extends TransactionService
{
}
