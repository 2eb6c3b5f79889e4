package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.transaction.bridge.BridgeReceivePartitionCommand;

/**
 * RECEIVE PARTN as the BMS controller runs it: the bridge command a terminal facility hands on.
 */
public class BMSReceivePartitionCommand extends BridgeReceivePartitionCommand implements BMSReceiveCommand
{
	public BMSReceivePartitionCommand()
	{
		super();
	}
}
