package com.welbenex.ecs.exec;

/**
 * Marks a screen control that a program does its ACCEPT and DISPLAY through
 * ({@code jfc.LComponent} and its widgets).
 */
public interface TermComponent {

	/** Whether the control, or a control inside it, has the keyboard focus. */
	boolean hasFocusChild();
}
