package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.transaction.bridge.BridgeSendPageCommand;

/**
 * SEND PAGE as the BMS controller runs it: the bridge command a terminal facility hands on.
 */
public class BMSSendPageCommand extends BridgeSendPageCommand implements BMSSendCommand
{
	public BMSSendPageCommand()
	{
		super();
	}
}
