/*
 * Carries the data one START leaves for RETRIEVE in final fields. The object is Java-serializable
 * and can also be encoded with toByteArray for a queue message.
 */
package com.welbenex.etp.transaction.bridge;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The data a START leaves for RETRIEVE: FROM, QUEUE, RTRANSID, RTERMID and whether FROM holds
 * function management headers.
 */
public class TaskRetrieveData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] into;
	private final String queue;
	private final String rtransId;
	private final String rtermId;
	private final boolean fmh;

	public TaskRetrieveData(byte[] into)
	{
		// Only the data: no queue, RTRANSID or RTERMID, and fmh set to false.
		this(into, null, null, null, false);
	}

	public TaskRetrieveData(byte[] into, String queue, String rtransId, String rtermId, boolean fmh)
	{
		this.into = into;
		this.queue = queue;
		this.rtransId = rtransId;
		this.rtermId = rtermId;
		this.fmh = fmh;
	}

	public byte[] getInto() { return into; }

	public String getQueue() { return queue; }

	public String getRTransId() { return rtransId; }

	public String getRTermId() { return rtermId; }

	public boolean hasFunctionManagementHeaders() { return fmh; }

	/** The data as it travels in a queue message. */
	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: an int length (-1 for null) followed by the bytes, then for each of queue,
		// rtransId and rtermId a presence flag plus writeUTF text, then fmh. For example, three
		// data bytes with queue "Q1" alone give 4+3+5+1+1+1 = 15 bytes.
		out.writeInt(into == null ? -1 : into.length);
		if (into != null) out.write(into);
		for (String s : new String[] { queue, rtransId, rtermId }) {
			out.writeBoolean(s != null);
			if (s != null) out.writeUTF(s);
		}
		out.writeBoolean(fmh);
		return bytes.toByteArray();
	}
}
