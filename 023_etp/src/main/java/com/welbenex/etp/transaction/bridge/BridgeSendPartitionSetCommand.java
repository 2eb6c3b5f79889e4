/*
 * Holds the partition set name for SEND PARTNSET under fixed type 5; the name is null until set.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * SEND PARTNSET.
 */
public class BridgeSendPartitionSetCommand extends BridgeSendCommand
{
	private String name;

	public BridgeSendPartitionSetCommand() { super(5); }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

}
