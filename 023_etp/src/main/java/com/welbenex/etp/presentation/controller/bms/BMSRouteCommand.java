package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.transaction.bridge.BridgeRouteCommand;

/**
 * ROUTE as the BMS controller runs it: the bridge command a terminal facility hands on.
 */
public class BMSRouteCommand extends BridgeRouteCommand implements BMSCommand
{
	public BMSRouteCommand()
	{
		super();
	}
}
