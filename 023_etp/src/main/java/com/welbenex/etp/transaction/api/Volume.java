package com.welbenex.etp.transaction.api;

/**
 * The Volume transaction service, as obtainServiceVolume gives it to a program.
 */
public interface Volume extends TransactionService
{
}
