package com.welbenex.epli.ui;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.debug.breakpoints.EPLIBreakpointEventHandler;
import com.welbenex.epli.debug.breakpoints.EPLIBreakpointUtils;
import com.welbenex.epli.debug.breakpoints.EPLILineBreakpoint;
import com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint;
import com.welbenex.epli.debug.breakpoints.IEPLILineBreakpoint;
import com.welbenex.epli.debug.core.EPLIDebugTarget;
import com.welbenex.epli.debug.core.ImageDescriptorRegistry;
import com.welbenex.epli.debug.smap.EPLISmapUtils;
import com.welbenex.epli.editor.EPLIDocumentProvider;
import com.welbenex.epli.editor.EPLIDocumentProviderExt;
import com.welbenex.epli.editor.EPLITextTools;
import com.welbenex.epli.editor.IEPLIReservedWords;
import com.welbenex.epli.editor.ProblemMarkerManager;
import com.welbenex.epli.elements.EPLIModelManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.osgi.framework.BundleContext;

/**
 * Main activator class for the UI portion of the Elastic PL/I plug-in.
 */
public class EPLIPlugin extends AbstractUIPlugin {
	public static final String EPLI_STRATUM_ID = "PLI";

    public static final String PLUGIN_ID = "com.welbenex.epli.ui";
	static String ID = EPLIPlugin.class.getSimpleName();
	public static final String ID_PERSPECTIVE = PLUGIN_ID + ".EPLIPerspective";
    public static final String ID_NEW_PLI_PJT_WIZARD = PLUGIN_ID + ".wizards.NewEPLIProjectWizard";
    private static ResourceBundle pluginResourceBundle;
	
	//The shared instance.
	private static EPLIPlugin plugin;
	private static String pluginDir;
	public static final int STATUS_INTERNAL_ERROR= 1;
	private EPLITextTools myEPLITextTools;
	private static final String INTERNAL_ERROR= ID + ".internal_error";
	
	public static final String OK= ID + ".ok";

	private ProblemMarkerManager fProblemMarkerManager;

	private EPLIDocumentProvider myEPLIDocumentProvider;
	private EPLIDocumentProviderExt myEPLIDocumentProviderExt;
	private EPLIBreakpointEventHandler breakpointEventHandler;
	private ImageDescriptorRegistry fImageDescriptorRegistry;
	
	public EPLIPlugin() {
		super();
        plugin = this;
		try {
            pluginResourceBundle = ResourceBundle.getBundle( PLUGIN_ID + ".EPLIPluginResources");
        } 
		catch ( MissingResourceException x ) {
            pluginResourceBundle = null;
        }
	}

	public static ImageDescriptorRegistry getImageDescriptorRegistry() {

		// This lazy creation is not synchronized, unlike the other getters, so two threads could
		// each create a registry.
		if (getDefault().fImageDescriptorRegistry == null)
			getDefault().fImageDescriptorRegistry = new ImageDescriptorRegistry();
		return getDefault().fImageDescriptorRegistry;
	}

	public static String getUniqueIdentifier() 
	{ 
		// Before activation sets the shared instance, the constant ID is returned instead of the
		// bundle name.
		if (getDefault() == null) 
			return PLUGIN_ID; 
		return getDefault().getBundle().getSymbolicName(); 
	}

	public synchronized EPLITextTools getEPLITextTools() {
        if (myEPLITextTools == null)
            myEPLITextTools= new EPLITextTools();
        return myEPLITextTools;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#createImageRegistry()
	 */
	protected ImageRegistry createImageRegistry() {

		return super.createImageRegistry();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#initializeDefaultPreferences(org.eclipse.jface.preference.IPreferenceStore)
	 */

	protected void initializeDefaultPreferences(IPreferenceStore store) {
		EPLIEditorPreferencePage.initDefaults (store);
	}

	/**
	 * Returns the shared instance.
	 */
	public static EPLIPlugin getDefault() {
		return plugin;
	}
	/**
	 * Returns the plugin's resource bundle.
	 */
	public ResourceBundle getResourceBundle()
	{
		return pluginResourceBundle;
	}
	
	public synchronized EPLIDocumentProvider getEPLIDocumentProvider() {
        if (myEPLIDocumentProvider == null)
            myEPLIDocumentProvider= new EPLIDocumentProvider();
        return myEPLIDocumentProvider;
	}
	
	public synchronized EPLIDocumentProviderExt getEPLIDocumentProviderExt() {
        if (myEPLIDocumentProviderExt == null)
            myEPLIDocumentProviderExt= new EPLIDocumentProviderExt();
        return myEPLIDocumentProviderExt;
	}

	/**
	 * Returns the workspace instance.
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

    public static IWorkbenchWindow getActiveWorkbenchWindow() 
    {
        return plugin.getWorkbench().getActiveWorkbenchWindow();
    }
    
    public static IWorkbenchPage getActivePage() 
    {
        // This throws NullPointerException when there is no active window, for example when called
        // off the UI thread.
        return plugin.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }
	/** 
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		
		// A bundle missing at construction is looked up again here and cached once it is found;
		// any missing key returns the key itself.
		ResourceBundle bundle = pluginResourceBundle;
		try {
		    if ( bundle == null ) 
		    {
		    	bundle = ResourceBundle.getBundle( PLUGIN_ID + ".EPLIPluginResources");
		    	pluginResourceBundle = bundle;
		    }
		    return bundle.getString( key );
		}
		catch (MissingResourceException e) {
		    return key;
		}
	}
	
	public static String getPluginDir()
	{
		if (pluginDir == null) 
		{
			try
			{
				// Enable debugging of sourcecode from any workspace and eclipsepath.
				// We need a property called ELASTIC_DEV which has the path to the "plugin development dir"
				// set this to: ${workspace_loc}
				// One or several plugin directories may exist; always grab the newest one.
				String elastic_dev = System.getProperty("ELASTIC_DEV");
				// Without ELASTIC_DEV the directory is taken from the plugin bundle location below
				if (elastic_dev != null)
				{
					File devDir = new File (elastic_dev);
					// Do we have at least one path/directory to start with
					if (devDir != null && devDir.exists() && devDir.isDirectory())
					{
						File[] files = devDir.listFiles	(
								new FilenameFilter()
								{

									@Override
									public boolean accept(File dir, String name) 
									{
										String lowerEntryName = name.toLowerCase();
										// The prefix is lowercase while the entry name is lowered,
										// so it only matches because PLUGIN_ID contains no
										// capitals.
										if (dir.isDirectory() && lowerEntryName.startsWith(PLUGIN_ID + "_"))
										{
											return true;
										}
										else
										{
											return false;
										}
									}
									
								}	
								);
						File recent = null;
						// listFiles returns null if the directory cannot be read, and then this
						// loop throws; the catch below shows an error dialog and pluginDir stays
						// null.
						for (File curFile : files)
						{
							// Keep the most recently modified directory
							if (recent == null || recent.lastModified() < curFile.lastModified())
							{
								recent = curFile;
							}
						}
						if (recent != null)
						{
							pluginDir = recent.getCanonicalPath();
							System.out.println("Setting ELASTIC_PLI_CORE plugin to :" + pluginDir);
						}
					}
				}
				// Used when ELASTIC_DEV is unset or no matching directory was found: the bundle
				// root is resolved to a file path.
				if (pluginDir == null)
				{
					pluginDir = new Path(
							new File( FileLocator.toFileURL( FileLocator.resolve(plugin.getBundle().getEntry("/")))
							    .getFile()).getCanonicalPath()).toOSString();
				}
				// A trailing separator is removed so callers can append File.separator plus a name
				// without doubling it.
				if (pluginDir.endsWith(File.separator))
		    	{
		    		pluginDir = pluginDir.substring(0, pluginDir.length() - File.separator.length());
		    	}
			}
			catch (Exception excep)
			{
				EPLIErrorDialog.openError(ID,"Extract Plugin Dir:", excep);
				// A failure is not cached, so the next call tries again and opens the dialog
				// again.
				pluginDir = null;
			}
		}
		return pluginDir;
	}
	
	public static String getPluginId() {
		return getDefault().getBundle().getSymbolicName();
	}

	/**
	 * Logs the specified status with this plug-in's log.
	 * 
	 * @param status status to log
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, getResourceString(INTERNAL_ERROR), e)); 
	}
	
	public static void log(String message) {
		log(new Status(IStatus.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, message, null)); 
	}
	
	public synchronized ProblemMarkerManager getProblemMarkerManager() {
		if (fProblemMarkerManager == null)
			fProblemMarkerManager= new ProblemMarkerManager();
		return fProblemMarkerManager;
	}
	
	/* (non-Javadoc)
	 * Method declared on AbstractUIPlugin.
	 */
	public final void start (BundleContext context) throws Exception {
		super.start (context);
		try {
			EPLIModelManager manager = EPLIModelManager.getEPLIModelManager();
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			// PRE_BUILD is included along with change and close events, so the model manager also
			// sees each build before it starts.
			workspace.addResourceChangeListener(manager, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_BUILD);
			try {
				// Saved state is non-null only when this participant saved in an earlier session,
				// and replaying it brings the model up to date with changes made since then.
				ISavedState savedState = workspace.addSaveParticipant(getPluginId(), manager);
				if (savedState != null) {
					savedState.processResourceChangeEvents(manager);
				}
			} catch (CoreException e) {
				log(e);
			}

			if (breakpointEventHandler == null)
			{
				breakpointEventHandler = new EPLIBreakpointEventHandler();
			}
			breakpointEventHandler.startup();
		} catch (Exception e) {
			// Any startup failure is wrapped with plug-in specific code 9998, so bundle activation
			// fails visibly.
			throw new CoreException(new Status(
				IStatus.ERROR,
				getBundle().getSymbolicName(),
				9998,
				"Problems starting Elastic PL/I plug-in",
				e));
		}
	}
	public void stop (BundleContext context) throws Exception {

		// The image registry is disposed first, but the field is not cleared, so
		// getImageDescriptorRegistry returns the disposed instance until the plug-in is restarted.
		if (fImageDescriptorRegistry != null)
			fImageDescriptorRegistry.dispose();
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			if (workspace != null) {
				workspace.removeResourceChangeListener(EPLIModelManager.getEPLIModelManager());
				workspace.removeSaveParticipant(getPluginId());
				EPLIModelManager.getEPLIModelManager().shutdown(workspace);
			}
		} catch (Exception e) {
			log(e);
		}
		// Release the text tools
		if (myEPLITextTools != null) {
			myEPLITextTools.dispose();
			myEPLITextTools = null;
		}

		if (breakpointEventHandler != null)
		{
			breakpointEventHandler.shutdown();
		}
		// Shut down debug target resources no matter what
		IDebugTarget debugTargets2[] = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		for (int targetIndex=0; targetIndex<debugTargets2.length; targetIndex++)
		{
			IDebugTarget target = debugTargets2[targetIndex];
			if (target instanceof EPLIDebugTarget == true)
			{
				((EPLIDebugTarget)target).shutdown();
			}
		}
		super.stop(context);
	}

	public static Display getStandardDisplay() {
		Display display;
		display= Display.getCurrent();
		// Off the UI thread, getCurrent returns null, so the default display is used instead.
		if (display == null)
			display= Display.getDefault();
		return display;
	}

	/**
	 * Adds a line breakpoint for the specified source line
	 * 
	 * @param resource file resource to associate the breakpoint with
	 * @param lineNumber line number of the breakpoint
	 * @throws CoreException if unable to create the breakpoint
	 */
	public boolean addLineBreakpoint(IResource resource, int lineNumber) throws DebugException, CoreException, BadLocationException
	{
		return addLineBreakpoint (resource, lineNumber, null);
	}
	
	public boolean addLineBreakpoint (IResource resource, int lineNumber, IEPLILineBreakpoint existingBkpt)
				 throws DebugException, CoreException, BadLocationException
	{
		boolean addedFlag = false;
		// Pass back true if at least ONE of the breakpoints set successfully.
		// We lookup the breakpoint segment(s) from the resource, returned resource might be an array of file(s) like for compilation units.
		ICompilationUnit[] compilationUnits = EPLICore.getJavaElements(resource, false);
		// No generated compilation units - nothing to set
		if (compilationUnits == null)
		{
			return addedFlag;
		}
		IDocumentProvider provider = JavaUI.getDocumentProvider();
		IEditorInput editorInput = null;
		int length = compilationUnits.length;
		boolean foundASmap = false;
		for (int index=0; index<length; index++)
		{
			editorInput = null;
			try
			{
				ICompilationUnit cUnit = compilationUnits[index];
				int[] result = EPLISmapUtils.getMappedLine(resource, cUnit, lineNumber);
				// We might have a smap file and/or line(s) but mapped line to java is not present.
				if (result == null)
				{
					// Remember whether any unit has SMAP line entries, so the closing message
					// fires only when no mapping data exists at all.
					if (!foundASmap && EPLISmapUtils.hasSmapLinesEntries (resource, cUnit))
					{
						foundASmap = true;
					}
					continue;
				}
				else
				{
					// With result = {?, 10, ?, 100, 2}, PL/I line 13 maps to Java line
					// (13-10)*2+100 = 106; index 1 is the PL/I start, 3 the Java start and 4 the
					// lines per PL/I line.
					int javaLine = (lineNumber - result[1]) * result[4] + result[3];
					editorInput = new FileEditorInput ((IFile) cUnit.getUnderlyingResource());
					provider.connect (editorInput);
					
					IDocument document = provider.getDocument(editorInput);
					if (document == null) 
					{
						// The input is cleared after this disconnect, so the finally block does
						// not disconnect it again.
						provider.disconnect(editorInput);
						editorInput = null;
						continue;
					}
					// Look from the java line for a valid location to set the breakpoint marker
					javaLine = EPLIBreakpointUtils.getValidBreakpointLocation(document, javaLine - 1 /* 0 - based */);
					if (javaLine > 0)
					{
						// try the first line of this area, just to make sure thats where we want to set a javaBP 
						IRegion firstLineReg = document.getLineInformation(javaLine-1);
						IType typeToBreakpoint = null;
						IClassFile classFile = (IClassFile)editorInput.getAdapter(IClassFile.class);
						if (classFile != null)
						{
							typeToBreakpoint = classFile.getType();
						}
						else if (editorInput instanceof IFileEditorInput) 
						{
							// Reconcile the compilation unit before looking up the element at the offset
							synchronized (cUnit)
							{
								cUnit.reconcile (ICompilationUnit.NO_AST, false, null, null);
								IJavaElement element = cUnit.getElementAt (firstLineReg.getOffset());
								if (element instanceof IType)
								{
									typeToBreakpoint = (IType)element;
								}
								else if (element != null && element instanceof IMember)
								{
									typeToBreakpoint = ((IMember)element).getDeclaringType();
								}
							}
						}
						
						if (typeToBreakpoint != null)
						{
							// An existing Java breakpoint on the same type and line is deleted
							// first, so the new EPLI-marked one does not duplicate it.
							IJavaLineBreakpoint lineBkpt = JDIDebugModel.lineBreakpointExists (typeToBreakpoint.getFullyQualifiedName(), javaLine);
							if (lineBkpt != null)
							{
								lineBkpt.delete();
							}
							Map attributes = new HashMap(10);
							JavaCore.addJavaElementMarkerAttributes (attributes, typeToBreakpoint);
							// Marks the breakpoint as an EPLI breakpoint.
							attributes.put (IEPLIBreakpoint.ATTR_EPLI, IEPLIBreakpoint.ATTR_EPLI);
							attributes.put ("org.eclipse.jdt.debug.ui.JAVA_ELEMENT_HANDLE_ID", typeToBreakpoint.getHandleIdentifier());
							IJavaLineBreakpoint bkptMarker = JDIDebugModel.createLineBreakpoint (
									getBreakpointResource(typeToBreakpoint), 
									typeToBreakpoint.getFullyQualifiedName(),
									// actual "java" line number for the specified "PLI" line number
									javaLine, 
									-1, 
									-1, 
									// hit-count
									0, 
									// Use Registration/Installation
									true, 
									// Map of attributes
									attributes);
							if (existingBkpt == null)
							{
								existingBkpt = new EPLILineBreakpoint (resource, bkptMarker);
							}
							else
							{
								existingBkpt.setJavaLineBreakpoint(bkptMarker);
							}
							addedFlag=true;
						}
					}
				}
			}
			catch (CoreException ce)
			{
				// The first CoreException ends the whole method with false, even if earlier units
				// already set a breakpoint; the finally block still disconnects.
				EPLIErrorDialog.openError("Add Breakpoint","CoreException:-", ce);
				return false;
			} 
			finally
			{
				// editorInput is reset for each iteration, so only an input connected by this unit
				// is disconnected here.
				if (editorInput != null)
				{
					provider.disconnect(editorInput);
				}
			}
		}	
		// When mapping data existed but no line could be set, false is returned without any
		// message.
		if (!addedFlag && !foundASmap)
		{
			MessageDialog.openError(null, "Add Breakpoint", "Attempt to set breakpoint failed: Smap line info not present.\nProgram may have not been compiled Or compilation failure."); 
		}
		return addedFlag;
	}
	
	private static IResource getBreakpointResource (IMember member) throws CoreException {
		IResource resource = member.getUnderlyingResource();
		if (resource == null) {
			resource = member.getJavaProject().getProject();
		}
		return resource;
	}
	
	/**
	 * Pops up a dialog to alert user to an error message.
	 * @param title Title of the dialog.
	 * @param t Exception error.
	 */
	public static void errorDialog (String title, Throwable t)
	{
		log(t);
		
		// getActiveWorkbenchWindow may return null, which would throw here before the shell check
		// is reached.
		Shell shell = getActiveWorkbenchWindow().getShell();
		if (shell != null)
		{
			IStatus status = new Status(
					IStatus.ERROR,
					EPLIPlugin.getUniqueIdentifier(),
					STATUS_INTERNAL_ERROR,
					"Error logged from Elastic EPLI Debug UI: ",
					t);
			ErrorDialog.openError(
					shell, 
					EPLIPlugin.getResourceString ("EPLIPlugin.Error_1"), //$NON-NLS-1$
					title,
					status);
		}
	}
	
	/**
	 * @param word
	 * @return boolean Return true if word is a standard or SQL reserved word.
	 */
	public static boolean isReservedWord(String word)
	{
		// The comparison is case-insensitive because both lists are checked against the
		// upper-cased word; a null word throws.
		if ( (IEPLIReservedWords.EPLIStandardWords.contains(word.toUpperCase())) ||
			 (IEPLIReservedWords.EPLISQLWords.contains(word.toUpperCase())) )
			return true;
			else return false;	
	}
}
