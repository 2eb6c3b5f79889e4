/*
 * Holds RECEIVE PARTN's options, the partition set name and the ASIS flag, under fixed type 19;
 * they stay null and false until set.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * RECEIVE PARTN.
 */
public class BridgeReceivePartitionCommand extends BridgeReceiveCommand
{
	private String name;
	private boolean ASIS;

	public BridgeReceivePartitionCommand() { super(19); }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public boolean isASIS() { return ASIS; }

	public void setASIS(boolean ASIS) { this.ASIS = ASIS; }

}
