package com.welbenex.etp.transaction.api;

/**
 * The DatabaseManagement transaction service, as obtainServiceDatabaseManagement gives it to a program.
 */
public interface DatabaseManagement extends TransactionService
{
}
