package com.welbenex.etp.transaction.api;

/**
 * The Partner transaction service, as obtainServicePartner gives it to a program.
 */
public interface Partner extends TransactionService
{
}
