package com.welbenex.etp.transaction.api;

/**
 * The AutoInstallModel transaction service, as obtainServiceAutoInstallModel gives it to a program.
 */
public interface AutoInstallModel extends TransactionService
{
}
