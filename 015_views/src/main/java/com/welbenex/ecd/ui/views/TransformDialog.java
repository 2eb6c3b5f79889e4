/*
 * Builds a modal window that shows an input dataset's data control block (DCB) and lets the user
 * describe the output file's orientation, format, keys, record lengths, protocol and record range,
 * then starts the conversion through the editor view's beginTransForm. Every DCB call goes through
 * reflection: the constructor resolves method handles on a caller-supplied class, and each DCB
 * instance is created from a name, a path and a true flag, then read or saved and unlocked.
 * openDialog loads the input DCB into both panels and blocks in the event loop until the window
 * closes. Save Profile writes the same settings as key:value lines.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.util.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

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
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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

/**
 * Extends the SWT Dialog only to reach a parent shell and its display; the window the user sees is
 * the separate dcbShell built in the constructor.
 */
@SuppressWarnings("restriction")
public class TransformDialog extends Dialog implements ICobolRuntime {

	/**
	 * Protocol found in the last DCB loaded by loadDCBToUI, or empty when none matched.
	 * saveUIToDCB removes it from the DCB before adding the combo's current choice, so a changed
	 * protocol replaces the old one instead of joining it. It stays null until loadDCBToUI has
	 * run.
	 */
	private String lastProtocol = null;
 
	/**
	 * Summary of the active SQL connection, rebuilt from empty by each setSqlConn call and shown
	 * in activeConnText.
	 */
	String activeConnInfo = "";
	Text inputDcbText;
	Label readLabel;
	Label writeLabel;
	Label lblDupslabel;
	Button exitBttn;
	Button startBttn;
	Button btnProf;
	private Button logBttn;
	private Text activeConnText;
	private Text logText;
	private Button logBrowseBttn;
	/**
	 * Set by openDialog; it provides the key picker data, the file-open state for the connection
	 * dialog, the transform run, the stop flag and the record structure saved into profiles.
	 */
	RecordEditorView editorView;
	private Button connBttn;
	private Button rangeRadioBttn;
	private Button countRadioBttn;
	private Button allRadioBttn;
	private Button btnStop;

	private Button btnDataBroswe;
	private Text datalocText;

	/**
	 * Upper-cased output dataset name, recomputed from the last path segment each time datalocText
	 * changes. It also seeds the default table name and alternate index names when VDB or VSQL is
	 * chosen.
	 */
	private String datanameText;

	private Text countText;
	private Text fromText;
	private Text toText;
	private Label datanameLabel;
	private Label datalocLabel;
	/**
	 * These record length fields are static, so they are shared by all instances; each constructor
	 * run points them at the newest window's widgets.
	 */
	private static Text recMin;
	private static Text recMax;
	private static Text recAvg;
	private Text lenText;
	private Combo orientationCmb;
	private Combo recFormatCmb;
	private Combo charsetCombo;
	private Combo protocolCombo;
	private Text editorText;
	private Text tblNameText;
	private Label lblTblName;

	/**
	 * Position and button of the last mouse-down on keyTree. The Selection handler reads them to
	 * decide which cell to edit, and the Tab helpers overwrite them to open an editor in another
	 * cell as if it had been clicked.
	 */
	int xcursor = 0;
	int ycursor = 0;
	/**
	 * The two fixed root rows of keyTree. Primary keys hang directly under primaryItem; alternate
	 * keys hang under alternateItem, and a composite alternate key adds a third level of sub-keys.
	 */
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	Tree inputKeyTree;
	int mouseButton = 0;
	/**
	 * Caller-owned array passed to openDialog; element 0 receives the window size when the window
	 * is closed.
	 */
	private Point[] dcbEditSize;
	/**
	 * Either null or a one-element array holding the stored connection settings prefixed with
	 * SQLCONN-ATTRIBS:, filled when the connection dialog closes.
	 */
	String [] sqlconnValues;

	/**
	 * Stored driver jar list with each comma replaced by the platform path separator, so it reads
	 * as a class path.
	 */
	String driverInfo = "";

	Label vdbvsqldesc;
	/**
	 * Filled by validateInput: both 0 for All, the count and 0 for Count, and the first and last
	 * record numbers for Range.
	 */
	int recFrom;
	int recTo;
	/**
	 * Input dataset given to openDialog and the output dataset computed by validateInput; under
	 * VDB the output name is the table name.
	 */
	String inDsnName;
	String inDsnPath;
	/**
	 * Profile path picked with Save Profile, reused as the suggested name on the next save, and
	 * the writer that saveToProfile and saveUIToProfile both print to.
	 */
	String profFileLoc;
	PrintWriter profFile;
	String outDsnName;
	String outDsnPath;

	/**
	 * Orientation values go to the DCB exactly as shown; the orientation listener treats INDEXED
	 * and NUMBERED specially.
	 */
	private static final String[] ORIENTATION_VALUES = new String[] { "INDEXED", "NONINDEXED", "LINEAR", "NUMBERED",
			"LINESEQUENTIAL" };

	/**
	 * Each entry begins with the format code and a space. saveUIToDCB keeps only the text before
	 * the first space, and loadDCBToUI appends a space to a loaded code before matching prefixes,
	 * so F selects F - Fixed and not FB - Fixed block.
	 */
	private static final String[] RECFORMAT_VALUES = new String[] { "F - Fixed", "V - Variable", "U - Unknown",
			"FB - Fixed block", "VB - Variable block", "FBS - Fixed Block Spanned", "VBS - Variable Block Spanned",
			"FBA - Fixed Block ASA", "VBA - Variable Block ASA" };
	
	static String TRANSFORM_TITLE = "Record Editor Transform";
	static String METHOD_INVOKE_ERR = "Error invoking method call\n";
	/**
	 * The only two charsets offered; ISO-8859-1 is both the initial choice and the fallback when a
	 * DCB has no charset.
	 */
	static String ASCII_CHARSET = "ISO-8859-1";
	static String IBM_CHARSET = "IBM-1047";

	/**
	 * The window actually shown; it is built in the constructor and kept alive by the event loops
	 * in openDialog and openDialog2.
	 */
	Shell dcbShell;
	/**
	 * The DCB class supplied by the caller and the instance currently in use; a load or save
	 * replaces the instance after invoking unlockDCB on the old one.
	 */
	Class<?> dcbClass = null;
	Object _DCBObject;
	/**
	 * Method handles resolved once in the constructor by name and parameter types and later
	 * invoked on _DCBObject.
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
	 * Loader supplied with the DCB class; it is handed on to SqlConnDialog.
	 */
	URLClassLoader editorClassLoader;
	
	/**
	 * Create the dialog.
	 * @param shell
	 * @param style
	 */
	public TransformDialog(Shell shell, int style, Class<?> transformClass, URLClassLoader classloader) {
		// The parent Dialog gets the given shell and style, but the window built below is parented
		// to whichever shell is active at this moment.
		super(shell, style);

		this.editorClassLoader = classloader;
		dcbClass = transformClass;
		
		// Array setters take Integer[] or Boolean[], the record length setters a single Integer,
		// setReuse a Boolean, and exists and isCharset take strings; any lookup that does not
		// match throws.
		try {
			_DCB_unlockDCB = dcbClass.getMethod("unlockDCB");
			_DCB_getDatasetName = dcbClass.getMethod("getDatasetName");
			_DCB_exists = dcbClass.getMethod("exists", new Class[] {String.class, String.class });
			_DCB_toStringArray = dcbClass.getMethod("toStringArray");
			_DCB_getAltKeyOffsets = dcbClass.getMethod("getAltKeyOffsets");
			_DCB_getAltKeyLengths = dcbClass.getMethod("getAltKeyLengths");
			_DCB_getAltKeyDuplicates = dcbClass.getMethod("getAltKeyDuplicates");
			_DCB_getAltKeyGroups = dcbClass.getMethod("getAltKeyGroups");
			_DCB_getCharset = dcbClass.getMethod("getCharset");
			_DCB_isIndexed = dcbClass.getMethod("isIndexed");
			_DCB_isNumbered = dcbClass.getMethod("isNumbered");
			_DCB_isCharset = dcbClass.getMethod("isCharset", new Class[] {String.class});
			_DCB_getKeyOffset = dcbClass.getMethod("getKeyOffset");
			_DCB_getKeyLength = dcbClass.getMethod("getKeyLength");
			_DCB_getLrecl = dcbClass.getMethod("getLrecl");
			_DCB_deleteDCB = dcbClass.getMethod("deleteDCB");
			_DCB_saveDCB = dcbClass.getMethod("saveDCB");
			_DCB_getOrientation = dcbClass.getMethod("getOrientation");
			_DCB_getRecordMinimum = dcbClass.getMethod("getRecordMinimum");
			_DCB_getRecordMaximum = dcbClass.getMethod("getRecordMaximum");
			_DCB_getRecordAverage = dcbClass.getMethod("getRecordAverage");
			_DCB_getRecordFormat = dcbClass.getMethod("getRecordFormat");
			_DCB_getProtocol = dcbClass.getMethod("getProtocol");
			_DCB_setOrientation = dcbClass.getMethod("setOrientation", new Class[] {String.class});
			_DCB_setRecordFormat = dcbClass.getMethod("setRecordFormat", new Class[] {String.class});
			_DCB_setKeyOffset = dcbClass.getMethod("setKeyOffset", new Class[] {Integer[].class});
			_DCB_setKeyLength = dcbClass.getMethod("setKeyLength", new Class[] {Integer[].class});
			_DCB_setAltKeyOffsets = dcbClass.getMethod("setAltKeyOffsets", new Class[] {Integer[].class});
			_DCB_setAltKeyLengths = dcbClass.getMethod("setAltKeyLengths", new Class[] {Integer[].class});
			_DCB_setAltKeyDuplicates = dcbClass.getMethod("setAltKeyDuplicates", new Class[] {Boolean[].class});
			_DCB_setAltKeyGroups = dcbClass.getMethod("setAltKeyGroups", new Class[] {Integer[].class});
			_DCB_setRecordMinimum = dcbClass.getMethod("setRecordMinimum", new Class[] {Integer.class});
			_DCB_setRecordMaximum = dcbClass.getMethod("setRecordMaximum", new Class[] {Integer.class});
			_DCB_setRecordAverage= dcbClass.getMethod("setRecordAverage", new Class[] {Integer.class});
			_DCB_removeProtocol = dcbClass.getMethod("removeProtocol", new Class[] {String.class});
			_DCB_addProtocol = dcbClass.getMethod("addProtocol", new Class[] {String.class});
			_DCB_setCharset= dcbClass.getMethod("setCharset", new Class[] {String.class});
			_DCB_setDatasetName= dcbClass.getMethod("setDatasetName", new Class[] {String.class});
			_DCB_setDatasetNamePath = dcbClass.getMethod("setDatasetNamePath", new Class[] {String.class});
			_DCB_setReuse = dcbClass.getMethod("setReuse", new Class[] {Boolean.class});
			_DCB_setRelate = dcbClass.getMethod("setRelate", new Class[] {String.class});
			_DCB_getDcbPath = dcbClass.getMethod("getDcbPath");
			
		} catch (Exception e1) {
			// On any failed lookup the error is shown and construction stops before a window or
			// widget is created.
			ECErrorDialog.openError(TRANSFORM_TITLE, "Initialization Failure:", e1);
			return;
		}

		// Application-modal, titled and resizable; the fixed 900 by 900 size is replaced by the
		// packed size when openDialog2 runs.
		dcbShell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE);

		 dcbShell.setSize(900, 900);

		 Rectangle parentBounds = Display.getCurrent().getActiveShell().getBounds();
		 Rectangle myBounds = dcbShell.getBounds();

		 // Centres the window over the active shell: a parent at x 100 and 1200 wide gives x = 100
		 // + (1200 - 900) / 2 = 250; the same formula sets y from the heights.
		 int x = parentBounds.x + (parentBounds.width - myBounds.width) / 2;
		 int y = parentBounds.y + (parentBounds.height - myBounds.height) / 2;

		 Point p = new Point(x, y);

		 dcbShell.setLocation(p);
		 // FillLayout makes the single composite fill the window; it stacks the input group, the
		 // output group and the bottom area in one column.
		 dcbShell.setLayout(new FillLayout());
		 dcbShell.setText("Transform Data");
		 
		 Composite composite = new Composite(dcbShell, SWT.NONE);
		 composite.setLayout(new GridLayout(1, false));
		 
		 Group inputGrp = new Group(composite, SWT.NONE);
		 inputGrp.setLayout(new GridLayout(4, false));
		 GridData gd_inputGrp = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		 gd_inputGrp.widthHint = 800;
		 gd_inputGrp.heightHint = 100;
		 inputGrp.setLayoutData(gd_inputGrp);
		 inputGrp.setText("Input Data Control Block");
		 inputGrp.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));

		 // Read-only and disabled; loadDCBToUI appends the input DCB summary here one attribute at
		 // a time.
		 inputDcbText = new Text(inputGrp, SWT.MULTI | SWT.READ_ONLY);
		 inputDcbText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		 inputDcbText.setEnabled(false);
		 
		 // Mirrors the input file's keys; it stays hidden until loadDCBToUI finds an indexed
		 // input.
		 inputKeyTree = new Tree(inputGrp, SWT.BORDER | SWT.FULL_SELECTION);
		 inputKeyTree.setLinesVisible(true);
		 inputKeyTree.setHeaderVisible(true);
		 GridData gd_inputKeyTree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		 gd_inputKeyTree.widthHint = 300;
		 inputKeyTree.setLayoutData(gd_inputKeyTree);
		 inputKeyTree.setVisible(false);
		 
		 TreeColumn inputKey= new TreeColumn(inputKeyTree, SWT.NONE);
		 inputKey.setWidth(130);
		 inputKey.setText("Key");
		 
		 TreeColumn inputOffset= new TreeColumn(inputKeyTree, SWT.NONE);
		 inputOffset.setWidth(50);
		 inputOffset.setText("Offset");
		 
		 TreeColumn inputLength= new TreeColumn(inputKeyTree, SWT.NONE);
		 inputLength.setWidth(53);
		 inputLength.setText("Length");
		 
		 TreeColumn inputDups= new TreeColumn(inputKeyTree, SWT.NONE);
		 inputDups.setWidth(60);
		 inputDups.setText("Duplicates");
		 
		 TreeColumn inputIdx = new TreeColumn(inputKeyTree, SWT.NONE);
		 inputIdx.setWidth(150);
		 inputIdx.setText("Index Name");
		 inputIdx.setResizable(false);
		 // The index name column starts at width zero and cannot be resized, which hides it until
		 // loadDCBToUI finds a VDB input and widens it to 150.
		 inputIdx.setWidth(0);
		 
		 Group outputGrp = new Group(composite, SWT.NONE);
		 outputGrp.setLayout(new GridLayout(4, false));

		 GridData gd_outputGrp = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		 gd_outputGrp.widthHint = 800;
		 gd_outputGrp.heightHint = 250;
		 outputGrp.setLayoutData(gd_outputGrp);
		 outputGrp.setText("Output Data Control Block");
		 outputGrp.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));

		
		Label orientLabel = new Label(outputGrp, SWT.NONE);
		orientLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		orientLabel.setText("Orientation:");

		orientationCmb = new Combo(outputGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_orientationCmb = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_orientationCmb.heightHint = 15;
		gd_orientationCmb.widthHint = 158;
		orientationCmb.setLayoutData(gd_orientationCmb);
		orientationCmb.setItems(ORIENTATION_VALUES);

		// Rejects a whole insertion when any character is not a digit, so pasting 12a inserts
		// nothing; deletions carry empty text and always pass.
		Listener numericVerify = new Listener() {
			@Override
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
		
		// Accepts only y, Y, n or N; used for the duplicates cell together with a one-character
		// limit, and committed text is upper-cased.
		Listener yesnoNumVerify = new Listener() {
			@Override
			public void handleEvent(Event e) {
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (chars[i] == 'y' || chars[i] == 'Y' || chars[i] == 'n' || chars[i] == 'N')
						;
					else {
						e.doit = false;
						return;
					}
				}
			}
		};

		// The label and an empty filler fill the last two cells of the four-column first row, so
		// Record Format starts a new row in the first column.
		Label lblKeyinfo = new Label(outputGrp, SWT.NONE);
		lblKeyinfo.setText("Key Info:");
		new Label(outputGrp, SWT.NONE);

		Label recformatLabel = new Label(outputGrp, SWT.NONE);
		recformatLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		recformatLabel.setText("Record Format:");

		recFormatCmb = new Combo(outputGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
		recFormatCmb.setItems(RECFORMAT_VALUES);

		// Spans two columns and eight rows, so the label and field pairs added below stack in the
		// two columns to its left.
		keyTree = new Tree(outputGrp, SWT.BORDER | SWT.FULL_SELECTION);
		keyTree.setLinesVisible(true);
		keyTree.setHeaderVisible(true);
		GridData gd_keyTree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 8);
		gd_keyTree.widthHint = 300;
		keyTree.setLayoutData(gd_keyTree);

		// These root rows are created once and never removed; loadDCBToUI only clears their
		// children.
		primaryItem = new TreeItem(keyTree, SWT.NONE);
		primaryItem.setText("Primary");
		alternateItem = new TreeItem(keyTree, SWT.NONE);
		alternateItem.setText("Alternate");

		
		// Right-click menu for the key tree; which items are enabled is decided each time it
		// opens.
		Menu keymenu = new Menu(keyTree);
		keyTree.setMenu(keymenu);
		
		MenuItem addKeyItem = new MenuItem(keymenu, SWT.NONE);
		addKeyItem.setText("Add...");
		
		MenuItem deleteKeyMenuItem = new MenuItem(keymenu, SWT.NONE);
		deleteKeyMenuItem.setText("Delete");
		
		MenuItem addCompKeyMenuItem = new MenuItem(keymenu, SWT.NONE);
		addCompKeyMenuItem.setText("Add Composite...");
		
		MenuItem ExpandAllItem = new MenuItem(keymenu, SWT.NONE);
		ExpandAllItem.setText("Expand All");
		
		MenuItem CollapseAllItem = new MenuItem(keymenu, SWT.NONE);
		CollapseAllItem.setText("Collapse All");

		TreeColumn key = new TreeColumn(keyTree, SWT.NONE);
		key.setWidth(130);
		key.setText("Key");
		TreeColumn offset = new TreeColumn(keyTree, SWT.NONE);
		offset.setWidth(50);
		offset.setText("Offset");
		TreeColumn length = new TreeColumn(keyTree, SWT.NONE);
		length.setWidth(53);
		length.setText("Length");
		
		TreeColumn dups = new TreeColumn(keyTree, SWT.NONE);
		dups.setWidth(60);
		dups.setText("Duplicates");
		
		TreeColumn trclmnDataIdxName = new TreeColumn(keyTree, SWT.NONE);
		trclmnDataIdxName.setWidth(150);
		trclmnDataIdxName.setText("Data/Index Name");
		trclmnDataIdxName.setResizable(false);
		// Same hidden column trick as the input tree; the protocol listener widens it for VDB and
		// VSQL.
		trclmnDataIdxName.setWidth(0);

		// context menu handling
		keymenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// Add needs any selected row, Delete needs a row that is not a root, and Add
				// Composite needs the Alternate root or one of its direct children, composite rows
				// included.
				deleteKeyMenuItem.setEnabled(false);
				addCompKeyMenuItem.setEnabled(false);
				addKeyItem.setEnabled(false);
				TreeItem selItem;
				if (keyTree.getSelection().length > 0) {
					addKeyItem.setEnabled(true);
					selItem = keyTree.getSelection()[0];
					if (selItem.equals(primaryItem) || selItem.equals(alternateItem)) {
					} else {
						deleteKeyMenuItem.setEnabled(true);
					}
					if (selItem == alternateItem || selItem.getParentItem() == alternateItem) {
						addCompKeyMenuItem.setEnabled(true);
					}
				}
			}
		});

		// Inserts the keys chosen in KeyBuilder next to the selection and shows the last inserted
		// row.
		addKeyItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// These handlers assume a row is selected; the menu enables Add, Delete and Add
				// Composite only when one is.
				TreeItem selItem = keyTree.getSelection()[0];
				TreeItem newItem = null;

				TreeItem parItem = null;
				int newIdx = 0;

				// Selecting a root appends to its end; selecting a key inserts right after it, and
				// a sub-key selected inside a composite makes the new keys join that composite.
				if (selItem == primaryItem) {
					parItem = primaryItem;
					newIdx = primaryItem.getItemCount();
				} else if (selItem.getParentItem() == primaryItem) {
					parItem = primaryItem;
					newIdx = parItem.indexOf(selItem) + 1;
				} else if (selItem == alternateItem) {
					parItem = alternateItem;
					newIdx = alternateItem.getItemCount();
				} else if (selItem.getParentItem() == alternateItem) {
					parItem = alternateItem;
					newIdx = parItem.indexOf(selItem) + 1;
				} else {
					parItem = selItem.getParentItem();
					newIdx = parItem.indexOf(selItem) + 1;
				}				

				// The second argument tells KeyBuilder whether it is picking primary keys; the
				// third is false because these are single keys, not a composite.
				KeyBuilder keyBuilder = new KeyBuilder(editorView, (parItem == primaryItem) ? true : false, false);
				if (!keyBuilder.OpenDialog()) {
					return;
				}
				// Several selections are inserted in order at consecutive positions, since newIdx
				// advances after each one.
				for (String keys : keyBuilder.getSelection()) {
					newItem = new TreeItem(parItem, SWT.NONE, newIdx++);
						// Splits on '[', ':' and ']'; token 1 becomes the offset, token 2 the
						// length and, for alternate keys, token 0 the duplicates flag, so a
						// selection shaped like Y[10:5] would give [10,5,Y], 10, 5, Y.
						String[] tokens = keys.split("[\\[:\\]]");
						if (parItem == alternateItem) {
							// Under VDB each direct alternate key also gets a fresh index name in
							// column 4; keys inside a composite and primary keys get only the
							// bracketed label, offset and length.
							if (protocolCombo.getText().equals("VDB"))
								newItem.setText(new String[] { "[" + tokens[1] + "," + tokens[2] + "," + tokens[0] + "]", tokens[1], tokens[2], tokens[0], newIndexName()});
							else
								newItem.setText(new String[] { "[" + tokens[1] + "," + tokens[2] + "," + tokens[0] + "]", tokens[1], tokens[2], tokens[0] });
					}
						else
							newItem.setText(new String[] { "[" + tokens[1] + "," + tokens[2] + "]", tokens[1], tokens[2] });
				}

				// Scrolls to the last row added so the user sees the result.
				keyTree.showItem(newItem);
			}
		});
		
		// Creates a Composite row under Alternate, after the selected child or at the end, and
		// fills it with the chosen sub-keys.
		addCompKeyMenuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				TreeItem selItem = keyTree.getSelection()[0];
				TreeItem parItem = null;
				TreeItem newItem = null;
				int newIdx = 0;
				if (selItem == alternateItem) {
					parItem = alternateItem;
					newIdx = alternateItem.getItemCount();
				} else if (selItem.getParentItem() == alternateItem) {
					parItem = alternateItem;
					newIdx = parItem.indexOf(selItem) + 1;
				}

				KeyBuilder keyBuilder = new KeyBuilder(editorView, false, true);
				if (!keyBuilder.OpenDialog()) {
					return;
				}

				// Column 3 of the composite row holds the duplicates flag for the whole group; its
				// sub-keys carry only offset and length.
				TreeItem newCompItem = new TreeItem(parItem, SWT.NONE, newIdx++);
				newCompItem.setText("Composite");
				newCompItem.setText(3, keyBuilder.getDupsAllowed());
				
				if (protocolCombo.getText().equals("VDB")) {
					newCompItem.setText(4, newIndexName());
				}
				
				// Sub-keys are appended in selection order; saveUIToDCB and the profile writer
				// keep that order when flattening them.
				for (String keys : keyBuilder.getSelection()) {
					String[] tokens = keys.split("[\\[:\\]]");
					newItem = new TreeItem(newCompItem, SWT.NONE);
					newItem.setText(new String[] { "[" + tokens[1] + "," + tokens[2] + "]", tokens[1], tokens[2] });
				}
				keyTree.showItem(newItem);
			}
		});
		
		
		// Deleting the only sub-key of a composite removes the composite row too, so no empty
		// composite is left; otherwise only the selected row goes, along with any rows under it.
		deleteKeyMenuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				TreeItem selItem = keyTree.getSelection()[0];
				TreeItem parItem = selItem.getParentItem();
				// The selected row is never a root here because Delete is disabled for roots.
				if (parItem != primaryItem && parItem != alternateItem && parItem.getItemCount() == 1) {
					parItem.dispose();
				} else {
					selItem.dispose();
				}
			}
		});

		// Expands every root that has children, and all nested rows with children, through
		// setTreeState.
		ExpandAllItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				for (TreeItem item : keyTree.getItems()) {
					if (item.getItemCount() > 0)
						setTreeState(item, true);
				}

			}
		});

		
		// Same walk as Expand All, collapsing instead.
		CollapseAllItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				for (TreeItem item : keyTree.getItems()) {
					if (item.getItemCount() > 0)
						setTreeState(item, false);
				}

			}
		});

		// One shared TreeEditor places a temporary Text over the clicked cell, stretched to the
		// column width.
		final TreeEditor editor = new TreeEditor(keyTree);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		// Only mouse-down matters: it records where and with which button the user clicked, which
		// the Selection event does not carry.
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

		// Decides from the recorded click which cell, if any, may be edited, then opens a Text
		// editor over it.
		keyTree.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event1) {

				// Only left-button clicks open an editor; the Tab helpers set mouseButton to 1
				// before faking a selection.
				if (mouseButton != 1)
					return;

				TreeItem item = (TreeItem) event1.item;

				if (item == null)
					return;

				// The label column is never edited; the duplicates column is editable only on
				// direct children of Alternate; the Alternate root is never edited.
				if (item.getBounds(0).contains(xcursor, ycursor)) {
					return;
				} else if (item.getBounds(3).contains(xcursor, ycursor)) {
					if (item.getParentItem() != alternateItem)
						return;
				} else if (item.equals(alternateItem)) {
					return;
				} else if (item.equals(primaryItem)) {
					// The Primary root passes this check only for a click in column 4 under a VDB
					// protocol; any other click on it stops here.
					if (protocolCombo.getText().startsWith("VDB") && item.getBounds(4).contains(xcursor, ycursor)) {
						
					} else
						return;
				}

				// Maps the click to a column; column 4 also requires a VDB protocol and a direct
				// child of Alternate.
				int col = 0;

				if (item.getBounds(1).contains(xcursor, ycursor))
					col = 1;
				else if (item.getBounds(2).contains(xcursor, ycursor))
					col = 2;
				else if (item.getBounds(3).contains(xcursor, ycursor))
					col = 3;
				else if (item.getBounds(4).contains(xcursor, ycursor)) {
					col = 4;
					if (!protocolCombo.getText().startsWith("VDB"))
						return;
					if (item.getParentItem() != alternateItem)
						return;
				} else {
					return;
				}

				// On a composite row only the duplicates column, or under VDB the index name
				// column, can be edited; its offset and length live in its sub-keys.
				if (item.getItemCount() > 0 && item.getParentItem().equals(alternateItem) && col != 3
						&& !(protocolCombo.getText().startsWith("VDB") && col == 4)) {
					return;
				}

				// A new Text is created for each edit and disposed when the edit ends, so only one
				// editor is open at a time.
				editorText = new Text(keyTree, SWT.NONE);
				final int editColumn = col;

				// Both focus loss and traversal keys end the edit; each path writes the value back
				// and rebuilds the row label.
				Listener textListener = new Listener() {

					public void handleEvent(final Event e) {
						switch (e.type) {
						case SWT.FocusOut:
							// An empty entry or 0 falls back to a default: offset 0, length 1,
							// duplicates N; an empty index name leaves the cell as it was.
							if (editorText.getText().isEmpty() || editorText.getText().equals("0")) {
								if (editColumn == 1)
									item.setText(editColumn, "0");
								else if (editColumn == 2)
									item.setText(editColumn, "1");
								else if (editColumn == 3)
									item.setText(editColumn, "N");
							} else {
								// Index names keep their case; every other column is upper-cased,
								// which turns y into Y.
								if (editColumn == 4)
									item.setText(editColumn, editorText.getText());
								else
									item.setText(editColumn, editorText.getText().toUpperCase());
							}
							editorText.dispose();
							// Rebuilds the label from the edited columns: an alternate key with
							// offset 10, length 5 and duplicates Y reads [10,5,Y], a primary key
							// or sub-key with offset 10 and length 5 reads [10,5], and composite
							// rows keep their Composite label.
							if (editColumn != 4) {
								if (item.getParentItem() == alternateItem) {
									if (item.getItemCount() == 0) {
										item.setText(0,
												"[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
									}
								} else
									item.setText(0,
											"[" + item.getText(1) + "," + item.getText(2) + "]");
							}
							break;
						// Return and the Tab keys commit the typed text and then fall through into
						// the Escape branch, which applies the same defaults, disposes the editor
						// and rebuilds the label; Escape alone skips the commit but still applies
						// the defaults when the editor holds nothing or 0.
						case SWT.Traverse:
							switch (e.detail) {
							case SWT.TRAVERSE_RETURN:
							case SWT.TRAVERSE_TAB_PREVIOUS:
							case SWT.TRAVERSE_TAB_NEXT:
								if (editColumn == 4)
									item.setText(editColumn, editorText.getText());
								else
									item.setText(editColumn, editorText.getText().toUpperCase());
							case SWT.TRAVERSE_ESCAPE:
								if (editorText.getText().isEmpty() || editorText.getText().equals("0")) {
									if (editColumn == 1)
										item.setText(editColumn, "0");
									else if (editColumn == 2)
										item.setText(editColumn, "1");
									else if (editColumn == 3)
										item.setText(editColumn, "N");
								}
								editorText.dispose();
								// Cancels the key's normal traversal, so focus is moved only by
								// the helpers below.
								e.doit = false;
								if (editColumn != 4) {
									if (item.getParentItem() == alternateItem) {
										if (item.getItemCount() == 0) {
											item.setText(0,
													"[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
										}
									} else
										item.setText(0,
												"[" + item.getText(1) + "," + item.getText(2) + "]");
								}
								// Tab opens the next editable cell and Shift+Tab the previous one,
								// possibly on another row.
								if (e.detail == SWT.TRAVERSE_TAB_NEXT)
									setNextTreeEditCol(item, editColumn); // move focus to next col
								else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
									setPrevTreeEditCol(item, editColumn); // move focus to previous column
								break;
							}
							break;
						}
					}
				};
				editorText.addListener(SWT.FocusOut, textListener);
				editorText.addListener(SWT.Traverse, textListener);
				// Offset and length take digits only; the duplicates cell takes one Y or N; the
				// index name is free text.
				if (col < 3) {
					editorText.addListener(SWT.Verify, numericVerify);
				} else if (col == 3) {
					editorText.setTextLimit(1);
					editorText.addListener(SWT.Verify, yesnoNumVerify);
				}
				// The editor is attached before its text is set, so it opens over the cell showing
				// the current value, fully selected.
				editor.setEditor(editorText, item, col);
				editorText.setText(item.getText(col));
				editorText.selectAll();
				editorText.setFocus();
			}
		});

		
		Label recMinLabel = new Label(outputGrp, SWT.NONE);
		GridData gd_recMinLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_recMinLabel.heightHint = 17;
		recMinLabel.setLayoutData(gd_recMinLabel);
		recMinLabel.setText("Rec Min:");

		// The record minimum field; the format listener enables or disables it, and validateInput
		// and saveUIToDCB read its enabled state.
		recMin = new Text(outputGrp, SWT.BORDER);
		GridData gd_recMin = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recMin.heightHint = 13;
		gd_recMin.widthHint = 46;
		recMin.setLayoutData(gd_recMin);

		recMin.addListener(SWT.Verify, numericVerify);

		Label recMaxLabel = new Label(outputGrp, SWT.NONE);
		GridData gd_recMaxLabel = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		gd_recMaxLabel.heightHint = 13;
		recMaxLabel.setLayoutData(gd_recMaxLabel);
		recMaxLabel.setText("Rec Max:");

		recMax = new Text(outputGrp, SWT.BORDER);
		GridData gd_recmax = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recmax.widthHint = 46;
		gd_recmax.heightHint = 13;
		recMax.setLayoutData(gd_recmax);
		
		Label recAvgLabel = new Label(outputGrp, SWT.NONE);
		GridData gd_recAvgLabel = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		gd_recAvgLabel.heightHint = 15;
		recAvgLabel.setLayoutData(gd_recAvgLabel);
		recAvgLabel.setText("Rec Avg:");

		recAvg = new Text(outputGrp, SWT.BORDER);
		GridData gd_recavg = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recavg.widthHint = 46;
		gd_recavg.heightHint = 13;
		recAvg.setLayoutData(gd_recavg);

		Label lblKeyLen = new Label(outputGrp, SWT.NONE);
		lblKeyLen.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblKeyLen.setText("Key Len:");

		lenText = new Text(outputGrp, SWT.BORDER);
		GridData gd_lenText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lenText.widthHint = 46;
		lenText.setLayoutData(gd_lenText);
		lenText.addListener(SWT.Verify, numericVerify);

		Label charsetLabel = new Label(outputGrp, SWT.NONE);
		charsetLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		charsetLabel.setText("Charset:");

		// Read-only, so only the two listed charsets can be chosen.
		charsetCombo = new Combo(outputGrp, SWT.READ_ONLY);
		charsetCombo.setItems(new String[] { ASCII_CHARSET, IBM_CHARSET });
		charsetCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		charsetCombo.setText(ASCII_CHARSET);
		
		Label protocolLabel = new Label(outputGrp, SWT.NONE);
		protocolLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		protocolLabel.setText("Protocol:");

		// The empty first entry means no protocol; saveUIToDCB then adds none.
		protocolCombo = new Combo(outputGrp, SWT.READ_ONLY);
		protocolCombo.setItems(new String[] { "", "EC", "MF", "MF3", "MF8", "CISAM", "DISAM", "EISAM", "AS400", "ACU", "IBM", "IBMV", "IBMVB", "SYNC", "VSQL", "VDB"});
		protocolCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

		lblTblName = new Label(outputGrp, SWT.NONE);
		lblTblName.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblTblName.setText("Table Name:");

		tblNameText = new Text(outputGrp, SWT.BORDER);
		GridData gd_tblName = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_tblName.widthHint = 150;
		tblNameText.setLayoutData(gd_tblName);
		// Typed table names are upper-cased as they are entered.
		tblNameText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				e.text = e.text.toUpperCase();
			}
		});

		Button loadDcbBttn = new Button(outputGrp, SWT.NONE);
		// Replaces the output settings with those of another dataset's DCB chosen in a lookup
		// dialog; the input panel is left as it was.
		loadDcbBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DCBLookUpDialog dcbLookupDialog = new DCBLookUpDialog();

				try {
					// The current DCB is unlocked before the lookup dialog opens and again after
					// it closes, before a new instance for the chosen dataset replaces it.
					if (_DCBObject != null)
						_DCB_unlockDCB.invoke(_DCBObject);
					if (dcbLookupDialog.OpenDialog()) {

						if (_DCBObject != null)
							_DCB_unlockDCB.invoke(_DCBObject);

						// The boolean argument is always true wherever this dialog builds a DCB.
						Constructor<?> dcbConstruct = dcbClass.getConstructor(new Class[] { String.class, String.class, boolean.class });
						_DCBObject = dcbConstruct.newInstance(dcbLookupDialog.dsnName, dcbLookupDialog.dsnPath, Boolean.TRUE);

						// The dataset name is set before loading because the protocol listener
						// fired during loading uses it for default table and index names.
						datanameText = dcbLookupDialog.dsnName;
						datalocText.setText(dcbLookupDialog.dsnPath);
						loadDCBToUI(false);
					}
				} catch (InvocationTargetException ex) {
					// Reflective calls wrap the DCB's own exception, so the target exception is
					// shown instead of the wrapper.
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", ex.getTargetException());
				} catch (Exception ex) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", ex);
				}
				
				dcbLookupDialog = null;
			}
		});
		loadDcbBttn.setText("Load DCB Info...");

		new Label(outputGrp, SWT.NONE);
		new Label(outputGrp, SWT.NONE);

		// Bottom area holding location, connection, record range, counters, log and action buttons
		// in a six-column grid.
		Composite dialogArea = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		dialogArea.setLayout(layout);
		GridData gd_dialogArea = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_dialogArea.widthHint = 428;
		dialogArea.setLayoutData(gd_dialogArea);

		Composite compcomb = new Composite(dialogArea, SWT.NONE);
		GridLayout gridLayout = new GridLayout(6, false);
		compcomb.setLayout(gridLayout);
		compcomb.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));

		Label spaceLabel = new Label(compcomb, SWT.NONE);

		datalocLabel = new Label(compcomb, SWT.NONE);
		datalocLabel.setText("Output Datafile Location:");

		datalocText = new Text(compcomb, SWT.BORDER);
		GridData gd_dataText = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd_dataText.widthHint = 376;
		datalocText.setLayoutData(gd_dataText);
		datalocText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Takes the part after the last forward slash, or else after the last backslash,
				// and upper-cases it: /data/out/cust.dat gives CUST.DAT, and a path without
				// separators is used whole.
				int lastidx = datalocText.getText().lastIndexOf('/');
				if (lastidx == -1)
					lastidx = datalocText.getText().lastIndexOf('\\');
				if (lastidx == -1)
					datanameText = datalocText.getText().toUpperCase();
				else
					datanameText = datalocText.getText().substring(lastidx + 1).toUpperCase();
			}
		});

		btnDataBroswe = new Button(compcomb, SWT.NONE);
		btnDataBroswe.setText("...");
		// Opens a file chooser starting from the current location and copies a non-empty choice
		// back, which also updates datanameText.
		btnDataBroswe.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				final Shell activeShell = Display.getCurrent().getActiveShell();
				final FileDialog selectFileDlg = new FileDialog(activeShell, SWT.OPEN);
				selectFileDlg.setText("Select Data File");
				selectFileDlg.setFilterPath(null);
				selectFileDlg.setFilterExtensions(new String[] { "*" });
				selectFileDlg.setFileName(datalocText.getText());
				// Cancelling returns null and leaves the location unchanged.
				final String filterPath = selectFileDlg.open();
				if (filterPath != null && !filterPath.isEmpty()) {
					datalocText.setText(filterPath);
				}
			}
		});

		Label dummyLabel = new Label(compcomb, SWT.NONE);

		Label AvconnLabel = new Label(compcomb, SWT.NONE);
		AvconnLabel.setText("Active VDB/VSQL Conn:");

		// Read-only display of the connection summary built by setSqlConn.
		activeConnText = new Text(compcomb, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_activeConnText = new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1);
		activeConnText.setLayoutData(gd_activeConnText);
		activeConnText.setText(activeConnInfo);
		
		Label conspacelbl = new Label(compcomb, SWT.NONE);

		connBttn = new Button(compcomb, SWT.NONE);
		connBttn.setText("VDB/VSQL Conn...");
		GridData gd_connBttn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);

		vdbvsqldesc = new Label(compcomb, SWT.WRAP);
		GridData gd_vdbvsqldesc = new GridData(SWT.FILL, SWT.FILL, false, false, 4, 3);
		gd_vdbvsqldesc.verticalIndent = 4;
		vdbvsqldesc.setLayoutData(gd_vdbvsqldesc);

		connBttn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The third argument reports whether the editor view has a file open; after the
				// dialog closes, the summary and the values sent to the transform are re-read from
				// the preference store.
				SqlConnDialog sqlconnDialog = new SqlConnDialog(editorClassLoader, true, editorView.isFileOpen());
				sqlconnDialog.OpenDialog();
				setSqlConn();		
				// the connections and driver jars the dialog has stored go to the conversion
				IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
				String settings = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
				// An empty setting string means no connection attributes are passed.
				sqlconnValues = settings.isEmpty() ? null : new String[] { "SQLCONN-ATTRIBS:" + settings };
				// Example: a stored list a.jar,b.jar becomes a.jar;b.jar on Windows and
				// a.jar:b.jar elsewhere.
				driverInfo = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS).replace(',', File.pathSeparatorChar);
				sqlconnDialog = null;
			}
		});		 
		
		 
		Label separator1 = new Label(compcomb, SWT.NONE);
		GridData gd_separator1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		gd_separator1.heightHint = 31;
		separator1.setLayoutData(gd_separator1);

		Label spcelbl4 = new Label(compcomb, SWT.NONE);
		Label convertLbl = new Label(compcomb, SWT.NONE);
		convertLbl.setText("Records to Convert:");

		// The three radio buttons pick All, Count or Range; each enables only the text fields its
		// mode uses, and validateInput reads the selection.
		allRadioBttn = new Button(compcomb, SWT.RADIO);
		allRadioBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				countText.setEnabled(false);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		allRadioBttn.setText("All");

		GridData gd_enamePgmSpacer = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		// Empty labels throughout this grid only occupy cells so the following controls land in
		// the intended columns.
		Label label = new Label(compcomb, SWT.NONE);
		label.setLayoutData(gd_enamePgmSpacer);
		
		GridData gd_readLabelSpacer = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		label = new Label(compcomb, SWT.NONE);
		label.setLayoutData(gd_readLabelSpacer);
		
		
		countRadioBttn = new Button(compcomb, SWT.RADIO);
		countRadioBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				countText.setEnabled(true);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		countRadioBttn.setText("Count");

		countText = new Text(compcomb, SWT.BORDER);
		countText.setEnabled(false);
		countText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		GridData gd_convertLblSpacer = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		label = new Label(compcomb, SWT.NONE);
		label.setLayoutData(gd_convertLblSpacer);

		GridData gd_protStatusSpacer = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		label = new Label(compcomb, SWT.NONE);
		label.setLayoutData(gd_protStatusSpacer);

		rangeRadioBttn = new Button(compcomb, SWT.RADIO);
		rangeRadioBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				countText.setEnabled(false);
				fromText.setEnabled(true);
				toText.setEnabled(true);
			}
		});
		rangeRadioBttn.setText("Range");

		Composite composite2 = new Composite(compcomb, SWT.NONE);
		composite2.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));

		fromText = new Text(composite2, SWT.BORDER);
		fromText.setEnabled(false);

		Label fromLabel = new Label(composite2, SWT.NONE);
		fromLabel.setText("  to  ");
		fromLabel.setAlignment(SWT.CENTER);

		toText = new Text(composite2, SWT.BORDER);
		toText.setEnabled(false);

		GridData gd_recReadSpacer = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		label = new Label(compcomb, SWT.NONE);
		label.setLayoutData(gd_recReadSpacer);

		label = new Label(compcomb, SWT.NONE);
		label = new Label(compcomb, SWT.NONE);
		label.setText("Records read:");

		readLabel = new Label(compcomb, SWT.NONE);
		readLabel.setText("0");

		GridData gd_readLabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		readLabel.setLayoutData(gd_readLabel);

		label = new Label(compcomb, SWT.NONE);
		label = new Label(compcomb, SWT.NONE);
		label = new Label(compcomb, SWT.NONE);

		label = new Label(compcomb, SWT.NONE);
		label.setText("Records written:");

		writeLabel = new Label(compcomb, SWT.NONE);
		writeLabel.setText("0");

		GridData gd_writeLabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		writeLabel.setLayoutData(gd_writeLabel);

		label = new Label(compcomb, SWT.NONE);
		label = new Label(compcomb, SWT.NONE);
		label = new Label(compcomb, SWT.NONE);

		label = new Label(compcomb, SWT.NONE);
		label.setText("Duplicates written:");

		lblDupslabel = new Label(compcomb, SWT.NONE);
		lblDupslabel.setText("0");

		GridData gd_lblDupslabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		lblDupslabel.setLayoutData(gd_lblDupslabel);

		label = new Label(compcomb, SWT.NONE);
		label = new Label(compcomb, SWT.NONE);
		label = new Label(compcomb, SWT.NONE);

		logBttn = new Button(compcomb, SWT.CHECK);
		// The log path and its browse button are shown only while the check box is ticked.
		logBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (logBttn.getSelection()) {
					logText.setVisible(true);
					logBrowseBttn.setVisible(true);
				} else {
					logText.setVisible(false);
					logBrowseBttn.setVisible(false);
				}
			}
		});
		logBttn.setText("Log file:");

		logText = new Text(compcomb, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_logText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		logText.setLayoutData(gd_logText);
		logText.setVisible(false);

		logBrowseBttn = new Button(compcomb, SWT.NONE);
		logBrowseBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final Shell activeShell = Display.getCurrent().getActiveShell();
				final FileDialog selectFileDlg = new FileDialog(activeShell, SWT.OPEN);
				selectFileDlg.setText("Select log File");
				selectFileDlg.setFilterPath(null);
				selectFileDlg.setFilterExtensions(new String[] { "*" });
				// Suggests a log name built from the output dataset name, such as
				// CUST.DAT_logfile.
				selectFileDlg.setFileName(datanameText + "_logfile");
				final String filterPath = selectFileDlg.open();
				if (filterPath != null && !filterPath.isEmpty())
					logText.setText(filterPath);
			}
		});
		logBrowseBttn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		logBrowseBttn.setText("...");
		logBrowseBttn.setVisible(false);

		Label label_2 = new Label(compcomb, SWT.NONE);

		GridData gd_seperatorSpace = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		label = new Label(compcomb, SWT.NONE);
		label.setLayoutData(gd_seperatorSpace);

		label = new Label(compcomb, SWT.NONE);

		startBttn = new Button(compcomb, SWT.NONE);
		startBttn.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1));
		startBttn.setText("Start");
		startBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Validation also fills recFrom, recTo, outDsnName and outDsnPath, which
				// everything below uses.
				if (!validateInput())
					return;
				
				try {

					// Buttons are switched first so Stop is available and Start and Exit cannot be
					// pressed while the DCBs are written and the run begins.
					btnStop.setEnabled(true);
					startBttn.setEnabled(false);
					exitBttn.setEnabled(false);

					// Save DCB info for the output file and start the transform
					if (_DCBObject != null)
						_DCB_unlockDCB.invoke(_DCBObject);
					// A fresh DCB for the output dataset replaces the loaded one; its name and
					// path are set explicitly before the form's settings are copied in.
					Constructor<?> dcbConstruct = dcbClass.getConstructor(new Class[] { String.class, String.class, boolean.class });

					_DCBObject = dcbConstruct.newInstance(outDsnName, outDsnPath, Boolean.TRUE);
					// Under VDB the name is the table name and the path is the location's folder
					// plus the table name, as computed in validateInput.
					_DCB_setDatasetName.invoke(_DCBObject, outDsnName);
					_DCB_setDatasetNamePath.invoke(_DCBObject, outDsnPath);
					// The false argument makes saveUIToDCB write the primary and alternate keys
					// from the tree.
					saveUIToDCB(false);

					// The DCB is saved and unlocked before the transform runs.
					_DCB_saveDCB.invoke(_DCBObject);
					_DCB_unlockDCB.invoke(_DCBObject);

					// one DCB entry per VDB alternate index
					if (protocolCombo.getText().equals("VDB")) {
						// Each alternate key is stored as its own DCB named after column 4, in the
						// same folder as the output location, with that key as its primary key and
						// no alternate keys.
						for (TreeItem item : alternateItem.getItems()) {
							// Only the platform separator counts here; with no separator idx is -1
							// and the path becomes just the index name.
							int idx = datalocText.getText().lastIndexOf(File.separatorChar);

							if (_DCBObject != null)
								_DCB_unlockDCB.invoke(_DCBObject);
							dcbConstruct = dcbClass.getConstructor(new Class[] { String.class, String.class, boolean.class });
							// A composite key becomes parallel offset and length arrays in sub-key
							// order, for example sub-keys (0,4) and (20,2) give offsets [0, 20]
							// and lengths [4, 2]; a single key becomes one-element arrays.
							_DCBObject = dcbConstruct.newInstance(item.getText(4), datalocText.getText().substring(0, idx + 1) + item.getText(4), true);
							_DCB_setDatasetName.invoke(_DCBObject, item.getText(4));
							_DCB_setDatasetNamePath.invoke(_DCBObject, datalocText.getText().substring(0, idx + 1) + item.getText(4));

							if (item.getText(0).equals("Composite")) {
								Integer[] offsetArray = new Integer[item.getItemCount()];
								Integer[] lengthArray = new Integer[item.getItemCount()];
								int ctr = 0;
								for (TreeItem subitem : item.getItems()) {
									offsetArray[ctr] = Integer.valueOf(subitem.getText(1));
									lengthArray[ctr] = Integer.valueOf(subitem.getText(2));
									ctr++;
								}
								_DCB_setKeyOffset.invoke(_DCBObject, new Object[] { offsetArray });
								_DCB_setKeyLength.invoke(_DCBObject, new Object[] { lengthArray });
							} else {
								_DCB_setKeyOffset.invoke(_DCBObject, new Object[] { new Integer[] { Integer.valueOf(item.getText(1)) } });
								_DCB_setKeyLength.invoke(_DCBObject, new Object[] { new Integer[] { Integer.valueOf(item.getText(2)) } });
							}
							// Passing a single null argument clears the alternate key attributes
							// on the index DCB.
							_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyLengths.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyGroups.invoke(_DCBObject, (Object) null);

							// With true, saveUIToDCB leaves the keys just set untouched and stores
							// the table name as the relate value.
							saveUIToDCB(true);

							_DCB_saveDCB.invoke(_DCBObject);
							_DCB_unlockDCB.invoke(_DCBObject);
						}
					}

					// The log is written in ISO-8859-1; creating it fails if the path cannot be
					// opened, which lands in the generic error handler below.
					PrintWriter stdout = null;
					if (logBttn.getSelection())
						stdout = new PrintWriter(logText.getText(), "ISO-8859-1");

					// Hands the counters, buttons, connection data, output dataset, record range
					// and log writer to the editor view; a false result means the run did not
					// start, so the buttons are restored here.
					if (!editorView.beginTransForm(readLabel, writeLabel, lblDupslabel, startBttn, btnStop, exitBttn, driverInfo, sqlconnValues, outDsnName, outDsnPath, recFrom, recTo, stdout)) {
						btnStop.setEnabled(false);
						startBttn.setEnabled(true);
						exitBttn.setEnabled(true);
						// On that failure the log gets a closing line and is closed; on success
						// the writer is left open for the run.
						if (stdout != null) {
							stdout.println("Conversion failed:");
							stdout.close();
						}
					}
				} catch (InvocationTargetException ex) {
					// After an error Start and Exit are enabled again so the user can correct the
					// form.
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

		btnStop = new Button(compcomb, SWT.NONE);
		btnStop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only raises the editor view's stop flag; the running conversion is left to act
				// on it.
				editorView.stopConversionJob = true;
			}
		});
		btnStop.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnStop.setText("Stop");
		btnStop.setEnabled(false);
		
		btnProf = new Button(compcomb, SWT.NONE);
		btnProf.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final Shell activeShell = Display.getCurrent().getActiveShell();
				final FileDialog selectFileDlg = new FileDialog(activeShell, SWT.SAVE);
				selectFileDlg.setText("Select profile file location");
				selectFileDlg.setFilterPath(null);
				selectFileDlg.setFilterExtensions(new String[] { "*.prof" });
				selectFileDlg.setFileName(profFileLoc);
				// Cancelling the save dialog returns null, which skips saving and also clears the
				// remembered profile path.
				profFileLoc = selectFileDlg.open();
				if (profFileLoc != null && !profFileLoc.isEmpty()) {
					saveToProfile();
				}
			}
		});
		btnProf.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		btnProf.setText("Save Profile...");
		
		GridData gd_btnDataBrowseSpacer = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label = new Label(compcomb, SWT.NONE);
		label.setLayoutData(gd_btnDataBrowseSpacer);
		
		exitBttn = new Button(compcomb, SWT.NONE);
		GridData gd_exitBttn = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
		gd_exitBttn.widthHint = 50;
		exitBttn.setLayoutData(gd_exitBttn);
		exitBttn.setText("Exit");

		countText.addListener(SWT.Verify, numericVerify);
		fromText.addListener(SWT.Verify, numericVerify);
		toText.addListener(SWT.Verify, numericVerify);
		recMax.addListener(SWT.Verify, numericVerify);
		recAvg.addListener(SWT.Verify, numericVerify);


		exitBttn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Stores the current window size into the caller's array before closing.
				if (dcbEditSize != null) {
					dcbEditSize[0] = dcbShell.getSize();
				}
				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception ex) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", ex);
				}

				// Closing the shell also triggers the shellClosed handler below, which captures
				// the size and invokes unlockDCB again.
				dcbShell.close();
			}
		});
		
		dcbShell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent arg0) {
				// Runs however the window closes, including the title bar, so the size and DCB
				// unlock are handled on every path.
				if (dcbEditSize != null) {
					dcbEditSize[0] = dcbShell.getSize();
				}
				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception ex) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", ex);
				}
			}
		});
	

		protocolCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// VDB and VSQL outputs are tables: the index name column appears, the table name
				// defaults to the dataset name, and the file location controls are hidden.
				if (protocolCombo.getText().startsWith("VDB") || protocolCombo.getText().startsWith("VSQL")) {
					trclmnDataIdxName.setResizable(true);
					trclmnDataIdxName.setWidth(150);
					if(tblNameText.getText().isEmpty())
						tblNameText.setText(datanameText);
					// Fills only empty index names, by position: with dataset CUST.DAT the first
					// two become CUST.DAT_0 and CUST.DAT_1.
					for(int i = 0; i < alternateItem.getItemCount(); i++) {
						if(alternateItem.getItem(i).getText(4).isEmpty()) {
							alternateItem.getItem(i).setText(4, datanameText + "_" + i);
						}
					}
					// Hiding the location also switches validateInput away from its location
					// checks, because those test whether the field is visible.
					datalocText.setVisible(false);
					datalocLabel.setVisible(false);
					btnDataBroswe.setVisible(false);
					tblNameText.setVisible(true);
					lblTblName.setVisible(true);
				} else {
					datalocText.setVisible(true);
					datalocLabel.setVisible(true);
					btnDataBroswe.setVisible(true);
					trclmnDataIdxName.setResizable(false);
					trclmnDataIdxName.setWidth(0);
					tblNameText.setVisible(false);
					lblTblName.setVisible(false);	
				}
			}
		});

		recFormatCmb.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Fixed formats use only the maximum, variable formats use minimum and maximum
				// plus the average for indexed or numbered files, and U disables all three.
				if (recFormatCmb.getText().startsWith("F")) {
					recMin.setEnabled(false);
					recMax.setEnabled(true);
					recAvg.setEnabled(false);
				} else if (recFormatCmb.getText().startsWith("V")) {
					recMin.setEnabled(true);
					recMax.setEnabled(true);
					// Only the average depends on orientation; the orientation listener applies
					// the same rule from the other side.
					if (orientationCmb.getText().equals("INDEXED") || orientationCmb.getText().equals("NUMBERED"))
						recAvg.setEnabled(true);
				} else if (recFormatCmb.getText().startsWith("U")) {
					recMin.setEnabled(false);
					recMax.setEnabled(false);
					recAvg.setEnabled(false);
				}
			}
		});

		orientationCmb.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// INDEXED shows the key tree, NUMBERED shows the relative key length, and any
				// other orientation hides both and disables the average.
				if (orientationCmb.getText().equals("INDEXED")) {
					lblKeyinfo.setVisible(true);
					keyTree.setVisible(true);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
					if (recFormatCmb.getText().startsWith("V"))
						recAvg.setEnabled(true);
				} else if (orientationCmb.getText().equals("NUMBERED")) {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(true);
					lenText.setVisible(true);
					// A numbered file starts with a relative key length of 1; loadDCBToUI
					// overwrites it with a loaded value.
					lenText.setText("1");
					if (recFormatCmb.getText().startsWith("V"))
						recAvg.setEnabled(true);
				} else {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
					// Hidden fields also change what is saved, because saveUIToDCB and the profile
					// writer choose the key branch by visibility.
					recAvg.setEnabled(false);
				}
			}
		});

		// All is the initial range choice, with the count and range fields disabled.
		allRadioBttn.setSelection(true);
	}

	/**
	 * Moves the editor one cell back for Shift+Tab, within the row when possible and otherwise to
	 * the last editable cell of the previous row.
	 */
	private void setPrevTreeEditCol(TreeItem item, int col) {
		int newcol = -1;
		if (col == 2) {
			newcol = 1;
		}
		// The duplicates column steps back to length only on a single alternate key; a composite
		// row has no length cell.
		if (col == 3 && item.getParentItem().equals(alternateItem) && !item.getText(0).equals("Composite")) {
			newcol = 2;
		}
		if (col == 4) {
			if(item.equals(primaryItem))
				return;
			newcol = 3;
		}
		// Re-enters the Selection handler with a fake left click one pixel inside the target cell,
		// so the same rules decide whether the cell opens.
		if (newcol != -1) {
			mouseButton = 1;
			xcursor = item.getBounds(newcol).x + 1;
			ycursor = item.getBounds(newcol).y + 1;
			Event rEvent = new Event();
			rEvent.detail = SWT.Selection;
			rEvent.item = item;
			keyTree.notifyListeners(SWT.Selection, rEvent);
			return;
		}

		// Previous row cells: the Primary root under VDB and alternate keys under VDB land on
		// column 4, other alternate keys on duplicates, and primary keys and sub-keys on length.
		TreeItem newItem = getPrevCursorItem(item);
		if (newItem != null) {
			keyTree.setSelection(newItem);
			mouseButton = 1;
			int pcol;
			// The chosen row is selected first so the tree and the editor agree on the current
			// row.
			if (newItem.equals(primaryItem) && protocolCombo.getText().equals("VDB"))
				pcol = 4;
			else if (newItem.getParentItem().equals(alternateItem)) {
				if(protocolCombo.getText().equals("VDB"))
					pcol = 4;
				else
					pcol = 3;
			} else if (newItem.getParentItem().equals(primaryItem))
				pcol = 2;
			else
				pcol = 2;
			xcursor = newItem.getBounds(pcol).x + 1;
			ycursor = newItem.getBounds(pcol).y + 1;
			Event rEvent = new Event();
			rEvent.detail = SWT.Selection;
			rEvent.item = newItem;
			keyTree.notifyListeners(SWT.Selection, rEvent);
		}
		return;
	}

	/**
	 * Moves the editor forward for Tab: offset to length, length to duplicates on a single
	 * alternate key, duplicates to index name under VDB, otherwise to the next row.
	 */
	private void setNextTreeEditCol(TreeItem item, int col) {

		int newcol = -1;

		if (col == 1) {
			newcol = 2;
		} else if (col == 2 && item.getParentItem().equals(alternateItem) && !item.getText(0).equals("Composite")) {
			newcol = 3;
		} else if (col == 3 && protocolCombo.getText().equals("VDB")) {
			newcol = 4;
		}
		
		// Same fake-click technique as the previous-cell helper.
		if (newcol != -1) {
			mouseButton = 1;
			xcursor = item.getBounds(newcol).x + 1;
			ycursor = item.getBounds(newcol).y + 1;
			Event rEvent = new Event();
			rEvent.detail = SWT.Selection;
			rEvent.item = item;
			keyTree.notifyListeners(SWT.Selection, rEvent);
			return;
		}

		// The next row opens at its offset, or at duplicates when it is a composite, which has no
		// offset cell.
		TreeItem newItem = getNextCursorItem(item);
		if (newItem != null) {
			keyTree.setSelection(newItem);
			mouseButton = 1;
			int pcol;
			// The Tab order runs through primary keys, then alternate keys, descending into each
			// composite's sub-keys.
			if (newItem.getText(0).equals("Composite"))
				pcol = 3;
			else
				pcol = 1;
			xcursor = newItem.getBounds(pcol).x + 1;
			ycursor = newItem.getBounds(pcol).y + 1;
			Event rEvent = new Event();
			rEvent.detail = SWT.Selection;
			rEvent.item = newItem;
			keyTree.notifyListeners(SWT.Selection, rEvent);
		}
		return;
	}

	/**
	 * Returns the row before the given one in the Tab order, or null at the start. The Primary
	 * root itself counts as a stop only under VDB.
	 */
	private TreeItem getPrevCursorItem(TreeItem item) {
		int idx = -1;

		do {
			if (item.equals(primaryItem)) {
				return null;
			} else if (item.getParentItem().equals(primaryItem)) {
				idx = primaryItem.indexOf(item) - 1;
				if (idx >= 0) {
					return primaryItem.getItem(idx);
				} else {
					if (protocolCombo.getText().equals("VDB"))
						return primaryItem;
					else
						return null;
				}
			} else if (item.getParentItem().equals(alternateItem)) {
				// Stepping back onto a composite lands on its last sub-key, since the composite's
				// sub-keys come after it in the forward order.
				idx = alternateItem.indexOf(item) - 1;
				if (idx >= 0) {
					if (alternateItem.getItem(idx).getItemCount() > 0) {
						int subidx = alternateItem.getItem(idx).getItemCount() - 1;
						return alternateItem.getItem(idx).getItem(subidx);
					} else {
						return alternateItem.getItem(idx);
					}
				} else {
					// From the first alternate key, the previous stop is the last primary key, or
					// the Primary root under VDB when there are none.
					if (primaryItem.getItemCount() > 0) {
						idx = primaryItem.getItemCount() - 1;
						return primaryItem.getItem(idx);
					} else {
						if (protocolCombo.getText().equals("VDB"))
							return primaryItem;
						else
							return null;
					}
				}
			} else if (item.getParentItem().getText(0).equals("Composite")) {
				// From the first sub-key of a composite, the previous stop is the composite row
				// itself.
				idx = item.getParentItem().indexOf(item) - 1;
				if (idx >= 0) {
					return item.getParentItem().getItem(idx);
				} else {
					return item.getParentItem();
				}

			}

		} while (true);
	}

	/**
	 * Returns the row after the given one in the Tab order, or null at the end; the loop lets it
	 * continue from Alternate when the Primary side is exhausted.
	 */
	private TreeItem getNextCursorItem(TreeItem item) {
		int idx = 0;
		TreeItem parItem;
		do {
			// The Primary root leads to its first key, or to the Alternate root's first key when
			// it has none.
			if (item.equals(primaryItem)) {
				if (item.getItemCount() > 0)
					return item.getItem(0);
				else
					item = alternateItem;
			} else if (item.equals(alternateItem)) {
				if (item.getItemCount() > 0)
					return item.getItem(0);
				else
					return null;
			} else if (item.getText(0).equals("Composite")) {
				// A composite leads to its first sub-key.
				if (item.getItemCount() > 0)
					return item.getItem(0);
				else
					return null;
			} else {
				// A key leads to its next sibling; the last primary key continues with the
				// alternate keys, and the last alternate key ends the order.
				idx = item.getParentItem().indexOf(item) + 1;
				if (item.getParentItem().equals(primaryItem)) {
					if (idx < primaryItem.getItemCount())
						return primaryItem.getItem(idx);
					else
						item = alternateItem;
				} else if (item.getParentItem().equals(alternateItem)) {
					if (idx < alternateItem.getItemCount())
						return alternateItem.getItem(idx);
					else
						return null;
				} else {
					if (idx < item.getParentItem().getItemCount()) {
						return item.getParentItem().getItem(idx);
					} else {
						// After a composite's last sub-key the walk continues with the composite's
						// next sibling under Alternate, or ends.
						parItem = item.getParentItem();
						idx = parItem.getParentItem().indexOf(parItem) + 1;
						if (idx < parItem.getParentItem().getItemCount()) {
							return parItem.getParentItem().getItem(idx);
						} else {
							return null;
						}
					}
				}
			}
		} while (true);
	}

	/**
	 * Copies the output form into _DCBObject; with isVDB true the key sections are skipped so keys
	 * already set for an index DCB are kept.
	 */
	private void saveUIToDCB(boolean isVDB) throws Exception {
		
		Object parm1 = null;
		Object parm2 = null;
		Object parm3 = null;
		Object parm4 = null;
		Object parm5 = null;

		// Only the text before the first space is stored, so FB - Fixed block becomes FB.
		_DCB_setOrientation.invoke(_DCBObject, new Object[] {orientationCmb.getText().split(" ")[0]});
		_DCB_setRecordFormat.invoke(_DCBObject, new Object[] {recFormatCmb.getText().split(" ")[0]});
				
		// A visible key tree means an indexed file; its primary keys become parallel offset and
		// length arrays in row order.
		if (!isVDB) {
			// The tree's visibility, set by the orientation listener, decides which key branch
			// runs.
			if (keyTree.isVisible()) {
				Integer[] offsetArray = new Integer[primaryItem.getItemCount()];
				Integer[] lengthArray = new Integer[primaryItem.getItemCount()];
				int ctr = 0;
				for (TreeItem item : primaryItem.getItems()) {
					offsetArray[ctr] = Integer.parseInt(item.getText(1));
					lengthArray[ctr] = Integer.parseInt(item.getText(2));
					ctr++;
				}

				_DCB_setKeyOffset.invoke(_DCBObject, new Object[] { offsetArray });
				_DCB_setKeyLength.invoke(_DCBObject, new Object[] { lengthArray });
			} else if (lenText.isVisible()) {
				_DCB_setKeyOffset.invoke(_DCBObject, new Object[] { (Integer[]) null });
				_DCB_setKeyLength.invoke(_DCBObject, new Object[] { new Integer[] { Integer.valueOf(lenText.getText()) } });
			} else {
				// parm1 and parm2 are null Objects, so each call passes a single null argument and
				// clears the key.
				_DCB_setKeyOffset.invoke(_DCBObject, parm1);
				_DCB_setKeyLength.invoke(_DCBObject, parm2);
			}

			// Alternate keys are flattened into four parallel arrays. Example: a single key
			// (10,5,Y), a composite with duplicates N and sub-keys (0,4) and (20,2), then a single
			// key (30,3,N) give four entries: offsets [10,0,20,30], lengths [5,4,2,3], duplicates
			// [true,false,false,false] and groups [-1,0,0,-1]; single keys get group -1 and each
			// composite the next group number.
			if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
				int altkeyCount = 0;
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() > 0) {
						altkeyCount += item.getItemCount();
					} else
						altkeyCount++;
				}
				Integer[] offsetArray = new Integer[altkeyCount];
				Integer[] lengthArray = new Integer[altkeyCount];
				Boolean[] dupsArray = new Boolean[altkeyCount];
				Integer[] groupArray = new Integer[altkeyCount];
				int ctr = 0;
				int grp = 0;

				// Rows without children are single keys; rows with children are composites whose
				// flag applies to every sub-key.
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() == 0) {
						offsetArray[ctr] = Integer.valueOf(item.getText(1));
						lengthArray[ctr] = Integer.valueOf(item.getText(2));
						dupsArray[ctr] = item.getText(3).equals("Y") ? true : false;
						groupArray[ctr] = -1;
						ctr++;
					} else {
						boolean isDup = item.getText(3).equals("Y") ? true : false;
						for (TreeItem subitem : item.getItems()) {
							offsetArray[ctr] = Integer.valueOf(subitem.getText(1));
							lengthArray[ctr] = Integer.valueOf(subitem.getText(2));
							dupsArray[ctr] = isDup;
							groupArray[ctr] = grp;
							ctr++;
						}
						grp++;
					}
				}
				_DCB_setAltKeyOffsets.invoke(_DCBObject, new Object[] { offsetArray });
				_DCB_setAltKeyLengths.invoke(_DCBObject, new Object[] { lengthArray });
				_DCB_setAltKeyDuplicates.invoke(_DCBObject, new Object[] { dupsArray });
				_DCB_setAltKeyGroups.invoke(_DCBObject, new Object[] { groupArray });
			} else {
				_DCB_setAltKeyOffsets.invoke(_DCBObject, parm3);
				_DCB_setAltKeyLengths.invoke(_DCBObject, parm4);
				_DCB_setAltKeyDuplicates.invoke(_DCBObject, parm5);
				_DCB_setAltKeyGroups.invoke(_DCBObject, parm5);
			}
		}

		// An enabled minimum field is used as typed; a fixed format sets the minimum to the
		// maximum; otherwise a single null argument, passed as a one-element array of varargs,
		// clears it.
		if (recMin.isEnabled())
			_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMin.getText()));
		else if (recFormatCmb.getText().startsWith("F"))
			_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
		else
			_DCB_setRecordMinimum.invoke(_DCBObject, new Integer[] { null });

		// An empty maximum clears the value the same way.
		if (recMax.getText().isEmpty())
			_DCB_setRecordMaximum.invoke(_DCBObject, new Integer[] { null });
		else
			_DCB_setRecordMaximum.invoke(_DCBObject, new Object[] { Integer.valueOf(recMax.getText()) });

		// A disabled average field leaves the DCB's average untouched; an enabled but empty one
		// uses the maximum.
		if (recAvg.isEnabled()) {
			if (recAvg.getText().isEmpty())
				_DCB_setRecordAverage.invoke(_DCBObject, new Object[] { Integer.valueOf(recMax.getText()) });
			else
				_DCB_setRecordAverage.invoke(_DCBObject, new Object[] { Integer.valueOf(recAvg.getText()) });
		}
		
		// Removes the protocol that was loaded before adding the current choice; an empty combo
		// entry adds no protocol.
		if (!lastProtocol.isEmpty())
			_DCB_removeProtocol.invoke(_DCBObject, new Object[] {lastProtocol});
		if (!protocolCombo.getText().isEmpty())
			_DCB_addProtocol.invoke(_DCBObject, new Object[] {protocolCombo.getText()});
				
		_DCB_setCharset.invoke(_DCBObject, new Object[] {charsetCombo.getText()});

		// VDB output turns reuse off, and index DCBs also get the table name as their relate
		// value.
		if (protocolCombo.getText().equals("VDB")) {
			_DCB_setReuse.invoke(_DCBObject, new Object[] { false });
			if (isVDB) {
				_DCB_setRelate.invoke(_DCBObject, new Object[] { tblNameText.getText() });
			}
		}
	}

	/**
	 * Children are handled before their parent, so the whole subtree is expanded or collapsed.
	 */
	private void setTreeState(TreeItem item, boolean state) {
		for (TreeItem citem : item.getItems()) {
			if (citem.getItemCount() > 0)
				setTreeState(citem, state);
		}
		item.setExpanded(state);
	}

	/**
	 * Returns the table name plus .IDX, or the first free suffix when alternate keys already use
	 * it: with table CUST and CUST.IDX taken, the result is CUST.IDX_1, then CUST.IDX_2.
	 */
	private String newIndexName() {
		String base = tblNameText.getText() + ".IDX";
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
	 * Shows the window as built and blocks in the event loop until it is disposed; no DCB is
	 * loaded here.
	 */
	public void openDialog2() {
		dcbShell.open();
		// Packing after opening shrinks the window to its preferred size.
		dcbShell.pack();

		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return;
	}

	/**
	 * Loads the input dataset's DCB into both panels and blocks in the event loop until the window
	 * is disposed; Start, Save Profile and Exit all run inside this loop.
	 */
	public void openDialog(RecordEditorView _editorView, String _dataName, String _dataPath, Point[] _dcbEditSize) {
		inDsnName = _dataName;
		inDsnPath = _dataPath;
		editorView = _editorView;

		// A missing name or path stops before the window opens.
		if (inDsnName == null || inDsnPath == null || inDsnName.isEmpty() || inDsnPath.isEmpty()) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Dataset name/path cannot be blank");
			return;
		}

		dcbShell.open();
		// The size array is kept so that closing can write the final window size back to the
		// caller.
		dcbEditSize = _dcbEditSize;

		try {
			Constructor<?> dcbConstruct = dcbClass.getConstructor(new Class[] { String.class, String.class, boolean.class });
			// A failed construction or load is reported, and the window stays open with whatever
			// was filled in.
			_DCBObject = dcbConstruct.newInstance(inDsnName, inDsnPath, Boolean.TRUE); 
			// The output location starts as the input path, so validateInput will reject it until
			// the user changes it.
			datanameText = inDsnName;
			datalocText.setText(inDsnPath);
			loadDCBToUI(true);
		} catch (Exception ex) {
			ECErrorDialog.openError(TRANSFORM_TITLE, "openDialog:", ex);
		}
				
		// The connection summary is refreshed from the preference store each time the dialog
		// opens.
		setSqlConn();		

		// The loop returns only after the shell is disposed, so the caller resumes after the user
		// exits.
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
	
	/**
	 * Copies the current DCB into the output controls; with isTransform true it also fills the
	 * read-only input summary and input key tree. It ends by invoking unlockDCB, and for VDB
	 * indexed data it reads index names from the DCB path file.
	 */
	private void loadDCBToUI(boolean isTransform) throws Exception {
		TreeItem inPriItem = null;
		TreeItem inAltItem = null;
		TreeItem idxItem;
				
		// Only the keys under the fixed roots are cleared; the roots remain.
		primaryItem.removeAll();
		alternateItem.removeAll();
		
		// lastProtocol restarts empty, so a load that finds no protocol leaves nothing to remove
		// on the next save.
		String prot = (String)_DCB_getProtocol.invoke(_DCBObject);
		lastProtocol = "";
		
		if(prot != null && !prot.isEmpty()) {
			for (String proto : protocolCombo.getItems()) {
				// Picks the first combo entry followed by a colon inside the DCB's protocol text;
				// MF: is not part of MF3:, so the entries do not shadow each other.
				if(!proto.isEmpty() && prot.contains(proto + ":")) {
					lastProtocol  = proto;
					protocolCombo.setText(proto);
					if(isTransform)
						inputDcbText.append("Protocol:" + proto + "\n");
					break;
				}
				
			}
		} else {
			// With no protocol the empty combo entry is selected.
			protocolCombo.setText(lastProtocol);
			if(isTransform)
				inputDcbText.append("Protocol:" + lastProtocol + "\n");
		}
		
		// Setting the orientation fires its listener, which shows the key tree or relative key
		// length that the branches below fill.
		if (_DCB_getOrientation.invoke(_DCBObject) != null) {
			orientationCmb.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
			if(isTransform)
				inputDcbText.append("Orientation:" + orientationCmb.getText() + "\n");
		}
		
		// An indexed DCB fills primary and alternate keys; a numbered one fills the relative key
		// length.
		if ((Boolean) _DCB_isIndexed.invoke(_DCBObject)) {
			if(isTransform) {
				inputKeyTree.setVisible(true);
				inPriItem = new TreeItem(inputKeyTree, SWT.NONE);
				inPriItem.setText("Primary");
				inAltItem = new TreeItem(inputKeyTree, SWT.NONE);
				inAltItem.setText("Alternate");
			}
			
			Object kOffset = _DCB_getKeyOffset.invoke(_DCBObject);
			Object kLength = _DCB_getKeyLength.invoke(_DCBObject);
			// Offsets and lengths are read as parallel arrays; each pair becomes a primary key row
			// such as [10,5], 10, 5.
			if (kOffset != null && kLength != null) {
				Integer[] keyOffsets = (Integer[]) kOffset;
				Integer[] keyLengths = (Integer[]) kLength;
				for (int ctr = 0; ctr < keyOffsets.length; ctr++) {
					idxItem = new TreeItem(primaryItem, SWT.NONE);
					String[] keyinfo = new String[] {"[" + keyOffsets[ctr] + "," + keyLengths[ctr] + "]", keyOffsets[ctr].toString(), keyLengths[ctr].toString()};
					idxItem.setText(keyinfo);
					if(isTransform) {
						idxItem = new TreeItem(inPriItem, SWT.NONE);
						idxItem.setText(keyinfo);
					}
				}				
			}
			
			Object aOffsets = _DCB_getAltKeyOffsets.invoke(_DCBObject);
			Integer[] altKeyOffsets = null;
			if (aOffsets != null)
				altKeyOffsets = (Integer[]) aOffsets;
			
			// The alternate key arrays are parallel; a run of equal non-negative group numbers is
			// rebuilt as one composite, which reverses the flattening in saveUIToDCB.
			if (aOffsets != null && altKeyOffsets.length > 0) {
				Integer[] altKeyLengths = (Integer[]) _DCB_getAltKeyLengths.invoke(_DCBObject);
				Boolean[] dupsArray = (Boolean[]) _DCB_getAltKeyDuplicates.invoke(_DCBObject);
				Integer[] groupArray = (Integer[]) _DCB_getAltKeyGroups.invoke(_DCBObject);
				TreeItem root = alternateItem;
				TreeItem iroot = inAltItem;
				
				// Tracing groups [-1,0,0,-1]: entry 0 goes under Alternate, entry 1 starts a new
				// composite and sets groupNo to 0, entry 2 joins it, and entry 3 returns to
				// Alternate.
				int groupNo = -1;
				for (int ctr = 0; ctr < altKeyOffsets.length; ctr++) {
					// A group of -1 always goes directly under Alternate, while a changed group
					// number opens a new Composite row carrying that entry's duplicates flag.
					if (groupArray[ctr] != groupNo || groupArray[ctr] == -1) {
						if(groupArray[ctr] == -1) {
							root = alternateItem;
							iroot = inAltItem;
						}
						else {
							root = new TreeItem(alternateItem, SWT.NONE);
							root.setText("Composite");
							root.setText(3, dupsArray[ctr]==true?"Y":"N");
							if(isTransform) {
								iroot = new TreeItem(inAltItem, SWT.NONE);
								iroot.setText("Composite");
								iroot.setText(3, dupsArray[ctr]==true?"Y":"N");
							}
						}
						groupNo = groupArray[ctr];
					}
					idxItem = new TreeItem(root, SWT.NONE);
					String[] keyinfo;
					// Direct alternate keys carry the duplicates flag in their label and column 3;
					// sub-keys carry only offset and length.
					if(root == alternateItem ) {
						 keyinfo = new String[] {"[" + altKeyOffsets[ctr] + "," + altKeyLengths[ctr] + "," + (dupsArray[ctr]?"Y":"N") + "]", altKeyOffsets[ctr].toString(), altKeyLengths[ctr].toString(), dupsArray[ctr]?"Y":"N"};
						
					}
					else  {
						 keyinfo = new String[] {"[" + altKeyOffsets[ctr] + "," + altKeyLengths[ctr] + "]", altKeyOffsets[ctr].toString(), altKeyLengths[ctr].toString()};
					}
					idxItem.setText(keyinfo);
					if(isTransform) {
						idxItem = new TreeItem(iroot, SWT.NONE);
						idxItem.setText(keyinfo);
					}
				}
			}

			// Every key level is expanded after loading so all keys are visible.
			for (TreeItem item : keyTree.getItems()) {
				if (item.getItemCount() > 0)
					setTreeState(item, true);
			}
			if(isTransform) {
				for (TreeItem item : inputKeyTree.getItems()) {
					if (item.getItemCount() > 0)
						setTreeState(item, true);
				}
			}
		} else if ((Boolean) _DCB_isNumbered.invoke(_DCBObject)) {
			// The relative key length is the first entry of the key length array.
			Object kLength = _DCB_getKeyLength.invoke(_DCBObject);
			if (kLength != null) {
				Integer[] keyLengths = (Integer[]) kLength;
				lenText.setText(keyLengths[0].toString());
				if(isTransform)
					inputDcbText.append("Relative Key Length:" + lenText.getText() + "\n");
			}
		}

		
		// A missing minimum disables its field; the record format listener fired below may enable
		// it again.
		if (_DCB_getRecordMinimum.invoke(_DCBObject) != null) {
			recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
			if(isTransform)
				inputDcbText.append("Rec Min:" + recMin.getText() + "  ");
		} else
			recMin.setEnabled(false);
		// Each length getter is invoked twice, once to test for null and once to read the value.
		if (_DCB_getRecordMaximum.invoke(_DCBObject) != null) {
			recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
			if(isTransform)
				inputDcbText.append("Rec Max:" + recMax.getText() + "  ");
		}
		if (_DCB_getRecordAverage.invoke(_DCBObject) != null) {
			recAvg.setText(_DCB_getRecordAverage.invoke(_DCBObject).toString());
			if(isTransform)
				inputDcbText.append("Rec Avg:" + recAvg.getText() + "  ");
		}
			
		if(isTransform)
			inputDcbText.append("\n");

		Object recFormatObj = null;
		if (_DCB_getRecordFormat.invoke(_DCBObject) != null) {
			// The record format is applied after the lengths, so its listener has the last say on
			// which length fields are enabled.
			String rf = _DCB_getRecordFormat.invoke(_DCBObject).toString() + " ";
			for (String val : RECFORMAT_VALUES) {
				if (val.startsWith(rf)) {
					recFormatCmb.setText(val);
					if(isTransform)
						inputDcbText.append("Format:" + recFormatCmb.getText() + "\n");
					break;
				}
			}
		}
		
		// A DCB without a charset shows ISO-8859-1.
		recFormatObj = _DCB_getCharset.invoke(_DCBObject);
		if(recFormatObj != null)
			charsetCombo.setText((String)recFormatObj);		
		else {
			charsetCombo.setText(ASCII_CHARSET);
		}
		if(isTransform)
			inputDcbText.append("Charset:" + charsetCombo.getText() + "\n");
		
		// The DCB is unlocked before the VDB lookup below, which only reads the file at the DCB
		// path.
		_DCB_unlockDCB.invoke(_DCBObject);
		
		// For VDB indexed data, alternate index names are recovered from the DCB path file.
		if(protocolCombo.getText().equals("VDB") && orientationCmb.getText().equals("INDEXED")) {
			String relatetxt = "-relate="+datanameText;
			
			// Lines ending in -relate= followed by the dataset name give index names, taken as the
			// text before -relate=; lines with -keylen= or -keyoff= are kept for matching.
			String grabdata = (String)_DCB_getDcbPath.invoke(_DCBObject);
			BufferedReader reader = new BufferedReader(new FileReader(grabdata));
			String line = null;
			ArrayList<String> relateidx = new ArrayList<String>();
			ArrayList<String> idxinfo = new ArrayList<String>();
			while ((line = reader.readLine()) != null) {
				if(line.endsWith(relatetxt)) {
					relateidx.add(line.split("-relate=")[0]);
				} else if(line.contains("-keylen=") || line.contains("-keyoff=")) {
					idxinfo.add(line);
				}
				
			}
			reader.close();
			
			// Builds the expected offset and length strings for each alternate key: a composite
			// with sub-keys at offsets 0 and 20 and lengths 4 and 2 gives -keyoff=0,20 and
			// -keylen=4,2.
			for (TreeItem item : alternateItem.getItems()) {
				String ofs = "";
				String len = "";
				
				if(item.getText(0).equals("Composite")) {
					for (TreeItem subitem : item.getItems()) {
						ofs += ofs.isEmpty() ? "-keyoff=" + subitem.getText(1) : "," + subitem.getText(1);
						len += len.isEmpty() ? "-keylen=" + subitem.getText(2) : "," + subitem.getText(2);
					}
				} else {
					ofs = "-keyoff=" + item.getText(1);
					len = "-keylen=" + item.getText(2);
				}				
				// An index matches when both its name followed by the offset string and its name
				// followed by the length string appear as whole lines; the first match names the
				// key and unmatched keys keep an empty column 4.
				for(String idx : relateidx) {
					if (idxinfo.contains(idx+ofs) && idxinfo.contains(idx+len)) {
						item.setText(4, idx);
						break;
					}
				}
			}
			
			// The input tree gets the same matching, then its index column is shown and empty
			// names are filled by default.
			if(isTransform) {
				for (TreeItem item : inAltItem.getItems()) {
					String ofs = "";
					String len = "";
					
					if(item.getText(0).equals("Composite")) {
						for (TreeItem subitem : item.getItems()) {
							ofs += ofs.isEmpty() ? "-keyoff=" + subitem.getText(1) : "," + subitem.getText(1);
							len += len.isEmpty() ? "-keylen=" + subitem.getText(2) : "," + subitem.getText(2);
						}
					} else {
						ofs = "-keyoff=" + item.getText(1);
						len = "-keylen=" + item.getText(2);
					}				
					for(String idx : relateidx) {
						if (idxinfo.contains(idx+ofs) && idxinfo.contains(idx+len)) {
							item.setText(4, idx);
							break;
						}
					}
				}
				inputKeyTree.getColumn(4).setResizable(true);
				inputKeyTree.getColumn(4).setWidth(150);
				// Unnamed input rows default to the dataset name for Primary and the dataset name
				// plus _ and the position for alternate keys.
				if(inPriItem.getText(4).isEmpty())
					inPriItem.setText(4, datanameText);
				for(int i = 0; i < inAltItem.getItemCount(); i++) {
					if(inAltItem.getItem(i).getText(4).isEmpty()) {
						inAltItem.getItem(i).setText(4, datanameText + "_" + i);
					}
				}
			}
		}
	}
	
	/**
	 * Checks the form and fills recFrom, recTo, outDsnName and outDsnPath; it returns false after
	 * showing the first problem found.
	 */
	private boolean validateInput() {

		// A ticked log box needs a chosen log path.
		if (logBttn.getSelection() && logText.getText().isEmpty()) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Log file not specified");
			return false;
		}

		// Both bounds reset to 0 so the All mode passes zeros.
		recFrom = recTo = 0;
		if (countRadioBttn.getSelection()) {
			// Count must be non-empty and non-zero; it is stored in recFrom, so a count of 100
			// gives recFrom 100 and recTo 0.
			if (countText.getText().isEmpty() || (recFrom = Integer.valueOf(countText.getText())) == 0) {
				MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid count value");
				return false;
			}
		} else if (rangeRadioBttn.getSelection()) {
			// The range needs both ends and a start below the end: 5 to 10 passes, while 10 to 5
			// and 5 to 5 fail.
			if (fromText.getText().isEmpty() || toText.getText().isEmpty()
					|| (recFrom = Integer.valueOf(fromText.getText())) >= (recTo = Integer.valueOf(toText.getText()))) {
				MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid range value");
				return false;
			}
		}

		// The location is checked only while visible, which means the protocol is neither VDB nor
		// VSQL.
		if (datalocText.isVisible()) {
			if (datalocText.getText().isEmpty()) {
				MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid output dataset location");
				return false;
			}
		
			// Output may not be the same path as the input.
			if(datalocText.getText().equals(inDsnPath)) {
				MessageDialog.openError(null, TRANSFORM_TITLE, "Input/Output file names match");
				return false;
			}
		}
			
		// A VDB: or VSQL: prefix selects that protocol and is stripped, so VDB:/data/x becomes
		// /data/x. Changing both fields fires their listeners, which update datanameText and hide
		// the location controls.
		if (datalocText.getText().startsWith("VDB:")) {
			protocolCombo.setText("VDB");
			String txt = datalocText.getText();
			txt = txt.substring(txt.indexOf(':')+ 1);
			datalocText.setText(txt);
		} else	if (datalocText.getText().startsWith("VSQL:")) {
			protocolCombo.setText("VSQL");
			String txt = datalocText.getText();
			txt = txt.substring(txt.indexOf(':')+ 1);
			datalocText.setText(txt);
		} 

		// An indexed output needs at least one primary key.
		if (keyTree.isVisible() && primaryItem.getItemCount() == 0) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Primary key not specified");
			return false;
		}
		// A numbered output needs a relative key length above zero.
		if (lenText.isVisible() && (lenText.getText().isEmpty() || Integer.parseInt(lenText.getText()) == 0)) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Relative key value not specified");
			return false;
		}
		if (recMin.isVisible() && recMin.isEnabled() && recMin.getText().isEmpty()) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Minimum record length not specified");
			return false;
		}
		if (recMax.isVisible() && recMax.isEnabled() && recMax.getText().isEmpty()) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Maximum record length not specified");
			return false;
		}
		// An empty enabled average defaults to the maximum.
		if (recAvg.isVisible() && recAvg.isEnabled() && recAvg.getText().isEmpty()) {
			recAvg.setText(recMax.getText());
		}

		// Under VDB the table name equal to the input name requires confirmation, because the
		// output DCB entry would replace the input's.
		if (protocolCombo.getText().equals("VDB") && tblNameText.getText().equals(inDsnName)) {
			boolean ok = MessageDialog.openConfirm(null, TRANSFORM_TITLE, "Output table name matches input file name. This will cause the output DCB entry to overwrite the existing input DCB entry. Continue?");
			if(!ok)
				return false;
		}
		
		// Non-VDB output uses the location as typed and the upper-cased file name derived from it.
		this.outDsnName = datanameText;
		this.outDsnPath = datalocText.getText();
		
		if (protocolCombo.getText().equals("VDB")) {
			this.outDsnName = tblNameText.getText();
			// VDB output lives beside the location, named after the table: /data/in/file with
			// table CUSTTBL gives /data/in/CUSTTBL.
			int idx = datalocText.getText().lastIndexOf(File.separatorChar);
			this.outDsnPath = datalocText.getText().substring(0, idx + 1) + tblNameText.getText();
		}
		
		return true;
	}

	/**
	 * Finds the active connection in the stored settings, copies its attributes into JVM system
	 * properties under sql.name. keys, and shows a summary of them.
	 */
	private void setSqlConn() {
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		activeConnInfo = "";
        
        // Settings hold several connections, each a comma-separated list of name, user, password,
        // url, driver, autocommit, isolation, catalog and readonly.
        String settings = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
        String activeConn = store.getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);
        String delimiter;
        // With no stored settings no property is set and the summary stays empty.
        if (!settings.isEmpty())
        {
	        // The version check compares strings, not numbers: versions sorting before the
	        // threshold, other than 0.0.0, use ';' between connections; all others use '#'.
	        if (CobolPlugin.getVersion().compareTo("17.12.18") < 0 && CobolPlugin.getVersion().compareTo("0.0.0") != 0)
	        	delimiter = ";";
	        else
	        	delimiter= "#";
        
		    // String.split drops trailing empty fields, so a connection may have fewer than nine
		    // attributes; the loop runs only over those present.
		    for (String connection:settings.split(delimiter)) {
		    	String prefix = "";
		        String[] attribs = connection.split(",");
		        
		        // Names are matched ignoring case, and the first matching connection is used.
		        if (activeConn.equalsIgnoreCase(attribs[0])) {
		        	for (int j=0; j < attribs.length; j++) {
		        		// The name forms the prefix, so connection P001 with user usr1 sets
		        		// sql.P001.user to usr1.
		        		if (j == 0) {
		        			prefix = "sql." + attribs[j] + ".";
		        			activeConnInfo += "Conn name=" +attribs[j] + ", ";
		        		}
		        		else if (j==1 && !attribs[j].isEmpty()) {
		        			System.setProperty(prefix + "user", attribs[j]);
		        			activeConnInfo += "user=" +attribs[j] + ", ";
		        		}
		        		else if (j==2) {
		        			// An empty password is still set, as an empty property; other empty
		        			// attributes are skipped.
		        			if (attribs[j].isEmpty()) {
		        				System.setProperty(prefix + "password", "");
		        				activeConnInfo += "password=, ";
		        			}
		        			else {
		        				System.setProperty(prefix + "password", attribs[j]);
		        				activeConnInfo += "password=" + attribs[j] + ", ";
		        			}
		        		}
		        		else if (j==3 && !attribs[j].isEmpty()) {
		        			System.setProperty(prefix + "url", attribs[j]);
		        			activeConnInfo += "url=" +attribs[j] + ", ";
		        		}
		        		else if (j==4 && !attribs[j].isEmpty()) {
		        			System.setProperty(prefix + "driver", attribs[j]);
		        			activeConnInfo += "driver=" +attribs[j] + ", ";
		        		}
		        		else if (j==5 && !attribs[j].isEmpty()) {
		        			System.setProperty(prefix + "autocommit", attribs[j]);
		        			activeConnInfo += "autocommit=" +attribs[j] + ", ";
		        		}
		        		else if (j==6 && !attribs[j].isEmpty()) {
		        			activeConnInfo += "isolation=" +attribs[j] + ", ";
		        			// Isolation labels map to lower-case keywords; any other label appears
		        			// in the summary but sets no property.
		        			if(attribs[j].equals("Repeatable Read")) {
		        				System.setProperty(prefix + "isolation", "repeatable");
		        			}
		        			if(attribs[j].equals("Read Uncommitted")) {
		        				System.setProperty(prefix + "isolation", "uncommitted");
		        			}
		        			if(attribs[j].equals("Read Committed")) {
		        				System.setProperty(prefix + "isolation", "committed");
		        			}
		        			if(attribs[j].equals("Serializable")) {
		        				System.setProperty(prefix + "isolation", "serializable");
		        			}
		        		}
		        		else if (j==7 && !attribs[j].isEmpty()) {
		        			System.setProperty(prefix + "catalog", attribs[j]);
		        			activeConnInfo += "catalog=" +attribs[j] + ", ";
		        		}
		        		else if (j==8 && !attribs[j].isEmpty()) {
		        			System.setProperty(prefix + "readonly", attribs[j]);
		        			activeConnInfo += "readonly=" +attribs[j] + ", ";
		        		}
		 		        		
		        	}
		        	// Stops after the active connection, leaving later entries unread.
		        	break;
		        }
		    }
		}
        // Runs whether or not a connection matched, clearing the display when none did.
        activeConnText.setText(activeConnInfo);

	}
	
	/**
	 * Writes the form as a key:value profile after the same validation Start uses, then lets the
	 * editor view add its record structure data to the file.
	 */
	private void saveToProfile() {
		// Validation also fills recFrom, recTo and outDsnPath, which are written below.
		if (!validateInput())
			return;
		
		try {
			//Save UI attributes to profile
			profFile = new PrintWriter(profFileLoc, "ISO-8859-1");

			// The commented header documents the keys that this method and saveUIToProfile write.
			profFile.println("#Acme Software Inc. Elastic COBOL Record Editor Transform Profile");
			profFile.println("#This file is generated by the [Save Profile] option in the Transform feature of the Elastic COBOL Record Editor");
			profFile.println("#To run the transform feature from the command prompt use the following command:");
			profFile.println("#    java -cp [/path/to/ecoboljar;/path/to/sqldrivers] com.welbenex.ecs.util.Transform [help] [key:value] myfile.prof");
			profFile.println("#");
			profFile.println("#");
			profFile.println("#The following key-value attributes may be specified in this file:");
			profFile.println("#");
			profFile.println("#   SQLCONN-ATTRIBS:attrib-values (sql connection attributes)");
			profFile.println("#                   attrib-values are positional separated by ','. Specify multiple sets separated by ';'");
			profFile.println("#                   attribs are: name,user,password,url,driver,autocommit,isolation,catalog,readonly");
			profFile.println("#                   e.g.: P001,usr1,pwd1,jdbc:xx....,sqlDriver,,,,;P002,usr2,pwd,jdbc:xx....,sqlDriver,,,,");
			profFile.println("#   INFILE-DSNPATH:path/to/input/dataset");
			profFile.println("#   CONVERTCOUNT:n   (n is the number of records to be converted)");
			profFile.println("#   CONVERTRANGE:n-m (n-m is the range of records to be converted)");
			profFile.println("#   OUTFILE-DSNPATH:path/to/output/dataset");
			profFile.println("#   OUTFILE-ORIENT:INDEXED|NONINDEXED|LINEAR|NUMBERED|LINESEQUENTIAL   (file orientation)");
			profFile.println("#   OUTFILE-FORMAT:F|V|U|FB|VB|FBS|VBS|FBA|VBA      (file format) ");
			profFile.println("#   OUTFILE-PRIMARY-OFFSETS:[n, m, ....] (primary key offsets)");
			profFile.println("#   OUTFILE-PRIMARY-LENGTHS:[n, m, ....] (primary key lengths)");
			profFile.println("#   OUTFILE-RELKEY-LENGTH:n              (relative key length)");
			profFile.println("#   OUTFILE-ALTKEY-OFFSETS:[n, m, ....] (alternate key offsets)");
			profFile.println("#   OUTFILE-ALTKEY-LENGTHS:[n, m, ....] (alternate key lengths)");
			profFile.println("#   OUTFILE-ALTKEY-DUPS:[true, false, ....] (alternate key duplicates allowed)");
			profFile.println("#   OUTFILE-ALTKEY-GROUPS:[n, m, ....] (alternate key groups)");
			profFile.println("#            OUTFILE-ALTKEY-GROUPS are used to identify split key groups. Non Split keys will have a");
			profFile.println("#            indicator value of -1. For e.g.:- [0,0,-1,2,2,2,-1,3,3] represents the following keys:");
			profFile.println("#            two field split key(0,0) , non split key(-1), 3 field split key(2,2,2) ,a non split key(-1)");
			profFile.println("#             and a two field split key(3,3)");
			profFile.println("#   OUTFILE-REC-MINIMUM:n    (record minimum length)");
			profFile.println("#   OUTFILE-REC-MAXIMUM:n    (record maximum length)");
			profFile.println("#   OUTFILE-REC-AVG:n        (record average length");
			profFile.println("#   OUTFILE-PROTOCOL:EC|MF|MF3|MF8|CISAM|DISAM|EISAM|AS400|ACU|IBM|IBMV|IBMVB|SYNC|VSQL|VDB  (file protocol)");
			profFile.println("#   OUTFILE-CHARSET:IBM-1047|ISO-8859-1 (Charset)");
			profFile.println("#   VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....]");
			profFile.println("#           For each alternate index in a VDB output, an attrib 'VDB-IDXINFO-idxname' is created,");
			profFile.println("#           where idxname is the index name");
			profFile.println("#           The value contains a combination of offset values[n, m, ....] and lengths[n1, m1, ....]");
			profFile.println("#");
			profFile.println("#   INFILE-RFS:[path/to/rfs]   path/to/rfs - Points to the location of the rfs (record structure file)");
			profFile.println("#                              created in the COBOL record Editor. If this value is not specified");
			profFile.println("#                              the rfs information is appended from the next line onwards.");
			profFile.println("#");

			IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
			String drivers = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS);
			String settings = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
		
			// Connection settings are copied as stored, with the same delimiter between
			// connections.
			if (!settings.isEmpty()) 
				profFile.println("SQLCONN-ATTRIBS:" + settings);
		
			// The input path and the output path, from validation, bracket the range lines.
			profFile.println("INFILE-DSNPATH:" + inDsnPath);
			
			// Count writes CONVERTCOUNT:100 for a count of 100, and range writes
			// CONVERTRANGE:5-10; All writes neither.
			if (countRadioBttn.getSelection()) {
				profFile.println("CONVERTCOUNT:" + recFrom);
			} else if (rangeRadioBttn.getSelection()) {
				profFile.println("CONVERTRANGE:" + recFrom + "-" + recTo);
			} 
			profFile.println("OUTFILE-DSNPATH:" + outDsnPath);	
			
			// Writes orientation, format, keys, record lengths, protocol and charset, in the order
			// of the header.
			saveUIToProfile(false);
			
			// Each VDB alternate key also gets a line named after its index: a single key at
			// offset 10, length 5 named IDX1 gives VDB-IDXINFO-IDX1:[10][5].
			if (protocolCombo.getText().equals("VDB")) {
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getText(0).equals("Composite")) {
						Integer[] offsetArray = new Integer[item.getItemCount()];
						Integer[] lengthArray = new Integer[item.getItemCount()];
						int ctr = 0;
						for (TreeItem subitem : item.getItems()) {
							offsetArray[ctr] = Integer.valueOf(subitem.getText(1));
							lengthArray[ctr] = Integer.valueOf(subitem.getText(2));
							ctr++;
						}
						// Composite offsets and lengths are printed with Arrays.toString, so
						// sub-keys (0,4) and (20,2) give [0, 20][4, 2].
						profFile.println("VDB-IDXINFO-"+ item.getText(4).trim() +":" + Arrays.toString(offsetArray) + Arrays.toString(lengthArray));
					}
					else {
						profFile.println("VDB-IDXINFO-"+ item.getText(4).trim() +":[" + Integer.valueOf(item.getText(1)) + "][" + Integer.valueOf(item.getText(2)) + "]");
					}
				
					saveUIToProfile(true);
				}
			}
			
			// The writer is closed before the editor view opens the same file to add its data.
			profFile.close();
			// save the rfs info to the profile
			
			editorView.saveRFStoProfile(profFileLoc);
		} catch (FileNotFoundException e) {
			// Failures opening the file or with the encoding are printed and shown; the profile is
			// then left incomplete.
			e.printStackTrace();
			ECErrorDialog.openError("Transform", "SaveProfile", e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ECErrorDialog.openError("Transform", "SaveProfile", e);
		} 
	}
	
	/**
	 * Prints the output layout lines to profFile, which must already be open; all lines are inside
	 * the isVDB false branch.
	 */
	private void saveUIToProfile(boolean isVDB) {
		Object[] parm1 = null;
		Object[] parm2 = null;
		Object[] parm3 = null;
		Object[] parm4 = null;
		
		if (!isVDB) {
			
			// Only the code before the first space is written, matching what saveUIToDCB stores.
			profFile.println("OUTFILE-ORIENT:" + orientationCmb.getText().split(" ")[0]);
			profFile.println("OUTFILE-FORMAT:" + recFormatCmb.getText().split(" ")[0]);
			
			// Visibility of the key tree or the length field decides which key lines appear,
			// following the current orientation.
			if (keyTree.isVisible()) {
				Integer[] offsetArray = new Integer[primaryItem.getItemCount()];
				Integer[] lengthArray = new Integer[primaryItem.getItemCount()];
				int ctr = 0;
				for (TreeItem item : primaryItem.getItems()) {
					offsetArray[ctr] = Integer.parseInt(item.getText(1));
					lengthArray[ctr] = Integer.parseInt(item.getText(2));
					ctr++;
				}

				profFile.println("OUTFILE-PRIMARY-OFFSETS:" + Arrays.toString(offsetArray));
				profFile.println("OUTFILE-PRIMARY-LENGTHS:" + Arrays.toString(lengthArray));
			} else if (lenText.isVisible()) {
				// A numbered file writes its relative key length instead of key arrays.
				profFile.println("OUTFILE-RELKEY-LENGTH:" + Integer.valueOf(lenText.getText()));
			}
			
			// Alternate keys are flattened exactly as in saveUIToDCB, so groups such as
			// [-1,0,0,-1] mark a composite of two sub-keys between two single keys.
			if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
				int altkeyCount = 0;
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() > 0) {
						altkeyCount += item.getItemCount();
					} else
						altkeyCount++;
				}
				Integer[] offsetArray = new Integer[altkeyCount];
				Integer[] lengthArray = new Integer[altkeyCount];
				Boolean[] dupsArray = new Boolean[altkeyCount];
				Integer[] groupArray = new Integer[altkeyCount];
				int ctr = 0;
				int grp = 0;

				// Single keys get group -1; each composite's sub-keys share the next group number
				// and the composite's duplicates flag.
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() == 0) {
						offsetArray[ctr] = Integer.valueOf(item.getText(1));
						lengthArray[ctr] = Integer.valueOf(item.getText(2));
						dupsArray[ctr] = item.getText(3).equals("Y") ? true : false;
						groupArray[ctr] = -1;
						ctr++;
					} else {
						boolean isDup = item.getText(3).equals("Y") ? true : false;
						for (TreeItem subitem : item.getItems()) {
							offsetArray[ctr] = Integer.valueOf(subitem.getText(1));
							lengthArray[ctr] = Integer.valueOf(subitem.getText(2));
							dupsArray[ctr] = isDup;
							groupArray[ctr] = grp;
							ctr++;
						}
						grp++;
					}
				}
				profFile.println("OUTFILE-ALTKEY-OFFSETS:" + Arrays.toString(offsetArray));
				profFile.println("OUTFILE-ALTKEY-LENGTHS:" + Arrays.toString(lengthArray));
				profFile.println("OUTFILE-ALTKEY-DUPS:" + Arrays.toString(dupsArray));
				profFile.println("OUTFILE-ALTKEY-GROUPS:" + Arrays.toString(groupArray));
			} 
			
			// Minimum follows saveUIToDCB: typed when enabled, equal to the maximum for fixed
			// formats, otherwise omitted.
			if (recMin.isEnabled())
				profFile.println("OUTFILE-REC-MINIMUM:" + Integer.valueOf(recMin.getText()));
			else if (recFormatCmb.getText().startsWith("F"))
				profFile.println("OUTFILE-REC-MINIMUM:" + Integer.valueOf(recMax.getText()));

			// An empty maximum is left out of the profile.
			if (!recMax.getText().isEmpty())
				profFile.println("OUTFILE-REC-MAXIMUM:" + Integer.valueOf(recMax.getText()));

			// The average is written even when its field is disabled, falling back to the maximum
			// when empty, and omitted when both are empty.
			if (recAvg.getText().isEmpty()) {
				if (!recMax.getText().isEmpty())
					profFile.println("OUTFILE-REC-AVG:" + Integer.valueOf(recMax.getText()));
			} else
				profFile.println("OUTFILE-REC-AVG:" + Integer.valueOf(recAvg.getText()));

			// An empty protocol is omitted; the charset line is always written.
			if (!protocolCombo.getText().isEmpty())
				profFile.println("OUTFILE-PROTOCOL:" + protocolCombo.getText());
			profFile.println("OUTFILE-CHARSET:" +  charsetCombo.getText());	
		}
	}
}
