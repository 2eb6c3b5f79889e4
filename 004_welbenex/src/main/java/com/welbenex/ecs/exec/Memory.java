package com.welbenex.ecs.exec;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import sun.misc.Unsafe;

/**
 * Serializable, so the byte array, name and mode flags are part of an instance's serialized form;
 * the static symbol and collating settings are not instance fields and are not.
 */
public class Memory implements java.io.Serializable {

    /**
     * Backing store for every accessor below. Addresses are plain indexes into it, so an address
     * outside 0..length-1 raises ArrayIndexOutOfBoundsException instead of being checked here. The
     * reference is final but the bytes are written in place, and the byte[] constructors adopt the
     * caller's array itself.
     */
    protected final byte memory[];
    /**
     * Read only by toString in this class; null makes toString leave the name out.
     */
    protected final String programName;
    
    /**
     * Set by setODOSlideMode and read back by isODOSlideMode; no other method here consults it.
     */
    protected boolean odoSlideMode = false;

    /**
     * Copied from Cache.alwaysFlush when the object is built, so a later change to that value does
     * not reach existing instances. When true, addNotify, addNotifyChildren and removeNotify
     * return at once and leave the interval pages and notify lists untouched.
     */
    public boolean alwaysFlush = Cache.alwaysFlush;
    
    public Memory() {
        // Zero-length store: getTopOfMemory returns 0 and every byte accessor fails on any
        // address.
        memory = new byte[0];
        programName = null;
    }
        
    public Memory(int setAvailableMemory) {
        // A new Java array starts all zero; a negative size throws NegativeArraySizeException.
        memory = new byte[setAvailableMemory];
        programName = null;
    }

    public Memory(int setAvailableMemory, String dataSectionName) {
        memory = new byte[setAvailableMemory];   
        programName = dataSectionName;
        // The message string is only built when LogSetup.IS_LOGGING is set.
        if (LogSetup.IS_LOGGING) {
        	LogSetup.LOGGER.finer("Memory(int setAvailableMemory,String dataSectionName):  memory.length=" + memory.length + ". dataSectionName=" + dataSectionName + ". ");
        }
    }

    /**
     * Storage for the data sections named; the first name, where there is one, names it.
     */
    public Memory(int setAvailableMemory, String[] dataSectionNames) {
        memory = new byte[setAvailableMemory];
        // An empty array gives no name, so toString uses its identity-only form; a null array
        // throws NullPointerException on length.
        programName = (dataSectionNames.length > 0) ? dataSectionNames[0] : null;
    }

    public Memory(int setAvailableMemory, boolean decimalIsComma) {
        memory = new byte[setAvailableMemory];
        programName = null;
        // setDecimalIsComma is static, so asking for a comma decimal here switches the decimal and
        // grouping symbols for every instance, not just this one. Passing false leaves the globals
        // as they were.
        if (decimalIsComma) setDecimalIsComma();
    }

    public Memory(int setAvailableMemory, String programName, boolean decimalIsComma) {
        memory = new byte[setAvailableMemory];
        this.programName = programName;
        // Same global switch as above; false does not restore a period decimal that an earlier
        // instance replaced.
        if (decimalIsComma) setDecimalIsComma();
    }

    public Memory(byte[] data) {
        // Adopts the caller's array as the store without copying it, so each side sees the other's
        // writes and isSetTo(data) returns true. The fixed name Dynamic appears in toString.
        memory = data;
        programName = "Dynamic";
    }

    public Memory(boolean decimalIsComma) {
        memory = new byte[0];
        programName = null;
        // Zero-length store whose only effect, when the flag is true, is the global symbol switch.
        if (decimalIsComma) setDecimalIsComma();
    }

    public Memory(byte[] data, boolean decimalIsComma) {
        // As Memory(byte[]), with the same global decimal switch when the flag is set.
        memory = data;
        programName = "Dynamic";
        if (decimalIsComma) setDecimalIsComma();
    }
    
    /**
     * Does nothing in this class.
     */
    public void Destructor() {
    }

    /**
     * The array length, one past the last valid address; copy(int, int, int) clamps its ranges to
     * this bound.
     */
    public int getTopOfMemory() {
        return memory.length;
    }

    public static char ALSO = 0xF8FF;
    /**
     * Defaults for the low and high values; setGlobalCollatingSequence begins its downward search
     * for a high value at HIGH.
     */
    public static char HIGH = 0xFF;
    public static char LOW = 0x00;

    /**
     * The six statics from here on hold settings shared by every Memory; the instance getters and
     * setters further down only forward to them, so a change made through one instance is seen
     * through all.
     */
    private static char globalCurrencySymbol = XOpenInternational.currencySymbol;
    private static char globalCommaSymbol = XOpenInternational.groupingSymbol;
    private static char globalDecimalSymbol = XOpenInternational.decimalSymbol; 
    /**
     * Null means no sequence has been set; getCollatingSequence then falls back to
     * XOpenInternational.collatingSequence.
     */
    private static String globalCollatingSequence = null;   
    /**
     * Changed only by setGlobalCollatingSequence with a non-null sequence.
     */
    private static char globalLowValue = LOW;
    private static char globalHighValue = HIGH;
    
    public static char getGlobalCurrency() {
        return globalCurrencySymbol;
    }
    public static char getGlobalComma() {
        return globalCommaSymbol;
    }
    public static char getGlobalDecimal() {
        return globalDecimalSymbol;
    }
    /**
     * Returns null when no sequence has been set; getCollatingSequence is the form that
     * substitutes the default.
     */
    public static String getGlobalCollatingSequence() {
        return globalCollatingSequence;
    }

    public static void setGlobalCurrency(char c) {
        globalCurrencySymbol = c;
    }
    public static void setGlobalComma(char c) {
        globalCommaSymbol = c;
    }
    public static void setGlobalDecimal(char c) {
        globalDecimalSymbol = c;
    }
    /**
     * Stores the sequence and derives the low and high values from it. The low value is the
     * sequence's first character, and the high value comes from counting down from HIGH to the
     * first character the sequence does not contain. A sequence that holds 0xFF and 0xFE but not
     * 0xFD gives a high value of 0xFD; one lacking 0xFF keeps 0xFF. An empty string throws
     * StringIndexOutOfBoundsException at charAt(0), after the sequence field has already been set.
     */
    public static void setGlobalCollatingSequence(String s) {
        globalCollatingSequence = s;
        // A null sequence clears the stored sequence but keeps the low and high values from the
        // last non-null call.
        if (s == null) return;
        globalLowValue = s.charAt(0);
        globalHighValue = HIGH;
        // Stops at '\0' at the latest, so a sequence containing every character from 1 to 0xFF
        // leaves the high value at zero.
        while (globalHighValue > '\0' && (s.indexOf(globalHighValue) >= 0))
            globalHighValue--;
        if (globalHighValue < '\0')
            globalHighValue = HIGH;
    }

    /**
     * Switches to a comma decimal and a period grouping symbol for every instance; only
     * setGlobalDecimal and setGlobalComma change them back.
     */
    public static void setDecimalIsComma() {
        globalDecimalSymbol = ',';
        globalCommaSymbol = '.';
    }

    /**
     * Returns the shared sequence, or the XOpenInternational default while none has been set.
     */
    public String getCollatingSequence() {
        if (globalCollatingSequence == null) return XOpenInternational.collatingSequence;
        return globalCollatingSequence;
    }
    /**
     * The low and high values are global as well: they come from the last non-null sequence set
     * through any instance, or are LOW and HIGH if none was set.
     */
    public char getHighValue() {
        return globalHighValue;
    }
    public char getLowValue() {
        return globalLowValue;
    }
    
    /**
     * Null is ignored here, unlike in setGlobalCollatingSequence, so the shared sequence cannot be
     * cleared through an instance.
     */
    public void setCollatingSequence(String collatingSequence) {
        if (collatingSequence != null) {
            Memory.setGlobalCollatingSequence(collatingSequence);
        }        
    }
    
    /**
     * Writes size space bytes upward from address from; a zero or negative size writes nothing.
     */
    public void pad(int from, int size) {
        while (size-- > 0) memory[from++] = Variable.SPACE_BYTE;    
    }
                                                    
    /**
     * Raw copy out of this store. Bounds are checked only by System.arraycopy, which throws before
     * writing anything if either range runs outside its array.
     */
    public void copy(int from, byte toArray[], int to, int size) {
        System.arraycopy(memory, from, toArray, to, size);
    }
    
    /**
     * Copies out into another Memory. When the target has a different class whose name contains
     * External, the work goes to the target's copy(byte[], int, int, int), so that class's own
     * version writes the bytes.
     */
    public void copy(int from, Memory toMemory, int to, int size) {

        // If this memory is not of the same class (like this is internal and toMemory is external) then the
        // memory.copy is overridden. Otherwise, we do this:
        if ((toMemory.getClass() != this.getClass()) && (toMemory.getClass().getName().contains("External"))) {
            toMemory.copy(this.memory, from, to, size);
        } else {
            // Otherwise the target's array is written directly. Source and target may be the same
            // store, and arraycopy handles overlapping ranges correctly in either direction.
            System.arraycopy(memory, from, toMemory.memory, to, size);
        }
    }
    
    public void copy(byte fromArray[], int from, int to, int size) {
        System.arraycopy(fromArray, from, memory, to, size);
    }

    /**
     * Copies into this store. An ExternalUnbufferedMemory source is read through its getBytes into
     * a temporary array; any other source's array is read directly.
     */
    public void copy(Memory fromMemory, int from, int to, int size) {
        if (fromMemory instanceof ExternalUnbufferedMemory) {
            System.arraycopy(fromMemory.getBytes(from, size), 0, memory, to, size);
        } else {
            System.arraycopy(fromMemory.memory, from, memory, to, size);
        }
    }
    
    /**
     * Moves bytes within this one store, with the length cut so that neither range runs past the
     * end.
     */
    public void copy(int from, int to, int size) {
        int topOfMemory = memory.length;
        // With 100 bytes, from 90, to 10 and size 20, the first check cuts size to 10, so bytes
        // 90..99 move to 10..19. The second check covers a destination near the end in the same
        // way.
        if (from+size > topOfMemory) size = topOfMemory - from;
        if (to+size > topOfMemory) size = topOfMemory - to;
        // A cut that leaves size at zero or below skips the move instead of making arraycopy
        // throw. arraycopy behaves as if copying through a temporary array, so overlapping source
        // and destination come out right.
        if (size > 0) System.arraycopy(memory, from, memory, to, size);
    }
    
    /**
     * Returns a new array of len bytes from addr, filled through copy(int, byte[], int, int); a
     * subclass that overrides that copy changes what getBytes returns too.
     */
    public byte[] getBytes(int addr, int len) {
        byte[] b = new byte[len];
        copy(addr, b, 0, len);
        return b;
    }
    
    /**
     * Decodes len bytes from addr with a named charset; an unknown name throws
     * UnsupportedEncodingException. The Charset overload below takes no name and throws no checked
     * exception.
     */
    public String toString(int addr, int len, String enc) throws UnsupportedEncodingException {
        return new String(memory, addr, len, enc);
    }

    public String toString(int addr, int len, Charset enc) {
        return new String(memory, addr, len, enc);
    }
    
    /**
     * Fills size bytes from address with b. last is address+size-1, so address 4 and size 3 write
     * bytes 4, 5 and 6, and size 0 leaves last below address so nothing is written.
     */
    public void set(int address, final int size, byte b) {
        int last = (address + (size-1));
        for ( ; address <= last; ) {
            memory[address++]=b;
        }
    }

    /**
     * Keeps only the low eight bits of c, so a character above 0xFF is stored as its low byte. The
     * whole array is filled regardless of any registered variables.
     */
    public void fill(char c) {
        final byte b = (byte) c;
        for (int i=0, length = memory.length; i < length; ) {
            memory[i++]=b;
        }
        
    }

    public void fill(byte b) {
        for (int i=0, length = memory.length; i < length; ) {
            memory[i++]=b;
        }
        
    }

    public void fillZero() {
        final byte b = 0;
        for (int i=0, length = memory.length; i < length; ) {
            memory[i++]=b;
        }
        
    }

    /**
     * Same as pad across the whole store, using Variable.SPACE_BYTE.
     */
    public void fillSpace() {
        final byte b = Variable.SPACE_BYTE;
        for (int i=0, length = memory.length; i < length; ) {
            memory[i++]=b;
        }
        
    }
    
    public byte getByte(int n) {
        return memory[n];
    }
    
    /**
     * Identical to getByte, because a single byte has no byte order; setByteReverse,
     * getCharReverse and setCharReverse match their plain forms for the same reason.
     */
    public byte getByteReverse(int n) {
        return memory[n];
    }

    public char getChar(int n) {
        // Zero-extends the byte, so the result is 0..255: a stored 0xE9 gives 233, not a negative
        // value.
        return (char)(memory[n] & 0xff);
    }

    public char getCharReverse(int n) {
        return (char)(memory[n] & 0xff);
    }
    
    /**
     * Big-endian: the byte at n is the high half. Bytes 0x12 0x34 give 0x1234, and 0xFF 0xFE give
     * (short)0xFFFE, which is -2.
     */
    public short getShort(int n) {
        return (short)(((memory[n] & 0xff) << 8) |
                          (memory[n+1] & 0xff) );
    }

    /**
     * Little-endian: the byte at n+1 is the high half, so bytes 0x34 0x12 give 0x1234.
     */
    public short getShortReverse(int n) {
        return (short)(((memory[n+1] & 0xff) << 8) |
                          (memory[n] & 0xff) );
    }

	/**
	 * Reads size bytes from addr as a big-endian two's-complement number and sign-extends it to a
	 * long, taking the sign from the top bit of the first byte.
	 */
	public long getData(int addr, int size) {
	    long value = 0;
	    byte piece = 0;
	    // Negative case: each step shifts signmask left by one byte, so after size steps it has
	    // ones only above the bytes read, and the final OR fills those upper bits. Size 2 with
	    // bytes 0xFF 0xFE gives value 0xFFFE and signmask 0xFFFF...0000, so the result is -2. With
	    // size 8 the mask is shifted to zero and the eight bytes alone form the value.
	    if ((memory[addr] & 0x80) == 0x80) {
		    long signmask = 0xffffffffffffffffl;
		    for (int i=0;i<size;i++) {
			    piece = memory[addr+i];
			    value <<= 8;
			    value |= (piece & 0xff);
			    signmask <<= 8;
		    }	        	
		    value |= signmask;
	    }
	    else {
		    // Non-negative case: the bytes are only accumulated, so 0x01 0x00 with size 2 gives
		    // 256.
		    for (int i=0;i<size;i++) {
			    piece = memory[addr+i];
			    value <<= 8;
			    value |= (piece & 0xff);
		    }	        	
	    }
        return value;
    }
    
    /**
     * Little-endian form of getData. The byte at addr+size-1 is the most significant and carries
     * the sign, and the loop walks down from it to addr, so bytes 0xFE 0xFF with size 2 give -2.
     */
    public long getDataReverse(int addr, int size) {
	    long value = 0;
	    byte piece =0;
	    if ((memory[addr+size-1] & 0x80) == 0x80) {
		    long signmask = 0xffffffffffffffffl;
		    for (int i=0;i<size;i++) {
			    piece = memory[addr+size-i-1];
			    value <<= 8;
			    value |= (piece & 0xff);
			    signmask <<= 8;
		    }	        	
		    value |= signmask;
	    }
	    else {
		    for (int i=0;i<size;i++) {
			    piece = memory[addr+size-i-1];
			    value <<= 8;
			    value |= (piece & 0xff);
		    }	        	
	    }
        return value;
    }
    
    /**
     * Big-endian 32-bit read: bytes 0x00 0x00 0x01 0x00 give 256, and four 0xFF bytes give -1.
     */
    public int getInt(int n) {
        return ((memory[n] & 0xff) << 24)   |
               ((memory[n+1] & 0xff) << 16) |
               ((memory[n+2] & 0xff) << 8) |
               ( memory[n+3] & 0xff );
    }

    /**
     * Little-endian: the byte at n is the least significant and the byte at n+3 the most.
     */
    public int getIntReverse(int n) {
        return ((memory[n+3] & 0xff) << 24)   |
               ((memory[n+2] & 0xff) << 16) |
               ((memory[n+1] & 0xff) << 8) |
               ( memory[n] & 0xff );
    }

    /**
     * Each byte is widened to long before it is masked and shifted. Shifting an int by 32 or more
     * would use only the low five bits of the shift count, so the upper bytes would land in the
     * wrong places.
     */
    public long getLong(int n) {
        return  (((long)memory[n++] & 0xff) << 56)
              | (((long)memory[n++] & 0xff) << 48)
              | (((long)memory[n++] & 0xff) << 40)
              | (((long)memory[n++] & 0xff) << 32)
              | (((long)memory[n++] & 0xff) << 24)
              | (((long)memory[n++] & 0xff) << 16)
              | (((long)memory[n++] & 0xff) << 8)
              |  ((long)memory[n]    & 0xff);
    }
    
    /**
     * Little-endian 64-bit read: the byte at n+7 is the most significant.
     */
    public long getLongReverse(int n) {
        return  (((long)memory[n+7] & 0xff) << 56)
              | (((long)memory[n+6] & 0xff) << 48)
              | (((long)memory[n+5] & 0xff) << 40)
              | (((long)memory[n+4] & 0xff) << 32)
              | (((long)memory[n+3] & 0xff) << 24)
              | (((long)memory[n+2] & 0xff) << 16)
              | (((long)memory[n+1] & 0xff) << 8)
              |  ((long)memory[n]   & 0xff);
    }

    /**
     * Takes the eight big-endian bytes as an IEEE 754 double; getFloat does the same with four
     * bytes.
     */
    public double getDouble(int n) {
        return Double.longBitsToDouble(getLong(n));
    }
    
    public float getFloat(int n) {
        return Float.intBitsToFloat(getInt(n));
    }

    /**
     * Reads the eight bytes big-endian and passes them through ConvertData.d370toIEEE before
     * reinterpreting them, so the stored bytes are expected in the form that method converts from,
     * not as IEEE bits.
     */
    public double getDouble370(int n) {
        long value = getLong(n);
        value = ConvertData.d370toIEEE(value);
        return Double.longBitsToDouble(value);
    }
    
    /**
     * Four-byte form of getDouble370, converted through ConvertData.f370toIEEE.
     */
    public float getFloat370(int n) {
        int value = getInt(n);
        value = ConvertData.f370toIEEE(value) & 0xFFFFFFFF;
        return Float.intBitsToFloat(value);
    }

    /**
     * Reads big-endian and then reverses the eight bytes of the long, which together amount to a
     * little-endian read. The byte stored at n+7 ends up most significant and the byte at n least,
     * the order getLongReverse uses.
     */
    public double getDoubleReverse(int n) {
        long v = getLong(n);
        int	b1 = (int)(v & 0xff),
            b2 = (int)((v >> 8) & 0xff),
            b3 = (int)((v >> 16) & 0xff),
            b4 = (int)((v >> 24) & 0xff),
            b5 = (int)((v >> 32) & 0xff),
            b6 = (int)((v >> 40) & 0xff),
            b7 = (int)((v >> 48) & 0xff),
            b8 = (int)((v >> 56) & 0xff);
        v = (((long)b1 << 56) | ((long)b2 << 48) | ((long)b3 << 40) | ((long)b4 << 32) |
                ((long)b5 << 24) | ((long)b6 << 16) | ((long)b7 << 8) | (long)b8);
    	return Double.longBitsToDouble(v);
    }
    
    /**
     * Four-byte form of the same swap: the byte at n becomes the least significant byte of the
     * float's bit pattern.
     */
    public float getFloatReverse(int n) {
        int v = getInt(n);
        int	b1 = v & 0xff,
            b2 = (v >> 8) & 0xff,
            b3 = (v >> 16) & 0xff,
            b4 = (v >> 24) & 0xff;
        v = ((b1 << 24) | (b2 << 16) | (b3 << 8) | b4);
        return Float.intBitsToFloat(v);
    }
   
    public void setByte(int n, byte b) {         
        memory[n] = b;
    }
    
    public void setByteReverse(int n, byte b) {         
        memory[n] = b;
    }

    public void setChar(int n, char c) {
        memory[n] = (byte)c;
    }

    public void setCharReverse(int n, char c) {
        memory[n] = (byte)c;
    }

    /**
     * High byte first: -2 is written as 0xFF 0xFE, and getShort reads it back as -2.
     */
    public void setShort(int n, short s) {
        memory[n] =   (byte)((s >> 8) & 0xff);
        memory[n+1] = (byte)(s & 0xff);
    }

    /**
     * Low byte at n and high byte at n+1, the order getShortReverse reads.
     */
    public void setShortReverse(int n, short s) {
        memory[n+1] =   (byte)((s >> 8) & 0xff);
        memory[n] = (byte)(s & 0xff);
    }

    /**
     * Big-endian: 0x12345678 is written as 0x12 0x34 0x56 0x78 at n..n+3.
     */
    public void setInt(int n, int  i) {
        memory[n] =   (byte)((i >> 24) & 0xff);
        memory[n+1] = (byte)((i >> 16) & 0xff);
        memory[n+2] = (byte)((i >> 8) & 0xff);
        memory[n+3] = (byte)( i & 0xff);
    }

    /**
     * Little-endian: the same value is written as 0x78 0x56 0x34 0x12.
     */
    public void setIntReverse(int n, int  i) {
        memory[n+3] =   (byte)((i >> 24) & 0xff);
        memory[n+2] = (byte)((i >> 16) & 0xff);
        memory[n+1] = (byte)((i >> 8) & 0xff);
        memory[n] = (byte)( i & 0xff);
    }
    
    /**
     * Splits the long into its upper (ms) and lower (ls) 32-bit halves and writes each one
     * big-endian, upper half first, so the eight bytes come out most significant first as getLong
     * expects.
     */
    public void setLong(int n, long l) {
        int  ms = (int)(l >> 32),
            ls = (int)(l & 0xffffffffl);
        memory[n] = (byte)((ms >> 24) & 0xff);
        memory[n+1] = (byte)((ms >> 16) & 0xff);
        memory[n+2] = (byte)((ms >> 8) & 0xff);
        memory[n+3] = (byte)( ms & 0xff);
        memory[n+4] = (byte)((ls >> 24) & 0xff);
        memory[n+5] = (byte)((ls >> 16) & 0xff);
        memory[n+6] = (byte)((ls >> 8) & 0xff);
        memory[n+7] = (byte)( ls & 0xff);
    }
    
    /**
     * Same halves in mirrored positions: the top byte of ms goes to n+7 and the bottom byte of ls
     * to n, matching getLongReverse.
     */
    public void setLongReverse(int n, long l) {
        int  ms = (int)(l >> 32),
             ls = (int)(l & 0xffffffffl);
        memory[n+7] = (byte)((ms >> 24) & 0xff);
        memory[n+6] = (byte)((ms >> 16) & 0xff);
        memory[n+5] = (byte)((ms >> 8) & 0xff);
        memory[n+4] = (byte)( ms & 0xff);
        memory[n+3] = (byte)((ls >> 24) & 0xff);
        memory[n+2] = (byte)((ls >> 16) & 0xff);
        memory[n+1] = (byte)((ls >> 8) & 0xff);
        memory[n] = (byte)( ls & 0xff);
    }

	/**
	 * Writes the low size bytes of value big-endian, filling from the last address backwards, and
	 * drops any higher bytes. Value -2 with size 3 writes 0xFF 0xFF 0xFE, which getData(addr, 3)
	 * reads back as -2; value 0x12345 with size 2 writes 0x23 0x45.
	 */
	public void setData(int addr, long value, int size) {
	    int pointer = 0;
        // pointer starts at the last byte of the field, which receives the least significant byte.
        pointer = addr+size-1;
	    for (int i=0; i < size; i++) {
	        byte piece = (byte)(value & 0xFF);
	        memory[pointer] = piece;
	        pointer--;
	        // Arithmetic shift: once the eight value bytes are used up, a larger size fills the
	        // leading positions with 0xFF for a negative value and 0x00 otherwise.
	        value = value >> 8;
	    }
	}

	/**
	 * Little-endian counterpart: the least significant byte goes to addr and each later byte one
	 * address higher, so 0x1234 with size 2 writes 0x34 0x12.
	 */
	public void setDataReverse(int addr, long value, int size) {
	    int pointer = addr;    
	    for (int i=0; i < size; i++) {
	        byte piece = (byte)(value & 0xFF);
	        memory[pointer] = piece;
	        pointer++;
	        value = value >> 8;
	    }
    }

    /**
     * Writes the IEEE 754 bit pattern of d big-endian, the layout setLong uses, so getDouble reads
     * the value back; doubleToLongBits reduces every NaN to the one canonical pattern.
     */
    public void setDouble(int n, double d) { 
        long l = Double.doubleToLongBits(d);
        int  ms = (int)(l >> 32),
             ls = (int)(l & 0xffffffffl);
        memory[n] = (byte)((ms >> 24) & 0xff);
        memory[n+1] = (byte)((ms >> 16) & 0xff);
        memory[n+2] = (byte)((ms >> 8) & 0xff);
        memory[n+3] = (byte)( ms & 0xff);
        memory[n+4] = (byte)((ls >> 24) & 0xff);
        memory[n+5] = (byte)((ls >> 16) & 0xff);
        memory[n+6] = (byte)((ls >> 8) & 0xff);
        memory[n+7] = (byte)( ls & 0xff);
    }

    /**
     * Converts the IEEE bits with ConvertData.dIEEEto370 and stores the result big-endian, the
     * layout getDouble370 reads.
     */
    public void setDouble370(int n, double d) {
        long src = Double.doubleToLongBits(d);
        long l = ConvertData.dIEEEto370(src);
        int  ms = (int)(l >> 32),
            ls = (int)(l & 0xffffffffl);
        memory[n] = (byte)((ms >> 24) & 0xff);
        memory[n+1] = (byte)((ms >> 16) & 0xff);
        memory[n+2] = (byte)((ms >> 8) & 0xff);
        memory[n+3] = (byte)( ms & 0xff);
        memory[n+4] = (byte)((ls >> 24) & 0xff);
        memory[n+5] = (byte)((ls >> 16) & 0xff);
        memory[n+6] = (byte)((ls >> 8) & 0xff);
        memory[n+7] = (byte)( ls & 0xff);
    }

    /**
     * Big-endian IEEE 754 single-precision bits, the layout getFloat reads.
     */
    public void setFloat(int n, float f) {
        int i = Float.floatToIntBits(f);
        memory[n] = (byte)((i >> 24) & 0xff);
        memory[n+1] = (byte)((i >> 16) & 0xff);
        memory[n+2] = (byte)((i >> 8) & 0xff);
        memory[n+3] = (byte)( i & 0xff);
    }
    
    /**
     * Converts the IEEE bits with ConvertData.fIEEEto370 and stores the result big-endian, the
     * layout getFloat370 reads.
     */
    public void setFloat370(int n, float f) {
        int src = Float.floatToIntBits(f);
        int i = ConvertData.fIEEEto370(src);
        memory[n] = (byte)((i >> 24) & 0xff);
        memory[n+1] = (byte)((i >> 16) & 0xff);
        memory[n+2] = (byte)((i >> 8) & 0xff);
        memory[n+3] = (byte)(i & 0xff);
    }

    /**
     * Byte-swaps the IEEE pattern and then writes it big-endian, so the byte at n holds the least
     * significant byte of the original pattern; getDoubleReverse undoes both steps.
     */
    public void setDoubleReverse(int n, double d) {
        long v = Double.doubleToLongBits(d);
        int	b1 = (int)(v & 0xff),
            b2 = (int)((v >> 8) & 0xff),
            b3 = (int)((v >> 16) & 0xff),
            b4 = (int)((v >> 24) & 0xff),
            b5 = (int)((v >> 32) & 0xff),
            b6 = (int)((v >> 40) & 0xff),
            b7 = (int)((v >> 48) & 0xff),
            b8 = (int)((v >> 56) & 0xff);
        v = (((long)b1 << 56) | ((long)b2 << 48) | ((long)b3 << 40) | ((long)b4 << 32) |
                ((long)b5 << 24) | ((long)b6 << 16) | ((long)b7 << 8) | (long)b8);
        int  ms = (int)(v >> 32),
            ls = (int)(v & 0xffffffffl);
        memory[n] = (byte)((ms >> 24) & 0xff);
        memory[n+1] = (byte)((ms >> 16) & 0xff);
        memory[n+2] = (byte)((ms >> 8) & 0xff);
        memory[n+3] = (byte)( ms & 0xff);
        memory[n+4] = (byte)((ls >> 24) & 0xff);
        memory[n+5] = (byte)((ls >> 16) & 0xff);
        memory[n+6] = (byte)((ls >> 8) & 0xff);
        memory[n+7] = (byte)( ls & 0xff);
    }

    /**
     * Four-byte form of the same swap-and-write, read back by getFloatReverse.
     */
    public void setFloatReverse(int n, float f) {
        int v = Float.floatToIntBits(f);
        int	b1 = v & 0xff,
            b2 = (v >> 8) & 0xff,
            b3 = (v >> 16) & 0xff,
            b4 = (v >> 24) & 0xff;
        v = ((b1 << 24) | (b2 << 16) | (b3 << 8) | b4);
        memory[n] = (byte)((v >> 24) & 0xff);
        memory[n+1] = (byte)((v >> 16) & 0xff);
        memory[n+2] = (byte)((v >> 8) & 0xff);
        memory[n+3] = (byte)( v & 0xff);
    }
    
    /**
     * The instance accessors from here on forward to the static settings; calling setCurrency,
     * setComma or setDecimal on any instance changes the symbols every other instance returns.
     */
    public char getCurrency() {
        return Memory.getGlobalCurrency();
    }
    
    public void setCurrency(char currencySymbol) {
        Memory.setGlobalCurrency(currencySymbol);
    }    
                                                        
    public char getComma() {
        return Memory.getGlobalComma();
    }
    
    public void setComma(char commaSymbol) {
        Memory.setGlobalComma(commaSymbol);
    }
                                                                                        
    public char getDecimal() {
        return Memory.getGlobalDecimal();
    }
    
    public void setDecimal(char decimalSymbol) {
        Memory.setGlobalDecimal(decimalSymbol);
    }
    
    @Override
    public String toString() {
    	// The identity hash code tells instances apart in logs; it does not depend on the stored
    	// bytes.
    	if (programName != null)
    		return "Memory (" + programName + ": " + System.identityHashCode(this) + ")";
    	return "Memory (" + System.identityHashCode(this) + ")";
    }    

    /**
     * Does nothing in this class; both arguments are ignored.
     */
    public void flushToMemory(Variable v, final boolean andInvalidate) {
    }

    /**
     * Clears the dirty and valid flags on v and on each variable in v.notify, the variables that
     * addNotify linked to v because their bytes overlap. Only that one list is followed, so
     * variables linked only to those others keep their flags.
     */
    public void invalidateCache(final Variable v) {
        v.dirty = false;
        v.valid = false;
        final QuickVector notify = v.notify;                
        // A variable that overlaps nothing, or was never registered, has a null list, and only its
        // own flags change. The list is read through elementData up to size(), from the last entry
        // down.
        if (notify != null) {
            int l = notify.size();
            for (int i=l-1;i>=0;i--) {
                final Variable other = notify.elementData[i];
                other.dirty = false;
                other.valid = false;
            }
        }
    }

    /**
     * Reverses addNotify for v and, by recursion, all its descendants. v is taken off each linked
     * variable's notify list, its own list is dropped, and it is removed from every interval page
     * its range reaches.
     */
    public void removeNotify(Variable v) {
        // In flush mode the early return also skips the children, so none of the subtree is
        // unlinked.
        if (alwaysFlush || v.alwaysFlush)
            return;
        final QuickVector notify = v.notify;                
        if (notify != null) {
            int l = notify.size();
            for (int i=l-1;i>=0;i--) {
                final Variable other = notify.elementData[i];
                if (other.notify != null) {
                    // A list of one entry is set to null instead of being emptied, so a later null
                    // test on notify sees a variable with no links.
                    if (other.notify.size() == 1)
                       other.notify = null;
                    else
                        other.notify.removeElement(v);
                }
            }
            v.notify = null;
        }
        // Runs even when v had no links, since v can still be listed on interval pages.
        removeInterval(v);
        // Child and then sibling chain, so every descendant is visited depth first.
        for (v=v.getChild();v!=null;v=v.getSibling()) {
            removeNotify(v);
        }        
    }

    /**
     * Uses the same binary search as addNotifyInternal to find the page that starts at or just
     * before v's start. It then removes v from every page from there whose start is not past v's
     * last byte, from the nums list for a numeric v and the vars list otherwise. Page boundaries
     * and intervalCount are not changed, so pages split by addNotify stay split.
     */
    private final void removeInterval(Variable v) {
        final int start = v.pointerAddress;
        final int end = start + v.itemSize - 1;
        int hi = intervalCount-1;
        int lo = 0;
        // Without an exact match the loop ends with index at lo-1, the last page starting below
        // start, or 0 when none does. With page starts 0, 10 and 20 and start 15, index goes 1,
        // then 2, then back to 1, so the page starting at 10 is chosen.
        int index = (hi + lo)/2;
        int intervalsStart;
        for ( ; hi >= lo; ) {
            intervalsStart = intervals[index].start;
            if (intervalsStart > start) {
                hi = index - 1;
                index = (hi + lo)/2;
            } else if (intervalsStart < start) {
                lo = index + 1;
                index = (hi + lo)/2;
            } else {
                break;
            }
        }    
        Interval ti=null;
        // Numeric variables are looked up in the nums lists and others in the vars lists, the same
        // split addNotifyInternal makes.
        if (v.isNumericInstance()) {                
            for (;index < intervalCount && intervals[index].start <= end; ) {
                ti = intervals[index++];
                ti.removeElementNums(v);
            }            
        } else {
            for (;index < intervalCount && intervals[index].start <= end; ) {
                ti = intervals[index++];
                ti.removeElementVars(v);
            }            
        }        
    }    

    /**
     * Registers v and all its descendants. The flush check is made once, for this memory and v, so
     * descendants are registered even if one of them has alwaysFlush set.
     */
    public void addNotifyChildren(Variable v) {
        if (alwaysFlush || v.alwaysFlush)
            return;
        addNotifyChildrenInternal(v);
    }
    
    /**
     * Registers v alone; its children are not visited.
     */
    public void addNotify(Variable v) {
        if (alwaysFlush || v.alwaysFlush)
            return;
        addNotifyInternal(v);
    }    
    
    /**
     * Sets notifyDelayed on v and every descendant without any flush check; this class never reads
     * the flag back.
     */
    public void delayNotifyChildren(Variable v) {
        v.notifyDelayed = true;
        for (v=v.getChild();v!=null;v=v.getSibling()) {
            delayNotifyChildren(v);
        }
        
    }
    
    private final void addNotifyChildrenInternal(Variable v) {
        addNotifyInternal(v);
        for (v=v.getChild(); v!=null; v=v.getSibling())
            addNotifyChildrenInternal(v);
    }

    /**
     * Registers v in two phases. The first collects the overlapping variables already on the pages
     * from the one at or before v's start up to v's last byte, and links each with v both ways.
     * The second reshapes the pages so that start..end is covered by pages listing v, splitting
     * any page that straddles either edge and adding pages for uncovered gaps. The numeric and
     * non-numeric branches differ only in which lists they scan and which append they call.
     */
    private final void addNotifyInternal(Variable v) {
        // The page array is created on first use with 128 slots; the used part is kept sorted by
        // start, which both binary searches rely on.
        if (intervals == null)
            intervals = new Interval[128];

        final int size = v.itemSize;
        final int start = v.pointerAddress;
        // end is inclusive: a 4-byte variable at 100 has end 103.
        final int end = start + size - 1;
        int hi = intervalCount-1;
        int lo = 0;
        int startIndex, endIndex;
        int index = (hi + lo)/2;
        int intervalsStart;
        int i, l;
        // Same search as in removeInterval. With no pages, hi is -1, the loop is skipped and index
        // stays 0.
        for ( ; hi >= lo; ) {
            intervalsStart = intervals[index].start;
            if (intervalsStart > start) {
                hi = index - 1;
                index = (hi + lo)/2;
            } else if (intervalsStart < start) {
                lo = index + 1;
                index = (hi + lo)/2;
            } else {
                break;
            }
        }
        QuickVector vv;
        QuickVector notify = null;
        Variable other;
        int addr2, size2;
        // startIndex remembers the first page scanned; the reshaping loop starts from it.
        startIndex = index;
        if (v.isNumericInstance()) {
            // The first page may begin before start, so every variable on it gets a full overlap
            // test: when start <= addr2 the other must begin by end, otherwise it must reach
            // start. For v at 100..103, a variable at 96..99 does not overlap and one at 96..100
            // does.
            if (index < intervalCount && intervals[index].start <= end) {
                // A numeric v is compared with both the non-numeric (vars) and the numeric (nums)
                // members; the non-numeric branch further down scans nums only.
                vv = intervals[index].vars;
                if (vv == null) {
                    // A missing list is created on first visit so later appends find it; there is
                    // nothing to scan.
                    intervals[index].vars = new QuickVector();
                } else {
                    l = vv.size();
                    Variable[] elementDataVars = vv.elementData;
                    for (i=0;i<l;i++) {
                        other = elementDataVars[i];
                        addr2 = other.pointerAddress;
                        size2 = other.itemSize;
                        if ((start <= addr2) ? (end >= addr2) : ((size2 + addr2 - 1) >= start)) {
                            // The link goes both ways: other joins v's new list and v joins
                            // other's list.
                            if (notify == null)
                                notify = new QuickVector(other);
                            else
                                notify.addElement(other);
                            if (other.notify == null) 
                                other.notify = new QuickVector(v);
                            else
                                other.notify.addElement(v);
                        }
                    }
                }
                vv = intervals[index].nums;
                if (vv == null) {
                    intervals[index].nums=new QuickVector();
                } else {
                    l = vv.size();
                    Variable[] elementDataNums = vv.elementData;
                    for (i=0;i<l;i++) {
                        other = elementDataNums[i];
                        // v itself is skipped, so registering a variable already in nums does not
                        // link it to itself.
                        if (v == other) continue;
                        addr2 = other.pointerAddress;
                        size2 = other.itemSize;
                        if ((start <= addr2) ? (end >= addr2) : ((size2 + addr2 - 1) >= start)) {
                            if (notify == null)
                                notify = new QuickVector(other);
                            else
                                notify.addElement(other);
                            if (other.notify == null) 
                                other.notify = new QuickVector(v);
                            else
                                other.notify.addElement(v);
                        }
                    }
                }
                // The first page is done; later pages begin after start and get the cheaper test
                // below.
                index++;
            }            
            for (;index < intervalCount && intervals[index].start <= end; index++) {
                vv = intervals[index].vars;
                if (vv == null) {
                    intervals[index].vars = new QuickVector();
                } else {
                    l = vv.size();
                    Variable[] elementDataVars = vv.elementData;
                    for (i=0;i<l;i++) {
                        other = elementDataVars[i];
                        // On later pages only variables whose first page is this one are taken.
                        // That skips variables already linked from an earlier page, and since such
                        // a variable cannot begin before this page, it only has to begin by end.
                        if (other.firstIntervalPage == intervals[index] && 
                                end >= other.pointerAddress) {
                            if (notify == null)
                                notify = new QuickVector(other);
                            else
                                notify.addElement(other);
                            if (other.notify == null) 
                                other.notify = new QuickVector(v);
                            else
                                other.notify.addElement(v);
                        }
                    }
                }
                vv = intervals[index].nums;
                if (vv == null) {
                    intervals[index].nums = new QuickVector();
                } else {
                    l = vv.size();
                    Variable[] elementDataNums = vv.elementData;
                    for (i=0;i<l;i++) {
                        other = elementDataNums[i];
                        if (other.firstIntervalPage == intervals[index] && v != other &&
                                end >= other.pointerAddress) {
                            if (notify == null)
                                notify = new QuickVector(other);
                            else
                                notify.addElement(other);
                            if (other.notify == null) 
                                other.notify = new QuickVector(v);
                            else
                                other.notify.addElement(v);
                        }
                    }
                }
            }
            // Steps back to the last page scanned; if none was scanned, index is startIndex-1.
            index--;
            // Replaces any earlier list on v; a v that overlaps nothing gets null.
            v.notify = notify;            
       
            endIndex = index;
            // No scanned page reaches into v's range. With no pages at all, the first page is
            // created holding v and the method returns. Otherwise the page at startIndex begins
            // after end, and the loop below inserts v's page in front of it.
            if (endIndex < startIndex) {
                if (intervalCount == 0) {
                    intervals[0]=new Interval(start,end,v);
                    intervalCount=1;
                    return;
                }
                endIndex = startIndex;           
            }
            if (index < 0) 
                index = 0;

            // carry_start..carry_end is the part of v's range not yet on any page. It starts as
            // the whole range and shrinks from the left as pages are used up, and carry is cleared
            // once nothing is left.
            int carry_start = start;
            int carry_end = end;
            boolean carry = true;
            Interval insertion = null;
            Interval insertion2 = null;
            Interval intervals2[];
            Interval interval = null;
       
            // Reset so that the first page v is placed on, the lowest by address, is recorded
            // below; the firstIntervalPage tests above look for that page.
            v.firstIntervalPage = null;        
            // With one page 10..19 and v at 5..24, startIndex and endIndex are 0. The page starts
            // after carry_start and ends before carry_end, so 5..9 is inserted holding v, v is
            // added to 10..19 and carry_start becomes 20. After the loop the carry 20..24 is
            // inserted, giving pages 5..9, 10..19 and 20..24, with 5..9 as v's first page.
            for (index = startIndex; index <= endIndex; index++) {
                interval = intervals[index];
                if (carry_start < interval.start) {
                    if (carry_end < interval.end) {
                        if (carry_end < interval.start) {
                            // no overlap, whole interval is new
                            insertion = new Interval(carry_start, carry_end, v);
                        
                            // Growth check run before every insertion: when at most one spare slot
                            // remains the array doubles, leaving room for the two pages a single
                            // step may add.
                            if (intervalCount > intervals.length-2) {
                                intervals2 = new Interval[intervals.length*2];        
                                System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                                intervals = intervals2;
                            }
                        
                            // Opens a slot at index by shifting later pages up one; endIndex and
                            // index then move too, so the loop still points at the same original
                            // pages.
                            System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                            intervals[index] = insertion;
                        
                            if (v.firstIntervalPage == null)
                                v.firstIntervalPage = insertion;
                        
                            intervalCount++;
                            endIndex++;
                            index++;
                            carry = false;                       
                        } else {
                            // carry_end >= interval.start and carry_start < interval.start
                            // overlap, with new part coming first                        
                            insertion = new Interval(carry_start, interval.start-1, v);
                            // The tail of the old page past v's end becomes a page of its own,
                            // built from the old one. The old page is trimmed to end at carry_end
                            // and gains v, and the three pieces are stored in address order.
                            insertion2 = new Interval(interval, carry_end + 1, interval.end);
                            interval.end = carry_end;
                            interval.appendNumeric(v);
                        
                            if (intervalCount > intervals.length-2) {
                                intervals2 = new Interval[intervals.length*2];        
                                System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                                intervals = intervals2;
                            }

                            System.arraycopy(intervals, index, intervals, index+2, intervalCount-index);                        
                        
                            intervals[index] = insertion;
                            intervals[index+1] = interval;
                            intervals[index+2] = insertion2;

                            if (v.firstIntervalPage == null)
                                v.firstIntervalPage = insertion;
                        
                            intervalCount += 2;
                            endIndex += 2;
                            index += 2;
                            carry = false;
                        }
                    } else if (carry_end == interval.end) {
                        insertion = new Interval(carry_start, interval.start-1, v);
                        interval.appendNumeric(v);
                    
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                   
                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                                     
                        intervals[index] = insertion;
                    
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
                    
                        intervalCount++;
                        endIndex++;
                        index++;
                        carry = false;
                    } else if (carry_end > interval.end) {
                        insertion = new Interval(carry_start, interval.start -1, v);
                        interval.appendNumeric(v);

                        // Read before the shift, while index still names the old page.
                        carry_start = intervals[index].end+1;
                    
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }

                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                        intervals[index] = insertion;
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
                    
                        intervalCount++;
                        endIndex++;
                        index++;                    
                    }
                } else if (carry_start == interval.start) {
                    // v begins at this page's start: the page is split at carry_end when v ends
                    // inside it, only gains v when the ends match, and gains v with the carry
                    // continuing when v runs past it.
                    if (carry_end < interval.end) {
                        insertion = new Interval(interval, carry_end + 1, interval.end);
                        interval.end = carry_end;
                        interval.appendNumeric(v);
         
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                        
                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                        intervals[index] = interval;
                        intervals[index+1] = insertion;
                        
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = interval;

                        intervalCount++;
                        endIndex++;
                        index++;
                        carry = false;
                    } else if (carry_end == interval.end) {                     
                        // The page spans exactly v's remaining range, so it is neither split nor
                        // moved and the counts stay the same.
                        intervals[index].addElementIfNecessary(v);
                        carry = false;
                        
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = interval;
                    } else if (carry_end > interval.end) {
                        interval.appendNumeric(v);

                        carry_start = interval.end+1;
                       
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = interval;
                    }
                } else if (carry_start > interval.start) {
                    // v begins inside this page, which can only be the first page scanned. The
                    // page is cut at carry_start, and v's part becomes a new page built from the
                    // old one with v appended.
                    if (carry_end < interval.end) {
                        insertion = new Interval(interval, carry_start, carry_end);                        
                        insertion.appendNumeric(v);
                        insertion2 = new Interval(interval, carry_end+1, interval.end);                        
                        interval.end = carry_start - 1;                                    

                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                        
                        System.arraycopy(intervals, index, intervals, index+2, intervalCount-index);                        
                        intervals[index] = interval;
                        intervals[index+1] = insertion;
                        intervals[index+2] = insertion2;                        

                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
 
                        startIndex = index+1;
                        intervalCount += 2;
                        endIndex += 2;
                        index += 2;
                        carry = false;
                    } else if (carry_end == interval.end) {
                        insertion = new Interval(interval, carry_start, interval.end);
                        insertion.appendNumeric(v);
                        interval.end = carry_start - 1;
        
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                        
                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                        intervals[index] = interval;
                        intervals[index+1] = insertion;                        
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
                        
                        intervalCount++;
                        endIndex++;
                        index++;
                        carry = false;
                    } else if (carry_end > interval.end) {
                        // A first page that ends before v begins shares no byte with v and is
                        // skipped, leaving the whole range in the carry.
                        if (carry_start > interval.end) {
                            continue;
                        } 
                        insertion = new Interval(interval, carry_start, interval.end);
                        insertion.appendNumeric(v);
                        interval.end = carry_start - 1;
                        // The carry restarts just after the page's old end, which is
                        // insertion.end.
                        carry_start = insertion.end + 1;
        
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                        
                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                        intervals[index] = interval;
                        intervals[index+1] = insertion;                        
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
                        
                        intervalCount++;
                        endIndex++;
                        // index is incremented below
                        index++;
                    }
                }
            }
            // Whatever remains lies past every page visited, so one page holding v is inserted at
            // index, one past the last page visited; the shift is skipped when index is already at
            // the end.
            if (carry) {
                if (intervalCount > intervals.length-2) {
                    intervals2 = new Interval[intervals.length*2];        
                    System.arraycopy(intervals, 0, intervals2, 0, intervalCount);        
                    intervals = intervals2;
                }            
                if (intervalCount - index > 0)
                    System.arraycopy(intervals, index, intervals, index+1, intervalCount-index); 
                intervals[index] = new Interval(carry_start, carry_end, v);
                if (v.firstIntervalPage == null)
                    v.firstIntervalPage = intervals[index];
            
                intervalCount++;
            }
        } else {
            // Non-numeric v: only numeric members are compared and linked, so two non-numeric
            // variables over the same bytes do not go on each other's notify lists. The reshaping
            // that follows matches the numeric branch, with appendVariable where that branch calls
            // appendNumeric.
            if (index < intervalCount && intervals[index].start <= end) {
                vv = intervals[index].nums;
                if (vv == null) {
                    intervals[index].nums=new QuickVector();
                } else {
                    l = vv.size();
                    Variable[] elementDataNums = vv.elementData;
                    for (i=0;i<l;i++) {
                        other = elementDataNums[i];
                        addr2 = other.pointerAddress;
                        size2 = other.itemSize;
                        if ((start <= addr2) ? (end >= addr2) : ((size2 + addr2 - 1) >= start)) {
                            if (notify == null)
                                notify = new QuickVector(other);
                            else
                                notify.addElement(other);
                            if (other.notify == null) 
                                other.notify = new QuickVector(v);
                            else
                                other.notify.addElement(v);
                        }
                    }
                }
                index++;
            }
            for (;index < intervalCount && intervals[index].start <= end; index++) {
                vv = intervals[index].nums;
                if (vv == null) {
                    intervals[index].nums=new QuickVector();
                } else {
                    l = vv.size();
                    Variable[] elementDataNums = vv.elementData;
                    for (i=0;i<l;i++) {
                        other = elementDataNums[i];
                        // Same first-page test as in the numeric branch, applied to nums only.
                        if (other.firstIntervalPage == intervals[index] &&
                                end >= other.pointerAddress) {
                            if (notify == null)
                                notify = new QuickVector(other);
                            else
                                notify.addElement(other);
                            if (other.notify == null) 
                                other.notify = new QuickVector(v);
                            else
                                other.notify.addElement(v);
                        }
                    }
                }
            }
            index--;
            v.notify = notify;            
       
            endIndex = index;
            // Same handling as in the numeric branch when no scanned page reaches into v's range.
            if (endIndex < startIndex) {
                if (intervalCount == 0) {
                    intervals[0]=new Interval(start,end,v);
                    intervalCount=1;
                    return;
                }
                endIndex = startIndex;           
            }
            if (index < 0) 
                index = 0;

            int carry_start = start;
            int carry_end = end;
            boolean carry = true;
            Interval insertion = null;
            Interval insertion2 = null;
            Interval intervals2[];
            Interval interval = null;
       
            v.firstIntervalPage = null;
            // Same splitting cases as the numeric branch; the worked example there applies
            // unchanged.
            for (index = startIndex; index <= endIndex; index++) {
                interval = intervals[index];
                if (carry_start < interval.start) {
                    if (carry_end < interval.end) {
                        if (carry_end < interval.start) {
                            // no overlap, whole interval is new
                            insertion = new Interval(carry_start, carry_end, v);
                        
                            if (intervalCount > intervals.length-2) {
                                intervals2 = new Interval[intervals.length*2];        
                                System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                                intervals = intervals2;
                            }
                        
                            System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                            intervals[index] = insertion;
                        
                            if (v.firstIntervalPage == null)
                                v.firstIntervalPage = insertion;
                        
                            intervalCount++;
                            endIndex++;
                            index++;
                            carry = false;                       
                        } else {
                            // carry_end >= interval.start and carry_start < interval.start
                            // overlap, with new part coming first                        
                            insertion = new Interval(carry_start, interval.start-1, v);
                            insertion2 = new Interval(interval, carry_end + 1, interval.end);
                            interval.end = carry_end;
                            interval.appendVariable(v);
                        
                            if (intervalCount > intervals.length-2) {
                                intervals2 = new Interval[intervals.length*2];        
                                System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                                intervals = intervals2;
                            }

                            System.arraycopy(intervals, index, intervals, index+2, intervalCount-index);                        
                        
                            intervals[index] = insertion;
                            intervals[index+1] = interval;
                            intervals[index+2] = insertion2;

                            if (v.firstIntervalPage == null)
                                v.firstIntervalPage = insertion;
                        
                            intervalCount += 2;
                            endIndex += 2;
                            index += 2;
                            carry = false;
                        }
                    } else if (carry_end == interval.end) {
                        insertion = new Interval(carry_start, interval.start-1, v);
                        interval.appendVariable(v);
                    
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                   
                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                                     
                        intervals[index] = insertion;
                    
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
                    
                        intervalCount++;
                        endIndex++;
                        index++;
                        carry = false;
                    } else if (carry_end > interval.end) {
                        insertion = new Interval(carry_start, interval.start -1, v);
                        interval.appendVariable(v);

                        carry_start = intervals[index].end+1;
                    
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }

                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                        intervals[index] = insertion;
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
                    
                        intervalCount++;
                        endIndex++;
                        index++;                    
                    }
                } else if (carry_start == interval.start) {
                    if (carry_end < interval.end) {
                        insertion = new Interval(interval, carry_end + 1, interval.end);
                        interval.end = carry_end;
                        interval.appendVariable(v);
         
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                        
                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                        intervals[index] = interval;
                        intervals[index+1] = insertion;
                        
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = interval;

                        intervalCount++;
                        endIndex++;
                        index++;
                        carry = false;
                    } else if (carry_end == interval.end) {                     
                        intervals[index].addElementIfNecessary(v);
                        carry = false;
                        
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = interval;
                    } else if (carry_end > interval.end) {
                        interval.appendVariable(v);

                        carry_start = interval.end+1;
                       
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = interval;
                    }
                } else if (carry_start > interval.start) {
                    if (carry_end < interval.end) {
                        insertion = new Interval(interval, carry_start, carry_end);                        
                        insertion.appendVariable(v);
                        insertion2 = new Interval(interval, carry_end+1, interval.end);                        
                        interval.end = carry_start - 1;                                    

                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                        
                        System.arraycopy(intervals, index, intervals, index+2, intervalCount-index);                        
                        intervals[index] = interval;
                        intervals[index+1] = insertion;
                        intervals[index+2] = insertion2;                        

                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
 
                        startIndex = index+1;
                        intervalCount += 2;
                        endIndex += 2;
                        index += 2;
                        carry = false;
                    } else if (carry_end == interval.end) {
                        insertion = new Interval(interval, carry_start, interval.end);
                        insertion.appendVariable(v);
                        interval.end = carry_start - 1;
        
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                        
                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                        intervals[index] = interval;
                        intervals[index+1] = insertion;                        
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
                        
                        intervalCount++;
                        endIndex++;
                        index++;
                        carry = false;
                    } else if (carry_end > interval.end) {
                        if (carry_start > interval.end) {
                            continue;
                        } 
                        insertion = new Interval(interval, carry_start, interval.end);
                        insertion.appendVariable(v);
                        interval.end = carry_start - 1;
                        carry_start = insertion.end + 1;
        
                        if (intervalCount > intervals.length-2) {
                            intervals2 = new Interval[intervals.length*2];        
                            System.arraycopy(intervals, 0, intervals2, 0, intervalCount);
                            intervals = intervals2;
                        }
                        
                        System.arraycopy(intervals, index, intervals, index+1, intervalCount-index);                        
                        intervals[index] = interval;
                        intervals[index+1] = insertion;                        
                        if (v.firstIntervalPage == null)
                            v.firstIntervalPage = insertion;
                        
                        intervalCount++;
                        endIndex++;
                        // index is incremented below
                        index++;
                    }
                }
            }
            // Remainder insertion, as in the numeric branch.
            if (carry) {
                if (intervalCount > intervals.length-2) {
                    intervals2 = new Interval[intervals.length*2];        
                    System.arraycopy(intervals, 0, intervals2, 0, intervalCount);        
                    intervals = intervals2;
                }            
                if (intervalCount - index > 0)
                    System.arraycopy(intervals, index, intervals, index+1, intervalCount-index); 
                intervals[index] = new Interval(carry_start, carry_end, v);
                if (v.firstIntervalPage == null)
                    v.firstIntervalPage = intervals[index];
            
                intervalCount++;
            }
        }
    }

    /**
     * Sorted pages, null until the first registration; only the first intervalCount slots are in
     * use and the slots after them are null.
     */
    private Interval[] intervals;
    private int intervalCount;
    /**
     * Set only by setDynamic and never cleared.
     */
    private boolean dynamic = false;

    /**
     * Package-private, so it is set from within this package; this class only reads it.
     */
    boolean shared;

    /**
     * True once SharedMemory has given this storage a handle.
     */
    public boolean isShared() {
        return shared;
    }

    public void setDynamic() {
        dynamic = true;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    /**
     * Returns this so the call can be chained onto a constructor; nothing here turns the mode off
     * again.
     */
    public Memory setODOSlideMode() {
        odoSlideMode = true;
        return this;
    }

    public boolean isODOSlideMode() {
        return odoSlideMode;
    }
    
    /**
     * Cached by getUnsafe along with the JVM word size and offsets below; they are static, so the
     * first successful call sets them for every instance.
     */
    private static Unsafe theUnsafe = null; 
    private static boolean is64bitJVM = false;
    /**
     * Added to the raw array reference to reach the first element; getUnsafe replaces this
     * default.
     */
    private static int byteArrOffset = 0x10;
    /**
     * Offset of the first element of an Object[], used to read the reference held in the
     * one-element array built by getMemoryBasePointer.
     */
    private static int baseOffset = 0;
    
    /**
     * Fetches the JDK's Unsafe instance by reading its private static field theUnsafe through
     * reflection, and on the way records the data model and chooses byteArrOffset. The result is
     * cached. Any exception is swallowed, so theUnsafe stays null, the method returns null and the
     * next call tries again.
     */
    protected static Unsafe getUnsafe() {
        if (theUnsafe != null) return theUnsafe;
        try {
            // Any value other than "64", including a missing property, counts as 32-bit.
            is64bitJVM = "64".equals(System.getProperty("sun.arch.data.model"));
            if (is64bitJVM) {
                byteArrOffset = 0x10;
            } else {
                // 32 bit JVMs: offset of the byte array data is 8 on ppc, 12 elsewhere
                if ("ppc".equals(System.getProperty("os.arch"))) {
                    byteArrOffset = 0x8;
                } else {
                    byteArrOffset = 0xC;
                }
            }
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            theUnsafe = (Unsafe)f.get(null);
            baseOffset = theUnsafe.arrayBaseOffset(Object[].class);
        } catch (Exception e) {
        }
        return theUnsafe;
    }
    
    /**
     * Returns an address for the start of the byte array's data. The array is put in a one-element
     * Object[], the reference slot is read as a long on 64-bit JVMs and as an int otherwise, and
     * byteArrOffset is added.
     */
    public long getMemoryBasePointer() {
        Object[] memByteArrayObject = {memory};
        // Called first for its side effect: is64bitJVM, baseOffset and byteArrOffset are set only
        // once getUnsafe has run, and the branch below depends on them.
        getUnsafe();
        if (is64bitJVM)
        {   long value = getUnsafe().getLong(memByteArrayObject, baseOffset);
            if (value >= 0l) return value + byteArrOffset;
            return (0xFFFFFFFFFFFFFFFFL & value) + byteArrOffset;
        }
        int value = getUnsafe().getInt(memByteArrayObject, baseOffset);
        // A negative int is taken as unsigned 32-bit before the offset is added, so a slot holding
        // 0x80000000 gives 2147483648 plus the offset, not a negative number.
        if (value >= 0) return value + byteArrOffset;
        return (0xFFFFFFFFL & value) + byteArrOffset;
    }
    
    /**
     * Identity comparison: true only for the very array this store uses, as when it was passed to
     * a byte[] constructor, and never for an equal copy.
     */
    public boolean isSetTo(byte[] param) {
        return param == memory;
    }

}
