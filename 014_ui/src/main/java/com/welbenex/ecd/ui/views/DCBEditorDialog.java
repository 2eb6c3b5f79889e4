/*
 * Edits one data control block through a modal SWT dialog, with every read and write made by
 * reflection on a class supplied at runtime. The constructor looks up all the Method handles and
 * builds the widgets and their listeners; OpenDialog then makes a block object for a dataset and
 * calls loadDCBToUI to copy its properties into the combos, text fields and key tree. Save runs
 * saveUIToDCB to copy them back, then saves and unlocks the block. Under the VDB protocol with
 * INDEXED orientation, each alternate key row is also saved as its own related block, reusing the
 * shared _DCBObject field. Index names listed in altIdx that have no row left are then deleted.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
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

/**
 * One instance drives one shell: the constructor must succeed before OpenDialog is called, and all
 * state lives in the fields below.
 */
public class DCBEditorDialog {
	/**
	 * Protocol name found in the block by loadDCBToUI, or "" when none matched; saveUIToDCB
	 * compares it with the combo to decide whether to remove the old protocol and add the new one.
	 */
	private String lastProtocol = null; 
	/**
	 * These three record-length fields are static, so constructing another dialog reassigns them
	 * for every instance.
	 */
	private static Text recMin;
	private static Text recMax;
	private static Text recAvg;
	private Text lenText;
	private Combo orientationCmb;
	private Combo recFormatCmb;	
	private Button saveDCB;
	private Combo charsetCombo;
	private Combo protocolCombo;
	private Text editorText;
	/**
	 * Position of the last mouse-down on the key tree; the tree's Selection listener tests it
	 * against cell bounds to find the clicked column.
	 */
	int xcursor = 0;
	int ycursor = 0;
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	/**
	 * Button of the last mouse-down; only button 1 (the primary button) may open the cell editor.
	 */
	int mouseButton = 0;
	/**
	 * Dataset name as reported by the block object; it is the default for the Data/Index Name
	 * column and the primary root's name under VDB.
	 */
	private String _dsnName;
	/**
	 * Path passed to OpenDialog; the text up to and including its last separator is the directory
	 * used to build the paths of related index blocks.
	 */
	private String _dsnNamePath;
	/**
	 * Index names whose lines end in "-relate=<primary name>", read by loadDCBToUI; Save removes
	 * each name that still has an alternate row, and the rest are deleted.
	 */
	ArrayList<String> altIdx = new ArrayList<>();
	/**
	 * Caller-owned array; Save, Delete and Close write the shell's current size into element 0 so
	 * the next OpenDialog can restore it.
	 */
	private Point[] dcbEditSize;

	
	private static final String[] ORIENTATION_VALUES = new String[] {
		"INDEXED", "NONINDEXED",
		"LINEAR", "NUMBERED",
		"LINESEQUENTIAL"
	};
	/**
	 * loadDCBToUI picks the entry that starts with the stored code plus a space, and saveUIToDCB
	 * stores only the text before the first space. For example, "FB" matches "FB - Fixed block"
	 * but not "F - Fixed".
	 */
	private static final String[] RECFORMAT_VALUES = new String[] {
		"F - Fixed", "V - Variable",
		"U - Unknown", "FB - Fixed block",
		"VB - Variable block", "FBS - Fixed Block Spanned",
		"VBS - Variable Block Spanned", "FBA - Fixed Block ASA",
		"VBA - Variable Block ASA"
	};

	static String DCB_TITLE = "Data Control Block";
	static String METHOD_INVOKE_ERR = "Error invoking method call\n";
	/**
	 * ASCII_CHARSET is the first combo entry and the fallback when the block reports no charset.
	 */
	static String ASCII_CHARSET = "ISO-8859-1";
	static String IBM_CHARSET = "IBM-1047";
	Shell dcbShell;
	
	Class<?> dcbClass = null;
	/**
	 * Block instance the handles are invoked on; OpenDialog creates it, and the VDB branches of
	 * Save, Delete and loadDCBToUI replace it with other instances.
	 */
	Object _DCBObject;
	/**
	 * Each handle is looked up once in the constructor; if any one is missing, construction stops
	 * before any widget is built.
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
	Method _DCB_getDcbPath;
	Method _DCB_setDatasetName;
	Method _DCB_setDatasetNamePath;
	Method _DCB_setRelate;


/**
 * Create the dialog.
 * @param dcbClass
 */
	public DCBEditorDialog( Class<?> dcbClass) {

		this.dcbClass = dcbClass;
		try {

			// getMethod finds only public methods, and the parameter types must match exactly; for
			// example, the key setters take Integer[] and setReuse takes Boolean, not boolean.
			_DCB_unlockDCB = this.dcbClass.getMethod("unlockDCB");
			_DCB_getDatasetName = this.dcbClass.getMethod("getDatasetName");
			_DCB_exists = this.dcbClass.getMethod("exists", new Class[] {String.class, String.class});
			_DCB_toStringArray = this.dcbClass.getMethod("toStringArray");
			_DCB_getAltKeyOffsets = this.dcbClass.getMethod("getAltKeyOffsets");
			_DCB_getAltKeyLengths = this.dcbClass.getMethod("getAltKeyLengths");
			_DCB_getAltKeyDuplicates = this.dcbClass.getMethod("getAltKeyDuplicates");
			_DCB_getAltKeyGroups = this.dcbClass.getMethod("getAltKeyGroups");
			_DCB_getCharset = this.dcbClass.getMethod("getCharset");
			_DCB_isIndexed = this.dcbClass.getMethod("isIndexed");
			_DCB_isNumbered = this.dcbClass.getMethod("isNumbered");
			_DCB_isCharset = this.dcbClass.getMethod("isCharset", new Class[] {String.class});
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
			_DCB_setOrientation = this.dcbClass.getMethod("setOrientation", new Class[] {String.class});
			_DCB_setRecordFormat = this.dcbClass.getMethod("setRecordFormat", new Class[] {String.class});
			_DCB_setKeyOffset = this.dcbClass.getMethod("setKeyOffset", new Class[] {Integer[].class});
			_DCB_setKeyLength = this.dcbClass.getMethod("setKeyLength", new Class[] {Integer[].class});
			_DCB_setAltKeyOffsets = this.dcbClass.getMethod("setAltKeyOffsets", new Class[] {Integer[].class});
			_DCB_setAltKeyLengths = this.dcbClass.getMethod("setAltKeyLengths", new Class[] {Integer[].class});
			_DCB_setAltKeyDuplicates = this.dcbClass.getMethod("setAltKeyDuplicates", new Class[] {Boolean[].class});
			_DCB_setAltKeyGroups = this.dcbClass.getMethod("setAltKeyGroups", new Class[] {Integer[].class});
			_DCB_setRecordMinimum = this.dcbClass.getMethod("setRecordMinimum", new Class[] {Integer.class});
			_DCB_setRecordMaximum = this.dcbClass.getMethod("setRecordMaximum", new Class[] {Integer.class});
			_DCB_setRecordAverage = this.dcbClass.getMethod("setRecordAverage", new Class[] {Integer.class});
			_DCB_removeProtocol = this.dcbClass.getMethod("removeProtocol", new Class[] {String.class});
			_DCB_addProtocol = this.dcbClass.getMethod("addProtocol", new Class[] {String.class});
			_DCB_setCharset = this.dcbClass.getMethod("setCharset", new Class[] {String.class});
			_DCB_setReuse = this.dcbClass.getMethod("setReuse", new Class[] {Boolean.class});
			_DCB_getDcbPath = this.dcbClass.getMethod("getDcbPath");
			_DCB_setDatasetName = this.dcbClass.getMethod("setDatasetName", new Class[] {String.class});
			_DCB_setDatasetNamePath = this.dcbClass.getMethod("setDatasetNamePath", new Class[] {String.class});
			_DCB_setRelate = this.dcbClass.getMethod("setRelate", new Class[] {String.class});
			
		} catch (Exception e) {
			// On failure the constructor returns here, so dcbShell and every widget field stay
			// null.
			ECErrorDialog.openError(DCB_TITLE, "Initialization Failure", e); //$NON-NLS-1$
			return;
		}

		
		// Display.getCurrent() is non-null only on a thread that owns a display, so the dialog
		// must be built on the UI thread.
		dcbShell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE);
		dcbShell.setLayout(new FillLayout(SWT.HORIZONTAL));
		dcbShell.setText("Data Control Block"); //$NON-NLS-1$


		Composite entryPanel = new Composite(dcbShell, SWT.NONE);
		entryPanel.setLayout(new GridLayout(1, false));

		Group dcbGroup = new Group(entryPanel, SWT.NONE);
		// Four columns: label and field pairs fill the left two, and the key tree takes the right
		// two, spanning seven rows.
		dcbGroup.setLayout(new GridLayout(4, false));

		GridData dcbGroupLData = new GridData();
		dcbGroupLData.horizontalAlignment = GridData.FILL;
		dcbGroupLData.grabExcessHorizontalSpace = true;
		dcbGroupLData.verticalAlignment = GridData.FILL;
		dcbGroupLData.grabExcessVerticalSpace = true;
		dcbGroupLData.widthHint = 755;
		dcbGroupLData.heightHint = 220;
		dcbGroup.setLayoutData(dcbGroupLData);
		dcbGroup.setText("Data Control Block"); //$NON-NLS-1$

		Label orientationLbl = new Label(dcbGroup, SWT.NONE);
		orientationLbl.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		orientationLbl.setText("Orientation:"); //$NON-NLS-1$

		orientationCmb = new Combo(dcbGroup, SWT.NONE | SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData orientationCmbLData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		orientationCmbLData.heightHint = 15;
		orientationCmbLData.widthHint = 158;
		orientationCmb.setLayoutData(orientationCmbLData);
		orientationCmb.setItems(ORIENTATION_VALUES);
		
		// Verify numeric input in Record Minimum, Maximum and Average
		final Listener numericVerifyListener = new Listener () {
			public void handleEvent (Event e) {
				String string = e.text;
				char [] chars = new char [string.length ()];
				string.getChars (0, chars.length, chars, 0);
				for (int i=0; i<chars.length; i++) {
					if (!('0' <= chars [i] && chars [i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		};
		// Verify Y/N input in Alt key duplicates
		final Listener yesnoVerifyListener = new Listener () {
			public void handleEvent (Event e) {
				String string = e.text;
				char [] chars = new char [string.length ()];
				string.getChars (0, chars.length, chars, 0);
				for (int i=0; i<chars.length; i++) {
					if (!(chars [i] == 'y' || chars [i] == 'Y' || chars [i] == 'n' || chars [i] == 'N')) {
						e.doit = false;
						return;
					}
				}
			}
		};
		
		final Label lblKeyinfo = new Label(dcbGroup, SWT.NONE);
		lblKeyinfo.setText("Key Info:");	
		// Empty label filling the fourth grid cell of the first row.
		new Label(dcbGroup, SWT.NONE);

		Label recFormatLbl = new Label(dcbGroup, SWT.NONE);
		recFormatLbl.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		recFormatLbl.setText("Record Format:");

		recFormatCmb = new Combo(dcbGroup, SWT.NONE | SWT.DROP_DOWN | SWT.READ_ONLY);
		recFormatCmb.setItems(RECFORMAT_VALUES);

		// The tree's visibility also means "INDEXED" to Save and saveUIToDCB, which read keys from
		// it only while it is visible.
		keyTree = new Tree(dcbGroup, SWT.FULL_SELECTION | SWT.BORDER);
		keyTree.setLinesVisible(true);
		keyTree.setHeaderVisible(true);
		GridData keyTreeLData = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 7);
		keyTreeLData.widthHint = 300;
		keyTree.setLayoutData(keyTreeLData);

		// Two fixed roots: children of Primary are primary key parts, and children of Alternate
		// are simple keys or Composite nodes whose own children are the parts of one composite
		// key.
		primaryItem = new TreeItem(keyTree, SWT.NONE);
		primaryItem.setText("Primary");
		alternateItem = new TreeItem(keyTree, SWT.NONE);
		alternateItem.setText("Alternate");

		// Context menu; its entries are enabled or disabled each time it is shown, based on the
		// current selection.
		Menu menu = new Menu(keyTree);
		keyTree.setMenu(menu);
		MenuItem addKeyMenu = new MenuItem(menu, SWT.NONE);
		addKeyMenu.setText("Add");
		final MenuItem deleteKeyMenu = new MenuItem(menu, SWT.NONE);
		deleteKeyMenu.setText("Delete");
		final MenuItem addCompKeyMenu = new MenuItem(menu, SWT.NONE);
		addCompKeyMenu.setText("Add Composite");
		MenuItem expandKeyMenu = new MenuItem(menu, SWT.NONE);
		expandKeyMenu.setText("Expand All");
		MenuItem collapseKeyMenu = new MenuItem(menu, SWT.NONE);
		collapseKeyMenu.setText("Collapse All");

		TreeColumn keyColumn = new TreeColumn(keyTree, SWT.NONE);
		keyColumn.setWidth(130);
		keyColumn.setText("Key");
		TreeColumn offsetColumn = new TreeColumn(keyTree, SWT.NONE);
		offsetColumn.setWidth(50);
		offsetColumn.setText("Offset");
		TreeColumn lenColumn = new TreeColumn(keyTree, SWT.NONE);
		lenColumn.setWidth(53);
		lenColumn.setText("Length");
		TreeColumn dupColumn = new TreeColumn(keyTree, SWT.NONE);
		dupColumn.setWidth(60);
		dupColumn.setText("Duplicates");
		
		// Not shown unless protocol VDB selected
		final TreeColumn trclmnDataIdxName = new TreeColumn(keyTree, SWT.NONE);
		trclmnDataIdxName.setWidth(150);
		trclmnDataIdxName.setText("Data/Index Name");
		trclmnDataIdxName.setResizable(false);
		trclmnDataIdxName.setWidth(0);
		

		// Add MenuItem listener
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				deleteKeyMenu.setEnabled(false);
				addCompKeyMenu.setEnabled(false);
				if (keyTree.getSelection().length > 0) {
					TreeItem t = keyTree.getSelection()[0];
					if (t != primaryItem && t != alternateItem) {
						deleteKeyMenu.setEnabled(true);
					}
					if (!protocolCombo.getText().equals("VDB") && 
							(t == alternateItem || t.getParentItem() == alternateItem)) {
						addCompKeyMenu.setEnabled(true);
					}
				}
			}
		});
		
		// Inserts a default key row: a selected root gets the row appended, and a selected child
		// gets a sibling placed right after it, inside a Composite node when the child belongs to
		// one.
		addKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem t = keyTree.getSelection()[0];
				TreeItem target = null;
				int loc = 0;
				if (t == primaryItem) {
					target = primaryItem;
					loc = primaryItem.getItemCount();
				} else if (t.getParentItem() == primaryItem) {
					target = primaryItem;
					loc = target.indexOf(t) + 1;
				} else if (t == alternateItem) {
					target = alternateItem;
					loc = alternateItem.getItemCount();
				} else if (t.getParentItem() == alternateItem) {
					target = alternateItem;
					loc = target.indexOf(t) + 1;
				} else {
					target = t.getParentItem();
					loc = target.indexOf(t) + 1;
				}
					
				TreeItem item = new TreeItem(target, SWT.NONE, loc);
				// Only direct children of Alternate carry a Duplicates value in their
				// "[offset,length,dup]" summary; rows under Primary or inside a Composite use
				// "[offset,length]". Under VDB a new alternate row gets the primary's name plus
				// ".IDX".
				if (target == alternateItem) {
					if (protocolCombo.getText().equals("VDB")) {
						item.setText(new String[] {"[0,1,N]", "0", "1", "N",
								primaryItem.getText(4) + ".IDX"});
					} else {
						item.setText(new String[] {"[0,1,N]", "0", "1", "N"});
					}
				} else {
					item.setText(new String[] {"[0,1]", "0", "1"});
				}
				keyTree.showItem(item);
			}
		});

		// Adds a Composite node under Alternate with duplicates "N" and one default part, so a
		// composite never starts empty.
		addCompKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem t = keyTree.getSelection()[0];
				TreeItem target = null;
				int loc = 0;
				if (t == alternateItem) {
					target = alternateItem;
					loc = alternateItem.getItemCount();
				} else if (t.getParentItem() == alternateItem) {
					target = alternateItem;
					loc = target.indexOf(t) + 1;
				}				
				TreeItem item = new TreeItem(target, SWT.NONE, loc);
				item.setText("Composite");
				item.setText(3, "N");
				TreeItem child = new TreeItem(item, SWT.NONE);
				child.setText(new String[] {"[0,1]", "0", "1"});
				keyTree.showItem(child);
			}
		});

		deleteKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem deleteItem = keyTree.getSelection()[0];
				TreeItem parent = deleteItem.getParentItem();
				// Deleting the last part of a Composite removes the whole composite rather than
				// leaving an empty node; parts of Primary or Alternate rows are removed alone.
				if (parent != primaryItem && parent != alternateItem &&
					parent.getItemCount() == 1) {
					parent.dispose();
				} else {
					deleteItem.dispose();
				}
			}
		});

		// Expand All and Collapse All apply setTreeState only to roots that have children.
		expandKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem[] items = keyTree.getItems();
				for (TreeItem t : items) {
					if (t.getItemCount() > 0) {
						setTreeState(t, true);
					}
				}
			}
		});
		
		collapseKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem[] items = keyTree.getItems();
				for (TreeItem t : items) {
					if (t.getItemCount() > 0) {
						setTreeState(t, false);
					}
				}
			}
		});

		// In-place cell editor for the key tree
		final TreeEditor editor = new TreeEditor (keyTree);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// Only mouse-down is recorded, because the Selection event is what opens the editor.
		keyTree.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				
			}

			@Override
			public void mouseDown(MouseEvent e) {
				xcursor = e.x;
				ycursor = e.y;
				mouseButton = e.button;
			}

			@Override
			public void mouseUp(MouseEvent e) {
				
			}
			
		});

		// No Edit Composite columns, No Edit Index column if not VDB
		keyTree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (mouseButton != 1) {
					return;
				}
				final TreeItem item = (TreeItem) event.item;
				if (item == null) {
					return;
				}
				if (item.getBounds(0).contains(xcursor, ycursor)) {
					return;	
				} else if (item.getBounds(3).contains(xcursor, ycursor) &&
						item.getParentItem() != alternateItem) {
					return;
				} else if (item == alternateItem) {
					return;
				} else if (item == primaryItem &&
						!(protocolCombo.getText().startsWith("VDB") &&
						  item.getBounds(4).contains(xcursor, ycursor))) {
					return;
				}

				final int column;
				if (item.getBounds(1).contains(xcursor, ycursor)) {
					column = 1;
				} else if (item.getBounds(2).contains(xcursor, ycursor)) {
					column = 2;
				} else if (item.getBounds(3).contains(xcursor, ycursor)) {
					column = 3;
				} else if (item.getBounds(4).contains(xcursor, ycursor)) {
					if (protocolCombo.getText().startsWith("VDB")) {
						if (item.getParentItem() == alternateItem) {
							column = 4; // edit Alt Data/Index col only
						} else {
							return;
						}
					} else {
						return;
					}
				} else {
					return;
				}
				
				// A Composite node's offset and length come from its parts, so only its Duplicates
				// cell can be edited.
				if (item.getItemCount() > 0 && item.getParentItem() == alternateItem && column != 3) {
					return;
				}
				
				// A new Text is made for each edit and disposed when the edit ends.
				editorText = new Text(keyTree, SWT.NONE);
				final Listener editListener = new Listener () {
					public void handleEvent(Event e) {
						switch (e.type) {
						case SWT.FocusOut:
							// Upper-casing only changes the Duplicates cell, because the other
							// columns' verify listeners allow digits only.
							if (column == 4) {
								item.setText(column, editorText.getText()); // Data/Index name is case sensitive
							} else {
								item.setText(column, editorText.getText().toUpperCase());								
							}

							// An empty or "0" entry restores the column default, so a length of
							// "0" becomes "1", and an empty name becomes the dataset name.
							if (editorText.getText().isEmpty() || editorText.getText().equals("0")) {
								if (column == 1) {
									item.setText(column, "0");
								} else if (column == 2) {
									item.setText(column, "1");
								} else if (column == 3) {
									item.setText(column, "N");
								} else if (column == 4) {
									item.setText(column, _dsnName);
								}
							}
							
							editorText.dispose();
							// Rebuilds the column 0 summary from the edited cells. For example, an
							// alternate row with offset 10, length 5 and duplicates Y reads
							// "[10,5,Y]"; a Composite node keeps its label.
							if (column != 4) {
								if (item.getParentItem() == alternateItem) {
									if (item.getItemCount() == 0) {
										item.setText(0, "[" + item.getText(1) + "," +
											item.getText(2) + "," + item.getText(3) + "]");
									}
								} else {
									item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
								}
							}
							break;
						// Return commits the typed text and then falls through. Escape does not
						// write the typed text, but it still applies the defaults and rebuilds the
						// summary.
						case SWT.Traverse:
							switch (e.detail) {
							case SWT.TRAVERSE_RETURN:
								if (column == 4) {
									item.setText(column, editorText.getText());
								} else {
									item.setText(column, editorText.getText().toUpperCase());								
								}
								//FALL THROUGH
							case SWT.TRAVERSE_ESCAPE:
								
								if (editorText.getText().isEmpty() || editorText.getText().equals("0")) {
									if (column == 1) {
										item.setText(column, "0");
									} else if (column == 2) {
										item.setText(column, "1");
									} else if (column == 3) {
										item.setText(column, "N");
									} else if (column == 4) {
										item.setText(column, _dsnName);
									}
								}
								
								editorText.dispose();
								// doit false keeps the Return or Escape key from moving focus or
								// closing the shell.
								e.doit = false;
								if (column != 4) {
									if (item.getParentItem() == alternateItem) {
										if (item.getItemCount() == 0) {
											item.setText(0, "[" + item.getText(1) + "," +
												item.getText(2) + "," + item.getText(3) + "]");
										}
									} else {
										item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
									}
								}
								break;
							}
							break;
						}
					}
				};			
				editorText.addListener (SWT.FocusOut, editListener);
				editorText.addListener (SWT.Traverse, editListener);
				// The column here is always 1 to 4: Offset and Length accept only digits,
				// Duplicates one Y/N character, and the name has no filter.
				if (column < 3) {
					editorText.addListener(SWT.Verify, numericVerifyListener);
				} else if (column == 3) {
					editorText.setTextLimit(1);
					editorText.addListener(SWT.Verify, yesnoVerifyListener);
				}
				// The editor is attached to the cell before its text is set, so it opens showing
				// the cell's current value.
				editor.setEditor (editorText, item, column);
				editorText.setText(item.getText(column));
				editorText.selectAll();
				editorText.setFocus();
			}
		});
		
		Label rMinLbl = new Label(dcbGroup, SWT.NONE);
		GridData rMinLblLData = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		rMinLblLData.heightHint = 17;
		rMinLbl.setLayoutData(rMinLblLData);
		rMinLbl.setText("Rec Min:"); //$NON-NLS-1$

		recMin = new Text(dcbGroup, SWT.NONE | SWT.BORDER);
		GridData recMinLData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		recMinLData.heightHint = 13;
		recMinLData.widthHint = 46;
		recMin.setLayoutData(recMinLData);
		recMin.addListener (SWT.Verify, numericVerifyListener);

		Label rMaxLbl = new Label(dcbGroup, SWT.NONE);
		GridData rMaxLblLData = new GridData(SWT.END, SWT.TOP, false, false, 1, 1);
		rMaxLblLData.heightHint = 13;
		rMaxLbl.setLayoutData(rMaxLblLData);
		rMaxLbl.setText("Rec Max:"); //$NON-NLS-1$

		recMax = new Text(dcbGroup, SWT.NONE | SWT.BORDER);
		GridData recMaxLData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		recMaxLData.widthHint = 46;
		recMaxLData.heightHint = 13;
		recMax.setLayoutData(recMaxLData);

		Label rAvgLbl = new Label(dcbGroup, SWT.NONE);
		GridData rAvgLblLData = new GridData(SWT.END, SWT.TOP, false, false, 1, 1);
		rAvgLblLData.heightHint = 15;
		rAvgLbl.setLayoutData(rAvgLblLData);
		rAvgLbl.setText("Rec Avg:"); //$NON-NLS-1$

		recAvg = new Text(dcbGroup, SWT.NONE | SWT.BORDER);
		GridData recAvgLData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		recAvgLData.widthHint = 46;
		recAvgLData.heightHint = 13;
		recAvg.setLayoutData(recAvgLData);
		
		final Label lblKeyLen = new Label(dcbGroup, SWT.NONE);
		lblKeyLen.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false, 1, 1));
		lblKeyLen.setText("Key Len:");
		
		lenText = new Text(dcbGroup, SWT.NONE | SWT.BORDER);
		GridData lenData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		lenData.widthHint = 46;
		lenText.setLayoutData(lenData);
		lenText.addListener (SWT.Verify, numericVerifyListener);
		
		Label charsetLbl = new Label(dcbGroup, SWT.NONE);
					
		charsetLbl.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false, 1, 1));
		charsetLbl.setText("Charset:");
		
		// Read-only, with ASCII_CHARSET selected until loadDCBToUI sets the stored value.
		charsetCombo = new Combo(dcbGroup, SWT.READ_ONLY);
		charsetCombo.setItems(new String[] {ASCII_CHARSET, IBM_CHARSET});
		charsetCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		charsetCombo.setText(ASCII_CHARSET);
		
		Label lblNewLabel = new Label(dcbGroup, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false, 1, 1));
		lblNewLabel.setText("Protocol:");

		// The empty first entry means no protocol. loadDCBToUI skips it when matching, and
		// saveUIToDCB adds nothing when it is selected.
		protocolCombo = new Combo(dcbGroup, SWT.READ_ONLY);
		protocolCombo.setItems(new String[] {"","EC","MF","MF3","MF8","CISAM","DISAM","EISAM","AS400",
			"ACU","IBM","IBMV","IBMVB","SYNC","VSQL","VDB"});
		protocolCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

		Composite buttonsPanel = new Composite(entryPanel, SWT.NONE);
		// Five columns: the three buttons separated by two empty spacer labels.
		buttonsPanel.setLayout(new GridLayout(5, false));
		GridData buttonsPanelLData = new GridData();
		buttonsPanelLData.horizontalAlignment = GridData.FILL;
		buttonsPanelLData.grabExcessHorizontalSpace = false;
		buttonsPanelLData.verticalAlignment = SWT.BOTTOM;
		buttonsPanelLData.grabExcessVerticalSpace = true;
		buttonsPanelLData.widthHint = 221;
		buttonsPanelLData.heightHint = 34;
		buttonsPanel.setLayoutData(buttonsPanelLData);

		saveDCB = new Button(buttonsPanel, SWT.NONE);
		saveDCB.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		saveDCB.setText("Save"); //$NON-NLS-1$
		saveDCB.setToolTipText("Save DCB entry and Exit");

		new Label(buttonsPanel, SWT.NONE);

		final Button deleteBtn = new Button(buttonsPanel, SWT.NONE);
		deleteBtn.setToolTipText("Delete DCB entry and Exit");
		deleteBtn.setText("Delete"); //$NON-NLS-1$

		new Label(buttonsPanel, SWT.NONE);

		Button cancelBtn = new Button(buttonsPanel, SWT.NONE);
		cancelBtn.setToolTipText("Quit"); //$NON-NLS-1$
		cancelBtn.setText("Close"); //$NON-NLS-1$

		// recMin and lenText got the numeric filter earlier; these two fields get it here.
		recMax.addListener (SWT.Verify, numericVerifyListener);
		recAvg.addListener (SWT.Verify, numericVerifyListener);

		// Deletes the block after unlocking it. Under VDB INDEXED it also deletes each related
		// index in altIdx, each at the directory of _dsnNamePath plus its name. The shell closes
		// even when an error was shown.
		deleteBtn.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				// save size to size preference
				try {
					if (dcbEditSize != null) {
						dcbEditSize[0] = dcbShell.getSize();
					}
					_DCB_unlockDCB.invoke(_DCBObject);
					_DCB_deleteDCB.invoke(_DCBObject);
					
					if (protocolCombo.getText().equals("VDB") && 
						orientationCmb.getText().equals("INDEXED")) {
						// lastIndexOf gives -1 when the path has no separator, so substring(0, 0)
						// leaves the bare index name; for example, "/data/CUST" with "CUST.IDX"
						// gives "/data/CUST.IDX".
						int lastSep = _dsnNamePath.lastIndexOf(File.separatorChar);
						for (String idx : altIdx) {
							Constructor<?> cons = dcbClass.getConstructor(new Class[] {String.class, String.class, boolean.class});
							_DCBObject = cons.newInstance(idx,
									  _dsnNamePath.substring(0,  lastSep+1) + idx,
									  true);
							_DCB_unlockDCB.invoke(_DCBObject);
							_DCB_deleteDCB.invoke(_DCBObject);
						}
					}
				} catch (Exception e) {
					ECErrorDialog.openError(DCB_TITLE, "MouseDown:", //$NON-NLS-1$
							e);
				}
				dcbShell.close();
			}
		});

		// Listens for MouseDown rather than Selection, so it runs as the button is pressed; it
		// unlocks without saving and then closes.
		cancelBtn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				// save size to size preference
				if (dcbEditSize != null) {
					dcbEditSize[0] = dcbShell.getSize();
				}
				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception e) {
					ECErrorDialog.openError(DCB_TITLE, "MouseDown:", e);
				}
				dcbShell.close();
			}
		});

		saveDCB.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				// Checks run in order, and the first one that fails shows a message and leaves the
				// dialog open; Protocol is named in the text but never checked.
				if (orientationCmb.getText().isEmpty() || recFormatCmb.getText().isEmpty()) {
					MessageDialog.openError(null, DCB_TITLE, //$NON-NLS-1$
							"Select Orientation/Format/Protocol");
					return;
				}
				
				if (keyTree.isVisible()) {
					if (primaryItem.getItemCount() == 0) {
						MessageDialog.openError(null, DCB_TITLE, //$NON-NLS-1$
							"Primary key not specified");
						return;
					}
				}
				// The key length field is visible only for NUMBERED, where it must be a non-zero
				// number.
				if (lenText.isVisible()) {
					if (lenText.getText().isEmpty() || Integer.parseInt(lenText.getText()) == 0) {
						MessageDialog.openError(null, DCB_TITLE, //$NON-NLS-1$
							"Relative key value not specified");
						return;
					}
				}

				// Rec Min is required only when enabled, which the record-format listener does for
				// variable formats.
				if (recMin.isVisible() && recMin.isEnabled() && recMin.getText().isEmpty()) {
					MessageDialog.openError(null, DCB_TITLE, 
						"Minimum record length not specified");
					return;
				}

				// An empty average is copied from the maximum before saving.
				if (recAvg.isVisible() && recAvg.isEnabled() && recAvg.getText().isEmpty()) {
					recAvg.setText(recMax.getText());
				}

				try {
					if (dcbEditSize != null) {
						dcbEditSize[0] = dcbShell.getSize();
					}

					// Writes every field, including primary and alternate keys, into the main
					// block before saving and unlocking it.
					saveUIToDCB(false); // compute Stanza properties to store
					_DCB_saveDCB.invoke(_DCBObject);
					_DCB_unlockDCB.invoke(_DCBObject); // unlock this dcbList
					
					// objs is a null of static type Object, so each invoke passes a single null
					// argument and the alternate-key arrays of the index block are cleared.
					Object objs = null;
					// For each direct Alternate row, the same object is renamed to that row's
					// index name and path, and the row's offset and length become its primary key.
					// saveUIToDCB(true) then adds the shared fields and the relate to the primary,
					// and the block is saved and unlocked.
					if (protocolCombo.getText().equals("VDB") && 
						orientationCmb.getText().equals("INDEXED")) {
						int lastSep = _dsnNamePath.lastIndexOf(File.separatorChar);
						for (TreeItem item : alternateItem.getItems()) {
							_DCB_setDatasetName.invoke(_DCBObject,	item.getText(4));
							_DCB_setDatasetNamePath.invoke(_DCBObject,
										  _dsnNamePath.substring(0,  lastSep+1) + item.getText(4));
							_DCB_setKeyOffset.invoke(_DCBObject,
								new Object[] {new Integer[] {Integer.valueOf(item.getText(1))}});
							_DCB_setKeyLength.invoke(_DCBObject,
								new Object[] {new Integer[] {Integer.valueOf(item.getText(2))}});
							_DCB_setAltKeyOffsets.invoke(_DCBObject, objs);
							_DCB_setAltKeyLengths.invoke(_DCBObject, objs);
							_DCB_setAltKeyDuplicates.invoke(_DCBObject, objs);
							_DCB_setAltKeyGroups.invoke(_DCBObject, objs);

							saveUIToDCB(true); // populate IDX Stanza specifics
							_DCB_saveDCB.invoke(_DCBObject);
							_DCB_unlockDCB.invoke(_DCBObject); // unlock this dcbList
							// Removing saved names leaves altIdx holding only index entries with
							// no row, which the next loop deletes.
							altIdx.remove(item.getText(4));
						}
						
						for (String idx : altIdx) {
							Constructor<?> cons = dcbClass.getConstructor(new Class[] {String.class, String.class, boolean.class});
							_DCBObject = cons.newInstance(idx,
									  _dsnNamePath.substring(0,  lastSep+1) + idx,
									  true);
							_DCB_unlockDCB.invoke(_DCBObject);
							_DCB_deleteDCB.invoke(_DCBObject);
						}
					}
				} catch (Exception e) {
					ECErrorDialog.openError(DCB_TITLE, "MouseDown:", //$NON-NLS-1$
							e);
					// After an error the dialog stays open, so the user can correct and retry.
					return;
				}
				dcbShell.close();
			}
		});

		// Protocol change update UI elements 
		protocolCombo.addModifyListener(new ModifyListener() {
			// Choosing VDB clears all key rows and shows the name column, and the primary root's
			// name becomes the dataset name. loadDCBToUI sets the protocol before it adds key
			// rows, so this clearing never removes loaded rows.
			public void modifyText(ModifyEvent e) {
				if (protocolCombo.getText().startsWith("VDB")) {
					// remove the fields to be redrawn
					primaryItem.removeAll();
					alternateItem.removeAll();

					trclmnDataIdxName.setResizable(true);
					trclmnDataIdxName.setWidth(150);
					
					primaryItem.setText(4, _dsnName);
				} else {
					trclmnDataIdxName.setResizable(false);
					trclmnDataIdxName.setWidth(0);
				}
			}
		});
		
		// Record Format change update UI elements 
		recFormatCmb.addModifyListener(new ModifyListener() {
			// F formats use only the maximum; V formats use the minimum and maximum, and the
			// average only for INDEXED or NUMBERED; U uses none. Disabled fields change how
			// saveUIToDCB fills the minimum.
			public void modifyText(ModifyEvent e) {
				if (recFormatCmb.getText().startsWith("F")) {
					recMin.setEnabled(false);
					recMax.setEnabled(true);
					recAvg.setEnabled(false);
				} else if (recFormatCmb.getText().startsWith("V")) {
					recMin.setEnabled(true);
					recMax.setEnabled(true);
					if (orientationCmb.getText().equals("INDEXED") ||
						orientationCmb.getText().equals("NUMBERED")) {
						recAvg.setEnabled(true);
					}
				} else if (recFormatCmb.getText().startsWith("U")) {
					recMin.setEnabled(false);
					recMax.setEnabled(false);
					recAvg.setEnabled(false);
				}
			}
		});

		// Orientation change update UI elements 
		orientationCmb.addModifyListener(new ModifyListener() {
			// The visibility set here decides which key source Save validates and saveUIToDCB
			// writes: the tree for INDEXED, the length field for NUMBERED, and neither otherwise.
			public void modifyText(ModifyEvent e) {
				if (orientationCmb.getText().equals("INDEXED")) {
					lblKeyinfo.setVisible(true);
					keyTree.setVisible(true);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
					if (recFormatCmb.getText().startsWith("V")) {
						recAvg.setEnabled(true);
					}
				} else if (orientationCmb.getText().equals("NUMBERED")) {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(true);
					lenText.setVisible(true);
					lenText.setText("1"); // always default to 1 
					if (recFormatCmb.getText().startsWith("V")) {
						recAvg.setEnabled(true);
					}
				} else {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
					recAvg.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Depth-first, so children are expanded or collapsed before their parent; leaf rows are never
	 * passed to setExpanded.
	 */
	private void setTreeState(TreeItem item, boolean state) {
		TreeItem[] items = item.getItems();
		for (TreeItem t : items) {
			if (t.getItemCount() > 0) {
				setTreeState(t, state);
			}
		}
		item.setExpanded(state);
	}

	/**
	 * Opens the shell, restores the saved size or packs it, then creates the block with a third
	 * argument of true and fills the widgets. It returns false on every path, right after loading,
	 * and the buttons close the shell later. editSize must have at least one element.
	 */
	public boolean OpenDialog(String dsnName, String dsnNamePath, final Point[] editSize) {
		
		// An empty name is passed to the block constructor as null.
		if (dsnName.isEmpty()) {
			dsnName = null;
		}

		dcbShell.open();
		if (editSize[0] == null) {
			dcbShell.pack();
		} else {
			dcbShell.setSize(editSize[0]);
		}
		dcbEditSize = editSize;

		try {
			Constructor<?> cons = dcbClass.getConstructor(new Class[] {String.class, String.class, boolean.class});

			_DCBObject = cons.newInstance(dsnName, dsnNamePath, true);
			
			// _dsnName and _dsnNamePath must be set before loadDCBToUI, which uses both for VDB
			// datasets.
			_dsnName = (String)_DCB_getDatasetName.invoke(_DCBObject);
			_dsnNamePath = dsnNamePath;
			loadDCBToUI();
			
		} catch (Exception e) {
			ECErrorDialog.openError(DCB_TITLE, "OpenDialog:", e); //$NON-NLS-1$
		}
		
		return false;
	}
	
	/**
	 * Copies the block into the widgets: protocol first, then orientation, keys, record lengths,
	 * format and charset. For VDB INDEXED it also matches alternate rows to related index entries
	 * and then recreates the block.
	 */
	private void loadDCBToUI() throws Exception {
		primaryItem.removeAll();
		alternateItem.removeAll();
		
		Object ko, kl;
		String protocolVal = (String)_DCB_getProtocol.invoke(_DCBObject);
		
		lastProtocol = "";
		if (protocolVal != null && !protocolVal.isEmpty()) {
			for (String prot : protocolCombo.getItems()) {
				if (prot.isEmpty()) {
					continue;
				}
				// The first combo entry, in list order, whose name followed by ":" occurs in the
				// stored value is taken; for example, a value containing "MF3:" selects MF3 and
				// not MF, because "MF:" does not occur in it.
				if (protocolVal.contains(prot + ":")) {
					lastProtocol = prot;
					protocolCombo.setText(prot);
					break;
				}
			}
		} else {
			protocolCombo.setText(lastProtocol);
		}
		
		if (_DCB_getOrientation.invoke(_DCBObject) != null) {
			orientationCmb.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
		}
		
		// Key offset and length arrays are read as parallel: index i of both arrays describes one
		// primary key part.
		if ((boolean)_DCB_isIndexed.invoke(_DCBObject)) {
			ko = _DCB_getKeyOffset.invoke(_DCBObject);
			kl = _DCB_getKeyLength.invoke(_DCBObject);
			if (ko != null && kl != null) {
				Integer[] keyOffsets = (Integer[])ko;
				Integer[] keyLens = (Integer[])kl;
				
				for (int i = 0; i < keyOffsets.length; i++) {
					TreeItem item = new TreeItem(primaryItem, SWT.NONE);
					item.setText(new String[] {"[" + keyOffsets[i] + "," + keyLens[i] + "]",
						keyOffsets[i].toString(), keyLens[i].toString()});
				}
			}
			ko = _DCB_getAltKeyOffsets.invoke(_DCBObject);
			Integer[] altOffsets = null;
			if (ko != null) {
				altOffsets = (Integer[])ko;
			}
			if (ko != null && altOffsets.length > 0) {
				Integer[] altLens = (Integer[])_DCB_getAltKeyLengths.invoke(_DCBObject);
				Boolean[] altDups = (Boolean[])_DCB_getAltKeyDuplicates.invoke(_DCBObject);
				Integer[] altGroups = (Integer[])_DCB_getAltKeyGroups.invoke(_DCBObject);

				TreeItem parent = alternateItem;
				// A group of -1 makes a simple key under Alternate. A group differing from the
				// previous one starts a new Composite node, which takes the duplicates flag of its
				// first member. For example, groups [-1,0,0,1] give one simple key, a two-part
				// composite and a one-part composite; members of a group must be adjacent.
				for (int i = 0, prev = -1; i < altOffsets.length; i++) {
					if (altGroups[i] != prev || altGroups[i] == -1) {
						if (altGroups[i] == -1) {
							parent = alternateItem;
						} else { // Composite key, first in group add as parent
							parent = new TreeItem(alternateItem, SWT.NONE);
							parent.setText("Composite");
							parent.setText(3, altDups[i] ? "Y" : "N");
						}
						prev = altGroups[i];
					}
					TreeItem item = new TreeItem(parent, SWT.NONE);
					if (parent == alternateItem) { // format simple alternate
						item.setText(new String[] {"[" + altOffsets[i] + "," + altLens[i] + "," +
							(altDups[i] ? "Y" : "N") + "]",
							altOffsets[i].toString(), altLens[i].toString(),
							altDups[i] ? "Y" : "N"});
					} else { // format composite alternate
						item.setText(new String[] {"[" + altOffsets[i] + "," + altLens[i] + "]",
							altOffsets[i].toString(), altLens[i].toString()});
					}
				}
			}
			
			// expand the tree to display all
			TreeItem[] items = keyTree.getItems();
			for (TreeItem t : items) {
				if (t.getItemCount() > 0) {
					setTreeState(t, true);
				}
			}
		} else if ((boolean)_DCB_isNumbered.invoke(_DCBObject)) {
			// For NUMBERED only the first key length is shown, in the key length field.
			if ((kl=_DCB_getKeyLength.invoke(_DCBObject)) != null) {
				Integer[] keyLens = (Integer[])kl;
				lenText.setText(keyLens[0].toString());
			}
		}
		
		if (_DCB_getRecordMinimum.invoke(_DCBObject) != null) {
			recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
		} else {
			// A missing minimum disables the field, and saveUIToDCB then derives or clears the
			// minimum instead of reading it.
			recMin.setEnabled(false);
		}
		
		if (_DCB_getRecordMaximum.invoke(_DCBObject) != null) {
			recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
		}
		
		if (_DCB_getRecordAverage.invoke(_DCBObject) != null) {
			recAvg.setText(_DCB_getRecordAverage.invoke(_DCBObject).toString());
		}
		
		Object stringObj = null;
		if (_DCB_getRecordFormat.invoke(_DCBObject) != null) {
			// A trailing space is added so a stored code matches only its own entry; see
			// RECFORMAT_VALUES.
			String vals = _DCB_getRecordFormat.invoke(_DCBObject).toString() + " ";
			for (String format : RECFORMAT_VALUES) {
				if (format.startsWith(vals)) {
					recFormatCmb.setText(format);
					break;
				}
			}
		}
		
		if ((stringObj=_DCB_getCharset.invoke(_DCBObject)) != null) {
			charsetCombo.setText((String)_DCB_getCharset.invoke(_DCBObject));
		} else {
			charsetCombo.setText(ASCII_CHARSET);
		}
		
		// match the alternate keys to the related index entries of the VDB dataset
		if (protocolCombo.getText().equals("VDB") && orientationCmb.getText().equals("INDEXED")) {
			_DCB_unlockDCB.invoke(_DCBObject);

			String relate = "-relate=" + primaryItem.getText(4);
			String path = (String)_DCB_getDcbPath.invoke(_DCBObject);
			BufferedReader reader = new BufferedReader(new FileReader(path));
			altIdx = new ArrayList<>();
			ArrayList<String> lines = new ArrayList<>();
			
			String line;
			while ((line = reader.readLine()) != null) {
				// A line ending in "-relate=<primary>" names a related index by the text before
				// "-relate="; key offset and length lines are kept for exact matching below.
				if (line.endsWith(relate)) {
					altIdx.add(line.split("-relate=")[0]);
				} else if (line.contains("-keylen=") ||  line.contains("-keyoff=")) {
					lines.add(line);
				}
			}
			reader.close();
			
			// A row gets the first related name that has both a line exactly
			// "<name>-keyoff=<offset>" and one exactly "<name>-keylen=<length>"; for example,
			// offset 10 and length 5 need "CUST.IDX-keyoff=10" and "CUST.IDX-keylen=5".
			for (TreeItem item : alternateItem.getItems()) {
				String keyoff = "-keyoff=" + item.getText(1);
				String keylen = "-keylen=" + item.getText(2);
				for (String idx : altIdx) {
					if (lines.contains(idx + keyoff) && lines.contains(idx + keylen)) {
						item.setText(4, idx);
						break;
					}
				}
			}
			
			// A fresh block for the same dataset replaces the one unlocked above, so later saves
			// use a newly created instance.
			Constructor<?> cons = dcbClass.getConstructor(new Class[] {String.class, String.class, boolean.class});
			_DCBObject = cons.newInstance(_dsnName, _dsnNamePath, true);
		}
	}
	
	/**
	 * Writes widget values into _DCBObject. With isAlt true, key fields are skipped because the
	 * caller has already set them for an index block, and a relate to the primary is added under
	 * VDB.
	 */
	private void saveUIToDCB(boolean isAlt) throws Exception {
		// Passing this variable makes invoke send one null argument to a setter, rather than no
		// arguments.
		Object none = null; // passed as a single null argument to the setters
		
		_DCB_setOrientation.invoke(_DCBObject, orientationCmb.getText().split(" ")[0]);
		_DCB_setRecordFormat.invoke(_DCBObject, recFormatCmb.getText().split(" ")[0]);
		if (!isAlt) {
			if (keyTree.isVisible()) {
				Integer[] offs = new Integer[primaryItem.getItemCount()];
				Integer[] lens = new Integer[primaryItem.getItemCount()];
				int idx = 0;
				for (TreeItem item : primaryItem.getItems()) {
					offs[idx] = Integer.parseInt(item.getText(1));
					lens[idx] = Integer.parseInt(item.getText(2));
					idx++;
				}
				// The array is wrapped in Object[] so invoke passes it as one argument instead of
				// spreading its elements as arguments.
				_DCB_setKeyOffset.invoke(_DCBObject, new Object[] {offs});
				_DCB_setKeyLength.invoke(_DCBObject, new Object[] {lens});
			} else if (lenText.isVisible()) {
					_DCB_setKeyOffset.invoke(_DCBObject, none);
					_DCB_setKeyLength.invoke(_DCBObject, new Object[] {new Integer[] {Integer.valueOf(lenText.getText())}});
			} else {
					_DCB_setKeyOffset.invoke(_DCBObject, none);
					_DCB_setKeyLength.invoke(_DCBObject, none);
			}
			
			if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
				// Counts key parts rather than rows: a Composite adds one per child. For example,
				// a simple key plus a two-part composite gives size 3.
				int size = 0;
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() > 0) {
						size += item.getItemCount(); // increment size by subitems for children
					} else {
						size += 1; // count the item
					}
				}
				Integer[] offs = new Integer[size];
				Integer[] lens = new Integer[size];
				Boolean[] dups = new Boolean[size];
				Integer[] groups = new Integer[size];
				// Flattens the tree the way loadDCBToUI reads it back: simple keys get group -1,
				// and each Composite gets the next group number for all its parts, with the
				// composite's duplicates flag. The example above gives groups [-1,0,0].
				int idx = 0;		// alt key iterator
				int groupNum = 0;	// alt group number iterator

				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() == 0) {
						offs[idx] = Integer.valueOf(item.getText(1));
						lens[idx] = Integer.valueOf(item.getText(2));
						dups[idx] = item.getText(3).equals("Y");
						groups[idx] = -1;
						idx++;
					} else {
						boolean dup = item.getText(3).equals("Y"); // save composite duplicate value
						for (TreeItem keyItem : item.getItems()) {
							offs[idx] = Integer.valueOf(keyItem.getText(1));
							lens[idx] = Integer.valueOf(keyItem.getText(2));
							dups[idx] = dup;
							groups[idx] = groupNum;
							idx++;
						}
						groupNum++;
					}
				}
				_DCB_setAltKeyOffsets.invoke(_DCBObject, new Object[] {offs});
				_DCB_setAltKeyLengths.invoke(_DCBObject, new Object[] {lens});
				_DCB_setAltKeyDuplicates.invoke(_DCBObject, new Object[] {dups});
				_DCB_setAltKeyGroups.invoke(_DCBObject, new Object[] {groups});
			} else {
				_DCB_setAltKeyOffsets.invoke(_DCBObject, none);
				_DCB_setAltKeyLengths.invoke(_DCBObject, none);
				_DCB_setAltKeyDuplicates.invoke(_DCBObject, none);
				_DCB_setAltKeyGroups.invoke(_DCBObject, none);
			}
		}
		
		// An enabled minimum is stored as typed; fixed formats store the maximum as the minimum,
		// so F with Rec Max 80 stores 80; other formats store null.
		if (recMin.isEnabled()) {
			_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMin.getText()));
		} else if (recFormatCmb.getText().startsWith("F")) {
			_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
		} else {
			_DCB_setRecordMinimum.invoke(_DCBObject, none);
		}
				
		_DCB_setRecordMaximum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
		
		// An empty average defaults to the maximum, as the save handler also does for enabled
		// fields.
		if (recAvg.getText().isEmpty()) { // if empty, default to max
			_DCB_setRecordAverage.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
		} else {					
			_DCB_setRecordAverage.invoke(_DCBObject, Integer.valueOf(recAvg.getText()));
		}

		// The protocol is changed only when the selection differs from the loaded one, ignoring
		// case: the old protocol is removed if there was one, then the new one is added if it is
		// not empty.
		if (!lastProtocol.equalsIgnoreCase(protocolCombo.getText())) {
			if (!lastProtocol.isEmpty()) {
				_DCB_removeProtocol.invoke(_DCBObject, lastProtocol);
			}
			if (!protocolCombo.getText().isEmpty()) {
				_DCB_addProtocol.invoke(_DCBObject, protocolCombo.getText());
			}
		}

		_DCB_setCharset.invoke(_DCBObject, charsetCombo.getText());
		
		// VDB ... no reuse
		if (protocolCombo.getText().equals("VDB")) {
			_DCB_setReuse.invoke(_DCBObject, false);
			
			if (isAlt) {
				_DCB_setRelate.invoke(_DCBObject, primaryItem.getText(4));
			}
		}
	}
}
