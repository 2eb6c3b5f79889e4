package com.welbenex.etp.transaction.api;

/**
 * The AcquireTerminal transaction service, as obtainServiceAcquireTerminal gives it to a program.
 */
public interface AcquireTerminal extends TransactionService
{
}
