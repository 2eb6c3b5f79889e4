/*
 * Represents terminal-control RECEIVE as a bridge command of type 16 with no options.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * RECEIVE (terminal control).
 */
public class BridgeReceiveTerminalControlCommand extends BridgeReceiveCommand
{

	public BridgeReceiveTerminalControlCommand() { super(16); }

}
