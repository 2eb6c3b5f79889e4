package com.welbenex.epli.runtime;

/**
 * GO TO statement as an exception
 *
 */
public class Goto extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private String goToLabel = null;
	
	/**
	 * Construct an EPLI GO TO exception.
	 * 
	 * @param goToLabel
	 */
	public Goto(String goToLabel) {
		super("GOTO " + goToLabel + " not in scope");
		this.goToLabel = goToLabel;
	}
	
	/**
	 * Construct an EPLI RETURN from subprogram exception.
	 * 
	 */
	public Goto() {
		// A null label marks RETURN; isTarget treats it as matching any label.
		goToLabel = null;
	}
	
	/**
	 * If the label being returned is not this label, re-throw it again.
	 * 
	 * @param checkLabel - the label to check against
	 * @return exception
	 * @throws Goto 
	 */
	public Goto rethrowIfNotMe(String checkLabel) throws Goto {
		// Labels beginning with ':' are suffix patterns resolved later by isTarget and are never
		// rethrown here. Other labels stay only when they begin with checkLabel. The label must be
		// non-null and non-empty.
		if (goToLabel.charAt(0) != ':' && !goToLabel.startsWith(checkLabel)) {
			throw this;
		}
		return this;
	}
	
	/**
	 * If the the analyzed GoTo was not found yet,
	 * re-throw it again.
	 * 
	 * @return exception
	 */
	public Goto rethrowIfNotFound() {
		if (goToLabel != null) {
			throw this;
		}
		return this;
	}
	
	/**
	 * Match a goto label
	 * 
	 * @param checkLabel - the label to check
	 * @return true if label is found
	 */
	public boolean isTarget(String checkLabel) {
		if (goToLabel == null) {
			return true;
		} else if (checkLabel == null) {
			return false;
		} else {
			boolean ret;
			if (goToLabel.charAt(0) == ':') {
				ret = checkLabel.endsWith(goToLabel);
			} else {
				ret = checkLabel.equals(goToLabel);
			}
			if (ret) {
				// Clearing the label marks it found, so rethrowIfNotFound then returns instead of
				// throwing.
				goToLabel = null;
			}
			return ret;
		}
	}
	
	/**
	 * Get the GO TO label.
	 * 
	 * @return the Go To label String
	 */
	public String label() {
		return goToLabel;
	}

}
