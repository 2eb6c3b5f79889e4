package com.welbenex.etp.transaction.api;

/**
 * The Recovery transaction service, as obtainServiceRecovery gives it to a program.
 */
public interface Recovery extends TransactionService
{
}
