package com.welbenex.epli.debug.core;

import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * Variable within the EPLI model that delegates to a JDT variable; exactly one of getEPLIValue and
 * getEPLIStackFrame gives its parent.
 */
public interface IEPLIVariable extends IJavaVariable
{
    /**
     * Returns the <code>IJavaVariable</code> this <code>EPLIVariable</code> is delegating to. 
     *  
     * @return the delegate <code>IJavaVariable</code>
     */
    IJavaVariable getJavaVariable();
    
    /**
     * Returns the parent <code>IEPLIValue</code> of this variable, 
     * or <code>null</code> if this variable belongs to a stack frame.
     * 
     * @return the parent <code>IEPLIValue</code> or <code>null</code> 
     */
    IEPLIValue getEPLIValue(); 
    
    /**
     * Returns the parent <code>IEPLIStackFrame</code> of this variable,
     * or <code>null</code> if this variable belongs to a value.
     * 
     * @return the parent <code>IEPLIStackFrame</code> or <code>null</code>
     */
    IEPLIStackFrame getEPLIStackFrame();
    

    /**
     * Wraps a given java value in a PLI value.
     * 
     * @return an <code>IEPLIValue</code>
     */
    IEPLIValue createEPLIValue(IJavaValue value);
}
