package com.welbenex.etp.transaction.api;

/**
 * The JournalManagement transaction service, as obtainServiceJournalManagement gives it to a program.
 */
public interface JournalManagement extends TransactionService
{
}
