/*
 * Bundle activator and singleton for the PL/I editor UI. The constructor records the instance and
 * loads the resource bundle. start registers the shared EPLIModelManager as a workspace change
 * listener and save participant, and stop undoes both and disposes the text tools. The text tools,
 * both document providers and the problem marker manager are created on first request and reused
 * afterwards. Static helpers resolve resource strings, the plugin directory and the active
 * workbench, and write errors to the plugin log with code STATUS_INTERNAL_ERROR.
 */
package com.welbenex.epli.ui;

import com.welbenex.epli.editor.EPLIDocumentProvider;
import com.welbenex.epli.editor.EPLIDocumentProviderExt;
import com.welbenex.epli.editor.EPLITextTools;
import com.welbenex.epli.editor.ProblemMarkerManager;
import com.welbenex.epli.elements.EPLIModelManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class EPLIPlugin extends AbstractUIPlugin 
{
	public static final String PLUGIN_ID = "com.welbenex.epli.ui";
	
	static String ID = "EPLIPlugin";  //$NON-NLS-1$
	public static final String ID_PERSPECTIVE =  "com.welbenex.epli.ui.EPLIPerspective"; 
	public static final String ID_NEW_PLI_PJT_WIZARD =  "com.welbenex.epli.ui.wizards.NewEPLIProjectWizard"; 
	
	private static ResourceBundle pluginResourceBundle;
	private static EPLIPlugin plugin;
	
	/**
	 * Cached after the first successful lookup in getPluginDir; it is put back to null on failure,
	 * so the next call tries again.
	 */
	private static String pluginDir = null;	
	
	private EPLITextTools myEPLITextTools;
	
	
	// Message identifiers
	private final static String INTERNAL_ERROR = ID + ".internal_error"; 
	public final static String OK = ID + ".ok";	
	
	public static final int STATUS_INTERNAL_ERROR = 1;	
	
	
	
	/**
	 * Synchronized so that two first calls at once still create only one instance; stop disposes
	 * it and clears the field, so a later call builds a new one.
	 */
	public synchronized EPLITextTools getEPLITextTools() 
	{
		if (myEPLITextTools == null)
			myEPLITextTools = new EPLITextTools();
		return myEPLITextTools;
	}	
	
	private ProblemMarkerManager fProblemMarkerManager;
	private EPLIDocumentProvider myEPLIDocumentProvider;
	private EPLIDocumentProviderExt myEPLIDocumentProviderExt;
	
		/**
		 * The static plugin field set here is what getDefault and every static helper rely on, so
		 * none of them may run before construction. A missing bundle leaves pluginResourceBundle
		 * null instead of failing, and getResourceString tries to load it again.
		 */
		public EPLIPlugin() 
	{
		plugin = this;
		try 
		{
			pluginResourceBundle = ResourceBundle.getBundle("com.welbenex.epli.ui.EPLIPluginResources"); //$NON-NLS-1$
		} 
		catch (MissingResourceException x) 
		{
			pluginResourceBundle = null;
		}
	}
	
	@Override protected ImageRegistry createImageRegistry() 
	{
		return super.createImageRegistry();
	}	
	
	@Override protected void initializeDefaultPreferences(IPreferenceStore store) 
	{
		EPLIEditorPreferencePage.initDefaults(store);
	}	
	
		public static EPLIPlugin getDefault() 
	{
		return plugin;
	}
	
	public ResourceBundle getResourceBundle() 
	{
		return pluginResourceBundle;
	}
	
	public synchronized EPLIDocumentProvider getEPLIDocumentProvider() 
	{
		if (myEPLIDocumentProvider == null)
			myEPLIDocumentProvider = new EPLIDocumentProvider();
		return myEPLIDocumentProvider;
	}	
	
	public synchronized EPLIDocumentProviderExt getEPLIDocumentProviderExt() 
	{
		if (myEPLIDocumentProviderExt == null)
			myEPLIDocumentProviderExt = new EPLIDocumentProviderExt();
		return myEPLIDocumentProviderExt;
	}	
	
		
		public static IWorkspace getWorkspace() 
	{
		return ResourcesPlugin.getWorkspace();
	}
		
	public static IWorkbenchWindow getActiveWorkbenchWindow() 
	{
		return getDefault().getWorkbench().getActiveWorkbenchWindow();
	}
	
	public static IWorkbenchPage getActivePage() 
	{
		return getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}	
	
	/**
	 * Falls back to the key itself when the bundle or the entry cannot be found, so
	 * getResourceString("x.y") with no such entry returns "x.y" and callers still get text to
	 * show.
	 */
	public static String getResourceString(String key) 
	{
		try 
		{
			if (pluginResourceBundle == null)
				   pluginResourceBundle = ResourceBundle.getBundle("com.welbenex.epli.ui.EPLIPluginResources");  //$NON-NLS-1$
			return pluginResourceBundle.getString(key);
		} 
		catch (MissingResourceException e) 
		{
			return key;
		}
	}
	
		/**
		 * Finds the directory the plugin runs from. If the ELASTIC_DEV system property names an
		 * existing directory, the entry whose lowercased name starts with "com.welbenex.epli.ui_"
		 * and was modified most recently wins. Otherwise the bundle root entry is turned into a
		 * file URL and made canonical. A trailing separator is then stripped, so "/opt/p/" becomes
		 * "/opt/p".
		 */
		public static String getPluginDir() 
	{
		if (pluginDir == null) 
		{			
			try 
			{
				String elasticDev = System.getProperty("ELASTIC_DEV");
				if (elasticDev != null)
				{
					File srcDir = new File(elasticDev);
					if (srcDir != null && srcDir.exists() && srcDir.isDirectory())
					{
						File [] dirs = srcDir.listFiles(new FilenameFilter() { 
							public boolean accept(File dir, String name) 
							{
								String pName = name.toLowerCase();
								if (dir.isDirectory() && pName.startsWith("com.welbenex.epli.ui_"))
									return true;
								return false; 
							} 
						} );	
						
						// pick the most recently modified plugin directory
						File latestDir = null;
						for (File dir : dirs)
						{
							// The comparison is strict, so when two entries have the same
							// lastModified the one listed first is kept.
							if (latestDir == null || latestDir.lastModified() < dir.lastModified())
								latestDir = dir;
						}
						if (latestDir != null)
						{
							pluginDir = latestDir.getCanonicalPath();
							System.out.println("Setting ELASTIC_PLI_CORE plugin to :" + pluginDir);
						}				
					}
				}	

				if (pluginDir == null)
				{
					IPath path = new Path(new File(FileLocator.toFileURL(FileLocator.resolve(
							getDefault().getBundle().getEntry("/"))).getFile()).getCanonicalPath());

					pluginDir = path.toOSString();
				}
				
				if (pluginDir.endsWith(File.separator))
					pluginDir = pluginDir.substring(0, pluginDir.length() - File.separator.length());
		
			} 
			catch (Exception e) 
			{
				// A failure in either lookup shows an error dialog and leaves pluginDir null, so
				// this call returns null and the next call tries again.
				EPLIErrorDialog.openError(ID, "Extract Plugin Dir:", e);
				pluginDir = null;
			}
		}
		return pluginDir;
	}
	
		public static String getPluginId() 
	{
		return getDefault().getBundle().getSymbolicName();
	}
	
		public static void log(IStatus status) 
	{
		getDefault().getLog().log(status);
	}
	
		public static void log(Throwable t) 
	{
		// Uses the localized internal-error text as the status message and attaches t, so the log
		// entry keeps the stack trace.
		log(new Status(IStatus.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, getResourceString(INTERNAL_ERROR), t));
	}
	
		public static void log(String msg) 
	{
		log(new Status(IStatus.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, msg, null));
	}	
	

	public synchronized ProblemMarkerManager getProblemMarkerManager() 
	{
		if (fProblemMarkerManager == null)
			fProblemMarkerManager = new ProblemMarkerManager();
		return fProblemMarkerManager;
	}	
	

	/**
	 * Registers the model manager for PRE_BUILD, PRE_CLOSE and POST_CHANGE events and then as save
	 * participant. Any saved state from an earlier session is replayed through
	 * processResourceChangeEvents, so changes made while the plugin was inactive still reach the
	 * model.
	 */
	public final void start(BundleContext context) throws Exception 
	{
		super.start(context);
		try 
		{
			EPLIModelManager modelManager = EPLIModelManager.getEPLIModelManager();
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			workspace.addResourceChangeListener(modelManager, IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.POST_CHANGE);

			try 
			{
				ISavedState savedState = workspace.addSaveParticipant(getPluginId(), modelManager);
				if (savedState != null)
					savedState.processResourceChangeEvents(modelManager);
			} 
			catch (CoreException e) 
			{
				// A save-participant failure is only logged, so the listener stays registered and
				// startup goes on; any other exception aborts start as a CoreException with code
				// 9998.
				log(e);
			}
		} 
		catch (Exception e) 
		{
			throw new CoreException(new Status(IStatus.ERROR, getBundle().getSymbolicName(), 9998,
					"Problems starting Elastic PL/I plug-in", e));
		}
	}
	
		/**
		 * Removes the listener and save participant and shuts the model manager down, then
		 * disposes the text tools and calls super.stop last. Errors in the workspace steps are
		 * only logged, so disposal still happens.
		 */
		public void stop(BundleContext context) throws Exception 
	{
		try 
		{
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			if (workspace != null) 
			{
				workspace.removeResourceChangeListener(EPLIModelManager.getEPLIModelManager());
				workspace.removeSaveParticipant(getPluginId());
				EPLIModelManager.getEPLIModelManager().shutdown(workspace);
			}
		} 
		catch (Exception x) 
		{
			log(x);	
		}
		
		if (myEPLITextTools != null)
		{
			myEPLITextTools.dispose();
			myEPLITextTools = null;
		}
		
		super.stop(context);
		
	}	

}
