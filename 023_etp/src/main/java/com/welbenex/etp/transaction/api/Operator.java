package com.welbenex.etp.transaction.api;

/**
 * The Operator transaction service, as obtainServiceOperator gives it to a program.
 */
public interface Operator extends TransactionService
{
}
