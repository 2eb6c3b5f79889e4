package com.welbenex.etp.transaction.bridge;

/**
 * What a send or receive gives back: the data received, the attention identifier and the cursor position.
 */
public class BridgeCommandResult
{
	private byte[] data;
	private char AID;
	private int cursorPosition;

	public BridgeCommandResult() {}

	public BridgeCommandResult(byte[] data, char aid, int cursorPosition)
	{
		this.data = data;
		this.AID = aid;
		this.cursorPosition = cursorPosition;
	}

	public byte[] getData() { return data; }

	public void setData(byte[] data) { this.data = data; }

	public char getAID() { return AID; }

	public void setAID(char AID) { this.AID = AID; }

	public int getCursorPosition() { return cursorPosition; }

	public void setCursorPosition(int cursorPosition) { this.cursorPosition = cursorPosition; }

}
