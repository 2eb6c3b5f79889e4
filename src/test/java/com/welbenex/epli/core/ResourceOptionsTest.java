/*
 * Tests ResourceOptions against option property files written into a JUnit temp folder, and a
 * ResourceProperties page built over those options. Every Eclipse and OSGi collaborator (launch
 * configurations, workspace, projects, bundle) is a dynamic proxy that answers by method name, so
 * no running workspace is needed. Each test writes elastic_pli.properties before it builds
 * options; tests that resolve projects or show the page start the plug-in first. The page test
 * needs an SWT display.
 */
package com.welbenex.epli.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.welbenex.epli.ui.EPLIPlugin;
import com.welbenex.epli.ui.ResourceProperties;

/**
 * The option sets of the PL/I option pages and builder, read from the plug-in's options folder, and
 * an options page over them (needs a display: run under xvfb-run).
 */
class ResourceOptionsTest {

	/**
	 * JUnit gives each test a fresh empty folder, so files written by one test never reach
	 * another.
	 */
	@TempDir
	File dir;

	/**
	 * Points the options at the temp folder, with the file base "elastic_pli" and the key prefix
	 * "elastic_pli_setting" that the tests' settings keys are built on.
	 */
	private ResourceOptions options() {
		return new ResourceOptions() {
			protected String getOptionsLocation() {
				return dir.getPath();
			}

			protected String getOptionsFilename() {
				return "elastic_pli";
			}

			public String getResourceOptionType() {
				return "elastic_pli_setting";
			}
		};
	}

	/** An options folder without any of the options files gives an option set with no categories, as a missing folder does. */
	@Test
	void optionsFolderWithoutOptionsFiles() {
		// The folder is empty, and the expected result is null, not an empty array.
		assertNull(options().getCategories());
	}

	/** A set option without a parameter description (a page-only setting) adds nothing to the command parameters. */
	@Test
	void optionWithoutParameterDescriptionAddsNoParameter() throws Exception {
		// Category "output" has two options: listing (BOOLEAN) has a parameter_desc, and banner
		// (TEXT) has none.
		Files.writeString(new File(dir, "elastic_pli.properties").toPath(), "output.short_desc=Output\noutput.order=1\n"
				+ "output.listing.type=BOOLEAN\noutput.listing.parameter_desc=-listing:all\noutput.listing.default_value=false\noutput.listing.order=1\n"
				+ "output.banner.type=TEXT\noutput.banner.order=2\n");
		Hashtable<Object, Object> settings = new Hashtable<Object, Object>();
		settings.put("elastic_pli_setting.use_global", "false");
		settings.put("elastic_pli_setting.additional", "");
		settings.put("elastic_pli_setting.output.listing.value", "true");
		settings.put("elastic_pli_setting.output.banner.value", "HELLO");
		// Every call except equals answers null, so nothing comes from the configuration itself.
		ILaunchConfiguration configuration = (ILaunchConfiguration) proxy(ILaunchConfiguration.class, (m, a) -> null);
		// Listing "true" gives "-listing:all"; banner "HELLO" adds no text and no trailing
		// separator.
		assertEquals("-listing:all", options().getParameters(configuration, null, null, settings, false));
	}

	/** A referenced PL/I project whose include and resources folders are missing adds no path; the project's own folders stay. */
	@Test
	void referencedProjectWithoutFoldersAddsNoPath() throws Exception {
		startPlugin();
		// The array is filled after root and workspace are built; the lambdas read its slots at
		// call time, which lets the proxies refer to each other.
		IProject[] projects = new IProject[2];
		// The root finds only "/p" and reports the temp folder as its location.
		IWorkspaceRoot root = (IWorkspaceRoot) proxy(IWorkspaceRoot.class, (m, a) ->
				m.equals("findMember") && "/p".equals(a[0].toString()) ? projects[0] : m.equals("getLocationURI") ? dir.toURI() : null);
		IWorkspace workspace = (IWorkspace) proxy(IWorkspace.class, (m, a) -> m.equals("getRoot") ? root : null);
		for (int i = 0; i < 2; i++) {
			String name = i == 0 ? "p" : "q";
			// Both projects exist, are open and have the nature; their locations dir/p and dir/q
			// are never created, and each references projects[1] (q).
			projects[i] = (IProject) proxy(IProject.class, (m, a) -> m.equals("exists") || m.equals("isOpen") || m.equals("hasNature") ? (Object) true
					: m.equals("getFullPath") ? new Path("/" + name) : m.equals("getWorkspace") ? workspace
					: m.equals("getLocationURI") ? new File(dir, name).toURI() : m.equals("getReferencedProjects") ? new IProject[] { projects[1] } : null);
		}
		// For example, with the temp folder at /tmp/x, own is /tmp/x/p and both INCLUDES and
		// RESRCS must equal exactly that.
		String own = new File(dir, "p").getPath();
		assertTrue(Arrays.asList(ResourceOptions.getEclipseEnv(projects[0])).containsAll(List.of("INCLUDES=" + own, "RESRCS=" + own)));

		Files.writeString(new File(dir, "elastic_pli.properties").toPath(), "output.short_desc=Output\noutput.order=1\n");
		Hashtable<Object, Object> settings = new Hashtable<Object, Object>();
		settings.put("elastic_pli_setting.use_global", "false");
		// The placeholders are replaced by the values of the environment entries of the same name.
		settings.put("elastic_pli_setting.additional", "-I %INCLUDES% -R %RESRCS%");
		ILaunchConfiguration configuration = (ILaunchConfiguration) proxy(ILaunchConfiguration.class, (m, a) -> null);
		// Expected "-I /tmp/x/p -R /tmp/x/p" for that example: q adds no path.
		assertEquals("-I " + own + " -R " + own, options().getParameters(configuration, projects[0], null, settings, true));
	}

	/** Stored dataset rows are shown on the options page, and a row deleted there is gone from the saved settings. */
	@Test
	void datasetRowDeletedOnThePageIsSaved() throws Exception {
		Files.writeString(new File(dir, "elastic_pli.properties").toPath(), "output.short_desc=Output\noutput.order=1\n"
				+ "output.datasets.type=DATASETS\noutput.datasets.parameter_desc=-datasets @\noutput.datasets.order=1\n");
		startPlugin();
		// Launch-configuration keys carry the plug-in id and a colon before the setting name.
		String key = EPLIPlugin.PLUGIN_ID + ":elastic_pli_setting.output.datasets.value";
		Properties values = new Properties();
		values.setProperty(EPLIPlugin.PLUGIN_ID + ":elastic_pli_setting.use_global", "false");
		// Two rows joined by File.pathSeparator; each row is comma-separated name=value fields.
		values.setProperty(key, "DSNName=IN.DAT,Append=N,Charset=ASCII,Lrecl=80" + File.pathSeparator + "DSNName=OUT.DAT,Append=Y,Charset=ASCII,Lrecl=80");
		// getAttribute returns the stored value or the given default; setAttribute with null
		// removes the key, so whatever the page saves is visible in values.
		ILaunchConfigurationWorkingCopy settings = (ILaunchConfigurationWorkingCopy) proxy(ILaunchConfigurationWorkingCopy.class, (m, a) ->
				m.equals("getAttribute") ? values.getProperty((String) a[0], (String) a[1])
				: m.equals("setAttribute") ? (a[1] == null ? values.remove(a[0]) : values.put(a[0], a[1])) : null);
		ResourceOptions options = options();
		ResourceProperties page = new ResourceProperties() {
			protected String getPageId() {
				return "EPLICompilerProperties";
			}

			protected ResourceOptions getResourceOptions() {
				return options;
			}
		};
		// init comes before createControl, so the stored rows exist when the table is filled.
		page.init(settings, true);
		Shell shell = new Shell(Display.getDefault());
		page.createControl(shell);
		// Reads the page's private table field by reflection.
		Field field = ResourceProperties.class.getDeclaredField("datasetTable");
		field.setAccessible(true);
		Table table = (Table) field.get(page);
		assertEquals(2, table.getItemCount());
		table.setSelection(0);
		// The fourth child of the table's parent holds the buttons; firing the one with the
		// "Delete" tooltip removes the selected row 0 (IN.DAT).
		for (Control button : ((Composite) table.getParent().getChildren()[3]).getChildren())
			if ("Delete".equals(button.getToolTipText()))
				button.notifyListeners(SWT.Selection, new Event());
		// Runs the page's save step, which writes the remaining rows back through setAttribute.
		page.getRunnable().run(null);
		assertEquals("DSNName=OUT.DAT,Append=Y,Charset=ASCII,Lrecl=80", values.getProperty(key));
		shell.dispose();
	}

	/**
	 * The proxied context hands back a bundle whose only answer is its symbolic name.
	 */
	private static void startPlugin() {
		Bundle bundle = (Bundle) proxy(Bundle.class, (m, a) -> m.equals("getSymbolicName") ? EPLIPlugin.PLUGIN_ID : null);
		try {
			new EPLIPlugin().start((BundleContext) proxy(BundleContext.class, (m, a) -> m.equals("getBundle") ? bundle : null));
		} catch (Exception e) {
			// no workspace here: the plug-in's listeners are not started
		}
	}

	/**
	 * equals is answered by identity because the answer lambdas return null, and a null for a
	 * boolean result would fail; any other primitive result answered with null throws
	 * NullPointerException as well.
	 */
	private static Object proxy(Class<?> type, BiFunction<String, Object[], Object> answer) {
		return Proxy.newProxyInstance(ResourceOptionsTest.class.getClassLoader(), new Class<?>[] {type},
				(p, m, a) -> m.getName().equals("equals") ? (Object) (p == a[0]) : answer.apply(m.getName(), a));
	}
}
