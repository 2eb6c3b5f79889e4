package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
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
import com.welbenex.ecd.ui.text.CobolTextTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The COBOL context debug view displays and allows editing of variables for all
 * stack frames in a COBOL program.
 * 
 */

public class CobolContextView extends ViewPart implements IDebugEventSetListener, ICobolRuntime {
	Tree varTree;
	/**
	 * Tree of variables for the program shown on top; reassigned whenever another program's panel
	 * is swapped in, so it always points at the visible panel's tree.
	 */
	Text varValueExp;
	SashForm sashForm;

	/**
	 * Set by the part listener on partVisible/partHidden; selection and step events only rebuild
	 * or refresh panels while this is true.
	 */
	Boolean viewVisible = false;
	/**
	 * True only between partOpened and partClosed of this view; debug events are ignored while
	 * false.
	 */
	Boolean updateTree;
	Boolean isCobolStack;
	IPartListener2 cobolVarViewPartListener;
	Composite basePanel;
	StackLayout baseLayout;
	Composite page;

	Map<String, Composite> progTreeMap;
	CDIStackFrame currStackFrame;
	CDIDebugTarget currDebugTarget;

	int xcursor;
	int ycursor;

	DialogSettings projSettings;
	IDialogSettings launchSettings;
	String filename;
	IResource cobolFile;
	Font _viewFont;

	private static String level88Key = "level88";
	private static String varIndicator = "varIndicator";
	private static String contextKey = "context";
	private static String fileIDKey = "FileId";
	private static String fileLineKey = "FileLine";
	private static String outLineKey = "OutLine";

	/** The context view title, passed along with each message sent to the runtime */
	static final String viewTitle = DebugUIMessages.getString("CobolContextView.viewTitle"); //$NON-NLS-1$

	/**
	 * The same map object is stored on the visible tree under contextKey, so changes made here
	 * show up in that tree's data. It is keyed by each row's column 0 text, which is why every
	 * lookup uses getText(0).
	 */
	Map<String, exprInfo> currContextVars;
	/**
	 * Set by a CREATE event so that the next suspend switches panels even when the top frame
	 * object has not changed.
	 */
	boolean newProgStack = false;
	/**
	 * Qualified names seen again during the latest extraction; refreshData marks their rows with
	 * indicator 1 so they are not removed as stale.
	 */
	ArrayList<String> repeatVars = new ArrayList<String>();

	/** Used to avoid processing the same program twice */
	String currDebugProg;

	/**
	 * The context view constructor.
	 */
	public CobolContextView() {
		// listen to debug events
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/**
	 * The selection listener is used to intercept user selection of a particular COBOL program block within the
	 * debugger view.
	 */
	ISelectionListener listener = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {

			if (!(selection instanceof IStructuredSelection)) {
				return;
			}
			Object input = ((IStructuredSelection) selection).getFirstElement();

			String sourcePartString = sourcepart.getSite().getId();

			if (!sourcePartString.equalsIgnoreCase("org.eclipse.debug.ui.DebugView")) {
				return;
			}

			if (input instanceof ICobolStackFrame) {
				isCobolStack = true;
				// Only IDs containing ':' are handled; other IDs leave the view unchanged.
				// Re-selecting the current program does nothing until currDebugProg is reset on
				// terminate or dispose.
				String newProg = ((CDIStackFrame) input).getUniqueProgID();

				// Avoid processing the same program twice
				if (newProg.indexOf(':') != -1 && !newProg.equalsIgnoreCase(currDebugProg)) {
					currDebugProg = newProg;

					if (viewVisible) {
						long startTime = new Date().getTime();
						currStackFrame = (CDIStackFrame) input;
						currDebugTarget = currStackFrame.getCDIDebugTarget();

						Composite theComposite = progTreeMap.get(currStackFrame.getUniqueProgID());

						if (theComposite == null) {
							// need to create a new context stack panel for this debug program
							createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
						} else {
							// map the local variables
							if (!theComposite.isDisposed()) {
								// Panels built by createProgTreeView have a SashForm as first
								// child that holds the Tree and the detail Text. The "@FILLER@"
								// placeholder has no children, so it must never be looked up here.
								Control[] ctrlList = ((SashForm) theComposite.getChildren()[0]).getChildren();

								for (int i = 0; i < ctrlList.length; i++) {
									if (ctrlList[i] instanceof Tree) {
										varTree = (Tree) ctrlList[i];
									}

									if (ctrlList[i] instanceof Text) {
										varValueExp = (Text) ctrlList[i];
									}
								}

								// Switch the shared context map to the one owned by this panel's
								// tree before refreshing.
								currContextVars = (Map<String, exprInfo>) varTree.getData(contextKey);

								// swap in the appropriate tree view
								baseLayout.topControl = theComposite;
								basePanel.layout();
							}
						}

						// Refresh the data but do not "unhighlight" the variables.
						refreshData(false);
					}
				}
			} else {
				isCobolStack = false;
			}
		}
	};

	/** Builds a program stack variable tree. */
	public void createProgTreeView(final String progID, final String SMAPFile) {
		// prepare for mapping local variables
		CobolEditor.createSmapVarInfo(SMAPFile);

		// initial lookup with a placeholder name
		getAddtlVarInfo("xxx");

		IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getActiveEditor();

		if (activeEditor != null) {
			// get the editors file
			cobolFile = activeEditor.getEditorInput().getAdapter(IResource.class);
		}

		// need to create a new context stack panel for this debug program
		page = new Composite(basePanel, SWT.NONE);
		page.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				CobolEditor.removeSmapVarInfo(SMAPFile);

			}
		});
		page.setLayout(new FillLayout());

		// create a vertical sashform holding the tree and the detail text
		sashForm = new SashForm(page, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setSashWidth(2);

		// create the tree object and set the basic properties
		varTree = new Tree(sashForm, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | 16);
		varTree.setHeaderVisible(true);

		// sets the font of every node in the tree
		varTree.setFont(_viewFont);

		TreeColumn coloumn = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		coloumn.setText(DebugUIMessages.getString("CobolContextView.name")); //$NON-NLS-1$
		coloumn.setWidth(200);

		coloumn = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		coloumn.setText(DebugUIMessages.getString("CobolContextView.value")); //$NON-NLS-1$
		coloumn.setWidth(400);

		coloumn = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		coloumn.setText(DebugUIMessages.getString("CobolContextView.picUsage")); //$NON-NLS-1$
		coloumn.setWidth(400);

		// Zero means no line position has been recorded yet. extractContextVars compares these
		// against the SMAP line info to skip re-scanning an unchanged position.
		varTree.setData(fileIDKey, 0);
		varTree.setData(fileLineKey, 0);
		varTree.setData(outLineKey, 0);

		// create expanded text control to display variables of exception length
		varValueExp = new Text(sashForm, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		varValueExp.setFont(_viewFont);

		// store the context variables in the varTree object
		currContextVars = new HashMap<String, exprInfo>();
		// Each panel owns its own map. Switching panels restores currContextVars from this tree
		// data.
		varTree.setData(contextKey, currContextVars);

		Menu menu_1 = new Menu(varTree);
		varTree.setMenu(menu_1);

		final MenuItem varMenu = new MenuItem(menu_1, SWT.NONE);
		varMenu.setText(DebugUIMessages.getString("CobolContextView.addToMonitor")); //$NON-NLS-1$
		varMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The menu item is only enabled when exactly one row is selected (see menuShown),
				// so index 0 exists.
				TreeItem monitorItem = varTree.getSelection()[0];

				ElementInfo monitorInfo = new ElementInfo();
				monitorInfo.isVariable = true;
				monitorInfo.isCobol = true;
				monitorInfo.isInit = true;
				monitorInfo.isEdit = true;

				exprInfo currInfo = currContextVars.get(monitorItem.getText(0));
				monitorInfo.name = currInfo.qualText;
				monitorInfo.varData = currInfo.varValue;
				monitorInfo.isIndexed = currInfo.isIndex;
				for (String idx : currInfo.IdxValues) {
					// Index values must already be numeric here. A subscript that names a variable
					// throws NumberFormatException and aborts the action.
					monitorInfo.idxVal.add(Integer.parseInt(idx));
				}
				monitorInfo.isOccurs = currInfo.isOccurs;
				monitorInfo.is88 = currInfo.is88;

				// complete the hookup between the tab and the tree view
				IViewPart activePart = null;
				try {
					IWorkbenchPage workbenchPage = CDIDebugUIPlugin.getActivePage();
					workbenchPage.showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					workbenchPage = window.getActivePage();
					activePart = workbenchPage.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
				} catch (PartInitException e) {
					e.printStackTrace();
				}

				// If showView failed, activePart stays null and this line throws.
				CobolMonitorView theView = activePart.getAdapter(CobolMonitorView.class);
				theView.addMonitorItem(monitorItem.getText(0), monitorItem.getText(1), monitorItem.getText(2),
						monitorInfo, 0);
			}
		});

		final MenuItem watchMenu = new MenuItem(menu_1, SWT.NONE);
		watchMenu.setText(DebugUIMessages.getString("CobolContextView.watchVariable")); //$NON-NLS-1$
		watchMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TreeItem selectedItem;

				try {
					selectedItem = varTree.getSelection()[0];

					ElementInfo selectedInfo = new ElementInfo();
					selectedInfo.isVariable = true;
					selectedInfo.isCobol = true;
					selectedInfo.isInit = true;
					selectedInfo.isEdit = true;

					exprInfo currInfo = currContextVars.get(selectedItem.getText(0));
					selectedInfo.name = currInfo.qualText;
					selectedInfo.varData = currInfo.varValue;
					selectedInfo.isIndexed = currInfo.isIndex;
					for (String idx : currInfo.IdxValues) {
						selectedInfo.idxVal.add(Integer.parseInt(idx));
					}
					selectedInfo.isOccurs = currInfo.isOccurs;
					selectedInfo.is88 = currInfo.is88;

					IJavaObject theVar = (IJavaObject) selectedInfo.varData;

					// Joins subscripts with commas, e.g. [2, 5] gives "2,5", the format the
					// runtime's idx method takes.
					String idxString = "";
					if (selectedInfo.isIndexed) {
						for (int i = 0; i < selectedInfo.idxVal.size(); i++) {
							if (i == 0) {
								idxString = selectedInfo.idxVal.get(i) + "";
							} else {
								idxString += "," + selectedInfo.idxVal.get(i);
							}
						}

						IJavaValue indexInfo = currDebugTarget.getJavaDebugTarget().newValue(idxString);
						// Resolve the element for these subscripts. A null result means no element
						// exists, so no watchpoint is set.
						IJavaValue varInfo = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "idx",
								"(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;",
								new IJavaValue[] { indexInfo });
						if ((varInfo instanceof JDINullValue) || (varInfo == null)) {
							return;
						}
						theVar = (IJavaObject) varInfo;
					}

					IJavaValue retVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
							"isWatched", "()Z", null);
					// The runtime reports the watch state; a second watch on the same element is
					// skipped.
					if (Boolean.parseBoolean(retVal.toString())) {
						// already watched
						return;
					}

					IJavaValue initVal1 = currDebugTarget.newValue(0);
					IJavaValue initVal2 = currDebugTarget.newValue("");
					// Arms the runtime-side watch with a zero type and an empty argument before
					// the IDE watchpoint is registered.
					currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "setWatchpointBreak",
							"(ILjava/lang/String;)V", new IJavaValue[] { initVal1, initVal2 });

					// create the cobol watchpoint object
					CobolWatchpoint theCobolPoint = new CobolWatchpoint(cobolFile);
					theCobolPoint.setVariableName(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
							"getQualifiedName", "()Ljava/lang/String;", null).getValueString());
					// Program name is the declaring type name up to the first "_Prc_".
					theCobolPoint.setProgramName(currStackFrame.getDeclaringTypeName().split("_Prc_")[0]);
					if (selectedInfo.isIndexed) {
						theCobolPoint.setIndexVals(idxString);
					}

					if (theVar.getReferenceTypeName().contains("com.welbenex.ecs.exec.DataPointer")) {
						theCobolPoint.setVarType(ElementInfo.dataPointerId);
					}

					IJavaValue prog = currDebugTarget.newValue(theCobolPoint.getProgramName());
					IJavaValue var = currDebugTarget.newValue(theCobolPoint.getVariableName());
					IJavaValue indexVals = currDebugTarget.newValue(theCobolPoint.getIndexVals());
					IJavaValue create = currDebugTarget.newValue("true");
					IJavaValue type = currDebugTarget.newValue(0);
					IJavaValue pic = currDebugTarget.newValue("");

					// Registers the watchpoint with the launch's watchpoint set using the same
					// program, variable and index strings stored on the CobolWatchpoint.
					currDebugTarget.sendMessageIDE(
							viewTitle,
							currStackFrame,
							currDebugTarget.getWatchpointSet(),
							"addToLaunch",
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
							new IJavaValue[] { prog, var, indexVals, create, type, pic });
				} catch (DebugException e) {
					e.printStackTrace();
				}
			}
		});

		menu_1.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {

				// Both items start disabled. Each early return below leaves the watch item off,
				// while "add to monitor" stays on once a single row is selected.
				varMenu.setEnabled(false);
				watchMenu.setEnabled(false);

				if (varTree.getSelection().length != 1) {
					return;
				}
				varMenu.setEnabled(true);

				TreeItem selectedItem = varTree.getSelection()[0];

				exprInfo currInfo = currContextVars.get(selectedItem.getText(0));
				if (currInfo.is88) {
					// do nothing, we do not support 88-level data watchpoints
					return;
				}

				String watchpointsPermitted = currStackFrame.getLaunch().getAttribute(
						CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS);
				// Data watchpoints are offered only when the launch attribute is exactly "1"; a
				// missing attribute counts as not allowed.
				if (watchpointsPermitted == null || !watchpointsPermitted.equals("1")) {
					// do nothing, we do not support data watchpoints
					return;
				}

				ElementInfo selectedInfo = new ElementInfo();
				selectedInfo.isVariable = true;
				selectedInfo.isCobol = true;
				selectedInfo.isInit = true;
				selectedInfo.isEdit = true;

				selectedInfo.name = currInfo.qualText;
				selectedInfo.varData = currInfo.varValue;
				selectedInfo.isIndexed = currInfo.isIndex;
				for (String idx : currInfo.IdxValues) {
					selectedInfo.idxVal.add(Integer.parseInt(idx));
				}
				selectedInfo.isOccurs = currInfo.isOccurs;
				selectedInfo.is88 = currInfo.is88;

				IJavaObject theVar = (IJavaObject) selectedInfo.varData;

				String idxString = "";
				// Repeats the index resolution the watch action will do, so the watch item is
				// enabled only when the element exists.
				if (selectedInfo.isIndexed) {
					for (int i = 0; i < selectedInfo.idxVal.size(); i++) {
						if (i == 0) {
							idxString = selectedInfo.idxVal.get(i) + "";
						} else {
							idxString += "," + selectedInfo.idxVal.get(i);
						}
					}

					IJavaValue indexInfo = currDebugTarget.getJavaDebugTarget().newValue(idxString);
					IJavaValue varInfo = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "idx",
							"(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;",
							new IJavaValue[] { indexInfo });
					if ((varInfo instanceof JDINullValue) || (varInfo == null)) {
						return;
					}
					theVar = (IJavaObject) varInfo;
				}

				watchMenu.setEnabled(true);
			}
		});

		// register the various event listeners we need for monitoring tree updates
		varTree.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				// The position of the last press is kept because the selection event has no
				// coordinates. It is used to tell whether the click hit the value column.
				xcursor = e.x;
				ycursor = e.y;
			}

			public void mouseUp(MouseEvent e) {
			}
		});

		// this is required to handle editing
		final TreeEditor editor = new TreeEditor(varTree);
		varTree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				final TreeItem item = (TreeItem) event.item;

				if (item == null) {
					return;
				}

				exprInfo currInfo = currContextVars.get(item.getText(0));

				// Check if the item is a level 88 item and display the current value if so.
				if (currInfo.is88 == true) {
					// Level 88 rows hold their text under level88Key, set during extraction,
					// instead of hex details.
					varValueExp.setText(item.getData(level88Key).toString());
				} else {
					setHexDetails(currInfo);
				}

				// Editing starts only when the press fell inside column 1 (value). Clicks on other
				// columns just update the details.
				if (!item.getBounds(1).contains(xcursor, ycursor)) {
					return;
				}

				// Reset so that a later keyboard-driven selection does not reuse a stale click
				// position and open an editor.
				xcursor = 0;
				ycursor = 0;

				exprInfo varInfo = currInfo;

				// ignore if the current item cannot be edited
				if (!varInfo.isEdit) {
					return;
				}

				// A whole OCCURS table without a subscript cannot be edited as one value.
				if (varInfo.isOccurs && !varInfo.isIndex) {
					return;
				}

				// Item has been selected, check if the cursor was directly over the "value" column so we can make it
				// editable.
				final String oldValue = item.getText(1);

				// The item and column indices indicate which item the editor should appear on.
				final Composite composite = new Composite(varTree, SWT.NONE);
				final Text newEditor = new Text(composite, SWT.SINGLE);

				// When the value column is resized, change the size of the input box accordingly.
				final Listener sizeColumnEditor = new Listener() {
					public void handleEvent(Event e1) {
						// Inset by 1 pixel on each side inside the composite, so a cell 100 wide
						// gets a 98-wide text box.
						newEditor.setBounds(1, 1, item.getBounds(1).width - 2, item.getBounds(1).height - 2);
						editor.minimumWidth = item.getBounds(1).width - 2;
					}
				};

				// Re-adjust the size of the input box accordingly when the column width
				// is changed.
				varTree.getColumn(1).addListener(SWT.Resize, sizeColumnEditor);

				// Keep the input box sized to the editor composite.
				composite.addListener(SWT.Resize, new Listener() {

					public void handleEvent(Event event) {
						newEditor.setBounds(1, 1, item.getBounds(1).width - 2, item.getBounds(1).height - 2);

					}
				});

				final Listener listener = new Listener() {
					public void handleEvent(final Event e21) {
						String tmpStr = null;
						boolean actionPerformed = false;

						// FocusOut commits. Return falls through into the escape case to share
						// cleanup, but only Return sets tmpStr, so escape leaves it null and
						// nothing is written.
						switch (e21.type) {
						case SWT.FocusOut:
							tmpStr = newEditor.getText();
							varTree.getColumn(1).removeListener(SWT.Resize, sizeColumnEditor);
							composite.dispose();
							actionPerformed = true;
							break;
						case SWT.Traverse:

							switch (e21.detail) {
							case SWT.TRAVERSE_RETURN:
								tmpStr = newEditor.getText();
							case SWT.TRAVERSE_ESCAPE:
								varTree.getColumn(1).removeListener(SWT.Resize, sizeColumnEditor);
								composite.dispose();
								// Stop the traversal so that Return or Escape does not also move
								// focus out of the tree.
								e21.doit = false;
								actionPerformed = true;
								break;
							}

							break;

						case SWT.Verify:
							// keep the editor aligned with the value column
							editor.horizontalAlignment = SWT.LEFT;
							editor.minimumWidth = item.getBounds(1).width - 2;
							editor.layout();

							break;
						}

						// Displayed alphanumeric values are wrapped in quotes, so they are
						// stripped before comparing with the typed text.
						String tmpOldValue = oldValue;
						if (oldValue.startsWith("\"")) {
							tmpOldValue = tmpOldValue.substring(1, oldValue.length() - 1);
						}

						// When the old value starts with NUL and the new text is empty, it counts
						// as no change and is not written.
						if (!((oldValue.charAt(0) == '\0') && ((tmpStr == null) || tmpStr.isEmpty()))) {
							// If the newValue is null then we have used the escape key and should not perform the
							// editing action.
							if (actionPerformed && (tmpStr != null)) {

								// Only a real change is sent to the runtime.
								if (tmpOldValue.compareTo(tmpStr) != 0) {
									// check if we are memory modifying a REF variable
									if (varInfo.isRef) {
										// logic here is
										// 1) get the current memory contents
										// 2) determine where the field terminates based on ref range transformation
										// 3) overlay the new string onto this ref range

										String oldStr = varInfo.getVarValue(true);

										if (oldStr.startsWith("\"")) {
											oldStr = oldStr.substring(1, oldStr.length() - 1);
										}

										// Ref-modified edits rebuild the full field: the typed
										// text overwrites bytes from the 1-based start for the ref
										// length. Any rest of the range is filled with spaces. For
										// example, field "ABCDEFG" with ref (3:4) and typed "xy"
										// gives "ABxy  G".
										byte[] fullString = oldStr.getBytes();
										int refStart = 0; // 1-based offset
										int refEnd = -1; // 1-based offset

										for (int i = 0; i < varInfo.RefValues.size(); i++) {
											String currStr = varInfo.RefValues.get(i);

											int tmpVal = 0;

											// convert to a number if need be
											try {
												tmpVal = Integer.parseInt(currStr);
											} catch (NumberFormatException ex) {
												// get local value
												exprInfo refInfo = currContextVars.get(currStr);

												// Non-numeric ref bounds are names of other context
												// variables; their current cached values are used.
												tmpVal = Integer.parseInt(refInfo.getVarValue(false));
											}

											if (i == 0) {
												refStart = tmpVal;
											} else {
												refEnd = tmpVal;
											}
										}

										// determine the overall field length starting with the indicated starting point
										int fieldEnd = 0;
										if (refEnd == -1) {
											fieldEnd = fullString.length;
										} else {
											// For (start:len), refEnd holds the length, so the
											// exclusive end index is start-1+len; for (3:4) that
											// is 6.
											fieldEnd = (refStart - 1) + refEnd;
										}

										int j = 0;
										// The maxLen guard stops a range running past the current
										// value from writing outside the array.
										for (int i = refStart - 1, maxLen = fullString.length; i < fieldEnd
												&& i < maxLen; i++, j++) {

											// last edit did not reach the end of the complete field, so default to
											// spaces
											if (j >= tmpStr.length()) {
												fullString[i] = 0x20;
											} else {
												// copy from the new string
												fullString[i] = (byte) tmpStr.charAt(j);
											}
										}

										// copy the complete contents of the ref'ed string into the expanded value
										tmpStr = new String(fullString);
									}

									// empty the current value so that it gets re-calculated
									varInfo.currValue = "";

									try {
										boolean isIndex = false;
										IJavaObject theVar = varInfo.varValue;
										// Index objects are set through fromText. Subscripted
										// items use moveIndexedValue. Everything else uses
										// moveNewValue.
										if (theVar.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
											isIndex = true;
										}

										IJavaValue strToSet = currDebugTarget.newValue(tmpStr);

										if (isIndex) {
											// set the Index value using the Index method
											currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "fromText",
													"(Ljava/lang/String;)V", new IJavaValue[] { strToSet });
										} else if (varInfo.isIndex) {
											// convert index values
											String idxArgs = "";
											for (String idx : varInfo.IdxValues) {
												// look up the local value if need be
												try {
													Integer.parseInt(idx);
												} catch (NumberFormatException ex) {
													idx = currContextVars.get(idx).getVarValue(false);
												}

												// Each subscript gets a trailing comma, e.g. "2,5,";
												// this is the form passed to moveIndexedValue.
												idxArgs += idx + ",";
											}

											IJavaValue newIdxArgs = currDebugTarget.newValue(idxArgs);
											currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
													"moveIndexedValue", "(Ljava/lang/String;Ljava/lang/String;)V",
													new IJavaValue[] { newIdxArgs, strToSet });
										} else {
											currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
													"moveNewValue", "(Ljava/lang/String;)V", new IJavaValue[] { strToSet });
										}

										// refresh the current value as it may have been changed
										// the false means we do not want to force a refresh
										item.setText(1, varInfo.getVarValue(false));
										setHexDetails(varInfo);

										// fire the variable changed event
										DebugEvent dbgEvent = new DebugEvent(
												(CDIDebugTarget) currStackFrame.getDebugTarget(),
												DebugEvent.MODEL_SPECIFIC, 1);
										DebugEvent theEvent[] = new DebugEvent[] { dbgEvent };
										DebugPlugin.getDefault().fireDebugEventSet(theEvent);
									} catch (DebugException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				};

				newEditor.addListener(SWT.FocusOut, listener);
				newEditor.addListener(SWT.Traverse, listener);
				newEditor.addListener(SWT.Verify, listener);
				editor.setEditor(composite, item);
				editor.setColumn(1);
				String theValue = item.getText(1);
				// Strip display quotes before editing; a bare "" becomes empty because substring
				// would also give "" but length 2 is handled explicitly.
				if (theValue.startsWith("\"")) {
					if (theValue.length() == 2) {
						theValue = ""; // change "" to an actual empty string
					} else {
						theValue = theValue.substring(1, theValue.length() - 1);
					}
				}

				newEditor.setText(theValue);
				newEditor.selectAll();
				newEditor.setFocus();
			}
		});

		// add listener to handle global state changes for the context view
		IPropertyChangeListener listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						try {
							// display the new font if the context view font has been changed
							if (event.getProperty() == "CobolIDEFontsPrefPage.ContextViewFont") {
								String fontSettings = (event.getNewValue().toString());
								// Font preference format is name::height::style, e.g.
								// "Courier::10::0".
								String fontVals[] = fontSettings.split("::");
								_viewFont = new Font(Display.getCurrent(), fontVals[0],
										Integer.valueOf(fontVals[1]).intValue(), Integer.valueOf(fontVals[2]).intValue());
								varTree.setFont(_viewFont);
								varValueExp.setFont(_viewFont);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};

		// A listener is added for every panel created and is not removed by the code here.
		CobolPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(listener);

		// swap in the named tree view
		baseLayout.topControl = page;
		basePanel.layout();

		// cache the variable view
		progTreeMap.put(progID, page);

		// refresh data without "unhighlighting" variable changes.
		refreshData(false);
	}

	/** Sets the detail text for the selected variable in the context view. */
	private void setHexDetails(exprInfo varInfo) {
		if (!varInfo.isEdit) {
			if (!varValueExp.isDisposed()) {
				varValueExp.setText(""); // clear the field
			}
			return;
		}

		IJavaObject theVar = varInfo.varValue;
		String idxStr = "";

		if (varInfo.isIndex) {
			idxStr = "(";
			for (int i = 0; i < varInfo.IdxValues.size(); i++) {
				if (i != 0) {
					idxStr = idxStr + ", ";
				}

				String currStr = varInfo.IdxValues.get(i);
				// convert to a number if need be
				try {
					Integer.parseInt(currStr);
				} catch (NumberFormatException ex) {
					// get local value
					exprInfo idxInfo = currContextVars.get(currStr);

					String tmpStr = idxInfo.getVarValue(false);

					tmpStr = tmpStr.replace("-", "").replace("+", "");
					currStr = tmpStr;
				}
				int tmpVal = Integer.parseInt(currStr);
				idxStr = idxStr + String.valueOf(tmpVal);
			}
			idxStr = idxStr + ")";
		}

		if (!varValueExp.isDisposed()) {
			varValueExp.setText(CobolDetailFormattersManager.getHexDetail(theVar, idxStr, currStackFrame.getCobolThread()));
		}
	}

	/** Gets the updated value for the variables in the context view. */
	private void updateData(boolean editing) {
		if (varTree != null && !varTree.isDisposed()) {
			// Check each of the items in the tree view and update the value if necessary.
			currContextVars = (Map<String, exprInfo>) varTree.getData(contextKey);

			TreeItem[] theItems = varTree.getItems();
			for (TreeItem itm : theItems) {
				String oldVal = itm.getText(1);

				// get the variable expression for the current item
				exprInfo currInfo = currContextVars.get(itm.getText(0));
				String newVal = currInfo.getVarValue(false);

				int itmIndicator = ((Integer) itm.getData(varIndicator)).intValue();

				itm.setText(1, newVal);

				if (editing || (itmIndicator != 0)) {
					if (oldVal.compareTo(newVal) != 0) {
						itm.setForeground(1, itm.getDisplay().getSystemColor(SWT.COLOR_RED));

						// if the item is selected, update edit details
						TreeItem selectedItm[] = varTree.getSelection();
						if (selectedItm.length > 0) {
							currInfo = currContextVars.get(selectedItm[0].getText(0));
							if (currInfo.is88 == true) {
								varValueExp.setText(selectedItm[0].getData(level88Key).toString());
							} else {
								setHexDetails(currInfo);
							}
						}
					}
				}

				// Setup the cell so that future changes will be detected properly without regard to the color.
				if (!editing) {
					if (itmIndicator == 0 || itmIndicator == 1) {
						itm.setData(varIndicator, Integer.valueOf(2));
					} else {
						if (itmIndicator == 2) {
							itm.setData(varIndicator, Integer.valueOf(-1));
						}
					}
				}
			}
		}
	}

	/** Gets the value for a specific index in the runtime. */
	String getIndexedValue(IJavaObject theVar, String idx) {
		try {
			IJavaValue indexInfo = currDebugTarget.newValue(idx);
			IJavaValue idxValue = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
					"getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] { indexInfo });
			if ((idxValue instanceof JDINullValue) || (idxValue == null)) {
				return (DebugUIMessages.getString("CobolContextView.idxValueExtractErr") + idx + " !!!>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return idxValue.getValueString();
		} catch (DebugException e) {
			return (DebugUIMessages.getString("CobolContextView.varValueExtractErr")); //$NON-NLS-1$
		}
	}

	public void createPartControl(Composite parent) {
		// Store the current font settings so that we know what to look for in property change events.
		String coboleditorfont = CobolPlugin.getDefault().getPreferenceStore()
				.getString("CobolIDEFontsPrefPage.ContextViewFont");
		// Same name::height::style format handled by the property listener; a malformed preference
		// throws here.
		String fontVals[] = coboleditorfont.split("::");
		_viewFont = new Font(parent.getDisplay(), fontVals[0], Integer.valueOf(fontVals[1]).intValue(),
				Integer.valueOf(fontVals[2]).intValue());

		// initialize the basic tree view
		updateTree = false;
		isCobolStack = false;

		// create storage for multiple composites when we have parallel COBOL programs in a stack
		progTreeMap = new HashMap<String, Composite>();

		// create the stack layout to swap the various program trees
		basePanel = new Composite(parent, SWT.BORDER);
		baseLayout = new StackLayout();
		basePanel.setLayout(baseLayout);

		// add part listener to track opening, closing and visibility of this view
		cobolVarViewPartListener = new IPartListener2() {
			public void partActivated(IWorkbenchPartReference ref) {
			}

			public void partBroughtToTop(IWorkbenchPartReference ref) {
			}

			public void partClosed(IWorkbenchPartReference ref) {
				// Closing the view stops selection tracking; debug events are then ignored through
				// updateTree.
				if (ref.getId().equalsIgnoreCase(("com.welbenex.ecd.debug.ui.views.CobolContextView"))) {
					updateTree = false;

					// stop listening to selection changes
					getSite().getPage().removeSelectionListener(listener);
				}
			}

			public void partDeactivated(IWorkbenchPartReference ref) {
			}

			public void partOpened(IWorkbenchPartReference ref) {

				if (ref.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView")) {
					updateTree = true;

					getSite().getPage().addSelectionListener(listener);

					// create a dummy composite entry and map it to the tree map
					page = new Composite(basePanel, SWT.NONE);
					page.setLayout(new FillLayout());

					// swap in the named tree view
					baseLayout.topControl = page;
					basePanel.layout();

					// cache the variable view
					progTreeMap.put("@FILLER@", page);

					// map the view to the current stack frame
					// get the actively selected tree item
					ISelection selection = getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView");

					if (!(selection instanceof IStructuredSelection)) {
						return;
					}

					Object input = ((IStructuredSelection) selection).getFirstElement();

					if (input instanceof ICobolStackFrame) {
						long startTime = new Date().getTime();
						currStackFrame = (CDIStackFrame) input;
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
					}
				}
			}

			public void partHidden(IWorkbenchPartReference ref) {
				if (ref.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView")) {
					viewVisible = false;
				}
			}

			public void partVisible(IWorkbenchPartReference ref) {
				if (ref.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView")) {
					viewVisible = true;

					// get the actively selected tree item
					ISelection selection = getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView");

					if (!(selection instanceof IStructuredSelection)) {
						return;
					}

					Object input = ((IStructuredSelection) selection).getFirstElement();

					if (input instanceof ICobolStackFrame) {
						long startTime = new Date().getTime();
						currStackFrame = (CDIStackFrame) input;
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						Composite theComposite = progTreeMap.get(currStackFrame.getUniqueProgID());

						// map the local variables
						if ((null != theComposite) && !theComposite.isDisposed()) {
							Control[] ctrlList = ((SashForm) theComposite.getChildren()[0]).getChildren();

							for (int i = 0; i < ctrlList.length; i++) {
								if (ctrlList[i] instanceof Tree) {
									varTree = (Tree) ctrlList[i];
								}

								if (ctrlList[i] instanceof Text) {
									varValueExp = (Text) ctrlList[i];
								}
							}

							// swap in the named tree view
							baseLayout.topControl = theComposite;
							basePanel.layout();
						} else {
							// need to create a new context stack panel for this debug program
							createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
						}

						// Runs even for a freshly created panel, which already refreshed once
						// inside createProgTreeView.
						refreshData(false);
					}
				}
			}

			public void partInputChanged(IWorkbenchPartReference ref) {
			}

		};

		getSite().getPage().addPartListener(cobolVarViewPartListener);
	}

	/**
	 * Returns the COBOL stack frame context of the current Debug view selection.
	 * 
	 * <p>
	 * This implementation retrieves the active debug context from the window manager, and returns the current stack
	 * frame as an <code>ICobolStackFrame</code>.
	 * </p>
	 * 
	 * @return the current <code>ICobolStackFrame</code>, or <code>null</code> if none
	 */
	protected ICobolStackFrame getFrame() {
		IAdaptable context = DebugUITools.getDebugContext();
		if (context != null) {
			return context.getAdapter(ICobolStackFrame.class);
		}
		return null;
	}

	/**
	 * Returns the COBOL debug target context of the currently active debug context.
	 * 
	 * <p>
	 * This implementation retrieves the active debug context from the window manager, and returns the current debug
	 * target as an <code>ICobolDebugTarget</code>.
	 * </p>
	 * 
	 * @return the current <code>ICobolDebugTarget</code>, or <code>null</code> if none
	 */
	protected ICobolDebugTarget getDebugTarget() {
		IAdaptable context = DebugUITools.getDebugContext();
		if (context != null) {
			return context.getAdapter(ICobolDebugTarget.class);
		}
		return null;
	}

	public void setFocus() {
		if (varTree != null && !varTree.isDisposed()) {
			varTree.setFocus();
		}
	}

	/**
	 * Handles debug events
	 */
	public void handleDebugEvents(DebugEvent[] events) {

		if ((events == null) || (events.length == 0)) {
			return;
		}

		// Only the first event of each set is examined; the rest are ignored.
		if ((events[0] == null) || (events[0].getSource() == null)) {
			return;
		}

		try {
			// Detect if a process was terminated so that we can clean out the local variable tree data.
			// Since the tree contains programs, we need to check the source process, retrieve the PID, and then remove
			// all related entries from the maps.
			if (events[0].getSource() instanceof CDIDebugTarget) {
				if (updateTree == false) {
					return;
				}

				// a variable value was changed, refresh the highlighted values
				if ((events[0].getKind() == DebugEvent.MODEL_SPECIFIC) && (events[0].getDetail() == 1)) {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							refreshData(true);
						}
					});
					return;
				}
				if (events[0].getKind() == DebugEvent.CREATE) {
					newProgStack = true;
				} else if (events[0].getKind() == DebugEvent.TERMINATE) {
					if (currStackFrame == null) {
						return;
					}
					// need to clean up all related data
					String newsFile = String.valueOf(events[0].getSource().hashCode());

					// find all variable trees linked to the current hash
					for (Iterator<Map.Entry<String, Composite>> iterator = progTreeMap.entrySet().iterator(); iterator
							.hasNext();) {
						final String progName = iterator.next().getKey();

						// does this variable entry have the target hash as a prefix?
						if (progName.startsWith(newsFile)) {

							// get the composite entry and dispose of it if it exists
							final Composite termPage = progTreeMap.get(progName);
							if (null != termPage) {
								// Disposal and layout are queued to the UI thread, since debug
								// events may arrive off it.
								Display.getDefault().asyncExec(new Runnable() {

									public void run() {
										termPage.dispose();
									}
								});
							}

							// Remove through the iterator; calling progTreeMap.remove while
							// iterating would fail.
							iterator.remove();
						}
					}

					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							page = progTreeMap.get("@FILLER@");
							baseLayout.topControl = page;
							basePanel.layout();
						}
					});
					// Cleared so that reselecting the same program after a relaunch is not skipped
					// as a duplicate.
					currDebugProg = "";
					currStackFrame = null;
					return;
				}
			}
		} catch (NullPointerException exx) {
			// do nothing on a null pointer ... most likely we processed the event already
			return;
		}

		// detect if we have a step finished event on a CDIThread
		if (((events[0].getDetail() == DebugEvent.STEP_END) || (events[0].getDetail() == DebugEvent.BREAKPOINT))
				&& events[0].getSource() instanceof CDIThread) {

			if (updateTree == false) {
				return;
			}

			// ignore non-suspend events
			if (events[0].getKind() != DebugEvent.SUSPEND) {
				return;
			}

			final CDIThread currThread = (CDIThread) events[0].getSource();

			try {
				if (currThread.getStackFrames().length > 0) {
					long startTime = new Date().getTime();
					boolean newFrame = true;

					// Compares by identity: a new frame object means a new context, even for the
					// same program.
					if (currStackFrame != (CDIStackFrame) currThread.getTopStackFrame()) {
						currStackFrame = (CDIStackFrame) currThread.getTopStackFrame();
						currDebugTarget = currStackFrame.getCDIDebugTarget();
					} else {
						newFrame = false;
					}

					// get the editor view and ensure proper visibility
					if ((null != currThread.getTopStackFrame()) && viewVisible && (newProgStack || newFrame)) {
						newProgStack = false;

						currStackFrame = (CDIStackFrame) currThread.getTopStackFrame();
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						currDebugProg = currStackFrame.getUniqueProgID();

						startTime = new Date().getTime();

						// switch to the tree of the new frame's program
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								Composite theComposite = progTreeMap.get(currStackFrame.getUniqueProgID());

								// map the local variables
								if ((null != theComposite) && !theComposite.isDisposed()) {
									Control[] ctrlList = ((SashForm) theComposite.getChildren()[0]).getChildren();

									for (int i = 0; i < ctrlList.length; i++) {
										if (ctrlList[i] instanceof Tree) {
											varTree = (Tree) ctrlList[i];
										}

										if (ctrlList[i] instanceof Text) {
											varValueExp = (Text) ctrlList[i];
										}
									}

									// swap in the named tree view
									baseLayout.topControl = theComposite;
									basePanel.layout();
									refreshData(false);
								} else {
									// need to create a new context stack panel for this debug program
									createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
								}
							}
						});
					} else {
						// check if we can just update data in the tree based on the current stack frame.
						if (viewVisible && ((null != currStackFrame) && currStackFrame.isSuspended())) {
							// update the values for what we know is displayed...
							refreshData(false);
						}
					}
				}
			} catch (DebugException e) {
				e.printStackTrace();
			}
		}
	}

	boolean extractContextVars() throws Exception {
		// Returns true only when the current line was scanned, so new variables may have been
		// added. It returns false when the position is unchanged, the editor doesn't match the
		// frame's source, or any step fails.
		currContextVars = (Map<String, exprInfo>) varTree.getData(contextKey);

		// Restore the value column title in case it has been changed by a specific variable value view
		varTree.getColumn(1).setText(DebugUIMessages.getString("CobolContextView.value"));

		repeatVars.clear();

		int[] lineinfo = CDIDebugModel.getReverseMappedLine(currStackFrame);

		// check if the current editor line and file is the same as the current tree
		if ((null != lineinfo) && !varTree.isDisposed()) {
			// check to see if the stack context is still the same
			varTree.setData(fileIDKey, lineinfo[0]);

			int currFileId = ((Integer) varTree.getData(fileIDKey)).intValue();
			int currFileLine = ((Integer) varTree.getData(fileLineKey)).intValue();
			int currOutLine = ((Integer) varTree.getData(outLineKey)).intValue();

			if (currFileId == lineinfo[0] && currFileLine == lineinfo[1] && currOutLine == lineinfo[3]) {
				// Do not extract the variables as the SMAP file indicates that we are still at the same
				// position in the COBOL program.
				return false;
			}

			// lineinfo[6] and [8] are the document start and end offsets of the statement; an end
			// of -1 means the end of the document.
			int lineStartOffset = lineinfo[6];
			int lineEndOffset = lineinfo[8];

			// get the currently selected editor.
			IEditorPart coboleditor = getSite().getPage().getActiveEditor();

			if (coboleditor == null) {
				return false;
			}
			if (currStackFrame == null) {
				return false;
			}
			IResource iFile = CDIDebugModel.getSourceResource(currStackFrame);
			if (iFile == null) {
				return false;
			}
			String iFileName = iFile.getName();
			String userEditorName = coboleditor.getEditorInput().getName();
			// Scan only when the active editor shows the frame's source file, matched by name
			// ignoring case; otherwise offsets would index the wrong document.
			if (!iFileName.equalsIgnoreCase(userEditorName)) {
				return false;
			}

			varTree.setData(fileIDKey, lineinfo[0]);
			varTree.setData(fileLineKey, lineinfo[1]);
			varTree.setData(outLineKey, lineinfo[3]);

			IDocument doc = ((ITextEditor) coboleditor).getDocumentProvider().getDocument(
					coboleditor.getEditorInput());

			IDocumentPartitioner docPar = doc.getDocumentPartitioner();
			CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();

			// A partitioner is needed for the content type lookups that skip comments and strings.
			if (null == docPar) {
				// connect document to content type tracker and Cobol partitioner
				docPar = tools.createDocumentPartitioner();
				docPar.connect(doc);

				// set the partitioner to
				doc.setDocumentPartitioner(docPar);
			}

			// get the line offset parameters
			if (lineEndOffset == -1) {
				lineEndOffset = doc.getLength();
			}
			if (lineEndOffset < lineStartOffset) {
				return false;
			}

			try {
				String lineText = doc.get(lineStartOffset, lineEndOffset - lineStartOffset);

				// tokenize the string (current "words")
				String[] tokens = lineText.trim().split("\\s|\\n|\\r|\\t");

				// extract "cobol variable" tokens in the line
				ArrayList<String> filteredTokens = new ArrayList<String>();
				int currOffset = 0;
				int lastOffset = 0;
				boolean addMe = false;
				boolean skipComments = false;
				int commentOffset = 0;

				for (String token : tokens) {
					// Get the offset of the first occurance of this token. If the same token is repeatedly extracted,
					// this offset info will move forward (preventing tokens from being skipped because they appear twice
					// on the same line).
					int lastOffset2 = lineText.indexOf(token, lastOffset);
					lastOffset = lastOffset2 + 1;
					currOffset = lastOffset2 + lineStartOffset;

					// in-line comment support for rest of line comments
					if (skipComments) {
						if (lineText.lastIndexOf('\n', lastOffset2) > commentOffset) {
							// end comment
							skipComments = false;
						} else {
							continue;
						}
					}

					// exclude outlier tokens
					if (token.equals(" ")) {
						continue;
					}
					if (token.equals("")) {
						continue;
					}

					if (token.equals("\r")) {
						continue;
					}

					if (token.equals("\n")) {
						continue;
					}

					if (token.equals("\t")) {
						continue;
					}

					// exclude any of the tokens if the char at the current offset is part of a comment or string
					String contentType = docPar.getContentType(currOffset);
					if (contentType.equals("__cobol_ignore_area")) {
						continue;
					}

					if (contentType.equals("__cobol_single_line_comment")) {
						continue;
					}
					if (contentType.equals("__cobol_multi_line_comment")) {
						continue;
					}
					if (contentType.equals("__cobol_string")) {
						continue;
					}

					if (contentType.equals("__cobol_string")) {
						continue;
					}

					// A standalone period ends the COBOL statement, so later tokens belong to the
					// next statement.
					if (token.equals(".")) {
						// stop any further processing if we encounter the end of the COBOL statement
						break;
					}

					// Support use of comment char for an embedded comment
					if (token.startsWith("|")) {
						skipComments = true;
						commentOffset = lastOffset2;
						continue;
					}

					addMe = false;

					// trim trailing periods and whitespace characters
					boolean trailedPeriod = false;
					boolean trimmed = false;
					// Strips trailing periods and control characters in any order, e.g. "X.\r"
					// becomes "X" with trailedPeriod set.
					do {
						trimmed = false;
						if (token.endsWith(".")) {
							trailedPeriod = true;
							token = token.substring(0, token.lastIndexOf('.'));
							trimmed = true;
							continue;
						}

						if (token.endsWith("\r")) {
							token = token.substring(0, token.lastIndexOf('\r'));
							trimmed = true;
							continue;
						}
						if (token.endsWith("\n")) {
							token = token.substring(0, token.lastIndexOf('\n'));
							trimmed = true;
							continue;
						}
						if (token.endsWith("\t")) {
							token = token.substring(0, token.lastIndexOf('\t'));
							trimmed = true;
							continue;
						}

					} while (trimmed != false);

					if (token.equals(".") || token.equals(" ")) {
						continue;
					}

					if (token.equals("")) {
						continue;
					}

					String lastToken = token;
					token = token.toUpperCase();
					// OF/IN are kept despite being reserved so qualifications survive; other
					// reserved words are dropped.
					if (token.equalsIgnoreCase("OF")) {
						addMe = true;
					} else if (token.equalsIgnoreCase("IN")) {
						// qualification support
						addMe = true;
					} else if (!CobolPlugin.isReservedWord(token)) {
						addMe = true;
					}

					if (addMe) {
						// Names are lowercased after COPY REPLACING is applied; later lookups and
						// the canTok character set expect lowercase.
						filteredTokens.add(parseCopyReplace(lastToken.toLowerCase()));

						// the token had a period, so stop adding variables (assuming that the user ended the statement
						// correctly).
						if (trailedPeriod) {
							break;
						}
					}
				}

				// join the filtered tokens into one expression string, using "^" and "+" as separators and
				// "_OF_" for qualifications
				String canTok = "abcdefghijklmnopqrstuvwxyz1234567890";
				ArrayList<String> anotherTokens = new ArrayList<String>();

				String currToken = "";
				String prevToken = "";
				String ftoken = "";
				for (int i = 0; i < filteredTokens.size(); i++) {
					ftoken = filteredTokens.get(i);

					if (currToken.isEmpty()) {
						currToken = ftoken;
					} else {
						char currChar = currToken.charAt(currToken.length() - 1);
						char nextChar = ftoken.charAt(0);

						// Qualification joins names, e.g. "a of b" becomes "a_OF_b", the form
						// getAddtlVarInfo splits on "_of_".
						if (ftoken.equalsIgnoreCase("of") || ftoken.equalsIgnoreCase("in")) {
							currToken += "_OF_";
						} else if (((canTok.indexOf(currChar) != -1) && (canTok.indexOf(nextChar) != -1))
								|| ((currChar == ')') && (canTok.indexOf(nextChar) != -1)) || (ftoken.startsWith("-"))) {
							// finish the current token
							if (ftoken.startsWith("-")) {
								prevToken += "+" + currToken;
							} else {
								prevToken += "^" + currToken;
							}

							// start the next token correctly if the ftoken has more than the special char
							if (!ftoken.equals("-")) {
								if (ftoken.startsWith("-")) {
									currToken = ftoken.substring(1);
								} else {
									currToken = ftoken;
								}
							}
						} else {
							currToken += ftoken;
						}
					}
				}
				prevToken += "^" + currToken;

				// Backslash is included because this is a plain string, not a regex.
				String specialChar = "\\+\\*/=<>()^";

				boolean gotToken = false;
				boolean gotSpecial = false;
				boolean gotAlpha = false;
				int parenLevel = 0;
				String parsedToken = "";

				// split the expression into variable references, keeping subscripts and reference modifications
				for (int i = 0; i < prevToken.length(); i++) {
					char currChar = prevToken.charAt(i);

					gotSpecial = false;
					gotAlpha = false;

					// determine if the current token is special char or not
					if (specialChar.indexOf(currChar) != -1) {
						gotSpecial = true;
					}

					if (canTok.indexOf(currChar) != -1) {
						gotAlpha = true;
					}

					// Letters and digits extend a name. Non-separator characters such as '-' and
					// ':' are kept only inside a name already started.
					if (gotAlpha) {
						if (gotToken) {
							parsedToken += currChar;
						} else {
							if (!parsedToken.isEmpty()) {
								anotherTokens.add(parsedToken);
								parsedToken = "";
							}

							// indicate that we are processing a token
							gotToken = true;

							// append the current char
							parsedToken += currChar;
						}
					} else if (gotSpecial || ((currChar == ',') && (parenLevel == 0))) {
						// Inside parentheses the commas stay as part of the subscript; at level 0
						// they end the name.
						switch (currChar) {
						case '(':
						case ')':
							if (gotToken) {
								if (currChar == '(') {
									parenLevel++;
								}
								if (currChar == ')') {
									parenLevel--;
								}

								// an unbalanced closing paren is dropped
								if (parenLevel < 0) {
									parenLevel = 0;
									break;
								}

								parsedToken += currChar;
							}
							break;
						default:
							// a separator ends the current token
							if (gotToken) {
								if (!parsedToken.isEmpty()) {
									anotherTokens.add(parsedToken);
									parsedToken = "";
								}
								gotToken = false;
							}
							break;
						}
					} else {
						if (gotToken)
							parsedToken += currChar;
					}
				}

				// lead out any hanging token
				if (!parsedToken.isEmpty()) {
					anotherTokens.add(parsedToken);
				}

				// clean the current list of tokens
				filteredTokens.clear();

				for (int j = 0; j < anotherTokens.size(); j++) {
					String filtParsedToken = anotherTokens.get(j);

					// skip numbers
					try {
						// Pure numbers are literals, not variables, and are dropped; duplicates
						// are also dropped.
						Integer.parseInt(filtParsedToken);
					} catch (NumberFormatException e) {
						// add only unique tokens
						if (!filteredTokens.contains(filtParsedToken)) {
							filteredTokens.add(filtParsedToken);
						}
					}
				}

				// look up each token; subscript and reference variables found on the way are appended to the list
				int j = 0;
				// This uses a while loop over a growing list because subscript and reference names
				// found below are appended and then looked up too.
				while (j < filteredTokens.size()) {
					String lookupName = filteredTokens.get(j);
					exprInfo currInfo = new exprInfo();

					String varName = lookupName;
					if (lookupName.indexOf('(') != -1) {
						varName = lookupName.substring(0, lookupName.indexOf('('));
					}

					// retrieve the variable to get details from it
					CDIVariable currVar = (CDIVariable) currStackFrame.getTopVariable();
					IJavaValue args;
					try {
						IJavaObject stackVar = (IJavaObject) currVar.getValue();

						IJavaValue paramVal = currDebugTarget.newValue(varName);
						IJavaValue fcnVal = currDebugTarget.newValue("");
						// The runtime resolves the name in the current program; a null result
						// means the name is not a data item and is skipped.
						args = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, stackVar,
								"_debug_getCobolHoverVariable",
								"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
								new IJavaValue[] { paramVal, fcnVal });
					} catch (DebugException e) {
						return false;
					}

					if ((args instanceof JDINullValue) || (args == null)) {
						j++;
						continue;
					}

					String subToken = lookupName;
					currInfo.qualText = lookupName;
					currInfo.varValue = (IJavaObject) args;

					// Each variable inside the parentheses is replaced by its current integer
					// value, then the scan restarts from 0 (i = -1). For example, "t(i)" with i=3
					// becomes "t(3)", and the name i is queued for display.
					if (subToken.indexOf('(') != -1) {
						// replace nested subscript and reference variables by their numeric values
						boolean gotScan = false;
						boolean gotNumsOnly = false;
						int parenCount = 0;
						int varStart = 0;
						int scanStart = 0;
						for (int i = 0; i < subToken.length(); i++) {
							char currChar = subToken.charAt(i);

							if (((currChar >= 'a') && (currChar <= 'z')) || ((currChar >= '0') && (currChar <= '9'))
									|| (currChar == '-') || ((currChar >= 'A') && (currChar <= 'Z'))) {
								if (gotScan) {
									if ((currChar < '0') || (currChar > '9')) {
										gotNumsOnly = false;
									}
								} else {
									scanStart = i;
									gotScan = true;
									gotNumsOnly = (currChar >= '0') && (currChar <= '9');
								}
							} else {
								if (!gotNumsOnly && gotScan) {
									// a name was scanned, remember where it starts
									varStart = scanStart;
									gotScan = false;
									gotNumsOnly = false;
									parenCount = 0;
								} else {
									gotScan = false;
									gotNumsOnly = false;
								}

								if (currChar == '(') {
									parenCount++;
								}

								if ((currChar == ',') && (parenCount == 0)) {
									String subName = subToken.substring(varStart, i);
									String prefix = subToken.substring(0, varStart);
									String suffix = subToken.substring(i);
									if (!filteredTokens.contains(subName)) {
										filteredTokens.add(subName);
									}
									subToken = prefix + getUnsignedValueOf(subName) + suffix;
									gotNumsOnly = false;
									gotScan = false;
									scanStart = 0;
									varStart = 0;
									parenCount = 0;
									i = -1;
								}

								if ((currChar == ':') && (parenCount == 0)) {
									String subName = subToken.substring(varStart, i);
									String prefix = subToken.substring(0, varStart);
									String suffix = subToken.substring(i);
									if (!filteredTokens.contains(subName)) {
										filteredTokens.add(subName);
									}
									subToken = prefix + getUnsignedValueOf(subName) + suffix;
									gotNumsOnly = false;
									gotScan = false;
									scanStart = 0;
									varStart = 0;
									parenCount = 0;
									i = -1;
								}

								// A ")" directly followed by "(" (subscript followed by ref-mod)
								// continues scanning, so both groups are resolved.
								if ((currChar == ')') && (--parenCount <= 0)) {
									int varEnd;
									if (parenCount < 0) {
										varEnd = i;
									} else if (i + 1 < subToken.length()) {
										if (subToken.charAt(i + 1) == '(') {
											continue;
										}
										varEnd = i + 1;
									} else {
										varEnd = i;
									}

									// varStart 0 means no inner name is left, since the only
									// scanned name was the item itself. The now numeric text is
									// split into subscripts and ref range, e.g. "t(2,3)(1:4)"
									// gives idx [2,3] and ref [1,4].
									if (varStart == 0) {
										// only numbers remain, extract the subscripts and reference range
										currInfo.qualText = subToken;
										String[] tempStr = subToken.split("\\(");
										String[] refVals = null;
										if (tempStr.length > 2) {
											refVals = tempStr[2].substring(0, (tempStr[2].length()) - 1).split(":");
										}

										if (tempStr.length > 1) {
											if (tempStr[1].indexOf(':') != -1) {
												refVals = tempStr[1].substring(0, (tempStr[1].length()) - 1).split(":");
											} else {
												currInfo.isIndex = true;

												tempStr[1] = tempStr[1].substring(0, (tempStr[1].length()) - 1);
												if (tempStr[1].indexOf(',') == -1) {
													currInfo.IdxValues.add(tempStr[1].trim());
												} else {
													String[] idxstr = tempStr[1].split(",");
													for (int k = 0; k < idxstr.length; k++) {
														currInfo.IdxValues.add(idxstr[k].trim());
													}
												}
											}
										}

										if (refVals != null) {
											currInfo.isRef = true;
											currInfo.RefValues.add(refVals[0]);
											if (refVals.length == 2) {
												currInfo.RefValues.add(refVals[1]);
											}
										}
										break;
									}

									String subName = subToken.substring(varStart, varEnd);
									String prefix = subToken.substring(0, varStart);
									String suffix = subToken.substring(varEnd);
									if (!filteredTokens.contains(subName)) {
										filteredTokens.add(subName);
									}
									subToken = prefix + getUnsignedValueOf(subName) + suffix;
									gotNumsOnly = false;
									gotScan = false;
									scanStart = 0;
									varStart = 0;
									parenCount = 0;
									i = -1;
								}
							}
						}
					}

					boolean isIndex = false;
					IJavaObject theVar;
					theVar = currInfo.varValue;

					// A name resolved to a java.lang.String is a literal constant; its value is
					// fixed and it cannot be edited.
					if (theVar.getReferenceTypeName().equalsIgnoreCase("java.lang.String")) {
						// constant data
						currInfo.currValue = theVar.getValueString();
						currInfo.isConstant = true;
						currInfo.isEdit = false;
					} else {
						// Skip monitoring for file types
						if (theVar.getReferenceTypeName().endsWith("File")) {
							j++;
							continue;
						}

						if (theVar.getReferenceTypeName().equals("com.welbenex.ecs.exec.Level88")) {
							currInfo.is88 = true;
						}

						if (theVar.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
							isIndex = true;
						}

						IJavaValue retVal = null;

						if (isIndex == false) {
							if (currInfo.is88 == false) {
								retVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
										"isTypeNumeric", "()Z", null);
							}
						}

						// Level 88 items count as alpha. Index items skip the isTypeNumeric call,
						// so retVal is still null for them and they fall to numeric.
						if ((currInfo.is88 == true) || ((isIndex == false) && (Boolean.parseBoolean(retVal
								.getValueString()) == false))) {
							// alpha data
							currInfo.type = 0;
						} else {
							// numeric data
							currInfo.type = 1;
						}

						// check if we have an occurring item; level 88 items are never treated as collections
						if ((currInfo.is88 == false) && (isIndex == false)) {
							retVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "isArray",
									"()Z", null);
						}

						if ((currInfo.is88 == false) && (isIndex == false)
								&& (Boolean.parseBoolean(retVal.toString()))) {
							// occurring item
							currInfo.isOccurs = true;
						} else {
							// normal item
							currInfo.isOccurs = false;
						}
					}

					// Check for duplicate entries and eliminate them, but flag that we found
					// them so that their color codes can be reset nicely.
					if (currContextVars.containsKey(currInfo.qualText)) {
						repeatVars.add(currInfo.qualText);
						j++;
						continue;
					}
					currContextVars.put(currInfo.qualText, currInfo);

					String picString = "";
					// Do a lookup of the picture string if the variable is not 88-level, not an index and not a constant
					if ((currInfo.is88 == false) && (isIndex == false) && (currInfo.isConstant == false)) {
						try {
							String[] progInfo = getAddtlVarInfo(currDebugTarget.sendMessageIDE(viewTitle,
									currStackFrame, theVar, "getQualifiedName", "()Ljava/lang/String;", null)
									.getValueString());
							if (null != progInfo) {
								picString = progInfo[0];

								// filler items cannot be edited
								if (progInfo[1].equalsIgnoreCase("true")) {
									currInfo.isEdit = false;
								}
							}
						} catch (DebugException e1) {
							e1.printStackTrace();
						}
					}

					// Create a new tree entry
					TreeItem vTree;
					vTree = new TreeItem(varTree, SWT.NONE);
					vTree.setText(0, currInfo.qualText); // context tree view variable name
					vTree.setText(2, picString); // set edit details
					// Indicator 0 marks a row added in this pass; updateData advances it to 2, and
					// a later pass without a repeat sets -1, which triggers removal.
					vTree.setData(varIndicator, Integer.valueOf(0));

					if ((currInfo.is88 == true) && (currInfo.varValue != null)) {
						// get the text of the level 88 item for the detail display
						IJavaValue retVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "toText",
								"()Ljava/lang/String;", null);
						vTree.setData(level88Key, retVal);
					}
					j++;
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	// Looks up the picture string and the filler flag of a qualified variable name.
	private String[] getAddtlVarInfo(String progName) {
		if (null == currStackFrame) {
			return null;
		}

		progName = progName.toLowerCase();
		// A qualified name such as "a_of_b" splits into ["a","b"]; the search goes from the
		// outermost qualifier (last) down to the item (index 0).
		String[] qualStr = progName.split("_of_");

		CobolSmapProgInfo progInfo = CobolEditor.getSmapProgInfo(currStackFrame.getSMAPSourcePath());

		// get the variable stack
		CobolVariableElement varInfo = null;

		if (null != progInfo) {
			// get the variable stack
			varInfo = progInfo.getVariableStack();
		} else {
			return null;
		}

		if (null == varInfo) {
			return null;
		}

		CobolVariableElement[] vars2 = varInfo.getChildren();
		CobolVariableElement[] vars = null;

		// Only the grandchildren of the variable stack root are searched as top-level groups.
		for (CobolVariableElement cVar : vars2) {
			CobolVariableElement[] subVars = cVar.getChildren();

			if (null == subVars) {
				continue;
			}

			vars = subVars;
			for (CobolVariableElement cGroup : vars) {
				String[] varStr = searchVarInGroup(cGroup, qualStr.length - 1, qualStr);

				if (null != varStr) {
					return varStr;
				}
			}
		}

		return null;
	}

	// Utility function that aids in the traversal of a qualified COBOL name path to get a variable at a certain
	// position
	private String[] searchVarInGroup(CobolVariableElement theVar, int varOffset, String[] qualStr) {
		// look for matches at the current level
		CobolVariableElement[] vars = theVar.getChildren();
		if (null == vars) {
			return null;
		}

		for (CobolVariableElement cVar : vars) {
			if (cVar.isFiller()) {
				// skip fillers
				continue;
			}

			String[] compStr = (String.valueOf(cVar.getName())).split(" ");
			// Only the first space-separated word of the element name is compared,
			// case-insensitively.
			if (compStr[0].equalsIgnoreCase(qualStr[varOffset])) {
				// Only the first matching child is followed. If that branch fails, siblings with
				// the same name are not tried.
				if (varOffset == 0) {
					// return the edit picture for the variable
					return (new String[] { String.valueOf(cVar.getPicString()), String.valueOf(cVar.isFiller()) });
				} else {
					varOffset--;

					// do the recursive search on the group found and return any appropriate value.
					return searchVarInGroup(cVar, varOffset, qualStr);
				}
			}
		}

		return null;
	}

	// Retrieves the unsigned integer value of a variable token such as var(a:b) from the runtime.
	// Returns 1 if the value cannot be determined.
	int getUnsignedValueOf(String token) {
		try {
			String indexStr = "";
			String refStr[] = null;
			String[] tempStr = token.split("\\(");
			// A token "x(a)(b:c)" splits into ["x","a)","b:c)"]. A colon group is a ref range and
			// any other group is the subscript.
			if (tempStr.length > 2) {
				refStr = tempStr[2].substring(0, (tempStr[2].length()) - 1).split(":");
			}

			if (tempStr.length > 1) {
				if (tempStr[1].indexOf(':') != -1) {
					refStr = tempStr[1].substring(0, (tempStr[1].length()) - 1).split(":");
				} else {
					indexStr = "(" + tempStr[1];
				}
			}

			// assign the token back
			token = tempStr[0];

			// Retrieve the variable
			IJavaObject theVar = (IJavaObject) ((CDIVariable) currStackFrame.getTopVariable()).getValue();

			IJavaValue paramVal = currDebugTarget.newValue(token);
			IJavaValue fcnVal = currDebugTarget.newValue("");
			IJavaValue args = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
					"_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
					new IJavaValue[] { paramVal, fcnVal });
			if ((args instanceof JDINullValue) || (args == null)) {
				return 1;
			}

			String orgVal;
			if (args.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Index")) {
				IJavaValue args2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, (IJavaObject) args,
						"toText", "()Ljava/lang/String;", null);
				orgVal = args2.getValueString();
			} else if (args.getReferenceTypeName().equalsIgnoreCase("java.lang.String")) {
				orgVal = args.getValueString();
			} else {
				IJavaValue args2;
				if (!indexStr.isEmpty()) {
					IJavaValue idxParam = currDebugTarget.newValue(indexStr.substring(1, indexStr.length() - 1));
					args2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, (IJavaObject) args,
							"getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;",
							new IJavaValue[] { idxParam });
				} else {
					args2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, (IJavaObject) args,
							"toNumericString", "()Ljava/lang/String;", null);
				}
				orgVal = args2.getValueString();
			}

			// apply the reference range, if any
			if ((null != refStr) && (refStr.length > 0)) {
				int startLoc = Integer.parseInt(refStr[0]);

				if (refStr.length == 2) {
					// Ref (start:len) takes characters start-1 to start-1+len, e.g. "00123" with
					// (3:3) gives "123", which parses to 123.
					return Integer.parseInt(orgVal.substring(startLoc - 1, startLoc + Integer.parseInt(refStr[1]) - 1));
				}

				return Integer.parseInt(orgVal.substring(startLoc - 1));
			}

			return Integer.parseInt(orgVal);
		} catch (Exception e) {
			System.out.println(DebugUIMessages.getString("CobolContextView.unsignedExtractErr") + token); //$NON-NLS-1$
			e.printStackTrace();
			// 1 is the fallback so a failed subscript still gives a valid first-element index.
			return 1;
		}
	}

	String parseCopyReplace(String token) {
		// apply the COPY REPLACE pairs, stored after the '|' separator as '~'-delimited from/to strings
		String curr = currStackFrame.getCopyReplString();
		if (null != curr) {
			// Only the text after the first '|' holds the ~from~~to~ pairs; the pairs are matched
			// in lowercase.
			curr = curr.substring(curr.indexOf('|') + 1);
			curr = curr.toLowerCase();

			int nextOff = 0;
			String from;
			String to;
			String result = token;
			boolean firstOnly = true;

			// Firewall: get rid of sub or qualified cases. Replace all instances for those.
			if (token.indexOf('(') != -1 || token.indexOf(')') != -1 || token.indexOf('|') != -1
					|| token.indexOf('*') != -1 || token.indexOf(':') != -1 || token.indexOf('&') != -1
					|| token.indexOf('#') != -1 || token.indexOf('\'') != -1 || token.indexOf('\"') != -1) {
				firstOnly = false;
			}

			// Firewall: Ensure we can fix formatting issues on input from extractContextVars
			if (firstOnly == false) {
				boolean gotLeadTerm = token.substring(0, 1).matches("[()|*:&#'\"]");
				boolean gotTrailTerm = token.substring(token.length() - 1).matches("[()|*:&#'\"]");

				// A token that only ends in such a character, like "x)", is treated as a plain
				// name again.
				if ((gotLeadTerm == false) && (gotTrailTerm == true)) {
					firstOnly = true;
				}
			}

			// Do copy replace
			while (true) {
				int fromStart = curr.indexOf('~', nextOff);

				if (fromStart == -1) {
					// reached the end of the string
					return result;
				}
				// A pair with missing closing '~' makes substring throw, since indexOf returns -1.
				int fromEnd = curr.indexOf('~', fromStart + 1);

				// get from string
				from = curr.substring(fromStart + 1, fromEnd);

				int toStart = curr.indexOf('~', fromEnd + 1);
				int toEnd = curr.indexOf('~', toStart + 1);

				// get to string
				to = curr.substring(toStart + 1, toEnd);
				nextOff = toEnd + 1;

				if (firstOnly == false) {
					result = result.replace(from, to);
				} else {
					if (token.indexOf(from) != -1) {
						// we are good to do the replacement
						break;
					}
				}
			}

			// replaceFirst treats from as a regex, so characters special to regex in a COPY
			// pattern act as regex syntax.
			result = result.replaceFirst(from, to);
			return result;
		}

		return token;
	}

	/** Re-extracts the context variables and refreshes the displayed values. */
	void refreshData(final boolean isEdit) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// With no new extraction, a non-edit refresh stops here. An edit refresh still
					// re-reads values and recolors the rows.
					if (!extractContextVars() && !isEdit) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// force the values to be re-read
				for (exprInfo currInfo : currContextVars.values()) {
					// Constants keep their value since getVarValue returns currValue for them
					// unchanged.
					if (!currInfo.isConstant) {
						currInfo.currValue = "";
					}
				}

				if (!isEdit) {
					for (TreeItem itm : varTree.getItems()) {
						// A non-edit refresh clears the red change highlighting before updateData
						// marks current changes.
						itm.setForeground(1, itm.getDisplay().getSystemColor(SWT.COLOR_BLACK));
						if (repeatVars.contains(itm.getText(0))) {
							itm.setData(varIndicator, Integer.valueOf(1));
						} else if (((Integer) itm.getData(varIndicator)).intValue() == -1) {
							// the variable is no longer referenced, remove it
							varValueExp.setText("");
							currContextVars.remove(itm.getText(0));
							itm.dispose();
						}
					}
				}

				updateData(isEdit);
			}
		});
	}

	public void dispose() {
		getSite().getPage().removePartListener(cobolVarViewPartListener);
		DebugPlugin.getDefault().removeDebugEventListener(this);
		// Allows the same program to be processed again if the view is recreated.
		currDebugProg = "";
	}

	public String getVariableValue(Object theValue) {
		try {
			if (theValue instanceof IJavaObject) {
				IJavaObject theVar = (IJavaObject) theValue;
				if (theVar.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Index")) {
					return currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "toText",
							"()Ljava/lang/String;", null).getValueString();
				}

				IJavaValue typeVal;
				try {
					if (Boolean.parseBoolean(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
							"isUsagePointer", "()Z", null).getValueString())) {
						String pointerStr = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
								"getPointerString", "()Ljava/lang/String;", null).toString();
						// The pointer string's text form is quoted, so the first and last
						// characters are removed.
						return pointerStr.substring(1, pointerStr.length() - 1);
					}
					typeVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "getType", "()I", null);
				} catch (DebugException e) {
					if (((ICobolVariable) theValue).getJavaVariable().getValue() instanceof JDINullValue) {
						return ((IJavaValue) theVar).getValueString();
					}
					IJavaValue strVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "toString",
							"()Ljava/lang/String;", null);
					if (strVal == null) {
						return "????";
					}
					return strVal.getValueString();
				}

				int type = 0;
				if (typeVal != null) {
					type = Integer.parseInt(typeVal.getValueString());
					// Values whose type has bits 0x70 equal to 0x40 are shown using the runtime's
					// toString instead of toValueString.
					if ((type & 0x70) == 64) {
						IJavaValue strVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar,
								"toString", "()Ljava/lang/String;", null);
						if (strVal == null) {
							return "????";
						}
						return strVal.getValueString();
					}
				}
				return getObjectValue(type, theVar, true);
			}
			if (theValue != null) {
				return theValue.toString();
			}
			return null;
		} catch (Exception e) {
			return "<?>";
		}
	}

	protected String getObjectValue(int type, IJavaObject theVar, boolean truncate) {
		try {
			String valueString = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "toValueString",
					"()Ljava/lang/String;", null).getValueString();
			// Long values are cut to 1024 characters plus "..." to keep rows manageable.
			if (valueString.length() > 1024) {
				valueString = valueString.substring(0, 1024) + "...";
			}
			// show null characters as visible boxes
			return valueString.replace('\0', '\u2b1c');
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * One context row: how to read the runtime value, its subscripts and ref range (numbers or
	 * names of other rows), and a cached display value.
	 */
	class exprInfo {
		boolean isConstant; // constant char data
		boolean isIndex; // Evaluated expression from an array reference using an index
		ArrayList<String> IdxValues; // The index with which to evaluate the expression
		boolean isRef; // Evaluated expression from a field reference
		ArrayList<String> RefValues; // The field Range to use in field (reference) evaluation
		String Text; // The evaluation string
		String currValue; // The current value shown for the variable
		String qualText; // text to use as tree identifier
		IJavaObject varValue; // the watched variable
		int type; // indicates whether the value is alpha (0) or numeric (1)
		boolean isOccurs; // True if the object is an array with values
		boolean isEdit; // True if the object value can be edited
		boolean is88; // true if it is a Level88 variable

		public exprInfo() {
			super();

			IdxValues = new ArrayList<String>();
			RefValues = new ArrayList<String>();
			currValue = "";
		}

		/**
		 * mandatory=true always re-reads and skips ref slicing; false returns the cache when it is
		 * non-empty. Alphanumeric non-88 values come back wrapped in quotes.
		 */
		public String getVarValue(boolean mandatory) {
			if (isConstant) {
				return currValue;
			}

			isEdit = true; // turned off again if the value cannot be extracted
			try {
				// This uses != on strings, which works only because currValue is reset with the ""
				// literal.
				if ((mandatory == false) && (currValue != "")) {
					// Get the previous value
					return currValue;
				}

				// If this is an array expression, we get the reference index value out and append it to the evaluation
				// string.
				if (isIndex != false) {
					String idxstr = "";
					String podIdx;
					for (String curr : IdxValues) {
						// convert to a number if need be
						try {
							Integer.parseInt(curr);
						} catch (NumberFormatException ex) {
							// get local value
							exprInfo varInfo = currContextVars.get(curr);
							podIdx = (varInfo.getVarValue(false));
							// Signs are removed so a value like "+3" can be used as the subscript
							// "3".
							curr = podIdx.replace("-", "").replace("+", "");
						}

						if (idxstr.isEmpty()) {
							idxstr = curr;
						} else {
							idxstr += ("," + curr);
						}
					}

					String orgVal;
					if (is88 == true) {
						IJavaObject theVar = varValue;
						IJavaValue args;
						IJavaValue paramVal = currDebugTarget.newValue(idxstr);
						args = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "getNameValue",
								"(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] { paramVal });

						// getNameValue returns "name:value"; the part after the first colon is
						// shown.
						orgVal = args.getValueString().split(":")[1];
					} else {
						orgVal = getIndexedValue(varValue, idxstr);
					}

					if ((mandatory == false) && (isRef == true)) {
						// get the starting index and apply
						int startLoc = 0;
						int workLen = 0;
						String currStr;

						int tmpVal = 0;
						currStr = RefValues.get(0);

						// convert to a number if need be
						try {
							tmpVal = Integer.parseInt(currStr);
						} catch (NumberFormatException ex) {
							// get local value
							exprInfo varInfo = currContextVars.get(currStr);
							tmpVal = Integer.parseInt(varInfo.getVarValue(false));
						}
						startLoc = tmpVal;

						// get the working length value
						if (RefValues.size() > 1) {
							tmpVal = 0;
							currStr = RefValues.get(1);

							// convert to a number if need be
							try {
								tmpVal = Integer.parseInt(currStr);
							} catch (NumberFormatException ex) {
								// get local value
								exprInfo varInfo = currContextVars.get(currStr);
								tmpVal = Integer.parseInt(varInfo.getVarValue(false));
							}
							workLen = tmpVal;
						}

						// a start of 0 is treated as 1
						if (startLoc == 0) {
							startLoc = 1;
						}

						if (workLen > 0) {
							orgVal = orgVal.substring(startLoc - 1, startLoc + workLen - 1);
						} else {
							// no length given, take the rest of the value
							orgVal = orgVal.substring(startLoc - 1);
						}
					}

					if ((type == 0) && !(is88 == true)) {
						currValue = "\"" + orgVal + "\"";
					} else {
						currValue = orgVal;
					}

					return currValue;
				}

				String orgVal;
				if (is88 == true) {
					IJavaObject theVar = varValue;
					IJavaValue args;
					args = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, theVar, "getNameValue",
							"()Ljava/lang/String;", null);

					orgVal = args.getValueString().split(":")[1];
				} else {
					orgVal = getVariableValue(varValue);
				}

				if ((mandatory == false) && (isRef == true)) {
					// get the starting index and apply

					int startLoc = 0;
					int workLen = 0;
					String currStr;

					int tmpVal = 0;
					currStr = RefValues.get(0);

					// convert to a number if need be
					try {
						tmpVal = Integer.parseInt(currStr);
					} catch (NumberFormatException ex) {
						// get local value
						exprInfo varInfo = currContextVars.get(currStr);
						tmpVal = Integer.parseInt(varInfo.getVarValue(false));
					}

					startLoc = tmpVal;

					// get the working length value
					if (RefValues.size() > 1) {
						tmpVal = 0;

						currStr = RefValues.get(1);

						// convert to a number if need be
						try {
							tmpVal = Integer.parseInt(currStr);
						} catch (NumberFormatException ex) {
							// get local value
							exprInfo varInfo = currContextVars.get(currStr);

							tmpVal = Integer.parseInt(varInfo.getVarValue(false));
						}

						workLen = tmpVal;
					}

					// a start of 0 is treated as 1
					if (startLoc == 0) {
						startLoc = 1;
					}

					if (workLen > 0) {
						orgVal = orgVal.substring(startLoc - 1, startLoc + workLen - 1);
					} else {
						// no length given, take the rest of the value
						orgVal = orgVal.substring(startLoc - 1);
					}
				}

				if ((type == 0) && !(is88 == true)) {
					currValue = "\"" + orgVal + "\"";
				} else {
					currValue = orgVal;
				}

				return currValue;

			} catch (Exception e) {
				isEdit = false; // turn off editing
				e.printStackTrace();
			}

			return DebugUIMessages.getString("CobolContextView.varValueExtractErr2");
		}
	}
}
