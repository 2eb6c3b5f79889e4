package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GETMAIN gets the task storage of FLENGTH (or LENGTH) bytes, filled with INITIMG's byte, and
 * points SET at it; FREEMAIN (DATA or DATAPOINTER) gives it back.  A SET operand that is
 * no data item is replaced in the operands by the storage, which only FREEMAIN of the same
 * storage gives back.
 */
public class StorageControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.StorageControl
{
	/**
	 * Areas handed out as plain operands are kept so FREEMAIN can tell this task's storage from
	 * any other array.
	 */
	private final List<byte[]> storage = new ArrayList<byte[]>();

	/** GETMAIN SET FLENGTH|LENGTH [INITIMG] */
	public void getmain(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("FLENGTH");
		// FLENGTH wins when both FLENGTH and LENGTH are given.
		if (index < 0) index = tags.indexOf("LENGTH");
		if (index < 0) throw new TransactionException("Missing FLENGTH", 16);
		int length = ParameterParser.toInt(operands[index]);
		// Zero or a negative length raises 22 and nothing is got.
		if (length <= 0) throw new TransactionException(22);
		byte[] area = new byte[length];
		index = tags.indexOf("INITIMG");
		if (index >= 0) {
			Object image = operands[index];
			// A Number gives its low byte, e.g. 256 fills with 0 and 65 with 65; any other operand
			// gives the first of its bytes.
			Arrays.fill(area, image instanceof Number ? ((Number) image).byteValue() : ParameterParser.toByteArray(image)[0]);
		}
		index = tags.indexOf("SET");
		if (index < 0) throw new TransactionException("Missing SET", 16);
		// A Variable is only pointed at the area and is not recorded; its FREEMAIN just points it
		// at an empty array.
		if (operands[index] instanceof Variable) {
			((Variable) operands[index]).setPointerToBytes(area);
		} else {
			operands[index] = area;
			storage.add(area);
		}
	}

	/** FREEMAIN DATA|DATAPOINTER: INVREQ for storage this task did not get. */
	public void freemain(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("DATAPOINTER");
		if (index < 0) index = tags.indexOf("DATA");
		if (index < 0) throw new TransactionException("Missing DATA", 16);
		Object operand = operands[index];
		if (operand instanceof Variable) {
			((Variable) operand).setPointerToBytes(new byte[0]);
			return;
		}
		for (int i = 0; i < storage.size(); i++)
			if (storage.get(i) == operand) {
				storage.remove(i);
				return;
			}
		throw new TransactionException("Storage not got by GETMAIN", 16, 1);
	}
}
