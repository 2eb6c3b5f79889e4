package com.welbenex.etp.transaction.api;

/**
 * The MessageQueue transaction service, as obtainServiceMessageQueue gives it to a program.
 */
public interface MessageQueue extends TransactionService
{
}
