/*
 * Records how a BMS command ended as an abend code, two response codes and a message. Every update
 * replaces all four together, and the three-argument forms set the abend code to null.
 */
package com.welbenex.etp.presentation.controller.bms;

/**
 * How the last BMS command ended: abend code (or null), response codes and message.
 */
public class BMSStatus implements Cloneable
{
	private String abendCode;
	private int responseCode;
	private int responseCode2;
	private String statusMessage;

	public BMSStatus(int responseCode, int responseCode2, String statusMessage)
	{
		updateStatus(null, responseCode, responseCode2, statusMessage);
	}

	public void updateStatus(int responseCode, int responseCode2, String statusMessage)
	{
		updateStatus(null, responseCode, responseCode2, statusMessage);
	}

	public void updateStatus(String abendCode, int responseCode, int responseCode2, String statusMessage)
	{
		this.abendCode = abendCode;
		this.responseCode = responseCode;
		this.responseCode2 = responseCode2;
		this.statusMessage = statusMessage;
	}

	public String getAbendCode() { return abendCode; }

	public int getResponseCode() { return responseCode; }

	public int getResponseCode2() { return responseCode2; }

	public String getStatusMessage() { return statusMessage; }

	@Override
	public Object clone()
	{
		try {
			// Object.clone copies the fields; later updates reassign them, so a copy keeps the
			// status it was taken from.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		// Codes 36 and 0 with the message "No input" give "36/0 No input"; an abend code ABCD
		// would put "ABCD " before that.
		return (abendCode != null ? abendCode + " " : "") + responseCode + "/" + responseCode2 + " " + statusMessage;
	}
}
