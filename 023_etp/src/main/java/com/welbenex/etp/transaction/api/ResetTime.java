package com.welbenex.etp.transaction.api;

/**
 * The ResetTime transaction service, as obtainServiceResetTime gives it to a program.
 */
public interface ResetTime extends TransactionService
{
}
