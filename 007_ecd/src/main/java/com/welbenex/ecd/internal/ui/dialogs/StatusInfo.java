package com.welbenex.ecd.internal.ui.dialogs;

import org.eclipse.core.runtime.Status;

import com.welbenex.ecd.ui.CobolUI;

/**
 * The status of a dialog page; an OK status with no message when made.
 */
public class StatusInfo extends Status {

	/**
	 * Severity OK, the plug-in's id and an empty message.
	 */
	public StatusInfo() {
		super(OK, CobolUI.ID_PLUGIN, "");
	}
}
