package com.welbenex.etp.transaction.api;

/**
 * The Ejb transaction service, as obtainServiceEjb gives it to a program.
 */
public interface Ejb extends TransactionService
{
}
