/*
 * Holds SEND PAGE's options under fixed type 4. Because it extends the SEND TEXT command, it also
 * carries the text and SEND CONTROL options. Autopage uses the codes given in the class comment.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * SEND PAGE (autopage 1 AUTOPAGE, 2 CURRENT, 3 ALL, 4 NOAUTOPAGE).
 */
public class BridgeSendPageCommand extends BridgeSendTextCommand
{
	/**
	 * Starts at 0, outside the listed codes 1 to 4, until setAutopage is called.
	 */
	private int autopage;
	private boolean retain;
	private boolean release;
	private String transId;
	private boolean operPurge;
	private boolean last;

	public BridgeSendPageCommand() { super(4); }

	public int getAutopage() { return autopage; }

	public void setAutopage(int autopage) { this.autopage = autopage; }

	public boolean isRetain() { return retain; }

	public void setRetain(boolean retain) { this.retain = retain; }

	public boolean isRelease() { return release; }

	public void setRelease(boolean release) { this.release = release; }

	public String getTransId() { return transId; }

	public void setTransId(String transId) { this.transId = transId; }

	public boolean isOperPurge() { return operPurge; }

	public void setOperPurge(boolean operPurge) { this.operPurge = operPurge; }

	public boolean isLast() { return last; }

	public void setLast(boolean last) { this.last = last; }

}
