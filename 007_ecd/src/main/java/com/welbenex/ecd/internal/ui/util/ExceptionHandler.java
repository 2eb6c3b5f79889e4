/*
 * Reports a failure wrapped in an InvocationTargetException. It logs the inner throwable, then
 * shows a status error dialog for a CoreException, or otherwise the message followed by the
 * throwable's text.
 */
package com.welbenex.ecd.internal.ui.util;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import com.welbenex.ecd.internal.ui.CobolPlugin;

/**
 * Shows (and logs) the failure of an operation run in a wizard.
 */
public class ExceptionHandler {

	public static void handleException(InvocationTargetException e, Shell shell, String title, String message) {
		Throwable target = e.getTargetException();
		CobolPlugin.log(target);
		if (target instanceof CoreException)
			ErrorDialog.openError(shell, title, message, ((CoreException) target).getStatus());
		else
			MessageDialog.openError(shell, title, message + "\n" + target);
	}
}
