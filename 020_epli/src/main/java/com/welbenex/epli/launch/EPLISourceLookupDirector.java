/*
 * Resolves debugger elements to source: stack frames that report EPLI source are mapped through
 * the SMAP utilities to a workspace resource, or to an external source when there is no such
 * resource or its project is closed. Every other element goes to the Java lookup inherited from
 * JavaSourceLookupDirector. Before a workspace resource is returned, the workbench's default
 * editor for its file name is checked. When that editor is not the EPLI editor, a new
 * file-extension mapping to the EPLI editor is registered so the file opens there.
 */
package com.welbenex.epli.launch;

import com.welbenex.epli.debug.core.IEPLIStackFrame;
import com.welbenex.epli.debug.smap.EPLISmapUtils;
import com.welbenex.epli.editor.EPLIEditor;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;

public class EPLISourceLookupDirector extends JavaSourceLookupDirector {

	@Override
	public Object getSourceElement(Object element) {
		Object ret = null;
		if(element instanceof IEPLIStackFrame) {
			IEPLIStackFrame frame = (IEPLIStackFrame) element;
			// Frames of non-EPLI code fall back to the inherited Java source lookup unchanged.
			if(!frame.isEPLISource()) {
				return super.getSourceElement(element);
			}
			IResource res = EPLISmapUtils.getSourceResource(frame);
			// A resource in a closed project is not returned; the external-source branch below
			// handles that case.
			if( res!=null && res.getProject().isOpen() ) {
				IEditorDescriptor ed = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(res.getName());
				// A mapping is added only when there is no default editor or its id differs from
				// the EPLI editor id, compared case-insensitively; a file name without an
				// extension keeps its current association.
				if(ed==null || !ed.getId().equalsIgnoreCase(EPLIEditor.EPLI_EDITOR_ID)) {
					if( res.getFileExtension()!=null)
						associateFileToEditor(res.getFileExtension());
				}
				ret = res;	
			}
			else {
    			// Also reached when the SMAP lookup yields null for the frame.
    			ret = EPLISmapUtils.getExternalSourceResource((IEPLIStackFrame) element);
			}
		}
		else {
			ret = super.getSourceElement(element);
		}
		return ret;
	}
	

	/**
	 * Builds a FileEditorMapping for the extension with the EPLI editor as its default, then
	 * replaces the registry's mappings with the old ones plus this one on the UI thread.
	 */
	private void associateFileToEditor(final String fileExt) {
		EditorRegistry reg = (EditorRegistry) PlatformUI.getWorkbench().getEditorRegistry();
		final EditorDescriptor d = (EditorDescriptor) reg.findEditor(EPLIEditor.EPLI_EDITOR_ID);
		FileEditorMapping mapping = new FileEditorMapping(fileExt);
		mapping.addEditor(d);
		boolean interfaceType = true;
		
		try {
			Method method = null;
			Object[] params = {d};
			// setDefaultEditor takes IEditorDescriptor or EditorDescriptor depending on the platform version
			try {
			method = mapping.getClass( ) .getMethod( "setDefaultEditor", new Class[] {IEditorDescriptor.class} );
			} catch (NoSuchMethodException e2) {
				interfaceType = false;
				method = mapping.getClass( ) .getMethod( "setDefaultEditor", new Class[] {EditorDescriptor.class} );
			}
			if(interfaceType) {
				method.invoke( mapping, params );
			}
			else {
				method.invoke( mapping, params );
			}
		} catch (NoSuchMethodException e) {
			// Neither setDefaultEditor signature was found: a warning is shown only if an active
			// shell exists, and the registry is left unchanged.
			if(Display.getDefault().getActiveShell()!=null) {
				MessageDialog.openWarning( Display.getDefault().getActiveShell(),
						"File Mapping", "Unable to map file extension :" + fileExt);
			}
				e.printStackTrace();
			return;
		}
		catch (Exception e) {
			e.printStackTrace ( );
			return;
		}
		// The new array is one entry longer; with 3 existing mappings, indices 0 to 2 are copied
		// and the new mapping goes at index 3.
		IFileEditorMapping[] mappings = reg.getFileEditorMappings();
		FileEditorMapping[] newMaps = new FileEditorMapping[mappings.length + 1];
		for( int i = 0; i < mappings.length; i++ )
			newMaps[i] = (FileEditorMapping) mappings[i];
		newMaps[mappings.length] = mapping;

		final FileEditorMapping[] finalMaps = newMaps;
		
		// syncExec runs the registry update on the display thread and blocks until it completes.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				reg.setFileEditorMappings( finalMaps );
				return;
			}
		});
	}

}
