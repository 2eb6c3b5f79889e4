/*
 * Presents an ordered array of component variables as one composite variable whose bytes are the
 * components laid end to end. Length, size, byte conversion and comparison walk the array in order
 * and sum each component's length to find its offset. The list keeps its own backing memory. That
 * memory is allocated lazily the first time getAddress, fillFromMemory or flushToMemory runs
 * without one, and those last two move bytes between it and the components. copy builds a
 * duplicate whose components all sit on one new memory block, and createKeyFromBytes then loads
 * that duplicate from a record buffer.
 */
package com.welbenex.ecs.exec;

/**
 * A variable made up of a list of component variables.
 */

public class VariableList extends Variable {
	private Variable[] list;

    public String getClassName () { return  "com.welbenex.ecs.exec.VariableList"; }

    public VariableList (Variable[] pass_list) {
        list = pass_list;
        itemSize = 0;
        pointerMemory = null;
        pointerAddress = 0;
        valid = false;
        dirty = false;
        setUsageMisc ();
    }

    public VariableList (Variable[] pass_list, String name) {
        this.name = name;
        list = pass_list;
        itemSize = 0;
        pointerMemory = null;
        pointerAddress = 0;
        valid = false;
        dirty = false;
        setUsageMisc ();
    }

    public VariableList (Variable[] pass_list, String name, Memory mem, int len) {
        this.name = name;
        list = pass_list;
        itemSize = len;
        pointerMemory = mem;
        pointerAddress = 0;
        valid = false;
        dirty = false;
        setUsageMisc ();
    }

    public Variable[] getList () {
        return list;
    }

    public void setList (Variable[] data) {
        list = data;
    }

    /**
     * Needs at least one component, because the decimal, comma, currency and collating sequence
     * settings come from list[0]. Each component is flushed, cloned and rebased onto one new block
     * at a running offset, with its notification and left and right arrays cleared. For components
     * of item sizes 3 and 5, the block is 8 bytes, the clones sit at 0 and 3, and the returned
     * list has itemSize 8.
     */
    public comparableByteArray copy () {
        Variable[] copyVarList = new Variable[list.length];
        int sz = 0;
        int off = 0;
        for (Variable fromVar : list) off += fromVar.itemSize;
        Memory mem = new UnbufferedMemory (off);
        mem.setDecimal(list[0].getDecimal());
        mem.setComma(list[0].getComma());
        mem.setCurrency(list[0].getCurrency());
        mem.setCollatingSequence(list[0].getCollatingSequence());
        off = 0;
        for (Variable fromVar: list) {
            // Flushing first makes the source memory current before its bytes are copied into the
            // new block.
            fromVar.flushToMemory();
            Variable copy = (Variable) fromVar.clone();
            copy.pointerMemory = mem;
            copy.pointerAddress = off;
            copy.itemSize = fromVar.itemSize;
            copy.notify = null;
            copy.notifyDelayed = false;
            copy.right_array = null;
            copy.left_array = null;
            copy.pointerMemory.copy (fromVar.pointerMemory, fromVar.pointerAddress,
                    copy.pointerAddress, copy.itemSize);
            copyVarList[sz++] = copy;
            off += copy.itemSize;
        }
        return new VariableList (copyVarList, name, mem, off);
    }

    /**
     * Returns null as soon as any component yields null; otherwise the parts are joined in list
     * order into an array sized by length().
     */
    public byte[] toByteArray () {
        byte[] result = new byte[length()];
        int off = 0;
        for (Variable aVar : list) {
            byte[] part = aVar.toByteArray();
            if (part == null) return null;
            System.arraycopy (part, 0, result, off, part.length);
            off += part.length;
        }
        return result;
    }

    /**
     * Slices x in list order, giving each component as many bytes as its own length; x must hold
     * at least length() bytes or arraycopy throws.
     */
    public void fromByteArray (byte[] x) {
        if (x == null) return;
        int off = 0;
        for (Variable aVar : list) {
            byte[] part = new byte [aVar.length()];
            System.arraycopy (x, off, part, 0, part.length);
            aVar.fromByteArray (part);
            off += part.length;
        }
    }

    public Variable moveAll (final char parm) {
        for (Variable aVar : list) aVar.moveAll (parm);
        return this;
    }

    public int length () {
        int tot = 0;
        for (Variable aVar: list) tot += aVar.length();
        return tot;
    }

    public int getSize () {
        int size = 0;
        for (Variable aKeyPiece : list) size += aKeyPiece.getSize();
        return size;
    }

    public void flushComponentsToMemory () {
        if (list == null) return;
        for (int i=0; i<list.length; i++) {
            if (list[i] != null) {
                list[i].flushToMemory ();
            }
        }
    }

    public void fillComponentsFromMemory () {
        if (list == null) return;
        for (int i=0; i<list.length; i++) {
            if (list[i] != null) {
                list[i].fillFromMemory ();
            }
        }
    }


    /**
    Write the VariableList elements to the VariableList
     */
    public void updateFromComponents () {
        // With no backing memory yet, itemSize grows by the summed lengths of the non-null
        // components and a memory of that size is made at address 0. Null entries are skipped and
        // take no room, so later components pack up against earlier ones.
        if (list == null) return;
        if (pointerMemory==null) {
            for (int i=0; i<list.length; i++) {
                if (list[i] != null) {
                    itemSize += list[i].length();
                }
            }
            pointerMemory = new Memory (itemSize);
            pointerAddress = 0;
        }
        prepareMemoryForWrite ();
        int address = 0;
        for (int i=0; i<list.length; i++) {
            if (list[i] != null) {
                list[i].flushToMemory ();
                list[i].getMemory().copy(list[i].getAddress(), getMemory(),
                    address, list[i].length());
                address += list[i].length();
            }
        }
    }

    /**
    Write the VariableList to the VariableList elements
     */
    public void updateToComponents () {
        // Allocates memory the same way as updateFromComponents. Then, for each non-null
        // component, it prepares that component's memory for writing and copies its length of
        // bytes between this list's memory at getAddress() plus a running offset and the
        // component's own address.
        if (list == null) return;
        if (pointerMemory == null) {
            for (int i=0; i<list.length; i++) {
                if (list[i] != null) {
                    itemSize += list[i].length();
                }
            }
            pointerMemory = new Memory (itemSize);
            pointerAddress = 0;
        }
        Memory memory = getMemory();
        int addr = getAddress();
        int offset = 0;
        for (int i=0; i<list.length; i++) {
            if (list[i] != null) {
                list[i].prepareMemoryForWrite();
                memory.copy(addr + offset,
                        list[i].getMemory(), list[i].getAddress(),
                        list[i].length());
                offset += list[i].length();
            }
        }
    }


    public void flushDirtyToMemory () {
        flushToMemory ();
    }

    /**
    Write the variable to bytes.
     */
    public void flushToMemory () {
        updateToComponents ();
    }


    /**
    Read the bytes from the current address
     */
    public void fillFromMemory () {
        updateFromComponents ();
    }

    /**
     * Each component's bytes are taken from tempBytes at its address minus masterRecordAddress.
     * With the record at 100 and a 6-byte component at 104, bytes 4 to 9 go into the copy. The
     * copy's components share one block and are packed at a running address.
     */
    Variable createKeyFromBytes (byte[] tempBytes, int masterRecordAddress) {
        if (list == null) return null;
        VariableList currentKey = (VariableList) this.copy();
        currentKey.prepareMemoryForWrite ();
        int address = 0;
        for (int i=0; i < list.length; i++) {
            currentKey.list[i].getMemory().copy(tempBytes,
                        list[i].getAddress() - masterRecordAddress,
                        address, list[i].length());
            address += currentKey.list[i].length();
        }
        return currentKey;
    }

    /**
     * Without backing memory, fillFromMemory runs first so that memory is allocated before the
     * address is read.
     */
    public int getAddress() {
        if (pointerMemory==null) {
            fillFromMemory ();
        }
        return super.getAddress ();
    }

    /**
     * After the raw write, flushToMemory passes the new bytes on through updateToComponents.
     */
    public void writeBytesToMemory (byte[] bytes, int offset, int len) {
        super.writeBytesToMemory(bytes, offset, len);
        flushToMemory ();
    }


    /**
     * Two null lists match; otherwise the lists match only when they have equal length and equal
     * addresses at every position.
     */
    public final boolean hasSameAddresses (final VariableList b) {
        Variable[] blist = b.getList();
        if (blist == null) {
            if (list == null) return true;
            return false;
        }
        if (list == null) return false;
        if (list.length != blist.length) return false;
        for (int i = 0; i < list.length; i++) {
            if (list[i].getAddress() != blist[i].getAddress()) return false;
        }
        return true;
    }

    public final boolean isVariableList () {
        return true;
    }

    /**
     * Sets the 0x20 bit on the basic type.
     */
    public int getType () {
        return getBasicType() | 0x20;
    }

    public Object[] getElements () {
        return list;
    }

    /**
     * Compares component bytes in list order against bytes starting at offset, as unsigned values,
     * and returns 1 or -1 at the first difference. Each component compares at most the bytes still
     * left of len, so with lengths 2 and 3 and len 4, two bytes are checked from each.
     */
    public int compareBytes (final byte[] bytes, int offset, int len, final boolean truncate)
    {
        // Flushing first brings component memory up to date, since the loop reads pointerMemory
        // directly.
        flushToMemory ();
        int totLen = 0;
        for (Variable oneVar : list) {
            int address = oneVar.pointerAddress;
            int l1 = (oneVar.length() > len - totLen ? len - totLen : oneVar.length ());
            for (int k = 0; k < l1; k++) {
                int result = (oneVar.pointerMemory.getByte(address++) & 0xff) - (bytes[offset++] & 0xff);
                if (result != 0) return (result > 0 ? 1 : -1);
            }
            totLen += oneVar.length();
        }
        if (!truncate) {
            if (length() > totLen) return 1;
            if (totLen > length()) return -1;
        }
        return 0;
    }

}
