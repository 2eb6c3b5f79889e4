package com.welbenex.ecd.internal.debug.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the COBOL debug views (DebugUIMessages.properties).
 */
public class DebugUIMessages {

	/**
	 * Loaded when the class is first used; a missing bundle fails that first use.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.welbenex.ecd.internal.debug.ui.DebugUIMessages");

	/** The text of a key; the key in '!' when it has none. */
	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows up as text: "Title" gives "!Title!".
			return '!' + key + '!';
		}
	}
}
