package com.welbenex.etp.transaction.api;

/**
 * The Profile transaction service, as obtainServiceProfile gives it to a program.
 */
public interface Profile extends TransactionService
{
}
