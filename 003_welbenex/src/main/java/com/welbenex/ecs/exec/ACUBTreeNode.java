package com.welbenex.ecs.exec;

/**
 * <code>ACUBTreeNode</code> extends the <code>bTreeNode</code> class to implement
 * the methods which manage and access AcuCobol index nodes.
 */
public class ACUBTreeNode extends bTreeNode {
    /** Enables debugging code. */
    public static final boolean debugMode = false;
    /** Debugging routine. */
    public static void debug(String text) {
        System.out.println("ACUBTreeNode: " + text);
    }

    private ACUFile file = null;
    private ACUFilePointer currentLocation = null;
    private comparableByteArray keyTemplate = null;
    private int bTreeIndex = -1;
    private byte[] mainBuffer = null;
    private int numberOfKeys = 0;
    private int maxKeys;
    private int minKeys;
    private int keyLength;
    private int childLength;
    private long[] duplicateCount;
    private boolean allowsDuplicates = false;
    private boolean nodeIsDeleted = false;
    /**
     * Construct a new node of the given order, using the key template,
     * and which will be part of the bTree numbered 'bTreeIndex'.
     * A new key record is added to the file for this node.
     *
     * @param file		The AcuCobol file.
     * @param order		The B-tree order.
     * @param nodeKeyTemplate	A 'template' for new nodes as they are created.
     * @param bTreeIndex	The index number of the B-tree of which this node is a part.
     * @param keyTemplateLength
     */
    public ACUBTreeNode(ACUFile file, int order, comparableByteArray nodeKeyTemplate, int bTreeIndex, int keyTemplateLength) {
        this.maxKeys = order - 1;
        this.minKeys = maxKeys / 2;
        duplicateCount = new long[maxKeys];
        keyTemplate = nodeKeyTemplate;
        keyLength = nodeKeyTemplate.length();
        childLength = 4;
        this.bTreeIndex = bTreeIndex;
        this.file = file;
        this.allowsDuplicates = file.getDuplicatesAllowed(bTreeIndex);
        this.mainBuffer = new byte[file.getIndexNodeRecordSize()];
        long currentRecordKey = file.addKeyRecord(toByteArray());
        this.currentLocation = new ACUFilePointer(currentRecordKey);
    }

    /**
     * This constructor is accessed by <code>newInstance</code>.
     *
     * @param file		The AcuCobol file.
     * @param order		The order of this B-tree.
     * @param recordKey		The record key allocated to this node.
     * @param nodeKeyTemplate	See the other constructor.
     * @param bTreeIndex	The index number of the B-tree of which this node is a part.
     * @param keyTemplateLength
     */
    public ACUBTreeNode(ACUFile file, int order, long recordKey, comparableByteArray nodeKeyTemplate, int bTreeIndex, int keyTemplateLength) {
        this.maxKeys = order - 1;
        this.minKeys = maxKeys / 2;
        duplicateCount = new long[maxKeys];
        keyTemplate = nodeKeyTemplate;
        keyLength = nodeKeyTemplate.length();
        childLength = 4;
        this.bTreeIndex = bTreeIndex;
        this.file = file;
        this.allowsDuplicates = file.getDuplicatesAllowed(bTreeIndex);
        this.mainBuffer = new byte[file.getIndexNodeRecordSize()];
        byte[] bytes = file.getKeyRecord(recordKey);
        if(recordKey != 0) {
            fromByteArray(bytes);
        }
        this.currentLocation = new ACUFilePointer(recordKey);
    }

    /**
     * Returns the 'location' of this logical node, an <code>ACUFilePointer</code>
     * holding its record key.
     */
    public final Object getLocation() { return currentLocation; }

    /** Returns the number of keys currently occupying this node. */
    public final int getNumberOfKeys() { return numberOfKeys; }

    /** Returns the maximum number of keys this node can hold. */
    public final int getMaxKeys() { return maxKeys; }

    /** Returns the minimum number of keys this node MUST hold.  */
    public final int getMinKeys() { return minKeys; }

    /**
     * Returns the duplicate count for the key in the specified index.
     *
     * @param keyNumber	0 <= keyNumber < node.getNumberOfKeys()
     * @return		The number of duplicates stored for this key, or -1 if 'keyNumber' is out of range.
     */
    public final long getDuplicateCount(int keyNumber) {
        if (keyNumber < 0 || keyNumber >= numberOfKeys)
            return -1;
        else
            return duplicateCount[keyNumber];
    }

    /**
     * Sets the duplicate count for the key in the specified index.
     *
     * @param keyNumber	0 <= keyNumber < node.getNumberOfKeys()
     * @param count	The duplicate count for this key.
     */
    public final void setDuplicateCount(int keyNumber, long count) {
        duplicateCount[keyNumber] = count;
    }

    /** Returns the number of bytes required for the pointer to a node. */
    public final int getChildLength() { return childLength; }

    /** Returns the (fixed) number of bytes required for a key in this node. */
    public final int getKeyLength() {
        return keyLength;
    }

    // Applies the 'differ-from-last' key block at 'index' onto 'lastKey'
    // and returns the offset past the block.
    private int getFullKey(byte[] buffer, byte[] lastKey, int index) {
        index += getChildLength() + 2;
        if (allowsDuplicates)
            index += 4;
        // The block ends one byte past the size byte plus its value. For example, a size byte of 4
        // at offset 40 ends the block at 45.
        int offsetPastLastChar = index + (buffer[index] & 0x00FF) + 1;
        int differCharPos = (buffer[index + 1] & 0x00FF) - 1;
        if (differCharPos < 0)
            return offsetPastLastChar;
        // Skips the size and differ bytes. The remaining bytes overwrite lastKey starting at the
        // differ position.
        index += 2;
        while (index < offsetPastLastChar) {
            lastKey[differCharPos++] = buffer[index++];
        }
        return offsetPastLastChar;
    }

    // Builds a 'full key' from the compressed keys stored in this node.
    // Note: NOT 'final' because it may be overridden in subclasses.
    /**
     * Rebuilds the full key stored at 'offset' by applying every compressed key
     * from the first key up to 'offset'.
     * If a 127 value sits at 'offset' right after a zero byte, the key is returned as all 127s.
     *
     * @param bytes	The node buffer.
     * @param offset	The offset of the searched-for key.
     * @return the full key at 'offset', or null if 'offset' is past the end of the key blocks.
     */
    public byte[] getFullKeyFromBytes(byte[] bytes, int offset) {
        // The limit is read from mainBuffer even when 'bytes' is another array, so callers pass
        // mainBuffer.
        int endKVB = ACUFile.getShortFromBytes(mainBuffer, 1) + 3;
        if (offset > endKVB) {
            return null;
        }
        // The first block stores its key uncompressed: child(4) + 2 + [dup 4] + size byte + 2
        // bytes of B-tree index, so the key starts at 12, or at 16 with duplicates.
        int index;
        if (allowsDuplicates)
            index = 16;
        else
            index = 12;
        byte[] fullKey = new byte[keyLength];
        System.arraycopy(bytes, index, fullKey, 0, keyLength);
        index += keyLength;
        // A lone 127 byte preceded by a differ byte of 0 marks the max key. It is expanded to
        // keyLength bytes of 127. The byte must lie inside the key blocks: a last key equal to its
        // predecessor stores no byte, and what follows the blocks is left over from earlier moves.
        if (index < offset
                && offset < endKVB
                && bytes[offset] == (byte) 0x007F
                && bytes[offset - 1] == 0) {

            // Max key.
            for (int i = 0; i < keyLength; i++)
                fullKey[i] = (byte) 0x007F;
            return fullKey;
        }
        boolean isFirstKey = true;
        // Keys are delta-encoded, so every block before 'offset' must be replayed in order to
        // rebuild this one.
        while (index < offset) {
            index = getFullKey(mainBuffer, fullKey, index);
            isFirstKey = false;
        }
        // A rebuilt key starting with 127 is treated as the max key and filled out to its full
        // length.
        if (!isFirstKey && fullKey[0] == (byte) 0x007F) {
            for (int i = 0; i < keyLength; i++)
                fullKey[i] = (byte) 0x007F;
        }
        return fullKey;
    }

    /**
     * Walks the blocks to find where block 'keyNumber' starts. The first block's size byte sits at
     * offset 9 (13 with duplicates), which is the same child+2(+4) step used for the others.
     */
    private final int getOffsetForKeyInfo(int keyNumber) {
        int index = 3;
        int childLen = getChildLength();
        for (int i = 0; i < keyNumber; i++) {
            index += childLen + 2;
            if (allowsDuplicates)
                index += 4;
            index += (mainBuffer[index] & 0x00FF) + 1;
        }
        return index;
    }

    /** Returns the offset of the stored key at keyNumber. */
    public final int getKeyByteOffset(int keyNumber) {
        // The first key is stored whole right after the two B-tree index bytes.
        if (keyNumber == 0) {
            if (allowsDuplicates)
                return 16;
            return 12;
        }
        int index = getOffsetForKeyInfo(keyNumber);
        int childLen = getChildLength();
        // Skips the child, the 2 bytes, the optional count, and the size and differ bytes to reach
        // the suffix.
        index += childLen + 2;
        if (allowsDuplicates)
            index += 6;
        else
            index += 2;
        return index;
    }

    /** Returns the offset of the stored child at 'childNumber'. */
    public final int getChildByteOffset(int childNumber) {
        if (childNumber == 0)
            return 3;
        return getOffsetForKeyInfo(childNumber);
    }

    /**
     * Returns a class-specific object corresponding to the child at 'childNumber'.
     *
     * @param childNumber	0 <= childNumber < node.getNumberOfKeys()
     * @return		A <code>Object</code> object.
     */
    public Object getChild(int childNumber) {
        if (childNumber >= getNumberOfKeys())
            return null;
        return super.getChild(childNumber);
    }

    /**
     * Writes the (class-specific) bytes of the child at 'childNumber'.
     */
    public boolean getChild(int childNumber, byte[] bytes, int offset) {
        if (childNumber >= getNumberOfKeys())
            return false;
        return super.getChild(childNumber, bytes, offset);
    }

    /**
     * Returns the first index position of 'childBytes' at 'offset'.
     * NOTE: This method assumes that children are unique in the node.
     *
     * @param childBytes The child bytes to be found.
     * @param offset A position for 'childBytes'.
     * @param startIndex Keys below this position are ignored.
     * @return -1, or the 0-based k where child[k] is the same 'value' as childBytes.
     */
    public int findKeyWithChild(byte[] childBytes, int offset, int startIndex) {
        int count = startIndex;
        byte[] buffer = getBuffer();
        int numKeys = getNumberOfKeys();
        int childLength = getChildLength();
        // A linear scan that compares raw child-pointer bytes, starting at startIndex.
        while (count < numKeys
                && compareBytes(
                buffer, getChildByteOffset(count), childLength,
                childBytes, offset, childLength, false) != 0)
            count++;
        if (count < numKeys) // Succesful!
            return count;
        return -1;
    }

    /**
     * Loads the <code>bTreeNode</code> pointed to by 'myNodePointer' into 'reuseNode'.
     *
     * @param myNodePointer	An <code>ACUFilePointer</code> object.
     * @param reuseNode		A 'preallocated' <code>bTreeNode</code> of the right subclassed type
     *				to contain the contents of the node pointed to by 'myNodePointer'.
     * @return			'Fresh' contents of <code>bTreeNode</code> pointed to by 'myNodePointer'.
     */
    public final bTreeNode getNode(Object myNodePointer, bTreeNode reuseNode) {
        if (myNodePointer == null)
            return null;
        ACUFilePointer nodePointer = (ACUFilePointer) myNodePointer;

        ACUBTreeNode node = (ACUBTreeNode) reuseNode;
        long recordKey = nodePointer.getRecordKey();
        // Reuses the caller's node object, but it must still get a fresh location because the
        // record key changes.
        node.fromByteArray(file.getKeyRecord(recordKey));
        node.currentLocation = new ACUFilePointer(recordKey);
        return node;
    }

    /**
     * Retrieves a new instantiation of the <code>bTreeNode</code> pointed to by 'myNodePointer'.
     *
     * @param myNodePointer	An <code>ACUFilePointer</code> object.
     * @return			'Fresh' contents of <code>bTreeNode</code> pointed to by 'myNodePointer'.
     */
    final public bTreeNode getNode(Object myNodePointer) {
        if (myNodePointer == null)
            return null;
        return newInstance(((ACUFilePointer) myNodePointer).getRecordKey());
    }

    /**
     * Stores this <code>bTreeNode</code> in the file, or deletes its key record
     * if it is empty and not the root.
     */
    public final void setNode() {
        if (currentLocation == null)
            return;
        // An emptied non-root node gives up its key record. The root is always written back, even
        // when empty.
        if (numberOfKeys <= 0 && !isRoot()) {
            file.deleteKeyRecord(currentLocation.getRecordKey());
        } else {
            file.updateKeyRecord(currentLocation.getRecordKey(), toByteArray());
        }
    }

    /**
     * Returns the data record associated with 'myNodePointer'.
     *
     * @param myNodePointer	An <code>ACUFilePointer</code> object.
     * @return			The data record for the pointer's record key.
     */
    final public Object getData(Object myNodePointer) {
        if(myNodePointer == null)
            return null;
        long recKey = ((ACUFilePointer) myNodePointer).getRecordKey();
        // A negative record key is treated as its absolute value.
        if(recKey < 0)
            recKey = -recKey;
        return file.getDataRecord(recKey);
    }

    /** Returns a brand new bTreeNode of the same subclass as 'this' bTreeNode. */
    final public bTreeNode newInstance() {
        return new ACUBTreeNode(file, maxKeys + 1, keyTemplate, bTreeIndex, keyLength);
    }

    /** Returns a bTreeNode loaded from the key record 'recordKey'. */
    final public bTreeNode newInstance(long recordKey) {
        return new ACUBTreeNode(file, maxKeys + 1, recordKey, keyTemplate, bTreeIndex, keyLength);
    }

    // Load header info about this node.
    private final boolean fromByteArray(byte[] tempBytes) {
        if (tempBytes == null)
            return false;

        // The buffer copy and the header fields must agree. The key count is derived by walking
        // the blocks up to endKVB rather than being stored.
        nodeIsDeleted = (tempBytes[0] & 0x00FF) == 3;
        int endKVB = ACUFile.getShortFromBytes(tempBytes, 1) + 3;

        int index = 3;
        int i = 0;
        while (index < endKVB)
            index = fromKeyValueBlockBytes(i++, index, tempBytes);
        numberOfKeys = i;
        // The B-tree index is read from the 2 bytes just before the first key.
        if (allowsDuplicates)
            bTreeIndex = ACUFile.getShortFromBytes(tempBytes, 14);
        else
            bTreeIndex = ACUFile.getShortFromBytes(tempBytes, 10);
        System.arraycopy(tempBytes, 0, mainBuffer, 0, tempBytes.length);
        return true;
    }

    // Return the offset of the next key to be read.
    private int fromKeyValueBlockBytes(int i, int index, byte[] tempBytes) {
        if (i == 0) {
            long childPointer = ACUFile.getIntFromBytes(tempBytes, index);
            // A child pointer of 0 or less in the first block marks this node as a leaf.
            setLeaf(childPointer <= 0);
            if (allowsDuplicates) {
                // The duplicate count of the first block sits at child + 2 bytes.
                duplicateCount[i] = ACUFile.getIntFromBytes(tempBytes, index + 6);
                // Worked example without duplicates: 3 + 9 + keyLength lands on the first block's
                // end. With keyLength 10 that is 22.
                index += 13 + keyLength;
            }
            else {
                index += 9 + keyLength;
            }
            return index;
        }

        // This is not a "first child" block.
        int childLen = getChildLength();
        index += childLen + 2;
        if (allowsDuplicates) {
            duplicateCount[i] = ACUFile.getIntFromBytes(tempBytes, index);
            index += 4;
        }
        index = (tempBytes[index] & 0x00FF) + index + 1;
        return index;
    }

    // Writes the header info into mainBuffer and returns it.
    private final byte[] toByteArray() {
        // Changes are made in place on mainBuffer. This pass only walks the blocks and then stamps
        // the B-tree index and status bytes.
        byte[] tempBytes = mainBuffer;
        int index = 3;
        for (int i = 0; i < numberOfKeys; i++)
            index = toKeyValueBlockBytes(i, index);
        if (allowsDuplicates) {
            tempBytes[14] = (byte) ((bTreeIndex >> 8) & 0x00FF);
            tempBytes[15] = (byte) (bTreeIndex & 0x00FF);
        }
        else {
            tempBytes[10] = (byte) ((bTreeIndex >> 8) & 0x00FF);
            tempBytes[11] = (byte) (bTreeIndex & 0x00FF);
        }

        if (nodeIsDeleted)
            tempBytes[0] = 3;
        else
            tempBytes[0] = 1;

        return tempBytes;
    }

    // Return the offset of the next key to be saved.
    private int toKeyValueBlockBytes(int i, int index) {
        if (i == 0) {
            index += 9 + keyLength;
            if (allowsDuplicates)
                index += 4;
            return index;
        }

        // This is not a "first child" block.
        int childLen = getChildLength();
        index += childLen + 2;
        if (allowsDuplicates) {
            index += 4;
        }
        index = (mainBuffer[index] & 0x00FF) + index + 1;
        return index;
    }

    /**
     * Clears out all info without changing the bTree, keyTemplate.
     */
    public void free()
    {
        super.free();
        numberOfKeys = 0;
        duplicateCount = new long[maxKeys];
    }

    /**
     * Display <code>Node</code> contents.
     *
     * @return		A <code>String</code> object with all the Node contents.
     */
    public final String toString() {
        String text = "";
        try {
            boolean showData = false;
            boolean showDuplicateCount = true;

            String lineSep = RuntimeEnvironment.getGlobalParameter("line.separator");
            int numKeys = getNumberOfKeys();
            Object l = getLocation();
            String loc = "";
            if (l != null)
                loc = l.toString();
            text = loc + " " + numKeys + ": ";
            if (isRoot())
                text += "(Root) ";
            else
                text += "       ";
            // Print the node. If it's a leaf node, print the data.
            if (isLeaf()) {
                text += "x ";
                for (int count = 0; count < numKeys; count++) {
                    ACUFilePointer child = (ACUFilePointer) getChild(count);
                    text += child.toStringNegative();
                    if (showData)
                        text += ":" + new String((byte[]) getData(child));
                    if (showDuplicateCount)
                        text += "[" + getKey(count).toString() + ", " + duplicateCount[count] + "]";
                    else 
                        text += "[" + getKey(count).toString() + "]";
                }
                text += lineSep;
            }
            else {
                text += "  ";
                for (int count = 0; count < numKeys; count++) {
                    text += getChild(count);
                    text += "[" + getKey(count).toString() + "]";
                }

                text += lineSep;
            }
        }
        catch (Exception ex) {}
        return text;
    }

    // Returns the raw node buffer.
    protected final byte[] getBuffer() { return mainBuffer; }

    // The following methods convert between ACUFilePointer and the bytes.
    protected Object convertBytesToChildObject(int childNumber) {
        if (childNumber >= getNumberOfKeys())
            return null;
        int offset = getChildByteOffset(childNumber);
        return new ACUFilePointer(mainBuffer, offset);
    }

    protected boolean convertChildObjectToBytes(Object childObject, int childNumber) {
        if (childObject == null)
            return false;
        int offset = getChildByteOffset(childNumber);
        return convertChildObjectToBytes(childObject, mainBuffer, offset);
    }

    protected boolean convertChildObjectToBytes(Object childObject, byte[] bytes, int offset) {
        if (childObject == null)
            return false;
        try {
            ((ACUFilePointer) childObject).writeBytes(bytes, offset);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns a key object built from the key bytes at 'offset'.
     *
     * @param bytes	The bytes holding the key.
     * @param offset	The offset of the key in 'bytes'.
     * @param len	The key length, used when 'bytes' is not this node's buffer.
     * @return		A <code>comparableByteArray</code> object, or null.
     */
    protected comparableByteArray convertBytesToKeyObject(byte[] bytes, int offset, int len) {
        if (bytes == null)
            return null;
        comparableByteArray keyObject = keyTemplate.copy();
        byte[] keyBytes;
        if (bytes != mainBuffer) {
            keyBytes = new byte[len];
            System.arraycopy(bytes, offset, keyBytes, 0, len);
        }
        else {
            // bytes IS mainBuffer.
            // Convert from an internal 'differ-from-last' key to a 'full key'.
            keyBytes = getFullKeyFromBytes(bytes, offset);
            if (keyBytes == null)
                return null;
        }
        keyObject.fromByteArray(keyBytes);
        return keyObject;
    }

    // Return the 1-based position of the first differing byte, 0 if none differ, -1 if either key is null.
    private int getDifferPoint(byte[] lastKey, int lastKeyOffset, byte[] curKey, int curKeyOffset) {
        if (curKey == null || lastKey == null)
            return -1;
        int min = keyLength;
        int curLen = curKey.length - curKeyOffset;
        int lastLen = lastKey.length - lastKeyOffset;
        if (curLen < min)
            min = curLen;
        if (lastLen < min)
            min = lastLen;
        for (int i = 0; i < min; i++) {
            if (curKey[curKeyOffset++] != lastKey[lastKeyOffset++])
                return i + 1;
        }
        return 0;
    }

    private boolean convertKeyObjectToBytes(byte[] keyBytes, byte[] bytes, int offset) {
        return convertKeyObjectToBytes(keyBytes, 0, keyLength, bytes, offset);
    }

    /**
     * Accepts 'keyLength' bytes starting at 'keyBytesOffset' in 'keyBytes', and stores the
     * proper minimal amount into the ACU index node in-place, recompressing the following keys.
     *
     * @param keyBytes		The full key bytes to be stored.
     * @param keyBytesOffset	The offset of the key in 'keyBytes'.
     * @param keyLength		The key length.
     * @param bytes		The node buffer.
     * @param offset		The offset in 'bytes' as to where the key will be stored.
     * @return			true upon 'fully' successful store of the key.
     */
    protected boolean convertKeyObjectToBytes(byte[] keyBytes, int keyBytesOffset, int keyLength, byte[] bytes, int offset) {
        // Source bytes inside our own buffer are decoded first, because the shifts below would
        // overwrite them.
        if (keyBytes == mainBuffer) {
            keyBytes = getFullKeyFromBytes(keyBytes, keyBytesOffset);
            keyBytesOffset = 0;
        }
        int nextKeyOffset;
        // The next key's offset is found by following the current block's size byte and stepping 8
        // (+4) bytes into the next block.
        if (allowsDuplicates && offset == 16 || !allowsDuplicates && offset == 12) {
            nextKeyOffset = (bytes[offset - 3] & 0x00FF) + (offset - 3) + 1 + 8;
            if (allowsDuplicates)
                nextKeyOffset += 4;
        }
        else {
            nextKeyOffset = (bytes[offset - 2] & 0x00FF) + (offset - 2) + 1 + 8;
            if (allowsDuplicates)
                nextKeyOffset += 4;
        }
        // The first key is rewritten whole. The next key is then re-encoded against it, because
        // its delta depends on this key.
        if (allowsDuplicates && offset == 16 || !allowsDuplicates && offset == 12) {
            // Special 'FIRST KEY' situation.
            byte[] nextBytes = getFullKeyFromBytes(bytes, nextKeyOffset);
            System.arraycopy(keyBytes, keyBytesOffset, bytes, offset, keyLength);
            if (nextBytes != null)
                return convertKeyObjectToBytes(nextBytes, bytes, nextKeyOffset);
            return true;
        }

        // This is an internal index node key.
        // Check if it's a MAX KEY
        boolean isMaxKey = keyBytes[keyBytesOffset] == (byte) 0x007F;
        if (isMaxKey)
            return true;

        // Steps back to the previous block's key area. The result only needs to lie inside or
        // before the previous block, because getFullKeyFromBytes replays every block below it.
        int lastKeyOffset = offset - 8;
        if (allowsDuplicates)
            lastKeyOffset -= 4;
        lastKeyOffset -= 8;

        byte[] lastKeyBytes = getFullKeyFromBytes(bytes, lastKeyOffset);
        int differ = getDifferPoint(lastKeyBytes, 0, keyBytes, keyBytesOffset) - 1;

        int nextOffset = (bytes[offset - 2] & 0x00FF) + (offset - 2) + 1;
        int curDiffer = (bytes[offset - 1] & 0x00FF) - 1;
        // When the differ point is unchanged, the block size is unchanged and the suffix can be
        // overwritten in place.
        if (differ == curDiffer) {
            // Simple "don't move anything" situation.
            if (differ < 0)
                return true;
            byte[] nextBytes = getFullKeyFromBytes(bytes, nextKeyOffset);

            System.arraycopy(keyBytes, differ + keyBytesOffset, bytes, offset, keyLength - differ);

            if (nextBytes != null)
                return convertKeyObjectToBytes(nextBytes, bytes, nextKeyOffset);
            return true;
        }
        // The stored key length changes, so the following blocks must be shifted.
        int endKVB = ACUFile.getShortFromBytes(bytes, 1) + 3;

        // Suffix lengths, new vs old. For example, with keyLength 5: new differ 2 gives 3 bytes
        // and old differ 4 gives 1 byte, so delta is +2 and everything after this block shifts
        // right by 2.
        int delta1 = differ;
        if (delta1 < 0)
            delta1 = 0;
        else
            delta1 = keyLength - delta1;
        int delta2 = curDiffer;
        if (delta2 < 0)
            delta2 = 0;
        else
            delta2 = keyLength - delta2;
        int delta = delta1 - delta2;

// The shift happens only when the grown blocks still fit in the record. Otherwise nothing is moved
// and false is returned.
if (bytes != null && delta + endKVB < bytes.length) {
            System.arraycopy(bytes, nextOffset, bytes, nextOffset + delta, endKVB - nextOffset);
            // A differ of -1 (identical to the previous key) stores no suffix.
            if (differ >= 0) {
                System.arraycopy(keyBytes, keyBytesOffset + differ, bytes, offset, keyLength - differ);
            }
            bytes[offset - 2] = (byte) ((bytes[offset - 2] & 0x00FF) + delta);
            bytes[offset - 1] = (byte) (differ + 1);
            ACUFile.setBytesFromShort(bytes, 1, endKVB - 3 + delta);
            // Each rewrite cascades to the next key, since that key's delta was computed against
            // the old value of this one.
            byte[] nextBytes = getFullKeyFromBytes(bytes, nextKeyOffset + delta);
            if (nextBytes != null)
                return convertKeyObjectToBytes(nextBytes, bytes, nextKeyOffset + delta);

            return true;
}

        return false;
    }

    /**
     * Treats the keyObject as a complete 'keyLength' object, and stores it
     * into 'bytes' at 'offset'.
     *
     * @param keyObject		Any supported key object to be stored.
     * @param bytes		The node buffer.
     * @param offset		The offset in 'bytes' as to where 'keyObject' will be stored.
     * @return			true upon 'fully' successful write of 'keyObject'.
     */
    protected boolean convertKeyObjectToBytes(comparableByteArray keyObject, byte[] bytes, int offset) {
if (keyObject == null)
    return false;
        byte[] keyBytes = keyObject.toByteArray();

        return convertKeyObjectToBytes(keyBytes, bytes, offset);
    }

    /**
     * Inserts a key and its child at 'keyNumberPosition' into the
     * <code>Node</code>, and updates the number of keys
     * (returned by getNumberOfKeys()) in this node.
     *
     * @param keyNumberPosition		The location for the key in the bTreeNode, 0 <= keyNumberPosition <= getNumberOfKeys().
     * @param keyBytes		The bytes of the key to be inserted.
     * @param keyOffset		The offset of the key in 'keyBytes'.
     * @param keyLen		The key length.
     * @param childBytes	The bytes of the child to be inserted.
     * @param childOffset	The offset of the child in 'childBytes'.
     * @param duplicateCount	The duplicate count for the key.
     * @return			true if the key was added, false otherwise.
     */
    protected boolean insertKeyIntoBufferAndIncreaseNumberOfKeys(
    	int keyNumberPosition, byte[] keyBytes, int keyOffset, int keyLen, byte[] childBytes, int childOffset, long duplicateCount) {
        return inner_insertKeyIntoBufferAndIncreaseNumberOfKeys(keyNumberPosition, keyBytes, keyOffset, keyLen, childBytes, childOffset, duplicateCount);
    }
    private boolean inner_insertKeyIntoBufferAndIncreaseNumberOfKeys(
    	int keyNumberPosition, byte[] keyBytes, int keyOffset, int keyLen, byte[] childBytes, int childOffset, long duplicateCount) {

        int endKVB = ACUFile.getShortFromBytes(mainBuffer, 1) + 3;

        int sourceOffset; // Offset for moving clauses from this position.
        int nextKeyOffset;
        if (keyNumberPosition == 0) {
            sourceOffset = 3;
            nextKeyOffset = sourceOffset + 9;
        }
        else {
            sourceOffset = getOffsetForKeyInfo(keyNumberPosition);
            nextKeyOffset = sourceOffset + 8;
        }
        if (allowsDuplicates)
            nextKeyOffset += 4;
        // A max key in a non-first slot is written as a fixed 3-byte tail: size 2, differ 0, and
        // one 127 byte.
        boolean isMaxKey = keyBytes[keyOffset] == (byte) 0x007F;
        if (isMaxKey && keyNumberPosition > 0) {
            // A max key is stored as a single 127 byte.
            mainBuffer[nextKeyOffset] = (byte) 0x007F;
            mainBuffer[nextKeyOffset - 2] = 2;
            mainBuffer[nextKeyOffset - 1] = 0;
            int childLen = getChildLength();
            System.arraycopy(childBytes, childOffset, mainBuffer, sourceOffset, childLen);
            mainBuffer[sourceOffset + childLen] = 0;
            mainBuffer[sourceOffset + childLen + 1] = 0;
            this.duplicateCount[keyNumberPosition] = duplicateCount;
            int count = 8;
            if (allowsDuplicates) {
                count += 4;
                ACUFile.setBytesFromInt(mainBuffer, sourceOffset + 6, duplicateCount);
            }
            // Grows the used length by a block of child+2(+4)+size+differ+1, which is 9 bytes or
            // 13 with duplicates.
            ACUFile.setBytesFromShort(mainBuffer, 1, endKVB - 3 + count + 1);
            numberOfKeys++;
            return true;
        }
        byte[] nextKeyBytes = null;
        // The key currently in this slot is decoded before the buffer is moved, so it can be
        // re-encoded after the new key.
        if (keyNumberPosition < numberOfKeys) {
            nextKeyBytes = getFullKeyFromBytes(mainBuffer, nextKeyOffset);
        }

        if (keyNumberPosition == 0) {
            if (nextKeyBytes != null) {
                // Insert at position 0 pushes the old first key down to position 1 as a compressed
                // block. The new key then takes the uncompressed first slot. The buffer is saved
                // so a failed re-encode can be rolled back. That block needs its head of 8 (12) bytes
                // and the part of the old key that differs from the new one, and no more.
                int differ = getDifferPoint(keyBytes, keyOffset, nextKeyBytes, 0) - 1;
                if (endKVB + (allowsDuplicates ? 12 : 8) + (differ < 0 ? 0 : keyLength - differ) >= mainBuffer.length) {
                    return false;
                }
                byte[] savedBytes = new byte[endKVB];
                System.arraycopy(mainBuffer, 0, savedBytes, 0, endKVB);
                if (!insertKeyIntoBufferAndIncreaseNumberOfKeys(1, nextKeyBytes, 0, keyLength, mainBuffer, sourceOffset, this.duplicateCount[0])) {
                    return false;
                }
                System.arraycopy(keyBytes, keyOffset, mainBuffer, nextKeyOffset, keyLen);
                nextKeyOffset += keyLength + 8;
                if (allowsDuplicates)
                    nextKeyOffset += 4;
                if (!convertKeyObjectToBytes(nextKeyBytes, mainBuffer, nextKeyOffset)) {
                    System.arraycopy(savedBytes, 0, mainBuffer, 0, endKVB);
                    numberOfKeys--;
                    return false;
                }
            }
            else {
                System.arraycopy(keyBytes, keyOffset, mainBuffer, nextKeyOffset, keyLen);
                // The first block's size byte covers the 2 B-tree index bytes plus the key.
                mainBuffer[nextKeyOffset - 3] = (byte) (keyLength + 2);
                ACUFile.setBytesFromShort(mainBuffer, 1, nextKeyOffset + keyLength - 3);
                numberOfKeys++;
            }
            int childLen = getChildLength();
            System.arraycopy(childBytes, childOffset, mainBuffer, sourceOffset, childLen);
            mainBuffer[sourceOffset + childLen] = 0;
            mainBuffer[sourceOffset + childLen + 1] = 0;
            this.duplicateCount[keyNumberPosition] = duplicateCount;
            if (allowsDuplicates) {
                ACUFile.setBytesFromInt(mainBuffer, sourceOffset + 6, duplicateCount);
            }
            return true;
        }

        int lastKeyOffset = getKeyByteOffset(keyNumberPosition - 1);
        byte[] lastKeyBytes = getFullKeyFromBytes(mainBuffer, lastKeyOffset);
        // The block size depends on how much of the new key differs from its predecessor. For
        // example, with keyLength 10 and differ 6, the block is 4 + 8 = 12 bytes, or 16 with
        // duplicates.
        int differ = getDifferPoint(lastKeyBytes, 0, keyBytes, keyOffset) - 1;
        int displacement;
        if (differ < 0)
            displacement = 8;
        else
            displacement = (keyLength - differ) + 8;
        if (allowsDuplicates)
            displacement += 4;

        int destOffset = sourceOffset + displacement;
        int totalBytesToMove = mainBuffer.length - sourceOffset - displacement;
        // The insert is refused when the block would not fit in the record. The buffer is left
        // untouched in that case.
        if (endKVB + displacement >= mainBuffer.length) {
            return false;
        }
        if (keyNumberPosition < numberOfKeys)
            System.arraycopy(mainBuffer, sourceOffset, mainBuffer, destOffset, totalBytesToMove);

        numberOfKeys++;
        int delta;
        int deltaOffset;
        if (differ < 0) {
            delta = 0;
            deltaOffset = 0;
        }
        else {
            delta = (keyLength - differ);
            deltaOffset = differ;
        }
        if (delta > 0)
            System.arraycopy(keyBytes, deltaOffset, mainBuffer, nextKeyOffset, delta);

        int childLen = getChildLength();
        System.arraycopy(childBytes, childOffset, mainBuffer, sourceOffset, childLen);

        mainBuffer[sourceOffset + childLen] = 0;
        mainBuffer[sourceOffset + childLen + 1] = 0;

        // Duplicate counts are kept parallel to the key blocks, so they shift right along with
        // them.
        if (numberOfKeys <= maxKeys)
            System.arraycopy(this.duplicateCount, keyNumberPosition, this.duplicateCount, keyNumberPosition + 1, numberOfKeys - keyNumberPosition - 1);
        this.duplicateCount[keyNumberPosition] = duplicateCount;
        if (allowsDuplicates) {
            ACUFile.setBytesFromInt(mainBuffer, sourceOffset + 6, duplicateCount);
        }
        mainBuffer[nextKeyOffset - 2] = (byte) (delta + 1);
        mainBuffer[nextKeyOffset - 1] = (byte) (differ + 1);

        ACUFile.setBytesFromShort(mainBuffer, 1, endKVB - 3 + displacement);
        // The key that followed must be re-encoded against the inserted key, at its shifted
        // offset.
        if (nextKeyBytes != null) {
            return convertKeyObjectToBytes(nextKeyBytes, mainBuffer, nextKeyOffset + displacement);
        }
        return true;
    }

    /**
     * Removes the key at 'keyNumberPosition' from the
     * <code>Node</code>, and updates the number of keys
     * (returned by getNumberOfKeys()) in this node.
     * NB: It is assumed that the caller handles the children.
     *
     * @param keyNumberPosition		The location of the key in the bTreeNode.
     * @return			true if the key was removed, false otherwise.
     */
    protected boolean deleteKeyFromBufferAndDecreaseNumberOfKeys(
    	int keyNumberPosition) {
        boolean flag = false;
        try {
            flag = inner_deleteKeyFromBufferAndDecreaseNumberOfKeys(keyNumberPosition);
        }
        catch (Exception ex) {
        }
        return flag;
    }

    protected boolean inner_deleteKeyFromBufferAndDecreaseNumberOfKeys(int keyNumberPosition) {
        int numKeys = getNumberOfKeys();

        if (keyNumberPosition < 0 || keyNumberPosition >= numKeys) {
            return false;
        }
        int destOffset; // Offset for moving clauses from this position.
        int deletedKeyOffset;
        int sourceOffset;
        int sourceKeyOffset;
        // Deleting the first key promotes the second key to the uncompressed first slot. Its
        // child, flag bytes and count move into block 0.
        if (keyNumberPosition == 0) {
            destOffset = 3;
            deletedKeyOffset = destOffset + 9;
            if (allowsDuplicates)
                deletedKeyOffset += 4;
            sourceOffset = (mainBuffer[deletedKeyOffset - 3] & 0x00FF) + (deletedKeyOffset - 3) + 1;
            sourceKeyOffset = sourceOffset + 8;
            if (allowsDuplicates)
                sourceKeyOffset += 4;
        }
        else {
            // Offset, including 'rec size' and 'first char' bytes.
            destOffset = getOffsetForKeyInfo(keyNumberPosition);
            deletedKeyOffset = destOffset + 8;
            if (allowsDuplicates)
                deletedKeyOffset += 4;
            sourceOffset = (mainBuffer[deletedKeyOffset - 2] & 0x00FF) + (deletedKeyOffset - 2) + 1;
            sourceKeyOffset = sourceOffset + 8;
            if (allowsDuplicates)
                sourceKeyOffset += 4;
        }

        int endKVB = ACUFile.getShortFromBytes(mainBuffer, 1) + 3;

        // The following key is decoded before any bytes move, since its delta is relative to the
        // key being removed.
        byte[] sourceKeyBytes = getFullKeyFromBytes(mainBuffer, sourceKeyOffset);
        // If last key deleted, just adjust the size and return.
        if (sourceKeyBytes == null) {
            // A null following key means the deleted key was the last one. Only the length is
            // trimmed.
            ACUFile.setBytesFromShort(mainBuffer, 1, endKVB - (sourceOffset - destOffset) - 3);
            numberOfKeys--;
            return true;
        }
        int lenToCopy = getChildLength() + 2;
        System.arraycopy(mainBuffer, sourceOffset, mainBuffer, destOffset, lenToCopy);
        if (allowsDuplicates)
            System.arraycopy(mainBuffer, sourceOffset + lenToCopy, mainBuffer, destOffset + lenToCopy, 4);
        if (sourceKeyBytes != null) {
            // A following max key keeps its fixed encoding and becomes the new end of the key
            // blocks.
            if (keyNumberPosition > 0 && sourceKeyBytes[0] == (byte) 0x007F) {
                mainBuffer[deletedKeyOffset] = (byte) 0x007F;
                mainBuffer[deletedKeyOffset - 1] = 0;
                mainBuffer[deletedKeyOffset - 2] = 2;
                // Shift the duplicate counts down.
                if (keyNumberPosition + 1 < maxKeys)
                    System.arraycopy(duplicateCount, keyNumberPosition + 1, duplicateCount, keyNumberPosition, numberOfKeys - keyNumberPosition - 1);
                ACUFile.setBytesFromShort(mainBuffer, 1, deletedKeyOffset + 1 - 3);
                numberOfKeys--;
                return true;
            }
            else if (keyNumberPosition == 0) {
                // The following key is written whole over the deleted first key, which never grows
                // the node. The now-redundant following block is then cut out below.
                if (!convertKeyObjectToBytes(sourceKeyBytes, mainBuffer, deletedKeyOffset)) {
                    return false;
                }
            }
        }
        // The length is reread because the re-encode may have grown or shrunk the blocks.
        endKVB = ACUFile.getShortFromBytes(mainBuffer, 1) + 3;

        // Past the first key, the deleted block itself is cut (its size byte is still in place).
        destOffset = getOffsetForKeyInfo(keyNumberPosition == 0 ? 1 : keyNumberPosition);

        deletedKeyOffset = destOffset + 8;
        if (allowsDuplicates)
            deletedKeyOffset += 4;
        sourceOffset = (mainBuffer[deletedKeyOffset - 2] & 0x00FF) + (deletedKeyOffset - 2) + 1;

        try {
            int totalBytesToMove = mainBuffer.length - sourceOffset;
            System.arraycopy(mainBuffer, sourceOffset, mainBuffer, destOffset, totalBytesToMove);
            // Adjust the duplicate counts....
            if (keyNumberPosition + 1 < maxKeys)
                System.arraycopy(duplicateCount, keyNumberPosition + 1, duplicateCount, keyNumberPosition, numberOfKeys - keyNumberPosition - 1);
            numberOfKeys--;
            ACUFile.setBytesFromShort(mainBuffer, 1, endKVB - (sourceOffset - destOffset) - 3);
            // The following key, now in the deleted slot, was stored as a difference from the
            // deleted key. It is re-encoded against its new predecessor only now, so that its growth
            // (at most the deleted suffix) fits in the room the cut block left.
            return keyNumberPosition == 0 || convertKeyObjectToBytes(sourceKeyBytes, mainBuffer, deletedKeyOffset);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Moves 'n' keys from 'sourceNode' to this bTreeNode.
     *
     * @param sourceNode	The bTreeNode from which to move the keys.
     * @param n		The number of keys to move.
     */
    protected boolean moveFromNode(bTreeNode sourceNode, int n) {
        boolean flag = false;
        try {
            flag = inner_moveFromNode(sourceNode, n);
        }
        catch (Exception ex) {
        }
        return flag;
    }
    /**
     * Appends the first n keys of sourceNode to this node. n is clamped to the source size and to
     * the free slots, and false is returned whenever clamping happened.
     */
    private boolean inner_moveFromNode(bTreeNode sourceNode, int n) {
        if (n == 0)
            return true;
        boolean returnValue = true;
        if (sourceNode.getNumberOfKeys() < n) {
            returnValue = false;
            n = sourceNode.getNumberOfKeys();
        }
        if (numberOfKeys + n > getMaxKeys()) {
            returnValue = false;
            n = getMaxKeys() - numberOfKeys;
        }
        try {
            int endKVB = ACUFile.getShortFromBytes(mainBuffer, 1) + 3;
            ACUBTreeNode source = (ACUBTreeNode) sourceNode;
            int keyNumberPosition = getNumberOfKeys();
            numberOfKeys += n;
            int ourOffset = getOffsetForKeyInfo(keyNumberPosition);
            byte[] sourceBuffer = source.getBuffer();
            int sourceOffset = source.getOffsetForKeyInfo(0);
            int nextOffset = sourceOffset;
            // With duplicates, delta (10) reaches the size byte, since 6 + 4 equals child + 2 +
            // count.
            int delta = 6;

            if (allowsDuplicates)
                delta += 4;
            // The loop sums block lengths so the whole run can be copied with one arraycopy.
            for (int i = 0; i < n; i++) {
                nextOffset += delta;
                nextOffset += (sourceBuffer[nextOffset] & 0x00FF) + 1;
            }
            int totalBytesToMove = nextOffset - sourceOffset;
            // Copy entire segment of keys in one byte move operation.
            System.arraycopy(sourceBuffer, sourceOffset, mainBuffer, ourOffset, totalBytesToMove);
            System.arraycopy(source.duplicateCount, 0, this.duplicateCount, keyNumberPosition, n);

            ACUFile.setBytesFromShort(mainBuffer, 1, endKVB - 3 + totalBytesToMove);

            // Fix the last-moved internal key if applicable.
            if (keyNumberPosition > 0) {
                int lastOffset = getOffsetForKeyInfo(keyNumberPosition - 1);
                int lastKeyOffset = lastOffset + 8;
                if (allowsDuplicates)
                    lastKeyOffset += 4;
                byte[] keyBytes = getFullKeyFromBytes(mainBuffer, lastKeyOffset);
                if (keyBytes != null && !convertKeyObjectToBytes(keyBytes, mainBuffer, lastKeyOffset))
                    returnValue = false;
            }

            // Now fix the following internal key in the source node, discarding the key
            // but leaving the offset [leftMostChild] block in place.
            endKVB = ACUFile.getShortFromBytes(sourceBuffer, 1) + 3;

            int destOffset = sourceOffset;
            sourceOffset = nextOffset;
            int sourceKeyOffset = sourceOffset + 8;
            if (allowsDuplicates)
                sourceKeyOffset += 4;
            byte[] sourceKeyBytes = null;
            // Remaining source keys close the gap, and the new first source key is written back
            // uncompressed at offset 12 or 16.
            if (source.getNumberOfKeys() > n) {
                // Move clauses down.
                sourceKeyBytes = source.getFullKeyFromBytes(sourceBuffer, sourceKeyOffset);
                System.arraycopy(sourceBuffer, sourceOffset, sourceBuffer, destOffset, 6);
                int nextSourceOffset = (sourceBuffer[sourceOffset + delta] & 0x00FF) + (sourceOffset + delta) + 1;
                int nextDestOffset = (sourceBuffer[destOffset + delta] & 0x00FF) + (destOffset + delta) + 1;
                int amount = sourceBuffer.length - nextSourceOffset;
                if (amount > 0)
                    System.arraycopy(sourceBuffer, nextSourceOffset, sourceBuffer, nextDestOffset, amount);
                int first = 12;
                if (allowsDuplicates)
                    first = 16;
                System.arraycopy(sourceKeyBytes, 0, sourceBuffer, first, keyLength);
                ACUFile.setBytesFromShort(sourceBuffer, 1, endKVB - nextSourceOffset + keyLength + first - 3);
            }
            else {
                // No keys are left in the source, so the length is cut back to the header alone.
                ACUFile.setBytesFromShort(sourceBuffer, 1, endKVB - (sourceOffset - 3) - 3);
            }
            source.numberOfKeys -= n;
            if (source.numberOfKeys > 0)
                System.arraycopy(source.duplicateCount, n, source.duplicateCount, 0, source.numberOfKeys);
        }
        catch (Throwable ex) {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Compares the key at 'offset' in 'bytes' with the key in 'fullKeyBytes'.
     *
     * @param bytes		The bytes holding the key; may be this node's buffer.
     * @param offset		The offset of the key in 'bytes'.
     * @param len		The key length in 'bytes'.
     * @param fullKeyBytes	The key to which we want to compare.
     * @param fullKeyOffset	Key offset in fullKeyBytes.
     * @param fullKeyLength	Compare at most so many bytes.
     * @param truncate		Whether truncation applies on equality.
     * @return <0, 0 or >0 as the comparison result.
     */
    protected int compareKeyBytes(byte[] bytes, int offset, int len, byte[] fullKeyBytes, int fullKeyOffset, int fullKeyLength, boolean truncate) {
        if (bytes != mainBuffer) {
            return compareBytes(bytes, offset, len, fullKeyBytes, fullKeyOffset, fullKeyLength, truncate);
        }
        // 'bytes' is this mainBuffer, so rebuild the full key first.
        byte[] fullBytes = getFullKeyFromBytes(bytes, offset);

        // Now we can do the natural absolute comparison.
        return compareBytes(fullBytes, 0, keyLength, fullKeyBytes, fullKeyOffset, fullKeyLength, truncate);
    }

    protected boolean hasVariableKeyLengths() {
        return true;
    }

    /**
     * A key is stored as its difference from the key before it, so a new value is put in by a
     * delete and an insert, which keep the key after it as it was.
     */
    @Override
    public void setKey(int keyNumber, comparableByteArray key) {
        Object child = getChild(keyNumber);
        long count = getDuplicateCount(keyNumber);
        deleteKey(keyNumber);
        addKey(key, child, keyNumber, count);
    }

    /**
     * Returns true if the last key in this node is the max key.
     */

    public boolean lastKeyIsMaxKey() {
        if (getNumberOfKeys() == 0)
            return false;
        getMaxKey();
        // Relies on getMaxKey having filled maxKeyBytes and maxKeyLength.
        return compareKey(getNumberOfKeys() - 1, maxKeyBytes, 0, maxKeyLength, false) == 0;
    }

    /** Returns a comparable byte array holding a "very large" number completely filling a key. */
    public comparableByteArray getMaxKey() {
        if (MAX_KEY != null)
            return MAX_KEY;
        MAX_KEY = keyTemplate.copy();
        if (MAX_KEY instanceof Numeric) {
            ((Variable) MAX_KEY).moveAll((char) 0x007F);
            int len = MAX_KEY.toByteArray().length;
            MAX_KEY = Variable.newVariableOfSize(len);
            maxKeyBytes = new byte[len];
            for (int i = 0; i < len; i++)
                maxKeyBytes[i] = (byte) 0x007F;
            maxKeyLength = len;
            MAX_KEY.fromByteArray(maxKeyBytes);
        }
        else if (MAX_KEY instanceof VariableList) {
            int len = 0;
            for (Variable oneVar : ((VariableList) MAX_KEY).getList()) {
                oneVar.moveAll((char) 0x007F);
                len += oneVar.toByteArray().length;
            }
            MAX_KEY = Variable.newVariableOfSize(len);
            maxKeyBytes = new byte[len];
            for (int i = 0; i < len; i++)
                maxKeyBytes[i] = (byte) 0x007F;
            maxKeyLength = len;
            MAX_KEY.fromByteArray(maxKeyBytes);
        }
        else if (MAX_KEY instanceof Variable) {
            ((Variable) MAX_KEY).moveAll((char) 0x007F);
            int len = MAX_KEY.toByteArray().length;
            maxKeyBytes = new byte[len];
            for (int i = 0; i < len; i++)
                maxKeyBytes[i] = (byte) 0x007F;
            maxKeyLength = len;
        }
        return MAX_KEY;
    }

    /**
     * Fullness is judged by free record space, not by key counts, because compressed keys vary in
     * size. A node is below minimum when it could still take numKeys + 1 more keys.
     */
    public boolean isBelowMinimum() {
        int numKeys = getNumberOfKeys();
        return getCanHoldKeys(numKeys + 1);
    }

    public boolean isBelowOrAtMinimum() {
        int numKeys = getNumberOfKeys();
        return getCanHoldKeys(numKeys) || getCanHoldKeys(numKeys + 1);
    }

    public boolean isAtMinimum() {
        int numKeys = getNumberOfKeys();
        return getCanHoldKeys(numKeys) && !getCanHoldKeys(numKeys + 1);
    }

    // Estimates from the average space per key whether 'numKeys' more keys fit in the node.
    public boolean getCanHoldKeys(int numKeys) {
        int nodeSize = file.getIndexNodeRecordSize();
        int spaceUsed = ACUFile.getShortFromBytes(mainBuffer, 1);
        int endKVB = spaceUsed + 3;
        int spaceLeft = nodeSize - endKVB;
        int curNumKeys = getNumberOfKeys();
        if (curNumKeys > 0) {
            int spacePerKey = spaceUsed / curNumKeys;
            return spacePerKey * numKeys < spaceLeft;
        }
        // An empty node falls back to the count of uncompressed keys that fit.
        return numKeys <= getMaxNonCompressedKeys();
    }

    /**
     * Worst case, with every key stored whole. Example: keyLength 10, record 512, no duplicates
     * gives (512 - 22) / 18 + 1 = 28.
     */
    private int getMaxNonCompressedKeys() {
        int maxKeySize = keyLength;
        int nodeSize = file.getIndexNodeRecordSize();
        int keyOverhead = maxKeySize + 8;
        if (allowsDuplicates)
            keyOverhead += 4;
        int nodeOverhead = 9 + (3 + maxKeySize);
        if (allowsDuplicates)
            nodeOverhead += 4;
        return (nodeSize - nodeOverhead) / keyOverhead + 1;
    }

    // Stores the height of this tree in the file.
    public void setTotalHeightOfTree(int h) {
        file.setHeightOfTree(bTreeIndex, h);
    }

    public int getTotalHeightOfTree() {
        return (int) file.getHeightOfTree(bTreeIndex);
    }
}
