package com.welbenex.etp.transaction.bridge;

import java.util.Calendar;

/**
 * What a task knows of itself: number, start time, how it was started, and the data left for
 * RETRIEVE.
 */
public interface TaskInfo
{
	/**
	 * The implementations decide whether this is the creation time or a time set later.
	 */
	public Calendar getTaskStartTime();

	public int getTaskNumber();

	public boolean isTerminalInitiatedTask();

	public boolean isConversationInitiatedTask();

	public String getApplId();

	public String getUserId();

	public String getSystemId();

	public String getStartCode();

	public String getQueueName();

	public byte[] getTermCode();

	public String getBridgeMonitorTransactionId();

	/** The next RETRIEVE data, null when there is none left. */
	public TaskRetrieveData retrieve(boolean wait);
}
