package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * Text file based Cobol document provider.
 */
public class CobolDocumentProviderExt extends TextFileDocumentProvider {
	

	public CobolDocumentProviderExt() {
		super();
	}

	// (non-Javadoc)
	// Method declared on TextFileDocumentProvider
	protected FileInfo createFileInfo(Object element) throws CoreException {
		FileInfo info = super.createFileInfo(element);
		// Returns null for elements without a file buffer so the parent provider handles them.
		if (info == null) {			
			return null;
		}				
		if(info.fTextFileBuffer.getDocument() != null )
		{
		}
				
		return info;
	}

	// (non-Javadoc)
	// Method declared on TextFileDocumentProvider
	protected IAnnotationModel createAnnotationModel(final IFile element) {
			// Every file's markers are shown as CobolMarkerAnnotation instead of the default
			// marker annotation.
			return new ResourceMarkerAnnotationModel(element) {
			protected MarkerAnnotation createMarkerAnnotation(
					IMarker marker) {
				return new CobolMarkerAnnotation(marker);
			}
		};
	}
	
}
