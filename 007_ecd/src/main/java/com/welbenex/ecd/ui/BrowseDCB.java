/*
 * Modal SWT window for choosing a data set from a .dcb properties file. The "..." button opens a
 * file chooser, and loadDCBProperties parses the chosen file into table rows, one per DCB whose
 * proto attribute mentions VDB or VSQL. OK or a double-click runs selectFile, which turns the
 * chosen row into dsname and dspath, using the folder recorded by the last load. OpenDialog runs
 * the event loop until the shell is gone and returns rslt.
 */
package com.welbenex.ecd.ui;

import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class BrowseDCB extends Dialog {
	static String		DCB_TITLE = "DCB LookUp";
	
	/**
	 * Raw text of the chosen row's first column, such as "VDB:CUST"; Cancel resets it to null.
	 */
	String				_dcbFile = null;
	
	Shell				dcbShell;
	private Button okBttn;
	private Text dcbFileText;
	private Table fileTable;
	Font				monoCourier12;
	File				dcbFile;
	File				dcbFolder;
	String[]			dcbFileList;
	
	/*
	 * Results returned from OpenDialog() 
	 */
	public String dsname = "";
	public String dspath = "";
	private boolean		rslt;
	

	
	public BrowseDCB(Shell parent, int style) {
		super(parent, style);
		setText(DCB_TITLE);
		
		// The shell is built on the current display, not as a child of the parent passed in, and
		// its style makes it block input to other windows of the application while open.
		dcbShell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL|SWT.TITLE|SWT.RESIZE);
		dcbShell.setLayout(new FillLayout());
		dcbShell.setSize(1200, 600);
		dcbShell.setText(DCB_TITLE);
		// This GridLayout replaces the FillLayout set above, so the location group, the table
		// group and the button bar stack in one column.
		dcbShell.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));

		monoCourier12 = new Font(dcbShell.getDisplay(),"COURIER",12,SWT.NORMAL);
		
		Group FileLocation = new Group(dcbShell, SWT.NONE);
		FileLocation.setLayout(new GridLayout(2, false));
		GridData gd_FileLocation = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_HORIZONTAL);
		gd_FileLocation.heightHint = 43;
		FileLocation.setLayoutData(gd_FileLocation);
		FileLocation.setText("DCB File Location:");
		
		dcbFileText = new Text(FileLocation, SWT.BORDER);
		dcbFileText.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_HORIZONTAL));
		dcbFileText.setEditable(false);
		
		Button dcbFileBttn = new Button(FileLocation, SWT.NONE);
		dcbFileBttn.setText("...");
		
		Group FileTable = new Group(dcbShell, SWT.NONE);
		FileTable.setLayout(new GridLayout(1, false));
		GridData gd_FileTable = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH);
		FileTable.setLayoutData(gd_FileTable);
		FileTable.setText("File Selection:");
		
		fileTable = new Table(FileTable, SWT.BORDER|SWT.SINGLE|SWT.FULL_SELECTION);
		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		fileTable.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH));
		fileTable.setFont(monoCourier12);
		
		Menu fontMenu = new Menu(fileTable);
		fileTable.setMenu (fontMenu);
		MenuItem setfontitem = new MenuItem (fontMenu, 0);
		setfontitem.setText("Select Table Font...");
		setfontitem.addListener (SWT.Selection, fontListener);
		
		TableColumn dsColumn = new TableColumn(fileTable, SWT.NONE);
		dsColumn.setText("File");
		dsColumn.setWidth(250);
		
		TableColumn propColumn = new TableColumn(fileTable, SWT.NONE);
		propColumn.setWidth(950);
		propColumn.setText("DCB Attributes");
		
		// Button Bar
		
		final Composite buttonBar = new Composite(dcbShell, SWT.NONE);
		// With no layout manager the OK and Cancel buttons sit at fixed pixel positions (x 550 and
		// 630) and do not move when the shell is resized.
		buttonBar.setLayout(null);
		GridData gd_buttonBar = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_HORIZONTAL);
		gd_buttonBar.heightHint = 35;
		buttonBar.setLayoutData(gd_buttonBar);
		
		okBttn = new Button(buttonBar, SWT.NONE);
		okBttn.setBounds(550, 0, 75, 25);
		okBttn.setText("OK");
		// OK stays disabled until a load yields at least one row, so selectFile always has a
		// loaded folder and a row to read.
		okBttn.setEnabled(false);

		// Listening for MouseDown, not Selection, means any mouse button press triggers OK, and
		// keyboard activation does not.
		okBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				rslt = true;
				selectFile();
				dcbShell.close();
				dcbShell.dispose();
			}	
		});
		
		
		Button cancelBttn = new Button(buttonBar, SWT.NONE);
		cancelBttn.setBounds(630, 0, 75, 25);
		cancelBttn.setText("Cancel");

		cancelBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// dsname and dspath are not cleared here, so after Cancel they keep their previous
				// values, which are "" if nothing was ever chosen.
				_dcbFile = null;
				rslt = false;
				dcbShell.close();
				dcbShell.dispose();
			}	
		});
		
		dcbFileBttn.addListener(SWT.MouseDown, new Listener() {	
			public void handleEvent(Event e) {
				FileDialog dlg = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				dlg.setText("Select .dcb File");
				dlg.setFilterPath(null);
				dlg.setFilterExtensions(new String[]{"*.dcb"});
				dlg.setFileName(dcbFileText.getText());
				String filePath = dlg.open();
				if(filePath!= null) {
					if(!filePath.isEmpty()) { // not cancelled
						dcbFileText.setText(filePath);
						if (loadDCBProperties(filePath)) {
							// A file can load without errors and still give no rows, when no proto
							// value mentions VDB or VSQL; OK stays disabled in that case.
							int tbltot = fileTable.getItemCount();
							if (tbltot > 0) {
								okBttn.setEnabled(true);
								fileTable.setSelection(0);
							} else {
								okBttn.setEnabled(false);
							}
						}
					
					}
				}
			}
		});

		// Double-click path does not dispose the shell, only closes it; it does nothing when no
		// row is selected.
		fileTable.addListener(SWT.MouseDoubleClick,new Listener() {
			public void handleEvent(Event event) {
				if (fileTable.getSelectionCount() == 0) return;
				selectFile();
				rslt = true;
				dcbShell.close();
			}	
		});
		
	}
	
	private void selectFile() {
		// For a row "VDB:A.B.CUST" in folder /data, dsname becomes "A.B.CUST", dspath becomes
		// "VDB:/data/A.B.CUST", and the dot step below then cuts dsname to "CUST" while dspath
		// keeps the full name.
		_dcbFile = fileTable.getSelection()[0].getText(0);
		dsname = _dcbFile.substring(_dcbFile.indexOf(':')+1); // strip the VDB: or VSQL: prefix
		// Any row not starting with "VDB" gets the VSQL prefix, since the load creates only these
		// two kinds.
		if (_dcbFile.startsWith("VDB")){ // VDB file
			dspath = "VDB:"+ dcbFolder.getAbsolutePath()+File.separatorChar + dsname; 
		} else {
			dspath = "VSQL:"+dcbFolder.getAbsolutePath()+File.separatorChar+ dsname;  // VSQL table
		}
		if (dsname.indexOf('.') != -1)
			dsname = dsname.substring(dsname.lastIndexOf('.')+1);
	}
	
	/**
	 * Load Line by Line Attributes for selected DCB file
	 * @param filename
	 * @return false if the file could not be loaded
	 */
	
	private boolean loadDCBProperties(String filename) {
		String[] parsedLine;
		dcbFile = new File(filename);
		dcbFolder = dcbFile.getParentFile();
		// dcbFolder is what selectFile later uses to build dspath; dcbFileList is filled here but
		// not read in this class.
		dcbFileList = dcbFolder.list();
		
		Properties dcbProp = new Properties();
		fileTable.removeAll();
		okBttn.setEnabled(false);
		
		try {
			InputStream is = new FileInputStream(dcbFile);
			dcbProp.load(is);
			is.close();
		} catch (Exception e) {
			ECErrorDialog.openError(DCB_TITLE, "Load DCB Properties:", e);
			return false;
		} 

		String currDCB = "";
		String attrLine = "";
		TableItem mainEntry = null;
		
		// Collections.list drains the enumeration, so this outer loop runs its body once, over all
		// keys sorted as strings.
		for (Enumeration e = dcbProp.keys(); e.hasMoreElements ();) {		
			List<String> arraylist = Collections.list(e);
			Collections.sort(arraylist);

			for (String itemkey : arraylist) {
				// Keys are expected as "dcb-attr"; a key without a dash is skipped.
				parsedLine = itemkey.split("-",2);
				if (parsedLine.length < 2) continue;
				// A DCB whose proto mentions neither VDB nor VSQL leaves mainEntry null, so its
				// collected attributes are dropped when the next DCB starts.
				if(!parsedLine[0].equals(currDCB)) { // got a new DCB
					if(mainEntry!=null) {
						mainEntry.setText(1,attrLine);
					}
					attrLine = "";
					mainEntry = null;
					currDCB = parsedLine[0];
				}
				
				if(parsedLine[1].equals("proto")) {
					if(dcbProp.getProperty(itemkey).contains("VDB")){
						mainEntry = new TableItem(fileTable, SWT.NONE);
						mainEntry.setText(0,"VDB:" + currDCB);
					} else if(dcbProp.getProperty(itemkey).contains("VSQL")) {
						// check if VSQL DCB file
						mainEntry = new TableItem(fileTable, SWT.NONE);
						mainEntry.setText(0,"VSQL:" + currDCB);
					}
				}

				attrLine = attrLine + parsedLine[1] + "=" + dcbProp.getProperty(itemkey) + "   " ;
			}
		}
		// The last DCB group has no following key to trigger the flush inside the loop, so its
		// attributes are written here.
		if(mainEntry != null) {
			mainEntry.setText(1, attrLine);
		}
		return true;
	}
	
	/**
	 * Loads Dialog and returns selected result
	 * @return true if a file was selected
	 */
	
	public boolean OpenDialog() {

		dcbShell.open();
		dcbShell.layout();
		Display display = getParent().getDisplay();
		
		// Blocks the caller by pumping events until OK or Cancel disposes the shell.
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return rslt;
	}
	
	/*
	 * New Font for selected Table Pane Font Menu Item
	 */
	Listener fontListener = new Listener () {
		public void handleEvent(Event event) {
			FontDialog fontDlg = new FontDialog(Display.getCurrent().getActiveShell(), SWT.NONE);
			fontDlg.setText("Table Font Selection:- [Color Selection Ignored]");
			fontDlg.setRGB(new RGB(0,0,0)); // not doing color
			
			// The font dialog starts from Courier 10, not the Courier 12 the table was created
			// with; each choice creates a new Font for the table.
			FontData fd = new FontData("Courier",10, SWT.NORMAL);
			FontData[] fdlist = {fd};
			fontDlg.setFontList(fdlist);
			FontData chosen = fontDlg.open();
			
			if (chosen != null) {
				fileTable.setFont(new Font(Display.getCurrent(),chosen));
			}	
		}
	};
}
