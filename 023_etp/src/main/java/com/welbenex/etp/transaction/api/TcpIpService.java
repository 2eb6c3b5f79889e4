package com.welbenex.etp.transaction.api;

/**
 * The TcpIpService transaction service, as obtainServiceTcpIpService gives it to a program.
 */
public interface TcpIpService extends TransactionService
{
}
