/*
 * Modal SWT error dialog that shows a throwable's text and its stack trace in a two-column grid.
 * openError builds and opens the dialog synchronously on the default display. open runs its own
 * event loop and returns only once the shell is disposed.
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
	 * Create the dialog.
	 */
	public EPLIErrorDialog() {
		// Creates a fresh top-level Shell as parent; getParent later supplies the display and
		// owner.
		super(new Shell(), SWT.NONE);
	}

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public EPLIErrorDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	public static void openError(final String wintitle, final String errTitle,
			final Throwable err) {
		// The caller blocks until the dialog closes, because open loops until the shell is
		// disposed.
		Display.getDefault().syncExec( new Runnable() {
			@Override
			public void run() {
				EPLIErrorDialog dialog = new EPLIErrorDialog();
				dialog.open(wintitle,errTitle,err);
			}
		});
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open(String wintitle, String errTitle, Throwable err) {
		// createContents must run first, because it assigns the shell field that the loop below
		// uses.
		createContents(wintitle, errTitle, err);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents(String wintitle, String errTitle, Throwable err) {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setSize(650, 421);
		shell.setText(wintitle);
		// The icon spans three rows on the left, and blank labels fill the left cell of the later
		// rows so the stack text and the OK button land in the right column.
		shell.setLayout(new GridLayout(2, false));
		
		Label icon = new Label(shell, SWT.NONE);
		GridData gd_icon = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 3);
		icon.setLayoutData(gd_icon);
		icon.setImage(EPLIPluginImages.ERROR_IMG.createImage());
		
		Label title = new Label(shell, SWT.NONE);
		title.setText(errTitle);
		
		Label label_1 = new Label(shell, SWT.NONE);
		GridData gd_label_1 = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_label_1.heightHint = 3;
		label_1.setLayoutData(gd_label_1);
		Color color = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		
		StyledText messagetext = new StyledText(shell,  SWT.H_SCROLL | 
				SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
		messagetext.setBackground(color);
		messagetext.setEditable(true);
		GridData gd_messagetext = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_messagetext.heightHint = 36;
		messagetext.setLayoutData(gd_messagetext);
		
		// With a null err both text areas stay empty; the message is appended after three line
		// breaks only when getMessage is non-null.
		if(err!=null) {
			messagetext.append(err.toString() + "\n\n\n");
			if(err.getMessage()!=null)
				messagetext.append(err.getMessage());
		}
		
		Label label_2 = new Label(shell, SWT.NONE);
		Label label_3 = new Label(shell, SWT.NONE);
		Label label = new Label(shell, SWT.NONE);
		
		Label s_trace = new Label(shell, SWT.NONE);
		s_trace.setText(EPLIPlugin.getResourceString("EPLIErrorDialog.stacktrace"));
		
		Label label_5 = new Label(shell, SWT.NONE);
		
		StyledText stacktext = new StyledText(shell, SWT.V_SCROLL | SWT.H_SCROLL | 
				SWT.WRAP | SWT.READ_ONLY | SWT.BORDER | SWT.FULL_SELECTION);
		stacktext.setBackground(color);
		GridData gd_stacktext = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_stacktext.heightHint = 182;
		
		StackTraceElement[] elements = null;
		if(err!=null) {
			elements = err.getStackTrace();
		}
		stacktext.setLayoutData(gd_stacktext);
		
		// One line per frame, in the order getStackTrace gives, innermost call first.
		if(elements!=null) {
			for (StackTraceElement e : elements) {
				stacktext.append(e.toString() + "\n");
			}
		}
		
		Label label_4 = new Label(shell, SWT.NONE);
		
		Button ok_btn = new Button(shell, SWT.NONE);
		ok_btn.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing disposes the shell, which ends the event loop in open.
				shell.close();
				return;
			}
		});
		GridData gd_ok_btn = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		ok_btn.setLayoutData(gd_ok_btn);
		ok_btn.setText(EPLIPlugin.getResourceString(EPLIPlugin.OK));
		
	}

}
