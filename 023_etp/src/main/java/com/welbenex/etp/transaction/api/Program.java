package com.welbenex.etp.transaction.api;

/**
 * The Program transaction service, as obtainServiceProgram gives it to a program.
 */
public interface Program extends TransactionService
{
}
