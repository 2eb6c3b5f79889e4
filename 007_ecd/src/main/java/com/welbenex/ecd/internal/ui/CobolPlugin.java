/*
 * Serves as the plug-in's shared instance and service point: the constructor records itself in a
 * static field, and synchronized getters create the text tools, document providers and
 * problem-marker manager on first use. Preferences come from the workbench store when the plug-in
 * runs as a bundle, and from an in-memory store otherwise. Whichever store is asked for first gets
 * the defaults. Messages come from a resource bundle, falling back to the key. Logging goes to the
 * platform log, or to standard error when there is no bundle.
 */
package com.welbenex.ecd.internal.ui;

import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import com.welbenex.ecd.internal.ui.coboleditor.CobolDocumentProvider;
import com.welbenex.ecd.internal.ui.coboleditor.CobolDocumentProviderExt;
import com.welbenex.ecd.internal.ui.viewsupport.ProblemMarkerManager;
import com.welbenex.ecd.ui.CobolUI;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.ICobolColorConstants;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

/**
 * The activator of the <code>com.welbenex.ecd.ui</code> plug-in (editor, views, wizards and
 * dialogs). Outside the workbench (dialogs run alone) {@link #getDefault()} makes an instance
 * whose preferences live in memory.
 */
public class CobolPlugin extends AbstractUIPlugin {

	/**
	 * Each constructor call overwrites this, so every static method uses the instance made most
	 * recently.
	 */
	private static CobolPlugin plugin;
	private static ResourceBundle resourceBundle;

	private CobolTextTools textTools;
	private CobolDocumentProvider documentProvider;
	private CobolDocumentProviderExt documentProviderExt;
	private ProblemMarkerManager problemMarkerManager;
	private IPreferenceStore standaloneStore;
	/**
	 * Makes initDefaults write the defaults once per plug-in instance, on whichever store is asked
	 * for first.
	 */
	private boolean defaultsSet;

	public CobolPlugin() {
		plugin = this;
	}

	/**
	 * Outside the workbench nothing constructs the plug-in, so the first call makes one; the
	 * constructor assigns plugin, and that instance is returned.
	 */
	public static CobolPlugin getDefault() {
		if (plugin == null)
			new CobolPlugin();
		return plugin;
	}

	public IPreferenceStore getPreferenceStore() {
		// A bundle exists only when the platform loaded the plug-in; only then is the persistent
		// workbench store used.
		if (getBundle() != null)
			return initDefaults(super.getPreferenceStore());
		if (standaloneStore == null)
			standaloneStore = new PreferenceStore();
		return initDefaults(standaloneStore);
	}

	/** The defaults of the settings the code reads (editor format 0 is automatic). */
	private IPreferenceStore initDefaults(IPreferenceStore store) {
		if (!defaultsSet) {
			defaultsSet = true;
			store.setDefault("CobolEditorPreferencePage.defaultEditorFormat", 0);
			store.setDefault("CobolEditorPreferencePage.tab_width", 8);
			store.setDefault("CobolEditorPreferencePage.auto_enabled", true);
			store.setDefault("CobolEditorPreferencePage.auto_delay", 500);
			// Colours are stored as StringConverter strings; the colour manager turns them back
			// into RGB and uses black when a key has no value.
			store.setDefault(ICobolColorConstants.COBOL_KEYWORDS_CLASS_PREFIX + "0", StringConverter.asString(new RGB(127, 0, 85)));
			store.setDefault(ICobolColorConstants.COBOL_STRING, StringConverter.asString(new RGB(42, 0, 255)));
			store.setDefault(ICobolColorConstants.COBOL_NUMERICS, StringConverter.asString(new RGB(128, 64, 0)));
			// the job-server view: its server on this machine, the refresh period (ms) and its font
			store.setDefault("JESServerPrefsPage.JesServer", "http://127.0.0.1:8080/ebp");
			// 10000 ms means the view refreshes every 10 seconds.
			store.setDefault("JESServerPrefsPage.JesRefresh", 10000);
			store.setDefault("CobolIDEFontsPrefPage.EBPViewFont", "Monospace::10::0");
		}
		return store;
	}

	public static ResourceBundle getResourceBundle() {
		// If the bundle can't be found, getBundle throws MissingResourceException;
		// getResourceString catches it, and the field stays null, so the next call tries again.
		if (resourceBundle == null)
			resourceBundle = ResourceBundle.getBundle("com.welbenex.ecd.internal.ui.CobolPluginResources");
		return resourceBundle;
	}

	/** The string of the plug-in's resources; the key itself when it has none. */
	public static String getResourceString(String key) {
		try {
			return getResourceBundle().getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static void log(IStatus status) {
		// Without an instance or a bundle the platform log is unavailable, so the status is
		// printed instead.
		if (plugin != null && plugin.getBundle() != null)
			plugin.getLog().log(status);
		else
			System.err.println(status);
	}

	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, CobolUI.ID_PLUGIN, IStatus.ERROR, "Internal error", e));
	}

	public static Shell getActiveWorkbenchShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null)
				return window.getShell();
		}
		return Display.getDefault().getActiveShell();
	}

	/** Whether the word is a reserved word of standard COBOL (any case). */
	public static boolean isReservedWord(String word) {
		// The word is upper-cased before the lookup, so "move" is checked as "MOVE"; null is never
		// reserved.
		return word != null && ICobolReservedWords.CobolStandardWords.contains(word.toUpperCase());
	}

	/**
	 * Synchronized so that two threads calling first still end up sharing one instance.
	 */
	public synchronized CobolTextTools getCobolTextTools() {
		if (textTools == null)
			textTools = new CobolTextTools();
		return textTools;
	}

	public synchronized CobolDocumentProvider getCobolDocumentProvider() {
		if (documentProvider == null)
			documentProvider = new CobolDocumentProvider();
		return documentProvider;
	}

	public synchronized CobolDocumentProviderExt getCobolDocumentProviderExt() {
		if (documentProviderExt == null)
			documentProviderExt = new CobolDocumentProviderExt();
		return documentProviderExt;
	}

	public synchronized ProblemMarkerManager getProblemMarkerManager() {
		if (problemMarkerManager == null)
			problemMarkerManager = new ProblemMarkerManager();
		return problemMarkerManager;
	}

	/** The installed plug-in's folder, or null. */
	public String getPluginDir() {
		// FileLocator.toFileURL turns the bundle's root entry into a file URL; any exception,
		// including having no bundle, gives null.
		try {
			return new File(FileLocator.toFileURL(getBundle().getEntry("/")).getFile()).getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
