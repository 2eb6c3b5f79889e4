package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;

/**
 * Reads the operands of an EXEC command: a program passes a data item (IDatatype) or a plain
 * Java value (String, Number, byte[]) for each option.
 */
public class ParameterParser
{
	public static String toString(Object operand)
	{
		if (operand == null) return null;
		if (operand instanceof IDatatype) return ((IDatatype) operand).toText();
		// Bytes are decoded with the platform's default charset.
		if (operand instanceof byte[]) return new String((byte[]) operand);
		return operand.toString();
	}

	public static int toInt(Object operand)
	{
		if (operand instanceof IDatatype) return ((IDatatype) operand).toInt();
		if (operand instanceof Number) return ((Number) operand).intValue();
		// Other values are parsed after trimming, e.g. " 42 " gives 42; non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(toString(operand).trim());
	}

	public static long toLong(Object operand)
	{
		if (operand instanceof IDatatype) return ((IDatatype) operand).toLong();
		if (operand instanceof Number) return ((Number) operand).longValue();
		return Long.parseLong(toString(operand).trim());
	}

	public static byte[] toByteArray(Object operand)
	{
		if (operand == null) return null;
		if (operand instanceof IDatatype) return ((IDatatype) operand).toByteArray();
		// Returned as passed, not copied.
		if (operand instanceof byte[]) return (byte[]) operand;
		// Encoded with the platform's default charset.
		return toString(operand).getBytes();
	}

	/** True where the operand is a data item the service can store a result into. */
	public static boolean isModifiable(Object operand)
	{
		// String, Number and byte[] can't take a result, so services replace them in the operands
		// instead.
		return operand instanceof IDatatype;
	}
}
