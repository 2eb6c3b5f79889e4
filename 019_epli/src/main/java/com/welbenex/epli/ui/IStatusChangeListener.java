package com.welbenex.epli.ui;

import org.eclipse.core.runtime.IStatus;

/**
 * Listener notified when a status changes.
 */
public interface IStatusChangeListener {

	/**
	 * Called with the new status each time the status changes.
	 */
	public void statusChanged(IStatus newStatus);
}
