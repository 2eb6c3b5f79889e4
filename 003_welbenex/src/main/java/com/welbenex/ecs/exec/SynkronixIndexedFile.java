/*
 * Adapts the generic B-tree indexed file to an ACUFile store. file_init builds the ACUFile from
 * the key settings and this format's magic bytes and extension, and the file_ methods forward
 * open, close, header and data-record work to it. ACUFilePointer record keys address data records,
 * tree children and data locks alike. Each call to file_getBTreeHandler returns a Handler for the
 * next key tree, counted from 0 after each successful close. Nodes wrap one index node record in a
 * byte buffer; their key blocks are shifted in place on insert, delete and move, and written back
 * by setNode.
 */
package com.welbenex.ecs.exec;

/**
 * The default indexed file format (protocols EC and EISAM): the records and the index are kept as
 * by {@link ACUFile} (data file and header with the magic bytes 10 12 14 29; index file with the
 * extension .eix and the magic bytes 10 12 14 28), but each key's tree uses the default bTree
 * layout: node n holds keys k0..kn-1, each with the child before it (in a leaf, the key's data
 * record), and one more child after the last key.
 * <p>
 * Node record: byte 0 is 1 for a leaf, 0 otherwise (3 when deleted), byte 1 the height, bytes 2-3
 * the number of keys, then from byte 4 one block per key: the key, its child (4 bytes) and its
 * duplicate number (4 bytes).
 */
public class SynkronixIndexedFile extends BTreeIndexedFile {
	/**
	 * Null until file_init runs; the file_is methods report false while it is null.
	 */
	private ACUFile file = null;
	private int nodeSize = -1;
	/**
	 * The index given to the next handler; it is reset to 0 when a close succeeds.
	 */
	private int bTreeIndex = 0;

	@Override
	boolean file_init(String filename) {
		file = null;
		bTreeIndex = 0;
		// Starting at -1 means a file with no keys gets the 512-byte node size.
		int maxKeyLth = -1;
		for (int i = 0; i < numberOfKeys; i++)
			maxKeyLth = Math.max(maxKeyLth, keyLength[i]);
		// Keys of 20 and 120 bytes give a 2048-byte node; keys of at most 100 bytes give 512.
		nodeSize = maxKeyLth > 100 ? 2048 : 512;
		file = new ACUFile(nodeSize, numberOfKeys, recordFrom, recordTo, dependingOn, keyCompression, dataCompression,
				idxFormat, keyLength, keyDuplicates, keyStartLocation, keyOffsets, keyArray, masterRecord, newModes,
				dataLockRecord, idxLockRecord);
		// These values are set on the new ACUFile before the file name is given to it.
		file.dataMagic = 0x29;
		file.indexMagic = 0x28;
		file.indexExtension = ".eix";
		return file_setFilename(filename);
	}

	@Override
	boolean file_setFilename(String filename) {
		if (file == null)
			return false;
		// The status is recorded through setIOStatus, and the method succeeds only when the status
		// is 0.
		int status = file.setFilename(filename);
		setIOStatus(status);
		return status == 0;
	}

	@Override
	int file_open(int mode) {
		return file.open(mode);
	}

	@Override
	int file_close(int mode) {
		int status = file.close(mode);
		// A failed close keeps the handler count, so handlers are numbered from 0 again only after
		// a real close.
		if (status == 0)
			bTreeIndex = 0;
		return status;
	}

	@Override
	int file_close() {
		return file_close(0);
	}

	@Override
	int file_setHeaderInformation() {
		// A file not open for writing has no header to update, and the method reports 0.
		if (!file_isWritable())
			return 0;
		int[] heights = null;
		// The array holds one tree height per key tree; it stays null when no trees exist yet.
		if (keyBTree != null) {
			heights = new int[keyBTree.length];
			for (int i = 0; i < keyBTree.length; i++)
				heights[i] = (int) keyBTree[i].getTreeHeight();
		}
		return file.updateHeaderInformation(keyStartLocation, heights, 0L, 0L);
	}

	@Override
	boolean file_getHeaderInformation() {
		// Each key's start location is read from the header only after the header check passes.
		if (!file.checkHeaderInformation())
			return false;
		for (int i = 0; i < numberOfKeys; i++)
			keyStartLocation[i] = file.getKeyStartLocation(i);
		return true;
	}

	@Override
	BTreeHandler file_getBTreeHandler() {
		// The post-increment gives the first handler index 0, the next 1, and so on.
		return new Handler(file, bTreeIndex++);
	}

	@Override
	Object file_addData(byte[] data) {
		return file_addData(data, 0, data.length);
	}

	@Override
	Object file_addData(byte[] data, int offset, int length) {
		long recordKey = file.addDataRecord(data, offset, length);
		// A negative record key means the record was not added, and the method returns null.
		if (recordKey < 0)
			return null;
		return new ACUFilePointer(recordKey);
	}

	@Override
	int file_removeData(Object location) {
		// Only an ACUFilePointer can locate a record; anything else gets a warning and status -30.
		if (!(location instanceof ACUFilePointer)) {
			warning("SynkronixIndexedFile.file_removeData", "internal error");
			return -30;
		}
		return file.deleteDataRecord(((ACUFilePointer) location).getRecordKey());
	}

	@Override
	final boolean file_isOpen() { return file != null && file.fileIsOpen(); }
	@Override
	final boolean file_isInput() { return file != null && file.isInput(); }
	@Override
	final boolean file_isOutput() { return file != null && file.isOutput(); }
	@Override
	final boolean file_isIO() { return file != null && file.isIO(); }
	@Override
	final boolean file_isExtend() { return file != null && file.isExtend(); }
	@Override
	final boolean file_isWritable() { return file != null && file.isWritable(); }
	@Override
	final boolean file_isReadable() { return file != null && file.isReadable(); }
	@Override
	final boolean file_isNewFile() { return file != null && file.isNewFile(); }

	@Override
	void file_flushCache() {
		if (file != null)
			file.flushCache();
	}

	@Override
	void file_reset() {
		if (file != null)
			file.reset();
	}

	@Override
	boolean file_deleteFile() {
		return file != null && file.deleteFile();
	}

	@Override
	boolean file_dataLock(Object lockObject) {
		if (!(lockObject instanceof ACUFilePointer))
			return false;
		// The lock number is the record key plus one, so record key 0 uses lock 1; unlock applies
		// the same offset so the pair matches.
		return dataLockRecord.lock(((ACUFilePointer) lockObject).getRecordKey() + 1);
	}

	@Override
	boolean file_dataUnlock(Object lockObject) {
		if (!(lockObject instanceof ACUFilePointer))
			return false;
		dataLockRecord.unlock(((ACUFilePointer) lockObject).getRecordKey() + 1);
		return true;
	}

	@Override
	final int file_mapStatusCode(int status) {
		// Status codes pass through unchanged.
		return status;
	}

	/** Drives one key's tree in the default layout. */
	static final class Handler extends BTreeHandler {
		private final ACUFile file;
		private final int bTreeIndex;

		Handler(ACUFile file, int bTreeIndex) {
			this.file = file;
			this.bTreeIndex = bTreeIndex;
		}

		@Override
		bTreeNode getBTreeNode(comparableByteArray keys) {
			// Record key 0 makes the Node constructor add a new, empty leaf record to the file.
			return new Node(file, getBTreeOrder(), 0L, keys);
		}

		@Override
		bTreeNode getBTreeNode(comparableByteArray keys, Object data) {
			// The data must be an ACUFilePointer; its record key names an existing node to load.
			return new Node(file, getBTreeOrder(), ((ACUFilePointer) data).getRecordKey(), keys);
		}

		@Override
		int compareLocation(Object loc0, Object loc1, boolean allowDuplicates) {
			return ((ACUFilePointer) loc0).compare((ACUFilePointer) loc1);
		}

		/** As many keys as fit with one more child after them. */
		@Override
		int getBTreeOrder() {
			// The order is the number of key blocks that fit after the 4 header bytes and the
			// trailing 4-byte child. For example, a 512-byte record with 20-byte keys gives
			// (512-4-4)/28 = 18.
			return (file.getIndexNodeRecordSize() - Node.BASE - 4) / (maxKeySize + 8);
		}
	}

	/** One node of the default layout, stored in one index node record. */
	static final class Node extends bTreeNode {
		/**
		 * The number of header bytes: leaf flag, height and a two-byte key count.
		 */
		static final int BASE = 4;

		private final ACUFile file;
		private final int order;
		private final comparableByteArray keyTemplate;
		private final int keyLength;
		/**
		 * An image of the whole node record; key blocks are edited here and written back by
		 * setNode.
		 */
		private final byte[] buffer;
		private ACUFilePointer location;
		private int numberOfKeys;

		/** A node stored at a record number, or a new node (recordKey 0) added to the file. */
		Node(ACUFile file, int order, long recordKey, comparableByteArray keyTemplate) {
			this.file = file;
			this.order = order;
			this.keyTemplate = keyTemplate;
			this.keyLength = keyTemplate.length();
			this.buffer = new byte[file.getIndexNodeRecordSize()];
			// A positive record key loads an existing node; otherwise a new leaf is appended to
			// the file and its record key becomes the location.
			if (recordKey > 0)
				load(recordKey);
			else {
				setLeaf(true);
				location = new ACUFilePointer(file.addKeyRecord(toBytes()));
			}
		}

		private void load(long recordKey) {
			byte[] bytes = file.getKeyRecord(recordKey);
			// The record returned must be at least as long as the buffer.
			System.arraycopy(bytes, 0, buffer, 0, buffer.length);
			// Only byte value 1 means leaf, so a record marked deleted (3) reads as an inner node.
			setLeaf(buffer[0] == 1);
			setHeight(buffer[1] & 0xFF);
			numberOfKeys = ACUFile.getShortFromBytes(buffer, 2);
			location = new ACUFilePointer(recordKey);
			// The buffer matches the file right after loading, so the node starts clean.
			setDirty(false);
		}

		private byte[] toBytes() {
			// The header is written into the buffer itself, and the method returns that same
			// array.
			buffer[0] = (byte) (isLeaf() ? 1 : 0);
			buffer[1] = (byte) getHeight();
			ACUFile.setBytesFromShort(buffer, 2, numberOfKeys);
			return buffer;
		}

		private int blockSize() {
			return keyLength + 8;
		}

		@Override public Object getLocation() { return location; }
		@Override public int getNumberOfKeys() { return numberOfKeys; }
		@Override public int getMaxKeys() { return order - 1; }
		/**
		 * Order 18 gives at most 17 keys and at least 8.
		 */
		@Override public int getMinKeys() { return (order - 1) / 2; }
		@Override public int getChildLength() { return 4; }
		@Override public int getKeyLength() { return keyLength; }
		/**
		 * With 20-byte keys, key 2 starts at 4 + 28*2 = 60, its child at 80 and its duplicate
		 * count at 84.
		 */
		@Override public int getKeyByteOffset(int keyNumber) { return BASE + blockSize() * keyNumber; }
		@Override public int getChildByteOffset(int childNumber) { return getKeyByteOffset(childNumber) + keyLength; }
		@Override protected byte[] getBuffer() { return buffer; }

		@Override
		public long getDuplicateCount(int keyNumber) {
			// A key number outside the node gives -1.
			if (keyNumber < 0 || keyNumber >= numberOfKeys)
				return -1L;
			return ACUFile.getIntFromBytes(buffer, getChildByteOffset(keyNumber) + 4);
		}

		@Override
		public void setDuplicateCount(int keyNumber, long count) {
			ACUFile.setBytesFromInt(buffer, getChildByteOffset(keyNumber) + 4, count);
		}

		/** A child; null past the last child or where none is stored. */
		@Override
		public Object getChild(int childNumber) {
			// Valid child numbers run from 0 through numberOfKeys, one more than the key count.
			if (childNumber < 0 || childNumber > numberOfKeys)
				return null;
			return super.getChild(childNumber);
		}

		@Override
		protected Object convertBytesToChildObject(int childNumber) {
			long recordKey = ACUFile.getIntFromBytes(buffer, getChildByteOffset(childNumber));
			// A stored record key of 0 means there is no child.
			return recordKey == 0 ? null : new ACUFilePointer(recordKey);
		}

		@Override
		protected boolean convertChildObjectToBytes(Object childObject, int childNumber) {
			return convertChildObjectToBytes(childObject, buffer, getChildByteOffset(childNumber));
		}

		@Override
		protected boolean convertChildObjectToBytes(Object childObject, byte[] bytes, int offset) {
			// Only pointers can be written; anything else returns false and leaves the bytes
			// alone.
			if (!(childObject instanceof ACUFilePointer))
				return false;
			((ACUFilePointer) childObject).writeBytes(bytes, offset);
			return true;
		}

		@Override
		protected comparableByteArray convertBytesToKeyObject(byte[] bytes, int offset, int len) {
			// The template is copied, so decoding never changes it.
			comparableByteArray key = keyTemplate.copy();
			byte[] keyBytes = new byte[len];
			System.arraycopy(bytes, offset, keyBytes, 0, len);
			key.fromByteArray(keyBytes);
			return key;
		}

		@Override
		protected boolean convertKeyObjectToBytes(comparableByteArray keyObject, byte[] bytes, int offset) {
			byte[] keyBytes = keyObject.toByteArray();
			// A key longer than keyLength is cut short; a shorter key leaves the remaining target
			// bytes as they were.
			System.arraycopy(keyBytes, 0, bytes, offset, Math.min(keyBytes.length, keyLength));
			return true;
		}

		@Override
		protected boolean insertKeyIntoBufferAndIncreaseNumberOfKeys(int position, byte[] key, int keyOffset,
				int keyLen, byte[] child, int childOffset, long duplicateCount) {
			int from = getKeyByteOffset(position);
			// the blocks from the position on and the child after the last key move up one block
			int end = getChildByteOffset(numberOfKeys) + 4;
			System.arraycopy(buffer, from, buffer, from + blockSize(), end - from);
			// The key slot is zeroed first, so a short key is padded with zero bytes.
			java.util.Arrays.fill(buffer, from, from + keyLength, (byte) 0);
			System.arraycopy(key, keyOffset, buffer, from, Math.min(keyLen, keyLength));
			System.arraycopy(child, childOffset, buffer, from + keyLength, 4);
			ACUFile.setBytesFromInt(buffer, from + keyLength + 4, duplicateCount);
			numberOfKeys++;
			return true;
		}

		@Override
		protected boolean deleteKeyFromBufferAndDecreaseNumberOfKeys(int position) {
			if (position < 0 || position >= numberOfKeys)
				return false;
			// The blocks after the position slide down one block, dropping the deleted key
			// together with the child stored before it; the trailing child moves down as well.
			int from = getKeyByteOffset(position + 1);
			int end = getChildByteOffset(numberOfKeys) + 4;
			System.arraycopy(buffer, from, buffer, from - blockSize(), end - from);
			numberOfKeys--;
			return true;
		}

		@Override
		protected boolean moveFromNode(bTreeNode sourceNode, int n) {
			Node source = (Node) sourceNode;
			// The count moved is limited by the source's keys and this node's free room. A limit
			// of 0 reports true and a negative limit false.
			n = Math.min(n, Math.min(source.numberOfKeys, getMaxKeys() - numberOfKeys));
			if (n <= 0)
				return n == 0;
			byte[] last = new byte[4];
			// The trailing child is saved, because the appended blocks overwrite its bytes.
			System.arraycopy(buffer, getChildByteOffset(numberOfKeys), last, 0, 4);
			System.arraycopy(source.buffer, source.getKeyByteOffset(0), buffer, getKeyByteOffset(numberOfKeys),
					blockSize() * n);
			numberOfKeys += n;
			// The saved child is put back after the moved blocks, so this node keeps its last
			// child.
			System.arraycopy(last, 0, buffer, getChildByteOffset(numberOfKeys), 4);
			int from = source.getKeyByteOffset(n);
			int end = source.getChildByteOffset(source.numberOfKeys) + 4;
			// The source's remaining blocks and trailing child slide to its start.
			System.arraycopy(source.buffer, from, source.buffer, source.getKeyByteOffset(0), end - from);
			source.numberOfKeys -= n;
			return true;
		}

		@Override
		public bTreeNode getNode(Object pointer, bTreeNode reuseNode) {
			if (pointer == null)
				return null;
			Node node = (Node) reuseNode;
			// The given node object is reloaded in place instead of building a new one; it must be
			// a Node.
			node.load(((ACUFilePointer) pointer).getRecordKey());
			return node;
		}

		@Override
		public bTreeNode getNode(Object pointer) {
			if (pointer == null)
				return null;
			return new Node(file, order, ((ACUFilePointer) pointer).getRecordKey(), keyTemplate);
		}

		/** Stores the node; an emptied node that is not the root and has no child is deleted. */
		@Override
		public void setNode() {
			// An empty non-root node with no first child is written with byte 0 set to 3 and its
			// other bytes unchanged; any other node gets its header refreshed before writing.
			if (numberOfKeys <= 0 && !isRoot() && getChild(0) == null) {
				buffer[0] = 3;
				file.updateKeyRecord(location.getRecordKey(), buffer);
			} else
				file.updateKeyRecord(location.getRecordKey(), toBytes());
			setDirty(false);
		}

		@Override
		public Object getData(Object pointer) {
			if (pointer == null)
				return null;
			return file.getDataRecord(((ACUFilePointer) pointer).getRecordKey());
		}

		@Override
		public bTreeNode newInstance() {
			// The new node is an empty leaf that is already appended to the file.
			return new Node(file, order, 0L, keyTemplate);
		}

		@Override
		public void free() {
			super.free();
			numberOfKeys = 0;
			// The key count and the buffer are cleared after the base class releases the node.
			java.util.Arrays.fill(buffer, (byte) 0);
		}

		@Override
		public String toString() {
			// The text shows the location and key count, then each child with its key in brackets,
			// then the trailing child.
			StringBuilder text = new StringBuilder(location + " " + numberOfKeys + (isLeaf() ? " (leaf)" : "") + ":");
			for (int i = 0; i < numberOfKeys; i++)
				text.append(' ').append(getChild(i)).append('[').append(new String(getKey(i).toByteArray())).append(']');
			return text.append(' ').append(getChild(numberOfKeys)).toString();
		}
	}
}
