package com.welbenex.etp.transaction.api;

/**
 * The WriteMessage transaction service, as obtainServiceWriteMessage gives it to a program.
 */
public interface WriteMessage extends TransactionService
{
}
