package com.welbenex.etp.transaction.api;

/**
 * The BtsEvent transaction service, as obtainServiceBtsEvent gives it to a program.
 */
public interface BtsEvent extends TransactionService
{
}
