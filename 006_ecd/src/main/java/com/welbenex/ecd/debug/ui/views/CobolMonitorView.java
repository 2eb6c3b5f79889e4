/*
 * Shows chosen COBOL variables of a suspended debug program in a tree with name, value and
 * PIC/usage columns, with a text pane below that gives the detail of the selected row. Each
 * program gets its own page, a SashForm holding that tree and text, kept in progTreeMap and
 * stacked under basePanel. varTree and varValueExp are re-pointed at the widgets of whichever page
 * is on top. Values are read lazily: each call sends a method to a target-side object through
 * currDebugTarget.sendMessageIDE in currStackFrame, and updateData reads only the rows on screen.
 * Suspend, terminate and edit debug events, plus selections in the Debug view, decide which page
 * is shown and when rows are re-read. The list of monitored names is saved per project and program
 * in ProjSettings.xml in the launch working directory.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolObject;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDetailFormattersManager;
import com.welbenex.ecd.internal.debug.ui.DebugUIMessages;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo;
import com.welbenex.ecd.ui.contentassist.CobolVariableElement;

import java.io.IOException;
import java.util.ArrayList;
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
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIArrayValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jdt.internal.debug.core.model.JDIObjectValue;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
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
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Registers itself for debug events in the constructor and unregisters in dispose. All widget work
 * is done on the display thread, either directly from SWT listeners or through syncExec and
 * asyncExec.
 */
public class CobolMonitorView extends ViewPart implements
		IDebugEventSetListener, ICobolRuntime {

	/**
	 * Listeners built in createProgTreeView read this field rather than a captured local, so after
	 * a page switch they act on the tree that is now on top.
	 */
	Tree varTree;
	/**
	 * Detail pane under the tree: the hex detail of a COBOL variable, the toText string of an 88
	 * level, or the plain value text otherwise.
	 */
	Text varValueExp;
	SashForm sashForm;
	/**
	 * True only between partOpened and partClosed of this view; handleDebugEvents does nothing
	 * while it is false.
	 */
	Boolean updateTree;
	/**
	 * Set by the Debug view selection listener: true when the first selected element is a COBOL
	 * stack frame, false for any other structured selection.
	 */
	Boolean isCobolStack;
	IPartListener2 cobolVarViewPartListener;
	/**
	 * Parent of every program page; baseLayout shows one of them at a time through its topControl.
	 */
	Composite basePanel;
	StackLayout baseLayout;
	Composite page;
	Map<String, Composite> progTreeMap;
	/**
	 * Kept by partVisible and partHidden; suspend events and Debug view selections only switch
	 * pages or refresh while this is true.
	 */
	Boolean viewVisible = false;
	/**
	 * Frame and target used as the context of every sendMessageIDE call. Both are replaced on
	 * suspend, on a Debug view selection and when the part opens or becomes visible.
	 */
	CDIStackFrame currStackFrame;
	CDIDebugTarget currDebugTarget;

	/**
	 * Mouse-down position in tree coordinates; the selection listener uses it to tell whether the
	 * click fell in the value column before it opens the in-place editor.
	 */
	int xcursor, ycursor;
	/**
	 * Time of the last suspend or frame switch. A leaf row whose lastUpdate is not later than this
	 * gets re-read the next time it is on screen.
	 */
	private long debugTimeStamp = 0;
	DialogSettings projSettings;
	IDialogSettings launchSettings;
	String filename;
	IResource cobolFile;

	/**
	 * Built from the preference string "family::height::style" and applied to the tree, the detail
	 * pane and the find dialog.
	 */
	Font _viewFont;

	/**
	 * The two placeholders differ only in their dots. treeExpanded tells a group or OCCURS
	 * placeholder from an 88-level placeholder by comparing this text, so the two strings must
	 * stay distinct.
	 */
	static final String expandFiller = "<<Loading Variables..>>";
	static final String level88Expandfiller = "<<Loading Variables...>>";
	static final String viewTitle = DebugUIMessages.getString("CobolMonitorView.viewTitle");
	/**
	 * Data key on a row that holds the detail text shown for an 88 level: the toText value for
	 * children of an expanded item, or an empty string for a top-level 88 row.
	 */
	static final String level88Key = "88toText";
	/**
	 * Data key holding the comma-terminated index string, for example "2,1,", that an indexed 88
	 * row passes back to getNameValue when it refreshes.
	 */
	static final String idxKey = "idx";
	/**
	 * Text of the last row in the find dialog; selecting it appends the next batch of search
	 * results.
	 */
	static final String loadMoreResults = DebugUIMessages.getString("CobolMonitorView.loadmore");

	/**
	 * Value cells painted red because they changed; refreshData paints them black again and clears
	 * the list, once at once and once after ten seconds.
	 */
	private ArrayList<TreeItem> colorList = new ArrayList<TreeItem>();
	/**
	 * True while treeExpanded builds child rows, so any updateData reached in the meantime returns
	 * at once.
	 */
	public boolean isLoading = false;
	/**
	 * Number of search results added to the find tree per batch; resultsCntr counts how many of
	 * the current result array are already shown.
	 */
	int resultsLimit = 250;
	int resultsCntr = 0;
	int select = 1;
	/**
	 * Name picked in the find dialog, or null when the dialog was cancelled or closed with nothing
	 * selected.
	 */
	String srchElement;

	/**
	 * Set by a CREATE debug event; it makes the next suspend switch to the suspended frame's page
	 * even if the top frame is unchanged.
	 */
	boolean newProgStack = false;
	/**
	 * True only while updateData runs for this view's own edit event; it makes every visible leaf
	 * row re-read its value whatever its timestamp.
	 */
	boolean externalViewUpdate;
	/**
	 * Program ID of the last COBOL frame taken from the Debug view selection. Terminate and
	 * dispose reset it to "", so the next selection of any program is handled again.
	 */
	String currDebugProg;

	public CobolMonitorView() {
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/**
	 * Appends a top-level row to the current tree and persists the list. The value cell is left as
	 * given, empty at both callers, and is filled by updateVisibleData on the next updateData.
	 */
	public void addMonitorItem(String name, String value, String picUsage,
			ElementInfo info, int children) {
		TreeItem newItem = new TreeItem(varTree, SWT.NONE);
		newItem.setText(0, name);
		newItem.setText(1, value);
		newItem.setText(2, picUsage);
		newItem.setData(info);

		// An OCCURS item gets its slot-range rows at once. Any other item with children gets one
		// placeholder child that treeExpanded swaps for real rows.
		if (children > 0) {
			if (info.isOccurs)
				doOccursSlots(newItem, info);
			else 
				(new TreeItem(newItem, SWT.NONE)).setText(0, expandFiller);
		}
		String idxString="";
		// 88 levels are never edited in place. An indexed one also keeps its index string, built
		// with a trailing comma as in "1,3,", for later getNameValue calls.
		if (info.is88) {
			info.isEdit = false;
			newItem.setData(level88Key, "");
			if (info.isIndexed){
				for(int j=0;j<info.idxVal.size();j++){
					idxString= idxString+info.idxVal.get(j)+",";
				}
				newItem.setData(idxKey, idxString);
			}
		}

		// Saves after each addition so the file follows the tree; during loadSettings this
		// rewrites the section with only the rows restored so far.
		saveSettings();
	}

	/**
	 * Builds the page for one program: tree, detail pane, context menu, listeners and font
	 * preference listener. It then makes the page the top control, registers it under progName,
	 * restores the saved monitors and refreshes. Callers must set currStackFrame and
	 * currDebugTarget first, because loadSettings and updateData read them.
	 */
	public void createProgTreeView(String progName, final String smapLoc) {
		CobolEditor.createSmapVarInfo(smapLoc);
		getAddtlVarInfo("xxx");
		// The active editor's resource becomes the file of any watchpoint made from this page.
		// With no active editor, cobolFile keeps its earlier value.
		IWorkbenchPart focusPart = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (focusPart != null) {
			IEditorPart editorPart = (IEditorPart) focusPart;
			cobolFile = editorPart.getEditorInput().getAdapter(IResource.class);
		}
		page = new Composite(basePanel, SWT.NONE);
		// Ties the SMAP variable info made for smapLoc to the life of the page, so disposing the
		// page on terminate drops it.
		page.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent event) {
				CobolEditor.removeSmapVarInfo(smapLoc);
			}
		});

		page.setLayout(new FillLayout());

		// The tree is created before the text. The page-switch code finds both by type among the
		// sash's children, so this parent and child layout must not change.
		sashForm = new SashForm(page, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setSashWidth(2);

		varTree = new Tree(sashForm, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL
				| SWT.FULL_SELECTION | SWT.SINGLE | SWT.RESIZE);
		varTree.setHeaderVisible(true);
		varTree.setFont(_viewFont);

		TreeColumn column1 = new TreeColumn(varTree, SWT.LEFT | SWT.FILL);
		column1.setText(DebugUIMessages.getString("CobolMonitorView.name"));
		column1.setWidth(200);

		TreeColumn column2 = new TreeColumn(varTree, SWT.LEFT | SWT.FILL);
		column2.setText(DebugUIMessages.getString("CobolMonitorView.value"));
		column2.setWidth(400);

		TreeColumn column3 = new TreeColumn(varTree, SWT.LEFT | SWT.FILL);
		column3.setText(DebugUIMessages.getString("CobolMonitorView.picUsage"));
		column3.setWidth(400);

		final Menu menu = new Menu(varTree);
		varTree.setMenu(menu);
		final MenuItem monMenu = new MenuItem(menu, SWT.NONE);
		monMenu.setText(DebugUIMessages.getString("CobolMonitorView.removeMonitor"));
		// Remove disposes only the first selected row; menuShown enables this item only when there
		// is a selection, so index zero exists.
		monMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				varTree.getSelection()[0].dispose();
				if (varTree.getItemCount() == 0)
					varValueExp.setText("");
				saveSettings();
			}
		});

		final MenuItem clrMenu = new MenuItem(menu, SWT.NONE);
		clrMenu.setText(DebugUIMessages.getString("CobolMonitorView.clearAll"));
		clrMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				varTree.removeAll();
				varValueExp.setText("");
				saveSettings();
			}
		});

		final MenuItem watchMenu = new MenuItem(menu, SWT.NONE);
		watchMenu.setText(DebugUIMessages.getString("CobolMonitorView.watchVariable"));
		// Sets a data watchpoint on the selected variable. An indexed item is first resolved to
		// its element through idx, and nothing happens if that returns null or the target is
		// already watched. Otherwise it arms the break on the target object, fills a
		// CobolWatchpoint, and registers it with the target's watchpoint set.
		watchMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				try {
					CobolWatchpoint watch;
					ElementInfo info = (ElementInfo) varTree.getSelection()[0]
							.getData();
					IJavaObject tmpObj = (IJavaObject) info.varData;
					String idxStr = "";
					if (info.isIndexed) {
						// Index list [3, 1] becomes "3,1"; unlike the other index strings in this
						// view, this one has no trailing comma.
						for (int j = 0; j < info.idxVal.size(); j++) {
							if (j == 0)
								idxStr = info.idxVal.get(j) + "";
							else
								idxStr = idxStr + "," + info.idxVal.get(j);
						}
						IJavaValue idxVal = currDebugTarget
								.newValue(idxStr);
						IJavaValue rVal = currDebugTarget.sendMessageIDE(
								viewTitle, currStackFrame, tmpObj, "idx",
								"(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;",
								new IJavaValue[] { idxVal });
						if (!(rVal instanceof JDINullValue) && rVal != null) {
							tmpObj = (IJavaObject) rVal;
						} else {
							return;
						}
					}
					Boolean isWatched = Boolean
							.parseBoolean(currDebugTarget
									.sendMessageIDE(viewTitle, currStackFrame,
											tmpObj, "isWatched", "()Z",
											null).toString());
					if (isWatched) {
						return;
					} else {
						// Bounds 0 and "" are passed through to setWatchpointBreak as they are.
						IJavaValue lowBound = currDebugTarget.newValue(0);
						IJavaValue highBound = currDebugTarget
								.newValue("");
						currDebugTarget.sendMessageIDE(viewTitle,
								currStackFrame, tmpObj,
								"setWatchpointBreak", "(ILjava/lang/String;)V",
								new IJavaValue[] { lowBound, highBound });
						watch = new CobolWatchpoint(cobolFile);
						watch.setVariableName(currDebugTarget
								.sendMessageIDE(viewTitle, currStackFrame,
										tmpObj,
										"getQualifiedName",
										"()Ljava/lang/String;", null)
								.getValueString());
						// The program name is the declaring type name up to the first "_Prc_", so
						// "ABC_Prc_X" gives "ABC".
						watch.setProgramName(currStackFrame
								.getDeclaringTypeName().split("_Prc_")[0]);
						if (info.isIndexed)
							watch.setIndexVals(idxStr);
						if (tmpObj
								.getReferenceTypeName()
								.contains(
										"com.welbenex.ecs.exec.DataPointer")) {
							watch.setVarType(ElementInfo.dataPointerId);
						}
						IJavaValue progName = currDebugTarget
								.newValue(watch.getProgramName());
						IJavaValue varNameVal = currDebugTarget.newValue(watch
								.getVariableName());
						IJavaValue idxVals = currDebugTarget.newValue(watch
								.getIndexVals());
						// The watchpoint is registered enabled, with hit count 0 and an empty
						// condition.
						IJavaValue enableVal = currDebugTarget.newValue("true");
						IJavaValue hitCntVal = currDebugTarget.newValue(0);
						IJavaValue condVal = currDebugTarget.newValue("");
						currDebugTarget
								.sendMessageIDE(
										viewTitle,
										currStackFrame,
										currDebugTarget.getWatchpointSet(),
										"addToLaunch",
										"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
										new IJavaValue[] { progName, varNameVal,
												idxVals, enableVal, hitCntVal,
												condVal });
					}
				} catch (DebugException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Remove, Clear and Watch start disabled each time the menu opens. Remove and Clear come
		// on with a selection, and Watch also needs the launch attribute for data watchpoints to
		// equal "1". Add is not touched here and stays enabled.
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				monMenu.setEnabled(false);
				clrMenu.setEnabled(false);
				watchMenu.setEnabled(false);
				if (varTree.getSelection().length > 0) {
					monMenu.setEnabled(true);
					clrMenu.setEnabled(true);
					String watchOption = currStackFrame
							.getLaunch()
							.getAttribute(
									CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS);
					if (watchOption != null && watchOption.equals("1"))
						watchMenu.setEnabled(true);
				}
			}
		});

		final MenuItem addMenu = new MenuItem(menu, SWT.NONE);
		addMenu.setText(DebugUIMessages.getString("CobolMonitorView.add"));
		// doFindDialog returns only after its dialog is disposed, so srchElement already holds the
		// pick or null when it is tested.
		addMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				srchElement = null;
				doFindDialog();

				if (srchElement != null)
					doMonitorElement();

			}

		});

		varValueExp = new Text(sashForm, SWT.MULTI | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.BORDER);
		varValueExp.setFont(_viewFont);

		// updateData reads only rows on screen, so scrolling, resizing and keyboard moves must
		// each trigger it to fill rows that have just become visible.
		varTree.getVerticalBar().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// when the tree scrolls on the vertical bar
				updateData();
			}
		});

		// Only the press position is kept; the Selection event that follows reads it.
		varTree.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				xcursor = e.x;
				ycursor = e.y;
			}

			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		varTree.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}

			public void controlResized(ControlEvent e) {
				updateData();
			}
		});

		varTree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if (event.keyCode == SWT.ARROW_UP
						|| event.keyCode == SWT.ARROW_DOWN
						|| event.keyCode == SWT.PAGE_DOWN
						|| event.keyCode == SWT.PAGE_UP
						|| event.keyCode == SWT.HOME
						|| event.keyCode == SWT.END) {
					updateData();
				}
			}
		});

		// fires when a group item is expanded or collapsed.
		varTree.addTreeListener(new TreeListener() {
			public void treeCollapsed(TreeEvent event) {
				updateData();
			}

			// Builds real children only when the sole child is a placeholder, so expanding a
			// loaded node again does no target calls. The isLoading flag blocks refreshes while
			// rows are half built.
			public void treeExpanded(TreeEvent event) {
				isLoading = true;
				Date updateTime = new Date();
				TreeItem base = (TreeItem) event.item;
				ElementInfo elInfo = (ElementInfo) base.getData();

				// replace the placeholder child with the actual children when expanded
				if (base.getItemCount() == 1
						&& base.getItem(0).getText()
								.equalsIgnoreCase(expandFiller)) {
					base.removeAll();
					Object javaObj = elInfo.varData;
					// works on character groups with occurs slots
					if (elInfo.isCluster) {
						for (int i = elInfo.start; i <= elInfo.end; i++) {
							TreeItem item = new TreeItem(base, SWT.NONE);
							item.setText(0, elInfo.name + "[" + i + "]");
							ElementInfo newElem = new ElementInfo(elInfo);
							newElem.isIndexed = true;
							newElem.idxVal.set(newElem.dim - 1, i);
							newElem.isVariable = true;
							newElem.isCobol = true;
							newElem.dim = elInfo.dim;
							item.setData(newElem);
						}
					}
					// works on groups and occurs items
					else if (javaObj instanceof JDIObjectValue) {
						try {
							IJavaObject obj = (IJavaObject) elInfo.varData;
							IJavaValue ret = currDebugTarget
									.sendMessageIDE(viewTitle, currStackFrame,
											obj, "getDirectChildren",
											"()[Ljava/lang/Object;", null);
							if (!(ret instanceof JDINullValue) && ret != null) {
								IJavaValue[] jVal = ((JDIArrayValue) ret)
										.getValues();
								for (int i = 0; i < jVal.length; i++) {
									if (jVal[i] instanceof IJavaObject) {
										Object oVal = null;
										TreeItem i2 = new TreeItem(base, SWT.NONE);
										IJavaValue jName = currDebugTarget
												.sendMessageIDE(viewTitle,
														currStackFrame,
														(IJavaObject) jVal[i],
														"getName",
														"()Ljava/lang/String;",
														null);
										if (jName.getValueString().startsWith(
												"com.welbenex"))
											i2.setText(0, "<FILLER>");
										else
											i2.setText(0,
													jName.getValueString());
										ElementInfo newInfo = new ElementInfo(
												(IJavaObject) jVal[i]);
										newInfo.fileName = elInfo.fileName;
										newInfo.isVariable = true;
										newInfo.isCobol = true;
										// Stamping the expansion time makes a child's first
										// refresh depend on whether a suspend comes after it.
										newInfo.lastUpdate = updateTime
												.getTime();
										if (elInfo.isIndexed) {
											newInfo.isIndexed = true;
											newInfo.idxVal = ElementInfo
													.cloneObject(elInfo.idxVal);
											newInfo.dim = elInfo.dim;
										}
										i2.setData(newInfo);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// works on level88 items
				else if (base.getItemCount() == 1
						&& base.getItem(0).getText()
								.equalsIgnoreCase(level88Expandfiller)) {
					base.removeAll();
					try {
						IJavaObject obj = (IJavaObject) elInfo.varData;
						IJavaValue ret = currDebugTarget.sendMessageIDE(
								viewTitle, currStackFrame, obj,
								"getConditionals", "()[Ljava/lang/Object;",
								null);
						IJavaValue[] jVal = ((JDIArrayValue) ret).getValues();
						String idxStr="";
						if (elInfo.isIndexed) {
							for (int j = 0; j < elInfo.idxVal.size(); j++) {
								idxStr= idxStr+elInfo.idxVal.get(j)+",";
							}
						}
						for (int i = 0; i < jVal.length; i++) {
							Object oVal = null;
							TreeItem i2 = new TreeItem(base, SWT.NONE);
							IJavaObject tmp = (IJavaObject) jVal[i];
							IJavaValue jName;
							ElementInfo newInfo = new ElementInfo(tmp);
							if (elInfo.isIndexed) {
								// An indexed parent passes its comma-terminated index string so
								// each conditional is tested against that element.
								IJavaValue idxVal = currDebugTarget.newValue(idxStr);
								jName = currDebugTarget
										.sendMessageIDE(viewTitle,
												currStackFrame, tmp,
												"getNameValue",
												"(Ljava/lang/String;)Ljava/lang/String;",
												new IJavaValue[] { idxVal });
								newInfo.isIndexed=true;
								i2.setData(idxKey, idxStr);
							}
							else
								jName = currDebugTarget.sendMessageIDE(
										viewTitle, currStackFrame, tmp,
										"getNameValue", "()Ljava/lang/String;",
										null);
							IJavaValue jToText = currDebugTarget
									.sendMessageIDE(viewTitle, currStackFrame,
											tmp, "toText",
											"()Ljava/lang/String;", null);
							i2.setText(0, "[88] "
									+ jName.getValueString().split(":")[0]);
							i2.setText(1, jName.getValueString().split(":")[1]);
							i2.setData(level88Key, jToText);
							newInfo.fileName = elInfo.fileName;
							newInfo.isInit = true;
							newInfo.is88 = true;
							newInfo.isVariable = true;
							newInfo.isCobol = true;
							newInfo.isEdit = false;
							newInfo.lastUpdate = updateTime.getTime();
							i2.setData(newInfo);
						}
					} catch (DebugException e) {
						e.printStackTrace();
					}

				}
				isLoading = false;
				// A syncExec sent from a new thread runs only after the display thread has
				// finished this expand event, so updateData sees the new rows laid out. Called
				// directly, it would run before they are shown.
				new Thread(new Runnable() {

					@Override
					public void run() {

						// runs the update once the expand event has been handled
						Display.getDefault().syncExec(new Runnable() {

							@Override
							public void run() {
								updateData();

							}
						});

					}
				}).start();

			}
		});

		// allows us to edit tree item contents
		final TreeEditor editor = new TreeEditor(varTree);

		// Selecting a row fills the detail pane. If the press also landed in the value cell of an
		// editable row, it opens an in-place text editor there.
		varTree.addListener(SWT.Selection, new Listener() {
			// the following is invoked when a tree item is selected
			public void handleEvent(Event event) {
				final TreeItem item = (TreeItem) event.item;
				if (item != null) {
					ElementInfo elInfo = (ElementInfo) item.getData();
					if (elInfo.is88) {
						varValueExp.setText(item.getData(level88Key)
								.toString());
					} else if (elInfo.isCobol && elInfo.isVariable) {
						setHexDetails(elInfo);
					} else {
						varValueExp.setText(item.getText(1));
					}

					// we are on the right column (value column) and mouse
					// pointer is on selected item
					if (item.getBounds(1).contains(xcursor, ycursor)
							&& ((ElementInfo) item.getData()).isEdit) {
						final String oldValue = item.getText(1);
						final Composite composite = new Composite(varTree,
								SWT.NONE);
						final Text text = new Text(composite, SWT.SINGLE);

						// Keeps the editor text one pixel inside the value cell when the value
						// column is resized; the listener is removed when the editor closes.
						final Listener columnListener = new Listener() {
							public void handleEvent(final Event e) {
								text.setBounds(1, 1,
										item.getBounds(1).width - 2,
										item.getBounds(1).height - 2);
								editor.minimumWidth = item.getBounds(1).width - 2;
							}
						};
						varTree.getColumn(1).addListener(SWT.Resize,
								columnListener);

						composite.addListener(SWT.Resize, new Listener() {
							public void handleEvent(final Event e) {
								text.setBounds(1, 1,
										item.getBounds(1).width - 2,
										item.getBounds(1).height - 2);
							}
						});

						// Focus loss and Return commit the text; Escape closes with newText still
						// null, so nothing is written. Verify only resizes the editor. The target
						// is written only if the session ended and the text differs from the old
						// value.
						final Listener textListener = new Listener() {
							public void handleEvent(final Event event) {
								String newText = null;
								int isStored = 0;
								switch (event.type) {
								case SWT.FocusOut:
									newText = text.getText();
									varTree.getColumn(1).removeListener(
											SWT.Resize, columnListener);
									composite.dispose();
									isStored = 1;
									break;
								case SWT.Traverse:
									switch (event.detail) {
									case SWT.TRAVERSE_RETURN:
										newText = text.getText();
										// FALL THROUGH
									case SWT.TRAVERSE_ESCAPE:
										varTree.getColumn(1).removeListener(
												SWT.Resize, columnListener);
										composite.dispose();
										event.doit = false;
										isStored = 1;
										break;
									}
									break;
								case SWT.Verify:
									// keep editor the same size as the column
									// width
									editor.horizontalAlignment = SWT.LEFT;
									final int inset = 1;
									editor.minimumWidth = item.getBounds(1).width
											- inset * 2;
									editor.layout();
									break;
								}

								// if text value is modified we save new value
								// to Java variable..
								String old = oldValue;
								// Values shown in quotes are compared without them, so "\"ABC\""
								// compares as ABC and retyping ABC writes nothing.
								if (oldValue.startsWith("\"")) {
									old = oldValue.substring(1,
											oldValue.length() - 1);
								}
								if (isStored == 1 && newText != null
										&& old.compareTo(newText) != 0) {
									ElementInfo elInfo = (ElementInfo) item
											.getData();
									IJavaObject obj = (IJavaObject) elInfo.varData;
									try {
										// An Index object is set through fromText. An indexed
										// element is set through moveIndexedValue with its "i,j,"
										// index string, and any other variable through
										// moveNewValue.
										int isIndex = 0;
										if (obj.getReferenceTypeName().equals(
												"com.welbenex.ecs.exec.Index"))
											isIndex = 1;
										IJavaValue textVal = currDebugTarget
												.newValue(newText);
										if (isIndex == 1)
											currDebugTarget.sendMessageIDE(
													viewTitle, currStackFrame,
													obj, "fromText",
													"(Ljava/lang/String;)V",
													new IJavaValue[] { textVal });
										else if (elInfo.isIndexed) {
											String idxStr = "";
											for (int j = 0; j < elInfo.idxVal
													.size(); j++) {
												idxStr = idxStr
														+ elInfo.idxVal.get(j)
														+ ",";
											}
											IJavaValue idxVal = currDebugTarget
													.newValue(idxStr);
											currDebugTarget.sendMessageIDE(
													viewTitle, currStackFrame,
													obj, "moveIndexedValue",
													"(Ljava/lang/String;Ljava/lang/String;)V",
													new IJavaValue[] { idxVal,
															textVal });
										} else
											currDebugTarget.sendMessageIDE(
													viewTitle, currStackFrame,
													obj, "moveNewValue",
													"(Ljava/lang/String;)V",
													new IJavaValue[] { textVal });

										// After the write the cell and detail are re-read from the
										// target. lastUpdate is stamped, then a model-specific
										// event with detail 1 is fired, which handleDebugEvents
										// answers by re-reading every visible leaf row.
										if (elInfo.isIndexed)
											item.setText(1,
													getIndexedValue(elInfo));
										else
											item.setText(1,
													getVariableValue(obj));
										setHexDetails(elInfo);
										elInfo.lastUpdate = (new Date())
												.getTime();
										DebugPlugin
												.getDefault()
												.fireDebugEventSet(
														new DebugEvent[] { new DebugEvent(
																currDebugTarget,
																DebugEvent.MODEL_SPECIFIC,
																1) });
									} catch (DebugException e) {
										e.printStackTrace();
									}

								}
							}
						};
						text.addListener(SWT.FocusOut, textListener);
						text.addListener(SWT.Traverse, textListener);
						text.addListener(SWT.Verify, textListener);
						editor.setEditor(composite, item);
						editor.setColumn(1);
						String str = item.getText(1);
						// Quotes are removed before editing: "\"\"" becomes an empty field and
						// "\"AB\"" becomes AB.
						if (str.startsWith("\"")) {
							if (str.length() == 2)
								str = "";
							else
								str = str.substring(1, str.length() - 1);
						}
						text.setText(str);
						text.selectAll();
						text.setFocus();
					}
				}
			}
		});
		// When the monitor font preference changes, a new font is built from the
		// "family::height::style" value and set on the current tree and detail pane. Any failure,
		// such as a malformed value, is ignored.
		CobolPlugin.getDefault().getPreferenceStore()
				.addPropertyChangeListener(new IPropertyChangeListener() {

					@Override
					public void propertyChange(final PropertyChangeEvent evt) {
						Display.getCurrent().asyncExec(new Runnable() {

							@Override
							public void run() {
								Object obj = null;
								String pref = null;
								
								try {
									if ("CobolIDEFontsPrefPage.MonitorViewFont".equals(evt.getProperty())) {
										pref = evt.getNewValue().toString();
										String[] fd = pref.split("::");
										_viewFont = new Font(Display
												.getCurrent(), fd[0], Integer
												.valueOf(fd[1]), Integer
												.valueOf(fd[2]));
										varTree.setFont(_viewFont);
										varValueExp.setFont(_viewFont);
									}
									
									
								} catch (Exception e) {
									
								}
							}
						});

					}
				});
		// The page is shown and registered before loadSettings, whose addMonitorItem calls add
		// rows to varTree, already pointing at this page's tree.
		baseLayout.topControl = page;
		basePanel.layout();
		progTreeMap.put(progName, page);
		loadSettings();
		updateData();
	}

	/**
	 * Opens a modal dialog where the user types a filter and picks a variable name. Each change of
	 * the filter starts a new searchThread and flags the old one to stop. A local event loop keeps
	 * this method from returning until the dialog is closed.
	 */
	void doFindDialog() {
		final Shell dialog = new Shell(Display.getDefault().getActiveShell(),
				SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		dialog.setSize(400, 340);

		dialog.setText(DebugUIMessages.getString("CobolMonitorView.findDialogAdd"));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		dialog.setLayout(gridLayout);

		Label findStr = new Label(dialog, SWT.NONE);
		findStr.setText(DebugUIMessages.getString("CobolMonitorView.findDialogTitle"));
		GridData data = new GridData(SWT.FILL, SWT.BEGINNING,
				true, false);
		data.horizontalSpan = 3;
		findStr.setLayoutData(data);

		final Text regexStr = new Text(dialog, SWT.BORDER);
		regexStr.setFont(_viewFont);

		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING,
				true, false);
		gd.horizontalSpan = 3;
		regexStr.setLayoutData(gd);

		final Tree findTree = new Tree(dialog, SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.SINGLE | SWT.RESIZE);
		GridData treeGrid = new GridData(SWT.FILL,
				SWT.FILL, true, true);
		treeGrid.horizontalSpan = 3;
		findTree.setLayoutData(treeGrid);
		findTree.setHeaderVisible(true);
		TreeColumn column1 = new TreeColumn(findTree, SWT.LEFT | SWT.FILL);
		column1.setWidth(350);
		column1.setText(DebugUIMessages.getString("CobolMonitorView.name"));
		findTree.setFont(_viewFont);

		final Button add = new Button(dialog, SWT.PUSH);
		add.setText(DebugUIMessages.getString("CobolMonitorView.monitor"));
		GridData gridata = new GridData(SWT.LEFT, SWT.BEGINNING, true,
				false);
		add.setLayoutData(gridata);
		add.addSelectionListener(new SelectionAdapter() {
			// Monitor records the first selected result text, or null when nothing is selected,
			// and closes the dialog.
			public void widgetSelected(SelectionEvent e) {
				select = 1;
				if (findTree.getSelectionCount() == 0)
					srchElement = null;
				else
					srchElement = findTree.getSelection()[0].getText();

				dialog.close();
			}
		});

		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText(DebugUIMessages.getString("CobolMonitorView.cancel"));
		cancel.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, true, false));
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dialog.close();
			}
		});

		dialog.open();
		// List of names shared with each searchThread; the load-more handler appends every name it
		// shows, and the marker row when more remain.
		final Vector<String> vlist = new Vector<String>();
		class modifyListener implements ModifyListener {
			public searchThread search;

			// search invoked on every regexp modification
			public void modifyText(ModifyEvent e) {
				String srch = regexStr.getText().trim().toLowerCase();
				// A running search is only flagged; it checks kill after its pause and inside its
				// loops, then returns.
				if (search != null && search.isAlive()) {
					search.kill = true;
				}
				search = new searchThread(vlist, findTree, add);
				search.kill = false;
				search.srch = srch;
				search.start();
			}
		}

		final modifyListener mListener = new modifyListener();

		findTree.addListener(SWT.Selection, new Listener() {
			// the following is invoked when a result item is selected
			public void handleEvent(Event event) {
				final TreeItem item = (TreeItem) event.item;
				if (item != null) {
					// Selecting the load-more row removes it and appends the next batch of up to
					// 250 names from the last search's srchNamevals, starting at resultsCntr. The
					// marker is added again if more remain. With 600 results, one click shows
					// 250..499 and the second shows 500..599 without a marker.
					if (!item.getText().equalsIgnoreCase(loadMoreResults)) {
						add.setEnabled(true);
					} else {
						add.setEnabled(false);
						item.dispose();
						try {
							TreeItem lastItem = null;
							findTree.setRedraw(false);
							for (int i = resultsCntr, j = resultsCntr
									+ resultsLimit; i < j
									&& i < mListener.search.srchNamevals.length; i++) {
								vlist.add(mListener.search.srchNamevals[i]
										.getValueString());
								lastItem = new TreeItem(findTree, SWT.NONE);
								lastItem.setText(mListener.search.srchNamevals[i]
										.getValueString());
								resultsCntr++;
							}
							findTree.setSelection(lastItem);
						} catch (DebugException e) {
							e.printStackTrace();
						}
						if (resultsCntr < mListener.search.srchNamevals.length) {
							vlist.add(loadMoreResults);
							(new TreeItem(findTree, SWT.NONE))
									.setText(loadMoreResults);
						}
						findTree.setRedraw(true);
					}

				}
			}
		});

		regexStr.addModifyListener(mListener);
		// Setting empty text fires the modify listener, and the search thread it starts only
		// selects the first row, disables Monitor and stops on the empty filter.
		regexStr.setText("");

		Display display = Display.getDefault();
		// Nested event loop; the caller resumes only when a button or the window frame disposes
		// the dialog.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}

	/**
	 * Resolves srchElement to a target object in the current frame through
	 * _debug_getCobolHoverVariable, with an empty second argument. It sorts the object into 88
	 * level, Index or other and reads its children, occurs and dimension counts. Then it brings
	 * the view forward and adds the row to the view instance found by its ID. Any exception is
	 * swallowed, so a name that does not resolve adds nothing.
	 */
	private void doMonitorElement() {
		ElementInfo newElInfo = new ElementInfo();
		newElInfo.isVariable = true;
		newElInfo.isCobol = true;
		newElInfo.isInit = true;
		newElInfo.isEdit = true;
		newElInfo.name = srchElement;
		CDIVariable theFrame = (CDIVariable) currStackFrame.getTopVariable();
		IJavaObject varObj = null;
		try {
			varObj = (IJavaObject) theFrame.getValue();
		} catch (DebugException e2) {
			e2.printStackTrace();
		}
		IJavaValue addr = null;
		IJavaValue val = currDebugTarget.newValue(srchElement);
		addr = currDebugTarget
				.newValue("");
		newElInfo.varData = currDebugTarget
				.sendMessageIDE(
						viewTitle,
						currStackFrame,
						varObj,
						"_debug_getCobolHoverVariable",
						"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
						new IJavaValue[] { val, addr });
		try {
			int isIndex = 0;
			IJavaObject obj = (IJavaObject) newElInfo.varData;
			int children = 0, dimensions = 0;
			if (obj.getReferenceTypeName().equals(
					"com.welbenex.ecs.exec.Level88"))
				newElInfo.is88 = true;
			if (obj.getReferenceTypeName().equals(
					"com.welbenex.ecs.exec.Index"))
				isIndex = 1;
			// Index objects skip all count queries; 88 levels skip the children and occurs queries
			// but still read dimensions.
			if (isIndex == 0) {
				if (!newElInfo.is88) {
					children = Integer.parseInt(currDebugTarget.sendMessageIDE(
							viewTitle, currStackFrame, obj, "getChildrenCount",
							"()I", null).toString());
					if (children > 0)
						newElInfo.isGroup = true;
					newElInfo.occursVal = Integer.parseInt(currDebugTarget
							.sendMessageIDE(viewTitle, currStackFrame, obj,
									"occurs", "()I", null).toString());
				}
				dimensions = Integer.parseInt(currDebugTarget.sendMessageIDE(
						viewTitle, currStackFrame, obj, "dimensions", "()I",
						null).toString());
			}

			// An indexed item starts on element 1 in every dimension: dimensions 2 gives idxVal
			// [1, 1].
			if (dimensions > 0) {
				newElInfo.isIndexed = true;
				newElInfo.idxVal.clear();
				for (int i = 0; i < dimensions; i++) {
					newElInfo.idxVal.add(1);
				}
				newElInfo.dim = dimensions;
			}
			Object oVal = null;
			CDIDebugUIPlugin
					.getActivePage()
					.showView(
							"com.welbenex.ecd.debug.ui.views.CobolMonitorView");
			CobolMonitorView view = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView").getAdapter(CobolMonitorView.class);
			if (!newElInfo.is88) { // 88-levels skip the PIC/usage lookup
				String picUsage = "";
				if (newElInfo.isCobol && newElInfo.isVariable
						&& !newElInfo.isCluster && !newElInfo.is88) {
					try {
						String instVar = currDebugTarget
								.sendMessageIDE(viewTitle, currStackFrame,
										(IJavaObject) newElInfo.varData,
										"getQualifiedName",
										"()Ljava/lang/String;", null)
								.getValueString();
						String[] addtlInfo = getAddtlVarInfo(instVar);
						if (addtlInfo != null) {
							picUsage = addtlInfo[0];
							// The SMAP data marks this variable as a filler, so the row is
							// labelled FILLER and cannot be edited.
							if (addtlInfo[1].equalsIgnoreCase("true")) {
								srchElement = "FILLER";
								newElInfo.isEdit = false;
							}
						}
					} catch (DebugException e) {
						e.printStackTrace();
					}
				}
				view.addMonitorItem(srchElement, "", picUsage, newElInfo,
						children);
			}
			else{
				// An 88 level is labelled with the part of its name before "_OF_", for example
				// "[88] FLAG" for FLAG_OF_REC.
				view.addMonitorItem("[88] " + srchElement.split("_OF_")[0], "", "", newElInfo,
						children);
			}
			view.updateData();
		} catch (Exception e) {

		}

	}

	/**
	 * Looks up the PIC string and the filler flag of a variable in the SMAP variable tree of the
	 * current frame's source. It returns null with no frame, no SMAP info, no variable stack or no
	 * match. The qualified name is lower-cased and split on "_of_", and the search starts from the
	 * outermost qualifier, the last part.
	 */
	private String[] getAddtlVarInfo(String instanceVar) {
		if (currStackFrame == null)
			return null;
		String varArr[] = instanceVar.toLowerCase().split("_of_");
		CobolSmapProgInfo info = CobolEditor.getSmapProgInfo(currStackFrame
				.getSMAPSourcePath());
		if (info == null) {
			return null;
		}
		CobolVariableElement fileDataStack = info.getVariableStack();
		if (fileDataStack == null)
			return null;
		CobolVariableElement[] dataStack = fileDataStack.getChildren();
		String[] val;
		for (CobolVariableElement stackItem : dataStack) {
			CobolVariableElement[] rootItem = stackItem.getChildren();
			if (rootItem != null) {
				for (CobolVariableElement rItem : rootItem) {
					val = null;
					// Each root item of each stack entry is tried in turn, and the first match
					// found is returned. For "amt_of_rec_of_file" the search looks for file among
					// the root item's children, then rec, then amt.
					if ((val = searchVarInGroup(rItem, varArr.length - 1, varArr)) != null) {
						return val;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks one qualifier level per call from the end of varArr toward index 0. A child matches
	 * when the first space-separated token of its name equals the qualifier, ignoring case. Filler
	 * children are passed over. The result of the first matching child is returned without trying
	 * later siblings.
	 */
	private String[] searchVarInGroup(CobolVariableElement varItem,
			int varArrLenght, String varArr[]) {
		CobolVariableElement[] children = varItem.getChildren();
		if (children == null)
			return null;
		for (CobolVariableElement item : children) {
			if (!item.isFiller()) {
				String[] var = String.valueOf(item.getName()).split(" ");
				if (var[0].equalsIgnoreCase(varArr[varArrLenght])) {
					if (varArrLenght == 0) {
						boolean isFiller = item.isFiller();
						return new String[] {
								String.valueOf(item.getPicString()),
								String.valueOf(isFiller) };
					} else {
						varArrLenght--;
						return searchVarInGroup(item, varArrLenght, varArr);
					}
				}
			}
		}
		return null;
	}

	private void loadSettings() {
		projSettings = new DialogSettings("Project");
		filename = currDebugTarget
				.getLaunch()
				.getAttribute(
						IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY)
				+ "\\ProjSettings.xml";
		String projName = currDebugTarget
				.getLaunch()
				.getAttribute(
						IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME);
		try {
			String smapSrc = currStackFrame.getDeclaringTypeName().split(
					"_Prc_")[0];
			projSettings.load(filename);
			launchSettings = projSettings.getSection(projName + "@" + smapSrc);
			if (launchSettings != null) {
				String[] items = launchSettings.getArray("Monitors");
				if (items != null) {
					Object oVal = null;
					for (int i = 0; i < items.length; i++) {
						String[] itemFields = items[i].split("@@");
						ElementInfo newInfo = new ElementInfo();
						// deserialize returns the name that was saved, the qualified name or, for
						// an 88 level, its plain name, and that name is resolved again below.
						String elName = newInfo.deserialize(itemFields[2]);
						IJavaObject theFrame = (IJavaObject) ((CDIVariable) currStackFrame
								.getTopVariable()).getValue();
						oVal = null;
						IJavaValue val = currDebugTarget.newValue(elName);
						IJavaValue addr = currDebugTarget
								.newValue("");
						IJavaValue varData = currDebugTarget
								.sendMessageIDE(
										viewTitle,
										currStackFrame,
										theFrame,
										"_debug_getCobolHoverVariable",
										"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
										new IJavaValue[] { val, addr });
						newInfo.varData = varData;
						// A name that no longer resolves in the current frame is skipped, and the
						// restore goes on with the entries after it.
						if (varData instanceof JDINullValue || varData == null)
							continue;
						// The saved child count is passed on as is; addMonitorItem only checks
						// whether it is above zero.
						if (itemFields.length == 3 && newInfo.varData != null) {
							String picUsage = "";
							if (newInfo.isCobol && newInfo.isVariable
									&& !newInfo.isCluster && !newInfo.is88) {
								try {
									String instVar = currDebugTarget
											.sendMessageIDE(
													viewTitle,
													currStackFrame,
													(IJavaObject) newInfo.varData,
													"getQualifiedName",
													"()Ljava/lang/String;", null)
											.getValueString();
									String[] addtlInfo = getAddtlVarInfo(instVar);
									if (addtlInfo != null) {
										picUsage = addtlInfo[0];
										if (addtlInfo[1].equalsIgnoreCase("true")) {
											itemFields[0] = "FILLER";
											newInfo.isEdit = false;
										}
									}
								} catch (DebugException e) {
									e.printStackTrace();
								}
							}
							addMonitorItem(itemFields[0], "", picUsage, newInfo,
									Integer.parseInt(itemFields[1]));
						}
					}
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Writes one entry per top-level row: column 0 text, current child count and serialized info
	 * keyed by the qualified name, or the plain name for an 88 level. If reading any row fails,
	 * nothing is written. A row with 25 OCCURS slots has three range rows, so its count is 3.
	 */
	private void saveSettings() {
		String monItems[] = null;
		Object oVal = null;

		try {
			TreeItem[] items = varTree.getItems();
			monItems = new String[items.length];
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					ElementInfo elInfo = (ElementInfo) items[i].getData();
					IJavaObject tmpObj = (IJavaObject) elInfo.varData;
					IJavaValue qName;
					if (tmpObj.getReferenceTypeName().equals(
							"com.welbenex.ecs.exec.Level88"))
						qName = currDebugTarget.sendMessageIDE(viewTitle,
								currStackFrame, tmpObj, "getName",
								"()Ljava/lang/String;", null);
					else
						qName = currDebugTarget.sendMessageIDE(viewTitle,
								currStackFrame, tmpObj, "getQualifiedName",
								"()Ljava/lang/String;", null);

					monItems[i] = items[i].getText(0) + "@@"
							+ items[i].getItemCount() + "@@"
							+ elInfo.serialize(qName.getValueString());

				}
			}
		} catch (Exception e) {

			return;
		}
		try {
			projSettings = new DialogSettings("Project");
			filename = currDebugTarget
					.getLaunch()
					.getAttribute(
							IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY)
					+ "\\ProjSettings.xml";
			String projName = currDebugTarget
					.getLaunch()
					.getAttribute(
							IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME);
			String smapSrc = currStackFrame.getDeclaringTypeName().split(
					"_Prc_")[0];
			// Loading first keeps the other sections of the file, and addNewSection replaces this
			// program's section with the new list. If the load fails, for example because the file
			// does not exist yet, a fresh settings object holds only this section.
			try {
				projSettings.load(filename);
				launchSettings = projSettings.addNewSection(projName + "@"
						+ smapSrc);
			} catch (IOException e) {
				launchSettings = projSettings.addNewSection(projName + "@"
						+ smapSrc);
			}

			launchSettings.put("Monitors", monItems);
			projSettings.save(filename);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Builds the index in the form "(1, 2)" for idxVal [1, 2], or "" when not indexed. It then
	 * shows the hex detail from CobolDetailFormattersManager for that element, unless the pane is
	 * already disposed.
	 */
	private void setHexDetails(ElementInfo elInfo) {
		IJavaObject obj = (IJavaObject) elInfo.varData;
		String idxStr="";
		if (elInfo.isIndexed)
		{
			idxStr="(";
			for (int j = 0; j < elInfo.idxVal.size(); j++) {
				if (j!=0)
					idxStr=idxStr+", ";
				idxStr=idxStr+elInfo.idxVal.get(j);
			}
			idxStr=idxStr+")";
		}
		if (!varValueExp.isDisposed())
			varValueExp.setText(CobolDetailFormattersManager.getHexDetail(obj, idxStr, currStackFrame
					.getCobolThread()));
	}

	/**
	 * Refreshes only the rows on screen: starting at the top item's value cell, it hit-tests one
	 * item height lower each step until no row is found. With height 20 and the top at y 0, it
	 * probes y 0, 20, 40 and so on. Then it refreshes the detail pane for the selection.
	 */
	public void updateData() {
		if (isLoading)
			return;
		if (varTree == null || varTree.isDisposed() || varTree.getItemCount() == 0)
			return;
		TreeItem item;
		// getTopItem is safe to use here because the item count was checked to be above zero.
		int x = varTree.getTopItem().getBounds(1).x;
		int y = varTree.getTopItem().getBounds(1).y;
		int height = varTree.getItemHeight();
		do {
			item = varTree.getItem(new Point(x, y));
			if (item == null)
				break;
			updateVisibleData(item);
			y += height;

		} while (item != null);

		TreeItem[] selection = varTree.getSelection();
		if (selection.length > 0) {
			item = selection[0];
			ElementInfo elInfo = (ElementInfo) item.getData();
			if (elInfo.is88) {
				varValueExp.setText(item.getData(level88Key).toString());
			} else if (elInfo.isCobol && elInfo.isVariable) {
				setHexDetails(elInfo);
			} else {
				varValueExp.setText(item.getText(1));
			}
		}

	}

	/**
	 * On a row's first visit, isInit false, it works out the row's kind and sets up placeholders,
	 * OCCURS slots, editability and PIC column. On later visits it re-reads a leaf value when the
	 * view was edited or a suspend happened since the last read.
	 */
	private void updateVisibleData(TreeItem item) {
		ElementInfo elInfo = (ElementInfo) item.getData();
		if (elInfo != null && !elInfo.isInit) { // initialize variable
			elInfo.isInit = true;
			IJavaObject tmpObj = (IJavaObject) elInfo.varData;
			boolean isArray = false;
			int isIndex = 0;
			try {
				int children = 0;
				IJavaValue isArr = null;
				// Index objects get no getChildrenCount call and stay at zero children.
				if (tmpObj.getReferenceTypeName().equals(
						"com.welbenex.ecs.exec.Index"))
					isIndex = 1;
				else {
					isArr = currDebugTarget.sendMessageIDE(viewTitle,
							currStackFrame, tmpObj, "getChildrenCount", "()I",
							null);
					children = Integer.parseInt(isArr.toString());
				}
				if (children > 0) { // tree item is a group
					elInfo.isGroup = true;
					int dim = Integer.parseInt(currDebugTarget.sendMessageIDE(
							viewTitle, currStackFrame, tmpObj, "dimensions",
							"()I", null).toString());
					boolean isOCCURS = Boolean.parseBoolean(currDebugTarget
							.sendMessageIDE(viewTitle, currStackFrame, tmpObj,
									"isArray", "()Z", null).toString());
					// A group that is an array with a dimension count different from the one
					// already indexed in elInfo still has an unindexed OCCURS level. Top-level dim
					// 1 against elInfo.dim 0 gets slots. A slot child whose copied dim already
					// equals 1 gets a placeholder instead.
					if (isOCCURS && dim != elInfo.dim) {
						isArray = true;
						elInfo.isOccurs = true;
					} else
						(new TreeItem(item, SWT.NONE)).setText(0, expandFiller);
				} else { // tree item not group
					int dim = 0;
					if (elInfo.isIndexed) {
						dim = Integer.parseInt(currDebugTarget.sendMessageIDE(
								viewTitle, currStackFrame, tmpObj,
								"dimensions", "()I", null).toString());
						boolean isOCCURS = Boolean.parseBoolean(currDebugTarget
								.sendMessageIDE(viewTitle, currStackFrame,
										tmpObj, "isArray", "()Z", null)
								.toString());
						if (isOCCURS && dim != elInfo.dim) {
							isArray = true;
							elInfo.isOccurs = true;
						} else {
							// An indexed leaf with no further dimension shows its element value.
							// It gets an 88-level placeholder when it has conditionals.
							item.setText(1, getIndexedValue(elInfo));
							isArr = currDebugTarget.sendMessageIDE(viewTitle,
									currStackFrame, tmpObj, "isConditional",
									"()Z", null);
							boolean isCond = Boolean.parseBoolean(isArr
									.toString());
							if (isCond)
								(new TreeItem(item, SWT.NONE))
										.setText(0, level88Expandfiller);

						}
					} else {
						if (isIndex == 0)
							isArr = currDebugTarget.sendMessageIDE(viewTitle,
									currStackFrame, tmpObj, "isArray", "()Z",
									null);
						if (isIndex == 0
								&& Boolean.parseBoolean(isArr.toString()) == true) {
							isArray = true;
							elInfo.isOccurs = true;
						} else if (isIndex == 1) {
							item.setText(
									1,
									getVariableValue(currDebugTarget
											.sendMessageIDE(viewTitle,
													currStackFrame, tmpObj,
													"toText",
													"()Ljava/lang/String;",
													null).getValueString()));
						} else {
							item.setText(1, getVariableValue(tmpObj));
							isArr = currDebugTarget.sendMessageIDE(viewTitle,
									currStackFrame, tmpObj, "isConditional",
									"()Z", null);
							boolean isCond = Boolean.parseBoolean(isArr
									.toString());
							if (isCond)
								(new TreeItem(item, SWT.NONE))
										.setText(0, level88Expandfiller);
						}
					}

				}

				// A new OCCURS level adds one dimension, with 0 as the index placeholder that slot
				// expansion sets later. The bare name is kept for slot labels, and the row is
				// relabelled "NAME occurs N times" before its range rows are built.
				if (isArray) {
					if (elInfo.isVariable && !elInfo.isGroup
							&& !elInfo.isOccurs) {
						item.setText(1, getVariableValue(tmpObj));
					}
					elInfo.dim++;
					elInfo.idxVal.add(0);

					String occursStr = currDebugTarget
							.sendMessageIDE(viewTitle, currStackFrame, tmpObj,
									"occurs", "()I", null).toString();
					int slots = Integer.parseInt(occursStr);
					elInfo.occursVal = slots;
					elInfo.name = item.getText(0);
					item.setText(0, item.getText(0) + " occurs " + slots
							+ " times");
					doOccursSlots(item, elInfo);

				}

			} catch (DebugException e) {
				e.printStackTrace();
			}
			// Only plain COBOL leaf variables become editable; groups and OCCURS rows are not.
			if (elInfo.isCobol && elInfo.isVariable && !elInfo.isGroup
					&& !elInfo.isOccurs) {
				elInfo.isEdit = true;
			}

			if (elInfo.isCobol && elInfo.isVariable && !elInfo.isCluster
					&& !elInfo.is88) { // can be a FILLER variable
				try {
					String instVar = currDebugTarget
							.sendMessageIDE(viewTitle, currStackFrame, tmpObj,
									"getQualifiedName", "()Ljava/lang/String;",
									null).getValueString();
					String[] addtlInfo = getAddtlVarInfo(instVar);
					if (addtlInfo != null) {
						// Column 2 gets the PIC/usage string found in the SMAP data.
						item.setText(2, addtlInfo[0]);
						if (addtlInfo[1].equalsIgnoreCase("true")) {
							item.setText(0, "FILLER");
							elInfo.isEdit = false;
						}
					}
				} catch (DebugException e) {
					e.printStackTrace();
				}
			}

		} else {
			// A leaf is re-read when this view's own edit event is being handled, or when the last
			// suspend is no older than its last read. A row read at t=100 is re-read after a
			// suspend at t=150. A row edited at t=200 waits for the next suspend.
			if (elInfo != null && elInfo.isVariable && !elInfo.isGroup
					&& !elInfo.isOccurs
					&& (externalViewUpdate == true || debugTimeStamp >= elInfo.lastUpdate)) {
				IJavaObject tmpObj = (IJavaObject) elInfo.varData;
				String val = null;
				if (elInfo.is88) {
					IJavaValue jName = null;
					try {
						if (elInfo.isIndexed) {
							IJavaValue idxVal = currDebugTarget.newValue(item
									.getData(idxKey).toString());
							jName = currDebugTarget.sendMessageIDE(viewTitle,
									currStackFrame, tmpObj, "getNameValue",
									"(Ljava/lang/String;)Ljava/lang/String;",
									new IJavaValue[] { idxVal });
						} else
							jName = currDebugTarget.sendMessageIDE(viewTitle,
									currStackFrame, tmpObj, "getNameValue",
									"()Ljava/lang/String;", null);
						// getNameValue returns "name:value"; only the part after the first ':'
						// goes to the value cell.
						val = jName.getValueString().split(":")[1];
					} catch (DebugException e) {
						e.printStackTrace();
					}

				} else {
					if (elInfo.isIndexed)
						val = getIndexedValue(elInfo);
					else
						val = getVariableValue(tmpObj);
				}
				if (item.getText(1).compareTo(val) != 0) {
					// A change is painted red only if the row had been read before, lastUpdate not
					// 0, so a row's first fill is not marked as a change.
					if (elInfo.lastUpdate != 0) {
						item.setForeground(1, item.getDisplay()
								.getSystemColor(SWT.COLOR_RED));
						colorList.add(item);
					}
					item.setText(1, val);
					elInfo.lastUpdate = (new Date()).getTime();
				}
			}
		}
	}

	/**
	 * Splits an OCCURS table into range rows of ten slots plus one row for any remainder, each
	 * with a placeholder and the range in start and end. occursVal 25 gives ranges 1-10 and 11-20,
	 * then 21-25. isInit is set on each range info so updateVisibleData does not treat it as a new
	 * variable.
	 */
	void doOccursSlots(TreeItem item, ElementInfo elInfo) {
		int timesDiv = elInfo.occursVal / 10;
		if (timesDiv > 0) // 10 or more slots
		{
			for (int i = 1; i <= timesDiv; i++) {
				TreeItem occItem = new TreeItem(item, SWT.NONE);
				TreeItem occItemChild = new TreeItem(occItem, SWT.NONE);
				occItemChild.setText(0, expandFiller);
				int finalCnt = i * 10;
				int initCnt = finalCnt - 9;
				occItem.setText(0, elInfo.name + "[" + initCnt + "-"
						+ finalCnt + "]");
				ElementInfo occInfo = new ElementInfo(elInfo);
				occInfo.start = initCnt;
				occInfo.end = finalCnt;
				occInfo.isInit = true;
				occInfo.isCluster = true;
				occInfo.name = elInfo.name;
				occItem.setData(occInfo);
			}
		}
		int timesMod = elInfo.occursVal % 10;
		if (timesMod > 0) // less than 10 slots
		{
			TreeItem occItem = new TreeItem(item, SWT.NONE);
			TreeItem occItemChild = new TreeItem(occItem, SWT.NONE);
			occItemChild.setText(0, expandFiller);
			occItem.setText(0, elInfo.name + "[" + (timesDiv)
					+ 1 + "-" + timesDiv
					+ timesMod + "]");
			ElementInfo occInfo = new ElementInfo(elInfo);
			// The remainder range starts after the last full block: timesDiv 2 and timesMod 5 give
			// start 21, end 25.
			occInfo.start = timesDiv * 10 + 1;
			occInfo.end = timesDiv * 10 + timesMod;
			occInfo.isInit = true;
			occInfo.isCluster = true;
			occInfo.name = elInfo.name;
			occItem.setData(occInfo);
		}
	}

	/**
	 * Sends the index string "i,j," to the target's getIndexedValue. If the target returns null,
	 * it gives the localized error text with the index string instead of a value.
	 */
	String getIndexedValue(ElementInfo info) {
		IJavaObject obj = (IJavaObject) info.varData;
		String idxStr = "";
		for (int j = 0; j < info.idxVal.size(); j++) {
			idxStr = idxStr + info.idxVal.get(j) + ",";
		}

		IJavaValue idxVal = currDebugTarget.newValue(idxStr);
		IJavaValue rVal = currDebugTarget.sendMessageIDE(viewTitle,
				currStackFrame, obj, "getIndexedValue",
				"(Ljava/lang/String;)Ljava/lang/String;",
				new IJavaValue[] { idxVal });
		if (!(rVal instanceof JDINullValue) && rVal != null) {
			return rVal.toString();
		}

		return DebugUIMessages.getString("CobolMonitorView.idxValueExtractErr") + idxStr + " !!!>";
	}

	/**
	 * Loads the monitor font and sets up the stack container. Pages, the selection listener and
	 * the first frame binding are created later by the part listener, when partOpened fires for
	 * this view.
	 */
	public void createPartControl(Composite parent) {

		final String pref = CobolPlugin.getDefault().getPreferenceStore()
				.getString("CobolIDEFontsPrefPage.MonitorViewFont");
		String[] fd = pref.split("::");
		_viewFont = new Font(parent.getDisplay(), fd[0], Integer.valueOf(fd[1]),
				Integer.valueOf(fd[2]));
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

			// Closing the view stops debug event handling and removes the Debug view selection
			// listener.
			public void partClosed(IWorkbenchPartReference partRef) {
				if (partRef
						.getId()
						.equalsIgnoreCase(
								"com.welbenex.ecd.debug.ui.views.CobolMonitorView")) {
					updateTree = false;
					getSite().getPage().removeSelectionListener(listener);
				}
			}

			public void partDeactivated(IWorkbenchPartReference partRef) {

			}

			// Opening the view starts event handling and selection tracking and adds the blank
			// "@FILLER@" page as top control. If the Debug view already has a COBOL frame
			// selected, it binds to that frame and builds its page.
			public void partOpened(IWorkbenchPartReference partRef) {

				if (partRef
						.getId()
						.equalsIgnoreCase(
								"com.welbenex.ecd.debug.ui.views.CobolMonitorView")) {
					updateTree = true;
					getSite().getPage().addSelectionListener(listener);
					page = new Composite(basePanel, SWT.NONE);
					page.setLayout(new FillLayout());
					baseLayout.topControl = page;
					basePanel.layout();
					progTreeMap.put("@FILLER@", page);

					ISelection sel = getSite()
							.getPage()
							.getSelection(
									"org.eclipse.debug.ui.DebugView");
					if (sel instanceof IStructuredSelection) {

						Object viewSel = ((IStructuredSelection) sel)
								.getFirstElement();
						if (viewSel instanceof ICobolStackFrame) {
							Date date = new Date();
							debugTimeStamp = date.getTime();
							CDIStackFrame stack = (CDIStackFrame) viewSel;
							currStackFrame = stack;
							currDebugTarget = currStackFrame
									.getCDIDebugTarget();							
							createProgTreeView(stack.getUniqueProgID(),
									stack.getSMAPSourcePath());
						}
					}
				}
			}

			public void partHidden(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolMonitorView"))
					viewVisible = false;
			}

			// When the view becomes visible, it binds to the frame selected in the Debug view. It
			// reuses that program's page if the page is still alive, or builds one, and then
			// refreshes.
			public void partVisible(IWorkbenchPartReference partRef) {

				if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolMonitorView")) {
					viewVisible = true;
					ISelection sel = getSite()
							.getPage()
							.getSelection("org.eclipse.debug.ui.DebugView");
					if (sel instanceof IStructuredSelection) {

						Object viewSel = ((IStructuredSelection) sel)
								.getFirstElement();
						if (viewSel instanceof ICobolStackFrame) {
							Date date = new Date();
							debugTimeStamp = date.getTime();
							CDIStackFrame stack = (CDIStackFrame) viewSel;
							currStackFrame = stack;
							currDebugTarget = currStackFrame
									.getCDIDebugTarget();
							Composite prevPage = progTreeMap.get(stack
									.getUniqueProgID());
							if (prevPage == null || prevPage.isDisposed()) {
								createProgTreeView(stack.getUniqueProgID(),
										stack.getSMAPSourcePath());
							} else {
								// The reused page has one SashForm child holding the Tree and
								// Text; the fields are pointed back at them so listeners and
								// updateData act on this page.
								Control[] comArr = prevPage.getChildren();
								Composite com0 = (SashForm) comArr[0];
								comArr = com0.getChildren();
								for (int i = 0; i < comArr.length; i++) {
									if (comArr[i] instanceof Tree)
										varTree = (Tree) comArr[i];
									if (comArr[i] instanceof Text)
										varValueExp = (Text) comArr[i];
								}
								baseLayout.topControl = prevPage;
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
	 * Returns the COBOL frame adapter of the current debug context, or null when there is no
	 * context or it does not adapt.
	 */
	protected ICobolStackFrame getFrame() {
		IAdaptable adaptable = DebugUITools.getDebugContext();
		ICobolStackFrame frame = null;
		if (adaptable != null) {
			frame = adaptable
					.getAdapter(ICobolStackFrame.class);
		}
		return frame;
	}

	/**
	 * Same lookup as getFrame for the COBOL debug target.
	 */
	protected ICobolDebugTarget getDebugTarget() {
		IAdaptable adaptable = DebugUITools.getDebugContext();
		ICobolDebugTarget debugtarget = null;
		if (adaptable != null) {
			debugtarget = adaptable
					.getAdapter(ICobolDebugTarget.class);
		}
		return debugtarget;
	}

	public void setFocus() {
		if (varTree != null && !varTree.isDisposed())
			varTree.setFocus();
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		// Only the first event of each set is examined.
		if (events == null || events.length == 0 || events[0] == null
				|| events[0].getSource() == null)
			return;
		try {
			if (events[0].getSource() instanceof CDIDebugTarget
					&& updateTree) {
				// a value was edited in this view
				if (events[0].getKind() == DebugEvent.MODEL_SPECIFIC
						&& events[0].getDetail() == 1) {

					// updateData touches widgets, so it runs on the display thread with
					// externalViewUpdate set, making every visible leaf re-read. The flag is
					// cleared again after it.
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							externalViewUpdate = true;
							updateData();
							externalViewUpdate = false;

						}
					});
					return;
				} else if (events[0].getKind() == DebugEvent.CREATE) {
					newProgStack = true;
				} else if (events[0].getKind() == DebugEvent.TERMINATE) {
					if (currStackFrame == null)
						return;

					// Pages whose program ID key starts with the terminating source's hash code
					// are disposed later on the display thread. They are removed from the map at
					// once through the iterator, which avoids a concurrent modification error.
					final String progHash = String.valueOf(events[0]
							.getSource().hashCode());
					Iterator<Map.Entry<String, Composite>> it = progTreeMap
							.entrySet().iterator();
					while (it.hasNext()) {
						String key = it.next().getKey();
						if (key.startsWith(progHash)) {
							final Composite termPage = progTreeMap.get(key);
							if (termPage != null) {
								Display.getDefault().asyncExec(new Runnable() {

									@Override
									public void run() {
										termPage.dispose();
									}
								});

							}
							it.remove();
						}
					}
					
					// After a terminate the blank "@FILLER@" page is brought back to the top.
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							page = progTreeMap.get("@FILLER@");
							baseLayout.topControl = page;
							basePanel.layout();

						}
					});
					currDebugProg = "";
				}
			}
		} catch (NullPointerException e) {
			return;
		}

		// Suspends after a step or breakpoint re-stamp debugTimeStamp so stale rows are re-read. A
		// page switch happens only when the view is visible and a new program started or the top
		// frame object changed; otherwise the current page is refreshed if its frame is suspended.
		if ((events[0].getDetail() == DebugEvent.STEP_END || events[0]
				.getDetail() == DebugEvent.BREAKPOINT)
				&& events[0].getSource() instanceof CDIThread
				&& updateTree
				&& events[0].getKind() == DebugEvent.SUSPEND) {
			CDIThread currThread = (CDIThread) events[0].getSource();
			try {
				if (currThread.getStackFrames().length > 0) {
					Date date = new Date();
					debugTimeStamp = date.getTime();
					boolean isNewSf = false;
					// Frames are compared by identity; any new top frame object counts as a frame
					// change.
					if ((CDIStackFrame) currThread.getTopStackFrame() != currStackFrame) {
						currStackFrame = (CDIStackFrame) currThread
								.getTopStackFrame();
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						isNewSf = true;
					}
					if (currThread.getTopStackFrame() != null && viewVisible
							&& (newProgStack || isNewSf)) {
						newProgStack = false;
						currStackFrame = (CDIStackFrame) currThread
								.getTopStackFrame();
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						debugTimeStamp = (new Date()).getTime();

						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								Composite prevPage = progTreeMap
										.get(currStackFrame.getUniqueProgID());
								if (prevPage == null || prevPage.isDisposed()) {
									createProgTreeView(
											currStackFrame.getUniqueProgID(),
											currStackFrame.getSMAPSourcePath());

								} else {
									Control[] comArr = prevPage.getChildren();
									Composite com0 = (SashForm) comArr[0];
									comArr = com0.getChildren();
									for (int i = 0; i < comArr.length; i++) {
										if (comArr[i] instanceof Tree)
											varTree = (Tree) comArr[i];
										if (comArr[i] instanceof Text)
											varValueExp = (Text) comArr[i];
									}
									baseLayout.topControl = prevPage;
									basePanel.layout();
									refreshData();

								}

							}
						});

					} else if (viewVisible && currStackFrame != null
							&& currStackFrame.isSuspended()) {
						refreshData();
					}

				}
			} catch (DebugException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Paints the rows marked as changed back to black, clears the list, and refreshes, which may
	 * mark new changes. A timer then does the same reset again after ten seconds, so a change
	 * stays red until the next refresh or for up to ten seconds. timerExec must be called on the
	 * display thread, so it is scheduled through asyncExec.
	 */
	void refreshData() {
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < colorList.size(); i++) {
					TreeItem item = colorList.get(i);
					if (!item.isDisposed())
						item
								.setForeground(
										1,
										item
												.getDisplay()
												.getSystemColor(
														SWT.COLOR_BLACK));
				}
				colorList.clear();
				updateData();
			}
		});
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				Display.getDefault().timerExec(10000, new Runnable() {
					public void run() {
						for (int i = 0; i < colorList.size(); i++) {
							TreeItem item = colorList.get(i);
							if (!item.isDisposed())
								item
										.setForeground(
												1,
												item
														.getDisplay()
														.getSystemColor(
																SWT.COLOR_BLACK));
						}
						colorList.clear();
					}
				});
			}
		});
	}

	/**
	 * Follows selections in the Debug view only. A COBOL frame whose program ID contains ':' and
	 * differs from currDebugProg becomes the current program; while the view is visible, its page
	 * is reused or built and refreshed.
	 */
	ISelectionListener listener = new ISelectionListener() {
		public void selectionChanged(final IWorkbenchPart sourcepart,
				final ISelection sel) {

			if (!(sel instanceof IStructuredSelection))
				return;

			IStructuredSelection structSel = (IStructuredSelection) sel;
			Object selectedObject = structSel.getFirstElement();

			if (!sourcepart.getSite().getId()
					.equalsIgnoreCase("org.eclipse.debug.ui.DebugView"))
				return;

			if (selectedObject instanceof ICobolStackFrame) { // stack frame
				isCobolStack = true;
				CDIStackFrame selFrame = (CDIStackFrame) selectedObject;
				String progName = selFrame.getUniqueProgID();
				if (progName.indexOf(':') == -1)
					return;
				if (!progName.equalsIgnoreCase(currDebugProg)) {
					currDebugProg = progName;
					if (viewVisible) {
						Date date = new Date();
						debugTimeStamp = date.getTime();
						currStackFrame = selFrame;
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						Composite prevPage = progTreeMap.get(currStackFrame
								.getUniqueProgID());
						// Only an absent entry builds a page here; a page that exists but is
						// disposed is not brought back to the top.
						if (prevPage == null) {
							createProgTreeView(currStackFrame.getUniqueProgID(),
									currStackFrame.getSMAPSourcePath());
						} else {
							if (!prevPage.isDisposed()) {
								Control[] comArr = prevPage.getChildren();
								Composite com0 = (SashForm) comArr[0];
								comArr = com0.getChildren();
								for (int i = 0; i < comArr.length; i++) {
									if (comArr[i] instanceof Tree)
										varTree = (Tree) comArr[i];
									if (comArr[i] instanceof Text)
										varValueExp = (Text) comArr[i];
								}
								baseLayout.topControl = prevPage;
								basePanel.layout();
							}
						}
						updateData();

					}
				}

			} else {
				isCobolStack = false;
				return;
			}
		}

	};

	/**
	 * Removes the part listener and the debug event listener, and resets the remembered program so
	 * later selections are handled again.
	 */
	public void dispose() {
		getSite().getPage().removePartListener(cobolVarViewPartListener);
		DebugPlugin.getDefault().removeDebugEventListener(this);
		currDebugProg = "";
	}

	/**
	 * Formats a target variable for the value column. A pointer shows getPointerString without its
	 * first and last characters. A type matching the array mask shows its elements. Anything else
	 * uses toValueString, wrapped in quotes when the type is 0. If the type calls fail, it falls
	 * back to the target's toString, or "????" when that is null. Non-object input uses its own
	 * toString, null gives null, and other exceptions give "<?>".
	 */
	public String getVariableValue(Object varValue) {
		try {

			if (varValue instanceof IJavaObject) {
				Object oVal = null;
				IJavaValue typeVal;
				int genType = 0;
				ICobolVariable cv;
				String value;
				IJavaObject javaObject = (IJavaObject) varValue;

				try {
					boolean isPtr = Boolean.parseBoolean(currDebugTarget
							.sendMessageIDE(viewTitle, currStackFrame,
									javaObject, "isUsagePointer", "()Z", null)
							.getValueString());
					if (isPtr) {
						String ptrStr = currDebugTarget.sendMessageIDE(
								viewTitle, currStackFrame, javaObject,
								"getPointerString", "()Ljava/lang/String;",
								null).toString();
						return ptrStr.substring(1, ptrStr.length() - 1);
					}
					typeVal = currDebugTarget.sendMessageIDE(viewTitle,
							currStackFrame, javaObject, "getType", "()I", null);
				} catch (DebugException e) {
					cv = (ICobolVariable) varValue;
					if (cv.getJavaVariable().getValue() instanceof JDINullValue) {
						return ((IJavaValue) javaObject).getValueString();
					}
					IJavaValue val = currDebugTarget.sendMessageIDE(
							viewTitle, currStackFrame, javaObject,
							"toString", "()Ljava/lang/String;",
							null);
					if (val == null) {
						return "????";
					}
					return val.getValueString();
				}
				if (typeVal != null) {
					int stackType = Integer.parseInt(typeVal.getValueString());
					genType = stackType;
					// Type 69 passes the mask test, because 69 & 112 is 64; type 16 does not,
					// because 16 & 112 is 16.
					if ((stackType & 112) == 64) {
						ICobolObject object = (ICobolObject) javaObject;
						IJavaValue arrayValue = currDebugTarget
								.sendMessageIDE(viewTitle, currStackFrame,
										javaObject, "getElements",
										"()[Ljava/lang/Object;", null);
						if (arrayValue != null) {
							IJavaArray array = (IJavaArray) object
									.getCobolVariable().createCobolValue(
											arrayValue);
							return "[" + getArrayValues(genType, array);
						}
					}
				}
				value = getObjectValue(genType, javaObject, true);
				if (genType == 0)
					value = "\"" + value + "\"";
				return value;
			}
			if (varValue != null) {
				return varValue.toString();
			}
			return null;
		} catch (Exception e) {
		}

		return "<?>";
	}

	/**
	 * Joins array elements with commas and a closing bracket; the caller supplies the opening one.
	 * Element 0 is skipped and at most 99 elements are shown, with "...]" when there are more than
	 * 100. Nested arrays recurse, and values that are not objects show as '.'. Four values give
	 * "b,c,d]". Any exception yields null.
	 */
	protected String getArrayValues(int type, IJavaArray array) {
		Object oVal = null;
		String bufStr = "";
		try {
			IJavaValue[] values = array.getValues();
			for (int i = 1; i < values.length && i < 100; i++) {
				IJavaValue value = values[i];
				if (i != 1)
					bufStr = bufStr + ',';
				if (value instanceof IJavaArray) {
					bufStr = bufStr + "["
							+ getArrayValues(type, (IJavaArray) value);
				} else if (value instanceof IJavaObject) {
					bufStr = bufStr
							+ getObjectValue(type, (IJavaObject) value, false);
				} else {
					bufStr = bufStr + '.';
				}
			}

			if (values.length > 100)
				bufStr = bufStr + "...]";
			else
				bufStr = bufStr + "]";
			return bufStr;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Takes the target's toValueString, cuts it to 1024 characters plus "..." and replaces NUL
	 * characters with U+2B1C so they are visible. Any exception yields null.
	 */
	protected String getObjectValue(int type, IJavaObject javaObject,
			boolean paddFlag) {
		try {
			IJavaValue javaValue = currDebugTarget.sendMessageIDE(viewTitle,
					currStackFrame, javaObject, "toValueString",
					"()Ljava/lang/String;", null);
			String value = javaValue.getValueString();

			final int maxLength = 1024;
			if (value.length() > maxLength) {
				value = value.substring(0, maxLength) + "...";
			}

			return value.replace('\0', '\u2B1C');
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Search worker started for each filter change. It pauses 700 ms so faster typing supersedes
	 * it through kill. All list and tree work is then done inside syncExec on the display thread.
	 * srchNamevals keeps the target's matching names for the dialog's load-more handler.
	 */
	class searchThread extends Thread {
		List<String> list;
		List<String> searchList = new ArrayList<String>();
		Tree tree;
		public boolean kill;
		public String srch;
		IValue[] srchNamevals;
		Button add;

		public searchThread(List<String> list, Tree tree, Button add) {
			this.list = list;
			this.tree = tree;
			this.add = add;
		}

		public void run() {
			if (list == null || tree == null)
				return;
			// The SWT calls in this method go through the display thread; only the wait runs on
			// this worker thread.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					if (tree.isDisposed())
						return;
					if (tree.getItemCount() > 0) {
						final TreeItem firstItem = tree.getItem(0);
						tree.setSelection(firstItem);
					}
					add.setEnabled(false);
				}
			});
			try {
				// subList returns a view backed by the dialog's vlist, so the removals below also
				// take entries out of vlist.
				searchList = list.subList(0, list.size());
				final boolean isVarbodyExp = true;
				// An empty filter stops after the first display step, which only selects the first
				// row and disables Monitor.
				if (srch == null || srch.length() == 0)
					return;
				
				// The pause is the debounce: a newer keystroke sets kill during it, and this
				// search then returns without touching the tree.
				sleep(700);
				if (kill || tree.isDisposed())
					return;

				Display.getDefault().syncExec(new Runnable() {
				public void run() {
				try {
				List<String> sublist = new ArrayList<String>();

				int i = 0;
				// Entries are taken out of the shared list into sublist. While srchNamevals is
				// still null, the whole sublist is added to the tree each time an entry matches
				// the filter.
				while (true) {
					if (kill || i >= searchList.size()) {
						if (kill)
							break;
						if (i >= searchList.size()) {
							break;
						} else
							i = 0;
					} else {
						String s = searchList.get(i);
						i++;
						searchList.remove(s);
						sublist.add(s);
						if (s.toLowerCase().indexOf(srch) != -1) {
							sleep(0);
							if (isVarbodyExp && (srchNamevals == null)) {
								for (int j = 0; j < sublist.size(); j++) {
									if (!tree.isDisposed())
										new TreeItem(tree, SWT.NONE)
												.setText(sublist.get(j));
									else
										return;
								}
							}
						}
					}
				}

				// Starts a new query: the tree is cleared and the target is asked for top-level
				// variables matching the upper-cased filter. Up to 250 are added. Names already in
				// sublist are skipped, and j is reduced so the cap counts only added rows. 300
				// results with none in sublist give 250 rows plus the load-more marker.
				resultsCntr = 0;
				srchNamevals = null;
				if (isVarbodyExp) {
					if (tree.isDisposed())
						return;
					tree.removeAll();
					srchNamevals = currDebugTarget
							.getTopLevelVariables(srch.toUpperCase());		
					for (int j = 0, d = 0; j < resultsLimit
							&& d < srchNamevals.length; j++, d++) {
						if (kill || tree.isDisposed()) {
							return;
						}
						if (sublist.contains(srchNamevals[d].getValueString())) {
							sublist.remove(srchNamevals[d].getValueString());
							j--;
							continue;
						}
						new TreeItem(tree, SWT.NONE).setText(srchNamevals[d]
								.getValueString());
						resultsCntr++;
					}
					if (srchNamevals != null
							&& srchNamevals.length > resultsLimit) {
						new TreeItem(tree, SWT.NONE).setText(loadMoreResults);
					}
				}

				// Matching names from sublist go back into the tree and the shared list, except
				// one equal to the first row's text.
				for (i = 0; i < sublist.size(); i++) {
					if (kill || tree.isDisposed()) {
						return;
					}
					if (sublist.get(i).toLowerCase().indexOf(srch) != -1) {
							if (tree.getItem(0).getText()
									.equalsIgnoreCase(sublist.get(i))) {
								continue;
							}
							searchList.add(sublist.get(i));
							new TreeItem(tree, SWT.NONE).setText(sublist.get(i));
						}
				}
				if (tree.isDisposed())
					return;
				// A non-empty result selects its first row and enables Monitor, so it can be
				// pressed without clicking a row.
				if (tree.getItemCount() > 0) {
					tree.setSelection(tree.getItem(0));
					add.setEnabled(true);
				}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (DebugException e) {
					e.printStackTrace();
				}
				}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
