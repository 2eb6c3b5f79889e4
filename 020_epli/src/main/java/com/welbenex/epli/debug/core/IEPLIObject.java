package com.welbenex.epli.debug.core;

import org.eclipse.jdt.debug.core.IJavaObject;

/**
 * Object value within the EPLI model that delegates to a JDT object.
 */
public interface IEPLIObject extends IJavaObject, IEPLIValue
{
    /**
     * Returns the IJavaObject this <code>IEPLIObject</code> is delegating to.
     * 
     * @return the underlying <code>IJavaObject</code>
     */
    IJavaObject getJavaObject();
}
