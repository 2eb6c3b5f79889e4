package com.welbenex.etp.transaction.api;

/**
 * The Fepi transaction service, as obtainServiceFepi gives it to a program.
 */
public interface Fepi extends TransactionService
{
}
