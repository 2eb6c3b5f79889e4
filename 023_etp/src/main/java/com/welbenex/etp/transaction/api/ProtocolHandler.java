package com.welbenex.etp.transaction.api;

/**
 * A service reached through a protocol specification "protocol:reference" (a journal's
 * destination, for one): setReference receives the part after the colon.
 */
public interface ProtocolHandler extends TransactionService
{
	/**
	 * For "abc:def" the reference passed is "def".
	 */
	public void setReference(String reference);
}
