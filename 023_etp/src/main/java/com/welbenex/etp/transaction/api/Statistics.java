package com.welbenex.etp.transaction.api;

/**
 * The Statistics transaction service, as obtainServiceStatistics gives it to a program.
 */
public interface Statistics extends TransactionService
{
}
