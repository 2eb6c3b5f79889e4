package com.welbenex.etp.transaction.api;

/**
 * The DocTemplate transaction service, as obtainServiceDocTemplate gives it to a program.
 */
public interface DocTemplate extends TransactionService
{
}
