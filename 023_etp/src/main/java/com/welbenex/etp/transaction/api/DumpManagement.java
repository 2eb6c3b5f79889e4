package com.welbenex.etp.transaction.api;

/**
 * The DumpManagement transaction service, as obtainServiceDumpManagement gives it to a program.
 */
public interface DumpManagement extends TransactionService
{
}
