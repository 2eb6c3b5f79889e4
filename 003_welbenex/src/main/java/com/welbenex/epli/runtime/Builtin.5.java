package com.welbenex.epli.runtime;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Static implementations of EPLI builtin functions. Each dispatches on EPLITYPES.typeof of its
 * operand. When an operand type is not handled, a CONVERSION condition is raised and null is
 * returned, so callers must expect null.
 */
public class Builtin
{

    /**DIVIDE implements the EPLI DIVIDE builtin function*/
    public static Object DIVIDE(Object X, Object Y, int P, int Q)
    {
        try
        {
            // P is the number of significant digits kept when a double is converted. Under
            // MathContext, a P of 0 means unlimited precision.
            MathContext mc = new MathContext(P, EPLI.RoundingTruncation);

            //X AND Y ARE EACH CONVERTED TO BIGDECIMAL BY THEIR OWN TYPE
            double dx,dy;
            BigDecimal bdx,bdy;

            switch(EPLITYPES.typeof(X))
            {
            case FIXEDBINn:
                dx = ((BigInteger) X).doubleValue();
                // The value passes through a double before it becomes a BigDecimal, so integers
                // above 2^53 lose their low digits first: a Long of 9007199254740993 arrives as
                // 9007199254740992. The MathContext then keeps P significant digits, and setScale
                // forces exactly Q fraction digits. With P=3 and Q=2, an input of 12300 becomes
                // 1.23E+4 and then 12300.00, so the result can hold more than P digits.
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
                // A FIXEDDEC operand is used exactly as given and P is not applied to it. The
                // final divide still yields scale Q.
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
                // Only the first long of the bit string's array is used, so bits beyond that
                // element do not affect the value. If the array is empty,
                // ArrayIndexOutOfBoundsException is thrown, and the handler in this method does
                // not catch it.
                bdx = new BigDecimal(xb[0],mc).setScale(Q, EPLI.RoundingTruncation);
                break;
            case BIT1:
                Boolean bx = (Boolean) X;
                bdx = new BigDecimal(bx ? 1 : 0);
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                        (Condition) null, X.getClass().getName());
                return null;
            default:
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                        (Condition) null, X.getClass().getName());
                return null;
            }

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

            // The quotient always has scale Q whatever the operand scales: 6 / 3 with Q=2 gives
            // 2.00, and 1 / 4 gives 0.25. A zero divisor throws ArithmeticException, which the
            // catch below turns into a CONVERSION condition.
            BigDecimal result = bdx.divide(bdy, Q, EPLI.RoundingTruncation);

            return result;
        }
        catch (ArithmeticException ae)
        {
            // Only ArithmeticException is caught here. A NaN or infinite float operand makes new
            // BigDecimal(double) throw NumberFormatException, and a negative P makes the
            // MathContext constructor throw IllegalArgumentException. Neither is taken by this
            // handler.
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.ARITHMETIC,
                    (Condition) null, ae.getMessage());
            return null;
        }
    }

    /**EXP implements the EPLI EXP builtin function*/
    public static Object EXP(Object X)
    {
        double dx;

        switch(EPLITYPES.typeof(X))
        {
        case FIXEDBINn:
            dx = ((BigInteger) X).doubleValue();
            // The result passes through long, so it cannot exceed Long.MAX_VALUE. A double cast to
            // long saturates at that bound, and NaN becomes 0.
            X = BigInteger.valueOf((long)EPLIConversion.CheckSize(Math.exp(dx)));
            return X;

        case FIXEDBIN63:
            dx = ((Long) X).doubleValue();
            X = (long)EPLIConversion.CheckSize(Math.exp(dx));
            return X;
        case FIXEDBIN31:
            dx = ((Integer) X).doubleValue();
            // Casting a double to int drops the fraction toward zero, so 2.718... becomes 2.
            X = (int)EPLIConversion.CheckSize(Math.exp(dx));
            return X;
        case FIXEDBIN15:
            dx = ((Short) X).doubleValue();
            // The int is narrowed to 16 bits, so values outside the short range wrap: an int of
            // 162754 becomes 31682. The FIXEDBIN07 case narrows the same way to 8 bits.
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
            X = EPLIConversion.CheckSize(Math.exp(dx));
            return X;
        case FIXEDDEC:
            dx = ((BigDecimal) X).doubleValue();
            // new BigDecimal(double) without a MathContext keeps the double's full binary
            // expansion, so the result can carry far more digits than the operand. NaN or infinity
            // throws NumberFormatException, which is not caught here.
            X = new BigDecimal(EPLIConversion.CheckSize(Math.exp(dx)));
            return X;
        case FIXEDBINpq:
            dx = ((FixedBin) X).doubleValue();
            // The result keeps the operand's precision and scale.
            X = FixedBin.valueOf(EPLIConversion.CheckSize(Math.exp(dx)),((FixedBin)X).precision(),((FixedBin)X).scale());
            return X;
        case COMPLEX:
            dx = ((Complex) X).doubleValue();
            // Only the value from doubleValue is used, and the result's second component is always
            // 0.0.
            X = Complex.valueOf(EPLIConversion.CheckSize(Math.exp(dx)),(double)0.0);
            return X;
        case PICTURE:
            dx = ((Picture) X).doubleValue();
            // The result is built with the operand's own picture string.
            X = Picture.valueOf(((Picture) X).getPicture(),EPLIConversion.CheckSize(Math.exp(dx)));
            return X;
        case BIT1:
            Boolean bx = (Boolean)X;
            dx = bx?1:0;
            X = BitN.valueOf(new long[]{(long)EPLIConversion.CheckSize(Math.exp(dx))});
            break;
        case BITn:
            long[] xb = ((BitN) X).toLongArray();
            dx = xb[0];
            // Only the first long of the bit string is used as the argument.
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
        // Only the BIT1 case breaks out of the switch, so a BIT1 operand ends here with a
        // CONVERSION condition and a null result.
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                (Condition) null, X.getClass().getName());

        return null;
    }

    /**EXP implements the EPLI EXP builtin function*/
      public static Object EXP(Object X, int P, int Q)
    {
        // The result in the operand's type comes first, and P and Q are applied afterwards. An
        // integer operand has therefore already lost its fraction before Precision sees it.
        Object ox = EXP(X);
        ox = EPLIConversion.Precision(ox,  P,  Q);
        return ox;
    }

    /**LOG implements the EPLI LOG builtin function*/
    public static Object LOG(Object X)
    {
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
            // Math.log returns -Infinity for 0 and NaN for negative arguments, and these reach
            // CheckSize before any cast.
            X = EPLIConversion.CheckSize(Math.log(dx));
            return X;
        case FIXEDDEC:
            dx = ((BigDecimal) X).doubleValue();
            // Unlike EXP, this case keeps the operand's own precision and scale. For X = 2.50, the
            // logarithm is cut to 3 significant digits and returned with scale 2.
            X = new BigDecimal(EPLIConversion.CheckSize(Math.log(dx)),new MathContext(((BigDecimal)X).precision(),
                    EPLI.RoundingTruncation)).setScale(((BigDecimal)X).scale(),EPLI.RoundingTruncation);
            return X;
        case FIXEDBINpq:
            dx = ((FixedBin) X).doubleValue();
            X = FixedBin.valueOf(EPLIConversion.CheckSize(Math.log(dx)),((FixedBin)X).precision(),((FixedBin)X).scale());
            return X;
        case COMPLEX:
            dx = ((Complex) X).doubleValue();
            X = Complex.valueOf(EPLIConversion.CheckSize(Math.log(dx)),(double)0.0);
            return X;
        case PICTURE:
            dx = ((Picture) X).doubleValue();
            X = Picture.valueOf(((Picture) X).getPicture(),EPLIConversion.CheckSize(Math.log(dx)));
            return X;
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
        // Only the BIT1 case breaks out of the switch and reaches this point.
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                (Condition) null, X.getClass().getName());

        return null;    }

    /**LOG implements the EPLI LOG builtin function*/
    public static Object LOG(Object X, int P, int Q)
    {
        // As with EXP, P and Q are applied only after the result has been cast back to the
        // operand's type.
        Object ox = LOG(X);
        ox = EPLIConversion.Precision(ox,  P,  Q);
        return ox;
    }

    /**FIXEDDEC implements the EPLI FIXEDDEC builtin function*/
    public static BigDecimal FIXEDDEC(Object X, int P, int Q)
    {
        // Any exception in the conversion, including a negative P or a NaN or infinite float, is
        // raised as a CONVERSION condition and null is returned.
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
                // A FIXEDDEC operand is returned unchanged, and neither P nor Q is applied.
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
            case BIT1:
                Boolean bx = (Boolean) X;
                bdx = bx ? new BigDecimal(1) : new BigDecimal(0);
                break;
            default:
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                        (Condition) null, X.getClass().getName());
                return null;
            }

            // Only BIT1 breaks out of the switch, so a BIT1 operand raises CONVERSION here.
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,
                    (Condition) null, X.getClass().getName());
            return null;
        }
        catch(Exception e)
        {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,(Condition) null,"FIXED DECIMAL");
            return null;
        }
    }

    /**FLOATDEC implements the EPLI FLOATDEC builtin function*/
    public static BigDecimal FLOATDEC(Object X, int P, int Q)
    {
        try
        {
            MathContext mc = new MathContext(P, EPLI.RoundingTruncation);
            BigDecimal result;

            double dx;
            BigDecimal bdx;

            // Conversion follows the same rules as FIXEDDEC: P significant digits, then exactly Q
            // fraction digits.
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
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,(Condition) null,"FIXED DECIMAL");
            return null;
        }
    }

    /**CHARACTER implements the EPLI CHARACTER builtin function*/
    public static String CHARACTER(Object X, int Y)
    {
        // A length of 0 yields the empty string even for a null X; otherwise X must be non-null. A
        // positive Y shorter than the text truncates it. A Y at or above the length, or a negative
        // Y, returns the whole text unpadded: "ABCDE" with 3 gives "ABC" and with 8 gives "ABCDE".
        if(Y == 0) return "";
        String ret = X.toString();
        if(Y > 0 && Y < ret.length())
        {
            ret = ret.substring(0, Y);
        }
        return ret;
    }

    /**HEX returns the hex digits of X, inserting the first character of Y after every 8 bytes*/
    public static String HEX(Object X, String Y)
    {
        ByteBuilder bb = new ByteBuilder();
        bb.append(X);

        byte[] array = bb.toBytes();
        int n;
        byte b;

        // Only the first character of Y is used as the separator. An empty Y is treated like null,
        // so no separators are written.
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
        int mod8 = 0;
        for(byte element : array)
        {
            b = element;
            // Masking with 0xF removes the sign bits that >> copies in for negative bytes. 0xF0 is
            // -16, shifts to -1, and masks to 15, which prints as F.
            n = (b >> 4) & 0xF;
            // Digits above 9 are written as upper-case A to F.
            if(n < 10) ret.append((char)('0'+n));
            else ret.append((char)('A'+(n-10)));

            n = b&0xF;
            if(n < 10) ret.append((char)('0'+n));
            else ret.append((char)('A'+(n-10)));
            if(Y != null)
            {
                // The separator follows every eighth byte, including the last byte when the count
                // is a multiple of 8. So 8 bytes give 16 digits and a trailing separator.
                mod8++;
                if((mod8%8) == 0) ret.append(Y);
            }
        }

        return ret.toString();
    }

    /**
     * Converts X through its string form into a FixedBin. P and Q count binary digits and are
     * turned into decimal digit counts before construction. Any exception is raised as a
     * CONVERSION condition and null is returned.
     */
    public static FixedBin FIXEDBIN(Object X, int P, int Q)
    {
        try
        {
            //binary digits to decimal digits
            P = (int)(P*1.0/3.32);
            // 3.32 approximates log2(10), and the int cast drops the fraction. P=31 gives 9
            // decimal digits, and any Q from 0 to 3 gives 0.
            Q = (int)(Q*1.0/3.32);
            FixedBin result = new FixedBin(X.toString(),P, Q);
            return result;
        }
        catch(Exception e)
        {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE,(Condition) null,"FIXED DECIMAL");
            return null;
        }
    }

}
