package com.welbenex.etp.transaction.api;

/**
 * The DateTime transaction service, as obtainServiceDateTime gives it to a program.
 */
public interface DateTime extends TransactionService
{
}
