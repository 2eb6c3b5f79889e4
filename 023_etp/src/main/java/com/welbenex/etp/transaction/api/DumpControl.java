package com.welbenex.etp.transaction.api;

/**
 * The DumpControl transaction service, as obtainServiceDumpControl gives it to a program.
 */
public interface DumpControl extends TransactionService
{
}
