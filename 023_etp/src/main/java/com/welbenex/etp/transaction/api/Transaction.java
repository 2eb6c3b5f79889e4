package com.welbenex.etp.transaction.api;

/**
 * The Transaction transaction service, as obtainServiceTransaction gives it to a program.
 */
public interface Transaction extends TransactionService
{
}
