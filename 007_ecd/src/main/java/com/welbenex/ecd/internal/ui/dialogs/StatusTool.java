package com.welbenex.ecd.internal.ui.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * Shows a status on a dialog page's message line.
 */
public class StatusTool {

	public static void applyToStatusLine(DialogPage page, IStatus status) {
		String message = status.getMessage();
		if (message != null && message.length() == 0)
			message = null;
		switch (status.getSeverity()) {
		case IStatus.ERROR:
			page.setMessage(message, IMessageProvider.ERROR);
			page.setErrorMessage(message);
			break;
		case IStatus.WARNING:
			page.setMessage(message, IMessageProvider.WARNING);
			page.setErrorMessage(null);
			break;
		case IStatus.INFO:
			page.setMessage(message, IMessageProvider.INFORMATION);
			page.setErrorMessage(null);
			break;
		default:
			page.setMessage(message);
			page.setErrorMessage(null);
		}
	}
}
