package com.welbenex.etp.transaction.api;

/**
 * The Dli transaction service, as obtainServiceDli gives it to a program.
 */
public interface Dli extends TransactionService
{
}
