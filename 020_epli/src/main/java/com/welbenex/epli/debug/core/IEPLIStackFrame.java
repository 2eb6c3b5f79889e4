package com.welbenex.epli.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

/**
 * Stack frame within the EPLI model that wraps a JDT frame and carries the SMAP data needed to map
 * it back to PL/I source.
 */
public interface IEPLIStackFrame extends IJavaStackFrame
{
    /**
     * Returns the delegate <code>IJavaStackFrame</code> this <code>EPLIStackFrame</code> is delegating to. 
     *  
     * @return the delegate <code>IJavaStackFrame</code>
     */
    IJavaStackFrame getJavaStackFrame();
    
    /**
     * Return the file path to the SMAP file.
     * 
     * @return the absolute path to the SMAP file.
     */
    String getSMAPSourcePath();
    
    /**
     * Return the PLI source fileId.
     * 
     * @return an integer file Id.
     */
    int getFileId() throws DebugException;
    
    /**
     * Return whether this stack frame "is" a PLI stack frame.
     * 
     * @return a boolean value.
     */
    boolean isEPLISource();
    
    /**
     * Return the <code>IEPLIThread</code> that this stack frame is part of.
     * 
     * @return the owning <code>IEPLIThread</code>
     */
    IEPLIThread getEPLIThread();
    
    /**
     * Return the scope number of this stack frame.
     * 
     * @return an integer scope number.
     */
    int getScopeNumber();
}
