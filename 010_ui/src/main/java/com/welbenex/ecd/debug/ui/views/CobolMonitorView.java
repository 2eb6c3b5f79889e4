/*
 * Shows a user-chosen list of COBOL variables for the suspended program and keeps their values
 * current while debugging. Selections in the Debug view, suspend events and the view becoming
 * visible pick the current CDIStackFrame. Each unique program ID gets its own page, holding a tree
 * and a detail text, which is stored in progTreeMap and brought to the front through a
 * StackLayout. Values are read and written by invoking methods on runtime objects in the debuggee
 * with IJavaObject.sendMessage on the frame's Java thread. updateData refreshes only the rows
 * inside the visible area, initialising each row the first time it is seen. Monitored names are
 * saved per project and program in a settings XML file under the launch's working directory, and
 * they are reloaded when a page is built.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolObject;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDetailFormattersManager;
import com.welbenex.ecd.internal.ui.CobolPlugin;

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
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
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
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CobolMonitorView extends ViewPart implements IDebugEventSetListener  {

	/**
	 * Tree of the page currently in front; reassigned whenever another program's page is shown, so
	 * every handler below acts on the visible program's tree.
	 */
	Tree varTree;
	/**
	 * Detail pane under the tree; it is assigned only when a page is built.
	 */
	Text varValueExp;
	SashForm sashForm;
	/**
	 * True between the opening and the closing of this view; handleDebugEvents ignores
	 * debug-target and thread events while it is false.
	 */
	Boolean updateTree;
	Boolean isCobolStack;
	IPartListener2 cobolVarViewPartListener;
	Composite basePanel;
	StackLayout baseLayout;
	Composite page;
	Map<String,Composite> progTreeMap;
	Boolean viewVisible=false;
	/**
	 * Frame whose thread and debug target every debuggee call in this view uses; most methods
	 * assume it is non-null.
	 */
	CDIStackFrame currStackFrame;
	/**
	 * Position of the last mouse-down, which the selection handler checks so that an inline edit
	 * starts only when the click fell inside the Value cell.
	 */
	int xcursor;
	int ycursor;
	/**
	 * Time of the last suspend or frame switch; an initialised leaf row is re-read only when this
	 * is at least its lastUpdate, so a row edited after the stop is not read again until the next
	 * stop.
	 */
	private long debugTimeStamp=0;	
	/**
	 * Reloaded from disk on every load and save, so no state carries over between calls.
	 */
	DialogSettings projSettings;
	IDialogSettings launchSettings;
	String filename;
	IResource cobolFile;
	Font _viewFont;
	public static final String ID="com.welbenex.ecd.debug.ui.views.CobolMonitorView";	
	public static final String DebugViewID="org.eclipse.debug.ui.DebugView";
	/**
	 * Placeholder child texts that make a row expandable; a single fillerID child means real
	 * children or index rows are built on expansion, and fillerID2 means level-88 conditionals are
	 * fetched instead.
	 */
	static final String fillerID="<<Loading Variables..>>";
	static final String fillerID2="<<Loading Variables...>>";	
	/**
	 * Message passed with every returnCobolExcepToIDE call made from this view.
	 */
	static final String DESC="[Monitor View]";
	/**
	 * Rows painted red because their value changed; refreshData sets them back to black.
	 */
	private ArrayList<TreeItem> colorList=new ArrayList<TreeItem>();
	/**
	 * Set while the expand handler replaces a placeholder, so that updateData, which may be
	 * triggered by the same expansion, returns without walking a half-built subtree.
	 */
	public boolean isLoading=false;
	/**
	 * Paging state for the find dialog: results are added resultsLimit at a time, and resultsCntr
	 * counts how many are already shown.
	 */
	int resultsLimit=250;
	int resultsCntr=0;
    /**
     * Sentinel row text; selecting it in the find dialog loads the next page of results instead of
     * choosing an element.
     */
    static String excess="<Click here to load more results>";
    int select=1;
    /**
     * Name chosen in the find dialog; it stays null when the dialog is cancelled or closed without
     * a selection.
     */
    String srchElement;
    /**
     * State of a single updateData pass: the row at the top of the visible area, whether a visible
     * row was reached, and whether the walk has passed the bottom and must stop.
     */
    private TreeItem topVisibleItem;
    private Boolean visibFound=false;
    private Boolean exitUpdate=false;
    /**
     * Set by a debug-target CREATE event so that the next suspend switches pages even when the top
     * frame looks unchanged.
     */
    boolean newProgStack=false;
    /**
     * Unique ID of the program last handled from a Debug view selection; reset to empty on
     * termination and dispose so the next selection is handled again.
     */
    String currDebugProg;

    // Switches to the page of the program selected in the Debug view
    ISelectionListener listener = new ISelectionListener() {
		// Reacts only to structured selections made in the Debug view whose first element is a
		// COBOL stack frame.
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			if (!(selection instanceof IStructuredSelection))
				return;
			Object stackFrame=((IStructuredSelection)selection).getFirstElement();
			if (!part.getSite().getId().equalsIgnoreCase(DebugViewID))
				return;
			if (stackFrame instanceof ICobolStackFrame) {
				isCobolStack=true;
				String uniqueProgID=((CDIStackFrame)stackFrame).getUniqueProgID();
				// Only IDs containing ':' are handled, and only when they differ, ignoring case,
				// from the last program handled, so selecting another frame of the same program
				// does nothing.
				if (uniqueProgID.indexOf(':') != -1 && !uniqueProgID.equalsIgnoreCase(currDebugProg)) {
					currDebugProg=uniqueProgID;
					// currDebugProg is updated even while the view is hidden; the page switch is
					// then left to partVisible.
					if (viewVisible) {
						Date ts=new Date();
						debugTimeStamp=ts.getTime();
						currStackFrame=(CDIStackFrame)stackFrame;
						Composite progPage=progTreeMap.get(currStackFrame.getUniqueProgID());
						if (progPage==null) {
							createProgTreeView(currStackFrame.getUniqueProgID());
						}
						else if (!progPage.isDisposed()) {
							// A page's first child is its SashForm, and the Tree found among that
							// form's children becomes varTree.
							Control[] children=((SashForm)progPage.getChildren()[0]).getChildren();
							for (int i=0; i<children.length; i++) {
								if (children[i] instanceof Tree) {
									varTree=(Tree)children[i];
								}
							}
							baseLayout.topControl = progPage; 
							basePanel.layout();
						}
						// Made before updateData so that the debuggee has received this call
						// before any values are read.
						returnCobolExcepToIDE();
						updateData();
					}
				}
			}
			else
				isCobolStack=false;
		}
	};
	
	/**
	 * Registers for debug events for the life of the view; dispose removes the registration.
	 */
	public CobolMonitorView() {
		super();
		DebugPlugin.getDefault().addDebugEventListener(this);
	}
	
	/**
	 * Appends a top-level row to the current tree and then saves the whole list. A positive
	 * dataChildren gives the row a lazy child: occurs slots for an OCCURS element, otherwise a
	 * fillerID placeholder.
	 */
	public void addMonitorItem(String name,String value,ElementInfo vdata,int dataChildren) {
		
		TreeItem item = new TreeItem(varTree, SWT.NONE);
		item.setText(0, name);
		item.setText(1, value);
		item.setData(vdata);		 
		if (dataChildren > 0) {
			if (vdata.isOccurs) 
			  doOccursSlots(item,vdata);
			else {
			  TreeItem filler = new TreeItem(item, 0);
			  filler.setText(0, fillerID);
		    }
		}
		String idxStr="";
		// Level-88 rows are never edited inline; an indexed one stores its indexes as a
		// comma-terminated string, for example idxVal [2,3] becomes "2,3,", which later refreshes
		// pass to getNameValue.
		if (vdata.is88) {
		  vdata.isEdit=false;
		  item.setData("88toText","");
		  if (vdata.isIndexed) {
		    for (int i=0; i < vdata.idxVal.size(); i++) 
		      idxStr+=vdata.idxVal.get(i)+",";
			item.setData("idx",idxStr);
		  }
		}		
		saveSettings();
	}
	
	/**
	 * Builds a new page for progID: the tree, the detail pane, the context menu and the listeners.
	 * It then puts the page in front, registers it under progID, restores the saved monitors with
	 * loadSettings and refreshes the visible rows. The page, sashForm, varTree and varValueExp
	 * fields all point to the new widgets afterwards.
	 */
	public void createProgTreeView(String progID) {
		
		returnCobolExcepToIDE();
		// The resource of the active editor, if there is one, becomes the resource on which
		// watchpoints from this page are created.
		IEditorPart activeEditor = PlatformUI.getWorkbench() .getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (activeEditor != null) 
		   cobolFile = ((IResource)activeEditor.getEditorInput().getAdapter(IResource.class)); 
		page = new Composite(basePanel, SWT.NONE);
		FillLayout pageLayout = new FillLayout();
		page.setLayout(pageLayout);
		sashForm = new SashForm(page, SWT.VERTICAL | SWT.NULL);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		sashForm.setLayoutData(gridData);
		sashForm.setSashWidth(2);
		varTree = new Tree(sashForm, 68372);
		varTree.setHeaderVisible(true);
		varTree.setFont(_viewFont);
		TreeColumn name = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		name.setText("Name");
		name.setWidth(200);		
		TreeColumn value = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		value.setText("Value");
		value.setWidth(400);
		Menu menu = new Menu(varTree);
		varTree.setMenu(menu);
		
		 // Removes only the first selected row; the menu listener below enables this item only
		 // while there is a selection.
		 final MenuItem monMenu=new org.eclipse.swt.widgets.MenuItem(menu, 0);
		 monMenu.setText("Remove from Monitor List");
		 monMenu.addListener(SWT.Selection, new Listener() {
		    public void handleEvent(Event event) {
			   varTree.getSelection()[0].dispose();
			   if (varTree.getItemCount()==0)
				 varValueExp.setText("");
			   saveSettings();
		    }
		  });
		 
		 final MenuItem clrMenu=new org.eclipse.swt.widgets.MenuItem(menu, 0);
		 clrMenu.setText("Clear All");
		 clrMenu.addListener(SWT.Selection, new Listener() {
		    public void handleEvent(Event event) {
			   varTree.removeAll();
			   varValueExp.setText("");
			   saveSettings();
		    }
		  });	 

		// Turns the selected variable into a watchpoint, both inside the debuggee and as an IDE
		// breakpoint.
		final MenuItem watchMenu=new org.eclipse.swt.widgets.MenuItem(menu, 0);
		watchMenu.setText("Watch Variable");
		watchMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					ElementInfo vdata=(ElementInfo)varTree.getSelection()[0].getData();
					IJavaObject jvar=(IJavaObject)vdata.varData;
					IJavaThread thread=currStackFrame.getCobolThread().getJavaThread();
					String idxStr="";
					CDIDebugTarget debugTarget=((CDIDebugTarget)currStackFrame.getDebugTarget());

					// Builds the index as "2,3" for idxVal [2,3], with no trailing comma, and
					// resolves it through the debuggee's idx method; a null result stops the
					// watch.
					if (vdata.isIndexed) {

						for (int i=0; i < vdata.idxVal.size(); i++) {
							if (i==0)
								idxStr=vdata.idxVal.get(i)+"";
							else
								idxStr+=","+vdata.idxVal.get(i);
						}
						IJavaValue idxval=((CDIDebugTarget)debugTarget).getJavaDebugTarget().newValue(idxStr);
						IJavaValue valObj=(IJavaValue)jvar.sendMessage("idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", new IJavaValue[] {idxval}, thread, false);
						if (valObj instanceof JDINullValue || valObj==null) return;
						jvar=(IJavaObject)valObj;
					}

					// Variables that the debuggee already reports as watched are skipped, so
					// repeating the command creates no duplicate.
					Boolean isWatched=Boolean.parseBoolean(((Object)jvar.sendMessage("isWatched", "()Z", null, thread, false)).toString());

					if (isWatched)
						return;
					// Arms the debuggee variable with watch type 0 and an empty expression.
					IJavaValue watchType=((CDIDebugTarget)debugTarget).getJavaDebugTarget().newValue(0);
					IJavaValue valExp=((CDIDebugTarget)debugTarget).getJavaDebugTarget().newValue("");
					jvar.sendMessage("setWatchpointBreak", "(ILjava/lang/String;)V", new IJavaValue[] {watchType,valExp}, thread, false);
					CobolWatchpoint watchpoint=new CobolWatchpoint(cobolFile);
					watchpoint.setVariableName(jvar.sendMessage("getQualifiedName", "()Ljava/lang/String;", null, thread, false).getValueString());
					String uniqueProgID=currStackFrame.getDeclaringTypeName();
					// The program name is the declaring type name up to the first "_Prc_".
					watchpoint.setProgramName(uniqueProgID.split("_Prc_")[0]);
					if (vdata.isIndexed)
						watchpoint.setIndexVals(idxStr);

					String varName=jvar.getReferenceTypeName();

					if (varName.contains("DataPointer")) 
						watchpoint.setVarType("DataPointer");

					IJavaValue prog=((CDIDebugTarget)debugTarget).getJavaDebugTarget().newValue(watchpoint.getProgramName());
					IJavaValue var=((CDIDebugTarget)debugTarget).getJavaDebugTarget().newValue(watchpoint.getVariableName());
					IJavaValue idx=((CDIDebugTarget)debugTarget).getJavaDebugTarget().newValue(watchpoint.getIndexVals());
					IJavaValue condition=((CDIDebugTarget)debugTarget).getJavaDebugTarget().newValue("true");
					IJavaValue type=((CDIDebugTarget)debugTarget).getJavaDebugTarget().newValue(0);
					IJavaValue decimalPlaces=((CDIDebugTarget)debugTarget).getJavaDebugTarget().newValue("");
					// Registers the watch with the debug target's watchpoint set, passing program,
					// variable, index, condition "true", type 0 and empty decimal places.
					debugTarget.getWatchpointSet().sendMessage("addToLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", new IJavaValue[] {prog,var,idx,condition,type,decimalPlaces}, thread, false);

				} catch (DebugException e) {
					e.printStackTrace();
				}			 

			}
		});

		// Remove, Clear All and Watch are enabled only while a row is selected; Add... stays
		// enabled.
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				monMenu.setEnabled(false);
				clrMenu.setEnabled(false);
				watchMenu.setEnabled(false);
				if (varTree.getSelection().length > 0) {
					monMenu.setEnabled(true);
					clrMenu.setEnabled(true);
					watchMenu.setEnabled(true);
				}
			}
		});		
		org.eclipse.swt.widgets.MenuItem addMenu=new org.eclipse.swt.widgets.MenuItem(menu, 0);
		addMenu.setText("Add...");
		addMenu.addListener(SWT.Selection, new Listener() {
		    public void handleEvent(Event event) {
		    	srchElement=null;
		    	// doFindDialog runs its own event loop and returns only after the dialog closes,
		    	// so srchElement is already final here.
		    	doFindDialog();
		    	if (srchElement != null)
		    		doMonitorElement();
		    }
		  });
		
		// Second pane of the vertical sash, showing the detail for the selected row.
		varValueExp = new Text(sashForm, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		varValueExp.setFont(_viewFont);
		
		// Scrolling, resizing, the listed keys and collapsing all change which rows are visible,
		// so each one triggers updateData.
		varTree.getVerticalBar().addListener(SWT.Selection, new Listener() {
		    public void handleEvent(Event event) {
		    	updateData();
		    }
		  });
		
		varTree.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {
			}

			// Only the position is stored; the selection event that follows reads it.
			public void mouseDown(MouseEvent e) {			
				xcursor=e.x;
				ycursor=e.y;			
			}

			public void mouseDoubleClick(MouseEvent e) {
			}
		});	
		
		varTree.addControlListener(new ControlListener() {

			public void controlMoved(ControlEvent e) {}

			public void controlResized(ControlEvent e) {
				updateData();
			}			
		});
		
		// Only the key codes listed here trigger a refresh; other keys leave the values as they
		// are.
		varTree.addKeyListener(new KeyAdapter() {
		    public void keyPressed(KeyEvent event) {
		    	if (event.keyCode==16777217 ||event.keyCode==16777218 ||event.keyCode==16777221 ||
		    		event.keyCode==16777222 ||event.keyCode==16777223 ||event.keyCode==16777224 ) 
		            updateData();
		     }
		});		
		
		varTree.addTreeListener(new TreeListener() {
			public void treeCollapsed(TreeEvent e) {
				updateData();
			}
			// Replaces a single placeholder child with real rows. A cluster row produces one row
			// per index in start..end; an object row asks the debuggee for getDirectChildren; a
			// fillerID2 row asks for getConditionals.
			public void treeExpanded(TreeEvent e) {
				isLoading=true;
				Date date=new Date();
				TreeItem item = (TreeItem)e.item;
				ElementInfo vdata = (ElementInfo)item.getData();

				// Rows whose children are already built have no placeholder, so expanding them
				// again fetches nothing.
				if (item.getItemCount() == 1 && item.getItem(0).getText().equalsIgnoreCase(fillerID)) {

					item.removeAll();			
					Object t=vdata.varData;
					// For a cluster [11-20] with dim 2, this creates ten rows named
					// name[11]..name[20], each with idxVal position 1 set to its index.
					if (vdata.isCluster) {

						for (int i=vdata.start; i<=vdata.end;i++) {
							TreeItem newItem=new TreeItem(item, 0);
							newItem.setText(0,vdata.name+"["+i+"]");
							ElementInfo vdata2=new ElementInfo(vdata);
							vdata2.isIndexed=true;
							vdata2.idxVal.set((vdata2.dim-1), i);
							vdata2.isVariable=true;
							vdata2.isCobol=true;
							vdata2.dim=vdata.dim;
							newItem.setData(vdata2);
						}
					}
					else if (t instanceof JDIObjectValue) {
						try {
							IJavaObject jvar=(IJavaObject)vdata.varData;				
							IJavaThread thread=currStackFrame.getCobolThread().getJavaThread();	 
							IJavaValue value;								

							// A null or null-valued result leaves the row with no children,
							// because the placeholder is already removed.
							value = jvar.sendMessage("getDirectChildren", "()[Ljava/lang/Object;", null, thread, false);
							if (value instanceof JDINullValue) {
								isLoading=false;
								return;	
							}
							if (value==null) {
								isLoading=false;
								return;
							}
							JDIArrayValue array=(JDIArrayValue)value;
							IJavaValue[] dataValues=array.getValues();
							for (int i=0; i < dataValues.length; i++) {

								// Array entries that are not objects get no row.
								if (!(dataValues[i] instanceof IJavaObject))
									continue;
								IJavaObject jvar2=(IJavaObject)dataValues[i];
								IJavaValue varName=null;
								TreeItem newitem=new TreeItem(item, 0);
								varName=((IJavaObject)dataValues[i]).sendMessage("getName", "()Ljava/lang/String;", null, thread, false);
								
								// Child names starting with the runtime's package prefix are shown
								// as <FILLER>.
								if (varName.getValueString().startsWith("com.welbenex"))
									newitem.setText(0,"<FILLER>");
								else 
									newitem.setText(0,varName.getValueString());

								ElementInfo vdata2=new ElementInfo(jvar2);
								vdata2.fileName=vdata.fileName;
								vdata2.isVariable=true;
								vdata2.isCobol=true;
								vdata2.lastUpdate=date.getTime();

								// Children of an indexed group inherit the parent's indexes and
								// dimension count.
								if (vdata.isIndexed) {
									vdata2.isIndexed=true;
									vdata2.idxVal=ElementInfo.cloneObject(vdata.idxVal);
									vdata2.dim=vdata.dim;
								}
								newitem.setData(vdata2);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				else if (item.getItemCount() == 1 && item.getItem(0).getText().equalsIgnoreCase(fillerID2)) {

					// Each conditional becomes an "[88]" row; for an indexed parent the
					// comma-terminated index string is passed to getNameValue and also stored as
					// "idx" for later refreshes.
					item.removeAll();					

					try {
						IJavaObject jvar=(IJavaObject)vdata.varData;				
						IJavaThread thread=(IJavaThread)currStackFrame.getCobolThread().getJavaThread();					 

						IJavaValue varChildren=(IJavaValue)jvar.sendMessage("getConditionals", "()[Ljava/lang/Object;", null, thread, false);

						JDIArrayValue varArray=(JDIArrayValue)varChildren;

						IJavaValue[] dataValues=varArray.getValues();
						String idxStr="";

						if (vdata.isIndexed) {

							for (int i=0; i < vdata.idxVal.size(); i++) {
								idxStr+=vdata.idxVal.get(i)+",";
							}
						}

						for (int i=0; i < dataValues.length; i++) {

							TreeItem newitem=new TreeItem(item, 0);							
							IJavaObject varObj= (IJavaObject)dataValues[i];
							ElementInfo vdata2=new ElementInfo(varObj);
							IJavaValue value;
							if (vdata.isIndexed) {
								IJavaValue idx=((CDIDebugTarget)currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(idxStr);
								value = varObj.sendMessage("getNameValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {idx}, thread, false);
								vdata2.isIndexed=true;
								newitem.setData("idx",idxStr);
							}
							else
								value = varObj.sendMessage("getNameValue", "()Ljava/lang/String;", null, thread, false);

							IJavaValue toText=(IJavaValue)varObj.sendMessage("toText", "()Ljava/lang/String;", null, thread, false);							
							// For a result such as "FLAG-ON_OF_REC:true", the row reads "[88]
							// FLAG-ON" with the value "true": the name is cut at the first "_OF_",
							// and the value is the part after the first ':'.
							newitem.setText(0, "[88] "+value.getValueString().split("_OF_")[0]);
							newitem.setText(1, value.getValueString().split(":")[1]);
							newitem.setData("88toText",toText);

							vdata2.fileName=vdata.fileName;
							vdata2.isInit=true;
							vdata2.is88=true;
							vdata2.isVariable=true;
							vdata2.isCobol=true;
							vdata2.isEdit=false;
							vdata2.lastUpdate=date.getTime();
							newitem.setData(vdata2);
						}

					} catch (DebugException e1) {
						e1.printStackTrace();
					}
				}
				// Cleared before the refresh below, because updateData returns at once while
				// isLoading is set.
				isLoading=false;
				
				// The refresh runs from a separate thread through syncExec, so it reaches the UI
				// thread only after this expansion event has been handled.
				Thread qt=new Thread(new Runnable() {	
					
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
				qt.start();
			}
		});		
		// One editor, shared by every inline edit on this tree.
		final TreeEditor editor = new TreeEditor(varTree);
		// Fills the detail pane for the clicked row and, when the click was on an editable Value
		// cell, opens an inline text editor over that cell.
		varTree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				final TreeItem item = (TreeItem)event.item;
				
				returnCobolExcepToIDE();
				if (item != null) {

					ElementInfo vdata = (ElementInfo)item.getData();

					// Level-88 rows show their stored toText value, COBOL variables show their hex
					// detail, and other rows show their Value text.
					if (vdata.is88)
						varValueExp.setText(item.getData("88toText").toString());
					else if (vdata.isCobol && vdata.isVariable)
						setHexDetails(vdata);							
					else 
						varValueExp.setText(item.getText(1));

					if (item.getBounds(1).contains(xcursor, ycursor) && ((ElementInfo)item.getData()).isEdit) {				
						final String oldValue=item.getText(1);
						final Composite composite = new Composite(varTree, SWT.NONE);						
						final Text text = new Text(composite, SWT.SINGLE);						
						// Keeps the edit field the width of the Value column while that column is
						// resized; the listener is removed when the editor closes.
						final Listener colSizeListener = new Listener() {
							@SuppressWarnings("deprecation")
							public void handleEvent(Event e) {
								text.setBounds(1,1,item.getBounds(1).width-2,item.getBounds(1).height-2);
								editor.minimumWidth = item.getBounds(1).width-2;								
							}
						};									 
						varTree.getColumn(1).addListener(SWT.Resize, colSizeListener);

						composite.addListener(SWT.Resize, new Listener() {
							@SuppressWarnings("deprecation")
							public void handleEvent(Event e) {
								text.setBounds(1,1,item.getBounds(1).width-2,item.getBounds(1).height-2);
							}
						});
						// FocusOut and Return commit the typed text; Escape only closes. Verify
						// re-lays the editor to the cell width.
						final Listener editListener = new Listener() {
							@SuppressWarnings("deprecation")
							public void handleEvent(final Event e) {
								String tmpValue=null;
								boolean changed = false;
								switch (e.type) {
								case SWT.FocusOut:
									tmpValue=text.getText();
									varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);
									composite.dispose();
									changed=true;								
									break;
								case SWT.Traverse:
									switch (e.detail) {
									// Return falls through into Escape so that both dispose the
									// editor; only Return has set tmpValue, so Escape writes
									// nothing.
									case SWT.TRAVERSE_RETURN:
										tmpValue=text.getText();	
									case SWT.TRAVERSE_ESCAPE:
										varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);	
										composite.dispose();
										e.doit = false;
										changed=true;
									}
									break;
								case SWT.Verify:
									editor.horizontalAlignment = SWT.LEFT;							
									editor.minimumWidth = item.getBounds(1).width-2;		
									editor.layout();
									break;
								}

								// String values are displayed in quotes, so the quotes are
								// stripped before comparing; with oldValue "\"ABC\"" and typed
								// ABC, nothing is written.
								String oldValTmp=oldValue;

								if (oldValue.startsWith("\"")) 
									oldValTmp=oldValTmp.substring(1, oldValue.length()-1);
								if (changed && tmpValue != null && !(oldValTmp.compareTo(tmpValue)==0)) {
									final String newValue=tmpValue;

									ElementInfo vdata = (ElementInfo)item.getData();
									final IJavaObject jvar=(IJavaObject)vdata.varData;	
									IJavaThread thread;
									try {										
										final Boolean isIndex;
										thread = currStackFrame.getCobolThread().getJavaThread();

										// Index objects take the text through fromText; indexed
										// elements take a comma-terminated index string and
										// moveIndexedValue; all others use moveNewValue.
										if (jvar.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index"))
											isIndex=true;										
										else
											isIndex=false;

										IJavaValue argValue=((CDIDebugTarget) currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(newValue);

										if (isIndex)
											jvar.sendMessage("fromText", "(Ljava/lang/String;)V", new IJavaValue[] {argValue}, thread, false);
										else {

											if (vdata.isIndexed) {
												String idxStr="";	
												for (int i=0; i <vdata.idxVal.size();i++) {				
													idxStr+=vdata.idxVal.get(i)+",";
												}

												IJavaValue idxVal=((CDIDebugTarget) currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(idxStr);										
												jvar.sendMessage("moveIndexedValue", "(Ljava/lang/String;Ljava/lang/String;)V", new IJavaValue[] {idxVal,argValue}, thread, false);
											}
											else {
												jvar.sendMessage("moveNewValue", "(Ljava/lang/String;)V", new IJavaValue[] {argValue}, thread, false);
											}
										}	
										// The row is re-read from the debuggee after the write
										// instead of showing the typed text.
										if (vdata.isIndexed)										
											item.setText(1,getIndexedValue(vdata));
										else 
											item.setText(1,getVariableValue(jvar));
										
										setHexDetails(vdata);										
										// Setting lastUpdate after debugTimeStamp keeps
										// updateVisibleData from re-reading this row until the
										// next stop.
										vdata.lastUpdate=new Date().getTime();
									} catch (DebugException e1) {
										e1.printStackTrace();
									}									
								}
							}
						};
						text.addListener(SWT.FocusOut, editListener);
						text.addListener(SWT.Traverse, editListener);
						text.addListener(SWT.Verify, editListener);
						 
						editor.setEditor(composite, item);
						editor.setColumn(1);					
						String editStr=item.getText(1);

						// The editor starts with the value without its quotes; "\"\"", of length
						// 2, becomes an empty string.
						if (editStr.startsWith("\"")) {

							if (editStr.length()==2)								
								editStr="";
							else
								editStr=editStr.substring(1,editStr.length()-1);							
						}
						text.setText(editStr);
						text.selectAll();
						text.setFocus();
					}
				}					
			}
		});
		
	    // Applies a changed monitor-view font to this page's tree and detail pane; the preference
	    // value is split on "::" into font name, height and style, and any parse failure is
	    // ignored.
	    CobolPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(
	            new IPropertyChangeListener() {
	                public void propertyChange(final PropertyChangeEvent evt) {
	                    Display.getCurrent().asyncExec(new Runnable() {
	                        public void run() {
	                            try {
	                            	if ("CobolIDEFontsPrefPage.MonitorViewFont".equals(evt.getProperty())) {                      
	                            		String[] font1=evt.getNewValue().toString().split("::");
	                        	   		_viewFont = new Font(Display.getCurrent(),font1[0], Integer.valueOf(font1[1]), Integer.valueOf(font1[2]));
	                        	   		varTree.setFont(_viewFont);
	                        	   		varValueExp.setFont(_viewFont);
	                        	   	}
	                            } catch (Exception e1) {
	                            }                            
	                        }
	                    });
	                }
	            });		
		
		// The new page is shown and registered before loadSettings, because addMonitorItem and
		// saveSettings act on the page's varTree.
		baseLayout.topControl = page; 
		basePanel.layout();
		progTreeMap.put(progID, page);
		loadSettings();
		updateData();
	}
	
	/**
	 * Opens a modal dialog to search for an element by pattern and sets srchElement when Monitor
	 * is pressed with a result selected. It spins the display's event loop until the dialog is
	 * disposed, so the caller blocks until then.
	 */
	void doFindDialog() {

		Shell p =new org.eclipse.swt.widgets.Shell(Display.getDefault());
		final Shell dialog = new Shell(p, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		dialog.setSize(400,340);
		dialog.setText("Add Elements to Monitor");
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		dialog.setLayout(layout);
		
		org.eclipse.swt.widgets.Label label=new org.eclipse.swt.widgets.Label(dialog, SWT.NULL);
		label.setText("Specify an element to select( ?= any character, * = any String):");
		GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		data.horizontalSpan = 3;
		label.setLayoutData(data);
		
		final Text regexStr=new Text(dialog,SWT.BORDER);
		regexStr.setFont(_viewFont);
		data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		data.horizontalSpan = 3;
		regexStr.setLayoutData(data);	
		
		// Lists matches found by the search thread; vlist holds the same texts, including the
		// sentinel row when present.
		final Tree findTree = new Tree(dialog, 68372);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 3;		
		findTree.setLayoutData(data);		
		findTree.setHeaderVisible(true);
		TreeColumn name = new TreeColumn(findTree, SWT.LEFT | SWT.SINGLE);
		name.setWidth(350);
		name.setText("Name");
		findTree.setFont(_viewFont);
		
		final Button addButton=new Button(dialog,SWT.PUSH);
		addButton.setText("Monitor");
		addButton.setLayoutData(new GridData(SWT.LEFT, SWT.BEGINNING, true, false));
		addButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  // An empty selection leaves srchElement null, so the caller adds nothing.
		    	  select=1;
		    	  if (findTree.getSelectionCount() == 0)
		    		  srchElement=null;
		    	  else
		    		  srchElement=findTree.getSelection()[0].getText();		    		  
		    	  dialog.close();		    	  
		      	}		
			});
		
		Button cancel=new Button(dialog,SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, true, false));
		cancel.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  dialog.close();		    	 
		      	}		
			});
		
		dialog.open();		
		final List<String> vlist=new Vector<String>();
		// Every text change marks any running search as killed and starts a new one with the
		// trimmed, lower-cased pattern; only the newest search's results are paged.
		class modifyListener implements ModifyListener {

			public searchThread search;
			@Override
			public void modifyText(ModifyEvent modifyevent) {
				String srch=regexStr.getText().trim().toLowerCase();
				
				if (search!= null && search.isAlive()) 
					search.kill=true;
				
				search=new searchThread(vlist,findTree,addButton);
				search.kill=false;
				search.srch=srch;
				search.start();
			}		
		}
		
		final modifyListener mListener=new modifyListener();
		findTree.addListener(SWT.Selection, new Listener() {
			
			public void handleEvent(Event evt) {
				TreeItem item = (TreeItem)evt.item;
				if (item != null) {				

					// A normal row enables Monitor. The sentinel row is replaced by the next
					// resultsLimit results: with resultsCntr 250, entries 250 to 499 are appended,
					// and a new sentinel follows if more remain.
					if (!item.getText().equalsIgnoreCase(excess)) 
						addButton.setEnabled(true);
					else {
						addButton.setEnabled(false);
						item.dispose();
						try {
							TreeItem nitem=null;
							findTree.setRedraw(false);
							int ncnt=resultsCntr+resultsLimit;

							for (int i=resultsCntr;i < ncnt && i< mListener.search.srchNamevals.length; i++,resultsCntr++) {
								vlist.add(mListener.search.srchNamevals[i].getValueString());
								nitem = new TreeItem(findTree, SWT.NONE);
								nitem.setText(mListener.search.srchNamevals[i].getValueString()); 
							}
							findTree.setSelection(nitem);
						} catch (DebugException e1) {
							e1.printStackTrace();
						}
						if (resultsCntr < mListener.search.srchNamevals.length) {
							vlist.add(excess);							
							TreeItem item2= new TreeItem(findTree, SWT.NONE);
							item2.setText(excess);
						}
						findTree.setRedraw(true);
					}
				}
			}
		});
		
		// The modify listener is attached before the initial setText.
		regexStr.addModifyListener(mListener);
		regexStr.setText("");
		final Display display = Display.getDefault();
	
		// Local event loop that blocks this call until the dialog closes.
		while (!dialog.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	private void doMonitorElement() {		
		// Looks up srchElement in the debuggee through the top variable's
		// _debug_getCobolHoverVariable, classifies the result, and adds it as a new row. Any
		// failure after the lookup is swallowed, and the row is not added.
		ElementInfo vdata = new ElementInfo();
		vdata.isVariable=true;
		vdata.isCobol=true;
		vdata.isInit=true;
		vdata.isEdit=true;
		vdata.name=srchElement;
		
		IJavaObject rootObj=null;
		try {
			rootObj=(IJavaObject)((CDIVariable)currStackFrame.getTopVariable()).getValue();
		} catch (DebugException e1) {
			e1.printStackTrace();
		}
		IJavaThread thread=currStackFrame.getCobolThread().getJavaThread();
		IJavaValue varObj=null;
		IJavaValue argValue=((CDIDebugTarget)currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(srchElement);
		IJavaValue varName=((CDIDebugTarget)currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue("");
		try {
			varObj=rootObj.sendMessage("_debug_getCobolHoverVariable","(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue[] {argValue,varName}, thread, false);
		} catch (DebugException e1) {
			e1.printStackTrace();
		}
		vdata.varData=varObj;
		
        try {

        	int childCnt=0,dimensions=0;
        	final IJavaObject jvar=(IJavaObject)vdata.varData;				
			final IJavaThread thread2=(IJavaThread)currStackFrame.getCobolThread().getJavaThread();					 
			IJavaValue value=null;

			// Level-88 objects are recognised by a type name ending in "Level88"; for them no
			// child count or occurs value is fetched.
			if (jvar.getReferenceTypeName().endsWith("Level88"))
				vdata.is88=true;	

			// Index objects are given no dimensions, so they are never treated as indexed.
			if (jvar.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) 
				dimensions=0;
			else  {
				if (!vdata.is88) {
					value = jvar.sendMessage("getChildrenCount", "()I", null, thread2, false);
					childCnt=Integer.parseInt(((Object)value).toString());

					if (childCnt > 0) 
						vdata.isGroup=true;							

					String strOccur=((Object)jvar.sendMessage("occurs", "()I", null, thread2, false)).toString();
					vdata.occursVal=Integer.parseInt(strOccur);			
				}

				String strDim=((Object)jvar.sendMessage("dimensions", "()I", null, thread2, false)).toString();
				dimensions=Integer.parseInt(strDim);				
			}
				
			// Each dimension starts at index 1; for example, 2 dimensions give idxVal [1,1] and
			// dim 2.
			if (dimensions > 0) {
				vdata.isIndexed=true;
				vdata.idxVal.clear();
				for (int i=0; i<dimensions; i++) {
					vdata.idxVal.add(1);
				}
				vdata.dim=dimensions;
			}

             // The row is added through the view instance that the workbench returns after showing
             // it, not through this.
             CDIDebugUIPlugin.getActivePage().showView(ID);
             CobolMonitorView mview=(CobolMonitorView)PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                        .getActivePage().findView(ID).getAdapter(CobolMonitorView.class);
             if (vdata.is88)
            	 mview.addMonitorItem("[88] " +srchElement.split("_OF_")[0], "", vdata, childCnt);
             else
            	 mview.addMonitorItem(srchElement,"", vdata, childCnt);
             mview.updateData();

		} catch (Exception e) {
		}
	}
	
	@SuppressWarnings({ "deprecation", "rawtypes" })
	private void loadSettings() {
			// Restores the saved rows for the current program. Entries are read from the section
			// "project@program" under "Monitors" as "name@@childCount@@serialized". Each entry is
			// resolved again in the debuggee and passed to addMonitorItem.
			projSettings=new DialogSettings("Project");
		    // The file path is the launch's working directory plus "\\ProjSettings.xml".
		    filename=currStackFrame.getDebugTarget().getLaunch().getAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY)+"\\ProjSettings.xml";	
		    String projName=currStackFrame.getDebugTarget().getLaunch().getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME);
		    
		    
		try {
			String progName=null;
			// The program part of the section key is the declaring type name up to "_Prc_", the
			// same key that saveSettings writes.
			progName=currStackFrame.getDeclaringTypeName().split("_Prc_")[0];
			projSettings.load(filename);
			launchSettings=projSettings.getSection(projName+"@"+progName);

			if (launchSettings==null)				
				return;
			
			String[] vars=launchSettings.getArray("Monitors");
			
			if (vars==null)
				return;

			String[] varAttr;
			for (int i=0; i < vars.length; i++) {

				varAttr=vars[i].split("@@");
				final ElementInfo vdata=new ElementInfo();				
				// deserialize returns the name that is then looked up in the debuggee.
				final String newValue=vdata.deserialize(varAttr[2]);
				IJavaObject rootObj=(IJavaObject)((CDIVariable)currStackFrame.getTopVariable()).getValue();
				IJavaThread thread=currStackFrame.getCobolThread().getJavaThread();	
				IJavaValue varObj=null;
				IJavaValue argValue=((CDIDebugTarget)currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(newValue);
				IJavaValue varName=((CDIDebugTarget)currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue("");
				varObj=rootObj.sendMessage("_debug_getCobolHoverVariable","(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue[] {argValue,varName}, thread, false);
				vdata.varData=varObj;	

            	// An entry that no longer resolves ends the loop, so the entries after it are not
            	// restored.
            	if (varObj instanceof JDINullValue || varObj==null)
            		return;
  
				// Only entries split into exactly three parts are added.
				if (varAttr.length == 3 && vdata.varData != null)
					addMonitorItem(varAttr[0],"",vdata, Integer.parseInt(varAttr[1]));
				
			}
						

		} catch (Exception e) {
		}
	}
	
	private void saveSettings() {
		
		String[] vars;
		try {			
			IJavaThread thread2=(IJavaThread)currStackFrame.getCobolThread().getJavaThread();
			
			TreeItem[] items = varTree.getItems();	
			vars=new String[items.length];

			if (items != null) {

				for (int i=0; i<items.length; i++) {
					ElementInfo vdata = (ElementInfo)items[i].getData();	
					IJavaObject jvar=(IJavaObject)vdata.varData;	
					IJavaValue value=null;	

					if (jvar.getReferenceTypeName().endsWith("Level88"))
						value=jvar.sendMessage("getName", "()Ljava/lang/String;", null, thread2, false); 
					else 
						value=jvar.sendMessage("getQualifiedName", "()Ljava/lang/String;", null, thread2, false);  

					vars[i]=items[i].getText(0)+"@@"+items[i].getItemCount()+"@@"+ vdata.serialize(value.getValueString());
				}
			}				
		} catch (Exception e) {
			return;
		}
		
		try {					
			projSettings=new DialogSettings("Project");
			filename=currStackFrame.getDebugTarget().getLaunch().getAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY)+"\\ProjSettings.xml";	
			String projName=currStackFrame.getDebugTarget().getLaunch().getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME);
			String progName=currStackFrame.getDeclaringTypeName().split("_Prc_")[0];
			
            // A file that cannot be read leaves fresh settings, so the save creates it with just
            // this section.
            try {
                projSettings.load(filename);
                launchSettings=projSettings.addNewSection(projName+"@"+progName);
            } catch (IOException ioe) {                           
            	launchSettings=projSettings.addNewSection(projName+"@"+progName);
            }		
			
			launchSettings.put("Monitors", vars);
			projSettings.save(filename);

		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Shows the debuggee's hex detail for the variable; for idxVal [2,3] the index is passed as
	 * "(2, 3)", and as "" when the row is not indexed.
	 */
	private void setHexDetails(final ElementInfo vdata) {
		
		IJavaObject jvar=(IJavaObject)vdata.varData;
		String idxVal="";
		
		if (vdata.isIndexed) {
			idxVal="(";
			for (int i=0; i < vdata.idxVal.size(); i++) {
				if (i != 0)
					idxVal+=", ";
				idxVal+=vdata.idxVal.get(i);				
			}			
			idxVal+=")";
		}		
		// Skipped when the detail pane has already been disposed.
		if (!varValueExp.isDisposed())
			varValueExp.setText(CobolDetailFormattersManager.getHexDetail(jvar,idxVal,currStackFrame.getCobolThread()));		
	}

	/**
	 * Refreshes only the rows that currently intersect the tree's area. It starts at the top
	 * visible row and walks down the tree in display order until a row below the area is reached.
	 */
	public void updateData() {

		// Calls made while an expansion is building children are ignored; the expansion schedules
		// its own refresh.
		if  (isLoading)
			return;
		
		if (varTree==null || varTree.isDisposed())
			return;

		returnCobolExcepToIDE();		
		int anchorTop=0;
		
		// The row at x 15 and half an item height is the first row in the visible area; it is null
		// when no row is there.
		this.topVisibleItem=varTree.getItem(new Point(15,varTree.getItemHeight()/2));	
		
		if (this.topVisibleItem != null && this.topVisibleItem.isDisposed())
			return;
		
		visibFound=false;
		exitUpdate=false;
		
		// The visible area is the tree's full size, starting at 0,0.
		Rectangle vRect=new Rectangle(anchorTop,0,0,0);		
		Point p=varTree.getSize();
		vRect.width=p.x;
		vRect.height=p.y;

		// With no row at the top, every top-level row is walked, and the detail pane is refreshed
		// from the current selection.
		if (this.topVisibleItem == null ) {
			TreeItem[] children=varTree.getItems();
			for (int i=0; i < children.length; i++) {
				updateVisibleData(children[i],vRect);
				if (exitUpdate)
					return;
			}
			TreeItem[] items = varTree.getSelection();
			if (items.length >0) {
				ElementInfo vdata = (ElementInfo)items[0].getData();
				if (vdata.is88)
					varValueExp.setText(items[0].getData("88toText").toString());
				else if (vdata.isCobol && vdata.isVariable)
					setHexDetails(vdata);
				else 
					varValueExp.setText(items[0].getText(1));
			}
		}
		else {

			// With a top row known, the walk starts there, so rows scrolled above the area are
			// never read.
			TreeItem item=this.topVisibleItem;
			updateVisibleData(item,vRect);
			
			// After the top item's subtree, the loop climbs through its ancestors and at each
			// level continues with the following siblings, ending with the following top-level
			// siblings.
			while (!exitUpdate) {			
				TreeItem parent=item.getParentItem();
				// At top level, the walk continues with the top-level rows after item and then
				// ends.
				if (parent==null) {
					TreeItem[] children=varTree.getItems();
					int i=0;
					for (; i<children.length; i++) {
						if (children[i]==item)
							break;
					}
					for (i+=1; i<children.length; i++) {
						updateVisibleData(children[i],vRect);
						if (exitUpdate)
							return;						
					}
					return;
				}				
				TreeItem[] siblings=parent.getItems();
				int j=0;
				for (; j<siblings.length; j++) {
					if (siblings[j]==item)
						break;
				}
				for (j+=1; j<siblings.length; j++) {
					updateVisibleData(siblings[j],vRect);
					if (exitUpdate)
						return;
				}
				item=parent;				
			}
		}
	}
	
	/**
	 * Visits one row and, when it is expanded, its children. A visible row is either classified
	 * the first time it is seen, or re-read if it is a leaf whose value may have changed since the
	 * last stop. The first row outside the area after a visible one sets exitUpdate, which stops
	 * the whole walk.
	 */
	private void updateVisibleData(TreeItem item,Rectangle vRect) {		
		
        // Rows above the area are not read, but their expanded children are still visited, because
        // those children may be inside the area.
        if (Boolean.valueOf(vRect.intersects(item.getBounds()))) {       
	    	this.visibFound=true;       	
        	final ElementInfo vdata = (ElementInfo)item.getData();
        	// First sight of a row: its kind is worked out here once, and isInit keeps it from
        	// being classified again.
        	if (vdata != null && !vdata.isInit) {			

        		vdata.isInit=true;
        		final IJavaObject jvar=(IJavaObject)vdata.varData;
        		final IJavaThread thread2;
        		boolean isArray = false;
        		boolean isIndex=false;
        		int childCnt=0;
        		try {
        			thread2 = currStackFrame.getCobolThread().getJavaThread();
					int dimensions=0;
					IJavaValue value=null;
					String strDim;
					// Index objects have no children or dimensions; their value comes from toText
					// further down.
					if (jvar.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
						dimensions=0;
						isIndex=true;
					}
					else {
						value = jvar.sendMessage("getChildrenCount", "()I", null, thread2, false);
						childCnt=Integer.parseInt(((Object)value).toString());					
					}
					
					// A group whose isArray is true and whose dimension count differs from the
					// row's dim opens another OCCURS level; otherwise it gets a placeholder and
					// expands into its members.
					if (childCnt > 0) {
						vdata.isGroup=true;
						strDim=((Object)jvar.sendMessage("dimensions", "()I", null, thread2, false)).toString();
						dimensions=Integer.parseInt(strDim);
						boolean isParentIdx=Boolean.parseBoolean(((Object)jvar.sendMessage("isArray", "()Z", null, thread2, false)).toString());

						if (isParentIdx && dimensions != vdata.dim) {
							isArray=true;
							vdata.isOccurs=true;
						}						
						else {
							TreeItem filler = new TreeItem(item, 0);
							filler.setText(0, fillerID);	
						}
					}
					else if (vdata.isIndexed) { 												
						// A leaf of an indexed group uses the same test; if it is not a further
						// OCCURS level, its value is read at the row's indexes, and a conditional
						// leaf gets the fillerID2 placeholder for its 88 levels.
						strDim=((Object)jvar.sendMessage("dimensions", "()I", null, thread2, false)).toString();
						dimensions=Integer.parseInt(strDim);
						boolean isParentIdx=Boolean.parseBoolean(((Object)jvar.sendMessage("isArray", "()Z", null, thread2, false)).toString());

						if (isParentIdx && dimensions != vdata.dim) {
							isArray=true;
							vdata.isOccurs=true;
						}						
						else {							
							String varValueStr=getIndexedValue(vdata);

							item.setText(1, varValueStr);
							boolean isCond88=Boolean.parseBoolean(((Object)jvar.sendMessage("isConditional", "()Z", null, thread2, false)).toString());
							if (isCond88) {
								TreeItem filler = new TreeItem(item, 0);
								filler.setText(0, fillerID2);	
							}
						}
					}
					else {						

						// For a plain leaf, isArray decides between an OCCURS table and a single
						// value; Index objects skip that call.
						if (!isIndex) 
							value=jvar.sendMessage("isArray", "()Z", null, thread2, false);

						if (!isIndex && Boolean.parseBoolean(((Object)value).toString())) {
							isArray=true;
							vdata.isOccurs=true;
						}
						else {

							String varValueStr="";
							if (isIndex) {								
								varValueStr=getVariableValue(jvar.sendMessage("toText", "()Ljava/lang/String;", null, thread2, false).getValueString());																	
								item.setText(1, varValueStr);
							}
							else {
								varValueStr=getVariableValue(jvar);
								item.setText(1, varValueStr);
								boolean isCond88=Boolean.parseBoolean(((Object)jvar.sendMessage("isConditional", "()Z", null, thread2, false)).toString());
								if (isCond88) {
									TreeItem filler = new TreeItem(item, 0);
									filler.setText(0, fillerID2);	
								}
							}
						}
					} 

					// An OCCURS element gains one dimension whose index starts at 0 and is
					// overwritten per slot, is relabelled, for example "ITEM occurs 25 times", and
					// gets groups of ten slots.
					if (isArray) {						
						// isOccurs is already set on every path that reaches here, so this block
						// sets no value.
						if (vdata.isVariable && !vdata.isGroup && !vdata.isOccurs) {
							String varValueStr=getVariableValue(jvar);
							item.setText(1, varValueStr);							
						}

						vdata.dim+=1;
						vdata.idxVal.add(0);
						String strOccur=((Object)jvar.sendMessage("occurs", "()I", null, thread2, false)).toString();
						int occursVal=Integer.parseInt(strOccur);
						vdata.occursVal=occursVal;	
						vdata.name=item.getText(0);
						item.setText(0,item.getText(0)+" occurs "+occursVal+" times" );

						doOccursSlots(item, vdata);						
					}

        		} catch (DebugException e1) {
        			e1.printStackTrace();
        		}
        		// Only COBOL leaf variables that are neither groups nor OCCURS tables become
        		// editable.
        		if (vdata.isCobol && vdata.isVariable && !vdata.isGroup && !vdata.isOccurs) 
        			vdata.isEdit=true;
        		
        	}
			else if (vdata != null && vdata.isVariable && !vdata.isGroup && !vdata.isOccurs && debugTimeStamp >= vdata.lastUpdate) {
		
				// Re-read of an initialised leaf: level-88 rows take the text after ':' from
				// getNameValue, with the saved "idx" when indexed; other rows use the indexed or
				// plain value.
				final IJavaThread thread2 =currStackFrame.getCobolThread().getJavaThread();
				final IJavaObject jvar=(IJavaObject)vdata.varData;	
				String varValueString=null;

				if (vdata.is88) {
					IJavaValue value;
					try {
						if (vdata.isIndexed) {
							IJavaValue idx=((CDIDebugTarget)currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(item.getData("idx").toString());
							value = jvar.sendMessage("getNameValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {idx}, thread2, false);
						}
							
						else 
							value = jvar.sendMessage("getNameValue", "()Ljava/lang/String;", null, thread2, false);

						varValueString=value.getValueString().split(":")[1];
					} catch (DebugException e1) {
						e1.printStackTrace();
					}
				}	
				else 
					if (vdata.isIndexed)
						varValueString=getIndexedValue(vdata);
					else
						varValueString=getVariableValue(jvar);
				
        		// Only a changed value is written back to the row.
        		if (item.getText(1).compareTo(varValueString) != 0) {

        			// A row whose lastUpdate is still 0 gets its first value without being
        			// coloured; later changes turn red until refreshData resets them.
        			if (vdata.lastUpdate != 0) {
        				item.setForeground(1,item.getDisplay().getSystemColor(SWT.COLOR_RED));
        				colorList.add(item);                     					                        					
        			}
        			item.setText(1,varValueString);
        			vdata.lastUpdate=new Date().getTime(); 	                        					
        		}
			}
        }
        else if (visibFound) {
        	// The first row below the area ends the pass, because all later rows in display order
        	// are lower still.
        	exitUpdate=true;
        	return;
        }        
        // Children of a collapsed row are not visited.
        if (item.getExpanded()) {
			final TreeItem[] items = item.getItems();
			for (int i= 0; i< items.length; i++) {	
				updateVisibleData(items[i],vRect);
				if (exitUpdate)
					return;
				}	
		}
	}
	
    /**
     * Splits an OCCURS element into expandable groups of ten. For occursVal 25 it makes [1-10] and
     * [11-20], then the remainder group [21-25]; 10 makes only [1-10], and 0 makes nothing. Each
     * group is marked initialised and as a cluster, so expanding it creates one row per index.
     */
    void doOccursSlots(TreeItem slotItem,final ElementInfo vdata) {
    	
  		int cluster1=vdata.occursVal/10;
  		
  		if (cluster1 > 0) {
  			int start=0,end=0;
  			
  			for (int z=1; z<=cluster1; z++) {

  				TreeItem cluster=new TreeItem(slotItem, 0);
  				TreeItem filler = new TreeItem(cluster, 0);
  				filler.setText(0, fillerID);
  				end=z*10;
  				start=end-9;
  				cluster.setText(0,vdata.name+"["+start+"-"+end+"]");
  				ElementInfo vdata2=new ElementInfo(vdata);
  				vdata2.start=start;
  				vdata2.end=end;				
  				vdata2.isInit=true; 					
  				vdata2.isCluster=true;	
  				vdata2.name=vdata.name;					
  				cluster.setData(vdata2);	
  			}
  		}
  		int cluster2=vdata.occursVal % 10;
  		
  		if (cluster2 >0) {	
  			TreeItem cluster=new TreeItem(slotItem , 0);
  			TreeItem filler = new TreeItem(cluster, 0);
  			filler.setText(0, fillerID);
  			cluster.setText(0,vdata.name+"["+(cluster1*10+1)+"-"+(cluster1*10+cluster2)+"]");
  			ElementInfo vdata2=new ElementInfo(vdata);
  			vdata2.start=cluster1*10+1;
  			vdata2.end=cluster1*10+cluster2;
  			vdata2.isInit=true; 					
  			vdata2.isCluster=true;	 
  			vdata2.name=vdata.name;
  			cluster.setData(vdata2);	
  		}
  	}    
    
    /**
     * Reads the element at the row's indexes through the debuggee's getIndexedValue, passing them
     * comma-terminated, for example "3,1," for idxVal [3,1]. Returns "" when the call throws a
     * DebugException.
     */
    String getIndexedValue(ElementInfo vdata) {
    	try {
			IJavaObject jvar=(IJavaObject)vdata.varData;	
			IJavaThread thread=(IJavaThread)currStackFrame.getCobolThread().getJavaThread();
			String idxVal="";
			for (int i=0; i <vdata.idxVal.size();i++) {				
				idxVal+=vdata.idxVal.get(i)+",";
			}	

			IJavaValue idx=((CDIDebugTarget) currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(idxVal);							
			IJavaValue iv=(IJavaValue)jvar.sendMessage("getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {idx}, thread, false);	
			return ((Object)iv).toString();			
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return "";
    }
	
	/**
	 * Builds the base panel and font, then registers a part listener that creates, shows and hides
	 * the per-program pages as this view is opened, made visible, hidden or closed.
	 */
	public void createPartControl(Composite parent) 
    {			
		// The font preference is "name::height::style", split into the arguments of the Font
		// constructor.
		String font[]=CobolPlugin.getDefault().getPreferenceStore().getString("CobolIDEFontsPrefPage.MonitorViewFont").split("::");
		_viewFont = new Font(parent.getDisplay(),font[0], Integer.valueOf(font[1]), Integer.valueOf(font[2]));
		
		updateTree=false;
		isCobolStack=false;
		progTreeMap = new HashMap<String,Composite>();
		basePanel = new Composite(parent, SWT.BORDER); 
		baseLayout = new StackLayout();
		basePanel.setLayout(baseLayout);
		
		// Only events for this view's own ID are acted on; the other parts' events fall through.
		cobolVarViewPartListener = new IPartListener2() {
			public void partActivated(IWorkbenchPartReference partRef) {
			}
			
			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}
			
			// Closing stops debug-event handling and detaches the Debug view selection listener.
			public void partClosed(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase(CobolMonitorView.ID)) {
					updateTree=false;
					getSite().getPage().removeSelectionListener(listener);
				}
			}
			
			public void partDeactivated(IWorkbenchPartReference partRef) {
			}
			
			// Opening installs the empty "@FILLER@" page and, when the Debug view has a COBOL
			// frame selected, builds that program's page at once.
			public void partOpened(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase(CobolMonitorView.ID)) {
					updateTree=true;
					getSite().getPage().addSelectionListener(listener);	
					page = new Composite(basePanel, SWT.NONE);
					FillLayout pageLayout = new FillLayout();
					page.setLayout(pageLayout);
					baseLayout.topControl = page; 
					basePanel.layout();
					progTreeMap.put("@FILLER@", page);
					ISelection selection = getSite().getPage().getSelection(DebugViewID);
					if (selection instanceof IStructuredSelection) {
						//determine whether we'll be updating the view, using cdimodel element of the selection
						Object cdi=((IStructuredSelection)selection).getFirstElement();
						if (cdi instanceof ICobolStackFrame) {
							Date ts=new Date();
							debugTimeStamp=ts.getTime();
							ICobolStackFrame f = (ICobolStackFrame)cdi;
							currStackFrame=(CDIStackFrame)f;							
							createProgTreeView(currStackFrame.getUniqueProgID());
						}						
					}					
				}
			}
			
			public void partHidden(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase(CobolMonitorView.ID))
					viewVisible=false;
			}
			
			// Becoming visible reuses the page for the selected frame's program, or rebuilds it
			// when it is missing or disposed, then refreshes.
			public void partVisible(IWorkbenchPartReference partRef) {

				if (partRef.getId().equalsIgnoreCase(CobolMonitorView.ID)) {
					viewVisible=true;
					ISelection selection = getSite().getPage().getSelection(DebugViewID);
					if (selection instanceof IStructuredSelection) {
						//determine whether we'll be updating the view, using cdimodel element of the selection
						Object stackFrame=((IStructuredSelection)selection).getFirstElement();
						if (stackFrame instanceof ICobolStackFrame) {
							Date ts=new Date();
							debugTimeStamp=ts.getTime();
							ICobolStackFrame f = (ICobolStackFrame)stackFrame;
							currStackFrame=(CDIStackFrame)f;
							
							Composite progPage=progTreeMap.get(currStackFrame.getUniqueProgID());
							if (progPage==null || progPage.isDisposed()) {								
								createProgTreeView(currStackFrame.getUniqueProgID());
							}
							else {
								Control[] children=((SashForm)progPage.getChildren()[0]).getChildren();
								for (int i=0; i<children.length; i++) {
									if (children[i] instanceof Tree) {
										varTree=(Tree)children[i];
									}
								}
								baseLayout.topControl = progPage; 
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
	  * Adapts the current debug context to a COBOL stack frame; returns null when there is no
	  * context.
	  */
	 protected ICobolStackFrame getFrame() {
	        IAdaptable adaptable = DebugUITools.getDebugContext();
	        if (adaptable != null) {
	            return (ICobolStackFrame) adaptable.getAdapter(ICobolStackFrame.class);
	        }
	        return null;
	    }

	    /**
	     * Same as getFrame but adapts to the COBOL debug target.
	     */
	    protected ICobolDebugTarget getDebugTarget() {
	        IAdaptable adaptable = DebugUITools.getDebugContext();
	        if (adaptable != null) {
	            return (ICobolDebugTarget) adaptable.getAdapter(ICobolDebugTarget.class);
	        }
	        return null;
	    }
		
		/**
		 * Focus goes to the tree of the page in front when it exists.
		 */
		public void setFocus() 
    {
     	if (varTree != null && !varTree.isDisposed())
	     	varTree.setFocus();
    }

	/**
	 * Handles only the first event of each set. A debug-target CREATE marks a new program stack; a
	 * TERMINATE disposes that target's pages and shows the empty page. A STEP_END or BREAKPOINT
	 * suspend of a thread either switches to the top frame's page or refreshes the current one.
	 */
	@SuppressWarnings("deprecation")
	public void handleDebugEvents(DebugEvent[] events) {		
		if (events == null || events.length == 0)
            return;
		if (events[0].getSource() == null)
            return;		
		else if (events[0].getSource() instanceof CDIDebugTarget && updateTree) {		
			if (events[0].getKind() == DebugEvent.CREATE) {
				newProgStack=true;				
			}
			else if (events[0].getKind() == DebugEvent.TERMINATE) {
				if (currStackFrame == null)
					return;
				// Pages belonging to the terminated target are found by keys starting with the
				// target's hash code.
				String progHash=String.valueOf(events[0].getSource().hashCode());				
				Iterator mitr=progTreeMap.entrySet().iterator();
				while (mitr.hasNext()) {
					Map.Entry ent=(Map.Entry)mitr.next();
					String key=(String)ent.getKey();
						
					if (key.startsWith(progHash)) {
						final Composite termPage=progTreeMap.get(key);
						if (termPage != null) {
							// Disposal is posted to the UI thread because debug events arrive on
							// other threads.
							Display.getDefault().asyncExec(new Runnable() {
								
								@Override
								public void run() {
									termPage.dispose();									
								}
							});
						}

						// Removal through the iterator keeps the map walk valid while entries are
						// dropped.
						mitr.remove();								
					}				
				}	
				
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						page=progTreeMap.get("@FILLER@");
						baseLayout.topControl = page; 
						basePanel.layout();	
					}
				});
				
				// Cleared so that the next Debug view selection of any program is handled again.
				currDebugProg="";
				return;
			}
		}    	    	

        if ((events[0].getDetail() == DebugEvent.STEP_END || events[0].getDetail() == DebugEvent.BREAKPOINT) && events[0].getSource() instanceof CDIThread && updateTree) { 
            
        	if (events[0].getKind() == DebugEvent.SUSPEND) {
        		CDIThread thread=(CDIThread)events[0].getSource();
        		try {
        			if (thread.getStackFrames().length>0) {
        				Date ts=new Date();
        				debugTimeStamp=ts.getTime();

        				// The page is switched when the view is visible and either a new program
        				// stack was created or the top frame is not the current frame.
        				if (thread.getTopStackFrame()!=null && viewVisible && (newProgStack || currStackFrame != (CDIStackFrame)thread.getTopStackFrame())) {
        					
        					returnCobolExcepToIDE();        					
        					newProgStack=false;
        					currStackFrame=(CDIStackFrame)thread.getTopStackFrame();
        					ts=new Date();
        					debugTimeStamp=ts.getTime();
        					
							// The switch runs synchronously on the UI thread, so currStackFrame
							// and varTree are settled before this handler returns.
							Display.getDefault().syncExec(new Runnable() {
								
								@Override
								public void run() {
									Composite progPage=progTreeMap.get(currStackFrame.getUniqueProgID());

									if (progPage==null || progPage.isDisposed()) {								
										createProgTreeView(currStackFrame.getUniqueProgID());
									}
									else {
										Control[] children=((SashForm)progPage.getChildren()[0]).getChildren();
										for (int i=0; i<children.length; i++) {
											if (children[i] instanceof Tree) {
												varTree=(Tree)children[i];
											}
										}
										baseLayout.topControl = progPage; 
										basePanel.layout();
										refreshData();
									}							
								}
							});        					
        				}
        				else if (viewVisible && currStackFrame != null ) {
            				
        					// Same frame: only a refresh, and only while that frame is still
        					// suspended.
        					if (currStackFrame.isSuspended()) {
            					returnCobolExcepToIDE();
            					refreshData();
        					}
        				}
        			}
        		} catch (DebugException e) {
        			e.printStackTrace();
        		}
        	}
        }
	}	

	/**
	 * Calls returnCobolExcepToIDE(true, DESC) on the current frame's top variable in the debuggee.
	 * It returns quietly when there is no frame, the top variable is not a CDIVariable, or the
	 * target, value or thread is null.
	 */
	public void returnCobolExcepToIDE() {
		if (currStackFrame == null)
			return;		
			
		ICobolVariable var=((ICobolVariable)currStackFrame.getTopVariable());
		if (!(var instanceof CDIVariable))
			return;		
		try {			
			IJavaObject topVariable=(IJavaObject) var.getValue();			
			CDIDebugTarget dt=(CDIDebugTarget)currStackFrame.getDebugTarget();
				
			if (dt == null || topVariable == null) 
				return;	

			IJavaValue flag=((CDIDebugTarget)dt).getJavaDebugTarget().newValue(true);
			IJavaValue msg=((CDIDebugTarget)dt).getJavaDebugTarget().newValue(DESC);
			IJavaThread thread=currStackFrame.getCobolThread().getJavaThread();	
			
			if (flag==null ||msg==null||thread==null)
				return;			
			topVariable.sendMessage("returnCobolExcepToIDE", "(ZLjava/lang/String;)V", new IJavaValue[] {flag,msg}, thread, false);
		} catch (DebugException e) {
			e.printStackTrace();
		}	
		
	}
	
    /**
     * Sets every red row back to black and refreshes synchronously, so only the changes from this
     * stop turn red. It then schedules a second reset after 10000 ms, so those red marks last
     * about ten seconds at most.
     */
    void refreshData() {
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				for (int i=0;i < colorList.size(); i++) {
					TreeItem item=colorList.get(i);

					if (!item.isDisposed())
						item.setForeground(1,item.getDisplay().getSystemColor(SWT.COLOR_BLACK));
				}
				colorList.clear();				
				updateData();		
			}
		});
		
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				Display.getDefault().timerExec(10000, new Runnable() {

					@Override
					public void run() {

						for (int i=0;i < colorList.size(); i++) {
							TreeItem item=colorList.get(i);
							if (!item.isDisposed())
								item.setForeground(1,item.getDisplay().getSystemColor(SWT.COLOR_BLACK));							
						}
						colorList.clear();
					}
				});					
			}
		});	    	
    }
    
	/**
	 * Detaches the part listener and the debug-event listener added in createPartControl and the
	 * constructor.
	 */
	@Override
	public void dispose() {
		getSite().getPage().removePartListener(cobolVarViewPartListener);	
		DebugPlugin.getDefault().removeDebugEventListener(this);
		currDebugProg="";
	}
	
	 /**
	  * Turns a debuggee value into display text. Pointer-usage variables show their pointer string
	  * without its first and last characters. Values of the array category are listed through
	  * getArrayValues. Type 0 values are quoted, and other values come from toValueString.
	  */
	 public String getVariableValue(Object v) {
			
		try {
	        String result = null;	        
	        if (v instanceof IJavaObject) {
	        	
	            IJavaObject object= (IJavaObject) v;
	            final IJavaThread thread2 =currStackFrame.getCobolThread().getJavaThread();
	            IJavaValue tipe1;
	            try {
	                if (Boolean.parseBoolean(object.sendMessage("isUsagePointer", "()Z", null,  thread2, false).getValueString())) {	                    
		                String ptr=((Object)object.sendMessage("getPointerString", "()Ljava/lang/String;", null,  thread2, false)).toString();
		                return ptr.substring(1,ptr.length()-1);
	                }
	                tipe1 = object.sendMessage("getType", "()I", null, thread2, false);
	                }
	            catch(DebugException dbge) {	            
		                // When getType or the pointer check throws, the value falls back to the
		                // debuggee's toString, or to "????" when that returns null.
		                if (((ICobolVariable)v).getJavaVariable().getValue() instanceof JDINullValue)
		                    return ((IJavaValue)object).getValueString();
		            	     
		                IJavaValue str = object.sendMessage("toString", "()Ljava/lang/String;", null, thread2, false);
		                if (str == null) {
		                    return "????";
		                }
		                return str.getValueString();
	            }
	            
                int tipe=0;
                if(tipe1 != null) {
                    tipe = Integer.parseInt(tipe1.getValueString());
                    // Only types whose bits under 0x70 equal 64 are listed element by element.
                    int tipecat = tipe & 0x70;
                    if(tipecat == 64) {
                        ICobolObject cobolObject = (ICobolObject)object;
                        IJavaValue javaVal1 = object.sendMessage("getElements", "()[Ljava/lang/Object;", null,  thread2, false);
                        if(javaVal1 != null) {
                            IJavaArray array = (IJavaArray)cobolObject.getCobolVariable().createCobolValue(javaVal1);
                            String result1;
                            result1 = "[" + getArrayValues(tipe, array, thread2);
                            return result1;
                        }
                    }
                }	
	            
	            // For type 0, a value ABC is shown as "\"ABC\"", which is why the editor strips
	            // quotes before comparing and editing.
	            String s = getObjectValue(tipe, object, thread2, true);
	            if (tipe == 0)
	                s = "\"" + s + "\"";
	            return s;		            
	        } else if (v != null) {
	            // Plain objects such as strings are returned as their toString, and null stays
	            // null.
	            return v.toString();
	        }
		
		return result;
		} catch (Exception e) {
			// Any other failure is shown as "<?>" instead of an error.
			return "<?>";
		}
	}

    /**
     * Lists array entries separated by commas, closing with "]"; the caller supplies the opening
     * "[". Entry 0 is skipped and at most entries 1 to 99 are shown; nested arrays recurse, and
     * entries that are not objects appear as '.'. Returns null on any exception.
     */
    protected String getArrayValues(int type, IJavaArray array, IJavaThread thread) {
        String result = "";
        try {
            IJavaValue[] value = array.getValues();
            for (int i = 1; i < value.length; i++) {
                if (i >= 100) {
                    break;
                }
                IJavaValue element = value[i];
                if (i != 1) {
                    result += ",";
                }
                if (element instanceof IJavaArray) {
                    result += "[" + getArrayValues(type, (IJavaArray)element, thread);
                } else if (element instanceof IJavaObject) {
                    result += getObjectValue(type, (IJavaObject)element, thread, false);
                } else {
                    result += '.';
                }
            }
            // Arrays longer than 100 entries end with "...]" to show that entries were cut.
            if (value.length > 100) {
                result += "...]";
            } else {
                result = result + "]";
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Renders a value through the debuggee's toValueString, cut to 1024 characters followed by
     * "..." when longer; any failure returns null.
     */
    protected String getObjectValue(int type, IJavaObject object, IJavaThread thread, boolean unsigned) {
        try {
            IJavaValue strval = object.sendMessage("toValueString", "()Ljava/lang/String;", null,  thread, false);
            String str = strval.getValueString();
            int sz = str.length();
            if (sz > 1024) {
                str = str.substring(0, 1024) + "...";
            }
            // NUL characters are shown as U+2B1C so that they stay visible in the tree and the
            // detail pane.
            return str.replace('\000', '\u2b1c');
        } catch (Exception e) {
            return null;
        }
    }

}
