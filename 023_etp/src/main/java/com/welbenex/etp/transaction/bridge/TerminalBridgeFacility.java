package com.welbenex.etp.transaction.bridge;

/**
 * A principal facility that is a terminal: its description, and the cursor and attention
 * identifier of the last input.
 */
public interface TerminalBridgeFacility extends BridgeFacility
{
	public TerminalInfo getTerminalInformation();

	public int getCursorPosition();

	public char getAID();

	/**
	 * Returns true or throws; implementations such as DefaultTerminalBridgeFacility never return
	 * false.
	 */
	public boolean purgeMessage();

	public boolean route(BridgeRouteCommand command);
}
