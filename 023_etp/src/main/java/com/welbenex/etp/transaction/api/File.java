package com.welbenex.etp.transaction.api;

/**
 * The File transaction service, as obtainServiceFile gives it to a program.
 */
public interface File extends TransactionService
{
}
