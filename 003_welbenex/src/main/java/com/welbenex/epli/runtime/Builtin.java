/*
 * Static implementations of PL/I built-in functions for generated Java code: arithmetic, rounding,
 * conversion, string, date and time, pointer and storage functions, process control, a command
 * runner and COBOL calls. Most value functions ask EPLITYPES.typeof which PL/I kind an argument is
 * and cast it to that kind's Java class. For a kind they do not handle, they raise CONVERSION
 * through Condition and return null or an argument. Static fields hold state shared by all
 * callers: the return code RC, ONCHAR and ONSOURCE, the random generator, the COUNTER sequence and
 * the ADDR pointer cache. A COBOL call runs convert, toCobol, Context.call, then fromCobol to
 * write results back through Pointer arguments.
 */
package com.welbenex.epli.runtime;
import java.math.BigDecimal;
import java.math.BigInteger;
import static com.welbenex.epli.runtime.Condition.CONDITION.CONVERSION;
import static com.welbenex.epli.runtime.Condition.RaiseCondition;
import static com.welbenex.epli.runtime.EPLIComparison.compareTo;
import static com.welbenex.epli.runtime.EPLIConversion.*;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;
import com.welbenex.epli.runtime.Condition.CONDITION;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Stack;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.UnwindException;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.api.DatatypeGenerator;
import com.welbenex.ecs.api.IDatatype;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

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
		// Negating a byte promotes it to int, so the cast narrows the result back to byte. For
		// -128 the int result 128 wraps to -128 again, so that one input comes back negative. A
		// non-negative X is returned as the same boxed object.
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
		// As in the byte form, -ret is computed as an int and cast back to short, so -32768 maps
		// to itself; zero and positive values are returned unchanged.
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
		// Integer negation overflows only at Integer.MIN_VALUE, which negates to itself, so
		// ABS(-2147483648) is still negative; every other negative int gets its positive
		// counterpart.
		int ret = X.intValue();
		if (ret < 0)
		{
			return -ret;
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
		// The same rule holds for long: only Long.MIN_VALUE has no positive counterpart and comes
		// back as itself.
		long ret = X.longValue();
		if (ret < 0)
		{
			return -ret;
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
		// The test ret < 0 is false for -0.0F and for NaN, so both are returned as passed; only
		// strictly negative values are negated, e.g. -2.5F gives 2.5F.
		float ret = X.floatValue();
		if (ret < 0)
		{
			return -ret;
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
		// As for float, -0.0 and NaN fail the ret < 0 test and are returned unchanged, while -3.75
		// gives 3.75.
		double ret = X.doubleValue();
		if (ret < 0)
		{
			return -ret;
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
		// The sign test converts X to double first; a negative X is replaced by the value
		// X.negate() builds, and a non-negative X is returned as the same object.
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
		// BigDecimal.abs keeps the scale, so ABS(-1.50) is 1.50 and not 1.5.
		return X.abs();
	}
	
	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public BigInteger ABS(BigInteger X) {
		// BigInteger has no fixed width, so every negative value, however large, gets its positive
		// counterpart.
		return X.abs();
	}
	
	/**
	 * Returns a value of similar type, data element or expression whose value is the absolute value
	 * of the value of the argument.
	 * @param X
	 * @return the absolute value of X
	 */
	static public Complex ABS(Complex X) {
		// The sign comes from Complex.doubleValue, and a negative result leads to X.negate(); no
		// modulus of real and imaginary parts is computed on this path.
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
		// A Picture is tested through doubleValue and negated with Picture.negate when below zero;
		// otherwise the same Picture object is returned.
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
		// Dispatches on the PL/I kind; the first five cases are whole binary kinds with no
		// fraction, so they return X as the same object.
		switch(EPLITYPES.typeof(X))
		{		
		case FIXEDBIN63:
		case FIXEDBIN31:
		case FIXEDBIN15:	
		case FIXEDBIN07:	
		case FIXEDBINn:
			return X;
		case FLOATBIN32:
			// The float is widened to double for Math.ceil and cast back, so CEIL(2.1F) is 3.0F
			// and CEIL(-2.1F) is -2.0F.
			return (float) Math.ceil(((Float)X).floatValue());
		case FLOATBIN64:
			return Math.ceil(((Double)X).doubleValue());
		case FIXEDDEC:
			// The decimal goes through double and new BigDecimal(double), so CEIL(2.10) is 3 with
			// scale 0: X's scale is not kept, and digits beyond what a double holds are lost
			// before the ceiling is taken.
			return new BigDecimal(Math.ceil(((BigDecimal)X).doubleValue()));
		case FIXEDBINpq:
			// The result is made by FixedBin.valueOf from the double ceiling, not derived from X's
			// own precision on this line.
			return FixedBin.valueOf(Math.ceil(((FixedBin)X).doubleValue()));
		case COMPLEX:
			// For COMPLEX only the doubleValue is rounded up, and a new Complex is built from that
			// single double.
			return Complex.valueOf(Math.ceil(((Complex)X).doubleValue()));
		case PICTURE:
			// The Picture keeps X's picture string, so only the value changes: a picture value of
			// 2.3 becomes 3 under the same picture.
			return Picture.valueOf(((Picture)X).getPicture(), Math.ceil(((Picture)X).doubleValue()));
		default:
			// Every other kind, including CHAR, BIT and POINTER, raises CONVERSION with the text
			// numeric and yields null, so callers must expect null if the condition returns.
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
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
		// Every divisor type but a decimal one is truncated to a long here, so a FLOAT divisor of
		// 2.7 acts as 2; a decimal one keeps its fraction by the scaling below.
		long div = 0;
		// scale counts the fraction digits of a decimal divisor and stays 0 for every other
		// divisor; ten below becomes 10 to that power and scales X so both sides use the same
		// units.
		int scale = 0;
		// The loop only follows POINTER divisors: each pointer case replaces Y by its referent and
		// continues, and every other case ends the loop by clearing forever or returns.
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
				// A CHAR divisor must be whole-number text that Long.parseLong accepts; text such
				// as 2.5 or a value with blanks throws NumberFormatException out of MOD, since
				// nothing here catches it.
				div = Long.parseLong((String)Y);
				break;
			case CHARVAR:
				div = Long.parseLong((String)Y);
				break;
			case FLOATDEC:
				div = ((BigDecimal)Y).longValue();
				break;
			case POINTER:
				// A pointer divisor is replaced by the value it references and the switch runs
				// again on that value, so pointers to pointers are followed until a non-pointer is
				// reached.
				Y = ((Pointer<?>)Y).ref();
				continue;
			default:
				// A divisor kind without a case, such as BIT or GROUP, raises CONVERSION with the
				// text numeric and MOD returns null.
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
				return null;
			}
			forever = false;
		}
		// A decimal divisor with a fraction scales both sides by its places: MOD(7,2.5) is
		// MOD(70,25)/10.
		if (Y instanceof BigDecimal && ((BigDecimal)Y).stripTrailingZeros().scale()>0) {
			// stripTrailingZeros makes 2.50 count as one place and 2.0 as none, so a decimal
			// divisor whose fraction digits are all zero keeps scale 0 and the long value taken in
			// the switch.
			scale = ((BigDecimal)Y).stripTrailingZeros().scale();
			// Moving the point right by scale turns the divisor into a whole number: 2.50 becomes
			// 25.0, so div is 25 with scale 1.
			div = ((BigDecimal)Y).movePointRight(scale).longValue();
		}
		// ten is 10 to the power scale: 1 when the divisor is whole and 10 for a divisor such as
		// 2.5; it is multiplied into X so X and div share units.
		long ten = BigInteger.TEN.pow(scale).longValue();
		// The divisor goes through EPLIConversion.CheckZeroDivide before any remainder is taken; a
		// FLOAT divisor such as 0.5 has already been truncated to 0 by then.
		div = EPLIConversion.CheckZeroDivide(div);
		// A whole binary X by a decimal Y is decimal, so the divisor's fraction stays: MOD(-7,2.5) is 0.5.
		if (Y instanceof BigDecimal && (X instanceof Long || X instanceof Integer || X instanceof Short || X instanceof Byte || X instanceof BigInteger)) {
			// After this conversion X takes the FIXEDDEC case, whose BigDecimal remainder keeps
			// fractions; the whole-binary cases below would otherwise divide the scaled result
			// back with long division and drop the fraction.
			X = EPLIConversion.toBigDecimal(X);
		}
		// The result kind follows X, and each case casts its result back to X's Java class.
		switch (EPLITYPES.typeof(X)) {
		// Because a decimal divisor turns a whole binary X into a decimal above, this case runs
		// only with scale 0, so ten is 1 and the multiply and divide by ten change nothing.
		case FIXEDBIN63:
			// PL/I MOD is never negative, so MOD(-7,3) is 2 and MOD(7,-3) is 1 (REM keeps X's sign).
			return Math.floorMod(((Long)X).longValue()*ten, Math.abs(div))/ten;
		case FIXEDBIN31:
			// The result is computed as long; it is below |Y|, so the narrowing cast keeps it
			// whenever Y fits X's type.
			return (int) (Math.floorMod(((Integer)X).intValue()*ten, Math.abs(div))/ten);
		// A short X is widened to long for floorMod; the result lies from 0 to |div|-1 and is cast
		// back to short through int, so it fits as long as the divisor fits a short.
		case FIXEDBIN15:
			return (short) (int) (Math.floorMod(((Short)X).shortValue()*ten, Math.abs(div))/ten);
		// As in the short case, the non-negative remainder below |div| is narrowed through int to
		// byte.
		case FIXEDBIN07:
			return (byte) (int) (Math.floorMod(((Byte)X).byteValue()*ten, Math.abs(div))/ten);
		// BigInteger.longValue keeps only the low 64 bits of X, so the remainder is taken on that
		// long and wrapped back into a BigInteger.
		case FIXEDBINn:
			return BigInteger.valueOf(Math.floorMod(((BigInteger)X).longValue()*ten, Math.abs(div))/ten);
		// A FLOAT X is truncated to a whole number before scaling and the final division by ten is
		// long division, so MOD(7.9E0,2.5) computes floorMod(70,25) = 20 and then 20/10 = 2.
		case FLOATBIN32:
			return (float) (Math.floorMod(((Float)X).longValue()*ten, Math.abs(div))/ten);
		// Same path for a double X: MOD(-7.5E0,2) truncates X to -7, and floorMod(-7,2) gives 1.
		case FLOATBIN64:
			return (double) (Math.floorMod(((Double)X).longValue()*ten, Math.abs(div))/ten);
		// BigDecimal.valueOf(|div|, scale) rebuilds the divisor with its fraction, 25 with scale 1
		// being 2.5, and a negative BigDecimal remainder is lifted by one divisor so the result is
		// not negative.
		case FIXEDDEC:
			// X keeps its fraction, so MOD(-7.5,2) is 0.5.
			BigDecimal rem = ((BigDecimal)X).remainder(BigDecimal.valueOf(Math.abs(div), scale));
			return rem.signum() < 0 ? rem.add(BigDecimal.valueOf(Math.abs(div), scale)) : rem;
		// FixedBin and Complex values are reduced to their longValue first, so their fractions do
		// not reach floorMod.
		case FIXEDBINpq:
			return FixedBin.valueOf(Math.floorMod(((FixedBin)X).longValue()*ten, Math.abs(div))/ten);
		case COMPLEX:
			return Complex.valueOf(Math.floorMod(((Complex)X).longValue()*ten, Math.abs(div))/ten);
		// bigDecimalValue keeps the picture's fraction: a picture -2.5 with divisor 2 has
		// remainder -0.5, and adding 2 gives 1.5.
		case PICTURE:
			// X keeps its fraction, as a FIXED DEC X does. The result is built with a null
			// picture, so unlike CEIL and FLOOR it does not carry X's picture.
			rem = ((Picture)X).bigDecimalValue().remainder(BigDecimal.valueOf(Math.abs(div), scale));
			return new Picture((String)null, rem.signum() < 0 ? rem.add(BigDecimal.valueOf(Math.abs(div), scale)) : rem);
		default:
			// Any X kind without a case, CHAR included, raises CONVERSION with the text numeric
			// and returns null.
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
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
		// Every divisor type but a decimal one is truncated to a long here, so a FLOAT divisor of
		// 2.7 acts as 2; a decimal one keeps its fraction by the scaling below, as in MOD.
		long div = 0;
		// As in MOD, scale holds the fraction digits of a decimal divisor and ten its power of
		// ten.
		int scale = 0;
		// forever drives the same pointer-following loop as MOD: a POINTER divisor is dereferenced
		// and the switch repeats on its referent.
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
				// CHAR and CHARVAR divisors go through Long.parseLong, so only whole-number text
				// is accepted; anything else throws NumberFormatException from here.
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
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
				return null;
			}
			forever = false;
		}
		// The scaling matches MOD: a divisor of 1.5 strips to scale 1 and becomes 15, so div is 15
		// and ten is 10.
		if (Y instanceof BigDecimal && ((BigDecimal)Y).stripTrailingZeros().scale()>0) {
			scale = ((BigDecimal)Y).stripTrailingZeros().scale();
			div = ((BigDecimal)Y).movePointRight(scale).longValue();
		}
		long ten = BigInteger.TEN.pow(scale).longValue();
		// The divisor passes CheckZeroDivide after scaling, so a decimal 0.5 is checked as 5,
		// while a FLOAT 0.5 was already truncated to 0.
		div = EPLIConversion.CheckZeroDivide(div);
		// A whole binary X by a decimal Y is decimal, so the divisor's fraction stays: REM(5,1.5) is 0.5.
		if (Y instanceof BigDecimal && (X instanceof Long || X instanceof Integer || X instanceof Short || X instanceof Byte || X instanceof BigInteger)) {
			X = EPLIConversion.toBigDecimal(X);
		}
		// Java's % keeps the sign of the dividend, which is what separates REM from MOD: REM(-7,3)
		// is -1 where MOD gives 2.
		switch (EPLITYPES.typeof(X)) {
		case FIXEDBIN63:
			// Whole binary cases apply % without ten because scale is 0 whenever they are reached;
			// REM(7,-3) is 1.
			return ((Long)X).longValue() % div;
		case FIXEDBIN31:
			// The int, short and byte remainders are smaller in size than |div|, keep X's sign,
			// and are narrowed back through int to X's type.
			return (int) (((Integer)X).intValue() % div);
		case FIXEDBIN15:
			return (short) (int) (((Short)X).shortValue() % div);
		case FIXEDBIN07:
			return (byte) (int) (((Byte)X).byteValue() % div);
		case FIXEDBINn:
			// As in MOD, BigInteger.longValue keeps only the low 64 bits before % is applied.
			return BigInteger.valueOf(((BigInteger)X).longValue() % div);
		case FLOATBIN32:
			// A FLOAT X is truncated first and the closing division by ten is long division, so
			// REM(-7.9E0,2.5) computes -70 % 25 = -20 and then -20/10 = -2.
			return (float) (((Float)X).longValue()*ten % div/ten);
		case FLOATBIN64:
			return (double) (((Double)X).longValue()*ten % div/ten);
		case FIXEDDEC:
			// X keeps its fraction, so REM(-7.5,2) is -1.5.
			return ((BigDecimal)X).remainder(BigDecimal.valueOf(div, scale));
		case FIXEDBINpq:
			// FixedBin and Complex values also lose their fraction through longValue before the
			// remainder is taken.
			return FixedBin.valueOf(((FixedBin)X).longValue()*ten % div/ten);
		case COMPLEX:
			return Complex.valueOf(((Complex)X).longValue()*ten % div/ten);
		case PICTURE:
			// BigDecimal.remainder keeps the picture value's fraction and its sign, so a picture
			// -7.5 with divisor 2 gives -1.5.
			return new Picture((String)null, ((Picture)X).bigDecimalValue().remainder(BigDecimal.valueOf(div, scale)));
		default:
			// Unhandled X kinds, CHAR included, raise CONVERSION with the text numeric and return
			// null.
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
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
		// Mirrors CEIL with Math.floor; whole binary kinds are returned as the same object because
		// they have no fraction.
		switch(EPLITYPES.typeof(X))
		{		
		case FIXEDBIN63:
		case FIXEDBIN31:
		case FIXEDBIN15:	
		case FIXEDBIN07:	
		case FIXEDBINn:
			return X;
		case FLOATBIN32:
			// Math.floor rounds toward negative infinity, so FLOOR(-2.1F) is -3.0F, whereas TRUNC
			// below gives -2 for the same value.
			return (float) Math.floor(((Float)X).floatValue());
		case FLOATBIN64:
			return Math.floor(((Double)X).doubleValue());
		case FIXEDDEC:
			// The decimal is floored through double, so FLOOR(-2.50) is -3 with scale 0 rather
			// than keeping X's scale.
			return new BigDecimal(Math.floor(((BigDecimal)X).doubleValue()));
		case FIXEDBINpq:
			return FixedBin.valueOf(Math.floor(((FixedBin)X).doubleValue()));
		case COMPLEX:
			return Complex.valueOf(Math.floor(((Complex)X).doubleValue()));
		case PICTURE:
			// The Picture keeps its picture string and takes the floored double as its new value.
			return Picture.valueOf(((Picture)X).getPicture(), Math.floor(((Picture)X).doubleValue()));
		default:
			// Non-numeric kinds raise CONVERSION with the text numeric and return null.
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
			return null;
		}
	}
	






    /**
     * Returns the largest of {@code e} and {@code others}, converted to the type of
     * {@code targetObject}.
     */
    public static Object MAX(Object targetObject, Object e, Object... others) {
        // targetObject only fixes the result kind and is never compared. A kind typeof cannot name
        // raises CONVERSION and returns targetObject as passed.
        EPLITYPES targetType = EPLITYPES.typeof(targetObject);
        if (targetType == null) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, targetObject.getClass().getName());
            return targetObject;
        }
        // Kinds listed above the break, plus any kind reached through default, are accepted;
        // COMPLEX, POINTER and the aggregate, file and ordinal kinds below raise CONVERSION and
        // return targetObject.
        switch (targetType) { // Can't convert to an aggregate or unknown type
            case FIXEDBIN07:
            case FIXEDBIN15:
            case FIXEDBIN31:
            case FIXEDBIN63:
            case FIXEDBINn:
            case FIXEDBINpq:
            case FLOATBIN32:
            case FLOATBIN64:
            case FIXEDDEC:
            case FLOATDEC:
            case PICTURE:
            case CHAR:
            case CHARVAR:
            case BITn:
            case BITVAR:
            case BIT1:
            default:
                break;

            case COMPLEX:
            case POINTER:
            case AREA:
            case ARGUMENT:
            case ARRAY:
            case BASED:
            case BUFFER:
            case CONDITION:
            case CONTROLLED:
            case FILE:
            case FILERECORD:
            case FILESTREAM:
            case GROUP:
            case OFFSET:
            case ORDINAL:
            case ORDINALCONSTANT:
            case OTHER:
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, targetObject.getClass().getName());
                return targetObject;
        }

        EPLITYPES targetTYPE = EPLITYPES.typeof(targetObject);
        if (targetTYPE == null) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, targetObject.getClass().getName());
            return targetObject;
        }
        switch (targetTYPE) { // Can't convert to an aggregate or unknown type
            case FIXEDBIN07:
            case FIXEDBIN15:
            case FIXEDBIN31:
            case FIXEDBIN63:
            case FIXEDBINn:
            case FIXEDBINpq:
            case FLOATBIN32:
            case FLOATBIN64:
            case FIXEDDEC:
            case FLOATDEC:
            case PICTURE:
            case CHAR:
            case CHARVAR:
            case BITn:
            case BITVAR:
            case BIT1:
            default:
                break;

            case COMPLEX:
            case POINTER:
            case AREA:
            case ARGUMENT:
            case ARRAY:
            case BASED:
            case BUFFER:
            case CONDITION:
            case CONTROLLED:
            case FILE:
            case FILERECORD:
            case FILESTREAM:
            case GROUP:
            case OFFSET:
            case ORDINAL:
            case ORDINALCONSTANT:
            case OTHER:
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, e.getClass().getName());
                return targetObject;
        }

        // answer is the running maximum and is held in the target's Java class from here on; the
        // casts such as (Long) answer inside the loop depend on this conversion happening first.
        Object answer = e;
        switch (targetTYPE) {// Convert the original incoming value
            // Each case converts e with the EPLIConversion method for the target kind; a kind with
            // no case, reached through default, leaves answer as e itself.
            case FIXEDBIN63:
                answer = EPLIConversion.toLong(e);
                break;
            case FIXEDBIN31:
                answer = EPLIConversion.toInteger(e);
                break;
            case FIXEDBIN15:
                answer = EPLIConversion.toShort(e);
                break;
            case FIXEDBIN07:
                answer = EPLIConversion.toByte(e);
                break;
            case FIXEDBINn:
                answer = EPLIConversion.toBigInteger(e);
                break;
            case FLOATBIN32:
                answer = EPLIConversion.toFloat(e);
                break;
            case FLOATBIN64:
                answer = EPLIConversion.toDouble(e);
                break;
            case FIXEDDEC:
            case FLOATDEC:
                answer = EPLIConversion.toBigDecimal(e);
                break;
            case FIXEDBINpq:
                answer = EPLIConversion.toFixedBin(e);
                break;
            case PICTURE:
                answer = EPLIConversion.toPicture(e);
                break;
            case CHAR:
            case CHARVAR:
                answer = EPLIConversion.toString(e);
                break;
            case BIT1:
                answer = EPLIConversion.toBoolean(e);
                break;
            case BITn:
            case BITVAR:
                answer = EPLIConversion.toBitN(e);
                break;

            default:
                break;
        }
        // Each further value is checked, compared with answer in its own kind, and replaces
        // answer, converted to the target kind, only when strictly greater, so ties keep the
        // earlier value. MAX(Integer target, 3, 7L, 5.5) holds 3, then 7, then keeps 7, as an
        // Integer.
        for (Object another : others) {
            Object other = another;
            EPLITYPES otherTYPE = EPLITYPES.typeof(other);
            if (otherTYPE == null) {
                // An unnamed kind anywhere among the others ends the whole call with targetObject,
                // not with the maximum found so far.
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, other.getClass().getName());
                return targetObject;
            }
            // The same accept and reject lists as for the target apply to each compared value;
            // POINTER values are rejected rather than dereferenced.
            switch (otherTYPE) { // Can't convert an aggregate or unknown type
                case FIXEDBIN07:
                case FIXEDBIN15:
                case FIXEDBIN31:
                case FIXEDBIN63:
                case FIXEDBINn:
                case FIXEDBINpq:
                case FLOATBIN32:
                case FLOATBIN64:
                case FIXEDDEC:
                case FLOATDEC:
                case PICTURE:
                case CHAR:
                case CHARVAR:
                case BITn:
                case BITVAR:
                case BIT1:
                default:
                    break;

                case COMPLEX:
                case POINTER:
                case AREA:
                case ARGUMENT:
                case ARRAY:
                case BASED:
                case BUFFER:
                case CONDITION:
                case CONTROLLED:
                case FILE:
                case FILERECORD:
                case FILESTREAM:
                case GROUP:
                case OFFSET:
                case ORDINAL:
                case ORDINALCONSTANT:
                case OTHER:
                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, other.getClass().getName());
                    return targetObject;
            }
            // The outer switch picks the conversion for the result kind and the inner switch picks
            // the EPLIComparison.compareTo overload for the pair of kinds, so mixed comparisons
            // are decided in the overload, before any conversion.
            switch (targetTYPE) {
                // Long target: compareTo(other, answer) > 0 means other is larger, and the winner
                // is stored through toLong, whatever its own kind.
                case FIXEDBIN63:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // Integer target: the comparison still uses the value's own kind, so a Long larger
                // than any int can win before toInteger converts it for storage.
                case FIXEDBIN31:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // Short target: comparison in the value's own kind, then toShort on the winner.
                case FIXEDBIN15:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }

                    break;

                // Byte target: winners go through toByte after the comparison in their own kind.
                case FIXEDBIN07:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // FIXED BIN(n) target held as BigInteger: winners go through toBigInteger.
                case FIXEDBINn:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // Float target: the compareTo overloads take answer as a Float and winners go
                // through toFloat.
                case FLOATBIN32:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case FLOATBIN64:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // FIXEDDEC and FLOATDEC targets share one branch because both are held as
                // BigDecimal; winners go through toBigDecimal.
                case FIXEDDEC:
                case FLOATDEC:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // FixedBin target: winners go through toFixedBin.
                case FIXEDBINpq:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // Picture target: winners go through toPicture.
                case PICTURE:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // CHAR and CHARVAR targets keep answer as a String, so the comparison of a number
                // with it happens in the compareTo overload for that pair, and a winning number is
                // stored as its toString conversion.
                case CHAR:
                case CHARVAR:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (String) answer) > 0) {
                                answer = EPLIConversion.toString((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Boolean) other);
                            }

                        default:
                            break;
                    }
                    break;

                // BIT(n) and BIT VARYING targets keep answer as a BitN; winners go through toBitN.
                case BITn:
                case BITVAR:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // A BIT(1) target keeps answer as a Boolean; winners go through toBoolean.
                case BIT1:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // A target kind accepted only through default has no comparison branch, so further
                // values are checked but answer stays e.
                default:
                    break;
            }
        }
        // The result is in the target's Java class whenever the target kind had a conversion case;
        // otherwise it is e as passed.
        return answer;
    }




    /**
     * MIN built-in: converts R and every value in X to the type of D and returns the smallest one.
     * Raises CONVERSION and returns D when a type cannot be handled.
     */
    public static Object MIN(Object D, Object R, Object... X)
    {
        // Determine destination type
        EPLITYPES destType = EPLITYPES.typeof(D);
        // D only fixes the result kind and is not compared; a kind typeof cannot name raises
        // CONVERSION and returns D.
        if (destType == null) {
            RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, D.getClass().getName());
            return D;
        }
        // Only the listed kinds are rejected; this switch has no default, so every other kind goes
        // on to the conversion of R.
        switch (destType) {
            case COMPLEX:
            case POINTER:
            case AREA:
            case ARGUMENT:
            case ARRAY:
            case BASED:
            case BUFFER:
            case CONDITION:
            case CONTROLLED:
            case FILE:
            case FILERECORD:
            case FILESTREAM:
            case GROUP:
            case OFFSET:
            case ORDINAL:
            case ORDINALCONSTANT:
            case OTHER:
                RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, D.getClass().getName());
                return D;
        }

        // Determine variable type
        EPLITYPES rType = EPLITYPES.typeof(D);
        if (rType == null) {
            RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, D.getClass().getName());
            return D;
        }
        switch (rType) {
            case COMPLEX:
            case POINTER:
            case AREA:
            case ARGUMENT:
            case ARRAY:
            case BASED:
            case BUFFER:
            case CONDITION:
            case CONTROLLED:
            case FILE:
            case FILERECORD:
            case FILESTREAM:
            case GROUP:
            case OFFSET:
            case ORDINAL:
            case ORDINALCONSTANT:
            case OTHER:
                RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, R.getClass().getName());
                return D;
        }


        // Initialize result
        switch (destType) {
            case FIXEDBIN63:
                R = EPLIConversion.toLong(R);
                break;
            case FIXEDBIN31:
                R = EPLIConversion.toInteger(R);
                break;
            case FIXEDBIN15:
                R = EPLIConversion.toShort(R);
                break;
            case FIXEDBIN07:
                R = EPLIConversion.toByte(R);
                break;
            case FIXEDBINn:
                R = EPLIConversion.toBigInteger(R);
                break;
            case FLOATBIN32:
                R = EPLIConversion.toFloat(R);
                break;
            case FLOATBIN64:
                R = EPLIConversion.toDouble(R);
                break;
            case FIXEDDEC:
            case FLOATDEC:
                R = EPLIConversion.toBigDecimal(R);
                break;
            case FIXEDBINpq:
                R = EPLIConversion.toFixedBin(R);
                break;
            case PICTURE:
                R = EPLIConversion.toPicture(R);
                break;
            case CHAR:
            case CHARVAR:
                R = EPLIConversion.toString(R);
                break;
            case BIT1:
                R = EPLIConversion.toBoolean(R);
                break;
            case BITVAR:
            case BITn:
                R = EPLIConversion.toBitN(R);
                break;
        }

        // Process all arguments
        for(int k = 0; k < X.length; k++) {
            Object S = X[k];

            // Determine source type
            EPLITYPES sourceType = EPLITYPES.typeof(S);
            if (sourceType == null) {
                RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, S.getClass().getName());
                // An unnamed kind among X ends the call with D, dropping the minimum found so far.
                return D;
            }
            switch (sourceType) {
                case COMPLEX:
                case POINTER:
                case AREA:
                case ARGUMENT:
                case ARRAY:
                case BASED:
                case BUFFER:
                case CONDITION:
                case CONTROLLED:
                case FILE:
                case FILERECORD:
                case FILESTREAM:
                case GROUP:
                case OFFSET:
                case ORDINAL:
                case ORDINALCONSTANT:
                case OTHER:
                    RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, S.getClass().getName());
                    return D;
            }

            // Find minimum value
            switch (destType) {
                // Long result: compareTo(S, R) < 0 means S is smaller, and the winner is stored
                // through toLong.
                case FIXEDBIN63:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Long) R) < 0)
                                R = toLong((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Long) R) < 0)
                                R = toLong((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Long) R) < 0)
                                R = toLong((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Long) R) < 0)
                                R = toLong((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Long) R) < 0)
                                R = toLong((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Long) R) < 0)
                                R = toLong((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Long) R) < 0)
                                R = toLong((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Long) R) < 0)
                                R = toLong((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S ,(Long) R) < 0)
                                R = toLong((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Long) R) < 0)
                                R = toLong((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Long) R) < 0)
                                R = toLong((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Long) R) < 0)
                                R = toLong((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Long) R) < 0)
                                R = toLong((BitN) S);
                            break;
                    }
                    break;
                // Integer result: smaller values are stored through toInteger after being compared
                // in their own kind.
                case FIXEDBIN31:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Integer) R) < 0)
                                R = toInteger((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Integer) R) < 0)
                                R = toInteger((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Integer) R) < 0)
                                R = toInteger((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Integer) R) < 0)
                                R = toInteger((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Integer) R) < 0)
                                R = toInteger((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Integer) R) < 0)
                                R = toInteger((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Integer) R) < 0)
                                R = toInteger((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Integer) R) < 0)
                                R = toInteger((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Integer) R) < 0)
                                R = toInteger((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Integer) R) < 0)
                                R = toInteger((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Integer) R) < 0)
                                R = toInteger((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Integer) R) < 0)
                                R = toInteger((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Integer) R) < 0)
                                R = toInteger((BitN) S);
                            break;
                    }
                    break;
                // Short result: smaller values are stored through toShort.
                case FIXEDBIN15:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Short) R) < 0)
                                R = toShort((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Short) R) < 0)
                                R = toShort((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Short) R) < 0)
                                R = toShort((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Short) R) < 0)
                                R = toShort((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Short) R) < 0)
                                R = toShort((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Short) R) < 0)
                                R = toShort((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Short) R) < 0)
                                R = toShort((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Short) R) < 0)
                                R = toShort((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Short) R) < 0)
                                R = toShort((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Short) R) < 0)
                                R = toShort((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Short) R) < 0)
                                R = toShort((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Short) R) < 0)
                                R = toShort((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Short) R) < 0)
                                R = toShort((BitN) S);
                            break;
                    }
                    break;
                // Byte result: smaller values are stored through toByte.
                case FIXEDBIN07:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Byte) R) < 0)
                                R = toByte((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Byte) R) < 0)
                                R = toByte((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Byte) R) < 0)
                                R = toByte((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Byte) R) < 0)
                                R = toByte((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Byte) R) < 0)
                                R = toByte((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Byte) R) < 0)
                                R = toByte((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Byte) R) < 0)
                                R = toByte((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S ,(Byte) R) < 0)
                                R = toByte((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Byte) R) < 0)
                                R = toByte((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Byte) R) < 0)
                                R = toByte((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Byte) R) < 0)
                                R = toByte((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Byte) R) < 0)
                                R = toByte((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Byte) R) < 0)
                                R = toByte((BitN) S);
                            break;
                    }
                    break;
                // BigInteger result for FIXED BIN(n): smaller values go through toBigInteger.
                case FIXEDBINn:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (BigInteger) R) < 0)
                                R = toBigInteger((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (BigInteger) R) < 0)
                                R = toBigInteger((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (BigInteger) R) < 0)
                                R = toBigInteger((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (BigInteger) R) < 0)
                                R = toBigInteger((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (BigInteger) R) < 0)
                                R = toBigInteger((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (BigInteger) R) < 0)
                                R = toBigInteger((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (BigInteger) R) < 0)
                                R = toBigInteger((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (BigInteger) R) < 0)
                                R = toBigInteger((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (BigInteger) R) < 0)
                                R = toBigInteger((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (BigInteger) R) < 0)
                                R = toBigInteger((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (BigInteger) R) < 0)
                                R = toBigInteger((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (BigInteger) R) < 0)
                                R = toBigInteger((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (BigInteger) R) < 0)
                                R = toBigInteger((BitN) S);
                            break;
                    }
                    break;
                // Float result: smaller values go through toFloat.
                case FLOATBIN32:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Float) R) < 0)
                                R = toFloat((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Float) R) < 0)
                                R = toFloat((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Float) R) < 0)
                                R = toFloat((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Float) R) < 0)
                                R = toFloat((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Float) R) < 0)
                                R = toFloat((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Float) R) < 0)
                                R = toFloat((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Float) R) < 0)
                                R = toFloat((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Float) R) < 0)
                                R = toFloat((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Float) R) < 0)
                                R = toFloat((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Float) R) < 0)
                                R = toFloat((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Float) R) < 0)
                                R = toFloat((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Float) R) < 0)
                                R = toFloat((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Float) R) < 0)
                                R = toFloat((BitN) S);
                            break;
                    }
                    break;
                case FLOATBIN64:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Double) R) < 0)
                                R = toDouble((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Double) R) < 0)
                                R = toDouble((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Double) R) < 0)
                                R = toDouble((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Double) R) < 0)
                                R = toDouble((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Double) R) < 0)
                                R = toDouble((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Double) R) < 0)
                                R = toDouble((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Double) R) < 0)
                                R = toDouble((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Double) R) < 0)
                                R = toDouble((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Double) R) < 0)
                                R = toDouble((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Double) R) < 0)
                                R = toDouble((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Double) R) < 0)
                                R = toDouble((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Double) R) < 0)
                                R = toDouble((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Double) R) < 0)
                                R = toDouble((BitN) S);
                            break;
                    }
                    break;
                // FIXEDDEC and FLOATDEC share the BigDecimal branch; smaller values go through
                // toBigDecimal.
                case FIXEDDEC:
                case FLOATDEC:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (BigDecimal) R) < 0)
                                R = toBigDecimal((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((BitN) S);
                            break;
                    }
                    break;
                // FixedBin result: smaller values go through toFixedBin.
                case FIXEDBINpq:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S, (FixedBin) R) < 0)
                                R = toFixedBin((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S, (FixedBin) R) < 0)
                                R = toFixedBin((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S, (FixedBin) R) < 0)
                                R = toFixedBin((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S, (FixedBin) R) < 0)
                                R = toFixedBin((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S, (FixedBin) R) < 0)
                                R = toFixedBin((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S, (FixedBin) R) < 0)
                                R = toFixedBin((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S, (FixedBin) R) < 0)
                                R = toFixedBin((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S, (FixedBin) R) < 0)
                                R = toFixedBin((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (FixedBin) R) < 0)
                                R = toFixedBin((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S, (FixedBin) R) < 0)
                                R = toFixedBin((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S, (FixedBin) R) < 0)
                                R = toFixedBin((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S, (FixedBin) R) < 0)
                                R = toFixedBin((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S, (FixedBin) R) < 0)
                                R = toFixedBin((BitN) S);
                            break;
                    }
                    break;
                // Picture result: smaller values go through toPicture.
                case PICTURE:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Picture) R) < 0)
                                R = toPicture((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Picture) R) < 0)
                                R = toPicture((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Picture) R) < 0)
                                R = toPicture((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Picture) R) < 0)
                                R = toPicture((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Picture) R) < 0)
                                R = toPicture((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Picture) R) < 0)
                                R = toPicture((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Picture) R) < 0)
                                R = toPicture((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Picture) R) < 0)
                                R = toPicture((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (Picture) R) < 0)
                                R = toPicture((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Picture) R) < 0)
                                R = toPicture((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Picture) R) < 0)
                                R = toPicture((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Picture) R) < 0)
                                R = toPicture((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Picture) R) < 0)
                                R = toPicture((BitN) S);
                            break;
                    }
                    break;
                // String result: the calls are written EPLIConversion.toString because an
                // unqualified toString here would name the toString this class inherits from
                // Object, which hides the static import.
                case CHAR:
                case CHARVAR:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (String) R) < 0)
                                R = EPLIConversion.toString((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (String) R) < 0)
                                R = EPLIConversion.toString((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (String) R) < 0)
                                R = EPLIConversion.toString((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (String) R) < 0)
                                R = EPLIConversion.toString((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (String) R) < 0)
                                R = EPLIConversion.toString((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (String) R) < 0)
                                R = EPLIConversion.toString((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (String) R) < 0)
                                R = EPLIConversion.toString((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (String) R) < 0)
                                R = EPLIConversion.toString((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (String) R) < 0)
                                R = EPLIConversion.toString((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (String) R) < 0)
                                R = EPLIConversion.toString((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (String) R) < 0)
                                R = EPLIConversion.toString((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (String) R) < 0)
                                R = EPLIConversion.toString((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (String) R) < 0)
                                R = EPLIConversion.toString((BitN) S);
                            break;
                    }
                    break;
                // Boolean result for BIT(1): smaller values go through toBoolean.
                case BIT1:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Boolean) R) < 0)
                                R = toBoolean((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Boolean) R) < 0)
                                R = toBoolean((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Boolean) R) < 0)
                                R = toBoolean((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Boolean) R) < 0)
                                R = toBoolean((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Boolean) R) < 0)
                                R = toBoolean((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Boolean) R) < 0)
                                R = toBoolean((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Boolean) R) < 0)
                                R = toBoolean((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Boolean) R) < 0)
                                R = toBoolean((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (Boolean) R) < 0)
                                R = toBoolean((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Boolean) R) < 0)
                                R = toBoolean((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Boolean) R) < 0)
                                R = toBoolean((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Boolean) R) < 0)
                                R = toBoolean((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Boolean) R) < 0)
                                R = toBoolean((BitN) S);
                            break;
                    }
                    break;
                // BitN result: smaller values go through toBitN.
                case BITVAR:
                case BITn:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (BitN) R) < 0)
                                R = toBitN((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (BitN) R) < 0)
                                R = toBitN((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (BitN) R) < 0)
                                R = toBitN((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (BitN) R) < 0)
                                R = toBitN((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (BitN) R) < 0)
                                R = toBitN((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (BitN) R) < 0)
                                R = toBitN((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (BitN) R) < 0)
                                R = toBitN((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (BitN) R) < 0)
                                R = toBitN((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (BitN) R) < 0)
                                R = toBitN((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (BitN) R) < 0)
                                R = toBitN((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (BitN) R) < 0)
                                R = toBitN((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (BitN) R) < 0)
                                R = toBitN((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (BitN) R) < 0)
                                R = toBitN((BitN) S);
                            break;
                    }
                    break;
            }
        }

        // R is in D's Java class when D's kind had a conversion case, and is the first of several
        // equal minimum values.
        return R;
    }



	// Arithmetic helpers ADD, SUBTRACT and MULTIPLY convert two operands to BigDecimal values with
	// precision P and scale Q and return the decimal result.
	public static java.math.BigDecimal ADD(Object X, Object Y, int P, int Q ) {

	
		// Both operands become BigDecimal by kind, the sum is rounded to P significant digits and
		// set to scale Q, and any exception becomes CONVERSION; ADD(1.5E0, 2, 5, 2) adds 1.50 and
		// 2.00 to give 3.50.
		try {
			// mc carries P as the significant-digit limit with EPLI.RoundingTruncation, the same
			// mode used for every setScale(Q) below.
			java.math.MathContext mc = new java.math.MathContext(P, EPLI.RoundingTruncation);
			java.math.BigDecimal x, y;
			
			switch ( EPLITYPES.typeof(X) ) {
				case FIXEDBIN63:
					// Binary values go through double, then new BigDecimal(double, mc) keeps at
					// most P significant digits before setScale(Q) fixes the fraction length; a
					// long beyond 2 to the 53rd loses low digits in the double step.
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
					// A FIXEDDEC operand is used as passed, without P or Q; only the sum gets
					// them, so ADD(1.234, 2, 10, 2) adds 1.234 and 2.00 and sets the scale of
					// 3.234 to 2.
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
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());
						return null;
					}
					new java.math.BigDecimal(0);
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());
					return null;
				case BITVAR:
				case BITn:
					// A bit string contributes only the first long of toLongArray, read as a
					// signed whole number.
					x = new java.math.BigDecimal(((BitN)X).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				// CHAR, CHARVAR and the other non-numeric kinds raise CONVERSION with X's class
				// name and return null.
				default:
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());					
					return null;
			}
			// Y is converted by the same rules as X, one case per kind, with its own BIT(1)
			// rejection.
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
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, Y.getClass().getName());
					return null;
				}
				new java.math.BigDecimal(0, mc).setScale(Q, EPLI.RoundingTruncation);
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, Y.getClass().getName());
				return null;
			case BITVAR:
			case BITn:
				y = new java.math.BigDecimal(((BitN)Y).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
				break;
			default:
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, Y.getClass().getName());					
				return null;
		}
			// add(y, mc) rounds the exact sum to P digits, then setScale(Q) pads or cuts the
			// fraction: ADD(9.99, 0.01, 3, 2) sums to 10.00, which mc makes 10.0, and setScale(2)
			// turns back into 10.00.
			java.math.BigDecimal result = x.add(y, mc).setScale(Q, EPLI.RoundingTruncation);
			
			return  result;
			
		}
		catch ( Exception e ) {
			// Any exception raised above, from a cast, a BigDecimal operation or setScale, is
			// reported as CONVERSION naming X's class even when Y caused it, and the result is
			// null.
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());					
			return null;
		}

	}

	
	/**
	 * Same operand conversions as ADD, returning x - y rounded to P digits with scale Q, or null
	 * after CONVERSION; the declared type is Object although every value built here is a
	 * BigDecimal.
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
						// A FIXEDDEC minuend is taken as passed; only the difference is rounded
						// and scaled.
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
							Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());
							return null;
						}
						new java.math.BigDecimal(0);
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());
						return null;
					case BITVAR:
					case BITn:
						x = new java.math.BigDecimal(((BitN)X).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					default:
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());					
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
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, Y.getClass().getName());
						return null;
					}
					new java.math.BigDecimal(0, mc).setScale(Q, EPLI.RoundingTruncation);
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, Y.getClass().getName());
					return null;
				case BITVAR:
				case BITn:
					y = new java.math.BigDecimal(((BitN)Y).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				default:
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, Y.getClass().getName());					
					return null;
			}
				// subtract with mc then setScale(Q): SUBTRACT(5, 7.25, 5, 2) gives 5.00 - 7.25 =
				// -2.25.
				java.math.BigDecimal result = x.subtract(y, mc).setScale(Q, EPLI.RoundingTruncation);
				
				return  result;
				
			}
			catch ( Exception e ) {
				// Exceptions from either operand or the subtraction all become CONVERSION naming
				// X's class, and null is returned.
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());					
				return null;
			}

		
	}
	  
	/**
	 * Same operand conversions as ADD, returning x times y rounded to P significant digits and set
	 * to scale Q, or null after CONVERSION.
	 */
	public static Object MULTIPLY(Object X, Object Y, int P, int Q) {
		
			try {
				java.math.MathContext mc = new java.math.MathContext(P, EPLI.RoundingTruncation);
				java.math.BigDecimal x, y;
				
				switch ( EPLITYPES.typeof(X) ) {
					case FIXEDBIN63:
						// Each binary operand is already set to scale Q before multiplying, so
						// with Q of 0 a FLOAT 1.5 loses its fraction through
						// EPLI.RoundingTruncation before the product is formed.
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
							Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());
							return null;
						}
						new java.math.BigDecimal(0);
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());
						return null;
					case BITVAR:
					case BITn:
						x = new java.math.BigDecimal(((BitN)X).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
						break;
					default:
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());					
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
						Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, Y.getClass().getName());
						return null;
					}
					new java.math.BigDecimal(0, mc).setScale(Q, EPLI.RoundingTruncation);
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, Y.getClass().getName());
					return null;
				case BITVAR:
				case BITn:
					y = new java.math.BigDecimal(((BitN)Y).toLongArray()[0], mc).setScale(Q, EPLI.RoundingTruncation);
					break;
				default:
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, Y.getClass().getName());					
					return null;
			}
				// The exact product carries the sum of the operand scales, so MULTIPLY(1.5E0,
				// 2.5E0, 5, 2) multiplies 1.50 by 2.50 into 3.7500, which setScale(2) makes 3.75.
				java.math.BigDecimal result = x.multiply(y, mc).setScale(Q, EPLI.RoundingTruncation);
				
				return  result;
				
			}
			catch ( Exception e ) {
				// Any exception becomes CONVERSION naming X's class, and the result is null.
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, X.getClass().getName());					
				return null;
			}
	}	  



    /**DIVIDE implements the EPLI DIVIDE builtin function*/
    public static Object DIVIDE(Object X, Object Y, int P, int Q)
    {
        // Only ArithmeticException is caught here, unlike ADD, so an exception of another class,
        // such as a failed cast, propagates to the caller.
        try
        {
            // mc shapes only the operand conversions; the quotient itself is fixed by scale Q
            // below, not by P.
            MathContext mc = new MathContext(P, EPLI.RoundingTruncation);

            //X AND Y ARE EACH CONVERTED TO BIGDECIMAL BY THEIR OWN TYPE
            double dx,dy;
            // dx and dy hold the double form of binary operands before they become BigDecimal;
            // decimal, picture, complex and bit operands do not use them.
            BigDecimal bdx,bdy;

            switch(EPLITYPES.typeof(X))
            {
            case FIXEDBINn:
                // A binary dividend passes through double and is kept to P significant digits and
                // scale Q before division.
                dx = ((BigInteger) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDBIN63:
                dx = ((Long) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDBIN31:
                dx = ((Integer) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDBIN15:
                dx = ((Short) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDBIN07:
                dx = ((Byte) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FLOATBIN32:
                dx = ((Float) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FLOATBIN64:
                dx = ((Double) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDDEC:
                // A FIXEDDEC dividend keeps its own precision and scale.
                bdx = (BigDecimal)X;
                break;
            case FIXEDBINpq:
                bdx = new BigDecimal(((FixedBin) X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case PICTURE:
                bdx = new BigDecimal(((Picture) X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case COMPLEX:
                Complex cx = (Complex) X;
                bdx = new BigDecimal(cx.doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case BITVAR:
            case BITn:
                long[] xb = ((BitN) X).toLongArray();
                // Bit strings use the first long of toLongArray as their value.
                bdx = new BigDecimal(xb[0],mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            // A BIT(1) operand is rejected with CONVERSION and null before any division.
            case BIT1:
                Boolean bx = (Boolean) X;
                bdx = new BigDecimal(bx ? 1 : 0);
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                        (Condition) null, X.getClass().getName());
                return null;
            // CHAR and other unlisted kinds raise CONVERSION naming X's class and return null.
            default:
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                        (Condition) null, X.getClass().getName());
                return null;
            }

            // The divisor is converted by the same per-kind rules as the dividend.
            switch(EPLITYPES.typeof(Y))
            {
            case FIXEDBINn:
                dy = ((BigInteger) Y).doubleValue();
                bdy = new BigDecimal(dy, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDBIN63:
                dy = ((Long) Y).doubleValue();
                bdy = new BigDecimal(dy, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDBIN31:
                dy = ((Integer) Y).doubleValue();
                bdy = new BigDecimal(dy, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDBIN15:
                dy = ((Short) Y).doubleValue();
                bdy = new BigDecimal(dy, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDBIN07:
                dy = ((Byte) Y).doubleValue();
                bdy = new BigDecimal(dy, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FLOATBIN32:
                dy = ((Float) Y).doubleValue();
                bdy = new BigDecimal(dy, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FLOATBIN64:
                dy = ((Double) Y).doubleValue();
                bdy = new BigDecimal(dy, mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case FIXEDDEC:
                bdy = (BigDecimal)Y;
                break;
            case FIXEDBINpq:
                bdy = new BigDecimal(((FixedBin) Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case PICTURE:
                bdy = new BigDecimal(((Picture) Y).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case COMPLEX:
                Complex cy = (Complex) Y;
                bdy = new BigDecimal(cy.doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case BITVAR:
            case BITn:
                long[] yb = ((BitN) Y).toLongArray();
                bdy = new BigDecimal(yb[0],mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case BIT1:
                Boolean by = (Boolean) Y;
                bdy = new BigDecimal(by ? 1 : 0,mc).setScale(Q, EPLI.RoundingTruncation);
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                        (Condition) null, Y.getClass().getName());
                return null;
            default:
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                        (Condition) null, Y.getClass().getName());
                return null;
            }

            // divide with scale Q and the truncation mode: DIVIDE(9, 4, 5, 2) converts to 9.00 and
            // 4.00 and returns 2.25; a zero divisor throws ArithmeticException, handled below.
            BigDecimal result = bdx.divide(bdy, Q, EPLI.RoundingTruncation);

            return result;
        }
        catch (ArithmeticException ae)
        {
            // The ArithmeticException, such as one from a zero divisor, raises CONVERSION with the
            // ARITHMETIC message and the exception text, and DIVIDE returns null.
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.ARITHMETIC,
                    (Condition) null, ae.getMessage());
            return null;
        }
    }

    /**EXP implements the EPLI EXP builtin function*/
    public static Object EXP(Object X)
    {
        // Each kind takes exp of its double value, passes it through EPLIConversion.CheckSize and
        // casts back to the argument's own kind: for Integer 1, exp gives 2.718..., which the int
        // cast makes 2 when CheckSize returns it unchanged.
        double dx;

        switch(EPLITYPES.typeof(X))
        {
        case FIXEDBINn:
            dx = ((BigInteger) X).doubleValue();
            // For FIXED BIN(n) the double result is cast to long before BigInteger.valueOf, so the
            // fraction is dropped.
            X = BigInteger.valueOf((long)EPLIConversion.CheckSize(Math.exp(dx)));
            return X;

        case FIXEDBIN63:
            dx = ((Long) X).doubleValue();
            X = (long)EPLIConversion.CheckSize(Math.exp(dx));
            return X;
        case FIXEDBIN31:
            dx = ((Integer) X).doubleValue();
            X = (int)EPLIConversion.CheckSize(Math.exp(dx));
            return X;
        case FIXEDBIN15:
            dx = ((Short) X).doubleValue();
            // Short and byte results are cast to int first and then to the narrow type, so exp(2)
            // = 7.389 becomes 7.
            X = (short)(int)EPLIConversion.CheckSize(Math.exp(dx));
            return X;
        case FIXEDBIN07:
            dx = ((Byte) X).doubleValue();
            X = (byte)(int)EPLIConversion.CheckSize(Math.exp(dx));
            return X;
        case FLOATBIN32:
            dx = ((Float) X).doubleValue();
            X = (float)EPLIConversion.CheckSize(Math.exp(dx));
            return X;
        case FLOATBIN64:
            dx = (Double)X;
            // A double argument returns the checked double directly, with no narrowing.
            X = EPLIConversion.CheckSize(Math.exp(dx));
            return X;
        case FIXEDDEC:
            dx = ((BigDecimal) X).doubleValue();
            // new BigDecimal(double) gives the full binary expansion of the double, so the decimal
            // result carries many digits; EXP(X, P, Q) trims it with Precision.
            X = new BigDecimal(EPLIConversion.CheckSize(Math.exp(dx)));
            return X;
        case FIXEDBINpq:
            dx = ((FixedBin) X).doubleValue();
            // FixedBin results keep X's precision and scale through FixedBin.valueOf.
            X = FixedBin.valueOf(EPLIConversion.CheckSize(Math.exp(dx)),((FixedBin)X).precision(),((FixedBin)X).scale());
            return X;
        case COMPLEX:
            dx = ((Complex) X).doubleValue();
            // Complex takes exp of its doubleValue and builds a value whose imaginary part is 0.0.
            X = Complex.valueOf(EPLIConversion.CheckSize(Math.exp(dx)),0.0);
            return X;
        case PICTURE:
            dx = ((Picture) X).doubleValue();
            // The Picture result keeps X's picture string.
            X = Picture.valueOf(((Picture) X).getPicture(),EPLIConversion.CheckSize(Math.exp(dx)));
            return X;
        // A BIT(1) argument builds a BitN and then leaves the switch with break, so it reaches the
        // CONVERSION raise after the switch and EXP returns null.
        case BIT1:
            Boolean bx = (Boolean)X;
            dx = bx?1:0;
            X = BitN.valueOf(new long[]{(long)EPLIConversion.CheckSize(Math.exp(dx))});
            break;
        case BITn:
            long[] xb = ((BitN) X).toLongArray();
            dx = xb[0];
            // A bit string uses its first long as the exponent and stores the truncated result as
            // a one-long BitN.
            X = BitN.valueOf(new long[]{(long)EPLIConversion.CheckSize(Math.exp(dx))});
            return X;

        case BITVAR:
            long[] xvb = ((BitN) X).toLongArray();
            dx = xvb[0];
            X = BitN.valueOf(new long[]{(long)EPLIConversion.CheckSize(Math.exp(dx))});
            return X;
        default:
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                    (Condition) null, X.getClass().getName());
            return null;
        }
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                (Condition) null, X.getClass().getName());

        return null;
    }

    /**EXP implements the EPLI EXP builtin function*/
      public static Object EXP(Object X, int P, int Q)
    {
        // Computes EXP(X) in X's kind, then EPLIConversion.Precision applies P and Q to that
        // value; a null from EXP(X) is handed to Precision as is.
        Object ox = EXP(X);
        ox = EPLIConversion.Precision(ox,  P,  Q);
        return ox;
    }

    /**LOG implements the EPLI LOG builtin function*/
    public static Object LOG(Object X)
    {
        // Same shape as EXP with Math.log: a zero argument gives negative infinity and a negative
        // one NaN before CheckSize sees them, and log 10 = 2.302... becomes 2 for an Integer when
        // CheckSize returns it unchanged.
        double dx;

        switch(EPLITYPES.typeof(X))
        {
        case FIXEDBINn:
            dx = ((BigInteger) X).doubleValue();
            X = BigInteger.valueOf((long)EPLIConversion.CheckSize(Math.log(dx)));
            return X;
        case FIXEDBIN63:
            dx = ((Long) X).doubleValue();
            X = (long)EPLIConversion.CheckSize(Math.log(dx));
            return X;
        case FIXEDBIN31:
            dx = ((Integer) X).doubleValue();
            X = (int)EPLIConversion.CheckSize(Math.log(dx));
            return X;
        case FIXEDBIN15:
            dx = ((Short) X).doubleValue();
            X = (short)(int)EPLIConversion.CheckSize(Math.log(dx));
            return X;
        case FIXEDBIN07:
            dx = ((Byte) X).doubleValue();
            X = (byte)(int)EPLIConversion.CheckSize(Math.log(dx));
            return X;
        case FLOATBIN32:
            dx = ((Float) X).doubleValue();
            X = (float)EPLIConversion.CheckSize(Math.log(dx));
            return X;
        case FLOATBIN64:
            dx = (Double)X;
            // A double argument returns the checked log directly.
            X = EPLIConversion.CheckSize(Math.log(dx));
            return X;
        case FIXEDDEC:
            dx = ((BigDecimal) X).doubleValue();
            // A decimal result keeps X's precision and scale: 10.00 has precision 4 and scale 2,
            // so ln 10 = 2.3025... is cut to four digits and then to 2.30.
            X = new BigDecimal(EPLIConversion.CheckSize(Math.log(dx)),new MathContext(((BigDecimal)X).precision(),
                    EPLI.RoundingTruncation)).setScale(((BigDecimal)X).scale(),EPLI.RoundingTruncation);
            return X;
        case FIXEDBINpq:
            dx = ((FixedBin) X).doubleValue();
            // FixedBin results keep X's precision and scale.
            X = FixedBin.valueOf(EPLIConversion.CheckSize(Math.log(dx)),((FixedBin)X).precision(),((FixedBin)X).scale());
            return X;
        case COMPLEX:
            dx = ((Complex) X).doubleValue();
            // Complex is built from the log of doubleValue with imaginary part 0.0.
            X = Complex.valueOf(EPLIConversion.CheckSize(Math.log(dx)),0.0);
            return X;
        case PICTURE:
            dx = ((Picture) X).doubleValue();
            X = Picture.valueOf(((Picture) X).getPicture(),EPLIConversion.CheckSize(Math.log(dx)));
            return X;
        // BIT(1) builds a value and breaks out, so it ends in the CONVERSION raise after the
        // switch and LOG returns null, as in EXP.
        case BIT1:
            Boolean bx = (Boolean)X;
            dx = bx?1:0;
            X = BitN.valueOf(new long[]{(long)EPLIConversion.CheckSize(Math.log(dx))});
            break;
        case BITn:
            long[] xb = ((BitN) X).toLongArray();
            dx = xb[0];
            X = BitN.valueOf(new long[]{(long)EPLIConversion.CheckSize(Math.log(dx))});
            return X;

        case BITVAR:
            long[] xvb = ((BitN) X).toLongArray();
            dx = xvb[0];
            X = BitN.valueOf(new long[]{(long)EPLIConversion.CheckSize(Math.log(dx))});
            return X;    default:
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                    (Condition) null, X.getClass().getName());
            return null;
        }
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                (Condition) null, X.getClass().getName());

        return null;    }

    /**LOG implements the EPLI LOG builtin function*/
    public static Object LOG(Object X, int P, int Q)
    {
        // Applies P and Q through EPLIConversion.Precision to LOG(X), passing a null on unchanged.
        Object ox = LOG(X);
        ox = EPLIConversion.Precision(ox,  P,  Q);
        return ox;
    }

    /**FIXEDDEC implements the EPLI FIXEDDEC builtin function*/
    public static BigDecimal FIXEDDEC(Object X, int P, int Q)
    {
        // Converts X to a BigDecimal of P significant digits and scale Q, so FIXEDDEC(Integer 7,
        // 5, 2) is 7.00; a FIXEDDEC argument is returned as passed, without P or Q.
        try
        {
            MathContext mc = new MathContext(P, EPLI.RoundingTruncation);
            BigDecimal result;

            double dx;
            BigDecimal bdx;

            switch(EPLITYPES.typeof(X))
            {
            case FIXEDBINn:
                dx = ((BigInteger) X).doubleValue();
                // Binary values pass through double, so FIXED BIN(n) values beyond 2 to the 53rd
                // lose low digits before mc keeps P of them.
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDBIN63:
                dx = ((Long) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDBIN31:
                dx = ((Integer) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDBIN15:
                dx = ((Short) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDBIN07:
                dx = ((Byte) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FLOATBIN32:
                dx = ((Float) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FLOATBIN64:
                dx = ((Double) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDDEC:
                bdx = (BigDecimal)X;
                result = bdx;
                return result;
            case FIXEDBINpq:
                bdx = new BigDecimal(((FixedBin) X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case PICTURE:
                bdx = new BigDecimal(((Picture) X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case COMPLEX:
                Complex cx = (Complex) X;
                // Complex contributes only its doubleValue.
                bdx = new BigDecimal(cx.doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case BITVAR:
            case BITn:
                long[] xb = ((BitN) X).toLongArray();
                // A bit string contributes its first long.
                bdx = new BigDecimal(xb[0],mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            // BIT(1) computes 0 or 1 and breaks out of the switch, reaching the CONVERSION raise
            // below and returning null.
            case BIT1:
                Boolean bx = (Boolean) X;
                bdx = bx ? new BigDecimal(1) : new BigDecimal(0);
                break;
            default:
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                        (Condition) null, X.getClass().getName());
                return null;
            }

            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                    (Condition) null, X.getClass().getName());
            return null;
        }
        catch(Exception e)
        {
            // Any exception, such as a failed cast, raises CONVERSION with the text FIXED DECIMAL
            // and returns null.
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,(Condition) null,"FIXED DECIMAL");
            return null;
        }
    }

    /**FLOATDEC implements the EPLI FLOATDEC builtin function*/
    public static BigDecimal FLOATDEC(Object X, int P, int Q)
    {
        // Same conversion as FIXEDDEC: P significant digits and scale Q, so FLOATDEC(2, 5, 3) is
        // 2.000, and a FIXEDDEC argument is returned as passed.
        try
        {
            MathContext mc = new MathContext(P, EPLI.RoundingTruncation);
            BigDecimal result;

            double dx;
            BigDecimal bdx;

            switch(EPLITYPES.typeof(X))
            {
            case FIXEDBINn:
                dx = ((BigInteger) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDBIN63:
                dx = ((Long) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDBIN31:
                dx = ((Integer) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDBIN15:
                dx = ((Short) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDBIN07:
                dx = ((Byte) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FLOATBIN32:
                dx = ((Float) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FLOATBIN64:
                dx = ((Double) X).doubleValue();
                bdx = new BigDecimal(dx, mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case FIXEDDEC:
                // Among the decimal kinds only FIXEDDEC has a case, so an argument typed FLOATDEC
                // reaches the default and raises CONVERSION.
                bdx = (BigDecimal)X;
                result = bdx;
                return result;
            case FIXEDBINpq:
                bdx = new BigDecimal(((FixedBin) X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case PICTURE:
                bdx = new BigDecimal(((Picture) X).doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case COMPLEX:
                Complex cx = (Complex) X;
                bdx = new BigDecimal(cx.doubleValue(), mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            case BITVAR:
            case BITn:
                long[] xb = ((BitN) X).toLongArray();
                bdx = new BigDecimal(xb[0],mc).setScale(Q, EPLI.RoundingTruncation);
                result = bdx;
                return result;
            // BIT(1) ends in the CONVERSION raise after the switch, as in FIXEDDEC.
            case BIT1:
                Boolean bx = (Boolean) X;
                bdx = bx ? new BigDecimal(1) : new BigDecimal(0);
                break;
            default:
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                        (Condition) null, X.getClass().getName());
                return null;
            }

            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                    (Condition) null, X.getClass().getName());
            return null;
        }
        catch(Exception e)
        {
            // Exceptions raise CONVERSION with the text FIXED DECIMAL and return null.
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,(Condition) null,"FIXED DECIMAL");
            return null;
        }
    }

    /**CHARACTER implements the EPLI CHARACTER builtin function*/
    public static String CHARACTER(Object X, int Y)
    {
        // A Y of 0 gives the empty string before X is read, so even a null X is accepted in that
        // case.
        if(Y == 0) return "";
        // X's toString is taken as its character form, so a number gives its Java text: 12345
        // becomes 12345.
        String ret = X.toString();
        // Only a positive Y shorter than the text cuts it: CHARACTER(12345, 3) is 123. A negative
        // Y, or one at least the text length, returns the whole text with no blanks added.
        if(Y > 0 && Y < ret.length())
        {
            ret = ret.substring(0, Y);
        }
        return ret;
    }

    /**HEX returns the hex digits of X, inserting the first character of Y after every 8 bytes*/
    public static String HEX(Object X, String Y)
    {
        // ByteBuilder.append turns X into the bytes whose digits are printed; their layout is
        // whatever ByteBuilder produces for X's class.
        ByteBuilder bb = new ByteBuilder();
        bb.append(X);

        byte[] array = bb.toBytes();
        int n;
        byte b;

        // Y is reduced to one separator character: a longer Y keeps its first character, and an
        // empty Y becomes null, which means no separator.
        if(Y != null)
        {
            if(Y.length() > 1)
            {
                Y = Y.substring(0,1);
            }
            else
            {
                if(Y.length() == 0) Y = null;
            }
        }

        StringBuilder ret = new StringBuilder();
        // mod8 counts the bytes written and is read only when a separator is present.
        int mod8 = 0;
        for(byte element : array)
        {
            b = element;
            // The shift sign-extends a negative byte, so & 0xF keeps only the high nibble: the
            // byte 0xAB gives 10, written A, and then 11, written B.
            n = (b >> 4) & 0xF;
            if(n < 10) ret.append((char)('0'+n));
            else ret.append((char)('A'+(n-10)));

            n = b&0xF;
            if(n < 10) ret.append((char)('0'+n));
            else ret.append((char)('A'+(n-10)));
            if(Y != null)
            {
                mod8++;
                // The separator follows every eighth byte, including after the last byte when the
                // count is a multiple of eight: 16 bytes with Y of - give 16 digits, -, 16 digits,
                // -.
                if((mod8%8) == 0) ret.append(Y);
            }
        }

        // Two uppercase hex digits per byte, plus any separators.
        return ret.toString();
    }

    /**
     * Builds a FixedBin from X's text, with the binary precision and scale turned into decimal
     * digit counts.
     */
    public static FixedBin FIXEDBIN(Object X, int P, int Q)
    {
        try
        {
            //binary digits to decimal digits
            P = (int)(P*1.0/3.32);
            // Both counts are divided by 3.32 and truncated, so FIXED BIN(31,0) becomes 9 decimal
            // digits, 31/3.32 being 9.33, and FIXED BIN(15,3) becomes 4 and 0.
            Q = (int)(Q*1.0/3.32);
            // The value is read from X.toString, so any X whose text the FixedBin constructor
            // cannot parse ends in the catch.
            return new FixedBin(X.toString(),P, Q);
        }
        catch(Exception e)
        {
            // A failure raises CONVERSION with the text FIXED DECIMAL and returns null.
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,(Condition) null,"FIXED DECIMAL");
            return null;
        }
    }



	/**
	 * Chooses the Java carrier by the decimal digit count: up to 5 a Float, up to 10 a Double,
	 * beyond that the BigDecimal from FLOATDEC.
	 */
	public static Object FLOATBIN(Object X, int P, int Q)
	{
		try 
		{
			// With truncation, binary precisions 1 to 19 give at most 5 digits and a Float, 20 to
			// 36 give 6 to 10 and a Double, and 37 or more go to FLOATDEC; 21 gives 6, from 6.33.
			P = (int)(P * 1.0 / 3.32);		// convert binary digits to decimal digits
			Q = (int)(Q * 1.0 / 3.32);
			if (P <= 5)
			{
				// The value is parsed from X.toString, so X must print as a number that
				// Float.valueOf or Double.valueOf accepts.
				return Float.valueOf(X.toString());
			}
			else if (P <= 10)
			{
				return Double.valueOf(X.toString());
			}
			else // return a FLOATDEC
			{
				// FLOATDEC receives the converted decimal digit counts, not the binary ones.
				return FLOATDEC(X, P, Q);
			}
		} 
		catch (Exception e) 
		{
			// A parse or conversion failure raises CONVERSION with the text FIXED DECIMAL and
			// returns null.
			Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "FIXED DECIMAL");
			return null;
		}
	}

	/**
	 * Rounds X by a MathContext of its integer digits plus N significant digits, using
	 * EPLI.RoundingRound, and returns a value of X's kind; any failure ends in CONVERSION with X
	 * returned unchanged.
	 */
	public static Object ROUND(Object X, int N)
	{
		try
		{
			MathContext mc;
			try
			{
				
			// the precision is the number of integer digits plus N
				int digits;
				double dplus = Math.abs(EPLIConversion.toDouble(X));
				// Magnitudes below 1 count as one integer digit, so ROUND(0.456, 2) gets a
				// precision of 3.
				if (dplus < 1.0)
				{
					digits = 1;
				}
				else
				{
					// For 1234, log10 is 3.09, so digits is 4; for exactly 1000 it is 3 plus 1,
					// also 4.
					digits = (int)(Math.log10(dplus)+1.0);
				}
				// N may be negative: ROUND(1234, -2) gets a precision of 2, rounding at the
				// hundreds place. A total of 0 means unlimited precision in MathContext, so no
				// rounding happens then.
				mc = new MathContext(digits + N, EPLI.RoundingRound);
			}
			catch(IllegalArgumentException e)
			{
				// A negative total precision makes MathContext throw IllegalArgumentException,
				// which raises ERROR with INVALIDARGUMENT and returns X unchanged: ROUND(5, -3)
				// asks for 1 + -3 digits.
				Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.INVALIDARGUMENT);
				return X;
			}
			switch (EPLITYPES.typeof(X))
			{
			// Whole binary kinds round through BigDecimal and are read back in their own type, so
			// an Integer 1234 with N of -2 comes back rounded at the hundreds place.
			case FIXEDBIN07:	return new BigDecimal( ((Byte)X).intValue(), mc).byteValue();
			case FIXEDBIN15:	return new BigDecimal( ((Short)X).shortValue(), mc).shortValue();
			case FIXEDBIN31:	return new BigDecimal( ((Integer)X).intValue(), mc).intValue();
			case FIXEDBIN63:	return new BigDecimal( ((Long)X).longValue(), mc).longValue();
			// FIXED BIN(n) is rounded as a BigDecimal, cut to a BigInteger and wrapped by
			// FixedBin.valueOf, so the result kind changes to FixedBin.
			case FIXEDBINn:		return FixedBin.valueOf( new BigDecimal((BigInteger)X, mc).toBigInteger() );
			case FIXEDBINpq:	FixedBin xx = (FixedBin)X;
									// For FixedBin a negative N takes X's own scale, and the
									// result is a new FixedBin with X's digits and N as its scale;
									// mc is not used on this path.
									if (N<0) N = xx.scale();
									if ((xx instanceof FixedBin))
									{
										return new FixedBin(xx, xx.digits(), N);
									}
									else
									{	
										return FixedBin.valueOf( new BigDecimal(xx.toString(),mc).toString(), xx.digits(), N );
									}
			// Float and double round through their double value under mc and are converted back to
			// their own type.
			case FLOATBIN32:    return new BigDecimal( ((Float)X).doubleValue(), mc).floatValue();
			case FLOATBIN64:	return new BigDecimal( ((Double)X).doubleValue(), mc).doubleValue();
			// FLOATDEC adds zero under mc, which rounds to the significant-digit limit and leaves
			// the scale to BigDecimal.
			case FLOATDEC:		return ((BigDecimal)X).add(BigDecimal.ZERO,mc);
			// FIXEDDEC ignores mc and sets the scale to N, so ROUND(2.345, 2) keeps two fraction
			// digits, and a negative N rounds to the left of the point.
			case FIXEDDEC:		return ((BigDecimal)X).setScale(N,EPLI.RoundingRound);
			// COMPLEX keeps only the real part, with imaginary part 0.0, and no rounding is
			// applied.
			case COMPLEX:		Complex c = new Complex( ((Complex)X).realValue(), 0.0);
								return c;
			// A decimal picture is rounded from its text and keeps its picture string; a
			// non-decimal picture falls into default and ends in the CONVERSION raise.
			case PICTURE:		if (((Picture)X).isDecimal())
										return new Picture(((Picture)X).getPicture(), new BigDecimal(((Picture)X).toString(), mc));
			default:            {}
			}
		}
		catch (Exception e)
		{			
		}
		// Kinds with no case and any exception caught above end here: CONVERSION naming X's class,
		// then X as passed.
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, X.getClass().getName());
		return X;
	}
	
	/**
	 * Sets the scale of a decimal to N with EPLI.RoundingRound; a negative N rounds to tens,
	 * hundreds and so on.
	 */
	public static BigDecimal ROUNDDEC(BigDecimal X, int N)
	{
		try
		{
			return X.setScale(N, EPLI.RoundingRound);
		}
		catch (Exception e)
		{			
		}
		// Reached only when setScale throws; raises CONVERSION and returns null.
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, X.getClass().getName());
		return null;
	}
	
	
		/**
		 * Returns 1, 0 or -1 for the sign of X, or null after CONVERSION for other kinds and for
		 * exceptions.
		 */
		public static Integer SIGN(Object X)
	{
		try
		{
			switch (EPLITYPES.typeof(X))
			{
			// BigDecimal.compareTo ignores scale and returns only -1, 0 or 1, so 0.00 gives 0.
			case FIXEDDEC:		BigDecimal bd = (BigDecimal)X;
									return Integer.valueOf(bd.compareTo(BigDecimal.ZERO));
			// FixedBin's sign is its comparison result against FixedBin.ZERO.
			case FIXEDBINpq:	FixedBin fb = (FixedBin)X;
									return Integer.valueOf(fb.compareTo(FixedBin.ZERO));
			// COMPLEX uses only the real part, so a value with a zero real part gives 0 whatever
			// its imaginary part.
			case COMPLEX:		double re = ((Complex)X).real();
									if (re > 0.0)
									{
										return 1;
									}
									if (re < 0.0)
									{
										return -1;
									}
									return 0;
			// The primitive kinds compare against zero explicitly so that the answer is exactly 1,
			// 0 or -1.
			case FIXEDBIN07:	byte by = (Byte)X;
									if (by > 0)
									{
										return 1;
									}
									if (by < 0)
									{
										return -1;
									}
									return 0;
			case FIXEDBIN15:	short sh = (Short)X;
									if (sh > 0)
									{
										return 1;
									}
									if (sh < 0)
									{
										return -1;
									}
									return 0;
			case FIXEDBIN31:	int in = (Integer)X;
									if (in > 0)
									{
										return 1;
									}
									if (in < 0)
									{
										return -1;
									}
									return 0;
			case FIXEDBIN63:	long ln = (Long)X;
									if (ln > 0)
									{
										return 1;
									}
									if (ln < 0)
									{
										return -1;
									}
									return 0;
			// BigInteger.compareTo returns -1, 0 or 1, boxed to Integer.
			case FIXEDBINn:		BigInteger bi = (BigInteger)X;
									return bi.compareTo(BigInteger.ZERO);
			// NaN is neither above nor below zero, so it gives 0, as does -0.0F.
			case FLOATBIN32:	float fl = (Float)X;
									if (fl > 0.0F)
									{
										return 1;
									}
									if (fl < 0.0F)
									{
										return -1;
									}
									return 0;
			case FLOATBIN64:	double dbl = (Double)X;
									if (dbl > 0.0)
									{
										return 1;
									}
									if (dbl < 0.0)
									{
										return -1;
									}
									return 0;
			// Only a decimal picture has a sign here; a non-decimal one falls into default and to
			// the CONVERSION raise.
			case PICTURE:		Picture pc = (Picture)X;
									if (pc.isDecimal())
									{	
										return pc.compareTo(Picture.ZERO);
									}
			default:			{}
			}			
		}
		catch (Exception e)
		{			
		}	
		// CHAR, BIT, pointer and other kinds, and any exception, end here with null.
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
		return null;
	}

	/**
	 * Drops the fraction of X and returns an Integer, so values outside the int range are
	 * narrowed; failures raise CONVERSION and return null.
	 */
	public static Integer TRUNC(Object X)
	{
		try
		{
			switch (EPLITYPES.typeof(X))
			{
			// Whole binary kinds up to 31 bits are simply widened to int.
			case FIXEDBIN07:	return (int)((Byte)X).byteValue();
			case FIXEDBIN15:	return ((Short)X).intValue();
			case FIXEDBIN31:	return ((Integer)X).intValue();
			// Long.intValue keeps the low 32 bits, so 5000000000 comes back as 705032704.
			case FIXEDBIN63:	return ((Long)X).intValue();           
			case FIXEDBINn:		return ((BigInteger)X).intValue();
			// BigDecimal.intValue drops the fraction toward zero, then keeps the low 32 bits, so
			// TRUNC(-2.7) is -2.
			case FIXEDDEC:		return ((BigDecimal)X).intValue();   
			case FIXEDBINpq:    return ((FixedBin)X).intValue();              
			// Float and double intValue truncate toward zero and clamp at the int limits; NaN
			// gives 0.
			case FLOATBIN32:	return ((Float)X).intValue();
			case FLOATBIN64:	return ((Double)X).intValue();     
			// COMPLEX uses its real value, cast to int.
			case COMPLEX:		return (int)((Complex)X).realValue();
			case PICTURE:		return ((Picture)X).intValue();
			default:            {}
			}			
		}
		catch (Exception e)
		{			
		}
		// Other kinds and exceptions raise CONVERSION and return null.
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
		return null;
	}

	   /**
	    * Current ONCHAR value, a single character, a blank until ONCHAR(String) stores another.
	    */
	   private static String OnChar = " "; 
	    /**
	     * Returns the value last stored by ONCHAR(String).
	     */
	    public static String ONCHAR()
	    {
	        return OnChar;
	    }

	    /**
	     * Current ONSOURCE text, a blank until ONSOURCE(String) stores another.
	     */
	    private static String OnSource = " ";
	    public static String ONSOURCE()
	    {
	        return OnSource;
	    }
	    
	    /**
	     * Replaces the shared generator with one seeded by X, so equal seeds give the same first
	     * value, and later RANDOM() calls continue that seeded sequence.
	     */
	    public static Double RANDOM(int X)
	    {
	    	Rnd = new Random(X);
	        return Rnd.nextDouble();
	    }
	    /**
	     * Shared generator, created by the first unseeded RANDOM() or replaced by RANDOM(int).
	     */
	    private static Random Rnd = null;  
	    public static Double RANDOM()
	    {
	    	// The first call without a seed creates an unseeded generator; nextDouble gives values
	    	// from 0 inclusive to 1 exclusive.
	    	if (Rnd == null)
	    	{	
	    		Rnd = new Random();
	    	}
	        return Rnd.nextDouble();
	    }

	    /**
	     * Returns X followed by Y more copies of itself, Y+1 copies in all: REPEAT(AB, 2) is
	     * ABABAB and REPEAT(AB, 0) is AB.
	     */
	    public static String REPEAT(String X, int Y)
	    {
	    	if (Y < 0)
	    	{
	    		// With STRINGRANGE disabled a negative Y returns null; when enabled the condition
	    		// is raised and, if it returns, the loop runs zero times and the empty string
	    		// results.
	    		if (!Condition.IsEnabled(CONDITION.STRINGRANGE)) return null;
	    		Condition.RaiseCondition(CONDITION.STRINGRANGE, MessagesAndCodes.BUILTINREPEAT);
	    	}
	    	StringBuilder ret = new StringBuilder();
	    	// i runs from 0 to Y inclusive, which is what yields Y+1 copies.
	    	for (int i = 0;  i <= Y; i++)
	    	{
	    		ret.append(X);
	    	}
	    	return ret.toString();
	    }

	    /**
	     * Returns the 1-based position of the first character of X, from position N on, that does
	     * not occur in Y, or 0 when all do: VERIFY(123A5, 0123456789) is 4.
	     */
	    public static Integer VERIFY(String X, String Y, Integer N)
	    {
	    	// A null N means the search starts at position 1.
	    	if (N==null) N = 1;	    	
	    	// A start of 0 or below, or beyond X's length, returns null when STRINGRANGE is
	    	// disabled; an empty X fails this check for every N.
	    	if (N <= 0 || N > X.length())
	    	{
	    		if (!Condition.IsEnabled(CONDITION.STRINGRANGE)) return null;
	    		Condition.RaiseCondition(CONDITION.STRINGRANGE, MessagesAndCodes.BUILTINVERIFY);
	    	}
	    	for (int i = N-1; i < X.length(); i++)
	    	{
	    		// if this char of X is not in Y then return the index
	    		if ( Y.indexOf(X.charAt(i)) < 0)
	    		{
	    			return i+1;
	    		}
	    	}
	    	// Every checked character was found in Y.
	    	return 0;
	    }

	    /**
	     * Makes lhs refer to what rhs refers to, through Entry.assign.
	     */
	    public static void ENTRYADDR(Entry lhs, Entry rhs)
	    { 
	    	lhs.assign(rhs);
	    }
	    
	    /**
	     * Returns a new Complex with c1's real part and c2, converted to double, as the imaginary
	     * part; c1 itself is not changed.
	     */
	    public static Complex IMAG(Complex c1, Object c2)
	    { 
	    	double d;
	    	// Numeric kinds read their double value directly, and BIT(1) maps to 1.0 or 0.0.
	    	switch (EPLITYPES.typeof(c2))
			{
			case FIXEDBIN07:	d = ((Byte)c2).doubleValue(); break;   
			case FIXEDBIN15:	d = ((Short)c2).doubleValue(); break;
			case FIXEDBIN31:	d = ((Integer)c2).doubleValue(); break;
			case FIXEDBIN63:	d = ((Long)c2).doubleValue(); break;
			case FIXEDBINn:		d = ((BigInteger)c2).doubleValue(); break;
			case FIXEDDEC:		d = ((BigDecimal)c2).doubleValue(); break;
			case FIXEDBINpq:	d = ((FixedBin)c2).doubleValue(); break;
			case FLOATBIN32:	d = ((Float)c2).doubleValue(); break;
			case FLOATBIN64:	d = (Double)c2; break;
			case BIT1:			d = ((Boolean)c2).booleanValue() ? 1.0 : 0.0; break;
			case BITn:
			case BITVAR:		{ double bits = (double)((BitN)c2).toLongArray()[0]; }
								// falls through to parse the string form
			default:            try 
									{
										// CHAR values and every kind without its own case, bit
										// strings included, are parsed from their toString text,
										// so only text that Double.parseDouble accepts gives a
										// value.
										d = Double.parseDouble(c2.toString());
									}
									catch(NumberFormatException e) 
									{	
										// Unparsable text raises CONVERSION with NUMBERFORMAT, the
										// target name COMPLEX, the text and the parser's message,
										// and returns null.
										Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.NUMBERFORMAT, "COMPLEX", c2.toString(), e.getMessage());
										return null;
									}
			}
	    	// Only the imaginary part comes from c2; the real part is read from c1.
	    	return new Complex(c1.real().doubleValue(), d);
	    }
	    
	    /**
	     * Stores one character for ONCHAR(): null or empty gives a blank, and a longer string
	     * keeps its first character.
	     */
	    public static void ONCHAR(String x)
	    {
	    	if (x==null || x.isEmpty())
	    	{
	    		OnChar=" ";
	    	}
	    	else
	    	{
	    		if (x.length() > 1)
	    		{
	    			OnChar = x.substring(0, 1);
	    		}
	    		else
	    		{
	    			OnChar = x;
	    		}
	    	}
	    }
	    
	    /**
	     * Stores the text for ONSOURCE(); null is stored as the empty string, while the value
	     * before any call is a blank.
	     */
	    public static void ONSOURCE(String x)
	    {
	    	if (x==null)
	    	{
	    		OnSource="";
	    	}
	    	else
	    	{
	    		OnSource = x;
	    	}		    	
	    }
	    
	    /**
	     * Mirror of IMAG: c2, converted to double, becomes the real part and c1's imaginary part
	     * is kept, in a new Complex.
	     */
	    public static Complex REAL(Complex c1, Object c2)
	    { 
	    	double d;
	    	switch (EPLITYPES.typeof(c2))
			{
			case FIXEDBIN07:	d = ((Byte)c2).doubleValue(); break;   
			case FIXEDBIN15:	d = ((Short)c2).doubleValue(); break;
			case FIXEDBIN31:	d = ((Integer)c2).doubleValue(); break;
			case FIXEDBIN63:	d = ((Long)c2).doubleValue(); break;
			case FIXEDBINn:		d = ((BigInteger)c2).doubleValue(); break;
			case FIXEDDEC:		d = ((BigDecimal)c2).doubleValue(); break;
			case FIXEDBINpq:	d = ((FixedBin)c2).doubleValue(); break;
			case FLOATBIN32:	d = ((Float)c2).doubleValue(); break;
			case FLOATBIN64:	d = (Double)c2; break;
			case BIT1:			d = ((Boolean)c2).booleanValue() ? 1.0 : 0.0; break;
			case BITn:
			case BITVAR:		{ double bits = (double)((BitN)c2).toLongArray()[0]; }
								// falls through to parse the string form
			default:            try 
									{
										d = Double.parseDouble(c2.toString());
									}
									catch(NumberFormatException e) 
									{	
										Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.NUMBERFORMAT, "COMPLEX", c2.toString(), e.getMessage());
										return null;
									}
			}
	    	// The real part comes from c2 and the imaginary part from c1.
	    	return new Complex(d, c1.imag().doubleValue());
	    }
	    /**
	     * Current date as six digits, two each for year, month and day, in the default time zone.
	     */
	    public static String DATE()
		{
			  SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
			  sdf.setTimeZone(TimeZone.getDefault());
			  return sdf.format(new Date());
		}
	
		/**
		 * Current time as nine digits: hours, minutes, seconds and milliseconds, from the default
		 * calendar.
		 */
		public static String TIME()
		{
			  return new SimpleDateFormat("HHmmssSSS").format(Calendar.getInstance().getTime());
		}
		
	    /**
	     * Translates a PL/I date pattern into a SimpleDateFormat pattern by plain text
	     * replacement, in an order that matters.
	     */
	    private static String datespec(String input)
	    {
	    	// The default pattern is 17 digits, year through milliseconds.
	    	if (input == null) return "yyyyMMddHHmmssSSS";
	    	// YYYYMMDD becomes yyyyMMdd and HH:MI:SS.999 becomes HH:mm:ss.SSS; DDD is replaced
	    	// before DD, which would split it into dd and D, and 999999 before 999, which would
	    	// turn six nines into SSSSSS.
	    	return input.replace("ZY", "yy").replace("ZD", "dd").replace("ZM", "MM")
	    				.replace("MI","mm").replace("Mmm", "M").replace("MMM","M")
	    				.replace("DDD", "D")
	    				.replace("DD", "dd").replace("SS", "ss")
	    				.replace("999999", "SSS000").replace("999", "SSS")
	    				.replace('Y', 'y');
	    }
	    
	    /**
	     * Formats the current time with the translated pattern; a null Y gives the 17-digit
	     * default.
	     */
	    public static String DATETIME(String Y)
	    {
	    	// uc upper-cases the output; only a Y containing Mmm keeps the formatter's own letter
	    	// case.
	    	boolean uc = true;
	    	String format;
	    	if (Y == null)
	    	{
	    		format = datespec(null);
	    	}
	    	else
	    	{	// An uppercase MMM means it is for a date string that is uppercased.
	    		uc = ! Y.contains("Mmm");;
	    		format = datespec(Y);
	    	}
	    	try
	    	{
	    		SimpleDateFormat sdf = new SimpleDateFormat(format);
	    		sdf.setTimeZone(TimeZone.getDefault());
	    		// The case change matters only for patterns that print text, since digits are
	    		// unaffected by toUpperCase.
	    		return uc ? sdf.format(new Date()).toUpperCase() : sdf.format(new Date());
	    	}
	    	catch (IllegalArgumentException f)
	    	{	// bad date spec
	    		// A pattern SimpleDateFormat rejects raises CONVERSION with CANTCONVERTDATESPEC
	    		// and the translated pattern, and returns null.
	    		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTDATESPEC, format);
	    		return null;
	    	}
	    }
	    
		/**
		 * Counts days with integer arithmetic from the year, month and day, then subtracts a fixed
		 * offset; the parts are read by formatting date in the default time zone.
		 */
		private static int dateToLilianDay(Date date) 
		{
			int subDays = 578100;
			int year, month, day; 
			int numDays = 0;
			
			// Get year, month, and day
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			String str = df.format(date);
			// Each part is formatted on its own and parsed back as an int.
			year = Integer.parseInt(str);
			df = new SimpleDateFormat("MM");
			str = df.format(date);
			month = Integer.parseInt(str);
			df = new SimpleDateFormat("dd");
			str = df.format(date);
			day = Integer.parseInt(str);
						
			// Calculate day number.
			numDays = year*365;
			
			// Days before the month in a common year: 0 for January and 31 for February.
			if (month <= 2) {
				numDays += (month-1)*31;
			} else {
				// From March on, 31 days a month minus a correction: March gives 62 - 35/10 = 59
				// and December 341 - 71/10 = 334, the days before those months in a common year.
				numDays += (month-1)*31 - (4*(month-1)+27)/10;
			}
			
			numDays += day;
			// Adds one day for each leap year up to and including this year: multiples of 4, less
			// multiples of 100, plus multiples of 400.
			numDays += (year/4) - (year/100) + (year/400);

			// In January and February this year's leap day has not come yet, so it is taken back:
			// the three tests net to -1 for a year divisible by 4 but not 100, 0 for one divisible
			// by 100 but not 400, and -1 for one divisible by 400.
			if (month < 3) {
				if ((year % 4) == 0)
					numDays--;
				if ((year % 100) == 0)
					numDays++;
				if ((year % 400) == 0)
					numDays--;
			}
			numDays = numDays - subDays;
			return numDays;
		}
		
		/**
		 * Inverse of the day count: day 1 maps to the calendar's Gregorian change date and day n
		 * to n-1 days later.
		 */
		private static Date lilianDayToDate(int day) 
		{
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getDefault());
			// Day numbers count from the calendar's Gregorian change date, which is day 1.
			gc.setTime(gc.getGregorianChange());
			// The change instant is shifted by the default zone's offset at that instant before
			// any days are added.
			gc.add(Calendar.MILLISECOND, -gc.getTimeZone().getOffset(gc.getTimeInMillis()));
			// Adding day - 1 calendar days keeps day 1 on the start date itself.
			gc.add(Calendar.DAY_OF_MONTH, day - 1);
			return gc.getTime();
		}
		
		/**
		 * Parses D with the translated pattern P and returns its day number; a null D is the
		 * current DATETIME in the default pattern, which matches a null P.
		 */
		public static Integer DAYS(String D, String P, Integer W)
	    {
	    	try
	    	{
	    		if (D == null)
	    		{
	    			D = DATETIME(null);
	    		}
	    		// the six 9s print as milliseconds and 000, but are read as one number
	    		P = datespec(P).replace("SSS000", "SSSSSS");
	    		if (W==null)
	    		{
	    			W = 1950;
	    		}
	    		// A SimpleDateFormat is lenient by default, so out-of-range fields such as a month
	    		// of 13 roll over into the next year instead of failing.
	    		SimpleDateFormat sdf = new SimpleDateFormat(P);
	    		sdf.setTimeZone(TimeZone.getDefault());
	    		// parse reads from the start of D and may leave trailing text unread; text that
	    		// does not match throws ParseException.
	    		Date date = sdf.parse(D);
	    		return dateToLilianDay(date);
	    	}
	    	catch (ParseException e)
	    	{	// bad date spec
	    		// A date that does not match raises CONVERSION with the pattern and returns null.
	    		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTDATESPEC, P);
	    		return null;
	    	}
	    	catch (IllegalArgumentException f)
	    	{	// bad date spec
	    		// A pattern SimpleDateFormat rejects raises the same condition and returns null.
	    		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTDATESPEC, P);
	    		return null;
	    	}
	    }
		
	    /**
	     * Formats day number D with the translated pattern P in the default time zone.
	     */
	    public static String DAYSTODATE(Integer D, String P, Integer W)
	    {
	    	Date dt = lilianDayToDate(D);
	    	P = datespec(P);
    		if (W==null)
    		{
    			W = 1950;
    		}
	    	try
	    	{
	    		SimpleDateFormat sdf = new SimpleDateFormat(P);
	    		sdf.setTimeZone(TimeZone.getDefault());
	    		return sdf.format(dt);
	    	}
	    	catch (IllegalArgumentException f)
	    	{	// bad date spec
	    		// A rejected pattern raises CONVERSION with the pattern and returns null.
	    		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTDATESPEC, P);
	    		return null;
	    	}
	    }
	    
	    /**
	     * Seconds are days times 86400: DAYSTOSECS(2) is 172800.0.
	     */
	    public static Double DAYSTOSECS(Integer D)
	    { 
	    	Double ret  = D.doubleValue();
	    	ret = ret*86400.0;
	    	return ret;
	    }
	    /**
	     * The day number of D under P times 86400; no time of day is added, so every time within
	     * one day gives the same seconds.
	     */
	    public static Double SECS(String D, String P, Integer W)
	    {
	    	Integer days = DAYS(D,P,W);
	    	return days.doubleValue() * 86400.0;
	    }
	    	
	    /**
	     * Turns seconds into whole days and formats that day with P.
	     */
	    public static String SECSTODATE(Double D, String P, Integer W)
	    {
	    	// The cast truncates toward zero: 100000 seconds is 1.157 days and becomes day 1.
	    	int days = (int)( D / 86400.0);
	    	Integer I = days;
	    	return  DAYSTODATE(I, P, W);
	    }
	    
	    /**
	     * Same truncation as SECSTODATE: 172799 seconds give 1.99 days and so day 1.
	     */
	    public static Integer SECSTODAYS(Double D)
	    {
	    	Double ret = D/86400.0;
	    	return ret.intValue();	    	
	    }
	    /**
	     * The 256 characters with codes 0 to 255 in code order; TRANSLATE uses this string as its
	     * default source table.
	     */
	    public static String COLLATE()
	    {
	    	StringBuilder ret = new StringBuilder();
	    	for (int i = 0;  i < 256; i++)
	    	{
	    		ret.append((char)i);
	    	}
	    	return ret.toString();
	    }
	    
	    private static int Counter = 1;				// next value returned by COUNTER as a 5 digit id

	    /**
	     * Returns the shared counter as at least five digits and then increments it: the first
	     * call gives 00001, and past 99999 the text grows to six digits.
	     */
	    public static String COUNTER()
	    {
	      return String.format("%05d",Counter++);
	    }

	    
	    



	

	/**
	 * Stores the bytes of source into the variable destptr refers to, read by that variable's
	 * kind, and returns a byte count: 8, 4, 2 or 1 for fixed-size kinds, the byte length for
	 * variable ones, 1 for text, and 0 when nothing was set.
	 */
	static public int STRING(Pointer<?> destptr, String source) {
		Object dest = destptr.ref();
		// A pointer with no referent returns 0 without converting source.
		if(dest == null) {
			// the destination pointer isn't pointing to anything;
			// just return 0 to indicate we didn't set a value
			return 0;
		}
		try {
			// The bytes come from source in EPLI.DefaultCharset, so any numeric result depends on
			// that charset's encoding.
			byte[] bytes = source.getBytes(EPLI.DefaultCharset());
			switch(EPLITYPES.typeof(dest)) {
			case FIXEDBIN63:
				{
					@SuppressWarnings("unchecked")
					Pointer<Long> destlngptr = (Pointer<Long>)destptr;
					// The first byte is the most significant and missing bytes are zeros, so the
					// bytes 01 02 give 0x0102 followed by six zero bytes, and bytes past the
					// eighth are ignored. Only bytes[0] is left unmasked, since its sign bits
					// shift out above bit 63.
					long lng = (bytes.length > 0 ? (long)bytes[0] << 56 : 0) |
					           (bytes.length > 1 ? (bytes[1] & 0xFFL) << 48 : 0) |
					           (bytes.length > 2 ? (bytes[2] & 0xFFL) << 40 : 0) |
					           (bytes.length > 3 ? (bytes[3] & 0xFFL) << 32 : 0) |
					           (bytes.length > 4 ? (bytes[4] & 0xFFL) << 24 : 0) |
					           (bytes.length > 5 ? (bytes[5] & 0xFFL) << 16 : 0) |
					           (bytes.length > 6 ? (bytes[6] & 0xFFL) << 8  : 0) |
					           (bytes.length > 7 ? (bytes[7] & 0xFFL)       : 0);	
					destlngptr.assign(Long.valueOf(lng));
					return 8;
				}
			case FIXEDBIN31:
				{
					@SuppressWarnings("unchecked")
					Pointer<Integer> destintptr = (Pointer<Integer>)destptr;
					// Four bytes form the int the same way, so the bytes 01 02 alone give
					// 0x01020000.
					destintptr.assign(Integer.valueOf(
							       (bytes.length > 0 ? (int)bytes[0] << 24 : 0) |
					               (bytes.length > 1 ? (bytes[1] & 0xFF) << 16 : 0) |
					               (bytes.length > 2 ? (bytes[2] & 0xFF) << 8  : 0) |
					               (bytes.length > 3 ? (bytes[3] & 0xFF)       : 0) ));
					return 4;
				}
				
			case FIXEDBIN15:
				{
					@SuppressWarnings("unchecked")
					Pointer<Short> destshtptr = (Pointer<Short>)destptr;
					// Two bytes form the short; the int arithmetic is cast back to short.
					destshtptr.assign(Short.valueOf(
								   (short)(
							       (bytes.length > 0 ? (short)bytes[0] << 8 : 0) |
					               (bytes.length > 1 ? bytes[1] & 0xFF      : 0) )));
					return 2;
				}
			case FIXEDBIN07:
				{
					@SuppressWarnings("unchecked")
					Pointer<Byte> destbytptr = (Pointer<Byte>)destptr;
					// Only the first byte is used, or 0 for an empty source.
					destbytptr.assign(Byte.valueOf((bytes.length > 0 ? bytes[0] : 0)));
					return 1;
				}
			case FIXEDBINn:
				{
					@SuppressWarnings("unchecked")
					Pointer<java.math.BigInteger> destbntptr = (Pointer<java.math.BigInteger>)destptr;
					// BigInteger(bytes) reads all bytes as a big-endian two's complement number,
					// so a first byte of 0x80 or above gives a negative value; an empty source
					// throws and ends in CONVERSION.
					destbntptr.assign(new java.math.BigInteger(bytes));
					return bytes.length;
				}
			case FLOATBIN32:
				{
					@SuppressWarnings("unchecked")
					Pointer<Float> destfltptr = (Pointer<Float>)destptr;
					// The first four bytes are taken as raw IEEE float bits, not as digits.
					int intBits = (bytes.length > 0 ? (int)bytes[0] << 24 : 0) |
			                  (bytes.length > 1 ? (bytes[1] & 0xFF) << 16 : 0) |
			                  (bytes.length > 2 ? (bytes[2] & 0xFF) << 8  : 0) |
			                  (bytes.length > 3 ? (bytes[3] & 0xFF)       : 0);
					destfltptr.assign(Float.valueOf(Float.intBitsToFloat(intBits)));
					return 4;
				}
			case FLOATBIN64:
				{
					@SuppressWarnings("unchecked")
					Pointer<Double> destdblptr = (Pointer<Double>)destptr;
					// Eight bytes become raw double bits through longBitsToDouble.
					long lng = (bytes.length > 0 ? (long)bytes[0] << 56 : 0) |
					           (bytes.length > 1 ? (bytes[1] & 0xFFL) << 48 : 0) |
					           (bytes.length > 2 ? (bytes[2] & 0xFFL) << 40 : 0) |
					           (bytes.length > 3 ? (bytes[3] & 0xFFL) << 32 : 0) |
					           (bytes.length > 4 ? (bytes[4] & 0xFFL) << 24 : 0) |
					           (bytes.length > 5 ? (bytes[5] & 0xFFL) << 16 : 0) |
					           (bytes.length > 6 ? (bytes[6] & 0xFFL) << 8  : 0) |
					           (bytes.length > 7 ? (bytes[7] & 0xFFL)       : 0);	
				    destdblptr.assign(Double.valueOf(Double.longBitsToDouble(lng)));
					return 8;
				}
			case FIXEDDEC:
				// A decimal target takes at most 8 bytes as a whole long value; a longer source
				// returns 0 and the target keeps its value.
				if(bytes.length <= 8) {
					@SuppressWarnings("unchecked")
					Pointer<java.math.BigDecimal> destbdcptr = (Pointer<java.math.BigDecimal>)destptr;
					long lng = (bytes.length > 0 ? (long)bytes[0] << 56 : 0) |
							(bytes.length > 1 ? (bytes[1] & 0xFFL) << 48 : 0) |
							(bytes.length > 2 ? (bytes[2] & 0xFFL) << 40 : 0) |
							(bytes.length > 3 ? (bytes[3] & 0xFFL) << 32 : 0) |
							(bytes.length > 4 ? (bytes[4] & 0xFFL) << 24 : 0) |
							(bytes.length > 5 ? (bytes[5] & 0xFFL) << 16 : 0) |
							(bytes.length > 6 ? (bytes[6] & 0xFFL) << 8  : 0) |
							(bytes.length > 7 ? (bytes[7] & 0xFFL)       : 0);	
					destbdcptr.assign(java.math.BigDecimal.valueOf(lng));
					return 8;
				}
				return 0;
			case FIXEDBINpq:
				{
					@SuppressWarnings("unchecked")
					Pointer<FixedBin> destfbptr = (Pointer<FixedBin>)destptr;
					// FixedBin.valueOf decides how the bytes map to the FixedBin, and the count is
					// the full byte length.
					destfbptr.assign(FixedBin.valueOf(bytes));
					return bytes.length;
				}
			case CHAR:
			case CHARVAR:
				{
					@SuppressWarnings("unchecked")
					Pointer<String> deststrptr = (Pointer<String>)destptr;
					// Text targets receive source itself, and the count returned is 1 rather than
					// its length.
					deststrptr.assign(source);
					return 1;
				}
			// A Group is filled from the text through Group.init on the referenced object, and the
			// count is the byte length.
			case GROUP:
				{
					((Group)dest).init(source);
					return bytes.length;
				}
			case BIT1:
				{
					@SuppressWarnings("unchecked")
					Pointer<Boolean> destbolptr = (Pointer<Boolean>)destptr;
					// A BIT(1) target is true when the first byte is nonzero, and false for an
					// empty source.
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
				// Other kinds raise CONVERSION only when that condition is enabled, and 0 is
				// returned either way.
				if(Condition.IsEnabled(Condition.CONDITION.CONVERSION)) {
					Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
						(Condition)null, "STRING");
				}
			}
		} catch(Exception e) {
			// Any exception, a failed cast included, is reported the same way, and 0 is returned.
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
		// An empty string or an empty search gives 0 before start is checked.
		if(var.length() == 0 || search.length() == 0) {
			return 0;
		}
		// A start of 0 is treated as 1.
		if(start == 0) {
			start = 1;
		}
		// A start may be one past the end, which simply finds nothing; a larger or a negative
		// start raises STRINGRANGE when enabled and returns 0.
		if(start - 1 > var.length() || start < 1) {
			if(Condition.IsEnabled(Condition.CONDITION.STRINGRANGE)) {
				Condition.RaiseCondition(Condition.CONDITION.STRINGRANGE,
						Condition.MessagesAndCodes.STRINGRANGE,
						(Condition)null, "" + start);
			}
			return 0;
		}
		// indexOf works 0-based, so start and the result are both shifted: INDEX(ABCABC, C, 4)
		// searches from index 3, finds 5 and returns 6, and not found gives -1 + 1 = 0.
		return var.indexOf(search, start-1) + 1;
	}
	/**
	 * Finds the last occurrence of search that begins at or before position start, 1-based, or 0
	 * when there is none.
	 */
	static public Integer INDEXR(String var, String search, int start) {
		if(var.length() == 0 || search.length() == 0) {
			return 0;
		}
		// A start of 0 means the end of the string.
		if(start == 0) {
			start = var.length();
		}
		// Out-of-range starts raise STRINGRANGE when enabled and return 0, as in INDEX.
		if(start - 1 > var.length() || start < 1) {
			if(Condition.IsEnabled(Condition.CONDITION.STRINGRANGE)) {
				Condition.RaiseCondition(Condition.CONDITION.STRINGRANGE,
						Condition.MessagesAndCodes.STRINGRANGE,
						(Condition)null, "" + start);
			}
			return 0;
		}
		// lastIndexOf accepts a match beginning at start-1, so INDEXR(ABCABC, C) finds 6 and
		// INDEXR(ABCABC, C, 5) finds 3.
		return var.lastIndexOf(search, start-1) + 1;
	}

	/*
	 * The short forms that the generated calls use (com.welbenex.compiler.ExpressionParser BUILTINS):
	 * a left-out start position or length takes its PL/I default.
	 */
	static public Integer INDEX(String var, String search) {
		// Starting at 1 gives the same result as a start of 0, which the three-argument form also
		// maps to 1.
		return INDEX(var, search, 1);
	}
	static public Integer INDEXR(String var, String search) {
		// A start of 0 makes INDEXR search from the end of var.
		return INDEXR(var, search, 0);
	}
	static public String SUBSTR(String x, int y) {
		// -123 is the value the three-argument SUBSTR reads as the rest of the string.
		return SUBSTR(x, y, -123);
	}
	static public Integer VERIFY(String X, String Y) {
		// Checking starts from the first character.
		return VERIFY(X, Y, 1);
	}
	static public String TRANSLATE(String X, String Y) {
		// A null table makes TRANSLATE use COLLATE as the source characters.
		return TRANSLATE(X, Y, null);
	}

	/** LENGTH: the current length of a string. */
	static public int LENGTH(String x) {
		// The length in Java chars, trailing blanks included.
		return x.length();
	}

	/** TRIM(x): x without its leading and trailing blanks. */
	static public String TRIM(String x) {
		// Strips blanks on both sides.
		return TRIM(x, " ", " ");
	}

	/**
	 * TRIM(x,y,z): x without the leading characters that are in y and the trailing characters that
	 * are in z; an empty y or z trims nothing on that side.
	 */
	static public String TRIM(String x, String y, String z) {
		// b moves right past characters in y and e moves left past characters in z, never crossing
		// b; TRIM(**ab*, *, *) gives ab, and a string made only of trimmed characters gives the
		// empty string.
		int b = 0, e = x.length();
		while (b < e && y.indexOf(x.charAt(b)) >= 0) b++;
		while (e > b && z.indexOf(x.charAt(e - 1)) >= 0) e--;
		return x.substring(b, e);
	}

	/** SQRT: the square root as FLOAT; the argument is converted to FLOAT first. */
	static public Double SQRT(Object X) {
		// X must be a java.lang.Number or the cast throws; a negative value gives NaN from
		// Math.sqrt.
		return Math.sqrt(((Number) X).doubleValue());
	}

	/** NULL(): the null pointer value. */
	static public Pointer<?> NULL() {
		// Returns the one shared NULL pointer, so every call gives the same object.
		return NULL;
	}

	/*
	 * MAX and MIN of two values of one Java type, as the generated calls pass them (their
	 * MAX(target, ...) forms above take the result type from a first argument that is not compared).
	 * FIXED DECIMAL results keep the larger scale of the two, as PL/I's result precision does.
	 */
	static public int MAX(int x, int y) {
		return Math.max(x, y);
	}
	static public long MAX(long x, long y) {
		return Math.max(x, y);
	}
	/**
	 * Math.max returns NaN when either value is NaN and prefers 0.0 over -0.0.
	 */
	static public double MAX(double x, double y) {
		return Math.max(x, y);
	}
	static public BigDecimal MAX(BigDecimal x, BigDecimal y) {
		// compareTo ignores scale, so a tie picks x; the larger scale is then applied, which only
		// appends zeros: MAX(1.5, 2.25) is 2.25 and MAX(2.5, 1.25) is 2.50.
		return (x.compareTo(y) >= 0 ? x : y).setScale(Math.max(x.scale(), y.scale()));
	}
	static public int MIN(int x, int y) {
		return Math.min(x, y);
	}
	static public long MIN(long x, long y) {
		return Math.min(x, y);
	}
	static public double MIN(double x, double y) {
		// Math.min returns NaN when either value is NaN and prefers -0.0 over 0.0.
		return Math.min(x, y);
	}
	static public BigDecimal MIN(BigDecimal x, BigDecimal y) {
		// Same scale rule for the smaller value: MIN(1.5, 2.25) is 1.50.
		return (x.compareTo(y) <= 0 ? x : y).setScale(Math.max(x.scale(), y.scale()));
	}
	
	/**
	 * converts parameter types to a printable string representation when
	 * they are used as strings.
	 */
	static public String STRING(Object x) {
		// A Union gives the empty string, raising ERROR first when that condition is enabled.
		if(x instanceof Union) {
			if(Condition.IsEnabled(Condition.CONDITION.ERROR)) {
				Condition.RaiseCondition(Condition.CONDITION.ERROR,
						Condition.MessagesAndCodes.ERRORSTRING);
			}
			return "";
		}
		// Every other value uses its own toString; a null x throws NullPointerException here.
		return x.toString();
	}
	
	/**
	 * performs a string subsetting with one-based PL/I positions.
	 * @param x
	 * @param y first index (one-based)
	 * @param z length; -123 takes the rest of the string
	 */
	static public String SUBSTR(String x, int y, int z) {
		// A length of 0 returns the empty string before any range check, even for an out-of-range
		// y.
		if(z == 0) return "";
		// delegates to String.substring, shifting the one-based start
		// position to a zero-based index
		int l = x.length();
		// -123 takes the rest: SUBSTR(ABCDE, 2) gets z = 5 - 2 + 1 = 4 and returns BCDE.
		if(z == -123) {
			z = l - y + 1;
		}
		// Every position must lie inside x: SUBSTR(ABCDE, 2, 3) is BCD, while SUBSTR(ABCDE, 4, 3)
		// would end at 6 and raises STRINGRANGE, giving the empty string.
		if(z < 0 || y <= 0 || y > l || y + z - 1 > l) {
			Condition.RaiseCondition(Condition.CONDITION.STRINGRANGE,
					Condition.MessagesAndCodes.STRINGRANGE,
					(Condition)null, "SUBSTR(string-of-length " + l + "," + y + "," + z + ")");
			return "";
		}
		// y-1 is the zero-based start, and z characters follow it.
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
		// -123 asks for the rest of lhs, as in SUBSTR(x,y,z)
		if(y == -123) y = lhs.length() - x + 1;
		// The range x to x+y-1 must lie within lhs; otherwise STRINGRANGE is raised when enabled
		// and the empty string is returned instead of lhs.
		if(x <= 0 || y <= 0 || x + y - 1 > lhs.length()) {
			// the replaced range has to lie within lhs
			if(Condition.IsEnabled(Condition.CONDITION.STRINGRANGE)) {
				Condition.RaiseCondition(Condition.CONDITION.STRINGRANGE,
						Condition.MessagesAndCodes.BUILTINSUBSTR);
			}
			return "";
		}
		// rhs is fitted to exactly y characters, with blanks added on the right or the excess cut.
		if(rhs.length() < y) {
			for(int i = rhs.length(); i < y; i++) {
				rhs = rhs + " ";
			}
		} else if(rhs.length() > y) {
			rhs = rhs.substring(0, y);
		}
		// lhs is rebuilt around the new piece: SUBSTR(ABCDE, 2, 3, xy) pads xy to three characters
		// and returns A, xy, a blank and E joined as one string; lhs itself is not modified.
		return           (x > 1 ? lhs.substring(0, x - 1) : "")
                + rhs +									 
                lhs.substring(x - 1 + y);
	}
	/**
	 * Replaces each character of X found in Z by the character at the same index of Y; characters
	 * not in Z stay as they are.
	 */
	static public String TRANSLATE(String X, String Y, String Z) {
		if(Z == null) {
			Z = COLLATE();
		}
		// Y and Z are supposed to be the same length.  If they aren't, then either extend Y with spaces
		// or truncate it to make it so.
		if(Y.length() < Z.length()) {
			// Padding makes Y as long as Z, so with the default 256-character Z a short Y maps its
			// own positions and every other code below 256 to a blank: with Y of AB, code 0
			// becomes A, code 1 becomes B and the rest become blanks.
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
			// indexOf finds the first occurrence, so a character repeated in Z uses the Y entry at
			// its first position.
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
		// Returns the argument unchanged.
		return rhs;
	}
	
	/**
	 * Returns the storage bits of X as a BitN: fixed-size numbers as big-endian bytes, floats as
	 * raw IEEE bits, decimals as text bytes, and pictures and aggregates through their own
	 * toBytes.
	 */
	static public BitN UNSPEC(Object X) {
		byte[] bytes = null;
		switch(EPLITYPES.typeof(X)) {
		case FIXEDBIN63:
			{
				long l = ((Long)X).longValue();
				bytes = new byte[8];
				// Bytes are filled from the end: each pass stores the low 8 bits and shifts right,
				// so Long 1 gives seven zero bytes and then 01.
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
				// Integer 258 gives the bytes 00 00 01 02, and the arithmetic shift fills the high
				// bytes of a negative value with FF.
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
					// The short is shifted and cast back each pass so that it stays a short.
					s = (short)(s >> 8);
				}
			}
			break;
		case FIXEDBIN07:
			bytes = new byte[1];
			bytes[0] = ((Byte)X).byteValue();
			break;
		case FIXEDBINn:
			// toByteArray gives the minimal two's complement bytes, so the bit length depends on
			// the value: 255 gives 00 FF, two bytes.
			bytes = ((java.math.BigInteger)X).toByteArray();
			break;
		case FLOATBIN32:
			{
				// floatToRawIntBits keeps NaN bit patterns as stored.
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
			// A decimal is stored here as its toString text in the platform's default charset, so
			// 1.5 gives three bytes.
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
			// BIT(1) gives one byte, 1 or 0, so the bit string is 8 bits long.
			if(((Boolean)X).booleanValue()) {
				bytes[0] = (byte)1;
			} else {
				bytes[0] = (byte)0;
			}
			break;
		case BITVAR:
		case BITn:
			// A bit string is already bits and is returned as the same object.
			return (BitN)X;
		default:
			if(Condition.IsEnabled(Condition.CONDITION.CONVERSION)) {
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
						Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
						(Condition)null, X.getClass().getName());
				break;
			}
			// With CONVERSION disabled an unhandled kind returns null.
			return null;
		}
		// the bytes are storage, read left to right: the first bit of the string is the top bit of bytes[0]
		return new BitN(bytes, 0);
		
	}
	/**
	 * A String source is stored through STRING(Pointer, String), whose byte count is returned; any
	 * other source raises CONVERSION and returns null.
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

	/**
	 * Number of elements along dimension y: bounds 0 to 9 give 10 and bounds -2 to 2 give 5.
	 */
	public static Integer DIMENSION(Array<?>x, Integer y) {
		return x.getHBound(y) - x.getLBound(y) + 1;
	}
	public static Integer LBOUND(Array<?>x, Integer y) {
		return x.getLBound(y);
	}
	public static Integer HBOUND(Array<?>x, Integer y) {
		return x.getHBound(y);
	}
	/**
	 * The number of entries on the stack.
	 */
	public static Integer ALLOCATION(java.util.Stack<?>x) {
		return x.size();
	}
	
	/**
	 * Builds a pointer of toModel's kind from ptr.
	 */
	public static Pointer<?> ADDR(Pointer<?> ptr, Object toModel) {
		// A null argument gives a new empty Pointer rather than null.
		if(ptr == null || toModel == null) {
			return new Pointer<Object>();
		}
		// A ptr that is already null is returned as the same object, with no typed wrapper.
		if(ptr.isNull()) {
			return ptr;
		}
		// Each kind gets a Pointer typed to its Java class, built from the model value and ptr
		// through the two-argument Pointer constructor.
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
		// Other kinds raise CONVERSION with the kind's name and return null.
		default:
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, 
					Condition.MessagesAndCodes.CANTCONVERTTOTYPE, 
	    		    (Condition)null, EPLITYPES.typeof(toModel).name());
			return null;
		}
	}
	
	/**
	 * Cache of pointers keyed by referenced object, filled by both ADDR forms that take a
	 * reference; HashMap compares keys with equals, so two equal values such as two Integer 5
	 * objects share one Pointer, and nothing here removes entries.
	 */
	private static HashMap<Object, Pointer<?> > AddrMap = new HashMap<Object, Pointer<?>> ();

	/**
	 * ADDR(x) as com.welbenex.compiler's generated calls pass it: a pointer to x itself, the same
	 * Pointer for the same object.
	 */
	public static Pointer<?> ADDR(Object ref) {
		// computeIfAbsent makes the Pointer on first use and returns the same one on later calls
		// with an equal ref.
		return AddrMap.computeIfAbsent(ref, r -> new Pointer<Object>(r));
	}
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
		// A cached pointer for ref is returned without building anything.
		Pointer<?> ptr = AddrMap.get(ref);
		if(ptr == null) {
			try {
				Constructor<Object> ctor = null;
				boolean isInner = false;
				// Constructors are scanned for one taking a single argument of This's class, as an
				// inner class constructor does, or one with no arguments; the first match in
				// getDeclaredConstructors order wins, an order the reflection API leaves
				// unspecified.
				for(@SuppressWarnings("rawtypes") Constructor ctorIter : outerClass.getDeclaredConstructors()) {
					if(ctorIter.getGenericParameterTypes().length == 1 && ctorIter.getGenericParameterTypes()[0] == This.getClass()) {
						isInner = true;
						ctor = ctorIter;
						// setAccessible lets a private constructor be invoked.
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
				// With no usable constructor, ERROR is raised with ADDRINSTANTIATION.
				if(ctor == null) {
					Condition.RaiseCondition(Condition.CONDITION.ERROR,
							Condition.MessagesAndCodes.ADDRINSTANTIATION,
							(Condition)null, outerClass.getName(), "no default constructor");
				}
				Object addr = null;
				// An inner-class constructor receives This as its enclosing instance.
				if(isInner) {
					addr = ctor.newInstance(This);
				} else {
					addr = ctor.newInstance();
				}
				// The new instance is wrapped in a Pointer typed to its kind.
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
				// A pointer instance is itself wrapped, giving a pointer to a pointer.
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
				// The pointer is cached under ref, so later calls with an equal ref skip
				// construction.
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
        		// These last two failures raise ERROR and go on to return ptr, which is still null
        		// here, whereas the two above return null directly.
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

	
	/**
	 * Perform a Java dump and return
	 * @param argument An array of 0 or more objects to dump.
	 * @return dump as a string
	 */
	public static String PLIDUMP(Object... argument) {
		// Arguments are numbered from 1 in the dump.
		int i = 1;
		StringBuilder ret = new StringBuilder();
		
		ret.append("\n\nElastic PL/I PLIDUMP\n");
		// Each line shows #n, the class name, = and the value's toString; a null argument throws
		// NullPointerException here.
		for (Object anObj : argument) {
			ret.append("#" + i++ + " " + anObj.getClass().getName() + "=" + anObj.toString() + "\n");	
		} // for
		ret.append("\n*** Stack Trace Start ***\n");
		
		// stack trace of the current thread
		StringWriter sw = new StringWriter();
		PrintWriter  pw = new PrintWriter(sw);
		// A new Throwable captures the current thread's stack with PLIDUMP itself at the top, and
		// printStackTrace writes it into the string.
		new Throwable().printStackTrace(pw);
		ret.append(sw.toString());
		ret.append("\n*** Stack Trace End ***\n\n");

		return ret.toString();
	} // PLIDUMP

	/**
	 * Exit the running PL/I image
	 */
	public static void PLIEXIT() {
	    // All files are closed through PLIFile.CloseAll before the JVM ends with the code last set
	    // by PLIRETC; this call does not return.
	    PLIFile.CloseAll();
	    System.exit(Builtin.RC);
	}  

	/**
	 * Set return code for the running PL/I image
	 */
	public static void PLIRETC(Integer X) {
	    // A null argument leaves the code as it was.
	    if (X != null) Builtin.RC = X.intValue();
	}

	/**
	 * Get return code for the running PL/I image
	 */
	public static Integer PLIRETV() {
	    // Reads the code set by PLIRETC, 0 until then.
	    return Builtin.RC;
	}
	
	/**
	 * PRECISION(x, p, q): return the value truncated to p, q:
	 *  - x: BigDecimal: p is precision, q is scale
	 *  - x: BigInteger: p is number of bits, q=0 or -123(no scale)
	 * @param X   value to be truncated
	 * @param P   precision to set
	 * @param Q   scale to set
	 * @return the truncated value
	 */
	public static Object PRECISION(Object X, int P, int Q) {
		// A decimal is cut to P significant digits and scale Q by EPLI.RoundingTruncation.
		if (X instanceof BigDecimal) {
			// -123 keeps X's own scale.
			if (Q == -123) Q = ((BigDecimal)X).scale();
			
			MathContext mc = new MathContext(P, EPLI.RoundingTruncation);
			
			// When P differs from X's precision the value is rebuilt from its text under mc and
			// set to scale Q: 123.456 with P of 5 and Q of 2 keeps five digits, then two fraction
			// digits.
			if (P != ((BigDecimal)X).precision()) 
				 return  new BigDecimal(((BigDecimal)X).toString(), mc).setScale(Q, EPLI.RoundingTruncation); 
			
			// The same precision with another scale only changes the scale.
			if (Q != ((BigDecimal)X).scale()) 
				return ((BigDecimal)X).setScale(Q, EPLI.RoundingTruncation);
			
			// Precision and scale already match, so X is returned as the same object.
			return X; // p and q match precision and scale and nothing to truncate
		}
		else if (X instanceof BigInteger) {
			// A BigInteger accepts only scale 0 or -123; any other scale raises CONVERSION and X
			// is returned.
			if (Q != -123 && Q != 0) {
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, "specified by scale " + Q);
			}
			else {
				// Binary digits become decimal digits, rounded up: a P of 15 gives ceil(4.52) = 5.
				P = (int)Math.ceil(P/3.32);  // number of bits to number of decimal digits
				String Xstr = ((BigInteger)X).toString();
				int Xlen = Xstr.length();
				
				if (P >= Xlen) return X; 
				// The value keeps the rightmost P characters of its text: 1234567 with 5 digits
				// becomes 34567. A P of 0 or less returns X unchanged.
				if (P > 0)     return new BigInteger(Xstr.substring(Xlen - P));  // return rightmost end numbers
			}
		}
		else {
			// Other kinds raise CONVERSION and return X.
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, "specified by precision " + P);
		}
		
		return X;	
	}
	
	/**
	 * CURRENTSIZE(x)
	 * @param x   a character/charvar string
	 * @return the current size of x
	 */
	public static Integer CURRENTSIZE(Object x) {
		// Delegates to EPLITYPES.sizeof for the current size.
		return EPLITYPES.sizeof(x);
	}
	
	/**
	 * SIZE(x)
	 * @param x   character string or fixedDec
	 * @param dclsize  dclsize is whatever was specified in the SIZE option in the grammar
	 * @return always returns the dclsize
	 */
	public static Integer SIZE(Object x, int dclsize) {
		// x is not read; the declared size passed in is the answer.
		return dclsize;
	}

	/**
	 * The state of the sequence recognition for the SYSTEM command
	 */
	private enum STATE {
		/**
		 * Between arguments, skipping blanks.
		 */
		SPACE,
		ARG,   // recognition of a command line argument
		ARGSQUOTE, // single quoted command line argument
		ARGDQUOTE, // double quoted command line argument		
		/**
		 * Just after a > outside quotes; a second > here selects append mode.
		 */
		REDIRSTDOUTPHASE1, // preredirection state
		REDIRSTDOUT, // redirecting stdout
		/**
		 * After a 2 at the start of a word, which may turn out to be 2> or an ordinary argument.
		 */
		REDIRSTDERRPHASE1, // preredirection state
		/**
		 * After 2>: & leads toward 2>&1, another > selects append, and anything else starts the
		 * file name.
		 */
		REDIRSTDERRPHASE2, // preredirection state
		/**
		 * After 2>&: a 1 joins stderr to stdout.
		 */
		REDIRSTDERRPHASE3, // preredirection state
		REDIRSTDERR  // redirecting stderr
	}
	
	/**
	 * Run an operating system command, with optional redirection
	 * of stdout and stderr.
	 * @param cmd the command line
	 * @return the exit code of the command, or -1 if it could not be run
	*/
	public static Integer SYSTEM(String cmd) {
		
		// Splits cmd into arguments itself and starts the program directly with ProcessBuilder, so
		// no shell runs: pipes, variables and wildcards are passed on as plain text.
		StringBuilder arg = new StringBuilder();
		StringBuilder redirstdout = new StringBuilder();
		StringBuilder redirstderr = new StringBuilder();
		// Set by a doubled > so the stdout target is opened for appending.
		boolean redirstdoutappend = false;
		boolean redirstderrappend = false;
		// Set by 2>&1: stderr then goes wherever stdout goes.
		boolean combineStdOutStdErr = false;
		Vector<String> args = new Vector<String>();
		STATE state = STATE.SPACE;
		char ch;
		// States set this when an argument ends; the check after the switch stores the argument
		// and clears the buffer.
		boolean argComplete = false;
		
		/*
		 * Parse the command passed by the user to get the arguments.
		 * Allow for redirection of stdout and stderr.
		 */
		
		for (int i = 0; i < cmd.length(); i++) {
			ch = cmd.charAt(i);
			switch (state) {
			// Inside an unquoted argument a blank ends it, a quote opens a quoted part of the same
			// argument, and > ends it and starts a redirection, so ls>out works without blanks.
			case ARG:
				switch (ch) {
				case ' ':
					state = STATE.SPACE;
					argComplete = true;
					break;
				// The quote character itself is not stored, so ab"c d"e is one argument, abc de.
				case '"':
					state = STATE.ARGDQUOTE;
					break;
				case '\'':
					state = STATE.ARGSQUOTE;
					break;
				case '>':
					argComplete = true;
					state = STATE.REDIRSTDOUTPHASE1;
					break;
				default:
					arg.append(ch);
				}
				break;
			// Every character up to the closing double quote is kept, blanks and > included.
			case ARGDQUOTE:
				switch (ch) {
				case '"':
					state = STATE.ARG;
					break;
				default:
					arg.append(ch);
				}
				break;
			case ARGSQUOTE:
				switch (ch) {
				case '\'':
					state = STATE.ARG;
					break;
				default:
					arg.append(ch);
				}
				break;
			// Blanks before the stderr file name are skipped, a blank after it ends it, and quote
			// characters are dropped.
			case REDIRSTDERR:
				switch (ch) {
				case ' ':
					if (redirstderr.length() > 0) state = STATE.SPACE;
					break;
				case '"':
				case '\'':
					break;
				default:
					redirstderr.append(ch);
				}
				break;
			case REDIRSTDERRPHASE1:
				// the 2 was not a redirection, so it starts the argument
				if (ch != '>') arg.append('2');
				switch (ch) {
				// The 2 was a whole argument and is stored now.
				case ' ':
					argComplete = true;
					state = STATE.SPACE;
					break;
				case '"':
					arg.append(ch);
					state = STATE.ARGDQUOTE;
					break;
				case '\'':
					arg.append(ch);
					state = STATE.ARGSQUOTE;
					break;
				// 2> seen: the 2 is not kept in any argument.
				case '>':
					state = STATE.REDIRSTDERRPHASE2;
					break;
				default:
					arg.append(ch);
					state = STATE.ARG;
					break;
				}
				break;
			case REDIRSTDERRPHASE2:
				switch (ch) {
				case '&':
					state = STATE.REDIRSTDERRPHASE3;
					break;
				// 2>> opens the stderr file for appending.
				case '>':
					redirstderrappend = true;
					break;
				// A blank after 2> moves on to read the file name, skipping further blanks.
				case ' ':
					state = STATE.REDIRSTDERR;
					break;
				default:
					redirstderr.append(ch);
					state = STATE.REDIRSTDERR;
				}
				break;
			case REDIRSTDERRPHASE3:
				switch (ch) {
				// Only 2>&1 is recognised; after 2>& any other character is dropped and parsing
				// returns to between arguments.
				case '1':
					combineStdOutStdErr = true;
					state = STATE.SPACE;
					break;
				default:
					state = STATE.SPACE;
					break;
				}
				break;
			// Between arguments, a quote starts a quoted argument and a 2 may start a stderr
			// redirection; an empty pair of quotes still yields an empty argument once a blank
			// follows.
			case SPACE:
				switch (ch) {
				case '"':
					state = STATE.ARGDQUOTE;
					break;
				case '\'':
					state = STATE.ARGSQUOTE;
					break;
				case ' ':
					break;
				// A new > clears an earlier stdout target, so the last one given wins.
				case '>':
					state = STATE.REDIRSTDOUTPHASE1;
					redirstdout.setLength(0);
					break;				
				case '2':
					state = STATE.REDIRSTDERRPHASE1;
					break;
				default:
					state = STATE.ARG;
					arg.append(ch);
					break;
				}
				break;
			// Every non-blank character, quotes included, goes into the stdout file name; a blank
			// ends it once the name is non-empty.
			case REDIRSTDOUT:
				switch (ch) {
				// A space ends the file name (spaces before it are skipped, as in "echo x >> f"),
				// so a redirection target cannot contain spaces.
				case ' ':
					if (redirstdout.length() > 0) state = STATE.SPACE;
					break;
				default:
					redirstdout.append(ch);
					break;
				}
				break;
			case REDIRSTDOUTPHASE1:
			    switch (ch) {
			    case ' ':
				    state = STATE.REDIRSTDOUT;
				    break;
				// >> sets append mode and moves on to the file name.
				case '>':
				    redirstdoutappend = true;
				    state = STATE.REDIRSTDOUT;
				    break;
				default:
					state = STATE.REDIRSTDOUT;
					redirstdout.append(ch);
					break;
				}
				break;
			default: // unknown state
				EPLI.Assert(false);
				break;
			}
			// the current argument is finished: store it
			if (argComplete) {
				// The finished argument is stored and the buffer cleared for the next one.
				args.add(arg.toString());
				arg.setLength(0);
				argComplete = false;
			}
		}
		// A command ending in a lone 2 still has that 2 pending, so it is restored to the argument
		// here.
		if (state == STATE.REDIRSTDERRPHASE1) arg.append('2');
		// A final argument with no blank after it is stored here.
		if (arg.length() > 0) {
			args.add(arg.toString());
		}
		// For ls -l "my dir" > out.txt 2>&1 the arguments are ls, -l and my dir, stdout goes to
		// out.txt and stderr is combined with it.
		String[] argArray = args.toArray(new String[0]);
		// The first argument names the program and the rest are passed to it unchanged.
		ProcessBuilder pb = new ProcessBuilder(argArray);
		if (redirstdout.length() > 0) {
			if (redirstdoutappend) {
				pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(redirstdout.toString())));
			} else {
				pb.redirectOutput(ProcessBuilder.Redirect.to(new File(redirstdout.toString())));
			}
		} else {
			// Without a target the child's output goes to this process's standard output.
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		}
		if (combineStdOutStdErr) {
			// Reusing the stdout redirect sends stderr to the same file, or to the inherited
			// stdout when there is none.
			pb.redirectError(pb.redirectOutput());
		} else {
			if (redirstderr.length() > 0) {
				if (redirstderrappend) {
					pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(redirstderr.toString())));
				} else {
					pb.redirectError(ProcessBuilder.Redirect.to(new File(redirstderr.toString())));
				}
				
			} else {
				pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			}
		}
		try {
			Process p = pb.start();
			// waitFor blocks until the program ends and returns its exit code.
			return p.waitFor();
		} catch (IOException e) {
			// A program that cannot be started, such as an unknown name, gives -1.
			return -1;
		} catch (InterruptedException e) {
			// An interrupted wait also gives -1.
			return -1;
		}
	} // SYSTEM
	
	/**
	 * Java main for local testing purposes
	 * @param args command to run with SYSTEM
	 */
	public static void main(String[] args) {	
		// Runs a few built-ins and prints their results for a manual check.
		System.out.println("Elastic PL/I Builtin Functions Unit Tests");
		
		StringBuilder arg = new StringBuilder();
		if (args == null || args.length == 0) {
			arg.append("ls -ld . badfile"); // default command for the SYSTEM test
		}
		else {
			for (String anArg: args) {
				arg.append(anArg); arg.append(" ");
			} // for
			// Removes the trailing blank left after joining the arguments.
			arg.delete(arg.length()-1, arg.length());
		}
		
		// SYSTEM's exit code is printed after the command's own output.
		System.out.println("Builtin.SYSTEM(\"" + arg.toString() + "\")=" + SYSTEM(arg.toString()));
		
		// Prints DIVIDE of 4.4 by 2.0 with precision 3 and scale 2.
		System.out.println("Builtin.DIVIDE(4.4, 2.0, 3, 2)=" + DIVIDE(4.4d, 2.0d, 3, 2));
		
		// The PLIDUMP text includes the stack of this thread with main near the bottom.
		System.out.println("Builtin.PLIDUMP(\"hi\", 2.0)=" + PLIDUMP("hi", 2.0d));
				
		// Y is the uppercase alphabet and Z the lowercase one, so lowercase letters become
		// uppercase and the sentence prints in capitals.
		System.out.println("Builtin.TRANSLATE(\"Ein Raetsel gibt es nicht.\", ’ABCDEFGHIJKLMNOPQRSTUVWXYZ’,\n"+
		                   "   ’abcdefghijklmnopqrstuvwxyz’)=" + TRANSLATE("Ein Raetsel gibt es nicht.", "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
				                                                                                      "abcdefghijklmnopqrstuvwxyz"));
		
		System.out.println("end of tests");
	}

	// =====================================================================================================
	// Manipulation for Java/Cobol interfacing
	// =====================================================================================================
	
	/**
	 * Convert parm object array to a parameterList required by the COBOL runtime
	 * @param parms PL/I values
	 * @return the converted parameters
	 */
	private static parameterList convert(Object[] parms) {
		// Maps each PL/I value to the plain Java value the COBOL parameter list takes, adding one
		// entry per value that converts.
		parameterList parameterList = new parameterList();
		  
		// break and continue act alike here: each leaves the switch and the loop goes on to the
		// next value.
		for (Object anActualParm: parms) {
			switch(EPLITYPES.typeof(anActualParm)) {
			case FLOATBIN32: 		
		         parameterList.add(((Float)anActualParm).floatValue()); 
		         continue;
			case FLOATBIN64:
				parameterList.add(((Double)anActualParm).doubleValue()); 
				continue;			  		
			case FIXEDBIN07:
		         parameterList.add(((Byte)anActualParm).byteValue()); 
		         continue;	
			case FIXEDBIN15:
				parameterList.add(((Short)anActualParm).shortValue()); 
				continue;		
			case FIXEDBIN31:
				parameterList.add(((Integer)anActualParm).intValue()); 
				continue;		
			case FIXEDBIN63:
				parameterList.add(((Long)anActualParm).longValue()); 
				continue;	
			case FIXEDBINn: // see EPLITYPES.typeof
			case FIXEDBINpq: // see EPLITYPES.typeof
				// FIXED BIN(n) and FixedBin values raise CONVERSION and add no entry, so later
				// values move up one position in the list.
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOCOBOLTYPE, (String)null, EPLITYPES.typeof(anActualParm).toString());				
				break; 
			case FIXEDDEC:
			case FLOATDEC:
				// Decimal values are passed as BigDecimal, keeping their scale.
				parameterList.add((BigDecimal)anActualParm);
				continue;
			case CHAR:
				parameterList.add((String)anActualParm);
				continue;
			case CHARVAR:               // extended to support Cobol String
				parameterList.add((String)anActualParm);
				continue;
			case BIT1:
				// BIT(1) is passed as a boolean.
				parameterList.add(((Boolean)anActualParm).booleanValue());
				break;
			case BITVAR:
				// Bit strings pass only their first long.
				parameterList.add(((BitN)anActualParm).toLongArray()[0]);
				break;
			case BITn:
				parameterList.add(((BitN)anActualParm).toLongArray()[0]); // See EPLITYPES.typeof
				break;
			// A pointer is converted through its referent by a recursive call on a one-element
			// array, taking the entry that call produces.
			case POINTER:
				// handle indirection, recursively drill down to whatever it is getting at
				Object obj = ((Pointer)anActualParm).ref();
				parameterList.add(convert(new Object[] {obj}).toObjectArray()[0]);
				break;
			case PICTURE:                   // extended to support numeric Cobol String
				// A decimal picture is passed as its BigDecimal value, and any other picture as
				// its text.
				if (((Picture)anActualParm).isDecimal())
				     parameterList.add(((Picture)anActualParm).bigDecimalValue());
				else parameterList.add(((Picture)anActualParm).toString());
				continue;	
			case AREA:
			case BASED:
			case BUFFER:
			case COMPLEX:
			case CONDITION:
			case ORDINAL:
			case ORDINALCONSTANT:
				
			case ARGUMENT:
			case CONTROLLED:
			case FILE:
			case FILESTREAM: 
			case FILERECORD:
			case GROUP:
			case OFFSET:
			case OTHER:
				// These kinds have no COBOL form here: CONVERSION is raised and no entry is added.
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOCOBOLTYPE, (String)null, EPLITYPES.typeof(anActualParm).toString());				
				break;
			default: 
				break;
			}
		}
		return parameterList;
	}	

	/**
	 * The converted parameters as the COBOL data items a called program takes BY REFERENCE: each
	 * of the usage ECTypes gives its value (binary, float, packed decimal, text), signed where
	 * numeric, holding the value.
	 */
	private static parameterList toCobol(parameterList values) {
		// Wraps each converted value as an IDatatype data item that the called program can change
		// in place.
		parameterList items = new parameterList();
		for (Object value : values.toObjectArray()) {
			// ECTypes works out the usage type, the length and the storage bytes from the value.
			ECTypes type = new ECTypes(value);
			// Text keeps its usage as is; every numeric usage gets the TYPE_SIGN_TRAIL bit so it
			// is signed.
			int usage = type.getType() == DatatypeGenerator.TYPE_CLASS_TEXT ? type.getType() : type.getType() | DatatypeGenerator.TYPE_SIGN_TRAIL;
			// a decimal's storage is set through the item, the others are ByteBuilder's storage
			boolean decimal = value instanceof BigDecimal;
			// A decimal item is created with no storage and with its scale, then filled by
			// fromBigDecimal; other items are created over the ECTypes bytes.
			IDatatype item = DatatypeGenerator.create(usage, decimal ? null : type.toByteArray(), 0, type.getLength(), decimal ? ((BigDecimal) value).scale() : 0, 0);
			if (decimal) item.fromBigDecimal((BigDecimal) value);
			items.add(item);
		}
		return items;
	}
	
	/** A variable passed in its Pointer (by reference) gets the value the called program left in its data item. */
	@SuppressWarnings("unchecked")
	private static void fromCobol(Object[] actualParameters, parameterList items) {
		// With no parameter list nothing is copied back.
		Object[] item = items == null ? new Object[0] : items.toObjectArray();
		// Items are paired with arguments by position, up to the shorter of the two.
		for (int i = 0; i < actualParameters.length && i < item.length; i++) {
			// Only arguments passed as Pointer, that is by reference, receive a value; other
			// arguments are left as they were.
			if (!(actualParameters[i] instanceof Pointer) || !(item[i] instanceof IDatatype)) continue;
			Pointer<Object> p = (Pointer<Object>) actualParameters[i];
			IDatatype d = (IDatatype) item[i];
			Object old = p.ref();
			// The item is read back in the Java class of the pointer's current value, so the
			// variable keeps its type; values of other classes are not updated.
			if      (old instanceof Integer)    p.assign(d.toInt());
			else if (old instanceof Short)      p.assign(d.toShort());
			else if (old instanceof Byte)       p.assign(d.toByte());
			else if (old instanceof Long)       p.assign(d.toLong());
			else if (old instanceof Float)      p.assign(d.toFloat());
			else if (old instanceof Double)     p.assign(d.toDouble());
			else if (old instanceof BigDecimal) p.assign(d.toBigDecimal());
			else if (old instanceof Boolean)    p.assign(d.toBoolean());
			else if (old instanceof String)     p.assign(d.toText());
		}
	}

	/**
	 * Call COBOL, no return variable
	 * @param pgmName    program name to call
	 * @param context    Context to call from; if null a new one is created
	 * @param actualParameters PL/I variables as actual parameters
	 */
	public static void CALLCOBOL (String pgmName, Context context, Object... actualParameters) {
		// parameterList stays null when there are no arguments.
		parameterList parameterList  = null;
		
		if (actualParameters != null && actualParameters.length > 0) parameterList  = toCobol(convert(actualParameters));
		// Each call runs in a new Context, built from the given one when there is one.
		if (context == null) context = new Context(pgmName);
		else                 context = new Context(context, pgmName);
		
		try {
			// The field name is the program name with hyphens turned into underscores; -1 is
			// passed as the return type and the new context's return code last.
			context.call(pgmName,                		// programName 
			             pgmName.replace('-', '_'),  	// fieldName   
			             -1,                 			// returnType
			             null,
			             parameterList,
			             context.getReturnCode());
			// Values are copied back only after the call returns normally.
			fromCobol(actualParameters, parameterList);
		}
		catch(UnwindException _unwindException) {
			// An UnwindException raises ERROR with COBOLEXCEPTION, the program name and the
			// exception message.
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.COBOLEXCEPTION, (String)null, pgmName, "UnwindException", _unwindException.getMessage());
		}
		
		catch(Throwable _callException) {
			// the exception text may have no message part after the class name
			String[] exception = _callException.toString().split(":", 2);
			// The exception text is split at its first colon: java.io.IOException: missing gives
			// the class name and the message with its leading blank.
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.COBOLEXCEPTION, (String)null, pgmName, exception[0], (exception.length == 2 ? exception[1] : ""));
		}
	}

	
	/**
	 * Call COBOL Method returns <<<GIVING>>> variable
	 * @param pgmName    program name to call
	 * @param context    Context to call from; if null a new one is created
	 * @param returnType class the GIVING value is converted to
	 * @param actualParameters PL/I variables as actual parameters
	 * @return the converted GIVING value, or null
	 */
	public static Object CALLCOBOLGIVING(String pgmName, Context context, Class<?> returnType, Object... actualParameters) {
		// Same argument handling as CALLCOBOL; the result of the call is the GIVING value.
		parameterList parameterList  = null;
		
		if (actualParameters != null && actualParameters.length > 0) parameterList  = toCobol(convert(actualParameters));
		if (context == null) context = new Context(pgmName);
		else                 context = new Context(context, pgmName);
		
		try {
			Object ret = context.call(pgmName,                		// programName 
			             pgmName.replace('-', '_'),  	// fieldName   
			             -1,                 			// returnType
			             null,
			             parameterList,
			             context.getReturnCode());
			fromCobol(actualParameters, parameterList);
			
			// A result that is not a Variable gives null.
			if (!(ret instanceof Variable)) return null;
			// The Variable is converted to the requested class; a Picture is made from its text
			// and a BitN from its long value.
			if (returnType == Byte.class)         	return ((Variable)ret).toByte();
			if (returnType == Short.class)        	return ((Variable)ret).toShort();
			if (returnType == Integer.class)      	return ((Variable)ret).toInt();
			if (returnType == Long.class)         	return ((Variable)ret).toLong();
	        if (returnType == Float.class)        	return ((Variable)ret).toFloat();
	        if (returnType == Double.class)       	return ((Variable)ret).toDouble();
	        if (returnType == Boolean.class)      	return ((Variable)ret).toBoolean();
	        if (returnType == BigDecimal.class)   	return ((Variable)ret).toBigDecimal();
	        if (returnType == BigInteger.class)   	return ((Variable)ret).toBigInteger();
	        if (returnType == Picture.class) 		return new Picture(((Variable)ret).toString());
	        if (returnType == BitN.class) 		    return BitN.valueOf(new long[] {((Variable)ret).toLong()});
        	// An unsupported return class raises CONVERSION and then ends in the null below.
        	Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String)null, returnType.toString());
		}
		catch(UnwindException _unwindException) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.COBOLEXCEPTION, (String)null, pgmName, "UnwindException", _unwindException.getMessage());
		}
		catch(Throwable _callException) {
			// the exception text may have no message part after the class name
			String[] exception = _callException.toString().split(":", 2);
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.COBOLEXCEPTION, (String)null, pgmName, exception[0], (exception.length == 2 ? exception[1] : ""));
		}
		// Reached after any raised condition, and after an unsupported return class.
		return null;
	}
}
