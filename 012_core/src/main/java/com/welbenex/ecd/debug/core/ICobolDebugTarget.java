package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;

/**
 * The COBOL debug target over a Java debug target.
 */
public interface ICobolDebugTarget extends IJavaDebugTarget, IBreakpointListener {
}
