package com.welbenex.examples.headless;

import com.welbenex.headless.utils.ETPDeployUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;

/*
 * Example: the host's part for the headless deploy application.  An Eclipse launcher would run
 *     eclipsec -application ide_headless_utils.etpdeploy -nosplash -data <workspace> <project> <destination> <compress> [licenceDir]
 * Here the OSGi framework is started in this JVM with the workspace bundles from the class path,
 * ETPDeployUtil with the classes it calls is installed as a bundle, a small ETP project is made
 * in the workspace, and ETPDeployUtil.start gets an IApplicationContext with the arguments.
 *
 * Run: java -cp <class path> com.welbenex.examples.headless.ETPDeploy <workspace> <project> <destination> <compress> [licenceDir]
 */
public class ETPDeploy
{
	/**
	 * A class path jar matches when its file name is a bundle name followed by '-' and ends in
	 * .jar. The '-' keeps "org.eclipse.core.runtime" from matching a longer name that starts with
	 * it.
	 */
	private static final String[] BUNDLES = { "org.eclipse.equinox.common", "org.eclipse.core.jobs", "org.eclipse.equinox.registry",
			"org.eclipse.equinox.preferences", "org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime",
			"org.eclipse.core.filesystem", "org.eclipse.core.expressions", "org.eclipse.core.resources", "org.osgi.service.prefs",
			"org.osgi.service.event", "org.apache.felix.scr", "org.osgi.service.component", "org.osgi.util.promise", "org.osgi.util.function" };

	/** The classes that run inside the framework: the application, what it calls, and Host. */
	private static final Class<?>[] APPLICATION = { ETPDeployUtil.class, com.welbenex.ece.internal.ui.wizards.ArchivePackage.class,
			com.welbenex.ece.internal.ui.wizards.ArchiveExportOperation.class, com.welbenex.ece.internal.ui.wizards.JarWriter.class,
			Host.class, Host.Context.class };

	public static void main(String[] args) throws Exception
	{
		File workspace = new File(args[0]);
		StringBuilder bundles = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = new File(entry).getName();
			for (String bundle : BUNDLES)
				if (name.startsWith(bundle + "-") && name.endsWith(".jar"))
					bundles.append(bundles.length() == 0 ? "" : ",").append("reference:").append(new File(entry).toURI()).append("@start");
		}
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.instance.area", workspace.toURI().toString());
		properties.put("osgi.configuration.area", new File(workspace, ".metadata/configuration").toURI().toString());
		properties.put("osgi.bundles", bundles.toString());
		// The framework runs no application of its own and stays up until shutdown is called
		// below.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(properties);
		EclipseStarter.startup(new String[0], null);
		try {
			Bundle application = EclipseStarter.getSystemBundleContext().installBundle(applicationBundle(workspace).toURI().toString());
			application.start();
			// Host is loaded through the installed bundle so it uses the framework's workspace
			// classes. The cast to Object passes args as one String[] argument rather than
			// spreading it.
			application.loadClass(Host.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
		} finally {
			// Shut down even when installing, starting or the deploy fails.
			EclipseStarter.shutdown();
		}
	}

	/** A bundle of the APPLICATION classes, requiring the workspace bundles. */
	private static File applicationBundle(File workspace) throws Exception
	{
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "ide_headless_utils");
		main.putValue("Require-Bundle", "org.eclipse.core.resources,org.eclipse.core.runtime,org.eclipse.equinox.app");
		// Lets the bundled classes reach packages of bundles not named in Require-Bundle.
		main.putValue("DynamicImport-Package", "*");
		// Rewritten on every run.
		File jar = new File(workspace, ".metadata/ide_headless_utils.jar");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (Class<?> type : APPLICATION) {
				// getName gives nested classes their '$' names, such as Host$Context. Each class
				// must be on the class path as a .class resource, or the stream is null.
				String path = type.getName().replace('.', '/') + ".class";
				out.putNextEntry(new JarEntry(path));
				try (InputStream in = ETPDeploy.class.getClassLoader().getResourceAsStream(path)) {
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
		return jar;
	}

	/** Runs in the framework: makes the project (deploy settings, a class folder) and starts the application. */
	public static class Host
	{
		public static void run(String[] args) throws Exception
		{
			// args[0] is the workspace and args[1] the project; the application gets the arguments
			// from the project on, as after -data.
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(args[1]);
			// The project and its files are made only on the first run.
			if (!project.exists()) {
				project.create(null);
				project.open(null);
				project.getFile("deploy.properties").create(new ByteArrayInputStream("sql.default.url=jdbc:postgresql://127.0.0.1:5432/welbenex\n".getBytes()), true, null);
				project.getFolder("classes").create(true, true, null);
				project.getFile("classes/etp-programs.properties").create(new ByteArrayInputStream("transaction.MENU=MENUPGM\n".getBytes()), true, null);
			}
			// An existing project may be closed, so it is opened in both cases.
			project.open(null);
			new ETPDeployUtil().start(new Context(Arrays.copyOfRange(args, 1, args.length)));
		}

		/** The launcher's application context: the arguments after -data. */
		static class Context implements IApplicationContext
		{
			private final String[] arguments;

			Context(String[] arguments) { this.arguments = arguments; }

			public Map<String, Object> getArguments()
			{
				// A fresh map on each call, with the whole argument array under APPLICATION_ARGS.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(IApplicationContext.APPLICATION_ARGS, arguments);
				return map;
			}

			public void applicationRunning() {}
			public String getBrandingApplication() { return null; }
			public String getBrandingName() { return null; }
			public String getBrandingDescription() { return null; }
			public String getBrandingId() { return null; }
			public String getBrandingProperty(String key) { return null; }
			public Bundle getBrandingBundle() { return null; }
			public void setResult(Object result, IApplication application) {}
		}
	}
}
