package com.welbenex.ecd.internal.ui.coboleditor;

/**
 * Implemented by objects whose lines carry sequence numbers that can be rewritten, for example
 * starting at 100 with increment 10 giving 100, 110, 120.
 */
public interface IRenumberTarget
{

	/**
	 *  Returns {@code true} if renumbering can be performed in the
	 *  target object at its current state.
	 */
	public boolean canPerformRenumber ();

	/**
	 *  Returns {@code true} if the current content of this object can be
	 *  modified.
	 */
	public boolean isEditable ();

	/**
	 *  Invokes the renumber function for this object.
	 *
	 *  @param  startIndex          the 0-based index of the first line to be
	 *                              renumbered
	 *  @param  linesToRenumber     The number of lines to renumber
	 *  @param  startNumber         The new sequence number for the first
	 *                              line in the target buffer
	 *  @param  increment           The increment between subsequent lines
	 */
	public int renumber (int startIndex,
	                     int linesToRenumber,
	                     int startNumber,
	                     int increment);
}
