package com.welbenex.etp.transaction.api;

/**
 * The Connection transaction service, as obtainServiceConnection gives it to a program.
 */
public interface Connection extends TransactionService
{
}
