package com.welbenex.ecc;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Example: opens each kind of CustomDialogs (deploy passed, deploy failed, general error) in turn,
 * the way a deployment tool would. Each dialog stays until it is closed.
 *   java -cp CP com.welbenex.ecc.CustomDialogsExample
 */
public class CustomDialogsExample {
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		// One dialog for each messageType value, in declaration order.
		for (CustomDialogs.messageType type : CustomDialogs.messageType.values()) {
			CustomDialogs dialog = new CustomDialogs(shell, type.name(), null, null, MessageDialog.INFORMATION,
					new String[] { "OK" }, 0, type);
			dialog.message = "Application deployed.";
			dialog.message2 = "It is running at the address below.";
			dialog.launchURL = "http://127.0.0.1:8080/app";
			dialog.logURL = "http://127.0.0.1:8080/logs";
			dialog.generalErrmsg = "The deployment could not be started.";
			// open() blocks until the dialog closes, so the dialogs appear one after another.
			System.out.println(type + " closed with " + dialog.open());
		}
		// Disposed only after every dialog has closed.
		display.dispose();
	}
}
