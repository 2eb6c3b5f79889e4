package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.transaction.bridge.BridgeSendPartitionSetCommand;

/**
 * SEND PARTNSET as the BMS controller runs it: the bridge command a terminal facility hands on.
 */
public class BMSSendPartitionSetCommand extends BridgeSendPartitionSetCommand implements BMSSendCommand
{
	public BMSSendPartitionSetCommand()
	{
		super();
	}
}
