package com.welbenex.etp.transaction.api;

/**
 * The TDQueueManagement transaction service, as obtainServiceTDQueueManagement gives it to a program.
 */
public interface TDQueueManagement extends TransactionService
{
}
