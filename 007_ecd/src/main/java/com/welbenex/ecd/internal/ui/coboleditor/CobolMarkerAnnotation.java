/*
 * Marker annotation that paints itself in the ruler with the image the debug UI's model
 * presentation gives for its marker. The presentation is created lazily, either in initialize for
 * breakpoint markers or on the first paint, and is then kept for the annotation's life.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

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

public class CobolMarkerAnnotation
					extends MarkerAnnotation
					implements IAnnotationPresentation
{
	private IDebugModelPresentation fPresentation;


	public CobolMarkerAnnotation (IMarker marker)
	{
		super (marker);
	}

	/**
	 * Any marker with invalid <code>line</code>
	 * or <code>charStart</code> attribute have an unknown image.
	 *
	 * @see org.eclipse.ui.texteditor.MarkerAnnotation#getUnknownImageName(org.eclipse.core.resources.IMarker)
	 */
	protected String getUnknownImageName (IMarker marker)
	{
		return "com.welbenex.ecd.ui.ghost.gif";  //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.IAnnotationPresentation#getLayer()
	 */
	public int getLayer ()
	{
		// Annotations on higher layers are drawn above those on lower ones, so this value places
		// these markers relative to other ruler annotations.
		return 4;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.IAnnotationPresentation#paint(org.eclipse.swt.graphics.GC,
	    org.eclipse.swt.widgets.Canvas, org.eclipse.swt.graphics.Rectangle)
	 */
	public void paint (GC gc, Canvas canvas, Rectangle bounds)
	{
		IMarker marker = getMarker ();

		if (fPresentation == null)
		{
			fPresentation = DebugUITools.newDebugModelPresentation ();
		}

		Image image = fPresentation.getImage (marker);

		// When the presentation offers no image for the marker, nothing is drawn and the ruler
		// cell stays empty.
		if (image != null)
		{
			// The image is centred horizontally and aligned to the top of the given bounds.
			ImageUtilities.drawImage (image, gc, canvas, bounds,
				SWT.CENTER, SWT.TOP);

		}
	}

	protected void initialize ()
	{
		IMarker marker = getMarker ();

		// Only breakpoint markers get the presentation eagerly; any other marker gets it on its
		// first paint.
		if (MarkerUtilities.isMarkerType (marker, IBreakpoint.BREAKPOINT_MARKER) &&
			fPresentation == null)
		{
			fPresentation = DebugUITools.newDebugModelPresentation ();
		}
	}
}
