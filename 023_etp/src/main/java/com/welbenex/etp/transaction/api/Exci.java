package com.welbenex.etp.transaction.api;

/**
 * The Exci transaction service, as obtainServiceExci gives it to a program.
 */
public interface Exci extends TransactionService
{
}
