package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.IO;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.jfc.LBitmap;
import com.welbenex.ecs.jfc.LComponent;
import com.welbenex.ecs.jfc.LMenu;
import com.welbenex.ecs.jfc.LMessageBox;
import com.welbenex.ecs.jfc.LWindow;
import com.welbenex.ecs.util.Utils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.SystemColor;

import javax.swing.JColorChooser;
import javax.swing.JPopupMenu;

/**
 * The class W includes classes that support calls to the C$W routines.
 */
public class W {
	/**
	 * The class BITMAP supports the C$WBITMAP routine.
	 */
	public static class BITMAP implements ICallableProgramGiving {
		/**
		 * C$WBITMAP operation codes
		 */
		public static final int WBITMAP_DISPLAY = 1;
		public static final int WBITMAP_DESTROY = 2;
		public static final int WBITMAP_LOAD = 3;

		/**
		 * C$WBITMAP WBITMAP-NO-FILL
		 */
		public static final int WBITMAP_NO_FILL = 1;

		/**
		 * C$WBITMAP WBERR-UNSUPPORTED
		 */
		public static final int WBERR_UNSUPPORTED = 0;

		/**
		 * C$WBITMAP WBERR-FILE-ERROR
		 */
		public static final int WBERR_FILE_ERROR = -1;

		/**
		 * C$WBITMAP WBERR-NO-MEMORY
		 */
		public static final int WBERR_NO_MEMORY = -2;

		/**
		 * C$WBITMAP WBERR-NOT-BITMAP
		 */
		public static final int WBERR_NOT_BITMAP = -3;

		/**
		 * C$WBITMAP WBERR-FORMAT-UNSUPPORTED
		 */
		public static final int WBERR_FORMAT_UNSUPPORTED = -4;

		/**
		 * C$WBITMAP WBERR-MISSING-DLL
		 */
		public static final int WBERR_MISSING_DLL = -5;

		/**
		 * C$WBITMAP is called.
		 * 
		 * @param param parameter list
		 * @return return value
		 */
		public Object callGiving(parameterList param) {
			
			// An empty or absent list gives WBERR-UNSUPPORTED instead of reaching getInt(0); the
			// size check below is then always true.
			if(param == null || param.size() < 1)
				return new Numeric(WBERR_UNSUPPORTED);
			
			if(param.size() >= 1) {
				int opcode = param.getInt(0);
				// Operation codes 1 to 3 select display, destroy and load; any other code falls
				// through to WBERR-UNSUPPORTED.
				switch(opcode) {
				case WBITMAP_DESTROY:
					return destroy(param);
				case WBITMAP_DISPLAY:
					return display(param);
				case WBITMAP_LOAD:
					return load(param);
				default:
				}
				
			}
			return new Numeric(WBERR_UNSUPPORTED);

		}

		/**
		 * Display needs operation, file name, row and column (four parameters). With fewer, or
		 * with a null name, it returns null rather than an error code.
		 */
		private Object display(parameterList param) {

			if (param.size() >= 4) {
				String filename = param.getString(1);
				if(filename == null)
					return null;
				double row = param.getDouble(2);
				double col = param.getDouble(3);

				try {
					// If the image cannot be decoded, the image object stays null and the caller
					// gets WBERR-NOT-BITMAP. Other exceptions while loading or adding become
					// WBERR-FORMAT-UNSUPPORTED.
					LBitmap bitmap = new LBitmap(filename);

					if (bitmap.getImageObject() == null)
						return new Numeric(WBERR_NOT_BITMAP);

					((Container) IO.current().getIOHandle().getComponent())
							.add(bitmap);
					// Position is set after the bitmap joins the current window's container. Row
					// and column stay doubles, so fractional cell positions pass through.
					bitmap.setLine(row);
					bitmap.setColumn(col);

					// On success the caller gets a new handle number for the bitmap, which WBITMAP
					// DESTROY later takes as parameter 1.
					return new Numeric(
							new Handle(bitmap).getHandleNumber()
							);

				} catch (OutOfMemoryError outOfMemory) {
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
					// map to WBERR-NO-MEMORY.
					return new Numeric(WBERR_NO_MEMORY);
				} catch (Exception otherException) {
					return new Numeric(WBERR_FORMAT_UNSUPPORTED);
				}

			}
			return null;
		}

		/**
		 * WBITMAP DESTROY
		 */

		private Object destroy(parameterList param) {
			// Any failure, such as a missing parameter or an unknown handle, is swallowed. Destroy
			// always returns null.
			try {
				int handleNumber = param.getInt(1);
				Handle.destroy(handleNumber);
			} catch (Throwable ignore) {
			}
			return null;
		}
		
		/**
		 * WBITMAP LOAD
		 */
		private Object load( parameterList param ) {
			try {
				String name = param.getString(1);
				if( name == null)
				  return null;
				LBitmap bitmap = new LBitmap(name);
				if (bitmap.getImageObject() == null)
					return new Numeric(WBERR_FILE_ERROR);
				Handle h = new Handle(bitmap);
				if( h == null )
					return null;
				// bitmap is now the default bitmap
				int n = h.getHandleNumber();
				// The default is set before the number is returned, so the new bitmap is the
				// default as soon as the caller sees its handle.
				LBitmap.setDefaultBitmapHandle(n);
				return new Numeric(n);
			} catch(Throwable t) {
				return null;
			}
			
		}

		/**
		 * Call C$WBITMAP without parameters
		 * 
		 * @return return value
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * C$WBITMAP Called without parameters and return value
		 * 
		 */
		public void call() {
			call(null);
		}

		/**
		 * Call with parameters and no return value.
		 * 
		 * @param parameters parameter list
		 */
		public void call(parameterList parameters) {
			this.callGiving(parameters);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}
	}

	/**
	 * The class FONT supports calls to the C$WFONT routine.
	 */
	public static class FONT implements ICallableProgramGiving {
		/**
		 * C$WFONT return value.
		 */
		public static final int WFONT_SUPPORTED = 1;

		/**
		 * C$WFONT operation codes
		 */
		public static final int WFONT_CHOOSE_FONT = 2;
		public static final int WFONT_GET_FONT = 101;
		public static final int WFONT_GET_CLOSEST_FONT = 102;
		public static final int WFONT_DESCRIBE_FONT = 106;

		/**
		 * C$WFONT font feature.
		 */
		public static final int WFONT_FONT_SUPPORT = 1;
		public static final int WFONT_FULL_SUPPORT = 2;

		/**
		 * C$WFONT WFONTERR-UNSUPPORTED
		 */
		public static final int WFONTERR_UNSUPPORTED = 0;

		/**
		 * C$WFONT WFONTERR-CANCELLED
		 */
		public static final int WFONTERR_CANCELLED = -1;

		/**
		 * C$WFONT WFONTERR-FONT-NOT-FOUND
		 */
		public static final int WFONTERR_FONT_NOT_FOUND = -2;

		/**
		 * C$WFONT WFONTERR-INVALID-HANDLE
		 */
		public static final int WFONTERR_INVALID_HANDLE = -3;

		/**
		 * C$WFONT WFCHOOSE-FIXED-ONLY
		 */
		public static final int WFCHOOSE_FIXED_ONLY = 0x0001;

		/**
		 * C$WFONT WFCHOOSE-INITIALIZE
		 */
		public static final int WFCHOOSE_INITIALIZE = 0x0002;

		/**
		 * C$WFONT WFCHOOSE-EFFECTS-OK
		 */
		public static final int WFCHOOSE_EFFECTS_OK = 0x0004;

		/**
		 * C$WFONT is called.
		 * 
		 * @param param parameter list
		 * @return whatever C$WFONT returns
		 */
		public Object callGiving(parameterList param) {

			// A missing role stays 0, which matches no case and ends in a return of 0
			// (unsupported).
			int role = 0;
			if (param.size() > 0)
				role = param.getInt(0);

			// Parameter 1 carries the font handle. WFONT-DESCRIBE-FONT reads it, and the GET cases
			// overwrite it with the new handle.
			int found_handle = 0;
			if (param.size() > 1)
				found_handle = param.getInt(1);

			// If we support role, we return its value,
			// if we dont, we return 0.

			int found_result = 0;

			switch (role) {
			case WFONT_SUPPORTED:
				return new Numeric(WFONT_FONT_SUPPORT);
			case WFONT_CHOOSE_FONT:
				return new Numeric(WFONTERR_UNSUPPORTED);
			case WFONT_GET_FONT:
			case WFONT_GET_CLOSEST_FONT:
				try {
					// Font record layout after 6 reserved characters: name in 33 characters, one
					// unread character, then size, bold flag and italic flag. Each of the last
					// three is one character, read as its low byte.
					String data = param.getString(2);
					data = data.substring(6); // skip over reserved
					String fontName = (data.substring(0, 33)).trim();
					// Offsets here are relative to the record after the reserved prefix, so size
					// is at 34, i.e. absolute character 40.
					int fontSize = data.charAt(34) & 0xFF;
					int bold = data.charAt(35) & 0xFF;
					int italic = data.charAt(36) & 0xFF;
					int fontStyle = 0;
					if (bold != 0)
						fontStyle |= Font.BOLD;
					if (italic != 0)
						fontStyle |= Font.ITALIC;
					// Sizes 0 and 1 are treated as unset and become 12 points.
					if (fontSize < 2)
						fontSize = 12;
					Font f = Handle.getFont(fontName, fontStyle, fontSize);
					Handle h = new Handle(f);
					found_handle = h.getHandleNumber();
					// The new handle is written back into parameter 1. A short record or any other
					// failure gives WFONTERR-FONT-NOT-FOUND.
					param.setParameter(1, found_handle);
					return new Numeric(WFONT_FONT_SUPPORT);
				} catch (Throwable t) {
					return new Numeric(WFONTERR_FONT_NOT_FOUND);
				}
			case WFONT_DESCRIBE_FONT:
				try {
					// An unknown handle, or a handle that does not hold a Font, lands in the catch
					// and returns WFONTERR-INVALID-HANDLE.
					Handle h = Handle.getHandle(found_handle);
					Font f = (Font) (h.getObject());
					if (param.size() > 2) {
						FontMetrics fm = Utils.getFontMetrics(f);
						boolean fixedPitch = true;
						// The font counts as fixed pitch only if characters 1 to 127 all have the
						// same width as character 0.
						int q = fm.charWidth(0);
						for (int i = 1; i < 128; i++)
							if (fm.charWidth(i) != q) {
								fixedPitch = false;
								break;
							}
						// Builds the same layout the GET cases read: 6 NULs, name padded or cut to
						// 33 characters, a 1, size, bold, italic, two NULs, the fixed-pitch flag
						// and a final NUL. That is 47 characters in all. Size keeps only its low
						// byte, so 300 points would be stored as 44.
						String data = "\0\0\0\0\0\0" + // skip over reserved
								((f.getName() + "                                 ")
										.substring(0, 33))
								+ (char) 1 + (char) (f.getSize() & 0xFF)
								+ (char) (f.isBold() ? 1 : 0)
								+ (char) (f.isItalic() ? 1 : 0) + "\0\0"
								+ (char) (fixedPitch ? 1 : 0) + "\0";
						// The description is written only when a third parameter exists. Otherwise
						// the call just validates the handle.
						param.setParameter(2, data);
					}

				} catch (Throwable t) {
					return new Numeric(WFONTERR_INVALID_HANDLE);
				}
				return new Numeric(WFONT_FONT_SUPPORT);
			}
			// Roles with no case end here with 0, which equals the unsupported value.
			return new Numeric(found_result);
		}

		/**
		 * Call C$WFONT without parameters
		 * 
		 * @return return value
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * C$WFONT Called without parameters and return value
		 * 
		 */
		public void call() {
			call(null);
		}

		/**
		 * Call with parameters and no return value.
		 * 
		 * @param parameters parameter list
		 */
		public void call(parameterList parameters) {
			this.callGiving(parameters);
		}
		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}
	}

	/**
	 * This implements the C$WFORGET service.
	 */
	public static class FORGET implements ICallableProgramGiving {
		/**
		 * Calls C$WFORGET.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return null always
		 */
		public Object callGiving(parameterList parameters) {
			return null;
		}

		/**
		 * Calls C$WFORGET without parameters.
		 * 
		 * @return null always
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * Calls C$WFORGET with parameters.
		 * 
		 * @param parameters the Array of parameters
		 */
		public void call(parameterList parameters) {
			callGiving(parameters);
		}

		/**
		 * Calls C$WFORGET without parameters and no return value.
		 */
		public void call() {
			call(null);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}
	}

	/**
	 * This implements the C$WGETC service.
	 */
	public static class GETC implements ICallableProgramGiving {
		/**
		 * Calls C$WGETC.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return null always
		 */
		public Object callGiving(parameterList parameters) {
			return null;
		}

		/**
		 * Calls C$WGETC without parameters.
		 * 
		 * @return null always
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * Calls C$WGETC with parameters.
		 * 
		 * @param parameters the Array of parameters
		 */
		public void call(parameterList parameters) {
			callGiving(parameters);
		}

		/**
		 * Calls C$WGETC without parameters and no return value.
		 */
		public void call() {
			call(null);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}
	}

	/**
	 * This implements the C$WKEYBUF service.
	 */
	public static class KEYBUF implements ICallableProgramGiving {
		/**
		 * Calls C$WKEYBUF.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return null always
		 */
		public Object callGiving(parameterList parameters) {
			return null;
		}

		/**
		 * Calls C$WKEYBUF without parameters.
		 * 
		 * @return null always
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * Calls C$WKEYBUF with parameters.
		 * 
		 * @param parameters the Array of parameters
		 */
		public void call(parameterList parameters) {
			callGiving(parameters);
		}

		/**
		 * Calls C$WKEYBUF without parameters and no return value.
		 */
		public void call() {
			call(null);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}
	}

	/**
	 * This implements the C$WMENU service.
	 */
	public static class MENU implements ICallableProgramGiving {

		/**
		 * MENU Role codes
		 */

		public static final int WMENU_NEW = 1;
		public static final int WMENU_DESTROY = 2;
		public static final int WMENU_ADD = 3;
		public static final int WMENU_CHANGE = 4;
		public static final int WMENU_DELETE = 5;
		public static final int WMENU_CHECK = 6;
		public static final int WMENU_UNCHECK = 7;
		public static final int WMENU_ENABLE = 8;
		public static final int WMENU_DISABLE = 9;
		public static final int WMENU_SHOW = 10;
		public static final int WMENU_GET_MENU = 11;
		public static final int WMENU_INPUT = 12;
		public static final int WMENU_BLOCK = 13;
		public static final int WMENU_UNBLOCK = 14;
		public static final int WMENU_GET_BLOCK = 15;
		public static final int WMENU_SET_BLOCK = 16;
		public static final int WMENU_RELEASE = 17;
		public static final int WMENU_GET_CONFIGURATION = 18;
		public static final int WMENU_SET_CONFIGURATION = 19;
		public static final int WMENU_REFRESH = 20;
		public static final int WMENU_DESTROY_DELAYED = 21;
		public static final int WMENU_GET_DELAYED_FLAG = 22;
		public static final int WMENU_SET_DELAYED_FLAG = 23;
		public static final int WMENU_NEW_POPUP = 26;
		public static final int WMENU_POPUP = 27;
		public static final int W_UNCHECKED = 0x0000;
		public static final int W_CHECKED = 0x0001;
		public static final int W_ENABLED = 0x0000;
		public static final int W_DISABLED = 0x0010;
		public static final int W_SEPARATOR = 0x0100;
		
		/**
		 * Item code for static menu
		 */
		public static final int MENU_IS_STATIC = 0;
		
		/**
		 * Item code for popup menu
		 */
		public static final int MENU_IS_POPUP = 1;

		/**
		 * Calls C$WMENU.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return a value depending on the function
		 */
		public Object callGiving(parameterList parameters) {
			// Any Throwable from a handler, such as a bad handle or a failed cast, becomes a
			// default Numeric. Unknown operations return null instead.
			try {
				int operation = 0;
				if (parameters.size() > 0)
					operation = parameters.getInt(0);
				switch (operation) {
				case WMENU_NEW:
					return newMenu(parameters);
				case WMENU_DESTROY:
					return destroyMenu(parameters);
				case WMENU_ADD:
					return addMenu(parameters);
				case WMENU_CHANGE:
					return changeMenu(parameters);
				case WMENU_DELETE:
					return deleteMenu(parameters);
				case WMENU_CHECK:
					return checkMenu(parameters);
				case WMENU_UNCHECK:
					return uncheckMenu(parameters);
				case WMENU_ENABLE:
					return enableMenu(parameters);
				case WMENU_DISABLE:
					return disableMenu(parameters);
				case WMENU_SHOW:
					return showMenu(parameters);
				case WMENU_GET_MENU:
					return getMenu(parameters);
				case WMENU_INPUT:
					return inputMenu(parameters);
				case WMENU_BLOCK:
					return blockMenu(parameters);
				case WMENU_UNBLOCK:
					return unblockMenu(parameters);
				case WMENU_GET_BLOCK:
					return getBlockMenu(parameters);
				case WMENU_SET_BLOCK:
					return setBlockMenu(parameters);
				case WMENU_RELEASE:
					return releaseMenu(parameters);
				case WMENU_GET_CONFIGURATION:
					return getConfigurationMenu(parameters);
				case WMENU_SET_CONFIGURATION:
					return setConfigurationMenu(parameters);
				case WMENU_REFRESH:
					return refreshMenu(parameters);
				case WMENU_DESTROY_DELAYED:
					return destroyDelayedMenu(parameters);
				case WMENU_GET_DELAYED_FLAG:
					return getDelayedMenu(parameters);
				case WMENU_SET_DELAYED_FLAG:
					return setDelayedMenu(parameters);
				case WMENU_NEW_POPUP:
					return newPopupMenu(parameters);
				case WMENU_POPUP:
					return popupMenu(parameters);

				}
				return null;
			} catch (Throwable e) {
				return new Numeric();
			}
		}

		/**
		 * Calls C$WMENU without parameters.
		 * 
		 * @return 0
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * Calls C$WMENU with parameters.
		 * 
		 * @param parameters the Array of parameters
		 */
		public void call(parameterList parameters) {
			callGiving(parameters);
		}

		/**
		 * Calls C$WMENU without parameters and no return value.
		 */
		public void call() {
			call(null);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}

		/**
		 * Creates a new pulldown menu.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return a Numeric value with the menu handle number
		 */
		public Object newMenu(parameterList parameters) {
			// The menu prefers menu-bar placement. Pop-up menus come from newPopupMenu, which
			// differs only in setPreferPopup.
			LMenu menu = new LMenu();
			menu.setPreferMenuBar();
			menu.setJMenu();
			return new Numeric(new Handle(menu).getHandleNumber());
		}

		/**
		 * Creates a new popup menu.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return a Numeric value with the menu handle number
		 */
		public Object newPopupMenu(parameterList parameters) {
			LMenu menu = new LMenu();
			menu.setPreferPopup();
			menu.setJMenu();
			return new Numeric(new Handle(menu).getHandleNumber());
		}

		/**
		 * Destroys a pulldown or popup menu.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object destroyMenu(parameterList parameters) {
			// Returns the destroyed handle number. An unknown handle throws and turns into the
			// dispatcher's default Numeric.
			int handleNumber = parameters.getInt(1);
			Handle.getHandle(handleNumber).destroy();
			return new Numeric(handleNumber);
		}

		/**
		 * Adds an item to a pulldown or popup menu.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object addMenu(parameterList parameters) {
			// Find the menu handle from the parameters
			int handleNumber = parameters.getInt(1);
			Handle menuHandle = Handle.getHandle(handleNumber);
			LMenu lmenu = (LMenu) menuHandle.getComponent();
			// Get the item position and flags.
			int position = parameters.getInt(2);
			int flags = parameters.getInt(3);
			// Get the text and id.

			String text = null;
			if (parameters.size() > 4)
				text = parameters.getString(4);
			if (text != null) {
				// The text holds a backslash followed by t as two characters, not a tab character.
				// Text from that marker on is dropped, so "Open\tCtrl+O" becomes "Open". A marker
				// at index 0 leaves empty text.
				int tabIndex = text.indexOf("\\t");
				if (tabIndex >= 0) {// delete the tab part
					// A marker preceded by another backslash is escaped and kept in the text.
					if (tabIndex <= 0 || text.charAt(tabIndex - 1) != '\\') {
						text = text.substring(0, tabIndex);
					}
				}
			} else
				text = "";
			// An id of -1, the default when parameter 5 is absent, leaves the item without an id.
			int id = -1;
			int submenu = 0;
			if (parameters.size() > 5)
				id = parameters.getInt(5);
			if (parameters.size() > 6)
				submenu = parameters.getInt(6);
			// Use the flags to open up the menu.
			if ((flags & W_SEPARATOR) == W_SEPARATOR) {
				lmenu.setSeparator();
			} else {
				// A nonzero submenu handle attaches that menu as a cascade. Otherwise a plain item
				// is created.
				if( submenu != 0 ) {
					lmenu.setItemToAdd(text, position, submenu);										
				} else {
					lmenu.setCreateMorphable(true);
					lmenu.setItemToAdd(text, position);					
				}
				// W-ENABLED is 0, so only the W-DISABLED bit has an effect.
				if ((flags & W_DISABLED) == W_DISABLED) {
					lmenu.setEnabled(false);
				}
			}

			// Associate the ID with the item, unless id is -1.
			if (id >= 0)
				lmenu.setId(id);

			// See if item is to be AcuCobol style checked, and set up
			// callback if so.

			if ((flags & W_CHECKED) == W_CHECKED)
				lmenu.setAcuCheck(true);
			return new Numeric(handleNumber);
		}

		/**
		 * Changes a pulldown or popup menu item. Not supported.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object changeMenu(parameterList parameters) {
			return null;
		}

		/**
		 * Removes an item from a pulldown or popup menu. Not supported.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object deleteMenu(parameterList parameters) {
			return null;
		}

		/**
		 * Checks a pulldown or popup menu item.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object checkMenu(parameterList parameters) {
			// Check, uncheck, enable and disable all take the menu handle in parameter 1 and the
			// item id in parameter 2.
			Handle menuHandle = Handle.getHandle(parameters.getInt(1));
			int id = parameters.getInt(2);
			LMenu lmenu = (LMenu) menuHandle.getComponent();
			lmenu.check(id, true);
			return new Numeric();
		}

		/**
		 * Unchecks a pulldown or popup menu item.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object uncheckMenu(parameterList parameters) {
			Handle menuHandle = Handle.getHandle(parameters.getInt(1));
			int id = parameters.getInt(2);
			LMenu lmenu = (LMenu) menuHandle.getComponent();
			lmenu.check(id, false);
			return new Numeric();
		}

		/**
		 * Enables a pulldown or popup menu item.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object enableMenu(parameterList parameters) {
			Handle menuHandle = Handle.getHandle(parameters.getInt(1));
			int id = parameters.getInt(2);
			LMenu lmenu = (LMenu) menuHandle.getComponent();
			lmenu.enable(id, true);
			return new Numeric();
		}

		/**
		 * Disables a pulldown or popup menu item.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object disableMenu(parameterList parameters) {
			Handle menuHandle = Handle.getHandle(parameters.getInt(1));
			int id = parameters.getInt(2);
			LMenu lmenu = (LMenu) menuHandle.getComponent();
			lmenu.enable(id, false);
			return new Numeric();
		}

		/**
		 * Shows a pulldown or popup menu.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object showMenu(parameterList parameters) {
			Handle menuHandle = Handle.getHandle(parameters.getInt(1));
			// Installs the menu on the current window. releaseMenu passes null to remove it.
			IO.current().getIOHandle().setMenu(menuHandle);
			return new Numeric();
		}

		/**
		 * Gets the current pulldown menu.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object getMenu(parameterList parameters) {
			// Assumes the current I/O component is an LWindow. Otherwise the cast fails and the
			// dispatcher returns its default.
			return new Numeric(
				((LWindow) (IO.current().getIOHandle().getComponent()))
						.getMenuHandle().getHandleNumber());
		}

		/**
		 * Menu input, not supported.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object inputMenu(parameterList parameters) {
			return null;
		}

		/**
		 * Turns on mouse blocking.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object blockMenu(parameterList parameters) {
			LMenu.setBlocking(true);
			return new Numeric();
		}

		/**
		 * Turns off mouse blocking.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object unblockMenu(parameterList parameters) {
			LMenu.setBlocking(false);
			return new Numeric();
		}

		/**
		 * Returns the mouse blocking count.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object getBlockMenu(parameterList parameters) {
			return new Numeric(LMenu.getBlockingCount());
		}

		/**
		 * Sets the mouse blocking count.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object setBlockMenu(parameterList parameters) {
			// Returns the count read back after setting, not the value passed in.
			LMenu.setBlockingCount(parameters.getInt(1));
			return new Numeric(LMenu.getBlockingCount());
		}

		/**
		 * Releases the current pulldown menu.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object releaseMenu(parameterList parameters) {
			IO.current().getIOHandle().setMenu(null);
			return new Numeric();
		}

		/**
		 * Gets the configuration of pulldown menus. This is not supported.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object getConfigurationMenu(parameterList parameters) {
			// Just return a 'failure'
			return new Numeric();
		}

		/**
		 * Sets the configuration of pulldown menus. This is not supported.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object setConfigurationMenu(parameterList parameters) {
			// Just return a 'failure'
			return new Numeric();
		}

		/**
		 * Performs a repaint on a menu item.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object refreshMenu(parameterList parameters) {
			try {
				// Repaint failures, including unknown handles, are ignored, and the call still
				// returns a default Numeric.
				Handle.getHandle(parameters.getInt(1)).getComponent().repaint();
			} catch (Exception e) { /* Ignore problems */
			}
			return new Numeric();
		}

		/**
		 * Destroys a delayed destroy menu.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object destroyDelayedMenu(parameterList parameters) {
			// Delayed destruction is not tracked; the menu is destroyed immediately.
			return destroyMenu(parameters);
		}

		/**
		 * Gets the delayed destroy flag. This is not supported.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object getDelayedMenu(parameterList parameters) {
			return null;
		}

		/**
		 * Sets the delayed destroy flag. This is not supported.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object setDelayedMenu(parameterList parameters) {
			return null;
		}

		/**
		 * Show a Popup menu.
		 * 
		 * @param parameters the Array of parameters
		 */
		public Object popupMenu(parameterList parameters) {
			try {
				int handleNumber = parameters.getInt(1);
				Handle h = Handle.getHandle(handleNumber);
				JPopupMenu popupMenu = ((LMenu) h.getComponent())
						.getJPopupMenu();
				// Coordinates shift down by one before show. With x given and no y, y stays -1 and
				// the menu is shown at -2.
				int x = -1, y = -1;
				if (parameters.size() >= 3)
					x = parameters.getInt(2);
				if (parameters.size() >= 4)
					y = parameters.getInt(3);
				// With no usable x the menu is only made visible at its current location.
				if (x >= 0) {
					popupMenu.show(null, x - 1, y - 1);
				} else {
					popupMenu.setVisible(true);
				}

			} catch (Exception e) {/* Ignore problems */
			}
			return null;
		}

	}

	/**
	 * The class MESSAGEBOX supports the C$WMESSAGEBOX routine.
	 */
	public static class MESSAGEBOX implements ICallableProgramGiving {

		/**
		 * C$WMESSAGEBOX is called.
		 * 
		 * @param param parameter list
		 * @return the result of the message box
		 */
		public Object callGiving(parameterList param) {
			try {
				String message = null;
				String caption = null;
				int type = 0;
				// The inner catch keeps whatever parameters were read before a failure, so the box
				// still shows, possibly with null message or caption.
				try {
					if (param.size() > 0)
						message = param.getString(0);
					if (param.size() > 1)
						caption = param.getString(1);
					if (param.size() > 2)
						type = param.getInt(2);
				} catch (Exception ignore) { /* Ignore problems */
				}

				LMessageBox mb = new LMessageBox(message, caption, type);
				// Returns the box's result code. A failure in building or showing it gives a
				// default Numeric instead.
				return new Numeric(mb.showOptionPane());
			} catch (Exception ignore) { /* Ignore problems */
			}

			return new Numeric();
		}

		/**
		 * Call C$WMESSAGEBOX without parameters.
		 * 
		 * @return return value
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * C$WMESSAGEBOX called with parameters
		 * 
		 */
		public void call(parameterList param) {
			callGiving(param);
		}

		/**
		 * C$WMESSAGEBOX called without parameters.
		 * 
		 */
		public void call() {
			call(null);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}
	}

	/**
	 * This implements the C$WMOUSE service.
	 */
	public static class MOUSE implements ICallableProgramGiving {
		public static final int TEST_MOUSE_PRESENCE = 0;
		public static final int GET_MOUSE_STATUS = 1;
		public static final int GET_MOUSE_SCREEN_STATUS = 2;
		public static final int SET_MOUSE_POSITION = 3;
		public static final int SET_MOUSE_SCREEN_POSITION = 4;
		public static final int SET_MOUSE_SHAPE = 5;
		public static final int SET_DELAYED_MOUSE_SHAPE = 6;
		public static final int GET_MOUSE_SHAPE = 7;
		public static final int CAPTURE_MOUSE = 8;
		public static final int RELEASE_MOUSE = 9;
		public static final int ENABLE_MOUSE = 10;
		public static final int SET_MOUSE_HELP = 19;
		public static final int ARROW_POINTER = 1;
		public static final int BAR_POINTER = 2;
		public static final int CROSS_POINTER = 3;
		public static final int WAIT_POINTER = 4;
		public static final int HELP_POINTER = 5;
		public static final int AUTO_MOUSE_HANDLING = 1;
		public static final int ALLOW_LEFT_DOWN = 2;
		public static final int ALLOW_LEFT_UP = 4;
		public static final int ALLOW_LEFT_DOUBLE = 8;
		public static final int ALLOW_MIDDLE_DOWN = 16;
		public static final int ALLOW_MIDDLE_UP = 32;
		public static final int ALLOW_MIDDLE_DOUBLE = 64;
		public static final int ALLOW_RIGHT_DOWN = 128;
		public static final int ALLOW_RIGHT_UP = 256;
		public static final int ALLOW_RIGHT_DOUBLE = 512;
		public static final int ALLOW_MOUSE_MOVE = 1024;
		public static final int ALWAYS_ARROW_CURSOR = 2048;
		public static final int ALLOW_ALL_SCREEN_ACTIONS = 16384;

		/**
		 * Calls C$WMOUSE.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return a value depending on the function
		 */
		public Object callGiving(parameterList parameters) {
			try {
				// An empty list returns null. A null list throws and is caught, which also yields
				// null.
				if (parameters.size() <= 0)
					return null;
				int operation = parameters.getInt(0);
				switch (operation) {
				case TEST_MOUSE_PRESENCE:
					return new Numeric(1);
				// Status requests return 7 NUL characters in parameter 1 so the caller's record is
				// overwritten with zeros.
				case GET_MOUSE_STATUS: {
					// 'not supported'
					char[] result = new char[7];
					parameters.setParameter(1, new String(result));
					return new Numeric();
				}
				case GET_MOUSE_SCREEN_STATUS: {
					// 'not supported'
					char[] result = new char[7];
					parameters.setParameter(1, new String(result));
					return new Numeric();
				}
				case SET_MOUSE_POSITION: {
					// 'not supported'
					return new Numeric();
				}
				case SET_MOUSE_SCREEN_POSITION:
					// 'not supported'
					return new Numeric();
				case SET_MOUSE_SHAPE: {
					int shape = parameters.getInt(1);
					// Every shape, listed or not, is accepted and ignored.
					switch (shape) {
					case ARROW_POINTER:
					case BAR_POINTER:
					case CROSS_POINTER:
					case WAIT_POINTER:
					case HELP_POINTER:
					default: // 'not supported'
					}
					return new Numeric();
				}
				case SET_DELAYED_MOUSE_SHAPE: {
					int shape = parameters.getInt(1);
					switch (shape) {
					case ARROW_POINTER:
					case BAR_POINTER:
					case CROSS_POINTER:
					case WAIT_POINTER:
					case HELP_POINTER:
					default: // 'not supported'
					}
					return new Numeric();
				}
				case GET_MOUSE_SHAPE: {
					// Always tell the client 'ARROW_POINTER'
					return new Numeric(ARROW_POINTER);
				}
				case CAPTURE_MOUSE:
					// 'not supported'
					return new Numeric();
				case RELEASE_MOUSE:
					// 'not supported'
					return new Numeric();
				// Returns 1 although nothing changes, unlike the other unsupported operations,
				// which return a default Numeric.
				case ENABLE_MOUSE:
					// 'not supported'
					return new Numeric(1);
				case SET_MOUSE_HELP:
					// 'not supported'
					return new Numeric();

				}
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Calls C$WMOUSE without parameters.
		 * 
		 * @return null
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * Calls C$WMOUSE with parameters.
		 * 
		 * @param parameters the Array of parameters
		 */
		public void call(parameterList parameters) {
			callGiving(parameters);
		}

		/**
		 * Calls C$WMOUSE without parameters and no return value.
		 */
		public void call() {
			call(null);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}
	} // end class MOUSE

	/**
	 * The class PALETTE supports calls to C$WPALETTE.
	 */
	public static class PALETTE implements ICallableProgramGiving {

		public static final int WPALETTE_SUPPORTED = 1;
		public static final int WPALETTE_NUM_COLORS = 2;
		public static final int WPALETTE_GET_COLOR = 3;
		public static final int WPALETTE_SET_COLOR = 4;
		public static final int WPALETTE_UPDATE = 5;
		public static final int WPALETTE_CHOOSE_COLOR = 6;
		public static final int WPALETTE_SET_USER_COLOR = 7;
		public static final int WPCHOOSE_USE_DEFAULT = 1;
		public static final int WPUSER_COLOR_3D = 1;
		public static final int WPUSER_COLOR_BACKGROUND = 2;
		public static final int WPAL_NO_SUPPORT = 0;
		public static final int WPAL_PALETTE_SUPPORTED = 1;
		public static final int WPAL_FULL_SUPPORT = 2;
		public static final int WPERR_UNSUPPORTED = 0;
		public static final int WPERR_BAD_ARG = -1;
		public static final int WPERR_CANCELLED = -2;

		/**
		 * Calls C$WPALETTE with parameters and a return value.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return a value depending on the function
		 */
		public Object callGiving(parameterList parameters) {
			try {
				int operation = parameters.getInt(0);
				switch (operation) {
				case WPALETTE_SUPPORTED:
					return new Numeric(WPAL_FULL_SUPPORT);
				case WPALETTE_NUM_COLORS:
					// Reports 32767 colours regardless of the display.
					return new Numeric(32767);
				case WPALETTE_UPDATE:
					// nothing to do
					return new Numeric(-1);
				default: {
					String wpalette = null;
					// 4-char, number followed by RGB
					if (parameters.size() > 1)
						wpalette = parameters.getString(1);
					char wpalette_data[] = null;
					if (wpalette != null) {
						wpalette_data = new char[wpalette.length()];
						wpalette.getChars(0, wpalette.length(), wpalette_data,
								0);
					}
					Color c = null;
					switch (operation) {
					case WPALETTE_GET_COLOR:
						// A colour number with no mapping gives a default Numeric and leaves
						// parameter 1 unchanged.
						c = LComponent.getCobolColor1(wpalette_data[0]);
						if (c != null) {
							wpalette_data[1] = (char) (c.getRed() & 0xFF);
							wpalette_data[2] = (char) (c.getGreen() & 0xFF);
							wpalette_data[3] = (char) (c.getBlue() & 0xFF);
							parameters.setParameter(1, new String(wpalette_data));
							return new Numeric(1); // true
						} else
							return new Numeric();
					case WPALETTE_SET_COLOR:
						// Components are masked to 0..255 before building the Color, so characters
						// above 255 keep only their low byte.
						c = new Color((int) wpalette_data[1] & 0xFF,
								(int) wpalette_data[2] & 0xFF,
								(int) wpalette_data[3] & 0xFF);
						LComponent.setCobolColor1(
								wpalette_data[0], c);
						return new Numeric(1); // true
					case WPALETTE_CHOOSE_COLOR: {
						Color initialColor = new Color((int) wpalette_data[1] & 0xFF,
								(int) wpalette_data[2] & 0xFF,
								(int) wpalette_data[3] & 0xFF);

						// The dialog opens on the record's current RGB, and the chosen colour is
						// written back into characters 1 to 3.
						c = JColorChooser.showDialog(
								null, "Select Color", initialColor);
						if (c == null)
							return new Numeric(WPERR_CANCELLED);
						wpalette_data[1] = (char) (c.getRed() & 0xFF);
						wpalette_data[2] = (char) (c.getGreen() & 0xFF);
						wpalette_data[3] = (char) (c.getBlue() & 0xFF);
						parameters.setParameter(1, new String(wpalette_data));
						return new Numeric(1); // true
					}
					case WPALETTE_SET_USER_COLOR: {
						// Here character 1 selects a system colour rather than holding red. 1 maps
						// to the 3D highlight colour and 2 to the control background. Other values
						// return a default Numeric without changing anything.
						int cobolcolor = (int) wpalette_data[0] & 0xFF;
						int winColor = (int) wpalette_data[1] & 0xFF;
						Color awtColor;
						switch (winColor) {
							case WPUSER_COLOR_3D:
								awtColor = SystemColor.controlHighlight;
								break;
							case WPUSER_COLOR_BACKGROUND:
								awtColor = SystemColor.control;
								break;
							default:
								return new Numeric();
						}
						LComponent.setCobolColor1(
								cobolcolor,awtColor);
						return new Numeric(1);
					}
					} // nested switch
				} // nested switch case
				} // outer switch case
			} catch (Throwable t) {
			}
			// Reached on any thrown failure or an unhandled operation code.
			return new Numeric();
		}

		/**
		 * Call C$WPALETTE without parameters.
		 * 
		 * @return return value (0)
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * C$WPALETTE called without parameters and without return value.
		 * 
		 */
		public void call() {
			call(null);
		}

		/**
		 * Call C$WPALETTE with parameters.
		 * 
		 * @param parameters the Array of parameters
		 */
		public void call(parameterList parameters) {
			callGiving(parameters);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}

	}

	/**
	 * This implements the C$WTEXTSIZE service.
	 */
	public static class TEXTSIZE implements ICallableProgramGiving {

		/**
		 * Calls C$WTEXTSIZE.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return null always
		 */
		public Object callGiving(parameterList parameters) {
			return null;
		}

		/**
		 * Calls C$WTEXTSIZE without parameters.
		 * 
		 * @return null always
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * Calls C$WTEXTSIZE with parameters.
		 * 
		 * @param parameters the Array of parameters
		 */
		public void call(parameterList parameters) {
			callGiving(parameters);
		}

		/**
		 * Calls C$WTEXTSIZE without parameters and no return value.
		 */
		public void call() {
			call(null);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}
	}

	/**
	 * This implements the C$WINHELP service.
	 */
	public static class WINHELP implements ICallableProgramGiving {

		/**
		 * Calls C$WINHELP.
		 * 
		 * @param parameters the Array of parameters
		 * 
		 * @return null always
		 */
		public Object callGiving(parameterList parameters) {
			return null;
		}

		/**
		 * Calls C$WINHELP without parameters.
		 * 
		 * @return null always
		 */
		public Object callGiving() {
			return callGiving(null);
		}

		/**
		 * Calls C$WINHELP with parameters.
		 * 
		 * @param parameters the Array of parameters
		 */
		public void call(parameterList parameters) {
			callGiving(parameters);
		}

		/**
		 * Calls C$WINHELP without parameters and no return value.
		 */
		public void call() {
			call(null);
		}

		/**
		 * Cancel a call in progress.
		 */
		public void cancel() {
		}

		/**
		 * Returns the name of the program to which this program's calls are
		 * redirected.
		 *
		 * @return null always
		 */
		public String redirectCall() {
			return null;
		}
	}
}
