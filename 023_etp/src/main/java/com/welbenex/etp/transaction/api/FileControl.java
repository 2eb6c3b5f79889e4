package com.welbenex.etp.transaction.api;

/**
 * The FileControl transaction service, as obtainServiceFileControl gives it to a program.
 */
public interface FileControl extends TransactionService
{
}
