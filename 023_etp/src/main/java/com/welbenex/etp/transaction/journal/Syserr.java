package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.services.DefaultTransactionService;

import java.io.PrintStream;

/**
 * The journal protocol "syserr:" (also "stderr:"), the trace's destination when no other is set:
 * each record is one line on the standard error stream,
 * "&lt;transaction id&gt; &lt;task number&gt; &lt;type&gt; &lt;text&gt;: &lt;name&gt;".
 */
public class Syserr extends DefaultTransactionService implements JournalProtocol
{
	/** The journal's name, such as "trace", or what follows the protocol's colon. */
	protected String reference;

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	protected PrintStream stream()
	{
		return System.err;
	}

	/** The record as it is written, without a line end. */
	protected String record(TransactionEnvironment environment, String type, String name, String text)
	{
		// The task number is zero-padded to seven digits, e.g. 42 gives "0000042"; a null name or
		// text shows as "null".
		return environment.getTransactionId() + " " + String.format("%07d", environment.getTransactionNumber())
				+ " " + type + " " + text + ": " + name;
	}

	public void writeJournal(TransactionEnvironment environment, String type, String name, String text,
			boolean immediate, boolean newLine)
	{
		PrintStream out = stream();
		// Locking the stream keeps a record, its line end and the flush of concurrent tasks from
		// interleaving.
		synchronized (out) {
			out.print(record(environment, type, name, text));
			if (newLine) out.println();
			if (immediate) out.flush();
		}
	}

	public void writeJournal(TransactionEnvironment environment, String type, byte[] name, byte[] text,
			boolean immediate, boolean newLine)
	{
		// Bytes are decoded with the platform's default charset; null stays null.
		writeJournal(environment, type, name == null ? null : new String(name), text == null ? null : new String(text),
				immediate, newLine);
	}
}
