/*
 * Shows a modal window that loads a .dcb properties file and lists one table row per reference
 * prefix, with that prefix's attributes joined in a second column. The last file chosen is saved
 * in the plugin preference store and reloaded when the dialog is built. OpenDialog runs the event
 * loop and returns true only after Ok or a double-click, and selectFile fills _dcbFile, dsnName
 * and dsnPath from the selected row. loadDCBProperties records the file's folder and that folder's
 * listing, and selectFile later relies on both.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.preference.IPreferenceStore;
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

public class DCBLookUpDialog extends Dialog {
	static String DCB_TITLE = "DCB LookUp";

	private Button okBttn;
	private Text dcbFileText;
	private Table fileTable;
	/**
	 * Holds the chosen entry, which becomes an absolute path for plain entries and is set to null
	 * by Cancel.
	 */
	String _dcbFile = null;
	Shell dcbShell = null;
	Font monoCourier12;
	File dcbFile;
	File dcbFolder;
	/**
	 * The names in the .dcb file's folder, used by selectFile to recover the on-disk spelling of a
	 * file name.
	 */
	String[] dcbFileList;
	String dsnPath;
	String dsnName;
	/**
	 * Stays false unless Ok or a double-click closes the dialog, so any other way of closing
	 * returns false.
	 */
	boolean retval;

	static String STORE_DCB_LOOKUP = "STORE_DCBLOOKUP";
	IPreferenceStore store;

	public DCBLookUpDialog(Shell parent, int style) {
		super(parent, style);
		
		// The dialog builds its own application-modal shell instead of opening under the parent
		// passed to the constructor.
		dcbShell = new Shell(Display.getCurrent(),SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE);
		dcbShell.setLayout(new FillLayout());
		dcbShell.setSize(1200,600);
	
		dcbShell.setText(DCB_TITLE);

		dcbShell.setLayout(new GridLayout(1, false));

		monoCourier12 = new Font(dcbShell.getDisplay(), "COURIER", 12, SWT.NORMAL);

		Group echldGroup = new Group(dcbShell, SWT.NONE);
		echldGroup.setLayout(new GridLayout(2, false));
		GridData gd_echldGroup = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_echldGroup.heightHint = 43;
		echldGroup.setLayoutData(gd_echldGroup);
		echldGroup.setText("DCB File Location:");

		dcbFileText = new Text(echldGroup, SWT.BORDER);
		dcbFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		dcbFileText.setEditable(false);
		Button browseDCBB = new Button(echldGroup, SWT.NONE);
		browseDCBB.setText("...");

		Group fileSelectGroup = new Group(dcbShell, SWT.NONE);
		fileSelectGroup.setLayout(new GridLayout(1, false));
		fileSelectGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fileSelectGroup.setText("File Selection:");

		fileTable = new Table(fileSelectGroup, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		fileTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fileTable.setFont(monoCourier12);
		
		Menu mnuTableFont = new Menu(fileTable);
		fileTable.setMenu(mnuTableFont);
		MenuItem mnuTableFontMI = new MenuItem(mnuTableFont, SWT.NONE);
		mnuTableFontMI.setText("Select Table Font...");
		mnuTableFontMI.addListener(SWT.Selection, fontListener);
		
		// The two column widths, 250 and 950, add up to the shell's initial width of 1200.
		TableColumn Column1 = new TableColumn(fileTable, SWT.NONE);
		Column1.setText("File");
		Column1.setWidth(250);
		
		TableColumn Column2 = new TableColumn(fileTable, SWT.NONE);
		Column2.setWidth(950);
		Column2.setText("DCB Attributes");

		Composite composite = new Composite(dcbShell, SWT.NONE);
		composite.setLayout(null);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_composite.heightHint = 35;
		composite.setLayoutData(gd_composite);

		okBttn = new Button(composite, SWT.NONE);
		// The button panel has no layout, so Ok at x 550 and Cancel at x 630 keep fixed positions
		// when the shell is resized.
		okBttn.setBounds(550, 0, 75, 25);
		okBttn.setText("OK");
		okBttn.setEnabled(false);
		
		// Ok reacts to a mouse press rather than a selection event, resolves the selected row and
		// then disposes the shell, which ends the loop in OpenDialog.
		okBttn.addListener(SWT.MouseDown, new Listener(){
			public void handleEvent(Event event) {
				retval = true;
				selectFile();
				dcbShell.dispose();	
			}
		});

		Button cancelBttn = new Button(composite, SWT.NONE);
		cancelBttn.setBounds(630,0, 75, 25);
		cancelBttn.setText("Cancel");	
		cancelBttn.addListener(SWT.MouseDown, new Listener(){
			public void handleEvent(Event event) {
				retval = false;
				_dcbFile = null;
				dcbShell.dispose();	
			}
		});
		
		browseDCBB.addListener(SWT.MouseDown, new Listener(){
			public void handleEvent(Event event){
				FileDialog dlg = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				dlg.setText("Select .dcb File");
				dlg.setFilterPath(null);

				String[] filterExt = { "*.dcb" };
				dlg.setFilterExtensions(filterExt);
				String selFilePath = dlg.open();
				// A null or empty path means the file dialog was dismissed, so the current table
				// and saved path are kept.
				if (selFilePath == null || selFilePath.isEmpty())
					return;

				
				// The path is saved before loading, so a file that fails to load is still retried
				// the next time the dialog is built.
				store.setValue(STORE_DCB_LOOKUP, selFilePath);
				fileTable.removeAll();
				dcbFileText.setText(selFilePath);
				// On a load error the table stays empty and the Ok button keeps its previous
				// state; otherwise Ok is enabled and the first row selected only when rows exist.
				if (loadDCBProperties(selFilePath)) {
					if (fileTable.getItemCount() > 0) {
						okBttn.setEnabled(true);
						fileTable.setSelection(0);
					} else{
						okBttn.setEnabled(false);
					}
				}
			}
		});
		
		// A double-click accepts the selected row in the same way as Ok.
		fileTable.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				retval = true;
				selectFile();
				dcbShell.dispose();
			}
		});
		
		store = CobolPlugin.getDefault().getPreferenceStore();
		String selDCB = store.getString(STORE_DCB_LOOKUP);
		if (!selDCB.isEmpty())
			if (loadDCBProperties(selDCB)){
				dcbFileText.setText(selDCB);
				if (fileTable.getItemCount() > 0) {
					okBttn.setEnabled(true);
					fileTable.setSelection(0);
				} else{
					okBttn.setEnabled(false);
				}
			}
		
	}

	/**
	 * Lets the user pick a table font starting from Courier 10; only the font is applied, and a
	 * cancelled dialog leaves the table unchanged.
	 */
	Listener fontListener = new Listener() {
		public void handleEvent(Event e) {
			FontDialog dlg = new FontDialog(Display.getCurrent().getActiveShell(), SWT.NONE);
			dlg.setText("Table Font Selection:- [Color Selection Ignored]");
			dlg.setRGB(new RGB(0, 0, 0));
			FontData fd = new FontData("Courier", 10, SWT.NORMAL);
			FontData[] fdl = { fd };
			dlg.setFontList(fdl);
			FontData newFont = dlg.open();
			if (null != newFont) {
				fileTable.setFont(new Font(Display.getCurrent(), newFont));
			}
		}
	};
	private void selectFile(){
		_dcbFile = fileTable.getSelection()[0].getText(0);
		// Entries relabelled "VDB:" or "VSQL:" during loading keep the name after the first ':' as
		// dsnName, and both prefixes resolve to that name inside the .dcb file's folder.
		if (_dcbFile.startsWith("VDB") || (_dcbFile.startsWith("VSQL"))){
			dsnName = _dcbFile.substring(_dcbFile.indexOf(':') + 1);
			if (_dcbFile.startsWith("VDB")) {
				dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnName;
			} else {
				dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnName;
			}
		} else{
			dsnName = _dcbFile;
			// The first folder entry that matches ignoring case supplies the on-disk spelling, so
			// a row "payroll" resolves to "PAYROLL" when that file exists.
			for (String x : dcbFileList) {
				if (x.equalsIgnoreCase(_dcbFile)) {
					_dcbFile = x;
					break;
				}
			}
			_dcbFile = dcbFolder.getAbsolutePath() + File.separatorChar + _dcbFile;
			dsnPath = _dcbFile;
		}
	}
	/**
	 * Parses the file with java.util.Properties and returns false after showing an error dialog if
	 * reading fails; a file with no keys returns true and adds no rows.
	 */
	private boolean loadDCBProperties(String FilePath) {
		dcbFile = new File(FilePath);
		dcbFolder = dcbFile.getParentFile();
		dcbFileList = dcbFolder.list();
		Properties prop = new Properties();
		try {

			FileInputStream fis = new FileInputStream(dcbFile);
			prop.load(fis);
			fis.close();

		} catch (Exception e1) {
			ECErrorDialog.openError(DCB_TITLE, "loadDCBProperties:", e1);
			return false;
		}
        Enumeration<?> e = prop.keys();
        if (e.hasMoreElements()){
            // Sorting keeps all keys with the same prefix together, since the prefix holds no '-',
            // so each prefix yields exactly one row.
            List<String> list = Collections.list((Enumeration<String>) e);
            Collections.sort(list);
    		String prevRef = "";
    		String strVal = "";
    		TableItem tbiParent = null;
    		String[] rtLst = new String[2];
            for (String key : list) {
            	// A key without '-' yields a one-element array and is skipped.
            	rtLst = key.split("-",2);
            	if (rtLst.length < 2)
            		continue;
            	// A new prefix first writes the collected attributes into the previous row, then
            	// starts a fresh row labelled with the new prefix.
            	if (!rtLst[0].equals(prevRef)){
            		if (tbiParent!=null){            			
            			tbiParent.setText(1,strVal);
            			strVal = "";
            		}
            		tbiParent = new TableItem(fileTable, SWT.NONE);
            		prevRef = rtLst[0];
            		tbiParent.setText(0,prevRef);
            	}
            	// A "proto" attribute whose value contains VDB or VSQL relabels the row, for
            	// example PAYROLL becomes "VDB:PAYROLL".
            	if (rtLst[1].equals("proto")){
            		if (prop.getProperty(key).contains("VDB"))
            			tbiParent.setText(0,"VDB:" + prevRef);
            		else if (prop.getProperty(key).contains("VSQL"))
                			tbiParent.setText(0,"VSQL:" + prevRef);
            	}
            	// Keys "PAY-lrecl"=80 and "PAY-recfm"=FB give the PAY row "lrecl=80   recfm=FB   "
            	// in sorted key order.
            	strVal += rtLst[1] + "=" + prop.getProperty(key) + "   ";
            }
    		// The last row is written here because no later prefix change would flush it.
    		if (tbiParent!=null)
    			tbiParent.setText(1,strVal);
        }
		return true;
	}
	
	/**
	 * Opens the shell and dispatches events on the parent's display until the shell is disposed,
	 * then reports whether a row was accepted.
	 */
	public boolean OpenDialog(){
		dcbShell.open();
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {			
			if (!display.readAndDispatch()) display.sleep();
		}
		return retval;
	}

}
