/*
 * Shows COBOL reference search results as a four-level tree of project, program, file and matched
 * line. Three maps hold the parent-to-children links and act as the model that the tree content
 * provider reads. Lines reach the tree through elementsChanged or through the replay in initalize,
 * and each is passed to insert. insert fills the maps and, when asked, adds nodes to the viewer
 * one at a time. A new viewer input resets the maps and replays the whole result, and activating a
 * match opens the file in the COBOL editor with the matched line selected.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class CobolRefResultPage
  extends AbstractTextSearchViewPage
{
  private TreeViewer fTreeViewer;
  CobolReferenceResults cobolRR;
  ITreeContentProvider fContentProvider;
  ILabelProvider fLabelProvider;
  IStructuredContentProvider tcontentProvider;
  /**
   * Each of the three maps links a parent node to its sorted children. Elements are kept in
   * TreeSets, so they must be mutually comparable, and a child that compares equal to one already
   * present is treated as a duplicate.
   */
  private Map<ProjectElement,SortedSet<ProgramElement>> projectChildrenMap = new HashMap<ProjectElement,SortedSet<ProgramElement>>();
  private Map<ProgramElement,SortedSet<FileElement>> programChildrenMap = new HashMap<ProgramElement,SortedSet<FileElement>>();
  private Map<FileElement,SortedSet<LineElement>> fileChildrenMap = new HashMap<FileElement,SortedSet<LineElement>>();

  private static final Object[] EMPTY_ARRAY = new Object[0];

  /**
   * Display.getCurrent() returns a display only on the UI thread, so this class must first be
   * loaded on that thread.
   */
  static Color backGray = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);

  /**
   * The images are created once per class load and shared by every page instance and every tree
   * row.
   */
  private static Image lineImg = CobolPluginImages.DESC_REFERENCE_LINEMATCH.createImage();
  private static Image fileImg = CobolPluginImages.DESC_REFERENCE_FILEMATCH.createImage();
  private static Image progImg = CobolPluginImages.DESC_REFERENCE_PROGMATCH.createImage();
  private static Image projImg = CobolPluginImages.DESC_REFERENCE_PROJMATCH.createImage();

  public CobolRefResultPage()
  {
    // Flag 2 selects the tree layout only, which is why configureTableViewer is left empty.
    super(2);
  }
  
  protected boolean canRemoveMatchesWith(ISelection selection)
  {
    return false;
  }

  /**
   * Only activation opens an editor, and only for CobolReferenceMatch instances, whose element
   * must be a LineElement.
   */
  protected void showMatch(Match match, int currentOffset, int currentLength, boolean activate)
    throws PartInitException
  {
    if (activate)
    {
      if ((match instanceof CobolReferenceMatch))
      {
        CobolReferenceMatch cobolMatch = (CobolReferenceMatch)match;

        IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = win.getActivePage();
        LineElement element = (LineElement)cobolMatch.getElement();

        Path path = new Path(element.getFileElement().getFilePath());
        IWorkspace iws = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = iws.getRoot();
        // getFileForLocation returns null when the absolute path lies outside the workspace, and
        // the else branch then opens the file from the local file system by URI.
        IFile iFile = root.getFileForLocation(path);

        try {
          CobolEditor editor = null;
          if (iFile != null) {
            editor = (CobolEditor)IDE.openEditor(page, iFile, "com.welbenex.ecd.ui.coboleditor");
          } else {
            IFileStore store = EFS.getLocalFileSystem().getStore(path);
            editor = (CobolEditor)IDE.openEditor(page, store.toURI(), "com.welbenex.ecd.ui.coboleditor", true);
          }
          Object doc = null;
          try {
            IRegion lInfo = editor.getDocumentProvider().getDocument(editor.getEditorInput()).getLineInformation(element.lineNo - 1);
            if (lInfo != null) {
              editor.selectAndReveal(lInfo.getOffset(), lInfo.getLength());
            }
          } catch (BadLocationException ble) {
          }
        } catch (PartInitException pie) {
        }
      }
    }
  }
  /**
   * Only LineElements that still have at least one match are inserted, and each insertion updates
   * the viewer immediately.
   */
  protected void elementsChanged(Object[] objects) {
    for (int i = 0; i < objects.length; i++) {
      if ((objects[i] instanceof LineElement) && 
        (this.cobolRR.getMatchCount(objects[i]) > 0)) {
        insert((LineElement)objects[i], true);
      }
    }
  }
  /**
   * Replays every element of a result so that the maps and the tree can be rebuilt from scratch; a
   * null result leaves them empty.
   */
  void initalize(AbstractTextSearchResult result)
  {
    if (result != null) {
      elementsChanged(result.getElements());
    }
  }
  /**
   * Walks from the line up through its file, program and project and creates any missing map entry
   * on the way. A node that is newly added to its parent's set is added to the viewer under that
   * parent. A node that was already present causes a refresh of the parent instead, and a new
   * project is added directly under the result object, which is the viewer input.
   */
  private void insert(LineElement e, boolean refreshViewer) {
    FileElement finfo = e.getFileElement();
    ProgramElement pinfo = finfo.getProgram();
    ProjectElement root = pinfo.getProject();
    SortedSet children = null;

    if (this.projectChildrenMap.containsKey(root)) {
      children = (SortedSet)this.projectChildrenMap.get(root);
    } else {
      children = new TreeSet();
      this.projectChildrenMap.put(root, children);
      if (refreshViewer)
        this.fTreeViewer.add(this.cobolRR, root);
    }
    if (children.add(pinfo)) {
      if (refreshViewer)
        this.fTreeViewer.add(root, pinfo);
    }
    else if (refreshViewer)
      this.fTreeViewer.refresh(root);

    if (this.programChildrenMap.containsKey(pinfo)) {
      children = (SortedSet)this.programChildrenMap.get(pinfo);
    } else {
      children = new TreeSet();
      this.programChildrenMap.put(pinfo, children);
    }
    if (children.add(finfo)) {
      if (refreshViewer)
        this.fTreeViewer.add(pinfo, finfo);
    }
    else if (refreshViewer) {
      this.fTreeViewer.refresh(pinfo);
    }

    if (this.fileChildrenMap.containsKey(finfo)) {
      children = (SortedSet)this.fileChildrenMap.get(finfo);
    } else {
      children = new TreeSet();
      this.fileChildrenMap.put(finfo, children);
    }
    // A repeated insert of the same line finds it already present and only refreshes the file
    // node, so lines never appear twice.
    if (children.add(e)) {
      if (refreshViewer) {
        this.fTreeViewer.add(finfo, e);
      }
    }
    else if (refreshViewer) {
      this.fTreeViewer.refresh(finfo);
    }}

  /**
   * Empties the model maps and also removes the widget items directly, so the tree and the maps
   * stay consistent.
   */
  protected void clear()
  {
    this.projectChildrenMap.clear();
    this.programChildrenMap.clear();
    this.fileChildrenMap.clear();
    this.fTreeViewer.getTree().removeAll();
  }

  protected void configureTreeViewer(TreeViewer viewer)
  {
    this.fTreeViewer = viewer;
    // The content provider is built only on the first call and is reused for any later viewer.
    if (this.fContentProvider == null) {
      this.fContentProvider = new ITreeContentProvider()
      {
        public void dispose()
        {
        }

        // Each new input replaces all three maps before initalize replays the result, so nothing
        // from a previous search remains. Because the replay runs insert with viewer updates on,
        // nodes are added to the tree while the input is still being set.
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
          CobolRefResultPage.this.cobolRR = ((CobolReferenceResults)newInput);
          CobolRefResultPage.this.projectChildrenMap = new HashMap();
          CobolRefResultPage.this.programChildrenMap = new HashMap();
          CobolRefResultPage.this.fileChildrenMap = new HashMap();
          CobolRefResultPage.this.initalize(CobolRefResultPage.this.cobolRR);
        }

        public Object[] getElements(Object inputElement)
        {
          // The top-level tree items are exactly the projects present as keys in
          // projectChildrenMap.
          Set set = CobolRefResultPage.this.projectChildrenMap.keySet();
          if (set == null) {
            return CobolRefResultPage.EMPTY_ARRAY;
          }
          return set.toArray();
        }

        // Looks up the child set in the map that matches the parent's type. Lines are leaves, and
        // unknown or empty parents yield the shared empty array.
        public Object[] getChildren(Object parentElement)
        {
          Set set = null;
          if ((parentElement instanceof LineElement))
            return CobolRefResultPage.EMPTY_ARRAY;
          if ((parentElement instanceof FileElement))
            set = (Set)CobolRefResultPage.this.fileChildrenMap.get(parentElement);
          else if ((parentElement instanceof ProgramElement))
            set = (Set)CobolRefResultPage.this.programChildrenMap.get(parentElement);
          else if ((parentElement instanceof ProjectElement)) {
            set = (Set)CobolRefResultPage.this.projectChildrenMap.get(parentElement);
          }
          if ((set == null) || (set.isEmpty()))
          {
            return CobolRefResultPage.EMPTY_ARRAY;
          }
          return set.toArray();
        }

        public Object getParent(Object element)
        {
          if ((element instanceof LineElement)) {
            return ((LineElement)element).getFileElement();
          }
          if ((element instanceof FileElement)) {
            return ((FileElement)element).getProgram();
          }
          if ((element instanceof ProgramElement)) {
            return ((ProgramElement)element).getProject();
          }
          if ((element instanceof ProjectElement)) {
            return null;
          }
          return null;
        }

        // Every non-line node reports children so that it can be expanded, and getChildren returns
        // the empty array when it actually has none.
        public boolean hasChildren(Object element)
        {
          if ((element instanceof LineElement)) {
            return false;
          }

          return true;
        }
      };
    }
    viewer.setContentProvider(this.fContentProvider);
    viewer.setLabelProvider(new ViewLabelProvider());
  }

  protected void configureTableViewer(TableViewer viewer)
  {
  }

  class ViewLabelProvider extends StyledCellLabelProvider
  {
    ViewLabelProvider()
    {
    }

    public void update(ViewerCell cell)
    {
      StyledString string = new StyledString();
      Object element = cell.getElement();
      if ((element instanceof LineElement)) {
        LineElement e = (LineElement)element;
        String headerString = String.valueOf(e.lineNo) + ": ";
        ArrayList stylelist = new ArrayList();
        Match[] matchArray = CobolRefResultPage.this.cobolRR.getMatches(element);
        for (Match m : matchArray) {
          CobolReferenceMatch cobolMatch = (CobolReferenceMatch)m;
          StyleRange range = new StyleRange(cobolMatch.start + headerString.length(), cobolMatch.length, null, CobolRefResultPage.backGray);

          stylelist.add(range);
        }
        cell.setStyleRanges((StyleRange[])stylelist.toArray(new StyleRange[0]));
        string.append(headerString + e.getLineContents());
        cell.setImage(CobolRefResultPage.lineImg);
      } else if ((element instanceof FileElement)) {
        string.append(((FileElement)element).getFilePath());
        cell.setImage(CobolRefResultPage.fileImg);
      } else if ((element instanceof ProgramElement)) {
        string.append(((ProgramElement)element).getProgram());
        cell.setImage(CobolRefResultPage.progImg);
      } else if ((element instanceof ProjectElement)) {
        string.append(((ProjectElement)element).getProject());
        cell.setImage(CobolRefResultPage.projImg);
      }
      cell.setText(string.toString());
      super.update(cell);
    }
  }
}
