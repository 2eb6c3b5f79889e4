package com.welbenex.etp.transaction.api;

/**
 * The Uow transaction service, as obtainServiceUow gives it to a program.
 */
public interface Uow extends TransactionService
{
}
