/*
 * Each public static String field takes the text of the bundle key with exactly the same name.
 */
package com.welbenex.ecd.core;

import org.eclipse.osgi.util.NLS;

/**
 * Translated messages of the core plug-in (LocaleMessages.properties).
 */
public class LocaleMessages extends NLS {
	private static final String BUNDLE_NAME = "com.welbenex.ecd.core.LocaleMessages";

	public static String AddToMonitorHandler_AddToMonitorView;
	public static String XFD_ErrorTitle;
	public static String XFD_Overwrite;
	public static String XFD_OverwriteTitle;
	public static String XFD_ParseError;
	public static String XFD_Processing;

	static {
		// Runs once, when the class is first loaded, so the field values are set before any
		// message is read.
		NLS.initializeMessages(BUNDLE_NAME, LocaleMessages.class);
	}
}
