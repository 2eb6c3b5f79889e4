package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The two files of an ACU-style indexed file: the data file (the file's own name) and its index
 * (the name with the extension .vix).
 * <p>
 * Data file: a header of whole nodes, starting with the bytes 10 12 14 19 and version 4, the
 * maximum and minimum record lengths at 116 and 118, the number of keys at 120, compression (0)
 * at 121, and from 0xA0 (the sixth on from 0x200) one 59-byte entry per key: segment count at 7,
 * duplicates flag at 8, the first segment's length and offset at 10 and 12. The slot count is at
 * 8 and the record id at 12. Then one slot per record: a status byte (1 in use, 3 deleted), the
 * record length (2 bytes) and the record, padded to the maximum length. Record n is slot n.
 * <p>
 * Index file: node 0 starts with the bytes 10 12 14 18 and version 4, the node count at 8, then
 * for each key its root node at 16 + 8 * key and the tree height after it. Node n is at
 * n * node size. All numbers are big-endian. The default format keeps its files the same way
 * with its own magic bytes and index extension.
 */
public class ACUFile {
	/**
	 * 59 bytes per key entry, as in the header layout above.
	 */
	private static final int KEY_ENTRY = 14 + 3 * 15;

	private final int nodeSize, numberOfKeys, recordFrom, recordTo;
	private final int[] keyLengths, keyOffsets;
	private final boolean[] keyDuplicates;
	private final Object[] keyStartLocations;
	private final LockRecord dataLockRecord, idxLockRecord;

	/** The last magic byte of the data and index headers and the index extension (set by the default format). */
	byte dataMagic = 0x19, indexMagic = 0x18;
	String indexExtension = ".vix";

	private String dataName, indexName;
	private RandomAccessFile data, index;
	private boolean open, readable, writable, extend, newFile;
	private long slotCount, nodeCount, recordID;
	private final int[] heights;

	public ACUFile(int nodeSize, int numberOfKeys, int recordFrom, int recordTo, Variable dependingOn,
			int keyCompression, int dataCompression, int idxFormat, int[] keyLengths, boolean[] keyDuplicates,
			Object[] keyStartLocations, int[] keyOffsets, Variable[] keyArray, Variable masterRecord, int newModes,
			LockRecord dataLockRecord, LockRecord idxLockRecord) {
		this.nodeSize = nodeSize;
		this.numberOfKeys = numberOfKeys;
		this.recordFrom = recordFrom;
		// recordTo is never below recordFrom, so a slot always has room for the minimum length.
		this.recordTo = Math.max(recordFrom, recordTo);
		this.keyLengths = keyLengths;
		this.keyOffsets = keyOffsets;
		this.keyDuplicates = keyDuplicates;
		this.keyStartLocations = keyStartLocations;
		this.dataLockRecord = dataLockRecord;
		this.idxLockRecord = idxLockRecord;
		// Heights stay 0 until checkHeaderInformation reads them or updateHeaderInformation sets
		// them.
		this.heights = new int[numberOfKeys];
	}

	//------------------------------------------------------------------------------------------------
	// byte helpers
	//------------------------------------------------------------------------------------------------

	/** A 4-byte big-endian signed number. */
	public static long getIntFromBytes(byte[] bytes, int offset) {
		// The first byte is not masked, so its sign carries into the result: FF FF FF FE reads as
		// -2.
		return (bytes[offset] << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8)
				| (bytes[offset + 3] & 0xFF);
	}

	public static void setBytesFromInt(byte[] bytes, int offset, long value) {
		// Only the low 32 bits are written, so a value outside the int range loses its high bits.
		bytes[offset] = (byte) (value >> 24);
		bytes[offset + 1] = (byte) (value >> 16);
		bytes[offset + 2] = (byte) (value >> 8);
		bytes[offset + 3] = (byte) value;
	}

	/** A 2-byte big-endian number without sign. */
	public static int getShortFromBytes(byte[] bytes, int offset) {
		// Both bytes are masked, so the result is always 0 to 65535: FF FE reads as 65534.
		return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
	}

	/**
	 * Only the low 16 bits of value are kept.
	 */
	public static void setBytesFromShort(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) (value >> 8);
		bytes[offset + 1] = (byte) value;
	}

	//------------------------------------------------------------------------------------------------
	// names, open and close
	//------------------------------------------------------------------------------------------------

	public int setFilename(String filename) {
		// A null or blank name returns -30 and leaves the earlier names as they were.
		if (filename == null || filename.trim().length() == 0)
			return -30;
		dataName = smartFile.convertFilename(filename);
		String base = new File(dataName).getName();
		int dot = base.lastIndexOf('.');
		// "dir/cust.dat" and "dir/cust" both give "dir/cust.vix". Only a dot inside the last part
		// of the path counts, and only when it is not that part's first character: "dir/.data"
		// gives "dir/.data.vix".
		indexName = (dot > 0) ? dataName.substring(0, dataName.length() - base.length() + dot) + indexExtension
				: dataName + indexExtension;
		return 0;
	}

	private int dataHeaderSize() {
		// Keys 0 to 4 sit from 0xA0 and the rest from 0x200. With 7 keys the sizes are 160+413 =
		// 573 and 512+118 = 630; the larger one, 630, rounds up to 1024 with 512-byte nodes.
		int size = 0xA0 + KEY_ENTRY * numberOfKeys;
		if (numberOfKeys > 5)
			size = Math.max(size, 0x200 + KEY_ENTRY * (numberOfKeys - 5));
		return ((size + nodeSize - 1) / nodeSize) * nodeSize;
	}

	private int slotSize() {
		// 3 bytes of status and length come before the record, which is padded to the maximum
		// length.
		return 3 + recordTo;
	}

	/** Opens (mode bits 1 input, 2 output, 4 extend, 8 optional); -8 when the files were made. */
	public int open(int mode) {
		// A second open returns -41 and leaves the first open in place.
		if (open)
			return -41;
		if (dataName == null)
			return -30;
		readable = (mode & FileConstants.READ) != 0;
		writable = (mode & (FileConstants.WRITE | FileConstants.EXTEND)) != 0;
		extend = (mode & FileConstants.EXTEND) != 0;
		// Only OUTPUT (write without read or extend) empties existing files.
		boolean output = writable && !readable && !extend;
		// Both files must exist. If only one does, the file counts as missing.
		boolean exists = new File(dataName).exists() && new File(indexName).exists();
		int status = 0;
		if (!exists && !output) {
			if ((mode & FileConstants.OPTIONAL) == 0)
				return -35;
			// With OPTIONAL, a missing file is still opened and created, and the status is -5
			// instead of 0.
			status = -5;
		}
		try {
			// Existing files are opened "rw" even for input. Their headers are not read here;
			// checkHeaderInformation reads them.
			newFile = output || !exists;
			data = RandomAccessFileFactory.getInstance(dataName, "rw", -1);
			index = RandomAccessFileFactory.getInstance(indexName, "rw", -1);
			if (newFile) {
				data.setLength(0);
				index.setLength(0);
				slotCount = 0;
				nodeCount = 0;
				recordID = 0;
				writeDataHeader();
				writeIndexHeader();
			}
		} catch (IOException e) {
			// After a failure neither file stays open and open stays false.
			closeFiles();
			return -30;
		}
		open = true;
		if (dataLockRecord != null)
			dataLockRecord.open(dataName, mode & RecordServer.OPEN_RECORD_MODES);
		if (idxLockRecord != null)
			idxLockRecord.open(indexName, mode & RecordServer.OPEN_RECORD_MODES | RecordServer.OPEN_MULTIPLE);
		return status;
	}

	private void closeFiles() {
		// Each file is closed in its own try, so a failure on the data file still lets the index
		// close.
		try {
			if (data != null)
				data.close();
		} catch (IOException e) {
		}
		try {
			if (index != null)
				index.close();
		} catch (IOException e) {
		}
		data = null;
		index = null;
	}

	/**
	 * The close mode has no effect here.
	 */
	public int close(int mode) {
		return close();
	}

	public int close() {
		// Closing a file that is not open returns -42.
		if (!open)
			return -42;
		if (dataLockRecord != null)
			dataLockRecord.close();
		if (idxLockRecord != null)
			idxLockRecord.close();
		closeFiles();
		open = false;
		return 0;
	}

	public boolean deleteFile() {
		// Closes the file first. The result is true only when both files were removed.
		if (open)
			close();
		boolean a = new File(dataName).delete();
		boolean b = new File(indexName).delete();
		return a && b;
	}

	//------------------------------------------------------------------------------------------------
	// headers
	//------------------------------------------------------------------------------------------------

	private int keyEntryOffset(int key) {
		// Key 5 is at 0x200, key 6 at 0x23B.
		return key < 5 ? 0xA0 + KEY_ENTRY * key : 0x200 + KEY_ENTRY * (key - 5);
	}

	private void writeDataHeader() throws IOException {
		byte[] h = new byte[dataHeaderSize()];
		h[0] = 0x10;
		h[1] = 0x12;
		h[2] = 0x14;
		h[3] = dataMagic;
		setBytesFromShort(h, 4, 4);
		setBytesFromInt(h, 8, slotCount);
		setBytesFromInt(h, 12, recordID);
		h[104] = (byte) (nodeSize == 512 ? 0xFA : 0);
		setBytesFromShort(h, 116, recordTo);
		setBytesFromShort(h, 118, recordFrom);
		h[120] = (byte) numberOfKeys;
		h[121] = 0;
		for (int i = 0; i < numberOfKeys; i++) {
			int o = keyEntryOffset(i);
			h[o + 7] = 1;
			// With no duplicates array given, every key is written as not allowing duplicates.
			h[o + 8] = (byte) (keyDuplicates != null && keyDuplicates[i] ? 1 : 0);
			setBytesFromShort(h, o + 10, keyLengths[i]);
			setBytesFromShort(h, o + 12, keyOffsets[i]);
		}
		data.seek(0);
		data.write(h);
	}

	private void writeIndexHeader() throws IOException {
		byte[] h = new byte[nodeSize];
		h[0] = 0x10;
		h[1] = 0x12;
		h[2] = 0x14;
		h[3] = indexMagic;
		setBytesFromShort(h, 4, 4);
		setBytesFromInt(h, 8, nodeCount);
		for (int i = 0; i < numberOfKeys; i++) {
			Object root = keyStartLocations[i];
			// A root that is not an ACUFilePointer, such as null, is written as 0.
			setBytesFromInt(h, 16 + 8 * i, root instanceof ACUFilePointer ? ((ACUFilePointer) root).getRecordKey() : 0);
			setBytesFromInt(h, 20 + 8 * i, heights[i]);
		}
		index.seek(0);
		index.write(h);
	}

	/** Reads both headers; false when they are not this format or do not match the declared keys. */
	public boolean checkHeaderInformation() {
		try {
			byte[] h = new byte[dataHeaderSize()];
			data.seek(0);
			data.readFully(h);
			// The minimum record length at 118 is not compared.
			if (h[0] != 0x10 || h[1] != 0x12 || h[2] != 0x14 || h[3] != dataMagic || getShortFromBytes(h, 4) != 4)
				return false;
			if ((h[120] & 0xFF) != numberOfKeys || getShortFromBytes(h, 116) != recordTo)
				return false;
			for (int i = 0; i < numberOfKeys; i++) {
				int o = keyEntryOffset(i);
				if (getShortFromBytes(h, o + 10) != keyLengths[i] || getShortFromBytes(h, o + 12) != keyOffsets[i])
					return false;
			}
			// The counters are read only after the data header matched the declared keys; on an
			// earlier mismatch they keep their values.
			slotCount = getIntFromBytes(h, 8);
			recordID = getIntFromBytes(h, 12);
			byte[] x = new byte[nodeSize];
			index.seek(0);
			index.readFully(x);
			if (x[0] != 0x10 || x[1] != 0x12 || x[2] != 0x14 || x[3] != indexMagic || getShortFromBytes(x, 4) != 4)
				return false;
			nodeCount = getIntFromBytes(x, 8);
			for (int i = 0; i < numberOfKeys; i++) {
				// Updates the roots in place in the array given to the constructor.
				keyStartLocations[i] = new ACUFilePointer(getIntFromBytes(x, 16 + 8 * i));
				heights[i] = (int) getIntFromBytes(x, 20 + 8 * i);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public Object getKeyStartLocation(int key) {
		return keyStartLocations[key];
	}

	/** Stores the roots, heights and counters; 0 or a negative status. */
	public int updateHeaderInformation(Object[] keyStartLocations, int[] heights, long numberOfTransactions,
			long numberOfSplitsAndRedistributes) {
		// Returns -30 when not open; nothing is changed then.
		if (!open)
			return -30;
		if (heights != null)
			for (int i = 0; i < Math.min(heights.length, this.heights.length); i++)
				if (heights[i] > 0)
					this.heights[i] = heights[i];
		// The copy is skipped when the caller passes this same array back. Otherwise the array
		// must hold numberOfKeys entries.
		if (keyStartLocations != this.keyStartLocations)
			System.arraycopy(keyStartLocations, 0, this.keyStartLocations, 0, numberOfKeys);
		try {
			writeDataHeader();
			writeIndexHeader();
			return 0;
		} catch (IOException e) {
			return -30;
		}
	}

	public long getHeightOfTree(int key) {
		return heights[key];
	}

	public void setHeightOfTree(int key, int height) {
		heights[key] = height;
	}

	public void increaseCurrentRecordID() {
		recordID++;
	}

	//------------------------------------------------------------------------------------------------
	// index nodes
	//------------------------------------------------------------------------------------------------

	public int getIndexNodeRecordSize() {
		return nodeSize;
	}

	public boolean getDuplicatesAllowed(int key) {
		return keyDuplicates != null && key < keyDuplicates.length && keyDuplicates[key];
	}

	public long addKeyRecord(byte[] bytes) {
		// Node numbers start at 1, since node 0 is the index header. The counter is raised before
		// the node is written.
		long n = ++nodeCount;
		if (updateKeyRecord(n, bytes) != 0)
			return -1;
		try {
			// Rewrites the header so the new node count is kept on disk.
			writeIndexHeader();
		} catch (IOException e) {
			return -1;
		}
		return n;
	}

	public byte[] getKeyRecord(long recordKey) {
		byte[] bytes = new byte[nodeSize];
		// Node 0 (the header), a negative number or a closed index all give a node of zero bytes.
		if (recordKey <= 0 || index == null)
			return bytes;
		try {
			// Example: node 3 with 512-byte nodes starts at byte 1536.
			index.seek(recordKey * nodeSize);
			index.readFully(bytes);
		} catch (IOException e) {
		}
		return bytes;
	}

	public int updateKeyRecord(long recordKey, byte[] bytes) {
		if (recordKey <= 0 || index == null)
			return -30;
		try {
			index.seek(recordKey * nodeSize);
			// Writes at most one node. A shorter array leaves the rest of that node unchanged.
			index.write(bytes, 0, Math.min(bytes.length, nodeSize));
			return 0;
		} catch (IOException e) {
			return -30;
		}
	}

	/** Marks a node record deleted. */
	public int deleteKeyRecord(long recordKey) {
		byte[] bytes = getKeyRecord(recordKey);
		// A first byte of 3 marks the node deleted, as in the data slots.
		bytes[0] = 3;
		return updateKeyRecord(recordKey, bytes);
	}

	//------------------------------------------------------------------------------------------------
	// data records
	//------------------------------------------------------------------------------------------------

	/** Appends a record; its record number, or -1. */
	public long addDataRecord(byte[] bytes, int offset, int length) {
		// Returns -1 for a closed or read-only file, or for a record longer than the maximum.
		if (data == null || !writable || length > recordTo)
			return -1;
		long n = slotCount + 1;
		byte[] slot = new byte[slotSize()];
		slot[0] = 1;
		setBytesFromShort(slot, 1, length);
		// The rest of the slot stays zero as padding.
		System.arraycopy(bytes, offset, slot, 3, length);
		try {
			// Example: a 512-byte header and a maximum length of 100 give 103-byte slots, so
			// record 2 starts at 615.
			data.seek(dataHeaderSize() + (n - 1) * slotSize());
			data.write(slot);
			slotCount = n;
			// Reuses the slot buffer to write the new slot count into header bytes 8 to 11, so the
			// count is kept when the file is reopened.
			setBytesFromInt(slot, 0, slotCount);
			data.seek(8);
			data.write(slot, 0, 4);
		} catch (IOException e) {
			return -1;
		}
		return n;
	}

	/** The record with a number, or null when there is none. */
	public byte[] getDataRecord(long recordKey) {
		// The sign is dropped, so a leaf's negated pointer reads the same record.
		recordKey = Math.abs(recordKey);
		if (data == null || recordKey <= 0 || recordKey > slotCount)
			return null;
		try {
			byte[] slot = new byte[slotSize()];
			data.seek(dataHeaderSize() + (recordKey - 1) * slotSize());
			data.readFully(slot);
			// A deleted slot (3) or a slot never written gives null.
			if (slot[0] != 1)
				return null;
			int length = getShortFromBytes(slot, 1);
			byte[] record = new byte[length];
			System.arraycopy(slot, 3, record, 0, length);
			return record;
		} catch (IOException e) {
			return null;
		}
	}

	public int deleteDataRecord(long recordKey) {
		// Same sign rule as getDataRecord. A number out of range returns -23.
		recordKey = Math.abs(recordKey);
		if (data == null || recordKey <= 0 || recordKey > slotCount)
			return -23;
		try {
			data.seek(dataHeaderSize() + (recordKey - 1) * slotSize());
			// Only the status byte changes. The slot stays where it is and slotCount does not
			// drop, so record numbers never shift.
			data.write(3);
			return 0;
		} catch (IOException e) {
			return -30;
		}
	}

	//------------------------------------------------------------------------------------------------
	// state
	//------------------------------------------------------------------------------------------------

	public boolean fileIsOpen() { return open; }
	/**
	 * EXTEND counts as writable, so an EXTEND open is never input.
	 */
	public boolean isInput() { return open && readable && !writable; }
	public boolean isOutput() { return open && writable && !readable && !extend; }
	public boolean isIO() { return open && readable && writable; }
	public boolean isExtend() { return open && extend; }
	public boolean isReadable() { return open && readable; }
	public boolean isWritable() { return open && writable; }
	public boolean isNewFile() { return newFile; }

	/** Reads and writes go straight to the files, so there is nothing to flush. */
	public void flushCache() {
	}

	/** Forgets the open state after the files were changed elsewhere: the headers are read again. */
	public void reset() {
		if (open)
			checkHeaderInformation();
	}
}
