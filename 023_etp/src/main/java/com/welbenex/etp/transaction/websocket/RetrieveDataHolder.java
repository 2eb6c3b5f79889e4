package com.welbenex.etp.transaction.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transactions started for a terminal (START TERMID) wait here, with their retrieve data, until
 * the terminal's next request runs them.
 */
public class RetrieveDataHolder
{
	private static final Map<String, Map<?, ?>> PENDING = new ConcurrentHashMap<>();

	public static void putTransidForTerminal(String terminalId, Map<?, ?> transidAndData)
	{
		// Only one started transaction waits per terminal; a later one replaces it.
		PENDING.put(terminalId.trim(), transidAndData);
	}

	/** The started transaction waiting for the terminal (keys transactionId, retrieveData), or null. */
	public static Map<?, ?> takeTransidForTerminal(String terminalId)
	{
		// Ids are trimmed on put and take, so "T001 " and "T001" are the same terminal.
		return PENDING.remove(terminalId.trim());
	}
}
