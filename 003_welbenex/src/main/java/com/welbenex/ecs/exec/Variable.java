package com.welbenex.ecs.exec;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;

import com.welbenex.ecs.api.IDatatype;

/**
 * A COBOL data item: itemSize bytes at pointerAddress in pointerMemory. Alphanumeric and group
 * items use this class itself; the numeric usages extend Numeric, which keeps the value in a
 * cached form between memory reads and writes (see Cache).
 * <p>
 * signPosition: 0 unsigned, 2 leading, 3 trailing, 4 leading separate, 5 trailing separate.
 */
public class Variable implements IDatatype, comparableByteArray, Cloneable, Serializable {
    static final long serialVersionUID = 1L;

    public static final byte SPACE_BYTE = (byte) ' ';
    /** Charset of the bytes in memory, for text conversions; ISO-8859-1 maps each byte to a char. */
    public static Charset defaultCharset = Charset.forName("ISO-8859-1");
    /** When set, subscripts and indexes are checked against the table bounds. */
    public static boolean boundsCheck = true;
    /** When set, a packed item whose sign is not valid raises a data exception when read. */
    public static boolean numericValdityChecking = false;
    /** Counts the times a cached value was synchronised with a REDEFINES partner. */
    public static int ModifyOnce;
    /** On a size error of an unscaled item, store the rounded result instead of keeping the old. */
    public static boolean RoundOverflow;
    /** On a size error of an unscaled item, store the truncated result instead of keeping the old. */
    public static boolean TruncateDecimal;

    /** The figurative constant HIGH-VALUES. */
    public static final Variable HIGH_VALUES = new Variable((char) 0xff);

    public Memory pointerMemory;
    public int pointerAddress;
    public int itemSize;
    /** Number of digit or character positions of the PICTURE; 0 for a group. */
    public int picLength;
    /** Digits after the decimal point. */
    public byte place;
    /** Scaling positions (P in the PICTURE). */
    public byte scale;
    public byte signPosition;
    /** The cached value holds a change that memory does not have yet. */
    public boolean dirty;
    /** The cached value equals memory. */
    public boolean valid;
    /**
     * This starts from the global setting; declare, setMemory and dynamicType replace it.
     */
    public boolean alwaysFlush = Cache.alwaysFlush;
    public boolean notifyDelayed;
    public QuickVector notify;
    public Interval firstIntervalPage;
    public Variable redefinedFrom;
    public Variable[] redefinedTo;
    public String name;
    /** Number of occurrences of a table; 1 for an item that is not a table. */
    public int maxIndex = 1;
    public int flagBits;
    public Handle handle;
    /** Charset of the data in memory where it differs from defaultCharset. */
    public static Charset memoryCharset;
    public String initValue;
    public Variable parent;
    /**
     * The items of a group form a linked list: child is the first, and each sibling is the next in
     * declaration order.
     */
    Variable child;
    Variable sibling;
    /** The table element objects built by createArrayN. */
    public Object arrayChild;
    Object right_array;
    Object left_array;
    /** The item whose OCCURS DEPENDING ON this item controls. */
    Variable odoTable;
    /** The item holding the number of occurrences of this table (OCCURS DEPENDING ON). */
    Numeric dependingOn;

    protected boolean sizeErrorCondition;
    private boolean justRight;
    private boolean nullValue;
    private char specialChar;
    private boolean special;

    public Variable() {
    }

    /**
     * An alphanumeric literal holding the text of value.
     */
    public Variable(String value) {
        byte[] b = value.getBytes(defaultCharset);
        pointerMemory = new Memory(b);
        pointerAddress = 0;
        itemSize = picLength = b.length;
    }

    /**
     * An alphanumeric literal holding value as text.
     */
    public Variable(Object value) {
        this(String.valueOf(value));
    }

    public Variable(byte[] value) {
        // The array is cloned, so later writes to the item never reach the caller's array.
        pointerMemory = new Memory(value.clone());
        pointerAddress = 0;
        itemSize = picLength = value.length;
    }

    /**
     * An item of data.length bytes at address in memory, holding data (a key sent as bytes).
     */
    public Variable(byte[] data, Memory memory, int address) {
        pointerMemory = memory;
        pointerAddress = address;
        itemSize = picLength = data.length;
        // The item's bytes are set to data at once, overwriting what memory held at address.
        memory.copy(data, 0, address, data.length);
    }

    /**
     * An item of the PICTURE setPic (X(n), A(n), 9(n)...) with the initial text setValue.
     */
    public Variable(String setPic, String setValue) {
        picLength = itemSize = pictureLength(setPic);
        pointerMemory = new Memory(itemSize, new String[0]);
        pointerAddress = 0;
        if (setValue != null) move(setValue);
        else pointerMemory.pad(0, itemSize);
    }

    /** A figurative constant: c repeated over the whole receiving item. */
    private Variable(char c) {
        this(String.valueOf(c));
        // Moving this item repeats specialChar over the whole receiver instead of moving one
        // character.
        special = true;
        specialChar = c;
        name = "HIGH-VALUES";
    }

    /** The number of positions of a PICTURE string, counting n in c(n), without S, V and P. */
    static int pictureLength(String pic) {
        int n = 0;
        String p = pic.toUpperCase();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c == '(') {
                int j = p.indexOf(')', i);
                // The character before '(' was already counted once, so n - 1 is added. For
                // example, X(10) gives 10 and S9(5)V99 gives 7, because S and V count nothing.
                n += Integer.parseInt(p.substring(i + 1, j)) - 1;
                i = j;
            } else if (c != 'S' && c != 'V' && c != 'P') {
                n++;
            }
        }
        return n;
    }

    public static Variable newVariableOfSize(int len) {
        Variable v = new Variable();
        v.itemSize = v.picLength = len;
        v.pointerMemory = new Memory(len, new String[0]);
        v.pointerMemory.pad(0, len);
        return v;
    }

    /** len copies of c. */
    public static String all(char c, int len) {
        // Zero or a negative length gives the empty string and never reaches new char[].
        if (len <= 0) return "";
        char[] a = new char[len];
        java.util.Arrays.fill(a, c);
        return new String(a);
    }

    public static String codePageToString(byte[] b) {
        return new String(b, defaultCharset);
    }

    // ---------------------------------------------------------------- runtime options

    private static String packedSignEncoding;
    private static String byteEncoding;
    private static String internationalEncoding;
    private static String bufferOverrun;

    /** NUMPROC: how packed signs are written and checked (PFD, NOPFD, MIG). */
    public static String getPackedSignEncoding() {
        return packedSignEncoding;
    }

    public static void setPackedSignEncoding(String encoding) {
        packedSignEncoding = encoding;
        // Only PFD, in any case, turns validity checking on. Any other value, including null,
        // turns it off.
        numericValdityChecking = "PFD".equalsIgnoreCase(encoding);
    }

    /** BE: the charset of the bytes in memory. */
    public static void setByteEncoding(String encoding) {
        byteEncoding = encoding;
        // Only a name that Charset.isSupported accepts replaces defaultCharset. byteEncoding keeps
        // the name given in either case.
        if (encoding != null && Charset.isSupported(encoding)) defaultCharset = Charset.forName(encoding);
    }

    /** IE: the charset of NATIONAL items. */
    public static void setInternationalEncoding(String encoding) {
        internationalEncoding = encoding;
    }

    /** CHECKINDEX: subscripts are checked against the table bounds. */
    public static void setBoundsCheck(boolean check) {
        boundsCheck = check;
    }

    /** TRUNC(BIN): an overflowing result is rounded into the item. */
    public static void setRoundOverflow() {
        RoundOverflow = true;
        // The two TRUNC flags are kept exclusive: each setter assigns both.
        TruncateDecimal = false;
    }

    /** TRUNC(STD): an overflowing result keeps the old value and raises the size error. */
    public static void setTruncateStandard() {
        RoundOverflow = false;
        TruncateDecimal = false;
    }

    /** TRUNC(OPT): an overflowing result is truncated into the item. */
    public static void setTruncateOpt() {
        RoundOverflow = false;
        TruncateDecimal = true;
    }

    /** BUFFER-OVERRUN: what a move past the end of memory does. */
    public static void setBufferOverrun(String mode) {
        bufferOverrun = mode;
    }

    /** Reads the options again after the global parameters changed. */
    public static void redoInitialization() {
        String dt = RuntimeEnvironment.getGlobalParameter("DT");
        if (dt != null) Display.setDatatype(ConvertData.parseInt(dt));
        reconfig();
    }

    /** Reads the BE, NUMPROC and CHECKINDEX parameters. */
    public static void reconfig() {
        String v = RuntimeEnvironment.getGlobalParameter("BE");
        if (v != null) setByteEncoding(v);
        v = RuntimeEnvironment.getGlobalParameter("NUMPROC");
        if (v != null) setPackedSignEncoding(v);
        v = RuntimeEnvironment.getGlobalParameter("CHECKINDEX");
        // TRUE or ON in any case, or exactly "1", turns the check on. Any other given value turns
        // it off.
        if (v != null) setBoundsCheck(v.equalsIgnoreCase("TRUE") || v.equalsIgnoreCase("ON") || v.equals("1"));
    }

    // ---------------------------------------------------------------- debugger

    /** 1 for an item declared by RENAMES. */
    public int isRenames;
    /** The watchpoint set on the item: 1 breaks on any change, 2 when watchpointValue is reached. */
    public int watchpointBreakType;
    public String watchpointValue;

    public boolean isFiller() {
        // An unnamed item counts as FILLER, and so does any name that begins with FILLER.
        return name == null || name.toUpperCase().startsWith("FILLER");
    }

    public void setWatchpointBreak(int breakType, String value) {
        watchpointBreakType = breakType;
        watchpointValue = value;
    }

    public void resetWatchpointBreak() {
        watchpointBreakType = 0;
        watchpointValue = null;
    }

    public boolean isWatched() {
        return watchpointBreakType != 0;
    }

    public boolean isConditional() {
        return conditionals != null && !conditionals.isEmpty();
    }

    public boolean isUsagePointer() {
        return this instanceof DataPointer;
    }

    public int getChildrenCount() {
        int n = 0;
        for (Variable c = child; c != null; c = c.sibling) n++;
        return n;
    }

    public Object[] getDirectChildren() {
        Object[] children = new Object[getChildrenCount()];
        int n = 0;
        for (Variable c = child; c != null; c = c.sibling) children[n++] = c;
        return children;
    }

    /** The value the debugger shows for the element at subscripts such as "1,3". */
    public String getIndexedValue(String subscripts) {
        return idx(subscripts).toDisplayString();
    }

    /** Stores a value typed in the debugger. */
    public void moveNewValue(String value) {
        move(value);
    }

    public void moveIndexedValue(String subscripts, String value) {
        idx(subscripts).moveNewValue(value);
    }

    /** Where the item is: its memory and address. */
    public String getPointerString() {
        return DataPointer.getPointerString(this);
    }

    // ---------------------------------------------------------------- identity

    public String getClassName() {
        return "com.welbenex.ecs.exec.Variable";
    }

    public String getUsage() {
        return "Display";
    }

    public int getUsageNumber() {
        return 0;
    }

    public String getName() {
        return (name == null) ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQualifiedName() {
        String n = getName();
        // Qualifiers are added outward until a group without a name, for example A_OF_B_OF_C.
        if (parent != null && parent.name != null) n += "_OF_" + parent.getQualifiedName();
        return n;
    }

    public String getQualifiedCobolName() {
        // Underscores become hyphens at each level, so CUST_NO in REC gives "CUST-NO OF REC".
        String n = getName().replace('_', '-');
        if (parent != null && parent.name != null) n += " OF " + parent.getQualifiedCobolName();
        return n;
    }

    public String toDebugString2() {
        return getClassName() + "[" + getQualifiedCobolName() + " @" + pointerMemory + ":" + pointerAddress + " size=" + itemSize
            + " place=" + place + " scale=" + scale + " sign=" + signPosition + " dirty=" + dirty + " valid=" + valid + "]";
    }

    public Handle getHandle() {
        return handle;
    }

    public boolean isNumericInstance() {
        return false;
    }

    /** The item holds a number (a numeric usage). */
    public boolean isTypeNumeric() {
        return false;
    }

    public boolean isFloat() {
        return false;
    }

    public boolean isInternational() {
        return false;
    }

    public boolean isJustRight() {
        return justRight;
    }

    /** Marks the item JUSTIFIED RIGHT. */
    public void setJustRight() {
        justRight = true;
    }

    public boolean isSpecial() {
        return special;
    }

    /** The figurative constant repeated over the length of target. */
    public char[] specialCharArray(Variable target) {
        return all(specialChar, target.itemSize).toCharArray();
    }

    /** The figurative constant as text of the length of target. */
    public String special(Variable target) {
        return new String(specialCharArray(target));
    }

    public boolean isGroupMove() {
        return child != null;
    }

    public boolean isNotRefmodVar() {
        return true;
    }

    /** Marks an item whose usage is neither numeric nor text (POINTER, lists). */
    public void setUsageMisc() {
        picLength = 0;
    }

    public void setTableElement() {
        maxIndex = 1;
    }

    private java.util.ArrayList<Level88> conditionals;

    /** Registers a condition name (level 88) of this item. */
    public void addConditionals(Level88 condition) {
        if (conditionals == null) conditionals = new java.util.ArrayList<Level88>();
        conditionals.add(condition);
    }

    /** The condition names (level 88) of this item, for the debugger. */
    public Object[] getConditionals() {
        return (conditionals == null) ? new Object[0] : conditionals.toArray();
    }

    public boolean isNull() {
        return nullValue;
    }

    public void setNull() {
        nullValue = true;
    }

    public void setNotNull() {
        nullValue = false;
    }

    // ---------------------------------------------------------------- structure

    public Variable getParent() {
        return parent;
    }

    public Variable getChild() {
        return child;
    }

    public Variable getSibling() {
        return sibling;
    }

    public boolean isArray() {
        // A table with OCCURS DEPENDING ON counts as a table even when maxIndex is 1.
        return maxIndex > 1 || dependingOn != null;
    }

    /** The current number of occurrences: the OCCURS DEPENDING ON value, or maxIndex. */
    public int occurs() {
        // The DEPENDING ON value is returned as it stands; it is not limited to maxIndex here.
        return (dependingOn != null) ? dependingOn.toInt() : maxIndex;
    }

    /** The table whose OCCURS DEPENDING ON this item controls, or null. */
    public Variable findOdo() {
        return odoTable;
    }

    /**
     * Moves the items that follow a variable table (OCCURS DEPENDING ON) to the new end of the
     * table; the sizes were recomputed by odoNumeric.
     */
    public void odoslide() {
        // On an item that is not Numeric, this does nothing.
        if (this instanceof Numeric) ((Numeric) this).odoNumeric();
    }

    /** The number of dimensions: the tables this item is in. */
    public int dimensions() {
        // The item itself counts when it is a table.
        int n = 0;
        for (Variable v = this; v != null; v = v.parent)
            if (v.isArray()) n++;
        return n;
    }

    public int[] createArrayDim(int dimensions) {
        int[] dim = new int[dimensions];
        int d = dimensions - 1;
        for (Variable v = this; v != null && d >= 0; v = v.parent) {
            // Entries are filled from the last one, walking outward, so dim[0] is the outermost
            // table. Each entry is maxIndex + 1 because index 0 is left unused. For example,
            // OCCURS 5 in a group OCCURS 3 gives {4, 6}. An OCCURS DEPENDING ON table is sized by
            // its maximum.
            if (v.isArray()) dim[d--] = v.maxIndex + 1;
        }
        // The result is null when the item lies in fewer tables than dimensions asks for.
        return (d < 0) ? dim : null;
    }

    public int[] createArraySiz(int dimensions) {
        int[] siz = new int[dimensions];
        int d = dimensions - 1;
        for (Variable v = this; v != null && d >= 0; v = v.parent) {
            // This uses the same order as createArrayDim: siz[d] is the element size of the table
            // that has dim[d].
            if (v.isArray()) siz[d--] = v.itemSize;
        }
        return (d < 0) ? siz : null;
    }

    /**
     * The elements of the table as arrays indexed by the 1-based subscripts (index 0 unused):
     * createArrayN for an item in N tables.
     */
    private Object createArray(int dimensions) {
        int[] dim = createArrayDim(dimensions);
        if (dim == null) return null;
        // The array's component type is the runtime class, so the casts in createArrayN hold for
        // subclasses too.
        Object result = java.lang.reflect.Array.newInstance(getClass(), dim);
        fillArray(result, dim, 0, new int[dimensions]);
        arrayChild = result;
        return result;
    }

    private void fillArray(Object array, int[] dim, int depth, int[] idx) {
        // Slot 0 of every level stays null, so the element arrays are indexed by the COBOL
        // subscript itself.
        for (int i = 1; i < dim[depth]; i++) {
            idx[depth] = i;
            if (depth == dim.length - 1) java.lang.reflect.Array.set(array, i, subscript(idx.clone()));
            else fillArray(java.lang.reflect.Array.get(array, i), dim, depth + 1, idx);
        }
    }

    public Variable[] createArray1() {
        return (Variable[]) createArray(1);
    }

    public Variable[][] createArray2() {
        return (Variable[][]) createArray(2);
    }

    public Variable[][][] createArray3() {
        return (Variable[][][]) createArray(3);
    }

    public Variable[][][][] createArray4() {
        return (Variable[][][][]) createArray(4);
    }

    public Variable[][][][][] createArray5() {
        return (Variable[][][][][]) createArray(5);
    }

    public Variable[][][][][][] createArray6() {
        return (Variable[][][][][][]) createArray(6);
    }

    public Variable[][][][][][][] createArray7() {
        return (Variable[][][][][][][]) createArray(7);
    }

    public Variable[][][][][][][][] createArray8() {
        return (Variable[][][][][][][][]) createArray(8);
    }

    /** Keeps the object that holds this table's elements. */
    public void setSubscriptChild(Object subscripts) {
        arrayChild = subscripts;
    }

    /** True when each subscript lies within 1..maxIndex of its table. */
    public boolean checkBounds(int[] idx) {
        int d = idx.length - 1;
        for (Variable v = this; v != null && d >= 0; v = v.parent) {
            if (!v.isArray()) continue;
            // Each subscript is checked against maxIndex, not against the current DEPENDING ON
            // count.
            if (idx[d] < 1 || idx[d] > v.maxIndex) return false;
            d--;
        }
        // More subscripts than tables fails. Fewer subscripts checks only the innermost tables and
        // passes.
        return d < 0;
    }

    public void handleBoundsError(String subscripts) {
        CobolException.runtimeError("Illegal Table Subscript " + subscripts + " on " + getQualifiedCobolName() + ".");
    }

    /**
     * The element at the 1-based subscripts of its tables, outermost first: a copy of this item
     * moved by (subscript - 1) element sizes in each dimension. Out of bounds gives the
     * ArrayIndexOutOfBoundsVariable.
     */
    public Variable subscript(int[] usingIndex) {
        if (boundsCheck && !checkBounds(usingIndex)) {
            handleBoundsError(java.util.Arrays.toString(usingIndex));
            // This placeholder is returned when handleBoundsError returns.
            return new ArrayIndexOutOfBoundsVariable();
        }
        int offset = pointerAddress;
        int d = usingIndex.length - 1;
        for (Variable v = this; v != null && d >= 0; v = v.parent) {
            // The last subscript belongs to the innermost table. For example, 10-byte elements
            // OCCURS 5 inside a 60-byte group OCCURS 3 at (2,4) lie at address + 60 + 30 = address
            // + 90.
            if (v.isArray()) offset += (usingIndex[d--] - 1) * v.itemSize;
        }
        return setupSubscript(offset);
    }

    /** A copy of this item at offset in the same memory. */
    protected Variable setupSubscript(int offset) {
        // The shallow clone shares memory, parent and child links with the table item. notify and
        // arrayChild are cleared so the element does not carry the table's. The cache flags are
        // reset so the element reads its own bytes.
        Variable result = (Variable) clone();
        result.pointerAddress = offset;
        result.notify = null;
        result.arrayChild = null;
        result.dirty = result.valid = false;
        return result;
    }

    /** The element at subscripts written as text, such as "2,3" (empty items are skipped). */
    public Variable idx(String subscripts) {
        // "(2,3)", "2, 3" and "2,,3" all give {2, 3}. A part that is not a number throws
        // NumberFormatException.
        String[] parts = subscripts.replace("(", "").replace(")", "").split(",");
        int[] idx = new int[parts.length];
        int n = 0;
        for (String p : parts) {
            if (!p.trim().isEmpty()) idx[n++] = Integer.parseInt(p.trim());
        }
        return subscript(java.util.Arrays.copyOf(idx, n));
    }

    /**
     * Declares the item over memory: size bytes at address, with the picture length picLength
     * (null for size), the initial value, its group (parent), the item it redefines, the item
     * declared before it in the same group (previous) and the flag bits.
     */
    public void declare(Memory memory, int address, int size, String name, Integer picLength, String value,
            Variable parent, Variable redefines, Variable previous, int flags) {
        pointerMemory = memory;
        pointerAddress = address;
        itemSize = size;
        this.name = name;
        this.picLength = (picLength != null) ? picLength : size;
        this.parent = parent;
        // Only the first item declared becomes parent.child, and later ones hang off
        // previous.sibling. Items of a group must therefore be declared in order.
        if (parent != null && parent.child == null) parent.child = this;
        if (previous != null) previous.sibling = this;
        if (redefines != null) {
            redefinedFrom = redefines;
            Variable[] to = redefines.redefinedTo;
            // The array grows by one entry each time, keeping the redefining items in declaration
            // order.
            Variable[] n = new Variable[(to == null) ? 1 : to.length + 1];
            if (to != null) System.arraycopy(to, 0, n, 0, to.length);
            n[n.length - 1] = this;
            redefines.redefinedTo = n;
        }
        flagBits = flags;
        alwaysFlush = memory.alwaysFlush || Cache.alwaysFlush;
        initValue = value;
        // A Numeric item computes its storage before the initial value is moved in.
        if (this instanceof Numeric) ((Numeric) this).calcStoreSize();
        if (value != null) move(value);
        memory.addNotify(this);
    }

    /** The offset of the item in its record (the outermost group). */
    public int getRecordPosition() {
        Variable top = this;
        while (top.parent != null) top = top.parent;
        // For example, an item at 130 in a record that starts at 100 gives 30.
        return pointerAddress - top.pointerAddress;
    }

    public int getPlace() {
        return place;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = (byte) scale;
    }

    /**
     * -1 means no size limit is in effect.
     */
    private int fullSize = -1;

    /** Limits the item to its first size bytes, as a short key is compared. */
    public void setGroupSize(int size) {
        // Only the first call remembers the full size, so resetGroupSize returns to it after any
        // number of calls.
        if (fullSize < 0) fullSize = itemSize;
        itemSize = size;
    }

    public void resetGroupSize() {
        if (fullSize >= 0) itemSize = fullSize;
        fullSize = -1;
    }

    private boolean preferredKey;

    /** Marks the key an indexed file reads by. */
    public void setPreferredKey() {
        preferredKey = true;
    }

    public void setAlwaysFlush(boolean flush) {
        alwaysFlush = flush;
        // A new flush mode drops the cached state, so the next read goes to memory.
        dirty = valid = false;
    }

    public char getChar(int i) {
        return pointerMemory.getChar(pointerAddress + i);
    }

    /** The item's bytes set to raw data (as a called program or record I/O delivers them). */
    public void setArgument(byte[] data) {
        writeBytesToMemory(data, 0, data.length);
    }

    /** The value for a JDBC parameter: a numeric item's value with its scale, other items their text. */
    public Object getSqlObject() {
        return isNumericInstance() ? toBigDecimal() : toString();
    }

    public BigInteger toBigInteger() {
        return toBigDecimal().toBigInteger();
    }

    /** The text of the value as entered in a GUI control. */
    public String toValueString() {
        return toDisplayString();
    }

    /** Stores text in a NATIONAL item; other items take it as an alphanumeric MOVE. */
    public Variable moveNational(String s) {
        return move(s);
    }

    public Variable moveSpaces() {
        return moveAll(' ');
    }

    public Variable moveZeroes() {
        // A numeric item gets the number 0; any other item is filled with '0' characters.
        return isNumericInstance() ? move(0) : moveAll('0');
    }

    public Variable moveLowValues() {
        return moveAll((char) 0);
    }

    /** An item of this one's length holding LOW-VALUES. */
    public Variable low_values() {
        // At least one byte is made, even for an item of length 0.
        Variable v = newVariableOfSize(Math.max(itemSize, 1));
        v.pointerMemory.set(0, v.itemSize, (byte) 0);
        return v;
    }

    /**
     * The description of a key for the file server: address, size, picture length, place,
     * scale and sign.
     */
    public byte[] toIdxByteArray() {
        // The layout is 15 big-endian bytes: three ints (address, size, picture length) and three
        // bytes (place, scale, sign). fromIdxByteArray reads them in the same order.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(b);
        try {
            out.writeInt(pointerAddress);
            out.writeInt(itemSize);
            out.writeInt(picLength);
            out.writeByte(place);
            out.writeByte(scale);
            out.writeByte(signPosition);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    /**
     * Rebuilds a key of class className from toIdxByteArray over memory, where the record that
     * began at masterRecordAddress begins at 0.
     */
    public static Variable fromIdxByteArray(String className, byte[] data, Memory memory, int masterRecordAddress) {
        try {
            // className must name a Variable class with an accessible no-argument constructor.
            Variable v = (Variable) Class.forName(className).getDeclaredConstructor().newInstance();
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            v.pointerMemory = memory;
            // The address is rebased to the record. For example, a key stored at 120 with
            // masterRecordAddress 100 lands at 20.
            v.pointerAddress = in.readInt() - masterRecordAddress;
            v.itemSize = in.readInt();
            v.picLength = in.readInt();
            v.place = in.readByte();
            v.scale = in.readByte();
            v.signPosition = in.readByte();
            if (v instanceof Numeric) ((Numeric) v).calcStoreSize();
            return v;
        } catch (Exception e) {
            CobolException.runtimeError("Cannot rebuild key " + className, e);
            // null is returned when runtimeError returns.
            return null;
        }
    }

    /**
     * A copy of this key holding the key bytes of a record image that starts at
     * masterRecordAddress.
     */
    Variable createKeyFromBytes(byte[] record, int masterRecordAddress) {
        Variable key = copyVariable();
        // This reads the key from the record image at its offset within the record and writes it
        // to 0 of the copy's own memory. For example, a key at 120 in a record at 100 is read from
        // record[20].
        key.pointerMemory.copy(record, pointerAddress - masterRecordAddress, 0, itemSize);
        key.dirty = key.valid = false;
        return key;
    }

    // ---------------------------------------------------------------- memory

    public Memory getMemory() {
        return pointerMemory;
    }

    public void setMemory(Memory memory) {
        pointerMemory = memory;
        alwaysFlush = memory.alwaysFlush || Cache.alwaysFlush;
        dirty = valid = false;
    }

    public int getAddress() {
        return pointerAddress;
    }

    public void setAddress(int address) {
        pointerAddress = address;
        dirty = valid = false;
    }

    /**
     * Declares the item over memory at offset: the class and sign bits of type (see
     * api.DatatypeGenerator), length bytes, decimalPositions, scale and picture length.
     */
    public void dynamicType(int type, byte[] memory, int offset, int length, int decimalPositions, int scale, int pictureLength) {
        pointerMemory = new UnbufferedMemory(memory);
        pointerAddress = offset;
        itemSize = length;
        place = (byte) decimalPositions;
        this.scale = (byte) scale;
        int sign = type & 7;
        // The low three bits carry the sign: 0 stays unsigned, and 1 to 4 become signPosition 2 to
        // 5. For example, bits 4 give 5, trailing separate. getBasicType maps it back.
        signPosition = (byte) ((sign == 0) ? 0 : sign + 1);
        justRight = (type & 8) != 0;
        picLength = (pictureLength > 0) ? pictureLength : length;
        // With alwaysFlush, setDirty and setValid keep no pending cached value over this array
        // while Cache.standard is set.
        alwaysFlush = true;
        dirty = valid = false;
    }

    public int length() {
        return itemSize;
    }

    /** The length of the item, but no more than the available bytes. */
    public int length(int available) {
        return Math.min(itemSize, available);
    }

    /** The length a RELATIVE KEY of this item has. */
    public int relativeKeyLength() {
        return length();
    }

    /** How the item is passed to a called program: 0 for bytes by reference. */
    public int getArgumentType() {
        return 0;
    }

    /** The value passed to a called Java method or SQL: the text of the item. */
    public Object getObjectParameter() {
        return toString();
    }

    /** Sets the character at offset i of the item. */
    public void setChar(int i, char c) {
        pointerMemory.setChar(pointerAddress + i, c);
        memoryChanged();
    }

    /** Sets the item to its initial value: the VALUE given, else spaces. */
    public void init() {
        if (initValue != null) move(initValue);
        else if (pointerMemory != null) {
            pointerMemory.pad(pointerAddress, itemSize);
            memoryChanged();
        }
    }

    /** The bytes the item points to; for a data item, its own bytes. */
    public byte[] getBytes() {
        return toByteArray();
    }

    /** Makes the item refer to memorySpace; returns its length. */
    public int setPointerToBytes(byte[] memorySpace) {
        setMemory(new Memory(memorySpace));
        setAddress(0);
        // itemSize is set after setMemory and setAddress, and it is the whole array.
        itemSize = memorySpace.length;
        return itemSize;
    }

    /** The offset of the end of the item from its address. */
    public int lengthBO() {
        return itemSize;
    }

    public void prepareMemoryForWrite() {
        // An item without memory gets a private buffer of its own size at address 0.
        if (pointerMemory == null) {
            pointerMemory = new Memory(itemSize, new String[0]);
            pointerAddress = 0;
        }
    }

    public void writeBytesToMemory(byte[] bytes, int offset, int len) {
        prepareMemoryForWrite();
        // Longer input is cut at itemSize, and shorter input is padded. For example, "AB" into 5
        // bytes fills 3 pad bytes.
        int n = Math.min(len, itemSize);
        pointerMemory.copy(bytes, offset, pointerAddress, n);
        if (n < itemSize) pointerMemory.pad(pointerAddress + n, itemSize - n);
        memoryChanged();
    }

    /** The bytes of the item were written directly: any cached value must be read again. */
    protected void memoryChanged() {
        dirty = valid = false;
        // Children share these bytes, so their cached values are dropped too. Groups above the
        // item are not touched here.
        for (Variable c = child; c != null; c = c.sibling) c.memoryChanged();
    }

    public char getDecimal() {
        return (pointerMemory != null) ? pointerMemory.getDecimal() : Memory.getGlobalDecimal();
    }

    public char getComma() {
        return (pointerMemory != null) ? pointerMemory.getComma() : Memory.getGlobalComma();
    }

    public char getCurrency() {
        return (pointerMemory != null) ? pointerMemory.getCurrency() : Memory.getGlobalCurrency();
    }

    public String getCollatingSequence() {
        return (pointerMemory != null) ? pointerMemory.getCollatingSequence() : XOpenInternational.collatingSequence;
    }

    // ---------------------------------------------------------------- cache

    public void fillFromMemory() {
    }

    public void fillFromMemoryNow() {
    }

    public void flushToMemory() {
    }

    public void flushToMemoryNow() {
    }

    public void flushDirtyToMemory() {
    }

    public void updateFromMemory(boolean andMarkDirty) {
    }

    /** Loads the value for a change and marks it pending (when values are cached). */
    public void setDirty() {
        // Under alwaysFlush and Cache.standard, the value is read now and never marked dirty.
        // Otherwise it is loaded only when it is not already valid.
        if (alwaysFlush && Cache.standard) {
            if (pointerMemory != null) fillFromMemoryNow();
            return;
        }
        if (!valid) fillFromMemory();
        valid = true;
        dirty = true;
    }

    /** Marks the value pending without loading it: the caller replaces it whole. */
    public void setDirtyNoFill() {
        if (alwaysFlush && Cache.standard) return;
        valid = true;
        dirty = true;
    }

    public void setValid() {
        if (alwaysFlush && Cache.standard) return;
        valid = true;
    }

    /** Writes the pending changes of the items in this one and drops their cached values. */
    public void cleanChildren(boolean invalidate) {
        for (Variable c = child; c != null; c = c.sibling) {
            // A pending change is written before the cached value is dropped, so it is not lost.
            if (c.dirty) c.flushDirtyToMemory();
            if (invalidate) c.valid = false;
            c.cleanChildren(invalidate);
        }
    }

    /** Drops the cached values of the groups this item is in. */
    public void cleanAncestors() {
        for (Variable p = parent; p != null; p = p.parent) {
            if (p.dirty) p.flushDirtyToMemory();
            p.valid = false;
        }
    }

    // ---------------------------------------------------------------- size error

    public void setSizeError() {
        sizeErrorCondition = true;
    }

    /** True once after a size error (ON SIZE ERROR): reading clears it. */
    public boolean isSizeError() {
        if (sizeErrorCondition) {
            sizeErrorCondition = false;
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- text

    public String getString() {
        flushToMemory();
        if (pointerMemory == null) return "";
        // memoryCharset, when set, overrides defaultCharset for this conversion.
        return pointerMemory.toString(pointerAddress, itemSize, memoryCharset != null ? memoryCharset : defaultCharset);
    }

    /** Writes s into the item's bytes, cut or padded with spaces to its length. */
    public void setString(String s) {
        byte[] b = s.getBytes(memoryCharset != null ? memoryCharset : defaultCharset);
        writeBytesToMemory(b, 0, b.length);
    }

    @Override
    public String toString() {
        return getString();
    }

    public String toDisplayString() {
        return toString();
    }

    public String toInspectString() {
        return toString();
    }

    /** The text of a number held in this item, as the numeric items read a MOVE source. */
    public String toNumericString() {
        return toString().trim();
    }

    /** The text this item compares with as alphanumeric. */
    protected String toCompareString() {
        return toString();
    }

    public String toHexString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < itemSize; i++) sb.append(String.format("%02X", pointerMemory.getByte(pointerAddress + i) & 0xff));
        return sb.toString();
    }

    // ---------------------------------------------------------------- MOVE

    /**
     * Alphanumeric MOVE: the text goes in from the left (from the right when JUSTIFIED RIGHT),
     * cut or padded with spaces.
     */
    public Variable move(String s) {
        // JUSTIFIED RIGHT keeps the rightmost characters or pads on the left. For example, into 5
        // bytes "ABCDEFG" gives "CDEFG" and "AB" gives "   AB". Other items are cut or padded on
        // the right by setString.
        if (justRight && s.length() > itemSize) s = s.substring(s.length() - itemSize);
        else if (justRight && s.length() < itemSize) s = all(' ', itemSize - s.length()) + s;
        setString(s);
        return this;
    }

    public Variable move(Variable v) {
        if (v.isSpecial()) return move(new String(v.specialCharArray(this)));
        // An elementary numeric source goes in as its alphanumeric form. A numeric item with
        // children is moved as bytes.
        if (v instanceof Numeric && !(v.getChild() != null)) return move(((Numeric) v).toAlphanumeric());
        // The source is flushed first so its bytes are current. JUSTIFIED RIGHT receivers take the
        // text path, where the justification is applied.
        if (v.pointerMemory != null && !justRight) {
            v.flushToMemory();
            int n = Math.min(v.itemSize, itemSize);
            prepareMemoryForWrite();
            pointerMemory.copy(v.pointerMemory, v.pointerAddress, pointerAddress, n);
            if (n < itemSize) pointerMemory.pad(pointerAddress + n, itemSize - n);
            memoryChanged();
            return this;
        }
        return move(v.toString());
    }

    public Variable move(Numeric v) {
        return move((Variable) v);
    }

    public Variable move(int i) {
        // The sign is dropped: move(-12) stores "12". The long, float and double moves do the
        // same.
        return move(Integer.toString(Math.abs(i)));
    }

    public Variable move(long l) {
        return move(Long.toString(Math.abs(l)));
    }

    public Variable move(char c) {
        return move(String.valueOf(c));
    }

    public Variable move(char[] c) {
        return move(new String(c));
    }

    public Variable move(float f) {
        return move(Float.toString(Math.abs(f)));
    }

    public Variable move(double d) {
        return move(Double.toString(Math.abs(d)));
    }

    public Variable move(char[] c, int length) {
        return move(new String(c, 0, length));
    }

    public Variable move(byte[] b) {
        writeBytesToMemory(b, 0, b.length);
        return this;
    }

    /** MOVE ALL c: the character over the whole item. */
    public Variable moveAll(char c) {
        return move(all(c, itemSize));
    }

    // ---------------------------------------------------------------- compare

    /**
     * Alphanumeric comparison: the shorter side is padded with spaces; characters are ordered by
     * the collating sequence where one is set, else by their value.
     */
    public int compare(Variable v) {
        // Two numeric operands compare by value, not by text.
        if (v instanceof Numeric && this instanceof Numeric) return ((Numeric) this).compare((Numeric) v);
        String a = toCompareString();
        // A numeric operand compares as the digits it shows, without its sign (as MOVE sends it).
        String b = v.isSpecial() ? v.special(this) : (v instanceof Numeric) ? ((Numeric) v).toAlphanumeric() : v.toCompareString();
        return compareText(a, b, getCollatingSequence());
    }

    public int compare(Numeric v) {
        return compare((Variable) v);
    }

    public int compare(String s) {
        return compareText(toCompareString(), s, getCollatingSequence());
    }

    public int compare(DataPointer p) {
        return compare((Variable) p);
    }

    static int compareText(String a, String b, String collating) {
        int n = Math.max(a.length(), b.length());
        for (int i = 0; i < n; i++) {
            // The shorter side is padded with spaces, so "AB" equals "AB  ".
            char x = i < a.length() ? a.charAt(i) : ' ';
            char y = i < b.length() ? b.charAt(i) : ' ';
            if (x != y) {
                int ox = x, oy = y;
                if (collating != null) {
                    int px = collating.indexOf(x), py = collating.indexOf(y);
                    // The collating order is used only when both characters are in it; otherwise
                    // the raw character values decide.
                    if (px >= 0 && py >= 0) {
                        ox = px;
                        oy = py;
                    }
                }
                if (ox != oy) return ox < oy ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean isBetween(Variable low, Variable high) {
        return compare(low) >= 0 && compare(high) <= 0;
    }

    public boolean isBetween(Numeric low, Numeric high) {
        return compare(low) >= 0 && compare(high) <= 0;
    }

    public boolean equalsPointer(DataPointer p) {
        return equalsPointer((Variable) p);
    }

    public boolean equalsPointer(Variable v) {
        // This compares position (same memory and address), not content.
        return v != null && pointerMemory == v.pointerMemory && pointerAddress == v.pointerAddress;
    }

    // ---------------------------------------------------------------- copies

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** A clone with its own memory holding a copy of this item's bytes. */
    public Variable copyVariable() {
        // The copy owns its memory, so changes to it never reach this item. Pending changes are
        // flushed first so the copy gets the current value. The links cleared below keep the copy
        // out of this item's notifications and tables.
        flushToMemory();
        Variable copy = (Variable) clone();
        copy.pointerMemory = new Memory(itemSize, new String[0]);
        copy.pointerAddress = 0;
        if (pointerMemory != null) copy.pointerMemory.copy(pointerMemory, pointerAddress, 0, itemSize);
        copy.notify = null;
        copy.notifyDelayed = false;
        copy.firstIntervalPage = null;
        copy.right_array = copy.left_array = null;
        copy.arrayChild = null;
        return copy;
    }

    // ---------------------------------------------------------------- comparableByteArray

    @Override
    public comparableByteArray copy() {
        return copyVariable();
    }

    @Override
    public int compare(comparableByteArray b, boolean rightIso8859) {
        byte[] x = toByteArray(), y = b.toByteArray();
        // x is the side passed as the item's own bytes, so the result orders this item against b.
        return compareBytes(y, 0, y.length, false, x);
    }

    @Override
    public int compare(comparableByteArray b) {
        // A Variable operand compares as text with space padding and the collating sequence. Any
        // other operand compares as raw bytes.
        if (b instanceof Variable) return compare((Variable) b);
        return compare(b, true);
    }

    @Override
    public boolean supportsCompareBytes() {
        return true;
    }

    /** Orders this item's bytes against len bytes at offset, unsigned; truncate compares only the common length. */
    @Override
    public int compareBytes(byte[] bytes, int offset, int len, boolean truncate) {
        return compareBytes(bytes, offset, len, truncate, toByteArray());
    }

    private static int compareBytes(byte[] bytes, int offset, int len, boolean truncate, byte[] mine) {
        int n = Math.min(len, mine.length);
        for (int i = 0; i < n; i++) {
            int r = (mine[i] & 0xff) - (bytes[offset + i] & 0xff);
            if (r != 0) return r > 0 ? 1 : -1;
        }
        // For example, "AB" against "ABC" gives -1, but 0 when truncate is set.
        if (!truncate && mine.length != len) return mine.length > len ? 1 : -1;
        return 0;
    }

    // ---------------------------------------------------------------- IDatatype

    /** The type code of api.DatatypeGenerator: the class bits given, with the sign and justification. */
    public int getBasicType(int classBits) {
        // signPosition 2 to 5 gives 1 to 4, the inverse of dynamicType. For example, trailing
        // separate 5 gives 4.
        int sign = (signPosition >= 2) ? signPosition - 1 : 0;
        return classBits | sign | (justRight ? 8 : 0);
    }

    public int getBasicType() {
        // Group (32) takes precedence over table (64); an elementary item that is not a table
        // gives 0.
        return getBasicType(child != null ? 32 : (maxIndex > 1 ? 64 : 0));
    }

    @Override
    public int getType() {
        return getBasicType();
    }

    @Override
    public int getLength() {
        return length();
    }

    @Override
    public int getSize() {
        // A group, whose picLength is 0, reports its byte length.
        return (picLength > 0) ? picLength : length();
    }

    @Override
    public int getDecimalPositions() {
        return place;
    }

    @Override
    public byte[] toByteArray() {
        flushToMemory();
        if (pointerMemory == null) return new byte[0];
        return pointerMemory.getBytes(pointerAddress, length());
    }

    @Override
    public void toByteArray(byte[] target, int offset, int length) {
        byte[] b = toByteArray();
        // At most length bytes are copied; when the item is shorter, the rest of target is left as
        // it was.
        System.arraycopy(b, 0, target, offset, Math.min(length, b.length));
    }

    @Override
    public void fromByteArray(byte[] data) {
        writeBytesToMemory(data, 0, data.length);
    }

    @Override
    public void fromByteArray(byte[] data, int offset, int length) {
        writeBytesToMemory(data, offset, length);
    }

    @Override
    public void fromDataPointer(byte[] data) {
        fromByteArray(data);
    }

    private Numeric asNumber() {
        // The number is parsed again from the trimmed text on every call.
        return new Numeric(toNumericString());
    }

    @Override
    public boolean toBoolean() {
        return asNumber().toBoolean();
    }

    @Override
    public byte toByte() {
        return asNumber().toByte();
    }

    @Override
    public char toChar() {
        String s = toString();
        // An empty item reads as a space.
        return s.isEmpty() ? ' ' : s.charAt(0);
    }

    @Override
    public short toShort() {
        return asNumber().toShort();
    }

    @Override
    public int toInt() {
        return asNumber().toInt();
    }

    @Override
    public long toLong() {
        return asNumber().toLong();
    }

    @Override
    public float toFloat() {
        return asNumber().toFloat();
    }

    @Override
    public double toDouble() {
        return asNumber().toDouble();
    }

    @Override
    public BigDecimal toBigDecimal() {
        return asNumber().toBignum().decimalValue();
    }

    @Override
    public IDatatype toDatatype() {
        return this;
    }

    @Override
    public String toText() {
        return toString();
    }

    @Override
    public void fromBoolean(boolean data) {
        // true is stored as "1" and false as "0".
        move(data ? 1 : 0);
    }

    @Override
    public void fromByte(byte data) {
        move((int) data);
    }

    @Override
    public void fromChar(char data) {
        move(data);
    }

    @Override
    public void fromShort(short data) {
        move((int) data);
    }

    @Override
    public void fromInt(int data) {
        move(data);
    }

    @Override
    public void fromLong(long data) {
        move(data);
    }

    @Override
    public void fromFloat(float data) {
        // Unlike move(float), the sign is kept.
        move(Float.toString(data));
    }

    @Override
    public void fromDouble(double data) {
        move(Double.toString(data));
    }

    @Override
    public void fromBigDecimal(BigDecimal data) {
        move(data.toPlainString());
    }

    @Override
    public void fromDatatype(IDatatype data) {
        if (data instanceof Variable) move((Variable) data);
        else move(data.toText());
    }

    @Override
    public void fromText(String data) {
        move(data);
    }

    @Override
    public Object[] getElements() {
        java.util.ArrayList<Object> l = new java.util.ArrayList<Object>();
        for (Variable c = child; c != null; c = c.sibling) l.add(c);
        // An elementary item is its own single element.
        if (l.isEmpty()) l.add(this);
        return l.toArray();
    }
}
