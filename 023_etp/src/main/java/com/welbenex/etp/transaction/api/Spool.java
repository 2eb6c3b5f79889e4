package com.welbenex.etp.transaction.api;

/**
 * The Spool transaction service, as obtainServiceSpool gives it to a program.
 */
public interface Spool extends TransactionService
{
}
