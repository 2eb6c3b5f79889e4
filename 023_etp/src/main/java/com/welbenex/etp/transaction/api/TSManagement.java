package com.welbenex.etp.transaction.api;

/**
 * The TSManagement transaction service, as obtainServiceTSManagement gives it to a program.
 */
public interface TSManagement extends TransactionService
{
}
