/*
 * Holds the SEND CONTROL options that SEND MAP, TEXT and PAGE inherit. The public constructor
 * gives type 1, and subclasses pass their own type through the protected one. Cursor and erase use
 * the codes in the class comment, and no setter checks a value against them.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * SEND CONTROL, and the options SEND MAP, TEXT and PAGE share with it (cursor -1: none, -2: symbolic; erase 1 ERASE, 2 ALTERNATE, 3 DEFAULT, 4 ERASEAUP).
 */
public class BridgeSendControlCommand extends BridgeSendCommand
{
	/**
	 * Starts at -1, the no-cursor code, so a command that never calls setCursor asks for no
	 * cursor.
	 */
	private int cursor = -1;
	private int controlCode;
	/**
	 * Starts at 0, which is none of the codes 1 to 4 listed for erase.
	 */
	private int erase;
	/**
	 * Null until set; the array is kept by reference as passed.
	 */
	private byte[] MSR;
	private String logicalDeviceCode;
	private String outPartition;
	private String partitionToActivate;
	private boolean accumulate;
	private int mode;
	private String reqId;
	private boolean formfeed;

	public BridgeSendControlCommand() { this(1); }

	/**
	 * Lets subclasses reuse these fields under their own command type, for example 2 or 3 for SEND
	 * MAP.
	 */
	protected BridgeSendControlCommand(int type) { super(type); }

	public int getCursor() { return cursor; }

	public void setCursor(int cursor) { this.cursor = cursor; }

	public int getControlCode() { return controlCode; }

	public void setControlCode(int controlCode) { this.controlCode = controlCode; }

	public int getErase() { return erase; }

	public void setErase(int erase) { this.erase = erase; }

	public byte[] getMSR() { return MSR; }

	public void setMSR(byte[] MSR) { this.MSR = MSR; }

	public String getLogicalDeviceCode() { return logicalDeviceCode; }

	public void setLogicalDeviceCode(String logicalDeviceCode) { this.logicalDeviceCode = logicalDeviceCode; }

	public String getOutPartition() { return outPartition; }

	public void setOutPartition(String outPartition) { this.outPartition = outPartition; }

	public String getPartitionToActivate() { return partitionToActivate; }

	public void setPartitionToActivate(String partitionToActivate) { this.partitionToActivate = partitionToActivate; }

	public boolean isAccumulate() { return accumulate; }

	public void setAccumulate(boolean accumulate) { this.accumulate = accumulate; }

	public int getMode() { return mode; }

	public void setMode(int mode) { this.mode = mode; }

	public String getReqId() { return reqId; }

	public void setReqId(String reqId) { this.reqId = reqId; }

	public boolean isFormfeed() { return formfeed; }

	public void setFormfeed(boolean formfeed) { this.formfeed = formfeed; }

}
