package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * A thread of the COBOL debug model over a Java thread.
 */
public interface ICobolThread extends IJavaThread {
	/**
	 * The Java thread this thread is over.
	 */
	IJavaThread getJavaThread();
}
