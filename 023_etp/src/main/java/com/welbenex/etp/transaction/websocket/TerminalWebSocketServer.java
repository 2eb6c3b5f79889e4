package com.welbenex.etp.transaction.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells terminals that a transaction was started for them.  The front end registers itself
 * (setInstance) and polls notices (takeNotice); without one getInstance is null and the started
 * transaction only waits in RetrieveDataHolder.
 */
public class TerminalWebSocketServer
{
	/**
	 * Volatile, so a server registered by one thread is seen by the threads that start
	 * transactions.
	 */
	private static volatile TerminalWebSocketServer instance;

	private final Map<String, String> notices = new ConcurrentHashMap<>();

	public static TerminalWebSocketServer getInstance()
	{
		return instance;
	}

	public static void setInstance(TerminalWebSocketServer server)
	{
		instance = server;
	}

	public void sendToTerminal(String terminalId, String transactionId)
	{
		// Only the latest transaction id per terminal is kept until takeNotice.
		notices.put(terminalId.trim(), transactionId);
	}

	/** The transaction id last sent to the terminal, removed; null when none. */
	public String takeNotice(String terminalId)
	{
		return notices.remove(terminalId.trim());
	}
}
