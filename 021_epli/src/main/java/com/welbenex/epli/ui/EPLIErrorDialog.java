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

/**
 * Dialog that shows an error:
 *   an error image,
 *   a description of the error and,
 *   the stack trace.
 *   The only actions are showing the message passed in and closing on the ok-pushbutton.
 */
public class EPLIErrorDialog extends Dialog
{
	protected Object result;
	protected Shell shell;

	/*
	 * Creates the dialog on a new top-level shell.
	 */
	public EPLIErrorDialog()
	{
		 // The parent is a new top-level shell, so the dialog does not depend on any workbench
		 // window being open.
		 super(new Shell(), 0);
	}
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public EPLIErrorDialog(Shell parent, int style)
	{
		super(parent, style);
	}
	
	/**
	 * static method - runs the dialog on the UI thread, so it can be called from outside it.
	 * @param wintitle - full window title - String
	 * @param errTitle - short description - String
	 * @param err - the error (Throwable) whose message and stack trace are shown
	 */
	public static void openError (final String wintitle, final String errTitle, final Throwable err)
	{
	    		
		// syncExec blocks the calling thread until the dialog closes, so a caller off the UI
		// thread waits for the user to press OK.
		Display.getDefault().syncExec(new Runnable() {
	        public void run()
	        {
	        	// Here we actually call the open method - the non-static one below!!!
	        	new EPLIErrorDialog().open(wintitle, errTitle, err);
	        }	
	      });
	}
	
	 /* Open the dialog
	*/
   public Object open (String windowTitle, String errorTitle, Throwable error)
   {
		createContents (windowTitle, errorTitle, error);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// This local event loop keeps open() from returning until the shell is disposed, which
		// makes the dialog modal for its caller.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Nothing in this class assigns result, so open() returns null.
		return result;
	}
	
	/**
	 * Create contents of the dialog.
	 * @param windowTitle
	 * @param errorTitle
	 * @param error 
	 */
	private void createContents (String windowTitle,String errorTitle, Throwable error) {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setSize(650, 421);
		shell.setText(windowTitle);
		shell.setLayout(new GridLayout(2, false));
		
		Label errImg = new Label (shell, SWT.NONE);
		// The icon spans three grid rows, so the labels that follow line up in the second column
		// beside it.
		errImg.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 3));
		errImg.setImage(EPLIPluginImages.ERROR_IMG.createImage());
		
		
		Label lblNewLabel = new Label(shell, SWT.NONE);
		
		lblNewLabel.setText(errorTitle);
		
		// Empty labels fill the unused cells of the two-column grid so that each later widget
		// lands in the column intended for it.
		Label label_1 = new Label(shell, SWT.NONE);
		GridData gd_label_1 = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_label_1.heightHint = 3;
		label_1.setLayoutData(gd_label_1);
		
		Color messageBackground = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		
		StyledText stText = new StyledText(shell, SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
		stText.setBackground(messageBackground);
		// The text area stays selectable and copyable even though it was created with READ_ONLY.
		stText.setEditable(true);
		GridData gd_stText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_stText.heightHint = 36;
		stText.setLayoutData(gd_stText);
		// A null error leaves both text areas empty, and only the window and error titles are
		// shown.
		if (error != null) {
			// toString() usually already contains the message, so the message may appear twice,
			// separated by blank lines.
			stText.append (error.toString() + "\n\n\n");
			if (error.getMessage() != null) {
				stText.append (error.getMessage());
			}
		}
		
		Label label = new Label(shell, SWT.NONE);
		
		Label label_2 = new Label(shell, SWT.NONE);
		Label label_3 = new Label(shell, SWT.NONE);
		
		Label lblStackTrace = new Label(shell, SWT.NONE);
		lblStackTrace.setText("Stack Trace:");
		
		Label label_4 = new Label(shell, SWT.NONE);
		StyledText stackTextStyledText = new StyledText(shell, SWT.BORDER | SWT.FULL_SELECTION | 
													SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
		stackTextStyledText.setBackground(messageBackground);
		GridData gd_stackTextStyledText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_stackTextStyledText.heightHint = 182;
		StackTraceElement[] stackTrace = null;
		if (error != null) {
			stackTrace = error.getStackTrace();
		}
		stackTextStyledText.setLayoutData(gd_stackTextStyledText);
		if (stackTrace != null) {
			// Append each element of the stack, one per row
			for (StackTraceElement ste : stackTrace) {
				// One frame per line, written in the same order as getStackTrace() returns it,
				// with the innermost frame first.
				stackTextStyledText.append (ste.toString() + "\n");
			}
		}
		
		Label label_5 = new Label(shell, SWT.NONE);
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		btnOk.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		// If the resource bundle has no entry for this key, the button shows the key itself.
		btnOk.setText(EPLIPlugin.getResourceString (EPLIPlugin.OK));

	}
}
