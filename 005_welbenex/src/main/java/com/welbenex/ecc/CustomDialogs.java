/*
 * Builds a message dialog whose body depends on its messageType: a deployment-success view with an
 * editable launch URL and Launch, View Logs and Close buttons, a deployment-failure view with View
 * Logs and Close, or a general-error view with a red error line and Close. Callers construct it,
 * fill the protected message, URL and error fields, then open it; JFace then calls
 * createDialogArea, which reads those fields to build the widgets. Browser buttons open URLs
 * through java.awt.Desktop and report problems in a red inline label made by displayInlineErr. The
 * standard button bar is suppressed.
 */
package com.welbenex.ecc;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CustomDialogs extends MessageDialog {
	// Supported types of custom dialogs
	protected enum  messageType {CloudDeployPass, CloudDeployFail, GeneralError};
	// Controls/widgets to be displayed
	private Button launch;
	private Button viewLogs;
	private Button close;
	/**
	 * Red wrapping label made by displayInlineErr; the browser button handlers write failure text
	 * to it at click time, and each layout creates it while building, so it exists before any
	 * button can be clicked.
	 */
	private Label internalErrLabel;
	/**
	 * The dialog-area parent captured in createDialogArea; handlers call pack on it so the area
	 * resizes after error text is set.
	 */
	private Composite composite;
	// Member variables
	protected messageType type;
	/**
	 * These texts are read by createDialogArea and must be set before the dialog's contents are
	 * created. message always goes into a label, message2 is added only when non-null and
	 * non-empty, launchURL fills the editable URL field, logURL is parsed when View Logs is
	 * pressed, and generalErrmsg is shown only for GeneralError.
	 */
	protected String message;
	protected String message2;
	protected String launchURL;
	protected String logURL;
	protected  String  generalErrmsg;
	protected int response;
	
	/**
	 * Passes every MessageDialog setting through and records which layout createDialogArea will
	 * build.
	 */
	public CustomDialogs(Shell parentShell, String dialogTitle,
			Image dialogTitleImage, String dialogMessage, int dialogImageType,
			String[] dialogButtonLabels, int defaultIndex, messageType type) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType,
				dialogButtonLabels, defaultIndex);
	    this.type = type;
	}
	
	/**
	 * Uses the active shell of the default display as parent, with no title image, no message and
	 * no standard button labels, the information image type and default index 0; the whole body
	 * comes from createDialogArea.
	 */
	public CustomDialogs(String dialogTitle,messageType type) {
		super(Display.getDefault().getActiveShell(),dialogTitle,null,null,MessageDialog.INFORMATION, null, 0);
	    this.type = type;
	}
	
	@Override
	protected Control createDialogArea(final Composite parent){
		composite = parent;
		// Success layout: message lines, a two-column row holding the URL label and text field, a
		// three-button row, then the inline error label.
		if(type == messageType.CloudDeployPass){
		    initializeDialogUnits(parent);
		    Composite compMessage = new Composite(parent, SWT.NULL);
		    compMessage.setLayout(new GridLayout());
		    compMessage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		    Label label = new Label(compMessage, SWT.NULL);
		    label.setText(message);
		    if(message2 != null && message2.length()>0){
		    	label = new Label(compMessage, SWT.NULL);
		        label.setText(message2);
		    }
		    Composite compURL = new Composite(compMessage, SWT.NULL);
		    GridLayout gridLayout = new GridLayout();
		    gridLayout.numColumns = 2;
		    compURL.setLayout(gridLayout);
		    compURL.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		    label = new Label(compURL, SWT.NULL);
		    label.setText("LaunchURL:");
		    // Launch reads the URL from this field when clicked, so any edit the user makes is the
		    // address that gets opened.
		    final Text txt1 = new Text(compURL, SWT.NULL); 
		    txt1.setText(launchURL);
		    
		    Composite compButton = new Composite(compMessage, SWT.NULL);
		    gridLayout = new GridLayout();
			gridLayout.numColumns = 3;
			compButton.setLayout(gridLayout);
			compButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));
		    launch = new Button(compButton,SWT.NULL);
		    launch.setText("Launch");
		    launch.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// Any failure, such as a malformed URI raising URISyntaxException or an error
					// from browse, is caught and written to the red label; in every path the
					// handler then calls close.
					try {
						if (Desktop.isDesktopSupported()) {
							URI uri = new URI(txt1.getText());
							Desktop.getDesktop().browse(uri);
						}else {
							internalErrLabel.setText("Desktop browser API not supported by this platform");
						    composite.pack();	
						}
					} catch (Throwable t) {
						internalErrLabel.setText("Unable to launch external browser");
						composite.pack();
					}
				    close();
				}
			});
		    viewLogs = new Button(compButton,SWT.NULL);
		    viewLogs.setText("View Logs");
		    viewLogs.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					try {
						if (Desktop.isDesktopSupported()) {
							URI uri = new URI(logURL);
							Desktop.getDesktop().browse(uri);
						}else {
							internalErrLabel.setText("Desktop browser API not supported by this platform");
						    composite.pack();	
						}
					} catch (Throwable t) {
						internalErrLabel.setText("Unable to launch external browser");
						composite.pack();
					}
				    close();
				}
			});
		    close = new Button(compButton,SWT.NULL);
		    close.setText("Close");
		    close.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
				    close();
				}
			});
		    displayInlineErr(compMessage);
	    }
		
		// Failure layout: the same message lines, but no URL row, and a two-column button row with
		// only View Logs and Close.
		if(type == messageType.CloudDeployFail){
		    initializeDialogUnits(parent);
		    Composite compMessage = new Composite(parent, SWT.NULL);
		    compMessage.setLayout(new GridLayout());
		    compMessage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		    Label label = new Label(compMessage, SWT.NULL);
		    label.setText(message);
		    if(message2 != null && message2.length()>0){
		    	label = new Label(compMessage, SWT.NULL);
		        label.setText(message2);
		    }
		    
		    Composite compButton = new Composite(compMessage, SWT.NULL);
		    GridLayout gridLayout = new GridLayout();
		    gridLayout.numColumns = 2;
		    compButton.setLayout(gridLayout);
		    compButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));
		    viewLogs = new Button(compButton,SWT.NULL);
		    viewLogs.setText("View Logs");
		    viewLogs.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					try {
						if (Desktop.isDesktopSupported()) {
							URI uri = new URI(logURL);
							Desktop.getDesktop().browse(uri);
						}else {
							internalErrLabel.setText("Desktop browser API not supported by this platform");
						    composite.pack();	
						}
					} catch (Throwable t) {
						internalErrLabel.setText("Unable to launch external browser");
						composite.pack();
					}
				    close();
				}
			});
		    close = new Button(compButton,SWT.NULL);
		    close.setText("Close");
		    close.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
				    close();
				}
			});
		    displayInlineErr(compMessage);
	    }
		
		// General-error layout places the red label above the single Close button and fills it
		// with generalErrmsg.
		if(type == messageType.GeneralError){
		    initializeDialogUnits(parent);
		    Composite compMessage = new Composite(parent, SWT.NULL);
		    compMessage.setLayout(new GridLayout());
		    compMessage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		    Label label = new Label(compMessage, SWT.NULL);
		    label.setText(message);
		    if(message2 != null && message2.length()>0){
		    	label = new Label(compMessage, SWT.NULL);
		        label.setText(message2);
		    }
		  	// Create label to display any internal error
		    displayInlineErr(compMessage);
		    internalErrLabel.setText(generalErrmsg);
		    
		    Composite compButton = new Composite(compMessage, SWT.NULL);
		    GridLayout gridLayout = new GridLayout();
		    gridLayout.numColumns = 1;
		    compButton.setLayout(gridLayout);
		    compButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));
		    close = new Button(compButton,SWT.NULL);
		    close.setText("Close");
		    close.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
				    close();
				}
			});
		    displayInlineErr(compMessage);
	    }
			
		// Returns the parent itself; every layout composite built above is a child of it.
		return parent;
	}
	
	/**
	 * Left empty so MessageDialog adds none of its standard buttons; the Close, Launch and View
	 * Logs buttons built in the dialog area take their place.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
	}
	
	/**
	 * Appends a one-column composite holding an empty, wrapping, red label, and stores that label
	 * in internalErrLabel, replacing any label stored earlier.
	 */
	private void displayInlineErr(Composite compMessage){
	    Composite compNote = new Composite(compMessage, SWT.NULL);
	    GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		compNote.setLayout(gridLayout);
		compNote.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
	    internalErrLabel = new Label(compNote,SWT.WRAP);
	    internalErrLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
	    internalErrLabel.setText("");
    }
}
