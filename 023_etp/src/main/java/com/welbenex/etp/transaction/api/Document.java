package com.welbenex.etp.transaction.api;

/**
 * The Document transaction service, as obtainServiceDocument gives it to a program.
 */
public interface Document extends TransactionService
{
}
