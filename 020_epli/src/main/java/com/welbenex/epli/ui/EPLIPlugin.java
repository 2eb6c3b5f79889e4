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

public class EPLIPlugin extends AbstractUIPlugin {

	public static final String EPLI_STRATUM_ID = "PLI";
	public static final String PLUGIN_ID = "com.welbenex.epli.ui";
	
	static String ID = "EPLIPlugin";
	
	public final static String ID_PERSPECTIVE = PLUGIN_ID + ".EPLIPerspective";
	public final static String ID_NEW_PLI_PJT_WIZARD = PLUGIN_ID + ".wizards.NewEPLIProjectWizard";

	private static ResourceBundle pluginResourceBundle; 
	private static EPLIPlugin plugin = null;
	private static String pluginDir = null;
	public static final int STATUS_INTERNAL_ERROR= 1;
	
	private EPLITextTools myEPLITextTools;

	private static final String INTERNAL_ERROR= ID + ".internal_error";
	public static final String OK= ID + ".ok";
	
	private ProblemMarkerManager fProblemMarkerManager;
	private EPLIDocumentProvider myEPLIDocumentProvider;
	private EPLIDocumentProviderExt myEPLIDocumentProviderExt;
	
	private EPLIBreakpointEventHandler breakpointEventHandler;
	
	private ImageDescriptorRegistry fImageDescriptorRegistry;
	
	/**
	 * Stores this instance as the shared one before anything else, so static helpers reached from
	 * later calls (getDefault, log, getPluginDir) can use it. A missing resource bundle is not
	 * fatal: it is left null and retried lazily by getResourceString.
	 */
	public EPLIPlugin() {
		super();
		plugin = this;
		try {
			pluginResourceBundle = ResourceBundle.getBundle("com.welbenex.epli.ui.EPLIPluginResources");
		} catch (MissingResourceException x) {
			pluginResourceBundle = null;
		}
	}
	
	/**
	 * Returns the image descriptor registry for this plugin
	 */
	public static ImageDescriptorRegistry getImageDescriptorRegistry() {
		// Lazily creates the registry on first use; stop() disposes it only if it was ever
		// created. Not synchronized, unlike the other lazy getters in this class.
		if (getDefault().fImageDescriptorRegistry == null)
			getDefault().fImageDescriptorRegistry= new ImageDescriptorRegistry();
		return getDefault().fImageDescriptorRegistry;
	}
	
	/**
	 * Returns the workbench {@link AbstractUIPlugin#getBundle() bundle} ID of this
	 * plugin.
	 * 
	 * <p>
	 * This value is useful for e: {@link MultiStatus#add(Status) add(IStatus)},
	 * {@linkplain Status#Status(int, String, int, String, Throwable) construct} and other APIs
	 * that require a plugin identifier.
	 * </p>
	 * 
	 * <p>
	 * It is often necessary to reference methods of the {@link IStatus}, {@link MultiStatus}, and
	 * {@link Status} classes when dealing with operation statuses, so, to simplify its view, that
	 * class might be assigned to a private variable, and access to this plug-in's unique ID might
	 * be accomplished via: {@code private static final String PLUGIN_ID = PLUGIN
	 * .getUniqueIdentifier();}. For example,
	 * </p>
	 * 
	 * <pre>
	 * <code>
	 * IStatus status= new Status(IStatus.OK, PLUGIN_ID, IStatus.OK, &quot;A message.&quot;, null);
	 * </code>
	 * </pre>
	 * 
	 * @return the bundle symbolic name for this plug-in; <code>"<samp>com.welbenex.epli.ui</samp>"</code> if
	 *         called before the workbench has been started
	 * @see AbstractUIPlugin#getBundle()
	 */
	public static String getUniqueIdentifier() {
		// Before the plugin is constructed there is no bundle to ask, so the literal id is
		// returned. It must match the bundle symbolic name in the manifest or callers will see two
		// different ids.
		if (getDefault() == null) {
			/*
			 * If the default instance is not yet initialized. Just return this plug-in's unique ID.
			 * Literal, but keep in sync with this plug-in's manifest (MANIFEST.MF).
			 */
			return PLUGIN_ID;
		}

		return getDefault().getBundle().getSymbolicName();
	}
	
	public synchronized EPLITextTools getEPLITextTools() {
		if (myEPLITextTools == null)
			myEPLITextTools = new EPLITextTools();
		return myEPLITextTools;
	}

	@Override
	protected ImageRegistry createImageRegistry() {
		return super.createImageRegistry();
	}

	@Override
	protected void initializeDefaultPreferences(IPreferenceStore pstore) {
		EPLIEditorPreferencePage.initDefaults(pstore);
	}

	/**
	 * Returns the shared instance of the plugin.
	 */
	public static EPLIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the plugin's resource bundle.
	 */
	public ResourceBundle getResourceBundle() {
		return pluginResourceBundle;
	}

	/**
	 * Returns the EPLIDocumentProvider.
	 */
	public synchronized EPLIDocumentProvider getEPLIDocumentProvider() {
		if (null == myEPLIDocumentProvider)
			myEPLIDocumentProvider = new EPLIDocumentProvider();
		return myEPLIDocumentProvider;
	}

	/**
	 * Returns the EPLIDocumentProviderExt.
	 */
	public synchronized EPLIDocumentProviderExt getEPLIDocumentProviderExt() {
		if (null == myEPLIDocumentProviderExt)
			myEPLIDocumentProviderExt = new EPLIDocumentProviderExt();
		return myEPLIDocumentProviderExt;
	}


	/**
	 * Returns the workspace instance.
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * Returns the active workbench window
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		// Uses the static instance directly, so it fails if the plugin has not been constructed.
		// getActiveWorkbenchWindow may return null when called off the UI thread, and
		// getActivePage would then fail on it.
		return plugin.getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Returns the active workbench page
	 */
	public static IWorkbenchPage getActivePage() {
		return plugin.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Never throws for a missing bundle or key: the key itself is returned, so a missing entry
	 * shows up as the raw key text in the UI.
	 */
	public static String getResourceString(String key) {
		try {
			if (pluginResourceBundle == null) {
				pluginResourceBundle = ResourceBundle.getBundle("com.welbenex.epli.ui.EPLIPluginResources");
			}
			return pluginResourceBundle.getString(key);
		} catch (MissingResourceException x) {
			return key;
		}
	}

	/**
	 * getPluginDir
	 *
	 * Get the installation directory of this plugin
	 */
	public static String getPluginDir() {
		// Result is cached after the first successful lookup; a failure leaves it null, so the
		// lookup and its error dialog are retried on every later call.
		if (pluginDir == null) {
			try {
				// When the ELASTIC_DEV system property names an existing directory, the most
				// recently modified subdirectory whose name starts with the plugin id plus an
				// underscore is used. Otherwise the directory the bundle resolves to on disk is
				// used.
				String ecDir = System.getProperty("ELASTIC_DEV");
				if (ecDir!= null) {
					File eclipseDir = new File(ecDir);
					if (eclipseDir != null && eclipseDir.exists() && eclipseDir.isDirectory()) {
						File[] children = eclipseDir.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								String lcname = name.toLowerCase();
								if ((dir.isDirectory())
										&& ((lcname.startsWith("com.welbenex.epli.ui_")))) {
									return true;
								} else {
									return false;
								}
							}
						});

						// Picks the entry with the largest lastModified; on a tie the first one
						// listed wins. If no entry matches, newest stays null and the bundle
						// location is used instead.
						File newest = null;
						for (int i = 0; i < children.length; i++) {
							if (newest == null) {
								newest = children[i];
							} else {
								if (newest.lastModified() < children[i].lastModified()) {
									newest = children[i];
								}
							}

						}
						if (newest != null) {
							pluginDir = newest.getCanonicalPath();
							System.out.println(getResourceString("EPLIPlugin.set_ec_core") + pluginDir);
						}
					}

				}
				if (pluginDir == null) {
					Path relPath = new Path(new File(FileLocator.toFileURL(FileLocator.resolve(
							plugin.getBundle().getEntry("/"))).getFile()).getCanonicalPath());
					pluginDir = relPath.toOSString();
				}
				// Strips one trailing separator, so callers can always append the separator plus a
				// name themselves. For example "/opt/x/" becomes "/opt/x".
				if (pluginDir.endsWith(File.separator)) {
					pluginDir = pluginDir.substring(0, pluginDir.length() - File.separator.length());
				}
			} catch (Exception ex) {
				EPLIErrorDialog.openError(ID, getResourceString("EPLIPlugin.plugindir"), ex);
				pluginDir = null;
			}
		}
		return pluginDir;
	}

	public static String getPluginId() {
		return getDefault().getBundle().getSymbolicName();
	}
	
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
		if (fProblemMarkerManager == null) {
			fProblemMarkerManager = new ProblemMarkerManager();
		}
		return fProblemMarkerManager;
	}
	
	/**
	 * Registers the model manager for post-change, pre-close and pre-build events before restoring
	 * saved state. This order means changes replayed from the last session reach a listener that
	 * is already attached.
	 */
	public final void start(BundleContext context) throws Exception {
		super.start(context);
		IWorkspace workspace;
		
		try {
			EPLIModelManager elmm = EPLIModelManager.getEPLIModelManager();
			workspace = ResourcesPlugin.getWorkspace();
		    workspace.addResourceChangeListener(elmm, IResourceChangeEvent.POST_CHANGE
		    		| IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_BUILD);
		    
		    try {
		      // A failed save-participant registration is only logged, so startup still goes on to
		      // the breakpoint handler. Any other failure is wrapped in a CoreException with code
		      // 9998 and aborts start.
		      ISavedState lastState = workspace.addSaveParticipant(getPluginId(), elmm);
		      if (lastState != null) {
		        lastState.processResourceChangeEvents(elmm);
		      }
		    } catch (CoreException ex) {
		    	log(ex);
		    }
		    
			// Create EPLI Breakpoint event handler that manages Debugger breakpoint definition as it relates to breakpoints
			// for EPLI line numbers
		    if (breakpointEventHandler == null)
		    	breakpointEventHandler = new EPLIBreakpointEventHandler();
		    breakpointEventHandler.startup();
		    
		} catch (Exception ex) {
			throw new CoreException(new Status(IStatus.ERROR, getBundle().getSymbolicName(), 9998, getResourceString("EPLIPlugin.startup_err"), ex));
		}
	}
	
	/**
	 * Tears down in roughly the reverse order of start. EPLI debug targets are shut down before
	 * super.stop so they can still use the plugin. A failure while unhooking the model manager is
	 * logged and does not stop the remaining cleanup.
	 */
	public void stop(BundleContext context) throws Exception {
		
		if (fImageDescriptorRegistry != null) {
			fImageDescriptorRegistry.dispose();
		}
		
		// Remove the ELMM from the resource change listeners
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			if (workspace != null) {
				EPLIModelManager elmm = EPLIModelManager.getEPLIModelManager();
				workspace.removeResourceChangeListener(elmm); 
				workspace.removeSaveParticipant(getPluginId()); 
				elmm.shutdown(workspace);
			}
		} catch (Exception ex) {
			log(ex);
		}

		if (myEPLITextTools != null) {
			myEPLITextTools.dispose();
			myEPLITextTools = null;
		}
		
		// Shutdown the EPLIBreakpointEventHandler
		if ( breakpointEventHandler != null) {
			breakpointEventHandler.shutdown();
		}
		
		// Shutdown any existing EPLI debug targets
		IDebugTarget[] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		for(int i = 0; i < targets.length; i++) {
		  IDebugTarget dt = targets[i];
		  if(dt instanceof EPLIDebugTarget) {
			  ((EPLIDebugTarget)dt).shutdown();
		  }
		}
		
		super.stop(context);
	}

    public static Display getStandardDisplay() {
        Display display;
        display = Display.getCurrent();
        if (display == null)
            display = Display.getDefault();
        return display;
     }


	@SuppressWarnings("deprecation")
	public boolean addLineBreakpoint(final IResource inResource, int lineNumber) throws DebugException, CoreException, BadLocationException {
		
		return addLineBreakpoint(inResource, lineNumber, null);

	}
	
	@SuppressWarnings("deprecation")
	public boolean addLineBreakpoint(final IResource inResource, int lineNumber, IEPLILineBreakpoint existingBkPnt) throws DebugException, CoreException, BadLocationException {
		ICompilationUnit[] cuList;
		IDocument document;
		IRegion lineInformation;

		boolean success = false;
		boolean smapRecord = false;

		// A null list means the resource has no generated Java units, so there is nothing to break
		// on and no dialog is shown.
		cuList = EPLICore.getJavaElements(inResource, false);
        if (cuList == null) {
			return false;
		}

		// Check the document provider for the EPLI Resource to attain the IDocument interface for that resource
		IDocumentProvider provider = JavaUI.getDocumentProvider();
		IEditorInput editorInput = null;
		int l = cuList.length;
		
		for (int i = 0; i < l; i++ ) {
			try {
				ICompilationUnit cu = cuList[i];
				int[] smapLines;
				smapLines  = EPLISmapUtils.getMappedLine(inResource, cu, lineNumber);

				// This unit has no mapping for the line. Remember whether it has SMAP entries at
				// all, so the final error dialog is suppressed when the line simply maps to no
				// code.
				if (smapLines == null) {
					if (!smapRecord) { 
						// If this is the first time through for this line number attempt to retrieve the SMAP linkage records
						smapRecord = EPLISmapUtils.hasSmapLinesEntries(inResource, cu);
					}
					continue;
				}

				// Offsets the target line by the distance from the start of the mapped range times
				// the line increment. For example, with start 10 (index 1), output 200 (index 3),
				// increment 3 (index 4) and lineNumber 12, the target is 200 + 2*3 = 206.
				int epzLine = smapLines[3];
				
				// now mapLines[1] is the EPP line where the breakpoint is required. 
				int lineDiff = lineNumber - smapLines[1];
				epzLine = epzLine + (lineDiff * smapLines[4]);

				// retrieve the path and look for the source mapped
				editorInput = new FileEditorInput((IFile) cu.getUnderlyingResource());
				
				// Each connect is paired with a disconnect in the finally block. editorInput is
				// nulled after an early disconnect so the finally block does not disconnect it a
				// second time.
				provider.connect(editorInput);
				document = provider.getDocument(editorInput);
				
				if (document == null) {
					provider.disconnect(editorInput);
					editorInput = null;
					continue;
				}
				
				// Check whether the EZ line number is a legal line to set a breakpoint on.
				// if the current line has meaningful PL1 code on it we can add the breakpoint
				// if the current line is blank or contains nothing other than PL1 comments then
				// we should move to the next meaningful line of code and add it.  If we don't
				// find any meaningful code and we are at the end of the file we will report failure
				int adjustedEZLineNumber = EPLIBreakpointUtils.getValidBreakpointLocation(document, epzLine - 1);
				
				if (adjustedEZLineNumber > 0) {
					lineInformation = document.getLineInformation(adjustedEZLineNumber - 1);
				}
				else {
					continue;
				}

				// in order to set the breakpoint
				// correctly find the type at the point the breakpoint
				// is set
				IType type = null;
			    IClassFile typeRoot = editorInput.getAdapter(IClassFile.class);
				if (typeRoot != null) {
					type = typeRoot.getType();
				} else if (editorInput instanceof IFileEditorInput) {
					// Reconcile so that getElementAt sees the current content of the unit. It is
					// synchronized on the unit so concurrent reconciles of the same unit do not
					// interleave.
					synchronized(cu) {
						cu.reconcile(ICompilationUnit.NO_AST,false,null,null);
					}
					
					IJavaElement je = cu.getElementAt(lineInformation.getOffset());
					
					if (je instanceof IType) {
						type = (IType)je;
					} else if (je != null && je instanceof IMember) {
						type = ((IMember) je).getDeclaringType();
					} 
				}
				
				if (type != null) {

					// always delete and add, which
					// causes the disabled flag to no longer be disabled

					// if such a breakpoint already exists, delete it and re-add
					IJavaLineBreakpoint breakpoint =JDIDebugModel.lineBreakpointExists(type.getFullyQualifiedName(), adjustedEZLineNumber);
					// Deleting and recreating the breakpoint leaves the new one enabled even if
					// the old one had been disabled.
					if (breakpoint != null) {
						breakpoint.delete(); // delete and re-add
					}

					Map attributes = new HashMap(10);
					JavaCore.addJavaElementMarkerAttributes(attributes, type);
					
					attributes.put(IEPLIBreakpoint.ATTR_EPLI, IEPLIBreakpoint.ATTR_EPLI);
					// Java element handle attribute
					attributes.put("org.eclipse.jdt.debug.ui.JAVA_ELEMENT_HANDLE_ID", type.getHandleIdentifier());
					
					IJavaLineBreakpoint jlb = JDIDebugModel.createLineBreakpoint(
							getBreakpointResource(type), type
							.getFullyQualifiedName(),
							adjustedEZLineNumber, -1, -1, 0, true, attributes);
					

					// Create the EPLILineBreakpoint Target
					if (existingBkPnt == null) {
						existingBkPnt = new EPLILineBreakpoint(inResource, jlb);
					}
					else {
						existingBkPnt.setJavaLineBreakpoint(jlb);
					}
					
					success = true;
				}
			} catch (CoreException e) {
				EPLIErrorDialog.openError(getResourceString("EPLIPlugin.addbkpoint"), "CoreException:-", e);
				return false;
			} finally {
				if (editorInput != null) {
					provider.disconnect(editorInput);
					editorInput = null;
				}
			}
		}
		if (success == false && smapRecord == false) {
			MessageDialog.openError(null, getResourceString("EPLIPlugin.addbkpoint"), getResourceString("EPLIPlugin.addbkpointerror"));
		}
		return success;
	}
	
    /**
     * Falls back to the project when the member has no underlying resource, so the marker always
     * has a resource to attach to.
     */
    private static IResource  getBreakpointResource(IMember member) throws CoreException {
        IResource resource= member.getUnderlyingResource();
        if (resource == null) {
            resource= member.getJavaProject().getProject();
        }
        return resource;
	}

	public static void errorDialog(String message, Throwable t) {
		log(t);
		Shell shell = getActiveWorkbenchWindow().getShell();
		if (shell !=null) {
			IStatus status= new Status(IStatus.ERROR, EPLIPlugin.getUniqueIdentifier(), STATUS_INTERNAL_ERROR, getResourceString("EPLIPlugin.error"), t);
			ErrorDialog.openError(shell, getResourceString("EPLIPlugin.Error_1"), message, status);
		}
	}
	
    /**
     * isReservedWord
     *
     * This method will check to see if the passed in string
     * is a reserved word for the PL/I language.
     *
     */
    public static boolean isReservedWord(String testString) {
    	// The match ignores case because the word is upper-cased first. A null argument throws.
    	if (IEPLIReservedWords.EPLIStandardWords.contains(testString.toUpperCase()) 
    					|| IEPLIReservedWords.EPLISQLWords.contains(testString.toUpperCase())) {
    		return true;
    	} else {
    		return false;
    	}
    }

}
