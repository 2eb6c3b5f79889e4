package com.welbenex.ecs.exec;

/**
 * Drives the B+ tree of one key of an {@link MFFile}: its nodes are MF index node records, its
 * order is the number of keys of this key's length that fit in one node record.
 */
public class MFBTreeHandler extends BTreeHandler {
	private final MFFile file;
	private final int bTreeIndex;

	public MFBTreeHandler(MFFile file, int bTreeIndex) {
		this.file = file;
		this.bTreeIndex = bTreeIndex;
	}

	@Override
	bTreeNode getBTreeNode(comparableByteArray keys) {
		return new MFBTreeNode(file, getBTreeOrder(), keys, bTreeIndex, keys.length());
	}

	@Override
	bTreeNode getBTreeNode(comparableByteArray keys, Object data) {
		return new MFBTreeNode(file, getBTreeOrder(), ((MFFilePointer) data).getRecordKey(), keys, bTreeIndex,
				keys.length());
	}

	@Override
	int compareLocation(Object loc0, Object loc1, boolean allowDuplicates) {
		// Compared rather than subtracted, so record keys far apart cannot overflow.
		long a = ((MFFilePointer) loc0).getRecordKey(), b = ((MFFilePointer) loc1).getRecordKey();
		return a == b ? 0 : (a < b ? -1 : 1);
	}

	@Override
	int getBTreeType() {
		return bTree.MF_TYPE;
	}

	/**
	 * Keys of maxKeySize bytes with their pointers fill the node record after the record header
	 * and the 2-byte end offset, leaving the key index and height bytes (and 2 zero bytes outside
	 * the IDX8 format) at its end.
	 */
	@Override
	int getBTreeOrder() {
		// With 1024-byte node records, a 2-byte header, the 4-byte trailer, 10-byte keys and
		// 6-byte pointers: room = 1024 - 2 - 2 - 4 = 1016, and 1016 / 16 + 1 gives order 64.
		int trailer = file.isIdx8() ? 2 : 4;
		int room = file.getIndexNodeRecordSize() - file.getIdxHeaderSize() - 2 - trailer;
		// maxKeySize must be set before this is called. The result is one more than the key and
		// pointer pairs that fit.
		return room / (maxKeySize + file.getFilePointerSize()) + 1;
	}
}
