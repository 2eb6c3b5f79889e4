package com.welbenex.etp.transaction.api;

/**
 * The SystemManagement transaction service, as obtainServiceSystemManagement gives it to a program.
 */
public interface SystemManagement extends TransactionService
{
}
