package com.welbenex.etp.transaction.api;

/**
 * The ModeName transaction service, as obtainServiceModeName gives it to a program.
 */
public interface ModeName extends TransactionService
{
}
