/*
 * Provides an Eclipse text editor for COBOL sources that adds code folding, an outline page,
 * jumping between problem markers, word highlighting on click and a breakpoint command on ruler
 * double-click. The constructor mirrors general text editor preferences into this editor's store
 * and registers for build completion and preference changes. It also adds a part listener that
 * builds folding the first time this editor is activated. Once the viewer exists, a background
 * thread reads an ".omap" file into two lookup maps; a save that queues a build flags them for a
 * lazy reload. buildComplete rebuilds folding for the built file at once, or defers it through
 * codeFoldPending until the editor is next activated. A static, use-counted map shares one
 * CobolSmapProgInfo per URI across editors, and dispose undoes the registrations after saving the
 * folding state.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.core.CobolBuildCompleteEvent;
import com.welbenex.ecd.core.CobolBuildCompletionListener;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.actions.OpenRenumberDialogAction;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo;
import com.welbenex.ecd.ui.outline.CobolOutlineViewPage;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;
import com.welbenex.ecd.ui.text.IColorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.DefaultRangeIndicator;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The COBOL Editor
 */

public class CobolEditor extends TextEditor implements IPropertyChangeListener, CobolBuildCompletionListener{
	
	/**
	 * Style ranges captured under the last highlighted word, so the next click can put them back;
	 * newStyle holds the last range applied.
	 */
	StyleRange[] currStyles;
	
	// Create a StyleRange object
	StyleRange newStyle = new StyleRange();
	/**
	 * Background used to highlight the word under the caret; Display.getCurrent returns null off
	 * the UI thread, so these statics need the class to be first loaded on a thread that owns a
	 * display.
	 */
	static Color COLOR_grey = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
	static Color COLOR_white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	/**
	 * Kept so the widget listener added in createSourceViewer stays reachable from the editor.
	 */
	MouseListener textWidgetMouseListener;
	
	// Convenience constants
	public static final String ERROR_SAVE_DELETED_TITLE      = "Editor.Error.save.deleted.title"; //$NON-NLS-1$
	/**
	 * These are resource keys, not message text; they are resolved through the plug-in resource
	 * bundle by getResourceString.
	 */
	public static final String ERROR_SAVE_DELETED_MSG        = "Editor.Error.save.deleted.message"; //$NON-NLS-1$
	public static final String ERROR_SAVE_TITLE              = "Editor.Error.save.title"; //$NON-NLS-1$
	public static final String ERROR_SAVE_MSG                = "Editor.Error.save.message"; //$NON-NLS-1$
	
	/**
	 * Format codes handed to CobolSourceViewer.setFormat; with FORMAT_AUTO, createSourceViewer
	 * leaves the viewer's own format untouched.
	 */
	public static final int FORMAT_AUTO = 0;
	public static final int FORMAT_FIXED = 1;
	public static final int FORMAT_FREE  = 2;
	public static final int FORMAT_VARIABLE  = 3;
	public static final int FORMAT_DEFAULT = FORMAT_AUTO;
	
	/**
	 * Read from the plug-in preference store in initializeEditor and changed later only through
	 * setFormat.
	 */
	private int format;
	
	/** Outline page. */
	private CobolOutlineViewPage editorOutline;
	
	/**
	 * Both are set in createPartControl; annotationModel stays null until then, which is why the
	 * folding methods return early when it is null.
	 */
	private ProjectionSupport projectionSupport;
	private ProjectionAnnotationModel annotationModel;
	IPartListener2 cobolEditorPartListener;
	
	/**
	 * Compared case-insensitively with the id of each activated part in the part listener.
	 */
	static String COBOL_EDITOR_ID = "com.welbenex.ecd.ui.coboleditor";
	/**
	 * True while folding info still has to be built on the next activation; set by the constructor
	 * and by buildComplete when this editor is not the active one.
	 */
	boolean codeFoldPending = false;
	
	SortedMap<Integer, Integer> annotPosMap = new TreeMap<Integer, Integer>();
	SortedMap<Integer, ArrayList<String>> copyFileMap = new TreeMap<Integer, ArrayList<String>>();
	ArrayList<String> copyElementsList;
	int copyNesting;
	
	/**
	 * Created lazily on the first activation; buildComplete ignores builds until it exists.
	 */
	CobolCodeFolding codeFolding;
	/**
	 * Set first in dispose so that a build notification arriving during teardown is ignored.
	 */
	boolean isDisposed = false;
	
	/**
	 * loadingSmartDetect is true while the reader thread runs; reloadSmartDetect is set by doSave
	 * and consumed by isLoadingSmartDetect.
	 */
	boolean loadingSmartDetect;
	boolean reloadSmartDetect;
	/**
	 * Copy map: upper-cased copy name to the fourth "#" field of its record. Paragraph map:
	 * section, paragraph or entry name, case kept, to the integer in the third field.
	 */
	HashMap<String,String> smartDetectCopyArray = new HashMap<String,String>();
	HashMap<String,Integer> smartDetectParaArray = new HashMap<String,Integer>();

	/**
	 * Supplied from outside through setCompletionProcessor and disposed together with the editor.
	 */
	CobolCompletionProcessor completionProcessor;
	
	/**
	 * Created in the constructor and read in createSourceViewer to pick the annotation types shown
	 * in the overview ruler header, so it must exist before the viewer is built.
	 */
	private MarkerAnnotationPreferences fAnnotationPreferences;
	/**
	 * One-shot listener that clears the status line error set by gotoError once the selection
	 * changes; at most one is registered at a time.
	 */
	private ISelectionChangedListener fStatusLineClearer;
	
	/** Updates the error ticks of the editor title image. */
	private CobolEditorErrorTickUpdater fCobolEditorErrorTickUpdater;
	/**
	 * Both are filled asynchronously from the constructor; they stay null if the ruler adapter is
	 * not available.
	 */
	IVerticalRulerInfo vrulerInfo;
	Control vRulerControl;
	
	/**
	 * On a ruler double-click, the breakpoint command is run with activePartId set to this
	 * editor's id, so its handler sees the COBOL editor as the active part.
	 */
	MouseListener rulerMouseListener = new MouseListener() {
		public void mouseDoubleClick(MouseEvent e) {
			IHandlerService handlerService = getSite().getService(IHandlerService.class);
			ICommandService commandService = getSite().getService(ICommandService.class);
			Command cmd = commandService.getCommand("com.welbenex.ecd.debug.ui.commands.ManageBreakpoint");
			ExecutionEvent event = handlerService.createExecutionEvent(cmd, new Event());
			IEvaluationContext envCxt = (IEvaluationContext)event.getApplicationContext();
			envCxt.addVariable("activePartId", "com.welbenex.ecd.ui.coboleditor");
			try {
				// executeWithChecks throws NotEnabledException when the command is disabled in
				// this context; that case is ignored quietly, while any other failure is printed.
				cmd.executeWithChecks(event);
			} catch (NotEnabledException e1) {
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}	
		public void mouseDown(MouseEvent e) {
		}
		public void mouseUp(MouseEvent e) {
		}
	};

	/**
	 * Shared by every editor instance and keyed by URI. createSmapVarInfo adds an entry or bumps
	 * its use count, and removeSmapVarInfo drops it only when decrementUseCount returns 0.
	 */
	static HashMap<String,CobolSmapProgInfo> Smap2ProgInfoMap = new HashMap<String,CobolSmapProgInfo>();
	/**
	 * Document (model) offset of the start of the currently highlighted word; the next click
	 * converts it back to a widget offset to remove the highlight.
	 */
	int selectWordOffset;

	public static void createSmapVarInfo(String uri) {
		CobolSmapProgInfo progInfo = Smap2ProgInfoMap.get(uri);
		if(progInfo == null) {
			Smap2ProgInfoMap.put(uri, new CobolSmapProgInfo(uri));
		} else {
			// increment the use count
			progInfo.incrementUseCount();
		}
	}
	
	/**
	 * A URI with no entry is ignored, so an unmatched remove does nothing.
	 */
	public static void removeSmapVarInfo(String uri) {
		CobolSmapProgInfo progInfo = Smap2ProgInfoMap.get(uri);
		if(progInfo != null) {
			if(progInfo.decrementUseCount() == 0) {
				Smap2ProgInfoMap.remove(uri);
			}
		}
	}
	
	public static CobolSmapProgInfo getSmapProgInfo(String uri) {
		return Smap2ProgInfoMap.get(uri);
	}

	/**
	 * The cast requires the viewer built by createSourceViewer to be a ProjectionViewer.
	 * Projection is installed and toggled on after super has created it, and only then is the
	 * projection annotation model available.
	 */
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		ProjectionViewer viewer =(ProjectionViewer)getSourceViewer();
		projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		projectionSupport.install();
		
		/* turn projection mode ON */
		viewer.doOperation( ProjectionViewer.TOGGLE );
		annotationModel = viewer.getProjectionAnnotationModel();
	}

	//add a CobolStatementAnnotation type annotation at the given offset (start) and length (len)
	public void collapseCobolStatement(int start , int len){
		if(annotationModel == null) return;
		// The region is one character long, may not start before start but may end after it, so
		// only annotations beginning at start are checked; an existing CobolStatementAnnotation
		// there stops a second fold from being stacked on the same statement.
		Iterator ite = annotationModel.getAnnotationIterator(start, 1, false, true);
		for(;ite.hasNext();){
			Annotation ann = (Annotation)ite.next();
			if(ann instanceof CobolStatementAnnotation){
				return;
			}
		}
		CobolStatementAnnotation ca = new CobolStatementAnnotation();
		// The new fold covers start..start+len and is collapsed right away, so the statement is
		// hidden as soon as it is added.
		annotationModel.addAnnotation(ca, new Position(start, len));
		annotationModel.collapse(ca);
	}

	public void expandAllCode(){
		if(annotationModel == null) return;
		// Expands every fold from offset 0 to the current document length; collapseAllCode below
		// covers the same range.
		annotationModel.expandAll(0, this.getDocumentProvider().getDocument(getEditorInput()).getLength());
	}
	
	public void collapseAllCode(){
		if(annotationModel == null) return;
		annotationModel.collapseAll(0, this.getDocumentProvider().getDocument(getEditorInput()).getLength());
	}
	
	public void clearDirtyCodeFoldRegions(DirtyRegion dr)
	{
		// A dirty region from the reconciler is dropped here if no folding has been built yet.
		if (codeFolding != null) {
			codeFolding.clearDirtyCodeFoldRegions(dr);
		}
	}
	
	public void setCompletionProcessor(CobolCompletionProcessor cp) {
		completionProcessor = cp;
	}
	
	public CobolCompletionProcessor getCompletionProcessor() {
		return completionProcessor;
	}

	/**
	 * Creates a new Cobol Editor for viewing and editing COBOL files
	 */
	
	public CobolEditor() {
		super();
		// Unregistered in dispose; until then every build completion reaches buildComplete.
		CobolCore.addBuildCompletionListener(this);
		
		fAnnotationPreferences= new MarkerAnnotationPreferences();
		
		IPreferenceStore store= getPreferenceStore();
		IPreferenceStore generalTextStore= EditorsPlugin.getDefault().getPreferenceStore();
		// These general text editor settings are copied into this editor's store so the shared
		// features look the same; propertyChange then keeps every later general change in step.
		String[] useGeneralStoreKeys= new String[] {
			"currentLine",
			"currentLineColor",
			"printMargin",
			"printMarginColor",
			"printMarginColumn",
			"overviewRuler",
			"lineNumberRuler",
			"lineNumberColor",
		};
		final int size= useGeneralStoreKeys == null ? 0 : useGeneralStoreKeys.length;
		for (int i= 0; i < size; i++)
			store.putValue(useGeneralStoreKeys[i], generalTextStore.getString(useGeneralStoreKeys[i]));
		
		generalTextStore.addPropertyChangeListener(this);

		// Created here because doSetInput hands it the input's annotation model and would fail if
		// it did not exist yet.
		fCobolEditorErrorTickUpdater= new CobolEditorErrorTickUpdater(this);


		final CobolEditor editor = this;
		// The ruler lookup is deferred to a later UI event so it can run after the part's controls
		// have been created; if the adapter is still null, no double-click listener is added.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				vrulerInfo = (IVerticalRulerInfo)editor.getAdapter(IVerticalRulerInfo.class);
				if (vrulerInfo != null) {
					// the following code snippet is to add in-line breakpoint support
					vRulerControl = vrulerInfo.getControl();
					vRulerControl.addMouseListener(rulerMouseListener);
				}
			}
		});

		// Forces folding to be built on the first activation of this editor.
		codeFoldPending = true;	
		cobolEditorPartListener = new IPartListener2() {
			public void partActivated(IWorkbenchPartReference partRef) {
				// Every COBOL editor on the page receives this event, so the check against the
				// active editor keeps only the activated instance working, and only while a build
				// is pending.
				if (partRef.getId().equalsIgnoreCase(COBOL_EDITOR_ID)) {
					IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
					if (activeEditor == editor && codeFoldPending) {
						if (codeFolding == null) {
							// Built on activation rather than in the constructor because it needs
							// the document, the format and the projection model, which exist only
							// after the input and the controls are set up.
							codeFolding = new CobolCodeFolding(
									editor, 
									getDocumentProvider().getDocument(getEditorInput()), 
									getFormat(), 
									annotationModel);
						}
						codeFolding.buildProjectionInfo();
						codeFoldPending = false;
					}
				}
			}

			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}
			public void partClosed(IWorkbenchPartReference partRef) {
			}
			public void partDeactivated(IWorkbenchPartReference partRef) {
			}
			public void partOpened(IWorkbenchPartReference partRef) {
			}
			public void partHidden(IWorkbenchPartReference partRef) {
			}
			public void partVisible(IWorkbenchPartReference partRef) {
			}
			public void partInputChanged(IWorkbenchPartReference partRef) {
			}
		};
		// Registered on the page that is active during construction; dispose removes it from the
		// page active at that time.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(cobolEditorPartListener);
	}
	/**
	 * Builds the ".omap" path: for a workspace file, the project's build intermediate folder plus
	 * the file name, e.g. PROG.cbl gives <build folder>/PROG.cbl.omap; for an external file, its
	 * own path plus ".omap". The maps are cleared on the caller's thread first, so a missing file
	 * leaves them empty.
	 */
	void populateSmartDetect() {
		smartDetectCopyArray.clear();
		smartDetectParaArray.clear();
		File infile = null;
		if (getEditorInput() instanceof IFileEditorInput) {
			IFileEditorInput ife = (IFileEditorInput) getEditorInput();
			IProject project = ife.getFile().getProject();
			IResource buildFolder = CobolCore.getFolderResource(project,
					CobolCore.getBuildIntermediateFolder(project));
			infile = new File(URIUtil.toPath(buildFolder.getLocationURI()).toOSString()
					+ File.separator + ife.getFile().getName()
					+ ".omap");
		} else {
			// Any input that is not a workspace file is assumed to be a FileStoreEditorInput;
			// another input type would fail this cast.
			FileStoreEditorInput fse = (FileStoreEditorInput) getEditorInput();
			infile = new File(fse.getURI().getPath() + ".omap");
		}
		final File finalinfile = infile;
		if (!(infile.isFile() && infile.exists())) return;
		// Set before the thread starts so a caller polling isLoadingSmartDetect sees the load as
		// running from this point on.
		loadingSmartDetect = true;
		Thread td = new Thread() {
			public void run() {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(finalinfile));
					String thisLine;
					while ((thisLine = br.readLine()) != null) {
						// Records are "#"-separated with the type first, e.g.
						// "PARA#MAIN-LOGIC#120" stores MAIN-LOGIC -> 120. An exception on any line
						// ends the read, and entries read before it stay in the maps.
						String[] arr = thisLine.split("#");
						if (arr[0].equals("CP")) {
							// Copy names are upper-cased here, so checkCopyFile finds a name only
							// when it is passed in upper case.
							smartDetectCopyArray.put(arr[1].toUpperCase(), arr[3]);
						} else if (arr[0].equals("SEC") || arr[0].equals("PARA")
								|| arr[0].equals("ENT")) {
							smartDetectParaArray.put(arr[1], Integer.valueOf(arr[2]));
						}
					}
					br.close();
					loadingSmartDetect = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		td.start();
	}
	
	/**
	 * After a build-on-save, the first poll starts the reload and returns the new loading state,
	 * which is true if the ".omap" file exists and the thread has just started.
	 */
	public boolean isLoadingSmartDetect() {
		if (reloadSmartDetect) {
			populateSmartDetect();
			reloadSmartDetect = false;
		}
		return loadingSmartDetect;
	}
	public String checkCopyFile(String copyName) {
		return smartDetectCopyArray.get(copyName);
	}
	public Integer checkParaLine(String paraName) {
		// An unknown paragraph gives -1 instead of null; a found one is the integer stored from
		// the record's third field.
		if (smartDetectParaArray.get(paraName) == null) return -1;
		return smartDetectParaArray.get(paraName);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// The build list is touched only when workspace auto-build is off and the build-on-save
		// toggle state is true. External files are skipped, and for workspace files the file and
		// its project are queued and the smart-detect maps marked for reload.
		super.doSave(monitor);
		
		if (!ResourcesPlugin.getWorkspace().isAutoBuilding()) {
		
			// If build on save is toggled on, add the file to the build list
			ICommandService cmdService = PlatformUI.getWorkbench().getService(ICommandService.class);
			Command cmd = cmdService.getCommand("com.welbenex.ecd.ui.commands.buildOnSave");
			if (cmd != null && (Boolean)cmd.getState("org.eclipse.ui.commands.toggleState").getValue()) {
				if (getEditorInput() instanceof FileStoreEditorInput) {
					return;
				}
				IFileEditorInput fileEditorInput = (IFileEditorInput)getEditorInput();
				CobolCore.addToCobolBuildList(fileEditorInput.getFile());
				CobolCore.addToIncrBuildList(fileEditorInput.getFile().getProject());
				reloadSmartDetect = true;
			}
		}
	}
	
	/*
	 * @see org.eclipse.ui.IWorkbenchPart#dispose()
	 */
	public void dispose() {
		
		// Folding state is saved before the part listener and the annotation model go away, so it
		// can be restored for the next editor on this input.
		isDisposed = true;
		if (codeFolding != null) {
			codeFolding.saveProjectionInfo();		
		}
		
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().removePartListener(cobolEditorPartListener);
		
		if (fCobolEditorErrorTickUpdater != null) {
			fCobolEditorErrorTickUpdater.dispose();
			fCobolEditorErrorTickUpdater= null;
		}
		
		EditorsPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		CobolCore.removeBuildCompletionListener(this);
		fAnnotationPreferences= null;
		
		// The processor was set from outside, but its disposal is tied to this editor's lifetime.
		if (completionProcessor != null) completionProcessor.dispose();
		
		super.dispose();
		
	}
	
    /**
     * Initialize the editor.
     * <p>
     * The editor has generally been set up by the abstract superclasses. This
     * method sets the following things:
     * </p>
     * <p>
     * <ul>
     * <li>Set the preference store and read the default editor format from it</li>
     * <li>Set the source viewer configuration so text editing will be colors and
     * rules will be recognized</li>
     * <li>Set the range indicator</li>
     * <li>Set the ruler context menu id</li>
     * </ul>
     * </p>
     */
	protected void initializeEditor() {
		// Swaps in the plug-in's preference store and reads the default format from it; passing
		// this into the viewer configuration gives it access back to the editor.
		IPreferenceStore store= CobolPlugin.getDefault().getPreferenceStore();
		setPreferenceStore(store);
		format = store.getInt("CobolEditorPreferencePage.defaultEditorFormat");
		
		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		setSourceViewerConfiguration(new CobolSourceViewerConfiguration(tools, this));

		setRangeIndicator(new DefaultRangeIndicator());
		
		setRulerContextMenuId("#CobolEditorRulerContext");
		
	}
	
	/*
	 * @see AbstractTextEditor#createActions
	 */
	protected void createActions() {
	    super.createActions();
	}
	
	/*
	 * @see AbstractTextEditor#adjustHighlightRange
	 */
	
	protected void adjustHighlightRange(int offset, int length) {
		super.adjustHighlightRange(offset, length);
	}
	
	/**
	 * @see org.eclipse.ui.editors.text.TextEditor#setInput(org.eclipse.ui.IEditorInput)
	 */
	protected void doSetInput(IEditorInput input) throws CoreException {
		// The document provider has to be chosen before super.doSetInput, which loads the document
		// through the current provider; external files get the separate provider.
		if (input instanceof FileStoreEditorInput) {
			setDocumentProvider(CobolPlugin.getDefault().getCobolDocumentProviderExt());
		} else {
			setDocumentProvider(CobolPlugin.getDefault().getCobolDocumentProvider());
		}
		super.doSetInput(input);
		
		// Points the title-image error ticks at the annotation model of the new input each time
		// the input changes.
		fCobolEditorErrorTickUpdater.setAnnotationModel(getDocumentProvider().getAnnotationModel(input));
	}

	/*
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#editorContextMenuAboutToShow(org.eclipse.jface.action.IMenuManager)
	 */
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		// Places the renumber action at the start of the find group of the editor context menu.
		menu.prependToGroup("group.find", 
				new OpenRenumberDialogAction(this) );
	}

	/*
	 * @see IWorkbenchPart#getAdapter(Class)
	 */
	public Object getAdapter(Class key) {
		if (IContentOutlinePage.class.equals(key)) {
			
			// One outline page is created and reused. Its input file is reset on every request
			// from the current editor input: a workspace file via its absolute raw location, an
			// external one via its URI path.
			if (editorOutline == null) {
				editorOutline = new CobolOutlineViewPage(this);
			}

			if (getEditorInput() instanceof IFileEditorInput) {
				IFileEditorInput editorInput = (IFileEditorInput) getEditorInput();
				editorOutline.setInput(editorInput.getFile().getRawLocation().makeAbsolute().toFile());
			} else {
				FileStoreEditorInput editorInput = (FileStoreEditorInput) getEditorInput();
				editorOutline.setInput(new File(editorInput.getURI().getPath()));
			}
			return editorOutline;
		}
		if (IRenumberTarget.class.equals(key)) {
			ISourceViewer viewer= getSourceViewer();
			// Renumbering is offered only when the viewer is a CobolSourceViewer; otherwise no
			// adapter is returned.
			if (viewer == null || !(viewer instanceof CobolSourceViewer)) return null;
			CobolSourceViewer csv = (CobolSourceViewer) viewer;
			return csv.getRenumberTarget();
		}
		return super.getAdapter(key);
	}
	protected String getResourceString(String key) {
		return CobolPlugin.getResourceString(key);
	}
	
	/*
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#rulerContextMenuAboutToShow(org.eclipse.jface.action.IMenuManager)
	 */
	protected void rulerContextMenuAboutToShow(IMenuManager menu) {
		super.rulerContextMenuAboutToShow(menu);
	}

	public int getFormat() {
		return format;
	}
	
	public void setFormat(int f){
		// Setting the same format is a no-op; before the viewer exists, only the field changes,
		// and createSourceViewer applies it later.
		if(format == f) return;
		format = f;
		updateViewerFormat();
	}
	
	private void updateViewerFormat(){
		ISourceViewer viewer = getSourceViewer();
		if (viewer == null) return;
		if (viewer instanceof CobolSourceViewer) {
			CobolSourceViewer csv = (CobolSourceViewer) viewer;
			csv.setFormat(format);
		}
	}
	public int getSourceViewerFormat() {
		// Any exception, such as no viewer yet or a viewer of another type, falls back to the
		// editor's own format field.
		try {
			CobolSourceViewer csv = (CobolSourceViewer) getSourceViewer();
			return csv.getFormat();
		} catch (Exception e) {
			return getFormat();
		}
	}
	
	public int getActualCaretOffset(){
		try{
			ISourceViewer sourceViewer = getSourceViewer();
			final StyledText textWidget= sourceViewer.getTextWidget();
			IRegion visibleRegion= sourceViewer.getVisibleRegion();
			// The widget caret offset is relative to the visible region, so the region start is
			// added, e.g. region at 500 plus caret 12 gives document offset 512. Any failure
			// yields 0.
			return visibleRegion.getOffset() + textWidget.getCaretOffset();
		}catch(Exception e){
			return 0;
		}
	}


	/**
	 * Returns the offset of the mouse pointer in the source viewer.
	 *
	 * @return the offset in the source viewer's document
	 */

	public int getMouseOffset() {
		StyledText styledText = getSourceViewer().getTextWidget();
		// The cursor position is in display coordinates and is converted to widget coordinates;
		// getOffsetAtLocation throws IllegalArgumentException when no character lies there, which
		// yields -1. The result is a widget offset, not a document offset.
		Point location= styledText.toControl(styledText.getDisplay().getCursorLocation());;
		try {
			return styledText.getOffsetAtLocation(location);
		} catch (IllegalArgumentException e) {
		}
		return -1;
	}


	/*
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#gotoMarker(org.eclipse.core.resources.IMarker)
	 */
	public void gotoMarker(IMarker marker) {
		if (getSourceViewer() == null)
			return;
		
		int start= MarkerUtilities.getCharStart(marker);
		int end= MarkerUtilities.getCharEnd(marker);
		int length;
		
		// no character range, select the marker's line instead
		if (start < 0 || end < 0) {
			int line = MarkerUtilities.getLineNumber(marker);
			if (line > -1) {
				--line;
				IDocument doc = getDocumentProvider().getDocument(getEditorInput());
				try {
					start = doc.getLineOffset(line);
					length = doc.getLineLength(line);
					selectAndReveal(start, length);
				}
				catch (BadLocationException e) {
				}
			}
		}else{
			String annotationType = null;
			try {
				annotationType = marker.getType();
			} catch (CoreException ce) {}
			// Except for the debug instruction pointer, the live position tracked by the
			// annotation model replaces the stored range, so text edits since the marker was
			// created are followed; a deleted position selects nothing.
			if(annotationType == null || !"org.eclipse.debug.ui.instructionPointer".equals(annotationType)) {
				IAnnotationModel model= getDocumentProvider().getAnnotationModel(getEditorInput());
				if (model instanceof AbstractMarkerAnnotationModel) {
					AbstractMarkerAnnotationModel markerModel= (AbstractMarkerAnnotationModel) model;
					Position p= markerModel.getMarkerPosition(marker);
					if (p == null || p.isDeleted())
						return;
					start= p.getOffset();
					end= p.getOffset() + p.getLength();					
				}
			}
			/* Ensure that the offsets exist within the document */
			IDocument doc = getDocumentProvider().getDocument(getEditorInput());
			int docLength = doc.getLength();
			// Out-of-range offsets are skipped without selecting, e.g. with length 100, start 95
			// and end 101 gives end-1 = 100 >= 100.
			if ((end - 1) >= docLength || start >= docLength) {
			} else {
				length= end - start;
				selectAndReveal(start, length);
			} 
		}
	}
	
	/*
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#createAnnotationAccess()
	 */
	protected IAnnotationAccess createAnnotationAccess() {
		return new DefaultMarkerAnnotationAccess();
	}
	
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {

		// initialize the annotation access so we can use it in the constructor.
		fAnnotationAccess= createAnnotationAccess();

		IColorManager colorManager = CobolPlugin.getDefault().getCobolTextTools().getColorManager();
		fOverviewRuler= new OverviewRuler(fAnnotationAccess, VERTICAL_RULER_WIDTH, colorManager);

		Iterator e= fAnnotationPreferences.getAnnotationPreferences().iterator();
		while (e.hasNext()) {
			AnnotationPreference preference= (AnnotationPreference) e.next();
			// Only annotation types whose preference asks for it are shown in the overview ruler
			// header.
			if (preference.contributesToHeader())
				fOverviewRuler.addHeaderAnnotationType(preference.getAnnotationType());
		}
		
		ISourceViewer viewer= new CobolSourceViewer(parent, ruler,
				fOverviewRuler, isOverviewRulerVisible(), styles);
		if (format != FORMAT_AUTO) {
			((CobolSourceViewer)viewer).setFormat(format);
		}
		// ensure decoration support has been created and configured.
		fSourceViewerDecorationSupport= new SourceViewerDecorationSupport(viewer, fOverviewRuler, fAnnotationAccess, colorManager);
		configureSourceViewerDecorationSupport(fSourceViewerDecorationSupport);

		// Starts the background load of the lookup maps, which needs the editor input to be set by
		// this point.
		populateSmartDetect();
		final CobolSourceViewer cobolSourceViewer = (CobolSourceViewer) viewer;
		
		cobolSourceViewer.getTextWidget().addMouseListener(textWidgetMouseListener = new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
				// NOOP
			}

			public void mouseDown(MouseEvent e) {
				boolean updateCaret = false;
				// A right-click without Ctrl moves the caret to the clicked character unless the
				// click falls inside the current selection. This lets the context menu act on the
				// clicked word while keeping an existing selection.
				if ((e.button == 3) && !cobolSourceViewer.isCtrlKeyDown()) {
					int mouseOffset = getMouseOffset();
					if (mouseOffset != -1 && mouseOffset != cobolSourceViewer.getTextWidget().getCaretOffset()) {
						if (cobolSourceViewer.getTextWidget().getSelectionCount() > 0 &&
								(mouseOffset >= cobolSourceViewer.getTextWidget().getSelection().x) &&
								(mouseOffset <= cobolSourceViewer.getTextWidget().getSelection().y)) {
							// Leaves the selection and the existing highlight as they are.
							return;
						}
						cobolSourceViewer.getTextWidget().setCaretOffset(mouseOffset);
						updateCaret = true;
					}
				}

				// Runs after a right-click caret move or a plain single left-click: first the
				// previous highlight is undone, then the word at the new caret is highlighted.
				if (updateCaret || ((e.button == 1) && (e.count == 1) && !cobolSourceViewer.isCtrlKeyDown())) {
					// The ranges captured under the last word are put back at that word's widget
					// offset; a range that no longer fits the text throws IllegalArgumentException
					// and is skipped.
					if(currStyles != null && currStyles.length != 0){
						// reset the background color // restore the old style ranges
						for(int i = 0;i < currStyles.length;i++){
							newStyle = (StyleRange)currStyles[i].clone();
							newStyle.start =  ((ITextViewerExtension5) cobolSourceViewer).modelOffset2WidgetOffset(selectWordOffset);
							try {
								cobolSourceViewer.getTextWidget().setStyleRange(newStyle);
							} catch (IllegalArgumentException e1) {
							}
						}
					} else {
						// With no captured ranges, the plain highlight range is reapplied with no
						// colours, which removes the grey.
						if (newStyle != null) {
							newStyle.foreground = null;
							newStyle.background = null;
							newStyle.start =  ((ITextViewerExtension5) cobolSourceViewer).modelOffset2WidgetOffset(selectWordOffset);
							try {
								cobolSourceViewer.getTextWidget().setStyleRange(newStyle);
							} catch (IllegalArgumentException e1) {
							}
						}
					}				

					//finds the start offset of the word
					int offset = cobolSourceViewer.widgetOffset2ModelOffset(cobolSourceViewer.getTextWidget().getCaretOffset());
					// The caret is converted to a document offset because CobolWordFinder works on
					// the document, not on the widget.
					IRegion r = CobolWordFinder.findWord(cobolSourceViewer.getDocument(),offset, true);

					if(r != null){
						selectWordOffset = r.getOffset();
						// Get the existing StyleRanges 
						int widgetOffset = ((ITextViewerExtension5) cobolSourceViewer).modelOffset2WidgetOffset(selectWordOffset);
						currStyles = cobolSourceViewer.getTextWidget().getStyleRanges(widgetOffset, r.getLength());
						newStyle = null;
						
						// Each existing range is cloned with only its background changed to grey,
						// which keeps syntax colours. Without ranges, a fresh grey range covers
						// the word, e.g. widget offset 40, length 6.
						if(currStyles.length != 0){
							for(int i = 0;i < currStyles.length;i++){
								// Create a new styleRange for each range, make the background grey, then
								// add it to the located offset and word range
								newStyle = ((StyleRange)currStyles[i].clone());
								newStyle.background = COLOR_grey;
								try {
									cobolSourceViewer.getTextWidget().setStyleRange(newStyle);
								} catch (IllegalArgumentException e1) {
								}
							}
						} else {
							// No existing styles, create a new one and add it
							newStyle = new StyleRange();
							newStyle.start = widgetOffset;
							newStyle.length = r.getLength();
							newStyle.background = COLOR_grey;
							try {
								cobolSourceViewer.getTextWidget().setStyleRange(newStyle);
							} catch (IllegalArgumentException e1) {
							}
						}
					}
				}
			}

			public void mouseUp(MouseEvent e) {
				// NOOP
			}
		});
		
		//error line movements
		cobolSourceViewer.getTextWidget().addVerifyKeyListener(new VerifyKeyListener() {
			public void verifyKey(VerifyEvent event) {
				// Ctrl+. jumps to the next problem marker and Ctrl+, to the previous one.
				if ((event.stateMask & SWT.CTRL) == SWT.CTRL) {
					if (event.keyCode == '.') {
						gotoError(true);
					} else if (event.keyCode ==',') {
						gotoError(false);
					}
				}
			}
		});

		return cobolSourceViewer;
	}
	
	/**
	 * When a general text editor preference changes, copy the new value into
	 * this editor's preference store
	 * 
	 * @param event PropertyChangeEvent
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Copies every changed general preference, not just the keys copied in the constructor,
		// using the setValue overload for the value's type. Values of other types or null are
		// ignored, and exceptions are swallowed.
		try {
			String key = event.getProperty();
			Object value = event.getNewValue();
			if (value instanceof String) { 
				getPreferenceStore().setValue(key, (String) value);                    
			} else if (value instanceof Boolean) {
				getPreferenceStore().setValue(key, ((Boolean) value).booleanValue());
			} else if (value instanceof Short) {
				getPreferenceStore().setValue(key, ((Short) value).shortValue());
			} else if (value instanceof Integer) {
				getPreferenceStore().setValue(key, ((Integer) value).intValue());
			} else if (value instanceof Long) {
				getPreferenceStore().setValue(key, ((Long) value).longValue());
			} else if (value instanceof Float) {
				getPreferenceStore().setValue(key, ((Float) value).floatValue());
			} else if (value instanceof Double) {
				getPreferenceStore().setValue(key, ((Double) value).doubleValue());
			}
		} catch (Exception e) {
			// Ignore any exceptions
		}
	}
	
	/**
	 * Picks the problem marker nearest to offset in the given direction, wrapping around the
	 * document end. With length 1000, caret 800 and an error at 100, going forward gives -700,
	 * which wraps to (1000-800)+100 = 300.
	 */
	private IMarker getNextError(int offset, boolean forward) {
		IMarker nextError= null;
		int distance= 0;
		IAnnotationModel model= getDocumentProvider().getAnnotationModel(getEditorInput());
		int end = getDocumentProvider().getDocument(getEditorInput()).getLength();
		int error_offset = 0;
		for (Iterator e= model.getAnnotationIterator(); e.hasNext();) {
			Object o = e.next();
			if (o instanceof MarkerAnnotation) {
				MarkerAnnotation a= (MarkerAnnotation) o;
				IMarker marker= a.getMarker();
				
				if (MarkerUtilities.isMarkerType(marker, IMarker.PROBLEM)) {
					Position p= model.getPosition(a);	
					// Markers whose range contains the caret are skipped, so pressing Ctrl+. again
					// moves past the current error.
					if (!p.includes(offset)) {
						if (forward)
							error_offset = p.getOffset() - offset;
						else
							error_offset = offset - p.getOffset();
						if (error_offset<0) {
							if (forward)
								error_offset = (end - offset) + p.getOffset();
							else
								error_offset = (offset + end) - p.getOffset();
						}
						// The first candidate is always taken; a zero distance sets distance to
						// the document length so any later nonzero candidate replaces it,
						// otherwise the smallest nonzero distance wins.
						if (nextError == null || (error_offset < distance && error_offset != 0)) {
							if (error_offset == 0)
								distance = end;
							else
								distance = error_offset;
							nextError= marker;
						}
					}
				}
			}
		}
		return nextError;
	}
	
	public void gotoError(boolean forward) {
		ISelectionProvider provider= getSelectionProvider();
		// Drops a clearer left over from an earlier jump before making a new one.
		if (fStatusLineClearer != null) {
			provider.removeSelectionChangedListener(fStatusLineClearer);
			fStatusLineClearer= null;
		}

		IMarker error= getNextError(((ITextSelection) provider.getSelection()).getOffset(), forward);
		if (error != null) {
			gotoMarker(error);
			
			getStatusLineManager().setErrorMessage(error.getAttribute(IMarker.MESSAGE, ""));
			
			// Added only after gotoMarker has moved the selection, so the jump itself does not
			// clear the message; the next selection change clears it and removes the listener.
			fStatusLineClearer= new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					getSelectionProvider().removeSelectionChangedListener(fStatusLineClearer);
					fStatusLineClearer= null;
					getStatusLineManager().setErrorMessage(""); //$NON-NLS-1$
				}
			};
			provider.addSelectionChangedListener(fStatusLineClearer);
			
		} else {
			// With no problem markers left, any old message is cleared.
			getStatusLineManager().setErrorMessage("");
		}
	}
	
	protected IStatusLineManager getStatusLineManager() {
		// Returns null when the contributor is not an EditorActionBarContributor.
		IEditorActionBarContributor c= getEditorSite().getActionBarContributor();
		if (c instanceof EditorActionBarContributor)
			return ((EditorActionBarContributor) c).getActionBars().getStatusLineManager();
		return null;
	}
	
	/**
	 * Forces the title image to be refreshed.
	 * */
	public void updatedTitleImage(Image titleImage) {
		setTitleImage(titleImage);
	}

	
	public void buildComplete(CobolBuildCompleteEvent event) {
		
		// Builds are ignored after dispose and before the first activation has created the folding
		// helper.
		if (isDisposed || codeFolding == null) {
			return;
		}
		
		IResource res = event.getBuiltResource();
		IEditorInput editorInput  = getEditorInput();
		if (editorInput instanceof IFileEditorInput) {
			// Only a workspace file whose full path matches the built resource, ignoring case, is
			// refreshed; external-file editors are skipped.
			if (((IFileEditorInput)editorInput).getFile().getFullPath().toString().equalsIgnoreCase(res.getFullPath().toString())) {
				// The active editor is rebuilt at once; an inactive one defers the rebuild to its
				// next activation through the part listener.
				if (editorInput == getSite().getPage().getActiveEditor().getEditorInput()) {
					codeFoldPending = false;
					codeFolding.buildProjectionInfo();
				} else {
					// editor not active, build the code folding info when it is activated
					codeFoldPending = true;
				}
			}
		}
	}
}
