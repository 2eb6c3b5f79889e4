package com.welbenex.ecs.exec;

/**
 * Drives the B+ tree of one key of an {@link ACUFile}. In the leaves a data record's pointer is
 * kept negated, so that a node whose first child is not above zero reads back as a leaf; the
 * indexed file sees the positive record numbers.
 */
public class ACUBTreeHandler extends BTreeHandler {
	private final ACUFile file;
	private final int bTreeIndex;

	public ACUBTreeHandler(ACUFile file, int bTreeIndex) {
		this.file = file;
		this.bTreeIndex = bTreeIndex;
	}

	@Override
	bTreeNode getBTreeNode(comparableByteArray keys) {
		// A node with no data pointer. Its key size is the length of the given keys.
		return new ACUBTreeNode(file, getBTreeOrder(), keys, bTreeIndex, keys.length());
	}

	@Override
	bTreeNode getBTreeNode(comparableByteArray keys, Object data) {
		return new ACUBTreeNode(file, getBTreeOrder(), ((ACUFilePointer) data).getRecordKey(), keys, bTreeIndex,
				keys.length());
	}

	@Override
	int compareLocation(Object loc0, Object loc1, boolean allowDuplicates) {
		// Compares absolute values, so a leaf's negated pointer matches the positive record number
		// it stands for.
		long a = Math.abs(((ACUFilePointer) loc0).getRecordKey()), b = Math.abs(((ACUFilePointer) loc1).getRecordKey());
		return a == b ? 0 : (a < b ? -1 : 1);
	}

	@Override
	int getBTreeType() {
		return bTree.ACU_TYPE;
	}

	/**
	 * As many keys as fit when each is compressed to its smallest block (child, sizes and
	 * duplicate count): an ACU node is full when its record has no room left, which its insert
	 * reports, so the key count must not stop it earlier.
	 */
	@Override
	int getBTreeOrder() {
		int dups = file.getDuplicatesAllowed(bTreeIndex) ? 4 : 0;
		// Example: 512-byte nodes with maxKeySize 20 and no duplicates give overhead 32 and order
		// (512-32)/8+1 = 61. With duplicates the overhead is 36 and the order (512-36)/12+1 = 40.
		int overhead = 9 + 3 + maxKeySize + dups;
		return (file.getIndexNodeRecordSize() - overhead) / (8 + dups) + 1;
	}

	private static Object leaf(Object location) {
		// null stays null. The absolute value is negated, so a pointer that is already negated
		// stays negative.
		return location == null ? null : new ACUFilePointer(-Math.abs(((ACUFilePointer) location).getRecordKey()));
	}

	@Override
	int insertKey(comparableByteArray currentKey, Object location) {
		return super.insertKey(currentKey, leaf(location));
	}

	@Override
	int insertKeyAtCursor(comparableByteArray currentKey, Object location, long counterValue) {
		return super.insertKeyAtCursor(currentKey, leaf(location), counterValue);
	}

	@Override
	int setDataForKey(comparableByteArray currentKey, Object currentLocation, Object newLocation) {
		return super.setDataForKey(currentKey, currentLocation, leaf(newLocation));
	}

	@Override
	Object getCurrentLocation() {
		Object location = super.getCurrentLocation();
		// Always hands out the positive record number, whatever sign the leaf stores.
		return location == null ? null : new ACUFilePointer(Math.abs(((ACUFilePointer) location).getRecordKey()));
	}
}
