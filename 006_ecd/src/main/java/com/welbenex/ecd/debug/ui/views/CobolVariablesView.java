package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolObject;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIFieldVariable;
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
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdateListener;
import org.eclipse.debug.internal.ui.views.breakpoints.BreakpointsView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIArrayValue;
import org.eclipse.jdt.internal.debug.core.model.JDIFieldVariable;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jdt.internal.debug.core.model.JDIObjectValue;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CobolVariablesView extends ViewPart implements IDebugEventSetListener, ICobolRuntime {
	Tree varTree;
	Text varValueExp;
	SashForm sashForm;
	Boolean updateTree;
	Boolean isCobolStack;
	IPartListener2 cobolVarViewPartListener;
	
	Composite basePanel;
	StackLayout baseLayout;
	Composite page;
	Map<String, Composite> progTreeMap;
	Boolean viewVisible = false;
	CDIStackFrame currStackFrame;
	CDIDebugTarget currDebugTarget;
	int xcursor;
	int ycursor;
	private long debugTimeStamp = 0;
	IResource cobolFile;
	Font _viewFont;

	IViewerUpdateListener breakViewListener;
	CobolWatchpoint _cbw;
	
	static final String expandFiller = "<<Loading Variables..>>";
	static final String level88ExpandFiller = "<<Loading Variables...>>";
	static final String viewTitle = DebugUIMessages.getString("CobolVariablesView.viewTitle");
	static final String idxKey = "idx";
	static final String level88Key = "88toText"; 

	public boolean isLoading = false;
	
	String srchElement;
	
	// number of find results loaded at a time.
	int resultsLimit = 250;
	int resultsCntr = 0;
	
	static String loadMoreResults = DebugUIMessages.getString("CobolVariablesView.loadmore");
	
	int select = 0;
	
	boolean newProgStack = false;
	
	boolean externalViewUpdate;
	String currDebugProg;

	
	ISelectionListener listener = new ISelectionListener() {
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			if (selection instanceof IStructuredSelection) {
				Object stackFrame = ((IStructuredSelection) selection).getFirstElement();
				if(!part.getSite().getId().equalsIgnoreCase("org.eclipse.debug.ui.DebugView"))
					return;
				if (stackFrame instanceof ICobolStackFrame) {
					isCobolStack = true;
					String uniqueProgID = ((CDIStackFrame) stackFrame).getUniqueProgID();
					if(uniqueProgID.indexOf(':') != -1) {
						if (uniqueProgID.equalsIgnoreCase(currDebugProg))
							return;
						currDebugProg = uniqueProgID;
						if(viewVisible) {
							Date dt = new Date();
							debugTimeStamp = dt.getTime();
							currStackFrame = (CDIStackFrame) stackFrame;
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							Composite progPanel = progTreeMap.get(currStackFrame.getUniqueProgID());
							if(progPanel == null) {
								createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
							} else {
								if(!progPanel.isDisposed()) {
									Control[] order = ((SashForm) progPanel.getChildren()[0]).getChildren();
									for(int i=0;i<order.length;++i) {
										if(order[i] instanceof Tree)
											varTree = (Tree) order[i];
										if(order[i] instanceof Text)
											varValueExp = (Text) order[i];									
									}
									baseLayout.topControl = progPanel;	
									basePanel.layout();
								}
							}
							updateData();
						}
					}
		        } else
					isCobolStack = false;
			}
		}
	};

	public CobolVariablesView() {
		// Register as the debug event listener for debug events.
		DebugPlugin.getDefault().addDebugEventListener(this);
	}
	public void createProgTreeView(String uniqueProgName, String callerID) {
		
		CobolEditor.createSmapVarInfo(callerID);  // to get variable information
		getAddtlVarInfo("xxx"); // just wake up the search engine for filler variables. 
		
		// Grab the current file so we can register a possible watchpoint against the current file.
		IEditorPart smapEditorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if(smapEditorPart != null)
        	cobolFile = smapEditorPart.getEditorInput().getAdapter(
        		    IResource.class);              	
		
		page = new Composite(basePanel, SWT.NONE);		
		page.addDisposeListener(new DisposeListener(){
			@Override
			public void widgetDisposed(DisposeEvent e) {
				//clean up smap variable/element information
				CobolEditor.removeSmapVarInfo(callerID);
			}			
		});
		page.setLayout(new FillLayout());
		sashForm = new SashForm(page, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setSashWidth(2);
		varTree = new Tree(sashForm, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.RESIZE);
		varTree.setHeaderVisible(true);
		varTree.setFont(_viewFont);
		
		final TreeColumn column = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		column.setText(DebugUIMessages.getString("CobolVariablesView.name"));
		column.setWidth(200);

		final TreeColumn column2 = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		column2.setText(DebugUIMessages.getString("CobolVariablesView.value"));
		column2.setWidth(400);
		
		final TreeColumn column3 = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE);
		column3.setText(DebugUIMessages.getString("CobolVariablesView.picUsage"));
		column3.setWidth(400);
		
		TreeItem rootItem = new TreeItem(varTree, SWT.NONE);
		rootItem.setText(new String[] { uniqueProgName.split(":")[1], "Program" });
		ElementInfo info = new ElementInfo(currStackFrame.getTopVariable());
		info.isInit = true;
		rootItem.setData(info);
		new TreeItem(rootItem, SWT.NULL).setText(0, expandFiller);
		final Menu menu = new Menu(varTree);
		varTree.setMenu(menu);

		final MenuItem varMenu = new MenuItem(menu, SWT.NONE);
		varMenu.setText(DebugUIMessages.getString("CobolVariablesView.addToMonitor"));

		varMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				TreeItem selItem = varTree.getSelection()[0];
				ElementInfo info = (ElementInfo) selItem.getData();
				IViewPart view = null;
				try {
					CDIDebugUIPlugin.getActivePage().showView(
							"com.welbenex.ecd.debug.ui.views.CobolMonitorView");
					view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
				} catch (PartInitException pie) {
					pie.printStackTrace();
				}
				
				CobolMonitorView monView = view.getAdapter(CobolMonitorView.class);
				monView.addMonitorItem(selItem.getText(0), selItem.getText(1), selItem.getText(2), info.returnMonitor(), selItem.getItemCount());
			}
		});

		final MenuItem findMenu = new MenuItem(menu, SWT.NONE);
		findMenu.setText(DebugUIMessages.getString("CobolVariablesView.find"));
		findMenu.addListener(SWT.Selection, new Listener() {

			@Override  
			public void handleEvent(Event event) {
				srchElement = null;
				doFindDialog();
				if (srchElement != null)
				if (select == 0) 
					doFindElement();  
					else
					doMonitorElement();
			}

		});
		
		final MenuItem watchMenu = new MenuItem(menu, SWT.NONE);
		watchMenu.setText(DebugUIMessages.getString("CobolVariablesView.watchVariable"));
		watchMenu.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Get the selection item and create the IJavaObject for JDI 
				try {
					TreeItem item = varTree.getSelection()[0];
					ElementInfo node = (ElementInfo)item.getData();
					IJavaObject jo = (IJavaObject)node.varData;				
					String indexValue = "";
					if(node.isIndexed) {
						for(int i = 0; i < node.idxVal.size(); i++){
							if (i==0)
								indexValue = node.idxVal.get(i) + "";
							else
								indexValue += "," + node.idxVal.get(i);
						}
						
						IJavaValue idxArg;
						IJavaValue rtnVal;
						idxArg = currDebugTarget.newValue(indexValue);
					    rtnVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jo, "idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", new IJavaValue[] {idxArg});
					    if (rtnVal instanceof JDINullValue || rtnVal == null) {
					    	return;
					    }
						jo = (IJavaObject) rtnVal;
					}
					
					IJavaValue isWatched = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jo, "isWatched", "()Z", null);
					if(Boolean.parseBoolean(isWatched.toString()))
						return;
					
					// initialize the watchpoint break locations
					IJavaValue lineNum = currDebugTarget.newValue(0);
					IJavaValue srcFileName = currDebugTarget.newValue("");
					
					currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jo, "setWatchpointBreak", "(ILjava/lang/String;)V", new IJavaValue[] {lineNum, srcFileName});
					
					// create watchpoint in the watchpoint set and set the variable/expression name, program name
					CobolWatchpoint cbw = new CobolWatchpoint(cobolFile);
					
					IJavaValue varName = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jo, "getQualifiedName", "()Ljava/lang/String;", null);
					cbw.setVariableName(varName.getValueString());
					cbw.setProgramName(currStackFrame.getDeclaringTypeName().split("_Prc_")[0]);
					
					if(node.isIndexed)
						cbw.setIndexVals(indexValue);
					
					if(jo.getReferenceTypeName().contains("com.welbenex.ecs.exec.DataPointer")){
						cbw.setVarType(ElementInfo.dataPointerId);
					}
														
					// now add new entry on to the remote server
					IJavaValue remPgmName = currDebugTarget.newValue(cbw.getProgramName());
					IJavaValue remVarName = currDebugTarget.newValue(cbw.getVariableName());
					IJavaValue remIndexVals = currDebugTarget.newValue(cbw.getIndexVals());
					IJavaValue remEnabled = currDebugTarget.newValue("true");
					IJavaValue remVarType = currDebugTarget.newValue(0);
					IJavaValue remExp = currDebugTarget.newValue("");
					currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, currDebugTarget.getWatchpointSet(), "addToLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", new IJavaValue[] {remPgmName, remVarName, remIndexVals, remEnabled, remVarType, remExp});

		            // Need this code so we can get notified when the watchpoint view is completed in its update so we can select the proper entry.
			        BreakpointsView bkView = (BreakpointsView) CDIDebugUIPlugin.getActivePage().showView("org.eclipse.debug.ui.BreakpointView");
	
			        if(breakViewListener == null){
			        	breakViewListener = new IViewerUpdateListener(){
	
							@Override
							public void updateComplete(IViewerUpdate arg0) {}
							
							@Override
							public void updateStarted(IViewerUpdate arg0) {}
							@Override
							public void viewerUpdatesBegin() {}
							@Override
							public void viewerUpdatesComplete() {
								if(_cbw != null){
									bkView.getTreeModelViewer().setSelection(new StructuredSelection(_cbw));
									_cbw = null;
								}
							} 			        	
			        	};
			        	
						bkView.getTreeModelViewer().addViewerUpdateListener(breakViewListener); 
			        }		        
					
			        _cbw = cbw;
			        
				} catch (DebugException e) {
					e.printStackTrace();
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			
			}
			
		});
		

		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {

				varMenu.setEnabled(false);
				watchMenu.setEnabled(false);
				ElementInfo info = (ElementInfo) varTree.getSelection()[0].getData();
				if (info.isVariable) {
					if (!info.isObject) {
						varMenu.setEnabled(true);
					} 
					
					if (info.is88 == false) { // do not enable for 88
						String wpOn = currStackFrame.getLaunch().getAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS);	
						if(wpOn != null && wpOn.equals("1") && info.isObject == false){ // we need to make sure the variable is not an object !
							watchMenu.setEnabled(true);						
						}
					}
				}
				findMenu.setText(DebugUIMessages.getString("CobolVariablesView.find"));
				findMenu.setEnabled(true);
			}
		});

		varValueExp = new Text(sashForm, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		varValueExp.setFont(_viewFont);

		varTree.getVerticalBar().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				updateData();
			}
		});
		
		varTree.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent event) {
			}
			@Override
			public void mouseDown(MouseEvent event) {
					xcursor = event.x;
					ycursor = event.y;
			}
			@Override
			public void mouseUp(MouseEvent event) {
			}
		});
		
		varTree.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				updateData();
			}
			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
		
		varTree.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.PAGE_UP
						|| e.keyCode == SWT.PAGE_DOWN || e.keyCode == SWT.HOME || e.keyCode == SWT.END)
					updateData();
				
				if(e.keyCode == 'f' && e.stateMask==SWT.CTRL) {
					srchElement = null;
					doFindDialog();
					if (srchElement != null)
						if (select == 0) 
							doFindElement();  
						else
							doMonitorElement();						
				}
			}
		});
	
		varTree.addTreeListener(new TreeListener() {

			@Override
			public void treeCollapsed(TreeEvent e) {
				updateData();
			}

			@Override
			public void treeExpanded(TreeEvent evt) {
				// get to know that expandItem called this method instead of the User
				if(evt.data != null) {
					boolean fromExpItem = (Boolean) evt.data;
					if(fromExpItem) {
						doTreeExpanded(evt);
						return;
					}
				}
				Thread treeExpand = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
					
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									try {
										isLoading = true;
										doTreeExpanded(evt);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}});
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}});
				
				treeExpand.setPriority(Thread.MIN_PRIORITY);
				treeExpand.start();	
			}
			
			public void doTreeExpanded(TreeEvent evt) {
				Date dt = new Date();
				TreeItem rootItem = ((Tree) evt.getSource()).getItem(0);
				ElementInfo rootInfo = ((ElementInfo) rootItem.getData());
				CDIVariable cv = (CDIVariable) rootInfo.varData;
				
				TreeItem item = (TreeItem) evt.item;
				ElementInfo itemInfo = (ElementInfo) item.getData();
				IJavaValue jv2 = null;
				if (item.getItemCount() == 1
						&& (item.getItem(0).getText().equalsIgnoreCase(expandFiller))) {
					item.removeAll();
					Object python = itemInfo.varData;
					if (itemInfo.isCluster) {
						for (int i = itemInfo.start; i <= itemInfo.end; i++) {
							TreeItem it = new TreeItem(item, SWT.NONE);
							it.setText(0, itemInfo.name + "[" + i + "]");
							ElementInfo nodeInfo = new ElementInfo(itemInfo);
							nodeInfo.isIndexed = true;
							nodeInfo.idxVal.set(nodeInfo.dim - 1, i);
							nodeInfo.isVariable = true;
							nodeInfo.isCobol = true;
							nodeInfo.dim = itemInfo.dim;
							it.setData(nodeInfo);
						}
					} else {
						if( python instanceof String && ((String)python).toString().equals("Constants") ) {
							try {
								IJavaObject jo = (IJavaObject)cv.getValue();
								IJavaValue jv = null;
								jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jo, "_debug_getConstantsInfo", "()[Ljava/lang/String;", null);
								if(jv instanceof JDINullValue || jv == null) {
									isLoading = false;
									return;
								}
								JDIArrayValue arrVal = (JDIArrayValue)jv;
								IJavaValue[] strArr = arrVal.getValues();
								for(int i = 0; i < strArr.length; i++){
									IJavaValue val = strArr[i]; 
									String nameAndValue[] = val.getValueString().split(":");									
									TreeItem it = new TreeItem(item, SWT.LEFT);
								    it.setText(0, nameAndValue[0].toUpperCase());																    
								    it.setText(1, nameAndValue[1]);
								    ElementInfo nodeInfo =  new ElementInfo();
									nodeInfo.isCobol = true;
									nodeInfo.isInit = true;
									nodeInfo.lastUpdate = dt.getTime();
									nodeInfo.isEdit = false;
									it.setData(nodeInfo);
								} // end of for	
							} catch (DebugException e) {
								e.printStackTrace();
							}
						} else if(python instanceof JDIFieldVariable || python instanceof CDIFieldVariable) {
							try {
								String secName = item.getText(0);
								if (secName.equalsIgnoreCase("Working-Storage Variables")
										|| secName.equalsIgnoreCase("Shared-Storage Variables") 
										|| secName.equalsIgnoreCase("Linkage Variables") 
										|| secName.equalsIgnoreCase("File Section")
										|| secName.equalsIgnoreCase("Local Storage Variables") 										
										|| secName.equalsIgnoreCase("Screen Section")) {
									CDIStackFrame stackFrame = currStackFrame;
									CDIVariable var = (CDIVariable) stackFrame.getTopVariable();
									IJavaObject f = (IJavaObject) var.getValue();
									IJavaValue jv;
									IJavaValue adap[] = null;
									IJavaValue adap1[] = null;
									IJavaValue param = currDebugTarget.newValue(secName);
									IJavaValue lastParam = currDebugTarget.newValue(0);
									jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "_debug_getCobolSection01s",
											"(Ljava/lang/String;I)[Ljava/lang/Object;", new IJavaValue[] { param, lastParam });
									adap = ((JDIArrayValue) jv).getValues();

									IJavaValue lastParam2 = currDebugTarget.newValue(1);
									jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "_debug_getCobolSection01s",
											"(Ljava/lang/String;I)[Ljava/lang/Object;", new IJavaValue[] { param, lastParam2 });
									adap1 = ((JDIArrayValue) jv).getValues();

									for (int i = 0; i < adap.length; i++) {
										if(secName.equalsIgnoreCase("File Section")){
											TreeItem fileItem = null;
											String vals[] = adap[i].getValueString().split("\\$");  // index in top level (e.g. fil) of fd name
											for(TreeItem tItem : item.getItems()){
											    if (tItem.getText().equalsIgnoreCase(vals[1])) {
											    	fileItem = tItem;
											    	break; 
											    }
											}
											// was FD found, if not create a new one
											if(fileItem == null){
												fileItem = new TreeItem(item, SWT.NONE); 
												fileItem.setText(0, vals[1]);

												param = currDebugTarget.newValue(vals[1]);
												IJavaValue fd = currDebugTarget.sendMessageIDE(CobolVariablesView.viewTitle, currStackFrame, f,  "_debug_getFileObject","(Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue[] { param });
												ElementInfo fileInfo = new ElementInfo((IJavaObject) fd);
												fileInfo.isFile = true;
												fileInfo.isVariable = true;
												fileInfo.isCobol = true; // needed!
												fileInfo.isInit = true;
												fileInfo.lastUpdate = dt.getTime();
												fileItem.setData(fileInfo);
											}
											// now add the 01/record under the file item
											TreeItem recItem = null;
											recItem = new TreeItem(fileItem, SWT.NONE);
											recItem.setText(0, adap[i].getValueString().split("\\$")[2]); // just the 01 name
											ElementInfo cvInfo = new ElementInfo((IJavaObject) adap1[i]);
											cvInfo.isVariable = true;
											cvInfo.isCobol = true;
											cvInfo.lastUpdate = dt.getTime();
											recItem.setData(cvInfo);
										}
										else {
											TreeItem it2 = new TreeItem(item, SWT.NONE);
											it2.setText(0, adap[i].getValueString().split("\\$")[1]);
											ElementInfo cvInfo = new ElementInfo((IJavaObject) adap1[i]);
											cvInfo.isVariable = true;
											cvInfo.isCobol = true;
											cvInfo.lastUpdate = dt.getTime();
											if(adap[i].getValueString().endsWith("(Object)")) {
												cvInfo.isObject = true;
												cvInfo.isEdit = false;
											}
											it2.setData(cvInfo);
										} 
									}
								}
								
							} catch (DebugException e) {
								e.printStackTrace();
							}
						} else if (python instanceof JDIObjectValue) {
							try { 
								IJavaObject f = (IJavaObject) itemInfo.varData;

								JDIArrayValue adap;
								jv2 = currDebugTarget.sendMessageIDE(viewTitle,
										currStackFrame, f, "getDirectChildren",
										"()[Ljava/lang/Object;", null);
								if (jv2 instanceof JDINullValue || jv2 == null) {
									isLoading = false;
									return;
								}
								adap = (JDIArrayValue) jv2;
								IJavaValue[] javaElements = adap.getValues();
								for (int i = 0; i < javaElements.length; i++) {
								    if (javaElements[i] instanceof IJavaObject) {
										TreeItem it = new TreeItem(item, SWT.NULL);
										jv2 = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, (IJavaObject) javaElements[i], "getName", "()Ljava/lang/String;", null);
										if(jv2.getValueString().startsWith(
												"com.welbenex"))
											it.setText(0, "<FILLER>");
										else
											it.setText(0, jv2.getValueString());

										ElementInfo elemInfo = new ElementInfo((IJavaObject) javaElements[i]);
										elemInfo.fileName = itemInfo.fileName;
										elemInfo.isVariable = true;
										elemInfo.isCobol = true;
										elemInfo.lastUpdate = dt.getTime();
										if(itemInfo.isIndexed){
											elemInfo.isIndexed = true;
											elemInfo.idxVal = ElementInfo.cloneObject(itemInfo.idxVal);
											elemInfo.dim = itemInfo.dim;
										}
										it.setData(elemInfo);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (python instanceof CDIVariable) {
							try {
								IVariable[] variables = cv.getValue().getVariables();
								TreeItem confitem = null;
								confitem = new TreeItem(item, SWT.NONE);
								confitem.setText(0, "Constants/Switches");
								ElementInfo info = new ElementInfo("Constants");
								info.isInit = true;
								info.lastUpdate = dt.getTime();
								confitem.setData(info);
								new TreeItem(confitem, SWT.NONE).setText(0, expandFiller);
								
								for (int i = variables.length - 1; i >= 0; i--) {
									String name = variables[i].getName().toLowerCase();
									if (name.equalsIgnoreCase("wrk")
										|| name.equalsIgnoreCase("fil")
										|| name.equalsIgnoreCase("lnk")
										|| name.equalsIgnoreCase("lcl")
										|| name.equalsIgnoreCase("shr")
										|| name.equalsIgnoreCase("scr")) {

										TreeItem sTItem = new TreeItem(item, SWT.NONE);
										new TreeItem(sTItem, SWT.NONE).setText(0, expandFiller);

										if (name.equalsIgnoreCase("wrk")) {
											sTItem.setText(0, "Working-Storage Variables");
										}
										if (name.equalsIgnoreCase("lnk")) {
											sTItem.setText(0, "Linkage Variables");
										}
										if (name.equalsIgnoreCase("fil")) {
											sTItem.setText(0, "File Section");
										}
										if (name.equalsIgnoreCase("lcl")) {
											sTItem.setText(0, "Local Storage Variables");
										}
										if (name.equalsIgnoreCase("scr")) {
											sTItem.setText(0, "Screen Section");
										}
										if (name.equalsIgnoreCase("shr")) {
											sTItem.setText(0, "Shared-Storage Variables");
										}
										ElementInfo cvInfo = new ElementInfo(variables[i]);
										cvInfo.isInit = true;
										cvInfo.lastUpdate = dt.getTime();
										sTItem.setData(cvInfo);
									}
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}
				}
				else if (item.getItemCount() == 1
						&& item.getItem(0).getText().equalsIgnoreCase(level88ExpandFiller)) {
					item.removeAll();
					try {
						IJavaValue jv = null;
						
						IJavaObject varData = (IJavaObject) itemInfo.varData;
						jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, varData, "getConditionals", "()[Ljava/lang/Object;", null);
				
						JDIArrayValue adap = (JDIArrayValue) jv;				
						IJavaValue[] javaElements = adap.getValues();
						String indexStr = "";
						
						if(itemInfo.isIndexed){
							for(int i = 0; i < itemInfo.idxVal.size(); i++){
								indexStr = indexStr + itemInfo.idxVal.get(i) + ","; 
							}
						}
						
						for (int i = 0; i < javaElements.length; i++) {
							IJavaValue nameVal = null;
							IJavaValue txtVal  = null;
						    
							TreeItem it = new TreeItem(item, SWT.NULL);
							IJavaObject cval = (IJavaObject)javaElements[i];
							ElementInfo elemInfo = new ElementInfo(cval);
							if(itemInfo.isIndexed){
								IJavaValue[] idxParam = new IJavaValue[1];
								IJavaValue indexVal = currDebugTarget.newValue(indexStr);
								idxParam[0] = indexVal;
								nameVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, cval, "getNameValue", "(Ljava/lang/String;)Ljava/lang/String;", idxParam);
								elemInfo.isIndexed = true;
								elemInfo.idxVal = ElementInfo.cloneObject(itemInfo.idxVal);
								it.setData(idxKey, indexStr);
							} else {
								nameVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, cval, "getNameValue", "()Ljava/lang/String;", null);
							}							
							txtVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, cval, "toText", "()Ljava/lang/String;", null);
							String nameAndValue[] = nameVal.getValueString().split(":");									
							elemInfo.name = nameAndValue[0];
														
							it.setText(0, "[88] " + nameAndValue[0]); // the find logic looks for this prefix
							it.setText(1, nameAndValue[1]);
							it.setData(level88Key, txtVal); // need to populate the text hex here 
														
							elemInfo.fileName = itemInfo.fileName;
							elemInfo.isInit = true;
							elemInfo.is88 = true;
							elemInfo.isVariable = true;
							elemInfo.isCobol = true;
							elemInfo.isEdit = false;
							elemInfo.lastUpdate = dt.getTime();
							it.setData(elemInfo);
						}
						
					} catch (DebugException e2) {
						e2.printStackTrace();
					}
				} // end of parent else if (item.getItemCount() == 1...)

				// clear the isLoading flag and refresh the visible items once the UI has processed the expansion.
				isLoading = false;
				new Thread(new Runnable() {  
					@Override
					public void run() {
				        Display.getDefault().syncExec(new Runnable() {
				            public void run() {
								updateData();
				            }  
				        });
					}
				}).start();
			}
		});
		
		final TreeEditor editor = new TreeEditor(varTree);
		varTree.addListener(SWT.Selection, new Listener() {
			/* used by mouse*/
		    public void handleEvent(Event event) {
		      final TreeItem item = (TreeItem) event.item;
		      
		      if (item != null) {
		        ElementInfo info = (ElementInfo) item.getData();								
				if (info.is88)
					varValueExp.setText(item.getData(level88Key).toString());
				else if (info.isCobol && info.isVariable && !info.isObject) 
					setHexDetails(info);
				else
					varValueExp.setText(item.getText(1)); // not cobol item

		        if((item.getBounds(1).contains(xcursor,ycursor)) && ((ElementInfo) item.getData()).isEdit){
		        	xcursor = 0; ycursor = 0;
		         // Now select the value cell
		        	final String oldValue = item.getText(1);
					final Composite composite = new Composite(varTree, SWT.NONE);
					final Text text = new Text(composite, SWT.SINGLE);
					final Listener colSizeListener = new Listener() {
						@Override
						public void handleEvent(Event event) {
							text.setBounds(1, 1, item.getBounds(1).width-2, item.getBounds(1).height-2);
							editor.minimumWidth = item.getBounds(1).width-2;
						}
			        };
					varTree.getColumn(1).addListener(SWT.Resize, colSizeListener);

					composite.addListener(SWT.Resize,  new Listener() {
						@Override
						public void handleEvent(Event event) {
							text.setBounds(1, 1, item.getBounds(1).width-2, item.getBounds(1).height-2);
						}
			        });

					final Listener textListener = new Listener() {
				         /* used by key pressed/ traverse */
						@Override
						public void handleEvent(final Event e) {
							String newValue = null;
							boolean flag = false;
							switch (e.type) {
							case SWT.FocusOut:
								newValue = text.getText();
								varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);  
								composite.dispose();
								flag = true; 
								break;
							case SWT.Traverse:
								switch (e.detail) {
								case SWT.TRAVERSE_RETURN:
									newValue = text.getText();
									// FALL THROUGH
								case SWT.TRAVERSE_ESCAPE:
									varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);  
									composite.dispose();
									e.doit = false; 
									flag = true;
								}
								break;
							case SWT.Verify:
							   	editor.horizontalAlignment = SWT.LEFT;
								editor.minimumWidth = item.getBounds(1).width-2;
								editor.layout();
							    break;							
							}
							String ovalue = oldValue;
							if(ovalue.startsWith("\"") ) {
								ovalue = ovalue.substring(1,ovalue.length()-1); // remove quotes
							}
							if (!flag || newValue == null || ovalue.compareTo(newValue)==0)
								return;

							ElementInfo info = (ElementInfo) item.getData();								
							IJavaObject jv_info = (IJavaObject)info.varData;
							try {
								// check if it's an index and substitute the right field
								boolean isIndex = false;
								if(jv_info.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index"))
									isIndex = true;
								IJavaValue jv = currDebugTarget.newValue(newValue);
								if(isIndex)
									currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jv_info, "fromText", "(Ljava/lang/String;)V", new IJavaValue[] {jv});								
								else if(info.isIndexed){
									// prepare value
									String indexStr = "";
									for(int i = 0; i < info.idxVal.size(); i++){
										indexStr = indexStr + info.idxVal.get(i) + ",";
									}
									IJavaValue idxParam = currDebugTarget.newValue(indexStr);									
									currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jv_info, "moveIndexedValue", "(Ljava/lang/String;Ljava/lang/String;)V", new IJavaValue[] {idxParam,jv});
								}
								else 
									currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jv_info, "moveNewValue", "(Ljava/lang/String;)V", new IJavaValue[] {jv});								
								
								if(isIndex){
									IJavaValue txtVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jv_info, "toText", "()Ljava/lang/String;", null);
									item.setText(1, getVariableValue(txtVal.getValueString()));
								} else if(info.isIndexed){
									item.setText(1, getIndexedValue(info));
								}
								else
									item.setText(1, getVariableValue(jv_info));
								setHexDetails(info);										
								info.lastUpdate = new Date().getTime();
								DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{new DebugEvent(currDebugTarget, DebugEvent.MODEL_SPECIFIC, 1)});
							} catch (DebugException e1) {
								e1.printStackTrace();
							}	
						}
			       };
					
			        text.addListener(SWT.FocusOut, textListener);
					text.addListener(SWT.Traverse, textListener);
					text.addListener(SWT.Verify, textListener);
						
					editor.setEditor(composite, item, 1);										
					String str = item.getText(1);					
					if(str.startsWith("\"") ) {
						if(str.length() == 2)
							str = "";
						else 
							str = str.substring(1,str.length()-1); // remove quotes
					}																
					text.setText(str);
					text.selectAll();
					text.setFocus();
		        }
		      }        	
		    }
		  });
		
		baseLayout.topControl = page;
		basePanel.layout();
		progTreeMap.put(uniqueProgName, page);
		
		CobolPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(
			    new IPropertyChangeListener() {
				@Override
					public void propertyChange(PropertyChangeEvent evt) { 
						Display.getCurrent().asyncExec(new Runnable()  {
							@Override
							public void run()  {
								PropertyChangeEvent evt1 = evt;
								try {
									if(evt1.getProperty() == "CobolIDEFontsPrefPage.VariableViewFont"){
										String key = evt1.getNewValue().toString();
										String[] keyParts = key.split("::");
										CobolVariablesView.this._viewFont = new Font(Display.getCurrent(), keyParts[0],
												Integer.valueOf(keyParts[1]).intValue(), Integer.valueOf(keyParts[2]).intValue());
										
										varTree.setFont(_viewFont);
										varValueExp.setFont(_viewFont);
									}
								}catch(Exception e){}						
					        }
						});
				 }
			}
		);	
	}

	void doFindDialog() {
		final Shell shell = new Shell(Display.getDefault().getActiveShell(), SWT.TITLE | SWT.CLOSE | SWT.BORDER
				| SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setSize(400, 340);
		shell.setText(DebugUIMessages.getString("CobolVariablesView.findElements"));

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);

		Label numberLabel = new Label(shell, SWT.NONE);
		numberLabel.setText(DebugUIMessages.getString("CobolVariablesView.findDialogTitle"));

		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.horizontalSpan = 3;
		numberLabel.setLayoutData(gridData);
		final Text regexStr = new Text(shell, SWT.BORDER);
		regexStr.setFont(_viewFont);
		gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		gridData.horizontalSpan = 3;
		regexStr.setLayoutData(gridData);

		final Tree findTree = new Tree(shell, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.RESIZE);
		gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.horizontalSpan = 3;
		findTree.setLayoutData(gridData);
		findTree.setHeaderVisible(true);

		TreeColumn column = new TreeColumn(findTree, SWT.LEFT | SWT.SINGLE);
		column.setWidth(350);
		column.setText(DebugUIMessages.getString("CobolVariablesView.name"));
		findTree.setFont(_viewFont);

		final Button locbutton = new Button(shell, SWT.PUSH);
		locbutton.setText(DebugUIMessages.getString("CobolVariablesView.locate"));
		locbutton.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, true, false));
		locbutton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				select = 0;
				if(findTree.getSelectionCount() == 0)
					srchElement = null;
				else
				srchElement = findTree.getSelection()[0].getText();
				shell.close();
			}
		});
	
		final Button addButton = new Button(shell, SWT.PUSH);
		addButton.setText(DebugUIMessages.getString("CobolVariablesView.monitor"));
		addButton.setLayoutData(new GridData(SWT.LEFT, SWT.BEGINNING, true, false));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				select = 1;
				if(findTree.getSelectionCount() == 0)
					srchElement = null;
				else
				   srchElement = findTree.getSelection()[0].getText();
				shell.close();
			}
		});

		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(DebugUIMessages.getString("CobolVariablesView.cancel"));
		cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, true, false));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}
		});

		shell.open();
		
		final List vlist = new Vector();

		// background search over the 01 names of the program; fills the find tree with the matching names
		class searchThread extends Thread {
			protected List _vlist;
			protected Tree _findTree;
	        protected String srch;
	        protected volatile boolean kill;
	        protected Button _locBut;
	        protected Button _addBut;
	        private CobolVariablesView _view;

	        protected IJavaValue[] srchNamevals;

	        public searchThread(CobolVariablesView view, List vList, Tree tree, Button locBut, Button addBut){
	        	_view = view;
	        	_vlist = vList;
	        	_findTree = tree;
	        	_locBut = locBut;
	        	_addBut = addBut;
	        }

	        @Override
	        public void run(){
	           	Display.getDefault().syncExec(new Runnable() {
	    			@Override
	    			public void run() {
	    				if (_findTree.isDisposed())
	    					return;
					   _findTree.removeAll();
			           _vlist.clear();
					   _locBut.setEnabled(false);
					   _addBut.setEnabled(false);
					   }
	           	    });

	           	_view.resultsCntr = 0;

	           	try {
	           		CDIVariable cv = (CDIVariable) _view.currStackFrame.getTopVariable();
	           		IJavaValue names = doUpdateSearchList((IJavaObject) cv.getValue());
	           		if (kill || names == null || names instanceof JDINullValue)
	           			return;
	           		Vector<IJavaValue> matches = new Vector<>();
	           		for (IJavaValue name : ((JDIArrayValue) names).getValues()) {
	           			if (kill)
	           				return;
	           			if (name.getValueString().toLowerCase().contains(srch))
	           				matches.add(name);
	           		}
	           		srchNamevals = matches.toArray(new IJavaValue[0]);
	           	} catch (DebugException e) {
	           		e.printStackTrace();
	           		return;
	           	}

	           	Display.getDefault().syncExec(new Runnable() {
	    			@Override
	    			public void run() {
	    				if (kill || _findTree.isDisposed())
	    					return;
	    				_findTree.setRedraw(false);
	    				try {
	    					while (_view.resultsCntr < _view.resultsLimit && _view.resultsCntr < srchNamevals.length) {
	    						String name = srchNamevals[_view.resultsCntr].getValueString();
	    						_vlist.add(name);
	    						new TreeItem(_findTree, SWT.NULL).setText(name);
	    						_view.resultsCntr++;
	    					}
	    				} catch (DebugException e) {
	    					e.printStackTrace();
	    				}
	    				// is there more load more option
	    				if (_view.resultsCntr < srchNamevals.length) {
	    					_vlist.add(loadMoreResults);
	    					new TreeItem(_findTree, SWT.NULL).setText(loadMoreResults);
	    				}
	    				_findTree.setRedraw(true);
	    			}
	    		});
	        }

	        private IJavaValue doUpdateSearchList(IJavaObject top) {
	        	return _view.currDebugTarget.sendMessageIDE(viewTitle, _view.currStackFrame, top, "_debug_getCobol01Values", "()[Ljava/lang/Object;", null);
	        }
		}

		class modifyListener implements ModifyListener {
				public searchThread search;
				@Override
				public void modifyText(ModifyEvent e) {
				String srch = regexStr.getText().trim().toLowerCase();
				if (search != null && search.isAlive())
					search.kill = true;
				search = new searchThread(CobolVariablesView.this, vlist, findTree, locbutton, addButton);			
				search.kill = false;				
				search.srch = srch;
				search.start();
			}
		}
		final  modifyListener mListener = new modifyListener();

		findTree.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				final TreeItem item = (TreeItem) event.item;
				
				if (item != null) {
	        		if (item.getText().equalsIgnoreCase(loadMoreResults)){
	        			
	        			// get the results from the last selected position so we can do a move down
	        			locbutton.setEnabled(false);
	    				addButton.setEnabled(false);
	    				item.dispose();
	                      		
	        			TreeItem lastItm = null;
					    try {									    	
							findTree.setRedraw(false);

							for (int i = (resultsCntr + resultsLimit), x = resultsCntr; x < i && x<mListener.search.srchNamevals.length; x++) {					    		
								vlist.add(mListener.search.srchNamevals[x].getValueString());
								lastItm = new TreeItem(findTree, SWT.NULL);					    		
								lastItm.setText(mListener.search.srchNamevals[x].getValueString());
								CobolVariablesView.this.resultsCntr++;
							}	
							
							// the last result will become the new selected result for further navigation.
							findTree.setSelection(lastItm);
						} catch (DebugException e1) {
							e1.printStackTrace();
						}
				    	
				    	// is there more load more option
				    	if (resultsCntr < mListener.search.srchNamevals.length) {
				    		 vlist.add(loadMoreResults);
				    		 TreeItem loadMoreOptn = new TreeItem(findTree, SWT.NULL);
				    		 loadMoreOptn.setText(loadMoreResults);
				    	}
			    	
				    	findTree.setRedraw(true);
	        		} else {
					    CDIVariable cv = (CDIVariable) currStackFrame.getTopVariable();
					    
					    IJavaObject itemJo = null;
						try {
							itemJo = (IJavaObject) cv.getValue();
							// Select the item to see if it's a reference structure; if it is not and hence pure storage range
							IJavaValue nameVal = null;
							IJavaValue isReference =null; 
							nameVal = currDebugTarget.newValue(findTree.getSelection()[0].getText());									
							isReference = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, itemJo, "_debug_isObjectRefVariable", "(Ljava/lang/String;)Z", new IJavaValue[] {nameVal});																	
							if(Boolean.parseBoolean(isReference.toString()) == true){
			    				locbutton.setEnabled(false);
			    				addButton.setEnabled(false);
							}
							else {
			    				locbutton.setEnabled(true);
			    				addButton.setEnabled(true);							
							}
							
						} catch (DebugException e) {
							e.printStackTrace();
		    				locbutton.setEnabled(false);
		    				addButton.setEnabled(false);	
						}
	        		}
				}
			}
		});

		regexStr.addModifyListener(mListener);
		regexStr.setText("");
		Display display = Display.getDefault();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}

	private void doMonitorElement() {
		IJavaValue jv = null;
		ElementInfo info = new ElementInfo();
		info.isVariable = true;
		info.isCobol = true;
		info.isInit = true;
		info.isEdit = true;
		info.name = srchElement;
		
		CDIVariable cv = (CDIVariable) currStackFrame.getTopVariable();	
		IJavaObject f = null;
		try {
			f = (IJavaObject) cv.getValue();
		} catch (DebugException e1) {
			e1.printStackTrace();
		}
		IJavaObject o;
		IJavaValue nameVal = null;
		IJavaValue isQuiet =null; 
		boolean is88 = false, isIndex =false; // is 88 or index
		int dim = 0, childrenCount = 0;
		nameVal = currDebugTarget.newValue(srchElement); 	
		isQuiet = currDebugTarget.newValue(""); 
		info.varData = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "_debug_getCobolHoverVariable",
						"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
						new IJavaValue[] { nameVal , isQuiet});
		try {
		o = (IJavaObject) info.varData;
		if(o.getReferenceTypeName().equals("com.welbenex.ecs.exec.Level88")) {
			is88 = true;
			info.is88 = true;
		}
		
		if(o.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index"))
			isIndex = true;
		
		if(!isIndex) {
			// is it a group then
			if(!is88) {
				jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, o, "getChildrenCount", "()I", null);	
				String childrenNo = jv.toString();
				childrenCount = Integer.parseInt(childrenNo);
				if (childrenCount > 0) {
					info.isGroup = true;
				}
				info.occursVal = Integer.parseInt(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, o, "occurs", "()I", null).toString());							
			}

			jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, o, "dimensions", "()I", null);	
			String dims = jv.toString();
			dim = Integer.parseInt(dims);
		}
		if (dim > 0){
			info.isIndexed = true;
			info.idxVal.clear();
			for(int x = 0; x <dim; x++){
				// set a default value of 1
				info.idxVal.add(1);
			}
			info.dim = dim;
		}
		
		// is it a filler variable then
		String text = "";
		
		if(info.isCobol && info.isVariable && !info.isCluster && !info.is88){
			// do get the addtl variable info
			try {
				String vName = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, o, "getQualifiedName", "()Ljava/lang/String;", null).getValueString();
				String varInfo[] = getAddtlVarInfo(vName);
				if(varInfo != null) {
					text = varInfo[0];					
					if(varInfo[1].equalsIgnoreCase("true")) {
						srchElement = "FILLER";
						info.isEdit = false;
					}
				}
			} catch (DebugException e) {
				e.printStackTrace();
			}			
		}
		
		CDIDebugUIPlugin.getActivePage().showView(
				"com.welbenex.ecd.debug.ui.views.CobolMonitorView");
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
		
		CobolMonitorView monView = view.getAdapter(CobolMonitorView.class);
		
		if(is88)
			monView.addMonitorItem("[88] " + srchElement.split("_OF_")[0], "", text, info, childrenCount);
		else
			monView.addMonitorItem(srchElement, "", text, info, childrenCount);
		
		monView.updateData();

		} catch (Exception e) {
			// the element could not be resolved; nothing is added to the monitor
		}
		
	}
	
	private void doFindElement() {  
		TreeItem srchItem = null;
		
		// first expand the tree if it's not 
		if(!varTree.getItem(0).getExpanded())
			expandItem(varTree.getItem(0), true);						
		
		
		String[] searchElements = srchElement.split("_OF_");
		int srchIdx = searchElements.length-1;

		CDIVariable cv = (CDIVariable) currStackFrame.getTopVariable();	
		IJavaValue jv = null;
		
		IJavaObject f = null;
		try {
			f = (IJavaObject) cv.getValue();
		} catch (DebugException e1) {
			e1.printStackTrace();
		}
		IJavaValue nameVal = null;
		String secName = "";
		IJavaValue isQuiet =null; 
		nameVal = currDebugTarget.newValue(searchElements[srchIdx]); 	
		isQuiet = currDebugTarget.newValue(""); 
		try {
			jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "_debug_getCobolHoverVariable",
							"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
							new IJavaValue[] { nameVal , isQuiet});
		   
			nameVal = currDebugTarget.newValue(searchElements[srchIdx]);
			jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "_debug_getCobolSection",
					"(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] { nameVal });
			secName = jv.getValueString();
		} catch (DebugException e) {
			e.printStackTrace();
		}
		
		TreeItem rootItm = varTree.getItem(0);  // get the item root variable item
		
		TreeItem itm = null;

		for(TreeItem tItm: rootItm.getItems()){  // get level 01 location
			if (secName.contains("Wrk") && tItm.getText().equalsIgnoreCase("Working-Storage Variables")
					|| secName.contains("Lnk") &&  tItm.getText().equalsIgnoreCase("Linkage Variables") 
					|| secName.contains("Fil") && tItm.getText().equalsIgnoreCase("File Section")
					|| secName.contains("Lcl") && tItm.getText().equalsIgnoreCase("Local Storage Variables")
					|| secName.contains("Shr") && tItm.getText().equalsIgnoreCase("Shared-Storage Variables")
					|| secName.contains("Scr") && tItm.getText().equalsIgnoreCase("Screen Section")) {
			   	itm = tItm;
			   	break;
			   }
			}
		if(! itm.getExpanded())
			expandItem(itm, true);
					
		TreeItem lastLoop = itm;
		
		// The top level is the 01/Record but below that if you have a 
		// group then you also have a 01. Hence this differential logic over there.  
		
		// This is because the search logic in the CDI uses 01's alone and returns the corresponding group object if required for values
		
		// this is where the 01 is
		if(itm.getText().equalsIgnoreCase("File Section")) {
			// below the File Section the FD comes first, then its 01 records
			boolean found = false;
			for(TreeItem tItm: itm.getItems()){  // get FD location
				if(tItm.getText().equalsIgnoreCase(searchElements[srchIdx])){
					varTree.setSelection(tItm);
					return;
				}
				
				if(!tItm.getExpanded())  // load to next level
					expandItem(tItm, true);
				
				for(TreeItem recItm: tItm.getItems()){  // get 01 location 
					if(recItm.getText().equalsIgnoreCase(searchElements[srchIdx])){
						srchIdx--;
						if(srchIdx < 0) {
							varTree.setSelection(recItm);
							return;
						}
						lastLoop = recItm;
						if(!lastLoop.getExpanded())
							expandItem(lastLoop, true);
						found = true;
						break;
					}
				}
				
				if(found)
					break;
			}
			if(!found) {
				MessageDialog.openInformation(null,"Find...", "Failed to locate element:-"+searchElements[srchIdx]);
				return;
			}
		}
		itm = lastLoop;
				
		String varName = searchElements[srchIdx];
		varTree.setRedraw(false);
		/*now we are at the 01 level so down the logic is universal */
		while(true) {  // look for the element text						
			srchItem = null;
			/*
			 * Occurs clause can either have index 01 when qualified e.g. qest_of_qnum(1,1)
			 * as well as just by itself qest_of_qnum (or) qnum(1) (1) etc.
			*/
			for(TreeItem tItm: itm.getItems()) {  // Set at this level
				if(tItm.getText().equalsIgnoreCase(varName) || tItm.getText().startsWith(varName + " ")) {
					srchItem = tItm; // this is still valid 
					break;
				}
			}
			
			if(srchIdx == 0 && srchItem == null){
				varName = "[88] " + varName; 
				for(TreeItem coItm: itm.getItems()) {  // Set at this level for condition names
					if(coItm.getText().equalsIgnoreCase(varName) || coItm.getText().startsWith(varName + " ")) {
						srchItem = coItm; // this is still valid 
						break;
					}
				}
			}

			if(srchItem == null) {
				MessageDialog.openInformation(null,"Find...", "Failed to locate element:-"+srchElement); 
				break;
			}
			
			if (((ElementInfo)srchItem.getData()).isOccurs){
				if(!srchItem.getExpanded())
					expandItem(srchItem, true);
				TreeItem occursChild = srchItem.getItems()[0];
				if(!occursChild.getExpanded())
					expandItem(occursChild, true);
				
				srchItem = occursChild.getItems()[0];	
			}

			if(srchIdx == 0)
				break;// break out of loop eventually

			// do search next level again 
			itm = srchItem;
			srchIdx--;
			varName = searchElements[srchIdx];
			varTree.setSelection(itm);
			varTree.showSelection();

			if(itm.getItemCount() == 0){
				TreeItem expItem = new TreeItem(itm, SWT.NONE);
				f = (IJavaObject) ((ElementInfo)itm.getData()).varData;
				if(Boolean.parseBoolean(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "isConditional", "()Z", null).toString()))
					expItem.setText(0, level88ExpandFiller);
				else
					expItem.setText(0, expandFiller);
			}
			
			if(!itm.getExpanded()){
			 expandItem(itm, true);
			 if(itm.getItem(itm.getItemCount()-1).getText().equals(expandFiller))
				 itm.getItem(itm.getItemCount()-1).dispose();
			}
		} 		
		varTree.setRedraw(true);			
		if(srchItem != null)
			varTree.setSelection(srchItem);		
	} 
	
	private void expandItem(TreeItem item, boolean flag){
		Event evt = new Event();
		evt.item = item;
		// get to know that expandItem called this method instead of the User
		if(flag)
		evt.data = Boolean.valueOf(true);
		varTree.notifyListeners(SWT.Expand, evt);
		item.setExpanded(true);
		updateData();
	}
	
	private void setHexDetails(ElementInfo info) {
		IJavaObject varData = (IJavaObject) info.varData;
		String index = "";
		if (info.isIndexed) {
			index = "(";
			for (int x = 0; x < info.idxVal.size(); x++) {
				if (x != 0)
					index += ", ";
				index += info.idxVal.get(x);
			}
			index += ")";
		}
		if(!varValueExp.isDisposed())
			varValueExp.setText(CobolDetailFormattersManager.getHexDetail(varData, index, currStackFrame.getCobolThread()));		
		
	}
	
	private void updateData() {
		if(isLoading)
			return;
		
		if (varTree == null || varTree.isDisposed() || varTree.getItemCount() == 0)
			return;
			
		
		int x = varTree.getTopItem().getBounds(1).x;
		int y = varTree.getTopItem().getBounds(1).y;
		int itemHeight = varTree.getItemHeight();
		do{
			TreeItem item = varTree.getItem(new Point(x, y));
			if (item == null){
				TreeItem[] selectItem = varTree.getSelection();
				if(selectItem.length > 0 && !selectItem[0].isDisposed()){
			    	ElementInfo info = (ElementInfo) selectItem[0].getData();
					if (info.is88)
						varValueExp.setText(selectItem[0].getData(level88Key).toString());
					else if (info.isCobol && info.isVariable && !info.isObject) 
						setHexDetails(info);
					else
						varValueExp.setText(selectItem[0].getText(1)); // not cobol item
				}
				return;
			}
			updateVisibleData(item);
			y += itemHeight;
		}while(true);
	}
	
	private void getObjectReferenceValue(TreeItem item,  ElementInfo info){
		// get prefix
		
		String varId = item.getText(0).substring(0, item.getText(0).indexOf('('));
		
		switch(item.getParentItem().getText(0)){
			case "Working-Storage Variables" : varId = "wrk." + varId; break;
			case "Linkage Variables": varId = "lnk." + varId; break;
			case "File Section": varId = "fil." + varId; break;
			case "Local Storage Variables": varId = "lcl." + varId; break;
			case "Screen Section": varId = "scr." + varId; break;
			case "Shared-Storage Variables": varId = "shr." + varId; break;
			default: break;
		}
		try {
			CDIStackFrame stackFrame = currStackFrame;
			CDIVariable var = (CDIVariable) stackFrame.getTopVariable();			
			IJavaObject javaObj = (IJavaObject) var.getValue();
			
			IJavaValue nameVal = currDebugTarget.newValue(varId); 	
			IJavaValue isQuiet = currDebugTarget.newValue(""); 
			IJavaValue result = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, javaObj, "_debug_getCobolObjectReference", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] {nameVal, isQuiet});
			
			if(result == null || result instanceof JDINullValue) 
				item.setText(1, "[!!!Unable to map object reference!!!]");	
			else
				item.setText(1, result.getValueString());	
			
		} catch (DebugException e) {
			item.setText(1, e.getMessage());	
		}

		info.lastUpdate = new Date().getTime();
	}
	
	private void updateVisibleData(TreeItem item) {
		
		TreeItem thisItem = item;
		ElementInfo info = (ElementInfo) thisItem.getData();   // get the data for this map
		
		if(info == null || info.isInit){  // handle non group data from here on
			if(info != null && info.isVariable && !info.isGroup && !info.isOccurs && (externalViewUpdate  || debugTimeStamp >= info.lastUpdate )){
				if(info.isObject){
					getObjectReferenceValue(item, info);
					return;
				}
				IJavaObject jv_info = (IJavaObject)info.varData;
				if(info.is88){
					IJavaValue txtVal = null;					
					try {
						if(info.isIndexed){
							IJavaValue indexVal = currDebugTarget.newValue(item.getData(idxKey).toString());									
							txtVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jv_info, "getNameValue", "(Ljava/lang/String;)Ljava/lang/String;",  new IJavaValue[] {indexVal});
						}
						else
							txtVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jv_info, "getNameValue", "()Ljava/lang/String;", null);
							
						item.setText(1, txtVal.getValueString().split(":")[1]); 	
						info.lastUpdate = new Date().getTime();
					} catch (DebugException e) {
						e.printStackTrace();
					}  
				} else if (info.isFile){
					info.lastUpdate = new Date().getTime(); // refresh FDs not in grid but in tree
				} else {
					if(info.isIndexed)
						item.setText(1, getIndexedValue(info));							
					else
						item.setText(1, getVariableValue(jv_info));
					info.lastUpdate = new Date().getTime();
				}
			}
			return;
		}
		info.isInit = true;
		IJavaObject f = (IJavaObject) info.varData;
		IJavaValue jv = null;
		int dim = 0;
		boolean isIndex = false;
		String childrenNo = null;
		if(f == null)
			return;
		boolean isOccurs = false;
		
		if(info.isObject){ // possible that display and edit may have made it into object.
			getObjectReferenceValue(item, info);
			return ;
		}		
		try {	
			if(f.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
				isIndex = true;
				jv = null;
			} else {
				jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "getChildrenCount", "()I", null);	
				childrenNo = jv.toString();
			}

			int childrenCount = 0;
			if(!isIndex)
				childrenCount = Integer.parseInt(childrenNo);
			
			if (childrenCount > 0) {
					info.isGroup = true;
					jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "dimensions", "()I", null);	
					dim = Integer.parseInt(jv.toString());
					
					// is this occurs or that the first index is zero or more/less than the number of groups that you have!
					jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "isArray", "()Z", null);
					if (Boolean.parseBoolean(jv.toString()) && dim != info.dim) {
						isOccurs = true;
						info.isOccurs = true;
					} else	{
						TreeItem expItem = new TreeItem(item, SWT.NONE);
						expItem.setText(0, expandFiller);
					}
			} else if(info.isIndexed) {
				jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "dimensions", "()I", null);	
				dim = Integer.parseInt(jv.toString());
				jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "isArray", "()Z", null);
				if (Boolean.parseBoolean(jv.toString()) && dim != info.dim){
					isOccurs = true;
					info.isOccurs = true;
				} else {
					item.setText(1, getIndexedValue(info));
					
					// check if this item is conditional.
					jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "isConditional", "()Z", null);
					if(Boolean.parseBoolean(jv.toString())){						
						TreeItem confitem = new TreeItem(item, SWT.NONE);
						confitem.setText(0, level88ExpandFiller);					
					}
			    }				    	
			} else {
				if(!isIndex)
					jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "isArray", "()Z", null);
				
				if(!isIndex && Boolean.parseBoolean(jv.toString())) {
					isOccurs = true;
					info.isOccurs = true;
				}
				else {
					if(isIndex){
						IJavaValue txtVal = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "toText", "()Ljava/lang/String;", null);
						item.setText(1, getVariableValue(txtVal.getValueString()));
					}
					else {
						item.setText(1, getVariableValue(f));
						
						// check if this item is conditional.
						jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "isConditional", "()Z", null);
						if(Boolean.parseBoolean(jv.toString())){						
							TreeItem confitem = new TreeItem(item, SWT.NONE);
							confitem.setText(0, level88ExpandFiller);					
						}
					}
				}
			}			    

			if(isOccurs) {
				if(info.isVariable && !info.isGroup && !info.isOccurs)
					item.setText(1, getVariableValue(f));  
				
				info.dim += 1;
				info.idxVal.add(0);
				int occurs1 = Integer.parseInt(currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "occurs", "()I", null).toString());
				info.occursVal = occurs1;
				String newItemName = item.getText(0);
				info.name = newItemName; // set original name
				item.setText(0, item.getText(0) + " occurs " + occurs1 + " times");
				int times10 = occurs1 / 10;
				TreeItem newItem;
				int i;
				
				if (times10 > 0) {
					for (i = 1; i <= times10; i++) {
						newItem = new TreeItem(item, SWT.NONE);
						new TreeItem(newItem, SWT.NONE)
								.setText(0, expandFiller);
						int temp = (i * 10) ;
						int pos = temp - 9;
						newItem.setText(0, newItemName + "[" + pos + "-" + temp
								+ "]");
						ElementInfo nodeInfo = new ElementInfo(info);
						nodeInfo.start = pos;
						nodeInfo.end = temp;
						nodeInfo.isInit = true;
						nodeInfo.isCluster = true;
						nodeInfo.name = newItemName;
						newItem.setData(nodeInfo);
					}
				}
				int temp1 = occurs1 % 10;
				if (temp1 > 0) {
					newItem = new TreeItem(item, SWT.NONE);
					new TreeItem(newItem, SWT.NONE).setText(0, expandFiller);
					ElementInfo nodeInfo = new ElementInfo(info);
					nodeInfo.start = occurs1 - temp1 + 1;
					nodeInfo.end = occurs1;
					newItem.setText(0, newItemName + "[" + nodeInfo.start + "-"
							+ nodeInfo.end + "]");
					nodeInfo.isInit = true;
					nodeInfo.isCluster = true;
					nodeInfo.name = newItemName;
					newItem.setData(nodeInfo);
				}
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}
		
		if(info.isCobol && info.isVariable && !info.isGroup && !info.isOccurs)
			info.isEdit = true;
		
		if(info.isCobol && info.isVariable && !info.isCluster && !info.is88){
			// do get the addtl variable info
			try {
				String vName = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, f, "getQualifiedName", "()Ljava/lang/String;", null).getValueString();
				String varInfo[] = getAddtlVarInfo(vName);
				if(varInfo != null) {
					item.setText(2, varInfo[0]);
					if(varInfo[1].equalsIgnoreCase("true")) {
						item.setText(0, "FILLER");		
						info.isEdit = false;
					}
				}
			} catch (DebugException e) {
				e.printStackTrace();
			}			
		}
	}

	String getIndexedValue(ElementInfo info){
		IJavaObject jv_info = (IJavaObject)info.varData;
		String indexStr = "";
		for(int x = 0; x < info.idxVal.size(); x++) {
			indexStr = indexStr + info.idxVal.get(x) + ",";
		}
		IJavaValue idxParam = currDebugTarget.newValue(indexStr);									
		IJavaValue idxResult = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, jv_info, "getIndexedValue",
				"(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[] { idxParam });
		if(idxResult == null || idxResult instanceof JDINullValue) 
		  return DebugUIMessages.getString("CobolVariablesView.idxValueExtractErr") + indexStr + " !!!>";
		else
			return idxResult.toString();
		
	}
	
	@Override
	public void createPartControl(Composite parent) {
		String key = CobolPlugin.getDefault().getPreferenceStore().getString("CobolIDEFontsPrefPage.VariableViewFont");
		String[] keyParts = key.split("::");
		_viewFont = new Font(parent.getDisplay(), keyParts[0],
				Integer.valueOf(keyParts[1]).intValue(), Integer.valueOf(keyParts[2]).intValue());
        
		updateTree = false;
		isCobolStack = false;
		progTreeMap = new HashMap<String, Composite>();
		basePanel = new Composite(parent, SWT.BORDER);
		baseLayout = new StackLayout();
		basePanel.setLayout(baseLayout);
		cobolVarViewPartListener = new IPartListener2() {
			@Override
			public void partActivated(IWorkbenchPartReference partRef) {}
			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef) {}
			@Override
			public void partClosed(IWorkbenchPartReference partRef) {		
				if (partRef.getId().equalsIgnoreCase(
						"com.welbenex.ecd.debug.ui.views.CobolVariablesView")){
					updateTree = false;
					getSite().getPage().removeSelectionListener(listener);
				}
			}
			@Override
			public void partDeactivated(IWorkbenchPartReference partRef) {}
			@Override
			public void partOpened(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase(
						"com.welbenex.ecd.debug.ui.views.CobolVariablesView")){
					updateTree = true;
					getSite().getPage().addSelectionListener(listener);
					page = new Composite(basePanel, SWT.NONE);
					page.setLayout(new FillLayout());
					baseLayout.topControl = page;
					basePanel.layout();
					progTreeMap.put("@FILLER@", page);
					ISelection iSelect = getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView");
					if (iSelect instanceof IStructuredSelection) {
						Object cStack = ((IStructuredSelection) iSelect).getFirstElement();
						if (cStack instanceof ICobolStackFrame) {
							Date dt = new Date();
							debugTimeStamp = dt.getTime();
							currStackFrame = (CDIStackFrame) cStack;
							currDebugTarget = currStackFrame.getCDIDebugTarget();
							createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
						}
					}		
				}
			}
			@Override
			public void partHidden(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase(
						"com.welbenex.ecd.debug.ui.views.CobolVariablesView"))
					viewVisible = false;
			}
			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase(
						"com.welbenex.ecd.debug.ui.views.CobolVariablesView")) {
					viewVisible = true;
					ISelection iSelect = getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView");
					if (iSelect instanceof IStructuredSelection) {
						Object cStack = ((IStructuredSelection) iSelect).getFirstElement();
						if (cStack instanceof ICobolStackFrame) {
							Date dt = new Date();
							debugTimeStamp = dt.getTime();
							currStackFrame = (CDIStackFrame) cStack;
							currDebugTarget = currStackFrame.getCDIDebugTarget();									
							Composite progPanel = progTreeMap.get(currStackFrame.getUniqueProgID());
							if(progPanel == null || progPanel.isDisposed()) {
								createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
							} else {
								Control[] order = ((SashForm) progPanel.getChildren()[0]).getChildren();
								for(int i=0;i<order.length;++i) {
									if(order[i] instanceof Tree)
										varTree = (Tree) order[i];
									if(order[i] instanceof Text)
										varValueExp = (Text) order[i];									
								}
								baseLayout.topControl = progPanel;	
								basePanel.layout();
							}
							updateData();
						}
					}		
				}
			}
			@Override
			public void partInputChanged(IWorkbenchPartReference partRef) {}
		};

		getSite().getPage().addPartListener(cobolVarViewPartListener);
	}

	protected ICobolStackFrame getFrame() {
		IAdaptable context = DebugUITools.getDebugContext();
		if (context != null)
			return context.getAdapter(ICobolStackFrame.class);
		return null;
	}
	
	protected ICobolDebugTarget getDebugTarget() {
		IAdaptable context = DebugUITools.getDebugContext();
		if (context != null)
			return context.getAdapter(ICobolDebugTarget.class);
		return null;
	}
	
	private String[] getAddtlVarInfo(String qvarName){
		if(currStackFrame == null)
			return null;
		
		String tokens[] = qvarName.toLowerCase().split("_of_");
		CobolSmapProgInfo smapInfo = CobolEditor.getSmapProgInfo(currStackFrame.getSMAPSourcePath());
		if(smapInfo == null) 
			return null;

		CobolVariableElement[] var_els;
		CobolVariableElement[] gvar_els;
		
		CobolVariableElement varStack =  smapInfo.getVariableStack();
		if (varStack == null) 
			return null;
		
		/** the variable stack has branches and the branches hold the groups **/
		var_els = varStack.getChildren(); 
				
		for (CobolVariableElement var_el : var_els) {
			gvar_els = var_el.getChildren(); 
			if(gvar_els != null){
				for ( CobolVariableElement gvar_el : gvar_els) {
					String info[] = searchVarInGroup(gvar_el, tokens.length-1, tokens);
					if(info != null)
						return info;
				}
			}   			
	    }
		return null;
	}

	private String[] searchVarInGroup(CobolVariableElement var, int depth, String[] tokens) {
		// first lets isolate the group
		CobolVariableElement[] vars = var.getChildren();
		if (vars == null)
			return null;
		for (CobolVariableElement var_el : vars) {
			if (var_el.isFiller()){
				continue;
			}
	       	String varName = String.valueOf(var_el.getName()).split(" ")[0];
			if(varName.equalsIgnoreCase(tokens[depth])){
				if (depth == 0) {
					return new String[] {String.valueOf(var_el.getPicString()), String.valueOf(var_el.isFiller())};
				}
			  else {
					depth--;
					return searchVarInGroup(var_el, depth, tokens);
				}
			}
        }
		return null;
	}
	
	@Override
	public void setFocus() {
		if(varTree == null || varTree.isDisposed())
		    return;
		  
		varTree.setFocus();
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		if (events == null || events.length == 0)
			return;
		if (events[0] == null || events[0].getSource() == null)
			return;
		try {
			if (events[0].getSource() instanceof CDIDebugTarget && updateTree) {
				if (events[0].getKind() == DebugEvent.MODEL_SPECIFIC && events[0].getDetail() == 1 ) {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							externalViewUpdate = true;
							updateData();
							externalViewUpdate = false;
						}});						
					return;
				} else if(events[0].getKind() == DebugEvent.CREATE){
					newProgStack = true;
				} else if(events[0].getKind() == DebugEvent.TERMINATE){
					if(currStackFrame == null) return;
					String hashCode = String.valueOf(events[0].getSource().hashCode());
					Iterator<Map.Entry<String, Composite>> itr = progTreeMap.entrySet().iterator();
					while(itr.hasNext()){
					  String key = itr.next().getKey();
					  if(key.startsWith(hashCode)) {				 
					    final Composite progPanel = progTreeMap.get(key);
					    if(progPanel != null)
					    	Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									progPanel.dispose();
								}});
					    itr.remove();
					  }				  
					}
					
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							page = progTreeMap.get("@FILLER@");
							baseLayout.topControl = page;
							basePanel.layout();
						}});
					
					currDebugProg = "";
				}
			}
		} catch (NullPointerException e) { // could be undergoing tear down
			return ;
		}
		
		if ((events[0].getDetail() == DebugEvent.STEP_END || events[0].getDetail() == DebugEvent.BREAKPOINT)
				&& events[0].getSource() instanceof CDIThread && updateTree
				&& events[0].getKind() == DebugEvent.SUSPEND) {
			final CDIThread thread = (CDIThread) events[0].getSource();
			
			try {
				if (thread.getStackFrames().length > 0) {
					debugTimeStamp = new Date().getTime();
					boolean newStack = false;
					if(currStackFrame != (CDIStackFrame) thread.getTopStackFrame()) {
						newStack = true;
						currStackFrame = (CDIStackFrame) thread.getTopStackFrame();		
						currDebugTarget = currStackFrame.getCDIDebugTarget();									
					}
					
					if(thread.getTopStackFrame() != null && viewVisible && (newProgStack || newStack)) {
						newProgStack = false;
						currStackFrame = (CDIStackFrame) thread.getTopStackFrame();		
						currDebugTarget = currStackFrame.getCDIDebugTarget();
						debugTimeStamp = new Date().getTime();
						Display.getDefault().syncExec(new Runnable() {
				            public void run() {
								Composite progPanel = progTreeMap.get(currStackFrame.getUniqueProgID());
								if(progPanel == null || progPanel.isDisposed()) {
									createProgTreeView(currStackFrame.getUniqueProgID(), currStackFrame.getSMAPSourcePath());
								} else {
									Control[] order = ((SashForm) progPanel.getChildren()[0]).getChildren();
									for(int i=0;i<order.length;++i) {
										if(order[i] instanceof Tree)
											varTree = (Tree) order[i];
										if(order[i] instanceof Text)
											varValueExp = (Text) order[i];									
									}
									baseLayout.topControl = progPanel;	
									basePanel.layout();
									updateData();
								}
				            }  
				        });						
					} else if(viewVisible && currStackFrame != null && currStackFrame.isSuspended()){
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

	public void dispose() {
		this.getSite().getPage().removePartListener(cobolVarViewPartListener);
		// Unregister this view as the debug event listener.
		DebugPlugin.getDefault().removeDebugEventListener(this);
		currDebugProg = "";
	}

	public String getVariableValue(Object obj) {
		String rtnValue;

		try {
			if (obj instanceof JDINullValue) {
				return "null";
			} else if (obj instanceof IJavaObject) {
				IJavaObject var = (IJavaObject) obj;
				IJavaValue jv = null;
				int usage = 0;
				try {
					jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, var, "isUsagePointer", "()Z", null);
					if(Boolean.parseBoolean(jv.getValueString())) {
						jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, var, "getPointerString", "()Ljava/lang/String;", null);
						rtnValue = jv.toString();
						return rtnValue.substring(1, rtnValue.length() - 1);
					} else {
						jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, var, "getType", "()I", null);
					}
				} catch (DebugException de) {
					if(((ICobolVariable)obj).getJavaVariable().getValue() instanceof JDINullValue) {
						return ((IJavaValue)var).getValueString();	
					} else {
						jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, var, "toString", "()Ljava/lang/String;", null);
						if (jv == null)
							return "????";
						return jv.getValueString();
					}
				}
				
				if (jv != null) {
					usage = Integer.parseInt(jv.getValueString());
	
					if ((usage & 0x70) == 64) { // done at group level
						ICobolObject iObj = (ICobolObject) var;
						jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, var, "getElements", "()[Ljava/lang/Object;", null);
						if (jv != null) {
							IJavaArray elements = (IJavaArray) (iObj.getCobolVariable().createCobolValue(jv));
							return "[" + getArrayValues(usage, elements);
						}
					}
				}
					// otherwise get the string
				rtnValue = getObjectValue(usage, var, true);
				if (usage == 0) {
					rtnValue = "\"" + rtnValue + "\"";
				}
				return rtnValue;

			} else if (obj != null) {
				return obj.toString();
			}

		} catch (Exception e) {
			return "<?>";
		}

		return null;
	}

	protected String getArrayValues(int usage, IJavaArray array) {
		final int arraySizeLimit = 100;
		String listText = "";
		try {
			IJavaValue[] javaElements = array.getValues();
			for (int i = 1; i < javaElements.length && i < arraySizeLimit; i++) {
				IJavaValue element = javaElements[i];
				if(i != 1) listText += ",";
				if (element instanceof IJavaArray) {
					listText += "[" + getArrayValues(usage, (IJavaArray) element);
				} else if (element instanceof IJavaObject) {
					listText += getObjectValue(usage, (IJavaObject) element, false);
				}else
					listText += ".";
			}
			if (javaElements.length > arraySizeLimit)
				listText += "...]";
			else
				listText += "]";

		} catch (Exception e) {
			return null;
		}

		return listText;
	}

	protected String getObjectValue(int usage, IJavaObject obj,
			boolean includeHex) {
		try {
			String value;

			IJavaValue jv = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, obj, "toValueString", "()Ljava/lang/String;", null);
				
			value = jv.getValueString();
			if (value.length() > 1024)
				value = value.substring(0, 1024)
						+ "...";

			return value.replace('\u0000','\u2b1c');
		} catch (Exception e) {
			return null;
		}
	}
}
