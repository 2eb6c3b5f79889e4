package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.HashMap;

/**
 * File control: each FILE name is a dataset whose DCB (the .dcb beside it) describes it; the
 * environment parameter file.&lt;NAME&gt; gives its path (protocol prefix allowed; the dataset
 * name is the path's last part; default the name itself) and file.&lt;NAME&gt;.connection the SQL connection names, comma separated, for
 * the files kept in a database.  The commands go to one FileControlFILE per name, which maps the
 * file status to the response codes (NOTFND 13, DUPREC 15, ENDFILE 20, ...).
 */
public class FileControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.FileControl
{
	/**
	 * A plain HashMap keeps one FileControlFILE per name for this service's lifetime.
	 */
	private final HashMap<String, FileControlFILE> files = new HashMap<String, FileControlFILE>();

	/** The file named by FILE (or DATASET); FILENOTFOUND (12) when no DCB describes it. */
	private FileControlFILE file(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("FILE");
		if (index < 0) index = tags.indexOf("DATASET");
		if (index < 0) throw new TransactionException("Missing FILE", 12);
		String name = ParameterParser.toString(operands[index]).trim();
		FileControlFILE file = files.get(name);
		if (file == null) {
			String path = environment.getParameter("file." + name);
			// Without a file.<NAME> parameter the name itself serves as both arguments of the DCB.
			DCB dcb = path == null ? new DCB(name, name, false) : new DCB(null, path, false);
			// An unknown file is not cached, so the next command looks for its DCB again.
			if (!dcb.onDisk()) throw new TransactionException("File " + name + " is not defined", 12, 1);
			String connections = environment.getParameter("file." + name + ".connection");
			// The names are not trimmed: "A, B" gives "A" and " B".
			file = new FileControlFILE(dcb, connections == null ? null : connections.split(","));
			files.put(name, file);
		}
		return file;
	}

	private static Object operand(TransactionTags tags, Object[] operands, String tag)
	{
		int index = tags.indexOf(tag);
		return index < 0 ? null : operands[index];
	}

	private static int intOperand(TransactionTags tags, Object[] operands, String tag, int otherwise)
	{
		int index = tags.indexOf(tag);
		// A tag given with a null operand counts as absent and gets the default.
		return index < 0 || operands[index] == null ? otherwise : ParameterParser.toInt(operands[index]);
	}

	private static String sysid(TransactionTags tags, Object[] operands)
	{
		return ParameterParser.toString(operand(tags, operands, "SYSID"));
	}

	/** REQID as text, null without it. */
	private static String reqid(TransactionTags tags, Object[] operands)
	{
		Object reqid = operand(tags, operands, "REQID");
		return reqid == null ? null : ParameterParser.toString(reqid).trim();
	}

	/** RIDFLD as a data item (a plain value becomes one), null without it. */
	private static IDatatype ridfld(TransactionTags tags, Object[] operands)
	{
		Object key = operand(tags, operands, "RIDFLD");
		if (key == null || key instanceof IDatatype) return (IDatatype) key;
		String text = ParameterParser.toString(key);
		// A plain value becomes a text item as long as its text, e.g. "ABC" gives X(3).
		return new Variable("X(" + text.length() + ")", text);
	}

	/** The key type: 1 for RRN (the key is a relative record number), else 0. */
	private static int keyType(TransactionTags tags)
	{
		return tags.contains("RRN") ? 1 : 0;
	}

	/** Moves the record into INTO and its length into LENGTH. */
	private static void into(TransactionTags tags, Object[] operands, byte[] record)
	{
		store(tags, operands, "INTO", record);
		store(tags, operands, "LENGTH", record.length);
	}

	/** After a browse read, RIDFLD takes the key of the record read (the DCB's first key). */
	private static void key(FileControlFILE file, TransactionTags tags, Object[] operands, byte[] record)
	{
		DCB dcb = file.getDCB();
		// Without key offset and length in the DCB, RIDFLD keeps its value.
		if (dcb.getKeyOffset() == null || dcb.getKeyLength() == null) return;
		int offset = dcb.getKeyOffset()[0];
		// E.g. key offset 4 and length 6 copy bytes 4 to 9 of the record.
		store(tags, operands, "RIDFLD", java.util.Arrays.copyOfRange(record, offset, offset + dcb.getKeyLength()[0]));
	}

	/**
	 * Sets an output operand: a data item takes the number, or the bytes cut or blank filled to its
	 * length; another operand (a program's plain value) is replaced by the number or the bytes' text.
	 */
	private static void store(TransactionTags tags, Object[] operands, String tag, Object value)
	{
		int index = tags.indexOf(tag);
		if (index < 0) return;
		if (!ParameterParser.isModifiable(operands[index])) {
			// Bytes become text for a plain operand; an Integer is stored as it is.
			operands[index] = value instanceof byte[] ? ParameterParser.toString(value) : value;
		} else if (value instanceof Integer) {
			((IDatatype) operands[index]).fromInt((Integer) value);
		} else {
			IDatatype area = (IDatatype) operands[index];
			byte[] data = new byte[area.getLength()];
			// Filled with blanks, then overwritten: 3 bytes into an 8-byte area give the 3 bytes
			// and 5 spaces, 10 bytes keep the first 8.
			java.util.Arrays.fill(data, (byte) ' ');
			System.arraycopy(value, 0, data, 0, Math.min(((byte[]) value).length, data.length));
			area.fromByteArray(data);
		}
	}

	/** READ FILE [INTO] RIDFLD [KEYLENGTH [GENERIC]] [RRN] [LENGTH] [UPDATE] [SYSID] */
	public void read(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		FileControlFILE file = file(environment, tags, operands);
		// INTO is passed only as a data item; any other INTO operand is set afterwards through
		// into().
		IDatatype into = (IDatatype) (operand(tags, operands, "INTO") instanceof IDatatype ? operand(tags, operands, "INTO") : null);
		// LENGTH and KEYLENGTH default to -1 when absent.
		byte[] record = file.read(environment, keyType(tags), into, intOperand(tags, operands, "LENGTH", -1), ridfld(tags, operands),
				intOperand(tags, operands, "KEYLENGTH", -1), tags.contains("GENERIC"), sysid(tags, operands), keyType(tags),
				intOperand(tags, operands, "LENGTH", -1), tags.contains("UPDATE"), new boolean[1]);
		into(tags, operands, record);
	}

	/** WRITE FILE FROM [LENGTH] RIDFLD [KEYLENGTH] [RRN] [SYSID] */
	public void write(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		FileControlFILE file = file(environment, tags, operands);
		byte[] from = ParameterParser.toByteArray(operand(tags, operands, "FROM"));
		// LENGTH defaults to FROM's length; a shorter LENGTH cuts FROM, a longer one leaves it and
		// passes the larger number.
		int length = intOperand(tags, operands, "LENGTH", from.length);
		if (length < from.length) from = java.util.Arrays.copyOf(from, length);
		file.write(environment, true, from, length, ridfld(tags, operands), intOperand(tags, operands, "KEYLENGTH", -1),
				sysid(tags, operands), keyType(tags), tags.contains("RIDFLD"));
	}

	/** REWRITE FILE FROM [LENGTH] [SYSID]: the record with the key it holds is replaced. */
	public void rewrite(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		FileControlFILE file = file(environment, tags, operands);
		Object from = operand(tags, operands, "FROM");
		// A plain FROM becomes a text item as long as its text.
		IDatatype record = from instanceof IDatatype ? (IDatatype) from : new Variable("X(" + ParameterParser.toString(from).length() + ")", ParameterParser.toString(from));
		file.rewrite(environment, record, null, intOperand(tags, operands, "KEYLENGTH", -1), sysid(tags, operands), false);
	}

	/** DELETE FILE RIDFLD [KEYLENGTH [GENERIC]] [RRN] [NUMREC] [SYSID] */
	public void delete(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		FileControlFILE file = file(environment, tags, operands);
		int count = file.delete(environment, null, ridfld(tags, operands), intOperand(tags, operands, "KEYLENGTH", -1), tags.contains("GENERIC"),
				sysid(tags, operands), false, keyType(tags));
		// NUMREC takes the count of records deleted.
		store(tags, operands, "NUMREC", count);
	}

	/** UNLOCK FILE [SYSID]: records are not held beyond the command here, so nothing is to release. */
	public void unlock(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		// The lookup still raises FILENOTFOUND for a file no DCB describes.
		file(environment, tags, operands);
	}

	/** STARTBR FILE RIDFLD [KEYLENGTH [GENERIC]] [REQID] [GTEQ|EQUAL] [RRN] [SYSID] */
	public void startBrowse(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		FileControlFILE file = file(environment, tags, operands);
		file.startBr(environment, ridfld(tags, operands), intOperand(tags, operands, "KEYLENGTH", -1), tags.contains("GENERIC"),
				reqid(tags, operands), sysid(tags, operands), tags.contains("EQUAL") ? FileConstants.EQ : FileConstants.GE, keyType(tags));
	}

	/** READNEXT FILE INTO [LENGTH] [RIDFLD] [REQID] [SYSID] */
	public void readNext(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		FileControlFILE file = file(environment, tags, operands);
		byte[] record = file.readNext(environment, keyType(tags), null, intOperand(tags, operands, "LENGTH", -1), ridfld(tags, operands),
				intOperand(tags, operands, "KEYLENGTH", -1), reqid(tags, operands), sysid(tags, operands), keyType(tags), tags.contains("UPDATE"), new boolean[1]);
		into(tags, operands, record);
		// The record must be stored first; the key is then cut from that same record into RIDFLD.
		key(file, tags, operands, record);
	}

	/** READPREV FILE INTO [LENGTH] [RIDFLD] [REQID] [SYSID] */
	public void readPrev(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		FileControlFILE file = file(environment, tags, operands);
		byte[] record = file.readPrev(environment, keyType(tags), null, intOperand(tags, operands, "LENGTH", -1), ridfld(tags, operands),
				intOperand(tags, operands, "KEYLENGTH", -1), reqid(tags, operands), sysid(tags, operands), keyType(tags), tags.contains("UPDATE"), new boolean[1]);
		into(tags, operands, record);
		key(file, tags, operands, record);
	}

	/** ENDBR FILE [REQID] [SYSID] */
	public void endBrowse(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		file(environment, tags, operands).endBr(environment, reqid(tags, operands), sysid(tags, operands));
	}
}
