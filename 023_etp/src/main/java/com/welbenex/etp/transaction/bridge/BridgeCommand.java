package com.welbenex.etp.transaction.bridge;

/**
 * A command a service hands to the principal facility; its type is the number of createBridgeCommand.
 */
public abstract class BridgeCommand
{

	private final int type;

	/**
	 * The type is fixed here and final, so a command never changes kind after it is built.
	 */
	protected BridgeCommand(int type)
	{
		this.type = type;
	}

	public int getType() { return type; }

}
