package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * A variable of the COBOL debug model over a Java variable.
 */
public interface ICobolVariable extends IJavaVariable {
	/**
	 * The Java variable this variable is over.
	 */
	IJavaVariable getJavaVariable();

	/** The value of the model for a value of the Java variable. */
	IJavaValue createCobolValue(IJavaValue value);
}
