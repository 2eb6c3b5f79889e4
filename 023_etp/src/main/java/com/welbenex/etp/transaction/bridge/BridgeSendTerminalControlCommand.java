/*
 * Represents terminal-control SEND as a bridge command of type 0, with no options.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * SEND (terminal control).
 */
public class BridgeSendTerminalControlCommand extends BridgeSendCommand
{

	public BridgeSendTerminalControlCommand() { super(0); }

}
