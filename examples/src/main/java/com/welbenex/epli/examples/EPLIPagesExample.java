package com.welbenex.epli.examples;

import com.welbenex.epli.core.CompilerOptions;
import com.welbenex.epli.core.ExecutionOptions;
import com.welbenex.epli.ui.EPLICompilerProperties;
import com.welbenex.epli.ui.EPLIEditorPreferencePage;
import com.welbenex.epli.ui.EPLIExecutionProperties;
import com.welbenex.epli.ui.EPLIPlugin;
import com.welbenex.epli.ui.ResourceProperties;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Example: the PL/I editor preferences (highlight tab with its coloured preview, misc tab) and the
 * compiler and execution option pages in a JFace PreferenceDialog, doing the workbench's part
 * only: the plug-in is started on its folder (020_epli), editor preferences live in a
 * PreferenceStore file and the option pages keep their values in a settings store that stands
 * where a launch configuration would. OK saves both files.
 *   java -cp CP com.welbenex.epli.examples.EPLIPagesExample [plug-in folder] [settings folder]
 */
public class EPLIPagesExample {

	public static void main(String[] args) throws Exception {
		// Made canonical so the bundle's getEntry URLs point at an absolute folder.
		final File pluginDir = new File(args.length > 0 ? args[0] : "020_epli").getCanonicalFile();
		File settingsDir = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir"));
		Display display = new Display();

		final File editorFile = new File(settingsDir, "epli-editor.prefs");
		final PreferenceStore editorStore = new PreferenceStore(editorFile.getPath());
		// The plug-in hands out the file-backed store, so initDefaults, the editor page and the
		// dialog all share it.
		EPLIPlugin plugin = new EPLIPlugin() {
			public IPreferenceStore getPreferenceStore() {
				return editorStore;
			}
		};
		// Started before the editor defaults are set, with its bundle entries resolved from
		// pluginDir.
		start(plugin, pluginDir);
		// the text editors' plug-in, whose defaults the PL/I editor's include, over an empty extension registry
		final IExtensionRegistry registry = RegistryFactory.createRegistry(null, new Object(), new Object());
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		new org.eclipse.ui.internal.texteditor.TextEditorPlugin();
		final PreferenceStore editorsStore = new PreferenceStore();
		new org.eclipse.ui.internal.editors.text.EditorsPlugin() {
			public IPreferenceStore getPreferenceStore() {
				return editorsStore;
			}
		};
		// Defaults go in first, so loaded values override them and keys absent from the file keep
		// their defaults. Loading only an existing file avoids an error on the first run.
		EPLIEditorPreferencePage.initDefaults(editorStore);
		if (editorFile.exists())
			editorStore.load();

		File optionsFile = new File(settingsDir, "epli-options.properties");
		ILaunchConfigurationWorkingCopy settings = settingsStore(optionsFile);

		PreferenceManager manager = new PreferenceManager();
		EPLIEditorPreferencePage editorPage = new EPLIEditorPreferencePage() {
			public boolean performOk() {
				try {
					return super.performOk();
				} catch (IllegalStateException e) {
					// the settings are stored; refreshing the open PL/I editors needs a workbench
					return true;
				}
			}
		};
		editorPage.setTitle("PL/I Editor");
		manager.addToRoot(new PreferenceNode("editor", editorPage));
		manager.addToRoot(new PreferenceNode("compiler", new OptionsPage("PL/I Compiler Options", new EPLICompilerProperties(), settings)));
		manager.addToRoot(new PreferenceNode("execution", new OptionsPage("PL/I Execution Options", new EPLIExecutionProperties(), settings)));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.setPreferenceStore(editorStore);
		int result = dialog.open();
		// Only OK saves the editor file; the options file is written by each options page's
		// performOk.
		if (result == PreferenceDialog.OK) {
			editorStore.save();
			System.out.println("saved " + editorFile + " and " + optionsFile);
		}
		// Printed whether or not OK was pressed, from the settings held in memory.
		System.out.println("compiler parameters: " + CompilerOptions.getDefault().getParameters(null, settings));
		System.out.println("execution parameters: " + ExecutionOptions.getDefault().getParameters(null, settings));
		display.dispose();
	}

	/** An options page over the settings store. */
	static class OptionsPage extends PreferencePage {
		private final ResourceProperties properties;
		private final ILaunchConfigurationWorkingCopy settings;

		OptionsPage(String title, ResourceProperties properties, ILaunchConfigurationWorkingCopy settings) {
			super(title);
			this.properties = properties;
			this.settings = settings;
			// The settings are bound in the constructor, before createContents builds the page's
			// controls.
			properties.init(settings, true);
		}

		protected Control createContents(Composite parent) {
			return properties.createControl(parent);
		}

		/**
		 * Runs the properties' runnable, then writes the settings file. Any failure is printed and
		 * returns false, which keeps the dialog open.
		 */
		public boolean performOk() {
			try {
				properties.getRunnable().run(null);
				settings.doSave();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/** The OSGi framework's part: the plug-in's bundle is its folder. */
	private static void start(EPLIPlugin plugin, final File dir) {
		// getEntry drops the first character of the path, so "/icons/a.gif" maps to
		// pluginDir/icons/a.gif; paths must start with '/'.
		final Bundle bundle = (Bundle) proxy(Bundle.class, (p, m, a) -> {
			switch (m.getName()) {
				case "getSymbolicName": return EPLIPlugin.PLUGIN_ID;
				case "getEntry": return new File(dir, ((String) a[0]).substring(1)).toURI().toURL();
				default: return null;
			}
		});
		BundleContext context = (BundleContext) proxy(BundleContext.class, (p, m, a) -> "getBundle".equals(m.getName()) ? bundle : null);
		try {
			plugin.start(context);
		} catch (Exception e) {
			// no workspace here: the plug-in's resource and breakpoint listeners are not started
		}
	}

	/** A launch configuration's attribute store kept in a properties file. */
	private static ILaunchConfigurationWorkingCopy settingsStore(final File file) throws Exception {
		final Properties values = new Properties();
		// the configuration has its own settings, not the project's
		values.setProperty(EPLIPlugin.PLUGIN_ID + ":" + CompilerOptions.getDefault().getResourceOptionType() + ".use_global", "false");
		values.setProperty(EPLIPlugin.PLUGIN_ID + ":" + ExecutionOptions.getDefault().getResourceOptionType() + ".use_global", "false");
		// Loaded after the use_global entries, so a saved file can override them.
		if (file.exists())
			try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
				values.load(in);
			}
		return (ILaunchConfigurationWorkingCopy) proxy(ILaunchConfigurationWorkingCopy.class, (p, m, a) -> {
			switch (m.getName()) {
				// With a Boolean or Integer default, a stored value is trimmed and parsed ("true "
				// gives TRUE); a missing one returns the default. With a String or null default,
				// the stored string or the default is returned; any other default comes back
				// unchanged.
				case "getAttribute":
					if (!(a[1] instanceof Boolean || a[1] instanceof Integer) || values.getProperty((String) a[0]) == null)
						return a[1] instanceof String || a[1] == null ? values.getProperty((String) a[0], (String) a[1]) : a[1];
					return a[1] instanceof Boolean ? (Object) Boolean.valueOf(values.getProperty((String) a[0]).trim()) : Integer.valueOf(values.getProperty((String) a[0]).trim());
				// Values are stored as String.valueOf text, which getAttribute parses back; a null
				// value removes the key.
				case "setAttribute":
					if (a[1] == null)
						values.remove(a[0]);
					else
						values.setProperty((String) a[0], String.valueOf(a[1]));
					return null;
				// Each save rewrites the whole file. The proxy itself is returned as the saved
				// configuration.
				case "doSave":
					try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
						values.store(out, "PL/I option settings");
					}
					return p;
				// Identity equality and hash keep the store usable in collections; otherwise
				// proxy() would answer false and 0.
				case "equals": return p == a[0];
				case "hashCode": return System.identityHashCode(p);
				case "toString": return file.getPath();
				default: return null;
			}
		});
	}

	/**
	 * Proxy throws NullPointerException when a handler returns null for a primitive return type.
	 * This wrapper supplies false or 0 for boolean, long and int returns only.
	 */
	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(EPLIPagesExample.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			Object value = handler.invoke(p, m, a);
			Class<?> r = m.getReturnType();
			if (value == null && r.isPrimitive() && r != void.class)
				return r == boolean.class ? Boolean.FALSE : r == long.class ? Long.valueOf(0) : r == int.class ? Integer.valueOf(0) : null;
			return value;
		});
	}
}
