/*
 * Logs exceptions and then reports them to the user. An InvocationTargetException is unwrapped and
 * sent down the CoreException path when its target is one. A CoreException with a status opens an
 * ErrorDialog for that status, and everything else gets a plain error message box.
 */
package com.welbenex.epli.ui;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ExceptionHandler 
{
	private static final String PAGE_ID = "ExceptionHandler"; //$NON-NLS-1$
	private static final String SEE_ERROR_LOG_MSG = PAGE_ID + ".seeErrorLogMessage"; //$NON-NLS-1$

	public static void handleException(InvocationTargetException ite, Shell shell, String title, String message) 
	{

		Throwable t = ite.getTargetException();
		if (t instanceof CoreException) 
		{
			handleException((CoreException) t, shell, title, message);
		} 
		else 
		{
			EPLIPlugin.log(ite);
			// Prefers the wrapper's own message and falls back to the target's message when that
			// one is null or empty.
			if (ite.getMessage() != null && ite.getMessage().length() > 0)
				displayMessageDialog(ite, ite.getMessage(), shell, title, message);
			else
				displayMessageDialog(ite, t.getMessage(), shell, title, message);
		}

	}


	public static void handleException(CoreException e, Shell shell, String title, String message) 
	{
		EPLIPlugin.log(e);
		IStatus status = e.getStatus();
		if (status != null) 
		{
			ErrorDialog.openError(shell, title, message, status);
		} 
		else 
		{
			displayMessageDialog(e, e.getMessage(), shell, title, message);
		}
	}

	/**
	 * Writes message, a blank line, then msg. A null or empty msg is replaced by the localized
	 * see-error-log text, so message "Build failed" with msg null shows "Build failed", a blank
	 * line, then that text.
	 */
	public static void displayMessageDialog(Throwable t, String msg, Shell shell, String title, String message) 
	{
		StringWriter swriter = new StringWriter();
		if (message != null) 
		{
			swriter.write(message);
			swriter.write("\n\n"); //$NON-NLS-1$
		}
		if (msg == null || msg.length() == 0)
			swriter.write(EPLIPlugin.getResourceString(SEE_ERROR_LOG_MSG));
		else {
			swriter.write(msg);
		}
		MessageDialog.openError(shell, title, swriter.toString());
	}	
	
}
