package com.welbenex.etp.transaction.api;

/**
 * The Gds transaction service, as obtainServiceGds gives it to a program.
 */
public interface Gds extends TransactionService
{
}
