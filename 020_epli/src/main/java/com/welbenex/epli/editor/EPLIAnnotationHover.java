/*
 * Builds the ruler tooltip by scanning every annotation in the viewer's model. It keeps those
 * whose start offset falls on the hovered line and joins their texts with newlines.
 */
package com.welbenex.epli.editor;

import java.util.Iterator;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * Ruler tooltip: the texts of the annotations (compiler problems, breakpoints) on a line.
 */
public class EPLIAnnotationHover implements IAnnotationHover
{
	/**
	 * The line number is zero-based, to match IDocument.getLineOfOffset.
	 */
	public String getHoverInfo(ISourceViewer sourceViewer, int lineNumber)
	{
		IAnnotationModel model = sourceViewer.getAnnotationModel();
		IDocument document = sourceViewer.getDocument();
		if (model == null || document == null)
			return null;
		StringBuilder info = new StringBuilder();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();)
		{
			Annotation annotation = it.next();
			Position position = model.getPosition(annotation);
			String text = annotation.getText();
			// Annotations with no position or with empty text add nothing to the tooltip.
			if (position == null || text == null || text.length() == 0)
				continue;
			try
			{
				if (document.getLineOfOffset(position.getOffset()) != lineNumber)
					continue;
			}
			catch (BadLocationException e)
			{
				// A position that lies outside the current document is skipped rather than failing
				// the whole hover.
				continue;
			}
			if (info.length() > 0)
				info.append('\n');
			info.append(text);
		}
		// Returning null instead of an empty string means no tooltip is shown.
		return info.length() == 0 ? null : info.toString();
	}
}
