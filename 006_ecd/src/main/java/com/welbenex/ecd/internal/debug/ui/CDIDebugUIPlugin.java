/*
 * Plug-in activator that keeps its one instance in a static field, starts a breakpoint event
 * handler when the bundle starts and shuts it down when it stops, and offers workbench helpers to
 * the debug UI. addLineBreakpoint carries out a COBOL line breakpoint as a Java one: it takes the
 * Java compilation units generated from the COBOL file, reads each unit's ".smap" file in the
 * project's build intermediate folder to map the COBOL line to a Java line, and creates a Java
 * line breakpoint, tagged as COBOL, in the first unit that maps the line. Errors go through log,
 * which prints the stack trace when no instance exists yet.
 */
package com.welbenex.ecd.internal.debug.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;

/**
 * The activator of the <code>com.welbenex.ecd.debug.ui</code> plug-in (COBOL debug views,
 * breakpoints, detail panes). It keeps COBOL line breakpoints joined to their Java
 * breakpoints while it runs.
 */
public class CDIDebugUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.welbenex.ecd.debug.ui";

	/**
	 * Set only by the constructor, so getDefault answers null and log falls back to printing until
	 * the platform has created the activator.
	 */
	private static CDIDebugUIPlugin plugin;
	private CDIBreakpointEventHandler breakpointHandler;

	public CDIDebugUIPlugin() {
		plugin = this;
	}

	public static CDIDebugUIPlugin getDefault() {
		return plugin;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The handler exists only after start; stop checks it for null because start may not have
		// reached this line.
		breakpointHandler = new CDIBreakpointEventHandler();
		breakpointHandler.startup();
	}

	public void stop(BundleContext context) throws Exception {
		// The handler is shut down before the superclass stops the bundle.
		if (breakpointHandler != null)
			breakpointHandler.shutdown();
		super.stop(context);
	}

	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// With no active workbench window the page is null too.
		return w == null ? null : w.getActivePage();
	}

	public static Display getStandardDisplay() {
		// Display.getCurrent is null on a thread that is not a UI thread; the default display is
		// used then.
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	public static void log(Throwable e) {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Internal error in COBOL debug UI", e);
		if (plugin != null)
			plugin.getLog().log(status);
		else
			e.printStackTrace();
	}

	/**
	 * Sets the Java line breakpoint that carries out a COBOL line breakpoint: on the first Java
	 * line the SMAP of a class generated from the COBOL file maps the line to.
	 * 
	 * @return false when no generated class maps the line
	 */
	public boolean addLineBreakpoint(IResource cobolFile, int cobolLine, ICobolLineBreakpoint breakpoint)
			throws BadLocationException {
		ICompilationUnit[] units = CobolCore.getJavaElements(cobolFile, true);
		IResource intr = CobolCore.getFolderResource(cobolFile.getProject(),
				CobolCore.getBuildIntermediateFolder(cobolFile.getProject()));
		// Without generated units, an intermediate folder or a file-system location for either, no
		// SMAP can be read, so false is returned and no breakpoint is created.
		if (units == null || intr == null || intr.getLocation() == null || cobolFile.getLocation() == null)
			return false;
		try {
			for (ICompilationUnit cu : units) {
				// The SMAP sits beside the generated code, named after the unit; a unit
				// "PROG.java" is read from "PROG.java.smap" in the intermediate folder.
				String smap = intr.getLocation().append(cu.getElementName() + ".smap").toOSString();
				int fileId = CDIDebugModel.getFileId(smap, cobolFile.getLocation().toOSString());
				// A negative file id means this SMAP has no entry for the COBOL file, so the line
				// lookup is skipped and javaLine stays -1.
				int javaLine = fileId < 0 ? -1 : CDIDebugModel.getMappedJavaLine(smap, fileId, cobolLine);
				IType type = cu.findPrimaryType();
				// A unit that does not map the line, or has no primary type, is skipped and the
				// next unit is tried.
				if (javaLine < 0 || type == null)
					continue;
				Map<String, Object> attrs = new HashMap<String, Object>();
				// This attribute marks the Java breakpoint as the carrier of a COBOL breakpoint.
				attrs.put(ICobolBreakpoint.ATTR_COBOL, Boolean.TRUE.toString());
				// No character range (-1, -1), hit count 0, and true registers it with the
				// breakpoint manager.
				IJavaLineBreakpoint jbp = JDIDebugModel.createLineBreakpoint(cu.getResource(), type.getFullyQualifiedName(),
						javaLine, -1, -1, 0, true, attrs);
				((CobolLineBreakpoint) breakpoint).setJavaLineBreakpoint(jbp);
				// The first unit that maps the line wins; later units are not looked at.
				return true;
			}
		} catch (Exception e) {
			// Any failure while reading SMAPs or creating the breakpoint is logged and the method
			// answers false.
			log(e);
		}
		return false;
	}
}
