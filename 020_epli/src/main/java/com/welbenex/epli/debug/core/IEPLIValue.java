package com.welbenex.epli.debug.core;

import org.eclipse.jdt.debug.core.IJavaValue;

/**
 * Value within the EPLI model that delegates to a JDT value and may point back to the EPLI
 * variable holding it, or to none.
 */
public interface IEPLIValue extends IJavaValue
{
    /**
     * Returns the IJavaValue this <code>IEPLIValue</code> is delegating to. 
     * 
     * @return the underlying <code>IJavaValue</code>
     */
    IJavaValue getJavaValue(); 
    
    /**
     * Returns the IEPLIVariable that this value is associated with.  
     * Returns <code>null</code> if this value is not associated with 
     * a PL/I variable.    
     *
     * @return the IEPLIVariable this value is contained in, or <code>null</code>
     */
    IEPLIVariable getEPLIVariable();

}
