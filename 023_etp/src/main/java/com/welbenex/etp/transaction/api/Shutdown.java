package com.welbenex.etp.transaction.api;

/**
 * The Shutdown transaction service, as obtainServiceShutdown gives it to a program.
 */
public interface Shutdown extends TransactionService
{
}
