package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.api.IDatatype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * This class wraps the commarea data passed to a transaction when invoked
 * through one of several means such as a JCA connector.
 */
public class CommArea implements IDatatype, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The data for the commarea
	 */
	final protected byte[] commarea;
	
	/**
	 * Construct a commarea wrapper using the specified data.  Note that the
	 * data is not copied and the array reference is kept.
	 * @param data The commarea content
	 */
	public CommArea( byte[] data) {
		// A null array becomes an empty commarea, so commarea is never null for the other methods.
		if ( data == null)
			commarea = new byte[]{};
		else
			commarea = data;
	}
	
	/**
	 * Construct a commarea wrapper using the specified portion of the data.  Where
	 * the length is greater than 0 the data passed is copied.  If the length is
	 * 0 a zero length commarea is created.
	 * @param data The commarea content
	 * @param length The number of bytes needed in the commarea copied from source
	 */
	public CommArea( byte[] data, int length) {
		// The new array is always the requested size. If the source is shorter, only data.length
		// bytes are copied and the remainder stays zero.
		commarea = new byte[ length];
		int numBytes = length;
		if ( numBytes > data.length)
			numBytes = data.length;
		if ( length > 0)
			System.arraycopy( data, 0, commarea, 0, numBytes);
		return;
	}
	
	/**
	 * Construct a commarea wrapper using the specified portion of the data.  Where
	 * the length is greater than 0 the data passed is copied.  If the length is
	 * 0 a zero length commarea is created.
	 * @param data The commarea content
	 * @param offset The offset into the provided data
	 * @param length The number of bytes needed in the commarea copied from source
	 */
	public CommArea( byte[] data, int offset, int length) {
		// Same rule as the two-argument form, measured from offset. For example, data of 10 bytes
		// with offset 4 and length 8 copies 6 bytes and leaves 2 zero bytes.
		commarea = new byte[ length];
		int numBytes = length;
		if ( numBytes > data.length - offset)
			numBytes = data.length - offset;
		if ( length > 0)
			System.arraycopy( data, offset, commarea, 0, numBytes);
		return;
	}
	
	/**
	 * Construct a commarea wrapper using the byte array returned by the
	 * specified data object.
	 * @param data The commarea content
	 */
	public CommArea( IDatatype data) {
		if ( data == null)
			commarea = new byte[]{};
		else {
			// The array from toByteArray is kept as returned, so this commarea shares it. A null
			// result is treated like a null argument.
			byte[] bytes = data.toByteArray();
			if ( bytes == null)
				commarea = new byte[]{};
			else
				commarea = bytes;
		}
	}

	/**
	 * COMMAREA is not a true ETP object type.
	 * @return 0 - this is a hint that this is not an ETP typed variable
	 */
	public int getType() {
		// A type of 0 marks this object as untyped.
		return 0;
	}
	
	/**
	 * The length of the commarea
	 * @return commarea length
	 */
	public int getLength() {
		return commarea.length;
	}
	
	/**
	 * The length of the commarea
	 * @return commarea length
	 */
	public int getSize() {
		return commarea.length;
	}

	/**
	 * COMMAREA is not a true ETP object type - comp types other then
	 * comp3 do not have a notion of decimal positions and therefore this
	 * method returns 0 to indicate no decimal places
	 * @return 0
	 */
	public int getDecimalPositions() {
		return 0;
	}
	
	/**
	 * Returns a copy of the commarea data.
	 * @return byte[]
	 */
	public byte[] toByteArray() {
		// Callers get a clone, so changes to the returned array do not alter this commarea.
		return commarea.clone();
	}
	
	/**
	 * Return the underlying commarea buffer without any form of copy so that the receiver should
	 * not modify the values in the returned buffer.
	 * @return byte[] 
	 */
	public byte[] toByteArrayNoCopy() {
		// This returns the live buffer. Writes through it change the commarea directly.
		return commarea;
	}
	
	/**
	 * A commarea may also be used in places that an IDatatype maybe used
	 * as well.
	 * @param target The target array
	 * @param offset The offset in the target array to start copying
	 * @param length The number of bytes # to write - some datatypes may ignore
	 */
	public void toByteArray(byte[] target, int offset, int length) {
		// Determine the total length of our data
		int thisLength = commarea.length;
		
		// Determine the number of bytes we're going to copy.  This is the 
		// length to copy or the number of bytes available.
		int numBytes = length;
		// The copy length is the requested length unless the commarea is shorter. For example, a
		// 3-byte commarea written with length 5 copies 3 bytes and zero-fills target[offset+3] and
		// target[offset+4].
		int deficit = length - thisLength;
		if ( deficit > 0) {
			// The padding fills only the tail beyond our data, so the bytes copied below are never
			// overwritten by zeros.
			for ( int i = commarea.length; i < length; i++)
				target[ offset + i] = (byte) 0x00;
			numBytes = thisLength;
		}

		// Copy our data
		System.arraycopy( commarea, 0, target, offset, numBytes);
		return;
	}
	
	/**
	 * Applies all of the specified bytes from the array onto the
	 * datatype.  If the size of the source array is different then
	 * the length then it is up to the receiver to determine how to 
	 * apply this unbalanced assignment.
	 * @param data Byte array to copy from
	 */
	public void fromByteArray( byte[] data) {
		// Any source larger than the commarea is truncated to the commarea size. A shorter source
		// overwrites only the leading bytes and leaves the rest of the commarea unchanged.
		int numBytes = data.length;
		if ( numBytes > commarea.length)
			numBytes = commarea.length;
		System.arraycopy( data, 0, commarea, 0, numBytes);
	}
	
	/**
	 * Applies the bytes starting at the specified offset in the source
	 * array, up to the size of the commarea.
	 * @param data Byte array to copy from
	 * @param offset The offset in the source byte array to start the copy
	 * @param length Not used
	 */
	public void fromByteArray( byte[] data, int offset, int length) {
		// The length argument plays no part here. The copy size is the number of bytes left in the
		// source after offset, capped at the commarea size. Commarea bytes beyond what was copied
		// keep their old values.
		int numBytes = data.length - offset;
		if ( numBytes > commarea.length)
			numBytes = commarea.length;
		System.arraycopy( data, offset, commarea, 0, numBytes);
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Any non-empty commarea is considered true.
	 * @return boolean
	 */
	public boolean toBoolean() {
		// Truth depends only on length, never on the content.
		return commarea.length > 0;
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Any datatype left as all binary data is assumed to be indicative
	 * of a true byte field - only the first byte is returned.
	 * @return byte
	 */
	public byte toByte() {
		try {
			// An empty commarea raises an index exception here, which is caught and mapped to
			// zero.
			return commarea[ 0];
		} catch( Exception e) {
			return (byte) 0x00;
		}
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Any datatype left as all binary data is assumed to be indicative
	 * of a true byte field - only the first byte is returned.
	 * @return char
	 */
	public char toChar() {
		// Masking with 0xff keeps the byte unsigned, so 0xFF becomes char 255 rather than a
		// sign-extended value.
		return (char) (toByte() & 0x00ff);
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Any datatype left as all binary data is assumed to be indicative
	 * of a true byte field - only the first two bytes is returned.
	 * @return short
	 */
	public short toShort() {
		// The first two bytes are read big-endian. For example, 0x01 0x02 gives 258. The commarea
		// must hold at least two bytes.
		return (short) (
				((commarea[ 0] & 0x00ff) << 8) |
				((commarea[ 1] & 0x00ff)));
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Any datatype left as all binary data is assumed to be indicative
	 * of a true byte field - only the first four bytes is returned.
	 * @return int
	 */
	public int toInt() {
		// The first four bytes are read big-endian. This is the same layout that fromInt writes,
		// so a value round-trips through fromInt and toInt.
		return (
				((commarea[ 0] & 0x00ff) << 24) |
				((commarea[ 1] & 0x00ff) << 16) |
				((commarea[ 2] & 0x00ff) << 8) |
				((commarea[ 3] & 0x00ff)));
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Any datatype left as all binary data is assumed to be indicative
	 * of a true byte field - only the first eight bytes is returned.
	 * @return long
	 */
	public long toLong() {
		// Each byte is widened to long before shifting. A shift of 32 or more on an int would wrap
		// the shift distance. The commarea must hold at least eight bytes.
		return (
				(((long) (commarea[ 0] & 0x00ff)) << 56) |
				(((long) (commarea[ 1] & 0x00ff)) << 48) |
				(((long) (commarea[ 2] & 0x00ff)) << 40) |
				(((long) (commarea[ 3] & 0x00ff)) << 32) |
				(((long) (commarea[ 4] & 0x00ff)) << 24) |
				(((long) (commarea[ 5] & 0x00ff)) << 16) |
				(((long) (commarea[ 6] & 0x00ff)) << 8) |
				(((long) (commarea[ 7] & 0x00ff))));
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Any datatype left as all binary data is assumed to be indicative
	 * of a true byte field - only four bytes is returned.
	 * @return float
	 */
	public float toFloat() {
		// The float bits are the big-endian int from the first four bytes, mirroring fromFloat.
		return Float.intBitsToFloat( toInt());
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Any datatype left as all binary data is assumed to be indicative
	 * of a true byte field - only eight bytes is returned.
	 * @return double
	 */
	public double toDouble() {
		// The double bits are the big-endian long from the first eight bytes, mirroring
		// fromDouble.
		return Double.longBitsToDouble( toLong());
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However for convience
	 * this variation of toBigInteger() is provided.
	 * @return BigDecimal
	 */
	public BigDecimal toBigDecimal() {
		// The result always has scale 0, because no decimal positions are tracked, which matches
		// getDecimalPositions.
		return new BigDecimal( toBigInteger());
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Any datatype left as all binary data is assumed to be indicative
	 * of a true byte field - all bytes are returned.
	 * @return BigInteger
	 */
	public BigInteger toBigInteger() {
		// All bytes are read as one big-endian two's-complement number, so a leading byte of 0x80
		// or higher gives a negative value.
		return new BigInteger( commarea);
	}
	
	/**
	 * There is no easier way to convert this into an IDatatype 
	 * @return IDatatype
	 */
	public IDatatype toDatatype() {
		return this;
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * The raw binary content is converted using the platform default
	 * charset so that it can be viewed as a Java String.
	 * @see java.lang.String
	 * @return String
	 */
	public String toText() {
		// The bytes are decoded with the platform default charset, so the result depends on the
		// JVM's settings.
		return new String( commarea);
	}
	
	/**
	 * Currently this method does nothing.
	 * @param data Ignored
	 */
	public void fromDataPointer( byte[] data) {
		return;
	}
	
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Generally setter methods will assume that the binary storage
	 * has been preformatted for the target application.
	 * @param data The boolean data to use in the commarea data
	 */
	public void fromBoolean(boolean data) {
		// Only the first byte is set, but toBoolean tests the length, not this byte. A commarea
		// set to false still reads back as true whenever it is non-empty.
		if ( data)
			commarea[ 0] = (byte) 0xFF;
		else
			commarea[ 0] = (byte) 0x00;
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Generally setter methods will assume that the binary storage
	 * has been preformatted for the target application.
	 * @param data The Byte data to use in the commarea data
	 */
	public void fromByte( byte data) {
		commarea[ 0] = data;
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Generally setter methods will assume that the binary storage
	 * has been preformatted for the target application.
	 * @param data The char data to use in the commarea data
	 */
	public void fromChar(char data) {
		// Only the low 8 bits of the char are kept. For example, char 0x0141 is stored as 0x41.
		commarea[ 0] = (byte) data;
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Generally setter methods will assume that the binary storage
	 * has been preformatted for the target application.
	 * @param data The short data to use in the commarea data
	 */
	public void fromShort(short data) {
		// The short is written high byte first, so toShort reads back the same value.
		commarea[ 0] = (byte) ((data >> 8) & (short) 0x00ff);
		commarea[ 1] = (byte) (data & (short) 0x00ff);
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Generally setter methods will assume that the binary storage
	 * has been preformatted for the target application.
	 * @param data The int data to use in the commarea data
	 */
	public void fromInt(int data) {
		// The unsigned shift together with the mask keeps each byte independent of the sign. For
		// example, -1 is written as four 0xFF bytes.
		commarea[ 0] = (byte) ((data >>> 24) & 0x000000ff);
		commarea[ 1] = (byte) ((data >>> 16) & 0x000000ff);
		commarea[ 2] = (byte) ((data >>> 8) & 0x000000ff);
		commarea[ 3] = (byte) (data & 0x000000ff);
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Generally setter methods will assume that the binary storage
	 * has been preformatted for the target application.
	 * @param data The long data to use in the commarea data
	 */
	public void fromLong(long data) {
		// The long is written big-endian into the first eight bytes. Only those bytes change, and
		// the commarea must be at least eight bytes long.
		commarea[ 0] = (byte) ((int) (data >> 56) & 0x000000ff);
		commarea[ 1] = (byte) ((int) (data >> 48) & 0x000000ff);
		commarea[ 2] = (byte) ((int) (data >> 40) & 0x000000ff);
		commarea[ 3] = (byte) ((int) (data >> 32) & 0x000000ff);
		commarea[ 4] = (byte) ((int) (data >> 24) & 0x000000ff);
		commarea[ 5] = (byte) ((int) (data >> 16) & 0x000000ff);
		commarea[ 6] = (byte) ((int) (data >> 8) & 0x000000ff);
		commarea[ 7] = (byte) ((int) (data & 0x000000ff));
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Generally setter methods will assume that the binary storage
	 * has been preformatted for the target application.
	 * @param data The float data to use in the commarea data
	 */
	public void fromFloat(float data) {
		fromInt( Float.floatToIntBits( data));
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * Generally setter methods will assume that the binary storage
	 * has been preformatted for the target application.
	 * @param data The double data to use in the commarea data
	 */
	public void fromDouble(double data) {
		fromLong( Double.doubleToLongBits( data));
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * This is a unique method that doesn't map directly to a primitive
	 * type but to a more advance Java type that programs may to explicitly
	 * use for even higher precision.
	 * @param data The BigDecimal data to use in the commarea data
	 */
	public void fromBigDecimal( BigDecimal data) {
		// Any fraction is dropped by toBigInteger before the bytes are written, so 12.7 is stored
		// as 12.
		fromBigInteger( data.toBigInteger());
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * This is a unique method that doesn't map directly to a primitive
	 * type but to a more advance Java type that programs may to explicitly
	 * use for even higher precision.
	 * @param data The BigInteger data to use in the commarea data
	 */
	public void fromBigInteger( BigInteger data) {
		// BigInteger.toByteArray gives the minimal big-endian two's-complement form. That form is
		// written at the start of the commarea, not aligned to its end. For example, 1 becomes the
		// single byte 0x01 in commarea[0], and the following bytes are untouched.
		fromByteArray( data.toByteArray());
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * This method is provided valuable in case there is a known type
	 * of data that is already in a proper datatype format.
	 * @param data The datatype data to use in the commarea data
	 */
	public void fromDatatype( IDatatype data) {
		// The other datatype's bytes are applied with the same truncate or partial-overwrite rule
		// as fromByteArray.
		fromByteArray( data.toByteArray());
		return;
	}
	/**
	 * COMMAREA is not a typed object and thus does not support
	 * type conversions to primitive types.  However this special
	 * hint is provided in order to allow calling program the ability
	 * to see the data as simple types preventing double conversion.
	 * The bytes of the String in the platform default charset are
	 * transferred into the commarea storage.
	 * @see java.lang.String
	 * @param data The String data to use in the commarea data
	 */
	public void fromText( String data) {
		// The bytes are encoded with the platform default charset. Text longer than the commarea
		// is cut off at the byte level, which may split a multi-byte character.
		fromByteArray( data.getBytes());
		return;
	}
	
	/**
	 * Just to maintain compliance with IDatatype
	 * @return null
	 */
	public Object[] getElements() {
		// Callers must handle a null result, because no element list exists.
		return null;
	}
	
	/**
	 * Convert the contents of the data to a URL encoded string suitable
	 * for use in a HTTP request stream.  This method will work if the underlying
	 * data contains binary data that is not suitable for the readable display.
	 * However if the data in the storage is already in a readable form then the
	 * results will likely be similar to toText().
	 *  
	 * @return URL encoded String
	 */
	public String toURLEncodedString() {
		return EncodingManager.toURLEncodedString( commarea);
	}

	/**
	 * toString returns the commarea bytes decoded with the platform default
	 * charset, the same as toText().
	 * @return String that is not guaranteed to be readable when the underlying character encoding is EBCDIC
	 */
	public String toString() {
		return new String( commarea);
	}
}
