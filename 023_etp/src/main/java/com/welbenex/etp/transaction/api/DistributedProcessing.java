package com.welbenex.etp.transaction.api;

/**
 * The DistributedProcessing transaction service, as obtainServiceDistributedProcessing gives it to a program.
 */
public interface DistributedProcessing extends TransactionService
{
}
