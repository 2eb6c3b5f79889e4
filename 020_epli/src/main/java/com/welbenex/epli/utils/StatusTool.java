package com.welbenex.epli.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * Shows a status on a dialog page: errors as the error message, warnings and infos as the message.
 */
public class StatusTool {

	public static void applyToStatusLine(DialogPage page, IStatus status) {
		String message = status.getMessage();
		if (message != null && message.length() == 0)
			message = null;
		switch (status.getSeverity()) {
			case IStatus.ERROR :
				page.setMessage(message, IMessageProvider.NONE);
				page.setErrorMessage(message);
				break;
			case IStatus.WARNING :
				page.setMessage(message, IMessageProvider.WARNING);
				page.setErrorMessage(null);
				break;
			case IStatus.INFO :
				page.setMessage(message, IMessageProvider.INFORMATION);
				page.setErrorMessage(null);
				break;
			default :
				page.setMessage(message, IMessageProvider.NONE);
				page.setErrorMessage(null);
		}
	}
}
