/*
 * Holds SEND TEXT's options on top of the SEND CONTROL ones. The type is 6 for plain text, 7 when
 * mapped and 8 for noedit. The protected constructor lets SEND PAGE pass its own type.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * SEND TEXT (type 6; 7 MAPPED, 8 NOEDIT).
 */
public class BridgeSendTextCommand extends BridgeSendControlCommand
{
	/**
	 * Unlike SEND MAP, the text is held as a String, and length is kept apart from it without any
	 * check.
	 */
	private String from;
	private int length;
	private boolean nlEom;
	private String fmhParm;
	private byte[] header;
	private byte[] trailer;
	private int justify;

	public BridgeSendTextCommand() { super(6); }

	/**
	 * mapped takes precedence over noedit: (true, true) gives 7, (false, true) gives 8 and (false,
	 * false) gives 6.
	 */
	public BridgeSendTextCommand(boolean mapped, boolean noedit) { super(mapped ? 7 : noedit ? 8 : 6); }

	protected BridgeSendTextCommand(int type) { super(type); }

	public String getFrom() { return from; }

	public void setFrom(String from) { this.from = from; }

	public int getLength() { return length; }

	public void setLength(int length) { this.length = length; }

	public boolean isNlEom() { return nlEom; }

	public void setNlEom(boolean nlEom) { this.nlEom = nlEom; }

	public String getFmhParm() { return fmhParm; }

	public void setFmhParm(String fmhParm) { this.fmhParm = fmhParm; }

	public byte[] getHeader() { return header; }

	public void setHeader(byte[] header) { this.header = header; }

	public byte[] getTrailer() { return trailer; }

	public void setTrailer(byte[] trailer) { this.trailer = trailer; }

	public int getJustify() { return justify; }

	public void setJustify(int justify) { this.justify = justify; }

}
