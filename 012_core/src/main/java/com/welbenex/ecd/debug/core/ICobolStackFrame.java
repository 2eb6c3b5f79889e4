package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaStackFrame;

/**
 * A stack frame of the COBOL debug model over a Java stack frame.
 */
public interface ICobolStackFrame extends IJavaStackFrame {
	/**
	 * The COBOL thread the frame belongs to.
	 */
	ICobolThread getCobolThread();
}
