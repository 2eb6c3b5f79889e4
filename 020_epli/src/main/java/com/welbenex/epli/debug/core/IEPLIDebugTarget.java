package com.welbenex.epli.debug.core;

import org.eclipse.jdt.debug.core.IJavaDebugTarget;

/**
 * Debug target within the EPLI debug model, backed by a JDT target.
 */
public interface IEPLIDebugTarget extends IJavaDebugTarget
{

    /**
     * Returns the delegate <code>IJavaDebugTarget</code> this <code>EPLIDebugTarget</code> is delegating to.
     * 
     * @return the delegate <code>IJavaDebugTarget</code>
     */
    IJavaDebugTarget getJavaDebugTarget();

}
