package com.welbenex.epli.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Iterator;

import com.welbenex.epli.runtime.Condition.CONDITION;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;

 /* Fixed length byte array helper class
 * 
 * ByteBuilder is a helper class for reading and writing fixed-format data
 * byte[] to and from structured data types in the structured memory model.
 * 
 */
public class ByteBuilder implements Iterator<Object> {
	
	private final static int INITIALSIZE = 100;   // = bytes
	private final static int INITIALJAVATYPES = 10;   // = items
	private final static int GROWSIZE = 100;	  // = bytes
	private final static int GROWJAVATYPES = 10;	// = items
	
	private byte[] buffer;   // store only the fixed format data array in the buffer
	private int lenbuffer;   // bytes in the buffer
	
	private int[] items;     // allow storing an argument sequence of various data types in an item array
	private int lenitem;     // items in the item array
	
	private int nextitem;    // declare and maintain the next iterator item 
	private int nextbyte;    // declare and maintain the next iterator byte offset
	
	public ByteBuilder() {
		lenbuffer = lenitem = nextbyte = nextitem = 0;
		buffer = new byte[INITIALSIZE];
		items = new int[INITIALJAVATYPES];
	}
	
	public ByteBuilder(int size) {
		lenbuffer = lenitem = nextbyte = nextitem = 0;
		buffer = new byte[size];
		items = new int[INITIALJAVATYPES];
	}
	
	public ByteBuilder(byte[] buf) {
		// This wraps the caller's array without copying it, so later writes through setByte are
		// seen by the caller. There is no item sequence, so next() raises SEQUENCE at once; use
		// the typed next* readers instead.
		lenbuffer = buf.length;
		lenitem = nextbyte = nextitem = 0;
		buffer = buf;
		items = new int[0];
	}
	
	public ByteBuilder(byte[] buf, int offset, int length) {
		lenbuffer = length;
		lenitem = nextbyte = nextitem = 0;
		buffer = new byte[length];
		// Copies only the slice from offset to offset+length; the new array is exactly length
		// bytes.
		System.arraycopy(buf,  offset, buffer, 0, length);
		items = new int[0];
	}
	
	public ByteBuilder(Object buf) {
		lenbuffer = lenitem = nextbyte = nextitem = 0;
		buffer = new byte[INITIALSIZE];
		items = new int[INITIALJAVATYPES];
		append(buf);
	}
	
	// return a copy of the used part of the buffer
	public byte[] toBytes() {
		byte[] partial = new byte[lenbuffer];
		System.arraycopy(buffer,  0, partial, 0, lenbuffer);
		return partial;
	}
	
	// Java toString() override to return a "pretty print" string representation of the
	// bytes in the buffer
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ByteBuilder[");
		int i = 0;
		while (i < lenbuffer) {
			sb.append(String.format("%n%4s", ""));
			sb.append(String.format("0x%08x%4s", i, ""));
			int j = 0;
			// Each row shows up to 16 bytes. The last row is padded with 3 spaces per missing hex
			// byte and 1 per missing character, so the character columns line up.
			int rowsize = (i + 16 < lenbuffer) ? 16 : lenbuffer - i;
			while (j < rowsize) {
				sb.append(String.format("%02x ", buffer[i + j] & 0xff));
				j++;
			}
			if (rowsize < 16)
				sb.append(String.format("%" + ((16 - rowsize) * 3) + "s", ""));
			sb.append(String.format("%4s", ""));
			j = 0;
			while (j < rowsize) {
				byte by = (byte) (buffer[i + j] & 0xff);
				// by is signed, so bytes 0x80 to 0xFF are negative and print as '.'. The >= 0xFE
				// test never holds for a byte.
				char ch = by < ' ' || by >= 0xFE ? '.' : (char) by;
				sb.append(String.format("%c", ch));
				j++;
			}
			if (rowsize < 16)
				sb.append(String.format("%" + (16 - rowsize) + "s", ""));
			i += 16;
		}
		sb.append("]");
		return sb.toString();
	}
	
	// toDebugString() returns the bytes in the buffer as characters rather than
	// as hex, with control characters replaced by '.'
	public String toDebugString() {
		byte[] partial = new byte[lenbuffer];
		System.arraycopy(buffer,  0, partial, 0, lenbuffer);
		for (int i = 0; i < partial.length; i++)
			if ((partial[i] & 0xFF) < 32)
				partial[i] = 0x2E;
		return new String(partial);
	}
	
	public int length() {
		return lenbuffer;
	}
	
	public int getSize() {
		return lenbuffer;
	}
	
	public int getItems() {
		return lenitem;
	}
	
	public byte getByte(int offset) {
		// An offset equal to lenbuffer is allowed. It reads or writes the first unused byte, which
		// lies inside the array only while spare capacity remains.
		if (offset < 0 || offset > lenbuffer)
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
		return buffer[offset];
	}
	
	public void setByte(byte data, int offset) {
		if (offset < 0 || offset > lenbuffer)
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
		buffer[offset] = data;
	}
	
	// internal method to ensure we have capacity to store data of biggerBytes in buffer, and a
	// next item entry in items of biggerItems
	private void ensure(int biggerBytes, int biggerItems) {
		// Growth adds at least GROWSIZE bytes (or biggerItems entries) beyond the current length,
		// so small repeated appends do not reallocate each time.
		if (lenbuffer + biggerBytes > buffer.length) {
			byte[] grow = new byte[lenbuffer + (biggerBytes > GROWSIZE ? biggerBytes : GROWSIZE)];
			System.arraycopy(buffer, 0, grow, 0, lenbuffer);
			buffer = grow;
		}
		if (lenitem + biggerItems > items.length) {
			int[] grow = new int[lenitem + (biggerItems > GROWJAVATYPES ? biggerItems : GROWJAVATYPES)];
			System.arraycopy(items, 0, grow, 0, lenitem);
			items = grow;
		}
	}
	
	// internal method to store raw bytes in the buffer
	private void appendInternal(byte[] b) {
		ensure(b.length, 0);
		System.arraycopy(b, 0, buffer, lenbuffer, b.length);
		lenbuffer += b.length;
	}
	
	// append the bytes and the item sequence of another ByteBuilder
	public void append(ByteBuilder b) {
		// The other builder's raw bytes and its item entries are appended together, so next() on
		// the result walks both sequences in order.
		ensure(b.getSize(), b.getItems());
		System.arraycopy(b.buffer, 0, buffer, lenbuffer, b.getSize());
		lenbuffer += b.getSize();
		for (int i = 0; i < b.getItems(); i++)
			items[lenitem++] = b.items[i];
	}
	
	// append a byte array
	public void append(byte[] b) {
		// Two item entries are stored, the type and the byte length, because next() needs the
		// length to read the bytes back.
		ensure(b.length, 2);
		System.arraycopy(b, 0, buffer, lenbuffer, b.length);
		lenbuffer += b.length;
		items[lenitem++] = JAVATYPES.BYTES.ordinal();
		items[lenitem++] = b.length;
	}
	
	public void append(Long value) { // EPLI type FIXEDBIN63
		byte tmp[] = new byte[8];
		// Big-endian: the most significant byte comes first. nextLong reads the bytes in the same
		// order.
		tmp[0] = (byte)((value >> 56) & 0xFF);
		tmp[1] = (byte)((value >> 48) & 0xFF);
		tmp[2] = (byte)((value >> 40) & 0xFF);
		tmp[3] = (byte)((value >> 32) & 0xFF);
		tmp[4] = (byte)((value >> 24) & 0xFF);
		tmp[5] = (byte)((value >> 16) & 0xFF);
		tmp[6] = (byte)((value >> 8)  & 0xFF);
		tmp[7] = (byte)((value)       & 0xFF);
		ensure(tmp.length, 1);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.LONG.ordinal();
	}
	
	public void append(Integer value) { // EPLI type FIXEDBIN31
		byte tmp[] = new byte[4];
		tmp[0] = (byte)((value >> 24) & 0xFF);
		tmp[1] = (byte)((value >> 16) & 0xFF);
		tmp[2] = (byte)((value >> 8)  & 0xFF);
		tmp[3] = (byte)((value)       & 0xFF);
		ensure(tmp.length, 1);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.INTEGER.ordinal();
	}
	
	public void append(Byte value) { // EPLI type FIXEDBIN07
		byte tmp[] = new byte[1];
		tmp[0] = value;
		ensure(tmp.length, 1);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.BYTE.ordinal();
	}
	
	public void append(Short value) { // EPLI type FIXEDBIN15
		byte tmp[] = new byte[2];
		tmp[0] = (byte)((value >> 8) & 0xFF);
		tmp[1] = (byte)((value)      & 0xFF);
		ensure(tmp.length, 1);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.SHORT.ordinal();
	}
	
	// append the string's bytes in the platform default charset
	public void append(String str) {
		// The item length is the count of bytes stored, and next() reads back that many bytes.
		byte[] tmp = str.getBytes();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.STRING.ordinal();
		items[lenitem++] = tmp.length;
	}
	
	// append a string as a fixed length string of len characters
	public void append(String text, int len) {
		ensure(text.length(), 2);
		// toFixedChar pads or cuts text to len characters, and len is recorded as the read-back
		// length.
		appendInternal(EPLIConversion.toFixedChar(text, len).getBytes());
		items[lenitem++] = JAVATYPES.STRINGFIXED.ordinal();
		items[lenitem++] = len;
	}
	
	public void append(Float value) { // EPLI type FLOATBIN32
		byte tmp[] = new byte[4];
		// The raw IEEE 754 bits are stored big-endian, so nextFloat rebuilds the exact value, NaN
		// included.
		int bits = Float.floatToIntBits(value);
		tmp[0] = (byte)((bits >> 24) & 0xFF);
		tmp[1] = (byte)((bits >> 16) & 0xFF);
		tmp[2] = (byte)((bits >> 8)  & 0xFF);
		tmp[3] = (byte)((bits)       & 0xFF);
		ensure(tmp.length, 1);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.FLOAT.ordinal();
	}
	
	public void append(Double value) { // EPLI type FLOATBIN64
		byte tmp[] = new byte[8];
		long bits = Double.doubleToLongBits(value);
		tmp[0] = (byte)((bits >> 56) & 0xFF);
		tmp[1] = (byte)((bits >> 48) & 0xFF);
		tmp[2] = (byte)((bits >> 40) & 0xFF);
		tmp[3] = (byte)((bits >> 32) & 0xFF);
		tmp[4] = (byte)((bits >> 24) & 0xFF);
		tmp[5] = (byte)((bits >> 16) & 0xFF);
		tmp[6] = (byte)((bits >> 8)  & 0xFF);
		tmp[7] = (byte)((bits)       & 0xFF);
		ensure(tmp.length, 1);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.DOUBLE.ordinal();
	}
	
	// append a Group structure as binary byte[]
	public void append(Group group) {
		byte[] tmp = group.toBytes();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.GROUP.ordinal();
		items[lenitem++] = tmp.length;
	}
	
	// append a decimal string as packed decimal with optional scale
	public void append(BigDecimal decimal) {
		String str = decimal.toString();
		int lenOfString = str.length();
		int lenOfDigitsOnly = lenOfString;
		byte first = 0x00;
		byte last  = 0x0F;
		int lenOfByteArray;
		// In the EPLI packed representation the decimal point takes a nibble (0xB) and the sign
		// takes the last low nibble (0xD negative, 0xF positive). The byte count is chosen so that
		// digits, point and sign fill whole bytes, padding with a leading 0xF0 nibble when needed.
		// For example, "12.5" gives 3 digits plus the point plus the sign, which is 5 nibbles, so
		// one pad nibble is added to make 3 bytes: F1 2B 5F.
		if (EPLI.EPLIPackedDecimalRepresentation) {
			if (decimal.scale() > 0) {
				lenOfDigitsOnly--; // strip out the period
				if (str.charAt(0) == '-') {
					lenOfDigitsOnly--; // strip out the sign character
					last = 0x0D;
					lenOfByteArray = lenOfDigitsOnly/2;
					if ((lenOfDigitsOnly & 1) == 0)
						lenOfByteArray++;
					else {
						lenOfByteArray += 2;
						first = (byte)0xF0;
					}
				} else {
					last = 0x0F;
					lenOfByteArray = lenOfDigitsOnly/2;
					if ((lenOfDigitsOnly & 1) == 0)
						lenOfByteArray++;
					else {
						lenOfByteArray += 2;
						first = (byte)0xF0;
					}
				}
			} else {
				// With no scale there is no point nibble. With the sign, an even digit count needs
				// one leading pad nibble: "-12" gives F1 2D.
				if (str.charAt(0) == '-') {
					lenOfDigitsOnly--; // strip out the sign character
					last = 0x0D;
					lenOfByteArray = lenOfDigitsOnly/2;
					if ((lenOfDigitsOnly & 1) == 0) {
						lenOfByteArray++;
						first = (byte)0xF0;
					} else
						lenOfByteArray++;
				} else {
					last = 0x0F;
					lenOfByteArray = lenOfDigitsOnly/2;
					if ((lenOfDigitsOnly & 1) == 0) {
						lenOfByteArray++;
						first = (byte)0xF0;
					} else
						lenOfByteArray++;
				}
			}
		} else {
			if (decimal.scale() > 0)
				lenOfDigitsOnly--; // strip out the period
			lenOfByteArray = lenOfDigitsOnly/2;
		}
		byte[] tmp = new byte[lenOfByteArray];
		int bytei = 0;
		byte nibble = first;
		boolean firstHalf = true;
		// If first holds the 0xF0 pad nibble, the high half of the first byte is already filled,
		// so digits start in the low half.
		firstHalf = nibble == 0;  // no nibbles yet if nibble is 0x0
		// For negatives the loop starts at index 1 to skip the '-' sign in the decimal string; a
		// positive value starts at index 0.
		for (int i = ((last == 0x0D) ? 1 : 0); i < lenOfString; i++) {
			char ch = str.charAt(i);
			if (ch == '.') {
				if (EPLI.EPLIPackedDecimalRepresentation) {
					nibble |= firstHalf ? (byte)0xB0 : (byte)0x0B;
					firstHalf = !firstHalf;
				}
			} else {
				byte data = (byte)(ch - '0');
				nibble |= (byte)(firstHalf ? (data << 4) : (data & 0xFF));
				firstHalf = !firstHalf;
			}
			// firstHalf flips after every nibble, so true here means both halves of the current
			// byte are filled; the byte is flushed and a new one started.
			if (firstHalf) {
				tmp[bytei++] = nibble;
				nibble = 0;
			}
		}
		// The loop must end with the high nibble of the last byte filled, so that the sign nibble
		// in last completes the final byte.
		EPLI.Assert(!firstHalf, "packed dec 1");
		tmp[bytei++] = (byte)(nibble | last);
		EPLI.Assert(bytei == tmp.length, "packed dec 1");
		ensure(tmp.length, 2);
		// Only the packed bytes and their length are recorded. The scale is recovered on read from
		// the 0xB point nibble.
		appendInternal(tmp);	// don't store the BigDecimal's scale as a fixed binary
		items[lenitem++] = JAVATYPES.BIGDECIMAL.ordinal();
		items[lenitem++] = tmp.length;
	}
	
	public void append(BigInteger bigInteger) {
		// This is two's-complement, minimal-length big-endian, so the byte count depends on the
		// value. For example, 255 takes 2 bytes (00 FF).
		byte[] tmp = bigInteger.toByteArray();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.BIGINTEGER.ordinal();
		items[lenitem++] = tmp.length;
	}
	
	// append boolean by writing a single 0x00 or 0x01
	public void append(Boolean flag) {
		byte[] tmp;
		// Any nonzero byte reads back as true in nextBoolean.
		if (flag)
			tmp = new byte[] {0x01};
		else
			tmp = new byte[] {0x00};
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.BOOLEAN.ordinal();
		items[lenitem++] = tmp.length;
	}
	
	public void append(BitN bitN) {
		byte[] tmp = bitN.toByteArray();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.BITSET.ordinal();
		items[lenitem++] = tmp.length;
	}
	
	public void append(FixedBin fixedBin) {
		byte[] tmp = fixedBin.toBytes();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.FIXEDBIN.ordinal();
		items[lenitem++] = tmp.length;
	}
	
	public void append(Array<?> array) {
		byte[] tmp = array.toBytes();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.ARRAY.ordinal();
	}
	
	public void append(Area area) {
		byte[] tmp = area.toBytes();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.AREA.ordinal();
	}
	
	public void append(Offset<?> offset) {
		byte[] tmp = offset.toBytes();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.OFFSET.ordinal();
		items[lenitem++] = tmp.length;
	}
	
	public void append(Pointer<?> pointer) {
		byte[] tmp = pointer.toBytes();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.POINTER.ordinal();
	}
	
	public void append(Complex complex) {
		byte[] tmp = complex.toBytes();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.COMPLEX.ordinal();
	}
	
	public void append(Picture picture) {
		byte[] tmp = picture.toBytes();
		ensure(tmp.length, 2);
		appendInternal(tmp);
		items[lenitem++] = JAVATYPES.PICTURE.ordinal();
		items[lenitem++] = tmp.length;
	}
	
	// append a value according to its EPLI type
	public void append(Object value) {
		append(EPLITYPES.typeof(value), value);
	}
	
	// append a value using a switch on the EPLITYPES enum, so that non-primitive
	// types such as Picture, which are stored as Java objects, share common code
	public void append(EPLITYPES type, Object value) {
		switch (type) {
			case AREA : { 
				append((Area)value);
				break;
			}
			case ARRAY : {
				append((Array<?>)value);
				break;
			}
			case BIT1 : {
				append((Boolean)value); 
				break;
			}
			case BITVAR : {
				append((BitN)value); 
				break;
			}
			case BITn : {
				append((BitN)value); 
				break;
			}
			case BUFFER : {
				append((byte[])value); 
				break;
			}
			case CHAR : {
				append((String)value); 
				break;
			}
			case CHARVAR : {
				append((String)value); 
				break;
			}
			case COMPLEX : {
				append((Complex)value); 
				break;
			}
			case FIXEDBIN07 : {
				append((Byte)value); 
				break;
			}
			case FIXEDBIN15 : {
				append((Short)value); 
				break;
			}
			case FIXEDBIN31 : {
				append((Integer)value); 
				break;
			}
			case FIXEDBIN63 : {
				append((Long)value); 
				break;
			}
			case FIXEDBINn : {
				append((BigInteger)value); 
				break;
			}
			case FIXEDBINpq : {
				append((FixedBin)value); 
				break;
			}
			case FIXEDDEC : {
				append((BigDecimal)value); 
				break;
			}
			case FLOATBIN32 : {
				append((Float)value); 
				break;
			}
			case FLOATBIN64 : {
				append((Double)value); 
				break;
			}
			case FLOATDEC : {
				append((BigDecimal)value); 
				break;
			}
			case GROUP : {
				append((Group)value); 
				break;
			}
			case OFFSET : {
				append((Offset<?>)value); 
				break;
			}
			case PICTURE : {
				append((Picture)value); 
				break;
			}
			case POINTER : {
				append((Pointer<?>)value); 
				break;
			}
			case CONDITION :
			case FILE :
			case FILERECORD :
			case FILESTREAM :
			case ORDINAL :
			case OTHER :
			case ARGUMENT :
			case BASED :
			case CONTROLLED :
			// These types have no fixed byte form. ERROR is raised, and nothing is appended if the
			// condition returns.
			case ORDINALCONSTANT : { // types that cannot be stored in the buffer
				Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.INVTYPE, (Condition) null, new Object[] {"ByteBuilder"});
				break;
			}
			default :
				break;
		}
	}
	
	public void append(Object value, short len) {
		append(EPLITYPES.typeof(value), value, len);
	}
	
	// append a value of length len using a switch on the EPLITYPES enum, so that
	// non-primitive types such as Picture, which are stored as Java objects, share
	// common code
	public void append(EPLITYPES type, Object value, short len) {
		switch (type) {
			case AREA : { append((Area)value); break;}
			case BIT1 : { append((Boolean)value); break;}
			case BITVAR : { append((BitN)value); break;}  // len is ignored
			case BITn : { append((BitN)value); break;}    // len is ignored
			case BUFFER : {
				// The byte array is cut to len, or padded with zero bytes up to len, so the stored
				// field is always exactly len bytes.
				if (((byte[])value).length != len) {
					byte[] ba = new byte[len]; // truncate or zero-pad to len
					System.arraycopy(((byte[])value), 0, ba, 0, (len < ((byte[])value).length) ? len : ((byte[])value).length);
					append(ba);
				} else   
					append((byte[])value);
				break;
			}
			case CHAR : 
			// Padding uses left-justified formatting, so "AB" with len 4 is stored as "AB  ".
			case CHARVAR : { // truncate or space-pad to len
				if (len == ((String)value).length())
					append((String)value);
				else if (len < ((String)value).length())
					append(((String)value).substring(0, len));
				else
					append(String.format(("%1$-" + len + "s"), (String)value));
				break;
			}
			case COMPLEX : { append((Complex)value); break;}
			case FIXEDBIN07 : {	// len ignored in this context, store the value as-is into the buffer
				append((Byte)value);
				break;
			}
			case FIXEDBIN15 : {
				append((Short)value);
				break;
			}
			case FIXEDBIN31 : {
				append((Integer)value);
				break;
			}
			case FIXEDBIN63 : {
				append((Long)value);
				break;
			}
			case FIXEDBINn : {
				append((BigInteger)value);
				break;
			}
			case FIXEDBINpq : {
				append((FixedBin)value);
				break;
			}
			case FIXEDDEC : {
				append((BigDecimal)value);
				break;
			}
			case FLOATBIN32 : {
				append((Float)value);
				break;
			}
			case FLOATBIN64 : {
				append((Double)value);
				break;
			}
			case FLOATDEC : {
				append((BigDecimal)value);
				break;
			}
			case GROUP : {
				append((Group)value); 
				break;
			}
			case OFFSET : {
				append((Offset<?>)value); 
				break;
			}
			case PICTURE : {
				append((Picture)value); 
				break;
			}
			case POINTER : {
				append((Pointer<?>)value); 
				break;
			}
			case CONDITION :
			case FILE :
			case FILERECORD :
			case FILESTREAM :
			case ORDINAL :
			case OTHER :
			case ARGUMENT :
			case BASED :
			case CONTROLLED :
			case ORDINALCONSTANT : { // types that cannot be stored in the buffer
				Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.INVTYPE, (Condition) null, new Object[] {"ByteBuilder"});
				break;
			}
			default :
				break;
		}

	}
	
	// clear the ByteBuilder to an initial state with iterator reset
	public void clear() {
		// New arrays are allocated instead of zeroing the old ones, so a buffer passed in to the
		// constructor is left unchanged.
		lenbuffer = lenitem = nextbyte = nextitem = 0;
		buffer = new byte[INITIALSIZE];
		items = new int[INITIALJAVATYPES];
	}
	
	// reset next iterator element to the first element, next method will return the first element
	public void reset() {
		nextitem = nextbyte = 0;
	}
	
	// extract one boolean/bit value from a single byte
	// and set the iterator on behalf of the caller
	public Boolean nextBoolean() {
		// On a short buffer the PL/I ERROR condition is raised and a neutral value is returned;
		// nextbyte does not move.
		if (nextbyte + 1 > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return false;  // return a FALSE assignment on error, errors are continuable with PL/I
		} else
			return buffer[nextbyte++] == 0x00 ? false : true;
	}
	
	// extract one byte and set the iterator on behalf of the caller
	public Byte nextByte() {
		if (nextbyte + 1 > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return (byte)0;  // return a 0x0 assignment on error, errors are continuable with PL/I
		}
		return buffer[nextbyte++];
	}
	
	// extract another short and set the iterator on behalf of the caller
	public Short nextShort() {
		if (nextbyte + 2 > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return (short)0;  // return a 0x0 assignment on error, errors are continuable with PL/I
		}
		// The & 0xFF masks stop sign extension, so each byte adds only its own 8 bits. For
		// example, FF 80 gives (short)0xFF80, which is -128.
		return (short)(((buffer[nextbyte++] & 0xFF) << 8) | (buffer[nextbyte++] & 0xFF));
	}

	// extract another int (PL/I fixed) and set the iterator on behalf of the caller
	public Integer nextInteger() {
		if (nextbyte + 4 > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return 0;  // return a 0x0 assignment on error, errors are continuable with PL/I
		}
		int ret = ((buffer[nextbyte++] & 0xFF) << 24) |
				  ((buffer[nextbyte++] & 0xFF) << 16) |
				  ((buffer[nextbyte++] & 0xFF) << 8)  |
				  ((buffer[nextbyte++] & 0xFF));
		return ret;
	}
	
	// extract another long and set the iterator on behalf of the caller
	public Long nextLong() {
		if (nextbyte + 8 > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return (long)0;  // return a 0x0 assignment on error, errors are continuable with PL/I
		}
		long ret = (((long)(buffer[nextbyte++] & 0xFF)) << 56) |
				   (((long)(buffer[nextbyte++] & 0xFF)) << 48) |
				   (((long)(buffer[nextbyte++] & 0xFF)) << 40) |
				   (((long)(buffer[nextbyte++] & 0xFF)) << 32) |
				   (((long)(buffer[nextbyte++] & 0xFF)) << 24) |
				   (((long)(buffer[nextbyte++] & 0xFF)) << 16) |
				   (((long)(buffer[nextbyte++] & 0xFF)) << 8)  |
				   (((long)(buffer[nextbyte++] & 0xFF)));
		return ret;
	}
	
	// extract another float and set the iterator on behalf of the caller
	public Float nextFloat() {
		if (nextbyte + 4 > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return (float)0;  // return a 0x0 assignment on error, errors are continuable with PL/I
		}
		int bits = ((buffer[nextbyte++] & 0xFF) << 24) |
				  ((buffer[nextbyte++] & 0xFF) << 16) |
				  ((buffer[nextbyte++] & 0xFF) << 8)  |
				  ((buffer[nextbyte++] & 0xFF));
		return Float.intBitsToFloat(bits);
	}
	
	// extract another double and set the iterator on behalf of the caller
	public Double nextDouble() {
		if (nextbyte + 8 > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return (double)0;  // return a 0x0 assignment on error, errors are continuable with PL/I
		}
		long bits = (((long)(buffer[nextbyte++] & 0xFF)) << 56) |
					(((long)(buffer[nextbyte++] & 0xFF)) << 48) |
					(((long)(buffer[nextbyte++] & 0xFF)) << 40) |
					(((long)(buffer[nextbyte++] & 0xFF)) << 32) |
					(((long)(buffer[nextbyte++] & 0xFF)) << 24) |
					(((long)(buffer[nextbyte++] & 0xFF)) << 16) |
					(((long)(buffer[nextbyte++] & 0xFF)) << 8)  |
					(((long)(buffer[nextbyte++] & 0xFF)));		
		return Double.longBitsToDouble(bits);
	}
	
	// extract another n-byte FixedBin and set the iterator on behalf of the caller
	public FixedBin nextFixedBin(int n) {
		if (nextbyte + n > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return FixedBin.valueOf(0);  // return a 0x0 assignment on error, errors are continuable with PL/I
		}
		byte[] bytes = new byte[n];
		System.arraycopy(buffer, nextbyte, bytes, 0, n);
		nextbyte += n;
		return new FixedBin(bytes);
	}
	
	// extract another n-byte FixedBin,p,q and set the iterator on behalf of the caller
	public FixedBin nextFixedBin(int n, int p, int q) {
		if (nextbyte + n > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return FixedBin.valueOf(0);  // return a 0x0 assignment on error, errors are continuable with PL/I
		}
		byte[] bytes = new byte[n];
		System.arraycopy(buffer, nextbyte, bytes, 0, n);
		nextbyte += n;
		return new FixedBin(bytes, p, q);
	}
	
	// extract another fixed length string
	public String nextString(short n) {
		byte[] ret = new byte[n];
		int copyLen;
		// A short buffer is not an error here. The missing tail is filled with spaces: reading 5
		// bytes when 3 remain gives the 3 bytes followed by 2 spaces.
		if (nextbyte + n > lenbuffer) {
			copyLen = lenbuffer - nextbyte;
			for (int i = copyLen; i < n; i++)
				ret[i] = (byte)' ';  // space fill to end of the expected string
		} else
			copyLen = n;
		System.arraycopy(buffer, nextbyte, ret, 0, copyLen);
		// Only the bytes copied are added, so nextbyte stays within lenbuffer.
		nextbyte += copyLen;
		return new String(ret);
	}
	
	// extract another fixed length string
	public String nextString(int n) {
		byte[] ret = new byte[n];
		int copyLen;
		if (nextbyte + n > lenbuffer) {
			copyLen = lenbuffer - nextbyte;
			for (int i = copyLen; i < n; i++)
				ret[i] = (byte)' ';  // space fill to end of the expected string
		} else
			copyLen = n;
		System.arraycopy(buffer, nextbyte, ret, 0, copyLen);
		nextbyte += copyLen;
		return new String(ret);
	}
	
	// extract a unsigned picture of Picture using the picture string to set the size
	public Object nextPicture(String pic) {
		// A zero-valued Picture is built only to learn the storage size of pic.
		Picture tmp = new Picture(pic, BigDecimal.ZERO);
		int n = tmp.size();
		byte[] bytes = new byte[n];
		// No bounds check is made here, so reading past the array throws
		// ArrayIndexOutOfBoundsException rather than raising a condition.
		System.arraycopy(buffer, nextbyte, bytes, 0, n);
		nextbyte += n;
		return new Picture(pic, bytes);
	}
	
	// extract a unsigned picture of Picture using n to set the size
	public Object nextPicture(int n) {
		byte[] bytes = new byte[n];
		System.arraycopy(buffer, nextbyte, bytes, 0, n);
		nextbyte += n;
		return Picture.fromBytes(bytes);
	}
	
	// extract another n-byte BitN
	public BitN nextBitN(int m) {
		byte[] ba = new byte[m];
		// On a short buffer nextbyte does not move, and the result has every bit off.
		if (nextbyte + m > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			// keep ba zeroed, returned BitN will have all bits off
		} else {
			System.arraycopy(buffer, nextbyte, ba, 0, m);
			nextbyte += m;
		}
		return BitN.valueOf(ba);
	}

	public BigInteger nextBigInteger(int m) {
		if (nextbyte + m > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return BigInteger.valueOf(0); 
		}
		byte[] ba = new byte[m];
		System.arraycopy(buffer, nextbyte, ba, 0, m);
		nextbyte += m;
		return new BigInteger(ba);
	}
	
	// extract an m-byte binary integer as BigDecimal with the given scale
	public BigDecimal nextBigDecimal(int m, int scale) {
		if (nextbyte + m > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return BigDecimal.valueOf(0.0); 
		}
		byte[] ba = new byte[m];
		System.arraycopy(buffer, nextbyte, ba, 0, m);
		nextbyte += m;
		// The bytes are read as signed two's-complement, and the scale moves the point. For
		// example, bytes 04 D2 with scale 2 give 12.34.
		BigInteger bi = new BigInteger(ba);
		return new BigDecimal(bi, scale);
	}
	
	// extract a 128-bit IEEE Double Complex
	public Complex nextComplex() {
		if (nextbyte + 16 > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return Complex.valueOf(0.0d,  0.0d); 
		}
		byte[] ba = new byte[16];
		System.arraycopy(buffer, nextbyte, ba, 0, 16);
		nextbyte += 16;
		return Complex.valueOf(ba);
	}
	
	// not supported
	public Offset<?> nextOffset(int n) {
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, new Object[] {"Offset<?>"});
		return null;
	}
	
	// not supported
	public Pointer<?> nextPointer(int n) {
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, new Object[] {"Pointer<?>"});
		return null;
	}
		
	// return the next set of n bytes in the buffer
	public byte[] nextBytes(int n) {
		byte[] ret = new byte[n];
		// On a short buffer an all-zero array of n bytes is returned and nextbyte does not move.
		if (nextbyte + n > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
		} else {
			System.arraycopy(buffer, nextbyte, ret, 0, n);
			nextbyte += n;
		}
		return ret;
	}	

	// this method does not make sense in an argument sequence
	public int nextOrdinal() {
		// never supported in this context
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, (Condition) null, new Object[] {"ORDINAL"});
		return 0;
	}
	
	// not supported without a length
	public FixedBin nextFixedBin() {
		// never supported in this context
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, (Condition) null, new Object[] {"FIXEDBIN"});
		return null;
	}
	
	// not supported without a length
	public Offset<?> nextOffset() {
		// never supported in this context
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, (Condition) null, new Object[] {"OFFSET"});
		return null;
	}
	
	// not supported without a length
	public Pointer<?> nextPointer() {
		// never supported in this context
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, (Condition) null, new Object[] {"POINTER"});
		return null;
	}
	
	// not supported without a length
	public Area nextArea() {
		// never supported in this context
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, (Condition) null, new Object[] {"AREA"});
		return null;
	}
	
	// not supported without a length
	public Array<?> nextArray() {
		// never supported in this context
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, (Condition) null, new Object[] {"ARRAY"});
		return null;
	}
	
	// used by argument seqeunce and storage to extract a binary packed decimal as BigDecimal
	// a decimal string with optional scale
	public BigDecimal nextBigDecimal() {
		// Reads packed decimal until a sign nibble appears in a low half: 0xF or 0xC ends the
		// value, and 0xD ends it and makes it negative. A 0xB nibble marks the decimal point, and
		// every digit after it raises the scale. A leading 0xF high nibble is treated as padding.
		if (nextbyte >= lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			return BigDecimal.valueOf(0.0d);
		}
		boolean first = true;
		boolean seendp = false;
		int scale = 0;
		int precision = 0;
		StringBuilder sb = new StringBuilder();
		while (true) {
			byte bt = buffer[nextbyte++];
			// Padding is recognised only in the first byte. An 0xF high nibble later in the value
			// is read as a digit pair.
			if (first && ((bt & 0xF0) == 0xF0)) {
				// high-order pad nibble, keep only the low-order nibble
				if ((bt & 0x0F) == 0x0B)
					seendp = true;
				else {
					sb.append((char)('0' + (bt & 0x0F)));
					precision++;
				}
			} else if (((bt & 0x0F) == 0x0F) || ((bt & 0x0F) == 0x0C)) {
				sb.append((char)('0' + ((bt & 0xFF) >> 4)));
				precision++;
				if (seendp)
					scale++;
				break;
			} else if ((bt & 0x0F) == 0x0D) {
				sb.append((char)('0' + ((bt & 0xFF) >> 4)));
				sb.insert(0, "-");
				precision++;
				if (seendp)
					scale++;
				break;
			} else if ((bt & 0xF0) == 0xB0) {
				sb.append('.');
				sb.append((char)('0' + (bt & 0x0F)));
				precision++;
				scale++;
				seendp = true;
			} else if ((bt & 0x0F) == 0x0B) {
				sb.append((char)('0' + ((bt & 0xF0) >> 4)));
				sb.append('.');
				precision++;
				seendp = true;
			} else {
				sb.append((char)('0' + ((bt & 0xFF) >> 4)));
				sb.append((char)('0' + (bt & 0x0F)));
				precision += 2;
				if (seendp)
					scale += 2;
			}
			first = false;
			// This runs after nextbyte++ in the loop. A value whose sign nibble is missing reads
			// on, and the final byte is checked only after it has already been read.
			if (nextbyte > lenbuffer) {
				Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
				return BigDecimal.valueOf(0.0d);
			}
		}
		// The precision equals the digit count, so building the BigDecimal never rounds. setScale
		// then applies the scale counted from the digits after the point.
		MathContext mc = new MathContext(precision, EPLI.RoundingTruncation);
		return new BigDecimal(sb.toString(), mc).setScale(scale);
	}
	
	// not supported without a length
	public Object nextBigInteger() {
		// never supported in this context
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, (Condition) null, new Object[] {"BIGINTEGER"});
		return null;
	}
	
	// used by argument sequence and storage to return an unknown structure as a Group
	 public Group nextGroup(int n) {
		 // This local subclass keeps the raw bytes of a structure whose layout is unknown.
		 class Unknown extends Group {
			 byte[] unknown;
		 }
		 Unknown unk = new Unknown();
		if (nextbyte + n > lenbuffer) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.TOOSMALL, (Condition) null, new Object[] {"ByteBuilder"});
			unk.unknown = new byte[0];
			return unk; // error continuable
		}
		byte[] ret = new byte[n];
		System.arraycopy(buffer, nextbyte, ret, 0, n);
		nextbyte += n;
		unk.unknown = ret;
		return unk;
	}
		
	
	// returned true if the iterator is still in the length of the buffer
	@Override
	public boolean hasNext() {
		// This tests only the byte position. An item-driven loop should use hasNextItem, because
		// next() needs a remaining item entry.
		return nextbyte < lenbuffer;
	}
	
	// returned true if the iterator is still in the length of the buffer and items remain
	public boolean hasNextItem() {
		return nextbyte < lenbuffer && nextitem < lenitem;
	}
	
	// return an Object representing the next item in the buffer identified
	// by the items attribute
	@Override
	public Object next() {
		if (nextitem >= lenitem) {
			Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.SEQUENCE, (Condition) null, new Object[] {"ByteBuilder"});
			return null;
		}
		// The item array holds JAVATYPES ordinals; variable-length types are followed by a second
		// entry with their byte length, which is consumed here with nextitem++. Types appended
		// with only one entry (ARRAY, AREA, POINTER, COMPLEX) have no length entry, so the reader
		// must not expect one for them.
		switch (JAVATYPES.values()[items[nextitem++]]) {
			case DOUBLE   : return nextDouble();
			case FLOAT    : return nextFloat();
			case INTEGER  : return nextInteger();
			case SHORT    : return nextShort();
			case LONG     : return nextLong();
			case BYTES    : return nextBytes(items[nextitem++]);
			case STRING   : return nextString(items[nextitem++]);
			case STRINGFIXED : return nextString(items[nextitem++]);
			case PICTURE  : return nextPicture(items[nextitem++]);
			case COMPLEX  : return nextComplex();
			case GROUP    : return nextGroup(items[nextitem++]);
			default: Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.SEQUENCE, (Condition) null, new Object[] {"ByteBuilder"});
		}
		return null;
	}
	
	/**
	  * Execute the ByteBuilder unit test
	 */
	public static void main(String[] args) {
		final String usage1 = "ByteBuilder unit test.";
		final String usage2 = "Usage: java ByteBuilder INTEGER=22|SHORT=22|STRING=hi|FLOAT=2.3|DOUBLE=2.3|LONG=123 ...";
		if (args == null || args.length == 0) {
			System.out.println(usage1);
			System.out.println(usage2);
			System.exit(1);
		}
		ByteBuilder builder = new ByteBuilder();	
		StringBuilder echo = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			echo.append(args[i]);
			echo.append(" ");
		}
		System.out.println("ByteBuilder unit test: " + echo.toString());
		for (String anArg : args) {
			String[] comp = anArg.split("=");
			if (comp.length != 2) {
				System.out.println(usage1);
				System.out.println(usage2);
				System.exit(1);
			}
			try {
				if (comp[0].equalsIgnoreCase("INTEGER")) {
					builder.append(Integer.parseInt(comp[1]));
				} else if (comp[0].equalsIgnoreCase("SHORT")) {
					builder.append(Short.parseShort(comp[1]));
				} else if (comp[0].equalsIgnoreCase("STRING")) {
					builder.append(comp[1]);
				} else if (comp[0].equalsIgnoreCase("FLOAT")) {
					builder.append(Float.parseFloat(comp[1]));
				} else if (comp[0].equalsIgnoreCase("DOUBLE")) {
					builder.append(Double.parseDouble(comp[1]));
				} else if (comp[0].equalsIgnoreCase("LONG")) {
					builder.append(Long.parseLong(comp[1]));
				} else
					System.err.println("Unsupported test data type '" + comp[0] + "'");		
			}
			catch (NumberFormatException e) {
				System.err.println(usage1);
				System.err.println(usage2);
				System.err.println(e.toString());
				System.exit(1);
			}
		}
		System.out.println("ByteBuilder.length()=" + builder.length());
		System.out.println("ByteBuilder.toString()=" + builder.toString());
		System.out.println("ByteBuilder.toDebugString()=" + builder.toDebugString());
		StringBuilder sb = new StringBuilder();
		byte[] bytes = builder.toBytes();
		for (int i = 0; i < bytes.length; i++) {
			int j = bytes[i] & 0xFF;
			if ((j >> 4) >= 10)
				sb.append((char)('a' + ((j >> 4) - 10)));
			else
				sb.append((char)('0' + (j >> 4)));
			if ((j & 0x0F) >= 10)
				sb.append((char)('a' + ((j & 0x0F) - 10)));
			else
				sb.append((char)('0' + (j & 0x0F)));
		}
		System.out.println("ByteBuilder.toBytes()=" + sb.toString());
		System.out.println("ByteBuilder.nextbyte*():");
		for (String anArg : args) {
			String[] comp = anArg.split("=");
			if (comp[0].equalsIgnoreCase("INTEGER")) {
				System.out.println("  ByteBuilder.nextInteger()=" + builder.nextInteger());
			} else if (comp[0].equalsIgnoreCase("SHORT")) {
				System.out.println("  ByteBuilder.nextShort()=" + builder.nextShort());
			} else if (comp[0].equalsIgnoreCase("STRING")) {
				System.out.println("  ByteBuilder.nextString()=" + builder.nextString(comp[1].length()));
			} else if (comp[0].equalsIgnoreCase("FLOAT")) {
				System.out.println("  ByteBuilder.nextFloat()=" + builder.nextFloat());
			} else if (comp[0].equalsIgnoreCase("DOUBLE")) {
				System.out.println("  ByteBuilder.nextDouble()=" + builder.nextDouble());
			} else if (comp[0].equalsIgnoreCase("LONG")) {
				System.out.println("  ByteBuilder.nextLong()=" + builder.nextLong());
			} else
				System.err.println("Unsupported test data type '" + comp[0] + "'");		
			
		}
		System.out.println("ByteBuilder.hasNext(), next():");
		// The typed reads above moved the cursor, so it is rewound before next() walks the item
		// sequence.
		builder.reset();
		while (builder.hasNext())
			System.out.println("  ByteBuilder.next()=" + builder.next());
		builder.clear();
		if (builder.lenbuffer != 0)
			System.out.println("ByteBuilder.clear() failed");
		else
			System.out.println("ByteBuilder.clear() passed");
	}

}
