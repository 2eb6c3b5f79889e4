package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.transaction.bridge.BridgeSendTextCommand;

/**
 * SEND TEXT as the BMS controller runs it: the bridge command a terminal facility hands on.
 */
public class BMSSendTextCommand extends BridgeSendTextCommand implements BMSSendCommand
{
	public BMSSendTextCommand()
	{
		super();
	}

	/**
	 * mapped and noedit are passed unchanged to the bridge command.
	 */
	public BMSSendTextCommand(boolean mapped, boolean noedit)
	{
		super(mapped, noedit);
	}
}
