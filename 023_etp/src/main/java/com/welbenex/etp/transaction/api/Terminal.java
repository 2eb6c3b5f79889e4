package com.welbenex.etp.transaction.api;

/**
 * The Terminal transaction service, as obtainServiceTerminal gives it to a program.
 */
public interface Terminal extends TransactionService
{
}
