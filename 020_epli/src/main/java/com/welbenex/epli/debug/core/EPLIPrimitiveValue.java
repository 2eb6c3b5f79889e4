/*
 * Wraps an IJavaPrimitiveValue as an EPLI value and hands it to EPLIValue as well. Each typed
 * getter just returns the wrapped value's result, so any conversion between primitive types is
 * done by the wrapped value.
 */
package com.welbenex.epli.debug.core;

import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;

public class EPLIPrimitiveValue extends EPLIValue implements IEPLIPrimitiveValue
{
	private IJavaPrimitiveValue javaPrimitiveValue;

	public EPLIPrimitiveValue(EPLIVariable variable, IJavaPrimitiveValue javaPrimitiveValue)
	{
		super(variable, javaPrimitiveValue);
		this.javaPrimitiveValue = javaPrimitiveValue;
	}

	@Override
	public boolean getBooleanValue()
	{
		return javaPrimitiveValue.getBooleanValue();
	}

	@Override
	public byte getByteValue()
	{
		return javaPrimitiveValue.getByteValue();
	}

	@Override
	public char getCharValue()
	{
		return javaPrimitiveValue.getCharValue();
	}

	@Override
	public double getDoubleValue()
	{
		return javaPrimitiveValue.getDoubleValue();
	}

	@Override
	public float getFloatValue()
	{
		return javaPrimitiveValue.getFloatValue();
	}

	@Override
	public int getIntValue()
	{
		return javaPrimitiveValue.getIntValue();
	}

	@Override
	public long getLongValue()
	{
		return javaPrimitiveValue.getLongValue();
	}

	@Override
	public short getShortValue()
	{
		return javaPrimitiveValue.getShortValue();
	}

	@Override
	public IJavaPrimitiveValue getJavaPrimitiveValue()
	{
		return javaPrimitiveValue;
	}
}
