/*
 * Supplies documents for EPLI files through the standard file document provider and changes only
 * the annotation model. For file editor inputs, workspace markers on the file show as
 * EPLIMarkerAnnotation objects; any other input gets the default model.
 */
package com.welbenex.epli.editor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

public class EPLIDocumentProvider extends FileDocumentProvider {

	/**
	 * Constructor.
	 */
	public EPLIDocumentProvider() {
	
	}

	protected IDocument createDocument(Object element) throws CoreException {
		return super.createDocument(element);
	}
	
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
		if (element instanceof IFileEditorInput) {
			IFileEditorInput fei = (IFileEditorInput) element;
			// Only the wrapping of each marker changes; marker tracking stays with
			// ResourceMarkerAnnotationModel.
			return new ResourceMarkerAnnotationModel(fei.getFile()) {
				protected MarkerAnnotation createMarkerAnnotation(
						IMarker marker) {
					return new EPLIMarkerAnnotation(marker);
				}
			};

		}

		return super.createAnnotationModel(element);
	}
	
	

	public void shutdown() {
	}


}
