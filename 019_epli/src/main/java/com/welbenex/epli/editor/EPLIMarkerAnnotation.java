/*
 * Paints a PL/I marker annotation. Breakpoint markers are drawn with the image from a debug model
 * presentation, and every other marker uses MarkerAnnotation's own painting.
 */
package com.welbenex.epli.editor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * Marker annotation of a PL/I file; breakpoint markers are drawn by the debug model presentation.
 */
public class EPLIMarkerAnnotation extends MarkerAnnotation implements IAnnotationPresentation
{
	private IDebugModelPresentation fPresentation;

	public EPLIMarkerAnnotation(IMarker marker)
	{
		super(marker);
	}

	public int getLayer()
	{
		// Fixed layer 4 sets the order in which this annotation is drawn relative to annotations
		// on other layers.
		return 4;
	}

	public void paint(GC gc, Canvas canvas, Rectangle bounds)
	{
		// Only markers of the breakpoint type or its subtypes take the presentation path.
		if (!MarkerUtilities.isMarkerType(getMarker(), IBreakpoint.BREAKPOINT_MARKER))
		{
			super.paint(gc, canvas, bounds);
			return;
		}
		// The presentation is made on the first breakpoint paint and reused for all later paints.
		if (fPresentation == null)
			fPresentation = DebugUITools.newDebugModelPresentation();
		Image image = fPresentation.getImage(getMarker());
		// A breakpoint with no image draws nothing; the image is centered horizontally and aligned
		// to the top of the bounds.
		if (image != null)
			ImageUtilities.drawImage(image, gc, canvas, bounds, SWT.CENTER, SWT.TOP);
	}
}
