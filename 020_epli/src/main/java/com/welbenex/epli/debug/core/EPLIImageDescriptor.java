/*
 * Draws the base image at its 100% data and then adds overlays chosen by the flag bits. The size
 * is read once from the base image and cached. Equality and the hash depend only on the base
 * descriptor and the flags, so an image cache keyed by descriptor treats two descriptors with the
 * same base and flags as one entry.
 */
package com.welbenex.epli.debug.core;

import org.eclipse.jdt.internal.debug.ui.JavaDebugImages;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * A debug element or breakpoint image with its adornments: 1 out of synch, 2 may be out of synch,
 * 0x04 installed, 0x40 conditional (0x20 enabled picks the overlay variant).
 */
public class EPLIImageDescriptor extends CompositeImageDescriptor
{
	private ImageDescriptor fBaseImage;
	private int fFlags;
	/**
	 * Null until getSize is first called; after that it holds the base image's size.
	 */
	private Point fSize;

	public EPLIImageDescriptor(ImageDescriptor baseImage, int flags)
	{
		fBaseImage = baseImage;
		fFlags = flags;
	}

	protected Point getSize()
	{
		if (fSize == null)
		{
			ImageData data = fBaseImage.getImageData(100);
			fSize = new Point(data.width, data.height);
		}
		return fSize;
	}

	protected void drawCompositeImage(int width, int height)
	{
		drawImage(fBaseImage.getImageData(100), 0, 0);
		// The enabled bit draws nothing on its own; it only chooses between the enabled and
		// disabled variants of the overlays below.
		boolean enabled = (fFlags & 0x20) != 0;
		// The installed overlay is drawn at the bottom edge (top is false); the conditional and
		// synch overlays are drawn at the top edge.
		if ((fFlags & 0x04) != 0)
			drawOverlay(enabled ? JavaDebugImages.IMG_OVR_BREAKPOINT_INSTALLED : JavaDebugImages.IMG_OVR_BREAKPOINT_INSTALLED_DISABLED, false);
		if ((fFlags & 0x40) != 0)
			drawOverlay(enabled ? JavaDebugImages.IMG_OVR_CONDITIONAL_BREAKPOINT : JavaDebugImages.IMG_OVR_CONDITIONAL_BREAKPOINT_DISABLED, true);
		// Out of synch takes precedence: with flags 3, only the out-of-synch overlay is drawn.
		if ((fFlags & 1) != 0)
			drawOverlay(JavaDebugImages.IMG_OVR_OUT_OF_SYNCH, true);
		else if ((fFlags & 2) != 0)
			drawOverlay(JavaDebugImages.IMG_OVR_MAY_BE_OUT_OF_SYNCH, true);
	}

	private void drawOverlay(String key, boolean top)
	{
		ImageDescriptor overlay = JavaDebugImages.getImageDescriptor(key);
		// If the key has no descriptor, the overlay is skipped instead of failing the whole image.
		if (overlay == null)
			return;
		ImageData data = overlay.getImageData(100);
		if (data != null)
			drawImage(data, 0, top ? 0 : getSize().y - data.height);
	}

	public boolean equals(Object object)
	{
		if (!(object instanceof EPLIImageDescriptor))
			return false;
		EPLIImageDescriptor other = (EPLIImageDescriptor) object;
		return fBaseImage.equals(other.fBaseImage) && fFlags == other.fFlags;
	}

	public int hashCode()
	{
		// Equal descriptors get equal hashes, which equals requires; OR-ing in the flags only
		// affects how the hashes spread.
		return fBaseImage.hashCode() | fFlags;
	}
}
