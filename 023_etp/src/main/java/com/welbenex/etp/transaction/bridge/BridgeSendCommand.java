package com.welbenex.etp.transaction.bridge;

/**
 * A command that sends to the facility.
 */
public abstract class BridgeSendCommand extends BridgeCommand
{

	/**
	 * Only subclasses of this class can go to BridgeFacility.send.
	 */
	protected BridgeSendCommand(int type) { super(type); }

}
