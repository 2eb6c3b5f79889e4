package com.welbenex.etp.transaction.api;

/**
 * The Exit transaction service, as obtainServiceExit gives it to a program.
 */
public interface Exit extends TransactionService
{
}
