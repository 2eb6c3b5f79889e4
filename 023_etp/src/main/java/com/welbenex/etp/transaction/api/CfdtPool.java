package com.welbenex.etp.transaction.api;

/**
 * The CfdtPool transaction service, as obtainServiceCfdtPool gives it to a program.
 */
public interface CfdtPool extends TransactionService
{
}
