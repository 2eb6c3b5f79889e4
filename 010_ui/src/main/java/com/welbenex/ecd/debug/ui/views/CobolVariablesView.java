/*
 * Shows a lazily loaded tree of program variables for the stack frame selected in the Debug view,
 * keeping one tree page per program ID in a StackLayout. Part, selection and debug-event listeners
 * choose the current CDIStackFrame, then either build a page with createProgTreeView or bring the
 * cached page to the top and refresh it with updateData. Each tree item carries an ElementInfo;
 * children start as a filler placeholder and are filled on expansion by invoking methods in the
 * debuggee through sendMessage. Only items that intersect the tree's area get their values read,
 * and the same remote calls back the value editor, find dialog, monitor and watchpoint actions.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolObject;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIFieldVariable;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDetailFormattersManager;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIArrayValue;
import org.eclipse.jdt.internal.debug.core.model.JDIFieldVariable;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jdt.internal.debug.core.model.JDIObjectValue;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CobolVariablesView extends ViewPart implements IDebugEventSetListener {

	/**
	 * These always point at the tree and detail text of the page on top; switching pages reassigns
	 * them from that page's SashForm children, so every handler acts on the visible page.
	 */
	Tree varTree;
	Text varValueExp;
	SashForm sashForm;
	/**
	 * Set true when this part opens and false when it closes; handleDebugEvents ignores target and
	 * suspend events while it is false.
	 */
	Boolean updateTree;
	Boolean isCobolStack;
	IPartListener2 cobolVarViewPartListener;
	Composite basePanel, page;
	StackLayout baseLayout;
	Map<String, Composite> progTreeMap;
	/**
	 * Updated by partHidden and partVisible; trees are only built or switched while the view is
	 * visible.
	 */
	Boolean viewVisible = false;
	/**
	 * Every remote call uses this frame's Java thread and debug target, so it must be set before
	 * createProgTreeView or updateData runs.
	 */
	CDIStackFrame currStackFrame;
	/**
	 * Last mouse-down point in the tree; the selection handler opens the inline editor only if
	 * this point lies inside the item's Value column, then resets it to 0,0.
	 */
	int xcursor, ycursor;
	/**
	 * Set to the current time on each suspend or frame switch; an initialised variable whose
	 * lastUpdate is not later than this is re-read by updateVisibleData.
	 */
	private long debugTimeStamp = 0;
	IResource cobolFile;
	Font _viewFont;

	public static final String ID = "com.welbenex.ecd.debug.ui.views.CobolVariablesView"; //$NON-NLS-1$
	public static final String DebugViewID = "org.eclipse.debug.ui.DebugView"; //$NON-NLS-1$
	public static final String IndexClass = "com.welbenex.ecs.exec.Index";
	/**
	 * Placeholder child text for ordinary lazy expansion; doTreeExpanded recognises it by exact
	 * text, so it must stay different from fillerID2, which marks pending level-88 conditionals.
	 */
	static final String fillerID = "<<Loading Variables..>>"; //$NON-NLS-1$
	static final String fillerID2 = "<<Loading Variables...>>"; //$NON-NLS-1$
	static final String DESC = "[Variables View]";
	
	/**
	 * True while an asynchronous expansion runs; updateData returns at once meanwhile so it does
	 * not read a half-built subtree.
	 */
	public boolean isLoading = false;
	String srchElement;
	/**
	 * The find dialog shows results in batches of resultsLimit; resultsCntr counts how many
	 * results have been added to the result tree so far.
	 */
	int resultsLimit = 250, resultsCntr = 0;
	/**
	 * Text of the last row in the find results when more results remain; selecting that row loads
	 * the next batch instead of choosing an element.
	 */
	static String excess = "<Click here to load more results>";
	/**
	 * Set by the find dialog buttons: 0 means Locate (doFindElement), 1 means Monitor
	 * (doMonitorElement).
	 */
	int select = 0;
	/**
	 * State of one updateData pass shared with the recursive updateVisibleData: the item at the
	 * top of the view, whether a visible item was met yet, and whether the walk must stop.
	 */
	private TreeItem topVisibleItem;
	private Boolean visibFound = false;
	private Boolean exitUpdate = false;

	/**
	 * Set when a CDIDebugTarget is created so that the next suspend rebuilds or switches the page
	 * even if the top frame compares equal to currStackFrame.
	 */
	boolean newProgStack = false;
	/**
	 * Program ID last handled by the selection listener; a repeat selection of the same ID is
	 * ignored, and terminate and dispose clear it to "".
	 */
	String currDebugProg;

	// Methods -------------------------------------------------------------------
	public CobolVariablesView() {

		super();
		// Registers for debug events before any widget exists; dispose removes the registration.
		DebugPlugin.getDefault().addDebugEventListener(this);

	}

	// This method is used to create the Variables Tree View.
	// The following steps are done:
	// 1. Calls a method to set the smap information
	// 2. Create a new composite and add a new dispose listener
	// 3. Defines the sashForm within the new composite
	// 4. Creates the Treelist view containing the various CobolIDE variables for the current program
	// 5. Adds several listeners to the tree view to handle menu calls and various controls
	// 6. Adds a object to facilitate the editing of variable values
	// 7. Adds a listener to update the view's font when changed through the preferences page
	
	public void createProgTreeView(String uniqueProgID, final String smapSrc) {

		// 1. Calls a method to set the smap information
		//		
		returnCobolExcepToIDE();

		// The smap info created here is removed by the page's dispose listener, so it lives
		// exactly as long as this program's page.
		CobolEditor.createSmapVarInfo(smapSrc);
		// Keeps the active editor's resource for watchpoints created later from this tree; with no
		// active editor cobolFile keeps its earlier value.
		IEditorPart edPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActiveEditor();
		if (edPart != null) {

			cobolFile = ((IResource) edPart.getEditorInput().getAdapter(IResource.class));
		}
		
		// 2. Create a new composite and add a new dispose listener
		//	
		page = new Composite(basePanel, SWT.NONE);
		page.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {

				CobolEditor.removeSmapVarInfo(smapSrc);
			}
		});
		page.setLayout(new FillLayout());
		
		// 3. Defines the sashForm within the new composite
		//
		sashForm = new SashForm(page, SWT.VERTICAL | SWT.NONE);

		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setSashWidth(2);
		
		// 4. Creates the Treelist view containing the various CobolIDE variables for the current program
		//
		varTree = new Tree(sashForm, SWT.SINGLE | SWT.RESIZE | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER | SWT.FULL_SELECTION);
		varTree.setHeaderVisible(true);
		varTree.setFont(_viewFont);

		TreeColumn curColumn = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		curColumn.setText("Name");
		curColumn.setWidth(200);

		curColumn = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		curColumn.setText("Value");
		curColumn.setWidth(400);

		TreeItem progName = new TreeItem(varTree, SWT.NONE);
		// The root label is the part of the ID after the first colon, so an ID such as "a:b:c"
		// shows "b"; the selection listener returns early for IDs without a colon.
		progName.setText(new String[] { uniqueProgID.split(":")[1],
				"Program" });

		// The root wraps the frame's top variable and is marked initialised so updateVisibleData
		// never reads it as a plain variable; doTreeExpanded later fetches this data from item 0
		// as a CDIVariable.
		ElementInfo TopElemInfo = new ElementInfo(
				currStackFrame.getTopVariable());
		TopElemInfo.isInit = true;
		progName.setData(TopElemInfo);

		// The filler child makes the root expandable; doTreeExpanded replaces it with the section
		// nodes on first expansion.
		TreeItem item = new TreeItem(progName, SWT.NONE);
		item.setText(0, fillerID);
		
		// Adds several listeners to the tree view to handle menu calls and various controls
		//

		final Menu menu = new Menu(varTree);
		varTree.setMenu(menu);

		final MenuItem varMenu = new MenuItem(menu, SWT.NONE);
		varMenu.setText("Add to Monitor List");

		// Sends the selected item's name, value text, monitor data and child count to the monitor
		// view; the menu listener enables this item only for variable items, so a selection is
		// present.
		varMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				TreeItem curItem = varTree.getSelection()[0];
				ElementInfo varInfo = (ElementInfo) curItem.getData();
				IViewPart fView = null;
				try {

					// showView opens or activates the monitor view and findView then fetches it;
					// if showView throws, fView stays null.
					fView = CDIDebugUIPlugin.getActivePage().showView(
							"com.welbenex.ecd.debug.ui.views.CobolMonitorView");
					fView = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
				} catch (PartInitException e) {
					e.printStackTrace();
				}
				CobolMonitorView cManager = (CobolMonitorView) fView
						.getAdapter(CobolMonitorView.class);
				cManager.addMonitorItem(curItem.getText(0), curItem.getText(1),
						varInfo.returnMonitor(), curItem.getItemCount());

			}
		});
		
		final MenuItem findMenu = new MenuItem(menu, SWT.NONE);
		findMenu.setText("Find... <Ctrl + F>");

		findMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				srchElement = null;
				doFindDialog();
				if (srchElement != null) {
					if (select == 0)
						doFindElement();
					else
						doMonitorElement();
				}
			}
		});
		
		final MenuItem watchMenu = new MenuItem(menu, SWT.NONE);
		watchMenu.setText("Watch Variable");

		// Registers a watchpoint for the selected variable, resolving an indexed item to its
		// element first; nothing is registered if the variable already reports isWatched.
		watchMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				try {
					TreeItem curItem = varTree.getSelection()[0];
					ElementInfo varInfo = (ElementInfo) curItem.getData();
					IJavaObject fvariable = (IJavaObject) varInfo.varData;
					IJavaThread thread = currStackFrame.getCobolThread()
							.getJavaThread();
					String inputVals = "";
					CDIDebugTarget dTarget = (CDIDebugTarget) currStackFrame
							.getDebugTarget();
					if (varInfo.isIndexed) {
						// Joins subscripts with commas and no trailing comma, e.g. idxVal [2, 5]
						// gives "2,5", which idx uses to select the element.
						for (int i = 0; i < varInfo.idxVal.size(); i++) {
							if (i == 0) {
								inputVals = varInfo.idxVal.get(i) + "";
							} else {
								inputVals = inputVals + "," + varInfo.idxVal.get(i);
							}
						}

						IJavaValue strVal = dTarget.getJavaDebugTarget()
								.newValue(inputVals);
						IJavaValue value = fvariable.sendMessage(
								"idx",
								"(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;",
								new IJavaValue[] { strVal }, thread, false);
						if (value instanceof JDINullValue || value == null)
							return;
						fvariable = (IJavaObject) value;
					}
					
					boolean watched = Boolean.parseBoolean(fvariable
							.sendMessage("isWatched", "()Z", null, thread, false)
							.toString());
					if (watched)
						return;

					IJavaValue setVal = dTarget.getJavaDebugTarget().newValue(0);
					IJavaValue bpName = dTarget.getJavaDebugTarget().newValue("");

					// Marks the variable in the debuggee with 0 and an empty name before the
					// CobolWatchpoint is described and sent to the target's watchpoint set.
					fvariable.sendMessage("setWatchpointBreak",
							"(ILjava/lang/String;)V",
							new IJavaValue[] { setVal, bpName }, thread, false);

					CobolWatchpoint varpoint = new CobolWatchpoint(cobolFile);
					varpoint.setVariableName(fvariable
							.sendMessage("getQualifiedName", "()Ljava/lang/String;",
									null, thread, false)
							.getValueString());
					// The program name is the declaring type name up to the first "_Prc_"; a name
					// without it is used whole.
					varpoint.setProgramName(currStackFrame.getDeclaringTypeName()
							.split("_Prc_")[0]);
					if (varInfo.isIndexed) {
						varpoint.setIndexVals(inputVals);
					}
					if (fvariable.getReferenceTypeName().contains("DataPointer"))
						varpoint.setVarType("DataPointer");

					IJavaValue progName = dTarget.getJavaDebugTarget().newValue(
							varpoint.getProgramName());
					IJavaValue varName = dTarget.getJavaDebugTarget().newValue(
							varpoint.getVariableName());
					IJavaValue vInWP = dTarget.getJavaDebugTarget().newValue(
							varpoint.getIndexVals());
					IJavaValue varResults = dTarget.getJavaDebugTarget()
							.newValue("true");
					IJavaValue varType = dTarget.getJavaDebugTarget().newValue(0);
					IJavaValue line = dTarget.getJavaDebugTarget().newValue("");

					// The six values are passed in the order of the signature: program, variable,
					// index list, "true", 0 and an empty string.
					dTarget.getWatchpointSet().sendMessage(
							"addToLaunch",
							"(Ljava/lang/String;Ljava/lang/String;"
									+ "Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
							new IJavaValue[] { progName, varName, vInWP,
									varResults, varType, line }, thread, false);

				} catch (DebugException e) {
					e.printStackTrace();
				}
			}
		});
		
		
		// Both variable actions start disabled on each showing and are enabled only for variable
		// items; Watch stays off for level-88 items, while Find is always available.
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent event) {

				varMenu.setEnabled(false);
				watchMenu.setEnabled(false);

				if (varTree.getSelectionCount() == 0)
					return;
				TreeItem curItem = varTree.getSelection()[0];
				ElementInfo varInfo = (ElementInfo) curItem.getData();
				if (varInfo.isVariable) {
					varMenu.setEnabled(true);
					if (!varInfo.is88)
						watchMenu.setEnabled(true);
				}
				findMenu.setText("Find... <Ctrl + F>");
				findMenu.setEnabled(true);
				
			}
		});
		
		
		// The detail text is the SashForm's second child; the page-switching code locates the tree
		// and this text by type among those children.
		varValueExp = new Text(sashForm, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		varValueExp.setFont(_viewFont);
		
		// Scrolling, resizing, collapsing and navigation keys change which items are visible, so
		// each one runs updateData to read values that have just come into view.
		varTree.getVerticalBar().addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event arg0) {

				updateData();
			}
		});

		varTree.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			// Only the press position is kept; the selection event that follows uses it to decide
			// whether the click landed in the Value column.
			public void mouseDown(MouseEvent e) {

				xcursor = e.x;
				ycursor = e.y;
			}

			public void mouseUp(MouseEvent e) {
			}

		});

		varTree.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {

				updateData();
			}

			public void controlMoved(ControlEvent e) {
			}
		});

		varTree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {

				if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP
						|| e.keyCode == SWT.PAGE_DOWN
						|| e.keyCode == SWT.PAGE_UP
						|| e.keyCode == SWT.HOME
						|| e.keyCode == SWT.END)
					updateData();
				else if (e.keyCode == 'f' && e.stateMask == SWT.CONTROL) {
					srchElement = null;
					doFindDialog();
					if (srchElement != null) {
						if (select == 0)
							doFindElement();
						else
							doMonitorElement();
					}
				}

			}
		});

		varTree.addTreeListener(new TreeListener() {
			public void treeCollapsed(TreeEvent event) {

				updateData();
			}

			// A null or false event.data marks a user expansion, deferred with asyncExec from a
			// low-priority thread and guarded by isLoading; expandItem sets data to true so the
			// work runs synchronously and callers can walk the new children at once.
			public void treeExpanded(final TreeEvent evt) {

				if (evt.data == null || (Boolean)evt.data == false) {//Normal expand
					Thread exp = new Thread(new Runnable() {
						@Override
						public void run() {
							try{
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									try{
										isLoading = true;
										doTreeExpanded(evt);
									}catch (Exception e) {
										e.printStackTrace();
									} finally {
										isLoading = false;
									}
								}});}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					exp.setPriority(Thread.MIN_PRIORITY);
					exp.start();	
				}
				else {
					doTreeExpanded(evt);
				}
			}
			
			// Fills an item only when its single child is a placeholder: fillerID children are
			// built by the kind of data the item holds (cluster, constants, section, group or
			// program root), fillerID2 children are level-88 conditionals; a refresh is scheduled
			// afterwards.
			public void doTreeExpanded(TreeEvent event) {
				
				Date date = new Date();
				// The root's data, item 0 of the tree, gives the top variable used for the
				// constants and program-root cases.
				ElementInfo TopElemInfo = (ElementInfo) ((Tree) event
						.getSource()).getItem(0).getData();
				CDIVariable tVar = (CDIVariable) TopElemInfo.varData;

				TreeItem item = (TreeItem) event.item;
				ElementInfo elemInfo = (ElementInfo) item.getData();

				if (item.getItemCount() == 1
						&& item.getItem(0).getText().equalsIgnoreCase(fillerID)) {

					item.removeAll();
					Object var = elemInfo.varData;

					// A cluster item expands into one item per subscript from start to end, each a
					// copy of the parent data with index position dim - 1 set to h; with start 11
					// and end 20 this gives NAME[11] to NAME[20].
					if (elemInfo.isCluster) {
						for (int h = elemInfo.start; h <= elemInfo.end; h++) {

							TreeItem cItem = new TreeItem(item, SWT.NONE);
							cItem.setText(0, elemInfo.name + "[" + h + "]");
							ElementInfo data = new ElementInfo(elemInfo);
							data.isIndexed = true;
							data.idxVal.set(data.dim - 1, h);
							data.isVariable = true;
							data.isCobol = true;
							data.dim = elemInfo.dim;
							cItem.setData(data);
						}

					} else if (var instanceof String
							&& var.toString().equals("Constants")) {
						// Constants

						try {
							IJavaObject fvariable = (IJavaObject) tVar
									.getValue();
							IJavaThread thread = currStackFrame
									.getCobolThread().getJavaThread();
							IJavaValue value = null;

							try {
								value = fvariable.sendMessage(
										"_debug_getConstantsInfo",
										"()Ljava/lang/String;", null, thread,
										false);
							} catch (DebugException e) {
								e.printStackTrace();
								return;
							}

							if (value == null
									|| value.getValueString().isEmpty())
								return;

							// The constants string is comma-separated "name:value" pairs, so
							// "a:1,b:2" yields rows A with 1 and B with 2; these rows are not
							// editable.
							String[] temp = value.getValueString().split(",");

							if (temp.length == 0)
								return;

							for (int h = 0; h < temp.length; h++) {
								String[] itemTemp = temp[h].split(":");
								TreeItem itemC = new TreeItem(item, SWT.LEFT);
								itemC.setText(0, itemTemp[0].toUpperCase());
								itemC.setText(1, itemTemp[1]);

								ElementInfo data = new ElementInfo();
								data.isCobol = true;
								data.isInit = true;
								data.lastUpdate = date.getTime();
								data.isEdit = false;
								itemC.setData(data);

							}

						} catch (DebugException e) {
							e.printStackTrace();
						}

					} else if (var instanceof JDIFieldVariable
							|| var instanceof CDIFieldVariable) {

						// Subroutine Data

						try {
							String varName = item.getText(0);
							// Only these six section labels are expanded here; any other field
							// variable item is left without children.
							if (varName
									.equalsIgnoreCase("Working-Storage Variables")
									|| varName
											.equalsIgnoreCase("Shared-Storage Variables")
									|| varName
											.equalsIgnoreCase("Linkage Variables")
									|| varName
											.equalsIgnoreCase("File Section")
									|| varName
											.equalsIgnoreCase("Local Storage Variables")
									|| varName
											.equalsIgnoreCase("Screen Section")) {

								TreeItem tItem = null;

								IJavaObject fvariable = (IJavaObject) ((CDIVariable) currStackFrame
										.getTopVariable()).getValue();
								IJavaThread thread = currStackFrame
										.getCobolThread().getJavaThread();

								IJavaValue elemName = ((CDIDebugTarget) currStackFrame
										.getDebugTarget()).getJavaDebugTarget()
										.newValue(varName);
								IJavaValue p = ((CDIDebugTarget) currStackFrame
										.getDebugTarget()).getJavaDebugTarget()
										.newValue(0);
								// The same call with flag 0 returns descriptive strings and with
								// flag 1 returns the variable objects; the two arrays are matched
								// by position h.
								IJavaValue[] value = ((JDIArrayValue) fvariable.sendMessage(
										"_debug_getCobolSection01s",
										"(Ljava/lang/String;I)[Ljava/lang/Object;",
										new IJavaValue[] { elemName, p },
										thread, false)).getValues();
							
								IJavaValue pp = ((CDIDebugTarget) currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(1);
										
								IJavaValue[] value2 = ((JDIArrayValue) fvariable.sendMessage("_debug_getCobolSection01s", "(Ljava/lang/String;I)[Ljava/lang/Object;", new IJavaValue[]{elemName, pp}, thread, false)).getValues(); 
								for (int h = 0; h < value.length; h++) {
									
									if(varName.equalsIgnoreCase("File Section")){
										
										TreeItem ftemp = null;
										// Descriptors split on "$": field 1 names the file and
										// field 2 the record, so "x$F1$R1" puts R1 under a node
										// F1, and that file node is created once and reused for
										// later records.
										String[] tempItem2 = value[h].getValueString().split("\\$");
										for (TreeItem fitem : item.getItems()) {
											if (fitem.getText().equalsIgnoreCase(tempItem2[1])) {
												ftemp = fitem;
												break;
											}
										}
										
										if (ftemp == null) {
											ftemp = new TreeItem(item, SWT.NONE);
											ftemp.setText(0,
													tempItem2[1]);
											
											IJavaValue fileName = ((CDIDebugTarget) currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(tempItem2[1]);
											IJavaValue fvar = fvariable.sendMessage(
													"_debug_getFileObject",
													"(Ljava/lang/String;)Ljava/lang/Object;",
													new IJavaValue[] { fileName},
													thread, false);
											// The file node is marked isFile, so a later refresh
											// in updateVisibleData only bumps its timestamp and
											// reads no value.
											ElementInfo fW = new ElementInfo((IJavaObject) fvar);
											fW.isFile = true;
											fW.isVariable = true;
											fW.isCobol = true;
											fW.isInit = true;
											fW.lastUpdate = date.getTime();
											ftemp.setData(fW);
										
										}
										
										tItem = new TreeItem(ftemp, SWT.NONE);
										tItem.setText(0, value[h].getValueString().split("\\$")[2]);

										ElementInfo fWIndex = new ElementInfo((IJavaObject) value2[h]);
										fWIndex.isVariable = true;
										fWIndex.isCobol = true;
										fWIndex.lastUpdate = date.getTime();
										tItem.setData(fWIndex);
									} else {
										tItem = new TreeItem(item, SWT.NONE);
										// In sections other than File Section, field 1 of the
										// descriptor is the item label.
										tItem.setText(0, value[h].getValueString().split("\\$")[1]);
	
										ElementInfo fW = new ElementInfo((IJavaObject) value2[h]);
										fW.isVariable = true;
										fW.isCobol = true;
										fW.lastUpdate = date.getTime();
										tItem.setData(fW);										
									}
								}

							}

						} catch (DebugException e) {

							e.printStackTrace();

						}

					} else if (var instanceof JDIObjectValue) {

						// Object Values

						try {
							IJavaObject fvariable = (IJavaObject) elemInfo.varData;
							IJavaThread thread = currStackFrame
									.getCobolThread().getJavaThread();
							// Children of a group come from getDirectChildren; entries that are
							// not objects are skipped, and names starting with the package prefix
							// are shown as <FILLER>.
							IJavaValue value = fvariable.sendMessage(
									"getDirectChildren",
									"()[Ljava/lang/Object;", null, thread,
									false);

							if (value instanceof JDINullValue || value == null)
								return;

							IJavaValue[] vars = ((JDIArrayValue) value)
									.getValues();
							
							for (int h = 0; h < vars.length; h++) {
								TreeItem tItem = null;
								if (vars[h] instanceof IJavaObject) {
								
								tItem = new TreeItem(item, SWT.NONE);

								value = ((IJavaObject) vars[h]).sendMessage(
										"getName",
										"()Ljava/lang/String;", null, thread,
										false);
								
								if(value.getValueString().startsWith("com.welbenex"))  
									tItem.setText(0, "<FILLER>");								
								else
									tItem.setText(0, value.getValueString());

								ElementInfo data = new ElementInfo(
										(IJavaObject) vars[h]);
								data.fileName = elemInfo.fileName;
								data.isVariable = true;
								data.isCobol = true;
								data.lastUpdate = date.getTime();
								// Children of an indexed group get their own copy of the parent's
								// subscripts and dimension count, so values under a cluster
								// element are read at that element.
								if (elemInfo.isIndexed) {
									data.isIndexed = true;
									data.idxVal = ElementInfo
											.cloneObject(elemInfo.idxVal);
									data.dim = elemInfo.dim;
								}
								tItem.setData(data);

							}
							}

						} catch (Exception e) {

							e.printStackTrace();

						}

					} else if (var instanceof CDIVariable) {

						// Program Variables

						try {

							IVariable[] vars = tVar.getValue().getVariables();

							// The constants node gets a plain "Constants" string as data, which is
							// what the constants branch above tests for on expansion.
							TreeItem constItem = new TreeItem(item, SWT.NONE);
							constItem.setText(0, "Constants/Switches");
							ElementInfo constInfo = new ElementInfo("Constants");
							constInfo.isInit = true;
							constInfo.lastUpdate = date.getTime();
							constItem.setData(constInfo);
							new TreeItem(constItem, SWT.NONE).setText(0, fillerID);

							// Walks the root's variables from last to first and adds a section
							// node only for the six recognised names, e.g. "wrk" becomes
							// Working-Storage Variables; other names are skipped.
							for (int f = vars.length - 1; f >= 0; f--) {

								String temp = (vars[f].getName())
										.toLowerCase();

								if (temp.equalsIgnoreCase("wrk")
										|| temp.equalsIgnoreCase("fil")
										|| temp.equalsIgnoreCase("lnk")
										|| temp.equalsIgnoreCase("lcl")
										|| temp.equalsIgnoreCase("shr")
										|| temp.equalsIgnoreCase("scr")) {
									
								TreeItem itemC = new TreeItem(item, SWT.NONE);
								new TreeItem(itemC, SWT.NONE).setText(0, fillerID);

								if(temp.equalsIgnoreCase("wrk"))
									itemC.setText(0, "Working-Storage Variables");
								if(temp.equalsIgnoreCase("lnk"))
									itemC.setText(0, "Linkage Variables");
								if(temp.equalsIgnoreCase("fil"))
									itemC.setText(0, "File Section");
								if(temp.equalsIgnoreCase("lcl"))
									itemC.setText(0, "Local Storage Variables");
								if(temp.equalsIgnoreCase("scr"))
									itemC.setText(0, "Screen Section");
								if(temp.equalsIgnoreCase("shr"))
									itemC.setText(0, "Shared-Storage Variables");
								
								ElementInfo sectionInfo = new ElementInfo(
										vars[f]);
								sectionInfo.isInit = true;
								sectionInfo.lastUpdate = date.getTime();
								itemC.setData(sectionInfo);
								}
							}

						} catch (Exception e) {

							e.printStackTrace();
						}

					}

				} else if (item.getItemCount() == 1
						&& item.getItem(0).getText()
								.equalsIgnoreCase(fillerID2)) {

					// Conditionals

					item.removeAll();

					try {

						IJavaObject variable = (IJavaObject) elemInfo.varData;
						IJavaThread thread = currStackFrame.getCobolThread()
								.getJavaThread();
						// Builds one child per level-88 condition of the parent; for an indexed
						// parent the subscripts are passed as a list with a trailing comma, e.g.
						// [2, 5] gives "2,5,".
						IJavaValue[] levels = ((JDIArrayValue) variable
								.sendMessage("getConditionals",
										"()[Ljava/lang/Object;", null, thread,
										false)).getValues();
						String arg = "";
						IJavaValue temp = null, text, value;

						if (elemInfo.isIndexed) {
							for (int k = 0; k < elemInfo.idxVal.size(); k++) {

								arg = arg + elemInfo.idxVal.get(k) + ",";

							}

						}
						for (int c = 0; c < levels.length; c++) {

							temp = null;

							TreeItem itemC = new TreeItem(item, SWT.NONE);
							IJavaObject cVar = (IJavaObject) levels[c];
							ElementInfo cinfo = new ElementInfo(cVar);

							if (elemInfo.isIndexed) {

								temp = ((CDIDebugTarget) currStackFrame
										.getDebugTarget()).getJavaDebugTarget()
										.newValue(arg);

								value = cVar
										.sendMessage(
												"getNameValue",
												"(Ljava/lang/String;)Ljava/lang/String;",
												new IJavaValue[] { temp },
												thread, false);

								cinfo.isIndexed = true;
								cinfo.idxVal = ElementInfo
										.cloneObject(elemInfo.idxVal);
								// The subscript string and the condition's toText result are
								// stored on the item; the refresh path reads "idx" and the
								// selection handler shows "88toText".
								itemC.setData("idx", arg);
							} else {
								value = cVar.sendMessage(
										"getNameValue",
										"()Ljava/lang/String;", null, thread,
										false);
							}
							
							text = cVar.sendMessage("toText", "()Ljava/lang/String;", null, thread, false);
							// getNameValue returns "name:value"; the label keeps the part before
							// "_OF_", so "FLAG_OF_REC:true" shows "[88] FLAG" with value "true".
							cinfo.name = value.getValueString().split(":")[0];
							itemC.setText(0, "[88] "+value.getValueString().split("_OF_")[0]);
							itemC.setText(1, value.getValueString().split(":")[1]);
							itemC.setData("88toText", text);
							cinfo.fileName = elemInfo.fileName;
							cinfo.isInit = true;
							cinfo.is88 = true;
							cinfo.isVariable = true;
							cinfo.isCobol = true;
							cinfo.isEdit = false;
							cinfo.lastUpdate = date.getTime();
							itemC.setData(cinfo);

						}

					} catch (DebugException e) {
						e.printStackTrace();
					}

				}
				
				// The refresh is posted with syncExec from a new thread, so it runs after this
				// event handler returns and once isLoading is false.
				isLoading = false;
				Thread exp = new Thread(new Runnable() {
					@Override
					public void run() {
					   Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								updateData();
							}
						});
					        
					}
				});

				exp.start();
			}
		});

		// One TreeEditor serves the whole tree; each edit session sets a new control and column on
		// it.
		final TreeEditor editor = new TreeEditor(varTree);
		varTree.addListener(SWT.Selection, new Listener() {
			
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem) event.item;

				if (item != null) {

					returnCobolExcepToIDE();

					// The detail text shows the stored condition text for level-88 items, a hex
					// detail for COBOL variables, and the Value column text otherwise.
					ElementInfo eInfo = (ElementInfo) item.getData();
					if (eInfo.is88)
						varValueExp.setText(item.getData("88toText")
								.toString());
					else if (eInfo.isCobol && eInfo.isVariable) {

						setHexDetails(eInfo);

					} else
						varValueExp.setText(item.getText(1));

					// The inline editor opens only when the recorded press was inside the Value
					// cell of an editable item; resetting the coordinates stops a later keyboard
					// selection from reopening it.
					if (item.getBounds(1).contains(xcursor, ycursor)
							&& ((ElementInfo) item.getData()).isEdit) {

						xcursor = 0;
						ycursor = 0;

						// The control that will be the editor must be a child
						// of the Tree
						final String last = item.getText(1);
						// The Text is inset by one pixel in a parent composite; cListen is kept in
						// a variable so it can be removed from the column when the editor closes.
						Composite parent = new Composite(varTree, SWT.NONE);
						final Text newEditor = new Text(parent, SWT.SINGLE);

						final Listener cListen = new Listener() {
							public void handleEvent(Event e) {
								newEditor.setBounds(1, 1,
										item.getBounds(1).width - 2,
										item.getBounds(1).height - 2);
								editor.minimumWidth = item.getBounds(1).width - 2;

							}
						};

						varTree.getColumn(1).addListener(SWT.Resize, cListen);

						parent.addListener(SWT.Resize, new Listener() {
							public void handleEvent(Event e) {
								newEditor.setBounds(1, 1,
										item.getBounds(1).width - 2,
										item.getBounds(1).height - 2);
							}
						});

						// FocusOut and Return take the typed text and close the editor, Escape
						// closes it with no new value, and Verify re-lays out the editor to the
						// cell width.
						Listener textListener = new Listener() {
							public void handleEvent(final Event e) {
								String newCont = null;
								boolean dispose = false;
								switch (e.type) {
								case SWT.FocusOut:
									newCont = newEditor.getText();
									varTree.getColumn(1).removeListener(
											SWT.Resize, cListen);
									parent.dispose();
									dispose = true;
									break;
								case SWT.Traverse:
									switch (e.detail) {
									case SWT.TRAVERSE_RETURN:
										newCont = newEditor.getText();
										// fall through: Escape closes the editor without a new value
									case SWT.TRAVERSE_ESCAPE:
										varTree.getColumn(1).removeListener(
												SWT.Resize, cListen);
										parent.dispose();
										e.doit = false;
										dispose = true;
										break;
									}
									break;
								case SWT.Verify:
									editor.horizontalAlignment = SWT.LEFT;
									editor.minimumWidth = item.getBounds(1).width - 2;
									editor.layout();
									break;
								}

								// Surrounding quotes are stripped from the old text before
								// comparing, so for an old value "AB" in quotes, typing AB again
								// writes nothing.
								String unmodifiedStr = last;
								if (last.startsWith("\""))
									unmodifiedStr = unmodifiedStr.substring(1,
											last.length() - 1);
								if (dispose && newCont != null
										&& unmodifiedStr.compareTo(newCont) != 0) {
									// Update the value of the variable
									returnCobolExcepToIDE();
									ElementInfo vars = (ElementInfo) item
											.getData();
									IJavaObject var = (IJavaObject) vars.varData;
									try {
										boolean isCOBOL_Index = false;
										// The write path is chosen by kind: an Index object takes
										// fromText, an indexed element takes moveIndexedValue with
										// a "2,5," style subscript list, and any other variable
										// takes moveNewValue.
										if (var.getReferenceTypeName().equals(IndexClass)) 
											isCOBOL_Index = true;
									
										IJavaThread thread = currStackFrame
												.getCobolThread().getJavaThread();
										IJavaValue data = ((CDIDebugTarget) currStackFrame
												.getDebugTarget())
												.getJavaDebugTarget().newValue(
														newCont);

										if(isCOBOL_Index){
											var.sendMessage("fromText", "(Ljava/lang/String;)V",
													new IJavaValue[] { data},
													thread, false);
										} else if (vars.isIndexed) {
											String inputVals2 = "";
											for (int h = 0; h < vars.idxVal
													.size(); h++) {

												inputVals2 = inputVals2
														+ vars.idxVal.get(h)
														+ ",";
											}

											IJavaValue strVal2 = ((CDIDebugTarget) currStackFrame
													.getDebugTarget())
													.getJavaDebugTarget()
													.newValue(inputVals2);
											var.sendMessage("moveIndexedValue",
													"(Ljava/lang/String;Ljava/lang/String;)V",
													new IJavaValue[] { strVal2,
															data }, thread,
													false);
										} else
											var.sendMessage("moveNewValue",
													"(Ljava/lang/String;)V",
													new IJavaValue[] { data },
													thread, false);

										// After writing, the value is read back into the cell and
										// the hex detail, and lastUpdate is set to now so the next
										// updateData before another suspend does not read it
										// again.
										if(isCOBOL_Index){
											IJavaValue value = var.sendMessage("toText", "()Ljava/lang/String;", null, thread, false);
											item.setText(1, getVariableValue(value.getValueString()));
										}
										else if (vars.isIndexed)
											item.setText(1,
													getIndexedValue(vars));
										else
											item.setText(1, getVariableValue(var));
										setHexDetails(vars);
										vars.lastUpdate = new Date()
												.getTime();

									} catch (DebugException e1) {
										e1.printStackTrace();
									}
								}
							}
						};

						newEditor.addListener(SWT.FocusOut, textListener);
						newEditor.addListener(SWT.Traverse, textListener);
						newEditor.addListener(SWT.Verify, textListener);

						editor.setEditor(parent, item);
						editor.setColumn(1);

						// The editor starts with the value without its quotes; a value of exactly
						// two quote characters becomes an empty string.
						String temp = item.getText(1);
						if (temp.startsWith("\"")) {
							if (temp.length() == 2)
								temp = "";
							else
								temp = temp.substring(1, temp.length() - 1);
						}

						newEditor.setText(temp);
						newEditor.selectAll();
						newEditor.setFocus();
					}
				}

			}
		});

		// The new page goes on top and is stored under its program ID so later selections of the
		// same program reuse it.
		baseLayout.topControl = page;
		basePanel.layout();

		progTreeMap.put(uniqueProgID, page);
		
		// A VariableViewFont preference change is parsed as "name::height::style" and applied to
		// the current tree and detail text; any failure during parsing is ignored.
		CobolPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(
				new IPropertyChangeListener() {

					@Override
					public void propertyChange(final PropertyChangeEvent evt) {
						Display.getCurrent().asyncExec(new Runnable() {
							 @Override
							 public void run() {
							 try{
								 
							  if (evt.getProperty() == "CobolIDEFontsPrefPage.VariableViewFont") {
									
								String[] fArgs = evt.getNewValue().toString()
										.split("::");

								_viewFont = new Font(Display.getCurrent(),
										fArgs[0],
										Integer.valueOf(fArgs[1]).intValue(),
										Integer.valueOf(fArgs[2]).intValue());
							   
							    varTree.setFont(_viewFont);
							    varValueExp.setFont(_viewFont);
							  }
							  } catch (Exception ex) {
							  }
							  
							
							 }			    
							});
						
					}
			
				});

	}

	/**
	 * Opens a modal find shell and runs its own event loop until the shell is disposed, so callers
	 * read srchElement and select only after the user has closed it.
	 */
	void doFindDialog() {

		Shell parent = new Shell(Display.getDefault());

		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE
				| SWT.APPLICATION_MODAL);
		shell.setSize(400, 340);
		shell.setText("Find Elements");

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);

		Label label = new Label(shell, SWT.NULL);
		label.setText("Specify an element to select( ?= any character, * = any String):");

		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);

		final Text regexStr = new Text(shell, SWT.BORDER);
		regexStr.setFont(_viewFont);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.horizontalSpan = 3;
		regexStr.setLayoutData(gd);

		final Tree findTree = new Tree(shell, SWT.SINGLE | SWT.RESIZE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 3;
		findTree.setLayoutData(gd);
		findTree.setHeaderVisible(true);

		TreeColumn curColumn = new TreeColumn(findTree, SWT.LEFT | SWT.SINGLE);
		curColumn.setWidth(350);
		curColumn.setText("Name");
		findTree.setFont(_viewFont);

		final Button locbutton = new Button(shell, SWT.PUSH);
		locbutton.setText("Locate");
		locbutton.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, true, false));
		locbutton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {

				// select and srchElement are set before closing, and srchElement stays null when
				// nothing is selected, which makes the caller do nothing.
				select = 0;
				if (findTree.getSelectionCount() == 0) {
					srchElement = null;
				} else
					srchElement = findTree.getSelection()[0].getText();
				shell.close();
			}
		});

		final Button addButton = new Button(shell, SWT.PUSH);
		addButton.setText("Monitor");
		addButton
				.setLayoutData(new GridData(SWT.LEFT, SWT.BEGINNING, true, false));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				select = 1;
				if (findTree.getSelectionCount() == 0) {
					srchElement = null;
				} else
					srchElement = findTree.getSelection()[0].getText();

				shell.close();
			}
		});

		final Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, true,
				false));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				shell.close();
			}
		});

		shell.open();
		final List<String> vlist = new Vector<String>();

		// Keeps a reference to the running search so that each keystroke sets kill on the previous
		// thread before starting a new one for the new text.
		class modifyListener implements ModifyListener {
			public SearchThread search;

			public void modifyText(ModifyEvent event) {

				String srch = regexStr.getText().trim().toLowerCase();

				if (search != null && search.isAlive())
					search.kill = true;
				search = new SearchThread(CobolVariablesView.this, vlist,
						findTree, locbutton, addButton);
				search.kill = false;
				search.srch = srch;
				search.start();
			}
		}
		;

		final modifyListener mListener = new modifyListener();

		// Choosing the "load more" row disposes it and appends up to resultsLimit further results
		// from resultsCntr onward; with 600 results and resultsCntr 250 this adds results 250 to
		// 499, sets resultsCntr to 500 and adds the row again.
		findTree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem) event.item;

				if (item != null) {
					if (!item.getText().equalsIgnoreCase(excess)){
						locbutton.setEnabled(true);
						addButton.setEnabled(true);
					}
					else {
						
						locbutton.setEnabled(false);
						addButton.setEnabled(false);

						item.dispose();
						try {
							TreeItem se = null;
							findTree.setRedraw(false);
							
							for (int i = resultsCntr, j = resultsCntr + resultsLimit; i < j
									&& i < mListener.search.srchNamevals.length; i++, resultsCntr++) {
								vlist.add(mListener.search.srchNamevals[i]
										.getValueString());
								
									se = new TreeItem(findTree, SWT.NONE);
									se.setText(mListener.search.srchNamevals[i]
											.getValueString());
								
							}
							findTree.setSelection(se);
						} catch (DebugException e) {
							e.printStackTrace();
						}

						if (resultsCntr < mListener.search.srchNamevals.length) {
							vlist.add(CobolVariablesView.excess);
							(new TreeItem(findTree, SWT.NONE))
									.setText(CobolVariablesView.excess);
						}
						findTree.setRedraw(true);
						
					}

				}

			}
		});

		regexStr.addModifyListener(mListener);
		// Setting the empty text fires the modify listener, which starts an initial search with an
		// empty string.
		regexStr.setText("");

		Display display = Display.getDefault();
		while (!shell.isDisposed()) {

			if (!display.readAndDispatch()) {
				display.sleep();
			}

		}

	}

	/**
	 * Resolves srchElement in the debuggee and adds it to the monitor view, classifying it first:
	 * names ending in Level88 become 88 items, Index objects skip the child and dimension queries,
	 * and a dimension count above zero starts every subscript at 1, e.g. 2 gives [1, 1].
	 */
	private void doMonitorElement() {

		ElementInfo meinfo = new ElementInfo();
		meinfo.isVariable = true;
		meinfo.isCobol = true;
		meinfo.isInit = true;
		meinfo.isEdit = true;
		meinfo.name = srchElement;
		CDIVariable tVar = (CDIVariable) currStackFrame.getTopVariable();
		IJavaObject hoverVariable2 = null;
		try {
			hoverVariable2 = (IJavaObject) tVar.getValue();
		} catch (DebugException e3) {
			e3.printStackTrace();
		}
		IJavaThread thread = currStackFrame.getCobolThread().getJavaThread();

		IJavaValue hoverVariable = null;
		IJavaValue varToHover = ((CDIDebugTarget) currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(
				srchElement);
		IJavaValue addr = ((CDIDebugTarget) currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue("");
		try {
			// The name is looked up with an empty second argument; if the lookup fails, varData is
			// null and the cast below throws into the outer catch, so nothing is added.
			hoverVariable = hoverVariable2.sendMessage("_debug_getCobolHoverVariable",
					"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
					new IJavaValue[] { varToHover, addr }, thread, false);
		} catch (DebugException e3) {
			e3.printStackTrace();
		}
		meinfo.varData = hoverVariable;

		IJavaObject var;
		boolean isCOBOL_Index = false;
		try {
			var = (IJavaObject) meinfo.varData;
			IJavaThread parentthread = currStackFrame.getCobolThread()
					.getJavaThread();
			if (var.getReferenceTypeName().endsWith("Level88"))
				meinfo.is88 = true;
					
			if (var.getReferenceTypeName().equals(IndexClass)) 
				isCOBOL_Index = true;
			int occur = 0, childCount = 0;
			
			if (!isCOBOL_Index) {
				if (!meinfo.is88) {
					childCount = Integer.parseInt(var
							.sendMessage("getChildrenCount",
									"()I", null, parentthread, false)
							.toString());
					if (childCount > 0)
						meinfo.isGroup = true;
					meinfo.occursVal = Integer.parseInt(var
							.sendMessage("occurs",
									"()I", null, parentthread, false)
							.toString());
				}
				
				occur = Integer.parseInt(var
						.sendMessage("dimensions", "()I", null,
								parentthread, false).toString());
			}

			if (occur > 0) {
				meinfo.isIndexed = true;
				meinfo.idxVal.clear();
				for (int i = 0; i < occur; i++) {
					meinfo.idxVal.add(1);
				}
				meinfo.dim = occur;
			}

			IViewPart hView = null;
			try {

				hView = CDIDebugUIPlugin.getActivePage().showView(
						"com.welbenex.ecd.debug.ui.views.CobolMonitorView");
				hView = PlatformUI
						.getWorkbench()
						.getActiveWorkbenchWindow()
						.getActivePage()
						.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
				CobolMonitorView hoverManager = (CobolMonitorView) hView
						.getAdapter(CobolMonitorView.class);

				// Level-88 items are labelled with "[88] " and the part before "_OF_", matching
				// labels built by doTreeExpanded; the monitor view is refreshed once the item is
				// added.
				if (meinfo.is88) {
					hoverManager.addMonitorItem("[88] " + srchElement.split("_OF_")[0], "", meinfo,
							childCount);
				} else
					hoverManager.addMonitorItem(srchElement, "", meinfo,
							childCount);
				hoverManager.updateData();

			} catch (PartInitException e) {
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Selects a qualified name in the tree by expanding from the program root: "A_OF_B_OF_C"
	 * splits into [A, B, C], the section holding C is found, then C, B and A are matched downward
	 * in turn.
	 */
	private void doFindElement() {

		if (!varTree.getItem(0).getExpanded())
			expandItem(varTree.getItem(0), true);

		String[] qualStr = srchElement.split("_OF_");
		int jStart = qualStr.length - 1;

		CDIVariable tVar = (CDIVariable) currStackFrame.getTopVariable();
		IJavaObject hoverVariable = null;
		try {
			hoverVariable = (IJavaObject) tVar.getValue();
		} catch (DebugException e) {
			e.printStackTrace();
		}
		IJavaThread thread = currStackFrame.getCobolThread().getJavaThread();
		IJavaValue temp = null;
		IJavaValue varToHover = ((CDIDebugTarget) currStackFrame
				.getDebugTarget()).getJavaDebugTarget().newValue(qualStr[jStart]);
		IJavaValue addr = ((CDIDebugTarget) currStackFrame.getDebugTarget())
				.getJavaDebugTarget().newValue("");
		String Section = "";
		try {
			temp = hoverVariable
					.sendMessage(
							"_debug_getCobolHoverVariable",
							"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
							new IJavaValue[] { varToHover, addr }, thread,
							false);
			varToHover = ((CDIDebugTarget) currStackFrame.getDebugTarget())
					.getJavaDebugTarget().newValue(qualStr[jStart]);
			// The debuggee reports the section for the outermost name; the string is matched by
			// substring against Wrk, Lnk, Fil, Lcl, Shr and Scr to pick the section node.
			temp = hoverVariable.sendMessage(
					"_debug_getCobolSection", "(Ljava/lang/String;)Ljava/lang/String;",
					new IJavaValue[] { varToHover }, thread, false);
			Section = temp.getValueString();
		} catch (DebugException e) {
			e.printStackTrace();
		}

		TreeItem tTree = null, findTree = null;
		for (TreeItem item : varTree.getItem(0).getItems()) {
			if ((Section.contains("Wrk") && item.getText().equalsIgnoreCase("Working-Storage Variables"))
					|| (Section.contains("Lnk") && item.getText()
							.equalsIgnoreCase("Linkage Variables"))
					|| (Section.contains("Fil") && item.getText()
							.equalsIgnoreCase("File Section"))
					|| (Section.contains("Lcl") && item.getText()
							.equalsIgnoreCase("Local Storage Variables"))
					|| (Section.contains("Shr") && item.getText()
							.equalsIgnoreCase("Shared-Storage Variables"))
					|| (Section.contains("Scr") && item.getText()
							.equalsIgnoreCase("Screen Section"))) {
				tTree = item;
				break;
			}
		}

		if (!tTree.getExpanded())
			expandItem(tTree, true);

		findTree = tTree;
		String value = "";
		varTree.setRedraw(false);

		// Walk down the qualified name, outermost group first
		for (int k = jStart; k >= 0; k--) {

			tTree = findTree;
			findTree = null;
			value = qualStr[k];

			// An item matches on its full text or on the name followed by a space, which covers
			// labels such as "NAME occurs 5 times".
			for (TreeItem itm : tTree.getItems()) {
				if (itm.getText().equalsIgnoreCase(value)) {
					findTree = itm;
					break;
				} else if (itm.getText().startsWith(value + " ")) {
					findTree = itm;
					break;
				}

			}

			// At the innermost name a missing match is tried again with the "[88] " prefix so
			// condition names can be found.
			if (k == 0 && findTree == null) {

				value = "[88] " + value;

				for (TreeItem itm : tTree.getItems()) {

					if (itm.getText().equalsIgnoreCase(value)) {
						findTree = itm;
						break;
					} else if (itm.getText().startsWith(value + " ")) {
						findTree = itm;
						break;
					}
				}

			}

			ElementInfo elemData = (ElementInfo) findTree.getData();

			// For an OCCURS item the walk descends to its first cluster and then to that cluster's
			// first element, so the next name is matched under subscript 1.
			if (elemData.isOccurs) {

				if (!findTree.getExpanded())
					expandItem(findTree, true);

				findTree = findTree.getItems()[0];

				if (!findTree.getExpanded())
					expandItem(findTree, true);

				findTree = findTree.getItems()[0];

			}

			// Redraw stays off during the walk and is turned back on only at the last name, before
			// the final selection.
			if (k == 0) {
				varTree.setRedraw(true);
				varTree.setSelection(findTree);
			}

			else {
				varTree.setSelection(findTree);
				varTree.showSelection();
				// An empty intermediate item gets a filler so expandItem can fill it; a filler
				// left over afterwards is disposed.
				if (findTree.getItemCount() == 0) {
					TreeItem item = new TreeItem(findTree, SWT.NONE);
					item.setText(0, fillerID);
				}
				if (!findTree.getExpanded()) {
					expandItem(findTree, true);
					if (findTree.getItem(findTree.getItemCount() - 1).getText()
							.equals(fillerID))
						findTree.getItem(findTree.getItemCount() - 1)
								.dispose();
				}
			}

		}

	}

	/**
	 * Sends an Expand event with data true so treeExpanded runs doTreeExpanded synchronously, then
	 * marks the item expanded and refreshes; passing false leaves data null and takes the deferred
	 * path.
	 */
	private void expandItem(TreeItem item, boolean expanded) {
		Event event = new Event();
		event.item = item;

		if (expanded) {
			event.data = true;
		}

		varTree.notifyListeners(SWT.Expand, event);
		item.setExpanded(true);

		updateData();

	}

	
	private void setHexDetails(ElementInfo eInfo) {
		
		IJavaObject var = (IJavaObject) eInfo.varData;
		String idxStr = "";
		// Subscripts become a suffix such as "(2, 5)" for idxVal [2, 5], which getHexDetail
		// receives along with the variable and the COBOL thread.
		if (eInfo.isIndexed) {
			String idx = "(";
			for (int i = 0; i < eInfo.idxVal.size(); i++) {
				if (i != 0) {
					idx = idx + ", ";
				}
				idx = idx + eInfo.idxVal.get(i);
			}
			idxStr = idx + ")";
		} 
	
		if (!varValueExp.isDisposed()){
			idxStr = CobolDetailFormattersManager.getHexDetail(var, idxStr, currStackFrame.getCobolThread());
			varValueExp.setText(idxStr);
		}
	}
	
	
	
	/**
	 * Refreshes only the items in view and then the detail text for the selection; while an
	 * expansion is loading it does nothing.
	 */
	private void updateData() {

		if (isLoading)
			return;

		if ((varTree != null) && !varTree.isDisposed()) {
			returnCobolExcepToIDE();
			// The item at x 15 and half an item height is taken as the topmost visible row; if
			// there is none, every root is walked from the start.
			topVisibleItem = varTree.getItem(new Point(15, varTree
					.getItemHeight() / 2));
			visibFound = false;
			exitUpdate = false;
			Rectangle canvasRec = new Rectangle(0, 0, 0, 0);
			Point size = varTree.getSize();
			canvasRec.width = size.x;
			canvasRec.height = size.y;

			if (topVisibleItem == null) {

				TreeItem[] temp = varTree.getItems();

				for (int i = 0; i < temp.length; i++) {
					updateVisibleData(temp[i], canvasRec);

					if (exitUpdate)
						break;
				}

			} else {

				// From the top visible item the walk covers its subtree, then its later siblings,
				// then the later siblings of each ancestor in turn, until an item below the view
				// sets exitUpdate.
				TreeItem child = topVisibleItem;
				updateVisibleData(topVisibleItem, canvasRec);
				while (!exitUpdate) {
					TreeItem parent = child.getParentItem();

					if (parent == null)
						break;

					TreeItem temp[] = parent.getItems();
					int index = 0;

					for (; index < temp.length; index++)
						if (temp[index] == child)
							break;

					index++;

					for (int j = index; j < temp.length; j++) {

						updateVisibleData(temp[j], canvasRec);

						if (exitUpdate)
							break;

					}

					child = parent;
				}

			}

			TreeItem[] selItem = varTree.getSelection();
			if (selItem.length > 0 && !selItem[0].isDisposed()) {
				
				ElementInfo eInfo = ((ElementInfo) selItem[0].getData());
				if (eInfo.is88)
					varValueExp.setText(selItem[0].getData("88toText")
							.toString());
				else if (eInfo.isCobol && eInfo.isVariable) {

					setHexDetails(eInfo);

				} else
					varValueExp.setText(selItem[0].getText(1));
			}
		}

	}

	/**
	 * Visibility is tested against a rectangle the size of the whole tree; once a visible item has
	 * been met, the first one outside it sets exitUpdate and ends the walk.
	 */
	private void updateVisibleData(TreeItem item, Rectangle canvasRec) {

		if (Boolean.valueOf(canvasRec.intersects(item.getBounds()))) {
			visibFound = true;
			ElementInfo eInfo = ((ElementInfo) item.getData());

			// First sight of a variable: classify it as an Index leaf, a group, an OCCURS array or
			// a plain value, give it any placeholder children, and show its value.
			if (eInfo != null && !eInfo.isInit) {

				eInfo.isInit = true;
				IJavaObject variable = (IJavaObject) eInfo.varData;
				boolean dim = false, leaf = false;

				if (variable == null)
					return;

				String text = null;
				try {
					IJavaThread thread = currStackFrame.getCobolThread()
							.getJavaThread();
					IJavaValue temp = null;
					int childCount = 0;

					// Index objects are read only through toText and never asked for children or
					// array facts.
					if (variable.getReferenceTypeName().equals(IndexClass)) {

						leaf = true;
					} else {
						temp = variable.sendMessage(
								"getChildrenCount", "()I", null, thread,
								false);
						childCount = Integer.parseInt(temp.toString());
					}

					if (childCount > 0) {

						eInfo.isGroup = true;
						int occur = Integer.parseInt(variable.sendMessage(
								"dimensions", "()I", null, thread,
								false).toString());
						// A group that is an array and has more dimensions than subscripts already
						// bound is an OCCURS table; otherwise its members are loaded lazily
						// through a filler child.
						if (Boolean.parseBoolean(variable.sendMessage(
								"isArray", "()Z", null, thread, false)
								.toString()) && occur != eInfo.dim) {
							dim = true;
							eInfo.isOccurs = true;
						} else {

							TreeItem tItem = new TreeItem(item, SWT.NONE);
							tItem.setText(0, fillerID);
						}

					} else {

						if (eInfo.isIndexed) {

							int occur = Integer.parseInt(variable.sendMessage(
									"dimensions", "()I", null, thread,
									false).toString());
							// The same array test applies to indexed leaves; an element whose
							// subscripts are all bound shows its value and, if conditional, gets a
							// fillerID2 child for its level-88 items.
							if (Boolean.parseBoolean(variable.sendMessage(
									"isArray", "()Z", null, thread,
									false).toString()) && occur != eInfo.dim) {
								dim = true;
								eInfo.isOccurs = true;
							} else {
								text = getIndexedValue(eInfo);
								item.setText(1, text);

								temp = variable.sendMessage(
										"isConditional", "()Z", null,
										thread, false);

								if (Boolean.parseBoolean(temp.toString())) {

									TreeItem tItem = new TreeItem(item,
											SWT.NONE);
									tItem.setText(0, fillerID2);
								}
							}
						} else {
							if (!leaf)
								temp = variable.sendMessage(
										"isArray", "()Z", null, thread,
										false);

							if (!leaf
									&& Boolean.parseBoolean(temp.toString())) {
								dim = true;
								eInfo.isOccurs = true;
							} else if (leaf) {
								text = ((IJavaValue) variable
										.sendMessage("toText",
												"()Ljava/lang/String;", null,
												thread, false))
										.getValueString();
								item.setText(1, getVariableValue(text));
							} else {
								text = getVariableValue(variable);
								item.setText(1, text);

								temp = variable.sendMessage(
										"isConditional", "()Z", null,
										thread, false);

								if (Boolean.parseBoolean(temp.toString())) {

									TreeItem tItem = new TreeItem(item,
											SWT.NONE);
									tItem.setText(0, fillerID2);
								}
							}

						}

					}

					// An OCCURS item gains one subscript slot (dim plus one, new index 0) and is
					// split into clusters of ten; with 25 occurrences it gets [1-10], [11-20] and
					// a remainder cluster from 21 to 25.
					if (dim) {
						
						if(eInfo.isVariable && !eInfo.isGroup && !eInfo.isOccurs){
							item.setText(1, getVariableValue(variable));	
						}

						eInfo.dim++;
						eInfo.idxVal.add(0);
						int cOccur = Integer.parseInt(variable.sendMessage(
								"occurs", "()I", null, thread, false)
								.toString());
						eInfo.occursVal = cOccur;
						String name = item.getText(0);
						eInfo.name = name;

						item.setText(0, item.getText(0) + " occurs " + cOccur
								+ " times");

						// Occurrences are grouped in clusters of ten
						int cS = cOccur / 10, a = 1, b = 1;
						TreeItem tItem = null;

						if (cS > 0) {

							for (int h = 1; h <= cS; h++) {
								tItem = new TreeItem(item, SWT.NONE);

								TreeItem tFiller = new TreeItem(tItem, SWT.NONE);
								tFiller.setText(0, fillerID);

								a = (h * 10);
								b = 1 + (a - 10);

								tItem.setText(0, name + "[" + b + "-" + a
										+ "]");
								
								ElementInfo data = new ElementInfo(eInfo);
								data.start = b;
								data.end = a;
								data.isInit = true;
								data.isCluster = true;
								data.name = name;
								
								tItem.setData(data);
							}
						}

						int x = cOccur % 10;

						if (x > 0) {

							tItem = new TreeItem(item, SWT.NONE);

							TreeItem tFiller = new TreeItem(tItem, SWT.NONE);
							tFiller.setText(0, fillerID);							

							tItem.setText(0, name + "[" + cS + "" + 1 + "-"
									+ cS + "" + x + "]");
							
							
							ElementInfo data = new ElementInfo(eInfo);
							data.start = cS * 10 + 1;
							data.end = cS * 10 + x;
							data.isInit = true;
							data.isCluster = true;
							data.name = name;
							
							tItem.setData(data);

						}
					}

				} catch (DebugException e) {
					e.printStackTrace();
				}

				// Only leaf COBOL variables become editable; groups and OCCURS items never open
				// the inline editor.
				if (eInfo.isCobol && eInfo.isVariable && !eInfo.isGroup && !eInfo.isOccurs)
					eInfo.isEdit = true;

			} else if (eInfo != null && eInfo.isVariable && !eInfo.isGroup && !eInfo.isOccurs
					&& debugTimeStamp >= eInfo.lastUpdate) {
				IJavaThread thread = currStackFrame.getCobolThread()
						.getJavaThread();
				IJavaObject var = (IJavaObject) eInfo.varData;
				
				if (eInfo.is88) {
					try {

						IJavaValue temp = null;
						if (eInfo.isIndexed) {

							IJavaValue arg = ((CDIDebugTarget) currStackFrame
									.getDebugTarget()).getJavaDebugTarget().newValue(item.getData("idx").toString()); 
							
							temp = var.sendMessage("getNameValue", "(Ljava/lang/String;)Ljava/lang/String;",
									new IJavaValue[]{arg},  thread, false);
						} else {
							temp = var.sendMessage("getNameValue",
									"()Ljava/lang/String;", null, thread, false);
						}
						
						// The refreshed condition value is the part of "name:value" after the
						// first colon.
						item.setText(1, temp.getValueString().split(":")[1]);
						eInfo.lastUpdate = (new Date()).getTime();

					} catch (DebugException e) {
						e.printStackTrace();
					}
				} else if (eInfo.isFile) {
					eInfo.lastUpdate = (new Date()).getTime();				
				} else {
					
					if(eInfo.isIndexed){
						item.setText(1, getIndexedValue(eInfo));
					} else {
						item.setText(1, getVariableValue(var));						
					}
					eInfo.lastUpdate = (new Date()).getTime();
				}
						
			}

		} else if (visibFound) {

			exitUpdate = true;
			return;
		}

		// Children of an expanded item are visited in order, so the walk follows the on-screen row
		// order.
		if (item.getExpanded()) {
			TreeItem[] temp = item.getItems();

			for (int i = 0; i < temp.length; i++) {

				updateVisibleData(temp[i], canvasRec);

				if (exitUpdate)
					break;
			}

		}

	}

	/**
	 * Reads one element by subscripts joined with a trailing comma, e.g. [3] gives "3,"; a failed
	 * call returns an empty string.
	 */
	String getIndexedValue(ElementInfo eInfo) {
	
		try {
			IJavaObject variable = (IJavaObject) eInfo.varData;
			IJavaThread thread = currStackFrame.getCobolThread().getJavaThread();
			String index = "";
			for (int i = 0; i < eInfo.idxVal.size(); i++) {
				index = index + eInfo.idxVal.get(i) + ",";
			}
			IJavaValue arg = ((CDIDebugTarget) currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(index);
			IJavaValue val = variable.sendMessage("getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;",
					new IJavaValue[] { arg }, thread, false);
			return val.toString();
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds the font from the VariableViewFont preference ("name::height::style") and the
	 * StackLayout panel, then installs a part listener; trees are created later, once a COBOL
	 * frame is selected in the Debug view.
	 */
	public void createPartControl(Composite parent) {

		String fArgs[] = CobolPlugin
				.getDefault()
				.getPreferenceStore()
				.getString("CobolIDEFontsPrefPage.VariableViewFont")
				.split("::");
		_viewFont = new Font(parent.getDisplay(),fArgs[0],
				Integer.valueOf(fArgs[1]).intValue(),
				Integer.valueOf(fArgs[2]).intValue());
		
		updateTree = false;
		isCobolStack = false;
		progTreeMap = new HashMap<String, Composite>();
		basePanel = new Composite(parent, SWT.BORDER);
		baseLayout = new StackLayout();
		basePanel.setLayout(baseLayout);

		cobolVarViewPartListener = new IPartListener2() {

			public void partActivated(IWorkbenchPartReference partRef) {
			}

			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			public void partClosed(IWorkbenchPartReference partRef) {

				if (partRef.getId().equalsIgnoreCase(
						CobolVariablesView.ID)) {
					updateTree = false;
					getSite().getPage().removeSelectionListener(listener);
				}
			}

			public void partDeactivated(IWorkbenchPartReference partRef) {
			}

			// On open the view starts tracking selection and shows an empty "@FILLER@" page, then
			// builds a tree at once if the Debug view already has a COBOL frame selected.
			public void partOpened(IWorkbenchPartReference partRef) {

				if (partRef.getId().equalsIgnoreCase(
						CobolVariablesView.ID)) {
					updateTree = true;
					getSite().getPage().addSelectionListener(listener);
					page = new Composite(basePanel, SWT.NONE);
					page.setLayout(new FillLayout());
					baseLayout.topControl = page;
					basePanel.layout();
					progTreeMap.put("@FILLER@", page);

					ISelection cStack = getSite().getPage().getSelection(
							CobolVariablesView.DebugViewID);
					if (cStack instanceof IStructuredSelection) {
						Object sCobStack = ((IStructuredSelection) cStack)
								.getFirstElement();
						if (sCobStack instanceof ICobolStackFrame) {
							Date date = new Date();
							debugTimeStamp = date.getTime();
							currStackFrame = (CDIStackFrame) sCobStack;
							createProgTreeView(currStackFrame
									.getUniqueProgID(), currStackFrame
									.getSMAPSourcePath());
						}
					}
				}
			}

			public void partHidden(IWorkbenchPartReference partRef) {

				if (partRef.getId().equalsIgnoreCase(
						CobolVariablesView.ID))
					viewVisible = false;
			}

			// On becoming visible the view takes the Debug view's current frame and reuses that
			// program's page if it exists and is not disposed, rebinding varTree and varValueExp,
			// or builds a new page.
			public void partVisible(IWorkbenchPartReference partRef) {

				if (partRef.getId().equalsIgnoreCase(
						CobolVariablesView.ID)) {
							
					viewVisible = true;
					ISelection cStack = getSite().getPage().getSelection(
							CobolVariablesView.DebugViewID);
					
					if (cStack instanceof IStructuredSelection) {
						Object sCobStack = ((IStructuredSelection) cStack)
								.getFirstElement();
						if (sCobStack instanceof ICobolStackFrame) {
							Date date = new Date();
							debugTimeStamp = date.getTime();
							currStackFrame = (CDIStackFrame) sCobStack;
					
							
							Composite page = progTreeMap.get(currStackFrame
									.getUniqueProgID());

							if (page == null || (page!=null && page.isDisposed()))
								createProgTreeView(currStackFrame
										.getUniqueProgID(), currStackFrame
										.getSMAPSourcePath());
							else {
								Control[] children = ((SashForm)page.getChildren()[0]).getChildren();
								for (int i=0; i<children.length; i++){
									if (children[i] instanceof Tree)
										varTree = (Tree)children[i];
									else if (children[i] instanceof Text)
										varValueExp = (Text)children[i];
								}
								baseLayout.topControl = page;
								basePanel.layout();
							}
							updateData();
						}
					}
				}
			}

			public void partInputChanged(IWorkbenchPartReference partRef) {
			}
		};

		getSite().getPage().addPartListener(cobolVarViewPartListener);

	}

	/**
	 * Both return null when there is no debug context or it does not adapt to the requested type.
	 */
	protected ICobolStackFrame getFrame() {

		IAdaptable adaptable = DebugUITools.getDebugContext();
		if (adaptable != null) {
			return (ICobolStackFrame) adaptable
					.getAdapter(ICobolStackFrame.class);
		}
		return null;
	}

	protected ICobolDebugTarget getDebugTarget() {

		IAdaptable adaptable = DebugUITools.getDebugContext();
		if (adaptable != null) {
			return (ICobolDebugTarget) adaptable
					.getAdapter(ICobolDebugTarget.class);
		}
		return null;
	}

	public void setFocus() {
		if ((varTree != null) && !varTree.isDisposed())
			varTree.setFocus();

	}

	
	/**
	 * Only the first event of each set is examined; a CDIDebugTarget creation flags a new program
	 * stack, and a termination drops the pages tied to that target.
	 */
	public void handleDebugEvents(DebugEvent[] events) {

		if (events == null || events.length == 0)
			return;

		if (events[0].getSource() == null)
			return;

		if (events[0].getSource() instanceof CDIDebugTarget
				&& updateTree) {
			
			if (events[0].getKind() == DebugEvent.CREATE) {
				newProgStack = true;
			} else if (events[0].getKind() == DebugEvent.TERMINATE) {

				if (currStackFrame == null)
					return;

				// Pages are keyed by a string starting with the target's hash code, so every key
				// with that prefix is removed from the map at once and its page is disposed later
				// on the UI thread.
				String key2 = String.valueOf(events[0].getSource()
						.hashCode());
				for (Iterator<Map.Entry<String, Composite>> it = progTreeMap
						.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Composite> entry = it.next();
					final String key = entry.getKey();
					if (key.startsWith(key2)) {
						final Composite page = progTreeMap.get(key);
						if (page != null) {
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									page.dispose();
								}
							});
						}
						it.remove();
					}
				}

				// After termination the empty "@FILLER@" page is put back on top.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						page = progTreeMap.get("@FILLER@");
						baseLayout.topControl = page;
						basePanel.layout();
					}
				});

				currDebugProg = "";
			}
		}

		// A thread suspend from a step or breakpoint either switches to a new top frame or, for
		// the same frame, just refreshes the visible values.
		if ((events[0].getDetail() == DebugEvent.STEP_END || events[0]
				.getDetail() == DebugEvent.BREAKPOINT)
				&& (events[0].getSource() instanceof CDIThread)
				&& updateTree) {
				
			if (events[0].getKind() == DebugEvent.SUSPEND) {
				CDIThread cdiThread = (CDIThread) events[0].getSource();

				try {
					if (cdiThread.getStackFrames().length > 0) {
						debugTimeStamp = new Date().getTime();
						// The page is rebuilt or switched only when the view is visible and the
						// frame changed or a new target was created; syncExec keeps the event
						// thread waiting until the UI work is done.
						if (cdiThread.getTopStackFrame() != null && viewVisible  && (newProgStack || currStackFrame!=cdiThread.getTopStackFrame())) {
							newProgStack = false;
							
							currStackFrame = (CDIStackFrame) cdiThread
									.getTopStackFrame();

							debugTimeStamp = new Date().getTime();

							Display.getDefault().syncExec(new Runnable() {

								public void run() {

									
									Composite page = progTreeMap.get(currStackFrame
											.getUniqueProgID());

									if (page == null || (page!=null && page.isDisposed() ) )
										createProgTreeView(
												currStackFrame
														.getUniqueProgID(),
												currStackFrame
														.getSMAPSourcePath());
									else {
										Control[] children = ((SashForm)page.getChildren()[0]).getChildren();
										for (int i=0; i<children.length; i++){
											if (children[i] instanceof Tree)
												varTree = (Tree)children[i];
											else if (children[i] instanceof Text)
												varValueExp = (Text)children[i];
										}
										baseLayout.topControl = page;
										basePanel.layout();
										updateData();
									}
								}
							});

						} else if (viewVisible && currStackFrame!=null && currStackFrame.isSuspended()) {
						
							Display.getDefault().syncExec(new Runnable() {
							public void run() {
							 updateData();
							}
							});
						}

					}

				} catch (DebugException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes the part listener and the debug event listener registered by createPartControl and
	 * the constructor.
	 */
	public void dispose() {

		getSite().getPage().removePartListener(cobolVarViewPartListener);
		DebugPlugin.getDefault().removeDebugEventListener(this);
		currDebugProg = "";

	}

	/**
	 * Reacts only to selections coming from the Debug view; IDs without a colon and a repeat of
	 * currDebugProg are ignored, and while hidden only the ID is recorded.
	 */
	ISelectionListener listener = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart sourcepart,
				ISelection selection) {

			if (!(selection instanceof IStructuredSelection))
				return;

			Object selectedStack = ((IStructuredSelection) selection)
					.getFirstElement();

			if (!sourcepart.getSite().getId().equalsIgnoreCase(CobolVariablesView.DebugViewID))
				return;

			if (selectedStack instanceof ICobolStackFrame) {
				isCobolStack = true;

				String uniqueProgID = ((CDIStackFrame) selectedStack)
						.getUniqueProgID();
				if (uniqueProgID.indexOf(':') == -1
						|| uniqueProgID
								.equalsIgnoreCase(currDebugProg))
					return;

				currDebugProg = uniqueProgID;

				if (viewVisible) {
					Date date = new Date();
					debugTimeStamp = date.getTime();
					currStackFrame = (CDIStackFrame) selectedStack;

					Composite page = progTreeMap.get(currStackFrame.getUniqueProgID());
					if (page == null)
						createProgTreeView(currStackFrame.getUniqueProgID() ,currStackFrame.getSMAPSourcePath());
					else if (!page.isDisposed()){
					
						Control[] children = ((SashForm)page.getChildren()[0]).getChildren();
						for (int i=0; i<children.length; i++){
							if (children[i] instanceof Tree)
								varTree = (Tree)children[i];
							else if (children[i] instanceof Text)
								varValueExp = (Text)children[i];
						}
						baseLayout.topControl = page;
						basePanel.layout();
					
					}
					
					updateData();
				}

			} else
				isCobolStack = false;
		}
	};

	
	/**
	 * Formats a variable for the Value column: pointers use their pointer string without its first
	 * and last character, array types are listed through getArrayValues, type 0 is quoted, and any
	 * exception gives "<?>"; a null argument returns null.
	 */
	public String getVariableValue(Object object) {
		
		try {
			if (object instanceof IJavaObject) {
				IJavaObject variable = null;
				IJavaValue temp = null;
				int type = 0;

				variable = (IJavaObject) object;
				IJavaThread thread = currStackFrame.getCobolThread()
						.getJavaThread();

				try {
					if (Boolean
							.parseBoolean(variable
									.sendMessage(
											"isUsagePointer",
											"()Z", null, thread, false)
									.getValueString())) {

						String s = variable
								.sendMessage(
										"getPointerString",
										"()Ljava/lang/String;", null, thread,
										false).toString();
						return s.substring(1, s.length() - 1);
					}

					// Then ICobolObject
					temp = variable.sendMessage("getType", "()I",
							null, thread, false);
				}

				catch (DebugException e1) {

					// When getType or the pointer test fails, the object is treated as an
					// ICobolVariable and its toString result is shown instead.
					ICobolVariable cV = (ICobolVariable) object;
					if (cV.getJavaVariable().getValue() instanceof JDINullValue)
						return ((IJavaValue) variable).getValueString();
					else {
						temp = variable.sendMessage(
								"toString","()Ljava/lang/String;", null, thread,
								false);
						if (temp == null)
							return "????";
						else {
							return temp.getValueString();
						}
					}
				}

				if (temp != null) {
					type = Integer.parseInt(temp.getValueString());
					// Array types
					if ((type & 0x70) == 64) {
						ICobolObject cVar = (ICobolObject) variable;
						IJavaValue elements = variable.sendMessage(
								"getElements", "()[Ljava/lang/Object;",
								null, thread, false);

						if (elements != null) {

							// Wrap the elements as a COBOL array value
							IJavaArray array = (IJavaArray) cVar
									.getCobolVariable().createCobolValue(
											elements);
							return "[" + getArrayValues(type, array, thread);
						}
					}
				}

				String value = getObjectValue(type, variable, thread, true);

				if (type == 0)
					value = "\"" + value + "\"";

				return value;

			} else if (object != null)
				return object.toString();
			else
				return null;
		} catch (Exception e) {
			return "<?>";
		}
	}

	/**
	 * Lists array elements from index 1, skipping element 0, and stops before index 100; nested
	 * arrays recurse with their own "[", non-object elements show as ".", and longer arrays end
	 * with "...]".
	 */
	protected String getArrayValues(int type, IJavaArray array,
			IJavaThread thread) {
		
		IJavaValue[] values = null;
		String result = "";

		try {
			values = array.getValues();
			// With four values the loop formats elements 1 to 3 as "a,b,c" and closes with "]";
			// the caller adds the opening bracket.
			for (int i = 1; i < values.length && i < 100; i++) {
				IJavaValue value = values[i];
				if (i != 1)
					result += ',';
				if (value instanceof IJavaArray)
					result += "[" + getArrayValues(type, (IJavaArray) value, thread);
				else if (value instanceof IJavaObject)
					result += getObjectValue(type, (IJavaObject) value, thread, false);
				else
					result += '.';
			}
			if (values.length > 100)
				result += "...]";
			else
				result += "]";
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	protected String getObjectValue(int type, IJavaObject value,
			IJavaThread thread, boolean size) {

		try {
			// Values over 1024 characters are cut to 1024 plus "...", and NUL characters are
			// replaced by U+2B1C so they show in the tree; a failure returns null.
			IJavaValue temp = value.sendMessage(
					"toValueString", "()Ljava/lang/String;", null,
					thread, false);
			String result = temp.getValueString(); 
			if (result.length() > 1024)
				result = result.substring(0, 1024) + "...";
			return result.replace('\0', '\u2b1c');

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends returnCobolExcepToIDE with true and the view's description to the frame's top
	 * variable; called at the start of the view's main entry points, it returns silently without a
	 * frame, top variable, target or thread, and ignores debug errors.
	 */
	public void returnCobolExcepToIDE() {		
		
		if(currStackFrame == null)
			return;
		
		ICobolVariable tVar = currStackFrame.getTopVariable();
		if (!(tVar instanceof CDIVariable))
			return;
		try {
			IJavaObject fvariable = (IJavaObject) ((CDIVariable) (tVar))
					.getValue();
			CDIDebugTarget dTarget = ((CDIDebugTarget) currStackFrame
					.getDebugTarget());
			
			if(dTarget == null || fvariable == null)
				return;
			IJavaValue varToHover = ((CDIDebugTarget) currStackFrame
					.getDebugTarget()).getJavaDebugTarget().newValue(true);
			IJavaValue dm = ((CDIDebugTarget) currStackFrame.getDebugTarget())
					.getJavaDebugTarget().newValue(DESC);
			IJavaThread thread = currStackFrame.getCobolThread().getJavaThread();
			if(varToHover == null || dm == null || thread == null )
				return;
			
			fvariable
					.sendMessage(
							"returnCobolExcepToIDE",
							"(ZLjava/lang/String;)V",
							new IJavaValue[] { varToHover, dm }, thread,
							false);

		} catch (DebugException e2) {
		}
	}

}
