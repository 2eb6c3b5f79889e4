package com.welbenex.epli.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * Buffer-based provider that gives workspace file markers EPLI annotations.
 */
public class EPLIDocumentProviderExt extends TextFileDocumentProvider {

	public EPLIDocumentProviderExt() {		
	}

	protected FileInfo createFileInfo(Object element) throws CoreException {
        FileInfo info = super.createFileInfo(element);
        // A null file info is passed on, so the parent provider can handle the element.
        if (info == null)
            return null;
        
        if (info.fTextFileBuffer != null && info.fTextFileBuffer.getDocument() != null) {
        }
        
        return info;
    }
	
	/*
	 * Creates the annotation model for the given file, using EPLI marker annotations.
	 */
	protected IAnnotationModel createAnnotationModel(IFile file) {
		// Each marker on the file is shown as an EPLIMarkerAnnotation instead of the default
		// marker annotation.
		return new ResourceMarkerAnnotationModel(file) {
			protected MarkerAnnotation createMarkerAnnotation(IMarker marker) {
				return new EPLIMarkerAnnotation(marker);
			}
		};
	}
}
