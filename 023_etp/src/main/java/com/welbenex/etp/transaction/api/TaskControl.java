package com.welbenex.etp.transaction.api;

/**
 * The TaskControl transaction service, as obtainServiceTaskControl gives it to a program.
 */
public interface TaskControl extends TransactionService
{
}
