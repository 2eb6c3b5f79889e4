/*
 * Keeps a mutable int position with inclusive bounds min..max, starting at 1 whatever bounds are
 * given. The many move, setTo, moveSE, moveSER, add, sub, setUp and setDown overloads assign or
 * adjust that int from other runtime types through their toInt or intValue, and most return this
 * so calls can be chained. Wrap-around happens only in check and in the setUpCheck and
 * setDownCheck methods, and only while max is not below min; the Check methods also require
 * Variable.boundsCheck. Text and byte conversions go through the decimal string form, with one
 * byte per character.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

public final class Index implements IDatatype, Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Used both as the starting index and as the default lower bound.
     */
    private static final int MIN_VAL = 1;
    /**
     * Paired with MIN_VAL in the no-argument constructor, this gives max below min, so every wrap
     * test returns early for such an instance.
     */
    private static final int MAX_VAL = -1;

    /**
     * Every constructor leaves the index at 1, even when 1 lies outside the bounds passed in.
     */
    private int index = MIN_VAL;
    private int min;
    private int max;
    /**
     * Read and cleared only by isSizeError.
     */
    private boolean sizeErrorCondition;

    /**
     * Bounds are ordered whichever way they arrive: Index(1, 10) has setMax below setMin, so it
     * ends with min 1 and max 10.
     */
    public Index(int setMax, int setMin)
    {
        if (setMax < setMin)
        {
            max = setMin;
            min = setMax;
        }
        else
        {
            min = setMin;
            max = setMax;
        }
    }


    /**
     * The lower bound is fixed at 1 and the argument is not checked, so Index(0) gets max 0 below
     * min 1 and wrapping is skipped.
     */
    public Index(int setMax)
    {
        max = setMax;
        min = MIN_VAL;
    }

    public Index()
    {
        max = MAX_VAL;
        min = MIN_VAL;
    }

    /**
     * Copies the bounds as well as the value, unlike setTo and move, which copy only the value;
     * sizeErrorCondition is not copied.
     */
    public void copy(Index r)
    {
        index = r.index;
        min = r.min;
        max = r.max;
    }

    /**
     * Returns a new Numeric holding the current value, not an Index.
     */
    public Numeric copy()
    {
        return new Numeric(index);
    }

    public Bignum toBignum()
    {
        return new Bignum(index);
    }

    public Bignum toModifyBignum()
    {
        return new Bignum(index);
    }


    @Override
    public int toInt()
    {
        return index;
    }

    // wraps the index around when it leaves min..max; true if it was wrapped
    public boolean check()
    {
        // Inverted bounds mean no range, so nothing wraps. Wrapping jumps to the opposite end
        // rather than taking a remainder: with min 1 and max 5, an index of 8 becomes 1 and an
        // index of 0 becomes 5.
        if (max < min)
            return false;

        if (index < min)
        {
            index = max;
            return true;
        }

        if (index > max)
        {
            index = min;
            return true;
        }

        return false;
    }

    public int getMin()
    {
        return min;
    }

    public int getMax()
    {
        return max;
    }

    // accepted forms of MOVE TO
    public Index setTo(Numeric x)
    {
        index = x.toInt();
        return this;
    }

    // accepted forms of MOVE TO
    public Index setTo(int x)
    {
        index = x;
        return this;
    }

    // accepted forms of MOVE TO
    public Index setTo(Index x)
    {
        index = x.index;
        return this;
    }

    /**
     * Adds without any bounds test; setUpCheck is the wrapping form.
     */
    public Index setUp(Numeric x)
    {
        index += x.toInt();
        return this;
    }


    public Index move(int x)
    {
        index = x;
        return this;
    }

    public void set(int x)
    {
        index = x;
    }    

    /**
     * The Bignum is narrowed through its intValue.
     */
    public Index move(Bignum x)
    {
        index = x.intValue();
        return this;
    }

    public Index move(Index x)
    {
        index = x.index;
        return this;
    }

    public Index move(Numeric x)
    {
        index = x.toInt();
        return this;
    }

    public Index move(Variable x)
    {
        index = x.toInt();
        return this;
    }

    // unparsable text sets the index to 0
    public Index move(String stringValue)
    {
        int x = 0;
        try
        {
            // Trimming lets padded text such as " 12 " parse as 12. Null input, text out of int
            // range such as "3000000000", or non-digits all throw inside the try and leave x at 0.
            x = Integer.parseInt(stringValue.trim());
        }
        catch (Exception e)
        {
        }
        index = x;
        return this;
    }

    /**
     * Plain assignment, the same as move; no bounds or size test is made here.
     */
    public Index moveSE(int x)
    {
        index = x;
        return this;
    }     

    public Index moveSE(Index x)
    {
        index = x.index;
        return this;
    } 

    public Index moveSE(Numeric x)
    {
        index = x.toInt();
        return this;
    }     

    public Index moveSE(Bignum x)
    {
        index = x.intValue();
        return this;
    }

    /**
     * Plain assignment as well, with no bounds or size test.
     */
    public Index moveSER(int x)
    {
        index = x;
        return this;
    } 

    public Index moveSER(Index x)
    {
        index = x.index;
        return this;
    } 

    public Index moveSER(Numeric x)
    {
        index = x.toInt();
        return this;
    }

    public Index moveSER(Bignum x)
    {
        index = x.intValue();
        return this;
    }


    // arithmetic
    public Index setUp(int x)
    {
        index += x;
        return this;
    }

    public Index setDown(Numeric x)
    {
        index -= x.toInt();
        return this;
    }

    public Index setDown(int x)
    {
        index -= x;
        return this;
    }

    /**
     * No wrap here; past Integer.MAX_VALUE the value overflows to Integer.MIN_VALUE as Java int
     * arithmetic does.
     */
    public Index next()
    {
        index++;
        return this;
    }

    public Index prev()
    {
        index--;
        return this;
    }

    @Override
    public String toString()
    {
        return String.valueOf(index);
    }

    public String toDisplayString()
    {
        return String.valueOf(index);
    }
 
    public String toNationalString()
    {
        return String.valueOf(index);
    }

    //compare
    public int compare(int n)
    {
        if (index < n)
            return -1;

        if (index > n)
            return 1;

        return 0;
    }

    //compare
    public int compare(Numeric nv)
    {
        int n = nv.toInt();
        if (index < n)
            return -1;

        if (index > n)
            return 1;

        return 0;
    }

    //compare
    public int compare(Variable nv)
    {
        int n = nv.toInt();
        if (index < n)
            return -1;

        if (index > n)
            return 1;

        return 0;
    }

    /**
     * Compares values only; the bounds of either Index play no part.
     */
    public int compare(Index n)
    {
        return compare(n.toInt());
    }



    public Index add(int x)
    {
        index += x;
        return this;
    }


    public Index add(Numeric x)
    {
        index += x.toInt();
        return this;
    }

    public Index add(Variable x)
    {
        index += x.toInt();
        return this;
    }

    /**
     * These two-operand forms overwrite the index with the sum and ignore its old value: add(a, b)
     * with 3 and 4 sets the index to 7 even if it held 100.
     */
    public Index add(DisplayP x, Bignum y)
    {
        index = x.toInt() + y.intValue();
        return this;
    }

    public Index add(Bignum x, DisplayA y)
    {
        index = y.toInt() +  x.intValue();
        return this;
    }

    public Index add(DisplayA x, Bignum y)
    {
        index = x.toInt() + y.intValue();
        return this;
    }

    public Index add(Bignum x, DisplayP y)
    {
        index = x.intValue() + y.toInt();
        return this;
    }

    public Index add(Bignum x, DisplayMVS y)
    {
        index = x.intValue() + y.toInt();
        return this;
    }

    public Index add(Bignum x, Bignum y)
    {
        index =  x.intValue() + y.intValue();
        return this;
    }

    public Index sub(int x)
    {
        index -= x;
        return this;
    }

    public Index sub(Numeric x)
    {
        index -= x.toInt();
        return this;
    }

    public Index sub(Variable x)
    {
        index -= x.toInt();
        return this;
    }


    public void validate()
    {
    }

    /**
     * These are void counterparts of setTo, setUp and setDown and cannot be chained.
     */
    public void setToValue(Numeric x)
    {
        index = x.toInt();
    }

    public void setToValue(int x)
    {
        index = x;
    }

    public void setToValue(Index x)
    {
        index = x.index;
    }

    public void setUpValue(Numeric x)
    {
        index += x.toInt();
    }

    public void setUpValue(int x)
    {
        index += x;
    }

    public void setDownValue(Numeric x)
    {
        index -= x.toInt();
    }


    public void setDownValue(int x)
    {
        index -= x;
    }


    // SET UP with wrap-around when bounds checking is on
    public void setUpCheck(Numeric x)
    {
        index += x.toInt();

        // The addition is already applied, so with bounds checking off an out-of-range value is
        // kept. Example with min 1 and max 10: index 9 plus 3 gives 12, which is above 10, so the
        // index becomes 1.
        if ( !Variable.boundsCheck)
            return;

        if (max < min)
        {
            return;
        }

        if (index < min)
        {
            index = max;
            return;
        }

        if (index > max)
        {
            index = min;
        }

    }

    // SET UP with wrap-around when bounds checking is on
    public void setUpCheck(int x)
    {
        index += x;

        // Same rule as the Numeric overload: add first, then wrap only when Variable.boundsCheck
        // is on and min is not above max.
        if ( !Variable.boundsCheck)
            return;

        if (max < min)
        {
            return;
        }

        if (index < min)
        {
            index = max;
            return;
        }

        if (index > max)
        {
            index = min;
        }

    }


    // SET DOWN with wrap-around when bounds checking is on
    public void setDownCheck(Numeric x)
    {
        index -= x.toInt();

        // Example with min 1 and max 10: index 2 minus 5 gives -3, which is below 1, so the index
        // becomes 10.
        if ( !Variable.boundsCheck)
            return;

        if (max < min)
        {
            return;
        }

        if (index < min)
        {
            index = max;
            return;
        }

        if (index > max)
        {
            index = min;
        }
    }


    // SET DOWN with wrap-around when bounds checking is on
    public void setDownCheck(int x)
    {
        index -= x;

        // Same rule as the Numeric overload, with a plain int step.
        if ( !Variable.boundsCheck)
            return;

        if (max < min)
        {
            return;
        }

        if (index < min)
        {
            index = max;
            return;
        }

        if (index > max)
        {
            index = min;
        }

    }

    /**
     * Reading the flag also clears it, so a second call in a row returns false.
     */
    public final boolean isSizeError()
    {
        if (sizeErrorCondition)
        {
            sizeErrorCondition = false;
            return true;
        }

        return false;
    }

    @Override
    public int getType()
    {
        return 48;
    }


    /**
     * Counts the characters of the decimal text, including any minus sign: -12 gives 3.
     */
    @Override
    public int getLength()
    {
        return toString().length();
    }

    @Override
    public int getSize()
    {
        return toString().length();
    }

    @Override
    public int getDecimalPositions()
    {
        return 0;
    }
    

    @Override
    public byte[] toByteArray()
    {
        // Each character is cast to a byte, so the decimal digits and the minus sign survive the
        // round trip through StringOf.
        String s = toString();

        int length = s.length();
        
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++)
            result[i] = (byte) s.charAt(i);
        
        return result;
        
    }

    /**
     * Writes the first length characters of the decimal text at offset; length must not exceed
     * that text's length, or charAt throws.
     */
    @Override
    public void toByteArray(byte[] buffer, int offset, int length)
    {
        String s = toString();
        
        for (int i = 0; i < length; i++)
            buffer[offset++] = (byte) s.charAt(i);
    }
    
    /**
     * Masking with 0xFF reads each byte as 0..255 before it becomes a char, so negative bytes do
     * not become large chars.
     */
    private static String StringOf(byte[] source)
    {
        int length = source.length;
        char[] dest = new char[length];
        
        for (int i = 0; i < length; i++)
            dest[i] = (char) (source[i] & 0xFF);
        
        return new String(dest);
        
    }
    
    private static String StringOf(byte[] source, int offset, int length)
    {
        char[] dest = new char[length];
        
        for (int i = 0; i < length; i++)
            dest[i] = (char) (source[offset++] & 0xFF);
        
        return new String(dest);
        
    }
    
    /**
     * Bytes that do not form an integer give 0, through move(String).
     */
    @Override
    public void fromByteArray(byte[] source)
    {
        move(StringOf(source));
    }

    @Override
    public void fromByteArray(byte[] source, int offset, int length)
    {
        move(StringOf(source, offset, length));
    }

    @Override
    public String toText()
    {
        return toString();
    }

    @Override
    public void fromText(String value)
    {
        move(value);
    }

    @Override
    public boolean toBoolean()
    {
        return (toInt() != 0);
    }

    /**
     * Narrowing casts keep only the low bits: 300 becomes 44 as a byte.
     */
    @Override
    public byte toByte()
    {
        return (byte) toInt();
    }

    @Override
    public char toChar()
    {
        return (char) toInt();
    }

    @Override
    public short toShort()
    {
        return (short) toInt();
    }

    @Override
    public long toLong()
    {
        return (long) toInt();
    }

    @Override
    public float toFloat()
    {
        return (float) toInt();
    }

    @Override
    public double toDouble()
    {
        return (double) toInt();
    }

    @Override
    public BigDecimal toBigDecimal()
    {
        // Built from the long value, so the result is exact with scale 0.
        return new BigDecimal(BigInteger.valueOf((long) toInt()));
    }

    @Override
    public IDatatype toDatatype()
    {
        return this;
    }

    @Override
    public void fromBoolean(boolean value)
    {
        if (value)
            move(1);
        else
            move(0);
    }

    @Override
    public void fromByte(byte value)
    {
        move(value);
    }

    /**
     * Stores the character code, not the digit: '5' becomes 53.
     */
    @Override
    public void fromChar(char value)
    {
        move(value); 
    }

    @Override
    public void fromShort(short value)
    {
        move(value); 
    }

    @Override
    public void fromInt(int value)
    {
        move(value); 
    }

    @Override
    public void fromLong(long value)
    {
        // The cast keeps the low 32 bits of the long.
        move((int) value); 
    }

    @Override
    public void fromFloat(float value)
    {
        // The cast truncates toward zero; NaN becomes 0 and values past the int range clamp to its
        // limits.
        move((int) value);
    }

    @Override
    public void fromDouble(double value)
    {
        move((int) value);
    }

    @Override
    public void fromBigDecimal(BigDecimal value)
    { 
        // Any fraction is truncated toward zero, e.g. 1.5 becomes 1 and 1E+3 becomes 1000.
        move(value.intValue());        
    }

    @Override
    public void fromDatatype(IDatatype value)
    { 
        // A Variable is read through toInt; any other type goes through its text, so text that is
        // not numeric sets the index to 0.
        if (value instanceof Variable)
        {
            move(((Variable) value).toInt());
        }
        else
        {
            move(value.toString());
        }
    }

    @Override
    public Object[] getElements()
    {
        // Returns null, not an empty array.
        return null; 
    }

    @Override
    public void fromDataPointer(byte[] source)
    {
    }
    
    public void setDataPointer(Object value)
    {
        // A Number is narrowed with intValue; anything else, null included, is turned into text by
        // String.valueOf and parsed by ConvertData.parseInt.
        if (value instanceof Number)
            move(((Number) value).intValue());
        else 
            move(ConvertData.parseInt(String.valueOf(value)));
    }
}
