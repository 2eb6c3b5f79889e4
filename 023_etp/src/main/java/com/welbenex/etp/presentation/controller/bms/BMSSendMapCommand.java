package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.transaction.bridge.BridgeSendMapCommand;

/**
 * SEND MAP as the BMS controller runs it: the bridge command a terminal facility hands on.
 */
public class BMSSendMapCommand extends BridgeSendMapCommand implements BMSSendCommand
{
	public BMSSendMapCommand()
	{
		super();
	}

	public BMSSendMapCommand(boolean mappingDev)
	{
		super(mappingDev);
	}
}
