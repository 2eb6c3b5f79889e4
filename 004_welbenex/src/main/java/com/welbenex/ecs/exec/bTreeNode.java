package com.welbenex.ecs.exec;

/**
 * One node of a {@link bTree}: keys and child pointers kept in a byte buffer whose layout each
 * file format supplies (MF, ACU, the default format). Key number i is paired with child number
 * i; the default layout also has a child after the last key. In a leaf the children are the
 * data locations of the keys.
 * <p>
 * This class keeps the node's tree state (root, leaf, height, cursor index, cache priority and
 * references, dirty flag) and does the key work in terms of the buffer methods the formats
 * implement.
 */
public abstract class bTreeNode {
	/** The largest key the tree can hold, with its bytes; filled by {@link #getMaxKey()}. */
	protected comparableByteArray MAX_KEY = null;
	protected byte[] maxKeyBytes = null;
	protected int maxKeyLength = 0;

	/**
	 * A node starts as a leaf until set otherwise.
	 */
	private boolean root, leaf = true, dirty;
	/**
	 * -1 means the format does not keep the tree height.
	 */
	private int height, totalHeight = -1;
	private int currentIndex;
	private int referenceCount, priority;

	//------------------------------------------------------------------------------------------------
	// format methods
	//------------------------------------------------------------------------------------------------

	public abstract Object getLocation();
	public abstract int getNumberOfKeys();
	public abstract int getMaxKeys();
	public abstract int getMinKeys();
	public abstract long getDuplicateCount(int keyNumber);
	public abstract void setDuplicateCount(int keyNumber, long count);
	public abstract int getChildLength();
	public abstract int getKeyLength();
	public abstract int getKeyByteOffset(int keyNumber);
	public abstract int getChildByteOffset(int childNumber);
	/** Loads the node stored at a location into reuseNode. */
	public abstract bTreeNode getNode(Object myNodePointer, bTreeNode reuseNode);
	public abstract bTreeNode getNode(Object myNodePointer);
	/** Stores this node at its location. */
	public abstract void setNode();
	/** The data record a leaf child points to. */
	public abstract Object getData(Object myNodePointer);
	/** A new, empty node stored in the same file. */
	public abstract bTreeNode newInstance();

	protected abstract byte[] getBuffer();
	protected abstract Object convertBytesToChildObject(int childNumber);
	protected abstract boolean convertChildObjectToBytes(Object childObject, int childNumber);
	protected abstract boolean convertChildObjectToBytes(Object childObject, byte[] buffer, int offset);
	protected abstract comparableByteArray convertBytesToKeyObject(byte[] buffer, int offset, int len);
	protected abstract boolean convertKeyObjectToBytes(comparableByteArray keyObject, byte[] buffer, int offset);
	protected abstract boolean insertKeyIntoBufferAndIncreaseNumberOfKeys(int keyNumberPosition, byte[] key,
			int keyOffset, int keyLength, byte[] child, int childOffset, long duplicateCount);
	protected abstract boolean deleteKeyFromBufferAndDecreaseNumberOfKeys(int keyNumberPosition);
	/** Appends the first n keys of sourceNode to this node and removes them from the source. */
	protected abstract boolean moveFromNode(bTreeNode sourceNode, int n);

	//------------------------------------------------------------------------------------------------
	// comparison
	//------------------------------------------------------------------------------------------------

	/**
	 * Compares two byte ranges as unsigned bytes: below zero when a sorts first. With truncate,
	 * only the common length is compared, so a shorter range matches every range it begins.
	 */
	public static int compareBytes(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength,
			boolean truncate) {
		// Bytes compare unsigned, so 0x80 sorts after 0x7F.
		int n = Math.min(aLength, bLength);
		for (int i = 0; i < n; i++) {
			int d = (a[aOffset + i] & 0xFF) - (b[bOffset + i] & 0xFF);
			if (d != 0)
				return d < 0 ? -1 : 1;
		}
		// "AB" against "ABC" gives 0 with truncate and -1 without.
		if (truncate || aLength == bLength)
			return 0;
		return aLength < bLength ? -1 : 1;
	}

	/** Compares a stored key with the given bytes: below zero when the stored key sorts first. */
	protected int compareKeyBytes(byte[] bytes, int offset, int len, byte[] keyBytes, int keyOffset, int keyLength,
			boolean truncate) {
		return compareBytes(bytes, offset, len, keyBytes, keyOffset, keyLength, truncate);
	}

	/** Compares the given key bytes with key number i: below zero when the given key sorts first. */
	public int compareKey(int keyNumber, byte[] keyBytes, int offset, int length, boolean truncate) {
		// Negated, so a positive result means the given key sorts after key number i.
		return -compareKeyBytes(getBuffer(), getKeyByteOffset(keyNumber), getKeyLength(), keyBytes, offset, length,
				truncate);
	}

	/**
	 * Sets the current index to the first key not below the given key; true when that key
	 * matches it.
	 */
	public boolean findKey(byte[] keyBytes) {
		// Binary search for the first key not below the given bytes. Only the given length is
		// compared, so with keys AA, AB, BA a search for "B" stops at index 2 and matches.
		int low = 0, high = getNumberOfKeys();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (compareKey(mid, keyBytes, 0, keyBytes.length, true) > 0)
				low = mid + 1;
			else
				high = mid;
		}
		currentIndex = low;
		// When every key sorts below, the index is the number of keys and the result is false.
		return low < getNumberOfKeys() && compareKey(low, keyBytes, 0, keyBytes.length, true) == 0;
	}

	/** The position after the last key not above the given key (where an equal key goes last). */
	private int insertPosition(byte[] keyBytes, int offset, int length) {
		int low = 0, high = getNumberOfKeys();
		while (low < high) {
			int mid = (low + high) >>> 1;
			// Moving right past equal keys puts a new duplicate after the existing ones: inserting
			// B into A, B, B, C gives position 3.
			if (compareKey(mid, keyBytes, offset, length, false) >= 0)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	//------------------------------------------------------------------------------------------------
	// keys and children
	//------------------------------------------------------------------------------------------------

	public comparableByteArray getKey(int keyNumber) {
		return convertBytesToKeyObject(getBuffer(), getKeyByteOffset(keyNumber), getKeyLength());
	}

	public void setKey(int keyNumber, comparableByteArray key) {
		convertKeyObjectToBytes(key, getBuffer(), getKeyByteOffset(keyNumber));
		dirty = true;
	}

	public Object getChild(int childNumber) {
		return convertBytesToChildObject(childNumber);
	}

	/** Copies the bytes of a child into output; false when there is no such child. */
	public boolean getChild(int childNumber, byte[] output, int outputOffset) {
		System.arraycopy(getBuffer(), getChildByteOffset(childNumber), output, outputOffset, getChildLength());
		return true;
	}

	/** The child at the current index. */
	public Object getChild() {
		return getChild(currentIndex);
	}

	public void setChild(int childNumber, Object child) {
		// A null child is stored as zero bytes.
		if (child == null)
			java.util.Arrays.fill(getBuffer(), getChildByteOffset(childNumber),
					getChildByteOffset(childNumber) + getChildLength(), (byte) 0);
		else
			convertChildObjectToBytes(child, childNumber);
		dirty = true;
	}

	/** The key number whose child has the given bytes, from startingKey on, or -1. */
	public int findKeyWithChild(byte[] child, int childOffset, int startingKey) {
		byte[] buffer = getBuffer();
		// Runs to the number of keys inclusive, so the child after the last key is searched too.
		for (int i = startingKey; i <= getNumberOfKeys(); i++)
			if (compareBytes(buffer, getChildByteOffset(i), getChildLength(), child, childOffset, getChildLength(),
					false) == 0)
				return i;
		return -1;
	}

	public int findKeyWithChild(byte[] child, int childOffset) {
		return findKeyWithChild(child, childOffset, 0);
	}

	/** The key number whose child is the given node, or -1. */
	public int findKeyWithChild(bTreeNode node) {
		byte[] child = new byte[getChildLength()];
		// -1 when the node's location cannot be written as child bytes.
		if (!convertChildObjectToBytes(node.getLocation(), child, 0))
			return -1;
		return findKeyWithChild(child, 0, 0);
	}

	public Object getData(int keyNumber) {
		return getData(getChild(keyNumber));
	}

	/**
	 * Inserts a key with its child at a position (-1: in key order, after equal keys); false when
	 * the node is full.
	 */
	public boolean addKey(byte[] key, int keyOffset, int keyLength, byte[] child, int childOffset, int index,
			long duplicateCount) {
		// A full node is left unchanged; the caller has to split it.
		if (getNumberOfKeys() >= getMaxKeys())
			return false;
		// Any out-of-range index, -1 included, means key order.
		if (index < 0 || index > getNumberOfKeys())
			index = insertPosition(key, keyOffset, keyLength);
		// A missing child is inserted as zero bytes.
		if (child == null) {
			child = new byte[getChildLength()];
			childOffset = 0;
		}
		if (!insertKeyIntoBufferAndIncreaseNumberOfKeys(index, key, keyOffset, keyLength, child, childOffset,
				duplicateCount))
			return false;
		// The current index is left on the new key.
		currentIndex = index;
		dirty = true;
		return true;
	}

	public boolean addKey(comparableByteArray key, Object child, int index, long duplicateCount) {
		byte[] keyBytes = key.toByteArray();
		byte[] childBytes = new byte[getChildLength()];
		if (child != null)
			convertChildObjectToBytes(child, childBytes, 0);
		return addKey(keyBytes, 0, keyBytes.length, childBytes, 0, index, duplicateCount);
	}

	public boolean addKey(comparableByteArray key, Object child, int index) {
		return addKey(key, child, index, 1L);
	}

	public boolean addKey(comparableByteArray key, Object child) {
		return addKey(key, child, -1, 1L);
	}

	/** Inserts a copy of key number keyNumber of another node, with its child and duplicate count. */
	public boolean addKey(bTreeNode source, int keyNumber, int index) {
		// The copy keeps the source key's duplicate count.
		byte[] keyBytes = source.getKey(keyNumber).toByteArray();
		byte[] childBytes = new byte[getChildLength()];
		source.getChild(keyNumber, childBytes, 0);
		return addKey(keyBytes, 0, keyBytes.length, childBytes, 0, index, source.getDuplicateCount(keyNumber));
	}

	public boolean deleteKey(int keyNumber) {
		boolean deleted = deleteKeyFromBufferAndDecreaseNumberOfKeys(keyNumber);
		// The node is marked dirty even when the delete fails.
		dirty = true;
		return deleted;
	}

	/** Appends the first n keys of another node to this one, removing them there. */
	public boolean moveFrom(bTreeNode sourceNode, int n) {
		boolean moved = moveFromNode(sourceNode, n);
		dirty = true;
		// Both nodes are marked dirty so both get stored.
		sourceNode.setDirty(true);
		return moved;
	}

	//------------------------------------------------------------------------------------------------
	// the largest key
	//------------------------------------------------------------------------------------------------

	/** The largest key a node of this tree can hold (all bytes 0xFF). */
	public comparableByteArray getMaxKey() {
		// Built once per node object from the key length: length 4 gives FF FF FF FF.
		if (MAX_KEY == null) {
			maxKeyLength = getKeyLength();
			maxKeyBytes = new byte[maxKeyLength];
			java.util.Arrays.fill(maxKeyBytes, (byte) 0xFF);
			MAX_KEY = convertBytesToKeyObject(maxKeyBytes, 0, maxKeyLength);
		}
		return MAX_KEY;
	}

	public byte[] getMaxKeyBytes() {
		getMaxKey();
		return maxKeyBytes;
	}

	public int getMaxKeyLength() {
		getMaxKey();
		return maxKeyLength;
	}

	public boolean lastKeyIsMaxKey() {
		if (getNumberOfKeys() == 0)
			return false;
		getMaxKey();
		// Full-length comparison, so only a key that is all 0xFF bytes counts.
		return compareKey(getNumberOfKeys() - 1, maxKeyBytes, 0, maxKeyLength, false) == 0;
	}

	public boolean isBelowMinimum() {
		return getNumberOfKeys() < getMinKeys();
	}

	public boolean isBelowOrAtMinimum() {
		return getNumberOfKeys() <= getMinKeys();
	}

	//------------------------------------------------------------------------------------------------
	// tree state
	//------------------------------------------------------------------------------------------------

	public boolean isRoot() { return root; }
	public void setRoot(boolean root) { this.root = root; }
	public boolean isLeaf() { return leaf; }
	public void setLeaf(boolean leaf) { this.leaf = leaf; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	/** The height of the whole tree when the format keeps it, else -1. */
	public int getTotalHeightOfTree() { return totalHeight; }
	public void setTotalHeightOfTree(int height) { totalHeight = height; }
	public int getCurrentIndex() { return currentIndex; }
	public void setCurrentIndex(int index) { currentIndex = index; }
	public boolean isDirty() { return dirty; }
	public void setDirty(boolean dirty) { this.dirty = dirty; }
	public int getReferenceCount() { return referenceCount; }
	public void setReferenceCount(int count) { referenceCount = count; }
	public void increaseReferenceCount() { referenceCount++; }
	public int getPriority() { return priority; }
	public void increasePriority() { priority++; }

	/** Forgets the node's state so the object can hold another node. */
	public void free() {
		// The cached largest key and the tree height are kept.
		root = false;
		leaf = true;
		dirty = false;
		height = 0;
		currentIndex = 0;
		referenceCount = 0;
		priority = 0;
	}
}
