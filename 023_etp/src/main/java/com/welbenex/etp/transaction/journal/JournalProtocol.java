package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.ProtocolHandler;
import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * A journal destination: trace and journal records go to it as (type, name, text).
 */
public interface JournalProtocol extends ProtocolHandler
{
	/**
	 * Writes one record; immediate asks for it at once, newLine for a line end after it.
	 */
	public void writeJournal(TransactionEnvironment environment, String type, String name, String text,
			boolean immediate, boolean newLine);

	/**
	 * The same record with name and text as bytes.
	 */
	public void writeJournal(TransactionEnvironment environment, String type, byte[] name, byte[] text,
			boolean immediate, boolean newLine);
}
