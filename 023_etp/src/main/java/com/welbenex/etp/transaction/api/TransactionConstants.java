package com.welbenex.etp.transaction.api;

/**
 * Constants shared by the transaction environment and its callers.
 */
public interface TransactionConstants
{
}
