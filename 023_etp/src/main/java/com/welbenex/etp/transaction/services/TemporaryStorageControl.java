package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.util.Arrays;

/**
 * Temporary storage queues, through the environment's transaction queues (those of the default
 * protocol are held in memory for the region, every task of this JVM), by their QUEUE (or QNAME)
 * name: WRITEQ TS adds an item or, with REWRITE, replaces ITEM; READQ TS reads ITEM or the NEXT
 * item after the last one read; DELETEQ TS empties the queue, which is then no longer there.  A
 * queue that is not there raises QIDERR (44), an item that is not there ITEMERR (26), an INTO
 * shorter than the item LENGERR (22).  An output operand that is no data item is replaced in the
 * operands by its value.
 */
public class TemporaryStorageControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TemporaryStorageControl
{
	/**
	 * The transaction queue's name: the QUEUE (or QNAME) operand with the kind ("TS:" or "TD:")
	 * put after a PROTOCOL: prefix, so that a TS and a TD queue of one name are two queues.
	 */
	static String name(TransactionTags tags, Object[] operands, String kind)
	{
		int index = tags.indexOf("QUEUE");
		if (index < 0) index = tags.indexOf("QNAME");
		if (index < 0) throw new TransactionException("Missing QUEUE", 16);
		String name = ParameterParser.toString(operands[index]).trim();
		int colon = name.indexOf(':');
		// Without a colon the prefix is empty: "ABC" becomes "TS:ABC", while "MEM:ABC" becomes
		// "MEM:TS:ABC".
		return name.substring(0, colon + 1) + kind + name.substring(colon + 1);
	}

	/** A temporary storage queue that holds items, else QIDERR. */
	private static TransactionQueue queue(TransactionEnvironment environment, String name)
	{
		TransactionQueue queue = environment.exists(name) ? environment.obtainTransactionQueue(name) : null;
		// A queue without items counts as missing, so one emptied by DELETEQ raises QIDERR just
		// like one never written.
		if (queue == null || queue.size() == 0) throw new TransactionException("Queue " + name + " not found", 44);
		return queue;
	}

	/** Sets an output operand: a data item takes the number, another operand is replaced by it. */
	private static void store(TransactionTags tags, Object[] operands, String tag, int value)
	{
		int index = tags.indexOf(tag);
		if (index < 0) return;
		// A data item takes the number in place; anything else is replaced in the operands by an
		// Integer.
		if (ParameterParser.isModifiable(operands[index])) ((IDatatype) operands[index]).fromInt(value);
		else operands[index] = value;
	}

	/** The record to write: FROM, cut or filled to LENGTH (LENGERR when not positive). */
	static byte[] from(TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("FROM");
		// Without FROM the record is empty, so with LENGTH it becomes that many zero bytes.
		byte[] from = index < 0 ? new byte[0] : ParameterParser.toByteArray(operands[index]);
		index = tags.indexOf("LENGTH");
		if (index < 0) return from;
		int length = ParameterParser.toInt(operands[index]);
		if (length <= 0) throw new TransactionException(22);
		// Cuts or fills with zero bytes, e.g. 5 FROM bytes with LENGTH 8 gives the 5 bytes and 3
		// zeros.
		return Arrays.copyOf(from, length);
	}

	/**
	 * Moves a record read into INTO (at most LENGTH, or the area's length, bytes) or SET, and its
	 * length into LENGTH; true when INTO was too short for it.
	 */
	static boolean receive(TransactionTags tags, Object[] operands, byte[] data)
	{
		boolean tooLong = false;
		int index = tags.indexOf("INTO");
		if (index >= 0) {
			int length = tags.contains("LENGTH") ? ParameterParser.toInt(operands[tags.indexOf("LENGTH")]) : data.length;
			// The area's own length caps it too: a 100-byte item with LENGTH 120 into an 80-byte
			// area moves 80 and reports too long.
			if (operands[index] instanceof IDatatype) length = Math.min(length, ((IDatatype) operands[index]).getLength());
			tooLong = data.length > length;
			byte[] into = tooLong ? Arrays.copyOf(data, length) : data;
			if (ParameterParser.isModifiable(operands[index])) {
				IDatatype area = (IDatatype) operands[index];
				byte[] whole = area.toByteArray();
				// Only the area's first bytes are overwritten; the rest keeps its old content.
				System.arraycopy(into, 0, whole, 0, Math.min(into.length, whole.length));
				area.fromByteArray(whole);
			} else {
				operands[index] = into;
			}
		}
		index = tags.indexOf("SET");
		if (index >= 0) {
			// SET always gets the whole record, uncut, even when INTO was too short.
			if (operands[index] instanceof Variable) ((Variable) operands[index]).setPointerToBytes(data);
			else operands[index] = data;
		}
		// LENGTH gets the record's full length, also when INTO got less.
		store(tags, operands, "LENGTH", data.length);
		return tooLong;
	}

	/** WRITEQ TS QUEUE FROM [LENGTH] [ITEM [REWRITE]] [NUMITEMS] */
	public void writeQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		String name = name(tags, operands, "TS:");
		byte[] from = from(tags, operands);
		TransactionQueue queue;
		if (tags.contains("REWRITE")) {
			// REWRITE needs a queue that already holds items; plain WRITEQ below takes the queue
			// from obtainTransactionQueue without that check.
			queue = queue(environment, name);
			int index = tags.indexOf("ITEM");
			if (index < 0) throw new TransactionException("REWRITE without ITEM", 16);
			// A rewrite that finds no such item raises ITEMERR (26).
			if (!queue.rewrite(ParameterParser.toInt(operands[index]), from)) throw new TransactionException(26);
		} else {
			queue = environment.obtainTransactionQueue(name);
			// ITEM takes the item number that write returns.
			store(tags, operands, "ITEM", queue.write(from));
		}
		store(tags, operands, "NUMITEMS", queue.size());
	}

	/** READQ TS QUEUE INTO|SET [LENGTH] [ITEM|NEXT] [NUMITEMS] */
	public void readQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		TransactionQueue queue = queue(environment, name(tags, operands, "TS:"));
		int index = tags.indexOf("ITEM");
		byte[] data = index >= 0 ? queue.read(ParameterParser.toInt(operands[index])) : queue.next();
		if (data == null) throw new TransactionException(26);
		// NUMITEMS and the moved data are set before a LENGERR is raised, so the program has both
		// even then.
		store(tags, operands, "NUMITEMS", queue.size());
		if (receive(tags, operands, data)) throw new TransactionException(22);
	}

	/** DELETEQ TS QUEUE */
	public void deleteQueue(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		// Deleting a missing or empty queue raises QIDERR.
		queue(environment, name(tags, operands, "TS:")).clear();
	}
}
