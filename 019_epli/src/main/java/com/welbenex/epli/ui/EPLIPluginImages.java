/*
 * Builds image descriptors for the plugin's icons by resolving file names against the bundle's
 * icons/ folder, and hands out SWT images through a shared ImageRegistry created on first use.
 * Descriptors made by createManaged are held in a map under their full prefixed key. When
 * getImageRegistry first runs, it copies them into the new registry and drops the map. If the
 * icons URL cannot be formed, lookups fall back to the missing-image descriptor instead of
 * throwing.
 */
package com.welbenex.epli.ui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class EPLIPluginImages 
{
	
	private final static String NAME_PREFIX = "com.welbenex.epli.ui."; //$NON-NLS-1$
	private final static int NAME_PREFIX_LENGTH = NAME_PREFIX.length();
	
	private static URL fgIconBaseURL;
	private static ImageRegistry fgImageRegistry = null;;
	private static HashMap<String, ImageDescriptor> fgAvoidSWTErrorMap = null;
			
	//------------------------------------------------------------------------------------
	// Gif images
	public static final String IMG_OBJS_GHOST =  NAME_PREFIX + "ghost.gif"; //$NON-NLS-1$
	//Image Descriptors
	public static final ImageDescriptor ERROR_IMG;
	public static final ImageDescriptor NEWPLIPRJ_WIZ;
	public static final ImageDescriptor NEWPLIPRG_WIZ;
	public static final ImageDescriptor NEWPLIINC_WIZ;
	public static final ImageDescriptor DESC_TOOL_GOTO_PREV_ERROR;
	public static final ImageDescriptor DESC_TOOL_GOTO_NEXT_ERROR;
	public static final ImageDescriptor ADD9X9_IMG;
	public static final ImageDescriptor DEL9X9_IMG;
	public static final ImageDescriptor DELALL9X9_IMG;
	


	//------------------------------------------------------------------------------------
	// Base URL of the icons folder
	static 
	{
		// This block must come before the descriptor block below: static initializers run in
		// source order, and create needs fgIconBaseURL. The relative "icons/" resolves against the
		// bundle root entry.
		fgAvoidSWTErrorMap = null;
		try 
		{
			fgIconBaseURL = new URL(EPLIPlugin.getDefault().getBundle().getEntry("/"), "icons/");//$NON-NLS-1$//$NON-NLS-2$
			
		} 
		catch (MalformedURLException e) 
		{
			fgIconBaseURL = null;
		}
	}

	// Misc
	static 
	{
		// Each call passes no subdirectory, so a name such as "error_med.gif" resolves to
		// icons/error_med.gif.
		ERROR_IMG = create(null, "error_med.gif");
		
		NEWPLIPRJ_WIZ = create(null, "newPrjDesc.gif");
		NEWPLIPRG_WIZ = create(null, "newPrgDesc.gif");
		NEWPLIINC_WIZ = create(null, "newIncDesc.gif");
		
		DESC_TOOL_GOTO_PREV_ERROR = create(null, "prev_error_nav.gif");
		DESC_TOOL_GOTO_NEXT_ERROR = create(null, "next_error_nav.gif");
		
		ADD9X9_IMG = create(null, "add9x9.gif");
		DEL9X9_IMG = create(null, "del9x9.gif");
		DELALL9X9_IMG = create(null, "delAll9x9.gif");

	}
	
	public static ImageDescriptor create(String directory, String name) 
	{
		try 
		{
			return ImageDescriptor.createFromURL(makeIconFileURL(directory, name));
		} 
		catch (MalformedURLException e) 
		{
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}
	
	static ImageRegistry getImageRegistry() 
	{

		// Staged descriptors are copied in only when the registry is first created; the map is
		// cleared afterwards.
		if (fgImageRegistry == null) 
		{
			fgImageRegistry = new ImageRegistry();
			if (fgAvoidSWTErrorMap != null)
			{
				Iterator<String> it = fgAvoidSWTErrorMap.keySet().iterator();
				while (it.hasNext()) 
				{
					String key = it.next();
					fgImageRegistry.put(key, (ImageDescriptor) fgAvoidSWTErrorMap.get(key));
				}
			}
			fgAvoidSWTErrorMap = null;
		}
		return fgImageRegistry;
	}	
	
	private static ImageDescriptor createManaged(String directory, String name) 
	{
		try 
		{
			// The name must start with NAME_PREFIX. Its 21 characters are cut off to find the
			// file, so "com.welbenex.epli.ui.ghost.gif" loads icons/ghost.gif but is staged under
			// the full key.
			ImageDescriptor result = ImageDescriptor.createFromURL(makeIconFileURL(directory, name.substring(NAME_PREFIX_LENGTH)));
			if (fgAvoidSWTErrorMap == null) 
			{
				fgAvoidSWTErrorMap = new HashMap<String, ImageDescriptor>();
			}
			fgAvoidSWTErrorMap.put(name, result);
			if (fgImageRegistry != null) 
			{
				EPLIPlugin.log("Image registry already defined");
			}
			return result;
		} 
		catch (MalformedURLException e) 
		{
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}	
	
	public static Image get(String key) 
	{
		return getImageRegistry().get(key);
	}	
	
	private static URL makeIconFileURL(String prefix, String name) throws MalformedURLException 
	{
		// A null base URL, left by the static block when the URL cannot be formed, is reported as
		// MalformedURLException, so callers take their missing-image path.
		if (fgIconBaseURL == null)
		{
			throw new MalformedURLException();
		}
		// With a prefix the parts are joined by a slash, so ("obj16", "a.gif") gives
		// icons/obj16/a.gif; without one, the name sits directly under icons/.
		if (prefix != null) 
		{
			StringBuffer buffer = new StringBuffer(prefix);
			buffer.append('/');
			buffer.append(name);
			return new URL(fgIconBaseURL, buffer.toString());
		}
		return new URL(fgIconBaseURL, name);
	}	
	
	// --------------------------------------------------------------------------------------------------------------
	// Set Action image descriptors
	// --------------------------------------------------------------------------------------------------------------	
	public static void setImageDescriptors(IAction action, String type, String relPath) 
	{
		// All three images are built from relPath. A URL error silently skips the disabled or
		// hover image, while the default image falls back to the missing-image descriptor through
		// create.
		String disName = relPath;
		String eName = relPath;

		// disabled = disabled
		try 
		{
			ImageDescriptor descriptor = ImageDescriptor.createFromURL(makeIconFileURL(null, disName));
			if (descriptor != null) 
			{
				action.setDisabledImageDescriptor(descriptor);
			}
		} 
		catch (MalformedURLException e) 
		{
		}

		// enabled = hover
		try 
		{
			ImageDescriptor descriptor = ImageDescriptor.createFromURL(makeIconFileURL(null, eName));
			if (descriptor != null) 
			{
				action.setHoverImageDescriptor(descriptor);
			}
		} 
		catch (MalformedURLException e) 
		{
		}

		// default = enabled
		action.setImageDescriptor(create(null, relPath));
	}		
	
}
