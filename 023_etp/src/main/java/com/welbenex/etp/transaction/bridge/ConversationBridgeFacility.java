package com.welbenex.etp.transaction.bridge;

/**
 * A principal facility that is a conversation with another system.
 */
public interface ConversationBridgeFacility extends BridgeFacility
{
	/**
	 * The system id of the principal facility, for a task started by a conversation.
	 */
	public String getPrinSysId();
}
