package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;

/**
 * The "flyweight" instance of this class is to be
 * used when an Array Bounds Exception occurs.  This object will
 * take in updates via the move method, but ignore them.
 * <p>
 * The run-time may be started in "quiet mode".
 * In the normal case, it will report a runtime error when
 * the programmer tries to store into an out of bound index.
 * In mode 1, it will also log a warning with the caller's location.
 * In mode 2, it will not display any message.
 */
public class ArrayIndexOutOfBoundsVariable extends Numeric
{
	static final long serialVersionUID = 1L;

	/**
	 * Shared by every instance and every thread; 0 reports a runtime error, 1 also logs the
	 * caller's location, 2 silently ignores the store.
	 */
	static int mode = 0;

/**
 * ArrayIndexOutOfBoundsVariable
 * set the quiet mode
 */
public static void setQuietMode(int mode)
{
	/*
	 *  mode 0 - report runtime error
	 *  mode 1 - log warning and report runtime error
	 *  mode 2 - do not output message, but continue
	 */
	ArrayIndexOutOfBoundsVariable.mode = mode;
}

/**
 * ArrayIndexOutOfBoundsVariable
 * 
 */
public ArrayIndexOutOfBoundsVariable()
{
	// Built on its own zero-length memory so nothing this object does can touch real program
	// storage.
	super("0");
	this.pointerMemory = new Memory(0, new String[0]);
	this.pointerAddress = 0;
}

	/**
	 * Called by every move and by getAddress; each caller then returns normally, so in mode 2 the
	 * write is simply discarded.
	 */
	private void invalid()
	{
	/*
	 *  mode 0 - report runtime error
	 *  mode 1 - log warning and report runtime error
	 *  mode 2 - do not output message, but continue
	 */
		if(mode == 1 && LogSetup.IS_LOGGING_INFO)
		{
			//get the current stack trace
			StackTraceElement element = new Throwable().getStackTrace()[2];

			// Frame 2 skips invalid() and the move or getAddress that called it, so the line
			// reported is where the program stored into the out-of-bound element.
			LogSetup.LOGGER.info(
				"Warning! Attempt to modify value returned by ArrayIndexOutofBounds at line ["
				+element.getLineNumber()
				+"] in method ["
				+element.getMethodName()
				+"]. \nSource file:"
				+element.getFileName()
				+"\n\n");
				
		}
		// Mode 1 logs and still reports the error; only mode 2 suppresses it.
		if(mode != 2)
		{
			CobolException.runtimeError("*** TABLE INDEX BOUND EXCEPTION ***", null);
		}
	}

/**
 * move
 * 
 * @param x char[]
 * 
 * @return Variable
 */
public Variable move(char[] x)
{
	invalid();
	return this;
}

/**
 * move
 * 
 * @param x char[]
 * @param l int
 * 
 * @return Variable
 */
public Variable move(char[] x, int l)
{
	invalid();
	return this;
}

/**
 * move
 * 
 * @param x char[]
 * @param i int
 * @param l int
 * 
 * @return Variable
 */
public Variable move(char[] x, int i, int l)
{
	invalid();
	return this;
}

/**
 * move
 * 
 * @param x byte[]
 * 
 * @return Variable
 */
public Variable move(byte[] x)
{
	invalid();
	return this;
}

/**
 * move
 * 
 * @param x byte[]
 * @param l int
 * 
 * @return Variable
 */
public Variable move(byte[] x, int l)
{
	invalid();
	return this;
}

/**
 * move
 * 
 * @param x byte[]
 * @param i int
 * @param l int
 * 
 * @return Variable
 */
public Variable move(byte[] x, int i, int l)
{
	invalid();
	return this;
}

/**
 * move
 * 
 * @param x String
 * 
 * @return Variable
 */
public Variable move(String x)
{
	invalid();
	return this;
}

/**
 * move
 * 
 * @param x Variable
 * 
 * @return Variable
 */
public Variable move(Variable x)
{
	invalid();
	return this;
}

/**
 * move
 * 
 * @param x Numeric
 * 
 * @return Variable
 */
public Variable move(Numeric x)
{
	invalid();
	return this;
}

/**
 * getAddress ALWAYS returns zero
 * 
 * @return int
 */
public int getAddress()
{
	// Reading the address counts as an attempt to modify the slot, so it raises the same report as
	// a move.
	invalid();
	return 0;
}

/**
 * getType  ALWAYS returns -1
 * 
 * @return int
 */
public int getType()
{
	// Reads are never reported; type, length, decimals and the numeric conversions all answer with
	// -1, zero or false.
	return -1;
}

/**
 * getLength - ALWAYS returns 0
 * 
 * @return int
 */
public int getLength()
{
	return 0;
}

	@Override
	public int getDecimalPositions()
	{
		return 0;
	}

/**
 * toByteArray
 * 
 * @return byte[]
 */
public byte[] toByteArray()
{
	// Callers of toByteArray, toBigDecimal, toText and getElements receive null here, not an empty
	// value.
	return null;
}

/**
 * toByteArray
 * 
 * @param buffer byte[]
 * @param startDisplacement int
 * @param itemSize int
 */
public void toByteArray(byte[] buffer, int startDisplacement, int itemSize)
{
	//do nothing - this is always garbage
}

/**
 * fromByteArray
 * 
 * @param buffer byte[]
 * @param displacement int
 * @param itemSize int
 */
public void fromByteArray(byte[] buffer, int displacement, int itemSize)
{
	//do nothing - this is always garbage
}


/**
 * toBoolean
 * 
 * @return boolean
 */
public boolean toBoolean()
{
	return false;
}

/**
 * toByte
 * 
 * @return byte
 */
public byte toByte()
{
	return 0;
}

/**
 * toChar
 * 
 * @return char
 */
public char toChar()
{
	return '\0';
}

/**
 * toShort
 * 
 * @return short
 */
public short toShort()
{
	return 0;
}

/**
 * toInt
 * 
 * @return int
 */
public int toInt()
{
	return 0;
}

/**
 * toLong
 * 
 * @return long
 */
public long toLong()
{
	return 0;
}

/**
 * toFloat
 * 
 * @return float
 */
public float toFloat()
{
	return (float)0.0;
}

/**
 * toDouble
 * 
 * @return double
 */
public double toDouble()
{
	return 0.0;
}

/**
 * toBigDecimal
 * 
 * @return BigDecimal
 */
public BigDecimal toBigDecimal()
{
	return null;
}

/**
 * toDatatype
 * 
 * @return IDatatype
 */
public IDatatype toDatatype()
{
	// Returns itself so conversion chains keep landing on the same discard object.
	return this;
}

/**
 * toText
 * 
 * @return String
 */
public String toText()
{
	return null;
}

/**
 * fromBoolean
 * 
 * @param value boolean
 */
public void fromBoolean(boolean value)
{
}

/**
 * fromByte
 * 
 * @param value byte
 */
public void fromByte(byte value)
{
}

/**
 * fromChar
 * 
 * @param value char
 */
public void fromChar(char value)
{
}

/**
 * fromShort
 * 
 * @param value short
 */
public void fromShort(short value)
{
}

/**
 * fromInt
 * 
 * @param value int
 */
public void fromInt(int value)
{
}

/**
 * fromLong
 * 
 * @param value long
 */
public void fromLong(long value)
{
}

/**
 * fromFloat
 * 
 * @param value float
 */
public void fromFloat(float value)
{
}

/**
 * fromDouble
 * 
 * @param value double
 */
public void fromDouble(double value)
{
}

/**
 * fromBigDecimal
 * 
 * @param value BigDecimal
 */
public void fromBigDecimal(BigDecimal value)
{
}

/**
 * fromDatatype
 * 
 * @param value IDatatype
 */
public void fromDatatype(IDatatype value)
{
}

/**
 * fromText
 * 
 * @param value String
 */
public void fromText(String value)
{
}

/**
 * getElements
 * 
 * @return Object[]
 */
public Object[] getElements()
{
	return null;
}


/**
 * garbage
 */
public final static ArrayIndexOutOfBoundsVariable garbage = new ArrayIndexOutOfBoundsVariable();

}
