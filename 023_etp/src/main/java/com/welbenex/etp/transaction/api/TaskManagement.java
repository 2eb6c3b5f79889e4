package com.welbenex.etp.transaction.api;

/**
 * The TaskManagement transaction service, as obtainServiceTaskManagement gives it to a program.
 */
public interface TaskManagement extends TransactionService
{
}
