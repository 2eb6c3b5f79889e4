/*
 * Shows an error in a modal, resizable window with its title, the exception's text, and its stack
 * trace, plus an OK button that closes the window. openError hands the work to the display thread
 * with syncExec, so a caller on any thread waits until the window is closed. open first builds the
 * widgets through createContents, which sets shell. It then shows the window and runs the event
 * loop until the shell is disposed.
 */
package com.welbenex.epli.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class EPLIErrorDialog extends Dialog {

	protected Object result;
	protected Shell shell;

	/**
	 * Create the dialog
	 */
	public EPLIErrorDialog() {
		// With no parent given, a new top-level Shell serves as the parent.
		super(new Shell(), SWT.NONE);
	}

	/**
	 * Create the dialog
	 * @param parent
	 * @param style
	 */
	public EPLIErrorDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	public static void openError(final String wintitle, final String errTitle, final Throwable err) {
		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				EPLIErrorDialog dlg = new EPLIErrorDialog();
				dlg.open(wintitle, errTitle, err);
			}
			
		});
	}

	/**
	 * open
	 * @return Object
	 */
	public Object open(String wintitle, String errTitle, Throwable err) {
		createContents(wintitle, errTitle, err);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// This nested event loop is what makes open block until the OK button or the window's
		// close box disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog 
	 */
	private void createContents(String wintitle, String errTitle, Throwable err) {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// up.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE );
		final GridLayout gridLayout = new GridLayout();
		// The grid has two columns: an icon column and a content column. The empty labels added
		// later fill the icon column so that each content widget lands in column two.
		gridLayout.numColumns = 2;
		shell.setLayout(gridLayout);
		shell.setSize(650, 421);
		shell.setText(wintitle);

		final Label errLabel = new Label(shell, SWT.NONE);
		// The icon spans three rows, so it sits beside the title, the separator and the info text.
		final GridData gd_errLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 3);
		errLabel.setLayoutData(gd_errLabel);
		errLabel.setImage(EPLIPluginImages.ERROR_IMG.createImage());
		
		final Label infoLable = new Label(shell, SWT.NONE);
		infoLable.setText(errTitle);
		
		final Label sepLabel = new Label(shell, SWT.NONE);
		final GridData gd_sepLabel = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_sepLabel.heightHint = 3;
		sepLabel.setLayoutData(gd_sepLabel);
		
		
		Color rdOnly = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

		StyledText infoText = new StyledText(shell, SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		infoText.setBackground(rdOnly);
		infoText.setEditable(true);
		final GridData gd_infoText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_infoText.heightHint = 36;
		infoText.setLayoutData(gd_infoText);
		
		// Throwable.toString gives the class name and the message; the message is appended again
		// after blank lines when it is not null.
		infoText.append(err.toString() + "\n\n\n");
		String msg = err.getMessage();
		if (msg != null) {
			infoText.append(msg);
		}
		
		// Filler cells, traced row by row: row four has two empty cells, row five has an empty
		// cell and "Stack Trace:", row six has an empty cell and the trace, and row seven has an
		// empty cell and OK.
		new Label(shell, SWT.NONE);

		new Label(shell, SWT.NONE);

		new Label(shell, SWT.NONE);

		final Label stkTrc = new Label(shell, SWT.NONE);
		stkTrc.setText("Stack Trace:");

		new Label(shell, SWT.NONE);

		StyledText stackText = new StyledText(shell, SWT.FULL_SELECTION | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		stackText.setBackground(rdOnly);
		final GridData gd_stackText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_stackText.heightHint = 182;
		StackTraceElement[] stack = err.getStackTrace();
		stackText.setLayoutData(gd_stackText);
		
		if (stack != null) {
			for (int i = 0; i < stack.length; i++) {
				// Each stack frame goes on its own line, innermost call first.
				stackText.append(stack[i].toString() + "\n");
			}
		}

		new Label(shell, SWT.NONE);

		// Buttons
		Button okButton = new Button(shell, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				shell.close();
			}
		});
		final GridData gd_okButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		okButton.setLayoutData(gd_okButton);
		okButton.setText(EPLIPlugin.getResourceString(EPLIPlugin.OK));
		
	}

}
