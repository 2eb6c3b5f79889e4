package com.welbenex.etp.transaction.api;

/**
 * The Journal transaction service, as obtainServiceJournal gives it to a program.
 */
public interface Journal extends TransactionService
{
}
