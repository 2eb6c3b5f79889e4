/*
 * A modal SWT dialog for building one comparison condition on a record column. The user picks a
 * relational condition and, in the redefine variant, a field name, then enters one or two operand
 * values as text or byte by byte in a hex grid. All column behaviour goes through reflection on
 * the classes passed to the constructor: updateColumn encodes a value into a byte buffer,
 * snagValue decodes it for display, and the numeric class's compare checks whether encoding
 * changed a number. Data is exchanged through the caller's inputArray, and retValue reports which
 * button closed the dialog. A single working buffer backs the hex table for whichever operand text
 * has focus, and focus changes copy it back to that operand's own buffer.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class XFDCondDialog extends Dialog {

	protected Object result;
	protected Shell shell;
	/**
	 * These four widgets are static, so every instance of the dialog shares them and each
	 * createContents call replaces them.
	 */
	private static Label label1;
	private static Combo condCombo;
	private static Combo varCombo;
	private static StyledText operandOneTxt;
	private Table hexTable;
	/**
	 * Bytes shown per hex table row; the row count, the SetData slicing and the row/column walk in
	 * every update loop all derive from it.
	 */
	int hexTableCols = 16;
	/**
	 * Byte length of the current column as reported by getLength; every operand buffer and every
	 * arraycopy uses this length.
	 */
	int operandHexBufLen = 0;
	/**
	 * Working buffer shown in the hex table for the operand that currently has focus; its content
	 * is copied to and from operand1HexBuf or operand2HexBuf on focus changes.
	 */
	byte[] operandHexBuf; // temp
	/**
	 * The per-operand buffers are the same arrays stored in inputArray[1] and inputArray[2], so
	 * edits flushed into them are visible to the caller through the array.
	 */
	byte[] operand1HexBuf;
	public byte[] operand2HexBuf; 

	TableCursor hexCursor; 
	int hexTableRowCount;
	/**
	 * Display.getCurrent() returns null off the UI thread, so these initializers require the
	 * dialog to be constructed on the SWT UI thread.
	 */
	Color colorBlue = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
	Color colorWhite = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	Color colorBlack = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	Color colorFocus = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);

	private Composite txtComposite;
	private StyledText operandTwoTxt;
	private Object sqlObject;
	private Composite ctrlComposite;
	private Button btnCancel;
	private Button btnSave;
	private Button btnDel;

	/**
	 * When true, text is decoded with the IBM-1047 charset and passed through the String2
	 * conversion methods in both directions.
	 */
	boolean isIbm1047 = false;
	static String CHARSET_IBM1047 = "IBM-1047";
	/**
	 * Tells which operand text currently owns operandHexBuf; it stays null until an operand first
	 * gains focus.
	 */
	StyledText currOperandFocus = null;
	static String DIALOG_TITLE = "XFD Expression Builder";
	static String NUMBER_ERROR = "NumberFormatException Error";
	/**
	 * Returned by getSqlObjectStringValue on any failure, so this string can end up in an operand
	 * field.
	 */
	static String errorValue = "?????";
	boolean isNumeric;
	public int retValue = 1; // 0-OK, 1-Cancel, 2-Delete
	public String retString = "";
	/**
	 * Last accepted text of the focused operand. Focus loss, Escape and rejected input restore it,
	 * and the hex table's SetData handler refreshes it.
	 */
	private String origText;

	/**
	 * Slots: 0 is the column object, 1 and 2 are the operand buffers, 3 is the condition text and
	 * 4 is the field name.
	 */
	Object[] inputArray;
	/**
	 * Copies taken in open so Cancel can undo in-place edits; a copy stays null when the caller
	 * passed no buffer, so Cancel then puts null back.
	 */
	byte[] origBuf1 = null;
	byte[] origBuf2 = null;
	Object origSqlObject = null;
	/**
	 * Set while a warning box is open, because that box takes focus and would otherwise trigger
	 * focusLost and a second validation.
	 */
	boolean ignoreFocusLoss = false;

	/**
	 * Index 2 ("IS = TO") is the default for a new condition. Any entry containing BETWEEN makes
	 * the second operand visible.
	 */
	public static String[] CONDITIONS = {
		"IS < OR = TO",
		"IS < THAN",
		"IS = TO",
		"IS > OR = TO",
		"IS > THAN",
		"IS BETWEEN",
		"NOT < OR = TO",
		"NOT < THAN",
		"NOT = TO",
		"NOT > OR = TO",
		"NOT > THAN",
		"NOT BETWEEN" };
	/**
	 * The three classes come from the caller, and the Method fields below are looked up from them
	 * in open.
	 */
	Class<?> sqlColumnClass;
	Class<?> string2Class;
	Class<?> numericClass;
	Method _String2_asciiToEbcdic;
	Method _String2_ebcdicToAscii;
	Method _SqlColumn_updateColumn;
	Method _SqlColumn_snagValue;
	Method _SqlColumn_getLength;
	Method _SqlColumn_isTypeNumeric;
	Method _Numeric_compare;
	Method _SqlColumn_createWorkingCopy;
	
	// redefine support
	boolean isredef;
	/**
	 * Field names offered in varCombo. Each index in varCombo matches an index in this array,
	 * which reinitializeFields relies on.
	 */
	String[] choiceList;
	TreeItem layoutItem;
	
	
	/**
	 * Plain variant: it only stores the classes, so isredef stays false and varCombo is never
	 * created.
	 */
	public XFDCondDialog(Shell parent, int style, Class<?> sqlColumnClass, Class<?> string2Class, Class<?> numericClass) {
		super(parent, style);
		setText(DIALOG_TITLE);
		this.sqlColumnClass = sqlColumnClass;
		this.string2Class = string2Class;
		this.numericClass = numericClass;
	}

	/**
	 * Redefine variant. It climbs to the root tree item and collects the root's direct leaf
	 * children whose text lacks " redefines ", keeping the text before the first '['; for example
	 * "AMT[5]" gives "AMT". An item text without '[' makes substring throw here.
	 */
	public XFDCondDialog(Shell parent, int style, Class<?> sqlColumnClass, Class<?> string2Class, Class<?> numericClass, TreeItem layoutItem) {
		this(parent, style, sqlColumnClass, string2Class, numericClass);
		isredef = true;
		while (layoutItem.getParentItem() != null)
			layoutItem = layoutItem.getParentItem();
		this.layoutItem = layoutItem;
		ArrayList<String> colNames = new ArrayList<>();
		for (TreeItem t : layoutItem.getItems()) {
			// add all this level items, we handle last level items which is part of redefine later
			if( t.getItemCount() == 0 && ! t.getText().contains(" redefines ") )
				colNames.add(t.getText().substring(0, t.getText().indexOf('[')));
		}
		choiceList = colNames.toArray(new String[0]);
	}	

	/**
	 * Must be called before open, because open already decodes buffers for display.
	 */
	public void setIBMCharset(boolean isIbmCharset) {
		isIbm1047 = isIbmCharset;
	}

	/**
	 * @wbp.parser.entryPoint
	 */
	public boolean open(Object[] arrayDataToEdit) {
		// open resolves the reflective methods, builds the widgets, sizes and fills the operand
		// buffers from inputArray, then blocks in an event loop until the shell is disposed. It
		// returns false on setup failures and true once the dialog closes by any button, so the
		// caller reads retValue to learn the outcome.
		this.inputArray = arrayDataToEdit;

		try {
			_String2_asciiToEbcdic = string2Class.getMethod("asciiToEbcdic", String.class);
			_String2_ebcdicToAscii = string2Class.getMethod("ebcdicToAscii", String.class);
			_SqlColumn_updateColumn = sqlColumnClass.getMethod("updateColumn", new Class[] { byte[].class, int.class,Object.class });
			_SqlColumn_snagValue = sqlColumnClass.getMethod("snagValue", new Class[] { byte[].class, int.class });
			_SqlColumn_getLength = sqlColumnClass.getMethod("getLength");
			_SqlColumn_isTypeNumeric = sqlColumnClass.getMethod("isTypeNumeric");
			_SqlColumn_createWorkingCopy = sqlColumnClass.getMethod("createWorkingCopy");
			// compare takes a single argument of the numeric class itself; it is invoked later on
			// two instances built from strings.
			_Numeric_compare = numericClass.getMethod("compare", new Class[] { numericClass });
		} catch (Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "Initialization Failure:", e);
			return false;
		}

		// Slot 0 may be null for a new redefine condition; the block after createContents then
		// supplies a column.
		sqlObject = inputArray[0];
		origSqlObject = sqlObject;
		// data inputArray[0] =  SQLColumn object
		// data inputArray[1] =  orig col buffer 1
		// data inputArray[2] =  orig col buffer 2
		// data inputArray[3] =  combo condition
		// data inputArray[4] =  combo var name
		
		createContents();
		// varCombo exists only after createContents. select does not fire the selection listener,
		// so the working copy of the first field is created directly, which makes sqlObject
		// non-null before its type and length are read.
		if( isredef && sqlObject == null ) {
			// first time, set to base rec name
			varCombo.select(0);
			// force select here in case of conversion buffer problem
			getSqlColumnOffield(choiceList[0]);
		}
		
		try {
			isNumeric = (boolean)_SqlColumn_isTypeNumeric.invoke(sqlObject);
			operandHexBufLen = (int)_SqlColumn_getLength.invoke(sqlObject);
		} catch (InvocationTargetException e) {
			ECErrorDialog.openError(DIALOG_TITLE, "Open()", e.getTargetException());
			return false;
		} 
		catch (Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "Open()", e);
			e.printStackTrace();
			return false;
		}

		operandHexBuf = new byte[operandHexBufLen];
		// This is a ceiling division: length 20 gives 20/16 = 1 plus 1 for the remainder 4, so 2
		// rows, while length 32 gives exactly 2 rows.
		hexTableRowCount = operandHexBufLen / hexTableCols + (operandHexBufLen%hexTableCols > 0?1:0);
		// A missing buffer becomes a zero-filled array stored back into the slot. An existing one
		// is edited in place, so a copy is kept for Cancel; the same applies to slot 2.
		if( inputArray[1] == null ) {
			// create a new buffer for this sql column
			operand1HexBuf = new byte[operandHexBufLen];
			inputArray[1] = operand1HexBuf;
		} else {
			operand1HexBuf = (byte[])inputArray[1];
			origBuf1 = Arrays.copyOf(operand1HexBuf,  operand1HexBuf.length);
		}
		
		if( inputArray[2] == null ) {
			// create a new buffer for this sql column
			operand2HexBuf = new byte[operandHexBufLen];
			inputArray[2] = operand2HexBuf;
		} else {
			operand2HexBuf = (byte[])inputArray[2];
			origBuf2 = Arrays.copyOf(operand2HexBuf,  operand2HexBuf.length);
		}
			
		shell.open();
		shell.layout();
		// A new condition defaults to "IS = TO" and disables Delete; an existing one shows its
		// saved condition and enables Delete.
		if( inputArray[3] == null ) {
			// new buffer here
			condCombo.select(2);
			btnDel.setEnabled(false);
		} else {
			// original value here
			condCombo.setText((String)inputArray[3]);
			btnDel.setEnabled(true);
		}
		// select and setText do not fire selection events, so the listener is invoked explicitly.
		// It sets the second operand's visibility and focuses operand one, which loads that
		// operand's buffer into the hex table.
		condCombo.notifyListeners(SWT.Selection, new Event());
		if( inputArray[2] != null ) {
			// Only operand two is filled here. Operand one's text is set by the hex table's
			// SetData handler once rows are materialized.
			operandTwoTxt.setText(getSqlObjectStringValue(operand2HexBuf));
		}
		// setText on the read-only combo selects the matching item without firing
		// reinitializeFields, so the saved buffers are kept.
		if( isredef ) {
			if( inputArray[4] == null )
				varCombo.select(0);
			else
				varCombo.setText((String)inputArray[4]);
		}

	    // Modal event loop; the buttons end it by disposing the shell.
	    Display display = getParent().getDisplay();
	    while (!shell.isDisposed()) {
	        if (!display.readAndDispatch()) display.sleep();
	    }
		return true;
	}

	/**
	 * Runs when the user picks another field. It swaps in a working copy of that column, re-reads
	 * its type and length, discards both operand values by storing fresh zero buffers into
	 * inputArray, and resets the virtual table so SetData repopulates it with the new row count.
	 */
	private void reinitializeFields() {
		// get name and reset buffers
			getSqlColumnOffield(choiceList[varCombo.getSelectionIndex()]);
			try {
				isNumeric = (boolean)_SqlColumn_isTypeNumeric.invoke(sqlObject);
				operandHexBufLen = (int)_SqlColumn_getLength.invoke(sqlObject);
			} catch (InvocationTargetException e) {
				ECErrorDialog.openError(DIALOG_TITLE, "reinitializeFields():", e.getTargetException());
				return;
			} 
			catch (Exception e) {
				ECErrorDialog.openError(DIALOG_TITLE, "reinitializeFields():", e);
				return;
			}
			operandHexBuf = new byte[operandHexBufLen];
			hexTableRowCount = operandHexBufLen / hexTableCols + (operandHexBufLen%hexTableCols > 0?1:0);
			
			operand1HexBuf = new byte[operandHexBufLen];
			inputArray[1] = operand1HexBuf;
			operandOneTxt.setText(getSqlObjectStringValue(operand1HexBuf));
			
			operand2HexBuf = new byte[operandHexBufLen];
			inputArray[2] = operand2HexBuf;
			operandTwoTxt.setText(getSqlObjectStringValue(operand2HexBuf));
			hexTable.removeAll();
			hexTable.setItemCount(hexTableRowCount);
	}
	
	/**
	 * Searches the root's leaf, non-redefine children for one whose name before '[' equals
	 * colName. On the first match it replaces inputArray[0] and sqlObject with a working copy of
	 * that item's data. An empty name, no tree, no match or a reflective error leaves the current
	 * column unchanged.
	 */
	private void getSqlColumnOffield(String colName) {
		if (layoutItem == null || colName.isEmpty())
			return;
		for (TreeItem t : layoutItem.getItems()) {
			if( t.getItemCount() == 0 && ! t.getText().contains(" redefines ") &&
					t.getText().startsWith(colName) ) {
				// The exact comparison is needed because startsWith alone would match "AMT"
				// against an item named "AMT-2[...]".
				if (t.getText().substring(0, t.getText().indexOf('[')).equals(colName)) {
					// get working copy from base table
					try {
						inputArray[0] = _SqlColumn_createWorkingCopy.invoke(t.getData());
						sqlObject = inputArray[0];
					} catch (InvocationTargetException e1) {
						ECErrorDialog.openError(DIALOG_TITLE, "getSqlColumnOffield(..):", e1.getTargetException());
						return;
					} catch (Exception e1) {
						ECErrorDialog.openError(DIALOG_TITLE, "getSqlColumnOffield(..):", e1);
						return;
					}
					break;
				}
			}
		}
	}

	/**
	 * Asks the column to decode the buffer from offset 0. A byte[] result is decoded with IBM-1047
	 * or the platform default charset, and a String result goes through ebcdicToAscii when the IBM
	 * flag is set. Every failure, including a null result, shows an error and returns errorValue
	 * instead of throwing.
	 */
	private String getSqlObjectStringValue(byte[] useBuf) {
		// convert the column value of the buffer to a display string
		Object s;
		String rVal;
		try {
			s = _SqlColumn_snagValue.invoke(sqlObject, useBuf,0);
			if( s instanceof byte[] ) {
				if( isIbm1047 )
					rVal = new String((byte[])s, CHARSET_IBM1047);
				else
					rVal = new String((byte[])s);
			} else {
				if( s instanceof String && isIbm1047 ) {
					// Invoking with a null target requires the conversion methods to be static.
					rVal = (String) _String2_ebcdicToAscii.invoke(null,(String)s);
				} else
					rVal = s.toString();
			}
		} catch (InvocationTargetException e) {
			ECErrorDialog.openError(DIALOG_TITLE, "getSqlObjectStringValue(..):", e.getTargetException());
			return errorValue;
		} catch (UnsupportedEncodingException e) {
			ECErrorDialog.openError(DIALOG_TITLE, "getSqlObjectStringValue(..):", e);
			return errorValue;
		} 
		catch (Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "getSqlObjectStringValue(..):", e);
			return errorValue;
		}
		return rVal;
	}

	/**
	 * Accepts anything Integer or Double can parse: "12" and "1.5" pass, as does "1e3" through
	 * Double, while "abc" fails.
	 */
	private boolean isNum(String s) {
		try {
			Integer.valueOf(s);
		} catch (Exception e) {
			try {
				Double.valueOf(s);
			} catch (Exception e1) {
				return false;
			}
		}
		return true;
	}
	
	// update sql object, buffer hex table and text string
	private boolean updateTexttoHex(String strVal) {
		// Checks numeric input, has the column encode the text into a fresh buffer, and decodes it
		// back, replacing the field text when normalization changed the value. It then copies only
		// the differing bytes into operandHexBuf and their table cells. It returns false on
		// rejection, and the callers then restore origText.
		if (isNumeric) {
			try {
				// Numeric pre-check: "12" and "-3.5" pass, while "12a" fails both parses and shows
				// the warning.
				Integer.valueOf(strVal);
			} catch (Exception e1) {
				try {
					Double.valueOf(strVal);
				} catch (Exception e2) {
					// not numeric -- Window is not being raised dynamically 
					ignoreFocusLoss = true;
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), DIALOG_TITLE, NUMBER_ERROR);
					ignoreFocusLoss = false;
					return false;
				}
			}
		}
		// normalize buffer and set display
		byte[] buf = new byte[operandHexBufLen];

		// A fresh zero buffer means bytes the column does not write stay zero, and the diff
		// against operandHexBuf below picks up every change. Alphanumeric text is converted to
		// EBCDIC before storing when the IBM flag is set.
		try {
			if (isIbm1047 && !isNumeric)
				_SqlColumn_updateColumn.invoke(sqlObject, buf,0,_String2_asciiToEbcdic.invoke(null,strVal));
			else
				_SqlColumn_updateColumn.invoke(sqlObject, buf,0,strVal);
			
			// set display back to normalized + converted value
			String normValue = getSqlObjectStringValue(buf);

			// compare old with new

			if( isNumeric ) {
				// Numeric check: both the typed and the normalized text are turned into numeric
				// objects through the String constructor. When compare reports a difference, or
				// the input was blank, the field shows the normalized value instead.
				Constructor<?> numConstructor = numericClass.getConstructor(String.class);
				Object newNumVal = numConstructor.newInstance(strVal);
				Object numVal = numConstructor.newInstance(normValue);
				int diff = (int)_Numeric_compare.invoke(newNumVal, numVal);
				if (strVal.trim().isEmpty() || diff != 0 ) {
					currOperandFocus.setText(normValue);// change text back to orig value now
				}
			}
			// The comparison uses trimmed text, so trailing padding alone does not cause a
			// rewrite.
			if( (!isNumeric) && !normValue.trim().equals(strVal.trim()) ) {
				// trim out trailing pad LOW_VALUE. This will be overwritten to a blank? -- hard to show these values
				currOperandFocus.setText(normValue);// change text back to orig value now
			}
		} catch (NumberFormatException nfe) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), DIALOG_TITLE, NUMBER_ERROR);
			return false;
		} catch (InvocationTargetException e) {
			ECErrorDialog.openError(DIALOG_TITLE, "updateTexttoHex(..):", e.getTargetException());
			return false;
		} 
		catch (Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "updateTexttoHex(..):", e);
			return false;
		}

		// redo table based on normalization
		int hexRow = 0;
		int curColumn = 0;
		String hexValue;
		// The row advances after every sixteenth byte: at i = 15 the next byte goes to row 1,
		// column 0. Only cells whose byte changed are rewritten.
		for( int i = 0; i < buf.length; i++ ) {
			if( buf[i] != operandHexBuf[i] ) {
				//update display and buffer
				operandHexBuf[i] = buf[i];
				// A non-negative byte 10 gives "a", padded to "0a". A negative byte -1 would give
				// "ffffffff", so its two nibbles are formatted separately: (-1>>4)&0x0F = 15 and
				// -1&0x0F = 15 give "ff". Output is lowercase.
				if( buf[i] >= 0 ) {
					hexValue = Integer.toHexString(buf[i]);
					if( hexValue.length() == 1 )
						hexValue = "0" + hexValue;
				} else {
					// for values greater than 7F, the return encoding is a
					// complement, e.g. FF will return FFFFFFFF. ensure just last value is used
					hexValue = Integer.toHexString(buf[i]>>4&0x0F) + Integer.toHexString(buf[i]&0x0F);
				}
				hexTable.getItem(hexRow).setText(curColumn, hexValue);
	
			}
			if( i % hexTableCols == hexTableCols - 1) {
				hexRow++;
				curColumn = 0;
			} else
				curColumn++;
		}
		return true;
	}
	
	private void createContents() {
		// APPLICATION_MODAL blocks input to other windows of the application while the dialog is
		// open.
		shell = new Shell(getParent(), SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setSize(564, 350);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		
		Group group = new Group(shell, SWT.NONE);
		group.setText("Condition");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		label1 = new Label(group, SWT.NONE);
		label1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label1.setText("IF");
		
		Composite combosComposite = new Composite(group, SWT.NONE);
		combosComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		GridData gd_combosComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		combosComposite.setLayoutData(gd_combosComposite);

		// The field combo exists only in the redefine variant. Changing it wipes both operands,
		// then moves focus to operand one.
		if (isredef) {
			varCombo = new Combo(combosComposite, SWT.READ_ONLY);
			varCombo.setItems(choiceList);
			varCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					reinitializeFields();
					operandOneTxt.setFocus();
				}
			});
		}
		// Created after varCombo, so the horizontal FillLayout shows the field name before the
		// condition.
		condCombo = new Combo(combosComposite, SWT.READ_ONLY);
		condCombo.setItems(CONDITIONS);
		combosComposite.pack();

		new Label(group, SWT.NONE);

		txtComposite = new Composite(group, SWT.NONE);
		txtComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		GridData gd_txtComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_txtComposite.heightHint = 37;
		txtComposite.setLayoutData(gd_txtComposite);

		operandOneTxt = new StyledText(txtComposite, SWT.BORDER|SWT.H_SCROLL);
		// When focus moves here from operand two, the working buffer is saved into operand2HexBuf
		// first. Then operand1HexBuf is loaded and the virtual table is reset so SetData redraws
		// every row. On the first focus nothing is saved and the colours are not switched.
		operandOneTxt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				if( currOperandFocus != operandOneTxt ) {
					// must now transfer from one table to the other operand
					if( currOperandFocus != null ) {
						// first set color
						currOperandFocus.setBackground(colorWhite);
						operandOneTxt.setBackground(colorFocus);
						// save the hex buffer back to the operand 2 buffer to sync the two
						System.arraycopy(operandHexBuf, 0, operand2HexBuf, 0, operandHexBufLen);
					}
					currOperandFocus = operandOneTxt;
					System.arraycopy(operand1HexBuf, 0, operandHexBuf, 0, operandHexBufLen);
					hexTable.removeAll();
					hexTable.setItemCount(hexTableRowCount);
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				if( ignoreFocusLoss ) {
					// must be a yes/no dialog focus loss so don't execute multi-times
					return;
				}
				// Revalidates only when the text differs from the last accepted text. A rejected
				// value reverts the field.
				if( !origText.equals(operandOneTxt.getText()) ) {
						// normalize temp buffer and redo hex table to reflect changes
						if( updateTexttoHex(operandOneTxt.getText()) )
							origText = currOperandFocus.getText();
						else
							currOperandFocus.setText(origText);
				}
			}
		});
		
		operandTwoTxt = new StyledText(txtComposite, SWT.BORDER|SWT.H_SCROLL);
		operandTwoTxt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				if( currOperandFocus != operandTwoTxt ) {
					if( currOperandFocus != null ) {
						currOperandFocus.setBackground(colorWhite);
						// must now transfer from one table to the other operand
						operandTwoTxt.setBackground(colorFocus);
						System.arraycopy(operandHexBuf, 0, operand1HexBuf, 0, operandHexBufLen);
					}
					currOperandFocus = operandTwoTxt;
					System.arraycopy(operand2HexBuf, 0, operandHexBuf, 0, operandHexBufLen);
					hexTable.removeAll();
					hexTable.setItemCount(hexTableRowCount);
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				if( ignoreFocusLoss ) {
					// must be a yes/no dialog focus loss so don't execute multi-times
					return;
				}
				if( !origText.equals(operandTwoTxt.getText()) ) {
				// normalize temp buffer and redo hex table to reflect changes --
					if( updateTexttoHex(operandTwoTxt.getText()) )
						origText = currOperandFocus.getText();
					else
						currOperandFocus.setText(origText);
				}
			}
		});
		
		// Escape reverts the focused operand to its last accepted text, and cancelling the
		// traversal stops the default Escape handling.
		Listener keyListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				int keyCode;
				switch (e.type) {
				case SWT.Traverse:
					keyCode = e.detail;
					switch (keyCode) {
					case SWT.TRAVERSE_ESCAPE:
						currOperandFocus.setText(origText);
						e.doit = false;
					}
				}
			}
		};



		operandOneTxt.addListener(SWT.Traverse, keyListener);
		operandTwoTxt.addListener(SWT.Traverse, keyListener);
		
		// Enter in a StyledText inserts the widget's line delimiter. When that delimiter is
		// "\r\n", the insert is vetoed and the current text is committed, or reverted if rejected.
		VerifyListener editVerifyListener = new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				if( e.text.equals("\r\n") ) {
					if( updateTexttoHex(currOperandFocus.getText()) )
						origText = currOperandFocus.getText();
					else
						currOperandFocus.setText(origText);
					e.doit = false;
				}	
			}
		};
		operandOneTxt.addVerifyListener(editVerifyListener);
		operandTwoTxt.addVerifyListener(editVerifyListener);

		new Label(group, SWT.NONE);
		
		// Conditions containing BETWEEN show the second operand, others hide it; each change sends
		// focus to operand one.
		condCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if( condCombo.getText().indexOf("BETWEEN") != -1 ) {
					// have two operands	
					operandTwoTxt.setVisible(true);
				} else {
					// single operand compare
					operandTwoTxt.setVisible(false);
				}
				txtComposite.redraw();
				operandOneTxt.setFocus();
			}
		});


		//table of hex, table interface where opr1, opr2, var name are reset in a change in var combo
		// (reinitialize fields if field size changed)

		hexTable = new Table(group, SWT.VIRTUAL | SWT.BORDER);
		// The table is virtual, so rows are filled lazily by the SetData handler after
		// setItemCount.
		hexTable.setLinesVisible(true);
		GridData gd_hexTable = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		hexTable.setLayoutData(gd_hexTable);

		// Sixteen fixed 30-pixel columns, one per byte of a row.
		for (int i = 0; i < hexTableCols; i++) {
			TableColumn column = new TableColumn(hexTable, SWT.NONE);
			column.setResizable(false);
			column.setAlignment(SWT.LEFT);
			column.setWidth(30);
		}

		// Fills one row from the working buffer. Row 1 with length 20 starts at byte 16 and gets 4
		// cells, leaving the rest of the last row blank. Each fill also re-decodes the whole
		// buffer into origText and the focused field, so it relies on currOperandFocus being set.
		hexTable.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int rowIndex = hexTable.indexOf(item);
				int startBufIndex = rowIndex*hexTableCols;
				int lim = operandHexBufLen - startBufIndex;
				if( lim > hexTableCols )
					lim = hexTableCols;

				byte[] bufSlice = Arrays.copyOfRange(operandHexBuf, startBufIndex, startBufIndex+lim);
				String[] sliceStrings = new String[bufSlice.length];
				String hexValue;
				for( int i = 0; i < bufSlice.length; i++ ) {
					if( bufSlice[i] >= 0 ) {
						hexValue = Integer.toHexString(bufSlice[i]);
						if( hexValue.length() == 1 )
							hexValue = "0" + hexValue;
						sliceStrings[i] = hexValue;
					} else {
						// for values greater than 7F, the encoding is a
						// complement, e.g. FF will return FFFFFFFF. ensure just last value is used
						sliceStrings[i] = Integer.toHexString(bufSlice[i]>>4&0x0F)+Integer.toHexString(bufSlice[i]&0x0F);
					}
				}
				item.setText(sliceStrings);

				origText = getSqlObjectStringValue(operandHexBuf);
				currOperandFocus.setText(origText);
			}
		});
		
		// The cursor gives cell navigation, and the ControlEditor overlays the two-character edit
		// box on the cursor's cell.
		hexCursor = new TableCursor (hexTable, SWT.NONE);
		hexCursor.setBackground(colorBlue);
		hexCursor.setForeground(colorWhite);
		final ControlEditor hexEditor = new ControlEditor (hexCursor);
		hexEditor.grabHorizontal = true;
		hexEditor.grabVertical = true;

		hexCursor.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// check if past end of buffer/limit
				int absCursorPos = hexTable.indexOf(hexCursor.getRow())*hexTableCols + hexCursor.getColumn();
				// The absolute byte index is row times 16 plus column: row 1, column 5 gives 21,
				// which is past the end for length 20, so blank trailing cells are not editable.
				if( absCursorPos >= operandHexBufLen )
					return;
				final Text hexTxt = hexEditorText();
				if( hexTxt != null ) {
					hexEditor.setEditor (hexTxt);
					hexTxt.setFocus();
				}
			}
			
			@Override
			public void widgetSelected(SelectionEvent arg0) { }
		});

		// A double-click opens the same editor with the same end-of-buffer check.
		hexCursor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// check if past end of buffer/limit
				int absCursorPos = hexTable.indexOf(hexCursor.getRow())*hexTableCols + hexCursor.getColumn();
				if( absCursorPos >= operandHexBufLen )
					return;
				final Text hexTxt = hexEditorText();
				if( hexTxt != null ) {
					hexEditor.setEditor (hexTxt);
					hexTxt.setFocus();
				}
			}
		});
		
		// Arrow keys wrap across rows: right at the last column jumps to column 0 of the next row,
		// and left at column 0 jumps to the last column of the previous row. TRAVERSE_NONE
		// consumes the key.
		hexCursor.addTraverseListener(new TraverseListener () {
			@Override
			public void keyTraversed (TraverseEvent e) {
				if( e.keyCode == SWT.ARROW_RIGHT && hexCursor.getColumn() == hexTableCols-1 ) {
					int cnt = hexTable.indexOf(hexCursor.getRow())+1;
					if( cnt < hexTable.getItemCount() ) {
						e.doit = true;
						e.detail = SWT.TRAVERSE_NONE;
						hexCursor.setSelection(cnt, 0);
					}				
				}
				if( e.keyCode == SWT.ARROW_LEFT && hexCursor.getColumn() == 0 ) {
					int cnt = hexTable.indexOf(hexCursor.getRow())-1;
					if( cnt >= 0 ) {
						e.doit = true;
						e.detail = SWT.TRAVERSE_NONE;
						hexCursor.setSelection(cnt, hexTableCols-1);
					}
				}
					
			}
		});
		
		// A null layout means the buttons are positioned absolutely with setBounds.
		ctrlComposite = new Composite(shell, SWT.NONE);
		ctrlComposite.setLayout(null);
		GridData gd_ctrlComposite = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd_ctrlComposite.heightHint = 33;
		ctrlComposite.setLayoutData(gd_ctrlComposite);
		
		btnCancel = new Button(ctrlComposite, SWT.NONE);
		// Cancel puts back the copies taken in open rather than the arrays, because operand
		// buffers may already have been changed in place. In the redefine variant it also restores
		// the original column object.
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// restore orig values
				inputArray[1] = origBuf1;
				inputArray[2] = origBuf2;
				if( isredef )
					inputArray[0] = origSqlObject;
				retValue = 1;
				shell.dispose();
			}
		});
		btnCancel.setBounds(463, 0, 75, 25);
		btnCancel.setText("Cancel");
		
		btnSave = new Button(ctrlComposite, SWT.NONE);
		// OK first flushes the working buffer into the focused operand's buffer (operand two when
		// focus is null). With a field "AMT", "IS = TO" and operand "5", retString ends as "AMT IS
		// = TO  [5] ". Without BETWEEN, slot 2 is cleared so the caller sees one operand.
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// save: send back the modified input data (condition, buffer 1, buffer 2)
				if( currOperandFocus == operandOneTxt )
					System.arraycopy(operandHexBuf, 0, operand1HexBuf, 0, operandHexBufLen);
				else
					System.arraycopy(operandHexBuf, 0, operand2HexBuf, 0, operandHexBufLen);
				inputArray[3] = condCombo.getText();
				if( isredef ) {
					inputArray[0] = sqlObject;
					inputArray[4] = varCombo.getText();
					retString = retString + varCombo.getText();
				}
				retValue = 0;
				retString = retString + " " + condCombo.getText() + "  [" + operandOneTxt.getText() + "] ";
				if (condCombo.getText().contains("BETWEEN")) {
					retString = retString + " AND [" + operandTwoTxt.getText()+ "] ";
				} else {
					operand2HexBuf = null;
					inputArray[2] = null;
				}
				shell.dispose();
			}
		});
		btnSave.setBounds(382, 0, 75, 25);
		btnSave.setText("OK");
		
		btnDel = new Button(ctrlComposite, SWT.NONE);
		// Delete only sets retValue to 2; inputArray keeps whatever was written into it.
		btnDel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				retValue = 2;
				shell.dispose();
			}
		});
		btnDel.setBounds(300, 0, 75, 25);
		btnDel.setText("Delete");
	}

	/**
	 * Has the column re-encode the raw buffer by passing it as the value, shows the decoded text,
	 * then writes that text back so the buffer holds its normalized form. On failure it returns
	 * false and the caller drops the temporary buffer.
	 */
	private boolean updateNumValue(byte[] bufToChange) {
		// key value entered check re number
		try {
			_SqlColumn_updateColumn.invoke(sqlObject,bufToChange,0,bufToChange);
			String normValue = getSqlObjectStringValue(bufToChange);
			currOperandFocus.setText(normValue);
			_SqlColumn_updateColumn.invoke(sqlObject,bufToChange,0,normValue);
		} catch(NumberFormatException nfe) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), DIALOG_TITLE, NUMBER_ERROR);
			return false;
		} catch (InvocationTargetException e) {
			ECErrorDialog.openError(DIALOG_TITLE, "updateNumValue(..):", e.getTargetException());
			return false;
		} 
		catch (Exception e) {
			ECErrorDialog.openError(DIALOG_TITLE, "updateNumValue(..):", e);
			return false;
		}
		return true;
	}


	// called from table to allow input/verify hex value change when cursor in text item
	private Text hexEditorText() {
		// Builds a two-character editor bound to the cursor's cell, capturing its row, column and
		// old value at creation. Enter or focus loss commits the value, and Escape discards it.
		final Text text = new Text (hexCursor, SWT.NONE);
		text.setFont(hexTable.getFont());
		text.setTextLimit(2);
		final TableItem row = hexCursor.getRow ();
		final int column = hexCursor.getColumn ();
		final int rowValue = hexTable.indexOf(row);
		text.setText (row.getText (column));
		final String oldValue = row.getText(column).toUpperCase();
		// Tab is vetoed so focus stays in the cell editor.
		text.addListener (SWT.Traverse, new Listener () {
			@Override
			public void handleEvent (Event e) {
				// keep the focus in the editor on tab traversal
				if( e.detail == SWT.TRAVERSE_TAB_NEXT )
					e.doit = false;
				if( e.detail == SWT.TRAVERSE_TAB_PREVIOUS )
					e.doit = false;
			}
		});
		// After uppercasing, only 0-9 and A-F pass. An insert with any other character, such as
		// pasting "1G", is rejected whole; deletions carry empty text and pass.
		text.addListener (SWT.Verify, new Listener () {
			@Override
			public void handleEvent (Event e) {
				String ltr = e.text.toUpperCase();
				char [] chars = new char [ltr.length()];
				ltr.getChars (0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if( ('0' <= chars[i] && chars[i] <= '9') || ('A' <= chars[i] && chars[i] <= 'F') )
						continue;
					e.doit = false;
					return;
				}

				e.text = ltr;
			}
		});
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Padding: "" becomes "00" and "7" becomes "07". "FF" decodes to 255, and the cast
				// to byte gives -1.
				if( e.character == '\r' ) {
					String hValue = text.getText();
					if( hValue.length() == 0 )
						hValue = "00";
					if( hValue.length() == 1 )
						hValue = "0" + hValue;
					int nValue = Integer.decode("0x" + hValue);
					if( !oldValue.equalsIgnoreCase(hValue)) {
						// Numeric columns edit a temporary copy, so a rejected byte leaves the
						// working buffer and table untouched.
						if( isNumeric ) {
							// use a temp buffer so the change is applied only if accepted
							byte[] tBuf = Arrays.copyOf(operandHexBuf,  operandHexBufLen);
							tBuf[rowValue*hexTableCols+column] = (byte)nValue;
							if( updateNumValue(tBuf) ) {
								int curColumn = 0;
								int hexRow = 0;
								String hexValue;
								for( int i = 0; i < tBuf.length; i++ ) {
									if( tBuf[i] != operandHexBuf[i] ) {
										// only need one byte change
										operandHexBuf[i] = tBuf[i];
										if( tBuf[i] >= 0 ) {
											hexValue = Integer.toHexString(tBuf[i]);
											if( hexValue.length() == 1 )
												hexValue = "0" + hexValue;
										} else {
											// for values greater than 7F, the encoding is a
											// complement, e.g. FF will return FFFFFFFF. ensure just last value is used
											hexValue = Integer.toHexString(tBuf[i]>>4&0x0F) + Integer.toHexString(tBuf[i]&0x0F);
										}										
										hexTable.getItem(hexRow).setText(curColumn, hexValue);
									}
									if( i % hexTableCols == hexTableCols - 1) {
										hexRow++;
										curColumn = 0;
									} else
										curColumn++;
								}
							}
						} else {
							// Alphanumeric bytes are applied directly, then the column
							// re-normalizes the buffer in place and the field text is refreshed
							// even if that call reported an error.
							operandHexBuf[rowValue*hexTableCols+column] = (byte)nValue;
							// for alpha fields, make sure pad values are selected and set display field
							row.setText (column, hValue);
							try {
								_SqlColumn_updateColumn.invoke(sqlObject,operandHexBuf,0,operandHexBuf);
							} catch (InvocationTargetException e1) {
								ECErrorDialog.openError(DIALOG_TITLE, "keyPressed(..):", e1.getTargetException());
							} 
							catch (Exception e1) {
								ECErrorDialog.openError(DIALOG_TITLE, "keyPressed(..):", e1);
							}
							String strVal = getSqlObjectStringValue(operandHexBuf);
							currOperandFocus.setText(strVal);
						}
					}
					text.dispose();	
				}
				if( e.character == '\u001b' ) {
					text.dispose();
				}
			}
		});
		// Focus loss applies the same commit as Enter, so clicking elsewhere keeps the edit.
		text.addFocusListener (new FocusAdapter () {
			@Override
			public void focusLost (FocusEvent e) {
				// see above
				String hValue = text.getText();
				if( hValue.length() == 0 )
					hValue = "00";
				if( hValue.length() == 1 )
					hValue = "0" + hValue;
				int nValue = Integer.decode("0x" + hValue);
				if(!oldValue.equalsIgnoreCase(hValue) ) {
					if( isNumeric ) {
						byte[] tBuf = Arrays.copyOf(operandHexBuf,  operandHexBufLen);
						tBuf[rowValue*hexTableCols+column] = (byte)nValue;
						if( updateNumValue(tBuf) ) {
							int curColumn = 0;
							int hexRow = 0;
							String hexValue;
							for( int i = 0; i < tBuf.length; i++ ) {
								if( tBuf[i] != operandHexBuf[i] ) {
									// only need one byte change
									operandHexBuf[i] = tBuf[i];
									if( tBuf[i] >= 0 ) {
										hexValue = Integer.toHexString(tBuf[i]);
										if( hexValue.length() == 1 )
											hexValue = "0" + hexValue;
									} else {
										// for values greater than 7F, the encoding is a
										// complement, e.g. FF will return FFFFFFFF. ensure just last value is used
										hexValue = Integer.toHexString(tBuf[i]>>4&0x0F) + Integer.toHexString(tBuf[i]&0x0F);
									}										
									hexTable.getItem(hexRow).setText(curColumn, hexValue);
								}
								if( i % hexTableCols == hexTableCols - 1) {
									hexRow++;
									curColumn = 0;
								} else
									curColumn++;
							}
						}						
					} else {
						operandHexBuf[rowValue*hexTableCols+column] = (byte)nValue;
						row.setText (column, hValue);
						try {
							_SqlColumn_updateColumn.invoke(sqlObject,operandHexBuf,0,operandHexBuf);
						} catch (InvocationTargetException e1) {
							ECErrorDialog.openError(DIALOG_TITLE, "focusLost(..):", e1.getTargetException());
						} 
						catch (Exception e1) {
							ECErrorDialog.openError(DIALOG_TITLE, "focusLost(..):", e1);
						}
						String strVal = getSqlObjectStringValue(operandHexBuf);
						currOperandFocus.setText(strVal);
					}
				}
				text.dispose();
			}
		});
		// The cell text is selected so the first keystroke replaces it.
		text.selectAll ();
		return text;
	}
}
