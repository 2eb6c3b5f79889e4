/*
 * Represents CONVERSE as a bridge command of type 32 with no options.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * CONVERSE.
 */
public class BridgeConversationCommand extends BridgeCommand
{

	public BridgeConversationCommand() { super(32); }

}
