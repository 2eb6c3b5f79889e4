/*
 * Builds and runs a modal SWT shell that collects the layout of an output dataset (orientation,
 * record format, primary and alternate keys, record lengths, charset and protocol), writes it into
 * a control-block object, and then starts a record conversion on the owning RecordEditorView. The
 * control-block class comes from the caller and is driven only through Method handles looked up
 * once in the constructor, so every read and write of _DCBObject goes through reflection.
 * openDialog builds that object for the input dataset and loadDCBToUI copies its settings into the
 * widgets. The Start handler then validates the form, copies the widgets back with saveUIToDCB,
 * saves and unlocks the object, and calls beginTransForm. Listeners on orientation, record format
 * and protocol show, hide or enable fields, and Start's checks depend on that visibility; both
 * open methods, once the shell is open, spin the event loop until it is disposed, so they block
 * their caller.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

@SuppressWarnings("unused")
public class TransformDialog extends Dialog {
	/**
	 * Protocol entry found in the loaded control block, or empty when none matched; saveUIToDCB
	 * removes it before adding the combo's current protocol, so loadDCBToUI must have run before
	 * any save.
	 */
	private String lastProtocol = null;
	Label readLabel;
	Label writeLabel;
	Label lblDupslabel;
	Button exitBttn;
	Button startBttn;
	private Button logBttn;
	private Text logText;
	private Button logBrowseBttn;
	RecordEditorView editorView;
	private Button connBttn;
	private Button rangeRadioBttn;
	private Button countRadioBttn;
	private Button allRadioBttn;
	private Button btnStop;
	private Button btnDataBroswe;
	private Text datalocText;
	private Text datanameText;
	private Text countText;
	private Text fromText;
	private Text toText;
	private Label datanameLabel;
	private Label datalocLabel;
	private static Text recMin;
	private static Text recMax;
	private static Text recAvg;
	private Text lenText;
	private Combo orientationCmb;
	private Combo recFormatCmb;
	private Combo charsetCombo;
	private Combo protocolCombo;
	private Text editorText;
	/**
	 * Coordinates and button of the last mouse-down on keyTree; the Selection listener that opens
	 * cell editors reads them, because a Selection event does not say which column was clicked.
	 */
	int xcursor = 0;
	int ycursor = 0;
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	int mouseButton = 0;
	/**
	 * Caller-owned array whose slot 0 holds the shell size; Exit stores the current size there and
	 * openDialog reuses it on the next open instead of packing.
	 */
	private Point dcbEditSize[];
	/**
	 * Either null or a single entry prefixed with SQLCONN-ATTRIBS: built from the stored
	 * connection settings; passed unchanged to beginTransForm.
	 */
	String sqlconnValues[];
	/**
	 * Driver jar list from the preferences with commas turned into the platform path separator,
	 * e.g. a.jar,b.jar becomes a.jar:b.jar where that separator is a colon.
	 */
	String driverInfo = "";
	Label vdbvsqldesc;
	/**
	 * Conversion bounds for beginTransForm: 0 and 0 for All, the count and 0 for Count, and from
	 * and to with from below to for Range.
	 */
	int recFrom;
	int recTo;
	String inDsnName;
	/**
	 * Input dataset path from openDialog; Start refuses an output location equal to it.
	 */
	String inDsnPath;


	/**
	 * Stored whole, since saveUIToDCB keeps the text before the first space and these values
	 * contain none.
	 */
	private static final String[] ORIENTATION_VALUES = {
		"INDEXED",
		"NONINDEXED",
		"LINEAR",
		"NUMBERED",
		"LINESEQUENTIAL",
	};
	/**
	 * Only the code before the first space is stored, so "FB - Fixed block" is saved as FB.
	 */
	private static final String[] RECFORMAT_VALUES = {			
		"F - Fixed",
		"V - Variable",
		"U - Unknown",
		"FB - Fixed block",
		"VB - Variable block",
		"FBS - Fixed Block Spanned",
		"VBS - Variable Block Spanned",
		"FBA - Fixed Block ASA",
		"VBA - Variable Block ASA"
	};
	static String TRANSFORM_TITLE = "Record Editor Transform";//$NON-NLS-1$
	static String METHOD_INVOKE_ERR = "Error invoking method call\n"; //$NON-NLS-1$
	static String ASCII_CHARSET = "ISO-8859-1"; //$NON-NLS-1$
	static String IBM_CHARSET = "IBM-1047"; //$NON-NLS-1$
	/**
	 * Application-modal shell that holds the whole form; it is created only after every method
	 * lookup in the constructor succeeds.
	 */
	Shell dcbShell;
	Class<?> dcbClass = null;
	/**
	 * Control-block instance for the dataset currently shown; openDialog and Load DCB Info replace
	 * it, and every handle below is invoked on it.
	 */
	Object _DCBObject;
	/**
	 * Reflective handles into dcbClass, each resolved once by name and parameter types in the
	 * constructor.
	 */
	Method _DCB_unlockDCB;
	Method _DCB_getDatasetName;
	Method _DCB_exists;
	Method _DCB_toStringArray;
	Method _DCB_getAltKeyOffsets;
	Method _DCB_getAltKeyLengths;
	Method _DCB_getAltKeyDuplicates;
	Method _DCB_getAltKeyGroups;
	Method _DCB_getCharset;
	Method _DCB_isIndexed;
	Method _DCB_isNumbered;
	Method _DCB_isCharset;
	Method _DCB_getKeyOffset;
	Method _DCB_getKeyLength;
	Method _DCB_getLrecl;
	Method _DCB_deleteDCB;
	Method _DCB_saveDCB;
	Method _DCB_getOrientation;
	Method _DCB_getRecordMinimum;
	Method _DCB_getRecordMaximum;
	Method _DCB_getRecordAverage;
	Method _DCB_getRecordFormat;
	Method _DCB_getProtocol;
	Method _DCB_setOrientation;
	Method _DCB_setRecordFormat;
	Method _DCB_setKeyOffset;
	Method _DCB_setKeyLength;
	Method _DCB_setAltKeyOffsets;
	Method _DCB_setAltKeyLengths;
	Method _DCB_setAltKeyDuplicates;
	Method _DCB_setAltKeyGroups;
	Method _DCB_setRecordMinimum;
	Method _DCB_setRecordMaximum;
	Method _DCB_setRecordAverage;
	Method _DCB_removeProtocol;
	Method _DCB_addProtocol;
	Method _DCB_setCharset;
	Method _DCB_setReuse;
	Method _DCB_setDatasetName;
	Method _DCB_setDatasetNamePath;
	Method _DCB_setRelate;
	Method _DCB_getDcbPath;
	/**
	 * Class loader handed to SqlConnDialog when connection settings are edited.
	 */
	URLClassLoader editorClassLoader;

	
	/**
	 * Resolves every control-block method first; if any lookup throws, an error dialog is shown
	 * and the constructor returns before the shell is built, so dcbShell stays null. Otherwise it
	 * builds the widget tree and wires all listeners, but opens nothing and reads no control
	 * block; openDialog does that.
	 */
	public TransformDialog(Shell parent, int style, Class<?> dcbClass, URLClassLoader editorClassLoader) {
		super (parent, style);

		this.editorClassLoader = editorClassLoader;

		this.dcbClass = dcbClass;
        try {
			_DCB_unlockDCB = this.dcbClass.getMethod("unlockDCB");
			_DCB_getDatasetName = this.dcbClass.getMethod("getDatasetName");
			// Parameter types must match the class exactly: String for exists, isCharset and the
			// string setters, Integer[] or Boolean[] for the key setters, boxed Integer or Boolean
			// for the rest, or getMethod throws NoSuchMethodException.
			_DCB_exists = this.dcbClass.getMethod("exists",String.class, String.class);
			_DCB_toStringArray = this.dcbClass.getMethod("toStringArray");
			_DCB_getAltKeyOffsets = this.dcbClass.getMethod("getAltKeyOffsets");
			_DCB_getAltKeyLengths = this.dcbClass.getMethod("getAltKeyLengths");
			_DCB_getAltKeyDuplicates = this.dcbClass.getMethod("getAltKeyDuplicates");
			_DCB_getAltKeyGroups = this.dcbClass.getMethod("getAltKeyGroups");
			_DCB_getCharset = this.dcbClass.getMethod("getCharset");
			_DCB_isIndexed = this.dcbClass.getMethod("isIndexed");
			_DCB_isNumbered = this.dcbClass.getMethod("isNumbered");
			_DCB_isCharset = this.dcbClass.getMethod("isCharset", String.class);
			_DCB_getKeyOffset = this.dcbClass.getMethod("getKeyOffset");
			_DCB_getKeyLength = this.dcbClass.getMethod("getKeyLength");
			_DCB_getLrecl = this.dcbClass.getMethod("getLrecl");
			_DCB_deleteDCB = this.dcbClass.getMethod("deleteDCB");
			_DCB_saveDCB = this.dcbClass.getMethod("saveDCB");
			_DCB_getOrientation = this.dcbClass.getMethod("getOrientation");
			_DCB_getRecordMinimum = this.dcbClass.getMethod("getRecordMinimum");
			_DCB_getRecordMaximum = this.dcbClass.getMethod("getRecordMaximum");
			_DCB_getRecordAverage = this.dcbClass.getMethod("getRecordAverage");
			_DCB_getRecordFormat = this.dcbClass.getMethod("getRecordFormat");
			_DCB_getProtocol = this.dcbClass.getMethod("getProtocol");
			_DCB_setOrientation = this.dcbClass.getMethod("setOrientation", String.class);
			_DCB_setRecordFormat = this.dcbClass.getMethod("setRecordFormat", String.class);
			_DCB_setKeyOffset = this.dcbClass.getMethod("setKeyOffset", Integer[].class);
			_DCB_setKeyLength = this.dcbClass.getMethod("setKeyLength", Integer[].class);
			_DCB_setAltKeyOffsets = this.dcbClass.getMethod("setAltKeyOffsets", Integer[].class);
			_DCB_setAltKeyLengths = this.dcbClass.getMethod("setAltKeyLengths", Integer[].class);
			_DCB_setAltKeyDuplicates = this.dcbClass.getMethod("setAltKeyDuplicates", Boolean[].class);
			_DCB_setAltKeyGroups = this.dcbClass.getMethod("setAltKeyGroups", Integer[].class);
			_DCB_setRecordMinimum = this.dcbClass.getMethod("setRecordMinimum", Integer.class);
			_DCB_setRecordMaximum = this.dcbClass.getMethod("setRecordMaximum", Integer.class);
			_DCB_setRecordAverage = this.dcbClass.getMethod("setRecordAverage", Integer.class);
			_DCB_removeProtocol = this.dcbClass.getMethod("removeProtocol", String.class);
			_DCB_addProtocol = this.dcbClass.getMethod("addProtocol", String.class);			
			_DCB_setCharset = this.dcbClass.getMethod("setCharset", String.class);
			_DCB_setDatasetName = this.dcbClass.getMethod("setDatasetName", String.class);
			_DCB_setDatasetNamePath = this.dcbClass.getMethod("setDatasetNamePath", String.class);
			_DCB_setReuse = this.dcbClass.getMethod("setReuse", Boolean.class);
			_DCB_setRelate = this.dcbClass.getMethod("setRelate", String.class);
			_DCB_getDcbPath = this.dcbClass.getMethod("getDcbPath");
            
		} catch (Exception e) {
			ECErrorDialog.openError(TRANSFORM_TITLE, "Initialization Failure:", e);
			return;            
		} 

		// SWT.APPLICATION_MODAL blocks input to the application's other shells while this one is
		// open; FillLayout lets the single composite fill it.
		dcbShell = new Shell(Display.getCurrent(), SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		dcbShell.setLayout(new FillLayout());
		dcbShell.setText("Transform Data"); //$NON-NLS-1$

		Composite spComposite = new Composite(dcbShell, SWT.NONE);
		GridLayout spcCompLayout = new GridLayout(1, false);
		spComposite.setLayout(spcCompLayout);

		// Four-column grid with label and field pairs on the left; the key tree spans columns
		// three and four over seven rows, and the bare Label widgets only fill grid cells.
		Group grp4 = new Group(spComposite, SWT.NONE);
		grp4.setLayout(new GridLayout(4, false));
		GridData gd_grp4 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_grp4.widthHint = 800;
		gd_grp4.heightHint = 250;
		grp4.setLayoutData(gd_grp4);
		grp4.setText("Output Data Control Block");

		Label orientLabel = new Label(grp4, SWT.NONE);
		orientLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		orientLabel.setText("Orientation:");

		orientationCmb = new Combo(grp4, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_orientationCmb = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_orientationCmb.heightHint = 15;
		gd_orientationCmb.widthHint = 158;
		orientationCmb.setLayoutData(gd_orientationCmb);
		orientationCmb.setItems(ORIENTATION_VALUES);

		// Verify listener for digit-only fields: it rejects the whole insertion if any character
		// is outside 0-9, so pasting 12a inserts nothing, while deletions carry empty text and
		// pass.
		Listener numericOnlyListener = new Listener() {
			public void handleEvent(Event e) {

				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		};

		// Verify listener for the duplicates cell: it accepts only y, Y, n or N, and with a text
		// limit of 1 the cell holds one letter.
		Listener yesnoOnlyListener = new Listener() {
			public void handleEvent(Event e) {

				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!(chars[i] == 'y' || chars[i] == 'Y' || chars[i] == 'n' || chars[i] == 'N' )) {
						e.doit = false;
						return;
					}
				}
			}
		};

		final Label lblKeyinfo = new Label(grp4, SWT.NONE);
		lblKeyinfo.setText("Key Info:");

		new Label(grp4, SWT.NONE);

		Label recFormatLabel = new Label(grp4, SWT.NONE);
		recFormatLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		recFormatLabel.setText("Record Format:");

		recFormatCmb = new Combo(grp4, SWT.DROP_DOWN | SWT.READ_ONLY);
		recFormatCmb.setItems(RECFORMAT_VALUES);

		// Key tree with two roots, Primary and Alternate; their children are single keys, and
		// Alternate may also hold Composite rows whose children are member keys. Columns are
		// label, offset, length, duplicates and data/index name.
		keyTree = new Tree(grp4, SWT.BORDER | SWT.FULL_SELECTION);
		keyTree.setLinesVisible(true);
		keyTree.setHeaderVisible(true);
		GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 7);
		gd_tree.widthHint = 300;
		keyTree.setLayoutData(gd_tree);

		// The two roots are never disposed here; handlers compare rows against them by identity to
		// tell roots from keys.
		primaryItem = new TreeItem (keyTree, SWT.NONE);
		primaryItem.setText("Primary");

		alternateItem = new TreeItem (keyTree, SWT.NONE);
		alternateItem.setText("Alternate");

		Menu menu = new Menu(keyTree);            
		keyTree.setMenu(menu);
		MenuItem addKeyMenu = new MenuItem(menu, SWT.NONE);
		addKeyMenu.setText("Add");
		MenuItem deleteKeyMenu = new MenuItem(menu, SWT.NONE);
		deleteKeyMenu.setText("Delete");
		MenuItem addCompKeyMenu = new MenuItem(menu, SWT.NONE);
		addCompKeyMenu.setText("Add Composite");
		MenuItem expandAllMenu = new MenuItem(menu, SWT.NONE);
		expandAllMenu.setText("Expand All");
		MenuItem collapseAllMenu = new MenuItem(menu, SWT.NONE);
		collapseAllMenu.setText("Collapse All");

		// TreeColumn	
		TreeColumn keyColumn = new TreeColumn(keyTree, SWT.NONE);
		keyColumn.setWidth(130);
		keyColumn.setText("Key");

		// TreeColumn	
		TreeColumn offsetColumn = new TreeColumn(keyTree, SWT.NONE);
		offsetColumn.setWidth(50);
		offsetColumn.setText("Offset");

		// TreeColumn	
		TreeColumn lengthColumn = new TreeColumn(keyTree, SWT.NONE);
		lengthColumn.setWidth(53);
		lengthColumn.setText("Length");

		// TreeColumn	
		TreeColumn DuplicatesColumn = new TreeColumn(keyTree, SWT.NONE);
		DuplicatesColumn.setWidth(60);
		DuplicatesColumn.setText("Duplicates");

		// Width 0 and not resizable hides the name column; the protocol listener widens it to 150
		// only for VDB.
		TreeColumn trclmnDataIdxName = new TreeColumn(keyTree, SWT.NONE);
		trclmnDataIdxName.setWidth(150);
		trclmnDataIdxName.setText("Data/Index Name");
		trclmnDataIdxName.setResizable(false);
		trclmnDataIdxName.setWidth(0);

		// Enablement is recomputed each time the menu opens: Delete for non-root rows only, Add
		// Composite only outside VDB with Alternate or one of its direct children selected; Add
		// stays enabled and checks the selection itself.
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				deleteKeyMenu.setEnabled(false);
				addCompKeyMenu.setEnabled(false);
				if (keyTree.getSelection().length > 0) {
					TreeItem item = keyTree.getSelection()[0];
					if (item != primaryItem && item != alternateItem)
						deleteKeyMenu.setEnabled(true);
					if (!protocolCombo.getText().equals("VDB") && 
							(item == alternateItem || item.getParentItem() == alternateItem))
						addCompKeyMenu.setEnabled(true);
				}
			}
		});

		// A new key goes after the selected row, or at the end when a root is selected. A key
		// added inside a composite joins that group. Alternate keys get a duplicates column, and
		// under VDB they also get a default index name of the primary name plus ".IDX", with a
		// "_n" suffix when that name is taken.
		addKeyMenu.addListener(SWT.Selection, new Listener() {			
			public void handleEvent(Event event) {
				if (keyTree.getSelection().length == 0)
					return;
				TreeItem item = keyTree.getSelection()[0];
				TreeItem parentItem = null;
				int index = 0;
				// Selecting a root appends at its end; selecting a key inserts at its index plus
				// one, so picking the second of three primary keys inserts at index 2.
				if (item == primaryItem) {
					parentItem = primaryItem;
					index = primaryItem.getItemCount();
				}
				else if (item.getParentItem() == primaryItem) {
					parentItem = primaryItem;
					index = parentItem.indexOf(item) + 1;
				}
				else if (item == alternateItem) {
					parentItem = alternateItem;
					index = alternateItem.getItemCount();
				}
				else if (item.getParentItem() == alternateItem) {
					parentItem = alternateItem;
					index = parentItem.indexOf(item) + 1;
				}
				else {
					parentItem = item.getParentItem();
					index = parentItem.indexOf(item) + 1;
				}

				TreeItem childItem = new TreeItem(parentItem, SWT.NONE, index);
				// Rows under Alternate get a four-part label such as [0,1,N] built from offset,
				// length and duplicates; primary keys and composite members use the two-part
				// [offset,length] label.
				if (parentItem == alternateItem) {
					if (protocolCombo.getText().equals("VDB"))
						childItem.setText(new String[]{"[0,1,N]", "0", "1", "N", newIndexName()});
					else
						childItem.setText(new String[]{"[0,1,N]", "0", "1", "N"});
				}
				else
					childItem.setText(new String[]{"[0,1]", "0", "1"});

				keyTree.showItem(childItem);					
			}
		});

		// Reachable only when the menu enabled it, so the selection is Alternate or one of its
		// direct children, and parentItem is set in both branches.
		addCompKeyMenu.addListener(SWT.Selection, new Listener() {			
			public void handleEvent(Event event) {
				TreeItem item = keyTree.getSelection()[0];
				TreeItem parentItem = null;
				int index = 0;
				if (item == alternateItem) {
					parentItem = alternateItem;
					index = alternateItem.getItemCount();
				}
				else if (item.getParentItem() == alternateItem) {
					parentItem = alternateItem;
					index = parentItem.indexOf(item) + 1;
				}

				// create composite group with one member key
				TreeItem groupItem = new TreeItem(parentItem, SWT.NONE, index);
				groupItem.setText("Composite");
				// The Composite row carries the group's duplicates flag in column 3; its members
				// have no flag of their own, and saveUIToDCB copies this one to each member.
				groupItem.setText(3, "N");

				TreeItem childItem = new TreeItem(groupItem, SWT.NONE);
				childItem.setText(new String[]{"[0,1]", "0", "1"});

				keyTree.showItem(childItem);					
			}
		});

		deleteKeyMenu.addListener(SWT.Selection, new Listener() {			
			public void handleEvent(Event event) {
				// Delete is enabled only for non-root rows, so parentItem is never null here.
				TreeItem item = keyTree.getSelection()[0];
				TreeItem parentItem = item.getParentItem();
				// see if this is last item in a composite group
				if (parentItem != primaryItem && 
						parentItem != alternateItem &&
						parentItem.getItemCount() == 1)
					parentItem.dispose();
				else
					item.dispose();
			}
		});				

		// Expand All and Collapse All visit each root that has children and recurse through
		// setTreeState.
		expandAllMenu.addListener(SWT.Selection, new Listener() {			
			public void handleEvent(Event event) {
				for (TreeItem it : keyTree.getItems()) {
					if (it.getItemCount() > 0)
						setTreeState(it, true);

				}
			}
		});

		collapseAllMenu.addListener(SWT.Selection, new Listener() {			
			public void handleEvent(Event event) {
				for (TreeItem it : keyTree.getItems()) {
					if (it.getItemCount() > 0)
						setTreeState(it, false);

				}
			}
		});

		// A single TreeEditor is reused; each edit places a fresh Text over the clicked cell.
		final TreeEditor editor = new TreeEditor(keyTree);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		keyTree.addMouseListener(new MouseListener() {			
			public void mouseDoubleClick(MouseEvent e) {
			}

			// Records where and with which button the click happened, for the Selection listener
			// that decides whether to edit.
			public void mouseDown(MouseEvent e) {
				xcursor = e.x;
				ycursor = e.y;
				mouseButton = e.button;
			}

			public void mouseUp(MouseEvent e) {
			}			
		});

		// Opens an in-place editor for one cell of the selected row, finding the column by testing
		// which cell's bounds contain the stored click point.
		final Listener editorLsnr = new Listener() {
			public void handleEvent(Event e) {
				final TreeItem item;
				final int column;

				// Only button 1 starts an edit, so a right-click that selects a row for the
				// context menu does not open an editor.
				if (mouseButton != 1)
					return;

				item = (TreeItem)e.item;

				if (item == null)
					return;			

				// Do not allow edit of key name
				if (item.getBounds(0).contains(xcursor, ycursor))
					return;

				// Do not allow edit of dependent duplicates field
				if (item.getBounds(3).contains(xcursor, ycursor) && item.getParentItem() != alternateItem)
					return;

				// Do not allow edit of peer duplicates group
				if (item == alternateItem)
					return;

				// Primary row: only the VDB index name may be edited
				if (item == primaryItem && 
						(!protocolCombo.getText().startsWith("VDB") ||
								!item.getBounds(4).contains(xcursor, ycursor)))
					return;

				// A click inside the length cell gives column 2; a click outside all four value
				// cells gives 0 and no editor.
				column = item.getBounds(1).contains(xcursor, ycursor) ? 1 :
					item.getBounds(2).contains(xcursor, ycursor) ? 2 : 
						item.getBounds(3).contains(xcursor, ycursor) ? 3 :
							item.getBounds(4).contains(xcursor, ycursor) ? 4 : 0;

				if (column == 0)
					return;

				// The name column is editable only under a VDB protocol, and only on the primary
				// row or a direct child of Alternate, whose names Start uses as the separate VDB
				// datasets.
				if (column == 4 && !protocolCombo.getText().startsWith("VDB"))
					return;

				if (column == 4 && item != primaryItem && item.getParentItem() != alternateItem)
					return;

				// only allow set of duplicates for group item 
				if (item.getItemCount() > 0 &&
						item.getParentItem() == alternateItem &&
						column != 3)
					return;

				// The editor Text is a child of the tree and is disposed by its own listener when
				// editing ends.
				final Text text = editorText = new Text(keyTree, SWT.NONE);

				// editor listener
				Listener textListener = new Listener() {
					// Focus loss commits the edit; Return stores the text and falls into the
					// Escape case for the shared cleanup, and Escape alone keeps the old cell text
					// unless the field is empty or 0.
					public void handleEvent(final Event e) {
						switch (e.type) {
						case SWT.FocusOut:
							// An empty or 0 entry resets to the column default: offset 0, length
							// 1, duplicates N, and for the name column the current Datafile Name.
							// So a length of 0 becomes 1, while other values are stored
							// upper-cased, turning y into Y, except names, which keep their case.
							if (text.getText().isEmpty() || 
									text.getText().equals("0")) {
								if (column == 1)
									item.setText(column, "0");
								else if (column == 2)
									item.setText(column, "1");
								else if (column == 3)
									item.setText(column, "N");
								else if (column == 4)
									item.setText(column, datanameText.getText());
							}
							else if (column == 4)
								item.setText(column, text.getText());
							else
								item.setText(column, text.getText().toUpperCase());

							// After the editor is disposed the column 0 label is rebuilt: direct
							// alternate keys get [offset,length,dup], Composite rows keep their
							// label, and every other row gets [offset,length], e.g. offset 12 and
							// length 8 give [12,8].
							text.dispose();

							if (column != 4) {
								if (item.getParentItem() == alternateItem) {
									if (item.getItemCount() == 0)
										item.setText(0,"[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
								}
								else
									item.setText(0,"[" + item.getText(1) + "," + item.getText(2) + "]");
							}
							break;
						case SWT.Traverse:
							switch (e.detail) {
							// No break here: after storing the text, control continues into the
							// Escape case to apply defaults, dispose the editor and rebuild the
							// label.
							case SWT.TRAVERSE_RETURN:
								if (column == 4)
									item.setText(column, text.getText());
								else
									item.setText(column, text.getText().toUpperCase());
							case SWT.TRAVERSE_ESCAPE:
								if (text.getText().isEmpty() || 
										text.getText().equals("0")) {
									if (column == 1)
										item.setText(column, "0");
									else if (column == 2)
										item.setText(column, "1");
									else if (column == 3)
										item.setText(column, "N");
									else if (column == 4)
										item.setText(column, datanameText.getText());
								}
								text.dispose();
								// Cancels the traversal so Return or Escape acts only on the
								// editor and not on the shell.
								e.doit = false;

								if (column != 4) {
									if (item.getParentItem() == alternateItem) {
										if (item.getItemCount() == 0)
											item.setText(0,"[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
									}
									else
										item.setText(0,"[" + item.getText(1) + "," + item.getText(2) + "]");
								}
								break;
							}
							break;
						}
					}
				};

				text.addListener (SWT.FocusOut, textListener);
				text.addListener (SWT.Traverse, textListener);
				// Offset and length accept digits only, duplicates accepts a single y/n letter,
				// and the name column has no filter.
				if (column < 3)  
					text.addListener(SWT.Verify, numericOnlyListener);
				else if (column == 3) {
					text.setTextLimit(1);
					text.addListener(SWT.Verify, yesnoOnlyListener);
				}
				// Binds the Text to this item and column so it follows the cell; the old value is
				// preselected so typing replaces it.
				editor.setEditor(text, item, column);
				text.setText(item.getText(column));
				text.selectAll();
				text.setFocus();
			}
		}; 

		keyTree.addListener(SWT.Selection, editorLsnr);

		Label recMinLabel = new Label(grp4, SWT.NONE);
		GridData gd_recMinLabel = new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1);
		gd_recMinLabel.heightHint = 17;
		recMinLabel.setLayoutData(gd_recMinLabel);
		recMinLabel.setText("Rec Min:");

		// saveUIToDCB reads Rec Min by its enabled state but Rec Max and Rec Avg by whether their
		// text is empty; the record-format listener switches them on and off.
		recMin = new Text (grp4, SWT.BORDER);
		GridData gd_recMin = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recMin.heightHint = 13;
		gd_recMin.widthHint = 46;
		recMin.setLayoutData(gd_recMin);
		recMin.addListener(SWT.Verify, numericOnlyListener);

		Label recMaxLabel = new Label(grp4, SWT.NONE);
		GridData gd_recMaxLabel = new GridData(SWT.TRAIL, SWT.TOP, false, false, 1, 1);
		gd_recMaxLabel.heightHint = 13;
		recMaxLabel.setLayoutData(gd_recMaxLabel);
		recMaxLabel.setText("Rec Max:");

		recMax = new Text (grp4, SWT.BORDER);
		GridData gd_recMax = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recMax.widthHint = 46;
		gd_recMax.heightHint = 13;
		recMax.setLayoutData(gd_recMax);

		Label recAvgLabel = new Label(grp4, SWT.NONE);
		GridData gd_recAvgLabel = new GridData(SWT.TRAIL, SWT.TOP, false, false, 1, 1);
		gd_recAvgLabel.heightHint = 15;
		recAvgLabel.setLayoutData(gd_recAvgLabel);
		recAvgLabel.setText("Rec Avg:");

		recAvg = new Text (grp4, SWT.BORDER);
		GridData gd_recAvg = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recAvg.widthHint = 46;
		gd_recAvg.heightHint = 13;
		recAvg.setLayoutData(gd_recAvg);

		final Label lblKeyLen = new Label(grp4, SWT.NONE);
		lblKeyLen.setLayoutData(new GridData(SWT.TRAIL, SWT.TOP, false, false, 1, 1));
		lblKeyLen.setText("Key Len:");

		// Relative key length for NUMBERED output; saveUIToDCB stores it as a one-element key
		// length with no offset.
		lenText = new Text (grp4, SWT.BORDER);
		GridData gd_lenText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lenText.widthHint = 46;
		lenText.setLayoutData(gd_lenText);
		lenText.addListener(SWT.Verify, numericOnlyListener);

		Label charsetLabel = new Label(grp4, SWT.NONE);
		charsetLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.TOP, false, false, 1, 1));
		charsetLabel.setText("Charset:");

		// Read-only with two choices; ISO-8859-1 is the default and is also applied when the
		// loaded block has no charset.
		charsetCombo = new Combo(grp4, SWT.READ_ONLY);
		charsetCombo.setItems(new String[] { ASCII_CHARSET, IBM_CHARSET });
		charsetCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		charsetCombo.setText(ASCII_CHARSET);

		Label protocolLabel = new Label(grp4, SWT.NONE);
		protocolLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.TOP, false, false, 1, 1));
		protocolLabel.setText("Protocol:");
		
		// The leading empty entry means no protocol, and saveUIToDCB adds none when it is chosen.
		protocolCombo = new Combo(grp4, SWT.READ_ONLY);
		protocolCombo.setItems(new String[] { "" ,"EC", "MF", "MF3", "MF8", "CISAM", "DISAM", "EISAM", "AS400", "ACU", "IBM", "IBMV", "IBMVB", "SYNC", "VSQL", "VDB" });
		protocolCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

		Button loadDcbBttn = new Button (grp4, SWT.NULL);
		// Replaces _DCBObject with the block of a dataset picked in DCBLookUpDialog; the current
		// object is unlocked before the lookup, so it is released even if the lookup is cancelled,
		// and again before the new one is built.
		loadDcbBttn.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				Shell parentShell = new Shell ();
				DCBLookUpDialog diagbox = new DCBLookUpDialog(parentShell, SWT.NONE);

				try {
					if (_DCBObject != null)
						_DCB_unlockDCB.invoke(_DCBObject);

					if (diagbox.OpenDialog()) {
						if (_DCBObject != null)
							_DCB_unlockDCB.invoke(_DCBObject);

						Constructor<?> dcbConstructor = dcbClass.getConstructor(String.class, String.class, boolean.class);
						_DCBObject = dcbConstructor.newInstance(diagbox.dsnName, diagbox.dsnPath, true);

						if (_DCBObject != null) {
							// datalocText is set last, so its modify listener overwrites the name
							// just set with the upper-cased last segment of dsnPath;
							// /data/cust.dat shows as CUST.DAT.
							datanameText.setText(diagbox.dsnName);
							datalocText.setText(diagbox.dsnPath);
							loadDCBToUI();
						}
					}
				} catch (InvocationTargetException ex) {
					// Reflection wraps errors thrown by the control-block code, so the target
					// exception is shown instead of the wrapper.
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", ex.getTargetException());
				} catch (Exception ex) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", ex);
				}
			}
		});

		loadDcbBttn.setText("Load DCB Info...");

		new Label(grp4, SWT.NONE);
		new Label(grp4, SWT.NONE);

		Composite txtcomp = new Composite(spComposite, SWT.NONE);
		GridLayout txtCompLayout = new GridLayout(2, false);
		txtCompLayout.marginWidth = 0;
		txtCompLayout.marginHeight = 0;
		txtCompLayout.verticalSpacing = 0;
		txtCompLayout.horizontalSpacing = 0;

		txtcomp.setLayout(txtCompLayout);
		GridData gd_spComp = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_spComp.widthHint = 428;
		txtcomp.setLayoutData(gd_spComp);

		// Six-column grid for the file fields, record selection, counters, log and buttons; the
		// bare labels fill cells to keep the columns aligned.
		Composite comp = new Composite(txtcomp, SWT.NONE);
		comp.setLayout(new GridLayout(6, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));

		new Label(comp, SWT.NONE);

		datanameLabel = new Label(comp, SWT.NONE);
		datanameLabel.setText("Datafile Name:");

		datanameText = new Text (comp, SWT.BORDER);
		GridData gd_datanameText = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_datanameText.widthHint = 105;
		datanameText.setLayoutData(gd_datanameText);
		datanameText.setEditable(false);

		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE);

		datalocLabel = new Label(comp, SWT.NONE);
		datalocLabel.setText("Datafile Location:");

		datalocText = new Text (comp, SWT.BORDER);
		GridData gd_datalocText = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd_datalocText.widthHint = 376;
		datalocText.setLayoutData(gd_datalocText);

		// Derives Datafile Name from the location: the text after the last '/', or after the last
		// backslash if there is no '/', upper-cased; C:\in\cust.dat gives CUST.DAT, and text with
		// no separator is upper-cased whole.
		datalocText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				int split = datalocText.getText().lastIndexOf('/');
				if (split == -1)
					split = datalocText.getText().lastIndexOf('\\');

				if (split == -1)
					datanameText.setText(datalocText.getText().toUpperCase());
				else
					datanameText.setText(datalocText.getText().substring(split + 1).toUpperCase());
			}
		});

		btnDataBroswe = new Button(comp, SWT.NONE);
		btnDataBroswe.setText("...");
		btnDataBroswe.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				fd.setText("Select Data File");
				fd.setFilterPath(null);
				String[] filterExt = { "*.*" };
				fd.setFilterExtensions(filterExt);
				fd.setFileName(datalocText.getText());
				String selected = fd.open();

				// A cancelled dialog returns null and leaves the location unchanged.
				if (selected != null && !selected.isEmpty()) {
					datalocText.setText(selected);
				}
			}
		});

		new Label (comp, SWT.NONE);

		connBttn = new Button (comp, SWT.NULL);
		connBttn.setText("VDB/VSQL Conn...");
		GridData gd_conn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
		vdbvsqldesc = new Label(comp, SWT.WRAP);
		GridData gd_desc = new GridData(SWT.FILL, SWT.FILL, false, false, 4, 3);
		gd_desc.verticalIndent = 4;
		vdbvsqldesc.setLayoutData(gd_desc);

		connBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(final Event event) {
				SqlConnDialog sqlDialog = new SqlConnDialog(editorClassLoader, false);		 
				sqlDialog.OpenDialog();
				// the connections and driver jars the dialog has stored go to the conversion
				IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
				String settings = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
				// Empty stored settings mean no connection values, so null goes to the conversion.
				sqlconnValues = settings.isEmpty() ? null : new String[] { "SQLCONN-ATTRIBS:" + settings };
				driverInfo = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS).replace(',', File.pathSeparatorChar);
			}
		});

		new Label(comp, SWT.NONE);

		Label lblRecords = new Label(comp, SWT.NONE);
		GridData gd_lblRecords = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		gd_lblRecords.heightHint = 31;
		lblRecords.setLayoutData(gd_lblRecords);

		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Records to Convert:");

		// Each radio enables only the fields its mode uses; All is selected at the end of the
		// constructor, and since setSelection sends no selection event the fields keep their
		// initial disabled state.
		allRadioBttn = new Button (comp, SWT.RADIO);
		allRadioBttn.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				countText.setEnabled(false);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		allRadioBttn.setText("All");
		GridData gd_rbAll = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		new Label (comp, SWT.NONE).setLayoutData(gd_rbAll);
		GridData gd_ps = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		new Label(comp, SWT.NONE).setLayoutData(gd_ps);

		countRadioBttn = new Button (comp, SWT.RADIO);
		countRadioBttn.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				countText.setEnabled(true);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		countRadioBttn.setText("Count");

		countText = new Text (comp, SWT.BORDER);
		countText.setEnabled(false);
		countText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		GridData gd_rbCount = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		new Label(comp, SWT.NONE).setLayoutData(gd_rbCount);
		GridData gd_ps2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		new Label(comp, SWT.NONE).setLayoutData(gd_ps2);

		rangeRadioBttn = new Button (comp, SWT.RADIO);
		rangeRadioBttn.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				countText.setEnabled(false);
				fromText.setEnabled(true);
				toText.setEnabled(true);
			}
		});
		rangeRadioBttn.setText("Range");
		Composite range = new Composite(comp, SWT.NONE);
		range.setLayout(new RowLayout (SWT.HORIZONTAL));
		range.setLayoutData(new GridData (SWT.FILL, SWT.CENTER, false, false, 3, 1));

		fromText = new Text (range, SWT.BORDER);
		fromText.setEnabled(false);

		Label lblTo = new Label(range, SWT.NONE);
		lblTo.setText("  to  ");
		lblTo.setAlignment(SWT.CENTER);

		toText = new Text (range, SWT.BORDER);
		toText.setEnabled(false);

		GridData gd_rbRange = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		new Label(comp, SWT.NONE).setLayoutData(gd_rbRange);

		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Records read:");

		// Counters passed as widgets to beginTransForm, which updates them during the run.
		readLabel = new Label(comp, SWT.NONE);
		readLabel.setText("0");
		GridData gd_lblReadcount = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		readLabel.setLayoutData(gd_lblReadcount);

		new Label(comp, SWT.NONE);

		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Records written:");

		writeLabel = new Label(comp, SWT.NONE);
		writeLabel.setText("0");
		GridData gd_lblWritecount = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		writeLabel.setLayoutData(gd_lblWritecount);

		new Label(comp, SWT.NONE);

		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Duplicates written:");

		lblDupslabel = new Label(comp, SWT.NONE);
		lblDupslabel.setText("0");
		GridData gd_lblDupsCount = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		lblDupslabel.setLayoutData(gd_lblDupsCount);

		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE);

		logBttn = new Button (comp, SWT.CHECK);
		logBttn.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				// The log path field and its browse button are shown only while the checkbox is
				// ticked.
				if (logBttn.getSelection()) {
					logText.setVisible(true);
					logBrowseBttn.setVisible(true);
				}
				else {
					logText.setVisible(false);
					logBrowseBttn.setVisible(false);
				}
			}
		});
		logBttn.setText("Log file:");

		logText = new Text (comp, SWT.READ_ONLY | SWT.BORDER);
		logText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		logText.setVisible(false);

		logBrowseBttn = new Button(comp, SWT.NONE);
		logBrowseBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				fd.setText("Select log File");
				fd.setFilterPath(null);
				String[] filterExt = { "*.*" };
				fd.setFilterExtensions(filterExt);
				// Suggests the data name plus _logfile, e.g. CUST.DAT_logfile.
				fd.setFileName(datanameText.getText()+"_logfile");
				String selected = fd.open();

				if (selected != null && !selected.isEmpty()) {
					logText.setText(selected);
				}

			}
		});
		logBrowseBttn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		logBrowseBttn.setText("...");
		logBrowseBttn.setVisible(false);

		new Label(comp, SWT.NONE);
		GridData gd_ps3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		new Label(comp, SWT.NONE).setLayoutData(gd_ps3);

		new Label(comp, SWT.NONE);
		startBttn = new Button(comp, SWT.NULL);
		startBttn.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1));
		startBttn.setText("Start");
		startBttn.addSelectionListener(new SelectionAdapter() {
			// Checks the form in order and stops at the first error, then writes the control block
			// or blocks and starts the conversion; the checks use isVisible and isEnabled, so they
			// follow what the orientation, format and protocol listeners have hidden or disabled.
			public void widgetSelected(SelectionEvent e) {
				if (logBttn.getSelection() && logText.getText().isEmpty()) {
					MessageDialog.openError(null, TRANSFORM_TITLE, "Log file not specified");//$NON-NLS-1$
					return;
				}

				// Reset so All passes 0 and 0; the Count and Range checks assign these as side
				// effects inside their conditions.
				recFrom = recTo = 0;

				// Count rejects empty or 0; an entry of 500 sets recFrom to 500 and leaves recTo
				// at 0.
				if (countRadioBttn.getSelection() && 
						(countText.getText().isEmpty() || (recFrom = Integer.valueOf(countText.getText())) == 0)) {
					MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid count value");//$NON-NLS-1$
					return;
				}

				// Range needs both fields with from below to: 5 to 10 passes with recFrom 5 and
				// recTo 10, while 10 to 10 is rejected.
				if (rangeRadioBttn.getSelection() && 
						(fromText.getText().isEmpty() || toText.getText().isEmpty() ||
								(recFrom = Integer.valueOf(fromText.getText())) >=
								(recTo = Integer.valueOf(toText.getText())))) {
					MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid range value");//$NON-NLS-1$
					return;
				}

				if (datanameText.isVisible() && datanameText.getText().isEmpty() ) {
					MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid output dataset name");//$NON-NLS-1$
					return;
				}

				if (datalocText.isVisible() && datalocText.getText().isEmpty() ) {
					MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid output dataset location");//$NON-NLS-1$
					return;
				}
					
				if (datalocText.isVisible() && datalocText.getText().equals(inDsnPath)) {
					MessageDialog.openError(null, TRANSFORM_TITLE, "Input/Output file names match");//$NON-NLS-1$
					return;
				}

				// A location typed as VDB:name or VSQL:name selects that protocol and keeps the
				// text after the first colon, so VSQL:CUST becomes CUST; setting the combo fires
				// its modify listener, which for VDB also clears the key rows and hides the file
				// fields.
				if (datalocText.getText().startsWith("VDB:")) {//$NON-NLS-1$
					protocolCombo.setText("VDB");
					String string = datalocText.getText();
					String newString = string.substring(string.indexOf(':') + 1);
					datalocText.setText(newString);
				}
				else if (datalocText.getText().startsWith("VSQL:")) {//$NON-NLS-1$
					protocolCombo.setText("VSQL");
					String string = datalocText.getText();
					String newString = string.substring(string.indexOf(':') + 1);
					datalocText.setText(newString);
				}

				// keyTree is hidden by the orientation listener for every orientation except
				// INDEXED, which ties this check to indexed output.
				if (keyTree.isVisible() && primaryItem.getItemCount() == 0) {
					MessageDialog.openError(null, TRANSFORM_TITLE, "Primary key not specified");//$NON-NLS-1$
					return;
				}

				// lenText is shown by the NUMBERED branch of the orientation listener; there it
				// must be non-empty and non-zero.
				if (lenText.isVisible() && (lenText.getText().isEmpty() ||
						Integer.parseInt(lenText.getText()) == 0)) {
					MessageDialog.openError(null, TRANSFORM_TITLE, "Relative key value not specified");//$NON-NLS-1$
					return;
				}

				// Rec Min is required only while visible and enabled; an empty Rec Avg that is
				// enabled takes Rec Max.
				if (recMin.isVisible() && recMin.isEnabled() && recMin.getText().isEmpty()) {
					MessageDialog.openError(null, TRANSFORM_TITLE, "Minimum record length not specified");//$NON-NLS-1$
					return;
				}

				if (recAvg.isVisible() && recAvg.isEnabled() && recAvg.getText().isEmpty()) 
					recAvg.setText(recMax.getText());

				try {						
					// Stop is enabled and Start and Exit disabled for the run; they are restored
					// below when beginTransForm returns false, and Start and Exit are restored
					// when an exception is caught.
					btnStop.setEnabled(true);
					startBttn.setEnabled(false);
					exitBttn.setEnabled(false);

					String dsnName = datanameText.getText();
					String dsnPath = datalocText.getText();
					// For VDB the output takes the primary row's name and sits in the location's
					// directory: location /out/CUST with name CUST.DAT gives /out/CUST.DAT when
					// the separator is '/'; with no separator pos is -1 and the path is the name
					// alone.
					if (protocolCombo.getText().equals("VDB"))  {
						dsnName = primaryItem.getText(4);
						final int pos = datalocText.getText().lastIndexOf(File.separatorChar);
						dsnPath = datalocText.getText().substring(0, pos + 1) + primaryItem.getText(4);
					}
					// The primary block is written first (name and path, all widget values through
					// saveUIToDCB, then save and unlock), and the VDB loop below reuses the same
					// object.
					_DCB_setDatasetName.invoke(_DCBObject, dsnName);
					_DCB_setDatasetNamePath.invoke(_DCBObject, dsnPath);
					saveUIToDCB(false);
					_DCB_saveDCB.invoke(_DCBObject);
					_DCB_unlockDCB.invoke(_DCBObject);

					if (protocolCombo.getText().equals("VDB")) {
						// Each direct child of Alternate becomes its own block: its column 4 name
						// and path, its offset and length as the only key, all alternate arrays
						// cleared, and saveUIToDCB(true) for the shared settings plus the relate
						// link to the primary name.
						for (TreeItem item : alternateItem.getItems()) {
							_DCB_setDatasetName.invoke(_DCBObject, item.getText(4));
							int pos = datalocText.getText().lastIndexOf(File.separatorChar);
							_DCB_setDatasetNamePath.invoke(_DCBObject, datalocText.getText().substring(0, pos + 1) + item.getText(4));

							_DCB_setKeyOffset.invoke(_DCBObject, (Object) new Integer[] { Integer.valueOf(item.getText(1)) });
							_DCB_setKeyLength.invoke(_DCBObject, (Object) new Integer[] { Integer.valueOf(item.getText(2)) });
							_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyLengths.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyGroups.invoke(_DCBObject, (Object) null);
							saveUIToDCB(true);
							_DCB_saveDCB.invoke(_DCBObject);
							_DCB_unlockDCB.invoke(_DCBObject);
						}
					}

					PrintWriter pw = null;				

					if (logBttn.getSelection()) {
						// The log is written in ISO-8859-1; this PrintWriter constructor creates
						// or truncates the file and throws FileNotFoundException if it cannot,
						// which reaches the generic catch below.
						pw = new PrintWriter(logText.getText(), "ISO-8859-1");
					}

					// On false the buttons go back to their idle state, and a failure line is
					// written and the log closed.
					if (!editorView.beginTransForm(readLabel, writeLabel, lblDupslabel,
							startBttn, btnStop, exitBttn, driverInfo,
							sqlconnValues, dsnName, dsnPath,
							recFrom, recTo, pw)) {
						btnStop.setEnabled(false);
						startBttn.setEnabled(true);
						exitBttn.setEnabled(true);

						final PrintWriter spw = pw;
						if (spw != null) {
							spw.println("Conversion failed:");
							spw.close();
						}
					}
				} catch (InvocationTargetException ex) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", ex.getTargetException());
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
				} catch (Exception ex) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", ex);
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
				}
			}
		});

		btnStop = new Button(comp, SWT.NONE);
		btnStop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only raises the view's stop flag; the buttons are left unchanged here.
				editorView.stopConversionJob = true;			
			}
		});
		btnStop.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnStop.setText("Stop");
		btnStop.setEnabled(false);

		GridData gd_ps4 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		new Label(comp, SWT.NONE).setLayoutData(gd_ps4);

		exitBttn = new Button(comp, SWT.NULL);
		GridData gd_exitBttn = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
		gd_exitBttn.widthHint = 50;
		exitBttn.setLayoutData(gd_exitBttn);
		exitBttn.setText("Exit");

		countText.addListener(SWT.Verify, numericOnlyListener);
		fromText.addListener(SWT.Verify, numericOnlyListener);
		toText.addListener(SWT.Verify, numericOnlyListener);

		recMax.addListener(SWT.Verify, numericOnlyListener);
		recAvg.addListener(SWT.Verify, numericOnlyListener);

		// Saves the shell size into the caller's array for the next openDialog, unlocks the
		// current block and closes the shell, which ends the event loop in the open method.
		exitBttn.addListener (SWT.MouseDown, new Listener() {
			public void handleEvent (final Event event) {
				if (dcbEditSize != null)
					dcbEditSize[0] = dcbShell.getSize();
				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception e) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", e);			
				}

				dcbShell.close();
			}
		});

		protocolCombo.addModifyListener(new ModifyListener () {
			public void modifyText (final ModifyEvent event) {
				// VDB clears all key rows, shows the name column, seeds the primary row's name
				// with the Datafile Name and hides the file name and location fields, so Start's
				// visibility checks skip them; any other protocol restores those fields and hides
				// the column without clearing rows.
				if (protocolCombo.getText().startsWith("VDB")) {
					// disable field for VDB
					primaryItem.removeAll();
					alternateItem.removeAll();
					trclmnDataIdxName.setResizable(true);
					trclmnDataIdxName.setWidth(150);
					primaryItem.setText(4, datanameText.getText());
					datanameText.setVisible(false);
					datalocText.setVisible(false);
					datanameLabel.setVisible(false);
					datalocLabel.setVisible(false);
					btnDataBroswe.setVisible(false);
				}
				else {
					// enable field for non-VDB
					datanameText.setVisible(true);
					datalocText.setVisible(true);
					datanameLabel.setVisible(true);
					datalocLabel.setVisible(true);
					btnDataBroswe.setVisible(true);
					trclmnDataIdxName.setResizable(false);
					trclmnDataIdxName.setWidth(0);
				}
			}
		});

		recFormatCmb.addModifyListener(new ModifyListener () {
			public void modifyText (final ModifyEvent event) {
				// Matching is by first letter, so F covers F, FB, FBS and FBA and V covers all V
				// formats; for V, Rec Avg is enabled only with INDEXED or NUMBERED orientation,
				// and the orientation listener applies the same rule when orientation changes.
				if (recFormatCmb.getText().startsWith("F")) {//$NON-NLS-1$
					recMin.setEnabled(false);
					recMax.setEnabled(true);
					recAvg.setEnabled(false);
				}
				else if (recFormatCmb.getText().startsWith("V")) {//$NON-NLS-1$
					recMin.setEnabled(true);
					recMax.setEnabled(true);
					if (orientationCmb.getText().equals("INDEXED") || //$NON-NLS-1$
							orientationCmb.getText().equals("NUMBERED"))//$NON-NLS-1$
						recAvg.setEnabled(true);
				}
				else if (recFormatCmb.getText().startsWith("U")) {//$NON-NLS-1$
					recMin.setEnabled(false);
					recMax.setEnabled(false);
					recAvg.setEnabled(false);
				}
			}
		});

		orientationCmb.addModifyListener(new ModifyListener () {
			public void modifyText (final ModifyEvent event) {
				// The orientation decides which key input Start checks and saveUIToDCB writes:
				// INDEXED uses the tree, NUMBERED uses Key Len (reset to 1 on each switch to it),
				// and others use neither and disable Rec Avg.
				if (orientationCmb.getText().equals("INDEXED")) {
					// enable key info
					lblKeyinfo.setVisible(true);
					keyTree.setVisible(true);

					// disable relative key
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
					
					if (recFormatCmb.getText().startsWith("V"))
						recAvg.setEnabled(true);
				}
				else if (orientationCmb.getText().equals("NUMBERED")) {
					// disable key tree
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
	
					// enable relative key
					lblKeyLen.setVisible(true);
					lenText.setVisible(true);
					lenText.setText("1");
					
					if (recFormatCmb.getText().startsWith("V"))
						recAvg.setEnabled(true);
				} 
				else {						
					// disable key tree
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					
					// disable relative key
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);

					recAvg.setEnabled(false);
				}
			}
		});

		// Set Selections
		allRadioBttn.setSelection(true);

	}

	
	/**
	 * Copies widget values into _DCBObject through the setters. With vdbRecursive false it also
	 * writes the key layout; with true, for each VDB index block, it leaves the keys the caller
	 * set and adds the relate link. Parsing an empty enabled field throws NumberFormatException,
	 * which Start's checks prevent for Rec Min and Key Len.
	 */
	private void saveUIToDCB(boolean vdbRecursive) throws Exception {
		Integer keyOffset[] = null;
		Integer keyLength[] = null;
		Integer oldOffset[] = null;
		Integer oldLength[] = null;
		Integer oldGroup[] = null;
		Boolean oldduplicates[] = null; 

		// orientation
		_DCB_setOrientation.invoke(_DCBObject, orientationCmb.getText().split(" ")[0]);

		// record format
		_DCB_setRecordFormat.invoke(_DCBObject, recFormatCmb.getText().split(" ")[0]);

		if (!vdbRecursive) {
			if (keyTree.isVisible()) {
				// Each primary child is a plain key taking one slot in tree order; keys [0,4] and
				// [10,2] give offsets {0,10} and lengths {4,2}.
				keyOffset = new Integer[primaryItem.getItemCount()];
				keyLength = new Integer[primaryItem.getItemCount()];
	
				int i = 0;
				for (TreeItem it : primaryItem.getItems()) {
					keyOffset[i] = Integer.parseInt(it.getText(1));
					keyLength[i] = Integer.parseInt(it.getText(2));
					i++;
				}
				// Wrapping in Object[] makes invoke pass the Integer[] as one argument instead of
				// spreading it as varargs; the (Object) null casts do the same for null.
				_DCB_setKeyOffset.invoke(_DCBObject, new Object[] { keyOffset });
				_DCB_setKeyLength.invoke(_DCBObject, new Object[] { keyLength });
	
			}
			else if (lenText.isVisible()) {
				_DCB_setKeyOffset.invoke(_DCBObject, (Object) null);
				_DCB_setKeyLength.invoke(_DCBObject, new Object[] { new Integer[] { Integer.valueOf(lenText.getText()) } } );
			}
			else {
				_DCB_setKeyOffset.invoke(_DCBObject, (Object) null);
				_DCB_setKeyLength.invoke(_DCBObject, (Object) null);
			}
			
	
			// alternate key
			if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
				// One slot per stored key: a single alternate key counts 1 and a composite counts
				// its members.
				int nsize = 0;
				for (TreeItem it : alternateItem.getItems())
					if (it.getItemCount() > 0)
						nsize += it.getItemCount();
					else
						nsize++;
	
				oldOffset = new Integer[nsize];
				oldLength = new Integer[nsize];
				oldduplicates = new Boolean[nsize]; 
				oldGroup = new Integer[nsize];
	
				// k walks the flat arrays and l numbers composites in tree order; [10,5,Y]
				// followed by a composite marked N with members [0,2] and [4,3] gives offsets
				// {10,0,4}, lengths {5,2,3}, duplicates {true,false,false} and groups {-1,0,0}.
				int k = 0;
				int l = 0;
				for (TreeItem it : alternateItem.getItems()) {
					if (it.getItemCount() == 0) {
						oldOffset[k] = Integer.valueOf(it.getText(1));
						oldLength[k] = Integer.valueOf(it.getText(2));
						oldduplicates[k] = it.getText(3).equals("Y") ? true : false;
						oldGroup[k] = -1;
						k++;
					}
					else {
						Boolean dups = it.getText(3).equals("Y");
						for (TreeItem k_it : it.getItems()) {
							oldOffset[k] = Integer.valueOf(k_it.getText(1));
							oldLength[k] = Integer.valueOf(k_it.getText(2));
							oldduplicates[k] = dups;
							oldGroup[k] = l;
							k++;
						}
						l++;
					}
				}
	
				_DCB_setAltKeyOffsets.invoke(_DCBObject, new Object[] { oldOffset } );
				_DCB_setAltKeyLengths.invoke(_DCBObject, new Object[] { oldLength } );
				_DCB_setAltKeyDuplicates.invoke(_DCBObject, new Object[] { oldduplicates } );
				_DCB_setAltKeyGroups.invoke(_DCBObject, new Object[] { oldGroup } );
			}
			else {
				_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object) null);
				_DCB_setAltKeyLengths.invoke(_DCBObject, (Object) null);
				_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object) null);
				_DCB_setAltKeyGroups.invoke(_DCBObject, (Object) null);
			}
		}
		// record minimum
		if (recMin.isEnabled())
			_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMin.getText()));
		else {
			// With Rec Min disabled, F formats store a minimum equal to Rec Max and other formats
			// store none.
			if (recFormatCmb.getText().startsWith("F"))
				_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
			else
				_DCB_setRecordMinimum.invoke(_DCBObject, (Object) null);
		}
		
		// An empty Rec Max, as with format U where the field is disabled, stores no maximum.
		if (recMax.getText().isEmpty())
			_DCB_setRecordMaximum.invoke(_DCBObject, (Object) null);
		else
			_DCB_setRecordMaximum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
		// An empty Rec Avg stores Rec Max, or null when that is empty too.
		if (recAvg.getText().isEmpty())
			_DCB_setRecordAverage.invoke(_DCBObject, recMax.getText().isEmpty() ? null : Integer.valueOf(recMax.getText()));
		else
			_DCB_setRecordAverage.invoke(_DCBObject, Integer.valueOf(recAvg.getText()));

		// protocol
		if (!lastProtocol.isEmpty())
			_DCB_removeProtocol.invoke(_DCBObject, lastProtocol);

		// lastProtocol, found at load, is removed first and the combo's protocol is added after;
		// when both are the same it is removed and added again.
		if (!protocolCombo.getText().isEmpty())
			_DCB_addProtocol.invoke(_DCBObject, protocolCombo.getText());

		_DCB_setCharset.invoke(_DCBObject, charsetCombo.getText());

		// VDB blocks are written with reuse off, and index blocks also relate to the primary row's
		// name.
		if (protocolCombo.getText().equals("VDB")) {
			_DCB_setReuse.invoke(_DCBObject, false);
			if (vdbRecursive)
				_DCB_setRelate.invoke(_DCBObject, primaryItem.getText(4));
		}
	}


	/**
	 * Recurses depth-first, so each nested row is set before its parent.
	 */
	private void setTreeState(TreeItem item, boolean expand) {
		for (TreeItem next : item.getItems()) {
			if (next.getItemCount() > 0)
				setTreeState(next, expand);
		}

		item.setExpanded(expand);
	}

	/**
	 * Finds a name not used in column 4 by any direct child of Alternate: the primary name plus
	 * .IDX, then .IDX_1, .IDX_2 and so on; with CUST.DAT as primary and CUST.DAT.IDX taken, the
	 * result is CUST.DAT.IDX_1.
	 */
	private String newIndexName() {
		String base = primaryItem.getText(4) + ".IDX";
		String name = base;
		for (int n = 1; ; n++) {
			boolean used = false;
			for (TreeItem item : alternateItem.getItems()) {
				if (name.equals(item.getText(4)))
					used = true;
			}
			if (!used)
				return name;
			name = base + "_" + n;
		}
	}


	/**
	 * Opens the shell without building a control block, packs it and blocks in the event loop
	 * until it is disposed.
	 */
	public void openDialog2() {
		dcbShell.open();
		dcbShell.pack();
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}


	/**
	 * Rejects a null or empty name or path before opening anything; otherwise opens the shell at
	 * the saved size or packed, builds a block for the input dataset, loads it into the form and
	 * blocks until the shell is disposed.
	 */
	public void openDialog (RecordEditorView view, String dsnName, String dsnPath, final Point[] dcbeditSize) {
		inDsnName = dsnName;
		inDsnPath = dsnPath;
		editorView = view;
		if (inDsnName == null || inDsnPath == null ||
				inDsnName.isEmpty() || inDsnPath.isEmpty()) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Dataset name/path cannot be blank");//$NON-NLS-1$
			return;
		}

		dcbShell.open();
		// dcbeditSize needs at least one slot; a null slot means no size has been saved yet.
		if (dcbeditSize[0] == null)
			dcbShell.pack();
		else
			dcbShell.setSize(dcbeditSize[0]);

		// Kept so Exit can write the final size back into the caller's array.
		dcbEditSize = dcbeditSize;
 
        try {
			Constructor<?> dcbConstructor = dcbClass.getConstructor(String.class, String.class, boolean.class);
	        // The output form starts from the input dataset's block; a failure here still leaves
	        // the shell open with whatever the widgets hold.
	        _DCBObject = dcbConstructor.newInstance(dsnName, dsnPath, true);

			datanameText.setText(dsnName);
			datalocText.setText(dsnPath);
			loadDCBToUI();
		} catch (Exception e) {
			ECErrorDialog.openError(TRANSFORM_TITLE, "openDialog:", e);
		}

		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}

	
	/*
	 * loadDCBToUI()
	 * purpose:
	 * 		update the UI items with info from _DCBObject
	 * 
	 */
	private void loadDCBToUI() throws Exception {
		// Both roots are emptied first so a repeated load replaces rows instead of appending.
		primaryItem.removeAll();
		alternateItem.removeAll();
		String protocol = (String)_DCB_getProtocol.invoke(_DCBObject);
		// The protocol is set before any key row is created, because selecting VDB fires the
		// protocol listener, which clears the key rows and would discard keys loaded earlier.
		lastProtocol = "";
		if (protocol == null || protocol.isEmpty()) 
			protocolCombo.setText(lastProtocol);
		else {
			for (String item : protocolCombo.getItems()) {
				// Each non-empty combo entry is tested with a trailing colon, so a stored protocol
				// containing MF3: selects MF3 and not MF; the first matching entry wins.
				if (!item.isEmpty() && protocol.contains(item + ":")) {
					lastProtocol = item;
					protocolCombo.setText(lastProtocol);
					break;
				}
			}
		}

		if (_DCB_getOrientation.invoke(_DCBObject) != null)
			orientationCmb.setText(_DCB_getOrientation.invoke(_DCBObject).toString());

		// Indexed blocks fill the tree and numbered blocks fill Key Len; other orientations load
		// no key data.
		if ((Boolean) _DCB_isIndexed.invoke(_DCBObject)) {
			// primary key
			Object vkeyoffset = _DCB_getKeyOffset.invoke(_DCBObject);
			Object keylen = _DCB_getKeyLength.invoke(_DCBObject);
			// Offsets and lengths are parallel arrays, and each pair becomes a primary row
			// labelled [offset,length].
			if (vkeyoffset != null && keylen != null) {
				Integer[] kofs = (Integer[])vkeyoffset; 
				Integer[] klen = (Integer[])keylen; 
				for (int i = 0; i < kofs.length; i++) {
					TreeItem item = new TreeItem (primaryItem, SWT.NONE);
					item.setText(new String[] { "[" + kofs[i] + "," + klen[i] + "]", kofs[i].toString(), klen[i].toString()} );
				}
			}

			// alternate keys
			vkeyoffset = _DCB_getAltKeyOffsets.invoke(_DCBObject);
			Integer kofs[] = null;
			if (vkeyoffset != null) 
				kofs = (Integer[])vkeyoffset;

			if (vkeyoffset != null && kofs.length > 0) {
				Integer klen[] = (Integer[])_DCB_getAltKeyLengths.invoke(_DCBObject);
				Boolean dups[] = (Boolean[])_DCB_getAltKeyDuplicates.invoke(_DCBObject);			
				Integer groups[] = (Integer[])_DCB_getAltKeyGroups.invoke(_DCBObject);

				TreeItem parentItem = alternateItem;
				int currGroup = -1;
				for (int i = 0; i < kofs.length; i++) {
					// A new parent starts at each ungrouped key (-1) and whenever the group number
					// changes, so consecutive keys sharing a number sit under one Composite, whose
					// duplicates flag comes from its first member; groups {-1,0,0,1} give one
					// single key, a Composite with two members and a Composite with one.
					if (groups[i] != currGroup || groups[i] == -1) {
						if (groups[i] == -1)
							parentItem = alternateItem;
						else {
							parentItem = new TreeItem (alternateItem, SWT.NONE);
							parentItem.setText("Composite");
							parentItem.setText(3, dups[i] ? "Y" : "N");
						}

						currGroup = groups[i];
					}

					TreeItem item = new TreeItem (parentItem, SWT.NONE);
					if (parentItem == alternateItem)
						item.setText(new String[] { "[" + kofs[i] + "," + klen[i] + "," + 
								(dups[i] ? "Y]" : "N]"), kofs[i].toString(), klen[i].toString(), dups[i] ? "Y" : "N"} );
					else
						item.setText(new String[] { "[" + kofs[i] + "," + klen[i] + "]", kofs[i].toString(), klen[i].toString()} );
				}
			}

			// Rows with children are expanded so loaded composites are visible.
			for (TreeItem it : keyTree.getItems()) {
				if (it.getItemCount() > 0)
					setTreeState(it, true);
			}
		}
		else if ((Boolean) _DCB_isNumbered.invoke(_DCBObject)) {
			// relative key
			Object kofs = _DCB_getKeyLength.invoke(_DCBObject);

			if (kofs != null) {
				Integer[] klen = (Integer[])kofs; 
				// Only the first stored length is used as the relative key length.
				lenText.setText(klen[0].toString());
			}	
		}

		// A null minimum disables Rec Min here; setting the record format below fires its
		// listener, which may enable it again.
		if (_DCB_getRecordMinimum.invoke(_DCBObject)!= null)
			recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
		else		
			recMin.setEnabled(false);
		if (_DCB_getRecordMaximum.invoke(_DCBObject) != null)
			recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
		if (_DCB_getRecordAverage.invoke(_DCBObject) != null)
			recAvg.setText(_DCB_getRecordAverage.invoke(_DCBObject).toString());

		Object recFormat = null;
		if ((recFormat = _DCB_getRecordFormat.invoke(_DCBObject)) != null) {
			// The trailing space makes the match exact on the code: F finds "F - Fixed" but not
			// "FB - Fixed block".
			String str = recFormat.toString() + " ";
			for (String s : RECFORMAT_VALUES) {
				if (s.startsWith(str)) {
					recFormatCmb.setText(s);
					break;
				}
			}
		}

		Object charSet;
		if ((charSet = _DCB_getCharset.invoke(_DCBObject)) != null)
			charsetCombo.setText((String)_DCB_getCharset.invoke(_DCBObject));
		else
			charsetCombo.setText(ASCII_CHARSET);

        // The block is unlocked once read; Start unlocks again after each save.
        _DCB_unlockDCB.invoke(_DCBObject);

        // For indexed VDB, alternate rows take names from the file at getDcbPath: lines ending in
        // -relate= plus the primary row's name give the dataset name before -relate=, and lines
        // containing -keyoff= or -keylen= are kept whole.
        if (protocolCombo.getText().equals("VDB") && orientationCmb.getText().equals("INDEXED")) {
        	String relateString = "-relate=" + primaryItem.getText(4);
            String dcbPath = (String) _DCB_getDcbPath.invoke(_DCBObject);
        	BufferedReader fr = new BufferedReader(new FileReader(dcbPath));
        	ArrayList<String> dsnNameList = new ArrayList<String>();
        	ArrayList<String> keyonlyList = new ArrayList<String>();
        	String line = null;

        	while ((line = fr.readLine()) != null) {
                if (line.endsWith(relateString)) 					
                	dsnNameList.add(line.split("-relate=")[0]);
                else if (line.contains("-keylen=") || line.contains("-keyoff="))
                	keyonlyList.add(line);
        	}
        	fr.close();
        	
        	// Each alternate row takes the first related dataset for which the exact lines
        	// name-keyoff=offset and name-keylen=length both exist; CUST.IDX with offset 10 and
        	// length 5 needs CUST.IDX-keyoff=10 and CUST.IDX-keylen=5, and rows with no match keep
        	// an empty name.
        	for (TreeItem item : alternateItem.getItems()) {
        		String offset = "-keyoff=" + item.getText(1);
        		String length = "-keylen=" + item.getText(2);
        		for (String dsnName : dsnNameList) {
        			if (keyonlyList.contains(dsnName + offset) &&
        					keyonlyList.contains(dsnName + length)) {
        				item.setText(4, dsnName);
        				break;
        			}
        		}
        	}
        }
	}
}
