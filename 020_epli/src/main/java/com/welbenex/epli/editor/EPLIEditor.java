/*
 * Provides the text editor. It builds its own source viewer with an overview ruler and Ctrl-key
 * error navigation, turns on projection folding, and mirrors a set of shared text-editor display
 * settings into its own preference store. Fold regions for workspace files are kept in static maps
 * keyed by OS path, so a file that is reopened unchanged gets its earlier folds and collapsed
 * state back. createPartControl reads these maps, and doSave and dispose write them. Error
 * navigation walks the problem markers in the annotation model and picks the nearest one in the
 * chosen direction, wrapping past the document end.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.core.EPLIBuildCompleteEvent;
import com.welbenex.epli.core.EPLIBuildCompletionListener;
import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.ui.EPLIPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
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
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.DefaultRangeIndicator;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;

@SuppressWarnings("restriction")
public class EPLIEditor extends TextEditor implements IPropertyChangeListener, EPLIBuildCompletionListener
{
	public static String EPLI_EDITOR_ID = "com.welbenex.epli.editor.eplieditor";
	private ProjectionSupport projectionSupport;
	private ProjectionAnnotationModel annotationModel;
	/**
	 * Created only for IFileEditorInput in createPartControl and null otherwise; doSave and
	 * dispose check for null before touching the fold maps.
	 */
	EPLICodeFolder codeFolder; 
	IPartListener2 epliEditorPartListener;
	boolean isDisposed = false;
	
	/**
	 * Clears the status line error message once the selection changes
	 * after jumping to an error.
	 */
	 private ISelectionChangedListener fStatusLineClearer;

	  /**
	   * Helper that takes care of decorating the editors presentation of the
	   * overview ruler with the gathered error annotation information.
     */
    private EPLIEditorErrorTickUpdater fEPLIEditorErrorTickUpdater;

	/** The annotation preferences. */
	private MarkerAnnotationPreferences fAnnotationPreferences= new MarkerAnnotationPreferences();
	private EPLISourceViewerConfiguration editorSourceViewerConfig;
	
	// Used to retain the folded areas after the editor is closed and re-opened
	static HashMap<String, int[][]> fileFoldAnnotMap = new HashMap<String, int[][]>();
	/**
	 * Last-modified time of each file, keyed by the same OS path, recorded when its folds were
	 * last built; createPartControl compares it with the file on disk to decide whether the cached
	 * folds are still valid.
	 */
	static HashMap<String, Long> fileTimeStampMap = new HashMap<String, Long>();
	/**
	 * Collapsed-fold state per OS path, written when an editor is disposed and read back when the
	 * file is reopened unchanged; being static, it is shared by every editor instance.
	 */
	static HashMap<String, ArrayList<Integer>> fileCollapsedMap = new HashMap<String, ArrayList<Integer>>();


	public EPLIEditor()
	{
		super();
		
   	// Registers with the core for build events; dispose removes the same registration.
   	EPLICore.addBuildCompletionListener(this);		
		// Copy the shared text editor settings into this editor's store
		IPreferenceStore store = getPreferenceStore();
		IPreferenceStore chain = EditorsPlugin.getDefault().getPreferenceStore();
		// The eight shared display settings that are copied at construction; later changes arrive
		// through propertyChange because this editor listens on the shared store below.
		String[] propNames = {
				"currentLine",
				"currentLineColor",
				"printMargin",
				"printMarginColor",
				"printMarginColumn",
				"overviewRuler",
				"lineNumberRuler",
				"lineNumberColor"
			};
		int num = 0;
		if(propNames != null) num = propNames.length;
		String v = null;
		for(int i=0; i<num; i++)
		{
			v = propNames[i];
			String s = chain.getString(v);
			store.putValue(v, s);
		}		
		// Every property changed in the shared store, not only the eight copied above, is then
		// pushed into this editor's store by propertyChange.
		chain.addPropertyChangeListener(this);
    
    fEPLIEditorErrorTickUpdater= new EPLIEditorErrorTickUpdater(this);
	}


	protected void initializeEditor()
	{	
		setPreferenceStore(EPLIPlugin.getDefault().getPreferenceStore());
		editorSourceViewerConfig = new EPLISourceViewerConfiguration(EPLIPlugin.getDefault().getEPLITextTools(), this);
		setSourceViewerConfiguration(editorSourceViewerConfig);
		setRangeIndicator(new DefaultRangeIndicator()); 
		setRulerContextMenuId("#EPLIEditorRulerContext");				
	}
	
	protected IAnnotationAccess createAnnotationAccess()
	{
		return new DefaultMarkerAnnotationAccess();
	}
	
	public void buildComplete(EPLIBuildCompleteEvent event)
	{
	}


	/**
	 * Called when a configured property changes for the editor store
	 * Only implemented for Boolean, String and Number types
	 */
	public void propertyChange(PropertyChangeEvent event)
	{
		try
		{
			String name = event.getProperty();
			Object o = event.getNewValue();
			// Dispatches on the runtime type because the store has one setValue overload per type.
			// A null value or any other type is ignored, and any exception is swallowed, so a
			// failed update leaves the old value in place.
			if (o instanceof String)
				getPreferenceStore().setValue(name, (String) o);
			else if (o instanceof Boolean)
				getPreferenceStore().setValue(name, ((Boolean) o).booleanValue());
			else if (o instanceof Short)
				getPreferenceStore().setValue(name, ((Short) o).shortValue());
			else if (o instanceof Integer)
				getPreferenceStore().setValue(name, ((Integer) o).intValue());
			else if (o instanceof Long)
				getPreferenceStore().setValue(name, ((Long) o).longValue());
			else if (o instanceof Float)
				getPreferenceStore().setValue(name, ((Float) o).floatValue());
			else if (o instanceof Double)
				getPreferenceStore().setValue(name, ((Double) o).doubleValue());
		} catch (Exception e)
		{
		}
	}

  /**
   * Jumps to the next error, go the first if forward or the previous if not forward.
   *
   * @param forward if true jump to next, if false, previous
   */
  public void gotoError(boolean forward)
  {
      // Any listener left over from an earlier jump is removed first, so only one clearer is ever
      // registered.
      ISelectionProvider selectionProvider= getSelectionProvider();
    if (fStatusLineClearer != null) {
          selectionProvider.removeSelectionChangedListener(fStatusLineClearer);
          fStatusLineClearer= null;
    }

      // The search starts at the caret offset; the cast relies on the selection provider returning
      // a text selection.
      IMarker marker= getNextError( ((ITextSelection)selectionProvider.getSelection()).getOffset(), forward);
      if (marker != null) {
          gotoMarker(marker);
          getStatusLineManager().setErrorMessage(marker.getAttribute(IMarker.MESSAGE, ""));

          // Added after gotoMarker moves the selection, so the jump's own selection change does
          // not clear the message it just set; the next user move clears it and unregisters
          // itself.
          fStatusLineClearer= new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                      getSelectionProvider().removeSelectionChangedListener(fStatusLineClearer);
                      fStatusLineClearer= null;
                      getStatusLineManager().setErrorMessage("");
              }
          };
          selectionProvider.addSelectionChangedListener(fStatusLineClearer);

      } else {
          getStatusLineManager().setErrorMessage("");
      }
  }
    
  /**
   * Returns the marker closest to the given position.
   *
   * @param offset the offset of the search
   * @param forward <code>true</code> for forwards, <code>false</code> for backward
   */
	  private IMarker getNextError(int offset, boolean forward)
      {
      	// Only MarkerAnnotations whose marker is a problem marker, and whose range does not
      	// contain the offset, are candidates.
      	IMarker nextMarker= null;
      	IDocument doc = getDocumentProvider().getDocument(getEditorInput());
      	int endOfDocument = doc.getLength();
      	// distance to the closest marker found so far
      	int markerStart = 0;
      	
      	IAnnotationModel model= getDocumentProvider().getAnnotationModel(getEditorInput());
          
          Iterator e= model.getAnnotationIterator();
          while (e.hasNext())
          {
              Object o= e.next();
              if (o instanceof MarkerAnnotation)
              {
                  IMarker marker= ((MarkerAnnotation) o).getMarker();

              	if(MarkerUtilities.isMarkerType(marker, IMarker.PROBLEM))
                  {
                      Position markerPosition= model.getPosition((Annotation) o);
                      if (!markerPosition.includes(offset))
                      {
                      	// Distance is measured in the search direction and wraps around the end.
                      	// Forward example with length 200 and offset 50: a marker at 80 gives 30,
                      	// and one at 30 gives 200 - 50 + 30 = 180, so the marker at 80 wins.
                      	// Backward from 50, a marker at 80 gives 50 + 200 - 80 = 170.
                      	int distance;
                          if (forward) {
                            	distance = markerPosition.getOffset() - offset;
                              if (distance < 0)
                              	distance = endOfDocument - offset + markerPosition.getOffset();
                          } else {
                            	distance = offset - markerPosition.getOffset();
                              if (distance < 0)
                              	distance = offset + endOfDocument - markerPosition.getOffset();
                          }
                          // The first candidate is always taken; later ones replace it only when
                          // strictly nearer and not at distance zero.
                          if (nextMarker == null || ((distance < markerStart) && (distance != 0)) )
                          {
                          	markerStart = distance;
                          	// A zero-distance first hit is recorded as the document length, so any
                          	// later nonzero candidate nearer than the whole document replaces it.
                          	if(markerStart == 0) markerStart = endOfDocument;
                          	nextMarker= marker;
                          }
                      }
                  }
              }
          }

    	return nextMarker;
  }

	public void updatedTitleImage(Image image){
		setTitleImage(image);
	}
    
	protected void doSetInput(IEditorInput input) throws CoreException
	{
		// The provider must be set before super.doSetInput, which connects the input through the
		// current provider. Inputs outside the workspace use the separate provider.
		if(input instanceof FileStoreEditorInput) {
			setDocumentProvider(EPLIPlugin.getDefault().getEPLIDocumentProviderExt());
		}
		else {
			setDocumentProvider(EPLIPlugin.getDefault().getEPLIDocumentProvider());
		}
		super.doSetInput(input);
    
    // The error tick updater follows the annotation model of the input just connected.
    fEPLIEditorErrorTickUpdater.setAnnotationModel(getDocumentProvider().getAnnotationModel(input));  
	}
	
  public void createPartControl(Composite parent)
  {
  	super.createPartControl(parent);

  	// super.createPartControl has built the viewer through createSourceViewer, and this cast
  	// requires that viewer to be a ProjectionViewer.
  	ProjectionViewer projectionViewer = (ProjectionViewer)getSourceViewer();
  	projectionSupport = new ProjectionSupport(projectionViewer,getAnnotationAccess(),getSharedColors());
  	projectionSupport.install();
  	// Turns projection on; without it the projection annotation model below would hold no folds.
  	projectionViewer.doOperation(ProjectionViewer.TOGGLE);
  	annotationModel = projectionViewer.getProjectionAnnotationModel();
  	
  	// Load the code folding annotations
  	if(getEditorInput() instanceof IFileEditorInput) {
  		IFileEditorInput file = (IFileEditorInput) getEditorInput();
  		String path = URIUtil.toPath(file.getFile().getLocationURI()).toOSString();
  		File f = new File(path);
  		codeFolder = new EPLICodeFolder(path, getDocumentProvider().getDocument(getEditorInput()),  annotationModel);
  		// Folds are rebuilt when the file has no recorded timestamp or has changed on disk since;
  		// otherwise the cached folds and the collapsed state saved on dispose are restored.
  		Long l = fileTimeStampMap.get(path);
  		if(l==null || l.longValue() != f.lastModified()) {
  			fileTimeStampMap.put(path, f.lastModified());
  			codeFolder.buildFoldInfo();
  			codeFolder.saveAnnotInfo(fileFoldAnnotMap);
  		}
  		else{
  			codeFolder.loadAnnotInfo(fileFoldAnnotMap);
  			codeFolder.loadCollapsedInfo(fileCollapsedMap.get(path));
  		}
  	}
  }
  
  public void resetViewerPresentation() {
  	// The cast holds because createSourceViewer always creates an EPLISourceViewer.
  	EPLISourceViewer sv = (EPLISourceViewer) this.getSourceViewer();
  	sv.resetPresentation();
  }
      
  @SuppressWarnings("unchecked")
  protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler verticalRuler, int styles)
  {
  	
  	// Fills the inherited annotation-access, overview-ruler and decoration-support fields that the
  	// base editor uses elsewhere.
  	fAnnotationAccess = createAnnotationAccess();

  	OverviewRuler ruler = new OverviewRuler(fAnnotationAccess, VERTICAL_RULER_WIDTH, EPLIPlugin.getDefault().getEPLITextTools().getColorManager());
  	Iterator e = fAnnotationPreferences.getAnnotationPreferences().iterator();
  	while(e.hasNext())
  	{
  		AnnotationPreference p = (AnnotationPreference) e.next();
  		// Annotation types flagged to contribute to the header are shown in the overview ruler's
  		// header summary.
  		if(p.contributesToHeader())
  			ruler.addHeaderAnnotationType(p.getAnnotationType());
  	}
  	
  	fOverviewRuler = ruler;

  	ISourceViewer viewer = new EPLISourceViewer(parent, verticalRuler,  fOverviewRuler, isOverviewRulerVisible(), styles);
   	fSourceViewerDecorationSupport = new SourceViewerDecorationSupport(viewer, fOverviewRuler, fAnnotationAccess, EPLIPlugin.getDefault().getEPLITextTools().getColorManager());
  	configureSourceViewerDecorationSupport(fSourceViewerDecorationSupport);
  	
	// Ctrl+. jumps to the next error, Ctrl+, to the previous one
	  viewer.getTextWidget().addVerifyKeyListener(new VerifyKeyListener()
		{
				public void verifyKey(VerifyEvent event)
				{
		            if ((event.stateMask & SWT.CTRL) == SWT.CTRL)
		            {
		            	if(event.keyCode == '.')
		            		gotoError(true);
		            	else if(event.keyCode == ',')
		            		gotoError(false);
		            }
				}
		});
  	return viewer;
  }
  
  
  public void dispose()
  {
      // The collapsed state is saved before super.dispose, while the projection model still holds
      // the folds.
      if(codeFolder != null){
 			codeFolder.saveCollapsedInfo(fileCollapsedMap);
      }

    	EPLICore.removeBuildCompletionListener(this);
    	isDisposed = true;
    	if(fEPLIEditorErrorTickUpdater != null)
    	{
    		fEPLIEditorErrorTickUpdater.dispose();
    		fEPLIEditorErrorTickUpdater = null;
		}
  
  	// The listener is removed from both the plugin store and the shared editor store; the
  	// constructor registered it on the shared one.
  	EPLIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
  	EditorsPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);

  	fAnnotationPreferences = null;
  	super.dispose();
  }
  
  public void doSave(IProgressMonitor arg0){
  	super.doSave(arg0);
  	
  	if(codeFolder != null){
  		// After a save the fold regions are recomputed from the saved text and stored in the
  		// shared map again.
  		codeFolder.buildFoldInfo();
  		codeFolder.saveAnnotInfo(fileFoldAnnotMap);
  	}
  }
  
  public void expandAllCode() {
  	if(annotationModel != null) {
  		// Applies to the whole document range; it does nothing until createPartControl has set the
  		// projection model.
  		annotationModel.expandAll(0, getDocumentProvider().getDocument(getEditorInput()).getLength());
  	}
  }
  public void collapseAllCode() {
  	if(annotationModel != null) {
  		annotationModel.collapseAll(0, getDocumentProvider().getDocument(getEditorInput()).getLength());
  	}
  }
  
  /**
   * Removes the fold annotations that start or end on the first or last line of the changed region.
   */
  public void reconcileFoldAreas(DirtyRegion dirtyRegion) {
  	// Any fold whose first or last line lies on the first or last line of the edited region is
  	// dropped. A BadLocationException stops the scan silently.
  	IDocument document = getDocumentProvider().getDocument(getEditorInput());
    try
		{
			int lineStart = document.getLineOfOffset(dirtyRegion.getOffset());
			int lineEnd = document.getLineOfOffset(dirtyRegion.getOffset() + dirtyRegion.getLength());
  	
			for(Iterator<?> ii = annotationModel.getAnnotationIterator(); ii.hasNext(); ) {
				Object annot =ii.next();
				if(annot instanceof EPLIFoldAnnotation) {
					int line = document.getLineOfOffset(annotationModel.getPosition((Annotation)annot).getOffset());
					// Minus one so the end line is that of the fold's last character; for example,
					// a fold at offset 100 with length 50 ends on the line of offset 149.
					int line2 = document.getLineOfOffset(annotationModel.getPosition((Annotation)annot).getOffset() + annotationModel.getPosition((Annotation)annot).getLength() - 1);
					if(line == lineStart || line == lineEnd || line2 == lineStart || line2 == lineEnd) {
						annotationModel.removeAnnotation((Annotation)annot);
					}
				}	
			}
		}
		catch (BadLocationException e)
		{
	  }
  }  
}
