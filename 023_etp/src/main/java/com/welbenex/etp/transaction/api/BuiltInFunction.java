package com.welbenex.etp.transaction.api;

/**
 * The BuiltInFunction transaction service, as obtainServiceBuiltInFunction gives it to a program.
 */
public interface BuiltInFunction extends TransactionService
{
}
