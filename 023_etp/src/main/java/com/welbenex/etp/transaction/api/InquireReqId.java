package com.welbenex.etp.transaction.api;

/**
 * The InquireReqId transaction service, as obtainServiceInquireReqId gives it to a program.
 */
public interface InquireReqId extends TransactionService
{
}
