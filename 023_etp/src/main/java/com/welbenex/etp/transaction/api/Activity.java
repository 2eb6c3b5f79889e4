package com.welbenex.etp.transaction.api;

/**
 * The Activity transaction service, as obtainServiceActivity gives it to a program.
 */
public interface Activity extends TransactionService
{
}
