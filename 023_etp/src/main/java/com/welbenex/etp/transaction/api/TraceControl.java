package com.welbenex.etp.transaction.api;

/**
 * Switch for the trace calls the generated programs hold.
 */
public interface TraceControl
{
	/**
	 * This is a compile-time constant that is copied into the code using it, so changing it needs
	 * that code recompiled.
	 */
	public static final boolean TRACE_ENABLED = true;
}
