/*
 * Lets the user open the renumber dialog for the COBOL editor it is bound to. It works either as
 * an editor action delegate, where setActiveEditor supplies the editor and run(IAction) forwards
 * to run(), or as a plain action built with the editor. Both run and isEnabled apply the same two
 * checks: the editor must be an editable CobolEditor, and its source format must not be free
 * format. When a check fails, run shows an error dialog instead of opening the renumber dialog.
 */
package com.welbenex.ecd.internal.ui.actions;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.internal.ui.dialogs.RenumberDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class OpenRenumberDialogAction extends Action implements IEditorActionDelegate {
	
	private static final String PAGE_ID = "OpenRenumberDialogAction"; //$NON-NLS-1$
	private static final String LABEL = PAGE_ID + ".label"; //$NON-NLS-1$
	private static final String TOOLTIP = PAGE_ID + ".tooltip"; //$NON-NLS-1$
	private static final String ERROR_NOT_COBOL_TITLE = PAGE_ID + ".error_not_cobol.title"; //$NON-NLS-1$
	private static final String ERROR_NOT_COBOL_MSG = PAGE_ID + ".error_not_cobol.msg"; //$NON-NLS-1$
	private static final String ERROR_FREE_FORMAT_COBOL_TITLE = PAGE_ID + ".error_free_format_cobol.title";  //$NON-NLS-1$
	private static final String ERROR_FREE_FORMAT_COBOL_MSG = PAGE_ID + ".error_free_format_cobol.msg";  //$NON-NLS-1$
	
	/**
	 * Editor the action works on; set by the one-argument constructor or by setActiveEditor, and
	 * reset to null by dispose, after which run shows the not-COBOL error.
	 */
	private IEditorPart editorPart;
	
	
	public OpenRenumberDialogAction() {
		super(CobolPlugin.getResourceString(LABEL));
		String tooltip = CobolPlugin.getResourceString(TOOLTIP);
		this.setToolTipText(tooltip);
		this.setDescription(tooltip);
	}
	
	/**
	 * Unlike the no-argument constructor, this one sets no description.
	 */
	public OpenRenumberDialogAction(IEditorPart editorPart) {
		super(CobolPlugin.getResourceString(LABEL));
		this.setToolTipText(CobolPlugin.getResourceString(TOOLTIP));
		this.editorPart = editorPart;
	}
	
	/**
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		editorPart = targetEditor;
	}
	
	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run(IAction action) {
		// The IAction argument is ignored; every check runs against editorPart.
		this.run();
	}
	
	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {

		//make sure we are still editing valid cobol editor
		if(!(editorPart instanceof CobolEditor && ((CobolEditor)editorPart).isEditable())) {
			// A null editor also ends up here, since instanceof is false for null.
			MessageDialog.openError(
					CobolPlugin.getActiveWorkbenchShell(),
					CobolPlugin.getResourceString(ERROR_NOT_COBOL_TITLE),
					CobolPlugin.getResourceString(ERROR_NOT_COBOL_MSG));
			return;
		}
		
		CobolEditor cobolEditor = (CobolEditor) editorPart;
		
		//make sure we are editing only fixed format cobol (format 2 is free format)
		if(cobolEditor.getSourceViewerFormat() == CobolEditor.FORMAT_FREE) {
			MessageDialog.openError(
					CobolPlugin.getActiveWorkbenchShell(),
					CobolPlugin.getResourceString(ERROR_FREE_FORMAT_COBOL_TITLE),
					CobolPlugin.getResourceString(ERROR_FREE_FORMAT_COBOL_MSG));
			return;
		}
		
		// open renumber dialog
		RenumberDialog dialog = new RenumberDialog(editorPart.getSite().getShell(), cobolEditor);
		dialog.open();
	}

	
	public boolean isEnabled() {
		
		//enable action if editor is compatible
		if(editorPart instanceof CobolEditor && ((CobolEditor)editorPart).isEditable()) {
			
			//if we are editing a free format cobol file, disable it
			if(((CobolEditor)editorPart).getSourceViewerFormat() == CobolEditor.FORMAT_FREE) {
				return false;
			} else {
				// A compatible fixed-format editor still defers to the enabled flag kept by
				// Action.
				return super.isEnabled();
			}
		}
		
		return false;
	}
	
	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		//do nothing.
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#dispose()
	 */
	public void dispose() {
		editorPart = null;
	}

	
}
