package com.welbenex.etp.transaction.api;

/**
 * The RequestModel transaction service, as obtainServiceRequestModel gives it to a program.
 */
public interface RequestModel extends TransactionService
{
}
