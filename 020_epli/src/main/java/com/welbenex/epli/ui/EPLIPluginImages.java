/*
 * Builds image descriptors for icons in the plug-in bundle's icons/ folder and hands them to
 * actions or to a shared image registry. The static block resolves the folder's URL once, and
 * every descriptor is built against it; when that URL could not be made, create and createManaged
 * return the missing-image descriptor instead of throwing. Descriptors made through createManaged
 * wait in a side map until the first get call builds the ImageRegistry and copies them into it.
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

public class EPLIPluginImages {


    private static final String NAME_PREFIX= "com.welbenex.epli.ui.";
    /**
     * createManaged strips this many characters from a key to get the file name, so a key such as
     * IMG_OBJS_GHOST leaves ghost.gif.
     */
    private static final int    NAME_PREFIX_LENGTH= NAME_PREFIX.length();
    private static URL           fgIconBaseURL= null;

    public static final String IMG_OBJS_GHOST = NAME_PREFIX + "ghost.gif";

	// Maps: key is fully qualified name
	// (special form for ImageRegistry indifferent to plug-in location)
	// value is the image descriptor of the icon (usually in /icons directory)
	private static ImageRegistry fgImageRegistry = null;
	/**
	 * Holds createManaged descriptors until getImageRegistry copies them into the registry and
	 * drops the map.
	 */
	private static HashMap<String, ImageDescriptor> fgAvoidSWTErrorMap = null;

   static {

      try {
         // The trailing slash in "icons/" makes new URL(base, name) resolve inside the folder
         // instead of replacing its last segment; if this fails, the base stays null and
         // makeIconFileURL throws.
         fgIconBaseURL= new URL(EPLIPlugin.getDefault().getBundle().getEntry("/"), "icons/");
      } catch (MalformedURLException e) {
         // do nothing
      }
   }
   
   /* icons */
   public static final ImageDescriptor ERROR_IMG =     create(null, "error_med.gif");
   // wizard images
   public static final ImageDescriptor NEWPLIPRJ_WIZ =      create(null, "newPrjDesc.gif");
   public static final ImageDescriptor NEWPLIPRG_WIZ =   create(null, "newPrgDesc.gif");
   public static final ImageDescriptor NEWPLIINC_WIZ =   create(null, "newIncDesc.gif");

   /**
    * Java runs static initializers in textual order, so the base URL is already resolved when
    * these create calls run.
    */
   public static final ImageDescriptor DESC_TOOL_GOTO_PREV_ERROR =   create(null, "prev_error_nav.gif");
   public static final ImageDescriptor DESC_TOOL_GOTO_NEXT_ERROR =   create(null, "next_error_nav.gif");

   public static final ImageDescriptor ADD9X9_IMG =   create(null, "add9x9.gif");
   public static final ImageDescriptor DEL9X9_IMG =   create(null, "del9x9.gif");
   public static final ImageDescriptor DELALL9X9_IMG =   create(null, "delAll9x9.gif");

   public static final ImageDescriptor SET_HITCOUNT_ENABLED =   create(null, "sethitcount_co_c.gif");
   public static final ImageDescriptor SET_HITCOUNT_DISABLED =   create(null, "sethitcount_co_d.gif");


   /**
    * A null subDirectory means the icon sits directly in icons/; a bad URL returns the
    * missing-image descriptor, never null.
    */
   public static ImageDescriptor create(String subDirectory, String name) {
	      try {
	         return ImageDescriptor.createFromURL(makeIconFileURL(subDirectory, name));
	      } catch (MalformedURLException e) {
	         return ImageDescriptor.getMissingImageDescriptor();
	      }
	   }

   /**
    * The registry is built on the first call only, so pending descriptors are copied in just once.
    */
   static ImageRegistry getImageRegistry() {
		if (fgImageRegistry == null) {
			fgImageRegistry = new ImageRegistry();
			if (fgAvoidSWTErrorMap != null) {
				for (Iterator<String> iter= fgAvoidSWTErrorMap.keySet().iterator(); iter.hasNext();) {
					String key= iter.next();
					ImageDescriptor descriptor= fgAvoidSWTErrorMap.get(key);
					fgImageRegistry.put(key, descriptor);
				}
			}
			fgAvoidSWTErrorMap= null;
		}
		return fgImageRegistry;
	}

   private static ImageDescriptor createManaged(String subDirectory, String name) {
		try {
			ImageDescriptor result = ImageDescriptor.createFromURL(makeIconFileURL(subDirectory, name.substring(NAME_PREFIX_LENGTH)));
			if (fgAvoidSWTErrorMap == null) {
				fgAvoidSWTErrorMap= new HashMap<String, ImageDescriptor>();
			}
			fgAvoidSWTErrorMap.put(name, result);
			// The descriptor is still returned and kept in the pending map; the registry only gets
			// a log message.
			if (fgImageRegistry != null) {
				EPLIPlugin.log("Image registry already defined");
			}
			return result;
		} catch (MalformedURLException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}

   public static Image get(String key) {
		return getImageRegistry().get(key);
	}
   
   /**
    * For subDirectory "wizards" and name "x.gif" this resolves to icons/wizards/x.gif under the
    * bundle root.
    */
   private static URL makeIconFileURL(String subDirectory, String name) throws MalformedURLException {
	      if (fgIconBaseURL == null)
	         throw new MalformedURLException();
	      if (subDirectory != null ) {
	         StringBuffer buffer = new StringBuffer(subDirectory);
	         buffer.append('/');
	         buffer.append(name);
	         return new URL(fgIconBaseURL, buffer.toString());
	      }
	      return new URL(fgIconBaseURL, name);
	   }
	   /**
	    * Sets the enabled, disabled, and hover image descriptors for the given
	    * action, all from the same icon in the icons location.
	    *
	    * @param action the action to set the images for
	    * @param type not used
	    * @param name name of the icon
	    */
	   public static void setImageDescriptors(IAction action, String type, String name) {
	      // The disabled and hover images reuse the same icon; if its URL fails, that image is
	      // simply left unset.
	      try {
	         ImageDescriptor id = ImageDescriptor.createFromURL(makeIconFileURL(null, name));
	         if (id != null)
	            action.setDisabledImageDescriptor(id);
	      } catch (MalformedURLException e) {
	      }

	      try {
	         ImageDescriptor id = ImageDescriptor.createFromURL(makeIconFileURL(null, name));
	         if (id != null)
	            action.setHoverImageDescriptor(id);
	      } catch (MalformedURLException e) {
	      }

	      // The main image uses create, so a failed URL still sets the missing-image descriptor.
	      action.setImageDescriptor(create(null, name));
	   }


}
