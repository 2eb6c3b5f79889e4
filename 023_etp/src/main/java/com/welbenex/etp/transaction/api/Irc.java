package com.welbenex.etp.transaction.api;

/**
 * The Irc transaction service, as obtainServiceIrc gives it to a program.
 */
public interface Irc extends TransactionService
{
}
