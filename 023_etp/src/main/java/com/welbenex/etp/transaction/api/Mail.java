package com.welbenex.etp.transaction.api;

/**
 * The Mail transaction service, as obtainServiceMail gives it to a program.
 */
public interface Mail extends TransactionService
{
}
