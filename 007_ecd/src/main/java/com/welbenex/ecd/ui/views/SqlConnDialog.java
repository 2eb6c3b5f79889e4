/*
 * Shows a modal SWT dialog for adding JDBC driver jars and defining named SQL connections, and
 * keeps its state in the plugin preference store. OpenDialog builds the widgets through
 * createContents, refills the driver list from the saved comma-separated paths, and rebuilds the
 * active connections from JVM system properties named sql.<name>.<field>. It then runs the event
 * loop until the shell is disposed. Connection values are edited in a nine-row attribute table,
 * filled from a properties file record, from a saved record or by typing in place. Apply writes
 * them as system properties and then rebuilds the active list from those properties; Close
 * serialises records and driver paths into the preference store.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class SqlConnDialog {
	/**
	 * Caption for every message and error dialog shown here; the shell title is the same text, set
	 * separately.
	 */
	static String SQLCONN_TITLE = "VDB/VSQL Connection Settings:-";
	Shell sqlShell;
	Font monoCourier12;
	private Table sqlconnTable;
	/**
	 * Records read from the last chosen properties file, each a String[9] in the same field order
	 * as the attribute table rows.
	 */
	ArrayList<String[]>propFileValues = new ArrayList<String[]>(0);
	/**
	 * Index of the properties file record being shown; set to 0 on each file load and kept within
	 * 0..size-1 by the prev and next handlers.
	 */
	int cntr=0;
	String[] result;
	String driverText;
	/**
	 * Lists the same jar paths as storeDrivers in the same order, so a selection index in one is
	 * valid for the other.
	 */
	List driversList;
	private Table activeConnTable;
	/**
	 * Cast to DriverClassLoader when a jar is loaded, so it must be that subclass; otherwise the
	 * cast throws and the driver load error dialog is shown.
	 */
	URLClassLoader editorClassLoader;
	/**
	 * Jar paths loaded or restored this session; joined with commas under
	 * COBOLPLUGIN_SQLCONN_DRIVERS on Close.
	 */
	ArrayList<String>storeDrivers =new ArrayList<String>();
	IPreferenceStore store;
	/**
	 * Preference keys: the first holds the comma-joined driver paths, the second the serialised
	 * connection records.
	 */
	static String COBOLPLUGIN_SQLCONN_DRIVERS="COBOLPLUGIN_SQLCONN_DRIVERS";
	static String COBOLPLUGIN_SQLCONN_SETTINGS="COBOLPLUGIN_SQLCONN_SETTINGS";
	/**
	 * One String[9] per active connection: name, user, password, url, driver, autocommit,
	 * isolation, catalog, readonly. loadActiveConnections builds it in the same order as the rows
	 * of activeConnTable, so the Modify Setting menu can index it by row.
	 */
	ArrayList<String[]>storeConnSettings = new ArrayList<String[]>();
	
	
	/**
	 * When false the Unload menu item is disabled.
	 */
	boolean allowUnload=false;
	/**
	 * Set once a driver is unloaded, and returned by OpenDialog.
	 */
	boolean reset=false;
	
	/**
	 * The editor's class loader: a URLClassLoader that JDBC driver jars can be added to.
	 */
	public static class DriverClassLoader extends URLClassLoader {
		public DriverClassLoader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}

		/**
		 * Widens the protected URLClassLoader.addURL to public so the dialog can append a driver
		 * jar at run time.
		 */
		public void addURL(URL url) {
			super.addURL(url);
		}
	}

	/**
	 * Keeps the loader that driver jars are added to and whether unloading is offered; the
	 * preference store comes from the running plugin instance, so the plugin must already be
	 * started.
	 */
	public SqlConnDialog (URLClassLoader editorClassLoader,boolean allowUnload)
	{
		this.editorClassLoader=editorClassLoader;
		this.allowUnload=allowUnload;
		this.store=CobolPlugin.getDefault().getPreferenceStore();
	}
	
	/**
	 * Builds every widget and wires all handlers. OpenDialog calls it before reading preferences
	 * because those steps fill driversList and activeConnTable, which exist only after this runs.
	 */
	public void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while this shell is
		// open.
		sqlShell = new Shell(Display.getCurrent(),SWT.TITLE|SWT.RESIZE|SWT.APPLICATION_MODAL);
		sqlShell.setSize(571,651);
		sqlShell.setText("VDB/VSQL Connection Settings:-");
		sqlShell.setLayout(new GridLayout(3, false));
		monoCourier12 = new Font(sqlShell.getDisplay(), "COURIER", 12, SWT.NONE);
		Group grpDriverInfo = new Group(sqlShell, SWT.NONE);
		grpDriverInfo.setText("Driver Info:-");
		grpDriverInfo.setLayout(new GridLayout(4, false));
		grpDriverInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL,false, false, 3, 1));
		
		Label lblNewLabel16 = new Label(grpDriverInfo, SWT.WRAP);
		GridData gd_lblNewLabel16 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblNewLabel16.widthHint = 54;
		lblNewLabel16.setLayoutData(gd_lblNewLabel16);
		lblNewLabel16.setBounds(0, 0, 55, 15);
		lblNewLabel16.setText("Loaded Drivers:");
		driversList = new List(grpDriverInfo, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		GridData gd_sqlLibList = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_sqlLibList.widthHint = 414;
		driversList.setLayoutData(gd_sqlLibList);
		Button sqlDriverLookUpBttn = new Button(grpDriverInfo, SWT.NONE);	
		sqlDriverLookUpBttn.setToolTipText("Load driver jar...");
		sqlDriverLookUpBttn.setImage(CobolPluginImages.SQLCONN_LOOKUP.createImage());
		Label lblNote = new Label(grpDriverInfo, SWT.NONE);
		lblNote.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		lblNote.setText("Note: Drivers once loaded cannot be unloaded for the current instance of the Record Editor.");
		
		// Listens for MouseDown rather than Selection, so the file dialog opens as soon as the
		// button is pressed.
		sqlDriverLookUpBttn.addListener(SWT.MouseDown, new Listener() {

			public void handleEvent(Event event) {
				FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				fd.setText("Select JDBC Driver File");
				fd.setFilterPath(null);
				String[] filterExt = { "*.jar"};
				fd.setFilterExtensions(filterExt);
				String selected = fd.open();
				// Cancelling the file dialog returns null, so nothing changes.
				if (selected == null || selected.isEmpty()) {
					return;
				}								
				// A path already in storeDrivers is refused; the match is on the exact path text.
				if (storeDrivers.contains(selected))
				{
					MessageDialog.openInformation(null, SQLCONN_TITLE,"Driver is already loaded.");
					return;
				}
				if (MessageDialog.openConfirm(null, SQLCONN_TITLE,"Are you sure you wish to load this driver?"))
				{
					try {
						// add the jar to the editor's class loader, a DriverClassLoader that opens
						// the protected addURL. Classes loaded through editorClassLoader can then
						// see the driver.
						URI sqlFileUri = new File(selected).toURI();
						// On success the jar is recorded in both storeDrivers and driversList.
						// Both adds run only if addURL did not throw, so the two lists keep the
						// same order and length.
						((DriverClassLoader) editorClassLoader).addURL(sqlFileUri.toURL());
						storeDrivers.add(selected);
						driversList.add(selected);	
						
					}
					catch (Exception ex){
							ECErrorDialog.openError(SQLCONN_TITLE, "Driver Load:", ex);
							ex.printStackTrace();
					}
				}
						
			}
		});
		
		final Menu driversMenu=new Menu(driversList);
		driversList.setMenu(driversMenu);
		MenuItem unloadItem = new MenuItem(driversMenu, SWT.NONE);
		unloadItem.setText("Unload");
		// The item still appears, but cannot be chosen unless the constructor allowed unloading.
		if (!allowUnload) unloadItem.setEnabled(false);
		unloadItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// No selection means there is nothing to remove.
				if (driversList.getSelectionIndex()==-1) return;
				if (!MessageDialog.openConfirm(null, SQLCONN_TITLE,"Unloading a driver will cause the RecordEditor to reset. Continue?"))
				{
					return;
				}
				// storeDrivers is trimmed first using driversList's selection; driversList is
				// unchanged until the next line, so both removals use the same index and the lists
				// stay aligned. The jar stays on the class loader, and reset records the change
				// for OpenDialog to return.
				storeDrivers.remove(driversList.getSelectionIndex());
				driversList.remove(driversList.getSelectionIndex());
				reset=true;
			}
		});
			
		Group grpConnInfo = new Group(sqlShell, SWT.NONE);
		grpConnInfo.setLayout(new GridLayout(3, false));
		grpConnInfo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 3, 1));
		grpConnInfo.setText("Connection Info:-");
		// Attribute table: row i holds field i of a connection record in its Value column, so the
		// row order below must match the String[9] index order used by loadUI, Apply and both
		// property loaders.
		sqlconnTable = new Table(grpConnInfo, SWT.BORDER);
		sqlconnTable.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1));
		sqlconnTable.setSize(392, 209);
		sqlconnTable.setHeaderVisible(true);
		sqlconnTable.setLinesVisible(true);
		
		TableColumn tblclmnNewColumn11 = new TableColumn(sqlconnTable, SWT.NONE);
		tblclmnNewColumn11.setResizable(false);
		tblclmnNewColumn11.setWidth(110);
		tblclmnNewColumn11.setText("Attribute");
		TableColumn tblclmnNewColumn21 = new TableColumn(sqlconnTable, SWT.NONE);
		tblclmnNewColumn21.setWidth(365);
		tblclmnNewColumn21.setText("Value");

		// Rows 0 to 8 in record field order: name, user, password, url, driver, autocommit,
		// isolation, catalog, read only.
		TableItem tableItem = new TableItem(sqlconnTable, SWT.NONE);
		tableItem.setText("Connection Name");
		TableItem tableItem1 = new TableItem(sqlconnTable, SWT.NONE);
		tableItem1.setText("Username");
		TableItem tableItem2 = new TableItem(sqlconnTable, SWT.NONE);
		tableItem2.setText("Password");		
		TableItem tableItem3 = new TableItem(sqlconnTable, SWT.NONE);
		tableItem3.setText("Connection URL");
		TableItem tableItem4 = new TableItem(sqlconnTable, SWT.NONE);
		tableItem4.setText("Driver classname");
		TableItem tableItem5 = new TableItem(sqlconnTable, SWT.NONE);
		tableItem5.setText("Auto Commit");
		TableItem tableItem6 = new TableItem(sqlconnTable, SWT.NONE);
		tableItem6.setText("Isolation Level");
		TableItem tableItem7 = new TableItem(sqlconnTable, SWT.NONE);
		tableItem7.setText("Catalog");
		TableItem tableItem8 = new TableItem(sqlconnTable, SWT.NONE);
		tableItem8.setText("Read Only");
		// One TableEditor is shared by all rows; each click on a Value cell gives it a new Text or
		// Combo.
		final TableEditor editor = new TableEditor(sqlconnTable);
		
		Composite composite = new Composite(grpConnInfo, SWT.NONE);
		RowLayout rl_composite = new RowLayout(SWT.VERTICAL);
		rl_composite.marginRight = 0;
		rl_composite.marginLeft = 0;
		composite.setLayout(rl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Button sqlconnPropFileBttn = new Button(composite, SWT.CENTER);
		RowData rd_sqlconnPropFileBttn = new RowData(25, -1);
		sqlconnPropFileBttn.setLayoutData(rd_sqlconnPropFileBttn);
		sqlconnPropFileBttn.setToolTipText("LookUp properties file...");
		sqlconnPropFileBttn.setImage(CobolPluginImages.SQLCONN_SELECT.createImage());
		
		// Prev and next stay disabled until a properties file yields at least one record.
		prevBttn = new Button(composite, SWT.CENTER);
		RowData rd_prevBttn = new RowData(25, -1);
		prevBttn.setLayoutData(rd_prevBttn);
		prevBttn.setToolTipText("Load prev");
		prevBttn.setText("<");
		prevBttn.setEnabled(false);
		
		nextBttn = new Button(composite, SWT.CENTER);
		RowData rd_nextBttn = new RowData(25, -1);
		nextBttn.setLayoutData(rd_nextBttn);
		nextBttn.setToolTipText("Load next");
		nextBttn.setText(">");
		nextBttn.setEnabled(false);
		
		// Empty labels fill grid cells so Apply sits in the middle column of the three-column
		// group.
		new Label(grpConnInfo, SWT.NONE);
		Button bttnApply = new Button(grpConnInfo, SWT.CENTER);
		bttnApply.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem ti=null;
				String []arr=null;
				// Row 0 is the connection name; without it there is no property prefix, so Apply
				// stops with an error.
				if (sqlconnTable.getItem(0).getText(1) != null && !sqlconnTable.getItem(0).getText(1).isEmpty()) {
					// This row only lasts until the table is cleared and rebuilt at the end of the
					// handler.
					ti = new TableItem(activeConnTable, SWT.NONE);
					ti.setText(0, sqlconnTable.getItem(0).getText(1));
				}
				else
				{
					MessageDialog.openError(null, SQLCONN_TITLE, "Connection name not specified");
					return;
				}
				// Property prefix: a name db1 gives sql.db1., so the user lands under
				// sql.db1.user.
				String connName="sql." + sqlconnTable.getItem(0).getText(1) + ".";
				
				// Linear search by name; cntr1 ends equal to size when no record matches, which
				// picks the new-record branch below.
				int cntr1=0;
				for (String[] arr1 : storeConnSettings) {
					if (arr1[0].equals(ti.getText(0))) {
 						break;
					}
					cntr1++;
				}

 				if(cntr1 <storeConnSettings.size()) {
 					arr = storeConnSettings.get(cntr1);
				}
 				else {
 					arr = new String[9];
					arr[0]=sqlconnTable.getItem(0).getText(1);
					storeConnSettings.add(arr);
				}
 				
				// Each field is written only when its cell is non-empty, so clearing a cell leaves
				// any earlier property for that field in place.
				if (sqlconnTable.getItem(1).getText(1) != null && !sqlconnTable.getItem(1).getText(1).isEmpty()) {
					System.setProperty(connName + "user", sqlconnTable.getItem(1).getText(1));
					ti.setText(1,  sqlconnTable.getItem(1).getText(1));
					arr[1]=sqlconnTable.getItem(1).getText(1);
				}				
				if (sqlconnTable.getItem(2).getText(1) != null && !sqlconnTable.getItem(2).getText(1).isEmpty()) {
					System.setProperty(connName + "password", sqlconnTable.getItem(2).getText(1));
					ti.setText(2,  sqlconnTable.getItem(2).getText(1));
					arr[2]=sqlconnTable.getItem(2).getText(1);
				}
				if (sqlconnTable.getItem(3).getText(1) != null && !sqlconnTable.getItem(3).getText(1).isEmpty()) {
					System.setProperty(connName + "url", sqlconnTable.getItem(3).getText(1));
					ti.setText(3,  sqlconnTable.getItem(3).getText(1));
					arr[3]=sqlconnTable.getItem(3).getText(1);
				}
				if (sqlconnTable.getItem(4).getText(1) != null && !sqlconnTable.getItem(4).getText(1).isEmpty()) {
					System.setProperty(connName + "driver", sqlconnTable.getItem(4).getText(1));
					ti.setText(4, sqlconnTable.getItem(4).getText(1));
					arr[4]=sqlconnTable.getItem(4).getText(1);
				}
				if (sqlconnTable.getItem(5).getText(1) != null && !sqlconnTable.getItem(5).getText(1).isEmpty()) {
					// Lowercased so the TRUE and FALSE combo choices are stored as true and false.
					System.setProperty(connName + "autocommit",  sqlconnTable.getItem(5).getText(1).toLowerCase());
					ti.setText(5, sqlconnTable.getItem(5).getText(1));
					arr[5]=sqlconnTable.getItem(5).getText(1).toLowerCase();
				}
				if (sqlconnTable.getItem(6).getText(1) != null && !sqlconnTable.getItem(6).getText(1).isEmpty()) {
					// Maps display names to short values, e.g. Read Committed becomes committed;
					// loadProperties maps them back. Any other text sets no isolation property but
					// is still kept in the row and record.
					if (sqlconnTable.getItem(6).getText(1).equals("Repeatable Read")) System.setProperty(connName + "isolation" , "repeatable");
					if (sqlconnTable.getItem(6).getText(1).equals("Read Uncommitted")) System.setProperty(connName + "isolation" , "uncommitted");
					if (sqlconnTable.getItem(6).getText(1).equals("Read Committed")) System.setProperty(connName + "isolation" , "committed");
					if (sqlconnTable.getItem(6).getText(1).equals("Serializable")) System.setProperty(connName + "isolation" , "serializable");
					ti.setText(6, sqlconnTable.getItem(6).getText(1));
					arr[6]=sqlconnTable.getItem(6).getText(1);
				}
				if (sqlconnTable.getItem(7).getText(1) != null && !sqlconnTable.getItem(7).getText(1).isEmpty()) {
					System.setProperty(connName + "catalog", sqlconnTable.getItem(7).getText(1));
					ti.setText(7, sqlconnTable.getItem(7).getText(1));
					arr[7]=sqlconnTable.getItem(7).getText(1);
				}
				if (sqlconnTable.getItem(8).getText(1) != null && !sqlconnTable.getItem(8).getText(1).isEmpty()) {
					System.setProperty(connName + "readonly",  sqlconnTable.getItem(8).getText(1).toLowerCase());
					ti.setText(8, sqlconnTable.getItem(8).getText(1));
					arr[8]=sqlconnTable.getItem(8).getText(1).toLowerCase();
				}
					
				// Rebuilds the rows and storeConnSettings from all sql.* system properties,
				// replacing the temporary row and the record edited above and keeping both in
				// sorted key order.
				activeConnTable.removeAll();
				loadActiveConnections();
			}			
		});
		bttnApply.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		bttnApply.setText("Apply");
		new Label(grpConnInfo, SWT.NONE);
		Label lblActiveConnections = new Label(grpConnInfo, SWT.NONE);
		lblActiveConnections.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblActiveConnections.setText("Active Connections for current Record Editor Session:");
		new Label(grpConnInfo, SWT.NONE);
		
		activeConnTable = new Table(grpConnInfo, SWT.BORDER|SWT.FULL_SELECTION);
		GridData gd_table = new GridData(SWT.LEFT, SWT.FILL, false, true, 2, 1);
		gd_table.widthHint = 473;
		activeConnTable.setLayoutData(gd_table);
		activeConnTable.setHeaderVisible(true);
		activeConnTable.setLinesVisible(true);
		
		Menu activeConnMenu=new Menu(activeConnTable);
		activeConnTable.setMenu(activeConnMenu);
		MenuItem modifyitem =new MenuItem(activeConnMenu,SWT.NONE);
		modifyitem.setText("Modify Setting");
		modifyitem.addListener(SWT.Selection, new Listener() {
			 public void handleEvent(Event e) {
				 // The row index is used directly on storeConnSettings, which relies on both
				 // having been built in the same order; loadUI writes empty strings into the
				 // record's null fields.
				 if (activeConnTable.getSelectionIndex() != -1 )
					 loadUI(storeConnSettings.get(activeConnTable.getSelectionIndex()));
			 }
		 });	
		
		TableColumn tblclmnName = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnName.setWidth(78);
		tblclmnName.setText("Name");		
		
		TableColumn tblclmnUser = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnUser.setWidth(79);
		tblclmnUser.setText("User");
		
		TableColumn tblclmnPassword = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnPassword.setWidth(68);
		tblclmnPassword.setText("Password");
		
		TableColumn tblclmnUrl = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnUrl.setWidth(164);
		tblclmnUrl.setText("Url");
		
		TableColumn tblclmnDriver = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnDriver.setWidth(105);
		tblclmnDriver.setText("Driver");
		
		TableColumn tblclmnAutocommit = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnAutocommit.setWidth(90);
		tblclmnAutocommit.setText("Auto Commit");
		
		TableColumn tblclmnIsolation = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnIsolation.setWidth(59);
		tblclmnIsolation.setText("Isolation");
		
		TableColumn tblclmnCatalog = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnCatalog.setWidth(100);
		tblclmnCatalog.setText("Catalog");
		
		TableColumn tblclmnReadOnly = new TableColumn(activeConnTable, SWT.NONE);
		tblclmnReadOnly.setWidth(100);
		tblclmnReadOnly.setText("Read Only");
		
		Composite composite_1 = new Composite(grpConnInfo, SWT.NONE);
		RowLayout rl_composite_1 = new RowLayout(SWT.VERTICAL);
		rl_composite_1.marginRight = 0;
		rl_composite_1.marginHeight = 3;
		rl_composite_1.marginLeft = 0;
		composite_1.setLayout(rl_composite_1);
		Button connUnsetBttn = new Button(composite_1, SWT.CENTER);
		connUnsetBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (activeConnTable.getSelectionIndex() != -1)
				{
					TableItem []t = activeConnTable.getSelection();
 					// Finds the record by the row's name; cntr1 equals size when there is none,
 					// and then nothing is removed.
 					int cntr1=0;
					for (String[] arr1 : storeConnSettings) {
						if (arr1[0].equals(t[0].getText(0))) {
							break;
						}
						cntr1++;
					}
					if (cntr1<storeConnSettings.size())
					{
						storeConnSettings.remove(cntr1);
					}
					// Clears all eight field properties of that connection, whether or not each
					// was set.
					String propPrefix="sql." + t[0].getText(0) + ".";
					System.clearProperty(propPrefix+"user");
					System.clearProperty(propPrefix+"password");
					System.clearProperty(propPrefix+"url");
					System.clearProperty(propPrefix+"driver");
					System.clearProperty(propPrefix+"autocommit");
					System.clearProperty(propPrefix+"isolation");
					System.clearProperty(propPrefix+"catalog");
					System.clearProperty(propPrefix+"readonly");
					// Disposing the row after removing its record keeps the table rows and
					// storeConnSettings aligned.
					t[0].dispose();
				}
			}
		});
		connUnsetBttn.setToolTipText("Unset connection Info");
		connUnsetBttn.setImage(CobolPluginImages.SQLCONN_DEL.createImage());
		
		Button connUnsetAllBttn = new Button(composite_1, SWT.CENTER);
		connUnsetAllBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Clears the eight properties for the connection named in each row, then drops
				// every record and row together.
				for (int i=0;i<activeConnTable.getItemCount();i++)
				{
					TableItem t = activeConnTable.getItem(i);
					String propPrefix="sql." + t.getText(0) + ".";
					System.clearProperty(propPrefix+"user");
					System.clearProperty(propPrefix+"password");
					System.clearProperty(propPrefix+"url");
					System.clearProperty(propPrefix+"driver");
					System.clearProperty(propPrefix+"autocommit");
					System.clearProperty(propPrefix+"isolation");
					System.clearProperty(propPrefix+"catalog");
					System.clearProperty(propPrefix+"readonly");
				}
				storeConnSettings.clear();
				activeConnTable.removeAll();
			}
		});
		connUnsetAllBttn.setToolTipText("Unset All Connection Info");
		connUnsetAllBttn.setImage(CobolPluginImages.SQLCONN_DELALL.createImage());
		// Two empty labels fill the first two of the shell's three columns so Close sits at the
		// right.
		new Label(sqlShell, SWT.NONE);
		new Label(sqlShell, SWT.NONE);
		
		Button bttnClose = new Button(sqlShell, SWT.CENTER);
		bttnClose.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		bttnClose.setText("Close");
		
		nextBttn.addListener( SWT.MouseDown, new Listener() {

			public void handleEvent(Event event) {
				// Stops at the last record rather than wrapping.
				if (cntr+1 < propFileValues.size())
				{
					 cntr++;
					 loadUI(propFileValues.get(cntr));
				}
			}
		});
		
		prevBttn.addListener( SWT.MouseDown, new Listener() {

			public void handleEvent(Event event) {
				// Stops at the first record rather than wrapping.
				if (cntr -1 >= 0)
				{
					cntr--;
					loadUI(propFileValues.get(cntr));
				}
			}
		});
		
		sqlconnPropFileBttn.addListener( SWT.MouseDown, new Listener() {

			public void handleEvent(Event event) {
				FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				fd.setText("Select Properties File");
				fd.setFilterPath(null);
				String[] filterExt = { "*.properties", "*.PROPERTIES" };
				fd.setFilterExtensions(filterExt);
				String selected = fd.open();
				if (selected == null || selected.isEmpty()) {
					return;
				}
				// loadProperties clears propFileValues first, so a failed or empty file leaves
				// both navigation buttons disabled.
				loadProperties(selected);
				if (propFileValues.size() >=1)
				{
					cntr=0;
					nextBttn.setEnabled(true);
					prevBttn.setEnabled(true);
					loadUI(propFileValues.get(cntr));
				}
				else {
						nextBttn.setEnabled(false);
						prevBttn.setEnabled(false);
				}
			}
		});				

		// in-place editing of the value column: a combo for the choice rows, a text field otherwise
		sqlconnTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// Only the left button opens an editor; the tab handlers below post a synthetic
				// button-1 MouseDown to move the editor to another row.
				if (event.button != 1)
					return;
				// Only the Value column is editable; a click in the Attribute column returns at
				// once.
				final int column=1;
				Rectangle clientArea = sqlconnTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				// Scans from the first visible row, testing the point against each column's
				// bounds; the scan stops at the first row lying wholly outside the client area,
				// since no later row can contain the point.
				int index = sqlconnTable.getTopIndex();
				while (index < sqlconnTable.getItemCount()) {
					boolean visible = false;
					final TableItem item = sqlconnTable.getItem(index);
					for (int i = 0; i < sqlconnTable.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							if (i != column) {
								return;
							}
							final int sel=index;
							// Rows 5, 6 and 8 (auto commit, isolation, read only) take a read-only
							// Combo of fixed choices; rows 0 to 4 and 7 take free Text.
							if (sqlconnTable.indexOf(item)>4 && sqlconnTable.indexOf(item)!=7) 
							{
								 final Combo combo= new Combo(sqlconnTable, SWT.READ_ONLY);
								Listener comboListener = new Listener() {
								
									public void handleEvent(final Event e) {
										switch (e.type) {
										case SWT.FocusOut:
											item.setText(column, combo.getText());
											combo.dispose();
											break;
										case SWT.Traverse:
											TableItem itm=null;
											switch (e.detail) {
											// RETURN saves the choice and falls through to ESCAPE,
											// which disposes without saving; doit=false stops the
											// key from also traversing the dialog.
											case SWT.TRAVERSE_RETURN:
												item.setText(column, combo.getText());
											case SWT.TRAVERSE_ESCAPE:
	
												combo.dispose();
												e.doit = false;
												break;
											// TAB_PREVIOUS sets itm to the row above and falls
											// through; TAB_NEXT picks the row below only while itm
											// is still null. At the first or last row the handler
											// returns, leaving the combo open and the traversal as
											// it was.
											case SWT.TRAVERSE_TAB_PREVIOUS:
												int newSel=sel-1;
												if (newSel<0) return;												
												itm = sqlconnTable.getItem(sel-1);
											case SWT.TRAVERSE_TAB_NEXT:
												if (itm==null)
												{
													newSel=sel+1;
													if (newSel>=sqlconnTable.getItemCount()) return;
													itm = sqlconnTable.getItem(sel+1);
												}
												item.setText(column, combo.getText());
												combo.dispose();
												e.doit = false;												
												// The synthetic click one pixel inside the target
												// Value cell reruns the MouseDown handler, which
												// opens the right kind of editor for that row.
												Rectangle rect = itm.getBounds(1);
												Event evt = new Event();
												evt.button = 1;
												evt.x = rect.x + 1;
												evt.y = rect.y + 1;												
												sqlconnTable.notifyListeners (SWT.MouseDown, evt);
												break;
											}
											break;
										}
									}
								 };
								// The empty first choice lets a field be cleared; Apply then skips
								// it.
								if (sqlconnTable.indexOf(item)==5 || sqlconnTable.indexOf(item)==8) combo.setItems(new String[] {"","TRUE","FALSE"});
								if (sqlconnTable.indexOf(item)==6) combo.setItems(new String[] {"","Repeatable Read","Read Uncommitted","Read Committed","Serializable"});
								combo.addListener(SWT.FocusOut, comboListener);
								combo.addListener(SWT.Traverse, comboListener);
								editor.setEditor(combo, item, i);
								String txt = item.getText(i);								
								combo.setText(txt);
								combo.setFocus();
								
							}
							else
							{ 
									
								final Text text = new Text(sqlconnTable, SWT.NONE);	
								Listener textListener = new Listener() {
								
									public void handleEvent(final Event e) {
										switch (e.type) {
										case SWT.FocusOut:											
											item.setText(column, text.getText());
											text.dispose();
											break;
										case SWT.Traverse:
											TableItem itm = null;
											switch (e.detail) {
											// Same key handling as the combo: RETURN saves and
											// falls into ESCAPE, and Tab moves to the row above or
											// below through a synthetic click on column 1.
											case SWT.TRAVERSE_RETURN:
												item.setText(column, text.getText());
											case SWT.TRAVERSE_ESCAPE:
	
												text.dispose();
												e.doit = false;
												break;
											case SWT.TRAVERSE_TAB_PREVIOUS:
												int newSel=sel-1;
												if (newSel<0) return;												
												itm = sqlconnTable.getItem(sel-1);
											case SWT.TRAVERSE_TAB_NEXT:
												int itemidx=1;
												if (itm==null)
												{
													newSel=sel+1;
													if (newSel>=sqlconnTable.getItemCount()) return;
													itm = sqlconnTable.getItem(sel+1);
												}
												item.setText(column, text.getText());
												text.dispose();
												e.doit = false;
												Rectangle rect = itm.getBounds(itemidx);
												Event evt = new Event();
												evt.button = 1;
												evt.x = rect.x + 1;
												evt.y = rect.y + 1;												
												sqlconnTable.notifyListeners (SWT.MouseDown, evt);																						
												break;
											}
											break;
										}
									}
								};
								text.addListener(SWT.FocusOut, textListener);
								text.addListener(SWT.Traverse, textListener);
								editor.setEditor(text, item, i);
								String txt = item.getText(i);
								text.setText(txt);
								// The whole value is selected so typing replaces it.
								text.selectAll();
								text.setFocus();
								
							}
							// A point lies in one cell only, so the handler ends once an editor is
							// placed.
							return;
						}
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible)
						return;
					index++;
				}
			}
		});

		// Set once here; they apply to every control the click handler places, since clicks are
		// handled only after createContents returns.
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;


		bttnClose.addListener(SWT.MouseDown, new Listener() {

			public void handleEvent(Event event) {
				// Serialises the connections as fields joined by "," and records joined by ";",
				// with null fields written as empty. For example, {"a","u",null,...} and {"b",...}
				// give "a,u,,...;b,...". A "," or ";" in a value is written "\," or "\;", and
				// backslashes just before one or at the value's end are doubled; Transform reads
				// them back.
				String st="";
	        	if (storeConnSettings.size() > 0) {
	        		int cntr=0;
	        		for (String[] arr1 : storeConnSettings)
	        		{
	        			for (int i=0;i<arr1.length;i++) {
	        				st = st + (arr1[i] == null?"":arr1[i].replaceAll("\\\\*(?=[,;]|$)", "$0$0").replaceAll("[,;]", "\\\\$0")) + (i==arr1.length-1?"":",");
	        			}
	        			if (++cntr < storeConnSettings.size()) st += ";";
	        		}
	        	}
	        	// With no records an empty string is written, which clears the saved settings.
	        	store.putValue(COBOLPLUGIN_SQLCONN_SETTINGS,st);				
				st="";
				// Joined with commas, the separator OpenDialog splits on; paths a and b give a,b.
				for (int i=0;i<storeDrivers.size();i++)
					st += (storeDrivers.get(i) + 
							(i==storeDrivers.size()-1?"":","));
				store.putValue(COBOLPLUGIN_SQLCONN_DRIVERS, st);
				// Disposing the shell ends OpenDialog's event loop.
				sqlShell.dispose();
			}
		});
		
	}
	
	/**
	 * Rebuilds activeConnTable rows and storeConnSettings from JVM system properties; callers
	 * clear the table first, since only the record list is cleared here. A TreeMap sorts the keys
	 * so all fields of one connection are adjacent, and a new row starts whenever the part before
	 * the last dot changes.
	 */
	private void loadActiveConnections()
	{
		storeConnSettings.clear();
		Properties props = System.getProperties();
		SortedMap<String,String> connProperties = new TreeMap<String,String>();
		for (Map.Entry<Object, Object> entry: props.entrySet()) {
			if ( entry.getKey() instanceof String &&  
					((String)entry.getKey()).matches("(?i)sql\\..*\\.(user|password|url|driver|autocommit|isolation|catalog|readonly)")) {
				connProperties.put((String)entry.getKey(), (String)entry.getValue());
			}
		}
		TableItem ti=null;
		String[] arr=null;
		String tst="";
		for(Map.Entry<String, String> entry : connProperties.entrySet()) {
			// tst starts empty, which no key prefix equals, so the first entry always creates ti
			// and arr before any field is set.
			if (!tst.equals (entry.getKey().substring(0,entry.getKey().lastIndexOf('.'))))
			{
				tst=entry.getKey().substring(0,entry.getKey().lastIndexOf('.'));
				ti = new TableItem(activeConnTable, SWT.NONE);
				// The name is the text between the first and last dot: sql.my.db.url gives my.db.
				ti.setText(0, entry.getKey().substring(entry.getKey().indexOf('.')+1,entry.getKey().lastIndexOf('.')));
				arr = new String[9];
				arr[0]=ti.getText(0);
				storeConnSettings.add(arr);
			}
			
			// Fields are told apart by substring, tried in this order; values are copied as
			// stored, so isolation shows the short form such as committed.
			if (entry.getKey().contains(".user")) {
				ti.setText(1, entry.getValue());
				arr[1]=entry.getValue();
			}
			else if (entry.getKey().contains(".password")) {
				ti.setText(2, entry.getValue());
				arr[2]=entry.getValue();
			}
			else if (entry.getKey().contains(".url")) {
				ti.setText(3, entry.getValue());
				arr[3]=entry.getValue();
			}			
			else if (entry.getKey().contains(".driver")) {
				ti.setText(4, entry.getValue());
				arr[4]=entry.getValue();
			}
			else if (entry.getKey().contains(".autocommit")) {
				ti.setText(5, entry.getValue());
				arr[5]=entry.getValue();
			}			
			else if (entry.getKey().contains(".isolation")) {
				ti.setText(6, entry.getValue());
				arr[6]=entry.getValue();
			}
			else if (entry.getKey().contains(".catalog")) {
				ti.setText(7, entry.getValue());
				arr[7]=entry.getValue();
			}						
			else if (entry.getKey().contains(".readonly")) {
				ti.setText(8, entry.getValue());
				arr[8]=entry.getValue();
			}
		}
	}
	
	/**
	 * Fills the attribute table from arr through loadUI; createContents must have run first.
	 */
	public void loadToDialog (String uri,  String[] arr) {		
		loadUI(arr);
	}
	
	/**
	 * Reads a properties file into propFileValues, one String[9] per connection name. Keys are
	 * sorted so each name's keys are adjacent; a record is added when the name changes and once
	 * more after the loop.
	 */
	private void loadProperties (String file) {
		propFileValues.clear();
		Properties props = new Properties();
		FileInputStream fis =null;
		try {
		    fis = new FileInputStream(file);
		    props.load(fis);
		    fis.close();
		    Enumeration p = props.keys();
		    if (p.hasMoreElements()) {			    
			    java.util.List<String> list = Collections.list(p);
			    Collections.sort(list);
			    String tst="";
			    String[] arr=null;
			    for (final String str : list) {
			    	// The split keeps at most three parts, so sql.db1.url gives name db1 and field
			    	// url, and db1.url gives the same; the name is always the part before the last
			    	// piece.
			    	String[] tstArr = str.split("\\.",3),connArr={"user","password","url","driver","autocommit","isolation","catalog","readonly"};
			    	int dotIndex=tstArr.length-1;
			    	if (!tst.equals(tstArr[dotIndex-1]))
			    	{
			    		if (arr!=null) propFileValues.add(arr);
			    		arr=new String[9];
			    		arr[0]=tstArr[dotIndex-1];
			    		tst=tstArr[dotIndex-1];
			    	}
			    	
			    	// Field names match case-insensitively; an unknown field is skipped by
			    	// continue and leaves the record unchanged.
			    	int connIdx=-1;
					if (tstArr[dotIndex].equalsIgnoreCase(connArr[0])) connIdx=1;
					else if (tstArr[dotIndex].equalsIgnoreCase(connArr[1])) connIdx=2;
					else if (tstArr[dotIndex].equalsIgnoreCase(connArr[2])) connIdx=3;
					else if (tstArr[dotIndex].equalsIgnoreCase(connArr[3])) connIdx=4;
					else if (tstArr[dotIndex].equalsIgnoreCase(connArr[4])) connIdx=5;
					else if (tstArr[dotIndex].equalsIgnoreCase(connArr[5])) connIdx=6;
					else if (tstArr[dotIndex].equalsIgnoreCase(connArr[6])) connIdx=7;
					else if (tstArr[dotIndex].equalsIgnoreCase(connArr[7])) connIdx=8;	
					else continue;
					String value=arr[connIdx]=props.getProperty(str);
					// Turns stored isolation values back into combo choices; uncommitted is tested
					// before committed because it contains that word, so uncommitted gives Read
					// Uncommitted and committed gives Read Committed.
					if (connIdx==6) {
				    	if (value.contains("repeatable")) value="Repeatable Read";
				    	if (value.contains("uncommitted")) value="Read Uncommitted";
				    	else if (value.contains("committed")) value="Read Committed";
				    	if (value.contains("serializable")) value="Serializable";
				    }
					// Upper-cased so true and false match the TRUE and FALSE combo items.
					if (connIdx==5 || connIdx==8) value=value.toUpperCase();
					arr[connIdx]=value;
				}
			    if (arr!=null) propFileValues.add(arr);
		    }
		} catch (IOException ex) {
			ECErrorDialog.openError(SQLCONN_TITLE, "Load Properties:", ex);
		}
	}
	
	/**
	 * Copies arr[0..8] into the Value column of rows 0..8; arr needs at least nine entries. Null
	 * fields are replaced with empty strings in arr itself, so the caller's record changes too.
	 */
	private void loadUI (String[] arr) {
		if (arr == null)
			return;
		for (int i=0;i<9;i++)
		{
			if (arr[i]==null) arr[i]="";
			sqlconnTable.getItem(i).setText(1, arr[i]);
		}
	}
	
	
	private Button nextBttn;
	private Button prevBttn;
	
	/**
	 * Opens the dialog and blocks in an event loop until Close disposes the shell, then returns
	 * true if a driver was unloaded during the session.
	 */
	public boolean OpenDialog () 
	{		
		Display display = Display.getDefault();
		createContents();
		sqlShell.open();
		String storedPref=store.getString(COBOLPLUGIN_SQLCONN_DRIVERS);
		// An empty preference means no saved drivers; splitting an empty string would give one
		// empty entry.
		if (!storedPref.isEmpty())
		{
			String []s=storedPref.split(",");
			for (String str:s)
			{ 
				driversList.add(str);
				storeDrivers.add(str);
			}
		}
		loadActiveConnections();
		while (!sqlShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return reset;
	}
}
