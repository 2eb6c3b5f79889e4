/*
 * open builds a shell with a shortcut list and three buttons, then runs its own event loop until
 * the shell is disposed. The listeners share the result field and close the shell, and open
 * returns what they left in it. labels and vars are parallel lists set by setDefaultSelections
 * before open: the index of the selected label picks the variable.
 */
package com.welbenex.epli.ui;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Folder choice for an option: one of the given shortcuts (a folder variable such as %include%)
 * or a folder of the file system. open() answers the variable or the path, or null when cancelled.
 */
public class DirectoryDialog extends Dialog {

	private Vector<String> labels = new Vector<String>();
	private Vector<String> vars = new Vector<String>();
	private String result;

	public DirectoryDialog(Shell parent, int style) {
		super(parent, style);
	}

	public void setDefaultSelections(Vector<String> labels, Vector<String> vars) {
		this.labels = labels;
		this.vars = vars;
	}

	public String open() {
		final Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM | getStyle());
		shell.setText(getText());
		shell.setLayout(new GridLayout(3, false));
		final List list = new List(shell, SWT.SINGLE | SWT.BORDER);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		for (int i = 0; i < labels.size(); i++)
			list.add(labels.elementAt(i));
		Button browse = new Button(shell, SWT.PUSH);
		browse.setText(EPLIPlugin.getResourceString("DirectoryDialog.browse"));
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(EPLIPlugin.getResourceString("DirectoryDialog.ok"));
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(EPLIPlugin.getResourceString("DirectoryDialog.cancel"));
		// Reset on each open, so cancel, or OK with nothing selected, answers null even after an
		// earlier choice.
		result = null;
		browse.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				org.eclipse.swt.widgets.DirectoryDialog dialog = new org.eclipse.swt.widgets.DirectoryDialog(shell, SWT.PRIMARY_MODAL);
				String directory = dialog.open();
				// A cancelled folder dialog answers null and leaves this dialog open for another
				// choice.
				if (directory != null) {
					result = directory;
					shell.close();
				}
			}
		});
		ok.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				int index = list.getSelectionIndex();
				// The bounds check skips a label without a matching variable, so OK then returns
				// null, like cancel.
				if (index >= 0 && index < vars.size())
					result = vars.elementAt(index);
				shell.close();
			}
		});
		cancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				shell.close();
			}
		});
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		// Blocks the caller by dispatching events until a listener closes the shell; without this
		// loop, open would return null at once.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}
}
