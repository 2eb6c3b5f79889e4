package com.welbenex.ecs.exec;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

/**
 * What ended (or is reported to) an ACCEPT on a window: the handle of the control, the exception
 * value (the key or the reason, as in CRT STATUS) and the event type with its data.
 */
public class AcceptEvent {

	private Handle source;
	private int exceptionValue;
	private int eventType;
	private AWTEvent awtEvent;
	private int eventData1;
	private int eventData2;
	/**
	 * An event ends the ACCEPT unless setTerminatingEvent(false) is called.
	 */
	private boolean terminating = true;

	public AcceptEvent(Handle source, int exceptionValue) {
		this.source = source;
		this.exceptionValue = exceptionValue;
	}

	/** A key that terminates a field: the exception value is the key's code. */
	public AcceptEvent(Handle source, KeyEvent key) {
		// The key code becomes the exception value, and the key event is kept as the event.
		this(source, key.getKeyCode());
		awtEvent = key;
	}

	public AcceptEvent(Handle source, int exceptionValue, int eventType, AWTEvent event) {
		// Both event data values are 0 here.
		this(source, exceptionValue, eventType, event, 0, 0);
	}

	public AcceptEvent(Handle source, int exceptionValue, int eventType, AWTEvent event, int data1, int data2) {
		this(source, exceptionValue);
		this.eventType = eventType;
		this.awtEvent = event;
		this.eventData1 = data1;
		this.eventData2 = data2;
	}

	public Handle getSource() {
		return source;
	}

	public void setSource(Handle source) {
		this.source = source;
	}

	public int getExceptionValue() {
		return exceptionValue;
	}

	public void setExceptionValue(int value) {
		exceptionValue = value;
	}

	public boolean isTerminating() {
		return terminating;
	}

	public void setTerminatingEvent(boolean state) {
		terminating = state;
	}
}
