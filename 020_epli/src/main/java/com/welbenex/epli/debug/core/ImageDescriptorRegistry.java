/*
 * Caches SWT images by descriptor on the plugin's standard display, with access synchronized. The
 * images it returns stay owned by the registry and are freed when dispose is called.
 */
package com.welbenex.epli.debug.core;

import com.welbenex.epli.ui.EPLIPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Creates each image once per descriptor and disposes them all together.
 */
public class ImageDescriptorRegistry
{
	/**
	 * Lookups rely on the descriptors' equals and hashCode, so equal EPLIImageDescriptors share
	 * one image.
	 */
	private Map<ImageDescriptor, Image> fRegistry = new HashMap<ImageDescriptor, Image>();

	public synchronized Image get(ImageDescriptor descriptor)
	{
		if (descriptor == null)
			descriptor = ImageDescriptor.getMissingImageDescriptor();
		Image image = fRegistry.get(descriptor);
		if (image == null)
		{
			image = descriptor.createImage(true, EPLIPlugin.getStandardDisplay());
			fRegistry.put(descriptor, image);
		}
		return image;
	}

	public synchronized void dispose()
	{
		for (Iterator<Image> it = fRegistry.values().iterator(); it.hasNext();)
			it.next().dispose();
		// After the map is cleared, the next get call creates a fresh image.
		fRegistry.clear();
	}
}
