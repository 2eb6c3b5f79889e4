package com.welbenex.etp.transaction.api;

/**
 * The TemporaryStorageControl transaction service, as obtainServiceTemporaryStorageControl gives it to a program.
 */
public interface TemporaryStorageControl extends TransactionService
{
}
