/*
 * Keeps a task's start facts in settable fields, along with a queue of START data for RETRIEVE.
 * Each instance takes a task number from a JVM-local counter when it is constructed.
 * initializeTaskNumberUsingJNDI may then replace that number with the next value of a counter
 * looked up or bound in a naming context. The instance lock guards the queue, and adding data
 * wakes a reader blocked in retrieve.
 */
package com.welbenex.etp.transaction.bridge;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The task information a bridge facility keeps; the task number comes from a counter shared
 * through JNDI where one is bound, else from this JVM's own counter.
 */
public class DefaultTaskInfo implements TaskInfo
{
	/**
	 * Each construction increments it once, even when JNDI later supplies the task number.
	 */
	private static final AtomicInteger LOCAL_COUNTER = new AtomicInteger();

	/**
	 * Set to the object's creation time, in the default time zone and locale.
	 */
	private Calendar taskStartTime = new GregorianCalendar();
	private int taskNumber = LOCAL_COUNTER.incrementAndGet();
	private boolean terminalInitiatedTask;
	private boolean conversationInitiatedTask;
	private String applId;
	private String systemId;
	private String terminalId;
	private String userId;
	private String transactionId;
	private String queueName;
	private String startCode;
	private byte[] termCode;
	private final ArrayDeque<TaskRetrieveData> retrieveData = new ArrayDeque<>();

	public Calendar getTaskStartTime() { return taskStartTime; }

	public void setTaskStartTime(Calendar taskStartTime) { this.taskStartTime = taskStartTime; }

	public int getTaskNumber() { return taskNumber; }

	/** Takes the next number of the counter bound under name (binding one when there is none). */
	public void initializeTaskNumberUsingJNDI(Context context, String name)
	{
		if (context == null) return;
		// If bind fails, the outer catch leaves the local number in place.
		try {
			AtomicInteger counter;
			// Lookup and bind share the class lock, so two tasks here cannot both bind a counter.
			// A new counter starts at the local counter's value: with the local counter at 5, the
			// new counter starts at 5 and this task gets 6.
			synchronized (DefaultTaskInfo.class) {
				try {
					counter = (AtomicInteger) context.lookup(name);
				} catch (NamingException e) {
					counter = new AtomicInteger(LOCAL_COUNTER.get());
					context.bind(name, counter);
				}
			}
			taskNumber = counter.incrementAndGet();
		} catch (NamingException e) {
			// no shared counter: the local number stays
		}
	}

	public boolean isTerminalInitiatedTask() { return terminalInitiatedTask; }

	public void setTerminalInitiatedTask(boolean terminalInitiatedTask) { this.terminalInitiatedTask = terminalInitiatedTask; }

	public boolean isConversationInitiatedTask() { return conversationInitiatedTask; }

	public void setConversationInitiatedTask(boolean conversationInitiatedTask) { this.conversationInitiatedTask = conversationInitiatedTask; }

	public String getApplId() { return applId; }

	public void setApplId(String applId) { this.applId = applId; }

	public String getSystemId() { return systemId; }

	public void setSystemId(String systemId) { this.systemId = systemId; }

	public String getTerminalId() { return terminalId; }

	public void setTerminalId(String terminalId) { this.terminalId = terminalId; }

	public String getUserId() { return userId; }

	public void setUserId(String userId) { this.userId = userId; }

	public String getTransactionId() { return transactionId; }

	public void setTransactionId(String transactionId) { this.transactionId = transactionId; }

	public String getQueueName() { return queueName; }

	public void setQueueName(String queueName) { this.queueName = queueName; }

	public String getStartCode() { return startCode; }

	public void setStartCode(String startCode) { this.startCode = startCode; }

	public byte[] getTermCode() { return termCode; }

	public void setTermCode(byte[] termCode) { this.termCode = termCode; }

	/**
	 * Always null here.
	 */
	public String getBridgeMonitorTransactionId() { return null; }

	public void addTaskRetrieveData(TaskRetrieveData[] data)
	{
		// A null array adds nothing, and null elements are skipped. Each element is added and
		// signalled separately.
		if (data == null) return;
		for (TaskRetrieveData d : data)
			addTaskRetrieveData(d);
	}

	public synchronized void addTaskRetrieveData(TaskRetrieveData data)
	{
		if (data != null) {
			retrieveData.add(data);
			notifyAll();
		}
	}

	/** With wait, blocks until data is added; without, null when none is left (ENDDATA). */
	public synchronized TaskRetrieveData retrieve(boolean wait)
	{
		// Loops, so a wakeup that finds the queue empty waits again.
		while (wait && retrieveData.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns null, the same result as having no data.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		// Returns the oldest entry first, because add appends and poll takes from the head;
		// returns null when the queue is empty.
		return retrieveData.poll();
	}
}
