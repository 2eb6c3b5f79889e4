package com.welbenex.etp.transaction.api;

/**
 * The TraceManagement transaction service, as obtainServiceTraceManagement gives it to a program.
 */
public interface TraceManagement extends TransactionService
{
}
