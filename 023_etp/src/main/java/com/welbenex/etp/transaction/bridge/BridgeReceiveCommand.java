package com.welbenex.etp.transaction.bridge;

/**
 * A command that receives from the facility.
 */
public abstract class BridgeReceiveCommand extends BridgeCommand
{

	/**
	 * Only subclasses of this class can go to BridgeFacility.receive.
	 */
	protected BridgeReceiveCommand(int type) { super(type); }

}
