/*
 * Supplies tree content for COBOL outline views. For a COBOL file it looks for a matching .omap
 * file, first in the project's build intermediate folder and then next to the source, and
 * CobolOutlineModel turns it into a CobolOutlineElement tree. Files without an .omap are queued in
 * buildlist, and so are COBOL files reported by workspace changes. When CobolCore reports a build
 * of a queued file, the cached model is dropped and the viewer is refreshed on the UI thread.
 * inputChanged sets the viewer and installs listeners that open the editor at an element's line,
 * and dispose removes them and saves the expanded nodes to preferences.
 */
package com.welbenex.ecd.ui.outline;

import com.welbenex.ecd.core.CobolBuildCompleteEvent;
import com.welbenex.ecd.core.CobolBuildCompletionListener;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JarPackageFragmentRoot;
import org.eclipse.jdt.internal.core.PackageFragment;
import org.eclipse.jdt.internal.core.PackageFragmentRoot;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.progress.UIJob;

public class CobolOutlineContentProvider implements ITreeContentProvider,
		IResourceChangeListener, IResourceDeltaVisitor, CobolBuildCompletionListener {

	/**
	 * Suffix appended to the full source file name, so prog.cbl maps to prog.cbl.omap.
	 */
	private static final Object OMAP_EXT = ".omap"; //$NON-NLS-1$

	private static final Object[] NO_CHILDREN = new Object[0];

	private StructuredViewer viewer;

	/**
	 * Files this instance waits on. buildComplete acts only for a resource in this set and removes
	 * it once handled.
	 */
	private Set<IFile> buildlist;

	/**
	 * Shared by every provider instance. The first buildComplete that handles a file here discards
	 * its cached model and removes the entry, so other instances refresh without discarding it
	 * again.
	 */
	private static Set<IFile> isBuiltList = new HashSet<IFile>();
	private MouseListener mouseListener;
	private ISelectionChangedListener selectionChangeListener;
	private IDoubleClickListener doubleClickListener;
	/**
	 * True for the separate outline window. It changes how CP elements expand, whether a
	 * double-click opens the copied file, and how a finished build refreshes the tree.
	 */
	private boolean isCobolOutlineView = false;
	/**
	 * Set on a button-3 mouse down and cleared on mouse up, so the selection listener opens
	 * nothing for a right-click selection.
	 */
	boolean isRightClick = false;

	/**
	 * Registers for post-change workspace deltas and for build completions right away, so dispose
	 * must run to unregister both.
	 */
	public CobolOutlineContentProvider() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
				IResourceChangeEvent.POST_CHANGE);
		CobolCore.addBuildCompletionListener(this);
		buildlist = new HashSet<IFile>();	
	}

	/**
	 * The no-argument constructor runs first, so the listeners are registered before the window
	 * mode is set.
	 */
	public CobolOutlineContentProvider(boolean isSeparateWindow) {
		this();
		this.isCobolOutlineView = isSeparateWindow;
	}

	@Override
	public void dispose() {
		CobolCore.removeBuildCompletionListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);

		// Only the visible expanded nodes are saved, and the viewer must already be a TreeViewer
		// set by inputChanged.
		Object[] expandElements = ((TreeViewer)viewer).getVisibleExpandedElements();
		if (expandElements.length > 0) {
			IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
			if (store != null) {
				// The stored value is this list's toString form, e.g. [/proj/src, #handle], which
				// inputChanged splits apart again.
				ArrayList<String> expandPaths = new ArrayList<String>(0);
				for (int i = 0; i < expandElements.length; i++) {
					if (expandElements[i] instanceof IResource) {
						expandPaths.add(((IResource) expandElements[i]).getFullPath().toString());
					} else if (expandElements[i] instanceof PackageFragmentRoot) {
						// Java model elements are stored as '#' plus their handle identifier, so
						// inputChanged can tell them from workspace paths and rebuild them through
						// JavaCore.create.
						expandPaths.add("#" + ((PackageFragmentRoot)expandElements[i]).getHandleIdentifier()); //$NON-NLS-1$
					} else if (expandElements[i] instanceof PackageFragment) {
						expandPaths.add("#" + ((PackageFragment)expandElements[i]).getHandleIdentifier()); //$NON-NLS-1$					
					} else if (expandElements[i] instanceof JarPackageFragmentRoot) {
						expandPaths.add("#" + ((JarPackageFragmentRoot)expandElements[i]).getHandleIdentifier()); //$NON-NLS-1$								
					}
				}
				//If expandPaths is not empty save the expand nodes path in to preference store
				//When next time user open the project explorer viewer, it will automatically expand the specified path
				if (expandPaths.size() > 0)
					store.setValue("PROJECT_EXPLORER_EXPANSION", expandPaths.toString()); //$NON-NLS-1$
			}
		}

		// Listeners are removed only if a viewer was ever set.
		if (viewer != null) {
			viewer.getControl().removeMouseListener(mouseListener);
			viewer.removeSelectionChangedListener(selectionChangeListener);
			viewer.removeDoubleClickListener(doubleClickListener);
		}
	}

	/**
	 * Restores the expanded nodes saved by dispose, clears the copy elements held by the label
	 * provider, then swaps in fresh mouse, double-click and selection listeners.
	 */
	public void inputChanged(Viewer v, Object oldInput, Object newInput) 
	{
		// mouseListener is still null before the first input, so the first call removes nothing.
		if (viewer != null && mouseListener != null) {
			viewer.getControl().removeMouseListener(mouseListener);
			viewer.removeSelectionChangedListener(selectionChangeListener);
			viewer.removeDoubleClickListener(doubleClickListener);
		}
		viewer = (StructuredViewer) v;
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		if (store != null) {
			//retreive the expand path from preference store and expand the tree in viewer
			String expandPaths = store.getString("PROJECT_EXPLORER_EXPANSION"); //$NON-NLS-1$
			if (!expandPaths.isEmpty()) {
				IContainer root = ResourcesPlugin.getWorkspace().getRoot();
				// Splitting on '[', ',' and ']' undoes the list's toString. For example '[/p/a,
				// #h]' gives '', '/p/a' and ' #h', so each piece is trimmed and empty ones are
				// skipped.
				String[] paths = expandPaths.split("\\[|,|\\]"); //$NON-NLS-1$
				ArrayList<Object> elements = new ArrayList<Object>();
				for (String path : paths) {
					if (!path.trim().isEmpty()) {
						Object element = null;
						if (path.trim().startsWith("#")) //$NON-NLS-1$
							element = JavaCore.create(path.trim().substring(1));
						else
							element = root.findMember(path.trim());
						// Entries that no longer resolve to a resource or Java element are
						// dropped.
						if (element != null) {
							elements.add(element);
						}
					}
				}
				((TreeViewer)viewer).setExpandedElements(elements.toArray());
			}
		}
		if (viewer.getLabelProvider() instanceof CobolOutlineLabelProvider) {
			((CobolOutlineLabelProvider)viewer.getLabelProvider()).clearCopyElements();
		}
		
		// Listeners are replaced on every input change; the latest ones are kept in fields for
		// removal in dispose.
		viewer.getControl().addMouseListener(mouseListener = new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				isRightClick =  false;
			}
			@Override
			public void mouseDown(MouseEvent e) {
				// Button 3 is the right mouse button in SWT.
				if (e.button == 3) {
					isRightClick = true;
				} else isRightClick = false;
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
		
		viewer.addDoubleClickListener(doubleClickListener = new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-click acts only in the outline window, where a CP element's extraInfo
				// holds the OS path of the copied file.
				if (isCobolOutlineView) {
					ISelection selection = event.getSelection();
					if (!selection.isEmpty()) {
						IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						IStructuredSelection ss = (IStructuredSelection)selection;
						if (ss.size() == 1 && ss.getFirstElement() instanceof CobolOutlineElement) {
							CobolOutlineElement element = (CobolOutlineElement)ss.getFirstElement();
							if (element.getType().equals("CP")) { //$NON-NLS-1$
								IPath path = Path.fromOSString(element.getExtraInfo());
					            // getFileForLocation returns null for a path outside the
					            // workspace, and the file is then opened through its local file
					            // system URI instead.
					            IFile fileForLocation = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
					            try {
						            if(fileForLocation != null) {
						            	IDE.openEditor(activePage, fileForLocation, "com.welbenex.ecd.ui.coboleditor", true); //$NON-NLS-1$
						            }
						            else {
						            	IDE.openEditor(activePage, EFS.getLocalFileSystem().getStore(path).toURI(), "com.welbenex.ecd.ui.coboleditor", true); //$NON-NLS-1$
						            }
					            } catch (PartInitException e) {
					            	// editor could not be opened; ignored
					            }
							}
						}
					}
				}
			}		
		});
		
		viewer.addSelectionChangedListener(selectionChangeListener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// When the viewer's collapse data is true, this one event is skipped and the flag
				// is reset, so the next selection is handled normally.
				Object collapse = viewer.getData("collapse"); //$NON-NLS-1$
				if (collapse != null && ((Boolean)collapse).booleanValue() == true) {
					viewer.setData("collapse", false); //$NON-NLS-1$
					return;
				}
				viewer.setData("collapse", false); //$NON-NLS-1$
				ISelection selection = event.getSelection();
				// A selection made with the right button opens nothing.
				if (isRightClick) return;
				if (!selection.isEmpty()) {
					IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IStructuredSelection ss = (IStructuredSelection)selection;
					if (ss.size() == 1 && ss.getFirstElement() instanceof CobolOutlineElement) 
					{
						//Open editor if the selected elements is COBOL unit
						CobolOutlineElement element = (CobolOutlineElement)ss.getFirstElement();
						// The line comes from the selected element. The walk up to the root only
						// finds which source file the model was built from.
						int line = element.getLine();
						while(element.getParent() != null) {
							element = element.getParent();
						}
						File cobfile = CobolOutlineModel.getModelFile(element);
						if (cobfile != null) {
							IPath path = Path.fromOSString(cobfile.getAbsolutePath());
				            IFile fileForLocation = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
				            try {
								CobolEditor editor;
					            if(fileForLocation != null) {
					            	editor = (CobolEditor) IDE.openEditor(activePage, fileForLocation, "com.welbenex.ecd.ui.coboleditor", true); //$NON-NLS-1$
					            }
					            else {
					            	editor = (CobolEditor) IDE.openEditor(activePage, EFS.getLocalFileSystem().getStore(path).toURI(), "com.welbenex.ecd.ui.coboleditor", true); //$NON-NLS-1$
					            }
					            
								if (editor != null) {
									try {
										IDocument document =  editor.getDocumentProvider().getDocument(editor.getEditorInput());
										IRegion lineInfo = document.getLineInformation(line-1);
										if(lineInfo != null){
											editor.selectAndReveal(lineInfo.getOffset(),lineInfo.getLength());
										}
									} catch (BadLocationException e) {
										// line outside the document; nothing to select
									}
								}
				            	
				            } catch (PartInitException e) {
				            	// editor could not be opened; ignored
				            }
						}				}

				}
			}
		});
	}
	
	/**
	 * Top-level elements use the same lookup as children, so the input may be a File, an IFile or
	 * a CobolOutlineElement.
	 */
	@Override
	public Object[] getElements(Object parent) {
		return getChildren(parent);
	}

	/**
	 * An outline element yields its own children. A File, an IFile, or a CP element in the outline
	 * window (whose extraInfo is a path) yields a model built from that file's .omap. A workspace
	 * file without an .omap is queued for build and shows no children until buildComplete
	 * refreshes it.
	 */
	@Override
	public Object[] getChildren(Object element) {
		CobolOutlineElement[] children = null;
		boolean included = false;
		File file;
		if (element instanceof CobolOutlineElement) {
			children = ((CobolOutlineElement)element).getChildren();
			// In the outline window a CP element is expanded from its copied file. included marks
			// this case, so the model's children are returned and registered as copy elements.
			if (isCobolOutlineView && ((CobolOutlineElement)element).getType().equals("CP")) { //$NON-NLS-1$
				String filename = ((CobolOutlineElement)element).getExtraInfo();
				element = new File(filename);
				included = true;
			} else {
				children = ((CobolOutlineElement)element).getChildren();
			}
		}
		if (element instanceof File || element instanceof IFile) {
			IFile resource;
			if (element instanceof IFile) {
				resource = (IFile)element;
				file = resource.getRawLocation().makeAbsolute().toFile();
			} else {
				file = (File)element;
				resource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(file.getAbsolutePath()));
				
			}
			File omapFile;
			if (resource != null) {
				IProject project = resource.getProject();
				IResource builtFlder = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
				// First candidate is <build intermediate folder>/<name>.omap, e.g. prog.cbl.omap
				// inside that folder.
				omapFile = new File(URIUtil.toPath(builtFlder.getLocationURI()).toOSString() + File.separatorChar + resource.getName() + OMAP_EXT);
				if (!omapFile.isFile() || !omapFile.exists()) {

					// Second candidate sits beside the source file.
					omapFile = new File(URIUtil.toPath(resource.getLocationURI()).toOSString() + OMAP_EXT);
					if (!omapFile.isFile() || !omapFile.exists()) {
						// Neither candidate exists, so the file is queued in both sets. Its next
						// build then drops any cached model and refreshes the viewer.
						buildlist.add(resource);
						isBuiltList.add(resource);
						return NO_CHILDREN;
					}
				}
			} else {
				// A file outside the workspace has no project, so only an .omap beside it is
				// checked and nothing is queued.
				omapFile = new File(file.getAbsolutePath() + OMAP_EXT);
				if (!omapFile.isFile() || !omapFile.exists()){
					return NO_CHILDREN;
				}
			}
			// If createModel yields null, the result falls back to the earlier children: a CP
			// element's own children, or none for a plain file.
			CobolOutlineElement mm = CobolOutlineModel.createModel(file, omapFile);
			if (mm != null) {				
				if (isCobolOutlineView) {
					if (included) {
						((CobolOutlineLabelProvider)viewer.getLabelProvider()).addCopyElements(mm);
						children = mm.getChildren();
					} else {
						// For a file shown in the outline window, the model root is the single top
						// element. In every other case its children are shown directly.
						return new Object[] {mm};
					}
				} else {
					children = mm.getChildren();
				}
			}
			
		}
		return children != null ? children : NO_CHILDREN;
		}

	@Override
	public Object getParent(Object element) {
		if (element instanceof CobolOutlineElement) {
			return ((CobolOutlineElement) element).getParent();
		} else {
			return null;
		}
	}

	/**
	 * A CP element in the outline window always reports children so it can be expanded lazily. A
	 * file reports children exactly when getOmap finds an .omap for it.
	 */
	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof CobolOutlineElement) {
			if (isCobolOutlineView && ((CobolOutlineElement)element).getType().equals("CP")) { //$NON-NLS-1$
				return true;
			} else {			
				return ((CobolOutlineElement) element).hasChildren();
			}
		} else 	if (element instanceof IFile || element instanceof File) {
			return getOmap(element);
		}
		return false;
	}

	/**
	 * Checks the same .omap locations as getChildren without queuing anything: the build
	 * intermediate folder, then beside the source. A file outside the workspace is only checked
	 * beside itself.
	 */
	boolean getOmap(Object element) {
		IFile resource;
		File file;
		if (element instanceof IFile)
		{
			resource = (IFile)element;
			file = resource.getRawLocation().makeAbsolute().toFile();
		}
		else
		{
			file = (File)element;
			resource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(file.getAbsolutePath()));
			
		}
		File omapFile;
		if (resource != null) {
			IProject project = resource.getProject();
			IResource builtFlder = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
			omapFile = new File(URIUtil.toPath(builtFlder.getLocationURI()).toOSString() + File.separatorChar + resource.getName() + OMAP_EXT);
			if (omapFile.isFile() && omapFile.exists()) {
				return true;
			}
			omapFile = new File(URIUtil.toPath(resource.getLocationURI()).toOSString() + OMAP_EXT);
			if (omapFile.isFile() && omapFile.exists()) {
				return true;
			}
		} else {
			omapFile = new File(file.getAbsolutePath() + OMAP_EXT);
			if (omapFile.isFile() && omapFile.exists()) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Descends through the root, projects and folders and stops at files. A COBOL file in an open
	 * project is queued when it already has an .omap or was just added.
	 */
	@Override
	public boolean visit(IResourceDelta delta) throws CoreException {

		IResource resource = delta.getResource();
		switch (resource.getType()) {
		case IResource.FILE:
	        
			String ext = ((IFile)resource).getFileExtension();
			// Files whose extension is in CobolCore.systemFileExt are skipped before the COBOL
			// check.
			if(ext != null && CobolCore.systemFileExt.contains(ext)) return false;
			
			if(CobolCore.isCobolFile(resource)){
				IFile ifile = (IFile) resource;
				IProject project = ifile.getProject();

				if (project == null || !project.isOpen()) {
					return false;
				}
				// A changed COBOL file with no .omap is not queued here. getChildren queues it
				// when the file is viewed.
				if (getOmap(ifile) || delta.getKind() == IResourceDelta.ADDED) {
					buildlist.add(ifile);
					isBuiltList.add(ifile);
				}
			}
			return false;
        case IResource.FOLDER:
            return true;
        case IResource.PROJECT:
            return true;
        case IResource.ROOT:
            return true;
		}
		return false;
	}
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// The whole post-change delta is walked with this object as the visitor.
		IResourceDelta delta = event.getDelta();
		try {
			delta.accept(this);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only for a resource this instance queued. The cached model is dropped once across all
	 * instances, and the viewer is touched only from a UIJob on the UI thread. The resource leaves
	 * buildlist right away, before the job runs.
	 */
	@Override
	public void buildComplete(CobolBuildCompleteEvent event) {
		final IResource res = event.getBuiltResource();
		if (buildlist.contains(res)) {
			if (isBuiltList.contains(res)) {
				CobolOutlineModel.remove(res.getRawLocation().makeAbsolute().toFile());
				isBuiltList.remove(res);
			}
			UIJob job = new UIJob("Update Properties Model in CommonViewer"){ //$NON-NLS-1$
				
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					// The view may have been closed between scheduling and running the job.
					if (viewer == null || viewer.getControl().isDisposed()) return Status.OK_STATUS;
					if (isCobolOutlineView) {
						
						// With no active editor there is no input to compare against.
						IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						IEditorInput editorInput = (page != null && page.getActiveEditor() != null) ? page.getActiveEditor().getEditorInput() : null;
						if(editorInput instanceof IFileEditorInput){
							IResource cobolRes = ((IFileEditorInput) editorInput)
									.getFile();
							// This is an identity comparison. If the built file is the active
							// editor's file, the input is reset to rebuild the tree and the
							// expansion captured just before is reapplied; otherwise the tree is
							// refreshed as a whole.
							if (cobolRes == res) {
								
								Object[] expandedElements = ((TreeViewer) viewer)
										.getExpandedElements();
								TreePath[] expandedTreePaths = ((TreeViewer) viewer)
										.getExpandedTreePaths();
								viewer.setInput(res);
								((TreeViewer) viewer)
										.setExpandedElements(expandedElements);
								((TreeViewer) viewer)
										.setExpandedTreePaths(expandedTreePaths);
							} else {
								viewer.refresh();
							}
						}
					} else {
						// Outside the outline window only the built resource's node is refreshed.
						viewer.refresh(res);
					}
					return Status.OK_STATUS;
				}
			};
			job.schedule();
			buildlist.remove(res);
		}
	}
}
