/*
 * Gives transaction code keyed and sequential access to one COBOLFile built from a DCB: read,
 * write, rewrite, delete, and browse sessions that start, read forward or backward, and end. Every
 * public operation first calls CheckOpen, which binds the first usable SQL connection among the
 * configured names and opens the file read-write. File statuses other than success are then turned
 * by CheckStatus into TransactionExceptions with numeric codes. Each browse gets its own COBOLFile
 * copy, kept in a map by numeric request id, so its position is separate from the shared file used
 * by read, write, rewrite and delete.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class FileControlFILE implements Serializable
{
	private static final long serialVersionUID = 1L;
	private DCB dcb;
	private COBOLFile cobolFile;
	/**
	 * Key of the last keyed read whose record matched; a later read with an equal key continues
	 * sequentially instead of positioning again.
	 */
	private byte[] lastSubKey;
	/**
	 * Tried in order by CheckOpen; when null, no connection is set before opening.
	 */
	private String[] possibleConnectionNames;
	
	/**
	 * Keyed by normalizeReqID, so null and non-numeric ids share key 0, and a second startBr with
	 * the same id replaces the stored entry.
	 */
	private HashMap<Integer, BrowseRequest> browseRequests;

	public FileControlFILE(DCB fileDefinition, String[] connectionName)
	{
		super();
		dcb = fileDefinition;
		possibleConnectionNames = connectionName;
		cobolFile = new COBOLFile(dcb);
		browseRequests = new HashMap<Integer, BrowseRequest>();
	}

	public DCB getDCB()
	{
		return dcb;
	}

	/**
	 * Null or non-numeric ids map to 0, e.g. "ABC" gives 0 and "07" gives 7.
	 */
	private Integer normalizeReqID(String reqId)
	{
		if (reqId == null) return new Integer(0);
		try { return Integer.parseInt(reqId); }
		catch (NumberFormatException nfe) { }
		return new Integer(0);
	}
	
	/**
	 * Acts only while the file is closed, and binds the first name whose connection is non-null
	 * and not closed; an SQLException on one name moves on to the next. Open throwing a
	 * RuntimeException gives code 12, and open returning false gives code 16 with the file status.
	 */
	private void CheckOpen(TransactionEnvironment tranEnv)
	{
		if (!cobolFile.isOpen())
		{
			if (possibleConnectionNames != null)
			{
				Connection c = null;
				for (String name : possibleConnectionNames)
				{
					try
					{
						c = tranEnv.getSqlConnection(name);
						if (c != null && !c.isClosed())
						{
							cobolFile.setConnection(c);
							break;
						}
					}
					catch (SQLException sqle)
					{
						// try the next connection name
					}
				}
			}
			boolean isOpen = false;
			try
			{
				isOpen = cobolFile.open(COBOLFile.Mode.READWRITE);
			}
			catch (RuntimeException re)
			{
				throw new TransactionException("Could not open file '"+dcb.getDatasetName()+"', "+re.getMessage(), 12);
			}
			if (!isOpen)
				throw new TransactionException("Could not open file '"+dcb.getDatasetName()+"', file status:"+cobolFile.getStatus(), 16);
		}
	}
	
	/**
	 * The status is parsed and negated, so "23" becomes -23 (code 13) and "02" becomes -2, which
	 * returns. A non-numeric status becomes 99 and falls to the default, code 17.
	 */
	private void CheckStatus(COBOLFile file)
	{
		final String status = file.getStatus();
		int istatus = 0;
		try { istatus = -Integer.parseInt(status); }
		catch (NumberFormatException nfe) { istatus = 99; }
		
		switch (istatus)
		{
		case 0:
		case -2: // Duplicate key detected
			return;
			
		case -5:  // File not found
		case -35: // File not found
			throw new TransactionException("Dataset Not Found for '"+dcb.getDatasetName()+"', file status: "+status+". ", 12);

		case -10: // VSAM TO key greater than last key
			throw new TransactionException("End Of File on dataset '"+dcb.getDatasetName()+"', file status: "+status+". ", 20);
			
		// The code depends on orientation: 15 for indexed, 14 for numbered, otherwise 17.
		case -22: // already exists
			if (dcb.getOrientation() == DCB.Orientation.INDEXED) throw new TransactionException("Duplicate Indexed Key During Write Not Allowed on dataset '"+dcb.getDatasetName()+"', file status="+status+". ", 15);
			if (dcb.getOrientation() == DCB.Orientation.NUMBERED) throw new TransactionException("Duplicate Relative Record During Write Not Allowed on dataset '"+dcb.getDatasetName()+"', file status="+status+". ", 14);
			throw new TransactionException("I/O error on dataset '"+dcb.getDatasetName()+"', file status: "+status+". ", 17);
		
		case -23:
			throw new TransactionException("Random Key Not Found, Record Missing on dataset '"+dcb.getDatasetName()+"', file status: "+status+". ", 13);

		default:
			throw new TransactionException("I/O error on dataset '"+dcb.getDatasetName()+"', file status: "+status+". ", 17);
		}
	}

	/**
	 * Throws code 16 when no browse is registered under the normalized id.
	 */
	private BrowseRequest CheckReqID(String reqid)
	{
		Integer key = normalizeReqID(reqid);
		BrowseRequest br =  browseRequests.get(key);
		if (br == null)
		{
			throw new TransactionException("No browse reqid '"+key+"'", 16);
		}
		return br;
	}
	
	/**
	 * A negative keylength, or one equal to the field size, returns the whole field. Otherwise the
	 * length is clipped to the field size. For field size 10 and keylength 4, generic gives 4
	 * bytes; non-generic gives 10 bytes with the last 6 left zero.
	 */
	private byte[] SubKey(IDatatype key, int keylength, boolean generic)
	{
		byte[] rawBytes = key.toByteArray();
		final int fieldsize = key.getSize();
		if (keylength < 0 || fieldsize == keylength)
		{
			return rawBytes;
		}
		
		if (keylength > fieldsize) keylength = fieldsize;
		byte[] subkey = new byte[generic?keylength:fieldsize]; // Blank Out [ unless its a Generic search ]
		System.arraycopy(rawBytes, 0, subkey, 0, keylength);
		return subkey;
	}
	
	/**
	 * The browse reads through a copy of the shared file; a RuntimeException from the copy means
	 * the protocol cannot hold separate sessions (code 17). `length` becomes the browse's keyMode
	 * and `how` goes to start.
	 */
	public void startBr(TransactionEnvironment tranEnv, IDatatype fileKey, int keylength, boolean generic, String reqid, String sysid, int how, int length)
	{
		CheckOpen(tranEnv);

		BrowseRequest _br = new BrowseRequest();
		try 
		{ _br.cobolFile = new COBOLFile(this.cobolFile); }
		catch (RuntimeException re)
		{ throw new TransactionException("This file protocol '"+dcb.getProtocol()+
				"' may not be used within ETP as it does not support multi-session concurrency (RuntimeException: "+re.toString()+")", 17); }
		_br.generic = generic;
		_br.keyField = fileKey;
		_br.keyData = SubKey(fileKey, keylength, generic);
		_br.keyLength = keylength;
		_br.keyMode = length;
		_br.sysId = sysid;
		
		_br.readForward = true;
		_br.duplicateCount = 0;
		_br.maxDuplicateCount = 0;
		_br.priorKeyValue = null;
		
		// The request is registered only when start returns true; otherwise the status is checked.
		if (_br.cobolFile.start(how, _br.keyData))
		{
			Integer key = normalizeReqID(reqid);
			browseRequests.put(key, _br);
		}
		else
		{
			CheckStatus(_br.cobolFile);
		}
		
		return; 
	}
	
	/**
	 * An unknown id throws in CheckReqID before anything is ended; the browse's own file copy is
	 * ended before its entry is removed.
	 */
	public void endBr(TransactionEnvironment tranEnv, String reqid, String sysid)
	{
		CheckOpen(tranEnv);

		BrowseRequest _br = CheckReqID(reqid);
		_br.cobolFile.end();
		Integer key = normalizeReqID(reqid);
		browseRequests.remove(key);
		return;
	}

	/**
	 * Missing key, key length (zero or less) and sysid fall back to the browse's START values.
	 * With a key, the browse copy is read by that key, so a key repositions the browse; without
	 * one it reads sequentially. outKeyPassed needs at least one element.
	 */
	public byte[] readBrowse(TransactionEnvironment tranEnv, int fileKeyType, IDatatype intoRecord, int intoRecordLength, IDatatype fileKey, int fileKeyLength, String reqid, String sysid, int type, boolean update, int how, boolean outKeyPassed[])
	{
		CheckOpen(tranEnv);

		BrowseRequest _br = CheckReqID(reqid);
		
		if (type == 0) type = _br.keyMode;
		if (fileKey == null)
		{
			fileKey = _br.keyField;
		}
		if (fileKeyLength <= 0)
		{
			fileKeyLength = _br.keyLength;
		}

		if (sysid == null)
		{
			sysid = _br.sysId;
		}
		
		byte[] lookup = fileKey != null? _br.cobolFile.read(SubKey(fileKey, fileKeyLength, _br.generic)): _br.cobolFile.read();
		if (lookup == null)
		{
			throw new TransactionException("Browsing READ is out of rows. ", 20);
		}
		// Status "02" is reported before CheckStatus, which accepts it without throwing.
		outKeyPassed[0] = _br.cobolFile.getStatus().equals("02");
		CheckStatus(_br.cobolFile);
		return lookup;
	}
	
	/**
	 * Always reads sequentially from the browse's current position; the key arguments only take
	 * START defaults.
	 */
	public byte[] readNext(TransactionEnvironment tranEnv, int fileKeyType, IDatatype intoRecord, int intoRecordLength, IDatatype fileKey, int fileKeyLength, String reqid, String sysid, int type, boolean update, boolean outKeyPassed[])
	{
		CheckOpen(tranEnv);

		// Notice that fileKey is our START KEY.
		BrowseRequest _br = CheckReqID(reqid);
		
		if (type == 0) type = _br.keyMode;
		if (fileKey == null)
		{
			fileKey = _br.keyField;
		}
		if (fileKeyLength < 0)
		{
			fileKeyLength = _br.keyLength;
		}

		if (sysid == null)
		{
			sysid = _br.sysId;
		}
		
		_br.readForward = true;
		byte[] lookup = _br.cobolFile.read();
		
		if (lookup == null)
		{
			// Unlike readBrowse, this exception carries a second value, 90.
			throw new TransactionException("Browsing READ is out of rows.", 20, 90);
		}
		outKeyPassed[0] = _br.cobolFile.getStatus().equals("02");
		CheckStatus(_br.cobolFile);
		return lookup;
	}
	
	/**
	 * Reads backward from the browse position and marks the browse as reading backward.
	 */
	public byte[] readPrev(TransactionEnvironment tranEnv, int fileKeyType, IDatatype intoRecord, int intoRecordLength, IDatatype fileKey, int fileKeyLength, String reqid, String sysid, int type, boolean update, boolean outKeyPassed[])
	{
		CheckOpen(tranEnv);

		BrowseRequest _br = CheckReqID(reqid);

		if (type == 0) type = _br.keyMode;
		if (fileKey == null)
		{
			fileKey = _br.keyField;
		}
		if (fileKeyLength <= 0)
		{
			fileKeyLength = _br.keyLength;
		}

		if (sysid == null)
		{
			sysid = _br.sysId;
		}
		
		_br.readForward = false;
		byte[] lookup = _br.cobolFile.readPrev();

		if (lookup == null)
		{
			throw new TransactionException("Browsing READ is out of rows. ", 20, 90);
		}
		outKeyPassed[0] = _br.cobolFile.getStatus().equals("02");
		CheckStatus(_br.cobolFile);
		return lookup;
	}
	
	
	/**
	 * Key bytes depend on type: type 1 divides the key's number by the record length and uses its
	 * decimal text, e.g. 800 with lrecl 80 gives "10"; type 2 uses the key's text; other types use
	 * a non-generic subkey padded to the field size. A null key passes null.
	 */
	public void write(TransactionEnvironment tranEnv, boolean fromFieldPassed, byte[] fromField, int fromFieldLength, IDatatype fileKey, int fileKeyLength, String sysid, int type, boolean ridfield)
	{
		CheckOpen(tranEnv);

		byte[] keyData = null;
		switch (type)
		{
		default:
			keyData = fileKey==null? null: SubKey(fileKey, fileKeyLength, false);
			break;
		case 1:
			// it's a RELATIVE no-key file. take off the NUMBER
			keyData = fileKey==null? null: ((fileKey.toLong() / dcb.getLrecl().intValue())+"").getBytes();
			break;
		case 2:
			keyData = fileKey==null? null: fileKey.toText().getBytes();
			break;
		}
			
		if (!cobolFile.write(fromField, keyData))
		{
			CheckStatus(cobolFile);
		}
		return;
	}

	/**
	 * Rewrites with the bytes of fromField; the status is checked only when rewrite returns false.
	 */
	public void rewrite(TransactionEnvironment tranEnv, IDatatype fromField, byte[] fileKey, int fileKeyLength, String sysid, boolean ridfield)
	{
		CheckOpen(tranEnv);

		// An indexed record is found by the key it holds, so the record itself is rewritten.
		if (!cobolFile.rewrite(fromField.toByteArray()))
		{
			CheckStatus(cobolFile);
		}
		return;
	}

	/**
	 * Without a key this reads the next record of the shared file; with one it walks duplicate or
	 * generic matches across calls through lastSubKey.
	 */
	public byte[] read(TransactionEnvironment tranEnv, int fileKeyType, IDatatype intoRecord, int intoRecordLength, IDatatype fileKey, int fileKeyLength, boolean generic, String sysid, int type, int length, boolean update, boolean outKeyPassed[])
	{
		CheckOpen(tranEnv);

		boolean needsEOF = true;
		byte[] fileReadKey = null;
		
		byte[] lookup;
		if (fileKey == null)
		{
			lookup = cobolFile.read();
		}
		else
		{
			fileReadKey = SubKey(fileKey, fileKeyLength, generic);
			// Generic "AB" first positions on, say, "AB01"; the next call with "AB" reads on to
			// "AB02", and a following "AC00" fails the key check below.
			lookup = isEqualKey(fileReadKey,0,lastSubKey,0,fileKeyLength)? 
					cobolFile.read()/* Read to next duplicate key in file */ : 
						cobolFile.read(fileReadKey);
			// Cleared before CheckStatus, so a status exception leaves no remembered key.
			lastSubKey = null;
			CheckStatus(cobolFile);
			
			DCB fileDCB = cobolFile.getDCB();

			if (fileDCB != null)
			{
				// Compares the key at the DCB's first key offset in the record; a null record also
				// compares false.
				if (!isEqualKey(fileReadKey, 0, lookup, fileDCB.getKeyOffset()[0], fileKeyLength))	// must match even if GENERIC
				{
					lookup = null; // no longer matching
					lastSubKey = null;
				}
				else
					lastSubKey = fileReadKey;
			}
			else
			{
				lastSubKey = fileReadKey;
			}
		}
		
		if (lookup == null)
		{
			// needsEOF is never cleared, so a generic miss always gives code 20; an exact miss
			// gives 13.
			if (generic && needsEOF)
				throw new TransactionException("GENERIC Key end of matching keys on dataset '"+dcb.getDatasetName()+"'.", 20);
			else if (generic)
				throw new TransactionException("GENERIC Key Not Found, Record Missing on dataset '"+dcb.getDatasetName()+"'.", 13);
			else
				throw new TransactionException("Exact Key Not Found or reached End of Duplicate Keys on dataset '"+dcb.getDatasetName()+"'.", 13);
		}
		return lookup;
	}
	
	// Compares up to fileKeyLength bytes, clipped to what both arrays hold from their offsets
	private boolean isEqualKey(byte[] fileReadKey, int offsetX, byte[] fileReadKey2, int offsetY, int fileKeyLength)
	{
		if (fileReadKey == null || fileReadKey2 == null) return false;
		if (fileKeyLength < 0)
		{
			fileKeyLength = fileReadKey.length - offsetX;
		}
		else if (fileKeyLength > fileReadKey.length - offsetX)
		{
			fileKeyLength = fileReadKey.length - offsetX;
		}
		if (fileKeyLength > fileReadKey2.length - offsetY) fileKeyLength = fileReadKey2.length - offsetY;
		for (; fileKeyLength-- > 0; offsetX++, offsetY++)
		{
			if (fileReadKey[offsetX] != fileReadKey2[offsetY]) return false;
		}
		return true;
	}

	/**
	 * Returns 0 with no delete when the key is null. Otherwise it builds the key like write, but
	 * the default case honours generic, and returns 1 once CheckStatus passes.
	 */
	public int delete(TransactionEnvironment tranEnv, IDatatype intoRecord, IDatatype fileKey, int keyLength, boolean generic, String sysid, boolean uuidIntoRecord, int type)
	{
		CheckOpen(tranEnv);

		if (fileKey != null)
		{
			byte[] keyBytes;
			switch(type)
			{
			case 1:
				// it's a RELATIVE no-key file. take off the NUMBER
				keyBytes = ((fileKey.toLong() / dcb.getLrecl().intValue())+"").getBytes();
				break;
			case 2:
				keyBytes = fileKey.toText().getBytes();
				break;
			default:
				keyBytes = SubKey(fileKey, keyLength, generic);
				break;
			}

			// Success is judged by the file status, not by a return value.
			cobolFile.deleteByKey(keyBytes);
			CheckStatus(cobolFile);
			return 1;
		}
		return 0;
	}	

	/**
	 * One browse's own file copy and the START parameters that its reads fall back to.
	 */
	class BrowseRequest
	{
		public byte[] keyData; // FOR READ KEY (KEYLENGTH dynamic)
		
		COBOLFile cobolFile;
		IDatatype keyField;
		int keyLength; // requested key length, may be zero (all)
		boolean generic;
		String sysId;
		int compareMode;
		int keyMode; // key mode given at STARTBR
		
		boolean readForward;
		int duplicateCount;
		int maxDuplicateCount;
		byte[] priorKeyValue;
		
		@SuppressWarnings("unused")
		public boolean equalKeyWithinRecord(byte[] fileReadKey)
		{
			if (keyField == null || !(keyField instanceof Variable)) return false;
			Variable col = (Variable)keyField;
			final int keylensampled = (generic && this.keyLength > 0) ? this.keyLength : col.getSize();
			return isEqualKey(fileReadKey, col.getRecordPosition(), keyData, 0, keylensampled);
		}

	}
}
