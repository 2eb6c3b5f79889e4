package com.welbenex.etp.transaction.api;

/**
 * The JournalModel transaction service, as obtainServiceJournalModel gives it to a program.
 */
public interface JournalModel extends TransactionService
{
}
