package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaObject;

/**
 * An object value of the COBOL debug model.
 */
public interface ICobolObject extends IJavaObject {
	/**
	 * The COBOL variable this value belongs to.
	 */
	ICobolVariable getCobolVariable();
}
