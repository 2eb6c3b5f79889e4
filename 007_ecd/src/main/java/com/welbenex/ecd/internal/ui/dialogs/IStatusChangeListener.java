package com.welbenex.ecd.internal.ui.dialogs;

import org.eclipse.core.runtime.IStatus;

/**
 * Told when the status of a page part changes.
 */
public interface IStatusChangeListener {
	/**
	 * Called with the part's new status each time it changes.
	 */
	void statusChanged(IStatus status);
}
