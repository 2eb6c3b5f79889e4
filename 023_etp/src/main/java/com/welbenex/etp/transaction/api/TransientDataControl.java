package com.welbenex.etp.transaction.api;

/**
 * The TransientDataControl transaction service, as obtainServiceTransientDataControl gives it to a program.
 */
public interface TransientDataControl extends TransactionService
{
}
