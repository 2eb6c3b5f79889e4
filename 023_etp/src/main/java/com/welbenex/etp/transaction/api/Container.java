package com.welbenex.etp.transaction.api;

/**
 * The Container transaction service, as obtainServiceContainer gives it to a program.
 */
public interface Container extends TransactionService
{
}
