package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.transaction.bridge.BridgeSendControlCommand;

/**
 * SEND CONTROL as the BMS controller runs it: the bridge command a terminal facility hands on.
 */
public class BMSSendControlCommand extends BridgeSendControlCommand implements BMSSendCommand
{
	public BMSSendControlCommand()
	{
		super();
	}
}
