package com.welbenex.ecs.exec;

/**
 * A record number in an {@link ACUFile}, stored as a 4-byte big-endian signed number: an index
 * node's number, or (negated in the leaves of a tree) a data record's number.
 */
public class ACUFilePointer implements comparableByteArray {
	private long recordKey;

	public ACUFilePointer(long recordKey) {
		this.recordKey = recordKey;
	}

	public ACUFilePointer(byte[] bytes, int offset) {
		// Reads 4 signed bytes, so negated leaf pointers come back negative.
		recordKey = ACUFile.getIntFromBytes(bytes, offset);
	}

	public final long getRecordKey() {
		return recordKey;
	}

	public void writeBytes(byte[] bytes, int offset) {
		// Cast to int, so only values in the int range survive a round trip.
		ACUFile.setBytesFromInt(bytes, offset, (int) recordKey);
	}

	public int compare(comparableByteArray b, boolean rightIso8859) {
		// rightIso8859 has no effect: pointers compare by number.
		return compare(b);
	}

	public int compare(comparableByteArray b) {
		// Compares signed values, so a negated leaf pointer sorts below every positive one.
		// compareLocation in ACUBTreeHandler ignores the sign instead.
		long other = ((ACUFilePointer) b).recordKey;
		return recordKey == other ? 0 : (recordKey < other ? -1 : 1);
	}

	public byte[] toByteArray() {
		byte[] bytes = new byte[4];
		writeBytes(bytes, 0);
		return bytes;
	}

	public void fromByteArray(byte[] bytes) {
		recordKey = ACUFile.getIntFromBytes(bytes, 0);
	}

	public comparableByteArray copy() {
		return new ACUFilePointer(recordKey);
	}

	public int length() {
		return 4;
	}

	public boolean supportsCompareBytes() {
		return false;
	}

	public int compareBytes(byte[] bytes, int offset, int len, boolean truncate) {
		// Compares the pointer's 4 big-endian bytes.
		return bTreeNode.compareBytes(toByteArray(), 0, 4, bytes, offset, len, truncate);
	}

	@Override
	public int hashCode() {
		// Equal record numbers give equal hashes, as equals requires.
		return (int) recordKey;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ACUFilePointer && ((ACUFilePointer) o).recordKey == recordKey;
	}

	/** The pointer as a leaf shows it: the data record number, kept negated in the leaf. */
	public String toStringNegative() {
		return "{ -" + Math.abs(recordKey) + " }";
	}

	@Override
	public String toString() {
		return "{ " + recordKey + " }";
	}
}
