package com.welbenex.epli.runtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Stack;

/**
 * Static entry points for the PL/I builtins. Most failures raise a Condition only when it is
 * enabled, then return a fallback value such as 0, "" or null.
 */
public class Builtin {

	

	/**
	 * Reinterprets the bytes of source, encoded with EPLI.DefaultCharset(), as a value of the
	 * destination's type and assigns it. Returns a byte count for the target type, or 0 when
	 * nothing was assigned.
	 */
	static public int STRING(Pointer<?> destptr, String source) {
		Object dest = destptr.ref();
		if(dest == null) {
			// the destination pointer isn't pointing to anything;
			// just return 0 to indicate we didn't set a value
			return 0;
		}
		try {
			byte[] bytes = source.getBytes(EPLI.DefaultCharset());
			switch(EPLITYPES.typeof(dest)) {
			case FIXEDBIN63:
				{
					@SuppressWarnings("unchecked")
					Pointer<Long> destlngptr = (Pointer<Long>)destptr;
					// The first byte goes into the top eight bits. A source shorter than eight
					// bytes leaves the low positions zero, and bytes past the eighth are ignored.
					long lng = (bytes.length > 0 ? (long)bytes[0] << 56 : 0) |
					           (bytes.length > 1 ? (long)bytes[1] << 48 : 0) |
					           (bytes.length > 2 ? (long)bytes[2] << 40 : 0) |
					           (bytes.length > 3 ? (long)bytes[3] << 32 : 0) |
					           (bytes.length > 4 ? (long)bytes[4] << 24 : 0) |
					           (bytes.length > 5 ? (long)bytes[5] << 16 : 0) |
					           (bytes.length > 6 ? (long)bytes[6] << 8  : 0) |
					           (bytes.length > 7 ? (long)bytes[7]       : 0);	
					destlngptr.assign(Long.valueOf(lng));
					return 8;
				}
			case FIXEDBIN31:
				{
					@SuppressWarnings("unchecked")
					Pointer<Integer> destintptr = (Pointer<Integer>)destptr;
					destintptr.assign(Integer.valueOf(
							       (bytes.length > 0 ? (int)bytes[0] << 24 : 0) |
					               (bytes.length > 1 ? (int)bytes[1] << 16 : 0) |
					               (bytes.length > 2 ? (int)bytes[2] << 8  : 0) |
					               (bytes.length > 3 ? (int)bytes[3]       : 0) ));
					return 4;
				}
				
			case FIXEDBIN15:
				{
					@SuppressWarnings("unchecked")
					Pointer<Short> destshtptr = (Pointer<Short>)destptr;
					destshtptr.assign(Short.valueOf(
								   (short)(
							       (bytes.length > 0 ? (short)bytes[0] << 8 : 0) |
					               (bytes.length > 1 ? (short)bytes[1]      : 0) )));
					return 2;
				}
			case FIXEDBIN07:
				{
					@SuppressWarnings("unchecked")
					Pointer<Byte> destbytptr = (Pointer<Byte>)destptr;
					destbytptr.assign(Byte.valueOf((bytes.length > 0 ? bytes[0] : 0)));
					return 1;
				}
			case FIXEDBINn:
				{
					@SuppressWarnings("unchecked")
					Pointer<java.math.BigInteger> destbntptr = (Pointer<java.math.BigInteger>)destptr;
					// These types take every byte of the source, so the count is the full length.
					destbntptr.assign(new java.math.BigInteger(bytes));
					return bytes.length;
				}
			case FLOATBIN32:
				{
					@SuppressWarnings("unchecked")
					Pointer<Float> destfltptr = (Pointer<Float>)destptr;
					int tni = (bytes.length > 0 ? (int)bytes[0] << 24 : 0) |
			                  (bytes.length > 1 ? (int)bytes[1] << 16 : 0) |
			                  (bytes.length > 2 ? (int)bytes[2] << 8  : 0) |
			                  (bytes.length > 3 ? (int)bytes[3]       : 0);
					destfltptr.assign(Float.valueOf(Float.intBitsToFloat(tni)));
					return 4;
				}
			case FLOATBIN64:
				{
					@SuppressWarnings("unchecked")
					Pointer<Double> destdblptr = (Pointer<Double>)destptr;
					long lng = (bytes.length > 0 ? (long)bytes[0] << 56 : 0) |
					           (bytes.length > 1 ? (long)bytes[1] << 48 : 0) |
					           (bytes.length > 2 ? (long)bytes[2] << 40 : 0) |
					           (bytes.length > 3 ? (long)bytes[3] << 32 : 0) |
					           (bytes.length > 4 ? (long)bytes[4] << 24 : 0) |
					           (bytes.length > 5 ? (long)bytes[5] << 16 : 0) |
					           (bytes.length > 6 ? (long)bytes[6] << 8  : 0) |
					           (bytes.length > 7 ? (long)bytes[7]       : 0);	
				    destdblptr.assign(Double.valueOf(Double.longBitsToDouble(lng)));
					return 8;
				}
			case FIXEDDEC:
				// Only sources of at most eight bytes are converted; longer ones assign nothing
				// and return 0. A shorter source still reports 8.
				if(bytes.length <= 8) {
					@SuppressWarnings("unchecked")
					Pointer<java.math.BigDecimal> destbdcptr = (Pointer<java.math.BigDecimal>)destptr;
					long lng = (bytes.length > 0 ? (long)bytes[0] << 56 : 0) |
							(bytes.length > 1 ? (long)bytes[1] << 48 : 0) |
							(bytes.length > 2 ? (long)bytes[2] << 40 : 0) |
							(bytes.length > 3 ? (long)bytes[3] << 32 : 0) |
							(bytes.length > 4 ? (long)bytes[4] << 24 : 0) |
							(bytes.length > 5 ? (long)bytes[5] << 16 : 0) |
							(bytes.length > 6 ? (long)bytes[6] << 8  : 0) |
							(bytes.length > 7 ? (long)bytes[7]       : 0);	
					destbdcptr.assign(java.math.BigDecimal.valueOf(lng));
					return 8;
				}
				return 0;
			case FIXEDBINpq:
				{
					@SuppressWarnings("unchecked")
					Pointer<FixedBin> destfbptr = (Pointer<FixedBin>)destptr;
					destfbptr.assign(FixedBin.valueOf(bytes));
					return bytes.length;
				}
			case CHAR:
			case CHARVAR:
				{
					@SuppressWarnings("unchecked")
					Pointer<String> deststrptr = (Pointer<String>)destptr;
					deststrptr.assign(source);
					return 1;
				}
			case GROUP:
				{
					((Group)dest).init(source);
					return bytes.length;
				}
			case BIT1:
				{
					@SuppressWarnings("unchecked")
					Pointer<Boolean> destbolptr = (Pointer<Boolean>)destptr;
					destbolptr.assign(((bytes.length > 0) ? (bytes[0] == 0 ? Boolean.FALSE : Boolean.TRUE) : Boolean.FALSE));
					return 1;
				}
			case BITVAR:
			case BITn:
				{
					@SuppressWarnings("unchecked")
					Pointer<BitN> destbtsptr = (Pointer<BitN>)destptr;
					destbtsptr.assign(BitN.valueOf(bytes));
					return bytes.length;
				}
		default:
				if(Condition.IsEnabled(Condition.CONDITION.CONVERSION)) {
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
						(Condition)null, "STRING");
				}
			}
		} catch(Exception e) {
			// Any exception during conversion, including a failed cast, is reported like an
			// unsupported type and ends in 0.
			if(Condition.IsEnabled(Condition.CONDITION.CONVERSION)) {
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
					Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
					(Condition)null, "STRING");
			}
		}
		return 0;
	}

	/**
	 * INDEX is one- rather than zero-based. If the string is not found, zero
	 * is returned. This matches the behavior in PL/I.
	 */
	static public Integer INDEX(String var, String search, int start) {
		// Empty strings give 0 without raising STRINGRANGE.
		if(var.length() == 0 || search.length() == 0) {
			return 0;
		}
		// A start of zero means the beginning. A start one past the end is allowed and finds
		// nothing. Example: INDEX("ABCABC","BC",3) searches from zero-based 2, finds 4 and returns
		// 5.
		if(start == 0) {
			start = 1;
		}
		if(start - 1 > var.length() || start < 1) {
			if(Condition.IsEnabled(Condition.CONDITION.STRINGRANGE)) {
				Condition.RaiseCondition(Condition.CONDITION.STRINGRANGE,
						Condition.MessagesAndCodes.STRINGRANGE,
						(Condition)null, "" + start);
			}
			return 0;
		}
		return var.indexOf(search, start-1) + 1;
	}
	static public Integer INDEXR(String var, String search, int start) {
		if(var.length() == 0 || search.length() == 0) {
			return 0;
		}
		// A start of zero searches backward from the last character. Example:
		// INDEXR("ABCABC","BC",0) uses start 6, searches back from 5, finds 4 and returns 5.
		if(start == 0) {
			start = var.length();
		}
		if(start - 1 > var.length() || start < 1) {
			if(Condition.IsEnabled(Condition.CONDITION.STRINGRANGE)) {
				Condition.RaiseCondition(Condition.CONDITION.STRINGRANGE,
						Condition.MessagesAndCodes.STRINGRANGE,
						(Condition)null, "" + start);
			}
			return 0;
		}
		return var.lastIndexOf(search, start-1) + 1;
	}
	
	/**
	 * converts parameter types to a printable string representation when
	 * they are used as strings.
	 */
	static public String STRING(Object x) {
		if(x instanceof Union) {
			if(Condition.IsEnabled(Condition.CONDITION.ERROR)) {
				Condition.RaiseCondition(Condition.CONDITION.ERROR,
						Condition.MessagesAndCodes.ERRORSTRING);
			}
			return "";
		}
		return x.toString();
	}
	
	/**
	 * performs a string subsetting with one-based PL/I positions.
	 * @param x
	 * @param y first index (one-based)
	 * @param z length; -123 takes the rest of the string
	 */
	static public String SUBSTR(String x, int y, int z) {
		// A zero length returns the empty string before any range check, so any start is accepted
		// then.
		if(z == 0) return "";
		// delegates to String.substring, shifting the one-based start
		// position to a zero-based index
		int l = x.length();
		// -123 asks for the rest of the string. For length 10 and y = 4, z becomes 7 and the
		// result is characters 4 through 10.
		if(z == -123) {
			z = l - y + 1;
		}
		if(z < 0 || y <= 0 || y > l || y + z - 1 > l) {
			Condition.RaiseCondition(Condition.CONDITION.STRINGRANGE,
					Condition.MessagesAndCodes.STRINGRANGE,
					(Condition)null, "SUBSTR(string-of-length " + l + "," + y + "," + z + ")");
			return "";
		}
		return x.substring(y-1, y-1+z);							
	}
	/**
	 *  PL/I defined-string version of substring
	 * @param lhs var string
	 * @param x beginIndex (one- rather than zero-based)
	 * @param y length
	 * @param rhs replacement, padded with blanks or truncated to length y
	 */
	static public String SUBSTR(String lhs, int x, int y, String rhs) {
		if(x <= 0 || y <= 0 || x + y - 1 > lhs.length()) {
			// the replaced range has to lie within lhs
			if(Condition.IsEnabled(Condition.CONDITION.STRINGRANGE)) {
				Condition.RaiseCondition(Condition.CONDITION.STRINGRANGE,
						Condition.MessagesAndCodes.BUILTINSUBSTR);
			}
			return "";
		}
		// rhs is made exactly y characters long. Example: lhs "ABCDEF", x = 2, y = 3, rhs "XY"
		// gives "AXY EF". The caller has to store the returned string.
		if(rhs.length() < y) {
			for(int i = rhs.length(); i < y; i++) {
				rhs = rhs + " ";
			}
		} else if(rhs.length() > y) {
			rhs = rhs.substring(0, y);
		}
		return           (x > 1 ? lhs.substring(0, x - 1) : "")
                + rhs +									 
                lhs.substring(x - 1 + y);
	}
	static public String TRANSLATE(String X, String Y, String Z) {
		// A null Z means the sequence returned by COLLATE().
		if(Z == null) {
			Z = COLLATE();
		}
		// Y and Z are supposed to be the same length.  If they aren't, then either extend Y with spaces
		// or truncate it to make it so.
		if(Y.length() < Z.length()) {
			StringBuilder ysb = new StringBuilder(Y);
			for(int i = 0; i < (Z.length() - Y.length()); i++) {
				ysb.append(' ');
			}
			Y = ysb.toString();
		} else if(Y.length() > Z.length()) {
			Y = Y.substring(0, Z.length());
		}
		StringBuilder ret = new StringBuilder();
		for(int i = 0; i < X.length(); i++) {
			char xch = X.charAt(i);
			// indexOf takes the first match in Z, so when Z repeats a character its earliest
			// position decides. Characters absent from Z pass through. Example:
			// TRANSLATE("ABC","xy","AB") returns "xyC".
			int idx = Z.indexOf(xch);
			if(idx >= 0 && idx < Y.length()) {
				ret.append(Y.charAt(idx));
			} else {
				ret.append(xch);
			}
		}
		return ret.toString();
	}
	/**
	 * this is just a deparenthesizer that allows something to be returned as "type" info.
	 */
	static public Object TYPE(Object rhs) {
		return rhs;
	}
	
	/**
	 * Returns the bits of X as a BitN. Binary integers and floats are laid out most significant
	 * byte first: Integer 258 gives the bytes 00 00 01 02.
	 */
	static public BitN UNSPEC(Object X) {
		byte[] bytes = null;
		switch(EPLITYPES.typeof(X)) {
		case FIXEDBIN63:
			{
				long l = ((Long)X).longValue();
				bytes = new byte[8];
				// The shift keeps the sign, but each step keeps only the low byte, so negative
				// values still give their two's-complement bytes.
				for(int j = 7; j >= 0; j--) {
					bytes[j] = (byte)(l & 0xff);
					l = l >> 8;
				}
			}
			break;
		case FIXEDBIN31:
			{
				int i = ((Integer)X).intValue();
				bytes = new byte[4];
				for(int j = 3; j >= 0; j--) {
					bytes[j] = (byte)(i & 0xff);
					i = i >> 8;
				}
			}
			break;
		case FIXEDBIN15:
			{
				short s = ((Short)X).shortValue();
				bytes = new byte[2];
				for(int j = 1; j >= 0; j--) {
					bytes[j] = (byte)(s & 0xff);
					s = (short)(s >> 8);
				}
			}
			break;
		case FIXEDBIN07:
			bytes = new byte[1];
			bytes[0] = ((Byte)X).byteValue();
			break;
		case FIXEDBINn:
			bytes = ((java.math.BigInteger)X).toByteArray();
			break;
		case FLOATBIN32:
			{
				int i = Float.floatToRawIntBits(((Float)X).floatValue());
				bytes = new byte[4];
				for(int j = 3; j >= 0; j--) {
					bytes[j] = (byte)(i & 0xff);
					i = i >> 8;
				}
			}
			break;
		case FLOATBIN64:
			{
				long l = Double.doubleToRawLongBits(((Double)X).doubleValue());
				bytes = new byte[8];
				for(int j = 7; j >= 0; j--) {
					bytes[j] = (byte)(l & 0xff);
					l = l >> 8;
				}
			}
			break;
		case FIXEDDEC:
			// Decimal values become the bytes of their text in the platform default charset, not
			// packed digits.
			bytes = ((java.math.BigDecimal)X).toString().getBytes();
			break;
		case FIXEDBINpq:
			bytes = ((FixedBin)X).toBytes();
			break;
		case PICTURE:
			bytes = ((Picture)X).toBytes();
			break;
		case ARRAY:
			bytes = ((Array<?>)X).toBytes();
			break;
		case GROUP:
			bytes = ((Group)X).toBytes();
			break;
		case BIT1:
			bytes = new byte[1];
			if(((Boolean)X).booleanValue()) {
				bytes[0] = (byte)1;
			} else {
				bytes[0] = (byte)0;
			}
			break;
		case BITVAR:
		case BITn:
			// Bit strings are returned as the same object.
			return (BitN)X;
		default:
			// When CONVERSION is disabled, an unsupported type yields null.
			if(Condition.IsEnabled(Condition.CONDITION.CONVERSION)) {
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
						(Condition)null, X.getClass().getName());
				break;
			}
			return null;
		}
		BitN bs = BitN.valueOf(bytes);
		return bs;
		
	}
	/**
	 * Only string sources are handled, by reinterpreting their bytes through STRING, and the
	 * result is the boxed byte count. Any other source raises CONVERSION without checking whether
	 * it is enabled, and returns null.
	 */
	static public Object UNSPEC(Pointer<?>dest, Object source) {
		if(source instanceof String) {
			return STRING(dest, (String)source);
		}
	   Condition.RaiseCondition(Condition.CONDITION.CONVERSION, 
	    		  Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
	    		  (Condition)null, dest.getClass().getName());
	   return null;
	}

	public static Integer DIMENSION(Array<?>x, Integer y) {
		// Bounds are inclusive: bounds 0 and 9 give 10 elements.
		return x.getHBound(y) - x.getLBound(y) + 1;
	}
	public static Integer LBOUND(Array<?>x, Integer y) {
		return x.getLBound(y);
	}
	public static Integer HBOUND(Array<?>x, Integer y) {
		return x.getHBound(y);
	}
	public static Integer ALLOCATION(java.util.Stack<?>x) {
		// The allocation count is the depth of the stack.
		return x.size();
	}
	
	public static Pointer<?> ADDR(Pointer<?> ptr, Object toModel) {
		// A null argument gives a fresh Pointer<Object> rather than null. A null ptr is returned
		// unchanged.
		if(ptr == null || toModel == null) {
			return new Pointer<Object>();
		}
		if(ptr.isNull()) {
			return ptr;
		}
		// The runtime type of toModel picks the element type of the new Pointer, which is built
		// from toModel and ptr.
		switch(EPLITYPES.typeof(toModel)) {
		case FIXEDBIN63: return new Pointer<Long>((Long)toModel, ptr);
		case FIXEDBIN31: return new Pointer<Integer>((Integer)toModel, ptr);
		case FIXEDBIN15: return new Pointer<Short>((Short)toModel, ptr);
		case FIXEDBIN07: return new Pointer<Byte>((Byte)toModel, ptr);
		case FIXEDBINn: return new Pointer<java.math.BigInteger>((java.math.BigInteger)toModel, ptr);
		case FLOATBIN32: return new Pointer<Float>((Float)toModel, ptr);
		case FLOATBIN64: return new Pointer<Double>((Double)toModel, ptr);
		case FIXEDDEC: return new Pointer<java.math.BigDecimal>((java.math.BigDecimal)toModel, ptr);
		case FIXEDBINpq: return new Pointer<FixedBin>((FixedBin)toModel, ptr);
		case COMPLEX: return new Pointer<Complex>((Complex)toModel, ptr);
		case PICTURE: return new Pointer<Picture>((Picture)toModel, ptr);
		case CHAR:
		case CHARVAR:
			return new Pointer<String>((String)toModel, ptr);
		case ARRAY: return new Pointer<Array<?> >((Array<?>)toModel, ptr);
		case GROUP: return new Pointer<Group>((Group)toModel, ptr);
		case BIT1: return new Pointer<Boolean>((Boolean)toModel, ptr);
		case BITVAR:
		case BITn: return new Pointer<BitN>((BitN)toModel, ptr);
		default:
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, 
					Condition.MessagesAndCodes.CANTCONVERTTOTYPE, 
	    		    (Condition)null, EPLITYPES.typeof(toModel).name());
			return null;
		}
	}
	
	private static HashMap<Object, Pointer<?> > AddrMap = new HashMap<Object, Pointer<?>> ();
	/**
	 * ADDR method for expressions that don't yield addressible objects
	 * this caches the unnamed return-value object references (from expressions).
	 * This is so that the ADDR etc. method return the same Pointer for the
	 * same referenced object.  It bears noting that this is not GCd.
	 * @param ref -- the reference.
	 * @return the pointer to the object.
	 */
	@SuppressWarnings("unchecked")
	public static Pointer<?> ADDR(Object ref, Class<?>outerClass, Object This) {
		Pointer<?> ptr = AddrMap.get(ref);
		if(ptr == null) {
			try {
				Constructor<Object> ctor = null;
				boolean isInner = false;
				// Takes the first declared constructor that either takes exactly the runtime class
				// of This (an inner class built with its enclosing instance) or takes no
				// arguments, in the order getDeclaredConstructors reports them. A subclass of the
				// parameter type does not match.
				for(@SuppressWarnings("rawtypes") Constructor ctorIter : outerClass.getDeclaredConstructors()) {
					if(ctorIter.getGenericParameterTypes().length == 1 && ctorIter.getGenericParameterTypes()[0] == This.getClass()) {
						isInner = true;
						ctor = ctorIter;
						// setAccessible lets non-public constructors be called.
						ctor.setAccessible(true);
						break;
					}
					else if(ctorIter.getGenericParameterTypes().length == 0) {
						isInner = false;
						ctor = ctorIter;
						ctor.setAccessible(true);
						break;
					}
				}
				if(ctor == null) {
					Condition.RaiseCondition(Condition.CONDITION.ERROR,
							Condition.MessagesAndCodes.ADDRINSTANTIATION,
							(Condition)null, outerClass.getName(), "no default constructor");
				}
				Object addr = null;
				if(isInner) {
					addr = ctor.newInstance(This);
				} else {
					addr = ctor.newInstance();
				}
				// The Pointer wraps a new instance of outerClass, not ref itself; ref only serves
				// as the cache key.
				switch(EPLITYPES.typeof(addr)) {
				case FIXEDBIN63: ptr = new Pointer<Long>((Long)addr); break; 
				case FIXEDBIN31: ptr = new Pointer<Integer>((Integer)addr); break; 
				case FIXEDBIN15: ptr = new Pointer<Short>((Short)addr); break; 
				case FIXEDBIN07: ptr = new Pointer<Byte>((Byte)addr); break; 
				case FIXEDBINn: ptr = new Pointer<java.math.BigInteger>((java.math.BigInteger)addr); break; 
				case FLOATBIN32: ptr = new Pointer<Float>((Float)addr); break; 
				case FLOATBIN64: ptr = new Pointer<Double>((Double)addr); break; 
				case FIXEDDEC: ptr = new Pointer<java.math.BigDecimal>((java.math.BigDecimal)addr); break; 
				case FIXEDBINpq: ptr = new Pointer<FixedBin>((FixedBin)addr); break; 
				case COMPLEX: ptr = new Pointer<Complex>((Complex)addr); break; 
				case PICTURE: ptr = new Pointer<Picture>((Picture)addr); break; 
				case CHAR: ptr = new Pointer<String>((String)addr); break;
				case CHARVAR: ptr = new Pointer<String>((String)addr); break;
				case POINTER: ptr = new Pointer<Pointer<?> >((Pointer<?>)addr); break; 
				case AREA: ptr = new Pointer<Area>((Area)addr); break; 
				case ARRAY: ptr = new Pointer<Array<?> >((Array<?>)addr); break; 
				case CONDITION: ptr = new Pointer<Condition>((Condition)addr); break; 
				case FILE: ptr = new Pointer<PLIFile>((PLIFile)addr); break; 
				case FILERECORD: ptr = new Pointer<PLIRecord>((PLIRecord)addr); break; 
				case FILESTREAM: ptr = new Pointer<PLIStream>((PLIStream)addr); break; 
				case GROUP: ptr = new Pointer<Group>((Group)addr); break; 
				case OFFSET: ptr = new Pointer<Offset>((Offset)addr); break; 
				case ORDINAL: ptr = new Pointer<Enum>((Enum)addr); break; 
				case BIT1: ptr = new Pointer<Boolean>((Boolean)addr); break; 
				case BITVAR: 
				case BITn: ptr = new Pointer<BitN>((BitN)addr); break; 
				default:
					if(Condition.IsEnabled(Condition.CONDITION.CONVERSION)) {
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
							Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
							(Condition)null, addr.getClass().getName());
						break;
					}
					return null;
				}
				// Only a successful conversion is cached, so after a failure the next call runs
				// the reflection again.
				AddrMap.put(ref, ptr);
				return ptr;
        	} catch (InstantiationException e) {
        		Condition.RaiseCondition(Condition.CONDITION.ERROR,
						Condition.MessagesAndCodes.ADDRINSTANTIATION,
						(Condition)null, outerClass.getName(), "InstantiationException");
        		return null;
        	} catch (IllegalAccessException e) {
        		Condition.RaiseCondition(Condition.CONDITION.ERROR,
						Condition.MessagesAndCodes.ADDRINSTANTIATION,
						(Condition)null, outerClass.getName(), "IllegalAccessException");
        		return null;
			} catch (IllegalArgumentException e) {
        		Condition.RaiseCondition(Condition.CONDITION.ERROR,
						Condition.MessagesAndCodes.ADDRINSTANTIATION,
						(Condition)null, outerClass.getName(), "IllegalArgumentException");
			} catch (InvocationTargetException e) {
        		Condition.RaiseCondition(Condition.CONDITION.ERROR,
						Condition.MessagesAndCodes.ADDRINSTANTIATION,
						(Condition)null, outerClass.getName(), "InvocationTargetException");
			}
		}
		return ptr;
	}
}
