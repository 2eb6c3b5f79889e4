package com.welbenex.etp.transaction.api;

/**
 * The DsName transaction service, as obtainServiceDsName gives it to a program.
 */
public interface DsName extends TransactionService
{
}
