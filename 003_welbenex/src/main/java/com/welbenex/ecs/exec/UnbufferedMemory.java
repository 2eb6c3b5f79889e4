package com.welbenex.ecs.exec;

/*
 * Memory wrapper that always flushes and never enables buffering.
 */
public class UnbufferedMemory extends Memory {
	public UnbufferedMemory(  ) {
		super();	
		/* Always flush = TRUE */
		alwaysFlush = true;
	}
	public UnbufferedMemory(  int setAvailableMemory ) {
		super(setAvailableMemory, new String[0]);		
		/* Always flush = TRUE */
		alwaysFlush = true;
	}
	public UnbufferedMemory(  int setAvailableMemory, String dataSectionName ) {
		super(setAvailableMemory, dataSectionName);
		/* Always flush = TRUE */
		alwaysFlush = true;
	}
	public UnbufferedMemory(  byte[] data ) {
		super(data);
		/* Always flush = TRUE */
		alwaysFlush = true;
	}
	public UnbufferedMemory(  boolean decimalIsComma ) {
		super(decimalIsComma);
		/* Always flush = TRUE */
		alwaysFlush = true;
	}

	public UnbufferedMemory(  int setAvailableMemory, boolean decimalIsComma ) {
		super(setAvailableMemory, decimalIsComma);
		/* Always flush = TRUE */
		alwaysFlush = true;
	}
	public UnbufferedMemory(  int setAvailableMemory, String programName, boolean decimalIsComma ) {
		super(setAvailableMemory, programName, decimalIsComma);
		/* Always flush = TRUE */
		alwaysFlush = true;
	}
	public UnbufferedMemory( byte[] data, boolean decimalIsComma ) {
		super(data, decimalIsComma);
		/* Always flush = TRUE */
		alwaysFlush = true;
	}
	/*
	 * Do not enable buffering.
	 */
	@Override
	final /* force */ public void removeNotify( Variable v ) {
	}

	/*
	 * Do not enable buffering.
	 */
	@Override
	final /* force */ public void addNotifyChildren( Variable v ) {
	}

	/*
	 * Do not enable buffering.
	 */
	@Override
	final /* force */ public void addNotify( Variable v ) {
	}

	/*
	 * Indicate how this object should print.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		if (this.programName != null) {
			return "UnbufferedMemory (" + this.programName + ": " + System.identityHashCode(this) + ")";
		} else {
			return "UnbufferedMemory (" + System.identityHashCode(this) + ")";
		}
	}

	/**
	 * Set the ODO Slide indicator to enable logic.
	 * @return this instance.
	 */
	@Override
	public UnbufferedMemory setODOSlideMode( ) {
		this.odoSlideMode = true;
		return this;
	}	
}
