package com.welbenex.etp.transaction.api;

/**
 * The ProgramControl transaction service, as obtainServiceProgramControl gives it to a program.
 */
public interface ProgramControl extends TransactionService
{
}
