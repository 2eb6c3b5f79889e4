package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.transaction.bridge.BridgeReceiveMapCommand;

/**
 * RECEIVE MAP as the BMS controller runs it: the bridge command a terminal facility hands on.
 */
public class BMSReceiveMapCommand extends BridgeReceiveMapCommand implements BMSReceiveCommand
{
	public BMSReceiveMapCommand()
	{
		super();
	}

	/**
	 * mappingDev is passed unchanged to the bridge command.
	 */
	public BMSReceiveMapCommand(boolean mappingDev)
	{
		super(mappingDev);
	}
}
