/*
 * Adds the SEND MAP options on top of the inherited SEND CONTROL ones. The constructor flag
 * chooses type 3 with MAPPINGDEV and type 2 without it.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * SEND MAP (type 2, or 3 with MAPPINGDEV).
 */
public class BridgeSendMapCommand extends BridgeSendControlCommand
{
	private String name;
	private String mappingDev;
	private String mapSet;
	/**
	 * mapOnly and dataOnly are independent flags; nothing here stops both from being set.
	 */
	private boolean mapOnly;
	private boolean dataOnly;
	/**
	 * The map data is held as a byte array by reference; length is a separate field, not derived
	 * from the array or checked against it.
	 */
	private byte[] from;
	private int length;
	private boolean nlEom;
	private String fmhParm;
	private boolean noFlush;

	/**
	 * Same as BridgeSendMapCommand(false), so the command has type 2.
	 */
	public BridgeSendMapCommand() { this(false); }

	public BridgeSendMapCommand(boolean mappingDev) { super(mappingDev ? 3 : 2); }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getMappingDev() { return mappingDev; }

	public void setMappingDev(String mappingDev) { this.mappingDev = mappingDev; }

	public String getMapSet() { return mapSet; }

	public void setMapSet(String mapSet) { this.mapSet = mapSet; }

	public boolean isMapOnly() { return mapOnly; }

	public void setMapOnly(boolean mapOnly) { this.mapOnly = mapOnly; }

	public boolean isDataOnly() { return dataOnly; }

	public void setDataOnly(boolean dataOnly) { this.dataOnly = dataOnly; }

	public byte[] getFrom() { return from; }

	public void setFrom(byte[] from) { this.from = from; }

	public int getLength() { return length; }

	public void setLength(int length) { this.length = length; }

	public boolean isNlEom() { return nlEom; }

	public void setNlEom(boolean nlEom) { this.nlEom = nlEom; }

	public String getFmhParm() { return fmhParm; }

	public void setFmhParm(String fmhParm) { this.fmhParm = fmhParm; }

	public boolean isNoFlush() { return noFlush; }

	public void setNoFlush(boolean noFlush) { this.noFlush = noFlush; }

}
