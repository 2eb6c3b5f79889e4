package com.welbenex.epli.runtime;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A class of built-in PL/I operations.
 */
public class Builtin {
	
	/**
	 * The return code.
	 */
	static public int RC = 0;

	/**
	 * The NULL pointer, a pointer to no type that references null.
	 */
	static final public Pointer<?> NULL = new Pointer<>(null);
	
	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public Byte ABS(Byte X) {
		byte ret = X.byteValue();
		if (ret < 0)
		{
			return (byte) -ret;
		}
		return X;
	}
	
	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public Short ABS(Short X) {
		short ret = X.shortValue();
		if (ret < 0)
		{
			return (short) -ret;
		}
		return X;
	}
	
	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public Integer ABS(Integer X) {
		int ret = X.intValue();
		if (ret < 0)
		{
			return (int) -ret;
		}
		return X;
	}
	
	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public Long ABS(Long X) {
		long ret = X.longValue();
		if (ret < 0)
		{
			return (long) -ret;
		}
		return X;
	}
	
	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public Float ABS(Float X) {
		float ret = X.floatValue();
		if (ret < 0)
		{
			return (float) -ret;
		}
		return X;
	}

	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public Double ABS(Double X) {
		double ret = X.doubleValue();
		if (ret < 0)
		{
			return (double) -ret;
		}
		return X;
	}

	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public FixedBin ABS(FixedBin X) {
		// The sign is taken from doubleValue, and the value is negated only when that is below
		// zero.
		if (X.doubleValue() < 0)
		{
			return X.negate();
		}
		return X;
	}

	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public BigDecimal ABS(BigDecimal X) {
		return X.abs();
	}
	
	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public BigInteger ABS(BigInteger X) {
		return X.abs();
	}
	
	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public Complex ABS(Complex X) {
		if (X.doubleValue() < 0)
		{
			return X.negate();
		}
		return X;
	}

	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public Picture ABS(Picture X) {
		if (X.doubleValue() < 0)
		{
			return X.negate();
		}
		return X;
	}

	/**
	 * Returns a whole number corresponding to the ceiling of the argument expression. Equivalent
	 * to Java's ceiling.
	 * @param X
	 * @return the ceiling of X
	 */
	static public Object CEIL(Object X) {
		// Unlike MOD and REM, a pointer is not dereferenced here and falls through to the
		// CONVERSION condition.
		switch(EPLITYPES.typeof(X))
		{		
		case FIXEDBIN63:
		case FIXEDBIN31:
		case FIXEDBIN15:	
		case FIXEDBIN07:	
		case FIXEDBINn:
			// Fixed binary integers are already whole, so the argument itself is returned.
			return X;
		case FLOATBIN32:
			// Math.ceil works on double, so the result is narrowed back to float to keep the
			// argument's type.
			return (float) Math.ceil(((Float)X).floatValue());
		case FLOATBIN64:
			return Math.ceil(((Double)X).doubleValue());
		case FIXEDDEC:
			// The ceiling is a whole double, so the BigDecimal has scale 0; 2.3 becomes 3, and
			// digits beyond double precision are lost.
			return new BigDecimal(Math.ceil(((BigDecimal)X).doubleValue()));
		case FIXEDBINpq:
			return FixedBin.valueOf(Math.ceil(((FixedBin)X).doubleValue()));
		case COMPLEX:
			return Complex.valueOf(Math.ceil(((Complex)X).doubleValue()));
		case PICTURE:
			// The picture of X is reused so the result formats like the argument.
			return Picture.valueOf(((Picture)X).getPicture(), Math.ceil(((Picture)X).doubleValue()));
		default:
			// If the condition handler returns, the caller receives null.
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, "numeric");
			return null;
		}
	}
	
	/**
	 * Returns a value of the type of X that is the remainder of X divided by Y.
	 * @param X
	 * @param Y
	 * @return the remainder of X/Y
	 */
	@SuppressWarnings("unused")
	static public Object MOD(Object X, Object Y) {
		// Every divisor type is truncated to a long here, so a divisor of 2.7 acts as 2 and 0.5
		// acts as 0, which then reaches the zero check.
		long div = 0;
		boolean forever = true;
		// resolve the divisor, following pointers to their referenced value
		while (forever)
		{
			switch (EPLITYPES.typeof(Y)) {
			case FIXEDBIN63:
				div = ((Long)Y).longValue();
				break;
			case FIXEDBIN31:
				div = ((Integer)Y).longValue();
				break;
			case FIXEDBIN15:
				div = ((Short)Y).longValue();
				break;
			case FIXEDBIN07:
				div = ((Byte)Y).longValue();
				break;
			case FIXEDBINn:
				div = ((BigInteger)Y).longValue();
				break;
			case FLOATBIN32:
				div = ((Float)Y).longValue();
				break;
			case FLOATBIN64:
				div = ((Double)Y).longValue();
				break;
			case FIXEDDEC:
				div = ((BigDecimal)Y).longValue();
				break;
			case FIXEDBINpq:
				div = ((FixedBin)Y).longValue();
				break;
			case COMPLEX:
				div = ((Complex)Y).longValue();
				break;
			case PICTURE:
				div = ((Picture)Y).longValue();
			break;
			case CHAR:
				// Long.parseLong accepts only an optional sign and digits, so a value such as
				// "2.5" or " 3" throws NumberFormatException rather than raising CONVERSION.
				div = Long.parseLong((String)Y);
				break;
			case CHARVAR:
				div = Long.parseLong((String)Y);
				break;
			case FLOATDEC:
				div = ((BigDecimal)Y).longValue();
				break;
			case POINTER:
				// Each pass dereferences one pointer level and re-dispatches on the referenced
				// value, so a pointer to a pointer to a number still yields a divisor.
				Y = ((Pointer<?>)Y).ref();
				continue;
			default:
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, "numeric");
				return null;
			}
			forever = false;
		}
		// This check must stay ahead of the switch below, since long % 0 throws
		// ArithmeticException in every branch.
		EPLIConversion.CheckZeroDivide(div);
		switch (EPLITYPES.typeof(X)) {
		case FIXEDBIN63:
			// Java's % takes the sign of the dividend, so -7 % 3 is -1 and 7 % -3 is 1.
			return ((Long)X).longValue() % div;
		case FIXEDBIN31:
			// int % long is computed as long, and the narrowing cast cannot lose digits because
			// the remainder's magnitude never exceeds that of X.
			return (int) (((Integer)X).intValue() % div);
		case FIXEDBIN15:
			return (short) (int) (((Short)X).shortValue() % div);
		case FIXEDBIN07:
			return (byte) (int) (((Byte)X).byteValue() % div);
		case FIXEDBINn:
			// longValue keeps only the low 64 bits of X, so values wider than a long are reduced
			// before the remainder.
			return BigInteger.valueOf(((BigInteger)X).longValue() % div);
		case FLOATBIN32:
			// X is truncated to a whole number first, so 7.9 with divisor 3 gives 1.0, not 1.9.
			return (float) (((Float)X).longValue() % div);
		case FLOATBIN64:
			return (double) (((Double)X).longValue() % div);
		case FIXEDDEC:
			return BigDecimal.valueOf(((BigDecimal)X).longValue() % div);
		case FIXEDBINpq:
			return FixedBin.valueOf(((FixedBin)X).longValue() % div);
		case COMPLEX:
			return Complex.valueOf(((Complex)X).longValue() % div);
		case PICTURE:
			// The result is built with a null picture, so unlike CEIL and FLOOR it does not carry
			// X's picture.
			return Picture.valueOf(null, ((Picture)X).longValue() % div);
		default:
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, "numeric");
			return null;
		}
	}
	
	/**
	 * Returns a value of the type of X with the same sign as X that is the remainder of X divided by Y.
	 * @param X
	 * @param Y
	 * @return the remainder of X/Y
	 */
	@SuppressWarnings("unused")
	static public Object REM(Object X, Object Y) {
		// Every divisor type is truncated to a long here, so a divisor of 2.7 acts as 2 and 0.5
		// acts as 0, which then reaches the zero check.
		long div = 0;
		boolean forever = true;
		// resolve the divisor, following pointers to their referenced value
		while (forever)
		{
			switch (EPLITYPES.typeof(Y)) {
			case FIXEDBIN63:
				div = ((Long)Y).longValue();
				break;
			case FIXEDBIN31:
				div = ((Integer)Y).longValue();
				break;
			case FIXEDBIN15:
				div = ((Short)Y).longValue();
				break;
			case FIXEDBIN07:
				div = ((Byte)Y).longValue();
				break;
			case FIXEDBINn:
				div = ((BigInteger)Y).longValue();
				break;
			case FLOATBIN32:
				div = ((Float)Y).longValue();
				break;
			case FLOATBIN64:
				div = ((Double)Y).longValue();
				break;
			case FIXEDDEC:
				div = ((BigDecimal)Y).longValue();
				break;
			case FIXEDBINpq:
				div = ((FixedBin)Y).longValue();
				break;
			case COMPLEX:
				div = ((Complex)Y).longValue();
				break;
			case PICTURE:
				div = ((Picture)Y).longValue();
			break;
			case CHAR:
				div = Long.parseLong((String)Y);
				break;
			case CHARVAR:
				div = Long.parseLong((String)Y);
				break;
			case FLOATDEC:
				div = ((BigDecimal)Y).longValue();
				break;
			case POINTER:
				Y = ((Pointer<?>)Y).ref();
				continue;
			default:
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, "numeric");
				return null;
			}
			forever = false;
		}
		// This check must stay ahead of the switch below, since long % 0 throws
		// ArithmeticException in every branch.
		EPLIConversion.CheckZeroDivide(div);
		switch (EPLITYPES.typeof(X)) {
		case FIXEDBIN63:
			// Java's % takes the sign of the dividend, so -7 % 3 is -1 and 7 % -3 is 1.
			return ((Long)X).longValue() % div;
		case FIXEDBIN31:
			return (int) (((Integer)X).intValue() % div);
		case FIXEDBIN15:
			return (short) (int) (((Short)X).shortValue() % div);
		case FIXEDBIN07:
			return (byte) (int) (((Byte)X).byteValue() % div);
		case FIXEDBINn:
			return BigInteger.valueOf(((BigInteger)X).longValue() % div);
		case FLOATBIN32:
			return (float) (((Float)X).longValue() % div);
		case FLOATBIN64:
			return (double) (((Double)X).longValue() % div);
		case FIXEDDEC:
			return BigDecimal.valueOf(((BigDecimal)X).longValue() % div);
		case FIXEDBINpq:
			return FixedBin.valueOf(((FixedBin)X).longValue() % div);
		case COMPLEX:
			return Complex.valueOf(((Complex)X).longValue() % div);
		case PICTURE:
			return Picture.valueOf(null, ((Picture)X).longValue() % div);
		default:
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, "numeric");
			return null;
		}
	}

	/**
	 * Returns a whole number corresponding to the floor of the argument expression. Equivalent
	 * to Java's floor.
	 * @param X
	 * @return the floor of X
	 */
	static public Object FLOOR(Object X) {
		switch(EPLITYPES.typeof(X))
		{		
		case FIXEDBIN63:
		case FIXEDBIN31:
		case FIXEDBIN15:	
		case FIXEDBIN07:	
		case FIXEDBINn:
			return X;
		case FLOATBIN32:
			return (float) Math.floor(((Float)X).floatValue());
		case FLOATBIN64:
			return Math.floor(((Double)X).doubleValue());
		case FIXEDDEC:
			return new BigDecimal(Math.floor(((BigDecimal)X).doubleValue()));
		case FIXEDBINpq:
			return FixedBin.valueOf(Math.floor(((FixedBin)X).doubleValue()));
		case COMPLEX:
			return Complex.valueOf(Math.floor(((Complex)X).doubleValue()));
		case PICTURE:
			return Picture.valueOf(((Picture)X).getPicture(), Math.floor(((Picture)X).doubleValue()));
		default:
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, "numeric");
			return null;
		}
	}
	
	static public int compareTo(Byte op1, BitN op2)
	{
		return 0;
	}



}
