package com.welbenex.ecd.internal.ui;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Shows an error with its stack trace, on the UI thread, and waits until it is closed.
 */
public class ECErrorDialog {

	public static void openError(final String wintitle, final String errTitle, final Throwable err) {
		final StringWriter sw = new StringWriter();
		// A null error shows the titles only, with no trace.
		if (err != null)
			err.printStackTrace(new PrintWriter(sw));
		// syncExec runs on the UI thread and blocks the caller until the dialog closes, so this
		// may be called from any thread.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(Display.getDefault().getActiveShell(), wintitle, errTitle + "\n\n" + sw);
			}
		});
	}
}
