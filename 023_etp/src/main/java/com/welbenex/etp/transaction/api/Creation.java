package com.welbenex.etp.transaction.api;

/**
 * The Creation transaction service, as obtainServiceCreation gives it to a program.
 */
public interface Creation extends TransactionService
{
}
