/*
 * Holds the options of a RECEIVE MAP for a facility's receive call. The constructor flag picks the
 * command type: 17 without MAPPINGDEV and 18 with it. Every option is a plain field, set after
 * construction, and the class checks none of them.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * RECEIVE MAP (type 17, or 18 with MAPPINGDEV).
 */
public class BridgeReceiveMapCommand extends BridgeReceiveCommand
{
	private String name;
	private String mapSet;
	private String mappingDev;
	private byte[] from;
	/**
	 * Zero until set; nothing compares it with the length of the from array.
	 */
	private int length;
	private boolean terminal;
	private boolean ASIS;
	private String inPartition;

	/**
	 * The no-argument form takes the non-MAPPINGDEV path, so new BridgeReceiveMapCommand() has
	 * type 17.
	 */
	public BridgeReceiveMapCommand() { this(false); }

	public BridgeReceiveMapCommand(boolean mappingDev) { super(mappingDev ? 18 : 17); }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getMapSet() { return mapSet; }

	public void setMapSet(String mapSet) { this.mapSet = mapSet; }

	public String getMappingDev() { return mappingDev; }

	public void setMappingDev(String mappingDev) { this.mappingDev = mappingDev; }

	public byte[] getFrom() { return from; }

	public void setFrom(byte[] from) { this.from = from; }

	public int getLength() { return length; }

	public void setLength(int length) { this.length = length; }

	public boolean isTerminal() { return terminal; }

	public void setTerminal(boolean terminal) { this.terminal = terminal; }

	public boolean isASIS() { return ASIS; }

	public void setASIS(boolean ASIS) { this.ASIS = ASIS; }

	public String getInPartition() { return inPartition; }

	public void setInPartition(String inPartition) { this.inPartition = inPartition; }

}
