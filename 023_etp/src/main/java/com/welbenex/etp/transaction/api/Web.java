package com.welbenex.etp.transaction.api;

/**
 * The Web transaction service, as obtainServiceWeb gives it to a program.
 */
public interface Web extends TransactionService
{
}
