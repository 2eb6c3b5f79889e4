package com.welbenex.epli.runtime;

/** Used like an exception to unwind the stack in a "goto" to a label outside the current code body.
 * Labels starting with ':' are matched by suffix, others by their full name.
 */
public class Goto extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * isTarget clears this field once the label is reached.
	 */
	private String goToLabel;	// note that this is NOT allowed to be final

	/** this is what is usually called */
	public Goto(String goToLabel) {
		this.goToLabel = goToLabel;
	}
	
	/** creates a goto without a target label */
	public Goto() {
		this.goToLabel = null;
	}

	/** returns this goto if its label is a ':' label or starts with the checked label,
	 * otherwise throws it on to the outer code */
	public Goto rethrowIfNotMe(String checkLabel) throws Goto {
		// The pending label must not be null here. A ':' label is handed back to every block that
		// checks it.
		if (goToLabel.charAt(0) == ':') {  // this is a flexible goto local label access
			return this; 
		}

		// This is a prefix match: checkLabel "L1" accepts a pending "L1" and also "L10".
		if (goToLabel.startsWith(checkLabel)) {  // this is the specific label reference
			// we return the exception to the caller so they can set the variable and jump
			return this;
		}
		
		// this is a goto to somewhere else (outer block or procedure)
		throw this;
	}
	
	/**
	 * Call this if a procedure would otherwise ignore a goto completely then "leak" it to the caller.
	 */
	public Goto rethrowIfNotFound() {
		// Throws while a label is still pending. It returns only after isTarget has cleared the
		// label, or when none was set.
		if (goToLabel != null) {
			throw this;
		}
		
		// goToLabel is null meaning we've arrived at the label
		return this;
	}

	public boolean isTarget(String checkLabel) {
		// With no pending label, every label counts as the target.
		if (goToLabel == null) {
			// no pending target label
			return true;
		}
		if (checkLabel == null) {
			return false; 
		}
		
		// a ":" label matches by the tail of the checked label
		boolean ret;
		// A pending ":X" matches checkLabel ":X" or "PROC:X".
		if ((goToLabel.charAt(0) == ':')) {
			ret = checkLabel.endsWith(goToLabel);
		}
		else {
			// this is a compiled label to check against
			ret = checkLabel.equals(goToLabel);
		}
		if (ret) {
			// clear the label once the target has been reached
			goToLabel = null;
		}
		return ret;
	}
	
	public String label() {
		return goToLabel;
	}
}
