package com.welbenex.etp.transaction.api;

/**
 * The Security transaction service, as obtainServiceSecurity gives it to a program.
 */
public interface Security extends TransactionService
{
}
