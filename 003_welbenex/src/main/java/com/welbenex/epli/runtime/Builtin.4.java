package com.welbenex.epli.runtime;

// Arithmetic helpers ADD, SUBTRACT and MULTIPLY convert two operands to BigDecimal values with
// precision P and scale Q and return the decimal result.
public class Builtin {
	/**
	 * Returns x + y as a BigDecimal at scale Q, or null after a CONVERSION condition has been
	 * raised for an operand that cannot be converted. X is converted fully before Y is looked at,
	 * so an unusable X is the one reported even when Y is also unusable.
	 */
	public static java.math.BigDecimal ADD(Object X, Object Y, int P, int Q ) {

	
		try {
			// P is the significant-digit limit for every converted operand and for the sum. P = 0
			// means unlimited precision, and a negative P makes MathContext throw, which ends in
			// the catch below.
			java.math.MathContext mc = new java.math.MathContext(P, EPLI.RoundingTruncation);
			java.math.BigDecimal x, y;
			
			switch ( EPLITYPES.typeof(X) ) {
				case FIXEDBIN63:
					// Every non-decimal operand is read as a double first, then cut to P digits
					// and set to scale Q. For example, Integer 42 with P=5, Q=2 gives 42, then
					// 42.00. A NaN or infinite double makes the BigDecimal constructor throw
					// NumberFormatException, which is reported as CONVERSION by the catch.
					x = new java.math.BigDecimal(((Long)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBIN31:
					x = new java.math.BigDecimal(((Integer)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBIN15:
					x = new java.math.BigDecimal(((Short)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBIN07:
					x = new java.math.BigDecimal(((Byte)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBINn:
					x = new java.math.BigDecimal(((java.math.BigInteger)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FLOATBIN32:
					x = new java.math.BigDecimal(((Float)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FLOATBIN64:
					x = new java.math.BigDecimal(((Double)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				// A FIXED DECIMAL operand is used exactly as passed. It is not limited to P digits
				// or set to scale Q here, so only the final result is brought to P and Q.
				case FIXEDDEC:
					x = (java.math.BigDecimal)X;
					break;
				case FIXEDBINpq:
					x = new java.math.BigDecimal(((FixedBin)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case COMPLEX:
					x = new java.math.BigDecimal(((Complex)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case PICTURE:
					x = new java.math.BigDecimal(((Picture)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case BIT1:
					// a single bit is not accepted as an arithmetic operand
					if ( (Boolean)X ) {
						new java.math.BigDecimal(1);
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());
						return null;
					}
					new java.math.BigDecimal(0);
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());
					return null;
				case BITVAR:
				case BITn:
					// Only the first long of the bit array is used, and it goes straight to
					// BigDecimal without passing through a double. Bits beyond that first 64-bit
					// word do not reach the value. An empty array throws an index exception and is
					// reported through the catch.
					x = new java.math.BigDecimal(((BitN)X).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				default:
					// Any type not listed, including those not named in these cases, is a
					// CONVERSION condition and gives null.
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());					
					return null;
			}
			// Y is converted by the same rules as X, with the same P and Q.
			switch ( EPLITYPES.typeof(Y) ) {
			case FIXEDBIN63:
				y = new java.math.BigDecimal(((Long)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case FIXEDBIN31:
				y = new java.math.BigDecimal(((Integer)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case FIXEDBIN15:
				y = new java.math.BigDecimal(((Short)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case FIXEDBIN07:
				y = new java.math.BigDecimal(((Byte)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case FIXEDBINn:
				y = new java.math.BigDecimal(((java.math.BigInteger)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case FLOATBIN32:
				y = new java.math.BigDecimal(((Float)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case FLOATBIN64:
				y = new java.math.BigDecimal(((Double)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case FIXEDDEC:
				y = (java.math.BigDecimal)Y;
				break;
			case FIXEDBINpq:
				y = new java.math.BigDecimal(((FixedBin)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case COMPLEX:
				y = new java.math.BigDecimal(((Complex)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case PICTURE:
				y = new java.math.BigDecimal(((Picture)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			case BIT1:
				// a single bit is not accepted as an arithmetic operand
				if ( (Boolean)Y ) {
					new java.math.BigDecimal(1, mc).setScale(Q, EPLI.RoundingTruncation);
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)Y).getClass().getName());
					return null;
				}
				new java.math.BigDecimal(0, mc).setScale(Q, EPLI.RoundingTruncation);
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)Y).getClass().getName());
				return null;
			case BITVAR:
			case BITn:
				y = new java.math.BigDecimal(((BitN)Y).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			default:
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)Y).getClass().getName());					
				return null;
		}
			// The sum is rounded to P digits first and only then set to scale Q, so the result can
			// show more than P digits. For example, with P=5 and Q=2, 999.99 + 0.01 = 1000.00
			// becomes 1000.0 at five digits and then 1000.00 again at scale 2, which is six
			// digits.
			java.math.BigDecimal result = x.add(y, mc).setScale(Q, EPLI.RoundingTruncation);
			
			return  result;
			
		}
		catch ( Exception e ) {
			// Every exception from conversion or arithmetic ends here. The condition always names
			// X's class, even when Y or the addition caused the failure.
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());					
			return null;
		}

	}

	
	/**
	 * Same conversion rules and conditions as ADD, returning x - y at scale Q or null. The
	 * declared return type is Object, but a non-null result is always a BigDecimal.
	 */
	public static Object SUBTRACT(Object X, Object Y, int P, int Q) {

		
			try {
				java.math.MathContext mc = new java.math.MathContext(P, EPLI.RoundingTruncation);
				java.math.BigDecimal x, y;
				
				switch ( EPLITYPES.typeof(X) ) {
					case FIXEDBIN63:
						x = new java.math.BigDecimal(((Long)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDBIN31:
						x = new java.math.BigDecimal(((Integer)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDBIN15:
						x = new java.math.BigDecimal(((Short)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDBIN07:
						x = new java.math.BigDecimal(((Byte)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDBINn:
						x = new java.math.BigDecimal(((java.math.BigInteger)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FLOATBIN32:
						x = new java.math.BigDecimal(((Float)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FLOATBIN64:
						x = new java.math.BigDecimal(((Double)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDDEC:
						x = (java.math.BigDecimal)X;
						break;
					case FIXEDBINpq:
						x = new java.math.BigDecimal(((FixedBin)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case COMPLEX:
						x = new java.math.BigDecimal(((Complex)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case PICTURE:
						x = new java.math.BigDecimal(((Picture)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case BIT1:
						// a single bit is not accepted as an arithmetic operand
						if ( (Boolean)X ) {
							new java.math.BigDecimal(1);
							Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());
							return null;
						}
						new java.math.BigDecimal(0);
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());
						return null;
					case BITVAR:
					case BITn:
						x = new java.math.BigDecimal(((BitN)X).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					default:
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());					
						return null;
				}
				switch ( EPLITYPES.typeof(Y) ) {
				case FIXEDBIN63:
					y = new java.math.BigDecimal(((Long)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBIN31:
					y = new java.math.BigDecimal(((Integer)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBIN15:
					y = new java.math.BigDecimal(((Short)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBIN07:
					y = new java.math.BigDecimal(((Byte)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBINn:
					y = new java.math.BigDecimal(((java.math.BigInteger)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FLOATBIN32:
					y = new java.math.BigDecimal(((Float)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FLOATBIN64:
					y = new java.math.BigDecimal(((Double)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDDEC:
					y = (java.math.BigDecimal)Y;
					break;
				case FIXEDBINpq:
					y = new java.math.BigDecimal(((FixedBin)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case COMPLEX:
					y = new java.math.BigDecimal(((Complex)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case PICTURE:
					y = new java.math.BigDecimal(((Picture)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case BIT1:
					// a single bit is not accepted as an arithmetic operand
					if ( (Boolean)Y ) {
						new java.math.BigDecimal(1, mc).setScale(Q, EPLI.RoundingTruncation);
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)Y).getClass().getName());
						return null;
					}
					new java.math.BigDecimal(0, mc).setScale(Q, EPLI.RoundingTruncation);
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)Y).getClass().getName());
					return null;
				case BITVAR:
				case BITn:
					y = new java.math.BigDecimal(((BitN)Y).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				default:
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)Y).getClass().getName());					
					return null;
			}
				// The difference is rounded to P digits before scale Q is applied, as in ADD. A
				// borrow can add a leading digit in the same way a carry does.
				java.math.BigDecimal result = x.subtract(y, mc).setScale(Q, EPLI.RoundingTruncation);
				
				return  result;
				
			}
			catch ( Exception e ) {
				// Failures from Y or from the subtraction are also reported with X's class name.
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());					
				return null;
			}

		
	}
	  
	/**
	 * Same conversion rules and conditions as ADD, returning x * y at scale Q or null. The
	 * declared return type is Object, but a non-null result is always a BigDecimal.
	 */
	public static Object MULTIPLY(Object X, Object Y, int P, int Q) {
		
			try {
				java.math.MathContext mc = new java.math.MathContext(P, EPLI.RoundingTruncation);
				java.math.BigDecimal x, y;
				
				switch ( EPLITYPES.typeof(X) ) {
					case FIXEDBIN63:
						x = new java.math.BigDecimal(((Long)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDBIN31:
						x = new java.math.BigDecimal(((Integer)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDBIN15:
						x = new java.math.BigDecimal(((Short)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDBIN07:
						x = new java.math.BigDecimal(((Byte)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDBINn:
						x = new java.math.BigDecimal(((java.math.BigInteger)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FLOATBIN32:
						x = new java.math.BigDecimal(((Float)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FLOATBIN64:
						x = new java.math.BigDecimal(((Double)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case FIXEDDEC:
						x = (java.math.BigDecimal)X;
						break;
					case FIXEDBINpq:
						x = new java.math.BigDecimal(((FixedBin)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case COMPLEX:
						x = new java.math.BigDecimal(((Complex)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case PICTURE:
						x = new java.math.BigDecimal(((Picture)X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					case BIT1:
						// a single bit is not accepted as an arithmetic operand
						if ( (Boolean)X ) {
							new java.math.BigDecimal(1);
							Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());
							return null;
						}
						new java.math.BigDecimal(0);
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());
						return null;
					case BITVAR:
					case BITn:
						x = new java.math.BigDecimal(((BitN)X).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					default:
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());					
						return null;
				}
				switch ( EPLITYPES.typeof(Y) ) {
				case FIXEDBIN63:
					y = new java.math.BigDecimal(((Long)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBIN31:
					y = new java.math.BigDecimal(((Integer)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBIN15:
					y = new java.math.BigDecimal(((Short)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBIN07:
					y = new java.math.BigDecimal(((Byte)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDBINn:
					y = new java.math.BigDecimal(((java.math.BigInteger)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FLOATBIN32:
					y = new java.math.BigDecimal(((Float)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FLOATBIN64:
					y = new java.math.BigDecimal(((Double)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case FIXEDDEC:
					y = (java.math.BigDecimal)Y;
					break;
				case FIXEDBINpq:
					y = new java.math.BigDecimal(((FixedBin)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case COMPLEX:
					y = new java.math.BigDecimal(((Complex)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case PICTURE:
					y = new java.math.BigDecimal(((Picture)Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				case BIT1:
					// a single bit is not accepted as an arithmetic operand
					if ( (Boolean)Y ) {
						new java.math.BigDecimal(1, mc).setScale(Q, EPLI.RoundingTruncation);
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)Y).getClass().getName());
						return null;
					}
					new java.math.BigDecimal(0, mc).setScale(Q, EPLI.RoundingTruncation);
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)Y).getClass().getName());
					return null;
				case BITVAR:
				case BITn:
					y = new java.math.BigDecimal(((BitN)Y).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				default:
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)Y).getClass().getName());					
					return null;
			}
				// Multiplying two scale-Q operands gives scale 2Q before rounding. For example,
				// with P=5 and Q=2, 1.50 * 2.00 = 3.0000, which fits in five digits and is then
				// set to 3.00. Longer products are cut to P digits before the scale is set.
				java.math.BigDecimal result = x.multiply(y, mc).setScale(Q, EPLI.RoundingTruncation);
				
				return  result;
				
			}
			catch ( Exception e ) {
				// Failures from Y or from the multiplication are also reported with X's class
				// name.
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, ((Object)X).getClass().getName());					
				return null;
			}
	}	  
}
