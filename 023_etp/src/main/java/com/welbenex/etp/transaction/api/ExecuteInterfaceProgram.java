package com.welbenex.etp.transaction.api;

/**
 * The ExecuteInterfaceProgram transaction service, as obtainServiceExecuteInterfaceProgram gives it to a program.
 */
public interface ExecuteInterfaceProgram extends TransactionService
{
}
