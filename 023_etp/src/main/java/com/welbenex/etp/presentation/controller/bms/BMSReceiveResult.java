package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.transaction.bridge.BridgeCommandResult;

/**
 * The symbolic map a RECEIVE MAP filled, with the attention identifier and cursor position.
 */
public class BMSReceiveResult extends BridgeCommandResult
{
	public BMSReceiveResult(byte[] data, char aid, int cursorPosition)
	{
		// data is the symbolic map that ActivePartition.receive built, prefix included.
		super(data, aid, cursorPosition);
	}
}
