package com.welbenex.etp.transaction.api;

/**
 * The TcpIp transaction service, as obtainServiceTcpIp gives it to a program.
 */
public interface TcpIp extends TransactionService
{
}
