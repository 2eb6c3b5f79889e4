package com.welbenex.etp.transaction.api;

/**
 * The Bts transaction service, as obtainServiceBts gives it to a program.
 */
public interface Bts extends TransactionService
{
}
