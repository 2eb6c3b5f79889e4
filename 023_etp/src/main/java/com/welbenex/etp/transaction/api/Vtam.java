package com.welbenex.etp.transaction.api;

/**
 * The Vtam transaction service, as obtainServiceVtam gives it to a program.
 */
public interface Vtam extends TransactionService
{
}
