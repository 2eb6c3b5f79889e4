package com.welbenex.etp.transaction.journal;

import java.io.PrintStream;

/**
 * The journal protocol "sysout:" (also "stdout:"): the records of Syserr on the standard output
 * stream.
 */
public class Sysout extends Syserr
{
	@Override
	protected PrintStream stream()
	{
		// Only the stream differs; record layout and locking come from Syserr.
		return System.out;
	}
}
