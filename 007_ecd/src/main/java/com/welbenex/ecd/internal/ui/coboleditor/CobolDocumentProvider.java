/*
 * Supplies documents for COBOL files through FileDocumentProvider, changing only how annotation
 * models are made. Workspace file inputs get a resource marker model whose marker annotations are
 * CobolMarkerAnnotation objects; other inputs, and document creation, follow the base class.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * Cobol document provider.
 */
public class CobolDocumentProvider extends FileDocumentProvider {
	
	/**
	 * Creates a COBOL document provider.
	 */
	public CobolDocumentProvider() {
		super();
	}

	// (non-Javadoc)
	// Method declared on AbstractDocumentProvider
	protected IDocument createDocument(Object element) throws CoreException {
		return super.createDocument(element);
	}

	// (non-Javadoc)
	// Method declared on AbstractDocumentProvider
	protected IAnnotationModel createAnnotationModel(Object element)
			throws CoreException {
		if (element instanceof IFileEditorInput) {
			IFileEditorInput input = (IFileEditorInput) element;
			// The anonymous subclass only swaps the annotation type created for each resource
			// marker.
			return new ResourceMarkerAnnotationModel(input
					.getFile()) {
				protected MarkerAnnotation createMarkerAnnotation(
						IMarker marker) {
					return new CobolMarkerAnnotation(
							marker);
				}
			};
		}
		return super.createAnnotationModel(element);
	}
	/**
	 * Has no work to do on shutdown.
	 */
	public void shutdown() {
	}
}
