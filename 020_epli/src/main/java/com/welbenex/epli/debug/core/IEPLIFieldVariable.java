/*
 * Combines the PL/I variable contract with the JDT field-variable contract, adding nothing.
 */
package com.welbenex.epli.debug.core;

import org.eclipse.jdt.debug.core.IJavaFieldVariable;

public interface IEPLIFieldVariable extends IEPLIVariable, IJavaFieldVariable
{

}
