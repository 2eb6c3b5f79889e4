package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.security.SecurityInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The principal facility of a task: where its terminal commands go, what it knows of the task
 * (start code, retrieve data), and what the task leaves for the next one (RETURN TRANSID,
 * COMMAREA, XCTL).
 */
public interface BridgeFacility extends TransactionService
{
	public TaskInfo getCurrentTaskInformation();

	public SecurityInterface getUserSecurityInterface();

	public int getFCI();

	public String getFacilityId();

	/**
	 * The type numbers used by the shown subclasses are: 0 SEND, 1 SEND CONTROL, 2/3 MAP, 4 PAGE,
	 * 5 PARTNSET, 6-8 TEXT, 16 RECEIVE, 17/18 RECEIVE MAP, 19 PARTN, 32 CONVERSE, 48 ROUTE.
	 */
	public BridgeCommand createBridgeCommand(int commandId);

	public BridgeCommandResult send(BridgeSendCommand command);

	public BridgeCommandResult receive(BridgeReceiveCommand command);

	public String getNextTransactionId();

	/**
	 * isNextTransactionImmediate reports the flag given here together with the transaction id.
	 */
	public void setNextTransactionId(String nextTransactionId, boolean isImmediate);

	public boolean isNextTransactionImmediate();

	public CommArea getNextCommArea();

	public void setNextCommArea(CommArea nextCommArea);

	public CommChannel getNextCommChannel();

	public void setNextCommChannel(CommChannel nextCommChannel);

	public Program getXCTLProgram();

	public void setXCTLProgram(Program xctlProgram);

	public OutputStream getConsoleErrorStream() throws IOException;

	public OutputStream getConsoleOutputStream() throws IOException;

	public InputStream getConsoleInputStream() throws IOException;

	public void dump(Object object);

	/**
	 * This is the same as dump(Object), with a tag that marks the dump.
	 */
	public void dump(String dumpTag, Object object);
}
