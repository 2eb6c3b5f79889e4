/*
 * Marks PL/I debug-model arrays as JDT Java arrays, adding no members.
 */
package com.welbenex.epli.debug.core;

import org.eclipse.jdt.debug.core.IJavaArray;

public interface IEPLIArray extends IJavaArray
{

}
