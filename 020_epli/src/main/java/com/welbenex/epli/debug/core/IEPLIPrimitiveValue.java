package com.welbenex.epli.debug.core;

import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;

/**
 * Primitive value within the EPLI model that delegates to a JDT primitive value, keeping Java
 * primitive operations available.
 */
public interface IEPLIPrimitiveValue extends IJavaPrimitiveValue, IEPLIValue
{
    /**
     * Returns the IJavaPrimitiveValue this <code>IEPLIPrimitiveValue</code> is delegating to.
     *
     * @return the underlying <code>IJavaPrimitiveValue</code>
     */
    IJavaPrimitiveValue getJavaPrimitiveValue();
}
