/*
 * Lets the EPLI debug model show and edit a Java array. Reads, writes and size queries pass
 * straight to the held JDT array. The plain value getters return JDT values as they are, and only
 * the variable getters wrap their results in the EPLI model, with this array value as their
 * parent.
 */
package com.welbenex.epli.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * A Java array value in the EPLI debug model; the array operations go to the wrapped JDT array,
 * and its element variables come wrapped in the EPLI model.
 */
public class EPLIArrayValue extends EPLIObjectValue implements IEPLIArray
{
	/**
	 * This is the object also given to the superclass constructor, kept with its array type so the
	 * array calls need no cast.
	 */
	private IJavaArray javaArray;

	public EPLIArrayValue(EPLIVariable variable, IJavaArray javaArray)
	{
		super(variable, javaArray);
		this.javaArray = javaArray;
	}

	public IJavaValue[] getValues() throws DebugException
	{
		return javaArray.getValues();
	}

	public IVariable getVariable(int offset) throws DebugException
	{
		// The cast relies on the JDT array's element variables being IJavaVariable.
		return EPLIVariable.createEPLIVariable(this, (IJavaVariable) javaArray.getVariable(offset));
	}

	public IVariable[] getVariables(int offset, int length) throws DebugException
	{
		// The result keeps the order and length of the JDT slice: offset 2 and length 3 give EPLI
		// variables for elements 2, 3 and 4.
		IVariable[] javaVariables = javaArray.getVariables(offset, length);
		IVariable[] variables = new IVariable[javaVariables.length];
		for (int i = 0; i < javaVariables.length; i++)
			variables[i] = EPLIVariable.createEPLIVariable(this, (IJavaVariable) javaVariables[i]);
		return variables;
	}

	public int getSize() throws DebugException
	{
		return javaArray.getSize();
	}

	public int getInitialOffset()
	{
		return javaArray.getInitialOffset();
	}

	public IJavaValue getValue(int index) throws DebugException
	{
		// Unlike getVariable, this returns the raw JDT value without an EPLI wrapper.
		return javaArray.getValue(index);
	}

	public int getLength() throws DebugException
	{
		return javaArray.getLength();
	}

	public void setValue(int index, IJavaValue value) throws DebugException
	{
		javaArray.setValue(index, value);
	}

	public void setValues(IJavaValue[] values) throws DebugException
	{
		javaArray.setValues(values);
	}

	public void setValues(int offset, int length, IJavaValue[] values, int startOffset) throws DebugException
	{
		javaArray.setValues(offset, length, values, startOffset);
	}
}
