package com.welbenex.epli.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaType;

/**
 * A field of a Java object (a PL/I variable of the generated class) in the EPLI debug model; the
 * field queries go to the wrapped JDT field variable.
 */
public class EPLIFieldVariable extends EPLIVariable implements IEPLIFieldVariable
{
	/**
	 * Kept typed so the field queries need no cast.
	 */
	private IJavaFieldVariable javaFieldVariable;

	/**
	 * A field reached as a child of a value.
	 */
	public EPLIFieldVariable(EPLIValue value, IJavaFieldVariable javaFieldVariable)
	{
		super(value, javaFieldVariable);
		this.javaFieldVariable = javaFieldVariable;
	}

	/**
	 * A field listed directly under a stack frame.
	 */
	public EPLIFieldVariable(EPLIStackFrame frame, IJavaFieldVariable javaFieldVariable)
	{
		super(frame, javaFieldVariable);
		this.javaFieldVariable = javaFieldVariable;
	}

	public IJavaType getDeclaringType()
	{
		return javaFieldVariable.getDeclaringType();
	}

	public IJavaObject getReceiver()
	{
		return javaFieldVariable.getReceiver();
	}

	public IJavaReferenceType getReceivingType()
	{
		return javaFieldVariable.getReceivingType();
	}

	/**
	 * Throws DebugException when the target cannot be queried.
	 */
	public boolean isVolatile() throws DebugException
	{
		return javaFieldVariable.isVolatile();
	}

	public boolean isTransient() throws DebugException
	{
		return javaFieldVariable.isTransient();
	}
}
