package com.welbenex.ecd.internal.debug.core.model;

import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * A variable of a COBOL stack frame over a Java field.
 */
public class CDIFieldVariable extends CDIVariable {

	/**
	 * createCobolVariable makes this one for Java field variables. It has no behaviour of its own.
	 */
	public CDIFieldVariable(CDIStackFrame frame, IJavaVariable javaVariable) {
		super(frame, javaVariable);
	}
}
