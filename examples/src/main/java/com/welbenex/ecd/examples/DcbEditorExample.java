package com.welbenex.ecd.examples;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.welbenex.ecd.ui.views.DCBEditorDialog;
import com.welbenex.ecs.isamsql.DCB;

/**
 * Example: does the workbench's part for the COBOL IDE's data control block editor, the way the
 * record editor opens it for a dataset: the dialog edits (and Save writes) the .dcb beside the
 * dataset. It runs until the dialog is closed.
 *   java -cp CP com.welbenex.ecd.examples.DcbEditorExample /path/to/CUST.DAT
 */
public class DcbEditorExample {
	public static void main(String[] args) {
		String path = args.length > 0 ? args[0] : "CUST.DAT";
		// Only '/' separates: with no slash lastIndexOf gives -1 and the whole argument is the
		// name.
		String name = path.substring(path.lastIndexOf('/') + 1);
		Display display = new Display();
		new DCBEditorDialog(DCB.class).OpenDialog(name, path, new Point[1]);
		// The loop waits on the first shell only, so the dialog's shell must be that first shell;
		// with no shell open it ends at once.
		Shell[] shells = display.getShells();
		while (shells.length > 0 && !shells[0].isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
}
