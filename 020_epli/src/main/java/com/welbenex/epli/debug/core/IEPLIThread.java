package com.welbenex.epli.debug.core;

import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * Thread within the EPLI model that wraps a JDT thread and hands back that delegate.
 */
public interface IEPLIThread extends IJavaThread
{
    /**
     * Returns the delegate <code>IJavaThread</code> this <code>EPLIThread</code> is delegating to. 
     *  
     * @return the delegate <code>IJavaThread</code>
     */
    IJavaThread getJavaThread();}
