package com.welbenex.ecs.exec;

import java.nio.charset.Charset;

//***************************************************************************
//****                                                                   ****
//**                     MFBTreeNode Class (files)                         **
//****                                                                   ****
//***************************************************************************

/**
* MFBTreeNode implements a single node in a B+ Tree whose nodes are stored as
* key records in an MFFile.
*
*/
public class MFBTreeNode extends bTreeNode {

    public static final Charset debugcs = Charset.forName("iso-8859-1");
    public static final boolean debugMode = false;

    public static void debug (String text) {
        System.out.println("MFBTreeNode: " + text);
    }

    // indexed file
    private MFFile file = null;

    // location in the file
    private MFFilePointer currentLocation = null;

    // sample key stored in the B+ Tree
    private comparableByteArray keyTemplate = null;

    // index of the key over which this B+ Tree is built
    private int bTreeIndex = -1;

    // local node buffer
    private byte[] mainBuffer = null;

    //  number of keys currently in this node
    private int numberOfKeys = 0;

    // maximum number of keys allowed:
    private int maxKeys;

    // minimum number of keys allowed:
    private int minKeys;

    // fixed length of each key (in bytes):
    private int keyLength;

    // fixed length of each child pointer (in bytes):
    private int childLength;

    // array of duplicate counts, one for each key:
    private long[] duplicateCount;

    // key start in buffer:
    private int keyBase;

    //************************************************************************
    //****                      public methods                            ****
    //************************************************************************

    /**
    * Constructor: create a new node and add it to the file.
    *
    * @param file
    * @param order
    * @param nodeKeyTemplate
    * @param bTreeIndex
    * @param keyTemplateLength
    */
    public MFBTreeNode (MFFile file, int order, comparableByteArray nodeKeyTemplate, int bTreeIndex, int keyTemplateLength) {

        // An order of N allows N-1 keys per node and half of that, rounded down, as the minimum;
        // order 5 gives maxKeys 4 and minKeys 2.
        maxKeys = order - 1;
        minKeys = maxKeys / 2;
        duplicateCount = new long[maxKeys];

        keyTemplate = nodeKeyTemplate;
        keyLength = nodeKeyTemplate.length ();

        // Key-value blocks start after the index header and a two-byte field holding the end
        // offset of the blocks and the toggle flag.
        keyBase = file.getIdxHeaderSize () + 2;
        childLength = file.getFilePointerSize ();

        this.bTreeIndex = bTreeIndex;
        this.file = file;

        // The buffer is sized to one whole index node record, so every node written has the same
        // length whatever its key count.
        mainBuffer = new byte[file.getIndexNodeRecordSize ()];

        // insert this node into the file
        long currentRecordKey = file.addKeyRecord (toByteArray ());
        currentLocation = new MFFilePointer (currentRecordKey, file.isIdx8 ());

    }

    /**
    * Constructor: create an object for an existing node located in the file.
    *
    * @param file
    * @param order
    * @param recordKey
    * @param nodeKeyTemplate
    * @param bTreeIndex
    * @param keyTemplateLength
    */
    public MFBTreeNode (MFFile file, int order, long recordKey, comparableByteArray nodeKeyTemplate, int bTreeIndex, int keyTemplateLength) {

        maxKeys = order - 1;
        minKeys = maxKeys / 2;
        duplicateCount = new long[maxKeys];

        keyTemplate = nodeKeyTemplate;
        keyLength = nodeKeyTemplate.length ();

        keyBase = file.getIdxHeaderSize () + 2;
        childLength = file.getFilePointerSize ();

        this.bTreeIndex = bTreeIndex;
        this.file = file;

        mainBuffer = new byte[file.getIndexNodeRecordSize ()];

        // get this node from the file:
        byte[] bytes = file.getKeyRecord (recordKey);
        fromByteArray (bytes);
        currentLocation = new MFFilePointer (recordKey, file.isIdx8 ());

    }

    /**
    * Return the location of this node.
    *
    * @return
    */
    @Override
    public final Object getLocation () {

        return currentLocation;

    }

    /**
    * Return the current number of keys in this node.
    *
    * @return
    */
    @Override
    public final int getNumberOfKeys () {

        return numberOfKeys;

    }

    @Override
    public final int getMaxKeys () {

        return maxKeys;

    }

    @Override
    public final int getMinKeys () {

        return minKeys;

    }

    /**
    * Return the duplicate count of a key, or -1 if the key does not exist.
    *
    * @param keyNumber
    * @return
    */
    @Override
    public final long getDuplicateCount (int keyNumber) {

        if (keyNumber >= 0 && keyNumber < numberOfKeys) {
            return duplicateCount[keyNumber];
        }
        return -1L;

    }

    @Override
    public final void setDuplicateCount (int keyNumber, long count) {

        duplicateCount[keyNumber] = count;

    }

    @Override
    public final int getChildLength () {

        return childLength;

    }

    @Override
    public final int getKeyLength () {

        return keyLength;

    }

    @Override
    public final int getKeyByteOffset (int keyNumber) {

        return keyBase + (keyLength + childLength) * keyNumber;

    }

    @Override
    public final int getChildByteOffset (int childNumber) {

        return keyBase + (keyLength + childLength) * childNumber + keyLength;

    }

    /**
    * Get a child object, if it exists.  We override this method here to check
    * for a request for a child that is beyond the number of existing keys.  If
    * the request is valid, we call the same method in the super class.
    *
    * @param childNumber Number of the child requested, relative to zero.
    * @return Child object, or null if the child does not exist.
    */
    @Override
    public Object getChild (int childNumber) {

        if (childNumber < getNumberOfKeys () && childNumber >= 0) {
            return super.getChild (childNumber);
        }
        return null;

    }

    /**
    * Get the child object at a given position in the node.  We override this
    * method here to check for a request for a child that is beyond the number
    * of existing keys.  If the request is valid, we call the same method in
    * the super class.
    *
    * @param childNumber Number of the child requested, relative to zero.
    * @param canonicalOutput
    * @param outputOffset
    * @return
    */
    @Override
    public boolean getChild (int childNumber, byte[] canonicalOutput, int outputOffset) {

        if (childNumber < getNumberOfKeys () && childNumber >= 0) {
            return super.getChild (childNumber, canonicalOutput, outputOffset);
        }
        return false;

    }

    /**
    * Find a key number with a specified child value.
    *
    * @param canonicalChild
    * @param childOffset
    * @param startingKey
    * @return
    */
    @Override
    public int findKeyWithChild (byte[] canonicalChild, int childOffset, int startingKey) {

        int count = startingKey;
        byte[] buffer = getBuffer ();
        int numKeys = getNumberOfKeys ();

        while (count < numKeys) {
            if (compareBytes (buffer, getChildByteOffset (count), childLength,
                              canonicalChild, childOffset, childLength,
                              false) == 0) {
                break;
            }
            ++count;
        }
        if (count < numKeys) {
            return count;
        }
        return -1;

    }

    /**
    * Get a node from the file, loading it into the supplied node object.
    *
    * @param myNodePointer
    * @param reuseNode
    * @return
    */
    @Override
    public final bTreeNode getNode (Object myNodePointer, bTreeNode reuseNode) {

        if (myNodePointer == null) {
            return null;
        }

        MFFilePointer nodePointer = (MFFilePointer)myNodePointer;
        // A reuse node of another bTreeNode class makes this cast throw ClassCastException.
        MFBTreeNode node = (MFBTreeNode)reuseNode;

        long recordKey = nodePointer.getRecordKey ();
        node.fromByteArray (file.getKeyRecord (recordKey));
        node.currentLocation = new MFFilePointer (recordKey, file.isIdx8 ());

        return node;

    }

    /**
    * Get a node from the file.
    *
    * @param myNodePointer
    * @return
    */
    @Override
    public final bTreeNode getNode (Object myNodePointer) {

        if (myNodePointer == null) {
            return null;
        }
        return newInstance (((MFFilePointer)myNodePointer).getRecordKey ());

    }

    /**
    * Set this node into the file.  We use the same node pointer object to
    * specify where the node is stored.  An empty non-root node is deleted
    * from the file instead.
    */
    @Override
    public final void setNode () {

        if (currentLocation == null) {
            return;
        }

        if (numberOfKeys <= 0 && !isRoot ()) {
            file.deleteKeyRecord (currentLocation.getRecordKey ());
        }
        else {
            file.updateKeyRecord (currentLocation.getRecordKey (), toByteArray ());
        }

    }

    /**
    * Get the data record referenced by a file pointer.
    *
    * @param myNodePointer
    * @return
    */
    @Override
    public final Object getData (Object myNodePointer) {

        if (myNodePointer == null) {
            return null;
        }
        long recordKey = ((MFFilePointer)myNodePointer).getRecordKey ();
        return file.getDataRecord (recordKey);

    }

    /**
    * Get a new instance of this node class.  The new instance is added to
    * the file.
    *
    * @return
    */
    @Override
    public final bTreeNode newInstance () {

        return new MFBTreeNode (file, maxKeys + 1, keyTemplate, bTreeIndex, keyLength);

    }

    /**
    * Create a node object for an existing node in the file at a specified
    * record key.
    *
    * @param recordKey
    * @return
    */
    public final bTreeNode newInstance (long recordKey) {

        return new MFBTreeNode (file, maxKeys + 1, recordKey, keyTemplate, bTreeIndex, keyLength);

    }

    //************************************************************************
    //****                         private methods                        ****
    //************************************************************************

    // security flag, toggled on each write and stored in the top bit of the
    // first header byte and of the height byte at the end of the buffer:
    boolean securityFlag = false;

    /**
    * Build a node object from a byte array.
    *
    * @param tempBytes
    * @return
    */
    private final boolean fromByteArray (byte[] tempBytes) {

        if (tempBytes == null) {
            return false;
        }

        // get the key compression data:
        boolean suppressLeading = file.getSuppressLeadingChars (bTreeIndex);
        boolean suppressTrailing = file.getSuppressTrailingSpaces (bTreeIndex);
        boolean suppressDuplicates = false;
        // Duplicate suppression applies only when the key both allows duplicates and asks for
        // suppression.
        if (file.getSuppressDuplicateKeys (bTreeIndex) && file.getDuplicatesAllowed (bTreeIndex)) {
            suppressDuplicates = true;
        }

        // get the security (switch) flag from  the first bit of the header:
        int hdr = file.getIdxHeaderSize ();
        // The top bit of the first header byte is the flag, not part of the end offset decoded
        // below.
        boolean securityFlag1 = (tempBytes[hdr] & 0x80) != 0;

        // get the security flag from the first bit of the height byte:
        int end = tempBytes.length - (file.isIdx8 () ? 1 : 3);
        boolean securityFlag2 = (tempBytes[end] & 0x80) != 0;

        // if not an IDX8 file, check the two trailing bytes:
        if (!file.isIdx8 ()) {
            // The trailing-byte check has no effect: nothing happens whichever way it goes.
            if ((tempBytes[end + 1] | tempBytes[end + 2]) != 0) {
            }
        }

        // get the end offset of the key-value blocks in this record.  The
        // security flag is the leading bit of the first byte, so we mask it
        // off (AND with 0x7F).
        int endKVB = (tempBytes[hdr] & 0x7F) << 8 | (tempBytes[hdr + 1] & 0xFF);

        // walk all of the key-value blocks to count the keys:
        int index = file.getIdxHeaderSize () + 2;
        int i = 0;
        this.keyBase = index;

        // Keys are fixed length here, so each block is keyLength + pointer size bytes and the
        // count is (endKVB - keyBase) / that size, assuming endKVB lands on a block boundary.
        while (index < endKVB) {
            index = fromKeyValueBlockBytes (i, index, suppressLeading, suppressTrailing, suppressDuplicates, tempBytes);
            ++i;
        }

        // store our number of keys:
        numberOfKeys = i;

        // get the byte before the height byte, which is the index number of
        // the key over which the bTree is indexed.
        this.bTreeIndex = tempBytes[end - 1] & 0xFF;

        // get the height byte, which is the current height of this node:
        int height = tempBytes[end] & 0x7F;
        super.setHeight (height);

        // determine whether this node is a leaf (height = 0):
        super.setLeaf (height == 0);

        // update our node buffer:
        System.arraycopy (tempBytes, 0, mainBuffer, 0, tempBytes.length);

        return true;

    }

    /**
    * Step over one key-value block, returning the offset of the next one.
    *
    * @param i
    * @param index
    * @param suppressLeading
    * @param suppressTrailing
    * @param suppressDuplicates
    * @param tempBytes
    * @return
    */
    private int fromKeyValueBlockBytes (int i, int index, boolean suppressLeading,
                                        boolean suppressTrailing, boolean suppressDuplicates,
                                        byte[] tempBytes) {

        // skip over the key:
        index += keyLength;

        // skip over the child pointer:
        index += file.getFilePointerSize ();

        return index;

    }

    /**
    * Write the node information into the main buffer and return it.
    *
    * @return
    */
    private final byte[] toByteArray () {

        // Writes go straight into mainBuffer, and the returned array is that same buffer, not a
        // copy.
        byte[] tempBytes = mainBuffer;

        // toggle the security flag on each write:
        securityFlag = !securityFlag;

        int hdr = file.getIdxHeaderSize ();
        // The header is set before the end offset because the offset lives in the two bytes just
        // after it.
        file.setRecordHeader (tempBytes, 2);
        int index = hdr + 2;

        // get the key compression data:
        boolean suppressLeading = file.getSuppressLeadingChars (bTreeIndex);
        boolean suppressTrailing = file.getSuppressTrailingSpaces (bTreeIndex);
        boolean suppressDuplicates = false;
        if (file.getSuppressDuplicateKeys (bTreeIndex) && file.getDuplicatesAllowed (bTreeIndex)) {
            suppressDuplicates = true;
        }

        keyBase = index;
        for (int i = 0; i < numberOfKeys; i++) {
            index = toKeyValueBlockBytes (i, index, suppressLeading, suppressTrailing, suppressDuplicates);
        }

        // store the end offset of the key-value blocks, with the security
        // flag in the leading bit:
        int endKVB = index;
        // The end offset must fit in 15 bits, because the top bit of the high byte is the flag.
        tempBytes[hdr] = (byte)(endKVB >> 8 & 0xFF);
        tempBytes[hdr + 1] = (byte)(endKVB & 0xFF);
        if (securityFlag) {
            tempBytes[hdr] |= 0x80;
        }

        // store the bTree index and the height, with the security flag in
        // the leading bit of the height:
        int end = tempBytes.length - (file.isIdx8 () ? 1 : 3);
        // The bTree index and height sit just before the end of the record, matching the offsets
        // fromByteArray reads.
        tempBytes[end - 1] = (byte)bTreeIndex;
        tempBytes[end] = (byte)getHeight ();
        if (securityFlag) {
            tempBytes[end] |= 0x80;
        }

        // if not an IDX8 file, clear the two trailing bytes:
        if (!file.isIdx8 ()) {
            // Non-IDX8 formats keep the two trailing bytes zero on every write.
            tempBytes[end + 1] = 0;
            tempBytes[end + 2] = 0;
        }

        return tempBytes;

    }

    /**
    * Step over one key-value block, returning the offset of the next one.
    *
    * @param i
    * @param index
    * @param suppressLeading
    * @param suppressTrailing
    * @param suppressDuplicates
    * @return
    */
    private int toKeyValueBlockBytes (int i, int index, boolean suppressLeading,
                                      boolean suppressTrailing, boolean suppressDuplicates) {

        // skip over the key:
        index += keyLength;

        // skip over the child pointer:
        index += file.getFilePointerSize ();

        return index;

    }

    /**
    * Clear this object's internal variables.
    */
    @Override
    public void free () {

        super.free ();
        numberOfKeys = 0;
        // A fresh array zeroes every duplicate count; the byte buffer itself is left as it was.
        duplicateCount = new long[maxKeys];

    }

    /**
    * Output this node as text, for better debugging capability.
    *
    * @return this node as a String
    */
    @Override
    public final String toString () {

        String text = "";

        // indicate whether the data should be output:
        boolean showData = false;

        // With showData off, data records are never read while building the text.
        String lineSep = RuntimeEnvironment.getGlobalParameter ("line.separator");
        String loc;

        // get the number of keys in this node:
        int numKeys = getNumberOfKeys ();

        Object l = getLocation ();
        loc = "";
        if (l != null) {
            loc = l.toString ();
        }
        text = loc + " " + numKeys + ": ";
        if (isRoot ()) {
            text += "(Root) ";
        }
        else {
            text += "       ";
        }
        Object child;
        int count;

        if (isLeaf ()) {
            text += "(Leaf) ";
            for (count = 0; count < numKeys; count++) {
                child = getChild (count);
                text += child.toString ();
                if (showData) {
                    text += ":" + new String ((byte[])getData (child), debugcs);
                }
                text += "[" + new String (getKey (count).toByteArray (), debugcs) + "]";
            }
            text += lineSep;
        }
        else {
            text += "  ";
            for (count = 0; count < numKeys; count++) {
                text += getChild (count);
                text += "[" + new String (getKey (count).toByteArray (), debugcs) + "]";
            }
            text += lineSep;
        }
        return text;

    }

    //************************************************************************
    //****                         subclass methods                       ****
    //************************************************************************

    @Override
    protected final byte[] getBuffer () {

        return mainBuffer;

    }

    @Override
    protected Object convertBytesToChildObject (int childNumber) {

        if (childNumber >= getNumberOfKeys ()) {
            return null;
        }
        int offset = getChildByteOffset (childNumber);
        // A child pointer is decoded straight from the buffer bytes, in IDX8 or non-IDX8 form.
        return new MFFilePointer (mainBuffer, offset, file.isIdx8 ());

    }

    @Override
    protected boolean convertChildObjectToBytes (Object childObject, int childNumber) {

        if (childObject == null) {
            return false;
        }
        int offset = getChildByteOffset (childNumber);
        return convertChildObjectToBytes (childObject, mainBuffer, offset);

    }

    @Override
    protected boolean convertChildObjectToBytes (Object childObject, byte[] buffer, int offset) {

        if (childObject == null) {
            return false;
        }
        // Any failure writing the pointer is reported as false instead of being thrown.
        try {
            ((MFFilePointer)childObject).writeBytes (buffer, offset);
            return true;
        }
        catch (Exception e) {
            return false;
        }

    }

    @Override
    protected comparableByteArray convertBytesToKeyObject (byte[] buffer, int offset, int len) {

        if (buffer == null) {
            return null;
        }

        // Each key is a copy of the template, so the template itself is never changed by decoding.
        comparableByteArray keyObject = keyTemplate.copy ();
        byte[] keyBytes = new byte[len];

        System.arraycopy(buffer, offset, keyBytes, 0, len);
        keyObject.fromByteArray (keyBytes);

        return keyObject;

    }

    @Override
    protected boolean convertKeyObjectToBytes (comparableByteArray keyObject, byte[] buffer, int offset) {

        if (keyObject == null) {
            return false;
        }
        byte[] keyBytes = keyObject.toByteArray ();
        if (keyBytes != null) {
            // The whole key byte array is copied; its length is assumed to match keyLength so the
            // next child stays intact.
            System.arraycopy(keyBytes, 0, buffer, offset, keyBytes.length);
        }

        return true;

    }

    protected boolean checkSanityLT1k( byte[] src, int srcoff, byte[] dst, int dstoff, int len )
    {
      boolean rc = (srcoff < 0) || (srcoff > src.length) || (dstoff < 0) || (dstoff > dst.length) || (len < 0) || (srcoff + len > dst.length) || (dstoff + len > dst.length);

      if ( rc )
        throw new RuntimeException( "*** Northwind Systems internal error MFBTreeNode: System.arraycopy() bounds" );

      return rc;
    }
    
    protected boolean checkSanityLT1k( long[] src, int srcoff, long[] dst, int dstoff, int len )
    {
      boolean rc = (srcoff < 0) || (srcoff > src.length) || (dstoff < 0) || (dstoff > dst.length) || (len < 0) || (srcoff + len > dst.length) || (dstoff + len > dst.length);

      if ( rc )
        throw new RuntimeException( "*** Northwind Systems internal error MFBTreeNode: System.arraycopy() bounds" );

      return rc;
    }
    
      /**
    * Insert a key and child at the given position, shifting the following
    * key-child pairs up, and record the key's duplicate count.
    *
    * @param keyNumberPosition
    * @param canonicalKey
    * @param canonicalKeyOffset
    * @return
    */
    @Override
    protected boolean insertKeyIntoBufferAndIncreaseNumberOfKeys (
        int    keyNumberPosition,
        byte[] canonicalKey,
        int    canonicalKeyOffset,
        int    canonicalLength,
        byte[] child,
        int    childOffset,
        long   keyCount
      )
    {
      // The count grows first, so getKeyByteOffset and the following moves already see the node as
      // enlarged.
      numberOfKeys++;

      int displacement = keyLength + childLength;
      int sourceOffset = getKeyByteOffset (keyNumberPosition);
      int destOffset = sourceOffset + displacement;
      // Everything from the insert point to the buffer end moves up one block, so the last
      // displacement bytes, including the trailer, are pushed off the end; toByteArray rewrites
      // the trailer before any write.
      int totalBytesToMove = mainBuffer.length - sourceOffset - displacement;

      System.arraycopy (mainBuffer, sourceOffset, mainBuffer, destOffset, totalBytesToMove);

      int bytesToMove = canonicalLength;

      System.arraycopy (canonicalKey, canonicalKeyOffset, mainBuffer, sourceOffset, bytesToMove);

      bytesToMove = childLength;

      System.arraycopy (child, childOffset, mainBuffer, sourceOffset + keyLength, bytesToMove);

      if ( numberOfKeys <= maxKeys )
        {
          // Duplicate counts of the following keys move up one slot, and then the new slot is set.
          System.arraycopy (duplicateCount, keyNumberPosition, duplicateCount, keyNumberPosition + 1, numberOfKeys - keyNumberPosition - 1);          
        }
      duplicateCount[keyNumberPosition] = keyCount;

      return true;
    }

    @Override
    protected boolean deleteKeyFromBufferAndDecreaseNumberOfKeys (int keyNumberPosition){

        int numKeys = getNumberOfKeys ();

        if (keyNumberPosition < 0 || keyNumberPosition >= numKeys) {
            return false;
        }
        try{
            int displacement = keyLength + childLength;
            // Blocks after the deleted key move down one block over it; the tail of the buffer,
            // including the trailer bytes, moves down with them.
            int sourceOffset = getKeyByteOffset (keyNumberPosition + 1);
            int destOffset = sourceOffset - displacement;
            int totalBytesToMove = mainBuffer.length - sourceOffset;
            System.arraycopy (mainBuffer, sourceOffset, mainBuffer, destOffset, totalBytesToMove);
            if (keyNumberPosition + 1 < maxKeys) {
                System.arraycopy (duplicateCount, keyNumberPosition + 1, duplicateCount, keyNumberPosition, numberOfKeys - keyNumberPosition - 1);
            }
            numberOfKeys--;
        }
        catch( Exception e )
          {
            return false;
          }

        return true;

    }

    /**
     * Appends the first n key-child pairs of sourceNode to the end of this node and removes them
     * from the source.
     */
    @Override
    protected boolean moveFromNode (bTreeNode sourceNode, int n) {

        // Moving zero keys is a no-op that reports success.
        if (n == 0) {
            return true;
        }

        boolean returnValue = true;

        // When n is too large for the source's keys or for the free space here, it is reduced and
        // the reduced move still happens, but false is returned.
        if (sourceNode.getNumberOfKeys () < n) {
            returnValue = false;
            n = sourceNode.getNumberOfKeys ();
        }

        if (numberOfKeys + n > getMaxKeys ()) {
            returnValue = false;
            n = getMaxKeys () - numberOfKeys;
        }

        try
          {
            // cast the source node to a MFBTreeNode:
            MFBTreeNode source = (MFBTreeNode)sourceNode;

            // get our position within the node:
            int keyNumberPosition = getNumberOfKeys ();

            // update our number of keys:
            numberOfKeys += n;

            // get the byte offsets of the target position and of the source's first key:
            int ourOffset = getKeyByteOffset (keyNumberPosition);
            int sourceOffset = source.getKeyByteOffset (0);
            // Example: keyLength 8, childLength 4 and n 3 move 36 bytes.
            int totalBytesToMove = (source.keyLength + source.childLength) * n;

            byte[] sourceBuffer = source.getBuffer ();
          
            // copy (keyLength + childLength) * (number of keys) bytes:
            System.arraycopy (sourceBuffer, sourceOffset, mainBuffer, ourOffset, totalBytesToMove);

            // copy the duplicate counts:
            System.arraycopy (source.duplicateCount, 0, duplicateCount, keyNumberPosition, n);

            // compact the source buffer:
            int displacement = sourceOffset + totalBytesToMove;
            int amount = sourceBuffer.length - displacement;
            if (amount > 0) {
                System.arraycopy (sourceBuffer, displacement, sourceBuffer, sourceOffset, amount);
            }

            // adjust the source's duplicate count buffer:
            amount = source.getNumberOfKeys () - n;
            if (amount > 0) {
                System.arraycopy (source.duplicateCount, n, source.duplicateCount, 0, amount);
            }

            // finally, adjust the source node's number of keys:
            source.numberOfKeys -= n;

        }
        catch (Throwable e) {
            return false;
        }

        return returnValue;

    }

}
