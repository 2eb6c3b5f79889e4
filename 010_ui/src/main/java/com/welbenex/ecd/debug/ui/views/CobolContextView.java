/*
 * Shows, while a COBOL program is suspended in the debugger, the data items referenced by the
 * statement at the current source position, with their live values, in a two-column tree above a
 * detail text pane. Each program gets its own page (Composite, then SashForm, then Tree plus
 * Text), kept in progTreeMap under its unique program id and shown through a StackLayout. Three
 * sources drive updates: the Debug view selection listener, the part listener (opened and visible)
 * and handleDebugEvents (suspend and terminate). Each switches varTree, currContextVars and
 * currStackFrame to the right page, then calls refreshData. refreshData runs extractContextVars
 * and updateData on the display thread, reading values through JDI sendMessage calls into the
 * suspended program.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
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
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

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
import org.eclipse.jdt.debug.core.IJavaThread;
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
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Context view showing the variables referenced by the current COBOL statement, updated
 * as the program is stepped. Information is associated with tree items so we know which
 * are marked to be removed (i.e. they are out of scope).
 **/
public class CobolContextView extends ViewPart implements IDebugEventSetListener
{
  /**
   * Tree of the page currently on top; reassigned on every page switch, and read by the refresh,
   * edit and menu code, so it must match currContextVars and currStackFrame.
   */
  Tree varTree ;
  /**
   * Detail pane below the tree, showing hex detail or level-88 text; assigned only when
   * createProgTreeView builds a page.
   */
  Text varValueExp ;
  SashForm sashForm ;
  /**
   * handleDebugEvents ignores every event while this is false.
   */
  Boolean updateTree ; // set while the view is open
  /**
   * True while the latest Debug view selection is a COBOL stack frame, false for any other
   * structured selection from that view.
   */
  Boolean isCobolStack ;
  /**
   * Registered on the workbench page in createPartControl and removed in dispose; it attaches the
   * selection listener when this view opens and detaches it when it closes.
   */
  IPartListener2 cobolVarViewPartListener ;

  Composite basePanel ; // top of a stack where trees are put as needed
  StackLayout baseLayout; // we'll keep multiple views possible

  Composite  page ; // currently visible panel
  Map<String, Composite> progTreeMap;// maps unique program ids to tree page panels

  Boolean viewVisible = false ; // currently view is visible
  /**
   * Frame whose variables are shown; set to null when a target terminates, and every method that
   * calls into the program dereferences it.
   */
  CDIStackFrame currStackFrame;
  int xcursor ; // for mouse click position
  int ycursor ;
  DialogSettings projSettings ;
  IDialogSettings launchSettings ;
  String filename ;
  /**
   * Resource of the active editor at page creation; passed to each CobolWatchpoint created from
   * the menu.
   */
  IResource cobolFile;

  /*
   * Preferences for view in case the user changes it
   */
  Font _viewFont;

  /**
   * The part listener compares part ids against this same literal, so both must stay identical.
   */
  public static final String ID = "com.welbenex.ecd.debug.ui.views.CobolContextView";
  /**
   * Only selections made in this view drive page switching.
   */
  public static final String DebugViewID = "org.eclipse.debug.ui.DebugView";
  static final String fillerID = "<<Loading Variables..>>" ;
  /**
   * Passed as the text argument when asking the program to return COBOL exceptions to the IDE.
   */
  static final String DESC = "[Context View]" ;

  /**
   * The same map object is stored on the page tree as "context" data, so reading it back from
   * varTree after a page switch restores the page's entries; keys are the qualified texts shown in
   * column 0.
   */
  Map<String, exprInfo> currContextVars ;
  /**
   * Set when a debug target is created, so the next suspension switches pages even if the top
   * frame object looks unchanged.
   */
  boolean newProgStack = false ;
  /**
   * Names that extractContextVars found again while they already had tree items; refreshData marks
   * those items as still in context.
   */
  ArrayList<String> repeatVars = new ArrayList<String>() ;
  /**
   * Last program id handled by the selection listener; cleared on termination and dispose so the
   * next selection of the same program is processed again.
   */
  String currDebugProg;

  /**
   * Switches to, or creates, the page of the program owning the selected frame whenever the
   * selection changes in the Debug view; selections from other views and non-frame elements are
   * ignored.
   */
  ISelectionListener listener = new ISelectionListener()
    {
    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection)
      {
      if(!(selection instanceof IStructuredSelection))
        return;
      IStructuredSelection slt = (IStructuredSelection) selection;
      Object element = slt.getFirstElement();
      String id = part.getSite().getId();
      if(!id.equalsIgnoreCase(DebugViewID))
        return;

      if(element instanceof ICobolStackFrame)
        {
        isCobolStack = true ;
        ICobolStackFrame frame = (ICobolStackFrame) element;
        String progID = ((CDIStackFrame)frame).getUniqueProgID() ;
        // Frames whose unique id has no ':' are skipped entirely.
        if(progID.indexOf(':') != -1) // discard item detail values
          {
          // Reselecting frames of the same program does nothing. The id is recorded even while the
          // view is hidden, so partVisible, not this listener, performs the catch-up refresh.
          if(!progID.equalsIgnoreCase(currDebugProg))
            {
            currDebugProg = progID;
            if(viewVisible) {
                long t1 = (new Date()).getTime() ;
                currStackFrame = (CDIStackFrame)element;
                Composite progPage = progTreeMap.get(currStackFrame.getUniqueProgID()) ;
                if(progPage == null)
                  createProgTreeView(currStackFrame.getUniqueProgID());
                else if(!progPage.isDisposed())
                  {
                  // createProgTreeView builds each page as Composite, then SashForm, then Tree and
                  // Text, so the SashForm is the first child and the tree is found among its
                  // children.
                  SashForm mainPage = (SashForm)progPage.getChildren()[0] ;
                  Control[] parts = mainPage.getChildren() ;
                  for (int i = 0; i < parts.length; i++) {
                    if (parts[i] instanceof Tree)
                      varTree =  (Tree) parts[i] ;
                  }
                  // The shared map must follow the tree, or lookups by column 0 text would hit
                  // another program's entries.
                  currContextVars = (Map<String, exprInfo>) varTree.getData("context");
                  baseLayout.topControl = progPage;
                  basePanel.layout() ;
                  }
                returnCobolExcepToIDE();
                // After a fresh page is created this is the second refresh queued; when the first
                // one has already recorded the position, the second finds it unchanged and returns
                // early.
                refreshData(false);
                }
            }
          }
        }
      else
        isCobolStack = false ;
      }
    };

  /**
   * Annotation class holding needed information on variable entries
   */
  class exprInfo
    {
    /**
     * Per-item record stored in currContextVars. It holds the remote object, how it is addressed
     * (plain, subscripted through IdxValues, reference-modified through RefValues, or both), its
     * kind, and the cached display text in currValue.
     */
    boolean isConstant ; // constant values don't change
    boolean isIndex ; // flag that it is an indexed expression
    /**
     * Set when the reference has a (position:length) part; getVarValue then shows only that slice.
     */
    boolean isRef ;
    String Text ;
    String qualText; // qualified name used to 'change' values
    ArrayList<String> IdxValues ; // for indexed entries list index values
    ArrayList<String> RefValues ; // for ref referenced vars, these hold position and length expressions
    String currValue ;
    IJavaObject varValue ; // java variable
    /**
     * Values of type 0 that are not level 88 are displayed wrapped in double quotes.
     */
    int type ; // 0-Alphanumeric, 1-Numeric
    boolean isOccurs ; // repeating item
    /**
     * getVarValue sets this true on a successful read and false on failure; setHexDetails and
     * inline editing only proceed when it is true.
     */
    boolean isEdit ; // value can be edited
    boolean is88 ; // level 88 condition

    /**
     * An empty currValue means not yet read, so the first getVarValue call fetches from the
     * program.
     */
    public exprInfo()
      {
      IdxValues = new ArrayList<String>() ;
      RefValues = new ArrayList<String>() ;
      currValue = "" ;
      }

    /**
     * Returns display text for the item. Constants return their fixed text. With actualValue true,
     * or when the cache holds the literal "" set by the constructor or refreshData, the value is
     * fetched from the program and cached. With actualValue false a reference-modification slice
     * is also applied, while true returns the whole field for the edit code to overlay. Any
     * failure yields the placeholder text and clears isEdit.
     */
    public String getVarValue(boolean actualValue)
      {
      if(isConstant)
        return currValue ;
      else {
        isEdit = true ;
        try {
          if(actualValue || currValue == "") {
            String tmp = "" ;
            if(isIndex) {
              String idxTxtValuesList = "";
              // Numeric entries are used as they are; names are looked up in currContextVars with
              // '-' and '+' stripped. For example IdxValues ["2","ws_i"] with ws_i showing "+3"
              // gives "2,3". A name with no entry throws and ends in the catch below.
              for(String entry : IdxValues) {
                try {
                  Integer.parseInt(entry);
                }
                catch (NumberFormatException e) {
                  // it's another expression so get its value
                  entry = currContextVars.get(entry).getVarValue(false).replace("-", "").replace("+", "");
                }
                if(idxTxtValuesList.isEmpty())
                  idxTxtValuesList = entry;
                else
                  idxTxtValuesList += "," + entry ;
              }
              if(is88) {
                IJavaObject on88 = varValue;
                IJavaThread jt = currStackFrame.getCobolThread().getJavaThread();
                IJavaValue idx0 = ((CDIDebugTarget)currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(idxTxtValuesList);
                // The program returns a colon-separated string; the text after the first ':'
                // becomes the displayed value.
                IJavaValue levels = on88.sendMessage("getNameValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[]{idx0}, jt, false);
                tmp = levels.getValueString().split(":")[1];
              }
              else
                tmp = getIndexedValue(varValue, idxTxtValuesList) ;
            }
            else {
              if(is88) {
                IJavaValue levels = varValue.sendMessage("getNameValue","()Ljava/lang/String;", null, currStackFrame.getCobolThread().getJavaThread(), false);
                tmp = levels.getValueString().split(":")[1];
              }
              else
                tmp = getVariableValue(varValue) ;
            }
            // Each operand is a literal or the name of another context item. Example: value
            // "ABCDEFG" with RefValues ["3","2"] gives substring(2,4) = "CD"; a position of 0 is
            // treated as 1, and a missing length keeps everything from the position on.
            if(!actualValue && isRef) { // handle ref case here...
              int realPosition = 0, length = 0 ;
              try {
                realPosition = Integer.parseInt(RefValues.get(0)) ;
              }
              catch (NumberFormatException e) {
                realPosition = Integer.parseInt(currContextVars.get(RefValues.get(0)).getVarValue(false)) ;
              }
              if(RefValues.size() > 1) {
                try {
                  length = Integer.parseInt(RefValues.get(1)) ;
                }
                catch (NumberFormatException e) {
                  length = Integer.parseInt(currContextVars.get(RefValues.get(1)).getVarValue(false)) ;
                }
              }
              if(realPosition == 0)
                realPosition = 1 ;
              if(length > 0)
                tmp = tmp.substring(realPosition-1, realPosition+length-1) ;
              else
                tmp = tmp.substring(realPosition-1) ;
            }
            if(type == 0 && !is88) {
              // The quotes are stripped again by the edit code before comparing or showing text in
              // the editor.
              currValue = "\"" + tmp + "\""  ;
            }
            else
              currValue = tmp ;
            return currValue ;
            }
          else
            return currValue ;
          }
        catch (Exception e) {
          // Reached on any failure, including missing names, non-numeric operands, slices out of
          // range and debug errors.
          isEdit = false ;
          return"<????>Insufficient data to determine value" ;
          }
        }
      }

    }

  public CobolContextView()
    {
    // Registered for the life of the view object; dispose removes it.
    DebugPlugin.getDefault().addDebugEventListener(this);
    }

  /**
   * Builds the empty stack panel and installs the part listener. Pages and the selection listener
   * are only created once the part listener reports this view opened, so nothing is drawn before
   * that.
   */
  @Override
  public void createPartControl(Composite parent)
    {
    String value = CobolPlugin.getDefault().getPreferenceStore().getString("CobolIDEFontsPrefPage.ContextViewFont") ;
    // The preference is expected as "name::height::style"; a value with fewer fields or
    // non-integer numbers throws here.
    String[] split = value.split("::") ;
    _viewFont = new Font(parent.getDisplay(), split[0], Integer.valueOf(split[1]).intValue(), Integer.valueOf(split[2]).intValue()) ;

    //
    // Setup the view.
    //
    updateTree = false ;
    isCobolStack = false ;
    progTreeMap = new HashMap<String, Composite>() ;
    basePanel = new Composite(parent, SWT.BORDER); // base panel for view stack
    baseLayout = new StackLayout();
    basePanel.setLayout(baseLayout);

    // Each callback acts only for parts whose id is this view's id.
    cobolVarViewPartListener = new IPartListener2()
      {
      public void partActivated(IWorkbenchPartReference partRef)
        {
        }

      public void partBroughtToTop(IWorkbenchPartReference partRef)
        {
        }

      // Stops debug-event handling and Debug view selection tracking when this view closes.
      public void partClosed(IWorkbenchPartReference partRef)
        {
        String viewId = partRef.getId();
        if(viewId.equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView"))
          {
          updateTree = false ;
          getSite().getPage().removeSelectionListener(listener);
          }
        }

      public void partDeactivated(IWorkbenchPartReference partRef)
        {
        }

      public void partOpened(IWorkbenchPartReference partRef)
        {
        String viewId = partRef.getId();
        if(viewId.equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView"))
          {
          updateTree = true ;
          getSite().getPage().addSelectionListener(listener);

          // we create a filler info page to show as we wait for var load
          page = new Composite(basePanel, SWT.NONE) ;
          page.setLayout(new FillLayout());
          baseLayout.topControl = page;
          basePanel.layout() ;
          progTreeMap.put("@FILLER@", page) ;

          // render initial data when view is first opened and selection exists
          Object element = null ;
          ISelection selection ;
          // Renders at once if the Debug view already has a COBOL frame selected; this runs
          // whether or not viewVisible has been set yet.
          selection = getSite().getPage().getSelection(DebugViewID) ;
          if(selection instanceof IStructuredSelection)
            {
            IStructuredSelection sel = (IStructuredSelection) selection;
            element = sel.getFirstElement();
            if(element instanceof ICobolStackFrame)
              {
              long t1 = (new Date()).getTime() ;
              currStackFrame = (CDIStackFrame)element;
              createProgTreeView(currStackFrame.getUniqueProgID());
              }
            }
          }
        }

      public void partHidden(IWorkbenchPartReference partRef)
        {
        String viewId = partRef.getId();
        if(viewId.equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView"))
          {
          viewVisible = false ;
          }
        }

      // While hidden, the selection listener records program changes without refreshing, so
      // becoming visible re-reads the Debug view selection and switches or creates the page here.
      public void partVisible(IWorkbenchPartReference partRef)
        {
        String viewId = partRef.getId();
        if(viewId.equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView")) {
          viewVisible = true ;
          ISelection selection = getSite().getPage().getSelection(DebugViewID) ;
          if(selection instanceof IStructuredSelection) {
            IStructuredSelection sel = (IStructuredSelection) selection;
            Object element = sel.getFirstElement();
            if(element instanceof ICobolStackFrame) {
              long t1 = (new Date()).getTime() ;
              currStackFrame = (CDIStackFrame)element;
              Composite progPage = progTreeMap.get(currStackFrame.getUniqueProgID()) ;
              if(progPage != null && !progPage.isDisposed()) {
                // Same page lookup as in the selection listener: the first child is the SashForm,
                // and the tree is among its children.
                SashForm mainPage = (SashForm)progPage.getChildren()[0] ;
                Control[] parts = mainPage.getChildren() ;
                for (int i = 0; i < parts.length; i++) {
                  if (parts[i] instanceof Tree) {
                    varTree = (Tree)parts[i] ;
                  }
                }
                baseLayout.topControl = progPage;
                basePanel.layout() ;
                }
              else
                createProgTreeView(currStackFrame.getUniqueProgID());
              returnCobolExcepToIDE();
              refreshData(false);
              }
            }
          }
        }

      public void partInputChanged(IWorkbenchPartReference partRef)
        {
        }
      };
    getSite().getPage().addPartListener(cobolVarViewPartListener);
  }

  /**
   * We associate a tree view to each program we are running. That way we keep the most recent
   * information we have and don't have to recreate them. Pages are keyed by the unique program id.
   * @param progName
   */
  public void createProgTreeView(String progName)
    {
    returnCobolExcepToIDE();

    IEditorPart editor = PlatformUI.getWorkbench()
            .getActiveWorkbenchWindow()
            .getActivePage()
            .getActiveEditor();

    // get current IResource to associate to event markers
    if(editor != null)
      {
      IEditorInput input = editor.getEditorInput();
      cobolFile =  (IResource)input.getAdapter(IResource.class);
      }
    page = new Composite(basePanel, SWT.NONE) ;
    page.setLayout(new FillLayout());
    sashForm = new SashForm(page, SWT.VERTICAL) ;
    sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
    sashForm.setSashWidth(2);

    // create a tree widget to hold all found variables
    varTree = new Tree(sashForm, SWT.SINGLE | SWT.RESIZE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER ) ;
    varTree.setHeaderVisible(true);
    varTree.setFont(_viewFont);

    // create tree columns and values
    TreeColumn col = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE) ;
    col.setText("Name");
    col.setWidth(200);

    col = new TreeColumn(varTree, SWT.LEFT | SWT.SINGLE) ;
    col.setText("Value");
    col.setWidth(400);

    // Position markers start at 0, so the first extraction at any nonzero position counts as a
    // change.
    varTree.setData("FileId", 0);
    varTree.setData("FileLine", 0);
    varTree.setData("OutLine", 0);
    varValueExp = new Text(sashForm, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER) ;
    varValueExp.setFont(_viewFont);

    // A fresh map per page; storing it on the tree lets page switches restore it via
    // getData("context").
    currContextVars = new HashMap<String, exprInfo>();
    varTree.setData("context", currContextVars);

    // create tree menu
    Menu m = new Menu(varTree) ;
    varTree.setMenu(m);
    final MenuItem varMenu = new MenuItem(m, SWT.NONE);
    varMenu.setText("Add to Monitor List");
    // Copies the selected row's exprInfo into an ElementInfo and hands it, with the row's name and
    // value text, to the monitor view. Index entries go through Integer.parseInt, so they must be
    // numeric literals here; extractContextVars normally replaces subscript names with their
    // numbers.
    varMenu.addListener(SWT.Selection, new Listener() {
      /**
       * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
       */
      public void handleEvent (Event e) {
        // add to monitor list
          TreeItem varInTreeItem = varTree.getSelection()[0];
          ElementInfo ei = new ElementInfo();
          ei.isVariable = true ;
          ei.isCobol = true ;
          ei.isInit = true ;
          ei.isEdit = true ;
          exprInfo tmp = currContextVars.get(varInTreeItem.getText(0));
          ei.name = tmp.qualText;
          ei.varData = tmp.varValue;
          ei.isIndexed = tmp.isIndex ;
          for(String str : tmp.IdxValues)
            ei.idxVal.add(Integer.parseInt(str));
          ei.isOccurs = tmp.isOccurs ;
          ei.is88 = tmp.is88;
          IViewPart mv = null;
          try {
            // If showView throws, mv stays null.
            CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
            mv = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
            }
          catch (PartInitException e1) {
            e1.printStackTrace();
            }
          CobolMonitorView memPanel = (CobolMonitorView)mv.getAdapter(CobolMonitorView.class);
          memPanel.addMonitorItem(varInTreeItem.getText(0), varInTreeItem.getText(1), ei, 0);
      }
     });
    final MenuItem watchMenu = new MenuItem(m, SWT.NONE);
    watchMenu.setText("Watch Variable");
    // Sets a watchpoint on the selected item. For subscripted items it first resolves the element
    // through idx, and stops silently if that returns null. An item that already reports isWatched
    // is left alone. Otherwise it arms the break in the program, builds a CobolWatchpoint with the
    // program's qualified name, and registers it through the target's watchpoint set.
    watchMenu.addListener(SWT.Selection, new Listener() {
      /**
       * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
       */
      public void handleEvent (Event e) {
        try {
          // add to watchpointset
          TreeItem varInTreeItem = varTree.getSelection()[0];
          ElementInfo ei = new ElementInfo();
          ei.isVariable = true ;
          ei.isCobol = true ;
          ei.isInit = true ;
          ei.isEdit = true ;
          exprInfo tmp = currContextVars.get(varInTreeItem.getText(0));
          ei.name = tmp.qualText;
          ei.varData = tmp.varValue;
          ei.isIndexed = tmp.isIndex ;
          for(String str : tmp.IdxValues)
            ei.idxVal.add(Integer.parseInt(str));
          ei.isOccurs = tmp.isOccurs ;
          ei.is88 = tmp.is88;
          IJavaObject varObj = (IJavaObject) ei.varData;
          IJavaThread jt = currStackFrame.getCobolThread().getJavaThread();
          String idxStr = "";
          CDIDebugTarget targ = (CDIDebugTarget)currStackFrame.getDebugTarget();
          if(ei.isIndexed) {
            // Joins index values with commas, e.g. [2,5] gives "2,5"; the same string is later
            // stored on the watchpoint.
            for(int i = 0; i < ei.idxVal.size(); i++) {
              if(i == 0) {
                idxStr = ei.idxVal.get(i) + "";
              }
              else {
                idxStr = idxStr + "," + ei.idxVal.get(i);
              }
            }
            IJavaValue idx0 = targ.getJavaDebugTarget().newValue(idxStr);
            IJavaValue rslt2 = varObj.sendMessage("idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", new IJavaValue[]{idx0}, jt, false);
            if(rslt2 instanceof JDINullValue || rslt2 == null) {
              return;
            }
            else{
              varObj = (IJavaObject) rslt2;
            }
          }
          // The boolean result is read by parsing the value's toString text.
          IJavaValue rslt = varObj.sendMessage("isWatched", "()Z", null, jt, false);
          if(Boolean.parseBoolean(rslt.toString())) {
            // already watched
            return;
          }
          else {
            IJavaValue idxwp = targ.getJavaDebugTarget().newValue(0);
            IJavaValue idxwp1 = targ.getJavaDebugTarget().newValue("");
            varObj.sendMessage("setWatchpointBreak", "(ILjava/lang/String;)V", new IJavaValue[]{idxwp,idxwp1}, jt, false);
            CobolWatchpoint cobWatchpoint = new CobolWatchpoint(cobolFile);
            IJavaValue rslt3 = varObj.sendMessage("getQualifiedName", "()Ljava/lang/String;", null, jt, false);
            String qName = rslt3.getValueString();
            cobWatchpoint.setVariableName(qName);
            // The program name is the declaring type name up to the first "_Prc_".
            cobWatchpoint.setProgramName(currStackFrame.getDeclaringTypeName().split("_Prc_")[0]);
            if(ei.isIndexed) {
              cobWatchpoint.setIndexVals(idxStr);
            }
            if(varObj.getReferenceTypeName().contains("DataPointer"))
              cobWatchpoint.setVarType("DataPointer");
              // Arguments to addToLaunch, in order: program name, qualified variable name, index
              // values, the string "true", 0 and an empty condition.
              IJavaValue progIdx = targ.getJavaDebugTarget().newValue(cobWatchpoint.getProgramName());
              IJavaValue valNameIdx = targ.getJavaDebugTarget().newValue(cobWatchpoint.getVariableName());
              IJavaValue indexValsIdx = targ.getJavaDebugTarget().newValue(cobWatchpoint.getIndexVals());
              IJavaValue isGrpIdx = targ.getJavaDebugTarget().newValue("true");
              IJavaValue typeIdx = targ.getJavaDebugTarget().newValue(0);
              IJavaValue conditionIdx = targ.getJavaDebugTarget().newValue("");
              //add the breakpoint
              IJavaObject jo = targ.getWatchpointSet();
              jo.sendMessage("addToLaunch",
                  "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
                  new IJavaValue[]{progIdx,valNameIdx, indexValsIdx, isGrpIdx, typeIdx, conditionIdx},
                  jt, false);
          }
          
        } 
        catch (DebugException e1) {
          e1.printStackTrace();
        } 
      }
     });
    
    m.addMenuListener(new MenuAdapter() {
      public void menuShown(MenuEvent e) {
        // The monitor and watch items are enabled only for a single selection.
        varMenu.setEnabled(false);
        watchMenu.setEnabled(false);
        if(varTree.getSelection().length == 1) {
          varMenu.setEnabled(true);
          watchMenu.setEnabled(true);
        }
      }
    });

    // Only the press position is kept; the selection handler uses it to tell whether the click
    // landed in the Value column.
    varTree.addMouseListener(new MouseListener() {
      @Override
      public void mouseDoubleClick(MouseEvent e) { }
      @Override
      public void mouseDown(MouseEvent e) {
        xcursor = e.x ; ycursor = e.y ;
      }
      @Override
      public void mouseUp(MouseEvent e) { }
    });

    // create editor to change values in tree items
    final TreeEditor editor = new TreeEditor(varTree);
    // On each selection the detail pane shows level-88 text or hex detail. If the click fell
    // inside the Value cell, and the item is editable and either not an OCCURS item or
    // subscripted, an inline text editor opens over that cell.
    varTree.addListener(SWT.Selection, new Listener() {
      public void handleEvent (Event event) {
        final TreeItem item = (TreeItem) event.item;
        if (item != null)
          {
          exprInfo info = currContextVars.get(item.getText(0));
          if(info.is88) {
            // 88toText is stored on items as the remote value returned by toText; its toString
            // form is shown.
            varValueExp.setText(item.getData("88toText").toString());
          }
          else
            setHexDetails(info);

          if (item.getBounds(1).contains(xcursor, ycursor)) {
            // Clearing the position stops keyboard selection changes from reopening the editor
            // later.
            xcursor = ycursor = 0 ;
            if(info.isEdit && (!info.isOccurs || info.isIndex)) {
              final String oldValue = item.getText(1) ;
              final Composite composite = new Composite(varTree, SWT.NONE);
              final Text text = new Text(composite, SWT.SINGLE);
              // Keeps the editor sized to the Value column; removed whenever the editor closes so
              // listeners don't pile up on the column.
              final Listener colSizeListener = new Listener() {
                public void handleEvent(Event event1) {
                  text.setBounds(1, 1, item.getBounds(1).width-2, item.getBounds(1).height-2);
                  editor.minimumWidth = item.getBounds(1).width-2 ;
                 }
                };
              varTree.getColumn(1).addListener(SWT.Resize, colSizeListener);
              composite.addListener(SWT.Resize, new Listener() {
                public void handleEvent(Event event1) {
                  text.setBounds(1, 1, item.getBounds(1).width-2, item.getBounds(1).height-2);
                 }
                });
              // FocusOut and Return commit the text, while Escape closes without a new value.
              // Verify only re-lays the editor out. After any event the new value is written to
              // the program only if it was committed, is non-null and differs from the old text
              // with its quotes removed.
              Listener textListener = new Listener() {
                public void handleEvent(final Event e) {
                  boolean enterPressed = false;
                  String newValue = null ;
                  switch (e.type) {
                    case SWT.FocusOut:
                      newValue = text.getText();
                      varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener) ;
                      composite.dispose();
                      enterPressed = true ;
                      break;

                    case SWT.Traverse:
                      switch (e.detail)
                        {
                        case SWT.TRAVERSE_RETURN:
                          newValue = text.getText();
                          // FALL THROUGH
                        case SWT.TRAVERSE_ESCAPE:
                          varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener) ;
                          composite.dispose();
                          e.doit = false;
                          enterPressed = true ;
                          break;
                        }
                      break;

                    case SWT.Verify:
                        editor.horizontalAlignment = SWT.LEFT;
                        editor.minimumWidth = item.getBounds(1).width-2 ;
                        editor.layout();
                        break;
                    }
                  String oldStr = oldValue ;
                  // Alphanumeric values carry display quotes, so they are removed before comparing
                  // with the raw editor text.
                  if(oldValue.startsWith("\"")) // string...need to discount start and end spaces
                    oldStr = oldStr.substring(1, oldValue.length()-1);
                  // Also requires that the old value doesn't start with a NUL character unless the
                  // new text is non-empty, so an empty entry over a NUL-started value is not
                  // written.
                  if((oldValue.charAt(0) != 0 || (newValue != null && !newValue.isEmpty())) &&
                      enterPressed && (newValue != null) && (oldStr.compareTo(newValue) != 0)) {
                    // send new value to native image
                    returnCobolExcepToIDE();
                    // Writes go to the whole field, so the edit is overlaid onto the full current
                    // value. Example: full "ABCDEFG", RefValues ["3","2"], new text "X": length
                    // becomes 3-1+2 = 4, bytes 2 and 3 become 'X' and a space padding, giving "ABX
                    // EFG". Without a length the overlay runs to the end of the value.
                    if(info.isRef) { // combine to originally obtained value for the ref case
                      String tmp = info.getVarValue(true) ;
                      if(tmp.startsWith("\"")) // string...need to discount start and end spaces
                        tmp = tmp.substring(1, tmp.length()-1);
                      byte [] ctmp = tmp.getBytes() ;
                      int realPosition = 0, length = -1 ;
                      for(int i = 0; i < info.RefValues.size(); i++) {
                        String operand = info.RefValues.get(i) ;
                        int operVal = 0 ;
                        try {
                          operVal = Integer.parseInt(operand) ;
                          }
                        catch (NumberFormatException ex2) {
                          exprInfo aVar = currContextVars.get(operand) ;
                          operVal = Integer.parseInt(aVar.getVarValue(false)) ;
                        }
                        if(i == 0)
                          realPosition = operVal ;
                        else
                          length = operVal ;
                        }
                      if(length == -1)
                        length  = ctmp.length;
                      else
                        length  = realPosition-1 + length;
                      int i1 , i2 ;
                      for(i1 = realPosition-1, i2 = 0; i1 < length && i1 < ctmp.length;i1++, i2++)
                        if(i2 >= newValue.length())
                          ctmp[i1] = ' ' ;
                        else
                          ctmp[i1] = (byte)newValue.charAt(i2) ;
                      newValue = new String(ctmp);
                      }
                    // Clearing the cache forces the next getVarValue to read the new value back
                    // from the program.
                    info.currValue = "" ;
                    try {
                      boolean indexType = false ;
                      IJavaObject variable = info.varValue ;
                      if(variable.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index"))
                        indexType = true ;
                      IJavaThread jt = currStackFrame.getCobolThread().getJavaThread();
                      CDIDebugTarget targ = (CDIDebugTarget)currStackFrame.getDebugTarget();
                      IJavaValue nv = targ.getJavaDebugTarget().newValue(newValue);
                      String idxStr = "" ;

                      // Index objects take text directly, subscripted items use moveIndexedValue
                      // and all others use moveNewValue.
                      if(indexType) {
                        variable.sendMessage("fromText", "(Ljava/lang/String;)V", new IJavaValue[]{nv}, jt, false);
                        }
                      else {
                        if(info.isIndex) {
                          for(String ix:info.IdxValues) {
                            try {
                              Integer.parseInt(ix);
                            }
                            catch (NumberFormatException e5) {
                              // it's another expression so get its value
                              ix = currContextVars.get(ix).getVarValue(false);
                            }
                            // The index string keeps a trailing comma, e.g. "2,3,", in the form
                            // passed to moveIndexedValue.
                            idxStr += ix + "," ;
                          }
                          IJavaValue idx = targ.getJavaDebugTarget().newValue(idxStr);
                          variable.sendMessage("moveIndexedValue", "(Ljava/lang/String;Ljava/lang/String;)V", new IJavaValue[]{idx, nv}, jt, false);
                        }
                        else {
                          variable.sendMessage("moveNewValue", "(Ljava/lang/String;)V", new IJavaValue[]{nv}, jt, false);
                        }
                      }
                      item.setText(1, info.getVarValue(false));
                      setHexDetails(info);
                      // A refresh with true re-reads every row and turns changed values red
                      // without touching removal marks, since an edit may change other displayed
                      // items.
                      refreshData(true) ;
                    }
                    catch (DebugException e5) {
                      e5.printStackTrace();
                    }
                  }
                  }
                };
              text.addListener(SWT.FocusOut, textListener);
              text.addListener(SWT.Traverse, textListener);
              text.addListener(SWT.Verify, textListener);
              editor.setEditor(composite, item);
              editor.setColumn(1);
              String val = item.getText(1) ;
              // The two-character text "\"\"" is an empty alphanumeric value, so the editor starts
              // blank.
              if(val.startsWith("\"")) { // string...need to discount start and end spaces
                if(val.length() == 2) // empty string
                  val = "" ;
                else
                  val = val.substring(1, val.length()-1);
              }
              text.setText(val);
              text.selectAll();
              text.setFocus();
              }
            }
          }
        }
      });
    // One such listener is added each time a page is created; each applies the new font to
    // whichever tree and detail pane the shared fields hold at that moment.
    CobolPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener()
      {
      @Override
      public void propertyChange(final PropertyChangeEvent evt) {
        // Display.getCurrent() is null off the UI thread, so this relies on the preference change
        // being fired there.
        Display.getCurrent().asyncExec(new Runnable()
          {
          @Override
          public void run()
            {
            try {
              if(evt.getProperty() == "CobolIDEFontsPrefPage.ContextViewFont") {
                String value = evt.getNewValue().toString();
                String[] split = value.split("::");
                _viewFont = new Font(Display.getCurrent(), split[0], Integer.valueOf(split[1]), Integer.valueOf(split[2]));
                varTree.setFont(_viewFont);
                varValueExp.setFont(_viewFont);
                }
              }
            catch (Exception e) {
              e.printStackTrace();
              }
            }
          });
        }
      });

    baseLayout.topControl = page;
    basePanel.layout() ;
    progTreeMap.put(progName, page) ;

    refreshData(false);
  }

/**
 * Shows the hex detail of the given expression in the detail pane
 * @param info
 */
 private void setHexDetails(exprInfo info)
  {
  if(!info.isEdit)
    {
    if(!varValueExp.isDisposed())
      varValueExp.setText("");
    return;
    }
  IJavaObject varObj = info.varValue ;
  String qual = "";
  if(info.isIndex) {
    qual = "(";
    for(int i = 0; i < info.IdxValues.size(); i++) {
      if(i != 0)
        qual += ", ";
      String idxTxt = info.IdxValues.get(i) ;
      try {
        Integer.parseInt(idxTxt);
      }
      catch (NumberFormatException e) {
        // it's another expression so get its value
        idxTxt = currContextVars.get(idxTxt).getVarValue(false).replace("-", "").replace("+", "");
      }
      int idx = Integer.parseInt(idxTxt) ;
      qual += String.valueOf(idx);
    }
    qual += ")";
  }
  if(!varValueExp.isDisposed())
    varValueExp.setText(CobolDetailFormattersManager.getHexDetail(varObj, qual, currStackFrame.getCobolThread()));
  return;
  }

  /**
   * Variable view refresh method for view updating. Changed values are shown in red.
   * @param action instructs refresh to make no changes except to update current values (ie: indexed edits)
   */
  private void updateData(boolean action) {
    if(varTree == null || varTree.isDisposed()) // it may happen in a race situation
      return ;
    currContextVars = (Map<String, exprInfo>) varTree.getData("context");
    // idea is to update values whilst maintaining 'marked' vars to remove even if user edits values
    for(TreeItem ti : varTree.getItems()) {
      String oldValue = ti.getText(1) ;
      // Rows and map entries are added and removed together, so every row has an entry here.
      String newValue = currContextVars.get(ti.getText(0)).getVarValue(false);
      Integer m = (Integer) ti.getData("mark") ;
      ti.setText(1, newValue);
      if(action || m != 0) { //if indexed variable or a removed item, then update red
        if(oldValue.compareTo(newValue) != 0) { // mark changed item as red
          ti.setForeground(1, ti.getDisplay().getSystemColor(SWT.COLOR_RED));
          // update varValueExp if selected item
          TreeItem[] ts = varTree.getSelection();
          // The detail pane is refreshed whenever a changed row is found while a row is selected,
          // so it follows the selected item's latest value.
          if(ts.length > 0) {
            exprInfo info = currContextVars.get(ts[0].getText(0));
            if(info.is88)
              varValueExp.setText(ts[0].getData("88toText").toString());
            else
              setHexDetails(info);
          }
        }
      }
      if(!action) {
        if(m == 0 || m == 1)
          ti.setData("mark", 2) ;
        else if(m == 2) // remove it
          ti.setData("mark", -1) ;
        }
      }
    }

  /**
   * Asks the program for the element text at a comma-separated index such as "2,3". On a
   * DebugException the error placeholder string is returned instead.
   */
  String getIndexedValue(IJavaObject varObj, String idx) {
    String result = "<!!!EC-Error extracting variable value!!!>" ;
    try {
      IJavaObject rref = varObj ;
      IJavaThread jt = currStackFrame.getCobolThread().getJavaThread();
      CDIDebugTarget targ = (CDIDebugTarget)currStackFrame.getDebugTarget();
      IJavaValue idxStr = targ.getJavaDebugTarget().newValue(idx);
      IJavaValue rslt = rref.sendMessage("getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[]{idxStr}, jt, false);
      result = rslt.getValueString();
    }
    catch (DebugException e) {
      return result ;
    }
    return result ;
  }


  @Override
  public void setFocus()
    {
    if(varTree != null && !varTree.isDisposed())
      varTree.setFocus();
    }

  /**
   * Returns null when there is no debug context or it does not adapt to a COBOL frame.
   */
  protected ICobolStackFrame getFrame() {
    IAdaptable adaptable = DebugUITools.getDebugContext();
    ICobolStackFrame frame = null;
    if (adaptable != null) {
        frame = (ICobolStackFrame) adaptable.getAdapter(ICobolStackFrame.class);
    }
    return frame;
  }
  /**
   * Same lookup as getFrame, adapting the debug context to a COBOL debug target.
   */
  protected ICobolDebugTarget getDebugTarget() {
    IAdaptable adaptable = DebugUITools.getDebugContext();
    ICobolDebugTarget dt = null;
    if (adaptable != null) {
        dt = (ICobolDebugTarget) adaptable.getAdapter(ICobolDebugTarget.class);
    }
    return dt;
  }
  /**
   * Handles debug events (fired automatically by the platform). On target termination the
   * pages of that target are disposed; on a step end or breakpoint suspension the page of the
   * current program is shown and refreshed.
   * @param events debug events
   */
  public void handleDebugEvents(DebugEvent[] events)
    {
    if(events == null || events.length == 0)
      return;

    // handle program end from any item and clean-up only those items in our hashmap
    if(events[0].getSource() == null)
      return ;
    if(events[0].getSource() instanceof CDIDebugTarget && updateTree) {
      // A new target forces the next suspension to switch pages even if the frame reference
      // compares equal.
      if(events[0].getKind() == DebugEvent.CREATE)
        newProgStack = true ;
      else if(events[0].getKind() == DebugEvent.TERMINATE) {
        // If no frame is shown, termination leaves the pages in place.
        if(currStackFrame == null)
          return ;
        String hcode = String.valueOf(events[0].getSource().hashCode()) ;
        // The iterator removes map entries immediately; page disposal is deferred to the display
        // thread.
        for(Iterator<Map.Entry<String, Composite>> it = progTreeMap.entrySet().iterator(); it.hasNext();) {
          Map.Entry<String, Composite>e = it.next() ;
          String key = e.getKey() ;
          if(key.startsWith(hcode)) {
          final Composite fpage = progTreeMap.get(key) ;
            if(fpage != null)
              Display.getDefault().asyncExec(new Runnable()
                {
                @Override
                public void run()
                  {
                  fpage.dispose();
                  }
                });
            it.remove();
            }
          }
        // show the filler page again
        Display.getDefault().asyncExec(new Runnable()
          {
          @Override
          public void run()
            {
            page = progTreeMap.get("@FILLER@") ;
            baseLayout.topControl = page;
            basePanel.layout() ;
            }
          });
        // Cleared so the next selection of any program, even one with the same id, is processed.
        currDebugProg = "" ;
        currStackFrame = null ;
        }
      }
    // Only suspensions at a step end or breakpoint refresh the view, and only while it is open.
    if((events[0].getDetail() == DebugEvent.STEP_END || events[0].getDetail() == DebugEvent.BREAKPOINT) &&
       events[0].getSource() instanceof CDIThread && updateTree) {
      if(events[0].getKind() == DebugEvent.SUSPEND) {
        CDIThread cThread = (CDIThread) events[0].getSource();
        try {
          // Don't do anything if no stack frames exist :-)
          if(cThread.getStackFrames().length > 0) {
            long t = (new Date()).getTime() ;
            // Switches pages only when visible and either a target was just created or the top
            // frame is a different object; the same frame suspending again takes the plain refresh
            // branch below.
            if(cThread.getTopStackFrame() != null && (viewVisible && (newProgStack ||
                currStackFrame != (CDIStackFrame)cThread.getTopStackFrame()))) {
              returnCobolExcepToIDE();
              newProgStack = false;
              currStackFrame = (CDIStackFrame)cThread.getTopStackFrame();
              long t1 = (new Date()).getTime();
              Display.getDefault().syncExec(new Runnable()
                {
                @Override
                public void run()
                  {
                  // Reuses the program's page if it exists and is alive, otherwise
                  // createProgTreeView builds one and queues its own refresh.
                  Composite progPage = progTreeMap.get(currStackFrame.getUniqueProgID()) ;
                  if(progPage != null && !progPage.isDisposed()) {
                    SashForm mainPage = (SashForm)progPage.getChildren()[0] ;
                    Control[] parts = mainPage.getChildren() ;
                    for (int i = 0; i < parts.length; i++) {
                      if (parts[i] instanceof Tree) {
                        varTree = (Tree)parts[i] ;
                        }
                      }
                    baseLayout.topControl = progPage;
                    basePanel.layout() ;
                    refreshData(false);
                    }
                  else {
                    createProgTreeView(currStackFrame.getUniqueProgID());
                    }
                  }
                });
            }
            else if(viewVisible && currStackFrame != null && currStackFrame.isSuspended()) {
              returnCobolExcepToIDE();
              refreshData(false);
            }
          }
        }
        catch (DebugException e1) {
          e1.printStackTrace();
        }
      }
    }
  }

  /**
   * Method that performs actual context variables extraction and program text parsing.
   * The statement text at the current position is parsed for variable references which
   * are then looked up in the running program and added to the tree.
   * @return true if variables were extracted for a new position
   * @throws Exception
   */
  boolean extractContextVars() throws Exception
    {
    currContextVars =  (Map<String, exprInfo>) varTree.getData("context");
    varTree.getColumn(1).setText("Value");
    String progText = "" ;
    // Cleared before any early return, so a skipped extraction leaves no stale repeat names.
    repeatVars.clear(); // used to track repeating vars in same stack only
    int view[] = CDIDebugModel.getReverseMappedLine(currStackFrame) ;
    if(view == null || varTree.isDisposed())
      return false ;

    // update data only if line has changed (and file is same!)
    varTree.setData("FileId", view[0]);
    int oldFileId = (Integer) varTree.getData("FileId");
    int oldFileLine = (Integer) varTree.getData("FileLine");
    int oldFileColumn = (Integer) varTree.getData("OutLine");

    // nothing to do if the position did not change
    if(oldFileId == view[0] && oldFileLine == view[1] && oldFileColumn == view[3])
      return false ;

    int start = view[6];
    int end = view[8];
    IWorkbenchPart activePart = this.getSite().getPage().getActiveEditor();
    if(activePart == null)
      return false ;
    IEditorPart editor = (IEditorPart) activePart;
    if(currStackFrame == null)
      return false ;

    IResource resource = CDIDebugModel.getSourceResource(currStackFrame);
    if(resource == null)
      return false ;

    // The editor must show the frame's source file by name, or offsets would index the wrong
    // document.
    if(!resource.getName().equalsIgnoreCase(editor.getEditorInput().getName()))
      return false ;
    varTree.setData("FileId", view[0]);
    varTree.setData("FileLine", view[1]);
    varTree.setData("OutLine", view[3]);

    // get the statement text from the editor document
    IDocumentProvider dp = ((ITextEditor)editor).getDocumentProvider();
    IDocument dc = dp.getDocument(editor.getEditorInput());

    // build partitioner if not built already
    IDocumentPartitioner part = dc.getDocumentPartitioner();
    CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
    if(part == null) {
      part = tools.createDocumentPartitioner();
      part.connect(dc);
      dc.setDocumentPartitioner(part);
      }

    // An end offset of -1 means the statement runs to the end of the document.
    if(end == -1)
      end = dc.getLength();
    if(end < start)
      return false ;
    try {
      progText = dc.get(start, end-start) ;
      String tokens[] = progText.trim().split("\\s|\\n|\\r|\\t") ; // use split to get all possible tokens
      ArrayList<String> cobolOnlyTokens = new ArrayList<String>();
      int count = 0 ;
      boolean inDataDes = false ;
      for(String token:tokens) {
        // Maps each token back to a document offset for the partition lookup by searching after
        // the previous token's start; e.g. in "MOVE A TO B" at offset 100, token "A" is found at 5
        // and looked up at 105.
        int idx = progText.indexOf(token, count) ;
        count = idx + 1;
        idx += start ;
        String type;
        if(inDataDes) {
          if(token.indexOf("\n") != -1)
            inDataDes = false;
          continue ;
          }
        else if(token.equals(" ") || token.equals("") || token.equals("\r") || token.equals("\n") || token.equals("\t"))
          continue;
        else if((type = part.getContentType(idx)).equals("__cobol_ignore_area")){
          continue;
        }
        else if(type.equals("__cobol_single_line_comment") ||
            type.equals("__cobol_multi_line_comment") ||
            type.equals("__cobol_string")) {
          continue ;
        }

        // process tokens
        if(token.equals("."))
          break;
        else if(token.startsWith("|"))
          inDataDes = true ; // skip the rest of the line
        else {
          // don't include full stop separators in tokens
          boolean foundPeriodSep = false ;
          // Strips trailing periods and whitespace characters; e.g. "ws-total." becomes
          // "ws-total", and because a period was removed collection stops after this token.
          while(true) {
            if(token.endsWith(".")) {
              foundPeriodSep = true ;
              token = token.substring(0, token.lastIndexOf('.'));
              continue ;
              }
            else if(token.endsWith("\r")) {
              token = token.substring(0, token.lastIndexOf('\r'));
              continue ;
              }
            else if(token.endsWith("\n")) {
              token = token.substring(0, token.lastIndexOf('\n'));
              continue ;
              }
            else if(token.endsWith("\t")) {
              token = token.substring(0, token.lastIndexOf('\t'));
              continue ;
              }
            break ;
            }

          if(token.equals(".") || token.equals(" ") || token.equals(""))
            continue;

          // remember to use only upper case (vs full set of mixed up case)
          String TOKEN = token.toUpperCase() ;

          // reserved words are skipped; since OF and IN are used in qualified names we keep them
          // to keep their position in the list, and combine them at a later time
          if(!TOKEN.equalsIgnoreCase("OF") && !TOKEN.equalsIgnoreCase("IN") &&
              (ICobolReservedWords.CobolStandardWords.contains(TOKEN) ||
              ICobolReservedWords.Cobol85Words.contains(TOKEN) ||
              ICobolReservedWords.DGWords.contains(TOKEN) ||
              ICobolReservedWords.HPWords.contains(TOKEN) ||
              ICobolReservedWords.IBMWords.contains(TOKEN) ||
              ICobolReservedWords.RMWords.contains(TOKEN) ||
              ICobolReservedWords.VaxWords.contains(TOKEN) ||
              ICobolReservedWords.ACUGTWords.contains(TOKEN))) {
            continue ;
          }
          token = token.toLowerCase();
          // Names are lower-cased before COPY REPLACING pairs are applied, matching the
          // lower-cased replacement text.
          token = parseCopyReplace(token);
          cobolOnlyTokens.add(token);

          if(foundPeriodSep)
            break ;
          }
        }

      // update combined qualified names by recognizing tokens with 'of' in
      // between them. This data string will be used to parse expressions
      String alphabet = "abcdefghijklmnopqrstuvwxyz1234567890" ;
      ArrayList<String> allTokens = new ArrayList<String>();
      String qualifiedVar = "", singleExprStr = "", operator = "" ;
      for(int i = 0; i < cobolOnlyTokens.size(); i++)
        if(qualifiedVar.isEmpty())
          qualifiedVar = cobolOnlyTokens.get(i);
        else {
          String t = cobolOnlyTokens.get(i) ;
          char finalChar = qualifiedVar.charAt(qualifiedVar.length()-1);
          char beginChar = t.charAt(0);
          if(t.equalsIgnoreCase("of") || t.equalsIgnoreCase("in"))
            qualifiedVar += "_OF_" ;
          else if((alphabet.indexOf(finalChar) != -1 && alphabet.indexOf(beginChar) != -1) ||
                  finalChar == ')' && alphabet.indexOf(beginChar) != -1 || t.startsWith("-")) {
            if(t.startsWith("-"))
              singleExprStr += "+" + qualifiedVar ;
            else
              singleExprStr += "^" + qualifiedVar ;
            if(t.equals("-"))
              ;
            else {
              if(t.startsWith("-"))
                qualifiedVar = t.substring(1);
              else
                qualifiedVar = t;
              }
            }
          else
            qualifiedVar += t ;
          }
      singleExprStr += "^" + qualifiedVar ;
      // get individual tokens in one string with the ^ between token
      String someOperators = "\\+\\*/=<>()^" ;
      boolean reading = false, isOperator ;
      boolean isChar = false;
      int ib = 0;
      String token = "" ;
      for(int i = 0; i < singleExprStr.length(); i++) {
        char chr = singleExprStr.charAt(i);
        isOperator = false;
        isChar = false ;
        if(someOperators.indexOf(chr) != -1)
          isOperator = true ;
        if(alphabet.indexOf(chr) != -1)
          isChar = true ;
        if(isChar) { // accumulate with next chars
          if(reading)
            token += chr;
          else {
            if(!token.isEmpty()) {
              allTokens.add(token) ;
              token = "" ;
              }
            reading = true ;
            token += chr;
            }
          }
        else if(isOperator || (chr == ',' && ib == 0)) { // if operator...
          switch (chr) { // get array indexes and make one thing out of it
            case '(':
            case ')':
              if(reading) {
                if(chr == '(')
                  ib++ ;
                if(chr == ')')
                  ib-- ;
                if(ib < 0)
                  { ib = 0 ; break ;}
                token += chr ;
                }
              break;
            case ',':
            case '+':
            case '*':
            case '/':
            case '=':
            case '<':
            case '>':
            case '^':
            default:
              if(reading) // terminate ongoing token
                {
                if(!token.isEmpty()) {
                  allTokens.add(token) ;
                  token = "" ;
                  }
                reading = false ;
                }
              break; // we just ignore the chars
            }
          }
        else {
          if(reading)
            token += chr;
          }
        }
      if(!token.isEmpty())
        allTokens.add(token) ;

      // generalize pattern required to find entries
      cobolOnlyTokens.clear() ;
      progText = "" ;
      // Drops integer literals and duplicate names, keeping first-seen order for the rows.
      for(int i = 0; i < allTokens.size(); i++) {
        String t = allTokens.get(i) ;
        try{ // filter out constants
          Integer.parseInt(t);
          }
        catch (NumberFormatException e) {
          if(!cobolOnlyTokens.contains(t)) {
            cobolOnlyTokens.add(t);
            }
          }
        }
      // process each var and add it to the tree
      String varName = "", origVarName = "" ;
      for(int i = 0; i < cobolOnlyTokens.size(); i++) {
        // get valid variables from collected tokens
        varName = cobolOnlyTokens.get(i) ;
        exprInfo info = new exprInfo() ;

        // Only the base name before any '(' is looked up, with hyphens turned into underscores.
        String checkVarName = varName ;
        int idx = varName.indexOf('(');
        if(idx != -1)
          checkVarName = varName.substring(0,idx);
        checkVarName = checkVarName.replaceAll("-", "_") ;
        CDIStackFrame currFrame = currStackFrame ;
        Object currObj = null;

        CDIVariable topVar = (CDIVariable)currFrame.getTopVariable();
        IJavaThread jt = currFrame.getCobolThread().getJavaThread();
        IJavaValue value = null;
        try {
          IJavaObject tobj = (IJavaObject)topVar.getValue();
          IJavaValue iv1 = ((CDIDebugTarget)currFrame.getDebugTarget()).getJavaDebugTarget().newValue(checkVarName);
          IJavaValue iv2 = ((CDIDebugTarget)currFrame.getDebugTarget()).getJavaDebugTarget().newValue("");
          value = tobj.sendMessage("_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue[]{iv1, iv2}, jt, false);
        } catch (DebugException e) {
          // A failing lookup abandons the whole extraction, not just this name.
          return false;
        }

        // Names the program does not know, such as paragraph names, get no row.
        if(value == null || value instanceof JDINullValue) {
          continue;
          }
        qualifiedVar = varName.replaceAll("-", "_");
        info.qualText = qualifiedVar ;
        info.varValue = (IJavaObject)value ;

        // resolve subscripts and reference modifiers to their current values
        if(qualifiedVar.indexOf('(') != -1) {
          String alpha = "abcdefghijklmnopqrstuvwxyz1234567890_ABCDEFGHIJKLMNOPQRSTUVWXYZ" ;
          boolean inWord = false, numberSequence = false ;
          int parenCount = 0 ;
          int wordStart = 0, chrIdx = 0 ;
          for(int i2 = 0; i2 < qualifiedVar.length(); i2++) {
            char chr = qualifiedVar.charAt(i2);
            boolean isWordChar = (alpha.indexOf(chr) != -1) ;
            if(isWordChar) {
              if(inWord) {
                if(chr < '0' || chr > '9')
                  numberSequence = false ;
                }
              else {
                wordStart = i2 ;
                inWord = true;
                numberSequence = ((chr >= '0' && chr <= '9')) ;
                }
              continue ;
              }
            else {
              if(!numberSequence && inWord)
                { inWord = false ; chrIdx = wordStart ; numberSequence = false ; parenCount = 0; }
                else
                  { inWord = false ; numberSequence = false ; }
              }
            if(chr == '(')
              parenCount++ ;
            if(chr == ',' && parenCount == 0) {
              String part2 = qualifiedVar.substring(chrIdx, i2) ;
              String part1 = qualifiedVar.substring(0, chrIdx) ;
              String part3 = qualifiedVar.substring(i2) ;
              if(!cobolOnlyTokens.contains(part2))
                cobolOnlyTokens.add(part2);
              int tmp = getUnsignedValueOf(part2) ;
              qualifiedVar = part1 + tmp + part3;
              numberSequence = inWord = false ;
              parenCount = 0;
              chrIdx = wordStart = 0;
              i2 = -1;
              continue ;
              }
            if(chr == ':' && parenCount == 0) { // ref case reduces to constants (commas and ':')
              String part2 = qualifiedVar.substring(chrIdx, i2) ;
              String part1 = qualifiedVar.substring(0, chrIdx) ;
              String part3 = qualifiedVar.substring(i2) ;
              if(!cobolOnlyTokens.contains(part2))
                cobolOnlyTokens.add(part2);
              int tmp = getUnsignedValueOf(part2) ;
              qualifiedVar = part1 + tmp + part3;
              numberSequence = inWord = false ;
              parenCount = 0;
              chrIdx = wordStart = 0;
              i2 = -1;
              continue ;
              }
            if(chr == ')') {
              parenCount-- ;
              if(parenCount > 0)
                continue ;
              int endIdx = -1 ;
              if(parenCount < 0)
                endIdx = i2 ;
              else if(i2+1 < qualifiedVar.length()) {
                if(qualifiedVar.charAt(i2+1) == '(') // skip index for expressions
                  continue ;
                endIdx = i2+1 ;
                }
                else
                  endIdx = i2 ;
              // Once only numbers remain, the text is split at '(' into index and reference parts.
              // Example: "tab(3)(2:4)" gives IdxValues ["3"] and RefValues ["2","4"], while
              // "a(5:2)" gives only RefValues ["5","2"].
              if(chrIdx == 0)
                {
                info.qualText = qualifiedVar ;
                String[] pieces = qualifiedVar.split("\\(") ;
                String refs[] = null ;

                if(pieces.length > 2) {
                  String refposls = pieces[2];
                  refposls = refposls.substring(0, refposls.length()-1) ;
                  refs = refposls.split(":") ;
                  }
                if(pieces.length > 1) {
                  if(pieces[1].indexOf(':') != -1) {
                    String refposls = pieces[1];
                    refposls = refposls.substring(0, refposls.length()-1) ;
                    refs = refposls.split(":") ;
                    }
                  else {
                    info.isIndex = true ;
                    String t = pieces[1] ;
                    t = t.substring(0, t.length()-1) ; // remove index tail
                    if(t.indexOf(",") == -1)
                      info.IdxValues.add(t.trim()) ;
                    else {
                      String[] parts1 = t.split(",") ;
                      for(int i0 = 0; i0 < parts1.length; i0++) {
                        info.IdxValues.add(parts1[i0].trim()) ;
                        }
                      }
                    }
                  }
                if(refs != null) {
                  info.isRef = true ;
                  info.RefValues.add(refs[0]) ;
                  if(refs.length == 2)
                    info.RefValues.add(refs[1]) ;
                  }
                break ;
                }
              String part2 = qualifiedVar.substring(chrIdx, endIdx) ;
              String part1 = qualifiedVar.substring(0, chrIdx) ;
              String part3 = qualifiedVar.substring(endIdx) ;
              if(!cobolOnlyTokens.contains(part2))
                cobolOnlyTokens.add(part2);
              int tmp = getUnsignedValueOf(part2) ;
              qualifiedVar = part1 + tmp + part3;
              numberSequence = inWord = false ;
              parenCount = 0;
              chrIdx = wordStart = 0;
              i2 = -1;
              continue ;
              }
            }
          }
        // String objects are shown as fixed constants. For other objects, File types get no row,
        // Level88 types are flagged, Index types count as numeric, and the rest ask the program
        // whether they are numeric and whether they repeat.
        IJavaObject varObj = (IJavaObject) info.varValue;
        if(varObj.getReferenceTypeName().equalsIgnoreCase("java.lang.String")) {
          info.currValue = varObj.getValueString();
          info.isConstant = true ;
          info.isEdit = false ;
          }
        else {
          // determine if it's editable by type (i.e. File is not)
          boolean indexType = false ;
          if(varObj.getReferenceTypeName().endsWith("File"))
            continue ;
          if(varObj.getReferenceTypeName().endsWith("Level88"))
            info.is88 = true ;
          if(varObj.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index"))
            indexType = true ;
          IJavaValue rslt = null ;

          // get type (i.e. Alphanum or numeric)
          if(!indexType && !info.is88)
            rslt = varObj.sendMessage("isTypeNumeric", "()Z", null, currStackFrame.getCobolThread().getJavaThread(), false);
          if(!info.is88 && (indexType || Boolean.parseBoolean(rslt.getValueString())))
            info.type = 1 ;
          else
            info.type = 0 ;
          if(!info.is88 && !indexType)
            rslt = varObj.sendMessage("isArray", "()Z", null, currStackFrame.getCobolThread().getJavaThread(), false);
          if(!info.is88 && !indexType && (Boolean.parseBoolean(rslt.toString())))
            info.isOccurs = true ;
          else
            info.isOccurs = false ;
          }

        // place expression info on tree item (or remove duplicates)
        if(currContextVars.containsKey(info.qualText)) {
          repeatVars.add(info.qualText) ;
          continue ;
          }
        currContextVars.put(info.qualText, info);

        TreeItem item = null;

        item = new TreeItem(varTree, SWT.NONE);
        item.setText(0, info.qualText);
        // Mark 0 means newly added, so updateData does not colour the row on its first refresh.
        item.setData("mark", 0);
        if(info.is88 && info.varValue != null)
          item.setData("88toText", varObj.sendMessage("toText","()Ljava/lang/String;", null, jt, false));
        }
      return true ;
      }
    catch (Exception e) {
      return false ;
      }
    }

  /**
   * Gets an unsigned equivalent of variable (i.e:s999 signed pic becomes 999 unsigned)
   * @param value
   * @return converted value
   */
  int getUnsignedValueOf(String value){
    int result = 1 ;
    try {
      String index = "";
      String[] refpos = null;
      if(value.split("\\(").length > 2) {
        String refposls = value.split("\\(")[2];
        refposls = refposls.substring(0, refposls.length()-1) ;
        refpos = refposls.split(":") ;
        }
      if(value.split("\\(").length > 1) {
        if(value.split("\\(")[1].indexOf(':') != -1) {
          String refposls = value.split("\\(")[1];
          refposls = refposls.substring(0, refposls.length()-1) ;
          refpos = refposls.split(":") ;
          }
        else {
          String t = value.split("\\(")[1] ;
          index = "("+t ;
          }
        }
      value = value.split("\\(")[0];
      CDIStackFrame currFrame = currStackFrame ;
      IJavaObject varObj = (IJavaObject)((CDIVariable)currStackFrame.getTopVariable()).getValue() ;
      IJavaThread jt = currStackFrame.getCobolThread().getJavaThread();
      IJavaValue value1 = null ;
      CDIDebugTarget targ = (CDIDebugTarget)currFrame.getDebugTarget();
      IJavaValue checkVarName = targ.getJavaDebugTarget().newValue(value);
      IJavaValue accumulate = targ.getJavaDebugTarget().newValue("");
      try {
        value1 = varObj.sendMessage("_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue[]{checkVarName, accumulate}, jt, false);
      } catch (DebugException e) {
        e.printStackTrace();
      }
      if(value1 instanceof JDINullValue || value1 == null)
        return result ; // safe and neutral
      String tmp = null ;
      if(value1.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Index")) { // direct values are immediately used
        varObj = (IJavaObject)value1 ;
        tmp = varObj.sendMessage("toText", "()Ljava/lang/String;", null, jt, false).getValueString();
        }
      else if(value1.getReferenceTypeName().equalsIgnoreCase("java.lang.String"))
        tmp = value1.getValueString();
      else {
        varObj = (IJavaObject)value1 ;
        CDIDebugTarget targIV = (CDIDebugTarget)currFrame.getDebugTarget();
        IJavaValue rslt = null ;
        if(!index.isEmpty()) {
          // The stored index keeps its leading '(' and the trailing ')' of the split piece, so
          // both are cut off; "(2)" becomes "2".
          IJavaValue indexIV = targIV.getJavaDebugTarget().newValue(index.substring(1, index.length()-1));
          rslt = varObj.sendMessage("getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[]{indexIV}, jt, false);
          }
        else
          rslt = varObj.sendMessage("toNumericString", "()Ljava/lang/String;", null, jt, false);
        tmp = rslt.getValueString() ;
        }
      if(refpos != null && refpos.length > 0) { // reduces to a substring
        int pos = 0, length = 0 ;
        pos = Integer.parseInt(refpos[0]);
        if(refpos.length  == 2) {
          length = Integer.parseInt(refpos[1]);
          return Integer.parseInt(tmp.substring(pos-1, pos+length-1)) ;
          }
        else {
          return Integer.parseInt(tmp.substring(pos-1)) ;
          }
        }
      return Integer.parseInt(tmp);
      }
    catch (Exception ex) {
      // it may be spurious for some expressions so check
      System.out.println("Exception while obtaining unsigned value of " + value);
      ex.printStackTrace();
      return result ;
      }
    }

  /**
   * Applies the COPY REPLACING pairs of the current frame to a variable name in case
   * it got renamed and we are dealing with the renamed variable instead.
   * @param str
   * @return updated String with props applied
   */
  String parseCopyReplace(String str)
    {
    String copyReplString = currStackFrame.getCopyReplString() ;
    if(copyReplString == null)
      return str ;
    // the replacement pairs follow the '|', each text enclosed in '~'
    int i2 = 0;
    i2 = copyReplString.indexOf('|') ;
    copyReplString = copyReplString.substring(i2+1);
    copyReplString = copyReplString.toLowerCase();
    i2 = 0;
    String str1 = "", str2 = "" ;
    boolean exactMatch = true ;
    // Parentheses, '|', '*', ':', '&', '#' and quotes mark a name as a pseudo-text form that needs
    // the single-replacement rule.
    if(str.indexOf('(') != -1 || str.indexOf(')') != -1 || str.indexOf('|') != -1 || str.indexOf('*') != -1 ||
        str.indexOf(':') != -1 || str.indexOf('&') != -1 || str.indexOf('#') != -1 || str.indexOf('\'') != -1 ||
        str.indexOf('\"') != -1) {
      exactMatch = false ;
      }
    if(!exactMatch) {
      // a special character only at the end still allows replacing all occurrences
      String t = str.substring(0,1) ;
      boolean h1 = t.matches("[()|*:&#'\"]");
      t = str.substring(str.length()-1) ;
      boolean h2 = t.matches("[()|*:&#'\"]");
      if(!h1 && h2)
        exactMatch = true ;
      }
    while((i2 = copyReplString.indexOf('~', i2)) != -1) {
      int end = copyReplString.indexOf('~', i2+1) ;
      str1 = copyReplString.substring(i2+1, end) ;
      i2 = copyReplString.indexOf('~', end+1) ;
      end = copyReplString.indexOf('~', i2+1) ;
      str2 = copyReplString.substring(i2+1, end) ;
      i2 = end+1;
      if(exactMatch)
        str = str.replace(str1, str2);
      else if(str.indexOf(str1) != -1) {
        // only the first occurrence is replaced
        str = str.replaceFirst(str1, str2);
        break ;
        }
      }
    return str ;
    }

  /**
   * This is the final view refreshing method. This just makes sure it's correctly run in display thread and
   * for the right data.
   */
  void refreshData(final boolean indexVarAction)
    {
    Display.getDefault().asyncExec(new Runnable() {
      @Override
      public void run() {
      try {
        // With indexVarAction true the refresh continues even when the position is unchanged, so
        // edited values are re-read.
        if(!extractContextVars() && !indexVarAction)
          return ;
        }
      catch (Exception e1) {
        e1.printStackTrace();
        }
      for (exprInfo ei : currContextVars.values())
        {
        if(!ei.isConstant)
          ei.currValue = "" ;
        }
      if(!indexVarAction) {
        for (TreeItem ti : varTree.getItems())
          {
          ti.setForeground(1, ti.getDisplay().getSystemColor(SWT.COLOR_BLACK));
          if(repeatVars.contains(ti.getText(0))) {
            ti.setData("mark", 1) ;
            }
          else if((Integer)ti.getData("mark") == -1) {
            varValueExp.setText("");
            currContextVars.remove(ti.getText(0));
            ti.dispose();
            }
          }
        }
      updateData(indexVarAction) ;
      }
    }) ;
    }

  /**
   * Unregisters the part and debug-event listeners; program pages are children of the view's
   * composite.
   */
  @Override
  public void dispose()
    {
    getSite().getPage().removePartListener(cobolVarViewPartListener);
    DebugPlugin.getDefault().removeDebugEventListener(this);
    currDebugProg = "";
    }

  /**
   * Calls the program's returnCobolExcepToIDE with true and DESC, once per refresh or page
   * creation that will invoke methods in it. Nothing is sent without a frame, target, top object
   * or a suspended Java thread.
   */
  public void returnCobolExcepToIDE() {
    // instruct the running program to return user COBOL exceptions to the IDE
    if(currStackFrame == null)
      return ;
    ICobolVariable topVariable = currStackFrame.getTopVariable();
    if(!(topVariable instanceof CDIVariable))
      return ;
    try {
      IJavaObject top = (IJavaObject)topVariable.getValue();
      CDIDebugTarget targ = (CDIDebugTarget)currStackFrame.getDebugTarget();
      if(targ == null || top == null)
        return ;
      IJavaValue bV = targ.getJavaDebugTarget().newValue(true);
      IJavaValue viz = targ.getJavaDebugTarget().newValue(DESC);
      IJavaThread jt = currStackFrame.getCobolThread().getJavaThread();
      if(bV == null || viz == null || jt == null || !jt.isSuspended())
        return ;
      top.sendMessage("returnCobolExcepToIDE", "(ZLjava/lang/String;)V", new IJavaValue[]{bV, viz}, jt, false);
    }
    catch (DebugException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns display text for a remote value. Index objects use toText; pointer-usage items use
   * getPointerString with its first and last characters removed. Group types use toString, while
   * all other types go through getObjectValue. Example: type 0x4A masked with 0x70 is 0x40 = 64, a
   * group; 0x12 gives 0x10, not a group. Non-object values return their toString, null returns
   * null, and any exception returns "<?>".
   */
  public String getVariableValue(Object value) {
    try {
      if (value instanceof IJavaObject) {
        IJavaObject varObj = (IJavaObject)value ;
        IJavaThread jt = currStackFrame.getCobolThread().getJavaThread();
        if(varObj.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Index")) { // we handle just like groups (when really they are int)
          IJavaValue rslt = varObj.sendMessage("toText", "()Ljava/lang/String;", null, jt, false);
          return rslt.getValueString();
          }
        IJavaValue rslt ;
        try {
          IJavaValue obj = varObj.sendMessage("isUsagePointer", "()Z", null, jt, false);
          if(Boolean.parseBoolean(obj.getValueString())) {
            String result = varObj.sendMessage("getPointerString","()Ljava/lang/String;", null, jt, false).toString();
            result = result.substring(1, result.length()-1);
            return result ;
            }
          rslt = varObj.sendMessage("getType", "()I", null, jt, false);
          }
        catch (DebugException e) {
          ICobolVariable variable = (ICobolVariable) value;
          if(variable.getJavaVariable().getValue() instanceof JDINullValue)
            return ((IJavaValue)varObj).getValueString();
          rslt = varObj.sendMessage("toString", "()Ljava/lang/String;", null, jt, false);
          if(rslt == null)
            return "????" ;
          return rslt.getValueString();
          }
        int type = 0;
        if(rslt != null) {
          type = Integer.parseInt(rslt.getValueString());
          if((type & 0x70) == 64) { // group type
            rslt  = varObj.sendMessage("toString", "()Ljava/lang/String;", null, jt, false);
            if(rslt == null)
              return "????" ;
            return rslt.getValueString();
            }
          }
        return getObjectValue(type, varObj, jt, true);
        }
      else if (value != null) {
        return value.toString();
        }
      else {
        return null;
        }
      }
    catch (Exception e) {
      return "<?>" ;
      }
    }

  /**
   * Reads toValueString from the program, cuts results longer than 1024 characters to 1024 plus
   * "...", and replaces NUL characters so they show in the tree. Any exception returns null.
   */
  protected String getObjectValue(int type, IJavaObject obj, final IJavaThread thread, boolean intern)
    {
    String result = null;
    try {
      IJavaValue value;
      value = obj.sendMessage("toValueString", "()Ljava/lang/String;", null, thread, false);
      result = value.getValueString() ;
      if (result.length() > 1024)
        result = result.substring(0, 1024) + "...";
      result = result.replace('\0', (char)11036);
      return result ;  // NULL shows as square now :-)
      }
    catch (Exception ex) {
      return null;
      }
    }
  }
