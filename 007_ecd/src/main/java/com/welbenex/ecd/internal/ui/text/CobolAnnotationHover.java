/*
 * Builds the ruler hover text by walking every annotation in the viewer's model. The texts of
 * those whose position starts on the hovered line are joined one per line, and null (no hover) is
 * returned when none match.
 */
package com.welbenex.ecd.internal.ui.text;

import java.util.Iterator;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * The ruler hover: the texts of the annotations (problems, breakpoints...) on the line.
 */
public class CobolAnnotationHover implements IAnnotationHover {

	public String getHoverInfo(ISourceViewer sourceViewer, int lineNumber) {
		IAnnotationModel model = sourceViewer.getAnnotationModel();
		IDocument document = sourceViewer.getDocument();
		if (model == null || document == null)
			return null;
		StringBuilder sb = new StringBuilder();
		Iterator<Annotation> it = model.getAnnotationIterator();
		while (it.hasNext()) {
			Annotation a = it.next();
			Position p = model.getPosition(a);
			try {
				// Only the start offset is mapped to a line, so an annotation spanning several
				// lines shows on its first line; an offset past the document's end throws and that
				// annotation is skipped.
				if (p != null && a.getText() != null && document.getLineOfOffset(p.getOffset()) == lineNumber)
					sb.append(sb.length() > 0 ? "\n" : "").append(a.getText());
			} catch (BadLocationException e) {
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
