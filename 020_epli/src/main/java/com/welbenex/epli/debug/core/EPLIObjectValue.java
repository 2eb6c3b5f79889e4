/*
 * Wraps an IJavaObject as an EPLI value, and hands the same object to EPLIValue through the
 * constructor. Object operations such as field access, collection control, referrers, labels and
 * method invocation are passed straight to the wrapped object. When an EPLIThread is given, both
 * sendMessage overloads pass its underlying Java thread rather than the EPLI wrapper.
 */
package com.welbenex.epli.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;

public class EPLIObjectValue extends EPLIValue implements IEPLIObject
{
	private IJavaObject javaObject;

	public EPLIObjectValue(EPLIVariable variable, IJavaObject javaObject)
	{
		super(variable, javaObject);
		this.javaObject = javaObject;
	}

	@Override
	public String getValueString() throws DebugException
	{
		return super.getValueString();
	}

	@Override
	public IJavaValue getJavaValue()
	{
		return super.getJavaValue();
	}

	@Override
	public void disableCollection() throws DebugException
	{
		javaObject.disableCollection();
	}

	@Override
	public void enableCollection() throws DebugException
	{
		javaObject.enableCollection();
	}

	@Override
	public IJavaFieldVariable getField(String name, boolean superField) throws DebugException
	{
		return javaObject.getField(name, superField);
	}

	@Override
	public IJavaFieldVariable getField(String type, String name) throws DebugException
	{
		return javaObject.getField(type, name);
	}

	@Override
	public IJavaThread getOwningThread() throws DebugException
	{
		return javaObject.getOwningThread();
	}

	@Override
	public IJavaObject[] getReferringObjects(long maxReferrers) throws DebugException
	{
		return javaObject.getReferringObjects(maxReferrers);
	}

	@Override
	public long getUniqueId() throws DebugException
	{
		return javaObject.getUniqueId();
	}

	@Override
	public IJavaThread[] getWaitingThreads() throws DebugException
	{
		return javaObject.getWaitingThreads();
	}

	// The message is sent while holding the lock of the underlying Java thread
	@Override
	public IJavaValue sendMessage(String selector, String signature, IJavaValue[] args, IJavaThread thread, boolean superSend)
			throws DebugException
	{
		// The lock is taken on the same unwrapped thread that is passed to the call. The other
		// sendMessage overload invokes without taking any lock.
		synchronized(thread instanceof EPLIThread ? ((EPLIThread) thread).getJavaThread() : thread)
		{
			return javaObject.sendMessage(
					selector,
					signature,
					args,
					thread instanceof EPLIThread ? ((EPLIThread) thread).getJavaThread() : thread,
					superSend);
		}
	}

	@Override
	public IJavaValue sendMessage(String selector, String signature, IJavaValue[] args, IJavaThread thread, String typeSignature)
			throws DebugException
	{
		return javaObject.sendMessage(
				selector,
				signature,
				args,
				thread instanceof EPLIThread ? ((EPLIThread) thread).getJavaThread() : thread,
				typeSignature);
	}

	@Override
	public IJavaObject getJavaObject()
	{
		// Returns the same instance that was given to the constructor.
		return javaObject;
	}

	@Override
	public String getLabel() throws DebugException
	{
		return javaObject.getLabel();
	}

	@Override
	public void setLabel(String label) throws DebugException
	{
		javaObject.setLabel(label);
	}
}
