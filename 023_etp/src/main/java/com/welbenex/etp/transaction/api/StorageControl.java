package com.welbenex.etp.transaction.api;

/**
 * The StorageControl transaction service, as obtainServiceStorageControl gives it to a program.
 */
public interface StorageControl extends TransactionService
{
}
