/*
 * Presents a JDT Java variable as a PL/I debug-model variable whose parent is either a stack frame
 * or a value; each constructor sets exactly one of the two. Queries and updates are passed through
 * to the wrapped Java variable. The static factories pick the field or plain variant and the
 * parent. getValue wraps the Java value read from the variable in the EPLI value type matching its
 * kind, and keeps that wrapper until the underlying Java value object changes.
 */
package com.welbenex.epli.debug.core;

import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

public class EPLIVariable extends DebugElement implements IEPLIVariable
{
    /**
     * Debug target of the parent frame or value, returned by getDebugTarget in place of the Java
     * variable's target that is handed to the superclass.
     */
    private IDebugTarget fDebugTarget;
    private IEPLIStackFrame epliStackFrame;
    /**
     * Parent value when this variable is a member of a value; stays null for frame-owned
     * variables, just as epliStackFrame stays null for value-owned ones.
     */
    private IEPLIValue epliValue;
    private IJavaVariable javaVariable;
    /**
     * Cached wrapper around the last Java value read, reused by getValue while that Java value is
     * the same object.
     */
    private IEPLIValue fValue;
    
    public EPLIVariable(EPLIStackFrame epliStackFrame, IJavaVariable javaVariable)
    {
        super(javaVariable.getDebugTarget());
        // The parent's target must be an EPLIDebugTarget, otherwise this cast throws
        // ClassCastException and no variable is built.
        fDebugTarget = (EPLIDebugTarget)epliStackFrame.getDebugTarget();
        this.epliStackFrame = epliStackFrame;
        this.javaVariable = javaVariable;
    }
    
    public EPLIVariable(EPLIValue epliValue, IJavaVariable javaVariable)
    {
        super(javaVariable.getDebugTarget());
        fDebugTarget = (EPLIDebugTarget)epliValue.getDebugTarget();
        this.epliValue = epliValue;
        this.javaVariable = javaVariable;
    }

    @Override
    public IDebugTarget getDebugTarget()
    {
        return fDebugTarget;
    }

    static IEPLIVariable createEPLIVariable(EPLIStackFrame frame, IJavaVariable variable) throws DebugException
    {
        return createEPLIVariable(null, frame, variable);
    }

    /**
     * Java field variables become EPLIFieldVariable and all others EPLIVariable; a null frame
     * means the value is the parent, which is why each public overload passes null for the parent
     * it lacks.
     */
    private static IEPLIVariable createEPLIVariable(EPLIValue value, EPLIStackFrame frame, IJavaVariable variable) throws DebugException
    {
        EPLIVariable result = null;

        if ((variable instanceof IJavaFieldVariable)) {
            if (null == frame) {
                result = new EPLIFieldVariable(value, (IJavaFieldVariable)variable);
            } else {
                result = new EPLIFieldVariable(frame, (IJavaFieldVariable)variable);
            }
        } else if (null == frame) {
            result = new EPLIVariable(value, variable);
        } else {
            result = new EPLIVariable(frame, variable);
        }
        return (IEPLIVariable)result;
    }

    static IEPLIVariable createEPLIVariable(EPLIValue value, IJavaVariable variable) throws DebugException
    {
        return createEPLIVariable(value, null, variable);
    }

    /**
     * IJavaArray extends IJavaObject, so the array test must come before the object test or arrays
     * would be wrapped as plain objects; any other kind, including a null reference, falls back to
     * EPLIValue.
     */
    public IEPLIValue createEPLIValue(IJavaValue value)
    {
        if (((value instanceof IJavaArray))) {
            return new EPLIArrayValue(this, (IJavaArray)value);
        }
        if (((value instanceof IJavaObject))) {
            return new EPLIObjectValue(this, (IJavaObject)value);
        }
        if (((value instanceof IJavaPrimitiveValue))) {
            return new EPLIPrimitiveValue(this, (IJavaPrimitiveValue)value);
        }
        return new EPLIValue(this, value);
    }

    public String getGenericSignature() throws DebugException
    {
        return javaVariable.getGenericSignature();
    }

    public IJavaType getJavaType() throws DebugException
    {
        return javaVariable.getJavaType();
    }

    public String getSignature() throws DebugException
    {
        return javaVariable.getSignature();
    }

    public boolean isLocal() throws DebugException
    {
        return false;
    }

    public IValue getValue() throws DebugException
    {
        IJavaValue value = (IJavaValue)javaVariable.getValue();
        // Identity comparison: when the variable now holds a different Java value object, a fresh
        // wrapper is built; otherwise callers get the same cached IValue instance.
        if ((null == fValue) || (fValue.getJavaValue() != value))
        {
            fValue = createEPLIValue(value);
        }
        return fValue; 
    }

    public String getName() throws DebugException
    {
        return javaVariable.getName();
    }

    public String getReferenceTypeName() throws DebugException
    {
        return javaVariable.getReferenceTypeName();
    }

    public boolean hasValueChanged() throws DebugException
    {
        return javaVariable.hasValueChanged();
    }

    public String getModelIdentifier()
    {
        // Reports the plugin's identifier as the debug model, not that of the wrapped Java
        // variable.
        return EPLIPlugin.getUniqueIdentifier();
    }

    public void setValue(String expression) throws DebugException
    {
        javaVariable.setValue(expression);
    }

    public void setValue(IValue value) throws DebugException
    {
        // EPLI wrappers are unwrapped so the Java variable receives a value from its own Java
        // model rather than the wrapper.
        if (value instanceof IEPLIValue) {
            IEPLIValue epliValue = (IEPLIValue)value;
            javaVariable.setValue(epliValue.getJavaValue());
        } else {
            javaVariable.setValue(value);
        }
    }

    public boolean supportsValueModification()
    {
        return javaVariable.supportsValueModification();
    }

    public boolean verifyValue(String expression) throws DebugException
    {
        return javaVariable.verifyValue(expression);
    }

    public boolean verifyValue(IValue value) throws DebugException
    {
        // Same unwrapping as setValue(IValue), so verification and assignment judge the same
        // value.
        if (value instanceof IEPLIValue) {
            IEPLIValue epliValue = (IEPLIValue)value;
            return javaVariable.verifyValue(epliValue.getJavaValue());
        }
        return javaVariable.verifyValue(value);
    }

    public boolean isFinal() throws DebugException
    {
        return false;
    }

    public boolean isPackagePrivate() throws DebugException
    {
        return javaVariable.isPackagePrivate();
    }

    public boolean isPrivate() throws DebugException
    {
        return javaVariable.isPrivate();
    }

    public boolean isProtected() throws DebugException
    {
        return javaVariable.isProtected();
    }

    public boolean isPublic() throws DebugException
    {
        return javaVariable.isPublic();
    }

    public boolean isStatic() throws DebugException
    {
        return false;
    }

    public boolean isSynthetic() throws DebugException
    {
        return javaVariable.isSynthetic();
    }

    public IJavaVariable getJavaVariable()
    {
        return javaVariable;
    }

    public IEPLIValue getEPLIValue()
    {
        return epliValue;
    }

    public IEPLIStackFrame getEPLIStackFrame()
    {
        return epliStackFrame;
    }

}
