package com.welbenex.etp.transaction.api;

/**
 * The Counter transaction service, as obtainServiceCounter gives it to a program.
 */
public interface Counter extends TransactionService
{
}
